/*
 * Runs location checks that tie a player's seat to a table. An admission run fetches the server's
 * table rule, may ask for the coarse-location permission, picks an acceptable reading from
 * ForegroundTableLocation samples and posts it. Periodic pulses do advisory reads and proofs for
 * an already seated player. Every run takes a new ticket from generation, and each network
 * callback, dialog button and delayed Runnable checks it through current or finishIf, so a late
 * result cannot end a newer run. finish is the one teardown path: it clears per-run state, bumps
 * generation, stops sampling and timers, and then reports through the completion callback, a
 * notice or a toast. Permission results enter through permissionResult and continue in resume once
 * the activity is in the foreground.
 */
package com.pelrera.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.Toast;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds per-actor capability state, per-run fields that finish resets, and the dialogs it owns;
 * the deadline, timeout and dialog-expiry Runnables are posted on the main-looper handler.
 */
final class TableLocationPermission {
    /**
     * Request code passed to requestPermissions; permissionResult ignores any other code.
     */
    static final int REQUEST = 6411;
    /**
     * Minimum spacing between seat activations that may start a voluntary proof: a tap at 10 000
     * ms sets nextPin to 15 000, so a tap at 12 000 is ignored.
     */
    private static final long PIN_COOLDOWN_MS = 5_000L;
    private final Activity activity;
    private final NativeApi api;
    private final Supplier<String> actor;
    private final BooleanSupplier foreground;
    private final Supplier<AlertDialog.Builder> dialogs;
    private final Consumer<String> notice;
    private final SharedPreferences preferences;
    private final ForegroundTableLocation locations;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Defaults to a no-op consumer, so snapshots and resets can be pushed before onStatuses is
     * called.
     */
    private Consumer<TableLocationAdvisory.Snapshot> statuses = ignored -> { };
    /**
     * Actor id that the cached capability, clock and schedule belong to; empty means none, and a
     * mismatch with actor.get() resets them in pulse or legacyPulse.
     */
    private String scope = "";
    private TableLocationPolicy.Capability capability;
    private TableLocationPolicy.Clock serverClock;
    /**
     * nextProbe, nextRefresh and nextPin are SystemClock.elapsedRealtime values in milliseconds.
     */
    private long nextProbe;
    private long nextRefresh;
    private long nextPin;
    private boolean visible;
    private ForegroundTableLocation.Scope visibleTable;
    private ForegroundTableLocation.Scope locationScope;
    /**
     * Together with the three fields below, remembers the last reading posted for a request, so a
     * retry of the same request on the same table can report that submission back to the samples.
     */
    private ForegroundTableLocation.Scope lastReportedScope;
    private String lastReportedRequest;
    private long lastReportedAt;
    private float lastReportedAccuracy;
    private String requestId;
    private boolean probe;
    /**
     * working marks a live run; advisoryWork, interactive and voluntary tell which kind it is, and
     * finish clears all four.
     */
    private boolean working;
    private boolean advisoryWork;
    private boolean interactive;
    private boolean voluntary;
    private boolean currentLocationRequested;
    private TableLocationAdvisory.Seat seat;
    private TableLocationAdvisory.Seat detectedScope;
    private TableLocationAdvisory.Seat advisoryScope;
    private TableLocationAdvisory.Seat lastWarned;
    private TableLocationPolicy.MissingFix lastWarning;
    /**
     * Whether permission and a receiving provider were both present at the last check; pulse uses
     * a false-to-true change to start a proof early.
     */
    private boolean deviceReady;
    private AlertDialog nearbyConfirm;
    private AlertDialog separationDialog;
    private TableLocationAdvisory.SeparationNotice pendingSeparation;
    /**
     * Ticket of the outstanding system permission request; -1 never equals generation, which
     * starts at 0 and only grows.
     */
    private long permissionTicket = -1L;
    private final TableLocationAdvisory.Schedule schedule = new TableLocationAdvisory.Schedule();
    /**
     * Run counter: each run takes generation + 1 as its ticket, and finish increments it again, so
     * every callback of an ended run becomes stale.
     */
    private long generation;
    private boolean waitingPermission;
    private boolean resultPending;
    private boolean closed;
    /**
     * Predicate that must keep holding for an interactive run to stay current; for advisory proofs
     * it checks that the seat is unchanged.
     */
    private BooleanSupplier selection;
    private Consumer<NativeApi.ApiError> completion;
    /**
     * Elapsed-realtime moment the 18 s budget ends; locate stops sampling 1.5 s before it.
     */
    private long deadlineAt;
    /**
     * Stage reported if the deadline fires; each step overwrites it, for example PRECISION once
     * readings exist but none is accurate enough.
     */
    private TableLocationPolicy.MissingFix stageReason;
    private boolean preciseRequest;
    private boolean requireFresh;
    private boolean directSeat;
    private AlertDialog explanation;
    private AlertDialog progress;
    private Runnable deadline;
    private Runnable timeout;
    /**
     * Installed by locate and cleared by stopFix; the sample listener created in the constructor
     * runs whatever value is set at that moment.
     */
    private Runnable checkSamples;

    TableLocationPermission(
        Activity activity,
        NativeApi api,
        Supplier<String> actor,
        BooleanSupplier foreground,
        Supplier<AlertDialog.Builder> dialogs,
        Consumer<String> notice) {
        this.activity = activity;
        this.api = api;
        this.actor = actor;
        this.foreground = foreground;
        this.dialogs = dialogs;
        this.notice = notice;
        // Stores the "requested" flag used by blocked and a per-actor history of separation
        // notices already shown.
        preferences = activity.getSharedPreferences("table-location-permission", Activity.MODE_PRIVATE);
        // The lambda reads checkSamples on each new sample, so samples only push a decision while
        // locate has a check installed.
        locations = new ForegroundTableLocation(activity, () -> {
            Runnable action = checkSamples;
            if (action != null) action.run();
        });
    }

    /**
     * Snapshots go to this consumer; null is sent to clear the shown status when the seat binding
     * or actor changes or an advisory reply fails to parse.
     */
    void onStatuses(Consumer<TableLocationAdvisory.Snapshot> statuses) {
        this.statuses = statuses;
    }

    /**
     * Moving to a different table forgets the last reported scope, so the reuse check in locate
     * cannot carry a submission across tables. A live run whose captured scope no longer matches
     * locations.scope() is cancelled, but only while in the foreground.
     */
    void setForegroundTable(ForegroundTableLocation.Scope table) {
        ForegroundTableLocation.Scope previousVisibleTable = visibleTable;
        if (previousVisibleTable != null && !previousVisibleTable.same(table)) lastReportedScope = null;
        visibleTable = table;
        refreshCapture();
        if (working && locationScope != null && foreground.getAsBoolean()) {
            ForegroundTableLocation.Scope current = locations.scope();
            if (!locationScope.same(current)) finish(cancelled());
        }
    }

