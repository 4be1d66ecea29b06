/*
 * Stand-in for the SMS billing screen that unlocks the full game. It is not a
 * billing service: it shows the purchase screen and always answers unpaid
 * (GameScreen.resumeMenu). Only a test's own call to answerPaid() makes the next
 * purchase answer paid (GameScreen.onSuccess).
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class MessageScreen extends Canvas implements Runnable {

    private final MIDlet midlet;
    private final GameScreen game;
    public String script;
    private boolean paid;

    public MessageScreen(MIDlet midlet, GameScreen game, int leftSoftKey, int rightSoftKey, int width, int height) {
        this.midlet = midlet;
        this.game = game;
        setFullScreenMode(true);
    }

    public void loadScript(String path, int index) {
        script = path;
        Display display = Display.getDisplay(midlet);
        display.setCurrent(this);
        display.callSerially(this);
    }

    /** The purchase ends unpaid, unless a test asked for paid. */
    public void run() {
        if (paid) {
            paid = false;
            game.onSuccess();
        } else {
            game.resumeMenu();
        }
    }

    /** For tests only: the next purchase ends paid. */
    public void answerPaid() {
        paid = true;
    }

    protected void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xFFFFFF);
        g.drawString("\u77ed\u4fe1\u8ba1\u8d39", getWidth() / 2, getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
    }
}
