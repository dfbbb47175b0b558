/*
 * Stand-in for the ad server, which can't be had here. A small HTTP server on 127.0.0.1:
 *   GET /adx/ad.ashx?k=SPACE&...   the ad JSON kept for SPACE in ads.properties, or {} (no ad)
 *   GET /files/NAME                a file of files/ (404 when there is none)
 *   any other GET                  a track request: answered "OK"
 * "{server}" in an ad stands for this server's address as the client reached it. Each request is
 * printed. Start: java stubs/AdServer.java PORT [DIR with ads.properties and files/, default stubs]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public class AdServer {
    private final HttpServer server;
    private final Path dir;
    private final Properties ads = new Properties();
    /** Every request URI, in the order received. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    public AdServer(int port, Path dir) throws IOException {
        this.dir = dir;
        try (Reader reader = Files.newBufferedReader(dir.resolve("ads.properties"))) {
            ads.load(reader);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        AdServer adServer = new AdServer(Integer.parseInt(args[0]), Paths.get(args.length > 1 ? args[1] : "stubs"));
        adServer.start();
        System.out.println("[ad server] listening on " + adServer.address());
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public AdServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String uri = exchange.getRequestURI().toString();
        String path = exchange.getRequestURI().getPath();
        requests.add(uri);
        System.out.println("[ad server] " + exchange.getRequestMethod() + " " + uri);
        if (path.equals("/adx/ad.ashx")) {
            String ad = ads.getProperty(queryValue(exchange.getRequestURI().getRawQuery(), "k"), "{}");
            String server = "http://" + exchange.getRequestHeaders().getFirst("Host");
            answer(exchange, 200, "application/json", ad.replace("{server}", server).getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/files/")) {
            Path file = dir.resolve("files").resolve(Paths.get(path).getFileName().toString());
            if (Files.isRegularFile(file)) {
                answer(exchange, 200, "application/octet-stream", Files.readAllBytes(file));
            } else {
                answer(exchange, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
            }
        } else {
            answer(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String queryValue(String query, String key) {
        if (query == null) return "";
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(key)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    private static void answer(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
