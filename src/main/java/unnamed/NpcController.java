package unnamed;

import javax.microedition.lcdui.Graphics;

/** a map sprite placed by the map's tag 8; it has no image of its own */
public final class NpcController extends Entity {
    public byte animDelay;
    public short moveInterval;
    public boolean frozen;
    public byte pauseBase;

    public final void draw(Graphics graphics) {
    }

    public final void load() {
    }

    public final Rect getBounds() {
        return new Rect(x, y, width, height);
    }

    public final void setPosition(int xpos, int ypos) {
        x = (short) xpos;
        y = (short) ypos;
    }

    public final void release() {
    }
}
