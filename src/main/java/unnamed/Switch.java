/*
 * A switch entity drawn as one frame of a horizontal strip image chosen by variant. load fixes its
 * collision bounds from its position and size at that moment.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Switch extends Entity {
   public short switchId;
   private Image image;
   public Rect bounds;
   public static byte STATE_OFF = 0;
   public static byte STATE_ON = 1;
   public MapInfo event;
   public byte variant;
   public byte frame;

   public final Rect getBounds() {
      return this.bounds;
   }

   public final void draw(Graphics graphics) {
      // The frame picks the source x: frame 1 with width 16 reads from x 16.
      Collision.drawImageRegion(graphics, this.image, this.frame * this.width, 0, this.width, this.height, 0, this.x, this.y, 20);
   }

   public final void load() {
      this.image = GameUtil.loadImage("/sys/switch" + this.variant + ".png");
      this.bounds = new Rect(this.x, this.y, this.width, this.height);
   }

   /**
    * Moving the switch after load does not move bounds, which keeps the position load saw.
    */
   public final void setPosition(int x, int y) {
      this.x = (short)x;
      this.y = (short)y;
   }

   public final void release() {
      this.image = null;
   }
}
