package com.pelrera.app;

import java.util.Arrays;

/** Pure layout rules for table decorations. */
public final class TableDecorPolicy {
    private TableDecorPolicy() {}

    /** A hand is shown when its number is positive and it is betting, drawing, or finished after a street. */
    public static boolean hasHand(int handNumber, String phase, int street) {
        // A finished hand is shown only if at least one street was reached.
        return handNumber > 0 && ("betting".equals(phase) || "draw".equals(phase)
                || "finished".equals(phase) && street > 0);
    }

    /**
     * Draw quantity per seat. Invalid input, out-of-range seats or quantities, and duplicated seats
     * yield -1 for the affected seats.
     */
    public static int[] drawQuantities(int playerLimit, int seatCount, int[] seatIndexes, int[] quantities) {
        // Always two entries indexed by seat; -1 means unknown.
        int[] byKnownSeat = new int[] { -1, -1 };
        // Player limit must be 2 or 3 and seat count 1 or 2; anything else leaves both seats -1.
        if ((playerLimit != 2 && playerLimit != 3) || (seatCount != 1 && seatCount != 2)
                || seatIndexes == null || quantities == null || seatIndexes.length != quantities.length) {
            return byKnownSeat;
        }
        boolean[] seen = new boolean[2];
        boolean[] duplicate = new boolean[2];
        for (int pair = 0; pair < seatIndexes.length; pair++) {
            int seat = seatIndexes[pair];
            // Out-of-range seats are ignored; with one seat, entry 1 stays -1.
            if (seat < 0 || seat >= seatCount) continue;
            if (seen[seat]) {
                duplicate[seat] = true;
                byKnownSeat[seat] = -1;
                continue;
            }
            seen[seat] = true;
            int quantity = quantities[pair];
            // A quantity outside 0..playerLimit leaves the seat at -1.
            if (quantity >= 0 && quantity <= playerLimit) byKnownSeat[seat] = quantity;
        }
        // A seat given more than once ends at -1 whatever its quantities.
        for (int seat = 0; seat < duplicate.length; seat++) if (duplicate[seat]) byKnownSeat[seat] = -1;
        return byKnownSeat;
    }

    /** Resets every entry to -1. */
    public static void clear(int[] state) {
        Arrays.fill(state, -1);
    }
}
