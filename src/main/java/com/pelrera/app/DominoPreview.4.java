package com.pelrera.app;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * View state for a domino table, rebuilt from versioned server snapshots in applyRemoteState.
 */
final class DominoPreview {
    private boolean closed;
    private boolean collectPending;
    private int collectionSeat;
    private boolean dealPending;
    private long deferredAt;
    private JSONObject deferredState;
    private String[] displayedUsers;
    private boolean finishReveal;
    private MovingTile held;
    private long initialStartDeadline;
    private int liveSeatCount;
    private long nextHandDeadline;
    private long nextPassCueAt;
    private long passCueGeneration;
    private long passFee;
    private PotFlight potFlight;
    private boolean publicObserver;
    private boolean reconnectingLocally;
    private boolean remoteAutoPass;
    private boolean remoteCanRebuy;
    private boolean remoteCanStart;
    private boolean remotePairRound;
    private ValueAnimator remoteRequestFlight;
    private MovingTile remoteRequestTile;
    private String remoteResult;
    private int remoteRoundNumber;
    private long remoteStake;
    private int remoteStockCount;
    private int remoteWinningSeats;
    private long revealAt;
    private int roundParticipants;
    private Tile selected;
    private boolean settledPot;
    private JSONObject soloRecap;
    private boolean stackMode;
    private StakeFlight stakeFlight;
    private boolean suppressRemoteMoneyMotion;
    private DominoTileFlow.Plan tileFlow;
    private RackTile touchingRack;
    private final String[] occupancy = new String[4];
    private String seatingRoom = "";
    private final String[] roundNames = new String[4];
    private final String[] roundOccupants = new String[4];
    private final boolean[] withdrawnSeats = new boolean[4];
    private final Gesture[] remoteGestures = new Gesture[4];
    private int remoteSeat = -1;
    private int remoteAutomaticSeat = -1;
    private int capacity = 4;
    private int maxPip = 9;
    private int variantMode = 9;
    private int tableHandSize = 10;
    private DominoLongana.Arm[] longanaArms = new DominoLongana.Arm[4];
    private boolean remoteWaiting = true;
    private int minimumPlayers = 4;
    private long remotePendingRevision = -1L;
    private long ownPassRevision = -1L;
    private long remotePot = -1L;
    private String remoteTableName = "";
    private boolean tilesStocked = true;
    private List<List<Tile>> finishedHands = Collections.emptyList();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Round round = new Round();
    private final ArrayList<Knock> knocks = new ArrayList<>();
    private final ArrayList<PassTransfer> passTransfers = new ArrayList<>();
    private final int[] publicPassEnds = {-1, -1, -1, -1};
    private final Runnable automaticPass = this::tryAutomaticPass;
    private final Runnable soloRecapTick = this::endSoloRecap;
    private final Activity activity;
    private final Remote remote;
    private final Board board;

    static final class Tile {
        final int first;

        final int second;

        boolean rackFlipped;

        Tile(int first, int second) {
            this.first = first;
            this.second = second;
        }

        boolean isDouble() {
            return first == second;
        }

        /**
         * other assumes the tile holds pip; for any other pip it returns first.
         */
        boolean has(int pip) { return first == pip || second == pip; }
        int other(int pip) { return first == pip ? second : first; }
        int pips() { return first + second; }
    }

    private static final class Gesture {
        final float x;

        final float y;

        final boolean leftHand;

        final boolean holding;

        final long began;

        Gesture(float x, float y, boolean leftHand, boolean holding, long began) {
            this.x = x;
            this.y = y;
            this.leftHand = leftHand;
            this.holding = holding;
            this.began = began;
        }
    }

    /**
     * Timing for the stakes moving into the pot. participants is a seat bitmask, so its bit count
     * is the number of stakes shown.
     */
    private static final class StakeFlight {
        private static final long STAGGER_MS = 125L;
        private static final long STAY_MS = 190L;
        private static final long TRAVEL_MS = 730L;

