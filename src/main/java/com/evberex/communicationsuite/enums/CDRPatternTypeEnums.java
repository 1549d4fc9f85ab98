/*
 * Maps call-record pattern types to fixed integer codes 1 to 8, and converts codes back to
 * constants through valueOf.
 */
package com.evberex.communicationsuite.enums;

import com.evberex.communicationsuite.exceptions.services.GeneralServiceException;

import java.util.Arrays;

public enum CDRPatternTypeEnums {
    OUTGOING_SINGLE(1),
    INCOMING_SINGLE(2),
    INTERNAL_SINGLE(3),
    CONFERENCE_INTERNAL(4),
    CONFERENCE_EXTERNAL(5),
    EXTERNAL_MEETING_ROOM(6),
    IGNORE_RECORD(7),
    TRUNK_TO_TRUNK(8);

    private int value;

    /**
     * Overloads the built-in valueOf(String) and scans the constants linearly. For example, 4
     * gives CONFERENCE_INTERNAL, 9 throws GeneralServiceException, and a null argument throws
     * NullPointerException.
     */
    public static CDRPatternTypeEnums valueOf(Integer value) {
        return Arrays.stream(CDRPatternTypeEnums.values()).filter(cdrPatternTypeEnums -> value.equals(cdrPatternTypeEnums.value)).findFirst().orElseThrow(() -> new GeneralServiceException(String.format("Exception occurred while trying to parse %s to CDRPatternType enum.", value)));
    }

    CDRPatternTypeEnums(final int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
