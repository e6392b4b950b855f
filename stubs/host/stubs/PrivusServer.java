/*
 * Stand-in for the caller-ID service the app's url_* strings name (lookup, spoken name,
 * registration, order verification, log upload, and their /test twins). It runs on this machine
 * with the JDK's HTTP server and answers in the app's form: key=value pairs joined by '&', values
 * URL-encoded, with Status (S for success), Reply and Verbal.
 * Registration and order verification are the app's licence and purchase checks: this stand-in
 * refuses both, always. Lookups answer from the directory data file stubs/directory.txt.
 *
 * Start it alone with:
 *   mvn -q -B test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.PrivusServer
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PrivusServer {

    /** Where the app's url_* strings point. */
    public static final int PORT = 8765;
    /** The directory: "number<TAB>name" per line, and "deactivated<TAB>customer id". */
    public static final File DIRECTORY = new File("stubs/directory.txt");
    /** Holds the app's string "deactivated", which the app looks for in a reply's Verbal. */
    static final String DEACTIVATED_VERBAL = "Account DEACTIVATED";

    private final HttpServer server;
    private final File uploadDir;
    private final Map<String, String> names = new HashMap<String, String>();
    private final Set<String> deactivated = new HashSet<String>();
    /** Path and query of every request, in order of arrival. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public PrivusServer(File uploadDir) throws IOException {
        this.uploadDir = uploadDir;
        for (String line : Files.readAllLines(DIRECTORY.toPath(), StandardCharsets.UTF_8)) {
            String[] field = line.split("\t");
            if (line.startsWith("#") || field.length != 2)
                continue;
            if (field[0].equals("deactivated"))
                deactivated.add(digits(field[1]));
            else
                names.put(digits(field[0]), field[1].trim());
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 0 ? args[0] : "target/uploads");
        new PrivusServer(dir);
        System.out.println("PrivusServer listening on http://localhost:" + PORT + "/, uploads in " + dir);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/test", "");
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(exchange.getRequestURI().toString());
        Map<String, String> params = params(query);
        byte[] body = readAll(exchange);
        byte[] reply;
        String type = "text/plain; charset=utf-8";
        switch (path) {
            case "/lookup":
                reply = lookup(params).getBytes(StandardCharsets.UTF_8);
                break;
            case "/audio":
                reply = wav(params.getOrDefault("name", ""));
                type = "audio/wav";
                break;
            case "/register":
                reply = answer("F", "Registration not accepted", "").getBytes(StandardCharsets.UTF_8);
                break;
            case "/verify_order":
                reply = answer("F", "Order not verified", "").getBytes(StandardCharsets.UTF_8);
                break;
            case "/upload_log":
                uploadDir.mkdirs();
                Files.write(new File(uploadDir, "log-" + System.nanoTime() + ".txt").toPath(), body);
                reply = answer("S", "Log received", "").getBytes(StandardCharsets.UTF_8);
                break;
            default:
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private String lookup(Map<String, String> params) {
        if (deactivated.contains(digits(params.getOrDefault("cid", ""))))
            return answer("F", "Lookup refused", DEACTIVATED_VERBAL);
        String number = digits(params.getOrDefault("pn", ""));
        for (Map.Entry<String, String> entry : names.entrySet()) {
            String known = entry.getKey();
            if (number.length() >= 10 && (known.endsWith(number) || number.endsWith(known)))
                return answer("S", entry.getValue(), "");
        }
        return answer("F", "No name found for " + number, "");
    }

    /** A silent 8 kHz mono WAV, a tenth of a second per letter of the name. */
    private static byte[] wav(String name) {
        int samples = 800 * Math.max(1, name.length());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
        le(out, 36 + samples, 4);
        out.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        le(out, 16, 4);
        le(out, 1, 2);
        le(out, 1, 2);
        le(out, 8000, 4);
        le(out, 8000, 4);
        le(out, 1, 2);
        le(out, 8, 2);
        out.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
        le(out, samples, 4);
        for (int i = 0; i < samples; i++)
            out.write(128);
        return out.toByteArray();
    }

    private static void le(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++)
            out.write((value >> (8 * i)) & 0xff);
    }

    private static String answer(String status, String reply, String verbal) {
        return "Status=" + status + "&Reply=" + enc(reply) + "&Verbal=" + enc(verbal);
    }

    private static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static String digits(String value) {
        return value.replaceAll("[^0-9]", "");
    }

    private static Map<String, String> params(String query) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static byte[] readAll(HttpExchange exchange) throws IOException {
        return exchange.getRequestBody().readAllBytes();
    }
}
