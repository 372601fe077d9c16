/*
 * Validates the optional pot breakdown in a card table snapshot and turns it into an immutable
 * list of main and side pots with their totals, and only in the betting or draw phase. read checks
 * each pot's position, kind, amount and contribution range, and rejects any eligible id that
 * belongs to a folded or sitting-out player. It also requires the pots plus the uncalled amount to
 * equal the state's pot. Personal amounts are accepted only in player mode and only when they
 * match the pots eligible to meId. spectator nulls those amounts so that read treats the copy as
 * unpersonalized.
 */
package com.pelrera.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CardPotBreakdown {
    final List<Pot> pots;
    final long total;
    final long uncalledAmount;
    final long myEligibleAmount;
    final long myUncalledAmount;
    /**
     * True only when both personal amounts were present and passed the checks against the viewer's
     * id; false means both were null and are stored as zero.
     */
    final boolean personalized;
    private CardPotBreakdown(List<Pot> pots, long total, long uncalledAmount,
            long myEligibleAmount, long myUncalledAmount, boolean personalized) {
        this.pots = Collections.unmodifiableList(pots);
        this.total = total;
        this.uncalledAmount = uncalledAmount;
        this.myEligibleAmount = myEligibleAmount;
        this.myUncalledAmount = myUncalledAmount;
        this.personalized = personalized;
    }
    /**
     * One main pot of 300 with 50 uncalled counts as partitioned, but a single pot with 0 uncalled
     * does not.
     */
    boolean partitioned() { return pots.size() > 1 || uncalledAmount > 0; }

    static boolean valid(JSONObject state) {
        // A present breakdown also goes through read's phase check, so a breakdown sent outside
        // betting or draw makes the whole state invalid.
        return !state.has("potBreakdown") || state.isNull("potBreakdown") || read(state) != null;
    }

    static CardPotBreakdown read(JSONObject state) {
        // Every rejection returns null instead of throwing, so callers treat null as no usable
        // breakdown; matches needs the whole phase string to be betting or draw.
        if (state == null || !state.optString("phase").matches("betting|draw")) return null;
        JSONObject raw = state.optJSONObject("potBreakdown");
        // The version must be exactly 1, and pendingCalls must be a JSON boolean, although its
        // value is not used here.
        if (raw == null || !SnapshotRules.integer(raw.opt("version"), 1)
                || raw.optLong("version") != 1 || !(raw.opt("pendingCalls") instanceof Boolean)
                || !SnapshotRules.integer(raw.opt("uncalledAmount"), 0)) return null;
        JSONArray array = raw.optJSONArray("pots");
        if (array == null || array.length() > 6) return null;
        List<Pot> pots = new ArrayList<>();
        String me = state.optString("meId", "");
        // Ids of folded or sitting-out players, none of which may appear as eligible in any pot.
        HashSet<String> blocked = new HashSet<>();
        JSONArray players = state.optJSONArray("players");
        if (players != null) for (int i = 0; i < players.length(); i++) {
            JSONObject player = players.optJSONObject(i);
            if (player != null && (player.optBoolean("folded") || player.optBoolean("sittingOut"))) {
                blocked.add(player.optString("id"));
            }
        }
        // prefix holds the previous pot's contributionTo, total is the running sum of amounts, and
        // mine sums the pots that list the viewer.
        long prefix = 0, total = 0, mine = 0;
        for (int i = 0; i < array.length(); i++) {
            JSONObject pot = array.optJSONObject(i);
            // Each pot must sit at its own array position, with the first marked "main" and every
            // later one "side".
            if (pot == null || !SnapshotRules.integer(pot.opt("index"), 0)
                    || pot.optLong("index") != i
                    || !pot.optString("kind").equals(i == 0 ? "main" : "side")
                    || !SnapshotRules.integer(pot.opt("amount"), 1)
                    || !SnapshotRules.integer(pot.opt("contributionFrom"), 0)
                    || !SnapshotRules.integer(pot.opt("contributionTo"), 1)) return null;
            long from = pot.optLong("contributionFrom"), to = pot.optLong("contributionTo");
            // Ranges must be nonempty and must not overlap: main 0–100 then side 100–250 passes,
            // but a side pot starting at 90 or ending at 100 fails.
            if (from < prefix || to <= from) return null;
            JSONArray ids = pot.optJSONArray("eligibleIds");
            if (ids == null || ids.length() == 0 || ids.length() > 6) return null;
            HashSet<String> eligible = new HashSet<>();
            for (int j = 0; j < ids.length(); j++) {
                Object idObject = ids.opt(j);
                if (!(idObject instanceof String)) return null;
                String id = (String) idObject;
                // add returning false means a duplicate id within the pot, which rejects the whole
                // breakdown.
                if (id.isEmpty() || id.length() > 120
                        || blocked.contains(idObject) || !eligible.add(id)) return null;
            }
            long amount = pot.optLong("amount");
            total += amount;
            if (!SnapshotRules.integer(total, 0)) return null;
            // With no meId, me is empty and can never match, because empty ids are rejected above,
            // so mine stays 0.
            if (eligible.contains(me)) mine += amount;
            pots.add(new Pot(i, amount, eligible));
            prefix = to;
        }
        long uncalled = raw.optLong("uncalledAmount");
        long stateTotal = total + uncalled;
        // Pots of 300 and 120 with 30 uncalled require a state pot of 450; a missing pot reads -1
        // and never matches.
        if (!SnapshotRules.integer(stateTotal, 0) || stateTotal != state.optLong("pot", -1)) return null;
        // Both personal keys must be present, even when null.
        if (!raw.has("myEligibleAmount") || !raw.has("myUncalledAmount")) return null;
        // Both null is the spectator form and yields an unpersonalized breakdown with zero
        // personal amounts.
        if (raw.isNull("myEligibleAmount") && raw.isNull("myUncalledAmount")) {
            return new CardPotBreakdown(pots, stateTotal, uncalled, 0, 0, false);
        }
        // The eligible amount must equal the recomputed mine, and the personal uncalled amount may
        // not exceed the table's uncalled amount.
        if (!"player".equals(state.optString("mode")) || me.isEmpty()
                || !SnapshotRules.integer(raw.opt("myEligibleAmount"), 0)
                || !SnapshotRules.integer(raw.opt("myUncalledAmount"), 0)
                || raw.optLong("myEligibleAmount") != mine
                || raw.optLong("myUncalledAmount") > uncalled) return null;
        return new CardPotBreakdown(pots, stateTotal, uncalled, mine,
                raw.optLong("myUncalledAmount"), true);
    }

    static JSONObject spectator(JSONObject breakdown) throws JSONException {
        if (breakdown == null) return null;
        // The string round trip builds a separate object, so the caller's breakdown is left untouched.
        return new JSONObject(breakdown.toString())
                .put("myEligibleAmount", JSONObject.NULL)
                .put("myUncalledAmount", JSONObject.NULL);
    }

    /**
     * One main or side pot, with the ids allowed to win it.
     */
    static final class Pot {
        final int index;
        final long amount;
        final HashSet<String> eligible;
        Pot(int index, long amount, HashSet<String> eligible) {
            this.index = index; this.amount = amount; this.eligible = eligible;
        }
        /**
         * Index 2, for example, gives "Lateral 2".
         */
        String label() { return index == 0 ? "Principal" : "Lateral " + index; }
    }
}
