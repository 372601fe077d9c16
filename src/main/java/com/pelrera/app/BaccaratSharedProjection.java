/*
 * Validates the server's Baccará room-list envelope into an immutable projection, and checks
 * outgoing commands and server replies against scenes. read runs the constructor. bootstrap does
 * the same after rejecting wrapped table frames. The constructor checks versions and scope, builds
 * each Room (with its optional spectator preview) and the optional selected table through
 * BaccaratSharedScene.read, and throws IllegalArgumentException at the first mismatch. command
 * builds a request body from a scene, and amountContext confirms a captured scene is still
 * current. definitive and acknowledgement classify responses to such requests as final rejections
 * or as receipts matching the request.
 */
package com.pelrera.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Fail-fast authority for the nullable Baccará projection included in authorized room lists. */
final class BaccaratSharedProjection {
  /**
   * Passed as scope, this requires canManage to be true in the envelope instead of requiring scope
   * to equal the club id.
   */
  static final String MANAGEMENT_SCOPE = "@management";

  final long serverNow;
  final long walletBalance;
  final String clubId;
  final long selectionVersion;
  final List<Room> rooms;
  /**
   * Null when the envelope's room is JSON null; otherwise the selected table, whose id matched
   * selectedRoom when one was given.
   */
  final BaccaratSharedScene table;
  final boolean canCreate;
  final boolean canManage;
  final boolean unlimitedBetSupported;
  /**
   * Both order versions are -1 when tableOrderVersions.baccarat or its lifetime entry is missing
   * or fails TableManagementPolicy.integer.
   */
  final long permanentOrder;
  final long temporaryOrder;
  private BaccaratSharedProjection(JSONObject json, String viewer, String scope,
                                   String selectedRoom) {
    // Checks run in a fixed order (versions, scope, rooms, selected table, flags); the first
    // failure throws, so a partly valid envelope never yields a projection.
    if (json == null || BaccaratSharedScene.integer(json, "baccaratVersion", 1) != 1
        || BaccaratSharedScene.integer(json, "denominationVersion", 2) != 2)
      throw invalid();
    serverNow = BaccaratSharedScene.integer(json, "serverNow", 1);
    walletBalance = BaccaratSharedScene.integer(json, "walletBalance", 0);
    JSONObject sc = json.optJSONObject("scope");
    if (sc == null || !sc.has("clubId")) throw invalid();
    // A JSON null clubId becomes the empty string, which skips the uuid check below; a missing key
    // was already rejected.
    clubId = sc.isNull("clubId") ? "" : sc.optString("clubId");
    // Outside the management scope, scope must equal clubId, so an empty scope matches only a null
    // clubId.
    if (!clubId.isEmpty() && !ClubProfilePolicy.uuid(clubId)
        || (MANAGEMENT_SCOPE.equals(scope) ? !Boolean.TRUE.equals(json.opt("canManage"))
          : !scope.equals(clubId)))
      throw invalid();
    selectionVersion = BaccaratSharedScene.integer(sc, "selectionVersion", 0);
    JSONArray a = json.optJSONArray("rooms");
    // The room list may be empty but holds at most 1000 entries.
    if (a == null || a.length() > 1000) throw invalid();
    ArrayList<Room> r = new ArrayList<>(); HashSet<String> ids = new HashSet<>();
    for (int i = 0; i < a.length(); i++) {
      JSONObject o = a.optJSONObject(i);
      if (o == null) throw invalid();
      Room room = new Room(o, viewer, serverNow);
      // A duplicate room id rejects the whole envelope rather than dropping the later row.
      if (!ids.add(room.id)) throw invalid(); r.add(room);
    }
    rooms = Collections.unmodifiableList(r);
    Object t = json.opt("room");
    // The room key must be present; only an explicit JSON null means no selected table.
    if (t == null) throw invalid();
    if (t == JSONObject.NULL) table = null;
    else {
      if (!(t instanceof JSONObject)) throw invalid();
      table = BaccaratSharedScene.read((JSONObject) t, viewer, serverNow);
      // An empty selectedRoom accepts any table id; otherwise the table must be the selected one.
      if (!ClubProfilePolicy.uuid(table.id)
          || (!selectedRoom.isEmpty() && !selectedRoom.equals(table.id))) throw invalid();
    }
    canCreate = Boolean.TRUE.equals(json.opt("canCreate"));
    canManage = Boolean.TRUE.equals(json.opt("canManage"));
    unlimitedBetSupported = Boolean.TRUE.equals(json.opt("unlimitedBetSupported"));
    JSONObject tableOrders = json.optJSONObject("tableOrderVersions");
    JSONObject baccaratOrders = tableOrders == null ? null : tableOrders.optJSONObject("baccarat");
    permanentOrder = orderVersion(baccaratOrders, "permanent");
    temporaryOrder = orderVersion(baccaratOrders, "temporary");
  }

