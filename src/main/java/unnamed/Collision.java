/*
 * Static helpers for rectangle overlap, bit packing, array appends, text splitting and wrapping,
 * bitmap digit drawing, outlined text and config reading. Config values flow from readResourceText
 * into getByte or getShorts, which use findValue to pick a key=value line and then split and
 * parseInts or parseShorts to turn it into numbers. Text flows from splitAndWrap through split
 * into wrapToWidth, which measures every candidate line with the shared defaultFont.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Collision {
	public static Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	static {
		defaultFont.getHeight();
	}

	public static boolean intersects(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
		// Comparisons are strict, so rectangles that only share an edge do not overlap: a at
		// (0,0,10,10) and b at (10,0,5,5) fail bx < ax+aw because 10 < 10 is false.
		if (bx < ax+aw && by < ay+ah && bx+bw > ax && by+bh > ay) {
			return true;
		}
		return false;
	}

	public static boolean intersects(Rect a, Rect b) {
		return intersects(a.x, a.y, a.width, a.height, b.x, b.y, b.width, b.height);
	}

	//convert a combination of 2 booleans into a single byte
	public static byte packBits(int highBit, int lowBit) {
		// Any argument other than 0 or 1 falls through every branch and yields 0; for example
		// (1,0) gives 2 and (1,1) gives 3.
		int bits = 0;
		if (highBit == 0 && lowBit == 0) {
			bits = 0;
		} else if (highBit == 1 && lowBit == 0) {
			bits = 2;
		} else if (highBit == 0 && lowBit == 1) {
			bits = 1;
		} else if (highBit == 1 && lowBit == 1) {
			bits = 3;
		}
		return (byte) bits;
	}

	/**
	 * Returns the non-empty pieces between delimiters, or null when there are none or either
	 * argument is null; split("a,,b", ",") gives {"a","b"}, and leading or trailing delimiters add
	 * nothing.
	 */
	private static String[] split(String source, String delimiter) {
		String[] parts = null;
		if (source != null && delimiter != null) {
			int index = 0;

			while (index < source.length()) {
				int pos = source.indexOf(delimiter, index);

				if (pos != -1) {
					if (!source.substring(index, pos).equals("")) {
						if (parts == null) {
							parts = new String[1];
						} else {
							String[] replace = new String[parts.length+1];
							System.arraycopy(parts, 0, replace, 0, parts.length);
							parts = replace;
						}
						parts[parts.length-1] = source.substring(index, pos);
					}
					index = pos+delimiter.length();
				} else {
					if (!source.substring(index).equals("")) {
						if (parts == null) {
							parts = new String[1];
						} else {
							String[] replace = new String[parts.length+1];
							System.arraycopy(parts, 0, replace, 0, parts.length);
							parts = replace;
						}
						parts[parts.length-1] = source.substring(index);
					}
					break;
				}
			}
		}
		return parts;
	}

	private static short[] parseShorts(String source, String delimiter) {
		short[] shorts = null;
		int[] ints = parseInts(source, delimiter);
		if (ints != null) {
			shorts = new short[ints.length];
			for (int i = 0; i < ints.length; i++) {
				shorts[i] = (short) ints[i];
			}
		}
		return shorts;
	}

	private static int[] parseInts(String source, String delimiter) {
		// Empty or null input yields null; a token that is not a decimal integer makes
		// Integer.parseInt throw NumberFormatException to the caller.
		if (source == null || source.equals("")) {
			return null;
		}
		int[] ints = null;
		String[] strings = split(source, delimiter);
		if (strings != null) {
			ints = new int[strings.length];
			for (int i = 0; i < strings.length; i++) {
				ints[i] = Integer.parseInt(strings[i]);
			}
		}
		return ints;
	}

	/**
	 * Breaks the line at character positions, not words, and returns null for a non-positive width
	 * and {""} for a null or empty line.
	 */
	public static String[] wrapToWidth(String line, int width) {
		if (width <= 0) {
			return null;
		}

		if (line != null && !line.equals("")) {
			String[] wrapped = null;
			int startStringIndex = 0;
			int endStringIndex = 0;

			while (endStringIndex < line.length()) {
				// A chunk is emitted once its width reaches or passes the limit, including the
				// character that crossed it: with width 10 and 4-pixel characters, end 3 measures
				// 12, so three characters go out.
				if (defaultFont.stringWidth(line.substring(startStringIndex, endStringIndex)) >= width) {
					if (wrapped == null) {
						wrapped = new String[1];
					} else {
						String[] tmp = new String[wrapped.length+1];
						System.arraycopy(wrapped, 0, tmp, 0, wrapped.length);
						wrapped = tmp;
					}
					wrapped[wrapped.length-1] = line.substring(startStringIndex, endStringIndex);
					startStringIndex = endStringIndex;
				}
				endStringIndex++;
			}

			// The loop stops before measuring the last remainder, so it is appended here whatever
			// its width.
			if (endStringIndex > startStringIndex) {
				if (wrapped == null) {
					wrapped = new String[1];
				} else {
					String[] tmp = new String[wrapped.length+1];
					System.arraycopy(wrapped, 0, tmp, 0, wrapped.length);
					wrapped = tmp;
				}
				wrapped[wrapped.length-1] = line.substring(startStringIndex, endStringIndex);
			}
			return wrapped;
		} else {
			return new String[] {""};
		}
	}

	public static String[] splitAndWrap(String source, String delimiter, int width) {
		String result[] = null;
		String[] splitString = split(source, delimiter);
		Vector lines = new Vector();
		for (int i = 0; splitString != null && i < splitString.length; i++) {
			String[] wrapStrings = wrapToWidth(splitString[i], width);

			for (int k = 0; wrapStrings != null && k < wrapStrings.length; k++) {
				lines.addElement(wrapStrings[k]);
			}
		}

		if (lines.size() > 0) {
			result = new String[lines.size()];
			lines.copyInto(result);
		}

		return result;
	}

	public static void drawImageRegion(Graphics g, Image src, int x, int y, int w, int h, int transform, int x_dest, int y_dest, int anchor) {
		g.drawRegion(src, x, y, w, h, transform, x_dest, y_dest, anchor);
	}

	/**
	 * numbers is a horizontal strip of digit cells, each width wide, with digit d at d*width; the
	 * clip shows one cell while the strip is shifted left by d*width. With LEFT, 42 at x0=10 and
	 * width 8 draws the strip at 10-32=-22 for the 4; with RIGHT the digits end at x0. Returns the
	 * digit count.
	 */
	public static int drawNumber(Graphics g, int number, int x0, int y0, Image numbers, int width, int height, int anchor) {
		if (number < 0) { // negative numbers are drawn as zero
			number = 0;
		}

		String cs = String.valueOf(number);

		for (int i = 0; i < cs.length(); i++) {
			char c = cs.charAt(i);
			byte digit = (byte) (c-48);
			if (digit >= 0 && digit <= 9) {
				if ((anchor & Graphics.LEFT) == Graphics.LEFT) {
					g.setClip(x0+(i*width), y0, width, height);
					g.drawImage(numbers, (x0+(i*width)-(digit*width)), y0, Graphics.LEFT|Graphics.TOP);
				} else if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
					g.setClip(x0-((cs.length()-i)*width), y0, width, height);
					g.drawImage(numbers, (x0-((cs.length()-i)*width)-(digit*width)), y0, Graphics.LEFT|Graphics.TOP);
				}
			}
		}

		// The clip is reset to a fixed 240 by 320 area rather than to the clip the caller had.
		g.setClip(0, 0, 240, 320);
		return cs.length();
	}

	/**
	 * Always allocates a new array one longer, so callers must keep the returned reference; value
	 * is truncated to a short.
	 */
	public static short[] appendShort(short[] array, int value) {
		if (array == null) {
			array = new short[1];
			array[0] = (short) value;
		} else {
			short[] tmp = new short[array.length+1];
			System.arraycopy(array, 0, tmp, 0, array.length);
			tmp[tmp.length-1] = (short) value;
			array = tmp;
		}
		return array;
	}

	public static byte[] appendByte(byte[] array, int value) {
		if (array == null) {
			array = new byte[1];
			array[0] = (byte) value;
		} else {
			byte[] tmp = new byte[array.length+1];
			System.arraycopy(array, 0, tmp, 0, array.length);
			tmp[tmp.length-1] = (byte) value;
			array = tmp;
		}
		return array;
	}

	public static String readResourceText(String filepath) {
		// Reads the named class-path resource in 256-byte chunks and decodes the whole content as
		// UTF-8.
		InputStream in = new Collision().getClass().getResourceAsStream(filepath);
		byte[] temp = new byte[256];
		int bytes_read;

		ByteArrayOutputStream baos = new ByteArrayOutputStream(temp.length);

		try {
			while ((bytes_read = in.read(temp)) != -1) {
				if (filepath.toLowerCase().endsWith(".cfg")) {
					//every eighth byte of a .cfg file is shifted; add 5 to it
					for (int i = 7; i < bytes_read; i+=8) {
						temp[i] += 5;
					}
				}
				baos.write(temp, 0, bytes_read);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		byte[] buffer = baos.toByteArray();

		try {
			in.close();
			baos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		String output = null;

		try {
			output = new String(buffer, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return output;
	}

	/**
	 * Lines are split on \r\n and the first one starting with key= wins, so key "a" does not match
	 * "ab=1"; everything after the = is returned unchanged, and null means no match.
	 */
	private static String findValue(String text, String key) {
		if (text == null || key == null || text.equals("") || key.equals("")) {
			return null;
		}

		String value = null;
		String[] strings = split(text, "\r\n");

		for (int i = 0; strings != null && i < strings.length; i++) {
			String line = strings[i];
			if (line == null || line.equals("")) {
				continue;
			} else if (line.startsWith(key+"=")) {
				value = line.substring((key+"=").length());
				break;
			}
		}

		return value;
	}

	public static byte getByte(String text, String key) {
		byte b = 0;

		try {
			// A missing key makes findValue return null, which Byte.parseByte rejects, so absent,
			// malformed or out-of-range values all give 0.
			b = Byte.parseByte(findValue(text, key));
		} catch (Exception ex) {
			return 0;
		}

		return b;
	}

	public static short[] getShorts(String text, String key) {
		return parseShorts(findValue(text, key), ",");
	}

	public static boolean containsShort(short[] array, int s) {
		for (int i = 0; array != null && i < array.length; i++) {
			if (array[i] == s) {
				return true;
			}
		}
		return false;
	}

	public static boolean containsByte(byte[] array, int b) {
		for (int i = 0; array != null && i < array.length; i++) {
			if (array[i] == b) {
				return true;
			}
		}
		return false;
	}

	public static void drawOutlinedString(Graphics g, String s, int x, int y, int fore, int outline, int anchor) {
		// The outline colour is drawn at the four diagonal offsets first so the foreground text
		// covers its centre; the graphics colour is left set to fore.
		g.setColor(outline);
		g.drawString(s, x-1, y-1, anchor);
		g.drawString(s, x-1, y+1, anchor);
		g.drawString(s, x+1, y-1, anchor);
		g.drawString(s, x+1, y+1, anchor);
		g.setColor(fore);
		g.drawString(s, x, y, anchor);
	}
}
