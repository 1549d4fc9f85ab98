/*
 * Declares permission queries keyed by a user id and a page type string. They return Integer
 * flags, PermissionEntity records, Boolean trim values or lists of user ids.
 */
package com.evberex.communicationsuite.repositories.interfaces;

import com.evberex.communicationsuite.models.entities.permissions.PermissionEntity;

import java.util.List;

public interface IPermissionsRepository {
    List<PermissionEntity> findAllPermissions(Integer id);

    Integer findReadPermissionByUserIdAndPageId(Integer id, String type);

    Integer findWritePermissionByUserIdAndPageId(Integer id, String type);

    PermissionEntity findReadAndWritePermissionByUserIdAndPageId(Integer userId, String type);

    PermissionEntity getUserPermissionByUserIdAndPageId(Integer usr, String type);

    Boolean getCompanyTrimValue(Integer companyId);

    /**
     * This overload of getCompanyTrimValue takes a user id and a string instead of a company id.
     */
    Boolean getCompanyTrimValue(Integer usrId, String str);

    List<Integer> getUsersWithSystemAdminPermissionForReadingByPageId(String page);

    List<Integer> getUsersWithSystemAdminPermissionForWritingByPageId(String page);

    /**
     * Takes a page id, a permission id, an isMainRole flag and a list of candidate user ids, and
     * returns Integer user ids.
     */
    List<Integer> getUsersWithPageIdAndPermission(String pageId, Integer permissionId, boolean isMainRole, List<Integer> userIds);

    List<Integer> usersToAlertForHuntMemberActivation();
}
