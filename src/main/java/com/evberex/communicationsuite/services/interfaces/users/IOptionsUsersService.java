/*
 * Declares user-type management, which lists entries filtered by status with limit and offset
 * paging and adds or updates a single UserTypeEntity. The listing comes back as a map from String
 * to lists.
 */
package com.evberex.communicationsuite.services.interfaces.users;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.entities.UserTypeEntity;

import java.util.List;
import java.util.Map;

public interface IOptionsUsersService {

    /**
     * limit and offset are boxed Integers, so callers may pass null for either.
     */
    Map<String, List<UserTypeEntity>> findAll(String status, Integer limit, Integer offset);

    void addUser(UserTypeEntity userTypeRequest) throws Exception, UnprocessableEntityException;

    void updateUser(UserTypeEntity userTypeRequest) throws Exception, UnprocessableEntityException;


}
