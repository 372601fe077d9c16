/*
 * Builds a spectator view of a table snapshot. project checks the snapshot and its room id, copies
 * only listed room and player fields, turns each private card into a null placeholder, resets hand
 * state when no hand is revealed, and sets every control to false. from feeds the table preview;
 * forLobby also hides any hand whose phase is not betting or draw. hasHand and publicDrawCounts
 * pull seat counts, winners and integer draw counts out of raw JSON and leave the decision to
 * TableDecorPolicy. The result is parsed again from its own string, so it holds no JSON objects of
 * the input.
 */
package com.pelrera.app;

import org.json.JSONArray;
import org.json.JSONObject;

/** Proyecci\u00f3n de espectador de una instant\u00e1nea de mesa, sin cartas privadas ni acciones. */
public final class TablePreviewProjection {
    private TablePreviewProjection() {}

    private static void copy(JSONObject source, JSONObject target, String... keys) throws Exception {
        // Absent keys are left out, not set to null; copied values stay shared with the source
        // until the final re-parse in project.
        for (String key : keys) if (source.has(key)) target.put(key, source.get(key));
    }

    private static JSONArray objects(JSONObject source, String key, String... keys) throws Exception {
        JSONArray result = new JSONArray(); JSONArray values = source.optJSONArray(key);
        if (values != null) for (int i = 0; i < values.length(); i++) {
            // Elements that are not objects are skipped, and a missing array gives an empty one.
            JSONObject value = values.optJSONObject(i); if (value != null) { JSONObject next = new JSONObject(); copy(value, next, keys); result.put(next); }
        }
        return result;
    }

    public static boolean hasHand(JSONObject snapshot) {
        if (snapshot == null) return false;
        JSONArray players = snapshot.optJSONArray("players"); int active = 0; if (players != null) for (int i = 0; i < players.length(); i++) {
            // A missing seat defaults to -1, so only seats 0 to 5 count; seats 0, 3 and 7 give 2.
            JSONObject p = players.optJSONObject(i); if (p != null && p.optInt("seat", -1) >= 0 && p.optInt("seat", -1) < 6) active++;
        }
        JSONObject result = snapshot.optJSONObject("result"); JSONArray winners = result == null ? null : result.optJSONArray("winners");
        return TableDecorPolicy.hasHand(active, snapshot.optString("phase"), winners == null ? 0 : winners.length());
    }

    /** Recuentos p\u00fablicos de descartes por ronda; los valores que no son enteros cuentan como -1. */
    static JSONArray publicDrawCounts(JSONObject player, int maxCards, int drawRounds) throws Exception {
        // A missing drawCounts array gives empty arrays, which TableDecorPolicy then maps to
        // quantities.
        JSONArray values = player.optJSONArray("drawCounts"); int length = values == null ? 0 : values.length();
        int[] rounds = new int[length]; int[] counts = new int[length];
        for (int i = 0; i < length; i++) {
            JSONObject value = values.optJSONObject(i); Object round = value == null ? null : value.opt("round");
            Object count = value == null ? null : value.opt("count");
            // A value counts only if its double equals its int value: 2.0 gives 2, while 2.5, a
            // string "2" or a number beyond int range give -1.
            Number safeRound = round instanceof Number && ((Number) round).doubleValue() == ((Number) round).intValue() ? (Number) round : null;
            Number safeCount = count instanceof Number && ((Number) count).doubleValue() == ((Number) count).intValue() ? (Number) count : null;
            rounds[i] = safeRound == null ? -1 : safeRound.intValue(); counts[i] = safeCount == null ? -1 : safeCount.intValue();
        }
        int[] quantities = TableDecorPolicy.drawQuantities(maxCards, drawRounds, rounds, counts);
        JSONArray result = new JSONArray();
        // The array index is the round number, and rounds with a negative quantity are left out.
        for (int round = 0; round < quantities.length; round++) if (quantities[round] >= 0) result.put(new JSONObject().put("round", round).put("count", quantities[round]));
        return result;
    }

    public static JSONObject from(JSONObject snapshot, String roomId) throws Exception { return project(snapshot, roomId, false); }
    public static JSONObject forLobby(JSONObject snapshot, String roomId) throws Exception { return project(snapshot, roomId, true); }
    public static boolean activeInLobby(JSONObject preview) {
        String phase = preview.optString("phase"); return phase.equals("betting") || phase.equals("draw");
    }

