/*
 * Contract for a discount audit report built from a bill-list report request and a filter string.
 * The result is a grid of ReportModel rows, and failures surface as the checked
 * UnprocessableEntityException.
 */
package com.evberex.communicationsuite.services.interfaces.reports.grid.bill;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;

public interface IBillDiscountAuditPersonService {

    /**
     * Returns the Discount audit report
     * @param request
     * @param filter
     * @return
     * @throws UnprocessableEntityException
     */
    GridResponse<ReportModel> getBillDiscountAudit(BillListReportRequest request,String filter) throws UnprocessableEntityException;

}
