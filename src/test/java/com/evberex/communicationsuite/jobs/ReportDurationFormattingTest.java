/*
 * Static formatting helpers are checked here without any Spring context or database. Durations go
 * through DateTimeUtility by a duration type, where 1 means seconds, 2 minutes and 3 hh:mm:ss, and
 * a null or unknown type falls back to whole seconds. setDurationOfReports takes seconds and
 * setDurationOfBillReports takes minutes; convertTimeToMinutes turns a shown bill duration back
 * into minutes, using the durationType of the BillListReportRequest that bill() builds.
 * ReportHelper converts between seconds and hh:mm:ss, and Formatter covers the number, percentage,
 * rate and range text of the reports.
 */
package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The date and duration formatting the reports rest on: durations by duration type,
 * bill durations held in minutes and their way back for the charts, number formatting.
 */
class ReportDurationFormattingTest {

    @Test
    void callDurationsByDurationType() {
        // A null number gives "0" instead of failing.
        assertEquals("0", DateTimeUtility.setDurationOfReports((Number) null, 1, 2));
        // type 1 and an unknown type: whole seconds, rounded half up
        assertEquals("60", DateTimeUtility.setDurationOfReports(59.5, 1, 2));
        assertEquals("125", DateTimeUtility.setDurationOfReports(125L, 7, 2));
        assertEquals("125", DateTimeUtility.setDurationOfReports(125L, null, 2));
        // type 2: minutes with the requested digits, two when none are given
        assertEquals("1.500", DateTimeUtility.setDurationOfReports(90L, 2, 3));
        // 1 second is 0.0166 minutes, which rounds to 0.02 with the default of two digits.
        assertEquals("0.02", DateTimeUtility.setDurationOfReports(1L, 2, null));
        // type 3: hh:mm:ss, hours not wrapped at 24
        assertEquals("01:02:05", DateTimeUtility.setDurationOfReports(3725L, 3, 2));
        // 90000 seconds is 25 hours, shown as 25 rather than wrapping to 01.
        assertEquals("25:00:00", DateTimeUtility.setDurationOfReports(90000L, 3, 2));
    }

    @Test
    void callDurationsGivenAsText() {
        // Text input: a dash and an empty string come back unchanged, a comma is read as the
        // decimal point (90.5 seconds is 1.508 minutes, shown as 1.51), and surrounding spaces are
        // ignored.
        assertEquals("-", DateTimeUtility.setDurationOfReports("-", 3));
        assertEquals("", DateTimeUtility.setDurationOfReports("", 2));
        assertEquals("1.51", DateTimeUtility.setDurationOfReports("90,5", 2));
        assertEquals("00:01:30", DateTimeUtility.setDurationOfReports(" 90 ", 3));
    }

    @Test
    void billDurationsHeldInMinutes() {
        assertEquals("0", DateTimeUtility.setDurationOfBillReports(null, 1, 2));
        // Bill values are minutes, so 1.5 becomes 90 seconds for type 1 and 00:01:30 for type 3.
        assertEquals("90", DateTimeUtility.setDurationOfBillReports(1.5, 1, 2));
        assertEquals("00:01:30", DateTimeUtility.setDurationOfBillReports(1.5, 3, 2));
        assertEquals("1.5", DateTimeUtility.setDurationOfBillReports(1.5, 2, 1));
        // A null type with null digits keeps minutes and uses two digits.
        assertEquals("1.50", DateTimeUtility.setDurationOfBillReports(1.5, null, null));
    }

