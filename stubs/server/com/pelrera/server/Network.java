/*
 * Keeps the union network's balances, movements, commission levels, settings and invitations in
 * memory, and answers the network routes that register() adds to the server. Clubs, members, the
 * union itself and bolita plays are not held here: each call reads them again from other routes
 * already registered on the server. Almost every handler first passes principal(), which asks the
 * GET /api/union route whether the caller is the union admin, while the owner-side routes (chain,
 * invitations, withdrawal decisions, notices) check club ownership through owned() or the club's
 * ownerId instead. Commission, roulette, funding, sorteos, rate, bots and ElAbierto writes compare
 * an expected version with a counter and bump it, or fail with 409. register() must run after the
 * union's own routes exist, because it looks up and wraps GET requests and GET club-tools, and
 * book() needs debts set before any movement that carries debtWithdrawal.
 */
package com.pelrera.server;

import static com.pelrera.server.Call.json;
import static com.pelrera.server.Call.put;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the game server (test code, not the real server): the club network of the union as
 * its administration (the principal) sees it: the tree of clubs, their players, the union bank's
 * movements to and from each club and the commission split per level. The clubs and their members
 * come from the union routes; the balances, movements and commission levels are kept here.
 */
final class Network {
    private static final String REJECTED = "NETWORK_REJECTED";
    private final StandInServer server;
    /** The counter and the debts, which settle the debt part of a withdrawal. */
    Debts debts;
    private final Map<String, Long> balances = new HashMap<>(), reads = new HashMap<>();
    /** The clubs whose withdrawals wait for their owner's approval (none at start). */
    final java.util.Set<String> approvals = new java.util.HashSet<>();
    private final Map<Integer, JSONObject> levels = new HashMap<>();
    private final List<JSONObject> transfers = new ArrayList<>(), earnings = new ArrayList<>(), invitations = new ArrayList<>();
    private long totalChips, rouletteVersion, bankroll, bankrollVersion, sorteosVersion;
    private JSONObject roulette = json("active", false, "maxBetPerSpin", null, "dailyLossLimit", null);
    private Object clubSharePercent = 0;
    private final Map<String, JSONObject> usdRates = new LinkedHashMap<>();
    private long ratesVersion;
    private JSONObject bots = json("source", "PC12", "maxBots", 15, "revision", 0, "botsActive", 0, "seats", 0, "moves", 0, "desired", "stop", "worker", "idle");
    private JSONObject elAbierto = json("enabled", false, "available", true, "modes", new JSONArray(), "durationMinutes", 60, "revision", 0, "endsAt", null, "updatedAt", null);

    Network(StandInServer server) {
        this.server = server;
        for (String code : new String[] {"USD", "MN", "EUR", "RUB", "BRL"}) usdRates.put(code, null);
        quote("USD", "1", 0);
        quote("MN", "920", 0);
        for (int level = 1; level <= 4; level++) levels.put(level, json("level", level, "version", 0, "ratesBps", Call.array(java.util.Collections.nCopies(level, 0))));
    }

    void register() {
        server.get("/api/union/network", this::read);
        server.get("/api/union/network/players", this::players);
        server.post("/api/union/network/transfers", this::transfer);
        server.post("/api/union/network/commission", this::commission);
        server.get("/api/union/network/roulette-settings", call -> { principal(call); return roulette(); });
        server.post("/api/union/network/roulette-settings", this::rouletteSettings);
        server.post("/api/union/network/roulette-funding", this::rouletteFunding);
        server.get("/api/union/network/earnings", this::earnings);
        server.get("/api/union/network/earnings/trace", this::trace);
        server.get("/api/union/network/sorteos/settings", call -> { principal(call); return sorteos(); });
        server.post("/api/union/network/sorteos/settings", this::sorteosSettings);
        server.get("/api/union/network/currency-rates", call -> { principal(call); return rates(); });
        server.post("/api/union/network/currency-rates", this::rate);
        server.get("/api/union/network/bots", call -> { principal(call); return bots; });
        server.post("/api/union/network/bots", this::bots);
        server.get("/api/union/network/bots/elabierto", call -> { principal(call); return elAbierto(); });
        server.post("/api/union/network/bots/elabierto", this::elAbierto);
        server.get("/api/union/network/sorteos", this::sorteosReport);
        server.post("/api/union/network/sorteos/cancel", this::cancelPlay);
        server.post("/api/union/network/invitations", this::invite);
        server.post("/api/union/network/invitations/decision", this::decideInvitation);
        server.post("/api/union/network/transfers/read", this::readNotice);
        server.post("/api/union/network/transfers/decision", this::decide);
        StandInServer.Route requests = server.routes.get("GET /api/union/requests");
        server.get("/api/union/requests", call -> {
            JSONObject answer = (JSONObject) requests.answer(call);
            List<JSONObject> notices = notices(call);
            if (!call.q("offset").matches("0?")) return answer;
            for (JSONObject notice : notices) answer.getJSONArray("requests").put(notice);
            return put(answer, "total", answer.optInt("total") + notices.size());
        });
        StandInServer.Route tools = server.routes.get("GET /api/union/club-tools");
        server.get("/api/union/club-tools", call -> "report".equals(call.q("section")) ? report(call, (JSONObject) tools.answer(call)) : tools.answer(call));
    }