  private static long orderVersion(JSONObject o, String lifetime) {
    // Example: {"permanent": 4} yields 4 for permanent and -1 for temporary.
    return o != null && TableManagementPolicy.integer(o.opt(lifetime), 0L) ? o.optLong(lifetime) : -1;
  }

  static BaccaratSharedProjection read(JSONObject json, String viewer, String scope,
                                       String selectedRoom) {
    return new BaccaratSharedProjection(json, viewer, scope, selectedRoom);
  }

  /** Rejects wrapped table frames; otherwise validates the envelope and returns it unchanged. */
  static JSONObject bootstrap(JSONObject json, String viewer, String scope, String selectedRoom) {
    // Reading is done only for its exception; the projection is discarded and the caller gets the
    // same object back.
    if (TableFrameDelta.wrapped(json)) throw invalid(); read(json, viewer, scope, selectedRoom);
    return json;
  }

  /**
   * A stand request counts as finally rejected on 400, 403, 404 or 409 with definitive true, no
   * receipt, a non-empty code, uuid request, room and seat ids, and an echoed requestId.
   */
  static boolean definitive(String path, int status, JSONObject req, JSONObject res) {
    if ("/api/baccarat/stand".equals(path) && req != null && res != null
        && !res.has("receipt")
        && (status == 400 || status == 403 || status == 404 || status == 409)
        && Boolean.TRUE.equals(res.opt("definitive"))
        && ClubProfilePolicy.uuid(req.optString("requestId"))
        && req.optString("requestId").equals(res.optString("requestId"))
        && ClubProfilePolicy.uuid(req.optString("roomId"))
        && ClubProfilePolicy.uuid(req.optString("seatOccupancyId"))
        && !res.optString("code").isEmpty()) return true;
    // Create, edit, delete and join need no room or seat ids, only the echoed requestId and a code.
    if (path != null && path.matches("/api/baccarat/(create|edit|delete|join)")) {
      // This branch returns directly, so these four paths never reach the stale-seat rule below.
      return (status == 400 || status == 403 || status == 404 || status == 409)
          && req != null && res != null && Boolean.TRUE.equals(res.opt("definitive"))
          && !res.has("receipt") && ClubProfilePolicy.uuid(req.optString("requestId"))
          && req.optString("requestId").equals(res.optString("requestId"))
          && !res.optString("code").isEmpty();
    }
    // Stale-seat rule for action and stand: a stand that failed the first branch, such as a 409
    // BACCARAT_STALE_SEAT with no definitive field, is still final here, and the requestId echo is
    // compared only when the response carries one.
    if (status != 409 || res == null
        || !"BACCARAT_STALE_SEAT".equals(res.optString("code"))
        || !("/api/baccarat/action".equals(path)
          || "/api/baccarat/stand".equals(path))
        || res.has("receipt")
        || res.has("definitive") && !Boolean.TRUE.equals(res.opt("definitive"))
        || req == null
        || !ClubProfilePolicy.uuid(req.optString("requestId"))
        || !ClubProfilePolicy.uuid(req.optString("roomId"))
        || !ClubProfilePolicy.uuid(req.optString("seatOccupancyId"))
        || (res.has("requestId") && !req.optString("requestId").equals(res.optString("requestId"))))
      return false;
    // The request must also be well formed: a failed integer read counts as not definitive, and
    // roundId must be present and be null or a string of at most 160 characters.
    try {
      BaccaratSharedScene.integer(req, "expectedVersion", 0);
      if (BaccaratSharedScene.integer(req, "denominationVersion", 2) != 2
          || !req.has("roundId")) return false;
      if (!req.isNull("roundId")) {
        if (!(req.opt("roundId") instanceof String)
            || req.optString("roundId").length() > 160) return false;
      }
      return true;
    } catch (RuntimeException ignored) { return false; }
  }

