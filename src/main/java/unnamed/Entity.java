/*
 * Common base for placed map objects. It holds shared position, size and flags, and declares the
 * load, draw, bounds, position and release steps that each subclass supplies.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Entity
{
    public short x;
    public short y;
    public short width;
    public short height;
    public byte kind;
    public short id;
    public boolean visible;

    protected Entity()
    {
        // Objects start shown until a caller clears this.
        this.visible = true;
    }

    public abstract void draw(Graphics graphics);

    public abstract void load();

    public abstract Rect getBounds();

    public abstract void setPosition(final int xpos, final int ypos);

    public abstract void release();
}
