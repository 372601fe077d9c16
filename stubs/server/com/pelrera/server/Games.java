/*
 * Keeps every game's tables in memory as JSON documents, one insertion-ordered map per game, and
 * answers the lobby, table, write, admin, PIN and seating-queue routes that register binds on the
 * server. Most writes find the table by roomId and check the caller's seat, PIN or version before
 * changing the document. bump then raises the table's version and reports the change to the
 * server, before the receipt and a fresh view go back. Views copy the table and drop its PIN. The
 * seating map holds one entry per account in arrival order, and seatQueued seats waiting players
 * at a chess table while a colour is free, charges the stake and starts a full table, with
 * renumber keeping the waiting positions consecutive.
 */
package com.pelrera.server;

import static com.pelrera.server.Call.json;
import static com.pelrera.server.Call.put;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the game server (not the real one): the tables of every game, kept in memory.
 * Seats, versions, receipts and documents only; no game rules.
 */
final class Games {
    private static final String START = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";
    private static final String[] DOMINO_MODES = {"double-nine", "double-six", "pintintin", "longana"};
    private static final String[] CARD_MODES = {"trio-par", "tres-dos", "tres-tres"};
    private final StandInServer server;
    private final Map<String, JSONObject> domino = new LinkedHashMap<>(), chess = new LinkedHashMap<>(),
            cards = new LinkedHashMap<>(), baccarat = new LinkedHashMap<>(), practice = new LinkedHashMap<>();
    private final Set<String> unlocked = new HashSet<>();
    private final Map<String, JSONObject> results = new HashMap<>(), seating = new LinkedHashMap<>();
    /** Each ended chess match as its table stood at the end, by matchId: what the delayed view replays. */
    private final Map<String, JSONObject> ended = new HashMap<>();
    private final Map<String, List<JSONObject>> history = new HashMap<>();
    private final Map<String, Long> orderVersions = new HashMap<>();
    private final JSONObject settings = json("percent", 5, "turnSeconds", 30);

    private final Baccarat shared;

    Games(StandInServer server) { this.server = server; shared = new Baccarat(server, baccarat, unlocked, results, orderVersions, seating); }

    void register() {
        server.get("/api/game/lobby-status", this::lobbyStatus);
        server.post("/api/table-pin/unlock", this::unlock);
        for (String game : new String[] {"chess", "domino", "baccarat"})
            server.get("/api/" + game + "/last-result", call -> json("game", game, "roomId", call.q("roomId"),
                    "result", results.get(game + ":" + call.q("roomId"))));
        server.get("/api/table-seating", call -> json("entry", seating.get(call.actor())));
        server.post("/api/table-seating", this::queue);
        server.post("/api/table-seating/cancel", this::leaveQueue);
        // Domino
        server.get("/api/domino/tables", call -> {
            JSONArray views = new JSONArray();
            String mine = "";
            // Union administrators make, edit and order the union's tables (the role as /api/union tells it).
            boolean admin = ((JSONObject) server.routes.get("GET /api/union").answer(new Call("GET", "/api/union", Map.of(), null, call.account))).optBoolean("isUnionAdmin");
            for (JSONObject table : domino.values()) {
                views.put(put(dominoView(table, call.actor()), "canReorder", admin));
                if (player(table, call.actor()) != null) mine = table.optString("id");
            }
            return json("enabled", true, "tables", views, "myRoomId", mine, "walletBalance", call.account.balance, "serverNow", Call.now(),
                    "canCreateUnion", admin, "tableRules", json("buyIn", true, "unlimitedBuyIn", true, "maxBuyIn", 1_000_000),
                    "tableOrderVersions", json("domino", json("permanent", orderVersions.getOrDefault("domino permanent", 0L),
                            "temporary", orderVersions.getOrDefault("domino temporary", 0L))));
        });
        server.get("/api/domino/table", call -> dominoState(find(call, domino), call.account));
        server.post("/api/domino/*", this::dominoWrite);
        // Chess
        server.get("/api/chess/tables", call -> {
            JSONArray views = new JSONArray();
            for (JSONObject table : chess.values()) views.put(chessView(table, call.actor()));
            return json("tables", views, "serverNow", Call.now());
        });
        server.get("/api/chess/table", call -> chessState(find(call, chess), call.account));
        server.post("/api/chess/presence", call -> chessState(find(call, chess), call.account));
        server.get("/api/chess/spectate", call -> spectate(call, find(call, chess), call.q("matchId")));
        server.get("/api/chess/history", call -> json("history", Call.array(history.getOrDefault(call.q("roomId"), List.of()))));
        server.post("/api/chess/*", this::chessWrite);
        // Card tables
        new Cards(server, this, cards).register();
        server.post("/api/game/admin/tables", this::adminTables);
        server.post("/api/game/admin/table-order", this::tableOrder);
        server.get("/api/game/admin/settings", call -> json("settings", Call.copy(settings)));
        server.post("/api/game/admin/settings", call -> {
            if (!(call.body.opt("percent") instanceof Number)) throw call.fail(400, "INVALID_SETTINGS", "Indica el porcentaje.");
            put(settings, "percent", call.body.opt("percent"));
            if (call.body.opt("turnSeconds") instanceof Number) put(settings, "turnSeconds", call.body.opt("turnSeconds"));
            return json("settings", Call.copy(settings), "idempotent", false);
        });
        shared.register();
        // Practice
        server.get("/api/practice/tables", call -> {
            JSONArray views = new JSONArray();
            for (JSONObject table : practice.values())
                if (table.optString("kind").equals(call.query.getOrDefault("kind", table.optString("kind")))) views.put(Practice.view(table, call.actor()));
            return json("canCreate", true, "tables", views);
        });
        server.get("/api/practice/table", call -> json("table", Practice.view(find(call, practice), call.actor()), "serverNow", Call.now()));
        server.post("/api/practice/*", this::practiceWrite);
    }

