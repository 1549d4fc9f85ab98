/*
 * Defines site bill list reports. getBillList returns BillListReport rows from the request and a
 * historical flag alone, while getBillDetail returns the same row type and also receives a
 * ResourceBundle.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.list.site;

import com.evberex.communicationsuite.models.entities.reports.grid.bill.BillListReport;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;

import java.util.List;
import java.util.ResourceBundle;

public interface IBillSiteListReportRepository {

	public List<BillListReport> getBillList(BillListReportRequest billListReportRequest, boolean historical);

	public List<BillListReport> getBillDetail(BillListReportRequest billListReportRequest, ResourceBundle rb,
			boolean historical);

}
