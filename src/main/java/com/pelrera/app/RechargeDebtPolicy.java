/*
 * Validates debt-recharge intents sent to the admin chips route and checks that a server response
 * confirms exactly what was asked. validIntent() vets the payload and acknowledges() builds on it
 * to compare the response's debtRecorded record with the payload.
 */
package com.pelrera.app;

import org.json.JSONObject;

final class RechargeDebtPolicy {
    static final String ROUTE = "/api/club/admin/chips";
    private RechargeDebtPolicy() {}

    static boolean requested(JSONObject payload) {
        return payload != null && Boolean.TRUE.equals(payload.opt("recordDebt"));
    }

    static boolean validIntent(JSONObject payload) {
        if (payload == null) return false;
        // A recordDebt of any non-Boolean type rejects the intent; an absent value means no debt.
        if (payload.has("recordDebt") && !(payload.opt("recordDebt") instanceof Boolean)) return false;
        if (!requested(payload)) return true;
        return TableManagementPolicy.integer(payload.opt("amount"), 1L) &&
            TableManagementPolicy.integer(payload.opt("denominationVersion"), 2L) &&
            payload.optLong("denominationVersion") == 2L &&
            ClubProfilePolicy.uuid(payload.optString("clubId")) &&
            ClubProfilePolicy.uuid(payload.optString("targetUserId")) &&
            (!payload.has("clubAdjustment") || Boolean.TRUE.equals(payload.opt("clubAdjustment")));
    }

    static boolean acknowledges(JSONObject payload, JSONObject response) {
        if (!validIntent(payload) || response == null) return false;
        if (response.has("recordDebt") && !(response.opt("recordDebt") instanceof Boolean)) return false;
        boolean absent = !requested(payload);
        Object legacyAmount = response.opt("debtRecorded");
        // A plain recharge is acknowledged only when the response neither claims a debt nor
        // carries a non-null debtRecorded value.
        if (absent) return !Boolean.TRUE.equals(response.opt("recordDebt"))
            && (legacyAmount == null || legacyAmount == JSONObject.NULL);
        JSONObject debt = response.optJSONObject("debtRecorded");
        if (!Boolean.TRUE.equals(response.opt("recordDebt")) || debt == null ||
            !ClubProfilePolicy.uuid(debt.optString("debtId")) ||
            !MutationAcknowledgement.originalAmountMatches(payload,debt,1L) ||
            !payload.optString("clubId").equals(debt.opt("clubId")) ||
            !payload.optString("targetUserId").equals(debt.opt("debtorUserId"))) return false;
        // The recorded kind must be "club" for club adjustments and "player" otherwise.
        String kind = Boolean.TRUE.equals(payload.opt("clubAdjustment")) ? "club" : "player";
        return kind.equals(debt.opt("kind"));
    }
}