    // ---- shared table helpers ----

    static JSONObject find(Call call, Map<String, JSONObject> tables) {
        String roomId = call.post() ? call.s("roomId") : call.q("roomId");
        JSONObject table = tables.get(roomId);
        if (table == null) throw call.fail(404, "TABLE_NOT_FOUND", "La mesa ya no existe.");
        return table;
    }

    static JSONObject player(JSONObject table, String actor) {
        JSONArray players = table.optJSONArray("players");
        for (int i = 0; i < players.length(); i++)
            if (actor.equals(players.optJSONObject(i).optString("userId"))) return players.optJSONObject(i);
        return null;
    }

    static boolean taken(JSONObject table, String key, Object seat) {
        JSONArray players = table.optJSONArray("players");
        for (int i = 0; i < players.length(); i++) if (String.valueOf(seat).equals(players.optJSONObject(i).optString(key))) return true;
        return false;
    }

    /** Seats the caller at the asked seat, or at the first free one of the given seats. */
    JSONObject sit(Call call, JSONObject table, String key, Object asked, Object... seats) {
        JSONObject seated = player(table, call.actor());
        if (seated != null) return seated;
        if (table.has("tablePin") && !unlocked.contains(call.actor() + " " + table.optString("id"))
                && !table.optString("tablePin").equals(call.s("tablePin")))
            throw call.fail(403, "TABLE_PIN_REQUIRED", "Esta mesa pide un PIN.");
        Object seat = null;
        for (Object candidate : seats)
            if ((asked == null || String.valueOf(asked).equals(String.valueOf(candidate))) && !taken(table, key, candidate)) { seat = candidate; break; }
        if (seat == null) throw call.fail(409, "TABLE_FULL", "Ese puesto ya no está libre.");
        JSONObject player = json("userId", call.actor(), "username", call.account.username, key, seat, "seatOccupancyId", Call.uuid());
        table.optJSONArray("players").put(player);
        return player;
    }

    static boolean unseat(JSONObject table, String actor) {
        JSONArray players = table.optJSONArray("players");
        for (int i = 0; i < players.length(); i++)
            if (actor.equals(players.optJSONObject(i).optString("userId"))) { players.remove(i); return true; }
        return false;
    }

    JSONObject bump(JSONObject table) {
        put(table, "version", table.optLong("version") + 1);
        server.changed();
        return table;
    }

    JSONObject created(Call call, Map<String, JSONObject> tables, String name, String... keys) {
        JSONObject table = json("id", Call.uuid(), "version", 1, "name", call.body.optString("name", name + " de " + call.account.username),
                "createdBy", call.actor(), "createdAt", Call.now(), "players", new JSONArray());
        for (String key : keys) if (call.body.has(key)) put(table, key, call.body.opt(key));
        if (!call.s("tablePin").isEmpty()) put(table, "tablePin", call.s("tablePin"));
        tables.put(table.optString("id"), table);
        server.changed();
        return table;
    }

