package com.evberex.communicationsuite.services.interfaces.settings.organization;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.exceptions.services.UtilException.DoesContinueImportException;
import com.evberex.communicationsuite.models.entities.settings.SiteEntity;
import com.evberex.communicationsuite.models.options.settings.OrganizationFilterRequest;
import com.evberex.communicationsuite.models.options.settings.OrganizationFilterResponse;
import com.evberex.communicationsuite.models.users.User;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

/**
 * Ids are typed inconsistently: getSiteById takes an Integer, deleteSite and updateSite take a
 * Long. getSiteListByUserAndRequest takes a user id, while getUserAuthorizedSites and
 * getExportList take a User. addSite and updateSite return the resulting SiteEntity. Cached
 * authorized sites can be cleared per user or for all users.
 */
public interface ISettingsSiteService {

    /**
     * Get Site By Id
     */
    Map<String, Object> getSiteById(Integer siteId) throws UnprocessableEntityException;

    /*Get sites list by user authorized sites*/
    OrganizationFilterResponse getSiteListByUserAndRequest(Integer userId, OrganizationFilterRequest request);
    /**
     * Get filter list & Report Site list
     */
    OrganizationFilterResponse findAllAndNestedFilters(Integer companyId, OrganizationFilterRequest request, boolean forAvanceFilter);

    /**
     * Get list of pbxs by site_id
     */
    Map<String, Object> getPbxListBySiteId(Integer site_id, String language);

    /**
     * Get Sites that belong to Pbx
     */
    Map<String, Object> getSiteListByPbxId(Integer pbx_id, String language);

    /*Get authorized sites for users*/
    List<Integer> getUserAuthorizedSites(User authenticatedUser);

    /* Delete a site */
    void deleteSite(Long siteId) throws UnprocessableEntityException, DoesContinueImportException;

    /**
     * Deletes the cached authorized sites of all users
     */
    void deleteAllUserAuthorisedSiteCacheValues();

    /**
     * Deletes the cached authorized sites of the given user
     *
     * @param userId - id of the user whose cache values are deleted
     */
    void deleteUserAuthorisedSiteCacheValues(Integer userId);

    /* add a site to database */
    SiteEntity addSite(SiteEntity newSite) throws UnprocessableEntityException, BadRequestException, DoesContinueImportException;

    /* Update an existing site in the database */
    SiteEntity updateSite(Long id, SiteEntity updatedSite) throws UnprocessableEntityException, BadRequestException, DoesContinueImportException;

    /* Export of the site list */
    ByteArrayOutputStream getExportList(User authenticatedUser, OrganizationFilterRequest request) throws UnprocessableEntityException;
}
