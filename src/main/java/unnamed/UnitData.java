package unnamed;

public final class UnitData
{
    public String name;
    public short hp;
    public short attack;
    public short defense;
    public short[] frames;
    public short[] sounds;
    public byte level;
    public byte type;
    public byte faction;
    public byte rank;
    public String description;

    public final UnitData copy()
    {
        final UnitData data = new UnitData();
        data.name = name;
        data.description = description;
        data.type = type;
        data.faction = faction;
        data.rank = rank;
        data.hp = hp;
        data.level = level;
        data.attack = attack;
        data.defense = defense;
        data.frames = frames;
        data.sounds = sounds;
        return data;
    }
}
