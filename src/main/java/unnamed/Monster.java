/*
 * Loads a monster's sprite and animation from a resource numbered by monsterId, then parses its
 * name, level, ten stats and up to four item drops from the sprite's extra data. draw renders it
 * each frame and, once die has been called, makes it flicker for a short time before hiding the
 * animation. load must run before draw, because draw uses the animator that load creates.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Monster {
   private SpriteData sprite;
   public byte monsterId;
   public String name;
   public short level;
   public short[] stats;
   public short[] dropIds;
   public short[] dropRates;
   public AnimationPlayer animator;
   public short posX;
   public short posY;
   public int offsetX;
   public int offsetY;
   public boolean dying;
   public int dyingTimer;
   public int state;
   public int dieTimer;

   public Monster(byte monsterId) {
      this.monsterId = monsterId;
   }

   public final void load() {
      this.sprite = new SpriteData(1, "/monster/monster" + this.monsterId + ".bin", "/monster/", (byte)2);
      this.animator = new AnimationPlayer(this.sprite);
      this.animator.setAnimation(0, 0);
      this.stats = new short[10];
      ByteReader reader = new ByteReader(this.sprite.extraData);
      this.name = reader.readString();
      this.level = reader.readShort();

      int i;
      for(i = 0; i < 10; ++i) {
         this.stats[i] = reader.readShort();
      }

      // Each drop slot holds two shorts, an id and a rate. An id of 0 marks an empty slot, but its
      // rate is still read so that the following slots stay aligned. If all four slots are empty,
      // dropIds and dropRates stay null.
      for(i = 0; i < 4; ++i) {
         short dropId;
         if((dropId = reader.readShort()) != 0) {
            this.dropIds = Collision.appendShort(this.dropIds, dropId);
            this.dropRates = Collision.appendShort(this.dropRates, reader.readShort());
         } else {
            reader.readShort();
         }
      }

   }

   public final void draw(Graphics graphics) {
      if(!this.dying) {
         this.animator.draw(graphics, this.offsetX, this.offsetY);
      } else {
         // While dying, frames where the counter is a multiple of 3 are not drawn: 1 and 2 are
         // drawn, 3 is skipped, and so on. On frame 15 the flicker ends and the animation is
         // hidden.
         ++this.dyingTimer;
         if(this.dyingTimer < 15) {
            if(this.dyingTimer % 3 > 0) {
               this.animator.draw(graphics, this.offsetX, this.offsetY);
            }
         } else {
            this.dying = false;
            this.animator.visible = false;
         }

      }
   }

   public final void die() {
      this.dying = true;
   }
}
