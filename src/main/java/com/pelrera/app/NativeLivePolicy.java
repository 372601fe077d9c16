/*
 * Tracks whether the live table state is kept fresh by a server-sent event stream or by polling,
 * and decides when a poll may start. Stream events and invalidations move the next allowed pull
 * time. beginRead hands out a numbered Read token, and only the token still active can feed
 * acceptDeadline and complete, which schedules the next pull or a backoff. The policy is bound to
 * one actor and generation, so tokens for any other context are refused. A server clock anchor,
 * advanced by local elapsed time, rejects deadlines that have already passed.
 */
package com.pelrera.app;

import java.util.LinkedHashSet;

/** Decides whether the live table state is fresh via SSE or pulls, and when the next pull may start. */
public final class NativeLivePolicy {
    public static final int STALE = 0;
    public static final int SSE = 1;
    public static final int PULL = 2;
    public static final long FIRST_FRAME_MS = 0L;
    public static final long HEARTBEAT_GRACE_MS = 15_000L;
    public static final long PULL_FRESH_MS = 5_000L;
    public static final long PULL_INTERVAL_MS = 2_000L;
    public static final long INVALIDATION_READ_MS = 250L;
    public static final long MAX_BACKOFF_MS = 15_000L;
    public static final long SNAPSHOT_TTL_MS = 15_000L;

    private final String actor;
    private final long generation;
    private final long startedAt;
    private long nextPull;
    /**
     * A value of -1 means never; age() treats it as infinitely old.
     */
    private long lastSse = -1L;
    private long lastPull = -1L;
    private long lastReadStarted = -1L;
    private long invalidation;
    private long readInvalidation;
    private long serial;
    private long activeRead;
    private long serverAnchor = -1L;
    private long anchorAt;
    private final LinkedHashSet<String> channels = new LinkedHashSet<>();
    private int failures;
    private boolean hasFrame;
    private boolean sseOpen;
    private boolean unsupported;
    private boolean closed;

    public NativeLivePolicy(String actor, long generation, long startedAtRealtime) {
        if (actor == null || actor.isEmpty() || generation < 1L || startedAtRealtime < 0L) {
            throw new IllegalArgumentException("Authenticated stream context required");
        }
        this.actor = actor;
        this.generation = generation;
        this.startedAt = startedAtRealtime;
        // Starting nextPull at the start time lets the first read begin at once.
        this.nextPull = startedAtRealtime;
    }

    public synchronized void frame(long realtime) {
        if (closed) return;
        hasFrame = true;
        sseOpen = true;
        lastSse = realtime;
        // A frame proves the stream is live, so it also clears the pull backoff count.
        failures = 0;
    }

    public synchronized void heartbeat(long realtime) {
        // Heartbeats only extend freshness after a real frame on an open stream, so a heartbeat
        // alone never yields SSE mode.
        if (!closed && hasFrame && sseOpen) lastSse = realtime;
    }

    public synchronized void invalidate(long realtime) {
        if (closed || unsupported) return;
        // Saturating counter; complete() compares it with the highest count a finished read
        // started under, to tell whether a newer change is still unread.
        if (invalidation < Long.MAX_VALUE) invalidation++;
        if (failures == 0) {
            // During backoff the schedule is left alone; otherwise the next pull moves earlier,
            // but no sooner than 250 ms after the last read began: a read started at 1000 and an
            // invalidation at 1100 give 1250.
            long lane = lastReadStarted < 0L ? realtime : Math.max(realtime, lastReadStarted + INVALIDATION_READ_MS);
            nextPull = Math.min(nextPull, lane);
        }
    }

    public synchronized void disconnected(long realtime) {
        if (closed) return;
        boolean opened = sseOpen;
        sseOpen = false;
        // Pull at once only when no read is in flight and either the stream had been open or no
        // read was ever started.
        if (activeRead == 0L && (opened || serial == 0L)) nextPull = Math.min(nextPull, realtime);
    }

    public synchronized int mode(long realtime) {
        if (closed) return STALE;
        // The stream counts as live while its last frame or heartbeat is within 15 s; otherwise
        // polled data counts for 5 s from the start of the last successful read.
        if (hasFrame && sseOpen && age(realtime, lastSse) <= HEARTBEAT_GRACE_MS) return SSE;
        return age(realtime, lastPull) <= PULL_FRESH_MS ? PULL : STALE;
    }

    public synchronized boolean fresh(long realtime) {
        return mode(realtime) != STALE;
    }

