/*
 * Declares storage operations for package usage imports, returning
 * TemporaryControlPackageUsageEntity lists keyed by an Integer import id. Validation, column
 * checks, control results and row additions take the shared ImportOrganizationRequest. Only
 * importControlValidate declares the checked RequestErrorResponse.
 */
package com.evberex.communicationsuite.repositories.interfaces.settings.organization.imports;

import com.evberex.communicationsuite.exceptions.services.RequestErrorResponse;
import com.evberex.communicationsuite.models.entities.importOrganization.ImportPackageUsageValidatorEntity;
import com.evberex.communicationsuite.models.entities.importOrganization.OrganizationControlResultEntity;
import com.evberex.communicationsuite.models.entities.importOrganization.controlEntity.TemporaryControlPackageUsageEntity;
import com.evberex.communicationsuite.models.settings.requests.importOrganization.ImportOrganizationRequest;

import java.util.List;

public interface IImportPackageUsageRepository {
    List<TemporaryControlPackageUsageEntity> getListByImportId(Integer importId);

    List<TemporaryControlPackageUsageEntity> getErroneousListByImportId(Integer importId, Integer companyId);

    void importControlValidate(ImportOrganizationRequest importOrganizationRequest) throws RequestErrorResponse;

    List<OrganizationControlResultEntity> getControlResult(ImportOrganizationRequest importOrganizationRequest);

    void importControlAddData(List<String> lstColumnValue, ImportPackageUsageValidatorEntity validator, ImportOrganizationRequest importOrganizationRequest, Integer lineNo);

    /**
     * The only deletion method in this interface; it takes just the import id and returns nothing.
     */
    void arvdelete(Integer importId);

    void addColumnCheck(ImportOrganizationRequest importOrganizationRequest);

    List<TemporaryControlPackageUsageEntity> save(Integer importId);

    /**
     * This method and resumePausedRebuilds are the only parameterless methods here, so neither is
     * scoped to an import id or a request.
     */
    void rebuildIndices();

    void resumePausedRebuilds();

    boolean isAvailable(ImportPackageUsageValidatorEntity validator, ImportOrganizationRequest importOrganizationRequest);

}
