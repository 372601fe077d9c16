/*
 * Runs one player's blackjack rounds against a bot dealer as a state machine that moves from
 * BETTING or COMPLETE to PLAYER_TURN and then to COMPLETE. deal takes the stake and draws four
 * cards, then either settles naturals at once or opens the player turn. hit, stand, doubleDown and
 * split act on the active hand, and advance moves to the next unfinished hand or, when none is
 * left, lets the dealer draw and settles every hand. Chip amounts are held in hundredths of the
 * table's chip unit, so the config's bet limits are multiplied by 100 before comparing.
 */
package com.pelrera.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/** Pure, Android-free engine for a local single-player blackjack round. */
final class BlackjackGame {
	/**
	 * Expressed in the internal hundredths unit: with no config, minBetChips reports 1_000 / 100 =
	 * 10 table chips.
	 */
	static final int MIN_BET = 1_000;
	/**
	 * Also internal units, so a new player starts with 100_000 / 100 = 1000 chips in table terms.
	 */
	static final int INITIAL_CHIPS = 100_000;

	// A fresh shoe is shuffled before a round when fewer cards than this remain.
	private static final int MIN_ROUND_CARDS = 64;
	/**
	 * Used instead of MIN_ROUND_CARDS when the table plays a single deck.
	 */
	private static final int MIN_SINGLE_DECK_ROUND_CARDS = 25;

	enum Phase { BETTING, PLAYER_TURN, COMPLETE }
	enum Outcome { PENDING, BLACKJACK, WIN, PUSH, LOSS, BUST }

	/**
	 * Total counts each ace as 1 and, when it fits, one ace as 11; soft records that this upgrade
	 * was applied.
	 */
	static final class Score {
		final int total;
		final boolean soft;

		Score(int total, boolean soft) {
			this.total = total;
			this.soft = soft;
		}
	}

	/**
	 * Immutable per-hand snapshot for display; active marks the hand currently taking actions.
	 */
	static final class HandView {
		final List<PracticeDeck.Card> cards;
		final long bet;
		final Score score;
		final Outcome outcome;
		final boolean active;

		private HandView(Hand hand, boolean active) {
			this.cards = snapshot(hand.cards);
			this.bet = hand.bet;
			this.score = score(cards);
			this.outcome = hand.outcome;
			this.active = active;
		}
	}

	/**
	 * Mutable player hand; finished stops advance from returning to it, and outcome stays PENDING
	 * until settle runs.
	 */
	private static final class Hand {
		final List<PracticeDeck.Card> cards = new ArrayList<>();
		long bet;
		boolean finished;
		Outcome outcome = Outcome.PENDING;

		Hand(long bet) {
			this.bet = bet;
		}
	}

	private final CasinoTableConfig config;
	/**
	 * True when a shoe was injected; deal then never swaps it for a freshly shuffled one, so the
	 * card order stays as supplied.
	 */
	private final boolean scriptedShoe;
	/**
	 * Null until the first deal when no shoe was injected.
	 */
	private PracticeDeck shoe;
	private final List<PracticeDeck.Card> dealer = new ArrayList<>();
	/**
	 * Holds one hand, or two after a split; index 0 is the original hand.
	 */
	private final List<Hand> hands = new ArrayList<>(2);

	private Phase phase = Phase.BETTING;
	private long chips = INITIAL_CHIPS;
	/**
	 * Balance before the current round's bet was taken, used by roundNet.
	 */
	private long openingChips = INITIAL_CHIPS;
	/**
	 * Index into hands of the hand receiving actions, or -1 outside the player turn.
	 */
	private int activeHand = -1;

	BlackjackGame() {
		this(null, null);
	}

	BlackjackGame(CasinoTableConfig config) {
		this(Objects.requireNonNull(config), null);
	}

	/** Plays from the given shoe, which is never replaced by a reshuffle. */
	BlackjackGame(PracticeDeck shoe) {
		this(null, Objects.requireNonNull(shoe));
	}