    /** A club's game report: the games booked in it between from and to, one table per game. */
    private JSONObject report(Call call, JSONObject answer) throws Exception {
        Map<String, JSONObject> tables = new LinkedHashMap<>();
        long hands = 0, from = Long.parseLong(call.query.getOrDefault("from", "0")), to = Long.parseLong(call.query.getOrDefault("to", String.valueOf(Long.MAX_VALUE)));
        for (JSONObject entry : earnings)
            if (entry.optString("clubId").equals(call.q("clubId")) && entry.optLong("at") >= from && entry.optLong("at") <= to) {
                JSONObject table = tables.computeIfAbsent(entry.optString("game"), game -> json("id", game, "name", "Dominó", "hands", 0, "players", new JSONArray()));
                put(table, "hands", table.optLong("hands") + 1);
                JSONArray players = table.optJSONArray("players"); // one row per player, with the player's hands
                int at = 0;
                while (at < players.length() && !players.optJSONObject(at).optString("id").equals(entry.optString("playerId"))) at++;
                players.put(at, json("id", entry.optString("playerId"), "hands", players.optJSONObject(at) == null ? 1 : players.optJSONObject(at).optLong("hands") + 1));
                hands++;
            }
        return put(put(answer, "tables", Call.array(new ArrayList<>(tables.values()))), "hands", hands);
    }

    /** A domino game that left the union amount chips from the player in the club (two moves to replay). */
    void earn(String clubId, String username, long amount) {
        for (StandInServer.Account player : server.accounts.values()) if (player.username.equals(username)) earnings.add(json("id", Call.uuid(), "clubId", clubId, "playerId", player.id, "game", "domino", "kind", "game",
                "number", earnings.size() + 1, "amount", amount, "at", Call.now(), "status", "pending", "canReplay", true,
                "replay", json("kind", "domino", "moves", new JSONArray().put(json("action", "play", "seat", 0, "side", "tail",
                        "tile", json("first", 6, "second", 6))).put(json("action", "pass", "seat", 1)))));
    }

    private static String day(JSONObject entry) {
        return java.time.Instant.ofEpochMilli(entry.optLong("at")).atZone(java.time.ZoneId.of("America/New_York")).toLocalDate().toString();
    }

    /** What the games of the club ("" for every club) left the union, today in New York or on every day. */
    private long earned(String clubId, boolean today) {
        long sum = 0;
        for (JSONObject entry : earnings)
            if ((clubId.isEmpty() || clubId.equals(entry.optString("clubId"))) && (!today || java.time.LocalDate.now(java.time.ZoneId.of("America/New_York")).toString().equals(day(entry))))
                sum += entry.optLong("amount");
        return sum;
    }

    /** GET earnings?clubId=&day=&view=: 14 New York days of the union's earnings, or one day by origin club. */
    private JSONObject earnings(Call call) throws Exception {
        principal(call);
        boolean viewing = "1".equals(call.q("view"));
        Map<String, JSONObject> clubs = clubs(call);
        Map<String, Long> byClub = new LinkedHashMap<>();
        for (JSONObject entry : earnings)
            if ((!viewing || entry.optString("clubId").equals(call.q("clubId"))) && (call.q("day").isEmpty() || call.q("day").equals(day(entry))))
                byClub.merge(call.q("day").isEmpty() ? day(entry) : entry.optString("clubId"), entry.optLong("amount"), Long::sum);
        if (!call.q("day").isEmpty()) {
            JSONArray sources = new JSONArray();
            for (Map.Entry<String, Long> source : byClub.entrySet())
                sources.put(json("clubId", source.getKey(), "name", clubs.containsKey(source.getKey()) ? clubs.get(source.getKey()).optString("name") : "Club cerrado", "amount", source.getValue()));
            return json("day", call.q("day"), "status", "pending", "total", byClub.values().stream().mapToLong(Long::longValue).sum(), "clubs", sources);
        }
        JSONArray days = new JSONArray();
        java.time.LocalDate today = java.time.LocalDate.now(java.time.ZoneId.of("America/New_York"));
        for (int offset = 0; offset < 14; offset++)
            days.put(json("day", today.minusDays(offset).toString(), "status", "pending", "total", byClub.getOrDefault(today.minusDays(offset).toString(), 0L)));
        return json("days", days, "canBreakdown", !viewing, "timeZone", "America/New_York", "viewingClub", viewing, "readOnly", viewing);
    }

