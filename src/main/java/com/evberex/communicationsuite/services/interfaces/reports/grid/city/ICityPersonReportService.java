package com.evberex.communicationsuite.services.interfaces.reports.grid.city;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;

import java.util.Map;

/**
 * Person variant of the city report; data and the Integer-to-Integer Excel column format both come
 * from a CallListReportRequest.
 */
public interface ICityPersonReportService {
    /**
     * Returns the data for 'City - Person List' report.
     *
     * @param callListReportRequest The callListReportRequest object.
     * @return A {@link ReportResponse} object.
     */
    ReportResponse getCityPersonListData(CallListReportRequest callListReportRequest);

    /**
     * Returns the format of columns of excel.
     *
     * @param callListReportRequest The request object.
     * @return An {@link Map<Integer, Integer>} object.
     */
    Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest callListReportRequest);
}
