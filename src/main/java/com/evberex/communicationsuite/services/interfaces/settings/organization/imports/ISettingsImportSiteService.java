/*
 * Declares the site import contract, which checks a request in controlSite, commits by id in save
 * and removes by type and id in delete. Unlike the bill, personnel and usage contracts it has no
 * arvdelete, so every deletion here goes through the request-taking delete.
 */
package com.evberex.communicationsuite.services.interfaces.settings.organization.imports;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.exceptions.services.RequestErrorResponse;
import com.evberex.communicationsuite.models.settings.requests.importOrganization.ImportOrganizationRequest;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public interface ISettingsImportSiteService {

    JSONObject controlSite(ImportOrganizationRequest importOrganizationRequest) throws RequestErrorResponse;

    JSONObject save(Integer importId) throws UnprocessableEntityException;

    void delete(HttpServletRequest request, int importType, Integer importId);

}
