/*
 * Covers starting a new game: the intro ending at the unpaid gate, the prompt before an existing
 * save is overwritten, the paid start in scene 39 with hero 13, walking into a wall, the collision
 * grid's far edge, and text wrapping with dialog choices. Tests run in name order and depend on
 * each other. b creates the "QSJ" store, and c checks that the paid start deletes it. d walks the
 * hero that c placed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** New game: the intro, the purchase gate, and the first scene */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {

    @Test
    public void a_introEndsAtTheGateWhichAnswersUnpaid() {
        GameStage menu = MainMenuTest.entry(0);
        assertEquals("no save: the intro starts at once", 10, menu.state);
        GameScreen.instance.frameDelay = 5;
        waitFor("the first dialog", () -> menu.battlePhase == 5);
        screen();
        playIntro(menu);
        waitFor("the main menu", () -> GameScreen.instance.state == 2 && GameScreen.instance.menuScreen.state == 3);
        // After the unpaid gate the game is back at the main menu, still locked, with no "active"
        // store written.
        assertEquals("/1.sms", GameScreen.instance.renderer.script);
        assertFalse(GameScreen.instance.unlocked);
        assertFalse(GameUtil.recordExists("active"));
    }

    @Test
    public void b_aSaveAsksBeforeItIsOverwritten() throws Exception {
        // An empty "QSJ" store is enough for entry 0 to ask first (state 12). SOFT_RIGHT returns
        // to the menu, and FIRE goes on into the intro (state 10).
        RecordStore.openRecordStore("QSJ", true).closeRecordStore();
        GameStage menu = MainMenuTest.entry(0);
        assertEquals(12, menu.state);
        press(SOFT_RIGHT);
        assertEquals(3, menu.state);
        MainMenuTest.entry(0);
        press(FIRE);
        assertEquals(10, menu.state);
    }

    @Test
    public void c_paidGateStartsTheFirstSceneWithHero13() {
        newGame(true);
        assertTrue(GameScreen.instance.unlocked);
        assertTrue(GameUtil.recordExists("active"));
        assertFalse("the old save is gone", GameUtil.recordExists("QSJ"));
        assertEquals(39, SaveData.sceneId);
        assertEquals(598, SaveData.money);
        PlayerActor hero = SaveData.heroes[0];
        assertEquals(13, hero.id);
        assertEquals(120, hero.x);
        assertEquals(200, hero.y);
        screen();
    }

    @Test
    public void d_theHeroWalksUntilAWallStopsHim() {
        PlayerActor hero = SaveData.heroes[0];
        int x = hero.x;
        // Walking left changes x and sets direction to 2.
        hold(LEFT, 6);
        assertTrue("an open path lets him walk", hero.x < x);
        assertEquals(2, hero.direction);
        screen();
        // The upward walk is long enough to reach the wall row. Five more frames pushing up then
        // leave y unchanged.
        hold(UP, 60);
        assertTrue("the wall row at the top stops him", hero.y >= 24 && hero.y < 60);
        int y = hero.y;
        hold(UP, 5);
        assertEquals(y, hero.y);
    }

    @Test
    public void e_aPointOnTheFarEdgeOfWholeCellsIsOffTheMap() {
        // An empty 200x200 grid: a box whose corner lies at x = 200 or y = 200 counts as
        // intersecting, so points on the far edge are off the map.
        CollisionGrid grid = new CollisionGrid(200, 200, new Rect[0]);
        assertTrue(grid.intersects(200, 50, 8, 8)); // not the cell below
        assertTrue(grid.intersects(50, 200, 8, 8));
        assertTrue(grid.intersects(200, 150, 8, 8)); // not past the last cell
    }

    @Test
    public void f_dialogsKeepTheLastCharacterAndForgetTheLastChoice() {
        Font font = Collision.defaultFont;
        String text = "\u4f60\u597d\u5171\u5de5";
        // Wrapping at one pixel less than the full width splits the text, but joining the lines
        // must give back every character.
        assertEquals(text, String.join("", TextWrap.wrapText(text, font.stringWidth(text) - 1, font)));
        TextDialog dialog = new TextDialog();
        dialog.init(3);
        dialog.setChoices(new String[] {"a", "b", "c"});
        // Two DOWN presses move the selection to 2. Setting a one-choice list must reset it to 0
        // rather than leave it out of range.
        dialog.handleKey(DOWN);
        dialog.handleKey(DOWN);
        dialog.setChoices(new String[] {"a"});
        assertEquals(0, dialog.selected);
    }
}
