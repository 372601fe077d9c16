/*
 * Simulates practice baccarat rounds dealt from a card shoe, and tracks a chip balance held in
 * hundredths of a chip. play checks the bet against the table limits and deals the hands. It then
 * draws third cards by the fixed rules in total and bankerDraws, and hands the cards to Round,
 * which settles the winner and the net; the game takes Round's resulting balance as its own. Each
 * table setting comes from an optional config, and every accessor falls back to a built-in default
 * when the config is null. reset restores the starting balance and builds a fresh shoe.
 */
package com.pelrera.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

final class BaccaratGame {
    enum Bet {
        PUNTO("Punto"),
        BANCA("Banca"),
        EMPATE("Empate");

        final String label;

        Bet(String label) { this.label = label; }
    }

    /**
     * Starting balance in whole chips, used by the constructors that take no chip count.
     */
    static final long STARTING_CHIPS = 1_000;

    private static final long CENTS_PER_CHIP = 100;

    /**
     * Each hand holds at most three cards, so play reshuffles below this count and a round never
     * runs the shoe dry mid-deal.
     */
    private static final int HAND_MAX_CARDS = 6;

    /** Table rules; null falls back to the built-in defaults. */
    private final CasinoTableConfig config;

    private PracticeDeck shoe;
    private final long initialBalanceCents;
    private long balanceCents;
    private Round lastRound;

    BaccaratGame() {
        this(null, STARTING_CHIPS, null);
    }

    BaccaratGame(CasinoTableConfig config) {
        this(null, STARTING_CHIPS, Objects.requireNonNull(config));
    }

    BaccaratGame(PracticeDeck shoe, long startingChips) { this(Objects.requireNonNull(shoe), startingChips, null); }

    BaccaratGame(PracticeDeck shoe, long startingChips, CasinoTableConfig config) {
        // The upper limit keeps startingChips * CENTS_PER_CHIP from overflowing a long.
        if (startingChips < 1 || startingChips > Long.MAX_VALUE / CENTS_PER_CHIP) {
            throw new IllegalArgumentException("Saldo de práctica no válido.");
        }
        // config must be set before the shoe is built, because deckCount() reads it.
        this.config = config;
        this.shoe = shoe == null ? PracticeDeck.shuffled(deckCount()) : shoe;
        initialBalanceCents = startingChips * CENTS_PER_CHIP;
        balanceCents = initialBalanceCents;
    }

    long balanceCents() {
        return balanceCents;
    }

    long availableWholeChips() {
        return balanceCents / CENTS_PER_CHIP;
    }

    Round lastRound() {
        return lastRound;
    }

    String name() { return config == null ? "Baccarat" : config.name; }
    long minBetChips() { return config == null ? 1 : config.minBetChips; }
    long maxBetChips() { return config == null ? Long.MAX_VALUE / CENTS_PER_CHIP : config.maxBetChips; }
    int deckCount() { return config == null ? 6 : config.deckCount; }
    int bankerCommissionPercent() { return config == null ? 5 : config.bankerCommissionPercent; }
    int tiePayout() { return config == null ? 8 : config.tiePayout; }

    long maxPlayableChips(Bet bet) {
        // The stake is capped by the table maximum, by the whole chips held, and by the largest
        // stake whose winning profit still fits in a long once added to the balance. For example,
        // an Empate bet at a tie payout of 8 adds 800 cents per chip.
        return Math.min(Math.min(maxBetChips(), availableWholeChips()),
                (Long.MAX_VALUE - balanceCents) / profitCentsPerChip(bet));
    }

    void reset() {
        shoe = PracticeDeck.shuffled(deckCount());
        balanceCents = initialBalanceCents;
        lastRound = null;
    }

