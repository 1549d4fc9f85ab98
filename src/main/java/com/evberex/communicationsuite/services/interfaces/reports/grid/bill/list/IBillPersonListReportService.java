/*
 * Declares getBillReport, which turns a BillListReportRequest and a token string into a
 * GridResponse of ReportModel rows or throws UnprocessableEntityException, the same as its sibling
 * list interfaces.
 */
package com.evberex.communicationsuite.services.interfaces.reports.grid.bill.list;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;

public interface IBillPersonListReportService {

    GridResponse<ReportModel> getBillReport(BillListReportRequest request, String token) throws UnprocessableEntityException;
}