    /**
     * Passes a capture scope only in the foreground and null otherwise; the selected flag is true
     * only while a run is live and its selection still holds.
     */
    private void refreshCapture() {
        boolean inForeground = foreground.getAsBoolean();
        boolean selected = inForeground && working && selection != null
                && selection.getAsBoolean();
        locations.update(
            inForeground
                ? ForegroundTableLocation.Scope.capture(visibleTable, locationScope, selected) : null,
            locationGranted(),
            false);
    }

    String foregroundStatus() {
        return locations.status();
    }

    void stopForeground() {
        visibleTable = null;
        locations.stop();
    }

    /**
     * True while the system permission dialog belongs to the live run; pause uses it to keep that
     * run alive during the prompt.
     */
    boolean runtimePrompt() {
        return working && waitingPermission && permissionTicket == generation;
    }

    /**
     * Either coarse or fine location counts as granted.
     */
    boolean locationGranted() {
        return activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
            == PackageManager.PERMISSION_GRANTED
            || activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A ticket is current only if the object is open, a run is live with that ticket, the actor is
     * unchanged and the app is in the foreground. With a selection it must still hold; with none,
     * only a non-interactive run passes.
     */
    private boolean current(long ticket) {
        return !closed && working && generation == ticket && scope.equals(actor.get())
            && foreground.getAsBoolean() && (selection == null
            ? !interactive : selection.getAsBoolean());
    }

    /**
     * Status 0 marks a local outcome with no server response behind it.
     */
    private NativeApi.ApiError cancelled() {
        return new NativeApi.ApiError(0,
            "La comprobación de ubicación se canceló. No se confirmó el asiento.", null);
    }

    /**
     * With no capability read yet, proof is assumed required; this only changes the wording of the
     * permission explanation.
     */
    private boolean requiresProof() {
        return capability == null || capability.admissionRequiresProof;
    }

    /**
     * The deadline reads stageReason when it fires, so it reports the stage reached. A run that is
     * no longer current gets a generic timeout message instead. Example: the deadline fires while
     * locate waits with imprecise readings, so PRECISION is reported.
     */
    private void beginBudget(long ticket, TableLocationPolicy.MissingFix reason) {
        stageReason = reason;
        deadlineAt = SystemClock.elapsedRealtime() + 18_000L;
        deadline = () -> {
            if (generation != ticket || !working) return;
            if (current(ticket)) finish(stageReason.error());
            else finish(new NativeApi.ApiError(0,
                "Terminó el tiempo para comprobar la ubicación. "
                    + "Puedes volver a comprobar el envío.", null));
        };
        main.postDelayed(deadline, 18_000L);
    }

    /**
     * allowPermission is always true here. When the run cannot start, onDone receives the CONTEXT
     * error right away instead of later.
     */
    void acquireInTable(
        ForegroundTableLocation.Scope currentTable, String requestId, boolean locationRequired,
        boolean explicitPrecision, boolean isDirectSeat,
        BooleanSupplier isSelection, Consumer<NativeApi.ApiError> onDone) {
        if (!beginAdmission(currentTable, requestId, locationRequired, explicitPrecision, true,
            isDirectSeat, isSelection, onDone)) onDone.accept(TableLocationPolicy.MissingFix.CONTEXT.error());
    }

    /**
     * Never replaces running work. A non-explicit renewal needs the permission already granted, so
     * it never prompts; the result tells whether a run started.
     */
    boolean renewQueue(
        ForegroundTableLocation.Scope currentTable, String requestId, boolean explicit,
        BooleanSupplier isSelection, Consumer<NativeApi.ApiError> onDone) {
        if (working || (!explicit && !locationGranted())) return false;
        return beginAdmission(currentTable, requestId, true, false, explicit, false, isSelection, onDone);
    }

    /**
     * Returns false without touching state on any refused precondition. A live interactive run
     * blocks a new one, while a background run is cancelled, and its completion receives the
     * cancel error.
     */
    private boolean beginAdmission(
        ForegroundTableLocation.Scope currentTable, String requestId, boolean locationRequired,
        boolean explicitPrecision, boolean allowPermission,
        boolean isDirectSeat, BooleanSupplier isSelection, Consumer<NativeApi.ApiError> onDone) {
        if (closed || currentTable == null || !foreground.getAsBoolean()
            || !currentTable.actor.equals(actor.get()) || working && interactive
            || !isSelection.getAsBoolean()) return false;
        ForegroundTableLocation.Scope current = visibleTable;
        // When a foreground table is set, the requested table must be that same one.
        if (current != null && !currentTable.same(current)) return false;
        if (working) finish(cancelled());
        scope = currentTable.actor;
        locationScope = currentTable;
        this.requestId = requestId;
        working = true;
        interactive = allowPermission;
        requireFresh = locationRequired;
        preciseRequest = explicitPrecision;
        directSeat = isDirectSeat;
        selection = isSelection;
        completion = onDone;
        long ticket = generation + 1;
        generation = ticket;
        // Starts capture for this table before the rule fetch, so samples can arrive while the
        // request is in flight.
        refreshCapture();
        beginBudget(ticket, TableLocationPolicy.MissingFix.CONNECTION);
        // A null payload only reads the table's rule and clock.
        api.tableLocation(scope, null, (response, error) -> {
            if (!current(ticket)) {
                finishIf(ticket, cancelled());
                return;
            }
            if (error != null) {
                // 401 and 403 go through friendly for a readable error; any other failure is
                // reported as CONNECTION.
                finishIf(ticket, error.status != 401 && error.status != 403
                    ? TableLocationPolicy.MissingFix.CONNECTION.error()
                    : TableLocationPolicy.friendly(error));
                return;
            }
            try {
                readCapability(response);
            } catch (RuntimeException ex) {
                finishIf(ticket, new NativeApi.ApiError(0,
                    "No se pudo comprobar la regla de ubicación de la mesa.", null));
                return;
            }
            // A disabled rule, or one that is advisory only, needs no proof, so admission ends as
            // success with a null error.
            if (!capability.enabled || capability.advisoryOnly) {
                finish(null);
                return;
            }
            if (!locationGranted()) {
                if (allowPermission) explainPermission(ticket);
                else finish(TableLocationPolicy.MissingFix.PERMISSION.error());
                return;
            }
            locate(ticket, requireFresh);
        });
        return true;
    }

    /**
     * The decision is delivered exactly once, from the dismiss listener. A tap counts only if the
     * selection held at tap time and still holds at dismissal. Auto-dismissal after 30 s, Cancel,
     * or replacement by a newer dialog all deliver false.
     */
    void confirmNearby(String actorId, BooleanSupplier isSelection, Consumer<Boolean> decision) {
        if (closed || !foreground.getAsBoolean() || !actorId.equals(actor.get())
            || !isSelection.getAsBoolean()) {
            decision.accept(false);
            return;
        }
        if (nearbyConfirm != null) nearbyConfirm.dismiss();
        // One-element array so the button lambda can write a value that the dismiss listener later
        // reads.
        boolean[] confirmed = {false};
        AlertDialog dialog = dialogs.get()
            .setTitle("Hay un jugador cerca")
            .setMessage("Estás dentro del margen de 10 metros de esta mesa. "
                + "Como administrador de la Unión principal puedes confirmar este asiento.")
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Sentarme de todos modos", (d, which) -> confirmed[0] = isSelection.getAsBoolean())
            .create();
        nearbyConfirm = dialog;
        Runnable expire = dialog::dismiss;
        dialog.setOnDismissListener(d -> {
            main.removeCallbacks(expire);
            if (nearbyConfirm == dialog) nearbyConfirm = null;
            decision.accept(confirmed[0] && isSelection.getAsBoolean());
        });
        dialog.show();
        main.postDelayed(expire, 30_000L);
    }

    /**
     * Drives the seated-player checks. An actor change cancels any run and drops the old actor's
     * capability, clock, schedule and warnings before the foreground check.
     */
    void pulse(TableLocationAdvisory.Seat nextSeat) {
        String nextActor = actor.get();
        boolean sameActor = scope.equals(nextActor);
        if (!sameActor) {
            if (working) finish(cancelled());
            pendingSeparation = null;
            if (separationDialog != null) separationDialog.dismiss();
            schedule.update(null);
            scope = nextActor;
            capability = null;
            serverClock = null;
            nextProbe = 0L;
            nextRefresh = 0L;
            lastWarned = null;
        }
        if (closed || !foreground.getAsBoolean()) return;
        showSeparationNotice();
        // A departure counts only for the same actor going from a seat to none while the schedule
        // is in strict review; it triggers a read for a separation notice.
        boolean disembarked = sameActor && seat != null && nextSeat == null
            && schedule.strictReview() && !scope.isEmpty();
        boolean bindingChanged = schedule.update(nextSeat);
        seat = nextSeat;
        // A new binding or actor cancels background or advisory work (an interactive admission run
        // is kept) and clears the status and detection state.
        if (bindingChanged || !sameActor) {
            if (working && (!interactive || advisoryWork)) finish(cancelled());
            statuses.accept(null);
            visible = false;
            detectedScope = null;
            deviceReady = false;
        }
        if (disembarked) readNoticeAfterDeparture(scope);
        // Nothing more happens without a seat, without an actor, or while a run is live.
        if (nextSeat == null || scope.isEmpty() || working) return;
        visible = true;
        // A seat not yet detected gets an advisory read once the schedule is due, and that read
        // may go straight on to a proof.
        if (detectedScope == null || !detectedScope.same(nextSeat)) {
            if (schedule.due(SystemClock.elapsedRealtime())) advisoryRead(nextSeat, true);
            return;
        }
        if (capability != null && capability.advisoryOnly) {
            if (capability.enabled) {
                boolean ready = locationGranted() && providerAvailable();
                // restored turns true only when readiness goes from false to true. For example,
                // after permission is granted in settings, the next pulse starts a proof without
                // waiting for the schedule.
                boolean restored = ready && !deviceReady;
                deviceReady = ready;
                if (restored || schedule.due(SystemClock.elapsedRealtime())) {
                    if (capability.seated && ready) startAdvisoryProof(nextSeat, false);
                    else advisoryRead(nextSeat, false);
                }
            }
            return;
        }
        legacyPulse(true);
    }

    /**
     * Errors are ignored; a notice is only a courtesy after leaving the seat.
     */
    private void readNoticeAfterDeparture(String table) {
        api.tableLocation(table, null, (response, error) -> {
            if (error == null) receiveSeparationNotice(table, response);
        });
    }

    /**
     * Dropped if the actor changed or the reply is for another table than the current scope.
     */
    private void receiveSeparationNotice(String table, JSONObject payload) {
        if (closed || table.isEmpty() || !table.equals(scope) || !table.equals(actor.get())) return;
        TableLocationAdvisory.SeparationNotice notice = TableLocationAdvisory.SeparationNotice.read(payload);
        if (notice == null) return;
        pendingSeparation = notice;
        showSeparationNotice();
    }

    /**
     * Stays pending while in the background, while another separation dialog is open, or while the
     * actor is unresolved. History is kept per actor in preferences as an encoded list, starting
     * from "[]".
     */
    private void showSeparationNotice() {
        if (pendingSeparation == null || separationDialog != null || closed
            || activity.isFinishing() || !foreground.getAsBoolean() || scope.isEmpty()
            || !scope.equals(actor.get())) return;
        TableLocationAdvisory.SeparationNotice notice = pendingSeparation;
        String key = "separation-notices:" + scope;
        TableLocationAdvisory.NoticeHistory history =
            new TableLocationAdvisory.NoticeHistory(preferences.getString(key, "[]"));
        pendingSeparation = null;
        // pendingSeparation is cleared before this check, so a notice already seen is discarded
        // rather than retried.
        if (history.contains(notice.id)) return;
        AlertDialog dialog = dialogs.get()
            .setTitle(notice.title)
            .setMessage(notice.message)
            .setPositiveButton("Entendido", null)
            .create();
        separationDialog = dialog;
        dialog.setOnDismissListener(value -> {
            if (separationDialog == value) separationDialog = null;
        });
        dialog.show();
        // The id is recorded when the dialog is shown, not when it is dismissed, so the notice
        // appears at most once even if the activity goes away.
        history.remember(notice.id);
        preferences.edit().putString(key, history.encoded()).apply();
    }

    private boolean providerAvailable() {
        return locations.receiving();
    }

    /**
     * A background read with no completion callback, so finish reports failures only through
     * hints. Attempt time is recorded first so the schedule spaces the next read.
     */
    private void advisoryRead(TableLocationAdvisory.Seat nextSeat, boolean allowProof) {
        schedule.attempt(SystemClock.elapsedRealtime());
        working = true;
        advisoryWork = true;
        interactive = false;
        advisoryScope = nextSeat;
        long ticket = generation + 1;
        generation = ticket;
        beginBudget(ticket, TableLocationPolicy.MissingFix.CONNECTION);
        api.tableLocationAdvisory(scope, nextSeat, null, (response, error) -> {
            // Also stale when the seat changed while the request was in flight.
            if (!current(ticket) || !nextSeat.same(seat)) {
                finishIf(ticket, cancelled());
                return;
            }
            if (error != null) {
                // Authorization failures end the advisory read silently.
                NativeApi.ApiError failure = error.status != 401 && error.status != 403
                    ? TableLocationPolicy.MissingFix.CONNECTION.error() : null;
                finish(failure);
                return;
            }
            try {
                readCapability(response);
            } catch (RuntimeException ex) {
                finish(TableLocationPolicy.MissingFix.CONNECTION.error());
                return;
            }
            // The reply may set the review interval for this seat before it is marked detected.
            schedule.acceptReviewInterval(response, nextSeat);
            detectedScope = nextSeat;
            boolean enabled = capability.advisoryOnly && capability.enabled && capability.seated;
            // The run must end before a proof can start, because startAdvisoryProof returns while
            // working is true.
            finish(null);
            if (!enabled) return;
            paintAdvisory(response, nextSeat);
            // Stored so a later pulse can notice permission or the provider coming back.
            deviceReady = locationGranted() && providerAvailable();
            if (!deviceReady) {
                // Toast names the missing permission first and the provider second.
                hint(nextSeat, !locationGranted()
                    ? TableLocationPolicy.MissingFix.PERMISSION
                    : TableLocationPolicy.MissingFix.PROVIDER);
            } else if (allowProof) startAdvisoryProof(nextSeat, false);
        });
    }

    private void paintAdvisory(JSONObject response, TableLocationAdvisory.Seat advisorySeat) {
        TableLocationAdvisory.Snapshot snapshot = TableLocationAdvisory.Snapshot.read(
            response, advisorySeat, scope, SystemClock.elapsedRealtime());
        statuses.accept(snapshot);
    }

    /**
     * Toasts once per seat and reason: a second PERMISSION hint for the same seat is skipped,
     * while a PROVIDER hint still shows.
     */
    private void hint(TableLocationAdvisory.Seat nextSeat, TableLocationPolicy.MissingFix reason) {
        if (nextSeat == null || reason == null || !foreground.getAsBoolean()) return;
        if (lastWarned != null && lastWarned.same(nextSeat) && lastWarning == reason) return;
        lastWarned = nextSeat;
        lastWarning = reason;
        Toast.makeText(activity, TableLocationPolicy.seatHint(reason), Toast.LENGTH_LONG).show();
    }

    /**
     * explicit marks a tap by the user: only that path may explain the permission and show
     * notices, and it uses a fresh-reading rule from freshAdvisory.
     */
    private void startAdvisoryProof(TableLocationAdvisory.Seat nextSeat, boolean explicit) {
        if (!nextSeat.same(seat) || working) return;
        schedule.attempt(SystemClock.elapsedRealtime());
        advisoryScope = nextSeat;
        // Takes whatever table locations currently captures; locate later cancels if that changes.
        locationScope = locations.scope();
        working = true;
        advisoryWork = true;
        voluntary = explicit;
        interactive = explicit;
        requireFresh = TableLocationPolicy.freshAdvisory(explicit, schedule.strictReview());
        // The run stays current only while the seat it was started for is still the bound seat.
        selection = () -> nextSeat.same(seat);
        long ticket = generation + 1;
        generation = ticket;
        beginBudget(ticket, TableLocationPolicy.MissingFix.PERMISSION);
        if (!locationGranted()) {
            if (explicit) explainPermission(ticket);
            else finish(TableLocationPolicy.MissingFix.PERMISSION.error());
            return;
        }
        locate(ticket, requireFresh);
    }

    /**
     * Handles a tap on the player's own seat. Any refused guard returns silently; the cooldown is
     * claimed before a live run is checked, so a tap that meets an interactive run still starts
     * the 5 s wait.
     */
    void activate(TableLocationAdvisory.Seat activated) {
        long now = SystemClock.elapsedRealtime();
        if (closed || !foreground.getAsBoolean() || activated == null
            || !activated.same(seat) || capability == null || !capability.advisoryOnly
            || !capability.enabled || !capability.seated
            || now < nextPin) return;
        nextPin = now + PIN_COOLDOWN_MS;
        if (working) {
            if (interactive) return;
            // A background run is ended with no error so the voluntary proof can take its place.
            finish(null);
        }
        if (locationGranted() && providerAvailable()) {
            notice.accept("Comprobando la ubicación. Puedes seguir jugando.");
        }
        startAdvisoryProof(activated, true);
    }

    /**
     * Probes the capability at most once per 60 s and otherwise refreshes the seat location
     * through mayRefresh, also at most once per 60 s.
     */
    private void legacyPulse(boolean nextVisible) {
        String nextActor = actor.get();
        if (!scope.equals(nextActor)) {
            if (working) finish(cancelled());
            scope = nextActor;
            capability = null;
            serverClock = null;
            nextProbe = 0L;
            nextRefresh = 0L;
            visible = false;
            probe = false;
        }
        if (closed || !foreground.getAsBoolean()) return;
        if (visible != nextVisible) {
            visible = nextVisible;
            // Becoming visible probes again unless a seated capability is already known; becoming
            // hidden cancels background work.
            if (nextVisible) probe = capability == null || !capability.seated;
            else if (working && !interactive) finish(cancelled());
        }
        if (!visible || scope.isEmpty() || working) return;
        long now = SystemClock.elapsedRealtime();
        if (TableLocationPolicy.needsCapabilityProbe(capability, now, nextProbe)) probe = true;
        if (probe && now >= nextProbe) {
            probe = false;
            nextProbe = now + 60_000L;
            working = true;
            interactive = false;
            long ticket = generation + 1;
            generation = ticket;
            beginBudget(ticket, TableLocationPolicy.MissingFix.CONNECTION);
            api.tableLocation(scope, null, (response, error) -> {
                if (!current(ticket)) {
                    finishIf(ticket, cancelled());
                    return;
                }
                if (error == null) {
                    try {
                        readCapability(response);
                    } catch (RuntimeException ex) {
                        capability = null;
                    }
                } else if (error.status == 404) capability = null;
                finish(null);
                // finish has cleared working, so this recursive call can start the refresh in the
                // same pass when the capability is known and not advisory only.
                if (error == null && capability != null && !capability.advisoryOnly) legacyPulse(true);
            });
            return;
        }
        if (capability == null || !capability.enabled) return;
        if (!TableLocationPolicy.mayRefresh(foreground.getAsBoolean(),
            visible, capability.seated, locationGranted(),
            SystemClock.elapsedRealtime(), nextRefresh)) return;
        nextRefresh = SystemClock.elapsedRealtime() + 60_000L;
        working = true;
        interactive = false;
        locationScope = locations.scope();
        long ticket = generation + 1;
        generation = ticket;
        beginBudget(ticket, TableLocationPolicy.MissingFix.NO_FIX);
        // The one-argument locate passes realtime false, so a stale reading on upload leads to a
        // single fresh retry.
        locate(ticket);
    }

    /**
     * Combines the stored "requested" flag, the coarse-permission rationale and the grant state;
     * needsSettings decides whether only the settings screen can help.
     */
    private boolean blocked() {
        return TableLocationPolicy.needsSettings(
            preferences.getBoolean("requested", false),
            activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION),
            locationGranted());
    }

