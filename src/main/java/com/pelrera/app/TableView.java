/*
 * Renders a six-seat card table from JSON room snapshots onto a Canvas, and turns touches and
 * accessibility actions into seat choices, a balance tap or revealing squeezed cards. snapshot()
 * is the entry point. It fingerprints the pending decision, feeds chip motion, remembers own card
 * faces and draw history, builds a TablePresentation.State through publicState, and then plans a
 * new animation or merges it into the running one. onDraw samples that plan's frame on every pass
 * and paints the cached felt, pots, board, seats, revealed hands, effects and chip flights.
 * geometry() must run before drawing or hit testing, because it fills unit, visualSeats and the
 * per-seat layout arrays. Once the screen catches up with a new room version or decision,
 * actionReady is posted.
 */
package com.pelrera.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/** Table drawn from room snapshots. */
public final class TableView extends View {
  /**
   * Callback that receives the logical seat index of an empty, unreserved chair. It is called from
   * a touch on that chair or from the matching accessibility action.
   */
  public interface SeatListener {
    void choose(int seat);
  }

  private static final int GOLD = 0xffe6c16b;
  private static final int IVORY = 0xfff6eedb;
  private static final int COPPER = 0xffefc399;
  private static final int CYAN = 0xff75d7ed;
  private static final int OWN_BALANCE_ACTION = android.R.attr.permission;
  private static final int REVEAL_OWN_CARDS_ACTION = android.R.attr.readPermission;
  /**
   * Serif bold typeface used only for the label text written across the felt in tabletop.
   */
  private static final Typeface TABLE_BRAND = Typeface.create("serif", Typeface.BOLD);
  /**
   * Eight clothing colours. The array length is the number of portrait variants that
   * portraitVariant chooses among, and drawPersonAvatar indexes it directly by variant.
   */
  private static final int[] PERSON_CLOTHES = {-12421244, -7646906, -10192552, -9674618,
    -6588098, -11767184, -8559264, -11902586};
  /**
   * Indexed by variant modulo 4, so variants 0 and 4 share a skin colour, as do 1 and 5, and so
   * on.
   */
  private static final int[] PERSON_SKIN = {-1589096, -3370387, -5409448, -8170947};
  /**
   * Indexed by variant divided by 2, so variants 0..7 map to entries 0..3 (for example, variant 5
   * uses entry 2).
   */
  private static final int[] PERSON_HAIR = {-13621214, -11190222, -6526655, -5068128};
  /**
   * Image keys ordered by rank A, J, Q, K, with suits S, H, D, C inside each rank. classicFace
   * reads index rankIndex*4+suitIndex, so a queen of diamonds is 2*4+2 = 10, which is "card_qd".
   */
  private static final String[] CLASSIC_FACE_NAMES = {
    "card_as", "card_ah", "card_ad", "card_ac",
    "card_js", "card_jh", "card_jd", "card_jc",
    "card_qs", "card_qh", "card_qd", "card_qc",
    "card_ks", "card_kh", "card_kd", "card_kc"
  };

  /**
   * The animation plan on screen. Its before/after states and steps drive every frame, and
   * animationStart is its time origin.
   */
  private TablePresentation.Plan presentation;
  /**
   * Public state built by publicState from the latest room. It is set and cleared together with
   * presentation in snapshot().
   */
  private TablePresentation.State state;
  /**
   * Cached TableLayout. geometry() or sharedGeometry() rebuilds it when the size, density or
   * layoutVariant key changes.
   */
  private TableLayout layout;
  /**
   * The "room" object from the latest snapshot. It is null before the first snapshot and after one
   * without a room.
   */
  private JSONObject room;
  /**
   * Uptime of the last accepted snapshot, 0 when there is none. A following snapshot within 6 s
   * locks the transition and allows chip flights.
   */
  private long received;
  /**
   * Reduce-motion flag. While it is set, every new plan is replaced by an immediate one.
   */
  private boolean reduced;
  /**
   * Part of the layout key. In landscape it also moves the felt label to the right of the table.
   */
  private boolean actionOverlay;
  private SeatListener listener;
  /**
   * Posted when the painted frame catches up with the current room or decision, when a squeeze
   * finishes, and when an own-card exchange animation ends.
   */
  private Runnable actionReady;
  /**
   * Size factor taken from the layout. Every drawn size is a multiple of it, and drawCardFace
   * swaps it temporarily for screen density.
   */
  private float unit;
  /**
   * geometry() copies these from the layout on every call: the board card size and top, the own
   * and opponent card sizes, and the deck and pot centres.
   */
  private float boardW;
  private float boardH;
  private float boardTop;
  private float ownW;
  private float ownH;
  private float otherW;
  private float otherH;
  private float deckX;
  private float deckY;
  private float potX;
  private float potY;
  /**
   * Bitmap holding floor plus tabletop. It is dropped when the surface colour, felt label or
   * shared layout changes, or on detach, and tabletopCached rebuilds it.
   */
  private Bitmap feltCache;
  private long animationStart;
  /**
   * Uptime when a player last disappeared from the room. Departure labels fade over 350 ms from
   * this moment.
   */
  private long departureAt;
  /**
   * Server time minus local wall time. Adding it to System.currentTimeMillis() gives a clock
   * comparable with event times, deadlines and initialStartAt.
   */
  private long roomClockOffset;
  /**
   * Pot breakdown re-read from room in refreshTableDescription. It is null when
   * CardPotBreakdown.read finds none.
   */
  private CardPotBreakdown livePots;
  /**
   * Own discarded cards per draw round, from privateDiscardHistory. It is an empty array when the
   * draw history cannot be replayed.
   */
  private JSONObject[][] discardedRows = new JSONObject[0][];
  /**
   * Keys of the cards forming winning hands at showdown. Cards with these keys are highlighted.
   */
  private final HashSet<String> winningCards = new HashSet<>();
  /**
   * Seat to name of players present in the previous snapshot of the same room but missing now. The
   * entries drive the fading "salió" label.
   */
  private final HashMap<Integer, String> departedNames = new HashMap<>();
  /**
   * Screen rectangles where own discarded cards started. They are stored together with the room
   * id, hand, draw round and view size below, and discardOrigin returns them only while all of
   * these still match.
   */
  private RectF[] discardOrigins;
  private int discardOriginWidth;
  private int discardOriginHeight;
  private int discardOriginRound;
  private String discardOriginRoom = "";
  private long discardOriginHand = -1;
  /**
   * Bounds of the live pot panel drawn this frame. It is emptied at the start of each onDraw.
   */
  private final RectF livePotArea = new RectF();
  /**
   * Rectangle reused by every chip badge draw for its shadow and body.
   */
  private final RectF chipBadgeBounds = new RectF();
  private final CardChipMotion chipMotion = new CardChipMotion();
  /**
   * Counts card sounds that fall due in the presentation. Each counted sound triggers one
   * cardMotionListener run.
   */
  private final CardSoundTimeline cardSounds = new CardSoundTimeline();
  /**
   * The full plan kept when reduced motion replaces it with an immediate one, so its sounds can
   * still be counted once in the next onDraw.
   */
  private TablePresentation.Plan immediateCardSounds;
  private Runnable potArrivalListener;
  private Runnable cardMotionListener;
  /**
   * Set when an own-card exchange animation has been seen. When the exchange stops, onDraw clears
   * discard state and posts actionReady.
   */
  private boolean exchangeWasVisible;
  /**
   * Card key to card object for every own face seen this hand: the initial cards, each draw change
   * and the current cards. Cards can therefore still show their face after leaving the hand JSON.
   */
  private final HashMap<String, JSONObject> privateFaces = new HashMap<>();
  /**
   * Keys of own cards replaced while the squeeze still covered them. These are drawn face down
   * wherever they reappear.
   */
  private final HashSet<String> coveredOutgoingFaces = new HashSet<>();
  /**
   * Chat bubbles keyed by user id, each with an uptime expiry.
   */
  private final HashMap<String, Bubble> bubbles = new HashMap<>();
  private final CardSqueeze squeeze = new CardSqueeze();
  /**
   * Area that accepts squeeze drags. It is empty whenever no squeeze is drawn.
   */
  private final RectF squeezeTouchBounds = new RectF();
  private final Paint squeezePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private boolean squeezeTouch;
  /**
   * Card width from the last drawSqueeze, passed to squeeze.drag to scale the gesture.
   */
  private float squeezeCardWidth;
  /**
   * Room id, hand and version last announced through actionReady. The sentinels "" and -1 force
   * the next settled frame to announce.
   */
  private String paintedRoom = "";
  private long paintedVersion = -1;
  private long paintedHand = -1;
  /**
   * Last text set by refreshTableDescription. drawHandRanks appends turn, squeeze and rank details
   * to it on every frame.
   */
  private String tableDescription = "";
  /**
   * Own hand caption from HandHighlight.ownCaption, or "" when there is none.
   */
  private String ownHandRank = "";
  /**
   * Public hand caption per logical seat, recomputed in refreshTableDescription.
   */
  private final String[] handRanks = new String[6];
  private final TableLayout.Bounds[] rankBounds = new TableLayout.Bounds[6];
  /**
   * Bit mask per logical seat of the card slots that may show a face in the result layout. Bit n
   * stands for slot n.
   */
  private final int[] revealedSlots = new int[6];
  private TableLayout.Bounds[][] revealedHands = new TableLayout.Bounds[6][];
  /**
   * Inputs of the last arrangeRevealedHands run. The same key skips the recomputation.
   */
  private String revealLayoutKey = "";
  private boolean darkSurface = true;
  private String feltCacheVariant = "";
  /**
   * Key of the layout currently built. geometry() and sharedGeometry() use different formats, so
   * switching between them forces a rebuild.
   */
  private String layoutVariant = "";
  private boolean previewOnly;
  private boolean previewSeatAllowed;
  /**
   * Decision stamps from decisionStamp. They are equal when the frame on screen reflects the
   * current decision.
   */
  private List<Object> paintedDecision;
  private List<Object> currentDecision;
  private boolean ownTurnCue;
  private long ownTurnCueStarted;
  /**
   * Paths and measure reused each frame to trace the turn clock around the seat plate.
   */
  private final Path turnOutline = new Path();
  private final Path turnProgress = new Path();
  private final PathMeasure turnMeasure = new PathMeasure();
  private final Paint photoPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  /**
   * Copied from each snapshot. While set, seating is disabled and no decision stamp is built.
   */
  private boolean pendingSeat;
  private boolean ownCardsHidden;
  /**
   * Text written on the felt instead of the variant label when it is non-null. A change clears the
   * felt cache.
   */
  private String classicSurfaceLabel;
  /**
   * When set, frames come from frameForDecision and sounds are counted in decision mode. It is
   * reset whenever the decision stamp changes.
   */
  private boolean authorizedTurnPresentation;
  private TableLocationAdvisory.Snapshot proximity;
  private final TableLocationBadge proximityPin = new TableLocationBadge();
  private final NearbySeatConnector nearbyLink = new NearbySeatConnector();
  /**
   * Padded card rectangles painted this frame, expressed in the frame's base coordinates. They are
   * handed to the nearby connector so its lines can avoid cards.
   */
  private final ArrayList<RectF> nearbyCards = new ArrayList<>();
  private final Matrix nearbyBaseInverse = new Matrix();
  private final Matrix nearbyMatrix = new Matrix();
  private final Matrix nearbyLocal = new Matrix();

  /**
   * Starts the frame's card record. It stores the inverse of the canvas matrix at frame start,
   * falling back to identity when that matrix cannot be inverted.
   */
  private void beginNearbyCards(Canvas canvas) {
    nearbyCards.clear();
    canvas.getMatrix(nearbyMatrix);
    if (!nearbyMatrix.invert(nearbyBaseInverse)) nearbyBaseInverse.reset();
  }

  /**
   * Returns the rectangles as a new array, so later frames clearing the list do not affect the
   * caller.
   */
  RectF[] nearbyProtectedAreas() { return nearbyCards.toArray(new RectF[0]); }

  /**
   * Pads the card by 4 units on each side and maps it through the base inverse times the current
   * matrix. A card drawn under translate, rotate or scale ends up as its axis-aligned bounding box
   * in base coordinates.
   */
  private void protectNearbyCard(Canvas canvas, float x, float y, float width, float height) {
    RectF area = new RectF(x - unit * 4, y - unit * 4, x + width + unit * 4, y + height + unit * 4);
    canvas.getMatrix(nearbyMatrix);
    nearbyLocal.setConcat(nearbyBaseInverse, nearbyMatrix);
    nearbyLocal.mapRect(area);
    nearbyCards.add(area);
  }
  /**
   * Reacts only to a different snapshot object, compared by reference. The description is rebuilt
   * because it mentions nearby players and pairs.
   */
  void locationStatus(TableLocationAdvisory.Snapshot snapshot) {
    if (proximity != snapshot) {
      proximity = snapshot;
      if (snapshot == null) nearbyLink.clear();
      if (room != null) refreshTableDescription();
      invalidate();
    }
  }
  /**
   * Returns null when no proximity snapshot is set.
   */
  private TableLocationAdvisory.State playerLocation(String playerId) {
    TableLocationAdvisory.Snapshot snapshot = proximity;
    return snapshot == null ? null : snapshot.player(playerId);
  }

  /**
   * A null photo removes the seat's photo, so the drawn figure returns.
   */
  void seatPhoto(String id, Bitmap photo) {
    if (photo == null) seatPhotos.remove(id);
    else seatPhotos.put(id, photo);
    invalidate();
  }

  private static final class Bubble {
    final String text;
    final long expires;

    Bubble(String text, long expires) {
      this.text = text;
      this.expires = expires;
    }
  }

  /**
   * Fractional table positions for the six seats, in logical order.
   */
  private final float[][] positions = {{.5f, 1}, {.87f, .69f}, {.83f, .27f}, {.5f, 0}, {.17f, .27f}, {.13f, .69f}};
  private final float[][] points = new float[6][2];
  /**
   * Tap rectangle per logical seat. It is set from layout.seatTarget by geometry and used for hit
   * tests and vacancy drawing.
   */
  private final RectF[] targets = new RectF[6];
  /**
   * Per logical seat, the TableLayout.Seat of the visual slot it occupies.
   */
  private final TableLayout.Seat[] seatLayout = new TableLayout.Seat[6];
  private final NearbySeatPresentation.StableRing orderedRing = new NearbySeatPresentation.StableRing();
  /**
   * Logical seat to visual slot in layout.seats. geometry takes the own-hand card size from slot
   * 0.
   */
  private final int[] visualSeats = new int[6];
  private final float[] seatX = new float[6];
  private final float[] nameY = new float[6];
  /**
   * User id to an avatar index in 0..7, taken from profiles().
   */
  private final HashMap<String, Integer> avatars = new HashMap<>();
  private final HashMap<String, Bitmap> seatPhotos = new HashMap<>();
  /**
   * User id per logical seat below the seat limit, filled by nearbyVisual. It is null until a room
   * has been laid out.
   */
  private String[] nearbyUsers;
  private static final String[] AVATARS = {"♠", "♥", "♣", "♦", "🐺", "🦊", "🦁", "🦉"};
  /**
   * Paint shared by all helpers. Each helper sets the style, shader and colour it needs before
   * drawing.
   */
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

  /**
   * The view is focusable and important for accessibility, so its custom actions and description
   * reach accessibility services. All six targets are allocated here because geometry only calls
   * set on them.
   */
  public TableView(Context context) {
    super(context);
    setFocusable(true);
    setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    for (int i = 0; i < 6; i++) targets[i] = new RectF();
    AppImageStore.prefetchCards(this);
  }

  /**
   * Out-of-range choices fall back to the first glyph, so -1 or 9 both give "♠".
   */
  static String avatarGlyph(int choice) {
    return AVATARS[choice < 0 || choice >= AVATARS.length ? 0 : choice];
  }

  /**
   * Skips the repaint when neither the flag nor the start time changed.
   */
  void ownTurnCue(boolean active, long startedAt) {
    if (active == ownTurnCue && startedAt == ownTurnCueStarted) return;
    ownTurnCue = active;
    ownTurnCueStarted = startedAt;
    invalidate();
  }

  public void setListener(SeatListener listener) { this.listener = listener; }
  /**
   * Run from onDraw on frames where chip motion reports flights that have reached the pot.
   */
  void setPotArrivalListener(Runnable listener) { potArrivalListener = listener; }
  /**
   * Run once for each card sound counted during a frame.
   */
  void setCardMotionListener(Runnable listener) { cardMotionListener = listener; }

  private Runnable ownBalanceListener;
  // Lower half of the own name label; null in preview or without a listener.
  private RectF ownBalanceBounds() {
    if (previewOnly || ownBalanceListener == null) return null;
    // rect() returns a fresh RectF, so moving its top does not disturb the layout bounds.
    RectF ownName = getOwnNameAnchor();
    if (ownName != null) ownName.top = ownName.centerY();
    return ownName;
  }
  /**
   * True between a down inside the balance area and the end of that gesture or leaving the area.
   */
  private boolean ownBalancePressed;
  void setOwnBalanceListener(Runnable listener) { ownBalanceListener = listener; }

  public void setActionReadyListener(Runnable ready) { actionReady = ready; }

  /**
   * The felt cache is dropped because the floor and rail shadow colours depend on the surface.
   */
  void setDarkSurface(boolean dark) {
    if (darkSurface == dark) return;
    darkSurface = dark;
    feltCache = null;
    invalidate();
  }

  /** Preview mode drops the seat listener and any running chip motion. */
  public void setPreviewOnly(boolean enabled) {
    previewOnly = enabled;
    // Every call resets preview seating, so seat choice in preview must be re-enabled through
    // setPreviewSeatListener afterwards.
    previewSeatAllowed = false;
    if (enabled) {
      listener = null;
      chipMotion.clear();
    }
    invalidate();
  }

  /** Allows seat choice while in preview mode. */
  public void setPreviewSeatListener(SeatListener seatListener, boolean enabled) {
    // Must follow setPreviewOnly(true). Seat choice is only enabled when a listener is given.
    if (!previewOnly) throw new IllegalStateException("Preview mode required");
    listener = seatListener;
    previewSeatAllowed = enabled && seatListener != null;
    invalidate();
  }

  /**
   * All of these must hold: a room, no seat request pending, a listener, and an empty
   * seatBlockedReason. In preview the preview flag decides, otherwise the server's can.seat flag
   * does.
   */
  private boolean seatingEnabled() {
    return room != null && !pendingSeat && listener != null
      && room.optString("seatBlockedReason", "").isEmpty()
      && (previewOnly
        ? previewSeatAllowed
        : room.optJSONObject("can") != null && room.optJSONObject("can").optBoolean("seat"));
  }

  /** Name labels, board cards and revealed hands currently on the table. */
  List<TableLayout.Bounds> cardStripObstacles() {
    List<TableLayout.Bounds> obstacles = new ArrayList<>();
    if (layout == null || room == null) return obstacles;
    for (int seat = 0; seat < seatLayout.length; seat++) {
      if (player(seat) != null) obstacles.add(seatLayout[seat].name);
    }
    // Counts only board cards that both the layout has slots for and the server has dealt.
    int boardCards = Math.min(layout.board.length, array(room, "board").length());
    for (int index = 0; index < boardCards; index++) obstacles.add(displayedBoardCard(index));
    // Refreshes the revealed hands first so their bounds match the current room version and size.
    arrangeRevealedHands();
    for (TableLayout.Bounds[] group : revealedHands) {
      if (group != null) Collections.addAll(obstacles, group);
    }
    return obstacles;
  }

  /** Card bounds of the local seat, or null before the view has a size. */
  TableLayout.Bounds[] ownCardBounds() {
    if (state == null || state.ownSeat < 0 || state.ownSeat >= seatLayout.length
      || getWidth() == 0 || getHeight() == 0) return null;
    geometry(getWidth(), getHeight(), state.ownSeat);
    return seatLayout[state.ownSeat].cards;
  }

  /**
   * Returns the own name label stretched 3 units down, each own card outset by 12% of its width on
   * the sides and bottom and 13% of its height on top, and the dealt board cards. For example, a
   * 40×56 card grows 4.8 on the sides and bottom and 7.28 on top.
   */
  List<TableLayout.Bounds> betControlObstacles() {
    List<TableLayout.Bounds> obstacles = new ArrayList<>();
    RectF ownName = getOwnNameAnchor();
    if (ownName == null || layout == null) return obstacles;
    obstacles.add(new TableLayout.Bounds(
      ownName.left, ownName.top, ownName.right, ownName.bottom + unit * 3));
    for (TableLayout.Bounds card : layout.seats[0].cards) {
      float xOutset = card.width() * .12f;
      obstacles.add(new TableLayout.Bounds(card.left - xOutset, card.top - card.height() * .13f,
        card.right + xOutset, card.bottom + xOutset));
    }
    int boardCards = Math.min(layout.board.length, array(room, "board").length());
    for (int index = 0; index < boardCards; index++) {
      obstacles.add(layout.board[index]);
    }
    return obstacles;
  }

  /**
   * Takes effect on the next geometry call, through the layout key.
   */
  public void setActionOverlay(boolean visible) {
    actionOverlay = visible;
    invalidate();
  }

  /** Hides the own hand cards; showing them again drops the choice geometry. */
  public void hideOwnCards(boolean hide) {
    if (ownCardsHidden == hide) return;
    ownCardsHidden = hide;
    // Dropping the choice geometry sends own discards back to layout.ownDiscardCards positions.
    if (!hide) {
      choiceHand = null;
      choiceButtons = null;
      choiceDiscardSlots = null;
      choiceDiscardLayout = null;
    }
    invalidate();
  }

  /**
   * Geometry of an external choice panel. ownDiscardTarget places discard rows around it while own
   * cards are hidden.
   */
  private TableLayout.Bounds choiceHand, choiceButtons;
  private float choiceCardWidth, choiceCardHeight;
  private TableLayout.Bounds[][] choiceDiscardSlots;
  private TableLayout choiceDiscardLayout;
  /**
   * Draw round count the cached choiceDiscardSlots were built for.
   */
  private int choiceDiscardRounds;
  /**
   * A no-op when all four values are unchanged. Otherwise the cached discard slots are dropped so
   * ownDiscardTarget rebuilds them.
   */
  void arrangeChoiceDiscards(TableLayout.Bounds hand, TableLayout.Bounds buttons,
    float cardWidth, float cardHeight) {
    if (sameBounds(hand, choiceHand) && sameBounds(buttons, choiceButtons)
      && cardWidth == choiceCardWidth && cardHeight == choiceCardHeight) {
      return;
    }
    choiceHand = hand;
    choiceButtons = buttons;
    choiceCardWidth = cardWidth;
    choiceCardHeight = cardHeight;
    choiceDiscardSlots = null;
    invalidate();
  }
  /**
   * Two nulls count as different, so a call with null bounds always resets the cached slots.
   */
  private static boolean sameBounds(TableLayout.Bounds a, TableLayout.Bounds b) {
    return a != null && b != null && a.left == b.left && a.top == b.top
      && a.right == b.right && a.bottom == b.bottom;
  }

  void setCardSqueezeEnabled(boolean enabled) {
    // The boolean form chooses between TOP and OFF only.
    setCardSqueezeMode(enabled ? CardSqueeze.Mode.TOP : CardSqueeze.Mode.OFF);
  }
  void setCardSqueezeMode(CardSqueeze.Mode mode) {
    // A mode change ends any drag in progress. OFF also empties the touch area, so later downs
    // fall through to other handling.
    if (squeeze.mode() != mode) squeezeTouch = false;
    squeeze.setMode(mode, SystemClock.uptimeMillis());
    if (mode == CardSqueeze.Mode.OFF) squeezeTouchBounds.setEmpty();
    invalidate();
  }
  boolean isSqueezingCards() { return !previewOnly && squeeze.active(); }
  /**
   * Ends the squeeze at once, then posts actionReady so the caller can continue after the cards
   * are shown.
   */
  private void revealSqueezedCards() {
    squeeze.finish();
    squeezeTouchBounds.setEmpty();
    invalidate();
    if (actionReady != null) post(actionReady);
  }
  /**
   * Keeps a squeeze only during betting or draw, for the local player who is still in the hand and
   * holds exactly the variant's private card count. Other players are skipped. Once the own entry
   * is reached, a mismatch breaks out, and every path that finds no match clears the squeeze.
   */
  private void observePrivateCards(JSONObject next) {
    if (previewOnly || next == null
      || !next.optString("phase").matches("betting|draw")) {
      squeeze.clear();
      return;
    }
    String meId = next.optString("meId", "");
    JSONArray players = array(next, "players");
    for (int i = 0; i < players.length(); i++) {
      JSONObject player = players.optJSONObject(i);
      if (player == null || meId.isEmpty() || !meId.equals(player.optString("id"))
        || player.optBoolean("folded") || player.optBoolean("sittingOut")
        || player.optBoolean("leaving")) {
        continue;
      }
      JSONArray cards = array(player, "cards");
      if (cards.length() == SnapshotRules.variant(next).privateCards) {
        String[] keys = new String[cards.length()];
        for (int card = 0; card < keys.length; card++) {
          keys[card] = key(cards.optJSONObject(card));
        }
        // Passes the room id, own id, hand number and card keys, then returns so the clear below
        // is skipped.
        squeeze.observe(next.optString("id"), meId, next.optLong("handNumber"), keys);
        return;
      }
      break;
    }
    squeeze.clear();
  }
  /**
   * Returns null in preview, without a room, or when meId is empty or matches no player.
   */
  private JSONObject ownParticipant(JSONObject source) {
    if (source == null || previewOnly) return null;
    String meId = source.optString("meId");
    JSONArray players = array(source, "players");
    for (int index = 0; !meId.isEmpty() && index < players.length(); index++) {
      JSONObject player = players.optJSONObject(index);
      if (player != null && meId.equals(player.optString("id"))) return player;
    }
    return null;
  }
  /**
   * Must run before room is replaced, since room still holds the previous snapshot here. A change
   * of owner, room or hand drops all per-hand private memory. Otherwise, while the squeeze is
   * active, each covered slot whose card key changed records the outgoing key so that card stays
   * face down.
   */
  private void rememberPrivateFaces(JSONObject next) {
    JSONObject previousOwn = ownParticipant(room);
    JSONObject nextOwn = ownParticipant(next);
    if (previousOwn == null || nextOwn == null
      || !previousOwn.optString("id").equals(nextOwn.optString("id"))
      || !room.optString("id").equals(next.optString("id"))
      || room.optLong("handNumber") != next.optLong("handNumber")) {
      privateFaces.clear();
      coveredOutgoingFaces.clear();
      discardOrigins(null);
      exchangeWasVisible = false;
    } else if (squeeze.active()) {
      JSONArray oldCards = array(previousOwn, "cards");
      JSONArray newCards = array(nextOwn, "cards");
      for (int card = 0; card < oldCards.length(); card++) {
        if (squeeze.covers(card) && !key(oldCards.optJSONObject(card))
          .equals(key(newCards.optJSONObject(card)))) {
          coveredOutgoingFaces.add(key(oldCards.optJSONObject(card)));
        }
      }
    }
    // The discard history is rebuilt on every snapshot, even when the own player is absent.
    discardedRows = privateDiscardHistory(next);
    if (nextOwn == null) return;
    // Faces are recorded in order: initial cards, each draw change, then current cards. A key seen
    // twice keeps its latest object.
    rememberFaces(array(nextOwn, "initialCards"));
    JSONArray changes = array(nextOwn, "drawChanges");
    for (int index = 0; index < changes.length(); index++) {
      rememberFaces(array(changes.optJSONObject(index), "cards"));
    }
    rememberFaces(array(nextOwn, "cards"));
  }
  /**
   * Skips null cards and cards without a key.
   */
  private void rememberFaces(JSONArray cards) {
    for (int index = 0; index < cards.length(); index++) {
      JSONObject card = cards.optJSONObject(index);
      if (card != null && !key(card).isEmpty()) privateFaces.put(key(card), card);
    }
  }

