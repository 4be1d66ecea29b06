package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import com.dranefen.main.GameMIDlet;

/** each class runs in a JVM of its own (surefire reuseForks=false): this one starts the phone and ends the MIDlet */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LaunchTest {

    /**
     * Name order runs this test first in the JVM; the exit test has to come last because it ends
     * the MIDlet.
     */
    @Test
    public void launchShowsLogosThenPromptThenMenu() {
        GameScreen game = start();
        assertEquals(1, game.state);
        assertEquals(0xFFFFFF, pixel(screen(), 5, 5)); // the logos on white
        waitFor("the music prompt", () -> game.logoScreen.stage == 1);
        assertEquals(0x000000, pixel(screen(), 5, 5));
        press(UP); // not an answer: the prompt stays
        assertEquals(1, game.state);
        press(FIRE);
        assertTrue("yes turns the music on", game.musicOn);
        GameStage menu = toMenu();
        screen();
        assertEquals(0, menu.menuId);
        press(UP); // already at the top
        assertEquals(0, menu.menuId);
        // Six presses from the top stop at the sixth entry, so this menu does not wrap.
        for (int i = 1; i <= 6; i++) {
            press(DOWN);
        }
        assertEquals(5, menu.menuId);
        press(UP);
        assertEquals(4, menu.menuId);
    }

    @Test
    public void theExitEntryAsksThenEndsTheMidlet() {
        GameStage menu = MainMenuTest.entry(5);
        assertEquals(11, menu.state);
        press(SOFT_RIGHT);
        assertEquals(3, menu.state);
        MainMenuTest.entry(5);
        press(FIRE);
        // Passes once the bridge no longer reports this MIDlet as the current one.
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != GameMIDlet.instance);
    }
}