    /** GET earnings/trace?clubId=&playerId=&general=&offset=&entryId=: a page of 20 of the player's games, or one game's replay. */
    private JSONObject trace(Call call) throws Exception {
        principal(call);
        String today = java.time.LocalDate.now(java.time.ZoneId.of("America/New_York")).toString();
        List<JSONObject> entries = new ArrayList<>();
        for (JSONObject entry : earnings)
            if (entry.optString("clubId").equals(call.q("clubId")) && entry.optString("playerId").equals(call.q("playerId"))
                    && ("1".equals(call.q("general")) || today.equals(day(entry)))) entries.add(0, entry);
        JSONObject answer = json("clubId", call.q("clubId"), "playerId", call.q("playerId"), "period", "1".equals(call.q("general")) ? "all" : "today");
        if (!call.q("entryId").isEmpty()) {
            for (JSONObject entry : entries)
                if (entry.optString("id").equals(call.q("entryId"))) return put(put(answer, "entry", json("id", entry.optString("id"))), "replay", entry.opt("replay"));
            throw call.fail(404, "ENTRY_NOT_FOUND", "La partida ya no está en el historial.");
        }
        int offset = Integer.parseInt(call.q("offset"));
        JSONArray page = new JSONArray();
        for (JSONObject entry : entries.subList(Math.min(offset, entries.size()), Math.min(offset + 20, entries.size()))) page.put(Call.copy(entry).put("replay", null));
        return put(put(put(put(answer, "total", entries.stream().mapToLong(entry -> entry.optLong("amount")).sum()), "offset", offset), "entries", page),
                "nextOffset", offset + 20 < entries.size() ? offset + 20 : null);
    }

    /** The union's own answer for the caller: {union{id, name}, isUnionAdmin}. */
    private JSONObject union(Call call) throws Exception {
        return (JSONObject) server.routes.get("GET /api/union").answer(call);
    }

    /** Only the union's administration sees the network. */
    private JSONObject principal(Call call) throws Exception {
        JSONObject union = union(call);
        if (!union.optBoolean("isUnionAdmin")) throw call.fail(403, REJECTED, "Sólo la administración de la unión ve la red de clubes.");
        return union.getJSONObject("union");
    }

    private Map<String, JSONObject> clubs(Call call) throws Exception {
        JSONArray rows = ((JSONObject) server.routes.get("GET /api/union/clubs").answer(new Call("GET", "/api/union/clubs", new HashMap<>(), null, call.account)))
                .getJSONArray("clubs");
        Map<String, JSONObject> clubs = new LinkedHashMap<>();
        for (int index = 0; index < rows.length(); index++)
            if ("active".equals(rows.getJSONObject(index).optString("status"))) clubs.put(rows.getJSONObject(index).getString("id"), rows.getJSONObject(index));
        return clubs;
    }

    private JSONObject club(Call call, String clubId) throws Exception {
        JSONObject club = clubs(call).get(clubId);
        if (club == null) throw call.fail(404, "CLUB_NOT_FOUND", "El club ya no está en la red.");
        return club;
    }

    /** A club card of the tree: the owner, its counts, its balance and what the union bank may do with it. */
    private JSONObject node(JSONObject club) {
        StandInServer.Account owner = server.accounts.get(club.optString("ownerId"));
        return json("id", club.optString("id"), "kind", "club", "name", club.optString("name"), "publicId", club.optString("publicId"),
                "ownerId", club.optString("ownerId"), "ownerUsername", owner == null ? "" : owner.username, "onlineCount", 0,
                "memberCount", club.optLong("memberCount"), "canReadPlayers", true, "transferBalance", balances.getOrDefault(club.optString("id"), 0L),
                "bankActions", json("deposit", true, "withdraw", approvals.contains(club.optString("id")) ? "approval" : "direct", "adjustsSupply", true), "children", new JSONArray());
    }

