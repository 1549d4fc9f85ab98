/*
 * Declares the same methods as IImportBillReportRepository, in the same order, but typed to its
 * own validator and temporary entity types. Lookups and save take an Integer import id and return
 * lists. Validation, column checks, control results and row additions take the shared
 * ImportOrganizationRequest, and only importControlValidate declares the checked
 * RequestErrorResponse.
 */
package com.evberex.communicationsuite.repositories.interfaces.settings.organization.imports;

import com.evberex.communicationsuite.exceptions.services.RequestErrorResponse;
import com.evberex.communicationsuite.models.entities.importOrganization.ImportVodafoneBillReportValidatorEntity;
import com.evberex.communicationsuite.models.entities.importOrganization.OrganizationControlResultEntity;
import com.evberex.communicationsuite.models.entities.importOrganization.controlEntity.TemporaryControlVodafoneBillReportEntity;
import com.evberex.communicationsuite.models.settings.requests.importOrganization.ImportOrganizationRequest;

import java.util.List;

public interface IImportVodafoneBillReportRepository {
    List<TemporaryControlVodafoneBillReportEntity> getListByImportId(Integer importId);

    List<TemporaryControlVodafoneBillReportEntity> getErroneousListByImportId(Integer importId, Integer companyId);

    void importControlValidate(ImportOrganizationRequest importOrganizationRequest) throws RequestErrorResponse;

    List<OrganizationControlResultEntity> getControlResult(ImportOrganizationRequest importOrganizationRequest);

    /**
     * Returns nothing; it takes one List<String> with the validator, the request and an Integer
     * line number.
     */
    void importControlAddData(List<String> lstColumnValue, ImportVodafoneBillReportValidatorEntity validator, ImportOrganizationRequest importOrganizationRequest, Integer lineNo);

    void delete(Integer importId);

    void addColumnCheck(ImportOrganizationRequest importOrganizationRequest);

    List<TemporaryControlVodafoneBillReportEntity> save(Integer importId);

    void arvdelete(Integer importId);

    /**
     * Answers with a primitive boolean, so the result is never null.
     */
    boolean isAvailable(ImportVodafoneBillReportValidatorEntity validator, ImportOrganizationRequest importOrganizationRequest);

}
