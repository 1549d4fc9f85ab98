package com.evberex.communicationsuite.services.interfaces.reports.grid.city;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;

import java.util.Map;

/**
 * Supplies both the report rows and the Excel column formats for the all-city report; both methods
 * take the same CallListReportRequest type.
 */
public interface ICityAllReportService {
    /**
     * Returns the data for 'City' report.
     *
     * @param callListReportRequest The request object.
     * @return A {@link ReportResponse} object.
     */
    ReportResponse getCityListData(CallListReportRequest callListReportRequest);

    /**
     * Returns the format of columns of excel.
     *
     * @param callListReportRequest The request object.
     * @return An {@link Map<Integer, Integer>} object.
     */
    Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest callListReportRequest);
}