    /** The table as a viewer may see it: no PIN, but whether one is asked for. */
    private static JSONObject view(JSONObject table, String actor) {
        JSONObject view = Call.copy(table);
        view.remove("tablePin");
        JSONObject mine = player(table, actor);
        return put(put(put(view, "requiresPin", table.has("tablePin")), "seated", table.optJSONArray("players").length()),
                "yourSeat", mine == null ? -1 : mine.optInt("seat", -1));
    }

    private static int capacity(JSONObject table) { return table.optInt("capacity", 4); }

    private static Object[] seats(int count) {
        Object[] seats = new Object[count];
        for (int i = 0; i < count; i++) seats[i] = i;
        return seats;
    }

    private JSONObject unlock(Call call) {
        Map<String, JSONObject> tables = Map.of("domino", domino, "chess", chess, "cards", cards, "baccarat", baccarat)
                .getOrDefault(call.s("game"), practice);
        JSONObject table = tables.get(call.s("roomId"));
        if (table == null) throw call.fail(404, "TABLE_NOT_FOUND", "La mesa ya no existe.");
        if (table.has("tablePin") && !table.optString("tablePin").equals(call.s("pin")))
            throw call.fail(403, "TABLE_PIN_REQUIRED", "El PIN no es correcto.");
        unlocked.add(call.actor() + " " + call.s("roomId"));
        return json("unlocked", true, "game", call.s("game"), "roomId", call.s("roomId"));
    }

    // ---- lobby status and the table stream ----

    private JSONObject lobbyStatus(Call call) {
        JSONObject dominoCounts = new JSONObject(), cardCounts = new JSONObject();
        for (String mode : DOMINO_MODES) put(dominoCounts, mode, 0);
        for (String mode : CARD_MODES) put(cardCounts, mode, 0);
        JSONArray seats = new JSONArray();
        int chessCount = 0, baccaratCount = 0;
        for (JSONObject table : domino.values()) {
            String mode = dominoMode(table);
            if (table.optJSONArray("players").length() > 0) put(dominoCounts, mode, dominoCounts.optInt(mode) + 1);
            seat(seats, "domino", mode, table, call.actor());
        }
        for (JSONObject table : cards.values()) {
            String mode = table.optString("variant", "trio-par");
            if (table.optJSONArray("players").length() > 0) put(cardCounts, mode, cardCounts.optInt(mode) + 1);
            seat(seats, "cards", mode, table, call.actor());
        }
        for (JSONObject table : chess.values()) {
            if (table.optJSONArray("players").length() > 0) chessCount++;
            seat(seats, "chess", "chess", table, call.actor());
        }
        for (JSONObject table : baccarat.values()) {
            if (table.optJSONArray("players").length() > 0) baccaratCount++;
            seat(seats, "baccarat", "baccarat", table, call.actor());
        }
        return json("version", 1, "serverNow", Call.now(), "seats", seats, "counts",
                json("chess", chessCount, "baccarat", baccaratCount, "cards", cardCounts, "domino", dominoCounts));
    }

    private static void seat(JSONArray seats, String game, String mode, JSONObject table, String actor) {
        JSONObject mine = player(table, actor);
        if (mine != null) seats.put(json("game", game, "mode", mode, "roomId", table.optString("id"),
                "seatOccupancyId", mine.optString("seatOccupancyId"), "turnKey", null, "deadlineAt", null));
    }

    private static String dominoMode(JSONObject table) {
        String variant = table.optString("variant");
        for (String mode : DOMINO_MODES) if (mode.equals(variant)) return mode;
        return table.optInt("maxPip", 9) == 6 ? "double-six" : "double-nine";
    }

