/*
 * Holds one tile-map layer as a grid of tile ids and draws it through a Graphics object, skipping
 * tiles outside the current clip. The constructor picks dense or sparse cell storage from how many
 * non-empty cells are expected, and setCell then fills that storage. Tile ids lead to EntryData
 * frames, and each frame's tileset id leads to a MapEntry image, through lookup arrays built
 * lazily on first use. After cutResImg, draw uses one pre-cut image per frame instead of drawing
 * regions of tileset images, and the tilesets reference is set to null. Tile ids start at 1; 0
 * marks an empty cell.
 */
package unnamed;

import com.dranefen.main.GameMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Pixel size comes from columns times cellWidth and rows times cellHeight, stored in the inherited
 * width and height.
 */
public final class TileGrid extends Entity
{
	/** 记录layer的排列方式是采用grid还是逐条记录cell(列,行,id)的方式 */
	private byte gridType;
	/**
	 * Also the bound for the fast in-cell culling in draw: frames no larger than one cell are
	 * culled by cell range, larger ones by pixel rectangle.
	 */
	public byte cellWidth;
	public byte cellHeight;
	private byte columns;/** 网格列数 */
	private byte rows;/** 网格行数 */
    /**
     * Frame descriptions, assumed sorted by ascending id, because each lookup array is sized from
     * the last element's id.
     */
    private EntryData[] frames;
    /**
     * Shape depends on gridType: 0 means [columns][rows] holding a tile id per cell; 1 means
     * [totalCount][3] holding (col, row, id) triples.
     */
    private short[][] gridCells;
    /**
     * Set by cutResImg; selects whether draw uses cutImages or draws regions straight from tileset
     * images.
     */
    private boolean imagesCut;
    public MapEntry[] tilesets;
    /** 按帧信息切好的图片 */
    public Image[] cutImages;
    /**
     * Number of triples written so far in sparse mode; the next setCell writes at this slot.
     */
    public int cellCount = 0;
    /**
     * Expected count of non-empty cells; in sparse mode it is also the triple capacity.
     */
    private short totalCount;
    
	/**
	 * Maps tile id minus 1 to an index into frames; built on the first draw that meets a non-empty
	 * cell.
	 */
	public short[] frameIndexById;
	/**
	 * Maps tileset id minus 1 to an index into tilesets; shared by draw and getTileset, whichever
	 * runs first builds it.
	 */
	public short[] tilesetIndexById;
	/**
	 * Maps tile id minus 1 to an index into cutImages, filled by cutResImg.
	 */
	public short[] indexById;
	/**
	 * Reset at the start of each draw and incremented as tiles are drawn.
	 */
	public int drawnCount;

	public TileGrid(EntryData[] frames, MapEntry[] tilesets,int gridColumns, int gridRows, int cellWidth, int cellHeight,
	                int totalCount)
	{
		this.columns = (byte) gridColumns;
		this.rows = (byte) gridRows;

		GameUtil.log("gridColumns = "+this.columns);
		GameUtil.log("gridRows = "+this.rows);

		this.width = (short) (gridColumns * cellWidth);
		this.height = (short) (gridRows * cellHeight);
		this.frames = frames;
		this.tilesets = tilesets;
		this.cellWidth = (byte) cellWidth;
		this.cellHeight = (byte) cellHeight;
		this.totalCount = (short) totalCount;

		initGrid();
		imagesCut = false;
		cellCount = 0;
		if(GameMIDlet.instance.debug)
			GameUtil.log("totalCount = "+totalCount);
	}

	private void initGrid()
	{
		// Sparse storage costs three shorts per tile, so it is chosen only when smaller than the
		// full grid; for example 20 by 15 cells with 50 tiles gives 150 < 300, so gridType becomes
		// 1.
		if ((totalCount * 3) < (columns * rows))
		{
			gridCells = new short[totalCount][3];
			gridType = 1;
		}
		else
		{
			gridCells = new short[columns][rows];
			gridType = 0;
		}
		if(GameMIDlet.instance.debug)
			GameUtil.log("gridType = "+gridType);
	}

