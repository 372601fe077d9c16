package com.pelrera.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Table drawn from room snapshots. */
public final class TableView extends View {
  public interface SeatListener {
    void choose(int seat);
  }

  private static final int GOLD = 0xffe6c16b;
  private static final int IVORY = 0xfff6eedb;
  private static final int COPPER = 0xffefc399;
  private static final int CYAN = 0xff75d7ed;
  private static final int OWN_BALANCE_ACTION = android.R.attr.permission;
  private static final int REVEAL_OWN_CARDS_ACTION = android.R.attr.readPermission;
  private static final Typeface TABLE_BRAND = Typeface.create("serif", Typeface.BOLD);
  private static final int[] PERSON_CLOTHES = {-12421244, -7646906, -10192552, -9674618,
    -6588098, -11767184, -8559264, -11902586};
  private static final int[] PERSON_SKIN = {-1589096, -3370387, -5409448, -8170947};
  private static final int[] PERSON_HAIR = {-13621214, -11190222, -6526655, -5068128};
  private static final String[] CLASSIC_FACE_NAMES = {
    "card_as", "card_ah", "card_ad", "card_ac",
    "card_js", "card_jh", "card_jd", "card_jc",
    "card_qs", "card_qh", "card_qd", "card_qc",
    "card_ks", "card_kh", "card_kd", "card_kc"
  };

  private TablePresentation.Plan presentation;
  private TablePresentation.State state;
  private TableLayout layout;
  private JSONObject room;
  private long received;
  private boolean reduced;
  private boolean actionOverlay;
  private SeatListener listener;
  private Runnable actionReady;
  private float unit;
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
  private Bitmap feltCache;
  private long animationStart;
  private long departureAt;
  private long roomClockOffset;
  private CardPotBreakdown livePots;
  /**
   * Starts empty so readers never meet null.
   */
  private JSONObject[][] discardedRows = new JSONObject[0][];
  private final HashSet<String> winningCards = new HashSet<>();
  private final HashMap<Integer, String> departedNames = new HashMap<>();
  private RectF[] discardOrigins;
  private int discardOriginWidth;
  private int discardOriginHeight;
  private int discardOriginRound;
  private String discardOriginRoom = "";
  private long discardOriginHand = -1;
  private final RectF livePotArea = new RectF();
  private final RectF chipBadgeBounds = new RectF();
  private final CardChipMotion chipMotion = new CardChipMotion();
  private final CardSoundTimeline cardSounds = new CardSoundTimeline();
  private TablePresentation.Plan immediateCardSounds;
  private Runnable potArrivalListener;
  private Runnable cardMotionListener;
  private boolean exchangeWasVisible;
  private final HashMap<String, JSONObject> privateFaces = new HashMap<>();
  private final HashSet<String> coveredOutgoingFaces = new HashSet<>();
  private final HashMap<String, Bubble> bubbles = new HashMap<>();
  private final CardSqueeze squeeze = new CardSqueeze();
  private final RectF squeezeTouchBounds = new RectF();
  private final Paint squeezePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private boolean squeezeTouch;
  private float squeezeCardWidth;
  /**
   * Empty room and -1 counters guarantee the first snapshot counts as new.
   */
  private String paintedRoom = "";
  private long paintedVersion = -1;
  private long paintedHand = -1;
  private String tableDescription = "";
  private String ownHandRank = "";
  private final String[] handRanks = new String[6];
  private final TableLayout.Bounds[] rankBounds = new TableLayout.Bounds[6];
  private final int[] revealedSlots = new int[6];
  private TableLayout.Bounds[][] revealedHands = new TableLayout.Bounds[6][];
  private String revealLayoutKey = "";
  private boolean darkSurface = true;
  private String feltCacheVariant = "";
  private String layoutVariant = "";
  private boolean previewOnly;
  private boolean previewSeatAllowed;
  private List<Object> paintedDecision;
  private List<Object> currentDecision;
  private boolean ownTurnCue;
  private long ownTurnCueStarted;
  private final Path turnOutline = new Path();
  private final Path turnProgress = new Path();
  private final PathMeasure turnMeasure = new PathMeasure();
  private final Paint photoPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  private boolean pendingSeat;
  private boolean ownCardsHidden;
  private String classicSurfaceLabel;
  private boolean authorizedTurnPresentation;
  private TableLocationAdvisory.Snapshot proximity;
  private final TableLocationBadge proximityPin = new TableLocationBadge();
  private final NearbySeatConnector nearbyLink = new NearbySeatConnector();
  private final ArrayList<RectF> nearbyCards = new ArrayList<>();
  private final Matrix nearbyBaseInverse = new Matrix();
  private final Matrix nearbyMatrix = new Matrix();
  private final Matrix nearbyLocal = new Matrix();

