/*
 * Declares the one list operation here named getBillDetailReport rather than getBillReport; it
 * maps a BillListReportRequest and a token string to a ReportModel grid or an
 * UnprocessableEntityException.
 */
package com.evberex.communicationsuite.services.interfaces.reports.grid.bill.list;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;

public interface IBillAllListReportService {
    GridResponse<ReportModel> getBillDetailReport(BillListReportRequest request, String token) throws UnprocessableEntityException;
}
