/*
 * Contract for the company call summary that works from a CallListReportNuxtRequest. It offers a
 * list query and a detail query, both returning SummaryCompanyCallNuxtEntity rows, and a getTotal
 * query returning CountsOfReports.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.summary;

import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummaryCompanyCallNuxtEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;

import java.util.List;

public interface ISummaryCompanyCallNuxtRepository {
    List<SummaryCompanyCallNuxtEntity> getCallList(CallListReportNuxtRequest callListReportNuxtRequest);
    List<SummaryCompanyCallNuxtEntity> getCallDetail(CallListReportNuxtRequest callListReportNuxtRequest);

    CountsOfReports getTotal(CallListReportNuxtRequest callListReportNuxtRequest);
}
