/*
 * Declares hunt group operations: user and group listings, lookup by Integer id, delete, update
 * and store returning Integer values, a duplicate check, user and call-table updates tied to a
 * group, and a same-company check.
 */
package com.evberex.communicationsuite.repositories.interfaces.settings;

import com.evberex.communicationsuite.models.settings.HuntGroup;
import com.evberex.communicationsuite.models.settings.requests.HuntGroupRequest;
import com.evberex.communicationsuite.models.users.User;

import java.util.List;

public interface ISettingsHuntGroupRepository {
    /**
     * Takes the group type as a String and a flag; the result is a list of User rather than
     * HuntGroup.
     */
    List<User> getHuntGroupUsers(String huntGroupTypeStr, boolean belongsToEditWizard);

    List<HuntGroup> getHuntGroups(HuntGroupRequest huntGroupRequest);

    HuntGroup getHuntGroupById(Integer huntGroupId);

    Integer deleteHuntGroup(Integer huntGroupId);

    Integer updateHuntGroup(HuntGroupRequest huntGroup);

    Integer storeHuntGroup(HuntGroupRequest huntGroup);

    boolean isHuntGroupDuplicate(HuntGroupRequest huntGroup);

    Integer createUserByHuntGroup(HuntGroupRequest huntGroup);

    /**
     * Takes the group id as a Long, while lookup and delete take an Integer, so callers convert
     * between the two types.
     */
    void updateUserByHuntGroup(HuntGroupRequest huntGroup, Long huntGroupId);

    boolean belongToTheSameCompany(HuntGroupRequest huntGroup);

    /**
     * Like updateUserByHuntGroup, takes the request together with a Long id and returns nothing.
     */
    void updateCallTables(HuntGroupRequest huntGroup, Long id);
}
