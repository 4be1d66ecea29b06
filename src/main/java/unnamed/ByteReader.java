/*
 * Reads big-endian bytes, shorts, ints and length-prefixed UTF-8 strings from a byte array or a
 * whole classpath resource, moving one shared cursor in position forward. Reads past length return
 * -1, or an empty string, rather than throwing.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public final class ByteReader {

    public byte[] data;
    public int position;
    public int length;

    public ByteReader(byte[] data) {
        this.data = data;
        this.length = data.length;
    }

    public ByteReader(String resource) {
        this(readAll(resource));
    }

    /**
     * Copies the resource in 512-byte chunks until read returns 0 or -1. On an IOException the
     * trace is printed and the bytes read so far are returned.
     */
    private static byte[] readAll(String resource) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            InputStream is = ByteReader.class.getResourceAsStream(resource);
            byte[] buffer = new byte[512];
            int n;
            while ((n = is.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            is.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return out.toByteArray();
    }

    static String decode(byte[] bytes, int offset, int count) {
        try {
            return new String(bytes, offset, count, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            return new String(bytes, offset, count);
        }
    }

    public byte readByte() {
        return position < length ? data[position++] : -1;
    }

    public short readShort() {
        // When fewer than two bytes remain, the cursor jumps to the end so that later reads also
        // fail.
        if (position + 2 > length) {
            position = length;
            return -1;
        }
        return (short) (((readByte() & 0xFF) << 8) | (readByte() & 0xFF));
    }

    public int readInt() {
        // The low short is masked so that its sign does not fill the high half. For example,
        // shorts 0x0001 and 0xFFFE give 0x0001FFFE. At the end both shorts are -1, and the result
        // is -1.
        return (readShort() << 16) | (readShort() & 0xFFFF);
    }

    public String readString() {
        // The 16-bit prefix is read as unsigned, so it ranges from 0 to 65535. It is then clamped
        // to the remaining bytes so that decode never runs past the array.
        int count = readShort() & 0xFFFF;
        count = Math.min(count, length - position);
        String text = decode(data, position, count);
        position += count;
        return text;
    }

    public void skip(int count) {
        position += count;
    }

    public void clear() {
        data = null;
        position = 0;
        length = 0;
    }
}
