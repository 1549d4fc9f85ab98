/*
 * Declares site bill queries over BillListReportRequest: getBillList takes only the request and
 * isUnused, and getBillDetail also takes a ResourceBundle of field names.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.detail.site;

import com.evberex.communicationsuite.models.entities.reports.grid.bill.BillDetailReport;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;

import java.util.List;
import java.util.ResourceBundle;

public interface IBillSiteReportRepository {
    List<BillDetailReport> getBillList(BillListReportRequest request, boolean isUnused);

    List<BillDetailReport> getBillDetail(BillListReportRequest request, ResourceBundle fieldNames, boolean isUnused);
}