    /** GET /api/union/network[?clubId=&view=1]: the principal's tree, one club of it seen read-only, or a club owner's own chain. */
    private JSONObject read(Call call) throws Exception {
        if (!call.q("clubId").isEmpty() && !"1".equals(call.q("view"))) return chain(call);
        JSONObject union = principal(call);
        Map<String, JSONObject> clubs = clubs(call);
        if ("1".equals(call.q("view"))) {
            JSONObject root = node(club(call, call.q("clubId")));
            return json("root", root, "readOnly", true, "viewingClub", true, "canViewClubs", true);
        }
        JSONArray children = new JSONArray();
        for (JSONObject club : clubs.values()) children.put(node(club));
        JSONArray commission = new JSONArray();
        for (int level = 1; level <= Math.min(4, Math.max(1, clubs.size())); level++) commission.put(levels.get(level));
        JSONArray notices = new JSONArray();
        for (JSONObject transfer : transfers) notices.put(transfer);
        JSONObject todayByClub = new JSONObject(), exact = new JSONObject();
        JSONArray rows = new JSONArray();
        for (String id : clubs.keySet()) { // each club's games: none of their earnings is posted yet here
            long today = earned(id, true);
            put(todayByClub, id, today);
            put(exact, id, String.valueOf(today));
            rows.put(json("sourceClubId", id, "posted", 0, "pending", earned(id, false)));
        }
        return json("root", json("id", union.optString("id"), "kind", "principal", "name", union.optString("name"), "children", children),
                "branchEarnings", json("clubId", union.optString("id"), "todayByClub", todayByClub, "todayByClubExact", exact, "rows", rows),
                "readOnly", false, "viewingClub", false, "canViewClubs", true, "canConfigureClubDebts", true, "canViewClubDebts", true,
                "currencyRates", json("version", 1), "sorteosReportAvailable", true, "rouletteSettingsAvailable", true,
                "unionTotals", json("onlineCount", 0, "earnings", earned("", false), "todayEarnings", earned("", true), "totalChips", totalChips),
                "commissionPolicy", json("editable", true, "active", false, "levels", commission),
                "bankTransfers", json("maxAmount", 1_000_000, "adjustsSupply", true, "notifications", notices, "unreadCount", 0));
    }

    /** GET /api/union/network/players?scopeClubId=: the members of one club of the network. */
    private JSONObject players(Call call) throws Exception {
        principal(call);
        JSONObject club = club(call, call.q("scopeClubId"));
        Map<String, String> query = new HashMap<>();
        query.put("clubId", club.optString("id"));
        JSONArray members = ((JSONObject) server.routes.get("GET /api/union/members").answer(new Call("GET", "/api/union/members", query, null,
                server.accounts.get(club.optString("ownerId"))))).getJSONArray("members"), players = new JSONArray();
        for (int index = 0; index < members.length(); index++) {
            StandInServer.Account member = server.accounts.get(members.getJSONObject(index).optString("userId"));
            players.put(json("userId", member.id, "username", member.username, "online", false, "playBalance", member.balance,
                    "displayCurrency", member.currency));
        }
        return json("clubId", club.optString("id"), "players", players, "onlineCount", 0, "memberCount", players.length(), "canTraceEarnings", true);
    }

    /** POST /api/union/network/transfers: the union issues chips to a club (deposit) or takes them out of circulation (withdraw). */
    private JSONObject transfer(Call call) throws Exception {
        JSONObject union = principal(call), club = club(call, call.s("targetClubId"));
        long amount = call.n("amount", 0);
        boolean deposit = "deposit".equals(call.s("action"));
        if (!union.optString("id").equals(call.s("clubId")) || amount < 1 || !deposit && !"withdraw".equals(call.s("action")))
            throw call.fail(400, REJECTED, "El movimiento no es válido.");
        JSONObject transfer = json("id", Call.uuid(), "sourceClubId", union.optString("id"), "sourceClubName", union.optString("name"),
                "targetClubId", club.optString("id"), "targetClubName", club.optString("name"), "action", call.s("action"), "amount", amount,
                "status", "pending", "adjustsSupply", true, "supplyDelta", 0, "createdAt", Call.now(), "canAccept", false, "canReject", false,
                "version", 1, "readAt", Call.now());
        if (call.body.has("debtWithdrawal")) put(transfer, "debtWithdrawal", call.body.opt("debtWithdrawal"));
        if (deposit || !approvals.contains(club.optString("id"))) book(call, transfer);
        transfers.add(0, transfer);
        return json("transfer", transfer, "duplicate", false, "receipt", json("id", Call.uuid(), "requestId", call.requestId(),
                "transferId", transfer.optString("id"), "action", call.s("action"), "at", Call.now(), "supplyDelta", transfer.optLong("supplyDelta")));
    }

    /**
     * Posts a movement: a deposit adds its chips to the club and the union's total, a withdrawal takes them out of the
     * club; with debtWithdrawal its debt part pays the club's debt, and only the net leaves the union's total.
     */
    private void book(Call call, JSONObject transfer) throws Exception {
        String clubId = transfer.optString("targetClubId");
        long delta = "deposit".equals(transfer.optString("action")) ? transfer.optLong("amount") : -transfer.optLong("amount");
        if (balances.getOrDefault(clubId, 0L) + delta < 0) throw call.fail(409, "INSUFFICIENT_BALANCE", "El club no tiene fichas suficientes para transferir.");
        JSONObject settlement = transfer.has("debtWithdrawal") ? debts.withdraw(call, transfer) : null;
        balances.merge(clubId, delta, Long::sum);
        if (settlement != null) { put(transfer, "debtSettlement", settlement); delta = -settlement.optLong("netAmount"); }
        totalChips += delta;
        put(put(transfer, "status", "posted"), "supplyDelta", delta);
    }