  /**
   * Finds the own seat, refreshes geometry for it when the view has a size, and returns a fresh
   * rectangle of its label. It returns null before any geometry call, since seatLayout is empty
   * then.
   */
  public RectF getOwnNameAnchor() {
    if (room == null) return null;
    JSONArray players = array(room, "players");
    for (int index = 0; index < players.length(); index++) {
      JSONObject player = players.optJSONObject(index);
      if (player != null && player.optString("id").equals(room.optString("meId"))) {
        int seat = player.optInt("seat", -1);
        if (seat >= 0 && seat < 6) {
          if (getWidth() > 0 && getHeight() > 0) geometry(getWidth(), getHeight(), seat);
          if (seatLayout[seat] != null) return rect(layout.playerLabel(visualSeats[seat]));
        }
      }
    }
    return null;
  }

  /**
   * syncedSeat is a logical seat. It is mapped to its visual slot before the layout is asked for
   * the voice button.
   */
  RectF voiceAnchor(int syncedSeat, int index) {
    if (layout == null || syncedSeat < 0 || syncedSeat >= seatLayout.length
      || seatLayout[syncedSeat] == null) return null;
    TableLayout.Bounds bounds = layout.voiceButton(visualSeats[syncedSeat], index);
    return bounds == null ? null : rect(bounds);
  }

  /**
   * Control and format characters become spaces, and the text is trimmed and cut to 160
   * characters. It stays 6 s, and a new message replaces the user's earlier bubble.
   */
  public void chatBubble(String userId, String text) {
    if (userId == null || userId.isEmpty() || text == null) return;
    String clean = text.replaceAll("[\\p{Cc}\\p{Cf}]", " ").trim();
    if (clean.isEmpty()) return;
    if (clean.length() > 160) clean = clean.substring(0, 160);
    bubbles.put(userId, new Bubble(clean, SystemClock.uptimeMillis() + 6000));
    invalidate();
  }

  /** Draws one card at density scale; a null face is drawn face down. */
  public void drawCardFace(View view, Canvas canvas, RectF bounds, JSONObject face, boolean selected) {
    float previousUnit = unit;
    try {
      // unit is switched to screen density for the caller's canvas and restored in finally, even
      // if drawing throws.
      unit = getResources().getDisplayMetrics().density;
      card(canvas, face, bounds.left, bounds.top, bounds.width(), bounds.height(),
        face == null, false, 1f, false, false, view);
      if (selected && face != null) drawSelectedCard(canvas, bounds);
    } finally {
      unit = previousUnit;
    }
  }

  // Highlight frame plus a check mark badge in the top right corner.
  private void drawSelectedCard(Canvas canvas, RectF bounds) {
    RectF inner = new RectF(bounds);
    inner.inset(unit * 1.5f, unit * 1.5f);
    fill(canvas, inner, unit * 4, 0x3455c9f0);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(unit * 3);
    paint.setColor(0xff087e9e);
    canvas.drawRoundRect(inner, unit * 4, unit * 4, paint);
    paint.setStyle(Paint.Style.FILL);
    // The badge radius is capped by 18% of the card width. For example, with density 2 and width
    // 40 it is min(16, 7.2) = 7.2.
    float radius = Math.min(unit * 8, bounds.width() * .18f);
    float cx = bounds.right - radius - unit * 3;
    float cy = bounds.top + radius + unit * 3;
    canvas.drawCircle(cx, cy, radius, paint);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(unit * 1.8f);
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setColor(0xffffffff);
    // The check mark's two strokes meet at this elbow, placed relative to the badge centre.
    float elbowX = cx - .12f * radius;
    float elbowY = cy + .29f * radius;
    canvas.drawLine(cx - .42f * radius, cy, elbowX, elbowY, paint);
    canvas.drawLine(elbowX, elbowY, cx + .47f * radius, cy - radius * .35f, paint);
    paint.setStrokeCap(Paint.Cap.BUTT);
    paint.setStyle(Paint.Style.FILL);
  }

