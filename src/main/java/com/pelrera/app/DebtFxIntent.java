/*
 * Static checks for the foreign-exchange intents attached to debt and chip requests, and for
 * whether a server response confirms what was sent. amount normalizes a positive decimal string,
 * which valid uses to check an intent's exact shape; same compares two valid intents field by
 * field. acknowledges applies these to the debts, exchange and admin routes, requiring that no
 * debt was recorded or settled when applyDebt was sent false.
 */
package com.pelrera.app;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONObject;

final class DebtFxIntent {
    static final String EXCHANGE = "/api/union/club-tools/exchange";
    static final String ADMIN = "/api/club/admin/chips";

    private DebtFxIntent() {}

    /**
     * Accepts digits with at most one fractional part after '.' or ',', up to 160 characters, and
     * returns the plain normalized form: "12,50" gives "12.5", "100" gives "100", and "0.0" gives
     * null because only positive amounts pass.
     */
    static String amount(String value) {
        if (value == null || value.length() > 160 || !value.matches("[0-9]+([.,][0-9]+)?")) {
            return null;
        }
        try {
            BigDecimal amount = new BigDecimal(value.replace(',', '.'));
            return amount.signum() > 0 ? amount.stripTrailingZeros().toPlainString() : null;
        } catch (NumberFormatException invalid) {
            return null;
        }
    }

    /**
     * A valid intent has a known currency code, a string amount that normalizes, and an integer
     * rateVersion. It has exactly three keys without tFormulaVersion, or four only for code "T"
     * with tFormulaVersion 3 and a whole-number amount.
     */
    static boolean valid(JSONObject intent) {
        if (intent == null
                || !AccountCurrencyState.validCode(intent.optString("code"))
                || !(intent.opt("amount") instanceof String)
                || amount(intent.optString("amount")) == null
                || !TableManagementPolicy.integer(intent.opt("rateVersion"), 0L)) {
            return false;
        }
        if (intent.length() == 3) return !intent.has("tFormulaVersion");
        return intent.length() == 4 && "T".equals(intent.opt("code"))
            && TableManagementPolicy.integer(intent.opt("tFormulaVersion"), 3L)
            && intent.optLong("tFormulaVersion") == 3L
            && intent.optString("amount").matches("[0-9]+");
    }

    static boolean validQuote(JSONObject intent) {
        // Also requires a "T" intent to carry its formula version, which plain valid accepts
        // either way.
        return valid(intent) && (!"T".equals(intent.opt("code")) || intent.has("tFormulaVersion"));
    }

    static boolean same(JSONObject left, JSONObject right) {
        if (!valid(left) || !valid(right)) return false;
        // Amounts are compared as sent strings, so "1.50" and "1.5" do not match. An absent
        // tFormulaVersion reads as -1 on both sides.
        return left.optString("code").equals(right.optString("code"))
            && left.optString("amount").equals(right.optString("amount"))
            && left.optLong("rateVersion") == right.optLong("rateVersion")
            && left.optInt("tFormulaVersion", -1) == right.optInt("tFormulaVersion", -1);
    }

    static boolean route(String path) {
        return "/api/union/network/debts".equals(path) || EXCHANGE.equals(path) || ADMIN.equals(path);
    }

    static boolean acknowledges(String route, JSONObject sent, JSONObject response) {
        // Paths other than these three routes are always treated as acknowledged.
        if (!route(route)) return true;
        if (sent == null || response == null) return false;
        // The admin route wraps the applied command in an "operation" object.
        JSONObject command = ADMIN.equals(route) ? response.optJSONObject("operation") : response;
        // A request that sent applyDebt must have sent false and got back a response with no debt
        // recorded or settled anywhere.
        if (sent.has("applyDebt") && (!Boolean.FALSE.equals(sent.opt("applyDebt"))
                || !ordinaryReceipt(command, response))) {
            return false;
        }
        JSONObject visible = command == null ? null : command.optJSONObject("fxIntent");
        if (!sent.has("fxIntent")) {
            return command == null || !command.has("fxIntent") || command.isNull("fxIntent");
        }
        // A request that sent an fxIntent with allAvailable true is never acknowledged from the
        // response.
        if (Boolean.TRUE.equals(sent.opt("allAvailable"))) return false;
        return same(sent.optJSONObject("fxIntent"), visible);
    }

    private static boolean ordinaryReceipt(JSONObject command, JSONObject response) {
        // Checks the command, the single allocation and exchange objects, and each entry of an
        // exchanges batch; any debt field there rejects the receipt.
        if (command == null || !Boolean.FALSE.equals(command.opt("applyDebt")) || hasDebt(command))
            return false;
        if (hasDebt(response.optJSONObject("allocation")) || hasDebt(response.optJSONObject("exchange")))
            return false;
        JSONArray batch = response.optJSONArray("exchanges");
        for (int index = 0; batch != null && index < batch.length(); index++) {
            if (hasDebt(batch.optJSONObject(index))) return false;
        }
        return true;
    }

    private static boolean hasDebt(JSONObject node) {
        // Counts a field as present unless it is missing or explicitly null.
        return node != null && (!node.isNull("debtRecorded") || !node.isNull("debtSettlement"));
    }
}
