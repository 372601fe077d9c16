/*
 * Gives the app one client for its game server. Each public method names a route and hands a task
 * to a bounded pool, and the outcome always comes back on the main looper as either a JSON answer
 * or an ApiError. Plain reads and writes go straight through exchange and open. Journaled writes
 * are first stored as pending records, sent one at a time per actor, and cleared only when the
 * route's acknowledgement or a definitive rejection settles them. Shared state (the per-actor
 * sending lane, in-flight transport keys, cached pending flags, recovered table PINs and one-shot
 * seat headers) lives in concurrent collections, because pool threads, stream threads and the main
 * thread all touch it; requests made before attachSeatDiagnostics go to the default origin, and
 * table streams run on their own daemon threads, polling while the stream is down.
 */
package com.pelrera.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

/*
 * The app's own client to its game server. The wire, which the stand-in server matches:
 * - Origin: SharedPreferences "settings", key "api_origin" (default https://juego.example), read
 *   through the context given to attachSeatDiagnostics. GET when there is no body, otherwise POST
 *   with Content-Type application/json; charset=utf-8. Redirects are not followed.
 * - Headers: Accept: application/json; Authorization: Bearer <SecureStore "session">;
 *   X-Trio-Account: <actor, or the signed-in user id>; X-Trio-T-Currency: 3;
 *   X-Trio-Debt-Context: principal on principal debt reads and writes;
 *   X-Trio-Table-Location-Override: <roomId> on the next send of a seat write refused by a
 *   definitive 409 TABLE_LOCATION_NEARBY; X-Trio-Table-Location-Precision-Retry: 1 on the next send
 *   after a 409 TABLE_LOCATION_LOW_PRECISION.
 * - Errors: 4xx/5xx -> ApiError(status, the body's "error" or a Spanish text, parsed body,
 *   "http-4xx"/"http-5xx") with Retry-After; status 0 -> "transport", "timeout", "receipt" (2xx
 *   unreadable, or not acknowledged), "busy", "context", "quiet" (the wait for a journaled write
 *   ran out; its answer still settles the journal).
 * - Journaled writes carry payload.requestId (a v4 UUID, added unless present). A 2xx clears the
 *   pending record only when the route's acknowledgement accepts it; a resend repeats route and
 *   payload. A seat admission resent 8 s after it was made is first asked at
 *   POST /api/table-admission/resolve {admissionVersion:1, route, payload}; one left pending is asked
 *   there 8 s after it was made and every 30 s after that (resolvePendingAdmission).
 * - Table stream: GET /api/native/table-stream?game=chess|domino|baccarat&roomId=&matchId=
 *   &spectator=0|1[&clubId=], 200 chunked, one JSON object per line: {type:"snapshot", v:1,
 *   revision, state}, {type:"patch", v:1, revision, baseRevision, set, remove[, splice]},
 *   {type:"heartbeat"}, {type:"version", version:"<digits>"}, or encrypted {sequence, nonce,
 *   ciphertext, tag} (base64; AES-256-GCM keyed by the base64 response header X-Trio-Stream-Key;
 *   the plaintext is one of the other lines). 401/403 end it (DENIED), 404/501 too (UNAVAILABLE);
 *   otherwise it reconnects and meanwhile polls /api/chess/table?roomId=,
 *   /api/chess/spectate?roomId=[&matchId=], /api/domino/table?roomId= or
 *   /api/baccarat/state?clubId=&roomId=.
 * - Every other route is named by the method that calls it.
 */
public final class NativeApi {
    /**
     * Called on the main looper with the JSON answer and a null error, or with a null result and
     * the error; submit never passes both.
     */
    public interface Callback { void done(JSONObject result, ApiError error); }

    /**
     * Gets the raw body bytes and the server's Content-Type, or two nulls and the error.
     */
    public interface ImageCallback { void done(byte[] bytes, String contentType, ApiError error); }

    /**
     * Carries both a user-facing message and a machine-readable diagnosticOutcome.
     * quietConfirmation, the table stream's failure mapping and SeatDiagnostics read
     * diagnosticOutcome, so its value matters more than the text.
     */
    public static class ApiError extends Exception {
        final int status;
        final JSONObject data;
        final String diagnosticOutcome;
        /**
         * Not final because open fills it in after construction. It stays 0 when Retry-After is
         * absent or not a plain integer.
         */
        int retryAfterSeconds;

        /**
         * Used for the local precondition failures, which carry no outcome, so quietConfirmation
         * is always false for them.
         */
        public ApiError(int status, String message, JSONObject data) { this(status, message, data, null); }

        public ApiError(int status, String message, JSONObject data, String diagnosticOutcome) {
            super(message);
            this.status = status;
            this.data = data;
            this.diagnosticOutcome = diagnosticOutcome;
        }
    }

    /**
     * RETRYING is posted on every drop before the stream reconnects; DENIED and UNAVAILABLE end
     * the stream thread for good.
     */
    public enum TableStreamFailure { RETRYING, DENIED, UNAVAILABLE }

    /**
     * Every callback runs on the main looper, and only while the stream is attached and the client
     * is open. tableFrame receives either the state TableFrameDelta returns for a stream line or
     * the state read by a poll.
     */
    public interface TableFrames {
        void tableFrame(JSONObject frame);
        default void tableConnection(boolean live) {}
        default void tableFailure(TableStreamFailure failure) {}
        default void dominoTableVersion(long version) {}
    }

    /**
     * Work run on a pool thread. An ApiError thrown from it keeps its status and outcome; submit
     * turns any other exception into a context error.
     */
    private interface Task<T> { T run() throws Exception; }
    private interface Done<T> { void done(T result, ApiError error); }

    private static final String DEFAULT_ORIGIN = "https://juego.example";
    /**
     * READ_MS is borrowed from PendingMutationJournal.INTERACTION_MS. send widens it further for
     * routes whose TableLocationPolicy interaction delay is longer.
     */
    private static final int CONNECT_MS = 4_000, READ_MS = (int) PendingMutationJournal.INTERACTION_MS;
    private static final String QUIET = "quiet", UNION_BANK = "/api/game/union-bank/";
    /**
     * Both are flat name/value arrays for open's varargs. open reads them two at a time and
     * ignores a trailing odd element.
     */
    private static final String[] PRINCIPAL = {"X-Trio-Debt-Context", "principal"}, NO_HEADERS = {};
    /**
     * The inbox decision routes; notificationDecisionRequest hands out ids only for records on one
     * of these.
     */
    private static final Set<String> DECISIONS = Set.of("/api/union/applications/decision",
            "/api/union/membership-requests/decision", "/api/union/applications/affiliate/decision");

    private final SecureStore store;
    /**
     * Adapter that exposes SecureStore through the single string-store interface that the journal
     * and NativeFlowPolicy both take.
     */
    private final NativeFlowPolicy.StringStore strings;
    private final PendingMutationJournal journal;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Four fixed threads and a queue of 64. With four tasks running and 64 waiting, the 69th
     * submission is rejected, and submit reports it as busy instead of queueing it.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(4, 4, 30, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(64), task -> daemon(task, "trio-native-api"));
    /**
     * Club network reads run on ClubNetworkReads' lane rather than this client's pool; close shuts
     * both down.
     */
    private final ExecutorService networkReads = ClubNetworkReads.lane();
    /**
     * sending holds the actors whose journaled send is in flight, allowing one per actor. running
     * holds actor:route:requestId keys of writes currently on the wire, and
     * resolvePendingAdmission hands that set to AdmissionPendingRecovery.canResolve.
     */
    private final Set<String> sending = ConcurrentHashMap.newKeySet(), running = ConcurrentHashMap.newKeySet();
    /**
     * Memo of whether an actor has journal records. Every path that can change the journal removes
     * the actor's entry, so the next hasPending reads the journal again.
     */
    private final Map<String, Boolean> pendingCache = new ConcurrentHashMap<>();
    /**
     * Plain table PINs keyed by journal record id, held only in memory. The journal stores only a
     * salted commitment, so after a restart recoverTablePin has to rebuild an entry before a
     * resend can carry the PIN.
     */
    private final Map<String, String> pins = new ConcurrentHashMap<>();
    /**
     * One-shot extra headers for the next send of a record id. They are set after certain location
     * refusals and taken out when that next send starts.
     */
    private final Map<String, String[]> seatHeaders = new ConcurrentHashMap<>();
    private final Set<TableStream> streams = ConcurrentHashMap.newKeySet();
    /**
     * The last answer of /api/native/capabilities fetched through request. It is null until then,
     * which makes the baccarat accessors return their defaults.
     */
    private volatile JSONObject capabilities;
    /**
     * The actor's admission record together with its timing. It is kept across calls while its raw
     * JSON is unchanged, so repeated polls do not restart its clock.
     */
    private volatile AdmissionPendingRecovery.Pending admission;
    private volatile Context context;
    private volatile SeatDiagnostics diagnostics;
    /**
     * Once close sets this, deliver and the stream's posts drop every callback, including ones
     * already queued on the main looper.
     */
    private volatile boolean closed;

