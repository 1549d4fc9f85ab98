/*
 * Declares the person-scoped call-transfer report that returns a ReportResponse under a masking
 * flag, plus integer-keyed Excel column formatting built from a call-list request rather than a
 * transfer request.
 */
package com.evberex.communicationsuite.services.interfaces.reports.grid.transfer;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.requests.CallTransferReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;

import java.util.Map;

public interface ICallTransferService {

    ReportResponse getCallTransferForPerson(CallTransferReportRequest callTransferReportRequest, boolean masked);

    Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest callTransferReportRequest);
}
