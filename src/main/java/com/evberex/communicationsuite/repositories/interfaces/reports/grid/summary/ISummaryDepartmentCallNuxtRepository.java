/*
 * Contract for the department call summary that works from a CallListReportNuxtRequest. It
 * declares a list query and a detail query, both returning SummaryDepartmentCallNuxtEntity rows,
 * and a getTotal query returning CountsOfReports for the same request.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.summary;

import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummaryDepartmentCallNuxtEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;

import java.util.List;

public interface ISummaryDepartmentCallNuxtRepository {
    List<SummaryDepartmentCallNuxtEntity> getCallList(CallListReportNuxtRequest callListReportNuxtRequest);
    CountsOfReports getTotal(CallListReportNuxtRequest callListReportNuxtRequest);

    List<SummaryDepartmentCallNuxtEntity> getCallDetail(CallListReportNuxtRequest callListReportNuxtRequest);
}
