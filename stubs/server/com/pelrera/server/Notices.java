package com.pelrera.server;

import static com.pelrera.server.Call.json;
import static com.pelrera.server.Call.put;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the game server (test code, not the real one): the review of play reports, table
 * voice (off until enableTableVoice) with its microphone pause, and table location (not required
 * until requireTableLocation) with its fixes and leases, kept in memory.
 */
final class Notices {
    private static final String VOICE_OFF = "La voz de mesa no está activa.";
    private final StandInServer server;
    private final SecureRandom random = new SecureRandom();
    boolean voice, location;
    private final Set<String> reviewed = new HashSet<>();
    /** Per room: clientId → {userId, occupancy, signals}. */
    private final Map<String, Map<String, JSONObject>> voices = new HashMap<>();
    /** Per room: userId → muted until; and the pause requests waiting for votes. */
    private final Map<String, Map<String, Long>> muted = new HashMap<>();
    private final Map<String, JSONObject> pauses = new LinkedHashMap<>();
    /** Per account: the last fix, with the server time it arrived at. */
    private final Map<String, JSONObject> fixes = new HashMap<>();

    Notices(StandInServer server) { this.server = server; }

    void register() {
        StandInServer.Route moderation = server.routes.get("GET /api/play-moderation"), report = server.routes.get("POST /api/play-moderation/report"),
                queue = server.routes.get("GET /api/play-moderation/queue"), union = server.routes.get("GET /api/union"),
                join = server.routes.get("POST /api/domino/*");
        server.get("/api/play-moderation", call -> put((JSONObject) moderation.answer(call), "admin", admin(union, call)));
        server.post("/api/play-moderation/report", call -> {
            StandInServer.Account target = server.accounts.get(call.s("targetId"));
            put(put(put(call.body, "id", Call.uuid()), "userId", target == null ? null : target.id), "playerName", target == null ? null : target.username);
            return report.answer(call);
        });
        server.get("/api/play-moderation/queue", call -> {
            if (!admin(union, call)) throw call.fail(403, "MODERATION_FORBIDDEN", "Sólo la administración revisa las denuncias.");
            JSONArray open = new JSONArray(), all = ((JSONObject) queue.answer(call)).optJSONArray("reports");
            for (int i = 0; i < all.length(); i++) if (!reviewed.contains(all.optJSONObject(i).optString("id"))) open.put(all.optJSONObject(i));
            return json("reports", open);
        });
        server.post("/api/play-moderation/review", call -> {
            if (!admin(union, call)) throw call.fail(403, "MODERATION_FORBIDDEN", "Sólo la administración revisa las denuncias.");
            if (!call.s("action").matches("hide|suspend|dismiss") || !reviewed.add(call.s("id")))
                throw call.fail(409, "REPORT_REVIEWED", "La denuncia ya fue revisada.");
            return json("reviewed", true, "id", call.s("id"), "action", call.s("action"));
        });
        server.get("/api/table-voice/config", call -> json("enabled", voice, "microphoneRequiresSecureContext", false, "unionSpectator", false));
        server.get("/api/table-voice/presence", call -> voice(call, () -> {
            JSONArray activity = new JSONArray();
            for (JSONObject client : clients(call.q("roomId")).values())
                activity.put(json("userId", client.optString("userId"), "seatOccupancyId", client.optString("occupancy"), "mic", true, "speaking", false));
            return json("enabled", true, "roomId", call.q("roomId"), "activityVersion", 1, "activity", activity);
        }));
        server.post("/api/table-voice/join", call -> voice(call, () -> {
            clients(call.s("roomId")).values().removeIf(client -> client.optString("userId").equals(call.actor()));
            clients(call.s("roomId")).put(call.s("clientId"), json("userId", call.actor(), "occupancy", Call.uuid(), "signals", new JSONArray()));
            return json("joined", true, "roomId", call.s("roomId"), "clientId", call.s("clientId"), "peers", peers(call));
        }));
        server.post("/api/table-voice/leave", call -> voice(call, () -> json("left", clients(call.s("roomId")).remove(call.s("clientId")) != null,
                "roomId", call.s("roomId"), "clientId", call.s("clientId"))));
        server.post("/api/table-voice/heartbeat", call -> voice(call, () -> json("alive", client(call, call.s("roomId"), call.s("clientId")) != null,
                "roomId", call.s("roomId"), "clientId", call.s("clientId"))));
        server.post("/api/table-voice/signal", call -> voice(call, () -> {
            client(call, call.s("roomId"), call.s("clientId"));
            JSONObject to = clients(call.s("roomId")).get(call.s("to"));
            if (to == null) throw call.fail(404, "VOICE_PEER_GONE", "Ese jugador ya no está en la voz.");
            to.optJSONArray("signals").put(json("from", call.s("clientId"), "data", call.body.opt("data")));
            return json("sent", true, "roomId", call.s("roomId"), "clientId", call.s("clientId"));
        }));
        server.get("/api/table-voice", call -> voice(call, () -> {
            JSONObject client = client(call, call.q("roomId"), call.q("clientId"));
            JSONArray signals = client.optJSONArray("signals");
            put(client, "signals", new JSONArray());
            return json("roomId", call.q("roomId"), "clientId", call.q("clientId"), "peers", peers(call), "signals", signals);
        }));
        server.get("/api/table-voice/pause", call -> voice(call, () -> pause(call, call.q("roomId"))));
        server.post("/api/table-voice/pause", call -> voice(call, () -> changePause(call)));
        server.get("/api/table-location", this::zone);
        server.post("/api/table-location", this::fix);
        server.post("/api/domino/join", call -> {
            JSONObject fix = fixes.get(call.actor());
            if (location && (fix == null || Call.now() - fix.optLong("at") > 30_000))
                throw new Call.Failure(409, json("error", "Hace falta tu ubicación para sentarte en esta mesa.", "code", "TABLE_LOCATION_REQUIRED",
                        "definitive", false, "requestId", call.requestId()));
            return join.answer(call);
        });
    }

