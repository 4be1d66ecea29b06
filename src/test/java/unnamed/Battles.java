package unnamed;

import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

/** steps the battle tests share: the way into the battle scene, keys held until something happens */
public final class Battles {

    /** a paid new game, then down and right into scene 39's corner, whose event leads to scene 40 */
    public static GameScene toBattleScene() {
        newGame(true);
        GameScreen.instance.frameDelay = 5;
        PlayerActor hero = SaveData.heroes[0];
        holdUntil(DOWN, "the bottom of scene 39", () -> hero.y >= 420);
        holdUntil(RIGHT, "the way to scene 40", () -> SaveData.camp == 40);
        GameScene scene = GameScreen.instance.battleScreen;
        waitFor("scene 40", () -> scene.sceneReady && scene.gameState == 2 && scene.subState == 1 && !scene.inScript);
        return scene;
    }

    public static void holdUntil(int key, String what, Condition condition) {
        GameScreen.instance.keyPressed(key);
        try {
            waitFor(what, condition);
        } finally {
            GameScreen.instance.keyReleased(key);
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

    /** from a hero's turn: opens the commands and picks the nth (0 attack, 1 skill, 2 item, 3 auto, 4 flee) */
    public static void command(BattleScene battle, int index) {
        waitFor("the hero's turn", () -> battle.phase == 0);
        press(FIRE);
        waitFor("the commands", () -> battle.phase == 1 && battle.menuMode == 0);
        for (int i = 0; battle.menuIndex < index; i++) {
            assertTrue("command " + index, i < 5);
            press(RIGHT);
        }
        press(FIRE);
    }
}