    public NativeApi(SecureStore store) {
        this.store = store;
        strings = new NativeFlowPolicy.StringStore() {
            @Override public String get(String key) throws Exception { return store.get(key); }
            @Override public void put(String key, String value) throws Exception { store.put(key, value); }
        };
        journal = new PendingMutationJournal(strings);
        // Lets even the four core threads exit after 30 s idle, so an unused client holds no
        // threads.
        executor.allowCoreThreadTimeOut(true);
    }

    /** True when the error only says the outcome will be confirmed another way: re-read, don't resend. */
    static boolean quietConfirmation(ApiError error) {
        // Only the journaled wait and send's admission shortcut build QUIET errors. Both mean the
        // record is, or will be, settled without another send.
        return error != null && error.status == 0 && QUIET.equals(error.diagnosticOutcome);
    }

    /** The id retryNotificationDecision takes for a pending inbox decision, or "". */
    static String notificationDecisionRequest(JSONObject pendingRecord) throws Exception {
        // retryNotificationDecision matches its argument against the record's route, a colon and
        // payload.requestId, so the id returned here has to take that shape for a later retry to
        // find the record. A null record or any other route yields the empty string.
        return pendingRecord != null && DECISIONS.contains(pendingRecord.optString("route"))
                ? PendingMutationJournal.recordId(pendingRecord) : "";
    }

    // ---- lifecycle ----

    public void attachSeatDiagnostics(Context context) {
        // The application context is kept so origin() can read preferences without holding an
        // Activity; SeatDiagnostics still gets the context as passed.
        this.context = context.getApplicationContext();
        diagnostics = new SeatDiagnostics(context);
        // Resumes any diagnostics batch for the signed-in user. upload sends it synchronously
        // through exchange.
        diagnostics.resume(userId(), this::upload);
    }

    public void close() {
        // Set before anything is shut down, so callbacks already posted to the main looper are
        // dropped.
        closed = true;
        // shutdownNow interrupts tasks that are running. Their outcomes may still be posted, but
        // deliver discards them because closed is already true.
        executor.shutdownNow();
        networkReads.shutdownNow();
        // TableStream.close removes the stream from streams during this loop, which the concurrent
        // set's iterator tolerates.
        for (TableStream stream : streams) stream.close();
    }

    // ---- generic transports ----

    public void request(String path, JSONObject body, Callback cb) {
        // Sends with no actor, so open skips the session-match check and sends the signed-in user
        // as X-Trio-Account.
        submit(executor, () -> {
            JSONObject answer = exchange(null, path, body, CONNECT_MS, READ_MS);
            // The capabilities cache is filled only on this exact path; the same route with a
            // query string does not update it.
            if ("/api/native/capabilities".equals(path)) capabilities = answer;
            return answer;
        }, cb::done);
    }

    /**
     * Each of these is unjournaled: one exchange, no requestId added, nothing kept for a retry.
     */
    public void pushRequest(String actor, String path, JSONObject body, Callback cb) { call(actor, path, body, cb); }
    public void chessRequest(String actor, String path, JSONObject body, Callback cb) { call(actor, path, body, cb); }
    public void voiceRequest(String actor, String path, JSONObject body, Callback cb) { call(actor, path, body, cb); }
    public void moderationRequest(String actor, String path, JSONObject body, Callback cb) { call(actor, path, body, cb); }
    public void practiceRequest(String actor, String route, JSONObject body, Callback cb) { call(actor, "/api/practice/" + route, body, cb); }

    /**
     * A null body is a plain read. Any body becomes a journaled write with a requestId, a pending
     * record and a receipt check.
     */
    public void dominoRequest(String actor, String path, JSONObject body, Callback cb) {
        if (body == null) call(actor, path, null, cb);
        else write(actor, path, body, false, cb);
    }

    public void baccaratRequest(String actor, String path, JSONObject body, Callback cb) { write(actor, path, body, false, cb); }

    /**
     * open applies the same session and status checks as exchange, but the body is returned as raw
     * bytes instead of parsed JSON.
     */
    public void requestImage(String path, ImageCallback cb) {
        submit(executor, () -> {
            HttpURLConnection connection = open(null, path, null, CONNECT_MS, READ_MS);
            try (InputStream in = connection.getInputStream()) {
                // The bytes and the type travel in one array because a Task returns a single
                // value; the callback below unpacks it.
                return new Object[] {in.readAllBytes(), connection.getContentType()};
            } finally { connection.disconnect(); }
        }, (Object[] image, ApiError error) -> cb.done(image == null ? null : (byte[]) image[0],
                image == null ? null : (String) image[1], error));
    }

    // ---- journaled writes and their pending records ----

    public void mutate(String actor, String route, JSONObject payload, Callback cb) { write(actor, route, payload, false, cb); }
    /**
     * principal marks the stored record, so the first send and every resend carry the debt-context
     * header.
     */
    public void mutatePrincipalDebt(String actor, String route, JSONObject payload, Callback cb) { write(actor, route, payload, true, cb); }

    /**
     * ConcurrentHashMap rejects a null key with NullPointerException, so a null actor answers
     * false. A journal that cannot be read also answers false, and that false stays cached until a
     * send or resolve removes the entry.
     */
    public boolean hasPending(String actor) {
        try {
            return pendingCache.computeIfAbsent(actor, key -> {
                try { return !journal.records(key).isEmpty(); } catch (Exception unreadable) { return false; }
            });
        } catch (RuntimeException noActor) { return false; }
    }

    /** The oldest pending record of the actor, or null. */
    public JSONObject pendingIntent(String actor) throws Exception {
        // Keeps the smallest createdAt. On a tie the first record the journal lists stays, and a
        // record without createdAt counts as 0, so it wins.
        JSONObject oldest = null;
        for (JSONObject record : journal.records(actor))
            if (oldest == null || record.optLong("createdAt") < oldest.optLong("createdAt")) oldest = record;
        return oldest;
    }

    public void retryPending(String actor, Callback cb) {
        JSONObject record;
        try { record = pendingIntent(actor); } catch (Exception unreadable) { record = null; }
        // Even this local failure is posted to the main looper, never called back synchronously.
        if (record == null) deliver(cb::done, null, new ApiError(0, "No hay ninguna solicitud pendiente.", null));
        else resend(actor, record, cb);
    }

    /**
     * Every retry method returns true only when a matching record was found and resent. It returns
     * false when none matched or the journal could not be read, and in that case cb is never
     * called.
     */
    public boolean retryDebtMutation(String actor, String route, String requestId, Callback cb) {
        // Takes only records without the principal marker, so this and retryPrincipalDebtMutation
        // never pick up each other's records.
        return retry(actor, cb, record -> sent(record, route, requestId) && !record.optBoolean(PrincipalDebtContext.MARKER));
    }

    public boolean retryPrincipalDebtMutation(String actor, String route, String requestId, Callback cb) {
        return retry(actor, cb, record -> sent(record, route, requestId) && record.optBoolean(PrincipalDebtContext.MARKER));
    }

    public boolean retryCounterOperation(String actor, String clubId, String requestId, Callback cb) {
        // A null clubId accepts a record from any club, through sameClub.
        return retry(actor, cb, record -> sent(record, "/api/union/club-tools/exchange", requestId) && sameClub(record, clubId));
    }

    public boolean retryAgentWalletMove(String actor, String clubId, String requestId, Callback cb) {
        return retry(actor, cb, record -> sent(record, "/api/game/agent-wallets", requestId) && sameClub(record, clubId));
    }

    public boolean retryPrincipalEarningsWallet(String actor, String clubId, String requestId, Callback cb) {
        return retry(actor, cb, record -> sent(record, PrincipalEarningsWalletPolicy.ROUTE, requestId) && sameClub(record, clubId));
    }

    public boolean retryClubNetworkBank(String actor, String requestId, Callback cb) {
        // Matches any record on a route NetworkBankMovement accepts, as long as the payload's
        // requestId equals the one given.
        return retry(actor, cb, record -> NetworkBankMovement.route(record.optString("route"))
                && sent(record, record.optString("route"), requestId));
    }

    public boolean retryNotificationDecision(String actor, String recordId, Callback cb) {
        // Rebuilds the id from the record's route, a colon and its payload's requestId, and
        // compares it with recordId.
        return retry(actor, cb, record -> recordId.equals(record.optString("route") + ":"
                + record.optJSONObject("payload").optString("requestId")));
    }

