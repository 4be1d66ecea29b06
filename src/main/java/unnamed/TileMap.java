package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * TileMap draws a tiled background through a wrap-around offscreen buffer.
 */
public final class TileMap {
	private static int  firstCol;
	private static int  firstRow;
	private static int  lastCol;
	private static int  lastRow;

	public static boolean firstFrame = true;

	public static short viewHeight;
	public static short viewWidth;
	public static int bufferWidth;
	public static int bufferHeight;

	public Image buffer;
	private Graphics bufferGraphics;

	public Entity[] layers;

	/**
	 * The buffer is the view rounded down to 16-pixel tiles, plus two extra tiles each way, so
	 * partly visible edge tiles fit: 240x320 gives 272x352. The sizes are static, so a second
	 * TileMap changes them for every instance.
	 */
	public TileMap(int width, int height) {
		viewWidth = (short) width;
		viewHeight = (short) height;
		bufferWidth = ((viewWidth / 16) + 2) * 16;
		bufferHeight = ((viewHeight / 16) + 2) * 16;
		firstFrame = true;
		this.buffer = Image.createImage(bufferWidth, bufferHeight);
		this.bufferGraphics = this.buffer.getGraphics();
	}

	/**
	 * Layers are drawn in the order added, so later ones paint over earlier ones. At least one
	 * layer must be added before the first paint.
	 */
	public final void addLayer(Entity layer) {
		if (this.layers == null) {
			this.layers = new Entity[1];
		} else {
			Entity[] tmp = new Entity[this.layers.length+1];
			System.arraycopy(this.layers, 0, tmp, 0, this.layers.length);
			this.layers = null;
			this.layers = tmp;
		}
		this.layers[this.layers.length-1] = layer;
	}

	/**
	 * x and y are the world pixel at the view's top-left. They are assumed non-negative, because /
	 * and % truncate toward zero.
	 */
	public final void paint(Graphics g, int x, int y) {
		// determine the columns/rows on the bitmap that will be drawn
		final int col0 = x/16;
		int col1 = (x + viewWidth)/16;
		final int row0 = y/16;
		int row1 = (y + viewHeight)/16;

		// on the first frame the whole visible area has to be painted
		if (firstFrame) {
			firstFrame = false;
			// repair the bitmap for the current coordinates
			renderRegion(col0, row0, col1, row1);
			// remember the current coordinates
			firstCol = col0; firstRow = row0;
			lastCol  = col1; lastRow  = row1;
		}
		// Only the newly exposed strip is rendered. Because the buffer wraps, that strip
		// overwrites the tiles that just scrolled off.
		if (col0 != firstCol || col1 != lastCol) { //moving left or right
			if (col1 > lastCol) {
				System.out.println("right");
				renderRegion(lastCol + 1, row0, col1, row1);
			} else if (col0 < firstCol) {
				System.out.println("left");
				renderRegion(col0, row0, firstCol - 1, row1);
			}
			firstCol = col0;
			lastCol = col1;
		}

		if (row0 != firstRow || row1 != lastRow) { //moving up or down
			if (row1 > lastRow) {
				System.out.println("top");
				renderRegion(col0, lastRow + 1, col1, row1);
			} else if (row0 < firstRow) {
				System.out.println("bottom");
				renderRegion(col0, row0, col1, firstRow - 1);
			}
			firstRow = row0;
			lastRow = row1;
		}

		// The view's origin in the wrapping buffer: x 300 with bufferWidth 272 gives 28.
		final int bufX0 = x%bufferWidth;
		final int bufY0 = y%bufferHeight;
		final int bufX1 = (x + viewWidth)%bufferWidth;
		final int bufY1 = (y + viewHeight)%bufferHeight;

		final int clipX = g.getClipX();
		final int clipY = g.getClipY();
		final int clipW = g.getClipWidth();
		final int clipH = g.getClipHeight();

		// draw the visible bitmap. the view may span 1 to 4 different pieces
		// of the buffer, depending on the location you're viewing.
		if (bufX1 > bufX0) { //complete rect in piece A
			if (bufY1 > bufY0) { //complete in piece A
				copyBuffer(g,
					bufX0,
					bufY0,
					viewWidth,
					viewHeight,
					0,
					0);
			} else { //in two pieces, A and C
				copyBuffer(g,
					bufX0,
					bufY0,
					viewWidth,
					viewHeight-bufY1,
					0,
					0);
				copyBuffer(g,
					bufX0,
					0,
					viewWidth,
					bufY1,
					0,
					0+viewHeight-bufY1);
			}
		} else {
			if (bufY1 > bufY0) { //in two pieces, A and B
				copyBuffer(g,
					bufX0,
					bufY0,
					viewWidth-bufX1,
					viewHeight,
					0,
					0);
				copyBuffer(g,
					0,
					bufY0,
					bufX1,
					viewHeight,
					0+viewWidth-bufX1,
					0);
			} else { //in four pieces
				copyBuffer(g,
					bufX0,
					bufY0,
					viewWidth-bufX1,
					viewHeight-bufY1,
					0,
					0);
				copyBuffer(g,
					bufX0,
					0,
					viewWidth-bufX1,
					bufY1,
					0,
					0+viewHeight-bufY1);
				copyBuffer(g,
					0,
					bufY0,
					bufX1,
					viewHeight-bufY1,
					0+viewWidth-bufX1,
					0);
				copyBuffer(g,
					0,
					0,
					bufX1,
					bufY1,
					0+viewWidth-bufX1,
					0+viewHeight-bufY1);
			}
		}

		// copyBuffer changes the clip, so the caller's clip is restored.
		g.setClip(clipX, clipY, clipW, clipH);
	}

