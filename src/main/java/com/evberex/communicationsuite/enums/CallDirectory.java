/*
 * Call directory categories, each carrying a label read through getValue, such as GROUP_COMPANY
 * giving "Group_Company". Labels are kept as spelled, and no lookup from a label back to a
 * constant exists.
 */
package com.evberex.communicationsuite.enums;

public enum CallDirectory {
    UNDEFINED("Undefined"),
    BUSSINESS("Bussiness"),
    SITE_NUMBER("Site_Number"),
    PERSONNEL("Personnel"),
    GROUP_COMPANY("Group_Company"),
    GROUP_EMPLOYEE("Group_Employee"),
    PRIVATE_NUMBER("Private_Number"),
    BANNED_NUMBER("Banned_Number"),
    UNKNOWN("Unknown");

    private final String value;

    CallDirectory(String val) {
        this.value = val;
    }

    public String getValue() {
        return value;
    }
}