  /**
   * Stores the inverse of the canvas matrix at the start of the pass. If the matrix cannot be
   * inverted, identity is used, so later areas stay in raw canvas coordinates.
   */
  private void beginNearbyCards(Canvas canvas) {
    nearbyCards.clear();
    canvas.getMatrix(nearbyMatrix);
    if (!nearbyMatrix.invert(nearbyBaseInverse)) nearbyBaseInverse.reset();
  }

  /**
   * Returns a new array each call, so callers never see later additions.
   */
  RectF[] nearbyProtectedAreas() { return nearbyCards.toArray(new RectF[0]); }

  private void protectNearbyCard(Canvas canvas, float x, float y, float width, float height) {
    // Pads the card by 4 units on every side. For example, with unit 3 a card at x 100 and width
    // 40 covers 88 to 152.
    RectF area = new RectF(x - unit * 4, y - unit * 4, x + width + unit * 4, y + height + unit * 4);
    canvas.getMatrix(nearbyMatrix);
    // Maps the card from the current local space back into the space of the pass start, so nested
    // canvas transforms still give comparable areas.
    nearbyLocal.setConcat(nearbyBaseInverse, nearbyMatrix);
    nearbyLocal.mapRect(area);
    nearbyCards.add(area);
  }
  void locationStatus(TableLocationAdvisory.Snapshot snapshot) {
    // Compared by identity, so only a new snapshot object triggers a refresh.
    if (proximity != snapshot) {
      proximity = snapshot;
      if (snapshot == null) nearbyLink.clear();
      if (room != null) refreshTableDescription();
      invalidate();
    }
  }
  private TableLocationAdvisory.State playerLocation(String playerId) {
    TableLocationAdvisory.Snapshot snapshot = proximity;
    return snapshot == null ? null : snapshot.player(playerId);
  }

