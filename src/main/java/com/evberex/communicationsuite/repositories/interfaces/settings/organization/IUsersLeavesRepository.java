/*
 * Declares listing, saving and deletion of user leave records: the list comes back as UserLeaves,
 * saving takes UserLeave items, and both save and delete return an int.
 */
package com.evberex.communicationsuite.repositories.interfaces.settings.organization;

import com.evberex.communicationsuite.models.UserLeave;
import com.evberex.communicationsuite.models.entities.UserLeaves;
import com.evberex.communicationsuite.models.reports.requests.UsersLeavesReportRequest;

import java.time.LocalDateTime;
import java.util.List;

public interface IUsersLeavesRepository {

    List<UserLeaves> getUserLeavesList(UsersLeavesReportRequest request);

    int saveUserLeaves(List<UserLeave> userLeaveList);

    /**
     * The deletion range is given as two LocalDateTime values, so time of day is part of the
     * bounds.
     */
    int deleteUserLeaves(LocalDateTime startDate, LocalDateTime endDate);

}
