/*
 * Declares storage operations for department imports, returning TemporaryDepartmentEntity lists
 * keyed by an Integer import id. Its control method returns OrganizationControlResultEntity
 * results directly rather than through a separate getter. No method here declares a checked
 * exception.
 */
package com.evberex.communicationsuite.repositories.interfaces.settings.organization.imports;

import com.evberex.communicationsuite.models.entities.importOrganization.ImportDepartmentValidatorEntity;
import com.evberex.communicationsuite.models.entities.importOrganization.OrganizationControlResultEntity;
import com.evberex.communicationsuite.models.entities.table.TemporaryDepartmentEntity;
import com.evberex.communicationsuite.models.settings.requests.importOrganization.ImportOrganizationRequest;

import java.util.List;

public interface IImportDepartmentRepository {
    List<TemporaryDepartmentEntity> getListByImportId(Integer importId);
    List<TemporaryDepartmentEntity> getErroneousListByImportId(Integer importId, Integer companyId);
    /**
     * The line count is a primitive int and cannot be null, while companyId is a boxed Integer.
     * The control results come back in the return value.
     */
    List<OrganizationControlResultEntity> importControlDepartment(List<String> lstColumnValue, ImportDepartmentValidatorEntity validator, ImportOrganizationRequest importOrganizationRequest, int iLineCount, Integer companyId);
    List<TemporaryDepartmentEntity> importDepartment(Integer importId);

    void deleteDepartmentImport(Integer importId);

    void addColumnCheck(ImportOrganizationRequest importOrganizationRequest);

    List<TemporaryDepartmentEntity> getImportDepartment(Integer importId);

    void deleteSearchColumnsForDepartmentImports(Integer importId);
}
