package com.pelrera.app;

import java.math.BigDecimal;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Exact decimal checks for settlement amounts; invalid fields yield -1 or null.
 */
final class GrossFlightAmounts {
	/**
	 * This is 2^53 - 1, the largest integer a JSON double holds exactly, and every amount and sum
	 * is capped to it.
	 */
	private static final BigDecimal MAX = BigDecimal.valueOf(9007199254740991L);

	/** Exact gross amount when it is at least the stake, otherwise -1. */
	static long award(JSONObject result, long stake) {
		BigDecimal amount = result == null ? null : decimal(result.opt("grossAmount"));
		if(amount == null || stake < 0 || amount.compareTo(BigDecimal.valueOf(stake)) < 0) return -1;
		// Only whole amounts pass: "12.00" gives 12 and "12.5" gives -1.
		try { return amount.longValueExact(); } catch(ArithmeticException e) { return -1; }
	}
	static long cardAward(JSONObject winner) {
		if(winner == null || !SnapshotRules.integer(winner.opt("amount"), 0)) return -1;
		return award(winner, winner.optLong("amount"));
	}
	/** Sum of winner awards and refunds, or -1 when any row is invalid. */
	static long cardPot(JSONObject result) {
		if(result == null) return -1;
		JSONArray winners = result.optJSONArray("winners");
		JSONArray refunds = result.optJSONArray("refunds");
		if(winners == null || winners.length() == 0 || refunds == null) return -1;
		long winner = cardTotal(winners, true), refund = cardTotal(refunds, false);
		return winner < 0 || refund < 0 || winner > MAX.longValue() - refund ? -1 : winner + refund;
	}
	private static long cardTotal(JSONArray rows, boolean logicalGross) {
		HashSet<String> seen = new HashSet<>();
		if(rows.length() > 6) return -1;
		long sum = 0;
		for(int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.optJSONObject(i);
			if(row == null || !SnapshotRules.integer(row.opt("amount"), 0)) return -1;
			String player = row.optString("playerId"); long amount = logicalGross ? cardAward(row) : row.optLong("amount");
			// Player ids must be non-empty and unique within one list, and the running sum may not
			// pass MAX.
			if(player.isEmpty() || !seen.add(player) || amount < 0 || amount > MAX.longValue() - sum) return -1;
			sum += amount;
		}
		return sum;
	}
	/** Positive whole gross amount, falling back to `debit` when `grossAmount` is absent. */
	static long pass(JSONObject result) {
		if(result == null) return -1;
		// A present but invalid grossAmount gives -1, because debit is read only when the key is
		// absent.
		BigDecimal debit = decimal(result.opt(result.has("grossAmount") ? "grossAmount" : "debit"));
		try { return debit != null && debit.signum() > 0 ? debit.longValueExact() : -1; }
		catch(ArithmeticException e) { return -1; }
	}
	/** Exact caller-side chess amount for normal/split/equal endings. */
	static BigDecimal chess(BigDecimal bet, BigDecimal half, BigDecimal win, BigDecimal loss, int side) {
		return chess(bet, half, win, loss, side, "");
	}
	/** Exact caller-side chess amount; `w`/`b` name the winning side, `draw` splits. */
	static BigDecimal chess(BigDecimal bet, BigDecimal half, BigDecimal win, BigDecimal loss, int side, String reason) {
		if(bet == null || half == null || win == null || loss == null
				|| bet.compareTo(half.add(half)) != 0) return null;
		if("w".equals(reason) || "b".equals(reason)) return side == (reason.equals("w") ? 0 : 1) ? bet : BigDecimal.ZERO;
		if("draw".equals(reason)) return half;
		BigDecimal caller = side == 0 ? win : loss;
		BigDecimal opposite = side == 0 ? loss : win;
		// The caller's value must be positive. A non-positive opposite value gives the whole bet:
		// bet 10, half 5, win 3, loss 0, side 0 gives 10.
		return caller.signum() <= 0 ? null : opposite.signum() <= 0 ? bet : half;
	}
	/** Double the caller's winning stake for a `bank` or `point` bet, or null when invalid. */
	static BigDecimal baccarat(String bet, int playerSide, int winner, long bank, long player) {
		if(!"bank".equals(bet) && !"point".equals(bet)) return null;
		// A losing bet gives stake 0 and returns zero, not null. A winning bank of 50 returns 100.
		long stake = "bank".equals(bet) && winner == playerSide ? bank
				: "point".equals(bet) && winner != playerSide ? player : 0;
		if(stake < 0) return null;
		BigDecimal value = BigDecimal.valueOf(stake).multiply(BigDecimal.valueOf(2));
		return value.compareTo(MAX) <= 0 ? value : null;
	}
	private static BigDecimal decimal(Object value) {
		if(!(value instanceof Number) && !(value instanceof String)) return null;
		String text = value.toString();
		// Only unsigned plain decimals are accepted, with at most 16 integer and 12 fraction
		// digits, so a Double printed as 1.0E10 fails.
		if(!text.matches("[0-9]{1,16}(?:\\.[0-9]{1,12})?")) return null;
		try { BigDecimal amount = new BigDecimal(text);
			return amount.compareTo(MAX) <= 0 ? amount : null; }
		catch(NumberFormatException e) { return null; }
	}
}
