/*
 * Declares two grid queries over personnel, a list and a summary. Both take a
 * PersonnelListReportRequest and a company id passed as a String, and both declare
 * UnprocessableEntityException.
 */
package com.evberex.communicationsuite.services.interfaces.settings.organization;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.reports.requests.PersonnelListReportRequest;

public interface ISettingsPersonnelNuxtService {
    GridResponse getPersonnelList(PersonnelListReportRequest filter, String userCompId) throws UnprocessableEntityException;
    GridResponse getPersonnelSummary(PersonnelListReportRequest filter, String userCompId) throws UnprocessableEntityException;

}
