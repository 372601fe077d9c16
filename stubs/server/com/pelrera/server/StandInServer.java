package com.pelrera.server;

import static com.pelrera.server.Call.json;
import static com.pelrera.server.Call.put;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the game server, for tests and the start class only: it is not the real server. A
 * small HTTP server on 127.0.0.1 that keeps accounts, sessions and each area's objects in memory
 * and computes every answer from the request and that state. It answers the routes the app calls
 * with the shapes the app reads, and rebuilds no game rules beyond what a screen needs to move on.
 */
public final class StandInServer {
    interface Route { Object answer(Call call) throws Exception; }

    static final class Account {
        final String id = Call.uuid(), username, passwordHash;
        String currency; long balance = 5000, photoVersion;
        byte[] photo;
        Account(String username, String passwordHash, String currency) {
            this.username = username; this.passwordHash = passwordHash; this.currency = currency;
        }
        JSONObject user() { return json("id", id, "username", username); }
    }

    /** Every fx quote the stand-in knows; a null entry is a currency without a rate. */
    private static final String[][] RATES = {{"USD", "1"}, {"MN", "920"}, {"EUR", null}, {"RUB", null}, {"BRL", null}};

    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, String> sessions = new HashMap<>();
    final Map<String, Route> routes = new HashMap<>();
    private final Map<String, JSONObject> replies = new HashMap<>();
    /** The seat diagnostics uploaded, one "kind outcome status" each. */
    public final List<String> seatDiagnostics = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private final Games games = new Games(this);
    private final Clubs clubs = new Clubs(this);
    private final Social social = new Social(this);
    private final Notices notices = new Notices(this);
    private final Network network = new Network(this);
    private HttpServer server;
    private ExecutorService workers;
    private volatile boolean closed, seating, baccaratRules;

    public StandInServer() {
        post("/api/auth/register", this::register);
        post("/api/auth/login", this::login);
        post("/api/auth/logout", call -> { sessions.values().removeIf(call.actor()::equals); return json("signedOut", true); });
        get("/api/auth/session", call -> account(call.account));
        get("/api/auth/currencies", call -> json("currencies", Call.array(currencies())));
        get("/api/auth/currency", call -> account(call.account));
        post("/api/auth/currency", this::changeCurrency);
        get("/api/native/capabilities", call -> json("privateTables", json("version", 1), "supportedVariants", Call.array(java.util.List.of("trio-par", "tres-dos", "tres-tres")),
                "baccarat", json("seatLimit", 6, "unlimitedBet", false), "tableSeating", seating ? json("version", 1) : null,
                "clubMemberPolicy", json("variantStakeLimits", true), "clubAdmissions", json("settings", "/api/union/membership-requests/admission",
                        "batchDecision", "/api/union/membership-requests/decision-batch")));
        post("/api/native/seat-diagnostics", call -> {
            JSONArray events = call.body.optJSONArray("events"), accepted = new JSONArray();
            for (int i = 0; events != null && i < events.length(); i++) {
                accepted.put(events.optJSONObject(i).optString("id"));
                seatDiagnostics.add(events.optJSONObject(i).optString("kind") + " " + events.optJSONObject(i).optString("outcome") + " " + events.optJSONObject(i).optInt("status"));
            }
            return json("accepted", accepted);
        });
        post("/api/table-admission/resolve", this::admission);
        games.register();
        clubs.register();
        social.register();
        new Suerte(this, clubs).register();
        notices.register();
        network.register();
        Home home = new Home(this);
        (network.debts = new Debts(this, home)).register();
        home.register(); // last: it adds to the answers of the routes above
    }

    /** Binds 127.0.0.1 on a free port and returns that port. */
    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        workers = Executors.newCachedThreadPool(task -> { Thread thread = new Thread(task, "stand-in-server"); thread.setDaemon(true); return thread; });
        server.setExecutor(workers);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public String origin() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    /** Makes the account named username an administrator of the union (the union has none at start). */
    public synchronized void appointUnionAdmin(String username) { clubs.appoint(username); }

    /** Books a domino game of the player named username in a club of the union that left the union amount chips. */
    public synchronized void networkEarning(String clubId, String username, long amount) { network.earn(clubId, username, amount); }

