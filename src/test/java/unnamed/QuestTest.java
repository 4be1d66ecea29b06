/*
 * Drives the three quest givers of scene 39 through accepting, progressing and handing in, and
 * checks the errand records in SaveData, money, level, items and the tip drawn over each giver.
 * JUnit runs the tests in name order on one game started in firstScene, so each test goes on from
 * where the previous one stopped: the collect quest is closed before the kill quest is taken, and
 * the escort quest comes last. The helpers place the hero, press FIRE and then wait on the world's
 * sub-state or on dialog text rather than sleeping for a fixed time. Fights happen in scene 40,
 * and toScene moves between the two scenes through their exits.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Battles.loadedBattle;
import static unnamed.Battles.win;
import static unnamed.Phone.*;
import static unnamed.WorldScriptTest.field;
import static unnamed.WorldScriptTest.finishScript;
import static unnamed.WorldScriptTest.hero;
import static unnamed.WorldScriptTest.place;
import static unnamed.WorldScriptTest.waitForText;
import static unnamed.WorldScriptTest.world;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The quest givers of scene 39 (tools/resources.py quests(), /event/errand.bin): accept, progress, complete */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuestTest {

    /**
     * tipShows compares screen pixels against these colours: test a expects OFFERED before the
     * collect quest is accepted and DONE once the jade is collected.
     */
    static final int OFFERED = 0xF0D020, DONE = 0xD0B000; // the cells of errandTip.png

    @BeforeClass
    public static void firstScene() {
        // Passing true means newGame gets past the purchase gate and returns only once the first
        // scene is running.
        newGame(true);
        // newGame leaves frameDelay at 50; with 10, frames() sleeps 15 ms per frame instead of 55,
        // which shortens every wait in these tests.
        GameScreen.instance.frameDelay = 10;
    }

    /** stands above a role at (x, 440) and talks to it until its first line */
    static void talkTo(int x) {
        // The hero is placed 14 pixels above the role's foot at y 440 so that FIRE reaches it.
        place(x, 426, 1);
        press(FIRE);
        // Sub-state 2 and sub-state 5 both count as a shown line.
        waitFor("the line", () -> world().subState == 2 || world().subState == 5);
    }

    static void accept(int x, String name) {
        talkTo(x);
        // These two presses step through the offer, and the acceptance text for the quest name is
        // then awaited.
        press(FIRE);
        press(FIRE);
        waitForText("\u63a5\u53d7\u4efb\u52a1\uff1a" + name);
        // finishScript returns control to the map, so the next place and FIRE act on the scene and
        // not on a dialog.
        finishScript();
    }

    /** whether the tip over the role at (x, 440) shows in this colour */
    static boolean tipShows(int x, int colour) {
        // Lets about five frames run so the tip reflects the latest quest state before the screen
        // is painted.
        frames(5);
        Image image = screen();
        // Converts world coordinates to screen coordinates; for example, with cameraX 100 a role
        // at x 240 is drawn at screen x 140.
        int left = x - world().cameraX, bottom = 440 - world().cameraY;
        // Scans a box 32 columns wide (12 left to 19 right of the role) and 35 rows high (45 to 11
        // pixels above its foot), where the tip is drawn.
        for (int px = left - 12; px < left + 20; px++) {
            for (int py = bottom - 45; py < bottom - 10; py++) {
                // Pixels outside the 240 by 320 screen are skipped, so getRGB is never asked for a
                // point off the image.
                if (px >= 0 && px < 240 && py >= 0 && py < 320 && pixel(image, px, py) == colour) {
                    return true;
                }
            }
        }
        return false;
    }

    static void toScene(int camp, int x, int y) {
        place(x, y, 1);
        press(FIRE);
        // The wait needs the new sceneId and also a scene that is ready, running, outside any
        // script and in sub-state 1, so the next step acts on a settled scene.
        waitFor("scene " + camp, () -> SaveData.sceneId == camp && world().sceneReady && world().gameState == 2 && !world().inScript
                && world().subState == 1);
    }

    /** to the valley, where FIRE in front of the arrival point fights one monster 20, wins it, and back */
    static void killOneInTheValley() {
        // Takes the exit at (444, 416) into scene 40, the valley.
        toScene(40, 444, 416);
        // events[2] is the fight in front of the arrival point; FIRE is pressed only once it is
        // the nearest event.
        waitFor("the fight in front", () -> world().nearEvent == world().events[2]);
        press(FIRE);
        // win plays the loaded battle to its end and returns its result pages; the first page must
        // be the victory text.
        assertEquals("\u6218\u6597\u80dc\u5229", win(world(), loadedBattle(world()))[0]);
        // Goes back through scene 40's exit at (48, 436) into scene 39.
        toScene(39, 48, 436);
    }

    @Test
    public void a_collectQuestFromAcceptToRewards() {
        // tipShows reads the camera position, so the hero is placed by the giver first.
        place(240, 426, 1);
        assertTrue("offered", tipShows(240, OFFERED));
        accept(240, "\u5bfb\u627e\u7389\u4f69");
        // The same Errand object is kept and read again after later steps, so the asserts see
        // changes made to it in place.
        Errand errand = SaveData.getErrand(1);
        assertEquals(0, errand.type);
        assertEquals(0, errand.progress);
        toScene(40, 444, 416);
        // gatherPoints is read reflectively through field, and the quest's point is taken to be
        // the last entry.
        ParticleEffect[] points = (ParticleEffect[]) field(world(), "gatherPoints");
        ParticleEffect jade = points[points.length - 1];
        assertTrue("the quest activates its gather point", jade.active);
        // Stands just right of and above the gather point so that FIRE picks it up.
        place(jade.x + 8, jade.y - 2, 1);
        press(FIRE);
        waitForText("\u4f60\u83b7\u5f97\u4e86\u7389\u4f69");
        finishScript();
        // One pickup sets progress to 1, marks the errand done and turns the point off.
        assertEquals(1, errand.progress);
        assertEquals(1, errand.done);
        assertFalse(jade.active);
        toScene(39, 48, 436);
        place(240, 426, 1);
        assertTrue("done", tipShows(240, DONE));
        // Money and level are read just before the hand-in, so the reward is checked as a
        // difference: 100 more money and one more level.
        int money = SaveData.money;
        int level = hero().attrs[0];
        talkTo(240);
        waitForText("\u5b8c\u6210\u4efb\u52a1\uff1a\u5bfb\u627e\u7389\u4f69");
        finishScript();
        assertEquals(money + 100, SaveData.money);
        assertEquals(level + 1, hero().attrs[0]);
        assertNull("the jade handed in", SaveData.getItemById(2));
        assertNotNull("the herb given", SaveData.getItemById(1));
        // With its only errand closed, SaveData.errands is null, while errand 1 stays recorded as
        // finished.
        assertNull(SaveData.errands);
        assertTrue(SaveData.hasFinishedErrand(1));
        // Talking again must give the giver's closing line and not a new offer.
        talkTo(240);
        assertTrue(world().dialogBox.text.endsWith("\u8c22\u8c22\u4f60\u627e\u56de\u4e86\u7389\u4f69\u3002"));
        finishScript();
    }

    @Test
    public void b_killQuestCompletesOnlyAtItsCount() {
        // The kill quest counts two kills, so it takes two trips to the valley.
        accept(300, "\u8ba8\u4f10\u9b51");
        Errand errand = SaveData.getErrand(3);
        killOneInTheValley();
        // After one kill, progress is 1 but the errand is not yet done.
        assertEquals(1, errand.progress);
        assertEquals(0, errand.done);
        int money = SaveData.money;
        // Handing in early shows the not-yet line and leaves both the money and the errand
        // unchanged.
        talkTo(300);
        assertTrue(world().dialogBox.text.endsWith("\u8fd8\u6ca1\u6740\u591f\u4e24\u53ea\u9b51\u3002"));
        finishScript();
        assertEquals(money, SaveData.money);
        assertNotNull(SaveData.getErrand(3));
        // The second kill marks the errand done.
        killOneInTheValley();
        assertEquals(1, errand.done);
        money = SaveData.money;
        talkTo(300);
        waitForText("\u5b8c\u6210\u4efb\u52a1\uff1a\u8ba8\u4f10\u9b51");
        finishScript();
        // The reward is 80 money plus item 127, and the errand is removed.
        assertEquals(money + 80, SaveData.money);
        assertNull(SaveData.getErrand(3));
        assertNotNull(SaveData.getItemById(127)); // 金创药
    }

    @Test
    public void c_escortQuestJoinsAndLeavesTheParty() {
        accept(360, "\u62a4\u9001\u963f\u79c0");
        place(180, 346, 1);
        press(FIRE);
        // Only sub-state 2 is accepted for this role's line.
        waitFor("her line", () -> world().subState == 2);
        press(FIRE);
        press(FIRE);
        waitForText("\u963f\u79c0\u52a0\u5165\u961f\u4f0d");
        finishScript();
        // Joining adds role 36 as the second party member and marks errand 2 done at once.
        assertEquals(2, SaveData.heroes.length);
        assertEquals(36, SaveData.heroes[1].id);
        assertEquals(1, SaveData.getErrand(2).done);
        int money = SaveData.money;
        talkTo(360);
        waitForText("\u5b8c\u6210\u4efb\u52a1\uff1a\u62a4\u9001\u963f\u79c0");
        finishScript();
        // The hand-in removes her from the party, leaving one hero, and pays 60.
        assertEquals(1, SaveData.heroes.length);
        assertEquals(money + 60, SaveData.money);
        assertNull(SaveData.getErrand(2));
    }
}
