package com.pelrera.app;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client-side view of one domino table with up to four seats. In these arrays seat 0 is the local
 * player's seat, and wire seats are mapped through relativeSeat and artSeat.
 */
final class DominoPreview {
    private boolean closed;
    private int liveSeatCount;
    private long observedTurnDeadline;
    private TableLocationAdvisory.Snapshot proximity;
    private int readyForNextRound;
    private long regularTurnDeadline;
    private boolean remoteQueued;
    private boolean remoteReady;
    private boolean remoteStandAfterHand;
    private int remoteWinningSeats;
    private int roundParticipants;
    private JSONObject soloRecap;
    private boolean spendingReserve;
    private long turnClockSample;
    private long turnDeadline;
    private long turnDuration;
    private final String[] remoteNames = new String[4];
    private final String[] occupancy = new String[4];
    private final String[] locationUsers = new String[4];
    private final String[] activeLocationUsers = new String[4];
    private final long[] joinedAt = new long[4];
    private final String[] roundNames = new String[4];
    private final String[] roundOccupants = new String[4];
    private final int[] publicHandCounts = new int[4];
    private final boolean[] withdrawnSeats = new boolean[4];
    /**
     * -1 marks an unknown stack or reserve. installRoster writes a stack only when the wire value
     * is an integer.
     */
    private final long[] publicStacks = {-1L, -1L, -1L, -1L};
    private final long[] publicTurnReserves = {-1L, -1L, -1L, -1L};
    private int remoteSeat = -1;
    private int remoteAutomaticSeat = -1;
    private int capacity = 4;
    private int maxPip = 9;
    private boolean remoteWaiting = true;
    private long turnReserve = -1L;
    private String boardDescriptionBase = "";
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Round round = new Round();
    private final Runnable reserveTick = this::paintTurnReserve;
    private final Remote remote;
    private final Board board;
    private final TextView reserveLabel;

    static final class Tile {
        boolean rackFlipped;
        final int first;
        final int second;

        Tile(int first, int second) {
            this.first = first;
            this.second = second;
        }

        boolean isDouble() {
            return first == second;
        }

        boolean has(int pip) {
            return first == pip || second == pip;
        }

        int other(int pip) {
            if (first == pip) {
                return second;
            }
            return first;
        }

        int pips() {
            return first + second;
        }
    }

    private boolean canShowSeatedRecap(JSONObject state, JSONArray seats, int seat, boolean sameRound,
            int seatedCount) {
        JSONObject row = seatRow(seats, seat);
        String occupant;
        if (row == null) {
            occupant = "";
        } else {
            occupant = row.optString("seatOccupancyId");
        }
        // An unoccupied seat never shows the recap.
        if (occupant.isEmpty()) {
            return false;
        }
        long serverNow = state.optLong("serverNow");
        long resultExpiresAt = state.optLong("resultExpiresAt");
        // An expired result with no next hand scheduled is not shown to a lone seated player.
        if (serverNow > 0L && resultExpiresAt > 0L && serverNow >= resultExpiresAt
                && state.optLong("nextHandAt") <= 0L && seatedCount == 1
                && !Boolean.TRUE.equals(row.opt("withdrawn"))) {
            return false;
        }
        // The local seat keeps its recap within the same round while its occupancy id still
        // matches the one recorded for the round.
        if (sameRound && seat == remoteSeat && occupant.equals(roundOccupants[seat])) {
            return true;
        }
        JSONObject lastMove = state.optJSONObject("lastMove");
        // Otherwise the recap is shown only until the result expires, and only when the last move
        // is the current version and the seat took part in the round.
        if (serverNow > 0L && serverNow < resultExpiresAt && lastMove != null
                && lastMove.optLong("version", -1L) == state.optLong("version")) {
            String action = lastMove.optString("action");
            if (("play".equals(action) || "pass".equals(action))
                    && (DominoWinners.participants(state.optJSONArray("roundSeats"), wireOption(state, "capacity", 4))
                    & 1 << seat) != 0) {
                return true;
            }
        }
        return false;
    }

