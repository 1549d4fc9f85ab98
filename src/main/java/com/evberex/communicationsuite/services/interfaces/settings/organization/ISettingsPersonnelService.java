/*
 * Declares the personnel service. It covers list, summary and export reports built from a
 * PersonnelListReportRequest, and single create, update and delete of users from a
 * UserProfileResponse. It also covers bulk authorization and deletion driven by the same filter,
 * and login and user history lookups. Mutating methods declare DoesContinueImportException
 * alongside BadRequestException and RequestErrorResponse.
 */
package com.evberex.communicationsuite.services.interfaces.settings.organization;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.services.RequestErrorResponse;
import com.evberex.communicationsuite.exceptions.services.UtilException.DoesContinueImportException;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.requests.PersonnelListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.settings.responses.users.UserProfileResponse;
import com.evberex.communicationsuite.models.users.User;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.util.MultiValueMap;

public interface ISettingsPersonnelService {
    /**
     * headers is a MultiValueMap, so one key may carry several values.
     */
    ReportResponse getPersonnelList(PersonnelListReportRequest filter, String language, MultiValueMap<String, String> headers);

    /* Data for Export file */
    ReportResponse getPersonnelListForExport(PersonnelListReportRequest filter, boolean forAvanceFilter, boolean exportLocalData);

    /* Get data for static information for organization - Personnel top report */
    ReportResponse getPersonnelSummary(PersonnelListReportRequest filter, String language);

    /**
     * Unlike the device services, the column format takes the filter, so the export layout can
     * differ from request to request.
     */
    Map<Integer, Integer> getExcelColumnFormat(PersonnelListReportRequest filter);

    /**
     * Takes a CallListReportRequest rather than the personnel filter, and returns a LinkedHashMap,
     * which keeps insertion order.
     */
    LinkedHashMap<Object, Object> getOrganizationPersonnelGet(CallListReportRequest request, String lang) throws BadRequestException;

    /**
     * The count is a boxed Integer, so callers should allow for null.
     */
    Integer getCountOfNoMailUsers(PersonnelListReportRequest filter);

    /* Update existing User */
    void updatePersonnel(UserProfileResponse user) throws RequestErrorResponse, DoesContinueImportException, BadRequestException;

    /* Store new User */
    Long storePersonnel(UserProfileResponse user, String language) throws RequestErrorResponse, DoesContinueImportException, BadRequestException;

    /* Delete an existing User */
    void deletePersonnel(String user_id, String accessCode) throws BadRequestException, DoesContinueImportException;

    /**
     * Bulk authorization returns a String-to-Object result map, while deletePersonnelInBulk
     * returns String values only and also needs the authenticated User.
     */
    Map<String, Object> authorizePersonnelInBulk(PersonnelListReportRequest filter, MultiValueMap<String, String> headers) throws BadRequestException;

    Map<String, String> deletePersonnelInBulk(PersonnelListReportRequest filter, User authenticatedUser) throws BadRequestException;

    Map<String, Object> getLoginHistory(Integer user_id);

    /**
     * companyId is a boxed Integer and orderBy is numeric, while order and orderByType are plain
     * Strings.
     */
    public Map<String, Object> getUserHistory(Integer companyId, String order, Integer orderBy, String orderByType) throws BadRequestException;

}
