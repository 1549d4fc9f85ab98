/*
 * Declares persistence for custom dashboards and for a cache of their responses. Dashboards are
 * stored, updated and listed for a User, and the two listing calls also receive a
 * PermissionEntity. Cached responses are strings kept per id and uri. They can be dropped by
 * favourite id or reset by url type.
 */
package com.evberex.communicationsuite.repositories.interfaces.dashboard;

import com.evberex.communicationsuite.models.dashboards.CustomDashboard;
import com.evberex.communicationsuite.models.dashboards.CustomDashboardCache;
import com.evberex.communicationsuite.models.dashboards.CustomDashboardResponse;
import com.evberex.communicationsuite.models.entities.permissions.PermissionEntity;
import com.evberex.communicationsuite.models.reports.requests.PersonnelListReportRequest;
import com.evberex.communicationsuite.models.users.User;

import java.util.List;

public interface ICustomDashboardRepository {
    boolean doesDashExist(CustomDashboard req);
    boolean doesDashExistSameNameDtId(CustomDashboard req);
    CustomDashboard getDash(Integer dashId);
    /**
     * Returns an Integer, while update returns nothing.
     */
    Integer store(CustomDashboard rd, User user);
    void update(CustomDashboard dashboard, User currentUser);
    List<CustomDashboardResponse> index(User user, String url, PermissionEntity permission);
    /**
     * Works like index but also takes a PersonnelListReportRequest.
     */
    List<CustomDashboardResponse> indexForUserOrganization(User getCurrentUser, String url, PermissionEntity viewAnyPermission, PersonnelListReportRequest req);
    /**
     * Takes an int type alongside the dashboard id.
     */
    void delete(int type, Integer dashId);
    /**
     * Reads by both an id and a uri, matching what cacheResponse writes.
     */
    String getCachedResponse(Integer id, String uri);
    void cacheResponse(CustomDashboardCache cacheModel);
    void deleteCustomDashCacheByFavId(Integer dashId);
    void resetCacheByUrl(String type);
    List<CustomDashboard> fetchDashesByFavouriteId(Integer dashId);
}
