/*
 * A single-method contract that maps a BillListReportRequest and a token string to a ReportModel
 * grid, using the same request and result types as the other bill detail interfaces.
 */
package com.evberex.communicationsuite.services.interfaces.reports.grid.bill.detail;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;

public interface IBillDepartmentReportService {

    GridResponse<ReportModel> getBillDepartmentReport(BillListReportRequest request, String token) throws UnprocessableEntityException;
}
