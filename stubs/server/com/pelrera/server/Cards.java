package com.pelrera.server;

import static com.pelrera.server.Call.json;
import static com.pelrera.server.Call.put;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the game server (not the real one): the card tables under rules version 1, and tres-tres
 * under rules version 2 (a draw round after the first two betting rounds, each player in turn). A hand is
 * dealt once two players with chips sit (after the start delay, when one is set); each action moves the turn by seat; a betting round that
 * every active player has closed shows one more board card; the hand ends when one player is left
 * (fold) or after the last board card (showdown, won by the highest sum of ranks, not by real hand
 * rankings). Finished hands are kept for the hand history.
 */
final class Cards {
    private static final String[] RANKS = {"A", "2", "3", "4", "5", "6", "7", "J", "Q", "K"}, SUITS = {"S", "H", "D", "C"};
    private static final long RESULT_MS = 5_000, RESERVE_MS = 30_000;
    private final StandInServer server;
    private final Games games;
    private final Map<String, JSONObject> cards;
    private final Map<String, String> watching = new HashMap<>();
    private final Map<String, List<JSONObject>> hands = new HashMap<>();

    Cards(StandInServer server, Games games, Map<String, JSONObject> cards) { this.server = server; this.games = games; this.cards = cards; }

    void register() {
        server.get("/api/game/state", call -> snapshot(call.account));
        server.get("/api/game/hands", this::hands);
        server.post("/api/game/*", this::write);
    }

    private static int privateCards(JSONObject table) { return "trio-par".equals(table.optString("variant")) ? 2 : 3; }
    private static boolean v2(JSONObject table) { return "tres-tres".equals(table.optString("variant")); }

    /** The rules profile a tres-tres room carries under rules version 2. */
    private static JSONObject profile(JSONObject target, JSONObject table) {
        if (!v2(table)) return target;
        put(target, "variantSpec", json("label", "Tres con Tres", "privateCards", 3, "communityCards", 3, "bettingRounds", 4));
        put(target, "rulesProfile", json("id", "tres-tres-draw-v2", "gameRulesVersion", 2, "deckSize", 40, "drawRounds", 2, "maxDrawCards", 2,
                "discardPolicy", "previous-turn-discards-on-exhaustion", "drawCost", 0, "drawTimeout", "keep", "aceHigh", true));
        return put(target, "gameRulesVersion", 2);
    }
    private static int communityCards(JSONObject table) { return "tres-dos".equals(table.optString("variant")) ? 2 : 3; }

    /** {room, rooms, walletBalance}: the room is the one the caller last asked to watch, else one where it sits. */
    JSONObject snapshot(StandInServer.Account account) {
        JSONArray rooms = new JSONArray();
        JSONObject room = null;
        for (JSONObject table : cards.values()) {
            // The next hand is dealt once the result has been shown for a while, the first once its start time has come.
            if ("finished".equals(table.optString("phase")) && Call.now() >= table.optLong("resultExpiresAt")
                    || "waiting".equals(table.optString("phase")) && table.optLong("initialStartAt") > 0 && Call.now() >= table.optLong("initialStartAt")) deal(table);
            rooms.put(profile(json("id", table.optString("id"), "name", table.optString("name"), "variant", table.optString("variant"),
                    "count", table.optJSONArray("players").length(), "requiresPin", table.has("tablePin")), table));
            if (Games.player(table, account.id) != null && room == null || table.optString("id").equals(watching.get(account.id))) room = table;
        }
        return json("room", room == null ? null : put(room(room, account.id), "messages", recent(account, room.optString("id"))), "rooms", rooms, "walletBalance", account.balance, "serverNow", Call.now());
    }