    /** POST transfers/decision {transferId, decision: accept|reject}: the club's owner answers a pending withdrawal; accepting posts it. */
    private JSONObject decide(Call call) throws Exception {
        for (JSONObject transfer : transfers)
            if (transfer.optString("id").equals(call.s("transferId")) && "pending".equals(transfer.optString("status")) && call.s("decision").matches("accept|reject")) {
                if (!call.actor().equals(club(call, transfer.optString("targetClubId")).optString("ownerId"))) throw call.fail(403, REJECTED, "Sólo el dueño del club decide el retiro.");
                if ("accept".equals(call.s("decision"))) book(call, transfer);
                else put(transfer, "status", "rejected");
                put(put(transfer, "decidedAt", Call.now()), "version", transfer.optLong("version") + 1);
                return json("transfer", transfer, "duplicate", false, "receipt", json("id", Call.uuid(), "requestId", call.requestId(),
                        "transferId", transfer.optString("id"), "action", call.s("decision"), "at", Call.now(), "supplyDelta", transfer.optLong("supplyDelta")));
            }
        throw call.fail(409, REJECTED, "El retiro ya no está pendiente.");
    }

    /** POST /api/union/network/commission {level, ratesBps[], expectedVersion}: the split of one level, at the next version. */
    private JSONObject commission(Call call) throws Exception {
        principal(call);
        JSONObject level = levels.get((int) call.n("level", 0));
        JSONArray rates = call.body.optJSONArray("ratesBps");
        long total = 0;
        for (int index = 0; rates != null && index < rates.length(); index++) total += rates.optLong(index);
        if (level == null || rates == null || rates.length() != level.optInt("level") || total > 10_000)
            throw call.fail(400, REJECTED, "El reparto no es válido.");
        if (call.n("expectedVersion", -1) != level.optLong("version"))
            throw call.fail(409, "VERSION_CONFLICT", "Otro cambio llegó antes. Revisa los porcentajes.");
        put(put(level, "ratesBps", rates), "version", level.optLong("version") + 1);
        return json("receipt", json("requestId", call.requestId(), "level", level.optInt("level"), "ratesBps", rates, "version", level.optLong("version")));
    }

    /** The roulette bank of the union: its limits, its bankroll and (no spins here) an even history. */
    private JSONObject roulette() {
        return json("economy", "official", "denominationVersion", 2, "settings", put(Call.copy(roulette), "version", rouletteVersion),
                "historySummary", json("netUnits", 0, "spins", 0), "bankrollUnits", bankroll, "bankrollReservedUnits", 0, "bankrollVersion", bankrollVersion);
    }

    /** POST roulette-settings {active, maxBetPerSpin, dailyLossLimit, expectedVersion}: limits are both set, or both null while paused. */
    private JSONObject rouletteSettings(Call call) throws Exception {
        principal(call);
        boolean unset = call.body.isNull("maxBetPerSpin") && call.body.isNull("dailyLossLimit"), active = call.body.optBoolean("active");
        if (unset ? active : call.n("maxBetPerSpin", 0) < 1 || call.n("dailyLossLimit", 0) < 1)
            throw call.fail(400, "ROULETTE_SETTINGS_INVALID", "Revisa los límites de la ruleta.");
        if (call.n("expectedVersion", -1) != rouletteVersion) throw call.fail(409, "ROULETTE_SETTINGS_STALE", "La configuración cambió. Vuelve a revisarla.");
        roulette = json("active", active, "maxBetPerSpin", unset ? null : call.n("maxBetPerSpin", 0), "dailyLossLimit", unset ? null : call.n("dailyLossLimit", 0));
        rouletteVersion++;
        return put(roulette(), "receipt", put(put(Call.copy(roulette), "version", rouletteVersion), "requestId", call.requestId()));
    }

    /** POST roulette-funding {type: fund|withdraw, units, expectedVersion}: chips between the caller's wallet and the bankroll. */
    private JSONObject rouletteFunding(Call call) throws Exception {
        principal(call);
        long units = call.n("units", 0);
        boolean fund = "fund".equals(call.s("type"));
        if (units < 1 || !fund && !"withdraw".equals(call.s("type"))) throw call.fail(400, "ROULETTE_FUNDING_INVALID", "El importe no es válido.");
        if (call.n("expectedVersion", -1) != bankrollVersion) throw call.fail(409, "ROULETTE_FUNDING_STALE", "El fondo cambió. Vuelve a revisarlo.");
        if ((fund ? call.account.balance : bankroll) < units) throw call.fail(409, "ROULETTE_NOT_ENOUGH_CHIPS", "No hay fichas suficientes para este movimiento.");
        call.account.balance -= fund ? units : -units;
        bankroll += fund ? units : -units;
        bankrollVersion++;
        return put(roulette(), "receipt", json("requestId", call.requestId(), "type", call.s("type"), "units", units, "version", bankrollVersion));
    }

