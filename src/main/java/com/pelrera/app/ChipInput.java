/*
 * Turns an EditText into an amount field for chips priced at a ChipDisplay rate. bind stores a
 * ChipInput in the view's tag, sets the keyboard and a digit filter, and adds text and focus
 * listeners only on the first binding. Writes made by the program go through setExact, which
 * records a baseline text and chip count, so parse can return those exact chips for unchanged text
 * instead of converting again. Reads fall back when the binding's rate moneyVersion differs from
 * the current rate, and a maximum supplier clamps the text when focus is lost.
 */
package com.pelrera.app;

import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.EditText;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

/**
 * Per-field state kept in the view tag; a later bind replaces it with a new instance and carries
 * over only the maximum supplier.
 */
final class ChipInput {
    private final ChipDisplay.Rate rate;
    private final boolean signed;
    /**
     * Chips that the baseline text was written from; only meaningful while baseline is non-empty.
     */
    private long baselineChips;
    /**
     * Text last written by setExact; an empty value means there is no baseline.
     */
    private String baseline = "";
    /**
     * Error message this binding last put on the field, kept so that only its own error gets
     * cleared.
     */
    private String rateError = "";
    private LongSupplier maximum;
    /**
     * True only during setExact, so the text watcher ignores text the program writes.
     */
    private boolean setting;
    /**
     * Set when the focus listener clamps the text, and consumed once by reviewMaximum.
     */
    private boolean adjustedOnBlur;

    private ChipInput(ChipDisplay.Rate rate, boolean signed) {
        this.rate = rate;
        this.signed = signed;
    }

    static void bind(EditText field) {
        bind(field, ChipDisplay.currentRate());
    }

    static void bind(EditText field, ChipDisplay.Rate rate) {
        bind(field, rate, false);
    }

