package unnamed;

public final class TileInfo {
	public byte col;
	public byte row;
	public short tileId;
	public boolean solid;
	public byte state;
}
