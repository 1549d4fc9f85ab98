/*
 * Declares site reads, scoped id lists, uniqueness checks, creation, update, deactivation, PBX
 * filter lists and import flags for organization settings. Site ids are Integer in lookups but
 * Long in the active-user, activity, deactivation and update methods, so callers must convert
 * between the two forms. addSite returns an Integer, while updateSite returns nothing.
 */
package com.evberex.communicationsuite.repositories.interfaces.settings.organization;

import com.evberex.communicationsuite.models.entities.settings.SiteEntity;
import com.evberex.communicationsuite.models.options.GenericFilterModal;
import com.evberex.communicationsuite.models.options.settings.OrganizationFilterRequest;

import java.util.List;

public interface ISettingsSiteRepository {
    SiteEntity getSiteById(Integer siteId);

    List<SiteEntity> getSiteListByUserIdAndCompany(Integer organization, Integer account, OrganizationFilterRequest organizationFilterRequest);

    /**
     * The four scoped site lists (authorized, negative, default and all) each take only a manager
     * id and return Integer site ids.
     */
    List<Integer> getUserAuthorizedSites(Integer managerId);

    List<Integer> getUserAuthorizedSitesNegative(Integer managerId);

    List<Integer> getUserDefaultSites(Integer managerId);

    List<Integer> getAllUserAuthorizedSites(Integer managerId);

    String getSiteNameById(Integer siteId);

    String getSiteNameByUserId(Integer managerId);

    boolean doesSiteHasActiveUser(Long siteId);

    boolean isSiteActive(Long id);

    void setInactiveSiteAndRelatedRecords(Long id, Integer userId);

    /**
     * Both uniqueness checks take the value together with an Integer site id.
     */
    boolean doesSiteCodeUnique(String code, Integer siteId);

    boolean doesSiteNameUnique(String name, Integer id);

    Integer addSite(SiteEntity site);

    void updateSite(Long id, SiteEntity site);

    List<SiteEntity> getExportList(Integer organization, Integer account, OrganizationFilterRequest organizationFilterRequest);

    Integer getCompanyIdOfSite(Integer siteId);

    /**
     * getSiteByUser takes no arguments, unlike every other site lookup here.
     */
    SiteEntity getSiteByUser();

    List<GenericFilterModal> getPbxListBySites(Integer companyId, boolean onlyPersonnel, String lang);

    List<GenericFilterModal> getSiteListByPbxId(Integer pbxId, boolean onlyPersonnel, String lang);

    Boolean doesImportContinue();

    Boolean doesCompanyImportContinue(Integer companyId);
}
