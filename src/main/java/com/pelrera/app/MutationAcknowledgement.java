/*
 * Decides on the client whether a server response to a mutation request acknowledges exactly that
 * request. valid is the entry point: it takes the acting user id, the request path, the request
 * body and the response body, and routes by path either to a delegate policy class or to an inline
 * rule set. Any path it does not recognise gets false. The inline rules mostly compare identifiers
 * echoed between request and receipt (requestId, roomId, clubId, user ids) and check optimistic
 * version steps such as expectedVersion + 1. Money amounts go through originalAmountMatches, which
 * allows the denomination version to differ between request and receipt. The three
 * definitive...Rejection methods separately recognise responses that conclusively refuse a
 * request.
 */
package com.pelrera.app;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Client-side proof that a response acknowledges the exact requested mutation. */
public final class MutationAcknowledgement {
  /**
   * Used only for the admin chips route, where its negation is the lower bound passed to
   * originalAmountMatches so that negative amounts can pass the amount check.
   */
  private static final long MAX_SAFE_AMOUNT = 9007199254740991L;

  /**
   * Every member is static, so the private constructor blocks instantiation.
   */
  private MutationAcknowledgement() {}

  /**
   * Reads the request's denominationVersion and treats a missing key as version 1, so requests
   * that never state a version are compared as version 1.
   */
  static int intentMoneyVersion(JSONObject request) {
    return amountVersion(request, "denominationVersion", 1);
  }

  /**
   * Returns 0 for a null source, the given fallback for a missing key, the stored value when it
   * passes the integer check with bound 1 and is at most 2, and 0 for anything else. Callers treat
   * any result below 1 as a failure, so 0 marks a rejected version.
   */
  private static int amountVersion(JSONObject source, String key, int fallback) {
    if (source == null) return 0;
    if (!source.has(key)) return fallback;
    // The optLong check against 2 runs before optInt, so a huge value is rejected rather than
    // being truncated into range by the int conversion.
    return TableManagementPolicy.integer(source.opt(key), 1)
        && source.optLong(key) <= 2
        ? source.optInt(key) : 0;
  }

  /**
   * Both amounts must first pass the integer check with the caller's minimum. The request amount
   * is then converted from the intent's denomination version to the receipt's, and the result must
   * equal the response amount exactly.
   */
  static boolean originalAmountMatches(JSONObject request, JSONObject response, long minimum) {
    if (request == null || response == null
        || !TableManagementPolicy.integer(request.opt("amount"), minimum)
        || !TableManagementPolicy.integer(response.opt("amount"), minimum)) return false;
    final int intentVersion = intentMoneyVersion(request);
    // A receipt without receiptDenominationVersion inherits the intent's version. For example, two
    // bodies that state no versions compare at versions 1 and 1.
    final int receiptVersion = amountVersion(response, "receiptDenominationVersion", intentVersion);
    // Rejects an unusable intent version (0) and any receipt version lower than the intent's, so
    // conversion only ever runs from an older version to the same or a newer one.
    if (intentVersion < 1 || receiptVersion < intentVersion) return false;
    try {
      // An overflow during conversion in ChipDisplay.transferUnits is caught below and counts as
      // no match rather than propagating.
      return ChipDisplay.transferUnits(request.optLong("amount"), intentVersion, receiptVersion)
          == response.optLong("amount");
    } catch (ArithmeticException ex) {
      return false;
    }
  }

  /**
   * Recognises a conclusive club-role refusal. The status must be 400, 403, 404 or 409, the
   * response must carry definitive true and code CLUB_ROLE_REJECTED, and it must echo a non-empty
   * request requestId.
   */
  public static boolean definitiveClubRoleRejection(
      int status, JSONObject request, JSONObject response) {
    return (status == 400 || status == 403 || status == 404 || status == 409)
        && response != null
        && Boolean.TRUE.equals(response.opt("definitive"))
        && "CLUB_ROLE_REJECTED".equals(response.optString("code"))
        && !request.optString("requestId").isEmpty()
        && request.optString("requestId").equals(response.optString("requestId"));
  }

  /**
   * Same shape as the club-role check, but 404 is not among the accepted statuses and the code
   * must be MEMBER_POLICY_REJECTED.
   */
  public static boolean definitiveMemberPolicyRejection(
      int status, JSONObject request, JSONObject response) {
    return (status == 400 || status == 403 || status == 409)
        && response != null
        && Boolean.TRUE.equals(response.opt("definitive"))
        && "MEMBER_POLICY_REJECTED".equals(response.optString("code"))
        && !request.optString("requestId").isEmpty()
        && request.optString("requestId").equals(response.optString("requestId"));
  }

  /**
   * Only status 403 counts, and the requestId must pass ClubProfilePolicy.uuid. The code and
   * requestId are compared with opt rather than optString, so the response must carry them as
   * strings; a non-string value that would print the same does not match.
   */
  public static boolean definitiveProfilePhotoRejection(
      int status, JSONObject request, JSONObject response) {
    final String requestId = request.optString("requestId");
    return status == 403
        && response != null
        && ClubProfilePolicy.uuid(requestId)
        && Boolean.TRUE.equals(response.opt("definitive"))
        && "PROFILE_PHOTO_MUTATION_REJECTED".equals(response.opt("code"))
        && requestId.equals(response.opt("requestId"));
  }

