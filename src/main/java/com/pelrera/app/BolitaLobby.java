/*
 * Shows the Florida midday and evening bolita draw in a scrollable Android panel: period buttons,
 * a betting-close countdown, the latest result digits and a status line, with a club-play section
 * delegated to BolitaClubPlay. Server responses from SuerteReads are checked strictly by
 * State.read and Result.read, and anything malformed is dropped. A generation counter plus a
 * reading flag let only one read per period be live at a time and make stale callbacks ignorable.
 * Polls and a one-second clock tick run on the main-thread handler only while the panel is active.
 * That means not closed, visible, not paused and the current supplier true; suspend cancels both
 * loops.
 */
package com.pelrera.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.DateTimeException;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

final class BolitaLobby {
    /**
     * Florida local time is used for every draw-time check and label, so daylight-saving shifts
     * are handled by the zone rules rather than fixed offsets.
     */
    private static final ZoneId FLORIDA = ZoneId.of("America/New_York");
    private static final LocalTime MIDDAY_DRAW = LocalTime.of(13, 30);
    private static final LocalTime EVENING_DRAW = LocalTime.of(21, 45);
    /**
     * Derived close times are 13:15 and 21:30, which match the schedule text painted in paint().
     */
    private static final LocalTime MIDDAY_CLOSE = MIDDAY_DRAW.minusMinutes(15);
    private static final LocalTime EVENING_CLOSE = EVENING_DRAW.minusMinutes(15);
    private static final String MIDDAY = "midday";
    private static final String EVENING = "evening";
    /**
     * Poll interval while a result is pending, unavailable or the last read failed; confirmed
     * results are re-read only every minute.
     */
    private static final long PENDING_REFRESH_MS = 15_000L;
    private static final long CONFIRMED_REFRESH_MS = 60_000L;

    /**
     * Immutable snapshot of one accepted draw response; serverNow is paired with referenceElapsed
     * in the lobby to estimate the server clock later.
     */
    static final class State {
        final long serverNow;
        final long drawAt;
        final long closesAt;
        final java.time.LocalDate date;
        final String status;
        final Result result;
        final boolean bettingClosed;

        private State(
                long serverNow,
                long drawAt,
                long closesAt,
                java.time.LocalDate date,
                String status,
                Result result,
                boolean bettingClosed
        ) {
            this.serverNow = serverNow;
            this.drawAt = drawAt;
            this.closesAt = closesAt;
            this.date = date;
            this.status = status;
            this.result = result;
            this.bettingClosed = bettingClosed;
        }

        /**
         * Returns null rather than throwing for any rejected input, so the caller can treat null
         * as a failed read. The "result" key must be present even when its value is JSON null.
         */
        static State read(JSONObject value, String expectedPeriod) {
            if (value == null || !expectedPeriod.equals(value.optString("period"))) {
                return null;
            }
            String status = value.optString("status");
            if (!"pending".equals(status) && !"confirmed".equals(status)
                    && !"unavailable".equals(status)) {
                return null;
            }
            org.json.JSONObject nextDraw = value.optJSONObject("nextDraw");
            if (nextDraw == null || !value.has("result")) {
                return null;
            }
            try {
                long serverNow = stamp(value, "serverNow");
                long drawAt = stamp(nextDraw, "drawAt");
                long closesAt = stamp(nextDraw, "closesAt");
                // Betting closes a fixed lead before the draw, and the draw must be within two days of the server clock.
                if (drawAt - closesAt != CLOSE_LEAD_MS
                        || Math.abs(drawAt - serverNow) > 172_800_000L) {
                    return null;
                }
                // date() throws unless nextDraw.drawDate names the same Florida day as drawAt and
                // the local time is exactly the period's draw time, e.g. 13:30:00 for midday.
                java.time.LocalDate date = date(expectedPeriod, nextDraw, drawAt);
                // A JSON null result means no result yet, which is accepted only when status is
                // not "confirmed"; a present but invalid result object rejects the whole response.
                Result result = value.isNull("result")
                        ? null
                        : Result.read(value.optJSONObject("result"), expectedPeriod, serverNow);
                if (result == null
                        && (!value.isNull("result") || "confirmed".equals(status))) {
                    return null;
                }
                // The shown result must belong to an earlier day than the upcoming draw; a result
                // dated the same day as nextDraw is refused.
                if (result != null && !result.date.isBefore(date)) {
                    return null;
                }
                // bettingClosed is optional and defaults to false via optBoolean, but if sent it
                // must be a real JSON boolean; a string "true" is rejected.
                if (value.has("bettingClosed")
                        && !(value.opt("bettingClosed") instanceof Boolean)) {
                    return null;
                }
                return new State(
                        serverNow,
                        drawAt,
                        closesAt,
                        date,
                        status,
                        result,
                        value.optBoolean("bettingClosed")
                );
            } catch (DateTimeException | IllegalArgumentException invalid) {
                return null;
            }
        }
    }

