/*
 * Validates live-update events and advances a stored position made of an epoch string and a
 * sequence number, changing that position only when an event is accepted. An event passes only if
 * it has an exact set of keys and a revision of the form "UUID:digits" matching its own revision
 * field. It must also list 1 to 19 distinct known topics, and any authorityTopics must satisfy the
 * consistency rules. The initial or reset epoch is the empty string, which the revision pattern
 * can never produce. The first accepted event after construction or reset therefore has to carry
 * reset=true.
 */
package com.pelrera.app;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LiveRevision {
    private String epoch = "";
    private long sequence = -1;

    public void reset() { epoch = ""; sequence = -1; }

    public boolean accept(String revision, JSONObject event) {
        if (event == null) return false;
        boolean status = event.has("lobbyStatus");
        if (status && !(event.opt("lobbyStatus") instanceof JSONObject)) return false;
        // Apart from an optional lobbyStatus object, the event holds exactly revision, reset and
        // topics. It may also have metadataOnly, and authorityTopics only when metadataOnly is
        // present.
        int extra = event.length() - (status ? 1 : 0);
        boolean shape = extra == 3
                || (extra == 4 && event.opt("metadataOnly") instanceof Boolean)
                || (extra == 5 && event.opt("metadataOnly") instanceof Boolean
                    && event.opt("authorityTopics") instanceof JSONArray);
        if (!shape || !revision.equals(event.optString("revision"))
                || !(event.opt("reset") instanceof Boolean)
                || !(event.opt("topics") instanceof JSONArray)
                || (event.optBoolean("reset") && event.optBoolean("metadataOnly"))
                || !revision.matches(
                        "(?i)[0-9a-f]{8}-[0-9a-f]{4}-4[0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}:[0-9]{1,16}")) {
            return false;
        }
        int idx = revision.lastIndexOf(':');
        long next;
        try {
            next = Long.parseLong(revision.substring(idx + 1));
            // The upper bound is 2^53-1, the largest integer a double holds exactly.
            if (next < 0 || next > 9_007_199_254_740_991L) return false;
        } catch (Exception error) { return false; }
        String nextEpoch = revision.substring(0, idx);
        // Within the same epoch the sequence must strictly increase, so stored 7 rejects 7 and
        // accepts 8. A different epoch is accepted only on a reset, at any sequence.
        if (nextEpoch.equals(epoch) ? next <= sequence : !event.optBoolean("reset")) return false;
        JSONArray rawTopics = event.optJSONArray("topics");
        if (rawTopics.length() < 1 || rawTopics.length() > 19) return false;
        HashSet<String> topics = new HashSet<>();
        for (int i = 0; i < rawTopics.length(); i++) {
            Object item = rawTopics.opt(i);
            if (!(item instanceof String) || !((String) item).matches(
                    "game|club|union|social|account|wallets|requests|history|notifications|members|settings|presence|android-release|chess|domino|voice|practice|lobby-status|seating")
                    || !topics.add((String) item)) return false;
        }
        // A lobbyStatus payload requires the lobby-status topic to be listed.
        if (status && !topics.contains("lobby-status")) return false;
        JSONArray rawAuthority = event.optJSONArray("authorityTopics");
        if (rawAuthority != null) {
            HashSet<String> authority = new HashSet<>();
            for (int i = 0; i < rawAuthority.length(); i++) {
                Object item = rawAuthority.opt(i);
                if (!(item instanceof String)
                        || !topics.contains((String) item)
                        || !authority.add((String) item)) return false;
            }
            // Authority topics must be distinct members of topics. Metadata-only events must have
            // no authority topics, and reset events must list exactly all the topics as authority
            // topics.
            if (event.optBoolean("metadataOnly") && !authority.isEmpty()) return false;
            if (event.optBoolean("reset") && !authority.equals(topics)) return false;
        }
        epoch = nextEpoch; sequence = next; return true;
    }
}
