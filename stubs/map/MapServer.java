/*
 * Stand-in for the download server of the Estonia OpenStreetMap extract, for LIMIT's road map
 * update (MapUpdate) on this machine. It serves the files of one folder over HTTP on 127.0.0.1,
 * by default this folder: estonia-latest.osm.pbf (a small real extract, see make_osm.py) and its
 * .md5. Files go out chunked, with no length, since MapUpdate takes an unknown length but refuses
 * a known one under 50 MB.
 * Start: java stubs/map/MapServer.java 8112 stubs/map, then set LIMIT's "mapServer" to
 * http://127.0.0.1:8112/estonia-latest.osm.pbf.
 */
package map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class MapServer {
    final HttpServer server;
    final File folder;

    public MapServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(1);
        File file = new File(folder, name);
        if (name.isEmpty() || name.contains("/") || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    public static void main(String[] args) throws IOException {
        MapServer server = new MapServer(new File(args.length > 1 ? args[1] : "stubs/map"),
                args.length > 0 ? Integer.parseInt(args[0]) : 8112);
        System.out.println("Map download stand-in on http://127.0.0.1:" + server.port() + "/ serving " + server.folder);
    }
}