    @Test
    void billDurationsBackToMinutes() {
        // 01:30:00 is 90 minutes, while a minutes field of 75 is not accepted and gives 0 rather
        // than 135.
        assertEquals("90", DateTimeUtility.convertTimeToMinutes("01:30:00", bill(3)));
        assertEquals("0", DateTimeUtility.convertTimeToMinutes("1:75:00", bill(3)));
        // For type 1 the text is seconds, so 90 becomes 1.5 minutes; type 2 and a null request
        // read the text as minutes and drop trailing zeros.
        assertEquals("1.5", DateTimeUtility.convertTimeToMinutes("90", bill(1)));
        assertEquals("2.5", DateTimeUtility.convertTimeToMinutes("2.50", bill(2)));
        assertEquals("2.5", DateTimeUtility.convertTimeToMinutes("2.50", null));
        // Text that is not a number, or is blank, gives "0".
        assertEquals("0", DateTimeUtility.convertTimeToMinutes("abc", bill(2)));
        assertEquals("0", DateTimeUtility.convertTimeToMinutes("  ", bill(1)));
        // a shown bill duration goes back to the minutes it came from, for each type
        for (int type = 1; type <= 3; type++) {
            // 2.5 minutes is shown as 150, 2.50 and 00:02:30 for types 1 to 3, and each must
            // convert back to 2.5.
            String shown = DateTimeUtility.setDurationOfBillReports(2.5, type, 2);
            assertEquals("2.5", DateTimeUtility.convertTimeToMinutes(shown, bill(type)), "type " + type);
        }
    }

    @Test
    void secondsToHoursMinutesSeconds() {
        // Hours widen past two digits instead of wrapping, so 360000 seconds is 100 hours, and
        // 3661 is 1 h 1 min 1 s, which hhMmSsDurationToSeconds turns back into 3661.
        assertEquals("00:00:00", ReportHelper.secondsToString(0));
        assertEquals("00:00:59", ReportHelper.secondsToString(59));
        assertEquals("01:01:01", ReportHelper.secondsToString(3661));
        assertEquals("100:00:00", ReportHelper.secondsToString(360000));
        assertEquals(3661L, ReportHelper.hhMmSsDurationToSeconds(ReportHelper.secondsToString(3661)));
    }

    @Test
    void durationHeaderUnit() {
        // The header unit uses the same type codes, with null falling back to seconds.
        assertEquals("(hh:mm:ss)", DateTimeUtility.getDurationShortName(3));
        assertEquals("(min.)", DateTimeUtility.getDurationShortName(2));
        assertEquals("(sec.)", DateTimeUtility.getDurationShortName(null));
    }

    @Test
    void numbersOfTheReports() {
        // Empty text gives "0", null digits default to two, and zero digits drops the fraction, so
        // 12.4 becomes 12.
        assertEquals("0", Formatter.formatFloatingPoint("", 2));
        assertEquals("1234.50", Formatter.formatFloatingPoint("1234.5", 2));
        assertEquals("3.14", Formatter.formatFloatingPoint("3.14159", null));
        assertEquals("12", Formatter.formatFloatingPoint("12.4", 0));
        // percentages keep two digits fewer than the report
        assertEquals("45", Formatter.formatFloatingPointPercentage("45.26", 2));
        assertEquals("45.3", Formatter.formatFloatingPointPercentage("45.26", 3));
        // rates: below type 3 the whole part, else exactly rateType digits
        assertEquals("12", Formatter.formatRate("12.7", 2));
        assertEquals("1.500", Formatter.formatRate("1.5", 4));
        assertEquals("", Formatter.formatRate("", 4));
        // With the flag set, a whole number gets a trailing decimal point.
        assertEquals("1000.", Formatter.setDecimalSeparatorAlwaysShown("1000", true));
        // The comparison signs are dropped and a doubled sign is kept once.
        assertEquals("-5", Formatter.editRangeValue("<=--5"));
        assertEquals("+3", Formatter.editRangeValue(">=++3"));
    }

    /**
     * Only durationType is set, because that is the field convertTimeToMinutes reads from the
     * request.
     */
    private static BillListReportRequest bill(Integer durationType) {
        BillListReportRequest request = new BillListReportRequest();
        request.setDurationType(durationType);
        return request;
    }
}
