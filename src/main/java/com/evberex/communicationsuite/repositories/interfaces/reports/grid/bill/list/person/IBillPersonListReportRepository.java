/*
 * Defines person-level bill reports that return BillListPersonReport rows: getBillList for the
 * list and getBillDetail for details. Both take the request, a ResourceBundle and a historical
 * flag, though in a different parameter order.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.list.person;

import com.evberex.communicationsuite.models.entities.reports.grid.bill.BillListPersonReport;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;

import java.util.List;
import java.util.ResourceBundle;

public interface IBillPersonListReportRepository {

	public List<BillListPersonReport> getBillList(ResourceBundle rb, BillListReportRequest billListReportRequest,
			boolean historical);

	public List<BillListPersonReport> getBillDetail(BillListReportRequest billListReportRequest, ResourceBundle rb,
			boolean historical);

}
