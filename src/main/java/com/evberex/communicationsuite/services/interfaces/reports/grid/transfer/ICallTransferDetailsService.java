/*
 * Declares the call-transfer report contract: one method turns a transfer report request into a
 * report response, and another yields integer-to-integer Excel column formatting for a call-list
 * request.
 */
package com.evberex.communicationsuite.services.interfaces.reports.grid.transfer;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.requests.CallTransferReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;

import java.util.Map;

public interface ICallTransferDetailsService {

    ReportResponse getCallTransfer(CallTransferReportRequest callTransferReportRequest);

    Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest callTransferReportRequest);
}
