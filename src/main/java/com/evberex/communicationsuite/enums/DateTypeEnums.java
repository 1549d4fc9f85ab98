package com.evberex.communicationsuite.enums;

import com.evberex.communicationsuite.exceptions.services.GeneralServiceException;

import java.util.Arrays;

/**
 * Date range selections keyed by integer codes 1 to 13, with valueOf turning a stored code back
 * into a constant.
 */
public enum DateTypeEnums {
    TODAY(1),
    YESTERDAY(2),
    THIS_WEEK(3),
    LAST_WEEK(4),
    THIS_MONTH(5),
    LAST_MONTH(6),
    THIS_YEAR(7),
    ALL_RECORDS(8),
    MULTI_CHOOSE(9),
    LAST_THIRTY_DAYS(10),
    LAST_SEVEN_DAYS(11),
    LAST_X_MINUTES(12),
    LAST_X_TIME_UNIT(13);

    private int value;

    /**
     * Scans the constants for a matching code. For example, 12 gives LAST_X_MINUTES, 14 throws
     * GeneralServiceException, and a null argument throws NullPointerException.
     */
    public static DateTypeEnums valueOf(Integer value) {
        return Arrays.stream(DateTypeEnums.values()).filter(dateTypeEnums -> value.equals(dateTypeEnums.value)).findFirst().orElseThrow(() -> new GeneralServiceException(String.format("Exception occurred while trying to parse %s to DateTypes enum.", value)));
    }

    DateTypeEnums(final int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
