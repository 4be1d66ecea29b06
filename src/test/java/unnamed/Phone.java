package unnamed;

import static org.junit.Assert.fail;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator's headless phone, in this JVM, and drives it by its keys. */
public final class Phone {

    /**
     * These codes go straight to GameScreen.keyPressed, so they must match the codes the game
     * checks.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    public interface Condition {
        boolean holds();
    }

    /**
     * Headless.main runs once per JVM. All test classes drive the same game, and its state carries
     * over from class to class.
     */
    private static boolean started;

    /** starts the game once per JVM and waits for its first screen */
    public static GameScreen start() {
        if (!started) {
            started = true;
            Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320",
                    "com.dranefen.main.GameMIDlet"});
        }
        // Waits until the instance exists and its state has moved off 0.
        waitFor("the game screen", () -> GameScreen.instance != null && GameScreen.instance.state != 0);
        return GameScreen.instance;
    }

    /** from a fresh start: through the logos, answers the music prompt with FIRE, waits for the menu */
    public static GameStage toMenu() {
        start();
        waitFor("the music prompt", () -> GameScreen.instance.state == 2
                || (GameScreen.instance.logoScreen != null && GameScreen.instance.logoScreen.stage == 1));
        // Later calls usually find the game already in state 2. FIRE answers the prompt only while
        // the state is 1.
        if (GameScreen.instance.state == 1) {
            press(FIRE);
        }
        // Also waits for the slide and the input lock to end, so the caller's first key reaches a
        // settled menu.
        waitFor("the main menu", () -> GameScreen.instance.state == 2 && GameScreen.instance.menuScreen.state == 3
                && !GameScreen.instance.menuScreen.isSliding && !GameScreen.instance.menuScreen.isInputLocked);
        return GameScreen.instance.menuScreen;
    }

    /** New game from the menu, through the intro to the purchase gate; paid opens the first scene */
    public static void newGame(boolean paid) {
        start();
        GameStage menu = GameScreen.instance.menuScreen;
        // If the intro is already running (menu state 10, as after entry(0)), the menu is skipped.
        // Otherwise entry 0 is chosen, and the overwrite question (12) is answered yes.
        if (GameScreen.instance.state != 2 || menu.state != 10) {
            menu = toMenu();
            while (menu.menuId > 0) {
                press(UP);
            }
            press(FIRE);
            if (menu.state == 12) {
                press(FIRE); // overwrite the old save
            }
        }
        GameScreen.instance.frameDelay = 5;
        if (paid) {
            // Must be set before the intro reaches the purchase gate, which reads the answer.
            GameScreen.instance.renderer.answerPaid();
        }
        playIntro(menu);
        if (paid) {
            waitFor("the first scene", () -> GameScreen.instance.state == 3 && GameScreen.instance.gameScene.sceneReady
                    && GameScreen.instance.gameScene.gameState == 2);
        } else {
            waitFor("the main menu", () -> GameScreen.instance.state == 2 && GameScreen.instance.menuScreen.state == 3);
        }
        // Sets the default frame delay back for the caller.
        GameScreen.instance.frameDelay = 50;
    }

    /** advances every dialog of the intro with FIRE until the intro hands over */
    public static void playIntro(GameStage menu) {
        // The intro gets 120 seconds, longer than the 30 that waitFor allows.
        long end = System.currentTimeMillis() + 120000;
        while (menu.state == 10 && menu.battlePhase != 0) {
            if (System.currentTimeMillis() > end) {
                fail("the intro did not end");
            }
            // FIRE is sent only while battlePhase is 5, the dialog wait, as a press without a
            // release. The state is checked again after every frame.
            if (menu.battlePhase == 5) {
                onEventThread(() -> GameScreen.instance.keyPressed(FIRE));
            }
            frames(1);
        }
    }

    /** presses and releases a key on the phone's event thread, as the phone delivers keys: never in the middle of a paint */
    public static void press(int key) {
        onEventThread(() -> {
            GameScreen.instance.keyPressed(key);
            GameScreen.instance.keyReleased(key);
        });
        frames(1);
    }

    /**
     * The key stays down for frameCount frames, then is released and given one more frame.
     */
    public static void hold(int key, int frameCount) {
        onEventThread(() -> GameScreen.instance.keyPressed(key));
        frames(frameCount);
        onEventThread(() -> GameScreen.instance.keyReleased(key));
        frames(1);
    }

    /**
     * callSerially runs the keys on the display's event thread. The result of await is ignored, so
     * a stuck event thread costs up to 5 seconds but does not fail the test.
     */
    static void onEventThread(Runnable keys) {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        javax.microedition.lcdui.Display.getDisplay(com.dranefen.main.GameMIDlet.instance).callSerially(() -> {
            keys.run();
            done.countDown();
        });
        try {
            done.await(5, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
    }

    /** lets the game's own thread run about n frames */
    public static void frames(int n) {
        try {
            // Sleeps n * (frameDelay + 5) ms. With frameDelay 50, frames(5) sleeps 275 ms. The
            // cast to long keeps the product from overflowing int.
            Thread.sleep((long) n * (GameScreen.instance.frameDelay + 5));
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
    }

    public static void waitFor(String what, Condition condition) {
        // Polls every 10 ms for up to 30 seconds. The condition reads game fields from the test
        // thread while the game runs.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /** paints the current screen as the phone does, beside the game's own thread */
    public static Image screen() {
        // 240 by 320 matches the device size passed to Headless in start().
        Image image = Image.createImage(240, 320);
        GameScreen.instance.paint(image.getGraphics());
        return image;
    }

    /** the colour of one pixel of a painted screen */
    public static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte so callers can compare plain 0xRRGGBB values.
        return rgb[0] & 0xFFFFFF;
    }
}