  void seatPhoto(String id, Bitmap photo) {
    // A null photo removes the seat's stored photo.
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
   * Fractional seat centers around the table, running from bottom center up the right side, to the
   * top, then down the left side.
   */
  private final float[][] positions = {{.5f, 1}, {.87f, .69f}, {.83f, .27f}, {.5f, 0}, {.17f, .27f}, {.13f, .69f}};
  private final float[][] points = new float[6][2];
  private final RectF[] targets = new RectF[6];
  private final TableLayout.Seat[] seatLayout = new TableLayout.Seat[6];
  private final NearbySeatPresentation.StableRing orderedRing = new NearbySeatPresentation.StableRing();
  private final int[] visualSeats = new int[6];
  private final float[] seatX = new float[6];
  private final float[] nameY = new float[6];
  private final HashMap<String, Integer> avatars = new HashMap<>();
  private final HashMap<String, Bitmap> seatPhotos = new HashMap<>();
  private String[] nearbyUsers;
  private static final String[] AVATARS = {"♠", "♥", "♣", "♦", "🐺", "🦊", "🦁", "🦉"};
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

  public TableView(Context context) {
    super(context);
    setFocusable(true);
    setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    for (int i = 0; i < 6; i++) targets[i] = new RectF();
    AppImageStore.prefetchCards(this);
  }

  /**
   * Any out of range choice falls back to the first glyph.
   */
  static String avatarGlyph(int choice) {
    return AVATARS[choice < 0 || choice >= AVATARS.length ? 0 : choice];
  }

  void ownTurnCue(boolean active, long startedAt) {
    // Unchanged cue state skips the redraw.
    if (active == ownTurnCue && startedAt == ownTurnCueStarted) return;
    ownTurnCue = active;
    ownTurnCueStarted = startedAt;
    invalidate();
  }

  public void setListener(SeatListener listener) { this.listener = listener; }
  void setPotArrivalListener(Runnable listener) { potArrivalListener = listener; }
  void setCardMotionListener(Runnable listener) { cardMotionListener = listener; }

  private Runnable ownBalanceListener;
  // Lower half of the own name label; null in preview or without a listener.
  private RectF ownBalanceBounds() {
    if (previewOnly || ownBalanceListener == null) return null;
    RectF ownName = getOwnNameAnchor();
    if (ownName != null) ownName.top = ownName.centerY();
    return ownName;
  }
  private boolean ownBalancePressed;
  void setOwnBalanceListener(Runnable listener) { ownBalanceListener = listener; }

  public void setActionReadyListener(Runnable ready) { actionReady = ready; }

  void setDarkSurface(boolean dark) {
    if (darkSurface == dark) return;
    darkSurface = dark;
    // The cached felt was painted for the previous surface tone and is rebuilt on the next draw.
    feltCache = null;
    invalidate();
  }

  /** Preview mode drops the seat listener and any running chip motion. */
  public void setPreviewOnly(boolean enabled) {
    previewOnly = enabled;
    // Every call clears preview seating, so setPreviewSeatListener has to follow
    // setPreviewOnly(true).
    previewSeatAllowed = false;
    if (enabled) {
      listener = null;
      chipMotion.clear();
    }
    invalidate();
  }

  /** Allows seat choice while in preview mode. */
  public void setPreviewSeatListener(SeatListener seatListener, boolean enabled) {
    // Seat choice in preview is only accepted once preview mode is on.
    if (!previewOnly) throw new IllegalStateException("Preview mode required");
    listener = seatListener;
    previewSeatAllowed = enabled && seatListener != null;
    invalidate();
  }

  /**
   * Seating needs a room, no pending seat, a listener and an empty blocked reason. Preview relies
   * only on the preview flag, and live play on the room's can.seat flag.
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
    // Only board cards that have a layout slot are counted.
    int boardCards = Math.min(layout.board.length, array(room, "board").length());
    for (int index = 0; index < boardCards; index++) obstacles.add(displayedBoardCard(index));
    // Fills revealedHands before it is read below.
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
    // Recomputes geometry for the current size so the own seat's cards match what is drawn.
    geometry(getWidth(), getHeight(), state.ownSeat);
    return seatLayout[state.ownSeat].cards;
  }

  List<TableLayout.Bounds> betControlObstacles() {
    List<TableLayout.Bounds> obstacles = new ArrayList<>();
    RectF ownName = getOwnNameAnchor();
    if (ownName == null || layout == null) return obstacles;
    obstacles.add(new TableLayout.Bounds(
      ownName.left, ownName.top, ownName.right, ownName.bottom + unit * 3));
    // Card areas grow by 12% of the width at each side and at the bottom, and by 13% of the height
    // at the top. For example, a 50 by 70 card grows by 6 at the sides and bottom and about 9 at
    // the top.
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

  public void setActionOverlay(boolean visible) {
    actionOverlay = visible;
    invalidate();
  }

  /** Hides the own hand cards; showing them again drops the choice geometry. */
  public void hideOwnCards(boolean hide) {
    if (ownCardsHidden == hide) return;
    ownCardsHidden = hide;
    // Dropping the stored choice bounds makes the next arrangeChoiceDiscards call store fresh
    // geometry.
    if (!hide) {
      choiceHand = null;
      choiceButtons = null;
      choiceDiscardSlots = null;
      choiceDiscardLayout = null;
    }
    invalidate();
  }

  private TableLayout.Bounds choiceHand, choiceButtons;
  private float choiceCardWidth, choiceCardHeight;
  private TableLayout.Bounds[][] choiceDiscardSlots;
  private TableLayout choiceDiscardLayout;
  private int choiceDiscardRounds;
  void arrangeChoiceDiscards(TableLayout.Bounds hand, TableLayout.Bounds buttons,
    float cardWidth, float cardHeight) {
    // sameBounds is false when either side is null, so the first call after a reset always stores
    // new geometry.
    if (sameBounds(hand, choiceHand) && sameBounds(buttons, choiceButtons)
      && cardWidth == choiceCardWidth && cardHeight == choiceCardHeight) {
      return;
    }
    choiceHand = hand;
    choiceButtons = buttons;
    choiceCardWidth = cardWidth;
    choiceCardHeight = cardHeight;
    // A null slot table makes the discard slots be rebuilt for the new geometry.
    choiceDiscardSlots = null;
    invalidate();
  }
  private static boolean sameBounds(TableLayout.Bounds a, TableLayout.Bounds b) {
    return a != null && b != null && a.left == b.left && a.top == b.top
      && a.right == b.right && a.bottom == b.bottom;
  }

  void setCardSqueezeEnabled(boolean enabled) {
    setCardSqueezeMode(enabled ? CardSqueeze.Mode.TOP : CardSqueeze.Mode.OFF);
  }
  void setCardSqueezeMode(CardSqueeze.Mode mode) {
    // Changing the mode drops any squeeze touch in progress.
    if (squeeze.mode() != mode) squeezeTouch = false;
    squeeze.setMode(mode, SystemClock.uptimeMillis());
    if (mode == CardSqueeze.Mode.OFF) squeezeTouchBounds.setEmpty();
    invalidate();
  }
  boolean isSqueezingCards() { return !previewOnly && squeeze.active(); }
  private void revealSqueezedCards() {
    squeeze.finish();
    squeezeTouchBounds.setEmpty();
    invalidate();
    // Posted, so the listener runs after the current drawing and touch handling finishes.
    if (actionReady != null) post(actionReady);
  }
  /**
   * Squeeze tracking is kept only in the betting or draw phase, and only for the own player who
   * has not folded, is not sitting out and is not leaving. Every other case clears it.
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
      // Only a complete private hand is squeezed, for example all cards of the variant rather than
      // a partial deal.
      if (cards.length() == SnapshotRules.variant(next).privateCards) {
        String[] keys = new String[cards.length()];
        for (int card = 0; card < keys.length; card++) {
          keys[card] = key(cards.optJSONObject(card));
        }
        squeeze.observe(next.optString("id"), meId, next.optLong("handNumber"), keys);
        return;
      }
      // Once the own player is found with the wrong card count, the search stops and the squeeze
      // is cleared.
      break;
    }
    squeeze.clear();
  }
  /**
   * Null in preview mode, and when meId is empty no player can match.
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
   * Must run before room is replaced, since it compares the current room with the next snapshot. A
   * different own player, room id or hand number resets every remembered face, the covered set and
   * the discard origins.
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
    discardedRows = privateDiscardHistory(next);
    if (nextOwn == null) return;
    // Initial cards, then each draw change, then current cards, so for a repeated key the latest
    // source wins in privateFaces.
    rememberFaces(array(nextOwn, "initialCards"));
    JSONArray changes = array(nextOwn, "drawChanges");
    for (int index = 0; index < changes.length(); index++) {
      rememberFaces(array(changes.optJSONObject(index), "cards"));
    }
    rememberFaces(array(nextOwn, "cards"));
  }
  private void rememberFaces(JSONArray cards) {
    for (int index = 0; index < cards.length(); index++) {
      JSONObject card = cards.optJSONObject(index);
      if (card != null && !key(card).isEmpty()) privateFaces.put(key(card), card);
    }
  }

  /**
   * Returns null unless the own player sits in seat 0 to 5. Geometry is refreshed only when the
   * view already has a size.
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
   * The seat index is mapped through visualSeats to find the drawn position.
   */
  RectF voiceAnchor(int syncedSeat, int index) {
    if (layout == null || syncedSeat < 0 || syncedSeat >= seatLayout.length
      || seatLayout[syncedSeat] == null) return null;
    TableLayout.Bounds bounds = layout.voiceButton(visualSeats[syncedSeat], index);
    return bounds == null ? null : rect(bounds);
  }

  /**
   * Control and format characters become spaces, and the text is cut to 160 characters. Each user
   * keeps one bubble, replaced by the newest, which expires 6 seconds later on the uptime clock.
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
    // Badge radius is the smaller of 8 units and 18% of the card width. For example, with unit 3
    // and width 100 this is min(24, 18) = 18.
    float radius = Math.min(unit * 8, bounds.width() * .18f);
    float cx = bounds.right - radius - unit * 3;
    float cy = bounds.top + radius + unit * 3;
    canvas.drawCircle(cx, cy, radius, paint);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(unit * 1.8f);
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setColor(0xffffffff);
    float elbowX = cx - .12f * radius;
    float elbowY = cy + .29f * radius;
    canvas.drawLine(cx - .42f * radius, cy, elbowX, elbowY, paint);
    canvas.drawLine(elbowX, elbowY, cx + .47f * radius, cy - radius * .35f, paint);
    // The paint is shared with all table drawing, so cap and style go back to their defaults.
    paint.setStrokeCap(Paint.Cap.BUTT);
    paint.setStyle(Paint.Style.FILL);
  }

}
