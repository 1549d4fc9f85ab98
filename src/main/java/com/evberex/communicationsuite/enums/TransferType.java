/*
 * Declares four transfer kinds, split between department and site scope, with no attached values.
 */
package com.evberex.communicationsuite.enums;

public enum TransferType {
    INTER_DEPARTMENT,
    INTER_SITE,
    INTRA_DEPARTMENT,
    INTRA_SITE
}
