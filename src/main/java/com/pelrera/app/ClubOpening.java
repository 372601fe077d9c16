/*
 * Tracks one request to make a club the active one. It keeps the selection version, membership id
 * and role seen when the request starts, then judges a later server projection against them.
 * projection filters raw payloads before either step. A single-use retry flag and a callback
 * ticket let callers ignore responses other than the latest.
 */
package com.pelrera.app;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class ClubOpening {
  static final String ROUTE = "/api/union/active-club";

  final String clubId;
  /**
   * Fixed for the instance's lifetime, so repeated sends from this object share one id.
   */
  final String requestId = UUID.randomUUID().toString();
  final long expectedVersion;
  private final String membershipId;
  private final String role;
  private int ticket;
  private boolean retried;

  ClubOpening(String clubId, JSONObject projection) {
    this.clubId = clubId;
    expectedVersion = version(projection);
    JSONObject membership = membership(projection, clubId);
    membershipId = membership == null ? "" : membership.optString("membershipId");
    role = membership == null ? "" : membership.optString("role");
  }

  /**
   * Requires UUID ids, a known role, and a version from 0 up to, but not including, 2^53 − 1.
   */
  boolean valid() {
    return ClubProfilePolicy.uuid(clubId)
        && ClubProfilePolicy.uuid(membershipId)
        && role.matches("owner|member|gestor|sa|agent|player")
        && expectedVersion >= 0
        && expectedVersion < 9007199254740991L;
  }

  boolean retry() {
    if (retried) return false;
    retried = true;
    return true;
  }

  int nextCallback() { return ++ticket; }
  /**
   * Only the callback numbered by the latest nextCallback counts, and only while active is true.
   */
  boolean isCurrent(int callback, boolean active) { return active && ticket == callback; }

  enum Outcome { CONFIRMED, UNCHANGED, CHANGED, UNAVAILABLE }

  /**
   * Example with expectedVersion 4: a version of 3 gives UNAVAILABLE. Version 5 bound to this club
   * and membership, with binding version 5, gives CONFIRMED. Version 4 with the membership intact
   * gives UNCHANGED. Version 5 bound elsewhere, or a changed membership or role, gives CHANGED.
   */
  Outcome outcome(JSONObject current) {
    long currentVersion = version(current);
    if (currentVersion < expectedVersion) return Outcome.UNAVAILABLE;
    JSONObject membership = membership(current, clubId);
    if (membership == null
        || !membershipId.equals(membership.opt("membershipId"))
        || !role.equals(membership.opt("role"))) return Outcome.CHANGED;
    JSONObject binding = current.optJSONObject("binding");
    if (currentVersion > expectedVersion
        && "bound".equals(current.opt("status"))
        && binding != null
        && clubId.equals(binding.opt("clubId"))
        && membershipId.equals(binding.opt("membershipId"))
        && version(binding) == currentVersion) return Outcome.CONFIRMED;
    return currentVersion == expectedVersion ? Outcome.UNCHANGED : Outcome.CHANGED;
  }

  static JSONObject projection(JSONObject payload) {
    JSONObject projection = payload == null ? null : payload.optJSONObject("activeClub");
    // Returns the activeClub object only when the payload is marked organizationalOnly and the
    // object has a valid version, a clubs array and a known status; otherwise it returns null.
    return payload != null
        && Boolean.TRUE.equals(payload.opt("organizationalOnly"))
        && version(projection) >= 0
        && projection.optJSONArray("clubs") != null
        && projection.optString("status")
            .matches("bound|choose-club|unaffiliated|selection-stale")
        ? projection : null;
  }

  private static JSONObject membership(JSONObject projection, String clubId) {
    JSONArray clubs = projection == null ? null : projection.optJSONArray("clubs");
    for (int index = 0; clubs != null && index < clubs.length(); index++) {
      JSONObject candidate = clubs.optJSONObject(index);
      if (candidate != null && clubId.equals(candidate.opt("clubId"))) return candidate;
    }
    return null;
  }

  static long version(JSONObject subject) {
    // Returns -1 for a null object or a selectionVersion that TableManagementPolicy.integer
    // rejects with minimum 0, so callers can treat any negative value as invalid.
    return subject != null
        && TableManagementPolicy.integer(subject.opt("selectionVersion"), 0L)
        ? subject.optLong("selectionVersion") : -1;
  }
}
