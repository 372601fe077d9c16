/*
 * Checks union and union-bank mutation responses against the request that produced them. route
 * recognizes the supported paths. valid accepts a success body only when its receipt echoes the
 * actor, the requestId and the path-specific entity state (ids, versions, timestamps, statuses),
 * and returns false at the first mismatch. definitive accepts an error body only when its HTTP
 * status fits the path and the body is flagged definitive for the same requestId with the expected
 * rejection code. The methods are static and share no state, only the path constants and helpers.
 */
package com.pelrera.app;

import org.json.JSONObject;

public final class UnionAcknowledgement {
    /**
     * Paths are compared with equals, so a trailing slash or a query string makes a path
     * unrecognized.
     */
    static final String AFFILIATION = "/api/union/applications/affiliate";
    static final String AFFILIATION_DECISION = "/api/union/applications/affiliate/decision";
    static final String ADMISSION = "/api/union/membership-requests/admission";
    static final String ADMISSION_BATCH = "/api/union/membership-requests/decision-batch";
    static final String DELETE_APPLICATION = "/api/union/applications/delete";

    private UnionAcknowledgement() {
    }

    /**
     * Accepts only the 36-character version-4 UUID layout, in either letter case. Null fails
     * rather than throwing, and so does the empty string optString returns for a missing key.
     */
    private static boolean uuid(String value) {
        return value != null && value.matches(
                "(?i)[0-9a-f]{8}-[0-9a-f]{4}-4[0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}");
    }

    /**
     * Delegates to TableManagementPolicy.integer with the same minimum, so both classes apply one
     * numeric check.
     */
    private static boolean integer(Object value, long minimum) {
        return TableManagementPolicy.integer(value, minimum);
    }

    /**
     * The single settings update and the batch decision share the clubId checks in valid and the
     * 403 handling in definitive.
     */
    private static boolean admission(String path) {
        return ADMISSION.equals(path) || ADMISSION_BATCH.equals(path);
    }

    /**
     * Leave and remove target a membership, while close targets the club; valid tells them apart
     * by path suffix.
     */
    private static boolean lifecycle(String path) {
        return "/api/union/members/leave".equals(path)
                || "/api/union/members/remove".equals(path)
                || "/api/union/clubs/close".equals(path);
    }

    /**
     * String.matches anchors the whole string, so the pattern must match the full path. It covers
     * list or creation, decision and active-club union routes plus the two bank routes. Null
     * passes through the helpers' equals calls and is guarded before matches.
     */
    public static boolean route(String path) {
        return clubApplication(path)
                || AFFILIATION_DECISION.equals(path)
                || admission(path)
                || lifecycle(path)
                || (path != null && path.matches(
                        "/api/union/(applications|applications/decision|membership-requests"
                                + "|membership-requests/decision|active-club)"
                                + "|/api/game/union-bank/(fund|distribute)"));
    }

    /**
     * Direct affiliation and application delete; definitive also treats 403 and 404 as final for
     * these.
     */
    static boolean clubApplication(String path) {
        return AFFILIATION.equals(path) || DELETE_APPLICATION.equals(path);
    }

