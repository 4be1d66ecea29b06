/*
 * Static helpers shared across the game: a logger that prints only in debug mode, image loading
 * that returns null on failure, big-endian reads from an InputStream, bounded random integers and
 * fixed-point sine and cosine, a record-store lookup, string-array growth, and a set of drawing
 * routines. The frame, bar and digit routines all end in drawImageRegion, which passes the region
 * on to Collision.drawImageRegion with transform 0 and a top-left anchor unless one is given. The
 * stream readers never throw: a failed read comes back as -1, and readBytes stops quietly at end
 * of stream. One shared Random serves every randomInt call.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import com.dranefen.main.GameMIDlet;

public final class GameUtil {

    /**
     * Created once when the class loads; every randomInt call draws from this one generator.
     */
    private static final Random random = new Random();

    public static void log(String text) {
        // Until the MIDlet instance exists, nothing is printed, even in a debug build.
        if (GameMIDlet.instance != null && GameMIDlet.instance.debug) {
            System.out.println(text);
        }
    }

    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception ex) {
            System.out.println("image not loaded: " + path);
            return null;
        }
    }

    // ================= 流读取 =================
    public static byte readByte(InputStream is) {
        try {
            // End of stream (read returns -1) and an IOException both come back as -1 here.
            return (byte) is.read();
        } catch (IOException ex) {
            return -1;
        }
    }

    public static short readShort(InputStream is) {
        // Big-endian: Java evaluates the left operand first, so the first byte read is the high
        // one. Masking with 0xFF stops sign extension. Bytes 0x01 0x2C give 300, and 0x80 0x00
        // gives -32768 once the result is cast to short.
        return (short) (((readByte(is) & 0xFF) << 8) | (readByte(is) & 0xFF));
    }

    public static short readHeader(InputStream is) {
        return readShort(is);
    }

    public static String readString(InputStream is) {
        // The length prefix is masked to unsigned, so 0x8000 allocates 32768 bytes instead of
        // failing on a negative size. The decoding itself is left to ByteReader.decode.
        byte[] bytes = new byte[readShort(is) & 0xFFFF];
        readBytes(is, bytes);
        return ByteReader.decode(bytes, 0, bytes.length);
    }

    public static void readBytes(InputStream is, byte[] buffer) {
        int done = 0;
        try {
            // A single read may return fewer bytes than were asked for, so it loops until the
            // buffer is full. At end of stream it breaks, and the rest of the buffer keeps its old
            // contents.
            while (done < buffer.length) {
                int n = is.read(buffer, done, buffer.length - done);
                if (n < 0) {
                    break;
                }
                done += n;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    // ================= 随机数与三角 =================
    public static int randomInt(int n) {
        // Masking off the sign bit keeps the remainder non-negative, so the result lies in [0, n).
        // An n of zero or less returns 0 instead of dividing by zero.
        return n <= 0 ? 0 : (random.nextInt() & 0x7FFFFFFF) % n;
    }

    public static int randomInt(int low, int high) {
        // The range is [low, high). When high <= low, the inner call returns 0, so the result is
        // low.
        return low + randomInt(high - low);
    }

    /** sine of an angle in degrees, times 256 */
    public static int sin(int degrees) {
        // Fixed point with 256 standing for 1. Adding 0.5 and then flooring rounds to the nearest
        // value: sin(30) gives 128, sin(90) gives 256.
        return (int) Math.floor(Math.sin(Math.toRadians(degrees)) * 256 + 0.5);
    }

    public static int cos(int degrees) {
        // A quarter-turn shift of sin, so cos(0) = sin(90) = 256.
        return sin(degrees + 90);
    }

    // ================= 记录与文本 =================
    public static boolean recordExists(String name) {
        // listRecordStores gives null when the MIDlet has no stores, which is why the loop tests
        // for null.
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equals(name)) {
                return true;
            }
        }
        return false;
    }

    public static String[] appendText(String[] texts, String text) {
        // A null array is treated as empty and gives a one-element result. The input array is
        // never changed; a new array is always returned.
        String[] result = new String[texts == null ? 1 : texts.length + 1];
        if (texts != null) {
            System.arraycopy(texts, 0, result, 0, texts.length);
        }
        result[result.length - 1] = text;
        return result;
    }

    public static String getSpeakerName(int id) {
        // In the actor file for this id, the name follows a block whose length is the file's first
        // short, then two more bytes.
        ByteReader reader = new ByteReader("/actor/actor" + id + ".bin");
        reader.skip(reader.readShort());
        reader.skip(2);
        return reader.readString();
    }

    // ================= 绘制 =================
    public static void drawImageRegion(Graphics g, Image img, int sx, int sy, int w, int h, int x, int y) {
        drawImageRegion(g, img, sx, sy, w, h, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawImageRegion(Graphics g, Image img, int sx, int sy, int w, int h, int x, int y, int anchor) {
        Collision.drawImageRegion(g, img, sx, sy, w, h, 0, x, y, anchor);
    }

    /** a w x h panel at x,y built from a frame image cut in 3 x 3 cells */
    public static void drawFrame(Graphics g, Image img, int w, int h, int x, int y, byte style) {
        // Each cell is a third of the image in each direction. With a 24x24 image, cw = ch = 8,
        // and a 100x40 panel gets an 84x24 middle. If w or h is below two cells, iw or ih is
        // negative and fillWith draws nothing for those pieces.
        int cw = img.getWidth() / 3;
        int ch = img.getHeight() / 3;
        int iw = w - 2 * cw;
        int ih = h - 2 * ch;
        // The middle is drawn first, then the top and bottom edges, then the left and right edges.
        // The four corners come last, so they cover where the edges meet.
        fillWith(g, img, cw, ch, cw, ch, x + cw, y + ch, iw, ih);
        fillWith(g, img, cw, 0, cw, ch, x + cw, y, iw, ch);
        fillWith(g, img, cw, 2 * ch, cw, ch, x + cw, y + h - ch, iw, ch);
        fillWith(g, img, 0, ch, cw, ch, x, y + ch, cw, ih);
        fillWith(g, img, 2 * cw, ch, cw, ch, x + w - cw, y + ch, cw, ih);
        drawImageRegion(g, img, 0, 0, cw, ch, x, y);
        drawImageRegion(g, img, 2 * cw, 0, cw, ch, x + w - cw, y);
        drawImageRegion(g, img, 0, 2 * ch, cw, ch, x, y + h - ch);
        drawImageRegion(g, img, 2 * cw, 2 * ch, cw, ch, x + w - cw, y + h - ch);
    }

    private static void fillWith(Graphics g, Image img, int sx, int sy, int sw, int sh, int x, int y, int w, int h) {
        // The loops step by the source cell size, and Math.min trims the last piece so the tiling
        // ends exactly at w and h. For example, w = 20 with sw = 8 draws pieces 8, 8 and 4 wide. A
        // zero-sized cell skips the loops, because dx += 0 would never end.
        for (int dy = 0; sw > 0 && sh > 0 && dy < h; dy += sh) {
            for (int dx = 0; dx < w; dx += sw) {
                drawImageRegion(g, img, sx, sy, Math.min(sw, w - dx), Math.min(sh, h - dy), x + dx, y + dy);
            }
        }
    }

    /** the blinking mark that asks for the next page */
    public static void drawNextPageMark(Graphics g, int x, int y, Image img, int tick) {
        // Visible for 6 ticks out of every 10: tick % 10 from 0 to 5 draws the mark, 6 to 9 hides
        // it.
        if (tick % 10 < 6) {
            g.drawImage(img, x, y, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /** direction 1 runs the colours left to right, 2 top to bottom */
    public static void drawGradient(Graphics g, int from, int to, int w, int h, int x, int y, int direction) {
        // Any direction other than 1 is drawn as horizontal lines, top to bottom. Each channel is
        // interpolated with i / steps, which never reaches 1, so the last line stops one step
        // short of `to`. Red from 0x000000 to 0xFF0000 over w = 4 gives 0, 63, 127, 191. When
        // steps is 0, nothing is drawn.
        int steps = direction == 1 ? w : h;
        for (int i = 0; i < steps; i++) {
            int r = ((from >> 16) & 0xFF) + (((to >> 16) & 0xFF) - ((from >> 16) & 0xFF)) * i / steps;
            int gr = ((from >> 8) & 0xFF) + (((to >> 8) & 0xFF) - ((from >> 8) & 0xFF)) * i / steps;
            int b = (from & 0xFF) + ((to & 0xFF) - (from & 0xFF)) * i / steps;
            g.setColor(r, gr, b);
            if (direction == 1) {
                g.fillRect(x + i, y, 1, h);
            } else {
                g.fillRect(x, y + i, w, 1);
            }
        }
    }

    public static void drawStripe(Graphics g, int x, int y, int extraWidth, int w, int h) {
        // Draws in whatever colour is current, and only when the combined width is positive.
        if (w + extraWidth > 0) {
            g.fillRect(x, y, w + extraWidth, h);
        }
    }

    public static void drawBar(Graphics g, Image cap, int x, int y, int w, int h, int from, int to, int cur, int max) {
        // Black background first, then a fill whose width is proportional to cur, with cur capped
        // at max. For example, cur 30, max 120, w 80 fills 20 px, shaded from top to bottom. A
        // zero max or a cur of zero or less leaves the bar black.
        g.setColor(0);
        g.fillRect(x, y, w, h);
        if (max > 0 && cur > 0) {
            drawGradient(g, from, to, Math.min(cur, max) * w / max, h, x, y, 2);
        }
        // With a RIGHT anchor, the cap ends at x and sits just left of the bar.
        g.drawImage(cap, x, y + h / 2, Graphics.VCENTER | Graphics.RIGHT);
    }

    /** "cur/max" from a digit strip: 0-9 then two signs, the slash last */
    public static void drawDigits(Graphics g, Image digits, int x, int y, int gw, int gh, int cur, int max) {
        // The value drawNumber returns is used as the width of cur in glyphs. The slash is taken
        // from column 11. With cur 45, max 120 and n = 2, the slash goes at x + 2gw and max starts
        // at x + 3gw.
        int n = Collision.drawNumber(g, cur, x, y, digits, gw, gh, Graphics.TOP | Graphics.LEFT);
        drawImageRegion(g, digits, 11 * gw, 0, gw, gh, x + n * gw, y);
        Collision.drawNumber(g, max, x + (n + 1) * gw, y, digits, gw, gh, Graphics.TOP | Graphics.LEFT);
    }

    /** a trail of images running round an ellipse of points (x,y pairs) */
    public static void drawOrbit(Graphics g, Image[] images, short[] points, int x, int y, int tick, byte speed, byte trail, byte firstImage, byte lastImage) {
        int count = points.length / 2;
        for (int i = 0; i < trail; i++) {
            // The double modulo keeps the index non-negative when tick - i or speed is negative.
            // With count 36, tick 1, speed 2 and i = 3: (1 - 3) * 2 = -4, then -4 % 36 = -4, and
            // (-4 + 36) % 36 = 32. Each later image lags one tick behind the one before.
            int p = (((tick - i) * speed) % count + count) % count;
            // The images cycle through firstImage..lastImage. A null entry is skipped rather than
            // drawn.
            Image img = images[firstImage + i % (lastImage - firstImage + 1)];
            if (img != null) {
                g.drawImage(img, x + points[p * 2], y + points[p * 2 + 1], Graphics.VCENTER | Graphics.HCENTER);
            }
        }
    }

    /** stars running round the border of a w x h box */
    public static void drawSparkle(Graphics g, Image[] stars, int x, int y, int w, int h, int tick, byte count, byte speed) {
        int length = 2 * (w + h);
        for (int i = 0; length > 0 && i < count; i++) {
            int p = (tick * speed * 4 + i * length / count) % length;
            // p walks clockwise from the top-left corner: along the top, down the right side, back
            // along the bottom, then up the left side. With w 40 and h 20 (length 120), p 50 lands
            // at (x+40, y+10), p 70 at (x+30, y+20) and p 110 at (x, y+10).
            int px = p < w ? x + p : p < w + h ? x + w : p < 2 * w + h ? x + 2 * w + h - p : x;
            int py = p < w ? y : p < w + h ? y + p - w : p < 2 * w + h ? y + h : y + length - p;
            g.drawImage(stars[(tick + i) % stars.length], px, py, Graphics.VCENTER | Graphics.HCENTER);
        }
    }
}
