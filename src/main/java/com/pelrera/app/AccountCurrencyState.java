/*
 * Validates display-currency codes against FxUsdRates.CODES, labels a code for display, and
 * decides whether a server answer confirms a requested currency change.
 */
package com.pelrera.app;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * The account's display currency: which codes exist, their short names, and the receipt of a
 * change.
 */
final class AccountCurrencyState {
    private AccountCurrencyState() {
    }

    static boolean validCode(String code) {
        // Linear search through the CODES array; case matters.
        return Arrays.asList(FxUsdRates.CODES).contains(code);
    }

    /**
     * MN is shown as chips; every other currency by its code.
     */
    static String name(String code) {
        return "MN".equals(code) ? "Fichas" : code;
    }

    /**
     * A change to currency C with request R is confirmed only by an answer carrying
     * displayCurrency C and requestId R, where C is a known code and R a UUID.
     */
    static boolean acknowledges(JSONObject request, JSONObject response) {
        String code = request.optString("displayCurrency");
        String requestId = request.optString("requestId");
        // Each comparison calls equals on the request's String, so a missing or non-string
        // response value gives false rather than throwing.
        return validCode(code)
                && ClubProfilePolicy.uuid(requestId)
                && code.equals(response.opt("displayCurrency"))
                && requestId.equals(response.opt("requestId"));
    }
}
