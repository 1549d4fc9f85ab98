/*
 * Declares custom dashboard management for a given User: fetching, storing, updating, listing,
 * cloning and deleting dashboards, plus a cache reset keyed only by an organization URL. Store and
 * clone hand back a map of string keys to objects rather than a typed result. Fetch, write and
 * delete calls declare the checked BadRequestException or RequestErrorResponse, so callers must
 * handle or declare them.
 */
package com.evberex.communicationsuite.services.interfaces.dashboards;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.services.RequestErrorResponse;
import com.evberex.communicationsuite.models.dashboards.CustomDashboard;
import com.evberex.communicationsuite.models.dashboards.CustomDashboardResponse;
import com.evberex.communicationsuite.models.reports.requests.PersonnelListReportRequest;
import com.evberex.communicationsuite.models.users.User;

import java.util.List;
import java.util.Map;

public interface ICustomDashboardService {
    CustomDashboard getDash(User user, Integer dashId, String url, PersonnelListReportRequest request) throws BadRequestException;
    Map<String,Object> store(CustomDashboard customDashboard, User user, String url, boolean isRootOrganization) throws RequestErrorResponse;
    void update(CustomDashboard customDashboard, User user, String url) throws BadRequestException, RequestErrorResponse;
    List<CustomDashboardResponse> index(User user, String orgName);
    List<CustomDashboardResponse> indexForUserOrganization(User user, String orgName, PersonnelListReportRequest request);
    Map<String,Object> clone(User user, Integer dashId, String url, PersonnelListReportRequest request) throws RequestErrorResponse, BadRequestException;
    /**
     * Deletion names the dashboard by orgName and dashId rather than by URL.
     */
    void delete(User user, String orgName, Integer dashId) throws BadRequestException;
    void resetCacheByUrl(String orgUrl);
}
