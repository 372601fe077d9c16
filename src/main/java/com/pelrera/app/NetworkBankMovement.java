/*
 * Validates and describes chip transfers between two clubs held as JSON: deposits and withdrawals
 * that may change the supply in circulation, record a debt, or settle one on withdrawal. valid
 * checks a stored transfer's fields and their consistency, and matches checks that a queued intent
 * carries exactly the fields that were signed. acknowledges checks that a response answers a given
 * intent. The supply and debt helpers are shared by these checks, while allows, decision and
 * applyResult build decisions and merge their results, and the remaining methods produce display
 * text.
 */
package com.pelrera.app;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

final class NetworkBankMovement {
    static final String KIND = "network-bank";
    static final String TRANSFER = "/api/union/network/transfers";
    static final String DECISION = "/api/union/network/transfers/decision";

    private NetworkBankMovement() {
    }

    static boolean route(String value) {
        return TRANSFER.equals(value) || DECISION.equals(value);
    }

    /**
     * Only a real Boolean true counts; a string "true" or any other value does not.
     */
    static boolean adjustsSupply(JSONObject value) {
        return value != null && Boolean.TRUE.equals(value.opt("adjustsSupply"));
    }

    /**
     * The flag must be absent or true, so an explicit false is rejected.
     */
    private static boolean validSupplyFlag(JSONObject value) {
        return !value.has("adjustsSupply") || adjustsSupply(value);
    }

    // Without a supply adjustment the delta must be absent; otherwise it must
    // be an integer exactly equal to the expected amount.
    private static boolean supplyDelta(JSONObject value, boolean adjusts, long amount) {
        // Callers pass the signed expected delta, so for a posted withdrawal of 500 the value must
        // be exactly -500.
        if (!adjusts) {
            return !value.has("supplyDelta");
        }
        Object delta = value.opt("supplyDelta");
        return TableManagementPolicy.integer(delta, -Math.abs(amount))
                && ((Number) delta).longValue() == amount;
    }

    // Either a debt withdrawal, a recorded debt on a supply-adjusting deposit,
    // or no debt fields at all.
    static boolean debtIntent(JSONObject value) {
        if (value == null) return false;
        if (value.has("debtWithdrawal")) {
            // A debt withdrawal is a withdraw without recordDebt and with a
            // valid expected debtor.
            return "withdraw".equals(value.optString("action"))
                    && !value.has("recordDebt")
                    && ClubProfilePolicy.uuid(value.optString("expectedDebtorId"))
                    && DebtWithdrawalReview.validSingle(
                    value.optJSONObject("debtWithdrawal"), value.optLong("amount"));
        }
        // recordDebt must be a real Boolean. A false value is treated like an absent one, and in
        // both cases expectedDebtorId must be missing.
        if (!value.has("recordDebt")) return !value.has("expectedDebtorId");
        if (!(value.opt("recordDebt") instanceof Boolean)) return false;
        if (!value.optBoolean("recordDebt")) return !value.has("expectedDebtorId");
        return adjustsSupply(value) && "deposit".equals(value.optString("action"))
                && ClubProfilePolicy.uuid(value.optString("expectedDebtorId"));
    }

    /**
     * Checks the stored form, where the debtor is debtorUserId. Without a recorded debt the debtor
     * must be absent or null, and a recorded debt also requires posted status.
     */
    private static boolean debtFields(JSONObject value) {
        if (value.has("recordDebt")
                && !(value.opt("recordDebt") instanceof Boolean)) return false;
        if (!Boolean.TRUE.equals(value.opt("recordDebt"))) {
            return !value.has("debtorUserId")
                    || value.isNull("debtorUserId");
        }
        return adjustsSupply(value) && "deposit".equals(value.optString("action"))
                && "posted".equals(value.optString("status"))
                && ClubProfilePolicy.uuid(value.optString("debtorUserId"));
    }