    /** The table chat of the last 6 s (a bubble's life): the table-social messages of the room, as the chat route reads them. */
    private JSONArray recent(StandInServer.Account account, String roomId) {
        JSONArray recent = new JSONArray(), all;
        try {
            all = ((JSONObject) server.routes.get("GET /api/chess/chat").answer(new Call("GET", "/api/chess/chat", Map.of("roomId", roomId), null, account)))
                    .optJSONArray("messages");
        } catch (Exception unreadable) { throw new IllegalStateException(unreadable); }
        for (int index = 0; index < all.length(); index++) if (all.optJSONObject(index).optLong("createdAt") > Call.now() - 6_000) recent.put(all.optJSONObject(index));
        return recent;
    }

    /** The room as the viewer may see it: others' cards stay hidden until a showdown or a show. */
    private JSONObject room(JSONObject table, String viewer) {
        JSONObject me = Games.player(table, viewer), result = table.optJSONObject("result");
        String phase = table.optString("phase");
        boolean finished = "finished".equals(phase), turn = me != null && "betting".equals(phase) && viewer.equals(table.optString("turnPlayerId")),
                drawing = me != null && "draw".equals(phase) && viewer.equals(table.optString("turnPlayerId"));
        long toCall = me == null ? 0 : table.optLong("currentBet") - me.optLong("bet");
        JSONArray players = new JSONArray();
        for (JSONObject player : seated(table)) {
            String id = player.optString("userId");
            boolean open = id.equals(viewer) || finished && "showdown".equals(result.optString("reason")) && !player.optBoolean("folded");
            JSONArray hole = player.optJSONArray("hole"), shown = new JSONArray(), indices = player.optJSONArray("shown");
            for (int index = 0; index < hole.length(); index++)
                shown.put(open || finished && indices != null && has(indices, index) ? hole.opt(index) : JSONObject.NULL);
            players.put(json("id", id, "userId", id, "name", player.optString("username"), "seat", player.optInt("seat"),
                    "chips", player.optLong("chips"), "bet", player.optLong("bet"), "totalBet", player.optLong("totalBet"),
                    "folded", player.optBoolean("folded"), "allIn", player.optBoolean("allIn"), "leaving", player.optBoolean("leaving"),
                    "turnGraceRemainingMs", player.optLong("turnGraceRemainingMs"),
                    "cards", shown, "shownIndices", indices == null ? new JSONArray() : indices));
        }
        JSONObject room = json("id", table.optString("id"), "name", table.optString("name"), "variant", table.optString("variant"),
                "version", table.optLong("version"), "handNumber", table.optLong("handNumber"), "handStartedAt", table.optLong("startedAt"), "phase", phase,
                "street", table.optInt("street"), "board", table.optJSONArray("board"), "pot", table.optLong("pot"),
                "currentBet", table.optLong("currentBet"), "toCall", toCall, "maxRaiseTo", me == null ? 0 : me.optLong("chips") + me.optLong("bet"),
                "minRaise", Math.max(1, table.optLong("currentBet") * 2), "turnPlayerId", table.opt("turnPlayerId"),
                "dealerId", table.opt("dealerId"), "result", result, "initialStartAt", table.optLong("initialStartAt"), "rules", json("maxPlayers", 6), "players", players,
                "events", table.optJSONArray("events"),
                "requiresPin", table.has("tablePin"), "mode", me == null ? "spectator" : "player", "meId", viewer, "myTurn", turn || drawing,
                "myTurnGraceRemainingMs", me == null ? null : me.optLong("turnGraceRemainingMs"),
                "can", json("seat", me == null && players.length() < 6, "check", turn && toCall == 0, "call", turn && toCall > 0,
                        "raise", turn && me.optLong("chips") > toCall, "fold", turn, "draw", drawing,
                        "show", finished && me != null && me.optBoolean("folded") && me.optJSONArray("shown") == null && me.optJSONArray("hole").length() > 0,
                        "rebuy", me != null, "stand", me != null, "delete", viewer.equals(table.optString("createdBy"))));
        if (finished) put(room, "resultExpiresAt", table.optLong("resultExpiresAt"));
        if ("draw".equals(phase)) put(room, "draw", table.optJSONObject("draw"));
        if (phase.matches("betting|draw"))
            put(put(put(room, "regularTurnDeadlineAt", table.optLong("regularTurnDeadlineAt")), "turnDeadlineAt", table.optLong("turnDeadlineAt")),
                    "turnStartedAt", table.optLong("turnStartedAt"));
        return profile(room, table);
    }

