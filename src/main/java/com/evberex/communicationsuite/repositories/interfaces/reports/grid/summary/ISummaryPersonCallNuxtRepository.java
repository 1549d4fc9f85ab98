/*
 * Contract for the person call summary that works from a CallListReportNuxtRequest. It declares a
 * list query and a detail query, both returning SummaryPersonCallNuxtEntity rows, plus a getTotal
 * query returning CountsOfReports.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.summary;

import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummaryPersonCallNuxtEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;

import java.util.List;

public interface ISummaryPersonCallNuxtRepository {
    List<SummaryPersonCallNuxtEntity> getCallList(CallListReportNuxtRequest callListReportNuxtRequest);
    CountsOfReports getTotal(CallListReportNuxtRequest callListReportNuxtRequest);

    List<SummaryPersonCallNuxtEntity> getCallDetail(CallListReportNuxtRequest callListReportNuxtRequest);
}
