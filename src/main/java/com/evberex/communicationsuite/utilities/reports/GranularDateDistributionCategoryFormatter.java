package com.evberex.communicationsuite.utilities.reports;

import com.evberex.communicationsuite.utilities.Constants;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;

import org.springframework.stereotype.Service;

/**
 * Produces the human-readable x-axis category labels for a date distribution chart
 * based on the chosen granularity, and maps each row (identified by its year/month/day split fields) to the
 * correct position within that category list.
 * <p>
 * Three granularities:
 * <ul>
 *   <li>DAY: one bucket per calendar day between fromDate and toDate (inclusive).
 *        Format: "d MMMM yyyy" (e.g. "5 January 2026").
 *   </li>
 *   <li>MONTH: one bucket per calendar month touched by the range.
 *        Format: "MMMM", with the year appended when the range crosses a year boundary,
 *        and the day prefixed for a partial first or last month.
 *   </li>
 *   <li>YEAR: one bucket per calendar year touched by the range.
 *        Format: "yyyy", with the month name prefixed for a partial first or last year.
 *   </li>
 * </ul>
 * <p>
 * The class also provides the inverse mapping — given a row's (year, month, day),
 * {@link #bucketKeyForRow} returns the canonical bucket key string used to index the corresponding label
 * in the category list.
 */
@Service
public class GranularDateDistributionCategoryFormatter {

    public static final String GRANULARITY_DAY = "DAY";
    public static final String GRANULARITY_MONTH = "MONTH";
    public static final String GRANULARITY_YEAR = "YEAR";

    /**
     * Builds the ordered list of category labels displayed on the chart's x axis.
     *
     * @param granularity one of DAY / MONTH / YEAR (case-sensitive)
     * @param fromDate    inclusive lower bound of the report range
     * @param toDate      inclusive upper bound of the report range
     * @param resourceBundle locale resource used for month names
     * @return ordered list of category labels, one entry per bucket
     */
    public List<String> formatCategories(final String granularity, final LocalDate fromDate, final LocalDate toDate, final ResourceBundle resourceBundle) {
        // Null arguments, a reversed range or an unrecognised granularity give an empty list
        // rather than an error. Matching is case-sensitive, so "day" also yields nothing.
        if (Objects.isNull(granularity) || Objects.isNull(fromDate) || Objects.isNull(toDate) || fromDate.isAfter(toDate)) {
            return Collections.emptyList();
        }
        return switch (granularity) {
            case GRANULARITY_DAY -> formatDaily(fromDate, toDate, resourceBundle);
            case GRANULARITY_MONTH -> formatMonthly(fromDate, toDate, resourceBundle);
            case GRANULARITY_YEAR -> formatYearly(fromDate, toDate, resourceBundle);
            default -> Collections.emptyList();
        };
    }

    /**
     * Generates the canonical bucket key list (ISO-like, locale-independent) used for mapping rows onto category slots.
     * The keys are always exactly one per displayed category, in the same order as
     * {@link #formatCategories(String, LocalDate, LocalDate, ResourceBundle)}.
     *
     * @param granularity DAY / MONTH / YEAR
     * @param fromDate    inclusive lower bound
     * @param toDate      inclusive upper bound
     * @return ordered list of bucket keys
     */
    public List<String> bucketKeys(final String granularity, final LocalDate fromDate, final LocalDate toDate) {
        // Uses the same guards and cursor bounds as formatCategories, so the i-th key lines up
        // with the i-th label; both must change together.
        if (Objects.isNull(granularity) || Objects.isNull(fromDate) || Objects.isNull(toDate) || fromDate.isAfter(toDate)) {
            return Collections.emptyList();
        }
        return switch (granularity) {
            case GRANULARITY_DAY -> dailyKeys(fromDate, toDate);
            case GRANULARITY_MONTH -> monthlyKeys(fromDate, toDate);
            case GRANULARITY_YEAR -> yearlyKeys(fromDate, toDate);
            default -> Collections.emptyList();
        };
    }

    /**
     * Maps a single row's split date fields onto the canonical bucket key used in {@link #bucketKeys(String, LocalDate, LocalDate)}.
     * Returns null when the supplied components are insufficient for the requested granularity (for example, MONTH granularity
     * with a null month value).
     *
     * @param granularity DAY / MONTH / YEAR
     * @param year        calendar year (4 digits)
     * @param month       calendar month (1-12), may be null for YEAR granularity
     * @param day         day of month (1-31), may be null for YEAR/MONTH granularity
     * @return the bucket key, or null if insufficient date precision is available
     */
    public String bucketKeyForRow(final String granularity, final Integer year, final Short month, final Short day) {
        // Keys must match bucketKeys output exactly. Year 2026, month 3, day 7 gives "2026-03-07"
        // for DAY, "2026-03" for MONTH and "2026" for YEAR. Month and day are not checked against
        // the calendar, so month 13 yields "2026-13", which matches no bucket.
        if (Objects.isNull(granularity) || Objects.isNull(year)) {
            return null;
        }
        return switch (granularity) {
            case GRANULARITY_DAY -> {
                if (Objects.isNull(month) || Objects.isNull(day)) {
                    yield null;
                }
                yield String.format("%04d-%02d-%02d", year, month, day);
            }
            case GRANULARITY_MONTH -> {
                if (Objects.isNull(month)) {
                    yield null;
                }
                yield String.format("%04d-%02d", year, month);
            }
            case GRANULARITY_YEAR -> String.format("%04d", year);
            default -> null;
        };
    }

