/*
 * Draws one blackjack table with CasinoPracticeUi and feeds button presses back into
 * BlackjackGame. Each press calls a game action and, only when the game accepts it, render clears
 * the UI and rebuilds it from the game's phase, hands and balance. The panel keeps just the
 * selected bet, in table chip units, and multiplies it by 100 when dealing.
 */
package com.pelrera.app;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class BlackjackPanel {
	/**
	 * Preset bet sizes in table chip units, handed to the wager picker together with the current
	 * limits.
	 */
	private static final long[] BETS = {10L, 20L, 50L, 100L, 250L, 500L};

	private final CasinoPracticeUi ui;
	private final BlackjackGame game;
	/**
	 * Kept in table units; render clamps it into the playable range between rounds.
	 */
	private long selectedBetChips;

	BlackjackPanel(Activity activity, boolean tablet, BlackjackGame game, Runnable close) {
		this.game = game;
		this.selectedBetChips = game.minBetChips();
		this.ui = new CasinoPracticeUi(activity, tablet, game.name(), close);
		// Initial draw so the view is populated before view() hands it out.
		render();
	}

	View view() { return ui.view(); }

	private void render() {
		ui.clear();
		ui.balance(CasinoPracticeUi.chips(game.chips()));
		BlackjackGame.Phase phase = game.phase();
		long minimum = game.minBetChips();
		long maximum = game.maxPlayableChips();
		// Clamping is skipped mid-round so the chosen size survives, and skipped when the minimum
		// is unaffordable: minimum 10 and maximum 4 would give max(10, 4) = 10, above the maximum.
		if (phase != BlackjackGame.Phase.PLAYER_TURN && maximum >= minimum) {
			selectedBetChips = Math.max(minimum, Math.min(selectedBetChips, maximum));
		}
		ui.beginTable(false);
		List<BlackjackGame.HandView> hands = game.playerHands();
		// Before the first deal there are no cards, so empty hands are drawn for dealer and
		// player.
		if (phase == BlackjackGame.Phase.BETTING) {
			ui.hand("Crupier · Bot", Collections.<PracticeDeck.Card>emptyList(), 0, "");
			ui.hand("Tu mano", Collections.<PracticeDeck.Card>emptyList(), 0, "");
		} else {
			showCards(hands);
		}
		if (phase == BlackjackGame.Phase.PLAYER_TURN) {
			// Sums every hand's bet, so after a split or double the whole stake on the table is
			// shown.
			long committed = 0L;
			for (BlackjackGame.HandView hand : hands) committed += hand.bet;
			ui.tableStake("Fichas en juego",
					CasinoPracticeUi.chips(committed), true);
			showPlayerActions();
		} else {
			if (phase == BlackjackGame.Phase.COMPLETE) showResult();
			if (maximum >= minimum) {
				ui.wagerSpots(new String[]{"Apuesta\n" + CasinoPracticeUi.chips(selectedBetChips * 100L)},
						0, null);
			}
		}
		ui.endTable();

		// Rules summary and bet controls appear only between rounds, when deal or replenish can
		// act.
		if (phase != BlackjackGame.Phase.PLAYER_TURN) {
			String soft17 = game.dealerHitsSoft17()
					? "Crupier pide con 17 suave." : "Crupier se planta con 17 suave.";
			String payout = game.blackjackPaysSixToFive() ? "6:5" : "3:2";
			ui.note(game.deckCount() + (game.deckCount() == 1 ? " baraja" : " barajas")
					+ " · Blackjack paga " + payout + ". " + soft17);
			showBetting(minimum, maximum);
		}
	}

	private void showCards(List<BlackjackGame.HandView> hands) {
		List<PracticeDeck.Card> dealerCards = game.dealerCards();
		BlackjackGame.Score dealerScore = BlackjackGame.score(dealerCards);
		// While hidden, dealerCards holds only the up card, so the score is that card alone; a
		// visible ace scores soft 11 and is shown as 11 / 1.
		int hiddenCards = game.dealerHoleHidden() ? 1 : 0;
		String dealerDetail = hiddenCards != 0
				? "Carta visible " + dealerScore.total + (dealerScore.soft && dealerCards.size() == 1 ? " / 1" : "")
				: dealerScore.total > 21 ? dealerScore.total + " · Se pasó"
				: dealerCards.size() == 2 && dealerScore.total == 21 ? "Blackjack" : value(dealerScore);
		ui.hand("Crupier · Bot", dealerCards, hiddenCards, dealerDetail);

		for (int i = 0; i < hands.size(); i++) {
			BlackjackGame.HandView hand = hands.get(i);
			String title = hands.size() == 1 ? "Tu mano" : "Mano " + (i + 1);
			// The turn marker appears only with split hands; a single hand needs none.
			if (hands.size() > 1 && hand.active) title += " · Tu turno";
			String detail = value(hand.score) + " · Apuesta " + CasinoPracticeUi.chips(hand.bet);
			if (hand.outcome != BlackjackGame.Outcome.PENDING) detail += " · " + outcome(hand.outcome);
			ui.hand(title, hand.cards, 0, detail);
		}
	}

	private void showPlayerActions() {
		List<String> labels = new ArrayList<String>();
		List<Runnable> actions = new ArrayList<Runnable>();
		// Buttons follow the game's can* checks, so Doblar and Separar disappear once the hand has
		// more than two cards or the balance cannot cover a second stake.
		if (game.canHit()) {
			labels.add("Pedir");
			actions.add(() -> { if (game.hit()) render(); });
		}
		if (game.canStand()) {
			labels.add("Plantarse");
			actions.add(() -> { if (game.stand()) render(); });
		}
		if (game.canDouble()) {
			labels.add("Doblar");
			actions.add(() -> { if (game.doubleDown()) render(); });
		}
		if (game.canSplit()) {
			labels.add("Separar");
			actions.add(() -> { if (game.split()) render(); });
		}
		ui.actions(labels.toArray(new String[0]), actions.toArray(new Runnable[0]));
	}

	private void showResult() {
		long net = game.roundNet();
		String text = net > 0 ? "Ganaste " + CasinoPracticeUi.chips(net)
				: net < 0 ? "Perdiste " + CasinoPracticeUi.chips(-net) : "Sin cambio de fichas";
		// A break-even round uses the same positive flag as a win.
		ui.status(text, net >= 0L);
	}

	private void showBetting(long minimum, long maximum) {
		// When the balance is below the minimum bet, the refill button replaces the wager picker
		// and the deal button.
		if (game.canReplenish()) {
			ui.note("Necesitas al menos " + CasinoPracticeUi.chips(minimum * 100L)
					+ " fichas de práctica.");
			ui.action("Reponer fichas de práctica", () -> { if (game.replenish()) render(); });
			return;
		}
		ui.heading("Apuesta");
		ui.wagers(BETS, minimum, maximum, selectedBetChips, value -> {
			selectedBetChips = value;
			render();
		});
		ui.action("Repartir", () -> {
			// If deal refuses, nothing is re-rendered and the selection stays as it is.
			if (game.deal(selectedBetChips * 100L)) render();
		});
	}

	private static String outcome(BlackjackGame.Outcome outcome) {
		switch (outcome) {
			case BLACKJACK: return "Blackjack";
			case WIN: return "Ganaste";
			case PUSH: return "Empate";
			case LOSS: return "Perdiste";
			case BUST: return "Te pasaste";
			default: return "";
		}
	}

	private static String value(BlackjackGame.Score score) {
		return score.total + (score.soft ? " suave" : "");
	}
}
