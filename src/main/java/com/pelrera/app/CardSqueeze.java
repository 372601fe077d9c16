/*
 * Models the squeeze reveal of two or three newly received cards. observe marks the changed
 * positions in a bit mask, and arrive starts a hold timer. press, drag and release map horizontal
 * finger travel to a progress value that slides the covered cards out in stagger, along with a
 * bounded vertical shift that eases back after release. advance is polled with the clock to settle
 * that shift and to finish the reveal automatically after idle time; reaching end() clears the
 * mask. slide, foregroundFollow and settle turn progress into per-card animation fractions.
 */
package com.pelrera.app;

import java.util.Arrays;

/** Pure interaction model for a two- or three-card squeeze. */
final class CardSqueeze {
    /**
     * Millisecond timings: wait 3500 after arrival and 4200 after a touch before the automatic
     * reveal, which then advances one card every 900, while the vertical ease-back takes 170.
     */
    private static final long IDLE_AFTER_TOUCH_MS = 4200, HOLD_MS = 3500, CARD_MS = 900,
            VERTICAL_SETTLE_MS = 170;
    /**
     * STAGGER is the progress gap between cards, and one unit of progress needs 2.8 widths of
     * finger travel.
     */
    private static final float STAGGER = .5f, SETTLE = .24f, FINGER_TRAVEL_PER_CARD = 2.8f,
            VERTICAL_LIMIT = .12f, VERTICAL_RESPONSE = .2f, FOREGROUND_HANDOFF = .15f;

    enum Mode { OFF, TOP, BOTTOM }

    private String room = "", actor = "";
    private String[] ids = new String[0];
    private long hand = -1, autoAt = -1;
    private int mask, direction = 1, count;
    private float start, progress, dragFrom, autoFrom, verticalStart, verticalFrom, verticalShift;
    private boolean joker, touching, moved, arrived;
    private Mode mode = Mode.OFF;
    private long verticalReleasedAt = -1;

    Mode mode() { return mode; }

    void setMode(Mode nextMode, long now) {
        if (mode == nextMode) return;
        mode = nextMode;
        // Turning the squeeze off finishes it; switching to another on mode after arrival restarts
        // the automatic reveal from the current progress.
        if (mode == Mode.OFF) finish();
        else if (active() && arrived) {
            touching = false;
            resetVertical();
            scheduleReveal(now);
        }
    }

    /** Tracks the newly received card ids; changed positions become covered. */
    void observe(String nextRoom, String nextActor, long nextHand, String[] nextIds) {
        // Invalid binding values clear everything, while empty or duplicate ids only return and
        // leave the state unchanged.
        if (nextIds.length < 2 || nextIds.length > 3 || nextRoom.isEmpty()
                || nextActor.isEmpty() || nextHand < 1) {
            clear();
            return;
        }
        for (int i = 0; i < nextIds.length; i++) {
            if (nextIds[i] == null || nextIds[i].isEmpty()) {
                return;
            }
            for (int j = 0; j < i; j++) {
                if (nextIds[i].equals(nextIds[j])) {
                    return;
                }
            }
        }
        // A new room, actor, hand or card count covers every card.
        boolean binding = !nextRoom.equals(room) || !nextActor.equals(actor)
                || hand != nextHand || ids.length != nextIds.length;
        // The same binding with the same ids is ignored, so repeated snapshots do not restart a
        // reveal.
        if (!binding && Arrays.equals(ids, nextIds)) {
            return;
        }
        int nextMask = 0;
        for (int i = 0; i < nextIds.length; i++) {
            // Going from ids [a,b,c] to [a,x,y] gives mask 0b110 and count 2.
            if (binding || !nextIds[i].equals(ids[i])) {
                nextMask |= 1 << i;
            }
        }
        room = nextRoom;
        actor = nextActor;
        hand = nextHand;
        ids = nextIds.clone();
        // Ids are recorded even while off, so cards already seen then are not covered once the
        // mode turns on.
        if (mode == Mode.OFF) {
            return;
        }
        mask = nextMask;
        count = Integer.bitCount(mask);
        joker = binding || count == 3;
        moved = touching = arrived = false;
        progress = autoFrom = 0;
        autoAt = -1;
        direction = 1;
        resetVertical();
    }

    void clear() {
        // finish stops the reveal but keeps the binding; clear also forgets the binding, so the
        // next observe covers every card.
        finish();
        actor = room = "";
        hand = -1;
        ids = new String[0];
    }

    void finish() {
        mask = count = 0;
        touching = moved = arrived = false;
        autoAt = -1;
        resetVertical();
    }

    private void resetVertical() {
        verticalShift = 0;
        verticalReleasedAt = -1;
    }

