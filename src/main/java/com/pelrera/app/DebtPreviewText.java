/*
 * Builds a coloured, multi-line summary of a debt liquidation preview. It starts with the title
 * and the requested amount in the given rate, plus an equivalent amount when a second rate is
 * given. Previews of kind "record" stop there. Other kinds add coloured lines for remaining debt
 * and the amount applied to debt, and every kind except "settle" adds a net movement line. Each
 * colour has a dark-theme and a light-theme value.
 */
package com.pelrera.app;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

final class DebtPreviewText {
    private DebtPreviewText() {
    }

    static CharSequence quote(String title, DebtLiquidationPreview preview, boolean dark) {
        // Uses the current rate and passes no second rate, so this form never adds the
        // "Equivalente" line.
        return quote(title, preview, dark, ChipDisplay.currentRate(), null);
    }

    static CharSequence quote(String title, DebtLiquidationPreview preview, boolean dark,
                              ChipDisplay.Rate rate, ChipDisplay.Rate userRate) {
        SpannableStringBuilder text = new SpannableStringBuilder(title)
                .append("\nImporte solicitado \u00b7 ").append(ChipDisplay.amount(rate, preview.amount));
        if (userRate != null) {
            text.append("\nEquivalente \u00b7 ").append(ChipDisplay.amount(userRate, preview.amount));
        }
        // A "record" preview gets no coloured lines, only the title and the amounts.
        if ("record".equals(preview.kind)) {
            return text;
        }
        line(text, "Deuda restante \u00b7 " + ChipDisplay.amount(rate, preview.outstanding),
                dark ? 0xFFFF8795 : 0xFFAE1839);
        line(text, "Aplicado a deuda \u00b7 " + ChipDisplay.amount(rate, preview.applied),
                dark ? 0xFFFF8795 : 0xFFAE1839);
        if (!"settle".equals(preview.kind)) {
            // Any kind other than "deposit" gets the withdrawal label, including kinds not named
            // here.
            line(text, ("deposit".equals(preview.kind) ? "Ingreso neto \u00b7 " : "Retiro neto \u00b7 ")
                            + ChipDisplay.amount(rate, preview.net),
                    dark ? 0xFF8DE3B6 : 0xFF126B42);
        }
        return text;
    }

    // Appends a new line and colours only that line.
    private static void line(SpannableStringBuilder text, String value, int color) {
        text.append('\n');
        // The start is taken after the newline, so the separator itself stays uncoloured.
        int start = text.length();
        text.append(value);
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text appended later from taking on this line's colour.
        text.setSpan(new ForegroundColorSpan(color), start, text.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