	/**
	 * Columns and rows are inclusive. The region is split into up to four pieces where it crosses
	 * the buffer's right or bottom edge.
	 */
	private void renderRegion(int col0, int row0, int col1, int row1) {
		//in world coordinates
		final int x0 = col0*16;
		final int y0 = row0*16;
		//in buffer coordinates
		final int bufX0 = col0*16%bufferWidth;
		final int bufY0 = row0*16%bufferHeight;

		final int width  = (1 + col1 - col0)*16;
		final int height = (1 + row1 - row0)*16;

		//offset between world and buffer coordinates
		final int transX = x0-bufX0;
		final int transY = y0-bufY0;

		if (bufX0 + width > bufferWidth && bufY0 + height > bufferHeight) {
			renderLayers(this.bufferGraphics,
						 this.layers,
						 bufX0,
						 bufY0,
						 bufferWidth-bufX0,
						 bufferHeight-bufY0,
						 transX,
						 transY);

			// This piece wraps both ways. Buffer (0,0) shows the world point reached after the
			// unwrapped part, which adding bufferWidth and bufferHeight gives.
			renderLayers(this.bufferGraphics,
						 this.layers,
						 0,
						 0,
						 width-(bufferWidth-bufX0),
						 height-(bufferHeight-bufY0),
						 transX+bufferWidth,
						 transY+bufferHeight);

			renderLayers(this.bufferGraphics,
						 this.layers,
						 0,
						 bufY0,
						 width-(bufferWidth-bufX0),
						 bufferHeight-bufY0,
						 transX+bufferWidth,
						 transY);

			renderLayers(this.bufferGraphics,
						 this.layers,
						 bufX0,
						 0,
						 bufferWidth-bufX0,
						 height-(bufferHeight-bufY0),
						 transX,
						 transY+bufferHeight);
		} else if (bufX0 + width > bufferWidth) {//into the next 'piece' of the
									             //buffer
			renderLayers(this.bufferGraphics,
						 this.layers,
						 bufX0,
						 bufY0,
						 bufferWidth-bufX0,
						 height,
						 transX,
						 transY);

			renderLayers(this.bufferGraphics,
						 this.layers,
						 0,
						 bufY0,
						 width-(bufferWidth-bufX0),
						 height,
						 transX+bufferWidth,
						 transY);
		} else if (bufY0 + height > bufferHeight) {//into the next 'piece' of the
											     //buffer
			renderLayers(this.bufferGraphics,
						 this.layers,
						 bufX0,
						 bufY0,
						 width,
						 bufferHeight-bufY0,
						 transX,
						 transY);

			renderLayers(this.bufferGraphics,
						 this.layers,
						 bufX0,
						 0,
						 width,
						 height-(bufferHeight-bufY0),
						 transX,
						 transY+bufferHeight);
		} else { //in usual area -- single call
			renderLayers(this.bufferGraphics,
						 this.layers,
						 bufX0,
						 bufY0,
						 width,
						 height,
						 transX,
						 transY);
		}
	}

	/**
	 * Clears the area to black and redraws every layer in world coordinates. The translation is
	 * undone afterwards, but the clip stays set to the area.
	 */
	private static void renderLayers(Graphics g, Entity[] layers, int x, int y,
										int w, int h, int translateX, int translateY) {
		g.setClip(x, y, w, h);

		// clear the space in the buffer
		g.setColor(0x00000000);
		g.fillRect(x, y, w, h);

		g.translate(-translateX, -translateY);

		for (int i = 0; i < layers.length; i++) {
			layers[i].draw(g);
		}

		g.translate(translateX, translateY);
	}

	private void copyBuffer(Graphics g, int sourceX, int sourceY, int w, int h, int destX, int destY) {
		// The whole buffer is drawn shifted so (sourceX, sourceY) lands on (destX, destY), and the
		// clip limits it to w by h.
		g.setClip(destX, destY, w, h);
		g.drawImage(this.buffer, destX-sourceX, destY-sourceY, Graphics.LEFT | Graphics.TOP);
	}
}
