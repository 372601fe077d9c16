/*
 * Holds pure checks used around table deletion: whether a delete failure is final, whether a JSON
 * value is a whole number in a safe range, and whether a deletion response confirms the requested
 * table.
 */
package com.pelrera.app;

import java.time.Instant;

public final class TableManagementPolicy {
    private TableManagementPolicy() { }

    public static boolean definitiveDeleteRejection(String path, int status, Object code) {
        return "/api/game/delete".equals(path) && status == 403 && Boolean.TRUE.equals(code);
    }

    /**
     * Returns true for finite whole numbers from minimum to 2^53 − 1. With minimum 1, 3.0 passes,
     * while 2.5, 0 or a string fails.
     */
    public static boolean integer(Object raw, long minimum) {
        if (!(raw instanceof Number number)) return false;
        double value = number.doubleValue();
        return Double.isFinite(value) && value >= minimum && value <= 9_007_199_254_740_991D && Math.floor(value) == value;
    }

    /**
     * Every requested field must match what was destroyed, and the room must neither equal
     * committedOnlyBinding nor appear in recentDeletions. deletedAt must parse as an ISO-8601
     * instant at least 1 ms after the epoch; any parse error gives false.
     */
    public static boolean deletionConfirmed(String requestedRoom, long requestedTable,
                                            String requestedToken, String owner,
                                            String destroyedRoom, long destroyedTable,
                                            String confirmationToken, String deletedAt,
                                            String committedOnlyBinding, String[] recentDeletions) {
        if (requestedRoom == null || requestedRoom.isEmpty() || requestedToken == null
            || requestedToken.isEmpty() || requestedTable < 1L || deletedAt == null
            || !requestedRoom.equals(owner) || !requestedRoom.equals(destroyedRoom)
            || requestedTable != destroyedTable || !requestedToken.equals(confirmationToken)
            || requestedRoom.equals(committedOnlyBinding) || recentDeletions == null) return false;
        long deletedMillis;
        try {
            deletedMillis = Instant.parse(deletedAt).toEpochMilli();
        } catch (Exception impossibleDate) {
            return false;
        }
        if (deletedMillis < 1L) return false;
        for (String deleted : recentDeletions) if (requestedRoom.equals(deleted)) return false;
        return true;
    }
}