    private void adoptTurnClock(JSONObject state, String phase) {
        long serverNow = state.optLong("serverNow");
        long now = SystemClock.elapsedRealtime();
        // Ignore snapshots older than the last one used for the clock.
        if (serverNow < turnClockSample) {
            return;
        }
        // turnSeconds is clamped to 15..300 and defaults to 25. For example, 10 becomes 15000 ms.
        turnDuration = Math.max(15L, Math.min(300L, state.optLong("turnSeconds", 25L))) * 1000L;
        Arrays.fill(publicTurnReserves, -1L);
        JSONArray players = state.optJSONArray("players");
        if (players != null) {
            for (int index = 0; index < players.length(); index++) {
                JSONObject player = players.optJSONObject(index);
                int seat = relativeSeat(wireSeat(player, "seat"));
                if (seat >= 0) {
                    publicTurnReserves[seat] = TurnReserve.amount(player);
                }
            }
        }
        turnReserve = phase.equals("playing") ? TurnReserve.amount(state) : -1L;
        spendingReserve = Boolean.TRUE.equals(state.opt("turnGraceActive"));
        long deadlineAt = state.optLong("turnDeadlineAt");
        // With no regular deadline, the regular deadline equals the final one, so no reserve phase
        // is detected.
        long regularDeadlineAt = state.optLong("regularTurnDeadlineAt", deadlineAt);
        if (phase.equals("playing") && remoteAutomaticSeat < 0 && serverNow > 0L && deadlineAt > 0L) {
            // The deadline is only rebased for a new sample, a missing local deadline or a changed
            // server deadline. Rebasing a repeated identical snapshot would push the countdown
            // forward by however long the snapshot took to arrive.
            if (serverNow != turnClockSample || turnDeadline == 0L || deadlineAt != observedTurnDeadline) {
                // Server deadlines are converted to local elapsed-realtime deadlines.
                turnDeadline = Math.max(0L, Math.min(turnDuration + 60000L, deadlineAt - serverNow)) + now;
                regularTurnDeadline = regularDeadlineAt > 0L
                        ? now + Math.max(0L, Math.min(turnDuration, regularDeadlineAt - serverNow)) : 0L;
            }
        } else {
            regularTurnDeadline = 0L;
            turnDeadline = 0L;
        }
        // The sample and deadline are recorded even when the local deadline was kept, so the next
        // snapshot compares against them.
        turnClockSample = serverNow;
        observedTurnDeadline = deadlineAt;
        paintTurnReserve();
    }

    /**
     * The reserve is being spent when the server flags grace, or when a regular deadline earlier
     * than the final one has already passed.
     */
    private boolean usingTurnReserve(long now) {
        if (!spendingReserve) {
            if (regularTurnDeadline <= 0L || regularTurnDeadline >= turnDeadline || now < regularTurnDeadline) {
                return false;
            }
        }
        return true;
    }

    private void paintTurnReserve() {
        // Any pending tick is dropped first, so at most one reserveTick is ever queued.
        handler.removeCallbacks(reserveTick);
        boolean visible = !closed && remoteSeat >= 0 && remoteAutomaticSeat < 0 && turnReserve >= 0L
                && !round.finished && !remoteWaiting;
        reserveLabel.setVisibility(visible ? View.VISIBLE : View.GONE);
        long now = SystemClock.elapsedRealtime();
        // The extra countdown applies only while it is the local seat's turn.
        boolean extra = round.turn == 0 && usingTurnReserve(now);
        long shown;
        if (extra && turnDeadline > 0L) {
            // While spending, the shown reserve never exceeds the time left to the final deadline.
            shown = Math.min(turnReserve, Math.max(0L, turnDeadline - now));
        } else {
            shown = turnReserve;
        }
        if (visible) {
            String caption = TurnReserve.caption(shown, extra);
            if (!caption.contentEquals(reserveLabel.getText())) {
                reserveLabel.setText(caption);
            }
        }
        if (!closed && !round.finished && (remote == null || !remoteWaiting) && turnDeadline > 0L) {
            updateOwnSeatLabel(winningSeat(0));
            updateTurnDescription();
            board.invalidate();
            // The 250 ms repaint stops once the final deadline is reached.
            if (turnDeadline > now) {
                handler.postDelayed(reserveTick, 250L);
            }
        }
    }

