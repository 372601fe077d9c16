package com.pelrera.app;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.drawable.RippleDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the whole domino table screen in code. A null remote means a local practice table that
 * deals itself at once; otherwise the view waits for remote state.
 */
final class DominoPreview {
    interface Remote {
        void next(long revision);
        void pass(long revision, boolean auto);
        void play(int part, int side, int slot, long revision, boolean flip);

        /**
         * Arm plays are rejected unless an implementation overrides this, so only clients that
         * support La Longana can send one.
         */
        default void playArm(int choice, int part, int side, long revision, boolean flip) {
            throw new IllegalStateException("El cliente no admite La Longana.");
        }

        void gesture(int part, boolean flip, float tx, float ty, boolean tile);

        /**
         * Muting is optional; by default the request is dropped with no effect.
         */
        default void mute(String userId) {}
    }

    private static final int PIPS[] = {
        0, 0x00000010, 0x00000101, 0x00000111, 0x00000145,
        0x00000155, 0x0000016d, 0x0000017d, 0x000001ef, 0x000001ff
    };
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
    private static final int PLACE_TILE_MS = 128;
    private static final long PRACTICE_TURN_MS = 25_000L;
    private static final long DOUBLE_TAP_MS = 340L;

    private static final long GRIP_MS = 95L;
    private static final long LIFT_MS = 42L;
    private static final long RESULT_FLIP_MS = 220L;
    private static final long RESULT_FLIP_STEP_MS = 20L;
    private static final int CHAIN_REFLOW_MS = 88;
    private static final long REFLOW_MS = 164L;
    private static final int LOCAL_PLACE_TILE_MS = 108;
    private static final int[] TWO_SEATS = {0, 2};
    private static final int[] THREE_SEATS = {0, 1, 3};
    private static final int[] FOUR_SEATS = {0, 1, 2, 3};
    private static final int[] STANDARD_DISPLAY = {0, 1, 2, 3};

    private final Activity activity;
    private final boolean dark;
    private final AppPalette palette;
    private final Remote remote;
    private final int touchSlop;
    private final DominoSound sound;
    private boolean compactWindow;

    private final LinearLayout root;
    private final FrameLayout header;
    private final FrameLayout table;
    private View headerActions;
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
    private final TableAudioButton[] peerVoice = new TableAudioButton[4];
    private final ImageButton[] seatChoices = new ImageButton[4];
    private final String[] remoteNames = new String[4];
    private final String[] occupancy = new String[4];
    private final String[] locationUsers = new String[4];
    private final String[] activeLocationUsers = new String[4];
    private final TableLocationBadge proximityPin =
        new TableLocationBadge();
    private final NearbySeatConnector nearbyLink =
        new NearbySeatConnector();
    /**
     * Starts as the identity order, so position n shows seat n until it is replaced.
     */
    private int[] displayedSeats = STANDARD_DISPLAY;
    private final NearbySeatPresentation.StableRing orderedRing =
        new NearbySeatPresentation.StableRing();
    private final long[] joinedAt = new long[4];
    private String seatingRoom = "";
    /**
     * Starts outside any seat index, so no real viewer matches the initial value.
     */
    private int seatingViewer = Integer.MIN_VALUE;
    private final String[] roundNames = new String[4];
    private final String[] roundOccupants = new String[4];
    private final int[] publicHandCounts = new int[4];
    private final boolean[] withdrawnSeats = new boolean[4];
    private final TurnLayer turnLayer;
    private final MotionLayer motionLayer;
    private final DominoResultPanel resultPanel;
    /**
     * The Runnables are kept in fields because each evaluation of a method reference makes a new
     * object. Only the stored instance can later be passed to removeCallbacks to cancel a pending
     * tick.
     */
    private final Runnable botTurn = this::playBot;
    private final Runnable automaticPass = this::tryAutomaticPass;
    private final Runnable resultTick = this::paintResultTime;
    private final Runnable soloRecapTick = this::endSoloRecap;
    private final Runnable reconnectTick = this::paintReconnectTime;
    private final Runnable reserveTick = this::paintTurnReserve;
    private JSONObject soloRecap;
    private JSONArray shownRecapPlayers;
    private JSONObject shownRecap;
    private long shownRecapFee;
    private RackTile pendingTap;
    private RackTile touchingRack;
    private final Runnable practiceTimeout = this::expirePracticeTurn;

