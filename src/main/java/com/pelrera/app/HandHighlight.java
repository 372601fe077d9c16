/*
 * Builds hand captions and highlight sets from a game snapshot, preferring server data over local
 * evaluation. A seat's handRank projection, when present, decides the caption by its revealed
 * flag; otherwise rank counts the ranks of face-up cards, and it returns null whenever snapshot
 * versions leave ranking to the server, except for TRIO under game rules v2. authorizedPrimary
 * instead accepts only the winning card ids of a showdown entry that match visible cards.
 */
package com.pelrera.app;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Snapshot-only hand evaluation: highlighted card ids and hand captions.
 */
public final class HandHighlight {
	/**
	 * Ranks from strongest to weakest; a rank's index is its strength, lower meaning stronger, and
	 * it indexes the count arrays in rank.
	 */
	private static final String RANKS = "AKQJ765432";
	private HandHighlight() {}

	public static HashSet<String> primary(JSONArray own, JSONArray board, JSONObject snap) {
		Hand hand = rank(own, board, snap, true);
		HashSet<String> out = new HashSet<>();
		if(hand == null) return out;
		for(JSONObject card : hand.cards) {
			int rank = RANKS.indexOf(card.optString("rank"));
			// Adds every card of the main rank and of the second rank, so a full house or two pair
			// lights up all matching cards.
			if(rank == hand.kind || rank == hand.pair) out.add(card.optString("id"));
			// For a high-card hand only the first matching card, in own-then-board order, is
			// highlighted.
			if(hand.high && !out.isEmpty()) return out;
		}
		return out;
	}

	static String ownCaption(JSONObject snap, JSONObject seat) {
		if(snap == null || seat == null || !"player".equals(snap.optString("mode"))
				|| snap.optString("meId").isEmpty()
				|| !snap.optString("meId").equals(seat.optString("id"))
				|| !snap.optString("phase").matches("betting|draw")) return "";
		JSONObject projection = seat.optJSONObject("handRank");
		// A server projection wins: its label shows only while revealed is false, and a revealed
		// projection gives no own caption.
		if(projection != null) return Boolean.FALSE.equals(projection.opt("revealed"))
				? projectedLabel(projection) : "";
		if(SnapshotRules.variant(snap) == GameVariant.TRES_TRES) return "";
		Hand hand = rank(seat.optJSONArray("cards"), snap.optJSONArray("board"), snap, false);
		return hand == null ? "" : hand.caption;
	}