    private String seatTime(int seat) {
        if (!round.finished && (remote == null || !remoteWaiting) && !withdrawnSeats[seat]) {
            if (round.turn == seat && turnDeadline > 0L) {
                long now = SystemClock.elapsedRealtime();
                boolean extra = remote != null && usingTurnReserve(now);
                long deadline;
                if (extra || regularTurnDeadline <= 0L) {
                    deadline = turnDeadline;
                } else {
                    deadline = regularTurnDeadline;
                }
                // Past the final deadline, a remote table waits for the server instead of showing
                // 0 s.
                if (remote != null && now >= turnDeadline) {
                    return "Confirmando turno\u2026";
                }
                return (extra ? "Extra " : "Turno ")
                        + (Math.max(0L, deadline - now) + 999L) / 1000L + " s";
            }
            long reserve = publicTurnReserves[seat];
            // The own seat falls back to the private reserve when the public roster has none.
            if (reserve < 0L && seat == 0) {
                reserve = turnReserve;
            }
            if (reserve < 0L) {
                return "";
            }
            return "Reserva " + (reserve + 999L) / 1000L + " s";
        }
        return "";
    }

    private void updateTurnDescription() {
        StringBuilder builder = new StringBuilder(boardDescriptionBase);
        for (int seat : visualSeats()) {
            String time = seatTime(seat);
            if (!time.isEmpty()) {
                builder.append(". ");
                builder.append(seatName(seat));
                builder.append(", ");
                builder.append(time);
            }
            if (showEyes(seat)) {
                builder.append(". ");
                builder.append(seatName(seat));
                builder.append(", Cerca de otro jugador");
            }
        }
        Map<String, String> names = new HashMap<>();
        for (int seat = 0; seat < locationUsers.length; seat++) {
            String user = locationUsers[seat];
            // Only users holding a non-withdrawn seat are named in the proximity description.
            if (user != null && NearbySeatPresentation.index(activeLocationUsers, user) >= 0) {
                names.put(user, seatName(seat));
            }
        }
        builder.append(NearbySeatConnector.describePairs(proximity, names));
        // The description is set only when its text changes.
        if (!builder.toString()
                .contentEquals(board.getContentDescription() == null ? "" : board.getContentDescription())) {
            board.setContentDescription(builder.toString());
        }
    }

    private void endSoloRecap() {
        // The field is cleared before applying, so a stored recap is applied at most once.
        JSONObject recap = soloRecap;
        soloRecap = null;
        if (recap != null) {
            applyRemoteState(recap, true);
        }
    }

    private void updateRoundRoster(JSONObject state, JSONArray seats, JSONObject result, JSONObject lastMove,
            boolean sameRound) {
        JSONArray recap = null;
        // A new round or a waiting table starts the roster over. Within one round, recorded names
        // and occupants persist.
        if (!sameRound || remoteWaiting) {
            Arrays.fill(roundNames, null);
            Arrays.fill(roundOccupants, null);
        }
        roundParticipants = remoteWaiting ? 0 : DominoWinners.participants(state.optJSONArray("roundSeats"), capacity);
        if (result != null) {
            recap = result.optJSONArray("recap");
        }
        String action;
        if (lastMove == null) {
            action = "";
        } else {
            action = lastMove.optString("action");
        }
        // Current occupants are adopted freely unless the round ended without a matching last move.
        boolean adoptOccupants = !(round.finished && (lastMove == null
                || lastMove.optLong("version", -1L) != round.revision
                || !"play".equals(action) && !"pass".equals(action)));
        for (int seat = 0; seat < capacity; seat++) {
            if ((roundParticipants & 1 << seat) != 0) {
                JSONObject row = seatRow(seats, seat);
                JSONObject recapRow = seatRow(recap, seat);
                if (recapRow != null) {
                    roundNames[seat] = recapRow.optString("username", resultPlayerName(seat));
                }
                // A round occupant is recorded once per round; later snapshots do not replace it.
                if (row != null && roundOccupants[seat] == null) {
                    String username = row.optString("username");
                    String occupant = row.optString("seatOccupancyId");
                    if (!occupant.isEmpty()
                            && (adoptOccupants || recapRow != null && username.equals(roundNames[seat]))) {
                        roundNames[seat] = username;
                        roundOccupants[seat] = occupant;
                    }
                }
            }
        }
    }

    private String resultPlayerName(int seat) {
        String name = roundNames[seat];
        if (name != null && !name.isEmpty()) {
            return roundNames[seat];
        }
        return "Asiento " + (seat + 1);
    }

