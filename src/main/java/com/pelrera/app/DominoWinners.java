/*
 * Resolves which seats win a finished domino game, as a bitmask with bit i for seat i. Seat lists
 * and single seat fields are turned into bits by the same validation, then withdrawn and
 * forfeiting seats are removed from the owing players before the winner is chosen.
 */
package com.pelrera.app;

import org.json.JSONArray;
import org.json.JSONObject;

final class DominoWinners {
    static final String LABEL = "WINNER";
    private static final int EVEN_SEATS = 0b0101;
    private static final int ODD_SEATS = 0b1010;

    private DominoWinners() {}

    /**
     * Malformed or out-of-range entries add no bit, and a null array gives 0.
     */
    static int participants(JSONArray seats, int playerCapacity) {
        int mask = 0;
        for (int i = 0; seats != null && i < seats.length(); i++) {
            mask |= seatBit(seats.opt(i), playerCapacity);
        }
        return mask;
    }

    /**
     * A paidWinnerSeats list, when present, decides the result outright; draws and cancellations
     * give 0. Forfeits count only if an owing player forfeited and the outcome is a forfeit or the
     * exit was a disconnect; then every other owing seat wins, e.g. owing 0b1111 with seat 2
     * disconnected gives 0b1011. A team result takes precedence, otherwise the single winnerSeat
     * counts.
     */
    static int resolve(JSONObject game, int owePlayers, int playerCapacity,
            boolean teamGame) {
        if (game == null) {
            return 0;
        }
        int withdrawn = participants(
            game.optJSONArray("withdrawnSeats"), playerCapacity);
        JSONArray paid = game.optJSONArray("paidWinnerSeats");
        if (paid != null) {
            return participants(paid, playerCapacity) & owePlayers & ~withdrawn;
        }
        JSONObject outcome = game.optJSONObject("settlement");
        String type = outcome == null ? "" : outcome.optString("outcome");
        if (type.equals("draw") || type.equals("cancelled")) {
            return 0;
        }
        int forfeit = participants(game.optJSONArray("forfeitedSeats"), playerCapacity)
            | seatBit(game.opt("forfeitedSeat"), playerCapacity);
        if (outcome != null && type.equals("forfeit")) {
            forfeit |= participants(
                outcome.optJSONArray("forfeitedSeats"), playerCapacity)
                | seatBit(outcome.opt("forfeitedSeat"), playerCapacity);
        }
        boolean forfeited = (owePlayers & forfeit) != 0
            && (type.equals("forfeit") || "disconnect".equals(
                game.optString("exitKind")));
        int owingWinners = owePlayers & ~withdrawn & ~(forfeited ? forfeit : 0);
        Object team = game.opt("winningTeam");
        // Capacity 2 accepts only team 0 or 1, which also guarantees the Number cast below.
        if (teamGame && seatBit(team, 2) != 0) {
            return teamSeats(((Number) team).intValue()) & owingWinners;
        }
        if (forfeited) {
            return owingWinners;
        }
        return seatBit(game.opt("winnerSeat"), playerCapacity) & owingWinners;
    }

    static int teamSeats(int team) {
        if (team < 0) {
            return 0;
        }
        // Even teams hold seats 0 and 2, odd teams seats 1 and 3.
        return team % 2 == 0 ? EVEN_SEATS : ODD_SEATS;
    }

    private static int seatBit(Object value, int playerCapacity) {
        if (!(value instanceof Number)) {
            return 0;
        }
        double seat = ((Number) value).doubleValue();
        // Fractions and seats outside 0..capacity-1 give 0, so 2.0 gives 0b100 while 2.5 gives 0.
        return seat < 0 || seat >= playerCapacity || seat != Math.floor(seat)
            ? 0 : 1 << (int) seat;
    }
}
