/*
 * Reduces server JSON responses to whitelisted copies for the persistent view cache, covering both
 * club groups and lobby table lists. Each copy keeps only string, number and boolean fields
 * through keys. Structural faults such as a bad or repeated id make the whole result null, so no
 * partial list is returned. revoked separately classifies API errors with status 401, 403, 404 or
 * 410.
 */
package com.pelrera.app;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CachedCatalog {
    private CachedCatalog() {
    }

    /**
     * Names that are missing, or that hold objects, arrays or JSON null, are left out. A null
     * source yields an empty object, so callers never receive null. For example,
     * {"id":"a","logo":{}} filtered by "id" and "logo" gives {"id":"a"}.
     */
    private static JSONObject keys(JSONObject source, String... names) throws JSONException {
        JSONObject copied = new JSONObject();
        if (source == null) return copied;
        for (String name : names) {
            Object value = source.opt(name);
            if (value instanceof String || value instanceof Number || value instanceof Boolean) copied.put(name, value);
        }
        return copied;
    }

    static boolean revoked(NativeApi.ApiError error) {
        // A null error counts as not revoked.
        return error != null && (error.status == 401 || error.status == 403 || error.status == 404 || error.status == 410);
    }

    static boolean validGroups(JSONObject response) {
        JSONObject active = response == null ? null : response.optJSONObject("activeClub");
        // Only activeClub and its clubs array are required. The cards array and the primary club
        // are optional.
        return active != null && active.optJSONArray("clubs") != null;
    }

    static JSONObject groups(JSONObject response) {
        if (!validGroups(response)) return null;
        try {
            JSONObject source = response.getJSONObject("activeClub");
            JSONArray clubs = new JSONArray();
            JSONArray cards = new JSONArray();
            HashSet<String> ids = new HashSet<>();
            JSONArray secondaries = source.getJSONArray("clubs");
            // Any entry that is not an object, fails the uuid check, or repeats an earlier clubId
            // discards the entire result.
            for (int index = 0; index < secondaries.length(); index++) {
                JSONObject club = secondaries.optJSONObject(index);
                if (club == null || !ClubProfilePolicy.uuid(club.optString("clubId"))
                        || !ids.add(club.optString("clubId"))) {
                    return null;
                }
                clubs.put(keys(club, "clubId", "name", "publicId"));
            }
            JSONArray sourceCards = source.optJSONArray("cards");
            // Cards whose id matches no listed club are dropped quietly, unlike bad club entries,
            // which abort.
            if (sourceCards != null) for (int index = 0; index < sourceCards.length(); index++) {
                JSONObject card = sourceCards.optJSONObject(index);
                if (card != null && ids.contains(card.optString("id"))) cards.put(clubCard(card));
            }
            JSONObject primary = source.optJSONObject("club");
            JSONObject activeCopy = new JSONObject().put("clubs", clubs).put("cards", cards);
            // This receives the original response and the copy after clubs and cards are set, but
            // before club and binding are added.
            PlayerPrincipalClub.copyToCache(response, activeCopy);
            // The primary club is cached only if it appears in the clubs list, and the binding
            // then points at its id.
            if (primary != null && ids.contains(primary.optString("id"))) {
                activeCopy.put("club", clubCard(primary));
                activeCopy.put("binding", new JSONObject().put("clubId", primary.optString("id")));
            }
            return new JSONObject().put("activeClub", activeCopy);
        } catch (JSONException ignored) {
            return null;
        }
    }

    private static JSONObject clubCard(JSONObject source) throws JSONException {
        return keys(source, "id", "name", "publicId", "logoUrl", "logoVersion", "createdAt", "description");
    }

    static JSONObject tables(JSONObject response, PersistentViewCache.Dataset dataset) {
        // Card lobbies read a "rooms" list and need rules. Domino lobbies keep only "union" rows
        // and carry no clock. Any other dataset reads "tables" and gets a clock.
        boolean cards = dataset == PersistentViewCache.Dataset.CARDS_LOBBY;
        boolean domino = dataset == PersistentViewCache.Dataset.DOMINO_LOBBY;
        String listName = cards ? "rooms" : "tables";
        JSONArray source = response == null ? null : response.optJSONArray(listName);
        if (source == null) return null;
        try {
            JSONArray publicRows = new JSONArray();
            HashSet<String> ids = new HashSet<>();
            for (int index = 0; index < source.length(); index++) {
                JSONObject item = source.optJSONObject(index);
                if (item == null || !ClubProfilePolicy.uuid(item.optString("id"))
                        || !(item.opt("name") instanceof String) || !ids.add(item.optString("id"))) return null;
                // Rows needing a PIN, or flagged temporary or automatic, are left out without
                // invalidating the list.
                if (item.optBoolean("requiresPin") || item.optBoolean("temporary")
                        || item.optBoolean("automatic")
                        || (domino && !"union".equals(item.optString("kind")))) continue;
                JSONObject copied = keys(item, "id", "name", "variant", "gameRulesVersion",
                        "rankingRulesVersion", "count", "occupiedCount", "capacity", "kind",
                        "maxPip", "stake", "passFee", "turnSeconds", "minBuyIn",
                        "maxBuyIn", "stackMode", "unlimitedBuyIn");
                // Every cached domino row is stamped with version 1.
                if (domino) copied.put("version", 1);
                if (cards) {
                    JSONObject rules = item.optJSONObject("rules");
                    // A room without a rules object invalidates the whole list, not just that row.
                    if (rules == null) return null;
                    copied.put("rules", keys(rules, "maxPlayers", "ante", "minRaise", "minBuyIn",
                            "maxBuyIn", "unlimitedBuyIn", "turnSeconds"));
                } else if (!domino) {
                    // A missing clock becomes an empty object, because keys accepts a null source.
                    copied.put("clock", keys(item.optJSONObject("clock"), "initialSeconds", "baseSeconds", "incrementSeconds"));
                }
                publicRows.put(copied);
            }
            JSONObject wrapper = new JSONObject().put(listName, publicRows);
            // enabled defaults to false when absent, and canCreateUnion is always cached as false.
            if (domino) wrapper.put("enabled", response.optBoolean("enabled")).put("canCreateUnion", false);
            return wrapper;
        } catch (JSONException ignored) {
            return null;
        }
    }
}