    private JSONObject sorteos() { return json("settings", json("clubSharePercent", clubSharePercent, "version", sorteosVersion)); }

    /** POST sorteos/settings {clubSharePercent, expectedVersion}: the clubs' share of the sorteos commission. */
    private JSONObject sorteosSettings(Call call) throws Exception {
        principal(call);
        double percent = call.body.optDouble("clubSharePercent", -1);
        if (percent < 0 || percent > 100) throw call.fail(400, "SORTEOS_SETTINGS_INVALID", "El porcentaje debe estar entre 0 y 100.");
        if (call.n("expectedVersion", -1) != sorteosVersion) throw call.fail(409, "SORTEOS_SETTINGS_STALE", "El porcentaje cambió. Vuelve a revisarlo.");
        clubSharePercent = call.body.opt("clubSharePercent");
        sorteosVersion++;
        return put(sorteos(), "receipt", json("requestId", call.requestId(), "clubSharePercent", clubSharePercent, "version", sorteosVersion));
    }

    /** POST bots {action: start|stop, revision}: PC12 seats all its bots or ends their games, at the next revision. */
    private JSONObject bots(Call call) throws Exception {
        principal(call);
        boolean start = "start".equals(call.s("action"));
        if (!start && !"stop".equals(call.s("action"))) throw call.fail(400, "BOTS_INVALID", "La acción no es válida.");
        if (call.n("revision", -1) != bots.optLong("revision")) throw call.fail(409, "BOTS_STALE", "El estado de PC12 cambió.");
        bots = json("source", "PC12", "maxBots", 15, "revision", bots.optLong("revision") + 1, "botsActive", start ? 15 : 0, "seats", start ? 15 : 0,
                "moves", bots.optLong("moves"), "desired", start ? "run" : "stop", "worker", start ? "playing" : "ended");
        return bots;
    }

    private static String time(long millis) { return new java.time.format.DateTimeFormatterBuilder().appendInstant(3).toFormatter().format(java.time.Instant.ofEpochMilli(millis)); }

    /** The ElAbierto settings at the server's clock: once its time is over it is off, updated at the old end. */
    private JSONObject elAbierto() {
        if (elAbierto.optBoolean("enabled") && time(Call.now()).compareTo(elAbierto.optString("endsAt")) >= 0)
            elAbierto = put(put(put(put(elAbierto, "enabled", false), "updatedAt", elAbierto.opt("endsAt")), "endsAt", null), "revision", elAbierto.optLong("revision") + 1);
        return put(Call.copy(elAbierto), "serverNow", Call.now());
    }

    /** POST bots/elabierto {enabled, modes[], durationMinutes, expectedRevision}: on for that many minutes from now, or off. */
    private JSONObject elAbierto(Call call) throws Exception {
        principal(call);
        JSONArray modes = call.body.optJSONArray("modes");
        long minutes = call.n("durationMinutes", 0), now = Call.now();
        boolean enabled = call.body.optBoolean("enabled");
        if (modes == null || enabled && modes.length() == 0 || minutes < 1 || minutes > 1440) throw call.fail(400, "ELABIERTO_INVALID", "Revisa los modos y la duración.");
        if (call.n("expectedRevision", -1) != elAbierto().optLong("revision")) throw call.fail(409, "ELABIERTO_STALE", "Otra sesión cambió los ajustes.");
        elAbierto = json("enabled", enabled, "available", true, "modes", modes, "durationMinutes", minutes, "revision", elAbierto.optLong("revision") + 1,
                "endsAt", enabled ? time(now + minutes * 60_000) : null, "updatedAt", time(now));
        return put(Call.copy(elAbierto), "serverNow", now);
    }

    /** The quote of one currency per USD as an exact fraction: 0.92 is 92/100. */
    private void quote(String code, String rate, long version) {
        java.math.BigDecimal value = new java.math.BigDecimal(rate);
        usdRates.put(code, json("code", code, "version", version, "numerator", value.unscaledValue().toString(),
                "denominator", java.math.BigInteger.TEN.pow(value.scale()).toString(), "rate", rate));
    }

    private JSONObject rates() {
        JSONObject quotes = new JSONObject();
        for (Map.Entry<String, JSONObject> quote : usdRates.entrySet()) put(quotes, quote.getKey(), quote.getValue());
        return json("fxVersion", 2, "baseCurrency", "USD", "version", ratesVersion, "usdRates", quotes);
    }

