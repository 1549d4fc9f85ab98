/*
 * Contract for the city call summary, with a list query and a detail query. Both take a
 * CallListReportNuxtRequest and return SummaryCityCallEntity rows; no totals query is declared.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.summary;

import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummaryCityCallEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;

import java.util.List;

public interface ISummaryCityCallRepository {
    List<SummaryCityCallEntity> getCallCityList(CallListReportNuxtRequest callListReportNuxtRequest);

    List<SummaryCityCallEntity> getCallCityDetail(CallListReportNuxtRequest callListReportNuxtRequest);

}
