package com.evberex.communicationsuite.services.interfaces.reports.grid.city;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;

import java.util.Map;

/**
 * Department variant of the city report; a format for the Excel export is built from the same
 * request type used to fetch the rows.
 */
public interface ICityDepartmentReportService {
    /**
     * Returns the data for 'City - Department List' report.
     *
     * @param callListReportRequest The callListReportRequest object.
     * @return A {@link ReportResponse} object.
     */
    ReportResponse getCityDepartmentListData(CallListReportRequest callListReportRequest);

    /**
     * Returns the format of columns of excel.
     *
     * @param callListReportRequest The request object.
     * @return An {@link Map<Integer, Integer>} object.
     */
    Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest callListReportRequest);
}