    /**
     * Asks how the actor's pending seat request ended once AdmissionPendingRecovery allows it: CHECK_AFTER_MS
     * after it was made, then every RETRY_MS while unresolved. A terminal answer settles the record and is
     * called back; nothing is called back otherwise.
     */
    public void resolvePendingAdmission(String actor, Callback cb) {
        // When the journal lists several admission records, the last one wins.
        AdmissionPendingRecovery.Pending pending = null;
        try {
            for (JSONObject record : journal.records(actor))
                if (AdmissionPendingRecovery.route(record.optString("route")))
                    pending = admission != null && admission.raw.equals(record.toString()) ? admission
                            : new AdmissionPendingRecovery.Pending(actor, record.toString(), System.currentTimeMillis(), SystemClock.elapsedRealtime());
        } catch (Exception unreadable) { return; }
        // Also clears admission to null once no admission record remains.
        admission = pending;
        long now = SystemClock.elapsedRealtime();
        // canResolve receives pending even when it is null, together with the keys of writes
        // currently on the wire.
        if (!AdmissionPendingRecovery.canResolve(pending, now, running)) return;
        // The check time is stamped on the main thread before the request is submitted.
        pending.checking(now);
        // The raw text is captured, so the task rebuilds exactly the record that was checked, even
        // if admission changes meanwhile.
        String raw = pending.raw;
        // Only an acknowledged answer reaches cb. Every error is dropped, the record stays
        // pending, and a later call asks again when the schedule allows.
        submit(executor, () -> {
            JSONObject record = new JSONObject(raw);
            JSONObject result = exchange(actor, AdmissionPendingRecovery.ROUTE, AdmissionPendingRecovery.request(actor, record), CONNECT_MS, READ_MS);
            // An answer that does not acknowledge this record counts as unconfirmed and does not
            // settle it.
            if (!AdmissionPendingRecovery.acknowledged(actor, record, result)) throw unconfirmed();
            resolve(actor, record);
            return result;
        }, (JSONObject result, ApiError error) -> { if (result != null) cb.done(result, null); });
    }

    /** A pending record sent a table PIN that this process no longer holds. */
    public boolean needsTablePin(String actor) {
        // True when any record holds a commitment whose record id has no PIN in pins. An
        // unreadable journal answers false.
        try {
            for (JSONObject record : journal.records(actor))
                if (record.has("pinCommitment") && !pins.containsKey(PendingMutationJournal.recordId(record))) return true;
        } catch (Exception unreadable) { }
        return false;
    }

    public boolean recoverTablePin(String actor, String pin) {
        try {
            for (JSONObject record : journal.records(actor)) {
                String held = record.optString("pinCommitment");
                // A commitment reads salt, a dot, then a hash. The salt before the first dot is
                // reused to hash the offered PIN, and the two whole strings are compared: with
                // salt s and PIN 1234 both sides hash the text s:1234.
                if (!held.isEmpty() && held.equals(commitment(held.substring(0, held.indexOf('.')), pin))) {
                    // Only the first matching record receives the PIN. A PIN that fits no record
                    // returns false, and pins is left unchanged.
                    pins.put(PendingMutationJournal.recordId(record), pin);
                    return true;
                }
            }
        } catch (Exception unreadable) { }
        return false;
    }

    /**
     * Each returns the payload of the first record on that route, or null. The stored payload
     * never contains the tablePin.
     */
    public JSONObject pendingBolitaClub(String actor) throws Exception { return pendingPayload(actor, "/api/bolita/club/plays"); }
    public JSONObject pendingCandadoBudget(String actor) throws Exception { return pendingPayload(actor, CandadoBudgetPanel.ROUTE); }
    public JSONObject pendingRouletteFunding(String actor) throws Exception { return pendingPayload(actor, ClubNetworkRouletteFunding.ROUTE); }
    public JSONObject pendingRouletteSettings(String actor) throws Exception { return pendingPayload(actor, ClubNetworkRouletteSettings.ROUTE); }
    public JSONObject pendingSorteosSettings(String actor) throws Exception { return pendingPayload(actor, ClubNetworkSorteosSettings.ROUTE); }

    /** The caller's own slot: a bare v1 intent, or a v2 intent returned as {fxVersion:2, payload}. */
    public JSONObject pendingCurrencyRate(String actor) throws Exception {
        // Currency-rate intents live in their own SecureStore slot per actor, outside the journal,
        // and callers manage that slot themselves.
        String stored = store.get("currency-rate:" + actor);
        if (stored == null) return null;
        JSONObject intent = new JSONObject(stored);
        // A v2 intent is wrapped with its fxVersion copied to the top level; a v1 intent is
        // returned exactly as stored.
        return intent.has("fxVersion") ? new JSONObject().put("fxVersion", intent.opt("fxVersion")).put("payload", intent) : intent;
    }

    public void rememberPendingCurrencyRate(String actor, JSONObject payload) throws Exception {
        store.put("currency-rate:" + actor, payload.toString());
    }

    public void forgetPendingCurrencyRate(String actor, String requestId) throws Exception {
        String stored = store.get("currency-rate:" + actor);
        // The slot is cleared only when its requestId matches, so finishing an older request
        // leaves a newer intent in place.
        if (stored != null && requestId.equals(new JSONObject(stored).optString("requestId"))) store.put("currency-rate:" + actor, null);
    }

    // ---- games, tables, location, profile ----

    public TableStream openTableStream(String actor, String game, String roomId, String matchId, TableFrames frames) {
        // Every open starts a new thread at once. The caller owns the returned stream and has to
        // close it.
        return new TableStream(actor, game, roomId, matchId, "", false, frames);
    }

    public TableStream openSpectatorTableStream(String actor, String roomId, String matchId, TableFrames frames) {
        return new TableStream(actor, "chess", roomId, matchId, "", true, frames);
    }

    public TableStream openBaccaratStream(String actor, String clubId, String roomId, TableFrames frames) {
        return new TableStream(actor, "baccarat", roomId, "", clubId, false, frames);
    }

    public void readConfirmedDominoMove(String actor, String roomId, Callback cb) {
        // Uses the domino receipt timeouts instead of the defaults; it is otherwise an ordinary
        // table read.
        submit(executor, () -> exchange(actor, query("/api/domino/table", "roomId", roomId), null,
                DominoRecoveryPolicy.RECEIPT_CONNECT_TIMEOUT_MS, DominoRecoveryPolicy.RECEIPT_READ_TIMEOUT_MS), cb::done);
    }

    public void unlockTable(String actor, String game, String roomId, String pin, Callback cb) {
        // The PIN travels in the body of this unjournaled request and is not stored in pins.
        submit(executor, () -> exchange(actor, "/api/table-pin/unlock",
                new JSONObject().put("game", game).put("roomId", roomId).put("pin", pin), CONNECT_MS, READ_MS), cb::done);
    }

    /**
     * Six seats when capabilities are missing, lack a baccarat object or lack seatLimit.
     */
    public int baccaratSeatLimit() {
        JSONObject baccarat = capabilities == null ? null : capabilities.optJSONObject("baccarat");
        return baccarat == null ? 6 : baccarat.optInt("seatLimit", 6);
    }

    public boolean baccaratUnlimitedBet() {
        JSONObject baccarat = capabilities == null ? null : capabilities.optJSONObject("baccarat");
        // False unless fetched capabilities explicitly enable it.
        return baccarat != null && baccarat.optBoolean("unlimitedBet");
    }

    public void tableLocation(String actor, JSONObject fix, Callback cb) { call(actor, TableLocationPolicy.ROUTE, fix, cb); }
    public void tableLocationAdvisory(String actor, TableLocationAdvisory.Seat seat, JSONObject fix, Callback cb) { call(actor, seat.route(), fix, cb); }

    public void chessChat(String actor, String roomId, JSONObject body, Callback cb) {
        // A null body reads the room's chat through a query; a body is posted to the bare path
        // with no roomId parameter.
        call(actor, body == null ? query("/api/chess/chat", "roomId", roomId) : "/api/chess/chat", body, cb);
    }

    /**
     * game is spliced into the path as given. open checks only that the whole path begins with a
     * slash.
     */
    public void readLastTableResult(String actor, String game, String roomId, Callback cb) { call(actor, query("/api/" + game + "/last-result", "roomId", roomId), null, cb); }
    public void readProfilePhoto(String actor, String userId, Callback cb) { call(actor, query("/api/profile", "userId", userId), null, cb); }

    // ---- wallets, account, union ----

