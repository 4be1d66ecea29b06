/*
 * Runs the field mode of the game. A scene is built on a background thread, then each frame
 * update() moves the leader from held direction keys, checks contact with event areas, roles,
 * switches, chests and gather points, steps the event script interpreter and any pending battle,
 * walks scripted and patrolling roles, and eases the camera. gameState 1 shows loading progress
 * and gameState 2 runs the scene, where subState picks which overlay (dialog, message, menu,
 * battle, memory game, shop, fade) gets the update, paint and key calls. Events hold small byte
 * scripts keyed by id: scriptPos selects the next one, runCommand decodes it, and advanceScript
 * moves on at once or after a dialog, walk, camera move, fade or movie ends. Much of the state is
 * shared through SaveData statics. createItem rolls random item properties from the attribute
 * table read at construction.
 */
package unnamed;

import com.dranefen.main.GameMIDlet;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Callers drive an instance through update and render each frame, through onKeyPressed,
 * onKeyReleased and setPointer for input, and through restartScene or resetScene, which start the
 * loader thread that fills in the map, layers and roles.
 */
public final class GameScene {
    /**
     * Reader over the byte data of the script step being executed; runScript builds a new one for
     * each step it runs, and conditional commands keep reading the same reader for their nested
     * command.
     */
    public ByteReader scriptReader;
    public MapInfo[] events;
    public MapInfo[] dialogues;
    /**
     * Auto-start event area the leader was last found inside; checkEventTile compares it with
     * currentTrigger so standing still inside an area does not fire it again every frame.
     */
    private MapInfo lastTrigger;
    private MapInfo currentTrigger;
    /**
     * While set, checkEventTile adopts the area under the leader as lastTrigger without firing it;
     * the flag is cleared once the leader stands in no auto-start area.
     */
    public boolean inEventTile;
    /**
     * Set by updateNearEvent when the leader's front rectangle overlaps a visible, not auto-start,
     * unfinished event; FIRE then starts nearEvent.
     */
    public boolean hasNearEvent;
    public MapInfo nearEvent;
    /**
     * Set by beginEvent and cleared by endEvent; runScript returns at once while it is false.
     */
    private boolean scriptRunning;
    /**
     * Set by script command 64; while set, each runScript call counts waitSteps down through
     * advanceScript(3) and clears this flag when the count reaches zero.
     */
    private boolean scriptPaused;
    /**
     * Credits that let advanceScript(1) step on immediately; beginEvent zeroes it and runScript
     * only lowers it, so with zero credits mode 1 leaves scriptPos in place and the step waits for
     * another advanceScript call.
     */
    public short stepCredits;
    public short waitSteps;
    /**
     * Result of the most recent conditional command, kept for command 50; conditionState holds the
     * pending result (1 passed, 2 failed) until advanceScript copies it here and resets it to 0.
     */
    public boolean lastCondition;
    public byte conditionState;
    /**
     * Id of the script step to run next; lastExecutedPos records the highest id already run so a
     * step that is waiting is not run again on every runScript call.
     */
    public short scriptPos;
    public short lastExecutedPos;
    public MapInfo currentEvent;
    /**
     * 1 while loading, 2 while the scene runs. subState values used here: 1 walking, 2 dialog, 3
     * menu, 4 battle, 5 message box, 8 memory game, 9 shop, 10 fade; 0 appears only briefly in
     * runBattle.
     */
    public byte gameState;
    public byte subState;
    public short fadeTimer;
    /**
     * 0 no fade, 1 fading to black, 2 fading back in, 3 screen held black; render draws the
     * stripes from fadeTimer and fadeSlices.
     */
    public byte fadeMode;
    public byte fadeSlices;
    public boolean sceneReady;
    public boolean inScript;
    public boolean inputLocked;
    /**
     * loadProgress is the bar value shown while loading and climbs by 10 per update toward
     * loadTarget, which the loader thread raises in stages up to 100.
     */
    public int loadProgress;
    public int loadTarget;
    public boolean movieActive;
    public SpriteData flashSource;
    public AnimationPlayer flashPlayer;
    public Image[] parImages;
    public ParticleSystem particles;
    /**
     * Wall collision cells for the current map; static and replaced on every scene load.
     */
    public static CollisionGrid wallGrid;
    public GameMap mapData;
    public ObjectLayer groundLayer;
    private ObjectLayer overlayLayer;
    public ObjectLayer roleLayer;
    private ObjectLayer backLayer;
    private TileMap bigBackLayer;
    /**
     * keyBits holds one bit per pressed direction action (1 << action); keyClearMask collects the
     * bits of released keys until consumeKeyBits removes them.
     */
    private int keyBits;
    private int keyClearMask;
    /**
     * Gather points of the current map; an entry is shown and collectable only while its active
     * flag is set.
     */
    private ParticleEffect[] gatherPoints;
    private ParticleEffect touchedGatherPoint;
    public boolean touchingGatherPoint;
    public boolean touchingRole;
    public PlayerActor dialogRole;
    public boolean touchingSwitch;
    public Switch switchTarget;
    public boolean touchingChest;
    public Box chestTarget;
    public TextDialog dialogBox;
    public EquipmentMenu menuScreen;
    public BattleScene battleScene;
    public byte battleResult;
    public boolean survivableFight;
    public PagedDialog messageBox;
    public String[] scriptFlags;
    public MemoryGame memoryGame;
    /**
     * Read by commands 32 and 33, which run their nested command when it is 2 or 1 respectively.
     */
    public byte branchMode;
    public ShopScreen shopScreen;
    public Comet[] rainDrops;
    public boolean raining;
    public Image tipIcon;
    /**
     * Precomputed ellipse offsets as x,y pairs, one pair per circleSteps degrees, used by
     * drawOrbit around type 1 events.
     */
    public short[] circleTable;
    public byte circleSteps;
    public short circleCount;
    public short frameRadiusX;
    public short frameRadiusY;
    public Image[] frameImages;
    public Image faceImage;
    /**
     * Speaker icon state for dialogs: iconRow picks the row and iconFrame the column in faceImage,
     * iconX and iconY are map coordinates, and showIcon is 1 when a speaking role was found in the
     * scene.
     */
    public byte iconRow;
    public short speakerId;
    public short iconX;
    public short iconY;
    public byte iconFrame;
    public byte showIcon;
    private Image okImage;
    /**
     * Role the camera follows when the target point is (0,0); filled lazily with the current
     * leader.
     */
    public PlayerActor cameraTarget;
    public boolean battleFlash;
    public boolean battleActive;
    public byte battleTimer;
    public byte[] battleData;
    /**
     * cameraX and cameraY are the map coordinates of the screen's top-left corner on a 240x320
     * view; targetCameraX and targetCameraY set a fixed point to look at, with (0,0) meaning
     * follow cameraTarget.
     */
    public short cameraX;
    public short cameraY;
    public short mapWidth;
    public short mapHeight;
    public short pointerX;
    public short pointerY;
    public short targetCameraX;
    public short targetCameraY;
    /**
     * Vertical offset added to all layer drawing while cameraShake is set; update flips it between
     * 3 and -3.
     */
    public short shakeOffset;
    /**
     * Set by command 23; moveCamera clears it and advances the script once the camera reaches its
     * destination.
     */
    public boolean cameraMoving;
    public boolean cameraShake;

    /**
     * lastExecutedPos starts at -1 so step 0 counts as not yet run; the attribute table is read
     * here once, before any item can be created.
     */
    public GameScene() {
        lastExecutedPos = -1;
        sceneReady = false;
        fadeSlices = 15;
        this.loadAttributeTable();
    }

    /**
     * Fills SaveData.attributeTable row by row, 154 rows of 40 shorts, from the resource.
     * createItem reads columns such as item kind flags, chances, replacements, value ranges, price
     * and the main attribute index from it.
     */
    private void loadAttributeTable() {
        SaveData.attributeTable = new short[154][40];
        InputStream stream = this.getClass().getResourceAsStream("/data/attribuT.bin");
        for (int row = 0; row < 154; row++) {
            for (int col = 0; col < 40; col++) {
                SaveData.attributeTable[row][col] = GameUtil.readShort(stream);
            }
        }

        try {
            stream.close();
        } catch (IOException ex1) {
            ex1.printStackTrace();
        }
    }

    /**
     * Builds the orbit table and loads the six frame sprites. With circleSteps 5 there are 72
     * angles and 144 table entries; shifting right by 8 divides each product by 256, so for
     * example angle 0 gives x = 14 * cos(0) >> 8.
     */
    private void initFrames() {
        this.circleSteps = 5;
        this.circleCount = (short) (360 / this.circleSteps);
        this.circleTable = new short[this.circleCount * 2];
        this.frameRadiusX = 14;
        this.frameRadiusY = 7;

        for (int index = 0; index < this.circleCount; index++) {
            this.circleTable[index * 2 + 0] = (short) (this.frameRadiusX * GameUtil.cos(index * this.circleSteps) >> 8);
            this.circleTable[index * 2 + 1] = (short) (this.frameRadiusY * GameUtil.sin(index * this.circleSteps) >> 8);
        }

        // After the table is built the radii are reset to 12 and 4; the table keeps the 14 and 7
        // values it was built with.
        this.frameRadiusX = 12;
        this.frameRadiusY = 4;
        this.frameImages = new Image[6];

        for (int index = 0; index < 6; index++) {
            // Images are stored in reverse, so frameImages[0] holds 5.png and frameImages[5] holds
            // 0.png.
            this.frameImages[index] = GameUtil.loadImage("/frame/" + (5 - index) + ".png");
        }

    }

