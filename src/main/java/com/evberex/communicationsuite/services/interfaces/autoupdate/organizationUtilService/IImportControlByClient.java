/*
 * Declares organizationControl, which takes a client name and a source name and answers with a
 * JSONObject or throws RequestErrorResponse or UnprocessableEntityException.
 */
package com.evberex.communicationsuite.services.interfaces.autoupdate.organizationUtilService;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.exceptions.services.RequestErrorResponse;

import org.json.JSONObject;

public interface IImportControlByClient {

    JSONObject organizationControl(String clientName, String sourceName) throws RequestErrorResponse, UnprocessableEntityException;

}
