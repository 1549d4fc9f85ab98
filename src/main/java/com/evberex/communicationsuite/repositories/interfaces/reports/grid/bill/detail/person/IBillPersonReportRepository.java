/*
 * Declares person bill queries that return BillDetailPersonReport. Both methods take a detail flag
 * and an isUnused flag, but they order the bundle and request parameters differently, so call
 * sites must match each signature.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.detail.person;

import com.evberex.communicationsuite.models.entities.reports.grid.bill.BillDetailPersonReport;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;

import java.util.List;
import java.util.ResourceBundle;

public interface IBillPersonReportRepository {
    List<BillDetailPersonReport> getBillList(final ResourceBundle fieldNames, BillListReportRequest request, boolean detail,boolean isUnused);
    List<BillDetailPersonReport> getBillDetail(BillListReportRequest request, ResourceBundle fieldNames, boolean detail,boolean isUnused);

}
