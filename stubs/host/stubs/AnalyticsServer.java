// Stand-in for the ad analytics server that com.tordara.analytics.RegisterAdEventRunnable posts
// ad events to (at EVENTS_PATH). Keeps every posted body and answers each post with a JSON of the
// settings it holds now (where to post ad events, whether to stop for good), which a test can change.
// Start it alone (on PORT, or the port given; prints its event URL) with:
//   mvn -q -B test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.AnalyticsServer
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class AnalyticsServer {

    public static final String EVENTS_PATH = "/adevents/android";
    public static final int PORT = 8766;

    private final HttpServer server;
    private final List<String> events = new ArrayList<String>();
    private String adEventsAndroidUrl;   // null: left out of replies
    private boolean stopForGood;

    /** Port 0 picks a free port. */
    public AnalyticsServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(EVENTS_PATH, exchange -> {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                exchange.close();
                return;
            }
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            byte[] reply;
            synchronized (this) {
                events.add(body);
                reply = settingsJson().getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
    }

    /** URL of this server at the given path. */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public synchronized List<String> events() {
        return new ArrayList<String>(events);
    }

    /** The URL the next replies tell the app to post ad events to; null leaves it out. */
    public synchronized void setAdEventsAndroidUrl(String url) {
        adEventsAndroidUrl = url;
    }

    public synchronized void setStopForGood(boolean stop) {
        stopForGood = stop;
    }

    private synchronized String settingsJson() {
        String url = adEventsAndroidUrl == null ? ""
                : "\"adeventsandroidurl\":\"" + adEventsAndroidUrl.replace("\\", "\\\\").replace("\"", "\\\"") + "\",";
        return "{" + url + "\"stopforgood\":" + stopForGood + "}";
    }

    public void stop() {
        server.stop(0);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        AnalyticsServer s = new AnalyticsServer(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
        System.out.println("analytics stand-in: " + s.url(EVENTS_PATH));
    }
}