    /**
     * For a debt withdrawal, the returned debtWithdrawal must match the request for the same
     * amount. Once the transfer is posted, a debtSettlement must be present exactly when
     * expectedDebtUnits is not "0", and it must name the expected debtor. A recorded-debt intent
     * needs the same debtor echoed back, and any other intent must not come back with recordDebt
     * true.
     */
    private static boolean debtAcknowledged(JSONObject intent, JSONObject payload) {
        if (!debtIntent(intent)) return false;
        if (intent.has("debtWithdrawal")) {
            JSONObject requested = intent.optJSONObject("debtWithdrawal");
            JSONObject returned = payload.optJSONObject("debtWithdrawal");
            JSONObject debtSettlement = payload.optJSONObject("debtSettlement");
            boolean hasDebtUnits = !"0".equals(requested.optString("expectedDebtUnits"));
            return DebtWithdrawalReview.sameSingle(
                    requested, returned, intent.optLong("amount"))
                    && (!"posted".equals(payload.opt("status"))
                    || ((debtSettlement != null) == hasDebtUnits
                    && (debtSettlement == null || intent.optString("expectedDebtorId")
                    .equals(debtSettlement.opt("debtorUserId")))));
        }
        if (Boolean.TRUE.equals(intent.opt("recordDebt"))) {
            return Boolean.TRUE.equals(payload.opt("recordDebt"))
                    && intent.optString("expectedDebtorId")
                    .equals(payload.optString("debtorUserId"));
        }
        return !Boolean.TRUE.equals(payload.opt("recordDebt"));
    }

    static boolean canRecordDebt(JSONObject value, String targetClubId,
                                 String debtorName) {
        return value != null && adjustsSupply(value)
                && Boolean.TRUE.equals(value.opt("recordDebt"))
                && ClubProfilePolicy.uuid(targetClubId)
                && debtorName != null && !debtorName.trim().isEmpty();
    }

    /**
     * A settlement must belong to a posted withdrawal on the same target club, with its amount
     * equal to the gross. debtAppliedUnits must be a decimal of 1 to 26 digits with no leading
     * zero, and netRemainderUnits may also be "0".
     */
    private static boolean validWithdrawalSettlement(JSONObject value,
                                                     JSONObject settlement,
                                                     long amount) {
        if (settlement == null || !"withdraw".equals(value.opt("action"))
                || !"posted".equals(value.opt("status"))
                || !"withdraw".equals(settlement.opt("kind"))
                || !DebtMutationPolicy.liquidationScope(settlement, true)
                || !value.optString("targetClubId").equals(settlement.opt("clubId"))
                || !ClubProfilePolicy.uuid(settlement.optString("debtorUserId"))
                || !TableManagementPolicy.integer(settlement.opt("amount"), 1)
                || settlement.optLong("amount") != amount
                || !TableManagementPolicy.integer(settlement.opt("debtApplied"), 1)
                || !TableManagementPolicy.integer(settlement.opt("netAmount"), 0)
                || !settlement.optString("debtAppliedUnits")
                .matches("[1-9][0-9]{0,25}")
                || !settlement.optString("netRemainderUnits")
                .matches("0|[1-9][0-9]{0,25}")) return false;
        // netAmount must equal gross minus debtApplied, so an amount of 1000 with debtApplied 300
        // needs netAmount 700.
        long applied = settlement.optLong("debtApplied");
        return applied <= amount
                && settlement.optLong("netAmount") == (amount - applied);
    }

