package com.evberex.communicationsuite.services.interfaces.reports.grid.city;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;

import java.util.Map;

/**
 * Company variant of the city report; the column-format map uses Integer for keys and values, and
 * is built from the same request type as the data.
 */
public interface ICityCompanyReportService {
    /**
     * Returns the data for 'City - Company List' report.
     *
     * @param callListReportRequest The callListReportRequest object.
     * @return A {@link ReportResponse} object.
     */
    ReportResponse getCityCompanyListData(CallListReportRequest callListReportRequest);

    /**
     * Returns the format of columns of excel.
     *
     * @param callListReportRequest The request object.
     * @return An {@link Map<Integer, Integer>} object.
     */
    Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest callListReportRequest);
}