    public void agentWallets(String actor, Callback cb) { call(actor, "/api/game/agent-wallets", null, cb); }
    public void principalEarningsWallet(String actor, Callback cb) { call(actor, PrincipalEarningsWalletPolicy.ROUTE, null, cb); }
    public void readAccountCurrency(String actor, Callback cb) { call(actor, "/api/auth/currency", null, cb); }
    public void ownDebtAccountBalance(String actor, String clubId, Callback cb) { call(actor, query("/api/union/network/debts/own", "clubId", clubId), null, cb); }
    /**
     * The query is appended verbatim instead of going through query(), so the caller must encode
     * it.
     */
    public void unionDirectory(String actor, String query, Callback cb) { call(actor, "/api/admin/union-directory?" + query, null, cb); }
    public void counterMovements(String actor, String route, Callback cb) { call(actor, route, null, cb); }

    public void notificationRequests(String actor, String filter, int offset, int limit, Callback cb) {
        // offset and limit are turned into text by query(); a null or empty filter drops out of
        // the query.
        call(actor, query("/api/union/requests", "filter", filter, "offset", offset, "limit", limit), null, cb);
    }

    // ---- club network ----

    public void clubNetworkRead(String actor, String clubId, boolean viewing, Callback cb) {
        // view=1 is sent only when viewing. False maps to null, which query() skips.
        networkRead(actor, query("/api/union/network", "clubId", clubId, "view", viewing ? "1" : null), cb);
    }

    public void clubNetworkPlayers(String actor, String clubId, String scopeClubId, Callback cb) {
        networkRead(actor, query("/api/union/network/players", "clubId", clubId, "scopeClubId", scopeClubId), cb);
    }

    public void clubNetworkEarnings(String actor, String clubId, String day, boolean viewing, Callback cb) {
        networkRead(actor, query("/api/union/network/earnings", "clubId", clubId, "day", day, "view", viewing ? "1" : null), cb);
    }

    public void clubNetworkTrace(String actor, String clubId, String playerId, boolean general, int offset, String entryId, Callback cb) {
        // general is always present, as 1 or 0, unlike the optional view flags; a null entryId is
        // left out.
        networkRead(actor, query("/api/union/network/earnings/trace", "clubId", clubId, "playerId", playerId,
                "general", general ? "1" : "0", "offset", offset, "entryId", entryId), cb);
    }

    public void clubNetworkBots(String actor, Callback cb) { networkRead(actor, "/api/union/network/bots", cb); }

    public void changeClubNetworkBots(String actor, String action, long revision, Callback cb) {
        // An unjournaled POST carrying the revision the caller last read; it is not retried.
        submit(executor, () -> exchange(actor, "/api/union/network/bots",
                new JSONObject().put("action", action).put("revision", revision), CONNECT_MS, READ_MS), cb::done);
    }

    public void clubNetworkElAbierto(String actor, Callback cb) { networkRead(actor, ElAbiertoSettings.ROUTE, cb); }

    public void changeClubNetworkElAbierto(String actor, boolean enabled, Set<String> modes, int minutes, long expectedRevision, Callback cb) {
        // ElAbiertoSettings.body returns null for an invalid combination, which is reported
        // locally without a request.
        JSONObject body = ElAbiertoSettings.body(enabled, modes, minutes, expectedRevision);
        if (body == null) deliver(cb::done, null, new ApiError(0, "Revisa los modos y la duración.", null));
        else call(actor, ElAbiertoSettings.ROUTE, body, cb);
    }

    public void clubNetworkWrite(String actor, boolean decision, JSONObject body, Callback cb) {
        // Unjournaled; decision picks the invitation decision route instead of the invitations
        // route.
        call(actor, decision ? "/api/union/network/invitations/decision" : "/api/union/network/invitations", body, cb);
    }

    public void clubNetworkCommission(String actor, JSONObject values, Callback cb) { call(actor, "/api/union/network/commission", values, cb); }

    public void clubNetworkBank(String actor, String path, JSONObject signed, Callback cb) {
        JSONObject payload;
        try {
            // Copied through its JSON text, so stamping the version never changes the caller's
            // signed object.
            payload = new JSONObject(signed.toString());
            // Only transfers get the current denomination version; other bank paths go out as
            // signed.
            if (NetworkBankMovement.TRANSFER.equals(path)) payload.put("denominationVersion", ChipDisplay.currentRate().moneyVersion);
        } catch (Exception invalid) {
            deliver(cb::done, null, new ApiError(0, "No se pudo preparar el movimiento.", null));
            return;
        }
        // Journaled, so retryClubNetworkBank can find the record later by its requestId.
        write(actor, path, payload, false, cb);
    }

    public void clubNetworkBankRead(String actor, String transferId, long version, Callback cb) {
        submit(executor, () -> exchange(actor, "/api/union/network/transfers/read",
                new JSONObject().put("transferId", transferId).put("version", version), CONNECT_MS, READ_MS), cb::done);
    }

    // ---- debts (principal context: PrincipalDebtContext.read paths plus the debt-context header) ----

    public void principalDebtNetwork(String actor, Callback cb) { debtRead(actor, "/api/union/network", true, cb); }

    public void principalDebtAccess(String actor, String clubId, Callback cb) {
        debtRead(actor, query("/api/union/club-tools", "clubId", clubId, "section", "access"), true, cb);
    }

    public void principalDebtMembers(String actor, String clubId, Callback cb) {
        debtRead(actor, query("/api/union/club-tools", "clubId", clubId, "section", "counter-members"), true, cb);
    }

    public void clubNetworkDebts(String actor, String clubId, int offset, boolean principal, Callback cb) {
        // limit is fixed at 50 and placed before clubId. When principal is true,
        // PrincipalDebtContext.read checks the path exactly as built here.
        debtRead(actor, query("/api/union/network/debts", "limit", 50, "offset", offset, "clubId", clubId), principal, cb);
    }

    public void clubDebtCollections(String actor, String clubId, boolean principal, Callback cb) {
        debtRead(actor, query("/api/union/network/debts/collections", "clubId", clubId), principal, cb);
    }

    public void clubDebtSettings(String actor, Callback cb) { call(actor, "/api/union/network/debts/settings", null, cb); }

    public void clubDebtLiquidation(String actor, String clubId, String debtorId, String kind, long amount, boolean principal, Callback cb) {
        // Defaults clubDebt to false, which leaves debtKind out of the query.
        clubDebtLiquidation(actor, clubId, debtorId, kind, amount, principal, false, cb);
    }

    public void clubDebtLiquidation(String actor, String clubId, String debtorId, String kind, long amount, boolean principal, boolean clubDebt, Callback cb) {
        // The amount goes out as decimal text; the empty currency is dropped by query().
        debtRead(actor, liquidation(clubId, debtorId, kind, clubDebt, "", Long.toString(amount)), principal, cb);
    }

    public void clubDebtOperationQuote(String actor, String clubId, String targetId, String kind, boolean clubDebt, String currency, String amount, Callback cb) {
        // Always read without the principal context, whatever the arguments.
        debtRead(actor, liquidation(clubId, targetId, kind, clubDebt, currency, amount), false, cb);
    }

    public void principalDebtOperationQuote(String actor, String clubId, String targetId, String kind, String currency, String amount, Callback cb) {
        // Same as the eight-argument overload with clubDebt set to false.
        debtRead(actor, liquidation(clubId, targetId, kind, false, currency, amount), true, cb);
    }

    public void principalDebtOperationQuote(String actor, String clubId, String targetId, String kind, boolean clubDebt, String currency, String amount, Callback cb) {
        debtRead(actor, liquidation(clubId, targetId, kind, clubDebt, currency, amount), true, cb);
    }

    public void clubDebtDailyEarningsRouting(String actor, JSONObject request, Callback cb) {
        // An invalid intent fails locally. A valid one goes out unjournaled but always with the
        // principal debt header.
        if (!DailyEarningsRouting.validIntent(DailyEarningsRouting.ROUTE, request))
            deliver(cb::done, null, new ApiError(0, "No se pudo preparar el cambio.", null));
        else submit(executor, () -> exchange(actor, DailyEarningsRouting.ROUTE, request, CONNECT_MS, READ_MS, PRINCIPAL), cb::done);
    }

    // ---- sorteos, bolita, candado, roulette, currency ----

