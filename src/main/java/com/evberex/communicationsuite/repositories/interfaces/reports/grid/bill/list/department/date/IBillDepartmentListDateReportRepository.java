/*
 * Defines date-based department bill reports through two methods. resolveDColumns is declared to
 * throw UnprocessableEntityException, and getBillList returns BillListReport rows from a
 * ResourceBundle, the request and a historical flag.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.list.department.date;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.entities.reports.grid.bill.BillListReport;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;

import java.util.List;
import java.util.ResourceBundle;

public interface IBillDepartmentListDateReportRepository {

	/**
	 * Being void, anything this resolves can only reach later calls through the passed request or
	 * implementation state.
	 */
	public void resolveDColumns(BillListReportRequest billListReportRequest) throws UnprocessableEntityException;

	public List<BillListReport> getBillList(ResourceBundle rb, BillListReportRequest billListReportRequest,
			boolean historical);

}
