/*
 * Declares the dated person bill contract. resolveDColumns is void and may throw
 * UnprocessableEntityException, and getBillList returns BillDetailPersonReport rows read with a
 * ResourceBundle of field names.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.detail.person.date;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.entities.reports.grid.bill.BillDetailPersonReport;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;

import java.util.List;
import java.util.ResourceBundle;

public interface IBillPersonDateReportRepository {
    void resolveDColumns (BillListReportRequest request) throws UnprocessableEntityException;
    List<BillDetailPersonReport> getBillList(final ResourceBundle fieldNames, BillListReportRequest request, boolean isUnused);
}
