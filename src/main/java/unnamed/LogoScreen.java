/*
 * Runs the start-up sequence: two logos shown in turn on a white screen, then a black prompt with
 * two choices in the bottom corners. tick advances a frame counter and moves from stage 0 to stage
 * 1. paint draws whichever stage is current. handleKey sets GameScreen.instance.musicOn from the
 * chosen answer and opens the menu.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LogoScreen {

    public Image firstLogo;
    public Image secondLogo;
    public int frameCount;
    public byte stage;



    private void loadImages() {
        this.firstLogo = GameUtil.loadImage("/logo/logo2.png");
        this.secondLogo = GameUtil.loadImage("/logo/logo.png");
        this.stage = 0;
    }

    public LogoScreen() {
        loadImages();
    }


    /**
     * After 41 ticks in stage 0, the screen moves to stage 1 and both logo images are released;
     * tick leaves stage 1 unchanged.
     */
    public final void tick() {
        if (stage == 0) {
            frameCount++;
            if (frameCount > 40) {
                stage = 1;
                frameCount = 0;
                this.secondLogo = null;
                this.firstLogo = null;
            }
        }
    }

    public final void paint(Graphics g) {
        if (stage == 0) {
            // Frames 0 to 19 show the image from logo2.png and frames 20 to 40 the one from
            // logo.png, each centred (anchor 3) at 120, 160 over a 240 by 320 fill.
            if (frameCount < 20) {
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, 240, 320);
                g.drawImage(this.firstLogo, 120, 160, 3);
            } else {
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, 240, 320);
                g.drawImage(this.secondLogo, 120, 160, 3);
            }
        } else {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.setColor(0xFFFFFF);
            // The anchors centre the prompt on its point by its top edge, and pin the two labels
            // to the bottom-left and bottom-right corners.
            g.drawString("\u662f\u5426\u5f00\u542f\u97f3\u4e50", 120, 160, 17);
            g.drawString("\u662f", 0, 320, 36);
            g.drawString("\u5426", 240, 320, 40);
        }
    }

    public final void handleKey(int key) {
        int code = ActionMapper.mapKey(key);
        if (stage == 0) {
            synchronized(this) {

            }
        } else {
            // Keys only act in stage 1. FIRE or keyCodes[5] turns music on, keyCodes[6] turns it
            // off, and any other key does nothing.
            if (code == Canvas.FIRE || code == ActionMapper.keyCodes[5]) {
                GameScreen.instance.musicOn = true;
                GameScreen.instance.showMenu();
            } else if (code == ActionMapper.keyCodes[6]) {
                GameScreen.instance.musicOn = false;
                GameScreen.instance.showMenu();
            }
        }
    }
}
