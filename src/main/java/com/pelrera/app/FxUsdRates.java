/*
 * Parses and validates a USD-based exchange-rate message with fxVersion 2 into exact fractional
 * Quotes per currency code, plus an optional TCurrencyRate, and validates outgoing rate-change
 * intents. read() rejects the whole message when any entry is malformed, returning null rather
 * than a partial table. pending() and validIntent() do the same for intents, in both the version-1
 * shape and the wrapped version-2 shape. Every integer field goes through integer(), which accepts
 * only JSON numbers that have an exact long value in range.
 */
package com.pelrera.app;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

final class FxUsdRates {
    static final int VERSION = 2;
    /**
     * Largest accepted rates version, 2^53 − 1.
     */
    private static final long MAX_VERSION = 9007199254740991L;
    /**
     * Order in which read looks up entries; every code except T must be present.
     */
    static final String[] CODES = {"USD", "MN", "EUR", "RUB", "BRL", "T"};

    /**
     * Stores the fraction reduced by its gcd, so 1840/2 becomes 920/1.
     */
    static final class Quote {
        final String code, numerator, denominator, decimal;
        final long version;
        Quote(String code, BigInteger numerator, BigInteger denominator,
              long version) {
            BigInteger gcd = numerator.gcd(denominator);
            this.code = code;
            this.numerator = numerator.divide(gcd).toString();
            this.denominator = denominator.divide(gcd).toString();
            this.version = version;
            // Exact division throws for a non-terminating fraction such as 1/3, which leaves
            // decimal null; a result longer than 64 characters is dropped too.
            String approximateValue = null;
            try {
                approximateValue = new BigDecimal(this.numerator)
                        .divide(new BigDecimal(this.denominator))
                        .stripTrailingZeros().toPlainString();
            } catch (ArithmeticException ignored) { }
            decimal = approximateValue != null && approximateValue.length() <= 64
                    ? approximateValue : null;
        }
        String key() { return numerator + ":" + denominator; }
        /**
         * Uses a decimal comma, so 3/2 gives "1,5". Without an exact decimal it shows a value
         * rounded to 8 places next to the fraction, e.g. "≈ 0,33333333 · exacto 1/3".
         */
        String label() {
            if (decimal != null) return decimal.replace('.', ',');
            String approximate = new BigDecimal(numerator)
                    .divide(new BigDecimal(denominator), 8, RoundingMode.HALF_UP)
                    .stripTrailingZeros().toPlainString().replace('.', ',');
            return "≈ " + approximate + " · exacto " + numerator + "/" + denominator;
        }
    }

    final long version;
    final TCurrencyRate tRate;
    private final Map<String, Quote> quotes;

    private FxUsdRates(long version, Map<String, Quote> quotes,
            TCurrencyRate tRate) {
        this.version = version;
        this.quotes = quotes;
        this.tRate = tRate;
    }

    Quote get(String code) { return quotes.get(code); }

    /**
     * A missing fxVersion means version 1, and any value other than exactly 2 gives 0.
     */
    static int protocol(JSONObject message) {
        if (message == null || !message.has("fxVersion")) return 1;
        return integer(message.opt("fxVersion"), VERSION, VERSION) ? VERSION : 0;
    }

    static FxUsdRates read(JSONObject message) {
        if (protocol(message) != VERSION) return null;
        // Field names depend on the shape: referenceCurrency and ratesVersion when
        // referenceCurrency is present, otherwise baseCurrency and version.
        boolean canonical = message.has("referenceCurrency");
        if (!"USD".equals(message.opt(canonical ? "referenceCurrency"
                : "baseCurrency")) || !integer(
                message.opt(canonical ? "ratesVersion" : "version"),
                0, MAX_VERSION)) return null;
        long version = ((Number) message.opt(
                canonical ? "ratesVersion" : "version")).longValue();
        JSONObject object = message.optJSONObject("usdRates");
        if (object == null) return null;
        Map<String, Quote> entries = new LinkedHashMap<>();
        for (String code : CODES) {
            if (!object.has(code)) {
                if ("T".equals(code)) {
                    continue;
                }
                return null;
            }
            // A null entry skips that currency, except USD, which must always be present.
            if (object.isNull(code)) {
                if ("USD".equals(code)) return null;
                continue;
            }
            JSONObject entry = object.optJSONObject(code);
            // The entry version must not exceed the message version, with a floor of 0 for USD, MN
            // and T and of 1 for the others. Numerator and denominator must be JSON strings.
            if (entry == null || !code.equals(entry.opt("code"))
                    || !integer(entry.opt("version"),
                    "USD".equals(code) || "MN".equals(code)
                            || "T".equals(code) ? 0 : 1,
                    version)
                    || !(entry.opt("numerator") instanceof String)
                    || !(entry.opt("denominator") instanceof String)) return null;
            String numerator = entry.optString("numerator");
            String denominator = entry.optString("denominator");
            // Positive integers without leading zeros, up to 128 digits.
            if (!numerator.matches("[1-9][0-9]{0,127}")
                    || !denominator.matches("[1-9][0-9]{0,127}")) return null;
            Quote quote = new Quote(code, new BigInteger(numerator),
                    new BigInteger(denominator), entry.optLong("version"));
            if ("USD".equals(code)
                    && (!"1".equals(quote.numerator)
                    || !"1".equals(quote.denominator)
                    || quote.version != 0L)) return null;
            if ("MN".equals(code) && quote.version == 0L
                    && (!"920".equals(quote.numerator)
                    || !"1".equals(quote.denominator))) return null;
            // rate must be present, and it must be either null or a string.
            if (!entry.has("rate")
                    || !entry.isNull("rate")
                    && !(entry.opt("rate") instanceof String)) return null;
            if (!entry.isNull("rate")) {
                String rate = entry.optString("rate");
                // A string rate must be in canonical plain decimal form and equal the fraction
                // exactly: for 3/2, "1.5" passes, while "1.50" and "1.4" fail.
                if (rate.length() > 600
                        || !rate.matches("[0-9]+(?:\\.[0-9]+)?")
                        || !rate.equals(new BigDecimal(rate)
                        .stripTrailingZeros().toPlainString())
                        || new BigDecimal(rate).signum() <= 0
                        || new BigDecimal(rate).multiply(
                        new BigDecimal(denominator))
                        .compareTo(new BigDecimal(numerator)) != 0) return null;
            }
            entries.put(code, quote);
        }
        // A tRate field must parse. A T entry requires a tRate that is consistent with the MN and
        // T quotes, and a tRate without requiresCorrection requires the T entry.
        TCurrencyRate tRate = message.has("tRate")
                ? TCurrencyRate.read(
                        message.optJSONObject("tRate"), version) : null;
        if (message.has("tRate") && tRate == null) return null;
        if (entries.containsKey("T")
                && (tRate == null || !tRate.matches(
                entries.get("MN"), entries.get("T")))) return null;
        if (tRate != null && !tRate.requiresCorrection
                && !entries.containsKey("T")) return null;
        return new FxUsdRates(version, entries, tRate);
    }

