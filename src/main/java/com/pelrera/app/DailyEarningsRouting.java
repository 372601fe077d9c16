/*
 * Models the server's daily earnings routing setting as a flag plus a version, and checks both the
 * change request and its acknowledgement. read() parses a response, and change() builds a request
 * that flips the flag and sends the current version as the expected one. validIntent() checks such
 * a request. acknowledged() accepts a reply only when it echoes that request and reports the
 * flipped flag at the next version.
 */
package com.pelrera.app;

import org.json.JSONException;
import org.json.JSONObject;

/** Versioned read/intent model for the daily earnings routing toggle. */
final class DailyEarningsRouting {
  static final String ROUTE = "/api/union/network/debts/daily-earnings-routing";

  final boolean applyToDebt;
  final long version;

  private DailyEarningsRouting(boolean applyToDebt, long version) {
    this.applyToDebt = applyToDebt;
    this.version = version;
  }

  /** API-advertised version, never incremented on the client. */
  static DailyEarningsRouting read(JSONObject response) {
    // The version must stay below Long.MAX_VALUE, so the expectedVersion + 1 in acknowledged()
    // cannot overflow.
    return response == null
            || !(response.opt("applyToDebt") instanceof Boolean)
            || !TableManagementPolicy.integer(response.opt("version"), 0)
            || response.optLong("version") >= Long.MAX_VALUE
        ? null
        : new DailyEarningsRouting(
            response.optBoolean("applyToDebt"), response.optLong("version"));
  }

  boolean same(DailyEarningsRouting other) {
    return other != null && version == other.version && applyToDebt == other.applyToDebt;
  }

  JSONObject change(String requestId, String clubId, String debtor, String kind) {
    try {
      // Always asks for the opposite of the current flag. For example, applyToDebt false at
      // version 4 sends applyToDebt true with expectedVersion 4.
      return new JSONObject()
          .put("requestId", requestId)
          .put("clubId", clubId)
          .put("debtorUserId", debtor)
          .put("kind", kind)
          .put("applyToDebt", !applyToDebt)
          .put("expectedVersion", version);
    } catch (JSONException error) {
      throw new IllegalArgumentException("Invalid daily earnings routing", error);
    }
  }

  static boolean validIntent(String path, JSONObject body) {
    // Exactly six keys are allowed, so a body with any extra field fails, and all three ids must
    // pass the uuid check.
    return ROUTE.equals(path)
        && body != null
        && body.length() == 6
        && ClubProfilePolicy.uuid(body.optString("requestId"))
        && ClubProfilePolicy.uuid(body.optString("clubId"))
        && ClubProfilePolicy.uuid(body.optString("debtorUserId"))
        && validKind(body.opt("kind"))
        && body.opt("applyToDebt") instanceof Boolean
        && TableManagementPolicy.integer(body.opt("expectedVersion"), 0)
        && body.optLong("expectedVersion") < Long.MAX_VALUE;
  }

  /** Nested receipt proof is mandatory, even for a duplicate replay. */
  static DailyEarningsRouting acknowledged(JSONObject intent, JSONObject response) {
    if (!validIntent(ROUTE, intent) || response == null
        || !(response.opt("duplicate") instanceof Boolean)
        || !intent.optString("clubId").equals(response.opt("clubId"))
        || !intent.optString("debtorUserId").equals(response.opt("debtorUserId"))
        || !intent.optString("kind").equals(response.opt("kind"))) return null;
    JSONObject receipt = response.optJSONObject("receipt");
    if (receipt == null || !intent.optString("requestId").equals(receipt.opt("requestId"))) return null;
    DailyEarningsRouting routing = read(response.optJSONObject("dailyEarningsRouting"));
    // The new state must match the request and be one version ahead. In the example above, the
    // reply must hold applyToDebt true at version 5, or null is returned.
    return routing == null || routing.applyToDebt != intent.optBoolean("applyToDebt")
        || routing.version != intent.optLong("expectedVersion") + 1 ? null : routing;
  }

  private static boolean validKind(Object value) {
    return "club".equals(value) || "player".equals(value);
  }

}
