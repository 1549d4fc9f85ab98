/*
 * Declares the department summary contact report for the Nuxt request type, returning a
 * GridResponse of ReportModel rows; excelFormatIsActive is a String flag, and callers must catch
 * or declare UnprocessableEntityException.
 */
package com.evberex.communicationsuite.services.interfaces.reports.grid.contact.summary;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;

public interface IDepartmentSummaryContactReportNuxtService {
    GridResponse<ReportModel> getDepartmentContacts(CallListReportNuxtRequest departmentSummaryReportNuxtRequestModel, String excelFormatIsActive) throws UnprocessableEntityException;

}
