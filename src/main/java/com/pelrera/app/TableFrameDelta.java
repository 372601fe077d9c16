/*
 * Keeps the last accepted table state and its revision, and accept takes stream frames strictly in
 * order. A frame is either a full snapshot or a patch of set, remove and splice edits against the
 * baseline, and accept returns the new state. The revision starts at 0 and must rise by exactly
 * one, and a patch needs a baseline, so the first frame must be a revision-1 snapshot. Any
 * malformed frame throws IOException. Patches run on a copy and fields change only at the end, so
 * a rejected frame leaves the baseline and revision as they were.
 */
package com.pelrera.app;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Applies bounded snapshot and patch frames of the table stream to a kept baseline. */
final class TableFrameDelta {
    /**
     * Limit, in characters, on the serialized resulting state.
     */
    static final int MAX_FRAME = 1_000_000;
    /**
     * Caps the total number of set, remove and splice edits, and separately the total number of
     * inserted splice values.
     */
    private static final int MAX_EDITS = 512;
    private static final int MAX_DEPTH = 24;
    /**
     * 2^53 − 1, the largest integer a double holds exactly.
     */
    private static final long MAX_SAFE_INT = 9_007_199_254_740_991L;

    static boolean wrapped(JSONObject frame) {
        String type = frame.optString("type");
        // The frame's v must be exactly 1.
        return ("snapshot".equals(type) || "patch".equals(type)) && integer(frame.opt("v"), 1, 1);
    }

    private JSONObject baseline;
    private long revision;

    JSONObject accept(JSONObject frame) throws IOException {
        try {
            Object frameRevision = frame.opt("revision");
            if (!wrapped(frame) || !integer(frameRevision, 1, MAX_SAFE_INT)) throw invalid("format");
            long next = ((Number) frameRevision).longValue();
            // With revision 4, only 5 is accepted; gaps and repeats are rejected.
            if (next != revision + 1) throw invalid("revision");
            JSONObject state;
            if ("snapshot".equals(frame.optString("type"))) {
                state = frame.optJSONObject("state");
                if (state == null) throw invalid("snapshot");
            } else {
                // baseRevision must equal the current revision.
                if (baseline == null || !integer(frame.opt("baseRevision"), revision, revision)) throw invalid("missing base");
                JSONArray set = frame.optJSONArray("set");
                JSONArray remove = frame.optJSONArray("remove");
                JSONArray splice = frame.optJSONArray("splice");
                // splice may be absent but not of another type; set and remove are always
                // required.
                if (frame.has("splice") && splice == null) throw invalid("splices");
                int spliceCount = splice == null ? 0 : splice.length();
                if (set == null || remove == null || set.length() + remove.length() + spliceCount > MAX_EDITS) throw invalid("edits");
                // Deep copy through reserialization, so a failing edit partway through leaves the
                // baseline intact.
                state = new JSONObject(baseline.toString());
                for (int i = 0; i < set.length(); i++) {
                    JSONArray edit = set.optJSONArray(i);
                    if (edit == null || edit.length() != 2) throw invalid("set");
                    // Each set edit is [path, value].
                    patch(state, edit.optJSONArray(0), edit.get(1), false);
                }
                // Edits apply as all sets, then all removes, then all splices, each seeing the
                // earlier results.
                for (int i = 0; i < remove.length(); i++) patch(state, remove.optJSONArray(i), JSONObject.NULL, true);
                int insertions = 0;
                for (int i = 0; i < spliceCount; i++) {
                    JSONArray edit = splice.optJSONArray(i);
                    if (edit == null || edit.length() != 4) throw invalid("splice");
                    JSONArray values = edit.optJSONArray(3);
                    // Counted across all splices: two splices of 300 values each total 600 and are
                    // rejected.
                    if (values == null || (insertions += values.length()) > MAX_EDITS) throw invalid("splice insertions");
                    splice(state, edit, values);
                }
            }
            String encoded = state.toString();
            if (encoded == null || encoded.length() > MAX_FRAME) throw invalid("size");
            // The baseline is a reparsed copy, so later changes to the returned state do not
            // affect the next patch.
            baseline = new JSONObject(encoded);
            revision = next;
            return state;
        } catch (JSONException error) {
            throw new IOException("Invalid table stream JSON", error);
        }
    }

