/*
 * Defines how department bill list reports are fetched. getBillList returns BillListReport rows
 * from the request and a historical flag, while getBillDetail returns the same row type and also
 * receives a ResourceBundle.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.list.department;

import com.evberex.communicationsuite.models.entities.reports.grid.bill.BillListReport;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;

import java.util.List;
import java.util.ResourceBundle;

public interface IBillDepartmentListReportRepository {

	public List<BillListReport> getBillList(BillListReportRequest billListReportRequest, boolean historical);

	public List<BillListReport> getBillDetail(BillListReportRequest billListReportRequest, ResourceBundle rb,
			boolean historical);
}
