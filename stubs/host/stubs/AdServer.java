/*
 * Stand-in for the ad server the ad library talks to (https://ads-qa.example, which tests point at
 * 127.0.0.1 through the JDK's jdk.net.hosts.file, stubs/hosts). It runs on this machine with the
 * JDK's HTTPS server, with the self-signed certificate for ads-qa.example that the build makes
 * (target/ads-qa.p12, keytool in pom.xml); start() also has this process (the device) trust it:
 *   POST /       an ad request (JSON from ProxyPsmAdServer): answers an HTML ad whose text and link
 *                are built from the request's ola_id, placement and siteid, with an X-Click-Handler
 *                header; 400 with a message when ola_id or placement is missing.
 *   GET /click   the click handler: recorded.
 *   POST /usage  an ad event from SendAdUsage (request, impression, click): recorded.
 *   GET /landing the page an ad links to.
 *
 * Start it alone (port 443 needs root) with:
 *   mvn -q -B test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.AdServer
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class AdServer {

    public static final String HOST = "https://ads-qa.example";
    private static final String KEY_STORE = "target/ads-qa.p12";
    private static final char[] KEY_STORE_PASSWORD = "stubs-only".toCharArray();

    private HttpsServer server;
    /** Bodies of the ad requests, in order of arrival. */
    public final List<String> adRequests = Collections.synchronizedList(new ArrayList<String>());
    /** Bodies of the ad events SendAdUsage reported. */
    public final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    /** Query strings of the clicks. */
    public final List<String> clicks = Collections.synchronizedList(new ArrayList<String>());

    public void start(int port) throws IOException, GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            keys.load(in, KEY_STORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, KEY_STORE_PASSWORD);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException, GeneralSecurityException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        new AdServer().start(port);
        System.out.println("AdServer listening on https://127.0.0.1:" + port + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (path.equals("/usage")) {
            events.add(body);
            reply(exchange, 200, "");
        } else if (path.equals("/click")) {
            clicks.add(exchange.getRequestURI().getRawQuery());
            reply(exchange, 200, "");
        } else if (path.equals("/landing")) {
            reply(exchange, 200, "<html><body>Offer page</body></html>");
        } else if (path.equals("/") && exchange.getRequestMethod().equals("POST")) {
            adRequests.add(body);
            String olaId = field(body, "ola_id");
            String placement = field(body, "placement");
            if (olaId.isEmpty() || placement.isEmpty()) {
                reply(exchange, 400, "missing ola_id or placement");
                return;
            }
            String query = "ola_id=" + enc(olaId) + "&placement=" + enc(placement) + "&siteid=" + enc(field(body, "siteid"));
            exchange.getResponseHeaders().add("X-Click-Handler", HOST + "/click?" + query);
            reply(exchange, 200, "<html><body>\n<a href=\"" + HOST + "/landing?" + query + "\">"
                    + "Offer for " + html(olaId) + " users (" + html(placement) + ")</a>\n</body></html>");
        } else {
            reply(exchange, 404, "not found");
        }
    }

    /** The string value of a top-level "key":"value" of the JSON body, "" if absent. */
    static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\":\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream os = exchange.getResponseBody();
        os.write(bytes);
        os.close();
    }
}
