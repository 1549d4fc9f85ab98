/*
 * Builds grid responses for two user reports: the user list, whose rows are post-processed
 * according to the requester's permissions, and the user logins list. Each public method reads the
 * current user from the context, loads report metadata through ReportUtility and decorates it with
 * SettingsPersonnelUtility. Each takes the total from a separate repository count and fetches rows
 * only when the request does not ask for counts and totals alone. In the user list, every row gets
 * an authentication label from getAuthentication. Unless exporting, each row's userName and
 * profile maps are also rewritten by setActionsByPermission, which uses getLdapActionValue.
 */
package com.evberex.communicationsuite.services.settings.organization;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.Meta;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.reports.requests.PersonnelListReportRequest;
import com.evberex.communicationsuite.models.settings.responses.UserLoginsListResponse;
import com.evberex.communicationsuite.models.settings.responses.permissions.Permission;
import com.evberex.communicationsuite.models.settings.responses.users.UserListNuxtResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsUserRepository;
import com.evberex.communicationsuite.services.filters.UserAuthorizedOrgProviderService;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.services.interfaces.settings.organization.ISettingsUserNuxtService;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.Context;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.settings.SettingsPersonnelUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import org.springframework.stereotype.Service;

/**
 * Registered as a Spring bean; all five collaborators arrive through the constructor at the end of
 * the class.
 */
@Service
public class SettingsUserNuxtService implements ISettingsUserNuxtService {

    private ReportUtility reportUtility;
    private IPermissionsService permissionsService;
    private ISettingsUserRepository userSettingRepository;
    private SettingsPersonnelUtility settingsPersonnelUtility;
    private UserAuthorizedOrgProviderService userAuthorizedOrgProviderService;

    @Override
    public GridResponse getUsersList(final PersonnelListReportRequest request, final String pageId,
                                     final Boolean isExport) throws UnprocessableEntityException {
        Context cxt = ContextManager.get();
        User user = cxt.getUser();
        // The permission is read up front because its write level later decides whether every row,
        // or only rows of authorized users, is treated as granted.
        Permission permission = permissionsService.userPermissionByUserIdAndPageId(user.getUserId(), pageId);
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        /* 1. Fill meta to response
         * 2. Call Repository to get rows from DB
         * 3. Fill data to response
         * 4. Return Response*/
        ReportMetaDataEntity reportMetaDataEntity = reportUtility.getReportMetaDataEntity(request, pageId, user);
        settingsPersonnelUtility.setAppLevelAdjustments(bundle, reportMetaDataEntity, true);
        settingsPersonnelUtility.setReportColumnWidth(reportMetaDataEntity,
                SettingsPersonnelUtility.USER_LIST_COLUMN_WIDTHS);
        settingsPersonnelUtility.setColumnFilterTriggers(reportMetaDataEntity);
        settingsPersonnelUtility.setReportColumnFormat(reportMetaDataEntity,
                SettingsPersonnelUtility.PERSONNEL_REPORTS_COLUMN_FORMAT);
        settingsPersonnelUtility.setReportColumnAlign(reportMetaDataEntity,
                SettingsPersonnelUtility.PERSONNEL_REPORTS_COLUMN_ALIGN);
        // getTotal fills meta.total independently of the row query, so the total is present even
        // when data is skipped.
        Long rowCount = userSettingRepository.getTotal(request);

        // fixLeft becomes null when it is missing or not smaller than the attribute count, and a
        // missing digitsAfterFloatPoint becomes 0.
        GridResponse<ReportModel> gridResponse =
                GridResponse.builder()
                        .meta(Meta.builder()
                                .name(bundle.getString("User_List"))
                                .type(UserListNuxtResponse.class)
                                .reportMetaDataEntity(reportMetaDataEntity)
                                .fixLeft(Objects.isNull(reportMetaDataEntity.getFixLeft()) ||
                                        reportMetaDataEntity.getFixLeft() >= reportMetaDataEntity.getAttributes().size() ?
                                        null : reportMetaDataEntity.getFixLeft())
                                .dateRange(ReportHelper.formattedDateRange(request, user))
                                .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ?
                                        request.getDigitsAfterFloatPoint() : 0)
                                .total(rowCount)
                        .build())
                        .warnings(null)
                        .headers(reportMetaDataEntity.getAttributes())
                        .build();

