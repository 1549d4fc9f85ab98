/*
 * Declares one lookup that, for a user, a filter id and a second id, returns a
 * NestedFavFilterEntity.
 */
package com.evberex.communicationsuite.services.interfaces.filters;

import com.evberex.communicationsuite.models.entities.filters.NestedFavFilterEntity;
import com.evberex.communicationsuite.models.users.User;

public interface INestedFRFilterService {

    NestedFavFilterEntity filterReportByFavParam(User user, Integer filterId, Integer id);
}
