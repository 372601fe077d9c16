package com.pelrera.server;

import static com.pelrera.server.Call.json;
import static com.pelrera.server.Call.put;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the game server (test code, not the real one): how a practice domino table looks to
 * one viewer, and its bots, which take the top free seats and play the first tile that fits.
 */
final class Practice {
    private Practice() {}

    /** The table row and its game: null yourSeat for a viewer with no seat, the free seats to choose from. */
    static JSONObject view(JSONObject table, String actor) {
        JSONObject view = Call.copy(table), mine = Games.player(table, actor), game = Call.copy(table);
        view.remove("tablePin"); view.remove("hands");
        JSONArray free = new JSONArray();
        for (int seat = 0; seat < table.optInt("capacity", 4); seat++) if (!Games.taken(table, "seat", seat)) free.put(seat);
        put(put(put(view, "yourSeat", mine == null ? null : mine.optInt("seat")), "availableSeats", free), "count", table.optJSONArray("players").length());
        put(put(view, "canJoin", mine == null && free.length() > 0), "canManage", actor.equals(table.optString("createdBy")));
        put(put(view, "yourSeatOccupancyId", mine == null ? null : mine.optString("seatOccupancyId")), "botCount", table.optInt("bots"));
        DominoHand.show(table, put(game, "yourSeat", mine == null ? -1 : mine.optInt("seat")), actor);
        return put(put(view, "phase", game.optString("phase")), "game", game);
    }

    /** Sets the number of bots: they sit from the last seat down, humans keep theirs. */
    static void bots(JSONObject table, int count) {
        JSONArray players = table.optJSONArray("players");
        for (int i = players.length() - 1; i >= 0; i--) if (players.optJSONObject(i).optBoolean("bot")) players.remove(i);
        for (int seat = table.optInt("capacity", 4) - 1, added = 0; seat >= 0 && added < count; seat--)
            if (!Games.taken(table, "seat", seat)) {
                players.put(json("userId", "bot-" + seat, "username", "Bot " + (++added), "seat", seat, "bot", true, "seatOccupancyId", Call.uuid()));
            }
        put(table, "bots", count);
    }
}
