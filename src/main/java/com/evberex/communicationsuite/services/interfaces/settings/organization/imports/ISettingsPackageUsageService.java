/*
 * Declares the package-usage import contract, in which control checks a request and save commits
 * by import id. Removal is offered only through arvdelete, since no delete method takes an
 * HttpServletRequest here.
 */
package com.evberex.communicationsuite.services.interfaces.settings.organization.imports;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.exceptions.services.RequestErrorResponse;
import com.evberex.communicationsuite.models.settings.requests.importOrganization.ImportOrganizationRequest;

import org.json.JSONObject;

public interface ISettingsPackageUsageService {

    JSONObject control(ImportOrganizationRequest importOrganizationRequest) throws RequestErrorResponse;

    JSONObject save(Integer importId) throws UnprocessableEntityException;

    /**
     * This is the only removal this contract offers, keyed by a primitive int type and an Integer
     * id.
     */
    void arvdelete(int importType, Integer importId);

}
