/*
 * Declares three read queries over call transfers that all accept the same
 * CallTransferReportNuxtRequest. One request object can therefore feed a row list and two
 * pie-chart datasets.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.transfer;

import com.evberex.communicationsuite.models.entities.reports.grid.transfer.CallTransferEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.transfer.TransferCallPieChartEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.transfer.TransferOrganizationPieChartEntity;
import com.evberex.communicationsuite.models.reports.requests.CallTransferReportNuxtRequest;

import java.util.List;

public interface ICallTransferNuxtRepository {

    public List<CallTransferEntity> getCallTransferForPerson(CallTransferReportNuxtRequest callTransferRequest);

    /**
     * The request is the only input, and the result is a list of pie-chart entities for calls.
     */
    public List<TransferCallPieChartEntity> getCallTransferPieChart(CallTransferReportNuxtRequest callTransferRequest);

    /**
     * Uses the same request type and returns organization-level pie-chart entities.
     */
    public List<TransferOrganizationPieChartEntity> getTransferOrganizationPieChart(CallTransferReportNuxtRequest callTransferRequest);

}
