/*
 * Declares a leave report built from a UsersLeavesReportRequest for the authenticated user. It
 * also declares bulk saving of a list of UserLeave records, which returns a String result.
 */
package com.evberex.communicationsuite.services.interfaces.settings.organization;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.UserLeave;
import com.evberex.communicationsuite.models.reports.requests.UsersLeavesReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;

import java.util.List;

public interface IUsersLeavesService {

    ReportResponse getUserLeaves(UsersLeavesReportRequest filter, User authenticatedUser);

    /**
     * flag is a boxed Boolean, so null is a possible value.
     */
    String saveUserLeaves(List<UserLeave> userLeaves, Boolean flag) throws UnprocessableEntityException;
}
