/*
 * Reads one scene resource as a stream of tagged records. It fills the scene's event, role, chat,
 * chest, switch and door arrays, while the header record writes scene-wide settings into SaveData.
 * load drives the loop and hands each record to a reader that consumes exactly its own bytes from
 * the shared stream, so every reader must stay in step with the file layout. The header (tag 0)
 * allocates the arrays, so it must come before any other record, and each record kind fills its
 * array in the order it appears. Chests, switches and doors take their opened or used state from
 * lists kept in SaveData.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class SceneLoader {

    /**
     * Shared by every reader method; it is only valid during load.
     */
    public InputStream stream;
    public String path;
    /**
     * One row of five shorts per role, filled by readRole.
     */
    public short[][] roleData;
    public MapInfo[] events;
    public MapInfo[] chats;
    public Box[] chests;
    public Switch[] switches;
    public Door[] doors;

    public final void load(String mapPath) {
        this.path = mapPath;
        this.stream = getClass().getResourceAsStream(this.path);
        byte tag = 0;
        // Each record kind has its own counter giving its next array slot; like the header counts
        // that size the arrays, these counters are bytes.
        byte eventIndex = 0;
        byte roleIndex = 0;
        byte chatIndex = 0;
        byte chestIndex = 0;
        byte switchIndex = 0;
        byte doorIndex = 0;
        // each record starts with a tag byte; -1 ends the data
        while ((tag = GameUtil.readByte(this.stream)) != -1) {
            GameUtil.log("target = " + tag);
            // Tags not listed here are skipped without reading further bytes, so the next byte is
            // taken as a new tag.
            switch (tag) {
                case 0:
                    SaveData.sceneId = GameUtil.readByte(this.stream);
                    SaveData.sceneName = GameUtil.readString(this.stream);
                    SaveData.mapId = GameUtil.readByte(this.stream);
                    SaveData.hasEncounters = GameUtil.readByte(this.stream) == 1;

                    SaveData.encountersOn = SaveData.hasEncounters;
                    SaveData.hasGatherPoints = GameUtil.readByte(this.stream) == 1;
                    SaveData.hasRain = GameUtil.readByte(this.stream) == 1;
                    // Monster ids and the monster limit appear in the file only when the scene has
                    // encounters, so the header's length depends on that flag.
                    if (SaveData.hasEncounters) {
                        SaveData.monsterIds = new byte[GameUtil.readByte(this.stream)];
                        for (int i = 0; i < SaveData.monsterIds.length; i++) {
                            SaveData.monsterIds[i] = GameUtil.readByte(this.stream);
                            GameUtil.log("enemys " + i + " = " + SaveData.monsterIds[i]);
                        }
                        SaveData.maxMonsters = GameUtil.readByte(this.stream);
                    }
                    SaveData.themeId = GameUtil.readByte(this.stream);
                    byte eventCount = GameUtil.readByte(this.stream);
                    byte roleCount = GameUtil.readByte(this.stream);
                    byte chatCount = GameUtil.readByte(this.stream);

                    byte chestCount = GameUtil.readByte(this.stream);
                    byte switchCount = GameUtil.readByte(this.stream);
                    byte doorCount = GameUtil.readByte(this.stream);
                    GameUtil.log("sceneId = " + SaveData.sceneId);
                    GameUtil.log("sceneName = " + SaveData.sceneName);
                    GameUtil.log("battleScene = " + SaveData.hasEncounters);
                    GameUtil.log("gatherScene = " + SaveData.hasGatherPoints);
                    GameUtil.log("rainScene = " + SaveData.hasRain);
                    GameUtil.log("eventAmount = " + eventCount);
                    GameUtil.log("roleAmount = " + roleCount);
                    GameUtil.log("chatAmount = " + chatCount);
                    // A zero count leaves the matching field as it was, which is null on a fresh
                    // loader, rather than an empty array.
                    if (roleCount != 0) {
                        this.roleData = new short[roleCount][5];
                    }
                    if (eventCount != 0) {
                        this.events = new MapInfo[eventCount];
                    }

                    if (chatCount != 0) {
                        this.chats = new MapInfo[chatCount];
                    }

                    if (chestCount != 0) {
                        this.chests = new Box[chestCount];
                    }

                    if (switchCount != 0) {
                        this.switches = new Switch[switchCount];
                    }

                    if (doorCount != 0) {
                        this.doors = new Door[doorCount];
                    }

                    continue;

                case 1:
                    GameUtil.log("eventIndex = " + eventIndex);
                    readEvent(eventIndex++);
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
                    readChest(chestIndex++);
                    continue;

                case 6:
                    readSwitch(switchIndex++);
                    continue;

                case 7:
                    readDoor(doorIndex++);
                    continue;
            }
        }
        // The stream is closed after the end marker; a failure to close is only printed.
        try {
            this.stream.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads sub-tagged fields into one event until tag 9 or tag 10 ends it. Only then is the event
     * stored at eventIndex.
     */
    private void readEvent(byte eventIndex) {
        MapInfo info = new MapInfo();
        while (true) {
            byte tag = GameUtil.readByte(this.stream);
            // Sub-tags outside 1 to 13 consume nothing, and the loop reads the next byte as a
            // sub-tag.
            switch (tag) {
                case 1:
                    info.eventId = GameUtil.readShort(this.stream);
                    continue;
                case 2:
                    info.name = GameUtil.readString(this.stream);
                    GameUtil.log(info.name);
                    continue;
                case 3:
                    info.areaX = GameUtil.readShort(this.stream);
                    info.areaY = GameUtil.readShort(this.stream);
                    info.areaWidth = GameUtil.readShort(this.stream);
                    info.areaHeight = GameUtil.readShort(this.stream);
                    continue;
                case 4:
                    info.autoStart = GameUtil.readByte(this.stream) == 1;
                    continue;
                case 5:
                    info.repeatable = GameUtil.readByte(this.stream) == 1;
                    continue;
                case 6:
                    info.visible = GameUtil.readByte(this.stream) == 1;
                    continue;
                case 7:
                    // Tags 7 and 8 each carry one byte that is read and dropped to keep the stream
                    // aligned.
                    GameUtil.readByte(this.stream);
                    continue;
                case 8:
                    GameUtil.readByte(this.stream);
                    continue;
                case 9:
                    // The count is masked to 0..255, so a stored byte of -56 gives 200 scripts
                    // rather than a negative size.
                    short scriptCount = (short) (GameUtil.readByte(this.stream) & 255);
                    GameUtil.log("scAmount = " + scriptCount);
                    info.scripts = readScripts(scriptCount);
                    events[eventIndex] = info;
                    return;
                case 10:
                    events[eventIndex] = info;
                    return;
                case 11:
                    info.errandOffers = new short[GameUtil.readByte(this.stream)];
                    for (int i = 0; i < info.errandOffers.length; i++) {
                        info.errandOffers[i] = GameUtil.readShort(this.stream);
                    }
                    continue;
                case 12:
                    info.type = (byte) (GameUtil.readByte(this.stream) & 255);
                    continue;
                case 13:
                    info.errandIds = new byte[GameUtil.readByte(this.stream)];
                    for (int i = 0; i < info.errandIds.length; i++) {
                        info.errandIds[i] = GameUtil.readByte(this.stream);
                    }
                    continue;
            }
        }
    }

    /**
     * Uses the same scheme as readEvent, but the chat is stored only when tag 5 brings its
     * scripts; the default branch skips unknown sub-tags. Tag 2's log line shows whatever roleId
     * is set when it runs, so that value depends on tag 1 coming first.
     */
    private void readChat(byte chatIndex) {
        MapInfo info = new MapInfo();
        while (true) {
            switch (GameUtil.readByte(this.stream)) {
                case 1:
                    info.roleId = GameUtil.readByte(this.stream);
                    break;
                case 2:
                    info.errandOffers = new short[GameUtil.readByte(this.stream)];
                    for (int i = 0; i < info.errandOffers.length; i++) {
                        info.errandOffers[i] = GameUtil.readShort(this.stream);
                        GameUtil.log("role" + info.roleId + "-startTask = " + info.errandOffers[i]);
                    }
                    break;
                case 3:
                    info.errandIds = new byte[GameUtil.readByte(this.stream)];
                    for (int i = 0; i < info.errandIds.length; i++) {
                        info.errandIds[i] = GameUtil.readByte(this.stream);
                    }
                    break;
                case 4:
                    // Patrol points are read as shorts and widened into an int array.
                    info.patrolPath = new int[GameUtil.readByte(this.stream)];
                    for (int i = 0; i < info.patrolPath.length; i++) {
                        info.patrolPath[i] = GameUtil.readShort(this.stream);
                    }
                    break;
                case 5:
                    short scriptCount = (short) (GameUtil.readByte(this.stream) & 255);
                    GameUtil.log("chatAMonut = " + scriptCount);
                    info.scripts = readScripts(scriptCount);
                    chats[chatIndex] = info;
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Fixed layout with no sub-tags: three shorts, then two bytes, all stored as shorts in the
     * role's row.
     */
    private void readRole(byte roleIndex) {
        this.roleData[roleIndex][0] = GameUtil.readShort(this.stream);
        this.roleData[roleIndex][1] = GameUtil.readShort(this.stream);
        this.roleData[roleIndex][2] = GameUtil.readShort(this.stream);
        this.roleData[roleIndex][3] = GameUtil.readByte(this.stream);
        this.roleData[roleIndex][4] = GameUtil.readByte(this.stream);
    }

    /**
     * Each script is a short id, a short length and then that many raw bytes read straight into
     * its data array. A count of 0 returns an empty array.
     */
    private ScriptEntry[] readScripts(short scriptCount) {
        ScriptEntry[] scripts = new ScriptEntry[scriptCount];
        for (int i = 0; i < scriptCount; i++) {
            scripts[i] = new ScriptEntry();
            scripts[i].id = GameUtil.readShort(this.stream);
            short size = GameUtil.readShort(this.stream);
            scripts[i].data = new byte[size];
            GameUtil.readBytes(this.stream, scripts[i].data);
        }
        return scripts;
    }

    /**
     * Layout: id, one ignored byte, a counted list of item ids, style, then two position shorts.
     */
    private void readChest(int chestIndex) {
        Box chest = new Box();
        chest.chestId = GameUtil.readShort(this.stream);
        GameUtil.readByte(this.stream);
        byte itemCount = GameUtil.readByte(this.stream);
        chest.itemIds = new short[itemCount];
        for (int i = 0; i < itemCount; i++) {
            chest.itemIds[i] = GameUtil.readShort(this.stream);
        }
        chest.style = GameUtil.readByte(this.stream);
        // Java evaluates arguments left to right, so the first short read becomes the first
        // argument.
        chest.setPosition(GameUtil.readShort(this.stream), GameUtil.readShort(this.stream));
        // A chest whose id is already in SaveData.openedChests gets frame 1, so it reloads open.
        // The frame is set before load.
        if (Collision.containsShort(SaveData.openedChests, chest.chestId)) {
            chest.frame = 1;
        } else {
            chest.frame = 0;
        }
        // Each object type gets its own kind value: 2 for chests, 3 for switches, 4 for doors.
        chest.kind = 2;
        chest.load();
        chests[chestIndex] = chest;
    }

    /**
     * Layout: id, a skipped byte, variant, another skipped byte, position, width, height, then an
     * unsigned script count and its scripts. The scripts are wrapped in a new MapInfo as the
     * switch's event.
     */
    private void readSwitch(int switchIndex) {
        Switch switchEntity = new Switch();
        switchEntity.switchId = GameUtil.readShort(this.stream);
        GameUtil.readByte(this.stream);
        switchEntity.variant = GameUtil.readByte(this.stream);
        GameUtil.readByte(this.stream);
        switchEntity.setPosition(GameUtil.readShort(this.stream), GameUtil.readShort(this.stream));
        switchEntity.width = GameUtil.readByte(this.stream);
        switchEntity.height = GameUtil.readByte(this.stream);
        switchEntity.event = new MapInfo();
        short size = (short) (GameUtil.readByte(this.stream) & 255);
        switchEntity.event.scripts = readScripts(size);
        // A switch id found in SaveData.usedSwitches starts in STATE_ON.
        if (Collision.containsShort(SaveData.usedSwitches, switchEntity.switchId)) {
            switchEntity.frame = Switch.STATE_ON;
        } else {
            switchEntity.frame = Switch.STATE_OFF;
        }
        switchEntity.kind = 3;
        switchEntity.load();
        switches[switchIndex] = switchEntity;
    }

    /**
     * Unlike chests and switches, a door record has no skipped bytes and no scripts.
     */
    private void readDoor(int doorIndex) {
        Door door = new Door();
        door.doorId = GameUtil.readShort(this.stream);
        door.variant = GameUtil.readByte(this.stream);
        door.setPosition(GameUtil.readShort(this.stream), GameUtil.readShort(this.stream));
        door.width = GameUtil.readByte(this.stream);
        door.height = GameUtil.readByte(this.stream);
        // Here load runs before frameIndex is chosen from SaveData.openedDoors, the reverse of the
        // order used for chests and switches.
        door.load();
        if (Collision.containsShort(SaveData.openedDoors, door.doorId)) {
            door.frameIndex = Door.STATE_OPEN;
        } else {
            door.frameIndex = Door.STATE_CLOSED;
        }
        door.kind = 4;
        doors[doorIndex] = door;
    }
}