    /**
     * Trims the value, accepts a comma as the decimal point and returns the canonical positive
     * form, so " 1,50 " gives "1.5"; zero or malformed text gives null.
     */
    static String normalize(String value) {
        if (value == null) return null;
        String text = value.trim().replace(',', '.');
        if (text.length() > 64 || !text.matches("[0-9]+(?:\\.[0-9]+)?"))
            return null;
        BigDecimal decimal = new BigDecimal(text);
        return decimal.signum() > 0
                ? decimal.stripTrailingZeros().toPlainString() : null;
    }

    static final class Pending {
        final int fxVersion;
        final JSONObject payload;
        Pending(int fxVersion, JSONObject payload) {
            this.fxVersion = fxVersion;
            this.payload = payload;
        }
    }

    /**
     * A version-2 message is a wrapper holding exactly fxVersion 2 and payload; any other message
     * is treated as the version-1 intent itself.
     */
    static Pending pending(JSONObject message) {
        if (message == null) return null;
        int fxVersion = 1;
        JSONObject intent = message;
        if (message.has("fxVersion") || message.has("payload")) {
            if (message.length() != 2 || !integer(
                    message.opt("fxVersion"), VERSION, VERSION)) return null;
            fxVersion = VERSION;
            intent = message.optJSONObject("payload");
        }
        return validIntent(intent, fxVersion)
                ? new Pending(fxVersion, intent) : null;
    }

    /**
     * The exact key count, 4 for version 1 and 5 for version 2 (where the payload repeats
     * fxVersion 2), together with the required fields leaves no room for extra keys. Version 2
     * allows the codes MN, EUR, RUB, BRL and T, and version 1 allows only USD, EUR and RUB. The
     * rate must already be in normalized form, requestId must be a UUID, and expectedVersion must
     * leave room for a next version.
     */
    static boolean validIntent(JSONObject intent, int fxVersion) {
        if (intent == null || intent.length()
                != (fxVersion == VERSION ? 5 : 4) || (fxVersion == VERSION
                && !integer(intent.opt("fxVersion"), VERSION, VERSION))
                || !(intent.opt("rate") instanceof String)) return false;
        String code = intent.optString("code");
        String rate = intent.optString("rate");
        boolean codeAllowed = fxVersion == VERSION
                ? code.matches("MN|EUR|RUB|BRL|T")
                : fxVersion == 1 && code.matches("USD|EUR|RUB");
        if ("T".equals(code) && !TCurrencyRate.validDiscountRate(rate))
            return false;
        return codeAllowed && rate.equals(normalize(rate))
                && ClubProfilePolicy.uuid(
                intent.optString("requestId"))
                && integer(intent.opt("expectedVersion"), 0, MAX_VERSION - 1L);
    }

    /**
     * Works through the number's string form, so 2.0 counts as 2, while 2.5, NaN and values beyond
     * long range return false.
     */
    private static boolean integer(Object value, long min, long max) {
        if (!(value instanceof Number)) return false;
        try {
            BigDecimal decimal = new BigDecimal(value.toString());
            long number = decimal.longValueExact();
            return number >= min && number <= max;
        } catch (ArithmeticException | NumberFormatException ignored) {
            return false;
        }
    }
}