	BlackjackGame(CasinoTableConfig config, PracticeDeck shoe) {
		this.config = config;
		this.shoe = shoe;
		this.scriptedShoe = shoe != null;
	}

	String name() { return config == null ? "Blackjack" : config.name; }
	/**
	 * Table-unit getters; multiply by 100 to compare with chips or to pass a bet to deal.
	 */
	long minBetChips() { return config == null ? MIN_BET / 100L : config.minBetChips; }
	long maxBetChips() { return config == null ? Integer.MAX_VALUE / 100L : config.maxBetChips; }
	/**
	 * Largest bet in table units that is both allowed and affordable; e.g. 55_000 internal chips
	 * and a 1000 limit give min(1000, 550) = 550.
	 */
	long maxPlayableChips() { return Math.min(maxBetChips(), chips / 100L); }
	int deckCount() { return config == null ? 6 : config.deckCount; }
	boolean dealerHitsSoft17() { return config != null && config.dealerHitsSoft17; }
	boolean blackjackPaysSixToFive() { return config != null && config.blackjackPaysSixToFive; }
	boolean allowsDouble() { return config == null || config.allowDouble; }
	boolean allowsSplit() { return config == null || config.allowSplit; }

	Phase phase() { return phase; }
	long chips() { return chips; }
	/**
	 * Opening 100_000 with a 1_000 bet that wins: chips go to 99_000, then +2_000 = 101_000, so
	 * roundNet is 1_000; outside COMPLETE it reports 0.
	 */
	long roundNet() { return phase == Phase.COMPLETE ? chips - openingChips : 0L; }
	boolean dealerHoleHidden() { return phase == Phase.PLAYER_TURN; }

	/**
	 * During the player turn only the first dealer card is exposed; the second (hole) card stays
	 * hidden until the round resolves.
	 */
	List<PracticeDeck.Card> dealerCards() {
		return snapshot(dealerHoleHidden() ? dealer.subList(0, 1) : dealer);
	}

	List<HandView> playerHands() {
		List<HandView> out = new ArrayList<>(hands.size());
		for (int i = 0; i < hands.size(); i++) out.add(new HandView(hands.get(i), i == activeHand));
		return Collections.unmodifiableList(out);
	}

	/**
	 * Bet is in internal units. Dealing is accepted from BETTING or straight after a COMPLETE
	 * round. With no config the cap is Integer.MAX_VALUE itself rather than maxBetChips() * 100,
	 * which would round it down.
	 */
	boolean canDeal(long bet) {
		long maxBet = config == null ? Integer.MAX_VALUE : maxBetChips() * 100L;
		return phase != Phase.PLAYER_TURN
				&& bet >= minBetChips() * 100L
				&& bet <= maxBet
				&& bet <= chips
				// The blackjack payout (3:2 or 6:5) must divide the bet exactly.
				&& bet % (blackjackPaysSixToFive() ? 5 : 2) == 0L;
	}

	boolean deal(long bet) {
		if (!canDeal(bet)) return false;
		// Reshuffling happens only between rounds and only for a shoe this game owns.
		int minimumCards = deckCount() == 1 ? MIN_SINGLE_DECK_ROUND_CARDS : MIN_ROUND_CARDS;
		if (!scriptedShoe && (shoe == null || shoe.remaining() < minimumCards)) {
			shoe = PracticeDeck.shuffled(deckCount());
		}
		// Checked before any chips move, so a short shoe rejects the deal without side effects;
		// later draws can still run out and throw from draw.
		if (shoe.remaining() < 4) return false;

		// Recorded before the stake is deducted so roundNet measures the full swing of the round.
		openingChips = chips;
		chips -= bet;
		dealer.clear();
		hands.clear();
		Hand hand = new Hand(bet);
		hands.add(hand);
		// Cards alternate player, dealer, player, dealer; the dealer's second card is the hole
		// card hidden by dealerCards.
		hand.cards.add(draw());
		dealer.add(draw());
		hand.cards.add(draw());
		dealer.add(draw());

		// Naturals are only checked here on the first two cards; a 21 reached later, including
		// after a split, settles as a plain WIN.
		boolean playerBlackjack = score(hand.cards).total == 21;
		boolean dealerBlackjack = score(dealer).total == 21;
		if (playerBlackjack || dealerBlackjack) {
			if (playerBlackjack && dealerBlackjack) settle(hand, Outcome.PUSH);
			else if (playerBlackjack) settle(hand, Outcome.BLACKJACK);
			else settle(hand, Outcome.LOSS);
			// A natural on either side ends the round with no player turn and no further dealer
			// draws.
			complete();
		} else {
			phase = Phase.PLAYER_TURN;
			activeHand = 0;
		}
		return true;
	}

