/*
 * These tests exercise Game directly, without a server, on a room with code "ABCD" that is created
 * with each test instance. They call act through a small wrapper and read the Room fields directly
 * to check turns, rows, deadlines and the winner.
 */
package ch.maison102.pyramide;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class GameTest {
    private final Game game = new Game(List.of("Joueur 1", "Joueur 2"));
    private final Game.Room room = game.create("ABCD");

    /**
     * Returns "" when the move is accepted, otherwise the refusal message.
     */
    private String take(String pid, int row, int count) {
        return game.act(room, pid, "take", new JSONObject().put("row", row).put("count", count));
    }

    private static String other(String pid) { return "p1".equals(pid) ? "p2" : "p1"; }

    @Test
    void secondPlayerStartsTheGameAndTakingPassesTheTurn() {
        game.addPlayer(room, " Alice ");
        // With one player, turn is still null and act refuses.
        assertFalse(take("p1", 0, 1).isEmpty());
        assertNull(room.turn);
        // An empty name takes names.get(1), since the index is the player count before this
        // arrival.
        assertEquals("Joueur 2", game.addPlayer(room, "").name);
        assertEquals("Alice", room.players.get("p1").name);
        String first = room.turn;
        assertTrue(room.deadline > Game.now());
        assertEquals("", take(first, 3, 2));
        assertArrayEquals(new int[]{1, 3, 5, 5}, room.rows);
        assertNotEquals(first, room.turn);
        assertFalse(game.view(room, first).has("winner"));
    }

    @Test
    void refusalsChangeNothing() {
        game.addPlayer(room, "");
        game.addPlayer(room, "");
        String me = room.turn;
        long deadline = room.deadline;
        // Refused in order: unknown action, wrong player, rows 4 and -1, two matches from row 0
        // (which holds one), and count 0.
        for (String err : new String[]{game.act(room, me, "jump", new JSONObject()), take(other(me), 3, 1),
                take(me, 4, 1), take(me, -1, 1), take(me, 0, 2), take(me, 1, 0)})
            assertFalse(err.isEmpty());
        assertArrayEquals(new int[]{1, 3, 5, 7}, room.rows);
        assertEquals(me, room.turn);
        assertEquals(deadline, room.deadline);
    }

    @Test
    void whoTakesTheLastMatchLoses() {
        game.addPlayer(room, "");
        game.addPlayer(room, "");
        // Empties rows 0 to 2 (1 + 3 + 5 matches), whoever is to play.
        for (int row = 0; row < 3; row++) assertEquals("", take(room.turn, row, room.rows[row]));
        assertEquals("", take(room.turn, 3, 6));
        String last = room.turn;
        // Taking the last match ends the game with the other player as winner.
        assertEquals("", take(last, 3, 1));
        assertEquals(other(last), room.winner);
        JSONObject view = game.view(room, "p1");
        assertFalse(view.has("turn") || view.has("deadline"));
        assertFalse(take(room.winner, 3, 1).isEmpty());
    }

    @Test
    void aPassedDeadlineLosesOnTime() {
        game.addPlayer(room, "");
        game.addPlayer(room, "");
        // The fresh deadline lies 30 seconds ahead, so nothing happens yet.
        assertFalse(game.tick(room));
        String idle = room.turn;
        room.deadline = Game.now() - 1;
        assertTrue(game.tick(room));
        assertEquals(other(idle), room.winner);
        // turn is now null, so a further tick changes nothing.
        assertFalse(game.tick(room));
    }
}
