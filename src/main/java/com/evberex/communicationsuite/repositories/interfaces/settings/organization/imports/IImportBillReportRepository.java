/*
 * Declares storage operations for one import kind whose rows come back as
 * TemporaryControlBillReportEntity lists, keyed by an Integer import id. Validation, column
 * checks, control results and row additions all take the shared ImportOrganizationRequest instead.
 * Only importControlValidate declares the checked RequestErrorResponse.
 */
package com.evberex.communicationsuite.repositories.interfaces.settings.organization.imports;

import com.evberex.communicationsuite.exceptions.services.RequestErrorResponse;
import com.evberex.communicationsuite.models.entities.importOrganization.ImportBillReportValidatorEntity;
import com.evberex.communicationsuite.models.entities.importOrganization.OrganizationControlResultEntity;
import com.evberex.communicationsuite.models.entities.importOrganization.controlEntity.TemporaryControlBillReportEntity;
import com.evberex.communicationsuite.models.settings.requests.importOrganization.ImportOrganizationRequest;

import java.util.List;

public interface IImportBillReportRepository {
    List<TemporaryControlBillReportEntity> getListByImportId(Integer importId);

    List<TemporaryControlBillReportEntity> getErroneousListByImportId(Integer importId, Integer companyId);

    void importControlValidate(ImportOrganizationRequest importOrganizationRequest) throws RequestErrorResponse;

    List<OrganizationControlResultEntity> getControlResult(ImportOrganizationRequest importOrganizationRequest);

    /**
     * Takes one List<String> together with a validator, the request and an Integer line number,
     * and returns nothing to the caller.
     */
    void importControlAddData(List<String> lstColumnValue, ImportBillReportValidatorEntity validator, ImportOrganizationRequest importOrganizationRequest, Integer lineNo);

    void delete(Integer importId);

    void addColumnCheck(ImportOrganizationRequest importOrganizationRequest);

    List<TemporaryControlBillReportEntity> save(Integer importId);

    /**
     * Takes the same Integer import id as delete, and both return nothing.
     */
    void arvdelete(Integer importId);

    /**
     * Answers with a primitive boolean, so the result is never null.
     */
    boolean isAvailable(ImportBillReportValidatorEntity validator, ImportOrganizationRequest importOrganizationRequest);

}
