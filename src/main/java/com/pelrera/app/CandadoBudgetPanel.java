/*
 * Builds an Android panel where a club actor sees how much was collected for Candado and sets its
 * budget limit in USD, stored as whole points. attach() builds the views and restores any saved
 * intent from api.pendingCandadoBudget, refresh() reads the server policy, and review() confirms
 * before send() submits. Every callback is guarded by usable() and by the epoch counter, so
 * responses arriving after detach or re-attach are dropped or re-run. A BudgetDraft keeps typed
 * text apart from the last server value so refreshes don't overwrite edits. paint() derives button
 * and input state from the shared flags.
 */
package com.pelrera.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;

final class CandadoBudgetPanel {
    static final String ROUTE = "/api/bolita/club/candado-fund";
    private static final String TAG = "club.network.currencyRates.candado";
    /**
     * Upper bound on any point amount: parseUsd rejects parsed values above it, and signedWhole
     * rejects JSON integers outside minus this to plus this.
     */
    private static final long MAX_POINTS = 9007199254740991L;
    /**
     * Points per USD: parseUsd multiplies the typed dollars by this, so "2,5" becomes 11500
     * points.
     */
    private static final BigDecimal USD_POINTS = BigDecimal.valueOf(4_600L);
    private static final ChipDisplay.Rate USD_RATE = new ChipDisplay.Rate("USD", USD_POINTS, BigDecimal.ONE, 2);

    private final Activity activity;
    private final ClubPanel.Palette colors;
    private final NativeApi api;
    private final String actor;
    private final BooleanSupplier active;
    private final BudgetDraft draft = new BudgetDraft();
    private LinearLayout panel;
    private TextView feedback;
    private TextView collected;
    private EditText amount;
    private Button save;
    private AlertDialog confirmation;
    private boolean allowed;
    private boolean attached;
    /**
     * True only after the stored intent was read without error and passed validIntent; until then
     * saving stays disabled.
     */
    private boolean storageReady;
    /**
     * Set only by apply after a valid server snapshot; cleared on any failed read, 404 or 401/403.
     */
    private boolean writable;
    private boolean reading;
    private boolean busy;
    /**
     * Records a refresh requested while a read or save was in flight, replayed once by
     * runPendingRefresh.
     */
    private boolean pendingRefresh;
    /**
     * Set by render while it writes the field, so the text watcher doesn't mark the draft as
     * edited.
     */
    private boolean applyingText;
    /**
     * Incremented by attach, detach and send; async callbacks compare the value captured at
     * request time to detect a stale response.
     */
    private long epoch;
    private String message = "";
    /**
     * Saved intent not yet confirmed; while non-null the save button resends it unchanged and the
     * amount field is locked.
     */
    private JSONObject operation;

    CandadoBudgetPanel(
        Activity activity,
        ClubPanel.Palette colors,
        NativeApi api,
        String actor,
        BooleanSupplier active
    ) {
        this.activity = activity;
        this.colors = colors;
        this.api = api;
        this.actor = actor;
        this.active = active;
    }

    /**
     * Revoking permission detaches at once, so attach must be called again after re-allowing.
     */
    void setAllowed(boolean allowed) {
        this.allowed = allowed;
        if (!allowed) {
            detach();
        }
    }

    View attach() {
        // Any read started before this attach sees a changed epoch and re-runs rather than
        // trusting its old result.
        epoch += 1L;
        attached = true;
        storageReady = false;
        writable = false;
        panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(0, colors.dp(16), 0, 0);
        panel.setTag(TAG);

        LinearLayout split = new LinearLayout(activity);
        LinearLayout input = new LinearLayout(activity);
        input.setOrientation(LinearLayout.VERTICAL);
        LinearLayout total = new LinearLayout(activity);
        total.setOrientation(LinearLayout.VERTICAL);
        total.setPadding(colors.dp(12), 0, 0, 0);
        input.addView(colors.text("Límite de Candado", 15, colors.ink, true));
        total.addView(colors.text("Recogido en Candado", 15, colors.ink, true));
        collected = colors.text("— USD", 17, colors.accent, true);
        collected.setTag(TAG + ".collected");
        total.addView(collected);

        amount = new EditText(activity);
        amount.setTag(TAG + ".input");
        amount.setContentDescription("Nuevo límite de Candado en USD");
        amount.setHint("Límite en USD");
        amount.setHintTextColor(colors.muted);
        amount.setTextColor(colors.ink);
        amount.setSingleLine(true);
        amount.setKeyListener(DigitsKeyListener.getInstance("0123456789.,"));
        amount.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        amount.setFilters(new InputFilter[] {
            new InputFilter.LengthFilter(24)
        });
        amount.setText(draft.value());
        amount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence value, int start, int before, int count) {
            }

