/*
 * Declares two operations on a BillListReportRequest. resolveDColumns returns nothing and may
 * throw UnprocessableEntityException. getBillDiscountAudit reads field names from a ResourceBundle
 * that the caller supplies and returns BillDiscountAudit rows.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.entities.reports.grid.bill.BillDiscountAudit;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;

import java.util.List;
import java.util.ResourceBundle;

public interface IBillDiscountAuditPersonRepository {
    void resolveDColumns (BillListReportRequest request) throws UnprocessableEntityException;
    List<BillDiscountAudit> getBillDiscountAudit(ResourceBundle fieldNames, BillListReportRequest request);
}
