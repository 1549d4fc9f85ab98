/*
 * Declares one operation that returns the note summary as a GridResponse of ReportModel rows.
 */
package com.evberex.communicationsuite.services.interfaces.reports.grid.summary;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;

/**
 * Unlike the sibling summary contracts that take a link flag, here the language argument comes
 * before isLinkClicked, so callers must pass arguments in this order.
 */
public interface ISummaryNoteCallService {

    /**
     * Get note list for summary
     * @param _request
     * @param _user - User Object
     * @return GridResponse<ReportModel>
     */
    GridResponse<ReportModel> getNoteCalls(CallListReportNuxtRequest _request, User _user, String _language, boolean isLinkClicked) throws UnprocessableEntityException;
}