    /**
     * Gold outline inset 1.5 units inside the given card rectangle. drawSeat uses it for the own
     * turn cue.
     */
    private void turnBorder(Canvas canvas, RectF tablePanel) {
        RectF ring = new RectF(tablePanel);
        ring.inset(unit * 1.5f, unit * 1.5f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(unit * 2);
        paint.setColor(0xFFFFD66F);
        canvas.drawRoundRect(ring, unit * 4, unit * 4, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    /** Stores the avatar index of every profile with a valid avatar. */
    public void profiles(JSONArray profiles) {
        avatars.clear();
        if (profiles != null) {
            for (int index = 0; index < profiles.length(); index++) {
                JSONObject profile = profiles.optJSONObject(index);
                // Accepts avatars 0..7 only. A missing avatar reads -1 in the first test and 8 in
                // the second, so it fails both. Profiles left out of a later array lose their
                // choice, because the map is cleared first.
                if (profile != null && profile.optInt("avatar", -1) >= 0
                        && profile.optInt("avatar", 8) < 8) {
                    avatars.put(profile.optString("userId"), profile.optInt("avatar"));
                }
            }
        }
        invalidate();
    }

    public void setReduceMotion(boolean value) {
        // Any pending immediate sounds are dropped. Turning reduction on also cancels chip flights
        // and snaps the running plan to an immediate one from the current state.
        reduced = value;
        immediateCardSounds = null;
        if (reduced) {
            chipMotion.clear();
            if (state != null) presentation = TablePresentation.immediate(state);
        }
        invalidate();
    }

    /** Returns whether the current presentation is still running. */
    public boolean isAnimating() {
        return presentation != null && SystemClock.uptimeMillis() - animationStart < presentation.duration;
    }

    /**
     * Reads state.ownSeat, which is safe because state is set whenever presentation is.
     */
    boolean isChangingOwnCards() {
        return presentation != null
                && presentation.changingCards(
                        state.ownSeat, SystemClock.uptimeMillis() - animationStart);
    }

    /**
     * Saves the room id, hand, draw round and view size with the origins, so they are used only
     * while all of these still match. Without a room, the previous context is left as it was.
     */
    void discardOrigins(RectF[] origins) {
        discardOrigins = origins;
        if (room == null) return;
        discardOriginRoom = room.optString("id");
        discardOriginHand = room.optLong("handNumber");
        JSONObject draw = room.optJSONObject("draw");
        discardOriginRound = draw != null ? draw.optInt("round", -1) : -1;
        discardOriginWidth = getWidth();
        discardOriginHeight = getHeight();
    }

    /** Origin of a discarded own card, valid only for the same room, hand and view size. */
    private RectF discardOrigin(int seatNumber, int slot) {
        if (discardOrigins == null || slot >= discardOrigins.length || state.ownSeat != seatNumber
                || !discardOriginRoom.equals(state.id) || discardOriginHand != state.hand
                || discardOriginWidth != getWidth() || discardOriginHeight != getHeight()) return null;
        return discardOrigins[slot];
    }

    /** Fingerprint of everything the pending decision depends on; null when it is not this player's turn. */
    static List<Object> decisionStamp(JSONObject room, boolean pendingSeat) {
        // Entries go in a fixed order, so List.equals compares field by field. Any change, such as
        // a new toCall or own chip count, makes snapshot() reset authorizedTurnPresentation.
        if (room == null || pendingSeat || !room.optBoolean("myTurn")) return null;
        String phase = room.optString("phase");
        String me = room.optString("meId");
        // Only betting and draw phases with a known local player produce a stamp.
        if (me.isEmpty() || !"betting".equals(phase) && !"draw".equals(phase)) return null;
        JSONArray players = array(room, "players");
        JSONObject self = null;
        for (int index = 0; index < players.length(); index++) {
            JSONObject player = players.optJSONObject(index);
            if (player != null && me.equals(player.optString("id"))) {
                self = player;
                break;
            }
        }
        JSONObject can = room.optJSONObject("can");
        if (self == null || can == null) return null;

        ArrayList<Object> stamp = new ArrayList<>();
        String[] textFields = {
            "id", "variant", "mode", "phase", "turnPlayerId"
        };
        for (String field : textFields) stamp.add(room.optString(field));
        String[] integralFields = {
            "handNumber", "handStartedAt", "street", "turnStartedAt", "pot",
            "bettingRoundStartPot", "currentBet", "minRaise",
            "toCall", "minRaiseTo", "maxRaiseTo", "gameRulesVersion", "handRankingRulesVersion"
        };
        for (String field : integralFields) stamp.add(room.optLong(field));
        String[] actionFields = {"fold", "check", "call", "raise", "draw"};
        for (String field : actionFields) stamp.add(can.optBoolean(field));
        stamp.add(me);
        stamp.add(self.optString("seatOccupancyId"));
        stamp.add(self.optInt("seat", -1));
        stamp.add(self.optLong("chips"));
        stamp.add(self.optLong("bet"));
        String[] playerFields = {"folded", "allIn", "sittingOut", "leaving", "paused"};
        for (String field : playerFields) stamp.add(self.optBoolean(field));
        JSONObject draw = room.optJSONObject("draw");
        stamp.add(draw != null ? draw.optInt("round", -1) : -1);
        stamp.add(draw != null ? draw.optInt("maxCards") : 0);
        // Board and own hand enter as lists of card keys. Hidden cards give "" but still count in
        // position.
        stamp.add(cardDecisionFaces(array(room, "board")));
        stamp.add(cardDecisionFaces(array(self, "cards")));
        JSONObject potBreakdown = room.optJSONObject("potBreakdown");
        // The pot breakdown is compared by its JSON text.
        stamp.add(potBreakdown == null ? "" : potBreakdown.toString());
        return stamp;
    }

    /**
     * A null card contributes "" so list positions stay aligned.
     */
    private static List<String> cardDecisionFaces(JSONArray cards) {
        List<String> faces = new ArrayList<>(cards.length());
        for (int index = 0; index < cards.length(); index++) {
            faces.add(key(cards.optJSONObject(index)));
        }
        return faces;
    }

    /** Returns whether the painted state matches the current decision or snapshot. */
    public boolean prepareAuthorizedTurn(boolean authorized) {
        // A change of mode repaints, since presentationFrame then picks a different frame.
        if (authorizedTurnPresentation != authorized) {
            authorizedTurnPresentation = authorized;
            invalidate();
        }
        // Returns false while the own cards are being exchanged, so the caller waits for the
        // animation.
        if (room == null || isChangingOwnCards()) return false;
        // With an authorized turn and a decision, the painted decision must match. Otherwise
        // NativeUiPolicy compares the painted room, hand and version.
        if (authorized && currentDecision != null) {
            return currentDecision.equals(paintedDecision);
        }
        return NativeUiPolicy.paintedSnapshot(room.optString("id"), room.optLong("handNumber"),
                room.optLong("version"), paintedRoom, paintedHand, paintedVersion);
    }

    /** Current presentation frame, using the decision frame for an authorized turn. */
    public TablePresentation.Frame presentationFrame() {
        // Returns null before the first room. Elapsed time counts from animationStart.
        if (presentation == null) return null;
        return authorizedTurnPresentation
                ? presentation.frameForDecision(SystemClock.uptimeMillis() - animationStart)
                : presentation.frame(SystemClock.uptimeMillis() - animationStart);
    }
    public JSONObject room() { return room; }

    public void snapshot(JSONObject snapshot) {
        // The server offset is serverNow minus local time. Without serverNow the two clocks match
        // and the offset is 0.
        snapshot(snapshot, snapshot.optLong("serverNow", System.currentTimeMillis()) - System.currentTimeMillis());
    }

    public void snapshot(JSONObject snapshot, long serverOffset) {
        JSONObject next = snapshot.optJSONObject("room");
        long now = SystemClock.uptimeMillis();
        roomClockOffset = serverOffset;
        // pendingSeat is stored before the stamp is built, and the stamp is null while a seat
        // request is pending.
        List<Object> nextDecision = decisionStamp(next, pendingSeat = snapshot.optBoolean("pendingSeat"));
        boolean sameDecision = Objects.equals(currentDecision, nextDecision);
        currentDecision = nextDecision;
        // A new decision drops authorization, so frames use the plain timeline until
        // prepareAuthorizedTurn(true).
        if (!sameDecision) {
            authorizedTurnPresentation = false;
        }
        long localNow = System.currentTimeMillis();
        long roomNow = roomClockOffset + localNow;
        // Chip motion compares the old and new room. Flights animate only without reduced motion,
        // outside preview, and when the previous snapshot arrived within 6 s; a first or stale
        // snapshot jumps straight to the result.
        chipMotion.observe(room, next, roomNow, now, !reduced && !previewOnly
                && received > 0 && now - received < 6_000);
        // Faces must be remembered while room still holds the previous snapshot, and before the
        // squeeze is updated.
        rememberPrivateFaces(next);
        observePrivateCards(next);
        // A snapshot without a room resets everything that depends on one, so the next room starts
        // from scratch.
        if (next == null) {
            room = null;
            livePots = null;
            livePotArea.setEmpty();
            state = null;
            presentation = null;
            authorizedTurnPresentation = false;
            paintedDecision = null;
            paintedRoom = "";
            paintedHand = -1;
            paintedVersion = -1;
            winningCards.clear();
            departedNames.clear();
            bubbles.clear();
            received = 0;
            ownHandRank = "";
            tableDescription = "";
            revealLayoutKey = "";
            setContentDescription(null);
            invalidate();
            return;
        }
        // Same decision and same room version: only the description needs refreshing.
        if (sameDecision && room != null
                && room.optString("id").equals(next.optString("id"))
                && room.optLong("version") == next.optLong("version")
                && room.optInt("handNumber") == next.optInt("handNumber")
                && room.optString("meId").equals(next.optString("meId"))) {
            // room is replaced so the description uses the fresh data, but state and the running
            // plan are kept.
            room = next;
            received = now;
            refreshTableDescription();
            invalidate();
            return;
        }
        // Within the same room, a player whose id is missing from the next list is recorded by
        // seat and loses their chat bubble. A different room clears both maps.
        if (room != null && room.optString("id").equals(next.optString("id"))) {
            JSONArray before = array(room, "players");
            JSONArray after = array(next, "players");
            for (int index = 0; index < before.length(); index++) {
                JSONObject previous = before.optJSONObject(index);
                if (previous == null) continue;
                boolean stillSeated = false;
                for (int current = 0; current < after.length(); current++) {
                    JSONObject currentPlayer = after.optJSONObject(current);
                    if (currentPlayer != null
                            && currentPlayer.optString("id").equals(previous.optString("id"))) {
                        stillSeated = true;
                    }
                }
                if (!stillSeated) {
                    departedNames.put(previous.optInt("seat"), previous.optString("name"));
                    // Bubbles are keyed by userId, falling back to id, matching the key used when
                    // drawing them.
                    bubbles.remove(previous.optString("userId", previous.optString("id")));
                    departureAt = now;
                }
            }
        } else {
            departedNames.clear();
            bubbles.clear();
        }
        // Uses the discardedRows just rebuilt in rememberPrivateFaces, to fill removed card ids
        // per draw round.
        TablePresentation.State nextState = publicState(next, discardedRows);
        // The transition is locked if the previous snapshot is under 6 s old. Otherwise it is
        // locked when the latest new event happened within the last 1.5 s of server time. For
        // example, with the old max id 40, new events 41 at 10 000 and 42 at 10 400, and roomNow
        // 11 000, the latest is 10 400, 600 ms ago, so it is locked.
        boolean lockedTransition = received > 0 && now - received < 6_000;
        if (!lockedTransition && state != null) {
            long previousId = 0;
            for (TablePresentation.Event event : state.events) {
                previousId = Math.max(previousId, event.id);
            }
            long firstNewEventTime = 0;
            for (TablePresentation.Event event : nextState.events) {
                if (event.id > previousId) firstNewEventTime = Math.max(firstNewEventTime, event.at);
            }
            lockedTransition = firstNewEventTime > 0 && roomNow >= firstNewEventTime
                    && roomNow - firstNewEventTime < 1_500;
        }
        // A fresh draw also locks the plan, as decided by TablePresentation.hasFreshDraw.
        TablePresentation.Plan plan = TablePresentation.plan(
                state, nextState, lockedTransition
                        || TablePresentation.hasFreshDraw(state, nextState, roomNow), roomNow);
        // Under reduced motion the full plan is kept only for its sounds, and an immediate plan is
        // shown.
        immediateCardSounds = reduced ? plan : null;
        if (reduced) plan = TablePresentation.immediate(nextState);
        // While the current plan is still running in the same hand and neither plan is a deal, the
        // new plan is appended at the current elapsed time. When append returns the given plan
        // unchanged, it could not merge, so that plan restarts the clock.
        if (isAnimating() && presentation.after.hand == nextState.hand
                && !presentation.deal && !plan.deal) {
            TablePresentation.Plan merged = presentation.append(
                    plan, now - animationStart);
            if (merged != plan) presentation = merged;
            else {
                presentation = plan;
                animationStart = now;
            }
        } else {
            presentation = plan;
            animationStart = now;
        }
        state = nextState;
        room = next;
        received = now;
        // markWinningCards needs both the new state and the new room, so it runs after both are
        // stored.
        markWinningCards();
        // The |= keeps the flag set until onDraw sees the exchange end.
        exchangeWasVisible |= isChangingOwnCards();
        refreshTableDescription();
        invalidate();
    }

    /** Refreshes the table description and repaints after the display currency changes. */
    void updateCurrencyDisplay() {
        // The text includes formatted amounts, so it must be rebuilt when the currency changes.
        if (room != null) refreshTableDescription();
        invalidate();
    }

    /**
     * Rebuilds the Spanish content description. It also recomputes livePots, handRanks and
     * ownHandRank, which painting reads. setContentDescription runs only when the text changed.
     */
    private void refreshTableDescription() {
        livePots = CardPotBreakdown.read(room);
        boolean dealtHand = TablePreviewProjection.hasHand(room);
        StringBuilder description = new StringBuilder()
                .append("Mesa ")
                .append(room.optString("name"))
                .append(". ");
        if (proximity != null && !proximity.nearby.isEmpty()) {
            description.append("Jugadores cerca. ");
        }
        if (dealtHand) {
            description.append("Bote ").append(ChipDisplay.amount(room.optLong("pot")))
                    .append(". ");
        } else {
            description.append("Esperando jugadores. ");
        }
        if (livePots != null) {
            // Per-pot lines appear only when the breakdown is split into several pots.
            if (livePots.partitioned()) {
                for (CardPotBreakdown.Pot mainPot : livePots.pots) {
                    description.append(mainPot.label()).append(", ")
                            .append(ChipDisplay.amount(mainPot.amount))
                            .append(" de importe bruto. ");
                }
            }
            if (livePots.uncalledAmount > 0) {
                description.append("Por devolver, ")
                        .append(ChipDisplay.amount(livePots.uncalledAmount)).append(". ");
            }
            // Personal amounts follow the same rule as the pot panel in showOwnPotAmount.
            if (showOwnPotAmount()) {
                description.append("Ahora disputas ")
                        .append(ChipDisplay.amount(livePots.myEligibleAmount))
                        .append(" de importe bruto. ");
                if (livePots.myUncalledAmount > 0) {
                    description.append("Tu devolución actual, ")
                            .append(ChipDisplay.amount(livePots.myUncalledAmount))
                            .append(". ");
                }
            }
        }
        JSONArray board = array(room, "board");
        // Board cards are listed only once a hand exists.
        for (int index = 0; dealtHand && index < board.length(); index++) {
            description.append(cardLabel(board.optJSONObject(index))).append(". ");
        }
        JSONArray players = room.optJSONArray("players") != null
                ? room.optJSONArray("players")
                : new JSONArray();
        // userIds runs parallel to players, with null for null entries. showEyes checks each
        // player against the whole list.
        String[] userIds = new String[players.length()];
        for (int index = 0; index < players.length(); index++) {
            JSONObject player = players.optJSONObject(index);
            if (player != null) {
                userIds[index] = player.optString(
                        "userId", player.optString("id"));
            }
        }
        for (int index = 0; index < players.length(); index++) {
            JSONObject player = players.optJSONObject(index);
            if (player == null) continue;
            description.append(player.optString("name")).append(", ")
                    .append(ChipDisplay.amount(player.optLong("chips")));
            if (NearbySeatPresentation.showEyes(proximity, userIds[index], userIds)) {
                description.append(", Cerca de otro jugador");
            }
            description.append(". ");
        }
        // Runs over seats 0..5 through player(seat). When several seats give an own caption, the
        // last one wins.
        ownHandRank = "";
        for (int index = 0; index < handRanks.length; index++) {
            JSONObject holder = player(index);
            String ownLabel = HandHighlight.ownCaption(room, holder);
            if (!ownLabel.isEmpty()) {
                ownHandRank = ownLabel;
            }
            handRanks[index] = HandHighlight.publicCaption(room, holder);
        }
        if (!previewOnly && !ownHandRank.isEmpty()) {
            description.append("Tu jugada: ").append(ownHandRank).append(". ");
        }
        description.append(NearbySeatConnector.describePairs(
                proximity, NearbySeatConnector.names(array(room, "players"))));
        String nextDescription = description.toString();
        if (!tableDescription.equals(nextDescription)) {
            tableDescription = nextDescription;
            setContentDescription(nextDescription);
        }
    }

    /**
     * Never returns null: a missing source or field gives a new empty array.
     */
    private static JSONArray array(JSONObject source, String name) {
        JSONArray list = source == null ? null : source.optJSONArray(name);
        return list == null ? new JSONArray() : list;
    }

    /**
     * Anything other than H, D or C, including an empty string, gives a spade.
     */
    private static String suit(String value) {
        return value.equals("H")
                ? "♥"
                : value.equals("D")
                        ? "♦"
                        : value.equals("C") ? "♣" : "♠";
    }

    /**
     * A negative amount means no figure is known and shows "Bote". Otherwise the amount is
     * prefixed with "+", for example "+" followed by format(1500).
     */
    private static String awardLabel(long amount) {
        return amount < 0 ? "Bote" : "+" + ChipDisplay.format(amount);
    }

    /**
     * A null card reads "Carta tapada". Otherwise it is the rank and the suit symbol, such as "Q
     * ♥".
     */
    static String cardLabel(JSONObject card) {
        return card == null
                ? "Carta tapada"
                : card.optString("rank") + " " + suit(card.optString("suit"));
    }

    /**
     * Uses id when present, otherwise rank plus suit, such as "QH". A null card gives "".
     */
    private static String key(JSONObject card) {
        return card == null ? "" : card.optString("id", card.optString("rank") + card.optString("suit"));
    }

	private static TablePresentation.State publicState(JSONObject room, JSONObject[][] changedCards) {
		// Without a hand, the phase reads "waiting" and pot, board, bets, folds and cards are all
		// zero or empty.
		boolean hand = TablePreviewProjection.hasHand(room);
		GameVariant variant = SnapshotRules.variant(room);
		TablePresentation.State state = new TablePresentation.State();
		state.variant = variant.id;
		state.gameRulesVersion = room.optInt("gameRulesVersion", 1);
		state.privateCards = variant.privateCards; state.communityCards = variant.communityCards;
		state.id = room.optString("id"); state.version = room.optLong("version");
		state.hand = room.optLong("handNumber"); state.phase = hand ? room.optString("phase") : "waiting";
		state.pot = hand ? room.optLong("pot") : 0; state.startedAt = room.optLong("handStartedAt");
		// The board count is capped by the variant's community cards, so extra server cards are
		// ignored.
		state.boardCount = hand ? Math.min(state.communityCards, array(room, "board").length()) : 0;
		JSONArray players = array(room, "players");
		for (int i = 0; i < players.length(); i++) {
			JSONObject source = players.optJSONObject(i);
			if (source == null) continue; int seat = source.optInt("seat", -1);
			if (seat < 0 || seat >= 6) continue;
			TablePresentation.Player player = new TablePresentation.Player();
			player.id = source.optString("id"); player.seat = seat;
			player.chips = source.optLong("chips");
			player.bet = hand ? source.optLong("bet") : 0;
			player.folded = hand && source.optBoolean("folded");
			// Paused players are treated as sitting out.
			player.sittingOut = source.optBoolean("sittingOut") || source.optBoolean("paused");
			JSONArray cards = array(source, "cards"); player.cardCount = hand ? Math.min(state.privateCards, cards.length()) : 0;
			// Sets bit c of faceMask and records the key for each slot whose card object is
			// present. For example, cards [obj, null, obj] give faceMask 0b101.
			for (int c = 0; c < player.cardCount; c++) if (cards.optJSONObject(c) != null) { player.faceMask |= 1 << c; player.cardIds[c] = key(cards.optJSONObject(c)); }
			// Public draw counts are read only under rules version 2. Any exception leaves the
			// counts as they were.
			if (hand && state.gameRulesVersion == 2) {
				try { JSONArray counts = TablePreviewProjection.publicDrawCounts(source, variant.maxDrawCards, variant.drawRounds);
					for (int c = 0; c < counts.length(); c++) { JSONObject count = counts.optJSONObject(c); player.drawCounts[count.optInt("round")] = count.optInt("count"); }
				} catch (Exception ignored) {}
			}
			// Draw slots, replacement ids and removed ids are built only for the local player.
			if (hand && player.id.equals(room.optString("meId"))) {
				state.ownSeat = seat; JSONArray changes = array(source, "drawChanges");
				for (int i2 = 0; i2 < changes.length(); i2++) { JSONObject change = changes.optJSONObject(i2);
					if (change == null) continue; int round = change.optInt("round", -1); JSONArray indexes = array(change, "indices");
					if (round < 0 || round >= player.drawSlots.length || indexes.length() > variant.maxDrawCards) continue;
					// Slots must be in range and distinct, otherwise the change is ignored
					int[] slots = new int[indexes.length()]; boolean ok = true; int seen = 0;
					for (int c = 0; c < slots.length; c++) { int card = indexes.optInt(c, -1);
						// seen is a bit mask of slots already used. Indices [1, 1] find bit 1 set
						// on the second entry, so the whole change is ignored.
						if (card < 0 || card >= state.privateCards || (seen & (1 << card)) != 0) { ok = false; break; }
						seen |= 1 << card; slots[c] = card; }
					if (!ok) continue; player.drawSlots[round] = slots; player.drawEventIds[round] = change.optLong("eventId");
					JSONArray dealt = array(change, "cards");
					// Replacement ids are kept only when the dealt card count equals the slot
					// count. The removed ids come from that round's discard row at the same slots.
					if (dealt.length() == slots.length) { String[] ids = new String[slots.length];
						for (int c = 0; c < ids.length; c++) ids[c] = key(dealt.optJSONObject(c)); player.drawCardIds[round] = ids;
						if (round < changedCards.length && changedCards[round] != null) {
							String[] removed = new String[slots.length]; for (int c = 0; c < removed.length; c++) removed[c] = key(changedCards[round][slots[c]]);
							player.discardedCardIds[round] = removed; } } } }
			state.players[seat] = player; if (hand && player.id.equals(room.optString("dealerId"))) state.dealerSeat = seat;
		}
		JSONArray sourceEvents = hand ? array(room, "events") : new JSONArray();
		JSONArray board = array(room, "board");
		for (int i = 0; i < sourceEvents.length(); i++) {
			JSONObject source = sourceEvents.optJSONObject(i); if (source == null) continue;
			TablePresentation.Event event = new TablePresentation.Event();
			event.id = source.optLong("id"); event.at = source.optLong("at"); event.hand = source.optLong("handNumber");
			event.type = source.optString("type"); event.action = source.optString("action");
			event.seat = source.optInt("seat", -1); event.round = source.optInt("round", -1);
			// For draw-choice events, amount holds the count of cards asked for, not a chip
			// amount.
			event.amount = source.optString("type").equals("draw-choice") ? source.optLong("count") : source.optLong("amount");
			event.total = source.optLong("total"); event.pot = source.has("pot") ? source.optLong("pot") : -1;
			// Draw-choice events are dropped when count or round is not an integer, or when they
			// exceed the variant's draw limit or round count.
			if (event.type.equals("draw-choice") && (!SnapshotRules.integer(source.opt("count"), 0L)
					|| event.amount > variant.maxDrawCards || !SnapshotRules.integer(source.opt("round"), 0L)
					|| event.round >= variant.drawRounds)) continue;
			// street is 1-based. index is set only when the board card at street minus 1 has the
			// event's cardId; for example, street 3 with matching board[2] gives index 2.
			int street = source.optInt("street") - 1; if (street >= 0 && street < board.length() && board.optJSONObject(street) != null && board.optJSONObject(street).optString("id").equals(source.optString("cardId"))) event.index = street;
			state.events.add(event);
		}
		JSONObject result = hand ? room.optJSONObject("result") : null;
		// Winners are collected from every pot except refunds.
		HashSet<String> potWinners = new HashSet<>(); JSONArray pots = array(result, "pots");
		for (int i = 0; i < pots.length(); i++) { JSONObject pot = pots.optJSONObject(i);
			if (pot != null && !pot.optString("kind").equals("refund")) { JSONArray ids = array(pot, "winnerIds"); for (int j = 0; j < ids.length(); j++) potWinners.add(ids.optString(j)); } }
		// In the finished phase, the gross pot replaces the snapshot pot when it is known (0 or
		// more).
		long gross = GrossFlightAmounts.cardPot(result); if (state.phase.equals("finished") && gross >= 0) state.pot = gross;
		JSONArray winners = array(result, "winners");
		for (int i = 0; i < winners.length(); i++) { JSONObject winner = winners.optJSONObject(i);
			if (winner == null) continue; String id = winner.optString("playerId");
			// A listed winner is marked only if it also won a non-refund pot, or when no pot names
			// winners at all.
			for (TablePresentation.Player player : state.players) if (player != null && player.id.equals(id) && (potWinners.isEmpty() || potWinners.contains(id))) { state.winners[player.seat] = true; state.awards[player.seat] = GrossFlightAmounts.cardAward(winner); } }
		return state;
	}

	/**
	 * Highlights cards only at a showdown finish with a full board, outside preview. Each winning
	 * seat with a complete private hand adds its primary cards; TRES_TRES uses the authorized
	 * variant with the player id.
	 */
	private void markWinningCards() {
		winningCards.clear();
		JSONObject result = room.optJSONObject("result");
		JSONArray board = array(room, "board");
		if (previewOnly || !room.optString("phase").equals("finished") || result == null
				|| !result.optString("reason").equals("showdown") || board.length() != state.communityCards) return;
		JSONArray players = array(room, "players");
		for (int i = 0; i < players.length(); i++) {
			JSONObject player = players.optJSONObject(i);
			if (player == null) continue; int seat = player.optInt("seat", -1);
			if (seat < 0 || seat >= 6 || !state.winners[seat]) continue;
			JSONArray cards = array(player, "cards");
			if (cards.length() == state.privateCards) winningCards.addAll(SnapshotRules.variant(room) == GameVariant.TRES_TRES
					? HandHighlight.authorizedPrimary(cards, board, room, player.optString("id"))
					: HandHighlight.primary(cards, board, room));
		}
	}

	/**
	 * Clears any shader first, so a leftover gradient cannot tint the fill.
	 */
	private void fill(Canvas canvas, RectF r, float radius, int color) {
		paint.setShader(null); paint.setStyle(Paint.Style.FILL); paint.setColor(color); canvas.drawRoundRect(r, radius, radius, paint);
	}

	private void gradient(Canvas canvas, RectF r, float radius, int top, int bottom) {
		// An opaque white paint colour leaves the shader's own colours at full opacity.
		paint.setStyle(Paint.Style.FILL); paint.setColor(Color.WHITE);
		paint.setShader(new LinearGradient(0, r.top, 0, r.bottom, top, bottom, Shader.TileMode.CLAMP));
		canvas.drawRoundRect(r, radius, radius, paint); paint.setShader(null);
	}

	/**
	 * Draws centred text. Style and shader are reset because other helpers leave them changed.
	 */
	private void text(Canvas canvas, String value, float x, float y, float size, int color, boolean bold) {
		paint.setShader(null); paint.setStyle(Paint.Style.FILL); paint.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
		paint.setTextAlign(Paint.Align.CENTER); paint.setTextSize(size); paint.setColor(color); canvas.drawText(value, x, y, paint);
	}

	/**
	 * Removes one character at a time until the text plus "…" fits. At least one character is
	 * always kept, even if that is still too wide.
	 */
	private String fit(String value, float max, float size) {
		paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD)); paint.setTextSize(size);
		if (paint.measureText(value) <= max) return value;
		String output = value;
		while (output.length() > 1 && paint.measureText(output + "…") > max) output = output.substring(0, output.length() - 1);
		return output + "…";
	}

	/**
	 * The own seat gets the " · tú" suffix, and the name is shortened to leave room for it.
	 */
	private String seatLabel(String name, boolean own, float max, float size) {
		if (!own) return fit(name, max, size);
		paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
		paint.setTextSize(size);
		String suffix = " \u00b7 t\u00fa", label = fit(name, max - paint.measureText(suffix), size);
		return label + suffix;
	}

	/**
	 * Returns a logical-to-visual seat map, or null without a room or when the limit is outside
	 * 2..6. Seated players below the limit are ordered by their position in the players array, and
	 * empty seats get Long.MAX_VALUE.
	 */
	private int[] nearbyVisual(int ownSeat, int limit) {
		if (room == null || limit < 2 || limit > 6) return null;
		int anchor = limit / 2, previous[] =
			NearbySeatPresentation.baseline(limit, 6, anchor);
		long[] order = new long[limit]; Arrays.fill(order, Long.MAX_VALUE);
		JSONArray active = array(room, "players");
		nearbyUsers = new String[6];
		for (int i = 0; i < active.length(); i++) {
			JSONObject player = active.optJSONObject(i);
			int seat = player == null ? -1 : player.optInt("seat", -1);
			if (seat >= 0 && seat < limit) {
				order[seat] = i;
				nearbyUsers[seat] = player.optString(
					"userId", player.optString("id"));
			}
		}
		int[] resolved = orderedRing.resolve(room.optString("id"), previous,
			order, 3, 1, ownSeat < limit ? ownSeat : -1);
		// check is a bit mask of the visual slots already used by the resolved seats.
		int check = 0; for (int seat : resolved) check |= 1 << seat;
		// Seats beyond the limit take the lowest visual slots still free
		int[] output = Arrays.copyOf(resolved, 6);
		for (int i = limit; i < output.length; i++) {
			// For example, if the resolved slots are {0, 2, 3, 5}, check is 0b101101. Seat 4 takes
			// slot 1, then seat 5 takes slot 4.
			int free = Integer.numberOfTrailingZeros(~check);
			check |= 1 << free; output[i] = free;
		}
		return output;
	}

	/**
	 * For each nearby pair whose users are both seated, draws a link between their name labels, 8
	 * units in from the right and 8.5 down. The cards recorded this frame are passed so the link
	 * can avoid them.
	 */
	private void drawNearby(Canvas canvas) {
		if (proximity == null || nearbyUsers == null) {
			nearbyLink.clear(); return;
		}
		nearbyLink.beginFrame(this, proximity, nearbyProtectedAreas());
		for (TableLocationAdvisory.Pair pair : proximity.nearby) {
			int first = NearbySeatPresentation.index(
				nearbyUsers, pair.first);
			int second = NearbySeatPresentation.index(
				nearbyUsers, pair.second);
			if (first < 0 || second < 0) continue;
			TableLayout.Bounds from = layout.playerLabel(visualSeats[first]);
			TableLayout.Bounds to = layout.playerLabel(visualSeats[second]);
			nearbyLink.drawPair(canvas, pair, from.right - unit * 8f,
				from.top + unit * 8.5f, to.right - unit * 8f,
				to.top + unit * 8.5f, unit);
		}
		nearbyLink.endFrame();
	}

	/**
	 * The layout key covers variant, overlay, result display, spectator state and being seated; a
	 * spectator is someone not seated while no result is shown. After the layout and sizes are
	 * refreshed, each logical seat is mapped to a visual slot, using the nearby ring when there is
	 * one and TableLayout.visualSeat otherwise.
	 */
	private void geometry(float width, float height, int ownSeat) {
		GameVariant variant = SnapshotRules.variant(room);
		float density = getResources().getDisplayMetrics().density;
		boolean seated = ownSeat >= 0;
		boolean spectator = !seated && !showingResult();
		String key = variant.id + ":" + actionOverlay + ":" + showingResult() + ":" + spectator + ":" + seated;
		if (layout == null || layout.width != width || layout.height != height || layout.density() != density
				|| !layoutVariant.equals(key)) {
			layout = new TableLayout(width, height, density, variant.privateCards, variant.communityCards, actionOverlay,
				true, spectator, 0, seated);
			layout.setResultPresentation(showingResult());
			layoutVariant = key;
		}
		unit = layout.unit;
		boardTop = layout.board[0].top; boardW = layout.board[0].width(); boardH = layout.board[0].height();
		deckX = layout.deck.centerX(); deckY = layout.deck.centerY();
		potX = layout.potStack.centerX(); potY = layout.potStack.centerY();
		ownW = layout.seats[0].cards[0].width(); ownH = layout.seats[0].cards[0].height();
		otherW = layout.seats[1].cards[0].width(); otherH = layout.seats[1].cards[0].height();
		// Without a room, all six seats are laid out.
		int limit = room == null ? 6 : seatLimit();
		int[] nearby = nearbyVisual(ownSeat, limit);
		for (int i = 0; i < 6; i++) {
			int visualSeat = nearby == null ? TableLayout.visualSeat(i, ownSeat, limit) : nearby[i];
			visualSeats[i] = visualSeat;
			TableLayout.Seat seat = layout.seats[visualSeat];
			seatLayout[i] = seat;
			seatX[i] = seat.name.centerX(); nameY[i] = seat.name.top;
			points[visualSeat][0] = seat.avatar.centerX() / width;
			points[visualSeat][1] = seat.avatar.centerY() / height;
			// The targets are updated in place, so existing references stay valid.
			targets[i].set(rect(layout.seatTarget(visualSeat)));
		}
	}

	/**
	 * Returns a new RectF each call, so callers may change the result freely.
	 */
	private static RectF rect(TableLayout.Bounds bounds) {
		return new RectF(bounds.left, bounds.top, bounds.right, bounds.bottom);
	}

	private void floor(Canvas canvas, float width, float height) {
		paint.setStyle(Paint.Style.FILL); paint.setShader(null);
		paint.setColor(darkSurface ? -15524073 : AppPalette.of(false).page);
		canvas.drawRect(0, 0, width, height, paint);
	}

	/**
	 * Paints in layers: rail shadow, rail gradient and outline, inset wood with clipped grain,
	 * radial felt with a crosshatch, suits, ornaments, felt border, inner line, and the felt
	 * label.
	 */
	private void tabletop(Canvas canvas, float width, float height) {
		RectF table = rect(layout.table);
		// The rail is the smaller of 17 units and 6.2% of height. For example, unit 3 and height
		// 800 give min(51, 49.6) = 49.6.
		float rail = Math.min(unit * 17f, 0.062f * height);
		float radiusX = layout.railRadiusX(), radiusY = layout.railRadiusY();
		float lip = Math.min(unit * 5f, rail * 0.3f);
		// Drop shadow under the rail
		paint.setColor(darkSurface ? 1660944384 : 941171997);
		canvas.drawRoundRect(new RectF(table.left - unit, table.top + unit * 4f, table.right + unit, table.bottom + unit * 6f),
			radiusX, radiusY, paint);
		paint.setColor(Color.WHITE);
		paint.setShader(new LinearGradient(table.left, table.top, table.right, table.bottom,
			new int[]{-6982828, -10468301, -8825543, -12176604, -9416392},
			new float[]{0f, 0.22f, 0.55f, 0.75f, 1f}, Shader.TileMode.CLAMP));
		canvas.drawRoundRect(table, radiusX, radiusY, paint); paint.setShader(null);
		paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(unit); paint.setColor(1758635897);
		canvas.drawRoundRect(table, radiusX, radiusY, paint);
		paint.setStyle(Paint.Style.FILL);
		RectF wood = new RectF(table); wood.inset(lip, lip);
		Path woodPath = new Path();
		// Corner radii are kept at least 1 so an inset never produces a zero or negative radius.
		woodPath.addRoundRect(wood, Math.max(1f, radiusX - lip), Math.max(1f, radiusY - lip), Path.Direction.CW);
		paint.setColor(Color.WHITE);
		paint.setShader(new LinearGradient(wood.left, wood.top, wood.right, wood.bottom,
			new int[]{-12368325, -13355219, -14341599, -12828622}, new float[]{0f, 0.25f, 0.7f, 1f},
			Shader.TileMode.CLAMP));
		canvas.drawPath(woodPath, paint); paint.setShader(null);
		canvas.save(); canvas.clipPath(woodPath);
		paint.setColor(150796002); paint.setStrokeWidth(unit * 0.55f);
		float grain = wood.height() * 0.68f;
		// Diagonal grain lines every 3.2 units, clipped to the wood.
		for (float x = wood.left - grain; x < wood.right; x += unit * 3.2f) canvas.drawLine(x, wood.bottom, x + grain, wood.top, paint);
		canvas.restore();
		RectF felt = new RectF(table); felt.inset(rail, rail);
		float feltX = Math.max(1f, radiusX - rail), feltY = Math.max(1f, radiusY - rail);
		Path feltPath = new Path(); feltPath.addRoundRect(felt, feltX, feltY, Path.Direction.CW);
		paint.setColor(Color.WHITE);
		paint.setShader(new RadialGradient(felt.centerX(), felt.top + felt.height() * 0.4f,
			Math.max(felt.width() * 0.62f, felt.height() * 0.62f),
			new int[]{-14003138, -14661066, -14924750, -15452633}, new float[]{0f, 0.4f, 0.69f, 1f},
			Shader.TileMode.CLAMP));
		canvas.drawPath(feltPath, paint); paint.setShader(null);
		canvas.save(); canvas.clipPath(feltPath);
		paint.setColor(136325156); paint.setStrokeWidth(unit * 0.45f);
		for (float x = felt.left - felt.height() * 0.24f; x < felt.right; x += unit * 3.8f) canvas.drawLine(x, felt.top, felt.height() * 0.24f + x, felt.bottom, paint);
		paint.setColor(96716436);
		for (float y = felt.top; y < felt.bottom; y += unit * 4.3f) canvas.drawLine(felt.left, y, felt.right, y + felt.width() * 0.027f, paint);
		drawFeltSuits(canvas, felt);
		drawFeltOrnaments(canvas, felt);
		canvas.restore();
		paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(unit * 1.35f); paint.setColor(-1358094056);
		canvas.drawPath(feltPath, paint);
		float lineInset = Math.min(unit * 10f, rail * 0.65f);
		RectF line = new RectF(felt); line.inset(lineInset, lineInset);
		paint.setStrokeWidth(unit * 0.85f); paint.setColor(1405142426);
		canvas.drawRoundRect(line, Math.max(1f, feltX - lineInset), Math.max(1f, feltY - lineInset), paint);
		paint.setStyle(Paint.Style.FILL); paint.setTypeface(TABLE_BRAND); paint.setTextAlign(Paint.Align.CENTER);
		float brandSize = Math.min(unit * 27f, 0.075f * width);
		float brandX = felt.centerX(), brandY = 0.67f * height;
		if (layout.portraitTable) {
			// Brand sits between the board and the own hand
			float boardBottom = layout.board[0].bottom, handTop = layout.seats[0].cards[0].top;
			// In portrait the label size is capped at 54% of the gap between board and hand; a
			// 100-pixel gap allows at most 54.
			brandSize = Math.min(brandSize, (handTop - boardBottom) * 0.54f);
			brandY = (boardBottom + handTop) / 2f + brandSize * 0.3f;
		} else if (actionOverlay) {
			brandX = felt.left + felt.width() * 0.73f;
			brandY = felt.top + felt.height() * 0.47f;
		}
		// Flourishes and label are skipped when the label would be smaller than 8 units.
		if (brandSize >= unit * 8f) {
			drawFeltFlourish(canvas, brandX, brandY - 1.12f * brandSize, 3.4f * brandSize);
			drawFeltFlourish(canvas, brandX, 0.64f * brandSize + brandY, 2.4f * brandSize);
			paint.setTextSize(brandSize); paint.setColor(-1948852550);
			canvas.drawText(classicSurfaceLabel == null ? SnapshotRules.variant(room).label : classicSurfaceLabel,
				brandX, brandY, paint);
		}
	}

    /**
     * Four flourishes sit near the felt corners, tilted ±42°. A row of four outlined cards with
     * "A" and a suit is fanned 15° apart, and a small suit row runs along the bottom.
     */
    private void drawFeltOrnaments(Canvas canvas, RectF area) {
        float size = Math.min(area.width() * 0.23f, unit * 78f);
        for (int side : new int[]{-1, 1}) {
            float x = side < 0 ? area.left + area.width() * 0.10f : area.right - area.width() * 0.10f;
            int top = canvas.save();
            canvas.translate(x, area.top + area.height() * 0.105f);
            canvas.rotate(side < 0 ? -42f : 42f);
            drawFeltFlourish(canvas, 0, 0, size);
            canvas.restoreToCount(top);
            int bottom = canvas.save();
            canvas.translate(x, area.bottom - area.height() * 0.075f);
            canvas.rotate(side < 0 ? 42f : -42f);
            drawFeltFlourish(canvas, 0, 0, size);
            canvas.restoreToCount(bottom);
        }
        String[] suits = {"S", "H", "D", "C"};
        float seal = Math.min(unit * 14f, area.width() * 0.046f);
        float y = area.top + area.height() * (layout.portraitTable ? 0.205f : 0.170f);
        for (int index = 0; index < suits.length; index++) {
            int before = canvas.save();
            // index - 1.5 runs from -1.5 to 1.5, centring the four cards on the felt.
            canvas.translate(area.centerX() + (index - 1.5f) * seal * 1.04f, y);
            canvas.rotate((index - 1.5f) * 15f);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(unit * 0.55f);
            paint.setColor(0x9acba45d);
            canvas.drawRoundRect(new RectF(-seal * 0.65f, -seal, seal * 0.65f, seal), unit * 1.5f, unit * 1.5f, paint);
            text(canvas, "A", -seal * 0.32f, -seal * 0.42f, seal * 0.48f, 0x9acba45d, false);
            drawFeltSuit(canvas, suits[index], 0f, seal * 0.30f, seal * 0.30f);
            canvas.restoreToCount(before);
        }
        float bottomY = area.bottom - area.height() * 0.025f;
        float smallSeal = Math.min(unit * 6.5f, area.width() * 0.022f);
        for (int index = 0; index < suits.length; index++) {
            drawFeltSuit(canvas, suits[index], area.centerX() + (index - 1.5f) * smallSeal * 2.7f, bottomY, smallSeal);
        }
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * The path is written in unit coordinates and scaled by size. The stroke width is divided by
     * size so it stays about 0.65 units on screen, and the right half is drawn by mirroring with
     * scale(-1, 1).
     */
    private void drawFeltFlourish(Canvas canvas, float x, float y, float size) {
        int before = canvas.save();
        canvas.translate(x, y);
        canvas.scale(size, size);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(0.004f, unit * 0.65f / size));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(0x93cba45d);
        for (int side : new int[]{-1, 1}) {
            int state = canvas.save();
            canvas.scale(side, 1f);
            Path scroll = new Path();
            scroll.moveTo(0.05f, 0f);
            scroll.cubicTo(0.17f, -0.075f, 0.25f, 0.075f, 0.37f, 0.028f);
            scroll.cubicTo(0.51f, -0.028f, 0.50f, -0.110f, 0.435f, -0.100f);
            scroll.cubicTo(0.380f, -0.095f, 0.410f, -0.025f, 0.445f, -0.058f);
            scroll.moveTo(0.14f, -0.012f);
            scroll.cubicTo(0.21f, -0.140f, 0.31f, -0.110f, 0.35f, -0.070f);
            scroll.moveTo(0.10f, 0.015f);
            scroll.cubicTo(0.14f, 0.120f, 0.19f, 0.090f, 0.17f, 0.045f);
            canvas.drawPath(scroll, paint);
            canvas.restoreToCount(state);
        }
        Path heart = new Path();
        heart.moveTo(0f, -0.090f);
        heart.cubicTo(-0.070f, -0.030f, -0.025f, 0.015f, 0f, 0.040f);
        heart.cubicTo(0.025f, 0.015f, 0.070f, -0.030f, 0f, -0.090f);
        heart.moveTo(0f, 0.055f);
        heart.lineTo(0f, 0.100f);
        canvas.drawPath(heart, paint);
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setStyle(Paint.Style.FILL);
        canvas.restoreToCount(before);
    }

    private void drawFeltSuits(Canvas canvas, RectF area) {
        float x = Math.min(unit * 40f, area.width() * 0.142f);
        float size = Math.min(unit * 11f, area.height() * 0.065f);
        float topY = area.top + area.height() * 0.292f;
        float bottomY = area.top + area.height() * 0.665f;
        drawFeltSuit(canvas, "S", area.left + x, topY, size);
        drawFeltSuit(canvas, "H", area.right - x, topY, size);
        drawFeltSuit(canvas, "D", area.left + x, bottomY, size);
        drawFeltSuit(canvas, "C", area.right - x, bottomY, size);
    }

    /**
     * Shapes are defined in -1..1 coordinates and scaled by size. The stroke of 0.06 is in those
     * coordinates too.
     */
    private void drawFeltSuit(Canvas canvas, String suit, float x, float y, float size) {
        Path path = new Path();
        switch (suit) {
            // Spades reuse the heart outline, turned upside down below.
            case "H":
            case "S":
                path.moveTo(0, 0.93f);
                path.cubicTo(-0.27f, 0.62f, -1f, 0.16f, -1f, -0.27f);
                path.cubicTo(-1f, -0.86f, -0.39f, -0.97f, 0f, -0.48f);
                path.cubicTo(0.39f, -0.97f, 1f, -0.86f, 1f, -0.27f);
                path.cubicTo(1f, 0.16f, 0.27f, 0.62f, 0f, 0.93f);
                path.close();
                break;
            case "D":
                path.moveTo(0, -1f);
                path.lineTo(0.72f, 0f);
                path.lineTo(0, 1f);
                path.lineTo(-0.72f, 0f);
                path.close();
                break;
            default:
                path.addCircle(0f, -0.48f, 0.43f, Path.Direction.CW);
                Path lobes = new Path();
                lobes.addCircle(-0.44f, 0.13f, 0.43f, Path.Direction.CW);
                lobes.addCircle(0.44f, 0.13f, 0.43f, Path.Direction.CW);
                // The club is the union of three circles.
                path.op(lobes, Path.Op.UNION);
                break;
        }
        int before = canvas.save();
        canvas.translate(x, y);
        canvas.scale(size, size);
        if (suit.equals("S")) canvas.rotate(180f);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x12d5bd88);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(0.06f);
        paint.setColor(0x9bcba45d);
        canvas.drawPath(path, paint);
        if (suit.equals("S")) {
            // These coordinates are in the rotated space, so the stem drawn at negative y ends up
            // below the spade.
            canvas.drawLine(0, -0.44f, 0, -0.89f, paint);
            canvas.drawLine(-0.24f, -0.89f, 0.24f, -0.89f, paint);
        } else if (suit.equals("C")) {
            canvas.drawLine(0, 0.40f, 0, 0.87f, paint);
            canvas.drawLine(-0.24f, 0.87f, 0.24f, 0.87f, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        canvas.restoreToCount(before);
    }

    /**
     * Paints only the floor and felt for a caller, laid out with no own seat. A different label
     * drops the cached bitmap.
     */
    void drawClassicSurface(Canvas canvas, int width, int height, String appearance) {
        if (width <= 0 || height <= 0) return;
        if (!TextUtils.equals(classicSurfaceLabel, appearance)) {
            classicSurfaceLabel = appearance;
            feltCache = null;
        }
        geometry(width, height, -1);
        tabletopCached(canvas, width, height);
    }

    private void tabletopCached(Canvas canvas, int width, int height) {
        // The key includes the layout key and unit, so any layout or density change rebuilds the
        // bitmap.
        String key = layoutVariant + ":" + unit;
        if (feltCache == null || feltCache.getWidth() != width || feltCache.getHeight() != height
                || !feltCacheVariant.equals(key)) {
            Bitmap cache = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // DENSITY_NONE keeps the bitmap from being rescaled when drawn, so it maps 1:1 onto
            // the view.
            cache.setDensity(Bitmap.DENSITY_NONE);
            Canvas offscreen = new Canvas(cache);
            floor(offscreen, width, height);
            tabletop(offscreen, width, height);
            feltCache = cache;
            feltCacheVariant = key;
        }
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xffffffff);
        canvas.drawBitmap(feltCache, 0, 0, paint);
    }

    /**
     * True only outside preview, in the finished phase, with a result present.
     */
    private boolean showingResult() {
        return !previewOnly && room != null && room.optString("phase").equals("finished")
                && room.optJSONObject("result") != null;
    }

    private TableLayout.Bounds displayedBoardCard(int index) {
        return showingResult() ? layout.resultBoardCard(index) : layout.board[index];
    }

    /**
     * Skips the work while the room, version, size and display flags match the last run. Hands are
     * placed only during results. The own hand shows every face it holds unless hidden; others
     * show what resultFaceMask allows given shown indices, fold and sit-out.
     */
    private void arrangeRevealedHands() {
        String key = room.optString("id") + ":" + room.optString("meId") + ":"
                + room.optLong("version") + ":" + room.optLong("handNumber") + ":"
                + getWidth() + ":" + getHeight() + ":" + ownCardsHidden + ":"
                + actionOverlay + ":" + previewOnly;
        if (key.equals(revealLayoutKey)) return;
        revealLayoutKey = key;
        Arrays.fill(revealedSlots, 0);
        revealedHands = new TableLayout.Bounds[6][];
        if (!showingResult()) return;

        int[] visualCounts = new int[6];
        for (int index = 0; index < 6; index++) {
            JSONObject serverPlayer = player(index);
            TableLayout.Seat seat = seatLayout[index];
            int visualSeat = visualSeats[index];
            if (serverPlayer == null) continue;
            boolean ownSecretHand = ownCardsHidden
                    && serverPlayer.optString("id").equals(room.optString("meId"));
            JSONArray hand = array(serverPlayer, "cards");
            TablePresentation.Player animatedPlayer = state == null ? null : state.players[index];
            if (!ownSecretHand && animatedPlayer != null) {
                JSONArray shownIndices = array(serverPlayer, "shownIndices");
                int shownFaceMask = 0;
                for (int position = 0; position < shownIndices.length(); position++) {
                    int cardIndex = shownIndices.optInt(position, -1);
                    // Shown indices beyond the layout's card slots are ignored.
                    if (cardIndex >= 0 && cardIndex < seat.cards.length) {
                        shownFaceMask |= 1 << cardIndex;
                    }
                }
                revealedSlots[index] = serverPlayer.optString("id").equals(room.optString("meId"))
                        ? animatedPlayer.faceMask
                        : TablePresentation.resultFaceMask(
                                animatedPlayer.faceMask, shownFaceMask,
                                serverPlayer.optBoolean("folded"), serverPlayer.optBoolean("sittingOut"));
            }
            // The count is kept even for a hidden own hand, so room is reserved while its slot
            // mask stays 0.
            visualCounts[visualSeat] = Math.min(seat.cards.length, hand.length());
        }
        // Counts are passed by visual slot, then mapped back to logical seats.
        TableLayout.Bounds[][] arrangedByOrbit = layout.placeRevealedHands(visualCounts);
        for (int index = 0; index < 6; index++) {
            revealedHands[index] = arrangedByOrbit[visualSeats[index]];
        }
    }

    /**
     * A face may show once the card has fully arrived, its flip is at least 70% done, and it is
     * not the card being replaced.
     */
    private boolean revealedFaceReady(TablePresentation.Frame frame, int seat, int slot) {
        return frame.cardProgress[seat][slot] >= 1f
                && frame.faceProgress[seat][slot] >= 0.70f
                && !frame.previousCard[seat][slot];
    }

    /**
     * Seats still exchanging cards are skipped. Each slot shows a face only when its mask bit is
     * set and revealedFaceReady passes, and winning cards are highlighted in the winner frame.
     */
    private void drawRevealedHands(Canvas canvas, TablePresentation.Frame frame) {
        for (int index = 0; index < 6; index++) {
            TableLayout.Bounds[] bounds = revealedHands[index];
            if (bounds == null) continue;
            if (presentation.changingCards(index, SystemClock.uptimeMillis() - animationStart)) continue;
            JSONArray cards = array(player(index), "cards");
            for (int slot = 0; slot < Math.min(cards.length(), bounds.length); slot++) {
                TableLayout.Bounds card = bounds[slot];
                JSONObject cardObject = (revealedSlots[index] & (1 << slot)) != 0
                        ? cards.optJSONObject(slot) : null;
                boolean visible = cardObject != null && revealedFaceReady(frame, index, slot);
                JSONObject visibleCard = visible ? cardObject : null;
                card(canvas, visibleCard, card.left, card.top, card.width(), card.height(),
                        !visible, false, 1f,
                        visible && frame.winner && state.winners[index] && winningCards.contains(key(cardObject)), false);
            }
        }
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The bitmap is rebuilt on the next draw after reattaching.
        feltCache = null;
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The card record starts before anything is painted, so every card of this frame is
        // included.
        beginNearbyCards(canvas);
        float width = getWidth(), height = getHeight();
        if (width <= 0 || height <= 0) return;

        // Without a room, array() gives an empty list and mySeat stays -1.
        JSONArray players = array(room, "players");
        int mySeat = -1;
        for (int index = 0; index < players.length(); index++) {
            JSONObject item = players.optJSONObject(index);
            if (item != null && item.optString("id").equals(room.optString("meId"))) {
                mySeat = item.optInt("seat");
            }
        }
        // geometry runs even without a room, so unit is set for the placeholder text.
        geometry(width, height, mySeat);

        tabletopCached(canvas, (int) width, (int) height);
        if (room == null || presentation == null) {
            text(canvas, "Elige una mesa para mirar o jugar", width * 0.5f, height * 0.48f,
                    unit * 14f, 0xffdce6d7, false);
            return;
        }
        advanceAuthorizedPresentation();

        long now = SystemClock.uptimeMillis();
        long elapsed = now - animationStart;
        TablePresentation.Frame frame = presentationFrame();
        List<CardChipMotion.Flight> chipFlights = chipMotion.active(now);
        // The pot arrival listener runs at most once per frame, however many flights arrive.
        if (chipMotion.consumePotArrivals(now) > 0 && potArrivalListener != null) {
            potArrivalListener.run();
        }
        CardChipMotion.stage(chipFlights, room, state, frame, now);
        // Once the exchange animation has ended, the discard origins and covered outgoing faces
        // are cleared and the caller is told it may continue.
        if (exchangeWasVisible && !isChangingOwnCards()) {
            exchangeWasVisible = false;
            discardOrigins(null);
            coveredOutgoingFaces.clear();
            if (actionReady != null) {
                post(actionReady);
            }
        }
        arrangeRevealedHands();

        boolean hasHand = TablePreviewProjection.hasHand(room);
        // The squeeze frame is prepared before the seats, because drawSeat hides the own cards
        // while it is visible.
        boolean squeezeVisible = mySeat >= 0 && prepareSqueezeFrame(frame, mySeat);
        boolean customCaption = !previewOnly && !ownHandRank.isEmpty();
        String caption = handCaption(hasHand, frame.winner);
        int captionColor;
        if (darkSurface) {
            captionColor = customCaption ? 0xffbdf5e5 : 0xffe3e9df;
        } else {
            captionColor = customCaption ? 0xff21553f : 0xff43574b;
        }
        text(canvas, fit(caption, layout.caption.width(), unit * 11f),
                layout.caption.centerX(), layout.caption.bottom - unit * 2f, unit * 11f,
                captionColor, customCaption);

        livePotArea.setEmpty();
        // The live pot panel is used when it matches the frame's pot; otherwise the single total
        // pot label is drawn.
        boolean livePotVisible = hasHand && frame.pot > 0 && drawLivePots(canvas, frame.pot);
        if (hasHand && frame.pot > 0 && !livePotVisible) drawTotalPot(canvas, frame.pot);
        // The deck appears during a deal animation, unless in authorized-turn mode, or whenever
        // the plan keeps the stock visible.
        if (hasHand && ((presentation.deal && isAnimating() && !authorizedTurnPresentation)
                || presentation.showingStock(elapsed))) {
            card(canvas, null, deckX - unit * 12f, deckY - unit * 17f,
                    unit * 24f, unit * 34f, true, false, 1f, false, false);
        }

        JSONArray serverBoard = array(room, "board");
        for (int index = 0; hasHand && index < Math.min(layout.board.length, serverBoard.length()); index++) {
            TableLayout.Bounds box = displayedBoardCard(index);
            JSONObject cardObject = serverBoard.optJSONObject(index);
            float reveal = frame.boardOpen[index];
            // A board card is drawn while opening or revealing. Its horizontal scale never drops
            // below 0.035, so an edge-on card still shows as a sliver.
            if (cardObject != null && (reveal > 0f || frame.boardRevealing[index])) {
                card(canvas, cardObject, box.left, box.top, box.width(), box.height(),
                        false, false, Math.max(0.035f, reveal),
                        frame.winner && winningCards.contains(key(cardObject)), frame.winner);
            }
        }

        if (hasHand && frame.pot > 0 && !layout.portraitTable) {
            chipStack(canvas, potX, potY, unit * 6.5f, 3);
        }
        if (!layout.portraitTable) drawEmptyChairs(canvas);

        if (hasHand && !showingResult() && mySeat >= 0 && state.players[mySeat] != null) {
            drawOwnDiscards(canvas, mySeat, frame, elapsed);
        }
        // A bit mask of avatar variants already used this frame. A player without a profile avatar
        // gets the first free variant starting from a hash of their key, so seats avoid repeating
        // figures.
        int assignedAvatars = 0;
        for (int seat = 0; seat < 6; seat++) {
            JSONObject serverPlayer = player(seat);
            if (serverPlayer == null) {
                emptySeat(canvas, seat);
            } else {
                String key = serverPlayer.optString("userId", serverPlayer.optString("id"));
                int avatar = avatars.getOrDefault(key, portraitVariant(key, assignedAvatars));
                drawSeat(canvas, serverPlayer, seat, frame, squeezeVisible, avatar);
                assignedAvatars |= 1 << avatar;
            }
        }
        if (hasHand) {
            for (int seat = 0; seat < 6; seat++) {
                if (state.players[seat] == null) continue;
                drawFoldedDiscards(canvas, seat, frame);
                if (seat != mySeat && !showingResult()) {
                    drawOpponentRequest(canvas, seat, frame, elapsed);
                }
            }
        }
        drawRevealedHands(canvas, frame);
        drawHandRanks(canvas, frame, mySeat, serverBoard.length());
        drawEffects(canvas, elapsed, frame);
        if (!departedNames.isEmpty()) {
            long elapsedDeparture = SystemClock.uptimeMillis() - departureAt;
            // Departure labels rise 0.015 units per ms and fade from full to zero over 350 ms. At
            // 175 ms the alpha is 127.
            if (elapsedDeparture < 350 && !reduced) {
                for (Integer seat : departedNames.keySet()) {
                    if (seat < 0 || seat >= 6 || player(seat) != null) continue;
                    TableLayout.Seat box = seatLayout[seat];
                    text(canvas, fit(departedNames.get(seat) + " salió", box.name.width(), unit * 10f),
                            box.name.centerX(),
                            box.name.bottom - unit * 5f - elapsedDeparture * 0.015f * unit,
                            unit * 10f, (((int) (255f * (1f - elapsedDeparture / 350f))) << 24) | 0xd1c18d, false);
                }
                // Keeps repainting until the fade ends; the next frame after it clears the names.
                postInvalidateOnAnimation();
            } else {
                departedNames.clear();
            }
        }
        if (isAnimating()) postInvalidateOnAnimation();
        // The squeeze is drawn after the seats so it covers the own hand area.
        if (squeezeVisible) drawSqueeze(canvas, mySeat);
        drawChipFlights(canvas, chipFlights, now);
        drawNearby(canvas);
        if (!previewOnly && "waiting".equals(room.optString("phase"))) {
            InitialTableCountdown.draw(this, canvas, width * 0.5f, height * 0.5f,
                    room.optLong("initialStartAt"), System.currentTimeMillis() + roomClockOffset);
        }
        // Sounds are counted only while shown, outside preview and without reduced motion.
        // Immediate sounds saved under reduced motion are counted once, then dropped.
        int plannedCardSounds = cardSounds.consume(
                presentation, elapsed, isShown() && !previewOnly && !reduced, authorizedTurnPresentation);
        if (immediateCardSounds != null) {
            plannedCardSounds += cardSounds.consumeImmediate(
                    immediateCardSounds, isShown() && !previewOnly);
            immediateCardSounds = null;
        }
        if (cardMotionListener != null) {
            for (int count = 0; count < plannedCardSounds; count++) {
                cardMotionListener.run();
            }
        }
        // Nothing is announced while an unauthorized plan is still animating. After that,
        // actionReady is posted once for each new room, version, hand or decision.
        if (!authorizedTurnPresentation && isAnimating()) return;
        String expectedRoom = room.optString("id");
        long expectedVersion = room.optLong("version");
        long expectedHand = room.optLong("handNumber");
        if (!paintedRoom.equals(expectedRoom) || paintedVersion != expectedVersion || paintedHand != expectedHand
                || !Objects.equals(paintedDecision, currentDecision)) {
            paintedRoom = expectedRoom;
            paintedVersion = expectedVersion;
            paintedHand = expectedHand;
            paintedDecision = currentDecision;
            if (actionReady != null) post(actionReady);
        }
    }

    private void drawTotalPot(Canvas canvas, long pot) {
        drawTotalPot(canvas, ChipDisplay.format(pot), potX, potY);
    }

    void drawSharedTotalPot(Canvas canvas, String amount) {
        // Uses the current layout, so sharedGeometry or geometry must have run first.
        drawTotalPot(canvas, amount, layout.potStack.centerX(), layout.potStack.centerY());
    }

    /**
     * Landscape draws a simple label. Portrait draws a badge with a chip stack and an amount
     * scaled to fit 80 units; an amount 120 units wide is drawn at two thirds size.
     */
    private void drawTotalPot(Canvas canvas, String amount, float stackCenterX,
                                       float stackCenterY) {
        TableLayout.Bounds box = layout.potLabel;
        if (!layout.portraitTable) {
            fill(canvas, rect(box), unit * 9f, 0xe2182e24);
            text(canvas, "Bote total · " + amount, box.centerX() + unit * 8f, box.bottom - unit * 5f,
                    unit * 10f, 0xffefc399, true);
            return;
        }
        RectF badge = rect(box);
        fill(canvas, badge, unit * 20f, 0xff182e24);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(unit);
        paint.setColor(0x949faa7a);
        canvas.drawRoundRect(badge, unit * 20f, unit * 20f, paint);
        paint.setStyle(Paint.Style.FILL);
        chipStack(canvas, stackCenterX, stackCenterY + unit * 9f, unit * 6.5f, 3);
        float textX = box.centerX() + unit * 10f;
        text(canvas, "Bote total", textX, box.top + unit * 14f, unit * 10f, 0xfff6eedb, false);
        float amountSize = unit * 17f;
        paint.setTextSize(amountSize);
        float width = paint.measureText(amount);
        float fit = Math.min(1f, unit * 80f / Math.max(1f, width));
        text(canvas, amount, textX, box.bottom - unit * 7f, amountSize * fit, 0xffefc399, true);
    }

    private void drawFittedAmount(Canvas canvas, String amount, float x, float y,
                                           float maxWidth, float maximumSize, int color) {
        paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        paint.setTextSize(maximumSize);
        // Scales the text down to fit maxWidth, but never above its maximum size.
        float fit = Math.min(1f, Math.max(1f, maxWidth) / Math.max(1f, paint.measureText(amount)));
        text(canvas, amount, x, y, maximumSize * fit, color, true);
    }

    /**
     * The personal line needs a personalized breakdown and an own player who is not folded or
     * sitting out. It also needs split pots, an all-in, or fewer chips than toCall.
     */
    private boolean showOwnPotAmount() {
        if (previewOnly || livePots == null || !livePots.personalized || room == null) {
            return false;
        }
        JSONArray players = array(room, "players");
        for (int i = 0; i < players.length(); i++) {
            JSONObject player = players.optJSONObject(i);
            if (player != null && player.optString("id").equals(room.optString("meId"))) {
                return !player.optBoolean("folded") && !player.optBoolean("sittingOut") &&
                        (livePots.partitioned() || player.optBoolean("allIn")
                                || player.optLong("chips") < room.optLong("toCall"));
            }
        }
        return false;
    }

    private boolean drawLivePots(Canvas canvas, long accountedPot) {
        // Only drawn when the breakdown total equals the pot the frame shows. During pot
        // animations the total label is used instead.
        if (livePots == null || livePots.total != accountedPot) return false;
        boolean own = showOwnPotAmount();
        if (!livePots.partitioned() && !own) return false;
        int rows = livePots.pots.size() + (livePots.uncalledAmount > 0 ? 1 : 0);
        if (rows == 0) return false;
        int ownRows = own ? 1 + (livePots.myUncalledAmount > 0 ? 1 : 0) : 0;
        float centerX = layout.portraitTable ? getWidth() / 2f : layout.potLabel.centerX();
        float top;
        float bottom;
        float available;
        if (layout.portraitTable) {
            top = layout.seats[3].bet.bottom + unit * 5f;
            bottom = layout.board[0].top - unit * 6f;
            float opponentGap = layout.seats[2].name.left - layout.seats[4].name.right;
            available = Math.min(162f * unit, Math.max(112f * unit, opponentGap - unit * 8f));
        } else {
            top = layout.board[0].bottom + unit * 5f;
            bottom = layout.seats[0].cards[0].top - unit * 5f;
            available = Math.min(190f * unit, layout.table.width() - unit * 28f);
        }
        float verticalRoom = Math.max(unit * 36f, bottom - top);
        // Two columns are used when one column would not fit. For example, with unit 2, four rows
        // and one own line need 4*36+22 = 166; if verticalRoom is 120, that gives 2 columns, 2
        // table rows and rowHeight min(42, 49) = 42.
        int columns = rows * 18f * unit + ownRows * 11f * unit > verticalRoom ? 2 : 1;
        int tableRows = (rows + columns - 1) / columns;
        float rowHeight = Math.min(21f * unit, (verticalRoom - ownRows * 11f * unit) / tableRows);
        rowHeight = Math.max(unit * 12f, rowHeight);
        float gridHeight = tableRows * rowHeight;
        float panelHeight = gridHeight + ownRows * unit * 11f;
        // The panel is kept at least 10 units inside both table edges.
        float left = Math.max(layout.table.left + unit * 10f,
                Math.min(centerX - available / 2f, layout.table.right - available - unit * 10f));
        // In portrait the panel is anchored to its bottom just above the board. In landscape it
        // hangs from just below the board.
        float panelTop =
                layout.portraitTable ? bottom - panelHeight : top;
        livePotArea.set(left, panelTop, left + available, panelTop + panelHeight);
        float column = available / columns;
        String me = room.optString("meId");
        int index = 0;
        for (CardPotBreakdown.Pot pot : livePots.pots) {
            int color = livePots.personalized && pot.eligible.contains(me)
                    ? 0xff94f4ba : 0xffd7ead5;
            drawPotCell(canvas, pot.label(), pot.amount, index++, columns, left, panelTop,
                    column, rowHeight, color);
        }
        if (livePots.uncalledAmount > 0) {
            drawPotCell(canvas, "Por devolver", livePots.uncalledAmount, index, columns, left,
                    panelTop, column, rowHeight, 0xffc7d1c3);
        }
        float summaryY = panelTop + gridHeight + unit * 8f;
        if (own) {
            drawPotSummary(canvas, "Ahora disputas · " + ChipDisplay.format(livePots.myEligibleAmount),
                    left + available / 2f, summaryY, available, 0xff94f4ba);
            if (livePots.myUncalledAmount > 0) {
                drawPotSummary(canvas, "Tu devolución · " + ChipDisplay.format(livePots.myUncalledAmount),
                        left + available / 2f, summaryY + unit * 11f, available, 0xffc7d1c3);
            }
        }
        return true;
    }

    /**
     * Shrinks the font in proportion when the text is wider than maxWidth.
     */
    private void drawPotSummary(Canvas canvas, String text, float centerX, float y,
                                         float maxWidth, int color) {
        float fontSize = unit * 8f;
        paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        paint.setTextSize(fontSize);
        float width = paint.measureText(text);
        if (width > maxWidth) fontSize *= maxWidth / width;
        text(canvas, text, centerX, y, fontSize, color, true);
    }

    private void drawPotCell(Canvas canvas, String label, long amount, int index,
                                      int columns, float left, float top, float column,
                                      float rowHeight, int color) {
        // Cells fill row by row; with 2 columns, index 3 lands in row 1, cell 1.
        int row = index / columns;
        int cell = index % columns;
        float x = left + (cell + 0.5f) * column;
        float y = top + row * rowHeight;
        float labelSize = Math.min(unit * 7.5f, rowHeight * 0.36f);
        float amountSize = Math.min(unit * 11f, rowHeight * 0.53f);
        text(canvas, label, x, y + labelSize, labelSize, color, false);
        String value = ChipDisplay.format(amount);
        paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        paint.setTextSize(amountSize);
        float width = paint.measureText(value);
        if (width > column - unit * 8f) amountSize *= (column - unit * 8f) / width;
        text(canvas, value, x, y + rowHeight - unit * 2f, amountSize, color, true);
    }

    /**
     * No squeeze is shown while own cards are hidden or changing, or while a covered card is still
     * dealing or is the previous card. When advancing ends the squeeze, actionReady is posted. A
     * next frame of 0 repaints on the next animation frame, a positive value after that delay, and
     * a negative value not at all.
     */
    private boolean prepareSqueezeFrame(TablePresentation.Frame previous, int index) {
        squeezeTouchBounds.setEmpty();
        if (!isSqueezingCards() || ownCardsHidden || isChangingOwnCards()) return false;
        for (int card = 0; card < seatLayout[index].cards.length; card++) {
            if (squeeze.covers(card)
                    && (previous.cardProgress[index][card] < 1f
                    || previous.previousCard[index][card])) return false;
        }
        long now = SystemClock.uptimeMillis();
        squeeze.arrive(now);
        long nextFrame = squeeze.advance(now, reduced || !ValueAnimator.areAnimatorsEnabled());
        if (!squeeze.active()) {
            if (actionReady != null) post(actionReady);
            return false;
        }
        if (nextFrame == 0) postInvalidateOnAnimation();
        else if (nextFrame > 0) postInvalidateDelayed(nextFrame);
        return true;
    }

    private void drawSqueeze(Canvas canvas, int index) {
        TableLayout.Bounds[] cards = seatLayout[index].cards;
        JSONArray cardsData = array(player(index), "cards");
        int total = cards.length;
        int covered = 0;
        for (int card = 0; card < total; card++) if (squeeze.covers(card)) covered++;
        if (covered == 0) return;
        float width = cards[0].width();
        float height = cards[0].height();
        float restingTop = cards[0].top;
        float softSpread = squeezeHeldLeft(cards, 0, 1);
        squeezeCardWidth = width;
        // The raised offset is clamped so the stack stays below the caption and inside the view
        // bottom.
        float raised = Math.max(layout.caption.bottom - restingTop,
                Math.min(getHeight() - restingTop - height,
                        squeeze.verticalOffset(height)));
        // The touch area covers the whole stack, including the raise, with a few units of margin.
        squeezeTouchBounds.set(
                cards[0].left - unit * 5f,
                restingTop + Math.min(0f, raised) - unit * 8f,
                cards[total - 1].right + unit * 8f,
                restingTop + height + Math.max(0f, raised) + unit * 6f);
        float settle = smoothSqueeze(squeeze.settle());
        int effectiveDirection = squeeze.direction();
        // When only some cards are covered, the partial layout draws them instead.
        if (covered < total) {
            drawPartialSqueeze(canvas, cards, cardsData, covered, settle,
                    effectiveDirection, raised);
            return;
        }
        // Slots are walked in the squeeze direction while cardNumber counts down from the covered
        // total.
        int first = effectiveDirection > 0 ? 0 : total - 1;
        int limit = effectiveDirection > 0 ? total : -1;
        for (int slot = first, cardNumber = covered; slot != limit;
             slot += effectiveDirection, cardNumber--) {
            // The first card walked gets no slide of its own.
            float progress = cardNumber == covered ? 0f : squeeze.slide(cardNumber);
            float nextProgress = squeeze.slide(cardNumber - 1);
            // Over the last quarter of a slide, the cards ease toward their resting spread.
            float softProgress = smoothSqueeze(Math.max(0f, (progress - 0.75f) / 0.25f));
            float deal = Math.max(settle, softProgress);
            float x = softSpread + (cards[slot].left - softSpread) * deal;
            float fan = (slot - (total - 1) / 2f) * 6 * deal;
            // A face shows only once the next card's slide has begun.
            JSONObject data = nextProgress > 0f ? cardsData.optJSONObject(slot) : null;
            float grouped = squeeze.foregroundFollow(cardNumber) * raised;
            float layerY = restingTop + grouped * (1f - deal);
            drawPeelLayer(canvas, data, x, layerY,
                    width, height, effectiveDirection, progress * (1f - deal), fan,
                    nextProgress, false);
        }
        // The face-down cover stays on top until the first card is fully slid off.
        float firstProgress = squeeze.slide(0);
        if (firstProgress < 1f) {
            drawPeelLayer(canvas, null, softSpread, restingTop + raised,
                    width, height, effectiveDirection, firstProgress, 0f, 1f, true);
        }
    }

    /**
     * Uncovered cards gather into a centred group. Covered cards peel off diagonally one after
     * another and land at their own slots once their slide is complete.
     */
    private void drawPartialSqueeze(Canvas canvas, TableLayout.Bounds[] cards,
                                             JSONArray cardsData, int covered,
                                             float settle, int effectiveDirection,
                                             float raised) {
        float width = cards[0].width();
        float height = cards[0].height();
        float restingTop = cards[0].top;
        int heldCount = cards.length - covered;
        // The held card nearest the peel side, which follows the squeeze lift.
        int heldIndex = effectiveDirection > 0 ? heldCount - 1 : 0;
        float heldLeft = squeezeHeldLeft(cards, heldIndex, heldCount);
        float[] diagonalProgress = new float[cards.length];

        int firstSlot = effectiveDirection > 0 ? 0 : cards.length - 1;
        int stopSlot = effectiveDirection > 0 ? cards.length : -1;
        for (int slot = firstSlot, cardNumber = covered; slot != stopSlot;
             slot += effectiveDirection) {
            if (!squeeze.covers(slot)) continue;
            float progress = squeeze.slide(cardNumber - 1);
            diagonalProgress[slot] = progress;
            if (progress < 1f) {
                float nextProgress = cardNumber == covered ? 0f : squeeze.slide(cardNumber);
                // Spreading back to the slot position happens over slide progress 0.44 to 1.
                float diagonalSettle = smoothSqueeze(
                        Math.max(0f, (progress - 0.44f) / 0.56f));
                float softSpread = heldLeft + (cards[slot].left - heldLeft)
                        * diagonalSettle;
                float diagonalSpread = squeeze.verticalDirection()
                        * (covered - cardNumber + 1) * 1.2f;
                float layerY = restingTop - unit * diagonalSpread * (1f - progress)
                        + squeeze.foregroundFollow(cardNumber) * raised * (1f - diagonalSettle);
                JSONObject cardData = progress > 0f ? cardsData.optJSONObject(slot) : null;
                drawPeelLayer(canvas, cardData, softSpread,
                        layerY,
                        width, height, effectiveDirection, nextProgress * (1f - diagonalSettle),
                        0f, progress, false);
            }
            cardNumber--;
        }

        float peelVisual = smoothSqueeze(Math.max(0f, (squeeze.slide(0) - 0.44f) / 0.56f));
        float outerVisual = Math.max(settle, peelVisual);
        int heldSlot = 0;
        for (int slot = 0; slot < cards.length; slot++) {
            float fan = (slot - (cards.length - 1) / 2f) * 6;
            if (squeeze.covers(slot)) {
                // Fully peeled covered cards are drawn at rest with their fan angle.
                if (diagonalProgress[slot] >= 1f) {
                    drawPeelLayer(canvas, cardsData.optJSONObject(slot), cards[slot].left, restingTop,
                            width, height, effectiveDirection, 0f, fan * settle, 1f, false);
                }
            } else {
                float spread = squeezeHeldLeft(cards, heldSlot, heldCount);
                // Only the held card next to the peel lifts with the first slide, and that lift
                // fades over its last 28%.
                float hold = heldSlot == heldIndex ? squeeze.slide(0) : 0f;
                float holdVisual = 1f - smoothSqueeze(
                        Math.max(0f, (hold - 0.72f) / 0.28f));
                float visibleHold = hold * holdVisual;
                float x = spread + (cards[slot].left - spread) * outerVisual;
                float layerY = heldSlot == heldIndex
                        ? restingTop + holdVisual * raised
                        : restingTop;
                drawPeelLayer(canvas, cardsData.optJSONObject(slot), x, layerY,
                        width, height, effectiveDirection, visibleHold, fan * outerVisual, 1f, false);
                heldSlot++;
            }
        }
    }

    /**
     * Rotates the card about its corner on the side it swings toward. The angle is limited by the
     * space left to the view edge, asin((space - curve) / height), and never exceeds 46°. For
     * example, space 60, curve 4 and height 112 give 30°. A shade gradient covers unfinished
     * cards.
     */
    private void drawPeelLayer(Canvas canvas, JSONObject data, float left, float top,
                                        float width, float height, int direction,
                                        float progress, float fanAngle, float rotation,
                                        boolean blankCover) {
        int save = canvas.save();
        // Distance from the card to the view edge on the side it swings toward.
        float coveredEdge = direction > 0 ? getWidth() - left - width : left;
        float visibleHeight = Math.max(0f, coveredEdge - unit * 4f);
        float radius = width * 0.08f;
        float curve = Math.min(radius, visibleHeight * 0.12f);
        float maxRotation = Math.min(46f,
                (float) Math.toDegrees(Math.asin(
                        Math.min(1f, (visibleHeight - curve) / height))));
        float effectiveAngle = maxRotation;
        int effectiveDirection = squeeze.verticalDirection();
        canvas.translate(
                curve * direction * progress,
                -effectiveDirection * height * 0.025f * progress);
        canvas.rotate(effectiveDirection * direction * effectiveAngle * progress,
                direction > 0 ? left : left + width,
                effectiveDirection > 0 ? top + height : top);
        canvas.rotate(fanAngle, left + width / 2f, top + height / 2f);
        RectF cardRect = new RectF(left, top, left + width, top + height);
        if (blankCover) {
            // The blank cover fades out over the last 28% of its progress, through a layer alpha.
            float coverVisual = smoothSqueeze(Math.max(0f, (progress - 0.72f) / 0.28f));
            float opacity = 1f - coverVisual;
            if (opacity < 1f) {
                float cardShadow = unit * 4f;
                canvas.saveLayerAlpha(left - unit * 3f, top - unit * 3f,
                        left + width + unit * 3f, top + height + cardShadow,
                        Math.round(opacity * 255));
            }
        }
        if (blankCover) drawPeelCover(canvas, left, top, width, height);
        else card(canvas, data, left, top, width, height,
                blankCover || data == null, false, 1f, false, false);
        if (!blankCover && rotation < 1f) {
            // The shade alpha is sqrt(1 - rotation) * 236. Rotation 0.75 gives 118.
            int shade = Math.round((float) Math.sqrt(1 - rotation) * 236);
            float start = direction > 0 ? cardRect.left : cardRect.right;
            squeezePaint.setShader(new LinearGradient(start, top, start + direction * width, top,
                    new int[]{shade << 24, Math.round(shade * 0.86f) << 24, 0},
                    new float[]{0f, 0.33f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(cardRect, radius, radius, squeezePaint);
            squeezePaint.setShader(null);
        }
        canvas.restoreToCount(save);
    }

    private void drawPeelCover(Canvas canvas, float left, float top, float width,
                                        float height) {
        // Without the joker flag, the cover is an ordinary card back.
        if (!squeeze.joker()) {
            card(canvas, null, left, top, width, height, true, false, 1f, false, false);
            return;
        }
        RectF rect = new RectF(left, top, left + width, top + height);
        gradient(canvas, rect, width * 0.08f, 0xfffffff1, 0xffe3d7b9);
        text(canvas, "JOKER", rect.centerX(), top + height * 0.24f, width * 0.205f,
                0xff305442, true);
        text(canvas, "✦", rect.centerX(), top + height * 0.59f, width * 0.55f,
                0xff82552b, true);
        text(canvas, "CUBIERTA", rect.centerX(), top + height * 0.83f, width * 0.13f,
                0xff305442, true);
    }

    /**
     * Starts from the centre of the full card row and offsets 54% of a card width per held
     * position. With 3 held cards, index 0 sits 0.54 widths left of centre.
     */
    private static float squeezeHeldLeft(TableLayout.Bounds[] cards, int heldIndex,
                                         int heldCount) {
        float width = cards[0].width();
        float center = (cards[0].left + cards[cards.length - 1].right - width) / 2f;
        return center + (heldIndex - (heldCount - 1) / 2f) * width * 0.54f;
    }

  /**
   * Values a caller passes to the shared seat painters. logical picks the avatar tint; portrait
   * picks the figure; hasCards raises the avatar; timed enables clocks, with normal and reserve in
   * ms left; extra marks the reserve in use; duration is the turn length in ms.
   */
  static final class SharedSeat {
    final String userId;
    final String name;
    final String balance;
    final String currency;
    final int logical;
    final int portrait;
    final boolean own;
    final boolean turn;
    final boolean winner;
    final boolean hasCards;
    final boolean timed;
    final boolean extra;
    final long normal;
    final long reserve;
    final long duration;

    SharedSeat(final String userId, final String name, final String balance,
               final String currency, final int logical, final int portrait,
               final boolean own, final boolean turn, final boolean winner,
               final boolean hasCards, final boolean timed, final boolean extra,
               final long normal, final long reserve, final long duration) {
      this.userId = userId;
      this.name = name;
      this.balance = balance;
      this.currency = currency;
      this.logical = logical;
      this.portrait = portrait;
      this.own = own;
      this.turn = turn;
      this.winner = winner;
      this.hasCards = hasCards;
      this.timed = timed;
      this.extra = extra;
      this.normal = normal;
      this.reserve = reserve;
      this.duration = duration;
    }
  }

  /**
   * Rebuilds the content description on every frame. During results, each seat gets a caption box;
   * the own seat falls back to its handRank label, "Sin mostrar" is used when nothing is known,
   * and winners get their award. Otherwise it adds reserve and clock text, squeeze hints, rank
   * boxes and shown cards.
   */
  private void drawHandRanks(
      final Canvas canvas,
      final TablePresentation.Frame frame,
      final int revealedHand,
      final int visibleBoardCards) {
    Arrays.fill(rankBounds, null);
    if (showingResult()) {
      final StringBuilder resultLabel = new StringBuilder(tableDescription);
      for (int seat = 0; seat < 6; seat += 1) {
        final JSONObject player = player(seat);
        if (player == null) {
          continue;
        }
        // revealedHand is the own seat index, or -1 for a spectator.
        final boolean own = seat == revealedHand;
        String label = handRanks[seat];
        final JSONObject rank = own ? player.optJSONObject("handRank") : null;
        if (own && rank != null && (label == null || label.isEmpty())) {
          label = rank.optString("label", "");
        }
        if (label == null || label.isEmpty()) {
          label = "Sin mostrar";
        }
        if (state.winners[seat]) {
          label += " · " + awardLabel(state.awards[seat]);
        }
        final TableLayout.Bounds bounds = layout.resultCaption(visualSeats[seat]);
        fill(canvas, rect(bounds), unit * 4f, 0xe614281b);
        drawFittedAmount(canvas, label,
            bounds.centerX(), bounds.bottom - unit * 3f,
            bounds.width() - unit * 6f, unit * 8.5f,
            state.winners[seat] ? 0xffe6c16b : 0xffdbe6d8);
        resultLabel.append(player.optString("name")).append(": ").append(label).append(". ");
      }
      // Updates the view only when the text differs, so an unchanged description is not set again.
      if (!resultLabel.toString()
          .contentEquals(getContentDescription() != null ? getContentDescription() : "")) {
        setContentDescription(resultLabel);
      }
      return;
    }
    final StringBuilder accessibilityText = new StringBuilder(tableDescription);
    final String reservedLabel = reserveCaption();
    if (!reservedLabel.isEmpty()) {
      accessibilityText.append(reservedLabel).append(". ");
    }
    if (room.optString("phase").matches("betting|draw")) {
      final long serverNow = System.currentTimeMillis() + roomClockOffset;
      final long deadline = room.optLong("turnDeadlineAt");
      final long turnDeadline =
          room.optLong("regularTurnDeadlineAt", deadline);
      for (int seat = 0; seat < 6; seat += 1) {
        final JSONObject player = player(seat);
        if (player == null) {
          continue;
        }
        final boolean activeSeat = player.optString("id")
            .equals(room.optString("turnPlayerId"));
        final boolean usingReserve = activeSeat
            && TurnReserve.active(room, serverNow,
                "regularTurnDeadlineAt", "turnDeadlineAt");
        // Deadlines and the server time go in as the clock inputs, so the first value is the time
        // left. For example, deadline 50 000 with now 42 300 gives 7 700 ms.
        final long[] clock = playerClockValues(turnDeadline, deadline,
            serverNow, TurnReserve.amount(player), activeSeat, usingReserve);
        accessibilityText.append(player.optString("name"))
            .append(activeSeat ? ", turno " : ", esperando turno ");
        if (clock[0] >= 0) {
          // Rounds up to whole seconds: 7 700 ms reads as 8.
          accessibilityText.append((clock[0] + 999L) / 1000L)
              .append(" segundos");
        }
        if (clock[1] >= 0) {
          accessibilityText.append(", reserva ")
              .append((clock[1] + 999L) / 1000L).append(" segundos");
        }
        accessibilityText.append(". ");
      }
    }
    if (isSqueezingCards()) {
      final JSONArray selfCards = revealedHand >= 0 && !ownCardsHidden ?
          array(player(revealedHand), "cards") : null;
      for (int i = 0; selfCards != null && i < selfCards.length(); i += 1) {
        if (!squeeze.covers(i)) {
          accessibilityText.append(cardLabel(selfCards.optJSONObject(i)))
              .append(". ");
        }
      }
      accessibilityText.append(squeeze.mode() == CardSqueeze.Mode.BOTTOM
          ? "Desliza hacia un lado para ligar por abajo o usa Mostrar mis cartas. "
          : "Desliza hacia un lado para ligar por arriba o usa Mostrar mis cartas. ");
    }
    if (!previewOnly) {
    for (int i = 0; i < seatLayout.length; i += 1) {
      // Starts the walk at the own seat so the own rank is announced first. A spectator starts at
      // seat 0.
      final int seat = (Math.max(0, revealedHand) + i) % seatLayout.length;
      // Other seats wait until every visible board card is fully open, and in the finished phase
      // also until the winner frame.
      if (seat != revealedHand && !ranksReady(frame, visibleBoardCards)) {
        continue;
      }
      final String label = seat == revealedHand && !ownHandRank.isEmpty() ?
          ownHandRank : handRanks[seat];
      // Other seats need at least one revealed slot.
      if (label == null || label.isEmpty() ||
          (seat != revealedHand && revealedSlots[seat] == 0)) {
        continue;
      }
      final TableLayout.Seat localSeat = seatLayout[seat];
      boolean faceReady = true;
      for (int slot = 0; slot < localSeat.cards.length; slot += 1) {
        if ((revealedSlots[seat] & 1 << slot) != 0) {
          faceReady &= revealedFaceReady(frame, seat, slot);
        }
      }
      // A rank for another seat appears only once all of its revealed faces are ready.
      if (seat != revealedHand && !faceReady) {
        continue;
      }
      accessibilityText
          .append(seat == revealedHand ? "Tu jugada: " :
              player(seat).optString("name") + ": ")
          .append(label).append(". ");
      final TableLayout.Bounds bounds = layout.playerRank(visualSeats[seat]);
      rankBounds[seat] = bounds;
      drawRankLabel(canvas, label, bounds);
    }
    }
    // Shown cards are announced per seat, with the seat's name before its first card.
    for (int seat = 0; seat < 6; seat += 1) {
      if (revealedHands[seat] == null) {
        continue;
      }
      final JSONObject player = player(seat);
      final JSONArray cards = array(player, "cards");
      boolean announced = false;
      for (int slot = 0; slot < cards.length(); slot += 1) {
        if ((revealedSlots[seat] & 1 << slot) == 0) {
          continue;
        }
        if (!revealedFaceReady(frame, seat, slot)) {
          continue;
        }
        final JSONObject card = cards.optJSONObject(slot);
        if (card == null) {
          continue;
        }
        if (!announced) {
          accessibilityText.append(seat == revealedHand ?
              "Tus cartas: " : player.optString("name") + " mostró: ");
          announced = true;
        }
        accessibilityText.append(cardLabel(card)).append(". ");
      }
    }
    final String nextDescription = accessibilityText.toString();
    if (!nextDescription.contentEquals(getContentDescription() == null ?
        "" : getContentDescription())) {
      setContentDescription(nextDescription);
    }
  }

  /**
   * Text wider than the box is split at the last space in the first half, or at the middle when
   * there is none. "Doble pareja de ases" splits after "Doble". A single line gets a box 5 units
   * shorter at top and bottom.
   */
  private void drawRankLabel(final Canvas canvas, final String rank,
                             final TableLayout.Bounds bounds) {
    final float textSize = unit * 10f;
    final float maxWidth = bounds.width() - unit * 8f;
    paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
    paint.setTextSize(textSize);
    int split = rank.length();
    if (paint.measureText(rank) > maxWidth) {
      split = rank.lastIndexOf(' ', rank.length() / 2);
      if (split < 1) split = rank.length() / 2;
    }
    final String firstLine = rank.substring(0, split).trim();
    final String secondLine = rank.substring(split).trim();
    final float scale = Math.min(1f, maxWidth / Math.max(1f, Math.max(
        paint.measureText(firstLine), paint.measureText(secondLine))));
    final RectF frame = rect(bounds);
    if (secondLine.isEmpty()) {
      frame.inset(0f, unit * 5f);
    }
    fill(canvas, frame, unit * 4f, 0xd9142419);
    text(canvas, firstLine, bounds.centerX(), bounds.top + unit *
        (secondLine.isEmpty() ? 17f : 11f), textSize * scale, 0xffffdc79, true);
    if (!secondLine.isEmpty()) {
      text(canvas, secondLine, bounds.centerX(), bounds.top + unit * 23f,
          textSize * scale, 0xffffdc79, true);
    }
  }

  /**
   * Fails when more board cards are visible than the frame tracks.
   */
  private boolean ranksReady(final TablePresentation.Frame frame,
                             final int visibleBoardCards) {
    if (visibleBoardCards > frame.boardOpen.length) {
      return false;
    }
    for (int i = 0; i < visibleBoardCards; i += 1) {
      if (frame.boardOpen[i] < 1f) {
        return false;
      }
    }
    return !room.optString("phase").equals("finished") || frame.winner;
  }

  /**
   * Linear scan by the seat field; the first match wins, and null means the seat is empty.
   */
  private JSONObject player(final int seat) {
    final JSONArray players = array(room, "players");
    for (int i = 0; i < players.length(); i += 1) {
      final JSONObject player = players.optJSONObject(i);
      if (player != null && player.optInt("seat", -1) == seat) {
        return player;
      }
    }
    return null;
  }

  private boolean reserved(final int seat) {
    final JSONArray reservations = array(room, "reservations");
    for (int i = 0; i < reservations.length(); i += 1) {
      final JSONObject reservation = reservations.optJSONObject(i);
      if (reservation != null && reservation.optInt("seat", -1) == seat) {
        return true;
      }
    }
    return false;
  }

  /**
   * maxPlayers is capped at 6, and a missing value means 6.
   */
  private int seatLimit() {
    final JSONObject rules = room.optJSONObject("rules");
    final int declared = rules == null ? 6 : rules.optInt("maxPlayers", 6);
    return Math.min(6, declared);
  }

  /**
   * The clip excludes the felt, so chairs tucked under the table stay hidden. The inset repeats
   * tabletop's rail formula so the clip follows the felt edge.
   */
  private void drawEmptyChairs(final Canvas canvas) {
    final RectF rail = rect(layout.table);
    final float inset = Math.min(unit * 17f, getHeight() * 0.062f);
    final float radiusX = layout.railRadiusX() - inset;
    final float radiusY = layout.railRadiusY() - inset;
    rail.inset(inset, inset);
    final Path felt = new Path();
    felt.addRoundRect(rail, Math.max(1f, radiusX), Math.max(1f, radiusY), Path.Direction.CW);
    final int saved = canvas.save();
    canvas.clipOutPath(felt);
    for (int seat = 0; seat < seatLimit(); seat += 1) {
      if (player(seat) != null) {
        continue;
      }
      final int visual = visualSeats[seat];
      final TableLayout.Bounds chair = layout.chair(visual);
      final int chairState = canvas.save();
      canvas.translate(chair.centerX(), chair.centerY());
      canvas.rotate(layout.chairRotation(visual));
      fill(canvas, new RectF(-19f * unit, -16f * unit, 19f * unit, 24f * unit),
          8f * unit, 0xdd080c09);
      gradient(canvas, new RectF(-16f * unit, -17f * unit, 16f * unit, 19f * unit),
          7f * unit, 0xff424c40, 0xff1c251e);
      gradient(canvas, new RectF(-17f * unit, 7f * unit, 17f * unit, 22f * unit),
          6f * unit, 0xff667263, 0xff333e34);
      canvas.restoreToCount(chairState);
    }
    canvas.restoreToCount(saved);
  }

  /**
   * Builds a separate layout with 3 private and 2 community cards. Its key has a different form
   * from geometry's, so the next geometry call rebuilds, and the felt cache is dropped.
   */
  TableLayout sharedGeometry(final int width, final int height,
                             final boolean landscape) {
    final float density = getResources().getDisplayMetrics().density;
    final String variant = landscape ? "shared-3-2-landscape" : "shared-3-2";
    if (layout == null || layout.width != width || layout.height != height ||
        layout.density() != density || !variant.equals(layoutVariant)) {
      layout = new TableLayout(width, height, density, 3, 2, landscape);
      layoutVariant = variant;
      feltCache = null;
    }
    unit = layout.unit;
    return layout;
  }

  void drawSharedSurface(final Canvas canvas, final int width,
                         final int height, final String surfaceLabel,
                         final boolean landscape) {
    // Starts a fresh card record for the caller's frame.
    beginNearbyCards(canvas);
    sharedGeometry(width, height, landscape);
    if (!TextUtils.equals(classicSurfaceLabel, surfaceLabel)) {
      classicSurfaceLabel = surfaceLabel;
      feltCache = null;
    }
    tabletopCached(canvas, width, height);
  }

  void clearSharedProfiles() {
    // Removes every seat photo, including those set through seatPhoto.
    seatPhotos.clear();
  }

  void drawSharedSeatBase(final Canvas canvas, final int visualSeat,
                          final SharedSeat seat) {
    final RectF plate = rect(layout.playerLabel(visualSeat));
    // In portrait the plate goes under the avatar here; in landscape it is drawn later in
    // drawSharedSeatLabels.
    if (layout.portraitTable) {
      drawSeatPlate(canvas, plate, seat.own, seat.turn, seat.winner);
    }
    final TableLayout.Bounds avatar = seat.hasCards ?
        layout.raisedAvatar(visualSeat, null) : layout.seats[visualSeat].avatar;
    drawProfileAvatar(canvas, seat.logical, rect(avatar), seat.own,
        seat.winner, seatPhotos.get(seat.userId), seat.portrait);
  }

  void drawSharedSeatLabels(final Canvas canvas, final int visualSeat,
                            final SharedSeat seat,
                            final boolean nearby) {
    final RectF plate = rect(layout.playerLabel(visualSeat));
    if (!layout.portraitTable) {
      drawSeatPlate(canvas, plate, seat.own, seat.turn, seat.winner);
    }
    final TableLayout.Bounds currencyBounds = layout.playerCurrency(visualSeat);
    drawProfileName(canvas, plate, seat.name, seat.own, currencyBounds,
        playerLocation(seat.userId), nearby);
    if (seat.timed) {
      final TableLayout.Bounds avatar = seat.hasCards ?
          layout.raisedAvatar(visualSeat, null) :
          layout.seats[visualSeat].avatar;
      // The turn value passed is -1 when it is not this seat's turn, which hides the outline
      // clock.
      drawPlayerClocks(canvas, plate,
          layout.playerReserve(visualSeat, avatar), seat.timed, seat.turn,
          seat.extra, new long[]{seat.turn ? seat.normal : -1L, seat.reserve},
          Math.max(1L, seat.duration));
    }
    drawProfileBalance(canvas, plate, seat.balance, seat.turn && seat.timed, false);
    drawCurrencyBadge(canvas, seat.currency, currencyBounds);
  }

  void drawSharedVacancy(final Canvas canvas, final int visualSeat,
                         final boolean sittingAllowed) {
    drawVacancy(canvas, visualSeat, rect(layout.seatTarget(visualSeat)),
        sittingAllowed ? "Sentarse" : "Libre", false, layout.width);
  }

  void drawSharedCaption(final Canvas canvas, final int visualSeat,
                         final String text, final int color) {
    if (text == null || text.isEmpty()) {
      return;
    }
    final TableLayout.Bounds plate = layout.playerLabel(visualSeat);
    final TableLayout.Bounds avatar = layout.seats[visualSeat].avatar;
    float boxWidth = Math.max(unit, plate.width() - unit * 4f);
    float left = plate.left + unit * 2f;
    float top = plate.bottom + unit * 11f;
    // Below the plate would leave the view: try right of it, then left, then above.
    if (top + unit * 2f > layout.height) {
      final float avatarRight = Math.max(plate.right, avatar.right) + unit * 4f;
      final float avatarLeft = Math.min(plate.left, avatar.left) - unit * 4f;
      // The side box needs at least min(box width, 48 units) between the avatar and the view edge.
      if (layout.width - avatarRight - unit * 2f >= Math.min(boxWidth, unit * 48f)) {
        boxWidth = Math.min(boxWidth, layout.width - avatarRight - unit * 2f);
        left = avatarRight;
        top = plate.bottom - unit * 4f;
      } else if (avatarLeft - unit * 2f >= Math.min(boxWidth, unit * 48f)) {
        boxWidth = Math.min(boxWidth, avatarLeft - unit * 2f);
        left = avatarLeft - boxWidth;
        top = plate.bottom - unit * 4f;
      } else {
        top = plate.top - unit * 4f;
      }
    }
    // The final box is clamped inside the view horizontally and vertically.
    left = Math.max(unit * 2f, Math.min(layout.width - boxWidth - unit * 2f, left));
    top = Math.max(unit * 10f, Math.min(layout.height - unit * 2f, top));
    final float textSize = unit * 9f;
    final String label = fit(text, Math.max(unit, boxWidth - unit * 6f), unit * 9f);
    paint.setTextSize(unit * 9f);
    final float halfWidth = Math.min(boxWidth / 2f, paint.measureText(label) / 2f + unit * 3f);
    final float center = left + boxWidth / 2f;
    final RectF box = new RectF(center - halfWidth, top - unit * 9f,
        center + halfWidth, top + unit * 3f);
    // Captions drawn in 0xfff2cba6 get a smaller corner radius and their own box fill.
    final float cornerRadius = color == 0xfff2cba6 ? 5f : 6f;
    fill(canvas, box, unit * cornerRadius,
        color == 0xfff2cba6 ? 0xf03f3021 : 0xf0142d22);
    text(canvas, label, center, top, textSize, color, true);
  }

  void drawSharedBet(final Canvas canvas, final int visualSeat,
                     final String amount) {
    if (amount == null || amount.isEmpty()) {
      return;
    }
    final RectF bet = rect(layout.seats[visualSeat].bet);
    fill(canvas, bet, unit * 6f, 0xeb072811);
    paint.setTextSize(unit * 9.5f);
    final float size = unit * 9.5f *
        Math.min(1f, (bet.width() - unit * 5f) /
            Math.max(1f, paint.measureText(amount)));
    text(canvas, amount, bet.centerX(), bet.bottom - unit * 4f, size, 0xfff0e4b9, true);
  }

  private void drawProfileAvatar(final Canvas canvas, final int logical,
                                 final RectF bounds, final boolean own,
                                 final boolean winner, final Bitmap photo,
                                 final int portrait) {
    final float radius = bounds.width() / 2f;
    final float centerX = bounds.centerX();
    final float centerY = bounds.centerY();
    // The hue steps 53° per logical index; index 2 gives (170 + 106) % 360 = 276.
    final int accent = Color.HSVToColor(new float[]{(170 + logical * 53) % 360, 0.34f, 0.58f});
    if (winner) {
      paint.setColor(0x22efce6e);
      canvas.drawCircle(centerX, centerY, radius + unit * 3f, paint);
    }
    paint.setColor(Color.WHITE);
    paint.setShader(new RadialGradient(centerX - radius * 0.35f,
        centerY - radius * 0.45f, radius * 2f, new int[]{accent, 0xff16241b},
        null, Shader.TileMode.CLAMP));
    canvas.drawCircle(centerX, centerY, radius, paint);
    paint.setShader(null);
    if (photo != null) {
      // The photo is cropped to its central square and clipped to the circle.
      final int side = Math.min(photo.getWidth(), photo.getHeight());
      final int left = (photo.getWidth() - side) / 2;
      final int top = (photo.getHeight() - side) / 2;
      final Path clip = new Path();
      clip.addCircle(centerX, centerY, radius, Path.Direction.CW);
      final int state = canvas.save();
      canvas.clipPath(clip);
      canvas.drawBitmap(photo, new Rect(left, top, left + side, top + side),
          bounds, photoPaint);
      canvas.restoreToCount(state);
    }
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth((winner ? 2.4f : 1.5f) * unit);
    paint.setColor(winner ? 0xffe6c16b : own ? 0xff76cbbb : 0xff727e72);
    canvas.drawCircle(centerX, centerY, radius, paint);
    paint.setStyle(Paint.Style.FILL);
    if (photo == null) {
      drawPersonAvatar(canvas, centerX, centerY, radius, portrait);
    }
  }

  private void drawProfileName(final Canvas canvas, final RectF plate,
                               final String name, final boolean own,
                               final TableLayout.Bounds currency,
                               final TableLocationAdvisory.State location,
                               final boolean nearby) {
    float left = plate.left + unit * 5f;
    float right = plate.right - unit * 5f;
    boolean badgeLeft = false;
    // Keep the name clear of a currency badge that overlaps the plate's first line.
    if (currency.left < plate.right && currency.right > plate.left &&
        currency.top >= plate.top && currency.bottom <= plate.top + unit * 17f) {
      if (currency.centerX() < plate.centerX()) {
        left = Math.min(right - 1f, currency.right + unit * 3f);
        badgeLeft = true;
      } else {
        right = Math.max(left + 1f, currency.left - unit * 3f);
      }
    }
    // The location pin needs no nearby badge, a known location, and at least 24 units of width. It
    // then takes 11 units from the name's side.
    if (!nearby && location != null && right - left >= unit * 24f) {
      final float centerX = badgeLeft ? right - unit * 4.5f : left + unit * 4.5f;
      proximityPin.draw(canvas, centerX, plate.top + unit * 8.5f,
          unit * 5.2f, location);
      if (badgeLeft) {
        right -= unit * 11f;
      } else {
        left += unit * 11f;
      }
    }
    if (nearby) {
      // The nearby badge is 22*scale wide and sits opposite the currency badge.
      final float scale = Math.min(unit * 0.65f, (right - left) / 46f);
      final float centerX = badgeLeft ? left + 22f * scale / 2f :
          right - 22f * scale / 2f;
      nearbyLink.drawBadge(canvas, centerX, plate.top + unit * 8.5f, scale);
      if (badgeLeft) {
        left += 22f * scale + unit * 2f;
      } else {
        right -= 22f * scale + unit * 2f;
      }
    }
    final String label = seatLabel(name, own, right - left, unit * 11f);
    text(canvas, label, (left + right) / 2f, plate.top + unit * 12f,
        unit * 11f, 0xfff6eedb, true);
  }

    /**
     * Shrinks the amount to fit. With a turn clock it gives up 28 units and moves 11 units left,
     * leaving space for the seconds label.
     */
    private void drawProfileBalance(Canvas canvas, RectF rect, String amount, boolean hasTurnClock, boolean confirmedAward) {
        if (amount == null || amount.isEmpty()) return;
        float centerX = rect.centerX(); float textWidth = rect.width() - unit * 10; float size = unit * (confirmedAward ? 12 : 13);
        paint.setTextSize(size); float amountWidth = paint.measureText(amount);
        if (hasTurnClock) textWidth = Math.max(unit, textWidth - 28 * unit);
        float textSize = amountWidth > textWidth ? size * (textWidth / amountWidth) : size;
        text(canvas, amount, hasTurnClock ? centerX - 11 * unit : centerX, rect.bottom - unit * 5, textSize, 0xffd2e5d1, true);
    }

    private void emptySeat(Canvas canvas, int visualSeat) {
        // The index passed in is a logical seat. It is mapped through visualSeats and also indexes
        // targets.
        if (visualSeat >= seatLimit()) return;
        boolean reserved = reserved(visualSeat); String label = reserved ? "Reservado" : seatingEnabled() ? "Sentarse" : "Libre";
        drawVacancy(canvas, visualSeats[visualSeat], targets[visualSeat], label, reserved, getWidth());
    }

    /**
     * Portrait draws a 44-unit square button, wider when reserved. Landscape writes the label on
     * the chair, kept inside the view width.
     */
    private void drawVacancy(Canvas canvas, int canonicalSeat, RectF target, String label, boolean reserved, float width) {
        if (layout.portraitTable) {
            float cx = target.centerX(), cy = target.centerY(), half = unit * 22;
            RectF act = new RectF (cx - half, cy - half, cx + half, cy + half);
            if (reserved) { act.left -= unit * 5; act.right += unit * 5; }
            fill(canvas, new RectF(act.left, act.top + unit * 2, act.right, act.bottom + unit * 2), unit * 11, 0x740a1710); gradient(canvas, act, unit * 11, 0xff3d493b, 0xff29372d);
            paint.setStyle (Paint.Style.STROKE); paint.setStrokeWidth (unit); paint.setColor (reserved ? 0xffefc399 : 0xff687e68); canvas.drawRoundRect (act, unit * 11, unit * 11, paint);
            String mark = reserved ? "·" : "+"; text(canvas, mark, cx, cy + unit, unit * 17, reserved ? 0xffefc399 : 0xfff6eedb, false);
            String caption = reserved ? "Reservado" : "Libre"; text(canvas, caption, cx, cy + 13 * unit, unit * 8, 0xfff6eedb, true); return;
        }
        TableLayout.Bounds chair = layout.chair(canonicalSeat); float size = unit * 9;
        paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD)); paint.setTextSize(size);
        float half = paint.measureText(label) / 2 + unit * 4;
        float cx = Math.max(half, Math.min(width - half, chair.centerX()));
        text(canvas, label, cx, chair.centerY() + unit * 3, size, reserved ? 0xffe6c16b : 0xffe1ddbf, true);
    }

    private float plateRadius(RectF targetSlot) { return Math.min(unit * 16, targetSlot.height() * 0.44f); }

    private void drawSeatPlate(Canvas canvas, RectF targetSlot, boolean me, boolean turn, boolean winner) {
        float radius = plateRadius(targetSlot); RectF shadow = new RectF(targetSlot); shadow.offset(0, unit * 2); fill(canvas, shadow, radius, 0x8c091610); gradient(canvas, targetSlot, radius, 0xff272f29, 0xff141c17);
        // The border colour gives winner first, then turn, then own seat.
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(unit); paint.setColor(winner ? 0xffefc399 : turn ? 0xff8c7051 : me ? 0xffbba27b : 0xff788374);
        canvas.drawRoundRect(targetSlot, radius, radius, paint); paint.setStyle(Paint.Style.FILL);
    }

    private void drawSeat(Canvas canvas, JSONObject occupant, int index, TablePresentation.Frame frame, boolean ownCardsCovered, int variant) {
        int canonicalSeat = visualSeats[index];
        TableLayout.Seat seat = seatLayout[index];
        float avatarRadius = seat.avatar.width() / 2; float avatarY = seat.avatar.centerY();
        boolean me = occupant.optString("id").equals(room.optString("meId"));
        boolean playing = room.optString("phase").matches("betting|draw");
        boolean turn = playing && occupant.optString("id").equals(room.optString("turnPlayerId"));
        boolean winner = frame.winner && state.winners[index];
        RectF plate = rect(layout.playerLabel(canonicalSeat));
        boolean hasHand = TablePreviewProjection.hasHand(room);
        JSONArray cards = array(occupant, "cards");
        // Raise the avatar while the hand is dealt or revealed.
        if (hasHand && cards.length() > 0 && (!frame.folded[index] || revealedHands[index] != null)) {
            // During a deal, the avatar rises as the seat's first card arrives.
            float raise = !reduced && presentation.deal ? Math.max(0, frame.cardProgress[index][0]) : 1;
            avatarY += (layout.raisedAvatar(canonicalSeat, revealedHands[index]).centerY() - avatarY) * smoothSqueeze(raise);
        }
        RectF avatar = new RectF(seat.avatar.left, avatarY - avatarRadius, seat.avatar.right, avatarY + avatarRadius);
        if (layout.portraitTable) drawSeatPlate(canvas, plate, me, turn, winner);
        drawProfileAvatar(canvas, index, avatar, me, winner, seatPhotos.get(occupant.optString("userId", occupant.optString("id"))), variant);
        boolean changingCards = presentation.changingCards(index, SystemClock.uptimeMillis() - animationStart);
        boolean hiddenChange = !me && changingCards;
        // No cards are drawn without a hand, when folded, or when shown in the result layout
        // except during an exchange. Own cards are also skipped while hidden or under the squeeze
        // cover.
        int visibleCards = hasHand && !frame.folded[index] && (revealedHands[index] == null || changingCards)
                && (!me || !ownCardsHidden && !ownCardsCovered) ? Math.min(seat.cards.length, cards.length()) : 0;
        boolean squeezing = me && isSqueezingCards();
        int heldMask = 0, looseCount = 0; float heldProgress = 0;
        // Covered slots whose current card matches the frame, and is not a previous card, are
        // held. Uncovered slots are loose.
        if (squeezing) {
            for (int slot = 0; slot < visibleCards; slot++) {
                if (!squeeze.covers(slot)) looseCount++;
                else if (!frame.previousCard[index][slot] && key(cards.optJSONObject(slot)).equals(frame.cardIds[index][slot])) {
                    heldMask |= 1 << slot;
                    heldProgress = Math.max(heldProgress, frame.cardProgress[index][slot]);
                }
            }
        }
        float squeezeProgress = smoothSqueeze(heldProgress);
        int heldCount = 0, looseIndex = 0;
        // Held (squeezed) cards are drawn in the first pass, the rest in the second.
        for (int pass = heldMask == 0 ? 1 : 0; pass <= 1; pass++) {
            for (int slot = 0; slot < visibleCards; slot++) {
                boolean held = (heldMask & 1 << slot) != 0;
                if (held != (pass == 0)) continue;
                boolean covered = held || squeezing && !changingCards && squeeze.covers(slot);
                TableLayout.Bounds bounds = seat.cards[slot];
                float width = bounds.width(), height = bounds.height(), left = bounds.left, top = bounds.top;
                if (held) {
                    heldCount++;
                    left = squeezeHeldLeft(seat.cards, Math.max(0, looseCount - 1), Math.max(1, looseCount));
                    if (looseCount > 0) top -= squeeze.verticalDirection() * heldCount * 1.2f * unit;
                } else if (squeezing && !covered && looseCount > 0) {
                    left += (squeezeHeldLeft(seat.cards, looseIndex, looseCount) - left) * squeezeProgress;
                    looseIndex++;
                }
                float progress = hiddenChange ? 1 : frame.cardProgress[index][slot];
                if (progress < 0) continue;
                // Exchanges ease with smoothstep, deals with a cubic ease-out; deal progress 0.5
                // gives 0.875.
                float travel = changingCards ? smoothSqueeze(progress) : 1 - (float) Math.pow(1 - progress, 3);
                // Exchanged cards lift on a sine arc that peaks at mid-flight.
                float lift = changingCards && !hiddenChange ? (float) Math.sin(progress * Math.PI) : 0;
                float x = deckX - width * 0.5f + (left - deckX + width * 0.5f) * travel;
                float y = deckY - height * 0.5f + (top - deckY + height * 0.5f) * travel - unit * 9 * lift;
                // Own faces come from privateFaces by the frame's card id, so outgoing cards keep
                // their face while animating.
                JSONObject face = me ? privateFaces.get(frame.cardIds[index][slot]) : cards.optJSONObject(slot);
                RectF origin = me && !held ? discardOrigin(index, slot) : null;
                if (origin != null) {
                    // Own cards grow from their discard origin into the hand slot as the strip
                    // transfer progresses. A previous card stays at the origin.
                    float transfer = smoothSqueeze(presentation.stripTransferProgress(index, discardOriginRound, SystemClock.uptimeMillis() - animationStart));
                    if (frame.previousCard[index][slot]) transfer = 0;
                    x = origin.left + (x - origin.left) * transfer;
                    y = (y - origin.top) * transfer + origin.top;
                    width = origin.width() + (width - origin.width()) * transfer;
                    height = origin.height() + (height - origin.height()) * transfer;
                }
                float faceProgress = frame.faceProgress[index][slot];
                float flip = frame.replacementFlip[index][slot];
                // A card is face down when covered, in preview, without a face, still flying,
                // before the flip midpoint, or when it was swapped while covered.
                boolean faceDown = hiddenChange || covered || previewOnly || face == null || faceProgress <= 0 || progress < 1
                        || flip >= 0 && flip < 0.5f || changingCards && me && coveredOutgoingFaces.contains(key(face));
                int saved = canvas.save();
                float pivotX = x + width * 0.5f, pivotY = y + height * 0.5f;
                float fan = held ? 0 : squeezing && !covered ? 1 - squeezeProgress : 1;
                canvas.rotate((slot - (seat.cards.length - 1) / 2f) * 6 * travel * fan + lift * 10, pivotX, pivotY);
                boolean cue = me && ownTurnCue && !faceDown && !frame.folded[index];
                if (cue) {
                    float pulse = TableCuePolicy.pulse(ownTurnCueStarted, SystemClock.uptimeMillis(), reduced || !ValueAnimator.areAnimatorsEnabled());
                    float grow = pulse - 1;
                    float spread = width * grow * 0.5f;
                    float bottom = y + height;
                    RectF cueRect = new RectF(x - spread, y - height * grow, x + width + spread, bottom);
                    // Skip the pulse when the grown card would leave the view or overlap the board or a name.
                    if (cueRect.left < 0 || cueRect.top < 0 || cueRect.right > getWidth() || cueRect.bottom > getHeight()) pulse = 1;
                    for (TableLayout.Bounds board : layout.board) if (RectF.intersects(cueRect, rect(board))) pulse = 1;
                    for (int other = 0; other < seatLayout.length; other++) if (player(other) != null && RectF.intersects(cueRect, rect(seatLayout[other].name))) pulse = 1;
                    canvas.scale(pulse, pulse, pivotX, bottom);
                    // Keeps repainting for the first 560 ms of the cue pulse.
                    if (ownTurnCueStarted > 0 && SystemClock.uptimeMillis() - ownTurnCueStarted < 560 && !reduced) postInvalidateOnAnimation();
                }
                // During a replacement flip, alpha dips to 0 at flip 0.5 and then rises again;
                // flip 0.25 gives 0.5.
                float faceAlpha = flip >= 0 && !covered && !previewOnly && face != null ? Math.abs(1 - flip * 2) : faceDown ? 1 : faceProgress;
                boolean winningCard = winner && winningCards.contains(key(face));
                card(canvas, face, x, y, width, height, faceDown, frame.folded[index], faceAlpha, winningCard, frame.winner);
                if (cue) turnBorder(canvas, new RectF(x, y, width + x, y + height));
                canvas.restoreToCount(saved);
            }
        }
        if (!layout.portraitTable) drawSeatPlate(canvas, plate, me, turn, winner);
        TableLayout.Bounds currency = layout.playerCurrency(canonicalSeat);
        long now = roomClockOffset + System.currentTimeMillis();
        long deadline = room.optLong("turnDeadlineAt");
        long regularDeadline = room.optLong("regularTurnDeadlineAt", deadline);
        boolean reserveActive = turn && TurnReserve.active(room, now, "regularTurnDeadlineAt", "turnDeadlineAt");
        String userId = occupant.optString("userId", occupant.optString("id"));
        drawProfileName(canvas, plate, occupant.optString("name"), me, currency, playerLocation(userId),
                NearbySeatPresentation.showEyes(proximity, userId, nearbyUsers));
        // Clocks appear only while betting or drawing with a hand.
        long[] clocks = playing && hasHand ? playerClockValues(regularDeadline, deadline, now, TurnReserve.amount(occupant), turn, reserveActive) : null;
        if (clocks != null) drawPlayerClocks(canvas, plate, layout.playerReserve(canonicalSeat, new TableLayout.Bounds(avatar.left, avatar.top, avatar.right, avatar.bottom)),
                cards.length() > 0, turn, reserveActive, clocks);
        String balance = ChipDisplay.format(frame.chips[index]);
        // The award shows at the seat for a winner outside the result layout once no award chips
        // are still flying to it.
        boolean award = winner && !showingResult() && !chipMotion.awardInFlight(index, occupant, SystemClock.uptimeMillis());
        drawProfileBalance(canvas, plate, balance, turn && clocks != null, award);
        String displayCurrency = occupant.optString("displayCurrency", "");
        drawCurrencyBadge(canvas, me && displayCurrency.isEmpty() ? ChipDisplay.code() : displayCurrency, currency);
        if (award) {
            String label = awardLabel(state.awards[index]);
            RectF bet = rect(seat.bet);
            fill(canvas, bet, unit * 5, 0xe51c291d);
            paint.setTextSize(unit * 10);
            float size = unit * 10 * Math.min(1, (bet.width() - unit * 4) / Math.max(1, paint.measureText(label)));
            text(canvas, label, bet.centerX(), bet.bottom - unit * 4, size, 0xffe6c16b, true);
        }
        if (hasHand && occupant.optString("id").equals(room.optString("dealerId"))) {
            float chipX = avatar.left + unit * 3, chipY = avatar.top + unit * 3;
            chip(canvas, chipX, chipY, unit * 5, 0xffe6c16b);
            text(canvas, "D", chipX, chipY + 2.5f * unit, unit * 7, 0xff382507, true);
        }
        if (frame.bets[index] > 0 && !award) {
            RectF bet = rect(seat.bet);
            fill(canvas, bet, unit * 6, 0xeb072811);
            float size = unit * 9.5f;
            paint.setTextSize(size);
            String amount = ChipDisplay.format(frame.bets[index]);
            // The bet text shrinks in 0.5-unit steps, but not below 7 units.
            while (size > unit * 7 && paint.measureText(amount) > bet.width() - unit * 5) {
                size -= unit * 0.5f;
                paint.setTextSize(size);
            }
            text(canvas, amount, bet.centerX(), bet.bottom - unit * 4, size, 0xfff0e4b9, true);
        }
        String action = frame.actions[index];
        // Without an action from the frame, a fold shows "No va" and a pause or sit-out shows "En
        // espera".
        if (action.isEmpty() && frame.folded[index]) action = "No va";
        if (action.isEmpty() && (occupant.optBoolean("paused") || occupant.optBoolean("sittingOut"))) action = "En espera";
        if (!action.isEmpty() && !winner && frame.bets[index] == 0) {
            RectF bet = rect(seat.bet);
            float size = unit * 8.5f;
            paint.setTextSize(size);
            while (size > unit * 6.5f && paint.measureText(action) > bet.width() - unit * 3) {
                size -= unit * 0.5f;
                paint.setTextSize(size);
            }
            fill(canvas, bet, unit * 5, 0xe51c291d);
            text(canvas, action, bet.centerX(), bet.bottom - unit * 4, size, 0xffd5c384, false);
        }
        drawBubble(canvas, userId, seat);
    }

    /**
     * Starts at the key's hash modulo 8 and returns the first variant not in the mask. floorMod
     * keeps negative hashes in range, and when all eight are taken the start is returned.
     */
    static int portraitVariant(String sessionSeed, int takenMask) {
        int count = PERSON_CLOTHES.length, start = Math.floorMod(sessionSeed.hashCode(), count);
        for (int offset = 0; offset < count; offset++) { int candidate = (start + offset) % count; if ((takenMask & (1 << candidate)) == 0) return candidate; }
        return start;
    }

    /**
     * Variant-specific details: 2 draws curls, 5 a dark block over the head, 3 no top arc, 0 and 6
     * a side oval, 7 an extra block, 1, 3 and 6 a lower arc in hair colour, and 4 and 7 glasses.
     */
    private void drawPersonAvatar(Canvas canvas, float cx, float cy, float radius, int stableIndex) {
        int skin = PERSON_SKIN[stableIndex % PERSON_SKIN.length];
        int hair = PERSON_HAIR[stableIndex / 2];
        int clothes = PERSON_CLOTHES[stableIndex];
        RectF body = new RectF(cx - radius * 0.52f, cy + radius * 0.29f, cx + radius * 0.52f, cy + radius * 0.8f);

        paint.setColor(clothes);
        float clothRadius = radius * 0.24f;
        canvas.drawRoundRect(body, clothRadius, clothRadius, paint);

        paint.setColor(skin);
        RectF neck = new RectF(cx - radius * 0.13f, cy + radius * 0.19f, cx + radius * 0.13f, cy + radius * 0.43f);
        float neckRadius = radius * 0.055f;
        canvas.drawRoundRect(neck, neckRadius, neckRadius, paint);

        float earRadius = radius * 0.083f;
        float earY = cy + radius * 0.03f;
        canvas.drawCircle(cx - radius * 0.32f, earY, earRadius, paint);
        canvas.drawCircle(cx + radius * 0.32f, earY, earRadius, paint);

        RectF face = new RectF(cx - radius * 0.32f, cy - radius * 0.48f,
                cx + radius * 0.32f, cy + radius * 0.32f);
        float faceRadius = radius * 0.23f;
        canvas.drawRoundRect(face, faceRadius, faceRadius, paint);

        paint.setColor(hair);
        if (stableIndex == 2) {
            for (int curlX = -2; curlX <= 2; curlX++) {
                canvas.drawCircle(cx + curlX * radius * 0.13f, cy - (0.48f - Math.abs(curlX) * 0.03f) * radius,
                        radius * 0.12f, paint);
            }
        } else if (stableIndex == 5) {
            paint.setColor(0xFF344D64);
            RectF crown = new RectF(cx - radius * 0.36f, cy - radius * 0.52f,
                    cx + radius * 0.31f, cy - radius * 0.24f);
            canvas.drawRoundRect(crown, radius * 0.1f, radius * 0.1f, paint);
            RectF brim = new RectF(cx - radius * 0.42f, cy - radius * 0.29f,
                    cx + radius * 0.4f, cy - radius * 0.19f);
            canvas.drawRoundRect(brim, radius * 0.04f, radius * 0.04f, paint);
        } else {
            if (stableIndex != 3) {
                RectF hair0 = new RectF(cx - radius * 0.33f, cy - radius * 0.55f,
                        cx + radius * 0.33f, cy - radius * 0.05f);
                canvas.drawArc(hair0, 180f, 180f, true, paint);
                if (stableIndex == 0 || stableIndex == 6) {
                    RectF sideHair = new RectF(cx - radius * 0.29f, cy - radius * 0.44f,
                            cx + radius * 0.17f, cy - radius * 0.21f);
                    canvas.drawOval(sideHair, paint);
                }
                if (stableIndex == 7) {
                    RectF bag = new RectF(cx - radius * 0.27f, cy - radius * 0.39f,
                            cx + radius * 0.27f, cy - faceRadius);
                    canvas.drawRect(bag, paint);
                }
            }
        }

        if (stableIndex == 1 || stableIndex == 3 || stableIndex == 6) {
            paint.setColor(hair);
            RectF fringe = new RectF(cx - radius * 0.28f, cy - radius * 0.06f,
                    cx + radius * 0.28f, cy + radius * 0.33f);
            canvas.drawArc(fringe, 0f, 180f, true, paint);
        }

        paint.setColor(0xFF2D2521);
        float baseEyeY = cy - radius * 0.055f;
        for (int side = -1; side <= 1; side += 2) {
            float eyeX = cx + side * radius * 0.13f;
            canvas.drawCircle(eyeX, baseEyeY, radius * 0.032f, paint);
            paint.setStrokeWidth(radius * 0.041f);
            canvas.drawLine(eyeX - radius * 0.06f, baseEyeY - radius * 0.09f,
                    eyeX + radius * 0.06f, baseEyeY - radius * 0.1f, paint);
        }
        if (stableIndex == 4 || stableIndex == 7) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(radius * 0.033f);
            float lensCorner = radius * 0.03f;
            canvas.drawRoundRect(new RectF(cx - radius * 0.25f, baseEyeY - radius * 0.07f,
                    cx - radius * 0.025f, baseEyeY + radius * 0.075f), lensCorner, lensCorner, paint);
            canvas.drawRoundRect(new RectF(cx + radius * 0.025f, baseEyeY - radius * 0.07f,
                    cx + radius * 0.25f, baseEyeY + radius * 0.075f), lensCorner, lensCorner, paint);
            canvas.drawLine(cx - radius * 0.026f, baseEyeY, cx + radius * 0.026f, baseEyeY, paint);
        }

        // Variants 1, 3 and 6 draw the mouth arc in skin colour.
        paint.setColor(stableIndex == 1 || stableIndex == 3 || stableIndex == 6 ? skin : 0xFF5D3B30);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(unit * 0.5f, radius * 0.025f));
        canvas.drawArc(new RectF(cx - radius * 0.08f, cy + radius * 0.07f,
                cx + radius * 0.08f, cy + radius * 0.18f), 10f, 160f, false, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    private void drawPlayerClocks(Canvas canvas, RectF plate, TableLayout.Bounds avatar, boolean own,
                                  boolean active, boolean reserveActive, long[] clocks) {
        // The turn length comes from turnSeconds, default 30 and at least 1, converted to ms.
        drawPlayerClocks(canvas, plate, avatar, own, active, reserveActive, clocks,
                Math.max(1d, room.optDouble("turnSeconds", 30d)) * 1000d);
    }

    private void drawPlayerClocks(Canvas canvas, RectF plate, TableLayout.Bounds avatar, boolean own,
                                  boolean active, boolean reserveActive, long[] clocks, double turnLimitMs) {
        long turnLeft = clocks[0];
        long reserveLeft = clocks[1];
        if (active && turnLeft >= 0) {
            // The outline is traced from the plate's path start for the fraction of time left; 15
            // 000 of 30 000 ms traces half the perimeter.
            float progress = (float) Math.min(1d, turnLeft / turnLimitMs);
            float radius = plateRadius(plate);
            turnOutline.rewind();
            turnProgress.rewind();
            turnOutline.addRoundRect(plate, radius, radius, Path.Direction.CW);
            turnMeasure.setPath(turnOutline, true);
            if (turnMeasure.getSegment(0f, turnMeasure.getLength() * progress, turnProgress, true)) {
                paint.setColor(0xFFEFC399);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(unit * 2.4f);
                paint.setStrokeCap(Paint.Cap.ROUND);
                canvas.drawPath(turnProgress, paint);
                paint.setStrokeCap(Paint.Cap.BUTT);
                paint.setStyle(Paint.Style.FILL);
            }
            text(canvas, (turnLeft + 999) / 1000 + " s", plate.right - 15 * unit,
                    plate.bottom - 6 * unit, 8 * unit, 0xFFEFC399, true);
        }
        // The flag named own gates the reserve circle.
        if (own && reserveLeft >= 0) {
            drawClockCircle(canvas, avatar.centerX(), avatar.centerY(), avatar.width() / 2f,
                    String.valueOf((reserveLeft + 999) / 1000), "Extra",
                    TurnReserve.fraction(reserveLeft), 0xFF75D7ED, active && reserveActive);
        }
        // Repaints every 50 ms while turn or reserve time remains and the view is shown.
        if (active && (turnLeft > 0 || reserveLeft > 0) && isShown()) postInvalidateDelayed(50L);
    }

    // A turn value of -1 means no running turn clock is shown.
    static long[] playerClockValues(
            long ownTurnLeftMs,
            long ownReserveLeftMs,
            long elapsedSinceStateMs,
            long initialReserveMs,
            boolean active,
            boolean ownReserveActive
    ) {
        // The turn value is what is left of the first input after subtracting the third, never
        // below 0. It is -1 when inactive or when the first input is not positive.
        long currentTurn = active && ownTurnLeftMs > 0
                ? Math.max(0L, ownTurnLeftMs - elapsedSinceStateMs)
                : -1L;
        // While the reserve is in use, it becomes the second input minus the third, capped at the
        // initial reserve. For example, initial 20 000 with 9 000 left gives 9 000. Otherwise the
        // initial reserve passes through, which may be negative to mean none.
        long currentReserve = active
                && ownReserveActive
                && ownReserveLeftMs > 0
                && initialReserveMs >= 0
                ? Math.min(initialReserveMs, Math.max(0L, ownReserveLeftMs - elapsedSinceStateMs))
                : initialReserveMs;
        return new long[]{currentTurn, currentReserve};
    }

    private void drawClockCircle(Canvas canvas, float cx, float cy, float radius, String main,
                                 String caption, float fraction, int color, boolean animate) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xF0132119);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(unit * 1.7f);
        paint.setColor(0xFF526153);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(color);
        if (fraction > 0) {
            // The arc starts at the top and runs clockwise for the clamped fraction.
            canvas.drawArc(new RectF(cx - radius, cy - radius, cx + radius, cy + radius), -90,
                    360f * Math.max(0f, Math.min(1f, fraction)), false, paint);
        }
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setStyle(Paint.Style.FILL);
        text(canvas, main, cx, cy + 5 * unit, 8 * unit, animate ? color : 0xFFD7E2D1, true);
        text(canvas, caption, cx, cy - 3 * unit, 4.5f * unit, color, false);
    }