    Round play(Bet bet, long stakeChips) {
        if (bet == null || stakeChips < minBetChips() || stakeChips > maxPlayableChips(bet)) {
            throw new IllegalArgumentException("Elige una apuesta entre los límites de la mesa que puedas cubrir.");
        }
        if (shoe.remaining() < HAND_MAX_CARDS) shoe = PracticeDeck.shuffled(deckCount());

        List<PracticeDeck.Card> punto = new ArrayList<>(3);
        List<PracticeDeck.Card> banca = new ArrayList<>(3);
        // Cards are dealt alternately, Punto first.
        for (int i = 0; i < 2; i++) {
            punto.add(shoe.next());
            banca.add(shoe.next());
        }

        int puntoTotal = total(punto);
        int bancaTotal = total(banca);
        // A natural 8 or 9 in either hand ends the draw phase for both hands.
        boolean natural = puntoTotal >= 8 || bancaTotal >= 8;
        if (!natural) {
            // -1 marks that Punto stood, which makes bankerDraws fall back to the plain 0–5 rule.
            int puntoThird = -1;
            if (puntoTotal <= 5) {
                PracticeDeck.Card third = shoe.next();
                punto.add(third);
                puntoThird = points(third);
            }
            if (bankerDraws(bancaTotal, puntoThird)) banca.add(shoe.next());
        }

        // Round recomputes the totals and works out the winner and the net itself; the game only
        // copies back the new balance.
        lastRound = new Round(punto, banca, natural, bet, stakeChips, balanceCents,
                profitCentsPerChip(bet));
        balanceCents = lastRound.balanceCents;
        return lastRound;
    }

    /**
     * Returns the profit in cents per winning chip: Banca at 5% commission pays 95, Empate at 8 to
     * 1 pays 800, and Punto pays even money, 100.
     */
    private int profitCentsPerChip(Bet bet) {
        switch (bet) {
            case BANCA: return 100 - bankerCommissionPercent();
            case EMPATE: return tiePayout() * 100;
            default: return 100;
        }
    }

    private static int points(PracticeDeck.Card card) {
        // Ranks of 10 and above count zero.
        return card.rank < 10 ? card.rank : 0;
    }

    static int total(List<PracticeDeck.Card> cards) {
        int total = 0;
        for (PracticeDeck.Card card : cards) total += points(card);
        // Only the last digit counts: a 7 and an 8 make 15, which scores 5.
        return total % 10;
    }

    /**
     * Decides Banca's third card from its two-card total and the value of Punto's third card, or
     * from a negative value when Punto stood. For example, a banker total of 4 stands against a
     * Punto third card of 1 and draws against a 5.
     */
    static boolean bankerDraws(int banker, int playersThird) {
        if (playersThird < 0) return banker <= 5;
        switch (banker) {
            case 0:
            case 1:
            case 2:
                return true;
            case 3:
                return playersThird != 8;
            case 4:
                return playersThird >= 2 && playersThird <= 7;
            case 5:
                return playersThird >= 4 && playersThird <= 7;
            case 6:
                return playersThird == 6 || playersThird == 7;
            default:
                return false;
        }
    }

    static final class Round {
        final List<PracticeDeck.Card> punto;
        final List<PracticeDeck.Card> banca;
        final int puntoTotal;
        final int bancaTotal;
        final boolean natural;
        final Bet selected;
        final Bet winner;
        final long stakeCents;
        final long netCents;
        final long balanceCents;

        private Round(List<PracticeDeck.Card> punto, List<PracticeDeck.Card> banca,
                boolean natural, Bet selected, long stakeChips, long startingBalance,
                int profitCentsPerChip) {
            // These are read-only views of the lists that play built, and play keeps no other
            // reference to those lists.
            this.punto = Collections.unmodifiableList(punto);
            this.banca = Collections.unmodifiableList(banca);
            puntoTotal = total(punto);
            bancaTotal = total(banca);
            this.natural = natural;
            this.selected = selected;
            // Equal totals give Empate; otherwise the higher total wins.
            winner = puntoTotal == bancaTotal ? Bet.EMPATE
                    : puntoTotal > bancaTotal ? Bet.PUNTO : Bet.BANCA;
            stakeCents = stakeChips * CENTS_PER_CHIP;
            // A correct pick earns the stake times the per-chip profit, and a tie leaves Punto and
            // Banca stakes untouched (net 0). Any other result forfeits the stake: for example, 10
            // chips on Punto losing to Banca nets −1000 cents.
            netCents = selected == winner ? stakeChips * profitCentsPerChip
                    : winner == Bet.EMPATE ? 0 : -stakeCents;
            balanceCents = startingBalance + netCents;
        }
    }
}