    private boolean winningSeat(int seat) {
        // No winner is marked while a placement is still in flight.
        if (round.finished && !placementInFlight()) {
            if (remote == null) {
                return (1 << seat & DominoWinners.teamSeats(round.winner)) != 0;
            }
            // remoteWinningSeats is a wire-seat bitmask. A seat counts as winning only if the
            // current occupant is the one who played the round.
            int wireSeat = artSeat(seat);
            if ((remoteWinningSeats & 1 << wireSeat) != 0) {
                String occupant = roundOccupants[wireSeat];
                if (occupant != null && occupant.equals(occupancy[seat])) {
                    return true;
                }
            }
        }
        return false;
    }

    private void installRoster(JSONArray players) {
        Arrays.fill(remoteNames, null);
        Arrays.fill(locationUsers, null);
        Arrays.fill(activeLocationUsers, null);
        Arrays.fill(joinedAt, 0L);
        Arrays.fill(occupancy, null);
        Arrays.fill(publicHandCounts, 0);
        Arrays.fill(withdrawnSeats, false);
        Arrays.fill(publicStacks, -1L);
        liveSeatCount = 0;
        readyForNextRound = 0;
        remoteStandAfterHand = false;
        remoteReady = false;
        remoteQueued = false;
        for (int index = 0; index < players.length(); index++) {
            JSONObject player = players.optJSONObject(index);
            int seat = relativeSeat(wireSeat(player, "seat"));
            if (seat >= 0 && player != null) {
                String username = player.optString("username", "");
                // Names are cut to 32 chars.
                if (username.length() > 32) {
                    username = username.substring(0, 32);
                }
                remoteNames[seat] = username;
                occupancy[seat] = player.optString("seatOccupancyId", "");
                locationUsers[seat] = player.optString("userId", player.optString("id"));
                joinedAt[seat] = Math.max(0L, player.optLong("joinedAt", 0L));
                withdrawnSeats[seat] = Boolean.TRUE.equals(player.opt("withdrawn"));
                if (!withdrawnSeats[seat]) {
                    activeLocationUsers[seat] = locationUsers[seat];
                    liveSeatCount++;
                }
                // Hand counts are clamped to 0..handSize() and forced to 0 while waiting.
                publicHandCounts[seat] = remoteWaiting ? 0
                        : Math.max(0, Math.min(handSize(), player.optInt("tileCount", 0)));
                if (TableManagementPolicy.integer(player.opt("stack"), 0L)) {
                    publicStacks[seat] = player.optLong("stack");
                }
                if (!withdrawnSeats[seat] && player.optBoolean("readyForNextRound")) {
                    readyForNextRound++;
                }
                // The local flags are read only when the viewer holds a remote seat.
                if (seat == 0 && remoteSeat >= 0) {
                    remoteQueued = player.optBoolean("waitingForNextRound");
                    remoteStandAfterHand = player.optBoolean("standAfterHand");
                    remoteReady = player.optBoolean("readyForNextRound");
                }
            }
        }
    }

    /**
     * The map must be keyed by tileKey. With replace set, the rack order is rebuilt from map
     * order; otherwise held tiles keep their place and new tiles are appended.
     */
    private void installHand(Map<Integer, JSONObject> tiles, boolean replace) {
        List<Tile> hand = round.hands.get(0);
        List<Tile> updated = new ArrayList<>();
        Set<Integer> kept = new HashSet<>();
        if (!replace) {
            // Tiles still held keep their rack order and state.
            for (Tile tile : hand) {
                int key = tileKey(tile);
                if (tiles.containsKey(key)) {
                    kept.add(key);
                    updated.add(tile);
                }
            }
        }
        for (Map.Entry<Integer, JSONObject> entry : tiles.entrySet()) {
            if (!kept.contains(entry.getKey())) {
                updated.add(wireTile(entry.getValue()));
            }
        }
        hand.clear();
        hand.addAll(updated);
        // Playable ends and reserved marks are rebuilt from the wire on every install. Only end
        // counts 1..3 are kept.
        round.remoteEnds.clear();
        round.reserved.get(0).clear();
        for (Tile tile : updated) {
            JSONObject wire = tiles.get(tileKey(tile));
            int ends = wire.optInt("ends", 0);
            if (ends >= 1 && ends <= 3) {
                round.remoteEnds.put(tileKey(tile), ends);
            }
            if (wire.optBoolean("reserved")) {
                round.reserved.get(0).add(tile);
            }
        }
    }

    private static Set<Integer> keys(List<Tile> tiles) {
        Set<Integer> keys = new HashSet<>();
        for (Tile tile : tiles) {
            keys.add(tileKey(tile));
        }
        return keys;
    }

