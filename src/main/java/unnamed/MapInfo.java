package unnamed;

/** an event, chat or switch script with the area and conditions it runs on */
public final class MapInfo {
    public short flags;
    public String name;
    public short spawnX;
    public short spawnY;
    public short areaWidth;
    public short areaHeight;
    public boolean hasRoute;
    public boolean locked;
    public boolean visible;
    public ScriptEntry[] events;
    public short[] tiles;
    public byte type;
    public byte[] data;
    public byte count;
    public int[] costs;
}
