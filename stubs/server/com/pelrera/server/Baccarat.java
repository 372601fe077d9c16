package com.pelrera.server;

import static com.pelrera.server.Call.json;
import static com.pelrera.server.Call.put;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the game server (not the real one): the shared Bacará tables, kept in memory. A
 * table keeps its seated players and one round: the bank's offer, the parts the others accept, two
 * dealt hands (a third card on request) and a result computed from the card totals. The bank stays
 * with the incumbent; there are no timers, and the next hand starts 6 s after a result. A bank win
 * is held as the bank's prize until it collects it or keeps it for its next offer (collected by
 * itself 30 s after the result). A chair freed goes to whoever waits in the seat queue for the table.
 */
final class Baccarat {
    private static final String[][] PERMISSIONS = {{"offer", "bank-offer", "bank"}, {"cover", "coverage", "turn"},
            {"pass", "coverage", "turn"}, {"offer-cards", "bank-choice", "bank"}, {"reveal", "bank-choice", "bank"},
            {"point-draw", "point-choice", "point"}, {"point-stand", "point-choice", "point"},
            {"point-resolve", "point-choice", "point"}, {"bank-draw", "bank-draw", "bank"}, {"bank-stand", "bank-draw", "bank"},
            {"bank-keep", "finished", "bank"}, {"bank-collect", "finished", "bank"}};
    private final StandInServer server;
    private final Map<String, JSONObject> tables, results, seating;
    private final Set<String> unlocked;
    private final Map<String, Long> orderVersions;
    private final SecureRandom random = new SecureRandom();

    Baccarat(StandInServer server, Map<String, JSONObject> tables, Set<String> unlocked, Map<String, JSONObject> results,
             Map<String, Long> orderVersions, Map<String, JSONObject> seating) {
        this.server = server; this.tables = tables; this.unlocked = unlocked; this.results = results; this.orderVersions = orderVersions;
        this.seating = seating;
    }

    void register() {
        server.get("/api/baccarat/state", call -> state(call.q("clubId"), call.q("roomId"), call.account));
        server.post("/api/baccarat/*", this::write);
    }

    /** The envelope: the catalogue, and the selected room as the viewer sees it (null for the lobby or a gone table). */
    JSONObject state(String clubId, String roomId, StandInServer.Account account) {
        boolean management = "@management".equals(clubId);
        JSONArray rooms = new JSONArray();
        for (JSONObject table : tables.values()) {
            if (settle(table)) bump(table);
            boolean pin = table.has("tablePin"), open = !pin || unlocked.contains(account.id + " " + table.optString("id"));
            JSONObject row = json("game", "baccarat", "phase", table.optString("phase"), "seated", players(table).size(),
                    "canReorder", management, "canEdit", management, "canDelete", management && players(table).isEmpty(),
                    "manageBlockedReason", players(table).isEmpty() ? null : "La mesa debe estar vacía.",
                    "requiresPin", pin, "pinUnlocked", pin && open, "playerCreated", "temporary".equals(table.optString("lifetime")));
            for (String key : new String[] {"id", "name", "version", "capacity", "minBetUnits", "maxBetUnits", "lifetime", "unlimitedBet"})
                if (table.has(key)) put(row, key, table.opt(key));
            if (open) put(row, "preview", put(room(table, null), "mode", "spectator"));
            rooms.put(row);
        }
        JSONObject selected = tables.get(roomId);
        return json("baccaratVersion", 1, "denominationVersion", 2, "serverNow", Call.now(), "walletBalance", account.balance,
                "scope", json("clubId", management || clubId.isEmpty() ? null : clubId, "selectionVersion", 0), "rooms", rooms,
                "room", selected == null ? null : room(selected, account.id), "canCreate", true, "canManage", management,
                "unlimitedBetSupported", false, "tableOrderVersions", json("baccarat", json("permanent",
                        orderVersions.getOrDefault("baccarat permanent", 0L), "temporary", orderVersions.getOrDefault("baccarat temporary", 0L))));
    }