    /**
     * Accepts only positive whole-number epoch milliseconds. A fractional value such as 1.5 has
     * longValue 1 but doubleValue 1.5, so the comparison rejects it; strings and missing fields
     * fail the instanceof check.
     */
    private static long stamp(org.json.JSONObject value, String field) {
        Object raw = value.opt(field);
        if (!(raw instanceof Number)) {
            throw new IllegalArgumentException("Invalid time");
        }
        Number number = (Number) raw;
        long stamp = number.longValue();
        if (stamp <= 0L || number.doubleValue() != stamp) {
            throw new IllegalArgumentException("Invalid time");
        }
        return stamp;
    }

    /**
     * Holds one drawn result; fixed, first and second are substrings of pick3 and pick4, so they
     * always agree with them.
     */
    static final class Result {
        final java.time.LocalDate date;
        final long drawAt;
        final String fixed;
        final String first;
        final String second;
        final String pick3;
        final String pick4;

        private Result(
                java.time.LocalDate date,
                long drawAt,
                String fixed,
                String first,
                String second,
                String pick3,
                String pick4
        ) {
            this.date = date;
            this.drawAt = drawAt;
            this.fixed = fixed;
            this.first = first;
            this.second = second;
            this.pick3 = pick3;
            this.pick4 = pick4;
        }

        /**
         * The result carries its own period and drawDate, checked against its own drawAt,
         * independently of nextDraw.
         */
        static Result read(org.json.JSONObject value, String expectedPeriod, long serverNow) {
            if (value == null || !expectedPeriod.equals(value.optString("period"))) {
                return null;
            }
            String pick3 = digits(value.opt("pick3"), 3);
            String pick4 = digits(value.opt("pick4"), 4);
            if (pick3 == null || pick4 == null) {
                return null;
            }
            // The bolita numbers are derived from Pick 3 and Pick 4 and must match what the server sent.
            String fixed = pick3.substring(1);
            String first = pick4.substring(0, 2);
            String second = pick4.substring(2);
            org.json.JSONArray corridos = value.optJSONArray("corridos");
            if (!fixed.equals(value.opt("fijo"))
                    || !pick3.equals(value.opt("centena"))
                    || corridos == null
                    || corridos.length() != 2
                    || !first.equals(corridos.opt(0))
                    || !second.equals(corridos.opt(1))) {
                return null;
            }
            long drawAt = stamp(value, "drawAt");
            // A result stamped after the server's own clock cannot have been drawn yet, so it is
            // refused.
            if (drawAt > serverNow) {
                return null;
            }
            return new Result(
                    date(expectedPeriod, value, drawAt),
                    drawAt,
                    fixed,
                    first,
                    second,
                    pick3,
                    pick4
            );
        }

        /**
         * Only ASCII 0 to 9 count, so full-width or other Unicode digits are rejected, as are
         * non-strings and wrong lengths.
         */
        private static String digits(Object value, int length) {
            if (!(value instanceof String)) {
                return null;
            }
            String digits = (String) value;
            if (digits.length() != length) {
                return null;
            }
            for (int i = 0; i < length; i++) {
                if (digits.charAt(i) < '0' || digits.charAt(i) > '9') {
                    return null;
                }
            }
            return digits;
        }
    }

    /**
     * Shared by State and Result: the parameter is whichever JSON object holds "drawDate". Any
     * mismatch, or a period other than midday, is checked against the evening time 21:45.
     */
    private static java.time.LocalDate date(
            String period,
            org.json.JSONObject nextDraw,
            long drawAt
    ) {
        java.time.ZonedDateTime local = java.time.Instant.ofEpochMilli(drawAt).atZone(FLORIDA);
        java.time.LocalDate date = java.time.LocalDate.parse(nextDraw.optString("drawDate"));
        java.time.LocalTime time = MIDDAY.equals(period) ? MIDDAY_DRAW : EVENING_DRAW;
        // LocalTime.equals compares seconds and nanoseconds too, so a stamp even one second off
        // the draw minute fails.
        if (!date.equals(local.toLocalDate()) || !time.equals(local.toLocalTime())) {
            throw new IllegalArgumentException("Invalid draw time");
        }
        return date;
    }

