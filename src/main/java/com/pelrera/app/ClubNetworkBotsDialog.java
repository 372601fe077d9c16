/*
 * Shows a modal sheet that polls a remote bot service every three seconds and lets the user start,
 * stop or reset the bot session and see its counters. open() builds the views and starts a read.
 * Each read reply goes through Snapshot.from() for validation, then accept() for ordering, then
 * paint() to update the views. change() sends the chosen action together with the revision the
 * user last saw, then reads again. A shared sequence counter, bumped by every read, every change
 * and every teardown, lets late callbacks recognise themselves as stale. reset() clears all view
 * and model state when the dialog goes away.
 */
package com.pelrera.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;

final class ClubNetworkBotsDialog {
    private static final int MAX_BOTS = 15;
    private static final long REFRESH_MS = 3_000L;
    /**
     * Largest integer a double holds exactly; numbers beyond it, or with a fraction, are rejected
     * rather than rounded.
     */
    private static final long MAX_SAFE_INTEGER = 9_007_199_254_740_991L;
    private static final String RESET = "reset-result";
    private static final String NO_STATE = "No se pudo comprobar el estado de PC12.";
    private static final String RETRY = "Actualizamos el estado antes de volver a intentarlo.";

    interface Read { void run(NativeApi.Callback callback); }
    /**
     * The revision is the one from the last accepted snapshot, so the server can see which state
     * the request was based on.
     */
    interface Change { void run(String action, long revision, NativeApi.Callback callback); }

    /**
     * Immutable, validated view of one status reply; net stays null when the reply has no usable
     * net result.
     */
    final static class Snapshot {
        final long revision, bots, seats, moves;
        final String desired, worker, label;
        final Long net;
        final Instant updatedAt;
        final boolean supportsReset, resetPending, mayReset;

        private Snapshot(long revision, long bots, long seats, long moves, String desired, String worker,
                         String label, Long net, Instant updatedAt, boolean supportsReset,
                         boolean resetPending, boolean mayReset) {
            this.revision = revision;
            this.bots = bots;
            this.seats = seats;
            this.moves = moves;
            this.desired = desired;
            this.worker = worker;
            this.label = label;
            this.net = net;
            this.updatedAt = updatedAt;
            this.supportsReset = supportsReset;
            this.resetPending = resetPending;
            this.mayReset = mayReset;
        }

        /**
         * Start is offered only once the session is fully wound down: desired "stop" with worker
         * "stopping" gives false, so Activar stays disabled until the worker reports idle or
         * ended.
         */
        boolean canStart() { return "stop".equals(desired) && ("idle".equals(worker) || "ended".equals(worker)); }
        boolean canStop() { return "run".equals(desired) && !"offline".equals(worker); }

        /**
         * Any action other than start and stop counts only if it is the reset action, and then
         * only when reset is supported, permitted and not already pending.
         */
        boolean can(String action) {
            if ("start".equals(action)) return canStart();
            if ("stop".equals(action)) return canStop();
            return RESET.equals(action) && supportsReset && mayReset && !resetPending;
        }

        /**
         * Decides whether this snapshot may replace the last one seen. Differing timestamps decide
         * first, so a later updatedAt wins even with a lower revision. Otherwise the revision
         * decides, and an equal revision still counts as following, so re-reading an unchanged
         * state is accepted.
         */
        boolean follows(Snapshot observed) {
            if (observed == null) return true;
            if (updatedAt != null && observed.updatedAt != null && !updatedAt.equals(observed.updatedAt)) {
                return updatedAt.isAfter(observed.updatedAt);
            }
            return revision >= observed.revision;
        }

        static Snapshot from(JSONObject body) {
            return from(body, null);
        }

