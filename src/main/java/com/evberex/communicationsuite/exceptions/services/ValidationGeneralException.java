/*
 * Error response exception for HTTP 422 that passes a fixed "Insert failed." message and a map of
 * keys to message lists to BaseExceptionResponse.
 */
package com.evberex.communicationsuite.exceptions.services;

import com.evberex.communicationsuite.exceptions.BaseExceptionResponse;

import java.util.List;
import java.util.Map;

import org.springframework.http.HttpStatus;

public class ValidationGeneralException extends BaseExceptionResponse {

    private static final long serialVersionUID = -2033059299308585820L;

    public ValidationGeneralException(Map<String, List<String>> errorMessages) {
        super("Insert failed.", HttpStatus.UNPROCESSABLE_ENTITY.value(), errorMessages);
    }


}