    /** One seat per chair (null when empty); what the viewer may do now under "can" and "limits". */
    private JSONObject room(JSONObject table, String viewer) {
        Object[] seats = new Object[table.optInt("capacity")];
        int yours = -1;
        Arrays.fill(seats, JSONObject.NULL);
        for (JSONObject player : players(table)) {
            StandInServer.Account account = server.accounts.get(player.optString("userId"));
            seats[player.optInt("seat")] = json("userId", account.id, "occupancyId", player.optString("seatOccupancyId"),
                    "name", account.username, "connected", true, "exitAfterHand", player.optBoolean("exitAfterHand"),
                    "reserveMs", 0, "balance", account.balance);
            if (account.id.equals(viewer)) yours = player.optInt("seat");
        }
        JSONObject round = table.optJSONObject("round"), can = json("leave", yours >= 0), limits = new JSONObject();
        put(can, "join", viewer != null && yours < 0 && players(table).size() < table.optInt("capacity"));
        for (String[] permission : PERMISSIONS)
            put(can, Pattern.compile("-(.)").matcher(permission[0]).replaceAll(dash -> dash.group(1).toUpperCase()),
                    yours >= 0 && allowed(table, yours, permission[0]));
        long carried = table.has("bankPrize") ? table.optJSONObject("bankPrize").optLong("grossUnits") : 0;
        if (Boolean.TRUE.equals(can.opt("offer")))
            put(limits, "bankOffer", json("min", table.optLong("minBetUnits"), "max", Math.max(carried, table.optLong("maxBetUnits")),
                    "suggested", Math.max(carried, table.optLong("minBetUnits"))));
        if (Boolean.TRUE.equals(can.opt("cover"))) {
            long rest = round.optLong("offeredUnits") - round.optLong("coveredUnits");
            put(limits, "cover", json("min", 1, "max", rest, "suggested", rest));
        }
        return json("id", table.optString("id"), "name", table.optString("name"), "version", table.optLong("version"),
                "capacity", table.optInt("capacity"), "phase", table.optString("phase"),
                "yourSeat", yours < 0 ? null : yours, "players", Call.array(Arrays.asList(seats)),
                "incumbentBankSeat", holder(table, table.optInt("bankSeat", -1)) == null ? null : table.opt("bankSeat"),
                "round", round == null ? null : Call.copy(round), "can", can, "limits", limits, "nextHandAt", table.opt("nextHandAt"),
                "bankPrize", table.has("bankPrize") ? Call.copy(table.optJSONObject("bankPrize")) : null,
                "requiresPin", table.has("tablePin"), "pinUnlocked", viewer != null && unlocked.contains(viewer + " " + table.optString("id")),
                "voice", viewer == null ? null : json("enabled", server.tableVoice(), "roomId", table.optString("id"), "canSpeak", yours >= 0,
                        "canListen", true, "observer", yours < 0, "seatOccupancyId", yours < 0 ? null : holder(table, yours).optString("seatOccupancyId")));
    }

    /**
     * Whether the seat may take this action: the phase names it and the seat holds its role (bank, turn or point).
     * The bank prize's seat keeps or collects a pending prize after the result, and collects a kept one before its offer.
     */
    private static boolean allowed(JSONObject table, int seat, String type) {
        JSONObject round = table.optJSONObject("round"), prize = table.optJSONObject("bankPrize");
        if (type.matches("bank-(keep|collect)"))
            return prize != null && prize.optInt("seat") == seat && ("pending".equals(prize.optString("state"))
                    ? "finished".equals(table.optString("phase")) : "bank-collect".equals(type) && table.optString("phase").matches("waiting|bank-offer"));
        for (String[] permission : PERMISSIONS)
            if (permission[0].equals(type) && round != null && permission[1].equals(table.optString("phase"))
                    && round.optInt(permission[2] + "Seat", -1) == seat)
                return !type.matches("reveal|point-resolve") || total(round.optJSONArray(type.equals("reveal") ? "bankCards" : "pointCards")) >= 8;
        return false;
    }