    public static boolean valid(
            String actorId, String path, JSONObject request, JSONObject body) {
        // Shared preconditions: actorId and requestId must be UUIDs, so the later actorId.equals
        // calls never meet null.
        if (!uuid(actorId) || !route(path) || request == null || body == null
                || !uuid(request.optString("requestId"))) {
            return false;
        }
        // Bank mutations carry a clubBankReceipt instead of a receipt. Its id must be actorId +
        // ":" + requestId, and its kind is grant for fund and distribute for distribute.
        if (path.equals("/api/game/union-bank/fund")
                || path.equals("/api/game/union-bank/distribute")) {
            JSONObject bankReceipt = body.optJSONObject("clubBankReceipt");
            boolean fund = path.endsWith("/fund");
            // bankVersion is checked with minimum 1, while the balances and at are checked with
            // minimum 0. These checks run before optLong reads the same fields below.
            if (bankReceipt == null
                    || !uuid(request.optString("clubId"))
                    || !request.optString("requestId").equals(bankReceipt.optString("requestId"))
                    || !(actorId + ":" + request.optString("requestId"))
                            .equals(bankReceipt.optString("id"))
                    || !(fund ? "grant" : "distribute").equals(bankReceipt.optString("kind"))
                    || !request.optString("clubId").equals(bankReceipt.optString("clubId"))
                    || !uuid(bankReceipt.optString("unionId"))
                    || !uuid(bankReceipt.optString("ownerId"))
                    || !MutationAcknowledgement.originalAmountMatches(
                            request, bankReceipt, 1L)
                    || !integer(bankReceipt.opt("bankVersion"), 1)
                    || !integer(bankReceipt.opt("bankBefore"), 0)
                    || !integer(bankReceipt.opt("bankAfter"), 0)
                    || !integer(bankReceipt.opt("at"), 0)
                    || !(body.opt("duplicate") instanceof Boolean)) {
                return false;
            }
            // Every receipt field must be present, even when its value is null.
            for (String key : new String[] {
                    "id", "requestId", "kind", "clubId", "unionId", "ownerId", "targetUserId",
                    "amount", "bankBefore", "bankAfter", "bankVersion",
                    "walletBefore", "walletAfter", "minted", "at"
            }) {
                if (!bankReceipt.has(key)) {
                    return false;
                }
            }
            long amount = bankReceipt.optLong("amount");
            long bankBefore = bankReceipt.optLong("bankBefore");
            long bankAfter = bankReceipt.optLong("bankAfter");
            // A fund adds new coins to the bank: there is no target or wallet, minted equals
            // amount, and bankAfter = bankBefore + amount, e.g. 100 + 25 = 125. The ceiling is
            // 2^53 − 1, the largest integer a double holds exactly. Comparing bankBefore with the
            // ceiling minus amount keeps the sum under it without an overflowing addition.
            if (fund) {
                return bankReceipt.isNull("targetUserId")
                        && bankReceipt.isNull("walletBefore")
                        && bankReceipt.isNull("walletAfter")
                        && integer(bankReceipt.opt("minted"), 0)
                        && bankReceipt.optLong("minted") == amount
                        && bankBefore <= 9_007_199_254_740_991L - amount
                        && bankAfter == bankBefore + amount;
            }
            // A distribution moves amount from the bank to targetUserId, who must match the
            // request. minted must be 0, and the -1 default also fails a non-numeric value. The
            // bank must cover the amount: 100 − 30 leaves 70, while 20 − 30 is rejected.
            if (!request.optString("targetUserId")
                            .equals(bankReceipt.optString("targetUserId"))
                    || !uuid(bankReceipt.optString("targetUserId"))
                    || !integer(bankReceipt.opt("minted"), 0)
                    || bankReceipt.optLong("minted", -1L) != 0
                    || bankBefore < amount
                    || bankAfter != bankBefore - amount) {
                return false;
            }
            // Wallet balances may both be null only when the recipient is someone other than the
            // actor. One null and one number is rejected.
            if (bankReceipt.isNull("walletBefore") || bankReceipt.isNull("walletAfter")) {
                return bankReceipt.isNull("walletBefore")
                        && bankReceipt.isNull("walletAfter")
                        && !actorId.equals(bankReceipt.optString("targetUserId"));
            }
            // Otherwise the recipient's wallet grows by exactly amount under the same 2^53 − 1
            // ceiling, e.g. walletBefore 10 and amount 30 need walletAfter 40.
            return integer(bankReceipt.opt("walletBefore"), 0)
                    && integer(bankReceipt.opt("walletAfter"), 0)
                    && bankReceipt.optLong("walletBefore")
                            <= 9_007_199_254_740_991L - amount
                    && bankReceipt.optLong("walletAfter")
                            == bankReceipt.optLong("walletBefore") + amount;
        }
        // Every other route returns a generic receipt whose id and targetId are UUIDs, with
        // version and at checked with minimum 1. The body must also mark itself organizationalOnly
        // with an explicit true.
        JSONObject receipt = body.optJSONObject("receipt");
        if (receipt == null
                || !uuid(receipt.optString("id"))
                || !request.optString("requestId").equals(receipt.optString("requestId"))
                || !uuid(receipt.optString("targetId"))
                || !integer(receipt.opt("version"), 1)
                || !integer(receipt.opt("at"), 1)
                || !(body.opt("duplicate") instanceof Boolean)
                || !Boolean.TRUE.equals(body.opt("organizationalOnly"))) {
            return false;
        }
        // Deleting an application is accepted only as the owner's own rejection. The application
        // moves from expectedVersion 1 to version 2 with status rejected, and decidedBy and the
        // receipt actor are both the owner. Receipt at must equal decidedAt, clubId must be
        // present but null in both receipt and application, and the body must hold no club.
        if (DELETE_APPLICATION.equals(path)) {
            JSONObject application = body.optJSONObject("application");
            String applicationId = request.optString("applicationId");
            return application != null
                    && uuid(applicationId)
                    && applicationId.equals(receipt.optString("targetId"))
                    && applicationId.equals(application.optString("id"))
                    && actorId.equals(application.optString("ownerId"))
                    && actorId.equals(application.optString("decidedBy"))
                    && actorId.equals(receipt.optString("actorId"))
                    && "application-delete".equals(receipt.optString("action"))
                    && "rejected".equals(application.optString("status"))
                    && integer(request.opt("expectedVersion"), 1)
                    && request.optLong("expectedVersion") == 1
                    && receipt.optLong("version") == 2
                    && integer(application.opt("version"), 2)
                    && application.optLong("version") == 2
                    && integer(application.opt("decidedAt"), 1)
                    && receipt.optLong("at") == application.optLong("decidedAt")
                    && receipt.has("clubId") && receipt.isNull("clubId")
                    && application.has("clubId") && application.isNull("clubId")
                    && !body.has("club");
        }
        // Affiliation requests to a parent: the AFFILIATION path with an affiliationRequest in the
        // body files one, and the decision path resolves it. Both need the request to point at the
        // application and its owner, and a parentPublicId of six digits without a leading zero.
        if (AFFILIATION_DECISION.equals(path)
                || (AFFILIATION.equals(path) && body.has("affiliationRequest"))) {
            JSONObject affiliationRequest = body.optJSONObject("affiliationRequest");
            JSONObject application = body.optJSONObject("application");
            if (affiliationRequest == null
                    || application == null
                    || !uuid(affiliationRequest.optString("id"))
                    || !uuid(affiliationRequest.optString("parentId"))
                    || !affiliationRequest.optString("parentPublicId").matches("[1-9][0-9]{5}")
                    || !uuid(application.optString("id"))
                    || !affiliationRequest.optString("applicationId")
                            .equals(application.optString("id"))
                    || !affiliationRequest.optString("userId")
                            .equals(application.optString("ownerId"))
                    || !actorId.equals(receipt.optString("actorId"))) {
                return false;
            }
            // Filing: the actor owns the application, and the receipt targets the new affiliation
            // request at version 1, with at equal to createdAt and a null clubId. Any of the three
            // statuses is accepted.
            if (AFFILIATION.equals(path)) {
                return actorId.equals(application.optString("ownerId"))
                        && request.optString("applicationId")
                                .equals(application.optString("id"))
                        && request.optString("parentPublicId")
                                .equals(affiliationRequest.optString("parentPublicId"))
                        && "application-affiliation-request".equals(
                                receipt.optString("action"))
                        && receipt.optLong("version") == 1
                        && receipt.optLong("at") == affiliationRequest.optLong("createdAt")
                        && affiliationRequest.optString("id")
                                .equals(receipt.optString("targetId"))
                        && receipt.has("clubId") && receipt.isNull("clubId")
                        && affiliationRequest.optString("status")
                                .matches("pending|approved|rejected");
            }
            // A decision moves the affiliation request from version 1 to 2, and the receipt action
            // is built from the decision, e.g. approve gives application-affiliation-approve.
            // Because optInt defaults to 0, a missing expectedVersion fails.
            String decision = request.optString("decision");
            if (!decision.matches("approve|reject")
                    || request.optInt("expectedVersion") != 1
                    || !request.optString("affiliationRequestId")
                            .equals(affiliationRequest.optString("id"))
                    || !("application-affiliation-" + decision).equals(receipt.optString("action"))
                    || receipt.optLong("version") != 2
                    || affiliationRequest.optInt("version") != 2
                    || receipt.optLong("at") != affiliationRequest.optLong("decidedAt")) {
                return false;
            }
            // A rejection targets the affiliation request itself and carries no club.
            if ("reject".equals(decision)) {
                return "rejected".equals(affiliationRequest.optString("status"))
                        && affiliationRequest.optString("id").equals(receipt.optString("targetId"))
                        && receipt.has("clubId") && receipt.isNull("clubId");
            }
            // An approval instead targets the application, which becomes approved. It requires the
            // new club, whose id appears in both the receipt and the application.
            JSONObject club = body.optJSONObject("club");
            return "approved".equals(affiliationRequest.optString("status"))
                    && "approved".equals(application.optString("status"))
                    && club != null
                    && application.optString("id").equals(receipt.optString("targetId"))
                    && club.optString("id").equals(receipt.optString("clubId"))
                    && club.optString("id").equals(application.optString("clubId"));
        }
        // Without an affiliationRequest, the AFFILIATION path is an immediate affiliation. The
        // actor's application becomes approved at version 2, and a club owned by the actor carries
        // the receipt's clubId. The affiliation names a non-blank parent whose public id equals
        // the request's, and an activeClub must be returned.
        if (AFFILIATION.equals(path)) {
            JSONObject application = body.optJSONObject("application");
            JSONObject club = body.optJSONObject("club");
            JSONObject affiliation = body.optJSONObject("affiliation");
            String applicationId = request.optString("applicationId");
            String clubId = receipt.optString("clubId");
            return application != null
                    && club != null
                    && affiliation != null
                    && body.optJSONObject("activeClub") != null
                    && uuid(applicationId)
                    && applicationId.equals(receipt.optString("targetId"))
                    && applicationId.equals(application.optString("id"))
                    && actorId.equals(application.optString("ownerId"))
                    && "approved".equals(application.optString("status"))
                    && receipt.optLong("version") == 2
                    && application.optLong("version") == 2
                    && receipt.optLong("at") == application.optLong("decidedAt")
                    && "application-affiliate".equals(receipt.optString("action"))
                    && actorId.equals(receipt.optString("actorId"))
                    && uuid(clubId)
                    && clubId.equals(application.optString("clubId"))
                    && clubId.equals(club.optString("id"))
                    && actorId.equals(club.optString("ownerId"))
                    && uuid(affiliation.optString("parentId"))
                    && !affiliation.optString("parentName").trim().isEmpty()
                    && request.optString("parentPublicId")
                            .matches("[1-9][0-9]{5}")
                    && request.optString("parentPublicId")
                            .equals(affiliation.optString("parentPublicId"));
        }
        // Switching the active club targets the actor, with the receipt one version above
        // expectedVersion. A missing expectedVersion reads as 0, so the receipt must then be
        // version 1.
        if (path.equals("/api/union/active-club")) {
            return actorId.equals(receipt.optString("targetId"))
                    && request.optString("clubId").equals(receipt.optString("clubId"))
                    && receipt.optLong("version") == request.optLong("expectedVersion") + 1
                    && body.optJSONObject("activeClub") != null;
        }
        // Both admission routes need the request's clubId to be a UUID equal to the receipt's.
        if (admission(path)) {
            String clubId = request.optString("clubId");
            if (!uuid(clubId) || !clubId.equals(receipt.optString("clubId"))) {
                return false;
            }
            // The settings update raises the version by one, e.g. expectedVersion 3 needs receipt
            // and settings version 4. updatedAt must equal the receipt time, and the stored
            // autoApprove must equal the requested boolean.
            if (ADMISSION.equals(path)) {
                JSONObject settings = body.optJSONObject("settings");
                return settings != null
                        && clubId.equals(receipt.optString("targetId"))
                        && integer(request.opt("expectedVersion"), 0)
                        && receipt.optLong("version") == request.optLong("expectedVersion") + 1
                        && integer(settings.opt("version"), 1)
                        && settings.optLong("version") == receipt.optLong("version")
                        && integer(settings.opt("updatedAt"), 1)
                        && settings.optLong("updatedAt") == receipt.optLong("at")
                        && request.opt("autoApprove") instanceof Boolean
                        && request.opt("autoApprove").equals(settings.opt("autoApprove"));
            }
            // A batch decision writes a version-1 receipt targeting the club and echoes the
            // decision. count is checked with minimum 1, and expectedPendingRevision must be 64
            // lowercase hex characters.
            JSONObject batch = body.optJSONObject("batch");
            String decision = request.optString("decision");
            return batch != null
                    && clubId.equals(receipt.optString("targetId"))
                    && receipt.optLong("version") == 1
                    && decision.matches("approve|reject")
                    && decision.equals(batch.optString("decision"))
                    && integer(batch.opt("count"), 1)
                    && request.optString("expectedPendingRevision")
                            .matches("[a-f0-9]{64}");
        }
        // Leave and remove target the membership named in the request, and close targets the club
        // itself. The receipt and the returned entity must both sit one version above
        // expectedVersion, e.g. 2 to 3, and an activeClub must be returned.
        if (lifecycle(path)) {
            String clubId = request.optString("clubId");
            boolean member = path.endsWith("/leave") || path.endsWith("/remove");
            String targetId = member ? request.optString("membershipId") : clubId;
            long version = receipt.optLong("version");
            if (!uuid(clubId)
                    || !uuid(targetId)
                    || !clubId.equals(receipt.optString("clubId"))
                    || !targetId.equals(receipt.optString("targetId"))
                    || !integer(request.opt("expectedVersion"), 1)
                    || version != request.optLong("expectedVersion") + 1
                    || body.optJSONObject("activeClub") == null) {
                return false;
            }
            String entityKey = member ? "membership" : "club";
            JSONObject entity = body.optJSONObject(entityKey);
            if (entity == null
                    || !targetId.equals(entity.optString("id"))
                    || !integer(entity.opt("version"), 1)
                    || entity.optLong("version") != version) {
                return false;
            }
            // For a removal, the departing user is the request's targetUserId rather than the
            // actor. actorId is reassigned so the membership's userId is compared with that user.
            if (path.endsWith("/remove")) {
                actorId = request.optString("targetUserId");
            }
            // A finished membership keeps role member and records leftAt at the receipt time.
            if (member) {
                return uuid(actorId)
                        && clubId.equals(entity.optString("clubId"))
                        && actorId.equals(entity.optString("userId"))
                        && "member".equals(entity.optString("role"))
                        && integer(entity.opt("leftAt"), 1)
                        && entity.optLong("leftAt") == receipt.optLong("at");
            }
            // Closing only needs the returned club to report status closed.
            return "closed".equals(entity.optString("status"));
        }
        // The remaining routes create or decide a club application or a membership request, read
        // from request or application in the body. updatedAt is checked with createdAt as its
        // minimum.
        String entityKey = path.contains("membership-requests") ? "request" : "application";
        JSONObject entity = body.optJSONObject(entityKey);
        if (entity == null
                || !receipt.optString("targetId").equals(entity.optString("id"))
                || !integer(entity.opt("version"), 1)
                || !entity.optString("status").matches("pending|approved|rejected")
                || !integer(entity.opt("createdAt"), 1)
                || !integer(entity.opt("updatedAt"), entity.optLong("createdAt"))) {
            return false;
        }
        boolean pending = entity.optString("status").equals("pending");
        // Because || binds tighter than ?:, a pending entity needs only version 1. A decided one
        // needs version 2, a UUID decidedBy, and a decidedAt checked with createdAt as its
        // minimum.
        if (pending
                ? entity.optLong("version") != 1
                : entity.optLong("version") != 2
                        || !uuid(entity.optString("decidedBy"))
                        || !integer(entity.opt("decidedAt"), entity.optLong("createdAt"))) {
            return false;
        }
        // Decision receipts are version 2, stamped at decidedAt. Creation receipts are version 1,
        // stamped at createdAt, even when the entity comes back already decided.
        boolean decision = path.endsWith("/decision");
        if (receipt.optLong("version") != (decision ? 2L : 1L)
                || receipt.optLong("at")
                        != entity.optLong(decision ? "decidedAt" : "createdAt")) {
            return false;
        }
        // An approved application must come with a club that copies its id, owner, name and
        // description.
        if (entityKey.equals("application") && entity.optString("status").equals("approved")) {
            JSONObject club = body.optJSONObject("club");
            if (club == null
                    || !uuid(entity.optString("clubId"))
                    || !entity.optString("clubId").equals(club.optString("id"))
                    || !entity.optString("ownerId").equals(club.optString("ownerId"))
                    || !entity.optString("name").equals(club.optString("name"))
                    || !entity.optString("description").equals(club.optString("description"))) {
                return false;
            }
        }
        // An approved membership request must come with a member membership joined at decidedAt,
        // and && binds before || in this chain. Version 1 must lack leftAt. Version 2, a
        // membership since left, passes only on a duplicate replay with leftAt checked against
        // joinedAt, and any other version fails.
        if (entityKey.equals("request") && entity.optString("status").equals("approved")) {
            JSONObject membership = body.optJSONObject("membership");
            if (membership == null
                    || !uuid(membership.optString("id"))
                    || !entity.optString("clubId").equals(membership.opt("clubId"))
                    || !entity.optString("userId").equals(membership.opt("userId"))
                    || !"member".equals(membership.opt("role"))
                    || !integer(membership.opt("joinedAt"), 1)
                    || membership.optLong("joinedAt") != entity.optLong("decidedAt")
                    || !integer(membership.opt("version"), 1)
                    || membership.optLong("version") == 1 && membership.has("leftAt")
                    || membership.optLong("version") == 2 && (!Boolean.TRUE.equals(
                            body.opt("duplicate"))
                            || !integer(membership.opt("leftAt"), membership.optLong("joinedAt")))
                    || !(membership.optLong("version") == 1
                            || membership.optLong("version") == 2)) {
                return false;
            }
        }
        // Any decision other than approve maps to rejected. The entity must be decided by the
        // actor and store the trimmed reason, and clubId must be null in both or equal.
        if (path.endsWith("/decision")) {
            String idField = entityKey.equals("request")
                    ? "membershipRequestId" : "applicationId";
            String status = request.optString("decision").equals("approve")
                    ? "approved" : "rejected";
            return request.optLong("expectedVersion") == 1
                    && request.optString(idField).equals(receipt.optString("targetId"))
                    && status.equals(entity.optString("status"))
                    && receipt.optLong("version") == request.optLong("expectedVersion") + 1
                    && actorId.equals(entity.optString("decidedBy"))
                    && request.optString("reason").trim().equals(entity.optString("reason"))
                    && sameNullable(receipt, "clubId", entity, "clubId");
        }
        // The request may name the club by its UUID, or by a six-digit public id that the receipt
        // echoes as clubPublicId, e.g. clubId 012345 must equal clubPublicId 012345. Either way,
        // the receipt's clubId must be a UUID equal to the stored request's, and the message is
        // stored trimmed.
        if (entityKey.equals("request")) {
            String clubId = request.optString("clubId");
            String receiptClubId = receipt.optString("clubId");
            boolean routeClub = uuid(receiptClubId)
                    && receiptClubId.equals(entity.opt("clubId"))
                    && (receiptClubId.equals(clubId)
                            || (clubId.matches("[0-9]{6}")
                                    && clubId.equals(receipt.opt("clubPublicId"))));
            return request.opt("clubId") instanceof String && routeClub
                    && actorId.equals(entity.opt("userId"))
                    && request.optString("message").trim().equals(entity.optString("message"));
        }
        // Creating an application: no club exists yet, the actor owns it, and the name and
        // description are stored trimmed.
        return receipt.isNull("clubId")
                && actorId.equals(entity.optString("ownerId"))
                && request.optString("name").trim().equals(entity.optString("name"))
                && request.optString("description").trim()
                        .equals(entity.optString("description"));
    }