        final int participants;

        final long stake;

        final long starts;

        int drawnArrivals = -1;

        StakeFlight(int participants, long stake, long starts) {
            this.participants = participants;
            this.stake = stake;
            this.starts = starts;
        }

        /**
         * Each stake leaves 125 ms after the previous one, so order 2 departs at starts + 250.
         */
        long departure(int order) {
            return starts + order * STAGGER_MS;
        }

        /**
         * The last stake leaves at stagger step (participants - 1) and the flight ends 920 ms
         * after that, so three participants end at starts + 250 + 920 = starts + 1170.
         */
        long end() {
            return departure(Integer.bitCount(participants) - 1)
                    + 920L;
        }

        /**
         * Counts the stakes that have landed. None land before the travel time ends; after that
         * one more lands every stagger step, capped at the participant bit count. With three seats
         * starting at S, the count becomes 1 at S+730, 2 at S+855 and 3 at S+980.
         */
        int arrived(long now) {
            if (now < starts + TRAVEL_MS) return 0;
            return Math.min(Integer.bitCount(participants),
                    1 + (int) ((now - starts - TRAVEL_MS)
                            / STAGGER_MS));
        }
    }

    /**
     * Applies a server snapshot. Rejected snapshots return early. Before validation ends, only the
     * room switch, the closing of an old reveal and the deferral can change state.
     */
    private void applyRemoteState(JSONObject state, boolean reconciled) {
        if (remote == null || closed || state == null) return;
        long version = state.optLong("version", -1L);
        // Snapshots without a version, or older than the revision already shown, are dropped.
        if (version < 0L || version < round.revision) return;
        // A repeat of the shown revision only refreshes the turn clock, the gestures and the
        // auto-pass flag. A reconciled repeat falls through and is applied in full.
        if (version == round.revision && !reconciled) {
            suppressRemoteMoneyMotion = false;
            if (Boolean.TRUE.equals(state.opt("autoPassOnPresence"))) {
                remoteAutoPass = true;
                handler.removeCallbacks(automaticPass);
            }
            adoptTurnClock(state, state.optString("phase"));
            applyRemoteGestures(state.optJSONArray("gestures"));
            return;
        }
        String roomId = state.optString("id");
        // A different room invalidates the cached display names.
        if (!seatingRoom.equals(roomId)) {
            seatingRoom = roomId;
            displayedUsers = null;
        }
        int capacity = wireOption(state, "capacity", 4);
        int maxPip = wireOption(state, "maxPip", 9);
        // Only 2 to 4 seats and double-six or double-nine sets are accepted; anything else leaves
        // the current state untouched.
        if (capacity < 2 || capacity > 4 || (maxPip != 6 && maxPip != 9)) {
            return;
        }
        int variant = DominoVariant.mode(state, maxPip);
        int handLimit = DominoVariant.handSize(state, variant, capacity);
        boolean longana = variant == 11;
        if (handLimit < 0 || (state.has("passFee") && !TableManagementPolicy.integer(state.opt("passFee"), 0L)))
            return;
        // A reconciled snapshot is always applied as waiting, whatever phase the server reported.
        String serverPhase = reconciled ? "waiting" : state.optString("phase");
        boolean sameTable = capacity == this.capacity && maxPip == this.maxPip
                && variant == variantMode
                && handLimit == tableHandSize;
        boolean remoteSameRound = remoteRoundNumber > 0
                && state.optInt("roundNumber") == remoteRoundNumber;
        // A new round started while the previous result is still revealed.
        if ("playing".equals(serverPhase) && !remoteSameRound && sameTable
                && wireSeat(state, "yourSeat") == remoteSeat
                && finishReveal) {
            finishReveal = false;
            remoteWinningSeats = 0;
            collectPending = true;
            hideResult();
            refresh();
        }
        boolean localFlowPending = collectPending
                || tileFlow != null && tilesStocked;
        // Hold the snapshot back while local tile motion still has to finish.
        if ("playing".equals(serverPhase) && sameTable
                && wireSeat(state, "yourSeat") == remoteSeat
                && (localFlowPending || flowBusy() && remoteSameRound)) {
            // Only the newest deferred snapshot is kept; an older one arriving later does not
            // replace it.
            if (deferredState == null || version >= deferredState.optLong("version", -1L)) {
                deferredState = state;
                deferredAt = SystemClock.elapsedRealtime();
            }
            return;
        }
        if (!"waiting".equals(serverPhase)
                && !"playing".equals(serverPhase)
                && !"finished".equals(serverPhase)) {
            return;
        }

        int seat = wireSeat(state, "yourSeat");
        int turn = wireSeat(state, "turn");
        // Seat may be -1 for an observer, but while playing the turn must name a real seat.
        if (seat >= capacity || turn >= capacity
                || ("playing".equals(serverPhase) && turn < 0)) return;
        JSONArray rawPlayers = state.optJSONArray("players");
        // Validate the complete roster before any visible state changes.
        if (rawPlayers == null || rawPlayers.length() > capacity) return;
        boolean[] present = new boolean[capacity];
        int active = 0;
        for (int i = 0; i < rawPlayers.length(); i++) {
            JSONObject player = rawPlayers.optJSONObject(i);
            int playerSeat = wireSeat(player, "seat");
            int tiles = player == null ? -1 : wireOption(player, "tileCount", 0);
            if (playerSeat < 0 || playerSeat >= capacity) return;
            // Each seat may appear once and report between 0 and handLimit tiles. Any failure
            // rejects the whole snapshot.
            if (present[playerSeat] || tiles < 0 || tiles > handLimit) return;
            present[playerSeat] = true;
            // Withdrawn players still occupy their seat but are not counted as active.
            if (!Boolean.TRUE.equals(player.opt("withdrawn"))) active++;
        }
        // A finished round that cannot be recapped for this seat is shown as waiting instead.
        if ("finished".equals(serverPhase) && seat >= 0
                && !canShowSeatedRecap(
                        state, rawPlayers, seat, remoteSameRound, active)) {
            serverPhase = "waiting";
        }
        boolean waiting = "waiting".equals(serverPhase);
        JSONObject openingJson = waiting ? null : state.optJSONObject("opening");
        Tile openingTile = waiting ? null : wireTile(openingJson, maxPip);
        // An opening that is present but does not parse rejects the snapshot. A null opening means
        // no tile is down yet.
        if (!waiting && !state.isNull("opening") && openingTile == null) {
            return;
        }
        // The chains can hold at most every dealt tile except the opening. Four seats with ten
        // tiles give 4 * 10 - 1 = 39.
        int limit = capacity * handLimit - 1;
        // Longana keeps its lines in arms, so head and tail stay empty for it.
        List<Tile> head = waiting || longana
                ? Collections.emptyList()
                : wireChain(state.optJSONArray("head"), openingTile, true,
                        maxPip, limit);
        List<Tile> tail = waiting || longana
                ? Collections.emptyList()
                : wireChain(state.optJSONArray("tail"), openingTile, false,
                        maxPip, limit);
        if (head == null || tail == null || head.size() + tail.size() > limit) {
            return;
        }
        // The open ends are the outer pip of each chain's last tile, or the opening's own pips
        // when a chain is empty. With no opening, both ends are 0.
        int low = head.isEmpty()
                ? openingTile == null ? 0 : openingTile.first
                : head.get(head.size() - 1).second;
        int high = tail.isEmpty()
                ? openingTile == null ? 0 : openingTile.second
                : tail.get(tail.size() - 1).second;
        // The server's reported ends must match the ends rebuilt from the chains; a mismatch drops
        // the snapshot.
        if (!longana && openingTile != null
                && (state.optInt("lowEnd", -1) != low
                || state.optInt("highEnd", -1) != high)) {
            return;
        }

        // Validate our own hand before replacing any visible state.
        int openingKey = openingTile == null ? -1 : tileKey(openingTile);
        DominoLongana.Arm[] newArms = longana && !waiting
                ? DominoLongana.parse(state.optJSONArray("arms"), capacity,
                        openingKey, limit)
                : new DominoLongana.Arm[capacity];
        if (newArms == null) return;
        Map<Integer, JSONObject> handByKey = new LinkedHashMap<>();
        Map<Integer, Integer> handTargets = new HashMap<>();
        JSONArray localHand = waiting ? null : state.optJSONArray("hand");
        if (localHand != null && localHand.length() > handLimit) return;
        if (seat >= 0 && localHand != null) {
            for (int i = 0; i < localHand.length(); i++) {
                JSONObject wire = localHand.optJSONObject(i);
                Tile tile = wireTile(wire, maxPip);
                int key;
                // Hand tiles must arrive with first <= second. A duplicate key makes put return
                // the earlier entry, which rejects the snapshot.
                if (tile == null || tile.first > tile.second
                        || handByKey.put(key = tileKey(tile), wire) != null) {
                    return;
                }
                if (longana) {
                    int target = DominoLongana.targetMask(wire, newArms, openingKey);
                    if (target < 0) return;
                    handTargets.put(key, target);
                }
            }
        }
        // Mutate state only after every mandatory field has validated.
        boolean reconfigured = updateConfiguration(capacity, maxPip, variant, handLimit);
        remoteTableName = state.optString("name", "");
        passFee = state.optLong("passFee", 0L);
        remotePairRound = "teams".equals(state.optString(
                "roundScoring", state.optString("scoring")));
        // Clamped into 2..capacity, defaulting to the seat count.
        minimumPlayers = Math.max(2, Math.min(this.capacity,
                state.optInt("minimumPlayers", this.capacity)));
        int deckSize = setSize();
        // Before the deal the whole set is in stock. Otherwise the default assumes every seat
        // holds a full hand, and the result is clamped into 0..deckSize.
        remoteStockCount = waiting ? deckSize : Math.max(0,
                Math.min(deckSize, state.optInt("stockCount",
                        setSize() - this.capacity * handSize())));
        long previousRevision = round.revision;
        JSONObject previousMove = waiting ? null : state.optJSONObject("lastMove");
        String moveAction = previousMove == null ? "" : previousMove.optString("action");
        // The snapshot directly follows the one already shown and carries its move.
        boolean advanced = !reconnectingLocally
                && previousRevision >= 0L
                && version > previousRevision
                && version - previousRevision <= this.capacity + 1L
                && previousMove != null
                && previousMove.optLong("version", -1L) == version;
        JSONObject motionMove = advanced && remoteSameRound
                ? state.optJSONObject("lastPlacement") : null;
        if (motionMove == null && advanced && moveAction.equals("play")) motionMove = previousMove;
        long placementVersion = motionMove == null ? -1L : motionMove.optLong("version", -1L);
        // A placement is animated only if it is a play made after the shown revision and no later
        // than this snapshot.
        if (motionMove == null
                || placementVersion <= previousRevision
                || placementVersion > version
                || !"play".equals(motionMove.optString("action"))) {
            motionMove = null;
        }
        // The pending request is captured and detached here. Further down it is confirmed,
        // reattached or cancelled.
        long completedOwnPass = ownPassRevision;
        MovingTile ownRequest = remoteRequestTile;
        ValueAnimator ownRequestFlight = remoteRequestFlight;

        long ownRequestVersion = remotePendingRevision;
        remoteRequestTile = null;
        remoteRequestFlight = null;
        if (ownRequest != null && ownRequest.rack != null) ownRequest.rack.invalidate();

        int originalSeat = remoteSeat;
        int nextRemoteRound = state.optInt("roundNumber", remoteRoundNumber);
        // A hand is dealt when play has no opening yet and either the round number rose, nothing
        // was shown before, or the table changed shape.
        boolean dealNewHand = serverPhase.equals("playing") && openingTile == null
                && (nextRemoteRound > remoteRoundNumber
                || previousRevision < 0L
                || reconfigured);
        if (originalSeat != seat && previousRevision >= 0L) {
            resetTileFlow();
        }
        if (serverPhase.equals("playing") && openingTile != null
                && (dealPending || tileFlow != null && !tilesStocked)) {
            resetTileFlow();
        }
        // Same round, same table and same seat as the snapshot already shown.
        boolean continuing = remoteSameRound && !reconfigured && originalSeat == seat;
        // Pass markers and chain motion belong to one round and seat, so they restart with a new
        // round or a 'new' move.
        if (!continuing || moveAction.equals("new")) {
            Arrays.fill(publicPassEnds, -1);
            board.resetChainMotion();
        }

        remoteSeat = seat;
        remoteAutomaticSeat = longana && !waiting
                ? LonganaAutoView.automaticSeat(state, this.capacity) : -1;
        if (seat >= 0 && publicObserver) {
            publicObserver = false;
            clearSeatPicker();
        }
        int previousMoveSeat = previousMove == null
                ? -1 : relativeSeat(wireSeat(previousMove, "seat"));
        int causeSeat = relativeSeat(wireSeat(motionMove, "seat"));
        Gesture replayedGesture = causeSeat >= 0 && continuing
                ? remoteGestures[causeSeat] : null;
        if (!continuing) clearRemotePlacements();
        ownPassRevision = -1L;
        remotePendingRevision = -1L;
        boolean moneyMotion = previousRevision >= 0L
                && version > previousRevision
                && !reconfigured && !reconnectingLocally && !suppressRemoteMoneyMotion;
        boolean previousWaiting = remoteWaiting;
        suppressRemoteMoneyMotion = false;
        remoteWaiting = waiting;
        remoteAutoPass = Boolean.TRUE.equals(state.opt("autoPassOnPresence"));
        stackMode = DominoLobby.stackMode(state);
        remoteCanRebuy = seat >= 0 && state.optBoolean("canRebuy");
        remoteCanStart = seat >= 0 && (remoteCanRebuy || !stackMode && state.optBoolean(
                "canNew", state.optBoolean("canStart")));
        // Rack motion and selection reset when the seat changes, when a new hand begins, or when
        // any shown tile is no longer in the hand.
        if (originalSeat != seat || moveAction.equals("new")
                && advanced || !handByKey.keySet().containsAll(keys(round.hands.get(0)))) {
            clearRackMotion();
            selected = null;
        }
        // Pass markers are tied to the occupant, so a seat whose occupant changed loses its
        // marker.
        String[] beforeRoster = occupancy.clone();
        installRoster(rawPlayers);
        updateNearbySeats();
        for (int i = 0; i < occupancy.length; i++) {
            if (!Objects.equals(beforeRoster[i], occupancy[i])) {
                publicPassEnds[i] = -1;
            }
        }
        updateVoiceButtons();

        installHand(handByKey, originalSeat != seat || moveAction.equals("new") && advanced);
        if (round.longana) round.remoteEnds.putAll(handTargets);
        longanaArms = newArms;
        round.opening = openingTile;
        round.head.clear();
        round.head.addAll(head);
        round.tail.clear();
        round.tail.addAll(tail);
        round.lowEnd = low;
        round.highEnd = high;
        round.revision = version;
        boolean wasFinished = round.finished;
        round.finished = serverPhase.equals("finished");
        remoteRoundNumber = nextRemoteRound;
        if (dealNewHand) {
            dealPending = true;
        }
        // When play is joined with no deal in progress, tiles are shown already in hand rather
        // than stocked.
        if (serverPhase.equals("playing") && !dealNewHand && !dealPending && tileFlow == null) {
            tilesStocked = false;
        }

        round.turn = serverPhase.equals("playing") ? relativeSeat(turn) : -1;
        round.rescue = serverPhase.equals("playing")
                && state.optBoolean("rescue");
        round.passes = waiting ? 0
                : Math.max(0, Math.min(this.capacity, state.optInt("passCount")));
        round.remoteCanPass = !waiting && seat >= 0
                && state.optBoolean("canPass");
        remoteStake = Math.max(0L, state.optLong("stake", 0L));
        adoptTurnClock(state, serverPhase);
        long serverNow = state.optLong("serverNow", 0L);
        initialStartDeadline = waiting
                ? NextRoundCountdown.deadlineOnClock(state.optLong("initialStartAt"),
                        serverNow, SystemClock.elapsedRealtime()) : 0L;
        if (moveAction.equals("new") && advanced) DominoArt.prefetch(activity);
        // Longana moves made automatically between snapshots are replayed in order.
        List<JSONObject> ownMoveReplay = continuing && !reconnectingLocally && longana
                ? LonganaAutoView.placements(state, this.capacity,
                        previousRevision, version)
                : Collections.emptyList();
        // The replay lasts 128 ms plus 160 ms for each move after the first. With animation off it
        // takes no time.
        long ownMovePeriod = ownMoveReplay.isEmpty() || !ValueAnimator.areAnimatorsEnabled()
                ? 0L : 128L + (ownMoveReplay.size() - 1L) * 160L;
        round.lastMove = describeRemoteMove(previousMove, previousMoveSeat);
        JSONObject result = waiting ? null : state.optJSONObject("result");
        updateRoundRoster(state, rawPlayers, result, previousMove, remoteSameRound);
        int participants = Integer.bitCount(roundParticipants);
        JSONObject entry = result == null ? null : result.optJSONObject("settlement");
        remotePot = -1L;
        // The pot comes from the settlement when one is present. Otherwise it is stake times
        // participants, skipped when that product would overflow a long, which leaves -1.
        if (!waiting && participants >= 2) {
            if (entry != null) {
                remotePot = entry.optLong("pot", -1L);
            } else if (remoteStake <= Long.MAX_VALUE / participants) {
                remotePot = remoteStake * participants;
            }
        }
        settledPot = round.finished && entry != null;
        // A stake flight lives only within one playing round on the same table.
        if (!serverPhase.equals("playing") || !remoteSameRound || reconfigured) {
            stakeFlight = null;
        }
        // Stakes fly in only on a real forward step into play, from a new round or from waiting,
        // and only when there is a pot.
        if (moneyMotion && serverPhase.equals("playing")
                && (!remoteSameRound || previousWaiting) && remotePot > 0L) {
            stakeFlight = new StakeFlight(
                    roundParticipants, remoteStake,
                    SystemClock.uptimeMillis() + 50L);
        }
        remoteWinningSeats = round.finished
                ? DominoWinners.resolve(result, this.roundParticipants,
                        this.capacity, remotePairRound) : 0;
        remoteResult = round.finished
                ? (longana && LonganaAutoView.safeResult(result)
                        ? "Victoria segura · " : "")
                        + describeRemoteResult(result,
                                !remotePairRound)
                        + settlementText(result)
                        : null;
        String remoteReason = result == null ? "" : result.optString("reason");
        // Knocks and pass transfers are discarded whenever their context ends. Bumping the
        // generation lets cues queued earlier detect that they are stale.
        if (originalSeat != seat || waiting || remoteReason.equals("abandoned")
                || dealNewHand) {
            knocks.clear();
            passTransfers.clear();
            nextPassCueAt = 0L;
            passCueGeneration++;
        }
        List<JSONObject> passReplay = continuing
                && moneyMotion && !waiting && !remoteReason.equals("abandoned")
                ? observedPasses(state.optJSONArray("passEvents"), previousMove,
                        previousRevision, version, this.capacity)
                : Collections.emptyList();
        showPassEvents(passReplay, completedOwnPass);
        // Revealed hands are read once per finished round, not again on every repeat of the
        // finished state.
        if (round.finished && (!wasFinished || !remoteSameRound || originalSeat != seat || reconfigured)) {
            finishedHands = readFinishedHands(state.optJSONArray("revealedHands"));
            int finisher = result == null ? -1
                    : relativeSeat(wireSeat(result, "winnerSeat"));
            // Without a winner seat, collection goes to the last mover, or to seat 0 if there was
            // none.
            collectionSeat = finisher < 0 ? Math.max(0, previousMoveSeat) : finisher;
            finishReveal = !finishedHands.isEmpty() || remoteWinningSeats != 0;
            if (finishReveal) {
                tilesStocked = false;
                long holdDelay = 0L;
                if (ValueAnimator.areAnimatorsEnabled()) {
                    // Let the last move and any pass transfer land before the result.
                    if (advanced) {
                        if ("play".equals(moveAction)) {
                            holdDelay = ownRequestFlight != null ? 108L : 128L;
                        } else if ("pass".equals(moveAction)) {
                            holdDelay = 440L;
                        }
                    }
                    if (!passTransfers.isEmpty()) {
                        PassTransfer last = passTransfers.get(passTransfers.size() - 1);
                        // A pass transfer needs 2565 ms from its start to land.
                        holdDelay = Math.max(holdDelay,
                                last.began + 2565L - SystemClock.uptimeMillis());
                    }
                }
                // The reveal waits for the later of the move/transfer hold and the replay of
                // automatic moves. Three replayed moves give 128 + 2 * 160 = 448 ms.
                revealAt = SystemClock.uptimeMillis()
                        + Math.max(holdDelay, ownMovePeriod);
                paintResult(result, rawPlayers,
                        DominoLobby.passFee(state));
            } else if (!remoteReason.equals("abandoned")) {
                collectPending = true;
            }
        }
        // A pot flight likewise lives only within the finished round it belongs to.
        if (!round.finished || !remoteSameRound || reconfigured) potFlight = null;
        long nextHandAt = state.optLong("nextHandAt");
        if (round.finished && !wasFinished && remoteSameRound && moneyMotion
                && ValueAnimator.areAnimatorsEnabled()) {
            long now = SystemClock.uptimeMillis();
            long revealStart = Math.max(now, revealAt);
            long start = revealStart + 170L;
            // Without a next-hand time the pot stays until it is replaced.
            long finalAt = nextHandAt > 0L && serverNow > 0L
                    ? now + nextHandAt - serverNow : Long.MAX_VALUE;
            // finalAt moves the server's next-hand time onto this clock, using the offset from
            // serverNow.
            potFlight = PotFlight.create(entry, remoteWinningSeats,
                    roundOccupants, roundNames, start, finalAt);
            if (longana && continuing) {
                int order = 0;
                for (LonganaAutoView.Payment payment : LonganaAutoView.payments(
                        result, this.capacity, roundParticipants)) {
                    // Each payment starts no earlier than 790 ms into the reveal and not before
                    // the replay ends, then 620 ms after the previous payment.
                    showMoneyTransfer(payment.from, payment.to,
                            payment.gross, payment.net, false,
                            Math.max(revealStart + 790L,
                                    now + ownMovePeriod) + order * 620L,
                            " por la victoria segura");
                    order++;
                }
            }
        }
        if (round.finished && finishReveal) {
            nextHandDeadline = NextRoundCountdown.deadlineOnClock(
                    nextHandAt, serverNow,
                    SystemClock.elapsedRealtime());
            paintResultTime();
        }
        // Any earlier solo recap timer is cancelled before a new one may be set.
        handler.removeCallbacks(soloRecapTick);
        soloRecap = null;

        long resultDecisionEnds = state.optLong("resultExpiresAt");
        // A lone live seat keeps its recap open until the result expires.
        if (round.finished && remoteSeat >= 0 && liveSeatCount == 1
                && !withdrawnSeats[0]
                && state.optLong("nextHandAt") <= 0L
                && serverNow > 0L
                && resultDecisionEnds > serverNow) {
            soloRecap = state;
            handler.postDelayed(soloRecapTick,
                    resultDecisionEnds - serverNow);
        }
        if (!round.finished) hideResult();
        if (waiting || remoteReason.equals("abandoned") && !finishReveal) {
            resetTileFlow();
        }
        if (remoteAutomaticSeat >= 0
                && (held != null || touchingRack != null)) clearRackMotion();
        // A selection survives only on our own turn, without automatic play, and while the tile
        // fits at least two ends.
        if (selected != null && (remoteAutomaticSeat >= 0 || round.turn != 0
                || Integer.bitCount(round.tapEnds(selected)) < 2)) selected = null;
        applyRemoteGestures(state.optJSONArray("gestures"));
        boolean placementReplayed = false;
        // Replayed moves are spaced 160 ms apart, matching ownMovePeriod. A replayed move that
        // carries the placement version stops that placement from being animated a second time.
        for (int i = 0; i < ownMoveReplay.size(); i++) {
            JSONObject move = ownMoveReplay.get(i);
            int moveSeat = relativeSeat(wireSeat(move, "seat"));
            if (moveSeat < 0) continue;
            publicPassEnds[moveSeat] = -1;
            confirmedRemotePlay(move, moveSeat, null, null, null,
                    false, i * 160L);
            placementReplayed |= motionMove != null
                    && move.optLong("version") == placementVersion;
        }
        boolean placementReconciled;
        if (!placementReplayed && motionMove != null && causeSeat >= 0) {
            boolean reversed = repeatedPass(
                    round.turn, round.lowEnd, round.highEnd);
            publicPassEnds[causeSeat] = -1;
            placementReconciled = confirmedRemotePlay(motionMove, causeSeat,
                    causeSeat == 0 ? ownRequest : null,
                    causeSeat == 0 ? ownRequestFlight : null,
                    replayedGesture,
                    reversed);
        } else {
            placementReconciled = false;
        }
        // Passes made after the shown placement are recorded for their seats.
        for (JSONObject pass : passReplay) {
            // Passes at or before the animated placement's version are already covered by it.
            if (motionMove != null
                    && pass.optLong("version") <= placementVersion) continue;
            recordPublicPass(relativeSeat(wireSeat(pass, "seat")));
        }
        // An authoritative placement also confirms our in-flight request.
        if (!placementReconciled && continuing && ownRequest != null
                && ownRequestFlight != null) {
            Tile confirmed = confirmedRequestTile(ownRequest.tile);
            if (confirmed != null) {
                resolvePreviewPlacement(confirmed, ownRequest,
                        ownRequestFlight, board.placedLanding(ownRequest.tile));
                placementReconciled = true;
            }
        }
        // The snapshot can overtake the local flight; keep it if its end is still legal.
        if (!placementReconciled && ownRequest != null && continuing
                && !waiting && !round.finished && round.turn == 0
                && round.hands.get(0).contains(ownRequest.tile)
                && (round.ends(ownRequest.tile) & (1 << ownRequest.requestedEnd)) != 0) {
            remoteRequestTile = ownRequest;
            remoteRequestFlight = ownRequestFlight;
            remotePendingRevision = ownRequestVersion;
            placementReconciled = true;
        }
        // An unconfirmed request is cancelled. Its tile goes back to the rack only if the same
        // round and seat continue and the tile is still held.
        if (!placementReconciled && ownRequest != null) {
            if (ownRequestFlight != null) ownRequestFlight.cancel();
            if (remoteSameRound && seat == originalSeat
                    && !round.finished && round.hands.get(0).contains(ownRequest.tile)) {
                returnRejectedRequest(ownRequest);
            }
        }
        refresh();
    }

}