    /**
     * The shared fields come first: UUID ids, distinct source and target clubs, non-blank names,
     * amount and createdAt passing TableManagementPolicy.integer with bound 1, and real Booleans
     * for canAccept and canReject.
     */
    static boolean valid(JSONObject value) {
        if (value == null || !ClubProfilePolicy.uuid(value.optString("id"))
                || !ClubProfilePolicy.uuid(value.optString("sourceClubId"))
                || !ClubProfilePolicy.uuid(value.optString("targetClubId"))
                || value.optString("sourceClubId").equals(value.optString("targetClubId"))
                || value.optString("sourceClubName").trim().isEmpty()
                || value.optString("targetClubName").trim().isEmpty()
                || !TableManagementPolicy.integer(value.opt("amount"), 1)
                || !TableManagementPolicy.integer(value.opt("createdAt"), 1)
                || !(value.opt("canAccept") instanceof Boolean)
                || !(value.opt("canReject") instanceof Boolean))
            return false;
        String action = value.optString("action");
        String status = value.optString("status");
        boolean adjustsSupply = adjustsSupply(value);
        long gross = value.optLong("amount");
        JSONObject settlement = value.optJSONObject("debtSettlement");
        // A debt settlement is only accepted on a posted withdrawal.
        if (value.has("debtSettlement")
                && !validWithdrawalSettlement(value, settlement, gross)) return false;
        // A settled withdrawal moves only the net amount left after the debt.
        long retained = settlement == null ? gross : settlement.optLong("netAmount");
        // Only posted transfers move supply. A posted deposit of 700 expects +700, a posted
        // withdrawal of 1000 whose settlement nets 700 expects -700, and pending or rejected
        // transfers expect 0.
        long delta = !"posted".equals(status) ? 0
                : "deposit".equals(action) ? retained : -retained;
        // Deposits are valid only when posted, so only withdrawals can be pending or rejected.
        // canAccept or canReject may be true only while the transfer is pending.
        if (!action.matches("deposit|withdraw")
                || !status.matches("posted|pending|rejected")
                || (!"withdraw".equals(action) && !"posted".equals(status))
                || !"pending".equals(status)
                && (value.optBoolean("canAccept") || value.optBoolean("canReject"))
                || !validSupplyFlag(value) || !debtFields(value)
                || !supplyDelta(value, adjustsSupply, delta))
            return false;
        // For supply-adjusting transfers, decidedAt must be null or missing, since isNull covers
        // both. Otherwise it must belong to a decided withdrawal and pass the integer check
        // against createdAt. Without a supply adjustment, decidedAt is not checked.
        return !adjustsSupply || value.isNull("decidedAt")
                || ("withdraw".equals(action) && !"pending".equals(status)
                && TableManagementPolicy.integer(value.opt("decidedAt"),
                value.optLong("createdAt")));
    }

    /**
     * An empty clubId matches every transfer; otherwise the club must be the source, the target or
     * the viewing club.
     */
    static boolean includes(JSONObject transfer, String clubId) {
        return clubId.isEmpty() || clubId.equals(transfer.optString("sourceClubId"))
                || clubId.equals(transfer.optString("targetClubId"))
                || clubId.equals(transfer.optString("viewerClubId"));
    }

    static boolean validNotice(JSONObject value) {
        return valid(value) && TableManagementPolicy.integer(value.opt("version"), 1)
                && (value.isNull("readAt") || TableManagementPolicy.integer(value.opt("readAt"), 1));
    }

    static boolean readAcknowledged(JSONObject value, String transferId, long version) {
        return value != null
                && transferId.equals(value.opt("transferId"))
                && TableManagementPolicy.integer(value.opt("version"), 1)
                && version == value.optLong("version")
                && TableManagementPolicy.integer(value.opt("readAt"), 1);
    }

    // Prefers the badge count when present, otherwise the pending action count.
    static int badgeCount(JSONObject intent) {
        // Falls back to pendingActionCount, and to 0 when that key is missing too.
        return TableManagementPolicy.integer(intent.opt("badgeActionCount"), 0)
                ? intent.optInt("badgeActionCount") : intent.optInt("pendingActionCount");
    }

    // The request id of a queued network transfer or decision, or "" if none.
    static String pendingRequest(JSONObject intent) {
        if (intent == null || !route(intent.optString("route"))) return "";
        JSONObject payload = intent.optJSONObject("payload");
        String id = payload == null ? "" : payload.optString("requestId");
        return ClubProfilePolicy.uuid(id) ? id : "";
    }

    /**
     * action must be exactly "accept" or "reject", and only a valid pending transfer whose
     * matching flag is true allows it.
     */
    static boolean allows(JSONObject transfer, String action) {
        return valid(transfer) && "pending".equals(transfer.optString("status"))
                && (("accept".equals(action) && transfer.optBoolean("canAccept"))
                || ("reject".equals(action) && transfer.optBoolean("canReject")));
    }

    /**
     * A missing id makes getString throw, and that JSONException is rethrown unchecked as
     * IllegalArgumentException.
     */
    static JSONObject decision(JSONObject transfer, String action) {
        try {
            return new JSONObject().put("transferId", transfer.getString("id"))
                    .put("decision", action);
        } catch (JSONException impossible) {
            throw new IllegalArgumentException(impossible);
        }
    }

