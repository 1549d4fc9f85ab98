/*
 * Declares the usage-report import contract, in which control checks an ImportOrganizationRequest,
 * save commits the import named by its id, and arvdelete or the request-taking delete removes it
 * by type and id. Only save declares UnprocessableEntityException.
 */
package com.evberex.communicationsuite.services.interfaces.settings.organization.imports;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.exceptions.services.RequestErrorResponse;
import com.evberex.communicationsuite.models.settings.requests.importOrganization.ImportOrganizationRequest;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public interface ISettingsImportUsageReportService {

    JSONObject control(ImportOrganizationRequest importOrganizationRequest) throws RequestErrorResponse;

    JSONObject save(Integer importId) throws UnprocessableEntityException;

    /**
     * Takes the import type as a primitive int, so a null type cannot be passed, while the id may
     * be null.
     */
    void arvdelete(int importType, Integer importId);

    void delete(HttpServletRequest request, int importType, Integer importId);

}
