/*
 * Derives the principal club card and related ids from a union status object. It checks that the
 * union id, its clubId and the principalClub id are UUIDs that agree with each other, and falls
 * back to the union object or an empty string when they do not.
 */
package com.pelrera.app;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

final class PrincipalClubView {
    private PrincipalClubView() {}

    static JSONObject card(JSONObject status) {
        if (status == null) return null;
        JSONObject union = status.optJSONObject("union");
        if (union == null || !ClubProfilePolicy.uuid(union.optString("id"))) return null;
        String unionId = union.optString("id");
        String clubId = union.optString("clubId");
        JSONObject club = status.optJSONObject("principalClub");
        // The id is compared through opt, so a non-string club id never matches. The union is
        // returned when the club is missing, mismatched, equal to the union, or has a blank name.
        if (club == null || !ClubProfilePolicy.uuid(clubId) || !clubId.equals(club.opt("id"))
                || unionId.equals(clubId) || club.optString("name").trim().isEmpty()) return union;
        try {
            JSONObject clean = new JSONObject();
            Iterator<String> keys = club.keys();
            // Copies the club key by key, so adding organizationId does not alter the club inside
            // status. Nested values are still shared.
            while (keys.hasNext()) { String key = keys.next(); clean.put(key, club.opt(key)); }
            return clean.put("organizationId", unionId);
        } catch (JSONException ex) { return union; }
    }

    static String artworkClubId(JSONObject status) {
        JSONObject union = status == null ? null : status.optJSONObject("union");
        JSONObject club = status == null ? null : status.optJSONObject("principalClub");
        if (union == null || club == null || !ClubProfilePolicy.uuid(union.optString("id"))) return "";
        String clubId = union.optString("clubId");
        return ClubProfilePolicy.uuid(clubId) && clubId.equals(club.opt("id")) ? clubId : "";
    }

    static String organizationId(JSONObject club) {
        if (club == null) return "";
        // Falls back to id. A card built from a club gives the union id, while the union itself
        // gives its own id.
        String value = club.optString("organizationId", club.optString("id"));
        return ClubProfilePolicy.uuid(value) ? value : "";
    }

    /**
     * True for a card whose organizationId is its own id, which is the case when card returned the
     * union itself.
     */
    static boolean rootOnly(JSONObject club) {
        return club != null && organizationId(club).equals(club.optString("id"));
    }

    static boolean matches(JSONObject detail, JSONObject summary) {
        if (detail == null || summary == null) return false;
        String id = detail.optString("id");
        return ClubProfilePolicy.uuid(id) && id.equals(summary.opt("id"));
    }

    /**
     * Boolean.TRUE.equals accepts only a real boolean true, not the string "true".
     */
    static boolean unlimitedTransfer(JSONObject status, String userId) {
        return status != null && ClubProfilePolicy.uuid(userId) && userId.equals(status.opt("clubId"))
                && Boolean.TRUE.equals(status.opt("unlimitedTransfer"));
    }
}