    // The queued payload must hold exactly the signed fields plus its request id
    // and, for transfers, the current denomination version.
    static boolean matches(JSONObject live, String route, JSONObject signed) {
        if (live == null || !route.equals(live.opt("route"))) return false;
        JSONObject payload = live.optJSONObject("payload");
        boolean decision = DECISION.equals(route);
        // rateField counts the optional denominationVersion. Decisions must not carry it, while
        // transfer payloads must match the money version of ChipDisplay.currentRate().
        int rateField = payload != null && payload.has("denominationVersion") ? 1 : 0;
        if (payload == null || !ClubProfilePolicy.uuid(payload.optString("requestId"))
                || payload.length() != signed.length() + 1 + rateField
                || (decision ? rateField != 0
                : MutationAcknowledgement.intentMoneyVersion(payload)
                != ChipDisplay.currentRate().moneyVersion)) return false;
        // A signed transfer has the four base keys, plus 1 for adjustsSupply, 2 for recordDebt
        // true or 1 for false, and 2 for debtWithdrawal. A supply-adjusting deposit that records a
        // debt therefore signs 7 fields, so its payload holds 8, or 9 with denominationVersion.
        int supply = decision || !adjustsSupply(signed) ? 0 : 1;
        int debt = decision ? 0 : (signed.has("recordDebt")
                ? (signed.optBoolean("recordDebt") ? 2 : 1) : 0);
        int withdrawal = decision || !signed.has("debtWithdrawal") ? 0 : 2;
        String[] keys = decision ? new String[]{"transferId", "decision"}
                : new String[]{"clubId", "targetClubId", "action", "amount"};
        if (signed.length() != keys.length + supply + debt + withdrawal) return false;
        // Both sides must be well-formed debt intents that agree on recordDebt, the debtor and the
        // debt withdrawal.
        if (!decision && (!debtIntent(signed)
                || !debtIntent(payload)
                || signed.has("recordDebt") != payload.has("recordDebt")
                || !DebtWithdrawalReview.sameSingle(
                signed.optJSONObject("debtWithdrawal"),
                payload.optJSONObject("debtWithdrawal"),
                signed.optLong("amount"))
                || !Objects.equals(signed.opt("recordDebt"), payload.opt("recordDebt"))
                || !Objects.equals(signed.opt("expectedDebtorId"),
                payload.opt("expectedDebtorId")))) return false;
        if (!validSupplyFlag(signed) || !validSupplyFlag(payload)
                || supply != (adjustsSupply(payload) ? 1 : 0)) return false;
        // Amounts are compared as numbers, and the -1 default fails when the payload lacks one.
        // Every other key must be a string on the signed side and equal in the payload.
        for (String key : keys) {
            if ("amount".equals(key)) {
                if (!TableManagementPolicy.integer(signed.opt(key), 1)
                        || !TableManagementPolicy.integer(payload.opt(key), 1)
                        || signed.optLong(key) != payload.optLong(key, -1)) return false;
            } else if (!(signed.opt(key) instanceof String)
                    || !signed.opt(key).equals(payload.opt(key))) return false;
        }
        return true;
    }

