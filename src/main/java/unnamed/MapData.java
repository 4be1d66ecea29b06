/*
 * Plain field holder with no behavior; callers fill and read every field.
 */
package unnamed;

public final class MapData
{
    public int heroId;
    public int level;
    public int hp;
    public int mp;
    public UnitData[] equipment;
    public int exp;
    public int[] skills;
}
