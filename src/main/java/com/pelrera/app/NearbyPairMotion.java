/*
 * Schedules a short travel animation for each nearby pair, once per server minute, on a server
 * clock extrapolated from the elapsed clock. accept anchors that clock to a snapshot and gives
 * each new pair key a first minute one past the current minute, so a pair never starts mid-run.
 * progress and nextDelay read the same clock. A seat change or a null snapshot clears everything.
 */
package com.pelrera.app;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class NearbyPairMotion {
    static final long MINUTE_MS = 60_000L;
    static final long DURATION_MS = 1_200L;
    private TableLocationAdvisory.Snapshot snapshot;
    private long serverAnchor;
    private long receivedAt;
    private final Map<String, Long> firstMinute = new HashMap<>();

    void accept(TableLocationAdvisory.Snapshot next, long elapsed) {
        // The same snapshot instance is ignored, so its anchor is not reset.
        if (next == snapshot) return;
        if (next == null || (snapshot != null && !snapshot.seat.same(next.seat))) clear();
        snapshot = next;
        // A negative receivedElapsed falls back to the current elapsed time.
        receivedAt = next == null || next.receivedElapsed < 0 ? elapsed : next.receivedElapsed;
        serverAnchor = next == null ? 0 : next.serverNow;
        if (next == null || serverAnchor <= 0) { firstMinute.clear(); return; }
        // For example, anchor 3_630_000 with no time passed is minute 60, so new pairs first run
        // in minute 61.
        long current = (serverAnchor + Math.max(0, elapsed - receivedAt)) / MINUTE_MS;
        Set<String> active = new HashSet<>();
        for (TableLocationAdvisory.Pair pair : next.nearby) {
            String key = pair.key(); active.add(key);
            if (!firstMinute.containsKey(key)) firstMinute.put(key, current + 1);
        }
        // Keys no longer in the snapshot are dropped.
        firstMinute.keySet().retainAll(active);
    }

    private long serverTime(long elapsed) {
        // Returns 0 for unknown: no snapshot or anchor, an elapsed time before receipt, or more
        // than 125s since receipt.
        if (snapshot == null || serverAnchor <= 0 || elapsed < receivedAt
            || elapsed - receivedAt > 125_000L) return 0;
        return serverAnchor + elapsed - receivedAt;
    }

    float progress(TableLocationAdvisory.Pair pair, long elapsed, boolean reduced) {
        long serverNow = serverTime(elapsed);
        // -1 means draw no motion, including under reduced motion.
        if (reduced || serverNow <= 0) return -1;
        long minute = serverNow / MINUTE_MS, phase = serverNow % MINUTE_MS;
        Long first = firstMinute.get(pair.key());
        // A pair not yet seen is registered for the next minute and stays still this minute.
        if (first == null) { firstMinute.put(pair.key(), minute + 1); return -1; }
        if (minute < first || phase >= DURATION_MS) return -1;
        // Runs only in the first 1.2s of a minute. For example, phase 300 gives 0.25, and 0.75 in
        // an odd minute.
        float linear = phase / (float) DURATION_MS;
        return minute % 2 == 0 ? linear : 1f - linear;  // runs in odd minutes travel in reverse
    }

    long nextDelay(long elapsed, boolean reduced) {
        long serverNow = serverTime(elapsed);
        // 16ms while any pair is mid-run, otherwise until the next minute, never below 16. For
        // example, phase 59_990 gives 16.
        if (reduced || serverNow <= 0 || firstMinute.isEmpty()) return -1;
        long minute = serverNow / MINUTE_MS, phase = serverNow % MINUTE_MS;
        for (Long first : firstMinute.values()) {
            if (minute >= first && phase < DURATION_MS) return 16;
        }
        return Math.max(16, MINUTE_MS - phase);      // wake at the next shared minute boundary
    }

    void retain(Set<String> active) { firstMinute.keySet().retainAll(active); }

    void clear() { snapshot = null; receivedAt = 0; serverAnchor = 0; firstMinute.clear(); }
}
