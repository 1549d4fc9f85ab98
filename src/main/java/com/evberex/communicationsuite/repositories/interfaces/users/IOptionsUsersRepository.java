/*
 * Declares user-type operations. Two finders return UserTypeEntity lists, one scoped by the
 * caller's PermissionEntity and a company id, the other by a site id. The remaining five add,
 * update, existence and view-type signatures match those declared by IUserOptionsRepository.
 */
package com.evberex.communicationsuite.repositories.interfaces.users;

import com.evberex.communicationsuite.models.entities.UserTypeEntity;
import com.evberex.communicationsuite.models.entities.permissions.PermissionEntity;

import java.util.List;

public interface IOptionsUsersRepository {
    List<UserTypeEntity> findAll(PermissionEntity callerPermission, Integer companyId);

    List<UserTypeEntity> findAllWithSiteId(Integer siteId);

    void addUser(UserTypeEntity userTypeEntity);

    void updateUsers(UserTypeEntity userTypeEntity);

    boolean doesUserExists(Integer companyId, String username);

    boolean doesUserExistsExceptGivenId(UserTypeEntity userTypeEntity);

    Integer getViewType(Short permission);
}
