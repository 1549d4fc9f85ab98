package com.evberex.communicationsuite.utilities;

import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

/**
 * Number helpers of the report tables and of the organization import. Rounding is to two
 * digits after the point, half up, with '.' as the separator and no grouping, so the results can
 * be read back by Formatter and Double.valueOf.
 */
@Component
public class NumberUtility {

    private static final Pattern NUMERIC = Pattern.compile("[-+]?(\\d+(\\.\\d*)?|\\.\\d+)");

    /**
     * Whole numbers written with a trailing zero fraction, as spreadsheet cells often give them:
     * "30", "30.0" and "30,00" are all 30; no sign, as the import time-outs are never negative.
     */
    private static final Pattern INTEGER_WITH_FORMAT = Pattern.compile("\\d+([.,]0*)?");

    /**
     * The value rounded to two digits after the point. NaN and the infinities stay as they are.
     */
    public Double roundNumber(Double value) {
        if (Objects.isNull(value) || value.isNaN() || value.isInfinite()) {
            return value;
        }
        return Math.round(value * 100d) / 100d;
    }

    /**
     * The value with exactly two digits after the point, for example "12.50"; NaN and the
     * infinities give "NaN" and "Infinity". A null value gives "0.00".
     */
    public String roundNumberAsString(Number value) {
        if (Objects.isNull(value)) {
            return "0.00";
        }
        return String.format(Locale.ENGLISH, "%.2f", value.doubleValue());
    }

    /**
     * A percentage with two digits after the point, for example 12.5 gives "12.50". Division by a
     * zero total reaches this as NaN or Infinity and is written as "NaN" or "Infinity".
     */
    public String formatPercentage(Double percentage) {
        if (Objects.isNull(percentage)) {
            return "0.00";
        }
        return String.format(Locale.ENGLISH, "%.2f", percentage);
    }

    /**
     * True when the whole text is a decimal number such as "08", "-3" or "2.5".
     */
    public static boolean isNumeric(String value) {
        return Objects.nonNull(value) && NUMERIC.matcher(value.trim()).matches();
    }

    /**
     * The whole number of the text, also when it is written with a zero fraction ("15.0" gives
     * 15), or null when the text is no such number or does not fit an int.
     */
    public static Integer isStringIntWithFormat(String value) {
        if (Objects.isNull(value)) {
            return null;
        }
        String text = value.trim();
        if (!INTEGER_WITH_FORMAT.matcher(text).matches()) {
            return null;
        }
        int separator = Math.max(text.indexOf('.'), text.indexOf(','));
        String wholePart = separator >= 0 ? text.substring(0, separator) : text;
        try {
            return Integer.valueOf(wholePart);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
