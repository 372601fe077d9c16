/*
 * Keeps, for each actor, a persistent JSON ledger of mutation receipts keyed by route and request
 * id, stored as one string. All reads and writes hold a static lock shared by every instance, and
 * each call loads the ledger, changes it and writes it back in full. claim() allows at most one
 * receipt per serial lane, a key built from the route and the identifying payload fields. Loading
 * also merges two older single-receipt keys into the ledger and clears them. resolved() removes a
 * receipt only if it still matches exactly.
 */
package com.pelrera.app;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Persistent journal of mutation receipts awaiting resolution, kept per
 * actor and serialized by idempotency lane.
 */
final class PendingMutationJournal {
    static final long INTERACTION_MS = 8_000L;
    /**
     * Static, so separate journals over the same storage still take turns.
     */
    private static final Object LOCK = new Object();
    private final NativeFlowPolicy.StringStore storage;

    PendingMutationJournal(NativeFlowPolicy.StringStore storage) {
        this.storage = storage;
    }

    /**
     * Persist one receipt without evicting another stored receipt. Returns the
     * stored record when the same operation already holds the lane, null when a
     * different operation holds it or the identifier is taken, and otherwise
     * the newly stored record.
     */
    JSONObject claim(String actor, JSONObject rawRecord) throws Exception {
        synchronized (LOCK) {
            JSONObject ledger = load(actor);
            JSONObject payload = rawRecord.getJSONObject("payload");
            String route = rawRecord.getString("route");
            String serialLane = lane(route, payload);
            for (JSONObject existing : records(ledger)) {
                JSONObject existingPayload = existing.getJSONObject("payload");
                String existingRoute = existing.getString("route");
                if (!serialLane.equals(lane(existingRoute, existingPayload))) continue;
                // The existing receipt is handed back for reuse only if route, payload apart from
                // requestId, debt-context flag and the presence of pinCommitment all agree; any
                // other receipt in the lane blocks the claim.
                if (existingRoute.equals(route)
                        && samePayload(existingPayload, payload)
                        && existing.optBoolean("principalDebtContext")
                        == rawRecord.optBoolean("principalDebtContext")
                        && existing.has("pinCommitment")
                        == rawRecord.has("pinCommitment")) return existing;
                return null;
            }
            String id = recordId(rawRecord);
            // Covers the same route and request id held by a receipt in another lane.
            if (ledger.has(id)) return null;
            ledger.put(id, rawRecord);
            storage.put(key(actor), ledger.toString());
            return rawRecord;
        }
    }

    List<JSONObject> records(String actor) throws Exception {
        synchronized (LOCK) { return records(load(actor)); }
    }

    /**
     * Drops the actor's pending active-club selections whose expected version
     * is below the given version.
     */
    void discardEarlierClubSelections(String actor, long currentVersion)
            throws Exception {
        // A version below 1 leaves the journal untouched.
        if (currentVersion < 1L) return;
        synchronized (LOCK) {
            JSONObject ledger = load(actor);
            boolean changed = false;
            for (JSONObject record : records(ledger)) {
                if (!"/api/union/active-club".equals(record.opt("route"))
                        || !actor.equals(record.opt("userId"))) continue;
                JSONObject payload = record.getJSONObject("payload");
                // Records whose expectedVersion fails the integer check are kept. With
                // currentVersion 5, expectedVersion 3 is dropped and 5 is kept.
                if (!TableManagementPolicy.integer(payload.opt(
                        "expectedVersion"), 0L)
                        || payload.optLong("expectedVersion") >= currentVersion) continue;
                // Removal is safe because records() returned a separate list before this loop
                // began.
                ledger.remove(recordId(record));
                changed = true;
            }
            if (changed) storage.put(key(actor), ledger.length() == 0 ? null : ledger.toString());
        }
    }

    void resolved(String actor, JSONObject rawRecord) throws Exception {
        synchronized (LOCK) {
            JSONObject ledger = load(actor);
            String id = recordId(rawRecord);
            JSONObject stored = ledger.optJSONObject(id);
            // A different receipt now stored under the same id is not removed, because every
            // field, requestId included, must match.
            if (stored == null || !identical(stored, rawRecord)) return;
            ledger.remove(id);
            storage.put(key(actor), ledger.length() == 0 ? null : ledger.toString());
        }
    }

    private JSONObject load(String actor) throws Exception {
        if (!ClubProfilePolicy.uuid(actor)) throw new IllegalArgumentException("Invalid receipt actor");
        String text = storage.get(key(actor));
        JSONObject ledger = text == null ? new JSONObject() : new JSONObject(text);
        String legacyKey = "pending:" + actor;
        String legacyText = storage.get(legacyKey);
        // The legacy receipt must belong to this actor and must either be new or identical to the
        // stored one; otherwise load throws and the legacy key is left as it is.
        if (legacyText != null) {
            JSONObject legacy = new JSONObject(legacyText);
            String id = recordId(legacy);
            if (!actor.equals(legacy.opt("userId"))) throw new IllegalArgumentException("Legacy receipt belongs to another actor");
            if (!ledger.has(id)) { ledger.put(id, legacy); storage.put(key(actor), ledger.toString()); }
            else if (!identical(legacy, ledger.getJSONObject(id))) throw new IllegalArgumentException("Conflicting receipt for original identifier");
            storage.put(legacyKey, null);
        }
        String bolitaKey = "bolita-club:" + actor;
        String bolitaText = storage.get(bolitaKey);
        if (bolitaText != null) {
            // The older key stores only a payload, so it is wrapped with the actor and route to
            // form a full record.
            JSONObject normalized = new JSONObject().put("userId", actor)
                .put("route", "/api/bolita/club/plays").put("payload", new JSONObject(bolitaText));
            String id = recordId(normalized);
            if (!ledger.has(id)) { ledger.put(id, normalized); storage.put(key(actor), ledger.toString()); }
            else if (!identical(normalized, ledger.getJSONObject(id))) throw new IllegalArgumentException("Conflicting Sorteos receipt");
            storage.put(bolitaKey, null);
        }
        return ledger;
    }