    private final Round round = new Round();
    private final ArrayList<Knock> knocks = new ArrayList<>();
    private boolean spendingReserve;
    private MovingTile pickup, held;
    private MovingTile moving;
    /**
     * Each seat starts at -1.
     */
    private final long[] publicStacks = {-1, -1, -1, -1};
    private final long[] publicTurnReserves = {-1, -1, -1, -1};
    private final Gesture[] remoteGestures = new Gesture[4];
    private final Map<String, Boolean> microphones = new HashMap<>();
    private final Set<String> mutedOccupancies = new HashSet<>();
    private int remoteSeat = -1;
    private int remoteAutomaticSeat = -1;
    private int ownNameTone = -1;
    private int capacity = 4;
    private int maxPip = 9;
    /**
     * Defaults describe a nine-high set with ten-tile hands until table state replaces them.
     */
    private int variantMode = 9;
    private int tableHandSize = 10;
    private int liveSeatCount;
    private DominoLongana.Arm[] longanaArms = new DominoLongana.Arm[4];
    private boolean remoteWaiting = true;

    private boolean remoteListening;
    private boolean remoteReady;
    private boolean remoteStandAfterHand;
    private int readyForNextRound;
    private int minimumPlayers = 4;
    private long remotePendingRevision = -1;
    private long ownPassRevision = -1;
    private long remotePot = -1;
    private long turnReserve = -1;
    private boolean remoteQueued;
    private boolean remotePairRound;
    private boolean remoteAutoPass;
    private boolean awayLocally;
    private boolean remoteCanStart;
    private boolean remoteCanRebuy;
    private int remoteWinningSeats;
    private int remoteStockCount;
    private int remoteRoundNumber;
    private String remoteResult;
    private boolean tilesStocked = true;
    private boolean reconnectingLocally;
    private boolean publicObserver;
    private boolean closed;
    private String[] displayedUsers;
    private long remoteStake;
    private long passFee;
    private String remoteTableName = "";
    private String boardDescriptionBase = "";
    /**
     * This is the shared immutable empty list. Adding to it throws UnsupportedOperationException,
     * so the field must be replaced, never mutated.
     */
    private List<List<Tile>> finishedHands = Collections.EMPTY_LIST;
    private final ArrayList<RemotePlacement> remotePlacements = new ArrayList<>();
    private ValueAnimator remoteRequestFlight;
    private MovingTile remoteRequestTile;
    private final ArrayList<PassTransfer> passTransfers = new ArrayList<>();
    private final int[] publicPassEnds = {-1, -1, -1, -1};
    private long scheduledRevision = -1;
    private final ArrayList<RackTile> rackViews = new ArrayList<>();
    /**
     * Bound to the main looper, so everything posted here runs on the UI thread, in order with the
     * view updates.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Random random = new Random();
    private long turnDeadline;
    private long regularTurnDeadline;
    private long observedTurnDeadline;
    private final long[] reconnectDeadlines = new long[4];
    private final String[] reconnectNames = new String[4];
    private String connectionResult = "";
    private long turnDuration;
    private long turnClockSample;
    private long revealAt;
    private long rackReflowUntil;
    private long nextPassCueAt;
    private long passCueGeneration;

    private ValueAnimator flight, rackFlight;
    private DominoTileFlow.Plan tileFlow;
    private DominoTileFlow.Pose[] washedTiles;
    private long flowStarted;
    private long lastTapAt;
    private long tapRevision;
    private Tile selected;
    private boolean finishReveal, collectPending, dealPending, settledPot;
    private int collectionSeat, roundParticipants, seatingCapacity;
    private boolean seatingLongana;

    private PotFlight potFlight;
    private boolean stackMode;

    private JSONObject deferredState;
    private StakeFlight stakeFlight;
    private boolean suppressRemoteMoneyMotion;
    private long ownReconnectDeadline;
    private long deferredAt;
    private long nextHandDeadline;
    private long initialStartDeadline;
    private TableLocationAdvisory.Snapshot proximity;
    private Runnable chooseAnySeat;
    private IntConsumer chooseSeat;

    DominoPreview(Activity activity, Runnable onBack, boolean dark, boolean withSound, Remote remote) {
        this.activity = activity;
        this.dark = dark;
        palette = AppPalette.of(dark);
        this.remote = remote;
        touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        sound = withSound ? new DominoSound(activity.getApplicationContext()) : null;
        // Windows shorter than 440dp get the compact sizes for text, rack and header.
        boolean compact = activity.getResources().getConfiguration().screenHeightDp < 440;
        compactWindow = compact;
        int blue = palette.blue;

        root = new LinearLayout(activity);
        root.setTag("domino.preview");
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackground(ClubHomeArt.backdrop(dark));
        header = new FrameLayout(activity);
        // A remote table gets a 48dp header; a local one gets 29dp when compact, 33dp otherwise.
        root.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            dp(remote == null ? compact ? 29.0F : 33.0F : 48.0F)));

        TextView back = label("\u2039", 32, blue, false);
        back.setIncludeFontPadding(false);
        back.setContentDescription("Volver al club");
        back.setTag("domino.back");
        // & binds tighter than |, so the alpha of blue is replaced by 0x22. For example,
        // 0xff2266cc becomes 0x222266cc, a faint ripple of the same hue.
        back.setBackground(new RippleDrawable(ColorStateList.valueOf(palette.blue & 0xffffff | 0x22000000), null,
            surface(-1, 0, 24)));
        back.setOnClickListener(v -> onBack.run());
        header.addView(back, new FrameLayout.LayoutParams(dp(50.0F), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START));

        table = new FrameLayout(activity);
        LinearLayout.LayoutParams tableParams =
            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0F);
        tableParams.setMargins(dp(1.0F), 0, dp(1.0F), dp(1.0F));
        root.addView(table, tableParams);

        int nameHeight = dp(compact ? 18.0F : 23.0F);
        int rackHeight = dp(compact ? 46.0F : 76.0F);
        // The nested ternary is remote == null ? (compact ? 32 : 40) : 48.
        int actionsHeight = dp(remote == null ? compact ? 32 : 40 : 48.0F);
        int footerPadding = dp(compact ? 5.0F : 10.0F);
        // For a non-compact remote table this is 23 + 76 + 48 + 10 = 157dp. The footer uses this
        // height, and the waiting card and result panel margins derive from its parts.
        footerHeight = nameHeight + rackHeight + actionsHeight + footerPadding;

        board = new Board();
        table.addView(board, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));

        status = label("", compact ? 10 : 12, blue, true);
        status.setTag("domino.status");
        status.setSingleLine(true);
        status.setEllipsize(TextUtils.TruncateAt.END);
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
        // 53dp clears the 50dp back button at the start edge.
        headerParams.setMarginStart(dp(53.0F));
        // A remote table reserves 86dp at the end instead of 53dp.
        headerParams.setMarginEnd(dp(remote == null ? 53.0F : 86.0F));
        header.addView(handHeader, headerParams);

        connectionStatus = label("", compact ? 11 : 13, dark ? 0xffffd894 : 0xff624015, true);
        connectionStatus.setTag("domino.connection.status");
        connectionStatus.setPadding(dp(12.0F), dp(3.0F), dp(12.0F), dp(4.0F));
        connectionStatus.setVisibility(View.GONE);
        // The index puts the banner directly under the header and above the table.
        root.addView(connectionStatus, 1, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));

        locationReading = label("", compact ? 11 : 13, dark ? 0xffe1eddd : 0xff25442d, true);
        locationReading.setTag("domino.location.capture");
        locationReading.setPadding(dp(12.0F), dp(3.0F), dp(12.0F), dp(4.0F));
        locationReading.setSingleLine(true);
        locationReading.setEllipsize(TextUtils.TruncateAt.END);
        locationReading.setVisibility(View.GONE);
        // Index 2 assumes connectionStatus already sits at index 1, so this line is placed just
        // below it. Swapping the two additions would change the order.
        root.addView(locationReading, 2, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));

        footer = new LinearLayout(activity);
        footer.setOrientation(LinearLayout.VERTICAL);
        footer.setPadding(dp(12.0F), 0, dp(12.0F), footerPadding);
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
            // Only width changes relabel the seat; a change in height alone leaves the label as it
            // is.
            if (right - left != oldRight - oldLeft) {
                updateOwnSeatLabel(winningSeat(0));
            }
        });

        rack = new LinearLayout(activity);
        rack.setGravity(Gravity.CENTER);
        rack.setTag("domino.rack");
        footer.addView(rack, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rackHeight));
        rack.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // The rack is resized only when its width changes; layout passes that keep the width
            // skip sizeRack.
            if (right - left != oldRight - oldLeft) {
                sizeRack();
            }
        });

        footerActions = new FrameLayout(activity);
        footer.addView(footerActions, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, actionsHeight));
        Button[] buttons = new Button[2];
        pass = action("Pasar", "domino.pass", this::passTurn);
        buttons[0] = pass;
        pass.setAutoSizeTextTypeUniformWithConfiguration(8, 13, 1, TypedValue.COMPLEX_UNIT_SP);
        again = action("Nueva mano", "domino.new", this::newRound);
        buttons[1] = again;
        chooseSeatButton = seatButton("Elegir asiento", "domino.seat.choose", () -> {
            // The field is read at click time, so a chooser assigned later is picked up. While it
            // is null, a tap does nothing.
            Runnable any = this.chooseAnySeat;
            if (any != null) {
                any.run();
            }
        });
        chooseSeatButton.setVisibility(View.GONE);
        // Pass and new-hand share one centered 148dp slot and overlap. Visibility alone decides
        // which one is seen.
        for (int index = 0; index < 2; index++) {
            Button button = buttons[index];
            FrameLayout.LayoutParams buttonParams =
                new FrameLayout.LayoutParams(dp(148.0F), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
            buttonParams.setMargins(0, dp(2.0F), 0, dp(2.0F));
            footerActions.addView(button, buttonParams);
        }
        // The seat icon also sits in the center of the same action frame, on top of the two
        // buttons.
        footerActions.addView(chooseSeatButton, new FrameLayout.LayoutParams(dp(48.0F), dp(48.0F), Gravity.CENTER));
        automaticSeatButton = action("Sentarse", "domino.seating", () -> {
            // Same late lookup as the icon button: a null chooser makes the tap a no-op.
            Runnable any = this.chooseAnySeat;
            if (any != null) {
                any.run();
            }
        });
        automaticSeatButton.setVisibility(View.GONE);
        footerActions.addView(automaticSeatButton,
            new FrameLayout.LayoutParams(dp(148.0F), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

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
        int actionsBottom = actionsHeight + footerPadding;
        // The waiting card is lifted above the action row and the footer padding, plus 2dp or 11dp
        // of gap.
        waitingParams.bottomMargin = dp(compact ? 2.0F : 11.0F) + actionsBottom;
        table.addView(waitingSeat, waitingParams);

        // FrameLayout draws later children on top. The turn layer covers the board and footer, the
        // motion layer covers the turn layer, and the result panel added last is topmost.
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
        // The panel stops above the action row and the footer padding, plus 4dp, so the buttons
        // below it stay uncovered.
        resultParams.bottomMargin = actionsBottom + dp(4.0F);
        table.addView(resultPanel, resultParams);

        FullscreenWindow.protectContent(root, false);
        if (remote == null) {
            newRound();
            return;
        }
        // A remote table prepares an empty round and paints it rather than dealing locally.
        round.prepareRemote();
        refresh();
    }

    // Maps a display position to the seat shown there.
    private int shownSeat(int position) {
        // There is no bounds check; a position outside the mapped array throws
        // ArrayIndexOutOfBoundsException.
        return displayedSeats[position];
    }

    /**
     * The pip values are fixed, while rackFlipped is the only mutable state and only changes how
     * the tile faces in the rack.
     */
    static final class Tile {
        final int first, second; boolean rackFlipped;
        Tile(int first, int second) { this.first = first; this.second = second; }
        boolean isDouble() { return first == second; }
        boolean has(int value) { return first == value || second == value; }
        /**
         * If value is on neither half this returns first. On a double it returns the same value.
         */
        int other(int value) { return first == value ? second : first; }
        /**
         * For example, the 6|4 tile counts 10.
         */
        int pips() { return first + second; }
    }