    /**
     * The listeners read the binding from the tag on every event, so they follow later rebinds
     * without being added again; rebinding clears the previous binding's rate error.
     */
    static void bind(EditText field, ChipDisplay.Rate rate, boolean signed) {
        ChipInput previous = attached(field);
        boolean firstBinding = previous == null;
        ChipInput binding = new ChipInput(rate, signed);
        if (previous != null) {
            binding.maximum = previous.maximum;
            updateRateError(field, previous, "");
        }
        field.setTag(R.id.chip_input_amount, binding);
        // Rates with fractional units accept comma, period and, when signed, a minus sign.
        if (ChipDisplay.wholeUnits(rate.code)) {
            field.setInputType(InputType.TYPE_CLASS_NUMBER | (signed ? InputType.TYPE_NUMBER_FLAG_SIGNED : 0));
        } else {
            field.setKeyListener(DigitsKeyListener.getInstance(signed ? "0123456789,.-" : "0123456789,."));
            field.setRawInputType(InputType.TYPE_CLASS_NUMBER
                    | InputType.TYPE_NUMBER_FLAG_DECIMAL
                    | (signed ? InputType.TYPE_NUMBER_FLAG_SIGNED : 0));
        }
        // Passing the field's current filters keeps them and swaps any old FractionalDigitsFilter
        // for one that matches this binding.
        applyPrecision(field, field.getFilters());
        if (!firstBinding) return;
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void afterTextChanged(Editable editable) { }
            // A user edit cancels the blur-clamp flag; clearing the field drops the baseline so a
            // later matching value is converted fresh.
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                ChipInput current = attached(field);
                if (!current.setting) {
                    current.adjustedOnBlur = false;
                    if (s.length() == 0) current.baseline = "";
                    updateRateError(field, current, unrepresentable(current.rate, s.toString()));
                }
            }
        });
        View.OnFocusChangeListener previousFocus = field.getOnFocusChangeListener();
        // The supplier is read when focus is lost, so the clamp uses the latest maximum; the
        // previous focus listener still runs afterwards.
        field.setOnFocusChangeListener((view, focused) -> {
            LongSupplier current = attached(field).maximum;
            if (!focused && current != null && clampMaximum(field, current.getAsLong())) {
                attached(field).adjustedOnBlur = true;
            }
            if (previousFocus != null) previousFocus.onFocusChange(view, focused);
        });
    }

    /**
     * Replaces every existing filter with a single length filter, plus the precision filter when
     * the field is decimal.
     */
    static void limitLength(EditText field, int maximumLength) {
        applyPrecision(field, new InputFilter[] { new InputFilter.LengthFilter(maximumLength) });
    }

    /**
     * decimal is true only for a bound field, so attached(field) is non-null wherever it is used
     * here.
     */
    private static void applyPrecision(EditText field, InputFilter[] existing) {
        java.util.List<InputFilter> filters = new ArrayList<>();
        for (InputFilter filter : existing) if (!(filter instanceof FractionalDigitsFilter)) filters.add(filter);
        if (decimal(field)) {
            filters.add(new FractionalDigitsFilter(attached(field).signed, fractional(field)));
        }
        field.setFilters(filters.toArray(new InputFilter[0]));
    }

    /**
     * Unbound fields get plain digits; bound fields get the rate's input text, recorded as the
     * baseline.
     */
    static void set(EditText field, long chips) {
        ChipInput binding = attached(field);
        if (binding == null) {
            field.setText(Long.toString(chips));
        } else {
            setExact(field, binding, ChipDisplay.input(binding.rate, chips), chips);
        }
    }

    /**
     * The baseline is stored before setText, and finally resets the flag even if setText throws;
     * an exact write cannot be unrepresentable, so this binding's rate error is cleared.
     */
    private static void setExact(EditText field, ChipInput binding, String text, long chips) {
        binding.baseline = text;
        binding.baselineChips = chips;
        binding.setting = true;
        try {
            field.setText(text);
            updateRateError(field, binding, "");
        } finally {
            binding.setting = false;
        }
    }

    static void maximum(EditText field, LongSupplier supplier) {
        ChipInput binding = attached(field);
        if (binding != null) binding.maximum = supplier;
    }

    static boolean clampMaximum(EditText field, long maximum) {
        if (!aboveMaximum(field, maximum)) return false;
        setMaximum(field, maximum);
        return true;
    }

    /**
     * Returns true if the field is clamped now or was clamped on an earlier blur, and clears that
     * blur flag.
     */
    static boolean reviewMaximum(EditText field, long maximum) {
        if (field == null) return false;
        boolean clamped = clampMaximum(field, maximum);
        ChipInput binding = attached(field);
        if (binding != null && binding.adjustedOnBlur) {
            binding.adjustedOnBlur = false;
            return true;
        }
        return clamped;
    }

    /**
     * A negative maximum or a stale rate disables the check. Long.MIN_VALUE marks unparsable text,
     * which is then checked by ChipDisplay.exceedsMaximum on the raw text, because && binds
     * tighter than ||.
     */
    static boolean aboveMaximum(EditText field, long maximum) {
        if (field == null || maximum < 0) return false;
        ChipInput binding = attached(field);
        if (binding != null && binding.rate.moneyVersion != ChipDisplay.currentRate().moneyVersion) return false;
        String text = field.getText().toString();
        long chips = parse(binding, text, Long.MIN_VALUE);
        return chips > maximum || chips == Long.MIN_VALUE
                && ChipDisplay.exceedsMaximum(binding == null ? ChipDisplay.currentRate() : binding.rate, text, maximum);
    }

    /**
     * Writes the maximum as a new baseline, moves the cursor to the end and clears any error.
     */
    static void setMaximum(EditText field, long maximum) {
        ChipInput binding = attached(field);
        String input = binding == null ? Long.toString(maximum) : ChipDisplay.maximumInput(binding.rate, maximum);
        if (binding == null) {
            field.setText(input);
        } else {
            setExact(field, binding, input, maximum);
        }
        field.setSelection(field.length());
        field.setError(null);
    }

    /**
     * With known chips, the saved text is reused only if a fresh binding with no baseline parses
     * it to the same chips; otherwise the text is rebuilt from the chips.
     */
    static void restore(EditText field, String text, long chips) {
        if (chips != Long.MIN_VALUE) {
            ChipInput existing = attached(field);
            if (existing != null && parse(new ChipInput(existing.rate, existing.signed), text, Long.MIN_VALUE) == chips) {
                setExact(field, existing, text, chips);
            } else {
                set(field, chips);
            }
            return;
        }
        // Long.MIN_VALUE means no chips were saved: the baseline is dropped, and decimal text that
        // is not in editable form is migrated through legacyEntered.
        ChipInput legacyBinding = attached(field);
        if (legacyBinding != null) legacyBinding.baseline = "";
        if (decimal(field) && !ChipDisplay.editable(text, legacyBinding.signed)) {
            try {
                java.math.BigDecimal migrated = ChipDisplay.legacyEntered(text);
                // A negative migrated value in an unsigned field goes through the same path as
                // unparsable text, which empties the field.
                if (!legacyBinding.signed && migrated.signum() < 0) {
                    throw new NumberFormatException();
                }
                set(field, ChipDisplay.chips(legacyBinding.rate, migrated));
                return;
            } catch (NumberFormatException | ArithmeticException invalidLegacyDebt) {
                text = "";
            }
        }
        field.setText(text);
    }

    /**
     * Returns the fallback when the rate has changed since binding, so stale text is never
     * converted at a new rate.
     */
    static long read(EditText field, long fallback) {
        ChipInput binding = attached(field);
        if (binding != null && binding.rate.moneyVersion != ChipDisplay.currentRate().moneyVersion) return fallback;
        return parse(binding, field.getText().toString(), fallback);
    }

    /**
     * Checks run in order: an unbound field parses a plain long, unsigned fields reject a leading
     * minus, then exact baseline text and numerically equal values (such as "1.50" against "1.5")
     * return baselineChips.
     */
    private static long parse(ChipInput binding, String text, long fallback) {
        try {
            String trimmed = text.trim();
            if (binding == null) return Long.parseLong(trimmed);
            if (!binding.signed && trimmed.startsWith("-")) return fallback;
            // Unchanged baseline text maps back to the chips it was set from.
            if (trimmed.equals(binding.baseline) && !binding.baseline.isEmpty()) return binding.baselineChips;
            if ("MN".equals(binding.rate.code)) {
                // For "MN", toBigIntegerExact throws on a fraction, so "2.5" returns the fallback.
                java.math.BigDecimal value = new java.math.BigDecimal(ChipDisplay.entered(trimmed).toBigIntegerExact());
                if (!binding.baseline.isEmpty()
                        && value.compareTo(ChipDisplay.entered(binding.baseline)) == 0) return binding.baselineChips;
                return ChipDisplay.chips(binding.rate, value);
            }
            java.math.BigDecimal value = ChipDisplay.entered(trimmed);
            if (!binding.baseline.isEmpty()
                    && value.compareTo(ChipDisplay.entered(binding.baseline)) == 0) return binding.baselineChips;
            return ChipDisplay.chips(binding.rate, value);
        } catch (NumberFormatException | ArithmeticException error) {
            return fallback;
        }
    }

    /**
     * Unbound fields and "MN" rates count in "fichas"; other rates use their code as the unit.
     */
    static String unit(EditText field) {
        ChipInput binding = attached(field);
        if (binding == null || "MN".equals(binding.rate.code)) return "fichas";
        return binding.rate.code;
    }

    static boolean decimal(EditText field) {
        return !"fichas".equals(unit(field));
    }

    static boolean fractional(EditText field) {
        ChipInput binding = attached(field);
        return binding != null && !ChipDisplay.wholeUnits(binding.rate.code);
    }

    static String formatted(EditText field, long chips) {
        ChipInput binding = attached(field);
        if (binding == null) return Long.toString(chips);
        return ChipDisplay.input(binding.rate, chips);
    }

    static String amount(EditText field, long chips) {
        return ChipDisplay.amount(rate(field), chips);
    }

    static String maximumAmount(EditText field, long chips) {
        return ChipDisplay.maximumInput(rate(field), chips) + " " + unit(field);
    }

    static String rateKey(EditText field) {
        ChipInput binding = attached(field);
        return binding == null ? "" : ChipDisplay.rateKey(binding.rate);
    }

    static ChipDisplay.Rate rate(EditText field) {
        ChipInput binding = attached(field);
        return binding == null ? ChipDisplay.currentRate() : binding.rate;
    }

    /**
     * Uses a new unsigned binding with no baseline, so negative text gives the fallback and every
     * value is converted.
     */
    static long read(ChipDisplay.Rate rate, String text, long fallback) {
        if (rate.moneyVersion != ChipDisplay.currentRate().moneyVersion) return fallback;
        return parse(new ChipInput(rate, false), text, fallback);
    }

    /**
     * The rate is not used; only empty text changes, and it becomes "0".
     */
    static String padText(ChipDisplay.Rate rate, String text) {
        return text.isEmpty() ? "0" : text;
    }

    /**
     * Only decimal fields get the listener, which receives the hint text, or "", on every change.
     */
    static void onAdjustment(EditText field, Consumer<String> listener) {
        if (!decimal(field)) return;
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                listener.accept(adjustment(field));
            }
            @Override public void afterTextChanged(Editable editable) {}
        });
    }

    /**
     * Bound "MN" fields are not decimal, so they report the unrepresentable message instead of an
     * adjustment hint.
     */
    static String adjustment(EditText field) {
        ChipInput binding = attached(field);
        if (binding == null) return "";
        if (!decimal(field)) return unrepresentable(binding.rate, field.getText().toString());
        return adjustment(binding, field.getText().toString());
    }

    static String adjustment(ChipDisplay.Rate rate, String text) {
        if ("MN".equals(rate.code)) return unrepresentable(rate, text);
        return adjustment(new ChipInput(rate, false), text);
    }

    /**
     * Only "MN" rates whose numerator is below the denominator are checked; a trial conversion
     * surfaces ChipDisplay.UnrepresentableChips as its message.
     */
    private static String unrepresentable(ChipDisplay.Rate rate, String text) {
        if (!"MN".equals(rate.code)
                || rate.numerator.compareTo(rate.denominator) >= 0
                || text.isEmpty()) return "";
        try {
            ChipDisplay.chips(rate, ChipDisplay.entered(text));
        } catch (ChipDisplay.UnrepresentableChips error) {
            return error.getMessage();
        } catch (NumberFormatException | ArithmeticException invalid) {
            // Unparsable text yields no rate error.
        }
        return "";
    }

    /**
     * Does nothing if the message is unchanged. An empty message clears the field error only when
     * it still equals this binding's last error, so errors set by other code stay; the new message
     * is recorded either way.
     */
    private static void updateRateError(EditText field, ChipInput binding, String message) {
        if (message.equals(binding.rateError)) return;
        if (!message.isEmpty()) {
            field.setError(message);
        } else if (binding.rateError.contentEquals(field.getError() == null ? "" : field.getError())) {
            // Only clear the error when it is the one this binding set.
            field.setError(null);
        }
        binding.rateError = message;
    }

    /**
     * Converts the typed amount to chips and rebuilds the text that would be stored, keeping its
     * sign.
     */
    private static String adjustment(ChipInput binding, String text) {
        try {
            java.math.BigDecimal requested = ChipDisplay.entered(text);
            // The unchanged baseline amount is not an adjustment.
            if (!binding.baseline.isEmpty()
                    && requested.compareTo(ChipDisplay.entered(binding.baseline)) == 0) return "";

            long chips = ChipDisplay.chips(binding.rate, requested);
            String stored = ChipDisplay.maximumInput(binding.rate, Math.abs(chips));
            if (chips < 0) stored = "-" + stored;
            // Report the stored amount when the typed value does not convert exactly.
            boolean exact = requested.multiply(binding.rate.numerator).compareTo(
                    java.math.BigDecimal.valueOf(chips).multiply(binding.rate.denominator)) == 0;
            // A hint is shown only when the stored amount also differs numerically from what was
            // typed.
            if (!exact && requested.compareTo(ChipDisplay.entered(stored)) != 0) {
                return "Se aplicar\u00e1 " + stored + " " + binding.rate.code;
            }
        } catch (NumberFormatException | ArithmeticException invalid) {
            // Incomplete or invalid text shows no adjustment.
        }
        return "";
    }

    /**
     * Returns null for fields that were never bound.
     */
    private static ChipInput attached(EditText field) {
        return (ChipInput) field.getTag(R.id.chip_input_amount);
    }

    /**
     * Rejects an edit by returning the replaced span of the current text, which leaves the field
     * as it was; returning null accepts the edit.
     */
    private static final class FractionalDigitsFilter implements InputFilter {
        private final boolean signed;
        private final boolean fractional;

        FractionalDigitsFilter(boolean signed, boolean fractional) {
            this.signed = signed;
            this.fractional = fractional;
        }

        @Override
        public CharSequence filter(CharSequence insertion, int start, int end,
                                   Spanned current, int destinationStart, int destinationEnd) {
            // Builds the whole text as it would read after the edit, so the check covers pastes
            // and mid-text inserts.
            String candidate = current.subSequence(0, destinationStart).toString()
                    + insertion.subSequence(start, end)
                    + current.subSequence(destinationEnd, current.length());
            // When fractional is false, any '.' or ',' is refused, even if ChipDisplay.editable
            // accepts the text.
            if (ChipDisplay.editable(candidate, signed)
                    && (fractional || (candidate.indexOf('.') < 0 && candidate.indexOf(',') < 0))) return null;
            return current.subSequence(destinationStart, destinationEnd);
        }
    }
}
