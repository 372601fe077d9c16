/*
 * Checks principal-earnings wallet data and transfer acknowledgements before the app acts on them.
 * valid checks a wallet snapshot for this account. maximum reads a top-up or withdraw limit only
 * from a snapshot that passes valid. intent checks an outgoing transfer body, and acknowledged
 * checks that a server reply answers that exact intent.
 */
package com.pelrera.app;

import org.json.JSONObject;

final class PrincipalEarningsWalletPolicy {
    static final String PURPOSE = "principal-earnings";
    static final String ROUTE = "/api/game/agent-wallets?view=principal";
    /**
     * 2^53−1, the largest integer a JSON number can carry exactly as a double; larger limits or
     * amounts are rejected.
     */
    private static final long MAX_SAFE = 9_007_199_254_740_991L;
    private PrincipalEarningsWalletPolicy() {}

    static boolean valid(JSONObject wallets, String accountId) {
        if (wallets == null || !PURPOSE.equals(wallets.optString("purpose"))
                || !accountId.equals(wallets.optString("userId"))
                || !ClubProfilePolicy.uuid(accountId)
                || !ClubProfilePolicy.uuid(wallets.optString("clubId"))) return false;
        // The snapshot must allow unlimited transfer and pass AgentWalletPanel.validWallets.
        if (!Boolean.TRUE.equals(wallets.opt("unlimitedTransfer"))
                || !AgentWalletPanel.validWallets(wallets)) return false;
        String[] maximums = {"topUpMaximum", "withdrawMaximum"};
        for (String name : maximums) {
            if (!TableManagementPolicy.integer(wallets.opt(name), 0L)
                    || wallets.optLong(name) > MAX_SAFE) return false;
        }
        // Withdraw maximum may not exceed playAvailable; for example, 700 against 500 fails the
        // whole snapshot.
        return wallets.optLong("withdrawMaximum") <= wallets.optLong("playAvailable");
    }

    static long maximum(JSONObject wallets, String accountId, boolean topUp) {
        // Any invalid snapshot yields 0, so the caller sees no transferable amount.
        return !valid(wallets, accountId)
                ? 0 : wallets.optLong(topUp ? "topUpMaximum" : "withdrawMaximum");
    }

    /**
     * The body must use denomination version exactly 2, UUID request and club ids, a direction of
     * to-play or to-transfer, and an integer amount no larger than MAX_SAFE.
     */
    static boolean intent(JSONObject body) {
        return body != null && PURPOSE.equals(body.optString("purpose"))
                && TableManagementPolicy.integer(body.opt("denominationVersion"), 2L)
                && body.optInt("denominationVersion") == 2
                && ClubProfilePolicy.uuid(body.optString("requestId"))
                && ClubProfilePolicy.uuid(body.optString("clubId"))
                && body.optString("direction").matches("to-play|to-transfer")
                && TableManagementPolicy.integer(body.opt("amount"), 1L)
                && body.optLong("amount") <= MAX_SAFE;
    }

    static boolean acknowledged(String accountId, JSONObject intent, JSONObject json) {
        // duplicate must be a real boolean. The wallets field must hold a valid snapshot, or be
        // null only when duplicate is true.
        if (!intent(intent) || json == null || json.optInt("denominationVersion") != 2
                || !(json.opt("duplicate") instanceof Boolean) || !json.has("wallets")
                || !(valid(json.optJSONObject("wallets"), accountId)
                    || (Boolean.TRUE.equals(json.opt("duplicate")) && json.isNull("wallets")))) return false;
        JSONObject receipt = json.optJSONObject("receipt");
        // The receipt must echo the intent's purpose, request id, club id and direction, carry an
        // integer "at", and match the original amount.
        if (receipt == null || !PURPOSE.equals(receipt.optString("purpose"))
                || !intent.optString("requestId").equals(receipt.optString("requestId"))
                || !intent.optString("clubId").equals(receipt.optString("clubId"))
                || !intent.optString("direction").equals(receipt.optString("direction"))
                || !TableManagementPolicy.integer(receipt.opt("at"), 1L)
                || !MutationAcknowledgement.originalAmountMatches(intent, receipt, 1L)) return false;
        long amount = intent.optLong("amount");
        Object supply = receipt.opt("supplyDelta");
        // Rejects non-numeric or fractional deltas, for example 500.5.
        if (!(supply instanceof Number) || ((Number) supply).doubleValue()
                != ((Number) supply).longValue()) return false;
        // to-play adds supply and to-transfer removes it, so an amount of 500 to-transfer expects
        // a supplyDelta of −500.
        long expected = "to-play".equals(intent.optString("direction"))
                ? amount : -amount;
        return ((Number) supply).longValue() == expected;
    }
}