        static Snapshot from(JSONObject body, Snapshot previous) {
            // Missing or negative integers come back as -1, so an absent maxBots fails the
            // equality with 15 and the whole reply is rejected.
            if (body == null || !"PC12".equals(body.opt("source")) || integer(body, "maxBots") != MAX_BOTS) return null;
            long revision = integer(body, "revision"), bots = integer(body, "botsActive");
            long seats = integer(body, "seats"), moves = integer(body, "moves");
            String desired = body.optString("desired"), worker = body.optString("worker");
            if (revision < 0 || bots < 0 || bots > MAX_BOTS || seats < 0 || seats > MAX_BOTS || moves < 0
                    || !("run".equals(desired) || "stop".equals(desired))) return null;
            // The reset fields are optional, but when present they must be real booleans; a string
            // "true" rejects the reply.
            Object rawResetPending = body.opt("resetPending");
            if (body.has("resetPending") && !(rawResetPending instanceof Boolean)) return null;
            Object rawCanReset = body.opt("canResetResult");
            if (body.has("canResetResult") && !(rawCanReset instanceof Boolean)) return null;
            Long net = exactInteger(body.opt("netResultChipHundredths"));
            // A present but non-integer net (null, 12.5) becomes null, while an absent key
            // inherits the previous value when a previous snapshot is given.
            if (!body.has("netResultChipHundredths") && previous != null) net = previous.net;
            String label;
            switch (worker) {
                case "starting" -> label = "Arrancando";
                case "idle" -> label = "En espera";
                case "playing" -> label = "Jugando";
                case "stopping" -> label = "Terminando las partidas";
                case "ended" -> label = "Sesión terminada";
                case "offline" -> label = "PC12 sin conexión";
                default -> { return null; }
            }
            // The user asked to run, but the worker has not picked it up yet, so the label shows
            // it as starting rather than idle.
            if ("run".equals(desired) && ("idle".equals(worker) || "ended".equals(worker))) label = "Arrancando";
            // Reset support is sticky: once a reply carried either reset field, later replies
            // parsed against it keep the reset row. Replies parsed without a previous snapshot
            // (polling) need the fields themselves.
            boolean supportsReset = rawResetPending instanceof Boolean || rawCanReset instanceof Boolean
                    || previous != null && previous.supportsReset;
            boolean resetPending = rawResetPending instanceof Boolean
                    ? Boolean.TRUE.equals(rawResetPending)
                    : previous != null && previous.resetPending;
            // When the server never reported canResetResult, reset is assumed permitted.
            boolean mayReset = rawCanReset instanceof Boolean
                    ? !Boolean.FALSE.equals(rawCanReset)
                    : previous == null || previous.mayReset;
            return new Snapshot(revision, bots, seats, moves, desired, worker, label,
                    net, timestamp(body.opt("updatedAt")), supportsReset, resetPending, mayReset);
        }

        /**
         * Non-string or unparseable values give null, which makes follows() fall back to comparing
         * revisions.
         */
        private static Instant timestamp(Object raw) {
            if (!(raw instanceof String text)) return null;
            try {
                return Instant.parse(text);
            } catch (DateTimeParseException ignored) {
                return null;
            }
        }

        private static long integer(JSONObject body, String key) {
            Long value = exactInteger(body.opt(key));
            // Folds "missing" and "negative" into -1 so callers need only one "< 0" check.
            return value == null || value < 0 ? -1 : value;
        }

        /**
         * Example: 3.0 gives 3, 3.5 gives null, and 2^53 gives null because it exceeds the safe
         * range.
         */
        private static Long exactInteger(Object raw) {
            if (!(raw instanceof Number number)) return null;
            double value = number.doubleValue();
            if (value < -MAX_SAFE_INTEGER || value > MAX_SAFE_INTEGER || Math.floor(value) != value) return null;
            return (long) value;
        }
    }