    /** The document a table stream carries: the answer of the game's read route. */
    JSONObject streamState(Map<String, String> query, StandInServer.Account account) {
        String game = query.getOrDefault("game", ""), roomId = query.getOrDefault("roomId", "");
        Call call = new Call("GET", "/api/native/table-stream", query, null, account);
        if ("baccarat".equals(game)) return shared.state(query.getOrDefault("clubId", ""), roomId, account);
        if ("domino".equals(game)) return dominoState(find(call, domino), account);
        if (!"chess".equals(game)) throw call.fail(404, "STREAM_UNAVAILABLE", "Ese juego no tiene flujo de mesa.");
        if (!"1".equals(query.get("spectator"))) return chessState(find(call, chess), account);
        JSONObject state = spectate(call, find(call, chess), query.getOrDefault("matchId", ""));
        // A spectator stream keeps to the match of its first frame, as the panel expects.
        if (query.getOrDefault("matchId", "").isEmpty() && !state.optJSONObject("spectator").isNull("matchId"))
            query.put("matchId", state.optJSONObject("spectator").optString("matchId"));
        return state;
    }

    // ---- domino ----

    private JSONObject dominoView(JSONObject table, String actor) {
        if (DominoHand.expire(table)) bump(table);
        JSONObject view = view(table, actor);
        boolean free = table.optJSONArray("players").length() < capacity(table);
        put(put(view, "canJoin", free && player(table, actor) == null), "count", table.optJSONArray("players").length());
        DominoHand.show(table, put(view, "serverNow", Call.now()), actor);
        return put(put(view, "canEdit", actor.equals(table.optString("createdBy"))), "canDelete", actor.equals(table.optString("createdBy")));
    }

    private JSONObject dominoState(JSONObject table, StandInServer.Account account) {
        return json("table", dominoView(table, account.id), "walletBalance", account.balance, "serverNow", Call.now());
    }

    private JSONObject dominoWrite(Call call) throws Exception {
        String action = call.path.substring("/api/domino/".length());
        JSONObject table;
        if ("create".equals(action)) {
            table = created(call, domino, "Mesa", "stake", "passFee", "capacity", "maxPip", "handSize", "variant", "kind", "stackMode",
                    "minBuyIn", "maxBuyIn", "unlimitedBuyIn", "turnSeconds", "temporary");
            // Only the two variants with their own rules travel as "variant"; the others are told by maxPip.
            String variant = table.optString("variant");
            if ("double-six".equals(variant) && !table.has("maxPip")) put(table, "maxPip", 6);
            if (!variant.matches("pintintin|longana")) table.remove("variant");
            else if (!table.has("handSize")) put(put(table, "maxPip", "pintintin".equals(variant) ? 6 : 9), "handSize", "pintintin".equals(variant) ? 5 : 6);
            put(table, "roundNumber", 0);
            // Made empty: the player sits with a separate join (DominoOnline).
            if (!table.has("kind")) put(table, "kind", "matchmaking");
        } else {
            table = find(call, domino);
            boolean owner = call.actor().equals(table.optString("createdBy"));
            switch (action) {
                case "join":
                    sit(call, table, "seat", call.body.opt("seat") instanceof Number ? call.body.opt("seat") : null, seats(capacity(table)));
                    break;
                case "leave": case "stand":
                    if (!unseat(table, call.actor())) throw call.fail(409, "NOT_SEATED", "No estás sentado en esta mesa.");
                    DominoHand.left(table);
                    break;
                case "play": case "pass":
                    if (player(table, call.actor()) == null) throw call.fail(409, "NOT_SEATED", "No estás sentado en esta mesa.");
                    if ("play".equals(action)) DominoHand.play(call, table, player(table, call.actor()));
                    else DominoHand.pass(call, table, player(table, call.actor()));
                    break;
                case "resume":
                    if (player(table, call.actor()) == null) throw call.fail(409, "NOT_SEATED", "No estás sentado en esta mesa.");
                    put(table, "lastMove", json("seat", player(table, call.actor()).optInt("seat"), "action", action,
                            "tile", call.body.opt("tile"), "end", call.body.opt("end")));
                    player(table, call.actor()).remove("away");
                    break;
                case "new":
                    DominoHand.deal(call, table);
                    break;
                case "edit": case "delete":
                    if (!owner) throw call.fail(403, "TABLE_FORBIDDEN", "Sólo quien creó la mesa puede cambiarla.");
                    if (call.n("version", -1) != table.optLong("version")) throw call.fail(409, "TABLE_VERSION_CHANGED", "La mesa cambió. Vuelve a abrirla.");
                    if ("delete".equals(action)) {
                        domino.remove(table.optString("id"));
                        server.changed();
                        return json("receipt", json("action", action, "roomId", table.optString("id"), "requestId", call.requestId(),
                                "version", table.optLong("version")), "duplicate", false);
                    }
                    for (String key : new String[] {"name", "stake", "passFee", "turnSeconds", "minBuyIn", "maxBuyIn"})
                        if (call.body.has(key)) put(table, key, call.body.opt(key));
                    break;
                default:
                    throw call.fail(404, "NOT_FOUND", "Acción de dominó desconocida.");
            }
            if (DominoHand.record(table) != null) results.put("domino:" + table.optString("id"), DominoHand.record(table));
            bump(table);
        }
        return json("receipt", json("action", action, "roomId", table.optString("id"), "requestId", call.requestId(),
                "version", table.optLong("version")), "duplicate", false, "table", dominoView(table, call.actor()),
                "walletBalance", call.account.balance);
    }

