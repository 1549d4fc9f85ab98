/*
 * Report measures keyed by codes 1 to 3: count, duration and cost.
 */
package com.evberex.communicationsuite.enums;

import com.evberex.communicationsuite.exceptions.services.GeneralServiceException;

import java.util.Arrays;

public enum ReportTypeEnums {
    COUNT(1),
    DURATION(2),
    COST(3);

    private int value;

    /**
     * Scans the constants, so 2 gives DURATION. A code of 0 or 4 throws GeneralServiceException,
     * and null throws NullPointerException.
     */
    public static ReportTypeEnums valueOf(Integer value) {
        return Arrays.stream(ReportTypeEnums.values()).filter(reportTypeEnums -> value.equals(reportTypeEnums.value)).findFirst().orElseThrow(() -> new GeneralServiceException(String.format("Exception occurred while trying to parse %s to ReportType enum.", value)));
    }

    ReportTypeEnums(final int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
