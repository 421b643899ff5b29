/*
 * Serves a small HTTP/1.1 JSON API for two-player game rooms over raw sockets. start binds a
 * listening socket on the first free port in a range of ten, and a daemon thread accepts
 * connections and hands each one to a cached thread pool. On a pool thread, handle reads the
 * headers and body, answers OPTIONS with 204 itself, and passes every other request to route.
 * route handles ping, room creation, join, state polling and actions under a lock on the rooms
 * map, leaves the game rules to Game, and bumps a room's rev whenever its state changes. stop
 * closes the socket, shuts down the pool and drops all rooms.
 */
package ch.maison102.pyramide;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** Serveur HTTP local (HTTP/1.1, JSON) qui héberge les parties. */
public class GameServer {
    /**
     * 24 letters, so there are 24^4 = 331,776 possible four-letter room codes.
     */
    private static final String LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ";  // sans I ni O
    /**
     * Group 1 is the room code in either case, which is uppercased later, and group 2 is the
     * action.
     */
    private static final Pattern ROOM = Pattern.compile("^/api/room/([A-Za-z]{4})/(join|state|act)$");

    private final Game game;
    /**
     * Maps uppercase room codes to rooms; access is guarded by synchronizing on this map, both in
     * route and in stop.
     */
    private final Map<String, Game.Room> rooms = new HashMap<>();
    private ServerSocket socket;
    private ExecutorService pool;
    /**
     * Volatile so the accept thread sees the false written by stop.
     */
    private volatile boolean running;

    public GameServer(List<String> names) { game = new Game(names); }

    /** Démarre l'écoute ; essaie les ports du préféré jusqu'à +9. Retourne le port réel. */
    public synchronized int start(int preferredPort) throws Exception {
        // A second call returns the current port without binding again.
        if (running) return socket.getLocalPort();
        Exception last = null;
        // For example, a preferred port of 8080 tries ports 8080 through 8089 and keeps the first
        // one that binds.
        for (int p = preferredPort; p < preferredPort + 10; p++) {
            ServerSocket s = null;
            try {
                s = new ServerSocket();
                s.setReuseAddress(true);
                // Binds every interface with a backlog of 100, so other machines on the network
                // can connect.
                s.bind(new InetSocketAddress(InetAddress.getByName("0.0.0.0"), p), 100);
                socket = s;
                break;
            } catch (Exception e) { last = e; socket = null; try { if (s != null) s.close(); } catch (Exception ignored) {} }
        }
        // If all ten ports failed, the error from the last attempt is rethrown.
        if (socket == null) throw last;
        running = true;
        pool = Executors.newCachedThreadPool();
        // An accept failure after stop ends the loop; while running is still true, the failure is
        // ignored and accept is called again.
        Thread t = new Thread(() -> {
            while (running) {
                try {
                    Socket c = socket.accept();
                    // Each connection runs on its own pool thread, so a slow client never holds up
                    // accept.
                    pool.execute(() -> handle(c));
                } catch (Exception e) { if (!running) break; }
            }
        }, "pyramide-server");
        t.setDaemon(true);
        t.start();
        return socket.getLocalPort();
    }

    public synchronized void stop() {
        // running is cleared before the socket is closed, so the exception this raises in accept
        // is read as a shutdown.
        running = false;
        try { if (socket != null) socket.close(); } catch (Exception ignored) {}
        socket = null;
        if (pool != null) pool.shutdownNow();
        synchronized (rooms) { rooms.clear(); }
    }

    public boolean isRunning() { return running; }
    /**
     * Reads the field once into a local, so a concurrent stop cannot null it between the check and
     * the use.
     */
    public int port() { ServerSocket s = socket; return s == null ? 0 : s.getLocalPort(); }