        if (Objects.isNull(request.getOnlyCountsAndTotals()) || !request.getOnlyCountsAndTotals()) {
            // isExport goes to the repository here and is also checked for each row below.
            List<UserListNuxtResponse> userListResponses = userSettingRepository.getUserNuxtList(request, isExport);
            // Read once per request, since every row's authentication label and LDAP action value
            // depend on it.
            Boolean doesLDAPPropertyExists = userSettingRepository.doesLDAPPropertyExists();
            // Administrators get null instead of a list, which the per-row check treats as access
            // to every user; other requesters get the IDs of users they are authorized for.
            List<Integer> requesterUserAuthorizedUsers = permission.getWrite() == PermissionTypeEnums.ADMINISTRATOR.getValue() ? null :
                    userAuthorizedOrgProviderService.getAuthorizedUserListByPermission(user, pageId, false);

            userListResponses.forEach(userListResponse -> {
                userListResponse.setAuthentication(getAuthentication(userListResponse.getDoesPasswordExists(),
                        bundle,
                        doesLDAPPropertyExists));
                // Row user IDs are strings and are parsed to int for the comparison. With
                // authorized IDs [4, 9], a row with userId "9" is granted and one with "12" is
                // not.
                boolean isRequesterUserGrantedForAction = Objects.isNull(requesterUserAuthorizedUsers) ||
                        requesterUserAuthorizedUsers.stream().anyMatch(validUser ->
                                validUser.equals(Integer.parseInt(userListResponse.getUserId())));

                         // Action data is set only when isExport is exactly FALSE; true or null
                         // leaves the row's userName and profile as the repository returned them.
                         if (Boolean.FALSE.equals(isExport)) {
                             setActionsByPermission(userListResponse, isRequesterUserGrantedForAction, doesLDAPPropertyExists);
                         }
            });
            gridResponse.setData(new ArrayList<>(userListResponses));
        }

