/*
 * Declares personnel operations for organization settings: filtered id lists, detail lists,
 * summaries, pie-chart and row-count queries over a PersonnelListReportRequest, along with profile
 * saving, bulk authorization and deletion, phone-line and tariff conflict checks, and login and
 * change history. Most of the report queries take an exportRequest flag, an int start value or
 * both, so one filter can serve several outputs. savePersonnel is the only method with a throws
 * clause, naming BadRequestException.
 */
package com.evberex.communicationsuite.repositories.interfaces.settings.organization;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.entities.settings.AuthorizationUpdateEntity;
import com.evberex.communicationsuite.models.entities.settings.BulkAuthorizationEntity;
import com.evberex.communicationsuite.models.entities.users.TelNumberEntity;
import com.evberex.communicationsuite.models.options.settings.OrganizationPersonnelResponse;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.requests.PersonnelListReportRequest;
import com.evberex.communicationsuite.models.settings.PersonnelLoginEntity;
import com.evberex.communicationsuite.models.settings.SummaryPersonPieEntity;
import com.evberex.communicationsuite.models.settings.UserHistory;
import com.evberex.communicationsuite.models.settings.responses.users.UserProfileResponse;
import com.evberex.communicationsuite.models.users.User;

import java.util.List;
import java.util.Map;

public interface ISettingsPersonnelRepository {
    List<Integer> getFilteredPersonnelIds(PersonnelListReportRequest request, boolean exportRequest);

    List<OrganizationPersonnelResponse> getPersonnelDetailList(PersonnelListReportRequest request, int start);

    List<OrganizationPersonnelResponse> getPersonnelSummary(PersonnelListReportRequest request, boolean exportRequest, int start, boolean pieChart);

    List<SummaryPersonPieEntity> getPersonnelPieChart(PersonnelListReportRequest request, boolean exportRequest);

    Integer getRowCount(PersonnelListReportRequest request, boolean exportRequest, int start);
    List<OrganizationPersonnelResponse> getOrganizationPersonnelList(CallListReportRequest userListReportRequest);

    List<OrganizationPersonnelResponse> getUsersExtensionList(CallListReportRequest userListReportRequest);

    Integer savePersonnel(UserProfileResponse userProfileResponse, User user, boolean detailed) throws BadRequestException;

    /**
     * This method shares its name with one in the GSM repository but takes a TelNumberEntity in
     * place of an AllGsmLinesRequest.
     */
    void updateAllGSMLinesFieldsByGsmNumber(String tel, TelNumberEntity userProfileResponse);

    /**
     * bulkAuthorize takes user ids, company, site and department ids, a list of phone numbers and
     * a final Integer user id, and returns AuthorizationUpdateEntity rows.
     */
    List<AuthorizationUpdateEntity> bulkAuthorize(List<Integer> userIds, Integer companyId, Integer siteId, List<String> phoneNumbers, Integer departmentId, Integer userId);

    void addToBulkAuthorization(BulkAuthorizationEntity bulkAuthorizationEntity);

    /**
     * The return type is a boxed Integer, and unboxing a null result throws NullPointerException.
     */
    Integer getMaxBulkAuthorizationOrder();

    Integer deletePersonnelInBulk(PersonnelListReportRequest request, Integer userId);

    void updateSyncSources();

    /**
     * These import flags match those in the department and site repositories, including their
     * boxed Boolean returns.
     */
    Boolean doesImportContinue();

    Boolean doesCompanyImportContinue(Integer companyId);

    List<PersonnelLoginEntity> getLoginHistory(Integer userId);

    /**
     * The start page is an Integer, but results per page is a String; the filters map each String
     * key to a second map from String to lists of Integer ids.
     */
    List<UserHistory> getUserHistory(Integer startPage, String resultPerPage, Integer columnCount, Map<String, Map<String, List<Integer>>> filters, String zone);

    List<String> getCallerName(String gsmNo);

    /**
     * This method and checkLinesAndTariffsConflict share the gsm_no and line_type strings and
     * differ only in the final Integer, named controlCheck here and tariffId there.
     */
    boolean checkLinesConflict(String gsm_no, String line_type, Integer controlCheck);

    boolean checkLinesAndTariffsConflict(String gsm_no, String line_type, Integer tariffId);

    Integer getDefaultCompanyIdForSite(Integer siteId);

    String getCompanyName(Integer companyId);

    /**
     * Both tel-number lookups take a primitive int user id, so unlike the Integer-based methods
     * they cannot receive null.
     */
    List<TelNumberEntity> getBusinessTelNumbersByUserId(int userId);

    List<TelNumberEntity> getTelNumbersByUserId(int userId);

    /**
     * updateAllGSMLines takes its company id as a Long, while updateLines takes it as an Integer.
     */
    void updateAllGSMLines(String gsmNo, Long companyId, Integer lineStatus);

    void updateLines(String phoneNumber, String phone, Integer userId, Integer companyId);

    void updateTelNumbers(TelNumberEntity phoneNumber, UserProfileResponse userProfileResponse);
}
