import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.HttpConnection;

public class HttpUtil {
	/**
	 * Reads the whole response body and closes the connection. Any failure (no server, a broken
	 * stream) gives null, so HttpReadThread always reaches done.
	 */
	public static final byte[] readBytes(HttpConnection connection) {
		InputStream in = null;
		try {
			in = connection.openInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[256];
			int n;
			// With a non-empty buffer, read never gives 0; -1 ends the stream.
			while((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
			return out.toByteArray();
		} catch(Exception e) {
			return null;
		} finally {
			// This runs on success and on failure. A failing close is dropped, so bytes already
			// read are still returned.
			try {
				if(in != null) in.close();
				connection.close();
			} catch(Exception e) {}
		}
	}
}
