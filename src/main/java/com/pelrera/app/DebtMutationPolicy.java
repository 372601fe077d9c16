/*
 * Holds the client rules for debt mutations: the four mutation routes, shape checks for settings
 * and record intents, and conversion between percentage text and basis points. acknowledges()
 * decides whether a server response confirms a given request. Record requests use one shape for
 * player debts (debtorUserId) and another for club debts (kind "club" with expectedDebtorId).
 * Liquidations instead mark club debt with debtKind, and liquidationScope checks that field.
 */
package com.pelrera.app;

import java.math.BigDecimal;

import org.json.JSONObject;

final class DebtMutationPolicy {
  static final String RECORD = "/api/union/network/debts",
      SETTINGS = "/api/union/network/debts/settings",
      COLLECTIONS = "/api/union/network/debts/collections",
      LIQUIDATION = "/api/union/network/debts/liquidation";
  private DebtMutationPolicy() {}

  /**
   * True only for the four constants above.
   */
  static boolean route(String route) {
    return RECORD.equals(route) || SETTINGS.equals(route) ||
        COLLECTIONS.equals(route) || LIQUIDATION.equals(route);
  }
  /**
   * Both rates are basis points from 0 to 10 000, and their sum may not exceed 10 000: 2 500 plus
   * 7 500 passes, while 6 000 plus 5 000 fails.
   */
  static boolean settings(JSONObject settings) {
    return settings != null && whole(settings, "debtPaymentBps", 0, 10_000) &&
        whole(settings, "commissionBps", 0, 10_000) &&
        settings.optLong("debtPaymentBps") + settings.optLong("commissionBps") <= 10_000 &&
        TableManagementPolicy.integer(settings.opt("version"), 0);
  }
  /**
   * The floor is checked by TableManagementPolicy.integer and the ceiling through optLong.
   */
  private static boolean whole(JSONObject value, String key, long min, long max) {
    return TableManagementPolicy.integer(value.opt(key), min) && value.optLong(key) <= max;
  }
  /**
   * Returns -1 for null or rejected text. Examples: "12,5" gives 12.5 and then 1250; "100" gives
   * 10000; "100,01" gives 10001 and is rejected; "999" gives 99900 and is rejected.
   */
  static int percentage(String input) {
    if (input == null || !input.matches("[0-9]{1,3}([.,][0-9]{1,2})?")) return -1;
    try {
      int value = new BigDecimal(input.replace(',', '.')).movePointRight(2).intValueExact();
      return value <= 10_000 ? value : -1;
    } catch (ArithmeticException invalid) { return -1; }
  }
  /**
   * Converts back for display: 1250 becomes 12.50, then 12.5, then "12,5". 10000 strips to 1E+2,
   * which toPlainString prints as "100".
   */
  static String percentage(int bps) {
    return BigDecimal.valueOf(bps, 2).stripTrailingZeros().toPlainString().replace('.', ',');
  }
    /**
     * Besides the rate rules, needs a UUID requestId and an expectedVersion of at least 0.
     */
    static boolean settingsIntent(JSONObject request) {
      return request != null && ClubProfilePolicy.uuid(request.optString("requestId")) &&
          TableManagementPolicy.integer(request.opt("expectedVersion"), 0) &&
          whole(request, "debtPaymentBps", 0, 10_000) && whole(request, "commissionBps", 0, 10_000) &&
          request.optLong("debtPaymentBps") + request.optLong("commissionBps") <= 10_000;
    }
    /**
     * Accepts two exclusive shapes. A club request needs expectedDebtorId and no debtorUserId.
     * Without kind, the request needs debtorUserId and no expectedDebtorId, and any other kind
     * value is rejected. Liquidation intents carry debtKind rather than kind, so they validate
     * under the player shape.
     */
    static boolean recordIntent(JSONObject request) {
      if (request == null || !ClubProfilePolicy.uuid(request.optString("clubId"))) return false;
      if ("club".equals(request.optString("kind"))) {
        if (!ClubProfilePolicy.uuid(request.optString("expectedDebtorId")) || request.has("debtorUserId")) return false;
      } else if (request.has("kind") || !ClubProfilePolicy.uuid(request.optString("debtorUserId")) || request.has("expectedDebtorId")) return false;
      return TableManagementPolicy.integer(request.opt("amount"), 1) &&
          TableManagementPolicy.integer(request.opt("denominationVersion"), 2) &&
          request.optLong("denominationVersion") == 2 &&
          (!request.has("fxIntent") || DebtFxIntent.valid(request.optJSONObject("fxIntent")));
    }
    /**
     * Matches only the player shape, since the club shape has no debtorUserId.
     */
    static boolean sameRecord(JSONObject request, String club, String debtor) {
      return recordIntent(request) && club.equals(request.opt("clubId")) && debtor.equals(request.opt("debtorUserId"));
    }
    static boolean sameClubRecord(JSONObject request, String club, String debtor) {
      return recordIntent(request) && "club".equals(request.opt("kind")) &&
          club.equals(request.opt("clubId")) && debtor.equals(request.opt("expectedDebtorId"));
    }
    /**
     * Club debt requires debtKind "club"; player debt accepts a missing debtKind or "player". A
     * null value is always false.
     */
    static boolean liquidationScope(JSONObject value, boolean expectedClubDebt) {
      return value != null && (expectedClubDebt ? "club".equals(value.opt("debtKind")) :
          !value.has("debtKind") || "player".equals(value.opt("debtKind")));
    }
    /**
     * Every route first needs a Boolean duplicate flag and a receipt echoing the request's UUID
     * requestId; unknown routes return false.
     */
    static boolean acknowledges(String route, JSONObject request, JSONObject response) {
      if (request == null || response == null || !(response.opt("duplicate") instanceof Boolean) ||
          !ClubProfilePolicy.uuid(request.optString("requestId"))) return false;
      JSONObject receipt = response.optJSONObject("receipt"); if (receipt == null ||
          !request.optString("requestId").equals(receipt.opt("requestId"))) return false;
      // A collection must echo both ids and report credited at least 0 with digit-only
      // creditedUnits.
      if (COLLECTIONS.equals(route)) { JSONObject value = response.optJSONObject("collection");
        return ClubProfilePolicy.uuid(request.optString("clubId")) && ClubProfilePolicy.uuid(request.optString("debtorUserId")) && value != null &&
            request.optString("clubId").equals(value.opt("clubId")) && request.optString("debtorUserId").equals(value.opt("debtorUserId")) &&
            TableManagementPolicy.integer(value.opt("credited"), 0) && value.optString("creditedUnits").matches("[0-9]+"); }
      // The settlement must match the request's debt scope and amount, apply a nonzero amount of
      // debt and leave netAmount exactly 0. expectedDebtUnits must be digits and not all zeros.
      if (LIQUIDATION.equals(route)) { JSONObject deposit = response.optJSONObject("settlement"); boolean club = "club".equals(request.opt("debtKind"));
        return recordIntent(request) && request.optString("expectedDebtUnits").matches("[0-9]+") && !request.optString("expectedDebtUnits").matches("0+") &&
            liquidationScope(request, club) && liquidationScope(deposit, club) && deposit != null &&
            request.optString("clubId").equals(deposit.opt("clubId")) && request.optString("debtorUserId").equals(deposit.opt("debtorUserId")) &&
            "settle".equals(deposit.opt("kind")) && TableManagementPolicy.integer(deposit.opt("amount"), 1) && request.optLong("amount") == deposit.optLong("amount") &&
            TableManagementPolicy.integer(deposit.opt("debtApplied"), 1) && deposit.optString("debtAppliedUnits").matches("[0-9]+") && !deposit.optString("debtAppliedUnits").matches("0+") &&
            TableManagementPolicy.integer(deposit.opt("netAmount"), 0) && deposit.optLong("netAmount") == 0 && deposit.optString("netRemainderUnits").matches("[0-9]+"); }
      // For club requests the debt's kind must be "club-manual" and its debtor the
      // expectedDebtorId; otherwise "player" and debtorUserId. remaining may not exceed amount.
      if (RECORD.equals(route)) { if (!recordIntent(request)) return false; boolean club = "club".equals(request.opt("kind"));
        JSONObject debt = response.optJSONObject("debt"); return debt != null && ClubProfilePolicy.uuid(debt.optString("id")) &&
            request.optString("clubId").equals(debt.opt("clubId")) && request.optString(club ? "expectedDebtorId" : "debtorUserId").equals(debt.opt("debtorUserId")) &&
            (club ? "club-manual" : "player").equals(debt.opt("kind")) &&
            TableManagementPolicy.integer(debt.opt("amount"), 1) && request.optLong("amount") == debt.optLong("amount") &&
            TableManagementPolicy.integer(debt.opt("recordedAt"), 1) &&
            TableManagementPolicy.integer(debt.opt("remaining"), 0) && debt.optLong("remaining") <= debt.optLong("amount") &&
            debt.optString("remainingUnits").matches("[0-9]+"); }
      // The stored settings must echo both rates with the version one higher; for example,
      // expectedVersion 4 requires version 5.
      if (SETTINGS.equals(route)) { if (!settings(response.optJSONObject("settings")) ||
          !TableManagementPolicy.integer(request.opt("expectedVersion"), 0)) return false;
        JSONObject value = response.optJSONObject("settings");
        return whole(request, "debtPaymentBps", 0, 10_000) && whole(request, "commissionBps", 0, 10_000) &&
            request.optLong("debtPaymentBps") == value.optLong("debtPaymentBps") &&
            request.optLong("commissionBps") == value.optLong("commissionBps") &&
            value.optLong("version") == request.optLong("expectedVersion") + 1; }
      return false;
    }
}