    /**
     * The badge is 21×14 units, its right edge 1 unit inside the plate and its bottom 1 unit above
     * the plate top.
     */
    static TableLayout.Bounds currencyBadgeBounds(RectF plate, float unit) {
        float right = plate.right - unit;
        float bottom = plate.top - unit;
        return new TableLayout.Bounds(right - 21 * unit, bottom - 14 * unit, right, bottom);
    }

    private void drawCurrencyBadge(Canvas canvas, String currency, TableLayout.Bounds target) {
        // Codes that fail validation draw nothing. Known codes each get their own pattern, and
        // every other valid code gets the striped pattern at the end.
        if (!AccountCurrencyState.validCode(currency)) return;
        RectF badge = rect(target);
        fill(canvas, new RectF(badge.left - unit, badge.top - unit, badge.right + unit,
                        badge.bottom + unit), 3 * unit, 0xFFE8E0C9);
        int restore = canvas.save();
        Path clip = new Path();
        clip.addRoundRect(badge, 2 * unit, 2 * unit, Path.Direction.CW);
        canvas.clipPath(clip);
        if (currency.equals("T")) {
            paint.setColor(0xFF4B3930);
            canvas.drawRect(badge, paint);
            text(canvas, "T", badge.centerX(), badge.centerY() + 4.3f * unit,
                    11 * unit, 0xFFF4D7A0, true);
        } else if (currency.equals("USD")) {
            // 13 alternating rows, a block over the top 7 rows at 46% width, and a 3×3 grid of
            // dots.
            int rows = 13;
            float rowHeight = badge.height() / rows;
            for (int row = 0; row < rows; row++) {
                paint.setColor(row % 2 == 0 ? 0xFFB52D43 : 0xFFF5F2E9);
                canvas.drawRect(badge.left, badge.top + row * rowHeight,
                        badge.right, badge.top + (row + 1) * rowHeight, paint);
            }
            paint.setColor(0xFF244478);
            canvas.drawRect(badge.left, badge.top, badge.left + badge.width() * 0.46f,
                    badge.top + rowHeight * 7f, paint);
            paint.setColor(0xFFF5F2E9);
            for (int moduleRow = 0; moduleRow < 3; moduleRow++) {
                for (int moduleColumn = 0; moduleColumn < 3; moduleColumn++) {
                    canvas.drawCircle(badge.left + (moduleColumn + 1) * badge.width() * 0.11f,
                            badge.top + (moduleRow + 1) * rowHeight * 1.7f, unit * 0.45f, paint);
                }
            }
        } else if (currency.equals("RUB")) {
            int[] colors = {0xFFF4F4EE, 0xFF245BAA, 0xFFC8434A};
            for (int stripe = 0; stripe < colors.length; stripe++) {
                paint.setColor(colors[stripe]);
                canvas.drawRect(badge.left, badge.top + stripe * badge.height() / 3,
                        badge.right, badge.top + (stripe + 1) * badge.height() / 3, paint);
            }
        } else if (currency.equals("BRL")) {
            paint.setColor(0xFF168447);
            canvas.drawRect(badge, paint);
            Path diamond = new Path();
            diamond.moveTo(badge.centerX(), badge.top + badge.height() * 0.1f);
            diamond.lineTo(badge.right - badge.width() * 0.08f, badge.centerY());
            diamond.lineTo(badge.centerX(), badge.bottom - badge.height() * 0.1f);
            diamond.lineTo(badge.left + badge.width() * 0.08f, badge.centerY());
            diamond.close();
            path(canvas, diamond, 0xFFFFD44D);
            paint.setColor(0xFF20549A);
            canvas.drawCircle(badge.centerX(), badge.centerY(), badge.height() * 0.26f, paint);
            paint.setColor(0xFFF7F4DF);
            canvas.drawRect(badge.centerX() - badge.height() * 0.23f,
                    badge.centerY() - badge.height() * 0.035f,
                    badge.centerX() + badge.height() * 0.23f,
                    badge.centerY() + badge.height() * 0.025f, paint);
        } else if (currency.equals("EUR")) {
            paint.setColor(0xFF244C92);
            canvas.drawRect(badge, paint);
            paint.setColor(0xFFF4D560);
            for (int star = 0; star < 12; star++) {
                // Twelve dots 30° apart on a ring.
                double angle = Math.PI * star / 6d;
                float x = badge.centerX() + (float) Math.cos(angle) * badge.height() * 0.31f;
                float y = badge.centerY() + (float) Math.sin(angle) * badge.height() * 0.31f;
                canvas.drawCircle(x, y, unit * 0.65f, paint);
            }
        } else {
            for (int stripe = 0; stripe < 5; stripe++) {
                paint.setColor(stripe % 2 == 0 ? 0xFF245BAA : 0xFFF5F2E9);
                canvas.drawRect(badge.left, badge.top + stripe * badge.height() / 5,
                        badge.right, badge.top + (stripe + 1) * badge.height() / 5, paint);
            }
            Path chevron = new Path();
            chevron.moveTo(badge.left, badge.top);
            chevron.lineTo(badge.left + badge.width() * 0.5f, badge.centerY());
            chevron.lineTo(badge.left, badge.bottom);
            chevron.close();
            path(canvas, chevron, 0xFFCC3343);
            Path star = new Path();
            float starCenterX = badge.left + badge.width() * 0.17f;
            float starRadius = badge.height() * 0.22f;
            // Five-pointed star: outer and inner points alternate.
            for (int point = 0; point < 10; point++) {
                double angle = -Math.PI / 2d + Math.PI * point / 5d;
                float radius = point % 2 == 0 ? starRadius : starRadius * 0.4f;
                float x = starCenterX + (float) Math.cos(angle) * radius;
                float y = badge.centerY() + (float) Math.sin(angle) * radius;
                if (point == 0) star.moveTo(x, y);
                else star.lineTo(x, y);
            }
            star.close();
            path(canvas, star, 0xFFF5F2E9);
        }
        canvas.restoreToCount(restore);
    }

