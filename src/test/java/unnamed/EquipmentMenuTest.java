/*
 * Tests the left-soft-key menu on the emulated phone. All tests share one game set up once by
 * openTheChest, and they run in name order because each one builds on the state the earlier ones
 * leave in SaveData. d equips the sword that e finds already worn. h's forge leaves the single ore
 * that i counts and j uses up. The helpers open the menu, enter an entry, back out to the map, and
 * find items in the inventory or the equip list, all by pressing keys and waiting on the menu's
 * fields.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static unnamed.Phone.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menu on the left soft key: status, tasks, forge, items, equipment, skills */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EquipmentMenuTest {

    /** a new game; the hero opens the chest at (168, 300) and a second hero joins (as script opcode 18 does) */
    @BeforeClass
    public static void openTheChest() {
        newGame(true);
        GameScreen.instance.frameDelay = 5;
        GameScene scene = GameScreen.instance.gameScene;
        // Puts the hero where the chest counts as touched, so the FIRE press that follows opens
        // it.
        WorldScriptTest.place(180, 296, 1);
        waitFor("the chest below the hero", () -> scene.touchingChest);
        press(FIRE);
        // Capped at 100 presses, so a dialog that never closes fails the assertion below instead
        // of hanging the test.
        for (int i = 0; i < 100 && scene.subState == 5; i++) { // "获得..." a page each
            press(FIRE);
            frames(3);
        }
        // subState 1 is the map, the same state close() waits for.
        assertEquals(1, scene.subState);
        // A second hero gives the status and skills tests two roles to switch between.
        SaveData.addHero(SaveData.createHero(16));
    }

    static EquipmentMenu open() {
        GameScene scene = GameScreen.instance.gameScene;
        press(SOFT_LEFT);
        // SOFT_LEFT opens the menu at once, but input stays locked until the slide-in ends, so
        // callers get the menu only after that.
        assertEquals(3, scene.subState);
        EquipmentMenu menu = scene.menuScreen;
        waitFor("the menu to slide in", () -> !menu.inputLocked);
        return menu;
    }

    /** opens the menu from the map and enters entry 0..6 */
    static EquipmentMenu entry(int index) {
        EquipmentMenu menu = open();
        // At most seven presses, one per entry. If the index is never reached, the state check
        // below fails.
        for (int i = 0; i < 7 && menu.menuIndex != index; i++) {
            press(DOWN);
        }
        press(FIRE);
        // Each entry's state is its index plus one, and state 0 is the entry list.
        assertEquals(index + 1, menu.state);
        screen();
        return menu;
    }

    /** back to the entries, then back to the map */
    static void close(EquipmentMenu menu) {
        // The first press leaves the entry and the second leaves the menu. The wait in between is
        // needed because input is locked while the menu changes state.
        press(SOFT_RIGHT);
        waitFor("the menu's entries", () -> menu.state == 0 && !menu.inputLocked);
        press(SOFT_RIGHT);
        waitFor("the map", () -> GameScreen.instance.gameScene.subState == 1);
    }

    /**
     * Matches by name, so two copies count as 2. An empty or null inventory gives 0.
     */
    static int count(String name) {
        int n = 0;
        for (int i = 0; SaveData.items != null && i < SaveData.items.length; i++) {
            n += SaveData.items[i].name.equals(name) ? 1 : 0;
        }
        return n;
    }

    /**
     * Compares references, not names, so it tells whether this exact object is still in the
     * inventory.
     */
    static boolean holds(UnitData item) {
        for (int i = 0; SaveData.items != null && i < SaveData.items.length; i++) {
            if (SaveData.items[i] == item) {
                return true;
            }
        }
        return false;
    }

    /** moves the cursor of the equip list onto the item of that name */
    static UnitData pick(EquipmentMenu menu, String name) {
        // Every RIGHT press must move the cursor forward. If it stops or wraps before the name is
        // found, the assertion fails instead of looping forever.
        while (!menu.candidates[menu.pickCursor].name.equals(name)) {
            int cursor = menu.pickCursor;
            press(RIGHT);
            assertTrue(name + " is listed", menu.pickCursor > cursor);
        }
        return menu.candidates[menu.pickCursor];
    }

    @Test
    public void a_theMenuSlidesInAndOut() {
        EquipmentMenu menu = open();
        // menuSlide is 0 once the menu is fully in. On closing, it runs left to at least its own
        // width off screen.
        assertEquals(0, menu.menuSlide);
        screen();
        press(UP);
        assertEquals("the seven entries wrap round", 6, menu.menuIndex);
        press(DOWN);
        assertEquals(0, menu.menuIndex);
        press(SOFT_RIGHT);
        assertTrue(menu.fadeOut);
        waitFor("the map", () -> GameScreen.instance.gameScene.subState == 1);
        assertTrue(menu.menuSlide <= -menu.menuBackWidth);
    }

    @Test
    public void b_statusShowsEachHeroInTurn() {
        EquipmentMenu menu = entry(0);
        // One tab per hero, counting the one added in openTheChest. The second RIGHT shows that
        // the last role does not wrap to the first.
        assertEquals(2, menu.tabCount);
        press(RIGHT);
        assertEquals(1, menu.selectedRole);
        screen();
        press(RIGHT);
        assertEquals(1, menu.selectedRole);
        press(LEFT);
        assertEquals(0, menu.selectedRole);
        close(menu);
    }

    @Test
    public void c_itemsShowTheGoldAndTheInventory() {
        // The inventory after the chest. The grid cursor moves 1 for RIGHT and gridCols for DOWN.
        // The four DOWN/RIGHT pairs run past the end and must stop on the last item.
        assertEquals(8, SaveData.items.length);
        EquipmentMenu menu = entry(3);
        press(RIGHT);
        assertEquals(1, menu.itemIndex);
        press(DOWN);
        assertEquals(1 + menu.gridCols, menu.itemIndex);
        screen();
        for (int i = 0; i < 4; i++) {
            press(DOWN);
            press(RIGHT);
        }
        assertEquals(SaveData.items.length - 1, menu.itemIndex);
        screen();
        close(menu);
    }

    @Test
    public void d_equipPutsFittingItemsOnAndKey0TakesThemOff() {
        PlayerActor hero = SaveData.heroes[0];
        // Stats are taken before equipping, so the bonuses can be checked once the menu closes.
        int attackMin = hero.getAttackMin(), attackMax = hero.getAttackMax(), defence = hero.getDefense();
        EquipmentMenu menu = entry(4);
        press(FIRE);
        assertEquals(1, menu.equipStep);
        assertEquals("the two swords fit the first slot", 2, menu.candidates.length);
        for (int i = 0; i < menu.candidates.length; i++) {
            assertEquals(hero.slotKinds[0], menu.candidates[i].kind);
        }
        UnitData sword = pick(menu, "\u94c1\u5251");
        press(FIRE);
        assertSame(sword, hero.equipment[0]);
        assertFalse(holds(sword));
        screen();
        // Key '0' takes off the item in the current slot and puts it back in the inventory. FIRE
        // then reopens the list so the same sword can be worn again.
        press('0');
        assertNull(hero.equipment[0]);
        assertTrue(holds(sword));
        press(FIRE);
        pick(menu, "\u94c1\u5251");
        press(FIRE);
        assertSame(sword, hero.equipment[0]);
        // DOWN moves to the second slot, where the cloth is the only item that fits.
        press(DOWN);
        press(FIRE);
        assertEquals(1, menu.candidates.length);
        UnitData cloth = menu.candidates[0];
        press(FIRE);
        assertSame(cloth, hero.equipment[1]);
        close(menu);
        // The sword's baseStats[0] and [1] add to minimum and maximum attack. The cloth's
        // baseStats[2] adds to defence.
        assertEquals(attackMin + sword.baseStats[0], hero.getAttackMin());
        assertEquals(attackMax + sword.baseStats[1], hero.getAttackMax());
        assertEquals(defence + cloth.baseStats[2], hero.getDefense());
    }

    @Test
    public void e_anItemAboveTheHerosLevelCannotBeEquipped() {
        PlayerActor hero = SaveData.heroes[0];
        UnitData worn = hero.equipment[0];
        EquipmentMenu menu = entry(4);
        press(FIRE);
        UnitData bronze = pick(menu, "\u9752\u94dc\u5251");
        // attrs[0] is compared with requiredLevel. FIRE on an item above it leaves the worn sword
        // in place, the list open and the item in the inventory.
        assertTrue(bronze.requiredLevel > hero.attrs[0]);
        press(FIRE);
        assertSame(worn, hero.equipment[0]);
        assertEquals(1, menu.equipStep);
        assertTrue(holds(bronze));
        press(SOFT_RIGHT);
        assertEquals(0, menu.equipStep);
        close(menu);
    }

    @Test
    public void f_skillsListEachHerosSkills() {
        EquipmentMenu menu = entry(5);
        assertEquals(3, SaveData.heroes[0].skills.length);
        press(DOWN);
        press(DOWN);
        press(DOWN);
        // Three DOWN presses from the first skill stop at the last one, index 2. Switching roles
        // resets the cursor, so a single DOWN then reaches 1 in the second hero's two-skill list.
        assertEquals("the last skill", 2, menu.skillCursor);
        press(RIGHT);
        assertEquals(1, menu.selectedRole);
        assertEquals(2, menu.roles[1].skills.length);
        press(DOWN);
        assertEquals(1, menu.skillCursor);
        assertEquals(1, menu.roles[1].skills[1].level);
        screen();
        close(menu);
    }

    @Test
    public void g_tasksListTheQuestsWithTheirProgress() {
        // Two errands are put straight into SaveData for display. They are cleared at the end so
        // later tests start with none.
        Errand hunt = new Errand((byte) 1);
        hunt.errandName = "\u9664\u9b51";
        hunt.errandNote = "\u6253\u8d25\u4e09\u53ea\u9b51";
        hunt.targetCount = 3;
        hunt.progress = 1;
        Errand letter = new Errand((byte) 2);
        letter.errandName = "\u9001\u4fe1";
        letter.errandNote = "\u628a\u4fe1\u9001\u5230";
        letter.type = 3;
        letter.done = 1;
        SaveData.errands = new Errand[] {hunt, letter};
        EquipmentMenu menu = entry(1);
        press(DOWN);
        // The cursor stops at the last errand going down and at the first going up, with no wrap.
        assertEquals(1, menu.taskCursor);
        screen();
        press(DOWN);
        assertEquals(1, menu.taskCursor);
        press(UP);
        assertEquals(0, menu.taskCursor);
        screen();
        close(menu);
        SaveData.errands = null;
    }

    /** fills each material slot with the first fitting item of the inventory, then presses the forge button */
    static void forge(EquipmentMenu menu, int recipe) {
        // forgeStep 1 chooses a slot, 2 is the candidate list and 3 is the result. A slot with no
        // candidates is left empty with SOFT_RIGHT, which is what makes a recipe short of
        // materials.
        for (int i = 0; i < 8 && menu.forgeRecipeIndex < recipe; i++) {
            press(DOWN);
        }
        assertEquals(recipe, menu.forgeRecipeIndex);
        press(FIRE);
        assertEquals(1, menu.forgeStep);
        for (int slot = 0; slot < menu.materialSlots.length; slot++) {
            while (menu.slotCursor < slot) {
                press(DOWN);
            }
            press(FIRE);
            assertEquals(2, menu.forgeStep);
            screen();
            press(menu.candidates.length > 0 ? FIRE : SOFT_RIGHT);
            assertEquals(1, menu.forgeStep);
        }
        // The forge button sits one row after the last material slot.
        press(DOWN);
        assertEquals("the forge button", menu.materialSlots.length, menu.slotCursor);
        screen();
        press(FIRE);
        assertEquals(3, menu.forgeStep);
        screen();
    }

    @Test
    public void h_forgeMakesANewItemFromEnoughMaterials() {
        // A snapshot wrapped in a List so contains() can be used below.
        java.util.List<UnitData> before = java.util.Arrays.asList(SaveData.items.clone());
        EquipmentMenu menu = entry(2);
        forge(menu, 0);
        assertEquals("\u606d\u559c\u4f60\uff0c\u6253\u9020\u6210\u529f", menu.message);
        assertEquals(1, count("\u7cbe\u94a2\u5200"));
        // Starts from the recipe's price, adds each material that left the inventory and subtracts
        // each new item. The sum comes to zero only when the new item is worth exactly the recipe
        // plus its materials.
        int price = 100; // the recipe's own
        for (UnitData item : before) {
            price += holds(item) ? 0 : item.price;
        }
        for (UnitData item : SaveData.items) {
            price -= before.contains(item) ? 0 : item.price;
        }
        assertEquals("the new item is worth its recipe and its materials", 0, price);
        waitFor("the message to close", () -> menu.forgeStep == 0);
        close(menu);
    }

    @Test
    public void i_forgeWithoutEnoughMaterialsFails() {
        // Exactly one ore is left after h's forge, which is not enough for recipe 3.
        assertEquals(1, count("\u94c1\u77ff"));
        UnitData[] before = SaveData.items.clone();
        EquipmentMenu menu = entry(2);
        forge(menu, 3);
        assertEquals("\u6750\u6599\u4e0d\u8db3\uff0c\u6253\u9020\u5931\u6557", menu.message);
        // A failed forge must leave the same items in the same order.
        assertEquals(java.util.Arrays.asList(before), java.util.Arrays.asList(SaveData.items));
        waitFor("the message to close", () -> menu.forgeStep == 0);
        close(menu);
    }

    @Test
    public void j_forgingConsumesExactlyTheMaterials() {
        UnitData[] before = SaveData.items.clone();
        EquipmentMenu menu = entry(2);
        forge(menu, 1);
        // forgeItems is cleared after a success. The inventory loses two materials and gains one
        // item, so its length falls by one.
        assertNull(menu.forgeItems);
        assertEquals(before.length - 2 + 1, SaveData.items.length);
        int consumed = 0;
        for (int i = 0; i < before.length; i++) {
            if (!holds(before[i])) {
                consumed++;
                // A material is any item whose kind lies from 8 to 12.
                assertTrue(before[i].name + " is a material", before[i].kind >= 8 && before[i].kind <= 12);
            }
        }
        assertEquals(2, consumed);
        assertEquals(0, count("\u94c1\u77ff"));
        assertEquals(0, count("\u6728\u6750"));
        assertEquals(1, count("\u7cbe\u94a2\u5251"));
        waitFor("the message to close", () -> menu.forgeStep == 0);
        close(menu);
    }

    @Test
    public void k_theChestsBronzeSwordRolledTheSwordsPropertyOfRow130() {
        for (int i = 0; i < SaveData.items.length; i++) {
            if (SaveData.items[i].name.equals("\u9752\u94dc\u5251")) {
                // Stops at the first bronze sword. If the chest gave none, the fail below is
                // reached.
                assertEquals("its strength", 5, SaveData.items[i].attributes[2]);
                return;
            }
        }
        fail("the chest gave no bronze sword");
    }
}
