/*
 * Validates the server's settings payload for the ElAbierto bot route and builds the matching
 * update body. Parsing in from rejects the whole payload, returning null, on any malformed field
 * or inconsistent state rather than repairing it, and the object it builds is immutable. The body
 * builder applies the same limits to outgoing values and writes modes in the fixed MODES order.
 */
package com.pelrera.app;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ElAbiertoSettings {
    static final String ROUTE = "/api/union/network/bots/elabierto";
    static final int MIN_DURATION_MINUTES = 1;
    static final int MAX_DURATION_MINUTES = 1440;
    static final int DEFAULT_DURATION_MINUTES = 60;
    static final List<String> MODES = Collections.unmodifiableList(Arrays.asList(
        "tres-dos", "trio-par", "tres-tres", "double-nine", "double-six",
        "pintintin", "longana", "chess", "baccarat"));
    /**
     * 2^53 - 1, the largest integer a double holds exactly; revisions above it are refused because
     * numbers pass through double here.
     */
    private static final long MAX_REVISION = 9_007_199_254_740_991L;
    /**
     * Formats an instant with exactly three fractional digits and a trailing Z, the 24-character
     * form readTime requires.
     */
    private static final DateTimeFormatter SERVER_TIME =
        new DateTimeFormatterBuilder().appendInstant(3).toFormatter();
    final boolean enabled;
    final boolean available;
    final Set<String> modes;
    final int durationMinutes;
    final long revision;
    final Instant endsAt;
    final Instant updatedAt;
    final Long serverNow;

    private ElAbiertoSettings(boolean enabled, boolean available, Set<String> modes,
            int durationMinutes, long revision, Instant endsAt, Instant updatedAt, Long serverNow) {
        this.enabled = enabled;
        this.available = available;
        this.modes = Collections.unmodifiableSet(modes);
        this.durationMinutes = durationMinutes;
        this.revision = revision;
        this.endsAt = endsAt;
        this.updatedAt = updatedAt;
        this.serverNow = serverNow;
    }

    /**
     * Both flags must be real booleans, revision a non-negative integer, duration 1 to 1440
     * minutes, and modes an array of at most nine known names with no duplicates. When enabled,
     * the bot must be available, have a mode, and have both timestamps with endsAt strictly after
     * updatedAt; when disabled, endsAt must be null. A missing timestamp field makes readTime
     * throw, which also returns null.
     */
    static ElAbiertoSettings from(JSONObject payload) {
        if (payload == null || !(payload.opt("enabled") instanceof Boolean)
                || !(payload.opt("available") instanceof Boolean)) {
            return null;
        }
        boolean enabled = Boolean.TRUE.equals(payload.opt("enabled"));
        boolean available = Boolean.TRUE.equals(payload.opt("available"));
        long revision = nonNegativeInteger(payload.opt("revision"));
        long durationValue = nonNegativeInteger(payload.opt("durationMinutes"));
        JSONArray source = payload.optJSONArray("modes");
        if (revision < 0
                || durationValue < MIN_DURATION_MINUTES
                || durationValue > MAX_DURATION_MINUTES
                || source == null || source.length() > MODES.size()) {
            return null;
        }
        // A LinkedHashSet keeps the payload's order and lets add report a repeated mode.
        Set<String> modes = new LinkedHashSet<>();
        for (int i = 0; i < source.length(); i++) {
            Object mode = source.opt(i);
            if (!(mode instanceof String) || !MODES.contains(mode)
                    || !modes.add((String) mode)) {
                return null;
            }
        }
        try {
            Instant endsAt = readTime(payload, "endsAt");
            Instant updatedAt = readTime(payload, "updatedAt");
            if (enabled && (!available || modes.isEmpty() || endsAt == null
                    || updatedAt == null || !endsAt.isAfter(updatedAt))
                    || !enabled && endsAt != null) {
                return null;
            }
            long serverNowValue = nonNegativeInteger(payload.opt("serverNow"));
            return new ElAbiertoSettings(enabled, available, modes, (int) durationValue,
                revision, endsAt, updatedAt,
                serverNowValue > 0 ? serverNowValue : null);
        } catch (JSONException | DateTimeParseException invalid) {
            return null;
        }
    }

    static JSONObject body(boolean enabled, Set<String> modes,
            int durationMinutes, long expectedRevision) {
        // An empty mode set is allowed only when disabling.
        if (modes == null || !MODES.containsAll(modes) || enabled && modes.isEmpty()
                || durationMinutes < MIN_DURATION_MINUTES
                || durationMinutes > MAX_DURATION_MINUTES
                || expectedRevision < 0 || expectedRevision > MAX_REVISION) {
            return null;
        }
        JSONArray ordered = new JSONArray();
        // Walking MODES instead of the caller's set fixes the output order whatever set type is
        // passed.
        for (String mode : MODES) if (modes.contains(mode)) ordered.put(mode);
        try { return new JSONObject().put("enabled", enabled).put("modes", ordered)
                .put("durationMinutes", durationMinutes)
                .put("expectedRevision", expectedRevision);
        } catch (JSONException invalid) { return null; }
    }

    /**
     * Returns -1 for anything that is not a whole number from 0 to 2^53 - 1, so callers can
     * range-check one value.
     */
    private static long nonNegativeInteger(Object value) {
        if (!(value instanceof Number)) return -1;
        double number = ((Number) value).doubleValue();
        return number < 0 || number > 9_007_199_254_740_991D
            || number != Math.floor(number) ? -1 : (long) number;
    }

    private static Instant readTime(JSONObject payload, String field)
            throws JSONException {
        // get throws for an absent field; an explicit JSON null means no time.
        Object raw = payload.get(field);
        if (raw == JSONObject.NULL) return null;
        if (!(raw instanceof String) || ((String) raw).length() != 24) {
            throw new JSONException(field);
        }
        Instant parsed = Instant.parse((String) raw);
        // The round trip through SERVER_TIME rejects strings Instant.parse accepts but that lack
        // exactly millisecond precision, such as an offset other than Z.
        if (!SERVER_TIME.format(parsed).equals(raw)) throw new JSONException(field);
        return parsed;
    }
}
