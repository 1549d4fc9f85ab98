/*
 * Time units keyed by boxed Integer codes 1 to 4, from MINUTE to MONTH.
 */
package com.evberex.communicationsuite.enums;

import com.evberex.communicationsuite.exceptions.services.GeneralServiceException;

import java.util.Arrays;

public enum TimeUnitEnums {
    MINUTE(1),
    HOUR(2),
    DAY(3),
    MONTH(4);

    private Integer value;

    /**
     * The match uses equals on the boxed values, so 4 gives MONTH. Any other number throws
     * GeneralServiceException, and a null argument throws NullPointerException.
     */
    public static TimeUnitEnums valueOf(Integer value) {
        return Arrays.stream(TimeUnitEnums.values()).filter(timeUnitEnums -> value.equals(timeUnitEnums.value)).findFirst().orElseThrow(() -> new GeneralServiceException(String.format("Exception occurred while trying to parse %s to TimeUnit enum.", value)));
    }

    TimeUnitEnums(final Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
