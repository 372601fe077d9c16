/*
 * Picks which of three club objects describes the selected club id. It checks manifest, then home,
 * then detail, and returns the first one whose "id" equals the selection and whose "name" is a
 * non-blank string. If none matches, it returns null.
 */
package com.pelrera.app;

import org.json.JSONObject;

final class LobbyClubIdentity {
    private LobbyClubIdentity() {
    }

    static JSONObject cover(String selected, JSONObject manifest, JSONObject home, JSONObject detail) {
        if (namedClub(selected, manifest)) return manifest;
        if (namedClub(selected, home)) return home;
        if (namedClub(selected, detail)) return detail;
        return null;
    }

    private static boolean namedClub(String selected, JSONObject club) {
        return !selected.isEmpty()
                && club != null
                && selected.equals(club.opt("id"))
                && (club.opt("name") instanceof String)
                && !club.optString("name").trim().isEmpty();
    }
}