    boolean active() { return mask != 0; }
    boolean covers(int index) { return (mask & 1 << index) != 0; }
    boolean joker() { return joker; }
    int direction() { return direction; }
    int verticalDirection() { return mode == Mode.BOTTOM ? -1 : 1; }

    void arrive(long now) {
        // Only the first arrival starts the hold timer.
        if (active() && !arrived) {
            arrived = true;
            autoAt = now + HOLD_MS;
        }
    }

    /** Next idle callback in milliseconds, or -1 when no idle callback is needed. */
    long advance(long now, boolean reduced) {
        if (!active() || !arrived || touching || autoAt < 0) {
            return -1;
        }
        boolean vertical = settleVertical(now, reduced);
        if (now < autoAt) {
            // While the vertical ease-back is running, 0 asks for an immediate callback.
            return vertical ? 0 : autoAt - now;
        }
        // Reduced motion jumps straight to the end; otherwise autoFrom 0.4 at 450 ms past autoAt
        // gives 0.9.
        progress = reduced ? end() : Math.min(end(), autoFrom + (now - autoAt) / (float) CARD_MS);
        if (progress >= end()) {
            finish();
            return -1;
        }
        return 0;
    }

    private boolean settleVertical(long now, boolean reduced) {
        if (verticalReleasedAt < 0) {
            return false;
        }
        float remaining = reduced ? 0
                : 1 - clamp((now - verticalReleasedAt) / (float) VERTICAL_SETTLE_MS);
        // Squaring remaining eases the shift: halfway through the 170 ms, 25% of the released
        // shift is left.
        verticalShift = verticalFrom * remaining * remaining;
        if (remaining == 0) {
            verticalReleasedAt = -1;
        }
        return remaining > 0;
    }

    boolean press(float x, float y) {
        if (!active() || !arrived) return false;
        touching = true; moved = false; start = x; dragFrom = progress;
        verticalStart = y; verticalFrom = verticalShift; verticalReleasedAt = -1;
        return true;
    }

    void drag(float x, float y, float width, float touchSlop) {
        if (!touching) return;
        float vertical = y - verticalStart;
        // A dead zone of half the touch slop, then scaled by width and clamped to ±0.12.
        float response = Math.copySign(Math.max(0, Math.abs(vertical) - touchSlop / 2), vertical);
        verticalShift = Math.max(-VERTICAL_LIMIT, Math.min(VERTICAL_LIMIT,
                verticalFrom + response * VERTICAL_RESPONSE / Math.max(1, width)));
        float delta = x - start;
        if (!moved) {
            if (Math.abs(delta) <= touchSlop) return;
            // The direction is chosen only for a drag that starts at zero progress, so a resumed
            // drag keeps the earlier direction.
            if (dragFrom == 0) direction = delta < 0 ? -1 : 1;
            moved = true;
        }
        float directed = direction * delta;
        // With width 300 and slop 10, a travel of 850 adds (850−10)/840 = 1.0 progress.
        progress = Math.min(end(), dragFrom + Math.max(0,
                directed - touchSlop) / Math.max(1, width * FINGER_TRAVEL_PER_CARD));
    }

    void release(long now) {
        if (!touching) return;
        touching = false;
        if (verticalShift != 0) {
            verticalFrom = verticalShift;
            verticalReleasedAt = now;
        }
        scheduleReveal(now);
    }

    float verticalOffset(float localY) { return verticalShift * localY; }

    private void scheduleReveal(long now) {
        autoFrom = progress;
        // When the reveal is already complete, autoAt is now, so the next advance finishes it.
        autoAt = now + (autoFrom < end() ? IDLE_AFTER_TOUCH_MS : 0);
    }

    /**
     * At progress 1.0, rank 0 has fully slid and rank 1 is halfway.
     */
    float slide(int rank) { return clamp(progress - rank * STAGGER); }
    float foregroundFollow(int rank) {
        if (rank <= 0 || rank >= count) return 0;
        // A smoothstep that rises over the 0.15 progress just before this rank starts sliding;
        // rank 0 and ranks outside count give 0.
        float lead = clamp((progress - rank * STAGGER) / FOREGROUND_HANDOFF + 1);
        return lead * lead * (3 - 2 * lead);
    }
    float settle() { return clamp((progress - ((count - 1) * STAGGER + 1)) / SETTLE); }
    /**
     * With three cards the end is 2·0.5 + 1 + 0.24 = 2.24, and settle covers the last 0.24.
     */
    private float end() { return (count - 1) * STAGGER + 1 + SETTLE; }
    private static float clamp(float value) { return Math.min(1, Math.max(0, value)); }
}
