/*
 * Declares add, update, two existence checks and a view-type lookup for UserTypeEntity records;
 * IOptionsUsersRepository repeats these five signatures and adds two finders.
 */
package com.evberex.communicationsuite.repositories.interfaces.users;

import com.evberex.communicationsuite.models.entities.UserTypeEntity;

public interface IUserOptionsRepository {
    void addUser(UserTypeEntity userTypeEntity);

    void updateUsers(UserTypeEntity userTypeEntity);

    boolean doesUserExists(Integer companyId, String username);

    boolean doesUserExistsExceptGivenId(UserTypeEntity userTypeEntity);

    Integer getViewType(Short permission);
}
