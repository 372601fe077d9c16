/*
 * Builds the baccarat practice screen through CasinoPracticeUi and redraws all of it with paint
 * after each tap. The selected side and the chip stake live in fields; the tap handlers change
 * these fields and then repaint. Each paint clamps the stake again to the game's current limits.
 * When the balance cannot cover the table minimum, a reset action replaces the wagering controls.
 */
package com.pelrera.app;

import android.app.Activity;
import android.view.View;

import java.util.Collections;

final class BaccaratPanel {
    private static final BaccaratGame.Bet[] BETS = BaccaratGame.Bet.values();

    /**
     * Quick-pick stake sizes in whole chips, which ui.wagers offers within the current limits.
     */
    private static final long[] STAKES = {1, 5, 10, 25, 50, 100};

    private final BaccaratGame game;

    private final CasinoPracticeUi ui;

    /** Selected whole-chip bet size. */
    private long chips;

    private BaccaratGame.Bet selection = BaccaratGame.Bet.PUNTO;
    private final String[] betLabels;

    BaccaratPanel(Activity activity, boolean landscape, BaccaratGame game,
            Runnable close) {
        this.game = game;
        // The stake starts at 10 chips, clamped to the table's bet range; for example, a minimum
        // of 25 gives 25.
        chips = Math.max(game.minBetChips(),
                Math.min(10, game.maxBetChips()));
        // Banca's payout reads 1 a 1 when there is no commission and 0,95 a 1 for any other
        // commission.
        betLabels = new String[] {
            "Punto\n1 a 1",
            "Banca\n" + (game.bankerCommissionPercent() == 0 ? "1" : "0,95")
                    + " a 1",
            "Empate\n" + game.tiePayout() + " a 1"};
        ui = new CasinoPracticeUi(activity, landscape, game.name(), close);
        paint();
    }

    View view() {
        return ui.view();
    }

    private void paint() {
        long minimum = game.minBetChips();
        long maximum = game.maxPlayableChips(selection);
        // maxPlayableChips falls below the minimum when the balance cannot cover the smallest bet,
        // for example a 25-chip minimum with 24 chips left.
        boolean canBet = maximum >= minimum;
        // Keeps the remembered stake inside the current limits, because a loss or a change of side
        // can lower the maximum.
        if (canBet) chips = Math.max(minimum, Math.min(chips, maximum));
        ui.clear();
        ui.balance(CasinoPracticeUi.chips(game.balanceCents()));
        BaccaratGame.Round round = game.lastRound();
        ui.beginTable(true);
        ui.hand("Punto", round == null
                ? Collections.<PracticeDeck.Card>emptyList() : round.punto, 0,
                round == null ? "" : score(round.puntoTotal, round.natural));
        ui.hand("Banca · Bot", round == null
                ? Collections.<PracticeDeck.Card>emptyList() : round.banca, 0,
                round == null ? "" : score(round.bancaTotal, round.natural));
        if (round != null) showResult(round);
        // With no playable bet, no spot is highlighted and no handler is passed.
        ui.wagerSpots(betLabels, canBet ? selection.ordinal() : -1,
                canBet ? index -> {
                    selection = BETS[index];
                    paint();
                } : null);
        if (canBet) {
            // Chip counts are multiplied by 100 because CasinoPracticeUi.chips takes cents, as the
            // balance call shows.
            ui.tableStake("Apuesta a " + selection.label,
                    CasinoPracticeUi.chips(chips * 100), false);
        }
        ui.endTable();
        if (!canBet) {
            ui.note("Necesitas al menos " + CasinoPracticeUi.chips(minimum * 100)
                    + " fichas de práctica.");
            ui.action("Reiniciar práctica", () -> {
                game.reset();
                // After reset the stake restarts at 10 chips clamped to the limits, and paint then
                // clamps it again to the new playable maximum.
                chips = Math.max(minimum,
                        Math.min(10, game.maxBetChips()));
                paint();
            });
            return;
        }
        ui.note(game.deckCount() + (game.deckCount() == 1 ? " baraja" : " barajas")
                + " · Empate devuelve la apuesta a Punto y Banca.");
        ui.heading("Fichas a apostar");
        ui.wagers(STAKES, minimum, maximum, chips, v -> {
            chips = v;
            paint();
        });
        ui.action("Apostar " + chips + " a " + selection.label, () -> {
            game.play(selection, chips);
            paint();
        });
    }

    private static String score(int total, boolean natural) {
        // Only a hand that reached 8 or 9 is labelled Natural; the other hand in a natural round
        // shows its plain points.
        return natural && total >= 8 ? total + " · Natural" : total + " puntos";
    }

    private void showResult(BaccaratGame.Round round) {
        // A zero net comes from a tie against a Punto or Banca bet, whose stake is returned.
        if (round.netCents == 0) {
            ui.note("Empate · Recuperas " + CasinoPracticeUi.chips(round.stakeCents)
                    + " fichas.");
            return;
        }
        String headline = round.winner == BaccaratGame.Bet.EMPATE
                ? "Empate" : "Gana " + round.winner.label;
        // The net is shown as its size with an explicit plus or minus sign, and status is told
        // whether the round was a win.
        String sign = round.netCents > 0 ? "+" : "−";
        ui.status(headline + " · " + sign
                        + CasinoPracticeUi.chips(Math.abs(round.netCents)) + " fichas",
                round.netCents > 0);
    }
}
