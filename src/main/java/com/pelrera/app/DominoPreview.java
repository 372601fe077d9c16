/*
 * Builds and runs a domino table screen entirely in code. A vertical root holds a header, optional
 * banners and a table frame; inside it a Board draws the felt, seats, chain and ghost landings, a
 * TurnLayer draws the turn clock ring, and a MotionLayer draws hands, flying tiles, knocks and
 * money badges above both. Without a Remote a four-seat practice hand runs through Round, with bot
 * turns posted on a main-thread Handler. With a Remote each versioned JSON snapshot is validated
 * in full before any field changes, then its placements, passes and payouts are replayed as
 * animations. Every user action passes ownTurn or canGrab, and refresh is the single step that
 * brings text, buttons, rack views and turn scheduling up to date; close must run to stop
 * callbacks and animators.
 */
package com.pelrera.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the whole domino table screen in code. A null remote means a local practice table that
 * deals itself at once; otherwise the view waits for remote state.
 * View state for a domino table, rebuilt from versioned server snapshots in applyRemoteState.
 * Client-side view of one domino table with up to four seats. In these arrays seat 0 is the local
 * player's seat, and wire seats are mapped through relativeSeat and artSeat.
 * Coordinates the player's rack, the board and the motion layer while tiles are tapped, dragged,
 * turned, sorted or thrown; all positions are in board coordinates.
 */
final class DominoPreview {
    /**
     * Outbound actions for an online table. Each call carries round.revision as it stood when the
     * request was made; the client stores that value in remotePendingRevision and later matches
     * failures and snapshots against it, so a late answer for an older revision is ignored.
     */
    interface Remote {
        void next(long revision);
        void pass(long revision, boolean leftHand);
        void play(int first, int second, int end, long revision, boolean leftHand);

        /**
         * Used instead of play whenever round.longana is set. A Remote that does not override it
         * throws, and submitRemotePlay catches that RuntimeException and rolls the request back
         * through remoteActionFailed, so the tile flies back to the rack.
         */
        default void playArm(int first, int second, int end, long revision, boolean leftHand) {
            throw new IllegalStateException("El cliente no admite La Longana.");
        }

        /**
         * Reports where the local hand holds a tile. sendRemoteGesture passes x and y as fractions
         * of the board width and height, clamped to 0..1, sends holding true while dragging and
         * false once on release.
         */
        void gesture(int seat, boolean leftHand, float x, float y, boolean holding);

        /**
         * Toggles muting for one seat occupant. A peer voice button calls it with the occupancy id
         * it reads at click time; the default does nothing.
         */
        default void mute(String seatOccupancyId) {}
    }

    /** Pip layouts as bit masks over a 3x3 grid, indexed by pip count. */
    private static final int PIPS[] = {
        0, 0x00000010, 0x00000101, 0x00000111, 0x00000145,
        0x00000155, 0x0000016d, 0x0000017d, 0x000001ef, 0x000001ff
    };
    /**
     * Seat names on the practice table, indexed by seat, with index 0 as the local player. Online
     * tables read remoteNames instead; see seatName.
     */
    private static final String NAMES[] = {"Tú", "Rafa", "Luna", "Sol"};
    private static final int INK = 0xfff4fff7;
    private static final int GOLD = 0xfff3c36e;
    private static final int MINT = 0xffb7f4d3;
    private static final int PLAYABLE_GREEN = 0xff66e095;
    private static final int WINNER_SURFACE = 0xff3a2b16;
    private static final int WINNER_INK = 0xff35200b;
    // Custom accessibility action ids.
    private static final int ACCESS_FLIP_TILE = 0x0102f553;
    private static final int ACCESS_PLAY_ARM = 0x0102f554;
    private static final int ACCESS_PLAY_HEAD = 0x0102f551;
    private static final int ACCESS_PLAY_TAIL = 0x0102f552;
    /**
     * Flight length in ms of a tile thrown to the board; animation() uses the same 128 ms for a
     * non-preview arc, and applyRemoteState holds the result reveal that long after another seat's
     * play.
     */
    private static final int PLACE_TILE_MS = 128;
    /**
     * Practice turn length. scheduleTurn sets a 25 000 ms deadline and posts practiceTimeout after
     * the same delay.
     */
    private static final long PRACTICE_TURN_MS = 25_000L;
    /**
     * Double-tap window in ms. beginRackTap uses TAP_GAP_MS with the same value, and Board.noteTap
     * also closes a knock pair at 340 ms.
     */
    private static final long DOUBLE_TAP_MS = 340L;

    /**
     * Grip timing: a grabbed tile is fully gripped about 95 ms after the touch (gripAmount), and
     * only then lifts toward its target over 42 ms (updateHeld).
     */
    private static final long GRIP_MS = 95L;
    private static final long LIFT_MS = 42L;
    /**
     * Result reveal timing. Each revealed tile flips over 220 ms, and tile n starts n × 20 ms
     * after the first, as paintResultTime and Board.drawSeatTiles compute.
     */
    private static final long RESULT_FLIP_MS = 220L;
    private static final long RESULT_FLIP_STEP_MS = 20L;
    /**
     * Chain reflow length in ms; Board.chainReflow divides elapsed time by 88.
     */
    private static final int CHAIN_REFLOW_MS = 88;
    /**
     * Rack reflow length in ms, matching RackTile.applyReflow and the rackReflowUntil window that
     * updateRack sets.
     */
    private static final long REFLOW_MS = 164L;
    /**
     * Flight length of a previewed online placement, the 108 ms branch in animation().
     */
    private static final int LOCAL_PLACE_TILE_MS = 108;
    /**
     * Visual positions used for each table size. Two players sit across from each other at 0 and
     * 2; three use 0, 1 and 3, leaving the top position empty. relativeSeat and artSeat index into
     * these arrays.
     */
    private static final int[] TWO_SEATS = {0, 2};
    private static final int[] THREE_SEATS = {0, 1, 3};
    private static final int[] FOUR_SEATS = {0, 1, 2, 3};
    /**
     * Identity mapping from visual seat to on-screen slot, used until updateNearbySeats computes a
     * different ordering.
     */
    private static final int[] STANDARD_DISPLAY = {0, 1, 2, 3};

    private final Activity activity;
    private final boolean dark;
    private final AppPalette palette;
    private final Remote remote;
    /**
     * Distance in pixels a finger may travel before a touch counts as a drag instead of a tap;
     * Board uses the same slop to cancel felt taps.
     */
    private final int touchSlop;
    /**
     * Null when sound is off; audible() checks it together with window focus before every cue.
     */
    private final DominoSound sound;
    /**
     * True when the screen is under 440 dp tall. resizeForWindow compares against it so sizes are
     * rebuilt only when the state actually flips.
     */
    private boolean compactWindow;

    private final LinearLayout root;
    private final FrameLayout header;
    private final FrameLayout table;
    private View headerActions;
    /**
     * Sum of own-name, rack, action and padding heights. Board uses it to keep the play space,
     * seat anchors and rack rails above the footer that overlaps the board.
     */
    private int footerHeight;
    private final Board board;
    private final TextView status;
    private final LinearLayout handHeader;
    private final TextView potLabel;
    private final TextView reserveLabel;
    private final TextView connectionStatus;
    private final TextView locationReading;
    private final LinearLayout footer;
    private final TextView ownName;
    private final LinearLayout rack;
    private final FrameLayout footerActions;
    private final Button pass;
    private final Button again;
    private final ImageButton chooseSeatButton;
    private final Button automaticSeatButton;
    private final TextView waitingStatus;
    private final LinearLayout waitingSeat;
    private final TextView waitingName;
    private final TextView waitingStack;
    /**
     * Voice buttons for opponents, indexed by visual seat 1..3 and created lazily by
     * updateVoiceButtons.
     */
    private final TableAudioButton[] peerVoice = new TableAudioButton[4];
    /**
     * Free-seat buttons, created lazily by bindSeatChoices and hidden rather than removed when a
     * seat fills.
     */
    private final ImageButton[] seatChoices = new ImageButton[4];
    /**
     * Per visual seat and filled by installRoster from the latest player list; null marks an empty
     * seat.
     */
    private final String[] remoteNames = new String[4];
    /**
     * Seat occupancy ids per visual seat. Comparing them across snapshots tells whether the same
     * person still sits in a seat, which guards pass memory, pot credits, winner marks and voice
     * buttons.
     */
    private final String[] occupancy = new String[4];
    /**
     * User ids per visual seat for location features; activeLocationUsers holds the same ids but
     * only for seats that have not withdrawn.
     */
    private final String[] locationUsers = new String[4];
    private final String[] activeLocationUsers = new String[4];
    private final TableLocationBadge proximityPin =
        new TableLocationBadge();
    private final NearbySeatConnector nearbyLink =
        new NearbySeatConnector();
    /**
     * Maps each visual seat to the on-screen slot it is drawn in. shownSeat reads it, and
     * updateNearbySeats replaces the whole array rather than editing it in place.
     */
    private int[] displayedSeats = STANDARD_DISPLAY;
    private final NearbySeatPresentation.StableRing orderedRing =
        new NearbySeatPresentation.StableRing();
    private final long[] joinedAt = new long[4];
    /**
     * Room id and viewer seat used as cache keys by updateNearbySeats; Integer.MIN_VALUE can never
     * equal remoteSeat, so the first call always computes an order.
     */
    private String seatingRoom = "";
    private int seatingViewer = Integer.MIN_VALUE;
    /**
     * Per wire seat, the name and occupancy id of whoever played the current round. They persist
     * through the round even if the live seat changes hands, so results, pot labels and winner
     * badges stay with the player who earned them.
     */
    private final String[] roundNames = new String[4];
    private final String[] roundOccupants = new String[4];
    /**
     * Tile counts shown for other seats, clamped to the hand size and forced to zero while
     * waiting.
     */
    private final int[] publicHandCounts = new int[4];
    private final boolean[] withdrawnSeats = new boolean[4];
    private final TurnLayer turnLayer;
    private final MotionLayer motionLayer;
    private final DominoResultPanel resultPanel;
    /**
     * Callbacks are kept in fields so handler.removeCallbacks can cancel exactly these instances;
     * a fresh lambda would never match a posted one.
     */
    private final Runnable botTurn = this::playBot;
    private final Runnable automaticPass = this::tryAutomaticPass;
    private final Runnable resultTick = this::paintResultTime;
    private final Runnable soloRecapTick = this::endSoloRecap;
    private final Runnable reconnectTick = this::paintReconnectTime;
    private final Runnable reserveTick = this::paintTurnReserve;
    /**
     * Snapshot kept while a lone seated player looks at a result; endSoloRecap re-applies it once
     * resultExpiresAt passes.
     */
    private JSONObject soloRecap;
    /**
     * The recap last painted into the result panel, kept so currencyChanged can rebuild the text
     * in the new chip format.
     */
    private JSONArray shownRecapPlayers;
    private JSONObject shownRecap;
    private long shownRecapFee;
    /**
     * Rack tile of the first tap of a possible double tap; cancelRackTap clears it.
     */
    private RackTile pendingTap;
    /**
     * Rack tile that received ACTION_DOWN and is still tracking the touch. While set, a second
     * rack tile cannot start a touch and the felt refuses knocks.
     */
    private RackTile touchingRack;
    private final Runnable practiceTimeout = this::expirePracticeTurn;

    private final Round round = new Round();
    /**
     * Visible knock animations for passes; showKnock keeps at most one per player.
     */
    private final ArrayList<Knock> knocks = new ArrayList<>();
    /**
     * Server flag that the current turn is being paid from the reserve (turnGraceActive).
     */
    private boolean spendingReserve;
    /**
     * pickup is the tile copy drawn under the finger right after ACTION_DOWN; held is the
     * MovingTile being dragged, set by beginDrag and cleared when it launches or returns.
     */
    private MovingTile pickup, held;
    /**
     * The practice tile currently flying to the board under the flight animator.
     */
    private MovingTile moving;
    /**
     * Public chip stacks and turn reserves per visual seat; -1 means unknown and hides the value.
     */
    private final long[] publicStacks = {-1, -1, -1, -1};
    private final long[] publicTurnReserves = {-1, -1, -1, -1};
    /**
     * Latest hold gesture of each opponent, indexed by visual seat and rebuilt whole by
     * applyRemoteGestures.
     */
    private final Gesture[] remoteGestures = new Gesture[4];
    /**
     * Occupancy id mapped to the speaking state for seats with a microphone on; a missing key
     * hides that seat's voice button.
     */
    private final Map<String, Boolean> microphones = new HashMap<>();
    private final Set<String> mutedOccupancies = new HashSet<>();
    /**
     * Local player's wire seat, or -1 when only watching; relativeSeat and artSeat treat -1 as
     * seat 0.
     */
    private int remoteSeat = -1;
    /**
     * Wire seat that plays automatically in La Longana, or -1. While set, dragging, tapping and
     * the turn clock are switched off for the local player.
     */
    private int remoteAutomaticSeat = -1;
    /**
     * Last colour given to ownName. -1 is none of the three tones refresh uses, so the first
     * refresh always applies colour and background.
     */
    private int ownNameTone = -1;
    /**
     * Table shape defaults for a four-seat, double-nine game with ten tiles each;
     * updateConfiguration replaces them from the room or snapshot.
     */
    private int capacity = 4;
    private int maxPip = 9;
    /**
     * Variant id from the server; updateConfiguration treats 11 as La Longana.
     */
    private int variantMode = 9;
    private int tableHandSize = 10;
    /**
     * Number of roster seats that have not withdrawn; NextRoundCountdown and soloWaiting read it.
     */
    private int liveSeatCount;
    /**
     * Longana arms by wire seat, parsed from the snapshot; an entry is null where a seat has no
     * arm.
     */
    private DominoLongana.Arm[] longanaArms = new DominoLongana.Arm[4];
    /**
     * Whether the last snapshot was in the waiting phase; it starts true until a snapshot says
     * otherwise.
     */
    private boolean remoteWaiting = true;

    private boolean remoteListening;
    private boolean remoteReady;
    private boolean remoteStandAfterHand;
    private int readyForNextRound;
    private int minimumPlayers = 4;
    /**
     * Revision of the request awaiting a server answer, or -1. While it equals round.revision,
     * ownTurn and canGrab refuse new actions and the status reads that the move is being
     * confirmed.
     */
    private long remotePendingRevision = -1;
    /**
     * Revision of our own pass request; showPassEvents compares it so the knock already shown
     * locally is not replayed.
     */
    private long ownPassRevision = -1;
    /**
     * Pot shown in the header; -1 hides the label.
     */
    private long remotePot = -1;
    /**
     * Own remaining turn reserve in ms from the last snapshot, or -1 outside play.
     */
    private long turnReserve = -1;
    private boolean remoteQueued;
    private boolean remotePairRound;
    private boolean remoteAutoPass;
    /**
     * Server says the local player is away; paintReconnectTime shows a returning note while it
     * holds.
     */
    private boolean awayLocally;
    private boolean remoteCanStart;
    private boolean remoteCanRebuy;
    private int remoteWinningSeats;
    private int remoteStockCount;
    private int remoteRoundNumber;
    private String remoteResult;
    /**
     * True while every tile lies face down in the stock, before a deal or after a collection. The
     * rack is then hidden and Board draws the stock instead of hands and chain.
     */
    private boolean tilesStocked = true;
    /**
     * Set when reading the reconnect state failed while an own reconnect deadline existed; it
     * blocks moves through ownTurn and shows the countdown.
     */
    private boolean reconnectingLocally;
    private boolean publicObserver;
    private boolean closed;
    private String[] displayedUsers;
    private long remoteStake;
    private long passFee;
    private String remoteTableName = "";
    private String boardDescriptionBase = "";
    /**
     * Hands revealed at the end of a round, indexed by visual seat. An empty list means none were
     * sent and skips the flip reveal.
     */
    private List<List<Tile>> finishedHands = Collections.EMPTY_LIST;
    /**
     * Server-confirmed placements still animating; Board skips drawing their chain tile until each
     * one ends.
     */
    private final ArrayList<RemotePlacement> remotePlacements = new ArrayList<>();
    /**
     * Our own online placement waiting for confirmation and its preview flight;
     * takeRemoteRequestTile clears both together.
     */
    private ValueAnimator remoteRequestFlight;
    private MovingTile remoteRequestTile;
    /**
     * Money badges flying between seats after passes or longana payouts, pruned as they expire.
     */
    private final ArrayList<PassTransfer> passTransfers = new ArrayList<>();
    /**
     * Per visual seat, the two open ends (endPair) when that seat last passed, or -1. A play that
     * leaves that seat facing the same pair again gets a higher, livelier arc.
     */
    private final int[] publicPassEnds = {-1, -1, -1, -1};
    /**
     * Revision scheduleTurn last handled, so bot moves and timeouts are posted once per position
     * even though refresh runs many times.
     */
    private long scheduledRevision = -1;
    private final ArrayList<RackTile> rackViews = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Random random = new Random();
    /**
     * turnDeadline is the absolute end of the turn including reserve and regularTurnDeadline the
     * end of the normal time; both are SystemClock.elapsedRealtime values and 0 when no clock
     * runs.
     */
    private long turnDeadline;
    private long regularTurnDeadline;
    /**
     * Server deadline from the last sample; a change forces adoptTurnClock to recompute the local
     * deadline.
     */
    private long observedTurnDeadline;
    /**
     * Local elapsedRealtime deadline per wire seat for reconnecting players: 0 means none, -1
     * means the player may return until the turn ends.
     */
    private final long[] reconnectDeadlines = new long[4];
    private final String[] reconnectNames = new String[4];
    private String connectionResult = "";
    /**
     * Length of a regular turn in ms, used for the ring fraction in TurnLayer and to cap converted
     * deadlines.
     */
    private long turnDuration;
    /**
     * serverNow of the newest snapshot used for the clock; adoptTurnClock ignores older samples.
     */
    private long turnClockSample;
    /**
     * uptimeMillis when revealed hands start flipping; 0 outside a reveal, which also stops
     * collectTiles from showing faces.
     */
    private long revealAt;
    /**
     * Until this uptime the rack tiles are still sliding after a reorder, and canGrab refuses
     * grabs unless it is our turn.
     */
    private long rackReflowUntil;
    /**
     * Earliest time for the next pass cue, so cues land 620 ms apart; passCueGeneration is bumped
     * to make cues already posted return without effect.
     */
    private long nextPassCueAt;
    private long passCueGeneration;

    /**
     * flight moves a practice placement to the board; rackFlight returns a dragged tile to its
     * rack slot. Each end listener first checks that its field still holds that animator.
     */
    private ValueAnimator flight, rackFlight;
    /**
     * Active deal or collection plan; washedTiles keeps a collection's final poses so the next
     * deal starts from where the tiles lie.
     */
    private DominoTileFlow.Plan tileFlow;
    private DominoTileFlow.Pose[] washedTiles;
    /**
     * uptimeMillis when tileFlow started; drawTileFlow samples the plan relative to it.
     */
    private long flowStarted;
    /**
     * Time and revision of the first tap on pendingTap, for double-tap detection.
     */
    private long lastTapAt;
    private long tapRevision;
    /**
     * Tile waiting for an end choice because more than one end is legal; null otherwise.
     */
    private Tile selected;
    /**
     * finishReveal: revealed hands are being shown; collectPending: tiles should be gathered once
     * motion ends; dealPending: a deal animation should start; settledPot: the pot was paid out
     * and the header shows zero.
     */
    private boolean finishReveal, collectPending, dealPending, settledPot;
    /**
     * collectionSeat is the visual seat tiles are swept toward; roundParticipants is a bitmask of
     * wire seats in the round; seatingCapacity and seatingLongana are cache keys for
     * updateNearbySeats.
     */
    private int collectionSeat, roundParticipants, seatingCapacity;
    private boolean seatingLongana;

    /**
     * Payout animation from the pot to winners; null when none is running.
     */
    private PotFlight potFlight;
    /**
     * Stack mode from the server. When on, the new-hand button only works through a rebuy (see
     * remoteCanStart in applyRemoteState).
     */
    private boolean stackMode;

    /**
     * Newest snapshot held back while a local deal or collection still runs; deferredAt records
     * when, so its serverNow can be advanced by the waiting time before it is applied.
     */
    private JSONObject deferredState;
    private StakeFlight stakeFlight;
    /**
     * Set by suspendMoneyMotion so the next snapshot does not animate stakes, pots or pass
     * transfers.
     */
    private boolean suppressRemoteMoneyMotion;
    private long ownReconnectDeadline;
    private long deferredAt;
    /**
     * elapsedRealtime when the next hand starts, for the result countdown; 0 if unknown.
     */
    private long nextHandDeadline;
    /**
     * elapsedRealtime deadline of the first automatic start while waiting; while positive, Board
     * draws a countdown instead of the table.
     */
    private long initialStartDeadline;
    private TableLocationAdvisory.Snapshot proximity;
    /**
     * Seat picker callbacks from the host; null hides the matching buttons, and the buttons read
     * these fields at click time.
     */
    private Runnable chooseAnySeat;
    private IntConsumer chooseSeat;

