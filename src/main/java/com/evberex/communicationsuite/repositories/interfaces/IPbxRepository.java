/*
 * Declares PBX lookups by extension or id, plus two boolean checks that a site or a department id
 * belongs to a given company id.
 */
package com.evberex.communicationsuite.repositories.interfaces;

import com.evberex.communicationsuite.models.entities.settings.UserExtension;

public interface IPbxRepository {
    Integer getPbxIdForUserExtension(Integer userExtensionId);

    String getPbxNameById(Integer pbxId);

    /**
     * Both validity checks take the company id first, then the site or department id.
     */
    boolean checkSiteValidity(Integer companyId, Integer siteId);

    boolean checkDepartmentValidity(Integer companyId, Integer departmentId);

    UserExtension getExtensionInfoByExtensionAndUserId(String extension, Long userId);
}
