/*
 * Runs a fullscreen dialog for one club network scope: it reads the network model through
 * NativeApi, binds it to a ClubNetworkView panel, and switches the side dialogs on or off from
 * flags in that model. Panel actions come back through action(), which may navigate into other
 * clubs using a back stack, load a player roster, open a player's earnings trace or run guarded
 * writes (invitations, commissions, bank transfers). Shared flags decide whether a read is
 * deferred: reading, writing and dirty. navigationVersion makes callbacks from an earlier scope do
 * nothing. Callers construct the session, call open(), then feed it setPaused, setLive, invalidate
 * and currencyChanged; any dismissal ends in a single finish().
 */
package com.pelrera.app;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ClubNetworkSession {
    /**
     * Opens a player's wallet from the earnings trace; stillOpen is re-checked by the
     * implementation, and onChanged is given refreshPlayers so the roster reloads after a change.
     */
    interface PlayerWalletAction {
        void open(String clubId, String playerId, boolean earnings, BooleanSupplier stillOpen, Runnable onChanged);
    }

    /**
     * MIN_LIVE_READ_MS sets the spacing between invalidation-driven reads; RETRY_READ_MS is the
     * poll delay after a failed read or while not live.
     */
    private static final long MIN_LIVE_READ_MS = 1_000, RETRY_READ_MS = 10_000;
    private final Activity activity;
    private final NativeApi api;
    private final String actor, clubId, rootId;
    private final boolean dark;
    private final BooleanSupplier current;
    private final Runnable onClose;
    private final Consumer<View> openUnifiedInbox;
    private final Runnable openUnionTables;
    private final PlayerWalletAction openPlayerWallet;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * refresh clears refreshQueued before reading so the next invalidate can schedule again; poll
     * reads without touching that flag.
     */
    private final Runnable poll = this::read, refresh = () -> { refreshQueued = false; read(); };
    /**
     * Maps an action key to the request UUID sent with it, so retrying the same action reuses the
     * same id; insertion order lets the oldest entry be evicted.
     */
    private final Map<String, String> requestIds = new LinkedHashMap<>();
    /**
     * Back stack of the panels that were replaced when a club was opened for viewing; goBack pops
     * it.
     */
    private final ArrayDeque<PreviousClub> previousClubs = new ArrayDeque<>();
    private final ClubNetworkReads.Roster rosterReads = new ClubNetworkReads.Roster();
    private Dialog dialog;
    private final UnionCurrencyRatesDialog currencyRates;
    private final ClubNetworkEarningsTracePanel earningsTrace;
    private final ClubNetworkSorteosReport sorteosReport;
    private final ClubNetworkRouletteSettings rouletteSettings;
    private final ClubNetworkDebtsDialog clubDebts;
    private final ClubNetworkBotsDialog bots;
    private final FrameLayout content;
    private ClubNetworkView panel;
    /**
     * reading and writing block each other and further reads; dirty records an invalidation that
     * arrived while one was in flight; immediateRead asks for a zero-delay read and stays set
     * until the next read starts.
     */
    private boolean closed, paused, reading, writing, dirty, immediateRead, refreshQueued;
    private boolean live, accessDenied;
    /**
     * navigationVersion is bumped on every scope change, and read or roster callbacks that
     * captured an older value return at once; lastReadAt is the uptime when the last read started.
     */
    private long navigationVersion, lastReadAt;
    /**
     * An empty viewedClubId means the session's own scope; an empty playersClubId means no roster
     * is requested.
     */
    private String playersClubId = "", viewedClubId = "";
    private int unifiedNoticeCount;

    /**
     * Shorter constructors pass null for the optional callbacks, which hides the matching
     * features.
     */
    ClubNetworkSession(
        Activity activity,
        NativeApi api,
        String actor,
        String clubId,
        String rootId,
        boolean dark,
        BooleanSupplier current,
        Runnable onClose
    ) {
        this(activity, api, actor, clubId, rootId, dark, current, onClose, null);
    }

    ClubNetworkSession(
        Activity activity,
        NativeApi api,
        String actor,
        String clubId,
        String rootId,
        boolean dark,
        BooleanSupplier current,
        Runnable onClose,
        Consumer<View> openUnifiedInbox
    ) {
        this(activity, api, actor, clubId, rootId, dark, current, onClose, openUnifiedInbox, null);
    }

    ClubNetworkSession(
        Activity activity,
        NativeApi api,
        String actor,
        String clubId,
        String rootId,
        boolean dark,
        BooleanSupplier current,
        Runnable onClose,
        Consumer<View> openUnifiedInbox,
        Runnable openUnionTables
    ) {
        this(activity, api, actor, clubId, rootId, dark, current, onClose, openUnifiedInbox, openUnionTables, null);
    }

    ClubNetworkSession(
        Activity activity,
        NativeApi api,
        String actor,
        String clubId,
        String rootId,
        boolean dark,
        BooleanSupplier current,
        Runnable onClose,
        Consumer<View> openUnifiedInbox,
        Runnable openUnionTables,
        PlayerWalletAction openPlayerWallet
    ) {
        this.activity = activity; this.api = api; this.actor = actor; this.clubId = clubId;
        this.rootId = rootId; this.dark = dark; this.current = current; this.onClose = onClose;
        this.openUnifiedInbox = openUnifiedInbox;
        this.openUnionTables = openUnionTables;
        // The wallet action is kept only for a principal session with an empty clubId; otherwise
        // the panel is told the wallet is unavailable.
        this.openPlayerWallet = clubId.isEmpty() ? openPlayerWallet : null;
        // The system back press goes through goBack, so it first leaves a viewed club and only
        // closes the session when the stack is empty.
        dialog = new Dialog(activity, dark ? android.R.style.Theme_Material_NoActionBar
            : android.R.style.Theme_Material_Light_NoActionBar) {
            @Override public void onBackPressed() { goBack(); }
        };
        // Each side dialog gets a supplier that it checks before acting; currency rates, sorteos
        // and roulette need a principal session that is not viewing another club.
        currencyRates = new UnionCurrencyRatesDialog(activity, dark, api, actor,
            () -> active() && (viewedClubId.isEmpty() && clubId.isEmpty()));
        earningsTrace = new ClubNetworkEarningsTracePanel(activity, dark, (scope, player, general, cursor, token, cb) ->
            api.clubNetworkTrace(actor, scope, player, general, cursor, token, cb), this::active);
        sorteosReport = new ClubNetworkSorteosReport(activity, dark, api, actor,
            () -> active() && clubId.isEmpty() && viewedClubId.isEmpty());
        rouletteSettings = new ClubNetworkRouletteSettings(activity, dark, api, actor,
            () -> active() && clubId.isEmpty() && viewedClubId.isEmpty());
        clubDebts = new ClubNetworkDebtsDialog(activity, dark, api, actor, clubId,
            () -> active() && viewedClubId.isEmpty());
        // The bots dialog calls the API with this session's actor and is gated by
        // principalBotsScope.
        bots = new ClubNetworkBotsDialog(activity, dark, this::principalBotsScope,
            callback -> api.clubNetworkBots(actor, callback),
            (id, desired, callback) -> api.changeClubNetworkBots(actor, id, desired, callback),
            callback -> api.clubNetworkElAbierto(actor, callback),
            (enabled, id, version, limit, callback) -> api.changeClubNetworkElAbierto(
                actor, enabled, id, version, limit, callback));
        content = new FrameLayout(activity);
        // The first panel uses an empty id, meaning the session's own scope.
        panel = createPanel("");
        content.addView(panel.view(), new FrameLayout.LayoutParams(-1, -1));
    }

    private ClubNetworkView createPanel(String id) {
        // Actions from a panel are ignored unless that panel's id is the club currently viewed, so
        // stacked panels cannot act. Earnings read clubId for the own scope and the viewed id
        // otherwise; the debt quote is always a withdraw operation.
        ClubNetworkView created = new ClubNetworkView(activity, dark, !id.isEmpty(), this::goBack, (action, identity) -> {
            if (viewedClubId.equals(id)) action(action, identity);
        }, (scope, task) -> api.clubNetworkEarnings(
            actor, id.isEmpty() ? clubId : id, scope, !id.isEmpty(), task
        ), (target, operation, amount, task) -> api.principalDebtOperationQuote(
            actor, target, operation, "withdraw", true, "", Long.toString(amount), task
        ), () -> active() && viewedClubId.equals(id)
        );
        if (openUnifiedInbox != null) created.useUnifiedNotifications(openUnifiedInbox, unifiedNoticeCount);
        created.setPlayerWalletAvailable(openPlayerWallet != null);
        created.viewerActor(actor);
        return created;
    }

    void setUnifiedNoticeCount(int count) {
        // Negative counts are clamped to zero, and stacked panels are updated too so they show the
        // current count after goBack.
        unifiedNoticeCount = Math.max(0, count);
        panel.setUnifiedNoticeCount(unifiedNoticeCount);
        for (PreviousClub previous : previousClubs) previous.panel.setUnifiedNoticeCount(unifiedNoticeCount);
    }

    void open(boolean visible) {
        // A session that is already closed or no longer current is closed instead of shown.
        if (closed || !current.getAsBoolean()) { close(); return; }
        live = visible;
        dialog.setContentView(content);
        // Every dismissal, including one from close(), runs finish(), which does its teardown only
        // once.
        dialog.setOnDismissListener(ignored -> finish());
        Window window = dialog.getWindow();
        FullscreenWindow.prepare(window);
        // The layout is set to match parent after show(), once the window exists in its shown
        // state.
        dialog.show(); window.setLayout(-1, -1); FullscreenWindow.hideBars(window);
        // Shows the loading state, restores any pending bank request from the API, then starts the
        // first read.
        panel.loading(); refreshPendingBank(); read();
    }

    void setPaused(boolean value) {
        // Pausing closes every side dialog, drops live mode and cancels scheduled reads; resuming
        // only invalidates, which schedules a new read.
        paused = value;
        if (value) {
            clubDebts.close();
            earningsTrace.close();
            sorteosReport.close();
            rouletteSettings.close();
            bots.close();
            live = false;
            handler.removeCallbacks(poll); handler.removeCallbacks(refresh); refreshQueued = false;
        } else {
            invalidate();
        }
    }
    /**
     * Invalidates only when the live flag actually changes.
     */
    void setLive(boolean value) { if (live != value) { live = value; invalidate(); } }
    void currencyChanged() {
        // Re-renders amounts in the current panel, the debts dialog and every stacked panel, then
        // reloads the trace and report.
        if (!active()) return;
        panel.currencyChanged();
        clubDebts.currencyChanged();
        for (PreviousClub previous : previousClubs) previous.panel.currencyChanged();
        earningsTrace.refresh();
        sorteosReport.refresh();
    }
    void invalidate() { invalidate(false); }

    private void invalidate(boolean manual) {
        // Skipped while denied, so polling stays stopped until the user chooses refresh.
        if (!active() || accessDenied) return;
        rosterReads.invalidate();
        immediateRead |= manual;
        earningsTrace.refresh();
        sorteosReport.refresh();
        // With a read or write in flight the request is only recorded; the callback sees dirty and
        // calls invalidate again.
        if (reading || writing) { dirty = true; return; }
        handler.removeCallbacks(poll);
        // A queued non-manual refresh keeps its schedule; a manual request replaces it with a
        // zero-delay one.
        if (refreshQueued && !immediateRead) return;
        handler.removeCallbacks(refresh);
        refreshQueued = true;
        handler.postDelayed(refresh, refreshDelay(immediateRead, SystemClock.uptimeMillis(), lastReadAt));
    }

    static long refreshDelay(boolean manual, long now, long lastRead) {
        // Manual reads run at once; otherwise the next read waits until MIN_LIVE_READ_MS after the
        // last one, but never less than 500 ms. Example: lastRead 10000, now 10200 gives max(500,
        // 800) = 800; now 12000 gives max(500, -1000) = 500.
        return manual ? 0L : Math.max(500L, lastRead + MIN_LIVE_READ_MS - now);
    }

    private boolean active() {
        return !closed && !paused && dialog != null && dialog.isShowing() && current.getAsBoolean();
    }

    /**
     * Bots are only managed from a principal session that is not viewing another club.
     */
    private boolean principalBotsScope() {
        return active() && clubId.isEmpty() && viewedClubId.isEmpty();
    }

    private void allowBots(boolean value) {
        panel.setBotsAvailable(value);
        bots.setAllowed(value);
    }

    private void allowRouletteSettings(boolean value) {
        panel.setRouletteSettingsAvailable(value);
        rouletteSettings.setAllowed(value);
    }

    private void viewClub(String id) {
        // The debts dialog is closed even when the switch is refused, which happens while a write
        // runs or when the panel rejects the id.
        clubDebts.close();
        if (writing || !panel.canViewClub(id)) return;
        // Principal-only features are switched off before the switch; reads in the principal scope
        // set them again from the model.
        currencyRates.setAllowed(false);
        earningsTrace.close();
        sorteosReport.setAllowed(false);
        allowRouletteSettings(false);
        allowBots(false);
        panel.closeOverlays();
        content.removeView(panel.view());
        // Saves the current club, roster scope and panel so goBack can restore them unchanged.
        previousClubs.push(new PreviousClub(viewedClubId, playersClubId, panel));
        viewedClubId = id;
        playersClubId = "";
        panel = createPanel(id);
        content.addView(panel.view(), new FrameLayout.LayoutParams(-1, -1));
        refreshScope();
    }

    private void goBack() {
        earningsTrace.close();
        // With nothing on the stack, back closes the whole session.
        if (previousClubs.isEmpty()) { close(); return; }
        panel.closeOverlays();
        content.removeView(panel.view());
        PreviousClub previous = previousClubs.pop();
        viewedClubId = previous.id;
        playersClubId = previous.players;
        panel = previous.panel;
        content.addView(panel.view(), new FrameLayout.LayoutParams(-1, -1));
        refreshScope();
    }

    private void refreshScope() {
        navigationVersion++;
        // Bumping the version makes the old scope's read callback return early without clearing
        // reading, so reading is reset here and pending timers are dropped.
        handler.removeCallbacks(poll); handler.removeCallbacks(refresh); refreshQueued = false; dirty = false; reading = false;
        rosterReads.reset();
        read();
    }

    private void read() {
        if (!active()) return;
        if (reading || writing) { dirty = true; return; }
        // lastReadAt is taken when the read starts, which is what refreshDelay measures from.
        reading = true; dirty = false; immediateRead = false; lastReadAt = SystemClock.uptimeMillis();
        long version = navigationVersion;
        boolean viewing = !viewedClubId.isEmpty();
        String target = viewing ? viewedClubId : clubId;
        // A callback from an earlier scope is dropped without touching any state.
        api.clubNetworkRead(actor, target, viewing, (model, error) -> { if (version != navigationVersion) return;
            reading = false;
            if (!active()) return;
            // The model must pass validModel for the current scope as well as arrive without
            // error.
            boolean valid = error == null && validModel(model);
            if (valid) {
                accessDenied = false; panel.setBusy(false); panel.bind(model);
                panel.setTableManagementAvailable(!viewing && clubId.isEmpty() && openUnionTables != null);
                boolean debtPanel = debtPanelAllowed(clubId, viewing, model);
                panel.setDebtsAvailable(debtPanel);
                // Bots need principal scope and a principal model according to
                // RechargeDebtEligibility.
                allowBots(principalBotsScope() && RechargeDebtEligibility.principal(model));
                JSONObject scope = model.optJSONObject("root");
                // Roulette settings need a principal root matching rootId, a writable model and
                // the server's availability flag.
                allowRouletteSettings(!viewing && clubId.isEmpty() && scope != null
                    && "principal".equals(scope.opt("kind"))
                    && rootId.equals(scope.optString("id"))
                    && !Boolean.TRUE.equals(model.opt("readOnly"))
                    && Boolean.TRUE.equals(model.opt("rouletteSettingsAvailable")));
                clubDebts.principalContext(debtPanel);
                clubDebts.setAllowed(debtPanel);
                clubDebts.modelChanged(model);
                JSONObject rates = model.optJSONObject("currencyRates");
                // Currency rates are offered only when the rates object has version exactly 1.
                boolean ratesAvailable = !viewing && clubId.isEmpty() && rates != null
                    && TableManagementPolicy.integer(rates.opt("version"), 1L)
                    && rates.optLong("version") == 1L;
                panel.setCurrencyRatesAvailable(ratesAvailable);
                // Debt configuration inside the rates dialog also needs the debt panel to be
                // allowed.
                currencyRates.setAllowed(ratesAvailable); currencyRates.setDebtConfigurationAllowed(ratesAvailable && debtPanel); currencyRates.refresh();
                boolean reportAvailable = !viewing && clubId.isEmpty()
                    && Boolean.TRUE.equals(model.opt("sorteosReportAvailable"));
                panel.setSorteosReportAvailable(reportAvailable);
                sorteosReport.setAllowed(reportAvailable);
                readPlayers(); panel.refreshEarnings();
            } else {
                // A viewed club that returns 404, or a model that fails validation, pops back one
                // level and shows the message on the restored panel.
                if (viewing && (error == null || error.status == 404)) {
                    goBack();
                    panel.error("El club ya no est\u00e1 disponible en la red.");
                    return;
                }
                if (error != null && error.status == 401) { close(); return; }
                // A 403 or 404 in the own scope denies access: polling stops, every feature is
                // switched off and the panel stays busy until the refresh action clears
                // accessDenied.
                if (error != null && (error.status == 403 || error.status == 404)) {
                    accessDenied = true; handler.removeCallbacks(poll); handler.removeCallbacks(refresh); refreshQueued = false; dirty = false;
                    currencyRates.setAllowed(false); clubDebts.setAllowed(false); panel.setDebtsAvailable(false); sorteosReport.setAllowed(false); allowRouletteSettings(false); allowBots(false); panel.setCurrencyRatesAvailable(false); panel.setSorteosReportAvailable(false); panel.setTableManagementAvailable(false);
                    panel.error(error.getMessage() + " Toca actualizar para volver a comprobar el acceso.");
                    panel.setBusy(true);
                    return;
                }
                panel.error(error == null ? "No se pudo verificar la red." : error.getMessage());
            }
            // Deferred invalidations are replayed first; otherwise a poll is scheduled after
            // RETRY_READ_MS when not live or after a failure. A live, valid read schedules nothing
            // and waits for the next invalidate.
            if (dirty) invalidate(immediateRead);
            else if (!live || !valid) handler.postDelayed(poll, RETRY_READ_MS);
        });
    }

    static boolean debtPanelAllowed(String clubId, boolean viewing, JSONObject model) {
        // The debt panel needs a principal session in its own scope and a model that
        // RechargeDebtEligibility accepts as a principal ledger.
        return clubId.isEmpty() && !viewing && RechargeDebtEligibility.principalLedger(model);
    }

    private boolean validModel(JSONObject model) {
        // A viewed club must echo its id and be marked viewingClub and readOnly. The own scope
        // must have root id rootId and must not be read-only, with kind principal when clubId is
        // empty and club or union otherwise.
        JSONObject scope = model == null ? null : model.optJSONObject("root");
        if (scope == null) return false;
        String kind = scope.optString("kind");
        if (!viewedClubId.isEmpty()) return viewedClubId.equals(scope.optString("id"))
            && Boolean.TRUE.equals(model.opt("viewingClub")) && Boolean.TRUE.equals(model.opt("readOnly"))
            && ("club".equals(kind) || "union".equals(kind));
        if (!rootId.equals(scope.optString("id")) || Boolean.TRUE.equals(model.opt("readOnly"))) return false;
        return clubId.isEmpty() ? "principal".equals(kind) : ("club".equals(kind) || "union".equals(kind));
    }

    private void action(String action, JSONObject identity) {
        // Bots, roulette settings and refresh are handled before the accessDenied check so they
        // still work while denied. Every action after the view check runs only in the own scope.
        if (!active()) return;
        if ("bots".equals(action)) {
            bots.open();
            return;
        }
        if ("roulette-settings".equals(action)) {
            rouletteSettings.open();
            return;
        }
        if ("refresh".equals(action)) { accessDenied = false; invalidate(true); return; }
        if (accessDenied) return;
        if ("players".equals(action)) {
            // An empty clubId clears the roster scope; any other value must be a UUID.
            String requested = identity == null ? "" : identity.optString("clubId");
            if (requested.isEmpty() || ClubProfilePolicy.uuid(requested)) { playersClubId = requested; readPlayers(); }
            return;
        }
        if ("player-details".equals(action)) {
            // Player details need a roster scope that matches the request and UUID club and player
            // ids.
            if (identity == null || !playersClubId.equals(identity.optString("clubId"))
                || !ClubProfilePolicy.uuid(playersClubId)
                || !ClubProfilePolicy.uuid(identity.optString("playerId"))) return;
            String scope = playersClubId, player = identity.optString("playerId"); long version = navigationVersion;
            // The supplier holds only while the session, navigation, roster scope and displayed
            // trace player are all unchanged; the wallet opens only then and gets the same check.
            BooleanSupplier stale = () -> active() && !accessDenied && version == navigationVersion
                && scope.equals(playersClubId) && earningsTrace.showingPlayer(scope, player);
            earningsTrace.open(scope, player, identity.optString("playerName"),
                identity.optBoolean("general"), Boolean.TRUE.equals(identity.opt("traceEarnings")),
                openPlayerWallet == null ? null : earnings -> {
            if (stale.getAsBoolean()) openPlayerWallet.open(scope, player, earnings, stale, this::refreshPlayers);
        });
            return;
        }
        if ("view-club".equals(action)) { if (identity != null) viewClub(identity.optString("clubId")); return; }
        if (!viewedClubId.isEmpty()) return;
        if ("manage-tables".equals(action)) {
            if (!clubId.isEmpty() || openUnionTables == null) return;
            // The session is closed before the table screen is opened.
            close();
            openUnionTables.run();
            return;
        }
        if ("club-debts".equals(action)) {
            clubDebts.open();
            return;
        }
        if ("currency-rates".equals(action)) {
            currencyRates.open();
            return;
        }
        if ("sorteos-report".equals(action)) {
            sorteosReport.open();
            return;
        }
        if ("commission".equals(action)) { if (clubId.isEmpty() && !writing && identity != null) saveCommission(identity); return; }
        if ("bank-read".equals(action) && identity != null) {
            String id = identity.optString("transferId"); long version = identity.optLong("version");
            // The result goes to the panel that asked, even after navigation; it is dropped only
            // once the session is closed.
            ClubNetworkView owner = panel;
            if (ClubProfilePolicy.uuid(id) && version > 0) api.clubNetworkBankRead(actor, id, version,
                (movement, loadError) -> { if (!closed) owner.noticeRead(id, version, loadError == null ? movement : null); });
            return;
        }
        if (action.startsWith("bank-")) { if (!writing && identity != null) bankAction(action, identity); return; }
        // Invitation actions need a club session, no running write and an identity.
        if (clubId.isEmpty() || writing || identity == null) return;
        boolean invitation = "invite".equals(action);
        String target = identity.optString("clubId"), publicId = identity.optString("targetPublicId");
        String invitationId = identity.optString("invitationId");
        boolean accepts = "accept".equals(action) || "reject".equals(action) || "approve".equals(action);
        // An invite must target this club and carry a six-digit public id; accept, reject and
        // approve need a UUID invitation id.
        if (!(invitation && clubId.equals(target) && publicId.matches("[0-9]{6}"))
            && !(accepts && ClubProfilePolicy.uuid(invitationId))) return;
        // Identical retries map to the same key, so they reuse the stored request id.
        String key = invitation ? action + ":" + target + ":" + publicId : action + ":" + invitationId;
        // Keep at most 16 request ids, dropping the oldest one.
        if (requestIds.size() >= 16 && !requestIds.containsKey(key))
            requestIds.remove(requestIds.keySet().iterator().next());
        String id = requestIds.computeIfAbsent(key, ignored -> UUID.randomUUID().toString());
        JSONObject body = new JSONObject();
        try {
            body.put("requestId", id);
            if (invitation) body.put("clubId", target).put("targetPublicId", publicId);
            else body.put("invitationId", invitationId).put("decision", action);
        } catch (JSONException ignored) { return; }
        // writing blocks reads and other writes until the callback clears it.
        writing = true; panel.setBusy(true);
        api.clubNetworkWrite(actor, !invitation, body, (result, error) -> { writing = false;
            if (!closed) panel.setBusy(false);
            if (!active()) { if (!closed) dirty = true; return; }
            JSONObject receipt = result == null ? null : result.optJSONObject("receipt");
            // Success requires the receipt to echo the request id; the key is then forgotten so
            // the next identical action gets a new id.
            if (error == null && receipt != null && id.equals(receipt.optString("requestId"))) {
                requestIds.remove(key); if (invitation) panel.completeInvite(publicId); invalidate(true); return;
            }
            if (error != null && error.status == 401) { close(); return; }
            // Client errors other than 408 and 429 are final and drop the id. Timeouts, rate
            // limits, server errors and unconfirmed responses keep it, so a retry reuses it.
            if (error != null && error.status >= 400 && error.status < 500
                && error.status != 408 && error.status != 429) requestIds.remove(key);
            panel.error(error == null
                ? "La respuesta no confirm\u00f3 el cambio. Puedes reintentar la misma acci\u00f3n."
                : error.getMessage());
            // A 409 conflict or a deferred invalidation forces an immediate re-read.
            if (dirty || error != null && error.status == 409) invalidate(true);
        });
    }

    private void refreshPendingBank() {
        // Any failure while reading the pending intent clears the panel's pending-request display.
        try { panel.pendingBankRequest(NetworkBankMovement.pendingRequest(api.pendingIntent(actor))); }
        catch (Exception error) { panel.pendingBankRequest(""); }
    }

    private void bankAction(String action, JSONObject identity) {
        // Each bank action is checked before anything is sent. A transfer must come from rootId,
        // target a UUID club, be a deposit or withdraw with an amount accepted by
        // TableManagementPolicy.integer, and pass the debt-intent check. adjustsSupply is accepted
        // only in a principal session. A retry has no path and reuses its request id.
        String path, retry = "";
        if ("bank-transfer".equals(action)) {
            if (!rootId.equals(identity.optString("clubId"))
                || !ClubProfilePolicy.uuid(identity.optString("targetClubId"))
                || !identity.optString("action").matches("deposit|withdraw")
                || !TableManagementPolicy.integer(identity.opt("amount"), 1L)
                || identity.has("adjustsSupply") && (!clubId.isEmpty()
                    || !NetworkBankMovement.adjustsSupply(identity))) return;
            if (!NetworkBankMovement.debtIntent(identity)) return;
            path = "/api/union/network/transfers";
        } else if ("bank-decision".equals(action)) {
            if (!ClubProfilePolicy.uuid(identity.optString("transferId"))
                || !identity.optString("decision").matches("accept|reject")) return;
            path = "/api/union/network/transfers/decision";
        } else if ("bank-retry".equals(action)) {
            retry = identity.optString("requestId");
            if (!ClubProfilePolicy.uuid(retry)) return; path = null;
        } else return;
        writing = true; panel.setBusy(true);
        NativeApi.Callback callback = (result, error) -> {
            writing = false; if (closed) return; panel.setBusy(false);
            // The pending bank request is re-read after every result, success or failure.
            refreshPendingBank();
            if (error != null && error.status == 401) { close(); return; }
            JSONObject transfer = result == null ? null : result.optJSONObject("transfer");
            // Debts reload when the transfer recorded a debt or carries a settlement.
            if (error == null && transfer != null
                && (Boolean.TRUE.equals(transfer.opt("recordDebt"))
                    || transfer.has("debtSettlement"))) clubDebts.refresh();
            // A 409 is passed as a conflict flag only when the API has no pending intent for the
            // actor.
            panel.bankResult(transfer, error == null ? null : error.getMessage(),
                error != null && error.status == 409 && !api.hasPending(actor));
            if (error == null && dialog.isShowing()
                && transfer != null && "posted".equals(transfer.optString("status"))) DebtCashReceipt.show(activity, dark, result);
            if (!active()) { dirty = true; return; }
            invalidate(true);
        };
        if (path != null) {
            api.clubNetworkBank(actor, path, identity, callback);
        } else if (!api.retryClubNetworkBank(actor, retry, callback)) {
            callback.done(null, new NativeApi.ApiError(0, "Espera a que se confirme la acci\u00f3n actual.", null));
        }
    }

    /**
     * Invalidates the roster tracker first so readPlayers does not skip a fresh load.
     */
    private void refreshPlayers() { rosterReads.invalidate(); readPlayers(); }

    private void readPlayers() {
        if (!active() || playersClubId.isEmpty()) return;
        // rosterReads decides whether a read may start for this scope; complete() later reports
        // whether another read is owed.
        if (!rosterReads.begin(playersClubId)) return;
        String scope = playersClubId; long version = navigationVersion;
        // A viewed club sends an empty target, so the request carries only the roster scope.
        String target = viewedClubId.isEmpty() ? clubId : "";
        api.clubNetworkPlayers(actor, target, scope, (model, error) -> {
            if (version != navigationVersion) return;
            boolean retry = rosterReads.complete(playersClubId);
            if (!active()) return;
            // Results for a roster scope that was changed meanwhile are not bound, but an owed
            // retry still runs.
            if (scope.equals(playersClubId)) {
                if (error == null && model != null && scope.equals(model.optString("clubId"))) panel.bindPlayers(model);
                else if (error != null && error.status == 401) { close(); return; }
                else if (error != null && (error.status == 403 || error.status == 404)) panel.clearPlayers();
                else panel.playersUnavailable();
            }
            if (retry) readPlayers();
        });
    }

    private void saveCommission(JSONObject values) {
        int level = values.optInt("level", -1); long expected = values.optLong("expectedVersion", -1);
        JSONArray rates = values.optJSONArray("ratesBps");
        // Level runs from 1 to 4 with exactly one rate per level. Each rate is an integer from 0
        // to 10000 basis points and the sum stays at most 10000. Example: level 2 with [300, 200]
        // totals 500 and passes; [6000, 5000] totals 11000 and is rejected.
        if (level < 1 || level > 4 || expected < 0 || rates == null || rates.length() != level) return;
        int total = 0; for (int i = 0; i < rates.length(); i++) {
            if (!TableManagementPolicy.integer(rates.opt(i), 0L) || rates.optLong(i) > 10_000) return;
            total += rates.optInt(i);
        }
        if (total > 10_000) return;
        // The key includes the rates' JSON text, so changing any rate gives a new request id.
        String key = "commission:" + level + ":" + expected + ":" + rates;
        if (requestIds.size() >= 16 && !requestIds.containsKey(key))
            requestIds.remove(requestIds.keySet().iterator().next());
        String id = requestIds.computeIfAbsent(key, ignored -> UUID.randomUUID().toString());
        // The request id is written into the values object that is sent.
        try { values.put("requestId", id); } catch (JSONException e) { throw new IllegalStateException(e); }
        writing = true; panel.setBusy(true);
        api.clubNetworkCommission(actor, values, (result, error) -> {
            writing = false; if (closed) return; panel.setBusy(false);
            if (!active()) { dirty = true; return; }
            JSONObject receipt = result == null ? null : result.optJSONObject("receipt");
            JSONArray ratesResult = receipt == null ? null : receipt.optJSONArray("ratesBps");
            // The receipt must echo the request id, level and rates and show the version advanced
            // by one, for example expected 7 and receipt 8.
            if (error == null && receipt != null && id.equals(receipt.optString("requestId"))
                && level == receipt.optInt("level", -1) && ratesResult != null
                && rates.toString().equals(ratesResult.toString())
                && expected + 1 == receipt.optLong("version", -1)) {
                requestIds.remove(key); panel.closeCommissionDialog(); invalidate(true); return;
            }
            if (error != null && error.status == 401) { close(); return; }
            if (error != null && error.status >= 400 && error.status < 500
                && error.status != 408 && error.status != 429) requestIds.remove(key);
            panel.error(error == null ? "No se confirmaron los porcentajes. Puedes reintentar la misma acci\u00f3n."
                : error.getMessage());
            if (dirty || error != null && error.status == 409) invalidate(true);
        });
    }
    boolean matchesScope(String target, String view) {
        // A principal session matches when the view is rootId; a club session matches only its own
        // club with no view.
        return clubId.isEmpty() ? rootId.equals(view) : view.isEmpty() && clubId.equals(target);
    }
    /**
     * Dismissing a showing dialog reaches finish through the dismiss listener; otherwise finish is
     * called directly.
     */
    void close() { if (dialog != null && dialog.isShowing()) dialog.dismiss(); else finish(); }
    private void finish() {
        // Runs once. It closes every dialog and overlay, including the stacked panels' overlays,
        // cancels all handler work and nulls the dialog so active() turns false before onClose
        // runs.
        if (closed) return; closed = true;
        currencyRates.close();
        clubDebts.close();
        earningsTrace.close();
        sorteosReport.close();
        rouletteSettings.close();
        bots.close();
        panel.closeOverlays();
        for (PreviousClub previous : previousClubs) previous.panel.closeOverlays();
        previousClubs.clear();
        handler.removeCallbacksAndMessages(null); requestIds.clear(); dialog = null;
        FullscreenWindow.hideBars(activity.getWindow()); onClose.run();
    }
    /**
     * Snapshot of one back-stack level: viewed club id, roster scope and its panel.
     */
    private static final class PreviousClub {
        final String id, players; final ClubNetworkView panel;
        PreviousClub(String id, String players, ClubNetworkView panel) {
            this.id = id; this.players = players; this.panel = panel;
        }
    }
}
