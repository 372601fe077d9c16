/*
 * Validates a spectator payload from the chess spectate route or the table stream and wraps it as
 * an immutable snapshot; it also builds that polling route. read returns null for any payload
 * whose room or match disagrees with what is expected, whose delay or server time fail the integer
 * checks, or that carries player-only data such as a seat colour, an enabled action or legal
 * moves. Callers treat null as a payload to ignore. label turns the delay and the state flags into
 * the caption text.
 */
package com.pelrera.app;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

final class ChessSpectatorProjection {
    /**
     * Bound passed to TableManagementPolicy.integer when read checks delayMs.
     */
    static final long MIN_DELAY_MS = 60_000L;
    private static final String ROUTE = "/api/chess/spectate?roomId=";
    final JSONObject table;
    final String matchId;
    final long delayMs;
    final long serverNow;
    final boolean complete;
    final boolean waitingForMoves;
    final boolean voiceCurrent;

    private ChessSpectatorProjection(JSONObject table, String matchId,
                                     long serverNow, JSONObject spectator) {
        this.table = table;
        this.matchId = matchId;
        this.serverNow = serverNow;
        delayMs = spectator.optLong("delayMs");
        complete = Boolean.TRUE.equals(spectator.opt("complete"));
        waitingForMoves =
                Boolean.TRUE.equals(spectator.opt("waitingForMoves"));
        voiceCurrent =
                Boolean.TRUE.equals(spectator.opt("voiceCurrent"));
    }

    /**
     * Rejects a non-uuid room, or a matchId that is non-empty and not a uuid; an empty matchId
     * leaves out the match parameter.
     */
    static String route(String roomId, String matchId) {
        if (!ClubProfilePolicy.uuid(roomId)
                || !matchId.isEmpty()
                        && !ClubProfilePolicy.uuid(matchId)) {
            throw new IllegalArgumentException("Invalid chess spectator identity");
        }
        return ROUTE + roomId
                + (matchId.isEmpty() ? "" : "&matchId=" + matchId);
    }

    static ChessSpectatorProjection read(JSONObject value, String expectedRoom,
                                         String expectedMatch) {
        if (value == null || !ClubProfilePolicy.uuid(expectedRoom)) return null;
        JSONObject table = value.optJSONObject("table");
        JSONObject spectator = value.optJSONObject("spectator");
        if (table == null || spectator == null
                || !expectedRoom.equals(table.optString("id"))
                || !spectator.has("matchId")
                || !TableManagementPolicy.integer(
                        spectator.opt("delayMs"), MIN_DELAY_MS)
                || !TableManagementPolicy.integer(value.opt("serverNow"), 1L)
                || !(spectator.opt("complete") instanceof Boolean)
                || !(spectator.opt("waitingForMoves") instanceof Boolean)) {
            return null;
        }
        // A JSON null matchId maps to the empty string, meaning no match is bound yet.
        String match = spectator.isNull("matchId") ? ""
                : spectator.optString("matchId");
        String currentMatch = table.isNull("matchId") ? ""
                : table.optString("matchId");
        // The match must be empty or a uuid, must equal expectedMatch when one is pinned, and must
        // equal the table's own matchId; an empty match may never be marked complete.
        if (!(match.isEmpty() || ClubProfilePolicy.uuid(match))
            || !(expectedMatch.isEmpty()
                || expectedMatch.equals(match))
            || !match.equals(currentMatch)
            || match.isEmpty()
                && Boolean.TRUE.equals(spectator.opt("complete"))) {
            return null;
        }
        JSONObject position = table.optJSONObject("position");
        JSONObject actions = table.optJSONObject("actions");
        JSONArray players = table.optJSONArray("players");
        if (position == null || actions == null || players == null
                || players.length() > 2
                || table.optJSONObject("clock") == null
                || ChessPanel.board(position.optString("fen")) == null) return null;
        String yourColor = table.optString("yourColor");
        // A seat colour of w or b would make this a player's view of the table, so it is rejected.
        if ("w".equals(yourColor) || "b".equals(yourColor)) return null;
        // Any action flag that is true rejects the payload, since a spectator view must offer no
        // moves.
        for (Iterator<String> keys = actions.keys();
             keys.hasNext();) {
            if (actions.optBoolean(keys.next())) return null;
        }
        JSONArray legalMoves = position.optJSONArray("legalMoves");
        if (legalMoves != null && legalMoves.length() > 0) return null;
        return new ChessSpectatorProjection(table, match,
                value.optLong("serverNow"), spectator);
    }

    String label() {
        // The delay is rounded up to whole seconds: 60001 ms gives 61 s and 60000 ms gives 60 s.
        String base = (delayMs + 999L) / 1000L + " s de retraso";
        if (waitingForMoves) return matchId.isEmpty()
                ? "Esperando partida · " + base
                : "Esperando primeras jugadas · " + base;
        return complete ? "Reproducción terminada · " + base : base;
    }
}