    private static List<JSONObject> records(JSONObject ledger) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (Iterator<String> keys = ledger.keys(); keys.hasNext(); ) list.add(ledger.getJSONObject(keys.next()));
        return list;
    }

    private static String key(String userId) { return "receipts-awaiting:" + userId; }

    static String requestId(JSONObject record) throws Exception {
        String id = record.getJSONObject("payload").getString("requestId");
        // Ids must be 8 to 100 letters, digits, underscores or hyphens; anything else throws.
        if (!id.matches("[A-Za-z0-9_-]{8,100}")) throw new IllegalArgumentException("Invalid receipt identifier");
        return id;
    }

    /** Namespaces retries by route so two commands cannot silently collide. */
    static String recordId(JSONObject record) throws Exception {
        return record.getString("route") + ":" + requestId(record);
    }

    /** Builds the key of the serial lane a route and payload belong to. */
    private static String lane(String route, JSONObject payload) {
        // Every admission and seating route shares one lane, so only one such receipt can be
        // pending at a time.
        if (AdmissionPendingRecovery.route(route)
                || "/api/table-seating".equals(route)) {
            return "table-admission";
        }
        StringBuilder lane = new StringBuilder(route);
        for (String key : new String[] {"clubId", "targetClubId", "sourceClubId",
            "roomId", "tableId", "tournamentId", "id", "targetUserId",
            "debtorUserId", "recipientId", "transferId", "exchangeId",
            "affiliationRequestId", "applicationId", "membershipRequestId", "decisionId",
            "game", "mode", "drawId", "expectedDrawId", "period", "play",
            "seatOccupancyId", "reservationId", "matchId", "roundId"}) {
            Object value = payload.opt(key);
            if (value instanceof String) {
                // Only string values count, and quoting keeps a separator inside a value from
                // producing another lane's key.
                lane.append('|').append(key).append('=').append(JSONObject.quote((String) value));
            }
        }
        JSONArray targets = payload.optJSONArray("targetUserIds");
        if (targets != null) {
            List<String> ids = new ArrayList<>();
            for (int i = 0; i < targets.length(); i++) ids.add(targets.optString(i));
            // Sorting lets the same set of targets in any order map to one lane.
            Collections.sort(ids);
            lane.append('|').append(new JSONArray(ids));
        }
        // Game-move routes also include version fields, so each state version gets its own lane.
        // For example "/api/chess/move" with tableId "t1" and version 7 gives
        // /api/chess/move|tableId="t1"|version=7.
        if (route.matches("/api/(?:game/(?:action|stand-after-hand)|baccarat/(?:action|stand)|chess/(?:move|stand)|domino/(?:play|pass|new|stand|resume))")) {
            for (String key : new String[] {"version", "stateVersion", "expectedVersion",
                "handId", "handNumber", "round", "street"}) {
                Object value = payload.opt(key);
                if (value instanceof Number || value instanceof String) {
                    lane.append('|').append(key).append('=').append(value);
                }
            }
        }
        // Bolita plays are separated by their numbers, seating cancellations
        // by their own request identifier.
        if ("/api/bolita/club/plays".equals(route)
                && payload.optJSONArray("numbers") != null) {
            lane.append('|').append(payload.optJSONArray("numbers"));
        }
        if ("/api/table-seating/cancel".equals(route)) {
            lane.append('|').append(payload.optString("requestId"));
        }
        return lane.toString();
    }

    /** Compares two payloads, ignoring their top-level request identifier. */
    static boolean samePayload(JSONObject left, JSONObject right) {
        return same(left, right, true);
    }

    private static boolean identical(JSONObject left, JSONObject right) {
        return same(left, right, false);
    }

    private static boolean same(Object left, Object right, boolean ignoreRequestId) {
        if (left instanceof JSONObject && right instanceof JSONObject) {
            JSONObject a = (JSONObject) left, b = (JSONObject) right;
            // Only the top level ignores requestId, because the recursive calls pass false.
            int expected = a.length() - (ignoreRequestId && a.has("requestId") ? 1 : 0);
            int actual = b.length() - (ignoreRequestId && b.has("requestId") ? 1 : 0);
            if (expected != actual) return false;
            for (Iterator<String> keys = a.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if ((!ignoreRequestId || !"requestId".equals(key)) && (!b.has(key) || !same(a.opt(key), b.opt(key), false))) return false;
            }
            return true;
        } else if (left instanceof JSONArray && right instanceof JSONArray) {
            JSONArray a = (JSONArray) left, b = (JSONArray) right;
            if (a.length() != b.length()) return false;
            for (int i = 0; i < a.length(); i++) if (!same(a.opt(i), b.opt(i), false)) return false;
            return true;
        } else if (left instanceof Number && right instanceof Number) {
            // Numbers are compared by decimal value, so 1 and 1.0 count as equal.
            return new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString())) == 0;
        }
        // Anything else uses equals, so the string "1" and the number 1 differ, while JSON null
        // equals JSON null.
        return Objects.equals(left, right);
    }
}
