package com.pelrera.server;

import static com.pelrera.server.Call.json;
import static com.pelrera.server.Call.put;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the game server (test code, not the real one): one hand at a domino table, just
 * enough for a screen to move on. It deals, accepts a play that matches an open end, a pass when
 * nothing matches, and ends the hand when a hand empties, everyone passes or a player leaves. At a
 * table with turnSeconds, a turn that runs out is passed and the seat marked away until it resumes.
 * The hands are kept in the table under "hands" (by user id) and only the viewer's is shown.
 * La Longana: a double opens the centre, then each seat plays on its own arm, and on another's
 * arm once that arm's owner has passed (the arm is open).
 */
final class DominoHand {
    /** The first deal at a two-seat double-nine table gives the first seat a 2-2 the second cannot answer. */
    private static final int SEED = 4;

    private DominoHand() {}

    /**
     * POST new: deals a set shuffled by the hand's number (the same deal at every table) to the seated
     * players; the lowest seat opens. At a stack table its buyIn is first added to the caller's seat.
     */
    static void deal(Call call, JSONObject table) {
        JSONArray players = table.optJSONArray("players");
        if (players.length() < 2 || "playing".equals(table.optString("phase")))
            throw call.fail(409, "HAND_NOT_READY", "La mano no puede empezar todavía.");
        JSONObject mine = Games.player(table, call.actor());
        if (mine != null && call.body.has("buyIn")) put(mine, "stack", mine.optLong("stack") + call.body.optLong("buyIn"));
        int pips = table.optInt("maxPip", 9), size = table.optInt("handSize", pips == 6 ? 7 : 10), turn = 9;
        List<JSONObject> set = new ArrayList<>();
        for (int first = 0; first <= pips; first++) for (int second = first; second <= pips; second++) set.add(json("first", first, "second", second));
        Collections.shuffle(set, new Random(SEED + table.optInt("roundNumber")));
        JSONObject hands = new JSONObject();
        JSONArray seats = new JSONArray();
        for (int i = 0; i < players.length(); i++) {
            JSONObject player = players.optJSONObject(i);
            put(hands, player.optString("userId"), Call.array(set.subList(i * size, (i + 1) * size)));
            seats.put(player.optInt("seat"));
            turn = Math.min(turn, player.optInt("seat"));
        }
        put(put(put(put(table, "hands", hands), "roundSeats", seats), "phase", "playing"), "turn", turn);
        put(put(put(put(table, "opening", null), "head", new JSONArray()), "tail", new JSONArray()), "passCount", 0);
        put(table, "stockCount", set.size() - players.length() * size);
        put(put(table, "roundNumber", table.optInt("roundNumber") + 1), "result", null);
        clock(table);
        table.remove("lowEnd"); table.remove("highEnd");
        if (longana(table)) {
            JSONArray arms = new JSONArray();
            for (int seat = 0; seat < table.optInt("capacity", 4); seat++)
                arms.put(seat(table, seat).has("seat") ? json("seat", seat, "tiles", new JSONArray(), "active", true, "open", false, "end", null) : JSONObject.NULL);
            put(table, "arms", arms);
        }
        moved(table, json("action", "new", "seat", turn));
    }

    /** POST play {first, second, end}: end 0 is the low end, 1 the high end. */
    static void play(Call call, JSONObject table, JSONObject player) {
        JSONArray hand = turn(call, table, player);
        int first = call.body.optInt("first", -1), second = call.body.optInt("second", -1), end = call.body.optInt("end", -1), at = -1;
        for (int i = 0; i < hand.length(); i++) if (tile(hand.optJSONObject(i)) == Math.min(first, second) * 10 + Math.max(first, second)) at = i;
        if (at >= 0 && longana(table)) { arm(call, table, player, hand, at); return; }
        int open = table.isNull("opening") ? -1 : table.optInt(end == 0 ? "lowEnd" : "highEnd");
        if (at < 0 || open >= 0 && (end < 0 || end > 1 || first != open && second != open))
            throw call.fail(409, "ILLEGAL_MOVE", "Esa ficha no se puede jugar ahí.");
        place(table, player, hand, at, end);
    }