    /** POST currency-rates {fxVersion: 2, code, rate, expectedVersion, requestId}: one rate per USD, at the next version (USD stays 1). */
    private JSONObject rate(Call call) throws Exception {
        principal(call);
        if ("USD".equals(call.s("code"))) throw call.fail(400, "CURRENCY_RATE_FIXED", "El dólar siempre vale 1.");
        if (!call.s("code").matches("MN|EUR|RUB|BRL") || !call.s("rate").matches("[0-9]+(\\.[0-9]*[1-9])?") || new java.math.BigDecimal(call.s("rate")).signum() <= 0)
            throw call.fail(400, "CURRENCY_RATE_INVALID", "El tipo de cambio no es válido.");
        if (call.n("expectedVersion", -1) != ratesVersion) throw call.fail(409, "CURRENCY_RATE_CONFLICT", "Los tipos de cambio cambiaron. Revísalos.");
        quote(call.s("code"), call.s("rate"), ++ratesVersion);
        return put(rates(), "receipt", json("requestId", call.requestId(), "code", call.s("code"), "rate", call.s("rate"), "version", ratesVersion));
    }

    // ---- a club owner's chain: invitations to affiliate other clubs under one's club ----

    private JSONObject owned(Call call, String clubId) throws Exception {
        JSONObject club = club(call, clubId);
        if (!call.actor().equals(club.optString("ownerId"))) throw call.fail(403, REJECTED, "Sólo el dueño del club ve su cadena.");
        return club;
    }

    /** The owner's club with the clubs that accepted its invitations, and the invitations it sent or received. */
    private JSONObject chain(Call call) throws Exception {
        JSONObject club = owned(call, call.q("clubId"));
        Map<String, JSONObject> clubs = clubs(call);
        JSONArray children = new JSONArray(), mine = new JSONArray();
        for (JSONObject invitation : invitations) {
            boolean parent = club.optString("id").equals(invitation.optString("parentClubId")), target = club.optString("id").equals(invitation.optString("targetClubId"));
            boolean pending = "pending".equals(invitation.optString("status"));
            if (parent && "approved".equals(invitation.optString("status")) && clubs.containsKey(invitation.optString("targetClubId")))
                children.put(node(clubs.get(invitation.optString("targetClubId"))));
            if (parent || target) mine.put(put(put(Call.copy(invitation), "canAccept", target && pending), "canReject", target && pending));
        }
        return json("root", put(node(club), "children", children), "readOnly", false, "viewingClub", false, "canViewClubs", true,
                "canInvite", true, "invitations", mine);
    }

    /** POST invitations {clubId, targetPublicId}: the owner invites the club with that six-digit id. */
    private JSONObject invite(Call call) throws Exception {
        JSONObject club = owned(call, call.s("clubId")), target = null;
        for (JSONObject candidate : clubs(call).values()) if (candidate.optString("publicId").equals(call.s("targetPublicId"))) target = candidate;
        if (target == null || target.optString("id").equals(club.optString("id"))) throw call.fail(404, REJECTED, "No hay otro club con ese ID.");
        for (JSONObject invitation : invitations)
            if (invitation.optString("targetClubId").equals(target.optString("id")) && !"rejected".equals(invitation.optString("status")))
                throw call.fail(409, REJECTED, "Ese club ya tiene una invitación.");
        JSONObject invitation = json("id", Call.uuid(), "parentClubId", club.optString("id"), "parentName", club.optString("name"),
                "targetClubId", target.optString("id"), "targetName", target.optString("name"), "status", "pending", "version", 1, "createdAt", Call.now());
        invitations.add(invitation);
        return json("invitation", Call.copy(invitation), "duplicate", false, "receipt", json("requestId", call.requestId(), "invitationId", invitation.optString("id")));
    }

    /** POST invitations/decision {invitationId, decision: accept|reject}: the invited club's owner answers; accepting affiliates it. */
    private JSONObject decideInvitation(Call call) throws Exception {
        JSONObject invitation = null;
        for (JSONObject candidate : invitations) if (candidate.optString("id").equals(call.s("invitationId"))) invitation = candidate;
        if (invitation == null || !"pending".equals(invitation.optString("status")) || !call.s("decision").matches("accept|reject"))
            throw call.fail(409, REJECTED, "La invitación ya no está pendiente.");
        owned(call, invitation.optString("targetClubId"));
        put(put(invitation, "status", "accept".equals(call.s("decision")) ? "approved" : "rejected"), "version", 2);
        return json("invitation", Call.copy(invitation), "duplicate", false, "receipt", json("requestId", call.requestId(), "invitationId", invitation.optString("id")));
    }

    // ---- sorteos: the club bolita plays of every player ----

    /** Every club bolita play: Suerte's own records, as its club route lists them to each player (a cancel changes them in place). */
    private List<JSONObject> plays() throws Exception {
        List<JSONObject> plays = new ArrayList<>();
        for (StandInServer.Account player : server.accounts.values()) {
            JSONArray mine = ((JSONObject) server.routes.get("GET /api/bolita/club").answer(new Call("GET", "/api/bolita/club", new HashMap<>(), null, player))).optJSONArray("plays");
            for (int index = 0; mine != null && index < mine.length(); index++) plays.add(mine.getJSONObject(index));
        }
        return plays;
    }

