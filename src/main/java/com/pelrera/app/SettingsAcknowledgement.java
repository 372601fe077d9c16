/*
 * Checks draw and auto settings received as untyped values: rates must be percentages with at most
 * two decimals and times whole numbers from 15 to 120, and unless a request flag is true, the draw
 * values must equal the auto values.
 */
package com.pelrera.app;

public final class SettingsAcknowledgement {

    private SettingsAcknowledgement() {
    }

    /**
     * 12.34 passes, while 12.345 gives 1234.5, which isn't whole, and is rejected; the 1e-7
     * tolerance absorbs floating-point error in the multiplication.
     */
    private static boolean percent(Object value) {
        if (!(value instanceof Number)) return false;
        double number = ((Number) value).doubleValue();
        return Double.isFinite(number) && number >= 0
                && number <= 100
                && Math.abs(number * 100 - Math.rint(number * 100)) < 1e-7;
    }

    private static boolean seconds(Object value) {
        if (!(value instanceof Number)) return false;
        double number = ((Number) value).doubleValue();
        return Double.isFinite(number) && number >= 15
                && number <= 120 && number == Math.floor(number);
    }

    /**
     * Anything but null or a Boolean for requested fails; drawMillis may be null, which skips its
     * range check and comparison. For example rates 50 and 50 with times 30 and 45 and requested
     * false fail because 30 differs from 45.
     */
    public static boolean accepts(Object drawRate, Object drawMillis,
                                  Object autoRate, Object autoMillis,
                                  Object requested) {
        if (requested != null && !(requested instanceof Boolean))
            return false;
        if (!percent(drawRate) || (drawMillis != null && !seconds(drawMillis))
                || !percent(autoRate) || !seconds(autoMillis))
            return false;
        if (Boolean.TRUE.equals(requested)) return true;
        return ((Number) drawRate).doubleValue()
                        == ((Number) autoRate).doubleValue()
                && (drawMillis == null
                || ((Number) drawMillis).doubleValue()
                        == ((Number) autoMillis).doubleValue());
    }
}