    /**
     * Accepts an error as a final rejection only when the status fits the path. 400 and 409 apply
     * to any route, and 403 and 404 to direct affiliation, delete and affiliation decision. 403
     * also applies to lifecycle, admission and membership-request decisions, and 404 to lifecycle
     * and membership-request creation. The body must carry definitive true, echo the UUID
     * requestId, and use the bank or union code chosen by path prefix.
     */
    public static boolean definitive(
            String path, int status, JSONObject request, JSONObject body) {
        boolean lifecycleDenial = (status == 403
                        && (lifecycle(path) || admission(path)
                                || "/api/union/membership-requests/decision".equals(path)))
                || (status == 404
                        && (lifecycle(path) || "/api/union/membership-requests".equals(path)));
        boolean invalid = status == 400 || status == 409
                || ((clubApplication(path) || AFFILIATION_DECISION.equals(path))
                        && (status == 403 || status == 404))
                || lifecycleDenial;
        return route(path) && invalid
                && request != null && body != null
                && uuid(request.optString("requestId"))
                && Boolean.TRUE.equals(body.opt("definitive"))
                && request.optString("requestId").equals(body.optString("requestId"))
                && (path.startsWith("/api/game/")
                                ? "UNION_BANK_MUTATION_REJECTED"
                                : "UNION_MUTATION_REJECTED")
                        .equals(body.optString("code"));
    }

    /**
     * org.json's isNull is true for a missing key as well as for JSON null, so absent and null
     * count as the same. Otherwise the two values are compared as strings.
     */
    private static boolean sameNullable(
            JSONObject left, String leftKey, JSONObject right, String rightKey) {
        return left.isNull(leftKey)
                ? right.isNull(rightKey)
                : left.optString(leftKey).equals(right.optString(rightKey));
    }
}
