/*
 * Stand-in for the OpenStreetMap API and its OAuth 2 sign-in, for trying LIMIT's Account on this
 * machine (the real servers cannot be reached here). It serves, on 127.0.0.1:
 *   GET  /oauth2/authorize  approves at once: redirects to redirect_uri with a fresh code
 *   POST /oauth2/token      trades that code for a token when the PKCE verifier matches (S256)
 *   POST /api/0.6/notes.json?lat=&lon=&text=   creates a note, answers its id (token needed)
 *   POST /api/0.6/gpx/create  takes a multipart GPX upload, answers the trace id (token needed)
 * Start: java stubs/osm/OsmServer.java 8111, then set LIMIT's "osmServer" to http://127.0.0.1:8111.
 */
package osm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class OsmServer {
    /** A created note: where and what. */
    public static final class Note {
        public final long id;
        public final double lat, lon;
        public final String text;
        Note(long id, double lat, double lon, String text) { this.id = id; this.lat = lat; this.lon = lon; this.text = text; }
    }

    final HttpServer server;
    final Map<String, String> challenges = new HashMap<>();
    final Set<String> tokens = new HashSet<>();
    public final List<Note> notes = new ArrayList<>();
    public final List<String> traces = new ArrayList<>();
    long next = 1000;

    public OsmServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    static Map<String, String> form(String text) {
        Map<String, String> values = new HashMap<>();
        if (text == null) return values;
        for (String pair : text.split("&")) {
            int at = pair.indexOf('=');
            if (at > 0) values.put(URLDecoder.decode(pair.substring(0, at), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    static String challenge(String verifier) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
    }

    boolean signed(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") && tokens.contains(header.substring(7));
    }

    synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            // Approves at once with no sign-in or consent page, unlike openstreetmap.org, which
            // asks the user; client_id and redirect_uri go unchecked.
            if (path.equals("/oauth2/authorize")) {
                String code = "code" + next++;
                challenges.put(code, query.get("code_challenge"));
                exchange.getResponseHeaders().set("Location", query.get("redirect_uri") + "?code=" + code);
                reply(exchange, 302, "");
            } else if (path.equals("/oauth2/token")) {
                // grant_type, client_id and redirect_uri in the form are ignored, while the real
                // token endpoint checks them; only the one-time code and its verifier decide.
                Map<String, String> values = form(body);
                String expected = challenges.remove(values.get("code"));
                String verifier = values.get("code_verifier");
                if (expected == null || verifier == null || !expected.equals(challenge(verifier))) {
                    reply(exchange, 400, "{\"error\":\"invalid_grant\"}");
                    return;
                }
                String token = "token" + next++;
                tokens.add(token);
                reply(exchange, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\"}");
            } else if (!signed(exchange)) {
                reply(exchange, 401, "Couldn't authenticate you");
            } else if (path.equals("/api/0.6/notes.json")) {
                Note note = new Note(next++, Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon")), query.get("text"));
                if (note.text == null || note.text.isEmpty()) { reply(exchange, 400, "No text was given"); return; }
                notes.add(note);
                reply(exchange, 200, "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":["
                        + note.lon + "," + note.lat + "]},\"properties\":{\"id\":" + note.id + ",\"status\":\"open\"}}");
            } else if (path.equals("/api/0.6/gpx/create")) {
                // Accepts any body containing "<gpx" without parsing the multipart parts; the real
                // upload also requires description and visibility fields.
                if (!body.contains("<gpx")) { reply(exchange, 400, "No GPX file"); return; }
                traces.add(body);
                reply(exchange, 200, String.valueOf(next++));
            } else {
                reply(exchange, 404, "Not found");
            }
        } catch (Exception e) {
            reply(exchange, 400, String.valueOf(e.getMessage()));
        }
    }

    static void reply(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    public static void main(String[] args) throws IOException {
        OsmServer server = new OsmServer(args.length > 0 ? Integer.parseInt(args[0]) : 8111);
        System.out.println("OpenStreetMap stand-in on http://127.0.0.1:" + server.port());
    }
}
