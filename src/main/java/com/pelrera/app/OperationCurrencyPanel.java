/*
 * Shows a currency chooser button with a status line and converts typed amounts in the chosen
 * currency into chips. refresh() loads the account's rates and their version into a map keyed by
 * currency code, and the user picks a code from that map through an action sheet unless lockTo()
 * has pinned one. movementAmount() turns the typed text into a whole chip count plus a JSON intent
 * carrying the code, the normalized amount and the rate version, which matches() later checks
 * quotes against. The reading and dirty flags merge overlapping refreshes, and close() makes every
 * later callback do nothing.
 */
package com.pelrera.app;

import android.app.Activity;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Selector for the currency of one operation, backed by the account's
 * current exchange rates.
 */
final class OperationCurrencyPanel {
    /**
     * Most fraction digits accepted anywhere here; it equals the 12-digit fraction limit in the
     * movementAmount pattern, the scale of maximumInput and the cap in Precision.
     */
    static final int MAX_SCALE = 12;

    private final Activity activity;
    private final NativeApi api;
    private final String actor;
    /**
     * Checked before acting and again inside each async callback; when it reports false, the work
     * and the UI updates are skipped.
     */
    private final BooleanSupplier current;
    /**
     * Receives the rate of the selected code after each successful load and each new pick; it gets
     * null when that code has no loaded rate.
     */
    private final Consumer<ChipDisplay.Rate> changed;
    private final ClubPanel.Palette colors;
    private final LinearLayout panel;
    private final Button choose;
    private final TextView status;
    /**
     * Insertion order follows the candidate array in refresh, which sets the order of the chooser
     * entries.
     */
    private final Map<String, ChipDisplay.Rate> rates = new LinkedHashMap<>();
    /**
     * Stays -1 until the first good load, so matches() and movementAmount() reject everything
     * before then.
     */
    private long ratesVersion = -1L;
    private String code = "MN";
    private boolean locked;
    /**
     * While a read is in flight, further refresh calls only set dirty, and the callback then runs
     * one follow-up read.
     */
    private boolean reading;
    private boolean dirty;
    private boolean closed;
    /**
     * Accepts every code until a caller installs a veto with maySelect(Predicate).
     */
    private Predicate<String> maySelect = value -> true;

    /**
     * Result of a conversion: the rounded chip count and the JSON intent that records how it was
     * derived.
     */
    static final class MovementAmount {
        final long chips;
        final JSONObject fxIntent;
        MovementAmount(long chips, JSONObject fxIntent) {
            this.chips = chips;
            this.fxIntent = fxIntent;
        }
    }

    OperationCurrencyPanel(Activity activity, boolean dark, NativeApi api, String actor,
                           BooleanSupplier current, Consumer<ChipDisplay.Rate> changed) {
        this.activity = activity;
        this.api = api;
        this.actor = actor;
        this.current = current;
        this.changed = changed;
        colors = new ClubPanel.Palette(activity, dark);
        panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setTag("counter.operation.currency");
        choose = colors.button("Fichas ▾", null, false, false);
        choose.setTag("counter.operation.currency.choose");
        choose.setContentDescription("Moneda de esta operación · Fichas");
        choose.setOnClickListener(value -> openChoices());
        panel.addView(choose);
        // Shown until the first refresh callback replaces it.
        status = colors.text("Consultando monedas…", 12, colors.muted, false);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        panel.addView(status);
    }

    View view() { return panel; }
    String code() { return code; }
    ChipDisplay.Rate rate() { return rates.get(code); }
    ChipDisplay.Rate chipsRate() { return rates.get("MN"); }
    /**
     * Needs both the selected code and the "MN" entry to have loaded rates; a code kept after its
     * rate vanished makes this false.
     */
    boolean ready() { return !closed && rate() != null && chipsRate() != null; }

    /**
     * Before any load ratesVersion is -1, so no quote matches; afterwards the quote's code and
     * rateVersion must equal the current ones.
     */
    boolean matches(JSONObject quote) {
        return DebtFxIntent.validQuote(quote) && code.equals(quote.optString("code"))
            && ratesVersion >= 0L && ratesVersion == quote.optLong("rateVersion");
    }

