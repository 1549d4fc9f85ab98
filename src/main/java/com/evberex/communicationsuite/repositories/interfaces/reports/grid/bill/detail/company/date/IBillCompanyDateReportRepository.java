/*
 * Pairs resolveDColumns with getBillList over the same BillListReportRequest. resolveDColumns has
 * no return value, so whatever it works out can only reach the caller through the request or the
 * implementation's own state.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.detail.company.date;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.entities.reports.grid.bill.BillDetailReport;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;

import java.util.List;
import java.util.ResourceBundle;

public interface IBillCompanyDateReportRepository {
    void resolveDColumns (BillListReportRequest request) throws UnprocessableEntityException;
    List<BillDetailReport> getBillList(final ResourceBundle fieldNames, BillListReportRequest request, boolean isUnused);
}
