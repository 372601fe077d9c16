/*
 * Runs one online domino table session on Android: it finds, creates, joins or watches a table
 * through the domino HTTP routes, keeps the board preview in step with server snapshots, sends
 * moves and seat changes, and drives table voice. Table state arrives mainly from a live table
 * stream. While that stream is not ready, one fallback timer on the main-thread handler schedules
 * HTTP reads, receipt probes and expired-turn checks. consume() is the only place that assigns
 * currentTable and version, and most asynchronous callbacks first recheck active(), foreground and
 * the room, occupancy or epoch they started with, so stale replies are dropped. attach() must run
 * before any start path, because those paths call the preview.
 */
package com.pelrera.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.Collections;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the preview's remote: the preview calls play, playArm, pass, next and mute here, and
 * gets remoteActionFailed back whenever a request is refused or rejected.
 */
final class DominoOnline implements DominoPreview.Remote {
    /**
     * Prefix for every domino HTTP call; action names and query strings are appended to it.
     */
    private static final String ROUTE = "/api/domino/";
    /**
     * Request code for the microphone permission; permissionResult only handles its grant logic
     * when this code comes back.
     */
    private static final int PERMISSION = 6404;

    /**
     * All timers (fallback, voice poll, stream timeout) are posted on this main-looper handler, so
     * paused() and close() can cancel them all with removeCallbacksAndMessages(null).
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Activity activity;
    private final NativeApi api;
    private final String actor;
    /**
     * Outside liveness check; active() combines it with the closed flag, and almost every callback
     * bails out when it is false.
     */
    private final BooleanSupplier current;
    private final BooleanSupplier mayRequestSpectatorVoice;
    private final boolean dark, resumeSupported;
    private final DominoSeatRecovery recovery;
    private final Consumer<String> notice;
    private final Runnable dismiss;
    private final SharedPreferences preferences;
    private final LinearLayout header;
    private final TableAudioButton mic, speaker, spectator;
    private final ImageButton location;
    private final TableStandButton stand;
    /**
     * Tracks the current turn deadline; submit refuses moves once it reports expired, and fallback
     * uses its due time to re-read the table.
     */
    private final DominoRecoveryPolicy.TurnProbe expiredTurn = new DominoRecoveryPolicy.TurnProbe();
    /**
     * Records versions that the stream announced but no snapshot has delivered yet;
     * pending(version) > 0 means a fast recovery read is worth making.
     */
    private final DominoRecoveryPolicy.VersionWatch versionWatch = new DominoRecoveryPolicy.VersionWatch();
    /**
     * Occupancy ids muted on this device, persisted under muteKey() and reapplied to each new
     * voice transport.
     */
    private final HashSet<String> muted = new HashSet<>();
    /**
     * Kept as fields so removeCallbacks gets the same Runnable instance that postDelayed got; a
     * fresh method reference each time would never match, and timers would pile up.
     */
    private final Runnable fallback = this::fallback, voiceTimer = this::voiceChanged;
    private final Runnable tableStreamTimeout = this::tableStreamTimedOut;

    private DominoPreview preview;
    private FrameLayout scene;
    /**
     * Each dialog field is non-null only while its dialog is showing; dismiss listeners clear it,
     * and guards check it so that a second dialog of the same kind is never stacked.
     */
    private AlertDialog exitDialog, rematchDialog, seatDialog, seatList;
    /**
     * room stays empty until a table is known; selectedRoom is the lobby choice before joining;
     * occupancy is this actor's seat occupancy id and is empty while watching.
     */
    private String room = "", selectedRoom = "", occupancy = "";
    private String permissionSeat = "", phase = "", speakerSeat = "";
    /**
     * Bumped whenever the user confirms a join, so reads started before that (see readTable and
     * readFastRecovery) are ignored on return.
     */
    private long seatReadEpoch;
    /**
     * networkRevision is bumped on every connectivity change so older reads are discarded;
     * readFailures counts consecutive read errors up to 5 and feeds the read backoff.
     */
    private int networkRevision, readFailures;
    /**
     * version is the last consumed table version (0 before the first snapshot); every write must
     * carry it as expectedVersion.
     */
    private long version, quickStake;
    /**
     * pendingTableFrame holds a stream frame that arrived while a watcher's join was loading;
     * standDeparture is the body of the last stand request other than a cancel, used by consume to
     * recognise the resulting departure.
     */
    private JSONObject currentTable, selectedTable, pendingTableFrame, standDeparture;
    private String admissionPromptedSeat = "";
    /**
     * All of these times are SystemClock.elapsedRealtime() values in milliseconds; 0 means unset
     * for most of them.
     */
    private long tableStreamEpoch, confirmedMoveVersion, confirmedMoveProbeAt, readAllowedAt, nextFallbackRead, nextHandProbeAt;
    private long streamRestartAt, resumeAttemptedVersion = -1, readThrottleUntil;
    private long nextVoiceRead, nextVoiceOpen, voiceConfirmedAt, voiceDeniedUntil, voiceGeneration;
    /**
     * writeTicket increases with each submit and when a snapshot completes a write, so a reply can
     * tell whether its write is still the current one.
     */
    private long writeTicket, writingVersion = -1, requestedBuyIn;
    /**
     * seat and requestedSeat use -1 for none; requestedSeat -2 means an automatic seat and >= 0 a
     * specific seat index.
     */
    private int seat = -1, requestedSeat = -1, seatToOffer = -1, disconnectLossRound = -1;
    /**
     * Increased on each fast recovery read and on pause; only the reply matching the latest ticket
     * is processed.
     */
    private long receiptReadTicket;
    private boolean socketLive, tableStreamReady, tableStreamUnavailable, tableStreamConnecting;
    private NativeApi.TableStream tableStream;
    private boolean spectating, away, receiptProbed, receiptReading, refreshedJoin, stakesSupported;
    private boolean checkingAdmission, loading, writing, reading, foreground = true, legacyVoice;
    private boolean networkAvailable = true;
    private boolean seatedSpeaker = true;
    private boolean microphoneRequested;
    private TableVoice transport;
    private TableVoicePause.State microphoneState;
    private boolean speakerRequested, spectatorVoiceAuthorized, voiceReading, voiceDirty, listening, usingMicrophone;
    /**
     * Wallet balance from the last reply that carried walletBalance; -1 means unknown, and
     * canAfford then lets every stake through.
     */
    private long playBalance = -1;
    private String tableStreamRoom = "";
    private JSONArray voiceActivity = new JSONArray();
    private boolean asking, exiting, closed, cancelStandOnReturn;
    private String backStandRequest = "";
    private boolean standSubmitting;

    /**
     * Builds the header strip (microphone, speaker, spectator voice, location, last result and
     * stand buttons) and wires its click handlers; no network work happens until a start method
     * runs.
     */
    DominoOnline(Activity activity, NativeApi api, String actor, BooleanSupplier current,
                 BooleanSupplier spectatorVoice, boolean dark, boolean resumeSupported,
                 DominoSeatRecovery recovery, Consumer<String> notice, Runnable dismiss) {
        this.activity = activity;
        this.api = api;
        this.actor = actor;
        this.current = current;
        this.mayRequestSpectatorVoice = spectatorVoice;
        this.dark = dark;
        this.resumeSupported = resumeSupported;
        this.recovery = recovery;
        this.notice = notice;
        this.dismiss = dismiss;
        // Mute choices live in this private preference file, keyed per actor and room by
        // muteKey().
        preferences = activity.getSharedPreferences("table_voice_preferences", Activity.MODE_PRIVATE);
        header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        mic = new TableAudioButton(activity, true);
        speaker = new TableAudioButton(activity, false);
        spectator = new TableAudioButton(activity, false);
        mic.setTag("domino.microphone");
        speaker.setTag("domino.speaker");
        spectator.setTag("domino.voice.spectator");
        spectator.setVisibility(View.GONE);
        mic.setEnabled(false);
        speaker.setEnabled(false);
        // Converts 38 dp to pixels for the square header buttons; for example a density of 2.0
        // gives 76 px.
        int size = Math.round(38 * activity.getResources().getDisplayMetrics().density);
        header.addView(mic, new LinearLayout.LayoutParams(size, size));
        header.addView(speaker, new LinearLayout.LayoutParams(size, size));
        header.addView(spectator, new LinearLayout.LayoutParams(size, size));
        // Location badge taps reach MainActivity only; in any other host activity the tap does
        // nothing.
        location = TableLocationBadge.control(activity, () -> {
            if (activity instanceof MainActivity) ((MainActivity) activity).activateTableLocation();
        });
        header.addView(location, new LinearLayout.LayoutParams(size, size));
        // The last-result button reads the room lazily and is enabled only while this session is
        // active, in the foreground and attached to a preview.
        header.addView(new LastTableResultButton(activity, dark, api, actor, "domino",
                () -> room, () -> active() && foreground && preview != null),
                new LinearLayout.LayoutParams(size, size));
        stand = new TableStandButton(activity, dark, true);
        stand.setTag("domino.stand-after-hand");
        stand.setVisibility(View.GONE);
        // Tapping during a hand the player is in toggles leaving after the hand (cancel when
        // already scheduled); outside such a hand it asks to leave immediately.
        stand.setOnClickListener(value -> {
            if (canSubmitStand(occupancy) && exitDialog == null) {
                if (playingCurrentHand()) submitStand(standScheduled() ? "cancel" : "afterHand");
                else confirmStandNow(occupancy);
            }
        });
        // A long press always goes to the leave-now confirmation, even mid-hand, and consumes the
        // event.
        stand.setOnLongClickListener(value -> {
            if (canSubmitStand(occupancy) && exitDialog == null) confirmStandNow(occupancy);
            return true;
        });
        // The stand button is wider (86 dp) than the square icons so it can fit its label.
        int standWidth = Math.round(86 * activity.getResources().getDisplayMetrics().density);
        header.addView(stand, new LinearLayout.LayoutParams(standWidth, size));
        mic.setOnClickListener(value -> {
            toggleAudio(true);
        });
        speaker.setOnClickListener(value -> {
            toggleAudio(false);
        });
        // Toggles the mute of the spectator shown in voice activity, through the same mute() the
        // preview uses.
        spectator.setOnClickListener(value -> {
            JSONObject participant = TableVoice.spectatorParticipant(voiceActivity);
            if (participant != null) mute(participant.optString("seatOccupancyId"));
        });
    }

    private View notificationControl;

    /**
     * Replaces any earlier notification control and then recomputes header visibility, since a
     * notification control alone keeps the header visible.
     */
    void setNotificationControl(View control) {
        if (notificationControl != null) header.removeView(notificationControl);
        notificationControl = control;
        if (control != null) {
            int size = Math.round(40 * activity.getResources().getDisplayMetrics().density);
            header.addView(control, new LinearLayout.LayoutParams(size, size));
        }
        showAudioControls(!spectating || spectatorVoiceAuthorized);
    }

    /**
     * Only a seated player reports a table for location purposes; watchers get null.
     */
    JSONObject locationTable() {
        return active() && !spectating ? currentTable : null;
    }

    /**
     * Before the session has a real room id, the lobby selection stands in so location checks can
     * start early.
     */
    String locationPreviewRoom() {
        if (!active() || !foreground) return "";
        return ClubProfilePolicy.uuid(room) ? room : selectedRoom;
    }

    /**
     * Passes a location reading for the given table through to the preview when one is attached.
     */
    void locationReading(String table) {
        if (preview != null) preview.locationReading(table);
    }

    /**
     * Updates the location badge from this player's own advisory state, then recomputes header
     * visibility because the badge's visibility counts toward it.
     */
    void locationStatus(TableLocationAdvisory.Snapshot status) {
        TableLocationBadge.controlState(location, status == null ? null : status.own);
        if (preview != null) preview.locationStatus(status);
        showAudioControls(!spectating || spectatorVoiceAuthorized);
    }

    /**
     * Builds a trimmed copy of the current table from a fixed list of keys; missing keys are
     * skipped, and a JSON error returns null instead of a partial object.
     */
    JSONObject rotationTable() {
        if (!DominoLobby.valid(currentTable)) return null;
        JSONObject rotation = new JSONObject();
        for (String key : new String[] {"id", "version", "kind", "phase", "capacity", "maxPip", "variant", "handSize",
                "stake", "passFee", "stackMode", "minBuyIn", "maxBuyIn", "unlimitedBuyIn", "yourSeat"}) {
            if (currentTable.has(key)) {
                try {
                    rotation.put(key, currentTable.opt(key));
                } catch (JSONException ignored) {
                    return null;
                }
            }
        }
        return rotation;
    }

    boolean rotationSpectator() {
        return spectating;
    }

    void resizeForWindow() {
        if (preview != null) preview.resizeForWindow();
    }

