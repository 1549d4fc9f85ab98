/*
 * A single-method contract that maps a BillListReportRequest and a token string to a ReportModel
 * grid; the method name and types are identical to the other bill list interfaces.
 */
package com.evberex.communicationsuite.services.interfaces.reports.grid.bill.list;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;

public interface IBillSiteListReportService {
    GridResponse<ReportModel> getBillReport(BillListReportRequest request, String token) throws UnprocessableEntityException;
}