    // --- internals -----------------------------------------------------------------------------------------------

    private List<String> formatDaily(final LocalDate fromDate, final LocalDate toDate, final ResourceBundle resourceBundle) {
        List<String> labels = new ArrayList<>();
        LocalDate cursor = fromDate;
        while (!cursor.isAfter(toDate)) {
            // Month names are looked up through a 0-based index, so month 1 reads entry 0; a key
            // missing from the bundle throws MissingResourceException.
            labels.add(cursor.getDayOfMonth()
                + " " + resourceBundle.getString(Constants.Months.MONTHS.get(cursor.getMonthValue() - 1))
                + " " + cursor.getYear());
            cursor = cursor.plusDays(1);
        }
        return labels;
    }

    private List<String> formatMonthly(final LocalDate fromDate, final LocalDate toDate, final ResourceBundle resourceBundle) {
        List<String> labels = new ArrayList<>();
        YearMonth cursor = YearMonth.from(fromDate);
        YearMonth end = YearMonth.from(toDate);
        // Compares the years of the two dates, so once the range crosses a year, every label
        // carries its year, not only those at the boundary.
        boolean crossesYear = fromDate.getYear() != toDate.getYear();
        while (!cursor.isAfter(end)) {
            StringBuilder label = new StringBuilder();
            boolean isFirst = cursor.equals(YearMonth.from(fromDate));
            boolean isLast = cursor.equals(YearMonth.from(toDate));

            // Because of the else, a range inside a single month shows the start day when it
            // starts after day 1, and shows a partial end day only when it starts on day 1. For
            // example, 15 January 2025 to 10 March 2026 gives "15 January 2025", "February 2025"
            // and so on up to "10 March 2026".
            if (isFirst && fromDate.getDayOfMonth() != 1) {
                label.append(fromDate.getDayOfMonth()).append(' ');
            } else if (isLast && toDate.getDayOfMonth() != cursor.lengthOfMonth()) {
                label.append(toDate.getDayOfMonth()).append(' ');
            }
            label.append(resourceBundle.getString(Constants.Months.MONTHS.get(cursor.getMonthValue() - 1)));

            if (crossesYear) {
                label.append(' ').append(cursor.getYear());
            }
            labels.add(label.toString());
            cursor = cursor.plusMonths(1);
        }
        return labels;
    }

    private List<String> formatYearly(final LocalDate fromDate, final LocalDate toDate, final ResourceBundle resourceBundle) {
        List<String> labels = new ArrayList<>();
        int cursor = fromDate.getYear();
        int end = toDate.getYear();
        while (cursor <= end) {
            StringBuilder label = new StringBuilder();
            boolean isFirst = cursor == fromDate.getYear();
            boolean isLast = cursor == toDate.getYear();

            // Only the month, never the day, marks a partial year: 1 March 2024 to 31 December
            // 2025 gives "March 2024", "2025". A range within one year shows the start month when
            // it is partial, otherwise the end month.
            if (isFirst && (fromDate.getMonthValue() != 1 || fromDate.getDayOfMonth() != 1)) {
                label.append(resourceBundle.getString(Constants.Months.MONTHS.get(fromDate.getMonthValue() - 1))).append(' ');
            } else if (isLast && (toDate.getMonthValue() != 12 || toDate.getDayOfMonth() != 31)) {
                label.append(resourceBundle.getString(Constants.Months.MONTHS.get(toDate.getMonthValue() - 1))).append(' ');
            }
            label.append(cursor);

            labels.add(label.toString());
            cursor++;
        }
        return labels;
    }

    private List<String> dailyKeys(final LocalDate fromDate, final LocalDate toDate) {
        List<String> keys = new ArrayList<>();
        LocalDate cursor = fromDate;
        while (!cursor.isAfter(toDate)) {
            // Zero padding keeps these keys equal to bucketKeyForRow output and makes them sort as
            // text in date order.
            keys.add(String.format("%04d-%02d-%02d", cursor.getYear(), cursor.getMonthValue(), cursor.getDayOfMonth()));
            cursor = cursor.plusDays(1);
        }
        return keys;
    }

    private List<String> monthlyKeys(final LocalDate fromDate, final LocalDate toDate) {
        List<String> keys = new ArrayList<>();
        YearMonth cursor = YearMonth.from(fromDate);
        YearMonth end = YearMonth.from(toDate);
        while (!cursor.isAfter(end)) {
            keys.add(String.format("%04d-%02d", cursor.getYear(), cursor.getMonthValue()));
            cursor = cursor.plusMonths(1);
        }
        return keys;
    }

    private List<String> yearlyKeys(final LocalDate fromDate, final LocalDate toDate) {
        List<String> keys = new ArrayList<>();
        int cursor = fromDate.getYear();
        int end = toDate.getYear();
        while (cursor <= end) {
            keys.add(String.format("%04d", cursor));
            cursor++;
        }
        return keys;
    }
}