    /**
     * The header stays visible while any of its controls is relevant, even when the audio buttons
     * are hidden; the spectator button is only hidden here, and paintVoice decides when to show
     * it.
     */
    private void showAudioControls(boolean visible) {
        header.setVisibility(visible || standControlVisible() || !room.isEmpty()
                || notificationControl != null || location.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
        mic.setVisibility(visible ? View.VISIBLE : View.GONE);
        speaker.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (!visible) spectator.setVisibility(View.GONE);
    }

    /**
     * Stores the scene (where the voice transport view is added) and the preview, and puts the
     * header into the preview's action area.
     */
    void attach(FrameLayout scene, DominoPreview preview) {
        this.scene = scene;
        this.preview = preview;
        preview.setHeaderActions(header);
    }

    /**
     * Entry from the lobby: an invalid table falls back to the lobby lookup in start(); a table
     * already showing yourSeat opens straight away; a requested seat that is taken fails; anything
     * else sends a join.
     */
    void start(JSONObject table, long stake, int requestedSeat) {
        quickStake = stake;
        this.requestedSeat = requestedSeat;
        if (!DominoLobby.valid(table)) {
            start();
            return;
        }
        selectedRoom = table.optString("id");
        selectedTable = table;
        preview.configureTable(table);
        if (table.optInt("yourSeat", -1) >= 0) {
            room = selectedRoom;
            changed();
            return;
        }
        if (requestedSeat != -1 && !DominoLobby.entrySeatAvailable(table, requestedSeat)) {
            failOpen("El asiento elegido ya no está disponible.");
            return;
        }
        enter("join", joinRequest(table, requestedSeat), true);
    }

    /**
     * Opens a seat found elsewhere only if the reply's occupancy equals the expected one; room is
     * set before consumeReply because consume rejects tables from any other room.
     */
    void startExistingSeat(JSONObject response, String expectedOccupancy) {
        JSONObject table = response == null ? null : response.optJSONObject("table");
        if (expectedOccupancy.isEmpty() || !expectedOccupancy.equals(seatOccupancy(table))) {
            failOpen("Tu asiento de Dominó ya no está disponible.");
            return;
        }
        room = table.optString("id");
        preview.configureTable(table);
        if (!consumeReply(response)) {
            failOpen("Tu asiento de Dominó ya no está disponible.");
            return;
        }
        changed();
        scheduleFallback();
    }

    /**
     * Asks consume() to cancel a scheduled stand-after-hand the next time a seated snapshot
     * arrives.
     */
    void cancelStandOnReturn() {
        cancelStandOnReturn = true;
    }

    void startSpectating(JSONObject table, int requestedSeat) {
        startSpectating(table, requestedSeat, null);
    }

    /**
     * Starts watching a table the actor has no seat at; a stream opened earlier is adopted only if
     * it matches this actor, game and room, and otherwise closed.
     */
    void startSpectating(JSONObject table, int requestedSeat, NativeApi.TableStream preopenedStream) {
        if (!DominoLobby.valid(table) || table.optInt("yourSeat", -1) >= 0) {
            if (preopenedStream != null) preopenedStream.close();
            failOpen("No se pudo comprobar el permiso para ver la mesa.");
            return;
        }
        spectating = true;
        seatToOffer = requestedSeat;
        room = table.optString("id");
        showAudioControls(false);
        // Mutes saved for this room are loaded before the first snapshot so they apply once voice
        // opens.
        muted.addAll(preferences.getStringSet(muteKey(), Collections.emptySet()));
        preview.configureTable(table);
        preview.showAsObserver();
        if (preopenedStream != null) {
            if (preopenedStream.matches(actor, "domino", room, "", false)) {
                tableStreamRoom = room;
                tableStream = preopenedStream;
                // The adopted stream gets a listener bound to the current epoch; if transferring
                // it fails, closeTableStream bumps the epoch and changed() below opens a new one.
                if (!tableStream.transferTo(tableStreamListener(tableStreamRoom, tableStreamEpoch))) closeTableStream();
            } else preopenedStream.close();
        }
        changed();
    }

    /**
     * Builds a join body: a seat index >= 0 is sent as is, -2 becomes "auto" only with automatic
     * seating, and any other value sends no seat; stack-mode tables also get a buyIn, the
     * requested amount or else the table minimum.
     */
    private JSONObject joinRequest(JSONObject table, int seatNumber) {
        JSONObject body = stakeRequest(table, table.optLong("version"));
        try {
            if (seatNumber >= 0) body.put("seat", seatNumber);
            else if (seatNumber == -2 && automaticSeating()) body.put("seat", "auto");
            if (DominoLobby.stackMode(table)) body.put("buyIn", requestedBuyIn > 0 ? requestedBuyIn : DominoLobby.minimumEntry(table));
        } catch (JSONException error) { throw new IllegalStateException(error); }
        return body;
    }

    /**
     * Redraws the seat controls in one of three modes: play not allowed (picker with no actions),
     * manual seating (tap a seat or open a list), or automatic seating with the table queue.
     */
    private void showSeatPicker() {
        if (preview == null) return;
        if (activity instanceof MainActivity && !((MainActivity) activity).tablePlayAllowed()) {
            preview.showSeatPicker(currentTable, null, null);
            return;
        }
        if (!automaticSeating()) {
            // A watcher can choose a seat only while in the foreground, with no join, admission
            // check or seat request in flight, and with the table reporting canJoin.
            boolean availableToObserver = foreground && spectating && !loading
                    && !checkingAdmission && requestedSeat == -1 && currentTable != null && currentTable.optBoolean("canJoin");
            // Tables with automatic entry get no per-seat callback; the single action goes
            // straight to an automatic (-2) join.
            boolean instantAutomatic = availableToObserver && DominoLobby.hasAutomaticEntry(currentTable);
            preview.showSeatPicker(currentTable,
                    availableToObserver && !instantAutomatic ? this::chooseObserverSeat : null,
                    availableToObserver
                            ? (instantAutomatic ? () -> chooseObserverSeat(-2) : this::showSeatList)
                            : null);
            return;
        }
        MainActivity main = (MainActivity) activity;
        // Unlike manual mode, a full table also counts as active here, because a full table offers
        // the queue instead of a seat.
        boolean active = foreground && spectating && !loading && !checkingAdmission
                && requestedSeat == -1 && currentTable != null
                && (currentTable.optBoolean("canJoin") || DominoLobby.full(currentTable));
        boolean queued = main.queuedForTable("domino", room);
        JSONObject table = currentTable;
        boolean fullAutomatic = table != null && DominoLobby.full(table);
        // The main action leaves the queue when already queued, joins the queue for a full table
        // (valid while the terms stay the same as now), and otherwise starts an automatic entry.
        Runnable action = queued
                ? main::leaveTableSeating
                : fullAutomatic
                ? () -> main.queueTableSeat("domino", table, null,
                DominoLobby.stake(table), DominoLobby.passFee(table), () -> active() && foreground && spectating
                && DominoLobby.sameTerms(table, this.currentTable))
                : () -> chooseObserverSeat(-2);
        // Picking a specific seat is offered only when not queued, the table is not full, it can
        // be joined and the actor has no pending API request.
        preview.showAutomaticSeat(table,
                active && !queued && !fullAutomatic && table.optBoolean("canJoin") && !api.hasPending(actor)
                        ? this::chooseObserverSeat : null,
                active || queued ? action : null, queued, main.tableQueuePosition("domino", room),
                !main.tableQueueBusy());
        String status = main.tableQueueProblem("domino", room);
        if (!status.isEmpty()) notice.accept(status);
    }

    void seatingChanged() {
        showSeatPicker();
    }

    private boolean automaticSeating() {
        return activity instanceof MainActivity && ((MainActivity) activity).automaticSeating();
    }

    /**
     * Opens the manual seat list under the same guards as a seat choice, and never while a seat
     * dialog or another list is showing.
     */
    private void showSeatList() {
        if (!active() || !foreground || !spectating || loading || checkingAdmission
                || requestedSeat != -1 || currentTable == null || seatDialog != null || seatList != null) return;
        if (DominoLobby.hasAutomaticEntry(currentTable)) {
            chooseObserverSeat(-2);
            return;
        }
        AlertDialog dialog = DominoLobby.seatPicker(activity, dark, currentTable, this::chooseObserverSeat);
        seatList = dialog;
        dialog.setOnDismissListener(value -> {
            if (seatList == dialog) seatList = null;
        });
        NativeActionSheet.showImmersive(dialog);
    }

    /**
     * Seat choices pass through MainActivity's table PIN step first; the supplied check only lets
     * it continue while the same table is still on screen, and chooseUnlockedObserverSeat repeats
     * the guards when it runs.
     */
    private void chooseObserverSeat(int seatNumber) {
        JSONObject table = currentTable;
        if (!active() || !foreground || !spectating || loading || checkingAdmission
                || requestedSeat != -1 || seatDialog != null) return;
        Runnable open = () -> chooseUnlockedObserverSeat(seatNumber);
        if (activity instanceof MainActivity && table != null) {
            ((MainActivity) activity).withTablePin("domino", table, true, () -> active() && foreground
                    && spectating && currentTable != null && table.optString("id").equals(currentTable.optString("id")), open);
        } else open.run();
    }

    /**
     * Turns a seat choice into an entry: automatic seating with -2 either reports a full table or
     * shows the automatic entry, and manual seating on an automatic-entry table is rewritten to -2
     * before the availability check.
     */
    private void chooseUnlockedObserverSeat(int seatNumber) {
        JSONObject table = currentTable;
        if (!active() || !foreground || !spectating || loading || checkingAdmission
                || requestedSeat != -1 || seatDialog != null) return;
        if (automaticSeating() && seatNumber == -2) {
            if (DominoLobby.full(table)) {
                ((MainActivity) activity).showTableQueueProblem("domino", room, "La mesa se llenó. Toca Cola para esperar un asiento.");
                return;
            }
            showAutomaticEntry(table);
            return;
        }
        if (!automaticSeating() && DominoLobby.hasAutomaticEntry(table)) {
            seatNumber = -2;
        }
        if (!DominoLobby.entrySeatAvailable(table, seatNumber)) {
            notice.accept(DominoLobby.entrySeatUnavailable(seatNumber));
            changed();
            return;
        }
        long minimum = DominoLobby.minimumEntry(table);
        long maximum = DominoLobby.maximumEntry(table);
        // Stack-mode tables ask for a buy-in; for example seat index 2 yields a message starting
        // "Asiento 3 · ". The suggested amount is the maximum when the balance is known and the
        // minimum when it is not.
        if (DominoLobby.stackMode(table)) {
            String message = (seatNumber >= 0 ? "Asiento " + (seatNumber + 1) + " · " : "")
                    + DominoLobby.chips(DominoLobby.stake(table)) + " por mano.";
            if (DominoLobby.passFee(table) > 0) message += "\nCobro por pase · hasta "
                    + DominoLobby.chips(DominoLobby.passFee(table)) + ".";
            if ("playing".equals(table.optString("phase"))) message += "\nEntrarás en la próxima mano.";
            int chosenSeat = seatNumber;
            showEntryDialog(DominoBuyIn.create(activity, dark, "Entrar a la mesa", "Entrar",
                    message, minimum, maximum, playBalance < 0 ? minimum : maximum,
                    DominoLobby.unlimitedEntry(table),
                    () -> playBalance, amount -> confirmObserverSeat(table, chosenSeat, amount)));
            return;
        }
        // Fixed-entry tables need at least the minimum entry in the wallet; a seat confirmation
        // dialog is shown only when the table asks for one.
        if (!canAfford(minimum)) {
            notice.accept(DominoLobby.insufficientFunds(playBalance, minimum));
            return;
        }
        int chosenSeat = seatNumber;
        Runnable action = () -> confirmObserverSeat(table, chosenSeat, 0L);
        if (!DominoLobby.needsSeatConfirmation(table)) {
            action.run();
            return;
        }
        showEntryDialog(DominoLobby.seatConfirmation(activity, dark, table, action));
    }

    /**
     * Shows the entry dialog for an automatic seat: a buy-in range in stack mode, otherwise a
     * fixed entry of the table minimum.
     */
    private void showAutomaticEntry(JSONObject table) {
        if (!DominoLobby.valid(table) || !table.optBoolean("canJoin")) return;
        long minimum = DominoLobby.minimumEntry(table);
        if (DominoLobby.stackMode(table)) {
            String message = DominoLobby.chips(DominoLobby.stake(table)) + " por mano."
                    + (DominoLobby.passFee(table) > 0 ? "\nPor pase · hasta " + DominoLobby.chips(DominoLobby.passFee(table)) + "." : "");
            long maximum = DominoLobby.maximumEntry(table);
            showEntryDialog(DominoBuyIn.create(activity, dark, "Sentarse", "Confirmar", message, minimum, maximum,
                    playBalance < 0 ? minimum : maximum, DominoLobby.unlimitedEntry(table), () -> playBalance,
                    amount -> confirmAutomaticEntry(table, amount)));
            return;
        }
        String message = minimum > 0 ? "Entrada · " + DominoLobby.chips(minimum) : "Entrada sin fichas";
        showEntryDialog(TableSeating.fixedEntry(activity, dark, message, () -> confirmAutomaticEntry(table, minimum)));
    }

    /**
     * Confirms an automatic entry against the latest table; returns false when blocked or the
     * balance is short, and true when the join was sent or the changed-terms notice was shown.
     */
    private boolean confirmAutomaticEntry(JSONObject table, long buyIn) {
        if (!active() || !foreground || !spectating || loading || checkingAdmission || requestedSeat != -1) return false;
        JSONObject latest = currentTable;
        if (!DominoLobby.sameTerms(table, latest)) {
            notice.accept("Las condiciones de la mesa cambiaron. Vuelve a revisar el importe.");
            return true;
        }
        if (!canAfford(buyIn)) {
            notice.accept(DominoLobby.insufficientFunds(playBalance, buyIn));
            return false;
        }
        selectedTable = latest;
        // Marks an automatic join in flight, resets the single 409 refresh, and bumps
        // seatReadEpoch so reads already in flight cannot undo the request.
        requestedSeat = -2;
        requestedBuyIn = buyIn;
        refreshedJoin = false;
        seatReadEpoch++;
        enter("join", joinRequest(latest, -2), true);
        return true;
    }

    /**
     * Same final check as the automatic path, but for a chosen seat; the terms and seat are
     * checked again against currentTable because the table may have changed while the dialog was
     * open.
     */
    private boolean confirmObserverSeat(JSONObject table, int seatNumber, long buyIn) {
        if (!active() || !foreground || !spectating || loading || checkingAdmission || requestedSeat != -1) return false;
        JSONObject latest = currentTable;
        if (!DominoLobby.sameTerms(table, latest)) {
            notice.accept("Las condiciones de la mesa cambiaron. Vuelve a elegir un asiento.");
            changed();
            return true;
        }
        if (!automaticSeating() && DominoLobby.hasAutomaticEntry(latest)) seatNumber = -2;
        if (!DominoLobby.entrySeatAvailable(latest, seatNumber)) {
            notice.accept(DominoLobby.entrySeatUnavailable(seatNumber));
            changed();
            return true;
        }
        // With no buy-in (fixed entry) the affordability check uses the table's minimum entry.
        long required = buyIn > 0 ? buyIn : DominoLobby.minimumEntry(latest);
        if (!canAfford(required)) {
            notice.accept(DominoLobby.insufficientFunds(playBalance, required));
            return false;
        }
        selectedTable = latest;
        requestedSeat = seatNumber;
        requestedBuyIn = buyIn;
        refreshedJoin = false;
        seatReadEpoch++;
        enter("join", joinRequest(latest, seatNumber), true);
        return true;
    }

    /**
     * Tracks the open entry dialog so guards in the seat paths refuse a second one until it is
     * dismissed.
     */
    private void showEntryDialog(AlertDialog dialog) {
        seatDialog = dialog;
        dialog.setOnDismissListener(value -> {
            if (seatDialog == dialog) seatDialog = null;
        });
        NativeActionSheet.showImmersive(dialog);
    }

    /**
     * Builds a versioned request with the table's terms: stake only when positive, but always
     * alongside a positive pass fee. For example stake 0 and pass fee 5 gives roomId, version,
     * stake 0, passFee 5; absent fields read back as 0 in recoverJoin's comparison.
     */
    private JSONObject stakeRequest(JSONObject table, long expectedVersion) {
        String id = table.optString("id");
        long stake = DominoLobby.stake(table);
        long passFee = DominoLobby.passFee(table);
        return passFee > 0 ? request("roomId", id, "version", expectedVersion,
                "stake", stake, "passFee", passFee) : stake > 0
                ? request("roomId", id, "version", expectedVersion, "stake", stake)
                : request("roomId", id, "version", expectedVersion);
    }

    /**
     * A walletBalance in any reply turns on stakesSupported, which later changes the leave body
     * and requires a stake for quick matches.
     */
    private void updateBalance(JSONObject response) {
        if (response == null || !response.has("walletBalance")) return;
        stakesSupported = true;
        playBalance = response.optLong("walletBalance", -1);
    }

    /**
     * An unknown balance passes; otherwise at least 1 is required even for a zero stake, so a
     * balance of 0 with stake 0 gives max(1, 0) = 1 and fails.
     */
    private boolean canAfford(long stake) {
        return playBalance < 0 || playBalance >= Math.max(1, stake);
    }

    /**
     * Applies the balance, then the table, from a reply; a null reply counts as failure.
     */
    private boolean consumeReply(JSONObject response) {
        if (response == null) return false;
        updateBalance(response);
        return consume(response.optJSONObject("table"));
    }

    /**
     * Lobby lookup used when no room is known yet; the lobby=1 variant is requested when a table
     * was preselected.
     */
    private void start() {
        if (!active() || loading || checkingAdmission || !room.isEmpty()) return;
        loading = true;
        boolean selected = !selectedRoom.isEmpty();
        api.dominoRequest(actor, ROUTE + (selected ? "tables?lobby=1" : "tables"), null, (response, error) -> {
            if (!active()) return;
            loading = false;
            if (error != null || response == null || !response.optBoolean("enabled")) {
                failOpen(error == null ? "La mesa de Dominó todavía no está disponible." : error.getMessage());
                return;
            }
            updateBalance(response);
            String mine = response.optString("myRoomId");
            // An existing seat always wins: it opens that room, unless it conflicts with the
            // preselected table or the requested seat.
            if (ClubProfilePolicy.uuid(mine)) {
                if (selected && !mine.equals(selectedRoom)) {
                    failOpen("Ya tienes un asiento en otra mesa de Dominó.");
                    return;
                }
                if (selected && requestedSeat >= 0) {
                    JSONObject selectedTable = DominoLobby.find(response, mine);
                    if (selectedTable == null || selectedTable.optInt("yourSeat", -1) != requestedSeat) {
                        failOpen("Ya tienes otro asiento. Puedes abrirlo en Volver a mi mesa.");
                        return;
                    }
                }
                room = mine;
                changed();
                return;
            }
            // For a preselected table, the lobby copy must still exist, keep the same terms, be
            // affordable, still offer the requested seat and allow joining before a join is sent.
            if (selected) {
                JSONObject table = DominoLobby.find(response, selectedRoom);
                if (table != null && table.optInt("yourSeat", -1) >= 0) {
                    if (requestedSeat >= 0 && table.optInt("yourSeat", -1) != requestedSeat) {
                        failOpen("Ya tienes otro asiento. Puedes abrirlo en Volver a mi mesa.");
                        return;
                    }
                    room = selectedRoom;
                    changed();
                    return;
                }
                if (table == null) {
                    failOpen("La mesa seleccionada ya no está disponible.");
                    return;
                }
                if (!DominoLobby.sameTerms(selectedTable, table)) {
                    failOpen("Las condiciones de la mesa cambiaron. Vuelve a elegirla.");
                    return;
                }
                if (!canAfford(DominoLobby.stake(table))) {
                    failOpen(DominoLobby.insufficientFunds(playBalance, DominoLobby.stake(table)));
                    return;
                }
                if (requestedSeat != -1 && !DominoLobby.entrySeatAvailable(table, requestedSeat)) {
                    failOpen(DominoLobby.entrySeatUnavailable(requestedSeat));
                    return;
                }
                if (table.optBoolean("canJoin")) enter("join", joinRequest(table, requestedSeat), true);
                else failOpen("La mesa seleccionada ya no tiene puestos disponibles.");
                return;
            }
            // Quick match with no preselected table: the stake must be affordable and, once stakes
            // are known to be supported, positive; then an open matchmaking table with the same
            // stake is joined, or a new one is created.
            if (!canAfford(quickStake)) {
                failOpen(DominoLobby.insufficientFunds(playBalance, quickStake));
                return;
            }
            if (stakesSupported && quickStake <= 0) {
                failOpen("Elige la apuesta antes de buscar rival.");
                return;
            }
            JSONObject open = waitingTable(response.optJSONArray("tables"));
            if (open == null) {
                enter("create", quickStake > 0 ? request("stake", quickStake) : request(), true);
            } else enter("join", joinRequest(open, -1), true);
        });
    }

    /**
     * Returns the first table in lobby order that is a valid, joinable matchmaking table (kind
     * defaults to matchmaking when absent) with exactly the quick stake.
     */
    private JSONObject waitingTable(JSONArray tables) {
        if (tables == null) return null;
        for (int index = 0; index < tables.length(); index++) {
            JSONObject table = tables.optJSONObject(index);
            if (table == null || !ClubProfilePolicy.uuid(table.optString("id"))
                    || table.optLong("version") < 1 || !table.optBoolean("canJoin")
                    || !table.optString("kind", "matchmaking").equals("matchmaking")) continue;
            if (DominoLobby.stake(table) == quickStake) return table;
        }
        return null;
    }

    /**
     * Joins need voice admission first: the body is sent only after MainActivity attaches the
     * admission, while creates and bodies that already carry one go out directly. Non-MainActivity
     * hosts and calls during an admission check are ignored.
     */
    private void enter(String action, JSONObject body, boolean allowRetry) {
        if (!(activity instanceof MainActivity) || checkingAdmission) return;
        if (!"join".equals(action) || body.has("voiceAdmission")) {
            sendEntry(action, body, allowRetry);
            return;
        }
        checkingAdmission = true;
        showSeatPicker();
        String expectedOpen = body.optString("roomId");
        ((MainActivity) activity).prepareSeatVoice(expectedOpen, () -> active() && foreground,
                admission -> {
                    checkingAdmission = false;
                    if (active() && foreground) sendEntry(action, MainActivity.withVoiceAdmission(body, admission), allowRetry);
                }, status -> {
                    checkingAdmission = false;
                    if (!active()) return;
                    if (!status.isEmpty()) {
                        failEntry(status);
                        return;
                    }
                    if (!spectating && foreground) {
                        dismiss.run();
                        return;
                    }
                    requestedSeat = -1;
                    requestedBuyIn = 0;
                    showSeatPicker();
                    changed();
                });
    }

    /**
     * Sends a create or join and resolves the reply in order: quiet confirmation, join-only cases
     * (full queue, unknown seat override, location), unknown outcome, one 409 refresh,
     * create-then-join, and finally failure or acceptance.
     */
    private void sendEntry(String action, JSONObject body, boolean allowRetry) {
        loading = true;
        showSeatPicker();
        api.dominoRequest(actor, ROUTE + action, body, (response, error) -> {
            JSONObject table = response == null ? null : response.optJSONObject("table");
            // The balance is taken from the reply before the active check, so it updates even if
            // the session has ended.
            updateBalance(response);
            if (!active()) return;
            loading = false;
            if (NativeApi.quietConfirmation(error)) {
                requestedSeat = -1;
                requestedBuyIn = 0;
                if (room.isEmpty()) { dismiss.run(); return; }
                showSeatPicker();
                changed();
                return;
            }
            if ("join".equals(action) && error != null) {
                if (spectating && automaticSeating() && requestedSeat == -2
                        && TableSeating.full(error)) {
                    requestedSeat = -1;
                    requestedBuyIn = 0;
                    ((MainActivity) activity).showTableQueueProblem("domino", room, "La mesa se llenó. Toca Cola para esperar un asiento.");
                    return;
                }
                if ("seat-override-unknown".equals(error.diagnosticOutcome)) {
                    recoverJoin(body);
                    return;
                }
                if (TableLocationPolicy.seatFailure(error) && activity instanceof MainActivity
                        && ((MainActivity) activity).offerLocationAdmissionRetry(actor, ROUTE + action,
                        body, error, () -> active() && foreground, true,
                        (retry, retryError) -> completeLocationJoin(body, retry, retryError),
                        () -> { if (!spectating) dismiss.run(); else { requestedSeat = -1; requestedBuyIn = 0; showSeatPicker(); changed(); } }))
                    return;
                if (TableLocationPolicy.seatFailure(error)) {
                    failEntry(error.getMessage());
                    return;
                }
            }
            // On an unknown outcome the same body is resent once, so the server sees the same
            // requestId; after that a join is checked by reading the table and a create simply
            // fails.
            if (ambiguous(error)) {
                if (allowRetry) sendEntry(action, body, false);
                else if (action.equals("join")) recoverJoin(body);
                else failOpen(error.getMessage());
                return;
            }
            // A 409 triggers at most one refresh per confirmed attempt (refreshedJoin is reset in
            // the confirm methods): watchers re-read the table and others rerun the lobby lookup.
            if (error != null && error.status == 409 && !refreshedJoin) {
                refreshedJoin = true;
                if (spectating) retryObserverJoin(error);
                else start();
                return;
            }
            // A successful create is joined right away, but only if the server kept the chosen
            // stake.
            if (error == null && action.equals("create") && table != null
                    && ClubProfilePolicy.uuid(table.optString("id")) && table.optLong("version") >= 1) {
                if (DominoLobby.stake(table) == quickStake) enter("join", joinRequest(table, -1), true);
                else failOpen("El servidor no confirmó la apuesta elegida.");
                return;
            }
            if (error != null) failEntry(error.getMessage());
            else completeAcceptedJoin(body, table);
        });
    }

    /**
     * Completes a join retried after a location check; a further error may offer another location
     * retry, which leads back here, and otherwise the entry fails.
     */
    private void completeLocationJoin(JSONObject body, JSONObject response, NativeApi.ApiError error) {
        if (!active()) return;
        if (error == null) {
            updateBalance(response);
            completeAcceptedJoin(body, response == null ? null : response.optJSONObject("table"));
            return;
        }
        if (!(activity instanceof MainActivity) || !((MainActivity) activity).offerLocationAdmissionRetry(actor, ROUTE + "join",
            body, error, () -> active() && foreground, true,
            (retry, retryError) -> completeLocationJoin(body, retry, retryError),
            () -> { if (!spectating) dismiss.run(); else { requestedSeat = -1; requestedBuyIn = 0; showSeatPicker(); changed(); } })) failEntry(error.getMessage());
    }

    /**
     * Accepts a join reply only if it names the requested room, carries this actor's occupancy
     * and, when a seat was requested, puts the actor in that seat.
     */
    private void completeAcceptedJoin(JSONObject body, JSONObject table) {
        String requestedRoom = body.optString("roomId");
        int requested = body.optInt("seat", -1);
        int resolved = table != null ? table.optInt("yourSeat", -1) : -1;
        String occupancy = seatOccupancy(table);
        if (!DominoLobby.valid(table) || !requestedRoom.equals(table.optString("id"))
                || occupancy.isEmpty() || requested >= 0 && requested != resolved) {
            failEntry("El servidor no confirmó tu asiento.");
            return;
        }
        // A watcher whose reply is older than the snapshot already shown re-reads the table for
        // that occupancy instead of trusting the stale copy.
        if (spectating && snapshotBehind(table) && DominoLobby.sameTerms(selectedTable, table)) {
            recoverJoin(body, occupancy);
            return;
        }
        if (!consumeEntered(table, requested)) failEntry("El servidor no confirmó tu asiento.");
        else afterJoin();
    }

    /**
     * After a 409 on a watcher's join, reads the table once: an existing seat opens it, otherwise
     * terms, seat and funds are checked again and the join is resent.
     */
    private void retryObserverJoin(NativeApi.ApiError joinError) {
        loading = true;
        api.dominoRequest(actor, ROUTE + "table?roomId=" + room, null, (response, error) -> {
            if (!active()) return;
            loading = false;
            JSONObject table = response == null ? null : response.optJSONObject("table");
            if (error != null || !DominoLobby.valid(table) || !room.equals(table.optString("id"))) {
                failEntry(error == null ? joinError.getMessage() : error.getMessage());
                return;
            }
            updateBalance(response);
            if (table.optInt("yourSeat", -1) >= 0) {
                if (!consumeEntered(table, requestedSeat)) failOpen("Ya tienes otro asiento. Puedes abrirlo en Volver a mi mesa.");
                else afterJoin();
                return;
            }
            consume(table);
            if (!DominoLobby.sameTerms(selectedTable, table)) {
                failEntry("Las condiciones de la mesa cambiaron. Vuelve a elegir un asiento.");
                return;
            }
            // Automatic joins (-2 with automatic seating) only need the table to accept joins;
            // other joins need the exact seat to be free.
            if (automaticSeating() && requestedSeat == -2
                    ? !table.optBoolean("canJoin")
                    : !DominoLobby.entrySeatAvailable(table, requestedSeat)) {
                failEntry(DominoLobby.entrySeatUnavailable(requestedSeat));
                return;
            }
            long required = requestedBuyIn > 0 ? requestedBuyIn : DominoLobby.minimumEntry(table);
            if (!canAfford(required)) {
                failEntry(DominoLobby.insufficientFunds(playBalance, required));
                return;
            }
            enter("join", joinRequest(table, requestedSeat), true);
        });
    }

    private void recoverJoin(JSONObject body) { recoverJoin(body, ""); }

    /**
     * Checks by reading the table whether an uncertain join took effect. If a stream snapshot
     * already seated the same occupancy, it finishes at once; otherwise the fresh table must match
     * the room, the occupancy (when given), the stake and pass fee from the body, and the seat.
     */
    private void recoverJoin(JSONObject body, String seatedOccupancy) {
        String targetRoom = body.optString("roomId");
        if (!active() || !ClubProfilePolicy.uuid(targetRoom)) return;
        loading = true;
        api.dominoRequest(actor, ROUTE + "table?roomId=" + targetRoom, null, (response, error) -> {
            if (!active()) return;
            loading = false;
            JSONObject table = response == null ? null : response.optJSONObject("table");
            updateBalance(response);
            if (!seatedOccupancy.isEmpty() && !spectating && targetRoom.equals(room)
                    && seatedOccupancy.equals(occupancy)) { afterJoin(); return; }
            if (error == null && table != null && targetRoom.equals(table.optString("id"))
                    && (seatedOccupancy.isEmpty() || seatedOccupancy.equals(seatOccupancy(table)))
                    && DominoLobby.stake(table) == body.optLong("stake")
                    && DominoLobby.passFee(table) == body.optLong("passFee")
                    && consumeEntered(table, body.optInt("seat", -1))) {
                afterJoin();
            } else if (spectating && ambiguous(error)) {
                notice.accept("No se pudo confirmar el asiento. Revisa si aparece Volver a mi mesa.");
                nextFallbackRead = SystemClock.elapsedRealtime();
                changed();
            } else failEntry("No se pudo confirmar el asiento. Revisa si aparece Volver a mi mesa.");
        });
    }

    /**
     * Checks a seated snapshot against the expected seat and terms, then clears spectating before
     * consume, because consume rejects seated snapshots while spectating; the flag is restored if
     * consume still refuses.
     */
    private boolean consumeEntered(JSONObject table, int expectedSeat) {
        if (!DominoLobby.valid(table) || seatOccupancy(table).isEmpty()
                || expectedSeat >= 0 && table.optInt("yourSeat", -1) != expectedSeat) return false;
        boolean wasSpectating = spectating;
        if (spectating && (snapshotBehind(table) || !DominoLobby.sameTerms(selectedTable, table))) return false;
        spectating = false;
        if (!consume(table)) {
            spectating = wasSpectating;
            return false;
        }
        requestedSeat = -1; requestedBuyIn = 0;
        return true;
    }

    private void afterJoin() {
        changed();
        scheduleFallback();
    }

    /**
     * An entry failure closes the session unless the user is watching, in which case the request
     * is cleared and the seat picker returns.
     */
    private void failEntry(String message) {
        if (!spectating) { failOpen(message); return; }
        requestedSeat = -1; requestedBuyIn = 0;
        notice.accept(message);
        showSeatPicker();
        changed();
        scheduleFallback();
    }

    /**
     * Status 0, 408 or any 5xx are treated as an unknown outcome: the request may or may not have
     * taken effect, so callers retry or read back.
     */
    private static boolean ambiguous(NativeApi.ApiError error) {
        return error != null && (error.status == 0 || error.status == 408 || error.status >= 500);
    }

    /**
     * Passes the socket state to an open voice transport only when it actually changes.
     */
    void setLive(boolean value) {
        if (socketLive != value && transport != null) transport.setEventConnection(value);
        socketLive = value;
        scheduleFallback();
    }

    /**
     * A connectivity change bumps networkRevision so reads started before it are ignored;
     * regaining the network resyncs, losing it shows the reconnect state.
     */
    void networkChanged(boolean available) {
        if (networkAvailable == available) return;
        networkAvailable = available;
        networkRevision++;
        if (available) changed(); else connectionInterrupted();
        scheduleFallback();
    }

    /**
     * Shows the reconnect failure only while the table stream is not delivering.
     */
    void connectionInterrupted() {
        if (!tableStreamReady && foreground && preview != null) preview.reconnectReadFailed();
    }

    void currencyChanged() {
        if (active() && preview != null) preview.currencyChanged();
    }

    /**
     * Central resync: opens the stream if needed, replays a deferred frame once nothing is
     * loading, and schedules an HTTP read while the stream is neither ready nor connecting.
     */
    void changed() {
        if (!active() || !foreground || room.isEmpty()) return;
        openTableStream();
        if (pendingTableFrame != null && !loading) {
            JSONObject deferred = pendingTableFrame;
            pendingTableFrame = null;
            acceptTableFrame(deferred);
        }
        if (!tableStreamReady && !tableStreamConnecting && (socketLive || currentTable == null)) {
            // With no table yet the read is due now; otherwise it is due in 120 ms, and an earlier
            // scheduled read is kept.
            long fallbackAt = SystemClock.elapsedRealtime() + (currentTable == null ? 0 : 120);
            nextFallbackRead = nextFallbackRead == 0 ? fallbackAt : Math.min(nextFallbackRead, fallbackAt);
        }
        scheduleFallback();
    }

    /**
     * Leaves a running stream, or one marked unavailable, for the same room as it is; otherwise
     * opens a new one with the epoch taken after closeTableStream bumped it.
     */
    private void openTableStream() {
        boolean unchanged = room.equals(tableStreamRoom);
        if (unchanged && (tableStreamUnavailable || tableStream != null && tableStream.running())) return;
        closeTableStream();
        String expectedRoom = room;
        long epoch = tableStreamEpoch;
        tableStreamRoom = expectedRoom;
        waitForTableStream();
        tableStream = api.openTableStream(actor, "domino", expectedRoom, "", tableStreamListener(expectedRoom, epoch));
    }

    /**
     * Each listener keeps the room and epoch it was created for; closing the stream bumps the
     * epoch, so late callbacks from an old stream fail current() and are dropped.
     */
    private NativeApi.TableFrames tableStreamListener(String streamRoom, long epoch) {
        versionWatch.scope(streamRoom);
        return new NativeApi.TableFrames() {
            private boolean current() {
                return active() && foreground && epoch == tableStreamEpoch && room.equals(streamRoom);
            }

            @Override
            public void tableFrame(JSONObject value) {
                if (!current()) return;
                // While a watcher's join is loading, frames are held (latest only) and replayed by
                // changed(), so a seat snapshot cannot race the join reply.
                if (spectating && loading) pendingTableFrame = value;
                else { pendingTableFrame = null; acceptTableFrame(value); }
            }

            @Override
            public void dominoTableVersion(long pushedVersion) {
                // Announced versions only count when newer than the local one; the fallback timer
                // then decides whether to fetch them.
                if (!current() || pushedVersion <= version) return;
                versionWatch.announce(pushedVersion);
                scheduleFallback();
            }

            @Override
            public void tableFailure(NativeApi.TableStreamFailure failure) {
                if (!current()) return;
                if (failure == NativeApi.TableStreamFailure.RETRYING) {
                    if (tableStreamReady) {
                        tableStreamReady = false;
                        connectionInterrupted();
                        waitForTableStream();
                    }
                } else {
                    tableStreamUnavailable = true;
                    tableStreamReady = false;
                    tableStreamTimedOut();
                }
                scheduleFallback();
            }

            @Override
            public void tableConnection(boolean connected) {
            }
        };
    }

    /**
     * Reopening is limited to once every 2.4 s and skipped while the stream is unavailable or
     * still connecting.
     */
    private void reopenTableStream() {
        long now = SystemClock.elapsedRealtime();
        if (tableStreamUnavailable || tableStreamConnecting || now < streamRestartAt) return;
        streamRestartAt = now + 2_400L;
        closeTableStream();
        openTableStream();
    }

    /**
     * Starts the connect timeout: 2.4 s before any table is shown, 4 s once one is.
     */
    private void waitForTableStream() {
        tableStreamConnecting = true;
        ui.removeCallbacks(tableStreamTimeout);
        ui.postDelayed(tableStreamTimeout, currentTable == null ? 2_400L : 4_000L);
    }

    /**
     * Bumping the epoch first makes callbacks of the stream being closed stale; all stream state,
     * the deferred frame and the version announcement are reset.
     */
    private void closeTableStream() {
        tableStreamEpoch++;
        NativeApi.TableStream stream = tableStream;
        tableStream = null;
        tableStreamRoom = "";
        tableStreamUnavailable = false;
        tableStreamReady = false;
        tableStreamConnecting = false;
        pendingTableFrame = null;
        versionWatch.forgetAnnouncement();
        ui.removeCallbacks(tableStreamTimeout);
        if (stream != null) stream.close();
    }

    /**
     * When the stream fails to become ready in time, an HTTP read is scheduled for now.
     */
    private void tableStreamTimedOut() {
        if (!active() || !foreground || room.isEmpty() || tableStreamReady) return;
        tableStreamConnecting = false;
        ui.removeCallbacks(tableStreamTimeout);
        nextFallbackRead = SystemClock.elapsedRealtime();
        scheduleFallback();
    }

    /**
     * Accepts a frame for this room whose version is not older; an equal version still goes
     * through consume, where snapshotBehind compares serverNow. A frame that cannot be consumed
     * puts the session back on HTTP reads.
     */
    private void acceptTableFrame(JSONObject response) {
        JSONObject table = response == null ? null : response.optJSONObject("table");
        if (!DominoLobby.valid(table) || !room.equals(table.optString("id"))
                || table.optLong("version") < version) return;
        tableStreamReady = true;
        tableStreamConnecting = false;
        ui.removeCallbacks(tableStreamTimeout);
        if (!consumeBoardReply(response, table)) {
            tableStreamReady = false;
            tableStreamTimedOut();
            return;
        }
        readFailures = 0;
        scheduleFallback();
    }

    /**
     * While a watcher's seat request is pending, a snapshot showing a seat completes the join; an
     * unseated one clears the request unless the join call is still loading.
     */
    private boolean consumeBoardReply(JSONObject response, JSONObject table) {
        if (spectating && !checkingAdmission && requestedSeat != -1 && DominoLobby.valid(table)
                && table.optLong("version") >= version) {
            if (table.optInt("yourSeat", -1) >= 0) {
                updateBalance(response);
                if (!consumeEntered(table, requestedSeat)) return false;
                afterJoin();
                return true;
            }
            if (!loading) requestedSeat = -1;
        }
        return consumeReply(response);
    }

    /**
     * Reads the table over HTTP, at most once every 2.5 s and never while throttled, reading or
     * loading. With requireNewer false the result is ignored when the stream is ready and nothing
     * newer is expected.
     */
    private void readTable(boolean requireNewer) {
        long now = SystemClock.elapsedRealtime();
        if (!active() || !foreground || room.isEmpty() || reading || loading
                || now < normalReadAllowedAt()) return;
        reading = true;
        readAllowedAt = now + 2_500;
        String target = room;
        long requestEpoch = seatReadEpoch;
        int requestNetwork = networkRevision;
        api.dominoRequest(actor, ROUTE + "table?roomId=" + target, null, (response, error) -> {
            reading = false;
            if (!active() || !foreground || !room.equals(target)) return;
            // Consecutive errors raise readFailures up to 5, for example 3 after three failures in
            // a row; any success resets it, and the next read delay comes from the phase, failures
            // and network state.
            readFailures = error == null ? 0 : Math.min(5, readFailures + 1);
            long finished = SystemClock.elapsedRealtime();
            acceptReadThrottle(error, finished);
            nextFallbackRead = finished + DominoRecoveryPolicy.fullReadDelay(phase, readFailures, networkAvailable);
            if (error != null) readAllowedAt = Math.max(readAllowedAt, nextFallbackRead);
            if ((!requireNewer && tableStreamReady && confirmedMoveVersion <= 0 && versionWatch.pending(version) <= 0)
                    || requestNetwork != networkRevision || requestEpoch != seatReadEpoch || loading) {
                scheduleFallback();
                return;
            }
            // 401, 403 and 404 end the session; a PIN failure also drops the saved PIN for this
            // table so the next open asks again.
            if (error != null && (error.status == 401 || error.status == 403 || error.status == 404)) {
                if (TablePinAccess.required(error)
                        && activity instanceof MainActivity) ((MainActivity) activity).forgetTablePin("domino", target);
                failOpen(error.getMessage());
                return;
            }
            if (response == null && ambiguous(error)) connectionInterrupted();
            JSONObject table = response == null ? null : response.optJSONObject("table");
            if (response == null
                    || DominoLobby.valid(table) && table.optLong("version") < version) {
                scheduleFallback();
                return;
            }
            // Captured before consuming: a watcher whose seat request is pending but who shows up
            // seated, which explains a failure with the other-seat message.
            boolean movedWhileWriting = spectating && !checkingAdmission && requestedSeat != -1
                    && table != null && table.optInt("yourSeat", -1) >= 0;
            if (!consumeBoardReply(response, table)) {
                failOpen(movedWhileWriting ? "Ya tienes otro asiento. Puedes abrirlo en Volver a mi mesa."
                        : spectating ? "La mesa de Dominó ya no está disponible."
                        : "Tu asiento de Dominó ya no está disponible.");
                return;
            }
            scheduleFallback();
        });
    }

    /**
     * Only 429 responses set the throttle, and a later retry time never gets shortened by an
     * earlier one.
     */
    private void acceptReadThrottle(NativeApi.ApiError error, long now) {
        if (error == null || error.status != 429) return;
        readThrottleUntil = Math.max(readThrottleUntil,
                DominoRecoveryPolicy.retryAfter(now, error.retryAfterSeconds));
    }

    private long normalReadAllowedAt() {
        return Math.max(readAllowedAt, readThrottleUntil);
    }

    /**
     * Fetches the confirmed-move snapshot for the higher of the move receipt version and the
     * announced version. For example version 10, receipt 12 and announced 11 give target 12 and
     * mark the receipt as probed.
     */
    private void readFastRecovery() {
        long intended = confirmedMoveVersion;
        long watched = versionWatch.pending(version);
        long target = Math.max(intended, watched);
        if (target <= version) return;
        versionWatch.requested(target);
        if (intended > version) receiptProbed = true;
        receiptReading = true;
        long ticket = ++receiptReadTicket;
        long requestEpoch = seatReadEpoch;
        int requestNetwork = networkRevision;
        String targetRoom = room, targetOccupancy = occupancy;
        api.readConfirmedDominoMove(actor, targetRoom, (response, error) -> {
            // Replies with an old ticket are ignored; paused() bumps the ticket, so a reply after
            // pausing never clears receiptReading.
            if (ticket != receiptReadTicket) return;
            receiptReading = false;
            if (!active() || !foreground || !room.equals(targetRoom)
                    || !occupancy.equals(targetOccupancy)
                    || seatReadEpoch != requestEpoch || requestNetwork != networkRevision || loading) {
                scheduleFallback();
                return;
            }
            long finished = SystemClock.elapsedRealtime();
            acceptReadThrottle(error, finished);
            // The receipt is still owed only if confirmedMoveVersion has not changed and is ahead
            // of version; the snapshot must reach that version, or else the announced one.
            boolean watchedBehind = confirmedMoveVersion == intended && version < intended;
            boolean recoveryBehind = version < watched;
            if (!watchedBehind && !recoveryBehind) {
                scheduleFallback();
                return;
            }
            long minimum = watchedBehind ? intended : watched;
            JSONObject table = response == null ? null : response.optJSONObject("table");
            if (error != null || !DominoLobby.valid(table)
                    || !DominoRecoveryPolicy.confirms(targetRoom, minimum, table.optString("id"), table.optLong("version"))
                    || !consumeBoardReply(response, table)) {
                // If the owed receipt version did not arrive, the next probe waits 2.5 s and the
                // stream is reopened, except after a 429.
                if (watchedBehind) {
                    confirmedMoveProbeAt = finished + 2_500;
                    if (error == null || error.status != 429) {
                        reopenTableStream();
                    }
                }
            }
            scheduleFallback();
        });
    }

    /**
     * A snapshot is behind if its version is lower, or equal with an earlier serverNow; for
     * example local version 7 at serverNow 1000 makes an incoming version 7 at 900 behind.
     */
    private boolean snapshotBehind(JSONObject table) {
        long received = table.optLong("version");
        return received < version
                || received == version && currentTable != null
                && table.optLong("serverNow") < currentTable.optLong("serverNow");
    }

    /**
     * Applies a table snapshot to all session state and the preview. Returns false when the
     * snapshot contradicts the session (wrong room, seat or occupancy) and true when applied or
     * safely ignored as older.
     */
    private boolean consume(JSONObject table) {
        if (!DominoLobby.valid(table)) return false;
        String tableId = table.optString("id");
        long tableVersion = table.optLong("version");
        int yourSeat = table.optInt("yourSeat", -1);
        String observedOccupancy = seatOccupancy(table);
        // While leaving, an unseated snapshot of this room counts as success without being
        // applied, so the leave in progress is not taken for a failure.
        if (exiting && tableId.equals(room) && yourSeat < 0 && observedOccupancy.isEmpty()) return true;
        JSONArray tableHand = table.optJSONArray("hand");
        JSONObject tableResult = table.optJSONObject("result");
        int roundNumber = table.optInt("roundNumber", -1);
        // seat still holds the previous seat here, so this checks whether the seat just lost
        // appears among timed-out or disconnected seats.
        boolean timedOut = hasSeat(table.optJSONArray("timedOutSeats"), seat)
                || tableResult != null && hasSeat(tableResult.optJSONArray("timedOutSeats"), seat)
                || hasSeat(table.optJSONArray("disconnectedSeats"), seat);
        // A seated player who lost the occupancy in the same round through timeout or a disconnect
        // exit is moved to watching, rather than the snapshot being rejected.
        boolean observedDisconnectLoss = !spectating && observedOccupancy.isEmpty()
                && !occupancy.isEmpty()
                && currentTable != null && roundNumber == currentTable.optInt("roundNumber")
                && (timedOut || tableResult != null && "disconnect".equals(tableResult.optString("exitKind")));
        // Losing the occupancy in a newer version also counts as a stand when the previous
        // snapshot had standAfterHand set or a stand request was sent at an older version.
        boolean observedStand = !spectating && !observedDisconnectLoss && observedOccupancy.isEmpty()
                && !occupancy.isEmpty() && currentTable != null && tableVersion > version
                && (standScheduled()
                || standDeparture != null && tableVersion > standDeparture.optLong("version"));
        // Rejected outright: a non-UUID id, another room, version below 1, a watcher snapshot that
        // shows a seat or hand, or a seated one that lost the occupancy with no departure to
        // explain it.
        if (!ClubProfilePolicy.uuid(tableId) || !room.isEmpty() && !room.equals(tableId)
                || tableVersion < 1
                || (spectating ? yourSeat >= 0 || tableHand != null && tableHand.length() > 0
                : observedOccupancy.isEmpty() && !observedDisconnectLoss && !observedStand)) return false;
        // Older snapshots return true so callers do not treat them as failures, but nothing is
        // applied.
        if (snapshotBehind(table)) return true;
        // A different non-empty occupancy means another seat, which this session cannot adopt.
        if (!occupancy.isEmpty() && !observedOccupancy.isEmpty() && !occupancy.equals(observedOccupancy)) return false;
        if (observedDisconnectLoss || observedStand) {
            // The round is stored only for timeout or forfeit losses; later snapshots of that
            // round tell the preview the watcher lost by disconnecting.
            if (observedDisconnectLoss && (timedOut || tableResult != null
                    && hasSeat(tableResult.optJSONArray("forfeitedSeats"), seat))) disconnectLossRound = roundNumber;
            standDeparture = null;
            spectating = true;
            preview.showAsObserver();
            if (observedStand) notice.accept("Te levantaste de la mesa.");
        }
        room = tableId;
        seat = yourSeat;
        boolean previousAway = away;
        // Only seated players can be away; going away stops voice, and coming back clears the
        // resume marker so a later away can resume again.
        away = !spectating && table.optBoolean("away");
        if (away && !previousAway) stopVoice();
        if (!away) resumeAttemptedVersion = -1;
        boolean sameOccupancy = observedOccupancy.equals(occupancy);
        // A new occupancy resets voice, authorization, pass payment dedupe and mutes; the speaker
        // preference is kept per occupancy in speakerSeat and seatedSpeaker.
        if (!sameOccupancy) {
            spectatorVoiceAuthorized = false;
            stopVoice();
            occupancy = observedOccupancy;
            speakerRequested = false;
            if (!spectating && ClubProfilePolicy.uuid(observedOccupancy)) {
                if (!observedOccupancy.equals(speakerSeat)) { speakerSeat = observedOccupancy; seatedSpeaker = true; }
                speakerRequested = seatedSpeaker;
            }
            lastPassPaymentVersion = 0;
            voiceDeniedUntil = 0; muted.clear();
            muted.addAll(preferences.getStringSet(muteKey(), Collections.emptySet()));
        }
        phase = table.optString("phase");
        currentTable = table;
        long nextHandAt = table.optLong("nextHandAt");
        long serverNow = table.optLong("serverNow");
        // The turn deadline is watched only during play and only when LonganaAutoView finds no
        // automatic seat; otherwise 0 is passed.
        long turnDeadline = phase.equals("playing") && LonganaAutoView.automaticSeat(table, 4) < 0
                ? table.optLong("turnDeadlineAt") : 0;
        expiredTurn.observe(room, roundNumber, table.optInt("turn", -1), turnDeadline,
                serverNow, SystemClock.elapsedRealtime());
        // Converts the server's next-hand time into local elapsed time; for example nextHandAt
        // 50000 and serverNow 47000 give a probe 3000 ms from now.
        nextHandProbeAt = phase.equals("finished") && serverNow > 0 && nextHandAt > serverNow
                ? SystemClock.elapsedRealtime() + (nextHandAt - serverNow) : 0;
        boolean first = version == 0;
        if (tableVersion > version || !sameOccupancy) {
            JSONObject lastMove = table.optJSONObject("lastMove");
            // A pass payment notice is shown only when the new version is this seated player's own
            // pass, and never on the first snapshot (version > 0).
            if (!spectating && sameOccupancy && version > 0 && lastMove != null
                    && lastMove.optLong("version") == tableVersion
                    && "pass".equals(lastMove.optString("action"))) {
                showPassPayment(lastMove.optJSONObject("passPayment"), tableVersion);
            }
            version = tableVersion;
        }
        preview.applyRemoteState(table);
        completeWriteFromSnapshot(tableVersion);
        // Once a snapshot reaches the version promised by a move receipt, the receipt probe state
        // is cleared.
        if (confirmedMoveVersion > 0 && tableVersion >= confirmedMoveVersion) {
            confirmedMoveVersion = 0;
            confirmedMoveProbeAt = 0;
            receiptProbed = false;
        }
        paintStandButton();
        long savedOpen = recovery.record(actor, table);
        preview.applyReconnectState(table, spectating && roundNumber >= 0 && roundNumber == disconnectLossRound, canResumeSeat(), savedOpen);
        JSONArray reactions = table.optJSONArray("gestures");
        preview.applyRemoteGestures(reactions == null ? new JSONArray() : reactions);
        // After pause voiceConfirmedAt is 0, so the first snapshot afterwards, like a new
        // occupancy or a return from away, triggers a presence check.
        boolean confirmedBefore = voiceConfirmedAt != 0;
        voiceConfirmedAt = SystemClock.elapsedRealtime();
        updateAudioControls();
        finishGrant();
        maintainVoice();
        if (!sameOccupancy || first || !confirmedBefore || (previousAway && !away)) voiceChanged();
        // An away seat is resumed automatically; otherwise a stand cancel requested by
        // cancelStandOnReturn is sent once, when a stand is scheduled and stands are supported.
        if (away) resumeAwaySeat();
        else if (cancelStandOnReturn && !spectating && canSubmitStand(occupancy)) {
            cancelStandOnReturn = false;
            if (standSupported() && standScheduled()) submitStand("cancel");
        }
        showSeatPicker();
        // A seat passed to startSpectating is offered once, after the first applied snapshot.
        if (foreground && spectating && seatToOffer != -1) {
            int offer = seatToOffer;
            seatToOffer = -1;
            chooseObserverSeat(offer);
        }
        return true;
    }

    /**
     * Resume is available when the session was created with support or the table itself reports
     * it.
     */
    private boolean canResumeSeat() { return resumeSupported || currentTable != null && currentTable.optBoolean("resumeSupported"); }

    /**
     * Sends at most one resume per table version, and only when no write or exit is in progress
     * and the occupancy is a UUID.
     */
    private void resumeAwaySeat() {
        if (!active() || !foreground || !away || exiting || writing
                || resumeAttemptedVersion == version || !ClubProfilePolicy.uuid(occupancy)) return;
        resumeAttemptedVersion = version;
        submit("resume", resumeAttemptedVersion, request("roomId", room,
                "version", resumeAttemptedVersion, "seatOccupancyId", occupancy));
    }

    private long lastPassPaymentVersion;

    /**
     * Reports a pass payment once per version; when the table's pass events already hold a
     * transfer at that version, it is marked shown without a notice.
     */
    private void showPassPayment(JSONObject passPayment, long paymentVersion) {
        if (paymentVersion <= lastPassPaymentVersion) return;
        JSONArray events = currentTable == null ? null : currentTable.optJSONArray("passEvents");
        if (events != null) for (int index = events.length() - 1; index >= 0; index--) {
            JSONObject event = events.optJSONObject(index);
            if (event != null && event.optLong("version") == paymentVersion && event.optJSONObject("transfer") != null) {
                lastPassPaymentVersion = paymentVersion;
                return;
            }
        }
        String message = passPaymentNotice(passPayment, seat);
        if (message == null) return;
        lastPassPaymentVersion = paymentVersion;
        notice.accept(message);
    }

    /**
     * Builds the notice for this seat's side of a pass payment. For example payerSeat 2 with
     * ownSeat 2 and amount 150 gives a paid message; a receiver with amount 0 and fractionAccrued
     * gives the fraction message; a missing amount (-1) or an unrelated seat gives null.
     */
    static String passPaymentNotice(JSONObject passPayment, int ownSeat) {
        if (passPayment == null || ownSeat < 0) return null;
        boolean payer = passPayment.optInt("payerSeat", -1) == ownSeat;
        boolean receiver = passPayment.optInt("receiverSeat", -1) == ownSeat;
        if (!payer && !receiver) return null;
        long amount = passPayment.optLong("amount", -1);
        if (amount == 0 && receiver && !payer && passPayment.optBoolean("fractionAccrued"))
            return "La fracción del pase se acumuló en tu saldo.";
        if (amount <= 0) return null;
        String money = DominoLobby.chips(amount);
        return payer ? "Pagaste " + money + " por pasar." : "Recibiste " + money + " por un pase.";
    }

    private JSONObject ownSeatPlayer(JSONObject table) {
        return DominoSeatRecovery.player(table, actor);
    }

    private String seatOccupancy(JSONObject table) {
        return DominoSeatRecovery.occupancy(table, actor);
    }

    /**
     * A newer snapshot ends the pending write unless the preview still awaits a placement for that
     * version; bumping writeTicket sends the write's reply down the stale path in submit.
     */
    private void completeWriteFromSnapshot(long snapshotVersion) {
        if (writing && snapshotVersion > writingVersion && !preview.awaitingRemotePlacement(writingVersion)) {
            writing = false;
            writeTicket++;
        }
    }

    /**
     * Returns whether the seat index appears in the array; null arrays and negative seats never
     * match.
     */
    private static boolean hasSeat(JSONArray seats, int expected) {
        if (seats == null || expected < 0) return false;
        for (int index = 0; index < seats.length(); index++) if (seats.optInt(index, -1) == expected) return true;
        return false;
    }

    /**
     * The optimistic flag is sent as leftHand; expectedVersion must still equal version, or submit
     * refuses.
     */
    @Override public void play(int tile, int side, int placement, long expectedVersion, boolean optimistic) {
        submit("play", expectedVersion, request("roomId", room, "version", expectedVersion,
                "first", tile, "second", side, "end", placement, "leftHand", optimistic));
    }

    /**
     * An arm value of 4 is sent as JSON null instead of a number; other values go as they are.
     */
    @Override public void playArm(int tile, int side, int arm, long expectedVersion, boolean optimistic) {
        submit("play", expectedVersion, request("roomId", room, "version", expectedVersion,
                "first", tile, "second", side, "armSeat", arm == 4 ? JSONObject.NULL : arm,
                "leftHand", optimistic));
    }

    @Override public void pass(long expectedVersion, boolean optimistic) {
        submit("pass", expectedVersion, request("roomId", room,
                "version", expectedVersion, "leftHand", optimistic));
    }

    @Override public void gesture(int gestureId, boolean clockwise, float dx, float dy, boolean optimistic) {
    }

    /**
     * Starts the next hand only when the snapshot version matches and the table allows a new hand
     * or rebuy; stack-mode tables rebuy instead. A player already marked ready skips the
     * affordability check and the pass fee confirmation.
     */
    @Override public void next(long expectedVersion) {
        JSONObject table = currentTable;
        if (spectating || table == null || expectedVersion != version
                || !table.optBoolean("canRebuy") && !table.optBoolean("canNew", table.optBoolean("canStart"))) {
            preview.remoteActionFailed(expectedVersion);
            return;
        }
        if (DominoLobby.stackMode(table)) {
            rebuy(table, expectedVersion);
            return;
        }
        long stake = DominoLobby.stake(table);
        JSONObject own = ownSeatPlayer(table);
        boolean readyRechallenge = own != null && own.optBoolean("readyForNextRound");
        if (!readyRechallenge && stake > 0 && !canAfford(stake)) {
            preview.remoteActionFailed(expectedVersion);
            notice.accept(DominoLobby.insufficientFunds(playBalance, stake));
            changed();
            return;
        }
        if (!readyRechallenge && DominoLobby.passFee(table) != 0) {
            if (rematchDialog != null) return;
            // The flag tells the dismiss listener whether the dialog ended with a confirmation;
            // any other dismissal reports the action as failed to the preview.
            boolean[] confirmed = {false};
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle("Otra mano").setMessage(DominoLobby.reservationMessage(table))
                    .setNegativeButton("Cancelar", null)
                    .setPositiveButton("Confirmar", (value, which) -> {
                        confirmed[0] = true;
                        submit("new", expectedVersion, stakeRequest(table, expectedVersion));
                    }).create();
            rematchDialog = dialog;
            dialog.setOnDismissListener(value -> {
                if (rematchDialog == dialog) rematchDialog = null;
                if (!confirmed[0] && preview != null) preview.remoteActionFailed(expectedVersion);
            });
            NativeActionSheet.showImmersive(dialog);
            return;
        }
        submit("new", expectedVersion, stakeRequest(table, expectedVersion));
    }

    /**
     * Offers a rebuy between rebuyMin and rebuyMax; the confirmation rechecks occupancy, terms and
     * range against the latest table and sends the new hand at that table's version.
     */
    private void rebuy(JSONObject table, long expectedVersion) {
        long minimum = table.optLong("rebuyMin"), maximum = table.optLong("rebuyMax");
        if (!table.optBoolean("canRebuy") || minimum < 1 || maximum < minimum || rematchDialog != null) {
            preview.remoteActionFailed(expectedVersion); return;
        }
        String targetOccupancy = occupancy;
        boolean[] confirmed = {false};
        AlertDialog dialog = DominoBuyIn.create(activity, dark, "Añadir fichas", "Añadir",
                "Se sumarán a las fichas de tu asiento.", minimum, maximum, minimum,
                DominoLobby.unlimitedEntry(table), () -> playBalance, amount -> {
                    JSONObject latest = currentTable;
                    if (!active() || !foreground || spectating || !targetOccupancy.equals(occupancy)
                            || !DominoLobby.sameTerms(table, latest) || !latest.optBoolean("canRebuy")
                            || amount < latest.optLong("rebuyMin") || amount > latest.optLong("rebuyMax")) {
                        notice.accept("La mesa cambió. Comprueba cuántas fichas puedes añadir.");
                        changed(); return true;
                    }
                    long version = latest.optLong("version");
                    JSONObject body = stakeRequest(latest, version);
                    try { body.put("buyIn", amount); } catch (JSONException error) {
                        throw new IllegalStateException(error);
                    }
                    confirmed[0] = true;
                    submit("new", version, body);
                    return true;
                });
        rematchDialog = dialog;
        dialog.setOnDismissListener(value -> {
            if (rematchDialog == dialog) rematchDialog = null;
            if (!confirmed[0] && preview != null) preview.remoteActionFailed(expectedVersion);
        });
        NativeActionSheet.showImmersive(dialog);
    }

    /**
     * Sends one write at a time. Moves are refused during an automatic seat or an expired turn,
     * and every write is refused when watching, already writing, exiting or when expectedVersion
     * is stale; refusals tell the preview.
     */
    private void submit(String action, long expectedVersion, JSONObject body) {
        if (("play".equals(action) || "pass".equals(action))
                && LonganaAutoView.automaticSeat(currentTable, 4) >= 0
                || ("play".equals(action) || "pass".equals(action))
                && expiredTurn.expired(SystemClock.elapsedRealtime())) {
            if (preview != null) preview.remoteActionFailed(expectedVersion);
            scheduleFallback();
            return;
        }
        if (!active() || !foreground || spectating || writing || exiting || expectedVersion != version) {
            if (preview != null) preview.remoteActionFailed(expectedVersion);
            return;
        }
        writing = true;
        writingVersion = expectedVersion;
        long ticket = ++writeTicket;
        String sentOccupancy = occupancy;
        // Stand requests block the stand button while in flight, and a departure (not a cancel) is
        // remembered so consume can tell a stand from a lost seat.
        boolean standAction = "stand".equals(action);
        if (standAction) {
            standSubmitting = true;
            if (!"cancel".equals(body.optString("timing"))) {
                standDeparture = body;
            }
        }
        paintStandButton();
        api.dominoRequest(actor, ROUTE + action, body, (response, error) -> {
            if (standAction) standSubmitting = false;
            if (!active()) return;
            JSONObject receipt = response == null ? null : response.optJSONObject("receipt");
            // A receipt counts only if it matches this room, the request's requestId and action,
            // and reports a version beyond the expected one.
            boolean optimisticReceipt = receipt != null && room.equals(receipt.optString("roomId"))
                    && body.optString("requestId").equals(receipt.optString("requestId"))
                    && action.equals(receipt.optString("action"))
                    && receipt.optLong("version") > expectedVersion;
            boolean returnWaiting = standAction && body.optString("requestId").equals(backStandRequest);
            // If the occupancy changed while the request was in flight, the reply only completes a
            // back-button stand that is already unseated.
            if (!sentOccupancy.equals(occupancy)) {
                if (returnWaiting && optimisticReceipt && occupancy.isEmpty()) {
                    backStandRequest = "";
                    dismiss.run();
                } else paintStandButton();
                return;
            }
            // A different ticket means a snapshot already finished this write; the reply can then
            // only close a pending back-button exit or show a pass payment.
            if (ticket != writeTicket) {
                if (standDeparture == body) standDeparture = null;
                paintStandButton();
                if (returnWaiting && optimisticReceipt) {
                    backStandRequest = "";
                    dismiss.run();
                } else if (optimisticReceipt && "pass".equals(action)) {
                    showPassPayment(receipt.optJSONObject("passPayment"), receipt.optLong("version"));
                }
                return;
            }
            // A move receipt with tableReceipt 1 keeps writing set and schedules a probe in 450 ms
            // for the confirmed version; the write then ends when a snapshot reaches it.
            if (error == null && optimisticReceipt && response.optInt("tableReceipt") == 1
                    && ("play".equals(action) || "pass".equals(action))) {
                confirmedMoveVersion = receipt.optLong("version");
                confirmedMoveProbeAt = SystemClock.elapsedRealtime() + 450;
                receiptProbed = versionWatch.requestedAtLeast(confirmedMoveVersion);
                scheduleFallback();
                return;
            }
            writing = false;
            if (NativeApi.quietConfirmation(error)) {
                if (returnWaiting) backStandRequest = "";
                if (standDeparture == body) standDeparture = null;
                if (preview != null) preview.remoteActionFailed(expectedVersion);
                paintStandButton();
                reopenTableStream();
                changed();
                return;
            }
            if (error != null || !optimisticReceipt || !consumeReply(response)) {
                if (returnWaiting) backStandRequest = "";
                if (standDeparture == body) standDeparture = null;
                if (preview != null) preview.remoteActionFailed(expectedVersion);
                paintStandButton();
                if (error != null) notice.accept(error.getMessage());
                // The stream is reopened when the reply was unusable without an error, the outcome
                // is unknown, or the server reports a stale table.
                if (error == null || ambiguous(error)
                        || error.status == 409 && error.data != null
                        && "DOMINO_STALE_TABLE".equals(error.data.optString("code"))) reopenTableStream();
                changed();
                return;
            }
            if (standDeparture == body) standDeparture = null;
            if (returnWaiting) {
                backStandRequest = "";
                dismiss.run();
            } else if ("pass".equals(action)) showPassPayment(receipt.optJSONObject("passPayment"), receipt.optLong("version"));
        });
    }


    /**
     * Voice is keyed by the occupancy when seated, and by a per-room spectator context only after
     * a snapshot and when the host allows it; an empty context turns voice off.
     */
    private String voiceContext() {
        if (!spectating) return occupancy;
        return version > 0 && mayRequestSpectatorVoice.getAsBoolean() ? "spectator:" + room : "";
    }

    /**
     * Presence may be read only for a live foreground session, not exiting or away, once a
     * snapshot has arrived since the last pause.
     */
    private boolean mayReadVoice() {
        return active() && foreground && !exiting && !away && !voiceContext().isEmpty() && voiceConfirmedAt != 0;
    }

    /**
     * Controls are usable when presence may be read, no denial window is running and, for
     * watchers, presence has authorized voice.
     */
    private boolean voiceCurrent() {
        return mayReadVoice() && SystemClock.elapsedRealtime() >= voiceDeniedUntil
                && (!spectating || spectatorVoiceAuthorized);
    }

    private void updateAudioControls() {
        boolean current = voiceCurrent();
        showAudioControls(current);
        mic.setEnabled(current);
        speaker.setEnabled(current);
    }

    /**
     * Polls voice presence at most every 8 s; while a transport is open and voice is authorized it
     * carries the signalling, so no poll is made. Calls during a poll only set voiceDirty, which
     * causes one more run when the poll returns.
     */
    void voiceChanged() {
        if (!mayReadVoice()) {
            if (transport != null || microphonePause != null) stopVoice();
            updateAudioControls();
            return;
        }
        maintainVoice();
        if (microphonePause != null) microphonePause.refresh();
        if (transport != null) {
            transport.signalChanged();
            if (!spectating || spectatorVoiceAuthorized) return;
        }
        if (voiceReading) {
            voiceDirty = true;
            return;
        }
        long delay = nextVoiceRead - SystemClock.elapsedRealtime();
        if (delay > 0) {
            ui.removeCallbacks(voiceTimer);
            ui.postDelayed(voiceTimer, delay);
            return;
        }
        voiceReading = true;
        nextVoiceRead = SystemClock.elapsedRealtime() + 8_000;
        String expectedRoom = room;
        long generation = voiceGeneration;
        String presence = "/api/table-voice/presence?roomId=" + expectedRoom
                + (legacyVoice ? "&activity=1" : "&activity=1&spectator=1");
        api.voiceRequest(actor, presence, null, (response, error) -> {
            // A closed transport bumps voiceGeneration, so replies from before that are dropped
            // without touching voiceReading.
            if (generation != voiceGeneration) return;
            voiceReading = false;
            if (!mayReadVoice() || !room.equals(expectedRoom)) return;
            if (response != null && expectedRoom.equals(response.optString("roomId"))) {
                // The first presence reply for this room authorizes a watcher's voice and may
                // complete a microphone grant that was waiting.
                if (spectating && !spectatorVoiceAuthorized) {
                    spectatorVoiceAuthorized = true;
                    updateAudioControls();
                    finishGrant();
                    maintainVoice();
                }
                voiceDeniedUntil = 0;
                updateAudioControls();
                maintainVoice();
                JSONArray value = TableVoice.activity(response);
                voiceActivity = value == null ? new JSONArray() : value;
                paintVoice();
            } else if (error != null) {
                // 401 or 403 closes voice and disables the controls for 8 s, with a timer to check
                // again afterwards.
                if (error.status == 401 || error.status == 403) {
                    if (spectating) spectatorVoiceAuthorized = false;
                    stopVoice();
                    nextVoiceRead = voiceDeniedUntil = SystemClock.elapsedRealtime() + 8_000;
                    updateAudioControls();
                    ui.postDelayed(voiceTimer, 8_000);
                    return;
                }
                // A 400 switches once to the legacy query without the spectator flag and polls
                // again.
                if (error.status == 400 && !legacyVoice) { legacyVoice = true; voiceDirty = true; }
                voiceActivity = new JSONArray();
                paintVoice();
            }
            if (voiceDirty) { voiceDirty = false; voiceChanged(); }
        });
    }

    /**
     * Seated microphone taps go to the pause control or voice admission; a watcher's microphone
     * first needs the system permission. The speaker toggle is remembered for the seat when
     * seated.
     */
    private void toggleAudio(boolean microphoneButton) {
        if (!voiceCurrent()) return;
        if (microphoneButton) {
            if (!spectating && microphonePause != null) {
                microphonePause.tap();
                return;
            }
            if (!spectating) {
                requestSeatedAdmission();
                return;
            }
            if (!hasMicrophonePermission()) {
                if (!asking) {
                    asking = true;
                    permissionSeat = voiceContext();
                    // MainActivity's own permission flow reports back through permissionResult
                    // with a one-element result array, just as the system callback would.
                    if (activity instanceof MainActivity) {
                        ((MainActivity) activity).requestTableMicrophone(
                                () -> permissionResult(PERMISSION, new int[] {PackageManager.PERMISSION_GRANTED}),
                                () -> permissionResult(PERMISSION, new int[] {PackageManager.PERMISSION_DENIED}));
                        return;
                    }
                    activity.requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, PERMISSION);
                }
                return;
            }
            microphoneRequested = !microphoneRequested;
        } else {
            speakerRequested = !speakerRequested;
            if (!spectating) seatedSpeaker = speakerRequested;
        }
        // Clearing nextVoiceOpen lets an explicit toggle open the transport at once instead of
        // waiting out the 5 s reopen limit.
        nextVoiceOpen = 0;
        syncVoiceTransport();
    }

