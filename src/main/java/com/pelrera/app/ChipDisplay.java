/*
 * Converts chip counts, held as longs or BigDecimals, into Spanish display text and edit-field
 * input, and converts typed amounts back into chips. Both directions use one exact rational Rate
 * that gives how many chip units make one shown unit. A shown value is chips times denominator
 * divided by numerator, and chips() reverses that. Rates come from session JSON through readRate,
 * from saved keys through savedRate, or from withMoneyVersion, and select installs one as the
 * process-wide current rate that the formatting methods read. Money version 2 counts in units five
 * times smaller than version 1, and its rates are built from a USD basis that acceptUsdBasis
 * confirms and restoreUsdBasis reloads.
 */
package com.pelrera.app;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class ChipDisplay {
    /**
     * Digit limit for each part of a rate restored by savedRate; session quotes allow 64 digits
     * and a saved USD basis allows 128.
     */
    static final int MAX_EFFECTIVE_RATE_DIGITS = 132;
    static final int DECIMALS = 2;
    /**
     * Limits on the integer and fraction digits accepted in typed amounts; maximumInput also stops
     * searching after MAX_ENTRY_FRACTION decimal places.
     */
    static final int MAX_ENTRY_WHOLE = 151;
    static final int MAX_ENTRY_FRACTION = 134;
    /**
     * Ratio between the two money versions: one version 1 unit equals five version 2 units, which
     * 4600 / 920 also gives.
     */
    private static final BigDecimal LEGACY_FACTOR = BigDecimal.valueOf(5);
    /**
     * Unsigned digits only, used by exceedsMaximum to check whole chip entries.
     */
    private static final String WHOLE = "[0-9]{1," + MAX_ENTRY_WHOLE + "}";
    private static final String BASE = "MN";
    private static final String USD = "USD";
    private static final BigDecimal USD_UNITS = BigDecimal.valueOf(4600);
    private static final BigDecimal HISTORICAL_USD_QUOTE = BigDecimal.valueOf(920);
    /**
     * Accepts partial text while typing, so "", "-" and "," all match; entered relies on
     * BigDecimal parsing to reject such incomplete forms.
     */
    private static final Pattern EDITABLE = Pattern.compile(
            "-?[0-9]{0," + MAX_ENTRY_WHOLE + "}(?:[.,][0-9]{0," + MAX_ENTRY_FRACTION + "})?");
    /**
     * Identity rate: one chip per shown chip, version 1.
     */
    private static final Rate CHIPS = new Rate(BASE, BigDecimal.ONE, BigDecimal.ONE);
    /**
     * 4600 version 2 units per dollar.
     */
    private static final Rate OPERATING_USD =
            new Rate(USD, USD_UNITS, BigDecimal.ONE, 2);
    /**
     * Fallback USD basis of 920, used when none is confirmed; building the version 2 chip rate
     * from it gives 4600/920 = 5 units per chip.
     */
    private static final Rate HISTORICAL_USD_BASIS =
            new Rate(USD, HISTORICAL_USD_QUOTE, BigDecimal.ONE);
    /**
     * Basis confirmed from a session by acceptUsdBasis or reloaded by restoreUsdBasis; reset
     * clears it.
     */
    private static Rate confirmedUsdBasis;
    /**
     * Current rate read by every formatting method that takes no Rate; it changes only through
     * select.
     */
    private static Rate rate = CHIPS;
    /**
     * Formatted strings keyed by chip count; they are valid only for the current rate, so select
     * clears the map.
     */
    private static final LinkedHashMap<Long, String> wholeAmounts = new LinkedHashMap<>();

    /**
     * Thrown by chips() when a whole chip entry cannot be hit exactly; the message carries the
     * nearest value the rate can show.
     */
    static final class UnrepresentableChips extends ArithmeticException {
        UnrepresentableChips(BigDecimal available) {
            super("Con esta tasa, el siguiente importe disponible es "
                    + localNumber(available, false) + " fichas.");
        }
    }
    /**
     * Exact ratio of chip units per shown unit, tagged with a currency code and a money version.
     */
    static final class Rate {
        final String code;
        final BigDecimal numerator;
        final BigDecimal denominator;
        final int moneyVersion;
        Rate(String code, BigDecimal numerator, BigDecimal denominator) {
            this(code, numerator, denominator, 1);
        }
        Rate(String code, BigDecimal numerator, BigDecimal denominator, int moneyVersion) {
            this.code = code;
            // toBigIntegerExact throws ArithmeticException for a fractional part, so only integer
            // ratios can be built.
            BigInteger numeratorInteger = numerator.toBigIntegerExact();
            BigInteger denominatorInteger = denominator.toBigIntegerExact();
            // Reducing by the gcd makes equal ratios identical, e.g. 4600/920 becomes 5/1, which
            // equals and rateKey depend on; if both parts are zero the divisor is zero and the
            // division throws.
            BigInteger divisor = numeratorInteger.gcd(denominatorInteger);
            this.numerator = new BigDecimal(numeratorInteger.divide(divisor));
            this.denominator = new BigDecimal(denominatorInteger.divide(divisor));
            this.moneyVersion = moneyVersion;
        }
        /**
         * Compares reduced values, so rates built from 10/2 and 5/1 are equal; BigDecimal.equals
         * also checks scale, which the constructor always sets to zero.
         */
        @Override public boolean equals(Object other) {
            if (!(other instanceof Rate)) return false;
            Rate rate = (Rate) other;
            return moneyVersion == rate.moneyVersion
                    && code.equals(rate.code)
                    && numerator.equals(rate.numerator)
                    && denominator.equals(rate.denominator);
        }
        @Override public int hashCode() {
            return Objects.hash(code, numerator, denominator, moneyVersion);
        }
    }

    /**
     * Returns 1 when the session has no money block, and 2 when every field matches the version 2
     * constants, with unitsPerUsd and legacyUnitsPerChip compared as strings. It returns 0 for
     * anything else, which readRate treats as unusable.
     */
    static int moneyVersion(JSONObject session) {
        if (session == null || !session.has("money")) return 1;
        JSONObject money = session.optJSONObject("money");
        if (money == null || !isMoneyVersionTwo(money.opt("moneyVersion"))
                || !USD.equals(money.opt("baseCurrency"))
                || !"4600".equals(money.opt("unitsPerUsd"))
                || !"5".equals(money.opt("legacyUnitsPerChip")))
            return 0;
        return 2;
    }

    /**
     * Accepts any JSON number equal to 2 regardless of scale, such as 2 or 2.0; strings are
     * rejected.
     */
    private static boolean isMoneyVersionTwo(Object value) {
        if (!(value instanceof Number)) return false;
        try {
            return new BigDecimal(value.toString()).compareTo(BigDecimal.valueOf(2)) == 0;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    /**
     * Builds the display rate for a currency code from the session, or returns null when the
     * session or the code cannot support it.
     */
    static Rate readRate(JSONObject session, String code) {
        int money = moneyVersion(session);
        if (money == 0 || !AccountCurrencyState.validCode(code)) return null;
        int protocol = FxUsdRates.protocol(session);
        if (protocol == 0) return null;
        // Protocol 2 quotes come from FxUsdRates and are used only for version 2 display-only
        // sessions; the quote's ratio is inverted and multiplied by 4600 to give version 2 units
        // per shown unit.
        if (protocol == 2) {
            if (money != 2 || !Boolean.TRUE.equals(session.opt("displayOnly"))) return null;
            FxUsdRates rates = FxUsdRates.read(session);
            FxUsdRates.Quote quote = rates == null ? null : rates.get(code);
            if (quote == null) return null;
            return new Rate(code, USD_UNITS.multiply(new BigDecimal(quote.denominator)),
                    new BigDecimal(quote.numerator), 2);
        }
        if ("BRL".equals(code) || "T".equals(code)) return null;
        // Version 1 uses the session quote directly.
        if (money == 1) return "MN".equals(code) ? CHIPS : quote(session, code);
        // Version 2 prefers the session's USD quote, then the confirmed basis, then the historical
        // one.
        Rate usdBasis = quote(session, USD);
        if (usdBasis == null) usdBasis = usdBasis();
        // MN is converted even without displayOnly; with the historical basis this yields 5/1.
        if ("MN".equals(code)) return operatingRate(CHIPS, usdBasis);
        if (session == null || !Boolean.TRUE.equals(session.opt("displayOnly"))) return null;
        if (USD.equals(code)) return OPERATING_USD;
        Rate foreign = quote(session, code);
        return foreign == null ? null : operatingRate(foreign, usdBasis);
    }

    /**
     * Units per shown unit = 4600 × (unit numerator/denominator) ÷ (basis numerator/denominator);
     * e.g. a foreign rate of 2/1 with a basis of 920/1 gives 9200/920, reduced to 10/1.
     */
    private static Rate operatingRate(Rate operatingUnit, Rate usd) {
        return new Rate(operatingUnit.code,
                USD_UNITS.multiply(operatingUnit.numerator).multiply(usd.denominator),
                operatingUnit.denominator.multiply(usd.numerator), 2);
    }

    /**
     * Reads a USD basis candidate from a version 2 session and stores it, returning true only when
     * it differs from the basis already confirmed. Other versions, absent quotes and unchanged
     * values return false.
     */
    static boolean acceptUsdBasis(JSONObject session) {
        int money = moneyVersion(session);
        Rate candidate = null;
        if (money == 2) {
            if (FxUsdRates.protocol(session) == 2) {
                FxUsdRates rates = FxUsdRates.read(session);
                // Under protocol 2 the candidate comes from the MN quote, with its ratio kept as
                // given.
                FxUsdRates.Quote quote = rates == null ? null : rates.get(BASE);
                if (quote != null) {
                    candidate = new Rate(USD, new BigDecimal(quote.numerator),
                            new BigDecimal(quote.denominator));
                }
            } else if (FxUsdRates.protocol(session) == 1) {
                candidate = quote(session, USD);
            }
        }
        if (candidate == null || candidate.equals(confirmedUsdBasis)) return false;
        confirmedUsdBasis = candidate;
        return true;
    }

    private static Rate usdBasis() {
        return confirmedUsdBasis == null ? HISTORICAL_USD_BASIS : confirmedUsdBasis;
    }
    /**
     * Serialises the basis as "numerator:denominator", or "" when none is confirmed;
     * restoreUsdBasis reads the same form.
     */
    static String savedUsdBasis() {
        return confirmedUsdBasis == null ? "" : confirmedUsdBasis.numerator + ":"
                + confirmedUsdBasis.denominator;
    }
    static void restoreUsdBasis(String saved) {
        // An already confirmed basis takes priority over saved text; malformed text leaves the
        // basis unset.
        if (saved == null || confirmedUsdBasis != null) return;
        String[] parts = saved.split(":", -1);
        if (parts.length == 2) confirmedUsdBasis = exactRate(USD, parts[0], parts[1], 1, 128);
    }

    /**
     * Reads session.rates[code] only for display-only sessions; numerator and denominator must be
     * JSON strings of positive integers without leading zeros, up to 64 digits.
     */
    private static Rate quote(JSONObject session, String code) {
        if (session == null || !Boolean.TRUE.equals(session.opt("displayOnly"))) return null;
        JSONObject rates = session.optJSONObject("rates");
        JSONObject raw = rates == null ? null : rates.optJSONObject(code);
        if (raw == null) return null;
        Object numerator = raw.opt("numerator");
        Object denominator = raw.opt("denominator");
        return numerator instanceof String && denominator instanceof String
                ? exactRate(code, (String) numerator, (String) denominator, 1, 64) : null;
    }
    /**
     * Key form is "code:numerator:denominator", with ":2" appended for version 2; savedRate parses
     * it back.
     */
    static String rateKey(Rate rate) {
        return rate.code + ":" + rate.numerator + ":" + rate.denominator
                + (rate.moneyVersion == 2 ? ":2" : "");
    }
    static Rate savedRate(String saved) {
        String[] parts = saved.split(":", -1);
        // A saved MN version 1 key always restores the identity rate, whatever numbers it holds.
        if (parts.length == 3) return "MN".equals(parts[0]) ? CHIPS
                : exactRate(parts[0], parts[1], parts[2], 1, MAX_EFFECTIVE_RATE_DIGITS);
        if (parts.length != 4 || !"2".equals(parts[3])) return null;
        // A saved version 2 USD key is accepted only as exactly 4600:1.
        if (USD.equals(parts[0]))
            return "4600".equals(parts[1]) && "1".equals(parts[2]) ? OPERATING_USD : null;
        return exactRate(parts[0], parts[1], parts[2], 2, MAX_EFFECTIVE_RATE_DIGITS);
    }

    /**
     * Rebuilds a rate for another money version, or returns null for an unknown target.
     */
    static Rate withMoneyVersion(Rate displayRate, int targetMoneyVersion) {
        if (displayRate.moneyVersion == targetMoneyVersion) return displayRate;
        if (targetMoneyVersion != 1 && targetMoneyVersion != 2) return null;
        if ("MN".equals(displayRate.code)) {
            Rate chips = CHIPS;
            return targetMoneyVersion == 2 ? operatingRate(chips, usdBasis()) : chips;
        }
        if (USD.equals(displayRate.code)) {
            if (targetMoneyVersion == 2) return OPERATING_USD;
            // Version 1 USD is 4600/5 = 920.
            return new Rate(USD,
                    USD_UNITS.divide(LEGACY_FACTOR), BigDecimal.ONE);
        }
        // Other codes scale by five: toward version 2 the numerator grows, toward version 1 the
        // denominator does. For example, 10/1 in version 2 becomes 10/5, which reduces to 2/1.
        return targetMoneyVersion == 2
                ? new Rate(displayRate.code,
                displayRate.numerator.multiply(LEGACY_FACTOR), displayRate.denominator,
                targetMoneyVersion)
                : new Rate(displayRate.code,
                displayRate.numerator, displayRate.denominator.multiply(LEGACY_FACTOR),
                targetMoneyVersion);
    }

    private static Rate exactRate(String code, String numerator, String denominator,
                                  int moneyVersion, int maxDigits) {
        if (!AccountCurrencyState.validCode(code)) return null;
        // Positive integers without leading zeros and at most maxDigits digits; zero is rejected.
        String exactNumber = "[1-9][0-9]{0," + (maxDigits - 1) + "}";
        if (numerator.matches(exactNumber) && denominator.matches(exactNumber))
            return new Rate(code, new BigDecimal(numerator), new BigDecimal(denominator),
                    moneyVersion);
        return null;
    }
    /**
     * Returns false and keeps the cache when the rate is null or equal to the current one.
     */
    static boolean select(Rate selected) {
        if (selected == null || rate.equals(selected)) return false;
        rate = selected;
        wholeAmounts.clear();
        return true;
    }
    /**
     * The cache is cleared only when the current rate was not already CHIPS.
     */
    static void reset() {
        confirmedUsdBasis = null;
        select(CHIPS);
    }
    static boolean isForeign() { return !"MN".equals(rate.code); }
    static Rate currentRate() { return rate; }
    static String code() { return rate.code; }
    static String label() { return isForeign() ? rate.code : "Fichas"; }
    static String unit() { return isForeign() ? rate.code : "fichas"; }
    /**
     * Only MN and T are shown and entered as whole numbers, truncated toward zero.
     */
    static boolean wholeUnits(String code) {
        return "MN".equals(code) || "T".equals(code);
    }
    /**
     * Treats legacyUnits as version 1 and converts them to the current rate's version.
     */
    static long operatingUnits(long legacyUnits) {
        return transferUnits(legacyUnits, 1, rate.moneyVersion);
    }
    static long transferUnits(long units, int fromVersion, int toVersion) {
        if (fromVersion == toVersion) return units;
        // Version 1 to 2 multiplies by five and must stay within ±(2^53 − 1), the range of
        // integers a double holds exactly; e.g. 7 becomes 35.
        if (fromVersion == 1 && toVersion == 2) {
            long v2 = Math.multiplyExact(units, LEGACY_FACTOR.longValueExact());
            if (v2 < -9007199254740991L || v2 > 9007199254740991L)
                throw new ArithmeticException();
            return v2;
        }
        // Version 2 to 1 needs a multiple of five: 35 gives 7, while 36 throws.
        if (fromVersion == 2 && toVersion == 1
                && units % LEGACY_FACTOR.longValueExact() == 0)
            return units / LEGACY_FACTOR.longValueExact();
        // Any other pair of versions, and any non-multiple of five, throws.
        throw new ArithmeticException("La vista de moneda requiere confirmar el importe en su unidad.");
    }
    static String format(long chips) {
        // Bounded cache of formatted whole amounts for the current rate
        if (wholeAmounts.size() >= 256 && !wholeAmounts.containsKey(chips)) wholeAmounts.clear();
        return wholeAmounts.computeIfAbsent(chips,
                (Long key) -> format(BigDecimal.valueOf(key)));
    }
    static String format(BigDecimal chips) { return format(rate, chips); }
    /**
     * MN text is a whole number from the default-locale formatter; other codes get es-ES
     * formatting with their code as a suffix.
     */
    private static String format(Rate displayed, BigDecimal chips) {
        return "MN".equals(displayed.code) ? localNumber(shownValue(displayed, chips), false)
                : value(displayed, chips) + " " + displayed.code;
    }
    /**
     * Gives a plain number for chips, and an es-ES number without a code for other currencies.
     */
    static String compact(long chips) {
        return isForeign() ? value(rate, BigDecimal.valueOf(chips))
                : shownValue(rate, BigDecimal.valueOf(chips)).toPlainString();
    }
    static String amount(long chips) { return amount(BigDecimal.valueOf(chips)); }
    static String amount(BigDecimal chips) { return amount(rate, chips); }
    static String amount(Rate displayed, long chips) {
        return amount(displayed, BigDecimal.valueOf(chips));
    }
    private static String amount(Rate displayed, BigDecimal chips) {
        if (!"MN".equals(displayed.code)) return format(displayed, chips);
        // Singular or plural is chosen from the shown value, so with a 5/1 rate, 9 units show as
        // "1 ficha".
        return format(displayed, chips)
                + (shownValue(displayed, chips).abs().compareTo(BigDecimal.ONE) == 0
                ? " ficha" : " fichas");
    }
    /**
     * Treats the argument as hundredths of a chip: 150 formats as 1.50.
     */
    static String cents(long cents) { return format(BigDecimal.valueOf(cents, DECIMALS)); }
    static String centsAmount(long cents) { return amount(BigDecimal.valueOf(cents, DECIMALS)); }
    static String centsAmount(Rate displayed, long cents) {
        return amount(displayed, BigDecimal.valueOf(cents, DECIMALS));
    }
    static String signed(BigDecimal chips) {
        // The sign follows the shown value, so an amount that rounds to zero gets no sign;
        // negatives use U+2212.
        int sign = shownValue(rate, chips).signum();
        return (sign > 0 ? "+" : sign < 0 ? "\u2212" : "") + format(chips.abs());
    }
    static String signed(long chips) { return signed(BigDecimal.valueOf(chips)); }
    static String signedAmount(long chips) { return signedAmount(BigDecimal.valueOf(chips)); }
    static String signedCentsAmount(long cents) {
        return signedAmount(BigDecimal.valueOf(cents, DECIMALS));
    }
    private static String signedAmount(BigDecimal chips) {
        int sign = shownValue(rate, chips).signum();
        return (sign > 0 ? "+" : sign < 0 ? "\u2212" : "") + amount(chips.abs());
    }
    /**
     * Text placed in an edit field: whole numbers for MN and T, otherwise trailing zeros are
     * dropped and a comma is the separator, e.g. 25 chips at 10/1 become "2,5".
     */
    static String input(Rate displayed, long chips) {
        if (wholeUnits(displayed.code)) {
            return shownValue(displayed, BigDecimal.valueOf(chips)).toPlainString();
        }
        return shownValue(displayed, BigDecimal.valueOf(chips))
                .stripTrailingZeros().toPlainString().replace('.', ',');
    }
    /**
     * Finds the shortest decimal that chips() turns back into exactly chips, trying 0 to 134
     * decimal places. For rate 3/1 and 10 chips, scale 0 gives 3, which makes 9 chips; scale 1
     * gives 3.3, which makes 9.9 and rounds to 10, so "3,3" is returned.
     */
    static String maximumInput(Rate displayed, long chips) {
        if (wholeUnits(displayed.code)) return input(displayed, chips);
        if (chips == 0) return "0";
        BigDecimal scaled = BigDecimal.valueOf(chips).multiply(displayed.denominator);
        for (int scale = 0; scale <= MAX_ENTRY_FRACTION; scale++) {
            BigDecimal foreign = scaled.divide(displayed.numerator, scale, RoundingMode.HALF_UP);
            BigDecimal result = foreign.multiply(displayed.numerator)
                    .divide(displayed.denominator, 0, RoundingMode.HALF_UP);
            // Mirrors the HALF_UP rounding used by chips() for codes that are not whole.
            if (result.compareTo(BigDecimal.valueOf(chips)) == 0)
                return foreign.toPlainString().replace('.', ',');
        }
        throw new ArithmeticException("No se pudo representar el límite exacto.");
    }
    /**
     * Returns true when raw would convert to more than chips; negative limits, negative entries
     * and unparsable text give false.
     */
    static boolean exceedsMaximum(Rate displayed, String raw, long chips) {
        if (chips < 0) return false;
        try {
            if ("MN".equals(displayed.code)) {
                String whole = raw.trim();
                // Only unsigned digits are checked here; signed or decimal text is never treated
                // as exceeding.
                if (!whole.matches(WHOLE)) return false;
                // Comparing whole × numerator with chips × denominator is the same as asking
                // whether the rounded-up result of chips() passes the limit.
                return new BigDecimal(whole).multiply(displayed.numerator)
                        .compareTo(BigDecimal.valueOf(chips).multiply(displayed.denominator)) > 0;
            }
            BigDecimal foreign = entered(raw);
            if (foreign.signum() < 0) return false;
            BigDecimal result = foreign.multiply(displayed.numerator);
            // chips() rounds HALF_UP, so an entry converting to chips + 0.5 or more would round
            // above the limit.
            BigDecimal limit = BigDecimal.valueOf(chips).add(new BigDecimal("0.5"))
                    .multiply(displayed.denominator);
            return result.compareTo(limit) >= 0;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }
    /**
     * Parses a finished entry written with a comma or a dot; partial text that editable accepts,
     * such as "-" or ",", fails in the BigDecimal constructor with NumberFormatException.
     */
    static BigDecimal entered(String raw) {
        String value = raw.trim();
        if (!editable(value, true)) throw new NumberFormatException();
        return new BigDecimal(value.replace(',', '.'));
    }
    /**
     * Stricter than editable: at least one digit must follow a separator, and a bare sign or
     * separator is refused.
     */
    static BigDecimal legacyEntered(String raw) {
        String value = raw.trim();
        if (!value.matches("-?(?:[0-9]{1," + MAX_ENTRY_WHOLE + "}(?:[.,][0-9]{1,"
                + MAX_ENTRY_FRACTION + "})?|[.,][0-9]{1," + MAX_ENTRY_FRACTION + "})"))
            throw new NumberFormatException();
        return new BigDecimal(value.replace(',', '.'));
    }
    static boolean editable(String raw, boolean allowNegative) {
        return (allowNegative || !raw.startsWith("-")) && EDITABLE.matcher(raw).matches();
    }
    /**
     * Always two decimals, HALF_UP, with a comma: 2.345 gives "2,35".
     */
    static String decimalText(BigDecimal amount) {
        return amount.setScale(DECIMALS, RoundingMode.HALF_UP)
                .toPlainString().replace('.', ',');
    }
    static long chips(Rate displayed, BigDecimal amount) {
        if ("MN".equals(displayed.code)) {
            // MN amounts must be whole; toBigIntegerExact throws ArithmeticException otherwise.
            BigDecimal whole = new BigDecimal(amount.toBigIntegerExact());
            // Rounds up, then checks that the result displays as the entered number. For rate 2/3,
            // entering 2 gives ceil(4/3) = 2 chips, which shows as floor(6/2) = 3, so
            // UnrepresentableChips reports 3.
            BigDecimal result = whole.multiply(displayed.numerator)
                    .divide(displayed.denominator, 0, RoundingMode.UP);
            BigDecimal shown = shownValue(displayed, result);
            if (shown.compareTo(whole) != 0) throw new UnrepresentableChips(shown);
            return result.longValueExact();
        }
        // T amounts must also be whole.
        if ("T".equals(displayed.code)) amount = new BigDecimal(amount.toBigIntegerExact());
        long result = amount.multiply(displayed.numerator)
                .divide(displayed.denominator, 0, RoundingMode.HALF_UP)
                .longValueExact();
        // A nonzero amount too small to reach one chip is refused; longValueExact also throws when
        // the result exceeds a long.
        if (result == 0 && amount.signum() != 0) throw new ArithmeticException();
        return result;
    }
    private static String value(Rate displayed, BigDecimal chips) {
        return localNumber(shownValue(displayed, chips), true, wholeUnits(displayed.code) ? 0
                : DECIMALS);
    }
    /**
     * Chips times denominator over numerator, truncated to an integer for MN and T, otherwise
     * rounded HALF_UP to two decimals.
     */
    private static BigDecimal shownValue(Rate displayed, BigDecimal chips) {
        if (wholeUnits(displayed.code))
            return chips.multiply(displayed.denominator)
                    .divide(displayed.numerator, 0, RoundingMode.DOWN);
        return chips.multiply(displayed.denominator)
                .divide(displayed.numerator, DECIMALS, RoundingMode.HALF_UP);
    }
    /**
     * The grouped flag selects the es-ES formatter with two decimals; otherwise it uses the
     * default-locale formatter with no decimals.
     */
    private static String localNumber(BigDecimal value, boolean grouped) {
        return localNumber(value, grouped, grouped ? DECIMALS : 0);
    }
    /**
     * Minimum and maximum fraction digits are both set, so values are padded with zeros to exactly
     * that many places.
     */
    private static String localNumber(BigDecimal value, boolean grouped, int digits) {
        NumberFormat format = grouped ? NumberFormat.getNumberInstance(Locale.forLanguageTag("es-ES"))
                : NumberFormat.getNumberInstance();
        format.setMaximumFractionDigits(digits);
        format.setMinimumFractionDigits(digits);
        return format.format(value);
    }
}
