package com.pelrera.server;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the game server (test code, not the real server): one request as the stand-in sees
 * it, and the JSON helpers its routes share.
 */
final class Call {
    final String method, path;
    final Map<String, String> query;
    final JSONObject body;
    final StandInServer.Account account;

    Call(String method, String path, Map<String, String> query, JSONObject body, StandInServer.Account account) {
        this.method = method; this.path = path; this.query = query; this.body = body == null ? new JSONObject() : body;
        this.account = account;
    }

    boolean post() { return "POST".equals(method); }
    String q(String key) { return query.getOrDefault(key, ""); }
    String s(String key) { return body.optString(key); }
    long n(String key, long fallback) { return body.optLong(key, fallback); }
    String requestId() { return body.optString("requestId"); }
    String actor() { return account.id; }

    /** An error answer: {error, code} plus the request's requestId and definitive on a write's 4xx. */
    Failure fail(int status, String code, String text) {
        JSONObject data = json("error", text, "code", code);
        if (post() && status >= 400 && status < 500 && !requestId().isEmpty()) {
            put(data, "requestId", requestId()); put(data, "definitive", true);
        }
        return new Failure(status, data);
    }

    static final class Failure extends RuntimeException {
        final int status; final JSONObject data;
        Failure(int status, JSONObject data) { super(data.optString("error")); this.status = status; this.data = data; }
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null || raw.isEmpty()) return values;
        for (String pair : raw.split("&")) {
            int at = pair.indexOf('=');
            String key = at < 0 ? pair : pair.substring(0, at), value = at < 0 ? "" : pair.substring(at + 1);
            values.put(decode(key), decode(value));
        }
        return values;
    }

    private static String decode(String value) { return java.net.URLDecoder.decode(value, java.nio.charset.StandardCharsets.UTF_8); }

    /** Alternating key and value: json("a", 1, "b", null) gives {"a":1,"b":null}. */
    static JSONObject json(Object... pairs) {
        JSONObject value = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) put(value, (String) pairs[i], pairs[i + 1]);
        return value;
    }

    static JSONObject put(JSONObject target, String key, Object value) {
        try { return target.put(key, value == null ? JSONObject.NULL : value); }
        catch (JSONException error) { throw new IllegalArgumentException(error); }
    }

    static JSONObject copy(JSONObject value) {
        try { return new JSONObject(value.toString()); }
        catch (JSONException error) { throw new IllegalArgumentException(error); }
    }

    static JSONArray array(Iterable<?> values) {
        JSONArray out = new JSONArray();
        for (Object value : values) out.put(value);
        return out;
    }

    static String uuid() { return UUID.randomUUID().toString(); }
    static long now() { return System.currentTimeMillis(); }
}
