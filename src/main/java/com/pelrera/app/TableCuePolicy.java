/*
 * Turns normalized table snapshots into UI cue decisions, using static methods that keep no state.
 * ownTurn builds a text key for the local player's current actionable turn, so the caller can spot
 * a new turn when the key changes. effect compares a previous and a current snapshot of one table:
 * it reports a win when the hand reaches finished with a valid award, otherwise a recent check or
 * bet event. pulse gives a time-based scale factor. The caller must keep the previous snapshot and
 * the pulse start time itself.
 */
package com.pelrera.app;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/** Rules for table cues, free of Android classes. */
final class TableCuePolicy {
    enum Cue { TURN, DEAL, BET, DRAW, WIN, PASS, POT_ARRIVAL }

    private TableCuePolicy() {}

    /** A stable identity for the player's own actionable turn, or an empty string when there is none. */
    static String ownTurn(JSONObject normalized, long now) {
        // Any state that is not in player mode with myTurn set gives the empty key.
        if (normalized == null || !"player".equals(normalized.optString("mode")) || !normalized.optBoolean("myTurn")) return "";
        JSONObject can = normalized.optJSONObject("can");
        if (can == null) return "";
        String mine = normalized.optString("meId");
        String phase = normalized.optString("phase");
        // In the draw phase only the draw permission counts. In betting, any one of fold, check,
        // call or raise is enough. Every other phase is never actionable.
        boolean actionable = "draw".equals(phase) ? can.optBoolean("draw")
                : "betting".equals(phase) && (can.optBoolean("fold") || can.optBoolean("check")
                        || can.optBoolean("call") || can.optBoolean("raise"));
        long startedAt = normalized.optLong("turnStartedAt");
        long deadlineAt = normalized.optLong("turnDeadlineAt");
        // The deadline must lie after both now and startedAt. With startedAt 1000, now 4000 and
        // deadline 4000, the max is 4000, so 4000 <= 4000 returns "".
        if (!actionable || mine.isEmpty() || !mine.equals(normalized.optString("turnPlayerId"))
                || startedAt <= 0 || deadlineAt <= Math.max(now, startedAt)) return "";
        JSONObject draw = normalized.optJSONObject("draw");
        // -1 when there is no draw object or it has no round.
        int drawStep = draw != null ? draw.optInt("round", -1) : -1;
        // With table "t", player "p", hand 3, betting, street 2, no draw and start 1000, this
        // gives "t:p:3:betting:2:-1:1000". A new start time in the same phase therefore gives a
        // new key.
        return normalized.optString("id") + ':' + mine + ':' + normalized.optLong("handNumber")
                + ':' + phase + ':' + normalized.optInt("street") + ':' + drawStep + ':' + startedAt;
    }

    /** Derives a cue from the transition between two snapshots of the same table and hand and their new events. */
    static Cue effect(JSONObject previous, JSONObject current, long now) {
        // Equal or older versions give null, so a repeated snapshot never cues twice.
        if (previous == null || current == null
                || !previous.optString("id").equals(current.optString("id"))
                || previous.optLong("version") >= current.optLong("version")) return null;
        long hand = current.optLong("handNumber");
        if (hand != previous.optLong("handNumber")) return null;
        if (!"finished".equals(previous.optString("phase"))
                && "finished".equals(current.optString("phase"))
                && hasAward(current)) return Cue.WIN;
        JSONArray before = array(previous, "events");
        JSONArray after = array(current, "events");
        // Highest event id already seen in the previous snapshot, 0 when it has none. Only events
        // above it count as new.
        long latest = 0;
        for (int i = 0; i < before.length(); i++) {
            JSONObject event = before.optJSONObject(i);
            if (event != null) latest = Math.max(latest, event.optLong("id"));
        }
        // Scans from the array end, so the last qualifying entry decides the cue.
        for (int i = after.length() - 1; i >= 0; i--) {
            JSONObject event = after.optJSONObject(i);
            if (event == null || event.optLong("id") <= latest
                    || event.optLong("handNumber") != hand) continue;
            long at = event.optLong("at");
            // Keeps only events aged 0 to 4999 ms. With now 10000, at 5000 gives age 5000 and is
            // skipped, and at 10001 gives a negative age and is skipped.
            if (now - at < 0 || now - at >= 5_000) continue;
            if ("action".equals(event.optString("type"))) {
                String action = event.optString("action");
                if ("check".equals(action)) return Cue.PASS;
                // matches needs the whole string, so only bet, call or raise give BET. Other
                // actions such as fold fall through to earlier entries.
                if (action.matches("bet|call|raise")) return Cue.BET;
            }
        }
        // effect only ever yields WIN, PASS, BET or null.
        return null;
    }

    /**
     * True when some winner with a positive amount names a listed player and, if there are pots,
     * also appears in a non-refund pot's winnerIds.
     */
    private static boolean hasAward(JSONObject state) {
        JSONObject result = state.optJSONObject("result");
        JSONArray pots = array(result, "pots");
        JSONArray winners = array(result, "winners");
        HashSet<String> potWinners = new HashSet<>();
        for (int i = 0; i < pots.length(); i++) {
            JSONObject pot = pots.optJSONObject(i);
            if (pot == null || "refund".equals(pot.optString("kind"))) continue;
            JSONArray ids = array(pot, "winnerIds");
            for (int j = 0; j < ids.length(); j++) potWinners.add(ids.optString(j));
        }
        JSONArray players = array(state, "players");
        for (int i = 0; i < winners.length(); i++) {
            JSONObject award = winners.optJSONObject(i);
            if (award == null || award.optLong("amount") <= 0) continue;
            String id = award.optString("playerId");
            // && binds tighter than ||, so with no pots the pot membership check is skipped.
            if (id.isEmpty() || pots.length() > 0 && !potWinners.contains(id)) continue;
            for (int j = 0; j < players.length(); j++) {
                JSONObject player = players.optJSONObject(j);
                if (player != null && id.equals(player.optString("id"))) return true;
            }
        }
        return false;
    }

    private static JSONArray array(JSONObject source, String name) {
        // A null source or a missing or non-array value gives a fresh empty array, so callers'
        // loops just run zero times.
        JSONArray value = source == null ? null : source.optJSONArray(name);
        return value == null ? new JSONArray() : value;
    }

    /** Scale factor of a 560 ms pulse; 1 when motion is reduced or outside the pulse. */
    static float pulse(long startedAt, long now, boolean reduced) {
        long age = now - startedAt;
        if (reduced || startedAt <= 0 || age < 0 || age >= 560) return 1f;
        // A sine half-wave: at 280 ms it peaks at 1 + 0.09 × sin(π/2) = 1.09, and it is 1 at 0 ms.
        return 1f + 0.09f * (float) Math.sin(Math.PI * age / 560.0);
    }
}
