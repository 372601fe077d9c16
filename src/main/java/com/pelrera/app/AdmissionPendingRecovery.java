/*
 * Recovers seat-admission requests left pending. A Pending parses a stored original and becomes
 * due after a wait measured from its createdAt, plus any retry backoff. canResolve holds back
 * location-seat routes while a transport with the same key is running. request builds the resolve
 * body, and acknowledged accepts a server resolution only when its actor, route, requestId and
 * payload hash match that original. The hash comes from a canonical JSON text with sorted keys and
 * integer-only numbers, so key order never changes the digest.
 */
package com.pelrera.app;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class AdmissionPendingRecovery {
    /**
     * Wait after creation before the first resolve check.
     */
    static final long CHECK_AFTER_MS = 8_000L;
    /**
     * Backoff that checking adds before the next attempt.
     */
    static final long RETRY_MS = 30_000L;
    static final String ROUTE = "/api/table-admission/resolve";
    /**
     * 2^53−1 is the largest integer a double holds exactly, and exact uses it as its bound.
     */
    private static final long MAX_SAFE = 9_007_199_254_740_991L;
    static boolean route(String value) { return TableLocationPolicy.seatRoute(value); }
    /**
     * Only location-seat routes are blocked by a running transport with the same
     * actor:route:requestId key; other routes proceed as soon as they are due.
     */
    static boolean canResolve(Pending pending, long now, Set<String> running) {
        return pending != null && pending.due(now)
                && (!TableLocationPolicy.locationSeatRoute(pending.route)
                || !running.contains(pending.transportKey()));
    }
    // Remaining wait until CHECK_AFTER_MS has passed since createdAt; 0 when unknown or in the future.
    static long delay(Object createdAt, long now) {
        if (!exact(createdAt) || ((Number) createdAt).longValue() < 1L) return 0L;
        long base = ((Number) createdAt).longValue();
        if (now < base) return 0L;
        // Example: createdAt 1000 and now 4000 give elapsed 3000, returning 5000; with now 20000,
        // elapsed is capped at 8000 and the result is 0.
        long elapsed = Math.min(CHECK_AFTER_MS, now - base);
        return Math.max(0L, CHECK_AFTER_MS - elapsed);
    }
    /**
     * Throws unless the original belongs to userId, uses a seat route and has a requestId of 8 to
     * 100 URL-safe characters.
     */
    static JSONObject request(String userId, JSONObject original) throws Exception {
        JSONObject payload = original.optJSONObject("payload");
        String route = original.optString("route");
        if (!userId.equals(original.opt("userId")) || !route(route) || payload == null
                || !payload.optString("requestId").matches("[A-Za-z0-9_-]{8,100}")) {
            throw new IllegalArgumentException("Invalid original admission");
        }
        // Called only for its checks: it throws on an unsupported denominationVersion or a
        // fractional number before any body is built.
        hash(route, payload);
        // Reparsing gives the body its own payload object instead of the original's.
        return new JSONObject().put("admissionVersion", 1).put("route", route)
                .put("payload", new JSONObject(payload.toString()));
    }
    /**
     * Recomputes the hash from the stored original, so a resolution for any other payload under
     * the same requestId fails the last comparison.
     */
    static boolean acknowledged(String userId, JSONObject original, JSONObject result) throws Exception {
        JSONObject payload = original.optJSONObject("payload");
        String route = original.optString("route");
        return payload != null && userId.equals(original.opt("userId"))
                && isResolution(result, userId) && route.equals(result.opt("route"))
                && payload.optString("requestId").equals(result.opt("requestId"))
                && hash(route, payload).equals(result.opt("payloadHash"));
    }
    /**
     * Exactly eight keys are allowed, and all eight are checked below, so one extra or missing
     * field rejects the value.
     */
    static boolean isResolution(JSONObject value, String userId) {
        return value != null && value.length() == 8 && exact(value.opt("admissionVersion"))
                && value.optLong("admissionVersion") == 1L && userId.equals(value.opt("actorId"))
                && route(value.optString("route"))
                && value.optString("requestId").matches("[A-Za-z0-9_-]{8,100}")
                && value.optString("payloadHash").matches("[0-9a-f]{64}")
                && Boolean.TRUE.equals(value.opt("terminal"))
                && value.optString("outcome").matches("committed|cancelled|closed")
                && exact(value.opt("at")) && value.optLong("at") > 0L;
    }
    /**
     * Treats a 409 as final only when its data is marked definitive, carries TABLE_LOCATION_NEARBY
     * and echoes the same non-empty requestId.
     */
    static boolean definitive(String route, JSONObject original, NativeApi.ApiError error) {
        return route(route) && original != null && error != null && error.status == 409
                && error.data != null && Boolean.TRUE.equals(error.data.opt("definitive"))
                && "TABLE_LOCATION_NEARBY".equals(error.data.opt("code"))
                && !original.optString("requestId").isEmpty()
                && original.optString("requestId").equals(error.data.opt("requestId"));
    }
    /**
     * Any outcome other than committed or cancelled, including closed, gets the generic text.
     */
    static String message(JSONObject value) {
        String outcome = value.optString("outcome");
        if ("committed".equals(outcome)) return "El asiento ya estaba confirmado. Actualizamos su estado.";
        if ("cancelled".equals(outcome)) return "La solicitud de asiento se cerró sin aplicarse. Ya puedes elegir de nuevo.";
        return "El envío anterior se cerró. Comprueba tu mesa y saldo antes de elegir de nuevo.";
    }
    // SHA-256 hex of the canonical [route, denominationVersion, payload] array, ignoring version-only fields.
    static String hash(String route, JSONObject payload) throws Exception {
        if (!route(route) || payload == null) throw new IllegalArgumentException("Unsupported admission");
        Object raw = payload.opt("denominationVersion");
        // An absent or null version counts as 1; a non-integer maps to 0 so the next check rejects
        // it.
        long version = raw == null || raw == JSONObject.NULL ? 1L : exact(raw) ? ((Number) raw).longValue() : 0L;
        if (version < 1L || version > 2L) throw new IllegalArgumentException("Invalid original denomination");
        // Fields are removed from a copy, so the caller's payload keeps them; the version still
        // enters the digest as the array's second element.
        JSONObject copy = new JSONObject(payload.toString());
        copy.remove("denominationVersion");
        copy.remove("responseDenominationVersion");
        copy.remove("voiceAdmission");
        String text = "[" + quote(route) + "," + version + "," + canonical(copy) + "]";
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        // forDigit yields lowercase digits, two per byte, giving the 64 characters isResolution
        // expects.
        StringBuilder hex = new StringBuilder(64);
        for (byte item : digest) {
            hex.append(Character.forDigit((item & 0xff) >>> 4, 16));
            hex.append(Character.forDigit(item & 0x0f, 16));
        }
        return hex.toString();
    }
    /**
     * Example: 3.0 passes, while 3.5, NaN and Long.MAX_VALUE fail.
     */
    private static boolean exact(Object value) {
        return value instanceof Number && Double.isFinite(((Number) value).doubleValue())
                && Math.abs(((Number) value).doubleValue()) <= (double) MAX_SAFE
                && ((Number) value).doubleValue() == (double) ((Number) value).longValue();
    }
    /**
     * Writes JSON with no whitespace, sorted keys and integers as plain longs. For example,
     * {"b":1,"a":[true,null]} becomes {"a":[true,null],"b":1}. Fractions and unknown types throw.
     */
    private static String canonical(Object value) throws Exception {
        if (value == null || value == JSONObject.NULL) return "null";
        if (value instanceof String) return quote((String) value);
        if (value instanceof Boolean) return value.toString();
        if (value instanceof Number) {
            if (!exact(value)) throw new IllegalArgumentException("Noninteger admission value");
            return Long.toString(((Number) value).longValue());
        }
        StringBuilder out = new StringBuilder();
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            out.append('[');
            for (int i = 0; i < array.length(); i++) {
                if (i > 0) out.append(',');
                out.append(canonical(array.get(i)));
            }
            return out.append(']').toString();
        }
        if (!(value instanceof JSONObject)) throw new IllegalArgumentException("Unsupported admission value");
        JSONObject object = (JSONObject) value;
        ArrayList<String> keys = new ArrayList<>();
        object.keys().forEachRemaining(keys::add);
        Collections.sort(keys);
        out.append('{');
        for (String key : keys) {
            // Before the first key the builder holds only "{", so a length above 1 means a comma
            // is needed.
            if (out.length() > 1) out.append(',');
            out.append(quote(key)).append(':').append(canonical(object.get(key)));
        }
        return out.append('}').toString();
    }
    private static String quote(String value) {
        StringBuilder out = new StringBuilder("\"");
        for (int i = 0; i < value.length(); i++) {
            char item = value.charAt(i);
            switch (item) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\b': out.append("\\b"); break;
                case '\f': out.append("\\f"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                default:
                    if (item < 0x20 || Character.isSurrogate(item)) {
                        if (Character.isHighSurrogate(item) && i + 1 < value.length()
                                && Character.isLowSurrogate(value.charAt(i + 1))) {
                            out.append(item).append(value.charAt(++i));
                        } else {
                            String hex = Integer.toHexString(item);
                            out.append("\\u");
                            for (int count = hex.length(); count < 4; count++) out.append('0');
                            out.append(hex);
                        }
                    } else out.append(item);
            }
        }
        return out.append('"').toString();
    }

    /**
     * Stored pending admission with the timing that decides when it may be checked again.
     */
    static final class Pending {
        final String actor;
        final String raw;
        final String route;
        final String requestId;
        final long dueAt;
        /**
         * Starts at 0, so the first check waits only on dueAt.
         */
        volatile long nextAttempt;
        volatile boolean failed;
        /**
         * Throws if the stored userId differs from actor. dueAt is deviceBase plus the remaining
         * delay, so due compares now on deviceBase's timeline.
         */
        Pending(String actor, String raw, long now, long deviceBase) throws Exception {
            JSONObject value = new JSONObject(raw);
            JSONObject payload = value.optJSONObject("payload");
            if (!actor.equals(value.opt("userId"))) throw new IllegalArgumentException("Different pending actor");
            this.actor = actor;
            this.raw = raw;
            route = value.optString("route");
            requestId = payload == null ? "" : payload.optString("requestId");
            dueAt = deviceBase + delay(value.opt("createdAt"), now);
        }
        boolean eligible() { return route(route) && requestId.matches("[A-Za-z0-9_-]{8,100}"); }
        /**
         * Records that fail eligible are never due, whatever the clock says.
         */
        boolean due(long now) { return eligible() && now >= dueAt && now >= nextAttempt; }
        String transportKey() { return actor + ":" + route + ":" + requestId; }
        /**
         * Call when an attempt starts, so the next one waits RETRY_MS.
         */
        void checking(long now) { nextAttempt = now + RETRY_MS; }
    }
}
