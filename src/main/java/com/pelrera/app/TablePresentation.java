/*
 * Turns two snapshots of a card table into a timed animation plan and samples that plan into
 * per-frame display values. plan compares the old and new State. It returns one of three things:
 * an immediate plan; an opening-deal plan for a freshly started hand; or Steps built from new
 * events, or from state differences when there are none. Builder stamps each of those steps with a
 * running start time. Plan.frame seeds a Frame from the before or after state and overlays every
 * step that has started. frameForDecision forces settled values, and append chains a follow-up
 * plan onto a running one. presetTotal holds the pot-fraction bet arithmetic.
 */
package com.pelrera.app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class TablePresentation {
	/**
	 * Draw-choice events whose timestamp is further than this many milliseconds behind now are not
	 * fresh; see freshDraw.
	 */
	private static final long DRAW_EVENT_GRACE_MS = 2500;

	private TablePresentation() {
	}

	/**
	 * One timed animation instruction; kind decides which other fields frame reads. at and
	 * duration are milliseconds from the plan's start. For "discard", amount holds the draw round
	 * and total the position within the exchange. For "replace", action holds the new card id.
	 */
	public static final class Step {
		public final String kind;
		public final long at;
		public final long duration;
		public final int seat;
		public final int index;
		public final String action;
		public final long amount;
		public final long total;
		public final long pot;
		/**
		 * bets is only set on "collect" steps and faces (per-seat bitmasks) only on "show" and
		 * "showdown"; both are null otherwise.
		 */
		public final long[] bets;
		public final int[] faces;

		private Step(String kind, long at, long duration, int seat, int index, String action, long amount, long total,
				long pot, long[] bets, int[] faces) {
			this.kind = kind;
			this.at = at;
			this.duration = duration;
			this.seat = seat;
			this.index = index;
			this.action = action;
			this.amount = amount;
			this.total = total;
			this.pot = pot;
			this.bets = bets;
			this.faces = faces;
		}

		/**
		 * Used by append to place a continuation's steps after this plan's timeline.
		 */
		Step shifted(long delta) {
			return new Step(kind, at + delta, duration, seat, index, action, amount, total, pot, bets, faces);
		}

		/**
		 * Compresses the timeline. Duration is kept at least 1 ms so a step never collapses; e.g.
		 * factor 0.5 turns at=255, duration=270 into at=128 (127.5 rounded), duration=135.
		 */
		Step scaled(double factor) {
			return new Step(kind, Math.round(at * factor), Math.max(1, Math.round(duration * factor)), seat, index,
					action, amount, total, pot, bets, faces);
		}
	}

	/**
	 * A plan runs from before to after over duration ms. Its steps may overlap in time and are not
	 * sorted by at. deal marks an opening-deal plan, whose frames hide all cards until their deal
	 * steps run.
	 */
	public static final class Plan {
		public final State before;
		public final State after;
		public final List<Step> steps;
		public final long duration;
		public final boolean deal;

		private Plan(State before, State after, List<Step> steps, long duration, boolean deal) {
			this.before = before;
			this.after = after;
			this.steps = Collections.unmodifiableList(steps);
			this.duration = duration;
			this.deal = deal;
		}

		/**
		 * Merges only when neither plan is a deal, both plans share table id and hand, the own
		 * seat and its player id are unchanged, and the remaining time plus the continuation fits
		 * the budget. Otherwise the continuation simply replaces this plan. Example: duration
		 * 1000, elapsed 400 leaves 600; a 1500 ms continuation totals 2100 ≤ 2200 and merges, a
		 * 1700 ms one does not.
		 */
		public Plan append(Plan continuation, long elapsed) {
			if (continuation == null || deal || continuation.deal || !after.id.equals(continuation.after.id)
					|| after.hand != continuation.after.hand)
				return continuation;
			long remaining = Math.max(0, duration - elapsed);
			long limit = hasExchange() || continuation.hasExchange() ? 8_500 : 2_200;
			if (remaining + continuation.duration > limit || after.ownSeat != continuation.after.ownSeat
					|| after.ownSeat >= 0
							&& !samePlayer(after.players[after.ownSeat], continuation.after.players[after.ownSeat]))
				return continuation;
			// Continuation steps are offset by this plan's full duration, so the merged plan keeps
			// this plan's start and its before state.
			ArrayList<Step> updates = new ArrayList<>(steps);
			for (Step step : continuation.steps)
				updates.add(step.shifted(duration));
			return new Plan(before, continuation.after, updates, duration + continuation.duration, false);
		}

		private boolean hasExchange() {
			for (Step step : steps)
				if (step.kind.equals("replace"))
					return true;
			return false;
		}

		/**
		 * True while any replace step for the seat has not ended; a negative seat or a finished
		 * plan gives false.
		 */
		public boolean changingCards(int seat, long now) {
			if (seat < 0 || now >= duration)
				return false;
			for (Step step : steps)
				if (step.seat == seat && step.kind.equals("replace") && now < step.at + step.duration)
					return true;
			return false;
		}

		/**
		 * True during the slide part (first 3/5) of any replace step; e.g. at=100, duration=270
		 * gives true for now in [100, 262).
		 */
		public boolean showingStock(long now) {
			for (Step step : steps)
				if (step.kind.equals("replace") && now >= step.at && now < step.at + step.duration * 3 / 5)
					return true;
			return false;
		}

		/**
		 * Matches a discard step whose amount equals slot; exchange stores the draw round in
		 * amount. Returns 1 when no step matches, i.e. the transfer counts as complete.
		 */
		float stripTransferProgress(int seat, int slot, long now) {
			for (Step step : steps)
				if (step.seat == seat && step.kind.equals("discard") && step.amount == slot)
					return progress(now, step.at, step.duration);
			return 1;
		}

		public Frame frame(long now) {
			long clock = Math.max(0, now);
			// An empty plan or a clock past the end shows the after state as is, with the winner
			// flag taken from its phase.
			boolean settled = duration == 0 || clock >= duration;
			// A deal plan starts from after (its before and after are the same), then blanks the
			// cards below.
			Frame out = new Frame(settled || deal ? after : before);
			if (settled) {
				out.winner = "finished".equals(after.phase);
				return out;
			}
			out.winner = false;
			if (deal) {
				// -1 card progress means the card is not on the table yet; deal and board steps
				// bring them in.
				for (float[] row : out.cardProgress)
					Arrays.fill(row, -1);
				for (float[] row : out.faceProgress)
					Arrays.fill(row, 0);
				Arrays.fill(out.boardOpen, 0);
			} else {
				// Cards that are face up in after but not in before start face down, so a show or
				// showdown step can turn them.
				for (int seat = 0; seat < 6; seat++) {
					for (int i = 0; i < after.privateCards; i++)
						if (after.players[seat] != null && before.players[seat] != null
								&& (after.players[seat].faceMask & 1 << i) != 0 && (before.players[seat].faceMask
										& 1 << i) == 0)
							out.faceProgress[seat][i] = 0;
				}
				// Discarded slots keep showing the old card until the replace step for that slot
				// starts and clears the flag.
				for (Step step : steps)
					if (step.kind.equals("discard"))
						out.previousCard[step.seat][step.index] = true;
			}
			// Steps apply in list order, so later steps overwrite earlier ones for the same seat;
			// steps not yet started leave the seeded values.
			for (Step step : steps) {
				if (clock < step.at)
					continue;
				float value = progress(clock, step.at, step.duration);
				if (step.kind.equals("deal")) {
					// Each dealt card slides for 340 ms; a face-up card then flips for 210 ms,
					// staggered 120 ms per index. For index 1 at=100 the flip runs from 560 to
					// 770.
					out.cardProgress[step.seat][step.index] = progress(clock, step.at, 340);
					Player uncovered = after.players[step.seat];
					if (uncovered != null && (uncovered.faceMask & 1 << step.index) != 0)
						out.faceProgress[step.seat][step.index] = progress(clock, step.at + 340 + step.index * 120L,
								210);
				} else if (step.kind.equals("discard")) {
					out.cardProgress[step.seat][step.index] = -1;
					out.actions[step.seat] = "Cambiando";
					// After the last of three discards (total 2) the round's draw count reads 3;
					// amount is the round.
					if (value >= 1)
						out.drawCounts[step.seat][(int) step.amount] = (int) step.total + 1;
				} else if (step.kind.equals("replace")) {
					out.previousCard[step.seat][step.index] = false;
					if (step.seat == after.ownSeat)
						out.cardIds[step.seat][step.index] = step.action;
					// Replacement slides in over the first 60% of the step and flips from 70%; for
					// 270 ms that is a 162 ms slide and a flip from 189 ms lasting 81 ms.
					long slide = step.duration * 3 / 5;
					long flip = step.duration * 7 / 10;
					out.cardProgress[step.seat][step.index] = progress(clock, step.at, slide);
					if (step.seat == after.ownSeat && clock >= step.at + flip)
						out.replacementFlip[step.seat][step.index] = progress(clock, step.at + flip,
								step.duration - flip);
					// Only our own replacement card is turned face up; opponents' stay hidden.
					out.faceProgress[step.seat][step.index] = step.seat == after.ownSeat
							? progress(clock, step.at + flip, step.duration - flip)
							: 0;
					out.actions[step.seat] = "Cambiando";
				} else if (step.kind.equals("draw")) {
					out.actions[step.seat] = step.amount == 0 ? "Conservó" : "Cambió " + step.amount;
					// A zero-card choice has no exchange animation; record the choice halfway through.
					if (value >= 0.5f && step.amount == 0) out.drawCounts[step.seat][step.index] = 0;
				} else if (step.kind.equals("show")) {
					// Only the bits of the step's own seat mask are turned, fading up with the
					// step's progress.
					for (int i = 0; i < after.privateCards; i++)
						if ((step.faces[step.seat] & 1 << i) != 0)
							out.faceProgress[step.seat][i] = value;
				} else if (step.kind.equals("action")) {
					out.actions[step.seat] = actionLabel(step.action);
					// A pot of -1 means the step carries no pot value and the seeded pot stays.
					if (step.pot >= 0)
						out.pot = step.pot;
					if (step.amount > 0) {
						out.bets[step.seat] = step.total;
						// Chips drop by the amount paid, floored at zero.
						out.chips[step.seat] = Math.max(0, out.chips[step.seat] - step.amount);
					}
				} else if (step.kind.equals("fold")) {
					out.actions[step.seat] = "No va";
					out.folded[step.seat] = true;
					out.foldProgress[step.seat] = value;
					if (step.pot >= 0)
						out.pot = step.pot;
				} else if (step.kind.equals("collect")) {
					// Clears only seats whose snapshot had a bet, leaving bets placed after the
					// collect untouched.
					for (int seat = 0; seat < 6; seat++)
						if (step.bets[seat] > 0)
							out.bets[seat] = 0;
				} else if (step.kind.equals("board")) {
					out.boardOpen[step.index] = value;
					out.boardRevealing[step.index] = true;
				} else if (step.kind.equals("showdown")) {
					// Each card index is delayed by min(70, duration/4) and shortened by the same
					// amount. With 320 ms, card 0 runs 0–320 and card 1 runs 70–320, so all cards
					// land together.
					for (int seat = 0; seat < 6; seat++)
						for (int i = 0; i < after.privateCards; i++)
							if ((step.faces[seat] & 1 << i) != 0)
								out.faceProgress[seat][i] = progress(clock,
										step.at + Math.min(70, step.duration / 4) * i,
										Math.max(1, step.duration - i * Math.min(70, step.duration / 4)));
				} else if (step.kind.equals("winner"))
					out.winner = true;
				else if (step.kind.equals("payout"))
					out.payout = true;
			}
			return out;
		}

		/**
		 * Frame used while a decision is pending: pot, stacks, bets, folds and the
		 * community row come from the settled state, and the private cards of the
		 * own seat (or of every seat when unseated) are settled unless they are
		 * still being exchanged.
		 */
		public Frame frameForDecision(long now) {
			// Starts from the animated frame and then overwrites table totals and board with the
			// settled after values.
			Frame out = frame(now);
			Frame settledOut = new Frame(after);
			out.pot = settledOut.pot;
			System.arraycopy(settledOut.chips, 0, out.chips, 0, 6);
			System.arraycopy(settledOut.bets, 0, out.bets, 0, 6);
			System.arraycopy(settledOut.folded, 0, out.folded, 0, 6);
			System.arraycopy(settledOut.foldProgress, 0, out.foldProgress, 0, 6);
			System.arraycopy(settledOut.boardOpen, 0, out.boardOpen, 0, settledOut.boardOpen.length);
			Arrays.fill(out.boardRevealing, false);
			for (int seat = 0; seat < 6; seat++) {
				// When seated only the own seat is settled; with ownSeat -1 every seat is.
				if (seat != after.ownSeat && after.ownSeat >= 0) continue;
				for (int card = 0; card < after.privateCards; card++) {
					boolean moving = false;
					// A slot whose discard or replace step has not ended keeps its animated values
					// so the exchange is not cut short.
					for (Step step : steps)
						if (step.seat == seat && step.index == card
								&& (step.kind.equals("discard") || step.kind.equals("replace"))
								&& now < step.at + step.duration) {
							moving = true;
							break;
						}
					if (moving) continue;
					out.cardProgress[seat][card] = settledOut.cardProgress[seat][card];
					out.faceProgress[seat][card] = settledOut.faceProgress[seat][card];
					out.previousCard[seat][card] = false;
					out.cardIds[seat][card] = settledOut.cardIds[seat][card];
					// -1 means no replacement flip is in progress, as in a freshly built Frame.
					out.replacementFlip[seat][card] = -1;
				}
			}
			return out;
		}
	}

	/**
	 * Display values for one moment. Seat arrays have 6 entries and card arrays are sized from the
	 * state. Progress values run 0..1; -1 marks an absent card, no flip, or no draw count.
	 */
	public static final class Frame {
		public final long[] chips = new long[6];
		public final long[] bets = new long[6];
		public final boolean[] folded = new boolean[6];
		public final String[] actions = new String[6];
		public final float[] foldProgress = new float[6];
		public final int[][] drawCounts = new int[6][2];
		public final float[] boardOpen;
		public final boolean[] boardRevealing;
		public final float[][] cardProgress;
		public final float[][] faceProgress;
		public final boolean[][] previousCard;
		public final String[][] cardIds;
		public final float[][] replacementFlip;
		public long pot;
		public boolean payout;
		public boolean winner;

		/**
		 * Builds the settled view of a state: dealt cards in place, face-up per faceMask, board
		 * open up to boardCount.
		 */
		private Frame(State state) {
			boardOpen = new float[state.communityCards];
			boardRevealing = new boolean[state.communityCards];
			cardProgress = new float[6][state.privateCards];
			faceProgress = new float[6][state.privateCards];
			previousCard = new boolean[6][state.privateCards];
			cardIds = new String[6][state.privateCards];
			replacementFlip = new float[6][state.privateCards];
			for (float[] row : replacementFlip)
				Arrays.fill(row, -1);
			pot = state.pot;
			Arrays.fill(actions, "");
			for (int[] row : drawCounts)
				Arrays.fill(row, -1);
			for (int i = 0; i < boardOpen.length; i++)
				boardOpen[i] = i < state.boardCount ? 1 : 0;
			for (int s = 0; s < 6; s++) {
				Player player = state.players[s];
				Arrays.fill(cardProgress[s], -1);
				if (player == null)
					continue;
				chips[s] = player.chips;
				bets[s] = player.bet;
				folded[s] = player.folded;
				foldProgress[s] = player.folded ? 1 : 0;
				System.arraycopy(player.drawCounts, 0, drawCounts[s], 0, 2);
				// Only min(privateCards, cardCount) slots are filled, and card ids only for the
				// own seat.
				for (int i = 0; i < Math.min(state.privateCards, player.cardCount); i++) {
					cardProgress[s][i] = 1;
					faceProgress[s][i] = (player.faceMask & 1 << i) != 0 ? 1 : 0;
					if (s == state.ownSeat)
						cardIds[s][i] = player.cardIds[i];
				}
			}
		}
	}

	/**
	 * Sequential timeline: add appends at the current time and advances it by the duration, while
	 * exchange overlaps its own steps. bets tracks outstanding bets for collect.
	 */
	private static final class Builder {
		long time;
		final List<Step> steps = new ArrayList<>();
		final long[] bets = new long[6];

		Builder(State state) {
			for (int seat = 0; seat < 6; seat++)
				if (state.players[seat] != null)
					bets[seat] = state.players[seat].bet;
		}

		void add(String kind, long duration, int seat, int index, String action, long amount, long total, long pot,
				long[] bets, int[] faces) {
			steps.add(new Step(kind, time, duration, seat, index, action, amount, total, pot, bets, faces));
			time += duration;
		}

		/**
		 * Discards start 40 ms apart and last 220 ms; replacements follow after a 35 ms gap. With
		 * 3 slots at t, discards end at t+300, time moves to t+335, and replacements end and time
		 * moves to t+685. discarded and replacements must be at least as long as slots.
		 */
		void exchange(int seat, int round, int[] slots, String[] discarded, String[] replacements) {
			for (int i = 0; i < slots.length; i++)
				steps.add(
						new Step("discard", time + 40L * i, 220, seat, slots[i], discarded[i], round, i, -1, null, null));
			time += 40L * (slots.length - 1) + 255;
			for (int i = 0; i < slots.length; i++)
				steps.add(new Step("replace", time + 40L * i, 270, seat, slots[i], replacements[i], 0, 0, -1, null,
						null));
			time += 40L * (slots.length - 1) + 270;
		}

		/**
		 * Adds a collect step only when some bet is outstanding, passing a snapshot so frame knows
		 * which seats to clear, then resets the tracking.
		 */
		void collect() {
			boolean pending = false;
			for (long bet : bets)
				pending |= bet > 0;
			if (!pending)
				return;
			add("collect", 320, -1, -1, "", 0, 0, -1, bets.clone(), null);
			Arrays.fill(bets, 0);
		}
	}

	public static final class State {
		public int boardCount;
		public long hand;
		public long pot;
		public long startedAt;
		public long version;
		public String id = "";
		public String phase = "";
		public String variant = "trio-par";
		public int gameRulesVersion = 1;
		public int dealerSeat = -1;
		public int ownSeat = -1;
		public int privateCards = 2;
		public int communityCards = 3;
		public final Player[] players = new Player[6];
		public final List<Event> events = new ArrayList<>();
		public final long[] awards = new long[6];
		public final boolean[] winners = new boolean[6];
	}

	public static final class Player {
		public long bet;
		public int cardCount;
		public long chips;
		public int faceMask;
		public boolean folded;
		public int seat;
		public boolean sittingOut;
		public String id = "";
		public final String[] cardIds = new String[3];
		/**
		 * Per draw round (0 or 1); -1 means no choice recorded. The other per-round arrays below
		 * are indexed the same way.
		 */
		public final int[] drawCounts = {-1, -1};
		public final int[][] drawSlots = new int[2][];
		public final long[] drawEventIds = new long[2];
		public final String[][] discardedCardIds = new String[2][];
		public final String[][] drawCardIds = new String[2][];
	}

	public static final class Event {
		public long amount;
		public long at;
		public long hand;
		public long id;
		public long total;
		public long pot = -1;
		public int seat = -1;
		public int index = -1;
		public int round = -1;
		public String type = "";
		public String action = "";
	}

	/**
	 * Falls back to an immediate plan when there is no prior state, the countdown is incomplete,
	 * the table or variant differs, or the version is unchanged.
	 */
	public static Plan plan(State before, State after, boolean countdownComplete, long now) {
		if (after == null)
			throw new IllegalArgumentException("Missing state");
		if (before == null || !countdownComplete || !before.id.equals(after.id)
				|| !before.variant.equals(after.variant) || before.version == after.version)
			return immediate(after);
		// A new hand is animated only as an opening deal. That needs the betting phase, a board at
		// its expected starting size (from GameVariant for rules version 2, else 0), and a start
		// within the last 5 s.
		if (before.hand != after.hand) {
			long age = now - after.startedAt;
			int expectedBoard = after.gameRulesVersion == 2
					? GameVariant.of(after.variant).initialCommunityCards
					: 0;
			boolean dealOpening = after.hand >= 1 && "betting".equals(after.phase)
					&& after.boardCount == expectedBoard
					&& after.startedAt > 0 && age >= 0 && age < 5_000;
			if (!dealOpening)
				return immediate(after);
			ArrayList<Player> dealt = new ArrayList<>();
			for (Player player : after.players)
				// Only seated, non-sitting-out players holding a full hand are dealt to.
				if (player != null && player.cardCount == after.privateCards && !player.sittingOut) dealt.add(player);
			// Orders seats from the one after the dealer round to the dealer; with dealer 2, seat
			// 3 maps to 0 and seat 2 to 5.
			dealt.sort(Comparator.comparingInt(player -> (player.seat - after.dealerSeat + 5) % 6));
			ArrayList<Step> deal = new ArrayList<>();
			long last = 0;
			// One card per seat per round, staggered so the whole deal fits in about 800 ms.
			double roundGap = Math.min(145, 800.0 / Math.max(1, dealt.size() * after.privateCards));
			for (int round = 0; round < after.privateCards; round++) {
				for (int order = 0; order < dealt.size(); order++) {
					long at = Math.round((round * dealt.size() + order) * roundGap);
					deal.add(new Step("deal", at, 340, dealt.get(order).seat, round, "", 0, 0, -1, null, null));
					// last tracks the end of each card's slide plus its possible face flip, so
					// board steps start after every dealt card settles.
					last = Math.max(last, at + 340 + round * 120L + 210);
				}
			}
			for (int i = 0; i < after.boardCount; i++) {
				deal.add(new Step("board", last, 240, -1, i, "", 0, 0, -1, null, null));
				last += 240;
			}
			return deal.isEmpty() ? immediate(after) : new Plan(after, after, deal, last, true);
		}
		// A change of own seat is not animated.
		if (before.ownSeat != after.ownSeat)
			return immediate(after);
		// New events are those above the highest id in the old history, in the current hand,
		// ordered by id.
		long historyHead = 0;
		for (Event event : before.events)
			historyHead = Math.max(historyHead, event.id);
		ArrayList<Event> delta = new ArrayList<>();
		for (Event event : after.events)
			if (event.id > historyHead && event.hand == after.hand)
				delta.add(event);
		delta.sort(Comparator.comparingLong(event -> event.id));
		if (!delta.isEmpty()) {
			// Stale events are not animated unless a fresh draw is among them; stale draw
			// choices are dropped.
			long newestAge = now - delta.get(delta.size() - 1).at;
			// A newest event in the future or older than 6 s makes the whole batch stale.
			if ((newestAge < 0 || newestAge > 6_000) && !hasFreshDraw(before, after, now))
				return immediate(after);
			delta.removeIf(event -> event.type.equals("draw-choice") && !freshDraw(event, now));
		}
		if (delta.isEmpty()) {
			// Without new events, infer the changes from the difference between the states.
			for (int seat = 0; seat < 6; seat++) {
				Player old = before.players[seat];
				Player current = after.players[seat];
				if (old == null || current == null || !old.id.equals(current.id))
					continue;
				if (current.bet > old.bet) {
					Event event = new Event();
					event.type = "action";
					event.action = "raise";
					event.seat = seat;
					event.amount = current.bet - old.bet;
					event.total = current.bet;
					delta.add(event);
				}
				if (current.folded && !old.folded) {
					Event event = new Event();
					event.type = "action";
					event.action = "fold";
					event.seat = seat;
					delta.add(event);
				}
			}
			for (int i = before.boardCount; i < after.boardCount; i++) {
				Event event = new Event();
				event.type = "board-reveal";
				event.index = i;
				delta.add(event);
			}
			if ("finished".equals(after.phase) && !"finished".equals(before.phase)) {
				Event event = new Event();
				event.type = "finish";
				delta.add(event);
			}
		}
		// visibleCards follows the own seat's card ids as exchanges apply, so a second round's
		// discards show the cards received in the first.
		Builder builder = new Builder(before);
		String[] visibleCards;
		if (after.ownSeat >= 0 && before.players[after.ownSeat] != null) visibleCards = before.players[after.ownSeat].cardIds.clone();
		else visibleCards = new String[after.privateCards];
		for (Event event : delta) {
			if (event.type.equals("action") && event.seat >= 0 && event.seat < 6) {
				boolean fold = event.action.equals("fold");
				long paid = Math.max(0, event.amount);
				// Paid actions take 220 ms, folds 200 ms, and free actions such as checks 45 ms.
				builder.add(fold ? "fold" : "action", paid > 0 ? 220 : (fold ? 200 : 45), event.seat, -1,
						event.action, paid, Math.max(0, event.total), event.pot, null, null);
				if (paid > 0)
					builder.bets[event.seat] = Math.max(0, event.total);
			} else if (event.type.equals("board-reveal") && event.index >= 0
					&& event.index < Math.min(after.communityCards, after.boardCount)) {
				// Outstanding bets are collected before each board card is revealed.
				builder.collect();
				builder.add("board", 280, -1, event.index, "", 0, 0, -1, null, null);
			} else if (event.type.equals("draw-choice") && event.seat >= 0 && event.seat < 6 && event.round >= 0
					&& event.round < 2 && event.amount >= 0 && event.amount <= after.privateCards) {
				if (event.amount == 0)
					builder.add("draw", 90, event.seat, event.round, "", 0, 0, -1, null, null);
				else {
					Player old = before.players[event.seat];
					Player current = after.players[event.seat];
					if (old == null || current == null || !old.id.equals(current.id))
						continue;
					boolean own = event.seat == after.ownSeat;
					// Own seat uses the recorded slots when their count matches, otherwise slots
					// whose card ids differ; opponents use slots 0..amount-1.
					int[] changed = own ? current.drawSlots[event.round] : null;
					if (changed == null || changed.length != event.amount)
						changed = own ? changedSlots(old, current, event.amount)
							: firstSlots((int) event.amount);
					// No consistent set of changed slots was found, so this event is skipped.
					if (changed == null)
						continue;
					String[] discarded = new String[changed.length];
					String[] fresh = new String[changed.length];
					// Per-round card-id arrays are used only when stamped with this event's id.
					String[] ownAfter = current.drawEventIds[event.round] == event.id ? current.drawCardIds[event.round] : null;
					String[] ownBefore = current.drawEventIds[event.round] == event.id ? current.discardedCardIds[event.round] : null;
					if (own)
						for (int i = 0; i < changed.length; i++) {
							int slot = changed[i];
							discarded[i] = ownBefore != null && ownBefore.length == changed.length ? ownBefore[i] : visibleCards[slot];
							fresh[i] = ownAfter != null && ownAfter.length == changed.length ? ownAfter[i] : current.cardIds[slot];
							visibleCards[slot] = fresh[i];
						}
					// For opponents discarded and fresh stay all null, so no card ids are shown.
					builder.exchange(event.seat, event.round, changed, discarded, fresh);
				}
			} else if (event.type.equals("show") && event.seat >= 0 && event.seat < 6 && after.players[event.seat] != null) {
				// Only cards newly face up (after mask minus before mask) are animated; if none,
				// no step is added.
				int newly = 0;
				int[] face = new int[6];
				face[event.seat] = after.players[event.seat].faceMask
						& ~(before.players[event.seat] == null ? 0 : before.players[event.seat].faceMask);
				newly |= face[event.seat];
				if (newly != 0)
					builder.add("show", 260, event.seat, -1, "", 0, 0, -1, null, face);
			} else if (event.type.equals("finish") && "finished".equals(after.phase)) {
				builder.collect();
				boolean payout = false;
				int[] face = new int[6];
				// A previous player's mask counts only if the seat holds the same player id.
				// Showdown runs only if some card turns, while winner and payout are always added.
				for (int seat = 0; seat < 6; seat++)
					if (after.players[seat] != null) {
						Player old = before.players[seat];
						face[seat] = after.players[seat].faceMask
								& ~(old != null && old.id.equals(after.players[seat].id) ? old.faceMask : 0);
						payout |= face[seat] != 0;
					}
				if (payout)
					builder.add("showdown", 320, -1, -1, "", 0, 0, -1, null, face);
				builder.add("winner", 300, -1, -1, "", 0, 0, -1, null, null);
				builder.add("payout", 480, -1, -1, "", 0, 0, -1, null, null);
			}
		}
		if (builder.steps.isEmpty())
			return immediate(after);
		// Plans with a card exchange get a longer time budget before being compressed.
		boolean hasExchange = false;
		for (Step step : builder.steps)
			hasExchange |= step.kind.equals("replace");
		long cap = hasExchange ? 7_800 : 1_800;
		double speed = builder.time > cap ? (double) cap / builder.time : 1;
		ArrayList<Step> scaled = new ArrayList<>();
		for (Step step : builder.steps)
			scaled.add(step.scaled(speed));
		return new Plan(before, after, scaled, Math.round(builder.time * speed), false);
	}

	/**
	 * Fresh means a positive timestamp, not later than now, and at most DRAW_EVENT_GRACE_MS old.
	 */
	private static boolean freshDraw(Event event, long now) {
		return event.type.equals("draw-choice") && event.at > 0 && event.at <= now
				&& now - event.at <= DRAW_EVENT_GRACE_MS;
	}

	/**
	 * Whether the new state carries a draw choice of the same hand that is newer
	 * than the old state's history and still fresh.
	 */
	static boolean hasFreshDraw(State before, State after, long now) {
		if (before == null || before.hand != after.hand || !before.id.equals(after.id)) return false;
		long historyHead = 0;
		for (Event retained : before.events) historyHead = Math.max(historyHead, retained.id);
		for (Event event : after.events)
			if (event.id > historyHead && event.hand == after.hand && freshDraw(event, now))
				return true;
		return false;
	}

	private static boolean samePlayer(Player left, Player right) {
		return left != null && right != null && left.id.equals(right.id);
	}

	/**
	 * Collects slots where both card ids exist and differ, in order, returning null unless exactly
	 * expectedCount are found. Expecting 2 with slots 0 and 2 changed gives {0, 2}; a third change
	 * returns null.
	 */
	private static int[] changedSlots(Player before, Player after, long expectedCount) {
		int expected = (int) expectedCount;
		int[] out = new int[expected];
		int count = 0;
		for (int i = 0; i < Math.min(before.cardCount, after.cardCount); i++) {
			if (before.cardIds[i] == null || after.cardIds[i] == null
					|| before.cardIds[i].equals(after.cardIds[i]))
				continue;
			// More changed slots than expected: give up.
			if (count == expected) return null;
			out[count++] = i;
		}
		return count == expected ? out : null;
	}

	private static int[] firstSlots(int count) {
		int[] out = new int[count];
		for (int i = 0; i < count; i++)
			out[i] = i;
		return out;
	}

	/**
	 * Zero-duration plan; frame on it always returns the settled state.
	 */
	public static Plan immediate(State state) {
		return new Plan(state, state, new ArrayList<>(), 0, false);
	}

	/**
	 * Unknown actions get an empty label.
	 */
	public static String actionLabel(String action) {
		if ("check".equals(action)) {
			return "Pasar";
		}
		if ("call".equals(action)) {
			return "Igualar";
		}
		if ("raise".equals(action)) {
			return "Subir";
		}
		if ("fold".equals(action)) {
			return "No va";
		}
		return "";
	}

	/**
	 * Linear progress clamped to 0..1; e.g. now=150, start=100, duration=200 gives 0.25. A zero or
	 * negative duration jumps to 1 once now passes start.
	 */
	public static float progress(long now, long start, long duration) {
		if (now <= start) {
			return 0;
		}
		if (now >= start + duration) {
			return 1;
		}
		return (float) (now - start) / Math.max(1, duration);
	}

	public static long presetTotal(long base, long bet, long pot,
			long min, long max, int percent) {
		// A floor of -1 always takes the pot-based base.
		return presetTotal(base, bet, pot, min, max, percent, -1);
	}

	/** Computes a pot-fraction bet total, clamped to [min, max]. The fraction is
	 * computed in hundreds plus remainder to avoid overflow; sums saturate at
	 * Long.MAX_VALUE. */
	public static long presetTotal(long base, long bet, long pot,
			long min, long max, int percent, long progressFloor) {
		if (percent != 33 && percent != 50 && percent != 75 && percent != 100)
			throw new IllegalArgumentException("Unsupported pot shortcut");
		long ceiling = Math.max(0, max);
		long callTo = Math.max(0, base);
		long currentBet = Math.max(0, bet);
		long tablePot = Math.max(0, pot);
		// Triples the floor, saturating at Long.MAX_VALUE; a negative floor gives 0.
		long wagerContext = progressFloor > Long.MAX_VALUE / 3 ? Long.MAX_VALUE
			: 3 * Math.max(0, progressFloor);
		// With a positive progress floor and a bet within three times it, the base is
		// three times the floor; otherwise it is the current bet plus the pot.
		boolean hasSubmittedProgress = progressFloor > 0 && currentBet <= wagerContext;
		long bettable = hasSubmittedProgress
				? wagerContext
				: (currentBet > Long.MAX_VALUE - tablePot ? Long.MAX_VALUE
				: currentBet + tablePot);
		// E.g. bettable 250 at 75%: 2*75 + 50*75/100 = 150 + 37 = 187 (truncated from 187.5); with
		// callTo 40 the raise is 227 before clamping.
		long hundreds = bettable / 100;
		long remainder = bettable % 100;
		long increment = hundreds * percent + remainder * percent / 100;
		long raised = callTo > Long.MAX_VALUE - increment ? Long.MAX_VALUE : callTo + increment;
		return Math.min(ceiling, Math.max(Math.max(0, min), raised));
	}

	/**
	 * Folded seats show nothing, winners only their winning revealed cards, and others everything
	 * revealed.
	 */
	static int resultFaceMask(int revealedMask, int winningMask, boolean winner,
			boolean folded) {
		return folded ? 0 : winner ? revealedMask & winningMask : revealedMask;
	}

}
