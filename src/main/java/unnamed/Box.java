/*
 * Map chest object that draws one of two side-by-side frames from a sheet and exposes a hit
 * rectangle. load must run before draw, because it fetches the image and derives width, height and
 * bounds from it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Box extends Entity
{
    public Rect bounds;
    public short chestId;
    public byte frame;
    public byte style;
    public short[] itemIds;
    private Image image;

    public final Rect getBounds()
    {
        return this.bounds;
    }

    /**
     * bounds takes x and y at this moment, and setPosition does not move it afterwards.
     */
    private void createBounds()
    {
        this.bounds = new Rect(this.x, this.y, this.width, this.height);
    }

    public final void draw(Graphics graphics)
    {
    	int trans = 0;
    	
        // Styles 0 to 3 each pick a transform code to pass on, and any other style keeps 0.
        switch (this.style)
        {
            case 0:
                trans = 3;
                break;
            case 1:
            	trans = 0;
                break;
            case 2:
                trans = 5;
                break;
            case 3:
                trans = 6;
        }
        
        Collision.drawImageRegion(graphics, this.image, this.frame * this.width, 0, this.width, this.height, trans, this.x, this.y, 20);
    }

    public final void load()
    {
        this.image = GameUtil.loadImage("/sys/box.png");
        // The sheet holds two frames side by side, so each frame is half the image width. In draw,
        // frame times width gives the source x.
        this.width = (short)(this.image.getWidth() / 2);
        this.height = (short)this.image.getHeight();
        this.createBounds();
    }

    public final void setPosition(int x, int y)
    {
        this.x = (short)x;
        this.y = (short)y;
    }

    public final void release()
    {
        this.image = null;
    }
}