    private final android.app.Activity activity;
    private final SuerteReads reads;
    private final ClubLobbyTheme theme;
    private final BooleanSupplier current;
    private final BooleanSupplier clubEnabled;
    private final ScrollView scroll;
    private final LinearLayout content;
    private final SelectionStrip periods;
    private final Button middayButton;
    private final Button eveningButton;
    private final BolitaClubPlay clubPlay;
    private final TextView drawDate;
    private final TextView clock;
    private final TextView drawHours;
    private final LinearLayout resultPanel;
    private final TextView resultDate;
    private final TextView fixed;
    private final TextView first;
    private final TextView second;
    private final TextView centena;
    private final TextView status;
    private final Button retry;
    /**
     * The selected period is always exactly MIDDAY or EVENING; the constructor normalizes any
     * other initial value to MIDDAY.
     */
    private String period = MIDDAY;
    private State state;
    private boolean failed;
    private boolean visible;
    private boolean reading;
    private boolean closed;
    private boolean paused;
    /**
     * Generation counter: each read captures its value, and suspend or a newer read bumps it so
     * earlier callbacks see a mismatch and do nothing.
     */
    private long ticket;
    /**
     * elapsedRealtime captured when state was accepted; now() adds time passed since then to
     * state.serverNow.
     */
    private long referenceElapsed;
    /**
     * elapsedRealtime before which no new read may start, set from a 429 response's retry-after.
     */
    private long waitUntil;

    BolitaLobby(
            android.app.Activity activity,
            NativeApi api,
            String surface,
            ClubLobbyTheme theme,
            SuerteReads reads,
            BooleanSupplier current,
            BooleanSupplier clubEnabled,
            String initialPeriod,
            BolitaClubPlay.Drafts drafts,
            java.util.function.Consumer<String> change
    ) {
        this.activity = activity;
        this.reads = reads;
        this.theme = theme;
        this.current = current;
        this.clubEnabled = clubEnabled;
        // Builds the whole view tree once; later changes only update text, visibility and styling
        // of these views.
        period = EVENING.equals(initialPeriod) ? EVENING : MIDDAY;
        scroll = new ScrollView(activity);
        scroll.setTag("lobby.bolita.scroll");
        scroll.setVisibility(View.GONE);
        content = column();
        content.setPadding(dp(10), 0, dp(10), dp(16));
        scroll.addView(content);

        periods = new SelectionStrip(activity, theme, SelectionStrip.Tone.DRAW);
        periods.setTag("lobby.bolita.periods");
        middayButton = periodButton("Mediodía", "lobby.bolita.midday", () -> choose(MIDDAY));
        eveningButton = periodButton("Noche", "lobby.bolita.evening", () -> choose(EVENING));
        periods.addView(middayButton, weighted(dp(31), 0, dp(2)));
        periods.addView(eveningButton, weighted(dp(31), dp(2), 0));

        // The club section's own activity check also requires the club capability, so it stops
        // when the lobby stops or the club is disabled.
        clubPlay = new BolitaClubPlay(
                activity, api, surface, theme,
                () -> active() && clubEnabled.getAsBoolean(), drafts, change
        );
        SelectionStrip modes = clubPlay.modesView();
        int placeColor = theme.muted;
        LinearLayout scheduleRow = row();
        scheduleRow.setGravity(Gravity.CENTER_VERTICAL);
        scheduleRow.setPadding(dp(10), dp(4), dp(10), 0);
        drawDate = label("", 12, theme.ink, true);
        drawDate.setTag("lobby.bolita.schedule");
        drawDate.setMinLines(1);
        scheduleRow.addView(drawDate, weighted(WRAP_CONTENT, 0, dp(4)));
        clock = label("", 12, placeColor, false);
        clock.setTag("lobby.bolita.countdown");
        clock.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.END);
        clock.setTypeface(android.graphics.Typeface.MONOSPACE);
        clock.setSingleLine(true);
        // A fixed em width keeps the countdown column steady as digits change each second.
        clock.setEms(18);
        scheduleRow.addView(clock, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        drawHours = label("", 12, placeColor, false);
        drawHours.setTag("lobby.bolita.hours");
        drawHours.setPadding(dp(10), 0, dp(10), 0);
        SorteosSurface results = new SorteosSurface(activity, theme, periods, modes, scheduleRow);
        results.addView(periods, top(0));
        results.addView(modes, top(0));
        results.addView(scheduleRow, top(0));
        results.addView(drawHours, top(0));
        results.addView(clubPlay.view(), top(0));
        content.addView(results, top(0));

        resultPanel = panel();
        LinearLayout resultHeader = row();
        resultHeader.setGravity(Gravity.CENTER_VERTICAL);
        resultHeader.addView(label("Último resultado", 14, theme.ink, true), weighted(WRAP_CONTENT, 0, dp(3)));
        resultDate = label("", 13, theme.muted, false);
        resultDate.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.END);
        resultHeader.addView(resultDate, weighted(WRAP_CONTENT, dp(3), 0));
        resultPanel.addView(resultHeader);
        LinearLayout numbers = row();
        fixed = number(numbers, "Fijo", "lobby.bolita.fixed");
        first = number(numbers, "Corrido 1", "lobby.bolita.first");
        second = number(numbers, "Corrido 2", "lobby.bolita.second");
        centena = number(numbers, "Centena", "lobby.bolita.century");
        resultPanel.addView(numbers, top(3));
        content.addView(resultPanel, top(8));