    /**
     * <p>按帧信息把tilesets中的图片切成小图，存入cutImages列表。</p>
     * <p>注意：切完之后tilesets会被置为null。</p>
     */
    public final void cutResImg() {
		GameUtil.log("in the cutResImg ...............");
		if(cutImages == null){
			
			try {
				Thread.sleep(200);
			} catch (InterruptedException iE) {
				iE.printStackTrace();
			}
			
			try {
				
				// cutImages is indexed in frames order, so indexById is what maps a tile id to its
				// slot.
				this.cutImages = new Image[frames.length];
		        
				indexById = new short[frames[frames.length - 1].id];
				
				GameUtil.log("maxId = "+frames[frames.length - 1].id);
				
				int tmpCount = 0;
				
				GameUtil.log("resArrLength = "+frames.length);
	
				for (int i = 0; frames != null && i < frames.length; i++) {
	
					short x = frames[i].x;
					short y = frames[i].y;
					short width = frames[i].width;
					short height = frames[i].height;
					// The transform comes from the frame's flip flags so each cut image is already
					// flipped as it will be drawn.
					byte transform = Collision.packBits(frames[i].flipX, frames[i].flipY);
					
					// This may build tilesetIndexById as a side effect.
					MapEntry pic = getTileset(frames[i].tilesetId); 
	                    
	                this.cutImages[i] = Image.createImage(pic.image, x, y, width, height, transform);
	                
	                indexById[frames[i].id - 1] = (short)i;
	                
	    			tmpCount ++;
				}
				
				GameUtil.log("totalCutImgs = "+tmpCount);
	
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// These two lines run even when cutImages already existed, so a repeated call still
		// switches draw to the cut images.
		this.imagesCut = true;
		this.tilesets = null;
    }
    
    private short indexOfId(int id){
    	// Ids of 0 or below return -1, which the draw paths treat as nothing to draw.
    	if(id <= 0) return -1;
    	
    	return indexById[id - 1];
    }

	/**
	 * In sparse mode each call appends a new triple, so at most totalCount calls fit and a
	 * repeated cell is stored twice rather than replaced.
	 */
	public final void setCell(short col, short row, short tileId)
	{
		if (gridType == 0)
			gridCells[col][row] = tileId;
		else if (gridType == 1)
		{
			gridCells[cellCount][0] = col;
			gridCells[cellCount][1] = row;
			gridCells[cellCount][2] = tileId;
			cellCount++;
		}

	}

	public final void draw(Graphics g)
	{
		if(!visible) return;
		this.drawnCount = 0;
		
		short col, row;
		short tileId;
		EntryData frameInfo;
		
			// 记录绘制的碎片的剪切数据
		short srcX;
		short srcY;
		short width;
		short height;
		byte flipX;
		byte flipY;
		
		// 记录当前屏幕的剪切区域
		short clipX = (short)g.getClipX();
		short clipY = (short)g.getClipY();
		short clipWidth = (short)g.getClipWidth();
		short clipHeight = (short)g.getClipHeight();
		
		// 只绘制与剪切区域相交的cell范围
		short cellColumn = 0;
		short cellRow = 0;
		short cellColumns = columns;
		short cellRows = rows;
		
		// These four tests narrow the column and row range to the clip; for example with x 0,
		// clipX 50 and cellWidth 16 the first column is 50 / 16 = 3, and with clip right edge 240
		// the end column is 240 / 16 + 1 = 16, exclusive.
		if (super.x < clipX)
			cellColumn = (short) ((clipX - super.x) / cellWidth);
		if (y < clipY)
			cellRow = (short) ((clipY - y) / cellHeight);
		if (x + super.width > (clipX + clipWidth))
			cellColumns = (short) ((clipX + clipWidth - super.x) / cellWidth + 1);
		if (y + super.height > (clipY + clipHeight))
			cellRows = (short) ((clipY + clipHeight - y) / cellHeight + 1);
		
		
		if (gridType == 0)
		{

			// All cells are visited because frames larger than one cell can reach into the clip
			// from a cell outside the narrowed range.
			for (int i = 0; i < columns; i++)
			{
				for (int j = 0; j < rows; j++)
				{

					if ((tileId = gridCells[i][j]) != 0)
					{
						// Built once here and reused by every later draw.
						if(frameIndexById == null){
							this.frameIndexById = new short[frames[frames.length - 1].id];
							
							for (int k = 0; frames != null && k < frames.length; k++) {
								this.frameIndexById[frames[k].id - 1] = (short)k;
							}
							
							frameInfo = frames[frameIndexById[tileId - 1]];
						}else{
							frameInfo = frames[frameIndexById[tileId - 1]];
						}
						
						srcX = frameInfo.x;
						srcY = frameInfo.y;
						width = frameInfo.width;
						height = frameInfo.height;
						flipX = frameInfo.flipX;
						flipY = frameInfo.flipY;
						
						
						
						// A frame that fits in its cell is culled by the cell range and drawn at
						// the cell's grid position.
						if((width <= this.cellWidth) && (height <= this.cellHeight)){
							if(i < cellColumn || i >= cellColumns || j<cellRow || j >= cellRows)
								continue;
							
							if(this.imagesCut){
								short index = -1;
								if((index = indexOfId(tileId)) >= 0 && cutImages != null){
									
									g.drawImage(cutImages[index], i
											* cellWidth, j * cellHeight, Graphics.TOP
											| Graphics.LEFT);
									this.drawnCount++;
								}
								
							}else{
								
								int dTrans = 0;
								// Flip pairs map to transform codes: x only gives 2, y only gives
								// 1, both give 3, neither gives 0.
								if (flipX == 0 && flipY == 0)
									dTrans = 0;
								else if (flipX == 1 && flipY == 0)
									dTrans = 2;
								else if (flipX == 0 && flipY == 1)
									dTrans = 1;
								else if (flipX == 1 && flipY == 1)
									dTrans = 3;
								
								MapEntry pic = null;
								
								if(tilesetIndexById == null){
									this.tilesetIndexById = new short[tilesets[tilesets.length - 1].id];
									
									for (int k = 0; frames != null && k < tilesets.length; k++) {
										this.tilesetIndexById[tilesets[k].id - 1] = (short)k;
									}
									pic = tilesets[tilesetIndexById[frameInfo.tilesetId - 1]];
								}else{
									pic = tilesets[tilesetIndexById[frameInfo.tilesetId - 1]];
								}
	
								Collision.drawImageRegion(g, pic.image, srcX,
										srcY, width, height, dTrans, i
												* cellWidth, j * cellHeight, Graphics.TOP
												| Graphics.LEFT);
							}
	
						}else {
							
							short drawX;
							short drawY;
							
							// Unlike the in-cell path, this position adds the layer's x and y.
							drawX = (short)(super.x + i * cellWidth); 
							drawY = (short)(y + j * cellHeight);
								
							boolean checkInner = clipX < drawX + width && clipY < drawY + height
									&& clipX + clipWidth > drawX && clipY + clipHeight > drawY;
							
							if(checkInner){
								if(this.imagesCut){
									short index = -1;
									if((index = indexOfId(tileId)) >= 0 && cutImages != null){
										
										g.drawImage(cutImages[index], drawX,
												drawY, Graphics.TOP
												| Graphics.LEFT);
										this.drawnCount++;
									}
									
								}else{
									
									int dTrans = 0;
									if (flipX == 0 && flipY == 0)
										dTrans = 0;
									else if (flipX == 1 && flipY == 0)
										dTrans = 2;
									else if (flipX == 0 && flipY == 1)
										dTrans = 1;
									else if (flipX == 1 && flipY == 1)
										dTrans = 3;
									
									MapEntry pic;
									
									if(tilesetIndexById == null){
										this.tilesetIndexById = new short[tilesets[tilesets.length - 1].id];
										
										for (int k = 0; frames != null && k < tilesets.length; k++) {
											this.tilesetIndexById[tilesets[k].id - 1] = (short)k;
										}
										pic = tilesets[tilesetIndexById[frameInfo.tilesetId - 1]];
									}else{
										pic = tilesets[tilesetIndexById[frameInfo.tilesetId - 1]];
									}
		
									Collision.drawImageRegion(g, pic.image, srcX,
											srcY, width, height, dTrans, drawX, drawY, 
													Graphics.TOP | Graphics.LEFT);
									this.drawnCount++;
								}
							}
						}
					}
				}
			}
		}
		else if (gridType == 1)
		{
			// Loops over all totalCount slots; slots never filled by setCell keep id 0 and are
			// skipped below.
			for(int i = 0; gridCells != null && i < gridCells.length; i++)
			{
				col = gridCells[i][0];
				row = gridCells[i][1];
				if ((tileId = gridCells[i][2]) != 0)
				{
					if(frameIndexById == null){
						this.frameIndexById = new short[frames[frames.length - 1].id];
						
						for (int k = 0; frames != null && k < frames.length; k++) {
							this.frameIndexById[frames[k].id - 1] = (short)k;
						}
						
						frameInfo = frames[frameIndexById[tileId - 1]];
					}else{
						frameInfo = frames[frameIndexById[tileId - 1]];
					}
					srcX = frameInfo.x;
					srcY = frameInfo.y;
					width = frameInfo.width;
					height = frameInfo.height;
					flipX = frameInfo.flipX;
					flipY = frameInfo.flipY;
					
					if((width <= this.cellWidth) && (height <= this.cellHeight)){
						if(col < cellColumn || col >= cellColumns || row<cellRow || row >= cellRows)
							continue;
						
						if(this.imagesCut){
							short index = -1;
							if(((index = indexOfId(tileId)) >= 0) && cutImages != null){
								
								
									g.drawImage(cutImages[index], col
											* cellWidth, row * cellHeight, Graphics.TOP
											| Graphics.LEFT);
								this.drawnCount++;
							}
						}else{
							int dTrans = 0;
							if (flipX == 0 && flipY == 0)
								dTrans = 0;
							else if (flipX == 1 && flipY == 0)
								dTrans = 2;
							else if (flipX == 0 && flipY == 1)
								dTrans = 1;
							else if (flipX == 1 && flipY == 1)
								dTrans = 3;

							MapEntry pic = null;
							
							if(tilesetIndexById == null){
								this.tilesetIndexById = new short[tilesets[tilesets.length - 1].id];
								
								for (int k = 0; frames != null && k < tilesets.length; k++) {
									this.tilesetIndexById[tilesets[k].id - 1] = (short)k;
								}
								pic = tilesets[tilesetIndexById[frameInfo.tilesetId - 1]];
							}else{
								pic = tilesets[tilesetIndexById[frameInfo.tilesetId - 1]];
							}

							Collision.drawImageRegion(g, pic.image, srcX,
									srcY, width, height, dTrans, col
											* cellWidth, row * cellHeight, Graphics.TOP
											| Graphics.LEFT);
							
						}
						
					}else{
						short drawX;
						short drawY;
						
						drawX = (short)(super.x + col * cellWidth); 
						drawY = (short)(y + row * cellHeight);
							
						boolean checkInner = clipX < drawX + width && clipY < drawY + height
								&& clipX + clipWidth > drawX && clipY + clipHeight > drawY;
						
						if(checkInner){
							if(this.imagesCut){
								short index = -1;
								if(((index = indexOfId(tileId)) >= 0) && cutImages != null){
										g.drawImage(cutImages[index], drawX,
												drawY, Graphics.TOP
												| Graphics.LEFT);
									this.drawnCount++;
								}
							}else{
								
								int dTrans = 0;
								if (flipX == 0 && flipY == 0)
									dTrans = 0;
								else if (flipX == 1 && flipY == 0)
									dTrans = 2;
								else if (flipX == 0 && flipY == 1)
									dTrans = 1;
								else if (flipX == 1 && flipY == 1)
									dTrans = 3;
								
								MapEntry pic;
								
								if(tilesetIndexById == null){
									this.tilesetIndexById = new short[tilesets[tilesets.length - 1].id];
									
									for (int k = 0; frames != null && k < tilesets.length; k++) {
										this.tilesetIndexById[tilesets[k].id - 1] = (short)k;
									}
									pic = tilesets[tilesetIndexById[frameInfo.tilesetId - 1]];
								}else{
									pic = tilesets[tilesetIndexById[frameInfo.tilesetId - 1]];
								}

								Collision.drawImageRegion(g, pic.image, srcX,
										srcY, width, height, dTrans, drawX, drawY, 
												Graphics.TOP | Graphics.LEFT);
								this.drawnCount++;
							}
						}
					}
					
				}
			}
		}
	}

	/**
	 * Returns null for ids of 0 or below; otherwise looks the tileset up by id, building the
	 * lookup on the first call.
	 */
	private MapEntry getTileset(int id){
		if (id <= 0) return null;
		
		if(tilesetIndexById == null){
			this.tilesetIndexById = new short[tilesets[tilesets.length - 1].id];
			
			for (int k = 0; frames != null && k < tilesets.length; k++) {
				this.tilesetIndexById[tilesets[k].id - 1] = (short)k;
			}
			return tilesets[tilesetIndexById[id - 1]];
		}
		return tilesets[tilesetIndexById[id - 1]];
	}
	
	/**
	 * These overrides have no body, and getBounds returns null, so they add no behaviour to the
	 * layer.
	 */
	public final void load(){
	}
	
	public final void release(){
	}
	
	public final void setPosition(int x,int y){
	}
	
	public final Rect getBounds(){
		return null;
	}
}
