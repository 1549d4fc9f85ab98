/*
 * Declares two company bill queries over BillListReportRequest. getBillList takes no
 * ResourceBundle, while getBillDetail takes one for field names, and both carry an isUnused flag
 * that the caller sets.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.detail.company;

import com.evberex.communicationsuite.models.entities.reports.grid.bill.BillDetailReport;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;

import java.util.List;
import java.util.ResourceBundle;

public interface IBillCompanyReportRepository {
    List<BillDetailReport> getBillList(BillListReportRequest request, boolean isUnused);

    List<BillDetailReport> getBillDetail(BillListReportRequest request, ResourceBundle fieldNames, boolean isUnused);
}
