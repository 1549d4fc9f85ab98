/*
 * Permission levels keyed by codes 0 to 6 in declaration order, with UNAUTHORIZED at 0.
 */
package com.evberex.communicationsuite.enums;

import com.evberex.communicationsuite.exceptions.services.GeneralServiceException;

import java.util.Arrays;

public enum PermissionTypeEnums {
    UNAUTHORIZED(0),
    USER(1),
    DEPARTMENT(2),
    SITE(3),
    UNIT(4),
    COMPANY(5),
    ADMINISTRATOR(6);

    private int value;

    /**
     * Scans the constants linearly, so 3 gives SITE. An unmatched code such as 7 throws
     * GeneralServiceException, and a null argument throws NullPointerException.
     */
    public static PermissionTypeEnums valueOf(Integer value) {
        return Arrays.stream(PermissionTypeEnums.values()).filter(permissionTypeEnums -> value.equals(permissionTypeEnums.value)).findFirst().orElseThrow(() -> new GeneralServiceException(String.format("Exception occurred while trying to parse %s to PermissionType enum.", value)));
    }

    PermissionTypeEnums(final int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
