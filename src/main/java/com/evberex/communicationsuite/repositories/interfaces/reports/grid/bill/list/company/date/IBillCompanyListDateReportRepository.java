/*
 * A void resolveDColumns, which may throw UnprocessableEntityException, sits beside a getBillList
 * that returns BillListReport rows. Both work on a BillListReportRequest, and getBillList also
 * needs a ResourceBundle of field names.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.list.company.date;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.entities.reports.grid.bill.BillListReport;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;

import java.util.List;
import java.util.ResourceBundle;

public interface IBillCompanyListDateReportRepository {
    void resolveDColumns (BillListReportRequest request) throws UnprocessableEntityException;
    List<BillListReport> getBillList(final ResourceBundle fieldNames, BillListReportRequest request, boolean isUnused);
}