    private void drawFoldedDiscards(Canvas canvas, int seat, TablePresentation.Frame frame) {
        // The folded stack is drawn only after the fold animation has finished.
        if (!frame.folded[seat] || frame.foldProgress[seat] < 1f) return;
        int cards = foldedCardCount(seat);
        for (int index = 0; index < cards; index++) {
            RectF bounds = foldedDiscardSlot(seat, index, cards);
            JSONObject card = foldedFace(seat, index, frame);
            card(canvas, card, bounds.left, bounds.top, bounds.width(), bounds.height(), card == null,
                    false, 1f, false, false);
        }
    }

    /**
     * Faces only for the own seat outside preview. When the frame has no id, the id from the
     * plan's before-state is used if the same player held that seat.
     */
    private JSONObject foldedFace(int seat, int index, TablePresentation.Frame frame) {
        if (previewOnly || seat != state.ownSeat) return null;
        String id = frame.cardIds[seat][index];
        if (id == null || id.isEmpty()) {
            TablePresentation.Player playerBefore = presentation.before.players[seat];
            if (playerBefore != null && playerBefore.id.equals(state.players[seat].id)) {
                id = playerBefore.cardIds[index];
            }
        }
        if (coveredOutgoingFaces.contains(id)) return null;
        return privateFaces.get(id);
    }

