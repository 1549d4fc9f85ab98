/*
 * Declares storage operations for usage report imports, returning
 * TemporaryControlUsageReportEntity lists keyed by an Integer import id. Validation, column
 * checks, control results and row additions take the shared ImportOrganizationRequest. Only
 * importControlValidate declares the checked RequestErrorResponse.
 */
package com.evberex.communicationsuite.repositories.interfaces.settings.organization.imports;

import com.evberex.communicationsuite.exceptions.services.RequestErrorResponse;
import com.evberex.communicationsuite.models.entities.importOrganization.ImportUsageReportValidatorEntity;
import com.evberex.communicationsuite.models.entities.importOrganization.OrganizationControlResultEntity;
import com.evberex.communicationsuite.models.entities.importOrganization.controlEntity.TemporaryControlUsageReportEntity;
import com.evberex.communicationsuite.models.settings.requests.importOrganization.ImportOrganizationRequest;

import java.util.List;

public interface IImportUsageReportRepository {
    List<TemporaryControlUsageReportEntity> getListByImportId(Integer importId);

    List<TemporaryControlUsageReportEntity> getErroneousListByImportId(Integer importId, Integer companyId);

    void importControlValidate(ImportOrganizationRequest importOrganizationRequest) throws RequestErrorResponse;

    List<OrganizationControlResultEntity> getControlResult(ImportOrganizationRequest importOrganizationRequest);

    /**
     * Takes one List<String>, a validator, the request and an Integer line number, and returns
     * nothing.
     */
    void importControlAddData(List<String> lstColumnValue, ImportUsageReportValidatorEntity validator, ImportOrganizationRequest importOrganizationRequest, Integer lineNo);

    void delete(Integer importId);

    void addColumnCheck(ImportOrganizationRequest importOrganizationRequest);

    /**
     * Returns a boxed Integer rather than a boolean, so a caller that auto-unboxes it gets a
     * NullPointerException if an implementation returns null.
     */
    Integer isLinesMissing(Integer importId);

    List<TemporaryControlUsageReportEntity> save(Integer importId);

    /**
     * Takes the same import id as delete, and both return nothing.
     */
    void arvdelete(Integer importId);

    boolean isAvailable(ImportUsageReportValidatorEntity validator, ImportOrganizationRequest importOrganizationRequest);

}