    MovementAmount movementAmount(String typed, long maximumChips) {
        if (!ready()) return null;
        return movementAmount(rate(), ratesVersion, typed, maximumChips);
    }

    /**
     * Rounds half up to whole chips. For example "12.5" with numerator 100 and denominator 1 gives
     * 1250, and "0.005" gives 0.5, which rounds to 1.
     */
    static MovementAmount movementAmount(ChipDisplay.Rate rate, long rateVersion,
                                         String typed, long maximumChips) {
        String normalized = DebtFxIntent.amount(typed);
        // The integer part allows up to 12 digits with no leading zeros and the fraction 1 to 12
        // digits; currencies counted in whole units may not have a fraction at all.
        if (rate == null || rate.moneyVersion != 2 || rateVersion < 0
                || normalized == null || !normalized.matches("(?:0|[1-9][0-9]{0,11})(?:\\.[0-9]{1,12})?")
                || (ChipDisplay.wholeUnits(rate.code) && normalized.indexOf('.') >= 0)) return null;
        try {
            // longValueExact throws when the result does not fit in a long; the catch below turns
            // that into null.
            long chips = new BigDecimal(normalized).multiply(rate.numerator)
                .divide(rate.denominator, 0, RoundingMode.HALF_UP).longValueExact();
            // A zero result or one above the caller's cap is rejected, so the amount must buy at
            // least one chip.
            if (chips < 1 || chips > maximumChips) return null;
            JSONObject intent = new JSONObject().put("code", rate.code)
                .put("amount", normalized).put("rateVersion", rateVersion);
            if ("T".equals(rate.code)) intent.put("tFormulaVersion", 3);
            return new MovementAmount(chips, intent);
        } catch (ArithmeticException | JSONException ignored) {
            return null;
        }
    }

    void maySelect(Predicate<String> value) { maySelect = value; }

    /**
     * Pins the code even if it has no loaded rate; paint then drops the ▾ marker and disables the
     * button.
     */
    void lockTo(String outcomeCode) {
        if (!AccountCurrencyState.validCode(outcomeCode)) {
            throw new IllegalArgumentException("Invalid original currency");
        }
        code = outcomeCode;
        locked = true;
        paint();
    }

    void unlock() {
        locked = false;
        paint();
    }

    /**
     * The rates are never read unless the panel is open and current.
     */
    void refresh() {
        if (closed || !current.getAsBoolean()) return;
        if (reading) { dirty = true; return; }
        reading = true;
        dirty = false;
        api.readAccountCurrency(actor, (body, error) -> {
            // Cleared before the state check so that a later refresh can start even when this
            // response is dropped.
            reading = false;
            if (closed || !current.getAsBoolean()) return;
            if (error == null && body != null && FxUsdRates.protocol(body) == 2
                    && FxUsdRates.read(body) != null) {
                // Built separately and swapped in whole, so codes missing from the new body
                // disappear while the selected code stays as it was.
                Map<String, ChipDisplay.Rate> loaded = new LinkedHashMap<>();
                ratesVersion = FxUsdRates.read(body).version;
                for (String candidate : new String[]{"MN", "USD", "EUR", "RUB", "BRL", "T"}) {
                    ChipDisplay.Rate rate = ChipDisplay.readRate(body, candidate);
                    if (rate != null) loaded.put(candidate, rate);
                }
                rates.clear();
                rates.putAll(loaded);
                // An empty status means the selection is usable; otherwise the old choice is kept
                // and the user is told it has no valid rate.
                status.setText(ready() ? "" : "La moneda elegida no tiene una tasa vigente. "
                    + "Se conserva tu elección.");
                paint();
                changed.accept(rate());
            } else {
                // Only these statuses clear the rates, which disables the button; other failures
                // keep the last good rates.
                if (error != null && (error.status == 401 || error.status == 403
                        || error.status == 404)) rates.clear();
                status.setText(error == null ? "No se pudieron comprobar las monedas."
                    : error.getMessage());
                paint();
            }
            // Runs at most one extra read for all the refresh calls that arrived during this one.
            if (dirty) {
                dirty = false;
                refresh();
            }
        });
    }

