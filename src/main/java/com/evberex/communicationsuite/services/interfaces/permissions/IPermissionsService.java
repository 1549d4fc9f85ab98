/*
 * Declares permission operations: the full set for a user keyed by string, lookups by user and
 * page id, company-name trim checks by company id with or without a page id, and methods that
 * clear the related caches.
 */
package com.evberex.communicationsuite.services.interfaces.permissions;

import com.evberex.communicationsuite.models.settings.responses.permissions.Permission;
import com.evberex.communicationsuite.models.users.User;

import java.util.Map;

public interface IPermissionsService {

    public Map<String, Permission> findAll(User user, String lang);

    boolean isUserExistPermission(Integer userId , String pageId);

    Permission userPermissionByUserIdAndPageId(Integer userId, String pageId);

    public void deleteAllPermissionCacheValues();

    Boolean companyNameTrim(Integer cId);

    Boolean companyNameTrim(Integer cId, String pageId);

    public void deleteAllCompanyTrimCacheValues();

    public void deleteAllCompanyTrimWithPageIdCacheValues();
}
