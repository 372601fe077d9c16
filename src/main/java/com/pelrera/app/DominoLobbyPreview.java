/*
 * Renders a read-only, scaled preview of a domino table from a lobby JSON payload, and exposes a
 * spoken summary of it. setTable clears all per-table state, parses seats, chains or longana arms,
 * the turn, stock and hands, maps server seats to screen positions through seatSlots, then
 * invalidates. onDraw lays out a fixed 480×250 virtual board, scaled and letterboxed to fit the
 * view. Inside it draws the surface, each seat's tray and tiles, the stock pile, and either the
 * played chain or the variant's name. seatAnchor uses the same mapping so callers can locate seats
 * in view pixels.
 */
package com.pelrera.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

final class DominoLobbyPreview extends View {
  private static final int BOARD_WIDTH = 480;
  private static final int BOARD_HEIGHT = 250;
  private static final float SEAT_Y = 36f;

  private final DominoBoardLayout boardLayout;
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

  private static final float SEAT_X = 54f;
  /**
   * opening is a tile key (first*10+second), or -1 when no board chain is shown.
   */
  private int opening = -1;
  private int maxPip = 9;
  /**
   * turn holds a screen position, not a server seat.
   */
  private int turn = -1;
  private int capacity = 4;
  private int stockCount = 0;
  private int mode = 9;
  private int handSize = 10;
  private DominoLongana.Arm[] longanaArms = new DominoLongana.Arm[4];
  /**
   * Maps server seat index to screen position: 0 bottom, 1 left rail, 2 top, 3 right rail.
   */
  private int[] seatSlots = { 0, 1, 2, 3 };
  private int[] head = new int[0];
  private int[] tail = new int[0];
  /**
   * These four arrays are indexed by screen position rather than seat.
   */
  private final String[] players = new String[4];
  private final boolean[] waiting = new boolean[4];
  private final int[] handCounts = new int[4];
  private final int[][] revealed = new int[4][];

  DominoLobbyPreview(Context context, boolean deviceRightToLeft) {
    super(context);
    boardLayout = new DominoBoardLayout(1f, deviceRightToLeft);
    boardLayout.resize(BOARD_WIDTH, BOARD_HEIGHT);
    paint.setTextAlign(Paint.Align.CENTER);
    setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
  }