        return gridResponse;
    }


    /**
     * Converts profile and userName to mutable HashMaps with Jackson so keys can be added or
     * removed, then writes them back to the row. A granted row gets an "ldap" entry from
     * getLdapActionValue. A row outside the requester's authorized users loses email and userId
     * from userName, and userId and profileId from profile.
     */
    private void setActionsByPermission(final UserListNuxtResponse responseEntry,
                                        final boolean isUserGranted,
                                        final Boolean doesLDAPPropertyExists) {
        ObjectMapper mapObject = new ObjectMapper();
        Map<String, Object> profileAction = mapObject.convertValue(responseEntry.getProfile(), HashMap.class);
        Map<String, Object> userNameAction = mapObject.convertValue(responseEntry.getUserName(), HashMap.class);

        if (isUserGranted) {
            Integer ldapActionValue = getLdapActionValue(responseEntry.getDoesPasswordExists(), doesLDAPPropertyExists);
            userNameAction.put("ldap", ldapActionValue);
            responseEntry.setUserName(userNameAction);

        } else {
            userNameAction.remove("email");
            userNameAction.remove("userId");
            responseEntry.setUserName(userNameAction);
            profileAction.remove("userId");
            profileAction.remove("profileId");
            responseEntry.setProfile(profileAction);
        }
    }

    /**
     * A stored password wins over LDAP: a password gives "Manual" even when the LDAP property
     * exists. No password with LDAP gives "Ldap", and neither gives "No_password".
     */
    private String getAuthentication(final Boolean doesPasswordExists,
                               final ResourceBundle bundle,
                               final Boolean doesLDAPPropertyExists) {

        if (doesPasswordExists) {
            return bundle.getString("Manual");
        }

        if (doesLDAPPropertyExists) {
            return bundle.getString("Ldap");
        }

        return bundle.getString("No_password");
    }

    /**
     * Returns 1 when the LDAP property is absent, whatever the password; 2 when it exists and the
     * row has no password; 3 when both exist. For example, LDAP present with password false
     * returns 2.
     */
    private Integer getLdapActionValue(final Boolean doesPasswordExists, final Boolean doesLDAPPropertyExists) {
        if (!doesLDAPPropertyExists)
            return 1;

        if (doesLDAPPropertyExists && !doesPasswordExists)
            return 2;

        if (doesLDAPPropertyExists && doesPasswordExists)
            return 3;

        return 1;
    }

    /**
     * Follows the same response pipeline as getUsersList but without permission handling. Rows
     * come from getUserListReport, and the columns use the logins-specific width, format and align
     * constants.
     */
    @Override
    public GridResponse getUsersLoginsList(final PersonnelListReportRequest request, final String pageId,
                                           final Boolean isExport) throws UnprocessableEntityException {

        Context cxt = ContextManager.get();
        User user = cxt.getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        /* 1. Fill meta to response
         * 2. Call Repository to get rows from DB
         * 3. Fill data to response
         * 4. Return Response*/
        ReportMetaDataEntity reportMetaDataEntity = reportUtility.getReportMetaDataEntity(request, pageId, user);
        // The value filter for this report is switched on before the other adjustments, so they
        // operate on metadata already changed by it.
        settingsPersonnelUtility.activateValueFilterForUserLoginsList(reportMetaDataEntity);
        settingsPersonnelUtility.setAppLevelAdjustments(bundle, reportMetaDataEntity, true);
        settingsPersonnelUtility.setReportColumnWidth(reportMetaDataEntity,
                SettingsPersonnelUtility.USER_LOGINS_LIST_COLUMN_WIDTHS);
        settingsPersonnelUtility.setColumnFilterTriggers(reportMetaDataEntity);
        settingsPersonnelUtility.setReportColumnFormat(reportMetaDataEntity,
                SettingsPersonnelUtility.USER_LOGINS_LIST_COLUMN_FORMAT);
        settingsPersonnelUtility.setReportColumnAlign(reportMetaDataEntity,
                SettingsPersonnelUtility.USER_LOGINS_LIST_COLUMN_ALIGN);
        // The count comes from its own repository query, whether or not rows are fetched.
        Long rowCount = userSettingRepository.getTotalForUserLoginsList(request);

        GridResponse<ReportModel> gridResponse =
                GridResponse.builder()
                        .meta(Meta.builder()
                                .name(bundle.getString("personnel_list_usage_time"))
                                .type(UserLoginsListResponse.class)
                                .reportMetaDataEntity(reportMetaDataEntity)
                                .fixLeft(Objects.isNull(reportMetaDataEntity.getFixLeft()) ||
                                        reportMetaDataEntity.getFixLeft() >= reportMetaDataEntity.getAttributes().size() ?
                                        null : reportMetaDataEntity.getFixLeft())
                                .dateRange(ReportHelper.formattedDateRange(request, user))
                                .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ?
                                        request.getDigitsAfterFloatPoint() : 0)
                                .total(rowCount)
                                .build())
                        .warnings(null)
                        .headers(reportMetaDataEntity.getAttributes())
                        .build();

        // As in the user list, a null or false onlyCountsAndTotals loads the rows; true leaves
        // data unset.
        if (Objects.isNull(request.getOnlyCountsAndTotals()) || !request.getOnlyCountsAndTotals()) {
            List<UserLoginsListResponse> userListResponses = userSettingRepository.getUserListReport(request);
            gridResponse.setData(new ArrayList<>(userListResponses));
        }

        return gridResponse;
    }

    /**
     * Spring injects all collaborators through this single constructor; the fields are not
     * reassigned anywhere else in the class.
     */
    public SettingsUserNuxtService(
            final ReportUtility reportUtility,
            final IPermissionsService permissionsService,
            final ISettingsUserRepository userSettingRepository,
            final SettingsPersonnelUtility settingsPersonnelUtility,
            final UserAuthorizedOrgProviderService userAuthorizedOrgProviderService
    ) {
        this.reportUtility = reportUtility;
        this.permissionsService = permissionsService;
        this.userSettingRepository = userSettingRepository;
        this.settingsPersonnelUtility = settingsPersonnelUtility;
        this.userAuthorizedOrgProviderService = userAuthorizedOrgProviderService;
    }
}
