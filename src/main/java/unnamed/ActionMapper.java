/*
 * Translates raw key codes into the values the game reads, first against the configurable table
 * keyCodes and then against the standard keypad. Table slots 0 to 4 become Canvas directions and
 * fire, slots 5 and 6 return stored key codes, and unmatched keys fall through to the keypad
 * switch.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

import com.dranefen.main.GameMIDlet;

public final class ActionMapper
{
    /**
     * Must hold at least seven entries before mapKey runs, in the fixed order up, down, left,
     * right, fire, then two extra keys.
     */
    public static short[] keyCodes;

    /**
     * Table matches are checked before the keypad, so a table entry equal to a keypad code takes
     * the table's meaning.
     */
    public static int mapKey(int keyCode)
    {
        if (keyCode == ActionMapper.keyCodes[0])
        {
            return Canvas.UP;
        }
        else if (keyCode == ActionMapper.keyCodes[1])
        {
            return Canvas.DOWN;
        }
        else if (keyCode == ActionMapper.keyCodes[2])
        {
            return Canvas.LEFT;
        }
        else if (keyCode == ActionMapper.keyCodes[3])
        {
            return Canvas.RIGHT;
        }
        else if (keyCode == ActionMapper.keyCodes[4])
        {
            return Canvas.FIRE;
        }
        else if (keyCode == ActionMapper.keyCodes[5])
        {
            // the two keys swap roles when the setting is on
            if (!GameMIDlet.instance.moto)
            {
                return ActionMapper.keyCodes[5];
            }
            return ActionMapper.keyCodes[6];
        }
        else if (keyCode == ActionMapper.keyCodes[6])
        {
            if (!GameMIDlet.instance.moto)
            {
                return ActionMapper.keyCodes[6];
            }
            return ActionMapper.keyCodes[5];
        }
        // Keys 2, 4, 5, 6 and 8 act as directions and fire, other digits, star and pound return
        // themselves, and anything else returns 0.
        switch (keyCode)
        {
            case Canvas.KEY_POUND:
                return Canvas.KEY_POUND;
            case Canvas.KEY_STAR:
                return Canvas.KEY_STAR;
            case Canvas.KEY_NUM0:
                return Canvas.KEY_NUM0;
            case Canvas.KEY_NUM1:
                return Canvas.KEY_NUM1;
            case Canvas.KEY_NUM2:
                return Canvas.UP;
            case Canvas.KEY_NUM3:
                return Canvas.KEY_NUM3;
            case Canvas.KEY_NUM4:
                return Canvas.LEFT;
            case Canvas.KEY_NUM5:
                return Canvas.FIRE;
            case Canvas.KEY_NUM6:
                return Canvas.RIGHT;
            case Canvas.KEY_NUM7:
                return Canvas.KEY_NUM7;
            case Canvas.KEY_NUM8:
                return Canvas.DOWN;
            case Canvas.KEY_NUM9:
                return Canvas.KEY_NUM9;
            default:
                return 0;
        }
    }
}
