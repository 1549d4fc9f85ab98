/*
 * Three ways of combining comparison reports, keyed by codes 1 to 3, with valueOf turning a stored
 * code back into a constant.
 */
package com.evberex.communicationsuite.enums;

import com.evberex.communicationsuite.exceptions.services.GeneralServiceException;

import java.util.Arrays;

public enum ComparisonReportCombinationMethod {
    EACH_REPORT_ON_SEPARATE_ROWS(1),
    REPORTS_AS_SUB_DETAILS_AND_SHOW_COLUMN_TOTALS_IN_MAIN_ROW(2),
    REPORTS_AS_SUB_DETAILS_AND_DO_NOT_SHOW_COLUMN_TOTALS_IN_MAIN_ROW(3);

    private final int value;

    /**
     * Scans the constants for a matching code, so 2 gives
     * REPORTS_AS_SUB_DETAILS_AND_SHOW_COLUMN_TOTALS_IN_MAIN_ROW. An unmatched code such as 0
     * throws GeneralServiceException, and a null argument throws NullPointerException.
     */
    public static ComparisonReportCombinationMethod valueOf(Integer value) {
        return Arrays.stream(ComparisonReportCombinationMethod.values())
                .filter(comparisonReportCombinationMethod -> value.equals(comparisonReportCombinationMethod.value))
                .findFirst().orElseThrow(() -> new GeneralServiceException(String.format("Exception occurred while trying to parse %s to ComparisonReportType enum.", value)));
    }

    public int getValue() {
        return value;
    }

    ComparisonReportCombinationMethod(final int value) {
        this.value = value;
    }
}
