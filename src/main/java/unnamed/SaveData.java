/*
 * Holds the whole game state as static fields and moves it between memory and the first record of
 * the MIDP record store "QSJ". Party members live in heroes. Each hero's stats, equipment and
 * skills are mirrored into heroRecords by storeHeroState and applied back by restoreHeroState.
 * Placement of heroes and other actors lives in roleRecords as flat six-short entries. saveGame
 * stores every hero's state, snaps followers onto the leader, then writes every list in a fixed
 * order that loadGame reads back, rebuilding the party last so saved state is already present.
 * Inventory, errand and id lists grow and shrink by copying into arrays one element longer or
 * shorter.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * All members are static, so there is one shared game state and every method reads or replaces the
 * same arrays.
 */
public final class SaveData {
    public static byte startSceneId = 39;
    /**
     * Scene the party is in; it is written as the first byte of the save and used as the scene
     * column of every role record written by updateAllRoles and saveHeroRole.
     */
    public static byte sceneId;
    public static byte mapId;
    public static String sceneName;
    public static boolean hasEncounters;
    public static boolean hasGatherPoints;
    public static boolean hasRain;
    public static byte[] monsterIds;
    public static byte maxMonsters;
    public static byte themeId;
    /**
     * Current party in order; most methods here dereference it without a null check, so at least
     * one hero must be present once resetGame or loadGame has run.
     */
    public static PlayerActor[] heroes;
    /**
     * Saved state per hero, matched by heroId rather than by position; entries remain for heroes
     * who have left the party, because removeHero stores their state before dropping them.
     */
    public static MapData[] heroRecords;
    /**
     * Index of the leading hero in heroes; followers are snapped to this hero's position and the
     * save records only its coordinates and direction.
     */
    public static byte leaderIndex;
    /**
     * Inventory in insertion order; kinds 13 and 14 stack into one entry with a count, other kinds
     * get one entry per item.
     */
    public static UnitData[] items;
    /**
     * addItem refuses to grow items once length + 1 reaches this value, so with 100 the list tops
     * out at 99 entries.
     */
    public static byte maxItems = 100;
    /**
     * Starting money; resetGame restores the same 598, and the save stores it as a four-byte int.
     */
    public static int money = 598;
    /**
     * Id lists for chests, switches, doors and events; null means empty, and saveGame writes each
     * one as a short count followed by one short per id.
     */
    public static short[] openedChests;
    public static short[] usedSwitches;
    public static short[] openedDoors;
    public static short[] finishedEvents;
    /**
     * Accepted errands; saveGame stores only each errand's id, done and progress, and loadGame
     * calls load() on a fresh Errand built from the id.
     */
    public static Errand[] errands;
    /**
     * Ids of completed errands, held as bytes but saved as shorts; addFinishedErrand keeps it free
     * of duplicates.
     */
    public static byte[] finishedErrands;
    public static byte maxErrands = 10;
    /**
     * Flat role table, six shorts per role: id, x, y, direction, aggr flag, scene id; role k
     * occupies indexes 6k to 6k+5.
     */
    public static short[] roleRecords;
    /**
     * Saved as a short, with forgeLevel saved as a byte; resetGame sets the level to 1 and the
     * count to 0.
     */
    public static short forgeCount;
    public static short forgeLevel;
    public static byte maxForgeLevel = 3;
    public static short[][] attributeTable;
    /**
     * Seventeen labels, one for each entry of the 17-short attributes arrays that items carry and
     * that the save writes in full.
     */
    public static final String[] attributeNames = {
        "生命 ", "魔法 ", "力量 ", "敏捷 ", "智力 ", 
        "魔力 ", "防御 ", "攻击下限 ", "攻击上限 ", "暴击 ", 
        "闪避 ", "恢复生命 ", "额外恢复生命 ", "恢复法力 ", "额外恢复法力 ", "解除异常状态 ", "复活队友"
    };
    /**
     * Written as the last byte of the record, right after canToggleEncounters; resetGame clears
     * both.
     */
    public static boolean doubleExp;
    public static boolean canToggleEncounters;
    public static boolean encountersOn;