	static String publicCaption(JSONObject snap, JSONObject seat) {
		if(snap == null || seat == null || !"finished".equals(snap.optString("phase"))
				|| seat.optBoolean("sittingOut")) return "";
		JSONArray hole = seat.optJSONArray("cards");
		// Unfolded seats need any face-up hole card; folded seats only count cards at their
		// shownIndices.
		if(hole == null || !publicFaceAvailable(seat, hole, snap)) return "";
		JSONObject projection = seat.optJSONObject("handRank");
		if(projection != null) return Boolean.TRUE.equals(projection.opt("revealed"))
				? projectedLabel(projection) : "";
		// Without a projection, the seat needs a showdown entry, must not have folded and must
		// show every hole card.
		JSONObject shown = revealedHand(snap, seat.optString("id"));
		if(shown == null || seat.optBoolean("folded")) return "";
		for(int i = 0; i < hole.length(); i++) {
			if(!SnapshotRules.face(hole.optJSONObject(i), snap)) return "";
		}
		// TRES_TRES is not ranked locally here; it shows the showdown entry's label after
		// safeLabel checks.
		if(SnapshotRules.variant(snap) == GameVariant.TRES_TRES) return safeLabel(shown.opt("label"));
		Hand local = rank(hole, snap.optJSONArray("board"), snap, true);
		return local == null ? "" : local.caption;
	}
	private static boolean publicFaceAvailable(JSONObject seat, JSONArray hole, JSONObject snap) {
		if(!seat.optBoolean("folded")) {
			for(int i = 0; i < hole.length(); i++) {
				if(SnapshotRules.face(hole.optJSONObject(i), snap)) return true;
			}
			return false;
		}
		JSONArray shown = seat.optJSONArray("shownIndices");
		if(shown != null) for(int i = 0; i < shown.length(); i++) {
			if(SnapshotRules.face(hole.optJSONObject(shown.optInt(i, -1)), snap)) return true;
		}
		return false;
	}
	private static String projectedLabel(JSONObject projection) {
		return SnapshotRules.integer(projection.opt("category"), 0)
				&& projection.optInt("category") <= 5
				&& projection.opt("complete") instanceof Boolean
				? safeLabel(projection.opt("label")) : "";
	}
	private static String safeLabel(Object value) {
		if(!(value instanceof String)) return "";
		String label = ((String)value).trim();
		return label.length() > 96 || label.matches("(?s).*[\\p{Cc}\\p{Cf}].*") ? "" : label;
	}
	private static JSONObject revealedHand(JSONObject snap, String player) {
		JSONObject result = snap.optJSONObject("result");
		JSONArray hands = result != null && "showdown".equals(result.optString("reason"))
				? result.optJSONArray("hands") : null;
		if(hands != null) for(int i = 0; i < hands.length(); i++) {
			JSONObject hand = hands.optJSONObject(i);
			if(hand != null && player.equals(hand.opt("playerId"))) return hand;
		}
		return null;
	}
	static HashSet<String> authorizedPrimary(JSONArray own, JSONArray board,
			JSONObject snap, String player) {
		HashSet<String> out = new HashSet<>(), cards = new HashSet<>();
		JSONObject shown = revealedHand(snap, player);
		JSONArray ids = shown == null ? null : shown.optJSONArray("winningCardIds");
		if(ids == null || ids.length() > 5) return out;
		for(JSONArray source : new JSONArray[] { own, board }) for(int i = 0; i < source.length(); i++) {
			JSONObject card = source.optJSONObject(i);
			if(card != null && SnapshotRules.face(card, snap)) cards.add(card.optString("id"));
		}
		for(int i = 0; i < ids.length(); i++) {
			Object id = ids.opt(i);
			// All-or-nothing: a single non-string, unseen or repeated id empties the whole result.
			if(!(id instanceof String) || !cards.contains(id) || !out.add((String)id))
				return new HashSet<>();
		}
		return out;
	}
	private static Hand rank(JSONArray own, JSONArray board, JSONObject snap, boolean showdown) {
		if(own == null || board == null || snap == null) return null;
		GameVariant variant; boolean condition;
		try { variant = SnapshotRules.variant(snap);
			// condition survives the version check only for TRIO on game rules v2, and there it
			// lets only pairs shown on the board count.
			condition = SnapshotRules.version(snap, "handRankingRulesVersion") == 2;
			// Local ranking only for legacy rules, or the two-card variant on game rules v2.
			if((condition || SnapshotRules.version(snap, "rankingRulesVersion") == 2)
					&& (variant != GameVariant.TRIO || SnapshotRules.version(snap, "gameRulesVersion") != 2)) return null;
		} catch(IllegalArgumentException e) { return null; }
		if(own.length() != variant.privateCards || board.length() > variant.communityCards
				|| showdown && board.length() != variant.communityCards) return null;
		int[] counts = new int[RANKS.length()]; boolean[] revealed = new boolean[RANKS.length()];
		HashSet<String> ids = new HashSet<>();
		JSONObject[] cards = new JSONObject[own.length() + board.length()];
		for(int i = 0; i < cards.length; i++) {
			JSONObject card = i < own.length() ? own.optJSONObject(i) : board.optJSONObject(i - own.length());
			if(!SnapshotRules.face(card, snap) || !ids.add(card.optString("id"))) return null;
			int rank = RANKS.indexOf(card.optString("rank"));
			counts[rank]++; if(i >= own.length()) revealed[rank] = true; cards[i] = card;
		}
		int high = -1, three = -1, firstPair = -1, secondPair = -1, quad = -1, kicker = -1;
		// Scanning from the strongest rank, high ends as the strongest rank present and kicker as
		// the strongest pair, while quad and three keep the weakest match.
		for(int i = 0; i < counts.length; i++) {
			if(high < 0 && counts[i] > 0) high = i;
			if(counts[i] == 4) quad = i;
			if(counts[i] == 3) three = i;
			if(counts[i] == 2) {
				if(kicker < 0) kicker = i;
				// Under condition a pair counts only if a card of its rank lies on the board; the
				// full-house kicker ignores that.
				if(!condition || revealed[i]) {
					if(firstPair < 0) firstPair = i; else secondPair = i;
				}
			}
		}
		if(quad >= 0) return new Hand(cards, quad, -1, "Póker de ", false);
		// Example: K K K 7 7 gives three=K and kicker=7, so the caption is Full de K y 7.
		if(three >= 0) return new Hand(cards, three, kicker,
				kicker >= 0 ? "Full de " : "Trío de ", false);
		if(firstPair >= 0) return new Hand(cards, firstPair, secondPair,
				secondPair >= 0 ? "Doble pareja de " : "Pareja de ", false);
		// Example under condition: own A A with board K 7 5 leaves the ace pair unrevealed, giving
		// Condición A, and primary highlights one ace.
		return new Hand(cards, high, -1,
				condition && counts[high] == 2 ? "Condición " : "Carta alta ", true);
	}
	private static final class Hand {
		final JSONObject[] cards; final int kind, pair; final String caption; final boolean high;
		Hand(JSONObject[] cards, int kind, int pair, String verb, boolean high) {
			this.cards = cards; this.kind = kind; this.pair = pair; this.high = high;
			caption = verb + RANKS.charAt(kind)
					+ (pair >= 0 ? " y " + RANKS.charAt(pair) : "");
		}
	}
}
