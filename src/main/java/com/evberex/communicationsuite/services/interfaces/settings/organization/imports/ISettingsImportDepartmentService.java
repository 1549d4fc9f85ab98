/*
 * Declares the department import contract, in which controlDepartment checks an
 * ImportOrganizationRequest and saveDepartment commits the import named by an id, each returning
 * JSON. deleteImportDepartment removes an import by type and id and also receives the servlet
 * request. Callers link these calls through the shared import id.
 */
package com.evberex.communicationsuite.services.interfaces.settings.organization.imports;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.exceptions.services.RequestErrorResponse;
import com.evberex.communicationsuite.models.settings.requests.importOrganization.ImportOrganizationRequest;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public interface ISettingsImportDepartmentService {

    void deleteImportDepartment(HttpServletRequest request, int importType, Integer importId);

    /**
     * This is the only control method among these import contracts that declares both
     * UnprocessableEntityException and RequestErrorResponse, so callers must handle both.
     */
    JSONObject controlDepartment(ImportOrganizationRequest importOrganizationRequest) throws UnprocessableEntityException, RequestErrorResponse;

    JSONObject saveDepartment(Integer importId) throws UnprocessableEntityException;

}
