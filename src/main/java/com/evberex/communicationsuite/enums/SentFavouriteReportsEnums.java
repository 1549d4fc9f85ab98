/*
 * Delivery states for favourite reports that have been sent, keyed by codes 0 to 7, with valueOf
 * turning a stored code back into a constant.
 */
package com.evberex.communicationsuite.enums;

import com.evberex.communicationsuite.exceptions.services.GeneralServiceException;

import java.util.Arrays;

public enum SentFavouriteReportsEnums {
    PENDING(0),
    SENDING(1),
    TRYAGAINLATER(2),
    SUCCESFUL(3),
    NODATA(4),
    FILETOOBIG(5),
    ERROR(6),
    TOTAL(7);

    private int value;

    /**
     * Scans the constants for a matching code. For example, 5 gives FILETOOBIG, 8 throws
     * GeneralServiceException, and a null argument throws NullPointerException.
     */
    public static SentFavouriteReportsEnums valueOf(Integer value) {
        return Arrays.stream(SentFavouriteReportsEnums.values()).filter(sentFavouriteReportsEnums -> value.equals(sentFavouriteReportsEnums.value)).findFirst().orElseThrow(() -> new GeneralServiceException(String.format("Exception occurred while trying to parse %s to SentFavouriteReports enum.", value)));
    }

    SentFavouriteReportsEnums(final int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
