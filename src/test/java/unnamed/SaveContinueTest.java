/*
 * Covers the in-game system page (save, music, exit), Continue on the title menu, the script save
 * point and role records. Each save check compares a text snapshot of SaveData taken at saving
 * with one taken after loading. JUnit runs the tests in name order on the game opened by
 * EquipmentMenuTest.openTheChest. The record store is an in-memory one whose free space is forced
 * to zero while full is set, which test f uses to make saves fail. A typical test saves, changes
 * state, then calls exitAndContinue and expects the same snapshot back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.EquipmentMenuTest.entry;
import static unnamed.Phone.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/** The menu's system page (save, music, exit) and Continue on the title menu */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveContinueTest {

    /** while set, the phone's record store has no room left */
    static boolean full;

    @BeforeClass
    public static void openTheChest() {
        EquipmentMenuTest.openTheChest();
        ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(new MemoryRecordStoreManager() {
            // Reports zero bytes free while full is set and otherwise the normal in-memory space,
            // so saves fail only during test f.
            public int getSizeAvailable(RecordStoreImpl store) {
                return full ? 0 : super.getSizeAvailable(store);
            }
        });
    }

    static EquipmentMenu system() {
        // Entry 6 is the system page; keys stay locked until it has slid in.
        EquipmentMenu menu = entry(6);
        waitFor("the system page to slide in", () -> !menu.inputLocked);
        screen();
        return menu;
    }

    /** what a save must give back */
    static String snapshot() {
        // The fields are appended in a fixed order so that two snapshots can be compared as plain
        // strings.
        StringBuffer s = new StringBuffer();
        s.append("camp ").append(SaveData.sceneId).append(" money ").append(SaveData.money);
        s.append(" speed ").append(SaveData.forgeLevel).append(" days ").append(SaveData.forgeCount);
        // Arrays.toString prints null arrays as "null", so empty and missing lists still compare.
        s.append("\nevents ").append(Arrays.toString(SaveData.finishedEvents)).append(" chests ").append(Arrays.toString(SaveData.openedChests));
        s.append(" switches ").append(Arrays.toString(SaveData.usedSwitches)).append(" doors ").append(Arrays.toString(SaveData.openedDoors));
        s.append(" learned ").append(Arrays.toString(SaveData.finishedErrands));
        for (int i = 0; i < SaveData.heroes.length; i++) {
            PlayerActor hero = SaveData.heroes[i];
            s.append("\nhero ").append(hero.id).append(" level ").append(hero.attrs[0]).append(" hp ").append(hero.attrs[3]);
            s.append(" mp ").append(hero.attrs[5]).append(" exp ").append(hero.attrs[1]);
            for (int j = 0; j < hero.equipment.length; j++) {
                s.append("\n  wears ").append(describe(hero.equipment[j]));
            }
            for (int j = 0; j < hero.skills.length; j++) {
                s.append("\n  skill ").append(hero.skills[j].skillId).append(" level ").append(hero.skills[j].level);
            }
        }
        // Only the leader's position and facing are recorded.
        s.append("\nleader at ").append(SaveData.heroes[0].x).append(",").append(SaveData.heroes[0].y);
        s.append(" facing ").append(SaveData.heroes[0].direction);
        // The items array may be null, so the loop checks for that first.
        for (int i = 0; SaveData.items != null && i < SaveData.items.length; i++) {
            s.append("\nitem ").append(describe(SaveData.items[i]));
        }
        return s.toString();
    }

    static String describe(UnitData u) {
        // A null unit prints as "-"; otherwise every field a save is expected to keep is listed.
        return u == null ? "-" : u.name + " " + u.id + " " + u.kind + " " + u.grade + " rank " + u.requiredLevel + " icon " + u.iconId
                + " price " + u.price + " x" + u.count + " " + Arrays.toString(u.baseStats) + " " + Arrays.toString(u.attributes);
    }

    @Test
    public void a_saveWritesTheGameToTheRecordStore() {
        // The fresh in-memory store has no record yet, so a record present afterwards must come
        // from this save.
        assertFalse(GameUtil.recordExists("QSJ"));
        EquipmentMenu menu = system();
        press(FIRE);
        assertTrue("\u4fdd\u5b58\u6210\u529f", menu.saved);
        assertTrue(GameUtil.recordExists("QSJ"));
        screen();
        // The success message closes by itself, and the menu then accepts keys again.
        waitFor("the message to close", () -> !menu.saved && !menu.inputLocked);
        assertEquals(0, menu.dialogStep);
        EquipmentMenuTest.close(menu);
    }

    @Test
    public void b_musicTurnsTheMusicOffAndOn() {
        EquipmentMenu menu = system();
        // The second entry opens the music dialog, dialogStep 2.
        press(DOWN);
        press(FIRE);
        assertEquals(2, menu.dialogStep);
        screen();
        // DOWN and FIRE choose off, which clears musicOn and stops the player.
        press(DOWN);
        press(FIRE);
        assertFalse("off", GameScreen.instance.musicOn);
        assertFalse(GameScreen.instance.music.isPlaying());
        assertEquals(0, menu.dialogStep);
        // FIRE reopens the dialog, and FIRE on its first option turns the music back on.
        press(FIRE);
        press(FIRE);
        assertTrue("on", GameScreen.instance.musicOn);
        EquipmentMenuTest.close(menu);
    }

    @Test
    public void c_exitAsksThenReturnsToTheTitleMenu() {
        EquipmentMenu menu = system();
        // UP wraps from the first entry to Exit, dialogOption 2.
        press(UP);
        assertEquals(2, menu.dialogOption);
        press(FIRE);
        assertEquals("it asks", 3, menu.dialogStep);
        screen();
        // DOWN and FIRE answer no, so the game stays in state 3.
        press(DOWN);
        press(FIRE);
        assertEquals("no: still in the game", 0, menu.dialogStep);
        assertEquals(3, GameScreen.instance.state);
        // Reopening and confirming the first option returns to the title, state 2.
        press(FIRE);
        press(FIRE);
        assertEquals(2, GameScreen.instance.state);
        toMenu();
        screen();
    }

    @Test
    public void d_savingThenContinuingGivesBackTheSameGame() {
        // from the title: Continue, then play on a little before saving
        MainMenuTest.entry(1);
        waitFor("the saved scene", () -> GameScreen.instance.state == 3 && GameScreen.instance.gameScene.sceneReady
                && GameScreen.instance.gameScene.gameState == 2);
        // Faster frames for the menu work and walking that follow.
        GameScreen.instance.frameDelay = 5;
        // Entry 4 is used to equip the item picked by name, which the saved snapshot must show
        // being worn.
        EquipmentMenu menu = entry(4);
        press(FIRE);
        EquipmentMenuTest.pick(menu, "\u94c1\u5251");
        press(FIRE);
        EquipmentMenuTest.close(menu);
        hold(LEFT, 6);
        // These direct changes to SaveData must be written by the save as well.
        SaveData.money -= 98;
        SaveData.addFinishedEvent((short) 5);
        SaveData.openedDoors = Collision.appendShort(SaveData.openedDoors, 7);
        menu = system();
        press(FIRE);
        // The menu is copied into a separate local because the lambda below needs one that is
        // effectively final.
        EquipmentMenu saving = menu;
        waitFor("the save", () -> !saving.saved && !saving.inputLocked);
        String saved = snapshot();
        assertTrue(saved, saved.contains("wears \u94c1\u5251"));

        // play on without saving: walk, spend, finish an event, flip a switch, learn a skill, pick up an item
        EquipmentMenuTest.close(menu);
        // Every change from here to the snapshot check comes after the save, and loading must undo
        // all of them.
        hold(UP, 6);
        SaveData.money = 0;
        SaveData.addFinishedEvent((short) 9);
        SaveData.usedSwitches = Collision.appendShort(SaveData.usedSwitches, 4);
        SaveData.addFinishedErrand((byte) 5);
        SaveData.addItem(GameScreen.instance.gameScene.loadItem(111, 350));
        SaveData.heroes[0].equipment[0] = null;
        // Makes sure snapshot really sees the unsaved changes, so the later equality is
        // meaningful.
        assertFalse(saved.equals(snapshot()));

        exitAndContinue();
        assertEquals(saved, snapshot());
        // Finds the chest whose chestId is 2 among the role layer's objects; frame 1 after loading
        // means it stays open.
        Box chest = null;
        Object[] objects = GameScreen.instance.gameScene.roleLayer.objects;
        for (int i = 0; i < objects.length; i++) {
            chest = objects[i] instanceof Box && ((Box) objects[i]).chestId == 2 ? (Box) objects[i] : chest;
        }
        assertEquals("the chest stays open", 1, chest.frame);
        // The errand marked finished after the save must be gone after loading.
        assertNull(SaveData.finishedErrands);
        screen();
    }

    @Test
    public void e_theScriptSavePointSavesTheSameWay() {
        // Stands at the scene's script save point.
        WorldScriptTest.place(444, 96, 1);
        String saved = snapshot();
        press(FIRE);
        WorldScriptTest.waitForText("\u8fdb\u5ea6\u50a8\u5b58\u6210\u529f");
        WorldScriptTest.finishScript();
        // Money added after the save must be lost on Continue.
        SaveData.money += 1000;
        exitAndContinue();
        assertEquals(saved, snapshot());
    }

    @Test
    public void f_aSaveThatFailsKeepsTheLastSaveAndGivesBackTheMenu() {
        String saved = snapshot();
        SaveData.money += 1000;
        // From here on the store reports no room, so the menu save and the script save both fail.
        full = true;
        EquipmentMenu menu = system();
        press(FIRE);
        assertFalse(menu.saved);
        // After a failed save the menu must go back to dialogStep 0 and accept keys.
        waitFor("the menu to take keys again", () -> menu.dialogStep == 0 && !menu.inputLocked);
        EquipmentMenuTest.close(menu);
        WorldScriptTest.place(444, 96, 1);
        press(FIRE);
        WorldScriptTest.waitForText("\u8fdb\u5ea6\u50a8\u5b58\u5931\u8d25");
        WorldScriptTest.finishScript();
        // Cleared before reloading, so Continue reads the last good save.
        full = false;
        exitAndContinue();
        assertEquals("the last save", saved, snapshot());
    }

    @Test
    public void g_addingARecordedRoleUpdatesItsOwnRecord() {
        short[] first = SaveData.getRole(SaveData.roleRecords[0]);
        int id = SaveData.roleRecords[6];
        // Adds a role whose id is already recorded; the first record must stay unchanged, and the
        // id's record must take the new values.
        SaveData.addRole(id, SaveData.sceneId, 50, 60, 2, 1);
        assertTrue(Arrays.equals(first, SaveData.getRole(first[0])));
        assertEquals("[" + id + ", 50, 60, 2, 1, " + SaveData.sceneId + "]", Arrays.toString(SaveData.getRole(id)));
    }

    @Test
    public void h_aHeroWithNoSkillYetHasAnEmptySkillPageAndIsSaved() {
        SaveData.addHero(SaveData.createHero(17));
        EquipmentMenu menu = entry(5);
        // RIGHT steps through the party until hero 17, who has no skills, is selected.
        while (menu.roles[menu.selectedRole].id != 17) {
            press(RIGHT);
        }
        press(DOWN);
        screen();
        EquipmentMenuTest.close(menu);
        menu = system();
        press(FIRE);
        // A party that includes a hero with no skills must still save.
        assertTrue(menu.saved);
    }

    /** the system page's Exit, then Continue on the title menu */
    static void exitAndContinue() {
        // Exit is reached with UP; the first FIRE asks and the second confirms, and then Continue
        // waits until the saved scene is running.
        system();
        press(UP);
        press(FIRE);
        press(FIRE);
        MainMenuTest.entry(1);
        waitFor("the saved scene", () -> GameScreen.instance.state == 3 && GameScreen.instance.gameScene.sceneReady
                && GameScreen.instance.gameScene.gameState == 2);
    }
}