    /** La Longana play {first, second, armSeat}: a null armSeat is the centre. */
    private static void arm(Call call, JSONObject table, JSONObject player, JSONArray hand, int at) {
        JSONObject tile = hand.optJSONObject(at);
        Object armSeat = call.body.has("armSeat") ? call.body.opt("armSeat") : "";
        JSONArray targets = targets(table, tile, player.optInt("seat"));
        boolean fits = false;
        for (int i = 0; i < targets.length(); i++) fits |= String.valueOf(armSeat).equals(String.valueOf(targets.optJSONObject(i).opt("armSeat")));
        if (!fits) throw call.fail(409, "ILLEGAL_MOVE", "Esa ficha no se puede jugar ahí.");
        hand.remove(at);
        int first = tile.optInt("first"), second = tile.optInt("second");
        JSONArray arms = table.optJSONArray("arms");
        if (armSeat == JSONObject.NULL) {
            put(table, "opening", tile);
            for (int i = 0; i < arms.length(); i++) if (!arms.isNull(i)) put(arms.optJSONObject(i), "end", first);
        } else {
            JSONObject arm = arms.optJSONObject((Integer) armSeat);
            int outside = first == arm.optInt("end") ? second : first;
            arm.optJSONArray("tiles").put(json("first", arm.optInt("end"), "second", outside));
            put(arm, "end", outside);
        }
        put(table, "passCount", 0);
        moved(table, json("action", "play", "seat", player.optInt("seat"), "first", first, "second", second, "armSeat", armSeat));
        if (hand.length() == 0) finish(table, "domino", player.optInt("seat"));
        else advance(table);
    }

    /** Where a La Longana tile goes: a double to the empty centre, else the seat's own arm or an open one whose end it matches. */
    private static JSONArray targets(JSONObject table, JSONObject tile, int seat) {
        JSONArray targets = new JSONArray(), arms = table.optJSONArray("arms");
        if (table.isNull("opening")) return tile.optInt("first") == tile.optInt("second") ? targets.put(json("armSeat", null)) : targets;
        for (int at = 0; at < arms.length(); at++)
            if (!arms.isNull(at) && (at == seat || arms.optJSONObject(at).optBoolean("open")) && fits(tile, arms.optJSONObject(at).optInt("end")))
                targets.put(json("armSeat", at));
        return targets;
    }

    private static boolean longana(JSONObject table) { return "longana".equals(table.optString("variant")); }

    /** Bots on turn play the first tile that fits, else pass, until a person is on turn. */
    static void bots(JSONObject table) {
        for (JSONObject player; "playing".equals(table.optString("phase")) && (player = seat(table, table.optInt("turn"))).optBoolean("bot"); ) {
            JSONArray hand = table.optJSONObject("hands").optJSONArray(player.optString("userId"));
            int at = -1, end = 0;
            for (int i = hand.length() - 1; i >= 0; i--)
                for (int side = 0; side < 2; side++)
                    if (table.isNull("opening") || hand.optJSONObject(i).optInt("first") == table.optInt(side == 0 ? "lowEnd" : "highEnd")
                            || hand.optJSONObject(i).optInt("second") == table.optInt(side == 0 ? "lowEnd" : "highEnd")) { at = i; end = side; }
            if (at >= 0) place(table, player, hand, at, end);
            else passed(table, player);
        }
    }

    private static void place(JSONObject table, JSONObject player, JSONArray hand, int at, int end) {
        JSONObject tile = (JSONObject) hand.remove(at);
        int first = tile.optInt("first"), second = tile.optInt("second");
        boolean low = end == 0;
        if (table.isNull("opening")) put(put(put(table, "opening", tile), "lowEnd", first), "highEnd", second);
        else {
            int open = table.optInt(low ? "lowEnd" : "highEnd"), outside = first == open ? second : first;
            table.optJSONArray(low ? "head" : "tail").put(json("first", open, "second", outside));
            put(table, low ? "lowEnd" : "highEnd", outside);
        }
        put(table, "passCount", 0);
        moved(table, json("action", "play", "seat", player.optInt("seat"), "first", first, "second", second, "end", end));
        if (hand.length() == 0) finish(table, "domino", player.optInt("seat"));
        else advance(table);
    }

