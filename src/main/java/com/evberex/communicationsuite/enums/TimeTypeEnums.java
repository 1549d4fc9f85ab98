package com.evberex.communicationsuite.enums;

import com.evberex.communicationsuite.exceptions.services.GeneralServiceException;

import java.util.Arrays;

/**
 * Time filters keyed by codes -2 to 3. The negative codes are STARTING_AT and ALL_TIMES, and 0 is
 * a custom interval.
 */
public enum TimeTypeEnums {
    STARTING_AT(-2),
    ALL_TIMES(-1),
    TIME_INTERVAL(0),
    WORKING_HOURS(1),
    OUT_OF_WORKING_HOURS(2),
    WEEKEND(3);

    private int value;

    /**
     * Scans the constants, so -1 gives ALL_TIMES. An unmatched code such as 4 throws
     * GeneralServiceException, and a null argument throws NullPointerException.
     */
    public static TimeTypeEnums valueOf(Integer value) {
        return Arrays.stream(TimeTypeEnums.values()).filter(timeType -> value.equals(timeType.value)).findFirst().orElseThrow(() -> new GeneralServiceException(String.format("Exception occurred while trying to parse %s to TimeType enum.", value)));
    }

    TimeTypeEnums(final int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