    private JSONObject write(Call call) {
        String action = call.path.substring("/api/baccarat/".length());
        JSONObject table;
        String roundId = null;
        if ("create".equals(action)) {
            table = json("id", Call.uuid(), "version", 1, "name", call.s("name"), "createdBy", call.actor(), "players", new JSONArray(),
                    "capacity", call.body.optInt("capacity", 6), "minBetUnits", call.n("minBetUnits", 1), "phase", "waiting", "bankSeat", null,
                    "lifetime", call.body.optString("lifetime", "permanent"), "unlimitedBet", call.body.optBoolean("unlimitedBet"));
            put(table, "maxBetUnits", call.n("maxBetUnits", table.optLong("minBetUnits") * 100));
            if (!call.s("tablePin").isEmpty()) put(table, "tablePin", call.s("tablePin"));
            tables.put(table.optString("id"), table);
            server.changed();
        } else {
            table = tables.get(call.s("roomId"));
            if (table == null) throw call.fail(404, "TABLE_NOT_FOUND", "La mesa ya no existe.");
            JSONObject seated = seated(table, call.actor());
            switch (action) {
                case "watch": break;
                case "join":
                    if (seated != null) break;
                    if (call.n("expectedVersion", -1) != table.optLong("version"))
                        throw call.fail(409, "BACCARAT_STALE_TABLE", "La mesa cambió. Vuelve a tocar Sentarse.");
                    if (table.has("tablePin") && !unlocked.contains(call.actor() + " " + table.optString("id"))
                            && !table.optString("tablePin").equals(call.s("tablePin")))
                        throw call.fail(403, "TABLE_PIN_REQUIRED", "Esta mesa pide un PIN.");
                    if (server.baccaratRulesMissing(call.actor()))
                        throw call.fail(403, "BACCARAT_PLAY_RULES_REQUIRED", "Acepta las reglas de la comunidad para sentarte.");
                    if (chair(table, call.s("seat")) < 0) throw call.fail(409, "TABLE_SEATING_FULL", "Esa silla ya no está libre.");
                    sit(table, call.actor(), chair(table, call.s("seat")));
                    settle(table);
                    bump(table);
                    break;
                case "stand": case "action":
                    if (seated == null || !seated.optString("seatOccupancyId").equals(call.s("seatOccupancyId"))
                            || call.n("expectedVersion", -1) != table.optLong("version")
                            || "action".equals(action) && !allowed(table, seated.optInt("seat"), call.s("type")))
                        throw call.fail(409, "BACCARAT_STALE_SEAT", "La mesa cambió. Revisa la jugada y vuelve a intentarlo.");
                    if ("stand".equals(action)) put(seated, "exitAfterHand", !Boolean.FALSE.equals(call.body.opt("standAfterHand")));
                    else play(table, seated.optInt("seat"), call.s("type"), call.n("units", 0));
                    settle(table);
                    bump(table);
                    roundId = table.isNull("round") ? null : table.optJSONObject("round").optString("id");
                    break;
                case "edit":
                    for (String key : new String[] {"name", "capacity", "minBetUnits", "maxBetUnits", "unlimitedBet", "lifetime"})
                        if (call.body.has(key)) put(table, key, call.body.opt(key));
                    bump(table);
                    break;
                case "delete":
                    if (!players(table).isEmpty()) throw call.fail(409, "BACCARAT_TABLE_BUSY", "La mesa debe estar vacía.");
                    tables.remove(table.optString("id"));
                    server.changed();
                    break;
                default: throw call.fail(404, "NOT_FOUND", "Acción de bacará desconocida.");
            }
        }
        JSONObject receipt = json("requestId", call.requestId(), "roomId", table.optString("id"), "action", action,
                "version", table.optLong("version"), "at", Call.now(), "roundId", roundId);
        if ("stand".equals(action)) put(receipt, "standAfterHand", !Boolean.FALSE.equals(call.body.opt("standAfterHand")));
        return json("baccaratVersion", 1, "denominationVersion", 2, "duplicate", false, "receipt", receipt, "walletBalance", call.account.balance);
    }

    /** One allowed move of the round. */
    private void play(JSONObject table, int seat, String type, long units) {
        JSONObject round = table.optJSONObject("round");
        switch (type) {
            case "offer":
                // A kept prize goes into the offer: it is the bank's chips again, from which the covered parts are taken.
                JSONObject kept = (JSONObject) table.remove("bankPrize");
                if (kept != null) {
                    server.accounts.get(holder(table, seat).optString("userId")).balance += kept.optLong("grossUnits");
                    put(round, "carriedOfferUnits", Math.min(units, kept.optLong("grossUnits")));
                }
                put(round, "offeredUnits", units); put(table, "phase", "coverage"); next(table, round); break;
            case "cover":
                long part = Math.min(units, round.optLong("offeredUnits") - round.optLong("coveredUnits"));
                round.optJSONArray("parts").put(json("seat", seat, "units", part));
                put(round, "coveredUnits", round.optLong("coveredUnits") + part);
                if (round.isNull("pointSeat")) put(round, "pointSeat", seat);
                server.accounts.get(holder(table, seat).optString("userId")).balance -= part;
                server.accounts.get(holder(table, round.optInt("bankSeat")).optString("userId")).balance -= part;
                next(table, round);
                break;
            case "pass": next(table, round); break;
            case "offer-cards": put(table, "phase", "point-choice"); put(round, "turnSeat", round.opt("pointSeat")); break;
            case "point-draw": card(round, "pointCards"); // fall through: the bank decides next
            case "point-stand": put(table, "phase", "bank-draw"); put(round, "turnSeat", round.opt("bankSeat")); break;
            case "bank-draw": card(round, "bankCards"); finish(table, round); break;
            case "bank-keep": put(put(table.optJSONObject("bankPrize"), "state", "carried"), "decisionDeadlineAt", null); break;
            case "bank-collect": collect(table); break;
            default: finish(table, round); break;
        }
    }

