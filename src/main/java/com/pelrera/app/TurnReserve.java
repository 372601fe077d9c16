/*
 * Static helpers that read a turn grace reserve from a JSON model: they validate the amount,
 * decide whether grace is running, compute what is left during the current turn, and format it as
 * a caption or a 0..1 fraction.
 */
package com.pelrera.app;

import org.json.JSONObject;

final class TurnReserve {
    static final long LIMIT_MS = 60_000L;
    private static final float DISPLAY_DURATION_MS = 30_000f;

    private TurnReserve() {
    }

    static long amount(JSONObject model) {
        return amount(model, "turnGraceRemainingMs");
    }

    /**
     * Returns -1 when the model or value is missing, when SnapshotRules.integer rejects the value,
     * or when it exceeds 60000 ms.
     */
    static long amount(JSONObject model, String key) {
        Object source = model == null ? null : model.opt(key);
        if (!SnapshotRules.integer(source, 0L)) {
            return -1;
        }
        long value = ((Number) source).longValue();
        return value <= LIMIT_MS ? value : -1;
    }

    /**
     * Active when the model flags it explicitly, or when a positive start precedes end and now has
     * reached start.
     */
    static boolean active(
            JSONObject model,
            long now,
            String startKey,
            String endKey) {
        if (model == null) {
            return false;
        }
        long start = model.optLong(startKey, 0);
        long end = model.optLong(endKey, 0);
        return Boolean.TRUE.equals(model.opt("turnGraceActive"))
                || (start > 0
                && start < end
                && now >= start);
    }

    /**
     * Returns the reserve unchanged, or -1, unless grace is active on the current turn; then it is
     * capped by time to end, so reserve 45000 with 12000 ms left gives 12000.
     */
    static long remaining(
            JSONObject model,
            long now,
            boolean currentTurn,
            String startKey,
            String endKey) {
        long reserve = amount(model);
        if (reserve < 0 || !currentTurn || !active(model, now, startKey, endKey)) {
            return reserve;
        }
        long end = model.optLong(endKey, 0);
        return end <= 0 ? reserve : Math.min(reserve, Math.max(0, end - now));
    }

    /**
     * Rounds up to whole seconds, so 1 ms gives "1 s".
     */
    static String caption(long milliseconds, boolean added) {
        return (added ? "Tiempo extra " : "Reserva ") + ((milliseconds + 999) / 1000) + " s";
    }

    /**
     * Scales against 30 s and clamps: 15000 gives 0.5, while 60000 clamps to 1.
     */
    static float fraction(long milliseconds) {
        return Math.max(0f, Math.min(1f, milliseconds / DISPLAY_DURATION_MS));
    }
}
