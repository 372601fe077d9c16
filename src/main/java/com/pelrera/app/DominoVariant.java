/*
 * Maps a room's JSON into a domino variant code and derives its display name, wire string, hand
 * size, pip range and capacity choices. The codes NINE and SIX equal their pip counts, while
 * PINTINTIN and LONGANA are extra codes allowed only on a matching tile set; -1 marks anything
 * unsupported.
 */
package com.pelrera.app;

import android.widget.Spinner;

import org.json.JSONObject;

final class DominoVariant {
    static final int NINE = 9, SIX = 6, PINTINTIN = 10, LONGANA = 11;
    private static final String[] PINTINTIN_OPTIONS = {
        "2 jugadores · 5 fichas", "3 jugadores · 5 fichas", "4 jugadores · 5 fichas"};
    private static final String[] LONGANA_OPTIONS = {
        "2 jugadores", "3 jugadores", "4 jugadores"};

    private DominoVariant() {}
    /**
     * With no variant, 9 or 6 pips pass straight through as the mode; "pintintin" needs 6 pips and
     * "longana" needs 9, so "longana" with 6 pips yields -1.
     */
    static int mode(JSONObject room, int tilePips) {
        if (!room.has("variant") || room.isNull("variant")) {
            return tilePips == NINE || tilePips == SIX ? tilePips : -1;
        }
        String variant = room.optString("variant");
        if ("pintintin".equals(variant) && tilePips == SIX) return PINTINTIN;
        return "longana".equals(variant) && tilePips == NINE ? LONGANA : -1;
    }

    static String wire(int variant) {
        return variant == PINTINTIN ? "pintintin" : variant == LONGANA ? "longana" : "";
    }

    static String name(int variant) {
        // Any code not matched earlier, including -1, falls through to the double-nine name.
        return variant == PINTINTIN ? "Pintintín"
            : variant == LONGANA ? "La Longana"
            : variant == SIX ? "Doble seis" : "Doble nueve";
    }

    /**
     * Starts from the variant's standard hand and accepts only 2 to 4 participants. A room without
     * handSize gets the standard size for the base variants but -1 for the additional ones, which
     * must state it. Beyond the standard, only Longana 8, Pintintín 6, or Pintintín 7 with exactly
     * three participants pass; Pintintín 7 with four players yields -1.
     */
    static int handSize(JSONObject room, int variant, int participants) {
        if (variant < 0 || participants < 2 || participants > 4) return -1;
        int standard = variant == PINTINTIN ? 5
            : variant == LONGANA ? 6 : variant == SIX ? 7 : 10;
        if (!room.has("handSize")) return additional(variant) ? -1 : standard;
        Object value = room.opt("handSize");
        if (!TableManagementPolicy.integer(value, 1L)) return -1;
        long hand = ((Number) value).longValue();
        if (hand == standard) return standard;
        return (variant == LONGANA && hand == 8)
            || (variant == PINTINTIN
                && (hand == 6 || participants == 3 && hand == 7))
            ? (int) hand : -1;
    }

    static Spinner formats(TableCreationForm form, int variant, int fallback,
            int fixedTeam) {
        String[] sizes = variant == PINTINTIN ? PINTINTIN_OPTIONS : LONGANA_OPTIONS;
        // The default index is fallback minus two clamped to 0..2, so a fallback of 4 selects the
        // third option and 1 selects the first.
        return form.choice("capacity", "Formato de " + name(variant),
            sizes, Math.max(0, Math.min(2, fallback - 2)));
    }

    /**
     * Reverses the index offset above, relying on the options being listed for 2, 3 and 4 players
     * in that order.
     */
    static int capacity(Spinner selector) { return selector.getSelectedItemPosition() + 2; }

    static boolean additional(int variant) {
        return variant == PINTINTIN || variant == LONGANA;
    }

    static int handSize(int variant, Spinner capacity) {
        // Gives the standard hand for the additional variants; the spinner argument is not read.
        return variant == LONGANA ? 6 : 5;
    }

    static int maxPip(int variant) {
        return variant == SIX || variant == PINTINTIN ? 6 : 9;
    }
}
