package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class SceneLoader {

    public InputStream stream;
    public String path;
    public short[][] roleData;
    public MapInfo[] events;
    public MapInfo[] chats;
    public Box[] triggers;
    public Switch[] npcs;
    public Door[] obstacles;

    public final void load(String mapPath) {
        this.path = mapPath;
        this.stream = getClass().getResourceAsStream(this.path);
        byte target = 0;
        byte temp = 0;
        byte roleIndex = 0;
        byte chatIndex = 0;
        byte triggerIndex = 0;
        byte npcIndex = 0;
        byte obstacleIndex = 0;
        // each record starts with a tag byte; -1 ends the data
        while ((target = GameUtil.readByte(this.stream)) != -1) {
            GameUtil.log("target = " + target);
            switch (target) {
                case 0:
                    SaveData.camp = GameUtil.readByte(this.stream);
                    SaveData.name = GameUtil.readString(this.stream);
                    SaveData.stage = GameUtil.readByte(this.stream);
                    SaveData.initialized = GameUtil.readByte(this.stream) == 1;

                    SaveData.debugMode = SaveData.initialized;
                    SaveData.paused = GameUtil.readByte(this.stream) == 1;
                    SaveData.battleOver = GameUtil.readByte(this.stream) == 1;
                    if (SaveData.initialized) {
                        SaveData.flags = new byte[GameUtil.readByte(this.stream)];
                        for (int i = 0; i < SaveData.flags.length; i++) {
                            SaveData.flags[i] = GameUtil.readByte(this.stream);
                            GameUtil.log("enemys " + i + " = " + SaveData.flags[i]);
                        }
                        SaveData.state = GameUtil.readByte(this.stream);
                    }
                    SaveData.level = GameUtil.readByte(this.stream);
                    byte eSize = GameUtil.readByte(this.stream);
                    byte rSize = GameUtil.readByte(this.stream);
                    byte cSize = GameUtil.readByte(this.stream);

                    byte tSize = GameUtil.readByte(this.stream);
                    byte nSize = GameUtil.readByte(this.stream);
                    byte obSize = GameUtil.readByte(this.stream);
                    GameUtil.log("sceneId = " + SaveData.camp);
                    GameUtil.log("sceneName = " + SaveData.name);
                    GameUtil.log("battleScene = " + SaveData.initialized);
                    GameUtil.log("gatherScene = " + SaveData.paused);
                    GameUtil.log("rainScene = " + SaveData.battleOver);
                    GameUtil.log("eventAmount = " + eSize);
                    GameUtil.log("roleAmount = " + rSize);
                    GameUtil.log("chatAmount = " + cSize);
                    if (rSize != 0) {
                        this.roleData = new short[rSize][5];
                    }
                    if (eSize != 0) {
                        this.events = new MapInfo[eSize];
                    }

                    if (cSize != 0) {
                        this.chats = new MapInfo[cSize];
                    }

                    if (tSize != 0) {
                        this.triggers = new Box[tSize];
                    }

                    if (nSize != 0) {
                        this.npcs = new Switch[nSize];
                    }

                    if (obSize != 0) {
                        this.obstacles = new Door[obSize];
                    }

                    continue;

                case 1:
                    GameUtil.log("eventIndex = " + temp);
                    readEvent(temp++);
                    continue;

                case 2:
                    GameUtil.log("roleIndex = " + roleIndex);
                    readRole(roleIndex++);
                    continue;

                case 3:
                    GameUtil.log("chatIndex = " + chatIndex);
                    readChat(chatIndex++);
                    continue;

                case 5:
                    readTrigger(triggerIndex++);
                    continue;

                case 6:
                    readNpc(npcIndex++);
                    continue;

                case 7:
                    readObstacle(obstacleIndex++);
                    continue;
            }
        }
        try {
            this.stream.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    private void readEvent(byte eventIndex) {
        MapInfo info = new MapInfo();
        while (true) {
            byte flag = GameUtil.readByte(this.stream);
            switch (flag) {
                case 1:
                    info.flags = GameUtil.readShort(this.stream);
                    continue;
                case 2:
                    info.name = GameUtil.readString(this.stream);
                    GameUtil.log(info.name);
                    continue;
                case 3:
                    info.spawnX = GameUtil.readShort(this.stream);
                    info.spawnY = GameUtil.readShort(this.stream);
                    info.areaWidth = GameUtil.readShort(this.stream);
                    info.areaHeight = GameUtil.readShort(this.stream);
                    continue;
                case 4:
                    info.hasRoute = GameUtil.readByte(this.stream) == 1;
                    continue;
                case 5:
                    info.locked = GameUtil.readByte(this.stream) == 1;
                    continue;
                case 6:
                    info.visible = GameUtil.readByte(this.stream) == 1;
                    continue;
                case 7:
                    GameUtil.readByte(this.stream);
                    continue;
                case 8:
                    GameUtil.readByte(this.stream);
                    continue;
                case 9:
                    short scAmount = (short) (GameUtil.readByte(this.stream) & 255);
                    GameUtil.log("scAmount = " + scAmount);
                    info.events = readScripts(scAmount);
                    events[eventIndex] = info;
                    return;
                case 10:
                    events[eventIndex] = info;
                    return;
                case 11:
                    info.tiles = new short[GameUtil.readByte(this.stream)];
                    for (int i = 0; i < info.tiles.length; i++) {
                        info.tiles[i] = GameUtil.readShort(this.stream);
                    }
                    continue;
                case 12:
                    info.type = (byte) (GameUtil.readByte(this.stream) & 255);
                    continue;
                case 13:
                    info.data = new byte[GameUtil.readByte(this.stream)];
                    for (int i = 0; i < info.data.length; i++) {
                        info.data[i] = GameUtil.readByte(this.stream);
                    }
                    continue;
            }
        }
    }

    private void readChat(byte chatIndex) {
        MapInfo info = new MapInfo();
        while (true) {
            switch (GameUtil.readByte(this.stream)) {
                case 1:
                    info.count = GameUtil.readByte(this.stream);
                    break;
                case 2:
                    info.tiles = new short[GameUtil.readByte(this.stream)];
                    for (int i = 0; i < info.tiles.length; i++) {
                        info.tiles[i] = GameUtil.readShort(this.stream);
                        GameUtil.log("role" + info.count + "-startTask = " + info.tiles[i]);
                    }
                    break;
                case 3:
                    info.data = new byte[GameUtil.readByte(this.stream)];
                    for (int i = 0; i < info.data.length; i++) {
                        info.data[i] = GameUtil.readByte(this.stream);
                    }
                    break;
                case 4:
                    info.costs = new int[GameUtil.readByte(this.stream)];
                    for (int i = 0; i < info.costs.length; i++) {
                        info.costs[i] = GameUtil.readShort(this.stream);
                    }
                    break;
                case 5:
                    short chatAMonut = (short) (GameUtil.readByte(this.stream) & 255);
                    GameUtil.log("chatAMonut = " + chatAMonut);
                    info.events = readScripts(chatAMonut);
                    chats[chatIndex] = info;
                    return;
                default:
                    break;
            }
        }
    }

    private void readRole(byte roleIndex) {
        this.roleData[roleIndex][0] = GameUtil.readShort(this.stream);
        this.roleData[roleIndex][1] = GameUtil.readShort(this.stream);
        this.roleData[roleIndex][2] = GameUtil.readShort(this.stream);
        this.roleData[roleIndex][3] = GameUtil.readByte(this.stream);
        this.roleData[roleIndex][4] = GameUtil.readByte(this.stream);
    }

    private ScriptEntry[] readScripts(short scAmount) {
        ScriptEntry[] scripts = new ScriptEntry[scAmount];
        for (int i = 0; i < scAmount; i++) {
            scripts[i] = new ScriptEntry();
            scripts[i].id = GameUtil.readShort(this.stream);
            short size = GameUtil.readShort(this.stream);
            scripts[i].data = new byte[size];
            GameUtil.readBytes(this.stream, scripts[i].data);
        }
        return scripts;
    }

    private void readTrigger(int triggerIndex) {
        Box trigger = new Box();
        trigger.frameWidth = GameUtil.readShort(this.stream);
        GameUtil.readByte(this.stream);
        byte aSize = GameUtil.readByte(this.stream);
        trigger.offsets = new short[aSize];
        for (int i = 0; i < aSize; i++) {
            trigger.offsets[i] = GameUtil.readShort(this.stream);
        }
        trigger.style = GameUtil.readByte(this.stream);
        trigger.setPosition(GameUtil.readShort(this.stream), GameUtil.readShort(this.stream));
        if (Collision.containsShort(SaveData.skillIds, trigger.frameWidth)) {
            trigger.frame = 1;
        } else {
            trigger.frame = 0;
        }
        trigger.state = 2;
        trigger.load();
        triggers[triggerIndex] = trigger;
    }

    private void readNpc(int npcIndex) {
        Switch npc = new Switch();
        npc.slot = GameUtil.readShort(this.stream);
        GameUtil.readByte(this.stream);
        npc.variant = GameUtil.readByte(this.stream);
        GameUtil.readByte(this.stream);
        npc.setPosition(GameUtil.readShort(this.stream), GameUtil.readShort(this.stream));
        npc.width = GameUtil.readByte(this.stream);
        npc.height = GameUtil.readByte(this.stream);
        npc.animation = new MapInfo();
        short size = (short) (GameUtil.readByte(this.stream) & 255);
        npc.animation.events = readScripts(size);
        if (Collision.containsShort(SaveData.hiredIds, npc.slot)) {
            npc.frame = Switch.STATE_ON;
        } else {
            npc.frame = Switch.STATE_OFF;
        }
        npc.state = 3;
        npc.load();
        npcs[npcIndex] = npc;
    }

    private void readObstacle(int obstacleIndex) {
        Door obstacle = new Door();
        obstacle.tick = GameUtil.readShort(this.stream);
        obstacle.doorIndex = GameUtil.readByte(this.stream);
        obstacle.setPosition(GameUtil.readShort(this.stream), GameUtil.readShort(this.stream));
        obstacle.width = GameUtil.readByte(this.stream);
        obstacle.height = GameUtil.readByte(this.stream);
        obstacle.load();
        if (Collision.containsShort(SaveData.deadIds, obstacle.tick)) {
            obstacle.frameIndex = Switch.STATE_ON;
        } else {
            obstacle.frameIndex = Switch.STATE_OFF;
        }
        obstacle.state = 4;
        obstacles[obstacleIndex] = obstacle;
    }
}