    private static JSONObject project(JSONObject snapshot, String roomId, boolean activeOnly) throws Exception {
        // An invalid snapshot, a serverNow refused by TableManagementPolicy.integer with 0L, or a
        // room id other than roomId each throw IllegalArgumentException.
        if (!SnapshotRules.valid(snapshot) || !TableManagementPolicy.integer(snapshot.opt("serverNow"), 0L)) throw new IllegalArgumentException("Invalid preview");
        JSONObject source = snapshot.getJSONObject("room"); if (!source.optString("id").equals(roomId)) throw new IllegalArgumentException("Wrong preview room");
        JSONObject out = new JSONObject();
        // Room fields not listed here are not copied.
        copy(source, out, "id", "name", "variant", "variantSpec", "gameRulesVersion", "rulesProfile", "rankingRulesVersion", "handRankingRulesVersion", "ownerId", "ownerName", "version", "handNumber", "phase", "street", "board", "handStartedAt", "turnStartedAt", "turnDeadlineAt", "turnSeconds", "turnPlayerId", "dealerId", "pot", "currentBet", "minRaise", "minRaiseTo", "ante", "rules", "nextHandAt", "eligiblePlayerCount", "waitingReason", "reservations");
        // In the lobby a hand is shown only during betting or draw, even when hasHand is true.
        boolean revealed = hasHand(source) && (!activeOnly || activeInLobby(source));
        GameVariant spec = SnapshotRules.variant(source); int drawRounds = SnapshotRules.drawRounds(source);
        JSONArray players = new JSONArray(); JSONArray sourcePlayers = source.getJSONArray("players");
        for (int i = 0; i < sourcePlayers.length(); i++) {
            JSONObject sourcePlayer = sourcePlayers.getJSONObject(i); JSONObject player = new JSONObject();
            copy(sourcePlayer, player, "id", "userId", "name", "bot", "seat", "chips", "folded", "allIn", "bet", "totalBet", "leaving", "sittingOut", "paused", "pendingRebuy", "autoStandAt", "autoStandReason");
            // With spec.privateCards 4 and 5 source cards this yields four nulls; an unrevealed
            // hand yields none and never reads the source cards.
            JSONArray cards = new JSONArray(); int hiddenCount = revealed ? Math.min(spec.privateCards, sourcePlayer.getJSONArray("cards").length()) : 0; for (int j = 0; j < hiddenCount; j++) cards.put(JSONObject.NULL);
            player.put("cards", cards).put("drawCounts", revealed ? publicDrawCounts(sourcePlayer, spec.maxDrawCards, drawRounds) : new JSONArray());
            // Overrides the copied betting fields so a hidden hand leaks no stakes.
            if (!revealed) player.put("bet", 0).put("totalBet", 0).put("folded", false).put("allIn", false);
            players.put(player);
        }
        // potBreakdown appears only if the source has it, and is null unless the hand is revealed
        // and the value is an object.
        if (source.has("potBreakdown")) out.put("potBreakdown", revealed && source.optJSONObject("potBreakdown") != null ? CardPotBreakdown.spectator(source.optJSONObject("potBreakdown")) : JSONObject.NULL);
        if (revealed && source.optString("phase").equals("draw")) { JSONObject draw = source.optJSONObject("draw"); if (draw != null) out.put("draw", new JSONObject().put("round", draw.optInt("round")).put("maxCards", spec.maxDrawCards)); }
        // All 17 controls are false, so a spectator view never offers an action.
        JSONObject can = new JSONObject(); String[] controls = {"seat","stand","pause","resume","rebuy","manage","delete","check","call","raise","fold","draw","show","start","reset","reserve","release"}; for (String control : controls) can.put(control, false);
        out.put("players", players).put("mode", "spectator").put("meId", JSONObject.NULL).put("myTurn", false).put("toCall", 0).put("maxRaiseTo", 0).put("can", can).put("events", new JSONArray());
        JSONObject result = source.optJSONObject("result"); if (revealed && result != null) {
            JSONObject safeResult = new JSONObject(); copy(result, safeResult, "reason", "text");
            // hands is always empty, so even a finished hand exposes no cards.
            safeResult.put("winners", objects(result, "winners", "playerId", "name", "amount", "grossAmount")).put("refunds", objects(result, "refunds", "playerId", "name", "amount")).put("pots", objects(result, "pots", "amount", "winnerIds", "kind", "grossAmount", "netAmount")).put("hands", new JSONArray()); out.put("result", safeResult);
        } else out.put("result", JSONObject.NULL);
        // Overwrites the copied hand fields to look like a table waiting between hands.
        if (!revealed) out.put("phase", "waiting").put("board", new JSONArray()).put("draw", JSONObject.NULL).put("dealerId", JSONObject.NULL).put("turnPlayerId", JSONObject.NULL).put("turnStartedAt", 0).put("turnDeadlineAt", 0).put("pot", 0).put("currentBet", 0);
        return new JSONObject(new JSONObject().put("room", out).put("serverNow", snapshot.getLong("serverNow")).toString());
    }
}
