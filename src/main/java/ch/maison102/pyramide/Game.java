package ch.maison102.pyramide;

import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/** Règles de la pyramide d'allumettes (1, 3, 5 et 7) : qui prend la dernière perd. */
final class Game {
    /** Tire les codes des parties, les jetons et qui commence. */
    static final Random RND = new SecureRandom();
    /** Temps accordé pour chaque coup. */
    static final long TURN_MS = 30_000;

    private final List<String> names;

    /** {@code names} : les noms donnés aux joueurs qui arrivent sans nom, dans l'ordre d'arrivée. */
    Game(List<String> names) { this.names = names; }

    static long now() { return System.currentTimeMillis(); }

    static final class Player {
        final String id, token, name;

        Player(String id, String token, String name) { this.id = id; this.token = token; this.name = name; }
    }

    static final class Room {
        final String code;
        final Map<String, Player> players = new LinkedHashMap<>();
        int rev;
        final int[] rows = {1, 3, 5, 7};
        /** Le pid qui doit jouer, et avant quand ; null quand personne ne joue. */
        String turn;
        long deadline;
        String winner;

        Room(String code) { this.code = code; }
    }

    Room create(String code) { return new Room(code); }

    /** Ajoute un joueur ; l'arrivée du second lance la partie avec un premier joueur tiré au sort. */
    Player addPlayer(Room room, String name) {
        int i = room.players.size();
        String n = name.trim();
        Player p = new Player("p" + (i + 1), String.format("%016x", RND.nextLong()), n.isEmpty() ? names.get(i) : n);
        room.players.put(p.id, p);
        if (room.players.size() == 2) pass(room, RND.nextBoolean() ? "p1" : "p2");
        return p;
    }

    JSONObject view(Room room, String pid) {
        JSONArray players = new JSONArray();
        for (Player p : room.players.values()) players.put(new JSONObject().put("pid", p.id).put("name", p.name));
        // Une valeur null retire la clé : "turn" et "deadline" manquent quand personne ne joue, "winner" avant la fin.
        return new JSONObject().put("code", room.code).put("rev", room.rev).put("now", now()).put("you", pid)
                .put("players", players).put("rows", new JSONArray(room.rows)).put("turn", room.turn)
                .put("deadline", room.turn == null ? null : room.deadline).put("winner", room.winner);
    }

    /** Le joueur qui laisse passer son délai perd. Retourne true si l'état a changé. */
    boolean tick(Room room) {
        if (room.turn == null || now() <= room.deadline) return false;
        end(room, other(room.turn));
        return true;
    }

    /** Retourne "" si l'action est faite, sinon le message du refus (et rien n'a changé). */
    String act(Room room, String pid, String action, JSONObject body) {
        if (!"take".equals(action)) return "Action inconnue.";
        if (room.players.size() < 2) return "On attend le second joueur.";
        if (room.winner != null) return "La partie est termin\u00e9e.";
        if (!pid.equals(room.turn)) return "Ce n'est pas ton tour.";
        int row = body.optInt("row", -1), count = body.optInt("count", 0);
        if (row < 0 || row >= room.rows.length) return "Rang\u00e9e inconnue.";
        if (count < 1 || count > room.rows[row]) return "Nombre d'allumettes impossible dans cette rang\u00e9e.";
        room.rows[row] -= count;
        int left = 0;
        for (int r : room.rows) left += r;
        // Qui prend la dernière allumette perd.
        if (left == 0) end(room, other(pid)); else pass(room, other(pid));
        return "";
    }

    private static String other(String pid) { return "p1".equals(pid) ? "p2" : "p1"; }

    private static void pass(Room room, String pid) { room.turn = pid; room.deadline = now() + TURN_MS; }

    private static void end(Room room, String winner) { room.winner = winner; room.turn = null; }
}