    /**
     * The settings route is chosen when a system request is already outstanding or the permission
     * looks blocked. The message text is chosen in order: voluntary, settings, then whether proof
     * is required.
     */
    private void explainPermission(long ticket) {
        if (!current(ticket)) return;
        stageReason = TableLocationPolicy.MissingFix.PERMISSION;
        boolean settings = waitingPermission || blocked();
        // Set by either button, so the dismiss listener can tell a button press from a back press
        // or an outside tap, which cancel the run.
        boolean[] continued = {false};
        explanation = dialogs.get()
            .setTitle("Ubicación para la mesa")
            .setMessage(voluntary ? "Permite la ubicación de Android si quieres verificarla. "
                + "Puedes seguir jugando con tu asiento actual."
                : settings
                ? "Permite la ubicación de Android en los ajustes de Trío y Par. "
                + "Al volver puedes intentar sentarte de nuevo."
                : requiresProof()
                ? "Permite la ubicación de Android. Para sentarte hay que confirmar "
                + "al menos 10 metros de separación."
                : "Permite la ubicación de Android para comprobar la separación de la mesa.")
            .setNegativeButton(voluntary ? "Ahora no" : "Cancelar asiento", (dialog, which) -> {
                continued[0] = true;
                finishIf(ticket, voluntary ? null
                    : TableLocationPolicy.MissingFix.PERMISSION.error());
            })
            .setPositiveButton(settings ? "Abrir ajustes" : "Permitir ubicación", (dialog, which) -> {
                continued[0] = true;
                explanation = null;
                if (settings) openSettings(ticket, true);
                else askAndroid(ticket);
            })
            .create();
        explanation.setOnDismissListener(value -> {
            explanation = null;
            if (!continued[0]) finishIf(ticket, cancelled());
        });
        explanation.show();
    }

