/*
 * Decides whether a role-change answer confirms the change the client asked for. It compares the
 * request with the change record, and then with the returned member record when there is one.
 */
package com.pelrera.app;

/**
 * Receipt check for a club member role change (/api/club/members/role).
 */
final class ClubRoleReceipt {
    private ClubRoleReceipt() {
    }

    /**
     * The change must echo actor, target, requested role and UUID requestId, start from the
     * expected version and land one past it: expectedVersion 3 needs version 4. A returned member
     * (memberId non-null) must be the target holding the new role at that version, or be past it
     * on a duplicate.
     */
    static boolean accepts(String actor, String targetUserId, String clubRole,
                           long expectedVersion, String requestId, String changeId,
                           String changeActorId, String changeTargetUserId,
                           String changeRequestId, String before, String after,
                           long changeExpectedVersion, long version, long at,
                           boolean organizationalOnly, Object duplicate, String memberId,
                           String memberRole, String memberClubRole,
                           long memberClubRoleVersion) {
        // actor, targetUserId, clubRole and changeId must be non-null, since methods are called on
        // them. duplicate must be an actual Boolean, not merely present.
        if (changeId.isEmpty() || !(duplicate instanceof Boolean)
                || !ClubProfilePolicy.uuid(requestId) || !requestId.equals(changeRequestId)
                || !actor.equals(changeActorId) || !targetUserId.equals(changeTargetUserId)
                || clubRole.isEmpty() || !clubRole.equals(after)
                || changeExpectedVersion != expectedVersion
                || version != expectedVersion + 1) return false;
        // With memberId null, the change record alone decides. For example, at version 4 a member
        // at roleVersion 4 with the new role passes. Roleversion 6 with any role passes only when
        // duplicate is true.
        return memberId == null
                || targetUserId.equals(memberId)
                        && (memberClubRoleVersion == version && clubRole.equals(memberClubRole)
                                || Boolean.TRUE.equals(duplicate) && memberClubRoleVersion > version);
    }
}