    /**
     * Builds the view tree: header with back button and status column, connection and location
     * banners, then a table frame holding the board, the footer with rack and buttons, the waiting
     * views, the turn ring, the motion layer and the result panel. Later children draw over
     * earlier ones, which puts the motion layer and result panel on top.
     */
    DominoPreview(Activity activity, Runnable onBack, boolean dark, boolean withSound, Remote remote) {
        this.activity = activity;
        this.dark = dark;
        palette = AppPalette.of(dark);
        this.remote = remote;
        touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        sound = withSound ? new DominoSound(activity.getApplicationContext()) : null;
        // Below 440 dp of screen height the footer, rack and fonts shrink; resizeForWindow
        // reapplies the same rule when the window changes.
        boolean compact = activity.getResources().getConfiguration().screenHeightDp < 440;
        compactWindow = compact;
        int blue = palette.blue;

        root = new LinearLayout(activity);
        root.setTag("domino.preview");
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackground(ClubHomeArt.backdrop(dark));
        header = new FrameLayout(activity);
        // Header is 29 or 33 dp on a practice table and 48 dp online, where it also hosts header
        // actions.
        root.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            dp(remote == null ? compact ? 29.0F : 33.0F : 48.0F)));

        TextView back = label("\u2039", 32, blue, false);
        back.setIncludeFontPadding(false);
        back.setContentDescription("Volver al club");
        back.setTag("domino.back");
        // Ripple tint keeps the palette blue's RGB with a fixed low alpha; the rounded white
        // surface is passed as the mask so the ripple stays inside its corners.
        back.setBackground(new RippleDrawable(ColorStateList.valueOf(palette.blue & 0xffffff | 0x22000000), null,
            surface(-1, 0, 24)));
        back.setOnClickListener(v -> onBack.run());
        header.addView(back, new FrameLayout.LayoutParams(dp(50.0F), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START));

        table = new FrameLayout(activity);
        LinearLayout.LayoutParams tableParams =
            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0F);
        tableParams.setMargins(dp(1.0F), 0, dp(1.0F), dp(1.0F));
        root.addView(table, tableParams);

        // Footer band heights. Example, online and not compact: 23 + 76 + 48 + 10 = 157 dp, which
        // becomes footerHeight and is reserved by the board.
        int nameHeight = dp(compact ? 18.0F : 23.0F);
        int rackHeight = dp(compact ? 46.0F : 76.0F);
        int actionsHeight = dp(remote == null ? compact ? 32 : 40 : 48.0F);
        int footerPadding = dp(compact ? 5.0F : 10.0F);
        footerHeight = nameHeight + rackHeight + actionsHeight + footerPadding;

        // Board fills the table; the footer and overlays are added after it so they draw above it.
        board = new Board();
        table.addView(board, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));

        status = label("", compact ? 10 : 12, blue, true);
        status.setTag("domino.status");
        status.setSingleLine(true);
        status.setEllipsize(TextUtils.TruncateAt.END);
        // Polite live region so status changes are announced without interrupting speech.
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        handHeader = new LinearLayout(activity);
        handHeader.setOrientation(LinearLayout.VERTICAL);
        handHeader.setGravity(Gravity.CENTER);
        status.setIncludeFontPadding(false);
        handHeader.addView(status, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));

        potLabel = label("", compact ? 11 : 13, palette.copper, true);
        potLabel.setTag("domino.pot");
        potLabel.setIncludeFontPadding(false);
        potLabel.setSingleLine(true);
        potLabel.setAutoSizeTextTypeUniformWithConfiguration(8, compact ? 11 : 13, 1, TypedValue.COMPLEX_UNIT_SP);
        potLabel.setVisibility(View.GONE);
        handHeader.addView(potLabel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            dp(compact ? 15.0F : 18.0F)));

        reserveLabel = label("", compact ? 10 : 11, blue, true);
        reserveLabel.setTag("domino.turn.reserve");
        reserveLabel.setIncludeFontPadding(false);
        reserveLabel.setSingleLine(true);
        reserveLabel.setVisibility(View.GONE);
        handHeader.addView(reserveLabel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(14.0F)));

        FrameLayout.LayoutParams headerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);
        // Leaves 53 dp for the back button and room for header actions at the end;
        // positionHeaderActions later replaces the end margin with one based on the measured
        // actions width.
        headerParams.setMarginStart(dp(53.0F));
        headerParams.setMarginEnd(dp(remote == null ? 53.0F : 86.0F));
        header.addView(handHeader, headerParams);

        connectionStatus = label("", compact ? 11 : 13, dark ? 0xffffd894 : 0xff624015, true);
        connectionStatus.setTag("domino.connection.status");
        connectionStatus.setPadding(dp(12.0F), dp(3.0F), dp(12.0F), dp(4.0F));
        connectionStatus.setVisibility(View.GONE);
        // Inserted at root index 1, between the header and the table; locationReading goes in at
        // index 2, just below it.
        root.addView(connectionStatus, 1, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));

        locationReading = label("", compact ? 11 : 13, dark ? 0xffe1eddd : 0xff25442d, true);
        locationReading.setTag("domino.location.capture");
        locationReading.setPadding(dp(12.0F), dp(3.0F), dp(12.0F), dp(4.0F));
        locationReading.setSingleLine(true);
        locationReading.setEllipsize(TextUtils.TruncateAt.END);
        locationReading.setVisibility(View.GONE);
        root.addView(locationReading, 2, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));

        footer = new LinearLayout(activity);
        footer.setOrientation(LinearLayout.VERTICAL);
        footer.setPadding(dp(12.0F), 0, dp(12.0F), footerPadding);
        // The footer lies over the bottom of the board instead of beside it; Board reserves
        // footerHeight so nothing is drawn underneath.
        table.addView(footer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, footerHeight,
            Gravity.BOTTOM));

        ownName = label("", 12, INK, true);
        ownName.setTag("domino.own.name");
        ownName.setPadding(dp(5.0F), 0, dp(5.0F), 0);
        ownName.setIncludeFontPadding(false);
        ownName.setSingleLine(true);
        ownName.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams nameParams =
            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, nameHeight);
        nameParams.gravity = Gravity.CENTER_HORIZONTAL;
        footer.addView(ownName, nameParams);
        // Re-evaluate the own seat label whenever the footer width changes.
        footer.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (right - left != oldRight - oldLeft) {
                updateOwnSeatLabel(winningSeat(0));
            }
        });

        rack = new LinearLayout(activity);
        rack.setGravity(Gravity.CENTER);
        rack.setTag("domino.rack");
        footer.addView(rack, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rackHeight));
        // Rack tile widths depend on the rack width, so only a width change re-runs sizeRack.
        rack.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (right - left != oldRight - oldLeft) {
                sizeRack();
            }
        });

        footerActions = new FrameLayout(activity);
        footer.addView(footerActions, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, actionsHeight));
        // The pass and new-hand buttons share one centred slot; refresh decides which one is
        // visible.
        Button[] buttons = new Button[2];
        pass = action("Pasar", "domino.pass", this::passTurn);
        buttons[0] = pass;
        pass.setAutoSizeTextTypeUniformWithConfiguration(8, 13, 1, TypedValue.COMPLEX_UNIT_SP);
        again = action("Nueva mano", "domino.new", this::newRound);
        buttons[1] = again;
        // The listener reads chooseAnySeat when clicked, so showSeatPicker can swap or clear the
        // callback without rebinding the button.
        chooseSeatButton = seatButton("Elegir asiento", "domino.seat.choose", () -> {
            Runnable any = this.chooseAnySeat;
            if (any != null) {
                any.run();
            }
        });
        chooseSeatButton.setVisibility(View.GONE);
        for (int index = 0; index < 2; index++) {
            Button button = buttons[index];
            FrameLayout.LayoutParams buttonParams =
                new FrameLayout.LayoutParams(dp(148.0F), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
            buttonParams.setMargins(0, dp(2.0F), 0, dp(2.0F));
            footerActions.addView(button, buttonParams);
        }
        footerActions.addView(chooseSeatButton, new FrameLayout.LayoutParams(dp(48.0F), dp(48.0F), Gravity.CENTER));
        // Same click handling as the chair button; showAutomaticSeat points chooseAnySeat at the
        // random-seat callback.
        automaticSeatButton = action("Sentarse", "domino.seating", () -> {
            Runnable any = this.chooseAnySeat;
            if (any != null) {
                any.run();
            }
        });
        automaticSeatButton.setVisibility(View.GONE);
        footerActions.addView(automaticSeatButton,
            new FrameLayout.LayoutParams(dp(148.0F), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        // Shown over the table only for a seated player alone in the room, as decided by
        // soloWaiting.
        waitingStatus = label("Esperando rival", compact ? 17 : 20, INK, true);
        waitingStatus.setTag("domino.waiting.status");
        waitingStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        waitingStatus.setVisibility(View.GONE);
        table.addView(waitingStatus, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        waitingSeat = new LinearLayout(activity);
        waitingSeat.setOrientation(LinearLayout.HORIZONTAL);
        waitingSeat.setGravity(Gravity.CENTER_VERTICAL);
        waitingSeat.setPadding(dp(10.0F), dp(6.0F), dp(10.0F), dp(6.0F));
        waitingSeat.setTag("domino.own.waiting");
        waitingSeat.setBackground(surface(palette.card, palette.edge, 12));
        waitingSeat.setVisibility(View.GONE);
        ImageView avatar = new ImageView(activity);
        avatar.setTag("domino.own.avatar");
        avatar.setImageDrawable(ClubHomeArt.avatar());
        avatar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        int avatarSize = dp(compact ? 32.0F : 40.0F);
        waitingSeat.addView(avatar, new LinearLayout.LayoutParams(avatarSize, avatarSize));
        LinearLayout details = new LinearLayout(activity);
        details.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams detailsParams =
            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F);
        detailsParams.setMarginStart(dp(9.0F));
        waitingSeat.addView(details, detailsParams);

        waitingName = label("", compact ? 12 : 14, palette.ink, true);
        waitingName.setGravity(Gravity.START);
        waitingName.setSingleLine(true);
        waitingName.setEllipsize(TextUtils.TruncateAt.END);
        waitingName.setTag("domino.own.waiting.name");
        details.addView(waitingName, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        waitingStack = label("", compact ? 12 : 14, palette.blue, true);
        waitingStack.setGravity(Gravity.START);
        waitingStack.setSingleLine(true);
        waitingStack.setAutoSizeTextTypeUniformWithConfiguration(9, compact ? 12 : 14, 1, TypedValue.COMPLEX_UNIT_SP);
        waitingStack.setTag("domino.own.waiting.stack");
        details.addView(waitingStack, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));

        FrameLayout.LayoutParams waitingParams = new FrameLayout.LayoutParams(dp(compact ? 182.0F : 216.0F),
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // The waiting seat card sits just above the action band: 11 dp (2 dp compact) plus the
        // actions height and bottom padding.
        int actionsBottom = actionsHeight + footerPadding;
        waitingParams.bottomMargin = dp(compact ? 2.0F : 11.0F) + actionsBottom;
        table.addView(waitingSeat, waitingParams);

        // Turn ring, then motion layer, then result panel, each drawn over the one before.
        turnLayer = new TurnLayer();
        table.addView(turnLayer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        motionLayer = new MotionLayer();
        table.addView(motionLayer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        resultPanel = new DominoResultPanel(activity, dark);
        FrameLayout.LayoutParams resultParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT, Gravity.TOP | Gravity.START);
        resultParams.leftMargin = resultParams.rightMargin = dp(6.0F);
        resultParams.topMargin = dp(6.0F);
        // The result panel stops 4 dp above the actions band so the footer buttons stay tappable
        // under it.
        resultParams.bottomMargin = actionsBottom + dp(4.0F);
        table.addView(resultPanel, resultParams);

        FullscreenWindow.protectContent(root, false);
        // Practice tables deal at once; online tables start with empty hands and revision -1, so
        // the first snapshot with any version at or above zero is accepted.
        if (remote == null) {
            newRound();
            return;
        }
        round.prepareRemote();
        refresh();
    }

    // Maps a display position to the seat shown there.
    private int shownSeat(int position) {
        return displayedSeats[position];
    }

    /**
     * One tile. On the board the order of first and second matters: chain tiles are stored with
     * first as the pip touching the previous tile. rackFlipped is rack view state kept on the
     * shared Tile, so it survives rack view rebuilds.
     */
    static final class Tile {
        final int first, second; boolean rackFlipped;
        Tile(int first, int second) { this.first = first; this.second = second; }
        boolean isDouble() { return first == second; }
        boolean has(int value) { return first == value || second == value; }
        /**
         * Returns the pip on the other half; if value is on neither half it returns first.
         */
        int other(int value) { return first == value ? second : first; }
        int pips() { return first + second; }
    }

    /**
     * Animates every participant's stake from its seat to the pot as a paid round starts. Example
     * with three participants starting at t: departures at t, t+125 and t+250 ms, and end() is
     * t+250+730+190 = t+1170.
     */
    private static final class StakeFlight {
        private static final long STAGGER_MS = 125L;
        private static final long TRAVEL_MS = 730L;
        private static final long STAY_MS = 190L;
        // Bitmask of the participants whose stake travels.
        final int participants;
        final long stake;
        final long starts;
        /**
         * Arrival count last pushed to the pot label; -1 forces the first update.
         */
        int drawnArrivals = -1;

        StakeFlight(int participants, long stake, long starts) {
            this.participants = participants;
            this.stake = stake;
            this.starts = starts;
        }

        long departure(int index) { return starts + index * STAGGER_MS; }

        long end() { return departure(Integer.bitCount(participants) - 1) + TRAVEL_MS + STAY_MS; }

        /**
         * Counts stakes that reached the pot. With starts = 0 and three participants: at 729 ms
         * none, at 730 ms one, at 855 ms two, and from 980 ms on it stays at three.
         */
        int arrived(long now) {
            if (now < starts + TRAVEL_MS) return 0;
            // One more stake arrives per stagger step after the first travel time.
            return Math.min(Integer.bitCount(participants),
                (int) ((now - starts - TRAVEL_MS) / STAGGER_MS) + 1);
        }
    }

    /**
     * A server-confirmed placement still flying. link is the chain Tile whose board pose stays
     * hidden until the motion ends; tile is the copy in flight.
     */
    private static final class RemotePlacement {
        final Tile link;
        final MovingTile tile;
        final ValueAnimator motion;

        RemotePlacement(Tile link, MovingTile tile, ValueAnimator motion) {
            this.link = link; this.tile = tile; this.motion = motion;
        }
    }

    /**
     * A knock on the felt that stands for a pass. It lasts 940 ms, or 1 180 ms once paired with
     * its commit, which also adds a second contact sound.
     */
    private static final class Knock {
        final float x, y, angle; final int player; final boolean leftHand; final long began; final long revision;
        boolean paired;

        Knock(float x, float y, float angle, int player, boolean leftHand, long began, long revision) {
            this.x = x; this.y = y; this.angle = angle; this.player = player; this.leftHand = leftHand;
            this.began = began; this.revision = revision;
        }

        long endAt() { return began + (paired ? 1180L : 940L); }
    }

    /**
     * An opponent's hold as sent by the server, in normalized coordinates of that player's own
     * view; began is local uptime when the hold started.
     */
    private static final class Gesture {
        final float x, y; final boolean leftHand, holding; final long began;

        Gesture(float x, float y, boolean leftHand, boolean holding, long began) {
            this.x = x; this.y = y; this.leftHand = leftHand; this.holding = holding; this.began = began;
        }
    }

    /**
     * Returns 4 when the on-screen reordering puts a player in a slot the smaller layout lacks.
     * Example: with two seats, if visual seat 2 was moved to slot 1 or 3 (an odd slot), the
     * four-seat layout is used so that side slot exists.
     */
    private int displayCapacity() {
        if (capacity == 2 && (displayedSeats[2]&1)!=0
                || capacity == 3 && (displayedSeats[1] == 2 || displayedSeats[3] == 2)) return 4;
        return capacity;
    }

    /**
     * Recomputes the on-screen seat order when the viewer, table shape, variant or set of location
     * users changes. Nothing is reordered while a tile is held, touched or flying, or while rack
     * or tile-flow animations run, so anchors of moving pieces stay put.
     */
    private void updateNearbySeats() {
        if (remote == null || held != null || touchingRack != null || placementInFlight()
                || rackFlight != null || tileFlow != null) return;
        if (seatingViewer == remoteSeat && seatingCapacity == capacity
                && seatingLongana == round.longana
                && Arrays.equals(displayedUsers, locationUsers)) return;
        seatingViewer = remoteSeat;
        seatingCapacity = capacity;
        seatingLongana = round.longana;
        // Keeps a copy, so later writes into locationUsers show up as a difference on the next
        // call.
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

    /**
     * Shows the location banner; an empty reading hides it, and text is set only when it differs.
     */
    void locationReading(String reading) {
        if (!reading.contentEquals(locationReading.getText())) {
            locationReading.setText(reading);
        }
        locationReading.setVisibility(reading.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * The same snapshot object means nothing changed; a null snapshot also clears the proximity
     * links already drawn.
     */
    void locationStatus(TableLocationAdvisory.Snapshot snapshot) {
        if (proximity == snapshot) return;
        proximity = snapshot;
        if (snapshot == null) nearbyLink.clear();
        updateOwnSeatLabel(winningSeat(0));
        updateTurnDescription();
        board.invalidate();
    }

    /**
     * Gives each display position its occupant's join time, with empty seats at Long.MAX_VALUE,
     * and resolves them against a baseline ring anchored at slot 2 for three-seat longana or half
     * the capacity otherwise. The result is written back per visual seat; slots beyond capacity
     * keep their identity value.
     */
    private int[] orderedSeatSlots() {
        long[] joined = new long[capacity];
        for (int display = 0; display < capacity; display++) {
            int seat = relativeSeat(display);
            String user = locationUsers[seat];
            joined[display] = user == null || user.isEmpty()
                    ? Long.MAX_VALUE : joinedAt[seat];
        }
        // Three-seat longana anchors on slot 2; other tables on half the capacity.
        int anchor = round.longana && capacity == 3 ? 2 : capacity / 2;
        int[] base = NearbySeatPresentation.baseline(capacity, 4, anchor);
        int[] ordered = orderedRing.resolve(seatingRoom, base, joined, 2, -1, remoteSeat);
        int[] slots = STANDARD_DISPLAY.clone();
        for (int display = 0; display < capacity; display++) {
            slots[relativeSeat(display)] = ordered[display];
        }
        return slots;
    }

    /**
     * Proximity state for the user in a visual seat, or null with no snapshot or nobody seated.
     */
    private TableLocationAdvisory.State locationState(int dominoSeat) {
        return proximity == null || locationUsers[dominoSeat] == null ? null
                : proximity.player(locationUsers[dominoSeat]);
    }

    private boolean showEyes(int dominoSeat) {
        return NearbySeatPresentation.showEyes(proximity, locationUsers[dominoSeat],
                activeLocationUsers);
    }

    /**
     * Practice table with no Remote; delegates to the main constructor.
     */
    DominoPreview(Activity activity, Runnable exit, boolean twoPlayerLongana, boolean fourPlayerLongana) {
        this(activity, exit, twoPlayerLongana, fourPlayerLongana, null);
    }

    View view() { return root; }

    /** Rebuilds the shown result text of a finished round after a currency change. */
    void currencyChanged() {
        if (closed) return;
        // Only a finished round whose recap was painted has text that depends on the chip format.
        if (round.finished && shownRecapPlayers != null) {
            remoteResult = (round.longana && LonganaAutoView.safeResult(shownRecap) ? "Victoria segura · " : "")
                    + describeRemoteResult(shownRecap, !remotePairRound)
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

    /**
     * Rebuilds reconnect banners from room state: clears every deadline, sets connectionResult for
     * a lost or disconnected hand, and during play converts server deadlines into local
     * elapsedRealtime deadlines for ourselves and each reconnecting seat.
     */
    void applyReconnectState(JSONObject room, boolean disconnectedByTimeout, boolean turnExpired,
            long ownTimeoutDeadline) {
        Arrays.fill(reconnectDeadlines, 0L);
        Arrays.fill(reconnectNames, null);
        ownReconnectDeadline = 0L;
        // Computed before awayLocally is overwritten, so a change in either flag triggers exactly
        // one refresh.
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
            long wallNow = room.optLong("serverNow");
            long grace = room.optLong("reconnectGraceMs");
            long monotonicNow = SystemClock.elapsedRealtime();
            // Deadlines are shown only when the server clock is known and either our turn already
            // expired or the grace period is positive and at most two minutes.
            if (wallNow > 0 && (turnExpired || grace > 0 && grace <= 120000L)) {
                if (remoteSeat >= 0 && !room.optBoolean("waitingForNextRound") && !remoteQueued) {
                    // Own deadline: the caller's timeout deadline when the turn expired, otherwise
                    // now plus the grace period; queued or waiting players get none.
                    ownReconnectDeadline = turnExpired ? ownTimeoutDeadline
                            : monotonicNow + grace;
                }
                JSONArray reconnecting = room.optJSONArray("reconnecting");
                if (reconnecting != null) for (int j = 0; j < reconnecting.length()
                        && j < capacity; j++) {
                    JSONObject player = reconnecting.optJSONObject(j);
                    int seat = wireSeat(player, "seat");
                    if (seat >= 0 && seat < capacity) {
                        long deadline = player.optLong("deadlineAt");
                        // Example without expiry: wallNow 1 000, deadlineAt 31 000, grace 30 000
                        // gives 30 000 ≤ 30 000, so the seat is listed with a local deadline 30
                        // 000 ms from now. After expiry any deadline up to five minutes away is
                        // listed.
                        boolean timedOut = turnExpired
                                ? deadline - wallNow <= 300000L
                                : deadline > 0 && deadline - wallNow <= grace;
                        if (timedOut) {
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
        // Only a player with a pending reconnect deadline switches into the local reconnecting
        // state, and only once.
        if (closed || ownReconnectDeadline == 0 || reconnectingLocally) return;
        reconnectingLocally = true;
        refresh();
        paintReconnectTime();
    }

    /**
     * Builds the multi-line banner from connectionResult, our own away or reconnect state and
     * every other reconnecting seat, then posts reconnectTick for the next whole-second change of
     * any countdown.
     */
    private void paintReconnectTime() {
        handler.removeCallbacks(reconnectTick);
        if (closed) return;
        long localNow = SystemClock.elapsedRealtime();
        StringBuilder text = new StringBuilder(connectionResult);
        long delay = Long.MAX_VALUE;
        if (text.length() > 0 && (awayLocally || reconnectingLocally)) text.append('\n');
        if (awayLocally && !reconnectingLocally) text.append("Volviendo a tu asiento…");
        if (reconnectingLocally) {
            long visibleDeadline = ownReconnectDeadline;
            long remaining = visibleDeadline - localNow;
            text.append(DominoSeatRecovery.reconnectingMessage(
                    visibleDeadline, localNow));
            // Delay to the next second boundary: remaining 2 500 ms gives 500 ms, landing when 2
            // 000 remain; remaining 2 000 gives a full 1 000 ms.
            if (remaining > 0) delay = ((remaining - 1) % 1000) + 1;
        }
        for (int seat = 0; seat < capacity; seat++) {
            // Our own seat is skipped while we are away or reconnecting, since the lines above
            // already cover it.
            if (reconnectNames[seat] == null || (awayLocally || reconnectingLocally)
                    && seat == remoteSeat) continue;
            if (text.length() > 0) text.append('\n');
            long remaining = reconnectDeadlines[seat] - localNow;
            text.append(reconnectNames[seat]);
            if (reconnectDeadlines[seat] == -1) {
                text.append(" · Puede volver hasta que termine su turno.");
            } else if (remaining > 0) {
                // Seconds round up: 2 500 ms shows 3 s and 1 ms shows 1 s.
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
        // No callback when the room is missing or forbids joining, which hides the chair button
        // below.
        chooseAnySeat = room == null || !room.optBoolean("canJoin") ? null : chooseSeat;
        chooseSeatButton.setContentDescription(DominoLobby.hasAutomaticEntry(room) ? "Sentarme" : "Elegir asiento");
        chooseSeatButton.setVisibility(chooseAnySeat != null ? View.VISIBLE : View.GONE);
        bindSeatChoices(room, availableSeat);
    }

    /**
     * Creates free-seat buttons lazily per seat and toggles them from room availability; refresh
     * runs only when a button appeared or changed visibility.
     */
    private void bindSeatChoices(JSONObject room, IntConsumer availableSeat) {
        chooseSeat = room == null || !room.optBoolean("canJoin") ? null : availableSeat;
        boolean changed = false;
        for (int seat = 0; seat < seatChoices.length; seat++) {
            ImageButton button = seatChoices[seat];
            boolean visible = chooseSeat != null && seat < capacity
                    && DominoLobby.entrySeatAvailable(room, seat);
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

    /**
     * Shows the single automatic-seat button instead of the chair; it reaches the random-seat
     * callback through chooseAnySeat.
     */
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

    /**
     * Hides all seat entry controls; applyRemoteState calls it once the viewer is seated.
     */
    private void clearSeatPicker() {
        chooseSeat = null;
        chooseAnySeat = null;
        chooseSeatButton.setVisibility(View.GONE);
        automaticSeatButton.setVisibility(View.GONE);
        for (ImageButton button : seatChoices) if (button != null) button.setVisibility(View.GONE);
    }

    /**
     * Centres each free-seat button on its board anchor, clamped so the 48 dp button stays 8 dp
     * from the sides and 4 dp from the top. Example at density 1: an anchor at x = 10 would put
     * the left edge at -14, so it is clamped to 8.
     */
    private void positionSeatChoices() {
        if (chooseSeat == null || board.getWidth() == 0 || board.getHeight() == 0) return;
        for (int visual = 0; visual < capacity; visual++) {
            ImageButton button = seatChoices[visual];
            if (button == null || button.getVisibility() != View.VISIBLE) continue;
            PointF anchor = board.seatChoiceAnchor(relativeSeat(visual));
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

    /**
     * Replaces any earlier header actions; the layout listener compares identity so a removed view
     * can no longer reposition anything.
     */
    void setHeaderActions(View actions) {
        if (headerActions != null) header.removeView(headerActions);
        headerActions = actions;
        if (actions == null) return;
        FrameLayout.LayoutParams actionParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.END | Gravity.CENTER_VERTICAL);
        // Landscape leaves 88 dp at the end, portrait 8 dp; positionHeaderActions applies the same
        // rule later.
        actionParams.setMarginEnd(dp(activity.getResources().getConfiguration()
                .orientation == Configuration.ORIENTATION_LANDSCAPE ? 88 : 8));
        header.addView(actions, actionParams);
        actions.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop,
                                           oldRight, oldBottom) -> {
            if (headerActions == view) positionHeaderActions();
        });
    }

    /**
     * Keeps the trailing margin in step with orientation and pushes the status column's end margin
     * past the actions. Example at density 1: actions measured 120 px wide with trailing 8 gives a
     * 132 px end margin.
     */
    private void positionHeaderActions() {
        if (headerActions == null) return;
        int trailing = dp(activity.getResources().getConfiguration()
                .orientation == Configuration.ORIENTATION_LANDSCAPE ? 88 : 8);
        FrameLayout.LayoutParams actionParams =
                (FrameLayout.LayoutParams) headerActions.getLayoutParams();
        if (actionParams.getMarginEnd() != trailing) {
            actionParams.setMarginEnd(trailing);
            headerActions.setLayoutParams(actionParams);
        }
        FrameLayout.LayoutParams handParams =
                (FrameLayout.LayoutParams) handHeader.getLayoutParams();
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
        // Same 440 dp rule as the constructor; nothing below runs unless the compact state flips.
        boolean low = activity.getResources().getConfiguration().screenHeightDp < 440;
        if (low == compactWindow) return;
        compactWindow = low;
        // Rack sizes change below, so any drag or return animation is dropped first.
        clearRackMotion();
        int infoHeight = dp(low ? 18 : 23), rackHeight = dp(low ? 46 : 76),
                actionsHeight = dp(remote == null ? (low ? 32 : 40) : 48),
                padding = dp(low ? 5 : 10);
        footerHeight = infoHeight + rackHeight + actionsHeight + padding;
        footer.setPadding(dp(12), 0, dp(12), padding);
        setHeight(footer, footerHeight);
        setHeight(ownName, infoHeight);
        setHeight(rack, rackHeight);
        setHeight(footerActions, actionsHeight);
        setHeight(potLabel, dp(low ? 15 : 18));
        // The waiting seat card keeps its width rule and moves to sit above the new actions band.
        FrameLayout.LayoutParams pass = (FrameLayout.LayoutParams) waitingSeat.getLayoutParams();
        pass.width = dp(low ? 182 : 216);
        int actionsBand = actionsHeight + padding;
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

    /**
     * True when the accepted revision matches our pending placement that still has its preview
     * tile.
     */
    boolean awaitingRemotePlacement(long accepted) {
        return remoteRequestTile != null && remotePendingRevision == accepted;
    }

    void remoteActionFailed() { remoteActionFailed(round.revision); }

    /**
     * A failure for a revision that is no longer pending is ignored, so a late error cannot undo a
     * newer request; otherwise the pending state is cleared and the tile returns to the rack.
     */
    void remoteActionFailed(long expectedRevision) {
        if (remotePendingRevision != expectedRevision) return;
        remotePendingRevision = -1;
        returnRejectedRequest(takeRemoteRequestTile());
        refresh();
    }

    /** Returns a rejected online placement to its original rack position. */
    private void returnRejectedRequest(MovingTile flying) {
        int origin = flying == null ? -1 : rackViews.indexOf(flying.rack);
        // Only a tile still lifted, whose rack view is still in the rack, and only when no other
        // tile is held, flies back. It becomes held again because returnTile acts only on the held
        // tile.
        if (origin >= 0 && flying.lifted && held == null && flying.rack.getParent() == rack) {
            held = flying;
            flying.originIndex = origin;
            returnTile(flying, origin, false);
        }
        if (flying != null && flying.rack != null) flying.rack.invalidate();
        motionLayer.invalidate();
    }

    /**
     * Detaches the pending request and its flight, cancelling the flight; the caller gets the tile
     * to return or reuse.
     */
    private MovingTile takeRemoteRequestTile() {
        ValueAnimator animation = remoteRequestFlight;
        remoteRequestFlight = null;
        if (animation != null) animation.cancel();
        MovingTile flying = remoteRequestTile;
        remoteRequestTile = null;
        return flying;
    }

    /**
     * Name for a visual seat: practice names by index, the own label online when seated, the
     * roster name otherwise, or a free-seat label when empty.
     */
    private String seatName(int absolute) {
        if (remote == null) return NAMES[absolute];
        if (absolute == 0 && remoteSeat >= 0) return "Tú";
        String name = remoteNames[absolute];
        return name == null || name.isEmpty() ? "Asiento libre" : name;
    }

    /**
     * Applies a room's table shape before any snapshot arrives; ignored on practice tables and for
     * rooms DominoLobby does not accept.
     */
    void configureTable(JSONObject room) {
        if (remote == null || !DominoLobby.valid(room)) return;
        int nextCapacity = DominoLobby.capacity(room),
                nextMaxPip = DominoLobby.maxPip(room),
                nextMode = DominoLobby.mode(room),
                nextHandSize = DominoLobby.handSize(room);
        if (updateConfiguration(nextCapacity, nextMaxPip, nextMode, nextHandSize)) refresh();
    }

    /**
     * Returns true only when a shape value changed. Then the arms array is resized and tile flow
     * and chain motion are reset, since stock size, seats and chain layout all depend on these
     * values.
     */
    private boolean updateConfiguration(int nextCapacity, int nextMaxPip, int nextMode, int nextHand) {
        if (nextCapacity == capacity && nextMaxPip == maxPip
                && variantMode == nextMode && tableHandSize == nextHand) return false;
        capacity = nextCapacity;
        maxPip = nextMaxPip;
        variantMode = nextMode;
        tableHandSize = nextHand;
        // Mode 11 is longana.
        round.longana = variantMode == 11;
        longanaArms = new DominoLongana.Arm[capacity];
        resetTileFlow();
        board.resetChainMotion();
        return true;
    }

    /**
     * Visual seats in use for the capacity; any other value uses all four.
     */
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
     * Tiles in a full set up to maxPip doubles: 28 for double-six, 55 for double-nine.
     */
    private int setSize() { return (maxPip + 1) * (maxPip + 2) / 2; }

    /**
     * Target pose for a tile: centre, size and rotation in degrees, all in board coordinates.
     */
    private static final class Landing {
        final float x;
        final float y;
        final float width;
        final float height;
        final float angle;

        Landing(float x, float y, float width, float height, float angle) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.angle = angle;
        }
    }

    // Maps an absolute seat to its on-screen position, rotated so the local player's seat comes first.
    private int relativeSeat(int seat) {
        // Example, three seats with remoteSeat 2: wire seat 2 gives offset 0 and visual 0; wire
        // seat 0 gives (−2 + 3) % 3 = 1, visual 1; wire seat 1 gives 2, visual 3. Out-of-range
        // seats return -1.
        if (seat >= 0 && seat < this.capacity) {
            int[] seats = visualSeats();
            int offset = seat - Math.max(0, remoteSeat);
            int capacity = this.capacity;
            return seats[(offset + capacity) % capacity];
        }
        return -1;
    }

    // Inverse of relativeSeat: maps an on-screen position back to the absolute seat.
    private int artSeat(int visualSeat) {
        // Example, three seats with remoteSeat 2: visual 3 is index 2, so (2 + 2) % 3 = 1. A
        // visual seat missing from the layout, such as 2 on a three-seat table, throws.
        int[] seats = visualSeats();
        for (int index = 0; index < seats.length; index++) {
            if (seats[index] == visualSeat) {
                return (Math.max(0, remoteSeat) + index) % capacity;
            }
        }
        throw new IllegalArgumentException("Domino seat is outside the layout");
    }

    /**
     * Sends an online placement. The landing is computed before state changes, the tile becomes
     * the pending request, is lifted if it was still resting, and flies as a preview while the
     * server decides.
     */
    private void submitRemotePlay(MovingTile remoteRequestTile, int requestedEnd) {
        long revision = round.revision;
        Landing landing = board.plannedLanding(remoteRequestTile.tile, requestedEnd);
        // Dropping held stops the drag code from moving a tile that now belongs to the request.
        if (held == remoteRequestTile) {
            held = null;
        }
        selected = null;
        this.remoteRequestTile = remoteRequestTile;
        remoteRequestTile.requestedEnd = requestedEnd;
        remotePendingRevision = revision;
        // A tile still resting in the rack is lifted before it flies to the board.
        if (!remoteRequestTile.lifted && remoteRequestTile.rack != null && remoteRequestTile.width > 0.0F
                && remoteRequestTile.height > 0.0F) {
            remoteRequestTile.grip = 1.0F;
            remoteRequestTile.y -= (float) dp(8.0F);
            revealLift(remoteRequestTile);
        }
        if (landing != null && remoteRequestTile.width > 0.0F && remoteRequestTile.height > 0.0F) {
            animateRemoteRequest(remoteRequestTile, landing);
        }
        motionLayer.invalidate();
        // A synchronous failure rolls back through remoteActionFailed for this revision.
        try {
            if (round.longana) {
                remote.playArm(remoteRequestTile.tile.first, remoteRequestTile.tile.second, requestedEnd, revision,
                        remoteRequestTile.leftHand);
            } else {
                remote.play(remoteRequestTile.tile.first, remoteRequestTile.tile.second, requestedEnd, revision,
                        remoteRequestTile.leftHand);
            }
        } catch (RuntimeException e) {
            remoteActionFailed(revision);
        }
        // Still waiting on this revision: the request was not answered synchronously.
        if (remotePendingRevision == revision) {
            refresh();
        }
    }

    /**
     * Preview flight for an unconfirmed placement. When it ends uncancelled the arm is hidden and
     * the place sound plays; a cancel, from a rejection or a newer snapshot, skips both.
     */
    private void animateRemoteRequest(MovingTile tile, Landing landing) {
        tile.previewPlacement = true;
        // A play that leaves the next seat facing ends it already passed on gets a higher arc.
        tile.energetic = projectedRepeatedPass(tile, tile.requestedEnd);
        ValueAnimator animator = animation(tile, landing, true);
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator cancelledAnimator) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator endedAnimator) {
                if (!cancelled && !DominoPreview.this.closed) {
                    tile.armAlpha = 0.0F;
                    DominoPreview.this.motionLayer.invalidate();
                    if (DominoPreview.this.audible()) {
                        DominoPreview.this.sound.placeTile();
                    }
                }
            }
        });
        remoteRequestFlight = animator;
        animator.start();
    }

    /**
     * Entry for a pushed snapshot; reconciled is false here.
     */
    void applyRemoteState(JSONObject object) {
        applyRemoteState(object, false);
    }

    /**
     * Validates a snapshot and rebuilds the table from it. Every range check returns before any
     * field changes, so a bad snapshot leaves the old view intact. After validation it installs
     * roster, hand, chain, clocks and result, then replays passes and placements and reconciles
     * our own in-flight request. reconciled is true only from endSoloRecap and forces the phase to
     * waiting.
     */
    private void applyRemoteState(JSONObject state, boolean reconciled) {
        if (remote == null || closed || state == null) return;
        long version = state.optLong("version", -1L);
        // Older snapshots are dropped: with round.revision 12, version 11 is ignored and version
        // 12 only refreshes clocks and gestures.
        if (version < 0L || version < round.revision) return;
        // A repeat of the current version carries no board change, so only auto-pass, the turn
        // clock and opponent gestures are taken from it.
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
        // A different room id resets the cached user list so the seat order is recomputed.
        if (!seatingRoom.equals(roomId)) {
            seatingRoom = roomId;
            displayedUsers = null;
        }
        int capacity = wireOption(state, "capacity", 4);
        int maxPip = wireOption(state, "maxPip", 9);
        // Only 2–4 seats and double-six or double-nine sets are shown; anything else drops the
        // snapshot whole.
        if (capacity < 2 || capacity > 4 || (maxPip != 6 && maxPip != 9)) {
            return;
        }
        int variant = DominoVariant.mode(state, maxPip);
        int handLimit = DominoVariant.handSize(state, variant, capacity);
        boolean longana = variant == 11;
        // A negative hand size from DominoVariant, or a passFee that TableManagementPolicy.integer
        // does not accept, drops the snapshot.
        if (handLimit < 0 || (state.has("passFee") && !TableManagementPolicy.integer(state.opt("passFee"), 0L)))
            return;
        String serverPhase = reconciled ? "waiting" : state.optString("phase");
        // Same table shape as the one on screen.
        boolean sameTable = capacity == this.capacity && maxPip == this.maxPip
                && variant == variantMode
                && handLimit == tableHandSize;
        // remoteRoundNumber is 0 before the first round, so nothing counts as the same round then.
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
        // Local motion a new playing snapshot must wait for: a pending collection, or a flow still
        // sweeping tiles into the stock.
        boolean localFlowPending = collectPending
                || tileFlow != null && tilesStocked;
        // Hold the snapshot back while local tile motion still has to finish.
        if ("playing".equals(serverPhase) && sameTable
                && wireSeat(state, "yourSeat") == remoteSeat
                && (localFlowPending || flowBusy() && remoteSameRound)) {
            // Only the newest held-back snapshot is kept; drawTileFlow applies it when the motion
            // ends.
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
        // wireSeat returns -1 for a missing value, so seat -1 means watching; a playing snapshot
        // must name a turn.
        if (seat >= capacity || turn >= capacity
                || ("playing".equals(serverPhase) && turn < 0)) return;
        JSONArray rawPlayers = state.optJSONArray("players");
        // Validate the complete roster before any visible state changes.
        if (rawPlayers == null || rawPlayers.length() > capacity) return;
        boolean[] present = new boolean[capacity];
        int active = 0;
        // A duplicate or out-of-range seat, or a tile count above the hand limit, drops the
        // snapshot.
        for (int i = 0; i < rawPlayers.length(); i++) {
            JSONObject player = rawPlayers.optJSONObject(i);
            int playerSeat = wireSeat(player, "seat");
            int tiles = player == null ? -1 : wireOption(player, "tileCount", 0);
            if (playerSeat < 0 || playerSeat >= capacity) return;
            if (present[playerSeat] || tiles < 0 || tiles > handLimit) return;
            present[playerSeat] = true;
            if (!Boolean.TRUE.equals(player.opt("withdrawn"))) active++;
        }
        // A finished result the seated viewer may not see is handled as waiting.
        if ("finished".equals(serverPhase) && seat >= 0
                && !canShowSeatedRecap(
                        state, rawPlayers, seat, remoteSameRound, active)) {
            serverPhase = "waiting";
        }
        boolean waiting = "waiting".equals(serverPhase);
        JSONObject openingJson = waiting ? null : state.optJSONObject("opening");
        Tile openingTile = waiting ? null : wireTile(openingJson, maxPip);
        if (!waiting && !state.isNull("opening") && openingTile == null) {
            return;
        }
        // Most tiles the head and tail can hold beside the opening: four seats of ten give 39.
        int limit = capacity * handLimit - 1;
        // La Longana uses arms instead of a head and tail, and waiting tables have no chain.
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
        // Open ends come from the last tile of each side, or from the opening. Example: opening
        // 3–5 and head [3–1, 1–4] give low 4; an empty tail gives high 5.
        int low = head.isEmpty()
                ? openingTile == null ? 0 : openingTile.first
                : head.get(head.size() - 1).second;
        int high = tail.isEmpty()
                ? openingTile == null ? 0 : openingTile.second
                : tail.get(tail.size() - 1).second;
        // The server's stated ends must agree with the chain just read.
        if (!longana && openingTile != null
                && (state.optInt("lowEnd", -1) != low
                || state.optInt("highEnd", -1) != high)) {
            return;
        }

        // Validate our own hand before replacing any visible state.
        int openingKey = openingTile == null ? -1 : tileKey(openingTile);
        // Arms are parsed only for a longana game in play; null means they failed validation.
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
                // Hand tiles must arrive low pip first, and a repeated tile key drops the
                // snapshot; handByKey keeps server order.
                if (tile == null || tile.first > tile.second
                        || handByKey.put(key = tileKey(tile), wire) != null) {
                    return;
                }
                if (longana) {
                    // Each longana hand tile names the arms it can join; a negative mask is
                    // invalid.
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
        // Minimum players clamped between 2 and the capacity.
        minimumPlayers = Math.max(2, Math.min(this.capacity,
                state.optInt("minimumPlayers", this.capacity)));
        int deckSize = setSize();
        // Stock count; when absent it defaults to set size minus dealt tiles, e.g. 55 − 4 × 10 =
        // 15.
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
        // Prefer lastPlacement, which can be a play followed by passes; fall back to lastMove when
        // that is itself a play. Either must lie after the shown revision and within this version.
        JSONObject motionMove = advanced && remoteSameRound
                ? state.optJSONObject("lastPlacement") : null;
        if (motionMove == null && advanced && moveAction.equals("play")) motionMove = previousMove;
        long placementVersion = motionMove == null ? -1L : motionMove.optLong("version", -1L);
        if (motionMove == null
                || placementVersion <= previousRevision
                || placementVersion > version
                || !"play".equals(motionMove.optString("action"))) {
            motionMove = null;
        }
        // Our own request and its flight are taken out here and decided below: reused as the
        // confirmed placement, kept pending, or returned to the rack.
        long completedOwnPass = ownPassRevision;
        MovingTile ownRequest = remoteRequestTile;
        ValueAnimator ownRequestFlight = remoteRequestFlight;

        long ownRequestVersion = remotePendingRevision;
        remoteRequestTile = null;
        remoteRequestFlight = null;
        if (ownRequest != null && ownRequest.rack != null) ownRequest.rack.invalidate();

        int originalSeat = remoteSeat;
        int nextRemoteRound = state.optInt("roundNumber", remoteRoundNumber);
        // A new deal is animated when play starts on an empty board in a new round, on the first
        // snapshot, or after a table change.
        boolean dealNewHand = serverPhase.equals("playing") && openingTile == null
                && (nextRemoteRound > remoteRoundNumber
                || previousRevision < 0L
                || reconfigured);
        if (originalSeat != seat && previousRevision >= 0L) {
            resetTileFlow();
        }
        // The board already has an opening while a deal is pending or running: drop that animation
        // and show the state directly.
        if (serverPhase.equals("playing") && openingTile != null
                && (dealPending || tileFlow != null && !tilesStocked)) {
            resetTileFlow();
        }
        // Same round, same table and same seat as the snapshot already shown.
        boolean continuing = remoteSameRound && !reconfigured && originalSeat == seat;
        // A new round, table or seat, or an explicit new hand, forgets pass memory and chain
        // motion.
        if (!continuing || moveAction.equals("new")) {
            Arrays.fill(publicPassEnds, -1);
            board.resetChainMotion();
        }

        remoteSeat = seat;
        // The auto-playing seat is tracked only in a longana game in play.
        remoteAutomaticSeat = longana && !waiting
                ? LonganaAutoView.automaticSeat(state, this.capacity) : -1;
        // Becoming seated ends observer mode and hides the seat picker.
        if (seat >= 0 && publicObserver) {
            publicObserver = false;
            clearSeatPicker();
        }
        int previousMoveSeat = previousMove == null
                ? -1 : relativeSeat(wireSeat(previousMove, "seat"));
        int causeSeat = relativeSeat(wireSeat(motionMove, "seat"));
        // An opponent's held tile position becomes the start of its placement flight when the
        // round continues.
        Gesture replayedGesture = causeSeat >= 0 && continuing
                ? remoteGestures[causeSeat] : null;
        if (!continuing) clearRemotePlacements();
        ownPassRevision = -1L;
        remotePendingRevision = -1L;
        // Money animations need a forward step on the same table, not during reconnect and not
        // after suspendMoneyMotion.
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
        // Rack motion stops when our seat changes, on a new hand, or when a tile we had is no
        // longer in the server hand.
        if (originalSeat != seat || moveAction.equals("new")
                && advanced || !handByKey.keySet().containsAll(keys(round.hands.get(0)))) {
            clearRackMotion();
            selected = null;
        }
        // Seats whose occupant changed lose their remembered pass ends below.
        String[] beforeRoster = occupancy.clone();
        installRoster(rawPlayers);
        updateNearbySeats();
        for (int i = 0; i < occupancy.length; i++) {
            if (!Objects.equals(beforeRoster[i], occupancy[i])) {
                publicPassEnds[i] = -1;
            }
        }
        updateVoiceButtons();

        // The hand is replaced in server order on a seat change or new hand; otherwise surviving
        // tiles keep their rack order.
        installHand(handByKey, originalSeat != seat || moveAction.equals("new") && advanced);
        // Longana targets overwrite the end masks installHand just stored.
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
        // Joining a hand in progress with no deal animation: tiles count as already dealt.
        if (serverPhase.equals("playing") && !dealNewHand && !dealPending && tileFlow == null) {
            tilesStocked = false;
        }

        // turn is stored as a visual seat, -1 outside play.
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
        // Replayed automatic moves take 128 ms for the first plus 160 ms for each further one;
        // three moves give 448 ms.
        long ownMovePeriod = ownMoveReplay.isEmpty() || !ValueAnimator.areAnimatorsEnabled()
                ? 0L : 128L + (ownMoveReplay.size() - 1L) * 160L;
        round.lastMove = describeRemoteMove(previousMove, previousMoveSeat);
        JSONObject result = waiting ? null : state.optJSONObject("result");
        updateRoundRoster(state, rawPlayers, result, previousMove, remoteSameRound);
        int participants = Integer.bitCount(roundParticipants);
        JSONObject entry = result == null ? null : result.optJSONObject("settlement");
        remotePot = -1L;
        // Pot from the settlement when present, otherwise stake times participants unless that
        // would overflow. Example: stake 50 with three participants shows 150.
        if (!waiting && participants >= 2) {
            if (entry != null) {
                remotePot = entry.optLong("pot", -1L);
            } else if (remoteStake <= Long.MAX_VALUE / participants) {
                remotePot = remoteStake * participants;
            }
        }
        settledPot = round.finished && entry != null;
        if (!serverPhase.equals("playing") || !remoteSameRound || reconfigured) {
            stakeFlight = null;
        }
        // Stakes fly into the pot when a paid round starts or when play begins straight from
        // waiting.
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
        // Knocks, pass transfers and queued pass cues belong to one hand; bumping
        // passCueGeneration makes cues already posted return without effect.
        if (originalSeat != seat || waiting || remoteReason.equals("abandoned")
                || dealNewHand) {
            knocks.clear();
            passTransfers.clear();
            nextPassCueAt = 0L;
            passCueGeneration++;
        }
        // Pass events between the shown and the new revision, replayed only while the round
        // continues and money motion is allowed.
        List<JSONObject> passReplay = continuing
                && moneyMotion && !waiting && !remoteReason.equals("abandoned")
                ? observedPasses(state.optJSONArray("passEvents"), previousMove,
                        previousRevision, version, this.capacity)
                : Collections.emptyList();
        showPassEvents(passReplay, completedOwnPass);
        // Reveal state is set up once, when the round first becomes finished for this seat and
        // table.
        if (round.finished && (!wasFinished || !remoteSameRound || originalSeat != seat || reconfigured)) {
            finishedHands = readFinishedHands(state.optJSONArray("revealedHands"));
            int finisher = result == null ? -1
                    : relativeSeat(wireSeat(result, "winnerSeat"));
            // Tiles are swept toward the finisher, or toward the last mover when no winner seat is
            // given.
            collectionSeat = finisher < 0 ? Math.max(0, previousMoveSeat) : finisher;
            finishReveal = !finishedHands.isEmpty() || remoteWinningSeats != 0;
            if (finishReveal) {
                tilesStocked = false;
                long holdDelay = 0L;
                if (ValueAnimator.areAnimatorsEnabled()) {
                    // Let the last move and any pass transfer land before the result.
                    if (advanced) {
                        if ("play".equals(moveAction)) {
                            // Waits for the last move to land: 108 ms after our own previewed
                            // placement, 128 ms after another flight, 440 ms after a pass.
                            holdDelay = ownRequestFlight != null ? 108L : 128L;
                        } else if ("pass".equals(moveAction)) {
                            holdDelay = 440L;
                        }
                    }
                    if (!passTransfers.isEmpty()) {
                        PassTransfer last = passTransfers.get(passTransfers.size() - 1);
                        // Also waits until 2 565 ms after the newest pass transfer began.
                        holdDelay = Math.max(holdDelay,
                                last.began + 2565L - SystemClock.uptimeMillis());
                    }
                }
                // The reveal starts after the longer of that hold and any replay of automatic
                // moves.
                revealAt = SystemClock.uptimeMillis()
                        + Math.max(holdDelay, ownMovePeriod);
                paintResult(result, rawPlayers,
                        DominoLobby.passFee(state));
            } else if (!remoteReason.equals("abandoned")) {
                // With nothing to reveal the tiles are collected at once, except after an
                // abandoned hand.
                collectPending = true;
            }
        }
        if (!round.finished || !remoteSameRound || reconfigured) potFlight = null;
        long nextHandAt = state.optLong("nextHandAt");
        // The pot payout animates only for a result that follows play in the same round.
        if (round.finished && !wasFinished && remoteSameRound && moneyMotion
                && ValueAnimator.areAnimatorsEnabled()) {
            long now = SystemClock.uptimeMillis();
            long revealStart = Math.max(now, revealAt);
            long start = revealStart + 170L;
            // Without a next-hand time the pot stays until it is replaced.
            long finalAt = nextHandAt > 0L && serverNow > 0L
                    ? now + nextHandAt - serverNow : Long.MAX_VALUE;
            // Converts nextHandAt to uptime via serverNow; PotFlight.create returns a flight only
            // if it ends at least a second before that time.
            potFlight = PotFlight.create(entry, remoteWinningSeats,
                    roundOccupants, roundNames, start, finalAt);
            // Longana payments fly one after another, 620 ms apart, starting 790 ms after the
            // reveal or after replayed moves, whichever is later.
            if (longana && continuing) {
                int order = 0;
                for (LonganaAutoView.Payment payment : LonganaAutoView.payments(
                        result, this.capacity, roundParticipants)) {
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
            // The result countdown uses the next-hand time converted to elapsedRealtime.
            nextHandDeadline = NextRoundCountdown.deadlineOnClock(
                    nextHandAt, serverNow,
                    SystemClock.elapsedRealtime());
            paintResultTime();
        }
        // Any earlier solo recap timer is dropped; a new one is armed below if this result
        // qualifies.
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
        // Waiting tables and abandoned hands without a reveal drop any tile flow.
        if (waiting || remoteReason.equals("abandoned") && !finishReveal) {
            resetTileFlow();
        }
        if (remoteAutomaticSeat >= 0
                && (held != null || touchingRack != null)) clearRackMotion();
        // An end choice survives only while it is our turn and the tile still has two ends.
        if (selected != null && (remoteAutomaticSeat >= 0 || round.turn != 0
                || Integer.bitCount(round.tapEnds(selected)) < 2)) selected = null;
        applyRemoteGestures(state.optJSONArray("gestures"));
        boolean placementReplayed = false;
        // Replays our automatic longana placements, each 160 ms after the previous one, noting
        // whether the animated placement was among them.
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
        // Animates the cause placement unless the replay already did; when we were the cause, our
        // preview tile is offered for reuse.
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
        // Anything still unreconciled is cancelled; the tile returns to the rack only if it is
        // still ours to play this round.
        if (!placementReconciled && ownRequest != null) {
            if (ownRequestFlight != null) ownRequestFlight.cancel();
            if (remoteSameRound && seat == originalSeat
                    && !round.finished && round.hands.get(0).contains(ownRequest.tile)) {
                returnRejectedRequest(ownRequest);
            }
        }
        refresh();
    }

    /**
     * Decides whether a finished snapshot may show as a result to the seated viewer. It needs an
     * occupant, then either the same occupant seated through the round, or a play or pass by a
     * round participant that ended the hand before the result expired.
     */
    private boolean canShowSeatedRecap(JSONObject state, JSONArray seats, int seat, boolean sameRound,
            int seatedCount) {
        JSONObject row = seatRow(seats, seat);
        String occupant;
        if (row == null) {
            occupant = "";
        } else {
            occupant = row.optString("seatOccupancyId");
        }
        if (occupant.isEmpty()) {
            return false;
        }
        long serverNow = state.optLong("serverNow");
        long resultExpiresAt = state.optLong("resultExpiresAt");
        // An expired result with no next hand scheduled is not shown to a lone seated player.
        if (serverNow > 0L && resultExpiresAt > 0L && serverNow >= resultExpiresAt
                && state.optLong("nextHandAt") <= 0L && seatedCount == 1
                && !Boolean.TRUE.equals(row.opt("withdrawn"))) {
            return false;
        }
        // Same round, same seat and the occupant that played it.
        if (sameRound && seat == remoteSeat && occupant.equals(roundOccupants[seat])) {
            return true;
        }
        JSONObject lastMove = state.optJSONObject("lastMove");
        // The snapshot's own last move ended the hand, the result is still live, and our seat took
        // part.
        if (serverNow > 0L && serverNow < resultExpiresAt && lastMove != null
                && lastMove.optLong("version", -1L) == state.optLong("version")) {
            String action = lastMove.optString("action");
            if (("play".equals(action) || "pass".equals(action))
                    && (DominoWinners.participants(state.optJSONArray("roundSeats"), wireOption(state, "capacity", 4))
                    & 1 << seat) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes turn length, reserves and deadlines from a snapshot. Deadlines are stored as local
     * elapsedRealtime values built from the server's remaining time, so the device's wall clock
     * never enters.
     */
    private void adoptTurnClock(JSONObject state, String phase) {
        long serverNow = state.optLong("serverNow");
        long now = SystemClock.elapsedRealtime();
        // Ignore snapshots older than the last one used for the clock.
        if (serverNow < turnClockSample) {
            return;
        }
        // Turn length clamped to 15–300 s with a 25 s default: 400 becomes 300 000 ms.
        turnDuration = Math.max(15L, Math.min(300L, state.optLong("turnSeconds", 25L))) * 1000L;
        Arrays.fill(publicTurnReserves, -1L);
        JSONArray players = state.optJSONArray("players");
        if (players != null) {
            for (int index = 0; index < players.length(); index++) {
                JSONObject player = players.optJSONObject(index);
                int seat = relativeSeat(wireSeat(player, "seat"));
                if (seat >= 0) {
                    publicTurnReserves[seat] = TurnReserve.amount(player);
                }
            }
        }
        turnReserve = phase.equals("playing") ? TurnReserve.amount(state) : -1L;
        spendingReserve = Boolean.TRUE.equals(state.opt("turnGraceActive"));
        long deadlineAt = state.optLong("turnDeadlineAt");
        long regularDeadlineAt = state.optLong("regularTurnDeadlineAt", deadlineAt);
        if (phase.equals("playing") && remoteAutomaticSeat < 0 && serverNow > 0L && deadlineAt > 0L) {
            // The local deadline is recomputed only for a new server sample, a missing local
            // deadline or a moved server deadline; the same sample again leaves the running clock
            // alone.
            if (serverNow != turnClockSample || turnDeadline == 0L || deadlineAt != observedTurnDeadline) {
                // Server deadlines are converted to local elapsed-realtime deadlines.
                turnDeadline = Math.max(0L, Math.min(turnDuration + 60000L, deadlineAt - serverNow)) + now;
                // Example: deadlineAt − serverNow = 20 000 with 25 s turns gives now + 20 000; the
                // full deadline may run at most 60 s past the turn length, and the regular one is
                // capped at the turn length.
                regularTurnDeadline = regularDeadlineAt > 0L
                        ? now + Math.max(0L, Math.min(turnDuration, regularDeadlineAt - serverNow)) : 0L;
            }
        } else {
            regularTurnDeadline = 0L;
            turnDeadline = 0L;
        }
        turnClockSample = serverNow;
        observedTurnDeadline = deadlineAt;
        paintTurnReserve();
    }

    /**
     * The reserve is in use when the server says so, or when a regular deadline earlier than the
     * full deadline has already passed.
     */
    private boolean usingTurnReserve(long now) {
        if (!spendingReserve) {
            if (regularTurnDeadline <= 0L || regularTurnDeadline >= turnDeadline || now < regularTurnDeadline) {
                return false;
            }
        }
        return true;
    }

    /**
     * Shows our reserve in the header while seated in play; while any turn clock runs it repaints
     * labels, description and board every 250 ms.
     */
    private void paintTurnReserve() {
        handler.removeCallbacks(reserveTick);
        boolean visible = !closed && remoteSeat >= 0 && remoteAutomaticSeat < 0 && turnReserve >= 0L
                && !round.finished && !remoteWaiting;
        reserveLabel.setVisibility(visible ? View.VISIBLE : View.GONE);
        long now = SystemClock.elapsedRealtime();
        boolean extra = round.turn == 0 && usingTurnReserve(now);
        long shown;
        // While the reserve is being spent, the label counts down with the clock and never shows
        // more than the stored reserve.
        if (extra && turnDeadline > 0L) {
            shown = Math.min(turnReserve, Math.max(0L, turnDeadline - now));
        } else {
            shown = turnReserve;
        }
        if (visible) {
            String caption = TurnReserve.caption(shown, extra);
            if (!caption.contentEquals(reserveLabel.getText())) {
                reserveLabel.setText(caption);
            }
        }
        if (!closed && !round.finished && (remote == null || !remoteWaiting) && turnDeadline > 0L) {
            updateOwnSeatLabel(winningSeat(0));
            updateTurnDescription();
            board.invalidate();
            if (turnDeadline > now) {
                handler.postDelayed(reserveTick, 250L);
            }
        }
    }

    /**
     * Clock text for a visual seat: the seat on turn shows turn or extra seconds, other seats show
     * their reserve.
     */
    private String seatTime(int seat) {
        if (!round.finished && (remote == null || !remoteWaiting) && !withdrawnSeats[seat]) {
            if (round.turn == seat && turnDeadline > 0L) {
                long now = SystemClock.elapsedRealtime();
                boolean extra = remote != null && usingTurnReserve(now);
                long deadline;
                if (extra || regularTurnDeadline <= 0L) {
                    deadline = turnDeadline;
                } else {
                    deadline = regularTurnDeadline;
                }
                // Online, past the full deadline the client waits for the server instead of
                // showing zero.
                if (remote != null && now >= turnDeadline) {
                    return "Confirmando turno\u2026";
                }
                // Seconds round up: 4 001 ms shows 5 s.
                return (extra ? "Extra " : "Turno ")
                        + (Math.max(0L, deadline - now) + 999L) / 1000L + " s";
            }
            long reserve = publicTurnReserves[seat];
            // Our own seat falls back to the reserve from the snapshot root.
            if (reserve < 0L && seat == 0) {
                reserve = turnReserve;
            }
            if (reserve < 0L) {
                return "";
            }
            return "Reserva " + (reserve + 999L) / 1000L + " s";
        }
        return "";
    }

    /**
     * Board accessibility text: base description plus each seat's clock and nearby notes and a
     * summary of proximity pairs; it is set only when it changed.
     */
    private void updateTurnDescription() {
        StringBuilder builder = new StringBuilder(boardDescriptionBase);
        for (int seat : visualSeats()) {
            String time = seatTime(seat);
            if (!time.isEmpty()) {
                builder.append(". ");
                builder.append(seatName(seat));
                builder.append(", ");
                builder.append(time);
            }
            if (showEyes(seat)) {
                builder.append(". ");
                builder.append(seatName(seat));
                builder.append(", Cerca de otro jugador");
            }
        }
        Map<String, String> names = new HashMap<>();
        for (int seat = 0; seat < locationUsers.length; seat++) {
            String user = locationUsers[seat];
            if (user != null && NearbySeatPresentation.index(activeLocationUsers, user) >= 0) {
                names.put(user, seatName(seat));
            }
        }
        builder.append(NearbySeatConnector.describePairs(proximity, names));
        if (!builder.toString()
                .contentEquals(board.getContentDescription() == null ? "" : board.getContentDescription())) {
            board.setContentDescription(builder.toString());
        }
    }

    /**
     * Re-applies the stored snapshot with reconciled true, which turns the finished phase into
     * waiting once the result expires.
     */
    private void endSoloRecap() {
        JSONObject recap = soloRecap;
        soloRecap = null;
        if (recap != null) {
            applyRemoteState(recap, true);
        }
    }

    /**
     * Builds roundNames and roundOccupants for round participants: names come from the recap, and
     * the first occupant seen in the round is kept.
     */
    private void updateRoundRoster(JSONObject state, JSONArray seats, JSONObject result, JSONObject lastMove,
            boolean sameRound) {
        JSONArray recap = null;
        // Reset when a new round starts or the table waits.
        if (!sameRound || remoteWaiting) {
            Arrays.fill(roundNames, null);
            Arrays.fill(roundOccupants, null);
        }
        roundParticipants = remoteWaiting ? 0 : DominoWinners.participants(state.optJSONArray("roundSeats"), capacity);
        if (result != null) {
            recap = result.optJSONArray("recap");
        }
        String action;
        if (lastMove == null) {
            action = "";
        } else {
            action = lastMove.optString("action");
        }
        // Current occupants are adopted freely unless the round ended without a matching last move.
        boolean adoptOccupants = !(round.finished && (lastMove == null
                || lastMove.optLong("version", -1L) != round.revision
                || !"play".equals(action) && !"pass".equals(action)));
        for (int seat = 0; seat < capacity; seat++) {
            if ((roundParticipants & 1 << seat) != 0) {
                JSONObject row = seatRow(seats, seat);
                JSONObject recapRow = seatRow(recap, seat);
                if (recapRow != null) {
                    roundNames[seat] = recapRow.optString("username", resultPlayerName(seat));
                }
                // An occupant is adopted once per round; later snapshots do not overwrite it.
                if (row != null && roundOccupants[seat] == null) {
                    String username = row.optString("username");
                    String occupant = row.optString("seatOccupancyId");
                    // A finished round without its final move only adopts an occupant whose name
                    // matches the recap.
                    if (!occupant.isEmpty()
                            && (adoptOccupants || recapRow != null && username.equals(roundNames[seat]))) {
                        roundNames[seat] = username;
                        roundOccupants[seat] = occupant;
                    }
                }
            }
        }
    }

    private String resultPlayerName(int seat) {
        String name = roundNames[seat];
        if (name != null && !name.isEmpty()) {
            return roundNames[seat];
        }
        return "Asiento " + (seat + 1);
    }

    /**
     * Practice: the seat is in the winning team mask. Online: the wire seat won and is still held
     * by the occupant who played the round, so a newcomer in that seat is not marked.
     */
    private boolean winningSeat(int seat) {
        if (round.finished && !placementInFlight()) {
            if (remote == null) {
                return (1 << seat & DominoWinners.teamSeats(round.winner)) != 0;
            }
            int wireSeat = artSeat(seat);
            if ((remoteWinningSeats & 1 << wireSeat) != 0) {
                String occupant = roundOccupants[wireSeat];
                if (occupant != null && occupant.equals(occupancy[seat])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Clears every per-seat roster array, then fills them from the player list by visual seat.
     */
    private void installRoster(JSONArray players) {
        Arrays.fill(remoteNames, null);
        Arrays.fill(locationUsers, null);
        Arrays.fill(activeLocationUsers, null);
        Arrays.fill(joinedAt, 0L);
        Arrays.fill(occupancy, null);
        Arrays.fill(publicHandCounts, 0);
        Arrays.fill(withdrawnSeats, false);
        Arrays.fill(publicStacks, -1L);
        liveSeatCount = 0;
        readyForNextRound = 0;
        remoteStandAfterHand = false;
        remoteReady = false;
        remoteQueued = false;
        for (int index = 0; index < players.length(); index++) {
            JSONObject player = players.optJSONObject(index);
            int seat = relativeSeat(wireSeat(player, "seat"));
            if (seat >= 0 && player != null) {
                String username = player.optString("username", "");
                // Names longer than 32 characters are cut.
                if (username.length() > 32) {
                    username = username.substring(0, 32);
                }
                remoteNames[seat] = username;
                occupancy[seat] = player.optString("seatOccupancyId", "");
                // Location id: userId, or id when that is absent.
                locationUsers[seat] = player.optString("userId", player.optString("id"));
                joinedAt[seat] = Math.max(0L, player.optLong("joinedAt", 0L));
                withdrawnSeats[seat] = Boolean.TRUE.equals(player.opt("withdrawn"));
                if (!withdrawnSeats[seat]) {
                    activeLocationUsers[seat] = locationUsers[seat];
                    liveSeatCount++;
                }
                publicHandCounts[seat] = remoteWaiting ? 0
                        : Math.max(0, Math.min(handSize(), player.optInt("tileCount", 0)));
                if (TableManagementPolicy.integer(player.opt("stack"), 0L)) {
                    publicStacks[seat] = player.optLong("stack");
                }
                if (!withdrawnSeats[seat] && player.optBoolean("readyForNextRound")) {
                    readyForNextRound++;
                }
                // Own-seat flags are read only when we are seated.
                if (seat == 0 && remoteSeat >= 0) {
                    remoteQueued = player.optBoolean("waitingForNextRound");
                    remoteStandAfterHand = player.optBoolean("standAfterHand");
                    remoteReady = player.optBoolean("readyForNextRound");
                }
            }
        }
    }

    /**
     * Makes the local hand match the server map. With replace false, tiles still present keep
     * their order and Tile objects, so rack views and rackFlipped survive; new tiles are appended
     * in server order.
     */
    private void installHand(Map<Integer, JSONObject> tiles, boolean replace) {
        List<Tile> hand = round.hands.get(0);
        List<Tile> updated = new ArrayList<>();
        Set<Integer> kept = new HashSet<>();
        if (!replace) {
            // Tiles still held keep their rack order and state.
            for (Tile tile : hand) {
                int key = tileKey(tile);
                if (tiles.containsKey(key)) {
                    kept.add(key);
                    updated.add(tile);
                }
            }
        }
        for (Map.Entry<Integer, JSONObject> entry : tiles.entrySet()) {
            if (!kept.contains(entry.getKey())) {
                updated.add(wireTile(entry.getValue()));
            }
        }
        hand.clear();
        hand.addAll(updated);
        // End masks and reserved flags are rebuilt for the new hand; only masks 1, 2 and 3 (head,
        // tail, both) are kept.
        round.remoteEnds.clear();
        round.reserved.get(0).clear();
        for (Tile tile : updated) {
            JSONObject wire = tiles.get(tileKey(tile));
            int ends = wire.optInt("ends", 0);
            if (ends >= 1 && ends <= 3) {
                round.remoteEnds.put(tileKey(tile), ends);
            }
            if (wire.optBoolean("reserved")) {
                round.reserved.get(0).add(tile);
            }
        }
    }

    private static Set<Integer> keys(List<Tile> tiles) {
        Set<Integer> keys = new HashSet<>();
        for (Tile tile : tiles) {
            keys.add(tileKey(tile));
        }
        return keys;
    }

    // Orientation-independent key: low pip in the tens, high pip in the units.
    private static int tileKey(Tile tile) {
        // Example: 6–2 and 2–6 both give 26.
        return Math.min(tile.first, tile.second) * 10 + Math.max(tile.first, tile.second);
    }

    /**
     * Reads a seat index that TableManagementPolicy.integer accepts and is at most 3; anything
     * else, including a null object or missing key, gives -1.
     */
    private static int wireSeat(JSONObject object, String key) {
        Object value;
        if (object == null) {
            value = null;
        } else {
            value = object.opt(key);
        }
        if (TableManagementPolicy.integer(value, 0L)) {
            Number number = (Number) value;
            if (number.doubleValue() <= 3.0) {
                return number.intValue();
            }
        }
        return -1;
    }

    /**
     * A missing key gives the fallback; a present value that is not an accepted int gives -1,
     * which callers treat as invalid, e.g. capacity -1 fails the 2–4 check.
     */
    private static int wireOption(JSONObject object, String key, int fallback) {
        if (!object.has(key)) {
            return fallback;
        }
        Object value = object.opt(key);
        if (TableManagementPolicy.integer(value, 0L)) {
            Number number = (Number) value;
            if (number.longValue() <= 2147483647L) {
                return number.intValue();
            }
        }
        return -1;
    }

    private Tile wireTile(JSONObject object) {
        return wireTile(object, maxPip);
    }

    /**
     * A tile whose pips TableManagementPolicy.integer accepts and are at most pipLimit; the sent
     * orientation is kept.
     */
    private static Tile wireTile(JSONObject object, int pipLimit) {
        if (object == null) {
            return null;
        }
        Object first = object.opt("first");
        Object second = object.opt("second");
        if (TableManagementPolicy.integer(first, 0L) && TableManagementPolicy.integer(second, 0L)) {
            Number firstNumber = (Number) first;
            Number secondNumber = (Number) second;
            double limit = pipLimit;
            if (firstNumber.doubleValue() <= limit && secondNumber.doubleValue() <= limit) {
                return new Tile(firstNumber.intValue(), secondNumber.intValue());
            }
        }
        return null;
    }

    // Reads one arm of the chain; each tile must continue from the previous one's second pip.
    private static List<Tile> wireChain(JSONArray tiles, Tile anchor, boolean fromFirst, int pipLimit, int maxLength) {
        List<Tile> chain = new ArrayList<>();
        if (tiles != null) {
            // A chain longer than maxLength, or tiles with no opening to attach to, is invalid.
            if (tiles.length() > maxLength || anchor == null && tiles.length() != 0) {
                return null;
            }
            // The head continues from the opening's first pip, the tail from its second.
            int open = anchor == null ? 0 : fromFirst ? anchor.first : anchor.second;
            for (int index = 0; index < tiles.length(); index++) {
                Tile tile = wireTile(tiles.optJSONObject(index), pipLimit);
                if (tile == null || tile.first != open) {
                    return null;
                }
                chain.add(tile);
                open = tile.second;
            }
        }
        return chain;
    }

    /**
     * Status line for the last move of a visual seat; empty for an unknown move.
     */
    private String describeRemoteMove(JSONObject move, int seat) {
        if (move != null && seat >= 0) {
            if ("pass".equals(move.optString("action"))) {
                if (seat == 0 && remoteSeat >= 0) {
                    return "Pasaste";
                }
                return seatName(seat) + " pas\u00f3";
            }
            Tile tile = wireTile(move);
            if ("play".equals(move.optString("action")) && tile != null) {
                return (seat == 0 && remoteSeat >= 0 ? "Jugaste " : seatName(seat) + " jug\u00f3 ") + tile.first
                        + "\u2013" + tile.second;
            }
        }
        return "";
    }

    /**
     * Revealed hands must list exactly one array per wire seat; each is stored under its visual
     * seat. Any malformed hand discards the whole reveal.
     */
    private List<List<Tile>> readFinishedHands(JSONArray hands) {
        if (hands != null && hands.length() == capacity) {
            // Four empty slots, so visual seats outside the layout read as empty hands.
            List<List<Tile>> result = new ArrayList<>(Collections.nCopies(4, Collections.<Tile>emptyList()));
            for (int seat : visualSeats()) {
                JSONArray wireHand = hands.optJSONArray(artSeat(seat));
                if (wireHand == null || wireHand.length() > handSize()) {
                    return Collections.emptyList();
                }
                List<Tile> hand = new ArrayList<>();
                for (int index = 0; index < wireHand.length(); index++) {
                    Tile tile = wireTile(wireHand.optJSONObject(index));
                    if (tile == null) {
                        return Collections.emptyList();
                    }
                    hand.add(tile);
                }
                result.set(seat, hand);
            }
            return result;
        }
        return Collections.emptyList();
    }

  /**
   * The result summary appears at least this long before the next hand starts.
   */
  private static final long NEXT_HAND_DEADLINE_SLACK_MS = 3_000L;

  /**
   * Fills the result panel from a recap. Rows list winners first; seats that sat out appear only
   * if still seated, tagged as waiting.
   */
  private void paintResult(
      JSONObject recap, JSONArray players, long fee) {
    shownRecap = recap;
    shownRecapPlayers = players;
    shownRecapFee = fee;
    resultPanel.result(remoteResult == null ? "Mano finalizada" : remoteResult);
    JSONArray rows = recap == null ? null : recap.optJSONArray("recap");
    JSONArray pips = recap == null ? null : recap.optJSONArray("seatPips");
    Object passFee = recap == null ? null : recap.opt("passFee");
    // A pass fee in the recap wins over the caller's value.
    long paidFee = TableManagementPolicy.integer(passFee, 0L)
        ? ((Number) passFee).longValue() : fee;
    boolean paidHand = paidFee > 0L;
    int withdrawn = recap == null
        ? 0 : DominoWinners.participants(recap.optJSONArray("withdrawnSeats"), capacity);
    List<Integer> order = new ArrayList<>(capacity);
    for (int seat : visualSeats()) order.add(seat);
    // Winning seats are listed first.
    order.sort(Comparator.comparingInt(
        seat -> (remoteWinningSeats & (1 << artSeat(seat))) == 0 ? 1 : 0));
    for (int seat : order) {
      int player = artSeat(seat);
      JSONObject row = seatRow(rows, player);
      JSONObject live = seatRow(players, player);
      boolean waiting = (roundParticipants & (1 << player)) == 0;
      // A seat outside the round with no live row is left out.
      if (waiting && live == null) continue;
      String name = waiting ? live.optString("username", seatName(seat)) : resultPlayerName(player);
      boolean revealed = !waiting && !finishedHands.isEmpty();
      List<Tile> encoded = revealed ? finishedHands.get(seat) : Collections.emptyList();
      int points = waiting ? -1 : resultPoints(pips, player, encoded, revealed);
      String tag = waiting ? "En espera para la siguiente mano"
          : (withdrawn & (1 << player)) != 0 ? "Retirado" : "";
      // Pass totals appear only for hands with a pass fee.
      String passLine = row == null || !paidHand || !TableManagementPolicy.integer(
              row.opt("passNet"), -9007199254740991L)
          ? "" : "Por pases " + signedRecapChips(row.optLong("passNet"));
      // Paid hands show a signed total; otherwise the row says won, lost or zero.
      String net = row == null
          || !TableManagementPolicy.integer(row.opt("net"), -9007199254740991L)
          ? ""
          : paidHand
              ? "Total " + signedRecapChips(row.optLong("net"))
              : row.optLong("net") > 0L
                  ? "Ganó " + DominoLobby.chips(row.optLong("net"))
                  : row.optLong("net") < 0L
                      ? "Perdió " + DominoLobby.chips(-row.optLong("net"))
                      : "Resultado: " + ChipDisplay.amount(0L);
      JSONObject stackSource = waiting ? live : row;
      String stack = stackSource == null
          || !TableManagementPolicy.integer(stackSource.opt("stack"), 0L)
          ? "" : "Saldo en mesa: " + DominoLobby.chips(stackSource.optLong("stack"));
      resultPanel.player(name, tag, passLine, net, stack, encoded, revealed, points,
          (remoteWinningSeats & (1 << player)) != 0);
    }
  }

  /**
   * Server pip count when given, else the sum of revealed tiles, else -1 for unknown.
   */
  private static int resultPoints(
      JSONArray pips, int player, List<Tile> encoded, boolean revealed) {
    Object value = pips == null ? null : pips.opt(player);
    if (TableManagementPolicy.integer(value, 0L)
        && ((Number) value).longValue() <= Integer.MAX_VALUE) {
      return ((Number) value).intValue();
    }
    if (!revealed) return -1;
    int total = 0;
    for (Tile tile : encoded) total += tile.pips();
    return total;
  }

  /**
   * Signed chips with a typographic minus; zero carries no sign.
   */
  private static String signedRecapChips(long amount) {
    String sign = amount > 0L ? "+" : amount < 0L ? "−" : "";
    return sign + DominoLobby.chips(Math.abs(amount));
  }

  /**
   * Finds the row for a wire seat by its seat field; the first match wins, null if none.
   */
  private static JSONObject seatRow(JSONArray rows, int seat) {
    if (rows == null) return null;
    for (int index = 0; index < rows.length(); index++) {
      JSONObject row = rows.optJSONObject(index);
      if (row != null && row.optInt("seat", -1) == seat) return row;
    }
    return null;
  }

  private void hideResult() {
    shownRecap = null;
    shownRecapPlayers = null;
    handler.removeCallbacks(resultTick);
    resultPanel.setVisibility(android.view.View.GONE);
    nextHandDeadline = 0L;
  }

  /**
   * Shows the result panel once revealed tiles have flipped and any pot flight has ended, but
   * never later than summaryVisibleAt allows; then ticks the next-hand countdown.
   */
  private void paintResultTime() {
    handler.removeCallbacks(resultTick);
    if (closed || !finishReveal) return;
    int longestHand = 0;
    for (List<Tile> hidden : finishedHands) longestHand = Math.max(longestHand, hidden.size());
    // Reveal length: a longest hand of five tiles gives 220 + 4 × 20 = 300 ms.
    long revealDuration = longestHand == 0 || !ValueAnimator.areAnimatorsEnabled()
        ? 0L : 220L + (longestHand - 1L) * 20L;
    long visibleAt = revealAt + revealDuration;
    if (potFlight != null && ValueAnimator.areAnimatorsEnabled()) {
      visibleAt = Math.max(visibleAt, potFlight.end());
    }
    long elapsed = SystemClock.uptimeMillis();
    long realtime = SystemClock.elapsedRealtime();
    long waitTime = summaryVisibleAt(visibleAt, nextHandDeadline, elapsed, realtime);
    long wait = waitTime - elapsed;
    if (wait > 0L) {
      handler.postDelayed(resultTick, wait);
      return;
    }
    resultPanel.setVisibility(android.view.View.VISIBLE);
    long currentRealtime = SystemClock.elapsedRealtime();
    String remoteWaitText = remote == null
        ? ""
        : NextRoundCountdown.waitingForHand(
            liveSeatCount, readyForNextRound, minimumPlayers);
    String remaining = NextRoundCountdown.text(
        false, nextHandDeadline, currentRealtime, remoteWaitText);
    resultPanel.countdown(remaining);
    long nextTick = NextRoundCountdown.nextTick(nextHandDeadline, currentRealtime);
    if (nextTick > 0L) handler.postDelayed(resultTick, nextTick);
  }

  /**
   * Combines two clocks: the sequenced time is uptime, the deadline elapsedRealtime. Example:
   * sequenced 10 000, deadline 50 000, realtime 45 000, uptime 9 000 gives 9 000 + (5 000 − 3 000)
   * = 11 000, so 10 000 is kept; with deadline 47 000 the slack is used up and the panel shows at
   * 9 000.
   */
  static long summaryVisibleAt(
      long sequencedVisibleAt,
      long deadlineRealtime,
      long uptimeNow,
      long realtimeNow) {
    if (deadlineRealtime <= 0L) return sequencedVisibleAt;
    long normalReveal = uptimeNow + Math.max(
        0L, deadlineRealtime - realtimeNow - NEXT_HAND_DEADLINE_SLACK_MS);
    return Math.min(sequencedVisibleAt, normalReveal);
  }

  /**
   * Adds our payout from the settlement for a paid, seated, non-cancelled result.
   */
  private String settlementText(JSONObject settlement) {
    if (settlement == null || remoteStake <= 0L || remoteSeat < 0) return "";
    JSONObject pool = settlement.optJSONObject("settlement");
    if (pool != null && pool.optString("outcome").equals("cancelled")) return "";
    JSONArray payouts = pool == null ? null : pool.optJSONArray("payouts");
    if (payouts == null) return "";
    for (int index = 0; index < payouts.length(); index++) {
      JSONObject payout = payouts.optJSONObject(index);
      if (wireSeat(payout, "seat") == remoteSeat) {
        long amount = payout.optLong("amount");
        if (amount > 0L) return " · Cobras " + DominoLobby.chips(amount);
      }
    }
    return "";
  }

  /**
   * Headline for a result. With withdrawals and paid winners the winners are named; otherwise
   * abandoned hands, team wins and single wins are checked in that order.
   */
  private String describeRemoteResult(JSONObject result, boolean tied) {
    if (result == null) return "Mano finalizada";
    String reason = result.optString("reason");
    JSONArray withdrawn = result.optJSONArray("withdrawnSeats");
    boolean participantPayout = withdrawn != null && withdrawn.length() > 0
        && result.optJSONArray("paidWinnerSeats") != null;
    if (participantPayout) {
      List<String> winners = new ArrayList<>(capacity);
      for (int seat = 0; seat < capacity; seat++) {
        if ((remoteWinningSeats & (1 << seat)) != 0) winners.add(resultPlayerName(seat));
      }
      if (!winners.isEmpty()) {
        String verb = remoteStake > 0L ? "Bote para " : "Ganó ";
        return verb + String.join(", ", winners);
      }
      JSONObject pool = result.optJSONObject("settlement");
      if (pool != null && "cancelled".equals(pool.optString("outcome"))) {
        return "Mano cancelada · Apuestas devueltas";
      }
      if (reason.equals("blocked")) return "Mano cerrada · Empate";
      return "Mano finalizada";
    }
    if (reason.equals("abandoned")) {
      int leavingWinner = wireSeat(result, "winnerSeat");
      if (leavingWinner >= 0) {
        return leavingWinner == remoteSeat
            ? "Ganaste la mano" : resultPlayerName(leavingWinner) + " ganó la mano";
      }
      if (result.optString("exitKind").equals("disconnect")) {
        JSONObject pool = result.optJSONObject("settlement");
        return pool != null && pool.optString("outcome").equals("cancelled")
            ? "Mano cancelada por desconexión · Apuestas devueltas"
            : "Mano terminada por desconexión";
      }
      return "Mano terminada por salida de un jugador";
    }
    int winnerTeam = wireSeat(result, "winningTeam");
    if (!tied && winnerTeam >= 0) {
      if (remoteSeat < 0) return "Ganó la pareja marcada";
      // The winning team is compared with the parity of our wire seat.
      return winnerTeam == remoteSeat % 2 ? "Ganó tu pareja" : "Ganó la otra pareja";
    }
    int winner = wireSeat(result, "winnerSeat");
    if (winner >= 0 && winner < capacity) {
      return winner == remoteSeat
          ? "Ganaste la mano" : resultPlayerName(winner) + " ganó la mano";
    }
    if (reason.equals("blocked")) return "Mano cerrada · Empate";
    return "Mano finalizada";
  }

  /**
   * Finds the board Tile with the same pips regardless of orientation, or null if it is not on the
   * board.
   */
  private Tile confirmedRequestTile(Tile selected) {
    int key = tileKey(selected);
    if (round.opening != null && tileKey(round.opening) == key) return round.opening;
    for (Tile tile : round.head) if (tileKey(tile) == key) return tile;
    for (Tile tile : round.tail) if (tileKey(tile) == key) return tile;
    return null;
  }

  /**
   * Redirects an already running preview flight to the authoritative landing and tracks it as
   * confirmed, without a second place sound.
   */
  private void resolvePreviewPlacement(
      Tile link, MovingTile tile, ValueAnimator motion, Landing landing) {
    if (landing != null) tile.destination = landing;
    if (!motion.isStarted()) return;
    trackRemotePlacement(link, tile, motion, false);
  }

  private boolean confirmedRemotePlay(JSONObject message, int seat, MovingTile reserved,
      ValueAnimator reservedMotion, Gesture grip, boolean energetic) {
    return confirmedRemotePlay(message, seat, reserved, reservedMotion, grip, energetic, 0L);
  }

  /**
   * Animates a confirmed placement from a seat. Returns true only when our own preview flight was
   * reused; otherwise a fresh flight starts from the seat or the opponent's hold point and false
   * is returned.
   */
  private boolean confirmedRemotePlay(JSONObject message, int seat, MovingTile reserved,
      ValueAnimator reservedMotion, Gesture grip, boolean energetic, long landingDelay) {
    Tile wire = wireTile(message);
    int end = round.longana
        ? DominoLongana.target(message, capacity) : message.optInt("end", -1);
    // End is 0–1 on a chain and 0–4 on longana arms; nothing can be placed before the opening
    // exists.
    if (wire == null || end < 0 || end > (round.longana ? 4 : 1) || round.opening == null) {
      return false;
    }
    Tile link = round.longana ? wire
        : tileKey(wire) == tileKey(round.opening) ? round.opening : null;
    if (link == null) {
      for (Tile candidate : end == 0 ? round.head : round.tail) {
        if (tileKey(wire) == tileKey(candidate)) {
          link = candidate;
          break;
        }
      }
    }
    if (link == null) return false;
    Landing landing = board.placedLanding(wire);
    if (landing == null) return false;
    // Our preview counts only if it aimed at the same end with the same tile.
    boolean previewed = reserved != null && reserved.requestedEnd == end
        && tileKey(reserved.tile) == tileKey(wire);
    if (previewed && reservedMotion != null) {
      resolvePreviewPlacement(link, reserved, reservedMotion, landing);
      return true;
    }
    MovingTile tile = previewed ? reserved : fromSeat(wire, seat);
    // Starts from where the opponent's hand holds the tile, eased over 42 ms after the 95 ms grip.
    if (grip != null && !previewed) {
      PointF point = board.gesturePoint(grip, seat);
      long heldFor = Math.max(0L, SystemClock.uptimeMillis() - grip.began);
      float eased = smooth((heldFor - 95L) / 42f);
      tile.x = mix(tile.originX, point.x, eased);
      tile.y = mix(tile.originY, point.y, eased);
      tile.lifted = heldFor >= 95L;
      tile.gripAt = grip.began;
      tile.grip = gripAmount(heldFor);
    }
    // Hand side from the message when sent, else from the gesture.
    tile.leftHand = message.has("leftHand")
        ? message.optBoolean("leftHand") : grip != null && grip.leftHand;
    tile.energetic = energetic;
    ValueAnimator motion = animation(tile, landing, true);
    trackRemotePlacement(link, tile, motion, true);
    if (landingDelay > 0L) motion.setStartDelay(landingDelay);
    motion.start();
    return previewed;
  }

  /**
   * Registers the placement; on end it is removed and the table refreshed. After
   * clearRemotePlacements cancels it, remove returns false and nothing else runs.
   */
  private void trackRemotePlacement(
      Tile link, MovingTile tile, ValueAnimator motion, boolean playSound) {
    RemotePlacement active = new RemotePlacement(link, tile, motion);
    remotePlacements.add(active);
    motion.addListener(new AnimatorListenerAdapter() {
      @Override public void onAnimationEnd(Animator animation) {
        if (!remotePlacements.remove(active) || closed) return;
        if (playSound && audible()) sound.placeTile();
        refresh();
      }
    });
  }

  /**
   * Rebuilds opponent holds from the server list; own and withdrawn seats and points outside 0..1
   * are skipped.
   */
  void applyRemoteGestures(JSONArray gestures) {
    if (remote == null || closed) return;
    Gesture[] previous = remoteGestures.clone();
    Arrays.fill(remoteGestures, null);
    if (gestures != null) {
      for (int index = 0; index < Math.min(4, gestures.length()); index++) {
        JSONObject gesture = gestures.optJSONObject(index);
        int artSeat = relativeSeat(wireSeat(gesture, "seat"));
        if (artSeat <= 0 || gesture == null || withdrawnSeats[artSeat]) continue;
        double x = gesture.optDouble("x", -1);
        double y = gesture.optDouble("y", -1);
        if (!Double.isFinite(x) || !Double.isFinite(y)
            || x < 0 || x > 1 || y < 0 || y > 1) continue;
        Gesture oldGrip = previous[artSeat];
        boolean holding = gesture.optBoolean("holding");
        // A continued hold keeps its start; a new one is back-dated 95 ms so it shows fully
        // gripped at once.
        long began = oldGrip != null && oldGrip.holding && holding
            ? oldGrip.began : SystemClock.uptimeMillis() - 95L;
        remoteGestures[artSeat] = new Gesture((float) x, (float) y,
            gesture.optBoolean("leftHand"), holding, began);
      }
    }
    // The board redraws only when a hold starts, ends or changes hand, since the board hides the
    // held rack tile.
    for (int seat = 1; seat < remoteGestures.length; seat++) {
      Gesture oldGrip = previous[seat];
      Gesture newGrip = remoteGestures[seat];
      boolean wasHolding = oldGrip != null && oldGrip.holding;
      boolean isHolding = newGrip != null && newGrip.holding;
      if (wasHolding != isHolding || (isHolding && (oldGrip.leftHand != newGrip.leftHand))) {
        board.invalidate();
        break;
      }
    }
    motionLayer.invalidate();
  }

  /**
   * Hold to draw for a seat, or null during results, waiting, tile flow, an empty hand or that
   * seat's own placement flight.
   */
  private Gesture activeRemoteGrip(int artSeat) {
    if (round.finished || remoteWaiting || flowBusy()) return null;
    if (publicHandCounts[artSeat] == 0) return null;
    if (moving != null && moving.player == artSeat) return null;
    for (RemotePlacement placement : remotePlacements) {
      if (placement.tile.player == artSeat) return null;
    }
    Gesture gesture = remoteGestures[artSeat];
    return gesture != null && gesture.holding ? gesture : null;
  }

  /**
   * Rack slot the held tile comes from. Example: 8 tiles gives front 2; a seat shown in slot 0 or
   * 1 holding with the left hand, or another seat with the right, takes index 2, otherwise index
   * 5.
   */
  private int remoteRackIndex(int artSeat, int rackCount, boolean leftHand) {
    int front = rackCount / 4;
    boolean near = shownSeat(artSeat) < 2;
    return leftHand == near ? front : rackCount - 1 - front;
  }

  /**
   * Reports our own hold to the server. Holding updates are limited to one per 48 ms, and a
   * release is sent only after a hold was sent; sorting drags and tiles that cannot be thrown are
   * never reported.
   */
  private void sendRemoteGesture(MovingTile tile, boolean holding) {
    if (remote == null || remoteSeat < 0 || !tile.canThrow || tile.sorting) return;
    if (board.getWidth() == 0 || board.getHeight() == 0) return;
    long now = SystemClock.uptimeMillis();
    if (holding && tile.gestureSent && now - tile.lastGestureAt < 48L) return;
    if (!holding && !tile.gestureSent) return;
    tile.gestureSent = holding;
    tile.lastGestureAt = now;
    float x = Math.max(0f, Math.min(1f, tile.x / board.getWidth()));
    float y = Math.max(0f, Math.min(1f, tile.y / board.getHeight()));
    remote.gesture(remoteSeat, tile.leftHand, x, y, holding);
  }

  /**
   * Records which occupants have a microphone and who is speaking, then updates the buttons.
   */
  void setVoiceActivity(JSONArray rows, boolean listening, Set<String> mutedPlayers) {
    if (remote == null || closed) return;
    remoteListening = listening;
    microphones.clear();
    mutedOccupancies.clear();
    if (mutedPlayers != null) mutedOccupancies.addAll(mutedPlayers);
    if (rows != null) {
      for (int index = 0; index < Math.min(4, rows.length()); index++) {
        JSONObject row = rows.optJSONObject(index);
        if (row == null || !Boolean.TRUE.equals(row.opt("mic"))) continue;
        String occupancy = row.optString("seatOccupancyId");
        if (!occupancy.isEmpty()) {
          microphones.put(occupancy, Boolean.TRUE.equals(row.opt("speaking")));
        }
      }
    }
    updateVoiceButtons();
  }

    /**
     * A pass about to be submitted: player, revision and the hand that knocked.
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
     * Shows a voice button for each opponent seat whose occupant has a microphone, beside its
     * label; waits until the board has a width.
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
                // The click re-reads the seat's occupant, so a changed occupant is muted by its
                // own id, or not at all.
                button.setOnClickListener(view -> {
                    String pinned = occupancy[buttonSeat];
                    if (!closed && !withdrawnSeats[buttonSeat] && pinned != null &&
                            microphones.containsKey(pinned)) remote.mute(pinned);
                });
                peerVoice[seat] = button;
                table.addView(button, new FrameLayout.LayoutParams(dp(36), dp(36)));
            }
            button.setTag("domino.voice.peer." + occupant);
            TableVoice.paintParticipant(button, remoteListening,
                    mutedOccupancies.contains(occupant), microphone, seatName(seat));
            PointF anchor = board.voiceAnchor(seat);
            button.setTranslationX(anchor.x - dp(18));
            button.setTranslationY(anchor.y - dp(18));
            button.setVisibility(View.VISIBLE);
        }
        board.invalidate();
    }

    /**
     * Shows the knock for a remote pass, reusing one already drawn for that revision, and pairs
     * it.
     */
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
        // TreeMap orders by version and putIfAbsent keeps the first event for each; lastMove is
        // added when it is a pass not already listed. Example: after 10 through 13 keeps 11, 12
        // and 13.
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
        if (latest != null && "pass".equals(latest.optString("action"))) {
            long version = latest.optLong("version", -1);
            int seat = wireSeat(latest, "seat");
            if (version > after && version <= through && seat >= 0 && seat < players) {
                epochsByVersion.putIfAbsent(version, latest);
            }
        }
        return new ArrayList<>(epochsByVersion.values());
    }

    /**
     * Schedules a knock cue and an optional money transfer for each pass, 620 ms apart. Each cue
     * re-checks generation, round, seat and occupant before running.
     */
    private void showPassEvents(List<JSONObject> events, long visibleAfter) {
        int publishedRound = remoteRoundNumber;
        int ownSeat = remoteSeat;
        long generation = passCueGeneration;
        for (JSONObject event : events) {
            int seat = wireSeat(event, "seat");
            int visibleSeat = relativeSeat(seat);
            long version = event.optLong("version");
            long previousVersion = version - 1;
            long base = SystemClock.uptimeMillis();
            long start = Math.max(nextPassCueAt, base);
            nextPassCueAt = start + 620;
            // Our own pass already shown locally, recorded as ownPassRevision, is not knocked
            // again.
            if (ownSeat != seat || visibleAfter != previousVersion) {
                String displayedIdentity = occupancy[visibleSeat];
                handler.postAtTime(() -> {
                    if (closed || generation != passCueGeneration ||
                            publishedRound != remoteRoundNumber || ownSeat != remoteSeat ||
                            !Objects.equals(displayedIdentity, occupancy[visibleSeat])) return;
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
            // The payer must be the passing seat, the receiver another seat on the table, and the
            // credit no more than the amount.
            if (rawPayerSeat != seat || rawReceiverSeat < 0 || rawReceiverSeat >= capacity ||
                    rawPayerSeat == rawReceiverSeat || credit > amount) continue;
            showPassTransfer((int) rawPayerSeat, (int) rawReceiverSeat, amount, credit,
                    transfer.optBoolean("fractionAccrued"), start);
        }
    }

    private static String flightAmount(long amount, boolean signed) {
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

    /**
     * Adds a flying money badge between two seats and announces it. Dropped when a seat is off the
     * layout, both are the same, or nothing moves.
     */
    private void showMoneyTransfer(int payerSeat, int receiverSeat, long gross, long paidFromCredit,
                                   boolean collectedFraction, long base, String reason) {
        int payer = relativeSeat(payerSeat);
        int receiver = relativeSeat(receiverSeat);
        if (closed || payer < 0 || receiver < 0 || payer == receiver ||
                (gross <= 0 && paidFromCredit <= 0 && !collectedFraction)) return;
        long now = SystemClock.uptimeMillis();
        passTransfers.removeIf(transfer -> transfer.expired(now));
        passTransfers.add(new PassTransfer(payer, receiver, occupancy[receiver], gross,
                paidFromCredit, collectedFraction, base));
        // A credit changes what the receiver's stack shows while it is in flight.
        if (paidFromCredit > 0) {
            board.invalidate();
            if (receiver == 0) updateOwnSeatLabel(winningSeat(0));
        }
        motionLayer.invalidate();
        String amount = payerSeat == remoteSeat ? "Enviaste " : seatName(payer) + " envió ";
        amount += ChipDisplay.amount(gross) + " hacia " + (receiverSeat == remoteSeat ? "tu asiento" :
                seatName(receiver));
        root.announceForAccessibility(amount + reason);
    }

    /**
     * Stops all money animations and makes the next snapshot skip them.
     */
    void suspendMoneyMotion() {
        suppressRemoteMoneyMotion = true; passCueGeneration++;
        nextPassCueAt = 0; stakeFlight = null; potFlight = null;
        passTransfers.clear();
        board.invalidate(); motionLayer.invalidate();
    }

    /**
     * Tears down for good: stops ticks, flows, cues, animations and sound. clearTurnCues removes
     * every pending handler callback.
     */
    void close() {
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

    /**
     * Drops deal and collection motion and any reveal, returning to stocked tiles; a deferred
     * snapshot is dropped too.
     */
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

    /**
     * Practice only: after the last play or pass, sweep tiles toward the winner, or toward the
     * seat on turn when blocked.
     */
    private void collectLocalHand() {
        if (remote != null || !round.finished) return;
        collectionSeat = round.winner >= 0 ? round.winner : Math.max(0, round.turn);
        collectPending = true;
    }

    /**
     * Online: asks the server for the next hand with the current revision and marks it pending.
     * Practice: clears motion and cues and deals a fresh round.
     */
    private void newRound() {
        if (closed || flowBusy()) return;
        if (remote != null) {
            if (!remoteCanStart || placementInFlight() || remotePendingRevision == round.revision) return;
            long pending = round.revision;
            remotePendingRevision = pending;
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

    /**
     * Whether the local player may act now. Online this also needs a seat, a connection, time
     * before the deadline and no request or rack return in progress.
     */
    private boolean ownTurn() {
        return !closed && remoteAutomaticSeat < 0 && !flowBusy() && !round.finished && round.turn == 0 && flight == null &&
                (remote == null || (remoteSeat >= 0 && !reconnectingLocally && !awayLocally &&
                        (turnDeadline == 0 || SystemClock.elapsedRealtime() < turnDeadline) &&
                        remotePendingRevision != round.revision && remoteRequestTile == null && rackFlight == null));
    }

    /**
     * Tap on a playable tile: with one possible end it launches at once; with a real choice it
     * selects the tile so its ghosts can be tapped.
     */
    private void chooseTile(Tile tile) {
        if (!ownTurn() || moving != null || held != null) return;
        int legal = round.ends(tile);
        if (legal == 0) return;
        // Longana: more than one arm. Chain: both ends match and they differ; equal ends need no
        // choice.
        if (round.longana ? Integer.bitCount(legal) > 1 : legal == 3 && round.lowEnd != round.highEnd) {
            if (selected != tile) {
                selected = tile;
                refresh();
            }
            return;
        }
        MovingTile animation = fromRack(tile);
        if (animation == null) return;
        // Both ends legal with equal values: the end nearer to the tile is used.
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

    /**
     * Practice only; scheduleTurn posts it when passing is our only option.
     */
    private void tryAutomaticPass() {
        if (remote == null && ownTurn() && round.canPass()) startPassSequence();
    }

    /**
     * Knocks count only for the current revision while nothing is being dragged.
     */
    private boolean canKnock(long revision) {
        return ownTurn() && round.revision == revision && touchingRack == null &&
                held == null && round.canPass();
    }

    /**
     * A felt tap: the first shows a knock, and a second within the pair window commits the pass,
     * reusing the first knock.
     */
    private void manualKnock(float x, float y, long revision, boolean commitPass) {
        if (!canKnock(revision)) return;
        boolean leftHand = x < board.getWidth() / 2f;
        Knock existing = commitPass ? currentKnock(0, revision) : null;
        if (existing == null) existing = showKnock(0, x, y, leftHand, revision);
        if (commitPass) queuePassCommit(new PassAttempt(0, revision, existing.leftHand), existing);
    }

    /**
     * Shows or reuses the knock for the seat on turn and commits the pass. A knock older than 485
     * ms is replaced so the commit gets its own contact.
     */
    private void startPassSequence() {
        if (closed || flight != null || !round.canPass()) return;
        PointF point = board.knockPoint(round.turn);
        Knock knock = currentKnock(round.turn, round.revision);
        if (knock == null || SystemClock.uptimeMillis() - knock.began >= 485) {
            // Seat 1 knocks with the left hand and seat 3 with the right; other seats use
            // whichever half the knock point lies in.
            boolean leftHand = round.turn == 1 || (round.turn != 3 && point.x < board.getWidth() / 2f);
            knock = showKnock(round.turn, point.x, point.y, leftHand, round.revision);
        }
        board.clearTapPair();
        queuePassCommit(new PassAttempt(round.turn, round.revision, knock.leftHand), knock);
    }

    /**
     * Pairs the knock, clears the selection and the automatic pass, then submits if passing is
     * still allowed.
     */
    private void queuePassCommit(PassAttempt attempt, Knock knock) {
        pairKnock(knock);
        selected = null;
        handler.removeCallbacks(automaticPass);
        board.invalidate();
        if (round.canPass()) submitPass(attempt);
    }

    /**
     * Online: records the pending pass and sends it, rolling back on a synchronous failure.
     * Practice: applies it to Round and may start the collection.
     */
    private void submitPass(PassAttempt attempt) {
        if (remote != null) {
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
            if (existing.player == player && existing.revision == revision &&
                    now < existing.endAt()) return existing;
        }
        return null;
    }

    private Knock showKnock(int player, float x, float y, boolean leftHand, long revision) {
        // A seat has at most one visible knock; a new one replaces it.
        knocks.removeIf(existing -> existing.player == player);
        int visible = shownSeat(player);
        // Knock rotation faces the seat's side: slot 1 is 90°, slot 2 180°, slot 3 −90°.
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

    /**
     * Pairing happens once; it adds the second contact at 625 ms and extends the end to 1 180 ms.
     */
    private void pairKnock(Knock knock) {
        if (knock.paired) return;
        knock.paired = true;
        scheduleKnockContact(knock, 625);
        scheduleKnockEnd(knock);
        motionLayer.invalidate();
    }

    /**
     * Plays the contact sound and, for our own knocks, a haptic tick; delay 625 marks the second
     * contact.
     */
    private void scheduleKnockContact(Knock knock, long delay) {
        handler.postAtTime(() -> {
            if (closed || !knocks.contains(knock)) return;
            if (audible()) sound.passTurn(delay == 625);
            if (knock.player == 0 && root.hasWindowFocus()) {
                root.performHapticFeedback(Build.VERSION.SDK_INT >= 30 ? HapticFeedbackConstants.CONFIRM :
                        HapticFeedbackConstants.CONTEXT_CLICK);
            }
        }, knock.began + delay);
    }

    /**
     * Posted at endAt. A knock paired later has a later endAt, so the earlier callback sees it
     * still live and returns; the second one removes it.
     */
    private void scheduleKnockEnd(Knock knock) {
        handler.postAtTime(() -> {
            if (closed || SystemClock.uptimeMillis() < knock.endAt() || !knocks.remove(knock)) return;
            if (collectPending) refresh();
            else motionLayer.invalidate();
        }, knock.endAt());
    }

    /**
     * Collection waits until placements and knocks are done.
     */
    private boolean collectionReady() {
        return collectPending && !placementInFlight() && knocks.isEmpty();
    }

    /**
     * removeCallbacksAndMessages(null) drops every callback on this handler, including bot turns,
     * timeouts and label ticks.
     */
    private void clearTurnCues() {
        handler.removeCallbacksAndMessages(null);
        scheduledRevision = -1;
        turnDeadline = 0;
        knocks.clear();
        board.clearTapPair();
        motionLayer.invalidate();
    }

    /**
     * Arms the next turn once per revision: starts the practice clock, then posts a bot move after
     * 535 ms, an automatic pass, or the 25 s practice timeout.
     */
    private void scheduleTurn() {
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
        int mask = round.tapEnds(selected);
        MovingTile animation = fromRack(selected);
        // Falls back to a seat-based tile when no rack view is found.
        if (animation == null) animation = fromSeat(selected, 0);
        // With both ends legal one is picked at random.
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
            if (best == null || best.pips() < tile.pips()) {
                best = tile;
                // Bots prefer the head when both ends are legal; ties in pips keep the first tile
                // found.
                bestEnd = (legal & 1) != 0 ? 0 : 1;
            }
        }
        if (best == null) {
            startPassSequence();
            return;
        }
        launch(fromSeat(best, round.turn), bestEnd);
    }

    /**
     * Sound plays only while the window has focus.
     */
    private boolean audible() {
        return sound != null && root.hasWindowFocus();
    }
    /**
     * Header pot. It shows zero once settled, counts stakes arriving during a stake flight, and
     * shrinks as the pot flight pays out.
     */
    private void updatePotLabel() {
        boolean remotePot = remote != null && !remoteWaiting && this.remotePot >= 0L;
        potLabel.setVisibility(remotePot ? View.VISIBLE : View.GONE);
        if (remotePot) {
            long amount = settledPot ? 0L : this.remotePot;
            if (ValueAnimator.areAnimatorsEnabled()) {
                long now = SystemClock.uptimeMillis();
                if (stakeFlight != null) amount = stakeFlight.stake * stakeFlight.arrived(now);
                if (potFlight != null) amount = potFlight.remaining(now);
            }
            String next = "Bote · " + DominoLobby.chips(amount);
            if (!next.contentEquals(potLabel.getText())) potLabel.setText(next);
        }
    }
    /**
     * Stack for a seat with credits still in flight subtracted, so the number rises only when the
     * badge lands.
     */
    private String seatAmount(int seat) {
        long stack = publicStacks[seat];
        if (stack > 0L && !passTransfers.isEmpty() && ValueAnimator.areAnimatorsEnabled()) {
            long now = SystemClock.uptimeMillis();
            for (PassTransfer transfer : passTransfers)
                if (transfer.awaitingCredit(seat, occupancy[seat], now)) stack = Math.max(0L, stack - transfer.credit);
        }
        if (stack > 0L && potFlight != null && ValueAnimator.areAnimatorsEnabled())
            stack = Math.max(0L, stack - potFlight.pendingCredit(artSeat(seat), occupancy[seat], SystemClock.uptimeMillis()));
        return seatAmount(seat, stack);
    }
    /**
     * Empty for an empty online seat, a withdrawn label for a withdrawn one, chips when known,
     * otherwise the seat's tile count.
     */
    private String seatAmount(int seat, long publicChips) {
        if (remote != null && occupancy[seat] == null) return "";
        if (withdrawnSeats[seat]) return "Retirado";
        if (publicChips >= 0L) return DominoLobby.chips(publicChips);
        int count = board.visibleCount(seat);
        return count + (count == 1 ? " dominó" : " dominós");
    }
    /**
     * Own name label: name with winner prefix, then chips and clock. When the detail is too wide
     * it is squeezed with text scale, and the name is ellipsized into what remains.
     */
    private void updateOwnSeatLabel(boolean winner) {
        TableLocationBadge.label(ownName, locationState(0), showEyes(0));
        if (remote != null && occupancy[0] == null) {
            if (ownName.length() != 0) ownName.setText("");
            return;
        }
        String ownCanonical = (winner ? "WINNER · " : "") + seatName(0);
        String ownDetail = seatDetail(0);
        String detailSuffix = ownDetail.isEmpty() ? "" : " · " + ownDetail;
        if (table.getWidth() > 0) {
            // Squeeze the detail horizontally to fit, then ellipsize the name into what is left.
            int padding = ownName.getCompoundPaddingLeft() - ownName.getPaddingLeft()
                    + ownName.getCompoundPaddingRight() - ownName.getPaddingRight();
            float detailReserve = table.getWidth() - dp(36) - padding;
            float budget = Math.max(1, detailReserve);
            float normalScale = ownName.getPaint().getTextScaleX();
            float normalWidth = ownName.getPaint().measureText(ownDetail) / normalScale;
            // Example: a detail 300 px wide at normal scale against a 240 px budget gives scale
            // 0.8.
            float scale = normalWidth > budget ? budget / normalWidth : 1f;
            if (scale != normalScale) ownName.setTextScaleX(scale);
            float nameReserve = Math.max(0, budget - ownName.getPaint().measureText(detailSuffix));
            ownCanonical = TextUtils.ellipsize(ownCanonical, ownName.getPaint(), nameReserve,
                    TextUtils.TruncateAt.END).toString();
        }
        String ownView = ownCanonical.isEmpty() ? ownDetail : ownCanonical + detailSuffix;
        if (!ownView.contentEquals(ownName.getText())) ownName.setText(ownView);
    }
    private String seatDetail(int seat) {
        String amount = seatAmount(seat), time = seatTime(seat);
        return amount.isEmpty() ? time : time.isEmpty() ? amount : amount + " · " + time;
    }
    /**
     * A seated player alone and waiting online.
     */
    private boolean soloWaiting() {
        return remote != null && remoteWaiting && remoteSeat >= 0 && liveSeatCount == 1
                && occupancy[0] != null && !withdrawnSeats[0];
    }
    private void updateWaitingSeat(boolean waiting) {
        waitingStatus.setVisibility(waiting ? View.VISIBLE : View.GONE);
        waitingSeat.setVisibility(waiting ? View.VISIBLE : View.GONE);
        ownName.setVisibility(waiting ? View.INVISIBLE : View.VISIBLE);
        if (!waiting) return;
        String name = TextUtils.isEmpty(remoteNames[0]) ? "Tú" : "Tú · " + remoteNames[0];
        if (!name.contentEquals(waitingName.getText())) waitingName.setText(name);
        long chips = publicStacks[0];
        String stack = chips < 0L ? null : DominoLobby.chips(chips);
        waitingStack.setVisibility(stack == null ? View.GONE : View.VISIBLE);
        if (stack != null && !stack.contentEquals(waitingStack.getText())) waitingStack.setText(stack);
    }
    /**
     * Central update: status text, pot, waiting card, own label, buttons, rack views,
     * accessibility description, turn scheduling and the ring.
     */
    private void refresh() {
        if (round.finished && (held != null || touchingRack != null)) clearRackMotion();
        boolean own = ownTurn(), choosingEnd = own && selected != null, soloRoom = soloWaiting();
        // Status precedence: dealing, waiting, confirming, automatic seat, result, queued, end
        // choice, withdrawn turn, then whose turn it is or who leads.
        String message = dealPending || tileFlow != null && !tilesStocked && !round.finished ? "Repartiendo fichas" :
                remote != null && remoteWaiting ? soloRoom ? remoteTableName.isEmpty() ? "Mesa de dominó" : remoteTableName :
                        NextRoundCountdown.waitingForHand(liveSeatCount, readyForNextRound, minimumPlayers) :
                remote != null && (remotePendingRevision == round.revision || remoteRequestTile != null) ? "Confirmando…" :
                        remoteAutomaticSeat >= 0 ? "Victoria segura · " + seatName(relativeSeat(remoteAutomaticSeat)) :
                                round.finished ? finishReveal ? "Mano terminada" : remoteResult != null ? remoteResult : round.result() :
                                        remoteQueued ? "Entras en la próxima mano" :
                                                choosingEnd ? round.longana ? "Elige la punta donde jugar" : "Elige un extremo" :
                                                        round.turn >= 0 && withdrawnSeats[round.turn] ? "Actualizando turno…" :
                                                                round.turn >= 0 ? remote != null && round.opening == null
                                                                        ? (round.turn == 0 && !publicObserver ? "Tú sales" : "Sale " + seatName(round.turn)) :
                                                                        round.turn == 0 && !publicObserver ? "Tu turno" : "Turno de " + seatName(round.turn) :
                                                                        "";
        // Waiting shows the stake; a finished paid round prefixes the ready count, e.g. 2 ready
        // with minimum 3 gives 2/3.
        if (remoteWaiting && !soloRoom && remoteStake > 0) message += " · " + DominoLobby.chips(remoteStake);
        else if (round.finished && remoteStake > 0 && readyForNextRound > 0) message = readyForNextRound + "/" + Math.max(minimumPlayers, readyForNextRound) + " listos · " + message;
        if (remoteStandAfterHand) message += " · Saldrás al terminar";
        if (publicObserver) message = message.isEmpty() ? "Observando" : "Observando · " + message;
        if (!message.contentEquals(status.getText())) status.setText(message);
        status.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
        updatePotLabel();
        updateWaitingSeat(soloRoom);
        boolean ownWins = winningSeat(0);
        updateOwnSeatLabel(ownWins);
        // Gold when winning, mint on our turn, ink otherwise; the background changes only with the
        // tone.
        int nameTone = ownWins ? 0xFFF3C36E : own ? 0xFFB7F4D3 : 0xFFF4FFF7;
        if (ownNameTone != nameTone) {
            ownNameTone = nameTone;
            ownName.setTextColor(nameTone);
            ownName.setBackground(ownWins ? surface(0xFF3A2B16, 0xFFF3C36E, 16)
                    : own ? surface(0xFF306B4D, 0, 16) : null);
        }
        // The pass button appears only when passing is the one option and the server does not pass
        // automatically.
        boolean manualPass = own && !choosingEnd && round.canPass() && !remoteAutoPass;
        String passMessage = manualPass && passFee > 0 ? "Pasar · hasta " + DominoLobby.chips(passFee) : "Pasar";
        if (!TextUtils.equals(pass.getText(), passMessage)) pass.setText(passMessage);
        pass.setVisibility(manualPass ? View.VISIBLE : View.GONE);
        String sessionMessage = remoteCanRebuy ? "Añadir fichas"
                : remote != null && remoteWaiting ? "Empezar"
                : remoteStake <= 0 || remoteReady ? "Nueva mano" : "Apostar " + ChipDisplay.amount(remoteStake);
        if (!TextUtils.equals(again.getText(), sessionMessage)) again.setText(sessionMessage);
        String sessionDescription = !remoteCanRebuy && remoteStake > 0 && !remoteWaiting && !remoteReady
                ? "Apostar " + DominoLobby.chips(remoteStake) + " para jugar otra mano" : sessionMessage;
        if (!TextUtils.equals(again.getContentDescription(), sessionDescription)) again.setContentDescription(sessionDescription);
        // New-hand button: practice after a finished round; online when allowed, not solo unless
        // rebuying, and nothing pending.
        boolean showAgain = !flowBusy() && (remote == null ? round.finished
                : remoteCanStart && (!soloRoom || remoteCanRebuy) && !placementInFlight()
                && remotePendingRevision != round.revision);
        again.setVisibility(showAgain ? View.VISIBLE : View.GONE);
        List<Tile> hand = round.hands.get(0);
        // Rack views are rebuilt when hand order or identity differs, but not while a tile is
        // flying back to the rack.
        boolean rebuild = hand.size() != rackViews.size();
        for (int i = 0; !rebuild && i < hand.size(); i++)
            rebuild = hand.get(i) != rackViews.get(i).tile;
        if (rebuild && rackFlight == null) updateRack(hand);
        for (RackTile view : rackViews)
            view.update(own && round.ends(view.tile) != 0, view.tile == selected);
        // During deal, collection or while stocked the rack is invisible and hidden from
        // accessibility; the motion layer draws those tiles.
        boolean tilesLeaving = dealPending || tileFlow != null || tilesStocked || collectionReady();
        rack.setAlpha(tilesLeaving ? 0f : 1f);
        rack.setImportantForAccessibility(tilesLeaving ? View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
                : View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        motionLayer.invalidate();
        // Board description for accessibility, chosen by flow state, empty board, longana count,
        // or chain length and ends.
        String base = collectPending || tileFlow != null && tilesStocked ? "Recogiendo las fichas de dominó"
                : flowBusy() ? "Repartiendo las fichas de dominó"
                : tilesStocked ? setSize() + " fichas boca abajo, listas para repartir"
                : round.opening == null ? "Tablero de dominó vacío"
                : round.longana
                        ? "Tablero de La Longana. " + longanaBoardCount() + " fichas colocadas"
                        : "Cadena de " + round.count()
                                + " fichas. Extremos " + round.lowEnd + " y " + round.highEnd;
        if (soloRoom) {
            int seats = this.capacity;
            base = "Mesa de dominó. " + (seats - 1) + (seats == 2 ? " asiento libre" : " asientos libres");
        }
        if (!round.finished && !flowBusy() && round.turn >= 0)
            base += round.turn == 0 && !publicObserver ? ". Tu turno" : ". Turno de " + seatName(round.turn);
        for (int seat : visualSeats())
            if (seat != 0) {
                String amount = seatAmount(seat, publicStacks[seat]);
                if (!amount.isEmpty()) base += ". " + seatName(seat) + ", " + amount + (winningSeat(seat) ? ", WINNER" : "");
            }
        boardDescriptionBase = base;
        updateTurnDescription();
        board.invalidate();
        if (choosingEnd) board.sendAccessibilityEvent(2048);
        scheduleTurn();
        turnLayer.setVisibility(closed || round.finished || flowBusy() || round.turn < 0 || turnDeadline <= 0 ? View.INVISIBLE : View.VISIBLE);
        turnLayer.invalidate();
    }

    /**
     * Opening plus every arm tile.
     */
    private int longanaBoardCount() {
        int count = round.opening == null ? 0 : 1;
        for (DominoLongana.Arm arm : longanaArms)
            if (arm != null) count += arm.tiles.length;
        return count;
    }
    /**
     * Reuses rack views for tiles still in hand, capturing their positions for a reflow animation,
     * adds views for new tiles and reorders children to match the hand.
     */
    private void updateRack(List<Tile> hand) {
        Map<Tile, RackTile> existing = new HashMap<>();
        boolean shiftRemaining = false;
        for (RackTile view : rackViews) if (!hand.contains(view.tile)) rack.removeView(view);
        else {
            existing.put(view.tile, view);
            shiftRemaining |= view.captureReflow();
        }
        rackViews.clear();
        for (int i = 0; i < hand.size(); i++) {
            Tile tile = hand.get(i);
            RackTile view = existing.get(tile);
            if (view == null) {
                view = new RackTile(tile);
                rack.addView(view, i, new LinearLayout.LayoutParams(dp(26), LinearLayout.LayoutParams.MATCH_PARENT));
            } else if (rack.indexOfChild(view) != i) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
                rack.removeView(view);
                rack.addView(view, i, params);
            }
            rackViews.add(view);
        }
        sizeRack();
        // Grabs off turn wait until the reflow ends, 164 ms later.
        if (shiftRemaining) rackReflowUntil = SystemClock.uptimeMillis() + 164L;
    }
    /**
     * Tile width is rack width over the count minus 2 dp margins each side, capped at 43 dp.
     * Example at density 1: 360 px and 10 tiles give 36 − 4 = 32 px.
     */
    private void sizeRack() {
        if (rack.getWidth() <= 0) return;
        int slot = dp(2), width = Math.max(1, Math.min(dp(43), rack.getWidth() / Math.max(1, rackViews.size()) - slot * 2));
        for (RackTile view : rackViews) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
            if (params.width != width || params.leftMargin != slot) {
                params.width = width;
                params.setMargins(slot, 0, slot, 0);
                view.setLayoutParams(params);
            }
        }
    }
    private int dp(float value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
    private TextView label(String text, int size, int color, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextColor(color);
        view.setTextSize(size);
        view.setGravity(Gravity.CENTER);
        view.setSingleLine();
        view.setEllipsize(TextUtils.TruncateAt.END);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }
    private Button action(String text, String tag, Runnable onClick) {
        Button button = new Button(activity);
        button.setAllCaps(false);
        button.setText(text);
        button.setTextSize(13);
        button.setSoundEffectsEnabled(false);
        button.setTextColor(palette.copperInk);
        button.setSingleLine();
        button.setEllipsize(TextUtils.TruncateAt.END);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setPadding(dp(5), 0, dp(5), 0);
        button.setTag(tag);
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(
                palette.copperInk & 0x00FFFFFF | 0x44000000),
                surface(palette.copper, palette.edge, 12), null));
        button.setOnClickListener(ignored -> onClick.run());
        return button;
    }

    /**
     * Chair icon button for seat picking, without click sounds.
     */
    private ImageButton seatButton(String label, String tag, Runnable onClick) {
        ImageButton button = new RaisedImageButton(activity);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.setPadding(dp(12), dp(12), dp(12), dp(12));
        button.setBackground(surface(palette.blueTile, palette.edge, 12));
        button.setImageDrawable(new HomeGlyph("chair", palette.blue, dp(24)));
        button.setContentDescription(label);
        button.setTooltipText(label);
        button.setTag(tag);
        button.setSoundEffectsEnabled(false);
        button.setOnClickListener(ignored -> onClick.run());
        return button;
    }
    /**
     * Rounded fill with an optional 1 dp stroke; stroke 0 means none.
     */
    private GradientDrawable surface(int fill, int stroke, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radius));
        if (stroke != 0) drawable.setStroke(dp(1), stroke);
        return drawable;
    }
    private static final long TAP_GAP_MS = 340;
    /**
     * Thrown tiles ride 11 dp above the finger; sorting tiles rise 5 dp, twice REST_LIFT_DP.
     */
    private static final float DRAG_LIFT_DP = 11f, REST_LIFT_DP = 2.5f;

    /**
     * Lifted copy of a rack tile at its on-screen centre; the pickup copy is reused when it exists
     * so the grip continues smoothly.
     */
    private MovingTile fromRack(Tile tile) {
        if (pickup != null && pickup.tile == tile) return pickup;
        for (RackTile candidate : rackViews) {
            if (candidate.tile != tile) continue;
            PointF visualCenter = boardPoint(candidate, candidate.getWidth() / 2f,
                    candidate.getHeight() / 2f);
            float width = candidate.faceWidth(), height = candidate.faceHeight();
            MovingTile lifted = new MovingTile(tile, 0, candidate,
                    visualCenter.x, visualCenter.y, width, height,
                    tile.rackFlipped ? 180f : 0f);
            lifted.flipped = tile.rackFlipped;
            // Left hand when the tile is on the left half of the board.
            lifted.leftHand = visualCenter.x < board.getWidth() / 2f;
            lifted.gripAt = SystemClock.uptimeMillis();
            return lifted;
        }
        return null;
    }

    /**
     * Tile leaving a seat's rack: top and bottom seats use a wider upright face, side seats a
     * narrower one turned 90°; height is 1.82× width.
     */
    private MovingTile fromSeat(Tile tile, int seat) {
        PointF center = board.seats[seat];
        int display = shownSeat(seat);
        boolean horizontal = display == 0 || display == 2;
        float width = dp(horizontal ? 21 : 15), height = width * 1.82f;
        MovingTile lifted = new MovingTile(tile, seat, null,
                center.x, center.y, width, height, horizontal ? 0f : 90f);
        List<Tile> hand = round.hands.get(seat);
        lifted.leftHand = hand.indexOf(tile) < hand.size() / 2f;
        lifted.gripAt = SystemClock.uptimeMillis();
        return lifted;
    }

    /**
     * Converts a point in a view to board coordinates through screen positions.
     */
    private PointF boardPoint(View view, float localX, float localY) {
        int[] view1 = new int[2], board = new int[2];
        view.getLocationOnScreen(view1);
        this.board.getLocationOnScreen(board);
        return new PointF(view1[0] - board[0] + localX, view1[1] - board[1] + localY);
    }

    private PointF finger(MotionEvent event) {
        int[] board = new int[2];
        this.board.getLocationOnScreen(board);
        return new PointF(event.getRawX() - board[0], event.getRawY() - board[1]);
    }

    /**
     * Whether a rack tile may be picked up: nothing held, no flow, hand not finished, rack reflow
     * done unless it is our turn, and online a seated player with no pending request.
     */
    private boolean canGrab() {
        return !closed && remoteAutomaticSeat < 0 && !flowBusy()
                && !round.finished && held == null
                && (ownTurn() || SystemClock.uptimeMillis() >= rackReflowUntil)
                && (moving == null || moving.player != 0)
                && (remote == null || !remoteWaiting && !awayLocally && remoteSeat >= 0
                        && remotePendingRevision != round.revision
                        && remoteRequestTile == null);
    }

    /**
     * Double tap: same tile, same revision, within 340 ms. The pending tap is cancelled either
     * way.
     */
    private boolean beginRackTap(RackTile tile, long now) {
        long elapsed = now - lastTapAt;
        boolean doubleTap = pendingTap == tile && tapRevision == round.revision
                && elapsed >= 0 && elapsed <= TAP_GAP_MS;
        cancelRackTap();
        return doubleTap;
    }

    /**
     * On our turn a tap on a playable tile plays it; otherwise a double tap flips it and a single
     * tap waits for a second.
     */
    private void completeRackTap(RackTile tile, long now, boolean doubleTap,
            boolean playOnTap) {
        if (playOnTap && tile.getParent() == rack && ownTurn() && tile.allowed) {
            tile.performClick();
        } else if (doubleTap) {
            tile.flip();
            if (selected == tile.tile) { selected = null; refresh(); }
        }
        else { pendingTap = tile; lastTapAt = now; tapRevision = round.revision; }
    }

    private void cancelRackTap() { pendingTap = null; }

    /**
     * Starts a drag; mostly horizontal motion (|dx| ≥ 1.1 |dy|) starts as sorting inside the rack.
     */
    private MovingTile beginDrag(RackTile tile, float dx, float dy, boolean canThrow) {
        if (!canGrab()) return null;
        cancelRackTap();
        MovingTile drag = fromRack(tile.tile);
        if (drag == null) return null;
        drag.sorting = Math.abs(dx) >= Math.abs(dy) * 1.1f;
        drag.canThrow = canThrow;
        drag.originIndex = drag.targetIndex = rackViews.indexOf(tile);
        LinearLayout.LayoutParams gap = (LinearLayout.LayoutParams) tile.getLayoutParams();
        // Slot step is the tile width plus its margins, at least 1 px.
        drag.slotStep = Math.max(1, tile.getWidth() + gap.leftMargin + gap.rightMargin);
        drag.targetX = drag.originX;
        drag.targetY = drag.originY;
        held = drag;
        pickup = null;
        if (selected != null) { selected = null; refresh(); }
        tile.invalidate();
        board.invalidate();
        return drag;
    }

    /**
     * Updates a drag from a touch: switches between sorting and throwing, detects a circle that
     * turns the tile, then sets the target the tile eases toward.
     */
    private void follow(MovingTile drag, MotionEvent event, PointF point) {
        if (held != drag) return;
        // A throw becomes sorting once the finger moves past slop sideways over the rack, unless
        // the tile was turned.
        if (!drag.sorting && !drag.turnedWhileHeld
                && Math.abs(point.x - drag.originX) > touchSlop
                && rackDropIndex(drag, point) >= 0) {
            drag.sorting = true;
        }
        // Sorting becomes a throw once the finger is in the play space and 20 dp above the tile's
        // start.
        if (drag.sorting && drag.canThrow && board.playSpace().contains(point.x, point.y)
                && drag.originY - point.y >= dp(20)) {
            drag.sorting = false;
            shiftRack(drag, drag.originIndex);
            board.invalidate();
        }
        long now = SystemClock.uptimeMillis();
        boolean circleTurn = turnedFingerCircle(drag, event, point);
        if (circleTurn) {
            drag.flipped = !drag.flipped;
            drag.turnedWhileHeld = true;
            drag.movedAfterTurn = false;
            drag.turnX = point.x;
            drag.turnY = point.y;
            if (drag.sorting) {
                drag.sorting = false;
                shiftRack(drag, drag.originIndex);
            }
            // Turning a tile that fits both ends toggles which end it prefers.
            if (!round.longana && drag.canThrow && round.ends(drag.tile) == 3) {
                int current = drag.preferredEnd >= 0 ? drag.preferredEnd
                        : board.nearestGhost(drag.tile, point.x, point.y);
                drag.preferredEnd = current == 1 ? 0 : 1;
            }
        } else if (drag.turnedWhileHeld && event.getActionMasked() == MotionEvent.ACTION_MOVE
                && Math.hypot(point.x - drag.turnX, point.y - drag.turnY) >= dp(10)) {
            drag.movedAfterTurn = true;
        }
        // Sorting clamps the tile between the first and last slots and picks the nearest slot.
        if (drag.sorting) {
            int last = rackViews.size() - 1;
            float leftmost = drag.slotX(0);
            drag.targetX = Math.max(leftmost, Math.min(drag.slotX(last), point.x));
            drag.targetY = drag.originY - dp(REST_LIFT_DP * 2);
            drag.targetIndex = Math.max(0, Math.min(last,
                    Math.round((drag.targetX - leftmost) / drag.slotStep)));
        } else {
            drag.targetX = point.x;
            drag.targetY = point.y - dp(DRAG_LIFT_DP);
        }
        updateHeld(drag, now);
        motionLayer.invalidate();
    }

    /**
     * Feeds historical and current points to the circle detector; returns true if an odd number of
     * circles completed.
     */
    private boolean turnedFingerCircle(MovingTile drag, MotionEvent event, PointF point) {
        float offsetX = point.x - event.getX();
        float offsetY = point.y - event.getY();
        boolean completed = false;
        float minimumClockwiseStep = dp(1);
        for (int p = 0; p < event.getHistorySize(); p++) {
            if (drag.circle.sample(event.getHistoricalX(p) + offsetX,
                    event.getHistoricalY(p) + offsetY,
                    event.getHistoricalEventTime(p), minimumClockwiseStep)) {
                completed = !completed;
            }
        }
        if (drag.circle.sample(point.x, point.y, event.getEventTime(), minimumClockwiseStep)) {
            completed = !completed;
        }
        return completed;
    }

    /**
     * Advances a held tile one frame. Returns true while it is still animating, so MotionLayer
     * keeps drawing.
     */
    private boolean updateHeld(MovingTile drag, long now) {
        if (held != drag || rackFlight != null) return false;
        long elapsed = now - drag.gripAt;
        elapsed = Math.max(0, elapsed);
        boolean animated = ValueAnimator.areAnimatorsEnabled();
        if (!animated) drag.armAlpha = 0f;
        drag.grip = animated ? gripAmount(elapsed) : 1f;

        // A tile thrown toward the board waits for the grip before it lifts.
        long releaseDelay = drag.sorting ? 0 : 95;
        if (animated && elapsed < releaseDelay) return true;

        revealLift(drag);
        // Lift progress: 0 at the grip delay, 1 after 42 ms more.
        float carried = animated
                ? smooth((elapsed - releaseDelay) / 42f)
                : 1f;
        drag.x = mix(drag.originX, drag.targetX, carried);
        drag.y = mix(drag.originY, drag.targetY, carried);
        if (drag.sorting) {
            shiftRack(drag, drag.targetIndex);
            return carried < 1f;
        }

        // Tilt up to ±20°, 0.13° per pixel moved sideways: 100 px to the right gives 13°.
        float desired = (drag.flipped ? 180f : 0f) +
                Math.max(-20f, Math.min(20f, (drag.x - drag.originX) * .13f));
        int hover = drag.canThrow
                ? board.hoverGhost(drag.tile, drag.x, drag.y, drag.preferredEnd)
                : -1;
        if (drag.highlightedEnd != hover) {
            drag.highlightedEnd = hover;
            board.invalidate();
        }
        // Near a ghost the angle blends toward the ghost's, fully on the ghost and not at all from
        // 100 dp away.
        Landing guide = hover < 0 ? null : board.ghosts[hover];
        if (guide != null) {
            float close = 1f - Math.min(1f,
                    (float) Math.hypot(drag.x - guide.x, drag.y - guide.y) / dp(100));
            desired += shortTurn(desired, guide.angle) * smooth(close);
        }
        float error = shortTurn(drag.angle, desired);
        // Ease toward the wanted angle; snap once the remaining turn is small.
        drag.angle += animated && Math.abs(error) > .8f ? error * .28f : error;
        sendRemoteGesture(drag, true);
        return animated && (carried < 1f || Math.abs(error) > .8f);
    }

    private void revealLift(MovingTile drag) {
        if (drag.lifted) return;
        drag.lifted = true;
        if (drag.rack != null) drag.rack.invalidate();
        board.invalidate();
    }

    /**
     * Smoothstep clamped to 0..1: 0.25 gives 0.15625 and 0.5 gives 0.5.
     */
    private static float smooth(float value) {
        float x = Math.max(0f, Math.min(1f, value));
        return x * x * (3f - 2f * x);
    }

    // The grip rises from none to full between about 40ms and 95ms after the grab.
    private static float gripAmount(long elapsed) {
        // Example: 67.45 ms gives input 0.5 and grip 0.5.
        return smooth((elapsed - 39.9f) / 55.1f);
    }

    /**
     * Ends a drag: inside the rack it reorders; otherwise it picks an end from the drop point or a
     * flick and launches, or flies back.
     */
    private void release(MovingTile drag, PointF point, boolean allowThrowFlick) {
        if (held != drag) return;
        sendRemoteGesture(drag, false);
        int sortIndex = rackDropIndex(drag, point);
        if (drag.sorting || sortIndex >= 0) {
            returnTile(drag, sortIndex < 0 ? drag.targetIndex : sortIndex, false);
            return;
        }
        int originTaps = round.ends(drag.tile);
        // A tile turned while held only counts if it moved again after the turn.
        int accepted = drag.canThrow && ownTurn()
                ? (drag.turnedWhileHeld
                        ? (drag.movedAfterTurn ? board.dropEnd(drag.tile, point.x, point.y) : -1)
                        : board.dropEnd(drag.tile, point.x, point.y))
                : -1;
        if (accepted == -1 && drag.canThrow && ownTurn() && !drag.turnedWhileHeld && allowThrowFlick) {
            accepted = board.flickEnd(drag.tile, point.x, point.y);
        }
        // A drop between two open ends goes to the end picked while turning,
        // or to the single end a tap would use.
        if (!round.longana && accepted == 2 && originTaps == 3) {
            accepted = drag.preferredEnd >= 0 ? drag.preferredEnd
                    : (round.tapEnds(drag.tile) == 1 ? 0 : accepted);
        }
        if (accepted < 0 || (!round.longana && accepted >= 2)) {
            // Back to the rack; an undecided drop between both ends opens the end chooser.
            returnTile(drag, drag.originIndex,
                    !round.longana && accepted == 2);
            return;
        }
        launch(drag, accepted);
    }

    /**
     * Rack slot under the point, with the rack area widened 24 dp sideways and 36 dp vertically;
     * -1 outside.
     */
    private int rackDropIndex(MovingTile drag, PointF point) {
        int[] rackWindow = new int[2], original = new int[2];
        rack.getLocationOnScreen(rackWindow);
        board.getLocationOnScreen(original);
        float left = rackWindow[0] - original[0];
        float top = rackWindow[1] - original[1];
        boolean inside = point.x >= left - dp(24) &&
                point.x <= left + rack.getWidth() + dp(24) &&
                point.y >= top - dp(36) && point.y <= top + rack.getHeight() + dp(36);
        return inside ? rackTarget(point.x, drag.slotX(0), drag.slotStep,
                rackViews.size()) : -1;
    }

    /**
     * Example: leftmost 100, step 30, x 166 gives round(2.2) = 2; results clamp to 0..count−1, and
     * invalid input gives -1.
     */
    static int rackTarget(float x, float leftmost, float step, int count) {
        if (count < 1 || step <= 0) return -1;
        return Math.max(0, Math.min(count - 1,
                Math.round((x - leftmost) / step)));
    }

    /**
     * Opens a gap at the target. Example: origin 2, target 4: tiles 3 and 4 shift one step left;
     * origin 4, target 1: tiles 1–3 shift right.
     */
    private void shiftRack(MovingTile drag, int targetIndex) {
        for (int index = 0; index < rackViews.size(); index++) {
            RackTile view = rackViews.get(index);
            if (view != drag.rack) {
                view.shiftTo(index > drag.originIndex && index <= targetIndex
                        ? -drag.slotStep
                        : (index >= targetIndex && index < drag.originIndex
                                ? drag.slotStep : 0));
            }
        }
    }

    /**
     * Commits a sort: moves the tile in hand and rackViews, animates the tiles between, and moves
     * the view while keeping its focus.
     */
    private void applyRackOrder(MovingTile drag, int targetIndex) {
        int oldView = rackViews.indexOf(drag.rack);
        List<Tile> hand = round.hands.get(0);
        int oldHandIndex = hand.indexOf(drag.tile);
        if (oldView < 0 || oldHandIndex < 0 || targetIndex < 0 ||
                targetIndex >= hand.size() || targetIndex == oldView) return;

        hand.add(targetIndex, hand.remove(oldHandIndex));
        for (int index = Math.min(oldView, targetIndex); index <= Math.max(oldView, targetIndex); index++) {
            RackTile view = rackViews.get(index);
            if (view != drag.rack) view.captureReflow();
        }
        rackViews.add(targetIndex, rackViews.remove(oldView));
        boolean hadFocus = drag.rack.hasFocus();
        LinearLayout.LayoutParams gap = (LinearLayout.LayoutParams) drag.rack.getLayoutParams();
        rack.removeView(drag.rack);
        rack.addView(drag.rack, targetIndex, gap);
        if (hadFocus) drag.rack.requestFocus();
    }

    /**
     * Checks the play is still legal for the tile's owner and end, then sends it online or
     * animates it locally.
     */
    private void launch(MovingTile tile, int end) {
        if (tile == null || closed || end < 0 || end > (round.longana ? 4 : 1)
                || flight != null || round.finished
                || tile.player != round.turn
                || !round.hands.get(tile.player).contains(tile.tile)
                || (round.ends(tile.tile) & (1 << end)) == 0) return;
        if (remote != null) { submitRemotePlay(tile, end); return; }
        Landing projectedLanding = board.plannedLanding(tile.tile, end);
        if (held == tile) held = null;
        selected = null;
        tile.energetic = projectedRepeatedPass(tile, end);
        if (projectedLanding == null || tile.width <= 0 || tile.height <= 0) {
            // Nothing to animate toward: play the tile at once.
            if (audible()) sound.throwTile();
            clearMotion();
            if (tile.rack != null) tile.rack.invalidate();
            if (round.play(tile.tile, end)) {
                publicPassEnds[tile.player] = -1;
                collectLocalHand();
                if (audible()) sound.placeTile();
            }
            refresh();
            return;
        }
        animate(tile, projectedLanding, end);
    }

    /**
     * Remembers the ends a seat passed on; before the opening there is nothing to remember.
     */
    private void recordPublicPass(int player) {
        if (round.opening != null) publicPassEnds[player] = endPair(round.lowEnd, round.highEnd);
    }

    /**
     * Whether this play leaves the next seat facing the same two open ends it
     * already passed on.
     */
    private boolean projectedRepeatedPass(MovingTile tile, int end) {
        if (round.opening == null || round.hands.get(tile.player).size() <= 1) return false;
        // Example: ends 3 and 5 and tile 5–2 on the tail give ends 3 and 2; if seat (player + 1) %
        // 4 last passed on 2 and 3, the play is energetic.
        return repeatedPass((tile.player + 1) % 4,
                end == 0 ? tile.tile.other(round.lowEnd) : round.lowEnd,
                end == 1 ? tile.tile.other(round.highEnd) : round.highEnd);
    }

    private boolean repeatedPass(int player, int nextLow, int nextHigh) {
        return player >= 0 && publicPassEnds[player] == endPair(nextLow, nextHigh);
    }

    /**
     * Order-free pair key: (5, 2) and (2, 5) both give 25.
     */
    private static int endPair(int low, int high) {
        return Math.min(low, high) * 10 + Math.max(low, high);
    }

    /**
     * Flies a held tile back to a slot; on end it stores the flip, reorders the hand and may open
     * the end chooser.
     */
    private void returnTile(MovingTile tile, int targetIndex, boolean chooseEnd) {
        if (closed || held != tile || rackFlight != null) return;
        sendRemoteGesture(tile, false);
        shiftRack(tile, targetIndex);
        Landing rest = new Landing(tile.slotX(targetIndex), tile.originY,
                tile.startWidth, tile.startHeight, tile.flipped ? 180f : 0f);
        rackFlight = animation(tile, rest, false);
        rackFlight.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator done) {
                if (rackFlight != done) return;
                rackFlight = null;
                if (!closed && !round.finished) {
                    tile.tile.rackFlipped = tile.flipped;
                    tile.rack.update(tile.rack.allowed, tile.rack.chosen);
                    applyRackOrder(tile, targetIndex);
                }
                clearRackMotion();
                if (chooseEnd && ownTurn() && Integer.bitCount(round.tapEnds(tile.tile)) > 1) {
                    selected = tile.tile;
                }
                refresh();
            }
        });
        rackFlight.start();
    }

    /**
     * Practice placement: the tile flies, and when the flight ends the play is applied to Round.
     */
    private void animate(MovingTile tile, Landing destination, int end) {
        moving = tile;
        if (tile.rack != null) tile.rack.invalidate();
        flight = animation(tile, destination, true);
        flight.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator done) {
                if (flight != done) return;
                clearMotion();
                if (closed) return;
                if (round.play(tile.tile, end)) {
                    publicPassEnds[tile.player] = -1;
                    collectLocalHand();
                    if (audible()) sound.placeTile();
                }
                refresh();
            }
        });
        tile.requestedEnd = end;
        board.invalidate();
        flight.start();
    }

    /**
     * Round state. Practice games use its rules directly; online games mirror the server, with
     * legal ends taken from remoteEnds.
     */
    static final class Round {
        final java.util.ArrayList<java.util.ArrayList<Tile>> hands =
                new java.util.ArrayList<>(4);
        final java.util.ArrayList<java.util.Set<Tile>> reserved =
                new java.util.ArrayList<>(4);
        /**
         * Legal end mask per tileKey for online hands.
         */
        final Map<Integer, Integer> remoteEnds = new HashMap<>();
        final java.util.ArrayList<Tile> head = new java.util.ArrayList<>();
        final java.util.ArrayList<Tile> tail = new java.util.ArrayList<>();
        Tile opening;
        /**
         * Tile that must open a practice hand.
         */
        Tile starter;
        int lowEnd;
        int highEnd;
        boolean longana;
        boolean rescue;
        boolean blocked;
        int turn;
        int winner;
        int passes;
        boolean finished;
        boolean remote;
        boolean remoteCanPass;
        long revision;
        String lastMove = "";

        /**
         * Online setup: four empty hands, no turn and revision -1.
         */
        void prepareRemote() {
            remote = true;
            turn = -1;
            revision = -1;
            for (int i = 0; i < 4; i++) {
                hands.add(new java.util.ArrayList<>());
                reserved.add(new java.util.HashSet<>());
            }
        }

        /**
         * Deals a double-nine practice set: 55 tiles shuffled, ten to each of four seats, the last
         * 15 staying out of play. The starter has the highest score, pips plus 20 for a double,
         * and its owner leads. Example: 9–9 scores 38, and any double beats every non-double.
         */
        void deal(Random random) {
            revision++;
            java.util.ArrayList<Tile> all = new java.util.ArrayList<>(55);
            for (int first = 0; first <= 9; first++) {
                for (int second = first; second <= 9; second++) {
                    all.add(new Tile(first, second));
                }
            }
            Collections.shuffle(all, random);
            hands.clear();
            reserved.clear();
            head.clear();
            tail.clear();
            starter = null;
            opening = null;
            passes = 0;
            lowEnd = highEnd = 0;
            winner = -1;
            rescue = blocked = finished = false;
            lastMove = "";
            int bestValue = -1;
            for (int player = 0; player < 4; player++) {
                java.util.ArrayList<Tile> hand = new java.util.ArrayList<>(10);
                for (int index = player; index < 40; index += 4) {
                    Tile tile = all.get(index);
                    hand.add(tile);
                    int value = (tile.isDouble() ? 20 : 0) + tile.pips();
                    if (value > bestValue) {
                        bestValue = value;
                        starter = tile;
                        turn = player;
                    }
                }
                // Hands sort by first pip then second; deal builds tiles with first ≤ second.
                hand.sort(Comparator.comparingInt(tile -> tile.first * 10 + tile.second));
                hands.add(hand);
                reserved.add(new java.util.HashSet<>());
            }
        }

        /**
         * Legal ends as a mask, bit 0 head and bit 1 tail. Online only on our turn, from the
         * server.
         */
        int ends(Tile tile) {
            if (remote) {
                return turn == 0 && !finished ? remoteEnds.getOrDefault(key(tile), 0) : 0;
            }
            if (finished) return 0;
            return matchingEnds(tile);
        }

        /**
         * When both ends show the same pip, a both-ends tile taps to the head.
         */
        int tapEnds(Tile tile) {
            int ends = ends(tile);
            return !longana && ends == 3 && lowEnd == highEnd ? 1 : ends;
        }

        private int matchingEnds(Tile tile) {
            // Before the opening only the starter is legal, at the head.
            if (opening == null) return tile == starter ? 1 : 0;
            return (tile.has(lowEnd) ? 1 : 0) | (tile.has(highEnd) ? 2 : 0);
        }

        boolean canPlay() {
            if (finished || turn < 0 || remote && turn != 0) return false;
            for (Tile tile : hands.get(turn)) {
                if (ends(tile) != 0) return true;
            }
            return false;
        }

        /**
         * Applies a practice play. Board tiles are stored facing outward: with ends 3 and 5, 5–2
         * on the tail is stored as 5–2 and the high end becomes 2.
         */
        boolean play(Tile tile, int end) {
            if (finished || end < 0 || end > 1 ||
                    (ends(tile) & (1 << end)) == 0 ||
                    !hands.get(turn).remove(tile)) return false;
            revision++;
            if (opening == null) {
                opening = tile;
                lowEnd = tile.first;
                highEnd = tile.second;
            } else if (end == 0) {
                int leftPreviousEnd = lowEnd;
                int outsidePips = tile.other(leftPreviousEnd);
                head.add(new Tile(leftPreviousEnd, outsidePips));
                lowEnd = outsidePips;
            } else {
                int previousEnd = highEnd;
                int outsidePips = tile.other(previousEnd);
                tail.add(new Tile(previousEnd, outsidePips));
                highEnd = outsidePips;
            }
            lastMove = (turn == 0 ? "Jugaste " : NAMES[turn] + " jugó ") +
                    tile.first + "–" + tile.second;
            passes = 0;
            if (hands.get(turn).isEmpty()) {
                winner = turn;
                finished = true;
            } else {
                // Turn order runs 0, 3, 2, 1.
                turn = (turn + 3) % 4;
            }
            return true;
        }

        boolean canPass() {
            if (remote) return !finished && turn == 0 && remoteCanPass && !canPlay();
            return !finished && opening != null && !canPlay();
        }

        /**
         * Four passes in a row close the hand as blocked.
         */
        boolean pass() {
            if (!canPass()) return false;
            revision++;
            lastMove = turn == 0 ? "Pasaste" : NAMES[turn] + " pasó";
            passes++;
            if (passes < 4) {
                turn = (turn + 3) % 4;
            } else {
                closeBlocked();
            }
            return true;
        }

        /** Ends a blocked hand: the pair with fewer pips left wins, equal pips is a draw. */
        private void closeBlocked() {
            finished = true;
            blocked = true;
            rescue = false;
            int[] score = new int[2];
            for (int player = 0; player < 4; player++) {
                for (Tile tile : hands.get(player)) {
                    // Seats 0 and 2 form team 0, seats 1 and 3 team 1.
                    score[player % 2] += tile.pips();
                }
            }
            winner = score[0] == score[1] ? -1 : score[0] < score[1] ? 0 : 1;
        }

        int count() {
            return opening == null ? 0 : head.size() + 1 + tail.size();
        }

        String result() {
            if (blocked) return winner < 0 ? "Mano cerrada · Empate" :
                    winner == 0 ? "Mano cerrada · Gana tu pareja" :
                            "Mano cerrada · Gana la otra pareja";
            return winner == 0 ? "Ganaste la mano" : winner == 2 ? "Luna cerró · Gana tu pareja" : NAMES[winner] + " cerró la mano";
        }
    }

    /**
     * Animator for a flight to a landing. Arc flights go to the board with a lift; others return
     * to the rack and may first finish the grip. Position, size, angle and arm fade update each
     * frame.
     */
    private ValueAnimator animation(MovingTile moving, Landing landing, boolean arc) {
        float startX = moving.x;
        float startY = moving.y;
        float startWidth = moving.width;
        float startHeight = moving.height;
        float startAngle = moving.angle;
        moving.destination = landing;
        long heldFor = Math.max(0L, SystemClock.uptimeMillis() - moving.gripAt);
        // A rack return of a tile not yet lifted first waits out the rest of the 95 ms grip.
        long remainingRelease = arc || moving.lifted ? 0 : Math.max(0, 95 - heldFor);
        int baseDuration = moving.previewPlacement ? 108 : 128;
        int flightDuration = arc ? baseDuration : moving.sorting ? 112 : 168;
        if (arc) {
            revealLift(moving);
            moving.grip = 1f;
            moving.armAlpha = 1f;
        }
        ValueAnimator animator = ValueAnimator.ofFloat(0f,
                flightDuration + remainingRelease);
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(flightDuration + remainingRelease);
        animator.addUpdateListener(update -> {
            float raw = (Float) update.getAnimatedValue();
            if (!arc) moving.grip = gripAmount(heldFor + (long) raw);
            if (raw < remainingRelease) {
                motionLayer.invalidate();
                return;
            }
            revealLift(moving);
            if (arc && !moving.throwSoundStarted) {
                moving.throwSoundStarted = true;
                if (audible()) sound.throwTile();
            }
            float progress = Math.min(1f,
                    (raw - remainingRelease) / flightDuration);
            float eased = arc ? DominoChainMotion.flightProgress(progress)
                    : smooth(progress);
            // The lift peaks halfway: 6 dp, or 10 dp for energetic plays.
            float arcHeight = (float) Math.sin(progress * Math.PI);
            moving.x = mix(startX, moving.destination.x, eased);
            moving.y = mix(startY, moving.destination.y, eased) -
                    (arc ? arcHeight * dp(moving.energetic ? 10f : 6f)
                            : 0f);
            moving.width = mix(startWidth, moving.destination.width, eased);
            moving.height = mix(startHeight, moving.destination.height, eased);
            moving.angle = startAngle + (arc
                    ? DominoChainMotion.placementTurn(
                    key(moving.tile), startAngle, moving.destination.angle)
                    : shortTurn(startAngle, moving.destination.angle)) *
                    (arc ? DominoChainMotion.flightRotation(progress) : eased);
            // The arm fades over the last 44 % of a throw, or from 22 % of a return.
            moving.armAlpha = 1f - (arc
                    ? smooth((progress - .56f) / .44f)
                    : smooth((progress - .22f) / .78f));
            motionLayer.invalidate();
        });
        return animator;
    }

    /**
     * Drops every rack interaction: pending tap, return animation, held and touched tiles, pickup
     * and neighbour shifts.
     */
    private void clearRackMotion() {
        cancelRackTap();
        ValueAnimator previousFlight = rackFlight;
        rackFlight = null;
        if (previousFlight != null && previousFlight.isRunning()) {
            previousFlight.cancel();
        }
        RackTile affectedRack = held == null ? null : held.rack;
        if (!closed && held != null) sendRemoteGesture(held, false);
        held = null;
        if (touchingRack != null) touchingRack.setPressed(false);
        touchingRack = null;
        pickup = null;
        for (RackTile tile : rackViews) tile.resetShift();
        if (affectedRack != null) affectedRack.invalidate();
        board.invalidate();
        motionLayer.invalidate();
    }

    private void clearMotion() {
        ValueAnimator previous = flight;
        flight = null;
        if (previous != null && previous.isRunning()) previous.cancel();
        RackTile old = moving == null ? null : moving.rack;
        moving = null;
        if (old != null) old.invalidate();
        motionLayer.invalidate();
    }

    private boolean placementInFlight() {
        return flight != null || !remotePlacements.isEmpty();
    }

    /**
     * Copies the list first because cancelling fires end listeners that remove entries.
     */
    private void clearRemotePlacements() {
        java.util.ArrayList<RemotePlacement> old =
                new java.util.ArrayList<>(remotePlacements);
        remotePlacements.clear();
        for (RemotePlacement placement : old) placement.motion.cancel();
        motionLayer.invalidate();
    }

    private static int[] keysInOrder(List<Tile> tiles) {
        int size = tiles.size();
        int[] keys = new int[size];
        for (int index = 0; index < size; index++) {
            keys[index] = key(tiles.get(index));
        }
        return keys;
    }

    /** Two-digit key of a tile: first pips as tens, second pips as units. */
    private static int key(Tile tile) {
        // Unlike tileKey this keeps orientation: 2–6 is 26, 6–2 is 62.
        return tile.first * 10 + tile.second;
    }

    /**
     * Inverse of key: 37 becomes 3–7.
     */
    private static Tile fromKey(int key) {
        return new Tile(key / 10, key % 10);
    }

    /**
     * Draws a tile centred at (x, y) and rotated by angle: shadow, gradient face, outline, centre
     * divider and pips; faceDown draws only the back.
     */
    static void drawTile(Canvas canvas, Paint paint, float x, float y, float width, float height, float angle,
            Tile tile, int outline, boolean faceDown) {
        int save = canvas.save();
        canvas.translate(x, y);
        canvas.rotate(angle);
        if (faceDown) {
            DominoTileBack.draw(canvas, paint, width, height);
            canvas.restoreToCount(save);
            return;
        }
        float radius = Math.min(width, height) * .13f;
        float halfHeight = height / 2f;
        RectF face = new RectF(-width / 2f, -height / 2f, width / 2f, halfHeight);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x690b1b0e);
        float shadowOffset = .08f * width;
        canvas.drawRoundRect(face.left, face.top + shadowOffset, face.right, face.bottom + shadowOffset,
                radius, radius, paint);
        paint.setColor(0xffffffff);
        // The playable outline colour also switches the face gradient.
        boolean accented = outline == 0xff66e095;
        paint.setShader(new LinearGradient(0f, face.top, 0f, face.bottom,
                accented ? 0xfff5ffe7 : 0xfffff7e7,
                accented ? 0xffc5e2ac : 0xffe2cbaa, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(face, radius, radius, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        float strokeWidth;
        if (accented) {
            strokeWidth = Math.max(1.5f, .076f * width);
        } else if (outline == 0) {
            strokeWidth = Math.max(.6f, .034f * width);
        } else {
            strokeWidth = Math.max(1f, .057f * width);
        }
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(outline == 0 ? 0xffa78861 : outline);
        canvas.drawRoundRect(face, radius, radius, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xff937957);
        paint.setStrokeWidth(Math.max(.7f, .028f * width));
        float dividerInset = .1f * width;
        canvas.drawLine(face.left + dividerInset, 0f, face.right - dividerInset, 0f, paint);
        drawPips(canvas, paint, tile.first, -height / 4f, Math.min(width, halfHeight));
        drawPips(canvas, paint, tile.second, height / 4f, Math.min(width, halfHeight));
        canvas.restoreToCount(save);
    }

    /**
     * Each set bit in PIPS marks a cell of a 3×3 grid; cell n sits at column n % 3 and row n / 3
     * around the half's centre.
     */
    private static void drawPips(Canvas canvas, Paint paint, int pips, float centerY, float size) {
        paint.setColor(0xff30271e);
        for (int cell = 0; cell < 9; cell++) {
            if ((PIPS[pips] & 1 << cell) != 0) {
                canvas.drawCircle((cell % 3 - 1) * size * .27f, (cell / 3 - 1) * size * .26f + centerY,
                        Math.max(.65f, (pips >= 7 ? .072f : .083f) * size), paint);
            }
        }
    }

    private static final class SeatLabel {
        final RectF bounds;
        final String headline;
        final String amount;
        final String time;
        final float nameY;
        final float amountY;
        final float timeY;
        final float textSize;
        final float amountSize;

        SeatLabel(RectF bounds, String headline, String amount, String time, float nameY, float amountY,
                float timeY, float textSize, float amountSize) {
            this.bounds = bounds;
            this.headline = headline;
            this.amount = amount;
            this.time = time;
            this.nameY = nameY;
            this.amountY = amountY;
            this.timeY = timeY;
            this.textSize = textSize;
            this.amountSize = amountSize;
        }
    }

    /**
     * Draws the turn ring around the seat on turn: around ownName for us, around the rack
     * otherwise. The lit part shrinks with the time left and redraws about every 33 ms.
     */
    private final class TurnLayer extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path track = new Path();
        private final Path remaining = new Path();
        private final PathMeasure measure = new PathMeasure();
        private final RectF bounds = new RectF();
        private final Rect ownNameBounds = new Rect();

        TurnLayer() {
            super(activity);
            setTag("domino.turn.ring");
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int current = round.turn;
            if (closed || round.finished || flowBusy() || current < 0 ||
                    board.felt.isEmpty() ||
                    turnDuration <= 0) return;
            long now = SystemClock.elapsedRealtime();
            boolean reserve = remote != null && usingTurnReserve(now);
            long remainingMillis = reserve
                    ? turnDeadline - now
                    : (regularTurnDeadline > 0 ? regularTurnDeadline : turnDeadline) - now;
            float radius = dp(6f);
            if (current == 0) {
                ownName.getDrawingRect(ownNameBounds);
                table.offsetDescendantRectToMyCoords(ownName, ownNameBounds);
                bounds.set(ownNameBounds);
                bounds.inset(-dp(3f), dp(2f));
                if (bounds.isEmpty()) return;
                radius = bounds.height() / 2f;
            } else {
                board.rackBounds(current, bounds);
                bounds.inset(-dp(2f), -dp(2f));
            }
            track.rewind();
            track.addRoundRect(bounds, radius, radius, Path.Direction.CW);
            paint.setColor(0x708df2ad);
            paint.setStrokeWidth(dp(1f));
            canvas.drawPath(track, paint);
            if (remainingMillis > 0) {
                measure.setPath(track, true);
                remaining.rewind();
                // Reserve time uses TurnReserve's fraction; regular time uses the share of
                // turnDuration left.
                float fraction = reserve
                        ? TurnReserve.fraction(remainingMillis)
                        : Math.min(1f, (float) remainingMillis / turnDuration);
                measure.getSegment(0f, measure.getLength() * fraction, remaining, true);
                // Reserve in its own colour; under 20 % of the turn in gold.
                paint.setColor(reserve ? 0xff65dbf5 : fraction < .2f ? 0xfff3c36e : 0xff66e095);
                paint.setStrokeWidth(dp(2f));
                canvas.drawPath(remaining, paint);
                postInvalidateDelayed(33);
            }
        }
    }

    /**
     * Linear blend: mix(10, 20, 0.25) is 12.5.
     */
    private static float mix(float first, float second, float progress) {
        return first + (second - first) * progress;
    }

    /** Signed rotation from one angle to another along the shorter way, in degrees. */
    private static float shortTurn(float from, float to) {
        // Example: from 350 to 10 gives (−340 + 900) % 360 − 180 = 20.
        return ((to - from + 900f) % 360f) - 180f;
    }

    /**
     * View for one tile in our rack. Handles taps, drags, flips and reflow, and draws the tile
     * unless a lifted copy is drawn elsewhere.
     */
    private final class RackTile extends View {
        final Tile tile; final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private boolean allowed, chosen, reserved;
        private float downX, downY, neighborShift, flipAngle, oldCenterX, oldFaceWidth, oldFaceHeight;
        private ValueAnimator flipMotion;
        private boolean reflowPending;
        private long downAt, downRevision; private boolean tracking, doubleTap, throwOnTouch; private MovingTile drag;
        RackTile(Tile tile) { super(activity); this.tile = tile; setTag("domino.hand."+tile.first+"-"+tile.second);
            setFocusable(true);
            setSoundEffectsEnabled(false); setOnClickListener(v -> chooseTile(tile));
            addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> applyReflow()); }
        /**
         * Applies playable and selected state and the accessibility text, which names the visible
         * pip first.
         */
        void update(boolean enabled, boolean selected) {
            allowed = enabled; chosen = selected; reserved = round.reserved.get(0).contains(tile); setEnabled(!round.finished);
            setClickable(enabled); setSelected(selected);
            int visible = tile.rackFlipped ? tile.second : tile.first, hidden = tile.rackFlipped ? tile.first : tile.second;
            setContentDescription("Ficha " + visible + " y " + hidden + (reserved ? ", reservada" : "") +
                    (selected ? ", seleccionada" : enabled ? ", disponible para jugar" : ""));
            invalidate();
        }
        /**
         * Records the on-screen centre and size before a layout change; returns false when
         * animation is off or the view is unsized.
         */
        boolean captureReflow() {
            if (!ValueAnimator.areAnimatorsEnabled() || faceWidth() <= 0 || faceHeight() <= 0) return false;
            animate().cancel();
            oldCenterX = getLeft() + getWidth()/2f + getTranslationX();
            oldFaceWidth = faceWidth() * getScaleX(); oldFaceHeight = faceHeight() * getScaleY();
            reflowPending = true; return true;
        }
        private void applyReflow() {
            if (!reflowPending) return; reflowPending = false;
            if (faceWidth() <= 0 || faceHeight() <= 0) return;
            // Start from the captured position and size, then settle into the new layout.
            setTranslationX(oldCenterX - getLeft() - getWidth()/2f);
            setScaleX(oldFaceWidth / faceWidth()); setScaleY(oldFaceHeight / faceHeight());
            animate().translationX(0).scaleX(1).scaleY(1).setInterpolator(DominoPreview::smooth)
                    .setDuration(164).start();
        }
        /**
         * Slides sideways to open a gap for a sorted tile, over 78 ms.
         */
        void shiftTo(float offset) {
            if (neighborShift == offset) return; neighborShift = offset;
            if (ValueAnimator.areAnimatorsEnabled()) animate().translationX(offset)
                    .setInterpolator(DominoPreview::smooth).setDuration(78).start();
            else setTranslationX(offset);
        }
        void resetShift() {
            if (neighborShift == 0f) return; neighborShift = 0f; animate().cancel(); setTranslationX(0f);
        }
        /**
         * Flips the tile 180° over 270 ms. rackFlipped changes at once, so logic sees the new side
         * while the drawing turns.
         */
        void flip() {
            if (!canGrab() || getParent() != rack) return;
            if (flipMotion != null) flipMotion.cancel();
            float from = tile.rackFlipped ? 180f : 0f;
            tile.rackFlipped = !tile.rackFlipped;
            ValueAnimator motion = ValueAnimator.ofFloat(from, 180f + from);
            flipMotion = motion; flipAngle = from;
            motion.setInterpolator(DominoPreview::smooth); motion.setDuration(270);
            motion.addUpdateListener(animation -> {
                flipAngle = (Float) animation.getAnimatedValue(); invalidate(); });
            // Only the animator that currently owns the flip clears the field when it ends.
            motion.addListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator animation) {
                    if (flipMotion == animation) { flipMotion = null; invalidate(); }
                }
            }); motion.start();
            update(allowed, chosen);
        }
        @Override protected void onDetachedFromWindow() {
            if (flipMotion != null) flipMotion.cancel(); super.onDetachedFromWindow();
        }
        /**
         * Face width is the view width minus 1 dp; height is 1.87× that, limited to view height
         * minus 4 dp.
         */
        float faceWidth() { return Math.max(0, getWidth() - dp(1)); }
        float faceHeight() { return Math.min(getHeight() - dp(4), faceWidth() * 1.87f); }
        @Override protected void onDraw(Canvas canvas) {
            // A lifted moving copy of this tile is drawn elsewhere; hide the original meanwhile.
            if (moving!=null && moving.rack==this && moving.lifted ||
                    held!=null && held.rack==this && held.lifted ||
                    remoteRequestTile!=null && remoteRequestTile.rack==this &&
                            remoteRequestTile.lifted) return;
            float width = faceWidth(), height = faceHeight();
            if (width <= 0 || height <= 0) return;
            boolean active = chosen || (allowed && isPressed());
            float angle = flipMotion == null ? (tile.rackFlipped ? 180f : 0f) : flipAngle;
            if (flipMotion != null) {
                // Shrink the face so the rotated tile still fits inside the view.
                double radians = Math.toRadians(angle);
                // Example: at 90° with width 30 and height 56 the fit is 30 / 56.
                float fit = Math.min(1f, width / (float) (Math.abs(width * Math.cos(radians)) +
                        Math.abs(height * Math.sin(radians))));
                width *= fit;
                height *= fit;
            }
            drawTile(canvas, paint, getWidth() / 2f, getHeight() / 2f - (active ? dp(3) : 0),
                    width, height, angle, tile, active ? 0xfff3c36e
                    : allowed ? 0xff66e095 : reserved ? 0xffcfa566 : 0, false);
        }
        /**
         * Touch: down prepares a pickup and a tap; moving past slop starts a drag; up taps,
         * releases a drag or throws; cancel or a second finger returns the tile.
         */
        @Override public boolean onTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                if (!canGrab() || touchingRack != null) return false;
                touchingRack = this;
                pickup = fromRack(tile);
                motionLayer.invalidate();
                board.clearTapPair();
                downX = event.getRawX(); downY = event.getRawY();
                downAt = event.getEventTime(); downRevision = round.revision;
                doubleTap = beginRackTap(this, downAt); tracking = true;
                // Pressed state shows only for a tile we can play now.
                throwOnTouch = allowed && ownTurn(); setPressed(throwOnTouch); invalidate();
                board.invalidate(); return true;
            }
            if (!tracking) return true;
            float dx = event.getRawX() - downX, dy = event.getRawY() - downY;
            if (action == MotionEvent.ACTION_MOVE) {
                if (drag == null && Math.hypot(dx, dy) > touchSlop) {
                    drag = beginDrag(this, dx, dy, throwOnTouch);
                    setPressed(false); invalidate();
                    if (drag != null) getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (drag != null) follow(drag, event, finger(event));
                return true;
            }
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL ||
                    action == MotionEvent.ACTION_POINTER_DOWN) {
                tracking = false; setPressed(false); invalidate(); if (touchingRack == this) touchingRack = null;
                board.invalidate();
                MovingTile releasing = drag; drag = null;
                // A fast move whose first reported event is the up still starts a drag.
                if (releasing == null && action == MotionEvent.ACTION_UP &&
                        Math.hypot(dx, dy) > touchSlop) {
                    releasing = beginDrag(this, dx, dy, throwOnTouch);
                }
                if (releasing == null) {
                    // A tap must stay within slop, end inside the view and happen in the same
                    // revision.
                    if (action == MotionEvent.ACTION_UP && Math.hypot(dx, dy) <= touchSlop &&
                            event.getX() >= 0 && event.getX() <= getWidth() &&
                            event.getY() >= 0 && event.getY() <= getHeight() &&
                            downRevision == round.revision) {
                        completeRackTap(this, event.getEventTime(), doubleTap, throwOnTouch);
                    } else cancelRackTap();
                    pickup = null; motionLayer.invalidate();
                    return true;
                }
                if (action == MotionEvent.ACTION_UP) {
                    PointF finger = finger(event);
                    follow(releasing, event, finger);
                    // A quick, mostly upward swipe counts as a flick.
                    boolean flick = -dy >= dp(54) && -dy > Math.abs(dx) * .8f &&
                            event.getEventTime()-downAt <= 420;
                    release(releasing, finger, flick);
                } else {
                    // Cancel or a second finger returns the tile with its rack side.
                    releasing.flipped = tile.rackFlipped; returnTile(releasing, releasing.originIndex, false);
                }
                return true;
            }
            return true;
        }
        @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(info); info.setClassName(Button.class.getName());
            // Custom accessibility action that flips the tile.
            if (canGrab()) info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                    16971091, "Virar ficha"));
        }
        @Override public boolean performAccessibilityAction(int action, Bundle args) {
            if (action == 16971091 && canGrab()) {
                cancelRackTap(); flip();
                return true;
            }
            return super.performAccessibilityAction(action, args);
        }
    }

    /**
     * Payout animation from the pot to seats, staggered 210 ms; it also tracks the header pot and
     * credits still to arrive.
     */
    private static final class PotFlight {
        private static final long SOURCE_MS = 300L;
        private static final long STAGGER_MS = 210L;
        private static final long STAY_MS = 640L;
        private static final long TRAVEL_MS = 1100L;
        final long pot;
        final long starts;
        final ArrayList<PotAward> awards;

        private PotFlight(long pot, long starts, ArrayList<PotAward> awards) {
            this.pot = pot;
            this.starts = starts;
            this.awards = awards;
        }

        /**
         * Validates a settlement: known outcome, integer pot, unique seats and payouts adding up
         * to at most the pot. Returns null unless awards exist and the flight ends at least 1 s
         * before now, the next-hand time.
         */
        static PotFlight create(JSONObject result, int refundSeats, String[] occupants, String[] names, long starts, long now) {
            if (result == null) return null;
            String outcome = result.optString("outcome");
            if (!outcome.equals("winner") && !outcome.equals("forfeit") &&
                    !outcome.equals("draw") && !outcome.equals("cancelled")) return null;
            Object potValue = result.opt("pot");
            JSONArray payouts = result.optJSONArray("payouts");
            if (!TableManagementPolicy.integer(potValue, 1L) || payouts == null ||
                    payouts.length() > occupants.length) return null;
            long pot = ((Number) potValue).longValue(); ArrayList<PotAward> awards = new ArrayList<>();
            int seen = 0; long awarded = 0;
            for (int i = 0; i < payouts.length(); i++) {
                JSONObject payout = payouts.optJSONObject(i);
                int seat = wireSeat(payout, "seat");
                Object value = payout == null ? null : payout.opt("amount");
                if (seat < 0 || seat >= occupants.length || (seen & (1 << seat)) != 0 ||
                        !TableManagementPolicy.integer(value, 0L)) return null;
                seen |= 1 << seat;
                long amount = ((Number) value).longValue();
                if (amount > pot - awarded) return null;
                awarded += amount;
                String occupant = occupants[seat]; long grossAmount = GrossFlightAmounts.award(payout, amount);
                if (amount > 0 || grossAmount > 0) { String name = names[seat] != null && !names[seat].isEmpty()
                        ? names[seat] : "Asiento " + (seat + 1);
                    boolean refund = (refundSeats & (1 << seat)) == 0 || outcome.equals("draw") || outcome.equals("cancelled");
                    awards.add(new PotAward(seat, occupant == null ? "" : occupant, name, amount, grossAmount, refund)); }
            }
            if (awards.isEmpty()) return null;
            PotFlight flight = new PotFlight(pot, starts, awards);
            return flight.end() <= now - 1000 ? flight : null;
        }

        /**
         * Example with starts S and two awards: departures S+300 and S+510, arrivals S+1 400 and
         * S+1 610, end S+2 250.
         */
        long departure(int index) { return starts + SOURCE_MS + index * STAGGER_MS; }
        long arrival(int index) { return departure(index) + TRAVEL_MS; }
        long end() { return arrival(awards.size() - 1) + STAY_MS; }

        /**
         * Pot left in flight; a negative gross amount keeps the pot whole until the last arrival.
         */
        long remaining(long now) {
            long value = pot;
            for (PotAward award : awards) if (award.grossAmount < 0) {
                return now >= arrival(awards.size() - 1) ? 0 : pot;
            }
            for (int i = 0; i < awards.size(); i++) if (now >= arrival(i)) value -= awards.get(i).grossAmount;
            return value;
        }

        /**
         * Amount still flying to this seat's occupant.
         */
        long pendingCredit(int seat, String occupant, long now) {
            for (int i = 0; i < awards.size(); i++) {
                PotAward award = awards.get(i);
                if (award.seat == seat && award.occupant.equals(occupant) && now < arrival(i))
                    return award.amount;
            }
            return 0;
        }
    }

    private static final class PotAward {
        final int seat;
        final String occupant, name;
        final long amount;
        final long grossAmount;
        final boolean refund;
        boolean shown;

        PotAward(int seat, String occupant, String name, long amount, long grossAmount, boolean refund) {
            this.seat = seat;
            this.occupant = occupant;
            this.name = name;
            this.amount = amount;
            this.grossAmount = grossAmount;
            this.refund = refund;
        }
    }

    private static final class PassTransfer {
        /**
         * A badge waits at the payer 360 ms, flies 1 425 ms, and disappears 3 015 ms after it
         * began.
         */
        static final long SOURCE_MS = 360, TRAVEL_MS = 1425, STAY_MS = 3015;
        // The receiver is credited once the flight from the source has landed.
        static final long ARRIVAL_MS = SOURCE_MS + TRAVEL_MS, STAGGER_MS = 620;

        final int from, to;
        final String receiver;
        final long debit, credit;
        final boolean fractionAccrued;
        final long began;
        boolean arrived;

        PassTransfer(int from, int to, String receiver, long debit, long credit,
                     boolean fractionAccrued, long began) {
            this.from = from;
            this.to = to;
            this.receiver = receiver;
            this.debit = debit;
            this.credit = credit;
            this.fractionAccrued = fractionAccrued;
            this.began = began;
        }

        boolean expired(long now) {
            return now - began >= STAY_MS;
        }

        boolean awaitingCredit(int seat, String occupant, long now) {
            return to == seat && receiver != null && receiver.equals(occupant) &&
                    now - began < ARRIVAL_MS;
        }

        /** Smoothstep over the first half of the progress. */
        static float green(float t) {
            float v = Math.max(0, Math.min(1, t * 2));
            return v * v * (3 - 2 * v);
        }

        /** Quadratic Bezier from start to end that passes through the middle point at t = 0.5. */
        static float path(float start, float middle, float end, float t) {
            // Example: start 0, middle 10, end 0 puts the control at 20 and the curve at 10 when t
            // = 0.5.
            float rest = 1 - t;
            return rest * rest * start + 2 * t * rest * (middle * 2 - (start + end) * 0.5f) + t * t * end;
        }
    }

    /**
     * A tile being moved: current pose, origin pose, rack slot data, drag state and flight flags.
     */
    private static final class MovingTile {
        final Tile tile; final int player; final RackTile rack;
        float x, y, width, height, angle; final float originX, originY, startWidth, startHeight, startAngle;
        int originIndex, targetIndex; float targetX, targetY;
        float slotStep; boolean sorting, flipped, leftHand, lifted, canThrow, previewPlacement, energetic;
        float armAlpha = 1f;
        float turnX, turnY; boolean turnedWhileHeld, movedAfterTurn;
        final CircularGesture circle = new CircularGesture();
        long lastGestureAt; boolean gestureSent; int preferredEnd = -1, highlightedEnd = -1, requestedEnd = -1;
        long gripAt; float grip; boolean throwSoundStarted;
        Landing destination;
        MovingTile(Tile tile, int player, RackTile rack, float x, float y, float w, float h, float angle) {
            this.tile = tile; this.player = player; this.rack = rack; this.x = x; originX = x; this.y = y; originY = y;
            width = w; startWidth = w; height = h; startHeight = h; this.angle = angle; startAngle = angle;
        }
        // Horizontal position of the given rack slot, relative to the tile's original slot.
        float slotX(int index) { return originX + (index - originIndex) * slotStep; }
    }

    /**
     * Overlay that draws moving pieces and money in order: opponent holds, placement flights, held
     * tile, knocks, tile flow, transfers, stakes and pot.
     */
    private final class MotionLayer extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final DominoHandSprite hand = new DominoHandSprite(this);
        private final DominoKnockSprite knockSprite = new DominoKnockSprite(this);
        /** Faces decoded once per key so flowing tiles draw without allocation. */
        private final Tile[] flowFaces = new Tile[100];
        MotionLayer() { super(activity); setTag("domino.motion"); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }

        @Override
        protected void onDraw(Canvas canvas) {
            long now = SystemClock.uptimeMillis();
            // Advances the held tile first so this frame draws its new pose.
            boolean heldMoving = DominoPreview.this.held != null
                    && DominoPreview.this.updateHeld(DominoPreview.this.held, now);
            drawRemoteGestures(canvas, AnimationUtils.currentAnimationTimeMillis());
            drawMoving(canvas, DominoPreview.this.moving, now);
            for (RemotePlacement placement : DominoPreview.this.remotePlacements) {
                drawMoving(canvas, placement.tile, now);
            }
            if (DominoPreview.this.remoteRequestTile != null && DominoPreview.this.remoteRequestTile.lifted) {
                drawMoving(canvas, DominoPreview.this.remoteRequestTile, now);
            }
            if (DominoPreview.this.pickup != null) {
                drawMoving(canvas, DominoPreview.this.pickup, now);
            }
            drawMoving(canvas, DominoPreview.this.held, now);
            drawKnocks(canvas, now);
            if (!DominoPreview.this.placementInFlight()
                    && (!DominoPreview.this.collectPending || DominoPreview.this.collectionReady())) {
                drawTileFlow(canvas, now);
            }
            drawPassTransfers(canvas, now);
            drawStakeFlight(canvas, now);
            drawPotFlight(canvas, now);
            // Keeps drawing only while the held tile moves or the pickup grip is still closing.
            if (!heldMoving && (DominoPreview.this.pickup == null || now - DominoPreview.this.pickup.gripAt >= 95L)) {
                return;
            }
            postInvalidateOnAnimation();
        }

        // Centre of the pot label, in this layer's coordinates.
        private PointF potAnchor() {
            return new PointF(DominoPreview.this.header.getX() + DominoPreview.this.handHeader.getX()
                    + DominoPreview.this.potLabel.getX() + DominoPreview.this.potLabel.getWidth() * 0.5F
                    - DominoPreview.this.table.getX(), DominoPreview.this.board.felt.top + DominoPreview.this.dp(24.0F));
        }

        /**
         * Draws each stake badge for 920 ms from its seat toward the pot; the sign flips from
         * minus to plus halfway.
         */
        private void drawStakeFlight(Canvas canvas, long now) {
            StakeFlight flight = DominoPreview.this.stakeFlight;
            if (flight != null && !DominoPreview.this.board.felt.isEmpty()) {
                if (ValueAnimator.areAnimatorsEnabled() && now < flight.end()) {
                    PointF pot = potAnchor();
                    RectF playSpace = DominoPreview.this.board.playSpace();
                    int[] seats = DominoPreview.this.visualSeats();
                    int order = 0;
                    for (int seat : seats) {
                        if ((flight.participants & 1 << DominoPreview.this.artSeat(seat)) != 0) {
                            int nextOrder = order + 1;
                            long elapsed = now - flight.departure(order);
                            if (elapsed >= 0L && elapsed <= 920L) {
                                PointF anchor = DominoPreview.this.board.balanceAnchor(seat);
                                float progress = Math.min(1.0F, elapsed / 730.0F);
                                drawTransferAmount(canvas, PassTransfer.path(anchor.x, playSpace.centerX(), pot.x, progress),
                                        PassTransfer.path(passBadgeY(anchor, playSpace.centerY(), 0), playSpace.centerY(), pot.y, progress),
                                        (progress < 0.5F ? "\u2212" : "+")
                                        + DominoPreview.flightAmount(flight.stake, false), PassTransfer.green(progress));
                            }
                            order = nextOrder;
                        }
                    }
                    // The pot label updates after drawing, posted outside onDraw.
                    int arrived = flight.arrived(now);
                    if (arrived != flight.drawnArrivals) {
                        flight.drawnArrivals = arrived;
                        post(() -> {
                            if (!DominoPreview.this.closed) {
                                DominoPreview.this.updatePotLabel();
                            }
                        });
                    }
                    postInvalidateOnAnimation();
                    return;
                }
                DominoPreview.this.stakeFlight = null;
                post(() -> {
                    if (!DominoPreview.this.closed) {
                        DominoPreview.this.updatePotLabel();
                    }
                });
            }
        }

        /**
         * Shows the pot, then each award flying to its seat, or below the centre when the occupant
         * left.
         */
        private void drawPotFlight(Canvas canvas, long now) {
            PotFlight flight = DominoPreview.this.potFlight;
            if (flight != null && !DominoPreview.this.board.felt.isEmpty()) {
                if (ValueAnimator.areAnimatorsEnabled() && now < flight.end()) {
                    if (now < flight.starts) {
                        postInvalidateDelayed(flight.starts - now);
                        return;
                    }
                    RectF playSpace = DominoPreview.this.board.playSpace();
                    PointF pot = potAnchor();
                    float potX = pot.x;
                    float potY = pot.y;
                    if (now < flight.departure(0)) {
                        drawTransferAmount(canvas, potX, potY,
                                "Bote \u00b7 " + DominoPreview.flightAmount(flight.pot, false), 1.0F);
                    }
                    StringBuilder builder = new StringBuilder();
                    for (int i = 0; i < flight.awards.size(); i++) {
                        PotAward award = flight.awards.get(i);
                        long departure = flight.departure(i);
                        long arrival = flight.arrival(i);
                        // A badge stays 640 ms after it lands.
                        if (now >= departure && now < 640L + arrival) {
                            int relativeSeat = DominoPreview.this.relativeSeat(award.seat);
                            boolean seated = relativeSeat >= 0
                                    && award.occupant.equals(DominoPreview.this.occupancy[relativeSeat]);
                            PointF target;
                            if (seated) {
                                target = DominoPreview.this.board.balanceAnchor(relativeSeat);
                            } else {
                                target = new PointF(playSpace.centerX()
                                        + DominoPreview.this.dp(25.0F) * (i - (flight.awards.size() - 1) * 0.5F),
                                        playSpace.centerY() + DominoPreview.this.dp(24.0F));
                            }
                            String label;
                            if (award.grossAmount < 0L) {
                                label = "Bote";
                            } else {
                                label = "+" + DominoPreview.flightAmount(award.grossAmount, false);
                            }
                            if (!seated) {
                                label = label + " \u00b7 " + award.name;
                            } else if (award.refund) {
                                label = label + " \u00b7 devoluci\u00f3n";
                            }
                            float progress = Math.min(1.0F, (now - departure) / 1100.0F);
                            float eased = progress * progress * (3.0F - progress * 2.0F);
                            float arc = (float) Math.sin(eased * 3.141592653589793);
                            float x = DominoPreview.mix(potX, target.x, eased);
                            float y = DominoPreview.mix(potY, target.y, eased);
                            // Targets near the pot's height dip in an arc; others swing sideways
                            // toward the centre.
                            if (Math.abs(target.y - potY) < DominoPreview.this.dp(80.0F)) {
                                y += DominoPreview.this.dp(65.0F) * arc;
                            } else {
                                x += Math.min(DominoPreview.this.dp(24.0F), playSpace.width() * 0.06F) * arc
                                        * (target.x > playSpace.centerX() ? -1.0F : 1.0F);
                            }
                            if (now >= arrival && seated) {
                                y = passBadgeY(target, playSpace.centerY(), 0);
                            }
                            drawTransferAmount(canvas, x, y, label, 1.0F);
                            if (now >= arrival && !award.shown) {
                                award.shown = true;
                                if (builder.length() > 0) {
                                    builder.append(". ");
                                }
                                builder.append(award.name);
                                builder.append(award.refund ? " recibi\u00f3 una devoluci\u00f3n de " : " recibi\u00f3 ");
                                builder.append(award.grossAmount < 0L ? "el bote"
                                        : DominoPreview.flightAmount(award.grossAmount, false));
                                builder.append(" del bote");
                            }
                        }
                    }
                    if (builder.length() > 0) {
                        DominoPreview.this.board.invalidate();
                        post(() -> {
                            if (DominoPreview.this.closed) {
                                return;
                            }
                            DominoPreview.this.updatePotLabel();
                            DominoPreview.this.updateOwnSeatLabel(DominoPreview.this.winningSeat(0));
                            DominoPreview.this.root.announceForAccessibility(builder);
                        });
                    }
                    postInvalidateOnAnimation();
                    return;
                }
                DominoPreview.this.potFlight = null;
                DominoPreview.this.board.invalidate();
                post(() -> {
                    if (!DominoPreview.this.closed) {
                        DominoPreview.this.updatePotLabel();
                        DominoPreview.this.updateOwnSeatLabel(DominoPreview.this.winningSeat(0));
                    }
                });
            }
        }

        /**
         * Draws pass money badges: at the payer first, along a curve, then at the receiver. Stacks
         * badges per seat and schedules the next frame.
         */
        private void drawPassTransfers(Canvas canvas, long now) {
            if (!DominoPreview.this.passTransfers.isEmpty() && !DominoPreview.this.board.felt.isEmpty()) {
                boolean animated = ValueAnimator.areAnimatorsEnabled();
                int[] badges = new int[4];
                PointF[] anchors = new PointF[4];
                float centerX = DominoPreview.this.board.felt.centerX();
                float centerY = DominoPreview.this.board.playSpace().centerY();
                boolean credited = false;
                long nextFrame = 3015L;
                boolean travelling = false;
                for (int i = DominoPreview.this.passTransfers.size() - 1; i >= 0; i--) {
                    PassTransfer transfer = DominoPreview.this.passTransfers.get(i);
                    long elapsed = now - transfer.began;
                    // Lands at 1 785 ms, once ARRIVAL_MS has passed.
                    boolean landed = !animated || elapsed >= 1785L;
                    if (landed && !transfer.arrived) {
                        transfer.arrived = true;
                        credited |= transfer.credit > 0L;
                    }
                    if (transfer.expired(now)) {
                        DominoPreview.this.passTransfers.remove(i);
                    } else {
                        PointF from = anchors[transfer.from];
                        if (from == null) {
                            from = anchors[transfer.from] = DominoPreview.this.board.balanceAnchor(transfer.from);
                        }
                        PointF to = anchors[transfer.to];
                        if (to == null) {
                            to = anchors[transfer.to] = DominoPreview.this.board.balanceAnchor(transfer.to);
                        }
                        String debit = "\u2212" + DominoPreview.flightAmount(transfer.debit, false);
                        String credit = "+" + DominoPreview.flightAmount(transfer.debit, false);
                        if (elapsed < 0L) {
                            nextFrame = Math.min(nextFrame, -elapsed);
                        } else {
                            if (!animated || elapsed < 360L) {
                                float badgeY = passBadgeY(from, centerY, badges[transfer.from]++);
                                drawTransferAmount(canvas, from.x, badgeY, debit, 0.0F);
                            }
                            if (animated && elapsed >= 360L && !landed) {
                                float progress = (elapsed - 360L) / 1425.0F;
                                drawTransferAmount(canvas, PassTransfer.path(from.x, centerX, to.x, progress),
                                        PassTransfer.path(from.y, centerY, to.y, progress), progress < 0.5F ? debit : credit,
                                        PassTransfer.green(progress));
                                travelling = true;
                            } else if (landed) {
                                float badgeY = passBadgeY(to, centerY, badges[transfer.to]++);
                                drawTransferAmount(canvas, to.x, badgeY, credit, 1.0F);
                            } else {
                                nextFrame = Math.min(nextFrame, 360L - elapsed);
                            }
                            nextFrame = Math.min(nextFrame, 3015L - elapsed);
                        }
                    }
                }
                if (credited) {
                    DominoPreview.this.board.invalidate();
                    post(() -> {
                        if (!DominoPreview.this.closed) {
                            DominoPreview.this.updateOwnSeatLabel(DominoPreview.this.winningSeat(0));
                        }
                    });
                }
                if (travelling) {
                    postInvalidateOnAnimation();
                    return;
                }
                if (!DominoPreview.this.passTransfers.isEmpty()) {
                    postInvalidateDelayed(Math.max(1L, nextFrame));
                }
            }
        }

        // Stacks badges away from the table centre, one row per badge already shown at the seat.
        private float passBadgeY(PointF anchor, float centerY, int row) {
            return anchor.y + (anchor.y <= centerY ? 1.0F : -1.0F)
                    * (DominoPreview.this.dp(35.0F) + row * DominoPreview.this.dp(44.0F));
        }

        /**
         * Draws a pill with text, shrunk to fit the felt and kept 4 dp inside it; green blends the
         * colours from debit to credit.
         */
        private void drawTransferAmount(Canvas canvas, float x, float y, String text, float green) {
            float textSize = DominoPreview.this.dp(21.0F);
            float radius = DominoPreview.this.dp(18.0F);
            float halfHeight = DominoPreview.this.dp(20.0F);
            paint.setStyle(Paint.Style.FILL);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(textSize);
            float maxWidth = Math.max(1.0F, DominoPreview.this.board.felt.width() - DominoPreview.this.dp(44.0F));
            float measured = paint.measureText(text);
            if (measured > maxWidth) {
                paint.setTextSize(textSize * maxWidth / measured);
            }
            float halfWidth = paint.measureText(text) / 2.0F + DominoPreview.this.dp(16.0F);
            float centerX = Math.max(DominoPreview.this.board.felt.left + halfWidth + DominoPreview.this.dp(4.0F),
                    Math.min(DominoPreview.this.board.felt.right - halfWidth - DominoPreview.this.dp(4.0F), x));
            float centerY = Math.max(DominoPreview.this.board.felt.top + halfHeight + DominoPreview.this.dp(4.0F),
                    Math.min(DominoPreview.this.board.felt.bottom - halfHeight - DominoPreview.this.dp(4.0F), y));
            paint.setColor(-1324739312);
            float left = centerX - halfWidth;
            float top = centerY - halfHeight;
            float shadowTop = top + DominoPreview.this.dp(3.0F);
            float right = centerX + halfWidth;
            float bottom = halfHeight + centerY;
            canvas.drawRoundRect(left, shadowTop, right, bottom + DominoPreview.this.dp(3.0F), radius, radius, paint);
            paint.setColor(passColor(-10215125, -15444424, green));
            canvas.drawRoundRect(left, top, right, bottom, radius, radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(DominoPreview.this.dp(2.0F));
            paint.setColor(passColor(-30328, -6228821, green));
            canvas.drawRoundRect(left, top, right, bottom, radius, radius, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(passColor(-3859, -2031642, green));
            canvas.drawText(text, centerX, centerY - (paint.ascent() + paint.descent()) / 2.0F, paint);
        }

        /**
         * Blends RGB channel by channel.
         */
        private int passColor(int from, int to, float progress) {
            return Color.rgb(Math.round(DominoPreview.mix(Color.red(from), Color.red(to), progress)),
                    Math.round(DominoPreview.mix(Color.green(from), Color.green(to), progress)),
                    Math.round(DominoPreview.mix(Color.blue(from), Color.blue(to), progress)));
        }

        /**
         * Starts a pending deal or collection plan, draws it, and when done applies any deferred
         * snapshot.
         */
        private void drawTileFlow(Canvas canvas, long now) {
            if (!DominoPreview.this.closed && !DominoPreview.this.board.felt.isEmpty()) {
                if (DominoPreview.this.tileFlow == null
                        && (DominoPreview.this.collectPending || DominoPreview.this.dealPending)) {
                    boolean collecting = DominoPreview.this.collectPending;
                    Board board = DominoPreview.this.board;
                    DominoPreview.this.tileFlow = collecting ? board.collectTiles(now) : board.dealTiles();
                    if (DominoPreview.this.tileFlow == null) {
                        postInvalidateOnAnimation();
                        return;
                    }
                    DominoPreview.this.collectPending = false;
                    if (!collecting) {
                        DominoPreview.this.dealPending = false;
                    }
                    DominoPreview.this.tilesStocked = collecting;
                    DominoPreview.this.flowStarted = now;
                }
                DominoTileFlow.Plan plan = DominoPreview.this.tileFlow;
                if (plan != null) {
                    long elapsed = now - DominoPreview.this.flowStarted;
                    long displayDurationMs = plan.displayDurationMs(DominoPreview.this.remote != null,
                            DominoPreview.this.tilesStocked, ValueAnimator.areAnimatorsEnabled());
                    // Plan time is stretched to the display duration: elapsed × plan length /
                    // display length.
                    DominoTileFlow.Frame frame = plan.sample(displayDurationMs > 0L
                            ? Math.round(elapsed * ((double) plan.durationMs() / displayDurationMs))
                            : plan.durationMs());
                    // Resting tiles first, then the hands, then the tiles they carry on top.
                    for (DominoTileFlow.Pose pose : frame.tiles) {
                        if (!pose.moving) {
                            drawFlowTile(canvas, pose);
                        }
                    }
                    for (DominoTileFlow.Hand flowHand : frame.hands) {
                        DominoTileFlow.Pose pose = frame.tiles[flowHand.tileId];
                        PointF seat = DominoPreview.this.board.seats[flowHand.seat];
                        float offset = Math.min(DominoPreview.this.dp(23.0F), Math.min(getWidth(), getHeight()) * 0.08F);
                        int shownSeat = DominoPreview.this.shownSeat(flowHand.seat);
                        if (flowHand.leftHand == shownSeat < 2) {
                            offset = -offset;
                        }
                        float wristX;
                        if (shownSeat == 1) {
                            wristX = -DominoPreview.this.dp(10.0F);
                        } else if (shownSeat == 3) {
                            wristX = getWidth() + DominoPreview.this.dp(10.0F);
                        } else {
                            wristX = seat.x + offset;
                        }
                        float wristY;
                        if (shownSeat == 0) {
                            wristY = getHeight() + DominoPreview.this.dp(10.0F);
                        } else if (shownSeat != 2) {
                            wristY = seat.y + offset;
                        } else {
                            wristY = -DominoPreview.this.dp(10.0F);
                        }
                        hand.drawGrip(canvas, wristX, wristY, flowHand.x, flowHand.y, pose.width, pose.height, pose.angle,
                                flowHand.alpha, DominoPreview.this.artSeat(flowHand.seat), flowHand.leftHand, flowHand.grip, 0.0F);
                    }
                    for (DominoTileFlow.Pose pose : frame.tiles) {
                        if (pose.moving) {
                            drawFlowTile(canvas, pose);
                        }
                    }
                    if (elapsed < displayDurationMs) {
                        postInvalidateOnAnimation();
                        return;
                    }
                    // Completion runs posted and checks that the plan is still current.
                    post(() -> {
                        if (DominoPreview.this.tileFlow == plan && !DominoPreview.this.closed) {
                            DominoPreview.this.washedTiles = DominoPreview.this.tilesStocked ? frame.tiles : null;
                            DominoPreview.this.tileFlow = null;
                            DominoPreview.this.finishedHands = Collections.emptyList();
                            DominoPreview.this.revealAt = 0L;
                            JSONObject deferredState = DominoPreview.this.deferredState;
                            DominoPreview.this.deferredState = null;
                            if (deferredState != null) {
                                long serverNow = deferredState.optLong("serverNow");
                                if (serverNow > 0L) {
                                    // Advance the server clock by the time the state waited for the flow.
                                    try {
                                        deferredState = new JSONObject(deferredState.toString())
                                                .put("serverNow",
                                                serverNow + SystemClock.elapsedRealtime() - DominoPreview.this.deferredAt);
                                    } catch (JSONException ignored) {
                                    }
                                }
                                DominoPreview.this.applyRemoteState(deferredState);
                            }
                            DominoPreview.this.refresh();
                        }
                    });
                }
            }
        }

    /**
     * Face -1 draws a back; faces are decoded once per key.
     */
    private void drawFlowTile(Canvas canvas, DominoTileFlow.Pose pose) {
      boolean faceDown = pose.face == -1;
      Tile face = null;
      if (!faceDown) {
        face = flowFaces[pose.face];
        if (face == null)
          face = flowFaces[pose.face] = fromKey(pose.face);
      }
      drawTile(canvas, paint, pose.x, pose.y, pose.width, pose.height, pose.angle, face, 0, faceDown);
    }

    /**
     * Draws each opponent hold: the arm from the seat edge, and the tile once the grip has closed.
     */
    private void drawRemoteGestures(Canvas canvas, long now) {
      for (int player = 1; player <= 3; player++) {
        Gesture gesture = activeRemoteGrip(player);
        if (gesture == null)
          continue;
        PointF point = board.gesturePoint(gesture, player);
        int count = publicHandCounts[player];
        int index = remoteRackIndex(player, count, gesture.leftHand);
        DominoTileFlow.Pose pose = board.seatTile(0, player, index, count, -1);
        long elapsed = Math.max(0L, now - gesture.began);
        float reach = smooth((elapsed - 95L) / 42f);
        int seat = shownSeat(player);
        // The arm enters from the edge of the table nearest to the player's seat.
        float shoulderX;
        if (seat == 1)
          shoulderX = -dp(8);
        else if (seat == 3)
          shoulderX = getWidth() + dp(8);
        else
          shoulderX = pose.x;
        float shoulderY = seat == 2 ? -dp(8) : pose.y;
        float tileX = mix(pose.x, point.x, reach);
        float tileY = mix(pose.y, point.y, reach);
        paintHand(canvas, shoulderX, shoulderY, tileX, tileY, pose.width, pose.height, 0.96f, player,
            gesture.leftHand, gripAmount(elapsed), pose.angle, 0f, elapsed);
        if (elapsed >= 95L)
          drawTile(canvas, paint, tileX, tileY, pose.width, pose.height, pose.angle, null, 0, true);
        if (reach < 1f)
          postInvalidateOnAnimation();
      }
    }

    /**
     * Draws live knocks and keeps animating while any remain.
     */
    private void drawKnocks(Canvas canvas, long now) {
      boolean active = false;
      for (Knock knock : knocks) {
        if (now >= knock.endAt())
          continue;
        knockSprite.draw(canvas, knock.x, knock.y, Math.min(dp(160), getWidth() * 0.48f),
            knock.angle, artSeat(knock.player), knock.leftHand, now - knock.began, knock.paired);
        active = true;
      }
      if (active)
        postInvalidateOnAnimation();
    }

    /**
     * Draws a moving tile: a resting copy where its rack view is gone, the arm while visible, and
     * the tile once lifted.
     */
    private void drawMoving(Canvas canvas, MovingTile piece, long now) {
      if (piece == null || piece.width <= 0f || piece.height <= 0f)
        return;
      long elapsed = Math.max(0L, now - piece.gripAt);
      if (remote != null && piece != held && piece != pickup && !piece.lifted
          && (piece.rack == null || piece.rack.getParent() == null))
        drawTile(canvas, paint, piece.originX, piece.originY, piece.width, piece.height,
            piece.angle, piece.player == 0 ? piece.tile : null, 0, piece.player != 0);
      if (piece.armAlpha > 0f) {
        int seat = shownSeat(piece.player);
        float shoulderX;
        if (seat == 1)
          shoulderX = -dp(8);
        else if (seat == 3)
          shoulderX = getWidth() + dp(8);
        else
          shoulderX = piece.originX;
        float shoulderY;
        if (seat == 0)
          shoulderY = getHeight() + dp(7);
        else if (seat == 2)
          shoulderY = -dp(8);
        else
          shoulderY = piece.originY;
        float grip = piece.lifted ? piece.grip : gripAmount(elapsed);
        paintHand(canvas, shoulderX, shoulderY, piece.x, piece.y, piece.width, piece.height,
            piece.armAlpha, piece.player, piece.leftHand, grip, piece.angle,
            piece.angle - piece.startAngle, piece.lifted ? 95L : elapsed);
      }
      if (piece.lifted)
        drawTile(canvas, paint, piece.x, piece.y, piece.width, piece.height, piece.angle,
            piece.tile, piece.sorting ? 0xffbbd8b9 : 0xfff3c36e, false);
    }

    /**
     * Arm from shoulder toward the tile, pulled back early and fading in as reach grows.
     */
    private void paintHand(Canvas canvas, float shoulderX, float shoulderY, float tileX, float tileY,
        float width, float height, float alpha, int player, boolean leftHand, float grip,
        float angle, float twist, long elapsed) {
      float reach = smooth(elapsed / 94f);
      float dx = shoulderX - tileX;
      float dy = shoulderY - tileY;
      float length = Math.max(1f, (float) Math.hypot(dx, dy));
      // Early in the gesture the hand stops short of the tile and closes in as it reaches.
      float pullBack = Math.min(0.72f * length, dp(35)) * (1f - reach);
      hand.drawGrip(canvas, shoulderX, shoulderY, tileX + dx * pullBack / length,
          tileY + dy * pullBack / length, width, height, angle,
          alpha * (reach * 0.65f + 0.35f), artSeat(player), leftHand, grip, twist);
    }
    }

  /** Recognises a steady, roughly round circling stroke of about 1.4 turns. */
  private static final class CircularGesture {
    /**
     * Signed turning in radians, and span and path length since the stroke started.
     */
    private double accumulated;
    private double direction;
    private float distance;
    private boolean hasDirection;
    private float maxX;
    private float maxY;
    private float minX;
    private float minY;
    private int segments;
    private float x;
    private float y;
    private long started = -1L;

    /**
     * Adds a point. Strokes reset after 1 060 ms, on sharp turns or reversals. A circle completes
     * after 15 segments, about 1.4 turns, a 128 dp path and a bounding box whose longer side is at
     * most twice the shorter.
     */
    boolean sample(float x, float y, long now, float density) {
      if (started < 0L || now - started > 1060L) {
        reset(x, y, now);
        return false;
      }
      float dx = x - this.x;
      float dy = y - this.y;
      float step = (float) Math.hypot(dx, dy);
      // Steps under 3 dp are ignored.
      if (step < 3f * density)
        return false;
      double heading = Math.atan2(dy, dx);
      if (hasDirection) {
        double turn = Math.atan2(Math.sin(heading - direction), Math.cos(heading - direction));
        // A sharp corner or a reversal of the turning sense starts over.
        if (Math.abs(turn) > 1.38 || Math.abs(accumulated) > 0.55
            && Math.signum(turn) != Math.signum(accumulated) && Math.abs(turn) > 0.29) {
          reset(x, y, now);
          return false;
        }
        accumulated += turn;
      }
      direction = heading;
      hasDirection = true;
      segments++;
      distance += step;
      this.x = x;
      this.y = y;
      minX = Math.min(minX, x);
      maxX = Math.max(maxX, x);
      minY = Math.min(minY, y);
      maxY = Math.max(maxY, y);
      float spanX = maxX - minX;
      float spanY = maxY - minY;
      if (segments >= 15
          && !(Math.abs(accumulated) < 8.79645943005142)
          && !(distance < 128f * density)
          && !(Math.min(spanX, spanY) < density * 27f)
          && !(Math.max(spanX, spanY) > Math.min(spanX, spanY) * 2f)) {
        reset(x, y, now);
        return true;
      }
      return false;
    }

    private void reset(float x, float y, long now) {
      started = now;
      maxX = x;
      minX = x;
      this.x = x;
      maxY = y;
      minY = y;
      this.y = y;
      segments = 0;
      distance = 0f;
      accumulated = 0.0;
      hasDirection = false;
    }
  }

  /**
   * Table surface view: felt, seats and labels, stock, chain with reflow, ghost landings for the
   * chosen tile, and touch for knocks and end taps.
   */
  private final class Board extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final HomeGlyph emptyChair =
        new HomeGlyph("chair", 0xffbed6c5, dp(20));
    private final DominoBoardLayout boardLayout;
    /**
     * Landing shown for each end, refreshed every draw; five slots cover longana arms.
     */
    private final Landing[] ghosts = new Landing[5];
    /**
     * Pose each chain tile had when the target changed, for the 88 ms reflow.
     */
    private final Map<Integer, DominoChainMotion.Pose> reflowFrom = new HashMap<>();
    private List<DominoChainMotion.Pose> frame = Collections.emptyList();
    private final PointF[] seats = {
      new PointF(), new PointF(), new PointF(), new PointF()
    };
    private final RectF felt;
    private Tile displayedPreview;
    /**
     * End whose ghost a touch started on, or -1.
     */
    private int touchedEnd = -1;
    private long touchAt;
    private long touchRevision;
    private float touchX, touchY;
    private boolean trackingFelt;
    /**
     * First knock tap of a possible pair, with its revision and position.
     */
    private long firstKnockAt = -1L;
    private long firstKnockRevision = -1L;
    private float firstKnockX, firstKnockY;
    private long reflowAt;

    Board() {
      super(activity);
      boardLayout = new DominoBoardLayout(getResources().getDisplayMetrics().density, dark);
      felt = boardLayout.felt;
      setTag("domino.board");
      setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    /**
     * Lays out again and retargets flights to the new landings.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
      boardLayout.resize(w, h);
      if (felt.isEmpty())
        return;

      MovingTile incoming = plannedTile();
      if (incoming != null && incoming.destination != null) {
        Landing next = plannedLanding(incoming.tile, incoming.requestedEnd);
        if (next != null) {
          incoming.destination = next;
          if (incoming == remoteRequestTile
              && (remoteRequestFlight == null || !remoteRequestFlight.isStarted())) {
            incoming.x = next.x;
            incoming.y = next.y;
            incoming.width = next.width;
            incoming.height = next.height;
            incoming.angle = next.angle;
          }
        }
      }
      for (RemotePlacement placement : remotePlacements) {
        Landing next = placedLanding(placement.tile.tile);
        if (next != null)
          placement.tile.destination = next;
      }
      if (remote != null)
        post(() -> {
          updateVoiceButtons();
          positionSeatChoices();
        });
    }

    /**
     * Draws in order: surface, seats, proximity, then either the start countdown or the stock,
     * chain and ghosts.
     */
    @Override
    protected void onDraw(Canvas canvas) {
      if (felt.isEmpty())
        return;
      updateNearbySeats();

      boardLayout.drawSurface(canvas, paint);
      // Seats hide their tiles while a flow or collection is running.
      boolean hidePlayedChairs = tileFlow != null || dealPending
          || collectionReady();
      drawSeats(canvas, !hidePlayedChairs && !tilesStocked);
      drawNearby(canvas);
      if (initialStartDeadline > 0L) {
        InitialTableCountdown.draw(
            this,
            canvas,
            felt.centerX(),
            felt.centerY(),
            initialStartDeadline,
            SystemClock.elapsedRealtime());
        return;
      }

      if (!hidePlayedChairs) {
        if (tilesStocked && washedTiles != null) {
          for (DominoTileFlow.Pose pose : washedTiles)
            drawBack(canvas, pose);
        } else {
          drawStock(
              canvas,
              tilesStocked
                  ? setSize()
                  : remote != null
                      ? remoteStockCount
                      : setSize()
                          - capacity * handSize());
        }
        if (!tilesStocked) {
          Tile preview = previewTile();
          DominoChainMotion.Layout previewLayout = layout(preview);
        MovingTile incoming = plannedTile();
        DominoChainMotion.Layout incomingLayout = incoming == null || incoming.destination == null
            ? null
            : plannedLayout(incoming.tile, incoming.requestedEnd);
        int previewEnd = aimedEnd(preview);
        DominoChainMotion.Layout previewEndLayout = incomingLayout != null || previewEnd < 0
            ? null
            : plannedLayout(preview, previewEnd);
        long reflowNow = SystemClock.uptimeMillis();
        // Chain target: the layout after an incoming placement, after the aimed end, or the
        // current layout.
        List<DominoChainMotion.Pose> target = incomingLayout != null
            ? incomingLayout.positions
            : previewEndLayout != null
                ? previewEndLayout.positions
            : round.opening != null && previewLayout != null
                ? previewLayout.positions
                : Collections.emptyList();
        int pendingKey = incomingLayout != null
            ? tileKey(incoming.tile)
            : previewEndLayout != null ? tileKey(preview) : -1;
        targetFrame(target, reflowNow);
        float reflow = chainReflow(reflowNow);
        // Skips the tile being placed and tiles owned by confirmed placements still flying.
        for (DominoChainMotion.Pose pose : frame) {
          if (pose.id == pendingKey)
            continue;
          boolean requestOwnsTile = false;
          for (RemotePlacement placement : remotePlacements)
            if (pose.id == tileKey(placement.link)) {
              requestOwnsTile = true;
              break;
            }
          if (requestOwnsTile)
            continue;
          DominoChainMotion.Pose eased = DominoChainMotion.interpolate(
              reflowFrom.get(pose.id), pose, reflow);
          drawTile(canvas, paint, eased.x, eased.y, eased.width, eased.height,
              eased.angle, fromKey(eased.key), 0, false);
        }
          if (round.longana && preview == null)
            drawOpenArms(canvas);
          if (reflow < 1f && !reflowFrom.isEmpty())
            postInvalidateOnAnimation();
          else
            reflowFrom.clear();
          // An empty board shows the variant name.
          if (round.opening == null && incomingLayout == null && preview == null
              && !soloWaiting()) {
            RectF space = playSpace();
            if (!space.isEmpty())
              drawCentered(
                  canvas,
                  DominoVariant.name(variantMode),
                  space.centerX(),
                  space.centerY(),
                  dp(18),
                  0x8ed8f4e2,
                  true);
          }
          displayedPreview = preview;
          for (int end = 0; end < ghosts.length; end++) {
            Landing slot = preview == null ? null
                : round.longana
                    ? longanaCandidate(preview, end)
                    : candidate(previewLayout, preview, end);
            // The aimed end's ghost moves with the reflow toward its planned spot.
            if (previewEndLayout != null && end == previewEnd) {
              Landing planned = landingIn(previewEndLayout, preview);
              if (slot != null && planned != null && reflow < 1f) {
                float blend = DominoChainMotion.ease(reflow);
                slot = new Landing(
                    mix(slot.x, planned.x, blend),
                    mix(slot.y, planned.y, blend),
                    mix(slot.width, planned.width, blend),
                    mix(slot.height, planned.height, blend),
                    slot.angle + shortTurn(slot.angle, planned.angle) * blend);
              } else
                slot = planned;
            }
            ghosts[end] = slot;
            if (slot != null)
              drawGhost(canvas, preview, slot, held != null && held.highlightedEnd == end);
          }
        }
      }
    }

    void resetChainMotion() {
      frame = Collections.emptyList();
      reflowFrom.clear();
      displayedPreview = null;
      Arrays.fill(ghosts, null);
    }

    /**
     * Tile expected to land: our pending request online, or the practice flight.
     */
    private MovingTile plannedTile() {
      if (remote != null)
        return remoteRequestTile;
      return flight == null ? null : moving;
    }

    /**
     * 0..1 over 88 ms; 1 when animations are off.
     */
    private float chainReflow(long now) {
      if (!ValueAnimator.areAnimatorsEnabled())
        return 1f;
      return Math.max(0f, Math.min(1f, (now - reflowAt) / 88f));
    }

    /**
     * Sets a new chain target, starting each tile from where it was drawn. A tile whose key
     * changed is turned 180°.
     */
    private void targetFrame(List<DominoChainMotion.Pose> target, long now) {
      if (sameFrame(target))
        return;
      Map<Integer, DominoChainMotion.Pose> visible = new HashMap<>();
      float reflow = chainReflow(now);
      for (DominoChainMotion.Pose pose : frame)
        visible.put(
            pose.id,
            DominoChainMotion.interpolate(reflowFrom.get(pose.id), pose, reflow));
      reflowFrom.clear();
      for (DominoChainMotion.Pose pose : target) {
        DominoChainMotion.Pose current = visible.get(pose.id);
        if (current == null)
          continue;
        if (current.key != pose.key)
          current = new DominoChainMotion.Pose(
              pose.key,
              current.x,
              current.y,
              current.width,
              current.height,
              current.angle + 180f);
        if (!samePose(current, pose))
          reflowFrom.put(pose.id, current);
      }
      frame = target;
      reflowAt = now;
    }

    private boolean sameFrame(List<DominoChainMotion.Pose> target) {
      if (target.size() != frame.size())
        return false;
      for (int index = 0; index < target.size(); index++)
        if (!samePose(frame.get(index), target.get(index)))
          return false;
      return true;
    }

    /**
     * Equal when the key matches and every value differs by under 0.02.
     */
    private boolean samePose(
        DominoChainMotion.Pose left, DominoChainMotion.Pose right) {
      return left.key == right.key
          && Math.abs(left.x - right.x) < .02f
          && Math.abs(left.y - right.y) < .02f
          && Math.abs(left.width - right.width) < .02f
          && Math.abs(left.height - right.height) < .02f
          && Math.abs(shortTurn(left.angle, right.angle)) < .02f;
    }

    /**
     * Tile whose ghosts are shown: held for throwing, pressed to throw, or selected.
     */
    private Tile previewTile() {
      if (!ownTurn())
        return null;
      if (held != null)
        return held.sorting || !held.canThrow || rackFlight != null
            ? null
            : held.tile;
      return touchingRack != null && touchingRack.throwOnTouch
          ? touchingRack.tile
          : selected;
    }

        private float rackScale() {
            return boardLayout.rackScale();
        }

        /**
         * The highlighted end, or the only legal one.
         */
        private int aimedEnd(Tile tile) {
            if (tile == null) return -1;
            if (held != null && held.highlightedEnd >= 0) return held.highlightedEnd;
            int ends = round.ends(tile);
            return Integer.bitCount(ends) == 1 ? Integer.numberOfTrailingZeros(ends) : -1;
        }

        private RectF playSpace() {
            return boardLayout.playSpace(displayCapacity(), footerHeight);
        }

        /**
         * Draws proximity links between seat names, skipped while tiles move.
         */
        private void drawNearby(Canvas canvas) {
            if (proximity == null || tileFlow != null || dealPending || collectionReady() || held != null || pickup != null || moving != null) {
                nearbyLink.clear();
                return;
            }
            java.util.ArrayList<RectF> areas = new java.util.ArrayList<>();
            areas.add(new RectF(playSpace()));
            for (int visualSeat : visualSeats()) {
                RectF area = new RectF();
                rackBounds(visualSeat, area);
                areas.add(area);
            }
            RectF own = new RectF();
            rackBounds(0, own);
            areas.add(own);
            nearbyLink.beginFrame(this, proximity, areas.toArray(new RectF[0]));
            for (TableLocationAdvisory.Pair pair : proximity.nearby) {
                int first = NearbySeatPresentation.index(activeLocationUsers, pair.first);
                int second = NearbySeatPresentation.index(activeLocationUsers, pair.second);
                if (first < 0 || second < 0) continue;
                PointF from = nearbyNameAnchor(first);
                PointF to = nearbyNameAnchor(second);
                nearbyLink.drawPair(canvas, pair, from.x, from.y, to.x, to.y, dp(1) * rackScale());
            }
            nearbyLink.endFrame();
        }

        private PointF nearbyNameAnchor(int visualSeat) {
            float scale = rackScale();
            if (visualSeat == 0) {
                int[] rackLocation = new int[2], fieldLocation = new int[2];
                ownName.getLocationInWindow(rackLocation);
                getLocationInWindow(fieldLocation);
                return new PointF(rackLocation[0] + ownName.getWidth() - dp(9) * scale - fieldLocation[0], rackLocation[1] + ownName.getHeight() / 2f - fieldLocation[1]);
            }
            SeatLabel label = seatLabel(visualSeat, seats[visualSeat].x, visibleCount(visualSeat));
            return new PointF(label.bounds.right - dp(10) * scale, label.nameY);
        }

        /**
         * Sets seat centres and draws rails, empty chairs, labels and tiles.
         */
        private void drawSeats(Canvas canvas, boolean showTiles) {
            float scale = rackScale(), y = getHeight() - footerHeight / 2f;
            seats[0].set(felt.centerX(), y);
            if (!soloWaiting()) drawRackRail(canvas, 0);
            if (remote != null && occupancy[0] == null && !seatChoiceShown(0)) drawEmptyChair(canvas, 0);
            if (showTiles && remote != null && (remoteSeat < 0 || finishReveal && rackViews.isEmpty()))
                drawSeatTiles(canvas, 0, visibleCount(0));
            for (int seat : visualSeats()) if (seat != 0) {
                int count = visibleCount(seat);
                DominoTileFlow.Pose tilePose = seatTile(0, seat, 0, 1, -1);
                seats[seat].set(tilePose.x, tilePose.y);
                if (remote != null && occupancy[seat] == null) {
                    if (!seatChoiceShown(seat)) drawEmptyChair(canvas, seat);
                    continue;
                }
                drawRackRail(canvas, seat);
                drawSeatLabel(canvas, seat, seatLabel(seat, tilePose.x, count), scale);
                if (!showTiles) continue;
                drawSeatTiles(canvas, seat, count);
            }
        }

        private boolean seatChoiceShown(int seat) {
            ImageButton button = seatChoices[artSeat(seat)];
            return button != null && button.getVisibility() == View.VISIBLE;
        }

        private void drawEmptyChair(Canvas canvas, int seat) {
            PointF anchor = seatChoiceAnchor(seat);
            float halfWidth = dp(24), halfHeight = dp(15);
            float centerX = Math.max(felt.left + halfWidth + dp(7), Math.min(anchor.x, felt.right - halfWidth - dp(7)));
            float centerY = Math.max(felt.top + halfHeight + dp(7), anchor.y);
            paint.setColor(0xEE16261E);
            canvas.drawRoundRect(centerX - halfWidth, centerY - halfHeight, centerX + halfWidth, centerY + halfHeight, dp(8), dp(8), paint);
            paint.setColor(0xFF47554A);
            canvas.drawRoundRect(centerX - halfWidth + dp(2), centerY - halfHeight + dp(2), centerX + halfWidth - dp(2), centerY + halfHeight - dp(3), dp(6), dp(6), paint);
            int glyphRadius = dp(10);
            emptyChair.setBounds(Math.round(centerX) - glyphRadius, Math.round(centerY) - glyphRadius, Math.round(centerX) + glyphRadius, Math.round(centerY) + glyphRadius);
            emptyChair.draw(canvas);
        }

        private PointF seatChoiceAnchor(int seat) {
            return boardLayout.seatAnchor(shownSeat(seat), displayCapacity(), handSize(), footerHeight);
        }

        /**
         * Draws a seat's tiles; revealed ones flip one after another, and one slot stays empty for
         * a held tile.
         */
        private void drawSeatTiles(Canvas canvas, int seat, int handSize) {
            List<Tile> hidden = finishReveal && !finishedHands.isEmpty()
                    ? finishedHands.get(seat) : Collections.emptyList();
            long revealElapsed = SystemClock.uptimeMillis() - revealAt;
            int hiddenTile = hiddenRemoteRackIndex(seat, handSize, AnimationUtils.currentAnimationTimeMillis());
            boolean flipping = !hidden.isEmpty() && ValueAnimator.areAnimatorsEnabled();
            for (int index = 0; index < handSize; index++) {
                if (index == hiddenTile) continue;
                DominoTileFlow.Pose pose = seatTile(0, seat, index, handSize, -1);
                if (index >= hidden.size()) {
                    drawBack(canvas, pose);
                    continue;
                }
                // Revealed tiles flip over one after another, 20 ms apart.
                float turn = flipping ? Math.max(0, Math.min(1, (revealElapsed - index * 20L) / 220f)) : 1;
                float cosine = (float) Math.cos(turn * Math.PI);
                int save = canvas.save();
                canvas.rotate(pose.angle, pose.x, pose.y);
                drawTile(canvas, paint, pose.x, pose.y,
                        pose.width * Math.max(0.07f, Math.abs(cosine)),
                        pose.height, 0,
                        hidden.get(index), 0, turn < .5f);
                canvas.restoreToCount(save);
                if (turn < 1) postInvalidateOnAnimation();
            }
        }

        /**
         * Slot hidden because an opponent holds its tile.
         */
        private int hiddenRemoteRackIndex(int seat, int handSize, long frameTime) {
            if (seat == 0 || handSize == 0 || finishReveal) return -1;
            Gesture gesture = activeRemoteGrip(seat);
            if (gesture == null) return -1;
            if (frameTime - gesture.began < 95L) {
                postInvalidateOnAnimation();
                return -1;
            }
            return remoteRackIndex(seat, handSize, gesture.leftHand);
        }

        private void rackBounds(int visualSeat, RectF area) {
            boardLayout.rackBounds(shownSeat(visualSeat), displayCapacity(), handSize(), footerHeight,
                    rack.getHeight(), ownName.getHeight(), area);
        }

        private void drawRackRail(Canvas canvas, int visualSeat) {
            boardLayout.drawRackRail(canvas, paint, shownSeat(visualSeat), displayCapacity(), handSize(),
                    footerHeight, rack.getHeight(), ownName.getHeight());
        }

        private void drawBack(Canvas canvas, DominoTileFlow.Pose pose) {
            drawTile(canvas, paint, pose.x, pose.y, pose.width, pose.height, pose.angle, null,
                    0, true);
        }

        private void drawStock(Canvas canvas, int size) {
            DominoTileFlow.Rect area = stockArea();
            for (int i = 0; i < size; i++) drawBack(canvas, DominoTileFlow.stock(i, i, size, area));
        }

        private DominoTileFlow.Rect washArea() {
            RectF area = playSpace();
            if (area.isEmpty())
                area.set(felt.left + felt.width() * 0.24f, felt.top + felt.height() * 0.34f,
                        felt.right - felt.width() * 0.24f, felt.top + felt.height() * 0.65f);
            return new DominoTileFlow.Rect(area.left, area.top, area.right, area.bottom);
        }

        private DominoTileFlow.Rect stockArea() {
            return boardLayout.stockArea();
        }

        private DominoTileFlow.Pose rackSlot(int identity, int visualSeat, int displayIndex,
                                            int handSize, int key) {
            return boardLayout.rackSlot(identity, shownSeat(visualSeat), displayIndex, handSize, key,
                    displayCapacity(), handSize(), footerHeight, rack.getHeight(), ownName.getHeight());
        }

        /**
         * Own rack slots use the real rack view positions when laid out.
         */
        private DominoTileFlow.Pose seatTile(int identity, int visualSeat, int displayIndex,
                                            int handSize, int key) {
            if (visualSeat == 0 && displayIndex < rackViews.size()) {
                RackTile view = rackViews.get(displayIndex);
                if (view.getWidth() > 0) {
                    PointF center = boardPoint(view, view.getWidth() / 2f, view.getHeight() / 2f);
                    return new DominoTileFlow.Pose(identity, center.x, center.y, view.faceWidth(),
                            view.faceHeight(), view.tile.rackFlipped ? 180 : 0, key);
                }
            }
            return rackSlot(identity, visualSeat, displayIndex, handSize, key);
        }

        private float sideRackCenter() {
            return boardLayout.sideRackCenter(displayCapacity());
        }

        /**
         * Builds a collection plan from stock, chain and hands. If more tiles are shown than a set
         * holds, the board is stocked directly.
         */
        private DominoTileFlow.Plan collectTiles(long motionStart) {
            int tileCount = setSize();
            DominoTileFlow.Pose[] poses = new DominoTileFlow.Pose[tileCount];
            DominoChainMotion.Layout chain = layout(null);
            int rackCount = chain == null ? 0 : chain.positions.size();
            for (int visualSeat : visualSeats()) rackCount += visibleCount(visualSeat);
            if (rackCount > tileCount) {
                collectPending = false;
                tilesStocked = true;
                post(DominoPreview.this::refresh);
                return null;
            }
            int drawPileCount = tileCount - rackCount, next;
            int[] keys = new int[tileCount], owners = new int[tileCount];
            Arrays.fill(owners, -1);
            float[] x = new float[4], y = new float[4];
            Arrays.fill(keys, -1);
            DominoTileFlow.Rect area = stockArea();
            for (int i = next = 0; i < drawPileCount; i++) poses[next++] = DominoTileFlow.stock(i, i, drawPileCount, area);
            if (chain != null) for (DominoChainMotion.Pose old : chain.positions) {
                DominoChainMotion.Pose from = reflowFrom.get(old.id),
                        moved = DominoChainMotion.interpolate(from, old, chainReflow(motionStart));
                poses[next] = new DominoTileFlow.Pose(next, moved.x, moved.y, moved.width, moved.height, moved.angle, moved.key);
                next++;
            }
            for (int visualSeat : visualSeats()) {
                x[visualSeat] = seats[visualSeat].x;
                y[visualSeat] = seats[visualSeat].y;
                List<Tile> hand = remote != null && (visualSeat != 0 || remoteSeat < 0 || round.hands.get(visualSeat).isEmpty()) ?
                        finishedHands.isEmpty() ? Collections.emptyList() : finishedHands.get(visualSeat)
                        : round.hands.get(visualSeat);
                int handSize = visibleCount(visualSeat);
                for (int i = 0; i < handSize; i++) {
                    int seed = i < hand.size() ? DominoPreview.key(hand.get(i)) : -1;
                    // Shown tiles carry their key on the pose; the others pass it to the plan separately.
                    boolean shown = visualSeat == 0 && (remote == null || remoteSeat >= 0) ||
                            revealAt > 0 && seed != -1;
                    if (!shown) keys[next] = seed;
                    owners[next] = visualSeat;
                    poses[next] = seatTile(next, visualSeat, i, handSize, shown ? seed : -1);
                    next++;
                }
            }
            return DominoTileFlow.collect(poses, drawPileCount, collectionSeat,
                    owners, visualSeats(), x, y, area, washArea(), keys,
                    round.revision);
        }

        /**
         * Builds a deal plan: tiles from the stock or last wash, mixed, matched to rack slots, and
         * the rest back to the stock. Waits while rack views are unsized.
         */
        private DominoTileFlow.Plan dealTiles() {
            if (!rackViews.isEmpty() && rackViews.get(0).getWidth() <= 0) return null;
            int tileCount = setSize();
            DominoTileFlow.Pose[] stock = new DominoTileFlow.Pose[tileCount];
            DominoTileFlow.Pose[] hands = new DominoTileFlow.Pose[tileCount];
            int[] ownerIds = new int[tileCount];
            Arrays.fill(ownerIds, -1);
            boolean[] reserved = new boolean[tileCount];
            int[] handCounts = new int[4];
            float[] handX = new float[4], handY = new float[4];
            DominoTileFlow.Rect stockArea = stockArea(), seatArea = washArea();
            boolean usingWash = washedTiles != null && washedTiles.length == tileCount;
            for (int index = 0; index < tileCount; index++)
                stock[index] = usingWash ? washedTiles[index] :
                        DominoTileFlow.stock(index, index, tileCount, stockArea);
            DominoTileFlow.Pose[] mixed = usingWash ? stock :
                    DominoTileFlow.initialMix(stock, seatArea, random.nextLong());
            int[] shownSeats = visualSeats();
            int[] receivers = new int[shownSeats.length];
            int receiverIds = 0;
            for (int visualSeat : shownSeats) {
                handX[visualSeat] = seats[visualSeat].x;
                handY[visualSeat] = seats[visualSeat].y;
                int handSize = visibleCount(visualSeat);
                handCounts[visualSeat] = handSize;
                if (handSize > 0) receivers[receiverIds++] = visualSeat;
            }
            List<List<DominoTileFlow.Pose>> rackPoses = new ArrayList<>(4);
            for (int seat = 0; seat < 4; seat++) {
                List<DominoTileFlow.Pose> poses = new ArrayList<>(handCounts[seat]);
                for (int i = 0; i < handCounts[seat]; i++) poses.add(seatTile(0, seat, i, handCounts[seat], -1));
                rackPoses.add(poses);
            }
            int[][] assignments = DominoTileFlow.matchPickups(mixed, rackPoses, handX, handY, seatArea);
            for (int seat : shownSeats)
                for (int i = 0; i < handCounts[seat]; i++) {
                    int seed = seat == 0 && i < round.hands.get(0).size() ?
                            DominoPreview.key(round.hands.get(0).get(i)) : -1;
                    int tile = assignments[seat][i];
                    reserved[tile] = true;
                    ownerIds[tile] = seat;
                    hands[tile] = seatTile(tile, seat, i, handCounts[seat], seed);
                }
            ArrayList<DominoTileFlow.Pose> remaining = new ArrayList<>();
            for (DominoTileFlow.Pose pose : mixed) if (!reserved[pose.id]) remaining.add(pose);
            // Leftover tiles return to the stock ordered left to right.
            remaining.sort(Comparator.comparingDouble((DominoTileFlow.Pose pose) -> pose.x)
                    .thenComparingDouble(pose -> pose.y));
            for (int index = 0; index < remaining.size(); index++) {
                int tile = remaining.get(index).id;
                hands[tile] = DominoTileFlow.stock(tile, index, remaining.size(), stockArea);
            }
            return DominoTileFlow.deal(stock, mixed, hands, ownerIds,
                    java.util.Arrays.copyOf(receivers, receiverIds), handX, handY,
                    stockArea, seatArea);
        }

        /** Number of tiles shown in a seat's rack, minus one tile still in flight locally. */
        private int visibleCount(int s) {
            if (!visibleSeat(s)) return 0;
            // During a reveal the revealed hand size wins.
            if (revealAt > 0L && !finishedHands.isEmpty()) return finishedHands.get(s).size();
            int n = remote != null && (s != 0 || remoteSeat < 0)
                    ? publicHandCounts[s] : round.hands.get(s).size();
            // Practice: the tile in flight no longer counts.
            if (remote == null && moving != null && flight != null && moving.player == s)
                return Math.max(0, n - 1);
            return n;
        }

        /**
         * Lays out a seat label: name with stack, time line, and size shrinking and ellipsizing to
         * fit.
         */
        private SeatLabel seatLabel(int seat, float x, int s) {
            float scale = rackScale();
            int rs = shownSeat(seat);
            float y = rs == 2
                    ? felt.top + dp(20) * scale
                    : seatTile(0, seat, 0, s, -1).y
                            - Math.max(dp(14), dp(16) * scale);
            String name = seatName(seat);
            String stack = seatAmount(seat);
            String time = seatTime(seat);
            boolean stackSeparate = rs != 2 && !stack.isEmpty();
            String meta = stack.isEmpty() || stackSeparate ? "" : " \u00B7 " + stack;
            float nameSize = dp(11) * Math.max(.86f, scale);
            boolean micSlot = rs == 2
                    && microphones.containsKey(occupancy[seat])
                    && !withdrawnSeats[seat];
            float right = felt.right - (micSlot ? dp(44) : 0);
            boolean eyes = showEyes(seat);
            float proximity = !eyes && locationState(seat) != null
                    ? dp(15) * scale : 0;
            float nearby = eyes ? dp(18) * scale : 0;
            float maxText = Math.max(1, (rs == 2
                    ? right - felt.left - dp(24)
                    : Math.min(dp(152), felt.width() * .42f) - dp(12))
                    - proximity - nearby);
            paint.setTextSize(nameSize);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            if (paint.measureText(meta) > maxText) {
                nameSize *= maxText / paint.measureText(meta);
                paint.setTextSize(nameSize);
            }
            if (paint.measureText(name + meta) > maxText) {
                int n = paint.breakText(name, true,
                        Math.max(0, maxText - paint.measureText("\u2026" + meta)),
                        null);
                // Never cut a surrogate pair in half.
                if (n > 0 && Character.isHighSurrogate(name.charAt(n - 1))) n--;
                name = n == 0 ? "" : name.substring(0, n) + "\u2026";
            }
            String textLabel = name.isEmpty() && !stackSeparate ? stack : name + meta;
            float stackWidth = stackSeparate ? paint.measureText(stack) : 0;
            float stackSize = stackWidth > maxText
                    ? nameSize * maxText / stackWidth : nameSize;
            float contentWidth = Math.max(paint.measureText(time),
                    Math.max(paint.measureText(textLabel),
                            Math.min(maxText, stackWidth)));
            float width = contentWidth / 2 + dp(5) * scale
                    + (proximity + nearby) / 2;
            float lineHeight = dp(2) + nameSize;
            float timeY = time.isEmpty() ? y : y - lineHeight;
            float nameY = stackSeparate ? timeY - lineHeight : timeY;
            float halfHeight = lineHeight * .6f;
            float cy = nameY - halfHeight;
            float by = y + halfHeight;
            float maxC = right, minC = felt.left;
            float cx = Math.max(minC + width + dp(2),
                    Math.min(x, maxC - width - dp(2)));
            return new SeatLabel(new RectF(cx - width, cy, cx + width, by),
                    textLabel, stackSeparate ? stack : "", time, nameY,
                    timeY, y, nameSize, stackSize);
        }

        /**
         * Draws a label with backing for turn, winner or known stack, location badge, name, stack,
         * time and a winner tag.
         */
        private void drawSeatLabel(Canvas canvas, int s, SeatLabel seatLabel, float scale) {
            boolean active = !round.finished && s == round.turn;
            boolean winning = winningSeat(s);
            RectF bounds = seatLabel.bounds;
            float x = bounds.centerX();
            boolean backing = active || winning || publicStacks[s] >= 0;
            if (backing) {
                paint.setColor(winning ? 0xFF3A2B16
                        : active ? 0xFF367655 : 0xCC12392B);
                canvas.drawRoundRect(bounds, dp(8), dp(8), paint);
                if (winning) {
                    paint.setColor(0xFFF3C36E);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(Math.max(1, dp(1) * scale));
                    canvas.drawRoundRect(bounds, dp(8), dp(8), paint);
                    paint.setStyle(Paint.Style.FILL);
                }
            }
            int color = active || winning ? 0xFFF3C36E : 0xFFF4FFF7;
            String label = seatLabel.headline;
            boolean central = showEyes(s);
            TableLocationAdvisory.State badge = central
                    ? null : locationState(s);
            float badgeDx = badge == null ? 0 : dp(7.5f) * scale;
            if (central) {
                nearbyLink.drawBadge(canvas, bounds.right
                        - dp(10) * scale, seatLabel.nameY,
                        dp(1) * scale * .66f);
                badgeDx -= dp(9) * scale;
            }
            proximityPin.draw(canvas,
                    bounds.left + dp(8) * scale, seatLabel.nameY,
                    dp(6) * scale, badge);
            drawCentered(canvas, label,
                    x + badgeDx, seatLabel.nameY, seatLabel.textSize, color, true);
            if (!seatLabel.amount.isEmpty()) drawCentered(canvas,
                    seatLabel.amount, x, seatLabel.amountY,
                    seatLabel.amountSize, color, true);
            if (!seatLabel.time.isEmpty()) drawCentered(canvas,
                    seatLabel.time, x, seatLabel.timeY, seatLabel.textSize,
                    active ? 0xFFF3C36E : 0xFFF4FFF7, true);
            if (winning) {
                float w = paint.measureText("WINNER") / 2 + dp(5) * scale;
                float bx = Math.max(felt.left + w + dp(2), Math.min(x, felt.right - w - dp(2)));
                float top = bounds.top - dp(9) * scale;
                top = Math.max(felt.top + dp(6) * scale, top);
                paint.setColor(0xFFF3C36E);
                canvas.drawRoundRect(bx - w, top - dp(6) * scale,
                        bx + w, top + dp(6) * scale, dp(6), dp(6), paint);
                drawCentered(canvas, "WINNER", bx, top, seatLabel.textSize,
                        0xFF35200B, true);
            }
        }

        /**
         * Current chain layout, or with a tile's possible ends; null when the play space is too
         * small.
         */
        private DominoChainMotion.Layout layout(Tile incoming) {
            if (round.longana) return DominoChainMotion.armLayout(
                    longanaLayout(null, -1, false));
            RectF zone = playSpace();
            Tile active = round.opening != null ? round.opening : incoming;
            if (active == null || zone.width() < dp(30) || zone.height() < dp(28))
                return null;
            int incomingOpenEnds = incoming == null || round.opening == null
                    ? 0 : round.ends(incoming);
            int incomingLowKey = (incomingOpenEnds & 1) == 0 ? -1
                    : round.lowEnd * 10 + incoming.other(round.lowEnd);
            int incomingHighKey = (incomingOpenEnds & 2) == 0 ? -1
                    : round.highEnd * 10 + incoming.other(round.highEnd);
            return DominoChainMotion.layout(key(active), keysInOrder(round.head),
                    keysInOrder(round.tail), incomingLowKey, incomingHighKey,
                    zone.left, zone.top, zone.right, zone.bottom,
                    boardLayout.tileUnit());
        }

        /**
         * Chain layout after placing a tile at an end.
         */
        private DominoChainMotion.Layout plannedLayout(Tile t, int end) {
            if (round.longana) return DominoChainMotion.armLayout(
                    longanaLayout(t, end, true));
            RectF sp = playSpace();
            if (sp.width() < dp(30) || sp.height() < dp(28)) return null;
            int opening = round.opening == null ? -1 : key(round.opening);
            int endValue = end == 0 ? round.lowEnd : round.highEnd;
            int incoming = opening < 0 ? key(t) : endValue * 10 + t.other(endValue);
            return DominoChainMotion.afterPlacement(opening,
                    keysInOrder(round.head), keysInOrder(round.tail), incoming, end,
                    sp.left, sp.top, sp.right, sp.bottom, boardLayout.tileUnit());
        }

        Landing plannedLanding(Tile t, int end) {
            return landingIn(plannedLayout(t, end), t);
        }

        /**
         * Longana layout; the incoming key is the arm end followed by the tile's other pip.
         */
        private DominoLongana.Layout longanaLayout(Tile incoming,
                int arm, boolean continuation) {
            RectF sp = playSpace();
            int opening = round.opening == null ? -1 : key(round.opening);
            // Arm 4 is the spinner itself; other arms take the tile by their open end.
            int incomingKey = incoming == null ? -1 : arm == 4 ? key(incoming)
                    : arm >= 0 && arm < longanaArms.length && longanaArms[arm] != null
                            && incoming.has(longanaArms[arm].end)
                    ? longanaArms[arm].end * 10
                            + incoming.other(longanaArms[arm].end) : -1;
            return DominoLongana.layout(opening, longanaArms, seat -> shownSeat(relativeSeat(seat)),
                    incomingKey, arm, sp.left, sp.top, sp.right, sp.bottom,
                    boardLayout.tileUnit(), continuation);
        }

        /**
         * Marks the reachable longana arms; the arm of the seat on turn gets a
         * larger, brighter ring.
         */
        private void drawOpenArms(Canvas canvas) {
            if (round.opening == null || round.finished) return;
            paint.setStrokeWidth(dp(1));
            paint.setStyle(Paint.Style.STROKE);
            for (int a = 0; a < longanaArms.length; a++) {
                DominoLongana.Arm arm = longanaArms[a];
                boolean turn = relativeSeat(a) == round.turn;
                if (arm == null || !arm.active || !arm.open && !turn) continue;
                DominoLongana.Layout layout = longanaLayout(
                        new Tile(arm.end, arm.end), a, false);
                if (layout == null || layout.candidate == null) continue;
                paint.setColor(turn ? 0xFFF3C36E : 0xFFCEE3BC);
                canvas.drawCircle(layout.candidate.x, layout.candidate.y,
                        dp(turn ? 6 : 4), paint);
            }
            paint.setStyle(Paint.Style.FILL);
        }

        private Landing longanaCandidate(Tile t, int arm) {
            if ((round.ends(t) & (1 << arm)) == 0) return null;
            DominoLongana.Layout lay = longanaLayout(t, arm, false);
            return lay == null || lay.candidate == null ? null
                    : landingFrom(lay.candidate, t);
        }

        /**
         * Ghost for an end, or the lead spot before the opening.
         */
        private Landing candidate(DominoChainMotion.Layout lay, Tile t, int end) {
            if (end > 1 || lay == null || (round.ends(t) & (1 << end)) == 0)
                return null;
            DominoChainMotion.Pose pose = round.opening == null
                    ? lay.leftEnd : end == 0 ? lay.ghostHead : lay.ghostTail;
            return pose == null ? null : landingFrom(pose, t);
        }

        /**
         * Turns 180° when the tile's first pip is not the pose's leading pip.
         */
        private Landing landingFrom(DominoChainMotion.Pose pose, Tile t) {
            return new Landing(pose.x, pose.y, pose.width, pose.height,
                    pose.angle + (pose.key / 10 == t.first ? 0 : 180));
        }

        /**
         * Chain tip nearer to the point; 0 when there is no layout.
         */
        int nearestOpenEnd(float x, float y) {
            DominoChainMotion.Layout lay = layout(null);
            if (lay == null) return 0;
            double a = Math.hypot(x - lay.tipX(0), y - lay.tipY(0));
            double b = Math.hypot(x - lay.tipX(1), y - lay.tipY(1));
            return a <= b ? 0 : 1;
        }

        /**
         * Nearest ghost: any arm in longana, head or tail otherwise.
         */
        int nearestGhost(Tile t, float x, float y) {
            if (round.longana) {
                int best = -1;
                double distance = Double.POSITIVE_INFINITY;
                for (int arm = 0; arm < ghosts.length; arm++) {
                    Landing ghost = landing(t, arm);
                    double d = ghost == null ? Double.POSITIVE_INFINITY
                            : Math.hypot(x - ghost.x, y - ghost.y);
                    if (d < distance) {
                        distance = d;
                        best = arm;
                    }
                }
                return best;
            }
            Landing head = landing(t, 0), tail = landing(t, 1);
            if (head == null) return tail != null ? 1 : -1;
            if (tail == null) return 0;
            return Math.hypot(x - head.x, y - head.y)
                    <= Math.hypot(x - tail.x, y - tail.y) ? 0 : 1;
        }

        /** Ghost under the finger, or the previous one while it is still valid. */
        int hoverGhost(Tile t, float x, float y, int previous) {
            int nearest = nearestGhost(t, x, y);
            Landing ghost = nearest < 0 ? null : landing(t, nearest);
            if (ghost != null && Math.hypot(x - ghost.x, y - ghost.y) <= dp(105))
                return nearest;
            if (previous >= 0 && landing(t, previous) != null) return previous;
            return -1;
        }

        private void drawGhost(Canvas canvas, Tile t, Landing landing, boolean hot) {
            float reach = (float) Math.hypot(landing.width, landing.height) / 2 + dp(3);
            int layer = canvas.saveLayerAlpha(landing.x - reach, landing.y - reach,
                    landing.x + reach, landing.y + reach, hot ? 176 : 108);
            drawTile(canvas, paint, landing.x, landing.y, landing.width, landing.height,
                    landing.angle, t, 0xFFB9EAB9, false);
            canvas.restoreToCount(layer);
            int save = canvas.save();
            canvas.translate(landing.x, landing.y);
            canvas.rotate(landing.angle);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(hot ? dp(2) : Math.max(.8f, dp(1) * .74f));
            paint.setColor(hot ? 0xFFE0FCA9 : 0xBAC6F4B7);
            float radius = landing.width * .13f;
            canvas.drawRoundRect(-landing.width / 2, -landing.height / 2,
                    landing.width / 2, landing.height / 2, radius, radius, paint);
            paint.setStyle(Paint.Style.FILL);
            canvas.restoreToCount(save);
        }

        /**
         * End for a tile dropped at (x, y): 0 head, 1 tail, 2 undecided between
         * both, -1 none; in longana the nearest arm.
         */
        int dropEnd(Tile t, float x, float y) {
            // The play space is widened 14 dp sideways and 10 dp vertically for drops.
            int ends = round.ends(t);
            RectF zone = playSpace();
            zone.inset(-dp(14), -dp(10));
            if (ends == 0 || !zone.contains(x, y)) return -1;
            if (round.longana) return nearestGhost(t, x, y);
            if (round.opening == null) return 0;
            int ghost = ghostAt(t, x, y);
            if (ghost != -1) return ghost;
            // Near the felt centre with both ends open the drop stays undecided.
            if (Math.hypot(x - felt.centerX(), y - felt.centerY()) <= dp(12))
                return ends == 3 ? 2 : ends == 1 ? 0 : 1;
            DominoChainMotion.Layout lay = layout(t);
            if (lay == null) return -1;
            double head = Math.hypot(x - lay.tipX(0), y - lay.tipY(0));
            double tail = Math.hypot(x - lay.tipX(1), y - lay.tipY(1));
            int nearer = head <= tail ? 0 : 1;
            // Close to one tip and clearly nearer it: that end, if legal.
            if (Math.min(head, tail) <= dp(33) && Math.abs(head - tail) > dp(12)) {
                if ((1 << nearer & ends) == 0) return -1;
            } else {
                if (ends != 3) return ends == 1 ? 0 : 1;
                if (Math.abs(head - tail) <= dp(18)) return 2;
            }
            return nearer;
        }
        // Accessibility action ids: chain ends start at END_ACTION, longana arms at ARM_ACTION.
        private static final int END_ACTION=16971089, ARM_ACTION=16971092;
        private final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * A flick below the play space counts as a drop at the play space's middle height.
         */
        int flickEnd(Tile tile,float x,float y){
            RectF space=playSpace(); if(space.isEmpty()||y<space.bottom||x<space.left||x>space.right)return -1;
            return dropEnd(tile,x,space.centerY());
        }
        /**
         * The ghost drawn this frame when available, else computed.
         */
        Landing landing(Tile tile,int end){return displayedPreview==tile&&ghosts[end]!=null?ghosts[end]:round.longana?longanaCandidate(tile,end):candidate(layout(tile),tile,end);}
        Landing placedLanding(Tile tile){return landingIn(layout(null),tile);}
        private Landing landingIn(DominoChainMotion.Layout layout,Tile tile){
            if(layout!=null)for(DominoChainMotion.Pose pose:layout.positions)if(pose.id==tileKey(tile))return landingFrom(pose,tile);return null;
        }
        // Maps a normalized gesture point to view pixels, rotated for the seat's side of the table.
        PointF gesturePoint(Gesture g,int seat){
            final float x=g.x,y=g.y;
            switch(shownSeat(seat)){
                case 1:return new PointF((1f-y)*getWidth(),x*getHeight());
                case 2:return new PointF((1f-x)*getWidth(),(1f-y)*getHeight());
                case 3:return new PointF(y*getWidth(),(1f-x)*getHeight());
                default:return new PointF(x*getWidth(),y*getHeight());
            }
        }
        /**
         * Voice button beside the label on the side away from the edge, or above it when neither
         * side fits.
         */
        PointF voiceAnchor(int seat){
            int n=visibleCount(seat);float mid=getWidth()/2f;float edge=seatTile(0,seat,0,1,-1).x;SeatLabel label=seatLabel(seat,edge,n);
            RectF box=label.bounds;float radius=dp(18),gap=dp(2),left=box.left-gap-radius,right=box.right+gap+radius,width=getWidth()-radius;
            boolean leftSide=box.centerX()<mid;float first=leftSide?right:left,second=leftSide?left:right;float y=Math.max(radius,Math.min(getHeight()-radius,box.centerY()));
            if(first>=radius&&first<=width)return new PointF(first,y);if(second>=radius&&second<=width)return new PointF(second,y);
            float above=box.top-gap-radius-(winningSeat(seat)?dp(16f):0);return new PointF(Math.max(radius,Math.min(edge,width)),Math.max(radius,above));
        }
        /**
         * Knock spot: side seats at the side rack centre, others right of centre near top or
         * bottom.
         */
        PointF knockPoint(int seat){
            float side=felt.left+dp(67),top=felt.right-dp(67);int shown=shownSeat(seat);
            switch(shown){case 1:return new PointF(side,sideRackCenter());case 3:return new PointF(top,sideRackCenter());default:break;}
            float y=shown==2?felt.top+dp(84):Math.min(felt.bottom-dp(58),playSpace().bottom-dp(4));return new PointF(felt.centerX()+dp(20),y);
        }
        /**
         * Balance point: own name when seated, else the seat label's stack line.
         */
        PointF balanceAnchor(int seat){
            if(seat==0&&remoteSeat>=0)return ownName.isShown()&&ownName.getWidth()>0?new PointF(footer.getLeft()+ownName.getX()+ownName.getWidth()/2f,footer.getTop()+ownName.getY()+ownName.getHeight()/2f):new PointF(felt.centerX(),playSpace().bottom-dp(12));
            int n=visibleCount(seat);SeatLabel label=seatLabel(seat,seatTile(0,seat,0,1,-1).x,n);return new PointF(label.bounds.centerX(),label.amountY);
        }
        /**
         * Clamps a knock to the seat's region.
         */
        PointF visibleKnockPoint(int seat,float x,float y){
            float edge=Math.min(felt.width()*.23f,dp(74)),endY=Math.min(felt.height()*.2f,dp(74)),side=Math.min(felt.width()*.43f,dp(129)),vertical=Math.min(felt.height()*.35f,dp(155));
            int shown=shownSeat(seat);
            float left=felt.left+(shown==1?side:edge),right=felt.right-(shown==3?side:edge);
            float top=felt.top+(shown==2?vertical:endY),bottom=felt.bottom-(shown==0?vertical:endY);
            return new PointF(Math.max(left,Math.min(right,x)),Math.max(top,Math.min(bottom,y)));
        }
        void clearTapPair(){trackingFelt=false;touchedEnd=-1;firstKnockRevision=-1;firstKnockAt=-1;}

        /**
         * Touch on the felt: tapping a ghost places the selected tile; taps elsewhere count as
         * knocks.
         */
        @Override public boolean onTouchEvent(MotionEvent event) {
            int action=event.getActionMasked(); float x=event.getX(),y=event.getY();
            if(action==MotionEvent.ACTION_DOWN) {
                if(touchingRack!=null||held!=null||!ownTurn())return false;
                touchedEnd=selected==null?-1:ghostAt(selected,x,y);
                trackingFelt=touchedEnd==-1&&felt.contains(x,y)&&canKnock(round.revision);
                if(touchedEnd==-1&&!trackingFelt)return false;
                touchX=x;touchY=y;touchAt=event.getEventTime();touchRevision=round.revision;return true;
            }
            if(action==MotionEvent.ACTION_CANCEL||action==MotionEvent.ACTION_POINTER_DOWN||Math.hypot(x-touchX,y-touchY)>touchSlop){clearTapPair();return true;}
            if(action!=MotionEvent.ACTION_UP)return true;
            long duration=event.getEventTime()-touchAt;int end=touchedEnd;boolean felt=trackingFelt;trackingFelt=false;touchedEnd=-1;
            // Taps over 250 ms or across revisions are ignored.
            if(duration>250||touchRevision!=round.revision)return true;
            if(end!=-1){
                clearTapPair();
                if(selected!=null&&ghostAt(selected,x,y)==end){performClick();chooseEnd(end);}
            } else if(felt&&this.felt.contains(x,y)&&canKnock(touchRevision))noteTap(x,y,event.getEventTime());
            return true;
        }
        /**
         * Two knocks close together form a pass: under 70 ms is a bounce, 70–340 ms within 76 dp
         * commits.
         */
        private void noteTap(float x,float y,long time){
            long gapMs=time-firstKnockAt;
            boolean near=firstKnockRevision==round.revision&&firstKnockAt>=0&&Math.hypot(x-firstKnockX,y-firstKnockY)<=dp(76);
            if(near&&gapMs>=0&&gapMs<70)return;
            boolean seal=near&&gapMs<=340&&gapMs>=70;
            if(seal){x=firstKnockX;y=firstKnockY;clearTapPair();}
            else{firstKnockAt=time;firstKnockRevision=round.revision;firstKnockX=x;firstKnockY=y;}
            manualKnock(x,y,round.revision,seal);
        }
        @Override public boolean performClick(){super.performClick();return true;}
        /**
         * End choice as accessibility actions when the selected tile has several ends.
         */
        @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info){
            super.onInitializeAccessibilityNodeInfo(info);
            if(selected==null||!ownTurn()||Integer.bitCount(round.tapEnds(selected))<2)return;
            if(round.longana){int ends=round.ends(selected);for(int i=0;i<capacity;i++)if((ends&(1<<i))!=0)info.addAction(new AccessibilityNodeInfo.AccessibilityAction(ARM_ACTION+i,"Colocar en el brazo de "+seatName(relativeSeat(i))+" con "+longanaArms[i].end));}
            else{info.addAction(new AccessibilityNodeInfo.AccessibilityAction(END_ACTION,"Colocar en el extremo con "+round.lowEnd));info.addAction(new AccessibilityNodeInfo.AccessibilityAction(END_ACTION+1,"Colocar en el extremo con "+round.highEnd));}
        }
        @Override public boolean performAccessibilityAction(int action,Bundle args){
            int end=round.longana?(action>=ARM_ACTION&&action<ARM_ACTION+capacity?action-ARM_ACTION:-1):(action==END_ACTION?0:action==END_ACTION+1?1:-1);
            if(end>=0&&selected!=null&&ownTurn()&&(round.tapEnds(selected)&(1<<end))!=0){chooseEnd(end);return true;}
            return super.performAccessibilityAction(action,args);
        }

        /**
         * Ghost hit under the point, extended 8 dp; the nearest centre wins.
         */
        private int ghostAt(Tile tile,float x,float y){int mask=round.ends(tile),best=-1;double bestDistance=Double.POSITIVE_INFINITY;
            for(int i=0;i<ghosts.length;i++){if((mask&(1<<i))==0)continue;Landing g=landing(tile,i);if(g==null)continue;double a=Math.toRadians(g.angle),dx=x-g.x,dy=y-g.y,u=dx*Math.cos(a)+dy*Math.sin(a),v=-dx*Math.sin(a)+dy*Math.cos(a),d=dx*dx+dy*dy;if(Math.abs(u)<=g.width/2+dp(8)&&Math.abs(v)<=g.height/2+dp(8)&&d<bestDistance){bestDistance=d;best=i;}} return best;}
        /**
         * Text centred vertically on y.
         */
        private void drawCentered(Canvas c,String s,float x,float y,float size,int color,boolean bold){p.setColor(color);p.setTextSize(size);p.setTypeface(bold?Typeface.DEFAULT_BOLD:Typeface.DEFAULT);p.setTextAlign(Paint.Align.CENTER);c.drawText(s,x,y-(p.ascent()+p.descent())/2f,p);}
  }

}
