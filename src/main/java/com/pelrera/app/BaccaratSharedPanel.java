/*
 * Runs a shared Baccarat feature in two parts: a lobby list of tables and a full-screen dialog for
 * one table, which covers seating, wager entry, voice chat and the management forms. ensureStream
 * opens one NativeApi table stream for the current club and room. Each frame is parsed into a
 * BaccaratSharedProjection whose rooms feed renderLobby and whose table becomes the scene that
 * renderTable, the board and the voice code read. Writes go through mutate or baccaratRequest with
 * writing set, and a receipt's version becomes awaitVersion, so controls stay disabled until a
 * frame at least that new arrives. A streamTicket counter discards callbacks from closed streams,
 * and active(), foreground and showing() are re-checked in the asynchronous callbacks.
 */
package com.pelrera.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The panel keeps all its state in plain unsynchronized fields, and its own timer work is posted
 * through a Handler bound to the main looper. It is built once per Activity; view() returns the
 * lobby layout, and the table dialog is created and dismissed on demand within the same instance.
 */
final class BaccaratSharedPanel {
    /**
     * Hook used by takeSeat when the Activity is not a MainActivity. The implementation gets the
     * table id and a supplier that says whether the seat attempt is still valid. It then either
     * calls consume with an admission token, which is forwarded to sendSeat, or calls reject with
     * a message, which is shown through showStatus.
     */
    interface SeatAdmission {
        void prepare(
                String table,
                BooleanSupplier open,
                Consumer<String> consume,
                Consumer<String> reject
        );
    }

    /**
     * Snapshot taken when a wager touch goes down: the scene, action, range and chip rate in force
     * at that moment, plus the pointer id. Later events are checked against this snapshot, so a
     * gesture that began under one quote cannot send an amount after the table has moved on.
     */
    static final class WagerTouch {
        final BaccaratSharedScene quote;
        final BaccaratSharedScene.Action action;
        final BaccaratSharedScene.Range range;
        final ChipDisplay.Rate rate;
        /**
         * Pointer id that owns the gesture; -1 means the gesture has ended or been cancelled.
         */
        private int pointer;

        WagerTouch(
                BaccaratSharedScene quote,
                BaccaratSharedScene.Action action,
                BaccaratSharedScene.Range range,
                ChipDisplay.Rate rate,
                int pointer
        ) {
            this.quote = quote;
            this.action = action;
            this.range = range;
            this.rate = rate;
            this.pointer = pointer;
        }

        /**
         * A negative pointer never matches, so once cancel() has run no event can claim the
         * gesture again, even an event whose pointer id happens to be 0.
         */
        boolean owns(int identity) {
            return pointer >= 0 && pointer == identity;
        }

        /**
         * Ownership is read before cancel() clears it. A first ACTION_UP for the owning pointer
         * therefore returns true, and any repeat returns false.
         */
        boolean release(int identity) {
            boolean matches = owns(identity);
            cancel();
            return matches;
        }

        void cancel() {
            pointer = -1;
        }

        /**
         * Valid only if four things hold. amountContext must accept the quoted and current scenes
         * under both rates. It must still be this client's turn. The seat must hold the same
         * occupancy id. The turn deadline must not have passed, and a deadlineAt of 0 or less
         * counts as no deadline. Finally, the range for the action must be unchanged.
         */
        boolean current(
                BaccaratSharedScene table,
                ChipDisplay.Rate currentRate,
                long serverNow
        ) {
            if (!BaccaratSharedProjection.amountContext(
                    quote,
                    table,
                    rate,
                    currentRate,
                    action
            ) || table.turnSeat != table.yourSeat
                    || !quote.players.get(quote.yourSeat).occupancyId.equals(
                    table.players.get(table.yourSeat).occupancyId)
                    || table.deadlineAt > 0 && serverNow >= table.deadlineAt) {
                return false;
            }
            // OFFER checks the bank-offer limits and every other action checks the cover limits.
            // Example: the quote range is 100–500 and the table now reports 100–400, so this
            // returns false and the touch is dropped.
            BaccaratSharedScene.Range current = action == BaccaratSharedScene.Action.OFFER
                    ? table.limits.bankOffer : table.limits.cover;
            return current != null
                    && current.min == range.min
                    && current.max == range.max;
        }
    }

    /**
     * Largest height of the vertical raise track in dp; positionWagerControls may shrink it to fit
     * the stage.
     */
    private static final int WAGER_TRACK_DP = 166;
    /**
     * Diameter of the chip thumb in dp; half of it is used as the SeekBar thumb offset so the chip
     * centres on the ends of the track.
     */
    private static final int WAGER_THUMB_DP = 32;

    private final Activity activity;
    private final NativeApi api;
    private final String actor;
    private final BooleanSupplier current;
    private final boolean dark;
    private final Runnable onClose;
    private final AppPalette colors;
    /**
     * Single main-looper handler shared by the status pulse, the returning-seat check and nothing
     * else. close() clears every message on it.
     */
    private final Handler clock = new Handler(Looper.getMainLooper());
    /**
     * Runnable that tick() reposts every 250 ms while the dialog shows, so the countdown text and
     * the board animation stay current between frames.
     */
    private final Runnable pulse = this::tick;
    /**
     * Lobby rows keyed by table id. A row survives across frames so that its expanded state and
     * its views are reused. renderLobby removes rows whose table is no longer visible.
     */
    private final LinkedHashMap<String, Row> rows = new LinkedHashMap<>();
    private final SeatProfilePhotos.Cache photoCache = new SeatProfilePhotos.Cache();
    private final NativeTableSound sound = new NativeTableSound();
    /**
     * Occupancy ids of players whose audio this user muted. syncVoice loads them from
     * SharedPreferences per room, togglePlayerSpeaker saves them, and closeVoice empties the
     * in-memory copy only.
     */
    private final HashSet<String> mutedPlayers = new HashSet<>();

    private ClubLobbyTheme lobbyTheme;
    private SeatAdmission admission;
    private Dialog dialog;
    private BaccaratSharedView board;
    private LinearLayout wagerControls;
    private Button wagerConfirm;
    private EditText wagerAmount;
    private SeekBar wagerSlider;
    private FrameLayout wagerTrack;
    private TextView coverRemaining;
    private LinearLayout wagerChoices;
    private LinearLayout actions;
    private TableStandButton stand;
    private TextView tableStatus;
    private TextView nextHandBadge;
    private TableAudioButton mic;
    private TableAudioButton speaker;
    private SeatProfilePhotos photos;
    private FrameLayout voiceHost;
    private FrameLayout playerSpeakerHost;
    private TableVoice voice;

    private boolean management;
    private boolean lobbyCompact;
    private boolean inGameOnly;
    private boolean hideFull;
    private String query = "";
    private String club = "";
    private String room = "";

    /**
     * The open table stream, or null. Its callbacks compare the ticket they captured with
     * streamTicket, and stopStream increments the counter, so frames from a replaced stream are
     * ignored.
     */
    private NativeApi.TableStream stream;
    private long streamTicket;
    /**
     * True only after a frame has been parsed successfully. Failures, parse errors and stopStream
     * reset it, and actionable() requires it.
     */
    private boolean connected;
    private boolean foreground = true;
    private BaccaratSharedProjection projection;
    private BaccaratSharedScene scene;
    private JSONObject rawRoom;
    private String lobbyNotice = "";
    private Runnable onLobbyChanged = () -> {};
    private LobbyTableOrder tableOrder;
    /**
     * No-op until setTableMove supplies the real commit. The LobbyTableOrder lambda reads this
     * field at each move, so a later setTableMove still takes effect.
     */
    private LobbyTableOrder.Commit lobbyMove = (kind, order, table, anchor, placeAfter, version) -> {};
    /**
     * writing is true while one request made by this panel is in flight, and joining is true while
     * the play-rules panel is open. Either one makes actionable() false, which disables every
     * control.
     */
    private boolean writing;
    private boolean joining;
    private String operationError = "";
    /**
     * Room id and occupancy id recorded by collectAndPrepareOffer. resolvePreparedOffer clears
     * them once the offer step becomes available, or when the seat or room changes.
     */
    private String preparedOfferRoom = "";
    private String preparedOfferSeat = "";
    /**
     * Occupancy id expected after resumeOwnSeat. A frame whose own seat does not carry this id
     * closes the dialog rather than showing someone else's seat.
     */
    private String returnOccupancy = "";

    private TextView section;
    private LinearLayout lobby;
    private TextView lobbyStatus;
    private Button lobbyRetry;
    private LinearLayout list;
    /**
     * Signature of the last rebuilt action bar. renderTable rebuilds the buttons only when a newly
     * computed signature differs, and otherwise just updates their enabled state.
     */
    private String actionKey = "";
    /**
     * elapsedRealtime at the last accepted frame. It is paired with the clock at tick time to
     * project server time for captions and deadlines.
     */
    private long received;
    private boolean usingMicrophone;
    private boolean listening;
    private TableVoicePause microphonePause;
    private TableVoicePause.State microphoneState;
    private boolean wantSpeaker;
    private boolean voiceEventConnection;
    private String voiceStatus = "";
    private String voiceIdentity = "";
    private String voicePreferenceIdentity = "";
    private String admissionPromptedVoice = "";
    private boolean observerPermissionRequested;
    private String observerMicrophoneIntent = "";
    private JSONArray playerVoice = new JSONArray();
    private final LinkedHashMap<String, TableAudioButton> playerSpeakers =
            new LinkedHashMap<>();
    /**
     * Minimum scene version that controls wait for. It is 0 when nothing is awaited and is set
     * from each receipt, and fresh in renderTable means scene.version has reached it.
     */
    private long awaitVersion;
    /**
     * Set around programmatic dismissals so the dialog's dismiss listener skips its full reset
     * (clearing the room, reopening the lobby stream, onClose).
     */
    private boolean changingDialog;
    private boolean disposed;
    /**
     * cancelStandOnReturn asks confirmReturningSeat to withdraw a pending stand-after-hand once
     * the returned seat is confirmed. exitAfterReceipt closes the dialog when a stand receipt
     * arrives.
     */
    private boolean cancelStandOnReturn;
    private boolean exitAfterReceipt;

    /**
     * The sound preference "gameSound" is read from the Activity's private preferences and
     * defaults to on. resumed() reads it again, so a change made elsewhere applies on the next
     * resume.
     */
    BaccaratSharedPanel(
            Activity activity,
            NativeApi api,
            String actor,
            BooleanSupplier current,
            boolean dark,
            Runnable onClose
    ) {
        this.activity = activity;
        this.api = api;
        this.actor = actor;
        this.current = current;
        this.dark = dark;
        this.onClose = onClose;
        colors = AppPalette.of(dark);
        lobbyTheme = new ClubLobbyTheme(activity, dark);
        sound.attach(activity);
        sound.enable(activity.getPreferences(
                Context.MODE_PRIVATE
        ).getBoolean("gameSound", true));
    }

    /**
     * Returns early when the value is unchanged. Otherwise it relabels the section header if the
     * lobby exists and re-renders, because row buttons and dragging depend on management.
     */
    void setManagement(boolean enabled) {
        if (management == enabled) return;
        management = enabled;
        if (section != null) {
            section.setText(enabled
                    ? "Mesas de la Unión · Bacará"
                    : "Mesas de jugadores");
        }
        renderLobby();
    }

    void setSeatAdmission(SeatAdmission value) {
        admission = value;
    }

    /**
     * Rows capture the theme and the compact flag when they are constructed: the heading style and
     * the preview height both come from them. All cached rows are therefore discarded and rebuilt
     * from the current projection.
     */
    void setLobbyPresentation(ClubLobbyTheme theme, boolean compact) {
        if (theme == null || lobbyTheme == theme && lobbyCompact == compact) return;

        lobbyTheme = theme;
        lobbyCompact = compact;
        rows.clear();
        if (list != null) list.removeAllViews();
        renderLobby();
    }

    void setTableMove(LobbyTableOrder.Commit value) {
        lobbyMove = value;
    }

    /**
     * Returns -1 before the first frame. "permanent" selects the permanent order version, and any
     * other string selects the temporary one. renderLobby makes a row draggable only when this is
     * 0 or more.
     */
    long orderVersion(String lifetime) {
        return projection == null
                ? -1L
                : "permanent".equals(lifetime)
                ? projection.permanentOrder
                : projection.temporaryOrder;
    }

    /**
     * Unlike refresh(), this drops a working stream and opens a new one, so the next frame
     * reflects the server's current catalogue.
     */
    void refreshCatalogue() {
        if (!active() || !foreground) return;

        stopStream();
        ensureStream();
    }

    void setOnLobbyChanged(Runnable callback) {
        onLobbyChanged = callback == null ? () -> {} : callback;
    }

    View view(String selectedClub) {
        if (!selectedClub.isEmpty()
                && !"@management".equals(selectedClub)
                && !ClubProfilePolicy.uuid(selectedClub)) {
            throw new IllegalArgumentException("Invalid selected club");
        }
        if (!club.equals(selectedClub)) {
            closeInformation();
            club = selectedClub;
            projection = null;
            lastResult = null;
            lastResultClub = "";
            rows.clear();
            if (list != null) list.removeAllViews();
            room = "";
            stopStream();
        }
        // Showing the lobby puts the panel in the foreground again. If the layout was built
        // before, it is reused and only the stream is ensured.
        foreground = true;
        if (lobby != null) {
            ensureStream();
            return lobby;
        }

        lobby = new LinearLayout(activity);
        lobby.setOrientation(LinearLayout.VERTICAL);

        lobbyStatus = text("Conectando con las mesas de Bacará…", 12, false);
        lobby.addView(lobbyStatus);

        lobbyRetry = button("Reintentar el mismo envío", this::retryOriginal);
        lobbyRetry.setVisibility(View.GONE);
        lobby.addView(lobbyRetry);

        list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);

