/*
 * Walks the hero through the scripts of scenes 39 and 40 in one game started once, with each test
 * placing the leader, pressing keys and reading the scene's dialog or message box. NAME_ASCENDING
 * runs the tests in order, and each builds on the last. The items are still null when c starts,
 * the chest's herb from d is counted again in i, h moves the game to scene 40 where i and j play,
 * and k ends at the main menu. The shop tests also use the static helpers world, place and
 * finishScript.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The scripts of scenes 39 and 40 (tools/resources.py): talk, events, chests, switch, door, gather, party, scene change */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldScriptTest {

    @BeforeClass
    public static void firstScene() {
        newGame(true);
        GameScreen.instance.frameDelay = 10;
    }

    static GameScene world() {
        // Reads the scene from the screen on each call instead of keeping it, so callers follow
        // whatever scene the screen holds.
        return GameScreen.instance.gameScene;
    }

    static PlayerActor hero() {
        // The hero the player moves is the one at leaderIndex, which need not be the first.
        return SaveData.heroes[SaveData.leaderIndex];
    }

    /** puts the leader at a place, facing a direction (0 up, 1 down, 2 left, 3 right) */
    static void place(int x, int y, int direction) {
        hero().setPosition(x, y);
        hero().setDirection((byte) direction);
        // The frames run after moving let the scene react to the new position before the caller
        // acts.
        frames(3);
    }

    /** the text on the screen: the spoken line, or the message box's */
    static String shown() {
        GameScene world = world();
        // subState 5 shows the message box and 2 the dialog box; in any other state no text is
        // shown, so this returns null and waitForText keeps waiting.
        if (world.subState == 5) {
            return world.messageBox.pages[world.messageBox.pageIndex];
        }
        return world.subState == 2 ? world.dialogBox.text : null;
    }

    /** FIRE until the script has ended */
    static void finishScript() {
        // Gives up to 60 rounds of FIRE and six frames, stopping once the script is over and the
        // scene is back in subState 1; the assertion fails if 60 rounds were not enough.
        for (int i = 0; i < 60 && (world().inScript || world().subState != 1); i++) {
            press(FIRE);
            frames(6);
        }
        assertFalse("the script ended", world().inScript);
    }

    static void waitForText(String text) {
        waitFor(text, () -> text.equals(shown()));
    }

    @Test
    public void a_talkSpeaksAsksAndAnswersTheChoice() {
        hold(DOWN, 20); // walks up to the village head, who stops him
        // The village head blocks the walk down above y 256, which is 264 minus 8.
        assertTrue(hero().y < 264 - 8);
        press(FIRE);
        waitFor("the spoken line", () -> world().subState == 2);
        assertTrue(world().dialogBox.text.startsWith("\u6751\u957f"));
        assertEquals(1, world().showIcon); // the emote over the speaker
        screen();
        press(FIRE); // the whole line at once
        press(FIRE); // next
        waitFor("the choice", () -> world().dialogBox.choices != null && world().subState == 2);
        press(DOWN);
        press(FIRE);
        // The line for the second answer must appear, and the first answer would not produce it.
        waitForText("\u6162\u8d70\u3002"); // the answer chosen, not the other
        screen();
        finishScript();
    }

    @Test
    public void b_autoEventFiresOnceAndLockedEventAgain() {
        place(288, 250, 1);
        hold(DOWN, 8);
        waitForText("\u8e29\u5230\u4e86\u673a\u5173");
        finishScript();
        // Event 101 is recorded as finished, so walking onto it again starts nothing, while event
        // 103 fires on each of two visits and is never recorded.
        assertTrue(SaveData.hasFinishedEvent(101));
        place(288, 250, 1);
        hold(DOWN, 8);
        frames(10);
        assertFalse("a finished event does not fire again", world().inScript);
        for (int i = 0; i < 2; i++) {
            place(384, 340, 1);
            hold(DOWN, 8);
            waitForText("\u53c8\u8e29\u5230\u4e86");
            finishScript();
        }
        assertFalse(SaveData.hasFinishedEvent(103));
    }

    @Test
    public void c_fireEventGivesAndTakesMoneyAndItems() {
        // No item has been given yet in this game, so the item array is still null.
        assertNull(SaveData.items);
        place(48, 356, 1); // faces the well's area below him
        int money = SaveData.money;
        frames(5);
        assertFalse("it needs FIRE", world().inScript);
        press(FIRE);
        waitForText("\u83b7\u5f97\u91d1\u5e01\uff1a100");
        press(FIRE);
        waitForText("\u83b7\u5f97\uff1a\u8349\u836f");
        press(FIRE);
        waitForText("\u6709\u8349\u836f");
        press(FIRE);
        waitForText("\u5931\u53bb1\u4e2a\u8349\u836f");
        press(FIRE);
        waitForText("\u8349\u836f\u6ca1\u4e86");
        press(FIRE);
        waitForText("\u5f88\u5bcc\u6709"); // 698 is at least 500
        press(FIRE);
        waitForText("\u5931\u53bb\u91d1\u5e01\uff1a50");
        finishScript();
        // The script gives 100 gold and takes 50, a net gain of 50, and it takes back the herb it
        // gave, leaving an empty array rather than null.
        assertEquals(money + 50, SaveData.money);
        assertEquals(0, SaveData.items.length);
    }

    @Test
    public void d_chestOpensOnceAndGivesItsItems() {
        place(60, 130, 0); // below the chest, facing it
        press(FIRE);
        waitForText("\u83b7\u5f97\u8349\u836f");
        finishScript();
        assertEquals(1, SaveData.items.length);
        // The chest gives item id 1, the herb, once; a second FIRE at the opened chest must leave
        // the count at 1.
        assertEquals(1, SaveData.items[0].id);
        press(FIRE);
        frames(5);
        assertEquals("an opened chest gives nothing", 1, SaveData.items[0].count);
    }

    @Test
    public void e_doorBlocksUntilTheSwitchOpensIt() {
        place(360, 240, 3);
        hold(RIGHT, 10);
        assertTrue("the closed door stops him", hero().x < 384);
        place(308, 78, 0); // below the switch
        press(FIRE);
        waitForText("\u673a\u5173\u5f00\u542f\u4e86");
        finishScript();
        // The switch records door 1 in openedDoors, after which the hero can pass x 408.
        assertTrue(Collision.containsShort(SaveData.openedDoors, 1));
        press(FIRE);
        frames(5);
        assertFalse("the switch runs its script once", world().inScript);
        place(360, 240, 3);
        hold(RIGHT, 12);
        assertTrue("the open door lets him through", hero().x > 408);
    }

    @Test
    public void f_roleJoinsThePartyLeadsAndLeaves() {
        place(360, 106, 1); // above the girl, facing her
        press(FIRE);
        waitFor("her line", () -> world().subState == 2);
        finishScript();
        // The girl's script adds hero 15 as the second member, and the event at (60, 230) removes
        // her again, leaving hero 13 alone.
        assertEquals(2, SaveData.heroes.length);
        assertEquals(15, SaveData.heroes[1].id);
        place(60, 230, 2);
        press(FIRE);
        waitFor("the script to end", () -> !world().inScript);
        assertEquals(1, SaveData.heroes.length);
        assertEquals(13, SaveData.heroes[0].id);
    }

    @Test
    public void g_orbitMarksTheTypeOneEvent() {
        place(48, 300, 1);
        frames(20);
        Image image = screen();
        boolean marked = false;
        // Event 1's area in screen coordinates: the scan covers a 48 by 48 square from there,
        // clipped to the 240 by 320 screen, and passes if any pixel is 0xFFFFA0.
        int left = world().events[1].areaX - world().cameraX;
        int top = world().events[1].areaY - world().cameraY;
        for (int x = Math.max(0, left); x < Math.min(240, left + 48); x++) {
            for (int y = Math.max(0, top); y < Math.min(320, top + 48); y++) {
                marked |= pixel(image, x, y) == 0xFFFFA0;
            }
        }
        assertTrue(marked);
    }

    @Test
    public void ga_aQuestGiverSentToTheValleyLeavesHerChatWithoutARole() {
        place(444, 276, 1);
        press(FIRE);
        finishScript();
        // Slot 5 of role 33 must read 40 after her chat.
        assertEquals(40, SaveData.getRole(33)[5]);
        screen(); // her chat's tip has no role to stand over
    }

    @Test
    public void h_gateScriptPansShakesFadesAndChangesScene() {
        place(444, 416, 1);
        press(FIRE);
        // The gate script first pans the camera toward x 400, then shakes it and fades.
        waitFor("the camera to pan", () -> world().cameraMoving && world().targetCameraX == 400);
        waitFor("the shake", () -> world().cameraShake);
        waitFor("the fade", () -> world().subState == 10);
        waitFor("the next scene", () -> {
            // The assertion runs at every poll, so the test fails if the line after the jump is
            // ever shown before scene 40 is ready.
            assertNotEquals("the jump skips this line", "\u4e0d\u8be5\u770b\u5230", shown());
            return SaveData.sceneId == 40 && world().sceneReady && world().gameState == 2;
        });
        waitFor("the script to end", () -> !world().inScript && world().subState == 1);
        // Scene 40 puts the leader at (120, 120), and the shake is off by the end of the script.
        assertEquals(120, hero().x);
        assertEquals(120, hero().y);
        assertFalse(world().cameraShake);
    }

    @Test
    public void i_gatherPointGivesItsItem() {
        ParticleEffect sparkle = null;
        // gatherPoints is private, so it is read by reflection, and the last active point of the
        // eight is chosen.
        ParticleEffect[] sparkles = (ParticleEffect[]) field(world(), "gatherPoints");
        for (int i = 0; i < 8; i++) {
            if (sparkles[i].active) {
                sparkle = sparkles[i];
            }
        }
        assertNotNull("one of eight is active", sparkle);
        // Places the leader just off the sparkle's position, facing down, so that FIRE reaches it.
        place(sparkle.x + 8, sparkle.y - 2, 1);
        press(FIRE);
        waitForText("\u4f60\u83b7\u5f97\u4e86\u8349\u836f");
        finishScript();
        assertFalse(sparkle.active);
        // This is the second herb, added to the chest's herb from d.
        assertEquals(2, SaveData.getItemById(1).count);
    }

    @Test
    public void j_rainFallsInTheRainScene() {
        // Each round goes to scene 39 and back to scene 40 through two events, up to 30 times,
        // until scene 40 is raining on arrival; scene 39 must never be raining, and the chest
        // opened in d must still show frame 1.
        for (int i = 0; i < 30 && !world().raining; i++) {
            place(48, 436, 1);
            press(FIRE); // back to scene 39, which never rains
            waitFor("scene 39", () -> SaveData.sceneId == 39 && world().gameState == 2 && !world().inScript);
            assertFalse(world().raining);
            assertEquals("an opened chest stays open", 1, ((Box) world().roleLayer.objects[indexOfChest()]).frame);
            place(444, 416, 1);
            press(FIRE);
            waitFor("scene 40", () -> SaveData.sceneId == 40 && world().gameState == 2 && !world().inScript);
        }
        assertTrue(world().raining);
        screen();
    }

    static Object field(Object owner, String name) {
        try {
            // getDeclaredField finds only fields declared on the owner's own class, not inherited
            // ones, and any reflection failure becomes an AssertionError that carries its cause.
            java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
    }

    private static int indexOfChest() {
        // The loop has no bound: if the layer holds no Box, the index runs past the array's end
        // and the access throws ArrayIndexOutOfBoundsException.
        for (int i = 0; ; i++) {
            if (world().roleLayer.objects[i] instanceof Box) {
                return i;
            }
        }
    }

    @Test
    public void k_titleScriptGoesBackToTheMenu() {
        // The event at (444, 436) runs a script that returns to the main menu, state 2, and this
        // test runs last by name.
        place(444, 436, 1);
        press(FIRE);
        waitFor("the main menu", () -> GameScreen.instance.state == 2);
    }
}
