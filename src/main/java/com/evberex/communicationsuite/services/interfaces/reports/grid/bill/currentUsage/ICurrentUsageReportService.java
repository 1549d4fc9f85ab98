/*
 * Groups three current-usage lookups that share one request type and a filter string. Two of them
 * return grids of ReportModel rows, and one returns a single CurrentUsageResponse for a given
 * number.
 */
package com.evberex.communicationsuite.services.interfaces.reports.grid.bill.currentUsage;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.grid.bill.CurrentUsageResponse;
import com.evberex.communicationsuite.models.reports.requests.CurrentUsageReportRequest;

public interface ICurrentUsageReportService {

    GridResponse<ReportModel> getCurrentUsage(CurrentUsageReportRequest request, String filter) throws UnprocessableEntityException;

    /**
     * The inputs and result type match getCurrentUsage exactly, so the signatures alone do not
     * tell the two apart.
     */
    GridResponse<ReportModel> getCurrentUsageList(CurrentUsageReportRequest request, String filter) throws UnprocessableEntityException;

    /**
     * The extra number argument narrows the lookup, and the result is a single response object
     * rather than a grid.
     */
    CurrentUsageResponse getCurrentUsageByNumber(CurrentUsageReportRequest request, String filter, String number) throws UnprocessableEntityException;

}
