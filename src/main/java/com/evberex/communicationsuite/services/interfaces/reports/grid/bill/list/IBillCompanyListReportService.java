/*
 * Declares getBillReport, which maps a BillListReportRequest and a token string to a ReportModel
 * grid; its signature matches the department, person and site list interfaces exactly.
 */
package com.evberex.communicationsuite.services.interfaces.reports.grid.bill.list;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;

public interface IBillCompanyListReportService {
    GridResponse<ReportModel> getBillReport(BillListReportRequest request, String token) throws UnprocessableEntityException;
}
