/*
 * Declares user listing, counting, bulk deletion and manager lookups for organization settings,
 * driven by either a PersonnelListReportRequest or an OrganizationFilterRequest. getTotal and
 * getTotalForUserLoginsList return a Long, while getCountUserListByFilter returns an Integer.
 */
package com.evberex.communicationsuite.repositories.interfaces.settings.organization;

import com.evberex.communicationsuite.models.entities.settings.UserSettingsEntity;
import com.evberex.communicationsuite.models.options.settings.OrganizationFilterRequest;
import com.evberex.communicationsuite.models.reports.requests.PersonnelListReportRequest;
import com.evberex.communicationsuite.models.settings.responses.UserLoginsListResponse;
import com.evberex.communicationsuite.models.settings.responses.users.UserListNuxtResponse;
import com.evberex.communicationsuite.models.settings.responses.users.UserListResponse;
import com.evberex.communicationsuite.models.users.User;

import java.util.List;

public interface ISettingsUserRepository {

    List<UserListResponse> getUserList(PersonnelListReportRequest request);

    /**
     * exportRequest is a boxed Boolean here, unlike the primitive flag in the personnel
     * repository, so a caller can pass null.
     */
    List<UserListNuxtResponse> getUserNuxtList(PersonnelListReportRequest request, Boolean exportRequest);

    Long getTotal(PersonnelListReportRequest request);

    Integer deleteUsersInBulk(PersonnelListReportRequest request, Integer userId);

    List<UserSettingsEntity> getUserListByFilter(Integer userId, OrganizationFilterRequest organizationFilterRequest);

    /**
     * This method and getCountUserListByFilter take a whole User, while getUserListByFilter and
     * getManagerList take only an Integer user id.
     */
    List<UserSettingsEntity> getUserListByFilterForCallNote(User user, OrganizationFilterRequest organizationFilterRequest);

    Integer getCountUserListByFilter(User user, OrganizationFilterRequest organizationFilterRequest);

    List<UserSettingsEntity> getManagerList(Integer userId, OrganizationFilterRequest organizationFilterRequest,Integer organization);

    /**
     * Takes no arguments and returns a boxed Boolean; unboxing a null result throws
     * NullPointerException.
     */
    Boolean doesLDAPPropertyExists();

    List<UserLoginsListResponse> getUserListReport(PersonnelListReportRequest request);

    Long getTotalForUserLoginsList(PersonnelListReportRequest request);
}
