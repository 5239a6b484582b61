// Stand-in for the game's download server: a small JDK HTTP server on 127.0.0.1 that serves the
// placeholder data package (stubs/gamedata/ra2-data.zip) named in the shipped config.
// GET /resolve answers a resolver's JSON reply {"href": "/ra2-data.zip"}; GET /ra2-data.zip serves
// the archive, honouring "Range: bytes=N-" with 206 and Content-Range so downloads can resume.
package gamedata;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GameDataServer {
    /** The port the shipped config names. */
    public static final int PORT = 18703;
    private final HttpServer server;
    private final byte[] archive;
    /** Range headers of the archive requests, in order ("" for a request without one). */
    public final List<String> ranges = new CopyOnWriteArrayList<>();
    /** Milliseconds to wait between 8 KiB chunks; 0 sends at full speed. */
    public volatile long chunkDelay;

    public GameDataServer(int port, byte[] archive) throws IOException {
        this.archive = archive;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/resolve", exchange -> {
            byte[] body = "{\"href\":\"/ra2-data.zip\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.createContext("/ra2-data.zip", this::serve);
    }

    public GameDataServer start() { server.start(); return this; }

    public void stop() { server.stop(0); }

    private void serve(HttpExchange exchange) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        ranges.add(range == null ? "" : range);
        Matcher matcher = Pattern.compile("bytes=(\\d+)-").matcher(range == null ? "" : range);
        int start = matcher.matches() ? (int) Math.min(Long.parseLong(matcher.group(1)), archive.length) : 0;
        exchange.getResponseHeaders().set("Content-Type", "application/zip");
        exchange.getResponseHeaders().set("ETag", "\"ra2-data-" + archive.length + "\"");
        if (start >= archive.length && range != null) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + archive.length);
            exchange.sendResponseHeaders(416, -1);
            exchange.close();
            return;
        }
        if (range != null) {
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (archive.length - 1) + "/" + archive.length);
        }
        exchange.sendResponseHeaders(range != null ? 206 : 200, archive.length - start);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int offset = start; offset < archive.length; offset += 8192) {
                out.write(archive, offset, Math.min(8192, archive.length - offset));
                out.flush();
                if (chunkDelay > 0) Thread.sleep(chunkDelay);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException closedByClient) {
            // The client paused or gave up; the bytes it kept are asked for again with a Range.
        }
    }
}
