/*
 * Runs a dialog for editing per-USD exchange rates for a fixed list of currency codes, a T
 * discount, and a game commission percentage, and hosts two other settings panels. Opening
 * restores any stored rate change, builds the views, paints cached values, then fetches the rate
 * snapshot and the commission settings. A rate edit becomes a row draft, is validated in submit,
 * stored through the API as the pending payload before it is sent, and is cleared only after an
 * exact receipt or a definitive rejection. The reading, sending and refreshQueued flags serialize
 * rate fetches: a refresh requested during either is run after it finishes. Dismissing clears the
 * view references, and callbacks that arrive after that return early because the dialog is null.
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
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;

final class UnionCurrencyRatesDialog {
    static final String ROUTE = "/api/union/network/currency-rates";
    /**
     * Used for the settings read, the commission write, and to recognize a stored commission
     * intent by its route.
     */
    static final String COMMISSION_ROUTE = "/api/game/admin/settings";
    private static final String TAG = "club.network.currencyRates";
    // Highest version that can still be sent as the expected version of a new rate.
    private static final long LAST_WRITABLE_VERSION = 9007199254740990L;
    /**
     * Parallel to NAMES by index, and the order here is the row order on screen. The USD and T
     * codes get special handling throughout the class.
     */
    private static final String[] CODES = {"USD", "MN", "T", "EUR", "RUB", "BRL"};
    private static final String[] NAMES = {"Dólar (USD) · fijo", "Fichas", "T · descuento en fichas",
        "Euro (EUR)", "Rublo (RUB)", "Real brasileño (BRL)"};

    private final Activity activity;
    private final ClubPanel.Palette colors;
    private final NativeApi api;
    private final String actor;
    private final BooleanSupplier active;
    /**
     * One row per code, created once in the constructor. The rows outlive each dialog, so drafts
     * and saved values persist across close and reopen, while their views are rebuilt.
     */
    private final Row[] rows = new Row[CODES.length];
    private final CandadoBudgetPanel candadoBudget;
    private final DebtSettingsPanel debtSettings;
    private boolean allowed;
    private AlertDialog dialog;
    /**
     * Rate payload that was stored through the API before sending. While it is set, only its row
     * can be submitted, that row's field is locked and shows the pending rate, and other rows
     * cannot start a new submission.
     */
    private JSONObject pending;
    private TextView feedback;
    private TextView commissionCurrent;
    private TextView commissionStatus;
    private EditText commissionInput;
    private Button commissionSave;
    /**
     * Last percent the server confirmed. It stays null until a read or write succeeds, and it is
     * kept when a later read fails.
     */
    private BigDecimal commissionSaved;
    /**
     * Stored commission intent. While it is set, the input is disabled and Guardar retries it
     * instead of sending the typed text.
     */
    private JSONObject commissionPending;
    /**
     * Text typed by the user. Null means the field shows commissionSaved.
     */
    private String commissionDraft;
    private boolean commissionReading, commissionSending, commissionReplacing;
    /**
     * -1 means no snapshot has been applied yet. Submission requires a value between 0 and
     * LAST_WRITABLE_VERSION.
     */
    private long version = -1;
    /**
     * Protocol version passed with the pending payload. Payloads built here always use 2, and a
     * restored payload with 1 adds an extra fichas line to its row's label.
     */
    private int pendingFxVersion = 2;
    /**
     * pendingReadable is false when the stored pending rate could not be read, which blocks every
     * submission. replacingText silences the row watchers during programmatic updates, and
     * protocolReady is false after an unreadable snapshot, which disables all rate fields.
     */
    private boolean reading, sending, pendingReadable, refreshQueued, replacingText, protocolReady, tAvailable;
    /**
     * Kept even while no dialog exists, and shown again by updateFields when the dialog reopens.
     */
    private String status = "";

    /**
     * Builds the palette and both sub-panels once, along with the rows. The same instances are
     * reattached on each open.
     */
    UnionCurrencyRatesDialog(Activity activity, boolean modern, NativeApi api, String actor,
                             BooleanSupplier active) {
        this.activity = activity;
        colors = new ClubPanel.Palette(activity, modern);
        this.api = api;
        this.actor = actor;
        this.active = active;
        candadoBudget = new CandadoBudgetPanel(activity, colors, api, actor, active);
        debtSettings = new DebtSettingsPanel(colors, api, actor, active);
        for (int i = 0; i < rows.length; i++) rows[i] = new Row(CODES[i], NAMES[i]);
    }

    /**
     * Revoking permission also turns off debt settings and closes the dialog. Granting it does not
     * enable debt settings, which setDebtConfigurationAllowed controls on its own.
     */
    void setAllowed(boolean allowed) {
        this.allowed = allowed;
        candadoBudget.setAllowed(allowed);
        if (!allowed) debtSettings.setAllowed(false);
        if (!allowed) close();
    }

    void setDebtConfigurationAllowed(boolean allowed) {
        debtSettings.setAllowed(allowed);
    }
    void open() {
        // A second open while a dialog exists does nothing.
        if (!allowed || !active.getAsBoolean() || dialog != null) return;
        pendingReadable = false;
        try {
            JSONObject raw = api.pendingCurrencyRate(actor);
            FxUsdRates.Pending typed = FxUsdRates.pending(raw);
            // A stored value that FxUsdRates cannot parse is turned into an exception. That leaves
            // pendingReadable false and pending null, so the dialog opens but every save stays
            // disabled.
            if (raw != null && typed == null) throw new JSONException("Invalid pending rate");
            pending = typed == null ? null : typed.payload;
            pendingFxVersion = typed == null ? 2 : typed.fxVersion;
            pendingReadable = true;
            // Seeds the pending rate into the row draft unless the user already has one. draftBase
            // takes the current savedKey, which is null on the first open.
            for (Row row : rows) if (pendingFor(row) && row.draft == null) {
                row.draft = editorValue(row, pending.optString("rate"));
                row.draftBase = row.savedKey;
            }
        } catch (Exception exception) { pending = null; }

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(colors.dp(19), colors.dp(6), colors.dp(19), colors.dp(13));
        // Lets root take focus at the requestFocus call below, so no EditText grabs focus and
        // shows the keyboard.
        root.setFocusableInTouchMode(true);
        root.setTag("club.network.currencyRates.form");
        root.addView(colors.text("Por 1 USD: cuántas fichas, euros, rublos o reales. El dólar siempre vale 1.",
            14, colors.ink, false));
        root.addView(colors.text("El descuento de T se aplica al valor de una ficha. Las tasas por USD son independientes.",
            13, colors.muted, false));
        feedback = colors.text("", 13, colors.accent, true);
        feedback.setTag("club.network.currencyRates.status");
        feedback.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        feedback.setPadding(0, colors.dp(5), 0, colors.dp(5));
        root.addView(feedback);
        for (Row row : rows) root.addView(buildRow(row));
        root.addView(buildCommission());
        root.addView(candadoBudget.attach());
        root.addView(debtSettings.attach(activity));
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(root);
        dialog = new AlertDialog.Builder(activity, colors.alertTheme()).setTitle("Tipos de cambio")
            .setView(scroll).setNegativeButton("Cerrar", null).create();
        // The identity check stops the dismissal of an older dialog from clearing references that
        // belong to a newer one. The nulled views make pending callbacks and paint methods return
        // early.
        dialog.setOnDismissListener(dismissed -> { if (dialog == dismissed) {
            dialog = null;
            feedback = null;
            commissionInput = null; commissionCurrent = null; commissionStatus = null;
            commissionSave = null;
            candadoBudget.detach();
            debtSettings.detach();
            for (Row row : rows) {
                row.currentRate = null;
                row.field = null;
                row.submit = null;
            }
        } });
        colors.skinAlert(dialog);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(colors.accent);
        root.requestFocus();
        if (!pendingReadable) setStatus("No se pudo comprobar un cambio anterior. Cierra y vuelve a abrir el panel.");
        else if (version < 0) setStatus("Consultando los tipos de cambio…");
        // Paints the values cached from an earlier open before the fresh fetches below return.
        updateFields();
        refresh();
        refreshCommission();
    }

    /**
     * Builds the commission editor. restoreCommissionPending runs before the first paint, so a
     * stored intent shows its percent and locks the input right away.
     */
    private LinearLayout buildCommission() {
        LinearLayout section = new LinearLayout(activity);
        section.setOrientation(LinearLayout.VERTICAL);
        section.setPadding(0, colors.dp(16), 0, 0);
        section.addView(colors.text("Comisión de los juegos", 15, colors.ink, true));
        section.addView(colors.text("Porcentaje del bote igualado. Se aplica desde la próxima partida.",
            13, colors.muted, false));
        commissionCurrent = colors.text("Consultando porcentaje…", 13, colors.muted, false);
        section.addView(commissionCurrent);
        LinearLayout editor = new LinearLayout(activity);
        editor.setGravity(android.view.Gravity.CENTER_VERTICAL);
        commissionInput = new EditText(activity);
        commissionInput.setSingleLine(true);
        commissionInput.setTag("club.network.currencyRates.commission.input");
        commissionInput.setContentDescription("Porcentaje de comisión de los juegos");
        commissionInput.setTextColor(colors.ink);
        commissionInput.setHint("Porcentaje");
        commissionInput.setHintTextColor(colors.muted);
        // Accepts both dot and comma, because commissionPercent treats a comma as the decimal
        // point.
        commissionInput.setKeyListener(DigitsKeyListener.getInstance("0123456789.,"));
        commissionInput.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // Six characters are enough for the longest valid value, such as 100,00.
        commissionInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        editor.addView(commissionInput, new LinearLayout.LayoutParams(0, colors.dp(48), 1));
        editor.addView(colors.text("%", 16, colors.ink, true));
        commissionSave = colors.button("Guardar", null, false, false);
        commissionSave.setTag("club.network.currencyRates.commission.save");
        commissionSave.setOnClickListener(ignored -> submitCommission());
        editor.addView(commissionSave);
        section.addView(editor);
        commissionStatus = colors.text("", 13, colors.accent, false);
        commissionStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        section.addView(commissionStatus);
        commissionInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence ignored, int start, int count, int after) { }
            public void onTextChanged(CharSequence value, int start, int before, int count) {
                // Skips the setText issued by paintCommission, so a refresh does not turn the
                // saved value into a draft.
                if (commissionReplacing) return;
                commissionDraft = value.toString();
                paintCommission();
            }
            public void afterTextChanged(Editable ignored) { }
        });
        restoreCommissionPending();
        paintCommission();
        return section;
    }

    /**
     * Reloads the stored intent on each call. A stored intent for another route, an unparsable
     * percent, or an exception from the API leaves commissionPending null. A kept payload's
     * percent is shown with a comma.
     */
    private void restoreCommissionPending() {
        commissionPending = null;
        try {
            JSONObject pending = api.pendingIntent(actor);
            if (pending == null || !COMMISSION_ROUTE.equals(pending.optString("route"))) return;
            JSONObject payload = pending.optJSONObject("payload");
            if (payload != null && commissionPercent(payload.optString("percent")) != null) {
                commissionPending = payload;
                commissionDraft = payload.optString("percent").replace('.', ',');
            }
        } catch (Exception ignored) { }
    }

    private void refreshCommission() {
        // Skips while a read or write is in flight, so responses cannot overlap.
        if (dialog == null || !allowed || !active.getAsBoolean()
                || commissionReading || commissionSending) return;
        commissionReading = true;
        api.request(COMMISSION_ROUTE, null, (response, error) -> {
            commissionReading = false;
            if (dialog == null || !allowed || !active.getAsBoolean()) return;
            if (error != null) { commissionStatus.setText(error.getMessage()); paintCommission(); return; }
            JSONObject settings = response == null ? null : response.optJSONObject("settings");
            // The percent must arrive as a JSON number and also parse. For example, the string "5"
            // is rejected here, and the failure message is shown while commissionSaved keeps its
            // old value.
            BigDecimal percent = settings == null || !(settings.opt("percent") instanceof Number) ? null
                : commissionPercent(settings.optString("percent"));
            if (percent == null) { commissionStatus.setText("No se pudo comprobar el porcentaje."); return; }
            commissionSaved = percent;
            paintCommission();
        });
    }

    private void paintCommission() {
        if (commissionInput == null) return;
        commissionCurrent.setText(commissionSaved == null ? "Porcentaje pendiente de comprobar"
            : "Vigente · " + commissionSaved.toPlainString().replace('.', ',') + " %");
        // Display precedence is the draft first, then the saved value, then an empty field.
        String displayed = commissionDraft != null ? commissionDraft
            : commissionSaved == null ? "" : commissionSaved.toPlainString().replace('.', ',');
        // Keeps the text watcher from treating this programmatic update as user input.
        commissionReplacing = true;
        try {
            // Skipping an unchanged setText keeps the user's cursor position while typing.
            if (!displayed.contentEquals(commissionInput.getText())) {
                commissionInput.setText(displayed);
            }
        } finally {
            commissionReplacing = false;
        }
        commissionInput.setEnabled(!commissionSending && commissionPending == null);
        commissionSave.setText("Guardar");
        // Enabled to retry a stored intent, or once a saved value is known and the shown text
        // parses. Equal values are allowed, and submitCommission then treats them as a no-op.
        commissionSave.setEnabled(!sending && !commissionSending && (commissionPending != null
            || (commissionSaved != null && commissionPercent(displayed) != null)));
    }

    /**
     * Either retries the stored intent or writes a new percent. The callback shows the outcome,
     * then rereads settings.
     */
    private void submitCommission() {
        if (dialog == null || !allowed || !active.getAsBoolean()
                || commissionSending || sending) return;
        // Reloads the stored intent first, so the retry-or-write choice uses the current stored
        // state.
        restoreCommissionPending();
        BigDecimal percent = commissionPercent(commissionInput.getText().toString());
        if (commissionPending == null && (percent == null || commissionSaved == null)) return;
        // An unchanged value only drops the draft. For example, with 5 saved, typing "5,00" parses
        // to 5 and compares equal, so nothing is sent.
        if (commissionPending == null && percent.compareTo(commissionSaved) == 0) {
            commissionDraft = null;
            paintCommission();
            return;
        }
        commissionSending = true;
        commissionStatus.setText("Confirmando porcentaje…");
        paintCommission();
        updateControls();
        NativeApi.Callback callback = (response, error) -> {
            commissionSending = false;
            // Reloaded after every response, so an intent the API still holds keeps the input
            // locked and the button in retry mode.
            restoreCommissionPending();
            if (dialog == null || !allowed || !active.getAsBoolean()) return;
            if (error == null) {
                JSONObject settings = response == null ? null : response.optJSONObject("settings");
                BigDecimal saved = settings == null ? null
                    : commissionPercent(settings.optString("percent"));
                if (saved != null) {
                    commissionSaved = saved;
                    commissionDraft = null;
                    commissionStatus.setText("Porcentaje guardado · "
                        + saved.toPlainString().replace('.', ',') + " %");
                } else commissionStatus.setText("Confirma el porcentaje vigente al volver a consultar.");
            } else commissionStatus.setText(error.getMessage());
            paintCommission();
            updateControls();
            // Rereads the settings after each outcome. By now commissionSending is false, so
            // refreshCommission does not skip.
            refreshCommission();
        };
        if (commissionPending != null) {
            // The retry ignores the typed text and resends what the API stored.
            api.retryPending(actor, callback);
            return;
        }
        try {
            // Sent as a JSON number. For example, "12,5" becomes 12.5.
            JSONObject payload = new JSONObject().put("percent", percent.doubleValue());
            api.mutate(actor, COMMISSION_ROUTE, payload, callback);
        } catch (JSONException exception) {
            commissionSending = false;
            commissionStatus.setText("No se pudo preparar el porcentaje.");
            paintCommission();
        }
    }

    /**
     * Accepts digits with an optional one or two decimals after a dot or comma, in the range 0 to
     * 100. Trailing zeros are stripped: "12,50" gives 12.5, and "100" gives 1E+2, which
     * toPlainString shows as 100. Signs, thousands separators and three decimals fail the pattern
     * and return null.
     */
    static BigDecimal commissionPercent(String raw) {
        if (raw == null || !raw.trim().replace(',', '.').matches("[0-9]+(?:\\.[0-9]{1,2})?")) return null;
        BigDecimal amount = new BigDecimal(raw.trim().replace(',', '.'));
        return amount.signum() < 0 || amount.compareTo(new BigDecimal("100")) > 0
            ? null : amount.stripTrailingZeros();
    }

    /**
     * Builds one rate editor. The view tags embed the row code, and only the T row gets a % suffix
     * because its field holds a discount percentage rather than a rate.
     */
    private LinearLayout buildRow(Row row) {
        LinearLayout group = new LinearLayout(activity);
        group.setOrientation(LinearLayout.VERTICAL);
        group.setPadding(0, colors.dp(7), 0, 0);
        TextView label = colors.text(row.name, 15, colors.ink, true);
        group.addView(label);
        row.currentRate = colors.text("", 13, colors.muted, false);
        group.addView(row.currentRate);
        LinearLayout editor = new LinearLayout(activity);
        editor.setGravity(android.view.Gravity.CENTER_VERTICAL);
        row.field = new EditText(activity);
        row.field.setTag("club.network.currencyRates.input." + row.code);
        row.field.setContentDescription("T".equals(row.code) ? "Porcentaje de descuento de T"
            : "USD".equals(row.code) ? "Dólar fijo: 1 USD" : row.name + " por 1 USD");
        row.field.setHint("T".equals(row.code) ? "Porcentaje" : "Cantidad");
        row.field.setHintTextColor(colors.muted);
        row.field.setTextColor(colors.ink);
        row.field.setSingleLine(true);
        row.field.setKeyListener(DigitsKeyListener.getInstance("0123456789.,"));
        row.field.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        row.field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)});
        row.field.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editor.addView(row.field, new LinearLayout.LayoutParams(0, colors.dp(48), 1));
        if ("T".equals(row.code)) editor.addView(colors.text("%", 14, colors.ink, true));
        row.submit = colors.button("Guardar", null, false, false);
        row.submit.setTag("club.network.currencyRates.save." + row.code);
        row.submit.setContentDescription("Guardar tipo de cambio de " + row.code);
        row.submit.setOnClickListener(ignored -> submit(row));
        LinearLayout.LayoutParams submitParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        submitParams.setMarginStart(colors.dp(8));
        editor.addView(row.submit, submitParams);
        group.addView(editor);
        row.field.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence value, int start, int count, int after) { }
            public void onTextChanged(CharSequence value, int start, int before, int count) {
                if (replacingText) return;
                // draftBase records the savedKey at the moment editing began, and submit compares
                // it against the current key.
                if (row.draft == null) row.draftBase = row.savedKey;
                String typed = value.toString();
                // Typing back the saved value clears the draft, which disables Guardar for that
                // row.
                row.draft = typed.equals(editorValue(row, row.saved)) ? null : typed;
                updateControls();
            }
            public void afterTextChanged(Editable value) { }
        });
        return group;
    }

    void refresh() {
        if (dialog == null || !allowed || !active.getAsBoolean()) return;
        // The sub-panels refresh on every call, even when the rate fetch below is only queued.
        candadoBudget.refresh();
        debtSettings.refresh();
        // A fetch during a read or send would race with it, so it is deferred to runQueuedRefresh.
        if (reading || sending) {
            refreshQueued = true;
            return;
        }
        reading = true;
        api.clubCurrencyRates(actor, null, (response, error) -> {
            reading = false;
            if (!allowed || dialog == null || !active.getAsBoolean()) return;
            boolean authDenied = error != null
                && (error.status == 401 || error.status == 403);
            if (error == null && applySnapshot(response)) {
                if ("Consultando los tipos de cambio…".equals(status)) setStatus("");
            } else if (!authDenied && error != null && pendingReadable
                && pending == null && version < 0) {
                setStatus("No se pudieron consultar los tipos de cambio.");
            }
            if (authDenied) close();
            runQueuedRefresh();
        });
    }

    /**
     * Returns false only for an unreadable snapshot, which also sets protocolReady to false and
     * disables every rate field until a readable one arrives.
     */
    private boolean applySnapshot(JSONObject response) {
        FxUsdRates snapshot = FxUsdRates.read(response);
        if (snapshot == null) {
            protocolReady = false;
            setStatus(FxUsdRates.protocol(response) == 1
                ? "El servidor necesita actualizarse para las tasas independientes."
                : "No se pudieron comprobar las tasas. Se conservan los últimos valores confirmados.");
            updateControls();
            return false;
        }
        protocolReady = true;
        // Clears only the two snapshot messages set above, and leaves other statuses such as a
        // save confirmation in place.
        if (status.equals("El servidor necesita actualizarse para las tasas independientes.")
                || status.equals("No se pudieron comprobar las tasas. Se conservan los últimos valores confirmados.")) {
            setStatus("");
        }
        // An older snapshot counts as success but changes nothing, so a late read cannot overwrite
        // newer values. An equal version is applied again.
        if (snapshot.version < version) return true;
        version = snapshot.version;
        tAvailable = snapshot.tRate != null;
        for (Row row : rows) {
            FxUsdRates.Quote usd = snapshot.get(row.code);
            if ("T".equals(row.code)) {
                // The T row reads tRate instead of a quote. Its key is numerator:denominator, and
                // its label is null when the rate requires correction, which makes updateFields
                // ask for a discount under 100 %.
                row.saved = snapshot.tRate == null ? null : snapshot.tRate.rate;
                row.savedKey = snapshot.tRate == null ? null
                    : snapshot.tRate.numerator + ":" + snapshot.tRate.denominator;
                row.savedLabel = snapshot.tRate == null || snapshot.tRate.requiresCorrection
                    ? null : snapshot.tRate.equivalentFichas();
            } else {
                row.saved = usd == null ? null : usd.decimal;
                row.savedKey = usd == null ? null : usd.key();
                row.savedLabel = usd == null ? null : usd.label();
            }
        }
        updateFields();
        return true;
    }

    /**
     * Validates the row draft, then stores and sends a new rate. It can also resend the stored
     * pending payload.
     */
    private void submit(Row row) {
        if (!allowed || !pendingReadable || !protocolReady || dialog == null
            || !active.getAsBoolean() || sending) return;
        if (pending != null) {
            // With a pending rate, only its row's button acts, and it resends the stored payload
            // unchanged with the same requestId.
            if (row.code.equals(pending.optString("code"))) send(pending);
            return;
        }
        if ("USD".equals(row.code) || ("T".equals(row.code) && !tAvailable)
                || version < 0 || version > LAST_WRITABLE_VERSION || row.draft == null) return;
        String rate = "T".equals(row.code)
            ? TCurrencyRate.rateFromPremium(row.draft) : normalizeRate(row.draft);
        if (rate == null) {
            row.field.setError("T".equals(row.code)
                ? "Escribe un porcentaje decimal de cero o más."
                : "Escribe una cantidad decimal mayor que cero.");
            return;
        }
        // If a refresh changed the saved rate after editing began, the first tap only rebases the
        // draft and warns. A second tap with the same key proceeds.
        if (!Objects.equals(row.draftBase, row.savedKey)) {
            row.draftBase = row.savedKey;
            setStatus("La tasa vigente de " + row.code + " cambió. Revisa el importe y toca Guardar de nuevo.");
            return;
        }
        // A draft that normalizes to the saved rate is dropped without sending anything.
        if (rate.equals(row.saved)) {
            row.draft = null;
            updateFields();
            return;
        }
        final JSONObject next;
        try {
            // expectedVersion ties the write to the snapshot the user saw. The random requestId is
            // kept for every resend of this payload.
            next = new JSONObject()
                .put("fxVersion", 2)
                .put("code", row.code).put("rate", rate)
                .put("expectedVersion", version)
                .put("requestId", UUID.randomUUID().toString());
            // Stored before sending, so open can restore it after the dialog closes. If storing
            // fails, nothing is sent.
            api.rememberPendingCurrencyRate(actor, next);
        } catch (Exception exception) {
            setStatus("No se pudo guardar el borrador privado. Intenta de nuevo.");
            return;
        }
        pending = next;
        pendingFxVersion = 2;
        send(next);
    }

    /**
     * Sends a payload and settles the response into one of three outcomes: confirmed, rejected, or
     * still pending.
     */
    private void send(JSONObject payload) {
        sending = true;
        setStatus("Confirmando el tipo de cambio de " + payload.optString("code") + "…");
        updateFields();
        api.clubCurrencyRates(actor, payload, pendingFxVersion, (response, error) -> {
            sending = false;
            JSONObject receipt = response == null ? null : response.optJSONObject("receipt");
            // A confirmation must match the receipt exactly and carry a newer snapshot. For
            // example, expectedVersion 7 needs receipt version 8 and a response version of at
            // least 8 that applySnapshot accepts.
            boolean exactConfirmation = error == null && matchesReceipt(payload, receipt)
                && response.optLong("version", -1) >= receipt.optLong("version") && applySnapshot(response);
            boolean definitiveRejection = definitiveRejection(error);
            if (exactConfirmation || definitiveRejection) {
                // If forgetting the stored payload fails, the method returns with pending still
                // set, so the same request can be resent.
                if (!clearPending(payload.optString("requestId"))) return;
                if (exactConfirmation) {
                    for (Row row : rows) if (row.code.equals(payload.optString("code"))) row.draft = null;
                    setStatus("Tipo de cambio de " + payload.optString("code") + " guardado.");
                } else {
                    // On a rejection the draft is kept, and a queued refresh loads the current
                    // values.
                    setStatus(error.getMessage());
                    refreshQueued = true;
                }
            } else if (error != null && (error.status == 401 || error.status == 403)) close();
            else {
                boolean quiet = NativeApi.quietConfirmation(error);
                setStatus(quiet ? "" : error == null ? "" : error.getMessage());
                if (quiet) refreshQueued = true;
            }
            updateFields();
            runQueuedRefresh();
        });
    }

    /**
     * Clears the in-memory pending only after the API has dropped the stored copy, which keeps the
     * two in step.
     */
    private boolean clearPending(String requestId) {
        try {
            api.forgetPendingCurrencyRate(actor, requestId);
            pending = null;
            return true;
        } catch (Exception exception) {
            setStatus("");
            updateFields();
            return false;
        }
    }

    /**
     * Only 409 with a conflict or reused-request code, and 400 with an invalid or fixed-rate code,
     * count as final. Any other error, including one without data, keeps the request pending.
     */
    static boolean definitiveRejection(NativeApi.ApiError error) {
        if (error == null || error.data == null) return false;
        String code = error.data.optString("code");
        return error.status == 409 && ("CURRENCY_RATE_CONFLICT".equals(code)
            || "CURRENCY_RATE_REQUEST_REUSED".equals(code))
            || error.status == 400 && ("CURRENCY_RATE_INVALID".equals(code)
            || "CURRENCY_RATE_FIXED".equals(code));
    }

    private void runQueuedRefresh() {
        if (!refreshQueued) return;
        refreshQueued = false;
        refresh();
    }

    /**
     * Repaints the status, each row's label and each field. Field text comes from the pending rate
     * first, then the draft, then the saved rate. replacingText keeps these setText calls from
     * creating drafts.
     */
    private void updateFields() {
        if (dialog == null) return;
        if (feedback != null) feedback.setText(status);
        replacingText = true;
        try { for (Row row : rows) {
            String current;
            if ("T".equals(row.code)) {
                current = row.saved == null ? "T no está disponible en este servidor"
                    : row.savedLabel == null
                        ? "Introduce un descuento menor al 100 %."
                        : "1 T = " + row.savedLabel + " fichas · "
                            + editorValue(row, row.saved) + " % de descuento";
            } else if ("USD".equals(row.code)) {
                current = "1 USD = 1 USD · no cambia";
            } else {
                current = row.savedKey == null
                    ? "Sin tasa registrada · no disponible para elegir"
                    : "1 USD = " + row.savedLabel + " " + row.name;
            }
            // Only a restored payload with fxVersion 1 gets this extra fichas line.
            if (pendingFor(row) && pendingFxVersion == 1) {
                current += "\n" + display(pending.optString("rate"))
                    + " fichas por 1 " + row.code;
            }
            row.currentRate.setText(current);
            String value = pendingFor(row) ? editorValue(row, pending.optString("rate"))
                : row.draft != null ? row.draft : editorValue(row, row.saved);
            if (!value.equals(row.field.getText().toString())) row.field.setText(value);
        } } finally { replacingText = false; }
        updateControls();
    }

    /**
     * Recomputes field and button state from the shared flags. It does not change any field text.
     */
    private void updateControls() {
        if (dialog == null) return;
        for (Row row : rows) {
            boolean isPending = pendingFor(row);
            row.field.setEnabled(protocolReady && !isPending && !"USD".equals(row.code)
                && (!"T".equals(row.code) || tAvailable));
            // The USD button is hidden unless a USD payload is pending, which lets a stored one
            // still be resent.
            row.submit.setVisibility("USD".equals(row.code) && !isPending ? View.GONE : View.VISIBLE);
            row.submit.setText("Guardar");
            row.submit.setContentDescription("Guardar tipo de cambio de " + row.code);
            // A commission write in flight also blocks rate saves, and the reverse holds in
            // paintCommission.
            row.submit.setEnabled(protocolReady && pendingReadable && !sending
                && !commissionSending && !("T".equals(row.code) && !tAvailable) && (isPending || (pending == null
                && !"USD".equals(row.code) && version >= 0
                && version <= LAST_WRITABLE_VERSION && row.draft != null)));
        }
    }

    private boolean pendingFor(Row row) { return pending != null && row.code.equals(pending.optString("code")); }

    /**
     * Null becomes an empty string, so later status.equals checks cannot throw.
     */
    private void setStatus(String message) {
        status = message == null ? "" : message;
        if (feedback != null) feedback.setText(status);
    }

    void close() { if (dialog != null) dialog.dismiss(); }

    static String normalizeRate(String raw) {
        return FxUsdRates.normalize(raw);
    }

    /**
     * Shows rates with a comma as the decimal mark.
     */
    private static String display(String rate) { return rate == null ? "" : rate.replace('.', ','); }

    /**
     * The T row displays a discount percentage derived from the rate instead of the rate itself.
     */
    private static String editorValue(Row row, String rate) {
        return display("T".equals(row.code) ? TCurrencyRate.premiumFromRate(rate) : rate);
    }

    /**
     * The receipt must repeat the requestId, code and rate, and report exactly expectedVersion +
     * 1. For example, expectedVersion 7 requires version 8.
     */
    static boolean matchesReceipt(JSONObject payload, JSONObject receipt) {
        return receipt != null
            && payload.optString("requestId").equals(receipt.optString("requestId"))
            && payload.optString("code").equals(receipt.optString("code"))
            && payload.optString("rate").equals(receipt.optString("rate"))
            && TableManagementPolicy.integer(receipt.opt("version"), 1L)
            && payload.optLong("expectedVersion") + 1 == receipt.optLong("version");
    }

    /**
     * Per-currency state. saved is the confirmed rate, savedKey identifies it for change
     * detection, savedLabel is its display form, draft is text that differs from saved, and
     * draftBase is the savedKey when drafting began. The view fields are null while no dialog is
     * open.
     */
    private static final class Row {
        final String code;
        final String name;
        String saved;
        String savedKey;
        String savedLabel;
        String draft;
        String draftBase;
        TextView currentRate;
        EditText field;
        Button submit;

        Row(String code, String name) { this.code = code; this.name = name; }
    }
}
