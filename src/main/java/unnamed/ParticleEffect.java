/*
 * Animates ten one-pixel particles that rise and drift inside the box at x, y of size width by
 * height, and respawns any particle that leaves it in the bottom quarter of the box. init must run
 * before paint, because paint reads the arrays that init allocates. Each paint call both moves and
 * draws the particles, so their speed depends on how often it is called.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ParticleEffect {
    public int x;
    public int y;
    public short id;
    public byte level;
    public byte width;
    public byte height;
    public boolean active;
    public boolean orange;
    // x and y of each of the 10 particles
    public int[] positions;
    // horizontal drift and rising speed of each particle
    public byte[] speeds;

    /**
     * Places each particle in the lower quarter of the box; example: with y 100 and height 40,
     * starting y lies between 130 and 140. Each particle's pair sits at index 2i and 2i+1.
     */
    public final void init() {
        this.positions = new int[20];
        this.speeds = new byte[20];
        for (int i = 0; i < 10; i++) {
            this.positions[(i * 2) + 0] = GameUtil.randomInt(this.x, this.x + this.width);
            this.positions[(i * 2) + 1] = GameUtil.randomInt(this.y + ((this.height * 3) / 4), this.y + this.height);
            this.speeds[(i * 2) + 0] = (byte) (GameUtil.randomInt(3) - 1);
            this.speeds[(i * 2) + 1] = (byte) GameUtil.randomInt(1, 3);
        }
    }

    public final void paint(Graphics graphics, int offsetX, int offsetY) {
        for (int i = 0; i < 10; i++) {
            this.positions[(i * 2) + 0] += this.speeds[(i * 2) + 0];
            // Subtracting the rising speed moves the particle upward on screen.
            this.positions[(i * 2) + 1] -= this.speeds[(i * 2) + 1];
            // Respawn particles that left the area
            if (this.positions[(i * 2) + 0] > this.x + this.width || this.positions[(i * 2) + 0] < this.x || this.positions[(i * 2) + 1] > this.y + this.height || this.positions[(i * 2) + 1] < this.y) {
                this.positions[(i * 2) + 0] = GameUtil.randomInt(this.x, this.x + this.width);
                this.positions[(i * 2) + 1] = GameUtil.randomInt(this.y + ((this.height * 3) / 4), this.y + this.height);
                this.speeds[(i * 2) + 0] = (byte) (GameUtil.randomInt(3) - 1);
                this.speeds[(i * 2) + 1] = (byte) GameUtil.randomInt(1, 3);
            }
        }
        // One of two fixed colours is picked by the orange flag, and each pixel is drawn at its
        // box position less the camera offset.
        if (this.orange) {
            graphics.setColor(16759296);
        } else {
            graphics.setColor(16777215);
        }
        for (int i = 0; i < 10; i++) {
            drawPixel(graphics, this.positions[(i * 2) + 0] - offsetX, this.positions[(i * 2) + 1] - offsetY);
        }
    }

    private static void drawPixel(Graphics graphics, int x, int y) {
        graphics.fillRect(x, y, 1, 1);
    }
}