  void setTable(JSONObject payload) {
    // Every per-table field is reset first, so any part of the payload that fails to parse simply
    // shows up as empty.
    Arrays.fill(players, null);
    Arrays.fill(waiting, false);
    Arrays.fill(handCounts, 0);
    Arrays.fill(revealed, null);
    opening = -1;
    turn = -1;
    stockCount = 0;
    head = tail = new int[0];
    longanaArms = new DominoLongana.Arm[4];
    String status = "Consultando mesa…";
    if (DominoLobby.valid(payload)) {
      capacity = DominoLobby.capacity(payload);
      maxPip = DominoLobby.maxPip(payload);
      mode = DominoLobby.mode(payload);
      handSize = DominoLobby.handSize(payload);
      // Number of tiles in a full set up to maxPip.
      int setSize = (maxPip + 1) * (maxPip + 2) / 2;
      int yourSeat = payload.optInt("yourSeat", -1);
      JSONArray roster = payload.optJSONArray("players");
      int parsedOpening = key(payload.optJSONObject("opening"), maxPip);
      int[] parsedHead = chain(payload.optJSONArray("head"), maxPip);
      int[] parsedTail = chain(payload.optJSONArray("tail"), maxPip);
      // Empty seats keep Long.MAX_VALUE, and negative join times are clamped to 0 before the seat
      // order is computed.
      long[] joinedAt = new long[capacity];
      Arrays.fill(joinedAt, Long.MAX_VALUE);
      if (roster != null) {
        for (int index = 0; index < roster.length(); index += 1) {
          JSONObject row = roster.optJSONObject(index);
          int seat = row == null ? -1 : row.optInt("seat", -1);
          if (seat >= 0 && seat < capacity) joinedAt[seat] = Math.max(0L, row.optLong("joinedAt"));
        }
      }
      seatSlots = NearbySeatPresentation.dominoSeats(capacity, yourSeat, joinedAt, mode == 11);
      if (mode == 11) {
        JSONArray parsedArms = payload.optJSONArray("arms");
        // Arms replace the board only when DominoLongana.parse accepts them, and the bound passed
        // is handSize * capacity - 1.
        DominoLongana.Arm[] arms = DominoLongana.parse(parsedArms, capacity, parsedOpening, handSize * capacity - 1);
        if (arms != null) {
          opening = parsedOpening;
          longanaArms = arms;
        }
      } else if (parsedOpening >= 0 && parsedHead != null && parsedTail != null && parsedHead.length + parsedTail.length < 40) {
        opening = parsedOpening;
        head = parsedHead;
        tail = parsedTail;
      }
      String phase = payload.optString("phase");
      if ("playing".equals(phase)) {
        int parsedTurn = payload.optInt("turn", -1);
        if (parsedTurn >= 0 && parsedTurn < capacity) turn = position(parsedTurn);
      }
      // When stockCount passes TableManagementPolicy.integer, it is capped at the full set size.
      // Otherwise a waiting table shows the whole set, for example 55 tiles at maxPip 9.
      if (TableManagementPolicy.integer(payload.opt("stockCount"), 0)) {
        stockCount = Math.min(setSize, payload.optInt("stockCount"));
      } else if ("waiting".equals(phase)) {
        stockCount = setSize;
      }
      JSONArray allHands = "finished".equals(phase) ? payload.optJSONArray("revealedHands") : null;
      if (roster != null) {
        // Only the first capacity roster rows are read. Hand counts are clamped to 0..handSize.
        for (int index = 0; index < Math.min(capacity, roster.length()); index += 1) {
          JSONObject row = roster.optJSONObject(index);
          int seat = row == null ? -1 : row.optInt("seat", -1);
          if (seat < 0 || seat >= capacity) continue;
          int position = position(seat);
          players[position] = row.optString("username", "Jugador");
          waiting[position] = row.optBoolean("waitingForNextRound");
          handCounts[position] = Math.max(0, Math.min(handSize(), row.optInt("tileCount")));
          if (allHands != null) {
            int[] hand = chain(allHands.optJSONArray(seat), maxPip);
            // A revealed hand is kept only when its length equals the tile count, because drawSeat
            // indexes it for each counted tile.
            if (hand != null && hand.length == handCounts[position]) revealed[position] = hand;
          }
        }
      }
      status = "finished".equals(phase) ? "Mano terminada" :
        "playing".equals(phase) ? "En juego" : "Esperando jugadores";
    }
    int waitingCount = 0;
    for (boolean item : waiting) if (item) waitingCount += 1;
    // boardCount includes the opening tile, so an opening with 2 head and 3 tail tiles reads as 6.
    String boardSummary = opening < 0 ? "" : ". " + boardCount() + " fichas jugadas";
    int pool = stockCount;
    setContentDescription("Vista pública de la mesa de dominó. " + status + boardSummary +
      (pool == 0 ? "" : ". " + pool + " fichas en el pozo") +
      (waitingCount == 0 ? "" : ". " + waitingCount + (waitingCount == 1 ? " jugador espera" : " jugadores esperan") + " la próxima mano"));
    invalidate();
  }

  void unavailable() {
    setTable(null);
    setContentDescription("Vista previa no disponible");
  }

  // Encodes a tile as first * 10 + second, or -1 when invalid.
  private static int key(JSONObject payload, int maxPip) {
    if (payload == null ||
      !TableManagementPolicy.integer(payload.opt("first"), 0) ||
      !TableManagementPolicy.integer(payload.opt("second"), 0)) {
      return -1;
    }
    int first = payload.optInt("first", -1);
    int second = payload.optInt("second", -1);
    return first < 0 || first > maxPip || second < 0 || second > maxPip ?
      -1 : first * 10 + second;
  }

  private static int[] chain(JSONArray value, int maxPip) {
    // Returns null when the array is missing, holds 40 or more entries, or contains any invalid
    // tile. An empty array gives an empty result.
    if (value == null || value.length() >= 40) return null;
    int length = value.length();
    int[] keys = new int[length];
    for (int index = 0; index < length; index += 1) {
      keys[index] = key(value.optJSONObject(index), maxPip);
      if (keys[index] < 0) return null;
    }
    return keys;
  }

  private int position(int seat) {
    return seatSlots[seat];
  }