    // ── HTTP/1.1 minimal : une requête par connexion ──
    private void handle(Socket c) {
        try {
            // A read that blocks longer than 5 seconds throws; the catch below then closes the
            // connection without sending a reply.
            c.setSoTimeout(5000);
            c.setTcpNoDelay(true);
            InputStream in = c.getInputStream();
            ByteArrayOutputStream headerBuf = new ByteArrayOutputStream();
            int last = 0;
            // Reads one byte at a time and stops right after the blank line, so any body bytes
            // stay unread in the stream.
            for (int b; (b = in.read()) != -1; ) {
                headerBuf.write(b);
                // Keeps the last four bytes packed into an int; the sequence CR LF CR LF makes
                // 0x0D0A0D0A.
                last = (last << 8) | (b & 0xff);
                // fin des en-têtes : \r\n\r\n
                if (last == 0x0D0A0D0A || headerBuf.size() > 16384) break;
            }
            String head = headerBuf.toString("UTF-8");
            String[] lines = head.split("\r\n");
            if (lines.length == 0 || lines[0].isEmpty()) { c.close(); return; }
            // For example, "POST /api/room HTTP/1.1" gives method POST and target /api/room.
            String[] req = lines[0].split(" ");
            String method = req[0];
            String target = req.length > 1 ? req[1] : "/";
            int contentLength = 0;
            // If Content-Length appears more than once, the last value wins; a non-numeric value
            // throws, and the connection closes with no response.
            for (String h : lines) {
                int colon = h.indexOf(':');
                if (colon > 0 && h.substring(0, colon).trim().equalsIgnoreCase("content-length"))
                    contentLength = Integer.parseInt(h.substring(colon + 1).trim());
            }
            // The body is capped at 65536 bytes; a negative Content-Length makes this allocation
            // throw.
            byte[] body = new byte[Math.min(contentLength, 65536)];
            int read = 0;
            // Loops because a single read may return fewer bytes than asked; if the peer closes
            // early, the loop stops with read below length.
            while (read < body.length) {
                int n = in.read(body, read, body.length - read);
                if (n < 0) break;
                read += n;
            }

            String path = target, query = "";
            int q = target.indexOf('?');
            if (q >= 0) { path = target.substring(0, q); query = target.substring(q + 1); }

            int status;
            String payload;
            if ("OPTIONS".equals(method)) {
                status = 204; payload = "";
            } else {
                Map<String, String> qs = parseQuery(query);
                // Decodes only the bytes that actually arrived.
                String jsonBody = body.length > 0 ? new String(body, 0, read, StandardCharsets.UTF_8) : "";
                // route returns {status, payload}; payload is a JSONObject or a String, and
                // toString gives its text either way.
                Object[] r = route(method, path, qs, jsonBody);
                status = (int) r[0];
                payload = r[1].toString();
            }
            byte[] out = payload.getBytes(StandardCharsets.UTF_8);
            // Statuses such as 409 and 500 fall through to "Error".
            String statusText = status == 200 ? "OK" : status == 204 ? "No Content" : status == 404 ? "Not Found"
                    : status == 403 ? "Forbidden" : "Error";
            // The exact Content-Length plus Connection: close marks where the single response of
            // this connection ends.
            String resp = "HTTP/1.1 " + status + " " + statusText + "\r\n"
                    + "Content-Type: application/json; charset=utf-8\r\n"
                    + "Access-Control-Allow-Origin: *\r\n"
                    + "Access-Control-Allow-Headers: Content-Type\r\n"
                    + "Access-Control-Allow-Methods: GET, POST, OPTIONS\r\n"
                    + "Access-Control-Allow-Private-Network: true\r\n"   // appel LAN depuis un site web
                    + "Cache-Control: no-store\r\n"
                    + "Content-Length: " + out.length + "\r\n"
                    + "Connection: close\r\n\r\n";
            OutputStream os = c.getOutputStream();
            os.write(resp.getBytes(StandardCharsets.UTF_8));
            os.write(out);
            os.flush();
        } catch (Exception ignored) {
            // requête illisible ou connexion interrompue : on ferme simplement
        } finally {
            try { c.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * For example, "pid=a%20b&rev" gives {pid: "a b", rev: ""}. A part that fails to decode is
     * dropped, and for a repeated key the last value wins.
     */
    private static Map<String, String> parseQuery(String q) {
        Map<String, String> m = new HashMap<>();
        for (String part : q.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            try {
                String k = URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), "UTF-8");
                String v = eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), "UTF-8");
                m.put(k, v);
            } catch (Exception ignored) {}
        }
        return m;
    }

    /**
     * If building the JSON throws, the fallback is a 500 with "{}".
     */
    private static Object[] err(int status, String msg) {
        try {
            return new Object[]{status, new JSONObject().put("code", "pyramide").put("message", msg)};
        } catch (Exception e) { return new Object[]{500, "{}"}; }
    }

    Object[] route(String method, String path, Map<String, String> query, String body) {
        try {
            // The body is parsed before any route is chosen, so a body that is not a JSON object
            // makes every route, ping included, answer 500.
            JSONObject b = body.isEmpty() ? new JSONObject() : new JSONObject(body);
            if ("GET".equals(method) && "/api/ping".equals(path))
                return new Object[]{200, new JSONObject().put("ok", true).put("app", "pyramide")
                        .put("version", BuildInfo.VERSION).put("local", true)};

            // Everything below runs under the rooms lock, so lookups, Game calls and rev
            // increments are serialized across handler threads.
            synchronized (rooms) {
                if ("POST".equals(method) && "/api/room".equals(path)) {
                    String code;
                    // Draws random codes until one is not already in use.
                    do {
                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < 4; i++) sb.append(LETTERS.charAt(Game.RND.nextInt(LETTERS.length())));
                        code = sb.toString();
                    } while (rooms.containsKey(code));
                    Game.Room room = game.create(code);
                    // The creator becomes the first player; the pid and token in the reply must be
                    // sent on every later call.
                    Game.Player h = game.addPlayer(room, b.optString("name", ""));
                    room.rev++;
                    rooms.put(code, room);
                    return new Object[]{200, new JSONObject().put("pid", h.id).put("token", h.token)
                            .put("state", game.view(room, h.id))};
                }
                Matcher m = ROOM.matcher(path);
                if (!m.matches()) return err(404, "Route inconnue.");
                // Uppercasing lets "abcd" find the room "ABCD".
                String code = m.group(1).toUpperCase(), action = m.group(2);
                Game.Room room = rooms.get(code);
                if (room == null)
                    return err(404, "join".equals(action)
                            ? "Partie introuvable. V\u00e9rifie le code."
                            : "Cette partie n'existe plus.");
                if ("join".equals(action) && "POST".equals(method)) {
                    // A room holds at most two players, so a third join gets 409.
                    if (room.players.size() >= 2) return err(409, "La partie est compl\u00e8te : on joue \u00e0 deux.");
                    Game.Player p = game.addPlayer(room, b.optString("name", ""));
                    room.rev++;
                    return new Object[]{200, new JSONObject().put("pid", p.id).put("token", p.token)
                            .put("state", game.view(room, p.id))};
                }
                // GET requests carry credentials in the query string, and POST requests carry them
                // in the JSON body.
                String pid = "GET".equals(method) ? query.get("pid") : b.optString("pid", null);
                String tok = "GET".equals(method) ? query.get("token") : b.optString("token", null);
                Game.Player me = pid == null ? null : room.players.get(pid);
                // The pid must name a player in this room and the token must equal that player's
                // token; otherwise the answer is 403.
                if (me == null || tok == null || !me.token.equals(tok))
                    return err(403, "Joueur inconnu dans cette partie.");
                if ("state".equals(action) && "GET".equals(method)) {
                    if (game.tick(room)) room.rev++;          // l'état a changé avec le temps
                    int since = 0;
                    // A missing or non-numeric rev counts as 0, which always returns the full
                    // view. For example, rev=7 with room.rev 7 gets the short "same" reply, while
                    // rev=6 gets the full state.
                    try { since = Integer.parseInt(query.getOrDefault("rev", "0")); } catch (Exception ignored) {}
                    if (since != 0 && since == room.rev)      // rien de neuf depuis la révision du client
                        return new Object[]{200, new JSONObject().put("same", true).put("rev", room.rev)
                                .put("now", Game.now())};
                    return new Object[]{200, game.view(room, pid)};
                }
                if ("act".equals(action) && "POST".equals(method)) {
                    // An empty string from act means the action was accepted; otherwise the reply
                    // still has status 200 and carries the message next to the current view.
                    String err = game.act(room, pid, b.optString("action", ""), b);
                    if (err.isEmpty()) room.rev++;            // une action refusée ne change pas la révision
                    return new Object[]{200, new JSONObject().put("error", err).put("state", game.view(room, pid))};
                }
                // Reached by a known room with a wrong method or action pair, such as GET on join.
                return err(404, "Route inconnue.");
            }
        } catch (Exception e) {
            // Any exception, including a body that is not valid JSON, becomes a 500 that carries
            // the exception's message.
            return err(500, "Erreur serveur : " + e.getMessage());
        }
    }
}
