/*
 * STAND-IN, NOT PART OF THE GAME: a small HTTP server on this machine (127.0.0.1) that plays the
 * billing service the wrapper asks when an offer is chosen. It answers every request "unpaid".
 * Only a test's own call of setPaid(true) makes it answer paid: "paid <days>" (2 days for a rent,
 * 30 for a subscription or its renewal, 0 for a purchase). Start: java stubs/BillingStub.java [port]
 * (default 8642, the port in the wrapper's strings resource).
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class BillingStub {
    public static final int PORT = 8642;

    private static HttpServer server;
    private static volatile boolean paid = false;
    public static volatile String lastQuery = null;

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
        System.out.println("Billing stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/billing (answers unpaid)");
    }

    public static synchronized void start(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/billing", exchange -> {
            lastQuery = exchange.getRequestURI().getQuery();
            String query = lastQuery == null ? "" : lastQuery;
            int days = query.contains("offer=rent") ? 2 : query.contains("offer=buy") ? 0 : 30;
            byte[] body = (paid ? "paid " + days : "unpaid").getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        paid = false;
    }

    /** For tests only: makes the stand-in answer paid. */
    public static void setPaid(boolean value) {
        paid = value;
    }
}