    private boolean hasMicrophonePermission() {
        return activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Records the occupancy prompted for so maintainVoice does not prompt again for the same seat;
     * the callback only continues if the seat is unchanged.
     */
    private void requestSeatedAdmission() {
        if (spectating || !(activity instanceof MainActivity) || !voiceCurrent()) return;
        String expected = admissionPromptedSeat = occupancy;
        ((MainActivity) activity).prepareTableVoice(() -> {
            if (expected.equals(occupancy)) maintainVoice();
        });
    }

    private TableVoicePause microphonePause;
    /**
     * For seated players with voice admission, creates and starts the microphone pause control
     * once; without admission it closes that control and prompts for admission once per occupancy.
     * It then syncs the transport.
     */
    private void maintainVoice() {
        if (!voiceCurrent()) return;
        if (!spectating && activity instanceof MainActivity) {
            MainActivity main = (MainActivity) activity;
            if (main.tableVoiceAdmitted()) {
                if (microphonePause == null) {
                    String expectedOccupancy = occupancy;
                    microphonePause = new TableVoicePause(activity, api, actor, room,
                            () -> voiceCurrent() && !spectating && expectedOccupancy.equals(occupancy)
                                    && main.tableVoiceAdmitted(),
                            armed -> { microphoneRequested = armed; syncVoiceTransport(); },
                            state -> { microphoneState = state; paintMicrophone(); });
                    microphonePause.start();
                }
            } else {
                closeMicrophonePause();
                if (!occupancy.equals(admissionPromptedSeat)) requestSeatedAdmission();
            }
        }
        syncVoiceTransport();
    }

    /**
     * Opens the voice transport only when the microphone or speaker is wanted, and at most every 5
     * s; seated players without admission have it closed. The transport view is a hidden 1x1 view
     * in the scene, and saved mutes are applied on creation.
     */
    private void syncVoiceTransport() {
        if (!voiceCurrent() || scene == null) return;
        if (!spectating && activity instanceof MainActivity && !((MainActivity) activity).tableVoiceAdmitted()) {
            if (transport != null) closeVoiceTransport();
            return;
        }
        boolean microphoneActive = microphoneRequested && hasMicrophonePermission();
        if (transport == null) {
            long now = SystemClock.elapsedRealtime();
            if (now < nextVoiceOpen || !microphoneActive && !speakerRequested) return;
            nextVoiceOpen = now + 5_000;
            String expectedContext = voiceContext();
            try {
                transport = new TableVoice(activity, api, room, actor, actor, seat,
                        () -> voiceCurrent() && expectedContext.equals(voiceContext()),
                        this::closeVoiceTransport,
                        (capture, incoming) -> {
                            usingMicrophone = capture; paintMicrophone();
                            listening = incoming; speaker.setActive(incoming); paintVoice();
                        }, value -> { voiceActivity = value; paintVoice(); },
                        message -> { if (TableVoice.noticeStatus(message)) notice.accept(message); });
                transport.setEventConnection(socketLive);
                transport.view().setAlpha(0f);
                transport.view().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                scene.addView(transport.view(), new FrameLayout.LayoutParams(1, 1, Gravity.TOP | Gravity.END));
                for (String mutedOccupancy : muted) transport.setOccupancyMuted(mutedOccupancy, true);
            } catch (RuntimeException error) {
                // Any RuntimeException while building the transport closes it and tells the user;
                // voice stays off until the next attempt.
                closeVoiceTransport();
                notice.accept("Android no pudo abrir la voz.");
                return;
            }
        }
        transport.setMicrophone(microphoneActive);
        transport.setSpeaker(speakerRequested);
    }

    boolean requestingPermission() { return asking; }

    /**
     * Handles permission results: another code goes to the open transport's own permission flow;
     * this class's code clears the request and grants the microphone only to a watcher whose voice
     * context has not changed since asking.
     */
    boolean permissionResult(int request, int[] result) {
        boolean granted = result.length == 1 && result[0] == PackageManager.PERMISSION_GRANTED;
        if (request == 6401 && transport != null) {
            transport.finishPermission(granted);
            return true;
        }
        if (request != PERMISSION) return false;
        asking = false;
        grant = spectating
                && granted && !permissionSeat.isEmpty() && permissionSeat.equals(voiceContext());
        permissionSeat = "";
        if (!granted) notice.accept("Permite el micrófono para hablar. La bocina sigue disponible.");
        finishGrant();
        return true;
    }

    private boolean grant;
    /**
     * Applies a pending watcher microphone grant once voice is usable; it may run later from
     * consume or the presence reply.
     */
    private void finishGrant() {
        if (grant && spectating && voiceCurrent()) {
            grant = false;
            microphoneRequested = true;
            syncVoiceTransport();
        }
    }

    /**
     * Toggles the mute of another occupancy (never one's own), saves the whole set for this actor
     * and room, and applies it to the open transport.
     */
    @Override public void mute(String occupancy) {
        if (!active() || !ClubProfilePolicy.uuid(occupancy) || occupancy.equals(this.occupancy)) return;
        boolean muting = !muted.contains(occupancy);
        if (muting) muted.add(occupancy); else muted.remove(occupancy);
        preferences.edit().putStringSet(muteKey(), new HashSet<>(muted)).apply();
        if (transport != null) transport.setOccupancyMuted(occupancy, muting);
        paintVoice();
    }

    /**
     * Mutes are stored per actor and room, so a different table starts with its own set.
     */
    private String muteKey() { return "muted-seat:" + actor + ":" + room; }

    /**
     * Paints voice activity in the preview and shows the spectator button only when a spectator
     * participant exists and voice is usable.
     */
    private void paintVoice() {
        if (preview != null) preview.setVoiceActivity(voiceActivity, listening, new HashSet<>(muted));
        JSONObject participant = TableVoice.spectatorParticipant(voiceActivity);
        spectator.setVisibility(participant == null || !voiceCurrent() ? View.GONE : View.VISIBLE);
        if (participant != null) TableVoice.paintParticipant(spectator, listening,
                muted.contains(participant.optString("seatOccupancyId")),
                participant.optBoolean("speaking"), participant.optString("username", "Unión"));
    }

    /**
     * Returning to the foreground resyncs a known room or restarts the lobby lookup if nothing is
     * loading, then rechecks voice.
     */
    void resumed() {
        foreground = true;
        if (!room.isEmpty()) changed();
        else if (!loading) start();
        voiceChanged();
        scheduleFallback();
    }

    /**
     * Going to the background cancels receipt reads, closes the stream, clears voice confirmation
     * and authorization, cancels every timer and stops voice.
     */
    void paused() {
        foreground = false;
        receiptReadTicket++;
        receiptProbed = false;
        receiptReading = false;
        if (preview != null) preview.suspendMoneyMotion();
        closeTableStream();
        voiceConfirmedAt = 0; voiceDeniedUntil = 0;
        spectatorVoiceAuthorized = false;
        showSeatPicker();
        ui.removeCallbacksAndMessages(null);
        stopVoice();
    }

    private void stopVoice() {
        closeMicrophonePause();
        closeVoiceTransport();
    }

    /**
     * Closes the microphone pause control and clears the microphone request; the button is
     * repainted only if it was showing a pause state.
     */
    private void closeMicrophonePause() {
        TableVoicePause pause = microphonePause;
        microphonePause = null;
        if (pause != null) pause.close();
        boolean changedState = microphoneState != null;
        microphoneState = null;
        microphoneRequested = false;
        if (changedState) paintMicrophone();
    }

    private void paintMicrophone() {
        mic.setActive(usingMicrophone);
        mic.setCountdown(microphoneState == null ? "" : microphoneState.countdown());
        if (microphoneState != null) mic.setContentDescription(microphoneState.description());
    }

    /**
     * Closes the transport and resets the poll state; bumping voiceGeneration makes presence
     * replies in flight stale.
     */
    private void closeVoiceTransport() {
        voiceGeneration++;
        listening = false;
        voiceDirty = false;
        voiceReading = false;
        nextVoiceRead = 0;
        ui.removeCallbacks(voiceTimer);
        if (transport != null) {
            TableVoice closing = transport;
            transport = null;
            closing.close();
        }
        usingMicrophone = false; paintMicrophone(); speaker.setActive(false);
        voiceActivity = new JSONArray(); paintVoice();
    }

    /**
     * Computes the earliest due time among the receipt probe, an announced-version read, a normal
     * read while the stream is down, and an expired-turn check, and posts one fallback for it. For
     * example now 10000, nextFallbackRead 10300 and readAllowedAt 11000 give a delay of 1000 ms.
     */
    private void scheduleFallback() {
        ui.removeCallbacks(fallback);
        if (!active() || !foreground || room.isEmpty() || loading) return;
        long now = SystemClock.elapsedRealtime();
        long at = Long.MAX_VALUE;
        if (confirmedMoveVersion > 0 && !receiptReading) {
            if (!receiptProbed || !reading) at = DominoRecoveryPolicy.receiptProbeAt(
                    confirmedMoveProbeAt, readThrottleUntil, readAllowedAt, receiptProbed);
        }
        if (canReadWatchedVersion()) at = Math.min(at, Math.max(now, readThrottleUntil));
        if (!reading && !receiptReading && !tableStreamReady && !tableStreamConnecting) {
            long normalAt = nextFallbackRead == 0 ? now : nextFallbackRead;
            // A pending next-hand probe can pull the normal read forward to 140 ms after the
            // expected next hand.
            long turnAt = nextHandProbeAt > 0 && nextHandProbeAt >= now
                    ? Math.min(normalAt, nextHandProbeAt + 140) : normalAt;
            at = Math.min(at, Math.max(normalReadAllowedAt(), turnAt));
        }
        if (canCheckExpiredTurn() && expiredTurn.dueAt() != Long.MAX_VALUE) {
            at = Math.min(at, Math.max(normalReadAllowedAt(), expiredTurn.dueAt()));
        }
        if (at == Long.MAX_VALUE) return;
        ui.postDelayed(fallback, Math.max(0, at - now));
    }

    /**
     * Expired-turn reads run only while the stream is ready and no write or read is in flight.
     */
    private boolean canCheckExpiredTurn() {
        return tableStreamReady && !tableStreamConnecting && !writing && !reading && !receiptReading;
    }

    private boolean canReadWatchedVersion() {
        return tableStreamReady && !tableStreamConnecting && !checkingAdmission && !exiting
                && !reading && !receiptReading && versionWatch.pending(version) > 0;
    }

    /**
     * Runs the first due task in priority order: announced-version recovery, then the move receipt
     * (probe first, then full reads at backoff intervals), then a normal read while the stream is
     * down, then an expired-turn read. It always reschedules afterwards.
     */
    private void fallback() {
        if (!active() || !foreground || loading) return;
        long now = SystemClock.elapsedRealtime();
        if (canReadWatchedVersion() && now >= readThrottleUntil) {
            readFastRecovery();
        } else if (confirmedMoveVersion > 0 && !receiptReading && now >= confirmedMoveProbeAt
                && now >= readThrottleUntil) {
            if (!receiptProbed) readFastRecovery();
            else if (!reading && now >= normalReadAllowedAt()) {
                confirmedMoveProbeAt = now + DominoRecoveryPolicy.fullReadDelay(
                        phase, readFailures, networkAvailable);
                readTable(false);
            }
        } else if (!reading && !receiptReading && !tableStreamReady && !tableStreamConnecting
                && now >= normalReadAllowedAt()) {
            if (nextHandProbeAt <= now) nextHandProbeAt = 0;
            readTable(false);
        } else if (canCheckExpiredTurn() && now >= normalReadAllowedAt()
                && now >= expiredTurn.dueAt()) {
            // Up to 500 ms of random delay is added to the next expired-turn check.
            expiredTurn.checked(now, ThreadLocalRandom.current().nextLong(500));
            readTable(true);
        }
        scheduleFallback();
    }

    /**
     * Back or exit: watchers, seatless users, and anyone who cannot stand now or already has a
     * stand scheduled just close. Without stand support the seat is left directly; otherwise a
     * stand after the hand is sent, and the session closes when its receipt arrives.
     */
    void requestExit() {
        if (!active()) return;
        if (spectating || occupancy.isEmpty()) { dismiss.run(); return; }
        if (!canSubmitStand(occupancy)) {
            dismiss.run();
            return;
        }
        if (standScheduled()) {
            dismiss.run();
            return;
        }
        if (!standSupported()) {
            exitConfirmed();
            return;
        }
        JSONObject body = request("roomId", room, "version", version,
                "seatOccupancyId", occupancy, "timing", "afterHand");
        backStandRequest = body.optString("requestId");
        submit("stand", version, body);
    }

    private boolean standSupported() { return currentTable != null && currentTable.optBoolean("standSupported"); }

    /**
     * The stand button appears for a seated UUID occupancy when the table supports stands or is
     * waiting or finished.
     */
    private boolean standControlVisible() {
        return !spectating && currentTable != null && ClubProfilePolicy.uuid(occupancy)
                && (standSupported() || phase.equals("waiting") || phase.equals("finished"));
    }

    private boolean standScheduled() {
        JSONObject player = ownSeatPlayer(currentTable);
        return player != null && player.optBoolean("standAfterHand");
    }

    /**
     * True only during play when this player is in the hand, not waiting for the next round.
     */
    private boolean playingCurrentHand() {
        JSONObject player = ownSeatPlayer(currentTable);
        return phase.equals("playing") && player != null && !player.optBoolean("waitingForNextRound");
    }

    /**
     * Stand actions need the same occupancy as when they were offered and no exit, write, stand
     * request or loading in progress.
     */
    private boolean canSubmitStand(String actionOccupancy) {
        return active() && foreground && standControlVisible() && actionOccupancy.equals(occupancy)
                && !exiting && !writing && !standSubmitting && !loading;
    }

    private void paintStandButton() {
        boolean visible = standControlVisible();
        stand.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) stand.render(playingCurrentHand(), standScheduled(),
                canSubmitStand(occupancy));
    }

