/*
 * Contract for the department call summary that works from a CallListReportRequest. It returns
 * SummaryDepartmentCallEntity rows through getCallList and CountsOfReports totals through
 * getTotal.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.summary;

import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummaryDepartmentCallEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

public interface ISummaryDepartmentCallRepository {
    List<SummaryDepartmentCallEntity> getCallList(CallListReportRequest callListReportRequest);
    CountsOfReports getTotal(CallListReportRequest callListReportRequest);
}
