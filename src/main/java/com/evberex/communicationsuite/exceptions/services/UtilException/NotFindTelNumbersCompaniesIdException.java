/*
 * Checked exception offering just a no-argument constructor and no message text.
 */
package com.evberex.communicationsuite.exceptions.services.UtilException;

public class NotFindTelNumbersCompaniesIdException extends Exception {
    public NotFindTelNumbersCompaniesIdException() {
        super();
    }
}