    /**
     * Timing for stakes that fly one after another. The departure, end and arrival times are all
     * offsets from starts.
     */
    private static final class StakeFlight {
        private static final long STAGGER_MS = 125L;
        private static final long TRAVEL_MS = 730L;
        private static final long STAY_MS = 190L;
        // Bitmask of the participants whose stake travels.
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
         * Index 2 leaves 250ms after starts.
         */
        long departure(int index) { return starts + index * STAGGER_MS; }

        /**
         * With three participants this is starts + 2·125 + 730 + 190 = starts + 1170ms. With none,
         * departure(-1) makes it 125ms before starts.
         */
        long end() { return departure(Integer.bitCount(participants) - 1) + TRAVEL_MS + STAY_MS; }

        /**
         * Before the first travel time ends, nothing has arrived. The count is capped at the
         * participant count, so it stays 0 with no participants.
         */
        int arrived(long now) {
            if (now < starts + TRAVEL_MS) return 0;
            // One more stake arrives per stagger step after the first travel time.
            return Math.min(Integer.bitCount(participants),
                (int) ((now - starts - TRAVEL_MS) / STAGGER_MS) + 1);
        }
    }

    /**
     * Ties a tile placed from remote state to the flying copy and the animator that moves it, so
     * both can be finished or cancelled together.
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
     * A knock shown at a seat's hand position. The revision ties it to the state update that
     * caused it.
     */
    private static final class Knock {
        final float x, y, angle; final int player; final boolean leftHand; final long began; final long revision;
        boolean paired;

        Knock(float x, float y, float angle, int player, boolean leftHand, long began, long revision) {
            this.x = x; this.y = y; this.angle = angle; this.player = player; this.leftHand = leftHand;
            this.began = began; this.revision = revision;
        }

        /**
         * A paired knock stays on screen 1180ms instead of 940ms.
         */
        long endAt() { return began + (paired ? 1180L : 940L); }
    }

    /**
     * A snapshot of a remote hand pose. The began time is the reference for its animation.
     */
    private static final class Gesture {
        final float x, y; final boolean leftHand, holding; final long began;

        Gesture(float x, float y, boolean leftHand, boolean holding, long began) {
            this.x = x; this.y = y; this.leftHand = leftHand; this.holding = holding; this.began = began;
        }
    }

}
