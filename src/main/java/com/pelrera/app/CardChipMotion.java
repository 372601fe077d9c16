/*
 * Turns successive table snapshots into short chip animations and a count of pot-landing sounds.
 * observe checks that an old and a new snapshot show the same view. It then reads the new events
 * above the highest event id in the old snapshot and queues Flight records for antes, calls and
 * raises, and, once the hand finishes, winner payouts and refunds. Each frame, the renderer calls
 * active to prune and read the queue, stage to adjust pot and stack figures while chips travel,
 * and consumePotArrivals to learn how many landing sounds to play. flights, sounded and
 * immediateSounds persist between these calls.
 */
package com.pelrera.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class CardChipMotion {
    /**
     * A flight waits SOURCE_MS, travels TRAVEL_MS, then rests STAY_MS. For start 1000, arrival is
     * 1655 and end is 1945.
     */
    private static final long SOURCE_MS = 135;
    private static final long TRAVEL_MS = 520;
    private static final long STAY_MS = 290;
    private static final long SPACING_MS = 155;
    /**
     * Events whose "at" timestamp is this far or more behind now are treated as stale and get no
     * animation.
     */
    private static final long LIVE_EVENT_MS = 2_800;
    /**
     * Cap on queued flights; enqueue drops the oldest one to stay within it.
     */
    private static final int LIMIT = 32;

    enum Kind {
        ANTE, BET, WIN, REFUND;
        /**
         * Antes and bets move chips into the pot, while wins and refunds move chips out to a seat.
         */
        boolean toPot() {
            return this == ANTE || this == BET;
        }
    }

    static final class Flight {
        final Kind kind;
        final int seat;
        final String player;
        final String occupancy;
        final String name;
        final long amount;
        // Amount drawn by the chip motion; for wins it may differ from amount.
        final long visualAmount;
        final long start;
        // Built from the event identity rather than the table version, so a
        // later snapshot for the same event yields the same key.
        final String soundKey;

        Flight(Kind kind, int seat, String player, String occupancy, String name, long amount, long start) {
            this(kind, seat, player, occupancy, name, amount, start, "");
        }

        Flight(Kind kind, int seat, String player, String occupancy, String name, long amount,
                long start, String soundKey) {
            this(kind, seat, player, occupancy, name, amount, start, soundKey, amount);
        }

        Flight(Kind kind, int seat, String player, String occupancy, String name, long amount,
                long start, String soundKey, long visualAmount) {
            this.kind = kind;
            this.seat = seat;
            this.player = player;
            this.occupancy = occupancy;
            this.name = name;
            this.amount = amount;
            this.visualAmount = visualAmount;
            this.start = start;
            this.soundKey = soundKey;
        }

        /**
         * Requires both the same player id and the same seat occupancy, so a flight is not drawn
         * for someone who later takes the seat. A null occupancy never matches.
         */
        boolean matches(JSONObject state) {
            return state != null
                    && player.equals(state.optString("id"))
                    && occupancy != null
                    && occupancy.equals(state.optString("seatOccupancyId"));
        }

        long arrival() {
            return start + SOURCE_MS + TRAVEL_MS;
        }

        long end() {
            return arrival() + STAY_MS;
        }

        /**
         * Stays at 0 during the source delay, then rises linearly to 1 over the travel time. For
         * start 1000 and now 1395: (1395-1000-135)/520 = 0.5.
         */
        float progress(long now) {
            return Math.max(0f, Math.min(1f, (float) (now - start - SOURCE_MS) / TRAVEL_MS));
        }
    }

    private final ArrayList<Flight> flights = new ArrayList<>();
    /**
     * Live unmodifiable view, so changes to flights show through lists returned earlier.
     */
    private final List<Flight> readOnly = Collections.unmodifiableList(flights);
    /**
     * Keys already counted as sounds. clear leaves this set alone, so a replayed event is not
     * counted twice.
     */
    private final LinkedHashSet<String> sounded = new LinkedHashSet<>();
    /**
     * Sound keys of pot flights that were dropped because motion was not ready; they are counted
     * on the next consumePotArrivals.
     */
    private final ArrayList<String> immediateSounds = new ArrayList<>();

    void clear() {
        flights.clear();
        immediateSounds.clear();
    }

    /**
     * Counts the queued immediate keys, then every pot flight now in its [arrival, end) rest
     * window. markSounded rejects repeats, so calling this every frame counts each key once while
     * it stays in sounded.
     */
    int consumePotArrivals(long now) {
        int sounds = 0;
        for (String key : immediateSounds) {
            if (markSounded(key)) {
                sounds++;
            }
        }
        immediateSounds.clear();
        for (Flight flight : flights) {
            if (flight.kind.toPot() && now >= flight.arrival() && now < flight.end()
                    && markSounded(flight.soundKey)) {
                sounds++;
            }
        }
        return sounds;
    }

    private boolean markSounded(String key) {
        // Empty keys never sound; award flights and the short constructor use "".
        if (key.isEmpty() || !sounded.add(key)) {
            return false;
        }
        // Evicts in insertion order to keep at most 256 keys. An evicted key can count again if
        // its flight is still resting.
        while (sounded.size() > 256) {
            sounded.remove(sounded.iterator().next());
        }
        return true;
    }

    /**
     * Uses the caller's clock to remove flights past their end, then returns the live read-only
     * view.
     */
    List<Flight> active(long now) {
        flights.removeIf(flight -> now >= flight.end());
        return readOnly;
    }

    void observe(JSONObject oldState, JSONObject newState, long now, long frameNow, boolean motionReady) {
        // A different room, variant, mode or viewer makes the two snapshots unrelated, so all
        // queued motion is dropped.
        if (!sameView(oldState, newState)) {
            clear();
            return;
        }
        // Existing flights are discarded, but processing goes on so the new events still produce
        // sound keys at the end.
        if (!motionReady) {
            clear();
        }
        // Only a strictly newer version is processed; an equal or older one is a replay.
        if (newState.optLong("version") <= oldState.optLong("version")) {
            return;
        }
        final long handNumber = newState.optLong("handNumber");
        // A hand change resets the queue and is also the only case where antes are animated.
        final boolean freshHand = handNumber != oldState.optLong("handNumber");
        if (freshHand) {
            clear();
        }
        if (handNumber <= 0 || "waiting".equals(newState.optString("phase"))) {
            clear();
            return;
        }
        // Prunes with the frame clock so the spacing scan below sees only living flights.
        active(frameNow);
        final JSONArray oldEvents = oldState.optJSONArray("events");
        final JSONArray events = newState.optJSONArray("events");
        if (events == null) {
            return;
        }
        // Events up to the highest id in the old snapshot were already handled when that snapshot
        // arrived.
        long watermark = 0;
        if (oldEvents != null) {
            for (int i = 0; i < oldEvents.length(); i++) {
                JSONObject event = oldEvents.optJSONObject(i);
                if (event != null) {
                    watermark = Math.max(watermark, event.optLong("id"));
                }
            }
        }
        List<JSONObject> accepted = new ArrayList<>();
        // Keeps events of this hand above the watermark whose "at" lies in (now-2800, now]. With
        // now=10000, at=7300 passes (2700) and at=7200 fails.
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.optJSONObject(i);
            if (event == null || event.optLong("id") <= watermark
                    || event.optLong("handNumber") != handNumber) {
                continue;
            }
            long at = event.optLong("at");
            if (at > 0 && at <= now && now - at < LIVE_EVENT_MS) {
                accepted.add(event);
            }
        }
        // Sorting by id makes the cascade follow event order whatever the array order.
        accepted.sort(Comparator.comparingLong(event -> event.optLong("id")));
        // Stagger flights so events arriving together play as a cascade
        // instead of stacking at the same moment.
        long nextStart = frameNow;
        // New pot flights start at least SPACING_MS after the latest existing one. A flight
        // started at 5000 with frameNow 5050 gives nextStart 5155.
        for (Flight flight : flights) {
            if (flight.kind.toPot()) {
                nextStart = Math.max(nextStart, flight.start + SPACING_MS);
            }
        }
        boolean finished = false;

        for (JSONObject event : accepted) {
            long id = event.optLong("id");
            // The watermark advances to each processed id, so a duplicate id after sorting is
            // skipped here.
            if (id <= watermark) {
                continue;
            }
            String type = event.optString("type");
            // Ante chips are only animated when the hand changes in this very update; later
            // snapshots of the same hand skip hand-start.
            if (freshHand && "hand-start".equals(type)) {
                nextStart = ante(newState, events, event, nextStart);
            } else if ("action".equals(type)
                    && event.optString("action").matches("call|raise")
                    && SnapshotRules.integer(event.opt("amount"), 1)) {
                int seat = seat(event.opt("seat"));
                String player = event.optString("playerId");
                // No flight is made unless the acting player is found at that seat in either
                // snapshot.
                JSONObject state = occupant(newState, oldState, seat, player);
                if (state != null) {
                    enqueue(new Flight(Kind.BET, seat, player,
                            state.optString("seatOccupancyId"), state.optString("name"),
                            event.optLong("amount"), nextStart,
                            newState.optString("id") + ":" + handNumber + ":" + id + ":" + player));
                    nextStart += SPACING_MS;
                }
            } else if ("finish".equals(type)) {
                finished = true;
            }
            watermark = id;
        }

        JSONObject result = newState.optJSONObject("result");
        // Payouts are queued once, when a finish event was newly accepted in the finished phase
        // and the result is new to this hand.
        if (finished && result != null && "finished".equals(newState.optString("phase"))
                && (freshHand || oldState.optJSONObject("result") == null)) {
            // Payouts begin after the source delay plus 195 ms, or 100 ms after the last pot chip
            // lands, whichever is later. A pot arrival at 6000 with frameNow 5500 gives max(5830,
            // 6100) = 6100.
            long winnerStart = frameNow + SOURCE_MS + 195;
            for (Flight flight : flights) {
                if (flight.kind.toPot()) {
                    winnerStart = Math.max(winnerStart, flight.arrival() + 100);
                }
            }
            winnerStart = awards(oldState, newState, events, result.optJSONArray("winners"),
                    Kind.WIN, winnerStart);
            // Refunds follow the winners, starting where their spacing ended.
            awards(oldState, newState, events, result.optJSONArray("refunds"),
                    Kind.REFUND, winnerStart);
        }

        // Without motion, pot flights are dropped but their sound keys are kept, so the sounds
        // still count on the next consumePotArrivals.
        if (!motionReady) {
            for (Flight flight : flights) {
                if (flight.kind.toPot()) {
                    immediateSounds.add(flight.soundKey);
                }
            }
            flights.clear();
        }
    }

    private long ante(
            JSONObject state,
            JSONArray events,
            JSONObject handStart,
            long start
    ) {
        // Works out each seat's ante as totalBet minus this hand's later action amounts. For
        // totalBet 35 with actions 10 and 20, 5 remains. That becomes an ANTE flight only if it is
        // positive and no more than the ante.
        JSONArray order = handStart.optJSONArray("dealOrder");
        if (order == null || order.length() > 6
                || !SnapshotRules.integer(state.opt("ante"), 1)) {
            return start;
        }
        final long ante = state.optLong("ante");
        final long hand = state.optLong("handNumber");
        final long handStartId = handStart.optLong("id");
        int seats = 0;
        for (int i = 0; i < order.length(); i++) {
            int seat = seat(order.opt(i));
            // Seats come back as 0 to 5 or -1, so a 6-bit mask is enough to skip repeated seats in
            // dealOrder.
            if (seat < 0 || (seats & (1 << seat)) != 0) {
                continue;
            }
            seats |= 1 << seat;
            JSONObject player = atSeat(state, seat);
            if (player == null || player.optString("id").isEmpty()
                    || !SnapshotRules.integer(player.opt("totalBet"), 1)) {
                continue;
            }
            String playerId = player.optString("id");
            long total = player.optLong("totalBet");
            for (int e = 0; e < events.length(); e++) {
                JSONObject event = events.optJSONObject(e);
                if (event == null || !"action".equals(event.optString("type"))
                        || event.optLong("id") <= handStartId
                        || event.optLong("handNumber") != hand
                        || !playerId.equals(event.optString("playerId"))
                        || !SnapshotRules.integer(event.opt("amount"), 1)) {
                    continue;
                }
                long amount = event.optLong("amount");
                // If an action exceeds the remaining total, the figures don't reconcile and the
                // seat gets no ante flight.
                if (amount > total) {
                    total = 0;
                    break;
                }
                total -= amount;
            }
            if (total <= 0 || total > ante) {
                continue;
            }
            enqueue(new Flight(Kind.ANTE, seat, playerId, player.optString("seatOccupancyId"),
                    player.optString("name"), total, start,
                    state.optString("id") + ":" + hand + ":" + handStartId + ":" + playerId));
            // Antes are spaced at half the bet spacing, so a full table's antes land close
            // together.
            start += SPACING_MS / 2;
        }
        return start;
    }

    private long awards(
            JSONObject oldState,
            JSONObject newState,
            JSONArray events,
            JSONArray rows,
            Kind kind,
            long start
    ) {
        // Queues at most one flight per player, and the first row wins. A zero amount is skipped
        // unless its visual amount is positive.
        if (rows == null) {
            return start;
        }
        if (rows.length() > 6) {
            return start;
        }
        HashSet<String> seen = new HashSet<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null || !SnapshotRules.integer(row.opt("amount"), 0)) {
                continue;
            }
            long amount = row.optLong("amount");
            long visual = kind == Kind.WIN
                    ? GrossFlightAmounts.award(row, amount) : amount;
            if (amount == 0 && visual <= 0) {
                continue;
            }
            String player = row.optString("playerId");
            if (player.isEmpty() || !seen.add(player)) {
                continue;
            }
            // Seat lookup falls back from the new snapshot to the old one, then to the newest
            // event of this hand with a valid seat. It can stay -1, and stage then skips that
            // flight's stack.
            int seat = seatOf(newState, player);
            if (seat < 0) {
                seat = seatOf(oldState, player);
            }
            if (seat < 0) {
                for (int e = events.length() - 1; e >= 0; e--) {
                    JSONObject event = events.optJSONObject(e);
                    if (event != null
                            && event.optLong("handNumber") == newState.optLong("handNumber")
                            && player.equals(event.optString("playerId"))) {
                        seat = seat(event.opt("seat"));
                        if (seat >= 0) {
                            break;
                        }
                    }
                }
            }
            // If the occupant is not found, occupancy stays null, so matches fails and no stack or
            // award state is tied to this flight.
            JSONObject state = occupant(newState, oldState, seat, player);
            enqueue(new Flight(kind, seat, player,
                    state == null ? null : state.optString("seatOccupancyId"),
                    row.optString("name"), amount, start, "", visual));
            start += SPACING_MS;
        }
        return start;
    }

    private void enqueue(Flight flight) {
        // Drops the oldest flight so the queue stays at LIMIT.
        if (flights.size() == LIMIT) {
            flights.remove(0);
        }
        flights.add(flight);
    }

    // ---- Presentation math -------------------------------------------

    static void stage(
            List<Flight> flights,
            JSONObject state,
            TablePresentation.State pres,
            TablePresentation.Frame frame,
            long now
    ) {
        // In betting or draw, the pot starts from pres.pot and loses every pot flight not yet
        // landed, clamped at 0. pres.pot 100 with a 30 bet in flight shows 70 until it lands.
        if (flights.isEmpty()) {
            return;
        }
        boolean bettingChrome = "betting".equals(pres.phase) || "draw".equals(pres.phase);
        if (bettingChrome) {
            frame.pot = pres.pot;
        }
        int deducted = 0;
        for (Flight flight : flights) {
            boolean visiblePot = flight.kind.toPot();
            if (bettingChrome && visiblePot && now < flight.arrival()) {
                frame.pot = Math.max(0, frame.pot - flight.amount);
            }
            if (flight.seat < 0 || pres.players[flight.seat] == null
                    || !flight.matches(atSeat(state, flight.seat))) {
                continue;
            }
            // The first matching flight for a seat resets its stack to the presented value. A
            // per-seat bit ensures later flights subtract from that base rather than overwrite it.
            if ((deducted & (1 << flight.seat)) == 0) {
                frame.chips[flight.seat] = pres.players[flight.seat].chips;
                deducted |= 1 << flight.seat;
            }
            // Wins and refunds not yet landed are held back, so the stack rises when the chips
            // arrive.
            if (!visiblePot && now < flight.arrival()) {
                frame.chips[flight.seat] = Math.max(0, frame.chips[flight.seat] - flight.amount);
            }
        }
    }

    /**
     * True while a WIN flight for this seat and occupant has not landed yet.
     */
    boolean awardInFlight(int seat, JSONObject state, long now) {
        for (Flight flight : flights) {
            if (flight.kind == Kind.WIN && flight.seat == seat && flight.matches(state)
                    && now < flight.arrival()) {
                return true;
            }
        }
        return false;
    }

    // ---- Snapshot identity helpers -----------------------------------

    private static boolean sameView(JSONObject a, JSONObject b) {
        // A null snapshot never matches.
        return a != null && b != null
                && a.optString("id").equals(b.optString("id"))
                && a.optString("variant").equals(b.optString("variant"))
                && a.optString("mode").equals(b.optString("mode"))
                && a.optString("meId").equals(b.optString("meId"));
    }

    private static int seat(Object value) {
        // Yields the seat index when SnapshotRules.integer accepts the value with 0 and it is
        // below 6; otherwise -1.
        return SnapshotRules.integer(value, 0) && ((Number) value).longValue() < 6
                ? ((Number) value).intValue()
                : -1;
    }

    private static JSONObject atSeat(JSONObject state, int seat) {
        if (seat < 0) {
            return null;
        }
        // A player row without a seat defaults to -1 and so never matches.
        JSONArray players = state.optJSONArray("players");
        if (players != null) {
            for (int i = 0; i < players.length(); i++) {
                JSONObject player = players.optJSONObject(i);
                if (player != null && player.optInt("seat", -1) == seat) {
                    return player;
                }
            }
        }
        return null;
    }

    private static JSONObject occupant(
            JSONObject newState,
            JSONObject oldState,
            int seat,
            String player
    ) {
        // The old snapshot's occupant is preferred, so the flight keeps the occupancy id from
        // before any change of seat.
        if (player.isEmpty()) {
            return null;
        }
        JSONObject previous = atSeat(oldState, seat);
        JSONObject current = atSeat(newState, seat);
        if (previous != null && player.equals(previous.optString("id"))) {
            return previous;
        }
        if (current != null && player.equals(current.optString("id"))) {
            return current;
        }
        return null;
    }

    private static int seatOf(JSONObject state, String player) {
        // Uses the first row with this player id, even if its seat is invalid.
        JSONArray players = state.optJSONArray("players");
        if (players != null) {
            for (int i = 0; i < players.length(); i++) {
                JSONObject row = players.optJSONObject(i);
                if (row != null && player.equals(row.optString("id"))) {
                    return seat(row.opt("seat"));
                }
            }
        }
        return -1;
    }
}