    /** The next seat after the turn (not the bank) answers the offer; with none left, or all covered, the cards come. */
    private void next(JSONObject table, JSONObject round) {
        int capacity = table.optInt("capacity"), bank = round.optInt("bankSeat");
        for (int seat = (round.optInt("turnSeat") + 1) % capacity; seat != bank && round.optLong("coveredUnits") < round.optLong("offeredUnits"); seat = (seat + 1) % capacity)
            if (holder(table, seat) != null) { put(round, "turnSeat", seat); return; }
        if (round.optLong("coveredUnits") == 0) finish(table, round);
        else deal(table, round);
    }

    private void deal(JSONObject table, JSONObject round) {
        put(put(round, "bankCards", new JSONArray()), "pointCards", new JSONArray());
        round.remove("result");
        for (int i = 0; i < 2; i++) { card(round, "bankCards"); card(round, "pointCards"); }
        put(put(round, "dealNumber", round.optInt("dealNumber") + 1), "turnSeat", round.opt("bankSeat"));
        put(table, "phase", "bank-choice");
    }

    private void card(JSONObject round, String hand) {
        int rank = server.baccaratRanks.isEmpty() ? 1 + random.nextInt(13) : server.baccaratRanks.poll();
        round.optJSONArray(hand).put(json("rank", rank, "suit", String.valueOf("CDHS".charAt(random.nextInt(4)))));
        put(round, hand.replace("Cards", "Total"), total(round.optJSONArray(hand)));
    }

    private static int total(JSONArray cards) {
        int sum = 0;
        for (int i = 0; cards != null && i < cards.length(); i++) sum += Math.min(10, cards.optJSONObject(i).optInt("rank")) % 10;
        return sum % 10;
    }

    /**
     * The higher total wins: the bank's prize is both sides of the accepted part, held for its decision, or each
     * acceptor takes twice its part; a tie keeps the bets.
     */
    private void finish(JSONObject table, JSONObject round) {
        long covered = round.optLong("coveredUnits");
        int bank = round.optInt("bankTotal"), point = round.optInt("pointTotal");
        String outcome = covered == 0 ? "cancelled" : bank > point ? "bank" : point > bank ? "point" : "tie";
        JSONArray prizes = new JSONArray(), parts = round.optJSONArray("parts");
        List<String> winners = new ArrayList<>();
        Map<Integer, Long> credits = new LinkedHashMap<>();
        if ("bank".equals(outcome)) {
            put(table, "bankPrize", json("seat", round.optInt("bankSeat"), "state", "pending", "grossUnits", covered * 2, "decisionDeadlineAt", Call.now() + 30_000));
            winners.add(server.accounts.get(holder(table, round.optInt("bankSeat")).optString("userId")).username);
        }
        for (int i = 0; "point".equals(outcome) && i < parts.length(); i++)
            credits.put(parts.optJSONObject(i).optInt("seat"), parts.optJSONObject(i).optLong("units") * 2);
        credits.forEach((seat, amount) -> {
            StandInServer.Account account = server.accounts.get(holder(table, seat).optString("userId"));
            account.balance += amount;
            winners.add(account.username);
            prizes.put(json("seat", seat, "amountUnits", String.valueOf(amount)));
        });
        put(table, "nextHandAt", Call.now() + 6_000);
        put(round, "result", json("outcome", outcome, "confirmed", true, "reason", covered == 0 ? "no-coverage" : "cards",
                "bankTotal", covered == 0 ? null : bank, "pointTotal", covered == 0 ? null : point, "netPrizes", prizes, "visibleUntilAt", table.opt("nextHandAt")));
        put(round, "turnSeat", null);
        put(table, "phase", "finished");
        results.put("baccarat:" + table.optString("id"), json("id", round.optString("id"), "outcome", "tie".equals(outcome) ? "tie" : "ended",
                "reason", covered == 0 ? "No hubo apuesta aceptada." : "Banca " + bank + " · Punto " + point, "winners", Call.array(winners)));
    }

