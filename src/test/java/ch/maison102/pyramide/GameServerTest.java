/*
 * These tests drive a running GameServer over real HTTP/1.1 on the loopback address, starting it
 * before each test on the port returned by start(0) and stopping it afterwards. Two helpers send a
 * request, check its status code and then parse the reply as JSON. The tests cover ping, creating
 * and joining rooms, state polling with rev and token checks, moves, the CORS preflight, losing
 * rooms on restart, and open descriptors when the requested port is taken.
 */
package ch.maison102.pyramide;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;

import com.sun.management.UnixOperatingSystemMXBean;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GameServerTest {
    private final GameServer server = new GameServer(List.of("Joueur 1", "Joueur 2"));
    private final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    private int port;

    @BeforeEach
    void start() throws Exception { port = server.start(0); }

    @AfterEach
    void stop() { server.stop(); }

    private HttpResponse<String> send(String method, String path, String body) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path));
        return http.send(b.method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                : HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }

    private JSONObject json(int status, String method, String path, String body) throws Exception {
        HttpResponse<String> r = send(method, path, body);
        // The reply body is the failure message, so a wrong status shows what the server answered.
        assertEquals(status, r.statusCode(), r.body());
        return new JSONObject(r.body());
    }

    private JSONObject create() throws Exception { return json(200, "POST", "/api/room", "{\"name\":\"Alice\"}"); }

    private String code(JSONObject reply) { return reply.getJSONObject("state").getString("code"); }

    @Test
    void ping() throws Exception {
        JSONObject r = json(200, "GET", "/api/ping", null);
        assertTrue(r.getBoolean("ok"));
        assertEquals("pyramide", r.getString("app"));
        assertEquals(BuildInfo.VERSION, r.getString("version"));
    }

    @Test
    void createAndJoin() throws Exception {
        JSONObject a = create();
        assertEquals("p1", a.getString("pid"));
        assertEquals("Alice", a.getJSONObject("state").getJSONArray("players").getJSONObject(0).getString("name"));
        // Joining with the code in lower case is expected to succeed.
        String room = "/api/room/" + code(a).toLowerCase() + "/join";
        JSONObject b = json(200, "POST", room, "{\"name\":\"\"}");
        assertEquals("p2", b.getString("pid"));
        assertEquals("Joueur 2", b.getJSONObject("state").getJSONArray("players").getJSONObject(1).getString("name"));
        assertTrue(b.getJSONObject("state").has("turn"));
        // The room already holds two players, so a third join must get 409.
        json(409, "POST", room, "{}");
        json(404, "POST", "/api/room/QQQQ/join", "{}");
    }

    @Test
    void stateAndAct() throws Exception {
        JSONObject a = create();
        String room = "/api/room/" + code(a), t1 = a.getString("token");
        String t2 = json(200, "POST", room + "/join", "{}").getString("token");
        // rev=0 fetches the full state; asking again with the current rev must reply with "same"
        // set to true.
        JSONObject s = json(200, "GET", room + "/state?pid=p1&token=" + t1 + "&rev=0", null);
        int rev = s.getInt("rev");
        assertTrue(json(200, "GET", room + "/state?pid=p1&token=" + t1 + "&rev=" + rev, null).getBoolean("same"));
        // A real pid paired with the other player's token gets 403.
        json(403, "GET", room + "/state?pid=p1&token=" + t2, null);
        String turn = s.getString("turn"), tok = "p1".equals(turn) ? t1 : t2;
        // Row 3 starts with 7 matches, so count 8 is refused and count 2 leaves 5.
        String move = "{\"pid\":\"" + turn + "\",\"token\":\"" + tok + "\",\"action\":\"take\",\"row\":3,\"count\":";
        // A refused move still answers 200, with a non-empty error and an unchanged rev.
        JSONObject refused = json(200, "POST", room + "/act", move + "8}");
        assertFalse(refused.getString("error").isEmpty());
        assertEquals(rev, refused.getJSONObject("state").getInt("rev"));
        JSONObject done = json(200, "POST", room + "/act", move + "2}");
        assertEquals("", done.getString("error"));
        // An accepted move raises rev by exactly one.
        assertEquals(rev + 1, done.getJSONObject("state").getInt("rev"));
        assertEquals(5, done.getJSONObject("state").getJSONArray("rows").getInt(3));
    }

    @Test
    void preflight() throws Exception {
        HttpResponse<String> r = send("OPTIONS", "/api/room", null);
        assertEquals(204, r.statusCode());
        assertEquals("*", r.headers().firstValue("Access-Control-Allow-Origin").orElse(""));
        assertTrue(r.headers().firstValue("Access-Control-Allow-Methods").orElse("").contains("POST"));
    }

    @Test
    void restartForgetsRooms() throws Exception {
        JSONObject a = create();
        server.stop();
        // The same GameServer object restarts on a new port; the 404 below shows the room did not
        // survive the stop.
        port = server.start(0);
        json(404, "GET", "/api/room/" + code(a) + "/state?pid=p1&token=" + a.getString("token"), null);
    }

    @Test
    void takenPortLeaksNoSocket() throws Exception {
        // The cast throws ClassCastException on a JVM whose bean does not implement this Unix
        // interface.
        UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        // Stops the server started by the @BeforeEach method, so that the loop below starts it
        // from a stopped state each time.
        server.stop();
        try (ServerSocket taken = new ServerSocket(0)) {
            long before = os.getOpenFileDescriptorCount();
            for (int i = 0; i < 20; i++) {
                // Asked for a taken port, start is expected to return a different one rather than
                // fail.
                assertNotEquals(taken.getLocalPort(), server.start(taken.getLocalPort()));
                server.stop();
            }
            // One leaked socket per round would add 20 descriptors; the margin of 10 allows for
            // unrelated noise.
            assertTrue(os.getOpenFileDescriptorCount() - before < 10);
        }
    }
}
