package com.pelrera.app;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.PointF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class DominoPreview {
    private boolean awayLocally;
    private boolean closed;
    private boolean collectPending;
    private int collectionSeat;
    private boolean dealPending;
    private JSONObject deferredState;
    private boolean finishReveal;
    private ValueAnimator flight;
    private MovingTile held;
    private MovingTile moving;
    private long nextPassCueAt;
    private long passCueGeneration;
    private PotFlight potFlight;
    private ValueAnimator rackFlight;
    private long rackReflowUntil;
    private boolean reconnectingLocally;
    private long regularTurnDeadline;
    private boolean remoteCanStart;
    private boolean remoteListening;
    private MovingTile remoteRequestTile;
    private int remoteRoundNumber;
    private long revealAt;
    private Tile selected;
    private JSONObject soloRecap;
    private StakeFlight stakeFlight;
    private boolean suppressRemoteMoneyMotion;
    private DominoTileFlow.Plan tileFlow;
    private RackTile touchingRack;
    private long turnDeadline;
    private long turnDuration;
    private DominoTileFlow.Pose[] washedTiles;
    private final TableAudioButton[] peerVoice = new TableAudioButton[4];
    private final String[] occupancy = new String[4];
    private final boolean[] withdrawnSeats = new boolean[4];
    private final Map<String, Boolean> microphones = new HashMap<>();
    private final Set<String> mutedOccupancies = new HashSet<>();
    private int remoteSeat = -1;
    private int remoteAutomaticSeat = -1;
    private int capacity = 4;
    private long remotePendingRevision = -1L;
    private long ownPassRevision = -1L;
    private boolean tilesStocked = true;
    private List<List<Tile>> finishedHands = Collections.emptyList();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Random random = new Random();
    private final Round round = new Round();
    private final ArrayList<Knock> knocks = new ArrayList<>();
    private final ArrayList<PassTransfer> passTransfers = new ArrayList<>();
    private final int[] publicPassEnds = {-1, -1, -1, -1};
    private long scheduledRevision = -1L;
    private final Runnable botTurn = this::playBot;
    private final Runnable automaticPass = this::tryAutomaticPass;
    private final Runnable soloRecapTick = this::endSoloRecap;
    private final Runnable reconnectTick = this::paintReconnectTime;
    private final Runnable reserveTick = this::paintTurnReserve;
    private final Runnable practiceTimeout = this::expirePracticeTurn;
    private final Activity activity;
    private final Remote remote;
    private final DominoSound sound;
    private final LinearLayout root;
    private final FrameLayout table;
    private final Board board;
    private final Button pass;
    private final MotionLayer motionLayer;

    /**
     * A domino tile holding two pip values; first and second are never changed after construction.
     */
    static final class Tile {
        boolean rackFlipped;
        final int first;
        final int second;

        Tile(int first, int second) {
            this.first = first;
            this.second = second;
        }

        boolean isDouble() {
            return first == second;
        }

        boolean has(int value) {
            return first == value || second == value;
        }

        /**
         * Given one half's value, returns the other half. For a double both halves match, so the
         * same value comes back.
         */
        int other(int value) {
            return first == value ? second : first;
        }

        int pips() {
            return first + second;
        }
    }

    /**
     * One pass request: the seat, the round revision it applies to, and which hand knocks.
     */
    private static final class PassAttempt {
        final int player;
        final long revision;
        final boolean leftHand;

        PassAttempt(int player, long revision, boolean leftHand) {
            this.player = player;
            this.revision = revision;
            this.leftHand = leftHand;
        }
    }

    /**
     * A knock cue on the table. It is keyed by seat and by the revision before the pass, so a
     * remote confirmation can find the knock the player already started.
     */
    private static final class Knock {
        final float x;
        final float y;
        final float angle;
        final int player;
        final boolean leftHand;
        final long began;
        final long revision;
        boolean paired;

        Knock(float x, float y, float angle, int player, boolean leftHand, long began, long revision) {
            this.x = x;
            this.y = y;
            this.angle = angle;
            this.player = player;
            this.leftHand = leftHand;
            this.began = began;
            this.revision = revision;
        }

        /**
         * Pairing stretches the cue from 940 ms to 1180 ms after it began. Any end callback posted
         * before pairing then fires early and must do nothing.
         */
        long endAt() {
            return began + (paired ? 1180 : 940);
        }
    }

    /**
     * Seat 0 is the local player, so only seats 1 to 3 get peer voice buttons. This waits for the
     * board to be laid out, because the anchors depend on its size.
     */
    private void updateVoiceButtons() {
        if (remote == null || closed || board.getWidth() == 0) return;
        for (int seat = 1; seat <= 3; seat++) {
            String occupant = withdrawnSeats[seat] ? null : occupancy[seat];
            Boolean microphone = occupant == null ? null : microphones.get(occupant);
            TableAudioButton button = peerVoice[seat];
            if (microphone == null) {
                if (button != null) button.setVisibility(View.GONE);
                continue;
            }
            if (button == null) {
                button = new TableAudioButton(activity, false);
                button.compactPlayerControl();
                int buttonSeat = seat;
                // The click reads the seat's occupant at click time, not the one captured here, so
                // a reused button mutes whoever holds the seat now.
                button.setOnClickListener(view -> {
                    String pinned = occupancy[buttonSeat];
                    if (!closed && !withdrawnSeats[buttonSeat] && pinned != null &&
                            microphones.containsKey(pinned)) remote.mute(pinned);
                });
                peerVoice[seat] = button;
                table.addView(button, new FrameLayout.LayoutParams(dp(36), dp(36)));
            }
            button.setTag("domino.voice.peer." + occupant);
            TableVoice64.paintParticipant(button, remoteListening,
                    mutedOccupancies.contains(occupant), microphone, seatName(seat));
            PointF anchor = board.voiceAnchor(seat);
            // A 36 dp button moved by 18 dp is centred on the anchor.
            button.setTranslationX(anchor.x - dp(18));
            button.setTranslationY(anchor.y - dp(18));
            button.setVisibility(View.VISIBLE);
        }
        board.invalidate();
    }

    private void confirmedRemotePass(int displaySeat, boolean leftHand, long revision) {
        Knock existing = currentKnock(displaySeat, revision);
        if (existing == null) {
            PointF point = board.knockPoint(displaySeat);
            existing = showKnock(displaySeat, point.x, point.y, leftHand, revision);
        }
        pairKnock(existing);
    }

    /** Pass events with versions in (after, through] from valid seats, ordered by version. */
    static List<JSONObject> observedPasses(JSONArray catalog, JSONObject latest, long after,
                                           long through, int players) {
        // The TreeMap orders events by ascending version. putIfAbsent keeps the first event seen
        // for a version, so a catalog entry wins over latest.
        TreeMap<Long, JSONObject> epochsByVersion = new TreeMap<>();
        for (int index = 0; catalog != null && index < catalog.length(); index++) {
            JSONObject candidate = catalog.optJSONObject(index);
            if (candidate != null && TableManagementPolicy.integer(candidate.opt("version"), 1L)) {
                long version = candidate.optLong("version");
                int seat = wireSeat(candidate, "seat");
                if (version > after && version <= through && seat >= 0 && seat < players) {
                    epochsByVersion.putIfAbsent(version, candidate);
                }
            }
        }
        // latest only counts when it is a pass. A missing version reads as -1 and fails the range
        // check whenever after is -1 or more.
        if (latest != null && "pass".equals(latest.optString("action"))) {
            long version = latest.optLong("version", -1);
            int seat = wireSeat(latest, "seat");
            if (version > after && version <= through && seat >= 0 && seat < players) {
                epochsByVersion.putIfAbsent(version, latest);
            }
        }
        return new ArrayList<>(epochsByVersion.values());
    }

    private void showPassEvents(List<JSONObject> events, long visibleAfter) {
        int publishedRound = remoteRoundNumber;
        int ownSeat = remoteSeat;
        // These values are captured now. Each delayed cue is dropped if the generation, round, own
        // seat or the seat's occupant changes before it fires.
        long generation = passCueGeneration;
        for (JSONObject event : events) {
            int seat = wireSeat(event, "seat");
            int visibleSeat = relativeSeat(seat);
            long version = event.optLong("version");
            long previousVersion = version - 1;
            long base = SystemClock.uptimeMillis();
            // Cues are spaced at least 620 ms apart. For example, three events arriving together
            // at time t show at t, t+620 and t+1240.
            long start = Math.max(nextPassCueAt, base);
            nextPassCueAt = start + 620;
            // The local player's own pass that follows straight on the visible state already has
            // its knock on screen, so only the transfer is shown.
            if (ownSeat != seat || visibleAfter != previousVersion) {
                String displayedIdentity = occupancy[visibleSeat];
                handler.postAtTime(() -> {
                    if (closed || generation != passCueGeneration ||
                            publishedRound != remoteRoundNumber || ownSeat != remoteSeat ||
                            !Objects.equals(displayedIdentity, occupancy[visibleSeat])) return;
                    // previousVersion is passed because a knock carries the revision from before
                    // its pass.
                    confirmedRemotePass(visibleSeat, event.optBoolean("leftHand"), previousVersion);
                }, start);
            }
            JSONObject transfer = event.optJSONObject("transfer");
            if (transfer == null || GrossFlightAmounts.pass(transfer) <= 0 ||
                    !TableManagementPolicy.integer(transfer.opt("payerSeat"), 0L) ||
                    !TableManagementPolicy.integer(transfer.opt("receiverSeat"), 0L)) continue;
            long rawPayerSeat = transfer.optLong("payerSeat", -1);
            long rawReceiverSeat = transfer.optLong("receiverSeat", -1);
            long amount = GrossFlightAmounts.pass(transfer);
            long credit = TableManagementPolicy.integer(transfer.opt("credit"), 0L) ?
                    transfer.optLong("credit") : 0;
            // The transfer is shown only if the payer is the passing seat, the receiver is a
            // different seat in [0, capacity), and the credit used does not exceed the gross
            // amount.
            if (rawPayerSeat != seat || rawReceiverSeat < 0 || rawReceiverSeat >= capacity ||
                    rawPayerSeat == rawReceiverSeat || credit > amount) continue;
            showPassTransfer((int) rawPayerSeat, (int) rawReceiverSeat, amount, credit,
                    transfer.optBoolean("fractionAccrued"), start);
        }
    }

    private static String flightAmount(long amount, boolean signed) {
        // An unsigned zero falls through to the plain amount.
        if (signed || amount != 0) {
            // An amount that displays as zero is shown as less than one unit.
            boolean roundsToZero = ChipDisplay.format(amount)
                    .equals(ChipDisplay.format(0));
            if (!roundsToZero) return ChipDisplay.amount(amount);
            if (!ChipDisplay.isForeign()) return "<1 ficha";
            return "<" + NumberFormat.getNumberInstance().format(0.01) + " " + ChipDisplay.unit();
        }
        return ChipDisplay.amount(amount);
    }

    private void showPassTransfer(int payerSeat, int receiverSeat, long gross, long paidFromCredit,
                                  boolean collectedFraction, long base) {
        showMoneyTransfer(payerSeat, receiverSeat, gross, paidFromCredit, collectedFraction, base,
                " por el pase");
    }

    private void showMoneyTransfer(int payerSeat, int receiverSeat, long gross, long paidFromCredit,
                                   boolean collectedFraction, long base, String reason) {
        int payer = relativeSeat(payerSeat);
        int receiver = relativeSeat(receiverSeat);
        // Nothing is shown unless there is a gross amount, credit used, or a collected fraction.
        if (closed || payer < 0 || receiver < 0 || payer == receiver ||
                (gross <= 0 && paidFromCredit <= 0 && !collectedFraction)) return;
        long now = SystemClock.uptimeMillis();
        // Expired transfers are pruned on each add, so the list only holds live animations.
        passTransfers.removeIf(transfer -> transfer.expired(now));
        passTransfers.add(new PassTransfer(payer, receiver, occupancy[receiver], gross,
                paidFromCredit, collectedFraction, base));
        if (paidFromCredit > 0) {
            board.invalidate();
            // Credit paid to the local seat changes its label right away.
            if (receiver == 0) updateOwnSeatLabel(winningSeat(0));
        }
        motionLayer.invalidate();
        // Who sent it is judged against the raw wire seat, while names use the relative seat.
        String amount = payerSeat == remoteSeat ? "Enviaste " : seatName(payer) + " envió ";
        amount += ChipDisplay.amount(gross) + " hacia " + (receiverSeat == remoteSeat ? "tu asiento" :
                seatName(receiver));
        root.announceForAccessibility(amount + reason);
    }

    void suspendMoneyMotion() {
        // Bumping passCueGeneration voids every pass cue already posted. Resetting nextPassCueAt
        // lets the next cue start without waiting.
        suppressRemoteMoneyMotion = true; passCueGeneration++;
        nextPassCueAt = 0; stakeFlight = null; potFlight = null;
        passTransfers.clear();
        board.invalidate(); motionLayer.invalidate();
    }

    void close() {
        // Set first, so any callback that still runs sees closed and returns.
        closed = true;
        handler.removeCallbacks(reconnectTick);
        handler.removeCallbacks(reserveTick);
        handler.removeCallbacks(soloRecapTick);
        soloRecap = null;
        resetTileFlow();
        clearTurnCues();
        passTransfers.clear();
        potFlight = null;
        stakeFlight = null;
        clearMotion();
        takeRemoteRequestTile();
        clearRemotePlacements();
        clearRackMotion();
        if (sound != null) sound.close();
    }

    private boolean flowBusy() {
        return dealPending || collectPending || tileFlow != null;
    }

    private void resetTileFlow() {
        tileFlow = null;
        washedTiles = null;
        dealPending = false;
        collectPending = false;
        tilesStocked = true;
        finishedHands = Collections.emptyList();
        finishReveal = false;
        revealAt = 0;
        stakeFlight = null;
        potFlight = null;
        hideResult();
        deferredState = null;
    }

    private void collectLocalHand() {
        if (remote != null || !round.finished) return;
        // With no winner, collection goes to the seat on turn, clamped to 0 if no seat is on turn.
        collectionSeat = round.winner >= 0 ? round.winner : Math.max(0, round.turn);
        collectPending = true;
    }

    private void newRound() {
        if (closed || flowBusy()) return;
        if (remote != null) {
            // remotePendingRevision blocks a second request for the same revision until the server
            // answers or the call fails.
            if (!remoteCanStart || placementInFlight() || remotePendingRevision == round.revision) return;
            long pending = round.revision;
            remotePendingRevision = pending;
            // Refresh before the call so controls show the pending state even if the call throws.
            refresh();
            try {
                remote.next(pending);
            } catch (RuntimeException failure) {
                remoteActionFailed(pending);
            }
            return;
        }
        clearTurnCues();
        clearMotion();
        clearRackMotion();
        selected = null;
        Arrays.fill(publicPassEnds, -1);
        rackReflowUntil = 0;
        board.resetChainMotion();
        round.deal(random);
        dealPending = true;
        DominoArt.prefetch(activity);
        refresh();
    }

    private boolean ownTurn() {
        // When remote, a turn also needs a seat, no reconnect or away state, time left on the
        // deadline, and no request or rack flight in progress.
        return !closed && remoteAutomaticSeat < 0 && !flowBusy() && !round.finished && round.turn == 0 && flight == null &&
                (remote == null || (remoteSeat >= 0 && !reconnectingLocally && !awayLocally &&
                        (turnDeadline == 0 || SystemClock.elapsedRealtime() < turnDeadline) &&
                        remotePendingRevision != round.revision && remoteRequestTile == null && rackFlight == null));
    }

    private void chooseTile(Tile tile) {
        if (!ownTurn() || moving != null || held != null) return;
        // legal is a bitmask of playable ends, with bit 0 for end 0 and bit 1 for end 1.
        int legal = round.ends(tile);
        if (legal == 0) return;
        // With several legal ends the player must pick one, and the tile is only selected. Outside
        // longana, both ends legal but with equal values means either end works.
        if (round.longana ? Integer.bitCount(legal) > 1 : legal == 3 && round.lowEnd != round.highEnd) {
            if (selected != tile) {
                selected = tile;
                refresh();
            }
            return;
        }
        MovingTile animation = fromRack(tile);
        if (animation == null) return;
        // In longana the single legal bit gives the end, e.g. legal 4 gives end 2. Otherwise, with
        // both ends open the end nearest the tile's rack origin is used.
        int end = round.longana ? Integer.numberOfTrailingZeros(legal) :
                (legal == 3 ? board.nearestOpenEnd(animation.originX, animation.originY) : (legal == 1 ? 0 : 1));
        launch(animation, end);
    }

    private void chooseEnd(int end) {
        if (!ownTurn() || selected == null || moving != null || held != null || touchingRack != null) return;
        MovingTile animation = fromRack(selected);
        launch(animation, end);
    }

    private void passTurn() {
        if (ownTurn() && moving == null && held == null && touchingRack == null) startPassSequence();
    }

    private void tryAutomaticPass() {
        if (remote == null && ownTurn() && round.canPass()) startPassSequence();
    }

    private boolean canKnock(long revision) {
        return ownTurn() && round.revision == revision && touchingRack == null &&
                held == null && round.canPass();
    }

    private void manualKnock(float x, float y, long revision, boolean commitPass) {
        if (!canKnock(revision)) return;
        // A tap on the left half of the board knocks with the left hand.
        boolean leftHand = x < board.getWidth() / 2f;
        Knock existing = commitPass ? currentKnock(0, revision) : null;
        if (existing == null) existing = showKnock(0, x, y, leftHand, revision);
        if (commitPass) queuePassCommit(new PassAttempt(0, revision, existing.leftHand), existing);
    }

    private void startPassSequence() {
        if (closed || flight != null || !round.canPass()) return;
        PointF point = board.knockPoint(round.turn);
        Knock knock = currentKnock(round.turn, round.revision);
        // A knock younger than 485 ms is reused rather than restarted.
        if (knock == null || SystemClock.uptimeMillis() - knock.began >= 485) {
            // Seat 1 always knocks left-handed and seat 3 right-handed. Other seats follow the
            // knock point's side of the board.
            boolean leftHand = round.turn == 1 || (round.turn != 3 && point.x < board.getWidth() / 2f);
            knock = showKnock(round.turn, point.x, point.y, leftHand, round.revision);
        }
        board.clearTapPair();
        queuePassCommit(new PassAttempt(round.turn, round.revision, knock.leftHand), knock);
    }

    private void queuePassCommit(PassAttempt attempt, Knock knock) {
        pairKnock(knock);
        selected = null;
        // Drops a pending automatic pass so the same turn is not passed twice.
        handler.removeCallbacks(automaticPass);
        board.invalidate();
        if (round.canPass()) submitPass(attempt);
    }

    private void submitPass(PassAttempt attempt) {
        if (remote != null) {
            // Both revisions are recorded before the call, so a failure can be matched and the
            // pass cue recognised as the local player's.
            remotePendingRevision = ownPassRevision = attempt.revision;
            refresh();
            try {
                remote.pass(attempt.revision, attempt.leftHand);
            } catch (RuntimeException failure) {
                remoteActionFailed(attempt.revision);
            }
        } else if (round.pass()) {
            recordPublicPass(attempt.player);
            collectLocalHand();
            refresh();
        }
    }

    private Knock currentKnock(int player, long revision) {
        long now = SystemClock.uptimeMillis();
        for (Knock existing : knocks) {
            // Knocks past their end time are ignored even if their end callback has not yet
            // removed them.
            if (existing.player == player && existing.revision == revision &&
                    now < existing.endAt()) return existing;
        }
        return null;
    }

    private Knock showKnock(int player, float x, float y, boolean leftHand, long revision) {
        // A seat has at most one visible knock; a new one replaces it.
        knocks.removeIf(existing -> existing.player == player);
        int visible = shownSeat(player);
        // Rotates the hand to face the board from the shown seat: 90, 180 or -90 degrees, or 0 for
        // the local seat.
        float angle = visible == 1 ? 90 : visible == 2 ? 180 : (visible == 3 ? -90 : 0);
        PointF target = board.visibleKnockPoint(player, x, y);
        Knock knock = new Knock(target.x, target.y, angle, player, leftHand,
                SystemClock.uptimeMillis(), revision);
        knocks.add(knock);
        scheduleKnockContact(knock, 340);
        scheduleKnockEnd(knock);
        motionLayer.invalidate();
        return knock;
    }

    private void pairKnock(Knock knock) {
        if (knock.paired) return;
        knock.paired = true;
        scheduleKnockContact(knock, 625);
        scheduleKnockEnd(knock);
        motionLayer.invalidate();
    }

    private void scheduleKnockContact(Knock knock, long delay) {
        handler.postAtTime(() -> {
            if (closed || !knocks.contains(knock)) return;
            // The 625 ms contact belongs to a paired knock and plays the paired sound.
            if (audible()) sound.passTurn(delay == 625);
            if (knock.player == 0 && root.hasWindowFocus()) {
                // The CONFIRM haptic exists only from API 30, so older versions use CONTEXT_CLICK.
                root.performHapticFeedback(Build.VERSION.SDK_INT >= 30 ? HapticFeedbackConstants.CONFIRM :
                        HapticFeedbackConstants.CONTEXT_CLICK);
            }
        }, knock.began + delay);
    }

    private void scheduleKnockEnd(Knock knock) {
        handler.postAtTime(() -> {
            if (closed || SystemClock.uptimeMillis() < knock.endAt() || !knocks.remove(knock)) return;
            // collectionReady needs an empty knock list, so the last knock ending triggers a
            // refresh.
            if (collectPending) refresh();
            else motionLayer.invalidate();
        }, knock.endAt());
    }

    private boolean collectionReady() {
        return collectPending && !placementInFlight() && knocks.isEmpty();
    }

    private void clearTurnCues() {
        // Removes every posted callback, including pass cues, knock callbacks and timers.
        handler.removeCallbacksAndMessages(null);
        scheduledRevision = -1;
        turnDeadline = 0;
        knocks.clear();
        board.clearTapPair();
        motionLayer.invalidate();
    }

    private void scheduleTurn() {
        // scheduledRevision makes repeated refreshes within one revision schedule the turn only
        // once.
        if (flowBusy() || scheduledRevision == round.revision) return;
        scheduledRevision = round.revision;
        handler.removeCallbacks(botTurn);
        handler.removeCallbacks(automaticPass);
        handler.removeCallbacks(practiceTimeout);
        board.clearTapPair();
        if (closed || round.finished) return;
        if (remote == null && round.turn >= 0) {
            turnDuration = 25_000;
            turnDeadline = SystemClock.elapsedRealtime() + turnDuration;
            regularTurnDeadline = 0;
            paintTurnReserve();
        }
        // Bots move after 535 ms. A local player who cannot play passes automatically.
        if (round.turn > 0 && remote == null) handler.postDelayed(botTurn, 535);
        else if (remote == null && round.turn == 0 && round.canPass()) handler.post(automaticPass);
        else if (round.turn == 0 && remote == null && round.canPlay()) {
            // The practice clock gives the player 25 seconds.
            handler.postDelayed(practiceTimeout, 25_000);
        }
    }

    /** Plays a random legal tile when the practice turn runs out. */
    private void expirePracticeTurn() {
        if (remote != null || !ownTurn()) return;
        List<Tile> legal = new ArrayList<>();
        for (Tile tile : round.hands.get(0)) if (round.ends(tile) != 0) legal.add(tile);
        if (legal.isEmpty()) {
            startPassSequence();
            return;
        }
        clearRackMotion();
        Tile selected = legal.get(random.nextInt(legal.size()));
        // Unlike a tap, the end is chosen at random when both ends are open.
        int mask = round.tapEnds(selected);
        MovingTile animation = fromRack(selected);
        // Falls back to animating from the seat when the tile has no rack origin.
        if (animation == null) animation = fromSeat(selected, 0);
        int end = mask == 3 ? random.nextInt(2) : (mask == 1 ? 0 : 1);
        launch(animation, end);
    }

    /** A bot plays its legal tile with the most pips. */
    private void playBot() {
        if (closed || flowBusy() || round.finished || round.turn == 0 || flight != null) return;
        Tile best = null;
        int bestEnd = 0;
        for (Tile tile : round.hands.get(round.turn)) {
            int legal = round.ends(tile);
            if (legal == 0) continue;
            // Strictly greater, so on equal pips the first tile in hand order is kept. End 0 is
            // preferred whenever it is legal.
            if (best == null || best.pips() < tile.pips()) {
                best = tile;
                bestEnd = (legal & 1) != 0 ? 0 : 1;
            }
        }
        if (best == null) {
            startPassSequence();
            return;
        }
        launch(fromSeat(best, round.turn), bestEnd);
    }

    private boolean audible() {
        return sound != null && root.hasWindowFocus();
    }
}
