/*
 * Multi-tap entry of a name of up to six characters, kept entirely in static state shared by all
 * callers. start seeds chars from existing text, handleKey turns digit presses into cycling
 * letters and handles key codes -7 and -6, and draw commits a pending letter after a second of
 * idle time before drawing. A '.' at position len marks the open slot, drawn as a blinking cursor.
 * getResult returns the string only after key -6 has been handled.
 */
import javax.microedition.lcdui.Graphics;

public final class NameEntry {

	public static int fontIndex = 1;// font used to draw the entered name
	public static int baseX, baseY;
	public static boolean centered;
	public static String result;
	public static String charset = "01ABC2DEF3GHI4JKL5MNO6PQRS7TUV8WXYZ9";
	public static MenuItem savedCommand;

	public static int lastKey, repeatCount, lastKeyTime;
	public static int[] cycles = { 1, 1, 4, 4, 4, 4, 4, 5, 4, 5 };
	public static int[] indexes;
	public static char[] chars = new char[7];
	public static int len, frameCounter;
	public static boolean canBackspace = false;

	public static final void start(int px, int py, String text, MenuScreen screen, boolean centered, int chng) {
		fontIndex = 1;
		NameEntry.centered = centered;
		if (text == null || text.length() == 0) {
			text = ".";
			result = "";
		}
		baseX = px;
		baseY = py;
		// At most six characters are copied; anything that is not A-Z or 0-9 after upper-casing
		// becomes '.'. For "ab", chars becomes A,B with len 1, then a '.' is appended at index 2
		// so len is 2.
		int ln = Math.min(6, text.length());
		char c;
		for (int i = 0; i < ln; i++) {
			c = text.charAt(i);
			c = Character.toUpperCase(c);
			if ((c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
			} else {
				c = '.';
			}
			chars[i] = c;
		}
		len = Math.max(0, ln - 1);
		if (chars[len] != '.') {
			chars[++len] = '.';
		}
		lastKeyTime = (int) System.currentTimeMillis() - 1000;
		repeatCount = 0;
		int k = 0;
		// Prefix sums of cycles give each key's first position in charset. Key 2 gets 1+1=2, so
		// repeated presses give 'A','B','C','2', then wrap back to 'A'.
		indexes = new int[cycles.length];
		for (int i = 0; i < indexes.length; ++i) {
			indexes[i] = k;
			k += cycles[i];
		}
		screen.active = true;
		// While typing, the focused item is replaced by one with command 56, and the previous item
		// is kept in savedCommand so backspacing to length 0 can restore it.
		if (len > 0 && ((screen.focusedItem != null && screen.focusedItem.command != 56) || screen.focusedItem == null)) {
			savedCommand = screen.focusedItem;
			screen.focusedItem = new MenuItem(0, 56, null);
			screen.focusedItem.command = 56;
			screen.refresh();
		}
	}

	public static final boolean handleKey(int keyCode, MenuScreen screen) {
		if (keyCode >= '0' && keyCode <= '9') {
			lastKeyTime = (int) System.currentTimeMillis();
			// a different key ends the current character
			if (lastKey != keyCode && repeatCount > 0) {
				repeatCount = 0;
				if (len < 6) {
					chars[++len] = '.';
				}
			}
			if (len >= 0 && ((screen.focusedItem != null && screen.focusedItem.command != 56) || screen.focusedItem == null)) {
				savedCommand = screen.focusedItem;
				screen.focusedItem = new MenuItem(0, 56, null);
				screen.focusedItem.command = 56;
				screen.refresh();
			}
			if (len < 6) {
				lastKey = keyCode;
				keyCode -= '0';
				// repeated presses of a key cycle through its characters
				chars[len] = charset.charAt(indexes[keyCode] + (repeatCount % cycles[keyCode]));
				++repeatCount;
			}
			return true;
		} else {
			switch (keyCode) {
				case -7: {
					// Returns false when nothing is left to delete; a character still being cycled
					// is cleared in place; when back at length 0 the saved menu item is put back.
					if (!(canBackspace = (len != 0))) {
						return false;
					}
					if (len > 0 && repeatCount == 0) {
						--len;
					}
					chars[len] = '.';
					repeatCount = 0;
					lastKeyTime = 0;
					if (len == 0) {
						screen.focusedItem = savedCommand;
						screen.refresh();
					}
					return true;
				}
				case -6: {
					// The trailing '.' slot is left out of the result; for chars "AB." with len 2
					// the result is "AB".
					int ln = len + 1;
					if (chars[len] == '.') {
						--ln;
					}
					result = new String(chars, 0, ln);
					return false;
				}
			}
			return true;
		}
	}

	public static final String getResult() {
		return result;
	}

	public static final void draw() {
		int delay = (int) System.currentTimeMillis() - lastKeyTime;
		// A letter still being cycled is committed after more than 1000 ms without a digit press,
		// and a new '.' slot opens.
		if (repeatCount > 0 && delay > 1000 && len < 6) {
			++len;
			repeatCount = 0;
			chars[len] = '.';
		}
		// frameCounter modulo 8 gives 3 to 7 on five of every eight frames, which makes the cursor
		// blink.
		boolean drawCursor = (++frameCounter & 0x7) > 2;

		int x = centered ? NameEntry.baseX - BitmapFont.charsWidth(fontIndex, chars, 0, len + 1) / 2 : NameEntry.baseX;
		BitmapFont.drawChars(fontIndex, chars, 0, drawCursor ? len + 1 : len, x, NameEntry.baseY, Graphics.BOTTOM | Graphics.LEFT);
	}
}
