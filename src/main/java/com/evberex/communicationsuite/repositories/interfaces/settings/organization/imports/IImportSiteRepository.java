/*
 * Declares storage operations for site imports keyed by an Integer import id. The two list lookups
 * return SiteEntity, whereas getImportSite and saveSite return TemporarySiteEntity.
 * importControlSite is the only method that declares the checked RequestErrorResponse, and it
 * hands back its OrganizationControlResultEntity list directly.
 */
package com.evberex.communicationsuite.repositories.interfaces.settings.organization.imports;

import com.evberex.communicationsuite.exceptions.services.RequestErrorResponse;
import com.evberex.communicationsuite.models.entities.importOrganization.ImportSiteValidatorEntity;
import com.evberex.communicationsuite.models.entities.importOrganization.OrganizationControlResultEntity;
import com.evberex.communicationsuite.models.entities.settings.SiteEntity;
import com.evberex.communicationsuite.models.entities.table.TemporarySiteEntity;
import com.evberex.communicationsuite.models.settings.requests.importOrganization.ImportOrganizationRequest;

import java.util.List;

public interface IImportSiteRepository {
    List<SiteEntity> getListByImportId(Integer importId);
    List<SiteEntity> getErroneousListByImportId(Integer importId, Integer companyId);
    /**
     * The line count is a primitive int, and callers must catch or propagate RequestErrorResponse.
     */
    List<OrganizationControlResultEntity> importControlSite(List<String> lstColumnValue, ImportSiteValidatorEntity validator, ImportOrganizationRequest importOrganizationRequest, int iLineCount, Integer companyId) throws RequestErrorResponse;

    void deleteSiteImport(Integer importId);

    void addColumnCheck(ImportOrganizationRequest importOrganizationRequest);

    /**
     * The primitive boolean fixErroneous must be passed on every call; no other method here takes
     * such a flag.
     */
    List<TemporarySiteEntity> getImportSite(Integer importId, boolean fixErroneous);

    List<TemporarySiteEntity> saveSite(Integer importId);

    void deleteSearchColumnsForSiteImports(Integer importId);
}
