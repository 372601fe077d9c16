/*
 * Checks union debt routes against a fixed allow-list. Mutation routes are matched exactly. Read
 * paths are accepted either as one of a few literal paths or by parsing their query and applying
 * strict rules per route.
 */
package com.pelrera.app;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

final class PrincipalDebtContext {
    static final String MARKER = "principalDebtContext";
    private PrincipalDebtContext() {}

    /**
     * True only for a debts-route message that carries the MARKER key, whatever that key's value
     * is.
     */
    static boolean manualIntent(JSONObject message) {
        return message != null && "/api/union/network/debts".equals(message.opt("route"))
            && message.has(MARKER);
    }

    static boolean mutation(String route) {
        return "/api/union/network/debts".equals(route)
            || "/api/union/network/debts/collections".equals(route)
            || "/api/union/network/debts/liquidation".equals(route)
            || "/api/union/network/debts/daily-earnings-routing".equals(route);
    }

    static boolean read(String path) {
        if ("/api/union/network".equals(path) || "/api/union/network?bankSupply=1".equals(path)
                || "/api/union/network/debts/collections".equals(path)) return true;
        int query = path.indexOf('?');
        // Apart from the three literal paths above, any path without a query is rejected.
        if (query < 0) return false;
        String route = path.substring(0, query);
        Map<String, String> values = new LinkedHashMap<>();
        for (String pair : path.substring(query + 1).split("&")) {
            int split = pair.indexOf('=');
            // Each pair must contain '=' after a non-empty key, and a repeated key rejects the
            // path. For example "a=1&a=2" fails, and so does an empty pair in "a=1&&b=2".
            if (split < 1 || values.put(pair.substring(0, split), pair.substring(split + 1)) != null) return false;
        }
        // Requires exactly two parameters: a UUID clubId, and section set to counter-members or
        // access.
        if ("/api/union/club-tools".equals(route)) return values.size() == 2
            && ClubProfilePolicy.uuid(values.get("clubId"))
            && ("counter-members".equals(values.get("section")) || "access".equals(values.get("section")));
        if ("/api/union/network/debts".equals(route)) {
            // limit must be exactly "50" and offset must be 1 to 10 digits. The only other key
            // allowed is a UUID clubId, so "?limit=50&offset=100" passes.
            if (!"50".equals(values.remove("limit"))) return false;
            String offset = values.remove("offset");
            return offset != null && offset.matches("[0-9]{1,10}")
                && (values.isEmpty() || values.size() == 1
                    && ClubProfilePolicy.uuid(values.get("clubId")));
        }
        // A bare "?" fails earlier, because splitting the empty query gives one empty pair.
        if ("/api/union/network/debts/collections".equals(route))
            return values.isEmpty() || values.size() == 1
                && ClubProfilePolicy.uuid(values.get("clubId"));
        if ("/api/union/network/debts/liquidation".equals(route)) {
            String clubId = values.remove("clubId");
            String debtorUserId = values.remove("debtorUserId");
            String kind = values.remove("kind");
            String amount = values.remove("amount");
            String currency = values.remove("currency");
            // Each known key is removed so that values.isEmpty() can reject any unknown key. Both
            // user ids must be UUIDs and the amount must parse. A debtKind, when present, must be
            // "club" and rules out deposit.
            String subject = values.remove("debtKind");
            return ClubProfilePolicy.uuid(clubId) && ClubProfilePolicy.uuid(debtorUserId)
                && kind != null && kind.matches("record|deposit|withdraw|settle")
                && DebtFxIntent.amount(amount) != null && values.isEmpty()
                && (currency == null || AccountCurrencyState.validCode(currency))
                && (subject == null || "club".equals(subject)
                    && kind.matches("record|withdraw|settle"));
        }
        return false;
    }
}