    public synchronized Read beginRead(String expectedActor, long expectedGeneration, long realtime) {
        // Also refuses while a live stream has no unread invalidation, since a pull would add
        // nothing.
        if (closed || unsupported || !actor.equals(expectedActor) || generation != expectedGeneration
                || activeRead != 0L || (mode(realtime) == SSE && invalidation == readInvalidation)
                || realtime < nextPull) return null;
        // Serial numbers start at 1, so activeRead 0 means idle and every older token fails
        // current().
        activeRead = ++serial;
        lastReadStarted = realtime;
        return new Read(this, actor, generation, activeRead, realtime, invalidation);
    }

    public synchronized boolean current(Read read) {
        return !closed && read != null && read.owner == this && actor.equals(read.actor)
                && generation == read.generation && read.number == activeRead;
    }

    public synchronized void serverTime(long snapshotTime, long realtime) {
        if (snapshotTime < 0L || snapshotTime > 9_007_199_254_740_991L || realtime < 0L) return;
        // The anchor moves with local elapsed time and never backwards: anchor 10000 set at
        // realtime 500, then snapshot 10200 at realtime 800, gives max(10300, 10200) = 10300.
        long advanced = serverAnchor < 0L
                ? snapshotTime : serverAnchor + Math.max(0L, realtime - anchorAt);
        serverAnchor = Math.max(advanced, snapshotTime);
        anchorAt = realtime;
    }

    public synchronized boolean acceptDeadline(
        Read read, long receivedAt, long startsAt, long deadline, String id) {
        if (!current(read) || !usableDeadline(read.startedAt, receivedAt, startsAt, deadline)
            || id == null || channels.contains(id)) return false;
        // Rejects a deadline that the estimated server clock at receipt has already reached.
        if (serverAnchor >= 0L
            && deadline <= serverAnchor + Math.max(0L, receivedAt - anchorAt)) return false;
        channels.add(id);
        // Keeps at most 64 ids and evicts the oldest inserted one.
        if (channels.size() > 64) channels.remove(channels.iterator().next());
        serverTime(startsAt, receivedAt);
        return true;
    }

    public synchronized boolean complete(Read read, boolean ok, boolean unsupportedResponse, long realtime) {
        if (!current(read)) return false;
        activeRead = 0L;
        if (unsupportedResponse) {
            unsupported = true;
            // An unsupported response stops pulling for good: beginRead refuses from now on and
            // nextPull is never reached.
            nextPull = Long.MAX_VALUE;
            return true;
        }
        if (ok) {
            // Freshness is measured from when the request started, not from when it finished.
            lastPull = read.startedAt;
            failures = 0;
            readInvalidation = Math.max(readInvalidation, read.invalidation);
            // If invalidations arrived during the read, pull again soon, at now or 250 ms after
            // that read began; otherwise wait 2 s.
            nextPull = invalidation > readInvalidation
                ? Math.max(realtime, lastReadStarted + INVALIDATION_READ_MS) : realtime + PULL_INTERVAL_MS;
        } else {
            failures = Math.min(failures + 1, 4);
            // Backoff doubles from 2 s, giving 2, 4 and 8 s, then 16 s capped to 15 s; capping
            // failures at 4 keeps the shift from growing.
            nextPull = realtime + Math.min(MAX_BACKOFF_MS, PULL_INTERVAL_MS << (failures - 1));
        }
        return true;
    }

    public synchronized void close() {
        closed = true;
        activeRead = 0L;
    }

    private static long age(long realtime, long then) {
        // Unknown times, and a clock reading earlier than then, count as infinitely old.
        return then < 0L || realtime < then ? Long.MAX_VALUE : realtime - then;
    }

    public static boolean usableDeadline(long startedAt, long receivedAt, long serverTime, long deadline) {
        // The deadline must lie 1 ms to 15 s after server time, and the read's round trip must be
        // shorter than that window: server time 1000 and deadline 6000 leave 5000 ms, so a 300 ms
        // read passes and a 5000 ms read fails.
        return startedAt >= 0L && receivedAt >= startedAt && serverTime >= 0L && deadline >= 0L
            && serverTime <= 9_007_199_254_740_991L && deadline <= 9_007_199_254_740_991L
            && deadline - serverTime > 0L && deadline - serverTime <= SNAPSHOT_TTL_MS
            && receivedAt - startedAt < deadline - serverTime;
    }

    /**
     * Token for one read, tied to its policy, actor, generation and serial number, and to the
     * invalidation count when it began.
     */
    public static final class Read {
        private final NativeLivePolicy owner;
        public final String actor;
        public final long generation;
        public final long number;
        public final long startedAt;
        private final long invalidation;

        private Read(NativeLivePolicy policy, String readActor, long readGeneration, long readNumber,
                long started, long readInvalidation) {
            owner = policy;
            actor = readActor;
            generation = readGeneration;
            number = readNumber;
            startedAt = started;
            invalidation = readInvalidation;
        }
    }
}
