/*
 * Parses and checks a server description of the "T" currency priced against MN. In it, rate is one
 * plus premiumPercent divided by 100, and the chip cost per T is two minus rate. read cross-checks
 * rate, premium, an exact ratio and, unless correction is required, the fichasPerT ratio and its
 * inverse, returning null on any mismatch. The static helpers convert between premium percent and
 * rate strings and accept discount rates only in [1, 2). matches compares the cost against two FX
 * quotes by exact BigInteger cross-multiplication.
 */
package com.pelrera.app;

import java.math.BigInteger;

import org.json.JSONObject;

final class TCurrencyRate {

    static final String CODE = "T";
    static final int FORMULA_VERSION = 3;
    static final String HEADER = "X-Trio-T-Currency";
    private static final java.math.BigDecimal TWO = java.math.BigDecimal.valueOf(2L);

    static String requestProtocol() {
        return Integer.toString(FORMULA_VERSION);
    }

    final String rate;
    final String premiumPercent;
    final long version;
    final String numerator;
    final String denominator;
    private final Ratio cost;
    final boolean requiresCorrection;

    private TCurrencyRate(String rate, Ratio canonical,
                          String premiumPercent, long version, Ratio cost) {
        this.rate = rate;
        this.numerator = canonical.numerator.toString();
        this.denominator = canonical.denominator.toString();
        this.premiumPercent = premiumPercent;
        this.version = version;
        this.cost = cost;
        this.requiresCorrection = cost == null;
    }

    /**
     * Example: "12,5" becomes "12.5", giving 1 + 0.125 = "1.125"; "150" gives 2.5, which fails
     * validDiscountRate, so the result is null.
     */
    static String rateFromPremium(String percent) {
        percent = nonnegative(percent);
        if (percent == null) return null;
        String rate = java.math.BigDecimal.ONE
                .add(new java.math.BigDecimal(percent).movePointLeft(2))
                .stripTrailingZeros().toPlainString();
        return validDiscountRate(rate) ? rate : null;
    }

    /**
     * Inverse of rateFromPremium: "1.125" gives "12.5". A null normalized rate, or one below one,
     * gives null.
     */
    static String premiumFromRate(String rate) {
        rate = FxUsdRates.normalize(rate);
        if (rate == null || new java.math.BigDecimal(rate)
                .compareTo(java.math.BigDecimal.ONE) < 0) return null;
        return new java.math.BigDecimal(rate).subtract(java.math.BigDecimal.ONE)
                .movePointRight(2).stripTrailingZeros().toPlainString();
    }

    static boolean validDiscountRate(String rate) {
        rate = FxUsdRates.normalize(rate);
        if (premiumFromRate(rate) == null) return false;
        return new java.math.BigDecimal(rate).compareTo(TWO) < 0;
    }

    /** Comma as decimal separator and at least two decimals. */
    String equivalentFichas() {
        // Example: rate "1.125" gives 0.875, printed "0,875"; rate "1.5" gives 0.5, padded to
        // scale 2 as "0,50".
        java.math.BigDecimal value = TWO.subtract(new java.math.BigDecimal(rate))
                .stripTrailingZeros();
        value = value.setScale(Math.max(2, value.scale()));
        return value.toPlainString().replace('.', ',');
    }

    private static String nonnegative(String value) {
        if (value == null) return null;
        value = value.trim().replace(',', '.');
        // Only plain digits with an optional fraction pass, so signs and exponents are rejected;
        // the 64-character cap bounds parsing.
        if (value.length() > 64
                || !value.matches("[0-9]+(?:\\.[0-9]+)?")) return null;
        return new java.math.BigDecimal(value).stripTrailingZeros().toPlainString();
    }

