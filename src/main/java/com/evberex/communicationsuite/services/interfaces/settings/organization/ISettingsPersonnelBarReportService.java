/*
 * Declares three bar-chart reports over personnel, named for ordering by update date, login date
 * and creator. Each takes the same filter, authenticated user and multi-value query parameters and
 * returns a BarReportResponse.
 */
package com.evberex.communicationsuite.services.interfaces.settings.organization;

import com.evberex.communicationsuite.models.reports.requests.PersonnelListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;

import org.springframework.util.MultiValueMap;

public interface ISettingsPersonnelBarReportService {

    BarReportResponse getBarChartOfUpdatedOnOrder(PersonnelListReportRequest filter, User authenticatedUser, MultiValueMap<String, String> queryParameters);

    BarReportResponse getBarChartOfLoginDateOrder(PersonnelListReportRequest filter, User authenticatedUser, MultiValueMap<String, String> queryParameters);

    BarReportResponse getBarChartOfCreatedByOrder(PersonnelListReportRequest filter, User authenticatedUser, MultiValueMap<String, String> queryParameters);

}