    private static void count(JSONObject totals, JSONObject play) {
        put(totals, "playCount", totals.optLong("playCount") + 1);
        put(totals, play.optString("status") + "Count", totals.optLong(play.optString("status") + "Count") + 1);
        String cents = "pending".equals(play.optString("status")) ? "pendingStakeCents" : "refunded".equals(play.optString("status")) ? "refundCents" : "settledStakeCents";
        put(totals, cents, totals.optLong(cents) + play.optLong("stakePoints") * 100);
    }

    private static JSONObject tally(Object... keys) {
        return put(put(put(put(put(put(json(keys), "playCount", 0), "pendingCount", 0), "wonCount", 0), "lostCount", 0), "refundedCount", 0), "netCents", "0");
    }

    /** GET sorteos?clubId=&playerId=&offset=&groupOffset=: totals, the clubs and players and the plays in that scope, in one page. */
    private JSONObject sorteosReport(Call call) throws Exception {
        principal(call);
        Map<String, JSONObject> clubs = clubs(call), byClub = new LinkedHashMap<>(), byPlayer = new LinkedHashMap<>();
        String club = call.q("clubId"), player = call.q("playerId");
        JSONObject totals = tally();
        JSONArray shown = new JSONArray();
        for (JSONObject play : plays()) {
            if (!club.isEmpty() && !club.equals(play.optString("clubId")) || !player.isEmpty() && !player.equals(play.optString("userId"))) continue;
            String clubName = clubs.containsKey(play.optString("clubId")) ? clubs.get(play.optString("clubId")).optString("name") : "Club cerrado";
            JSONObject row = put(put(put(Call.copy(play), "username", server.accounts.get(play.optString("userId")).username), "clubName", clubName),
                    "canCancel", "pending".equals(play.optString("status")));
            count(totals, row);
            count(byClub.computeIfAbsent(row.optString("clubId"), id -> tally("clubId", id, "clubName", clubName)), row);
            count(byPlayer.computeIfAbsent(row.optString("userId"), id -> tally("userId", id, "clubId", row.optString("clubId"), "username", row.optString("username"))), row);
            shown.put(row);
        }
        return json("clubId", club, "playerId", player, "offset", Integer.parseInt(call.query.getOrDefault("offset", "0")),
                "groupOffset", Integer.parseInt(call.query.getOrDefault("groupOffset", "0")), "totals", totals,
                "clubs", Call.array(new ArrayList<>(byClub.values())), "players", Call.array(new ArrayList<>(byPlayer.values())), "plays", shown, "draws", new JSONArray());
    }

    /** POST sorteos/cancel {playId, playerId}: a pending play is voided and its stake goes back to the player. */
    private JSONObject cancelPlay(Call call) throws Exception {
        principal(call);
        for (JSONObject play : plays())
            if (play.optString("id").equals(call.s("playId")) && play.optString("userId").equals(call.s("playerId"))) {
                if (!"pending".equals(play.optString("status"))) throw call.fail(409, "SORTEOS_PLAY_SETTLED", "La jugada ya no está pendiente.");
                server.accounts.get(play.optString("userId")).balance += play.optLong("stakePoints");
                put(put(put(play, "status", "refunded"), "cancelled", true), "payoutCents", play.optLong("stakePoints") * 100);
                return json("requestId", call.requestId(), "cancelled", true, "replayed", false, "play", Call.copy(play));
            }
        throw call.fail(404, "SORTEOS_PLAY_NOT_FOUND", "La jugada no existe.");
    }

    // ---- bank notices: a movement of the union bank is a notice to the owner of the club it reached ----

    private List<JSONObject> notices(Call call) throws Exception {
        Map<String, JSONObject> clubs = clubs(call);
        List<JSONObject> notices = new ArrayList<>();
        for (JSONObject transfer : transfers)
            if (clubs.containsKey(transfer.optString("targetClubId")) && call.actor().equals(clubs.get(transfer.optString("targetClubId")).optString("ownerId")))
                notices.add(put(put(put(put(Call.copy(transfer), "kind", "network-bank"), "readAt", reads.get(transfer.optString("id") + " " + call.actor())),
                        "canAccept", "pending".equals(transfer.optString("status"))), "canReject", "pending".equals(transfer.optString("status"))));
        return notices;
    }

    /** POST transfers/read {transferId, version}: the owner has seen the notice of that movement. */
    private JSONObject readNotice(Call call) throws Exception {
        for (JSONObject notice : notices(call))
            if (notice.optString("id").equals(call.s("transferId")) && notice.optLong("version") == call.n("version", 0)) {
                long at = reads.computeIfAbsent(notice.optString("id") + " " + call.actor(), key -> Call.now());
                return json("transferId", notice.optString("id"), "version", notice.optLong("version"), "readAt", at);
            }
        throw call.fail(404, "TRANSFER_NOT_FOUND", "Ese aviso no es tuyo.");
    }
}
