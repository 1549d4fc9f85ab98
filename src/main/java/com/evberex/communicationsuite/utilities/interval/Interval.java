/*
 * Works out where a calendar period starts, as a Calendar in the default time zone and locale,
 * from a numeric date type code. The constructor clears the time of day, then moves the date for
 * each case. The result is fixed when the object is built and is handed out only as copies.
 */
package com.evberex.communicationsuite.utilities.interval;

import com.evberex.communicationsuite.enums.DateTypeEnums;

import java.util.Calendar;

/**
 * The start of a calendar period named by a DateTypeEnums code, in the server's default time
 * zone. Weeks start on Monday. Example: type 3 (this week) on Thursday 2024-05-16 14:20 gives
 * Monday 2024-05-13 00:00:00.000.
 */
public class Interval {

    private final Calendar startDate;

    /**
     * Only the calendar periods have a fixed start: today, yesterday, this and last week, this and
     * last month, and this year. Any other code throws IllegalArgumentException.
     */
    public Interval(final int type) {
        Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        // These fields are cleared before the switch so every case lands on midnight; the cases
        // only move the date.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        switch (DateTypeEnums.valueOf(Integer.valueOf(type))) {
            case TODAY:
                break;
            case YESTERDAY:
                calendar.add(Calendar.DAY_OF_MONTH, -1);
                break;
            case THIS_WEEK:
                toStartOfWeek(calendar);
                break;
            case LAST_WEEK:
                toStartOfWeek(calendar);
                // Adding one week on WEEK_OF_YEAR moves back seven days, so the result is still a
                // Monday.
                calendar.add(Calendar.WEEK_OF_YEAR, -1);
                break;
            case THIS_MONTH:
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                break;
            case LAST_MONTH:
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                // The day is set to 1 before stepping back, and the year rolls over as needed:
                // 2024-01-15 gives 2023-12-01.
                calendar.add(Calendar.MONTH, -1);
                break;
            case THIS_YEAR:
                calendar.set(Calendar.DAY_OF_YEAR, 1);
                break;
            default:
                throw new IllegalArgumentException("Date type " + type + " has no fixed start.");
        }
        this.startDate = calendar;
    }

    /**
     * A copy, so callers cannot move this interval.
     */
    public Calendar getStartDate() {
        return (Calendar) startDate.clone();
    }

    /**
     * Works by arithmetic on DAY_OF_WEEK (Sunday 1 to Saturday 7), not through the
     * first-day-of-week setting. Thursday is 5: (5 + 5) % 7 = 3 days back.
     */
    private static void toStartOfWeek(final Calendar calendar) {
        // Days since Monday: Monday gives 0, Sunday gives 6.
        int daysSinceMonday = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        calendar.add(Calendar.DAY_OF_MONTH, -daysSinceMonday);
    }
}