	boolean canHit() { return phase == Phase.PLAYER_TURN; }
	boolean canStand() { return phase == Phase.PLAYER_TURN; }
	boolean canDouble() { return allowsDouble() && canMatchStake(); }
	/**
	 * Shared by double and split: only on a hand's first two cards during the player turn, and
	 * only when the balance covers another equal stake.
	 */
	private boolean canMatchStake() {
		if (!canHit()) return false;
		Hand hand = hands.get(activeHand);
		return hand.cards.size() == 2 && chips >= hand.bet;
	}
	/**
	 * Only one split per round, since hands.size() must be 1, and ranks must match exactly, so a
	 * king and a queen cannot be split even though both score 10.
	 */
	boolean canSplit() {
		if (!allowsSplit() || !canMatchStake() || hands.size() != 1) return false;
		List<PracticeDeck.Card> cards = hands.get(activeHand).cards;
		return cards.get(0).rank == cards.get(1).rank;
	}

	boolean hit() {
		if (!canHit()) return false;
		Hand hand = hands.get(activeHand);
		hand.cards.add(draw());
		if (score(hand.cards).total >= 21) advance();   // 21 also completes the turn
		return true;
	}

	boolean stand() {
		if (!canStand()) return false;
		advance();
		return true;
	}

	/**
	 * Takes exactly one card at double the stake, then ends the hand through advance whatever the
	 * new total.
	 */
	boolean doubleDown() {
		if (!canDouble()) return false;
		Hand hand = hands.get(activeHand);
		// Drawing before touching chips means an empty shoe throws with the balance unchanged.
		PracticeDeck.Card card = draw();
		chips -= hand.bet;
		hand.bet *= 2L;
		hand.cards.add(card);
		advance();
		return true;
	}

	boolean split() {
		if (!canSplit()) return false;
		Hand original = hands.get(0);
		// Draw deterministically in UI order: first card for hand 1, second card for hand 2.
		PracticeDeck.Card firstNext = draw();
		PracticeDeck.Card secondNext = draw();
		// The extra stake equals the original bet, and the second card of the pair moves to the
		// new hand.
		chips -= original.bet;
		Hand second = new Hand(original.bet);
		second.cards.add(original.cards.remove(1));
		original.cards.add(firstNext);
		second.cards.add(secondNext);
		hands.add(second);

		// Split aces get one card each and stop; any other split hand that lands on 21 is also
		// finished at once. E.g. 8+3 and 8+K both stay open, while A+K and A+5 after an ace split
		// are both finished.
		boolean aceSplit = original.cards.get(0).rank == 1;
		for (Hand hand : hands) hand.finished = aceSplit || score(hand.cards).total == 21;
		// If the first hand is already done, advance moves to the second or, when that is finished
		// too, resolves the round straight away.
		if (original.finished) advance();
		return true;
	}

	boolean canReplenish() {
		// Refill is offered only between rounds and only when the balance is below the minimum bet
		// in internal units.
		return phase != Phase.PLAYER_TURN && chips < minBetChips() * 100L;
	}

