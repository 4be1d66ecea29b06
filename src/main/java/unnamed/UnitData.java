/*
 * Item or unit record. copy makes a new object with the same field values.
 */
package unnamed;

public final class UnitData
{
    public String name;
    public short price;
    public short id;
    public short count;
    public short[] baseStats;
    public short[] attributes;
    public byte iconId;
    public byte grade;
    public byte kind;
    public byte requiredLevel;
    public String description;

    public final UnitData copy()
    {
        final UnitData data = new UnitData();
        data.name = name;
        data.description = description;
        data.grade = grade;
        data.kind = kind;
        data.requiredLevel = requiredLevel;
        data.price = price;
        data.iconId = iconId;
        data.id = id;
        data.count = count;
        // Shallow copy: baseStats and attributes are shared arrays, so changing an element through
        // the copy also changes the original.
        data.baseStats = baseStats;
        data.attributes = attributes;
        return data;
    }
}
