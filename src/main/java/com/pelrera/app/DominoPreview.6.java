package com.pelrera.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class DominoPreview {
  static final class Tile {
    final int first, second;
    boolean rackFlipped;

    Tile(int a, int b) {
      first = a;
      second = b;
    }

    boolean isDouble() {
      return first == second;
    }

    boolean has(int end) {
      return first == end || second == end;
    }

    /**
     * If end is not on the tile, first is returned. A double returns the same value.
     */
    int other(int end) {
      return first == end ? second : first;
    }

    int pips() {
      return first + second;
    }
  }

  private static final class RemotePlacement {
    final Tile link;
    final MovingTile tile;
    final ValueAnimator motion;

    RemotePlacement(Tile link, MovingTile tile, ValueAnimator motion) {
      this.link = link;
      this.tile = tile;
      this.motion = motion;
    }
  }

  private static final class Landing {
    final float x, y, width, height, angle;

    Landing(float x, float y, float width, float height, float angle) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
      this.angle = angle;
    }
  }

  private static final class Gesture {
    final float x, y;
    final boolean leftHand, holding;
    final long began;

    Gesture(float x, float y, boolean leftHand, boolean holding, long began) {
      this.x = x;
      this.y = y;
      this.leftHand = leftHand;
      this.holding = holding;
      this.began = began;
    }
  }

  private static final long NEXT_HAND_DEADLINE_SLACK_MS = 3_000L;

  private final DominoResultPanel resultPanel;
  private final DominoSound sound;
  private final Board board;
  private final MotionLayer motionLayer;
  private final Round round = new Round();
  private final int[] publicHandCounts = new int[4];
  private final boolean[] withdrawnSeats = new boolean[4];
  private final Gesture[] remoteGestures = new Gesture[4];
  private final Map<String, Boolean> microphones = new HashMap<>();
  private final Set<String> mutedOccupancies = new HashSet<>();
  private final ArrayList<RemotePlacement> remotePlacements = new ArrayList<>();
  private MovingTile moving;
  private boolean finishReveal;
  private final Remote remote;
  private boolean remoteListening;
  private boolean closed;
  private long revealAt;
  private long nextHandDeadline;
  private int remoteSeat = -1;
  private int roundParticipants;
  private int liveSeatCount;
  private int readyForNextRound;
  private int minimumPlayers = 4;
  private int capacity = 4;
  private boolean remoteWaiting = true;
  private String remoteResult;
  private long remoteStake;
  private int remoteWinningSeats;
  private JSONObject shownRecap;
  private JSONArray shownRecapPlayers;
  private long shownRecapFee;
  private List<List<Tile>> finishedHands = Collections.emptyList();
  private PotFlight potFlight;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable resultTick = this::paintResultTime;

  private void paintResult(
      JSONObject recap, JSONArray players, long fee) {
    shownRecap = recap;
    shownRecapPlayers = players;
    shownRecapFee = fee;
    resultPanel.result(remoteResult == null ? "Mano finalizada" : remoteResult);
    JSONArray rows = recap == null ? null : recap.optJSONArray("recap");
    JSONArray pips = recap == null ? null : recap.optJSONArray("seatPips");
    Object passFee = recap == null ? null : recap.opt("passFee");
    // A passFee in the recap that TableManagementPolicy.integer accepts replaces the fee argument.
    long paidFee = TableManagementPolicy.integer(passFee, 0L)
        ? ((Number) passFee).longValue() : fee;
    boolean paidHand = paidFee > 0L;
    int withdrawn = recap == null
        ? 0 : DominoWinners.participants(recap.optJSONArray("withdrawnSeats"), capacity);
    // List.sort is stable, so winners and non-winners each keep their visual seat order.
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
      // A seat outside roundParticipants has no recap row and is shown only when the live players
      // list still has it.
      if (waiting && live == null) continue;
      String name = waiting ? live.optString("username", seatName(seat)) : resultPlayerName(player);
      boolean revealed = !waiting && !finishedHands.isEmpty();
      // finishedHands is indexed by visual seat, while recap rows and bitmasks use the art seat.
      List<Tile> encoded = revealed ? finishedHands.get(seat) : Collections.emptyList();
      int points = waiting ? -1 : resultPoints(pips, player, encoded, revealed);
      String tag = waiting ? "En espera para la siguiente mano"
          : (withdrawn & (1 << player)) != 0 ? "Retirado" : "";
      String passLine = row == null || !paidHand || !TableManagementPolicy.integer(
              row.opt("passNet"), -9007199254740991L)
          ? "" : "Por pases " + signedRecapChips(row.optLong("passNet"));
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
   * Server pips win when they are an integer that fits in an int. Otherwise revealed tiles are
   * summed, for example [6|4] and [2|0] give 12. -1 means the count is unknown.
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

  private static String signedRecapChips(long amount) {
    // Negative amounts use the Unicode minus sign, not a hyphen.
    String sign = amount > 0L ? "+" : amount < 0L ? "−" : "";
    return sign + DominoLobby.chips(Math.abs(amount));
  }

  private static JSONObject seatRow(JSONArray rows, int seat) {
    if (rows == null) return null;
    for (int index = 0; index < rows.length(); index++) {
      JSONObject row = rows.optJSONObject(index);
      // Rows without a seat read as -1 and never match. The first matching row wins.
      if (row != null && row.optInt("seat", -1) == seat) return row;
    }
    return null;
  }

  private void hideResult() {
    shownRecap = null;
    shownRecapPlayers = null;
    handler.removeCallbacks(resultTick);
    resultPanel.setVisibility(android.view.View.GONE);
    // A zero deadline makes summaryVisibleAt ignore the deadline at the next reveal.
    nextHandDeadline = 0L;
  }

  /**
   * Dropping any pending tick first keeps at most one resultTick queued, since both this method
   * and outside callers schedule it.
   */
  private void paintResultTime() {
    handler.removeCallbacks(resultTick);
    if (closed || !finishReveal) return;
    int longestHand = 0;
    for (List<Tile> hidden : finishedHands) longestHand = Math.max(longestHand, hidden.size());
    // The reveal runs 220 ms plus 20 ms for each tile after the first, so 7 tiles take 340 ms. It
    // takes no time when animators are off.
    long revealDuration = longestHand == 0 || !ValueAnimator.areAnimatorsEnabled()
        ? 0L : 220L + (longestHand - 1L) * 20L;
    long visibleAt = revealAt + revealDuration;
    if (potFlight != null && ValueAnimator.areAnimatorsEnabled()) {
      visibleAt = Math.max(visibleAt, potFlight.end());
    }
    // The handler delay is measured in uptime, while the countdown text uses realtime to match the
    // deadline.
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
   * Picks the earlier of the sequenced reveal time and a point 3 s before the next-hand deadline.
   * The deadline is on the elapsedRealtime clock, so it is turned into an uptime value first. For
   * example, with deadline 20000, realtimeNow 10000, uptimeNow 5000 and sequenced 9000,
   * normalReveal is 5000 + 7000 = 12000 and 9000 wins. A deadline already under 3 s away gives
   * uptimeNow, so the panel shows at once.
   */
  static long summaryVisibleAt(
      long sequencedVisibleAt,
      long deadlineRealtime,
      long uptimeNow,
      long realtimeNow) {
    // A deadline of zero or less means none is set, so only the animation sequence decides.
    if (deadlineRealtime <= 0L) return sequencedVisibleAt;
    long normalReveal = uptimeNow + Math.max(
        0L, deadlineRealtime - realtimeNow - NEXT_HAND_DEADLINE_SLACK_MS);
    return Math.min(sequencedVisibleAt, normalReveal);
  }

  private String settlementText(JSONObject settlement) {
    // This only applies to a seated player with a positive stake. A cancelled pool or a payout of
    // zero or less adds nothing.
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

  private String describeRemoteResult(JSONObject result, boolean tied) {
    if (result == null) return "Mano finalizada";
    String reason = result.optString("reason");
    JSONArray withdrawn = result.optJSONArray("withdrawnSeats");
    // A payout to participants after withdrawals takes priority over every other reason, including
    // abandonment.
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
    // A tie suppresses the team result. Seats of the same parity share a team, so remoteSeat % 2
    // is the player's team.
    if (!tied && winnerTeam >= 0) {
      if (remoteSeat < 0) return "Ganó la pareja marcada";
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
   * Returns the instance already held by the round for the same tile key, or null when the tile is
   * not on the board.
   */
  private Tile confirmedRequestTile(Tile selected) {
    int key = tileKey(selected);
    if (round.opening != null && tileKey(round.opening) == key) return round.opening;
    for (Tile tile : round.head) if (tileKey(tile) == key) return tile;
    for (Tile tile : round.tail) if (tileKey(tile) == key) return tile;
    return null;
  }

  private void resolvePreviewPlacement(
      Tile link, MovingTile tile, ValueAnimator motion, Landing landing) {
    if (landing != null) tile.destination = landing;
    // A motion that has not started is not tracked, but its destination is still updated.
    if (!motion.isStarted()) return;
    trackRemotePlacement(link, tile, motion, false);
  }

  private boolean confirmedRemotePlay(JSONObject message, int seat, MovingTile reserved,
      ValueAnimator reservedMotion, Gesture grip, boolean energetic) {
    return confirmedRemotePlay(message, seat, reserved, reservedMotion, grip, energetic, 0L);
  }

  private boolean confirmedRemotePlay(JSONObject message, int seat, MovingTile reserved,
      ValueAnimator reservedMotion, Gesture grip, boolean energetic, long landingDelay) {
    Tile wire = wireTile(message);
    int end = round.longana
        ? DominoLongana.target(message, capacity) : message.optInt("end", -1);
    // Longana accepts target ends 0 to 4, the line game only 0 (head) or 1 (tail). Nothing can be
    // placed before the opening tile exists.
    if (wire == null || end < 0 || end > (round.longana ? 4 : 1) || round.opening == null) {
      return false;
    }
    // In longana the wire tile itself is the link. Otherwise it must be the opening or a tile
    // already on the chosen end.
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
    // The reserved preview is reused only when both its end and its tile match the confirmed play.
    boolean previewed = reserved != null && reserved.requestedEnd == end
        && tileKey(reserved.tile) == tileKey(wire);
    if (previewed && reservedMotion != null) {
      resolvePreviewPlacement(link, reserved, reservedMotion, landing);
      return true;
    }
    MovingTile tile = previewed ? reserved : fromSeat(wire, seat);
    if (grip != null && !previewed) {
      PointF point = board.gesturePoint(grip, seat);
      long heldFor = Math.max(0L, SystemClock.uptimeMillis() - grip.began);
      // The grip lifts after 95 ms of holding. The easing argument reaches 1 at 137 ms held.
      float eased = smooth((heldFor - 95L) / 42f);
      tile.x = mix(tile.originX, point.x, eased);
      tile.y = mix(tile.originY, point.y, eased);
      tile.lifted = heldFor >= 95L;
      tile.gripAt = grip.began;
      tile.grip = gripAmount(heldFor);
    }
    tile.leftHand = message.has("leftHand")
        ? message.optBoolean("leftHand") : grip != null && grip.leftHand;
    tile.energetic = energetic;
    ValueAnimator motion = animation(tile, landing, true);
    trackRemotePlacement(link, tile, motion, true);
    // The start delay has to be set before start() to take effect.
    if (landingDelay > 0L) motion.setStartDelay(landingDelay);
    motion.start();
    // Returns true only when the reserved preview tile was used. A freshly thrown tile and a
    // rejected play both return false.
    return previewed;
  }

  private void trackRemotePlacement(
      Tile link, MovingTile tile, ValueAnimator motion, boolean playSound) {
    RemotePlacement active = new RemotePlacement(link, tile, motion);
    remotePlacements.add(active);
    motion.addListener(new AnimatorListenerAdapter() {
      @Override public void onAnimationEnd(Animator animation) {
        // onAnimationEnd also fires after a cancel. Removing the entry beforehand is what
        // suppresses the sound and refresh, and a false remove means someone else already handled
        // it.
        if (!remotePlacements.remove(active) || closed) return;
        if (playSound && audible()) sound.placeTile();
        refresh();
      }
    });
  }

  void applyRemoteGestures(JSONArray gestures) {
    if (remote == null || closed) return;
    Gesture[] previous = remoteGestures.clone();
    Arrays.fill(remoteGestures, null);
    if (gestures != null) {
      for (int index = 0; index < Math.min(4, gestures.length()); index++) {
        JSONObject gesture = gestures.optJSONObject(index);
        int artSeat = relativeSeat(wireSeat(gesture, "seat"));
        // Art seat 0 is the local player and is skipped, as are negative seats and withdrawn
        // seats.
        if (artSeat <= 0 || gesture == null || withdrawnSeats[artSeat]) continue;
        // The -1 defaults make missing coordinates fail the 0 to 1 range check. NaN and infinities
        // fail isFinite.
        double x = gesture.optDouble("x", -1);
        double y = gesture.optDouble("y", -1);
        if (!Double.isFinite(x) || !Double.isFinite(y)
            || x < 0 || x > 1 || y < 0 || y > 1) continue;
        Gesture oldGrip = previous[artSeat];
        boolean holding = gesture.optBoolean("holding");
        // A continuous hold keeps its start time. A new hold is backdated 95 ms so it counts as
        // lifted at once.
        long began = oldGrip != null && oldGrip.holding && holding
            ? oldGrip.began : SystemClock.uptimeMillis() - 95L;
        remoteGestures[artSeat] = new Gesture((float) x, (float) y,
            gesture.optBoolean("leftHand"), holding, began);
      }
    }
    // The board repaints only when a seat's hold state or hand changes, and at most once. The
    // motion layer always repaints.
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

  private Gesture activeRemoteGrip(int artSeat) {
    if (round.finished || remoteWaiting || flowBusy()) return null;
    // No grip is drawn for an empty hand or while a tile from that seat is already moving.
    if (publicHandCounts[artSeat] == 0) return null;
    if (moving != null && moving.player == artSeat) return null;
    for (RemotePlacement placement : remotePlacements) {
      if (placement.tile.player == artSeat) return null;
    }
    Gesture gesture = remoteGestures[artSeat];
    return gesture != null && gesture.holding ? gesture : null;
  }

  /**
   * The tile is picked a quarter of the way in from one end. For example, 7 tiles give index 1 or
   * 5, chosen by hand and by side of the table.
   */
  private int remoteRackIndex(int artSeat, int rackCount, boolean leftHand) {
    int front = rackCount / 4;
    boolean near = shownSeat(artSeat) < 2;
    return leftHand == near ? front : rackCount - 1 - front;
  }

  private void sendRemoteGesture(MovingTile tile, boolean holding) {
    if (remote == null || remoteSeat < 0 || !tile.canThrow || tile.sorting) return;
    // A zero-sized board would make the normalized coordinates non-finite.
    if (board.getWidth() == 0 || board.getHeight() == 0) return;
    long now = SystemClock.uptimeMillis();
    // While holding, sends are limited to one per 48 ms. A release is sent only after a hold was
    // sent.
    if (holding && tile.gestureSent && now - tile.lastGestureAt < 48L) return;
    if (!holding && !tile.gestureSent) return;
    tile.gestureSent = holding;
    tile.lastGestureAt = now;
    float x = Math.max(0f, Math.min(1f, tile.x / board.getWidth()));
    float y = Math.max(0f, Math.min(1f, tile.y / board.getHeight()));
    remote.gesture(remoteSeat, tile.leftHand, x, y, holding);
  }

  void setVoiceActivity(JSONArray rows, boolean listening, Set<String> mutedPlayers) {
    if (remote == null || closed) return;
    remoteListening = listening;
    microphones.clear();
    mutedOccupancies.clear();
    if (mutedPlayers != null) mutedOccupancies.addAll(mutedPlayers);
    if (rows != null) {
      // At most four rows are read. mic and speaking must be the JSON boolean true, and rows with
      // an empty occupancy id are ignored.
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

}
