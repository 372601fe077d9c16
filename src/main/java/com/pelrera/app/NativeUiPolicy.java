/*
 * Pure decision rules for a game screen. They decide whether an async callback still matches the
 * current token and key, and whether an incoming snapshot replaces the current state, keeps part
 * of it or is rejected. They also turn server deadlines into remaining time through a clock
 * offset, pick retry delays for failed reads, enable turn controls and do raise-amount math.
 * RestoreGate and RefreshGate hand out tickets; callers keep the ticket from begin and pass it
 * back to finish, so only the run that owns the gate can release it.
 */
package com.pelrera.app;

import java.util.concurrent.atomic.AtomicLong;

/** Pure UI rules kept separate from Activities. */
public final class NativeUiPolicy {
    private NativeUiPolicy() {}

    public enum SnapshotDecision { REJECT, REPLACE, KEEP_CURRENT_ROOM, KEEP_CURRENT_GLOBALS }

    /**
     * Both the token and the key must match; a null callback key matches only a null current key.
     */
    public static boolean callbackCurrent(long callbackToken, String callbackKey, long currentToken,
        String currentKey) {
        return callbackToken == currentToken
            && (callbackKey == null ? currentKey == null : callbackKey.equals(currentKey));
    }

    public static SnapshotDecision snapshotDecision(
        long callbackToken, String callbackKey, long currentToken, String currentKey,
        long currentRevision, String callbackRoom, long currentRoomRevision,
        long revision, String currentRoom, long currentRoomSequence) {
        // Null or empty keys, stale callbacks and negative revisions are rejected before any
        // revision comparison.
        if (callbackKey == null || callbackKey.isEmpty()
            || !callbackCurrent(callbackToken, callbackKey, currentToken, currentKey)
            || revision < 0) {
            return SnapshotDecision.REJECT;
        }
        // A negative current revision means no state is held yet, so any valid snapshot is taken
        // whole.
        if (currentRevision < 0) return SnapshotDecision.REPLACE;
        // Only within the same non-empty room do the room sequence and room revision decide. If
        // the sequence is ahead, the room part wins, but an older global revision keeps current
        // globals. For example, revision 4, currentRevision 6, sequence 5 and room revision 3 give
        // KEEP_CURRENT_GLOBALS.
        if (callbackRoom != null && !callbackRoom.isEmpty() && callbackRoom.equals(currentRoom)) {
            if (currentRoomSequence > currentRoomRevision) {
                if (revision < currentRevision) return SnapshotDecision.KEEP_CURRENT_GLOBALS;
                return SnapshotDecision.REPLACE;
            }
            // If the room sequence is behind, only a newer global revision is used, keeping the
            // current room; equal sequences fall through to the plain comparison.
            if (currentRoomSequence < currentRoomRevision) {
                if (revision > currentRevision) return SnapshotDecision.KEEP_CURRENT_ROOM;
                return SnapshotDecision.REJECT;
            }
        }
        // An equal revision still replaces, since the test is >=.
        return revision >= currentRevision ? SnapshotDecision.REPLACE : SnapshotDecision.REJECT;
    }

    public static long roomClockOffset(SnapshotDecision decision, long currentOffset,
        long nextServerNow, long nextElapsedNow) {
        // The offset survives REJECT and KEEP_CURRENT_ROOM; otherwise it becomes server minus
        // elapsed. For example, 1_000_000 - 40_000 gives 960_000.
        return decision == SnapshotDecision.REJECT || decision == SnapshotDecision.KEEP_CURRENT_ROOM
            ? currentOffset : nextServerNow - nextElapsedNow;
    }

    public static long remainingMillis(long deadlineMillis, long elapsedNow, long roomClockOffset) {
        // elapsedNow plus the offset estimates server time. For example, deadline 1_005_000,
        // elapsed 41_000 and offset 960_000 leave 4_000; results are clamped at zero.
        return Math.max(0, deadlineMillis - elapsedNow - roomClockOffset);
    }