        status = label("", 12, theme.muted, false);
        status.setMinLines(1);
        status.setTag("lobby.bolita.status");
        status.setAccessibilityLiveRegion(android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE);
        status.setPadding(dp(6), dp(2), dp(6), 0);
        content.addView(status, top(4));

        retry = button("Actualizar resultados", "lobby.bolita.retry", this::refresh);
        content.addView(retry, top(3));
        // With state still null this shows the loading text and an empty clock until the first
        // read lands.
        paint();
    }

    android.view.View view() {
        return scroll;
    }

    void setEmbedded(boolean embedded) {
        // Padding is only reset when the side value actually changes, avoiding a relayout on
        // repeated calls.
        int padding = dp(embedded ? 1 : 10);
        if (content.getPaddingLeft() != padding) {
            content.setPadding(padding, 0, padding, dp(16));
        }
    }

    String selection() {
        return period;
    }

    /**
     * Picks the period whose betting is still open: before 13:15 gives midday, 13:15 up to 21:30
     * gives evening, and from 21:30 on gives midday again for the next day. Example: 22:00 Florida
     * time returns MIDDAY.
     */
    static String nextPeriod(long serverNow) {
        java.time.LocalTime local = java.time.Instant.ofEpochMilli(serverNow)
                .atZone(FLORIDA)
                .toLocalTime();
        return local.isBefore(MIDDAY_CLOSE) || !local.isBefore(EVENING_CLOSE)
                ? MIDDAY
                : EVENING;
    }

    void selectUpcomingPeriod(long serverNow) {
        choose(nextPeriod(serverNow));
    }

    void updateCapabilities() {
        clubPlay.setShown(clubEnabled.getAsBoolean());
        refreshClub();
    }

    void updateClub(BolitaClubPlay.Club value) {
        clubPlay.updateClub(value);
    }

    void currencyChanged() {
        clubPlay.currencyChanged();
    }

    void refreshClub() {
        if (clubEnabled.getAsBoolean() && active()) {
            clubPlay.refresh();
        }
    }

    /**
     * No-op when unchanged; showing restarts reading and the clock only if the other active()
     * conditions also hold.
     */
    void setVisible(boolean value) {
        if (visible == value) {
            return;
        }
        visible = value;
        scroll.setVisibility(value ? View.VISIBLE : View.GONE);
        if (value) {
            restart();
        } else {
            suspend();
        }
    }

    void setPaused(boolean value) {
        if (paused == value) {
            return;
        }
        paused = value;
        if (paused) {
            suspend();
        } else {
            restart();
        }
    }

    void close() {
        closed = true;
        suspend();
        clubPlay.close();
    }

    private boolean active() {
        return !closed && visible && !paused && current.getAsBoolean();
    }

    /**
     * Suspending first invalidates any in-flight read for the old period, and clearing state and
     * failed keeps the old period's data from being painted under the new one.
     */
    private void choose(String value) {
        if (period.equals(value)) {
            return;
        }
        suspend();
        period = value;
        state = null;
        failed = false;
        clubPlay.selectPeriod(value);
        paint();
        restart();
    }

    /**
     * Clearing reading lets the next restart begin a read at once even though the abandoned
     * callback will never reset it.
     */
    private void suspend() {
        ticket++;
        reading = false;
        ui.removeCallbacks(poll);
        ui.removeCallbacks(timer);
        clubPlay.suspend();
    }

    /**
     * Removing the timer before tick() keeps only one one-second chain running when restart is
     * called repeatedly.
     */
    private void restart() {
        if (!active()) {
            return;
        }
        updateCapabilities();
        clubPlay.selectPeriod(period);
        refresh();
        ui.removeCallbacks(timer);
        tick();
    }

    /**
     * Shared by the retry button, the poll runnable and restart. The reading guard stops
     * overlapping requests, and an active 429 backoff reposts the poll for the remaining time
     * instead of reading.
     */
    private void refresh() {
        if (!active() || reading) {
            return;
        }
        ui.removeCallbacks(poll);
        long elapsed = SystemClock.elapsedRealtime();
        if (elapsed < waitUntil) {
            ui.postDelayed(poll, waitUntil - elapsed);
            return;
        }
        long read = ++ticket;
        reading = true;
        // Retry is disabled for the duration of the read; the paint() in the callback re-enables
        // it because reading is false by then.
        BolitaClubPlay.setEnabled(retry, false);
        refreshClub();
        reads.draw(period, (value, error) -> {
            // Ignore responses that were superseded by a newer read or a suspend.
            if (read != ticket || !active()) {
                return;
            }
            reading = false;
            // Backoff is at least one second: retryAfterSeconds 0 gives 1_000 ms, 30 gives 30_000
            // ms.
            if (error != null && error.status == 429) {
                waitUntil = SystemClock.elapsedRealtime()
                        + Math.max(1, error.retryAfterSeconds) * 1000L;
            }
            State parsed = error == null ? State.read(value, period) : null;
            // On failure the previous state is kept, so paint() can still show the last accepted
            // result with a failure notice.
            failed = parsed == null;
            if (parsed != null) {
                state = parsed;
                referenceElapsed = SystemClock.elapsedRealtime();
            }
            paint();
            long delay = failed || !"confirmed".equals(state.status)
                    ? PENDING_REFRESH_MS
                    : CONFIRMED_REFRESH_MS;
            // While the draw is still ahead, the next poll is pulled in to one second after it.
            // Example: draw in 5_000 ms gives min(60_000, 6_000) = 6_000 ms, never below 1_000 ms.
            if (state != null && state.drawAt > now()) {
                delay = Math.min(delay, Math.max(1_000L, state.drawAt - now() + 1_000L));
            }
            // The poll never fires before a 429 backoff has run out.
            ui.postDelayed(poll, Math.max(delay, waitUntil - SystemClock.elapsedRealtime()));
        });
    }

    /**
     * Estimated server time: requires state to be non-null. Using the monotonic elapsed clock
     * means device wall-clock changes do not move it, and max(0, …) keeps it from going backwards.
     */
    private long now() {
        return state.serverNow
                + Math.max(0L, SystemClock.elapsedRealtime() - referenceElapsed);
    }

    /**
     * Self-rescheduling one-second loop; it stops on its own once the lobby is no longer active,
     * and suspend removes any pending tick.
     */
    private void tick() {
        if (!active()) {
            return;
        }
        paintClock();
        ui.postDelayed(timer, 1_000L);
    }

    private void paintClock() {
        // Club betting is offered only while a state exists, the source is available, the server
        // has not flagged betting closed and the close time is still ahead.
        clubPlay.updateDraw(
                state == null ? null : state.date,
                state != null
                        && !"unavailable".equals(state.status)
                        && !state.bettingClosed
                        && state.closesAt > now()
        );
        if (state == null) {
            BolitaClubPlay.setText(clock, "");
            return;
        }
        long remaining = state.closesAt - now();
        if (state.bettingClosed || remaining <= 0) {
            BolitaClubPlay.setText(clock, "Sorteo cerrado");
            return;
        }
        // Rounds up to whole seconds so an open window never shows 00:00:00. Example: 3_725_000 ms
        // left gives 3725 s, shown as 01:02:05, and 1 ms left shows 00:00:01.
        long seconds = (remaining + 999) / 1_000;
        BolitaClubPlay.setText(clock, String.format(
                Locale.ROOT,
                "Cierra en %02d:%02d:%02d",
                seconds / 3_600,
                (seconds / 60) % 60,
                seconds % 60
        ));
    }

    private void paint() {
        String schedule = MIDDAY.equals(period)
                ? "Cierre 1:15 p. m. \u00b7 Sorteo 1:30 p. m."
                : "Cierre 9:30 p. m. \u00b7 Sorteo 9:45 p. m.";
        BolitaClubPlay.setText(drawHours, schedule);
        boolean midday = MIDDAY.equals(period);
        selectPeriodButton(middayButton, midday);
        selectPeriodButton(eveningButton, !midday);
        periods.select(midday ? middayButton : eveningButton, true, true);
        BolitaClubPlay.setEnabled(retry, !reading);
        // Retry is shown after a failed read or when the source reports unavailable; otherwise
        // polling alone refreshes.
        BolitaClubPlay.setVisibility(retry, failed || state != null && "unavailable".equals(state.status)
                ? View.VISIBLE : View.GONE);
        if (state == null) {
            BolitaClubPlay.setVisibility(resultPanel, View.GONE);
            BolitaClubPlay.setText(drawDate, "Hora de Florida");
            BolitaClubPlay.setText(status, failed
                    ? "No se pudo actualizar. Vuelve a intentarlo."
                    : "Consultando el resultado oficial…");
            // INVISIBLE rather than GONE keeps the status line's space reserved so the layout does
            // not jump when the message clears.
            BolitaClubPlay.setVisibility(status, status.length() == 0 ? View.INVISIBLE : View.VISIBLE);
            paintClock();
            return;
        }
        BolitaClubPlay.setText(drawDate, DATE_LABEL.format(state.date) + " \u00b7 Florida");
        Result result = state.result;
        BolitaClubPlay.setVisibility(resultPanel, result == null ? View.GONE : View.VISIBLE);
        if (result != null) {
            String line = resultDateLabel(result.drawAt);
            BolitaClubPlay.setText(resultDate, line);
            BolitaClubPlay.setText(fixed, result.fixed);
            BolitaClubPlay.setText(first, result.first);
            BolitaClubPlay.setText(second, result.second);
            BolitaClubPlay.setText(centena, result.pick3);
            // The accessibility description joins the two-line date label into one sentence and
            // reads the raw Pick 3 and Pick 4 digits.
            BolitaClubPlay.describe(resultPanel, "Último resultado. "
                    + line.replace('\n', ' ')
                    + ". Pick 3 " + result.pick3
                    + ", Pick 4 " + result.pick4);
        }
        // Failure wins over status. A confirmed result with a successful read leaves the text
        // empty, which hides the line below.
        BolitaClubPlay.setText(status, failed
                ? result == null
                ? "No se pudo actualizar. Vuelve a intentarlo."
                : "No se pudo actualizar. Mostramos el último dato confirmado."
                : "unavailable".equals(state.status)
                ? "La fuente oficial no está disponible en este momento."
                : "pending".equals(state.status)
                ? "Resultado pendiente de Florida."
                : "");
        BolitaClubPlay.setVisibility(status, status.length() == 0 ? View.INVISIBLE : View.VISIBLE);
        paintClock();
    }

    private Button periodButton(String label, String tag, Runnable action) {
        Button result = button(label, tag, action);
        result.setStateListAnimator(null);
        result.setMinimumHeight(0);
        result.setMinHeight(0);
        result.setTextSize(13);
        SelectionStrip.style(result, theme, false);
        return result;
    }

    /**
     * Restyles only when the button's selected flag differs from the wanted state.
     */
    private void selectPeriodButton(Button button, boolean selected) {
        if (button.isSelected() == selected) {
            return;
        }
        SelectionStrip.style(button, theme, selected);
    }

    /**
     * Clicks forward to the given action; the initial select(false) gives each new button its
     * unselected colors and background.
     */
    private Button button(String label, String tag, Runnable action) {
        Button result = new RaisedButton(activity);
        result.setText(label);
        result.setTag(tag);
        result.setAllCaps(false);
        result.setTextSize(14);
        result.setMinimumWidth(0);
        result.setMinWidth(0);
        result.setMinimumHeight(dp(44));
        result.setPadding(dp(6), 0, dp(6), 0);
        result.setOnClickListener(value -> action.run());
        select(result, false);
        return result;
    }

    /**
     * Skips only when the selected flag already matches and the background is a GradientDrawable;
     * any other background is replaced.
     */
    private void select(Button button, boolean selected) {
        if (button.isSelected() == selected && button.getBackground() instanceof GradientDrawable) {
            return;
        }
        button.setSelected(selected);
        button.setTextColor(selected ? theme.primaryInk : theme.ink);
        button.setBackground(theme.surface(selected ? theme.primary : theme.card, 13));
    }

    private LinearLayout panel() {
        LinearLayout result = column();
        result.setBackground(theme.surface(theme.card, 16));
        result.setPadding(dp(10), dp(8), dp(10), dp(8));
        return result;
    }

    /**
     * Adds a captioned cell to parent and returns only the value view, which paint() fills with
     * result digits.
     */
    private TextView number(LinearLayout parent, String name, String tag) {
        LinearLayout cell = column();
        cell.setGravity(Gravity.CENTER);
        cell.setBackground(theme.surface(theme.card, 13));
        cell.setPadding(dp(3), dp(3), dp(3), dp(3));
        TextView value = label("", 17, theme.accent, true);
        value.setGravity(Gravity.CENTER);
        value.setTag(tag);
        TextView caption = label(name, 11, theme.muted, false);
        caption.setGravity(Gravity.CENTER);
        cell.addView(value);
        cell.addView(caption);
        parent.addView(cell, weighted(WRAP_CONTENT, dp(3), dp(3)));
        return value;
    }

    private TextView label(String text, int size, int color, boolean bold) {
        TextView value = new TextView(activity);
        value.setText(text);
        value.setTextSize(size);
        value.setTextColor(color);
        if (bold) {
            value.setTypeface(null, android.graphics.Typeface.BOLD);
        }
        return value;
    }

    private LinearLayout column() {
        LinearLayout result = new LinearLayout(activity);
        result.setOrientation(LinearLayout.VERTICAL);
        return result;
    }

    private LinearLayout row() {
        return new LinearLayout(activity);
    }

    /**
     * Zero width with weight 1 makes sibling weighted views split the row equally, with start and
     * end margins applied.
     */
    private LinearLayout.LayoutParams weighted(int height, int start, int end) {
        LinearLayout.LayoutParams result = new LinearLayout.LayoutParams(
                0,
                height,
                1
        );
        result.setMargins(start, 0, end, 0);
        return result;
    }

    private LinearLayout.LayoutParams top(int amount) {
        LinearLayout.LayoutParams result = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        result.topMargin = dp(amount);
        return result;
    }

    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * poll and timer are held as single instances because removeCallbacks matches by identity; a
     * fresh method reference each time would never be removed.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Runnable poll = this::refresh;
    private final Runnable timer = this::tick;
    private static final Locale SPANISH = Locale.forLanguageTag("es");
    private static final java.time.format.DateTimeFormatter DATE_LABEL =
            java.time.format.DateTimeFormatter.ofPattern("d MMM uuuu", SPANISH);
    /**
     * TIME_LABEL gives a 12-hour time without a marker; resultDateLabel appends "a. m." or "p. m."
     * itself.
     */
    private static final java.time.format.DateTimeFormatter TIME_LABEL =
            java.time.format.DateTimeFormatter.ofPattern("h:mm", SPANISH);
    private static final int CLOSE_LEAD_MINUTES = 15;
    private static final long CLOSE_LEAD_MS = CLOSE_LEAD_MINUTES * 60_000L;
    private static final long DAY_MS = 86_400_000L;
    /**
     * Two-line label, date then time, in Florida time. Example: an evening draw gives the day,
     * month and year, then "9:45 p. m. · Florida".
     */
    static String resultDateLabel(long drawAt) {
        java.time.ZonedDateTime local = java.time.Instant.ofEpochMilli(drawAt).atZone(FLORIDA);
        String hour = TIME_LABEL.format(local) + (local.getHour() < 12 ? " a. m." : " p. m.");
        return DATE_LABEL.format(local) + "\n" + hour + " \u00b7 Florida";
    }
}