    /**
     * One slot per draw round below the seat. The replacement cards of each round are fanned;
     * cards in flight follow drawRequestFlight and nothing shows before a flight starts. "+count"
     * appears once any card has settled.
     */
    private void drawOpponentRequest(Canvas canvas, int seat, TablePresentation.Frame frame, long time) {
        if (frame.folded[seat]) return;
        int rounds = drawRounds();
        if (rounds == 0) return;
        TableLayout.Bounds requested = layout.requestedBelow(visualSeats[seat], rounds);
        if (requested.width() == 0) return;
        float slotWidth = requested.width() / rounds;
        float width = requested.height() * 0.58f;
        float height = requested.height() * 0.87f;
        float y = requested.top + (requested.height() - height) / 2f;
        for (int round = 0; round < rounds; round++) {
            int count = frame.drawCounts[seat][round];
            if (count < 1) continue;
            float start = requested.left + round * slotWidth;
            float available = Math.max(0f, slotWidth - width - 8 * unit);
            // For example, slotWidth 60, width 20 and unit 1 leave 32; three cards then step
            // min(6.2, 16) = 6.2 apart.
            float spread = Math.min(width * 0.31f, available / Math.max(1, count - 1));
            boolean settledShown = false;
            for (int target = 0; target < count; target++) {
                TablePresentation.Step flight = opponentRequestFlight(
                        presentation.steps, seat, round, target);
                if (flight != null && time < flight.at) continue;
                float progress = flight == null ? 1f
                        : TablePresentation.progress(time, flight.at, flight.duration);
                float x = start + target * spread;
                if (progress < 1f) drawRequestFlight(canvas, x, y, width, height, progress);
                else {
                    card(canvas, null, x, y, width, height, true, false, 1f, false, false);
                    settledShown = true;
                }
            }
            if (settledShown) {
                text(canvas, "+" + count, start + slotWidth - 6 * unit, requested.centerY() + 3 * unit,
                        9 * unit, 0xFFE2EADF, true);
            }
        }
    }

