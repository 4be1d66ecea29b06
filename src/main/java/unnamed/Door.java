/*
 * Map door that draws one horizontal frame of a per-variant sheet and exposes a hit rectangle.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Door extends Entity
{
    public byte frameIndex;
    public byte variant;
    public short doorId;
    public Rect bounds;
    private Image image;
    public static byte STATE_CLOSED;
    public static byte STATE_OPEN;

    public final Rect getBounds()
    {
        return this.bounds;
    }

    public final void draw(Graphics graphics)
    {
        Collision.drawImageRegion(graphics, this.image, this.frameIndex * this.width, 0, this.width, this.height, 0, this.x, this.y, 20);
    }

    public final void load()
    {
        // variant must be set before load because it picks the file; variant 2 loads
        // /sys/door2.png. width and height are not set here, so bounds uses whatever values were
        // given earlier.
        this.image = GameUtil.loadImage("/sys/door" + this.variant + ".png");
        this.bounds = new Rect(this.x, this.y, this.width, this.height);
    }

    public final void setPosition(int xpos, int ypos)
    {
        this.x = (short)xpos;
        this.y = (short)ypos;
    }

    public final void release()
    {
        this.image = null;
    }

    static
    {
        Door.STATE_CLOSED = 0;
        Door.STATE_OPEN = 1;
    }
}
