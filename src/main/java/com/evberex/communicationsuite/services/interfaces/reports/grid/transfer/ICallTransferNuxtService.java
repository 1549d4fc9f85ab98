/*
 * Declares the Nuxt-facing call-transfer report: a request, a person id and a masking flag go in,
 * and a grid of report models comes out, or UnprocessableEntityException is thrown.
 */
package com.evberex.communicationsuite.services.interfaces.reports.grid.transfer;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.reports.requests.CallTransferReportNuxtRequest;

public interface ICallTransferNuxtService {

    GridResponse<ReportModel> getCallTransferForPerson(CallTransferReportNuxtRequest callTransferReportRequest, String personId, boolean masked) throws UnprocessableEntityException;

}
