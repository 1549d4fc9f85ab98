/*
 * Defines date-based person bill reports. resolveDColumns is declared to throw
 * UnprocessableEntityException, while getBillList and getBillDetail each return
 * BillListPersonReport rows from a request, a ResourceBundle and a historical flag.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.list.person.date;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.entities.reports.grid.bill.BillListPersonReport;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;

import java.util.List;
import java.util.ResourceBundle;

public interface IBillPersonListDateReportRepository {

	/**
	 * Being void, its work reaches the later list or detail calls only through the request object
	 * or implementation state.
	 */
	public void resolveDColumns(BillListReportRequest billListReportRequest) throws UnprocessableEntityException;

	public List<BillListPersonReport> getBillList(ResourceBundle rb, BillListReportRequest billListReportRequest,
			boolean historical);

	public List<BillListPersonReport> getBillDetail(BillListReportRequest billListReportRequest, ResourceBundle rb,
			boolean historical);

}
