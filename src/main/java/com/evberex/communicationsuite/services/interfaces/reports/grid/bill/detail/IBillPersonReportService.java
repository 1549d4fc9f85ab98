/*
 * Declares one method that builds a GridResponse of ReportModel rows from a BillListReportRequest
 * and a token string, and may throw UnprocessableEntityException instead of returning a grid.
 */
package com.evberex.communicationsuite.services.interfaces.reports.grid.bill.detail;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;

public interface IBillPersonReportService {

    GridResponse<ReportModel> getBillPersonReport(BillListReportRequest request, String token) throws UnprocessableEntityException;
}