  /** Checks that the response receipt acknowledges exactly this request. */
  static boolean acknowledgement(String path, JSONObject req, JSONObject res) {
    // A null req or path, or any failed integer read, throws inside the try and yields false.
    try {
      if (res == null || BaccaratSharedScene.integer(res, "baccaratVersion", 1) != 1
          || BaccaratSharedScene.integer(res, "denominationVersion", 2) != 2
          || !(res.opt("duplicate") instanceof Boolean)) return false;
      JSONObject receipt = res.optJSONObject("receipt");
      if (receipt == null || !ClubProfilePolicy.uuid(req.optString("requestId"))
          || !req.optString("requestId").equals(receipt.optString("requestId"))
          || !ClubProfilePolicy.uuid(receipt.optString("roomId"))) return false;
      // The action is the last path segment, e.g. /api/baccarat/stand gives stand, and it must
      // equal the receipt's action.
      String action = path.substring(path.lastIndexOf('/') + 1);
      if (!action.equals(receipt.optString("action"))
          || req.has("roomId")
              && !req.optString("roomId").equals(receipt.optString("roomId"))) return false;
      long version = BaccaratSharedScene.integer(receipt, "version", 0);
      BaccaratSharedScene.integer(receipt, "at", 1);
      // With expectedVersion 7: delete needs version 7, stand accepts 7 or more, and every other
      // action needs 8 or more.
      if (req.has("expectedVersion")) {
        long expected = BaccaratSharedScene.integer(req, "expectedVersion", 0);
        if ("delete".equals(action) ? version != expected
            : version < expected || (version == expected && !"stand".equals(action))) return false;
      }
      // A missing or non-false standAfterHand in the request expects Boolean true in the receipt;
      // only an explicit false expects false.
      if ("stand".equals(action) && !Boolean.valueOf(
          !Boolean.FALSE.equals(req.opt("standAfterHand")))
          .equals(receipt.opt("standAfterHand"))) return false;
      // The receipt must carry roundId, either null or a string of at most 160 characters.
      if (!receipt.has("roundId")) return false;
      if (!receipt.isNull("roundId")) {
        if (!(receipt.opt("roundId") instanceof String)
            || receipt.optString("roundId").length() > 160) return false;
      }
      return true;
    } catch (RuntimeException ignored) { return false; }
  }

  /** Builds the request body for an action the given scene allows. */
  static JSONObject command(BaccaratSharedScene s, BaccaratSharedScene.Action action, Long units) {
    // The scene's allows check gates every command, so no body is built for an action it forbids.
    if (s == null || !s.allows(action)) throw invalid();
    try {
      // Version, round and seat occupancy come from the scene, so the server can reject a command
      // built from an outdated view; an empty roundKey is sent as JSON null.
      JSONObject o = new JSONObject().put("denominationVersion", 2).put("roomId", s.id)
          .put("expectedVersion", s.version)
          .put("roundId", s.roundKey.isEmpty() ? JSONObject.NULL : s.roundKey)
          .put("seatOccupancyId", s.players.get(s.yourSeat).occupancyId);
      // LEAVE is the only action sent without a type.
      if (action != BaccaratSharedScene.Action.LEAVE) o.put("type", action.wire);
      if (action == BaccaratSharedScene.Action.OFFER || action == BaccaratSharedScene.Action.COVER) {
        BaccaratSharedScene.Range r = action == BaccaratSharedScene.Action.OFFER
            ? s.limits.bankOffer : s.limits.cover;
        // OFFER takes units from limits.bankOffer and COVER from limits.cover; every other action
        // must be given null units.
        if (units == null || !r.contains(units)) throw invalid(); o.put("units", units); return o;
      }
      if (units != null) throw invalid(); return o;
    } catch (JSONException e) { throw invalid(); }
  }

  /** True when the captured scene and rate still match the current ones and allow the action. */
  static boolean amountContext(BaccaratSharedScene current, BaccaratSharedScene captured,
                               ChipDisplay.Rate currentRate, ChipDisplay.Rate capturedRate,
                               BaccaratSharedScene.Action action) {
    // Any change of rate, room, round or version since capture makes the amount stale; the action
    // is checked against the captured scene.
    return current != null && captured != null && currentRate != null
        && currentRate.equals(capturedRate)
        && current.id.equals(captured.id) && current.roundKey.equals(captured.roundKey)
        && current.version == captured.version && captured.allows(action);
  }

  private static IllegalArgumentException invalid() {
    return new IllegalArgumentException("Invalid authorized Bacar\u00e1 envelope");
  }

  /**
   * One row of the room list, validated on construction so a bad row rejects the whole envelope.
   */
  static final class Room {
    final String id;
    final String name;
    final int seated;
    final int capacity;
    final int seatLimit;
    final long min;
    final long max;
    final boolean canReorder;
    final boolean playerCreated;
    final boolean unlimitedSupported;
    final boolean unlimitedBet;
    final boolean requiresPin;
    final boolean pinUnlocked;
    final boolean canWatchWithoutPin;
    final String lifetime;
    final boolean canEdit;
    final boolean canDelete;
    final String manageBlockedReason;
    final long version;
    final String phase;
    /** Zero means this phase has no authoritative wall-clock deadline. */
    final long entryWindowUntil;
    final BaccaratSharedScene preview;

