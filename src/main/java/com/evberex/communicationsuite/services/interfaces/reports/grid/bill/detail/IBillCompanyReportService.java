/*
 * Declares one operation that turns a BillListReportRequest plus a token string into a
 * GridResponse of ReportModel rows, or ends with an UnprocessableEntityException.
 */
package com.evberex.communicationsuite.services.interfaces.reports.grid.bill.detail;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;

public interface IBillCompanyReportService {

    GridResponse<ReportModel> getBillCompanyReport(BillListReportRequest request, String token) throws UnprocessableEntityException;
}
