/*
 * Validates one schedule, read from JSON, that picks the bank seat by dealing cards until the
 * first face card, then answers time-based questions about it. The constructor rejects any
 * schedule whose counts, times, ids, ranks or final seat disagree, so later methods index events
 * without further checks. Playback keeps one schedule across updates, remembers which cards were
 * already underway when it arrived, and turns a display clock into a Frame of settled cards and at
 * most one card in flight.
 */
package com.pelrera.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Bank-seat selection by first face card, replayed from one public schedule. */
final class BaccaratBankSelection {
    /** Delay between consecutive selection cards. */
    static final long INTERVAL_MS = 600L;

    final String key;
    final List<Event> events;
    final long startedAt;
    final long completedAt;
    final int bankSeat;
    final boolean completed;

    private BaccaratBankSelection(JSONObject options, String key, int socketBankSeat, int visibleSeatCount) {
        if (BaccaratSharedScene.integer(options, "version", 1L) != 1L
                || !"first-figure".equals(options.opt("method"))
                || BaccaratSharedScene.integer(options, "intervalMs", 1L) != INTERVAL_MS
                || !(options.opt("completed") instanceof Boolean)) {
            throw invalid();
        }
        startedAt = BaccaratSharedScene.integer(options, "startedAt", 1L);
        completedAt = BaccaratSharedScene.integer(options, "completedAt", 1L);
        long bank = BaccaratSharedScene.integer(options, "bankSeat", 0L);
        // The bank seat must equal the seat passed in separately and must also be below
        // visibleSeatCount.
        if (bank >= visibleSeatCount || bank != socketBankSeat) throw invalid();
        bankSeat = (int) bank;
        completed = options.optBoolean("completed");

        JSONArray rawEvents = options.optJSONArray("events");
        // Requires 1 to 512 events, with completedAt exactly one interval per event after
        // startedAt; for example, 5 events starting at 1000 require completedAt 4000.
        if (rawEvents == null || rawEvents.length() < 1 || rawEvents.length() > 512
                || completedAt != startedAt + rawEvents.length() * INTERVAL_MS) {
            throw invalid();
        }
        ArrayList<Event> readEvents = new ArrayList<>();
        for (int i = 0; i < rawEvents.length(); i++) {
            JSONObject rawEvent = rawEvents.optJSONObject(i);
            JSONObject rawCard = rawEvent == null ? null : rawEvent.optJSONObject("card");
            // Each event must carry its own position as index and the id key + ":bank-card:" + i;
            // for example, the third event under key t7 is t7:bank-card:2.
            if (rawEvent == null || rawCard == null
                    || BaccaratSharedScene.integer(rawEvent, "index", 0L) != i
                    || !(key + ":bank-card:" + i).equals(rawEvent.opt("id"))) throw invalid();
            long eventSeat = BaccaratSharedScene.integer(rawEvent, "seat", 0L);
            if (eventSeat >= visibleSeatCount) throw invalid();
            int seat = (int) eventSeat;
            long eventAt = BaccaratSharedScene.integer(rawEvent, "at", 1L);
            // Event i starts exactly i intervals after startedAt, so the last event starts one
            // interval before completedAt.
            if (eventAt != startedAt + i * INTERVAL_MS) throw invalid();
            long rankValue = BaccaratSharedScene.integer(rawCard, "rank", 1L);
            if (rankValue > 13L) throw invalid();
            BaccaratSharedScene.Card card = new BaccaratSharedScene.Card((int) rankValue, rawCard.optString("suit"));
            boolean finalEvent = i == rawEvents.length() - 1;
            boolean faceCard = card.rank >= 11;
            // Ranks 11 and above count as face cards. Exactly the final event must be a face card,
            // and it must go to the bank seat.
            if (faceCard != finalEvent || (faceCard && seat != bankSeat)) throw invalid();
            readEvents.add(new Event(rawEvent.optString("id"), i, seat, card, eventAt));
        }
        events = Collections.unmodifiableList(readEvents);
        // Appending the start time makes a rerun under the same base key count as a different
        // schedule in Playback.accept.
        this.key = key + ":" + startedAt;
    }

    static BaccaratBankSelection read(JSONObject options, String key,
                                      int socketBankSeat, int visibleSeatCount) {
        return new BaccaratBankSelection(options, key, socketBankSeat, visibleSeatCount);
    }

