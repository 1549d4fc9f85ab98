/*
 * Converts report durations between seconds, minutes and "hh:mm:ss" text, and reads and measures
 * the date-time text of report requests. Every duration path ends in the Number form of
 * setDurationOfReports or in setDurationOfBillReports. Text is first turned into a BigDecimal by
 * toNumber, and rounding happens once, with HALF_UP, at the end. Date text always goes through
 * DateTimePattern.parse, which picks the layout with pattern and then reads it strictly. The
 * instance methods wrap it in parseOrThrow so that bad text throws, while the display methods hand
 * the input back. Month names and unit labels come from the "messages" bundle in the language of
 * the user held by ContextManager.
 */
package com.evberex.communicationsuite.utilities;

import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

/**
 * Date and duration helpers of the reports.
 *
 * Durations of the call reports are held in seconds and shown by the request's duration type:
 * 1 (and null or any other value) as whole seconds, 2 as minutes with the requested digits after
 * the point, and 3 as "hh:mm:ss" (hours are not wrapped at 24). The bill reports hold their call
 * durations in minutes and use the same duration types.
 *
 * Date-time text is read as "yyyy-MM-dd HH:mm:ss" (optionally with fractions of a second), or
 * in one of the other layouts listed by DateTimePattern.
 */
@Component
public class DateTimeUtility {

    /**
     * Digits after the point for minutes when the caller passes null or uses a two-argument form.
     */
    private static final int DEFAULT_DIGITS = 2;
    /**
     * Used both to divide seconds into minutes and to multiply minutes into seconds, kept as
     * BigDecimal so every division has an explicit scale.
     */
    private static final BigDecimal SIXTY = BigDecimal.valueOf(60);
    /**
     * Used with find rather than matches, so the first "h:mm" or "hh:mm" run is taken and any
     * seconds or fractions after it are ignored.
     */
    private static final Pattern HOUR_MINUTE = Pattern.compile("(\\d{1,2}):(\\d{2})");

    /**
     * Formats a duration in seconds by the duration type; the digits apply to minutes only (null
     * means two). A null duration gives "0".
     */
    public static String setDurationOfReports(Number duration, Integer durationType, Integer digitsAfterFloatPoint) {
        if (Objects.isNull(duration)) {
            return "0";
        }
        // Going through toString keeps the digits a Double prints, so 90.5 stays 90.5 rather than
        // its binary expansion.
        BigDecimal seconds = new BigDecimal(duration.toString());
        // Minutes keep their fraction: 90 seconds with two digits gives "1.50".
        if (Objects.nonNull(durationType) && durationType == 2) {
            return toMinutes(seconds, digitsAfterFloatPoint);
        }
        // Seconds and hh:mm:ss need a whole count, so 89.5 becomes 90 and 89.4 becomes 89 before
        // either branch below.
        long wholeSeconds = seconds.setScale(0, RoundingMode.HALF_UP).longValue();
        if (Objects.nonNull(durationType) && durationType == 3) {
            // Type 3 hands the rounded count to ReportHelper for the hh:mm:ss text.
            return ReportHelper.secondsToString(wholeSeconds);
        }
        // Type 1, null and every unknown type end here, so an unknown type is shown as whole
        // seconds.
        return Long.toString(wholeSeconds);
    }

    /**
     * Same as the three-argument form with two digits for minutes.
     */
    public static String setDurationOfReports(Number duration, Integer durationType) {
        return setDurationOfReports(duration, durationType, DEFAULT_DIGITS);
    }

    /**
     * Duration in seconds given as text, such as a callback duration read from the database. Text
     * that is not a number (for example "-") is returned as it is.
     */
    public static String setDurationOfReports(String duration, Integer durationType) {
        return setDurationOfReports(duration, durationType, DEFAULT_DIGITS);
    }

    public static String setDurationOfReports(String duration, Integer durationType, Integer digitsAfterFloatPoint) {
        // Comma decimals are accepted, so "90,5" is read as 90.5 seconds.
        BigDecimal seconds = toNumber(duration);
        if (Objects.isNull(seconds)) {
            // The original text comes back untouched, so a null text gives null here, not the "0"
            // of the Number form.
            return duration;
        }
        // BigDecimal is a Number and its toString parses back to the same value, so the Number
        // overload sees exactly this amount.
        return setDurationOfReports(seconds, durationType, digitsAfterFloatPoint);
    }

