/*
 * Animates a set of particle images in one of two modes, moving and drawing every particle on each
 * draw call. Mode 0, built by the first constructor, spawns particles inside a rectangle placed
 * around the origin according to layout. These particles travel in straight lines and respawn
 * whenever they leave a clip rectangle. Mode 1, built by the second constructor, stores each
 * particle as an angle and a distance from the origin, so particles move outward along rays and
 * respawn once they pass maxDistance. positions and velocities each hold two entries per particle.
 * hitCounts counts respawns, and together with maxHits it decides when a particle stops being
 * drawn.
 */
package unnamed;

import com.dranefen.main.GameMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ParticleSystem {
   public short count;
   public short width;
   public short height;
   public short maxSpeedX;
   public byte maxSpeedY;
   public int[] positions;
   public short[] velocities;
   public Image[] frames;
   public byte[] frameIndex;
   public byte[] hitCounts;
   public byte maxHits;
   /**
    * In mode 0, radius is passed to randomInt for each velocity component and is also pulled in
    * from the clip rectangle's right and bottom edges.
    */
   public byte radius;
   public Rect spawnArea;
   public Rect clipArea;
   public byte layout;
   public byte mode;
   public byte minSpeedX;
   public byte minSpeedY;
   public short minAngle;
   public short maxAngle;
   public short maxDistance;
   public short originX;
   public short originY;

   /**
    * Mode 0 constructor. maxHits starts at 0, so particles keep respawning until setMaxHits is
    * called.
    */
   public ParticleSystem(Image[] frames, int count, int width, int height, int originX, int originY, byte layout, byte radius) {
      this.count = (short)count;
      this.width = (short)width;
      this.height = (short)height;
      this.frames = frames;
      this.layout = layout;
      this.radius = radius;
      this.originX = (short)originX;
      this.originY = (short)originY;
      this.spawnArea = new Rect();
      this.clipArea = new Rect();
      this.mode = 0;
      this.initParticles();
   }

   /**
    * Mode 1 constructor. It does not create spawnArea or clipArea, and mode 1 never reads them.
    */
   public ParticleSystem(Image[] frames, int count, int originX, int originY, int minAngle, int maxAngle, int maxDistance, int maxSpeedX, int maxSpeedY) {
      this.frames = frames;
      this.count = (short)count;
      this.originX = (short)originX;
      this.originY = (short)originY;
      this.minAngle = (short)minAngle;
      this.maxAngle = (short)maxAngle;
      this.maxDistance = (short)maxDistance;
      this.maxSpeedY = (byte)maxSpeedY;
      this.maxSpeedX = (short)maxSpeedX;
      this.mode = 1;
      this.initParticles();
   }

   public ParticleSystem() {
   }

   private void initParticles() {
      int index;
      if(this.mode == 0) {
         // layoutAreas and computeSpeeds must run first, because spawning reads spawnArea and the
         // minimum speeds they set.
         this.layoutAreas();
         this.computeSpeeds();
         this.positions = new int[this.count * 2];
         this.velocities = new short[this.count * 2];
         this.frameIndex = new byte[this.count];
         this.hitCounts = new byte[this.count];

         for(index = 0; index < this.count; ++index) {
            this.hitCounts[index] = 0;
            this.frameIndex[index] = (byte)GameUtil.randomInt(this.frames.length);
            this.positions[index * 2 + 0] = GameUtil.randomInt(this.spawnArea.x, this.spawnArea.x + this.spawnArea.width);
            this.positions[index * 2 + 1] = GameUtil.randomInt(this.spawnArea.y, this.spawnArea.y + this.spawnArea.height);
            // Each component is a randomInt(radius) value plus the layout's minimum speed, cast
            // through byte.
            this.velocities[index * 2 + 0] = (short)(byte)(GameUtil.randomInt(this.radius) + this.minSpeedX);
            this.velocities[index * 2 + 1] = (short)(byte)(GameUtil.randomInt(this.radius) + this.minSpeedY);

            // Rerolls until at least one component is nonzero, so no particle is left standing
            // still.
            while(this.velocities[index * 2 + 0] == 0 && this.velocities[index * 2 + 1] == 0) {
               this.velocities[index * 2 + 0] = (short)(byte)(GameUtil.randomInt(this.radius) + this.minSpeedX);
               this.velocities[index * 2 + 1] = (short)(byte)(GameUtil.randomInt(this.radius) + this.minSpeedY);
            }
         }
      } else if(this.mode == 1) {
         this.positions = new int[this.count * 2];
         this.velocities = new short[this.count * 2];
         this.frameIndex = new byte[this.count];
         this.hitCounts = new byte[this.count];

         for(index = 0; index < this.count; ++index) {
            this.hitCounts[index] = 0;
            this.frameIndex[index] = (byte)GameUtil.randomInt(this.frames.length);
            // In mode 1 the first slot holds an angle from [minAngle, maxAngle] and the second a
            // starting distance drawn with randomInt(maxDistance / 4). For example, maxDistance 80
            // gives randomInt(20).
            this.positions[index * 2 + 0] = GameUtil.randomInt(this.minAngle, this.maxAngle);
            this.positions[index * 2 + 1] = GameUtil.randomInt(this.maxDistance / 4);
            this.velocities[index * 2 + 0] = (short)GameUtil.randomInt(1, this.maxSpeedX);
            this.velocities[index * 2 + 1] = (short)GameUtil.randomInt(1, this.maxSpeedY);
         }
      }

   }

   public final void draw(Graphics graphics) {
      int index = 0;

      while(index < this.count) {
         // A particle is moved and drawn only while its respawn count is below maxHits, and a
         // maxHits of 0 means unlimited. Anchor 20 is TOP|LEFT in the MIDP Graphics constants.
         if(this.hitCounts[index] < this.maxHits || this.maxHits == 0) {
            if(this.mode == 0) {
               this.positions[index * 2 + 0] += this.velocities[index * 2 + 0];
               this.positions[index * 2 + 1] += this.velocities[index * 2 + 1];
               graphics.drawImage(this.frames[this.frameIndex[index]], this.positions[index * 2 + 0], this.positions[index * 2 + 1], 20);
            } else if(this.mode == 1) {
               this.positions[index * 2 + 0] += this.velocities[index * 2 + 0];
               this.positions[index * 2 + 1] += this.velocities[index * 2 + 1];
               // in this mode a position holds an angle and a distance from the origin; the trig values are 8-bit fixed point
               int drawX = this.originX + (this.positions[index * 2 + 1] * GameUtil.cos(this.positions[index * 2 + 0]) >> 8);
               int drawY = this.originY + (this.positions[index * 2 + 1] * GameUtil.sin(this.positions[index * 2 + 0]) >> 8);
               graphics.drawImage(this.frames[this.frameIndex[index]], drawX, drawY, 20);
            }
         }

         if(this.mode == 0) {
            // The right and bottom limits are pulled in by radius. With clip x 10, width 100 and
            // radius 4, a particle respawns when x < 10 or x > 106.
            if(this.positions[index * 2 + 0] < this.clipArea.x || this.positions[index * 2 + 0] > this.clipArea.x + this.clipArea.width - this.radius || this.positions[index * 2 + 1] < this.clipArea.y || this.positions[index * 2 + 1] > this.clipArea.y + this.clipArea.height - this.radius) {
               // In mode 0 the count stops at maxHits, and the particle is still re-rolled into
               // the spawn area.
               if(this.hitCounts[index] < this.maxHits) {
                  ++this.hitCounts[index];
               }
               this.frameIndex[index] = (byte)GameUtil.randomInt(this.frames.length);
               this.positions[index * 2 + 0] = GameUtil.randomInt(this.spawnArea.x, this.spawnArea.x + this.spawnArea.width);
               this.positions[index * 2 + 1] = GameUtil.randomInt(this.spawnArea.y, this.spawnArea.y + this.spawnArea.height);
               this.velocities[index * 2 + 0] = (short)(byte)(GameUtil.randomInt(this.radius) + this.minSpeedX);
               this.velocities[index * 2 + 1] = (short)(byte)(GameUtil.randomInt(this.radius) + this.minSpeedY);

               while(this.velocities[index * 2 + 0] == 0 && this.velocities[index * 2 + 1] == 0) {
                  this.velocities[index * 2 + 0] = (short)(byte)(GameUtil.randomInt(this.radius) + this.minSpeedX);
                  this.velocities[index * 2 + 1] = (short)(byte)(GameUtil.randomInt(this.radius) + this.minSpeedY);
               }
            }
         } else if(this.mode == 1 && this.positions[index * 2 + 1] > this.maxDistance) {
            ++this.hitCounts[index];
            this.frameIndex[index] = (byte)GameUtil.randomInt(this.frames.length);
            this.positions[index * 2 + 0] = GameUtil.randomInt(this.minAngle, this.maxAngle);
            this.positions[index * 2 + 1] = GameUtil.randomInt(this.maxDistance / 4);
            this.velocities[index * 2 + 0] = (short)GameUtil.randomInt(1, this.maxSpeedX);
            this.velocities[index * 2 + 1] = (short)GameUtil.randomInt(1, this.maxSpeedY);
         }

         ++index;
      }

   }

   /**
    * Changes only the limits used when mode 1 particles spawn or respawn. Velocities already
    * assigned stay the same until each particle respawns.
    */
   public final void setSpeed(byte maxSpeedX, byte maxSpeedY) {
      this.maxSpeedX = maxSpeedX;
      this.maxSpeedY = maxSpeedY;
   }

   /**
    * Places the spawn and clip rectangles. With origin (120,200), width 60 and height 80, layout 0
    * gives a spawn strip at (90,180) of size 60x20 along the bottom of a clip box at (90,120) of
    * size 60x80. Layouts 1, 2 and 3 mirror this downward, to the left and to the right, and layout
    * 4 centres a half-size spawn box inside the clip box. Any other layout leaves both rectangles
    * unset.
    */
   private void layoutAreas() {
      switch(this.layout) {
      case 0:
         this.spawnArea.set(this.originX - this.width / 2, this.originY - this.height / 4, this.width, this.height / 4);
         this.clipArea.set(this.originX - this.width / 2, this.originY - this.height, this.width, this.height);
         break;
      case 1:
         this.spawnArea.set(this.originX - this.width / 2, this.originY, this.width, this.height / 4);
         this.clipArea.set(this.originX - this.width / 2, this.originY, this.width, this.height);
         break;
      case 2:
         this.spawnArea.set(this.originX - this.width / 4, this.originY - this.height / 2, this.width / 4, this.height);
         this.clipArea.set(this.originX - this.width, this.originY - this.height / 2, this.width, this.height);
         break;
      case 3:
         this.spawnArea.set(this.originX, this.originY - this.height / 2, this.width / 4, this.height);
         this.clipArea.set(this.originX, this.originY - this.height / 2, this.width, this.height);
         break;
      case 4:
         this.spawnArea.set(this.originX - this.width / 4, this.originY - this.height / 4, this.width / 2, this.height / 2);
         this.clipArea.set(this.originX - this.width / 2, this.originY - this.height / 2, this.width, this.height);
      }

   }

   private void computeSpeeds() {
      if(this.mode == 1) {
         if(GameMIDlet.instance.debug) {
            GameUtil.log("this type don\'t need to updateSpeed!");
         }

      } else {
         switch(this.layout) {
         case 0:
            // Unary minus binds before division, and division truncates toward zero, so radius 5
            // gives -2 here. In layout 0 that becomes the lower bound for x speeds, while the y
            // bound is -6, biasing particles upward.
            this.minSpeedX = (byte)(-this.radius / 2);
            this.minSpeedY = (byte)(-(this.radius + 1));
            break;
         case 1:
            this.minSpeedX = (byte)(-this.radius / 2);
            this.minSpeedY = 1;
            break;
         case 2:
            this.minSpeedX = (byte)(-(this.radius + 1));
            this.minSpeedY = (byte)(-this.radius / 2);
            break;
         case 3:
            this.minSpeedX = 1;
            this.minSpeedY = (byte)(-this.radius / 2);
            break;
         case 4:
            this.minSpeedX = (byte)(-this.radius / 2);
            this.minSpeedY = (byte)(-this.radius / 2);
         }

      }
   }

   /**
    * The value is cast to byte, and 0 disables the limit on respawns.
    */
   public final void setMaxHits(int maxHits) {
      this.maxHits = (byte)maxHits;
   }
}