    private final Activity activity;
    private final ClubPanel.Palette colors;
    private final BooleanSupplier active;
    private final Read read;
    private final Change change;
    private final ClubNetworkElAbiertoPanel.Read elAbiertoRead;
    private final ClubNetworkElAbiertoPanel.Save elAbiertoSave;
    private final NumberFormat numbers = NumberFormat.getIntegerInstance(Locale.forLanguageTag("es-ES"));
    /**
     * Chip amounts show up to two decimals, matching the hundredths sent by the server.
     */
    private final NumberFormat chips = NumberFormat.getNumberInstance(Locale.forLanguageTag("es-ES"));
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable poll = () -> refresh(null);
    private AlertDialog dialog;
    private ClubNetworkElAbiertoPanel elAbierto;
    /**
     * saving blocks polling and further actions while a change request is in flight. resetting
     * lasts from a reset request until a snapshot reports the reset is no longer pending.
     */
    private boolean allowed, saving, supportsReset, resetting;
    /**
     * Captured by each request; a callback whose captured value no longer matches is ignored.
     */
    private long sequence;
    /**
     * model is cleared on a failed read, but observedSnapshot is kept so that an older snapshot
     * arriving later is still rejected by follows().
     */
    private Snapshot model, observedSnapshot;
    private Long displayedNet;
    private TextView status, running, seats, moves, netResult;
    private Button start, stop, resetResult;
    private View resetRow;

    ClubNetworkBotsDialog(Activity activity, boolean dark, BooleanSupplier active, Read read, Change change,
                          ClubNetworkElAbiertoPanel.Read elAbiertoRead,
                          ClubNetworkElAbiertoPanel.Save elAbiertoSave) {
        this.activity = activity;
        colors = new ClubPanel.Palette(activity, dark);
        this.active = active;
        this.read = read;
        this.change = change;
        this.elAbiertoRead = elAbiertoRead;
        this.elAbiertoSave = elAbiertoSave;
        // NumberFormat number instances default to a maximum of three fraction digits.
        chips.setMaximumFractionDigits(2);
    }

    void setAllowed(boolean value) {
        allowed = value;
        // Revoking permission tears the dialog down at once.
        if (!value) close();
    }