    /**
     * Only one system request may be outstanding; a second one ends the run with PERMISSION
     * instead of stacking prompts.
     */
    private void askAndroid(long ticket) {
        if (!current(ticket)) {
            finishIf(ticket, cancelled());
            return;
        }
        if (waitingPermission) {
            finishIf(ticket, TableLocationPolicy.MissingFix.PERMISSION.error());
            return;
        }
        waitingPermission = true;
        permissionTicket = ticket;
        // Recorded before asking, so blocked can later tell a refused request from one never made.
        preferences.edit().putBoolean("requested", true).apply();
        try {
            activity.requestPermissions(
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST);
        } catch (RuntimeException ex) {
            waitingPermission = false;
            permissionTicket = -1L;
            finishIf(ticket, TableLocationPolicy.MissingFix.PERMISSION.error());
        }
    }

    /**
     * Returns false for foreign request codes so the caller can handle them. The result only marks
     * whether the same interactive run is still waiting; resume then checks the grant itself.
     */
    boolean permissionResult(int requestCode) {
        if (requestCode != REQUEST) return false;
        long ticket = permissionTicket;
        waitingPermission = false;
        permissionTicket = -1L;
        // Stays true until resume runs in the foreground, so a result that arrives before the
        // activity returns is not lost.
        resultPending = working && interactive && generation == ticket;
        resume();
        return true;
    }