    /**
     * Replace steps count only after a discard for the same seat and round. Each new discard step
     * resets matching, and the target-th matching replace is returned.
     */
    static TablePresentation.Step opponentRequestFlight(List<TablePresentation.Step> steps,
                                                        int seat, int round, int target) {
        boolean matchingDiscard = false;
        int replacementTarget = 0;
        for (TablePresentation.Step step : steps) {
            if (step.seat != seat) continue;
            if (step.kind.equals("discard")) {
                matchingDiscard = step.amount == round;
                continue;
            }
            if (!step.kind.equals("replace") || !matchingDiscard) continue;
            if (replacementTarget == target) return step;
            replacementTarget++;
        }
        return null;
    }

    private void drawRequestFlight(Canvas canvas, float cardX, float cardY, float width,
                                   float height, float progress) {
        // The card arcs 9 units upward at its midpoint.
        float eased = smoothSqueeze(progress);
        float startX = deckX - width / 2f;
        float startY = deckY - height / 2f;
        float x = startX + (cardX - startX) * eased;
        // The card arcs upwards on its way from the deck.
        float y = startY + (cardY - startY) * eased
                - (float) Math.sin(eased * Math.PI) * 9f * unit;
        card(canvas, null, x, y, width, height, true, false, 1f, false, false);
    }

    private TableLayout.Bounds ownDiscardTarget(int round, int index) {
        if (round < 0 || round >= discardedRows.length || discardedRows[round] == null
                || index < 0 || index >= discardedRows[round].length
                || discardedRows[round][index] == null) return null;
        // Null entries take no slot: in row [card, null, card], index 2 uses visible slot 1.
        int visibleIndex = 0;
        for (int prior = 0; prior < index; prior++) {
            if (discardedRows[round][prior] != null) visibleIndex++;
        }
        int rounds = drawRounds();
        TableLayout.Bounds[] targets = layout.ownDiscardCards(rounds, round,
                discardedRows[round].length);
        // With own cards hidden and a choice panel set, rows go around the panel. They are cached
        // until the layout or round count changes.
        if (ownCardsHidden && choiceHand != null) {
            if (choiceDiscardSlots == null || choiceDiscardLayout != layout
                    || choiceDiscardRounds != rounds) {
                choiceDiscardSlots = layout.placeOwnDiscardRows(rounds, choiceHand,
                        choiceCardWidth, choiceCardHeight, choiceButtons);
                choiceDiscardLayout = layout;
                choiceDiscardRounds = rounds;
            }
            targets = choiceDiscardSlots[round];
        }
        return visibleIndex < targets.length ? targets[visibleIndex] : null;
    }

    private void drawOwnDiscards(Canvas canvas, int seat, TablePresentation.Frame frame, long time) {
        if (previewOnly || frame.folded[seat]) return;
        for (int round = 0; round < discardedRows.length; round++) {
            if (discardedRows[round] == null) continue;
            for (int index = 0; index < discardedRows[round].length; index++) {
                // Each card appears only after its discard step has finished.
                if (!discardSettled(presentation.steps, seat, round, index, time)) continue;
                TableLayout.Bounds bounds = ownDiscardTarget(round, index);
                if (bounds == null) continue;
                JSONObject card = coveredOutgoingFaces.contains(key(discardedRows[round][index]))
                        ? null : discardedRows[round][index];
                card(canvas, card, bounds.left, bounds.top, bounds.width(), bounds.height(),
                        card == null, false, 1f, false, false);
            }
        }
    }

    static boolean discardSettled(
            List<TablePresentation.Step> steps,
            int seat,
            int round,
            int index,
            long time
    ) {
        // The first matching step decides. With no matching step the card counts as settled.
        for (TablePresentation.Step step : steps) {
            if (!step.kind.equals("discard") || step.seat != seat || step.amount != round
                    || step.index != index) continue;
            return time >= step.at + step.duration;
        }
        return true;
    }
    // Discarded cards per draw round, indexed as history[round][slot]; both levels may hold nulls.
    // Returns an empty array when the snapshot's draw changes can't be replayed consistently.
    static org.json.JSONObject[][] privateDiscardHistory(org.json.JSONObject snapshot) {
        org.json.JSONObject[][] none = new org.json.JSONObject[0][];
        // Only in player mode, under rules version 2, during draw or betting.
        if (snapshot == null
            || !"player".equals(snapshot.optString("mode"))
            || snapshot.optInt("gameRulesVersion") != 2
            || !snapshot.optString("phase").matches("draw|betting")) return none;
        String meId = snapshot.optString("meId");
        org.json.JSONObject player = null;
        org.json.JSONArray players = array(snapshot, "players");
        for (int i = 0; i < players.length() && !meId.isEmpty(); i += 1) {
            org.json.JSONObject candidate = players.optJSONObject(i);
            if (candidate != null && meId.equals(candidate.optString("id"))) {
                player = candidate;
                break;
            }
        }
        if (player == null
            || player.optBoolean("folded")
            || player.optBoolean("sittingOut")
            || player.optBoolean("leaving")) return none;
        org.json.JSONArray initialCards = array(player, "initialCards");
        org.json.JSONArray currentCards = array(player, "cards");
        org.json.JSONArray changes = array(player, "drawChanges");
        GameVariant variant = SnapshotRules.variant(snapshot);
        int holeCards = variant.privateCards;
        // The initial and current hands must both hold the full private card count, with no more
        // changes than draw rounds.
        if (initialCards.length() != holeCards
            || currentCards.length() != holeCards
            || changes.length() > variant.drawRounds) return none;
        org.json.JSONObject[] current = new org.json.JSONObject[holeCards];
        org.json.JSONObject[][] history = new org.json.JSONObject[variant.drawRounds][];
        for (int i = 0; i < holeCards; i += 1) {
            current[i] = initialCards.optJSONObject(i);
            // Every initial card needs a key, or the replay is abandoned.
            if (TableView.key(current[i]).isEmpty()) return none;
        }
        long previousEvent = 0;
        int previousRound = -1;
        for (int changeIndex = 0; changeIndex < changes.length(); changeIndex += 1) {
            org.json.JSONObject change = changes.optJSONObject(changeIndex);
            if (change == null) return none;
            int round = change.optInt("round", -1);
            long eventId = change.optLong("eventId");
            org.json.JSONArray indices = array(change, "indices");
            org.json.JSONArray replacements = array(change, "cards");
            // Rounds and event ids must rise strictly, and each change needs as many cards as
            // indices, within the draw limit.
            if (round <= previousRound || round >= variant.drawRounds
                || eventId <= previousEvent
                || indices.length() != replacements.length()
                || indices.length() > variant.maxDrawCards) return none;
            // A change with no indices leaves that round's row null.
            if (indices.length() != 0) {
                org.json.JSONObject[] discarded = new org.json.JSONObject[holeCards];
                for (int replacement = 0; replacement < indices.length(); replacement += 1) {
                    int index = indices.optInt(replacement, -1);
                    org.json.JSONObject replacementCard = replacements.optJSONObject(replacement);
                    // A duplicate index in one round rejects the whole history.
                    if (index < 0 || index >= holeCards
                        || discarded[index] != null
                        || TableView.key(replacementCard).isEmpty()) return none;
                    discarded[index] = current[index];
                    current[index] = replacementCard;
                }
                history[round] = discarded;
            }
            previousEvent = eventId;
            previousRound = round;
        }
        // The replay must end at the current cards. For example, initial [A, B, C] with round 0
        // replacing index 1 by D gives [A, D, C] and row [null, B, null].
        for (int i = 0; i < holeCards; i += 1) {
            if (!TableView.key(current[i]).equals(TableView.key(currentCards.optJSONObject(i)))) return none;
        }
        return history;
    }

    private int drawRounds() { return SnapshotRules.drawRounds(room); }
    private int foldedCardCount(int seat) {
        TablePresentation.Player after = state.players[seat];
        // Compares the seat's player before and after the plan to size its folded stack.
        TablePresentation.Player before = presentation.before.players[seat];
        return TableLayout.foldedHandSize(seatLayout[seat].cards.length, after, before);
    }
    private RectF foldedDiscardSlot(int seat, int card, int count) {
        // The folded stack sits at the round-0 discard slot, using at least one round.
        TableLayout.Bounds discard = layout.discardCard(
            visualSeats[seat],
            Math.max(1, drawRounds()),
            0,
            0
        );
        return rect(TableLayout.foldedDiscardCard(discard, card, count));
    }