    /** Makes the union bank's withdrawals from the club wait for its owner's approval (they are posted at once at start). */
    public synchronized void networkWithdrawalsNeedApproval(String clubId) { network.approvals.add(clubId); }

    /** Applies the next write to path but loses its answer (a 504); a retry with the same requestId gets it again. */
    public synchronized void loseNextAnswer(String path) { lost.add(path); }

    private final java.util.Set<String> lost = new java.util.HashSet<>();

    /** Offers the automatic seat and the seat queue (tableSeating; off at start). */
    public synchronized void enableTableSeating() { seating = true; }

    /** Refuses a baccarat join until the player has accepted the play rules (not needed at start). */
    public synchronized void requireBaccaratRules() { baccaratRules = true; }

    boolean baccaratRulesMissing(String actor) { return baccaratRules && !social.accepted(actor); }

    /** Switches table voice on for every table (it is off at start). */
    public synchronized void enableTableVoice() { notices.voice = true; }

    boolean tableVoice() { return notices.voice; }

    /** Makes every domino seat need a recent location fix (not needed at start). */
    public synchronized void requireTableLocation() { notices.location = true; }

    /** Makes a waiting card table count ms down before its first hand once two players sit (it deals at once at start). */
    public synchronized void delayCardStart(long ms) { cardStart = ms; }

    /** Sets a card turn's regular time, after which the player's reserve runs (20 s at start). */
    public synchronized void cardTurnTime(long ms) { cardTurn = ms; }

    long cardStart, cardTurn = 20_000;

    /** Deals these ranks as the next baccarat cards, in dealing order (bank, point, bank, point, then third cards); random after them. */
    public synchronized void dealBaccarat(int... ranks) { for (int rank : ranks) baccaratRanks.add(rank); }

    final java.util.Deque<Integer> baccaratRanks = new java.util.ArrayDeque<>();

    public void close() {
        closed = true;
        synchronized (this) { notifyAll(); }
        if (server != null) server.stop(0);
        if (workers != null) workers.shutdownNow();
    }

    void get(String path, Route route) { routes.put("GET " + path, route); }
    void post(String path, Route route) { routes.put("POST " + path, route); }