    /**
     * Continues only after a permission result; it uses the current generation as the ticket,
     * which permissionResult matched against the requesting run.
     */
    void resume() {
        if (closed || !foreground.getAsBoolean() || !resultPending) return;
        resultPending = false;
        long ticket = generation;
        if (!current(ticket)) {
            finishIf(ticket, cancelled());
            return;
        }
        refreshCapture();
        if (locationGranted()) locate(ticket, requireFresh);
        else finishIf(ticket, TableLocationPolicy.MissingFix.PERMISSION.error());
    }

    /**
     * Ends the run as cancelled before leaving the app, so the user must start again on return. If
     * no settings screen can be opened, the notice explains what to do.
     */
    private void openSettings(long ticket, boolean application) {
        finishIf(ticket, cancelled());
        try {
            Intent intent = application
                ? new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + activity.getPackageName()))
                : new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            activity.startActivity(intent);
        } catch (RuntimeException ex) {
            notice.accept("Abre los ajustes de Android y permite la ubicación. "
                + "El envío original se conserva.");
        }
    }

    /**
     * Both values are parsed before either is assigned, so a parse failure leaves the previous
     * capability and clock in place; callers treat any RuntimeException as an unreadable reply.
     */
    private void readCapability(JSONObject response) {
        receiveSeparationNotice(scope, response);
        TableLocationPolicy.Capability nextCapability =
            TableLocationPolicy.Capability.read(response);
        TableLocationPolicy.Clock nextClock =
            TableLocationPolicy.Clock.read(response, SystemClock.elapsedRealtime());
        capability = nextCapability;
        serverClock = nextClock;
    }

    /**
     * 30 s without a capability; otherwise the capability decides, taking into account a direct
     * seat without precision and whether a server clock exists.
     */
    private long maxFixAge() {
        return capability == null
            ? 30_000L
            : capability.maxAgeFor(directSeat && !preciseRequest, serverClock != null);
    }

    /**
     * Without a server clock, the reading's own wall time is used; with one, the time is rebuilt
     * from elapsed time (milliseconds now, nanoseconds of age), so a wrong device clock does not
     * skew recordedAt.
     */
    private long fixTime(Location location, long elapsedNanos, long maxAge) {
        return serverClock == null ? location.getTime()
            : serverClock.recordedAt(elapsedNanos / 1_000_000,
            elapsedNanos - location.getElapsedRealtimeNanos(), maxAge);
    }

    /**
     * Age is measured on the elapsed-realtime clock in nanoseconds and must lie in 0..maxAge: with
     * maxAge 30 000 ms, a reading 31 s old is rejected before validation. Any
     * IllegalArgumentException from the clock or from validFix rejects the reading.
     */
    private boolean acceptable(Location location, long maxAge) {
        if (location == null || !location.hasAccuracy()) return false;
        long elapsed = SystemClock.elapsedRealtimeNanos();
        long age = elapsed - location.getElapsedRealtimeNanos();
        if (age < 0 || age > maxAge * 1_000_000) return false;
        try {
            return TableLocationPolicy.validFix(location.getLatitude(), location.getLongitude(),
                location.getAccuracy(), fixTime(location, elapsed, maxAge),
                serverClock == null ? System.currentTimeMillis()
                    : serverClock.now(elapsed / 1_000_000),
                capability == null
                    ? 10.0
                    : capability.deviceAccuracyLimit(), maxAge);
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    private ForegroundTableLocation.Reading<Location> recoverReading(
        long nowNanos, long lowerBound, float accuracyLimit, long maxAge) {
        // An older fallback sample is only considered when the allowed fix age exceeds 30 s.
        return maxAge > 30_000L && locations.locationServicesEnabled()
            ? locations.samples().admissionFallback(nowNanos, lowerBound, accuracyLimit, maxAge)
            : null;
    }

    private void locate(long ticket) {
        locate(ticket, false);
    }

    /**
     * Checks that the run is current, that it captures the same table, and that permission holds,
     * then collects readings until one qualifies or the budget ends. decide makes the final
     * choice, and checkSamples re-evaluates on each new sample.
     */
    private void locate(long ticket, boolean realtime) {
        if (!current(ticket)) {
            finishIf(ticket, cancelled());
            return;
        }
        ForegroundTableLocation.Scope wasScope = locations.scope();
        if (wasScope == null || locationScope == null || !locationScope.same(wasScope)) {
            finishIf(ticket, cancelled());
            return;
        }
        if (!locationGranted()) {
            finishIf(ticket, TableLocationPolicy.MissingFix.PERMISSION.error());
            return;
        }
        // Switches capture to active sampling for the run's table.
        locations.update(wasScope, true, true);
        ForegroundTableLocation.Samples<Location> samples = locations.samples();
        long maxAge = maxFixAge();
        // A retry of the same request on the same table within maxAge reports the earlier
        // submission to the samples before the lower bound and accuracy limit are derived.
        if (locationScope.same(lastReportedScope) && requestId != null
            && requestId.equals(lastReportedRequest)
            && SystemClock.elapsedRealtimeNanos() - lastReportedAt
            <= maxAge * 1_000_000L) {
            samples.submitted(lastReportedAt, lastReportedAccuracy);
        }
        // A voluntary proof only accepts readings taken after now; other runs pass -1.
        long lowerBound = samples.freshAfter(realtime, voluntary
            ? SystemClock.elapsedRealtimeNanos() : -1L);
        float deviceLimit = capability == null
            ? 10.0F
            : capability.deviceAccuracyLimit();
        float eventAccuracyLimit = samples.accuracyLimit(preciseRequest, deviceLimit);
        boolean generalAdmission = !realtime && !voluntary && !preciseRequest;
        long now = SystemClock.elapsedRealtime();
        // Stops 1.5 s before the deadline, never before now. A non-precise run is also capped: for
        // example, with deadlineAt = now + 18 000, budgetEnd becomes now + 16 500, then now + 12
        // 000 for an interactive admission, or now + 8 000 otherwise.
        long budgetEnd = Math.max(now, deadlineAt - 1_500L);
        boolean exceptionalFallback = interactive && !voluntary && !advisoryWork;
        if (!preciseRequest) budgetEnd = Math.min(budgetEnd, now + (exceptionalFallback
            ? 12_000L
            : 8_000L));
        long nowNanos = SystemClock.elapsedRealtimeNanos();
        ForegroundTableLocation.Reading<Location> usable =
            samples.best(nowNanos, lowerBound, eventAccuracyLimit, generalAdmission);
        // A sample in hand counts only if it is at most 30 s old, whatever maxAge allows.
        boolean hasEvent = usable != null && acceptable(usable.value, 30_000L);
        boolean hasRecovery = recoverReading(nowNanos, lowerBound, eventAccuracyLimit, maxAge) != null;
        // When only a fallback reading exists, waiting for a better one is limited to 2 s.
        long checkUntil = Math.min(budgetEnd, now + 2_000L);
        boolean requestCurrent = false;
        // At most one current-location request per run; finish and retryFreshFix reset the flag.
        if (exceptionalFallback && !hasEvent && !currentLocationRequested) {
            currentLocationRequested = true;
            requestCurrent = locations.requestCurrent(budgetEnd - now,
                generalAdmission && maxAge == 30_000L);
        }
        // No sample, no fallback, no live provider and no pending request means location is off or
        // silent. An interactive run explains and offers settings; a background run fails with
        // PROVIDER.
        if (!hasEvent && !hasRecovery && !locations.receiving() && !requestCurrent) {
            stageReason = TableLocationPolicy.MissingFix.PROVIDER;
            if (interactive) {
                boolean[] continued = {false};
                explanation = dialogs.get()
                    .setTitle("Ubicación de Android")
                    .setMessage("El permiso de ubicación está concedido. Comprueba que "
                        + "la ubicación del teléfono esté encendida y que pueda recibir señal.")
                    .setNegativeButton(voluntary ? "Ahora no" : "Cancelar asiento", (dialog, which) -> {
                        continued[0] = true;
                        finishIf(ticket, voluntary ? null
                            : TableLocationPolicy.MissingFix.PROVIDER.error());
                    })
                    .setPositiveButton("Abrir ajustes", (dialog, which) -> {
                        continued[0] = true;
                        explanation = null;
                        openSettings(ticket, false);
                    })
                    .create();
                explanation.setOnDismissListener(value -> {
                    explanation = null;
                    if (!continued[0]) finishIf(ticket, cancelled());
                });
                explanation.show();
            } else finishIf(ticket, TableLocationPolicy.MissingFix.PROVIDER.error());
            return;
        }
        stageReason = TableLocationPolicy.MissingFix.NO_FIX;
        // Effectively final copies for the decide and checkSamples lambdas.
        float currentAccuracyLimit = eventAccuracyLimit;
        long currentLowerBound = lowerBound;
        boolean currentGeneralAdmission = generalAdmission;
        long currentMaxAge = maxAge;
        ForegroundTableLocation.Samples<Location> currentSamples = samples;
        // Final decision: upload the best acceptable reading or report why none qualified.
        Runnable decide = () -> {
            if (!current(ticket) || !locationScope.same(locations.scope())) {
                finishIf(ticket, cancelled());
                return;
            }
            long reasonNanos = SystemClock.elapsedRealtimeNanos();
            ForegroundTableLocation.Reading<Location> found = currentSamples.best(
                reasonNanos, currentLowerBound, currentAccuracyLimit, currentGeneralAdmission);
            // The fallback is tried only when the best sample fails the 30 s check; the final
            // check then uses the full maxAge.
            if (found == null || !acceptable(found.value, 30_000L)) {
                found = recoverReading(reasonNanos, currentLowerBound,
                    currentAccuracyLimit, currentMaxAge);
            }
            if (found != null && acceptable(found.value, currentMaxAge)) {
                stopFix();
                upload(ticket, found.value, realtime);
                return;
            }
            // If a reading exists once the accuracy limit is dropped, the failure is PRECISION
            // rather than NO_FIX.
            ForegroundTableLocation.Reading<Location> withoutLimit = currentSamples.best(
                reasonNanos, currentLowerBound, Float.POSITIVE_INFINITY,
                currentGeneralAdmission);
            finishIf(ticket, (withoutLimit == null
                ? TableLocationPolicy.MissingFix.NO_FIX
                : TableLocationPolicy.MissingFix.PRECISION).error());
        };
        // Runs on every new sample; decides early once a suitable reading arrives.
        checkSamples = () -> {
            long reasonNanos = SystemClock.elapsedRealtimeNanos();
            ForegroundTableLocation.Reading<Location> candidate = currentSamples.best(
                reasonNanos, currentLowerBound, currentAccuracyLimit,
                currentGeneralAdmission);
            // Decides early for a sample from the GOOGLE feed, for any sample on a precise
            // request, or for an exceptional fallback when no startup wait for the GOOGLE feed
            // remains.
            if (candidate != null && acceptable(candidate.value, 30_000L)
                && (candidate.feed == ForegroundTableLocation.Feed.GOOGLE || preciseRequest
                || (exceptionalFallback && locations.googleStartupWaitMs() == 0L))) {
                decide.run();
                return;
            }
            if (recoverReading(reasonNanos, currentLowerBound, currentAccuracyLimit,
                    currentMaxAge) != null) {
                // With a fallback available, decides once the 2 s window has passed; otherwise it
                // moves the pending timeout to fire exactly at the window's end.
                long remaining = checkUntil - SystemClock.elapsedRealtime();
                if (remaining <= 0) {
                    decide.run();
                    return;
                }
                if (timeout != null) {
                    main.removeCallbacks(timeout);
                    main.postDelayed(timeout, remaining);
                }
            }
            if (currentSamples.best(reasonNanos, currentLowerBound,
                    Float.POSITIVE_INFINITY, currentGeneralAdmission) != null) {
                stageReason = TableLocationPolicy.MissingFix.PRECISION;
            }
        };
        // Waits until the 2 s window when a fallback exists, otherwise until budgetEnd.
        long waitUntil = hasRecovery ? checkUntil : budgetEnd;
        if (hasEvent) {
            // A non-GOOGLE sample waits out the startup time of the GOOGLE feed in case a better
            // sample follows; zero decides at once.
            long settlement = usable.feed == ForegroundTableLocation.Feed.GOOGLE
                ? 0L : locations.googleStartupWaitMs();
            if (settlement == 0L) decide.run();
            else waitUntil = Math.min(waitUntil,
                SystemClock.elapsedRealtime() + settlement);
        } else checkSamples.run();
        // decide may already have finished or uploaded, clearing checkSamples or making the ticket
        // stale; no timeout is posted then.
        if (checkSamples == null || !current(ticket)) return;
        timeout = decide;
        main.postDelayed(timeout, Math.max(0, waitUntil - SystemClock.elapsedRealtime()));
        // Only a user-started admission shows progress; Cancel or a back press ends the run as
        // cancelled.
        if (interactive && !voluntary && progress == null) {
            progress = dialogs.get()
                .setTitle("Comprobando ubicación")
                .setMessage(preciseRequest
                    ? "Buscando una lectura nueva con un margen mejor…"
                    : "Buscando una lectura reciente y con el menor margen disponible…")
                .setNegativeButton("Cancelar asiento",
                    (dialog, which) -> finishIf(ticket, cancelled()))
                .create();
            progress.setOnCancelListener(value -> finishIf(ticket, cancelled()));
            progress.show();
        }
    }

    /**
     * Re-reads the rule to refresh the server clock and retries with realtime true. A second stale
     * reading then ends with NO_FIX in upload instead of retrying again.
     */
    private void retryFreshFix(long ticket) {
        if (!current(ticket)) {
            finishIf(ticket, cancelled());
            return;
        }
        stageReason = TableLocationPolicy.MissingFix.CONNECTION;
        api.tableLocation(scope, null, (response, error) -> {
            if (!current(ticket)) {
                finishIf(ticket, cancelled());
                return;
            }
            if (error != null) {
                finishIf(ticket, TableLocationPolicy.friendly(error));
                return;
            }
            try {
                readCapability(response);
            } catch (RuntimeException ex) {
                finishIf(ticket, new NativeApi.ApiError(0,
                    "No se pudo comprobar la hora de ubicación. El envío original se conserva.",
                    null));
                return;
            }
            if (!capability.enabled) {
                finish(null);
                return;
            }
            currentLocationRequested = false;
            locate(ticket, true);
        });
    }

    /**
     * Rechecks the reading against the current maxFixAge, since the capability or clock may have
     * changed while waiting. Admission runs that fail get one fresh retry.
     */
    private void upload(long ticket, Location location, boolean realtime) {
        if (!current(ticket)) {
            finishIf(ticket, cancelled());
            return;
        }
        if (!acceptable(location, maxFixAge())) {
            if (realtime || advisoryWork) {
                finishIf(ticket, TableLocationPolicy.MissingFix.NO_FIX.error());
            } else retryFreshFix(ticket);
            return;
        }
        stageReason = TableLocationPolicy.MissingFix.CONNECTION;
        // Records the submission in both the samples and the last-reported fields, which a retry
        // of the same request reuses in locate.
        locations.samples().submitted(location.getElapsedRealtimeNanos(), location.getAccuracy());
        if (requestId != null) {
            lastReportedScope = locationScope;
            lastReportedRequest = requestId;
            lastReportedAt = location.getElapsedRealtimeNanos();
            lastReportedAccuracy = location.getAccuracy();
        }
        JSONObject payload = new JSONObject();
        try {
            long fixElapsedNanos = SystemClock.elapsedRealtimeNanos();
            payload.put("latitude", location.getLatitude())
                .put("longitude", location.getLongitude())
                .put("accuracy", location.getAccuracy())
                .put("recordedAt", fixTime(location, fixElapsedNanos, maxFixAge()));
        } catch (JSONException | IllegalArgumentException impossible) {
            finishIf(ticket, cancelled());
            return;
        }
        // Advisory proofs post to the advisory endpoint for the seat captured at the start, and
        // the run ends with the server error or null.
        if (advisoryWork) {
            TableLocationAdvisory.Seat nextSeat = advisoryScope;
            api.tableLocationAdvisory(scope, nextSeat, payload, (response, error) -> {
                if (!current(ticket) || !nextSeat.same(seat)) {
                    finishIf(ticket, cancelled());
                    return;
                }
                if (error == null) {
                    try {
                        readCapability(response);
                        schedule.acceptReviewInterval(response, nextSeat);
                        paintAdvisory(response, nextSeat);
                        // Only a voluntary proof tells the user the result; any other ownStatus
                        // value shows nothing.
                        if (voluntary && capability.enabled && capability.seated) {
                            String status = response.optString("ownStatus");
                            if ("verified".equals(status)) notice.accept("Ubicación verificada.");
                            else if ("pending".equals(status) || "unverified".equals(status)) {
                                notice.accept("Recibimos la ubicación. La separación sigue pendiente "
                                    + "de comprobarse. Puedes seguir jugando.");
                            }
                        }
                    } catch (RuntimeException ex) {
                        statuses.accept(null);
                    }
                }
                finishIf(ticket, error);
            });
            return;
        }
        api.tableLocation(scope, payload, (response, error) -> {
            if (!current(ticket)) {
                finishIf(ticket, cancelled());
                return;
            }
            NativeApi.ApiError failure = null;
            // retryProof decides from the error and realtime whether to fetch the clock and retry
            // with a fresh reading.
            if (TableLocationPolicy.retryProof(error, realtime)) {
                retryFreshFix(ticket);
                return;
            }
            if (error == null) {
                try {
                    serverClock =
                        TableLocationPolicy.Clock.read(response, SystemClock.elapsedRealtime());
                } catch (IllegalArgumentException ex) {
                    finishIf(ticket, new NativeApi.ApiError(0,
                        "No se pudo comprobar la hora de ubicación. El envío original se conserva.",
                        null));
                    return;
                }
                nextRefresh = SystemClock.elapsedRealtime() + 60_000L;
                // Status is updated only when seated is a Boolean and a capability is cached;
                // enabled stays true only if it was and the reply does not say false.
                if (response != null && response.opt("seated") instanceof Boolean && capability != null) {
                    capability = capability.withStatus(capability.enabled
                        && !Boolean.FALSE.equals(response.opt("enabled")), response.optBoolean("seated"));
                }
            }
            finishIf(ticket, error == null ? failure : TableLocationPolicy.friendly(error));
        });
    }

    /**
     * Cancels the current-location request, removes the sampling check and the timeout, and
     * dismisses progress. The field is cleared before dismissing so nothing refers to the closing
     * dialog.
     */
    private void stopFix() {
        locations.cancelCurrent();
        checkSamples = null;
        if (timeout != null) main.removeCallbacks(timeout);
        timeout = null;
        AlertDialog localProgress = progress;
        progress = null;
        if (localProgress != null) localProgress.dismiss();
    }

    /**
     * Ignores outcomes from ended or replaced runs.
     */
    private void finishIf(long ticket, NativeApi.ApiError error) {
        if (generation == ticket && working) finish(error);
    }

    /**
     * Per-run values are copied before clearing. When the error is an unavailable one, the reason
     * is found by matching its message against each MissingFix message.
     */
    private void finish(NativeApi.ApiError error) {
        boolean wasAdvisory = advisoryWork;
        boolean wasVoluntary = voluntary;
        Consumer<NativeApi.ApiError> callback = completion;
        TableLocationAdvisory.Seat nextSeat = advisoryScope;
        TableLocationPolicy.MissingFix reason = stageReason;
        if (TableLocationPolicy.unavailable(error)) {
            for (TableLocationPolicy.MissingFix candidate
                : TableLocationPolicy.MissingFix.values()) {
                if (candidate.message.equals(error.getMessage())) reason = candidate;
            }
        }
        if (deadline != null) main.removeCallbacks(deadline);
        deadline = null;
        completion = null;
        selection = null;
        advisoryScope = null;
        locationScope = null;
        requestId = null;
        stageReason = null;
        directSeat = false;
        currentLocationRequested = false;
        preciseRequest = false;
        voluntary = false;
        advisoryWork = false;
        resultPending = false;
        interactive = false;
        working = false;
        // Increments generation so any request, timer or dialog of this run becomes stale.
        generation++;
        stopFix();
        // working is already false, so the capture drops the selected flag.
        refreshCapture();
        // The explanation is dismissed after working is cleared, so its dismiss listener's
        // finishIf does nothing.
        AlertDialog localExplanation = explanation;
        explanation = null;
        if (localExplanation != null) localExplanation.dismiss();
        // A completion callback gets the error. Without one, an advisory failure on the
        // still-bound seat in the foreground becomes a notice for a voluntary proof or a
        // de-duplicated toast for a background one.
        if (callback != null) callback.accept(error);
        else if (error != null && (TableLocationPolicy.unavailable(error) || error.status > 0)
            && wasAdvisory && nextSeat != null
            && nextSeat.same(seat) && foreground.getAsBoolean()) {
            if (wasVoluntary) {
                notice.accept(TableLocationPolicy.seatHint(reason
                    == null ? TableLocationPolicy.MissingFix.CONNECTION : reason));
            } else if (TableLocationPolicy.unavailable(error)) hint(nextSeat, reason);
        }
    }

    void cancel() {
        if (working) finish(cancelled());
    }

    /**
     * While the system permission prompt for the live run is open, the run is kept; otherwise it
     * is cancelled and the view marked hidden.
     */
    void pause() {
        if (nearbyConfirm != null) nearbyConfirm.dismiss();
        if (runtimePrompt()) return;
        visible = false;
        cancel();
    }

    /**
     * closed is set first, so every pending callback fails current and only finishIf cleanup runs.
     */
    void close() {
        closed = true;
        stopForeground();
        if (nearbyConfirm != null) nearbyConfirm.dismiss();
        if (separationDialog != null) separationDialog.dismiss();
        cancel();
        stopFix();
    }
}