	boolean replenish() {
		if (!canReplenish()) return false;
		chips = INITIAL_CHIPS;
		openingChips = INITIAL_CHIPS;
		dealer.clear();
		hands.clear();
		phase = Phase.BETTING;
		activeHand = -1;
		return true;
	}

	/**
	 * A null from the shoe throws a NullPointerException carrying this message, so an exhausted
	 * shoe aborts the action instead of adding a null card.
	 */
	private PracticeDeck.Card draw() {
		return Objects.requireNonNull(shoe.next(), "Blackjack shoe ran out mid-round");
	}

	/**
	 * Hands already finished, such as a split hand at 21, are passed over; when none remain after
	 * the active one, the dealer plays and all hands are settled.
	 */
	private void advance() {
		hands.get(activeHand).finished = true;
		for (int i = activeHand + 1; i < hands.size(); i++) {
			if (!hands.get(i).finished) {
				activeHand = i;
				return;
			}
		}
		resolveRound();
	}

	private void resolveRound() {
		boolean anyPlayerAlive = false;
		for (Hand hand : hands) anyPlayerAlive |= score(hand.cards).total <= 21;
		// The dealer only draws while at least one player hand has not busted.
		if (anyPlayerAlive) {
			Score dealerScore = score(dealer);
			// On a soft 17 the dealer draws again only at tables that hit soft 17; e.g. A+6 takes
			// a card there but stands elsewhere.
			while (dealerScore.total < 17
					|| (dealerScore.total == 17 && dealerScore.soft && dealerHitsSoft17())) {
				dealer.add(draw());
				dealerScore = score(dealer);
			}
		}
		// A dealer bust pays each hand that did not itself bust; busted hands lose even when the
		// dealer also busts, since BUST is checked first.
		int dealerTotal = score(dealer).total;
		for (Hand hand : hands) {
			int total = score(hand.cards).total;
			if (total > 21) settle(hand, Outcome.BUST);
			else if (dealerTotal > 21 || total > dealerTotal) settle(hand, Outcome.WIN);
			else if (total == dealerTotal) settle(hand, Outcome.PUSH);
			else settle(hand, Outcome.LOSS);
		}
		complete();
	}

	/**
	 * Credits stake plus winnings, as the bet was already removed from chips: WIN returns twice
	 * the bet, PUSH the bet, LOSS or BUST nothing. For BLACKJACK a 1_000 bet returns 2_500 at 3:2
	 * and 2_200 at 6:5.
	 */
	private void settle(Hand hand, Outcome outcome) {
		hand.outcome = outcome;
		hand.finished = true;
		if (outcome == Outcome.BLACKJACK) {
			// Exact because canDeal only accepts bets divisible by 2 (3:2) or 5 (6:5).
			chips += blackjackPaysSixToFive() ? (hand.bet / 5L) * 11L
					: (hand.bet / 2L) * 5L;
		}
		else if (outcome == Outcome.WIN) chips += hand.bet * 2L;
		else if (outcome == Outcome.PUSH) chips += hand.bet;
	}

	private void complete() {
		phase = Phase.COMPLETE;
		activeHand = -1;
	}

	/**
	 * Ranks above 10 count 10 and rank 1 counts 1, then one ace becomes 11 if the total is at most
	 * 11. E.g. A+6 sums to 7 and becomes soft 17; A+6+9 sums to 16 and stays hard; an empty list
	 * scores 0.
	 */
	static Score score(List<PracticeDeck.Card> cards) {
		int total = 0;
		boolean ace = false;
		for (PracticeDeck.Card card : cards) {
			total += Math.min(card.rank, 10);
			if (card.rank == 1) ace = true;
		}
		boolean soft = ace && total <= 11;
		return new Score(soft ? total + 10 : total, soft);
	}

	/**
	 * Copies first, so later changes to the game's lists do not show through views already handed
	 * out.
	 */
	private static List<PracticeDeck.Card> snapshot(List<PracticeDeck.Card> cards) {
		return Collections.unmodifiableList(new ArrayList<>(cards));
	}
}
