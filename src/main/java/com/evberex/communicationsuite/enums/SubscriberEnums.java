/*
 * Subscriber scopes keyed by codes 1 to 3, with valueOf turning a stored code back into a
 * constant.
 */
package com.evberex.communicationsuite.enums;

import com.evberex.communicationsuite.exceptions.services.GeneralServiceException;

import java.util.Arrays;

public enum SubscriberEnums {
    DEPEND_ME(1),
    MYSELF(2),
    NO_DATA(3);

    private int value;

    /**
     * Scans the constants linearly, so 2 gives MYSELF. Any other number throws
     * GeneralServiceException, and null throws NullPointerException.
     */
    public static SubscriberEnums valueOf(Integer value) {
        return Arrays.stream(SubscriberEnums.values()).filter(subscriberEnums -> value.equals(subscriberEnums.value)).findFirst().orElseThrow(() -> new GeneralServiceException(String.format("Exception occurred while trying to parse %s to ReportType enum.", value)));
    }

    SubscriberEnums(final int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