    /**
     * Copies the codes first so that a tap index maps to the list that was shown, even if rates
     * change while the sheet is open.
     */
    private void openChoices() {
        if (closed || locked || !current.getAsBoolean()) return;
        List<String> values = new ArrayList<>(rates.keySet());
        List<String> labels = new ArrayList<>();
        for (String value : values) labels.add(AccountCurrencyState.name(value));
        NativeActionSheet.show(activity, "Moneda de esta operación", labels, index -> {
            // Checked again because the sheet can be answered after the panel was closed or
            // locked.
            if (closed || locked || !current.getAsBoolean()) return;
            String selected = values.get(index);
            // A veto leaves the current code unchanged and only explains why in the status line.
            if (!maySelect.test(selected)) {
                status.setText("Desmarca retirar todas para elegir otro importe por moneda.");
                return;
            }
            // Picking the code that is already selected does not notify the listener.
            if (!code.equals(selected)) {
                code = selected;
                status.setText("");
                paint();
                changed.accept(rate());
            }
        });
    }

    private void paint() {
        String label = AccountCurrencyState.name(code);
        choose.setText(label + (locked ? "" : " ▾"));
        choose.setContentDescription("Moneda de esta operación · " + label);
        // The button stays off while closed, while locked, or until at least one rate is loaded.
        choose.setEnabled(!closed && !locked && !rates.isEmpty());
    }

    /**
     * Keeps the loaded rates but makes ready() false and turns every pending callback into a
     * no-op.
     */
    void close() {
        closed = true;
        dirty = false;
    }

    /**
     * Inverse of movementAmount, rounded down. 1250 chips with numerator 100 and denominator 1
     * gives "12,5". Rounding down keeps the value, once converted back, from exceeding the cap,
     * and a negative cap gives "0".
     */
    static String maximumInput(ChipDisplay.Rate rate, long maximumChips) {
        return BigDecimal.valueOf(Math.max(0L, maximumChips)).multiply(rate.denominator)
            .divide(rate.numerator, ChipDisplay.wholeUnits(rate.code) ? 0 : MAX_SCALE,
                RoundingMode.DOWN).stripTrailingZeros().toPlainString().replace('.', ',');
    }

    /**
     * Writes the largest allowed amount into the field at the field's own rate, then puts the
     * cursor at the end and clears any error.
     */
    static void setMaximum(EditText field, long maximumChips) {
        ChipInput.restore(field, maximumInput(ChipInput.rate(field), maximumChips), Long.MIN_VALUE);
        field.setSelection(field.length());
        field.setError(null);
    }

    /**
     * Adds the filter only once, so calling this again on the same field does not stack copies.
     */
    static void limitPrecision(EditText field) {
        for (InputFilter filter : field.getFilters()) if (filter instanceof Precision) return;
        ArrayList<InputFilter> filters = new ArrayList<>(Arrays.asList(field.getFilters()));
        filters.add(new Precision());
        field.setFilters(filters.toArray(new InputFilter[0]));
    }

    /**
     * Rejects any edit that would leave more than MAX_SCALE digits after a comma or dot; returning
     * null accepts the edit.
     */
    private static final class Precision implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned target,
                                   int targetStart, int targetEnd) {
            String after = target.subSequence(0, targetStart).toString() + source.subSequence(start, end)
                + target.subSequence(targetEnd, target.length());
            // Takes the later of the first comma and the first dot. For "1,2" typed as
            // "1,2345678901234", the 13 fraction digits cause the edit to be refused.
            int separator = Math.max(after.indexOf(','), after.indexOf('.'));
            // Returning the replaced slice of the target cancels the edit and keeps the previous
            // text.
            if (separator >= 0 && after.length() - separator - 1 > MAX_SCALE) {
                return target.subSequence(targetStart, targetEnd);
            }
            return null;
        }
    }
}