        section = text(management
                ? "Mesas de la Unión · Bacará"
                : "Mesas de jugadores", 12, false);
        section.setPadding(dp(8), dp(5), 0, dp(4));
        lobby.addView(section);

        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        lobbyTheme.styleTableScroll(scroll);
        // Dragging is allowed only in management mode while actionable. The commit callback reads
        // lobbyMove each time, and renderLobby is passed so the list can redraw after a move
        // settles.
        tableOrder = new LobbyTableOrder(
                scroll,
                list,
                lobbyTheme.accent,
                () -> management && actionable(),
                (data, order, version, anchor, after, receivedRevision) ->
                        lobbyMove.move(data, order, version, anchor, after, receivedRevision),
                this::renderLobby
        );
        scroll.addView(list, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        ));

        lobby.addView(scroll, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1f
        ));

        ensureStream();
        return lobby;
    }

    /**
     * Reopens the stream only if none exists, it stopped running, or no frame has been accepted
     * yet. A healthy stream is left alone.
     */
    void refresh() {
        if (!active() || !foreground) return;

        if (stream == null || !stream.running() || !connected) {
            ensureStream();
        }
    }

    /**
     * The search is trimmed and lowercased with Locale.ROOT, and a null search becomes empty.
     * renderLobby then matches it as a substring of each table name, also lowercased with
     * Locale.ROOT.
     */
    void filters(boolean activeOnly, boolean withoutFullTables, String search) {
        inGameOnly = activeOnly;
        hideFull = withoutFullTables;
        query = search == null ? "" : search.trim().toLowerCase(Locale.ROOT);
        renderLobby();
    }

    /**
     * Management mode checks the manage permission and player mode checks the create permission.
     * Both also need an actionable panel, so creation is blocked while a request is pending.
     */
    boolean canCreate() {
        return projection != null
                && (management
                ? projection.canManage
                : projection.canCreate)
                && actionable();
    }

    /**
     * Returns -1 before any frame has arrived, and otherwise the number of rooms with at least one
     * seated player. Example: seated counts 0, 3, 1 give 2.
     */
    int occupiedTableCount() {
        if (projection == null) return -1;

        int occupied = 0;
        for (BaccaratSharedProjection.Room table : projection.rooms) {
            if (table.seated > 0) occupied++;
        }
        return occupied;
    }

    boolean showing() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * A negative yourSeat means the user has no seat at the shown table, so an open dialog with
     * such a scene counts as watching.
     */
    boolean isObserving() {
        return showing() && scene != null && scene.yourSeat < 0;
    }

    boolean isObserving(String table) {
        return isObserving() && room.equals(table);
    }

    void seatingChanged() {
        if (showing()) renderTable();
        renderLobby();
    }

    private boolean automaticSeating() {
        return activity instanceof MainActivity
                && ((MainActivity) activity).automaticSeating();
    }

    private boolean tablePlayAllowed() {
        return !management
                && (!(activity instanceof MainActivity)
                || ((MainActivity) activity).tablePlayAllowed());
    }

    /**
     * The raw room JSON from the last frame, offered to callers only while the dialog is open.
     */
    JSONObject locationTable() {
        return showing() ? rawRoom : null;
    }

    String ownRoom() {
        return scene == null || scene.yourSeat < 0 ? "" : scene.id;
    }

    long seatServerNow() {
        return scene == null || scene.yourSeat < 0 ? -1L : scene.serverNow;
    }

    String ownOccupancy() {
        return scene == null || scene.yourSeat < 0
                ? ""
                : scene.players.get(scene.yourSeat).occupancyId;
    }

    /**
     * Resumes a seat the user already holds at target, without asking to cancel a pending stand.
     */
    boolean resumeOwnSeat(String target, String occupancy) {
        return resumeOwnSeat(target, occupancy, false);
    }

    /**
     * Refuses unless both ids are UUIDs, the panel is in the foreground, and no table dialog is
     * open. awaitVersion is reset to 0 so the first frame counts as fresh. The frame handler then
     * checks that the returned seat carries occupancy before showing it.
     */
    boolean resumeOwnSeat(String target, String occupancy, boolean standAfterHand) {
        if (!active()
                || !foreground
                || !ClubProfilePolicy.uuid(target)
                || !ClubProfilePolicy.uuid(occupancy)
                || showing()) {
            return false;
        }
        clearPreparedOffer();
        exitAfterReceipt = false;
        returnOccupancy = occupancy;
        cancelStandOnReturn = standAfterHand;
        room = target;
        scene = null;
        rawRoom = null;
        awaitVersion = 0L;
        stopStream();
        openDialog();
        ensureStream();
        return true;
    }

    /**
     * Reads and clears the return request once, so only the first frame after a resume can trigger
     * it. Nothing is sent unless a stand-after-hand cancel was asked for and an occupancy was
     * recorded.
     */
    private void confirmReturningSeat() {
        String returningTable = room;
        String returnedOccupancy = returnOccupancy;
        returnOccupancy = "";
        boolean stillRequested = cancelStandOnReturn;
        cancelStandOnReturn = false;
        if (!stillRequested || returnedOccupancy.isEmpty()) return;

        // Posted so that the check runs after the current frame handler has finished rendering. It
        // then re-verifies that the same room and occupancy are still shown and that the panel is
        // actionable.
        clock.post(() -> {
            if (!actionable()
                    || !showing()
                    || !returningTable.equals(ownRoom())
                    || !returnedOccupancy.equals(ownOccupancy())) {
                return;
            }
            BaccaratSharedScene.Player seat = scene.players.get(scene.yourSeat);
            // Withdraws the stand only when the seat is still marked to leave after the hand and
            // the server allows LEAVE. Otherwise the request would be refused or would have no
            // effect.
            if (!seat.exitAfterHand
                    || !scene.allows(BaccaratSharedScene.Action.LEAVE)) return;
            try {
                mutate("stand", command().put("standAfterHand", false));
            } catch (JSONException location) {
                // put with literal keys and JSON-safe values is not expected to throw, so a
                // JSONException here is treated as a programming error.
                throw new AssertionError(location);
            }
        });
    }

    /**
     * Re-applies full-screen window bounds after a window change and makes the board measure and
     * draw again.
     */
    void resizeForWindow() {
        if (!showing() || dialog.getWindow() == null) return;

        dialog.getWindow().setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT
        );
        board.requestLayout();
        board.invalidate();
    }

    /**
     * The lobby and the table re-render so that amounts are redrawn in the newly selected
     * currency.
     */
    void currencyChanged() {
        renderLobby();
        if (scene != null) {
            renderTable();
            board.invalidate();
        }
    }

    void setVoiceEventConnection(boolean value) {
        voiceEventConnection = value;
        if (voice != null) voice.setEventConnection(value);
    }

    void voiceChanged() {
        if (!active() || !foreground || !showing()) return;

        if (voice != null) voice.signalChanged();
        if (microphonePause != null) microphonePause.refresh();
    }

    /**
     * Only the controlling bank seat and the point seat get photos. The bank seat is used when
     * set, and the incumbent bank seat otherwise. Example: bankSeat -1, incumbentBankSeat 2,
     * pointSeat 4 sends the player objects at indexes 2 and 4. A point seat equal to the
     * controller is not added twice.
     */
    void refreshSeatPhotos(boolean force) {
        if (photos == null || rawRoom == null || scene == null) return;
        if (!active() || !foreground || !showing()) return;

        JSONArray players = rawRoom.optJSONArray("players");
        if (players == null) return;

        JSONArray owner = new JSONArray();
        int controllingSeat = scene.bankSeat >= 0
                ? scene.bankSeat
                : scene.incumbentBankSeat;
        if (controllingSeat >= 0) {
            owner.put(players.optJSONObject(controllingSeat));
        }
        if (scene.pointSeat >= 0 && scene.pointSeat != controllingSeat) {
            owner.put(players.optJSONObject(scene.pointSeat));
        }
        try {
            photos.refresh(new JSONObject().put("players", owner), force);
        } catch (JSONException location) {
            throw new AssertionError(location);
        }
    }

    /**
     * Ignored after close(). The sound preference is read again and the stream reopened, and the
     * status pulse restarts only if the table dialog is still showing.
     */
    void resumed() {
        if (disposed) return;
        foreground = true;
        sound.enable(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("gameSound", true));
        ensureStream();
        if (showing()) startClock();
    }

    /**
     * Drops everything tied to the foreground: the stream, voice, the clock pulse and sound. The
     * board is put into its reconnecting display, and resumed() rebuilds the rest.
     */
    void paused() {
        foreground = false;
        stopStream();
        closeVoice();
        clock.removeCallbacks(pulse);
        sound.close();
        if (board != null) board.reconnecting();
    }

    void stopped() {
        paused();
    }

    /**
     * After close the panel stays inert, because disposed makes active() false. Every handler
     * message is cleared, and the dialog is dismissed with changingDialog set so its listener does
     * not reopen a stream or call onClose.
     */
    void close() {
        closeInformation();
        clearPreparedOffer();
        if (tableOrder != null) tableOrder.close();
        lastResult = null;
        lastResultClub = "";
        disposed = true;
        foreground = false;
        observerMicrophoneIntent = "";
        stopStream();
        closeVoice();
        clock.removeCallbacksAndMessages(null);
        sound.close();
        if (photos != null) photos.clear();
        if (board != null) board.clear();
        changingDialog = true;
        if (dialog != null) dialog.dismiss();
        dialog = null;
        changingDialog = false;
    }

    /**
     * current comes from the owner and lets it switch the panel off without disposing it.
     */
    boolean active() {
        return !disposed && current.getAsBoolean();
    }

    /**
     * Gate for anything that sends a request. The panel must be alive and in the foreground, hold
     * a running, connected stream, have no request of its own in flight, and have no unresolved
     * request in the api for this actor.
     */
    private boolean actionable() {
        return active()
                && foreground
                && connected
                && stream != null
                && stream.running()
                && !writing
                && !joining
                && !api.hasPending(actor);
    }

    /**
     * The ticket is incremented first, so any frame or failure already queued for the old stream
     * fails its ticket check.
     */
    private void stopStream() {
        streamTicket += 1;
        connected = false;
        if (stream != null) stream.close();
        stream = null;
    }

    /**
     * Keeps a running stream, and otherwise opens one for the current club and room. While no
     * table dialog is open room is empty, and the frame's table, if any, still becomes the scene.
     */
    private void ensureStream() {
        if (!active() || !foreground) return;

        if (stream != null && stream.running()) return;

        stopStream();
        // Captured by value. A callback from this stream is acted on only while streamTicket still
        // equals it.
        long ticket = streamTicket;
        stream = api.openBaccaratStream(actor, club, room, new NativeApi.TableFrames() {
            @Override
            public void tableFrame(JSONObject data) {
                if (!active()
                        || !foreground
                        || ticket != streamTicket) {
                    return;
                }
                try {
                    BaccaratSharedProjection next = BaccaratSharedProjection.read(
                            data,
                            actor,
                            club,
                            room
                    );
                    // first is true for the first frame since (re)connecting. It forces a photo
                    // refresh and always notifies the lobby listener.
                    boolean first = !connected;
                    projection = next;
                    connected = true;
                    rawRoom = data.optJSONObject("room");
                    scene = next.table;
                    captureResult();
                    received = SystemClock.elapsedRealtime();
                    renderLobby();
                    if (showing()) {
                        // If the frame has no table scene, or a resumed seat no longer carries the
                        // expected occupancy, the dialog is closed quietly: changingDialog keeps
                        // onClose from running. The stream then restarts with an empty room for
                        // the lobby only.
                        if (scene == null
                                || !returnOccupancy.isEmpty()
                                && (scene.yourSeat < 0
                                || !returnOccupancy.equals(
                                scene.players.get(scene.yourSeat).occupancyId))) {
                            returnOccupancy = "";
                            cancelStandOnReturn = false;
                            changingDialog = true;
                            dialog.dismiss();
                            dialog = null;
                            changingDialog = false;
                            closeVoice();
                            room = "";
                            stopStream();
                            ensureStream();
                            return;
                        }
                        // confirmReturningSeat runs before rendering but posts its own check, so
                        // the board and the footer are updated from this frame first.
                        confirmReturningSeat();
                        board.accept(scene);
                        refreshSeatPhotos(first);
                        renderTable();
                        syncVoice();
                    }
                    // The lobby listener runs only when a catalogue field it cares about changes,
                    // not on every frame, since frames also arrive for table-only changes.
                    String nextNotice = catalogueKey(next);
                    if (first || !nextNotice.equals(lobbyNotice)) {
                        lobbyNotice = nextNotice;
                        onLobbyChanged.run();
                    }
                } catch (RuntimeException ignored) {
                    connected = false;
                    showStatus("No se pudo comprobar la mesa. Conservamos la vista; vuelve a conectar.");
                }
            }

            @Override
            public void tableFailure(NativeApi.TableStreamFailure failure) {
                if (!active() || ticket != streamTicket) return;

                connected = false;
                if (board != null) board.reconnecting();
                showStatus(failure == NativeApi.TableStreamFailure.UNAVAILABLE
                        ? "El servidor todavía no tiene Bacará compartido."
                        : failure == NativeApi.TableStreamFailure.DENIED
                        ? "La sesión o el acceso a esta mesa cambió."
                        : "Reconectando… conservamos la mesa.");
                if (showing()) renderTable();
            }

            // Connection state is inferred from frames and failures only; this notification is not
            // used.
            @Override
            public void tableConnection(boolean live) {
            }
        });
    }

    /**
     * Messages go to the table status line while the dialog shows, which also blanks the next-hand
     * badge so the message is visible. Otherwise they go to the lobby status, with the retry
     * button shown only while the api holds a pending request.
     */
    private void showStatus(String text) {
        if (showing() && tableStatus != null) {
            NextRoundCountdown.paint(nextHandBadge, "");
            tableStatus.setVisibility(View.VISIBLE);
            label(tableStatus, text);
        } else if (lobbyStatus != null) {
            lobbyStatus.setText(text);
            lobbyStatus.setVisibility(View.VISIBLE);
            if (lobbyRetry != null) {
                lobbyRetry.setVisibility(api.hasPending(actor)
                        ? View.VISIBLE
                        : View.GONE);
            }
        }
    }
    /**
     * Builds a string of every catalogue field the lobby listener depends on. Example: club c1
     * with create allowed and no manage rights, and one table t1 with 2 of 6 seated, gives
     * "c1:true:false|t1:2:6:6:true:permanent:" when that table is editable, permanent and has an
     * empty blocked reason.
     */
    private String catalogueKey(BaccaratSharedProjection state) {
        StringBuilder key = new StringBuilder(state.clubId)
                .append(':')
                .append(state.canCreate)
                .append(':')
                .append(state.canManage);
        for (BaccaratSharedProjection.Room table : state.rooms) {
            key.append('|')
                    .append(table.id)
                    .append(':')
                    .append(table.seated)
                    .append(':')
                    .append(table.capacity)
                    .append(':')
                    .append(table.seatLimit)
                    .append(':')
                    .append(table.canEdit)
                    .append(':')
                    .append(table.lifetime)
                    .append(':')
                    .append(table.manageBlockedReason);
        }
        return key.toString();
    }

    /**
     * Skips setText when the text is unchanged, avoiding relayout and accessibility events on
     * every 250 ms tick.
     */
    private void label(TextView view, String next) {
        if (!TextUtils.equals(view.getText(), next)) view.setText(next);
    }

    /**
     * The last confirmed, finished hand for the shown room, and the club it belongs to. It
     * outlives later frames so the result can still be opened after the next hand starts.
     */
    private BaccaratSharedScene lastResult;
    private String lastResultClub = "";

    /**
     * Only a finished phase with a confirmed result for the room currently shown is kept. Frames
     * from other phases leave the previous result in place.
     */
    private void captureResult() {
        if (scene == null
                || !scene.resultConfirmed
                || scene.phase != BaccaratSharedScene.Phase.FINISHED
                || !room.equals(scene.id)) return;
        lastResult = scene;
        lastResultClub = club;
    }

    /**
     * Shows the stored result in its own result-only board, separate from the live board. That
     * board is cleared when the dialog closes.
     */
    private void showResult() {
        if (!active() || !foreground || !showing()
                || lastResult == null
                || !room.equals(lastResult.id)
                || !club.equals(lastResultClub)) return;
        closeInformation();

        LinearLayout container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(dp(16), dp(10), dp(16), dp(10));

        container.addView(text(lastResult.resultDetail(), 14, true));

        BaccaratSharedView board = new BaccaratSharedView(activity, dark);
        board.setResultOnly(true);
        board.accept(lastResult);
        container.addView(
                board,
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        dp(300)
                )
        );

        ScrollView scroll = new ScrollView(activity);
        scroll.addView(container);

        information = new AlertDialog.Builder(
                activity,
                dark
                        ? android.R.style.Theme_Material_Dialog_Alert
                        : android.R.style.Theme_Material_Light_Dialog_Alert
        )
                .setTitle("Resultado de la mano")
                .setView(scroll)
                .setPositiveButton("Cerrar", null)
                .create();
        information.setCanceledOnTouchOutside(true);
        information.setOnDismissListener(dismissed -> {
            board.clear();
            information = null;
        });
        information.show();
    }

    /**
     * At most one information dialog is tracked. closeInformation dismisses it before any new one
     * is shown.
     */
    private AlertDialog information;

    /**
     * Without a scene only the general rules are shown. With one, the table's acceptance details
     * are appended under an extra heading.
     */
    private void showHelp() {
        if (!active() || !foreground || !showing()) return;
        showInformation(
                "Los cinco pasos de Bacará",
                scene == null
                        ? "1 · Elegir banca. Se descubre una carta por jugador y se repiten las vueltas hasta la primera J, Q o K. Sólo al inicio hay 15 segundos.\n\n"
                        + "2 · Proponer apuesta. La Banca propone una cantidad.\n\n"
                        + "3 · Aceptar apuesta. Por orden, cada jugador acepta una parte, todo lo que falte si puede, o No aceptar. El primero que acepta es el Punto y representa a ese grupo.\n\n"
                        + "4 · Jugar cartas. La Banca puede brindar una carta. Con 8 o 9 también puede virarse para resolver. Si brinda, decide el Punto; con 8 o 9 puede no pedir o resolver. Si el Punto pide otra carta, todos la ven sobre el paño.\n\n"
                        + "5 · Resultado. Se muestran las cartas, los totales y quién ganó. Si gana la Banca puede recoger el premio o dejarlo en el bote para que los demás decidan si lo aceptan en la siguiente mano. En empate se conservan las apuestas y se vuelve a repartir.\n\n"
                        + "Oferta es lo propuesto. Aceptado suma lo que aceptaron los demás. Falta todavía no forma parte del bote. Bote en juego suma los dos lados de la parte aceptada."
                        : "1 · Elegir banca. Se descubre una carta por jugador y se repiten las vueltas hasta la primera J, Q o K. Sólo al inicio hay 15 segundos.\n\n"
                        + "2 · Proponer apuesta. La Banca propone una cantidad.\n\n"
                        + "3 · Aceptar apuesta. Por orden, cada jugador acepta una parte, todo lo que falte si puede, o No aceptar. El primero que acepta es el Punto y representa a ese grupo.\n\n"
                        + "4 · Jugar cartas. La Banca puede brindar una carta. Con 8 o 9 también puede virarse para resolver. Si brinda, decide el Punto; con 8 o 9 puede no pedir o resolver. Si el Punto pide otra carta, todos la ven sobre el paño.\n\n"
                        + "5 · Resultado. Se muestran las cartas, los totales y quién ganó. Si gana la Banca puede recoger el premio o dejarlo en el bote para que los demás decidan si lo aceptan en la siguiente mano. En empate se conservan las apuestas y se vuelve a repartir.\n\n"
                        + "Oferta es lo propuesto. Aceptado suma lo que aceptaron los demás. Falta todavía no forma parte del bote. Bote en juego suma los dos lados de la parte aceptada."
                        + "\n\nEn esta mesa\n" + scene.acceptanceDetails()
        );
    }

    /**
     * The dismiss listener clears the field only if it still points at this dialog, because
     * closeInformation may already have replaced it with a newer one.
     */
    private void showInformation(String title, String message) {
        closeInformation();
        ScrollView scroll = new ScrollView(activity);
        TextView body = text(message, 14, false);
        body.setPadding(dp(16), dp(10), dp(16), dp(10));
        scroll.addView(body);
        AlertDialog created = new AlertDialog.Builder(
                activity,
                dark
                        ? android.R.style.Theme_Material_Dialog_Alert
                        : android.R.style.Theme_Material_Light_Dialog_Alert
        )
                .setTitle(title)
                .setView(scroll)
                .setPositiveButton("Cerrar", null)
                .create();
        information = created;
        created.setOnDismissListener(dismissed -> {
            if (information == created) information = null;
        });
        created.show();
    }

    private void closeInformation() {
        AlertDialog open = information;
        information = null;
        if (open != null) open.dismiss();
    }

    private String rosterSummaryRoom = "";

    /**
     * renderLobby expands the target row and clears rosterSummaryRoom when it finds that row. If
     * the field still holds the target afterwards (no projection yet, a drag in progress, or the
     * table missing), the catalogue is refreshed so the next frame can expand it.
     */
    void showRosterSummary(String target) {
        rosterSummaryRoom = target;
        renderLobby();
        if (target.equals(rosterSummaryRoom)) refreshCatalogue();
    }

    /**
     * Returns early while a row is being dragged, because moving views under the drag would break
     * it. Tables are sorted with union tables (playerCreated false) before player tables, then by
     * minimum bet. Example: a union table at 100 is listed before a player table at 50.
     */
    private void renderLobby() {
        if (list == null || projection == null || tableOrder.dragging()) return;

        HashSet<String> visible = new HashSet<>();
        ArrayList<LobbyTableOrder.Item> managedRows = new ArrayList<>();
        ArrayList<BaccaratSharedProjection.Room> roomsByAge =
                new ArrayList<>(projection.rooms);
        roomsByAge.sort(Comparator
                .comparing((BaccaratSharedProjection.Room table) -> table.playerCreated)
                .thenComparingLong(table -> table.min));
        int index = 0;
        int rendered = 0;
        for (BaccaratSharedProjection.Room table : roomsByAge) {
            // index counts every sorted table, including those filtered out, so the rank shown on
            // a row is its position in the full catalogue.
            index += 1;
            boolean expandedFromRosterSummary = table.id.equals(rosterSummaryRoom);
            Row candidate = rows.get(table.id);
            boolean monitoredRadiogram = candidate != null && candidate.expanded;
            // A row that is expanded, or that a roster summary asked for, stays visible whatever
            // the filters. Otherwise In-game hides waiting and countdown tables, Hide-full hides
            // tables at their seat limit, and a search hides names that do not contain the query.
            if (!expandedFromRosterSummary
                    && !monitoredRadiogram
                    && (inGameOnly
                    && (table.phase.equals("waiting")
                    || table.phase.equals("countdown"))
                    || hideFull && table.seated >= table.seatLimit
                    || !query.isEmpty()
                    && !table.name.toLowerCase(Locale.ROOT)
                    .contains(query))) continue;
            visible.add(table.id);
            Row row = candidate;
            if (row == null) {
                row = new Row(table.id);
                rows.put(table.id, row);
            }
            row.apply(table);
            // The roster request is consumed here. Scrolling waits until after layout so the row
            // has a size, and only the top 100 dp are brought on screen.
            if (expandedFromRosterSummary) {
                rosterSummaryRoom = "";
                row.expand(true);
                View expandedRow = row.view;
                expandedRow.post(() -> {
                    if (expandedRow.isShown()) {
                        expandedRow.requestRectangleOnScreen(
                                new Rect(0, 0, expandedRow.getWidth(), dp(100)),
                                false
                        );
                    }
                });
            }
            row.heading.rank(index);
            String order = "temporary".equals(table.lifetime)
                    ? "temporary"
                    : "permanent";
            // A table can be dragged only in management mode, when the server allows reordering,
            // and when an order version for its lifetime exists.
            boolean draggable = management
                    && table.canReorder
                    && orderVersion(order) >= 0L;
            row.grip.setVisibility(draggable ? View.VISIBLE : View.GONE);
            row.heading.setLongClickable(draggable);
            row.heading.name.setLongClickable(draggable);
            row.view.setLongClickable(draggable);
            if (draggable) {
                managedRows.add(new LobbyTableOrder.Item(
                        table.id,
                        order,
                        row.view,
                        table.min,
                        table.playerCreated
                ));
            }
            // Views are moved only when out of place, so an unchanged list causes no removeView or
            // addView churn.
            if (list.indexOfChild(row.view) != rendered) {
                if (row.view.getParent() == list) {
                    list.removeView(row.view);
                }
                list.addView(row.view, rendered);
            }
            rendered += 1;
        }
        tableOrder.showRows(
                "baccarat",
                projection.permanentOrder,
                projection.temporaryOrder,
                managedRows
        );
        // Rows for tables that were filtered out or disappeared are dropped, so a table that comes
        // back gets a fresh row and collapsed details.
        for (String key : new ArrayList<>(rows.keySet())) {
            if (!visible.contains(key)) {
                Row stale = rows.remove(key);
                list.removeView(stale.view);
            }
        }
        // A seat-queue request does not count as pending for the retry button here.
        boolean pending = api.hasPending(actor) && !tableQueuePending();
        lobbyRetry.setVisibility(pending ? View.VISIBLE : View.GONE);
        lobbyRetry.setEnabled(foreground && !writing);
        // When disconnected the status text is left as the connection or failure message already
        // shown. Only its visibility is updated.
        if (connected) lobbyStatus.setText(pending
                ? "Hay una solicitud pendiente. Reintenta el mismo envío."
                : rendered == 0 ? inGameOnly || hideFull || !query.isEmpty()
                ? "No hay mesas con estos filtros. Revisa En juego, Ocultar completas y la búsqueda."
                : "No hay mesas de Bacará. Usa Crear mesa para abrir una mesa de jugadores."
                : "");
        lobbyStatus.setVisibility(connected && rendered > 0 && !pending
                ? View.GONE : View.VISIBLE);
    }

    /**
     * Hands the seat queue the table id and its PIN state. The supplier re-checks, whenever it is
     * called, that the panel is actionable, holds no seat, and that the table's minimum and
     * maximum still equal the ones seen when the user tapped.
     */
    private void queueLobbySeat(BaccaratSharedProjection.Room table) {
        try {
            JSONObject source = new JSONObject()
                    .put("id", table.id)
                    .put("requiresPin", table.requiresPin)
                    .put("pinUnlocked", table.pinUnlocked);
            ((MainActivity) activity).queueTableSeat(
                    "baccarat",
                    source,
                    null,
                    null,
                    null,
                    () -> {
                        BaccaratSharedProjection.Room latest = findRoom(table.id);
                        return actionable()
                                && ownRoom().isEmpty()
                                && latest != null
                                && latest.min == table.min
                                && latest.max == table.max;
                    }
            );
        } catch (JSONException location) {
            throw new AssertionError(location);
        }
    }

    private void open(String target) {
        open(target, false);
    }

    /**
     * Seating requires table play to be allowed. A PIN is asked for when the table requires one
     * that is not yet unlocked, unless the user only wants to watch and the table lets spectators
     * in without it.
     */
    private void open(String target, boolean seatNow) {
        if (seatNow && !tablePlayAllowed()) return;
        BaccaratSharedProjection.Room table = findRoom(target);
        if (!actionable() || table == null) return;
        if (table.requiresPin
                && !table.pinUnlocked
                && (seatNow || !table.canWatchWithoutPin)) {
            promptCataloguePin(target, seatNow, club);
            return;
        }
        openAuthorizedTable(table, seatNow, club, true);
    }

    /**
     * The PIN must pass TablePinAccess.valid before anything is sent. The club is checked before
     * and after the unlock call, so an unlock finishing after a club switch or dialog change is
     * ignored. The room is looked up again for the latest version.
     */
    private void promptCataloguePin(String target, boolean seatNow, String ownerClub) {
        EditText pinField = field("PIN de cuatro cifras", "");
        pinField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        new AlertDialog.Builder(
                activity,
                dark
                        ? android.R.style.Theme_Material_Dialog_Alert
                        : android.R.style.Theme_Material_Light_Dialog_Alert
        )
                .setTitle("Mesa privada")
                .setView(pinField)
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Entrar", (handler, which) -> {
                    String value = pinField.getText().toString();
                    if (!TablePinAccess.valid(value)) {
                        showStatus("El PIN debe tener cuatro cifras.");
                        return;
                    }
                    if (!catalogueOpenCurrent(ownerClub)) {
                        return;
                    }
                    api.unlockTable(
                            actor,
                            "baccarat",
                            target,
                            value,
                            (data, failure) -> {
                                if (!catalogueOpenCurrent(ownerClub)) {
                                    return;
                                }
                                if (failure != null) {
                                    showStatus(failure.getMessage());
                                } else {
                                    openAuthorizedTable(
                                            findRoom(target),
                                            seatNow,
                                            ownerClub,
                                            true
                                    );
                                }
                            }
                    );
                })
                .show();
    }

    /**
     * Catalogue actions belong to one club and assume no table dialog is open. A change of either
     * makes late callbacks stop.
     */
    private boolean catalogueOpenCurrent(String ownerClub) {
        return active()
                && foreground
                && !showing()
                && ownerClub.equals(club);
    }

    /**
     * recover allows one automatic follow-up: the PIN prompt, the play-rules panel, or a retry
     * after a stale-table error. The retries pass false, so a second failure only shows its
     * message.
     */
    private void openAuthorizedTable(
            BaccaratSharedProjection.Room table,
            boolean seatNow,
            String ownerClub,
            boolean recover
    ) {
        if (table == null || !catalogueOpenCurrent(ownerClub) || !actionable()) return;
        // A full table is refused locally before sending, with the message that points to the
        // queue.
        if (seatNow && table.seated >= table.seatLimit) {
            showStatus("La mesa se llenó. Toca Cola para esperar un asiento.");
            return;
        }
        String target = table.id;
        // Joining sends the table version and "auto" for the seat, so the server can reject a
        // request made against an outdated table. Watching sends only the room id.
        String join = seatNow ? "join" : "watch";
        JSONObject source = new JSONObject();
        try {
            source.put("roomId", target);
            if (seatNow) source.put("expectedVersion", table.version).put("seat", "auto");
        } catch (JSONException location) {
            throw new AssertionError(location);
        }

        writing = true;
        renderLobby();
        api.baccaratRequest(actor, "/api/baccarat/" + join, source, (data, failure) -> {
            writing = false;
            if (!catalogueOpenCurrent(ownerClub)) return;

            if (failure != null) {
                // Recovery is attempted only when the api holds no pending request, because a
                // pending request must be retried as it is rather than replaced.
                if (!api.hasPending(actor) && recover) {
                    if (TablePinAccess.required(failure)) {
                        promptCataloguePin(target, seatNow, ownerClub);
                        return;
                    }
                    String code = failure.data == null
                            ? ""
                            : failure.data.optString("code");
                    // On this code, the play-rules panel opens with joining set, which blocks
                    // other actions. Accepting the rules retries the join once with the latest
                    // room, and declining only clears the flag.
                    if (seatNow && "BACCARAT_PLAY_RULES_REQUIRED".equals(code)) {
                        joining = true;
                        renderLobby();
                        new ModerationPanel(activity, api, actor, () -> catalogueOpenCurrent(ownerClub))
                                .allow(() -> {
                                    joining = false;
                                    if (catalogueOpenCurrent(ownerClub)) {
                                        openAuthorizedTable(findRoom(target), true, ownerClub, false);
                                    }
                                    renderLobby();
                                }, () -> {
                                    joining = false;
                                    renderLobby();
                                });
                        return;
                    }
                    // A stale-table error is retried automatically only if the newer version keeps
                    // the same seat limit, minimum, maximum and unlimited setting, so the user is
                    // never seated under terms they did not see.
                    if (seatNow && "BACCARAT_STALE_TABLE".equals(code)) {
                        BaccaratSharedProjection.Room fresh = findRoom(target);
                        if (fresh != null
                                && fresh.version > table.version
                                && fresh.seatLimit == table.seatLimit
                                && fresh.min == table.min
                                && fresh.max == table.max
                                && fresh.unlimitedBet == table.unlimitedBet) {
                            openAuthorizedTable(fresh, true, ownerClub, false);
                            return;
                        }
                    }
                }
                renderLobby();
                showStatus(
                        seatNow && TableSeating.full(failure)
                                ? "La mesa se llenó. Toca Cola para esperar un asiento."
                                : failure.getMessage()
                );
                return;
            }

            // The receipt must name this room and action with a non-negative version. Otherwise
            // entry is treated as unconfirmed and no dialog opens.
            long receiptVersion = catalogueReceiptVersion(
                    data == null
                            ? null
                            : data.optJSONObject("receipt"),
                    target,
                    join
            );
            if (receiptVersion < 0) {
                renderLobby();
                showStatus("No se pudo comprobar la entrada a la mesa.");
                return;
            }
            presentTable(target, receiptVersion);
        });
    }

    /**
     * Returns the receipt version only when the receipt exists, the expected table is a UUID,
     * roomId and action match, and TableManagementPolicy.integer accepts the raw version with 0L.
     * Example: {roomId: X, action: "join", version: 12} checked against X and "join" gives 12, and
     * the same receipt checked against "watch" gives -1.
     */
    static long catalogueReceiptVersion(
            JSONObject receipt,
            String expectedTable,
            String expectedAction
    ) {
        return receipt != null
                && ClubProfilePolicy.uuid(expectedTable)
                && expectedTable.equals(receipt.optString("roomId"))
                && expectedAction.equals(receipt.optString("action"))
                && TableManagementPolicy.integer(receipt.opt("version"), 0L)
                ? receipt.optLong("version", -1L)
                : -1L;
    }

    /**
     * Clears the old scene and waits for a frame at least as new as the receipt. The stream is
     * restarted so it is opened for this room.
     */
    private void presentTable(String target, long requiredVersion) {
        room = target;
        scene = null;
        rawRoom = null;
        awaitVersion = requiredVersion;
        stopStream();
        openDialog();
        ensureStream();
    }

    /**
     * A stored result from another room or club is discarded, so "Ver resultado" never shows a
     * hand from elsewhere. An existing dialog is dismissed with changingDialog set, which skips
     * the lobby reset.
     */
    private void openDialog() {
        if (lastResult != null
                && (!room.equals(lastResult.id)
                || !club.equals(lastResultClub))) {
            lastResult = null;
            lastResultClub = "";
        }
        operationError = "";
        voiceStatus = "";
        changingDialog = true;
        if (dialog != null) dialog.dismiss();
        changingDialog = false;
        dialog = new Dialog(activity, dark
                ? android.R.style.Theme_Material_NoActionBar_Fullscreen
                : android.R.style.Theme_Material_Light_NoActionBar_Fullscreen);
        tableRoot = new LinearLayout(activity);
        tableRoot.setOrientation(LinearLayout.VERTICAL);
        tableRoot.setBackgroundColor(dark ? 0xff131f17 : colors.page);

        LinearLayout bar = new LinearLayout(activity);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(4), 0, dp(4), 0);
        Button back = tableChromeButton(
                "‹",
                "Volver a las mesas de Bacará"
        );
        back.setTextSize(27);
        back.setOnClickListener(ignored -> leaveSafely());
        bar.addView(back, new LinearLayout.LayoutParams(dp(44), dp(44)));
        TextView title = text("Bacará", 14, true);
        title.setTextColor(colors.copper);
        title.setSingleLine(true);
        title.setGravity(Gravity.CENTER);
        bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Both audio buttons start disabled. syncVoice enables them only when the server grants
        // speaking or listening.
        mic = new TableAudioButton(activity, true);
        speaker = new TableAudioButton(activity, false);
        bar.addView(mic, new LinearLayout.LayoutParams(dp(36), dp(36)));
        bar.addView(speaker, new LinearLayout.LayoutParams(dp(36), dp(36)));
        mic.setEnabled(false);
        speaker.setEnabled(false);
        mic.setOnClickListener(ignored -> toggleMicrophone());
        // The toggle only takes effect while voice exists and the panel is in the foreground. The
        // new wish is stored in wantSpeaker so that syncVoice keeps it.
        speaker.setOnClickListener(ignored -> {
            if (voice != null && foreground) voice.setSpeaker(wantSpeaker = !wantSpeaker);
        });
        // The suppliers read room and the panel state at use time, so the button follows the table
        // that is shown.
        bar.addView(
                new LastTableResultButton(
                        activity,
                        dark,
                        api,
                        actor,
                        "baccarat",
                        () -> room,
                        () -> active() && foreground && showing()
                ),
                new LinearLayout.LayoutParams(
                        dp(40),
                        dp(40)
                )
        );
        stand = new TableStandButton(activity, dark, false);
        stand.setVisibility(View.GONE);
        stand.setOnClickListener(ignored -> stand());
        bar.addView(stand, new LinearLayout.LayoutParams(dp(86), dp(44)));
        Button options = tableChromeButton(
                "⋯",
                "Opciones de Bacará"
        );
        options.setTextSize(22);
        options.setOnClickListener(button -> showTableOptions(button));
        bar.addView(options, new LinearLayout.LayoutParams(dp(36), dp(44)));
        tableRoot.addView(bar, new LinearLayout.LayoutParams(-1, dp(44)));

        tableStatus = text("Conectando con la mesa…", 12, true);
        tableStatus.setGravity(Gravity.CENTER);
        tableStatus.setTextColor(colors.copper);
        tableStatus.setIncludeFontPadding(false);
        tableStatus.setMaxLines(2);
        tableStatus.setEllipsize(TextUtils.TruncateAt.END);
        tableStatus.setAutoSizeTextTypeUniformWithConfiguration(
                9,
                12,
                1,
                2
        );
        FrameLayout statusSlot = new FrameLayout(activity);
        statusSlot.addView(
                tableStatus,
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                )
        );
        nextHandBadge = NextRoundCountdown.badge(activity, "baccarat.next.hand");
        statusSlot.addView(
                nextHandBadge,
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        dp(22),
                        Gravity.CENTER
                )
        );
        tableRoot.addView(statusSlot, new LinearLayout.LayoutParams(-1, dp(26)));

        FrameLayout tableStage = new FrameLayout(activity);
        board = new BaccaratSharedView(activity, dark);
        board.onPotArrival(() -> sound.play(TableCuePolicy.Cue.POT_ARRIVAL));
        board.onPass(() -> sound.play(TableCuePolicy.Cue.PASS));
        board.onCue(sound::play);
        tableStage.addView(board, new FrameLayout.LayoutParams(-1, -1));
        wagerControls = new LinearLayout(activity);
        wagerControls.setOrientation(LinearLayout.HORIZONTAL);
        wagerControls.setGravity(Gravity.BOTTOM);
        wagerControls.setVisibility(View.GONE);
        // Placeholder size; the layout listener gives the real position and size once the stage is
        // measured.
        tableStage.addView(wagerControls, new FrameLayout.LayoutParams(0, 0));
        // Clearing the wager state makes the first renderTable in this dialog build new wager
        // controls inside the new stage.
        wagerAction = null;
        wagerAmount = null;
        wagerConfirm = null;
        wagerExpanded = false;
        // The listener acts only when the stage size changes, not on every layout pass. It places
        // the wager dock and, after the board lays out, moves the player speaker buttons.
        tableStage.addOnLayoutChangeListener((view, left, top, right, bottom,
                                              oldLeft, oldTop, oldRight, oldBottom) -> {
            if (right - left == oldRight - oldLeft
                    && bottom - top == oldBottom - oldTop) {
                return;
            }
            positionWagerControls(right - left, bottom - top);
            board.post(this::paintPlayerSpeakers);
        });
        voiceHost = new FrameLayout(activity);
        // A 1×1 host for the voice component's view. syncVoice also makes that view transparent,
        // so it stays attached without being seen.
        tableStage.addView(voiceHost, new FrameLayout.LayoutParams(1, 1));
        playerSpeakerHost = new FrameLayout(activity);
        tableStage.addView(playerSpeakerHost, new FrameLayout.LayoutParams(
                -1,
                -1
        ));
        tableRoot.addView(tableStage, new LinearLayout.LayoutParams(-1, 0, 1f));
        photos = new SeatProfilePhotos(api, actor, board::seatPhoto, () -> active() && showing() && foreground, photoCache);

        actions = new LinearLayout(activity);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        actions.setBaselineAligned(false);
        actions.setPadding(dp(5), 0, dp(5), 0);
        tableRoot.addView(actions, new LinearLayout.LayoutParams(-1, dp(48)));

        dialog.setContentView(tableRoot);
        FullscreenWindow.protectContent(tableRoot, true);
        // Back first collapses an open wager panel. Only a second Back leaves the table, through
        // leaveSafely.
        dialog.setOnKeyListener((view, code, event) -> {
            if (code == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                if (wagerExpanded) setWagerExpanded(false);
                else leaveSafely();
                return true;
            }
            return false;
        });
        // Voice, the clock and the information dialog are always torn down. Only a dismissal
        // outside changingDialog also clears the seat-return flags, switches the stream back to
        // the lobby and runs onClose.
        dialog.setOnDismissListener(dismissed -> {
            closeInformation();
            clock.removeCallbacks(pulse);
            closeVoice();
            if (board != null) board.reconnecting();
            if (!changingDialog) {
                exitAfterReceipt = false;
                returnOccupancy = "";
                cancelStandOnReturn = false;
                room = "";
                scene = null;
                rawRoom = null;
                stopStream();
                ensureStream();
                onClose.run();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        if (dialog.getWindow() != null) {
            FullscreenWindow.prepare(dialog.getWindow());
            FullscreenWindow.hideBars(dialog.getWindow());
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
            );
            dialog.getWindow().setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT
            );
        }
        // An empty key forces renderTable to rebuild the footer on its first call for this dialog.
        actionKey = "";
        startClock();
    }

    private LinearLayout tableRoot;

    private boolean tableQueuePending() {
        return activity instanceof MainActivity
                && ((MainActivity) activity).tableQueuePending();
    }

    /**
     * True when the user is in the automatic-seating queue for the table that is shown.
     */
    private boolean queuedForCurrentRoom() {
        return scene != null
                && automaticSeating()
                && ((MainActivity) activity)
                .queuedForTable("baccarat", scene.id);
    }

    /**
     * Clears a prepared offer that is no longer needed, updates the status line and the stand
     * button, then the wager dock. The footer is rebuilt only when its signature changes.
     */
    private void renderTable() {
        if (!showing() || scene == null) return;
        resolvePreparedOffer();

        updateTableStatus();

        boolean pending = api.hasPending(actor) && !tableQueuePending();
        BaccaratSharedScene.Player me = scene.yourSeat < 0
                ? null
                : scene.players.get(scene.yourSeat);
        stand.setVisibility(me == null ? View.GONE : View.VISIBLE);
        stand.render(
                true,
                me != null && me.exitAfterHand,
                actionable()
                        && me != null
                        && scene.allows(BaccaratSharedScene.Action.LEAVE)
        );
        // Controls are fresh when the panel can act and the scene has reached the version of the
        // last receipt, so old buttons cannot act on a state that is about to change.
        boolean fresh = actionable() && awaitVersion <= scene.version;
        boolean bankCover = scene.allowsCoverAll();
        renderWagerControls(fresh);
        String cover = bankCover
                ? ChipDisplay.amount(scene.remainingOffer()) : "";

        boolean queueing = automaticSeating();
        boolean queuedHere = queuedForCurrentRoom();
        int queuePosition = queueing
                ? ((MainActivity) activity)
                .tableQueuePosition("baccarat", scene.id)
                : 0;
        boolean canLeave = queueing
                && ((MainActivity) activity)
                .canCheckTableQueue("baccarat", scene.id);
        String queueProblem = queueing
                ? ((MainActivity) activity)
                .tableQueueActionProblem("baccarat", scene.id)
                : "";
        // The seat button appears for someone without a seat when they can leave or check the
        // queue, are queued here, can join a free seat, or can join the queue because the table is
        // full. Example: a full table with automatic seating shows it as a queue action.
        boolean noFreeSeat = scene.firstFreeSeat() < 0;
        boolean showSit = tablePlayAllowed()
                && scene.yourSeat < 0
                && (canLeave
                || queuedHere
                || scene.canJoin && !noFreeSeat
                || queueing && noFreeSeat);
        boolean queueAction = !queuedHere && noFreeSeat;
        // The signature covers everything that changes which buttons exist or what they say.
        // Allowed actions other than LEAVE are appended, since LEAVE is shown by the stand button.
        StringBuilder rebuildKey = new StringBuilder(
                pending
                        + ":" + showSit
                        + ":" + cover
                        + ":" + scene.bankCollectAndOffer
                        + ":" + queueing
                        + ":" + queuedHere
                        + ":" + queuePosition
                        + ":" + canLeave
                        + ":" + queueProblem
                        + ":" + queueAction
                        + ":" + canShowResult()
        );

        for (BaccaratSharedScene.Action action : BaccaratSharedScene.Action.values()) {
            if (action != BaccaratSharedScene.Action.LEAVE && scene.allows(action)) {
                rebuildKey.append(':').append(action);
            }
        }

        String key = rebuildKey.toString();
        if (!key.equals(actionKey)) {
            actionKey = key;
            actions.removeAllViews();
            wagerConfirm = null;
            // While a request is pending, the footer holds only the retry button, so no new
            // request can be sent beside it.
            if (pending) {
                addTableAction(
                        "Reintentar el mismo envío",
                        this::retryOriginal,
                        foreground && !writing,
                        true
                );
            } else {
                if (showSit) {
                    // The seat button also stays usable when the user can leave or check the
                    // queue, even if the scene is not fresh.
                    Button sit = addTableAction("Sentarme", this::join, fresh || canLeave, true);
                    if (queueing) {
                        ((MainActivity) activity)
                                .paintTableQueueButton(sit, "baccarat", scene.id, noFreeSeat);
                    }
                }
                for (BaccaratSharedScene.Action action : BaccaratSharedLayout.FOOTER_ACTIONS) {
                    if (!scene.allows(action)) continue;
                    // OFFER and COVER open the wager panel rather than sending at once. When the
                    // bank may collect and then offer, the collect button sends the collect and
                    // remembers that an offer should follow.
                    boolean enter = action == BaccaratSharedScene.Action.OFFER
                            || action == BaccaratSharedScene.Action.COVER;
                    boolean collectThenOffer = action == BaccaratSharedScene.Action.BANK_COLLECT
                            && scene.bankCollectAndOffer;
                    String label = collectThenOffer
                            ? "Recoger y proponer apuesta"
                            : action.label;
                    Button button = addTableAction(label, () -> {
                        if (collectThenOffer) collectAndPrepareOffer();
                        else if (enter) openOrConfirmWager(action);
                        else {
                            // Keeping the bank prize cancels any collect-then-offer still
                            // remembered.
                            if (action == BaccaratSharedScene.Action.BANK_KEEP) {
                                clearPreparedOffer();
                            }
                            sendAction(action, null);
                        }
                    }, fresh, BaccaratSharedLayout.primaryAction(action, bankCover));
                    // The wager button is kept so that paintWagerDraft can show the draft amount
                    // or the expand hint on it.
                    if (enter) {
                        wagerConfirm = button;
                        paintWagerDraft();
                    }
                }
                if (bankCover) {
                    addTableAction(
                            "Aceptar todo\n" + cover,
                            () -> {
                                // The remaining amount is read again when tapped, not taken from
                                // the label, so a changed scene sends its current figure.
                                if (scene != null && scene.allowsCoverAll()) {
                                    sendAction(
                                            BaccaratSharedScene.Action.COVER,
                                            scene.remainingOffer()
                                    );
                                }
                            },
                            fresh,
                            true
                    );
                }
                // "Ver resultado" is added only when no other button exists. Its tag lets the
                // enable-only path recognise it.
                if (actions.getChildCount() == 0 && canShowResult()) {
                    addTableAction("Ver resultado", this::showResult, foreground, true)
                            .setTag("baccarat.result.action");
                }
            }
        } else {
            // When the signature is unchanged, only enabled states are updated. A pending retry
            // follows writing, the result button follows foreground, and the first button stays
            // enabled when it is the seat button and the queue can be checked.
            for (int index = 0; index < actions.getChildCount(); index++) {
                View child = actions.getChildAt(index);
                boolean enabled = pending
                        ? foreground && !writing
                        : "baccarat.result.action".equals(child.getTag())
                        ? foreground
                        : fresh
                        || canLeave && showSit && index == 0;
                if (child.isEnabled() != enabled) child.setEnabled(enabled);
            }
        }
    }

    /**
     * Order of precedence: a queue problem, then an operation error, then the phase caption, or
     * during a shown result either the prize status or a fixed heading. When a next-hand countdown
     * applies, the badge replaces the status line.
     */
    private void updateTableStatus() {
        if (!connected || scene == null) return;

        boolean resultVisible = operationError.isEmpty()
                && BaccaratSharedLayout.resultVisible(scene);
        long clientClock = SystemClock.elapsedRealtime();
        boolean prize = resultVisible
                && scene.bankPrize != null
                && scene.bankPrize.pending
                && scene.yourSeat == scene.bankPrize.seat;
        String text = resultVisible
                ? prize
                ? scene.status(received, clientClock)
                : "Resultado de la mano"
                : BaccaratSharedLayout.phaseCaption(scene, received, clientClock);
        String queueProblem = scene.yourSeat < 0 && automaticSeating()
                ? ((MainActivity) activity)
                .tableQueueProblem("baccarat", scene.id)
                : "";
        String next = queueProblem.isEmpty() && operationError.isEmpty() && !prize
                ? scene.nextHandCaption(received, clientClock) : "";
        NextRoundCountdown.paint(nextHandBadge, next);
        int visibility = next.isEmpty() ? View.VISIBLE : View.GONE;
        if (tableStatus.getVisibility() != visibility)
            tableStatus.setVisibility(visibility);
        label(
                tableStatus,
                !queueProblem.isEmpty()
                        ? queueProblem
                        : operationError.isEmpty()
                        ? text
                        : operationError
        );
    }

    /**
     * Hidden while a request is pending and only for the stored result of the same room and club.
     */
    private boolean canShowResult() {
        return !api.hasPending(actor)
                && lastResult != null
                && room.equals(lastResult.id)
                && club.equals(lastResultClub);
    }

    private Button tableChromeButton(String label, String description) {
        Button button = button(label, () -> {});
        button.setBackgroundColor(0);
        button.setElevation(0);
        button.setMinHeight(0);
        button.setPadding(0, 0, 0, 0);
        button.setTextColor(colors.copper);
        button.setContentDescription(description);
        return button;
    }

    private void showTableOptions(View anchor) {
        PopupMenu menu = new PopupMenu(activity, anchor);
        menu.getMenu().add("Ayuda de Bacará")
                .setOnMenuItemClickListener(item -> {
                    showHelp();
                    return true;
                });
        if (canShowResult()) {
            menu.getMenu().add("Ver resultado")
                    .setOnMenuItemClickListener(item -> {
                        showResult();
                        return true;
                    });
        }
        if (scene != null) {
            // Counts from the current scene; the local name shadows the connected field inside
            // this block.
            int connected = scene.connectedCount();
            menu.getMenu().add(connected + (connected == 1
                            ? " jugador conectado"
                            : " jugadores conectados"))
                    .setEnabled(false);
            if (projection != null) {
                menu.getMenu().add(
                        "Para jugar · " + ChipDisplay.amount(
                                projection.walletBalance
                        )
                ).setEnabled(false);
            }
            // "Elegir silla" is offered only to someone without a seat who is not queued, when
            // joining is allowed, a seat is free and the panel can act.
            if (scene.yourSeat < 0
                    && !queuedForCurrentRoom()
                    && scene.canJoin
                    && scene.firstFreeSeat() >= 0
                    && actionable()) {
                menu.getMenu().add("Elegir silla")
                        .setOnMenuItemClickListener(item -> {
                            showSeatChoices();
                            return true;
                        });
            }
        }
        if (!voiceStatus.isEmpty()) {
            menu.getMenu().add(voiceStatus).setEnabled(false);
        }
        menu.show();
    }

    /**
     * Buttons share the footer width equally with a 44 dp height. Primary ones get the light wager
     * fill and dark text.
     */
    private Button addTableAction(
            String label,
            Runnable handler,
            boolean enabled,
            boolean primary
    ) {
        Button button = button(label, handler);
        button.setPadding(dp(5), 0, dp(5), 0);
        button.setMinHeight(0);
        button.setIncludeFontPadding(false);
        button.setMaxLines(2);
        button.setAutoSizeTextTypeUniformWithConfiguration(
                9,
                13,
                1,
                2
        );
        button.setEnabled(enabled);
        if (primary) {
            button.setBackground(new RippleDrawable(
                    ColorStateList.valueOf(0x25553d25),
                    classicWagerButton(),
                    null
            ));
            button.setTextColor(0xff32251d);
        }
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                0,
                dp(44),
                1
        );
        layout.setMargins(dp(3), 0, dp(3), 0);
        actions.addView(button, layout);
        return button;
    }

    /**
     * A seat counts as free only if it is within capacity, empty in the scene, and the scene
     * reports at least one free seat.
     */
    private boolean freeSeat(int seat) {
        return scene != null
                && seat >= 0
                && seat < scene.capacity
                && scene.firstFreeSeat() >= 0
                && scene.players.get(seat) == null;
    }

    /**
     * Labels count from 1. Example: free seats 0 and 3 show "Silla 1" and "Silla 4". The pick is
     * used only if the same room is still shown when the list returns.
     */
    private void showSeatChoices() {
        if (scene == null
                || scene.yourSeat >= 0
                || queuedForCurrentRoom()
                || !scene.canJoin
                || !actionable()) {
            return;
        }
        String targetRoom = scene.id;
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<Integer> seats = new ArrayList<>();
        for (int seat = 0; seat < scene.capacity; seat++) {
            if (freeSeat(seat)) {
                labels.add("Silla " + (seat + 1));
                seats.add(seat);
            }
        }
        if (seats.isEmpty()) return;

        new AlertDialog.Builder(
                activity,
                dark
                        ? android.R.style.Theme_Material_Dialog_Alert
                        : android.R.style.Theme_Material_Light_Dialog_Alert
        )
                .setTitle("Elegir silla")
                .setItems(labels.toArray(new String[0]), (dialog, which) -> {
                    int seat = seats.get(which);
                    if (scene != null && targetRoom.equals(scene.id)) {
                        takeSeat(seat);
                    }
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    /**
     * A true result from checkTableQueue consumes the tap. Being queued here makes the tap leave
     * the queue, and a full table with automatic seating opens the queue. Otherwise the server
     * picks a seat.
     */
    private void join() {
        if (!tablePlayAllowed()
                || scene != null
                && automaticSeating()
                && ((MainActivity) activity)
                .checkTableQueue("baccarat", scene.id)
                || !actionable()
                || scene == null
                || scene.yourSeat >= 0) {
            return;
        }
        if (automaticSeating()
                && ((MainActivity) activity)
                .queuedForTable("baccarat", scene.id)) {
            ((MainActivity) activity).leaveTableSeating();
            return;
        }
        if (automaticSeating() && scene.firstFreeSeat() < 0) {
            showSeatQueue();
            return;
        }
        takeSeat(-1);
    }

    /**
     * True while the same room is shown, connected and in the foreground, and the user still has
     * no seat. Deferred seat steps re-check it before acting.
     */
    private boolean seatStillOpen(String target) {
        return active()
                && foreground
                && showing()
                && connected
                && scene != null
                && target.equals(scene.id)
                && scene.yourSeat < 0;
    }

    /**
     * With MainActivity the PIN flow runs first and sends no admission token. Otherwise the
     * SeatAdmission hook supplies one. Without either nothing is sent.
     */
    private void takeSeat(int seat) {
        if (!tablePlayAllowed() || !actionable() || scene == null || scene.yourSeat >= 0
                || queuedForCurrentRoom()) return;

        String expectedTable = scene.id;
        BooleanSupplier stillOpen = () -> seatStillOpen(expectedTable);
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).withTablePin(
                    "baccarat",
                    rawRoom,
                    true,
                    stillOpen,
                    () -> sendSeat(expectedTable, seat, "")
            );
        } else if (admission != null) {
            admission.prepare(
                    expectedTable,
                    stillOpen,
                    token -> sendSeat(expectedTable, seat, token),
                    this::showStatus
            );
        }
    }

    /**
     * Every condition is checked again because the PIN or admission step may have taken time. A
     * chosen seat must still be free, and seat -1 is sent as "auto".
     */
    private void sendSeat(String target, int seat, String admissionToken) {
        if (!actionable()
                || !seatStillOpen(target)
                || queuedForCurrentRoom()) return;
        if (seat >= 0 && !freeSeat(seat)) {
            showStatus("Esa silla ya está ocupada.");
            return;
        }
        if (scene.firstFreeSeat() < 0 && automaticSeating()) {
            showStatus("La mesa se llenó. Toca Cola para esperar un asiento.");
            return;
        }
        if (!scene.canJoin) {
            showStatus("No puedes sentarte ahora. Comprueba tu club, tus fichas o tu otro asiento.");
            return;
        }
        try {
            mutate("join", MainActivity.withVoiceAdmission(new JSONObject()
                    .put("roomId", target)
                    .put("expectedVersion", scene.version)
                    .put("seat", seat < 0 ? "auto" : seat), admissionToken));
        } catch (JSONException location) {
            throw new AssertionError(location);
        }
    }

    /**
     * Passes the raw room JSON to the queue, which stays valid only while this room is shown
     * without a seat.
     */
    private void showSeatQueue() {
        if (!automaticSeating() || !actionable() || scene == null || scene.yourSeat >= 0) return;

        String target = scene.id;
        ((MainActivity) activity).queueTableSeat(
                "baccarat",
                rawRoom,
                null,
                null,
                null,
                () -> seatStillOpen(target)
        );
    }

    /**
     * Base body for commands from a seated player. It carries the scene version for conflict
     * checks, the round id (JSON null when there is no round key) and the seat's occupancy id. It
     * throws when the user has no seat.
     */
    private JSONObject command() {
        if (scene == null || scene.yourSeat < 0) throw new IllegalStateException("No current occupancy");
        try {
            return new JSONObject().put("denominationVersion", 2)
                    .put("roomId", scene.id)
                    .put("expectedVersion", scene.version)
                    .put("roundId", scene.roundKey.isEmpty() ? JSONObject.NULL : scene.roundKey)
                    .put("seatOccupancyId", scene.players.get(scene.yourSeat).occupancyId);
        } catch (JSONException location) {
            throw new AssertionError(location);
        }
    }

    /**
     * Records which room and seat expect the offer step, then sends the collect. The offer is
     * prepared by renderWagerControls once a frame allows OFFER.
     */
    private void collectAndPrepareOffer() {
        if (!actionable()
                || scene == null
                || !scene.allows(BaccaratSharedScene.Action.BANK_COLLECT)
                || awaitVersion > scene.version) return;

        preparedOfferRoom = scene.id;
        preparedOfferSeat = scene.players.get(scene.yourSeat).occupancyId;
        sendAction(BaccaratSharedScene.Action.BANK_COLLECT, null);
    }

    /**
     * Runs at the start of every renderTable. A changed room or occupancy discards the plan. Once
     * a fresh scene allows OFFER with no prize pending, the plan is complete and any old error is
     * cleared.
     */
    private void resolvePreparedOffer() {
        if (preparedOfferRoom.isEmpty()) return;

        if (!preparedOfferRoom.equals(scene.id)
                || scene.yourSeat < 0
                || !preparedOfferSeat.equals(
                scene.players.get(scene.yourSeat).occupancyId)) {
            clearPreparedOffer();
            return;
        }
        if (actionable()
                && awaitVersion <= scene.version
                && scene.bankPrize == null
                && scene.allows(BaccaratSharedScene.Action.OFFER)) {
            clearPreparedOffer();
            operationError = "";
        }
    }

    private void clearPreparedOffer() {
        preparedOfferRoom = "";
        preparedOfferSeat = "";
    }

    /**
     * Refused while the scene is older than the last receipt, so two actions cannot be sent
     * against the same version.
     */
    private void sendAction(BaccaratSharedScene.Action action, Long amount) {
        if (!actionable()
                || scene == null
                || !scene.allows(action)
                || awaitVersion > scene.version) return;
        mutate("action", BaccaratSharedProjection.command(scene, action, amount));
    }

    /**
     * Only one write at a time. Any error is cleared and the footer re-rendered with writing set,
     * so buttons disable at once.
     */
    private void mutate(String action, JSONObject body) {
        if (!active() || !foreground || writing) return;

        operationError = "";
        writing = true;
        renderTable();
        api.baccaratRequest(actor, "/api/baccarat/" + action, body, (data, failure) -> {
            writing = false;
            if (!active()) return;

            // A quiet confirmation is treated as success: the error and the exit flag are cleared
            // and the stream is re-checked for the outcome.
            if (NativeApi.quietConfirmation(failure)) {
                operationError = "";
                exitAfterReceipt = false;
                renderTable();
                refresh();
                return;
            }

            if (failure == null) {
                JSONObject receipt = data.optJSONObject("receipt");
                // The receipt version becomes awaitVersion, so controls wait for the frame that
                // includes this change.
                if (receipt != null) awaitVersion = receipt.optLong("version");
                // A stand sent by leaveSafely closes the dialog as soon as its receipt arrives.
                if (exitAfterReceipt
                        && "stand".equals(action)
                        && showing()) {
                    dialog.dismiss();
                    return;
                }
                renderTable();
                return;
            }

            // Seat failures may be handled with a queue message, the play-rules panel or a
            // stale-table message. They are handled only when nothing is pending.
            if ("join".equals(action)
                    && !api.hasPending(actor)
                    && handleSeatFailure(body, failure)) {
                return;
            }
            // Remembered intentions are dropped only when the api no longer holds the request. A
            // pending request keeps them so that a retry can complete them.
            if (!api.hasPending(actor)) {
                if ("bank-collect".equals(body.optString("type"))) {
                    clearPreparedOffer();
                }
                if ("stand".equals(action)) exitAfterReceipt = false;
            }
            operationError = failure.getMessage();
            showStatus(operationError);
            renderTable();
        });
    }

    /**
     * Returns true when the failure was fully handled here. Example: an "auto" join that fails
     * because the table is full, with automatic seating, shows the queue hint instead of the raw
     * error.
     */
    private boolean handleSeatFailure(JSONObject source, NativeApi.ApiError failure) {
        String target = source.optString("roomId");
        if (!seatStillOpen(target)) return false;
        int seat = source.optInt("seat", -1);
        if ("auto".equals(source.optString("seat"))
                && TableSeating.full(failure)
                && automaticSeating()) {
            operationError = "La mesa se llenó. Toca Cola para esperar un asiento.";
            renderTable();
            return true;
        }
        String code = failure.data == null
                ? ""
                : failure.data.optString("code");
        if ("BACCARAT_PLAY_RULES_REQUIRED".equals(code)) {
            BooleanSupplier stillOpen = () -> seatStillOpen(target);
            joining = true;
            renderTable();
            new ModerationPanel(activity, api, actor, stillOpen).allow(() -> {
                joining = false;
                // After the rules are accepted, the original seat choice is retried through
                // takeSeat, which runs the PIN or admission step again.
                if (stillOpen.getAsBoolean()) takeSeat(seat);
                renderTable();
            }, () -> {
                joining = false;
                renderTable();
            });
            return true;
        }
        if ("BACCARAT_STALE_TABLE".equals(code)) {
            operationError = "La mesa cambió. Vuelve a tocar Sentarse.";
            showStatus(operationError);
            renderTable();
            return true;
        }
        return false;
    }

    /**
     * A pending request that needs its original PIN asks for it first. A matching PIN calls this
     * method again, and a wrong one keeps the request.
     */
    private void retryOriginal() {
        if (!active() || !foreground || writing) return;
        if (api.needsTablePin(actor)) {
            EditText pin = field("PIN original de cuatro cifras", "");
            pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            new AlertDialog.Builder(
                    activity,
                    dark
                            ? android.R.style.Theme_Material_Dialog_Alert
                            : android.R.style.Theme_Material_Light_Dialog_Alert
            )
                    .setTitle("Comprobar el envío original")
                    .setView(pin)
                    .setNegativeButton("Cancelar", null)
                    .setPositiveButton("Reintentar", (ignored, which) -> {
                        if (!api.recoverTablePin(actor, pin.getText().toString())) {
                            showStatus("El PIN no corresponde al envío original. La solicitud se conserva.");
                            return;
                        }
                        retryOriginal();
                    })
                    .show();
            return;
        }

        operationError = "";
        writing = true;
        renderTable();
        api.retryPending(actor, (data, failure) -> {
            writing = false;
            if (!active()) return;
            if (failure != null) {
                operationError = failure.getMessage();
                showStatus(operationError);
            } else if (data != null && data.optJSONObject("receipt") != null) {
                JSONObject receipt = data.optJSONObject("receipt");
                awaitVersion = receipt.optLong("version");
                if (exitAfterReceipt
                        && "stand".equals(receipt.optString("action"))
                        && room.equals(receipt.optString("roomId"))
                        && showing()) {
                    dialog.dismiss();
                    return;
                }
                String action = receipt.optString("action");
                String target = receipt.optString("roomId");
                if (!showing()
                        && foreground
                        && ("watch".equals(action) || "join".equals(action))) {
                    long version = catalogueReceiptVersion(
                            receipt,
                            target,
                            action
                    );
                    if (version >= 0) presentTable(target, version);
                }
            }
            renderTable();
            renderLobby();
        });
    }

    /**
     * Quote state for the wager dock: which action it serves, the scene and range it was built
     * from, and the chip rate at that time. The expanded flag and the orientation of the choices
     * are kept beside it.
     */
    private BaccaratSharedScene.Action wagerAction;
    private BaccaratSharedScene wagerQuote;
    private BaccaratSharedScene.Range wagerRange;
    private ChipDisplay.Rate wagerRate;
    private boolean wagerExpanded;
    private boolean wagerLandscape;

    /**
     * Places the wager dock at the layout's dock bounds, bottom-aligned, with a height that fits
     * the raise track. When orientation changes, the suggestion buttons are rebuilt in a row or a
     * column.
     */
    private void positionWagerControls(int width, int height) {
        if (width <= 0 || height <= 0) return;

        float scale = activity.getResources().getDisplayMetrics().density;
        boolean horizontal = BaccaratSharedLayout.wideViewport(width, height, scale);
        TableLayout stage = new TableLayout(
                width,
                height,
                scale,
                3,
                2,
                horizontal
        );
        TableLayout.Bounds dock = BaccaratSharedLayout.wagerDock(stage);
        int baseHeight = Math.round(dock.height());
        int trackHeight = wagerTrackHeight(
                baseHeight,
                Math.round(dock.bottom),
                dp(WAGER_TRACK_DP),
                dp(100)
        );
        int controlsHeight = Math.max(baseHeight, trackHeight);
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
                Math.round(dock.width()),
                controlsHeight,
                Gravity.TOP | Gravity.LEFT
        );
        layout.leftMargin = Math.round(dock.left);
        layout.topMargin = Math.round(dock.bottom) - controlsHeight;
        wagerControls.setLayoutParams(layout);
        resizeWagerTrack(trackHeight);

        if (horizontal != wagerLandscape) {
            wagerLandscape = horizontal;
            if (wagerAction != null) configureWagerChoices();
        }
    }

    /**
     * Example: baseHeight 120, bottom 600, maximum 332, reserved 200 gives max(120, 400) = 400,
     * capped to 332. With bottom 250 it gives max(120, 50) = 120. The result is at least 1.
     */
    static int wagerTrackHeight(int baseHeight, int bottom, int maximum, int reserved) {
        return Math.max(1, Math.min(maximum, Math.max(baseHeight, bottom - reserved)));
    }

    // The slider is rotated, so progress grows as the touch moves up the track.
    static int wagerTouchProgress(float touchY, int height, int padding) {
        // height - touchY measures from the bottom of the track, and the same padding is passed
        // for both ends, so a touch inside the bottom padding maps to the start of the range.
        return BaccaratSharedLayout.trackProgress(height - touchY, height, padding, padding);
    }

    private int wagerTrackHeight;

    /**
     * The slider is rotated -90 degrees, so its width must follow the track's height.
     */
    private void resizeWagerTrack(int height) {
        if (wagerTrackHeight == height) return;
        wagerTrackHeight = height;
        if (wagerTrack == null) return;

        ViewGroup.LayoutParams host = wagerTrack.getLayoutParams();
        host.height = height;
        wagerTrack.setLayoutParams(host);
        ViewGroup.LayoutParams handle = wagerSlider.getLayoutParams();
        handle.width = height;
        wagerSlider.setLayoutParams(handle);
    }

    /**
     * OFFER takes priority over COVER. Without either the dock is emptied and hidden. The controls
     * are rebuilt when the room, round, deal, turn start or own occupancy changes. A changed range
     * only reconfigures the choices.
     */
    private void renderWagerControls(boolean fresh) {
        BaccaratSharedScene.Action action = scene.allows(
                BaccaratSharedScene.Action.OFFER)
                ? BaccaratSharedScene.Action.OFFER
                : scene.allows(BaccaratSharedScene.Action.COVER)
                ? BaccaratSharedScene.Action.COVER : null;
        if (action == null) {
            if (wagerAction != null) {
                wagerControls.removeAllViews();
                wagerControls.setVisibility(View.GONE);
                wagerAction = null;
                wagerTrack = null;
                wagerExpanded = false;
            }
            return;
        }

        BaccaratSharedScene.Range range = action == BaccaratSharedScene.Action.OFFER
                ? scene.limits.bankOffer : scene.limits.cover;
        if (wagerAction != action
                || wagerQuote == null
                || !wagerQuote.id.equals(scene.id)
                || !wagerQuote.roundKey.equals(scene.roundKey)
                || wagerQuote.dealNumber != scene.dealNumber
                || wagerQuote.turnStartedAt != scene.turnStartedAt
                || !wagerQuote.players.get(wagerQuote.yourSeat).occupancyId.equals(
                scene.players.get(scene.yourSeat).occupancyId)) {
            wagerExpanded = false;
            // The rate is fixed when the quote is taken. Later rate changes make touches and
            // confirmations refuse instead of converting silently.
            wagerRate = ChipDisplay.currentRate();
            wagerQuote = scene;
            wagerRange = range;
            wagerAction = action;
            createWagerControls();
        } else if (wagerRange.min != range.min || wagerRange.max != range.max) {
            wagerRange = range;
            configureWagerChoices();
            paintWagerDraft();
        }
        if (action == BaccaratSharedScene.Action.COVER) {
            label(coverRemaining, "Queda por cubrir\n"
                    + ChipDisplay.amount(wagerRate, scene.remainingOffer()));
        }

        // A fixed range (min equal to max) hides the amount field and the track, keeps the panel
        // collapsed and sets the amount to that value. Long.MIN_VALUE marks an unreadable field.
        boolean variable = range.min < range.max;
        if (!variable) wagerExpanded = false;
        int visibility = wagerExpanded
                ? View.VISIBLE
                : View.GONE;
        if (wagerControls.getVisibility() != visibility) {
            wagerControls.setVisibility(visibility);
        }

        wagerAmount.setVisibility(variable ? View.VISIBLE : View.GONE);
        wagerAmount.setEnabled(fresh && variable);
        wagerTrack.setVisibility(variable ? View.VISIBLE : View.GONE);
        wagerTrack.setEnabled(fresh && variable);
        wagerSlider.setEnabled(fresh && variable);
        if (!variable
                && ChipInput.read(wagerAmount, Long.MIN_VALUE) != range.min) {
            ChipInput.set(wagerAmount, range.min);
        }
        // Suggestion buttons follow freshness even when the range is fixed.
        for (int index = 0; index < wagerChoices.getChildCount(); index++) {
            wagerChoices.getChildAt(index).setEnabled(fresh);
        }
    }

    private void createWagerControls() {
        wagerControls.removeAllViews();

        LinearLayout fields = new LinearLayout(activity);
        fields.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams fieldParameters = new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1
        );
        fieldParameters.setMarginEnd(dp(2));
        wagerControls.addView(fields, fieldParameters);
        Button close = tableChromeButton(
                "×",
                "Cerrar importe"
        );
        close.setTextSize(22);
        close.setOnClickListener(ignored -> setWagerExpanded(false));
        LinearLayout.LayoutParams closeParameters = new LinearLayout.LayoutParams(
                dp(40),
                dp(40)
        );
        closeParameters.gravity = Gravity.END;
        fields.addView(close, closeParameters);
        wagerChoices = new LinearLayout(activity);
        fields.addView(wagerChoices, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        coverRemaining = text("", 11, true);
        coverRemaining.setGravity(Gravity.CENTER);
        coverRemaining.setMaxLines(2);
        coverRemaining.setBackground(portraitTableButton());
        if (wagerAction == BaccaratSharedScene.Action.COVER) {
            LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(-1, dp(40));
            parameters.bottomMargin = dp(2);
            coverRemaining.setAutoSizeTextTypeUniformWithConfiguration(8, 11, 1, 2);
            fields.addView(coverRemaining, parameters);
        }

        wagerAmount = field("Importe", "");
        wagerAmount.setGravity(Gravity.CENTER);
        wagerAmount.setTextSize(12);
        wagerAmount.setMinHeight(0);
        wagerAmount.setPadding(dp(4), 0, dp(4), 0);
        wagerAmount.setSelectAllOnFocus(true);
        wagerAmount.setBackground(portraitTableButton());
        wagerAmount.setTextColor(0xfff3e7d2);
        // The maximum supplier returns -1 once the display rate no longer matches the quoted rate.
        ChipInput.bind(wagerAmount, wagerRate);
        ChipInput.maximum(
                wagerAmount,
                () -> wagerRate.equals(ChipDisplay.currentRate())
                        ? wagerRange.max : -1
        );
        // The field starts at the server's suggested amount.
        ChipInput.set(wagerAmount, wagerRange.suggested);
        fields.addView(wagerAmount, new LinearLayout.LayoutParams(
                -1,
                dp(38)
        ));

        int trackHeight = wagerTrackHeight > 0
                ? wagerTrackHeight : dp(WAGER_TRACK_DP);
        wagerTrack = new FrameLayout(activity) {
            // The track takes every touch itself; see bindWagerTouch.
            @Override
            public boolean onInterceptTouchEvent(MotionEvent event) {
                return true;
            }
        };
        wagerTrack.setClipChildren(false);
        wagerTrack.setClipToPadding(false);
        wagerTrack.addView(new RaiseTrack(activity), new FrameLayout.LayoutParams(
                -1,
                -1
        ));
        wagerControls.addView(wagerTrack, new LinearLayout.LayoutParams(
                dp(44),
                trackHeight
        ));
        // Progress runs from 0 to 1000. Forcing left-to-right with a -90 degree rotation keeps
        // larger values at the top in every locale. The track background is transparent because
        // the RaiseTrack view draws it.
        wagerSlider = new SeekBar(activity);
        wagerSlider.setMax(1000);
        wagerSlider.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        wagerSlider.setRotation(-90f);
        wagerSlider.setPadding(dp(16), 0, dp(16), 0);
        wagerSlider.setProgressDrawable(new ColorDrawable(Color.TRANSPARENT));
        wagerSlider.setThumb(RaiseTrack.chip(dp(WAGER_THUMB_DP)));
        wagerSlider.setThumbOffset(dp(WAGER_THUMB_DP) / 2);
        wagerSlider.setSplitTrack(false);
        wagerSlider.setContentDescription(
                wagerAction == BaccaratSharedScene.Action.OFFER
                        ? "Desliza y suelta para proponer la apuesta"
                        : "Desliza y suelta para aceptar la cantidad"
        );
        wagerTrack.addView(wagerSlider, new FrameLayout.LayoutParams(
                trackHeight,
                dp(44),
                Gravity.CENTER
        ));
        wagerSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only user changes write back to the field. Programmatic updates from
                // paintWagerDraft would otherwise feed back into it.
                if (fromUser) prepareWagerProgress(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        // The track gets the drag behaviour, with no fixed amount.
        bindWagerTouch(wagerTrack, null);

        wagerAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // Each edit of the amount field moves the slider and relabels the confirm button.
                paintWagerDraft();
            }

            @Override
            public void afterTextChanged(Editable text) {
            }
        });
        configureWagerChoices();
        paintWagerDraft();
    }

    private void prepareWagerProgress(int progress) {
        // Writes nothing once the rate has changed, so the field never shows an amount converted
        // from another rate.
        if (!wagerRate.equals(ChipDisplay.currentRate())) return;

        ChipInput.set(
                wagerAmount,
                NativeControls.amount(wagerRange.min, wagerRange.max, progress)
        );
    }

    // Without a fixed amount the touch drags along the track; with one, it sends only when released inside.
    private void bindWagerTouch(View control, Long fixedAmount) {
        // The action is captured at bind time. A touch does anything only while the dock still
        // serves that action.
        BaccaratSharedScene.Action action = wagerAction;
        control.setOnTouchListener(new View.OnTouchListener() {
            private WagerTouch touch;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int kind = event.getActionMasked();
                boolean propose = fixedAmount == null;
                // A disabled view, a cancel or a second finger ends the gesture without sending.
                if (!view.isEnabled()
                        || kind == MotionEvent.ACTION_CANCEL
                        || event.getPointerCount() != 1) {
                    clear(view);
                    return true;
                }
                int pointer = event.getPointerId(event.getActionIndex());
                if (kind == MotionEvent.ACTION_DOWN) {
                    clear(view);
                    // A new gesture starts only if the dock is live. The snapshot is then checked
                    // at once, since the table may already have moved past the quote.
                    if (!liveWager(action)) return true;
                    touch = new WagerTouch(
                            scene,
                            action,
                            wagerRange,
                            wagerRate,
                            pointer
                    );
                    if (!currentWagerTouch(touch)) {
                        clear(view);
                        return true;
                    }
                    view.setPressed(true);
                    // For the drag track, the parent is told not to intercept, so a vertical drag
                    // is not taken by scrolling. The amount follows the finger from the first
                    // touch.
                    if (propose) {
                        if (view.getParent() != null) {
                            view.getParent().requestDisallowInterceptTouchEvent(true);
                        }
                        paintDraft(view, event, touch);
                    }
                    return true;
                }
                // Events from other pointers, or after the gesture ended, are consumed and
                // ignored.
                if (touch == null || !touch.owns(pointer)) return true;

                boolean withinTarget = event.getX() >= 0
                        && event.getX() < view.getWidth()
                        && event.getY() >= 0
                        && event.getY() < view.getHeight();
                if (kind == MotionEvent.ACTION_MOVE) {
                    // A fixed-amount button cancels when the finger slides out. Any change in
                    // table state cancels either kind of gesture.
                    if (!currentWagerTouch(touch)
                            || !propose && !withinTarget) {
                        clear(view);
                        return true;
                    }
                    if (propose) paintDraft(view, event, touch);
                    return true;
                }
                if (kind != MotionEvent.ACTION_UP) return true;

                long chosen;
                boolean accepted;
                WagerTouch completed = touch;
                // The gesture is released and cleared before any check, so a failing check can
                // never leave it active.
                accepted = completed.release(pointer);
                clear(view);
                if (!accepted
                        || !propose && !withinTarget
                        || !view.isAttachedToWindow()
                        || !currentWagerTouch(completed)) {
                    return true;
                }
                // The drag track sends the amount under the finger at release, and a button sends
                // its own amount. Either must fall inside the snapshot's range.
                chosen = propose ? paintDraft(view, event, completed) : fixedAmount;
                if (!completed.range.contains(chosen)) return true;

                view.performClick();
                sendAction(completed.action, chosen);
                return true;
            }

            // Example: range 100–1100 with the finger at the middle of the track gives progress
            // about 500, and NativeControls.amount maps that into the range. The field shows the
            // value and the caller gets it back.
            private long paintDraft(View view, MotionEvent event, WagerTouch current) {
                int progress = wagerTouchProgress(
                        event.getY(),
                        view.getHeight(),
                        wagerSlider.getPaddingLeft()
                );
                long value = NativeControls.amount(
                        current.range.min,
                        current.range.max,
                        progress
                );
                ChipInput.set(wagerAmount, value);
                return value;
            }

            // Ends the gesture, lets the parent intercept again after a drag, and clears the
            // pressed look.
            private void clear(View view) {
                WagerTouch completed = touch;
                if (completed != null) {
                    completed.cancel();
                    if (fixedAmount == null && view.getParent() != null) {
                        view.getParent().requestDisallowInterceptTouchEvent(false);
                    }
                }
                touch = null;
                view.setPressed(false);
            }
        });
    }

    /**
     * The dock is live only when expanded, the panel can act, the action is still allowed, the
     * scene has reached awaitVersion, and the display rate matches the quoted rate.
     */
    private boolean liveWager(BaccaratSharedScene.Action action) {
        return wagerExpanded
                && actionable()
                && scene != null
                && action == wagerAction
                && scene.allows(action)
                && awaitVersion <= scene.version
                && wagerRange != null
                && wagerRate != null
                && wagerRate.equals(ChipDisplay.currentRate());
    }

    /**
     * Server time is projected from the clock at the last frame, so a deadline can expire between
     * frames.
     */
    private boolean currentWagerTouch(WagerTouch touch) {
        return liveWager(touch.action)
                && touch.current(
                scene,
                ChipDisplay.currentRate(),
                scene.serverTime(received, SystemClock.elapsedRealtime())
        );
    }

    /**
     * Suggestions exist only for a variable OFFER. COVER keeps an empty choices row, so only the
     * drag track can pick a cover amount.
     */
    private void configureWagerChoices() {
        wagerChoices.removeAllViews();
        wagerChoices.setOrientation(wagerLandscape
                ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        if (wagerAction != BaccaratSharedScene.Action.OFFER
                || wagerRange.min == wagerRange.max) return;

        // Each suggestion sends on release inside the button, through the same touch checks as the
        // track. The tag includes the amount.
        for (long suggestion : wagerRange.bankSuggestions()) {
            String label = ChipDisplay.amount(wagerRate, suggestion);
            Button choice = button(label, () -> {});
            bindWagerTouch(choice, suggestion);
            choice.setTag("baccarat.offer.suggestion." + suggestion);
            choice.setContentDescription("Apostar " + label + " al soltar");
            choice.setMinHeight(0);
            choice.setPadding(dp(3), 0, dp(3), 0);
            choice.setSingleLine(true);
            choice.setIncludeFontPadding(false);
            choice.setAutoSizeTextTypeUniformWithConfiguration(
                    8,
                    12,
                    1,
                    2
            );
            LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(
                    wagerLandscape ? 0 : -1,
                    dp(wagerLandscape ? 38 : 29),
                    wagerLandscape ? 1 : 0
            );
            if (wagerLandscape) parameters.setMarginEnd(dp(3));
            else parameters.bottomMargin = dp(2);
            wagerChoices.addView(choice, parameters);
        }
    }

    /**
     * Example labels: with a range of 200–200 the button shows the action and 200. When the panel
     * is expanded and the typed amount is in range, it shows that amount. When collapsed with a
     * variable range it shows the expand hint, and an expanded panel with an invalid amount shows
     * the action name alone.
     */
    private void paintWagerDraft() {
        if (wagerAmount == null || wagerSlider == null || wagerAction == null) return;

        long typed = ChipInput.read(wagerAmount, Long.MIN_VALUE);
        // An unreadable amount places the slider at the minimum without changing the field.
        long displayed = typed == Long.MIN_VALUE ? wagerRange.min : typed;
        int progress = NativeControls.progress(wagerRange.min, wagerRange.max, displayed);
        if (wagerSlider.getProgress() != progress) wagerSlider.setProgress(progress);

        if (wagerConfirm != null) {
            String action = wagerAction.label;
            if (wagerRange.min == wagerRange.max) {
                action += "\n" + ChipDisplay.amount(wagerRate, wagerRange.min);
            } else if (wagerExpanded && wagerRange.contains(typed)) {
                action += "\n" + ChipDisplay.amount(wagerRate, typed);
            } else if (!wagerExpanded) {
                action += "  ⌃";
            }
            label(wagerConfirm, action);
        }
    }

    /**
     * The dock is rendered again with the same freshness test as renderTable so that its
     * visibility and enabled states match.
     */
    private void setWagerExpanded(boolean expanded) {
        wagerExpanded = expanded;
        if (scene != null) {
            renderWagerControls(actionable() && awaitVersion <= scene.version);
            paintWagerDraft();
        }
    }

    /**
     * With a variable range, the first tap only opens the panel and the next tap confirms. A fixed
     * range confirms on the first tap.
     */
    private void openOrConfirmWager(BaccaratSharedScene.Action action) {
        if (!actionable()
                || scene == null
                || wagerAction != action
                || wagerRange == null
                || !scene.allows(action)
                || awaitVersion > scene.version) return;

        if (!wagerExpanded && wagerRange.min < wagerRange.max) {
            setWagerExpanded(true);
            return;
        }
        confirmPreparedWager(action);
    }

    /**
     * Checks run in order: the rate must match, the table context must match the quote, the amount
     * must not exceed the maximum, and the amount must be within range. Each failure stops with a
     * message and sends nothing.
     */
    private void confirmPreparedWager(BaccaratSharedScene.Action action) {
        if (!actionable()
                || scene == null
                || wagerAction != action
                || !scene.allows(action)
                || awaitVersion > scene.version) return;

        if (!wagerRate.equals(ChipDisplay.currentRate())) {
            operationError = "Cambió la moneda. Revisa la mesa antes de confirmar el importe.";
            updateTableStatus();
            return;
        }
        if (!BaccaratSharedProjection.amountContext(
                wagerQuote,
                scene,
                wagerRate,
                ChipDisplay.currentRate(),
                action
        )) {
            // The quote is renewed, so confirming again after checking the amount works against
            // the current table.
            wagerQuote = scene;
            operationError = "La mesa cambió. Revisa el importe y vuelve a confirmar.";
            updateTableStatus();
            return;
        }
        // When clamping changed the field, the user must confirm again, so an amount they did not
        // see is never sent.
        if (ChipInput.clampMaximum(wagerAmount, wagerRange.max)) {
            operationError = "Ajustado al máximo. Revisa el importe y vuelve a confirmar.";
            updateTableStatus();
            return;
        }

        long amount = ChipInput.read(wagerAmount, Long.MIN_VALUE);
        if (!wagerRange.contains(amount)) {
            operationError = "Escribe un importe dentro de los límites de esta jugada.";
            updateTableStatus();
            return;
        }
        sendAction(action, amount);
    }

    /**
     * Flips the seat's stand-after-hand flag: a first tap asks to leave after the hand, and a
     * second withdraws it.
     */
    private void stand() {
        if (!actionable()
                || scene == null
                || !scene.allows(BaccaratSharedScene.Action.LEAVE)) {
            return;
        }
        try {
            mutate("stand", command()
                    .put("standAfterHand", !scene.players.get(scene.yourSeat).exitAfterHand));
        } catch (JSONException location) {
            throw new AssertionError(location);
        }
    }

    /**
     * Closes at once while a write or the rules panel is in progress, when there is no seat, or
     * when the seat already leaves after the hand. If LEAVE is not allowed yet, the dialog stays
     * open with a status message. Otherwise a stand-after-hand is sent and the dialog closes on
     * its receipt.
     */
    void leaveSafely() {
        if (!active() || !showing()) return;

        clearPreparedOffer();
        if (writing || joining) {
            dialog.dismiss();
            return;
        }
        if (scene == null
                || scene.yourSeat < 0
                || scene.players.get(scene.yourSeat).exitAfterHand) {
            dialog.dismiss();
            return;
        }
        if (!scene.allows(BaccaratSharedScene.Action.LEAVE)) {
            showStatus("Comprobando tu asiento antes de salir…");
            return;
        }

        exitAfterReceipt = true;
        try {
            mutate("stand", command().put("standAfterHand", true));
        } catch (JSONException location) {
            throw new AssertionError(location);
        }
    }

    /**
     * Voice follows the room's voice block. The user takes part only when voice is enabled, the
     * block names this room, the observer or seat role matches the scene, and speaking or
     * listening is granted. Anything else closes voice.
     */
    private void syncVoice() {
        if (!showing() || scene == null || rawRoom == null || !foreground) return;
        JSONObject voiceState = rawRoom.optJSONObject("voice");
        boolean enabled = voiceState != null && Boolean.TRUE.equals(voiceState.opt("enabled"));
        boolean canSpeak = enabled && Boolean.TRUE.equals(voiceState.opt("canSpeak"));
        boolean canListen = enabled && Boolean.TRUE.equals(voiceState.opt("canListen"));
        String voiceOccupancy = voiceState == null
                ? ""
                : voiceState.optString("seatOccupancyId", "");
        boolean spectator = voiceState != null
                && Boolean.TRUE.equals(voiceState.opt("observer"));
        boolean currentParticipant = enabled
                && scene.id.equals(voiceState.optString("roomId"))
                && (spectator
                ? scene.yourSeat < 0
                : scene.yourSeat >= 0
                && scene.players.get(scene.yourSeat).occupancyId.equals(voiceOccupancy))
                && (canSpeak || canListen);
        if (!currentParticipant) {
            observerMicrophoneIntent = "";
            closeVoice();
            return;
        }

        // The identity is the room id plus the occupancy id, or the room id plus "observer". A new
        // identity rebuilds voice.
        String participantIdentity = scene.id
                + ":" + (spectator ? "observer" : voiceOccupancy);
        if (!participantIdentity.equals(voiceIdentity)) {
            closeVoice();
            voiceIdentity = participantIdentity;
            // The speaker default resets only for an identity not seen before, so reconnecting the
            // same seat keeps the user's choice. Seated players start with the speaker on and
            // observers with it off.
            if (!participantIdentity.equals(voicePreferenceIdentity)) {
                voicePreferenceIdentity = participantIdentity;
                wantSpeaker = !spectator;
            }
            voice = new TableVoice(
                    activity,
                    api,
                    scene.id,
                    actor,
                    actor,
                    spectator ? -1 : scene.yourSeat,
                    () -> active() && foreground && showing()
                            && participantIdentity.equals(voiceIdentity),
                    () -> {},
                    (microphoneOn, speakerOn) -> {
                        usingMicrophone = microphoneOn;
                        listening = speakerOn;
                        paintVoice();
                    },
                    players -> {
                        playerVoice = players;
                        paintPlayerSpeakers();
                    },
                    status -> {
                        voiceStatus = status == null ? "" : status;
                    },
                    true
            );
            voice.view().setAlpha(0f);
            voiceHost.addView(voice.view(), new FrameLayout.LayoutParams(1, 1));
            // Mutes saved for this actor and room are reapplied to the new voice session.
            mutedPlayers.addAll(speakerPreferences().getStringSet(
                    speakerKey(scene.id),
                    Collections.emptySet()
            ));
            for (String muted : mutedPlayers) {
                voice.setOccupancyMuted(muted, true);
            }
        }
        board.post(this::paintPlayerSpeakers);
        mic.setEnabled(canSpeak);
        speaker.setEnabled(canListen);
        voice.setEventConnection(voiceEventConnection);
        voice.setSpeaker(wantSpeaker && canListen);
        // The microphone pause flow starts only for seated speakers who are already admitted to
        // table voice.
        if (!spectator
                && canSpeak
                && activity instanceof MainActivity
                && ((MainActivity) activity).tableVoiceAdmitted()) {
            ensureMicrophonePause(participantIdentity);
        }

        // When the permission request was made for this identity and has since been granted, an
        // observer's microphone is switched on. The intent is cleared so this happens once.
        if (spectator
                && canSpeak
                && !observerPermissionRequested
                && participantIdentity.equals(observerMicrophoneIntent)
                && activity.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            observerMicrophoneIntent = "";
            voice.setMicrophone(true);
        }
    }

    /**
     * Observers need only the Android microphone permission, requested once at a time and tied to
     * the current identity. Seated players go through the pause control, or through voice
     * admission if it has not started; admissionPromptedVoice is cleared so a tap can prompt
     * again.
     */
    private void toggleMicrophone() {
        if (!active() || !foreground || voice == null || scene == null) return;
        if (scene.yourSeat < 0) {
            if (activity.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED) {
                voice.toggleAudio(true);
                return;
            }
            if (!(activity instanceof MainActivity) || observerPermissionRequested) return;

            String identity = voiceIdentity;
            observerMicrophoneIntent = identity;
            observerPermissionRequested = true;
            ((MainActivity) activity).requestTableMicrophone(() -> {
                observerPermissionRequested = false;
                if (!active() || !foreground || !showing()
                        || !identity.equals(voiceIdentity)) return;
                observerMicrophoneIntent = "";
                voice.setMicrophone(true);
            }, () -> {
                observerPermissionRequested = false;
                observerMicrophoneIntent = "";
                if (active()) {
                    voiceStatus = "Permite el micrófono en Android para hablar. La bocina sigue disponible.";
                    operationError = voiceStatus;
                    showStatus(voiceStatus);
                }
            });
            return;
        }
        if (microphonePause != null) {
            microphonePause.tap();
            return;
        }
        admissionPromptedVoice = "";
        requestVoiceAdmission(voiceIdentity);
    }

    /**
     * Asks MainActivity once per identity. When it answers, the microphone pause starts only if
     * the same identity is still active.
     */
    private void requestVoiceAdmission(String identity) {
        if (!(activity instanceof MainActivity)
                || identity.equals(admissionPromptedVoice)) return;

        admissionPromptedVoice = identity;
        ((MainActivity) activity).prepareTableVoice(() -> {
            if (active() && foreground && identity.equals(voiceIdentity)) {
                ensureMicrophonePause(identity);
            }
        });
    }

    /**
     * At most one pause control exists. Without admission it falls back to requesting admission.
     * Its callbacks act only while the same identity is active and still admitted.
     */
    private void ensureMicrophonePause(String identity) {
        if (!(activity instanceof MainActivity) || microphonePause != null) return;
        MainActivity main = (MainActivity) activity;
        if (!main.tableVoiceAdmitted()) {
            requestVoiceAdmission(identity);
            return;
        }
        microphonePause = new TableVoicePause(
                activity,
                api,
                actor,
                scene.id,
                () -> active() && foreground && showing()
                        && identity.equals(voiceIdentity)
                        && main.tableVoiceAdmitted(),
                microphoneOn -> {
                    if (voice != null && identity.equals(voiceIdentity)) {
                        voice.setMicrophone(microphoneOn);
                    }
                },
                state -> {
                    microphoneState = state;
                    paintVoice();
                }
        );
        microphonePause.start();
    }

    private SharedPreferences speakerPreferences() {
        return activity.getSharedPreferences("table_voice_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Mutes are stored per actor and per room, so each table keeps its own list for each account.
     */
    private String speakerKey(String room) {
        return "muted-seat:" + actor + ":" + room;
    }

    /**
     * One button per remote seated player whose microphone is on, skipping this user and
     * spectators. Each status is matched to a seat by both occupancy and user id. Buttons are
     * created once, painted again only when their tag state changes, positioned at the board's
     * anchor, and removed when no longer listed.
     */
    private void paintPlayerSpeakers() {
        if (playerSpeakerHost == null || scene == null || voice == null || board == null) return;

        HashSet<String> visible = new HashSet<>();
        int size = dp(36);
        for (int index = 0; playerVoice != null && index < playerVoice.length(); index++) {
            JSONObject status = playerVoice.optJSONObject(index);
            if (status == null
                    || !status.optBoolean("mic")
                    || status.optBoolean("spectator")) continue;
            String occupancy = status.optString("seatOccupancyId");
            String user = status.optString("userId");
            if (user.equals(actor) || occupancy.isEmpty()) continue;

            for (int seat = 0; seat < scene.players.size(); seat++) {
                BaccaratSharedScene.Player player = scene.players.get(seat);
                if (player == null
                        || !player.occupancyId.equals(occupancy)
                        || !player.userId.equals(user)) continue;

                RectF anchor = board.playerSpeakerAnchor(seat, size);
                if (anchor == null) break;
                visible.add(occupancy);
                TableAudioButton control = playerSpeakers.get(occupancy);
                if (control == null) {
                    control = new TableAudioButton(activity, false);
                    control.compactPlayerControl();
                    String participantRoom = scene.id;
                    control.setOnClickListener(ignored ->
                            togglePlayerSpeaker(participantRoom, occupancy));
                    playerSpeakerHost.addView(
                            control,
                            new FrameLayout.LayoutParams(size, size)
                    );
                    playerSpeakers.put(occupancy, control);
                }
                boolean muted = mutedPlayers.contains(occupancy);
                boolean talking = status.optBoolean("speaking");
                String describedState = player.name + "|"
                        + listening + "|" + muted + "|" + talking;
                if (!describedState.equals(control.getTag())) {
                    control.setTag(describedState);
                    TableVoice.paintParticipant(
                            control,
                            listening,
                            muted,
                            talking,
                            player.name
                    );
                }
                control.setTranslationX(anchor.left);
                control.setTranslationY(anchor.top);
                break;
            }
        }

        Iterator<Map.Entry<String, TableAudioButton>> iterator =
                playerSpeakers.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, TableAudioButton> stale = iterator.next();
            if (!visible.contains(stale.getKey())) {
                playerSpeakerHost.removeView(stale.getValue());
                iterator.remove();
            }
        }
    }

    /**
     * HashSet.add returns false for an occupancy already muted, which turns the tap into an
     * unmute. The whole set is saved before the voice session is updated.
     */
    private void togglePlayerSpeaker(String room, String occupancy) {
        if (!active()
                || !showing()
                || voice == null
                || scene == null
                || !scene.id.equals(room)
                || !playerSpeakers.containsKey(occupancy)) {
            return;
        }

        boolean nowMuted = mutedPlayers.add(occupancy);
        if (!nowMuted) mutedPlayers.remove(occupancy);
        speakerPreferences().edit()
                .putStringSet(speakerKey(room), new HashSet<>(mutedPlayers))
                .apply();
        voice.setOccupancyMuted(occupancy, nowMuted);
        paintPlayerSpeakers();
    }

    /**
     * The microphone countdown and description come from the pause state when there is one.
     */
    private void paintVoice() {
        paintPlayerSpeakers();
        if (mic != null) {
            mic.setActive(usingMicrophone);
            speaker.setActive(listening);
            mic.setCountdown(microphoneState == null ? "" : microphoneState.countdown());
            if (microphoneState != null) {
                mic.setContentDescription(microphoneState.description());
            }
        }
    }

    /**
     * The microphone pause is detached before it is closed, so its callbacks see no active pause.
     * Saved mutes stay in preferences and return with the next voice session.
     */
    private void closeVoice() {
        if (playerSpeakerHost != null) playerSpeakerHost.removeAllViews();
        playerSpeakers.clear();
        playerVoice = new JSONArray();
        mutedPlayers.clear();
        TableVoicePause pause = microphonePause;
        microphonePause = null;
        if (pause != null) pause.close();
        microphoneState = null;
        voiceIdentity = "";
        if (voice != null) {
            voice.close();
            voice = null;
        }
        if (voiceHost != null) voiceHost.removeAllViews();
        usingMicrophone = false;
        listening = false;
        if (mic != null) {
            mic.setActive(false);
            mic.setCountdown("");
            mic.setEnabled(false);
        }
        if (speaker != null) {
            speaker.setActive(false);
            speaker.setEnabled(false);
        }
    }

    /**
     * The pulse is removed before it is posted, so repeated calls never run two 250 ms loops.
     */
    private void startClock() {
        clock.removeCallbacks(pulse);
        clock.post(pulse);
    }

    /**
     * The loop stops by itself when the panel is inactive, in the background or without a dialog,
     * and startClock starts it again.
     */
    private void tick() {
        if (!active() || !foreground || !showing()) return;
        if (connected && scene != null) {
            updateTableStatus();
            if (board != null) board.invalidate();
        }
        clock.postDelayed(pulse, 250);
    }

    /**
     * Returns a room only in management mode, with the manage permission and an actionable panel.
     */
    private BaccaratSharedProjection.Room managedRoom(String target) {
        if (!management || projection == null || !projection.canManage || !actionable()) return null;

        return findRoom(target);
    }

    private BaccaratSharedProjection.Room findRoom(String target) {
        if (projection == null) return null;
        for (BaccaratSharedProjection.Room table : projection.rooms) {
            if (table.id.equals(target)) return table;
        }
        return null;
    }

    private BaccaratSharedProjection.Room editableRoom(String target) {
        BaccaratSharedProjection.Room table = managedRoom(target);
        return table != null && table.canEdit ? table : null;
    }

    /**
     * If deletion is blocked, the server's reason or a default is shown. At confirmation the room
     * is checked again and its version must match the one shown, otherwise nothing is sent.
     */
    private void deleteTable(String target) {
        BaccaratSharedProjection.Room table = managedRoom(target);
        if (table == null) return;
        if (!table.canDelete) {
            showInformation(
                    "Eliminar mesa",
                    table.manageBlockedReason.isEmpty()
                            ? "La mesa debe estar vacía."
                            : table.manageBlockedReason
            );
            return;
        }
        new AlertDialog.Builder(
                activity,
                dark
                        ? android.R.style.Theme_Material_Dialog_Alert
                        : android.R.style.Theme_Material_Light_Dialog_Alert
        )
                .setTitle("Eliminar mesa")
                .setMessage("¿Eliminar «" + table.name + "»? Se conservan el historial y los saldos.")
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Eliminar", (dialog, which) -> {
                    BaccaratSharedProjection.Room current = managedRoom(target);
                    if (current == null
                            || !current.canDelete
                            || current.version != table.version) {
                        showStatus("La mesa cambió. Vuelve a comprobarla.");
                        return;
                    }
                    try {
                        JSONObject body = new JSONObject()
                                .put("roomId", target)
                                .put("expectedVersion", current.version);
                        writing = true;
                        renderLobby();
                        api.baccaratRequest(
                                actor,
                                "/api/baccarat/delete",
                                body,
                                (data, failure) -> {
                                    writing = false;
                                    if (!active() || !foreground) return;
                                    renderLobby();
                                    if (failure != null) {
                                        showStatus(failure.getMessage());
                                    } else {
                                        onLobbyChanged.run();
                                    }
                                }
                        );
                    } catch (JSONException location) {
                        throw new AssertionError(location);
                    }
                })
                .show();
    }

    /**
     * Permission is checked again here, so a stale create button does nothing.
     */
    void createTable() {
        if (!canCreate()) {
            return;
        }
        tableForm(null);
    }

    private void editTable(String target) {
        BaccaratSharedProjection.Room table = editableRoom(target);
        if (table != null) tableForm(table);
    }

    /**
     * Editing requires management rights. New tables start at 4600 to 460000 units and the seat
     * count is capped at six or the api limit, whichever is lower. The rate code MN is labelled
     * with the word fichas and other codes appear as they are.
     */
    private void tableForm(BaccaratSharedProjection.Room existing) {
        boolean editing = existing != null;
        boolean owner = management
                && projection != null
                && projection.canManage;
        if (editing && !owner) return;

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(16), 0, dp(16), 0);

        ChipDisplay.Rate rate = ChipDisplay.currentRate();
        long initialMinimum = editing
                ? existing.min
                : 4600L;
        long initialMaximum = editing
                ? existing.max
                : 460000L;
        String minimumInput = ChipDisplay.maximumInput(
                rate,
                initialMinimum
        );
        String maximumInput = ChipDisplay.maximumInput(
                rate,
                initialMaximum
        );
        String unit = "MN".equals(rate.code) ? "fichas" : rate.code;
        int maximumSeats = Math.min(api.baccaratSeatLimit(), 6);

        EditText name = field(
                "Nombre de la mesa",
                editing ? existing.name : "Bacará"
        );
        EditText seats = field(
                "Asientos (2 a " + maximumSeats + ")",
                editing
                        ? String.valueOf(Math.min(existing.capacity, maximumSeats))
                        : String.valueOf(maximumSeats)
        );
        EditText minimum = field("Apuesta mínima", minimumInput);
        EditText maximum = field("Apuesta máxima", maximumInput);
        EditText password = field(
                "PIN opcional de cuatro cifras",
                ""
        );

        creationField(
                content,
                "Nombre de la mesa",
                name,
                "Lo verán los jugadores de la Unión."
        );
        creationField(
                content,
                "Asientos · de 2 a " + maximumSeats,
                seats,
                "Incluye a quien tiene la banca."
        );
        creationField(
                content,
                "Apuesta mínima de la Banca · " + unit,
                minimum,
                "Los demás jugadores pueden aceptar toda la apuesta o una parte."
        );
        // The unlimited option is shown when the api, the projection or the edited room supports
        // it. Turning it on hides the maximum field.
        boolean unlimitedOffered = api.baccaratUnlimitedBet()
                || projection != null && projection.unlimitedBetSupported
                || editing && existing.unlimitedSupported;
        CheckBox unlimitedBet = new CheckBox(activity);
        unlimitedBet.setText("Sin límite de mesa");
        unlimitedBet.setTextColor(colors.ink);
        unlimitedBet.setTag("baccarat.management.unlimited");
        unlimitedBet.setChecked(editing && existing.unlimitedBet);
        unlimitedBet.setVisibility(unlimitedOffered
                ? View.VISIBLE : View.GONE);
        content.addView(unlimitedBet);
        LinearLayout automaticMaximum = new LinearLayout(activity);
        automaticMaximum.setOrientation(LinearLayout.VERTICAL);
        creationField(
                automaticMaximum,
                "Apuesta máxima de la Banca · " + unit,
                maximum,
                "Tope de cada oferta; no recarga el saldo."
        );
        content.addView(automaticMaximum);
        automaticMaximum.setVisibility(unlimitedBet.isChecked()
                ? View.GONE : View.VISIBLE);
        unlimitedBet.setOnCheckedChangeListener((button, checked) ->
                automaticMaximum.setVisibility(checked
                        ? View.GONE : View.VISIBLE));
        // Index 0 is permanent. Only owners see the choice, and every table saved by a non-owner
        // is temporary.
        Spinner lifetime = new Spinner(activity);
        lifetime.setTag("baccarat.management.lifetime");
        lifetime.setAdapter(new ArrayAdapter<>(
                activity,
                android.R.layout.simple_spinner_dropdown_item,
                new String[]{
                        "Permanente",
                        "Temporal · 30 minutos sin actividad"
                }
        ));
        lifetime.setSelection(
                editing && "temporary".equals(existing.lifetime) ? 1 : 0
        );
        if (owner) {
            content.addView(text("Duración de la mesa", 12, true));
            content.addView(lifetime, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dp(48)
            ));
            content.addView(text(
                    "La temporal se retira sólo al estar vacía, tras 30 minutos sin actividad. Nunca interrumpe una mano.",
                    11,
                    false
            ));
        } else {
            content.addView(text(
                    "Mesa temporal de la Unión · se retira tras 30 minutos sin actividad, cuando está vacía.",
                    11,
                    false
            ));
        }
        if (!editing) {
            creationField(
                    content,
                    "PIN opcional · 4 cifras",
                    password,
                    "Déjalo vacío para crear una mesa sin PIN."
            );
        }
        content.addView(text(
                "Mesa compartida en la Unión. Para sentarse hace falta saldo Para jugar en el club; editar no cambia saldos ni liquidaciones.",
                11,
                false
        ));
        name.setInputType(InputType.TYPE_CLASS_TEXT);
        name.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(80)
        });
        seats.setInputType(InputType.TYPE_CLASS_NUMBER);
        password.setInputType(
                InputType.TYPE_CLASS_NUMBER
                        | InputType.TYPE_NUMBER_VARIATION_PASSWORD
        );

        TextView feedback = text("", 12, false);
        content.addView(feedback);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(content);

        AlertDialog dialog = new AlertDialog.Builder(
                activity,
                dark
                        ? android.R.style.Theme_Material_Dialog_Alert
                        : android.R.style.Theme_Material_Light_Dialog_Alert
        )
                .setTitle(editing
                        ? "Editar mesa de Bacará"
                        : "Crear mesa de Bacará")
                .setView(scroll)
                .setNegativeButton("Cancelar", null)
                .setPositiveButton(editing ? "Guardar" : "Crear", null)
                .create();
        // The positive button is replaced after showing, so a failed check keeps the form open
        // with the user's input.
        dialog.setOnShowListener(shown -> dialog.getButton(
                AlertDialog.BUTTON_POSITIVE
        ).setOnClickListener(view -> {
            if (!active() || !foreground) return;
            // The amount fields were converted with the rate at opening, so a rate change stops
            // saving rather than sending amounts converted wrongly.
            if (!rate.equals(ChipDisplay.currentRate())) {
                feedback.setText(
                        "Cambió la moneda o el tipo de cambio. "
                                + "Conservamos tus datos; cierra y revisa antes de guardar."
                );
                return;
            }
            BaccaratSharedProjection.Room currentExisting = editing
                    ? editableRoom(existing.id)
                    : null;
            if (editing && (currentExisting == null
                    || currentExisting.version != existing.version)
                    || !editing && !canCreate()) {
                feedback.setText(
                        "Cambió la mesa o el permiso. "
                                + "Conservamos tus datos; cierra y revisa su estado."
                );
                return;
            }
            try {
                String requestedName = name.getText()
                        .toString()
                        .trim();
                String requestedPassword = password.getText()
                        .toString();
                int requestedSeats = Integer.parseInt(
                        seats.getText().toString()
                );
                // An amount left as shown keeps its exact initial units. Only edited text is
                // converted through the rate, which avoids rounding drift. Example: an untouched
                // minimum sends 4600 for a new table.
                long minimumUnits = minimum.getText()
                        .toString()
                        .equals(minimumInput)
                        ? initialMinimum
                        : ChipDisplay.chips(
                        rate,
                        ChipDisplay.entered(
                                minimum.getText().toString()
                        )
                );
                boolean unlimited = unlimitedOffered
                        && unlimitedBet.isChecked();
                // With unlimited on, the maximum equals the minimum for validation only, and
                // maxBetUnits is left out of the body.
                long maximumUnits = unlimited
                        ? minimumUnits
                        : maximum.getText()
                        .toString()
                        .equals(maximumInput)
                        ? initialMaximum
                        : ChipDisplay.chips(
                        rate,
                        ChipDisplay.entered(
                                maximum.getText().toString()
                        )
                );
                // Invalid input, and text that parseInt rejects, both end in the catch below with
                // one generic message. The PIN is checked only when creating.
                if (requestedName.isEmpty()
                        || requestedName.length() > 80
                        || requestedSeats < 2
                        || requestedSeats > maximumSeats
                        || minimumUnits < 1
                        || maximumUnits < minimumUnits
                        || !editing
                        && !requestedPassword.isEmpty()
                        && !TablePinAccess.valid(
                        requestedPassword
                )) {
                    throw new IllegalArgumentException();
                }

                JSONObject body = new JSONObject()
                        .put("name", requestedName)
                        .put("capacity", requestedSeats)
                        .put("minBetUnits", minimumUnits)
                        .put(
                                "lifetime",
                                owner && lifetime.getSelectedItemPosition() == 0
                                        ? "permanent"
                                        : "temporary"
                        );
                if (unlimitedOffered) {
                    body.put("unlimitedBet", unlimited);
                }
                if (!unlimited) {
                    body.put("maxBetUnits", maximumUnits);
                }
                if (editing) {
                    body.put("roomId", existing.id)
                            .put("expectedVersion", existing.version);
                } else {
                    body.put("sharedInUnion", true);
                    if (!requestedPassword.isEmpty()) {
                        body.put("tablePin", requestedPassword);
                    }
                }
                // The button stays disabled until the server answers. On success the dialog closes
                // and the lobby listener runs.
                writing = true;
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                api.baccaratRequest(
                        actor,
                        "/api/baccarat/" + (editing ? "edit" : "create"),
                        body,
                        (data, failure) -> {
                            writing = false;
                            if (!active()) return;
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                            renderLobby();
                            if (failure != null) {
                                feedback.setText(failure.getMessage());
                                return;
                            }
                            dialog.dismiss();
                            onLobbyChanged.run();
                        }
                );
            } catch (Exception problem) {
                feedback.setText("Revisa el nombre, los asientos, los importes y el PIN.");
            }
        }));
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private TextView text(String value, int size, boolean strong) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(strong ? colors.ink : colors.muted);
        view.setTypeface(Typeface.DEFAULT, strong ? Typeface.BOLD : Typeface.NORMAL);
        view.setPadding(dp(5), dp(2), dp(5), dp(2));
        return view;
    }

    private void creationField(
            LinearLayout container,
            String labelText,
            EditText input,
            String hint
    ) {
        input.setId(View.generateViewId());
        TextView label = text(labelText, 12, true);
        label.setLabelFor(input.getId());
        container.addView(label);
        container.addView(input);
        container.addView(text(hint, 11, false));
    }

    /**
     * Fields default to decimal numeric input. Callers that need text, or PIN digits, set their
     * own type afterwards.
     */
    private EditText field(String hint, String value) {
        EditText input = new EditText(activity);
        input.setHint(hint);
        input.setContentDescription(hint);
        input.setText(value);
        input.setTextColor(colors.ink);
        input.setHintTextColor(colors.muted);
        input.setTextSize(14);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        input.setMinHeight(dp(48));
        return input;
    }

    private GradientDrawable portraitTableButton() {
        GradientDrawable drawable = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xff3a4934, 0xff213025}
        );
        drawable.setCornerRadius(dp(18));
        drawable.setStroke(dp(1), 0xffa7a17f);
        return drawable;
    }

    private GradientDrawable classicWagerButton() {
        GradientDrawable fill = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xfff3d0a9, 0xffdfa46b}
        );
        fill.setCornerRadius(dp(18));
        fill.setStroke(dp(1), 0xffefd0aa);
        return fill;
    }

    private Button button(String label, Runnable action) {
        Button button = new RaisedButton(activity);
        button.setAllCaps(false);
        button.setText(label);
        button.setTextSize(12);
        button.setTextColor(colors.ink);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(dp(48));
        button.setPadding(dp(8), 0, dp(8), 0);
        GradientDrawable fill = portraitTableButton();
        button.setTextColor(0xfff0e5d0);
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(dark ? 0x33ffffff : 0x22553d25),
                fill,
                null
        ));
        button.setElevation(dp(3));
        button.setOnClickListener(ignored -> action.run());
        return button;
    }

    private GradientDrawable surface(int fill) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(12));
        drawable.setStroke(dp(1), colors.edge);
        return drawable;
    }

    /**
     * Rounds to the nearest pixel. Example: 8 dp at density 2.75 gives 22 px.
     */
    private int dp(float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * One lobby card per table: a heading with open, seat and drag grip, and collapsible details
     * holding a live preview and the management buttons.
     */
    private final class Row {
        final String id;
        final LinearLayout view;
        final View grip;
        final LobbyTableHeading heading;
        final LinearLayout details;
        final BaccaratSharedView preview;
        final LobbyTableHeading.RowAction enter;
        final LobbyTableHeading.RowAction sit;
        final Button edit;
        final Button remove;
        final TextView managementStatus;
        boolean expanded;

        /**
         * The theme and the compact flag are read at construction, which is why
         * setLobbyPresentation rebuilds every row.
         */
        Row(String table) {
            id = table;
            view = new LinearLayout(activity);
            view.setOrientation(LinearLayout.VERTICAL);
            view.setTag("lobby.baccarat.room." + id);
            grip = tableOrder.grip(activity, id);
            heading = new LobbyTableHeading(
                    activity,
                    lobbyTheme,
                    lobbyCompact,
                    grip
            );
            heading.styleCard(view);
            view.addView(heading);
            tableOrder.bindSurface(heading, id);
            tableOrder.bindSurface(heading.name, id);
            tableOrder.bindSurface(view, id);

            details = new LinearLayout(activity);
            details.setOrientation(LinearLayout.VERTICAL);
            details.setPadding(dp(8), 0, dp(8), dp(6));
            preview = new BaccaratSharedView(activity, dark);
            preview.setPreviewOnly(true);
            preview.setVisibility(View.GONE);
            preview.setOnClickListener(ignored -> open(id));
            details.addView(preview, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dp(lobbyCompact ? 250 : 210)
            ));
            enter = heading.openAction(() -> open(id));
            enter.setTag("lobby.baccarat.open." + id);
            // Mirrors join() for the lobby: a true result from checkTableQueue consumes the tap, a
            // queued user leaves the queue, and a full table with automatic seating joins the
            // queue. Otherwise the user is seated directly through open.
            sit = heading.seatAction(() -> {
                if (!tablePlayAllowed()
                        || automaticSeating()
                        && ((MainActivity) activity)
                        .checkTableQueue("baccarat", id)) {
                    return;
                }
                if (automaticSeating()
                        && ((MainActivity) activity)
                        .queuedForTable("baccarat", id)) {
                    ((MainActivity) activity).leaveTableSeating();
                    return;
                }
                BaccaratSharedProjection.Room latest = findRoom(id);
                if (automaticSeating()
                        && latest != null
                        && latest.seated >= latest.seatLimit) {
                    queueLobbySeat(latest);
                } else {
                    open(id, true);
                }
            });
            sit.setTag("lobby.baccarat.seating." + id);
            edit = button("Editar mesa", () -> editTable(id));
            edit.setTag("lobby.baccarat.edit." + id);
            details.addView(edit, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));
            remove = button("Eliminar mesa", () -> deleteTable(id));
            remove.setTag("lobby.baccarat.delete." + id);
            details.addView(remove, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));
            managementStatus = text("", 11, false);
            details.addView(managementStatus);
            details.setVisibility(View.GONE);
            view.addView(details);
            View.OnClickListener toggle =
                    ignored -> expand(!expanded);
            heading.setOnClickListener(toggle);
            heading.name.setOnClickListener(toggle);
        }

        /**
         * The accessibility description follows the expanded state.
         */
        void expand(boolean value) {
            expanded = value;
            details.setVisibility(value ? View.VISIBLE : View.GONE);
            heading.setContentDescription((value
                    ? "Ocultar opciones de "
                    : "Mostrar opciones de ") + heading.name.getText());
        }

        /**
         * Refreshes the card from the latest room data. Management buttons show only with manage
         * rights, editing also needs the room's edit permission, and both need an actionable
         * panel.
         */
        void apply(BaccaratSharedProjection.Room table) {
            boolean managed = management && projection != null && projection.canManage;
            edit.setVisibility(managed ? View.VISIBLE : View.GONE);
            edit.setEnabled(managed && table.canEdit && actionable());
            remove.setVisibility(managed ? View.VISIBLE : View.GONE);
            remove.setEnabled(managed && actionable());
            managementStatus.setVisibility(managed ? View.VISIBLE : View.GONE);
            label(managementStatus, ("temporary".equals(table.lifetime)
                    ? "Temporal · 30 minutos sin actividad"
                    : "Permanente")
                    + (!table.canEdit && !table.manageBlockedReason.isEmpty()
                    ? " · " + table.manageBlockedReason : ""));

            label(heading.name, table.name);
            label(heading.buyIn, ChipDisplay.amount(table.min));
            heading.seats(table.seated, table.seatLimit);
            // A table counts as live in any phase other than waiting, countdown and finished.
            boolean finished = "finished".equals(table.phase);
            boolean live = !"waiting".equals(table.phase)
                    && !"countdown".equals(table.phase)
                    && !finished;
            heading.markPlayStatus(
                    live,
                    table.entryWindowUntil,
                    projection.serverNow
            );
            String bet = table.unlimitedBet
                    ? "Desde " + ChipDisplay.format(table.min)
                    + " · Sin límite de mesa"
                    : "Oferta " + ChipDisplay.format(table.min)
                    + " – " + ChipDisplay.format(table.max);
            heading.describe(
                    "Bacará · " + bet
                            + ("temporary".equals(table.lifetime)
                            ? " · Temporal" : ""),
                    table.seated,
                    table.seatLimit
            );
            if (table.preview == null) {
                preview.clear();
                preview.setVisibility(View.GONE);
            } else {
                preview.accept(table.preview);
                preview.setVisibility(View.VISIBLE);
            }
            enter.setEnabled(connected && !writing && foreground);
            enter.describe("Abrir mesa " + table.name);
            view.setContentDescription(
                    table.name + ". " + table.seated
                            + " de " + table.seatLimit
                            + " asientos. Entrada desde "
                            + ChipDisplay.amount(table.min)
            );
            // The seat shortcut appears only with automatic seating, when table play is allowed
            // and the user holds no seat anywhere in this panel.
            sit.setVisibility(automaticSeating()
                    && tablePlayAllowed()
                    && ownRoom().isEmpty()
                    ? View.VISIBLE
                    : View.GONE);
            if (automaticSeating()) {
                MainActivity main = (MainActivity) activity;
                boolean checking = main.canCheckTableQueue(
                        "baccarat",
                        id
                );
                sit.queue(
                        main.queuedForTable("baccarat", id),
                        main.tableQueuePosition("baccarat", id),
                        table.seated >= table.seatLimit,
                        table.name,
                        checking,
                        main.tableQueueActionProblem("baccarat", id)
                );
                // Stays usable while the queue can be checked, even during another request.
                // Otherwise it needs an actionable panel and an idle queue.
                sit.setEnabled(
                        checking
                                || actionable()
                                && !main.tableQueueBusy()
                );
                String queueProblem = main.tableQueueProblem(
                        "baccarat",
                        id
                );
                // For non-managers the line that shows management status is reused to show the
                // queue problem.
                if (!managed && !queueProblem.isEmpty()) {
                    label(managementStatus, queueProblem);
                    managementStatus.setVisibility(View.VISIBLE);
                }
            }
            // A collapsed card keeps its "show options" description up to date with the latest
            // name.
            if (!expanded) {
                heading.setContentDescription(
                        "Mostrar opciones de " + table.name
                );
            }
        }
    }
}