    static long dominoReturnRetryDelay(int failedAttempt, int statusCode, int retryAfterSeconds) {
        // At most two retries: 400ms after the first failure and 1000ms after the second, raised
        // to Retry-After. -1 means stop, including when the delay would pass 8s, so Retry-After 9
        // gives -1.
        if (!retryableRead(statusCode) || failedAttempt >= 2) return -1L;
        long base = failedAttempt == 0 ? 400L : 1000L;
        long delay = Math.max(base, retryAfterSeconds * 1000L);
        return delay > 8000L ? -1L : delay;
    }

    static long androidPolicyRetryDelay(boolean allowed, int failedAttempt, int statusCode,
        int retryAfterSeconds, long selectedDelay) {
        // Only when allowed, retryable and under two failures is the caller's delay replaced, with
        // 600ms or 1500ms. Either way the result is at least Retry-After, with no cap and no -1.
        if (allowed && retryableRead(statusCode) && failedAttempt < 2) {
            selectedDelay = failedAttempt == 0 ? 600L : 1500L;
        }
        return Math.max(selectedDelay, retryAfterSeconds * 1000L);
    }

    static boolean matchesDominoSeat(String authoritativeColor, String observedColor,
        String authoritativeTableId, String observedTableId, boolean sceneChanged) {
        // The strings must be non-null. An empty authoritative table id accepts any non-empty
        // observed table.
        if (sceneChanged || authoritativeColor.isEmpty() || !authoritativeColor.equals(observedColor)
            || observedTableId.isEmpty()) {
            return false;
        }
        return authoritativeTableId.isEmpty() || authoritativeTableId.equals(observedTableId);
    }

    public static boolean paintedSnapshot(String paintedKey, long paintedRevision, long paintedSequence,
        String currentKey, long currentRevision, long currentSequence) {
        // True only for a non-empty key with identical revision and sequence.
        return paintedKey != null && !paintedKey.isEmpty() && paintedKey.equals(currentKey)
            && paintedRevision == currentRevision && paintedSequence == currentSequence;
    }

    public static boolean metadataDue(boolean visible, boolean resumed, boolean connected, long now,
        long lastFetch, boolean fullscreen) {
        // A negative lastFetch means never fetched, so a fetch is due at once when visible,
        // resumed and connected.
        return visible && resumed && connected
            && (lastFetch < 0 || now - lastFetch >= metadataInterval(fullscreen));
    }

    /**
     * Immutable flag set; its constructor is private, so only turnControls builds one.
     */
    public static final class TurnControls {
        public final boolean betting, draw, fold, match, raise;
        private TurnControls(boolean betting, boolean draw, boolean fold, boolean match, boolean raise) {
            this.betting = betting; this.draw = draw; this.fold = fold; this.match = match; this.raise = raise;
        }
    }

    public static TurnControls turnControls(boolean callbackCurrent, boolean hasResolvedState,
        boolean loadingVisible, boolean myTurn, boolean serverWindowOpen, String phase, long deadline,
        long serverNow, boolean canFold, boolean canCheck, boolean canCall, boolean canRaise,
        boolean canDraw) {
        // A deadline of zero or less means no deadline; otherwise serverNow must be strictly
        // before it.
        boolean actionable = callbackCurrent && hasResolvedState && !loadingVisible && myTurn
            && serverWindowOpen && (deadline <= 0 || serverNow < deadline);
        // The literal goes first, so a null phase yields false. Betting also needs at least one
        // betting ability.
        boolean betting = actionable && "betting".equals(phase)
            && (canFold || canCheck || canCall || canRaise);
        boolean draw = actionable && "draw".equals(phase) && canDraw;
        // match is enabled when either check or call is allowed.
        return new TurnControls(betting, draw, betting && canFold, betting && (canCheck || canCall),
            betting && canRaise);
    }

    public static String allInAction(boolean canRaise, boolean canCall, long allInAmount, long playerCap) {
        // Calling is preferred when the all-in amount fits the cap; null means no all-in action.
        // canAllIn is true exactly when this is non-null.
        if (canCall && allInAmount <= playerCap) return "call";
        return canRaise ? "raise" : null;
    }

    public static long minimumSelectable(long minimumRaise, long playerCap) {
        // Clamps the minimum raise to the cap and to zero or more.
        return Math.max(0, Math.min(minimumRaise, playerCap));
    }

