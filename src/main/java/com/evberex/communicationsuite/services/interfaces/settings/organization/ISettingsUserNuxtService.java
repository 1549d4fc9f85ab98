/*
 * Declares two grid queries over users, a user list and a login list. Each takes a
 * PersonnelListReportRequest, a String company id and a boxed Boolean flag for advanced-filter
 * use.
 */
package com.evberex.communicationsuite.services.interfaces.settings.organization;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.reports.requests.PersonnelListReportRequest;

public interface ISettingsUserNuxtService {
    
    GridResponse getUsersList(PersonnelListReportRequest filter, String userCompId,Boolean forAdvFilter) throws UnprocessableEntityException;
    
    GridResponse getUsersLoginsList(PersonnelListReportRequest filter, String userCompId,Boolean forAdvFilter) throws UnprocessableEntityException;

}