    /**
     * Captures whether a hand was running and its round, and on confirmation refuses if a
     * different hand has started since the dialog opened.
     */
    private void confirmStandNow(String seated) {
        boolean playing = playingCurrentHand(); int roundNumber = currentTable.optInt("roundNumber");
        String warning = playing
                ? "Pierdes la apuesta de esta mano y dejas el asiento. Las fichas que queden en la mesa volverán a tu saldo de juego."
                : "Las fichas que queden en la mesa volverán a tu saldo de juego.";
        showStandDialog(new AlertDialog.Builder(activity)
                .setTitle("Levantarme ahora").setMessage(warning)
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Levantarme", (value, which) -> {
                    if (!canSubmitStand(seated)) return;
                    if (playingCurrentHand()
                            && (!playing
                            || currentTable.optInt("roundNumber") != roundNumber)) {
                        notice.accept("Empezó otra mano. Revisa la mesa antes de levantarte.");
                        return;
                    }
                    if (standSupported()) submitStand("now"); else exitConfirmed();
                }).create());
    }

    private void showStandDialog(AlertDialog dialog) {
        exitDialog = dialog;
        dialog.setOnDismissListener(value -> {
            if (exitDialog == dialog) exitDialog = null;
        });
        NativeActionSheet.showImmersive(dialog);
    }

    private void submitStand(String timing) {
        submit("stand", version, request("roomId", room,
                "version", version, "seatOccupancyId", occupancy, "timing", timing));
    }

    /**
     * Leaves the seat with voice stopped; success clears the saved recovery seat and closes, while
     * an error reports it and resyncs.
     */
    private void exitConfirmed() {
        if (!active() || exiting) return;
        exiting = true;
        paintStandButton();
        stopVoice();
        leave(room, version, occupancy, error -> {
            if (!active()) return;
            exiting = false;
            if (error != null) {
                paintStandButton();
                notice.accept(error.getMessage());
                changed();
                return;
            }
            recovery.clear();
            occupancy = "";
            room = "";
            dismiss.run();
        });
    }

    /**
     * Idempotent teardown: stream, dialogs, timers and voice; after this active() is false and
     * callbacks stop.
     */
    void close() {
        if (closed) return;
        closed = true;
        closeTableStream();
        if (exitDialog != null) exitDialog.dismiss();
        if (rematchDialog != null) rematchDialog.dismiss();
        if (seatDialog != null) seatDialog.dismiss();
        if (seatList != null) seatList.dismiss();
        ui.removeCallbacksAndMessages(null);
        stopVoice();
    }

    /**
     * Leaves a seat; ids that are not UUIDs or a version below 1 complete at once with no request.
     * A 409 re-reads the table: already unseated counts as success, a hand in play keeps the
     * error, and the same occupancy at a newer version retries once with that version.
     */
    private void leave(String targetRoom, long targetVersion, String targetOccupancy,
                       Consumer<NativeApi.ApiError> done) {
        if (!ClubProfilePolicy.uuid(targetRoom) || targetVersion < 1
                || !ClubProfilePolicy.uuid(targetOccupancy)) {
            done.accept(null); return;
        }
        JSONObject body = stakesSupported
                ? request("roomId", targetRoom, "version", targetVersion, "seatOccupancyId", targetOccupancy)
                : request("roomId", targetRoom, "version", targetVersion);
        sendLeave(body, true, error -> {
            if (error == null || error.status != 409) { done.accept(error); return; }
            api.dominoRequest(actor, ROUTE + "table?roomId=" + targetRoom, null, (response, read) -> {
                JSONObject current = response == null ? null : response.optJSONObject("table");
                if (read != null || current == null || !targetRoom.equals(current.optString("id"))) {
                    done.accept(error); return;
                }
                String latestOccupancy = seatOccupancy(current);
                if (latestOccupancy.isEmpty()) { done.accept(null); return; }
                if ("playing".equals(current.optString("phase"))) { done.accept(error); return; }
                long latest = current.optLong("version");
                if (!targetOccupancy.equals(latestOccupancy) || latest <= targetVersion) {
                    done.accept(error);
                    return;
                }
                JSONObject retry = stakesSupported
                        ? request("roomId", targetRoom, "version", latest, "seatOccupancyId", targetOccupancy)
                        : request("roomId", targetRoom, "version", latest);
                sendLeave(retry, true, done);
            });
        });
    }

    /**
     * Retries once with the same body (and requestId) when the outcome is unknown; every other
     * result goes to done.
     */
    private void sendLeave(JSONObject body, boolean allowRetry, Consumer<NativeApi.ApiError> done) {
        api.dominoRequest(actor, ROUTE + "leave", body, (response, error) -> {
            if (!allowRetry || !ambiguous(error)) { done.accept(error); return; }
            sendLeave(body, false, done);
        });
    }

    private void failOpen(String message) {
        notice.accept(message);
        dismiss.run();
    }

    /**
     * True while this session is neither closed nor replaced according to the host's check.
     */
    private boolean active() {
        return !closed && current.getAsBoolean();
    }

    /**
     * Every request body gets a fresh random requestId; retries reuse the body, so the server sees
     * the same id, and submit matches receipts against it.
     */
    private static JSONObject request(Object... values) {
        JSONObject body = payload(values);
        try { return body.put("requestId", UUID.randomUUID().toString()); }
        catch (JSONException error) { throw new IllegalStateException(error); }
    }

    /**
     * Builds a JSON object from alternating key and value arguments; keys must be Strings, and a
     * JSON error becomes an IllegalArgumentException.
     */
    private static JSONObject payload(Object... values) {
        JSONObject body = new JSONObject();
        try {
            for (int index = 0; index < values.length; index += 2) body.put((String) values[index], values[index + 1]);
            return body;
        } catch (JSONException error) {
            throw new IllegalArgumentException(error);
        }
    }
}
