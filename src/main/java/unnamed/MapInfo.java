package unnamed;

/** an event, chat or switch script with the area and conditions it runs on */
public final class MapInfo {
    /**
     * A plain holder: all fields are public and set from outside, with no logic of its own.
     */
    public short eventId;
    public String name;
    public short areaX;
    public short areaY;
    public short areaWidth;
    public short areaHeight;
    public boolean autoStart;
    public boolean repeatable;
    public boolean visible;
    public ScriptEntry[] scripts;
    public short[] errandOffers;
    public byte type;
    public byte[] errandIds;
    public byte roleId;
    public int[] patrolPath;
}
