/*
 * Parses the union lobby's player and table counts from a response, or yields null if any field is
 * missing or inconsistent. fromResponse reads unionOverview, its tables and their cardVariants,
 * and count turns each field into an int or -1. The per-card counts are stored in GameVariant
 * display order, so occupied can look one up by variant.
 */
package com.pelrera.app;

import org.json.JSONObject;

final class UnionLobbyOverview {
    private static final GameVariant[] VARIANTS = GameVariant.displayOrder();

    final int onlinePlayers;
    final int totalTables;
    final int occupiedTables;
    final int chessOccupied;
    final int dominoOccupied;
    /**
     * Indexed in parallel with VARIANTS.
     */
    private final int[] cardOccupied;

    private UnionLobbyOverview(
            int onlinePlayers, int totalTables, int occupiedTables,
            int chessOccupied, int dominoOccupied, int[] cardOccupied) {
        this.onlinePlayers = onlinePlayers;
        this.totalTables = totalTables;
        this.occupiedTables = occupiedTables;
        this.chessOccupied = chessOccupied;
        this.dominoOccupied = dominoOccupied;
        this.cardOccupied = cardOccupied;
    }

    static UnionLobbyOverview fromResponse(JSONObject response) {
        JSONObject overview = response.optJSONObject("unionOverview");
        JSONObject tables = overview == null ? null : overview.optJSONObject("tables");
        JSONObject cardVariants = tables == null ? null : tables.optJSONObject("cardVariants");
        if (cardVariants == null) {
            return null;
        }

        int online = count(overview, "onlinePlayers");
        int total = count(tables, "total");
        int occupied = count(tables, "occupied");
        int chess = count(tables, "chess");
        int domino = count(tables, "domino");
        // occupied is non-negative here, so total < occupied also rejects a failed total of -1.
        if (online < 0 || occupied < 0 || total < occupied || chess < 0 || domino < 0) {
            return null;
        }

        int[] cards = new int[VARIANTS.length];
        // The sum is kept in a long so large counts cannot overflow int. E.g. chess 2, domino 1
        // and cards 3 and 0 give 6.
        long cardTotal = (long) chess + domino;
        for (int i = 0; i < VARIANTS.length; i++) {
            int value = count(cardVariants, VARIANTS[i].id);
            if (value < 0) {
                return null;
            }
            cards[i] = value;
            cardTotal += value;
        }
        // Chess, domino and card-variant counts must add up exactly to the occupied total.
        if (cardTotal != occupied) {
            return null;
        }
        return new UnionLobbyOverview(online, total, occupied, chess, domino, cards);
    }

    /**
     * Returns 0 for any variant not in the display order.
     */
    int occupied(GameVariant variant) {
        for (int i = 0; i < VARIANTS.length; i++) {
            if (variant == VARIANTS[i]) {
                return cardOccupied[i];
            }
        }
        return 0;
    }

    private static int count(JSONObject object, String key) {
        Object value = object.opt(key);
        // Values above Integer.MAX_VALUE are rejected so intValue cannot wrap. The Number cast
        // relies on integer having accepted the value.
        if (TableManagementPolicy.integer(value, 0) && ((Number) value).longValue() <= Integer.MAX_VALUE) {
            return ((Number) value).intValue();
        }
        return -1;
    }
}