  /**
   * Accepts a photo upload or removal. The profile's version must step exactly once from
   * expectedVersion, or, when a receipt is present, the response may be a duplicate whose profile
   * has already moved further on.
   */
  private static boolean profilePhotoAcknowledged(
      String actorId, JSONObject request, JSONObject response) {
    final JSONObject profile = response.optJSONObject("profile");
    final Object requestedPhoto = request.opt("photoDataUrl");
    // A requested photo of JSON null means removal. Anything else must be a non-empty string, so
    // an absent photoDataUrl or an empty string fails here.
    if (profile == null
        || !actorId.equals(profile.opt("userId"))
        || !(response.opt("duplicate") instanceof Boolean)
        || !TableManagementPolicy.integer(request.opt("expectedVersion"), 0)
        || !TableManagementPolicy.integer(profile.opt("version"), 1)
        || !(requestedPhoto == JSONObject.NULL
            || requestedPhoto instanceof String && !((String) requestedPhoto).isEmpty())) return false;
    final boolean removed = requestedPhoto == JSONObject.NULL;
    final long expected = request.optLong("expectedVersion");
    final long version = profile.optLong("version");
    final Object photoUrl = profile.opt("photoUrl");
    // The only acceptable non-null photo URL points at the profile's own current version. For
    // example, actor u1 at version 5 must yield /api/profile/photo?userId=u1&version=5.
    final String expectedUrl = "/api/profile/photo?userId=" + actorId + "&version=" + version;
    // An absent photoUrl reads as Java null, which is not JSONObject.NULL and never equals the
    // expected URL, so the profile must carry the key either as explicit null or as the exact URL.
    if (photoUrl != JSONObject.NULL && !expectedUrl.equals(photoUrl)) return false;
    // Without a receipt the response must show the single step. For example, expectedVersion 4
    // needs profile version 5, with photoUrl null exactly when the request removed the photo.
    if (!response.has("receipt")) return version == expected + 1 && removed == (photoUrl == JSONObject.NULL);
    final JSONObject receipt = response.optJSONObject("receipt");
    final String requestId = request.optString("requestId");
    // The receipt must record version expected + 1 itself. The profile may then be at that same
    // version with a matching photo state, or beyond it only when duplicate is true. For example,
    // expected 4, receipt 5 and profile 7 passes only as a duplicate.
    return receipt != null
        && ClubProfilePolicy.uuid(requestId)
        && requestId.equals(receipt.opt("requestId"))
        && actorId.equals(receipt.opt("userId"))
        && Boolean.valueOf(removed).equals(receipt.opt("removed"))
        && TableManagementPolicy.integer(receipt.opt("expectedVersion"), 0)
        && receipt.optLong("expectedVersion") == expected
        && TableManagementPolicy.integer(receipt.opt("version"), 1)
        && receipt.optLong("version") == expected + 1
        && ((version == expected + 1 && removed == (photoUrl == JSONObject.NULL))
            || (version > expected + 1
                && Boolean.TRUE.equals(response.opt("duplicate"))));
  }

  /**
   * Identifies in-hand card actions that may be acknowledged by a slim table receipt instead of a
   * room snapshot. Only the five listed types qualify, so a show action never does.
   */
  static boolean cardStreamAction(String action, JSONObject request) {
    return "/api/game/action".equals(action)
        && request != null
        && request.optString("type").matches("check|call|raise|fold|draw")
        && ClubProfilePolicy.uuid(request.optString("roomId"))
        && TableManagementPolicy.integer(request.opt("handNumber"), 1)
        && TableManagementPolicy.integer(request.opt("version"), 1);
  }

  /**
   * True only when tableReceipt passes the integer check and reads exactly 1.
   */
  private static boolean hasTableReceipt(JSONObject response) {
    return response != null
        && TableManagementPolicy.integer(response.opt("tableReceipt"), 1)
        && response.optInt("tableReceipt") == 1;
  }

  /**
   * The request must itself qualify as a card stream action. The response must be a receipt only,
   * so any room or rooms snapshot in it causes rejection.
   */
  static boolean cardStreamReceipt(JSONObject request, JSONObject response) {
    if (!cardStreamAction("/api/game/action", request)
        || !hasTableReceipt(response)
        || response.has("room") || response.has("rooms")) return false;
    final String requestId = request.optString("requestId");
    // The requestId is compared through opt, so the echo must be a string. An idempotent flag is
    // optional, but when present only true is accepted.
    return ClubProfilePolicy.uuid(requestId)
        && requestId.equals(response.opt("requestId"))
        && (!response.has("idempotent") || Boolean.TRUE.equals(response.opt("idempotent")));
  }

