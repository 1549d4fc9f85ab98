/*
 * Declares the phonebook import contract, in which controlPhonebook checks an
 * ImportOrganizationRequest and save commits the import named by its id, each returning JSON.
 * deleteImportPhonebook removes by import type alone.
 */
package com.evberex.communicationsuite.services.interfaces.telnumbers;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.exceptions.services.RequestErrorResponse;
import com.evberex.communicationsuite.models.settings.requests.importOrganization.ImportOrganizationRequest;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public interface IPhonebookImportService {
    JSONObject controlPhonebook(ImportOrganizationRequest importOrganizationRequest) throws RequestErrorResponse;

    /**
     * Receives no import id, so it can select only by type and request, unlike the delete methods
     * of the other import contracts.
     */
    void deleteImportPhonebook(HttpServletRequest request, int importType);

    JSONObject save(Integer importId) throws UnprocessableEntityException;
}
