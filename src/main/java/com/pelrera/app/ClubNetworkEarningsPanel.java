/*
 * Shows a dialog with the last 14 days of network earnings, where principals can open one day to
 * see its origin clubs. open builds a ClubPanel that holds a status line, retry and back buttons,
 * and two scroll views: the day list and the per-day detail. refresh asks the Reader for the
 * selected day, where an empty day means the list, and binds the reply with bindDays or bindClubs.
 * The reading and dirty flags fold overlapping refreshes into one follow-up request. listKey and
 * detailKey skip re-rendering an unchanged payload. Dismissing the panel clears all of this state,
 * so the next open starts fresh.
 */
package com.pelrera.app;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.HashSet;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class ClubNetworkEarningsPanel {
    /**
     * The day list must hold exactly this many rows to be accepted.
     */
    private static final int DAYS = 14;
    private static final String TAG = "club.network.earnings";
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd/MM/uuuu", Locale.ROOT);
    /**
     * Upper bound accepted by exactAmount for a decimal amount.
     */
    private static final BigDecimal CHIP_LIMIT = BigDecimal.valueOf(9007199254740991L);

    /**
     * An empty day asks for the day list, and an ISO date asks for that day's origin clubs.
     */
    interface Reader { void read(String day, NativeApi.Callback done); }

    private final Activity activity;
    private final boolean dark, viewingClub;
    private final Reader reader;
    private final BooleanSupplier active;
    /**
     * reading marks a request in flight, and dirty records that another refresh was asked for
     * meanwhile.
     */
    private boolean principal, reading, dirty;
    /**
     * An empty day means the list view is shown; the keys identify what each view last rendered.
     */
    private String day = "", listKey = "", detailKey = "";
    private ClubPanel panel;
    private Button back, retry;
    private TextView status;
    private LinearLayout days, clubs;
    private ScrollView list, detail;

    ClubNetworkEarningsPanel(Activity activity, boolean dark, boolean viewingClub,
            Reader reader, BooleanSupplier active) {
        this.activity = activity; this.dark = dark; this.viewingClub = viewingClub;
        this.reader = reader; this.active = active;
    }

    /** Opens the daily earnings list; principals can drill into the origin clubs of a day. */
    void open(View owner, boolean principalOnly) {
        // Only one panel can be open at a time, and nothing opens while the owner is inactive.
        if (panel != null || !active.getAsBoolean()) return;
        principal = principalOnly;
        ClubPanel created = new ClubPanel(activity, owner,
                principal ? "Ganancias de la Unión"
                        : viewingClub ? "Ganancias del club" : "Ganancias de tu club",
                "Días de Nueva York", dark, "club.network.earnings.panel",
                "club.network.earnings.close", true);
        panel = created;
        ClubPanel.Palette colors = created.colors();
        back = colors.button("Volver a los días", null, false, false);
        back.setTag("club.network.earnings.back");
        back.setOnClickListener(view -> showDay(""));
        back.setVisibility(View.GONE);
        created.body().addView(back);
        status = colors.text("", 13, colors.muted, false);
        status.setTag("club.network.earnings.status");
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        created.body().addView(status);
        retry = colors.button("Reintentar", null, false, false);
        retry.setTag("club.network.earnings.retry");
        retry.setVisibility(View.GONE);
        retry.setOnClickListener(view -> refresh());
        created.body().addView(retry);
        days = column();
        clubs = column();
        list = addScroll(created, days, ".days");
        detail = addScroll(created, clubs, ".detail");
        detail.setVisibility(View.GONE);
        // While a day is shown, Back is consumed on both key-down and key-up but acts only on
        // key-up, returning to the list.
        created.setOnKeyListener((dialog, key, event) -> {
            if (key != KeyEvent.KEYCODE_BACK || day.isEmpty()) return false;
            if (event.getAction() == KeyEvent.ACTION_UP) showDay("");
            return true;
        });
        created.setOnDismissListener(dialog -> {
            // A late dismiss from an earlier panel must not wipe the state of the current one.
            if (panel != created) return;
            panel = null; day = ""; listKey = detailKey = ""; reading = dirty = false;
            days = clubs = null; list = detail = null; retry = back = null; status = null;
        });
        created.show();
        refresh();
    }

    /**
     * Closes the panel when the access it was opened with is lost: union access for principals,
     * club access otherwise.
     */
    void validateAccess(boolean union, boolean club) {
        if (panel != null && (principal ? !union : !club)) close();
    }

    void refresh() {
        ClubPanel owner = panel;
        if (owner == null || !active.getAsBoolean()) return;
        // A refresh during a request only sets dirty; the callback then starts one follow-up
        // request.
        if (reading) { dirty = true; return; }
        reading = true; dirty = false;
        String selectedDay = day;
        // The loading text appears only when the view has nothing rendered yet, so old content
        // stays visible while it reloads.
        String retained = selectedDay.isEmpty() ? listKey : detailKey;
        setStatus(retained.isEmpty() ? "Cargando ganancias…" : "", false);
        reader.read(selectedDay, (response, error) -> {
            // Replies that arrive after the panel was dismissed or replaced are dropped.
            if (panel != owner) return;
            reading = false;
            if (!active.getAsBoolean()) return;
            // An authorization failure (401 or 403) closes the panel instead of offering a retry.
            if (error != null && (error.status == 401 || error.status == 403)) {
                close();
                return;
            }
            boolean rendered = false;
            // If the user switched days while waiting, the reply is not bound; the check below
            // requests the new day instead.
            if (selectedDay.equals(day)) {
                rendered = error == null && (selectedDay.isEmpty()
                        ? bindDays(response) : bindClubs(response, selectedDay));
                setStatus(rendered ? "" : "No se pudieron consultar las ganancias.", !rendered);
            }
            if (dirty || !selectedDay.equals(day)) refresh();
        });
    }

    void close() { if (panel != null) panel.dismiss(); }

    private void showDay(String selectedDay) {
        // Only principals can drill into a day, and selecting the day already shown does nothing.
        if (!active.getAsBoolean() || !principal || selectedDay.equals(day)) return;
        day = selectedDay;
        boolean collection = selectedDay.isEmpty();
        list.setVisibility(collection ? View.VISIBLE : View.GONE);
        detail.setVisibility(collection ? View.GONE : View.VISIBLE);
        back.setVisibility(collection ? View.GONE : View.VISIBLE);
        if (!collection) {
            // Clears the previous day's clubs and resets detailKey, so the next reply always
            // renders.
            detailKey = ""; clubs.removeAllViews(); detail.scrollTo(0, 0);
        }
        refresh();
    }

    private boolean bindDays(JSONObject response) {
        JSONArray rows = response == null ? null : response.optJSONArray("days");
        // The reply must list 14 days, report canBreakdown equal to principal, use the New York
        // time zone and, when viewing a club, be marked viewingClub and readOnly.
        if (rows == null || rows.length() != DAYS
                || !Boolean.valueOf(principal).equals(response.opt("canBreakdown"))
                || !"America/New_York".equals(response.optString("timeZone"))
                || (viewingClub && (!Boolean.TRUE.equals(response.opt("viewingClub"))
                        || !Boolean.TRUE.equals(response.opt("readOnly"))))) return false;
        // The key joins the raw payload with the current display rate, so a rate change forces a
        // re-render even when the data is unchanged.
        String key = renderKey(rows);
        if (key.equals(listKey)) return true;
        ClubPanel.Palette colors = panel.colors();
        LinearLayout next = column();
        LocalDate expected = null;
        for (int offset = 0; offset < rows.length(); offset++) {
            JSONObject row = rows.optJSONObject(offset);
            LocalDate current = validDate(row);
            // Days must run backwards one at a time from the first row; a gap or repeated date
            // rejects the whole list.
            if (current == null || (expected != null && !current.equals(expected))) return false;
            expected = current.minusDays(1);
            // The first row is labelled as today and the second as yesterday.
            String title = (offset == 0 ? "Hoy · " : offset == 1 ? "Ayer · " : "")
                    + DATE.format(current) + "\n" + amountLine(row);
            View item;
            if (principal) {
                RaisedButton button = colors.button(title, "trophy", true, false);
                item = button;
                String selected = current.toString();
                button.setOnClickListener(view -> showDay(selected));
                button.setContentDescription(title.replace('\n', ',') + ", ver clubes de origen");
            } else item = tile(colors, title);
            addEntry(next, item, "club.network.earnings.day." + current);
        }
        NativeRows.patch(days, next, !ValueAnimator.areAnimatorsEnabled());
        listKey = key;
        return true;
    }

    private boolean bindClubs(JSONObject response, String selectedDay) {
        LocalDate date = validDate(response);
        JSONArray sources = response == null ? null : response.optJSONArray("clubs");
        // The detail must be for the day that was requested, and the clubs array may be empty.
        if (date == null || !selectedDay.equals(date.toString()) || sources == null) return false;
        String key = renderKey(response);
        if (key.equals(detailKey)) return true;
        ClubPanel.Palette colors = panel.colors();
        LinearLayout next = column();
        // Cannot be null here, because validDate has already checked the total.
        BigDecimal total = reportedAmount(response, "total");
        addEntry(next, colors.text(DATE.format(date) + "\n" + amountLine(response), 16,
                colors.ink, true), "club.network.earnings.detail.total");
        if (sources.length() == 0) addEntry(next, tile(colors, "Sin ganancias registradas."),
                "club.network.earnings.detail.empty");
        else addEntry(next, colors.text("Clubes de origen", 13, colors.muted, true),
                "club.network.earnings.detail.heading");

        BigDecimal remaining = total;
        HashSet<String> identifiers = new HashSet<>();
        for (int offset = 0; offset < sources.length(); offset++) {
            JSONObject source = sources.optJSONObject(offset);
            BigDecimal amount = reportedAmount(source, "amount");
            // Each source needs a positive amount, a clubId key (which may be null) and a String
            // name.
            if (amount == null || amount.signum() <= 0 || !source.has("clubId") || !(source.opt("name") instanceof String))
                return false;
            // A null clubId becomes "unknown", so at most one source without a club can pass the
            // duplicate check.
            String clubId = source.isNull("clubId") ? "unknown" : source.optString("clubId");
            String name = source.optString("name");
            if ((!source.isNull("clubId") && !ClubProfilePolicy.uuid(clubId))
                    || name.trim().isEmpty()
                    || amount.compareTo(remaining) > 0
                    || !identifiers.add(clubId)) return false;
            remaining = remaining.subtract(amount);
            addEntry(next, tile(colors, name + "\n" + ChipDisplay.amount(amount)),
                    "club.network.earnings.origin." + clubId);
        }
        // Source details must reconcile exactly with the daily total before
        // they replace a previously valid drilldown.
        if (remaining.signum() != 0) return false;
        NativeRows.patch(clubs, next, !ValueAnimator.areAnimatorsEnabled());
        detailKey = key;
        return true;
    }

    /**
     * Returns null unless the row has a readable total, a pending or posted status and a real
     * calendar day in yyyy-MM-dd form; LocalDate.parse rejects impossible months or days.
     */
    private LocalDate validDate(JSONObject row) {
        BigDecimal total = reportedAmount(row, "total");
        if (total == null || !row.optString("status").matches("pending|posted")) return null;
        String value = row.optString("day");
        if (!value.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) return null;
        try { return LocalDate.parse(value); } catch (DateTimeParseException ignored) { return null; }
    }

    /**
     * Assumes the row has already passed validDate, so the total is not null.
     */
    private String amountLine(JSONObject row) {
        return ("pending".equals(row.optString("status")) ? "Pendiente" : "Abonado")
                + " · " + ChipDisplay.amount(reportedAmount(row, "total"));
    }

    /** Reads a whole-chip field together with its optional `Exact` decimal
     *  counterpart; without the counterpart the whole-chip value is used. */
    private static BigDecimal reportedAmount(JSONObject row, String field) {
        return row == null ? null : exactAmount(row.opt(field), row.opt(field + "Exact"));
    }

    /**
     * amount must pass the integer check with 0. exact may be missing (null), or a string with at
     * most 16 integer digits and 8 decimals. A present JSON null is not a String and is rejected.
     * For example, amount 12 with "12.5" gives 12.5, with "11.9" gives null, and with no exact
     * value gives 12.
     */
    static BigDecimal exactAmount(Object amount, Object exact) {
        if (!TableManagementPolicy.integer(amount, 0L)) return null;
        BigDecimal whole = BigDecimal.valueOf(((Number)amount).longValue());
        if (exact == null) return whole;
        if (!(exact instanceof String) || !((String) exact).matches("(?:0|[1-9][0-9]{0,15})(?:\\.[0-9]{1,8})?"))
            return null;
        BigDecimal value = new BigDecimal((String) exact);
        // The exact value may not fall below the whole-chip amount.
        return value.compareTo(whole) >= 0 && value.compareTo(CHIP_LIMIT) <= 0
                ? value : null;
    }

    /**
     * Relies on the payload's toString, so any change in the reply text counts as new content.
     */
    private static String renderKey(Object payload) {
        ChipDisplay.Rate rate = ChipDisplay.currentRate();
        return String.valueOf(payload) + '|' + rate.code + ':' + rate.numerator + ':'
                + rate.denominator;
    }

    private TextView tile(ClubPanel.Palette colors, String text) {
        TextView view = colors.text(text, 14, colors.ink, false);
        view.setPadding(colors.dp(10), colors.dp(8), colors.dp(10), colors.dp(8));
        view.setBackground(colors.tile(false, false));
        return view;
    }

    private void addEntry(LinearLayout target, View item, String tag) {
        item.setTag(tag);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = panel.colors().dp(5);
        target.addView(item, params);
    }

    /**
     * Hides the status line when the text is empty, and shows retry only for failures that can be
     * retried.
     */
    private void setStatus(String text, boolean retryable) {
        status.setText(text);
        status.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
        retry.setVisibility(retryable ? View.VISIBLE : View.GONE);
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private ScrollView addScroll(ClubPanel owner, LinearLayout child, String suffix) {
        ScrollView scroll = new ScrollView(activity);
        scroll.setTag(TAG + suffix);
        scroll.addView(child, new FrameLayout.LayoutParams(-1, -2));
        // A zero height with weight 1 lets each scroll view fill the space left below the buttons
        // and status line.
        owner.body().addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
        return scroll;
    }
}
