/*
 * Parses a server debt-operation preview into immutable fields and throws IllegalArgumentException
 * when any field is malformed. read() also checks the preview against the caller's club, debtor,
 * kind and requested amount. Callers therefore get either a preview for exactly what they asked
 * about or an exception.
 */
package com.pelrera.app;

import org.json.JSONObject;

final class DebtLiquidationPreview {
  final String clubId, playerId, kind, outstandingUnits, appliedUnits, remainderUnits;
  final long amount, available, outstanding, applied, net, maximum;

  private DebtLiquidationPreview(JSONObject source) {
    // kind must be one of four operation names. The version must pass the integer check with floor
    // 2 and also equal 2 exactly.
    if (source == null || !ClubProfilePolicy.uuid(source.optString("clubId")) ||
        !ClubProfilePolicy.uuid(source.optString("debtorUserId")) ||
        !source.optString("kind").matches("record|deposit|withdraw|settle") ||
        !TableManagementPolicy.integer(source.opt("denominationVersion"), 2) ||
        source.optLong("denominationVersion") != 2) throw new IllegalArgumentException("Invalid debt preview");
    // amount must pass the integer check with floor 1; the other five use floor 0.
    for (String key : new String[] {"amount", "available", "outstanding", "debtApplied", "netAmount", "maximum"})
      if (!TableManagementPolicy.integer(source.opt(key), "amount".equals(key) ? 1 : 0))
        throw new IllegalArgumentException("Invalid debt preview amount");
    // Exact unit figures stay digit strings and are never parsed into longs.
    for (String key : new String[] {"outstandingUnits", "debtAppliedUnits", "netRemainderUnits"})
      if (!source.optString(key).matches("[0-9]+")) throw new IllegalArgumentException("Invalid exact debt units");
    clubId = source.optString("clubId"); playerId = source.optString("debtorUserId");
    kind = source.optString("kind"); amount = source.optLong("amount");
    available = source.optLong("available"); outstanding = source.optLong("outstanding");
    applied = source.optLong("debtApplied"); net = source.optLong("netAmount");
    maximum = source.optLong("maximum"); outstandingUnits = source.optString("outstandingUnits");
    appliedUnits = source.optString("debtAppliedUnits"); remainderUnits = source.optString("netRemainderUnits");
  }

  static DebtLiquidationPreview read(JSONObject source, String club, String player,
      String kind, long requested) {
    DebtLiquidationPreview preview = new DebtLiquidationPreview(source);
    // Example: asking for 500 and receiving a preview with amount 499 throws, and so does a
    // preview for another player or kind.
    if (!club.equals(preview.clubId) || !player.equals(preview.playerId) ||
        !kind.equals(preview.kind) || requested != preview.amount)
      throw new IllegalArgumentException("Debt preview changed scope");
    return preview;
  }
}
