/*
 * Declares storage operations for personnel imports, returning TemporaryPersonnelEntity lists
 * keyed by an Integer import id. Validation, organization setting, column checks and row additions
 * take the shared ImportOrganizationRequest. Only importControlValidate declares the checked
 * RequestErrorResponse.
 */
package com.evberex.communicationsuite.repositories.interfaces.settings.organization.imports;

import com.evberex.communicationsuite.exceptions.services.RequestErrorResponse;
import com.evberex.communicationsuite.models.entities.importOrganization.ImportPersonnelValidatorEntity;
import com.evberex.communicationsuite.models.entities.importOrganization.OrganizationControlResultEntity;
import com.evberex.communicationsuite.models.entities.table.TemporaryPersonnelEntity;
import com.evberex.communicationsuite.models.settings.requests.importOrganization.ImportOrganizationRequest;

import java.util.List;

public interface IImportPersonnelRepository {
    List<TemporaryPersonnelEntity> getListByImportId(Integer importId);

    List<TemporaryPersonnelEntity> getErroneousListByImportId(Integer importId, Integer companyId);

    /**
     * Present only in this interface; it takes the whole request and returns nothing.
     */
    void importSetOrganizations(ImportOrganizationRequest importOrganizationRequest);

    void importControlValidate(ImportOrganizationRequest importOrganizationRequest) throws RequestErrorResponse;

    List<OrganizationControlResultEntity> getControlResult(ImportOrganizationRequest importOrganizationRequest);

    void importControlAddData(List<String> lstColumnValue, ImportPersonnelValidatorEntity validator, ImportOrganizationRequest importOrganizationRequest, Integer lineNo);

    void delete(Integer importId);

    void addColumnCheck(ImportOrganizationRequest importOrganizationRequest);

    /**
     * getImport and save have the same shape: an Integer import id in and a
     * TemporaryPersonnelEntity list out.
     */
    List<TemporaryPersonnelEntity> getImport(Integer importId);

    List<TemporaryPersonnelEntity> save(Integer importId);

    void arvdelete(Integer importId);

    boolean isAvailable(ImportPersonnelValidatorEntity validator, ImportOrganizationRequest importOrganizationRequest);

    /**
     * Takes only the import id, like delete and arvdelete, and returns nothing.
     */
    void deleteSearchColumnsForPersonnelImports(Integer importId);

}
