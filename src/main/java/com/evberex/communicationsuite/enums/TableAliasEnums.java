/*
 * Table alias strings, most ending in a dot, each read through getValue and looked up again by
 * exact string through valuesOf.
 */
package com.evberex.communicationsuite.enums;

import com.evberex.communicationsuite.exceptions.services.GeneralServiceException;

import java.util.Arrays;

public enum TableAliasEnums {
    OUT_GOING("oc."),
    IN_COMING("ic."),
    INTERNAL("int."),
    INTERNAL_STARTER("ints."),
    INTERNAL_END("inte."),
    ALL("!xY0#"),
    USER("u"),
    WAITING_FOR_CALLBACK("WaitingForCallback."),
    SENT_REPORTS("sentReports."),
    NONE("");

    private String value;

    /**
     * A method named valueOf(String) would collide with the enum's built-in one, so this lookup
     * has its own name. It matches exactly, so "oc." gives OUT_GOING while "oc" or "OC." throws
     * GeneralServiceException, and null throws NullPointerException.
     */
    public static TableAliasEnums valuesOf(String value) {
        return Arrays.stream(TableAliasEnums.values()).filter(tableAliasEnums -> value.equals(tableAliasEnums.value)).findFirst().orElseThrow(() -> new GeneralServiceException(String.format("Exception occurred while trying to parse %s to TableAlias enum.", value)));
    }

    TableAliasEnums(final String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
