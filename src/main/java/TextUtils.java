import java.io.DataInputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Text, image and sound helpers of the wrapper.
 */
public class TextUtils {

	/**
	 * The wrapper's fonts; Metrics.init sets the layout around them.
	 */
	public static final void initFonts() {
		Metrics.headerFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		Metrics.titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		Metrics.bodyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		Metrics.normalFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		Metrics.smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		Metrics.listFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	/**
	 * Loads the game's sound bank /sounds (ids 0 and 1: menu and race music). Without it the game
	 * stays silent.
	 */
	public static final void initSound() {
		// Any failure, including a missing resource, is swallowed and the sound bank stays
		// unloaded.
		try {
			DataInputStream in = new DataInputStream(TextUtils.class.getResourceAsStream("/sounds"));
			SoundManager.loadSounds(in);
			in.close();
		} catch(Exception e) {}
	}

	public static final void shutdown() {
		SoundManager.stop();
	}

	/**
	 * Nearest-neighbour scaling to width x height.
	 */
	public static final Image scaleImage(Image source, int width, int height) {
		int sw = source.getWidth();
		int sh = source.getHeight();
		int[] from = new int[sw * sh];
		source.getRGB(from, 0, sw, 0, 0, sw, sh);
		int[] to = new int[width * height];
		for(int y = 0; y < height; y++)
			for(int x = 0; x < width; x++)
				to[y * width + x] = from[(y * sh / height) * sw + (x * sw / width)];
		// Alpha is processed, so transparent pixels stay transparent.
		return Image.createRGBImage(to, width, height, true);
	}

	/**
	 * Replaces every occurrence of key in text by value.
	 */
	public static final String replacePlaceholder(String text, String key, String value) {
		StringBuffer result = new StringBuffer();
		int start = 0;
		int found;
		// key must not be empty: start would never advance and the loop would not end.
		while((found = text.indexOf(key, start)) >= 0) {
			result.append(text.substring(start, found)).append(value);
			start = found + key.length();
		}
		return result.append(text.substring(start)).toString();
	}

	/**
	 * Breaks text into lines no wider than width: at spaces, at each '\n', and inside a word that
	 * alone is too wide. An empty text gives one empty line.
	 */
	public static final String[] wrapText(String text, Font font, int width) {
		Vector lines = new Vector();
		int start = 0;
		while(true) {
			int end = text.indexOf('\n', start);
			// Each '\n' ends a paragraph, so a trailing '\n' adds a final empty line.
			wrapParagraph(text.substring(start, end < 0 ? text.length() : end), font, width, lines);
			if(end < 0) break;
			start = end + 1;
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	private static final void wrapParagraph(String text, Font font, int width, Vector lines) {
		String line = "";
		int start = 0;
		while(start < text.length()) {
			// Consecutive spaces produce empty words, which join as extra spaces.
			int end = text.indexOf(' ', start);
			if(end < 0) end = text.length();
			String word = text.substring(start, end);
			start = end + 1;
			String joined = line.length() == 0 ? word : line + " " + word;
			if(font.stringWidth(joined) <= width) {
				line = joined;
				continue;
			}
			if(line.length() > 0)
				lines.addElement(line);
			// A word wider than the line is cut where it no longer fits.
			while(word.length() > 1 && font.stringWidth(word) > width) {
				int cut = word.length() - 1;
				// cut never drops below 1, so each pass removes at least one character and the
				// loop ends.
				while(cut > 1 && font.stringWidth(word.substring(0, cut)) > width)
					cut--;
				lines.addElement(word.substring(0, cut));
				word = word.substring(cut);
			}
			line = word;
		}
		// The last line is always added, even when empty.
		lines.addElement(line);
	}

	public static final int textWidth(String text, Font font) {
		return font.stringWidth(text);
	}

	public static final int fontHeight(Font font) {
		return font.getHeight();
	}

	/**
	 * A moment as { "dd.mm.yyyy", "hh:mm" } in the phone's time zone.
	 */
	public static final String[] dateParts(long time) {
		Calendar c = Calendar.getInstance();
		c.setTime(new Date(time));
		return new String[] {
			twoDigits(c.get(Calendar.DAY_OF_MONTH)) + "." + twoDigits(c.get(Calendar.MONTH) + 1) + "." + c.get(Calendar.YEAR),
			twoDigits(c.get(Calendar.HOUR_OF_DAY)) + ":" + twoDigits(c.get(Calendar.MINUTE))
		};
	}

	private static final String twoDigits(int n) {
		return (n < 10 ? "0" : "") + n;
	}

	/**
	 * A price in cents as units and two decimals: 299 gives "2.99", 5 gives "0.05".
	 */
	public static final String formatPrice(int cents) {
		// Example: 1234 gives "12.34".
		return (cents / 100) + "." + twoDigits(cents % 100);
	}
}