    /**
     * Moves the table on when nothing is at stake: seats leaving after the hand go (with their bank
     * prize), and with two players a hand starts (the incumbent bank stays); a tie deals again with
     * the same bets. A pending bank prize holds the table until its decision or its deadline.
     */
    private boolean settle(JSONObject table) {
        String phase = table.optString("phase");
        JSONObject round = table.optJSONObject("round"), prize = table.optJSONObject("bankPrize");
        boolean pending = prize != null && "pending".equals(prize.optString("state"));
        boolean due = "finished".equals(phase) && Call.now() >= (pending ? prize.optLong("decisionDeadlineAt") : table.optLong("nextHandAt"));
        if (!"waiting".equals(phase) && !"bank-offer".equals(phase) && !due) return false;
        if (pending) collect(table);
        int before = players(table).size();
        JSONArray players = table.optJSONArray("players");
        for (int i = players.length() - 1; i >= 0; i--)
            if (players.optJSONObject(i).optBoolean("exitAfterHand")) {
                if (table.has("bankPrize") && table.optJSONObject("bankPrize").optInt("seat") == players.optJSONObject(i).optInt("seat")) collect(table);
                players.remove(i);
            }
        seatQueued(table);
        boolean bankStays = round != null && holder(table, round.optInt("bankSeat")) != null;
        if (players.length() < 2) {
            put(put(table, "phase", "waiting"), "round", null);
            return before != players.length() || round != null;
        }
        if (due && bankStays && round.optJSONObject("result").optString("outcome").equals("tie") && holder(table, round.optInt("pointSeat")) != null) {
            deal(table, round);
            return true;
        }
        if ("bank-offer".equals(phase) && bankStays) return before != players.length();
        int bank = holder(table, table.optInt("bankSeat", -1)) != null ? table.optInt("bankSeat") : players(table).get(0).optInt("seat");
        put(put(table, "bankSeat", bank), "phase", "bank-offer");
        put(table, "round", json("id", Call.uuid(), "bankSeat", bank, "pointSeat", null, "turnSeat", bank, "offeredUnits", 0, "coveredUnits", 0,
                "parts", new JSONArray(), "bankCards", new JSONArray(), "pointCards", new JSONArray(), "dealNumber", 0, "bankSelectionMode", "incumbent"));
        return true;
    }

    /** Pays the bank prize to its seat; a pending one shows in the result as the bank's net prize. */
    private void collect(JSONObject table) {
        JSONObject prize = (JSONObject) table.remove("bankPrize");
        server.accounts.get(holder(table, prize.optInt("seat")).optString("userId")).balance += prize.optLong("grossUnits");
        if ("pending".equals(prize.optString("state")))
            table.optJSONObject("round").optJSONObject("result").optJSONArray("netPrizes")
                    .put(json("seat", prize.optInt("seat"), "amountUnits", String.valueOf(prize.optLong("grossUnits"))));
    }

    /** Seats whoever waits in the seat queue for this table at its free chairs, in arrival order. */
    void seatQueued(JSONObject table) {
        for (Map.Entry<String, JSONObject> waiting : seating.entrySet())
            if ("waiting".equals(waiting.getValue().optString("status")) && table.optString("id").equals(waiting.getValue().optString("sourceRoomId"))
                    && chair(table, "auto") >= 0) {
                sit(table, waiting.getKey(), chair(table, "auto"));
                put(put(put(waiting.getValue(), "status", "seated"), "roomId", table.optString("id")), "position", null);
                bump(table);
            }
        Games.renumber(seating, table.optString("id"));
    }

    /** The asked chair if free ("auto": the first free one), else -1. */
    private static int chair(JSONObject table, String asked) {
        int chair = -1;
        for (int seat = table.optInt("capacity") - 1; seat >= 0; seat--)
            if (holder(table, seat) == null && (String.valueOf(seat).equals(asked) || "auto".equals(asked))) chair = seat;
        return chair;
    }

    private static void sit(JSONObject table, String userId, int chair) {
        table.optJSONArray("players").put(json("userId", userId, "seat", chair, "seatOccupancyId", Call.uuid(), "exitAfterHand", false));
    }

    private static List<JSONObject> players(JSONObject table) {
        List<JSONObject> players = new ArrayList<>();
        for (int i = 0; i < table.optJSONArray("players").length(); i++) players.add(table.optJSONArray("players").optJSONObject(i));
        players.sort((a, b) -> a.optInt("seat") - b.optInt("seat"));
        return players;
    }

    private static JSONObject holder(JSONObject table, int seat) {
        for (JSONObject player : players(table)) if (player.optInt("seat") == seat) return player;
        return null;
    }

    private static JSONObject seated(JSONObject table, String actor) {
        for (JSONObject player : players(table)) if (actor.equals(player.optString("userId"))) return player;
        return null;
    }

    private void bump(JSONObject table) {
        put(table, "version", table.optLong("version") + 1);
        server.changed();
    }
}