    /**
     * Formats a bill call duration, which is held in minutes, by the duration type: 1 as whole
     * seconds, 3 as "hh:mm:ss", and 2 or null as minutes with the given digits. A null duration
     * gives "0".
     */
    public static String setDurationOfBillReports(Double minutes, Integer durationType, Integer digitsAfterFloatPoint) {
        if (Objects.isNull(minutes)) {
            return "0";
        }
        // valueOf uses the Double's shortest decimal text, so 1.1 minutes stays 1.1 rather than
        // 1.1000000000000000888.
        BigDecimal value = BigDecimal.valueOf(minutes);
        if (Objects.nonNull(durationType) && (durationType == 1 || durationType == 3)) {
            // Minutes become whole seconds: 1.255 minutes is 75.3 seconds, rounded to 75.
            long seconds = value.multiply(SIXTY).setScale(0, RoundingMode.HALF_UP).longValue();
            return durationType == 1 ? Long.toString(seconds) : ReportHelper.secondsToString(seconds);
        }
        // Type 2, null and every unknown type keep minutes here, whereas setDurationOfReports
        // shows unknown types as seconds.
        int digits = Objects.nonNull(digitsAfterFloatPoint) ? digitsAfterFloatPoint : DEFAULT_DIGITS;
        // setScale pads as well as rounds, so 2.5 with two digits gives "2.50". toPlainString
        // avoids exponent form for very large or very small values.
        return value.setScale(digits, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * Turns a bill duration shown by setDurationOfBillReports back into minutes for the charts:
     * seconds for duration type 1, "hh:mm:ss" for type 3, and minutes as they are otherwise. A
     * blank or unreadable value gives "0".
     */
    public static String convertTimeToMinutes(String value, BillListReportRequest request) {
        if (Objects.isNull(value) || value.isBlank()) {
            return "0";
        }
        // Without a request the value is taken as minutes.
        Integer durationType = Objects.nonNull(request) ? request.getDurationType() : null;
        String trimmed = value.trim();
        BigDecimal minutes;
        if (Objects.nonNull(durationType) && durationType == 3) {
            // A null result from ReportHelper gives "0", as other unreadable input does.
            Long seconds = ReportHelper.hhMmSsDurationToSeconds(trimmed);
            if (Objects.isNull(seconds)) {
                return "0";
            }
            // Ten digits keep chart precision: 90 seconds gives 1.5000000000, which is later
            // stripped to 1.5.
            minutes = BigDecimal.valueOf(seconds).divide(SIXTY, 10, RoundingMode.HALF_UP);
        } else {
            BigDecimal number = toNumber(trimmed);
            if (Objects.isNull(number)) {
                return "0";
            }
            // Type 1 values are seconds, so "45" gives 0.75 minutes. Type 2, null and other types
            // are already minutes.
            minutes = Objects.nonNull(durationType) && durationType == 1
                    ? number.divide(SIXTY, 10, RoundingMode.HALF_UP)
                    : number;
        }
        // 120 seconds of type 1 gives 2.0000000000, and stripping plus toPlainString returns "2"
        // with no exponent.
        return minutes.stripTrailingZeros().toPlainString();
    }

    /**
     * Unit text put after a duration header, in the current user's language: "(sec.)" for
     * seconds (also when the type is null), "(min.)" for minutes and "(hh:mm:ss)" for type 3.
     * Reads the message keys "Short_second" and "Short_minute".
     */
    public static String getDurationShortName(Integer durationType) {
        if (Objects.nonNull(durationType) && durationType == 3) {
            return "(hh:mm:ss)";
        }
        // Every type other than 2 and 3 is labelled as seconds, matching how setDurationOfReports
        // shows it.
        String key = Objects.nonNull(durationType) && durationType == 2 ? "Short_minute" : "Short_second";
        // getString throws MissingResourceException when the bundle chain lacks the key.
        return "(" + currentBundle().getString(key) + ".)";
    }

    /**
     * Date-time text of the database written for the current user as day, month name from the
     * messages bundle, year and hour:minute, for example "12 March 2024 14:05". Unreadable text is
     * returned as it is and null gives an empty text.
     */
    public static String getDateToDateTimeWithBundle(String dateTime) {
        if (Objects.isNull(dateTime)) {
            return "";
        }
        // Any DateTimePattern layout is accepted, so "31-12-2024 08:00:00" works as well as the
        // database form.
        LocalDateTime value = DateTimePattern.parse(dateTime);
        if (Objects.isNull(value)) {
            return dateTime;
        }
        // The month number is shifted to a zero-based position in Constants.Months.MONTHS, as in
        // getMonthFromIndex.
        String monthName = currentBundle().getString(Constants.Months.MONTHS.get(value.getMonthValue() - 1));
        // The day is not zero-padded ("5 March"), while the hour and minute are.
        return value.getDayOfMonth() + " " + monthName + " " + value.getYear() + " "
                + value.format(DateTimeFormatter.ofPattern("HH:mm"));
    }

    /**
     * The "HH:mm" part of a time or date-time text, such as "09:30" for "9:30:00.0000000". Null,
     * blank or text without a time gives null.
     */
    public static String timeFormatWithHourAndMinute(String time) {
        if (Objects.isNull(time) || time.isBlank()) {
            return null;
        }
        String timePart = time.trim();
        // Only the text after the last space is searched, so only the time part of a date-time
        // text is looked at.
        if (timePart.contains(" ")) {
            timePart = timePart.substring(timePart.lastIndexOf(' ') + 1);
        }
        Matcher matcher = HOUR_MINUTE.matcher(timePart);
        if (!matcher.find()) {
            return null;
        }
        // Both groups hold only digits, so parseInt cannot fail here.
        int hour = Integer.parseInt(matcher.group(1));
        int minute = Integer.parseInt(matcher.group(2));
        // The pattern also matches values such as 25:61, so they are refused here before
        // LocalTime.of would throw on them.
        if (hour > 23 || minute > 59) {
            return null;
        }
        // Pads a one-digit hour, so "9:30" gives "09:30".
        return LocalTime.of(hour, minute).format(DateTimeFormatter.ofPattern("HH:mm"));
    }

    /**
     * Minutes between two date-times; the result is negative when end is before start.
     *
     * @throws DateTimeParseException when either text is not a date-time of DateTimePattern
     */
    public Long minDfiff(String start, String end) {
        // between counts whole minutes and drops leftover seconds, so 10:00:00 to 10:01:59 is 1.
        return ChronoUnit.MINUTES.between(parseOrThrow(start), parseOrThrow(end));
    }

    /**
     * Calendar months from the start month to the end month of the request's range, so March
     * 2023 to March 2024 gives 12 whatever the days are.
     */
    public int getMonthDiff(BillListReportRequest request) {
        // An unreadable date throws DateTimeParseException from parseOrThrow, and a null request
        // throws NullPointerException.
        LocalDateTime start = parseOrThrow(request.getDateStart());
        LocalDateTime end = parseOrThrow(request.getDateEnd());
        // Days play no part, so 2024-01-31 to 2024-02-01 also gives 1.
        return (end.getYear() - start.getYear()) * 12 + end.getMonthValue() - start.getMonthValue();
    }

    /**
     * Days from the start date to the end date ("yyyy-MM-dd", a time part is ignored).
     */
    public Integer dayDiff(String startDate, String endDate) {
        // Dropping the time means 23:59 to 00:01 on the next day counts as one day.
        return (int) ChronoUnit.DAYS.between(parseOrThrow(startDate).toLocalDate(), parseOrThrow(endDate).toLocalDate());
    }

    /**
     * Number of days the range covers after its first day, never negative: "2024-01-01" to
     * "2024-01-03" gives 2.
     */
    public Integer dateDiff(String startDate, String endDate) {
        // Swapped dates give the same count.
        return Math.abs(dayDiff(startDate, endDate));
    }

    /**
     * Message key of a month number, 1 for "January" to 12 for "December".
     */
    public String getMonthFromIndex(int month) {
        return Constants.Months.MONTHS.get(month - 1);
    }

    private static LocalDateTime parseOrThrow(String value) {
        // Null text ends up in the throw as well, because pattern returns null for it.
        // String.valueOf keeps the exception's text non-null.
        LocalDateTime parsed = DateTimePattern.parse(value);
        if (Objects.isNull(parsed)) {
            throw new DateTimeParseException("Unparseable date: " + value, String.valueOf(value), 0);
        }
        return parsed;
    }

    private static String toMinutes(BigDecimal seconds, Integer digitsAfterFloatPoint) {
        int digits = Objects.nonNull(digitsAfterFloatPoint) ? digitsAfterFloatPoint : DEFAULT_DIGITS;
        // The scale is given to divide itself, so a non-terminating quotient such as 100 / 60
        // rounds to 1.67 instead of throwing ArithmeticException.
        return seconds.divide(SIXTY, digits, RoundingMode.HALF_UP).toPlainString();
    }

    private static BigDecimal toNumber(String value) {
        if (Objects.isNull(value) || value.isBlank()) {
            return null;
        }
        try {
            // Trimming and the comma swap let " 12 " and "1,5" parse. Text such as "-" or "1.2.3"
            // becomes null.
            return new BigDecimal(value.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static ResourceBundle currentBundle() {
        // A missing context, user or locale falls back to Locale.ROOT.
        String locale = Objects.nonNull(ContextManager.get()) && Objects.nonNull(ContextManager.get().getUser())
                ? ContextManager.get().getUser().getLocale() : null;
        // The stored value is used as the language of the locale.
        return ResourceBundle.getBundle("messages", Objects.nonNull(locale) ? new Locale(locale) : Locale.ROOT);
    }

    /**
     * The date and date-time layouts the application reads. pattern gives the layout of a text
     * and parse reads it; both give null for text in no known layout or for an impossible date.
     * Fractions of a second after the seconds are accepted in every layout with seconds.
     */
    public static final class DateTimePattern {

        /**
         * The first layout that reads the whole text wins. Slash dates with the year last are read
         * month first, so "01/02/2024" is January 2.
         */
        private static final List<String> PATTERNS = Arrays.asList(
                "yyyy-MM-dd HH:mm:ss",
                "yyyy-MM-dd HH:mm",
                "yyyy-MM-dd",
                "dd-MM-yyyy HH:mm:ss",
                "dd-MM-yyyy",
                "MM/dd/yyyy HH:mm:ss",
                "MM/dd/yyyy",
                "dd.MM.yyyy HH:mm:ss",
                "dd.MM.yyyy",
                "yyyy/MM/dd HH:mm:ss",
                "yyyy/MM/dd");

        /**
         * Needs a colon and two digits right before the point, so dotted dates such as
         * "31.12.2024" are never split as fractions.
         */
        private static final Pattern FRACTION = Pattern.compile("^(.*:\\d{2})\\.(\\d{1,9})$");

        private DateTimePattern() {
        }

        /**
         * The layout of the text, for example "dd-MM-yyyy HH:mm:ss" for "31-12-2024 08:00:00".
         * A text with fractions of a second gives its layout with as many "S" as digits.
         */
        public static String pattern(String value) {
            if (Objects.isNull(value)) {
                return null;
            }
            String text = value.trim();
            String fraction = "";
            Matcher matcher = FRACTION.matcher(text);
            // For "2024-01-01 10:00:00.123", the text becomes "2024-01-01 10:00:00" and the
            // fraction becomes ".SSS".
            if (matcher.matches()) {
                text = matcher.group(1);
                fraction = "." + "S".repeat(matcher.group(2).length());
            }
            for (String candidate : PATTERNS) {
                if (Objects.nonNull(read(text, candidate))) {
                    // A fraction after a layout without seconds gives null: "2024-01-01 10:00.5"
                    // matches "yyyy-MM-dd HH:mm" but is refused.
                    return candidate.contains("ss") ? candidate + fraction : (fraction.isEmpty() ? candidate : null);
                }
            }
            return null;
        }

        /**
         * Reads the text in its layout; a date without a time is the start of that day.
         */
        public static LocalDateTime parse(String value) {
            // pattern has already read the text once to choose the layout, and the text is read
            // again here to build the value.
            String layout = pattern(value);
            if (Objects.isNull(layout)) {
                return null;
            }
            String text = value.trim();
            // A positive index means pattern appended a fraction to the layout.
            int fractionStart = layout.indexOf(".S");
            if (fractionStart > 0) {
                // The fraction is taken apart by hand, and the text before the last point is read
                // with the base layout.
                LocalDateTime withoutFraction = read(text.substring(0, text.lastIndexOf('.')), layout.substring(0, fractionStart));
                String digits = text.substring(text.lastIndexOf('.') + 1);
                // Right-padding to nine digits turns the fraction into nanoseconds: "123" becomes
                // 123000000, which is 0.123 s.
                long nanos = Long.parseLong((digits + "000000000").substring(0, 9));
                return Objects.isNull(withoutFraction) ? null : withoutFraction.withNano((int) nanos);
            }
            return read(text, layout);
        }

        private static LocalDateTime read(String text, String layout) {
            // yyyy becomes uuuu because STRICT resolving with year-of-era needs an era and would
            // refuse every date. STRICT also refuses impossible dates such as 2023-02-29.
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern(layout.replace("yyyy", "uuuu"))
                    .withResolverStyle(ResolverStyle.STRICT);
            try {
                // A LocalDateTime needs an hour, so date-only layouts are read as LocalDate and
                // moved to midnight.
                if (layout.contains("HH")) {
                    return LocalDateTime.parse(text, formatter);
                }
                return LocalDate.parse(text, formatter).atStartOfDay();
            } catch (DateTimeParseException e) {
                return null;
            }
        }
    }
}
