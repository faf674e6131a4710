/*
 * Reads a given HTTP connection's bytes on a separate thread through HttpUtil.readBytes and stores
 * them in data.
 */
import javax.microedition.io.HttpConnection;

public class HttpReadThread extends Thread {
    private HttpConnection connection = null;
    public byte[] data = null;
    public boolean done = false;

    public HttpReadThread(HttpConnection connection) {
        this.connection = connection;
    }

    public void run() {
        data = HttpUtil.readBytes(connection);
        // Set after data is assigned, so a caller polling done sees the result.
        done = true;
    }
}
