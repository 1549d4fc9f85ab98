package com.evberex.communicationsuite.services.interfaces.reports.grid.city;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;

import java.util.Map;

/**
 * Site variant of the city report; it pairs the ReportResponse data with an Integer-keyed map of
 * Excel column formats.
 */
public interface ICitySiteReportService {
    /**
     * Returns the data for 'City - Site List' report.
     *
     * @param callListReportRequest The callListReportRequest object.
     * @return A {@link ReportResponse} object.
     */
    ReportResponse getCitySiteListData(CallListReportRequest callListReportRequest);

    /**
     * Returns the format of columns of excel.
     *
     * @param callListReportRequest The request object.
     * @return An {@link Map<Integer, Integer>} object.
     */
    Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest callListReportRequest);
}
