/*
 * Contract for the country call summary, with a list query and a detail query. Both take a
 * CallListReportNuxtRequest and return SummaryCountryCallEntity rows; no totals query is declared.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.summary;

import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummaryCountryCallEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;

import java.util.List;

public interface ISummaryCountryCallRepository {
    List<SummaryCountryCallEntity> getCallCountryList(CallListReportNuxtRequest callListReportNuxtRequest);

    List<SummaryCountryCallEntity> getCallCountryDetail(CallListReportNuxtRequest callListReportNuxtRequest);
}