    public void bolitaClub(String actor, Callback cb) { call(actor, "/api/bolita/club", null, cb); }
    public void bolitaClubQuote(String actor, JSONObject selection, Callback cb) { call(actor, "/api/bolita/club/quote", selection, cb); }
    /**
     * Journaled, so pendingBolitaClub can return the play while it is unsettled.
     */
    public void submitBolitaClub(String actor, JSONObject play, Callback cb) { write(actor, "/api/bolita/club/plays", play, false, cb); }
    public void bolitaResults(String actor, String label, Callback cb) { call(actor, query("/api/bolita/results", "label", label), null, cb); }
    public void sportsDay(String actor, String date, Callback cb) { call(actor, query("/api/sports/day", "date", date), null, cb); }
    public void candadoBudget(String actor, Callback cb) { call(actor, CandadoBudgetPanel.ROUTE, null, cb); }
    public void submitCandadoBudget(String actor, JSONObject intent, Callback cb) { write(actor, CandadoBudgetPanel.ROUTE, intent, false, cb); }
    public void clubNetworkRouletteSettings(String actor, Callback cb) { networkRead(actor, ClubNetworkRouletteSettings.ROUTE, cb); }
    public void saveRouletteSettings(String actor, JSONObject intent, Callback cb) { write(actor, ClubNetworkRouletteSettings.ROUTE, intent, false, cb); }
    public void saveRouletteFunding(String actor, JSONObject intent, Callback cb) { write(actor, ClubNetworkRouletteFunding.ROUTE, intent, false, cb); }
    public void clubNetworkSorteosSettings(String actor, Callback cb) { networkRead(actor, ClubNetworkSorteosSettings.ROUTE, cb); }
    public void saveSorteosSettings(String actor, JSONObject intent, Callback cb) { write(actor, ClubNetworkSorteosSettings.ROUTE, intent, false, cb); }

    public void clubNetworkSorteos(String actor, String clubId, String playerId, int offset, int groupOffset, Callback cb) {
        networkRead(actor, query("/api/union/network/sorteos", "clubId", clubId, "playerId", playerId,
                "offset", offset, "groupOffset", groupOffset), cb);
    }

    /** Not journaled: the report keeps no retry, so only the receipt is checked. */
    public void cancelSorteosPlay(String actor, JSONObject body, Callback cb) {
        submit(executor, () -> {
            JSONObject answer = exchange(actor, "/api/union/network/sorteos/cancel", body, CONNECT_MS, READ_MS);
            // cancelReceipt compares the answer with the request body. A 2xx that does not match
            // is reported as unconfirmed.
            if (!ClubNetworkSorteosReport.cancelReceipt(answer, body)) throw unconfirmed();
            return answer;
        }, cb::done);
    }

    /** A read when payload is null. */
    public void clubCurrencyRates(String actor, JSONObject payload, Callback cb) { call(actor, UnionCurrencyRatesDialog.ROUTE, payload, cb); }

    /** A write; the caller keeps the pending slot, and a v2 payload carries its own fxVersion. */
    public void clubCurrencyRates(String actor, JSONObject payload, int fxVersion, Callback cb) { call(actor, UnionCurrencyRatesDialog.ROUTE, payload, cb); }

    // ---- transport ----

    private static Thread daemon(Runnable task, String name) {
        Thread thread = new Thread(task, name);
        // Daemon threads, so neither pool nor stream threads keep the process alive.
        thread.setDaemon(true);
        return thread;
    }

    /**
     * Monotonic milliseconds for durations and stream timing, unaffected by wall-clock changes.
     */
    private static long now() { return System.nanoTime() / 1_000_000L; }

    private static ApiError unconfirmed() {
        // Outcome receipt means the request may have taken effect, so callers re-read before
        // repeating it.
        return new ApiError(0, "El servidor no confirmó la solicitud. Compruébala antes de repetirla.", null, "receipt");
    }

    private static ApiError busy() {
        return new ApiError(0, "Hay una solicitud pendiente de confirmar. Reintenta esa misma solicitud.", null, "busy");
    }