    /** Returns null for a malformed or unsupported representation. */
    static TCurrencyRate read(JSONObject source, long maximumVersion) {
        if (source == null || !CODE.equals(source.opt("code"))
                || !"MN".equals(source.opt("baseCurrency"))
                || !(source.opt("rate") instanceof String)
                || !(source.opt("premiumPercent") instanceof String)
                || !TableManagementPolicy.integer(source.opt("version"), 0L)
                || source.optLong("version") > maximumVersion
                || (source.has("requiresCorrection")
                && !(source.opt("requiresCorrection") instanceof Boolean))) return null;
        String rate = source.optString("rate");
        String derived = premiumFromRate(rate);
        String premium = source.optString("premiumPercent");
        Ratio canonical = Ratio.read(source);
        // rate must already be in normalized form, the premium derived from it must equal the sent
        // string exactly, and the ratio must equal rate as a decimal.
        if (!rate.equals(FxUsdRates.normalize(rate)) || derived == null
                || !derived.equals(premium) || canonical == null
                || !canonical.equalsDecimal(new java.math.BigDecimal(rate))) return null;
        boolean requiresCorrection = source.optBoolean("requiresCorrection");
        java.math.BigDecimal fichas = TWO.subtract(new java.math.BigDecimal(rate));
        // With correction required, two minus rate must be zero or negative and no cost ratios may
        // be present; cost stays null, so matches returns false.
        if (requiresCorrection) {
            if (fichas.signum() > 0 || source.has("fichasPerT")
                    || source.has("tPerFicha")) return null;
            return new TCurrencyRate(rate, canonical, premium,
                    source.optLong("version"), null);
        }
        Ratio cost = Ratio.read(source.optJSONObject("fichasPerT"));
        Ratio inverse = Ratio.read(source.optJSONObject("tPerFicha"));
        // Ratio reduces both pairs to lowest terms, so tPerFicha being the exact reciprocal of
        // fichasPerT can be checked part by part.
        if (cost == null || inverse == null
                || !cost.equalsDecimal(fichas)
                || !cost.numerator.equals(inverse.denominator)
                || !cost.denominator.equals(inverse.numerator)) return null;
        return new TCurrencyRate(rate, canonical, premium,
                source.optLong("version"), cost);
    }

    /**
     * Holds when external divided by latest equals cost. Example: external 300/1, latest 400/1 and
     * cost 3/4 give 300·4·1 = 1200 and 400·1·3 = 1200.
     */
    boolean matches(FxUsdRates.Quote external, FxUsdRates.Quote latest) {
        if (cost == null || external == null || latest == null
                || latest.version != Math.max(external.version, version)) return false;
        BigInteger leftCost = new BigInteger(external.numerator)
                .multiply(cost.denominator)
                .multiply(new BigInteger(latest.denominator));
        BigInteger rightCost = new BigInteger(latest.numerator)
                .multiply(new BigInteger(external.denominator))
                .multiply(cost.numerator);
        return leftCost.equals(rightCost);
    }

    private static final class Ratio {
        final BigInteger numerator;
        final BigInteger denominator;

        private Ratio(String numerator, String denominator) {
            BigInteger left = new BigInteger(numerator);
            BigInteger right = new BigInteger(denominator);
            // The regex admits only positive integers, so the gcd is never zero; for example
            // "6"/"8" is stored as 3/4.
            BigInteger gcd = left.gcd(right);
            this.numerator = left.divide(gcd);
            this.denominator = right.divide(gcd);
        }

        static Ratio read(JSONObject source) {
            if (source == null
                    || !(source.opt("numerator") instanceof String)
                    || !(source.opt("denominator") instanceof String)) return null;
            String numerator = source.optString("numerator");
            String denominator = source.optString("denominator");
            // Up to 128 digits with no leading zero, so zero and negative parts are rejected.
            if (!numerator.matches("[1-9][0-9]{0,127}")
                    || !denominator.matches("[1-9][0-9]{0,127}")) return null;
            return new Ratio(numerator, denominator);
        }

        boolean equalsDecimal(java.math.BigDecimal decimal) {
            // compareTo ignores scale, so 0.875 × 8 = 7.000 equals 7.
            return decimal.multiply(new java.math.BigDecimal(denominator))
                    .compareTo(new java.math.BigDecimal(numerator)) == 0;
        }
    }
}