    // ---- chess ----

    private static JSONObject chessView(JSONObject table, String actor) {
        return Chess.view(view(table, actor), player(table, actor));
    }

    private JSONObject chessState(JSONObject table, StandInServer.Account account) {
        return json("table", chessView(table, account.id), "walletBalance", account.balance, "serverNow", Call.now(),
                "usesAgentPlayWallet", Chess.agent(server, account));
    }

    /** The asked match (else the table's current one) as a spectator sees it; complete once it ended. */
    private JSONObject spectate(Call call, JSONObject table, String matchId) {
        String asked = matchId.isEmpty() ? String.valueOf(table.opt("matchId")) : matchId;
        JSONObject match = ended.containsKey(asked) ? ended.get(asked) : matchId.isEmpty() || asked.equals(table.optString("matchId")) ? table : null;
        if (match == null || !match.optString("id").equals(table.optString("id"))) throw call.fail(404, "MATCH_NOT_FOUND", "Esa partida no es de esta mesa.");
        JSONObject view = put(chessView(match, ""), "actions", new JSONObject());
        return json("table", view, "serverNow", Call.now(), "spectator", json("matchId", view.opt("matchId"), "delayMs", 60000,
                "complete", ended.containsKey(asked), "waitingForMoves", view.optJSONArray("moves").length() == 0, "voiceCurrent", false));
    }

    private JSONObject chessTable(Call call) {
        JSONObject table = created(call, chess, "Ajedrez", "stake", "timeControl", "temporary");
        put(put(put(table, "position", json("fen", START)), "phase", "waiting"), "matchId", null);
        put(put(table, "moves", new JSONArray()), "timeControl", call.body.has("clock") ? call.body.optJSONObject("clock") : json("initialSeconds", 600));
        return put(table, "clock", json("activeColor", "", "whiteMs", table.optJSONObject("timeControl").optLong("initialSeconds") * 1000,
                "blackMs", table.optJSONObject("timeControl").optLong("initialSeconds") * 1000));
    }

    /** Ends the match in play, if any, and keeps it in the room's history and last result. */
    private void endMatch(JSONObject table, String outcome, String winner) {
        if (!"playing".equals(table.optString("phase"))) return;
        JSONObject seat = winner == null ? null : player(table, winner);
        Chess.finish(table, seat == null ? null : seat.optString("color"), server.accounts);
        JSONObject result = json("id", table.optString("matchId"), "outcome", seat == null ? "tie" : "ended", "reason", outcome,
                "winners", seat == null ? new JSONArray() : Call.array(List.of(seat.optString("username"))), "endedAt", Call.now());
        List<JSONObject> matches = history.computeIfAbsent(table.optString("id"), key -> new ArrayList<>());
        matches.add(0, json("id", table.optString("matchId"), "number", matches.size() + 1, "result", table.opt("result"),
                "moves", table.opt("moves")));
        results.put("chess:" + table.optString("id"), result);
        ended.put(table.optString("matchId"), Call.copy(table));
        // Whoever asked to stand after the match leaves now; a freed colour goes to the seat queue.
        List<String> leaving = new ArrayList<>();
        for (int i = 0; i < table.optJSONArray("players").length(); i++)
            if (table.optJSONArray("players").optJSONObject(i).optBoolean("standAfterHand")) leaving.add(table.optJSONArray("players").optJSONObject(i).optString("userId"));
        for (String userId : leaving) {
            unseat(table, userId);
            Chess.vacated(table, server.accounts.get(userId), server.accounts);
        }
        if (!leaving.isEmpty()) seatQueued(table);
    }

