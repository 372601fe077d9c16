/*
 * Builds the amount-and-caption text for a bet's prize preview, or falls back to one of two fixed
 * placeholder prizes when the inputs are unusable. A blank status shows billingScale as a fixed
 * rate per unit staked, formatted here. Otherwise the payout units are multiplied by billingScale
 * and passed to the caller's formatter.
 */
package com.pelrera.app;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.function.LongFunction;

final class BolitaPayoutPreview {
    /**
     * Returned when the configuration itself cannot be used. INVALID is returned when only the
     * entered amount or its product is rejected.
     */
    private static final Prize UNAVAILABLE = new Prize("—", "Premio por consultar");
    private static final Prize INVALID = new Prize("—", "Revisa el importe");

    private BolitaPayoutPreview() {
    }

    static Prize present(String bettingStatus, boolean valid, String display, long minVisibleUnits,
            long maxVisibleUnits, long payoutUnits, int billingScale, LongFunction<String> formatter) {
        // Bounding billingScale keeps the fixed rate positive and within a fixed size.
        if (!valid || !AccountCurrencyState.validCode(display) || minVisibleUnits < 1
                || maxVisibleUnits < minVisibleUnits || billingScale < 1 || billingScale > 100_000_000) return UNAVAILABLE;
        // A blank status shows the fixed rate per unit staked instead of a computed payout.
        if (bettingStatus != null && bettingStatus.trim().isEmpty()) {
            // billingScale is read as hundredths, so 150 becomes 1.50 and 100 becomes 1.00.
            BigDecimal fixedRate = BigDecimal.valueOf(billingScale, 2);
            return new Prize(nominal(fixedRate, display), "MN".equals(display) ? "Por cada ficha apostada" : "Por cada 1 " + display + " apostado");
        }
        // A null status skips the blank-status branch above and is rejected here, as are amounts
        // outside the visible range.
        if (bettingStatus == null || payoutUnits < minVisibleUnits || payoutUnits > maxVisibleUnits || formatter == null) return INVALID;
        try {
            // For example, 20 units at scale 150 hands 3000 to the formatter. multiplyExact throws
            // instead of wrapping on overflow, and that case becomes INVALID.
            return new Prize(formatter.apply(Math.multiplyExact(payoutUnits, (long) billingScale)), "Con este importe");
        } catch (ArithmeticException ignored) {
            return INVALID;
        }
    }

    private static String nominal(BigDecimal rate, String display) {
        boolean mn = "MN".equals(display);
        // With "MN" the rate is truncated to a whole number, so 1.50 becomes 1. Otherwise the two
        // decimals created by valueOf are kept.
        BigDecimal scaled = rate.setScale(mn ? 0 : 2, mn ? RoundingMode.DOWN : RoundingMode.HALF_UP);
        NumberFormat format = mn ? NumberFormat.getNumberInstance() :
                NumberFormat.getNumberInstance(Locale.forLanguageTag("es-ES"));
        format.setMinimumFractionDigits(mn ? 0 : 2);
        format.setMaximumFractionDigits(mn ? 0 : 2);
        String number = format.format(scaled);
        // The singular word is used only when the truncated value is exactly one, so 1.50 gives "1
        // ficha" and 2.00 gives "2 fichas".
        return mn ? number + (scaled.abs().compareTo(BigDecimal.ONE) == 0 ? " ficha" : " fichas") :
                number + " " + display;
    }

    static final class Prize {
        final String amount;
        final String detail;

        Prize(String amount, String detail) {
            this.amount = amount;
            this.detail = detail;
        }
    }
}
