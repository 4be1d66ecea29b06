package unnamed;

import com.dranefen.main.GameMIDlet;

import java.io.IOException;
import java.io.InputStream;

public final class MapLoader {

	public MapLoader(String path) {
		resourcePath = path;
	}

	public final void load() {
		InputStream is = getClass().getResourceAsStream(resourcePath);
		GameUtil.log("init is");
		try {
			byte type;
			while ((type = GameUtil.readByte(is)) != -1)
				switch (type) {
				case 1: // '\001' //地图信息
					GameUtil.log("read mapInfo");
					mapWidth = GameUtil.readShort(is);
					mapHeight = GameUtil.readShort(is);
					mapTileWidth = GameUtil.readByte(is);
					mapTileHeight = GameUtil.readByte(is);
					GameUtil.log("mapWidth = " + mapWidth);
					GameUtil.log("mapHeight = " + mapHeight);
					GameUtil.log("mapTileWidth = " + mapTileWidth);
					GameUtil.log("mapTileHeight = " + mapTileHeight);
					break;

				case 2: // '\002' //图片信息
					GameUtil.log("read picInfo");
					int picCount;
					if ((picCount = GameUtil.readByte(is) & 0xff) > 0)
						picInfos = new MapEntry[picCount];
					for (int i = 0; i < picCount; i++) {
						picInfos[i] = new MapEntry();
						picInfos[i].type = GameUtil.readByte(is);
						picInfos[i].fileName = GameUtil.readString(is);
						GameUtil.log("imagePath = " + picInfos[i].fileName);
					}

					break;

				case 3: // '\003' //资源信息
					if (GameMIDlet.instance.debug) {
						GameUtil.log("read resInfo");
					}
					short resAmount = GameUtil.readShort(is);
					GameUtil.log("resAmount =" + resAmount);
					if (resAmount > 0)
						resInfos = new EntryData[resAmount];
					for (int k = 0; k < resAmount; k++) {
						resInfos[k] = new EntryData();
						resInfos[k].id = GameUtil.readShort(is);
						resInfos[k].kind = GameUtil.readByte(is);
						resInfos[k].x = GameUtil.readShort(is);
						resInfos[k].y = GameUtil.readShort(is);
						resInfos[k].width = GameUtil.readShort(is);
						resInfos[k].height = GameUtil.readShort(is);
						resInfos[k].flagA = GameUtil.readByte(is);
						resInfos[k].flagB = GameUtil.readByte(is);
					}

					break;

				case 4: // '\004'
					if (GameMIDlet.instance.debug) {
						GameUtil.log("read spInfo");
					}
					int amount = GameUtil.readByte(is) & 0xff;
					spInfos = new TileInfo[amount];
					for (int k = 0; k < amount; k++) {
						spInfos[k] = new TileInfo();
						byte kind = GameUtil.readByte(is);
						byte layer = GameUtil.readByte(is);
						byte value = GameUtil.readByte(is);
						boolean solid = GameUtil.readByte(is) == 1;
						byte extra=GameUtil.readByte(is);
						spInfos[k].col = kind;
						spInfos[k].row = layer;
						spInfos[k].tileId = (short) value;
						spInfos[k].solid = solid;
						spInfos[k].state = extra;
					}

					break;

				case 5: // '\005'
					if (GameMIDlet.instance.debug) {
						GameUtil.log("read afInfo");
					}
					final int count = GameUtil.readByte(is) & 0xff;
					afInfos = new short[count * 5];
					for (int k = 0; k < count; k++) {
						afInfos[k * 5 + 0]=GameUtil.readShort(is);
						afInfos[k * 5 + 1]=GameUtil.readByte(is);
						afInfos[k * 5 + 2]=GameUtil.readByte(is);
						afInfos[k * 5 + 3]=GameUtil.readByte(is);
						afInfos[k * 5 + 4]=GameUtil.readByte(is);
					}
					break;

				case 7: // '\007'//背景
					if (GameMIDlet.instance.debug) {
						GameUtil.log("read bgInfo");
					}
					int bgCount = GameUtil.readByte(is) & 0xff;
					bgInfos = new short[bgCount][];
					for (int bgIndex = 0; bgIndex < bgCount; bgIndex++) {
						short tileCount = GameUtil.readShort(is);
						GameUtil.log("tileCount = " + tileCount);
						bgInfos[bgIndex] = new short[tileCount * 3];
						for (int j = 0; j < tileCount; j++) {
							bgInfos[bgIndex][j * 3 + 0] = GameUtil.readShort(is);
							bgInfos[bgIndex][j * 3 + 1] = GameUtil.readShort(is);
							bgInfos[bgIndex][j * 3 + 2] = GameUtil.readShort(is);
						}
					}
					break;

				case 8: // '\b'
					if (GameMIDlet.instance.debug) {
						GameUtil.log("read spLayerInfo");
					}
					int spLayerCount = GameUtil.readByte(is) & 0xff;
					spLayerInfos = new short[spLayerCount * 3];
					for (int j = 0; j < spLayerCount; j++) {
						spLayerInfos[j * 3 + 0]=GameUtil.readShort(is);
						spLayerInfos[j * 3 + 1]=GameUtil.readShort(is);
						spLayerInfos[j * 3 + 2]=(short) (GameUtil.readByte(is) & 0xff);
					}
					break;

				case 10: // '\n'
					int spLayer2Count=GameUtil.readByte(is) & 0xff;
                    this.spLayer2Infos = new short[spLayer2Count*3];
                    for(int i=0;i<spLayer2Count;i++){
                    	spLayer2Infos[i*3 + 0]=GameUtil.readShort(is);
                    	spLayer2Infos[i*3 + 1]=GameUtil.readShort(is);
                    	spLayer2Infos[i*3 + 2]=(short) (GameUtil.readByte(is) & 0xff);
                    }
					break;

				case 11: // '\013'
					if (GameMIDlet.instance.debug) {
						GameUtil.log("read rgInfo");
					}
					short rgCount = GameUtil.readShort(is);
					rgInfos = new Rect[rgCount];
					for (int k = 0; k < rgCount; k++) {
						rgInfos[k] = new Rect();
						rgInfos[k].x = GameUtil.readShort(is);
						rgInfos[k].y = GameUtil.readShort(is);
						rgInfos[k].width = GameUtil.readShort(is);
						rgInfos[k].height = GameUtil.readShort(is);
						GameUtil.readByte(is);
					}

					break;

				case 12: // '\f'
					if (GameMIDlet.instance.debug) {
						GameUtil.log("read orderInfo");
					}
					int orderCount;
					if ((orderCount = GameUtil.readByte(is) & 0xff) > 0) {
						orderInfos = new byte[orderCount];
						for (int k = 0; k < orderCount; k++)
							orderInfos[k] = GameUtil.readByte(is);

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

	private String resourcePath;
	public short mapWidth;
	public short mapHeight;
	public byte mapTileWidth;
	public byte mapTileHeight;
	public MapEntry[] picInfos;
	public EntryData[] resInfos;
	public TileInfo[] spInfos;
	public short[] afInfos;
	public short[][] bgInfos;
	public short[] spLayerInfos;
	public Rect[] rgInfos;
	public short[] spLayer2Infos;
	public byte[] orderInfos;
}
