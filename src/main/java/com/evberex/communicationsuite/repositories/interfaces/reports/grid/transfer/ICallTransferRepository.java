/*
 * Matches the Nuxt call transfer contract method for method, but every query takes a
 * CallTransferReportRequest instead, so the two request types are not interchangeable.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.transfer;

import com.evberex.communicationsuite.models.entities.reports.grid.transfer.CallTransferEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.transfer.TransferCallPieChartEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.transfer.TransferOrganizationPieChartEntity;
import com.evberex.communicationsuite.models.reports.requests.CallTransferReportRequest;

import java.util.List;

public interface ICallTransferRepository {

    /**
     * Returns CallTransferEntity rows, the same entity type the details repository returns.
     */
    public List<CallTransferEntity> getCallTransferForPerson(CallTransferReportRequest callTransferRequest);

    public List<TransferCallPieChartEntity> getCallTransferPieChart(CallTransferReportRequest callTransferRequest);

    public List<TransferOrganizationPieChartEntity> getTransferOrganizationPieChart(CallTransferReportRequest callTransferRequest);

}
