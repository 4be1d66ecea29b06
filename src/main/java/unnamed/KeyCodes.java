/*
 * Constant tables of slot values for one to four monsters and one to three heroes. Each table has
 * two numbers per slot, so a table for N slots has 2 * N entries.
 */
package unnamed;

public abstract interface KeyCodes
{
    public static final short[] monsterSlots1 = new short[]
    {
        45, 148
    };
    public static final short[] monsterSlots2 = new short[]
    {
        38, 119, 38, 187
    };
    public static final short[] monsterSlots3 = new short[]
    {
        40, 108, 44, 157, 38, 205
    };
    public static final short[] monsterSlots4 = new short[]
    {
        45, 84, 31, 126, 48, 165, 39, 206
    };
    public static final short[] heroSlots1 = new short[]
    {
        197, 179
    };
    public static final short[] heroSlots2 = new short[]
    {
        194, 135, 194, 202
    };
    public static final short[] heroSlots3 = new short[]
    {
        194, 129, 210, 168, 193, 212
    };
}
