package unnamed;

import javax.microedition.lcdui.Image;

public final class MapEntry {

    public byte type;
    public String fileName;
    public Image image;
}
