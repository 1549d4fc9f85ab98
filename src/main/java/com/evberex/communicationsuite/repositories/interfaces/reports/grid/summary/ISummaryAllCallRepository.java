/*
 * Contract for the all-calls summary that works from a CallListReportRequest. It returns
 * SummaryAllCallEntity rows through getCallList and CountsOfReports totals through getTotal.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.summary;

import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummaryAllCallEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

public interface ISummaryAllCallRepository {
    List<SummaryAllCallEntity> getCallList(CallListReportRequest callListReportRequest);
    CountsOfReports getTotal(CallListReportRequest callListReportRequest);
}
