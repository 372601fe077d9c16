/*
 * Validates a server quote for a debt operation and pairs its summary with an optional currency
 * intent. A direct quote, with empty expectedCode, must carry no fxIntent and an amount equal to
 * the original. Any other quote needs a valid fxIntent in the expected code for the original
 * amount.
 */
package com.pelrera.app;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

final class DebtOperationQuote {
  final DebtLiquidationPreview summary; final JSONObject fxIntent;
  private DebtOperationQuote(DebtLiquidationPreview summary, JSONObject fxIntent) {
    this.summary = summary; this.fxIntent = fxIntent;
  }
  static DebtOperationQuote read(JSONObject source, String club, String debtor,
      String kind, String expectedCode, String originalAmount) {
    if (source == null || !TableManagementPolicy.integer(source.opt("amount"), 1))
      throw new IllegalArgumentException("Invalid canonical quote");
    // Passes the source's own amount as requested, so only club, debtor and kind are really
    // checked against the caller.
    DebtLiquidationPreview summary = DebtLiquidationPreview.read(source, club, debtor, kind, source.optLong("amount"));
    JSONObject intent = source.optJSONObject("fxIntent"); String original = DebtFxIntent.amount(originalAmount);
    if (original == null) throw new IllegalArgumentException("Invalid original amount");
    boolean direct = expectedCode.isEmpty();
    // compareTo ignores scale, so an original of 150.0 matches an amount of 150.
    if (direct && (intent != null || new BigDecimal(original).compareTo(BigDecimal.valueOf(summary.amount)) != 0))
      throw new IllegalArgumentException("Canonical quote changed amount");
    if (!direct && (!DebtFxIntent.validQuote(intent) || !expectedCode.equals(intent.optString("code")) ||
          new BigDecimal(original).compareTo(new BigDecimal(intent.optString("amount"))) != 0))
      throw new IllegalArgumentException("Quote changed denomination");
    // The intent is re-parsed from its text, so the quote holds its own JSONObject; a parse
    // failure becomes IllegalArgumentException.
    try { return new DebtOperationQuote(summary, direct ? null : new JSONObject(intent.toString())); }
    catch (JSONException invalid) { throw new IllegalArgumentException(invalid); }
  }
}