    /** Maps a slider position in the range 0..1000 onto the selectable amount range. */
    public static long sliderAmount(long minimumRaise, long playerCap, int perMille) {
        // A negative cap counts as zero and perMille is clamped to 0..1000. For example, minimum
        // 200, cap 1000 and perMille 500 give 200 + round(800 * 0.5) = 600.
        long cap = Math.max(0, playerCap);
        long minimum = minimumSelectable(minimumRaise, cap);
        return minimum + Math.round((cap - minimum)
            * Math.max(0, Math.min(1000, perMille)) / 1000.0);
    }

    public static boolean canAllIn(boolean canRaise, boolean canCall, long allInAmount, long playerCap) {
        return canRaise || (canCall && allInAmount <= playerCap);
    }

    static boolean retryableRead(int statusCode) {
        // Status 0, 408, 425, 429 and every 5xx are treated as retryable.
        return statusCode == 0 || statusCode == 408 || statusCode == 425 || statusCode == 429
            || (statusCode >= 500 && statusCode < 600);
    }

    public static long metadataInterval(boolean fullscreen) { return fullscreen ? 75_000L : 12_000L; }

    public static boolean advanceForTurn(boolean myTurn, boolean hiddenBackground, long hiddenMs,
        long serverWindowMs, boolean localActionAllowed) {
        // A turn needs a positive server window. When hidden in the background without a local
        // action, the turn advances only after hiding for min(450, window) ms, so a 300ms window
        // needs 300ms hidden.
        return myTurn && serverWindowMs > 0
            && (localActionAllowed || !hiddenBackground || hiddenMs >= Math.min(450L, Math.max(0, serverWindowMs)));
    }

    /**
     * activeTicket 0 means idle. The issued counter increments even when the claim fails, so
     * tickets are never reused.
     */
    public static final class RestoreGate {
        private final AtomicLong activeTicket = new AtomicLong();
        private final AtomicLong issuedTickets = new AtomicLong();

        /** @return a non-zero ticket only when no restoration is already running. */
        public long beginTicket() {
            // Monotonic tickets prevent ABA bugs: a very old callback cannot finish a newer run.
            long ticket = issuedTickets.incrementAndGet();
            // Comparing with 0 ensures only one caller holds the gate; losers get 0.
            return activeTicket.compareAndSet(0L, ticket) ? ticket : 0L;
        }

        public boolean begin() {
            return beginTicket() != 0L;
        }

        public void finish(long ticket) {
            // Releases only if this ticket is still active; a zero ticket is ignored.
            if (ticket != 0L) activeTicket.compareAndSet(ticket, 0L);
        }

        public void finish() {
            // Clears unconditionally, whatever ticket is active.
            activeTicket.set(0L);
        }

        public boolean inFlight() {
            return activeTicket.get() != 0L;
        }
    }

    /**
     * Uses plain fields with no atomics or locks, unlike RestoreGate.
     */
    public static final class RefreshGate {
        private String activeContext = "";
        private long activeTicket;
        private long issuedTickets;
        private boolean dirty;
        public void reset(String context) {
            // Switching context drops the active ticket and the rerun flag. It bumps the counter
            // so tickets from the old context never equal a new one; the same context changes
            // nothing.
            if (!activeContext.equals(context)) {
                activeContext = context; activeTicket = 0L; dirty = false; issuedTickets++;
            }
        }
        public long begin(String context) { return begin(context, true); }
        /** @return zero when a read is already running. */
        public long begin(String context, boolean dirtyAfterStart) {
            reset(context);
            if (activeTicket != 0L) {
                // Overlapping refreshes collapse; a requested rerun is remembered.
                dirty |= dirtyAfterStart;
                return 0L;
            }
            // Tickets start at 1, so 0 stays free as the busy signal.
            activeTicket = ++issuedTickets;
            return activeTicket;
        }
        public boolean current(String context, long ticket) {
            // Valid only for the active, non-zero ticket in the same context.
            return ticket != 0L && ticket == activeTicket && activeContext.equals(context);
        }
        public boolean finish(String context, long ticket) {
            // A stale ticket returns false and leaves state untouched. Otherwise the gate clears
            // and reports whether a rerun was requested meanwhile.
            if (!current(context, ticket)) return false;
            boolean rerun = dirty;
            activeTicket = 0L; dirty = false; return rerun;
        }
    }
}
