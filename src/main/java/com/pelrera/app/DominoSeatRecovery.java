/*
 * Keeps the player's current domino seat in SecureStore as JSON: the profile, room, seat occupancy
 * id, round, and turn deadline, tagged with the device boot count. The constructor reloads it only
 * when the boot count matches, all three ids pass the uuid check, and the deadline is OTHER_TURN
 * or lies no more than MAX_TURN_MS ahead on the elapsed-realtime clock. That clock only means
 * something within one boot. Each room payload goes through record, which converts the server turn
 * deadline to a local one, updates memory, and writes only when something meaningful changed.
 * room, occupancy and message answer only for the profile that owns the seat.
 */
package com.pelrera.app;

import android.content.Context;
import android.os.SystemClock;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Device-bound memory of the player's current domino seat, valid only within
 * the boot in which it was saved.
 */
final class DominoSeatRecovery {
    /**
     * Marks a seat kept while no turn clock of this player runs; a local deadline of 0 means
     * nothing is recorded.
     */
    static final long OTHER_TURN = -1;
    private static final String KEY = "domino-seat-recovery";
    /**
     * No turn deadline more than 360 000 ms (six minutes) ahead is accepted, whether loaded or
     * computed.
     */
    private static final long MAX_TURN_MS = 360_000;

    private final SecureStore store;
    private final int boot;
    private String actor = "";
    private String room = "";
    private String occupancy = "";
    private int round = -1;
    private long serverDeadline;
    private long savedLocalDeadline;
    private long localDeadline;

    DominoSeatRecovery(Context context, SecureStore store) {
        this.store = store;
        boot = bootCount(context);
        // Without a boot count nothing is loaded, and save never writes.
        if (boot < 0) return;
        try {
            String raw = store.get(KEY);
            if (raw == null) return;
            JSONObject value = new JSONObject(raw);
            // Any mismatch or parse failure leaves every field at its empty default.
            if (value.optInt("boot", -1) != boot
                    || !ClubProfilePolicy.uuid(value.optString("actor"))
                    || !ClubProfilePolicy.uuid(value.optString("room"))
                    || !ClubProfilePolicy.uuid(value.optString("occupancy"))) return;
            long stored = value.optLong("localDeadline");
            // For example, a stored deadline 400 000 ms ahead of the current elapsed time, or one
            // of 0, is discarded.
            if (stored != OTHER_TURN && (stored <= 0
                    || stored - SystemClock.elapsedRealtime() > MAX_TURN_MS)) return;
            actor = value.optString("actor");
            room = value.optString("room");
            occupancy = value.optString("occupancy");
            round = value.optInt("round", -1);
            serverDeadline = value.optLong("serverDeadline");
            savedLocalDeadline = stored;
            localDeadline = stored;
        } catch (Exception ignored) {}
    }

    private static int bootCount(Context context) {
        try {
            return Settings.Global.getInt(context.getContentResolver(),
                    Settings.Global.BOOT_COUNT, -1);
        } catch (RuntimeException ignored) {
            return -1;
        }
    }

    /** The saved room, but only for the profile that owned the seat. */
    String room(String profileId) {
        return actor.equals(profileId) ? room : "";
    }

    String occupancy(String profileId) {
        return actor.equals(profileId) ? occupancy : "";
    }

    static JSONObject player(JSONObject payload, String profileId) {
        // Returns the payload's row for yourSeat only when that row belongs to profileId;
        // otherwise it returns null.
        if (!DominoLobby.valid(payload)
                || !ClubProfilePolicy.uuid(profileId)) return null;
        int seat = payload.optInt("yourSeat", -1);
        JSONArray players = payload.optJSONArray("players");
        if (seat < 0 || seat >= DominoLobby.capacity(payload)
                || players == null) return null;
        for (int i = 0; i < players.length(); i++) {
            JSONObject row = players.optJSONObject(i);
            if (row != null && row.optInt("seat", -1) == seat
                    && profileId.equals(row.optString("userId"))) return row;
        }
        return null;
    }

    static String occupancy(JSONObject payload, String profileId) {
        JSONObject row = player(payload, profileId);
        String value = row == null ? "" : row.optString("seatOccupancyId");
        return ClubProfilePolicy.uuid(value) ? value : "";
    }

