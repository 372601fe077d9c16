/*
 * Validates club ids, logo addresses and the club-profile mutation exchange, keeping no state.
 * uuid gates every id, and both logoUrl and validProfile rebuild the expected address with
 * logoPath, accepting a logoUrl only when it matches that text exactly. digestData reduces a
 * pending logo to a hex hash or JSON null. validAck checks a success answer against the pending
 * change through validProfile, and definitive decides when an error answer closes it. Both require
 * the answer's requestId to equal the pending one.
 */
package com.pelrera.app;

import java.security.MessageDigest;
import java.util.Base64;

import org.json.JSONObject;

/**
 * Ids, club logo addresses and the club-profile mutation: which profile belongs to a club, which
 * answer acknowledges a pending logo change, and which error ends it.
 */
public final class ClubProfilePolicy {
    /**
     * digestData strips exactly this many characters before decoding, so only the base64 part
     * reaches the decoder.
     */
    private static final String PNG_DATA = "data:image/png;base64,";

    private ClubProfilePolicy() {
    }

    /**
     * Accepts only version-4 UUID text in either case: the third group must start with 4 and the
     * fourth with 8, 9, a or b.
     */
    public static boolean uuid(String value) {
        // matches needs the whole string to match, so leading or trailing text fails. Null is
        // rejected before the match, so it never throws.
        return value != null && value.matches(
                "(?i)[0-9a-f]{8}-[0-9a-f]{4}-4[0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}");
    }

    /**
     * The server-relative logo address of a club with id C at logo version N is
     * "/api/union/club-logo?clubId=C&version=N". Any other logoUrl gives null, so only initials
     * show.
     */
    static String logoUrl(JSONObject club) {
        // The address is built only after the id passes uuid and logoVersion passes
        // TableManagementPolicy.integer with 1 as its bound. A null club gives null at once.
        if (club == null || !uuid(club.optString("id"))
                || !TableManagementPolicy.integer(club.opt("logoVersion"), 1)) return null;
        String expected = logoPath(club.optString("id"), club.optLong("logoVersion"));
        // The comparison is exact, so a logoUrl with extra query parameters, another version or a
        // host in front gives null.
        return expected.equals(club.opt("logoUrl")) ? expected : null;
    }

    private static String logoPath(String clubId, long version) {
        // The id is inserted unescaped. Both callers check uuid first, so only hex digits and
        // dashes reach the query.
        return "/api/union/club-logo?clubId=" + clubId + "&version=" + version;
    }

    /**
     * JSON null (a removal) digests to itself. A PNG data URL digests to the SHA-256 of its decoded
     * bytes as lowercase hex. Anything else, or empty or undecodable image data, throws.
     */
    static Object digestData(Object logoDataUrl) throws Exception {
        // This is an identity check against the JSONObject.NULL sentinel, so a Java null is not a
        // removal and falls through to the exception below.
        if (logoDataUrl == JSONObject.NULL) return JSONObject.NULL;
        if (!(logoDataUrl instanceof String) || !((String) logoDataUrl).startsWith(PNG_DATA)) {
            throw new Exception("Logo no válido");
        }
        // Base64.getDecoder uses the basic alphabet and throws IllegalArgumentException on any
        // character outside it, including line breaks.
        byte[] image = Base64.getDecoder().decode(((String) logoDataUrl).substring(PNG_DATA.length()));
        // An empty payload after the prefix decodes to zero bytes and is rejected before hashing.
        if (image.length == 0) throw new Exception("Logo vacío");
        StringBuilder hex = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(image)) {
            // Masking turns a signed byte such as -1 into 255, written as "ff", so every byte
            // gives two digits and the 32-byte digest gives 64 characters.
            hex.append(String.format("%02x", value & 255));
        }
        return hex.toString();
    }

    /**
     * The profile must name the club, carry a Boolean canManage and a version of 0 or more, and a
     * logoUrl that is either null or the logo address at that version.
     */
    static boolean validProfile(JSONObject profile, String clubId) {
        // Each test short-circuits, so an invalid clubId fails before equals, and optLong reads
        // version only after it passed the integer check. logoUrl present as JSON null means no
        // logo, but a missing logoUrl key fails.
        return profile != null
                && uuid(clubId)
                && clubId.equals(profile.opt("clubId"))
                && profile.opt("canManage") instanceof Boolean
                && TableManagementPolicy.integer(profile.opt("version"), 0)
                && profile.has("logoUrl")
                && (profile.isNull("logoUrl")
                        || logoPath(clubId, profile.optLong("version")).equals(profile.opt("logoUrl")));
    }

    /**
     * Ends the pending change only for 400, 403, 404 or 409 on the club-profile route, with a body
     * flagged definitive that echoes the UUID requestId under code UNION_MUTATION_REJECTED.
     */
    static boolean definitive(String route, int status, JSONObject pending, JSONObject errorData) {
        // Any other status, such as 500, or a differing code or requestId leaves the change
        // pending. A pending change whose own requestId is not UUID text is never ended here.
        return route(route)
                && (status == 400 || status == 403 || status == 404 || status == 409)
                && pending != null && errorData != null
                && uuid(pending.optString("requestId"))
                && Boolean.TRUE.equals(errorData.opt("definitive"))
                && pending.optString("requestId").equals(errorData.optString("requestId"))
                && "UNION_MUTATION_REJECTED".equals(errorData.optString("code"));
    }

    /**
     * The answer echoes the requestId, and its profile for the same club sits exactly one version
     * past expectedVersion, with a logo exactly when one was sent (null logoDataUrl removes it).
     * For example, expectedVersion 4 with an image needs version 5 and logoUrl at version 5.
     */
    static boolean validAck(JSONObject pending, JSONObject result) {
        // A missing result, or a profile that is not a JSON object, gives null here and fails the
        // check below.
        JSONObject profile = result == null ? null : result.optJSONObject("profile");
        if (pending == null || profile == null
                || !uuid(pending.optString("requestId"))
                || !pending.optString("requestId").equals(result.opt("requestId"))
                || !TableManagementPolicy.integer(pending.opt("expectedVersion"), 0)
                || !validProfile(profile, pending.optString("clubId"))) return false;
        // Only the JSONObject.NULL sentinel counts as a removal. Any other logoDataUrl is an
        // upload, which must come back with a non-null logoUrl.
        boolean removed = pending.opt("logoDataUrl") == JSONObject.NULL;
        // Equality is exact, so a version two past expectedVersion fails just like an unchanged
        // one.
        return profile.optLong("version") == pending.optLong("expectedVersion") + 1
                && profile.isNull("logoUrl") == removed;
    }

    /**
     * A trailing slash or query string fails this match, and so fails definitive.
     */
    static boolean route(String action) {
        return "/api/union/club-profile".equals(action);
    }
}
