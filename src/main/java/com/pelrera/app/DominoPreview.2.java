package com.pelrera.app;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class DominoPreview {
    private static final String[] NAMES = {"Tú", "Rafa", "Luna", "Sol"};
    private static final int[] TWO_SEATS = {0, 2};
    private static final int[] THREE_SEATS = {0, 1, 3};
    private static final int[] FOUR_SEATS = {0, 1, 2, 3};
    private static final int[] STANDARD_DISPLAY = {0, 1, 2, 3};

    private final Activity activity;
    private final Remote remote;
    private View headerActions;
    private TableLocationAdvisory.Snapshot proximity;
    private int seatingViewer = Integer.MIN_VALUE, seatingCapacity;
    private boolean seatingLongana;
    private String[] displayedUsers;
    private final NearbySeatConnector nearbyLink = new NearbySeatConnector();
    private int[] displayedSeats = STANDARD_DISPLAY;
    private final NearbySeatPresentation.StableRing orderedRing =
            new NearbySeatPresentation.StableRing();
    private final long[] joinedAt = new long[4];
    private String seatingRoom = "";
    private final TextView connectionStatus, locationReading;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable reconnectTick = this::paintReconnectTime;
    /**
     * 0 means no countdown, -1 means the player may return until their turn ends, and any other
     * value is an elapsedRealtime deadline.
     */
    private final long[] reconnectDeadlines = new long[4];
    private final String[] reconnectNames = new String[4];
    private String connectionResult = "";
    private boolean reconnectingLocally, awayLocally;
    private long ownReconnectDeadline;
    private Runnable chooseAnySeat;
    private IntConsumer chooseSeat;
    private boolean closed;
    private boolean finishReveal;
    private MovingTile held;
    private boolean publicObserver;
    private ValueAnimator rackFlight;
    private boolean remotePairRound;
    private boolean remoteQueued;
    private ValueAnimator remoteRequestFlight;
    private MovingTile remoteRequestTile;
    private String remoteResult;
    private JSONObject shownRecap;
    private long shownRecapFee;
    private JSONArray shownRecapPlayers;
    private DominoTileFlow.Plan tileFlow;
    private RackTile touchingRack;
    private final ImageButton[] seatChoices = new ImageButton[4];
    private final String[] remoteNames = new String[4];
    private final String[] locationUsers = new String[4];
    private final String[] activeLocationUsers = new String[4];
    private int remoteSeat = -1;
    private int capacity = 4;
    private int maxPip = 9;
    private int variantMode = 9;
    private int tableHandSize = 10;
    private DominoLongana.Arm[] longanaArms = new DominoLongana.Arm[4];
    /**
     * -1 means no online placement is pending.
     */
    private long remotePendingRevision = -1L;
    private final Round round = new Round();
    private final ArrayList<RackTile> rackViews = new ArrayList<>();
    private boolean compactWindow;
    private final LinearLayout root;
    private final FrameLayout header;
    private final FrameLayout table;
    private int footerHeight;
    private final Board board;
    private final LinearLayout handHeader;
    private final TextView potLabel;
    private final LinearLayout footer;
    private final TextView ownName;
    private final LinearLayout rack;
    private final FrameLayout footerActions;
    private final ImageButton chooseSeatButton;
    private final Button automaticSeatButton;
    private final LinearLayout waitingSeat;
    private final MotionLayer motionLayer;
    private final DominoResultPanel resultPanel;

    private int displayCapacity() {
        // A two-seat table whose second seat landed on a side slot, or a three-seat table using
        // the top slot, needs the four-position layout.
        if (capacity == 2 && (displayedSeats[2]&1)!=0
                || capacity == 3 && (displayedSeats[1] == 2 || displayedSeats[3] == 2)) return 4;
        return capacity;
    }

    private void updateNearbySeats() {
        // Reordering waits while a tile is held, touched or in flight. Because the cache below is
        // not updated here, a later call applies the change.
        if (remote == null || held != null || touchingRack != null || placementInFlight()
                || rackFlight != null || tileFlow != null) return;
        // The cache key is the viewer seat, capacity, variant and a copy of the seated users.
        // seatingViewer starts at Integer.MIN_VALUE, so the first call never matches.
        if (seatingViewer == remoteSeat && seatingCapacity == capacity
                && seatingLongana == round.longana
                && Arrays.equals(displayedUsers, locationUsers)) return;
        seatingViewer = remoteSeat;
        seatingCapacity = capacity;
        seatingLongana = round.longana;
        displayedUsers = locationUsers.clone();
        int[] next = orderedSeatSlots();
        if (!Arrays.equals(next, displayedSeats)) {
            displayedSeats = next;
            // Applied after the current callback returns.
            board.post(() -> {
                updateVoiceButtons();
                positionSeatChoices();
            });
        }
    }

    void locationReading(String reading) {
        if (!reading.contentEquals(locationReading.getText())) {
            locationReading.setText(reading);
        }
        locationReading.setVisibility(reading.isEmpty() ? View.GONE : View.VISIBLE);
    }

    void locationStatus(TableLocationAdvisory.Snapshot snapshot) {
        // Compares by reference, so only a new snapshot object repaints; null also drops the
        // nearby link.
        if (proximity == snapshot) return;
        proximity = snapshot;
        if (snapshot == null) nearbyLink.clear();
        updateOwnSeatLabel(winningSeat(0));
        updateTurnDescription();
        board.invalidate();
    }

    private int[] orderedSeatSlots() {
        long[] joined = new long[capacity];
        for (int display = 0; display < capacity; display++) {
            int seat = relativeSeat(display);
            String user = locationUsers[seat];
            // Empty seats sort last.
            joined[display] = user == null || user.isEmpty()
                    ? Long.MAX_VALUE : joinedAt[seat];
        }
        // Three-seat longana anchors on slot 2; other tables on half the capacity.
        int anchor = round.longana && capacity == 3 ? 2 : capacity / 2;
        int[] base = NearbySeatPresentation.baseline(capacity, 4, anchor);
        int[] ordered = orderedRing.resolve(seatingRoom, base, joined, 2, -1, remoteSeat);
        // Slots past the capacity keep their standard position.
        int[] slots = STANDARD_DISPLAY.clone();
        for (int display = 0; display < capacity; display++) {
            slots[relativeSeat(display)] = ordered[display];
        }
        return slots;
    }

    private TableLocationAdvisory.State locationState(int dominoSeat) {
        return proximity == null || locationUsers[dominoSeat] == null ? null
                : proximity.player(locationUsers[dominoSeat]);
    }

    private boolean showEyes(int dominoSeat) {
        return NearbySeatPresentation.showEyes(proximity, locationUsers[dominoSeat],
                activeLocationUsers);
    }

    DominoPreview(Activity activity, Runnable exit, boolean twoPlayerLongana, boolean fourPlayerLongana) {
        this(activity, exit, twoPlayerLongana, fourPlayerLongana, null);
    }

    View view() { return root; }

    /** Rebuilds the shown result text of a finished round after a currency change. */
    void currencyChanged() {
        if (closed) return;
        if (round.finished && shownRecapPlayers != null) {
            // Rebuilt only while a finished round's recap is shown; the panel is repainted only
            // when it is revealed.
            remoteResult = describeRemoteResult(shownRecap, !remotePairRound)
                    + settlementText(shownRecap);
            if (finishReveal) paintResult(shownRecap, shownRecapPlayers, shownRecapFee);
        }
        refresh();
    }

    /** Shows the table as a public observer. */
    void showAsObserver() {
        publicObserver = true;
        refresh();
    }

    void applyReconnectState(JSONObject room, boolean disconnectedByTimeout, boolean turnExpired,
            long ownTimeoutDeadline) {
        // Every call rebuilds the reconnect state from the room, so players missing from it lose
        // their countdown.
        Arrays.fill(reconnectDeadlines, 0L);
        Arrays.fill(reconnectNames, null);
        ownReconnectDeadline = 0L;
        // Compared against the previous values before they are overwritten below; only this
        // decides whether a full refresh is needed.
        boolean changed = reconnectingLocally || awayLocally != room.optBoolean("away");
        reconnectingLocally = false;
        awayLocally = room.optBoolean("away");
        JSONObject reconnectResult = room.optJSONObject("result");
        if (disconnectedByTimeout) {
            connectionResult = turnExpired
                    ? "Perdiste la mano porque se agotó tu turno"
                    : "Perdiste la mano por desconexión";
        } else if (reconnectResult != null && round.finished
                && "disconnect".equals(reconnectResult.optString("exitKind"))) {
            connectionResult = describeRemoteResult(reconnectResult, !remotePairRound)
                    + settlementText(reconnectResult);
        } else {
            connectionResult = "";
        }
        if ("playing".equals(room.optString("phase"))) {
            // A missing server time reads as 0 and disables all countdowns.
            long wallNow = room.optLong("serverNow");
            long grace = room.optLong("reconnectGraceMs");
            long monotonicNow = SystemClock.elapsedRealtime();
            // A countdown needs the server time. Unless the turn expired, it also needs a grace
            // period of at most 120000 ms; other values show no countdowns.
            if (wallNow > 0 && (turnExpired || grace > 0 && grace <= 120000L)) {
                if (remoteSeat >= 0 && !room.optBoolean("waitingForNextRound") && !remoteQueued) {
                    // Only a seated player who is neither waiting for the next round nor queued
                    // gets a deadline of their own. After an expired turn the caller's deadline is
                    // used as given; otherwise it is the grace period counted from now.
                    ownReconnectDeadline = turnExpired ? ownTimeoutDeadline
                            : monotonicNow + grace;
                }
                JSONArray reconnecting = room.optJSONArray("reconnecting");
                if (reconnecting != null) for (int j = 0; j < reconnecting.length()
                        && j < capacity; j++) {
                    JSONObject player = reconnecting.optJSONObject(j);
                    // The seat from the room is bounds-checked, and at most capacity entries are
                    // read.
                    int seat = wireSeat(player, "seat");
                    if (seat >= 0 && seat < capacity) {
                        long deadline = player.optLong("deadlineAt");
                        boolean timedOut = turnExpired
                                ? deadline - wallNow <= 300000L
                                : deadline > 0 && deadline - wallNow <= grace;
                        if (timedOut) {
                            // Converts the server's wall-clock gap into an elapsedRealtime
                            // deadline, so changes to the device clock don't move the countdown. A
                            // deadline already past becomes "now". A missing deadline becomes -1,
                            // which is painted as "until the turn ends".
                            reconnectDeadlines[seat] = deadline > 0
                                    ? monotonicNow + Math.max(0, deadline - wallNow) : -1;
                            reconnectNames[seat] = seatName(relativeSeat(seat));
                        }
                    }
                }
            }
        }
        if (changed) refresh();
        paintReconnectTime();
    }

    void reconnectReadFailed() {
        // Starts local reconnecting only when the player has a deadline of their own, and only
        // once.
        if (closed || ownReconnectDeadline == 0 || reconnectingLocally) return;
        reconnectingLocally = true;
        refresh();
        paintReconnectTime();
    }

    private void paintReconnectTime() {
        // Keeps at most one pending tick. Removing it before the closed check stops all ticks once
        // the preview is closed.
        handler.removeCallbacks(reconnectTick);
        if (closed) return;
        long localNow = SystemClock.elapsedRealtime();
        StringBuilder text = new StringBuilder(connectionResult);
        long delay = Long.MAX_VALUE;
        if (awayLocally && !reconnectingLocally) text.append("Volviendo a tu asiento…");
        if (reconnectingLocally) {
            long visibleDeadline = ownReconnectDeadline;
            long remaining = visibleDeadline - localNow;
            text.append(DominoSeatRecovery.reconnectingMessage(
                    visibleDeadline, localNow));
            // Schedules the next tick for the moment the remaining time crosses a whole second, so
            // the countdown changes exactly on the boundary. For example, 2350 ms gives a delay of
            // 350 ms, and exactly 2000 ms gives 1000 ms.
            if (remaining > 0) delay = ((remaining - 1) % 1000) + 1;
        }
        for (int seat = 0; seat < capacity; seat++) {
            // The local player's own line is already covered by the away or reconnecting message.
            if (reconnectNames[seat] == null || (awayLocally || reconnectingLocally)
                    && seat == remoteSeat) continue;
            if (text.length() > 0) text.append('\n');
            long remaining = reconnectDeadlines[seat] - localNow;
            text.append(reconnectNames[seat]);
            if (reconnectDeadlines[seat] == -1) {
                text.append(" · Puede volver hasta que termine su turno.");
            } else if (remaining > 0) {
                // Rounds up, so 2350 ms shows as 3 s and only reads 0 once the deadline has
                // passed. Together with the delay below, the label drops from 3 to 2 just as 2000
                // ms remain.
                text.append(" · ").append((remaining + 999) / 1000)
                        .append(" s para reconectar o pierde la mano.");
                delay = Math.min(delay, ((remaining - 1) % 1000) + 1);
            } else {
                text.append(" · Comprobando el resultado…");
            }
        }
        if (!text.toString().contentEquals(connectionStatus.getText())) {
            connectionStatus.setText(text);
        }
        connectionStatus.setVisibility(text.length() == 0 ? View.GONE : View.VISIBLE);
        if (delay != Long.MAX_VALUE) handler.postDelayed(reconnectTick, delay);
    }

    /** Shows the waiting-room seat controls. {@code availableSeat} receives the chosen
     * seat; {@code chooseSeat} runs from the general seat button. */
    void showSeatPicker(JSONObject room, IntConsumer availableSeat, Runnable chooseSeat) {
        automaticSeatButton.setVisibility(View.GONE);
        // A null room, or one that doesn't allow joining, hides the general seat button.
        chooseAnySeat = room == null || !room.optBoolean("canJoin") ? null : chooseSeat;
        chooseSeatButton.setContentDescription(DominoLobby.hasAutomaticEntry(room) ? "Sentarme" : "Elegir asiento");
        chooseSeatButton.setVisibility(chooseAnySeat != null ? View.VISIBLE : View.GONE);
        bindSeatChoices(room, availableSeat);
    }

    private void bindSeatChoices(JSONObject room, IntConsumer availableSeat) {
        chooseSeat = room == null || !room.optBoolean("canJoin") ? null : availableSeat;
        boolean changed = false;
        for (int seat = 0; seat < seatChoices.length; seat++) {
            ImageButton button = seatChoices[seat];
            boolean visible = chooseSeat != null && seat < capacity
                    && DominoLobby.entrySeatAvailable(room, seat);
            // Buttons are created once per seat and never removed; later calls only toggle
            // visibility.
            if (visible && button == null) {
                int selectedSeat = seat;
                button = seatButton("Asiento libre " + (seat + 1), "domino.seat." + seat,
                        () -> { if (!closed && chooseSeat != null) chooseSeat.accept(selectedSeat); });
                seatChoices[seat] = button;
                table.addView(button, new FrameLayout.LayoutParams(dp(48), dp(48)));
                changed = true;
            }
            if (button != null && (button.getVisibility() == View.VISIBLE) != visible) {
                button.setVisibility(visible ? View.VISIBLE : View.GONE);
                changed = true;
            }
        }
        positionSeatChoices();
        if (changed) refresh();
    }

    void showAutomaticSeat(JSONObject room, IntConsumer availableSeat, Runnable chooseRandom,
            boolean requested, int stableSeed, boolean enabled) {
        chooseAnySeat = chooseRandom;
        chooseSeatButton.setVisibility(View.GONE);
        TableSeating.paintButton(automaticSeatButton, requested, stableSeed,
                room != null && DominoLobby.full(room));
        automaticSeatButton.setEnabled(enabled);
        automaticSeatButton.setVisibility(chooseRandom != null ? View.VISIBLE : View.GONE);
        bindSeatChoices(room, availableSeat);
    }

    private void clearSeatPicker() {
        chooseSeat = null;
        chooseAnySeat = null;
        chooseSeatButton.setVisibility(View.GONE);
        automaticSeatButton.setVisibility(View.GONE);
        for (ImageButton button : seatChoices) if (button != null) button.setVisibility(View.GONE);
    }

    private void positionSeatChoices() {
        // Does nothing before the board has a size; updateNearbySeats posts a new placement once
        // seats are reordered.
        if (chooseSeat == null || board.getWidth() == 0 || board.getHeight() == 0) return;
        for (int visual = 0; visual < capacity; visual++) {
            ImageButton button = seatChoices[visual];
            if (button == null || button.getVisibility() != View.VISIBLE) continue;
            PointF anchor = board.seatChoiceAnchor(relativeSeat(visual));
            // Centres the 48 dp button on the anchor, then clamps it to keep 8 dp clear
            // horizontally and 4 dp vertically inside the board.
            button.setTranslationX(Math.max(dp(8), Math.min(
                    board.getWidth() - dp(56), anchor.x - dp(24))));
            button.setTranslationY(Math.max(dp(4), Math.min(
                    board.getHeight() - dp(52), anchor.y - dp(24))));
        }
    }

    /** Hides the table's own back control and shrinks its header strip, for use
     * under an outer navigation header. */
    void useOuterNavigation() {
        header.findViewWithTag("domino.back").setVisibility(View.GONE);
        LinearLayout.LayoutParams headerParams =
                (LinearLayout.LayoutParams)header.getLayoutParams();
        headerParams.height = dp(22);
        header.setLayoutParams(headerParams);
        FrameLayout.LayoutParams handParams =
                (FrameLayout.LayoutParams)handHeader.getLayoutParams();
        handParams.setMarginStart(0);
        handParams.setMarginEnd(0);
        handHeader.setLayoutParams(handParams);
        root.setOnApplyWindowInsetsListener(null);
    }

    void setHeaderActions(View actions) {
        // A null view only removes the current actions.
        if (headerActions != null) header.removeView(headerActions);
        headerActions = actions;
        if (actions == null) return;
        FrameLayout.LayoutParams actionParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.END | Gravity.CENTER_VERTICAL);
        // Landscape leaves 88 dp at the end instead of 8 dp.
        actionParams.setMarginEnd(dp(activity.getResources().getConfiguration()
                .orientation == Configuration.ORIENTATION_LANDSCAPE ? 88 : 8));
        header.addView(actions, actionParams);
        actions.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop,
                                           oldRight, oldBottom) -> {
            // Replaced views keep this listener, so layouts of an old view are ignored.
            if (headerActions == view) positionHeaderActions();
        });
    }

    private void positionHeaderActions() {
        if (headerActions == null) return;
        int trailing = dp(activity.getResources().getConfiguration()
                .orientation == Configuration.ORIENTATION_LANDSCAPE ? 88 : 8);
        FrameLayout.LayoutParams actionParams =
                (FrameLayout.LayoutParams) headerActions.getLayoutParams();
        // Layout params are set only when the margin changes. This method also runs from a layout
        // listener, and setting them unconditionally would request layout on every pass.
        if (actionParams.getMarginEnd() != trailing) {
            actionParams.setMarginEnd(trailing);
            headerActions.setLayoutParams(actionParams);
        }
        FrameLayout.LayoutParams handParams =
                (FrameLayout.LayoutParams) handHeader.getLayoutParams();
        // Keeps the hand header clear of the actions. For example, 300 px of actions with an 8 dp
        // trailing margin and 4 dp spacing gives a margin of 300 px + 12 dp.
        int clearance = headerActions.getMeasuredWidth() + trailing + dp(4);
        if (handParams.getMarginEnd() != clearance) {
            handParams.setMarginEnd(clearance);
            handHeader.setLayoutParams(handParams);
        }
    }

    /** Repositions the header actions and, when the compact state changes, resizes the
     * footer, the waiting seat and the result panel. */
    void resizeForWindow() {
        if (closed) return;
        root.requestApplyInsets();
        positionHeaderActions();
        // Heights below 440 dp use the compact sizes. The steps after this return run only when
        // that state flips; header actions are repositioned on every call.
        boolean low = activity.getResources().getConfiguration().screenHeightDp < 440;
        if (low == compactWindow) return;
        compactWindow = low;
        // Rack motion is cleared before the rack's height changes under it.
        clearRackMotion();
        int infoHeight = dp(low ? 18 : 23), rackHeight = dp(low ? 46 : 76),
                actionsHeight = dp(remote == null ? (low ? 32 : 40) : 48),
                padding = dp(low ? 5 : 10);
        // For example, a regular online footer is 23 + 76 + 48 + 10 = 157 dp, and a compact one is
        // 18 + 46 + 48 + 5 = 117 dp.
        footerHeight = infoHeight + rackHeight + actionsHeight + padding;
        footer.setPadding(dp(12), 0, dp(12), padding);
        setHeight(footer, footerHeight);
        setHeight(ownName, infoHeight);
        setHeight(rack, rackHeight);
        setHeight(footerActions, actionsHeight);
        setHeight(potLabel, dp(low ? 15 : 18));
        FrameLayout.LayoutParams pass = (FrameLayout.LayoutParams) waitingSeat.getLayoutParams();
        pass.width = dp(low ? 182 : 216);
        int actionsBand = actionsHeight + padding;
        // Keeps the waiting seat above the actions band.
        pass.bottomMargin = dp(low ? 2 : 11) + actionsBand;
        waitingSeat.setLayoutParams(pass);
        FrameLayout.LayoutParams result = (FrameLayout.LayoutParams) resultPanel.getLayoutParams();
        result.topMargin = dp(6);
        result.bottomMargin = actionsBand + dp(4);
        resultPanel.setLayoutParams(result);
        refresh();
    }

    private static void setHeight(View view, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = height;
        view.setLayoutParams(params);
    }

    boolean awaitingRemotePlacement(long accepted) {
        // True only for the revision the current online placement was sent for.
        return remoteRequestTile != null && remotePendingRevision == accepted;
    }

    void remoteActionFailed() { remoteActionFailed(round.revision); }

    void remoteActionFailed(long expectedRevision) {
        // Failures for an older or different request are ignored. A pending revision of -1 only
        // matches a caller passing -1.
        if (remotePendingRevision != expectedRevision) return;
        remotePendingRevision = -1;
        returnRejectedRequest(takeRemoteRequestTile());
        refresh();
    }

    /** Returns a rejected online placement to its original rack position. */
    private void returnRejectedRequest(MovingTile flying) {
        int origin = flying == null ? -1 : rackViews.indexOf(flying.rack);
        // The tile goes back only if it was lifted, nothing else is held, and its rack view is
        // still inside the rack.
        if (origin >= 0 && flying.lifted && held == null && flying.rack.getParent() == rack) {
            held = flying;
            flying.originIndex = origin;
            returnTile(flying, origin, false);
        }
        if (flying != null && flying.rack != null) flying.rack.invalidate();
        motionLayer.invalidate();
    }

    private MovingTile takeRemoteRequestTile() {
        // Both fields are cleared before cancelling. Any listener that runs during cancel
        // therefore sees no pending request and does not reuse this tile.
        ValueAnimator animation = remoteRequestFlight;
        remoteRequestFlight = null;
        if (animation != null) animation.cancel();
        MovingTile flying = remoteRequestTile;
        remoteRequestTile = null;
        return flying;
    }

    private String seatName(int absolute) {
        if (remote == null) return NAMES[absolute];
        // Absolute seat 0 is the local player once seated online.
        if (absolute == 0 && remoteSeat >= 0) return "Tú";
        String name = remoteNames[absolute];
        return name == null || name.isEmpty() ? "Asiento libre" : name;
    }

    void configureTable(JSONObject room) {
        // Ignored offline and for rooms DominoLobby does not accept.
        if (remote == null || !DominoLobby.valid(room)) return;
        int nextCapacity = DominoLobby.capacity(room),
                nextMaxPip = DominoLobby.maxPip(room),
                nextMode = DominoLobby.mode(room),
                nextHandSize = DominoLobby.handSize(room);
        if (updateConfiguration(nextCapacity, nextMaxPip, nextMode, nextHandSize)) refresh();
    }

    private boolean updateConfiguration(int nextCapacity, int nextMaxPip, int nextMode, int nextHand) {
        // Returns false when nothing changed, so the caller skips the refresh.
        if (nextCapacity == capacity && nextMaxPip == maxPip
                && variantMode == nextMode && tableHandSize == nextHand) return false;
        capacity = nextCapacity;
        maxPip = nextMaxPip;
        variantMode = nextMode;
        tableHandSize = nextHand;
        // Mode 11 is longana.
        round.longana = variantMode == 11;
        // Arms are resized to the new capacity, and tile flow and chain motion restart for the new
        // table.
        longanaArms = new DominoLongana.Arm[capacity];
        resetTileFlow();
        board.resetChainMotion();
        return true;
    }

    private int[] visualSeats() {
        if (capacity == 2) return TWO_SEATS;
        if (capacity == 3) return THREE_SEATS;
        return FOUR_SEATS;
    }

    private boolean visibleSeat(int absolute) {
        for (int visible : visualSeats()) if (visible == absolute) return true;
        return false;
    }

    private int handSize() { return tableHandSize; }
    /**
     * Number of distinct tiles from 0 up to maxPip: 9 gives 10 × 11 / 2 = 55, and 6 gives 28.
     */
    private int setSize() { return (maxPip + 1) * (maxPip + 2) / 2; }
}
