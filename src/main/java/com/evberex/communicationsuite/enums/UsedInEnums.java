/*
 * Maps each usage category to a fixed numeric code and converts a code back to its constant.
 */
package com.evberex.communicationsuite.enums;

import com.evberex.communicationsuite.exceptions.services.GeneralServiceException;

import java.util.Arrays;

public enum UsedInEnums {
    COMPARISON(1),
    EXECUTIVE(2),
    ALL(3),
    CUSTOM_DASHBOARD(4);

    private int value;

    /**
     * Searches the constants in declaration order for a matching code. An unmatched code such as 5
     * throws GeneralServiceException with the value in its message.
     */
    public static UsedInEnums valueOf(final Integer value) {
        return Arrays.stream(UsedInEnums.values())
                .filter(usedInEnums -> value.equals(usedInEnums.value))
                .findFirst().orElseThrow(() -> new GeneralServiceException(String.format(
                        "Exception occurred while trying to parse %s to UsedIn enum.", value)));
    }

    UsedInEnums(final int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