    private static boolean admin(StandInServer.Route union, Call call) throws Exception {
        return ((JSONObject) union.answer(call)).optBoolean("isUnionAdmin");
    }

    // ---- voice ----

    private JSONObject voice(Call call, java.util.function.Supplier<JSONObject> answer) {
        return voice ? answer.get() : json("enabled", false, "roomId", call.post() ? call.s("roomId") : call.q("roomId"));
    }

    private Map<String, JSONObject> clients(String roomId) { return voices.computeIfAbsent(roomId, key -> new LinkedHashMap<>()); }

    private JSONObject client(Call call, String roomId, String clientId) {
        JSONObject client = clients(roomId).get(clientId);
        if (client == null || !client.optString("userId").equals(call.actor())) throw call.fail(409, "VOICE_CLIENT_GONE", "La conexión de voz ya cambió.");
        return client;
    }

    private JSONArray peers(Call call) {
        JSONArray peers = new JSONArray();
        for (Map.Entry<String, JSONObject> client : clients(call.post() ? call.s("roomId") : call.q("roomId")).entrySet())
            if (!client.getValue().optString("userId").equals(call.actor())) peers.put(json("clientId", client.getKey(), "userId", client.getValue().optString("userId")));
        return peers;
    }

    /** The caller's pause in the room, and the requests of others waiting for the caller's vote. */
    private JSONObject pause(Call call, String roomId) {
        long now = Call.now(), until = muted.computeIfAbsent(roomId, key -> new HashMap<>()).getOrDefault(call.actor(), 0L);
        String pending = null;
        JSONArray requests = new JSONArray();
        for (JSONObject request : pauses.values()) {
            if (!request.optString("roomId").equals(roomId)) continue;
            if (request.optString("requesterId").equals(call.actor())) pending = request.optString("id");
            else if (!request.optJSONObject("votes").has(call.actor()))
                requests.put(json("id", request.optString("id"), "requesterName", request.optString("requesterName"), "expiresAt", request.optLong("expiresAt")));
        }
        return json("roomId", roomId, "micPause", json("serverNow", now, "requests", requests, "denials", new JSONArray(), "mine",
                json("mutedUntil", until > now ? until : 0, "retryAt", 0, "freeAt", 0, "remainingMs", 300_000, "approvedRemainingMs", 0, "pendingId", pending)));
    }

    /** request: the others in the room's voice vote; vote: all in favour pause the requester 5 minutes; resume: ends the pause. */
    private JSONObject changePause(Call call) {
        String roomId = call.s("roomId");
        pauses.values().removeIf(request -> request.optLong("expiresAt") < Call.now());
        switch (call.s("action")) {
            case "request": {
                if (peers(call).length() == 0) throw call.fail(409, "VOICE_PAUSE_NO_VOTERS", "No hay otro jugador para aprobar la pausa.");
                String id = Call.uuid();
                pauses.put(id, json("id", id, "roomId", roomId, "requesterId", call.actor(), "requesterName", call.account.username,
                        "expiresAt", Call.now() + 30_000, "votes", new JSONObject(), "voters", peers(call).length()));
                break;
            }
            case "vote": {
                JSONObject request = pauses.get(call.s("requestId"));
                if (request == null || !request.optString("roomId").equals(roomId)) throw call.fail(409, "VOICE_PAUSE_GONE", "La solicitud de pausa ya terminó.");
                put(request.optJSONObject("votes"), call.actor(), call.body.optBoolean("approve"));
                if (!call.body.optBoolean("approve")) pauses.remove(request.optString("id"));
                else if (request.optJSONObject("votes").length() >= request.optInt("voters")) {
                    pauses.remove(request.optString("id"));
                    muted.computeIfAbsent(roomId, key -> new HashMap<>()).put(request.optString("requesterId"), Call.now() + 300_000);
                }
                break;
            }
            case "resume": muted.computeIfAbsent(roomId, key -> new HashMap<>()).remove(call.actor()); break;
            default: throw call.fail(400, "VOICE_PAUSE_ACTION", "Acción de pausa desconocida.");
        }
        return pause(call, roomId);
    }