            @Override
            public void onTextChanged(CharSequence value, int start, int before, int count) {
                // Only user typing reaches the draft; paint runs either way so the button follows
                // the current text.
                if (!applyingText) {
                    draft.edit(value.toString());
                }
                paint();
            }

            @Override
            public void afterTextChanged(Editable value) {
            }
        });
        input.addView(amount, new LinearLayout.LayoutParams(-1, colors.dp(48)));

        split.addView(input, new LinearLayout.LayoutParams(0, -2, 1));
        split.addView(total, new LinearLayout.LayoutParams(0, -2, 1));
        panel.addView(split);

        save = colors.button("Guardar límite", null, false, false);
        save.setTag(TAG + ".save");
        save.setOnClickListener(view -> review());
        panel.addView(save);

        feedback = colors.text("", 13, colors.accent, false);
        feedback.setTag(TAG + ".status");
        feedback.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        panel.addView(feedback);

        try {
            operation = api.pendingCandadoBudget(actor);
            // An invalid stored intent is handled like a failed read: storageReady stays false and
            // the error message is shown.
            if (operation != null && !validIntent(operation)) {
                throw new IllegalStateException();
            }
            storageReady = true;
            if (operation != null) {
                // The stored amount becomes the draft and is marked dirty, so a later refresh
                // through draft.read keeps it instead of the server value.
                draft.bind(operation.optLong("amountPoints"));
                draft.dirty = true;
                render();
            }
            message = "";
        } catch (Exception ignored) {
            message = "No se pudo comprobar el cambio anterior. Vuelve a abrir esta pantalla.";
        }
        paint();
        return panel;
    }

    /**
     * Views are nulled so paint and render stop at their null checks; the epoch bump makes
     * in-flight callbacks re-check before touching anything.
     */
    void detach() {
        epoch += 1L;
        attached = false;
        if (confirmation != null) {
            confirmation.dismiss();
        }
        confirmation = null;
        panel = null;
        feedback = null;
        collected = null;
        amount = null;
        save = null;
    }

    void refresh() {
        if (!usable()) {
            return;
        }
        // Only one request runs at a time; a refresh asked for during a read or save is deferred,
        // not dropped.
        if (reading || busy) {
            pendingRefresh = true;
            return;
        }
        reading = true;
        long token = epoch;
        api.candadoBudget(actor, (policy, error) -> {
            reading = false;
            if (!usable()) {
                return;
            }
            // The panel was re-attached or a save started while this read was in flight.
            if (token != epoch) {
                refresh();
                return;
            }
            if (busy) {
                pendingRefresh = true;
                return;
            }
            // A 404 hides the whole panel; only a later successful apply makes it visible again.
            if (error != null && error.status == 404) {
                panel.setVisibility(View.GONE);
                writable = false;
            } else if (error != null && (error.status == 401 || error.status == 403)) {
                writable = false;
                collected.setText("— USD");
                message = "No tienes permiso para cambiar el límite de Candado.";
            } else if (!apply(policy, error)) {
                writable = false;
                message = "No se pudo actualizar el límite. Vuelve a comprobarlo.";
            }
            paint();
            runPendingRefresh();
        });
    }

    /**
     * Returns false without touching views when the read failed or the snapshot is inconsistent.
     * On success it clears only the two failure messages refresh sets, so a message such as
     * "Límite confirmado." survives the follow-up refresh.
     */
    private boolean apply(JSONObject policy, NativeApi.ApiError error) {
        if (error != null || !validSnapshot(policy)) {
            return false;
        }
        writable = true;
        panel.setVisibility(View.VISIBLE);
        if (message.equals("No se pudo actualizar el límite. Vuelve a comprobarlo.")
            || message.equals("No tienes permiso para cambiar el límite de Candado.")) {
            message = "";
        }
        // The server budget replaces the field only when the user hasn't edited it and it isn't
        // focused.
        if (draft.read(policy.optLong("budgetPoints"), amount.hasFocus())) {
            render();
        }
        collected.setText(usd(policy.optLong("collectedPoints")));
        return true;
    }

    private void review() {
        if (!usable() || busy || !storageReady) {
            return;
        }
        // Retry path: the pending intent is resent with its original requestId, without a dialog.
        if (operation != null) {
            send(operation);
            return;
        }
        long points = draft.points();
        // A negative draft means the text didn't parse; a non-null confirmation stops a second
        // dialog from opening.
        if (!writable || points < 0L || confirmation != null) {
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(activity, colors.alertTheme())
            .setTitle("Cambiar límite de Candado")
            .setMessage("Establecer el límite en " + usd(points) + ".")
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Guardar límite", (ignored, which) -> {
                // State is checked again on click because a refresh, save or detach may have
                // happened while the dialog was open.
                if (!usable() || !writable || busy || operation != null) {
                    return;
                }
                try {
                    // A fresh requestId for every confirmed save; the four keys match exactly what
                    // validIntent requires.
                    send(new JSONObject()
                        .put("requestId", UUID.randomUUID().toString())
                        .put("denominationVersion", 2)
                        .put("action", "set-budget")
                        .put("amountPoints", points));
                } catch (JSONException error) {
                    message = "No se pudo preparar el límite.";
                    paint();
                }
            })
            .create();
        confirmation = dialog;
        dialog.setOnDismissListener(ignored -> {
            // Compares identity so a late dismissal of an older dialog can't clear a newer one.
            if (confirmation == dialog) {
                confirmation = null;
            }
        });
        colors.skinAlert(dialog);
        dialog.show();
    }

    private void send(JSONObject next) {
        if (!usable() || busy) {
            return;
        }
        // The bump forces any read already in flight to re-run once it returns, since its data
        // predates this save.
        epoch += 1L;
        busy = true;
        message = "Guardando límite…";
        paint();
        api.submitCandadoBudget(actor, next, (policy, error) -> {
            busy = false;
            try {
                operation = api.pendingCandadoBudget(actor);
            } catch (Exception ignored) {
                // A failed re-read leaves saving disabled until the panel is attached again.
                storageReady = false;
            }
            if (!usable()) {
                return;
            }
            if (error == null && validSnapshot(policy)) {
                // On success the server value is bound even over a dirty draft, bypassing
                // draft.read's guard.
                draft.bind(policy.optLong("budgetPoints"));
                render();
            }
            boolean applied = error == null && apply(policy, null);
            if (applied) {
                message = "Límite confirmado.";
            } else {
                // A server error shows its own message; a null error with a bad snapshot gets the
                // generic text.
                message = error == null ? "No se pudo comprobar el límite." : error.getMessage();
                if (error != null && (error.status == 401 || error.status == 403)) {
                    writable = false;
                }
            }
            paint();
            refresh();
        });
    }

    /**
     * The save button stays enabled for a retry even when not writable, while the amount field is
     * locked during a retry or save.
     */
    private void paint() {
        if (save == null) {
            return;
        }
        boolean retry = operation != null;
        save.setText(busy ? "Guardando límite…" : "Guardar límite");
        save.setEnabled(usable()
            && !busy
            && storageReady
            && (retry || (writable && draft.points() >= 0L)));
        amount.setEnabled(usable() && !busy && !retry && writable);
        feedback.setText(message);
    }

    private void render() {
        if (amount != null && !amount.getText().toString().equals(draft.value())) {
            applyingText = true;
            amount.setText(draft.value());
            applyingText = false;
        }
    }

    private boolean usable() {
        return attached && allowed && active.getAsBoolean();
    }

    private void runPendingRefresh() {
        if (!pendingRefresh) {
            return;
        }
        pendingRefresh = false;
        refresh();
    }

    static String usd(long points) {
        return ChipDisplay.amount(USD_RATE, points);
    }

    /**
     * Returns -1 for anything invalid. "12,345" becomes 12.345 × 4600 = 56787 points; "0.0001"
     * gives 0.46, and longValueExact throws because of the fraction, so it returns -1. Exponents
     * and signs fail the regex.
     */
    static long parseUsd(String value) {
        if (value == null || !value.matches("[0-9]{1,18}([.,][0-9]{1,6})?")) {
            return -1L;
        }
        try {
            BigDecimal points = new BigDecimal(value.replace(',', '.'))
                .multiply(USD_POINTS);
            long exact = points.longValueExact();
            return exact < 0L || exact > MAX_POINTS ? -1L : exact;
        } catch (ArithmeticException ignored) {
            return -1L;
        }
    }

    /**
     * Requires exactly these four keys. Because whole returns -1 for anything but an in-range
     * Integer or Long, a version stored as 2.0 fails.
     */
    static boolean validIntent(JSONObject value) {
        return value != null
            && value.length() == 4
            && ClubProfilePolicy.uuid(value.optString("requestId"))
            && "set-budget".equals(value.opt("action"))
            && whole(value, "denominationVersion") == 2L
            && whole(value, "amountPoints") >= 0L;
    }

    /**
     * The fields must be consistent: budget 10000 with reserved 2500 requires available 7500.
     * collectedPoints may be negative but must be a whole number in range.
     */
    static boolean validSnapshot(JSONObject value) {
        if (value == null || whole(value, "denominationVersion") != 2L) {
            return false;
        }
        long budget = whole(value, "budgetPoints");
        long reserved = whole(value, "reservedPoints");
        long available = whole(value, "availablePoints");
        return budget >= 0L
            && reserved >= 0L
            && available >= 0L
            && reserved <= budget
            && available == budget - reserved
            && signedWhole(value, "collectedPoints") != Long.MIN_VALUE;
    }

    /**
     * first is a server response and second the submitted intent; the response's receipt must echo
     * the same requestId and amount, carry a positive "at", and the response must have a boolean
     * duplicate flag.
     */
    static boolean matchesReceipt(JSONObject first, JSONObject second) {
        JSONObject receipt = first == null ? null : first.optJSONObject("receipt");
        return validIntent(second)
            && validSnapshot(first)
            && receipt != null
            && second.optString("requestId").equals(receipt.opt("requestId"))
            && "set-budget".equals(receipt.opt("action"))
            && whole(receipt, "at") > 0L
            && whole(second, "amountPoints") == whole(receipt, "amountPoints")
            && first.opt("duplicate") instanceof Boolean;
    }

    /**
     * Text is what the field shows; baseline is the formatted text of the last bound server value.
     * While the two match, points() returns the bound points directly instead of reparsing the
     * formatted string.
     */
    static final class BudgetDraft {
        String text = "";
        String baseline = "";
        /**
         * A value of -1 means nothing is bound yet, so points() always parses the text.
         */
        long baselinePoints = -1L;
        boolean dirty;

        void edit(String value) {
            text = value;
            dirty = true;
        }

        void bind(long points) {
            baselinePoints = points;
            baseline = ChipDisplay.input(USD_RATE, points);
            text = baseline;
            dirty = false;
        }

        /**
         * Returns true only when it rebound, telling the caller to re-render the field.
         */
        boolean read(long points, boolean editing) {
            if (!dirty && !editing) {
                bind(points);
                return true;
            }
            return false;
        }

        String value() {
            return text;
        }

        long points() {
            return baselinePoints >= 0L && baseline.equals(text)
                ? baselinePoints
                : parseUsd(text);
        }
    }

    /**
     * Folds negatives and invalid values into -1, so callers need only test for a value of zero or
     * more.
     */
    private static long whole(JSONObject value, String key) {
        long amount = signedWhole(value, key);
        return amount >= 0L ? amount : -1L;
    }

    /**
     * Only Integer or Long values count; doubles, strings, missing keys and out-of-range numbers
     * return Long.MIN_VALUE as the failure marker.
     */
    private static long signedWhole(JSONObject value, String key) {
        Object raw = value.opt(key);
        if (!(raw instanceof Integer) && !(raw instanceof Long)) {
            return Long.MIN_VALUE;
        }
        long amount = ((Number) raw).longValue();
        return amount >= -MAX_POINTS && amount <= MAX_POINTS ? amount : Long.MIN_VALUE;
    }
}
