/*
 * Time-of-day ranges, each with a label string from getValue. OFFTIME uses a hyphen in "Off-time",
 * where the other labels use underscores.
 */
package com.evberex.communicationsuite.enums;

public enum TimeRange {
    ALL("All_time_range"),
    CUSTOM("Custom"),
    WORKTIME("Work_time"),
    OFFTIME("Off-time"),
    WEEKEND("Weekend"),
    ALLDAY("All_day"),
    TIME_RANGE("Time_range"),
    STARTING_AT("Starting_at");

    private final String value;

    TimeRange(String val) {
        this.value = val;
    }

    public String getValue() {
        return value;
    }
}