    // ---- location ----

    /** GET /api/table-location: the rule of the tables; with game and roomId, the seat's advisory. */
    private JSONObject zone(Call call) {
        JSONObject zone = json("tableLocationVersion", 1, "enabled", location, "seated", false, "minimumDistanceMeters", 20, "maxAccuracyMeters", 10,
                "maxFixAgeMs", 30_000, "leaseTtlMs", 120_000, "refreshIntervalMs", 60_000, "serverNow", Call.now());
        if (call.q("roomId").isEmpty()) return zone;
        JSONArray statuses = new JSONArray();
        boolean seated = false;
        JSONObject table = table(call);
        JSONArray players = table == null ? null : table.optJSONArray("players");
        for (int i = 0; players != null && i < players.length(); i++) {
            String userId = players.optJSONObject(i).optString("userId", players.optJSONObject(i).optString("id"));
            seated |= userId.equals(call.actor());
            statuses.put(json("userId", userId, "status", fresh(userId) ? "verified" : "pending"));
        }
        // Seated players whose fresh fixes lie within the table's minimum distance of each other.
        JSONArray pairs = new JSONArray();
        for (int i = 0; i < statuses.length(); i++)
            for (int j = i + 1; j < statuses.length(); j++) {
                String first = statuses.optJSONObject(i).optString("userId"), second = statuses.optJSONObject(j).optString("userId");
                double meters = meters(first, second);
                if (meters <= zone.optInt("minimumDistanceMeters"))
                    pairs.put(json("userIds", new JSONArray().put(first).put(second), "distanceMeters", Math.round(meters)));
            }
        return put(put(put(put(put(put(put(zone, "advisoryOnly", true), "seated", seated), "refreshIntervalMs", 120_000),
                "scope", json("game", call.q("game"), "roomId", call.q("roomId"))), "statuses", statuses),
                "ownStatus", fresh(call.actor()) ? "verified" : "pending"), "nearbyPairs", pairs);
    }

    /** Metres between two players' fresh fixes (flat-earth approximation); unbounded when either fix is missing or old. */
    private double meters(String first, String second) {
        if (!fresh(first) || !fresh(second)) return Double.MAX_VALUE;
        JSONObject from = fixes.get(first), to = fixes.get(second);
        double north = Math.toRadians(to.optDouble("latitude") - from.optDouble("latitude")), east = Math.toRadians(to.optDouble("longitude")
                - from.optDouble("longitude")) * Math.cos(Math.toRadians((to.optDouble("latitude") + from.optDouble("latitude")) / 2));
        return 6_371_000 * Math.hypot(north, east);
    }

    /** The seat's table: a card room is read from the caller's game state. */
    private JSONObject table(Call call) {
        boolean cards = "cards".equals(call.q("game"));
        String path = cards ? "/api/game/state" : "/api/" + call.q("game") + "/table";
        StandInServer.Route read = server.routes.get("GET " + path);
        try {
            JSONObject answer = read == null ? null : (JSONObject) read.answer(new Call("GET", path,
                    Map.of("roomId", call.q("roomId")), null, call.account));
            return answer == null ? null : answer.optJSONObject(cards ? "room" : "table");
        } catch (Exception gone) { return null; }
    }

    private boolean fresh(String userId) {
        JSONObject fix = fixes.get(userId);
        return fix != null && Call.now() - fix.optLong("at") <= 120_000;
    }

    /** POST /api/table-location: a fix of the phone; it gives a lease, or with a seat scope the seat's advisory. */
    private JSONObject fix(Call call) throws Exception {
        double latitude = call.body.optDouble("latitude"), longitude = call.body.optDouble("longitude"), accuracy = call.body.optDouble("accuracy");
        if (!(Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180 && accuracy >= 0 && accuracy <= 5_000) || call.n("recordedAt", 0) < 1)
            throw call.fail(400, "TABLE_LOCATION_INVALID", "La ubicación no es válida.");
        fixes.put(call.actor(), put(Call.copy(call.body), "at", Call.now()));
        if (!call.q("roomId").isEmpty()) return zone(call);
        byte[] token = new byte[32];
        random.nextBytes(token);
        StringBuilder lease = new StringBuilder();
        for (byte item : token) lease.append(String.format("%02x", item));
        return json("tableLocationVersion", 1, "lease", lease.toString(), "expiresAt", Call.now() + 120_000, "seated", false,
                "enabled", location, "serverNow", Call.now());
    }
}