    private static List<JSONObject> seated(JSONObject table) {
        List<JSONObject> players = new ArrayList<>();
        for (int index = 0; index < table.optJSONArray("players").length(); index++) players.add(table.optJSONArray("players").optJSONObject(index));
        players.sort((left, right) -> Integer.compare(left.optInt("seat"), right.optInt("seat")));
        return players;
    }

    private JSONObject write(Call call) {
        String action = call.path.substring("/api/game/".length());
        if ("create".equals(action)) {
            if (!call.body.optString("variant", "trio-par").matches("trio-par|tres-dos|tres-tres"))
                throw call.fail(400, "VARIANT_UNAVAILABLE", "Esa modalidad no está disponible.");
            JSONObject table = games.created(call, cards, "Mesa", "variant", "buyIn", "configuredMaxBuyIn");
            put(put(put(put(put(table, "variant", call.body.optString("variant", "trio-par")), "handNumber", 0), "phase", "waiting"), "board", new JSONArray()), "pot", 0);
            watching.put(call.actor(), table.optString("id"));
            return put(snapshot(call.account), "idempotent", false);
        }
        JSONObject table = Games.find(call, cards), me = Games.player(table, call.actor());
        switch (action) {
            case "watch":
                watching.put(call.actor(), table.optString("id"));
                return json("tableWatch", json("requestId", call.requestId(), "roomId", table.optString("id")));
            case "reserve":
                if (me == null && Games.taken(table, "seat", call.body.opt("seat")))
                    throw call.fail(409, "TABLE_FULL", "Ese puesto ya no está libre.");
                watching.put(call.actor(), table.optString("id"));
                return snapshot(call.account);
            case "seat":
                long buyIn = call.n("buyIn", 0);
                if (me == null && call.body.has("version") && call.n("version", 0) != table.optLong("version"))
                    throw call.fail(409, "GAME_ENTRY_REJECTED", "La mesa cambió. Revisa el estado actualizado antes de actuar.");
                if (me == null && (buyIn < 1 || buyIn > call.account.balance)) throw call.fail(409, "INSUFFICIENT_FUNDS", "No tienes fichas suficientes.");
                if (me == null && (buyIn < table.optLong("buyIn") || buyIn > table.optLong("configuredMaxBuyIn", Long.MAX_VALUE)))
                    throw call.fail(409, "BUY_IN_OUT_OF_RANGE", "La entrada debe estar entre el mínimo y el máximo de la mesa.");
                if (me == null) {
                    me = games.sit(call, table, "seat", call.body.opt("seat"), 0, 1, 2, 3, 4, 5);
                    put(put(put(put(me, "chips", buyIn), "hole", new JSONArray()), "folded", true), "turnGraceRemainingMs", RESERVE_MS);
                    call.account.balance -= buyIn;
                }
                watching.put(call.actor(), table.optString("id"));
                if ("waiting".equals(table.optString("phase"))) deal(table);
                break;
            case "rebuy":
                long amount = call.n("amount", 0);
                if (me == null) throw call.fail(409, "NOT_SEATED", "No estás sentado en esta mesa.");
                if (amount < 1 || amount > call.account.balance) throw call.fail(409, "INSUFFICIENT_FUNDS", "No tienes fichas suficientes.");
                call.account.balance -= amount;
                put(me, "chips", me.optLong("chips") + amount);
                if ("waiting".equals(table.optString("phase"))) deal(table);
                break;
            case "stand-after-hand":
                if (me == null) throw call.fail(409, "NOT_SEATED", "No estás sentado en esta mesa.");
                // A player in a running hand folds and leaves when the hand ends.
                if (table.optString("phase").matches("betting|draw") && !me.optBoolean("folded")) {
                    put(put(me, "folded", true), "leaving", true);
                    if (call.actor().equals(table.optString("turnPlayerId"))) advance(table);
                    else if (live(table).size() == 1) finish(table, "fold");
                } else leave(table, me);
                break;
            case "delete":
                if (!call.actor().equals(table.optString("createdBy"))) throw call.fail(403, "TABLE_FORBIDDEN", "Sólo quien creó la mesa puede eliminarla.");
                for (JSONObject player : seated(table)) cashOut(table, player);
                cards.remove(table.optString("id"));
                watching.values().remove(table.optString("id"));
                server.changed();
                return put(put(snapshot(call.account), "deletedRoomId", table.optString("id")), "deletionReceipt", json("roomId", table.optString("id"),
                        "version", call.n("version", table.optLong("version")), "requestId", call.requestId(), "archivedAt", Instant.now().toString()));
            case "action":
                return act(call, table, me);
            default:
                throw call.fail(404, "NOT_FOUND", "Acción de mesa desconocida.");
        }
        games.bump(table);
        return snapshot(call.account);
    }

