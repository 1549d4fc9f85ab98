/*
 * Declares hunt group operations: a user lookup by group name, a report listing, fetch by id, and
 * store, update and delete. Each of the three writes returns a Boolean and declares
 * UnprocessableEntityException.
 */
package com.evberex.communicationsuite.services.interfaces.settings;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.settings.requests.HuntGroupRequest;
import com.evberex.communicationsuite.models.users.User;

import java.util.List;
import java.util.Map;

public interface ISettingsHuntGroupService {
    /**
     * The calledFromService flag is passed through as given; the result is a list of keyed maps.
     */
    List<Map<String, Object>> getHuntGroupUsers(User user, String huntGroupName, boolean calledFromService);

    ReportResponse getHuntGroups(HuntGroupRequest huntGroupRequest);

    /**
     * Returns the group as a keyed map and declares no checked exception.
     */
    Map<String, Object> getHuntGroupById(Integer hunGroupId);

    Boolean storeHuntGroup(HuntGroupRequest huntGroupRequest) throws UnprocessableEntityException;

    Boolean updateHuntGroup(HuntGroupRequest huntGroupRequest) throws UnprocessableEntityException;

    Boolean deleteHuntGroup(Integer huntGroupId) throws UnprocessableEntityException;
}
