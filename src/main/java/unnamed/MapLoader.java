/*
 * Reads a binary map description from a classpath resource into public fields. load() loops over
 * tagged sections, and each byte tag selects a case that reads a fixed record layout through
 * GameUtil and stores the result. The loop ends when a tag of -1 is read or when any exception is
 * thrown, and the stream is closed in the finally block. Callers construct it with a resource
 * path, call load() once, then read the public arrays. A section absent from the data leaves its
 * field null or zero.
 */
package unnamed;

import com.dranefen.main.GameMIDlet;

import java.io.IOException;
import java.io.InputStream;

public final class MapLoader {

	/**
	 * The path is only stored; nothing is read until load() is called.
	 */
	public MapLoader(String path) {
		resourcePath = path;
	}

	public final void load() {
		InputStream is = getClass().getResourceAsStream(resourcePath);
		GameUtil.log("init is");
		try {
			byte type;
			// Each pass reads one section tag. Tags with no case, such as 6 or 9, read no payload,
			// so the following byte is taken as the next tag.
			while ((type = GameUtil.readByte(is)) != -1)
				switch (type) {
				case 1: // '\001' //地图信息
					GameUtil.log("read mapInfo");
					// Map size is read as two shorts and tile size as two signed bytes.
					mapWidth = GameUtil.readShort(is);
					mapHeight = GameUtil.readShort(is);
					tileWidth = GameUtil.readByte(is);
					tileHeight = GameUtil.readByte(is);
					GameUtil.log("mapWidth = " + mapWidth);
					GameUtil.log("mapHeight = " + mapHeight);
					GameUtil.log("mapTileWidth = " + tileWidth);
					GameUtil.log("mapTileHeight = " + tileHeight);
					break;

				case 2: // '\002' //图片信息
					GameUtil.log("read picInfo");
					int tilesetCount;
					// The count is masked to 0..255, so a byte of 0xC8 gives 200 tilesets rather
					// than -56. With a count of 0 the array is not allocated and the loop is
					// skipped.
					if ((tilesetCount = GameUtil.readByte(is) & 0xff) > 0)
						tilesets = new MapEntry[tilesetCount];
					for (int i = 0; i < tilesetCount; i++) {
						tilesets[i] = new MapEntry();
						tilesets[i].id = GameUtil.readByte(is);
						tilesets[i].fileName = GameUtil.readString(is);
						GameUtil.log("imagePath = " + tilesets[i].fileName);
					}

					break;

				case 3: // '\003' //资源信息
					if (GameMIDlet.instance.debug) {
						GameUtil.log("read resInfo");
					}
					// The frame count is a signed short, so zero or a negative value allocates
					// nothing and the loop does not run. Each record is id, tileset id, x, y,
					// width, height and two flip bytes, 13 bytes in all.
					short frameCount = GameUtil.readShort(is);
					GameUtil.log("resAmount =" + frameCount);
					if (frameCount > 0)
						frames = new EntryData[frameCount];
					for (int k = 0; k < frameCount; k++) {
						frames[k] = new EntryData();
						frames[k].id = GameUtil.readShort(is);
						frames[k].tilesetId = GameUtil.readByte(is);
						frames[k].x = GameUtil.readShort(is);
						frames[k].y = GameUtil.readShort(is);
						frames[k].width = GameUtil.readShort(is);
						frames[k].height = GameUtil.readShort(is);
						frames[k].flipX = GameUtil.readByte(is);
						frames[k].flipY = GameUtil.readByte(is);
					}

					break;

				case 4: // '\004'
					if (GameMIDlet.instance.debug) {
						GameUtil.log("read spInfo");
					}
					// Each sprite record is five bytes: id, animation delay, move interval, a
					// frozen flag that is true only for the value 1, and a pause base.
					int amount = GameUtil.readByte(is) & 0xff;
					spriteInfos = new TileInfo[amount];
					for (int k = 0; k < amount; k++) {
						spriteInfos[k] = new TileInfo();
						byte id = GameUtil.readByte(is);
						byte animDelay = GameUtil.readByte(is);
						byte moveInterval = GameUtil.readByte(is);
						boolean frozen = GameUtil.readByte(is) == 1;
						byte pauseBase=GameUtil.readByte(is);
						spriteInfos[k].id = id;
						spriteInfos[k].animDelay = animDelay;
						spriteInfos[k].moveInterval = moveInterval;
						spriteInfos[k].frozen = frozen;
						spriteInfos[k].pauseBase = pauseBase;
					}

					break;

				case 5: // '\005'
					if (GameMIDlet.instance.debug) {
						GameUtil.log("read afInfo");
					}
					final int count = GameUtil.readByte(is) & 0xff;
					// Flattened as five shorts per entry: one short followed by four bytes widened
					// with their sign, so entry k occupies indices 5k to 5k+4.
					gatherPointInfos = new short[count * 5];
					for (int k = 0; k < count; k++) {
						gatherPointInfos[k * 5 + 0]=GameUtil.readShort(is);
						gatherPointInfos[k * 5 + 1]=GameUtil.readByte(is);
						gatherPointInfos[k * 5 + 2]=GameUtil.readByte(is);
						gatherPointInfos[k * 5 + 3]=GameUtil.readByte(is);
						gatherPointInfos[k * 5 + 4]=GameUtil.readByte(is);
					}
					break;

				case 7: // '\007'//背景
					if (GameMIDlet.instance.debug) {
						GameUtil.log("read bgInfo");
					}
					int bgCount = GameUtil.readByte(is) & 0xff;
					// One short array per background layer, with three shorts per tile; a layer
					// with tileCount 2 reads six shorts into indices 0 to 5.
					bgLayers = new short[bgCount][];
					for (int bgIndex = 0; bgIndex < bgCount; bgIndex++) {
						short tileCount = GameUtil.readShort(is);
						GameUtil.log("tileCount = " + tileCount);
						bgLayers[bgIndex] = new short[tileCount * 3];
						for (int j = 0; j < tileCount; j++) {
							bgLayers[bgIndex][j * 3 + 0] = GameUtil.readShort(is);
							bgLayers[bgIndex][j * 3 + 1] = GameUtil.readShort(is);
							bgLayers[bgIndex][j * 3 + 2] = GameUtil.readShort(is);
						}
					}
					break;

				case 8: // '\b'
					if (GameMIDlet.instance.debug) {
						GameUtil.log("read spLayerInfo");
					}
					int spriteCount = GameUtil.readByte(is) & 0xff;
					mapSpriteData = new short[spriteCount * 3];
					for (int j = 0; j < spriteCount; j++) {
						mapSpriteData[j * 3 + 0]=GameUtil.readShort(is);
						mapSpriteData[j * 3 + 1]=GameUtil.readShort(is);
						// Three shorts per sprite: two shorts read as-is and a third taken from a
						// byte masked to 0..255.
						mapSpriteData[j * 3 + 2]=(short) (GameUtil.readByte(is) & 0xff);
					}
					break;

				case 10: // '\n'
					int gatherPointCount=GameUtil.readByte(is) & 0xff;
                    // Same three-short layout as the sprite layer section, keyed by its own count
                    // byte.
                    this.gatherPointData = new short[gatherPointCount*3];
                    for(int i=0;i<gatherPointCount;i++){
                    	gatherPointData[i*3 + 0]=GameUtil.readShort(is);
                    	gatherPointData[i*3 + 1]=GameUtil.readShort(is);
                    	gatherPointData[i*3 + 2]=(short) (GameUtil.readByte(is) & 0xff);
                    }
					break;

				case 11: // '\013'
					if (GameMIDlet.instance.debug) {
						GameUtil.log("read rgInfo");
					}
					short wallCount = GameUtil.readShort(is);
					// Each wall reads four shorts for x, y, width and height, then one byte that
					// is read and discarded so the next record starts at the right place.
					walls = new Rect[wallCount];
					for (int k = 0; k < wallCount; k++) {
						walls[k] = new Rect();
						walls[k].x = GameUtil.readShort(is);
						walls[k].y = GameUtil.readShort(is);
						walls[k].width = GameUtil.readShort(is);
						walls[k].height = GameUtil.readShort(is);
						GameUtil.readByte(is);
					}

					break;

				case 12: // '\f'
					if (GameMIDlet.instance.debug) {
						GameUtil.log("read orderInfo");
					}
					int orderCount;
					// A zero count skips allocation, leaving layerOrder null unless an earlier tag
					// 12 section set it.
					if ((orderCount = GameUtil.readByte(is) & 0xff) > 0) {
						layerOrder = new byte[orderCount];
						for (int k = 0; k < orderCount; k++)
							layerOrder[k] = GameUtil.readByte(is);

					}
					break;

				default:
					break;
				}
		} catch (Exception exception) {
			// a read error ends loading; the stream is closed below
		} finally {
			try {
				is.close();
			} catch (IOException e) {	
				e.printStackTrace();
			}
		}
	}

	/**
	 * Resource path given to the constructor and opened by load().
	 */
	private String resourcePath;
	/**
	 * Public results of load(); each is set only when its section tag appears in the data.
	 */
	public short mapWidth;
	public short mapHeight;
	public byte tileWidth;
	public byte tileHeight;
	public MapEntry[] tilesets;
	public EntryData[] frames;
	public TileInfo[] spriteInfos;
	public short[] gatherPointInfos;
	public short[][] bgLayers;
	public short[] mapSpriteData;
	public Rect[] walls;
	public short[] gatherPointData;
	public byte[] layerOrder;
}