    /** POST pass: only with no tile that fits; a full round of passes closes the hand. */
    static void pass(Call call, JSONObject table, JSONObject player) {
        if (playable(table, turn(call, table, player), player.optInt("seat"))) throw call.fail(409, "MUST_PLAY", "Tienes una ficha que se puede jugar.");
        if (longana(table) && !table.isNull("opening")) put(table.optJSONArray("arms").optJSONObject(player.optInt("seat")), "open", true);
        passed(table, player);
    }

    private static void passed(JSONObject table, JSONObject player) {
        put(table, "passCount", table.optInt("passCount") + 1);
        moved(table, json("action", "pass", "seat", player.optInt("seat")));
        if (table.optInt("passCount") < table.optJSONArray("players").length()) { advance(table); return; }
        int winner = -1, least = Integer.MAX_VALUE;
        JSONArray players = table.optJSONArray("players");
        for (int i = 0; i < players.length(); i++) {
            int pips = 0;
            JSONArray tiles = table.optJSONObject("hands").optJSONArray(players.optJSONObject(i).optString("userId"));
            for (int t = 0; t < tiles.length(); t++) pips += tiles.optJSONObject(t).optInt("first") + tiles.optJSONObject(t).optInt("second");
            if (pips < least) { least = pips; winner = players.optJSONObject(i).optInt("seat"); }
        }
        finish(table, "blocked", winner);
    }

    /** At a table with turnSeconds, a person whose turn ran out is passed over and marked away until a resume; true when that happened. */
    static boolean expire(JSONObject table) {
        JSONObject player = seat(table, table.optInt("turn"));
        if (!"playing".equals(table.optString("phase")) || !table.has("turnDeadlineAt") || Call.now() < table.optLong("turnDeadlineAt")
                || player.optBoolean("bot")) return false;
        passed(table, put(player, "away", true));
        return true;
    }

    private static void clock(JSONObject table) {
        if (table.has("turnSeconds")) put(table, "turnDeadlineAt", Call.now() + table.optLong("turnSeconds") * 1000);
    }

    /** A player left during the hand: the hand ends, won by the one left if only one remains. */
    static void left(JSONObject table) {
        JSONArray players = table.optJSONArray("players");
        if (!"playing".equals(table.optString("phase"))) return;
        moved(table, json("action", "leave", "seat", -1));
        finish(table, "abandoned", players.length() == 1 ? players.optJSONObject(0).optInt("seat") : -1);
    }

    /** The table as the viewer sees it: only the viewer's own tiles, counts for the others. */
    static void show(JSONObject table, JSONObject view, String actor) {
        JSONObject hands = table.optJSONObject("hands");
        view.remove("hands");
        if (!view.has("phase")) put(view, "phase", "waiting");
        boolean seated = Games.player(table, actor) != null, playing = "playing".equals(view.optString("phase"));
        JSONArray players = view.optJSONArray("players");
        for (int i = 0; hands != null && i < players.length(); i++) {
            JSONArray tiles = hands.optJSONArray(players.optJSONObject(i).optString("userId"));
            put(players.optJSONObject(i), "tileCount", tiles == null ? 0 : tiles.length());
        }
        JSONArray mine = hands == null ? null : hands.optJSONArray(actor);
        boolean myTurn = playing && seated && Games.player(table, actor).optInt("seat") == table.optInt("turn");
        int seat = seated ? Games.player(table, actor).optInt("seat") : -1;
        if (seated && mine != null) put(view, "hand", ends(table, mine, myTurn, seat));
        put(put(view, "canPass", myTurn && !playable(table, mine, seat)), "canNew", seated && !playing && players.length() >= 2);
        if (seated) put(view, "away", Games.player(table, actor).optBoolean("away"));
        // At a stack table every hand starts with chips added to the seat, within the table's buy-in range.
        if (table.optBoolean("stackMode"))
            put(put(put(view, "canRebuy", seated && !playing && players.length() >= 2), "rebuyMin", table.optLong("minBuyIn")), "rebuyMax", table.optLong("maxBuyIn"));
    }

