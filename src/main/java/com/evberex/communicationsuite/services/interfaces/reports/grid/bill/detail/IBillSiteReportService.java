/*
 * One operation that maps a BillListReportRequest and a token string to a ReportModel grid; it has
 * the same shape as the company, department and person detail interfaces.
 */
package com.evberex.communicationsuite.services.interfaces.reports.grid.bill.detail;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;

public interface IBillSiteReportService {

    GridResponse<ReportModel> getBillSiteReport(BillListReportRequest request, String token) throws UnprocessableEntityException;
}
