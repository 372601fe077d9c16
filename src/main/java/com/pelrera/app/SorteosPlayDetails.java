/*
 * Cleans and checks the free-text comment on a play, and builds its display strings. normalize is
 * meant to run before validComment, whose limits assume collapsed whitespace. registration
 * combines a time formatted in the New York zone with the short reference that reference derives
 * from the play id.
 */
package com.pelrera.app;

import java.text.Normalizer;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** Comment validation and display helpers for Sorteos play details. */
final class SorteosPlayDetails {
    /**
     * Counted in code points, so a surrogate-pair emoji counts as one.
     */
    static final int MAX_COMMENT = 160;
    private static final Pattern WHITESPACE =
        Pattern.compile("[\\p{Z}\\s\\u0085\\uFEFF]+");
    /**
     * Since \s already turns tabs and newlines into spaces, this catches the remaining control
     * characters and lone surrogate halves.
     */
    private static final Pattern UNSUPPORTED = Pattern.compile("[\\p{Cc}\\p{Cs}]");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern(
        "dd/MM HH:mm:ss", Locale.forLanguageTag("es")).withZone(ZoneId.of("America/New_York"));

    private SorteosPlayDetails() {}
    /**
     * NFC composition comes first, then each whitespace run becomes one space and the ends are
     * trimmed: "  a\t\tb " gives "a b".
     */
    static String normalize(String raw) { return WHITESPACE.matcher(Normalizer.normalize(raw, Normalizer.Form.NFC)).replaceAll(" ").trim(); }
    static boolean validComment(String clean) { return clean.codePointCount(0, clean.length()) <= MAX_COMMENT && !UNSUPPORTED.matcher(clean).find(); }
    static String comment(JSONObject play) { Object value = play.opt("comment"); return value instanceof String ? (String) value : ""; }
    /**
     * A resolution whose comment is present but not a string fails, even when both sides read as
     * "".
     */
    static boolean sameComment(JSONObject report, JSONObject resolution) { return comment(report).equals(comment(resolution)) && (!resolution.has("comment") || resolution.opt("comment") instanceof String); }
    /**
     * For "123e4567-e89b-12d3-a456-426614174000" the result is "#123e4567-174000"; ids failing the
     * check give "".
     */
    static String reference(JSONObject play) { String id = play.optString("id"); return ClubProfilePolicy.uuid(id) ? "#" + id.substring(0, 8) + "-" + id.substring(30) : ""; }
    static String registration(JSONObject play) {
        Object created = play.opt("createdAt"); String ref = reference(play);
        String time = TableManagementPolicy.integer(created, 1) ? TIME.format(Instant.ofEpochMilli(((Number) created).longValue())) + " (Florida)" : "";
        // With no valid createdAt only the reference is returned, which may be "".
        return time.isEmpty() ? ref : "Registrada · " + time + (ref.isEmpty() ? "" : " · " + ref);
    }
}