    /** Wakes the table streams after a change of state. */
    void changed() { notifyAll(); }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath(), method = exchange.getRequestMethod();
            Map<String, String> query = Call.parseQuery(exchange.getRequestURI().getRawQuery());
            String raw = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            JSONObject body;
            try { body = raw.isEmpty() ? null : new JSONObject(raw); }
            catch (Exception invalid) { send(exchange, 400, json("error", "La solicitud no es JSON válido.", "code", "INVALID_JSON")); return; }
            if ("/api/native/table-stream".equals(path)) { stream(exchange, query); return; }
            Object answer;
            int status = 200;
            try {
                synchronized (this) { answer = answer(exchange, method, path, query, body); }
            } catch (Call.Failure failure) {
                answer = failure.data; status = failure.status;
            }
            if (answer instanceof byte[]) {
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                exchange.sendResponseHeaders(200, ((byte[]) answer).length);
                exchange.getResponseBody().write((byte[]) answer);
                exchange.close();
            } else send(exchange, status, (JSONObject) answer);
        } catch (Exception error) {
            send(exchange, 500, json("error", "Error interno del servidor de prueba.", "code", "INTERNAL", "detail", String.valueOf(error)));
        }
    }

    private Object answer(HttpExchange exchange, String method, String path, Map<String, String> query, JSONObject body) throws Exception {
        Route route = routes.get(method + " " + path);
        Account account = path.matches("/api/auth/(register|login|currencies)") ? null : signedIn(exchange);
        Call call = new Call(method, path, query, body, account);
        if (route == null) route = routes.get(method + " " + prefix(path));
        if (route == null) throw call.fail(404, "NOT_FOUND", "Esta función no está disponible en el servidor.");
        // A repeated write (same actor, route and requestId) gets its first answer again, marked duplicate.
        String key = account == null || !call.post() || call.requestId().isEmpty() ? null : account.id + " " + path + " " + call.requestId();
        JSONObject earlier = key == null ? null : replies.get(key);
        if (earlier != null) {
            JSONObject again = Call.copy(earlier);
            return again.has("duplicate") ? put(again, "duplicate", true) : again;
        }
        Object answer = route.answer(call);
        if (key != null && answer instanceof JSONObject) replies.put(key, Call.copy((JSONObject) answer));
        if (lost.remove(path)) throw new Call.Failure(504, json("error", "Se perdió la respuesta del servidor.", "code", "ANSWER_LOST"));
        return answer;
    }

    /** A family route is registered under its prefix with "*": "/api/chess/*". */
    private static String prefix(String path) { return path.substring(0, path.lastIndexOf('/') + 1) + "*"; }

    private Account signedIn(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String id = header != null && header.startsWith("Bearer ") ? sessions.get(header.substring(7).trim()) : null;
        if (id == null) throw new Call.Failure(401, json("error", "Tu sesión terminó. Vuelve a entrar.", "code", "UNAUTHENTICATED"));
        String actor = exchange.getRequestHeaders().getFirst("X-Trio-Account");
        if (actor != null && !actor.isEmpty() && !actor.equals(id))
            throw new Call.Failure(403, json("error", "La cuenta de la solicitud no es la de la sesión.", "code", "ACCOUNT_MISMATCH"));
        return accounts.get(id);
    }

    private JSONObject register(Call call) throws Exception {
        String username = call.s("username").trim(), currency = call.body.isNull("currency") ? "MN" : call.s("currency");
        if (!username.matches("[A-Za-z0-9_.-]{3,24}"))
            throw call.fail(400, "INVALID_USERNAME", "El usuario debe tener de 3 a 24 letras, números, punto, guion o guion bajo.");
        if (call.s("password").length() < 6) throw call.fail(400, "INVALID_PASSWORD", "La contraseña debe tener al menos 6 caracteres.");
        if (!currencies().contains(currency)) throw call.fail(400, "INVALID_CURRENCY", "Esa moneda no está disponible.");
        for (Account other : accounts.values())
            if (other.username.equalsIgnoreCase(username)) throw call.fail(409, "USERNAME_TAKEN", "Ese usuario ya existe.");
        Account account = new Account(username, hash(call.s("password")), currency);
        accounts.put(account.id, account);
        return signIn(account);
    }

    private JSONObject login(Call call) throws Exception {
        for (Account account : accounts.values())
            if (account.username.equalsIgnoreCase(call.s("username").trim()) && account.passwordHash.equals(hash(call.s("password"))))
                return signIn(account);
        throw call.fail(401, "INVALID_CREDENTIALS", "Usuario o contraseña incorrectos.");
    }

    private JSONObject signIn(Account account) {
        byte[] token = new byte[32];
        random.nextBytes(token);
        String session = hex(token);
        sessions.put(session, account.id);
        return json("user", account.user(), "session", session);
    }

    /** The account with its money and fx block (FxUsdRates version 2, ChipDisplay money version 2). */
    JSONObject account(Account account) {
        JSONObject rates = new JSONObject();
        for (String[] rate : RATES)
            put(rates, rate[0], rate[1] == null ? null : json("code", rate[0], "version", 0, "numerator", rate[1], "denominator", "1", "rate", rate[1]));
        return json("user", account.user(), "walletBalance", account.balance, "displayCurrency", account.currency, "displayOnly", true,
                "money", json("moneyVersion", 2, "baseCurrency", "USD", "unitsPerUsd", "4600", "legacyUnitsPerChip", "5"),
                "fxVersion", 2, "baseCurrency", "USD", "version", 0, "usdRates", rates);
    }

    private static List<String> currencies() {
        List<String> codes = new ArrayList<>();
        for (String[] rate : RATES) if (rate[1] != null) codes.add(rate[0]);
        codes.remove("MN"); codes.add(0, "MN");
        return codes;
    }

    private JSONObject changeCurrency(Call call) {
        String code = call.s("displayCurrency");
        if (!currencies().contains(code)) throw call.fail(400, "INVALID_CURRENCY", "Esa moneda no está disponible.");
        call.account.currency = code;
        return put(put(account(call.account), "requestId", call.requestId()), "duplicate", false);
    }

    /**
     * POST /api/table-admission/resolve {admissionVersion, route, payload}: how an earlier seat request of the actor
     * ended. Committed when it was answered with a 2xx, otherwise cancelled: a refused seat was never applied.
     */
    private JSONObject admission(Call call) throws Exception {
        String route = call.s("route");
        JSONObject payload = call.body.getJSONObject("payload"), hashed = Call.copy(payload);
        for (String key : new String[] {"denominationVersion", "responseDenominationVersion", "voiceAdmission"}) hashed.remove(key);
        String requestId = payload.optString("requestId"),
                text = "[" + canonical(route) + "," + payload.optLong("denominationVersion", 1) + "," + canonical(hashed) + "]";
        return json("admissionVersion", 1, "actorId", call.actor(), "route", route, "requestId", requestId, "payloadHash", hash(text),
                "terminal", true, "outcome", replies.containsKey(call.actor() + " " + route + " " + requestId) ? "committed" : "cancelled",
                "at", Call.now());
    }

    /** JSON with sorted keys and whole numbers, the form a seat request is hashed in. */
    private static String canonical(Object value) {
        if (value instanceof String) return "\"" + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        if (value instanceof Number) return Long.toString(((Number) value).longValue());
        if (value instanceof JSONArray) {
            List<String> items = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) items.add(canonical(((JSONArray) value).opt(i)));
            return "[" + String.join(",", items) + "]";
        }
        if (value instanceof JSONObject) {
            List<String> keys = new ArrayList<>(), items = new ArrayList<>();
            ((JSONObject) value).keys().forEachRemaining(keys::add);
            java.util.Collections.sort(keys);
            for (String key : keys) items.add(canonical(key) + ":" + canonical(((JSONObject) value).opt(key)));
            return "{" + String.join(",", items) + "}";
        }
        return value == null || value == JSONObject.NULL ? "null" : value.toString();
    }

    /**
     * GET /api/native/table-stream: 200 chunked, one JSON line per frame. The first is a snapshot at
     * revision 1; each change of the table's document sends a patch at the next revision; a heartbeat goes out
     * after 10 s without a frame. It ends when the client goes, the table goes or the server closes.
     */
    private void stream(HttpExchange exchange, Map<String, String> query) throws IOException {
        Account account;
        JSONObject state;
        try {
            synchronized (this) { account = signedIn(exchange); state = games.streamState(query, account); }
        } catch (Call.Failure failure) { send(exchange, failure.status, failure.data); return; }
        exchange.getResponseHeaders().set("Content-Type", "application/x-ndjson; charset=utf-8");
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        long revision = 1;
        String shown = comparable(state);
        JSONObject sent = state;
        try {
            line(out, json("type", "snapshot", "v", 1, "revision", revision, "state", state));
            while (!closed) {
                JSONObject frame;
                synchronized (this) {
                    long deadline = Call.now() + 10_000;
                    while (true) {
                        try { state = games.streamState(query, account); } catch (Call.Failure gone) { state = null; }
                        if (closed || state == null) return;
                        if (!comparable(state).equals(shown)) { shown = comparable(state); frame = patch(sent, state, ++revision); sent = state; break; }
                        long left = deadline - Call.now();
                        if (left <= 0) { frame = json("type", "heartbeat"); break; }
                        wait(left);
                    }
                }
                line(out, frame);
            }
        } catch (IOException | InterruptedException gone) {
            // The client went away or the server is closing.
        } finally { exchange.close(); }
    }

    /** The change from the last sent state, as a patch of its top-level keys: set what differs, remove what went. */
    private static JSONObject patch(JSONObject before, JSONObject after, long revision) {
        JSONArray set = new JSONArray(), remove = new JSONArray();
        for (java.util.Iterator<String> keys = after.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!String.valueOf(after.opt(key)).equals(String.valueOf(before.opt(key)))) set.put(new JSONArray().put(new JSONArray().put(key)).put(after.opt(key)));
        }
        for (java.util.Iterator<String> keys = before.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!after.has(key)) remove.put(new JSONArray().put(key));
        }
        return json("type", "patch", "v", 1, "revision", revision, "baseRevision", revision - 1, "set", set, "remove", remove);
    }

    private static String comparable(JSONObject state) {
        JSONObject copy = Call.copy(state);
        copy.remove("serverNow");
        if (copy.optJSONObject("table") != null) copy.optJSONObject("table").remove("serverNow");
        return copy.toString();
    }

    private static void line(OutputStream out, JSONObject frame) throws IOException {
        out.write((frame + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    static String hash(String text) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte item : bytes) out.append(String.format("%02x", item));
        return out.toString();
    }
}
