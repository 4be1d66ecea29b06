package unnamed;

/** one tile frame: the tileset it is cut from, the source region and its flips */
public final class EntryData {
    /**
     * Instances reach GameMap.frames from MapLoader, and GameMap hands them to every TileGrid.
     */
    public short id;
    public byte tilesetId;
    public short x;
    public short y;
    public short width;
    public short height;
    public byte flipX;
    public byte flipY;
}
