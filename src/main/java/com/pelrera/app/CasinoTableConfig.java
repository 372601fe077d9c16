/*
 * Holds the validated rules for one blackjack or baccarat table. The constructor checks the name,
 * bet limits, deck count, commission and tie payout, and throws IllegalArgumentException with a
 * Spanish message on any bad value, so every instance is valid. classic and botTable build preset
 * tables through that same constructor. json and read use the same keys, so a stored table is
 * checked again when it is read back.
 */
package com.pelrera.app;

import org.json.JSONException;
import org.json.JSONObject;

/** Name and rules of a casino table. */
final class CasinoTableConfig {
    /**
     * Only these deck counts are accepted, and their order sets the positions that deckIndex
     * returns: 6 decks gives index 3.
     */
    static final int[] DECKS = {1, 2, 4, 6, 8};

    final String name;
    final int minBetChips;
    final int maxBetChips;
    final int deckCount;
    final boolean dealerHitsSoft17;
    final boolean blackjackPaysSixToFive;
    final boolean allowDouble;
    final boolean allowSplit;
    /** Banker commission percentage: 0 or 5. */
    final int bankerCommissionPercent;
    /** Tie payout: 8 or 9. */
    final int tiePayout;

    CasinoTableConfig(String name, int minBetChips, int maxBetChips,
                      int deckCount, boolean dealerHitsSoft17,
                      boolean blackjackPaysSixToFive, boolean allowDouble,
                      boolean allowSplit, int bankerCommissionPercent,
                      int tiePayout) {
        // A null name becomes empty and surrounding spaces are trimmed first, so a null or blank
        // name fails the check below, and the 48-character limit is measured after trimming.
        this.name = name == null ? "" : name.trim();
        if (this.name.isEmpty() || this.name.length() > 48 ||
                this.name.matches(".*[\\p{Cntrl}].*")) {
            throw new IllegalArgumentException(
                    "Escribe un nombre de mesa de 1 a 48 caracteres.");
        }
        // The maximum may equal the minimum, but min 10 with max 5 is rejected, as is any minimum
        // above 1,000 even when the maximum is higher.
        if (minBetChips < 1 || minBetChips > 1000 ||
                maxBetChips < minBetChips || maxBetChips > 100000) {
            throw new IllegalArgumentException(
                    "El mínimo debe estar entre 1 y 1.000 y el máximo entre el mínimo y 100.000.");
        }
        if (!validDecks(deckCount) ||
                (bankerCommissionPercent != 0 && bankerCommissionPercent != 5) ||
                (tiePayout != 8 && tiePayout != 9)) {
            throw new IllegalArgumentException("Revisa las reglas elegidas.");
        }
        this.minBetChips = minBetChips;
        this.maxBetChips = maxBetChips;
        this.deckCount = deckCount;
        this.dealerHitsSoft17 = dealerHitsSoft17;
        this.blackjackPaysSixToFive = blackjackPaysSixToFive;
        this.allowDouble = allowDouble;
        this.allowSplit = allowSplit;
        this.bankerCommissionPercent = bankerCommissionPercent;
        this.tiePayout = tiePayout;
    }

    /**
     * Only the name and bet limits depend on the game: baccarat gets 1 to 100 chips and blackjack
     * 10 to 500. Both get 6 decks, a 5 percent commission, a tie payout of 8, and double and split
     * allowed.
     */
    static CasinoTableConfig classic(boolean baccarat) {
        return new CasinoTableConfig(
                baccarat ? "Baccarat clásico" : "Blackjack clásico",
                baccarat ? 1 : 10, baccarat ? 100 : 500, 6,
                false, false, true, true, 5, 8);
    }

    /** Practice table 1 or 2 with the classic rules. */
    static CasinoTableConfig botTable(boolean baccarat, int number) {
        if (number < 1 || number > 2) {
            throw new IllegalArgumentException("Número de mesa de práctica no válido.");
        }
        // Copies every rule and limit from the classic table, so only the name differs, for
        // example "Blackjack · Mesa 2".
        CasinoTableConfig base = classic(baccarat);
        return new CasinoTableConfig(
                (baccarat ? "Bacará" : "Blackjack") + " · Mesa " + number,
                base.minBetChips, base.maxBetChips, base.deckCount,
                base.dealerHitsSoft17, base.blackjackPaysSixToFive,
                base.allowDouble, base.allowSplit,
                base.bankerCommissionPercent, base.tiePayout);
    }

    JSONObject json() throws JSONException {
        return new JSONObject()
                .put("name", name).put("min", minBetChips).put("max", maxBetChips)
                .put("decks", deckCount).put("hitSoft17", dealerHitsSoft17)
                .put("paySixToFive", blackjackPaysSixToFive)
                .put("double", allowDouble).put("split", allowSplit)
                .put("commission", bankerCommissionPercent).put("tie", tiePayout);
    }

    /**
     * A missing key throws JSONException, and stored values outside the allowed ranges then throw
     * IllegalArgumentException from the constructor.
     */
    static CasinoTableConfig read(JSONObject value) throws JSONException {
        return new CasinoTableConfig(value.getString("name"),
                value.getInt("min"), value.getInt("max"), value.getInt("decks"),
                value.getBoolean("hitSoft17"), value.getBoolean("paySixToFive"),
                value.getBoolean("double"), value.getBoolean("split"),
                value.getInt("commission"), value.getInt("tie"));
    }

    /**
     * A count not in DECKS throws instead of returning a sentinel index.
     */
    static int deckIndex(int value) {
        for (int index = 0; index < DECKS.length; index++) {
            if (DECKS[index] == value) return index;
        }
        throw new IllegalArgumentException("Cantidad de barajas no válida");
    }

    private static boolean validDecks(int value) {
        for (int allowed : DECKS) {
            if (allowed == value) return true;
        }
        return false;
    }
}
