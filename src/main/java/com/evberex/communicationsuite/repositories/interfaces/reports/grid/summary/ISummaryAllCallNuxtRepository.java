/*
 * Contract for the all-calls summary that works from a CallListReportNuxtRequest. getCallList
 * returns SummaryAllCallEntity rows, and getTotal returns CountsOfReports totals for the same
 * request type.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.summary;

import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummaryAllCallEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;

import java.util.List;

public interface ISummaryAllCallNuxtRepository {
    List<SummaryAllCallEntity> getCallList(CallListReportNuxtRequest callListReportNuxtRequest);

    CountsOfReports getTotal(CallListReportNuxtRequest callListReportNuxtRequest);
}
