package com.evberex.communicationsuite.services.interfaces.reports.grid.summary;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;

import java.text.ParseException;

/**
 * Date summary grid. Callers must also handle java.text.ParseException, which no other summary
 * service in this package declares.
 */
public interface ISummaryDateCallService {


    /**
     * Gets all the date call logs for summary report
     * @param callListReportRequest
     * @param user - User Object
     * @return GridResponse<ReportModel>
     */
    GridResponse<ReportModel> getAllDateCalls(CallListReportNuxtRequest callListReportRequest, User user, String _language) throws UnprocessableEntityException, ParseException;

}
