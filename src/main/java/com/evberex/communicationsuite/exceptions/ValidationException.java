/*
 * Unchecked exception annotated with status 422 that carries either a single message or a list of
 * messages.
 */
package com.evberex.communicationsuite.exceptions;

import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.UNPROCESSABLE_ENTITY)
public class ValidationException extends RuntimeException {

    private List<String> exceptions;

    /**
     * The list form leaves the message null; the string form leaves the list null.
     */
    public ValidationException(List<String> exceptionsToSet) {
        exceptions = exceptionsToSet;
    }

    public ValidationException(String exception) {
        super(exception);
    }


    public List<String> getExceptions() {
        return exceptions;
    }

    public void setExceptions(List<String> exceptionsToSet) {
        this.exceptions = exceptionsToSet;
    }

}