    /**
     * Runs on the loader thread started by startLoading. It reads the scene's events, then the
     * map, walls and layers, then roles, chests, switches and doors, then weather, frames and
     * music, raising loadTarget through 20, 40, 60, 80, 90 and 100 so update can animate the bar.
     * Any exception is printed and loading stops where it failed; sceneReady is still set by the
     * thread afterwards.
     */
    public final void loadScene() {
        try {
            this.okImage = GameUtil.loadImage("/frame/ok.png");
            this.battleScene = null;
            this.cameraX = 0;
            this.cameraY = 0;
            this.targetCameraX = 0;
            this.targetCameraY = 0;
            this.cameraMoving = false;
            SceneLoader loader;
            (loader = new SceneLoader()).load("/event/scene" + SaveData.sceneId + ".bin");
            this.events = loader.events;
            this.dialogues = loader.chats;
            this.loadTarget = 20;
            // The map file is chosen by SaveData.mapId, which is independent of the scene id used
            // for the event file.
            this.mapData = new GameMap("/map/map" + SaveData.mapId + ".map");
            this.mapWidth = this.mapData.mapWidth;
            this.mapHeight = this.mapData.mapHeight;
            GameUtil.log("groundWidth = " + this.mapWidth);
            GameUtil.log("groundHeight = " + this.mapHeight);
            this.mapData.loadTilesetImages();
            this.mapData.createMapSprites();
            if (wallGrid != null) {
                wallGrid = null;
            }

            // The grid is built from the map's wall data and its size; drawDebug and getCellIndex
            // read it by cell.
            wallGrid = new CollisionGrid(this.mapWidth, this.mapHeight, this.mapData.walls);
            GameUtil.log("totalArea = " + wallGrid.cellCount);
            this.loadTarget = 40;
            byte layerIndex = 0;
            int aboveRoles = 0;
            this.mapData.createBgLayers();
            if (this.groundLayer != null) {
                this.groundLayer.clear();
            }

            this.groundLayer = null;
            this.groundLayer = new ObjectLayer();
            this.overlayLayer = null;
            this.overlayLayer = new ObjectLayer();
            this.backLayer = null;
            this.bigBackLayer = null;
            if (GameMIDlet.instance.largeBackground) {
                this.bigBackLayer = new TileMap(240, 320);
            } else {
                this.backLayer = new ObjectLayer();
            }

            // layerIndex counts only flag-1 entries, so it walks tileLayers in order. Example:
            // flags [1, 1, 2, 1] send tile layers 0 and 1 to the back layer and tile layer 2 to
            // the overlay drawn above roles.
            TileGrid[] bgLayers = this.mapData.tileLayers;
            GameUtil.log("bgTileLayers.length = " + bgLayers.length);
            byte[] layerFlags = this.mapData.layerOrder;

            // flag 1 is a tile layer, flag 2 marks that the following layers are drawn above the roles
            for (int index = 0; layerFlags != null && index < layerFlags.length; ++index) {
                if (layerFlags[index] == 1) {
                    if (layerIndex < bgLayers.length) {
                        if (aboveRoles == 0) {
                            // With largeBackground the back tiles go into one 240x320 TileMap
                            // painted with the camera offset; otherwise they go into an
                            // ObjectLayer whose viewport moveCamera sets.
                            if (GameMIDlet.instance.largeBackground) {
                                bigBackLayer.addLayer(bgLayers[layerIndex]);
                            } else {
                                this.backLayer.add(bgLayers[layerIndex]);
                            }
                        } else if (aboveRoles != 0) {
                            this.overlayLayer.add(bgLayers[layerIndex]);
                        }
                    }

                    ++layerIndex;
                } else if (layerFlags[index] == 2) {
                    aboveRoles = 1;
                }
            }

            NpcController[] mapSprites = this.mapData.mapSprites;

            for (int index = 0; mapSprites != null && index < mapSprites.length; ++index) {
                this.groundLayer.add(mapSprites[index]);
            }

            this.loadTarget = 60;
            this.mapData.createGatherPoints();
            this.gatherPoints = this.mapData.gatherPoints;
            // The map object is dropped once its layers, sprites and gather points have been
            // taken, and a collection is requested before roles are built.
            this.mapData = null;
            System.gc();
            this.loadTarget = 80;
            SaveData.updateAllRoles();
            if (this.roleLayer != null) {
                this.roleLayer.clear();
                this.roleLayer = null;
            }

            this.roleLayer = new ObjectLayer();
            // createRoles returns null when no role is registered for this scene, which the loop
            // guards against.
            Entity[] roleGroup = createRoles(loader.roleData);

            for (int index = 0; roleGroup != null && index < roleGroup.length; ++index) {
                GameUtil.log("addRole :" + index);
                GameUtil.log("RoleId = " + roleGroup[index].id);
                this.roleLayer.add(roleGroup[index]);
                // A patrolling role receives the patrol path from every dialogue entry with its
                // id; the path is then cleared in that entry so it is handed over once.
                if (((PlayerActor) roleGroup[index]).patrols) {
                    for (int i = 0; this.dialogues != null && i < this.dialogues.length; ++i) {
                        GameUtil.log("chatArr[" + i + "]" + (this.dialogues[i] == null ? "null" : "!null"));
                        GameUtil.log("chatArr[" + i + "].id = " + this.dialogues[i].roleId);
                        if (roleGroup[index].id == this.dialogues[i].roleId) {
                            ((PlayerActor) roleGroup[index]).initPath(this.dialogues[i].patrolPath);
                            this.dialogues[i].patrolPath = null;
                        }
                    }
                }
            }

            // Only heroes[0] is placed in the role layer here; other roles of the party come
            // through createRoles.
            this.roleLayer.add(SaveData.heroes[0]);

            for (int index = 0; loader.chests != null && index < loader.chests.length; ++index) {
                this.roleLayer.add(loader.chests[index]);
            }

            for (int index = 0; loader.switches != null && index < loader.switches.length; ++index) {
                this.roleLayer.add(loader.switches[index]);
                GameUtil.log("switch = " + index + "  if " + (loader.switches[index] == null));
            }

            for (int index = 0; loader.doors != null && index < loader.doors.length; ++index) {
                this.roleLayer.add(loader.doors[index]);
            }

            // The camera snaps to the leader at once instead of easing, so the first frame already
            // shows the right area.
            this.centerCamera();
            this.raining = false;
            // Rain is possible only where the scene allows it, and then only when the roll comes
            // out under 30 out of 100.
            if (SaveData.hasRain && GameUtil.randomInt(100) < 30) {
                this.raining = true;
                GameUtil.log("draw Rain");
            }

            if (this.raining) {
                this.rainDrops = new Comet[80];

                for (int index = 0; index < this.rainDrops.length; ++index) {
                    // Drops start at random x in a range offset 20 px left of the screen and above
                    // the top edge; index / 40 * 2 gives 0 for the first 40 drops and 2 for the
                    // rest, so their fourth argument is 5 or 7.
                    this.rainDrops[index] = new Comet(GameUtil.randomInt(290) - 20, -GameUtil.randomInt(200) - 10, 18, 5 + index / 40 * 2,
                            -20, 260, 60);
                }
            }

            this.loadTarget = 90;
            this.initFrames();
            this.tipIcon = GameUtil.loadImage("/frame/errandTip.png");
            this.startPatrols();
            this.fadeMode = 0;
            this.faceImage = GameUtil.loadImage("/sys/face.png");
            // Gather points are re-enabled for every held errand of type 0 whose done value is not
            // 1, so collectable items return when a scene is reloaded mid-errand.
            if (SaveData.hasGatherPoints) {
                for (int index = 0; SaveData.errands != null && index < SaveData.errands.length; ++index) {
                    if (SaveData.errands[index].type == 0 && SaveData.errands[index].done != 1) {
                        this.activateGatherPoints(SaveData.errands[index].target);
                    }
                }
            }

            GameScreen.instance.playMusic("/music/scene" + SaveData.themeId + ".mid");
            this.loadTarget = 100;
        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }

    /**
     * Registers every role from the scene file that SaveData does not yet know, so roles already
     * stored keep their saved place and state on later visits. Each roleInfo row holds id, x, y,
     * animation and a patrol flag, and getRole returns the same layout. Roles that are heroes
     * reuse the hero object and are placed only if they sit at (0,0); others get a new actor. kind
     * 1 marks them as roles for findRoleById and the contact checks.
     */
    private static Entity[] createRoles(short[][] roleInfo) {
        for (int index = 0; roleInfo != null && index < roleInfo.length; ++index) {
            if (!SaveData.hasRole(roleInfo[index][0])) {
                SaveData.addRole(roleInfo[index][0], SaveData.sceneId, roleInfo[index][1], roleInfo[index][2], roleInfo[index][3],
                        roleInfo[index][4]);
            }
        }

        short[] roleIds;
        if ((roleIds = SaveData.getRoleIdsByScene(SaveData.sceneId)) == null) {
            return null;
        } else {
            Entity[] roles = new Entity[roleIds.length];

            for (int index = 0; index < roleIds.length; ++index) {
                short[] roleDetail = SaveData.getRole(roleIds[index]);
                GameUtil.log("roleId = " + roleDetail[0]);
                if (!SaveData.hasHero(roleDetail[0])) {
                    roles[index] = new PlayerActor(roleDetail[0], (byte) 0);
                    roles[index].load();
                    roles[index].kind = 1;
                    roles[index].setPosition(roleDetail[1], roleDetail[2]);
                    ((PlayerActor) roles[index]).patrols = roleDetail[4] == 1;
                    ((PlayerActor) roles[index]).actorAnim.setAnimation(roleDetail[3], 0);
                } else {
                    roles[index] = SaveData.getHeroById(roleDetail[0]);
                    if (roles[index].x == 0 && roles[index].y == 0) {
                        roles[index].setPosition(roleDetail[1], roleDetail[2]);
                        ((PlayerActor) roles[index]).actorAnim.setAnimation(roleDetail[3], 0);
                    }

                    ((PlayerActor) roles[index]).patrols = roleDetail[4] == 1;
                    roles[index].kind = 1;
                }
            }

            return roles;
        }
    }

    /**
     * One frame of logic. In gameState 1 only the bar moves: loadProgress steps by 10 toward
     * loadTarget and the scene switches to gameState 2, subState 1 once the loader has set
     * sceneReady and progress reached 100. In gameState 2 subStates 1 and 10 run the full field
     * step, and the other subStates forward the frame to their screen.
     */
    public final void update() {
        if (this.gameState == 1) {
            if (this.loadProgress < this.loadTarget) {
                // The cast keeps the value within a byte, which holds the bar values up to 100
                // used here.
                this.loadProgress = (byte) (this.loadProgress + 10);
                if (this.loadProgress > this.loadTarget) {
                    this.loadProgress = this.loadTarget;
                }

                GameUtil.log("percent = " + this.loadProgress);
            }

            if (this.sceneReady && this.loadProgress >= 100) {
                this.loadTarget = 0;
                this.loadProgress = 0;
                this.gameState = 2;
                this.subState = 1;
                return;
            }
        } else if (this.gameState == 2) {
            // Order matters here: keys move the leader before the contact checks, so triggers see
            // this frame's position, and the script and battle steps run only on even frames.
            if (this.subState == 1 || this.subState == 10) {
                if (this.battleScene != null && this.battleScene.returnFlag) {
                    this.endBattle();
                }

                this.applyKeyActions();
                this.checkEventTile();
                this.checkTileEvents();
                this.checkDialogTarget();
                if (GameScreen.instance.frameCounter % 2 == 0) {
                    this.runScript();
                }

                if (GameScreen.instance.frameCounter % 2 == 0) {
                    this.runBattle();
                }

                this.checkGatherPointContact();
                this.checkSwitchContact();
                this.checkChestContact();
                this.updateRoles();
                this.updatePatrollingRoles();
                this.moveCamera(this.targetCameraX, this.targetCameraY);
            }

            if (this.subState == 2) {
                // Speaker icon animation: the frame rises every third frame, is clamped from -1 up
                // to 0, and after 3 wraps back to 2, giving 0, 1, 2, 3, 2, 3 and so on.
                if (GameScreen.instance.frameCounter % 3 == 0) {
                    ++this.iconFrame;
                }

                if (this.iconFrame > 3) {
                    this.iconFrame = 2;
                }

                if (this.iconFrame < 0) {
                    this.iconFrame = 0;
                }
            }

            if (this.subState == 4 && this.battleScene != null) {
                this.battleScene.update();
            }

            if (this.subState == 3 && this.menuScreen != null) {
                this.menuScreen.update();
            }

            if (this.subState == 8 && this.memoryGame != null) {
                this.memoryGame.update();
            }

            if (this.subState == 2 && this.dialogBox != null) {
                this.dialogBox.tick();
            }

            // A fade runs for 41 frames: when fadeTimer passes 40 a fade to black leaves the
            // screen black (mode 3) and a fade in returns to walking; either way a running script
            // moves on to its next step.
            if (this.subState == 10 && this.fadeMode != 3) {
                if (this.fadeMode == 1) {
                    ++this.fadeTimer;
                    if (this.fadeTimer > 40) {
                        this.fadeMode = 3;
                        this.fadeTimer = 0;
                        if (this.inScript) {
                            GameUtil.log("fade do nextScript");
                            this.advanceScript(0);
                        }
                    }
                } else if (this.fadeMode == 2) {
                    ++this.fadeTimer;
                    if (this.fadeTimer > 40) {
                        this.fadeMode = 0;
                        this.fadeTimer = 0;
                        this.subState = 1;
                        if (this.inScript) {
                            this.advanceScript(0);
                        }
                    }
                }
            }

            // The shake offset is 3 on every third frame and -3 otherwise.
            if (this.cameraShake) {
                if (GameScreen.instance.frameCounter % 3 == 0) {
                    this.shakeOffset = 3;
                    return;
                }

                this.shakeOffset = -3;
            }
        }

    }

    /**
     * Turns held direction bits into one leader step, checked in the fixed order up, down, left,
     * right. The bits are 1 << the Canvas action code, so 2 is UP, 64 DOWN, 4 LEFT and 32 RIGHT,
     * mapped to directions 0 to 3. Nothing moves while a script or battle transition runs, or
     * outside subState 1.
     */
    private void applyKeyActions() {
        if (!this.inScript && !this.battleActive) {
            int keyFlags = this.consumeKeyBits();
            if (this.subState == 1) {
                if ((keyFlags & 2) != 0) {
                    SaveData.heroes[SaveData.leaderIndex].moving = true;
                    SaveData.heroes[SaveData.leaderIndex].setDirection((byte) 0);
                    SaveData.heroes[SaveData.leaderIndex].updateMove();
                } else if ((keyFlags & 64) != 0) {
                    SaveData.heroes[SaveData.leaderIndex].moving = true;
                    SaveData.heroes[SaveData.leaderIndex].setDirection((byte) 1);
                    SaveData.heroes[SaveData.leaderIndex].updateMove();
                } else if ((keyFlags & 4) != 0) {
                    SaveData.heroes[SaveData.leaderIndex].moving = true;
                    SaveData.heroes[SaveData.leaderIndex].setDirection((byte) 2);
                    SaveData.heroes[SaveData.leaderIndex].updateMove();
                } else if ((keyFlags & 32) != 0) {
                    SaveData.heroes[SaveData.leaderIndex].moving = true;
                    SaveData.heroes[SaveData.leaderIndex].setDirection((byte) 3);
                    SaveData.heroes[SaveData.leaderIndex].updateMove();
                }
            }
        }
    }

    /**
     * Draws the scene in a fixed order: back layer, ground layer, orbit rings of type 1 events,
     * sorted roles, overlay layer, gather points, errand tips, debug shapes, battle flash, movie,
     * rain, then the text and hints; fades and overlay screens come after.
     */
    public final void render(Graphics graphics) {
        if (this.gameState == 1) {
            GameScreen.instance.paintLoading(graphics, this.loadProgress, 100);
        } else if (this.gameState == 2) {
            // The map is drawn under dialogs, messages, fades, the memory game and the menu only
            // while the menu is in state 0 or 7; other subStates paint their own full screen.
            if (this.subState == 1 || this.subState == 2 || this.subState == 5 || this.subState == 10 || this.subState == 7 || this.subState == 8
                    || this.subState == 3 && this.menuScreen != null && (this.menuScreen.state == 0 || this.menuScreen.state == 7)) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setClip(0, 0, 240, 320);
                if (GameMIDlet.instance.largeBackground) {
                    if (this.bigBackLayer != null) {
                        this.bigBackLayer.paint(graphics, this.cameraX, this.cameraY + this.shakeOffset);
                    }
                } else if (this.backLayer != null) {
                    this.backLayer.paint(graphics, 0, this.shakeOffset);
                }

                this.groundLayer.paint(graphics, 0, this.shakeOffset);

                for (int index = 0; this.events != null && index < this.events.length; ++index) {
                    if (this.events[index].type == 1) {
                        // Orbit centre is the middle of the event area in screen coordinates. Each
                        // later ring is phase-shifted: with circleSteps 5 the first group uses
                        // steps of 360 / 50 = 7 and the second of 360 / 30 = 12.
                        int drawX = this.events[index].areaX + (this.events[index].areaWidth >> 1) - this.cameraX;
                        int drawY = this.events[index].areaY + (this.events[index].areaHeight >> 1) - this.cameraY;

                        for (int i = 0; i < 5; ++i) {
                            GameUtil.drawOrbit(graphics, this.frameImages, this.circleTable, drawX, drawY,
                                    GameScreen.instance.frameCounter - i * 360 / (this.circleSteps * 2 * 5), (byte) 2, (byte) 3,
                                    (byte) 0, (byte) 3);
                        }

                        for (int i = 0; i < 2; ++i) {
                            GameUtil.drawOrbit(graphics, this.frameImages, this.circleTable, drawX, drawY,
                                    GameScreen.instance.frameCounter - i * 360 / (this.circleSteps * 3 * 2), (byte) 3, (byte) 7,
                                    (byte) 0, (byte) 0);
                        }
                    }
                }

                // Roles are sorted before painting, every frame, since they move.
                this.roleLayer.sort();
                this.roleLayer.paint(graphics, 0, this.shakeOffset);
                if (this.overlayLayer != null) {
                    this.overlayLayer.paint(graphics, 0, this.shakeOffset);
                }

                for (int index = 0; this.gatherPoints != null && index < this.gatherPoints.length; ++index) {
                    if (this.gatherPoints[index].active) {
                        this.gatherPoints[index].paint(graphics, this.cameraX, this.cameraY);
                    }
                }

                // errand tips above roles that have a chat entry
                for (int index = 0; this.dialogues != null && index < this.dialogues.length; ++index) {
                    PlayerActor role = findRoleById(this.dialogues[index].roleId);
                    if (role == null) {
                        continue;
                    }
                    // A taken errand shows the tip cell at x 24 while its done value is 0 and the
                    // cell at x 12 otherwise; only when none of the role's errands is held does
                    // the code look for an offer to show.
                    boolean errandShown = false;
                    if (this.dialogues[index].errandIds != null) {
                        for (int i = 0; i < this.dialogues[index].errandIds.length; ++i) {
                            if (SaveData.hasErrand(this.dialogues[index].errandIds[i])) {
                                if (SaveData.getErrand(this.dialogues[index].errandIds[i]).done == 0) {
                                    GameUtil.drawImageRegion(graphics, this.tipIcon, 24, 0, 12, 18, role.x + role.frontRect.width / 2 - this.cameraX,
                                            role.y - this.cameraY - 20, 33);
                                } else {
                                    GameUtil.drawImageRegion(graphics, this.tipIcon, 12, 0, 12, 18, role.x + role.frontRect.width / 2 - this.cameraX,
                                            role.y - this.cameraY - 20, 33);
                                }

                                errandShown = true;
                                break;
                            }
                        }
                    }

                    // errandOffers holds (requirement, errandId) pairs and an errandId of 0 ends
                    // the list. A requirement of 0 means none, above 127 it is an event that must
                    // be finished, and otherwise an errand that must be finished. Example: [0, 5,
                    // 140, 6] offers errand 5 freely and errand 6 after event 140; the first ready
                    // offer draws the cell at x 0.
                    if (!errandShown && this.dialogues[index].errandOffers != null && this.dialogues[index].errandOffers.length > 1) {
                        for (int i = 0; i < this.dialogues[index].errandOffers.length / 2; ++i) {
                            short requirement = this.dialogues[index].errandOffers[i * 2];
                            short errandId = this.dialogues[index].errandOffers[i * 2 + 1];
                            boolean ready = false;
                            if (errandId == 0) {
                                break;
                            }

                            if (requirement == 0) {
                                if (!SaveData.hasFinishedErrand(errandId) && !SaveData.hasErrand(errandId)) {
                                    ready = true;
                                }
                            } else if (requirement > 127) {
                                if (SaveData.hasFinishedEvent(requirement) && !SaveData.hasFinishedErrand(errandId) && !SaveData.hasErrand(errandId)) {
                                    ready = true;
                                }
                            } else if (SaveData.hasFinishedErrand(requirement) && !SaveData.hasFinishedErrand(errandId) && !SaveData.hasErrand(errandId)) {
                                ready = true;
                            }

                            if (ready) {
                                GameUtil.drawImageRegion(graphics, this.tipIcon, 0, 0, 12, 18, role.x + role.frontRect.width / 2 - this.cameraX,
                                        role.y - this.cameraY - 20, 33);
                                break;
                            }
                        }
                    }
                }

                // Same tip rules as for roles, but drawn at the top centre of the event area.
                for (int index = 0; this.events != null && index < this.events.length; ++index) {
                    boolean shouldShow = false;
                    int drawX = this.events[index].areaX + this.events[index].areaWidth / 2 - this.cameraX;
                    int drawBaseY = this.events[index].areaY - this.cameraY;
                    if (this.events[index].errandIds != null) {
                        for (int i = 0; i < this.events[index].errandIds.length; ++i) {
                            if (SaveData.hasErrand(this.events[index].errandIds[i])) {
                                if (SaveData.getErrand(this.events[index].errandIds[i]).done == 0) {
                                    GameUtil.drawImageRegion(graphics, this.tipIcon, 24, 0, 12, 18, drawX, drawBaseY, 33);
                                } else {
                                    GameUtil.drawImageRegion(graphics, this.tipIcon, 12, 0, 12, 18, drawX, drawBaseY, 33);
                                }

                                shouldShow = true;
                                break;
                            }
                        }
                    }

                    if (!shouldShow && this.events[index].errandOffers != null && this.events[index].errandOffers.length > 1) {
                        for (int i = 0; i < this.events[index].errandOffers.length / 2; ++i) {
                            short requirement = this.events[index].errandOffers[i * 2];
                            short errandId = this.events[index].errandOffers[i * 2 + 1];
                            boolean ready = false;
                            if (errandId == 0) {
                                break;
                            }

                            if (requirement == 0) {
                                if (!SaveData.hasFinishedErrand(errandId) && !SaveData.hasErrand(errandId)) {
                                    ready = true;
                                }
                            } else if (requirement > 127) {
                                if (SaveData.hasFinishedEvent(requirement) && !SaveData.hasFinishedErrand(errandId) && !SaveData.hasErrand(errandId)) {
                                    ready = true;
                                }
                            } else if (SaveData.hasFinishedErrand(requirement) && !SaveData.hasFinishedErrand(errandId) && !SaveData.hasErrand(errandId)) {
                                ready = true;
                            }

                            if (ready) {
                                GameUtil.drawImageRegion(graphics, this.tipIcon, 0, 0, 12, 18, drawX, drawBaseY, 33);
                                break;
                            }
                        }
                    }
                }

                if (GameMIDlet.instance.debug) {
                    this.drawDebug(graphics);
                }

                // While a battle is starting the whole screen is filled white on every other
                // runBattle call, giving the flash.
                if (this.battleFlash) {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, 240, 320);
                }

                this.drawFlash(graphics);
                if (this.raining) {
                    this.drawRain(graphics);
                }

                graphics.setFont(Collision.defaultFont);
                // Scene name in white with a black outline at the top-left, anchor 20 being TOP |
                // LEFT.
                Collision.drawOutlinedString(graphics, SaveData.sceneName, 2, 2, 16777215, 0, 20);
                if (!this.inScript && this.subState != 7 && this.subState != 3) {
                    // Anchor 36 is BOTTOM | LEFT, so the image sits at the screen's bottom-left
                    // corner.
                    graphics.drawImage(this.okImage, 0, 320, 36);
                }

                if (SaveData.canToggleEncounters && SaveData.hasEncounters) {
                    graphics.setColor(16777215);
                    // The encounter toggle hint blinks: it shows when frameCounter % 14 is above
                    // 3, ten frames out of fourteen.
                    if (GameScreen.instance.frameCounter % 14 > 3) {
                        if (SaveData.encountersOn) {
                            Collision.drawOutlinedString(graphics, "按*号键关闭遇敌", 120, 3, 16777215, 0, 17);
                        } else {
                            Collision.drawOutlinedString(graphics, "按*号键开启遇敌", 120, 3, 16777215, 0, 17);
                        }
                    }
                }
            }

            if (this.subState == 1 || this.subState == 10 || this.subState == 5 || this.subState == 2) {
                if (this.fadeMode == 3) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                } else if (this.fadeMode == 1) {
                    graphics.setColor(0);

                    // Each of the fadeSlices vertical stripes starts at index * 240 / fadeSlices,
                    // 16 px apart for 15 slices, and its width is delayed by index * 2 frames, so
                    // stripes close left to right; the fade-in passes a negated width.
                    for (int index = 0; index < this.fadeSlices; ++index) {
                        GameUtil.drawStripe(graphics, index * 240 / this.fadeSlices, 0, this.fadeTimer - index * 2, 0, 320);
                    }
                } else if (this.fadeMode == 2) {
                    graphics.setColor(0);

                    for (int index = 0; index < this.fadeSlices; ++index) {
                        GameUtil.drawStripe(graphics, index * 240 / this.fadeSlices, 0, -(this.fadeTimer - index * 2), 240 / this.fadeSlices, 320);
                    }
                }
            }