    // Orientation-independent key: low pip in the tens, high pip in the units.
    private static int tileKey(Tile tile) {
        return Math.min(tile.first, tile.second) * 10 + Math.max(tile.first, tile.second);
    }

    private static int wireSeat(JSONObject object, String key) {
        Object value;
        if (object == null) {
            value = null;
        } else {
            value = object.opt(key);
        }
        if (TableManagementPolicy.integer(value, 0L)) {
            Number number = (Number) value;
            // Seat numbers above 3 yield -1.
            if (number.doubleValue() <= 3.0) {
                return number.intValue();
            }
        }
        return -1;
    }

    private static int wireOption(JSONObject object, String key, int fallback) {
        if (!object.has(key)) {
            return fallback;
        }
        Object value = object.opt(key);
        if (TableManagementPolicy.integer(value, 0L)) {
            Number number = (Number) value;
            // A missing key gives the fallback. A present but invalid or oversized value gives -1.
            if (number.longValue() <= 2147483647L) {
                return number.intValue();
            }
        }
        return -1;
    }

    private Tile wireTile(JSONObject object) {
        return wireTile(object, maxPip);
    }

    private static Tile wireTile(JSONObject object, int pipLimit) {
        if (object == null) {
            return null;
        }
        Object first = object.opt("first");
        Object second = object.opt("second");
        if (TableManagementPolicy.integer(first, 0L) && TableManagementPolicy.integer(second, 0L)) {
            Number firstNumber = (Number) first;
            Number secondNumber = (Number) second;
            double limit = pipLimit;
            // A tile with either pip above the limit is rejected as null.
            if (firstNumber.doubleValue() <= limit && secondNumber.doubleValue() <= limit) {
                return new Tile(firstNumber.intValue(), secondNumber.intValue());
            }
        }
        return null;
    }

    // Reads one arm of the chain; each tile must continue from the previous one's second pip.
    private static List<Tile> wireChain(JSONArray tiles, Tile anchor, boolean fromFirst, int pipLimit, int maxLength) {
        List<Tile> chain = new ArrayList<>();
        if (tiles != null) {
            // A null array yields an empty arm. An over-long arm, or tiles without an anchor,
            // yields null.
            if (tiles.length() > maxLength || anchor == null && tiles.length() != 0) {
                return null;
            }
            // The arm starts from the anchor's first pip when fromFirst is set, otherwise from its
            // second.
            int open = anchor == null ? 0 : fromFirst ? anchor.first : anchor.second;
            for (int index = 0; index < tiles.length(); index++) {
                Tile tile = wireTile(tiles.optJSONObject(index), pipLimit);
                if (tile == null || tile.first != open) {
                    return null;
                }
                chain.add(tile);
                open = tile.second;
            }
        }
        return chain;
    }

    private String describeRemoteMove(JSONObject move, int seat) {
        if (move != null && seat >= 0) {
            if ("pass".equals(move.optString("action"))) {
                if (seat == 0 && remoteSeat >= 0) {
                    return "Pasaste";
                }
                return seatName(seat) + " pas\u00f3";
            }
            Tile tile = wireTile(move);
            if ("play".equals(move.optString("action")) && tile != null) {
                return (seat == 0 && remoteSeat >= 0 ? "Jugaste " : seatName(seat) + " jug\u00f3 ") + tile.first
                        + "\u2013" + tile.second;
            }
        }
        return "";
    }

    private List<List<Tile>> readFinishedHands(JSONArray hands) {
        if (hands != null && hands.length() == capacity) {
            // The result always has four entries. Seats outside visualSeats stay empty, and any
            // malformed or oversized hand makes the whole result empty.
            List<List<Tile>> result = new ArrayList<>(Collections.nCopies(4, Collections.<Tile>emptyList()));
            for (int seat : visualSeats()) {
                JSONArray wireHand = hands.optJSONArray(artSeat(seat));
                if (wireHand == null || wireHand.length() > handSize()) {
                    return Collections.emptyList();
                }
                List<Tile> hand = new ArrayList<>();
                for (int index = 0; index < wireHand.length(); index++) {
                    Tile tile = wireTile(wireHand.optJSONObject(index));
                    if (tile == null) {
                        return Collections.emptyList();
                    }
                    hand.add(tile);
                }
                result.set(seat, hand);
            }
            return result;
        }
        return Collections.emptyList();
    }
}