    /**
     * Starts a fresh game: wipes the saved record, rebuilds the party as the single hero with id
     * 13, and sets every saved list and counter back to empty or its starting value.
     */
    public static void resetGame() {
        GameUtil.log("\u8bfb\u53d6\u65b0\u6e38\u620f");
        RecordStore rs = null;
        try {
            // Opening with create set to true first means the store exists when it is deleted, and
            // it is closed before deleteRecordStore because MIDP will not delete an open store; a
            // failure is only printed and the in-memory reset still runs.
            rs = RecordStore.openRecordStore("QSJ", true);
            rs.closeRecordStore();
            RecordStore.deleteRecordStore("QSJ");
        } catch (RecordStoreNotFoundException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        // heroes and leaderIndex are cleared before addNewHero, so the new hero becomes the only
        // member, at index 0, and the leader.
        heroes = null;
        leaderIndex = 0;
        SaveData.addNewHero(13);
        money = 598;
        forgeLevel = 1;
        forgeCount = 0;
        roleRecords = null;
        items = null;
        finishedErrands = null;
        finishedEvents = null;
        errands = null;
        openedDoors = null;
        usedSwitches = null;
        openedChests = null;
        heroRecords = null;
        canToggleEncounters = false;
        doubleExp = false;
    }

    /**
     * Leader index is zeroed first because loadGame rebuilds heroes from scratch and reads the
     * saved position into heroes[leaderIndex]; when no record exists, nothing else changes.
     */
    public static void reloadGame() {
        leaderIndex = 0;
        SaveData.loadGame();
    }

    /**
     * Builds the hero with createHero and appends it through addHero, so saved state and the
     * party-joining rules both apply.
     */
    private static void addNewHero(int id) {
        SaveData.addHero(SaveData.createHero(id));
    }

    /**
     * Appends the hero by copying into an array one longer, then applies any stored state. During
     * a script the hero is flagged as joining: unless its id equals leaderIndex + 1 it is sent
     * walking to the leader's current position and inParty is not set here; otherwise it joins at
     * once. Outside a script it joins immediately. Reads GameScreen.instance, so the game screen
     * must exist before the first call, including the one made by resetGame.
     */
    public static void addHero(PlayerActor hero) {
        if (heroes == null) {
            heroes = new PlayerActor[1];
        } else {
            PlayerActor[] tmp = new PlayerActor[heroes.length + 1];
            System.arraycopy(heroes, 0, tmp, 0, heroes.length);
            heroes = tmp;
        }
        heroes[heroes.length - 1] = hero;
        if (hero.hasStats) {
            SaveData.restoreHeroState(hero);
        }
        if (GameScreen.instance.gameScene.inScript) {
            hero.joiningParty = true;
            if (hero.id != leaderIndex + 1) {
                GameUtil.log("start addTeam move");
                hero.setTarget(heroes[leaderIndex].x, heroes[leaderIndex].y, 4);
            } else {
                hero.inParty = true;
            }
        } else {
            hero.inParty = true;
        }
    }

    /**
     * Applies the heroRecords entry whose heroId matches. The loop does not stop at the first
     * match, so with duplicate entries the last one wins. Without a record the hero starts at
     * startLevel and learns every skill from skillList whose required level it meets.
     */
    public static void restoreHeroState(PlayerActor hero) {
        if (!hero.hasStats) {
            return;
        }
        boolean found = false;
        for (int i = 0; heroRecords != null && i < heroRecords.length; ++i) {
            if (hero.id != heroRecords[i].heroId) continue;
            found = true;
            // Shared reference, not a copy: later changes to the hero's equipment array also show
            // in this record until storeHeroState reassigns it.
            hero.equipment = heroRecords[i].equipment;
            hero.setLevel(heroRecords[i].level);
            // Slots used here and in storeHeroState: attrs[0] level, attrs[1] exp, attrs[3] hp,
            // attrs[5] mp. They are set after setLevel, so the saved values replace whatever
            // setLevel leaves in them.
            hero.attrs[3] = heroRecords[i].hp;
            hero.attrs[5] = heroRecords[i].mp;
            hero.attrs[1] = heroRecords[i].exp;
            // Cleared so addSkillById rebuilds the list from the record; the loop indexes
            // hero.skills[j], so each call must leave the new skill at position j.
            hero.skills = null;
            // each skill is stored as a triple: id, level, uses
            for (int j = 0; heroRecords[i].skills != null && j < heroRecords[i].skills.length / 3; ++j) {
                hero.addSkillById(heroRecords[i].skills[j * 3], (short)heroRecords[i].skills[j * 3 + 1]);
                hero.skills[j].useCount = heroRecords[i].skills[j * 3 + 2];
            }
        }
        if (!found) {
            hero.setLevel(hero.startLevel);
            hero.skills = null;
            // skillList is read as pairs of skill id and required level, compared with the level
            // just set: at level 5 the pair (7, 3) is learned at skill level 1 and the pair (8, 6)
            // is skipped.
            for (int i = 0; i < hero.skillList.length / 2; ++i) {
                if (hero.attrs[0] < hero.skillList[i * 2 + 1]) continue;
                hero.addSkillById(hero.skillList[i * 2], (short)1);
            }
        }
    }

    /**
     * Constructs the hero with a second argument of 1, calls load, then sets direction 1 and
     * animation (1, 0) before returning it; the hero is not placed in heroes.
     */
    public static PlayerActor createHero(int id) {
        PlayerActor hero = new PlayerActor(id, (byte)1);
        hero.load();
        hero.setDirection((byte)1);
        hero.actorAnim.setAnimation(1, 0);
        return hero;
    }

    /**
     * Returns the party members whose hasStats is set, in party order, as a new array that is
     * empty when none qualify; heroes must be non-null.
     */
    public static PlayerActor[] getActiveHeroes() {
        Vector v = new Vector();
        for (int i = 0; i < heroes.length; ++i) {
            if (!heroes[i].hasStats) continue;
            v.addElement(heroes[i]);
        }
        PlayerActor[] arr = new PlayerActor[v.size()];
        v.copyInto(arr);
        return arr;
    }

    /**
     * Removes only the first hero with this id; does nothing when no hero matches.
     */
    public static void removeHeroById(int id) {
        for (int i = 0; i < heroes.length; ++i) {
            if (heroes[i].id != id) continue;
            SaveData.removeHero(heroes[i]);
            return;
        }
    }

    /**
     * Before h leaves, every follower is snapped onto the leader, all role records are refreshed,
     * and h's state is stored so it can be restored if h rejoins. The array is then compacted:
     * elements after h shift down one. index ends as h's old position, or 0 if h was last, because
     * the shifting branch is skipped for the final slot. h is then placed 20 units to one side of
     * the leader and added to the role layer if it is not already there.
     */
    private static void removeHero(PlayerActor h) {
        int index = 0;
        boolean found = false;
        SaveData.updateFollowers();
        SaveData.updateAllRoles();
        SaveData.storeHeroState(h);
        for (int i = 0; heroes != null && i < heroes.length; ++i) {
            if (found) {
                if (i < heroes.length - 1) {
                    heroes[i] = heroes[i + 1];
                    continue;
                }
                heroes[i] = null;
                continue;
            }
            if (heroes[i] != h || i >= heroes.length - 1) continue;
            heroes[i] = heroes[i + 1];
            index = i;
            found = true;
        }
        // Truncation drops the final slot, which after the shift holds null, or holds h itself
        // when h was last.
        PlayerActor[] tmp = new PlayerActor[heroes.length - 1];
        System.arraycopy(heroes, 0, tmp, 0, heroes.length - 1);
        heroes = tmp;
        h.setDirection((byte)1);
        h.inParty = false;
        h.joiningParty = false;
        // The factor 1 - index % 2 * 2 is +1 for even and -1 for odd positions: with the leader
        // facing 0, index 1 gives x - 20 and index 2 gives x + 20, so departing heroes alternate
        // sides. At least one hero must remain, since heroes[leaderIndex] is read after the
        // shrink.
        switch (heroes[leaderIndex].direction) {
            case 0: {
                h.setTarget(heroes[leaderIndex].x + 20 * (1 - index % 2 * 2), heroes[leaderIndex].y, 0);
                break;
            }
            case 1: {
                h.setTarget(heroes[leaderIndex].x - 20 * (1 - index % 2 * 2), heroes[leaderIndex].y, 1);
                break;
            }
            case 2: {
                h.setTarget(heroes[leaderIndex].x, heroes[leaderIndex].y + 20 * (1 - index % 2 * 2), 2);
                break;
            }
            case 3: {
                h.setTarget(heroes[leaderIndex].x, heroes[leaderIndex].y - 20 * (1 - index % 2 * 2), 3);
            }
        }
        boolean exist = false;
        // Scans the role layer so h is not added twice; an object counts as h only if its kind is
        // 1 and, cast to PlayerActor, its id matches.
        for (int i = 0; i < GameScreen.instance.gameScene.roleLayer.objects.length; ++i) {
            if (GameScreen.instance.gameScene.roleLayer.objects[i].kind != 1 || ((PlayerActor)GameScreen.instance.gameScene.roleLayer.objects[i]).id != h.id) continue;
            exist = true;
            break;
        }
        if (!exist) {
            GameScreen.instance.gameScene.roleLayer.add(h);
        }
    }

    /**
     * Places every non-leader hero on the leader's exact position, so the single saved leader
     * position is valid for the whole party.
     */
    private static void updateFollowers() {
        for (int i = 0; i < heroes.length; ++i) {
            if (i == leaderIndex) continue;
            heroes[i].setPosition(heroes[leaderIndex].x, heroes[leaderIndex].y);
        }
    }

    /**
     * Role ids sit at every sixth index, and stepping by 6 keeps x, y and the other columns from
     * being mistaken for ids; a null table holds no roles.
     */
    public static boolean hasRole(int rId) {
        for (int i = 0; roleRecords != null && i < roleRecords.length; i += 6) {
            if (roleRecords[i] != rId) continue;
            return true;
        }
        return false;
    }

    /**
     * Returns a six-short copy of the role's record in roleRecords column order, so changing it
     * leaves the table untouched; returns null when the id is absent.
     */
    public static short[] getRole(int rId) {
        short[] r = new short[6];
        for (int i = 0; roleRecords != null && i < roleRecords.length; i += 6) {
            if (roleRecords[i] != rId) continue;
            System.arraycopy(roleRecords, i, r, 0, 6);
            return r;
        }
        return null;
    }

    /**
     * Collects, in table order, the ids of roles whose scene column (offset 5) equals c; the
     * result stays null, not an empty array, when none match.
     */
    public static short[] getRoleIdsByScene(int c) {
        short[] roles = null;
        for (int i = 0; roleRecords != null && i < roleRecords.length; i += 6) {
            if (roleRecords[i + 5] != c) continue;
            roles = Collision.appendShort(roles, roleRecords[i + 0]);
        }
        for (int i = 0; roles != null && i < roles.length; ++i) {
            GameUtil.log("roles = " + roles[i]);
        }
        return roles;
    }

    /**
     * Records the actor's current placement in the current scene, storing its patrols flag in the
     * aggr column.
     */
    public static void saveHeroRole(PlayerActor pa) {
        SaveData.setRole(pa.id, sceneId, pa.x, pa.y, pa.patrols ? 1 : 0, pa.direction);
    }

    /**
     * Overwrites the record of an existing role only; an unseen id is just logged and, unlike
     * addRole, no record is created. The parameters come in the order aggr, dir, the reverse of
     * addRole's, but both methods store dir in column 3 and aggr in column 4.
     */
    public static void setRole(int rId, int c, int x, int y, int aggr, int dir) {
        int index = 0;
        GameUtil.log("roleId = " + rId);
        if (SaveData.hasRole(rId)) {
            // Finds the first matching record; index is a role number, so index * 6 is its first
            // slot.
            for (int i = 0; i < roleRecords.length; i += 6) {
                if (roleRecords[i] != rId) continue;
                index = i / 6;
                break;
            }
            GameUtil.log("index = " + index);
            roleRecords[index * 6 + 0] = (short)rId;
            roleRecords[index * 6 + 1] = (short)x;
            roleRecords[index * 6 + 2] = (short)y;
            roleRecords[index * 6 + 3] = (short)dir;
            roleRecords[index * 6 + 4] = (short)aggr;
            roleRecords[index * 6 + 5] = (short)c;
        } else {
            GameUtil.log("\u8be5\u89d2\u8272\u8fd8\u672a\u51fa\u73b0\u8fc7");
        }
    }

    /**
     * Writes a role record for every party member at the leader's position and direction in
     * sceneId, each keeping its own patrols flag; setRole skips members that have no record.
     */
    public static void updateAllRoles() {
        for (int i = 0; i < heroes.length; ++i) {
            SaveData.setRole(heroes[i].id, sceneId, heroes[leaderIndex].x, heroes[leaderIndex].y, heroes[i].patrols ? 1 : 0, heroes[leaderIndex].direction);
        }
    }

    /**
     * Creates or updates a role record. A null table becomes one record at index 0. An unknown id
     * gets a new record appended at roleRecords.length / 6, so a 12-short table gives index 2. A
     * known id is overwritten in place at its last matching record.
     */
    public static void addRole(int rId, int c, int x, int y, int dir, int aggr) {
        int index = 0;
        if (roleRecords == null) {
            roleRecords = new short[6];
        } else if (!SaveData.hasRole(rId)) {
            short[] tmp = new short[roleRecords.length + 6];
            System.arraycopy(roleRecords, 0, tmp, 0, roleRecords.length);
            index = roleRecords.length / 6;
            roleRecords = tmp;
        } else {
            for (int i = 0; i < roleRecords.length; i += 6) {
                if (roleRecords[i] == rId) index = i / 6;
            }
        }
        GameUtil.log("index = " + index);
        roleRecords[index * 6 + 0] = (short)rId;
        roleRecords[index * 6 + 5] = (short)c;
        roleRecords[index * 6 + 1] = (short)x;
        roleRecords[index * 6 + 2] = (short)y;
        roleRecords[index * 6 + 3] = (short)dir;
        roleRecords[index * 6 + 4] = (short)aggr;
    }

    /**
     * Delegates to Collision.containsShort over finishedEvents, which is null until the first
     * event is added.
     */
    public static boolean hasFinishedEvent(int id) {
        if (Collision.containsShort(finishedEvents, id)) {
            return true;
        }
        return false;
    }

    public static boolean hasFinishedErrand(int id) {
        if (Collision.containsByte(finishedErrands, id)) {
            return true;
        }
        return false;
    }

    /**
     * Linear scan by errand id; false when there is no errand list.
     */
    public static boolean hasErrand(int id) {
        for (int i = 0; errands != null && i < errands.length; ++i) {
            if (errands[i].id != id) continue;
            return true;
        }
        return false;
    }

    /**
     * The first errand always fits. After that a new one is refused once length + 1 reaches
     * maxErrands, so with 10 the list holds at most 9, and extra errands are dropped without
     * notice.
     */
    public static void addErrand(Errand e) {
        if (errands == null) {
            errands = new Errand[1];
        } else {
            if (errands == null || errands.length + 1 >= maxErrands) {
                return;
            }
            Errand[] tmp = new Errand[errands.length + 1];
            System.arraycopy(errands, 0, tmp, 0, errands.length);
            errands = tmp;
        }
        GameUtil.log("errand id = " + e.id);
        GameUtil.log("accept Errand length = " + errands.length);
        errands[errands.length - 1] = e;
    }

    /**
     * j ends at the last index whose errand equals e, and the list is rebuilt without that slot;
     * for example, with three errands and j = 1, slot 0 is copied and then slot 2 moves into
     * position 1. A one-element list becomes null instead. errands must be non-null.
     */
    public static void removeErrand(Errand e) {
        int j = 0;
        for (int i = 0; i < errands.length; ++i) {
            if (!e.equals(errands[i])) continue;
            j = i;
        }
        if (errands.length == 1) {
            errands[0] = null;
            errands = null;
            return;
        }
        Errand[] tmp = new Errand[errands.length - 1];
        System.arraycopy(errands, 0, tmp, 0, j);
        System.arraycopy(errands, j + 1, tmp, j, tmp.length - j);
        errands = tmp;
    }

    /**
     * Appends the id only if absent, so completing an errand twice records it once.
     */
    public static void addFinishedErrand(byte id) {
        if (!Collision.containsByte(finishedErrands, id)) {
            finishedErrands = Collision.appendByte(finishedErrands, id);
        }
    }

    public static Errand getErrand(int id) {
        for (int i = 0; errands != null && i < errands.length; ++i) {
            if (errands[i].id != id) continue;
            return errands[i];
        }
        return null;
    }

    /**
     * Only positive ids are recorded; 0 and negative ids are logged and ignored, and duplicates
     * are skipped.
     */
    public static void addFinishedEvent(short id) {
        if (id > 0) {
            GameUtil.log("\u52a0\u5165id=" + id + "\u7684\u7ed3\u675f\u4e8b\u4ef6");
            if (!Collision.containsShort(finishedEvents, id)) {
                finishedEvents = Collision.appendShort(finishedEvents, id);
            }
        } else {
            GameUtil.log("\u4e0d\u80fd\u52a0\u5165id=0\u7684\u4e8b\u4ef6");
        }
    }

    /**
     * True only for an item with this id whose kind is 13 or 14; the same id under another kind
     * does not count.
     */
    public static boolean hasSpecialItem(int id) {
        for (int i = 0; items != null && i < items.length; ++i) {
            if (items[i].id != id || items[i].kind != 14 && items[i].kind != 13) continue;
            return true;
        }
        return false;
    }

    /**
     * Sets count to 1. For kinds 13 and 14 it adds one to the count of every existing entry with
     * the same id instead of storing u; other kinds, and a first copy, are appended as a new
     * entry. An empty inventory takes the item without the maxItems check, and stacking never
     * checks it; appending stops once length + 1 reaches maxItems.
     */
    public static void addItem(UnitData u) {
        u.count = 1;
        if (items == null) {
            items = new UnitData[1];
            items[0] = u;
        } else {
            boolean hasIt = false;
            if (u.kind == 13 || u.kind == 14) {
                for (int i = 0; i < items.length; ++i) {
                    if (items[i].id != u.id) continue;
                    items[i].count++;
                    hasIt = true;
                }
            }
            if (!hasIt) {
                if (items.length + 1 >= maxItems) {
                    return;
                }
                UnitData[] tmp = new UnitData[items.length + 1];
                System.arraycopy(items, 0, tmp, 0, items.length);
                items = tmp;
                items[items.length - 1] = u;
            }
        }
    }

    /**
     * Removes the first entry with this id as a whole, whatever its count. Removing the only entry
     * leaves an empty array rather than null, and an absent id leaves the list unchanged; items
     * must be non-null.
     */
    public static void removeItemById(int id) {
        for (int i = 0; i < items.length; ++i) {
            if (items[i].id != id) continue;
            UnitData[] tmp = new UnitData[items.length - 1];
            System.arraycopy(items, 0, tmp, 0, i);
            System.arraycopy(items, i + 1, tmp, i, tmp.length - i);
            items = tmp;
            break;
        }
    }

    /**
     * Same as removeItemById, but matches by equals.
     */
    public static void removeItem(UnitData u) {
        for (int i = 0; i < items.length; ++i) {
            if (!items[i].equals(u)) continue;
            UnitData[] tmp = new UnitData[items.length - 1];
            System.arraycopy(items, 0, tmp, 0, i);
            System.arraycopy(items, i + 1, tmp, i, tmp.length - i);
            items = tmp;
            break;
        }
    }

    /**
     * Returns the first entry with this id, or null; items must be non-null.
     */
    public static UnitData getItemById(int id) {
        GameUtil.log("item id = " + id);
        for (int i = 0; i < items.length; ++i) {
            if (items[i].id != id) continue;
            GameUtil.log("found item");
            return items[i];
        }
        return null;
    }

    /**
     * Shell sort in place by kind, then grade, both ascending, using one-based positions: position
     * p maps to arr[p - 1], which is why len is arr.length + 1. Gaps halve from len / 2 down to 1;
     * 4 items give gaps 2 then 1. The final gap-1 pass is an insertion sort over the whole array,
     * so the result is ordered whatever the earlier gaps did. Swaps happen only on strictly
     * greater keys, and the same array is returned.
     */
    public static UnitData[] sortItems(UnitData[] arr) {
        if (arr == null) {
            return null;
        }
        int len = arr.length + 1;
        int incr = len / 2;
        while (incr > 0) {
            for (int index = incr; index < len; ++index) {
                int index2 = index - incr;
                while (index2 >= incr) {
                    if (arr[index2 - 1].kind > arr[index2 + incr - 1].kind) {
                        UnitData tmpData = arr[index2 - 1];
                        arr[index2 - 1] = arr[index2 + incr - 1];
                        arr[index2 + incr - 1] = tmpData;
                        index2 -= incr;
                        continue;
                    }
                    if (arr[index2 - 1].kind == arr[index2 + incr - 1].kind && arr[index2 - 1].grade > arr[index2 + incr - 1].grade) {
                        UnitData tmpData = arr[index2 - 1];
                        arr[index2 - 1] = arr[index2 + incr - 1];
                        arr[index2 + incr - 1] = tmpData;
                        index2 -= incr;
                        continue;
                    }
                    // No swap is needed, and setting index2 to 0 ends the walk back, because incr
                    // is at least 1.
                    index2 = 0;
                }
            }
            incr /= 2;
        }
        return arr;
    }

    /**
     * Matches by id; heroes must be non-null.
     */
    public static boolean hasHero(int heroId) {
        for (int i = 0; i < heroes.length; ++i) {
            if (heroes[i].id != heroId) continue;
            return true;
        }
        return false;
    }

    /**
     * Matches by equals rather than by id.
     */
    public static boolean containsHero(Entity e) {
        for (int i = 0; i < heroes.length; ++i) {
            if (!heroes[i].equals(e)) continue;
            return true;
        }
        return false;
    }

    /**
     * Returns the first hero with this id, typed as Entity, or null.
     */
    public static Entity getHeroById(int heroId) {
        for (int i = 0; i < heroes.length; ++i) {
            if (heroes[i].id != heroId) continue;
            return heroes[i];
        }
        return null;
    }

    /**
     * Position of the hero with the same id as h, or -1; matching by id means a different object
     * with that id still counts.
     */
    public static byte indexOfHero(PlayerActor h) {
        for (int i = 0; i < heroes.length; ++i) {
            if (h.id != heroes[i].id) continue;
            return (byte)i;
        }
        return -1;
    }

    /**
     * Writes the state in the order loadGame reads it, returning false on any stream or record
     * store failure. First each hero's state goes into heroRecords and followers are snapped to
     * the leader, so the written data is current. Then come the scene id, the role table, five id
     * lists as a short count plus shorts, errands, items, money, hero records, party ids, leader
     * position and direction, forge level and count, and two flag bytes.
     */
    public static boolean saveGame() {
        int len;
        int i;
        for (i = 0; i < heroes.length; ++i) {
            SaveData.storeHeroState(heroes[i]);
        }
        RecordStore rs = null;
        ByteArrayOutputStream array = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(array);
        try {
            data.writeByte(sceneId);
            SaveData.updateFollowers();
            SaveData.updateAllRoles();
            // len counts shorts, six per role, not roles; loadGame reads the same number of shorts
            // back.
            len = roleRecords == null ? 0 : roleRecords.length;
            data.writeShort(len);
            if (len > 0) {
                for (i = 0; i < len; ++i) {
                    data.writeShort(roleRecords[i]);
                }
            }
            len = finishedEvents == null ? 0 : finishedEvents.length;
            data.writeShort(len);
            if (len > 0) {
                for (i = 0; i < len; ++i) {
                    data.writeShort(finishedEvents[i]);
                }
            }
            len = openedChests == null ? 0 : openedChests.length;
            data.writeShort(len);
            if (len > 0) {
                for (i = 0; i < len; ++i) {
                    data.writeShort(openedChests[i]);
                }
            }
            len = usedSwitches == null ? 0 : usedSwitches.length;
            data.writeShort(len);
            if (len > 0) {
                for (i = 0; i < len; ++i) {
                    data.writeShort(usedSwitches[i]);
                }
            }
            len = openedDoors == null ? 0 : openedDoors.length;
            data.writeShort(len);
            if (len > 0) {
                for (i = 0; i < len; ++i) {
                    data.writeShort(openedDoors[i]);
                }
            }
            len = finishedErrands == null ? 0 : finishedErrands.length;
            data.writeShort(len);
            if (len > 0) {
                for (i = 0; i < len; ++i) {
                    // Each byte id is widened to a short here, and loadGame narrows it back.
                    data.writeShort(finishedErrands[i]);
                }
            }
            len = errands == null ? 0 : errands.length;
            data.writeShort(len);
            if (len > 0) {
                for (i = 0; i < len; ++i) {
                    data.writeShort(errands[i].id);
                    data.writeByte(errands[i].done);
                    data.writeByte(errands[i].progress);
                }
            }
            len = items == null ? 0 : items.length;
            data.writeShort(len);
            if (len > 0) {
                // Item layout, shared with the equipment below: id, required level, price, icon,
                // count, kind and grade as shorts, then a flag byte followed by 3 base-stat shorts
                // when set, then a flag byte followed by 17 attribute shorts when set.
                for (i = 0; i < len; ++i) {
                    data.writeShort(items[i].id);
                    data.writeShort(items[i].requiredLevel);
                    data.writeShort(items[i].price);
                    data.writeShort(items[i].iconId);
                    data.writeShort(items[i].count);
                    data.writeShort(items[i].kind);
                    data.writeShort(items[i].grade);
                    if (items[i].baseStats == null) {
                        data.writeByte(0);
                    } else {
                        data.writeByte(1);
                        for (int j = 0; j < 3; ++j) {
                            data.writeShort(items[i].baseStats[j]);
                        }
                    }
                    if (items[i].attributes == null) {
                        data.writeByte(0);
                    } else {
                        data.writeByte(1);
                        for (int j = 0; j < 17; ++j) {
                            data.writeShort(items[i].attributes[j]);
                        }
                    }
                }
            }
            data.writeInt(money);
            // Relies on the storeHeroState loop above having created heroRecords, which happens
            // when any hero has hasStats set.
            data.writeByte(heroRecords.length);
            for (i = 0; i < heroRecords.length; ++i) {
                data.writeByte(heroRecords[i].heroId);
                data.writeByte(heroRecords[i].level);
                data.writeShort(heroRecords[i].hp);
                data.writeShort(heroRecords[i].mp);
                data.writeShort(heroRecords[i].exp);
                len = heroRecords[i].equipment.length;
                data.writeByte(len);
                for (int j = 0; j < len; ++j) {
                    // A null slot is written as a lone 0 byte, so empty equipment slots keep their
                    // positions when read back.
                    if (heroRecords[i].equipment[j] == null) {
                        data.writeByte(0);
                        continue;
                    }
                    data.writeByte(1);
                    data.writeShort(heroRecords[i].equipment[j].id);
                    data.writeShort(heroRecords[i].equipment[j].requiredLevel);
                    data.writeShort(heroRecords[i].equipment[j].price);
                    data.writeShort(heroRecords[i].equipment[j].iconId);
                    data.writeShort(heroRecords[i].equipment[j].count);
                    data.writeShort(heroRecords[i].equipment[j].kind);
                    data.writeShort(heroRecords[i].equipment[j].grade);
                    if (heroRecords[i].equipment[j].baseStats == null) {
                        data.writeByte(0);
                    } else {
                        data.writeByte(1);
                        for (int k = 0; k < 3; ++k) {
                            data.writeShort(heroRecords[i].equipment[j].baseStats[k]);
                        }
                    }
                    if (heroRecords[i].equipment[j].attributes == null) {
                        data.writeByte(0);
                        continue;
                    }
                    data.writeByte(1);
                    for (int k = 0; k < 17; ++k) {
                        data.writeShort(heroRecords[i].equipment[j].attributes[k]);
                    }
                }
                // The count byte is the number of triples, but every int of the flat array is then
                // written, each cut to its low 8 bits by writeByte.
                len = heroRecords[i].skills == null ? 0 : heroRecords[i].skills.length / 3;
                data.writeByte(len);
                if (len <= 0) continue;
                for (int j = 0; j < heroRecords[i].skills.length; ++j) {
                    data.writeByte(heroRecords[i].skills[j]);
                }
            }
            len = heroes.length;
            data.writeByte(len);
            for (i = 0; i < len; ++i) {
                data.writeShort(heroes[i].id);
            }
            // Only the leader's position and direction are saved; the followers were snapped onto
            // it above.
            data.writeShort(heroes[leaderIndex].x);
            data.writeShort(heroes[leaderIndex].y);
            data.writeByte(heroes[leaderIndex].direction);
            data.writeByte(forgeLevel);
            data.writeShort(forgeCount);
            data.writeByte(canToggleEncounters ? 1 : 0);
            data.writeByte(doubleExp ? 1 : 0);
            byte[] arr = array.toByteArray();
            // the saved record is replaced only by a whole new one: a save that fails keeps the last one
            rs = RecordStore.openRecordStore("QSJ", true);
            // The first record found is overwritten; a record is added only when the store is
            // empty, so the store holds one save.
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            if (re.hasNextElement()) {
                rs.setRecord(re.nextRecordId(), arr, 0, arr.length);
            } else {
                rs.addRecord(arr, 0, arr.length);
            }
            re.destroy();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
            return false;
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
            return false;
        } catch (RecordStoreException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Closed in finally so the store is not left open on either path; a close failure is
            // printed and does not change the result.
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (RecordStoreException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * Opens the store without create, so a missing store leaves record null and every field
     * unchanged. The reads mirror saveGame exactly, so any change to one must be made in the
     * other. Item names and descriptions are not saved but looked up in /data/instruc.bin by item
     * id. Heroes are rebuilt last through addNewHero, after heroRecords is loaded, so each
     * rejoining hero gets its saved state.
     */
    private static void loadGame() {
        RecordStore rs = null;
        RecordEnumeration re = null;
        byte[] record = null;
        try {
            rs = RecordStore.openRecordStore("QSJ", false);
            re = rs.enumerateRecords(null, null, false);
            if (re.hasNextElement()) {
                record = rs.getRecord(re.nextRecordId());
            }
            re.destroy();
            rs.closeRecordStore();
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreNotFoundException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        if (record != null) {
            ByteReader tmp = new ByteReader(record);
            // the lists below are read only when saved non-empty: clear what this session added since the save
            roleRecords = null;
            finishedEvents = null;
            openedChests = null;
            usedSwitches = null;
            openedDoors = null;
            finishedErrands = null;
            errands = null;
            items = null;
            SaveData.sceneId = tmp.readByte();
            // This first count is in shorts, matching saveGame, so it is used directly as the
            // array length.
            short saves = tmp.readShort();
            if (saves > 0) {
                roleRecords = new short[saves];
                for (int i = 0; i < saves; ++i) {
                    SaveData.roleRecords[i] = tmp.readShort();
                }
            }
            if ((saves = tmp.readShort()) > 0) {
                finishedEvents = new short[saves];
                for (int i = 0; i < saves; ++i) {
                    SaveData.finishedEvents[i] = tmp.readShort();
                }
            }
            if ((saves = tmp.readShort()) > 0) {
                openedChests = new short[saves];
                for (int i = 0; i < saves; ++i) {
                    SaveData.openedChests[i] = tmp.readShort();
                }
            }
            if ((saves = tmp.readShort()) > 0) {
                usedSwitches = new short[saves];
                for (int i = 0; i < saves; ++i) {
                    SaveData.usedSwitches[i] = tmp.readShort();
                }
            }
            if ((saves = tmp.readShort()) > 0) {
                openedDoors = new short[saves];
                for (int i = 0; i < saves; ++i) {
                    SaveData.openedDoors[i] = tmp.readShort();
                }
            }
            if ((saves = tmp.readShort()) > 0) {
                finishedErrands = new byte[saves];
                for (int i = 0; i < saves; ++i) {
                    // Saved as shorts, narrowed back into the byte list.
                    SaveData.finishedErrands[i] = (byte)tmp.readShort();
                }
            }
            if ((saves = tmp.readShort()) > 0) {
                errands = new Errand[saves];
                for (int i = 0; i < saves; ++i) {
                    // load() runs before done and progress are set, so the saved values replace
                    // anything load() assigns to them.
                    SaveData.errands[i] = new Errand((byte)tmp.readShort());
                    SaveData.errands[i].load();
                    SaveData.errands[i].done = tmp.readByte();
                    SaveData.errands[i].progress = tmp.readByte();
                }
            }
            // Reads a short N and skips N two-byte values, then collects a name and a description
            // per entry, skipping 4 bytes after each, until a leading short of -1; entry n,
            // counted from 0, belongs to item id n + 1, as the id - 1 lookups below show.
            ByteReader texts = new ByteReader("/data/instruc.bin");
            int offset = texts.readShort() * 2;
            texts.skip(offset);
            Vector names = new Vector();
            Vector descs = new Vector();
            while (texts.readShort() != -1) {
                names.addElement(texts.readString());
                descs.addElement(texts.readString());
                texts.skip(4);
            }
            texts.clear();
            if ((saves = tmp.readShort()) > 0) {
                items = new UnitData[saves];
                for (int i = 0; i < saves; ++i) {
                    SaveData.items[i] = new UnitData();
                    SaveData.items[i].id = tmp.readShort();
                    // Narrowing casts fit the field types; saveGame writes every one of these as a
                    // short.
                    SaveData.items[i].requiredLevel = (byte)tmp.readShort();
                    SaveData.items[i].price = tmp.readShort();
                    SaveData.items[i].iconId = (byte)tmp.readShort();
                    SaveData.items[i].count = tmp.readShort();
                    SaveData.items[i].kind = (byte)tmp.readShort();
                    SaveData.items[i].grade = (byte)tmp.readShort();
                    if (tmp.readByte() == 1) {
                        SaveData.items[i].baseStats = new short[3];
                        for (int j = 0; j < 3; ++j) {
                            SaveData.items[i].baseStats[j] = tmp.readShort();
                        }
                    }
                    if (tmp.readByte() == 1) {
                        SaveData.items[i].attributes = new short[17];
                        for (int j = 0; j < 17; ++j) {
                            SaveData.items[i].attributes[j] = tmp.readShort();
                        }
                    }
                    SaveData.items[i].name = (String)names.elementAt(SaveData.items[i].id - 1);
                    SaveData.items[i].description = (String)descs.elementAt(SaveData.items[i].id - 1);
                }
            }
            money = tmp.readInt();
            System.out.println("money = " + money);
            // Number of hero records, stored in one byte.
            byte events = tmp.readByte();
            heroRecords = new MapData[events];
            for (int i = 0; i < events; ++i) {
                SaveData.heroRecords[i] = new MapData();
                SaveData.heroRecords[i].heroId = tmp.readByte();
                SaveData.heroRecords[i].level = tmp.readByte();
                SaveData.heroRecords[i].hp = tmp.readShort();
                SaveData.heroRecords[i].mp = tmp.readShort();
                SaveData.heroRecords[i].exp = tmp.readShort();
                byte eLen = tmp.readByte();
                SaveData.heroRecords[i].equipment = new UnitData[eLen];
                for (int j = 0; j < eLen; ++j) {
                    if (tmp.readByte() != 1) continue;
                    SaveData.heroRecords[i].equipment[j] = new UnitData();
                    SaveData.heroRecords[i].equipment[j].id = tmp.readShort();
                    SaveData.heroRecords[i].equipment[j].requiredLevel = (byte)tmp.readShort();
                    SaveData.heroRecords[i].equipment[j].price = tmp.readShort();
                    SaveData.heroRecords[i].equipment[j].iconId = (byte)tmp.readShort();
                    SaveData.heroRecords[i].equipment[j].count = tmp.readShort();
                    SaveData.heroRecords[i].equipment[j].kind = (byte)tmp.readShort();
                    SaveData.heroRecords[i].equipment[j].grade = (byte)tmp.readShort();
                    if (tmp.readByte() == 1) {
                        SaveData.heroRecords[i].equipment[j].baseStats = new short[3];
                        for (int k = 0; k < 3; ++k) {
                            SaveData.heroRecords[i].equipment[j].baseStats[k] = tmp.readShort();
                        }
                    }
                    if (tmp.readByte() == 1) {
                        SaveData.heroRecords[i].equipment[j].attributes = new short[17];
                        for (int k = 0; k < 17; ++k) {
                            SaveData.heroRecords[i].equipment[j].attributes[k] = tmp.readShort();
                        }
                    }
                    SaveData.heroRecords[i].equipment[j].name = (String)names.elementAt(SaveData.heroRecords[i].equipment[j].id - 1);
                    SaveData.heroRecords[i].equipment[j].description = (String)descs.elementAt(SaveData.heroRecords[i].equipment[j].id - 1);
                }
                // A zero count leaves skills null for this record, which restoreHeroState treats
                // as no saved skills.
                if ((eLen = tmp.readByte()) <= 0) continue;
                SaveData.heroRecords[i].skills = new int[eLen * 3];
                for (int j = 0; j < SaveData.heroRecords[i].skills.length; ++j) {
                    SaveData.heroRecords[i].skills[j] = tmp.readByte();
                }
            }
            // Party cleared so addNewHero rebuilds it in saved order with each hero's state
            // restored from heroRecords; addHero's script checks run here too.
            SaveData.heroes = null;
            byte team = tmp.readByte();
            GameUtil.log("teamLen = " + team);
            if (team > 0) {
                for (int i = 0; i < team; ++i) {
                    short heroId = tmp.readShort();
                    GameUtil.log("roleID = " + heroId);
                    SaveData.addNewHero(heroId);
                }
            }
            // Java evaluates the two readShort calls left to right, so x is read before y, as
            // saved; followers are not moved here.
            SaveData.heroes[SaveData.leaderIndex].setPosition(tmp.readShort(), tmp.readShort());
            SaveData.heroes[SaveData.leaderIndex].turn((byte)(tmp.readByte() + 4));
            forgeLevel = tmp.readByte();
            forgeCount = tmp.readShort();
            canToggleEncounters = tmp.readByte() == 1;
            doubleExp = tmp.readByte() == 1;
        }
    }

    /**
     * Copies a hero's level, hp, mp, exp, equipment and skills into its heroRecords entry, found
     * by id with the first match used, or into a new entry appended at the end. Skills are
     * flattened to triples of skill id, level and use count, the layout restoreHeroState and
     * saveGame expect. Equipment is stored by reference. Heroes without hasStats are ignored.
     */
    public static void storeHeroState(PlayerActor h) {
        if (!h.hasStats) {
            return;
        }
        boolean found = false;
        for (int i = 0; heroRecords != null && i < heroRecords.length; ++i) {
            if (heroRecords[i].heroId != h.id) continue;
            heroRecords[i].level = h.attrs[0];
            heroRecords[i].hp = h.attrs[3];
            heroRecords[i].mp = h.attrs[5];
            heroRecords[i].exp = h.attrs[1];
            heroRecords[i].equipment = h.equipment;
            // A hero with no skills gets an empty array, not null, so saveGame writes a zero count
            // for it.
            heroRecords[i].skills = new int[h.skills == null ? 0 : h.skills.length * 3];
            for (int j = 0; j < heroRecords[i].skills.length / 3; ++j) {
                heroRecords[i].skills[j * 3] = h.skills[j].skillId;
                heroRecords[i].skills[j * 3 + 1] = h.skills[j].level;
                heroRecords[i].skills[j * 3 + 2] = h.skills[j].useCount;
            }
            found = true;
            break;
        }
        if (!found) {
            // Grows heroRecords by one; the new last slot is filled below.
            if (heroRecords == null) {
                heroRecords = new MapData[1];
                heroRecords[0] = new MapData();
            } else {
                MapData[] tmp = new MapData[heroRecords.length + 1];
                System.arraycopy(heroRecords, 0, tmp, 0, heroRecords.length);
                heroRecords = tmp;
            }
            heroRecords[heroRecords.length - 1] = new MapData();
            heroRecords[heroRecords.length - 1].heroId = h.id;
            heroRecords[heroRecords.length - 1].level = h.attrs[0];
            heroRecords[heroRecords.length - 1].hp = h.attrs[3];
            heroRecords[heroRecords.length - 1].mp = h.attrs[5];
            heroRecords[heroRecords.length - 1].exp = h.attrs[1];
            heroRecords[heroRecords.length - 1].equipment = h.equipment;
            heroRecords[heroRecords.length - 1].skills = new int[h.skills == null ? 0 : h.skills.length * 3];
            for (int j = 0; j < heroRecords[heroRecords.length - 1].skills.length / 3; ++j) {
                heroRecords[heroRecords.length - 1].skills[j * 3] = h.skills[j].skillId;
                heroRecords[heroRecords.length - 1].skills[j * 3 + 1] = h.skills[j].level;
                heroRecords[heroRecords.length - 1].skills[j * 3 + 2] = h.skills[j].useCount;
            }
        }
    }
}
