/*
 * Plays the memory game that the old man of scene 39 starts. Both tests share one paid new game,
 * set up in firstScene, and run in name order. play() talks to him, pages through his lines,
 * passes the intro panel and waits while the positions flash until the pick stage (stage 3)
 * begins. In stage 4, result 2 is a win and result 1 a loss. The win must pay 200 gold; the loss
 * must leave the money unchanged and set branchMode to 1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.*;
import static unnamed.WorldScriptTest.finishScript;
import static unnamed.WorldScriptTest.place;
import static unnamed.WorldScriptTest.waitForText;
import static unnamed.WorldScriptTest.world;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The old man of scene 39 (tools/resources.py quests()): opcode 31 starts the memory game, 32/33 branch on it */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MemoryGameTest {

    @BeforeClass
    public static void firstScene() {
        newGame(true);
        GameScreen.instance.frameDelay = 10;
    }

    /** talks to him, reads the intro panel, watches the positions flash and waits for the turn to pick */
    static MemoryGame play() {
        place(180, 426, 1);
        press(FIRE);
        waitFor("his line", () -> world().subState == 2);
        press(FIRE);
        press(FIRE);
        waitFor("the game", () -> world().subState == 8);
        MemoryGame game = world().memoryGame;
        assertEquals(1, game.stage);
        screen(); // the intro panel
        // Waits until the intro timer reaches 30 before FIRE is pressed to leave the panel.
        waitFor("the intro to stay a while", () -> game.timer >= 30);
        press(FIRE);
        waitFor("the first position to flash", () -> game.stage == 2 && game.step >= 0);
        waitFor("the turn to pick", () -> game.stage == 3);
        screen();
        return game;
    }

    @Test
    public void a_winTakesTheRewardBranch() {
        int money = SaveData.money;
        MemoryGame game = play();
        assertEquals(4, game.sequenceLength);
        for (int i = 0; i < game.sequenceLength; i++) {
            // RIGHT steps the cursor until it rests on the position the sequence expects, then
            // FIRE picks it.
            while (game.cursor != game.sequence[i]) {
                press(RIGHT);
            }
            press(FIRE);
        }
        waitFor("the win", () -> game.stage == 4 && game.result == 2);
        frames(5);
        screen(); // the particle ring
        press(FIRE);
        waitFor("his praise", () -> world().subState == 2 && world().dialogBox.text.endsWith("\u597d\u8bb0\u6027\uff01\u8fd9\u4e9b\u62ff\u53bb\u3002"));
        press(FIRE);
        press(FIRE);
        waitForText("\u83b7\u5f97\u91d1\u5e01\uff1a200");
        finishScript();
        assertEquals(money + 200, SaveData.money);
    }

    @Test
    public void b_lossAfterThreeWrongPicksTakesNoReward() {
        int money = SaveData.money;
        MemoryGame game = play();
        // Moves the cursor off the first correct position, so every pick in the loop below is
        // wrong.
        while (game.cursor == game.sequence[0]) {
            press(LEFT);
        }
        for (int i = 0; i < 3; i++) {
            // Lives drop from 2 to 1 to 0 before each wrong pick, and the third wrong pick ends
            // the game.
            assertEquals(2 - i, game.lives); // two spare chances
            press(FIRE);
        }
        waitFor("the loss", () -> game.stage == 4 && game.result == 1);
        screen(); // 你失败了
        press(FIRE);
        waitForText("\u518d\u63a5\u518d\u5389\u3002");
        finishScript();
        assertEquals(1, world().branchMode);
        assertEquals(money, SaveData.money);
    }
}
