/*
 * Declares one read operation for call transfer details: a CallTransferReportRequest carries every
 * filter, and the result is a list of CallTransferEntity rows.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.transfer;

import com.evberex.communicationsuite.models.entities.reports.grid.transfer.CallTransferEntity;
import com.evberex.communicationsuite.models.reports.requests.CallTransferReportRequest;

import java.util.List;

public interface ICallTransferDetailsRepository {

    public List<CallTransferEntity> getCallTransfer(CallTransferReportRequest callTransferRequest);

}