    private void leave(JSONObject table, JSONObject player) {
        cashOut(table, player);
        if (!table.optString("phase").matches("betting|draw")) deal(table);
    }

    private void cashOut(JSONObject table, JSONObject player) {
        server.accounts.get(player.optString("userId")).balance += player.optLong("chips");
        Games.unseat(table, player.optString("userId"));
    }

    /** Starts the next hand when two players have chips; otherwise the table waits. */
    private void deal(JSONObject table) {
        for (JSONObject player : seated(table)) if (player.optBoolean("leaving")) cashOut(table, player);
        List<JSONObject> funded = new ArrayList<>();
        for (JSONObject player : seated(table)) {
            put(put(put(put(put(put(player, "bet", 0), "totalBet", 0), "allIn", false), "acted", false), "shown", null), "hole", new JSONArray());
            put(player, "folded", player.optLong("chips") < 1);
            if (player.optLong("chips") > 0) funded.add(player);
        }
        put(put(put(put(put(table, "board", new JSONArray()), "pot", 0), "currentBet", 0), "street", 0), "result", null);
        put(put(table, "turnPlayerId", null), "dealerId", null);
        table.remove("deck");
        // A waiting table with two players starts at initialStartAt: at once, unless the stand-in delays the start.
        if (funded.size() < 2) table.remove("initialStartAt");
        else if ("waiting".equals(table.optString("phase")) && table.optLong("initialStartAt") == 0) put(table, "initialStartAt", Call.now() + server.cardStart);
        if (funded.size() < 2 || Call.now() < table.optLong("initialStartAt")) {
            put(table, "phase", "waiting");
            games.bump(table);
            return;
        }
        table.remove("initialStartAt");
        List<JSONObject> deck = new ArrayList<>();
        for (String rank : RANKS) for (String suit : SUITS) if (v2(table) || !"2".equals(rank)) deck.add(json("rank", rank, "suit", suit, "id", rank + suit));
        Collections.shuffle(deck);
        if (v2(table)) table.optJSONArray("board").put(deck.remove(0));
        for (JSONObject player : funded) {
            for (int index = 0; index < privateCards(table); index++) player.optJSONArray("hole").put(deck.remove(0));
            put(player, "openingChips", player.optLong("chips"));
        }
        put(put(put(put(table, "deck", Call.array(deck)), "phase", "betting"), "handNumber", table.optLong("handNumber") + 1), "startedAt", Call.now());
        put(put(table, "events", new JSONArray()), "dealerId", funded.get(0).optString("userId"));
        event(table, json("type", "hand-start"));
        turn(table, next(table, -1).optString("userId"));
        games.bump(table);
    }

    private static void event(JSONObject table, JSONObject event) {
        JSONArray events = table.optJSONArray("events");
        events.put(put(put(put(event, "id", events.length() + 1), "at", Call.now()), "handNumber", table.optLong("handNumber")));
    }

