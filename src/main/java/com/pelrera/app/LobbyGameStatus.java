/*
 * Parses a version-1 lobby status snapshot into game counts and a list of the player's seats. Any
 * field that fails validation makes read return null for the whole snapshot. The counts are read
 * back through card, domino and count. turn and returning pick a seat by comparing its deadline
 * with the server clock, advanced by the time elapsed since receipt. TurnGate remembers the seat
 * keys it has claimed, so the same turn is not claimed twice until clear is called.
 */
package com.pelrera.app;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class LobbyGameStatus {
    static final String ROUTE = "/api/game/lobby-status";
    static final String TOPIC = "lobby-status";

    /**
     * Card mode keys, used both as required count keys under "cards" and as the allowed modes for
     * card seats.
     */
    private static final String[] CARD = {"trio-par", "tres-dos", "tres-tres"};
    private static final String[] DOMINO = {"double-nine", "double-six", "pintintin", "longana"};

    final JSONObject counts;
    final Seat[] seats;
    final long serverNow;
    final long receivedAt;

    private LobbyGameStatus(JSONObject counts, List<Seat> seats, long serverNow, long receivedAt) {
        this.counts = counts;
        this.seats = seats.toArray(new Seat[0]);
        this.serverNow = serverNow;
        this.receivedAt = receivedAt;
    }

    static LobbyGameStatus read(JSONObject root, long receivedAt, long currentServerNow) {
        // The version must pass TableManagementPolicy.integer with a minimum of 1 and also equal
        // exactly 1, so any other version is rejected.
        if (root == null || !TableManagementPolicy.integer(root.opt("version"), 1L) || root.optLong("version") != 1L) {
            return null;
        }
        JSONObject counts = root.optJSONObject("counts");
        // number returns -1 for a missing object, a missing key or a bad value, so every listed
        // count must be present or the snapshot is rejected.
        if (counts == null || number(counts, "chess") < 0 || number(counts, "baccarat") < 0) return null;
        for (String key : CARD) if (number(counts.optJSONObject("cards"), key) < 0) return null;
        for (String key : DOMINO) if (number(counts.optJSONObject("domino"), key) < 0) return null;

        JSONArray rawSeats = root.optJSONArray("seats");
        // An empty seats array is accepted, but a missing array or one with more than 128 entries
        // is rejected.
        if (rawSeats == null || rawSeats.length() > 128) return null;
        List<Seat> seats = new ArrayList<>();
        // Holds "game:roomId" pairs, so a second seat for the same room in the same game rejects
        // the snapshot.
        HashSet<String> rooms = new HashSet<>();
        for (int index = 0; index < rawSeats.length(); index++) {
            JSONObject raw = rawSeats.optJSONObject(index);
            if (raw == null) return null;
            String game = raw.optString("game");
            String mode = raw.optString("mode");
            String roomId = raw.optString("roomId");
            Object occupancyValue = raw.opt("seatOccupancyId");
            Object turnValue = raw.opt("turnKey");
            Object deadlineValue = raw.opt("deadlineAt");
            // A seat is valid only as cards with a card mode, domino with a domino mode, or chess
            // or baccarat whose mode repeats the game name, for example game "chess" with mode
            // "chess".
            boolean cardMode = game.equals("cards") && contains(CARD, mode);
            boolean dominoMode = game.equals("domino") && contains(DOMINO, mode);
            boolean baselineMode = (game.equals("chess") || game.equals("baccarat")) && game.equals(mode);
            // Both turnKey and deadlineAt must be present even when they are JSON null, so has is
            // checked separately from the value tests.
            if (!(cardMode || dominoMode || baselineMode)
                    || !ClubProfilePolicy.uuid(roomId)
                    || !token(occupancyValue)
                    || !rooms.add(game + ":" + roomId)
                    || !raw.has("turnKey")
                    || !raw.has("deadlineAt")) return null;
            // An empty turnKey with a zero deadline stands for a seat with no pending turn. turn
            // and TurnGate.claim skip seats in that state.
            String turnKey = "";
            long deadline = 0L;
            // No turn requires a null deadline too. A turn requires a valid token plus a deadline
            // that passes TableManagementPolicy.integer with a minimum of 1.
            if (turnValue == JSONObject.NULL) {
                if (deadlineValue != JSONObject.NULL) return null;
            } else {
                if (!token(turnValue) || !TableManagementPolicy.integer(deadlineValue, 1L)) return null;
                turnKey = (String) turnValue;
                deadline = ((Number) deadlineValue).longValue();
            }
            seats.add(new Seat(game, mode, roomId, (String) occupancyValue, turnKey, deadline));
        }
        // When the snapshot carries no usable serverNow, the caller's current server time is used
        // as the snapshot time.
        long snapshotNow = TableManagementPolicy.integer(root.opt("serverNow"), 1L)
                ? root.optLong("serverNow")
                : currentServerNow;
        return new LobbyGameStatus(counts, seats, snapshotNow, receivedAt);
    }

    int card(String key) {
        return number(counts.optJSONObject("cards"), key);
    }

    /**
     * Maps a numeric domino mode to its count key: 6, 10 and 11 map to their names, and any other
     * value falls back to double-nine. This mirrors Seat.dominoMode.
     */
    int domino(int mode) {
        String key = mode == 6
                ? "double-six"
                : mode == 10
                ? "pintintin"
                : mode == 11
                ? "longana"
                : "double-nine";
        return number(counts.optJSONObject("domino"), key);
    }

    int count(String key) {
        return number(counts, key);
    }

    /**
     * Prefers a seat whose turn is still open. Otherwise it falls back to the first seat in
     * snapshot order, or null when there are no seats.
     */
    Seat returning(long currentServerNow) {
        Seat turn = turn(currentServerNow);
        if (turn != null) return turn;
        return seats.length == 0 ? null : seats[0];
    }

    Seat turn(long currentServerNow) {
        for (Seat seat : seats) {
            // Estimates the server time as serverNow plus the time elapsed since receipt, and
            // clamps that elapsed time at zero. For example, with serverNow 1000, receivedAt 500
            // and currentServerNow 800, the estimate is 1300, so a deadline of 1200 counts as
            // expired.
            if (!seat.turnKey.isEmpty() && seat.deadlineAt > serverNow + Math.max(0L, currentServerNow - receivedAt)) {
                return seat;
            }
        }
        return null;
    }

    /**
     * Returns -1 when the object or key is missing, when TableManagementPolicy.integer rejects the
     * value, or when the value exceeds Integer.MAX_VALUE. Callers therefore treat any negative
     * result as invalid.
     */
    private static int number(JSONObject object, String key) {
        Object value = object == null ? null : object.opt(key);
        if (!TableManagementPolicy.integer(value, 0L)) return -1;
        long parsed = ((Number) value).longValue();
        return parsed > Integer.MAX_VALUE ? -1 : (int) parsed;
    }

    private static boolean contains(String[] values, String expected) {
        for (String value : values) if (value.equals(expected)) return true;
        return false;
    }

    private static boolean token(Object value) {
        if (!(value instanceof String)) return false;
        String text = (String) value;
        // A token is 1 to 256 characters, all taken from letters, digits and the characters : _ .
        // / ~ -.
        return text.length() >= 1 && text.length() <= 256 && text.matches("[A-Za-z0-9:_./~-]+");
    }

    static final class Seat {
        final String game;
        final String mode;
        final String roomId;
        final String occupancy;
        final String turnKey;
        final long deadlineAt;

        Seat(String game, String mode, String roomId, String occupancy, String turnKey, long deadlineAt) {
            this.game = game;
            this.mode = mode;
            this.roomId = roomId;
            this.occupancy = occupancy;
            this.turnKey = turnKey;
            this.deadlineAt = deadlineAt;
        }

        /**
         * The key includes the turn key, so a new turn on the same seat and occupancy yields a new
         * key that TurnGate has not yet seen.
         */
        String key() {
            return game + ":" + roomId + ":" + occupancy + ":" + turnKey;
        }

        int dominoMode() {
            switch (mode) {
                case "double-nine":
                    return 9;
                case "double-six":
                    return 6;
                case "pintintin":
                    return 10;
                case "longana":
                    return 11;
                default:
                    return -1;
            }
        }
    }

    /**
     * Deduplicates turn claims across snapshots. visited keeps insertion order, so the oldest
     * claims are evicted first.
     */
    static final class TurnGate {
        private final LinkedHashSet<String> visited = new LinkedHashSet<>();

        /**
         * A seat is recorded only when it has a turn, is unseen, and the player is either active
         * or was recently in the foreground. It returns true only in the recently-foreground case
         * with activeAmongst false. When activeAmongst is true, the key is recorded but false is
         * returned, so that turn is never reported later.
         */
        boolean claim(Seat seat, boolean activeAmongst, boolean recentlyForeground) {
            if (seat == null
                    || seat.turnKey.isEmpty()
                    || visited.contains(seat.key())
                    || (!activeAmongst && !recentlyForeground)) return false;
            visited.add(seat.key());
            // Caps the remembered keys at 48 by dropping the earliest inserted ones.
            while (visited.size() > 48) {
                String oldest = visited.iterator().next();
                visited.remove(oldest);
            }
            return !activeAmongst;
        }

        void clear() {
            visited.clear();
        }
    }
}
