/*
 * Tests the shop that the merchant of scene 39 opens from his chat: open() talks to him and picks
 * one of four options, and leave() closes the shop and finishes his script. The tests run in name
 * order on one game started once in firstScene, and they share its money and items. Test a leaves
 * the medicine shop open for b, which closes it and restores the money to 598, and d sells a
 * consumable bought in a. The last test checks the right-anchored digit drawing used for the
 * prices.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;
import static unnamed.WorldScriptTest.finishScript;
import static unnamed.WorldScriptTest.place;
import static unnamed.WorldScriptTest.world;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The merchant of scene 39 (tools/resources.py quests()): his chat opens the shop with opcode 63 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {

    @BeforeClass
    public static void firstScene() {
        newGame(true);
        GameScreen.instance.frameDelay = 10;
    }

    /** talks to the merchant and picks one of 买药, 买装备, 买材料, 卖东西 */
    static ShopScreen open(int option) {
        // Stands the leader at the merchant facing down, so that FIRE talks to him.
        place(120, 426, 1);
        press(FIRE);
        waitFor("his line", () -> world().subState == 2);
        press(FIRE);
        // The first FIRE shows his whole line at once and the second moves on to the choice.
        press(FIRE);
        waitFor("the choice", () -> world().dialogBox.choices != null && world().subState == 2);
        // option counts DOWN presses from the first entry, so 0 opens 买药 and 3 opens 卖东西.
        for (int i = 0; i < option; i++) {
            press(DOWN);
        }
        press(FIRE);
        waitFor("the shop", () -> world().subState == 9);
        screen(); // the stock, the price under the cursor
        return world().shopScreen;
    }

    /** the right soft key leaves the shop and the script goes on to his last line */
    static void leave() {
        press(SOFT_RIGHT);
        // The script resumes once the shop closes, and finishScript presses FIRE through the rest
        // of it.
        waitFor("his goodbye", () -> world().subState == 2 && world().dialogBox.text.endsWith("\u6b22\u8fce\u518d\u6765\u3002"));
        finishScript();
    }

    @Test
    public void a_buysAConsumable() {
        ShopScreen shop = open(0);
        assertEquals(12, shop.items.length);
        UnitData item = shop.items[shop.selected];
        assertEquals(13, item.kind);
        int money = SaveData.money;
        press(FIRE);
        // dialogState 1 asks for confirmation, and the second FIRE confirms and returns it to 0.
        assertEquals(1, shop.dialogState); // 是否购买？
        screen();
        press(FIRE);
        assertEquals(0, shop.dialogState);
        assertEquals(money - item.price, SaveData.money);
        assertEquals(1, SaveData.getItemById(item.id).count);
        // A bought consumable stays in the medicine stock, unlike the equipment in c.
        assertEquals("the stock stays", 12, shop.items.length);
    }

    @Test
    public void b_tooLittleGoldChangesNothing() {
        ShopScreen shop = world().shopScreen;
        press(RIGHT);
        UnitData item = shop.items[shop.selected];
        // One gold short of the price makes the purchase fail with dialogState 2 and leaves the
        // money and items unchanged.
        SaveData.money = item.price - 1;
        int owned = SaveData.items.length;
        press(FIRE);
        press(FIRE);
        assertEquals(2, shop.dialogState); // 金钱不足
        screen();
        assertEquals(item.price - 1, SaveData.money);
        assertEquals(owned, SaveData.items.length);
        press(FIRE);
        assertEquals(0, shop.dialogState);
        // Restores the gold for the later tests, then closes the shop left open since a.
        SaveData.money = 598;
        leave();
    }

    @Test
    public void c_buysEquipmentAndSeesMaterials() {
        ShopScreen shop = open(1);
        int stock = shop.items.length;
        for (int i = 0; i < stock; i++) {
            // The equipment stock holds only kinds 0 to 7, and the materials stock below holds
            // only kinds 8 to 12.
            assertTrue(shop.items[i].kind >= 0 && shop.items[i].kind < 8);
        }
        UnitData item = shop.items[shop.selected];
        int money = SaveData.money;
        press(FIRE);
        press(FIRE);
        assertEquals(money - item.price, SaveData.money);
        // The bought item is the same object, appended last to the items, and it is removed from
        // the stock.
        assertSame(item, SaveData.items[SaveData.items.length - 1]);
        assertEquals("sold from the stock", stock - 1, shop.items.length);
        leave();
        shop = open(2);
        for (int i = 0; i < shop.items.length; i++) {
            assertTrue(shop.items[i].kind >= 8 && shop.items[i].kind < 13);
        }
        leave();
    }

    @Test
    public void d_sellsAtAThirdButNoQuestItem() {
        // Adds a quest item, kind 14, so the sell list must show one entry fewer than the items
        // owned.
        SaveData.addItem(world().loadItem(2, 350)); // the jade, a quest item
        ShopScreen shop = open(3);
        assertEquals(SaveData.items.length - 1, shop.items.length);
        // Moves right until it reaches a consumable, kind 13, such as the one bought in a.
        while (shop.items[shop.selected].kind != 13) {
            press(RIGHT);
        }
        UnitData item = shop.items[shop.selected];
        int money = SaveData.money;
        press(FIRE);
        assertEquals(3, shop.dialogState); // 是否出售？
        screen();
        press(FIRE);
        // Selling pays a third of the price by integer division, so a price of 20 pays 6, and the
        // only copy owned is gone afterwards.
        assertEquals(money + item.price / 3, SaveData.money);
        assertNull(SaveData.getItemById(item.id));
        for (int i = 0; i < shop.items.length; i++) {
            assertNotEquals("no quest item for sale", 14, shop.items[i].kind);
        }
        screen();
        leave();
    }

    @Test
    public void e_aNumberAnchoredRightEndsAtItsX() {
        Image digits = Image.createImage(60, 9);
        Graphics g = digits.getGraphics();
        // Ten digit cells of 6 by 9 pixels in different greys: digit d fills x 6d to 6d+5 with
        // 0x101010 times d+1.
        for (int d = 0; d < 10; d++) {
            g.setColor(0x101010 * (d + 1));
            g.fillRect(6 * d, 0, 6, 9);
        }
        Image image = Image.createImage(100, 9);
        // 42 anchored right at x 100 puts the 2 over x 94 to 99 and the 4 over x 88 to 93, so x 96
        // holds digit 2's grey 0x303030 and x 90 holds digit 4's 0x505050; the call must return 2.
        assertEquals(2, Collision.drawNumber(image.getGraphics(), 42, 100, 0, digits, 6, 9, Graphics.TOP | Graphics.RIGHT));
        assertEquals(0x505050, pixel(image, 90, 4));
        assertEquals(0x303030, pixel(image, 96, 4));
    }
}