  private int handSize() {
    return handSize;
  }

  private int boardCount() {
    int count = head.length + 1 + tail.length;
    for (DominoLongana.Arm arm : longanaArms) if (arm != null) count += arm.tiles.length;
    return count;
  }

  private static float scale(int width, int height) {
    // Takes the smaller axis ratio so the whole board fits, for example a 960×400 view gives
    // min(2, 1.6) = 1.6.
    return Math.min(width / (float) BOARD_WIDTH, height / (float) BOARD_HEIGHT);
  }

  static int heightForWidth(int width) {
    // The factor is 250/480, the board's aspect ratio, so width 960 gives 500.
    return Math.round(width * 0.5208333f);
  }

  PointF seatAnchor(int seat, int width, int height) {
    float ratio = scale(width, height);
    PointF point = seatCenter(position(seat));
    // Applies the same centering offset and scale as onDraw. In a 960×500 view the ratio is 2, so
    // position 0 at (240, 214) maps to (480, 428).
    point.set((width - BOARD_WIDTH * ratio) / 2f + point.x * ratio,
      (height - BOARD_HEIGHT * ratio) / 2f + point.y * ratio);
    return point;
  }

  private static PointF seatCenter(int position) {
    float x = position == 1 ? SEAT_X : position == 3 ? BOARD_WIDTH - SEAT_X : BOARD_WIDTH / 2f;
    float y = position == 0 ? BOARD_HEIGHT - 36f : position == 2 ? SEAT_Y : BOARD_HEIGHT / 2f;
    return new PointF(x, y);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    int width = getWidth();
    int height = getHeight();
    float ratio = scale(width, height);
    // The ratio is 0 until the view has a non-zero width and height.
    if (ratio <= 0f) return;
    int save = canvas.save();
    canvas.translate((width - BOARD_WIDTH * ratio) / 2f, (height - BOARD_HEIGHT * ratio) / 2f);
    canvas.scale(ratio, ratio);
    boardLayout.drawSurface(canvas, paint);
    for (int seat = 0; seat < capacity; seat += 1) drawSeat(canvas, position(seat));
    DominoTileFlow.Rect stock = boardLayout.stockArea();
    // Stock tiles are drawn face down by passing key -1.
    for (int index = 0; index < stockCount; index += 1) {
      drawTile(canvas, DominoTileFlow.stock(index, index, stockCount, stock), -1);
    }
    // Two-player tables inset the chain area less, since with four seats the side rails take the
    // horizontal space.
    float tableRadius = capacity == 2 ? 36f : 120f;
    RectF board = new RectF(tableRadius, 74f, BOARD_WIDTH - tableRadius, BOARD_HEIGHT - 74f);
    if (opening >= 0) {
      DominoChainMotion.Layout layout = mode == 11 ?
        DominoChainMotion.armLayout(DominoLongana.layout(opening, longanaArms, this::position,
          -1, -1, board.left, board.top, board.right, board.bottom, 28f)) :
        DominoChainMotion.layout(opening, head, tail, -1, -1,
          board.left, board.top, board.right, board.bottom, 28f);
      if (layout != null) {
        for (DominoChainMotion.Pose pose : layout.positions) {
          DominoPreview.Tile tile = new DominoPreview.Tile(pose.key / 10, pose.key % 10);
          DominoPreview.drawTile(canvas, paint, pose.x, pose.y, pose.width, pose.height,
            pose.angle, tile, 0, false);
        }
      }
    } else {
      drawCentered(canvas, DominoVariant.name(mode), board.centerX(), board.centerY(), 18f, 0x8ed8f4e2);
    }
    canvas.restoreToCount(save);
  }

