/*
 * A single-method contract that turns a current-usage report request and a filter string into a
 * company-level grid of ReportModel rows.
 */
package com.evberex.communicationsuite.services.interfaces.reports.grid.bill.currentUsage;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.reports.requests.CurrentUsageReportRequest;

public interface ICurrentUsageCompanyReportService {

    /**
     * The method throws the checked UnprocessableEntityException, which callers must handle.
     */
    GridResponse<ReportModel> getCurrentUsageCompany(CurrentUsageReportRequest request, String filter) throws UnprocessableEntityException;

}