    static boolean acknowledges(String actorMemberId, String route,
                                JSONObject intent, JSONObject response) {
        JSONObject receipt = response.optJSONObject("receipt");
        JSONObject value = response.optJSONObject("transfer");
        String requestId = intent.optString("requestId");
        // The response must hold a Boolean duplicate, a valid transfer and a receipt that ties the
        // intent's requestId to that transfer. actorId is checked only when the receipt has one.
        if (!(response.opt("duplicate") instanceof Boolean) || !valid(value)
                || receipt == null || !ClubProfilePolicy.uuid(receipt.optString("id"))
                || !ClubProfilePolicy.uuid(requestId)
                || !requestId.equals(receipt.opt("requestId"))
                || !value.optString("id").equals(receipt.opt("transferId"))
                || (receipt.has("actorId") && !actorMemberId.equals(receipt.opt("actorId")))
                || !TableManagementPolicy.integer(receipt.opt("at"), 1)) return false;
        boolean supply = adjustsSupply(value);
        long delta = value.optLong("supplyDelta");
        // A decision is acknowledged when the receipt repeats it and the decided transfer is now
        // posted on accept or rejected on reject, with the receipt's delta matching the
        // transfer's.
        if (DECISION.equals(route)) {
            String action = intent.optString("decision");
            return action.matches("accept|reject") && action.equals(receipt.opt("action"))
                    && value.optString("id").equals(intent.opt("transferId"))
                    && ("accept".equals(action) ? "posted" : "rejected").equals(value.opt("status"))
                    && supplyDelta(receipt, supply, delta);
        }
        // The response must echo the intent's action, clubs, amount, supply flag and debt outcome.
        // The receipt's expected delta is the transfer's delta while it is undecided, and 0 once
        // decidedAt is set.
        String action = intent.optString("action");
        // A decided transfer carries no supply delta on its receipt, and a
        // rejected transfer is only acknowledged as a duplicate.
        return action.equals(value.opt("action"))
                && action.equals(receipt.opt("action"))
                && value.optString("sourceClubId").equals(intent.opt("clubId"))
                && value.optString("targetClubId").equals(intent.opt("targetClubId"))
                && MutationAcknowledgement.originalAmountMatches(intent, value, 1)
                && validSupplyFlag(intent) && supply == adjustsSupply(intent)
                && debtAcknowledged(intent, value)
                && supplyDelta(receipt, supply,
                value.isNull("decidedAt") ? delta : 0)
                && (!"rejected".equals(value.opt("status"))
                || Boolean.TRUE.equals(response.opt("duplicate")));
    }

    /**
     * Any status other than pending or rejected gets the confirmation text, with a debt note when
     * recordDebt is true.
     */
    static String success(JSONObject transfer) {
        String status = transfer.optString("status");
        if ("pending".equals(status)) return "Solicitud enviada al due\u00f1o del club.";
        if ("rejected".equals(status)) return "Solicitud rechazada.";
        return Boolean.TRUE.equals(transfer.opt("recordDebt"))
                ? "Movimiento de fichas confirmado. Deuda registrada."
                : "Movimiento de fichas confirmado.";
    }

    /**
     * status, canAccept and canReject must be present in the result, and other fields are copied
     * only when it has them. Fields the result lacks keep their old values, so nothing is cleared.
     * With adjustsSupply true the result must also carry supplyDelta, and recordDebt true requires
     * debtorUserId.
     */
    static void applyResult(JSONObject transfer, JSONObject result) {
        try {
            transfer.put("status", result.getString("status"))
                    .put("canAccept", result.getBoolean("canAccept"))
                    .put("canReject", result.getBoolean("canReject"));
            if (result.has("version")) transfer.put("version", result.getLong("version"));
            if (!result.isNull("decidedAt")) transfer.put("decidedAt", result.getLong("decidedAt"));
            if (adjustsSupply(result)) transfer.put("adjustsSupply", true)
                    .put("supplyDelta", result.getLong("supplyDelta"));
            if (result.has("debtSettlement"))
                transfer.put("debtSettlement", result.getJSONObject("debtSettlement"));
            if (Boolean.TRUE.equals(result.opt("recordDebt")))
                transfer.put("recordDebt", true)
                        .put("debtorUserId", result.getString("debtorUserId"));
            if (result.has("readAt")) transfer.put("readAt", result.opt("readAt"));
        } catch (JSONException impossible) {
            throw new IllegalArgumentException(impossible);
        }
    }

    static String amount(JSONObject transfer) {
        return ChipDisplay.format(transfer.optLong("amount"));
    }

    /**
     * A supply-adjusting transfer is shown as issuance to the target or as removal from
     * circulation. Otherwise a deposit reads from source to target, and a withdrawal from target
     * to source.
     */
    static String direction(JSONObject transfer) {
        boolean deposit = "deposit".equals(transfer.optString("action"));
        boolean supply = adjustsSupply(transfer);
        if (supply) return deposit
                ? "Emisión de la Unión → " + transfer.optString("targetClubName")
                : transfer.optString("targetClubName") + " → Retiro de circulación";
        return transfer.optString(deposit ? "sourceClubName" : "targetClubName") + " → "
                + transfer.optString(deposit ? "targetClubName" : "sourceClubName");
    }
}
