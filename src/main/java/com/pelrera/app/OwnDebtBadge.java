/*
 * Shows the caller's positive outstanding debt as a single-line label bound to one club.
 * bindClub() sets the club and raises a revision counter, and refresh() asks a Reader for the
 * balance and drops any response whose revision is out of date. A response is kept only if it is a
 * valid club-scoped balance for the requested club or a valid account-wide balance, and paint()
 * shows it only when it is above zero. The reading and dirty flags merge overlapping refreshes,
 * and close() clears the badge for good.
 */
package com.pelrera.app;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/** Badge showing the caller's outstanding debt for the bound club or account. */
final class OwnDebtBadge {
    /**
     * Allows another balance source in place of the NativeApi call that the first constructor
     * passes in.
     */
    interface Reader {
        void read(String actor, String clubId, NativeApi.Callback callback);
    }

    private final Reader reader;
    private final String actor;
    private final BooleanSupplier current;
    private final TextView value;
    private String club = "";
    private String clubName = "";
    private Long outstanding;
    private long clubRevision;
    private boolean accountWide;
    private boolean reading;
    private boolean dirty;
    private boolean closed;

    OwnDebtBadge(Context context, NativeApi api, String actor, boolean alert,
                 BooleanSupplier current) {
        this(context, api::ownDebtAccountBalance, actor, alert, current);
    }

    OwnDebtBadge(Context context, Reader reader, String actor, boolean alert,
                 BooleanSupplier current) {
        this.reader = reader;
        this.actor = actor;
        this.current = current;
        value = new TextView(context);
        value.setTag("lobby.debt");
        value.setTextColor(alert ? -30827 : -5367751);
        value.setTextSize(12);
        value.setTypeface(null, Typeface.BOLD);
        value.setGravity(Gravity.CENTER_VERTICAL);
        value.setIncludeFontPadding(false);
        value.setSingleLine(true);
        value.setEllipsize(TextUtils.TruncateAt.END);
        // Shrinks the text from 12 sp down to 8 sp in 1 sp steps before ellipsizing it.
        value.setAutoSizeTextTypeUniformWithConfiguration(
                8, 12, 1, TypedValue.COMPLEX_UNIT_SP);
        value.setVisibility(View.INVISIBLE);
    }

    TextView view() { return value; }

    private boolean active() { return !closed && current.getAsBoolean(); }

    /**
     * @return true when the club binding changed.
     */
    boolean bindClub(String candidate) {
        // A value that is not a UUID binds the same as no club, so "" and an invalid id count as
        // one binding.
        String safe = ClubProfilePolicy.uuid(candidate) ? candidate : "";
        if (safe.equals(club)) return false;
        club = safe;
        clubRevision++;
        dirty = false;
        // Resetting reading lets the next refresh start at once; the old callback is dropped by
        // the revision check.
        reading = false;
        // An account-wide amount does not depend on the club, so it survives a switch between
        // clubs but not a switch to no club.
        if (!accountWide || safe.isEmpty()) clearAmount();
        paint();
        return true;
    }

    void refresh() {
        if (!active() || club.isEmpty()) return;
        if (reading) { dirty = true; return; }
        reading = true;
        dirty = false;
        String requestedClub = club;
        long requestRevision = clubRevision;
        reader.read(actor, requestedClub, (body, error) -> {
            // Checked before reading is cleared so that a stale response cannot clear the flag of
            // a newer request.
            if (requestRevision != clubRevision) return;
            reading = false;
            if (!active()) return;
            if (error != null && (error.status == 401 || error.status == 403
                    || error.status == 404)) clearAmount();
            else if (error == null) {
                boolean account = matchesAccount(body);
                if (account || matches(body, requestedClub)) {
                    accountWide = account;
                    // Only a body accepted by matches or matchesAccount reaches here, so the
                    // amount has already been validated.
                    outstanding = body.optLong("outstanding");
                    clubName = account ? "" : body.optString("clubName").trim();
                }
            }
            // Other failures keep the amount already shown for this binding.
            paint();
            if (dirty) { dirty = false; refresh(); }
        });
    }

    /**
     * Requires a non-account scope, the requested UUID as clubId, a non-blank clubName string and
     * a valid amount.
     */
    static boolean matches(JSONObject body, String candidateClub) {
        return body != null && !"account".equals(body.opt("scope"))
                && ClubProfilePolicy.uuid(candidateClub)
                && candidateClub.equals(body.opt("clubId"))
                && body.opt("clubName") instanceof String
                && !body.optString("clubName").trim().isEmpty()
                && validAmount(body);
    }

    /**
     * clubId and clubName must be present as explicit JSON nulls; if they are missing, opt returns
     * Java null and the check fails.
     */
    static boolean matchesAccount(JSONObject body) {
        return body != null && "account".equals(body.opt("scope"))
                && JSONObject.NULL == body.opt("clubId")
                && JSONObject.NULL == body.opt("clubName") && validAmount(body);
    }

    private static boolean validAmount(JSONObject body) {
        if (!TableManagementPolicy.integer(
                body.opt("denominationVersion"), 2L)
                || body.optLong("denominationVersion") != 2L
                || !TableManagementPolicy.integer(
                body.opt("outstanding"), 0L)
                || !(body.opt("outstandingUnits") instanceof String)) return false;
        String units = body.optString("outstandingUnits");
        // Units must be digits without leading zeros, and outstanding is zero exactly when units
        // is "0". Outstanding 0 with units "15" is rejected, and so is outstanding 5 with units
        // "0".
        return units.matches("0|[1-9][0-9]*")
                && body.optLong("outstanding") == 0L == "0".equals(units);
    }

    private void clearAmount() {
        accountWide = false;
        outstanding = null;
        clubName = "";
    }

    void paint() {
        boolean visible = !closed && outstanding != null && outstanding > 0L;
        value.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        String text = visible ? "Deuda · " + ChipDisplay.amount(outstanding.longValue()) : "";
        // Skips setText when the text has not changed.
        if (!text.contentEquals(value.getText())) value.setText(text);
        String description = accountWide ? "Deuda pendiente"
                : "Deuda con " + clubName;
        value.setContentDescription(visible
                ? description + " · " + ChipDisplay.amount(outstanding.longValue()) : null);
    }

    void close() {
        closed = true;
        // The new revision makes any pending response return before it touches the now cleared
        // state.
        clubRevision++;
        dirty = false;
        clearAmount();
        paint();
    }
}
