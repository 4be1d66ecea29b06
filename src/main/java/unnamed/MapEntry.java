/*
 * Names a tileset file and holds its image once loaded.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class MapEntry {

    public byte id;
    public String fileName;
    public Image image;
}