    /** Appends the non-empty pairs as a query; commas stay literal, as PrincipalDebtContext.read compares them. */
    private static String query(String path, Object... pairs) {
        // Pairs are read as name, value. A null or empty value drops its pair. For example,
        // query("/p", "a", "x,y", "b", null, "c", 5) gives /p?a=x,y&c=5, because URLEncoder turns
        // the comma into %2C and the replace restores it.
        StringBuilder out = new StringBuilder(path);
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] == null || "".equals(pairs[i + 1])) continue;
            // The first kept pair gets a question mark and later pairs get an ampersand; a path
            // that already holds a question mark continues with an ampersand.
            out.append(out.indexOf("?") < 0 ? '?' : '&').append(pairs[i]).append('=')
                    .append(URLEncoder.encode(String.valueOf(pairs[i + 1]), UTF_8).replace("%2C", ","));
        }
        return out.toString();
    }

    private static String liquidation(String clubId, String debtorId, String kind, boolean clubDebt, String currency, String amount) {
        // debtKind=club appears only for club debts; an empty currency or amount drops out.
        return query("/api/union/network/debts/liquidation", "clubId", clubId, "debtorUserId", debtorId, "kind", kind,
                "amount", amount, "currency", currency, "debtKind", clubDebt ? "club" : null);
    }

    private String userId() {
        // Any failure, including no stored user, gives the empty string; open then compares an
        // explicit actor against that value.
        try { return new JSONObject(store.get("user")).optString("id"); } catch (Exception signedOut) { return ""; }
    }

    private String origin() {
        Context app = context;
        // Read on every request, so a changed origin setting applies to the next call.
        return app == null ? DEFAULT_ORIGIN
                : app.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("api_origin", DEFAULT_ORIGIN);
    }

    /** Runs the task on the pool and delivers its outcome exactly once on the main looper. */
    private <T> void submit(ExecutorService pool, Task<T> task, Done<T> done) {
        // The task catches its own exceptions, so each accepted task delivers exactly once; a
        // rejected task delivers busy instead.
        try {
            pool.execute(() -> {
                T result = null;
                ApiError error = null;
                // Non-ApiError exceptions, such as a JSON failure while building a body, become a
                // context error.
                try { result = task.run(); }
                catch (ApiError failure) { error = failure; }
                catch (Exception failure) { error = new ApiError(0, "No se pudo preparar la solicitud.", null, "context"); }
                deliver(done, result, error);
            });
        } catch (RejectedExecutionException full) {
            // Reached when all four threads are busy and 64 tasks are queued, or after close has
            // shut the pool.
            deliver(done, null, new ApiError(0, "Hay demasiadas solicitudes en curso. Intenta de nuevo.", null, "busy"));
        }
    }

    private <T> void deliver(Done<T> done, T result, ApiError error) {
        // closed is tested when the runnable runs, not when it is posted, so a close in between
        // still suppresses the callback.
        main.post(() -> { if (!closed) done.done(result, error); });
    }

    private void call(String actor, String path, JSONObject body, Callback cb) {
        submit(executor, () -> exchange(actor, path, body, CONNECT_MS, READ_MS), cb::done);
    }

    private void networkRead(String actor, String path, Callback cb) {
        // Runs on the club network lane rather than the shared pool.
        submit(networkReads, () -> exchange(actor, path, null, CONNECT_MS, READ_MS), cb::done);
    }

    private void debtRead(String actor, String path, boolean principal, Callback cb) {
        // A principal read has to pass PrincipalDebtContext.read before anything is sent; a
        // mismatch fails locally with a context error.
        if (principal && !PrincipalDebtContext.read(path))
            deliver(cb::done, null, new ApiError(0, "La consulta no corresponde a la cuenta principal.", null, "context"));
        else submit(executor, () -> exchange(actor, path, null, CONNECT_MS, READ_MS, principal ? PRINCIPAL : NO_HEADERS), cb::done);
    }

    /** One request answered with JSON, on the calling thread. */
    private JSONObject exchange(String actor, String path, JSONObject body, int connectMs, int readMs, String... headers) throws ApiError {
        // open has already turned every non-2xx into an ApiError, so only a 2xx body is read here.
        HttpURLConnection connection = open(actor, path, body, connectMs, readMs, headers);
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), UTF_8));
        } catch (Exception unreadable) {
            throw unconfirmed();
        } finally { connection.disconnect(); }
    }

    /** Sends one request and returns the connection of a 2xx answer; anything else is an ApiError. */
    private HttpURLConnection open(String actor, String path, JSONObject body, int connectMs, int readMs, String... headers) throws ApiError {
        // Timed from before the session check, so diagnostics also cover failures that occur
        // before sending.
        long started = now();
        String user = userId();
        try {
            // The path must be origin-relative, and an explicit actor must still be the signed-in
            // user. A null actor skips the second test.
            if (!path.startsWith("/") || actor != null && !actor.equals(user))
                throw new ApiError(0, "La sesión cambió. Vuelve a abrir la pantalla.", null, "context");
            HttpURLConnection connection = (HttpURLConnection) new URL(origin() + path).openConnection();
            // With redirects off, a 302 arrives here as a status below 500, so it becomes an
            // http-4xx error whose text contains 302.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(connectMs);
            connection.setReadTimeout(readMs);
            connection.setRequestProperty("Accept", "application/json");
            String session = store.get("session");
            // Without a stored session no Authorization header is sent, and the server decides.
            if (session != null) connection.setRequestProperty("Authorization", "Bearer " + session);
            connection.setRequestProperty("X-Trio-Account", actor == null ? user : actor);
            connection.setRequestProperty(TCurrencyRate.HEADER, TCurrencyRate.requestProtocol());
            // Extra headers are applied last, so a pair here can override any header set above.
            for (int i = 0; i + 1 < headers.length; i += 2) connection.setRequestProperty(headers[i], headers[i + 1]);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // Enabling output and writing the body makes HttpURLConnection send a POST; with
                // no body the request stays a GET.
                try (OutputStream out = connection.getOutputStream()) { out.write(body.toString().getBytes(UTF_8)); }
            }
            int status = connection.getResponseCode();
            if (status >= 200 && status < 300) return connection;
            JSONObject data = null;
            // getErrorStream can return null. The resulting exception is swallowed and data stays
            // null.
            try (InputStream in = connection.getErrorStream()) { data = new JSONObject(new String(in.readAllBytes(), UTF_8)); }
            catch (Exception unreadable) { }
            String message = data == null ? "" : data.optString("error");
            // An error field in the body wins. Otherwise the generic text depends on whether the
            // status is 500 or above.
            ApiError error = new ApiError(status, !message.isEmpty() ? message : status >= 500
                    ? "El servidor no pudo completar la solicitud. Intenta de nuevo."
                    : "El servidor rechazó la solicitud (" + status + ").", data, status >= 500 ? "http-5xx" : "http-4xx");
            // String.valueOf turns a missing header into the text null, which fails to parse and
            // leaves 0; a header of 120 gives 120.
            try { error.retryAfterSeconds = Integer.parseInt(String.valueOf(connection.getHeaderField("Retry-After")).trim()); }
            catch (NumberFormatException absent) { }
            // Disconnected here, because no caller ever receives the connection of a failed
            // answer.
            connection.disconnect();
            throw error;
        } catch (Exception failure) {
            // This catch sees both the ApiErrors thrown above and I/O failures. A connect or read
            // SocketTimeoutException becomes timeout; anything else becomes transport.
            ApiError error = failure instanceof ApiError ? (ApiError) failure
                    : failure instanceof SocketTimeoutException
                    ? new ApiError(0, "El servidor tardó demasiado en responder.", null, "timeout")
                    : new ApiError(0, "No se pudo conectar con el servidor.", null, "transport");
            // The query string is stripped before classifying, and only routes seatKind names are
            // recorded.
            String kind = seatKind(path.split("\\?")[0]);
            SeatDiagnostics seats = diagnostics;
            // Nothing is recorded until attachSeatDiagnostics has run.
            if (seats != null && kind != null)
                seats.record(actor == null ? user : actor, kind, error.diagnosticOutcome, error.status, now() - started, this::upload);
            throw error;
        }
    }

    private static String seatKind(String route) {
        // table-read covers only the chess and domino table reads, so baccarat state reads and
        // other routes give null and are not recorded.
        return "/api/game/watch".equals(route) ? "watch" : "/api/game/reserve".equals(route) ? "reserve"
                : TableLocationPolicy.seatRoute(route) || "/api/table-seating".equals(route) ? "seat"
                : AdmissionPendingRecovery.ROUTE.equals(route) ? "referral-recovery"
                : route.matches("/api/(?:chess|domino)/table") ? "table-read" : null;
    }

    /** SeatDiagnostics' synchronous batch upload. */
    private JSONObject upload(JSONObject body) throws Exception {
        // Uses no actor. Its own route has no seat kind, so a failed upload is not itself
        // recorded.
        return exchange(null, "/api/native/seat-diagnostics", body, CONNECT_MS, READ_MS);
    }

    // ---- the pending model ----

    private JSONObject pendingPayload(String actor, String route) throws Exception {
        // The first record on the route wins. getJSONObject throws if that record lacks a payload.
        for (JSONObject record : journal.records(actor)) if (route.equals(record.optString("route"))) return record.getJSONObject("payload");
        return null;
    }

    private static boolean sent(JSONObject record, String route, String requestId) {
        JSONObject payload = record.optJSONObject("payload");
        // A record without a payload never matches.
        return route.equals(record.optString("route")) && payload != null && payload.optString("requestId").equals(requestId);
    }

    private static boolean sameClub(JSONObject record, String clubId) {
        // A null clubId matches every record.
        return clubId == null || clubId.equals(record.optJSONObject("payload").optString("clubId"));
    }

    private boolean retry(String actor, Callback cb, Predicate<JSONObject> wanted) {
        try {
            for (JSONObject record : journal.records(actor)) {
                // Only the first record the predicate accepts is resent; the rest stay pending.
                if (!wanted.test(record)) continue;
                resend(actor, record, cb);
                return true;
            }
        } catch (Exception unreadable) { }
        return false;
    }

    private void resend(String actor, JSONObject record, Callback cb) {
        // No PIN is passed, so the wire carries a tablePin only if pins still holds one for this
        // record.
        journaled(record.optString("route"), record.optJSONObject("payload"), cb, () -> send(actor, record, null));
    }

    private void write(String actor, String route, JSONObject payload, boolean principal, Callback cb) {
        journaled(route, payload, cb, () -> {
            // Works on a copy, so the caller's payload never gains the requestId or loses its
            // tablePin.
            JSONObject stored = new JSONObject(payload.toString());
            // A requestId the caller supplied is kept, which lets the same logical request be
            // written again under one id.
            if (!stored.has("requestId")) stored.put("requestId", UUID.randomUUID().toString());
            // The plain PIN is taken out before the record is stored. Only a salted SHA-256
            // commitment is journaled, and the PIN itself goes to send for this process.
            Object pin = stored.remove("tablePin");
            JSONObject record = new JSONObject().put("userId", actor).put("route", route)
                    .put("payload", stored).put("createdAt", System.currentTimeMillis());
            if (principal) record.put(PrincipalDebtContext.MARKER, true);
            if (pin != null) record.put("pinCommitment", commitment(UUID.randomUUID().toString(), pin.toString()));
            // Union-bank routes also snapshot the saved bank draft for this club and kind. Any
            // failure here leaves the record without a draft, and the write still goes out.
            if (route.startsWith(UNION_BANK)) try {
                NativeFlowPolicy.BankIntent intent = bankIntent(actor, route, stored);
                record.put("bankDraft", NativeFlowPolicy.captureBankDraft(intent,
                        store.get(NativeFlowPolicy.bankDraftKey(actor, intent.clubId, intent.kind))));
            } catch (Exception unbound) { }
            // Runs on a pool thread inside journaled, so the record is built and claimed off the
            // main thread.
            return send(actor, record, pin == null ? null : pin.toString());
        });
    }

    /** Calls back once: with the answer, or with a quiet error when the UI wait for the write runs out. */
    private void journaled(String route, JSONObject payload, Callback cb, Task<JSONObject> task) {
        // The one-element array lets both lambdas share the flag. Both paths run on the main
        // looper, so no lock is needed.
        boolean[] delivered = {false};
        Callback once = (result, error) -> { if (!delivered[0]) { delivered[0] = true; cb.done(result, error); } };
        Runnable quiet = () -> { if (!closed) once.done(null, new ApiError(0, "Seguimos confirmando la solicitud.", null, QUIET)); };
        // The quiet wait depends on the route and payload, through
        // TableLocationPolicy.interactionDelay.
        main.postDelayed(quiet, TableLocationPolicy.interactionDelay(route, payload));
        // An answer that arrives after quiet fired is not called back, but send has already
        // settled or kept the record by then.
        submit(executor, task, (result, error) -> { main.removeCallbacks(quiet); once.done(result, error); });
    }

    /** Claims the record's lane in the journal, sends it and settles it by its route's acknowledgement. */
    private JSONObject send(String actor, JSONObject record, String pin) throws Exception {
        // Allows one journaled send per actor at a time. A concurrent write fails as busy before
        // touching the journal, and this early throw sits outside the try, so the lane is released
        // only by the thread that took it.
        if (!sending.add(actor)) throw busy();
        try {
            // A null claim is reported as busy below. The claimed record can be a different object
            // from the one passed in, and later code treats that case as a resend of a stored
            // record.
            JSONObject claimed = journal.claim(actor, record);
            pendingCache.remove(actor);
            if (claimed == null) throw busy();
            String route = claimed.getString("route"), id = PendingMutationJournal.recordId(claimed);
            // wire is a copy, so a PIN is added only to what is sent, never to the stored payload.
            JSONObject payload = claimed.getJSONObject("payload"), wire = new JSONObject(payload.toString());
            if (pin != null) pins.put(id, pin);
            // Attaches the PIN from this call or one recovered earlier by recoverTablePin.
            if (pins.containsKey(id)) wire.put("tablePin", pins.get(id));
            // Before sending, a record with a bank draft is persisted under its requestId through
            // NativeFlowPolicy.
            if (claimed.has("bankDraft")) NativeFlowPolicy.persistOriginalPending(strings, payload.getString("requestId"), claimed.toString());
            // For a stored admission record whose delay has already run out, the resolution route
            // is asked first. If it answers for this record, the record is settled and nothing is
            // sent again.
            if (claimed != record && AdmissionPendingRecovery.route(route)
                    && AdmissionPendingRecovery.delay(claimed.opt("createdAt"), System.currentTimeMillis()) == 0) {
                JSONObject result = null;
                try {
                    // A failed resolution query is ignored, and the normal send below goes ahead.
                    result = exchange(actor, AdmissionPendingRecovery.ROUTE, AdmissionPendingRecovery.request(actor, claimed), CONNECT_MS, READ_MS);
                } catch (ApiError unresolved) { }
                if (result != null && AdmissionPendingRecovery.acknowledged(actor, claimed, result)) {
                    resolve(actor, claimed);
                    // Thrown as QUIET so the caller re-reads rather than resends. The text comes
                    // from AdmissionPendingRecovery.message, and the answer rides along as data.
                    throw new ApiError(0, AdmissionPendingRecovery.message(result), result, QUIET);
                }
            }
            // Taken out before sending, so a stored override or precision header applies to
            // exactly one attempt.
            String[] header = seatHeaders.remove(id);
            // The same actor:route:requestId shape that resolvePendingAdmission's check is given
            // through running.
            String transport = actor + ":" + route + ":" + payload.getString("requestId");
            running.add(transport);
            try {
                // The read timeout is at least READ_MS, stretched to the route's interaction
                // delay. Principal records send the debt header and ignore any seat header.
                JSONObject answer = exchange(actor, route, wire, CONNECT_MS,
                        (int) Math.max(READ_MS, TableLocationPolicy.interactionDelay(route, payload)),
                        claimed.optBoolean(PrincipalDebtContext.MARKER) ? PRINCIPAL : header == null ? NO_HEADERS : header);
                // A 2xx that does not prove this exact request leaves the record pending and fails
                // with receipt.
                if (!acknowledges(actor, route, payload, answer)) throw unconfirmed();
                resolve(actor, claimed);
                // The bank acknowledgement is committed under the shared bank lock, after the
                // record has been resolved.
                if (claimed.has("bankDraft")) synchronized (NativeFlowPolicy.BANK_STORAGE_LOCK) {
                    NativeFlowPolicy.commitBankAcknowledgement(strings, bankIntent(actor, route, payload), claimed.getString("bankDraft"));
                }
                return answer;
            } catch (ApiError error) {
                // overrideRoom gives a room id only for refusals that allow an override; the empty
                // string means none.
                String room = TableLocationPolicy.overrideRoom(route, payload, error);
                // A definitive rejection resolves the record so it is never resent; any other
                // error keeps it pending.
                if (definitive(route, payload, error)) resolve(actor, claimed);
                // Either the override header or the precision-retry header is stored for the
                // record's next send, never both.
                if (!room.isEmpty()) seatHeaders.put(id, new String[] {TableLocationPolicy.OVERRIDE_HEADER, room});
                else if (TableLocationPolicy.recoverable(route, payload, error)
                        && "TABLE_LOCATION_LOW_PRECISION".equals(error.data.optString("code")))
                    seatHeaders.put(id, new String[] {TableLocationPolicy.PRECISION_RETRY_HEADER, "1"});
                // When this attempt itself carried the override and then got no 4xx answer, the
                // error keeps its status, message and data but takes the outcome
                // seat-override-unknown.
                if (header != null && TableLocationPolicy.OVERRIDE_HEADER.equals(header[0]) && (error.status == 0 || error.status >= 500))
                    throw new ApiError(error.status, error.getMessage(), error.data, "seat-override-unknown");
                throw error;
            } finally { running.remove(transport); }
        } finally {
            // Both are always cleared on the way out, including after a busy from a null claim.
            sending.remove(actor);
            pendingCache.remove(actor);
        }
    }

    private void resolve(String actor, JSONObject record) throws Exception {
        // Resolving a record also forgets its PIN and the actor's cached pending flag.
        journal.resolved(actor, record);
        pins.remove(PendingMutationJournal.recordId(record));
        pendingCache.remove(actor);
    }

    private static NativeFlowPolicy.BankIntent bankIntent(String actor, String route, JSONObject payload) throws Exception {
        // requestId, clubId and amount are required and throw when missing; a missing
        // denominationVersion counts as 1.
        return new NativeFlowPolicy.BankIntent(actor, route, payload.getString("requestId"), payload.getString("clubId"),
                payload.getLong("amount"), payload.optString("targetUserId"), payload.optString("note"),
                payload.optInt("denominationVersion", 1));
    }

    private static String commitment(String salt, String pin) throws Exception {
        // Produces salt, a dot, then base64 of SHA-256 over salt:pin. write salts with a fresh
        // UUID, so equal PINs give different commitments.
        return salt + "." + Base64.getEncoder().encodeToString(
                MessageDigest.getInstance("SHA-256").digest((salt + ":" + pin).getBytes(UTF_8)));
    }

    /** The route's proof that a 2xx answer acknowledges exactly this request. */
    private static boolean acknowledges(String actor, String route, JSONObject payload, JSONObject answer) {
        // Four routes have their own receipt checks; every other route goes to
        // MutationAcknowledgement.valid.
        switch (route) {
            case CandadoBudgetPanel.ROUTE: return CandadoBudgetPanel.matchesReceipt(answer, payload);
            case ClubNetworkRouletteSettings.ROUTE: return ClubNetworkRouletteSettings.receiptMatches(answer, payload);
            case ClubNetworkRouletteFunding.ROUTE: return ClubNetworkRouletteFunding.receiptMatches(answer, payload);
            case ClubNetworkSorteosSettings.ROUTE: return ClubNetworkSorteosSettings.receiptMatches(answer, payload);
            default: return MutationAcknowledgement.valid(actor, route, payload, answer);
        }
    }

    /** A 4xx that settles the request for good, so its pending record is resolved. */
    private static boolean definitive(String route, JSONObject payload, ApiError error) {
        int status = error.status;
        JSONObject data = error.data;
        // Only a 4xx can be definitive; a 5xx or a status-0 error always keeps the record pending.
        if (status < 400 || status >= 500) return false;
        // The first matching family decides. Seating, baccarat and the two roulette routes never
        // fall through to the shared tests below.
        if (route.startsWith("/api/table-seating")) return TableSeating.definitive(payload, error);
        if (route.startsWith("/api/baccarat/")) return BaccaratSharedProjection.definitive(route, status, payload, data);
        if (route.equals(ClubNetworkRouletteSettings.ROUTE)) return ClubNetworkRouletteSettings.definitiveRejection(error);
        if (route.equals(ClubNetworkRouletteFunding.ROUTE)) return ClubNetworkRouletteFunding.definitiveRejection(error);
        // For the remaining routes, any one policy that calls the rejection definitive is enough.
        return ClubProfilePolicy.definitive(route, status, payload, data)
                || UnionAcknowledgement.definitive(route, status, payload, data)
                || AdmissionPendingRecovery.definitive(route, payload, error)
                || AdmissionPendingRecovery.route(route) && CardSeatRefresh.rejectedVersion(error, payload.optString("requestId"))
                || TableManagementPolicy.definitiveDeleteRejection(route, status, data == null ? null : data.opt("definitive"))
                || "/api/profile/photo".equals(route) && MutationAcknowledgement.definitiveProfilePhotoRejection(status, payload, data)
                || "/api/union/club-tools/member-policy".equals(route) && MutationAcknowledgement.definitiveMemberPolicyRejection(status, payload, data)
                || route.matches("/api/(?:union/club-tools|club/members)/role") && MutationAcknowledgement.definitiveClubRoleRejection(status, payload, data)
                // Other writes (seat routes aside, which settle through the admission resolution or a rejected
                // entry) end on a rejection the server marks definitive for this very request, as CardSeatRefresh reads them.
                || !AdmissionPendingRecovery.route(route) && data != null && Boolean.TRUE.equals(data.opt("definitive"))
                        && !payload.optString("requestId").isEmpty() && payload.optString("requestId").equals(data.optString("requestId"));
    }

    // ---- table streams ----

    /** One live table: a chunked GET of JSON lines, and pulls of the game's read route while it is down. */
    public final class TableStream {
        private final String actor, game, roomId, matchId, clubId;
        private final boolean spectator;
        private final NativeLivePolicy policy;
        private final Thread thread;
        /**
         * Swapped by transferTo; each post reads it when the event runs, not when it is queued.
         */
        private volatile TableFrames frames;
        private volatile JSONObject snapshot;
        /**
         * attached gates callbacks, running gates the loops, and live is the last connection state
         * posted.
         */
        private volatile boolean attached = true, running = true, live;
        private volatile HttpURLConnection response;
        /**
         * Touched only by the stream thread. It grows on each drop and resets when a stream frame
         * delivers state.
         */
        private int failures;

        private TableStream(String actor, String game, String roomId, String matchId, String clubId, boolean spectator, TableFrames frames) {
            this.actor = actor;
            this.game = game;
            this.roomId = roomId;
            this.matchId = matchId;
            this.clubId = clubId;
            this.spectator = spectator;
            this.frames = frames;
            // Created before the thread starts, so the policy's clock begins at construction.
            policy = new NativeLivePolicy(actor, 1, now());
            thread = daemon(this::run, "trio-table-stream");
            streams.add(this);
            // The stream is already running by the time the constructor returns.
            thread.start();
        }

        public boolean running() { return running; }

        public JSONObject snapshot() { return snapshot; }

        public boolean matches(String actor, String game, String roomId, String matchId, boolean spectator) {
            // matchId matches either the one the stream was opened with or the spectator.matchId
            // in the latest snapshot.
            JSONObject held = snapshot, view = held == null ? null : held.optJSONObject("spectator");
            return running && this.actor.equals(actor) && this.game.equals(game) && this.roomId.equals(roomId)
                    && this.spectator == spectator
                    && (this.matchId.equals(matchId) || view != null && matchId.equals(view.optString("matchId")));
        }

        /** Hands the stream to another listener and re-delivers what it holds. */
        public boolean transferTo(TableFrames next) {
            // Refused after close or shutdown; the caller then has to open a new stream.
            if (!attached || closed) return false;
            frames = next;
            JSONObject held = snapshot;
            // The held snapshot is re-posted so the new listener starts with state, and a live
            // stream re-posts its connected state.
            if (held != null) post(listener -> listener.tableFrame(held));
            if (live) post(listener -> listener.tableConnection(true));
            return true;
        }

        public void close() {
            // The flags go first, so nothing more is posted even while the thread is mid-read.
            attached = false;
            running = false;
            streams.remove(this);
            policy.close();
            HttpURLConnection current = response;
            // disconnect() blocks while the reader is inside a read, so it runs off the caller's thread.
            if (current != null) { Thread closer = new Thread(current::disconnect, "trio-stream-close"); closer.setDaemon(true); closer.start(); }
            // The interrupt wakes the backoff sleep, which then returns and ends the thread.
            thread.interrupt();
        }

        private void post(Consumer<TableFrames> event) {
            // attached and closed are checked on the main looper when the event runs.
            main.post(() -> { if (attached && !closed) event.accept(frames); });
        }

        private void connection(boolean now) {
            // Posts only on a change, so repeated checks after each line stay silent.
            if (now == live) return;
            live = now;
            post(listener -> listener.tableConnection(now));
        }

        private void deliver(JSONObject state) {
            // Kept so transferTo can replay it and pull can read the spectator matchId.
            snapshot = state;
            post(listener -> listener.tableFrame(state));
        }

        private void run() {
            while (running && !closed) {
                try {
                    listen();
                } catch (ApiError error) {
                    // 401, 403 or a context error, such as a changed session, mean DENIED; 404 or
                    // 501 mean UNAVAILABLE. Either one ends the thread.
                    TableStreamFailure failure = error.status == 401 || error.status == 403
                            || "context".equals(error.diagnosticOutcome) ? TableStreamFailure.DENIED
                            : error.status == 404 || error.status == 501 ? TableStreamFailure.UNAVAILABLE : null;
                    if (failure != null) {
                        running = false;
                        connection(false);
                        post(listener -> listener.tableFailure(failure));
                        return;
                    }
                } catch (Exception dropped) { }
                if (!running) return;
                // Any other failure, including a stream that simply ended, counts as a drop.
                policy.disconnected(now());
                connection(false);
                post(listener -> listener.tableFailure(TableStreamFailure.RETRYING));
                // The wait is PULL_INTERVAL_MS doubled per consecutive failure with the shift
                // capped at 3, then bounded by MAX_BACKOFF_MS: failures 0, 1, 2, 3 and 4 give 1x,
                // 2x, 4x, 8x and 8x.
                long until = now() + Math.min(NativeLivePolicy.MAX_BACKOFF_MS, NativeLivePolicy.PULL_INTERVAL_MS << Math.min(failures++, 3));
                while (running && now() < until) {
                    // Offers a pull every 250 ms while waiting; NativeLivePolicy decides which of
                    // those actually read.
                    pull();
                    try { Thread.sleep(250); } catch (InterruptedException stopped) { return; }
                }
            }
        }

        /** Reads the stream's lines until it ends. */
        private void listen() throws Exception {
            // The read timeout is the heartbeat grace, so a stream that falls silent times out and
            // reconnects.
            HttpURLConnection opened = open(actor, query("/api/native/table-stream", "game", game, "roomId", roomId,
                    "matchId", matchId, "spectator", spectator ? "1" : "0", "clubId", clubId),
                    null, CONNECT_MS, (int) NativeLivePolicy.HEARTBEAT_GRACE_MS);
            // Kept so close can disconnect it from another thread.
            response = opened;
            String key = opened.getHeaderField("X-Trio-Stream-Key");
            // Decoded once per connection, so each reconnect uses that connection's key.
            byte[] secret = key == null ? null : Base64.getDecoder().decode(key);
            TableFrameDelta delta = new TableFrameDelta();
            // The last accepted sequence starts at 0 on every connection. decrypt receives both it
            // and the frame's sequence, and it advances only after decrypt returns.
            long sequence = 0;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(opened.getInputStream(), UTF_8))) {
                for (String line; running && (line = reader.readLine()) != null; ) {
                    // Blank lines carry nothing and are skipped.
                    if (line.isBlank()) continue;
                    // A line that is not JSON throws and ends this connection, which run treats as
                    // a drop.
                    JSONObject frame = new JSONObject(line);
                    if (frame.has("ciphertext")) {
                        long next = frame.getLong("sequence");
                        Base64.Decoder base64 = Base64.getDecoder();
                        frame = new JSONObject(new String(NativeCipher.decrypt(roomId, next, sequence, secret,
                                base64.decode(frame.getString("nonce")), base64.decode(frame.getString("ciphertext")),
                                base64.decode(frame.getString("tag"))), UTF_8));
                        sequence = next;
                    }
                    long time = now();
                    String type = frame.optString("type");
                    // Heartbeats only refresh the policy and deliver no state.
                    if ("heartbeat".equals(type)) policy.heartbeat(time);
                    else if ("version".equals(type)) {
                        // Only a positive advertised version is posted.
                        long version = DominoRecoveryPolicy.advertisedVersion(frame.optString("version"));
                        if (version > 0) post(listener -> listener.dominoTableVersion(version));
                    } else {
                        // Snapshots and patches go through this connection's delta; a delivered
                        // frame resets the failure count.
                        JSONObject state = delta.accept(frame);
                        policy.frame(time);
                        failures = 0;
                        deliver(state);
                    }
                    // Recomputed after every line, heartbeats and versions included.
                    connection(policy.mode(time) != NativeLivePolicy.STALE);
                }
            } finally { opened.disconnect(); }
        }

        /** One read of the game's state when NativeLivePolicy allows it. */
        private void pull() {
            // Returns null when no read is due yet.
            NativeLivePolicy.Read read = policy.beginRead(actor, 1, now());
            if (read == null) return;
            try {
                JSONObject view = snapshot == null ? null : snapshot.optJSONObject("spectator");
                // Spectators poll the projection for the match seen in the latest snapshot,
                // baccarat polls its state route, and the other games poll their table route.
                String route = spectator ? ChessSpectatorProjection.route(roomId, view == null ? matchId : view.optString("matchId"))
                        : "baccarat".equals(game) ? query("/api/baccarat/state", "clubId", clubId, "roomId", roomId)
                        : query("/api/" + game + "/table", "roomId", roomId);
                JSONObject state = exchange(actor, route, null, CONNECT_MS, READ_MS);
                // Baccarat state is bootstrapped with the stream's actor, club and room before it
                // is delivered.
                if ("baccarat".equals(game)) BaccaratSharedProjection.bootstrap(state, actor, clubId, roomId);
                policy.complete(read, true, false, now());
                deliver(state);
            } catch (ApiError error) {
                // 404 and 501 are reported to the policy as a separate case; other API errors
                // count as plain failures.
                policy.complete(read, false, error.status == 404 || error.status == 501, now());
            } catch (RuntimeException invalid) {
                // A runtime failure after the read, for example in the baccarat bootstrap, counts
                // as a failed read, and the loop keeps going.
                policy.complete(read, false, false, now());
            }
            // The connection state follows the policy's mode after every pull, successful or not.
            connection(policy.mode(now()) != NativeLivePolicy.STALE);
        }
    }
}