    private static List<JSONObject> live(JSONObject table) {
        List<JSONObject> live = new ArrayList<>();
        for (JSONObject player : seated(table)) if (!player.optBoolean("folded")) live.add(player);
        return live;
    }

    /** The next player after the seat who still has to act in this betting round, or null. */
    private static JSONObject next(JSONObject table, int after) {
        List<JSONObject> order = seated(table);
        for (int step = 1; step <= 6; step++) for (JSONObject player : order)
            if (player.optInt("seat") == (after + step + 6) % 6 && !player.optBoolean("folded") && !player.optBoolean("allIn")
                    && (!player.optBoolean("acted") || player.optLong("bet") < table.optLong("currentBet"))) return player;
        return null;
    }

    private JSONObject act(Call call, JSONObject table, JSONObject me) {
        if (me == null) throw call.fail(409, "NOT_SEATED", "No estás sentado en esta mesa.");
        String type = call.s("type");
        if ("show".equals(type)) {
            if (!"finished".equals(table.optString("phase")) || call.n("handNumber", -1) != table.optLong("handNumber")
                    || !me.optBoolean("folded") || me.optJSONArray("hole").length() == 0)
                throw call.fail(409, "SHOW_UNAVAILABLE", "Ya no puedes mostrar las cartas de esa mano.");
            JSONArray indices = new JSONArray(), asked = call.body.optJSONArray("indices");
            if (v2(table) && (asked == null || asked.length() == 0)) throw call.fail(400, "SHOW_CARDS_REQUIRED", "Elige las cartas que enseñas.");
            for (int index = 0; index < me.optJSONArray("hole").length(); index++) if (!v2(table) || has(asked, index)) indices.put(index);
            put(me, "shown", indices);
            games.bump(table);
            return put(put(snapshot(call.account), "shownHandId", table.optString("id") + ":" + table.optLong("handNumber")), "revealRevision", table.optLong("version"));
        }
        if (!table.optString("phase").equals("draw".equals(type) ? "draw" : "betting") || !call.actor().equals(table.optString("turnPlayerId")))
            throw call.fail(409, "NOT_YOUR_TURN", "No es tu turno.");
        if (call.n("handNumber", -1) != table.optLong("handNumber")) throw call.fail(409, "HAND_CHANGED", "La mano cambió. Vuelve a intentarlo.");
        if ("draw".equals(type)) return draw(call, table, me);
        long toCall = table.optLong("currentBet") - me.optLong("bet"), paid = 0;
        if ("fold".equals(type)) put(me, "folded", true);
        else if ("check".equals(type) && toCall > 0) throw call.fail(409, "BET_TO_CALL", "Hay una apuesta que igualar.");
        else if ("call".equals(type) && toCall > 0) paid = pay(table, me, Math.min(toCall, me.optLong("chips")));
        else if ("raise".equals(type)) {
            long to = Math.min(call.n("amount", 0), me.optLong("chips") + me.optLong("bet"));
            if (to <= table.optLong("currentBet")) throw call.fail(409, "RAISE_TOO_SMALL", "La subida debe superar la apuesta actual.");
            paid = pay(table, me, to - me.optLong("bet"));
            put(table, "currentBet", to);
            for (JSONObject player : seated(table)) put(player, "acted", false);
        } else if (!"check".equals(type)) throw call.fail(409, "ACTION_UNAVAILABLE", "Esa acción no está disponible ahora.");
        put(spend(table, me), "acted", true);
        event(table, json("type", "action", "playerId", me.optString("userId"), "seat", me.optInt("seat"), "action", type, "amount", paid));
        advance(table);
        games.bump(table);
        return json("tableReceipt", 1, "requestId", call.requestId());
    }

    private static boolean has(JSONArray values, int value) {
        for (int index = 0; values != null && index < values.length(); index++) if (values.optInt(index, -1) == value) return true;
        return false;
    }

