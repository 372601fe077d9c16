/*
 * Decides debt permissions from server scope, permissions and roster JSON. Each check returns
 * false unless every required field is present and matches. bankReason picks the refusal text for
 * a club recharge that cannot become a debt.
 */
package com.pelrera.app;

import org.json.JSONArray;
import org.json.JSONObject;

/** Fail-closed client guards for the debt surface. */
final class RechargeDebtEligibility {
    private RechargeDebtEligibility() {}

    /**
     * Requires a principal root with a UUID id, canConfigureClubDebts true and readOnly not true.
     */
    static boolean principal(JSONObject scope) {
        JSONObject root = scope == null ? null : scope.optJSONObject("root");
        return root != null && "principal".equals(root.opt("kind"))
                && ClubProfilePolicy.uuid(root.optString("id"))
                && Boolean.TRUE.equals(scope.opt("canConfigureClubDebts"))
                && !Boolean.TRUE.equals(scope.opt("readOnly"));
    }

    static boolean principalLedger(JSONObject scope) {
        // Ledger access additionally needs canViewClubDebts.
        return principal(scope) && Boolean.TRUE.equals(scope.opt("canViewClubDebts"));
    }

    static boolean player(JSONObject permissions, JSONObject roster, String clubId,
            String userId, String actorId) {
        // Rejects a debt against oneself and requires permissions and roster for the same club.
        // The user must then appear in the roster with canRecordDebt true.
        if (actorId.equals(userId) || !ClubProfilePolicy.uuid(clubId)
                || !ClubProfilePolicy.uuid(userId) || permissions == null
                || !clubId.equals(permissions.opt("clubId"))
                || !Boolean.TRUE.equals(permissions.opt("canRecordPlayerDebt"))
                || roster == null || !clubId.equals(roster.opt("clubId"))) return false;
        JSONArray members = roster.optJSONArray("members");
        for (int index = 0; members != null && index < members.length(); index++) {
            JSONObject player = members.optJSONObject(index);
            if (player != null && userId.equals(player.opt("userId"))
                    && Boolean.TRUE.equals(player.opt("canRecordDebt"))) return true;
        }
        return false;
    }

    static String bankReason(String ownerId, String actorId) {
        // An empty ownerId never counts as the actor's own club.
        if (!ownerId.isEmpty() && ownerId.equals(actorId)) {
            return "Este club es tuyo. Puedes recargarlo, pero no registrar una deuda contigo mismo.";
        }
        return "Este club no admite recarga como deuda. Puedes hacer la recarga normal.";
    }
}
