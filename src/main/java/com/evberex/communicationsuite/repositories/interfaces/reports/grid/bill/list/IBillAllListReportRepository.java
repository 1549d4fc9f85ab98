/*
 * Declares three calls on one BillListReportRequest: the detail rows, totals returned as a list
 * rather than a single value, and a row count.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.list;

import com.evberex.communicationsuite.models.entities.reports.grid.bill.BillAllDetailReport;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;

import java.util.List;
import java.util.ResourceBundle;

public interface IBillAllListReportRepository {
    List<BillAllDetailReport> getBillDetails(final ResourceBundle fieldNames, BillListReportRequest request);
    List<BillAllDetailReport> getTotal(final ResourceBundle fieldNames, BillListReportRequest request);
    /**
     * Returns the Long wrapper rather than a primitive long, so the type allows null.
     */
    Long getRowCount(BillListReportRequest request);

}
