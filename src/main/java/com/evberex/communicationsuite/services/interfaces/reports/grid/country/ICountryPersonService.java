/*
 * Declares two methods over the same CallListReportRequest: one returns person list data as a
 * ReportResponse, the other an Integer-to-Integer map named as the Excel column format; neither
 * takes a User.
 */
package com.evberex.communicationsuite.services.interfaces.reports.grid.country;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;

import java.util.Map;

public interface ICountryPersonService {
    ReportResponse getPersonListData(CallListReportRequest callListReportRequest);
    Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest callListReportRequest);
}
