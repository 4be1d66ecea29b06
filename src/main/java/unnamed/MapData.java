package unnamed;

public final class MapData
{
    public int mapWidth;
    public int mapHeight;
    public int tileWidth;
    public int tileHeight;
    public UnitData[] units;
    public int spawnCount;
    public int[] tileIndices;
}
