/*
 * Cell formats for exported data, keyed by integer codes 0 to 10, with valueOf turning a stored
 * code back into a constant.
 */
package com.evberex.communicationsuite.enums;

import com.evberex.communicationsuite.exceptions.services.GeneralServiceException;

import java.util.Arrays;

public enum ExportCellFormatEnums {
    STRING(0),
    INTEGER(1),
    LONG(2),
    FLOAT(3),
    DOUBLE(4),
    DATE(5),
    TIME(6),
    DATE_TIME(7),
    DURATION_SEC_TO_HH_MM_SS(8),
    PERCENTAGE(9),
    DATE_TIME_WITH_WEEKDAY(10);

    private int value;

    /**
     * Compares the argument with each constant's code in declaration order. For example, 8 gives
     * DURATION_SEC_TO_HH_MM_SS, 11 throws GeneralServiceException, and a null argument throws
     * NullPointerException.
     */
    public static ExportCellFormatEnums valueOf(Integer value) {
        return Arrays.stream(ExportCellFormatEnums.values())
                .filter(exportTypeEnums -> value.equals(exportTypeEnums.value))
                .findFirst()
                .orElseThrow(() -> new GeneralServiceException(String.format("Exception occurred while trying to parse %s to Export format type enum.", value)));
    }

    ExportCellFormatEnums(final int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
