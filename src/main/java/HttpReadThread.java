import javax.microedition.io.HttpConnection;

public class HttpReadThread extends Thread {
    private HttpConnection connection = null;
    public byte[] data = null;
    public volatile boolean done = false;

    public HttpReadThread(HttpConnection connection) {
        this.connection = connection;
    }

    public void run() {
        // done is volatile and set only after data, so a reader that sees done also sees data.
        data = HttpUtil.readBytes(connection);
        done = true;
    }
}
