package com.pelrera.server;

import static com.pelrera.server.Call.json;
import static com.pelrera.server.Call.put;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the game server (test code, not the real one): the counter and the debts. It adds the
 * union admin's rights to the club tools and the network's club cards, collects chips with an optional
 * debt settlement, keeps the counter movements, records and quotes debts (the own-debt badge reads
 * Home's map) and answers the admin recharge with an optional debt, the debt percentages, and the
 * agent and principal earnings wallets.
 */
final class Debts {
    /** Chips per unit of each currency the stand-in quotes: 4600 units per USD, 920 MN per USD, so 5 per MN. */
    private static final Map<String, BigDecimal> CHIPS = Map.of("MN", BigDecimal.valueOf(5), "USD", BigDecimal.valueOf(4600));
    private final StandInServer server;
    private final Map<String, Long> outstanding;
    private final List<JSONObject> debts = new ArrayList<>(), movements = new ArrayList<>();
    /** Abonos per "clubId:userId": chips paid on a debt, waiting to pass to the club owner's balance. */
    private final Map<String, Long> abonos = new HashMap<>();
    /** Each agent's chips for transfers (the play chips are the account's balance). */
    private final Map<String, Long> transfers = new HashMap<>();
    /** Per "clubId:debtorUserId:kind": whether the debtor's day's earnings pay the debt, with its version. */
    private final Map<String, JSONObject> routings = new HashMap<>();
    private long version;
    private JSONObject settings = json("debtPaymentBps", 0, "commissionBps", 0, "version", 0);

    Debts(StandInServer server, Home home) { this.server = server; outstanding = home.debts; }

    void register() {
        StandInServer.Route tools = server.routes.get("GET /api/union/club-tools"), exchange = server.routes.get("POST /api/union/club-tools/exchange"),
                capabilities = server.routes.get("GET /api/native/capabilities");
        server.get("/api/native/capabilities", call -> put(put((JSONObject) capabilities.answer(call), "agentChipCollection",
                json("action", "collect", "noticeKind", "club-chip-debit")), "agentGameWallets", json("path", "/api/game/agent-wallets", "accountHeader", "X-Trio-Account")));
        server.get("/api/union/club-tools", call -> rights(call, (JSONObject) tools.answer(call)));
        StandInServer.Route network = server.routes.get("GET /api/union/network");
        server.get("/api/union/network", call -> {
            JSONObject answer = (JSONObject) network.answer(call);
            manualDebts(call, answer.optJSONObject("root"));
            return answer;
        });
        server.post("/api/union/club-tools/exchange", call -> {
            JSONObject answer = "collect".equals(call.s("action")) ? collect(call) : (JSONObject) exchange.answer(call);
            JSONArray rows = answer.has("exchanges") ? answer.optJSONArray("exchanges") : new JSONArray().put(answer.opt("exchange"));
            for (int i = 0; i < rows.length(); i++)
                if (rows.optJSONObject(i) != null && "completed".equals(rows.optJSONObject(i).optString("status"))) movements.add(0, movement(rows.optJSONObject(i)));
            return answer;
        });
        server.get("/api/union/counter-movements", this::history);
        server.get("/api/union/network/debts/liquidation", this::quote);
        server.post("/api/union/network/debts/liquidation", this::liquidate);
        server.get("/api/union/network/debts/collections", this::abonos);
        server.post("/api/union/network/debts/collections", this::passAbonos);
        server.get("/api/union/network/debts", this::ledger);
        server.post("/api/union/network/debts", this::record);
        server.get("/api/union/network/debts/settings", call -> Call.copy(settings));
        server.post("/api/union/network/debts/settings", this::changeSettings);
        server.post("/api/union/network/debts/daily-earnings-routing", this::route);
        server.post("/api/club/admin/chips", this::recharge);
        server.get("/api/game/agent-wallets", call -> json("wallets", wallets(call), "denominationVersion", 2));
        server.post("/api/game/agent-wallets", this::moveWallet);
    }

    /**
     * The actor's wallets in the club the home plays in (the bound one, else the first): as its staff (admin, gestor, sa, agent),
     * or, for the union admin owning it, the principal earnings account (view=principal) whose transfers come from the
     * union's unlimited reserve. Play chips are the account's balance. Null when the actor is neither.
     */
    private JSONObject wallets(Call call) throws Exception {
        JSONObject union = read(call, "/api/union"), active = union.optJSONObject("activeClub"), bound = active.optJSONObject("club");
        JSONArray clubs = active.optJSONArray("clubs");
        JSONObject row = null;
        for (int i = 0; i < clubs.length(); i++)
            if (bound == null ? i == 0 : clubs.optJSONObject(i).optString("clubId").equals(bound.optString("id"))) row = clubs.optJSONObject(i);
        boolean owner = row != null && "owner".equals(row.optString("role")) && union.optBoolean("isUnionAdmin");
        if (row == null || !(owner || !"principal".equals(call.q("view")) && row.optString("role").matches("admin|gestor|sa|agent"))) return null;
        JSONObject wallet = json("clubId", row.optString("clubId"), "playAvailable", call.account.balance, "playSeated", 0,
                "transferAvailable", owner ? 0 : transfers.getOrDefault(call.actor(), 0L), "canMoveToPlay", true, "canMoveToTransfer", true);
        if (owner) put(wallet, "unlimitedTransfer", true);
        if ("principal".equals(call.q("view"))) put(put(put(put(wallet, "purpose", "principal-earnings"), "userId", call.actor()),
                "topUpMaximum", 9_007_199_254_740_991L - call.account.balance), "withdrawMaximum", call.account.balance);
        return wallet;
    }

    /** POST /api/game/agent-wallets[?view=principal] {direction, amount, clubId}: moves chips between play and transfer (the reserve). */
    private JSONObject moveWallet(Call call) throws Exception {
        JSONObject wallet = wallets(call);
        String direction = call.s("direction");
        long amount = call.n("amount", 0), delta = "to-play".equals(direction) ? amount : -amount;
        if (wallet == null || !wallet.optString("clubId").equals(call.s("clubId"))) throw call.fail(403, "WALLET_FORBIDDEN", "No tienes una cuenta de agente en ese club.");
        if (!direction.matches("to-play|to-transfer") || amount < 1 || amount > ("to-play".equals(direction) && !wallet.has("unlimitedTransfer")
                ? wallet.optLong("transferAvailable") : delta < 0 ? wallet.optLong("playAvailable") : Long.MAX_VALUE))
            throw call.fail(409, "INSUFFICIENT_FUNDS", "No hay fichas suficientes.");
        call.account.balance += delta;
        if (!wallet.has("unlimitedTransfer")) transfers.merge(call.actor(), -delta, Long::sum);
        server.changed();
        JSONObject receipt = json("requestId", call.requestId(), "direction", direction, "clubId", call.s("clubId"), "amount", amount, "at", Call.now());
        if (wallet.has("purpose")) put(put(receipt, "purpose", "principal-earnings"), "supplyDelta", delta);
        return json("duplicate", false, "receipt", receipt, "wallets", wallets(call), "denominationVersion", 2);
    }

    private JSONObject read(Call call, String path, String... query) throws Exception {
        Map<String, String> values = new HashMap<>();
        for (int i = 0; i < query.length; i += 2) values.put(query[i], query[i + 1]);
        return (JSONObject) server.routes.get("GET " + path).answer(new Call("GET", path, values, null, call.account));
    }

    /** The club row of /api/union/clubs, or a 404. */
    private JSONObject club(Call call, String clubId) throws Exception {
        JSONArray rows = read(call, "/api/union/clubs").optJSONArray("clubs");
        for (int i = 0; i < rows.length(); i++) if (rows.optJSONObject(i).optString("id").equals(clubId)) return rows.optJSONObject(i);
        throw call.fail(404, "CLUB_NOT_FOUND", "Ese club no existe.");
    }

    /** The union admin who owns the club: the counter's debt operations are theirs. */
    private boolean principal(Call call, String clubId) throws Exception {
        return read(call, "/api/union").optBoolean("isUnionAdmin") && call.actor().equals(club(call, clubId).optString("ownerId"));
    }

    private void requirePrincipal(Call call, String clubId) throws Exception {
        if (!principal(call, clubId)) throw call.fail(403, "DEBT_FORBIDDEN", "Sólo el titular de la Unión principal puede operar con deudas.");
    }

    private StandInServer.Account member(Call call, String clubId, String userId) throws Exception {
        JSONArray members = read(call, "/api/union/members", "clubId", clubId).optJSONArray("members");
        for (int i = 0; i < members.length(); i++)
            if (members.optJSONObject(i).optString("userId").equals(userId) && !userId.equals(call.actor())) return server.accounts.get(userId);
        throw call.fail(404, "MEMBER_NOT_FOUND", "Ese jugador no es miembro del club.");
    }

    /** For the union admin owning the club: quotes, debt previews, collection and debts in access and the roster. */
    private JSONObject rights(Call call, JSONObject answer) throws Exception {
        if (!principal(call, call.q("clubId"))) return answer;
        if ("access".equals(call.q("section")))
            for (String flag : new String[] {"canQuoteExchangeFunds", "canPreviewDebtExchange", "chipCollection", "canRecordPlayerDebt"}) put(answer, flag, true);
        JSONArray members = answer.optJSONArray("members");
        for (int i = 0; members != null && i < members.length(); i++) {
            JSONObject row = members.optJSONObject(i);
            boolean other = !row.optString("userId").equals(call.actor());
            put(put(put(row, "canCollectChips", other), "canRecordDebt", other), "clubAvailableChips", server.accounts.get(row.optString("userId")).balance);
        }
        return answer;
    }

    /** The network's club cards: a manual club debt (and the withdrawal's debt quote) where the actor may operate with its debts. */
    private void manualDebts(Call call, JSONObject node) throws Exception {
        JSONObject actions = node.optJSONObject("bankActions");
        if (actions != null) put(actions, "recordManualDebt", principal(call, node.optString("id")));
        JSONArray children = node.optJSONArray("children");
        for (int i = 0; children != null && i < children.length(); i++) manualDebts(call, children.optJSONObject(i));
    }

    /** Chips of a currency amount, rounded down; "" is chips already. */
    private static long chips(Call call, String currency, String amount) {
        BigDecimal rate = currency.isEmpty() ? BigDecimal.ONE : CHIPS.get(currency);
        if (rate == null) throw call.fail(409, "COUNTER_FX_REJECTED", "Esa moneda no tiene una tasa vigente.");
        try { return new BigDecimal(amount.replace(',', '.')).multiply(rate).setScale(0, RoundingMode.DOWN).longValueExact(); }
        catch (RuntimeException invalid) { throw call.fail(400, "INVALID_AMOUNT", "El importe no es válido."); }
    }

    private static JSONObject fx(String currency, String amount) {
        return json("code", currency, "amount", new BigDecimal(amount.replace(',', '.')).stripTrailingZeros().toPlainString(), "rateVersion", 0);
    }

    private long owed(String clubId, String userId) { return outstanding.getOrDefault(clubId + ":" + userId, 0L); }

    /** Takes applied chips off the debtor's oldest debts and off Home's outstanding map. */
    private void settle(String clubId, String userId, long applied) {
        outstanding.merge(clubId + ":" + userId, -applied, Long::sum);
        for (JSONObject debt : debts)
            if (applied > 0 && debt.optString("clubId").equals(clubId) && debt.optString("debtorUserId").equals(userId)) {
                long taken = Math.min(applied, debt.optLong("remaining")), left = debt.optLong("remaining") - taken;
                put(put(debt, "remaining", left), "remainingUnits", String.valueOf(left));
                applied -= taken;
            }
    }

    /**
     * GET /api/union/network/debts/liquidation?clubId&debtorUserId&kind&amount[&currency][&debtKind]: what the
     * amount would settle of the debtor's debt (withdraw and settle), or record (record, deposit).
     */
    private JSONObject quote(Call call) throws Exception {
        String clubId = call.q("clubId"), debtor = call.q("debtorUserId"), kind = call.q("kind"), currency = call.q("currency");
        requirePrincipal(call, clubId);
        StandInServer.Account account = "club".equals(call.q("debtKind")) ? server.accounts.get(club(call, clubId).optString("ownerId"))
                : member(call, clubId, debtor);
        long amount = chips(call, currency, call.q("amount")), owed = owed(clubId, account.id);
        if (amount < 1) throw call.fail(400, "INVALID_AMOUNT", "El importe no es válido.");
        long applied = kind.matches("withdraw|settle") ? Math.min(owed, amount) : 0;
        long maximum = "withdraw".equals(kind) ? account.balance : "settle".equals(kind) ? Math.min(owed, account.balance) : 1_000_000_000L;
        JSONObject answer = json("clubId", clubId, "debtorUserId", account.id, "kind", kind, "denominationVersion", 2, "amount", amount,
                "available", account.balance, "outstanding", owed, "debtApplied", applied, "netAmount", amount - applied, "maximum", maximum,
                "outstandingUnits", String.valueOf(owed), "debtAppliedUnits", String.valueOf(applied), "netRemainderUnits", String.valueOf(owed - applied));
        if (!currency.isEmpty()) put(answer, "fxIntent", fx(currency, call.q("amount")));
        if (!call.q("debtKind").isEmpty()) put(answer, "debtKind", call.q("debtKind"));
        return answer;
    }

    /**
     * The debt part of a union bank withdrawal from a club with debtWithdrawal, as the club debt's quote computes it:
     * taken off the club's debt, and that quote as the settlement (null when there was no debt).
     */
    JSONObject withdraw(Call call, JSONObject transfer) throws Exception {
        JSONObject quote = quote(new Call("GET", "/api/union/network/debts/liquidation", Map.of("clubId", transfer.optString("targetClubId"), "kind", "withdraw",
                "amount", String.valueOf(transfer.optLong("amount")), "debtKind", "club"), null, call.account));
        if (!quote.optString("outstandingUnits").equals(transfer.optJSONObject("debtWithdrawal").optString("expectedDebtUnits")))
            throw call.fail(409, "DEBT_CHANGED", "La deuda cambió. Revisa el resumen otra vez.");
        if (quote.optLong("debtApplied") == 0) return null;
        settle(quote.optString("clubId"), quote.optString("debtorUserId"), quote.optLong("debtApplied"));
        return quote;
    }

    /**
     * The counter's "Retirar fichas" from a member or several (targetUserIds, each the amount): the members' chips go to
     * the actor; with debtWithdrawal (one entry of its targets per member when several), what each debt takes is settled.
     */
    private JSONObject collect(Call call) throws Exception {
        String clubId = call.s("clubId");
        requirePrincipal(call, clubId);
        JSONArray rows = new JSONArray(), ids = call.body.has("targetUserIds") ? call.body.optJSONArray("targetUserIds")
                : new JSONArray().put(call.s("targetUserId"));
        JSONObject debt = call.body.optJSONObject("debtWithdrawal");
        List<StandInServer.Account> targets = new ArrayList<>();
        // Every member, its chips and its debt are checked before any chips move.
        for (int i = 0; ids != null && i < ids.length(); i++) {
            StandInServer.Account target = member(call, clubId, ids.optString(i));
            long amount = call.body.optBoolean("allAvailable") ? target.balance : call.n("amount", 0);
            if (amount < 1 || amount > target.balance) throw call.fail(409, "INSUFFICIENT_FUNDS", "No hay fichas suficientes.");
            if (debt != null && !String.valueOf(owed(clubId, target.id)).equals(expectation(debt, target.id).optString("expectedDebtUnits")))
                throw call.fail(409, "DEBT_CHANGED", "La deuda cambió. Revisa el resumen otra vez.");
            targets.add(target);
        }
        for (StandInServer.Account target : targets) {
            long amount = call.body.optBoolean("allAvailable") ? target.balance : call.n("amount", 0);
            long applied = debt == null ? 0 : Math.min(owed(clubId, target.id), amount);
            target.balance -= amount;
            call.account.balance += amount;
            settle(clubId, target.id, applied);
            JSONObject row = json("id", Call.uuid(), "clubId", clubId, "kind", "collection", "senderId", target.id, "senderName", target.username,
                    "username", target.username, "recipientId", call.actor(), "amount", amount, "status", "completed", "canDecide", false, "createdAt", Call.now());
            if (call.body.optBoolean("allAvailable")) put(row, "allAvailable", true);
            if (debt != null) put(row, "debtSettlement", json("debtApplied", applied, "netAmount", amount - applied));
            rows.put(row);
        }
        JSONObject answer = json("requestId", call.requestId(), "duplicate", false);
        if (call.body.has("targetUserIds")) put(answer, "exchanges", rows);
        else put(answer, "exchange", rows.optJSONObject(0));
        for (String echoed : new String[] {"fxIntent", "applyDebt"}) if (call.body.has(echoed)) put(answer, echoed, call.body.opt(echoed));
        return answer;
    }

    /** What debtWithdrawal expects of the debtor: its own entry of targets when it names several. */
    private static JSONObject expectation(JSONObject debt, String debtorUserId) {
        JSONArray targets = debt.optJSONArray("targets");
        for (int i = 0; targets != null && i < targets.length(); i++)
            if (debtorUserId.equals(targets.optJSONObject(i).optString("debtorUserId"))) return targets.optJSONObject(i);
        return targets == null ? debt : new JSONObject();
    }

    private JSONObject movement(JSONObject row) {
        JSONObject settlement = row.optJSONObject("debtSettlement");
        JSONObject movement = json("id", row.optString("id"), "at", Call.now(), "kind", row.optString("kind"), "clubId", row.optString("clubId"),
                "label", "collection".equals(row.optString("kind")) ? "Retiro de fichas" : "Envío de fichas", "senderId", row.optString("senderId"),
                "recipientId", row.optString("recipientId"), "from", server.accounts.get(row.optString("senderId")).username,
                "to", server.accounts.get(row.optString("recipientId")).username, "amount", row.optLong("amount"), "balances", new JSONArray());
        if (settlement != null) put(put(movement, "debtApplied", settlement.optLong("debtApplied")), "netAmount", settlement.optLong("netAmount"));
        return movement;
    }

    /** GET /api/union/counter-movements?scope=&clubId=&limit=&order=[&direction]: the movements the scope sees, one page. */
    private JSONObject history(Call call) throws Exception {
        String scope = call.q("scope"), clubId = call.q("clubId");
        if ("union".equals(scope) && !read(call, "/api/union").optBoolean("isUnionAdmin"))
            throw call.fail(403, "HISTORY_FORBIDDEN", "El historial de la Unión es de su administración.");
        if ("club".equals(scope) && !call.actor().equals(club(call, clubId).optString("ownerId")))
            throw call.fail(403, "HISTORY_FORBIDDEN", "El historial del club es de su dueño.");
        JSONArray page = new JSONArray();
        for (JSONObject row : movements) {
            boolean in = call.actor().equals(row.optString("recipientId")), mine = in || call.actor().equals(row.optString("senderId"));
            JSONObject shown = put(Call.copy(row), "direction", in ? "in" : mine ? "out" : "transfer");
            if ((clubId.isEmpty() || clubId.equals(row.optString("clubId"))) && (!"personal".equals(scope) || mine)
                    && (call.q("direction").isEmpty() || call.q("direction").equals(shown.optString("direction"))) && page.length() < 25) page.put(shown);
        }
        return json("scope", scope, "clubId", clubId.isEmpty() ? null : clubId, "denominationVersion", 2, "nextCursor", null, "movements", page);
    }

    /** POST /api/union/network/debts/liquidation: the debtor's chips pay the debt; what is paid waits as abonos. */
    private JSONObject liquidate(Call call) throws Exception {
        String clubId = call.s("clubId");
        requirePrincipal(call, clubId);
        boolean clubDebt = "club".equals(call.s("debtKind"));
        StandInServer.Account debtor = clubDebt ? server.accounts.get(club(call, clubId).optString("ownerId")) : member(call, clubId, call.s("debtorUserId"));
        long amount = call.n("amount", 0), owed = owed(clubId, debtor.id);
        if (!String.valueOf(owed).equals(call.s("expectedDebtUnits"))) throw call.fail(409, "DEBT_CHANGED", "La deuda cambió. Revisa el resumen otra vez.");
        if (amount < 1 || amount > Math.min(owed, debtor.balance)) throw call.fail(409, "INSUFFICIENT_FUNDS", "No hay fichas suficientes.");
        debtor.balance -= amount;
        settle(clubId, debtor.id, amount);
        abonos.merge(clubId + ":" + debtor.id, amount, Long::sum);
        server.changed();
        JSONObject settlement = json("clubId", clubId, "debtorUserId", debtor.id, "kind", "settle", "amount", amount, "debtApplied", amount,
                "debtAppliedUnits", String.valueOf(amount), "netAmount", 0, "netRemainderUnits", String.valueOf(owed - amount));
        if (clubDebt) put(settlement, "debtKind", "club");
        return json("duplicate", false, "receipt", json("requestId", call.requestId(), "action", "settle", "version", ++version), "settlement", settlement);
    }

    /** GET /api/union/network/debts/collections[?clubId]: the abonos waiting, per club and debtor. */
    private JSONObject abonos(Call call) throws Exception {
        if (!read(call, "/api/union").optBoolean("isUnionAdmin")) throw call.fail(403, "DEBT_FORBIDDEN", "Los abonos son de la administración de la Unión.");
        JSONArray rows = new JSONArray();
        for (Map.Entry<String, Long> paid : abonos.entrySet()) {
            String[] key = paid.getKey().split(":");
            if (call.q("clubId").isEmpty() || call.q("clubId").equals(key[0]))
                rows.put(json("clubId", key[0], "clubName", club(call, key[0]).optString("name"), "debtorUserId", key[1],
                        "debtorUsername", server.accounts.get(key[1]).username, "available", paid.getValue(), "availableUnits", String.valueOf(paid.getValue())));
        }
        return json("denominationVersion", 2, "collections", rows);
    }

    /** POST /api/union/network/debts/collections: a debtor's abonos pass to the club owner's balance. */
    private JSONObject passAbonos(Call call) throws Exception {
        String clubId = call.s("clubId");
        requirePrincipal(call, clubId);
        Long credited = abonos.remove(clubId + ":" + call.s("debtorUserId"));
        if (credited == null) throw call.fail(409, "NO_ABONOS", "No hay abonos para pasar.");
        server.accounts.get(club(call, clubId).optString("ownerId")).balance += credited;
        server.changed();
        return json("duplicate", false, "receipt", json("requestId", call.requestId(), "action", "collect", "version", ++version),
                "collection", json("clubId", clubId, "debtorUserId", call.s("debtorUserId"), "credited", credited, "creditedUnits", String.valueOf(credited)));
    }

    /** POST /api/union/network/debts: a player's debt (debtorUserId) or a club's (kind club, owed by its owner), with no chips moved. */
    private JSONObject record(Call call) throws Exception {
        String clubId = call.s("clubId");
        requirePrincipal(call, clubId);
        boolean clubDebt = "club".equals(call.s("kind"));
        StandInServer.Account debtor = clubDebt ? server.accounts.get(club(call, clubId).optString("ownerId")) : member(call, clubId, call.s("debtorUserId"));
        if (clubDebt && !debtor.id.equals(call.s("expectedDebtorId"))) throw call.fail(409, "DEBTOR_CHANGED", "El dueño del club cambió.");
        long amount = call.n("amount", 0);
        if (amount < 1) throw call.fail(400, "INVALID_AMOUNT", "El importe no es válido.");
        JSONObject debt = add(call, clubId, debtor, amount, clubDebt ? "club-manual" : "player");
        JSONObject answer = json("duplicate", false, "receipt", json("requestId", call.requestId(), "action", "record", "version", debts.size()), "debt", debt);
        if (call.body.has("fxIntent")) put(answer, "fxIntent", call.body.opt("fxIntent"));
        return answer;
    }

    private JSONObject add(Call call, String clubId, StandInServer.Account debtor, long amount, String kind) throws Exception {
        JSONObject debt = json("id", Call.uuid(), "clubId", clubId, "clubName", club(call, clubId).optString("name"), "debtorUserId", debtor.id,
                "debtorUsername", debtor.username, "kind", kind, "amount", amount, "recordedAt", Call.now(), "remaining", amount,
                "remainingUnits", String.valueOf(amount), "canSettle", true);
        debts.add(debt);
        outstanding.merge(clubId + ":" + debtor.id, amount, Long::sum);
        server.changed();
        return debt;
    }

    private JSONObject routing(String clubId, String debtor, String kind) {
        return routings.computeIfAbsent(clubId + ":" + debtor + ":" + ("player".equals(kind) ? "player" : "club"), key -> json("applyToDebt", false, "version", 0));
    }

    /** POST /api/union/network/debts/daily-earnings-routing {clubId, debtorUserId, kind, applyToDebt, expectedVersion}: the day's earnings to the debt or not. */
    private JSONObject route(Call call) throws Exception {
        requirePrincipal(call, call.s("clubId"));
        JSONObject state = routing(call.s("clubId"), call.s("debtorUserId"), call.s("kind"));
        if (call.n("expectedVersion", -1) != state.optLong("version")) throw call.fail(409, "ROUTING_CHANGED", "La opción cambió. Vuelve a abrir las deudas.");
        put(put(state, "applyToDebt", call.body.optBoolean("applyToDebt")), "version", state.optLong("version") + 1);
        return json("duplicate", false, "clubId", call.s("clubId"), "debtorUserId", call.s("debtorUserId"), "kind", call.s("kind"),
                "receipt", json("requestId", call.requestId(), "action", "daily-earnings-routing", "version", state.optLong("version")),
                "dailyEarningsRouting", Call.copy(state));
    }

    /** GET /api/union/network/debts?limit=50&offset=N[&clubId=]: the debts still owed, with each debtor's total. */
    private JSONObject ledger(Call call) throws Exception {
        if (!read(call, "/api/union").optBoolean("isUnionAdmin")) throw call.fail(403, "DEBT_FORBIDDEN", "El registro de deudas es de la administración de la Unión.");
        List<JSONObject> open = new ArrayList<>();
        for (JSONObject debt : debts)
            if (debt.optLong("remaining") > 0 && (call.q("clubId").isEmpty() || call.q("clubId").equals(debt.optString("clubId")))) {
                long owed = owed(debt.optString("clubId"), debt.optString("debtorUserId"));
                JSONObject row = put(put(Call.copy(debt), "debtorOutstanding", owed), "debtorOutstandingUnits", String.valueOf(owed));
                put(row, "dailyEarningsRouting", Call.copy(routing(debt.optString("clubId"), debt.optString("debtorUserId"), debt.optString("kind"))));
                open.add(put(put(row, "debtorKindOutstanding", owed), "debtorKindOutstandingUnits", String.valueOf(owed)));
            }
        int offset = Integer.parseInt(call.q("offset").isEmpty() ? "0" : call.q("offset")), end = Math.min(open.size(), offset + 50);
        return json("denominationVersion", 2, "debts", Call.array(open.subList(Math.min(offset, end), end)), "nextOffset", end < open.size() ? end : null);
    }

    private JSONObject changeSettings(Call call) throws Exception {
        if (!read(call, "/api/union").optBoolean("isUnionAdmin")) throw call.fail(403, "DEBT_FORBIDDEN", "Sólo la administración de la Unión cambia los porcentajes.");
        if (call.n("expectedVersion", -1) != settings.optLong("version")) throw call.fail(409, "SETTINGS_CHANGED", "Los porcentajes cambiaron. Vuelve a abrirlos.");
        long debt = call.n("debtPaymentBps", -1), commission = call.n("commissionBps", -1);
        if (debt < 0 || commission < 0 || debt + commission > 10_000) throw call.fail(400, "INVALID_SETTINGS", "Los porcentajes no son válidos.");
        settings = json("debtPaymentBps", debt, "commissionBps", commission, "version", settings.optLong("version") + 1);
        return json("duplicate", false, "receipt", json("requestId", call.requestId(), "action", "settings", "version", settings.optLong("version")), "settings", settings);
    }

    /** POST /api/club/admin/chips: the union admin recharges (or withdraws from) a player of a club, recording the recharge as a debt on request. */
    private JSONObject recharge(Call call) throws Exception {
        String clubId = call.s("clubId");
        if (!read(call, "/api/union").optBoolean("isUnionAdmin")) throw call.fail(403, "RECHARGE_FORBIDDEN", "Sólo la administración de la Unión recarga fichas.");
        club(call, clubId);
        StandInServer.Account target = member(call, clubId, call.s("targetUserId"));
        long amount = call.n("amount", 0);
        if (amount == 0 || target.balance + amount < 0) throw call.fail(409, "INSUFFICIENT_FUNDS", "No hay fichas suficientes.");
        JSONObject debt = call.body.optJSONObject("debtWithdrawal");
        long owed = owed(clubId, target.id), applied = debt == null ? 0 : Math.min(owed, -amount);
        target.balance += amount;
        settle(clubId, target.id, applied);
        JSONObject operation = json("id", Call.uuid(), "requestId", call.requestId(), "status", "succeeded", "adminId", call.actor(), "clubId", clubId,
                "targetUserId", target.id, "username", target.username, "amount", amount, "recordDebt", call.body.optBoolean("recordDebt"));
        if (call.body.has("fxIntent")) put(operation, "fxIntent", call.body.opt("fxIntent"));
        if (debt != null) put(operation, "debtSettlement", json("debtApplied", applied, "netAmount", -amount - applied));
        if (call.body.optBoolean("recordDebt")) {
            JSONObject recorded = add(call, clubId, target, amount, call.body.optBoolean("clubAdjustment") ? "club-recharge" : "player");
            put(operation, "debtRecorded", json("debtId", recorded.optString("id"), "amount", amount, "clubId", clubId, "debtorUserId", target.id,
                    "kind", call.body.optBoolean("clubAdjustment") ? "club" : "player"));
        }
        return json("operation", operation, "duplicate", false);
    }
}