            if (this.subState == 5 && this.messageBox != null) {
                this.messageBox.paint(graphics);
            }

            if (this.subState == 2) {
                // The icon is drawn from the face sheet in 20x16 cells, column iconFrame and row
                // iconRow, only for rows below 7.
                if (this.showIcon == 1 && this.iconRow < 7) {
                    GameUtil.drawImageRegion(graphics, this.faceImage, this.iconFrame * 20, this.iconRow * 16, 20, 16, this.iconX - this.cameraX,
                            this.iconY - this.cameraY);
                }

                if (this.dialogBox != null) {
                    this.dialogBox.paint(graphics);
                }
            }

            if (this.subState == 4 && this.battleScene != null) {
                this.battleScene.paint(graphics);
            }

            if (this.subState == 8 && this.memoryGame != null) {
                this.memoryGame.paint(graphics);
            }

            if (this.subState == 3 && this.menuScreen != null) {
                this.menuScreen.paint(graphics);
            }

            if (this.subState == 9 && this.shopScreen != null) {
                this.shopScreen.paint(graphics);
            }
        }

    }

    /**
     * Debug view: red shows the wall rectangles of the grid cell holding the leader's hitbox
     * corner (four shorts per rectangle: x, y, width, height), white shows event areas with names,
     * the leader's draw and hit boxes and every role bound, blue and cyan mark the pointer, and
     * green shows active gather points.
     */
    private void drawDebug(Graphics graphics) {
        Rect drawRect = SaveData.heroes[SaveData.leaderIndex].actorAnim.getDrawRect();
        Rect hitBox = SaveData.heroes[SaveData.leaderIndex].moveHitbox;
        graphics.setColor(16711680);
        if (hitBox == null) {
            return;
        }

        int cell;
        if ((cell = getCellIndex(hitBox.x, hitBox.y)) >= 0) {
            for (int index = 0; index < wallGrid.cellItems[cell].length / 4; ++index) {
                graphics.drawRect(wallGrid.cellItems[cell][index * 4] - this.cameraX,
                        wallGrid.cellItems[cell][index * 4 + 1] - this.cameraY, wallGrid.cellItems[cell][index * 4 + 2],
                        wallGrid.cellItems[cell][index * 4 + 3]);
            }
        }

        graphics.setColor(16777215);

        for (int index = 0; index < this.events.length; ++index) {
            graphics.drawRect(this.events[index].areaX - this.cameraX, this.events[index].areaY - this.cameraY,
                    this.events[index].areaWidth, this.events[index].areaHeight);
            graphics.drawString(this.events[index].name, this.events[index].areaX + 2 - this.cameraX,
                    this.events[index].areaY + 2 - this.cameraY, 20);
        }

        graphics.setColor(16777215);
        graphics.drawRect(drawRect.x - this.cameraX, drawRect.y - this.cameraY, drawRect.width, drawRect.height);
        if (hitBox != null) {
            graphics.drawRect(hitBox.x - this.cameraX, hitBox.y - this.cameraY, hitBox.width, hitBox.height);
        }

        for (int index = 0; index < this.roleLayer.objects.length; ++index) {
            Rect itemRect = this.roleLayer.objects[index].getBounds();
            graphics.drawRect(itemRect.x - this.cameraX, itemRect.y - this.cameraY, itemRect.width, itemRect.height);
        }

        graphics.setColor(255);
        graphics.drawString(new StringBuffer().append(this.pointerX).append(" , ").append(this.pointerY).toString(), this.pointerX - this.cameraX,
                this.pointerY - this.cameraY, 20);
        graphics.setColor(65535);
        graphics.fillRect(this.pointerX - this.cameraX, this.pointerY - this.cameraY, 1, 1);
        graphics.setColor(65280);

        for (int index = 0; this.gatherPoints != null && index < this.gatherPoints.length; ++index) {
            if (this.gatherPoints[index].active) {
                graphics.drawRect(this.gatherPoints[index].x - this.cameraX, this.gatherPoints[index].y - this.cameraY,
                        this.gatherPoints[index].width, this.gatherPoints[index].height);
            }
        }

    }

    /**
     * Plays the movie started by command 54 over a black screen with particles, advancing a frame
     * every third frame. On the last frame the sprite data is released, rain is turned off and the
     * script moves on, which is how command 54 waits for the movie.
     */
    private void drawFlash(Graphics graphics) {
        if (!this.movieActive) {
            return;
        }
        if (GameScreen.instance.frameCounter % 3 == 0) {
            this.flashPlayer.nextFrame();
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        this.particles.draw(graphics);
        this.flashPlayer.draw(graphics, 120, 160);
        if (this.flashPlayer.isLastFrame()) {
            this.flashPlayer = null;
            SpriteData.clearCache();
            this.flashSource = null;
            this.movieActive = false;
            this.raining = false;
            this.advanceScript(0);
        }
    }

    private void drawRain(Graphics graphics) {
        for (int index = 0; index < this.rainDrops.length; ++index) {
            this.rainDrops[index].update();
            this.rainDrops[index].draw(graphics);
        }

    }

    /**
     * Returns the key bits as they were, then drops those whose release was recorded and empties
     * the release mask.
     */
    private int consumeKeyBits() {
        int bits = this.keyBits;
        this.keyBits &= ~this.keyClearMask;
        this.keyClearMask = 0;
        return bits;
    }

    /**
     * Direction presses only set key bits here; movement happens in applyKeyActions during update.
     * Other keys are routed by state: in walking mode FIRE acts on whatever the leader touches,
     * one mapped key opens the menu, and another does nothing; overlays receive the raw key code.
     */
    public final void onKeyPressed(int keyCode) {
        if (this.sceneReady && !this.inputLocked) {
            int action;
            if ((action = ActionMapper.mapKey(keyCode)) != 0 && (action == Canvas.UP || action == Canvas.DOWN || action == Canvas.LEFT || action == Canvas.RIGHT)) {
                // Clearing the bit from the release mask keeps a key that was released and pressed
                // again before the next frame from being dropped.
                int mask = 1 << action;
                this.keyBits |= mask;
                this.keyClearMask &= ~mask;
                this.consumeKeyBits();
            }

            if (this.gameState == 1) {
                if (action == ActionMapper.keyCodes[5]) {
                    // keys do nothing while the scene is loading
                }
            } else if (this.gameState == 2) {
                if (this.subState == 1) {
                    if (this.inScript) {
                        return;
                    }

                    // FIRE handles contacts in priority order: gather point, then role, then
                    // switch, then chest, then a nearby event.
                    if (action == Canvas.FIRE) {
                        if (this.touchingGatherPoint) {
                            if (this.battleActive) {
                                return;
                            }

                            if (this.touchedGatherPoint == null) {
                                return;
                            }

                            // A gather point is used up when taken; the item is rolled with range
                            // 200 and every held errand whose target is the item id is updated
                            // before the item is added.
                            if (this.touchedGatherPoint.active) {
                                this.touchedGatherPoint.active = false;
                                UnitData item = this.loadItem(this.touchedGatherPoint.id, 200);

                                for (int index = 0; SaveData.errands != null && index < SaveData.errands.length; ++index) {
                                    if (item.id == SaveData.errands[index].target) {
                                        SaveData.errands[index].update();
                                    }
                                }

                                SaveData.addItem(item);
                                this.messageBox = new PagedDialog("你获得了" + item.name);
                                this.subState = 5;
                            }
                        } else if (this.touchingRole) {
                            if (this.dialogRole == null) {
                                return;
                            }

                            // Roles already in the party or about to join do not start dialogue.
                            // Every dialogue entry for the role calls beginEvent, but only the
                            // first starts since beginEvent ignores calls once a script runs.
                            if (this.dialogRole.inParty || this.dialogRole.joiningParty) {
                                return;
                            }

                            for (int index = 0; this.dialogues != null && index < this.dialogues.length; ++index) {
                                if (this.dialogues[index].roleId == this.dialogRole.id) {
                                    this.beginEvent(this.dialogues[index]);
                                }
                            }
                        } else if (this.touchingSwitch) {
                            // A switch acts only while off; its event starts, its id is stored so
                            // it stays used, and its frame is set on.
                            if (this.switchTarget.frame == Switch.STATE_OFF) {
                                this.beginEvent(this.switchTarget.event);
                                SaveData.usedSwitches = Collision.appendShort(SaveData.usedSwitches, this.switchTarget.switchId);
                                this.switchTarget.frame = Switch.STATE_ON;
                            }
                        } else if (this.touchingChest) {
                            // A closed chest (frame 0) is marked open and stored, each of its
                            // items is rolled with range 350 and added, and one message line is
                            // shown per item.
                            if (this.chestTarget.frame == 0) {
                                SaveData.openedChests = Collision.appendShort(SaveData.openedChests, this.chestTarget.chestId);
                                this.chestTarget.frame = 1;
                                Vector lines = new Vector();

                                for (int index = 0; index < this.chestTarget.itemIds.length; ++index) {
                                    UnitData item;
                                    SaveData.addItem(item = this.loadItem(this.chestTarget.itemIds[index], 350));
                                    lines.addElement("获得" + item.name);
                                }

                                String[] texts = new String[lines.size()];
                                lines.copyInto(texts);
                                this.messageBox = new PagedDialog(texts);
                                this.subState = 5;
                            }
                        } else if (this.hasNearEvent) {
                            this.beginEvent(this.nearEvent);
                        }
                    } else {
                        if (action == ActionMapper.keyCodes[5]) {
                            this.menuScreen = new EquipmentMenu();
                            this.subState = 3;
                            return;
                        }

                        if (action == ActionMapper.keyCodes[6]) {
                            return;
                        }

                        // The star key toggles encounters only in scenes that have them and allow
                        // toggling.
                        if (action == Canvas.KEY_STAR) {
                            if (SaveData.hasEncounters && SaveData.canToggleEncounters) {
                                SaveData.encountersOn = !SaveData.encountersOn;
                            }
                        }
                    }
                }

                if (this.subState == 2) {
                    this.dialogBox.handleKey(keyCode);
                }

                if (this.subState == 5) {
                    this.messageBox.onKey(keyCode);
                }

                if (this.subState == 4 && this.battleScene != null) {
                    this.battleScene.onKey(keyCode);
                }

                if (this.subState == 3 && this.menuScreen != null) {
                    this.menuScreen.handleKey(keyCode);
                }

                if (this.subState == 8 && this.memoryGame != null) {
                    this.memoryGame.onKey(keyCode);
                }

                if (this.subState == 9 && this.shopScreen != null) {
                    this.shopScreen.onKey(keyCode);
                }
            }

            if (action == Canvas.KEY_NUM7) {
                GameUtil.log("xid = " + SaveData.heroes[SaveData.leaderIndex].actorAnim.offsetX / 16);
                GameUtil.log("yid = " + SaveData.heroes[SaveData.leaderIndex].actorAnim.offsetY / 16);
            }
        }
    }

    /**
     * Any key release, not only a direction, stops the leader in walking mode, resets its frame
     * and sets animation direction + 4.
     */
    public final void onKeyReleased(int keyCode) {
        int action;
        if ((action = ActionMapper.mapKey(keyCode)) != 0) {
            this.keyClearMask |= 1 << action;
            this.consumeKeyBits();
        }

        if (this.subState == 1) {
            SaveData.heroes[SaveData.leaderIndex].actorAnim.resetFrame();
            SaveData.heroes[SaveData.leaderIndex].moving = false;
            SaveData.heroes[SaveData.leaderIndex].actorAnim.setAnimation(SaveData.heroes[SaveData.leaderIndex].direction + 4, 0);
        }

    }

    /**
     * Converts a screen point to map coordinates by adding the camera offset; drawDebug shows the
     * result.
     */
    public final void setPointer(int screenX, int screenY) {
        this.pointerX = (short) (screenX + this.cameraX);
        this.pointerY = (short) (screenY + this.cameraY);
    }

    public final void restartScene() {
        SaveData.resetGame();
        this.changeScene(SaveData.startSceneId);
    }

    private void changeScene(byte sceneId) {
        SaveData.sceneId = sceneId;
        this.startLoading();
    }

    /**
     * Starts a new loader thread only when not already loading; sceneReady is reset either way.
     * The thread runs loadScene and then sets sceneReady, which update waits for together with the
     * bar reaching 100.
     */
    private void startLoading() {
        this.sceneReady = false;
        if (this.gameState != 1) {
            this.gameState = 1;
            // The instance initializer creates and starts the thread as soon as the anonymous
            // object is built, so no reference to it needs to be kept.
            new Runnable() {
                public Thread thread;
                private final GameScene owner;

                {
                    this.owner = GameScene.this;
                    this.thread = new Thread(this);
                    this.thread.start();
                }

                public final void run() {
                    GameUtil.log("start load scene");
                    this.owner.loadScene();
                    this.owner.sceneReady = true;
                }
            };
        }

    }

    public final void resetScene() {
        SaveData.reloadGame();
        this.changeScene(SaveData.sceneId);
    }

    /**
     * Eases the camera 6 px per axis each frame toward the target, clamped so the 240x320 view
     * stays inside the map and at 0 when the map is smaller. Example: mapWidth 400 and leader
     * offsetX 350 give 230, clamped to 160, reached from 0 in 27 frames with the last step cut
     * short. When a scripted move reaches its destination the script moves on, and every layer
     * viewport is updated.
     */
    private void moveCamera(int targetX, int targetY) {
        if (this.cameraTarget == null) {
            this.cameraTarget = SaveData.heroes[SaveData.leaderIndex];
        }

        short destX;
        short destY;
        if (targetX == 0 && targetY == 0) {
            destX = (short) (this.cameraTarget.actorAnim.offsetX - 120);
            destY = (short) (this.cameraTarget.actorAnim.offsetY - 160);
        } else {
            destX = (short) (targetX - 120);
            destY = (short) (targetY - 160);
        }

        if (destX < 0) {
            destX = 0;
        } else if (destX > this.mapWidth - 240) {
            destX = (short) (this.mapWidth - 240);
            if (destX < 0) {
                destX = 0;
            }
        }

        if (destY < 0) {
            destY = 0;
        } else if (destY > this.mapHeight - 320) {
            destY = (short) (this.mapHeight - 320);
            if (destY < 0) {
                destY = 0;
            }
        }

        if (this.cameraX < destX && this.cameraX < this.mapWidth - 240) {
            this.cameraX += 6;
            if (this.cameraX > destX) {
                this.cameraX = destX;
            }
        } else if (this.cameraX > destX && this.cameraX > 0) {
            this.cameraX -= 6;
            if (this.cameraX < destX) {
                this.cameraX = destX;
            }
        }

        if (this.cameraY < destY && this.cameraY < this.mapHeight - 320) {
            this.cameraY += 6;
            if (this.cameraY > destY) {
                this.cameraY = destY;
            }
        } else if (this.cameraY > destY && this.cameraY > 0) {
            this.cameraY -= 6;
            if (this.cameraY < destY) {
                this.cameraY = destY;
            }
        }

        if (this.cameraMoving && this.cameraX == destX && this.cameraY == destY) {
            this.cameraMoving = false;
            this.advanceScript(0);
        }

        if (this.groundLayer != null) {
            // The ground layer gets a view 20 px wider and taller than the screen, while the other
            // layers use the exact screen size.
            this.groundLayer.setViewport(this.cameraX, this.cameraY, 260, 340);
            this.groundLayer.updateVisibility();
        }

        if (this.backLayer != null) {
            this.backLayer.setViewport(this.cameraX, this.cameraY, 240, 320);
        }

        if (this.overlayLayer != null) {
            this.overlayLayer.setViewport(this.cameraX, this.cameraY, 240, 320);
        }

        if (this.roleLayer != null) {
            this.roleLayer.setViewport(this.cameraX, this.cameraY, 240, 320);
            this.roleLayer.updateVisibility();
        }

    }

    /**
     * Same centring and clamping as moveCamera, applied at once with no easing and no layer
     * update.
     */
    private void centerCamera() {
        if (this.cameraTarget == null) {
            this.cameraTarget = SaveData.heroes[SaveData.leaderIndex];
        }

        this.cameraX = (short) (this.cameraTarget.actorAnim.offsetX - 120);
        this.cameraY = (short) (this.cameraTarget.actorAnim.offsetY - 160);
        if (this.cameraX < 0) {
            this.cameraX = 0;
        } else if (this.cameraX > this.mapWidth - 240) {
            this.cameraX = (short) (this.mapWidth - 240);
            if (this.cameraX < 0) {
                this.cameraX = 0;
            }
        }

        if (this.cameraY < 0) {
            this.cameraY = 0;
        } else if (this.cameraY > this.mapHeight - 320) {
            this.cameraY = (short) (this.mapHeight - 320);
            if (this.cameraY < 0) {
                this.cameraY = 0;
            }
        }

    }

    private static int getCellIndex(int x, int y) {
        return wallGrid.cellIndex(x, y);
    }

    /**
     * Marks the first active gather point whose rectangle overlaps the leader's front rectangle;
     * onKeyPressed collects it on FIRE.
     */
    private void checkGatherPointContact() {
        if (this.inScript) {
            return;
        }

        SaveData.heroes[SaveData.leaderIndex].updateFrontRect();
        Rect heroRect = SaveData.heroes[SaveData.leaderIndex].frontRect;
        this.touchedGatherPoint = null;

        int i = 0;
        for (; this.gatherPoints != null && i < this.gatherPoints.length; ++i) {
            if (this.gatherPoints[i].active && Collision.intersects(heroRect.x, heroRect.y, heroRect.width, heroRect.height, this.gatherPoints[i].x,
                    this.gatherPoints[i].y, this.gatherPoints[i].width, this.gatherPoints[i].height)) {
                this.touchedGatherPoint = this.gatherPoints[i];
                break;
            }
        }

        if (this.touchedGatherPoint != null) {
            this.touchingGatherPoint = true;
            return;
        }

        this.touchingGatherPoint = false;
    }

    /**
     * Returns the first visible, auto-start, unfinished event whose area overlaps the given
     * rectangle, or null while a script or battle transition runs or when the rectangle is null.
     */
    private MapInfo findEventAt(Rect rect) {
        int index;
        if (!inScript && rect != null && !this.battleActive) {
            index = 0;

            for (; this.events != null && index < this.events.length; ++index) {
                short areaX = this.events[index].areaX;
                short areaY = this.events[index].areaY;
                short areaW = this.events[index].areaWidth;
                short areaH = this.events[index].areaHeight;
                if (Collision.intersects(rect.x, rect.y, rect.width, rect.height, areaX, areaY, areaW, areaH) && this.events[index].visible
                        && this.events[index].autoStart && !SaveData.hasFinishedEvent(this.events[index].eventId)) {
                    return this.events[index];
                }
            }

            return null;
        } else {
            return null;
        }
    }

    /**
     * Fires an auto-start event when the leader's draw rectangle enters its area or moves from one
     * such area into another; remaining inside the same area does not fire again, and leaving all
     * areas resets the memory so re-entering fires again.
     */
    private void checkEventTile() {
        if (this.inScript) {
            return;
        }

        if (this.subState == 1) {
            this.currentTrigger = null;
            this.currentTrigger = findEventAt(SaveData.heroes[SaveData.leaderIndex].actorAnim.getDrawRect());
            if (this.currentTrigger != null) {
                if (this.inEventTile) {
                    this.lastTrigger = this.currentTrigger;
                }

                if (this.lastTrigger == null) {
                    this.lastTrigger = this.currentTrigger;
                    if (this.lastTrigger.autoStart && this.lastTrigger.visible) {
                        this.triggerEvent(this.lastTrigger);
                        return;
                    }
                } else if (this.lastTrigger != this.currentTrigger) {
                    GameUtil.log("eventTile != newEventTile");
                    this.lastTrigger = null;
                    this.lastTrigger = this.currentTrigger;
                    if (this.lastTrigger.autoStart && this.lastTrigger.visible) {
                        this.triggerEvent(this.lastTrigger);
                        return;
                    }
                }
            } else {
                this.lastTrigger = null;
                this.inEventTile = false;
            }

        }
    }

    private void checkTileEvents() {
        if (this.inScript) {
            return;
        }

        if (this.subState == 1 && SaveData.heroes[SaveData.leaderIndex] != null) {
            SaveData.heroes[SaveData.leaderIndex].updateFrontRect();
            this.updateNearEvent(SaveData.heroes[SaveData.leaderIndex].frontRect);
        }

    }

    /**
     * Uses the front rectangle and only events that are not auto-start, so these wait for FIRE;
     * the first match wins and no match clears the near event.
     */
    private void updateNearEvent(Rect area) {
        if (this.inScript) {
            return;
        }

        boolean triggered = false;

        for (int index = 0; this.events != null && index < this.events.length; ++index) {
            short areaX = this.events[index].areaX;
            short areaY = this.events[index].areaY;
            short areaW = this.events[index].areaWidth;
            short areaH = this.events[index].areaHeight;
            if (Collision.intersects(area.x, area.y, area.width, area.height, areaX, areaY, areaW, areaH) && this.events[index].visible
                    && !this.events[index].autoStart && !SaveData.hasFinishedEvent(this.events[index].eventId)) {
                this.hasNearEvent = true;
                this.nearEvent = this.events[index];
                triggered = true;
                break;
            }
        }

        if (!triggered) {
            this.hasNearEvent = false;
            this.nearEvent = null;
        }

    }

    /**
     * findActiveRole asks the role layer for a role colliding with the leader; the result is what
     * FIRE talks to.
     */
    private void checkDialogTarget() {
        if (this.inScript) {
            return;
        }

        if (this.subState == 1 && SaveData.heroes[SaveData.leaderIndex] != null) {
            this.dialogRole = null;
            this.dialogRole = this.findActiveRole();
            if (this.dialogRole != null) {
                this.touchingRole = true;
                return;
            }

            this.touchingRole = false;
        }

    }

    /**
     * Objects of kind 3 are switches; the loop does not stop at a hit, so with several overlaps
     * the last one in layer order becomes the target.
     */
    private void checkSwitchContact() {
        if (this.inScript) {
            return;
        }

        boolean triggered = false;
        SaveData.heroes[SaveData.leaderIndex].updateFrontRect();
        Rect heroRect = SaveData.heroes[SaveData.leaderIndex].frontRect;

        for (int index = 0; this.roleLayer != null && this.roleLayer.objects != null && index < this.roleLayer.objects.length; ++index) {
            if (this.roleLayer.objects[index].kind == 3 && Collision.intersects(this.roleLayer.objects[index].getBounds(), heroRect)) {
                this.touchingSwitch = true;
                this.switchTarget = (Switch) this.roleLayer.objects[index];
                triggered = true;
            }
        }

        if (!triggered) {
            this.touchingSwitch = false;
            this.switchTarget = null;
        }

    }

    /**
     * Objects of kind 2 are chests; as with switches, the last overlapping one in layer order
     * wins.
     */
    private void checkChestContact() {
        if (this.inScript) {
            return;
        }

        boolean triggered = false;
        SaveData.heroes[SaveData.leaderIndex].updateFrontRect();
        Rect heroRect = SaveData.heroes[SaveData.leaderIndex].frontRect;

        for (int index = 0; this.roleLayer != null && this.roleLayer.objects != null && index < this.roleLayer.objects.length; ++index) {
            if (this.roleLayer.objects[index].kind == 2 && Collision.intersects(this.roleLayer.objects[index].getBounds(), heroRect)) {
                this.touchingChest = true;
                this.chestTarget = (Box) this.roleLayer.objects[index];
                triggered = true;
            }
        }

        if (!triggered) {
            this.touchingChest = false;
            this.chestTarget = null;
        }

    }

    private PlayerActor findActiveRole() {
        return SaveData.heroes[SaveData.leaderIndex] != null && this.roleLayer != null ? this.roleLayer
                .findCollision(SaveData.heroes[SaveData.leaderIndex]) : null;
    }

    /**
     * Only kind 1 objects are roles; returns null when no role with that id is in the layer.
     */
    private PlayerActor findRoleById(int id) {
        for (int index = 0; this.roleLayer.objects != null && index < this.roleLayer.objects.length; ++index) {
            if (this.roleLayer.objects[index].kind == 1 && ((PlayerActor) this.roleLayer.objects[index]).id == id) {
                return (PlayerActor) this.roleLayer.objects[index];
            }
        }

        return null;
    }

    /**
     * Runs at most one new step per call: the step whose id equals scriptPos runs only if its id
     * is above lastExecutedPos, so a step waiting for a dialog or walk is not repeated. Ids need
     * not be contiguous, since a missing id simply advances. When scriptPos passes the last step's
     * id the event ends and, unless repeatable or its id is not positive, is recorded as finished.
     */
    private void runScript() {
        if (!this.scriptRunning) {
            return;
        }

        boolean found = false;

        for (int index = 0; this.currentEvent != null && this.currentEvent.scripts != null && index < this.currentEvent.scripts.length; ++index) {
            if (this.currentEvent.scripts[index].id == this.scriptPos) {
                found = true;
                if (this.scriptPos > this.lastExecutedPos) {
                    this.lastExecutedPos = this.scriptPos;
                    if (this.stepCredits > 0) {
                        --this.stepCredits;
                    }

                    this.scriptReader = new ByteReader(this.currentEvent.scripts[index].data);
                    this.runCommand(this.scriptReader);
                }
            }
        }

        if (!found) {
            this.advanceScript(0);
        }

        // The wait count drops once more here on the same call, so command 64 with 3 steps moves
        // on during the next runScript call after it starts.
        if (this.scriptPaused) {
            this.advanceScript(3);
        }

        if (this.currentEvent != null && this.scriptPos > this.currentEvent.scripts[this.currentEvent.scripts.length - 1].id) {
            if (!this.currentEvent.repeatable && this.currentEvent.eventId > 0) {
                SaveData.addFinishedEvent(this.currentEvent.eventId);
            }

            GameUtil.log("stop event");
            this.endEvent();
        }

    }

    /**
     * Only auto-start events pass, and only while no script runs and no battle is open.
     */
    private void triggerEvent(MapInfo eventInfo) {
        if (!this.inScript && this.battleScene == null) {
            if (eventInfo.autoStart) {
                this.beginEvent(eventInfo);
            }

        }
    }

    /**
     * Resets all per-event interpreter state so a new event starts at step 0 with no credits,
     * waits, flags or remembered condition; calls made while a script runs or a battle is open are
     * ignored.
     */
    private void beginEvent(MapInfo eventInfo) {
        if (!this.inScript && this.battleScene == null) {
            GameUtil.log("start event");
            this.inScript = true;
            this.currentEvent = eventInfo;
            this.scriptPos = 0;
            this.lastExecutedPos = -1;

            for (int index = 0; index < SaveData.heroes.length; ++index) {
                SaveData.heroes[index].actorAnim.resetFrame();
            }

            this.lastCondition = false;
            this.conditionState = 0;
            this.stepCredits = 0;
            this.waitSteps = 0;
            this.scriptFlags = null;
            this.scriptRunning = true;
        }
    }

    private void endEvent() {
        this.scriptRunning = false;
        this.currentEvent = null;
        this.inScript = false;
        GameUtil.log("事件结束");
    }

    /**
     * Mode 0 steps on at once. Mode 1 steps on only with credits left, so the step normally waits
     * for a later mode 0 call from whatever it started. Modes 2 and above count waitSteps down and
     * step on when it reaches zero, ending a pause. Example: waitSteps 2 with mode 3 leaves 1 and
     * no step; the next call reaches 0 and moves scriptPos on. Any pending condition result is
     * stored and cleared whatever the mode.
     */
    public final void advanceScript(int mode) {
        if (mode == 0) {
            ++this.scriptPos;
            if (this.waitSteps > 0) {
                GameUtil.log("执行下一步脚本");
                --this.waitSteps;
            }
        } else if (mode == 1) {
            if (this.stepCredits > 0) {
                ++this.scriptPos;
                GameUtil.log("脚本继续执行");
            } else {
                GameUtil.log("脚本暂停");
            }
        } else if (mode >= 2) {
            if (this.waitSteps > 0) {
                --this.waitSteps;
            }

            if (this.waitSteps == 0) {
                this.scriptPaused = false;
                ++this.scriptPos;
            }
        }

        if (this.conditionState == 1) {
            this.lastCondition = true;
        } else if (this.conditionState == 2) {
            this.lastCondition = false;
        }

        this.conditionState = 0;
    }

    // Conditional commands run the rest of the line as another command when their check passes.
    private void runCommand(ByteReader script) {
        // The first byte selects the command; the remaining bytes are its operands, read in order.
        byte command = script.readByte();
        GameUtil.log("command = " + command);
        switch (command) {
            // Shows one line in a dialog. setMessage returns the speaker id, and when that role is
            // in the scene the icon is placed 10 px left and 30 px above it; the frame starts at
            // -1 so the animation begins at 0.
            case 1: {
                this.iconRow = script.readByte();
                short speaker = script.readByte();
                String message = script.readString();
                this.dialogBox = new TextDialog();
                this.dialogBox.init(3);
                this.speakerId = (short) this.dialogBox.setMessage(speaker, message);
                this.subState = 2;
                if (this.speakerId != 0) {
                    Entity speakerRole;
                    if ((speakerRole = findRoleById(this.speakerId)) != null) {
                        this.iconX = (short) (speakerRole.x - 10);
                        this.iconY = (short) (speakerRole.y - 30);
                        this.showIcon = 1;
                    } else {
                        this.showIcon = 0;
                    }
                }

                this.iconFrame = -1;
                this.advanceScript(1);
                return;
            }
            // Reads every remaining string and shows one of them at random, with the same speaker
            // handling as command 1.
            case 2: {
                this.iconRow = script.readByte();
                short speaker = script.readByte();
                Vector lines = new Vector();

                while (script.position < script.length) {
                    lines.addElement(script.readString());
                }

                String message = (String) lines.elementAt(GameUtil.randomInt(lines.size()));
                this.dialogBox = new TextDialog();
                this.dialogBox.init(3);
                this.speakerId = (short) this.dialogBox.setMessage(speaker, message);
                this.subState = 2;
                if (this.speakerId != 0) {
                    Entity speakerRole;
                    if ((speakerRole = findRoleById(this.speakerId)) != null) {
                        this.iconX = (short) (speakerRole.x - 10);
                        this.iconY = (short) (speakerRole.y - 30);
                        this.showIcon = 1;
                    } else {
                        this.showIcon = 0;
                    }
                }

                this.iconFrame = -1;
                this.advanceScript(1);
                this.advanceScript(1);
                return;
            }
            // Every remaining string becomes a choice in a new dialog.
            case 3: {
                Vector lines = new Vector();
                GameUtil.log("datalength = " + script.length);
                GameUtil.log("scindex = " + script.position);

                while (script.position < script.length) {
                    lines.addElement(script.readString());
                }

                String[] choiceLines = new String[lines.size()];
                lines.copyInto(choiceLines);

                for (int index = 0; index < choiceLines.length; ++index) {
                    GameUtil.log(choiceLines[index]);
                }

                if (this.dialogBox != null) {
                    this.dialogBox = null;
                }

                this.dialogBox = new TextDialog();
                this.dialogBox.init(3);
                this.dialogBox.setChoices(choiceLines);
                this.subState = 2;
                this.advanceScript(1);
                return;
            }
            // Passes when the flag string is one of scriptFlags, then runs the rest of the step as
            // a command; a failed check skips the step.
            case 4: {
                String flag = script.readString();
                boolean condMet = false;

                for (int i = 0; this.scriptFlags != null && i < this.scriptFlags.length; ++i) {
                    if (flag.equals(this.scriptFlags[i])) {
                        condMet = true;
                    }
                }

                if (condMet) {
                    this.conditionState = 1;
                    this.runCommand(script);
                } else {
                    this.conditionState = 2;
                    this.advanceScript(0);
                }

                return;
            }
            case 5: {
                // Places the leader directly by sprite offset and direction and snaps the camera.
                short posX = script.readShort();
                short posY = script.readShort();
                byte direction = script.readByte();
                SaveData.heroes[SaveData.leaderIndex].actorAnim.setOffset(posX, posY);
                SaveData.heroes[SaveData.leaderIndex].setDirection(direction);
                this.centerCamera();
                this.advanceScript(0);
                return;
            }
            // Walk command with its own speed: role id and direction, then speed and distance for
            // directions 0 to 3, or speed, x, y and final direction otherwise. Arguments are read
            // left to right as Java evaluates them. A missing role skips the step; otherwise the
            // step waits.
            case 6: {
                short roleId = script.readShort();
                short walkDir = script.readShort();
                GameUtil.log("人物走动");
                PlayerActor role;
                if ((role = findRoleById(roleId)) != null) {
                    if (walkDir < 4) {
                        doWalk(role, walkDir, script.readShort(), script.readShort(), 0, 0);
                    } else {
                        doWalk(role, walkDir, script.readShort(), script.readShort(), script.readShort(), script.readShort());
                    }

                    this.advanceScript(1);
                    return;
                }

                GameUtil.log("场景里没有人物" + roleId);
                this.advanceScript(0);
                return;
            }
            // Same as command 6 but keeps the role's current moveStep, so the speed operand is
            // absent.
            case 7: {
                short roleId = script.readShort();
                short walkDir = script.readShort();
                GameUtil.log("人物走动");
                PlayerActor role;
                if ((role = findRoleById(roleId)) != null) {
                    if (walkDir < 4) {
                        doWalk(role, walkDir, role.moveStep, script.readShort(), 0, 0);
                    } else {
                        doWalk(role, walkDir, role.moveStep, script.readShort(), script.readShort(), script.readShort());
                    }

                    this.advanceScript(1);
                    return;
                }

                GameUtil.log("场景里没有人物" + roleId);
                this.advanceScript(0);
                return;
            }
            case 8:
                SaveData.heroes[SaveData.leaderIndex].setDirection(script.readByte());
                this.advanceScript(0);
                return;
            case 9: {
                byte roleId = script.readByte();
                byte animation = script.readByte();
                findRoleById(roleId).actorAnim.startAnimation(animation);
                this.advanceScript(0);
                return;
            }
            // All remaining bytes form the enemy list for a scripted battle; runBattle opens it a
            // few frames later.
            case 10: {
                int enemyCount = script.length - script.position;
                GameUtil.log("enemyCount = " + enemyCount);
                byte[] enemies = new byte[enemyCount];

                for (int index = 0; index < enemyCount; ++index) {
                    enemies[index] = script.readByte();
                }

                this.setBattleData(enemies);
                this.advanceScript(1);
                return;
            }
            case 11:
                return;
            // Conditional on the value left in battleResult, which runBattle resets to 0 when a
            // battle opens; 12 checks for 2 and 13 for 1.
            case 12:
                if (this.battleResult == 2) {
                    this.conditionState = 1;
                    this.runCommand(script);
                } else {
                    this.conditionState = 2;
                    this.advanceScript(0);
                }

                return;
            case 13:
                if (this.battleResult == 1) {
                    this.conditionState = 1;
                    this.runCommand(script);
                } else {
                    this.conditionState = 2;
                    this.advanceScript(0);
                }

                return;
            case 14:
                return;
            case 15:
                return;
            case 16:
                return;
            // As command 10, but marks the fight with survivableFight first.
            case 17: {
                this.survivableFight = true;
                int enemyCount = script.length - script.position;
                GameUtil.log("enemyCount = " + enemyCount);
                byte[] enemies = new byte[enemyCount];

                for (int index = 0; index < enemyCount; ++index) {
                    enemies[index] = script.readByte();
                }

                this.setBattleData(enemies);
                this.advanceScript(1);
                return;
            }
            // Adds a role to the party, creating and placing a hero when the role is not in the
            // scene, and shows a join message.
            case 18: {
                short roleId = script.readShort();
                PlayerActor role;
                if ((role = findRoleById(roleId)) == null) {
                    GameUtil.log("role" + roleId + "不在场景中");
                    role = SaveData.createHero(roleId);
                    this.roleLayer.add(role);
                }

                SaveData.addHero(role);
                this.messageBox = new PagedDialog(role.name + "加入隊伍");
                this.subState = 5;
                this.advanceScript(1);
                return;
            }
            case 19:
                SaveData.removeHeroById(script.readShort());
                this.advanceScript(0);
                return;
            case 20:
                this.advanceScript(0);
                return;
            case 21:
                return;
            // The scene id is set and the loader started before the leader is placed at the read
            // position and direction.
            case 22: {
                this.changeScene(script.readByte());
                short posX = script.readShort();
                short posY = script.readShort();
                byte direction = script.readByte();
                SaveData.heroes[SaveData.leaderIndex].setPosition(posX, posY);
                SaveData.heroes[SaveData.leaderIndex].setDirection(direction);
                this.advanceScript(0);
                return;
            }
            case 23: {
                // a single value names the role to follow, two values give a map point
                short first = script.readShort();
                // After the first short, no remaining byte means the value is a role id to follow;
                // targetCameraX and Y are zeroed because (0,0) means follow mode in moveCamera.
                if (script.position > script.length - 1) {
                    this.cameraTarget = findRoleById(first);
                    this.targetCameraX = 0;
                    this.targetCameraY = 0;
                } else {
                    short second = script.readShort();
                    this.targetCameraX = first;
                    this.targetCameraY = second;
                }

                GameUtil.log("toCameraX = " + this.targetCameraX);
                GameUtil.log("toCameraY = " + this.targetCameraY);
                this.cameraMoving = true;
                this.advanceScript(1);
                return;
            }
            case 24:
                this.cameraShake = true;
                this.advanceScript(0);
                return;
            case 25:
                this.cameraShake = false;
                this.advanceScript(0);
                return;
            // Passes only for an errand neither finished nor currently held.
            case 26: {
                byte errandId = script.readByte();
                if (SaveData.hasFinishedErrand(errandId)) {
                    this.conditionState = 2;
                    this.advanceScript(0);
                } else if (!SaveData.hasErrand(errandId)) {
                    this.conditionState = 1;
                    this.runCommand(script);
                } else {
                    this.conditionState = 2;
                    this.advanceScript(0);
                }

                return;
            }
            // Passes only for an errand currently held and not finished.
            case 27: {
                byte errandId = script.readByte();
                if (SaveData.hasFinishedErrand(errandId)) {
                    this.conditionState = 2;
                    this.advanceScript(0);
                } else if (SaveData.hasErrand(errandId)) {
                    this.conditionState = 1;
                    this.runCommand(script);
                } else {
                    this.conditionState = 2;
                    this.advanceScript(0);
                }

                return;
            }
            case 28:
                if (SaveData.hasFinishedErrand(script.readByte())) {
                    this.conditionState = 1;
                    this.runCommand(script);
                } else {
                    this.conditionState = 2;
                    this.advanceScript(0);
                }

                return;
            // Accepting an errand of type 0 lights the gather points whose id equals the errand's
            // target before the errand is stored.
            case 29: {
                byte errandId = script.readByte();
                Errand errand;
                (errand = new Errand(errandId)).load();
                if (errand.type == 0) {
                    this.activateGatherPoints(errand.target);
                }

                SaveData.addErrand(errand);
                this.messageBox = new PagedDialog("接受任务：" + errand.errandName);
                this.subState = 5;
                this.advanceScript(1);
                return;
            }
            // Records the errand as finished, calls its finish, and removes it from the held list.
            case 30: {
                byte errandId = script.readByte();
                SaveData.addFinishedErrand(errandId);
                Errand errand;
                (errand = SaveData.getErrand(errandId)).finish();
                SaveData.removeErrand(errand);
                this.advanceScript(1);
                return;
            }
            // Opens the memory game with the read type and level in subState 8.
            case 31: {
                byte type = script.readByte();
                byte level = script.readByte();
                this.memoryGame = new MemoryGame(type, level);
                this.memoryGame.init();
                this.subState = 8;
                return;
            }
            case 32:
                if (this.branchMode == 2) {
                    this.conditionState = 1;
                    this.runCommand(script);
                } else {
                    this.conditionState = 2;
                    this.advanceScript(0);
                }

                return;
            case 33:
                if (this.branchMode == 1) {
                    this.conditionState = 1;
                    this.runCommand(script);
                } else {
                    this.conditionState = 2;
                    this.advanceScript(0);
                }

                return;
            // Every door of kind 4 with the read id is set open and its id is recorded so the
            // state persists.
            case 34: {
                short doorId = script.readShort();

                for (int index = 0; index < this.roleLayer.objects.length; ++index) {
                    if (this.roleLayer.objects[index].kind == 4 && ((Door) this.roleLayer.objects[index]).doorId == doorId) {
                        ((Door) this.roleLayer.objects[index]).frameIndex = Door.STATE_OPEN;
                        SaveData.openedDoors = Collision.appendShort(SaveData.openedDoors, ((Door) this.roleLayer.objects[index]).doorId);
                    }
                }

                this.advanceScript(0);
                return;
            }
            // 35 passes when the special item is held, 36 when it is not.
            case 35:
                if (SaveData.hasSpecialItem(script.readShort())) {
                    this.conditionState = 1;
                    this.runCommand(script);
                } else {
                    this.conditionState = 2;
                    this.advanceScript(0);
                }

                return;
            case 36:
                if (!SaveData.hasSpecialItem(script.readShort())) {
                    this.conditionState = 1;
                    this.runCommand(script);
                } else {
                    this.conditionState = 2;
                    this.advanceScript(0);
                }

                return;
            case 37:
                return;
            case 38:
                return;
            // Items of kinds 13 and 14 lose the read amount and are removed at zero or below; any
            // other kind is removed whole, whatever the amount.
            case 39: {
                short itemId = script.readShort();
                short amount = script.readShort();
                UnitData item = SaveData.getItemById(itemId);
                String text;
                if (item.kind != 14 && item.kind != 13) {
                    SaveData.removeItem(item);
                    text = "失去" + item.name;
                } else {
                    item.count -= amount;
                    if (item.count <= 0) {
                        SaveData.removeItem(item);
                    }

                    text = "失去" + amount + "个" + item.name;
                }

                this.messageBox = new PagedDialog(text);
                this.subState = 5;
                return;
            }
            case 40:
                return;
            // Money check: mode 1 passes with at least the amount, any other mode passes with
            // less.
            case 41: {
                byte compareMode = script.readByte();
                short amount = script.readShort();
                if (compareMode == 1) {
                    if (SaveData.money >= amount) {
                        this.conditionState = 1;
                        this.runCommand(script);
                    } else {
                        this.conditionState = 2;
                        this.advanceScript(0);
                    }

                    return;
                } else {
                    if (SaveData.money < amount) {
                        this.conditionState = 1;
                        this.runCommand(script);
                    } else {
                        this.conditionState = 2;
                        this.advanceScript(0);
                    }

                    return;
                }
            }
            // Adds the signed amount to money; a negative amount shows the loss as a positive
            // number.
            case 42: {
                short amount = script.readShort();
                SaveData.money += amount;
                String text;
                if (amount > 0) {
                    text = "获得金币：" + amount;
                } else {
                    text = "失去金币：" + Math.abs(amount);
                }

                this.messageBox = new PagedDialog(text);
                this.subState = 5;
                return;
            }
            // The second operand is read and discarded; the item is rolled with range 350, and
            // held errands targeting its id are updated.
            case 43: {
                short itemId = script.readShort();
                script.readShort();
                UnitData item;
                SaveData.addItem(item = this.loadItem(itemId, 350));

                for (int index = 0; SaveData.errands != null && index < SaveData.errands.length; ++index) {
                    if (SaveData.errands[index].target == item.id) {
                        SaveData.errands[index].update();
                    }
                }

                this.messageBox = new PagedDialog("获得：" + item.name);
                this.subState = 5;
                this.advanceScript(1);
                return;
            }
            // Teaches or raises a skill for a party member. With no skills, or when the skill is
            // new, it is added at level 1 rather than the read level. A known skill is raised only
            // when below the read level; otherwise the step simply moves on, as it does when the
            // role is not in the party.
            case 44: {
                short roleId = script.readShort();
                int heroIndex = -1;

                // The loop does not stop early, so if the id appears twice the last index is used.
                for (int index = 0; index < SaveData.heroes.length; ++index) {
                    if (SaveData.heroes[index].id == roleId) {
                        heroIndex = index;
                    }
                }

                short skillId = script.readShort();
                short skillLevel = script.readShort();
                if (heroIndex != -1) {
                    if (SaveData.heroes[heroIndex].skills == null) {
                        Skill skill = new Skill(skillId, 1);
                        SaveData.heroes[heroIndex].addSkill(skill);
                        this.messageBox =
                                new PagedDialog(SaveData.heroes[heroIndex].name + "習得" + skill.name + " 等級" + skill.level);
                        this.subState = 5;
                        this.advanceScript(1);
                        return;
                    }

                    boolean known = false;

                    for (int index = 0; index < SaveData.heroes[heroIndex].skills.length; ++index) {
                        if (SaveData.heroes[heroIndex].skills[index].skillId == skillId) {
                            known = true;
                            if (SaveData.heroes[heroIndex].skills[index].level < skillLevel) {
                                SaveData.heroes[heroIndex].skills[index].setLevel(skillLevel);
                                this.messageBox =
                                        new PagedDialog(SaveData.heroes[heroIndex].name + "的"
                                                + SaveData.heroes[heroIndex].skills[index].name + "升到" + SaveData.heroes[heroIndex].skills[index].level
                                                + "级");
                                this.subState = 5;
                                this.advanceScript(1);
                            } else {
                                GameUtil.log("该角色已经习得更高等级的技能");
                                this.advanceScript(0);
                            }
                            break;
                        }
                    }

                    if (!known) {
                        Skill skill = new Skill(skillId, 1);
                        SaveData.heroes[heroIndex].addSkill(skill);
                        this.messageBox =
                                new PagedDialog(SaveData.heroes[heroIndex].name + "习得" + skill.name + " 等级"
                                        + skill.level);
                        this.subState = 5;
                        this.advanceScript(1);
                    }

                    return;
                }

                GameUtil.log("队伍中不存在该角色");
                this.advanceScript(0);
                return;
            }
            case 45:
                return;
            case 46:
                return;
            case 47:
                return;
            case 48:
                return;
            // Jumps by setting scriptPos one below the target so the following increment lands on
            // it; runScript still runs a step only if its id is above lastExecutedPos.
            case 49: {
                short target = script.readShort();
                this.scriptPos = (short) (target - 1);
                GameUtil.log("跳转到：" + target);
                this.advanceScript(0);
                return;
            }
            // Runs the rest of the step only when the previous conditional passed, so several
            // steps can share one check.
            case 50:
                GameUtil.log("继承条件");
                GameUtil.log("lastCondition = " + this.lastCondition);
                if (this.lastCondition) {
                    this.runCommand(script);
                } else {
                    this.advanceScript(0);
                }

                return;
            case 51:
                this.messageBox = new PagedDialog(SaveData.saveGame() ? "进度储存成功" : "进度储存失败");
                this.subState = 5;
                this.advanceScript(1);
                return;
            case 52:
                if (!SaveData.hasFinishedEvent(script.readShort())) {
                    this.conditionState = 1;
                    this.runCommand(script);
                } else {
                    this.conditionState = 2;
                    this.advanceScript(0);
                }

                return;
            case 53:
                if (SaveData.hasFinishedEvent(script.readShort())) {
                    this.conditionState = 1;
                    this.runCommand(script);
                } else {
                    this.conditionState = 2;
                    this.advanceScript(0);
                }

                return;
            // Loads a movie and starts particles; the step does not advance here, and drawFlash
            // moves the script on when the last frame is shown.
            case 54: {
                short flashId = script.readShort();
                this.flashSource = new SpriteData(1, "/flash/flash" + flashId + ".bin", "/flash/",
                        (byte) 0);
                this.flashPlayer = new AnimationPlayer(this.flashSource);
                this.flashPlayer.setAnimation(0, 0);
                this.movieActive = true;
                this.parImages = new Image[4];

                for (int index = 0; index < 4; ++index) {
                    this.parImages[index] = GameUtil.loadImage("/frame/par" + index + ".png");
                }

                this.particles = new ParticleSystem(this.parImages, 100, 280, 320, 120, 160, (byte) 4, (byte) 40);
                return;
            }
            case 55: {
                String text;
                GameUtil.log(text = script.readString());
                this.messageBox = new PagedDialog(text);
                this.subState = 5;
                this.advanceScript(1);
                return;
            }
            // 56 fades to black and 57 fades back in; update counts the fade and advances the
            // script when it ends.
            case 56:
                this.subState = 10;
                this.fadeMode = 1;
                this.advanceScript(1);
                return;
            case 57:
                this.subState = 10;
                this.fadeMode = 2;
                this.advanceScript(1);
                return;
            case 58:
                GameScreen.instance.showMenu();
                return;
            case 59:
                // The errand id is read before the compared value, since Java evaluates the left
                // operand first.
                if (SaveData.getErrand(script.readByte()).done == script.readByte()) {
                    this.conditionState = 1;
                    this.runCommand(script);
                } else {
                    this.conditionState = 2;
                    this.advanceScript(0);
                }

                return;
            case 60:
                SaveData.getErrand(script.readByte()).update();
                this.advanceScript(0);
                return;
            case 61:
                GameUtil.log("结束脚本");
                this.endEvent();
                return;
            // Six shorts: role id, x, y, direction, a value passed to setRole and the scene. A
            // role moved to another scene leaves the layer; one kept here is created if absent and
            // then placed and turned.
            case 62: {
                short[] roleInfo = new short[6];

                for (int index = 0; index < 6; ++index) {
                    roleInfo[index] = script.readShort();
                    GameUtil.log("info = " + roleInfo[index]);
                }

                SaveData.setRole(roleInfo[0], roleInfo[5], roleInfo[1], roleInfo[2], roleInfo[4], roleInfo[3]);
                if (roleInfo[5] != SaveData.sceneId) {
                    GameUtil.log("remove from roleLayer");
                    this.roleLayer.removeById(roleInfo[0]);
                } else {
                    PlayerActor role;
                    if ((role = findRoleById(roleInfo[0])) == null) {
                        GameUtil.log("add to roleLayer");
                        (role = new PlayerActor((byte) roleInfo[0], (byte) 1)).load();
                        GameUtil.log("layers length = " + this.roleLayer.objects.length);
                        this.roleLayer.add(role);
                        GameUtil.log("layers length = " + this.roleLayer.objects.length);
                    }

                    role.setPosition(roleInfo[1], roleInfo[2]);
                    role.setDirection((byte) roleInfo[3]);
                }

                this.advanceScript(0);
                return;
            }
            // Opens the shop from three bytes (mode, category, shop mode) in subState 9.
            case 63: {
                byte mode = script.readByte();
                byte category = script.readByte();
                byte shopMode = script.readByte();
                this.shopScreen = new ShopScreen(mode, category, shopMode);
                this.shopScreen.initItems();
                this.subState = 9;
                this.advanceScript(1);
                return;
            }
            // Pauses the script for the read number of runScript calls; see advanceScript for how
            // the count runs down.
            case 64:
                this.waitSteps = script.readShort();
                this.scriptPaused = true;
                this.advanceScript(3);
                return;
            case 65:
                // Passes when the errand is not yet finished.
                if (!SaveData.hasFinishedErrand(script.readByte())) {
                    this.conditionState = 1;
                    this.runCommand(script);
                } else {
                    this.conditionState = 2;
                    this.advanceScript(0);
                }

                return;
            // Makes a role the leader. A party member swaps array slots with the current leader; a
            // role outside a party of one replaces the leader after the old leader's state is
            // stored and saved and the new role's state restored. The camera follows the leader
            // afterwards in every case.
            case 66: {
                byte roleId = script.readByte();
                PlayerActor role;
                if ((role = findRoleById(roleId)) != null) {
                    if (SaveData.containsHero(role)) {
                        int heroIndex = -1;

                        for (int index = 0; index < SaveData.heroes.length; ++index) {
                            if (SaveData.heroes[index].id == roleId) {
                                heroIndex = index;
                                break;
                            }
                        }

                        if (heroIndex != -1) {
                            PlayerActor oldLeader = SaveData.heroes[SaveData.leaderIndex];
                            SaveData.heroes[SaveData.leaderIndex] = role;
                            SaveData.heroes[heroIndex] = oldLeader;
                        }
                    } else if (SaveData.heroes.length == 1) {
                        SaveData.heroes[SaveData.leaderIndex].inParty = false;
                        SaveData.storeHeroState(SaveData.heroes[SaveData.leaderIndex]);
                        SaveData.saveHeroRole(SaveData.heroes[SaveData.leaderIndex]);
                        SaveData.restoreHeroState(role);
                        role.inParty = true;
                        SaveData.heroes[SaveData.leaderIndex] = role;
                    }
                }

                this.cameraTarget = SaveData.heroes[SaveData.leaderIndex];
                this.advanceScript(0);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Starts a battle with no preset enemies, so bossFight stays unset.
     */
    public final void startBattle() {
        this.setBattleData(null);
    }

    /**
     * Arms the battle transition: runBattle flashes for 5 of its calls before opening the battle.
     */
    private void setBattleData(byte[] enemyData) {
        this.battleData = enemyData;
        this.battleTimer = 5;
        this.battleActive = true;
    }

    /**
     * Called on even frames only, so the 5-call countdown lasts about 10 frames. When it ends,
     * music stops, a fresh BattleScene opens in subState 4 with battleResult cleared, and preset
     * enemies mark it as a boss fight.
     */
    private void runBattle() {
        if (this.battleActive) {
            GameUtil.log("start Battle");
            this.battleFlash = !this.battleFlash;
            --this.battleTimer;
            if (this.battleTimer <= 0) {
                GameScreen.instance.music.stop();
                this.battleActive = false;
                this.battleFlash = false;
                this.battleScene = null;
                this.subState = 0;
                this.battleScene = new BattleScene();
                this.battleResult = 0;
                if (this.battleData != null) {
                    this.battleScene.bossFight = true;
                    this.battleScene.presetMonsters = this.battleData;
                }

                this.subState = 4;
                this.battleScene.start();
            }
        }
    }

    /**
     * Called by update once the open battle sets returnFlag.
     */
    private void endBattle() {
        this.battleScene.dispose();
        this.battleScene = null;
    }

    // Directions 0..3 walk a distance from the current position; other values walk to a given point.
    private static void doWalk(PlayerActor role, int walkFromDir, int speed, int distance, int targetY, int walkToDir) {
        GameUtil.log("doWalk");
        GameUtil.log("walkFromDir = " + walkFromDir);
        GameUtil.log("walkToDir = " + walkToDir);
        // A speed of zero or less keeps the role's current step size.
        if (role != null) {
            if (speed > 0) {
                role.moveStep = (byte) speed;
                GameUtil.log(new StringBuffer().append(role.id).append("速度=").append(role.moveStep).toString());
            }

            switch (walkFromDir) {
                case 0:
                    // Direction 0 moves up by distance, 1 down, 2 left and 3 right; any other
                    // direction uses distance and targetY as a map point and walkToDir as the
                    // facing.
                    role.setTarget(role.x, role.y - distance, walkFromDir);
                    return;
                case 1:
                    role.setTarget(role.x, role.y + distance, walkFromDir);
                    return;
                case 2:
                    role.setTarget(role.x - distance, role.y, walkFromDir);
                    return;
                case 3:
                    role.setTarget(role.x + distance, role.y, walkFromDir);
                    return;
                default:
                    role.setTarget(distance, targetY, walkToDir);
            }
        }
    }

    /**
     * Moves every role that has a pending move target one step each frame.
     */
    private void updateRoles() {
        for (int index = 0; this.roleLayer != null && this.roleLayer.objects != null && index < this.roleLayer.objects.length; ++index) {
            if (this.roleLayer.objects[index].kind == 1 && ((PlayerActor) this.roleLayer.objects[index]).moveTaskPending) {
                ((PlayerActor) this.roleLayer.objects[index]).stepToTarget();
            }
        }

    }

    /**
     * Patrolling roles outside the party advance along their path on even frames only, half the
     * rate of scripted walks.
     */
    private void updatePatrollingRoles() {
        for (int index = 0; this.roleLayer != null && this.roleLayer.objects != null && index < this.roleLayer.objects.length; ++index) {
            if (this.roleLayer.objects[index].kind == 1 && ((PlayerActor) this.roleLayer.objects[index]).patrolling
                    && !((PlayerActor) this.roleLayer.objects[index]).inParty && GameScreen.instance.frameCounter % 2 == 0) {
                ((PlayerActor) this.roleLayer.objects[index]).moveAlongPath();
            }
        }

    }

    /**
     * Called once per load, after roles are placed, for every role outside the party.
     */
    private void startPatrols() {
        for (int index = 0; this.roleLayer != null && this.roleLayer.objects != null && index < this.roleLayer.objects.length; ++index) {
            if (this.roleLayer.objects[index].kind == 1 && !((PlayerActor) this.roleLayer.objects[index]).inParty) {
                ((PlayerActor) this.roleLayer.objects[index]).startPatrol();
            }
        }

    }

    private void loadAttributeTableUnused() {
    }

    /**
     * Looks up an item's name, description, kind and row in the index resource: after a 2-byte
     * header there is a table of shorts, one per item id, and the read short is the number of
     * bytes to skip forward to reach that item's record. The kind and row are then passed to
     * createItem, which rolls the item's properties.
     */
    public final UnitData loadItem(int itemId, int rollRange) {
        ByteReader reader;
        (reader = new ByteReader("/data/instruc.bin")).skip(2);
        reader.skip((itemId - 1) * 2); //跳过
        reader.skip(reader.readShort()); //跳过
        reader.skip(2); //跳过
        String name = reader.readString();
        String description = reader.readString();
        UnitData item = this.createItem(reader.readShort(), reader.readShort(), name, description, rollRange);
        reader.clear();
        return item;
    }

    /**
     * Builds an item from the row table of its kind, then for kinds other than 14 rolls random
     * properties. Each row has 16 shorts: column 1 base price, 2 required level, 3 to 5 base stat
     * ranges, 6 and 7 the property count range, 8 to 13 three (property, chance) pairs with -1 for
     * empty, 14 the icon and 15 the item id. itemRow counts from 1.
     */
    public final UnitData createItem(int kind, int itemRow, String name, String description, int rollRange) {
        InputStream stream = this.getClass().getResourceAsStream("/data/item" + kind + ".bin");
        UnitData item;
        (item = new UnitData()).kind = (byte) kind;
        short[][] itemRows = new short[GameUtil.readByte(stream)][16];
        // Grade applies below kind 13 and wraps after 6, so row 9 gives grade 3 and row 4 gives
        // grade 4.
        if (kind < 13) {
            if (itemRow > 6) {
                item.grade = (byte) (itemRow - 6);
            } else {
                item.grade = (byte) itemRow;
            }
        }

        GameUtil.log("level = " + itemRow);
        GameUtil.log("type = " + kind);

        for (int row = 0; row < itemRows.length; ++row) {
            for (int col = 0; col < 16; ++col) {
                itemRows[row][col] = GameUtil.readShort(stream);
            }
        }

        try {
            stream.close();
        } catch (IOException ex1) {
            ex1.printStackTrace();
        }

        item.iconId = (byte) itemRows[itemRow - 1][14];
        item.id = itemRows[itemRow - 1][15];
        item.count = 1;
        GameUtil.log("iconId = " + item.iconId);
        GameUtil.log("serial = " + item.id);
        // When no name is given it is looked up in the index resource by the item's own id.
        if (name != null && description != null) {
            item.name = name;
            item.description = description;
        } else {
            ByteReader reader;
            (reader = new ByteReader("/data/instruc.bin")).skip(2);
            reader.skip((item.id - 1) * 2);
            reader.skip(reader.readShort()); //跳过
            reader.skip(2); //跳过
            item.name = reader.readString();
            item.description = reader.readString();
            reader.clear();
        }

        // Kind 14 items keep only icon, id, count and text, with no price, level or properties.
        if (item.kind == 14) {
            return item;
        }

        item.requiredLevel = (byte) itemRows[itemRow - 1][2];
        short totalPrice = itemRows[itemRow - 1][1];
        byte propertyCount = (byte) GameUtil.randomInt(itemRows[itemRow - 1][6], itemRows[itemRow - 1][7] + 1);
        GameUtil.log("最小特性数：" + itemRows[itemRow - 1][6]);
        GameUtil.log("最大特性数：" + itemRows[itemRow - 1][7]);
        GameUtil.log("随机抽取特性数：" + propertyCount);
        short[] propertyPool = new short[propertyCount];
        Vector selectedProperties = new Vector();

        // Properties allowed for this kind are the attribute rows whose column equal to the kind
        // holds 1; propertyCount of them are then drawn without repeats by removing each choice
        // from the list.
        for (int ix = 0; ix < 154; ++ix) {
            if (SaveData.attributeTable[ix][kind] == 1) {
                selectedProperties.addElement(new Integer(ix));
            }
        }

        for (int ix = 0; ix < selectedProperties.size(); ++ix) {
            GameUtil.log("ranAtt = " + ((Integer) selectedProperties.elementAt(ix)).intValue());
        }

        GameUtil.log("attLen = " + selectedProperties.size());

        for (int ix = 0; ix < propertyCount; ++ix) {
            int selectedIndex = GameUtil.randomInt(selectedProperties.size());
            propertyPool[ix] = (short) ((Integer) selectedProperties.elementAt(selectedIndex)).intValue();
            selectedProperties.removeElementAt(selectedIndex);
        }

        Vector validPrimaryProperties = new Vector();

        // Each drawn property survives only if a roll below rollRange comes out under its column
        // 35 chance, so the same chance faces a wider roll from chests (350) than from gather
        // points (200).
        for (int index = 0; index < propertyCount; ++index) {
            short chance = SaveData.attributeTable[propertyPool[index]][35];
            if (GameUtil.randomInt(rollRange) < chance) {
                validPrimaryProperties.addElement(new Integer(propertyPool[index]));
            }
        }

        short[] fixedProperties = new short[validPrimaryProperties.size()];

        for (int index = 0; index < validPrimaryProperties.size(); ++index) {
            fixedProperties[index] = ((Integer) validPrimaryProperties.elementAt(index)).shortValue();
            GameUtil.log("finalUAtt = " + fixedProperties[index]);
        }

        int extraCount = 0;

        // Slots 8, 10 and 12 hold extra property ids and the next column their percent chance; -1
        // marks an unused slot.
        for (int slot = 8; slot < 14; slot += 2) {
            if (itemRows[itemRow - 1][slot] != -1) {
                ++extraCount;
            }
        }

        short[] extraPool = new short[extraCount];
        short[] extraChances = new short[extraCount];
        int filled = 0;

        for (int slot = 8; slot < 14; slot += 2) {
            if (itemRows[itemRow - 1][slot] != -1) {
                extraChances[filled] = itemRows[itemRow - 1][slot + 1];
                extraPool[filled++] = itemRows[itemRow - 1][slot];
            }
        }

        Vector validExtraProperties = new Vector();

        // An extra property first needs a roll under its percent chance; it is then kept outright
        // when its column 35 chance is 0, or else only after the same rollRange check as the drawn
        // properties.
        for (int index = 0; index < extraCount; ++index) {
            short chance = SaveData.attributeTable[extraPool[index]][35];
            short extraChance = extraChances[index];
            if (GameUtil.randomInt(100) < extraChance) {
                if (chance == 0) {
                    validExtraProperties.addElement(new Integer(extraPool[index]));
                } else if (GameUtil.randomInt(rollRange) < chance) {
                    validExtraProperties.addElement(new Integer(extraPool[index]));
                }
            }
        }

        short[] finalExtraProperties = new short[validExtraProperties.size()];

        for (int index = 0; index < validExtraProperties.size(); ++index) {
            finalExtraProperties[index] = ((Integer) validExtraProperties.elementAt(index)).shortValue();
        }

        for (int index = 0; index < finalExtraProperties.length; ++index) {
            GameUtil.log("extAtt = " + finalExtraProperties[index]);
        }

        // Drawn properties come first, then extras.
        short[] allProperties = new short[finalExtraProperties.length + fixedProperties.length];
        System.arraycopy(fixedProperties, 0, allProperties, 0, fixedProperties.length);
        System.arraycopy(finalExtraProperties, 0, allProperties, fixedProperties.length, finalExtraProperties.length);

        for (int index = 0; index < allProperties.length; ++index) {
            GameUtil.log("totalAtt = " + allProperties[index]);
        }

        // a property with replacements (columns 36..38) is swapped for all of them
        Vector finalProperties = new Vector();

        for (int index = 0; index < allProperties.length; ++index) {
            boolean replaced = false;
            for (int slot = 0; slot < 3; ++slot) {
                if (SaveData.attributeTable[allProperties[index]][36 + slot] != -1) {
                    finalProperties.addElement(new Integer(SaveData.attributeTable[allProperties[index]][36 + slot]));
                    replaced = true;
                }
            }

            if (!replaced) {
                finalProperties.addElement(new Integer(allProperties[index]));
            }
        }

        short[] finalAtts = new short[finalProperties.size()];

        for (int index = 0; index < finalProperties.size(); ++index) {
            finalAtts[index] = ((Integer) finalProperties.elementAt(index)).shortValue();
            GameUtil.log("totalFinalTAtt = " + finalAtts[index]);
        }

        // Each final property adds a value to one of 17 bonuses chosen by column 39. Its level is
        // a roll below grade + 2, capped at 9, and picks a min, max pair at columns 15 + 2 * level
        // and the next; the price grows by column 33 times level + 1. Example: column 33 of 4 at
        // level 2 adds 12.
        short[] attributeBonuses = new short[17];
        int sharedLevel = 0;

        for (int index = 0; index < finalAtts.length; ++index) {
            short mainAtt = SaveData.attributeTable[finalAtts[index]][39];
            GameUtil.log("mainAtt = " + mainAtt);
            int roll;
            int levelOffset = (roll = GameUtil.randomInt(item.grade + 2)) > 9 ? 9 : roll;
            // main attribute 8 reuses the level rolled for attribute 7
            if (mainAtt == 7) {
                sharedLevel = levelOffset;
            }

            if (mainAtt == 8) {
                levelOffset = sharedLevel;
            }

            totalPrice += SaveData.attributeTable[finalAtts[index]][33] * (levelOffset + 1);
            GameUtil.log("levelOff = " + levelOffset);
            GameUtil.log("fianlAtt = " + finalAtts[index]);
            attributeBonuses[mainAtt] += GameUtil.randomInt(SaveData.attributeTable[finalAtts[index]][15 + levelOffset * 2],
                    SaveData.attributeTable[finalAtts[index]][15 + levelOffset * 2 + 1]);
            GameUtil.log("min = " + SaveData.attributeTable[finalAtts[index]][15 + levelOffset * 2]);
            GameUtil.log("max = " + SaveData.attributeTable[finalAtts[index]][15 + levelOffset * 2 + 1]);
        }

        item.price = totalPrice;
        item.attributes = attributeBonuses;
        item.baseStats = new short[3];
        GameUtil.log("before baseStatus");
        // The first two base stats split the column 3 to 4 range at its midpoint, so 10 and 20
        // give [10, 15] and [15, 20]; the third takes half to all of column 5.
        item.baseStats[0] = (short) GameUtil.randomInt(itemRows[itemRow - 1][3],
                (itemRows[itemRow - 1][3] + itemRows[itemRow - 1][4]) / 2);
        item.baseStats[1] = (short) GameUtil.randomInt((itemRows[itemRow - 1][3] + itemRows[itemRow - 1][4]) / 2, itemRows[itemRow - 1][4]);
        item.baseStats[2] = (short) GameUtil.randomInt(itemRows[itemRow - 1][5] / 2, itemRows[itemRow - 1][5]);
        GameUtil.log("basePrice = " + totalPrice);

        for (int index = 0; index < attributeBonuses.length; ++index) {
            if (attributeBonuses[index] != 0) {
                GameUtil.log(" :" + SaveData.attributeNames[index] + " + " + attributeBonuses[index]);
            }
        }

        return item;
    }

    /**
     * Enables every gather point whose id matches the item id, only in scenes that have gather
     * points.
     */
    private void activateGatherPoints(int itemId) {
        if (SaveData.hasGatherPoints) {
            for (int index = 0; index < this.gatherPoints.length; ++index) {
                if (this.gatherPoints[index].id == itemId) {
                    this.gatherPoints[index].active = true;
                }
            }
        }

    }

    /**
     * Reverse of activateGatherPoints, with the same scene check.
     */
    public final void deactivateGatherPoints(int itemId) {
        if (SaveData.hasGatherPoints) {
            for (int index = 0; index < this.gatherPoints.length; ++index) {
                if (this.gatherPoints[index].id == itemId) {
                    this.gatherPoints[index].active = false;
                }
            }
        }

    }
}
