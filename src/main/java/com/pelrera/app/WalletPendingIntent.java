/*
 * Validates a pending wallet request read from JSON and keeps its route, request id and optional
 * club id, returning null when any check fails.
 */
package com.pelrera.app;

import org.json.JSONObject;

final class WalletPendingIntent {
    final String route, requestId, clubId; final boolean principal;
    /**
     * principal is true only for the route carrying view=principal.
     */
    private WalletPendingIntent(String route, String requestId, String clubId) { this.route = route; this.requestId = requestId; this.clubId = clubId; this.principal = "/api/game/agent-wallets?view=principal".equals(route); }
    static WalletPendingIntent read(String expectedUser, JSONObject intent) {
        // The intent must name expectedUser, which must itself pass ClubProfilePolicy.uuid, and
        // must use one of the two wallet routes exactly.
        if (!ClubProfilePolicy.uuid(expectedUser) || intent == null || !expectedUser.equals(intent.optString("userId"))) return null; String route = intent.optString("route"); if (!"/api/game/agent-wallets".equals(route) && !"/api/game/agent-wallets?view=principal".equals(route)) return null; JSONObject payload = intent.optJSONObject("payload");
        // direction must be exactly to-play or to-transfer, since matches tests the whole string.
        if (payload == null || !ClubProfilePolicy.uuid(payload.optString("requestId")) || !payload.optString("direction").matches("to-play|to-transfer")) return null;
        // A present clubId must pass the UUID check, while an absent one stays null.
        String clubId = payload.has("clubId") ? payload.optString("clubId") : null; if (clubId != null && !ClubProfilePolicy.uuid(clubId)) return null;
        // The principal route also needs PrincipalEarningsWalletPolicy.intent to accept the
        // payload.
        if ("/api/game/agent-wallets?view=principal".equals(route) && !PrincipalEarningsWalletPolicy.intent(payload)) return null;
        return new WalletPendingIntent(route, payload.optString("requestId"), clubId);
    }
}