    /** Returns the local deadline only for the profile that owns this seat. */
    long record(String profileId, JSONObject payload) {
        JSONObject row = player(payload, profileId);
        String occupancy = row == null ? "" : row.optString("seatOccupancyId");
        String roomId = payload.optString("id");
        // A null row leaves occupancy empty, which fails the uuid check before row is
        // dereferenced. The memory is cleared only when it belongs to this profile and room.
        if (!ClubProfilePolicy.uuid(occupancy) || !ClubProfilePolicy.uuid(roomId)
                || row.optBoolean("withdrawn")) {
            if (profileId.equals(actor) && roomId.equals(room)) clear();
            return 0;
        }
        int roundNumber = payload.optInt("roundNumber", -1);
        // A server deadline exists only while playing, when this seat is not waiting for the next
        // round and the turn is this seat's; otherwise it is 0.
        long serverDeadline = "playing".equals(payload.optString("phase"))
                && !row.optBoolean("waitingForNextRound")
                && payload.optInt("turn", -1) == payload.optInt("yourSeat", -1)
                ? payload.optLong("turnDeadlineAt") : 0;
        long serverNow = payload.optLong("serverNow");
        long serverRemaining = serverDeadline - serverNow;
        // For example, with a deadline 30 000 ms past serverNow, local becomes the current elapsed
        // time plus 30 000. A deadline already past gives plus 0. A missing value or a gap over
        // six minutes gives OTHER_TURN.
        long local = serverDeadline > 0 && serverNow > 0
                && serverRemaining <= MAX_TURN_MS
                ? SystemClock.elapsedRealtime() + Math.max(0, serverRemaining) : OTHER_TURN;
        boolean sameSeat = profileId.equals(actor) && roomId.equals(room)
                && occupancy.equals(this.occupancy) && round == roundNumber
                && serverDeadline == this.serverDeadline && localDeadline != 0;
        // Never extend the running local turn clock for the same seat.
        if (sameSeat && localDeadline > 0) {
            // If a payload for the same seat reports no own turn while its clock is running, the
            // running deadline is kept.
            if (local == OTHER_TURN) return localDeadline;
            local = Math.min(local, localDeadline);
        }
        // Writes only for a new seat, a clock starting after OTHER_TURN was saved, or a deadline
        // at least one second earlier than the saved one. For example, a saved 50 000 against a
        // new 49 500 skips the write.
        boolean changed = !sameSeat || (savedLocalDeadline == OTHER_TURN && local > 0)
                || savedLocalDeadline - local >= 1000;
        actor = profileId;
        room = roomId;
        this.occupancy = occupancy;
        round = roundNumber;
        this.serverDeadline = serverDeadline;
        localDeadline = local;
        if (changed) save();
        return localDeadline;
    }

    String message(String profileId) {
        return localDeadline == 0 || !actor.equals(profileId) ? ""
                : reconnectingMessage(localDeadline, SystemClock.elapsedRealtime());
    }

    static String reconnectingMessage(long localDeadline, long elapsedNow) {
        if (localDeadline == OTHER_TURN)
            return "Reconectando a Dominó · Puedes volver hasta que termine tu turno.";
        long remaining = localDeadline - elapsedNow;
        if (remaining <= 0)
            return "Se acabó el tiempo de tu turno. Comprobando el resultado…";
        // Rounds up to whole seconds, e.g. 1500 ms left shows 2 s and 1000 ms shows 1 s.
        long seconds = (remaining + 999) / 1000;
        return "Reconectando a Dominó · Te quedan " + seconds
                + " s para volver. Si se acaba el tiempo, pierdes la mano.";
    }

    void clear() {
        // Skips the store write when nothing is held in memory.
        if (actor.isEmpty()) return;
        actor = room = occupancy = "";
        round = -1;
        savedLocalDeadline = localDeadline = serverDeadline = 0;
        try {
            store.put(KEY, null);
        } catch (Exception ignored) {}
    }

    private void save() {
        if (boot < 0) return;
        try {
            store.put(KEY, new JSONObject()
                    .put("boot", boot).put("actor", actor).put("room", room)
                    .put("occupancy", occupancy).put("round", round)
                    .put("serverDeadline", serverDeadline)
                    .put("localDeadline", localDeadline).toString());
            // Updated only after a successful write, so a failed write leaves later change checks
            // comparing against the older saved value.
            savedLocalDeadline = localDeadline;
        } catch (Exception ignored) {}
    }
}
