/*
 * Declares company bill list queries that return BillListReport rather than BillDetailReport. Only
 * getBillDetail takes a ResourceBundle of field names, and both take isUnused.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.list.company;

import com.evberex.communicationsuite.models.entities.reports.grid.bill.BillListReport;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;

import java.util.List;
import java.util.ResourceBundle;

public interface IBillCompanyListReportRepository {
    List<BillListReport> getBillList(BillListReportRequest request, boolean isUnused);
    List<BillListReport> getBillDetail(BillListReportRequest request, ResourceBundle fieldNames, boolean isUnused);
}