    private JSONObject chessWrite(Call call) {
        String action = call.path.substring("/api/chess/".length());
        JSONObject table, receipt = json("action", action, "requestId", call.requestId());
        if ("create".equals(action)) {
            Chess.afford(call, call.body);
            table = chessTable(call);
            sit(call, table, "color", call.body.optString("color", "w"), "w", "b");
            call.account.balance -= table.optLong("stake");
        } else {
            table = find(call, chess);
            JSONObject mine = player(table, call.actor());
            String other = mine == null ? null : "w".equals(mine.optString("color")) ? "b" : "w";
            String otherPlayer = null;
            for (int i = 0; other != null && i < table.optJSONArray("players").length(); i++)
                if (other.equals(table.optJSONArray("players").optJSONObject(i).optString("color")))
                    otherPlayer = table.optJSONArray("players").optJSONObject(i).optString("userId");
            if (!"join".equals(action) && !"search".equals(action) && mine == null)
                throw call.fail(409, "NOT_SEATED", "No estás sentado en esta mesa.");
            switch (action) {
                case "join":
                    put(receipt, "color", sit(call, Chess.afford(call, table), "color", call.body.has("color") ? call.s("color") : null, "w", "b").optString("color"));
                    call.account.balance -= table.optLong("stake");
                    break;
                case "stand": case "leave":
                    if ("stand".equals(action) && call.n("version", -1) != table.optLong("version"))
                        throw call.fail(409, "TABLE_VERSION_CHANGED", "La mesa cambió. Vuelve a intentarlo.");
                    // A stand with timing is scheduled for the end of the match ("afterHand") or called off ("cancel").
                    if ("stand".equals(action) && call.body.has("timing") && ("playing".equals(table.optString("phase")) || "cancel".equals(call.s("timing")))) {
                        if ("cancel".equals(call.s("timing"))) mine.remove("standAfterHand");
                        else put(mine, "standAfterHand", true);
                        put(receipt, "timing", call.s("timing"));
                        break;
                    }
                    if ("playing".equals(table.optString("phase")))
                        throw call.fail(409, "MATCH_IN_PLAY", "La partida sigue en juego: ríndete para salir.");
                    unseat(table, call.actor());
                    Chess.vacated(table, call.account, server.accounts);
                    seatQueued(table);
                    break;
                case "move":
                    if (Chess.move(call, table, mine.optString("color"))) endMatch(table, "Rey capturado", call.actor());
                    break;
                case "resign":
                    endMatch(table, "Rendición", otherPlayer);
                    break;
                case "draw-offer":
                    put(table, "drawOfferFrom", mine.optString("color"));
                    break;
                case "draw-accept":
                    if (!other.equals(table.optString("drawOfferFrom")))
                        throw call.fail(409, "NO_DRAW_OFFER", "No hay una oferta de tablas.");
                    endMatch(table, "Tablas de mutuo acuerdo", null);
                    break;
                case "search":
                    // Seats the caller at a searching table of the same stake and clock, else opens one that waits.
                    if (mine != null && "playing".equals(table.optString("phase")))
                        throw call.fail(409, "MATCH_IN_PLAY", "La partida sigue en juego: ríndete para salir.");
                    if (mine == null || !"waiting".equals(table.optString("phase"))) Chess.afford(call, table);
                    JSONObject source = table;
                    table = null;
                    for (JSONObject candidate : chess.values())
                        if (candidate.optBoolean("searching") && candidate.optLong("stake") == source.optLong("stake")
                                && String.valueOf(candidate.opt("timeControl")).equals(String.valueOf(source.opt("timeControl")))
                                && player(candidate, call.actor()) == null)
                            table = candidate;
                    if (unseat(source, call.actor())) { Chess.vacated(source, call.account, server.accounts); seatQueued(source); bump(source); }
                    if (table == null) table = put(chessTable(new Call("POST", call.path, Map.of(), json("stake", source.opt("stake"),
                            "clock", source.opt("timeControl")), call.account)), "searching", true);
                    sit(call, table, "color", null, "w", "b");
                    call.account.balance -= table.optLong("stake");
                    put(put(receipt, "sourceRoomId", source.optString("id")), "sourceMatchId", call.body.opt("matchId"));
                    break;
                default:
                    throw call.fail(409, "MOVE_NOT_AVAILABLE", "Esa jugada no está disponible en esta mesa.");
            }
        }
        if (table.optJSONArray("players").length() == 2 && "waiting".equals(table.optString("phase"))) {
            Chess.start(table);
        }
        bump(table);
        put(put(receipt, "roomId", table.optString("id")), "version", table.optLong("version"));
        if (call.body.has("matchId") && !"search".equals(action)) put(receipt, "matchId", call.s("matchId"));
        return put(put(chessState(table, call.account), "receipt", receipt), "duplicate", false);
    }