    /** The viewer's tiles, each with the ends it fits on the viewer's turn: 1 the low end, 2 the high end, 3 both (any tile opens at end 0). */
    private static JSONArray ends(JSONObject table, JSONArray hand, boolean myTurn, int seat) {
        JSONArray tiles = new JSONArray();
        for (int i = 0; i < hand.length(); i++) {
            JSONObject tile = hand.optJSONObject(i);
            int ends = !myTurn ? 0 : table.isNull("opening") ? 1 : (fits(tile, table.optInt("lowEnd")) ? 1 : 0) | (fits(tile, table.optInt("highEnd")) ? 2 : 0);
            tiles.put(json("first", tile.optInt("first"), "second", tile.optInt("second"), "ends", ends));
            if (longana(table)) put(tiles.optJSONObject(i), "targets", myTurn ? targets(table, tile, seat) : new JSONArray());
        }
        return tiles;
    }

    private static boolean fits(JSONObject tile, int end) {
        return tile.optInt("first") == end || tile.optInt("second") == end;
    }

    private static JSONArray turn(Call call, JSONObject table, JSONObject player) {
        if (!"playing".equals(table.optString("phase")) || player.optInt("seat") != table.optInt("turn"))
            throw call.fail(409, "NOT_YOUR_TURN", "No es tu turno.");
        return table.optJSONObject("hands").optJSONArray(player.optString("userId"));
    }

    private static JSONObject seat(JSONObject table, int seat) {
        JSONArray players = table.optJSONArray("players");
        for (int i = 0; i < players.length(); i++) if (players.optJSONObject(i).optInt("seat") == seat) return players.optJSONObject(i);
        return new JSONObject();
    }

    private static boolean playable(JSONObject table, JSONArray hand, int seat) {
        for (int i = 0; hand != null && i < hand.length(); i++) {
            JSONObject tile = hand.optJSONObject(i);
            if (longana(table)) { if (targets(table, tile, seat).length() > 0) return true; continue; }
            if (table.isNull("opening")) return true;
            for (String end : new String[] {"lowEnd", "highEnd"})
                if (tile.optInt("first") == table.optInt(end) || tile.optInt("second") == table.optInt(end)) return true;
        }
        return false;
    }

    private static void advance(JSONObject table) {
        JSONArray players = table.optJSONArray("players");
        int next = -1, capacity = table.optInt("capacity", 4);
        for (int step = 1; step <= capacity && next < 0; step++)
            for (int i = 0; i < players.length(); i++)
                if (players.optJSONObject(i).optInt("seat") == (table.optInt("turn") + step) % capacity) next = players.optJSONObject(i).optInt("seat");
        put(table, "turn", next);
        clock(table);
    }

    private static void finish(JSONObject table, String reason, int winner) {
        put(put(table, "phase", "finished"), "turn", -1);
        put(table, "result", json("reason", reason, "winnerSeat", winner < 0 ? null : winner, "roundNumber", table.optInt("roundNumber")));
    }

    /** The last result as the last-result route tells it, or null while a hand is in play. */
    static JSONObject record(JSONObject table) {
        JSONObject result = table.optJSONObject("result");
        if (result == null) return null;
        String winner = seat(table, result.optInt("winnerSeat", -1)).optString("username");
        String reason = result.optString("reason");
        return json("id", table.optString("id") + ":" + result.optInt("roundNumber"), "outcome", winner.isEmpty() ? "tie" : "ended",
                "reason", "domino".equals(reason) ? "Dominó" : "blocked".equals(reason) ? "Mano cerrada" : "Un jugador dejó la mesa",
                "winners", winner.isEmpty() ? new JSONArray() : new JSONArray().put(winner));
    }

    /** The move this write makes, stamped with the version the table is about to reach. */
    private static void moved(JSONObject table, JSONObject move) {
        put(table, "lastMove", put(move, "version", table.optLong("version") + 1));
    }

    private static int tile(JSONObject tile) {
        return Math.min(tile.optInt("first"), tile.optInt("second")) * 10 + Math.max(tile.optInt("first"), tile.optInt("second"));
    }
}
