package unnamed;

public abstract interface KeyCodes
{
    public static final short[] keyCodesUp = new short[]
    {
        45, 148
    };
    public static final short[] keyCodesDown = new short[]
    {
        38, 119, 38, 187
    };
    public static final short[] keyCodesLeft = new short[]
    {
        40, 108, 44, 157, 38, 205
    };
    public static final short[] keyCodesRight = new short[]
    {
        45, 84, 31, 126, 48, 165, 39, 206
    };
    public static final short[] keyCodesFire = new short[]
    {
        197, 179
    };
    public static final short[] keyCodesSkill = new short[]
    {
        194, 135, 194, 202
    };
    public static final short[] keyCodesMenu = new short[]
    {
        194, 129, 210, 168, 193, 212
    };
}
