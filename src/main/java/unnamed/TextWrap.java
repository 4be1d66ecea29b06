/*
 * Splits text into lines that fit maxWidth by summing per-character widths from the given font,
 * breaking at any character rather than at spaces. A newline forces a break and is dropped; an
 * empty or null source gives an empty array.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class TextWrap {
	public static String[] wrapText(String sourceString, int maxWidth, Font currentFont) {
		final Vector textVector = new Vector();
		char chars[];
		String tmpline = null;

		if (sourceString == null) {
			sourceString = "";
		}

		chars = new char[sourceString.length()];

		int currentCharLength = 0;
		int currentPosition = 0;
		int currentPixelLength = 0;

		for (int i = 0; i < sourceString.length(); i++) {
			chars[i] = sourceString.charAt(i);
		}

		for (int i = 0; i < chars.length; i++) {
			// Example with maxWidth 10 and 4-pixel characters, "abcd": the third character brings
			// the sum to 12, so "ab" is emitted and "c" starts a new line; "d" is last, so "cd" is
			// emitted.
			if (chars[i] != '\n') { //check if its a newline
				currentPixelLength += currentFont.charWidth(chars[i]);

				if (currentPixelLength <= maxWidth) {
					if (i < (chars.length-1)) {
						currentCharLength++;
					} else {
						// include the last character in the final line
						currentCharLength++;
						tmpline = String.valueOf(chars, currentPosition, currentCharLength);
						textVector.addElement(tmpline);
						break;
					}
				} else {
					tmpline = String.valueOf(chars, currentPosition, currentCharLength);
					textVector.addElement(tmpline);
					currentPosition += currentCharLength;
					currentCharLength = 1;
					currentPixelLength = currentFont.charWidth(chars[i]);
					if (i == chars.length - 1) {
						// the last character starts the final line
						textVector.addElement(String.valueOf(chars, currentPosition, currentCharLength));
					}
				}
			} else { // its a newline char
				tmpline = String.valueOf(chars, currentPosition, currentCharLength);
				textVector.addElement(tmpline);
				// The +1 skips the newline itself; a trailing newline leaves no empty final line.
				currentPosition += currentCharLength+1;
				currentCharLength = 0;
				currentPixelLength = 0;
			}
		}

		final String[] textArray = new String[textVector.size()];
		for (int i = 0; i < textArray.length; i++) {
			textArray[i] = (String) textVector.elementAt(i);
		}
		return textArray;
	}
}
