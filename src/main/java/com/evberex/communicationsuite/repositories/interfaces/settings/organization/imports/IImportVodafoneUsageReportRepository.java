/*
 * Declares the same methods as IImportUsageReportRepository, in the same order, but typed to its
 * own validator and temporary entity types. Lookups and save take an Integer import id and return
 * lists. Validation, column checks, control results and row additions take the shared
 * ImportOrganizationRequest, and only importControlValidate declares the checked
 * RequestErrorResponse.
 */
package com.evberex.communicationsuite.repositories.interfaces.settings.organization.imports;

import com.evberex.communicationsuite.exceptions.services.RequestErrorResponse;
import com.evberex.communicationsuite.models.entities.importOrganization.ImportVodafoneUsageReportValidatorEntity;
import com.evberex.communicationsuite.models.entities.importOrganization.OrganizationControlResultEntity;
import com.evberex.communicationsuite.models.entities.importOrganization.controlEntity.TemporaryControlVodafoneUsageReportEntity;
import com.evberex.communicationsuite.models.settings.requests.importOrganization.ImportOrganizationRequest;

import java.util.List;

public interface IImportVodafoneUsageReportRepository {
    List<TemporaryControlVodafoneUsageReportEntity> getListByImportId(Integer importId);

    List<TemporaryControlVodafoneUsageReportEntity> getErroneousListByImportId(Integer importId, Integer companyId);

    void importControlValidate(ImportOrganizationRequest importOrganizationRequest) throws RequestErrorResponse;

    List<OrganizationControlResultEntity> getControlResult(ImportOrganizationRequest importOrganizationRequest);

    void importControlAddData(List<String> lstColumnValue, ImportVodafoneUsageReportValidatorEntity validator, ImportOrganizationRequest importOrganizationRequest, Integer lineNo);

    void delete(Integer importId);

    void addColumnCheck(ImportOrganizationRequest importOrganizationRequest);

    /**
     * Returns a boxed Integer, not a boolean, so auto-unboxing a null result would throw a
     * NullPointerException.
     */
    Integer isLinesMissing(Integer importId);

    List<TemporaryControlVodafoneUsageReportEntity> save(Integer importId);

    /**
     * Takes the same import id as delete, and both return nothing.
     */
    void arvdelete(Integer importId);

    boolean isAvailable(ImportVodafoneUsageReportValidatorEntity validator, ImportOrganizationRequest importOrganizationRequest);

}
