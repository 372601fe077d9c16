/*
 * Validates server JSON about daily earnings and turns it into Android views: a checked page of
 * the earnings history, a one-line "today" summary, and per-day cards for credited and pending
 * amounts. checkedPage and clubScope act as gates, returning null or false when paging or scope
 * fields do not match what the caller asked for. paint then rebuilds the history list off-screen
 * and hands it to NativeRows.patch. Every displayed time uses one formatter fixed to the
 * America/New_York zone, and available() only accepts schedules that settle at hour 0 there, which
 * matches the midnight label in pendingText.
 */
package com.pelrera.app;

import android.animation.ValueAnimator;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class DailyEarningsView {
    static final int PAGE_SIZE = 25;
    /**
     * Shared by the today summary and every history card, so all settlement times render in New
     * York local time regardless of the device zone.
     */
    private static final DateTimeFormatter SETTLED = DateTimeFormatter.ofPattern(
        "dd/MM/uuuu '·' HH:mm", Locale.ROOT).withZone(ZoneId.of("America/New_York"));
    private DailyEarningsView() {}
    /**
     * Returns the earnings array only when offset and limit echo the request and the array has
     * exactly the size the total implies, otherwise null.
     */
    static JSONArray checkedPage(JSONObject summary, int expectedOffset) {
        if (summary == null || !TableManagementPolicy.integer(summary.opt("earningsTotal"), 0L) ||
                !TableManagementPolicy.integer(summary.opt("offset"), 0L)
                || summary.optLong("offset") != expectedOffset
                || !TableManagementPolicy.integer(summary.opt("limit"), 1L)
                || summary.optInt("limit") != PAGE_SIZE) return null;
        JSONArray earnings = summary.optJSONArray("earnings");
        // Rows still owed past this offset, clamped at zero. With earningsTotal 60 and offset 50
        // the page must hold min(25, 10) = 10 entries; with offset 75 it is max(0, -15) = 0, so
        // only an empty array passes.
        long expected = Math.max(0L, summary.optLong("earningsTotal") - expectedOffset);
        return earnings != null && earnings.length() == Math.min((long) PAGE_SIZE, expected)
            ? earnings : null;
    }
    /**
     * Only a dailyEarnings schedule in America/New_York with settlementHour exactly 0 counts as
     * available; a missing summary or schedule gives false.
     */
    static boolean available(JSONObject summary) {
        JSONObject schedule = summary == null ? null : summary.optJSONObject("dailyEarnings");
        return schedule != null && "America/New_York".equals(schedule.optString("timeZone"))
            && TableManagementPolicy.integer(schedule.opt("settlementHour"), 0L)
            && schedule.optInt("settlementHour") == 0;
    }
    static boolean clubScope(JSONObject earnings, String clubId,
                               String beneficiaryId, boolean expectClub) {
        // Both the top-level clubId and the scope's clubId must equal the requested club, and the
        // scope must carry a beneficiaryId key, even if it is null.
        if (earnings == null || !ClubProfilePolicy.uuid(clubId) ||
                !clubId.equals(earnings.optString("clubId"))) return false;
        JSONObject scope = earnings.optJSONObject("earningsScope");
        if (scope == null || !clubId.equals(scope.optString("clubId")) ||
                !scope.has("beneficiaryId")) return false;
        // A club-wide view requires beneficiaryId to be JSON null; a beneficiary view requires it
        // to equal the given id.
        if (expectClub) return scope.isNull("beneficiaryId");
        return ClubProfilePolicy.uuid(beneficiaryId) &&
            beneficiaryId.equals(scope.optString("beneficiaryId"));
    }
    static String pendingText(Object pending) {
        // The Number cast only runs after the integer check has passed; anything else yields null
        // rather than a label.
        return TableManagementPolicy.integer(pending, 0L)
            ? "Hoy +" + ChipDisplay.amount(((Number) pending).longValue())
            + " · 12:00 a. m." : null;
    }
    static void paintToday(TextView view, JSONObject earnings) {
        if (earnings == null || !earnings.optString("day").matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")
                || !TableManagementPolicy.integer(earnings.opt("amount"), 0L)
                || !TableManagementPolicy.integer(earnings.opt("pendingAmount"), 0L)
                || !TableManagementPolicy.integer(earnings.opt("creditedAmount"), 0L)
                || !TableManagementPolicy.integer(earnings.opt("scheduledAt"), 1L)) {
            clearToday(view);
            return;
        }
        long total = earnings.optLong("amount");
        long pending = earnings.optLong("pendingAmount");
        long credited = earnings.optLong("creditedAmount");
        // The three amounts must agree. For amount 500 and pendingAmount 200, creditedAmount must
        // be exactly 300; a pending value above the total or any other credited value hides the
        // view.
        if (pending > total || credited != total - pending) {
            clearToday(view);
            return;
        }
        view.setText("Ganancias de hoy · " + ChipDisplay.amount(total)
            + "\nPendiente de hoy · " + ChipDisplay.amount(pending)
            + " · Abonado · " + ChipDisplay.amount(credited)
            + "\nPróximo reparto: " + SETTLED.format(Instant.ofEpochMilli(
                earnings.optLong("scheduledAt"))) + " (Nueva York)");
        view.setVisibility(View.VISIBLE);
    }
    private static void clearToday(TextView view) {
        view.setText("");
        view.setVisibility(View.GONE);
    }
    /**
     * A missing or non-positive time, which optLong reports as 0, shows a fallback label instead
     * of the epoch date.
     */
    private static String payoutDate(long millis) {
        return millis > 0L ? SETTLED.format(Instant.ofEpochMilli(millis))
            + " (Nueva York)" : "Fecha no disponible";
    }
    static void paint(LinearLayout surface, JSONArray earnings, String beneficiaryId) {
        // Rows are built in a detached layout so the visible surface is only touched once, through
        // NativeRows.patch.
        LinearLayout staged = new LinearLayout(surface.getContext());
        staged.setOrientation(LinearLayout.VERTICAL);
        HashSet<String> accepted = new HashSet<>();
        for (int index = 0; earnings != null && index < earnings.length(); index++) {
            JSONObject entry = earnings.optJSONObject(index);
            if (entry == null) continue;
            String day = entry.optString("day");
            String id = entry.optString("id");
            if (!day.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}") ||
                    !id.equals("earnings:" + day) ||
                    !TableManagementPolicy.integer(entry.opt("pendingAmount"), 0L) ||
                    !TableManagementPolicy.integer(entry.opt("creditedAmount"), 0L) ||
                    !accepted.add(id)) continue;
            long pending = entry.optLong("pendingAmount");
            long credited = entry.optLong("creditedAmount");
            long payoutAt = entry.optLong("creditedAt");
            // Days with nothing credited and nothing pending get no row.
            if (pending == 0L && credited == 0L) continue;
            LinearLayout row = new LinearLayout(surface.getContext());
            row.setOrientation(LinearLayout.VERTICAL);
            // The row is tagged with its id, and the credited and pending cards take the suffixes
            // ".credited" and ".pending". Credited cards are dated by creditedAt, pending cards by
            // scheduledAt.
            row.setTag(id);
            if (credited > 0L) row.addView(ClubExchangeCard.earnings(surface.getContext(), id + ".credited",
                payoutDate(payoutAt), beneficiaryId, credited, true, day),
                new LinearLayout.LayoutParams(-1, -2));
            if (pending > 0L) row.addView(ClubExchangeCard.earnings(surface.getContext(), id + ".pending",
                    payoutDate(entry.optLong("scheduledAt")), beneficiaryId,
                    pending, false, day),
                new LinearLayout.LayoutParams(-1, -2));
            staged.addView(row, new LinearLayout.LayoutParams(-1, -2));
        }
        NativeRows.patch(surface, staged,
            !ValueAnimator.areAnimatorsEnabled());
        // Visibility follows the surface's child count after the patch, so an empty result hides
        // the whole section.
        surface.setVisibility(surface.getChildCount() == 0 ? View.GONE : View.VISIBLE);
    }
}
