/*
 * Declares adding and updating a UserTypeEntity, with the same two signatures that
 * IOptionsUsersService also carries.
 */
package com.evberex.communicationsuite.services.interfaces.users;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.entities.UserTypeEntity;

public interface IUserOptionsService {
    void addUser(UserTypeEntity userTypeEntity) throws Exception, UnprocessableEntityException;

    void updateUser(UserTypeEntity userTypeEntity) throws Exception, UnprocessableEntityException;
}
