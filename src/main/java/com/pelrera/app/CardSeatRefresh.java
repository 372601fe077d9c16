/*
 * Tracks an entry request that the server definitively rejected, so that the client re-reads the
 * table before trying again. Static helpers sort API errors into version or terms rejections (409)
 * and voice-admission rejections (403), each tied to the request id echoed back. Other helpers
 * read a game's version and compare its entry terms. rejected records the rejected version and
 * clears the check, and checked stores the re-read version and whether the terms still match.
 * ready then decides whether the next attempt may go ahead.
 */
package com.pelrera.app;

import java.util.Iterator;
import java.util.Objects;

import org.json.JSONObject;

final class CardSeatRefresh {
    private static final String VERSION_MESSAGE = "La mesa cambió. Revisa el estado actualizado antes de actuar.";
    private static final String TERMS_MESSAGE = "Cambiaron las condiciones de entrada. Actualiza la mesa antes de sentarte.";

    private long rejectedVersion, checkedVersion;
    private boolean termsChanged;
    CardSeatRefresh(long checkedVersion) { this.checkedVersion = checkedVersion; }

    /**
     * Beyond the receipt, the code must be GAME_ENTRY_REJECTED with either one of the two known
     * messages or the reason CARD_ENTRY_TERMS_CHANGED.
     */
    static boolean rejectedVersion(NativeApi.ApiError error, String requestId) {
        return error != null && error.status == 409 && receipt(error, requestId)
                && "GAME_ENTRY_REJECTED".equals(error.data.opt("code"))
                && (VERSION_MESSAGE.equals(error.getMessage())
                || TERMS_MESSAGE.equals(error.getMessage())
                || "CARD_ENTRY_TERMS_CHANGED".equals(error.data.opt("reason")));
    }

    static boolean rejectedVoice(NativeApi.ApiError error, String requestId) {
        return error != null && error.status == 403 && receipt(error, requestId)
                && "VOICE_ADMISSION_REQUIRED".equals(error.data.opt("code"));
    }

    private static boolean receipt(NativeApi.ApiError error, String requestId) {
        // Running this before the callers' error.data.opt calls matters, because short-circuiting
        // here keeps those calls from touching null data.
        return ClubProfilePolicy.uuid(requestId)
                && error.data != null && Boolean.TRUE.equals(error.data.opt("definitive"))
                && requestId.equals(error.data.opt("requestId"));
    }
    static long version(JSONObject state, String gameId) {
        // Returns 0 when the state is missing, belongs to another game or lacks a valid version,
        // and canUse never accepts 0.
        return state != null && gameId.equals(state.opt("id"))
                && TableManagementPolicy.integer(state.opt("version"), 1)
                ? state.optLong("version") : 0;
    }

    static boolean sameTerms(JSONObject left, JSONObject right) {
        if (left == null || right == null) return false;
        String[] fields = {"variant", "gameRulesVersion", "rankingRulesVersion",
                "playerCreated", "automatic", "isPrivate"};
        for (String field : fields) if (!Objects.equals(left.opt(field), right.opt(field))) return false;
        JSONObject leftRules = left.optJSONObject("rules");
        JSONObject rightRules = right.optJSONObject("rules");
        // Equal lengths plus each left key matching its right value compares the whole rules
        // object; missing rules on either side count as different terms.
        if (leftRules == null || rightRules == null || leftRules.length() != rightRules.length()) return false;
        Iterator<String> keys = leftRules.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!Objects.equals(leftRules.opt(key), rightRules.opt(key))) return false;
        }
        return true;
    }

    void rejected(long suppliedVersion) {
        rejectedVersion = suppliedVersion;
        // Clearing the check makes needsRead true until checked is called.
        checkedVersion = 0;
        termsChanged = false;
    }

    boolean needsRead() { return rejectedVersion > 0 && checkedVersion == 0; }
    /**
     * After a rejection at version 7, version 8 is usable and 7 is not.
     */
    boolean canUse(long version) { return version > 0 && version > rejectedVersion; }
    void checked(long version, boolean sameTerms) {
        checkedVersion = version; termsChanged = !sameTerms;
    }
    boolean termsChanged() { return termsChanged; }
    boolean verified(long version) {
        // The current version may move past the checked one, but the terms must not have changed.
        return checkedVersion > 0 && version >= checkedVersion && !termsChanged;
    }
    boolean ready(boolean newGame, long version) {
        // A new game skips version verification but is still blocked by a pending read or changed
        // terms.
        return !needsRead() && !termsChanged && (newGame || verified(version));
    }
}
