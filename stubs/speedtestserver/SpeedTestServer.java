/*
 * Stand-in for the public speed-test service, which can't be reached here: a small HTTP server on
 * the JDK's com.sun.net.httpserver for the tests and the example. Run alone with
 *   java stubs/speedtestserver/SpeedTestServer.java PORT [LAT LON]
 * It serves
 *   GET  /speedtest-config            client info: the caller's address and the given position
 *   GET  /speedtest-servers[?count=N] the server list: N servers (6 by default), each a folder
 *                                     /sK/ of this server with a position of its own
 *   GET  /sK/...?size=N[&rate=B]      a download of N bytes, at most B bytes a second;
 *                                     with &chunked, sent without a length
 *   GET  /sK/...                      a ping: an empty answer; folders of lower K answer later
 *   POST /sK/...[?rate=B]             an upload: reads the body and answers with its size
 */
package speedtestserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class SpeedTestServer {

    private static final int DEFAULT_SERVERS = 6;

    /**
     * A ping to folder sK waits this long for each server after K, so the farthest answer fastest.
     */
    private static final int PING_STEP_MS = 10;

    private static final int CHUNK = 16 * 1024;

    private final HttpServer http;
    private final double lat;
    private final double lon;
    private final byte[] data = new byte[CHUNK];
    private final AtomicInteger listRequests = new AtomicInteger();

    public SpeedTestServer(int port, double lat, double lon) throws IOException {
        this.lat = lat;
        this.lon = lon;
        new Random().nextBytes(data);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    public static void main(String[] args) throws IOException {
        SpeedTestServer server = new SpeedTestServer(Integer.parseInt(args[0]),
                args.length > 2 ? Double.parseDouble(args[1]) : 52.52,
                args.length > 2 ? Double.parseDouble(args[2]) : 13.40);
        System.out.println("speed-test stand-in at " + server.getBaseUrl());
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /**
     * How many times the server list was asked for.
     */
    public int getListRequests() {
        return listRequests.get();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            long rate = Long.parseLong(query.getOrDefault("rate", "0"));
            if ("POST".equals(exchange.getRequestMethod())) {
                long size = 0;
                byte[] buffer = new byte[CHUNK];
                InputStream in = exchange.getRequestBody();
                long start = System.nanoTime();
                for (int read; (read = in.read(buffer)) != -1; ) {
                    size += read;
                    pace(start, size, rate);
                }
                reply(exchange, "size=" + size);
            } else if (path.equals("/speedtest-config")) {
                reply(exchange, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<settings><client ip=\""
                        + exchange.getRemoteAddress().getAddress().getHostAddress()
                        + "\" lat=\"" + lat + "\" lon=\"" + lon + "\"/></settings>\n");
            } else if (path.equals("/speedtest-servers")) {
                listRequests.incrementAndGet();
                reply(exchange, serverList(exchange.getRequestHeaders().getFirst("Host"),
                        Integer.parseInt(query.getOrDefault("count", "" + DEFAULT_SERVERS))));
            } else if (query.containsKey("size")) {
                long size = Long.parseLong(query.get("size"));
                exchange.sendResponseHeaders(200, query.containsKey("chunked") ? 0 : size);
                try (OutputStream out = exchange.getResponseBody()) {
                    long start = System.nanoTime();
                    for (long sent = 0; sent < size; ) {
                        int count = (int) Math.min(CHUNK, size - sent);
                        out.write(data, 0, count);
                        sent += count;
                        pace(start, sent, rate);
                    }
                }
            } else {
                int folder = Integer.parseInt(path.replaceAll("^/s(\\d+).*", "$1"));
                Thread.sleep(Math.max(0, DEFAULT_SERVERS - folder) * PING_STEP_MS);
                exchange.sendResponseHeaders(200, -1);
            }
        } catch (IOException | RuntimeException | InterruptedException e) {
            exchange.sendResponseHeaders(e instanceof NumberFormatException ? 404 : 500, -1);
        } finally {
            exchange.close();
        }
    }

    private String serverList(String host, int count) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<settings><servers>\n");
        for (int k = 1; k <= count; k++) {
            xml.append("<server url=\"http://").append(host).append("/s").append(k).append("/upload.php\" lat=\"")
                    .append(lat + k * 0.5).append("\" lon=\"").append(lon + k * 0.5).append("\" name=\"Stand-in ")
                    .append(k).append("\" country=\"Loopback\" cc=\"LO\" sponsor=\"Folder s").append(k)
                    .append("\" id=\"").append(k).append("\" host=\"").append(host).append("\"/>\n");
        }
        return xml.append("</servers></settings>\n").toString();
    }

    /**
     * Sleeps until moving the given bytes has taken as long as the rate allows; 0: full speed.
     */
    private static void pace(long startNs, long bytes, long rate) throws InterruptedException {
        if (rate > 0) {
            long aheadMs = bytes * 1000 / rate - (System.nanoTime() - startNs) / 1000000;
            if (aheadMs > 0) {
                Thread.sleep(aheadMs);
            }
        }
    }

    private static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(parts[0], parts.length > 1 ? parts[1] : "");
            }
        }
        return query;
    }
}