    /** A draw: the chosen cards (at most two, named by index and id) are replaced from the deck; the last drawer reopens the betting. */
    private JSONObject draw(Call call, JSONObject table, JSONObject me) {
        JSONArray indices = call.body.optJSONArray("indices"), ids = call.body.optJSONArray("cardIds"), hole = me.optJSONArray("hole");
        JSONObject draw = table.optJSONObject("draw");
        if (indices == null || ids == null || indices.length() != ids.length() || indices.length() > draw.optInt("maxCards"))
            throw call.fail(400, "INVALID_DRAW", "Elige hasta " + draw.optInt("maxCards") + " cartas para cambiar.");
        for (int index = 0; index < indices.length(); index++) {
            JSONObject card = hole.optJSONObject(indices.optInt(index, -1));
            if (card == null || !card.optString("id").equals(ids.optString(index))) throw call.fail(409, "CARDS_CHANGED", "Las cartas cambiaron.");
        }
        for (int index = 0; index < indices.length(); index++)
            try { hole.put(indices.optInt(index), table.optJSONArray("deck").remove(0)); } catch (org.json.JSONException error) { throw new IllegalStateException(error); }
        spend(table, me);
        event(table, json("type", "draw-choice", "playerId", me.optString("userId"), "round", draw.optInt("round"), "count", indices.length()));
        draw.optJSONArray("pendingPlayerIds").remove(0);
        draw.optJSONArray("completedPlayerIds").put(me.optString("userId"));
        if (draw.optJSONArray("pendingPlayerIds").length() > 0) turn(table, draw.optJSONArray("pendingPlayerIds").optString(0));
        else {
            put(put(table, "phase", "betting"), "draw", null);
            JSONObject next = next(table, -1);
            if (next == null) advance(table); else turn(table, next.optString("userId"));
        }
        games.bump(table);
        return json("tableReceipt", 1, "requestId", call.requestId());
    }

    private static long pay(JSONObject table, JSONObject player, long amount) {
        put(put(player, "chips", player.optLong("chips") - amount), "bet", player.optLong("bet") + amount);
        put(player, "totalBet", player.optLong("totalBet") + amount);
        if (player.optLong("chips") == 0) put(player, "allIn", true);
        put(table, "pot", table.optLong("pot") + amount);
        return amount;
    }

    /** Moves the turn on; a closed betting round shows the next board card or ends the hand. */
    private void advance(JSONObject table) {
        if (live(table).size() == 1) { finish(table, "fold"); return; }
        JSONObject current = Games.player(table, table.optString("turnPlayerId"));
        int after = current == null ? -1 : current.optInt("seat");
        for (JSONObject next = next(table, after); next == null; next = next(table, -1)) {
            for (JSONObject player : seated(table)) put(put(player, "bet", 0), "acted", false);
            put(table, "currentBet", 0);
            JSONArray board = table.optJSONArray("board");
            if (v2(table)) {
                // Rules v2: the board fills after the first betting round; a draw round follows the first two.
                int street = table.optInt("street");
                if (street >= 3) { finish(table, "showdown"); return; }
                while (board.length() < 3) board.put(table.optJSONArray("deck").remove(0));
                put(table, "street", street + 1);
                if (street < 2) {
                    JSONArray pending = new JSONArray();
                    for (JSONObject player : live(table)) pending.put(player.optString("userId"));
                    put(put(table, "phase", "draw"), "draw", json("round", street, "maxCards", 2, "pendingPlayerIds", pending, "completedPlayerIds", new JSONArray()));
                    turn(table, pending.optString(0));
                    return;
                }
                after = -1;
                continue;
            }
            if (board.length() >= communityCards(table)) { finish(table, "showdown"); return; }
            JSONObject card = (JSONObject) table.optJSONArray("deck").remove(0);
            board.put(card);
            put(table, "street", board.length());
            event(table, json("type", "board-reveal", "street", board.length(), "cardId", card.optString("id")));
            after = -1;
        }
        turn(table, next(table, after).optString("userId"));
    }