    void open() {
        // Refuses a second dialog while one exists.
        if (!allowed || !active.getAsBoolean() || dialog != null) return;
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(16), dp(4), dp(16), dp(12));
        body.setFocusableInTouchMode(true);
        status = colors.text("", 14, colors.ink, false);
        status.setTag("club.network.bots.status");
        status.setAccessibilityLiveRegion(android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE);
        body.addView(status);
        running = metric(body, "Bots activos", "club.network.bots.active");
        seats = metric(body, "Sentados", "club.network.bots.seats");
        moves = metric(body, "Jugadas", "club.network.bots.moves");
        netResult = metric(body, "Resultado neto", "club.network.bots.result");
        LinearLayout actions = row();
        actions.setPadding(0, dp(8), 0, 0);
        start = action(actions, "Activar", "club.network.bots.start", () -> change("start"));
        stop = action(actions, "Desactivar", "club.network.bots.stop", () -> change("stop"));
        body.addView(actions);
        LinearLayout reset = row();
        reset.setPadding(0, dp(6), 0, 0);
        resetResult = action(reset, "Restablecer resultado", "club.network.bots.reset", () -> change(RESET));
        resetRow = reset;
        body.addView(reset);
        elAbierto = new ClubNetworkElAbiertoPanel(activity, colors, this::live, this::close,
                elAbiertoRead, elAbiertoSave);
        LinearLayout.LayoutParams abiertoParams =
                new LinearLayout.LayoutParams(-1, -2);
        abiertoParams.topMargin = dp(12);
        body.addView(elAbierto.view(), abiertoParams);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
        dialog = new AlertDialog.Builder(activity, colors.alertTheme())
                .setTitle("Bots").setView(scroll).setNegativeButton("Cerrar", null).create();
        // Only the dialog created here may trigger reset(). close() has already nulled dialog by
        // the time dismissal fires, so its listener does nothing.
        AlertDialog opened = dialog;
        opened.setOnDismissListener(closed -> {
            if (dialog == opened) reset();
        });
        // The views start with "—" and the status has no text; painting with a null model shows
        // the querying message before the first reply.
        paint(null);
        NativeActionSheet.showImmersive(opened);
        colors.skinAlert(opened);
        opened.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Initial focus goes to the sheet body rather than the EL ABIERTO panel.
        body.requestFocus();
        elAbierto.open();
        refresh(null);
    }

    void close() {
        AlertDialog opened = dialog;
        if (opened == null) return;
        // Resetting before dismissing means the dismiss listener sees dialog as null and skips a
        // second reset.
        reset();
        opened.dismiss();
    }

    private void reset() {
        // Invalidates any read or change callback still in flight, so none touches the views
        // nulled below.
        sequence++;
        handler.removeCallbacks(poll);
        if (elAbierto != null) elAbierto.close();
        elAbierto = null;
        dialog = null;
        observedSnapshot = model = null;
        saving = supportsReset = resetting = false;
        displayedNet = null;
        status = running = seats = moves = netResult = null;
        start = stop = resetResult = null;
        resetRow = null;
    }

    private boolean live() {
        return allowed && dialog != null && dialog.isShowing() && active.getAsBoolean();
    }

    private void refresh(String message) {
        // While saving, no poll is scheduled; the change callback restarts reading itself.
        if (!live() || saving) {
            // While the dialog exists but is inactive, a poll stays pending so refreshing resumes.
            if (dialog != null && !saving) {
                handler.removeCallbacks(poll);
                handler.postDelayed(poll, REFRESH_MS);
            }
            return;
        }
        long expected = ++sequence;
        read.run((body, failure) -> {
            // A newer request or a teardown has superseded this read.
            if (expected != sequence) return;
            if (!live()) {
                // Does not read now; just keeps a poll pending until the dialog is live again.
                refresh(null);
                return;
            }
            // Authorization or not-found replies close the sheet instead of retrying.
            if (denied(failure)) {
                close();
                return;
            }
            Snapshot snapshot = failure == null ? Snapshot.from(body) : null;
            if (snapshot == null) {
                model = null;
                // During a reset, the last net stays visible even when a read fails.
                if (!resetting) displayedNet = null;
            } else {
                accept(snapshot);
            }
            paint(model == null ? NO_STATE : message);
            handler.removeCallbacks(poll);
            handler.postDelayed(poll, REFRESH_MS);
        });
    }

    private void accept(Snapshot snapshot) {
        if (snapshot == null || !snapshot.follows(observedSnapshot)) return;
        // While a requested reset is still pending, keep the net result already shown.
        if (!snapshot.resetPending || !resetting) displayedNet = snapshot.net;
        resetting = snapshot.resetPending;
        supportsReset = snapshot.supportsReset;
        model = snapshot;
        observedSnapshot = snapshot;
    }

    private void change(String action) {
        if (!live() || saving || model == null || !model.can(action) || RESET.equals(action) && resetting) return;
        long expected = ++sequence;
        // No polls during the request, so a read cannot race the change reply.
        handler.removeCallbacks(poll);
        saving = true;
        if (RESET.equals(action)) resetting = true;
        // A reset has no request message; with resetting set, paint shows "Restableciendo…".
        paint(RESET.equals(action) ? null : "start".equals(action) ? "Solicitando activación…" : "Solicitando detención…");
        change.run(action, model.revision, (body, failure) -> {
            if (expected != sequence) return;
            saving = false;
            if (!live()) {
                refresh(null);
                return;
            }
            if (denied(failure)) {
                close();
                return;
            }
            // A reset reply is not parsed; the following read reports the new state. Other replies
            // are parsed against model, so absent net and reset fields carry over.
            if (failure == null && !RESET.equals(action)) {
                accept(Snapshot.from(body, model));
                paint(null);
            }
            // After a failure, the retry hint stays visible until a later paint replaces it.
            refresh(failure == null ? null : RETRY);
        });
    }

    private void paint(String message) {
        // Priority: explicit message, then reset in progress, then querying, then the snapshot
        // label.
        String text = message != null ? message : resetting ? "Restableciendo…" : model == null ? "Consultando PC12…" : model.label;
        // Setting the same text again is skipped, so the polite live region does not re-announce
        // it every poll.
        if (!text.contentEquals(status.getText())) status.setText(text);
        running.setText(model == null ? "—" : model.bots + " de " + MAX_BOTS);
        seats.setText(model == null ? "—" : numbers.format(model.seats));
        moves.setText(model == null ? "—" : numbers.format(model.moves));
        String net = displayedNet == null ? "—" : netText(displayedNet);
        if (!net.contentEquals(netResult.getText())) netResult.setText(net);
        // Zero or unknown uses the normal ink. Negative and positive results each use their own
        // color, picked by whether the dark palette is active.
        netResult.setTextColor(displayedNet == null || displayedNet == 0
                ? colors.ink
                : displayedNet < 0
                        ? colors.dark ? 0xFFFFA4B0 : 0xFFA12A3E
                        : colors.dark ? 0xFF96E5AC : 0xFF126D3F);
        start.setEnabled(!saving && model != null && model.can("start"));
        stop.setEnabled(!saving && model != null && model.can("stop"));
        resetRow.setVisibility(supportsReset ? View.VISIBLE : View.GONE);
        resetResult.setEnabled(!saving && !resetting && model != null && model.can(RESET));
    }

    /**
     * Example: -12345 gives "−123,45 fichas" with a true minus sign and the es-ES decimal comma.
     * Both 100 and -100 give the singular "1 ficha".
     */
    private String netText(long hundredths) {
        long amount = Math.abs(hundredths);
        String sign = hundredths < 0 ? "−" : hundredths > 0 ? "+" : "";
        return sign + chips.format(BigDecimal.valueOf(amount, 2)) + (amount == 100 ? " ficha" : " fichas");
    }

    private static boolean denied(NativeApi.ApiError failure) {
        return failure != null && (failure.status == 401 || failure.status == 403 || failure.status == 404);
    }

    private LinearLayout row() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    private TextView metric(LinearLayout parent, String label, String tag) {
        LinearLayout layout = row();
        layout.setPadding(0, dp(6), 0, 0);
        layout.addView(colors.text(label, 14, colors.ink, false), new LinearLayout.LayoutParams(0, -2, 1));
        TextView value = colors.text("—", 14, colors.ink, true);
        // Tags identify the values independently of the displayed text.
        value.setTag(tag);
        layout.addView(value, new LinearLayout.LayoutParams(-2, -2));
        parent.addView(layout);
        return value;
    }

    private Button action(LinearLayout parent, String label, String tag, Runnable run) {
        Button button = colors.button(label, null, false, false);
        button.setTag(tag);
        button.setMinHeight(dp(44));
        button.setMinimumHeight(dp(44));
        button.setOnClickListener(ignored -> run.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
        // Only buttons after the first get a leading gap, so the row starts flush.
        if (parent.getChildCount() != 0) params.setMarginStart(dp(6));
        parent.addView(button, params);
        return button;
    }

    private int dp(int value) {
        // Converts density-independent pixels to device pixels, rounding to the nearest pixel.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    static JSONObject body(String action, long revision) {
        // Builds the change request body. It returns null for an unknown action or a revision
        // outside 0 through MAX_SAFE_INTEGER, so an unsafe revision is never serialized.
        if (!("start".equals(action) || "stop".equals(action) || RESET.equals(action))
                || revision < 0 || revision > MAX_SAFE_INTEGER) return null;
        try {
            return new JSONObject().put("action", action).put("revision", revision);
        } catch (JSONException ignored) {
            return null;
        }
    }
}