    Room(JSONObject o, String viewer, long serverNow) {
      id = o.optString("id"); name = o.optString("name"); phase = o.optString("phase");
      // A missing entryWindowUntil reads as zero.
      entryWindowUntil = o.optLong("entryWindowUntil", 0L);
      if (!ClubProfilePolicy.uuid(id) || name.isEmpty() || name.length() > 100
          || !"baccarat".equals(o.optString("game"))) throw invalid();
      version = BaccaratSharedScene.integer(o, "version", 0);
      seated = (int) BaccaratSharedScene.integer(o, "seated", 0);
      capacity = BaccaratSharedScene.capacity(o);
      seatLimit = BaccaratSharedScene.seatLimit(o, capacity);
      // Seated players may not exceed capacity, and the phase must be one of the eight listed
      // names.
      if (seated > capacity || !phase.matches("waiting|countdown|bank-offer|coverage|bank-choice|point-choice|bank-draw|finished"))
        throw invalid();
      min = BaccaratSharedScene.integer(o, "minBetUnits", 1);
      // The max bet is read with min passed as its third argument, where other reads pass 0 or 1.
      max = BaccaratSharedScene.integer(o, "maxBetUnits", min);
      canReorder = Boolean.TRUE.equals(o.opt("canReorder"))
      ; playerCreated = LobbyTableOrder.playerCreated(o, false);
      // Unlimited betting counts as supported whenever the field is a Boolean, true or false.
      unlimitedSupported = o.opt("unlimitedBet") instanceof Boolean;
      unlimitedBet = Boolean.TRUE.equals(o.opt("unlimitedBet"));
      requiresPin = Boolean.TRUE.equals(o.opt("requiresPin"));
      pinUnlocked = Boolean.TRUE.equals(o.opt("pinUnlocked"));
      canWatchWithoutPin = Boolean.TRUE.equals(o.opt("canWatchWithoutPin"));
      lifetime = o.optString("lifetime", "permanent");
      if (!lifetime.matches("permanent|temporary")) throw invalid();
      canEdit = Boolean.TRUE.equals(o.opt("canEdit"));
      canDelete = Boolean.TRUE.equals(o.opt("canDelete"));
      // A null or missing manageBlockedReason becomes the empty string.
      manageBlockedReason = o.isNull("manageBlockedReason") ? "" : o.optString("manageBlockedReason", "");
      preview = preview(o, viewer, serverNow);
      // A preview must agree with its row on id, capacity, seat limit and version. A PIN-locked
      // room that is neither unlocked nor watchable without a PIN must carry no preview.
      if (preview != null && (!id.equals(preview.id) || capacity != preview.capacity
          || seatLimit != preview.seatLimit || version != preview.version
          || requiresPin && !pinUnlocked && !canWatchWithoutPin)) throw invalid();
    }

    private static BaccaratSharedScene preview(JSONObject row, String viewer, long serverNow) {
      // A missing or null preview yields null; any other non-object value is rejected next.
      if (!row.has("preview") || row.isNull("preview")) return null;
      JSONObject preview = row.optJSONObject("preview");
      // A preview must be a spectator view and uses the envelope's clock, not its own.
      if (preview == null || preview.has("serverNow") || !"spectator".equals(preview.optString("mode")))
        throw invalid();
      BaccaratSharedScene scene = BaccaratSharedScene.read(preview, viewer, serverNow);
      // The parsed scene must grant nothing: no seat, no actions, no joining, voice or listening,
      // and no offer or cover limits.
      if (scene.yourSeat >= 0 || !scene.can.isEmpty() || scene.canJoin || scene.canVoice
          || scene.canListen || scene.limits.bankOffer != null || scene.limits.cover != null)
        throw invalid();
      JSONObject can = preview.optJSONObject("can");
      JSONObject voice = preview.optJSONObject("voice");
      // Every entry of the raw can object must be explicitly false, not merely absent from the
      // parsed scene.
      for (Iterator<String> it = can.keys(); it.hasNext();)
        if (!Boolean.FALSE.equals(can.opt(it.next()))) throw invalid();
      // When a voice object exists, enabled, canSpeak and canListen must each be explicitly false.
      if (voice != null) for (String field : new String[]{"enabled", "canSpeak", "canListen"})
        if (!Boolean.FALSE.equals(voice.opt(field))) throw invalid();
      return scene;
    }
  }
}
