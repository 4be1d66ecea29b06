/*
 * Drives the title menu through GameStage: entry() brings the cursor to a menu id with UP or DOWN
 * and presses FIRE. Each test checks the state the entry opens and that SOFT_RIGHT returns to
 * state 3, the menu itself.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.Test;

public class MainMenuTest {

    static GameStage entry(int id) {
        GameStage menu = toMenu();
        // Moves up or down only as far as needed, so it works from whatever entry the cursor is
        // on.
        while (menu.menuId > id) {
            press(UP);
        }
        while (menu.menuId < id) {
            press(DOWN);
        }
        press(FIRE);
        screen();
        return menu;
    }

    @Test
    public void musicEntryTogglesTheMusic() {
        GameStage menu = entry(2);
        assertEquals(5, menu.state);
        // Two FIRE presses toggle the music twice, which brings it back to its starting value.
        boolean before = GameScreen.instance.musicOn;
        press(FIRE);
        assertEquals(!before, GameScreen.instance.musicOn);
        screen();
        press(FIRE);
        assertEquals(before, GameScreen.instance.musicOn);
        press(SOFT_RIGHT);
        assertEquals(3, menu.state);
    }

    @Test
    public void helpScrollsAndGoesBack() {
        GameStage menu = entry(3);
        assertEquals(4, menu.state);
        assertTrue(menu.helpLines.length > menu.linesPerPage);
        press(UP); // the top stays the top
        assertEquals(0, menu.startLine);
        press(DOWN);
        press(DOWN);
        assertEquals(2, menu.startLine);
        // Presses past the end stop the view at the last full page.
        for (int i = 0; i < menu.helpLines.length + 5; i++) {
            press(DOWN);
        }
        assertEquals(menu.helpLines.length - menu.linesPerPage, menu.startLine);
        press(SOFT_RIGHT);
        assertEquals(3, menu.state);
    }

    @Test
    public void creditsShowAndGoBack() {
        GameStage menu = entry(4);
        assertEquals(9, menu.state);
        assertNotNull(menu.creditsLines);
        press(DOWN); // a text shorter than a page does not scroll
        assertEquals(0, menu.startLine);
        press(SOFT_RIGHT);
        assertEquals(3, menu.state);
    }

    @Test
    public void continueWithoutSaveStaysInMenu() {
        GameStage menu = entry(1);
        // With no "QSJ" store, continuing does nothing: the menu stays in state 3 and the screen
        // in state 2.
        assertFalse(GameUtil.recordExists("QSJ"));
        assertEquals(3, menu.state);
        assertEquals(2, GameScreen.instance.state);
    }
}