    /**
     * Walks every segment but the last as keys or in-range indexes. A missing key makes get throw
     * JSONException, which accept reports as IOException. Objects allow put or remove of an
     * existing key; arrays allow only replacing an existing index.
     */
    private static void patch(JSONObject state, JSONArray path, Object value, boolean remove) throws JSONException, IOException {
        if (path == null || path.length() == 0 || path.length() > MAX_DEPTH) throw invalid("path");
        Object current = state;
        for (int i = 0; i < path.length() - 1; i++) {
            Object segment = path.get(i);
            if (current instanceof JSONObject object) current = object.get(key(segment));
            else if (current instanceof JSONArray array) current = array.get(index(segment, array.length()));
            else throw invalid("container");
        }
        Object segment = path.get(path.length() - 1);
        if (current instanceof JSONObject object) {
            String name = key(segment);
            if (!remove) object.put(name, value);
            else if (object.has(name)) object.remove(name);
            else throw invalid("unknown property");
        } else if (!remove && current instanceof JSONArray array) array.put(index(segment, array.length()), value);
        else throw invalid("edit");
    }

    /**
     * Walks the whole path, which must end at an array. It builds a new array from the head, the
     * values and the tail, then writes it back through patch.
     */
    private static void splice(JSONObject state, JSONArray edit, JSONArray values) throws JSONException, IOException {
        JSONArray path = edit.optJSONArray(0);
        if (path == null || path.length() == 0 || path.length() > MAX_DEPTH) throw invalid("splice path");
        Object current = state;
        for (int i = 0; i < path.length(); i++) {
            Object segment = path.get(i);
            if (current instanceof JSONObject object) current = object.get(key(segment));
            else if (current instanceof JSONArray array) current = array.get(index(segment, array.length()));
            else throw invalid("splice container");
        }
        if (!(current instanceof JSONArray source)) throw invalid("splice target");
        if (!integer(edit.opt(1), 0, source.length())) throw invalid("splice start");
        int start = edit.getInt(1);
        // With length 5 and start 2, deletes may be 0 to 3; deleting 3 and inserting 4 values
        // gives a final length of 6.
        if (!integer(edit.opt(2), 0, source.length() - start)) throw invalid("splice deletes");
        int deletes = edit.getInt(2);
        int final_length = source.length() - deletes + values.length();
        if (final_length > 10_000) throw invalid("splice length");
        JSONArray target = new JSONArray();
        for (int i = 0; i < start; i++) target.put(source.get(i));
        for (int i = 0; i < values.length(); i++) target.put(values.get(i));
        for (int i = start + deletes; i < source.length(); i++) target.put(source.get(i));
        patch(state, path, target, false);
    }

    private static String key(Object value) throws IOException {
        // Only non-empty strings of up to 256 characters, excluding three reserved names; numbers
        // are not accepted as keys.
        if (!(value instanceof String key) || key.isEmpty() || key.length() > 256
                || "__proto__".equals(key) || "prototype".equals(key) || "constructor".equals(key))
            throw invalid("key");
        return key;
    }

    private static int index(Object value, int length) throws IOException {
        // Allows 0 to length − 1, so every index into an empty array is rejected.
        if (!integer(value, 0, length - 1L)) throw invalid("index");
        return ((Number) value).intValue();
    }

    private static boolean integer(Object value, long min, long max) {
        if (!(value instanceof Number number)) return false;
        double decimal = number.doubleValue();
        // 3.0 passes, while 3.5, NaN and the string "3" fail.
        return Double.isFinite(decimal) && decimal >= min && decimal <= max && Math.floor(decimal) == decimal;
    }

    private static IOException invalid(String field) {
        return new IOException("Invalid table stream " + field);
    }
}
