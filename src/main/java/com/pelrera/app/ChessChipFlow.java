/*
 * Works out which chip movements to show between the white seat, black seat, pot and commission
 * when a chess room's state changes. movements compares the previous and current room JSON. A
 * first state yields only the viewer's own confirmed entry stake. A playing-to-finished change of
 * the same match yields the settlement payouts and fee. Seat changes into waiting or playing yield
 * stakes moving between seats and the pot. pot gives what the pot holds now. Settlement figures
 * are used only when they balance against twice the stake.
 */
package com.pelrera.app;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class ChessChipFlow {
  // Movement endpoints: 0 = white, 1 = black, 2 = pot, 3 = commission destination.
  static final int WHITE = 0;
  static final int BLACK = 1;
  static final int POT = 2;
  static final int COMMISSION = 3;
  private static final BigDecimal ZERO = BigDecimal.ZERO;
  /**
   * decimal rejects any amount above this bound.
   */
  private static final BigDecimal MAX_OPERATING_AMOUNT = BigDecimal.valueOf(9_007_199_254_740_991L);

  /**
   * amount is the settled value; visualAmount is what is drawn. They are equal for the
   * three-argument constructor, and visualAmount can be null in settlement.
   */
  static final class Movement {
    final BigDecimal visualAmount;
    final int from;
    final int to;
    final BigDecimal amount;

    Movement(int from, int to, BigDecimal amount) {
      this(from, to, amount, amount);
    }

    Movement(int from, int to, BigDecimal amount, BigDecimal visualAmount) {
      this.visualAmount = visualAmount;
      this.from = from;
      this.to = to;
      this.amount = amount;
    }
  }

  /**
   * Any other value gives -1, and add drops movements with a negative endpoint.
   */
  static int side(String color) {
    if ("w".equals(color)) return WHITE;
    if ("b".equals(color)) return BLACK;
    return -1;
  }

  static BigDecimal pot(JSONObject state) {
    if (state == null) return ZERO;
    String phase = state.optString("phase");
    BigDecimal stake = stake(state);
    // Example with stake 50: playing gives 100; waiting with one seated player gives 50; waiting
    // with both seats empty, or any other phase, gives 0.
    if ("playing".equals(phase)) return stake.add(stake);
    if (!"waiting".equals(phase)) return ZERO;
    return seat(state, WHITE) == null && seat(state, BLACK) == null ? ZERO : stake;
  }

  static List<Movement> movements(JSONObject previous, JSONObject current, JSONObject proof) {
    ArrayList<Movement> movements = new ArrayList<>(3);
    if (current == null) return movements;
    boolean proven = isConfirmedEntry(proof, current);
    if (previous == null) {
      // With no previous state, only the viewer's own confirmed entry moves chips; a missing
      // colour gives -1 and add drops it.
      if (proven) add(movements, side(current.optString("yourColor")), POT, stake(current));
      return movements;
    }
    // Only a newer version of the same room produces movements.
    if (!previous.optString("id").equals(current.optString("id"))
        || current.optLong("version") <= previous.optLong("version")) return movements;
    String before = previous.optString("phase");
    String after = current.optString("phase");
    if ("playing".equals(before) && "finished".equals(after) && sameMatch(previous, current)
        && current.optJSONObject("result") != null) return settlement(current, movements);
    // Seats are compared only on a change from waiting or finished into waiting or playing.
    if (!("waiting".equals(after) || "playing".equals(after))
        || !("waiting".equals(before) || "finished".equals(before))) return movements;
    for (int color = WHITE; color <= BLACK; color++) {
      // Coming from finished, old seats are ignored, so every seated player in the new state is
      // counted as a new stake.
      JSONObject oldSeat = "waiting".equals(before) ? seat(previous, color) : null;
      JSONObject newSeat = seat(current, color);
      if (sameSeat(oldSeat, newSeat)) continue;
      // A player who leaves while the room is still waiting gets the stake back from the pot; a
      // change into playing refunds nothing.
      if (oldSeat != null && "waiting".equals(after)) add(movements, POT, color, stake(previous));
      if (newSeat != null) add(movements, color, POT, stake(current));
    }
    return movements;
  }

  private static List<Movement> settlement(JSONObject state, List<Movement> movements) {
    JSONObject payout = state.optJSONObject("settlement");
    if (payout == null || payout.optJSONObject("payouts") == null) return movements;
    JSONObject payouts = payout.optJSONObject("payouts");
    BigDecimal pot = decimal(payout.opt("pot"));
    BigDecimal fee = decimal(payout.opt("fee"));
    BigDecimal white = decimal(payouts.opt("w"));
    BigDecimal black = decimal(payouts.opt("b"));
    BigDecimal stake = stake(state);
    // Example: stake 50, pot 100, white 95, black 0 and fee 5 pass; a pot of 90 or payouts summing
    // to 99 add nothing.
    if (pot == null || fee == null || white == null || black == null
        || pot.compareTo(stake.add(stake)) != 0 || white.add(black).add(fee).compareTo(pot) != 0)
      return movements;
    JSONObject result = state.optJSONObject("result");
    String winner = result != null && result.has("winnerColor")
        ? (result.isNull("winnerColor") ? "draw" : result.optString("winnerColor")) : "";
    BigDecimal whiteVisual = GrossFlightAmounts.chess(pot, stake, white, black, WHITE, winner);
    BigDecimal blackVisual = GrossFlightAmounts.chess(pot, stake, white, black, BLACK, winner);
    // A side is kept if either its real or its visual amount is positive, so a side paid nothing
    // can still be drawn receiving chips.
    if (white.signum() > 0 || whiteVisual != null && whiteVisual.signum() > 0)
      movements.add(new Movement(POT, WHITE, white, whiteVisual));
    if (black.signum() > 0 || blackVisual != null && blackVisual.signum() > 0)
      movements.add(new Movement(POT, BLACK, black, blackVisual));
    add(movements, POT, COMMISSION, fee);
    return movements;
  }

  private static boolean isConfirmedEntry(JSONObject proof, JSONObject current) {
    // The proof must name the viewer's colour and match the current room id and version exactly.
    if (proof == null || side(current.optString("yourColor")) < 0) return false;
    if (!current.optString("id").equals(proof.optString("roomId"))
        || proof.optLong("version") != current.optLong("version")) return false;
    String action = proof.optString("action");
    // Only a join or search confirmed at this exact version counts as an entry.
    return "join".equals(action) || "search".equals(action);
  }

  // A finished state settles the previous match only if its match id and stake are unchanged.
  private static boolean sameMatch(JSONObject previous, JSONObject current) {
    String previousMatch = previous.optString("matchId", "");
    return ClubProfilePolicy.uuid(previousMatch)
        && previousMatch.equals(current.optString("matchId"))
        && stake(previous).compareTo(stake(current)) == 0;
  }

  private static JSONObject seat(JSONObject state, int side) {
    // Returns the first player holding that colour, or null when there is none or no players
    // array.
    JSONArray players = state.optJSONArray("players");
    if (players == null) return null;
    for (int index = 0; index < players.length(); index++) {
      JSONObject player = players.optJSONObject(index);
      if (player != null && side(player.optString("color")) == side) return player;
    }
    return null;
  }

  // A matching occupancy ID means the same person still holds the seat in a later version.
  private static boolean sameSeat(JSONObject before, JSONObject after) {
    // Two empty seats count as the same; one empty and one filled count as a change.
    if (before == null || after == null) return before == after;
    String oldOccupancy = before.optString("seatOccupancyId");
    String newOccupancy = after.optString("seatOccupancyId");
    if (ClubProfilePolicy.uuid(oldOccupancy) && ClubProfilePolicy.uuid(newOccupancy))
      return oldOccupancy.equals(newOccupancy);
    // Without valid occupancy IDs, the display name decides.
    return before.optString("name").equals(after.optString("name"));
  }

  private static void add(List<Movement> movements, int from, int to, BigDecimal amount) {
    if (from >= 0 && to >= 0 && amount.signum() > 0) movements.add(new Movement(from, to, amount));
  }

  private static BigDecimal stake(JSONObject state) {
    long raw = state.optLong("stake");
    // A missing, zero or negative stake counts as zero, so add drops its movements.
    return raw > 0 ? BigDecimal.valueOf(raw) : ZERO;
  }

  // Solo se acepta texto decimal simple dentro del rango operativo.
  private static BigDecimal decimal(Object value) {
    // Numbers are matched by their text, so a Double 12.5 passes but 1.0E7, negative values and
    // ".5" fail the pattern and give null.
    if (!(value instanceof String) && !(value instanceof Number)) return null;
    String text = value.toString();
    if (!text.matches("[0-9]{1,16}(?:\\.[0-9]{1,12})?")) return null;
    BigDecimal parsed = new BigDecimal(text);
    return parsed.compareTo(MAX_OPERATING_AMOUNT) <= 0 ? parsed : null;
  }
}