  private void drawSeat(Canvas canvas, int position) {
    boolean rail = sideSeat(position);
    PointF center = seatCenter(position);
    // Top and bottom trays are nudged 8 units toward the board center.
    if (!rail) center.y += position == 0 ? -8f : 8f;
    float spacing = rail ? 13f : 18f;
    float cardWidth = rail ? 11f : 15f;
    float cardHeight = cardWidth * 1.8f;
    // The tray is sized for a full hand, not the current count. At handSize 10 a bottom tray has
    // half-width 9*18/2 + 7.5 + 4 = 92.5.
    float along = (handSize() - 1) * spacing / 2f + cardWidth / 2f + 4f;
    float across = cardHeight / 2f + 4f;
    float halfX = rail ? across : along;
    float halfY = rail ? along : across;
    paint.setColor(0x79493222);
    canvas.drawRoundRect(center.x - halfX, center.y - halfY, center.x + halfX, center.y + halfY, 5f, 5f, paint);
    paint.setColor(0x969d7341);
    if (rail) {
      // The 3-unit accent strip runs along the tray edge facing the board center.
      float inner = position == 1 ? center.x + halfX - 3f : center.x - halfX;
      canvas.drawRoundRect(inner, center.y - halfY, inner + 3f, center.y + halfY, 2f, 2f, paint);
    } else {
      float inner = position == 2 ? center.y + halfY - 3f : center.y - halfY;
      canvas.drawRoundRect(center.x - halfX, inner, center.x + halfX, inner + 3f, 2f, 2f, paint);
    }
    int count = handCounts[position];
    for (int index = 0; index < count; index += 1) {
      // Tiles are centered on the tray, so 3 tiles sit at offsets -spacing, 0 and +spacing.
      float offset = (index - (count - 1) / 2f) * spacing;
      DominoTileFlow.Pose pose = new DominoTileFlow.Pose(index,
        center.x + (rail ? 0f : offset), center.y + (rail ? offset : 0f),
        cardWidth, cardHeight, rail ? 90f : 0f, -1);
      int[] values = revealed[position];
      drawTile(canvas, pose, values == null ? -1 : values[index]);
    }
    if (players[position] == null) return;
    // Rail labels sit above the tray. Top and bottom labels sit 17 units outside the seat line.
    float y = rail ? center.y - halfY - 10f : position == 2 ? SEAT_Y - 17f : BOARD_HEIGHT - SEAT_Y + 17f;
    String countText = " · " + count;
    String label;
    float textSize;
    if (rail) {
      textSize = 12f;
      paint.setTextSize(textSize);
      paint.setTypeface(Typeface.DEFAULT_BOLD);
      // The name is ellipsized so that name plus the " · count" suffix fits 85 units on rails or
      // 202 units elsewhere.
      label = TextUtils.ellipsize(players[position], new TextPaint(paint),
        85f - paint.measureText(countText), TextUtils.TruncateAt.END) + countText;
    } else {
      textSize = 14f;
      paint.setTextSize(textSize);
      paint.setTypeface(Typeface.DEFAULT_BOLD);
      label = TextUtils.ellipsize(players[position], new TextPaint(paint),
        202f - paint.measureText(countText), TextUtils.TruncateAt.END) + countText;
    }
    float badgeHalfWidth = paint.measureText(label) / 2f + 4f;
    // Clamps the label center so the whole badge stays inside the felt.
    float safeX = Math.max(boardLayout.felt.left + badgeHalfWidth,
      Math.min(center.x, boardLayout.felt.right - badgeHalfWidth));
    if (position == turn) {
      paint.setColor(0xff367655);
      canvas.drawRoundRect(safeX - badgeHalfWidth, y - 8f, safeX + badgeHalfWidth, y + 8f, 7f, 7f, paint);
    }
    drawCentered(canvas, label, safeX, y, textSize,
      position != turn && !waiting[position] ? 0xfff4fff7 : 0xfff3c36e);
  }

  private void drawTile(Canvas canvas, DominoTileFlow.Pose pose, int key) {
    // A negative key draws a face-down tile with no pips.
    DominoPreview.Tile tile = key < 0 ? null : new DominoPreview.Tile(key / 10, key % 10);
    DominoPreview.drawTile(canvas, paint, pose.x, pose.y, pose.width, pose.height,
      pose.angle, tile, 0, key < 0);
  }

  private void drawCentered(Canvas canvas, String text, float x, float y, float size, int color) {
    paint.setColor(color);
    paint.setTextSize(size);
    paint.setTypeface(Typeface.DEFAULT_BOLD);
    // Shifts the baseline by half of ascent plus descent, so the text is vertically centered on y.
    canvas.drawText(text, x, y - (paint.ascent() + paint.descent()) / 2f, paint);
  }

  private static boolean sideSeat(int position) {
    return position == 1 || position == 3;
  }
}
