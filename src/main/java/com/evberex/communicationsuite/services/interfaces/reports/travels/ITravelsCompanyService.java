/*
 * Declares the company-level travels report: an organization and a raw query-parameter string go
 * in, and a grid of report models comes out, or UnprocessableEntityException.
 */
package com.evberex.communicationsuite.services.interfaces.reports.travels;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.settings.OrganizationGsm;

public interface ITravelsCompanyService {

    GridResponse<ReportModel> getTravelsReport(OrganizationGsm organizationGsm, String queryParameters) throws UnprocessableEntityException;
}
