/*
 * Declares the person summary contact report for the Nuxt request type, returning a GridResponse
 * of ReportModel rows; excelFormatIsActive is a String, and callers must handle the checked
 * UnprocessableEntityException.
 */
package com.evberex.communicationsuite.services.interfaces.reports.grid.contact.summary;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;

public interface IPersonSummaryContactReportNuxtService {
    GridResponse<ReportModel> getPersonContacts(CallListReportNuxtRequest personSummaryReportNuxtRequest, String excelFormatIsActive) throws UnprocessableEntityException;

}