    /** Hands the turn on: its regular time, then the player's reserve (turnGraceRemainingMs). */
    private void turn(JSONObject table, String playerId) {
        long regular = Call.now() + server.cardTurn;
        put(put(put(put(table, "turnPlayerId", playerId), "turnStartedAt", Call.now()), "regularTurnDeadlineAt", regular),
                "turnDeadlineAt", regular + Games.player(table, playerId).optLong("turnGraceRemainingMs"));
    }

    /** The time the player took past the regular turn time comes off the reserve. */
    private static JSONObject spend(JSONObject table, JSONObject player) {
        long spent = Math.max(0, Call.now() - table.optLong("regularTurnDeadlineAt"));
        return put(player, "turnGraceRemainingMs", Math.max(0, player.optLong("turnGraceRemainingMs") - spent));
    }

    private static int score(JSONObject player, JSONArray board) {
        int score = 0;
        for (JSONArray cards : new JSONArray[] {player.optJSONArray("hole"), board}) for (int index = 0; index < cards.length(); index++) {
            String rank = cards.optJSONObject(index).optString("rank");
            score += "A".equals(rank) ? 14 : "A34567JQK".indexOf(rank) + 2 + ("JQK".contains(rank) ? 3 : 0);
        }
        return score;
    }

    /** The pot goes to the last player left, or at showdown to the highest sum of ranks (first by seat on a tie). */
    private void finish(JSONObject table, String reason) {
        JSONObject winner = null;
        for (JSONObject player : live(table))
            if (winner == null || score(player, table.optJSONArray("board")) > score(winner, table.optJSONArray("board"))) winner = player;
        long pot = table.optLong("pot");
        put(winner, "chips", winner.optLong("chips") + pot);
        event(table, json("type", "finish"));
        JSONArray winners = new JSONArray().put(json("playerId", winner.optString("userId"), "name", winner.optString("username"), "amount", pot));
        put(table, "result", json("reason", reason, "text", "Gana " + winner.optString("username"), "winners", winners, "refunds", new JSONArray()));
        put(put(put(table, "phase", "finished"), "turnPlayerId", null), "resultExpiresAt", Call.now() + RESULT_MS);
        JSONArray players = new JSONArray();
        for (JSONObject player : seated(table)) if (player.optJSONArray("hole").length() > 0)
            players.put(json("id", player.optString("userId"), "name", player.optString("username"), "seat", player.optInt("seat"),
                    "openingChips", player.optLong("openingChips"), "closingChips", player.optLong("chips"), "contribution", player.optLong("totalBet"),
                    "cards", player.optJSONArray("hole"), "folded", player.optBoolean("folded")));
        hands.computeIfAbsent(table.optString("id"), key -> new ArrayList<>()).add(0, json("roomId", table.optString("id"), "roomName", table.optString("name"),
                "variant", table.optString("variant"), "handNumber", table.optLong("handNumber"), "startedAt", table.optLong("startedAt"),
                "finishedAt", Call.now(), "reason", reason, "grossPot", pot, "board", table.optJSONArray("board"), "players", players,
                "events", table.optJSONArray("events"), "winners", winners, "refunds", new JSONArray(), "traceComplete", true));
    }

    /** GET /api/game/hands?roomId=: the table's finished hands, newest first, others' cards hidden unless shown down. */
    private JSONObject hands(Call call) {
        JSONArray list = new JSONArray();
        for (JSONObject hand : hands.getOrDefault(call.q("roomId"), List.of())) {
            JSONObject copy = Call.copy(hand);
            JSONArray players = copy.optJSONArray("players");
            for (int index = 0; index < players.length(); index++) {
                JSONObject player = players.optJSONObject(index);
                if (player.optString("id").equals(call.actor()) || "showdown".equals(hand.optString("reason")) && !player.optBoolean("folded")) continue;
                JSONArray hidden = new JSONArray();
                for (int card = 0; card < player.optJSONArray("cards").length(); card++) hidden.put(JSONObject.NULL);
                put(player, "cards", hidden);
            }
            list.put(copy);
        }
        return json("hands", list);
    }
}