    private JSONObject adminTables(Call call) {
        JSONObject table = null;
        for (Map<String, JSONObject> tables : List.of(cards, domino, chess, baccarat)) if (tables.containsKey(call.s("roomId"))) table = tables.get(call.s("roomId"));
        if (table == null) throw call.fail(404, "TABLE_NOT_FOUND", "La mesa ya no existe.");
        if (!call.actor().equals(table.optString("createdBy"))) throw call.fail(403, "TABLE_FORBIDDEN", "Sólo quien creó la mesa puede cambiarla.");
        if (call.n("version", -1) != table.optLong("version")) throw call.fail(409, "TABLE_VERSION_CHANGED", "La mesa cambió. Vuelve a abrirla.");
        if ("delete".equals(call.s("action"))) {
            for (Map<String, JSONObject> tables : List.of(cards, domino, chess, baccarat)) tables.remove(call.s("roomId"));
            server.changed();
        } else {
            if (call.body.has("name")) put(table, "name", call.s("name"));
            bump(table);
        }
        return json("duplicate", false, "receipt", json("requestId", call.requestId(), "action", call.s("action"), "mode", call.s("mode"),
                "roomId", call.s("roomId"), "version", table.optLong("version")));
    }

    private JSONObject tableOrder(Call call) {
        String key = call.s("mode") + " " + call.s("section");
        long version = orderVersions.getOrDefault(key, 0L);
        if (call.n("expectedVersion", -1) != version) throw call.fail(409, "ORDER_VERSION_CHANGED", "El orden de las mesas cambió. Vuelve a intentarlo.");
        orderVersions.put(key, version + 1);
        Map<String, JSONObject> listed = "baccarat".equals(call.s("mode")) ? baccarat : "domino".equals(call.s("mode")) ? domino : null;
        if (listed != null) move(listed, call.s("roomId"), call.s("anchorRoomId"), "after".equals(call.s("placement")));
        server.changed();
        JSONObject receipt = json("version", version + 1);
        for (String field : new String[] {"requestId", "mode", "section", "roomId", "anchorRoomId", "placement"}) put(receipt, field, call.body.opt(field));
        return json("orderReceipt", receipt, "duplicate", false);
    }

    /** Puts a table before or after another in its lobby's list (domino, baccarat). */
    private static void move(Map<String, JSONObject> tables, String roomId, String anchorId, boolean after) {
        JSONObject moved = tables.remove(roomId);
        if (moved == null) return;
        List<JSONObject> order = new ArrayList<>(tables.values());
        int anchor = order.indexOf(tables.get(anchorId));
        order.add(anchor < 0 ? order.size() : after ? anchor + 1 : anchor, moved);
        tables.clear();
        for (JSONObject table : order) tables.put(table.optString("id"), table);
    }

    // ---- practice ----