    /**
     * Returns the index of the card whose flight has begun: 0 at startedAt, 1 at startedAt + 600,
     * clamped to the last event, and -1 before the start.
     */
    int startedIndex(long now) {
        if (now < startedAt) return -1;
        return (int) Math.min(events.size() - 1, (now - startedAt) / INTERVAL_MS);
    }

    /**
     * Lags startedIndex by one interval. At startedAt + 1300, for example, started is 2 and landed
     * is 1, so cards 0 and 1 rest while card 2 flies.
     */
    int landedIndex(long now) {
        if (now < startedAt + INTERVAL_MS) return -1;
        return (int) Math.min(events.size() - 1, (now - startedAt) / INTERVAL_MS - 1L);
    }

    /** The bank seat is revealed once the schedule has completed. */
    boolean bankVisible(long now) {
        return now >= completedAt;
    }

    /**
     * Scans backward from throughIndex, clamped to the list, for this seat's latest card. A
     * negative throughIndex returns null.
     */
    Event lastForSeat(int seat, int throughIndex) {
        int last = Math.min(throughIndex, events.size() - 1);
        for (int i = last; i >= 0; i--) if (events.get(i).seat == seat) return events.get(i);
        return null;
    }

    /** The last card dealt to this seat up to the given index, or an empty hand. */
    BaccaratSharedScene.Hand hand(int seat, int throughIndex) {
        Event last = lastForSeat(seat, throughIndex);
        return last == null ? BaccaratSharedScene.Hand.empty()
                : new BaccaratSharedScene.Hand(Collections.singletonList(last.card), null);
    }

    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException("Invalid public bank-selection schedule");
    }

    static final class Event {
        final String id;
        final int index;
        final int seat;
        final BaccaratSharedScene.Card card;
        final long at;

        Event(String id, int index, int seat, BaccaratSharedScene.Card card, long at) {
            this.id = id; this.index = index; this.seat = seat; this.card = card; this.at = at;
        }
    }

    static final class Frame {
        final int staticThrough;
        final Event flying;
        final float progress;
        final boolean pending;

        Frame(int staticThrough, Event flying, float progress, boolean pending) {
            this.staticThrough = staticThrough;
            this.flying = flying;
            this.progress = progress;
            this.pending = pending;
        }
    }

    /**
     * Tracks playback of one selection. Cards already started when a new schedule
     * arrives can be shown settled; only cards that start later are animated.
     */
    static final class Playback {
        private BaccaratBankSelection selection;
        private int skipThrough = -1;
        private long latestNow;

        /**
         * When the key changes, the skip cursor resets: on initial sync nothing is skipped, so the
         * whole schedule can animate, while a later arrival settles every card already started.
         * The same key only advances latestNow, which keeps the clock from moving backward.
         */
        void accept(BaccaratBankSelection next, boolean initialSync, long now) {
            if (next == null) { clear(); return; }
            if (selection == null || !selection.key.equals(next.key)) {
                // A different schedule resets the skip cursor.
                skipThrough = initialSync ? -1 : next.startedIndex(now);
                latestNow = now;
            } else {
                latestNow = Math.max(latestNow, now);
            }
            selection = next;
        }

        /** Marks every card started so far as settled so it is not animated. */
        void suppressHistory(long now) {
            if (selection == null) return;
            latestNow = Math.max(latestNow, now);
            skipThrough = Math.max(skipThrough, selection.startedIndex(latestNow));
        }

        void clear() {
            selection = null;
            skipThrough = -1;
            latestNow = 0L;
        }

        /**
         * A card flies only when it has started but not landed, lies past skipThrough, animation
         * is allowed, and the schedule is unfinished. staticThrough adds skipped cards up to
         * started; with skipThrough 3, started 2 and landed 1, it is 2 and nothing flies. Progress
         * is the time since the card started divided by one interval.
         */
        Frame frame(long display, boolean staticOnly) {
            if (selection == null) return new Frame(-1, null, 0f, false);
            long now = Math.max(display, latestNow);
            latestNow = now;
            int started = selection.startedIndex(now);
            int landed = selection.landedIndex(now);
            Event flying = null;
            if (started > landed && started > skipThrough && !staticOnly && now < selection.completedAt) {
                flying = selection.events.get(started);
            }
            int staticThrough = Math.max(landed, Math.min(skipThrough, started));
            float progress = flying == null ? 0f : Math.max(
                    0f, Math.min(1f, (now - flying.at) / (float) INTERVAL_MS));
            // pending stays true until completedAt, even on frames where nothing is in flight.
            return new Frame(staticThrough, flying, progress, now < selection.completedAt);
        }
    }
}
