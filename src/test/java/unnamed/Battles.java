package unnamed;

import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

/** steps the battle tests share: the way into the battle scene, keys held until something happens */
public final class Battles {

    /** a paid new game, then down into scene 39's bottom left corner, whose event leads to scene 41 */
    public static GameScene toBattleScene() {
        newGame(true);
        GameScreen.instance.frameDelay = 5;
        // Puts the hero above the corner so that holding DOWN walks into the event.
        WorldScriptTest.place(12, 400, 1);
        holdUntil(DOWN, "the way to scene 41", () -> SaveData.sceneId == 41);
        GameScene scene = GameScreen.instance.gameScene;
        waitFor("scene 41", () -> scene.sceneReady && scene.gameState == 2 && scene.subState == 1 && !scene.inScript);
        return scene;
    }

    public static void holdUntil(int key, String what, Condition condition) {
        // The key is released in finally so a timeout never leaves it held for later steps; one
        // more frame lets the release be seen.
        onEventThread(() -> GameScreen.instance.keyPressed(key));
        try {
            waitFor(what, condition);
        } finally {
            onEventThread(() -> GameScreen.instance.keyReleased(key));
        }
        frames(1);
    }

    /** waits for the battle screen that the flashes open, loaded */
    public static BattleScene loadedBattle(GameScene scene) {
        waitFor("the battle", () -> scene.subState == 4 && scene.battleScene != null);
        BattleScene battle = scene.battleScene;
        screen(); // the loading bar, or the battle if it has loaded already
        waitFor("the loaded battle", () -> battle.state == 1);
        return battle;
    }

    /** attacks until the last monster falls, then FIRE through the result pages, which it returns, back to the map */
    public static String[] win(GameScene scene, BattleScene battle) {
        attackUntil(battle, 4, "the result pages", 60);
        screen();
        String[] pages = battle.resultLines;
        for (int i = 0; i < pages.length; i++) {
            press(FIRE);
        }
        waitFor("the map", () -> scene.battleScene == null && scene.subState == 1);
        return pages;
    }

    /** attacks on each of the hero's turns until the battle reaches the phase (4 won, 5 the hero fell) */
    public static void attackUntil(BattleScene battle, int phase, String what, int rounds) {
        // Bounded by rounds, so a battle that never ends fails instead of hanging.
        for (int i = 0; battle.phase != phase; i++) {
            assertTrue(what + " within " + rounds + " rounds", i < rounds);
            // Waits for either state, so the loop ends without another press once the phase is
            // reached.
            waitFor("a turn or " + what, () -> battle.phase == 0 || battle.phase == phase);
            if (battle.phase == 0) {
                command(battle, 0);
                press(FIRE);
            }
        }
    }

    /** from a hero's turn: opens the commands and picks the nth (0 attack, 1 skill, 2 item, 3 auto, 4 flee) */
    public static void command(BattleScene battle, int index) {
        waitFor("the hero's turn", () -> battle.phase == 0);
        press(FIRE);
        waitFor("the commands", () -> battle.phase == 1 && battle.menuMode == 0);
        // Only RIGHT is pressed, so the cursor must start at or before the wanted command; more
        // than five presses fails.
        for (int i = 0; battle.menuIndex < index; i++) {
            assertTrue("command " + index, i < 5);
            press(RIGHT);
        }
        press(FIRE);
    }
}