    private void drawBubble(Canvas c, String id, TableLayout.Seat seat) {
        Bubble b = bubbles.get(id); if (b == null) return;
        long remaining = b.expires - SystemClock.uptimeMillis();
        if (remaining <= 0) { bubbles.remove(id); return; }
        float bubbleWidth = Math.min(142f * unit, getWidth() - 8f * unit);
        float x = Math.max(4f * unit, Math.min(getWidth() - bubbleWidth - 4f * unit, seat.name.centerX() - bubbleWidth / 2f));
        float highestHand = seat.name.top - 42f * unit;
        for (TableLayout.Bounds card : seat.cards) {
            highestHand = Math.min(highestHand, card.top - 31f * unit);
        }
        float y = Math.max(layout.caption.bottom + 3f * unit, highestHand);
        RectF bubble = new RectF(x, y, x + bubbleWidth, y + 30f * unit);
        fill(c, bubble, 6f * unit, 0xED15241C);
        String text = b.text;
        int breakAt = Math.min(text.length(), 22); if (breakAt < text.length()) { int sp = text.lastIndexOf(' ', breakAt); if (sp > 8) breakAt = sp; }
        String first = text.substring(0, breakAt).trim();
        String second = text.substring(breakAt).trim();
        text(c, fit(first, bubbleWidth - 8f * unit, 9f * unit), bubble.centerX(), bubble.top + 12f * unit, 9f * unit, 0xFFF0F8EF, false);
        if (!second.isEmpty()) {
            text(c, fit(second, bubbleWidth - 8f * unit, 9f * unit), bubble.centerX(), bubble.top + 24f * unit, 9f * unit, 0xFFF0F8EF, false);
        }
        // Repaints at least every 250 ms so the bubble disappears on time.
        postInvalidateDelayed(Math.min(250, remaining));
    }


    /**
     * Runs only while the plan animates. An own discard flies from its origin, or its hand slot,
     * to its discard target; the step's action holds the card key. Fold steps move each card to
     * the folded stack, staggered by 10% and lasting 78% of the step, so card 2 runs from 0.2 to
     * 0.98.
     */
    private void drawEffects(Canvas c, long now, TablePresentation.Frame frame) {
        if (!isAnimating()) return;
        for (TablePresentation.Step e : presentation.steps) {
            if (now < e.at || now >= e.at + e.duration) continue;
            float p = TablePresentation.progress(now, e.at, e.duration);
            if (e.kind.equals("discard") && !previewOnly && e.seat == state.ownSeat) {
                RectF from = e.amount == discardOriginRound ? discardOrigin(e.seat, e.index) : null;
                if (from == null) from = rect(seatLayout[e.seat].cards[e.index]);
                TableLayout.Bounds b = ownDiscardTarget((int) e.amount, e.index);
                if (b == null) continue;
                float sx = from.centerX(), sy = from.centerY();
                float ex = b.centerX(), ey = b.centerY();
                float w = from.width() + (b.width() - from.width()) * p;
                float h = from.height() + (b.height() - from.height()) * p;
                float s = smoothSqueeze(p);
                float lift = (float)Math.sin(p * Math.PI);
                float x = sx + (ex - sx) * s;
                float y = sy + (ey - sy) * s - 14f * lift * unit;
                org.json.JSONObject face = coveredOutgoingFaces.contains(e.action) ? null : privateFaces.get(e.action);
                c.save(); c.rotate(lift * 13f, x, y); card(c, face, x - w / 2f, y - h / 2f, w, h, face == null, false, 1f, false, false); c.restore();
            } else if (e.kind.equals("fold")) {
                TableLayout.Bounds[] visibleCards = seatLayout[e.seat].cards;
                int cardCount = foldedCardCount(e.seat);
                for (int i = 0; i < cardCount; i += 1) {
                    TableLayout.Bounds from = visibleCards[i];
                    RectF to = foldedDiscardSlot(e.seat, i, cardCount);
                    float start = i * .10f;
                    float local = Math.max(0f, Math.min(1f, (p - start) / .78f));
                    float hand = smoothSqueeze(local);
                    float lift = (float)Math.sin(hand * Math.PI);
                    float x = from.centerX() + (to.centerX() - from.centerX()) * hand;
                    float y = from.centerY() + (to.centerY() - from.centerY()) * hand - 10f * lift * unit;
                    float w = from.width() + (to.width() - from.width()) * hand;
                    float h = from.height() + (to.height() - from.height()) * hand;
                    c.save(); c.rotate(lift * 14f, x, y); org.json.JSONObject face = foldedFace(e.seat, i, frame); card(c, face, x - w / 2f, y - h / 2f, w, h, face == null, false, 1f, false, false); c.restore();
                }
            }
        }
    }

    /**
     * Flights not yet started only schedule a wake-up. Finished flights stack 10 units apart, the
     * sign reads minus before half-way, refunds add "Devuelta", and the name is added when the
     * seat cannot be found. Repainting is every frame while moving, then 100 ms before the end.
     */
    private void drawChipFlights(
        Canvas c,
        java.util.List<CardChipMotion.Flight> flights,
        long now
    ) {
        if (flights.isEmpty()) return;
        int settling = 0;
        long nextFrame = Long.MAX_VALUE;
        for (CardChipMotion.Flight flight : flights) {
            if (now < flight.start) {
                nextFrame = Math.min(nextFrame, flight.start - now);
                continue;
            }
            float progress = flight.progress(now);
            float ease = progress * progress * (3f - 2f * progress);
            boolean departure = flight.kind.toPot();
            org.json.JSONObject player = flight.seat < 0
                ? null
                : player(flight.seat);
            boolean sourceVisible = flight
                .matches(player);
            // Without a visible seat, the end point alternates 46 units left or right, 47 below
            // the pot.
            float returnX = potX + (settling % 2 == 0 ? 46f : -46f) * unit;
            float returnY = potY + 47f * unit;
            if (sourceVisible) {
                TableLayout.Bounds seat = seatLayout[flight.seat].name;
                returnX = seat.centerX();
                // The point sits outside the name label, on the side facing the pot.
                returnY = seat.centerY() + (
                    seat.centerY() < potY ? 1f : -1f
                ) * (seat.height() / 2f + 13f * unit);
            }
            float startX = departure ? returnX : potX;
            float endX = departure ? potX : returnX;
            float startY = departure ? returnY : potY;
            float endY = departure ? potY : returnY;
            float lift = (float)Math.sin(ease * Math.PI);
            float x = startX + (endX - startX) * ease;
            float y = startY + (endY - startY) * ease
                - 19f * unit * lift;
            if (progress >= 1f) y += (departure ? -1f : 1f)
                * settling * 10f * unit;
            String amount = flight.visualAmount < 0
                ? "Bote"
                : (progress < .5f ? "\u2212" : "+")
                    + ChipDisplay.format(flight.visualAmount);
            if (flight.kind == CardChipMotion.Kind.REFUND) {
                amount += " \u00b7 Devuelta";
            }
            if (!sourceVisible && !flight.name.isEmpty()) {
                amount += " \u00b7 " + flight.name;
            }
            // Returning flights map their progress into the colour range 0.52–1.
            float settledProgress = departure
                ? progress
                : .52f + progress * .48f;
            drawSharedChipBadge(
                c,
                x,
                y,
                amount,
                settledProgress,
                Math.min(
                    1f,
                    (flight.end() - now) / 100f
                ),
                getWidth(),
                getHeight()
            );
            nextFrame = Math.min(
                nextFrame,
                progress >= 1f
                    ? Math.max(
                        16L,
                        flight.end() - now - 100L
                    )
                    : 16L
            );
            settling += 1;
        }
        if (nextFrame == Long.MAX_VALUE) return;
        if (nextFrame <= 16) postInvalidateOnAnimation();
        else postInvalidateDelayed(nextFrame);
    }

    void drawSharedChipBadge(
        Canvas c,
        float x,
        float y,
        String amount,
        float progress,
        float alpha,
        float surfaceWidth,
        float surfaceHeight
    ) {
        // The badge is kept inside the surface by a 5-unit margin. Its shadow sits 2 units lower,
        // the colour follows progress, and the text is centred vertically using ascent and
        // descent.
        float textSize = 13.5f * unit;
        float height = 26f * unit;
        float margin = 5f * unit;
        paint.setTypeface(Typeface.create(
            "sans-serif",
            Typeface.BOLD
        ));
        paint.setTextSize(textSize);
        String text = fit(
            amount,
            Math.max(
                1f,
                Math.min(
                    surfaceWidth * .72f,
                    surfaceWidth - 2f * margin
                ) - 19f * unit
            ),
            textSize
        );
        paint.setTextSize(textSize);
        float width = 19f * unit
            + paint.measureText(text);
        x = Math.max(
            width / 2f + margin,
            Math.min(
                surfaceWidth - width / 2f - margin,
                x
            )
        );
        y = Math.max(
            height / 2f + margin,
            Math.min(
                surfaceHeight - height / 2f - margin,
                y
            )
        );
        chipBadgeBounds.set(
            x - width / 2f,
            y - height / 2f + 2f * unit,
            x + width / 2f,
            y + height / 2f + 2f * unit
        );
        fill(
            c,
            chipBadgeBounds,
            9f * unit,
            chipBadgeAlpha(
                0x99101513,
                alpha
            ));
        chipBadgeBounds.offset(0f, -2f * unit);
        fill(
            c,
            chipBadgeBounds,
            9f * unit,
            chipBadgeAlpha(
                chipBadgeColor(
                    0xFF702830,
                    0xFF604722,
                    0xFF20613C,
                    progress
                ),
                alpha
            )
        );
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.15f * unit);
        paint.setColor(chipBadgeAlpha(
            chipBadgeColor(
                0xFFFFB0AA,
                0xFFF2C587,
                0xFFA2EFB4,
                progress
            ),
            alpha
        ));
        c.drawRoundRect(
            chipBadgeBounds,
            9f * unit,
            9f * unit,
            paint
        );
        paint.setTypeface(Typeface.create(
            "sans-serif",
            Typeface.BOLD
        ));
        paint.setTextSize(textSize);
        text(
            c,
            text,
            x,
            y - (paint.ascent() + paint.descent()) / 2f,
            textSize,
            chipBadgeAlpha(
                0xFFFFF9F0,
                alpha
            ),
            true
        );
    }

    private static int chipBadgeColor(
        int first,
        int second,
        int third,
        float progress
    ) {
        // Blends two segments: first to second over 0..0.5, then second to third. Progress 0.75 is
        // half-way from second to third.
        int from = progress < .5f ? first : second;
        int to = progress < .5f ? second : third;
        float local = progress < .5f
            ? progress * 2f
            : progress * 2f - 1f;
        return Color.rgb(
            Math.round(
                Color.red(from)
                    + (Color.red(to)
                        - Color.red(from))
                    * local
            ),
            Math.round(
                Color.green(from)
                    + (Color.green(to)
                        - Color.green(from))
                    * local
            ),
            Math.round(
                Color.blue(from)
                    + (Color.blue(to)
                        - Color.blue(from))
                    * local
            )
        );
    }

    private static int chipBadgeAlpha(
        int color,
        float alpha
    ) {
        // Scales the colour's own alpha: 0x99 (153) at 0.5 gives 77.
        return (
            Math.round(Color.alpha(color) * alpha)
                << 24
        ) | (color & 0x00FFFFFF);
    }

    private String handCaption(boolean empty, boolean resolvingSettlement) {
        // A false first argument means there is no hand. In the finished phase, before the winner
        // frame, bets are reported as being resolved.
        if (!empty) return "Esperando jugadores";
        if (room.optString("phase").equals("finished")
            && !resolvingSettlement) return "Resolviendo apuestas…";
        return phase();
    }

    private String reserveCaption() {
        // Only in player mode during play. The remaining time is capped by the time to the
        // deadline while the reserve is in use, and a negative value gives "".
        if (previewOnly || !"player".equals(room.optString("mode"))
            || !room.optString("phase").matches("betting|draw")) return "";
        long now = System.currentTimeMillis() + roomClockOffset;
        boolean waiting = room.optBoolean("myTurn");
        long remaining = TurnReserve.amount(room, "myTurnGraceRemainingMs");
        boolean spendingReserve = waiting
            && TurnReserve.active(
                room,
                now,
                "regularTurnDeadlineAt",
                "turnDeadlineAt"
            );
        if (spendingReserve && remaining >= 0
            && room.optLong("turnDeadlineAt") > 0) {
            remaining = Math.min(
                remaining,
                Math.max(
                    0,
                    room.optLong("turnDeadlineAt") - now
                )
            );
        }
        if (remaining < 0) return "";
        return TurnReserve.caption(
            remaining,
            spendingReserve
        );
    }

    private String phase() {
        String p = room.optString("phase");
        if (!TablePreviewProjection.hasHand(room)
            || p.equals("waiting")) return "Esperando jugadores";
        // Draw rounds are shown 1-based.
        if (p.equals("draw")) return "Cambio de cartas · " + (room.optJSONObject("draw") != null ? 1 + room.optJSONObject("draw").optInt("round") : 1);
        if (p.equals("finished")) {
            org.json.JSONObject r = room.optJSONObject("result");
            if (r == null) return "Resultado";
            return r.optString("text", "Resultado");
        }
        // Under rules version 2 the street is shown as a 1-based round. Otherwise street 0 reads
        // "tras el reparto".
        if (room.optInt("gameRulesVersion", 1) == 2)
            return "Apuestas · ronda " + (room.optInt("street") + 1);
        return "Apuestas · " + (room.optInt("street") == 0
            ? "tras el reparto"
            : "carta " + room.optInt("street") + " de " + SnapshotRules.variant(room).communityCards);
    }

    /**
     * Each chip sits 1.3 units right and 2.2 units above the one before.
     */
    private void chipStack(Canvas c, float x, float y, float r, int count) { for (int i=0;i<count;i+=1) chip(c, x+1.3f*i*unit, y-2.2f*i*unit, r, 0xFFE6C16B); }
    /**
     * A shadow oval 2 units down, the face, a rim ring at 72% and eight tick marks.
     */
    private void chip(Canvas c, float x, float y, float r, int color) { paint.setShader(null); paint.setStyle(Paint.Style.FILL); paint.setColor(0xFF8C642B); c.drawOval(new RectF(x-r,y-.77f*r+2*unit,x+r,y+.77f*r+2*unit), paint); paint.setColor(color); c.drawCircle(x,y,r,paint); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(Math.max(unit,.1f*r)); paint.setColor(0xFFFFE4A5); c.drawCircle(x,y,.72f*r,paint); paint.setColor(0xFF9F7637); for(int i=0;i<8;i+=1){double a=i*Math.PI/4; c.drawLine(x+(float)Math.cos(a)*r*.82f,y+(float)Math.sin(a)*r*.82f,x+(float)Math.cos(a)*r,y+(float)Math.sin(a)*r,paint);} paint.setStyle(Paint.Style.FILL); }
    private void emptyCard(Canvas c, float x, float y, float w, float h) {
        float corner = 4 * unit;
        fill(c, new RectF(x,y,x+w,y+h), corner, 0x13051C0B);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0x355E9D61);
        paint.setStrokeWidth(unit);
        paint.setPathEffect(new DashPathEffect(
            new float[] { 3 * unit, 3 * unit }, 0
        ));
        c.drawRoundRect(new RectF(x, y, x + w, y + h), corner, corner, paint);
        paint.setPathEffect(null);
        paint.setStyle(Paint.Style.FILL);
        text(c, "·", x + w * .50f, y + h * .59f, 18f * unit, 0x577CAA7C, false);
    }
    private void card(Canvas c, org.json.JSONObject card, float x, float y, float w, float h, boolean down, boolean held, float alpha, boolean locked, boolean selected) {
        // Draws into this view, which also supplies the card images.
        card(c, card, x, y, w, h, down, held, alpha, locked, selected, this);
    }

    /**
     * Records the card for the nearby lines, fades it through a layer at alpha 105, and squeezes
     * it horizontally by turn (at least 0.035) to show a flip. Hidden cards get the patterned back
     * and emblem; faces use classic art when loaded, or drawn indexes and pips. The tenth argument
     * adds a gold outline, and the eleventh dims unhighlighted faces while winners are shown.
     */
    private void card(Canvas canvas, JSONObject card, float left, float top, float width, float height, boolean hidden, boolean faded, float turn, boolean selected, boolean winner, View view) {
        protectNearbyCard(canvas, left, top, width, height);
        canvas.save();
        // The layer is saved after the first save, and the two restores at the end undo them in
        // reverse order.
        if (faded) { float margin = unit*4; canvas.saveLayerAlpha(left-margin, top-margin, left+width+margin, top+height+margin, 105); }
        float local = Math.max(.035f, turn);
        canvas.scale(local, 1f, left + width / 2f, top + height / 2f);
        RectF shadow = new RectF(left+unit, top+unit*2, left+width+unit, top+height+unit*2); fill(canvas, shadow, width*.09f, 0x820A1912);
        RectF face = new RectF(left, top, left+width, top+height); float radius = width*.09f;
        gradient(canvas, face, radius, 0xFFFFFEF7, 0xFFFAF1DF); paint.setStyle(Paint.Style.STROKE); paint.setColor(0xFFD6BD9B);
        paint.setStrokeWidth(Math.min(unit*1.2f, width*.04f)); canvas.drawRoundRect(face, radius, radius, paint); paint.setStyle(Paint.Style.FILL);
        if (hidden) {
            RectF back = new RectF(left+unit*2, top+unit*2, left+width-unit*2, top+height-unit*2); fill(canvas, back, width*.055f, 0xFF355A47);
            int save = canvas.save(); canvas.clipRect(back); paint.setColor(0x78B7AE76); paint.setStrokeWidth(unit*.65f);
            for (float x=-height; x<width+height; x+=unit*4) { canvas.drawLine(left+x,top,left+x+height,top+height,paint); canvas.drawLine(left+x,top+height,left+x+height,top,paint); }
            canvas.restoreToCount(save); fill(canvas, new RectF(left+width*.25f,top+height*.33f,left+width*.75f,top+height*.68f), width*.08f, 0xEE263E30);
            LogoView.drawEmblem(canvas, left+width*.29f, top+height*.36f, width*.42f);
        } else if (card != null) {
            String rank = card.optString("rank"), suit = suit(card.optString("suit"));
            int color = card.optString("suit").equals("H") || card.optString("suit").equals("D") ? 0xFFB92438 : 0xFF1E2926;
            Bitmap art = classicFace(view, rank, card.optString("suit"));
            if (art != null) {
                Path clip = new Path();
                clip.addRoundRect(face, radius, radius, Path.Direction.CW);
                int marker = canvas.save();
                canvas.clipPath(clip);
                photoPaint.setAlpha(255);
                canvas.drawBitmap(art, null, face, photoPaint);
                canvas.restoreToCount(marker);
            } else {
                int marker = canvas.save();
                cardIndex(canvas, rank, suit, left, top, width, height, color);
                canvas.rotate(180, left + width / 2f, top + height / 2f);
                cardIndex(canvas, rank, suit, left, top, width, height, color);
                canvas.restoreToCount(marker);
                if (rank.equals("J") || rank.equals("Q") || rank.equals("K")) text(canvas, rank, left+width/2f, top+height*.59f, width*.46f, color, true);
                else pips(canvas, rank, suit, left, top, width, height, color);
            }
            if (!showingResult() && !winningCards.isEmpty() && !selected && winner) fill(canvas, new RectF(left,top,left+width,top+height), width*.08f, 0x3C17291C);
        }
        if (selected) { paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(unit*2); paint.setColor(0xFFE6C16B); canvas.drawRoundRect(new RectF(left-unit,top-unit,left+width+unit,top+height+unit), width*.08f, width*.08f, paint); paint.setStyle(Paint.Style.FILL); }
        canvas.restore();
        if (faded) canvas.restore();
    }

    private Bitmap classicFace(View owner, String rank, String suit) {
        // Only single-character ranks qualify, so "10" and number cards return null.
        if (rank.length() != 1 || suit.length() != 1) return null;
        int rankIndex = "AJQK".indexOf(rank.charAt(0));
        int suitIndex = "SHDC".indexOf(suit.charAt(0));
        return rankIndex < 0 || suitIndex < 0 ? null
            : AppImageStore.get(owner, CLASSIC_FACE_NAMES[rankIndex * 4 + suitIndex]);
    }
    /**
     * Writes the corner index. card() draws it a second time rotated 180° for the opposite corner.
     */
    private void cardIndex(Canvas canvas, String rank, String suit, float left, float top, float width, float height, int color) {
        float x = left + width * .18f; paint.setStyle(Paint.Style.FILL); paint.setColor(color); paint.setTextAlign(Paint.Align.CENTER); paint.setTypeface(Typeface.create("serif", Typeface.BOLD));
        paint.setTextSize(width * (rank.length() > 1 ? .22f : .28f)); canvas.drawText(rank, x, top + height * .21f, paint); text(canvas, suit, x, top + height * .39f, width * .14f, color, false);
    }
    private void pips(Canvas canvas, String rank, String suit, float left, float top, float width, float height, int color) {
        // Aces use 45% of the width; 8, 9 and 10 use 17%; others 19%.
        float size = width * (rank.equals("A") ? .45f : rank.equals("8")||rank.equals("9")||rank.equals("10") ? .17f : .19f);
        for (float[] point : CardPips.centers(rank)) {
            float x = left + point[0] * width, y = top + point[1] * height;
            // Pips in the lower half are rotated 180° about their own centre.
            int state = canvas.save(); if (point[1] > .5f) canvas.rotate(180, x, y);
            text(canvas, suit, x, y + size * .31f, size, color, false); canvas.restoreToCount(state);
        }
    }

    private void path(Canvas canvas, Path path, int color) { paint.setShader(null); paint.setStyle(Paint.Style.FILL); paint.setColor(color); canvas.drawPath(path, paint); }

    /**
     * Handles, in order, a squeeze drag, a press on the own balance, and a seat choice on lift. It
     * returns true so the whole gesture keeps coming here.
     */
    @Override public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        float x = event.getX();
        float y = event.getY();
        if (action == MotionEvent.ACTION_DOWN && isSqueezingCards()
            && squeezeTouchBounds.contains(event.getX(), event.getY())) {
            // press decides whether this down starts a squeeze drag.
            squeezeTouch = squeeze.press(x, y);
            if (squeezeTouch) return true;
        }
        if (squeezeTouch) {
            if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
                squeeze.drag(x, y, squeezeCardWidth,
                    ViewConfiguration.get(getContext()).getScaledTouchSlop());
            }
            // A second finger also ends the drag.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
                || action == MotionEvent.ACTION_POINTER_DOWN) {
                squeezeTouch = false;
                squeeze.release(SystemClock.uptimeMillis());
            }
            invalidate();
            return true;
        }
        // Tracks a press on the balance across the gesture. Moving outside or a second finger
        // cancels it.
        if (action == MotionEvent.ACTION_DOWN || ownBalancePressed) {
            RectF balance = ownBalanceBounds();
            boolean inside = balance != null && balance.contains(event.getX(), event.getY());
            if (action == MotionEvent.ACTION_DOWN) ownBalancePressed = inside;
            else if (action == MotionEvent.ACTION_UP) {
                ownBalancePressed = false;
                if (inside) {
                    performClick();
                    ownBalanceListener.run();
                }
                return true;
            } else if (!inside || action == MotionEvent.ACTION_CANCEL
                    || action == MotionEvent.ACTION_POINTER_DOWN) ownBalancePressed = false;
            if (ownBalancePressed) return true;
        }
        // The chair rectangle is checked first, then the seat target.
        if (seatingEnabled() && layout != null && event.getAction() == MotionEvent.ACTION_UP) {
            float pointX = event.getX(), pointY = event.getY();
            for (int seat=0; seat<seatLimit(); seat++) if (player(seat) == null && !reserved(seat) && rect(layout.chair(visualSeats[seat])).contains(pointX,pointY)) {
                performClick();
                listener.choose(seat);
                return true;
            }
            for (int seat=0; seat<seatLimit(); seat++) if (player(seat) == null && !reserved(seat) && targets[seat].contains(pointX,pointY)) {
                performClick();
                listener.choose(seat);
                return true;
            }
        }
        return true;
    }

    @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        // Adds the reveal action while squeezing, the history action when the balance is tappable,
        // and one seat action per free, unreserved seat within maxPlayers.
        if (isSqueezingCards()) info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
            android.R.attr.readPermission, "Mostrar mis cartas"));
        if (ownBalanceBounds() != null) info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
            android.R.attr.permission, "Abrir historial personal de fichas"));
        if (seatingEnabled()) {
            JSONObject rules = room.optJSONObject("rules");
            int seats = rules == null ? 6 : rules.optInt("maxPlayers", 6);
            // Seat actions use ids 16842752 + seat index.
            for (int seat=0; seat<Math.min(6, seats); seat++) if (player(seat) == null && !reserved(seat)) info.addAction(
                new AccessibilityNodeInfo.AccessibilityAction(16842752 + seat,
                    "Tomar asiento " + (seat + 1)));
        }
    }

    @Override public boolean performAccessibilityAction(int actionId, Bundle arguments) {
        if (actionId == android.R.attr.readPermission && isSqueezingCards()) {
            revealSqueezedCards();
            return true;
        }
        if (actionId == android.R.attr.permission && ownBalanceBounds() != null) {
            ownBalanceListener.run();
            return true;
        }
        // The seat index is the action id minus the seat action base. It runs through the same
        // empty, unreserved and limit checks as a touch.
        int seat = actionId - 16842752;
        if (seatingEnabled() && seat >= 0 && seat < 6) {
            JSONObject rules = room.optJSONObject("rules");
            if (seat < (rules == null ? 6 : rules.optInt("maxPlayers", 6))
                && player(seat) == null && !reserved(seat) && listener != null) {
                listener.choose(seat);
                return true;
            }
            return false;
        }
        return super.performAccessibilityAction(actionId, arguments);
    }
    @Override public boolean performClick() { super.performClick(); return true; }
    /**
     * Smoothstep, 3v² - 2v³; 0.25 gives 0.15625.
     */
    private static float smoothSqueeze(float value) { return value*value*(3f-2f*value); }
    private void advanceAuthorizedPresentation() {}

}
