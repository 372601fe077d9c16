/*
 * Turns table and location JSON into advisory location data for one player's seat, and decides
 * when to fetch that data again. seat() builds a Seat from a table object, including a move
 * fingerprint that changes as play advances. Schedule holds the wanted Seat and says when a fetch
 * is due. Snapshot.read accepts a location payload only when it matches that Seat and is
 * internally consistent; otherwise it returns null. SeparationNotice reads a notice, and
 * NoticeHistory remembers which notice ids were shown, stored as a JSON string.
 */
package com.pelrera.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class TableLocationAdvisory {
    /**
     * These are the Schedule.due intervals: a changed move refreshes after 120 s, an unchanged
     * seat after 125 s, and strict review every 60 s.
     */
    static final long MOVE_REFRESH_MS = 120_000L;
    static final long IDLE_REFRESH_MS = 125_000L;
    static final long STRICT_REVIEW_MS = 60_000L;

    enum State {
        PENDING("Ubicación pendiente"),
        VERIFIED("Ubicación verificada"),
        UNVERIFIED("Ubicación sin verificar"),
        NEARBY("Jugador cercano");
        final String label;
        State(String label) { this.label = label; }
        /**
         * Only these exact lowercase strings map to a state. Anything else yields null, which
         * makes Snapshot.read reject the payload.
         */
        static State read(Object value) {
            if (!(value instanceof String wire)) return null;
            return switch (wire) {
                case "pending" -> PENDING;
                case "verified" -> VERIFIED;
                case "unverified" -> UNVERIFIED;
                case "nearby" -> NEARBY;
                default -> null;
            };
        }
    }

    /**
     * Snapshot.read stores the smaller id in first, so each pair has a single form. distanceMeters
     * is null unless a whole number from 0 to 10 was given.
     */
    static final class Pair {
        final String first, second; final Integer distanceMeters;
        Pair(String first, String second) { this(first, second, null); }
        Pair(String first, String second, Integer distanceMeters) { this.first = first; this.second = second; this.distanceMeters = distanceMeters; }
        String key() { return first + ":" + second; }
    }

    static final class SeparationNotice {
        final String id, title, message;

        private SeparationNotice(String id, String title, String message) {
            this.id = id;
            this.title = title;
            this.message = message;
        }

        /**
         * An id is 1 to 128 characters, each a letter, digit, dot, underscore, colon or hyphen.
         */
        static boolean validId(Object value) {
            return value instanceof String wire && wire.matches("[A-Za-z0-9._:-]{1,128}");
        }

        /**
         * Returns null unless the id is valid and title and message are strings that, once
         * trimmed, are non-empty and at most 100 and 600 characters.
         */
        static SeparationNotice read(JSONObject payload) {
            JSONObject value = payload == null ? null : payload.optJSONObject("separationNotice");
            if (value == null || !validId(value.opt("id"))) return null;
            Object title = value.opt("title");
            Object message = value.opt("message");
            if (!(title instanceof String titleText) || !(message instanceof String messageText)) return null;
            String cleanTitle = titleText.trim();
            String cleanMessage = messageText.trim();
            if (cleanTitle.isEmpty() || cleanTitle.length() > 100
                    || cleanMessage.isEmpty() || cleanMessage.length() > 600) return null;
            return new SeparationNotice(value.optString("id"), cleanTitle, cleanMessage);
        }
    }

    static final class NoticeHistory {
        private static final int LIMIT = 24;
        private final List<String> shown = new ArrayList<>();

        NoticeHistory(String encoded) {
            try {
                JSONArray stored = new JSONArray(encoded);
                // Reads only the last 24 stored entries and skips invalid ids and duplicates, so
                // fewer than 24 may survive.
                for (int i = Math.max(0, stored.length() - LIMIT); i < stored.length(); i++) {
                    if (SeparationNotice.validId(stored.opt(i))) remember(stored.optString(i));
                }
            } catch (JSONException ignored) {
                // Unreadable stored history starts empty.
            }
        }

        boolean contains(String id) { return shown.contains(id); }

        /**
         * A repeated id keeps its old position. When the list is full, the oldest id is dropped
         * first, so at most 24 are kept.
         */
        void remember(String id) {
            if (contains(id)) return;
            if (shown.size() >= LIMIT) shown.remove(0);
            shown.add(id);
        }

        String encoded() { return new JSONArray(shown).toString(); }
    }

    static final class Seat {
        final String game, room, occupancy, move;
        private Seat(String game, String room, String occupancy, String move) {
            this.game = game; this.room = room; this.occupancy = occupancy; this.move = move;
        }
        /**
         * Ignores move, so play advancing on the same seat does not count as a seat change.
         */
        boolean same(Seat other) { return other != null && game.equals(other.game)
                && room.equals(other.room) && occupancy.equals(other.occupancy); }
        String route() { return "/api/table-location?game=" + game + "&roomId=" + room; }
    }

    /**
     * serverNow is 0 when the payload gave no usable time. receivedElapsed is the caller's value,
     * or -1 when the three-argument read is used.
     */
    static final class Snapshot {
        final Seat seat; final State own; final Map<String, State> players;
        final List<Pair> nearby; final long serverNow, receivedElapsed;

        private Snapshot(Seat seat, State own, Map<String, State> players, List<Pair> nearby,
                long serverNow, long receivedElapsed) {
            this.serverNow = serverNow; this.receivedElapsed = receivedElapsed;
            this.seat = seat; this.own = own; this.players = Collections.unmodifiableMap(players);
            this.nearby = Collections.unmodifiableList(nearby);
        }
        State player(String id) { return players.get(id); }
        boolean connects(String left, String right) {
            for (Pair pair : nearby) if ((pair.first.equals(left) && pair.second.equals(right))
                    || (pair.first.equals(right) && pair.second.equals(left))) return true;
            return false;
        }

        static Snapshot read(JSONObject payload, Seat seat, String self) {
            return read(payload, seat, self, -1L);
        }

        /**
         * Rejects the whole payload unless it is advisory, enabled and seated, and scoped to this
         * seat's game and room. It must also have at most 12 status rows for baccarat, or 6
         * otherwise.
         */
        static Snapshot read(JSONObject payload, Seat seat, String self, long receivedElapsed) {
            if (seat == null || payload == null || !Boolean.TRUE.equals(payload.opt("advisoryOnly"))
                    || !Boolean.TRUE.equals(payload.opt("enabled")) || !Boolean.TRUE.equals(payload.opt("seated"))) return null;
            JSONObject scope = payload.optJSONObject("scope");
            JSONArray rows = payload.optJSONArray("statuses");
            if (scope == null || !seat.game.equals(scope.optString("game"))
                    || !seat.room.equals(scope.optString("roomId")) || rows == null
                    || rows.length() > ("baccarat".equals(seat.game) ? 12 : 6)) return null;
            Map<String, State> players = new HashMap<>();
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                if (row == null) return null;
                String id = row.optString("userId");
                State state = State.read(row.opt("status"));
                // A bad row, an unknown status or a repeated userId rejects everything; a repeat
                // is detected because put returns the earlier state.
                if (!ClubProfilePolicy.uuid(id) || state == null || players.put(id, state) != null) return null;
            }
            State own = State.read(payload.opt("ownStatus"));
            // This also requires self to be listed among the statuses.
            if (own == null || own != players.get(self)) return null;
            List<Pair> pairs = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            JSONArray values = payload.optJSONArray("nearbyPairs");
            // Pairs are optional. A list longer than 66 for baccarat, or 15 otherwise, leaves
            // nearby empty. Each bad, self-paired or unknown-player entry is skipped on its own.
            if (values != null && values.length() <= ("baccarat".equals(seat.game) ? 33 * 2 : 15)) {
                for (int i = 0; i < values.length(); i++) {
                    JSONObject value = values.optJSONObject(i);
                    JSONArray ids = value == null ? null : value.optJSONArray("userIds");
                    if (ids == null || ids.length() != 2) continue;
                    String first = ids.optString(0);
                    String second = ids.optString(1);
                    if (first.equals(second) || !players.containsKey(first) || !players.containsKey(second)) continue;
                    // The swap puts the larger id first, so Pair(second, first) is ascending. Both
                    // ["b","a"] and ["a","b"] give Pair("a","b"), and seen keeps only the first
                    // entry for that pair.
                    if (first.compareTo(second) <= 0) {
                        String swap = first;
                        first = second;
                        second = swap;
                    }
                    Object raw = value.opt("distanceMeters");
                    double meters;
                    // A value of 3.0 becomes 3, while 2.5, 11 or a string becomes null.
                    Integer distance = raw instanceof Number number
                            && Double.isFinite(meters = number.doubleValue())
                            && meters == Math.rint(meters) && meters >= 0 && meters <= 10
                            ? (int) meters : null;
                    if (seen.add(second + first)) pairs.add(new Pair(second, first, distance));
                }
            }
            Object now = payload.opt("serverNow");
            double serverNow;
            // serverNow must be a positive whole number up to 2^53 − 1, the largest safe integer
            // in a double; otherwise it is stored as 0.
            long server = now instanceof Number number && Double.isFinite(serverNow = number.doubleValue())
                    && serverNow == Math.rint(serverNow) && serverNow > 0
                    && serverNow <= 9_007_199_254_740_991d ? (long) serverNow : 0L;
            return new Snapshot(seat, own, players, pairs, server, receivedElapsed);
        }
    }

    /**
     * Returns null when TableLocationPolicy rejects the game or seat, when the table id fails the
     * uuid check, or when no player matches self by userId (falling back to id).
     */
    static Seat seat(String game, JSONObject table, String self) {
        if (!TableLocationPolicy.activeProximityGame(game)
                || !TableLocationPolicy.ownsSeat(game, table, self)) return null;
        String room = table.optString("id");
        if (!ClubProfilePolicy.uuid(room)) return null;
        JSONArray players = table.optJSONArray("players");
        if (players == null) return null;
        for (int i = 0; i < players.length(); i++) {
            JSONObject player = players.optJSONObject(i);
            if (player == null || !self.equals(player.optString("userId", player.optString("id")))) continue;
            String occupancy = player.optString("seatOccupancyId", player.optString("occupancyId"));
            // When both occupancy ids are missing, the occupancy is built as self:seat, or as
            // self:color when seat is absent.
            if (occupancy.isEmpty()) occupancy = self + ":" + player.optString("seat", player.optString("color"));
            return new Seat(game, room, occupancy, move(game, table));
        }
        return null;
    }

    /**
     * Builds a per-game fingerprint of play progress, which Schedule only tests for equality.
     * Missing fields read as 0 or empty: a chess table without position yields an empty string,
     * and a domino table without lastMove yields just the round and a colon.
     */
    private static String move(String game, JSONObject table) {
        return switch (game) {
            case "domino" -> table.optLong("roundNumber") + ":"
                    + (table.optJSONObject("lastMove") == null ? "" : table.optJSONObject("lastMove").optLong("version")
                    + ":" + table.optJSONObject("lastMove").optString("action"));
            case "chess" -> table.optJSONObject("position") == null ? ""
                    : table.optString("matchId") + ":" + table.optJSONObject("position").optString("fen");
            case "baccarat" -> table.optJSONObject("round") == null ? ""
                    : table.optJSONObject("round").optString("id") + ":"
                    + table.optJSONObject("round").optLong("dealNumber") + ":"
                    + table.optJSONObject("round").optLong("turnStartedAt") + ":"
                    + table.optJSONObject("round").optLong("coveredUnits") + ":" + table.optString("phase");
            default -> table.optLong("handNumber") + ":" + table.optInt("street") + ":"
                    + table.optLong("turnDeadlineAt") + ":" + table.optLong("pot");
        };
    }

    /**
     * Call update when the table changes, due before fetching, attempt when a fetch starts, and
     * acceptReviewInterval with the fetched payload.
     */
    static final class Schedule {
        private Seat wanted;
        private String checkedMove = "";
        private long last = -1L;
        private boolean strictReview;
        /**
         * A seat change resets the timing, the checked move and strict mode, which makes due true
         * at once. A new move on the same seat only replaces wanted.
         */
        boolean update(Seat next) {
            Seat previous = wanted;
            boolean changed = (previous == null) != (next == null)
                    || previous != null && !previous.same(next);
            wanted = next;
            if (changed) { last = -1L; checkedMove = ""; strictReview = false; }
            return changed;
        }
        /**
         * Strict mode turns on only for a payload about the wanted seat's game and room whose
         * interval is exactly 60000. Any other interval turns it off, and a payload for another
         * seat leaves it unchanged.
         */
        void acceptReviewInterval(JSONObject payload, Seat seat) {
            if (wanted == null || !wanted.same(seat) || payload == null
                    || !Boolean.TRUE.equals(payload.opt("advisoryOnly"))
                    || !Boolean.TRUE.equals(payload.opt("enabled"))) return;
            JSONObject scope = payload.optJSONObject("scope");
            if (scope == null
                    || !wanted.game.equals(scope.opt("game"))
                    || !wanted.room.equals(scope.opt("roomId"))) return;
            Object interval = payload.opt("proximityReviewIntervalMs");
            strictReview = interval instanceof Number
                    && ((Number) interval).doubleValue() == STRICT_REVIEW_MS;
        }
        boolean strictReview() { return strictReview; }
        /**
         * For example, after attempt(0) with move "7:2": in normal mode it is due at 120000 if the
         * move changed, otherwise at 125000; in strict mode it is due every 60000 whatever the
         * move.
         */
        boolean due(long now) { return wanted != null && (last < 0
                || now - last >= (strictReview ? STRICT_REVIEW_MS : IDLE_REFRESH_MS)
                || (!strictReview && now - last >= MOVE_REFRESH_MS && !checkedMove.equals(wanted.move))); }
        /**
         * Without a wanted seat, nothing is recorded.
         */
        void attempt(long now) { if (wanted != null) { last = now; checkedMove = wanted.move; } }
    }
}