    private JSONObject practiceWrite(Call call) {
        String action = call.path.substring("/api/practice/".length());
        JSONObject table;
        if ("create".equals(action)) {
            table = created(call, practice, "Práctica", "kind", "capacity", "bots", "turnSeconds");
            put(put(table, "practice", true), "initialChips", 1000);
            if (!table.has("kind")) put(table, "kind", "domino");
            Practice.bots(table, table.optInt("bots"));
        } else {
            table = find(call, practice);
            JSONObject seated = player(table, call.actor());
            if (action.matches("action|new") && seated == null) throw call.fail(409, "NOT_SEATED", "No estás sentado en esta mesa.");
            switch (action) {
                case "join": sit(call, table, "seat", call.body.opt("seat") instanceof Number ? call.body.opt("seat") : null, seats(capacity(table))); break;
                case "leave": unseat(table, call.actor()); DominoHand.left(table); break;
                case "action":
                    if ("play".equals(call.s("type"))) DominoHand.play(call, table, seated);
                    else DominoHand.pass(call, table, seated);
                    break;
                case "new": DominoHand.deal(call, table); break;
                case "bots": Practice.bots(table, (int) call.n("bots", table.optInt("bots"))); break;
                case "close":
                    if (!call.actor().equals(table.optString("createdBy"))) throw call.fail(403, "TABLE_FORBIDDEN", "Sólo quien creó la mesa puede cerrarla.");
                    practice.remove(table.optString("id"));
                    break;
                default: throw call.fail(404, "NOT_FOUND", "Acción de práctica desconocida.");
            }
            DominoHand.bots(table);
            bump(table);
        }
        return json("receipt", json("requestId", call.requestId(), "action", action, "roomId", table.optString("id")),
                "table", Practice.view(table, call.actor()), "serverNow", Call.now());
    }

    // ---- table seating queue ----

    private JSONObject queue(Call call) {
        if (!call.s("game").matches("cards|domino|chess|baccarat")) throw call.fail(400, "INVALID_GAME", "Juego desconocido.");
        JSONObject sitting = Map.of("cards", cards, "domino", domino, "chess", chess, "baccarat", baccarat).get(call.s("game")).get(call.s("roomId"));
        if (sitting != null && player(sitting, call.actor()) != null) throw call.fail(409, "TABLE_SEATING_SEATED", "Ya estás sentado en esta mesa.");
        JSONObject table = "chess".equals(call.s("game")) ? Chess.afford(call, find(call, chess)) : null;
        int position = 1;
        for (JSONObject entry : seating.values())
            if ("waiting".equals(entry.optString("status")) && entry.optString("sourceRoomId").equals(call.s("roomId"))) position++;
        JSONObject entry = json("requestId", call.requestId(), "game", call.s("game"), "sourceRoomId", call.s("roomId"),
                "roomId", null, "status", "waiting", "position", position, "reason", "");
        if (call.body.has("buyIn")) put(entry, "buyIn", call.body.opt("buyIn"));
        seating.remove(call.actor());
        seating.put(call.actor(), entry);
        if (table != null) bump(seatQueued(table));
        if ("baccarat".equals(call.s("game"))) shared.seatQueued(find(call, baccarat));
        renumber(seating, call.s("roomId"));
        server.changed();
        return json("entry", Call.copy(entry));
    }

    /** Seats whoever waits for this chess table, in arrival order, while a colour is free (paying its stake); a full table starts its match. */
    private JSONObject seatQueued(JSONObject table) {
        for (Map.Entry<String, JSONObject> waiting : seating.entrySet()) {
            JSONObject entry = waiting.getValue();
            if (table.optJSONArray("players").length() > 1 || !"waiting".equals(entry.optString("status"))
                    || !entry.optString("sourceRoomId").equals(table.optString("id"))) continue;
            StandInServer.Account account = server.accounts.get(waiting.getKey());
            sit(new Call("POST", "/api/chess/join", Map.of(), null, account), table, "color", null, "w", "b");
            account.balance -= table.optLong("stake");
            put(put(put(entry, "status", "seated"), "roomId", table.optString("id")), "position", null);
        }
        if (table.optJSONArray("players").length() == 2 && "waiting".equals(table.optString("phase"))) Chess.start(table);
        renumber(seating, table.optString("id"));
        return table;
    }

    /** Numbers the entries still waiting for the room 1, 2, … in arrival order. */
    static void renumber(Map<String, JSONObject> seating, String roomId) {
        int position = 1;
        for (JSONObject entry : seating.values())
            if ("waiting".equals(entry.optString("status")) && entry.optString("sourceRoomId").equals(roomId)) put(entry, "position", position++);
    }

    private JSONObject leaveQueue(Call call) {
        JSONObject entry = seating.remove(call.actor());
        if (entry == null && !call.body.optBoolean("cancelIfMissing")) return json("entry", null);
        if (entry == null) entry = json("requestId", call.requestId(), "game", call.s("game"), "sourceRoomId", call.s("roomId"));
        server.changed();
        put(put(entry, "status", "cancelled"), "roomId", null);
        entry.remove("position");
        renumber(seating, entry.optString("sourceRoomId"));
        return json("entry", entry);
    }
}