  /**
   * Routes on exact paths and path prefixes in a fixed order. Specific /api/game/ routes are
   * tested before the catch-all /api/game/ snapshot check, so moving that catch-all upward would
   * hide them.
   */
  public static boolean valid(
      String actorId, String action, JSONObject request, JSONObject response) {
    if (response == null) return false;
    // Bolita club plays are checked before the DebtFxIntent gate below and so never pass through
    // it.
    if ("/api/bolita/club/plays".equals(action)) {
      return BolitaClubPlay.receiptMatches(response, request);
    }
    // Every other route must satisfy DebtFxIntent.acknowledges first; its rejection ends
    // validation regardless of the route.
    if (!DebtFxIntent.acknowledges(action, request, response)) return false;
    if ("/api/table-seating".equals(action) || "/api/table-seating/cancel".equals(action)) {
      return TableSeating.acknowledges(action, request, response);
    }
    if (action.startsWith("/api/baccarat/")) {
      return BaccaratSharedProjection.acknowledgement(action, request, response);
    }
    if ("/api/auth/currency".equals(action)) {
      return AccountCurrencyState.acknowledges(request, response);
    }
    if (DebtMutationPolicy.route(action)) {
      return DebtMutationPolicy.acknowledges(action, request, response);
    }
    if (NetworkBankMovement.route(action)) {
      return NetworkBankMovement.acknowledges(actorId, action, request, response);
    }
    if (ClubProfilePolicy.route(action)) {
      return ClubProfilePolicy.validAck(request, response);
    }
    if (UnionAcknowledgement.route(action)) {
      return UnionAcknowledgement.valid(actorId, action, request, response);
    }
    // Table edits must bump the version by one, and deletes must echo the request version
    // unchanged. For example, edit at 3 expects receipt 3 + 1 = 4, while delete at 3 expects 3.
    if ("/api/game/admin/tables".equals(action)) {
      final JSONObject receipt = response.optJSONObject("receipt");
      final String operation = request.optString("action");
      if (receipt == null || !(response.opt("duplicate") instanceof Boolean)
          || !operation.matches("edit|delete")
          || !TableManagementPolicy.integer(request.opt("version"), 1)
          || !TableManagementPolicy.integer(receipt.opt("version"), 1)
          || receipt.optLong("version") != request.optLong("version")
              + ("edit".equals(operation) ? 1 : 0)) return false;
      // Each field must be a string in the request and the receipt must hold an equal value, so a
      // field missing from the request fails even if the receipt also omits it.
      for (String field : new String[] {"requestId", "action", "mode", "roomId"}) {
        if (!(request.opt(field) instanceof String)
            || !request.opt(field).equals(receipt.opt(field))) return false;
      }
      // The requestId equality above is not enough; it must also pass ClubProfilePolicy.uuid.
      return ClubProfilePolicy.uuid(request.optString("requestId"));
    }
    // Reordering tables must advance the order version exactly once from expectedVersion. For
    // example, expectedVersion 0 requires receipt version 1.
    if ("/api/game/admin/table-order".equals(action)) {
      final JSONObject receipt = response.optJSONObject("orderReceipt");
      if (receipt == null || !(response.opt("duplicate") instanceof Boolean)
          || !TableManagementPolicy.integer(request.opt("expectedVersion"), 0)
          || !TableManagementPolicy.integer(receipt.opt("version"), 1)
          || receipt.optLong("version") != request.optLong("expectedVersion") + 1) return false;
      // All six placement fields must be request strings echoed unchanged, so anchorRoomId and
      // placement are mandatory in the request.
      for (String field : new String[] {
        "requestId", "mode", "section", "roomId", "anchorRoomId", "placement"}) {
        if (!(request.opt(field) instanceof String)
            || !request.opt(field).equals(receipt.opt(field))) return false;
      }
      return ClubProfilePolicy.uuid(request.optString("requestId"));
    }
    if ("/api/game/watch".equals(action) && response.has("tableWatch")) {
      // A watch receipt carries only the request and room ids, never a room snapshot.
      final JSONObject receipt = response.optJSONObject("tableWatch");
      final String requestId = request.optString("requestId");
      final Object roomId = request.opt("roomId");
      // A length of exactly 2 rejects a receipt carrying any key beyond requestId and roomId.
      return receipt != null && receipt.length() == 2
          && !response.has("room") && !response.has("rooms")
          && ClubProfilePolicy.uuid(requestId)
          && requestId.equals(receipt.opt("requestId"))
          && roomId instanceof String && !((String) roomId).isEmpty()
          && roomId.equals(receipt.opt("roomId"));
    }
    // Only card actions with a tableReceipt take this path; without one they fall through to the
    // show check or the generic snapshot rule.
    if ("/api/game/action".equals(action) && response.has("tableReceipt")) {
      return cardStreamReceipt(request, response);
    }

    // A show action must reveal the hand it names. For example, roomId r1 and handNumber 12 need
    // shownHandId r1:12, plus a revealRevision that passes the integer check with bound 1.
    if (action.equals("/api/game/action") && request.optString("type").equals("show")) {
      return SnapshotRules.valid(response)
          && response.optString("shownHandId").equals(
              request.optString("roomId") + ":" + request.optLong("handNumber"))
          && TableManagementPolicy.integer(response.opt("revealRevision"), 1);
    }
    // Structural checks happen here, and the full comparison of request against roleChange and
    // member is delegated to ClubRoleReceipt.accepts.
    if (action.equals("/api/club/members/role")) {
      final JSONObject change = response.optJSONObject("roleChange");
      final JSONObject member = response.optJSONObject("member");
      // isNull is also true for a missing key, so member may be absent, JSON null or an object.
      // Any other value fails, and an object must carry a clubRoleVersion and string role and
      // clubRole.
      return change != null
          && TableManagementPolicy.integer(request.opt("expectedVersion"), 0)
          && TableManagementPolicy.integer(change.opt("expectedVersion"), 0)
          && TableManagementPolicy.integer(change.opt("version"), 1)
          && TableManagementPolicy.integer(change.opt("at"), 1)
          && response.opt("organizationalOnly") instanceof Boolean
          && (response.isNull("member") || member != null)
          && (member == null
              || TableManagementPolicy.integer(member.opt("clubRoleVersion"), 0)
                  && member.opt("role") instanceof String
                  && member.opt("clubRole") instanceof String)
          && ClubRoleReceipt.accepts(actorId, request.optString("targetUserId"),
              request.optString("clubRole"), request.optLong("expectedVersion"),
              request.optString("requestId"), change.optString("id"),
              change.optString("actorId"), change.optString("targetUserId"),
              change.optString("requestId"), change.optString("before"),
              change.optString("after"), change.optLong("expectedVersion"),
              change.optLong("version"), change.optLong("at"),
              response.optBoolean("organizationalOnly"), response.opt("duplicate"),
              member == null ? null : member.optString("id"),
              member == null ? null : member.optString("role"),
              member == null ? null : member.optString("clubRole"),
              member == null ? -1L : member.optLong("clubRoleVersion"));
    }
    // For a temporary create, a returned room must also be marked temporary; a response without a
    // room leaves that decision to GameVariant.acknowledgesCreation, which is told whether a room
    // was present.
    if (action.equals("/api/game/create")) {
      final JSONObject room = response.optJSONObject("room");
      final boolean temporaryCreate =
          Boolean.TRUE.equals(request.opt("temporary"));
      return SnapshotRules.valid(response)
          && (!temporaryCreate || room == null
              || Boolean.TRUE.equals(room.opt("temporary")))
          && GameVariant.acknowledgesCreation(request.optString("variant", null),
              room == null ? null : room.optString("variant", null), room != null,
              response.has("idempotent") ? response.opt("idempotent") : null);
    }
    // The receipt must name this request, the create action and a room id that passes the uuid
    // check. With no table returned, only a duplicate response is accepted.
    if (action.equals("/api/domino/create")) {
      final JSONObject table = response.optJSONObject("table");
      final JSONObject receipt = response.optJSONObject("receipt");
      if (receipt == null
          || !request.optString("requestId").equals(receipt.optString("requestId"))
          || !"create".equals(receipt.optString("action"))
          || !ClubProfilePolicy.uuid(receipt.optString("roomId"))) return false;
      if (table == null) return Boolean.TRUE.equals(response.opt("duplicate"));
      return DominoLobby.valid(table)
          && receipt.optString("roomId").equals(table.optString("id"));
    }
    // The operation name is taken from the path suffix and must equal the receipt's action as a
    // string.
    if (action.matches("/api/domino/(?:edit|delete|join|play|pass|leave|stand|resume|new)")) {
      final JSONObject receipt = response.optJSONObject("receipt");
      final String domino = action.substring("/api/domino/".length());
      if (receipt == null || !(response.opt("duplicate") instanceof Boolean)
          || !domino.equals(receipt.opt("action"))
          || !request.optString("roomId").equals(receipt.opt("roomId"))
          || !request.optString("requestId").equals(receipt.opt("requestId"))
          || !TableManagementPolicy.integer(receipt.opt("version"), 1)) return false;
      // A missing request version reads as 0, which any committed version passes for the non-edit,
      // non-delete operations.
      final long requested = request.optLong("version", 0);
      final long committed = receipt.optLong("version");
      // Delete must commit the same version and edit must commit exactly one more, while other
      // operations only require that the version not go backwards. For example, join at 5 accepts
      // receipt 7, but edit at 5 accepts only 6.
      return "delete".equals(domino)
          ? committed == requested
          : "edit".equals(domino)
              ? committed == requested + 1
              : committed >= requested;
    }
    // A deletion needs a valid snapshot, a deletionReceipt with an archivedAt string, and the list
    // of remaining rooms; the final agreement check is delegated to
    // TableManagementPolicy.deletionConfirmed.
    if (action.equals("/api/game/delete")) {
      if (!SnapshotRules.valid(response)) return false;
      final JSONObject deletionReceipt = response.optJSONObject("deletionReceipt");
      if (deletionReceipt == null
          || !TableManagementPolicy.integer(request.opt("version"), 1)
          || !TableManagementPolicy.integer(deletionReceipt.opt("version"), 1)
          || !(deletionReceipt.opt("archivedAt") instanceof String)) return false;
      final JSONArray rooms = response.optJSONArray("rooms");
      final String[] remainingRoomIds = new String[rooms.length()];
      // Any rooms entry that is not an object rejects the whole response instead of being skipped.
      for (int i = 0; i < remainingRoomIds.length; i++) {
        final JSONObject row = rooms.optJSONObject(i);
        if (row == null) return false;
        remainingRoomIds[i] = row.optString("id");
      }
      final JSONObject room = response.optJSONObject("room");
      // The room id is passed as null when the response holds no room object.
      return TableManagementPolicy.deletionConfirmed(
          request.optString("roomId"), request.optLong("version"),
          request.optString("requestId"), response.optString("deletedRoomId"),
          deletionReceipt.optString("roomId"), deletionReceipt.optLong("version"),
          deletionReceipt.optString("requestId"), deletionReceipt.optString("archivedAt"),
          room == null ? null : room.optString("id"), remainingRoomIds);
    }
    // Passes the raw idempotent value, or null when the key is absent, so SettingsAcknowledgement
    // can tell a missing flag from an explicit false.
    if (action.equals("/api/game/admin/settings")) {
      final JSONObject settings = response.optJSONObject("settings");
      return settings != null
          && SettingsAcknowledgement.accepts(request.opt("percent"), request.opt("turnSeconds"),
              settings.opt("percent"), settings.opt("turnSeconds"),
              response.has("idempotent") ? response.opt("idempotent") : null);
    }
    if (action.startsWith("/api/chess/")) {
      final String operation = action.substring("/api/chess/".length());
      final JSONObject receipt = response.optJSONObject("receipt");
      final JSONObject table = response.optJSONObject("table");
      if (response.has("tableReceipt")
          && (!hasTableReceipt(response) || !"move".equals(operation)
              || response.has("table") || receipt == null
              || !TableManagementPolicy.integer(request.opt("version"), 1)
              || !TableManagementPolicy.integer(receipt.opt("version"), 1)
              || receipt.optLong("version") <= request.optLong("version"))) {
        // A table receipt is accepted only for a move that advances the version
        // and carries no table.
        return false;
      }
      // A private table is requested only by create with temporary true, and a side is requested
      // only by join with a color key present.
      final boolean requestedPrivate =
          operation.equals("create") && Boolean.TRUE.equals(request.opt("temporary"));
      final boolean requestedSide = operation.equals("join") && request.has("color");
      final String color = request.optString("color");
      // Nine chess operations are recognised, and each needs a receipt object.
      if (receipt == null || !operation.matches(
          "create|join|leave|stand|search|move|resign|draw-offer|draw-accept")) return false;
      // Standing up must bump the version by exactly one; for example, request version 8 needs
      // receipt 9.
      if (operation.equals("stand")
          && (!TableManagementPolicy.integer(request.opt("version"), 1)
              || receipt.optLong("version") != request.optLong("version") + 1)) return false;
      // A private create with no table in the response passes only as a duplicate. With a table,
      // that table must be temporary and carry the receipt's room id.
      if (requestedPrivate
          && (table == null ? !Boolean.TRUE.equals(response.opt("duplicate"))
              : !(Boolean.TRUE.equals(table.opt("temporary"))
                  && receipt.optString("roomId").equals(table.optString("id"))))) return false;
      // A requested side must be w or b and be echoed by the receipt. Unless the response is a
      // duplicate, the returned table must also be the receipt's room and report that same color
      // as yourColor.
      if (requestedSide && (!("w".equals(color) || "b".equals(color))
          || !color.equals(receipt.optString("color"))
          || (!Boolean.TRUE.equals(response.opt("duplicate"))
              && (table == null || !receipt.optString("roomId").equals(table.optString("id"))
                  || !color.equals(table.optString("yourColor")))))) {
        return false;
      }
      // Search is matched against sourceRoomId and sourceMatchId, and the receipt must contain
      // sourceMatchId. For other operations, create skips the room comparison, and a matchId is
      // compared only when the request sent one.
      return operation.equals(receipt.optString("action"))
          && request.optString("requestId").equals(receipt.optString("requestId"))
          && ClubProfilePolicy.uuid(receipt.optString("roomId"))
          && (operation.equals("search")
              ? request.optString("roomId").equals(receipt.optString("sourceRoomId"))
                  && receipt.has("sourceMatchId")
                  && Objects.equals(request.opt("matchId"), receipt.opt("sourceMatchId"))
              : (operation.equals("create")
                  || request.optString("roomId").equals(receipt.optString("roomId")))
                  && (!request.has("matchId")
                      || request.optString("matchId").equals(receipt.optString("matchId"))))
          && TableManagementPolicy.integer(receipt.opt("version"), 1);
    }
    if (action.equals("/api/game/agent-wallets?view=principal")) {
      return PrincipalEarningsWalletPolicy.acknowledged(actorId, request, response);
    }
    // The wallets key must exist, but it may be JSON null; otherwise it must pass
    // AgentWalletPanel.validWallets. A clubId is compared only when the request sent one.
    if (action.equals("/api/game/agent-wallets")) {
      final JSONObject receipt = response.optJSONObject("receipt");
      return receipt != null && response.has("wallets")
          && (response.isNull("wallets")
              || AgentWalletPanel.validWallets(response.optJSONObject("wallets")))
          && request.optString("requestId").equals(receipt.optString("requestId"))
          && request.optString("direction").equals(receipt.optString("direction"))
          && (!request.has("clubId")
              || Objects.equals(request.opt("clubId"), receipt.opt("clubId")))
          && TableManagementPolicy.integer(receipt.opt("amount"), 1)
          && originalAmountMatches(request, receipt, 1)
          && TableManagementPolicy.integer(receipt.opt("at"), 1)
          && response.opt("duplicate") instanceof Boolean;
    }
    // Catch-all for every /api/game/ path not matched above: a valid snapshot is the
    // acknowledgement.
    if (action.startsWith("/api/game/")) {
      return SnapshotRules.valid(response);
    }
    if (action.equals("/api/profile/photo")) {
      return profilePhotoAcknowledged(actorId, request, response);
    }
    if (action.equals("/api/union/club-tools/member-policy")) {
      // The exact optimistic version transition proves the policy write.
      final String kind = request.optString("kind");
      // Because && binds tighter than ||, this accepts restrictions with a boolean game, note or
      // alias with string text, or stake-limits with a limits object. Any other kind fails.
      final boolean deliveredOne =
          ("restrictions".equals(kind) && request.opt("game") instanceof Boolean)
          || ("note".equals(kind) || "alias".equals(kind))
              && request.opt("text") instanceof String
          || "stake-limits".equals(kind) && request.optJSONObject("limits") != null;
      return response.opt("duplicate") instanceof Boolean && deliveredOne
          && kind.equals(response.optString("kind"))
          && !request.optString("userId").isEmpty()
          && request.optString("userId").equals(response.optString("userId"))
          && !request.optString("requestId").isEmpty()
          && request.optString("requestId").equals(response.optString("requestId"))
          && TableManagementPolicy.integer(request.opt("expectedVersion"), 0)
          && TableManagementPolicy.integer(response.opt("version"), 1)
          && response.optLong("version") == request.optLong("expectedVersion") + 1;
    }
    // A chat block toggle must echo the actor, the exact boolean state, the club, target and
    // requestId. When a duration was requested it must also match, and the version must step
    // exactly once.
    if (action.equals("/api/union/club-tools/chat")) {
      final JSONObject change = response.optJSONObject("change");
      if (change == null || !(response.opt("duplicate") instanceof Boolean)
          || !actorId.equals(change.optString("actorId"))
          || !(request.opt("blocked") instanceof Boolean)
          || !request.opt("blocked").equals(change.opt("blocked"))
          || !TableManagementPolicy.integer(change.opt("expectedVersion"), 0)
          || !TableManagementPolicy.integer(change.opt("version"), 1)
          || !TableManagementPolicy.integer(change.opt("at"), 1)) return false;
      for (String field : new String[] {"clubId", "targetUserId", "requestId"}) {
        if (request.optString(field).isEmpty()
            || !request.optString(field).equals(change.optString(field))) return false;
      }
      // Durations are accepted only when blocking and only as 1, 7, 30, 60 or 90 days. expiresAt
      // minus at must equal the days in milliseconds; for example, 7 days gives 7 × 86,400,000 =
      // 604,800,000.
      if (request.has("durationDays")) {
        final long requestedDays = request.optLong("durationDays", -1);
        if ((requestedDays != 1 && requestedDays != 7 && requestedDays != 30
                && requestedDays != 60 && requestedDays != 90)
            || !Boolean.TRUE.equals(request.opt("blocked"))
            || !TableManagementPolicy.integer(change.opt("durationDays"), 1)
            || change.optLong("durationDays") != requestedDays
            || !TableManagementPolicy.integer(change.opt("expiresAt"), 1)
            || change.optLong("expiresAt") - change.optLong("at")
                != requestedDays * 24L * 60L * 60L * 1000L) return false;
      } else if (change.has("durationDays") || change.has("expiresAt")) return false;
      // The request's missing expectedVersion reads as -1, and the change must echo the request's
      // expectedVersion and advance one past it.
      return request.optLong("expectedVersion", -1)
          == change.optLong("expectedVersion")
          && change.optLong("version") == change.optLong("expectedVersion") + 1;
    }
    // A union role change must echo the actor, club, target, requestId and role, and must step the
    // version exactly once from the request's expectedVersion.
    if (action.equals("/api/union/club-tools/role")) {
      final JSONObject change = response.optJSONObject("change");
      if (change == null || change.optString("id").isEmpty()
          || !actorId.equals(change.optString("actorId"))
          || !(response.opt("duplicate") instanceof Boolean)
          || !TableManagementPolicy.integer(change.opt("version"), 1)
          || !TableManagementPolicy.integer(request.opt("expectedVersion"), 0)
          || !TableManagementPolicy.integer(change.opt("expectedVersion"), 0)
          || !TableManagementPolicy.integer(change.opt("at"), 1)) return false;
      for (String field : new String[] {"clubId", "targetUserId", "requestId", "role"}) {
        if (request.optString(field).isEmpty()
            || !request.optString(field).equals(change.optString(field))) return false;
      }
      // The receipt's parentSpecified flag must match whether the request named a parent.
      if (!(change.opt("parentSpecified") instanceof Boolean)
          || change.optBoolean("parentSpecified") != request.has("parentId")) return false;
      // When a parent was named, including as JSON null, the receipt's parentId must be the same
      // value.
      return (!request.has("parentId")
              || Objects.equals(request.opt("parentId"), change.opt("parentId")))
          && change.optLong("expectedVersion") == request.optLong("expectedVersion")
          && change.optLong("version") == request.optLong("expectedVersion") + 1;
    }
    // Every program action must echo requestId, clubId and action and return a non-empty id; the
    // remaining checks depend on the action.
    if (action.equals("/api/union/club-tools/program")) {
      final JSONObject program = response.optJSONObject("program");
      if (program == null || program.optString("id").isEmpty()
          || !request.optString("requestId").equals(response.optString("requestId"))
          || !request.optString("clubId").equals(program.optString("clubId"))
          || !request.optString("action").equals(program.optString("action"))) return false;
      final String operation = request.optString("action");
      if (operation.equals("create")) {
        // The request name is trimmed before comparison, so the server is expected to store it
        // without surrounding whitespace.
        return request.optString("name").trim().equals(program.optString("name"))
            && request.optLong("startsAt") == program.optLong("startsAt");
      }
      if (operation.equals("cancel")) {
        return request.optString("tournamentId").equals(program.optString("id"))
            && "cancelled".equals(program.optString("status"));
      }
      if (operation.equals("enroll")) {
        return actorId.equals(program.optString("userId"))
            && request.optString("tournamentId").equals(program.optString("tournamentId"));
      }
      // The remaining actions (subscribe, ticket and voucher) must target the requested user and
      // be issued by the actor. Any other action name reaches the final false.
      if (request.optString("targetUserId").equals(program.optString("userId"))
          && actorId.equals(program.optString("issuerId"))) {
        // A subscription only needs a positive expiry, while ticket and voucher must echo the
        // requested expiresAt exactly.
        if (operation.equals("subscribe")) return program.optLong("expiresAt") > 0;
        if (request.optLong("expiresAt") != program.optLong("expiresAt")) return false;
        if (operation.equals("ticket")) {
          return request.optString("tournamentId").equals(program.optString("tournamentId"));
        }
        if (operation.equals("voucher")) {
          return originalAmountMatches(request, program, 1);
        }
      }
      return false;
    }
    if (action.equals("/api/union/club-tools/exchange")) {
      // A targetUserIds array switches to the multi-recipient path, even when a single
      // targetUserId is also present.
      final JSONArray requestedTargets = request.optJSONArray("targetUserIds");
      if (requestedTargets != null) {
        // A multi-recipient response holds one row per requested peer; the actor
        // must be on the matching side of every row and each peer is consumed once.
        final JSONArray rows = response.optJSONArray("exchanges");
        final String operation = request.optString("action");
        final String requestId = request.optString("requestId");
        final boolean sending = "send".equals(operation);
        final boolean collecting = "collect".equals(operation);
        // Only send, collect and request are allowed here, with 2 to 20 targets and exactly one
        // response row per target.
        if ((!sending && !collecting && !"request".equals(operation))
            || requestId.isEmpty() || !requestId.equals(response.optString("requestId"))
            || !(response.opt("duplicate") instanceof Boolean)
            || rows == null || requestedTargets.length() < 2
            || requestedTargets.length() > 20
            || rows.length() != requestedTargets.length()) return false;
        final Set<String> expectedPeers = new HashSet<>();
        final Set<String> rowIds = new HashSet<>();
        // Empty or repeated target ids reject the request before any row is read, so the peer set
        // holds exactly the requested count.
        for (int index = 0; index < requestedTargets.length(); index++) {
          if (requestedTargets.optString(index).isEmpty()
              || !expectedPeers.add(requestedTargets.optString(index))) return false;
        }
        for (int index = 0; index < rows.length(); index++) {
          final JSONObject row = rows.optJSONObject(index);
          // For send the actor must be the sender and the peer the recipient; otherwise the roles
          // are swapped. Removing the peer from the set rejects any unexpected or repeated peer.
          if (row == null || row.optString("id").isEmpty()
              || !rowIds.add(row.optString("id"))
              || !request.optString("clubId").equals(row.optString("clubId"))
              || !actorId.equals(row.optString(sending ? "senderId" : "recipientId"))
              || !expectedPeers.remove(
                  row.optString(sending ? "recipientId" : "senderId"))
              || !exchangeAmountMatches(request, row)) return false;
          final String status = row.optString("status");
          // Collect rows must be completed collections, send rows completed, and request rows
          // either pending or rejected.
          final boolean satisfied = collecting
              ? collectionMatches(row)
              : sending ? "completed".equals(status)
                  : "pending".equals(status) || "rejected".equals(status);
          if (!satisfied) return false;
        }
        // Every requested peer must have been consumed by some row.
        return expectedPeers.isEmpty();
      }
      // Auto-reject must echo the requestId, and the response flag must be a boolean equal to the
      // request's enabled value; a missing enabled reads as false.
      if (request.optString("action").equals("auto-reject")) {
        return request.optString("requestId").equals(response.optString("requestId"))
            && response.opt("autoReject") instanceof Boolean
            && response.optBoolean("autoReject") == request.optBoolean("enabled");
      }
      final JSONObject exchange = response.optJSONObject("exchange");
      if (exchange == null || exchange.optString("id").isEmpty()
          || !request.optString("requestId").equals(response.optString("requestId"))
          || !request.optString("clubId").equals(exchange.optString("clubId"))) return false;
      final String operation = request.optString("action");
      final String status = exchange.optString("status");
      // A single send must be completed with the actor as sender and the target as recipient. It
      // uses originalAmountMatches directly, so an allAvailable send is not accepted.
      if (operation.equals("send")) return status.equals("completed")
          && actorId.equals(exchange.optString("senderId"))
          && request.optString("targetUserId").equals(exchange.optString("recipientId"))
          && originalAmountMatches(request, exchange, 1);
      // Both collect forms require a completed collection from the target to the actor, but
      // exchangeAmountMatches admits allAvailable only for the plain collect action.
      if (operation.equals("collect") || operation.equals("collect-reserved")) {
        return response.opt("duplicate") instanceof Boolean
            && collectionMatches(exchange)
            && actorId.equals(exchange.optString("recipientId"))
            && request.optString("targetUserId").equals(exchange.optString("senderId"))
            && exchangeAmountMatches(request, exchange);
      }
      if (operation.equals("request")) return (status.equals("pending")
          || status.equals("rejected")) && actorId.equals(exchange.optString("recipientId"))
          && request.optString("targetUserId").equals(exchange.optString("senderId"))
          && exchangeAmountMatches(request, exchange);
      // Approve and reject apply to an existing exchange where the actor is the sender; approve
      // must be completed and reject must be rejected. Any other operation fails.
      return actorId.equals(exchange.optString("senderId"))
          && request.optString("exchangeId").equals(exchange.optString("id"))
          && ((operation.equals("approve") && status.equals("completed"))
              || (operation.equals("reject") && status.equals("rejected")));
    }
    if (action.equals("/api/club/admin/chips")) {
      final JSONObject operation = response.optJSONObject("operation");
      // RechargeDebtPolicy.acknowledges runs before the operation is checked for null and can veto
      // the response on its own.
      if (!RechargeDebtPolicy.acknowledges(request, operation)) return false;
      final String clubId = request.optString("clubId");
      // The operation must have succeeded under this admin for this target. A requestId is
      // compared only if the operation carries one, but a request naming a clubId forces a uuid
      // club, an echoed requestId and an equal clubId.
      return operation != null && "succeeded".equals(operation.optString("status"))
          && actorId.equals(operation.optString("adminId"))
          && request.optString("targetUserId").equals(operation.optString("targetUserId"))
          && originalAmountMatches(request, operation,
              -MAX_SAFE_AMOUNT)
          && !operation.optString("id").isEmpty()
          && (!operation.has("requestId")
              || request.optString("requestId").equals(operation.optString("requestId")))
          && (!request.has("clubId")
              || ClubProfilePolicy.uuid(clubId)
                  && request.optString("requestId").equals(operation.optString("requestId"))
                  && clubId.equals(operation.optString("clubId")));
    }
    // A retry is acknowledged when the same non-empty operation id comes back succeeded under the
    // acting admin.
    if (action.equals("/api/club/operations/retry")) {
      final JSONObject operation = response.optJSONObject("operation");
      return operation != null && operation.optString("status").equals("succeeded")
          && operation.optString("adminId").equals(actorId)
          && !request.optString("id").isEmpty()
          && operation.optString("id").equals(request.optString("id"));
    }
    if (action.equals("/api/club/requests")) {
      final JSONObject clubRequest = response.optJSONObject("request");
      return clubRequest != null && !clubRequest.optString("id").isEmpty()
          && clubRequest.optString("requesterId").equals(actorId)
          && originalAmountMatches(request, clubRequest, 1);
    }
    // A decision is acknowledged by the same request id with a final status of approved or
    // rejected.
    if (action.equals("/api/club/requests/decision")) {
      final JSONObject clubRequest = response.optJSONObject("request");
      return clubRequest != null && clubRequest.optString("id").equals(request.optString("id"))
          && (clubRequest.optString("status").equals("approved")
              || clubRequest.optString("status").equals("rejected"));
    }
    if (action.equals("/api/table-social/message")) {
      final JSONObject message = response.optJSONObject("message");
      // A response with no message object is accepted only as an idempotent replay whose message
      // is missing or JSON null.
      if (message == null) {
        return response.isNull("message") && response.optBoolean("idempotent");
      }
      // The stored text must equal the request text after trimming, and must come from the actor.
      return message.optString("userId").equals(actorId)
          && message.optString("text").equals(request.optString("text").trim())
          && !message.optString("id").isEmpty();
    }
    // Any path not handled above is never acknowledged.
    return false;
  }

  /**
   * A completed collection row must have a uuid id, kind collection, canDecide exactly false and
   * an amount passing the integer check with bound 1.
   */
  private static boolean collectionMatches(JSONObject row) {
    return ClubProfilePolicy.uuid(row.optString("id"))
        && "collection".equals(row.optString("kind"))
        && "completed".equals(row.optString("status"))
        && Boolean.FALSE.equals(row.opt("canDecide"))
        && TableManagementPolicy.integer(row.opt("amount"), 1);
  }

  /**
   * With allAvailable the request states no fixed amount, so no exact comparison is made. Only
   * request and collect may use it, and the row must be flagged the same way and carry an amount
   * of at least the bound 1.
   */
  private static boolean exchangeAmountMatches(JSONObject request, JSONObject row) {
    if (Boolean.TRUE.equals(request.opt("allAvailable"))) {
      return request.optString("action").matches("request|collect")
          && Boolean.TRUE.equals(row.opt("allAvailable"))
          && TableManagementPolicy.integer(row.opt("amount"), 1);
    }
    // Otherwise the usual denomination-aware comparison applies with minimum 1.
    return originalAmountMatches(request, row, 1);
  }
}
