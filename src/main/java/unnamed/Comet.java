/*
 * Animates a falling streak. Each update moves the head by a fixed step until it passes a
 * randomized impact height, then an eight-frame impact plays and the streak respawns above the
 * screen. The constructor turns angle, speed and tail length into per-frame steps with
 * GameUtil.sin and cos. draw reads the same shared position, tail and state fields, so update must
 * run before draw to keep the tail behind the head. The cycle of flight, impact and respawn
 * repeats without end.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Comet
{
    public int x;
    public int y;
    public int angle;
    public int dx; // horizontal velocity
    public int dy; // vertical velocity
    public int midX; // x position for second segment of the tail
    public int midY; // y position for second segment of the tail
    public int endX; // position for the end of the tail
    public int endY; // position for the end of the tail
    public int tailDx; // x length of first segment of the tail
    public int tailDy; // y length of first segment of the tail
    public int state; // 0 = flying, 1 = impact
    /**
     * Counts impact frames. Phases 0 to 4 draw sparks, and phases 5 to 7 draw nothing.
     */
    public byte phase;
    public int length; // horizontal spawn range
    /**
     * Lowest y that can trigger impact. update adds a fresh randomInt(impactRange) to it every
     * frame.
     */
    public int impactY;
    public int impactRange;

    public Comet(int xpos, int ypos, int tailLength, int velocity, int angle, int impactY, int impactRange)
    {
        this.x = xpos;
        this.y = ypos;
        this.impactY = impactY;
        this.impactRange = impactRange;
        this.angle = angle;
        // Horizontal reach of a 300-unit run along the angle, made positive. Respawning uses it to
        // widen or shift the random x range.
        this.length = 300 * GameUtil.sin(angle) / 256;
        
        if (this.length < 0)
        {
            this.length = -this.length;
        }

        // Dividing by 256 scales the GameUtil.sin and cos products back down. For example,
        // velocity 4 with a sine of 128 gives dx = 4 * 128 / 256 = 2.
        this.dx = velocity * GameUtil.sin(angle) / 256;
        this.dy = velocity * GameUtil.cos(angle) / 256;
        // tailLength / 3 is divided first in integer math, so each of the two tail segments is a
        // third of the length, rounded down before the angle is applied.
        this.tailDx = tailLength / 3 * GameUtil.sin(angle) / 256;
        this.tailDy = tailLength / 3 * GameUtil.cos(angle) / 256;
        // Here the tail points ahead of the head. update rebuilds it by subtracting, so after the
        // first move it trails behind.
        this.midX = this.tailDx + this.x;
        this.midY = this.tailDy + this.y;
        this.endX = this.tailDx + this.midX;
        this.endY = this.tailDy + this.midY;
        this.state = 0;
        this.phase = 0;
    }

    public final void update()
    {
        switch (this.state)
        {
            case 0: // trace a line through space
            	this.x += this.dx;
                this.y += this.dy;
                
                // The threshold is re-rolled every frame, so the impact height varies from impactY
                // up to impactY plus the random offset.
                if (this.y > GameUtil.randomInt(this.impactRange) + this.impactY)
                {
                    this.state = 1;
                    this.phase = 0;
                }
                else
                {
                    this.midX = -this.tailDx + this.x;
                    this.midY = -this.tailDy + this.y;
                    this.endX = -this.tailDx + this.midX;
                    this.endY = -this.tailDy + this.midY;
                }

                // These loops fast-forward a comet that is still off the side it enters from,
                // stepping head and tail together until x reaches -20 (positive angle) or drops to
                // 250 (negative angle). A respawn outside the screen therefore appears at once.
                // The loops run even on the frame the state turns to 1.
                if (this.angle > 0)
                {
                    while (this.x < -20)
                    {
                        this.x += this.dx;
                        this.y += this.dy;
                        this.midX = -this.tailDx + this.x;
                        this.midY = -this.tailDy + this.y;
                        this.endX = -this.tailDx + this.midX;
                        this.endY = -this.tailDy + this.midY;
                    }
                }

                if (this.angle >= 0)
                {
                    break;
                }

                while (this.x > 250)
                {
                	this.x += this.dx;
                    this.y += this.dy;
                    this.midX = -this.tailDx + this.x;
                    this.midY = -this.tailDy + this.y;
                    this.endX = -this.tailDx + this.midX;
                    this.endY = -this.tailDy + this.midY;
                }

                break;
            case 1:
            	this.phase++;
            	
                // Phase rises past 7 after eight impact frames (phases 0 to 7), and the comet then
                // respawns in flight.
                if (this.phase > 7)
                {
                    this.phase = 0;
                    this.state = 0;

                    // For a non-zero angle, only its sign picks the x range. With angle 0, the
                    // side depends on where the comet stopped.
                    if (this.angle < 0)
                    {
                        this.x = GameUtil.randomInt(240 + this.length) - 20;
                    }
                    else if (this.angle > 0)
                    {
                        // Example with length 150: randomInt(390) - 150 - 20 starts x from -170
                        // upward, while the branch above, given the same roll, starts it from -20.
                        this.x = GameUtil.randomInt(240 + this.length) - this.length - 20;
                    }
                    else if (this.x < -10)
                    {
                        this.x = GameUtil.randomInt(240 + this.length) - 20;
                    }
                    else if (this.x > 250)
                    {
                        this.x = GameUtil.randomInt(240 + this.length) - this.length - 20;
                    }
                    else
                    {
                        this.x = GameUtil.randomInt(240);
                    }

                    // Restarts a little above the top edge, from y = -40 upward.
                    this.y = GameUtil.randomInt(20) - 40;
                    this.midX = -this.tailDx + this.x;
                    this.midY = -this.tailDy + this.y;
                    this.endX = -this.tailDx + this.midX;
                    this.endY = -this.tailDy + this.midY;
                }
        }
    }

    public final void draw(Graphics graphics)
    {
        switch (this.state)
        {
            case 0:
            	graphics.setColor(0xAAAAFF);
            	graphics.drawLine(this.x, this.y, this.midX, this.midY);
            	graphics.setColor(0xCCCCFF);
                graphics.drawLine(this.midX, this.midY, this.endX, this.endY);
                // Leaves white set for whatever draws next.
                graphics.setColor(0xFFFFFF);
                break;
            case 1:
                // Each phase plots a few single pixels (lines whose two ends match) further from
                // the impact point and in a lighter tint.
                switch (this.phase)
                {
                    case 0:
                    case 1:
                    	graphics.setColor(0xAAAAFF);
                        graphics.drawLine(this.x, this.y, this.x + 1, this.y - 1);
                        break;
                    case 2:
                    	graphics.setColor(0xBBBBFF);
                        graphics.drawLine(this.x + 2, this.y - 2, this.x + 2, this.y - 2);
                        graphics.drawLine(this.x - 1, this.y - 2, this.x - 1, this.y - 2);
                        graphics.drawLine(this.x - 1, this.y, this.x - 1, this.y);
                        break;
                    case 3:
                    	graphics.setColor(0xCCCCFF);
                        graphics.drawLine(this.x + 3, this.y - 2, this.x + 3, this.y - 2);
                        graphics.drawLine(this.x - 2, this.y - 2, this.x - 2, this.y - 2);
                        graphics.drawLine(this.x - 2, this.y + 1, this.x - 2, this.y + 1);
                        break;
                    case 4:
                    	graphics.setColor(0xDDDDFF);
                        graphics.drawLine(this.x + 4, this.y - 1, this.x + 4, this.y - 1);
                        graphics.drawLine(this.x - 3, this.y - 1, this.x - 3, this.y - 1);
                        graphics.drawLine(this.x - 3, this.y + 2, this.x - 3, this.y + 2);
                        graphics.drawLine(this.x + 4, this.y + 2, this.x + 4, this.y + 2);
                }
        }
    }
}
