/*
 * One method that builds a ReportModel grid from a BillListReportRequest and a token string; since
 * the signature repeats across the list interfaces, one method body can satisfy several of them.
 */
package com.evberex.communicationsuite.services.interfaces.reports.grid.bill.list;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;

public interface IBillDepartmentListReportService {
    GridResponse<ReportModel> getBillReport(BillListReportRequest request, String token) throws UnprocessableEntityException;
}
