import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * The wrapper's texts and settings, entries 1 to 129, read once from the resource /strings. Each
 * line there is "number=text"; "\n" in a text stands for a line break. Lines starting with # are
 * comments. A missing entry gives null.
 */
public class StringTable {
	private static String[] strings = null;

	public static final String getString(int n) {
		if(strings == null)
			load();
		return strings[n];
	}

	private static final void load() {
		// Holds indexes 0 to 129. Any bad number or out-of-range index throws, and the catch then
		// skips every later line.
		strings = new String[130];
		try {
			InputStream in = StringTable.class.getResourceAsStream("/strings");
			byte[] buffer = new byte[1024];
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			int n;
			// read returns -1 at the end, which also stops the loop.
			while((n = in.read(buffer)) > 0)
				bytes.write(buffer, 0, n);
			in.close();
			String text = new String(bytes.toByteArray(), "UTF-8");
			int start = 0;
			while(start < text.length()) {
				int end = text.indexOf('\n', start);
				if(end < 0) end = text.length();
				String line = text.substring(start, end);
				start = end + 1;
				int eq = line.indexOf('=');
				if(line.startsWith("#") || eq < 0)
					continue;
				// trim also strips a trailing carriage return from each line.
				strings[Integer.parseInt(line.substring(0, eq).trim())] =
					TextUtils.replacePlaceholder(line.substring(eq + 1).trim(), "\\n", "\n");
			}
		} catch(Exception e) {}
	}
}
