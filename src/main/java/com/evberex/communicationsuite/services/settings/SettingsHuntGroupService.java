/*
 * Backs the hunt-group settings screens: it lists users for a picker, builds the hunt-group
 * definition report, loads one group for editing, and creates, updates and deletes groups. Every
 * public method first looks up the current user's permission for its page and throws when it is
 * not high enough. Only then does it call the hunt-group repository. Creating a group also creates
 * or re-points a user and extension row for the group's number through updateUserExtension before
 * the group row itself is stored. Messages are localised through the "messages" bundle for the
 * user's locale.
 */
package com.evberex.communicationsuite.services.settings;

import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.models.entities.permissions.PermissionEntity;
import com.evberex.communicationsuite.models.entities.settings.UserExtension;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.settings.HuntGroup;
import com.evberex.communicationsuite.models.settings.requests.HuntGroupRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IDepartmentUtilityRepository;
import com.evberex.communicationsuite.repositories.interfaces.IPbxRepository;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.ISiteUtilityRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.ISettingsHuntGroupRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.IUserExtensionRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsCompanyRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsDepartmentRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsSiteRepository;
import com.evberex.communicationsuite.repositories.interfaces.users.IUserRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.settings.ISettingsHuntGroupService;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.HeaderUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.springframework.stereotype.Service;

@Service
public class SettingsHuntGroupService implements ISettingsHuntGroupService {

    /**
     * Collaborators injected through the constructor; nothing in this class reassigns them
     * afterwards.
     */
    private HeaderUtility headerUtility;
    private IPbxRepository pbxRepository;
    private IUserRepository userRepository;
    private ISettingsSiteRepository siteRepository;
    private IPermissionsRepository permissionsRepository;
    private IReportOptionsService reportOptionsService;
    private ISiteUtilityRepository siteUtilityRepository;
    private ISettingsCompanyRepository companyRepository;
    private IUserExtensionRepository userExtensionRepository;
    private ISettingsDepartmentRepository departmentRepository;
    private IDepartmentUtilityRepository departmentUtilityRepository;
    private ISettingsHuntGroupRepository settingsHuntGroupRepository;

    /**
     * Report identifier shared by the column-order, column-visibility and header-default lookups
     * and returned as the report id, so all of them read the same stored options.
     */
    private static final String HUNT_GROUP_DEFINITION = "hunt-group-definition";
    private static final String MESSAGES = "messages";
    /**
     * Page id used for every permission lookup except the user picker, which checks the personnel
     * summary page instead.
     */
    private final static String PAGE_ID = "settings.hunt-groups";


    /**
     * Builds text/value option maps for a user picker, limited to the users the caller may act on.
     */
    @Override
    public List<Map<String, Object>> getHuntGroupUsers(final User user, final String name, final boolean hideDeleted) {
        final var bundle = ResourceBundle.getBundle(MESSAGES, new Locale(user.getLocale()));
        var userList = new ArrayList<Map<String, Object>>();
        var permissionEntity = permissionsRepository.findReadAndWritePermissionByUserIdAndPageId(user.getUserId(), "settings.personnel.summary.list");
        // A null read flag means the caller has no read permission on the personnel list, so the
        // picker is refused outright.
        if (Objects.isNull(permissionEntity.getReadF())) {
            throw new AuthorizedException(bundle.getString("Unauthorized"));
        }
        var huntGroupUsers = settingsHuntGroupRepository.getHuntGroupUsers(name, hideDeleted);
        // Administrators keep the full repository result; any other read level keeps only users
        // that pass the permission-level check against the caller's authorised companies, sites
        // and departments.
        if (PermissionTypeEnums.ADMINISTRATOR.getValue() != permissionEntity.getReadF()) {
            final var authorizedCompanies = companyRepository.getUserAuthorizedCompanies(user.getUserId());
            final var authorizedSites = siteRepository.getUserAuthorizedSites(user.getUserId());
            final var authorizedDept = departmentRepository.getUserAuthorizedDepartments(user.getUserId());
            huntGroupUsers = huntGroupUsers.stream().filter(operand -> userRepository.getPermissionLevelToExecuteOverUser(permissionEntity.getReadF(), operand, authorizedCompanies, authorizedSites, authorizedDept)).collect(Collectors.toList());
        }
        for (final var u : huntGroupUsers) {
            final var uMap = new HashMap<String, Object>();
            uMap.put("text", u.getName());
            uMap.put("value", u.getUserId());
            // Users with status 0 are flagged with status false only when deleted users are being
            // shown; with hideDeleted true the key is never added.
            if (!hideDeleted && u.getStatus() == 0) {
                uMap.put("status", false);
            }
            userList.add(uMap);
        }
        return userList;
    }

    /**
     * Builds the hunt-group definition table: one string row per group, a parallel list of ids for
     * the row action, localised headers and per-column visibility.
     */
    @Override
    public ReportResponse getHuntGroups(final HuntGroupRequest huntGroupRequest) {
        final var user = ContextManager.get().getUser();
        final var response = new ReportResponse();
        final var bundle = ResourceBundle.getBundle(MESSAGES, new Locale(user.getLocale()));
        var permissionEntity = permissionsRepository.findReadAndWritePermissionByUserIdAndPageId(user.getUserId(), PAGE_ID);
        // Reading the report needs administrator read permission; any lower level throws.
        if (!permissionEntity.getReadF().equals(PermissionTypeEnums.ADMINISTRATOR.getValue())) {
            throw new AuthorizedException();
        }
        var huntGroupList = settingsHuntGroupRepository.getHuntGroups(huntGroupRequest);
        // The group with id 0 is dropped, so it never appears as a row or in the counts.
        huntGroupList = huntGroupList.stream().filter(huntGroup -> !huntGroup.getId().equals(0L)).collect(Collectors.toList());
        var data = new ArrayList<ArrayList<String>>();
        final var actions = new ArrayList<ActionRouteDetail>();
        final var routeDetail = new ActionRouteDetail();
        var huntGroupIdValues = new ArrayList<Map<String, Long>>();
        for (final var huntGroup : huntGroupList) {
            var entity = new ArrayList<String>();
            entity.add(huntGroup.getName());
            entity.add(huntGroup.getDescription());
            entity.add(huntGroup.getNumber());
            entity.add(pbxRepository.getPbxNameById(huntGroup.getPbxId()).trim());
            // Keeps the create date up to three characters before the first '.', which drops the
            // seconds, e.g. "…12:34:56.789" becomes "…12:34". A date with no '.' gives a negative
            // end index, and substring throws.
            entity.add(huntGroup.getCreateDate().substring(0, huntGroup.getCreateDate().indexOf(".") - 3));
            entity.add(userRepository.getUserNameById(huntGroup.getUserId()));
            entity.add("<a href=\"#\"><i class='fa fa-edit'></i></a>&nbsp;<a href=\"#\"><i class='fa fa-trash'></i></a>");
            data.add(entity);
            // One id map per row, appended in the same loop as the row, so index n of the values
            // list always matches row n of the data.
            final var actionMap = new HashMap<String, Long>();
            actionMap.put("hunt_group", huntGroup.getId());
            huntGroupIdValues.add(actionMap);
        }
        routeDetail.setValues(huntGroupIdValues);
        routeDetail.setAction("show-modal");
        routeDetail.setTarget("hunt-group-modal");
        // The row action opens the hunt-group modal with the row's id. The clickable column comes
        // from the user's report options for this report.
        routeDetail.setColumn(reportOptionsService.getOrderColumn(user, HUNT_GROUP_DEFINITION, 6));
        actions.add(routeDetail);
        var headers = headerUtility.prepareHeaderNamesForNonCallListReports(Constants.Headers.HUNT_GROUP_HEADERS, bundle);
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), HUNT_GROUP_DEFINITION);
        JSONObject columnVisibility;
        try {
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), HUNT_GROUP_DEFINITION);
            // Stored visibility that does not have exactly one entry per header is treated as
            // unusable. Throwing here sends it into the catch, which also covers lookup failures,
            // and the default visibility for that many columns is used instead.
            if (columnVisibility.length() != headers.size()) {
                throw new Exception();
            }
        } catch (Exception e) {
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
        }
        var visibility = new ArrayList<Boolean>();
        for (int i = 0; i < headers.size(); i++) {
            // A header of "-" is always hidden. Other columns read the stored flag under the
            // string key of their index ("0", "1", …).
            if (headers.get(i).equals("-")) {
                visibility.add(false);
            } else {
                visibility.add(Boolean.parseBoolean(columnVisibility.get(i + "").toString()));
            }
        }
        // Without administrator write permission the last column, the edit/delete link cell, is
        // hidden.
        if (!permissionEntity.getWriteF().equals(PermissionTypeEnums.ADMINISTRATOR.getValue())) {
            visibility.set(visibility.size() - 1, false);
        }
        response.setData(data);
        response.setReportTitle(bundle.getString("Hunt_Group_Definitions"));
        response.setHeaders(headers);
        response.setActions(actions);
        // No paging is done here, so filtered and total counts are both the number of rows after
        // the id-0 filter.
        response.setRecordsFiltered((long) huntGroupList.size());
        response.setRecordsTotal((long) huntGroupList.size());
        response.setDraw(0);
        response.setFixedColumnsLeft(1);
        response.setFixedColumnsRight(1);
        response.setReportId(HUNT_GROUP_DEFINITION);
        response.setVisibility(visibility);
        return response;
    }


    /**
     * Returns one group as a form model under "data", with department and site as text/value pairs
     * ready for select inputs.
     */
    @Override
    public Map<String, Object> getHuntGroupById(final Integer id) {
        final var user = ContextManager.get().getUser();
        final var permissionEntity = permissionsRepository.findReadAndWritePermissionByUserIdAndPageId(user.getUserId(), PAGE_ID);
        // The same administrator read check as the report guards the edit form.
        if (!permissionEntity.getReadF().equals(PermissionTypeEnums.ADMINISTRATOR.getValue())) {
            throw new AuthorizedException();
        }
        final var huntGroup = settingsHuntGroupRepository.getHuntGroupById(id);
        final var data = new HashMap<String, Object>();
        final var result = new HashMap<String, Object>();
        data.put("id", huntGroup.getId());
        data.put("number", huntGroup.getNumber());
        data.put("name", huntGroup.getName());
        data.put("description", huntGroup.getDescription());
        data.put("pbx_id", huntGroup.getPbxId());
        data.put("pbx_name", pbxRepository.getPbxNameById(huntGroup.getPbxId()));
        // The department id is narrowed from Long to int for the name lookup, while the untouched
        // Long is returned as the value.
        data.put("department", Stream.of(new AbstractMap.SimpleEntry[]{
                new AbstractMap.SimpleEntry("text", departmentUtilityRepository.getDepartmentName((int) huntGroup.getDepartmentId().longValue())), new AbstractMap.SimpleEntry("value", huntGroup.getDepartmentId())
        }).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
        // The site pair is built the same way as the department pair.
        data.put("site", Stream.of(new AbstractMap.SimpleEntry[]{
                new AbstractMap.SimpleEntry("text", siteUtilityRepository.getSiteNameById((int) huntGroup.getSiteId().longValue())), new AbstractMap.SimpleEntry("value", huntGroup.getSiteId())
        }).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
        result.put("data", data);
        return result;
    }

    /**
     * Creates a group after permission and consistency checks. The creator's id and status 1 are
     * set on the request first, so every later repository call sees them.
     */
    @Override
    public Boolean storeHuntGroup(final HuntGroupRequest request) throws UnprocessableEntityException {
        final var user = ContextManager.get().getUser();
        request.setUserId((long) user.getUserId());
        request.setStatus(1);
        final var bundle = ResourceBundle.getBundle(MESSAGES, new Locale(user.getLocale()));
        final var writePermission = permissionsRepository.findWritePermissionByUserIdAndPageId(user.getUserId(), PAGE_ID);
        // Only administrator write permission may create; anything else throws
        // AuthorizedException.
        if (!writePermission.equals(PermissionTypeEnums.ADMINISTRATOR.getValue())) {
            throw new AuthorizedException();
        }
        // Name, number and PBX are required. Site and department ids are unboxed in the
        // comparisons below, so they must be non-null, with 0 meaning "not set".
        if (!Objects.isNull(request.getName()) && !Objects.isNull(request.getNumber()) && !Objects.isNull(request.getPbxId())) {
            // A non-zero site must belong to the chosen PBX. If it does and a department is also
            // given, the company id is taken from the site and the department is checked against
            // the PBX. A department given without a site is not checked here.
            if (request.getSiteId() != 0 && !pbxRepository.checkSiteValidity(request.getPbxId(), (int) request.getSiteId().longValue())) {
                throw new UnprocessableEntityException(bundle.getString("Site_must_be_valid"));
            } else if (request.getSiteId() != 0 && request.getDepartmentId() != 0) {
                request.setCompanyId(siteUtilityRepository.getCompanyIdOfSite((int) request.getSiteId().longValue()));
                if (!pbxRepository.checkDepartmentValidity(request.getPbxId(), (int) request.getDepartmentId().longValue())) {
                    throw new UnprocessableEntityException(bundle.getString("Department_must_be_valid"));
                }
            }
            // The duplicate check runs after the site/department checks and before the
            // same-company check, so a request failing several rules reports the first one in this
            // order.
            if (settingsHuntGroupRepository.isHuntGroupDuplicate(request)) {
                throw new UnprocessableEntityException(bundle.getString("Hunt_group_number_pbx_unique"));
            }
            if (request.getSiteId() != 0 && request.getDepartmentId() != 0 && !settingsHuntGroupRepository.belongToTheSameCompany(request)) {
                throw new UnprocessableEntityException(bundle.getString("site_department_dont_belong_in_the_same_company"));
            }
            // Looks up any existing extension with this number on the PBX. A null user id is
            // replaced with -1, which updateUserExtension treats as "no extension exists yet".
            final var userExtension = userExtensionRepository.getUserExtensionBySitePbxId(request.getPbxId(), request.getNumber());
            if (Objects.isNull(userExtension.getUserId())) {
                userExtension.setUserId(-1);
            }
            // User and extension changes happen before the group row is stored. If storing the
            // group then fails, those changes are not undone here.
            updateUserExtension(request, bundle, userExtension);
            return settingsHuntGroupRepository.storeHuntGroup(request) > 0;
        } else {
            throw new UnprocessableEntityException(bundle.getString("Name_pbx_can_not_be_null"));
        }
    }

    /**
     * Updates a group after administrator write permission and the same name/number/PBX null check
     * as creation. Unlike creation, it runs no site, department, duplicate or extension checks.
     */
    @Override
    public Boolean updateHuntGroup(final HuntGroupRequest huntGroupRequest) throws UnprocessableEntityException {
        final var user = ContextManager.get().getUser();
        final var bundle = ResourceBundle.getBundle(MESSAGES, new Locale(user.getLocale()));
        final var writePermission = permissionsRepository.findWritePermissionByUserIdAndPageId(user.getUserId(), PAGE_ID);
        if (!writePermission.equals(PermissionTypeEnums.ADMINISTRATOR.getValue())) {
            throw new AuthorizedException();
        } else if (!Objects.isNull(huntGroupRequest.getName()) && !Objects.isNull(huntGroupRequest.getNumber()) && !Objects.isNull(huntGroupRequest.getPbxId())) {
            return settingsHuntGroupRepository.updateHuntGroup(huntGroupRequest) > 0;
        } else {
            throw new UnprocessableEntityException(bundle.getString("Name_pbx_can_not_be_null"));
        }
    }

    /**
     * Deletes by id. A caller without administrator write permission gets an
     * UnprocessableEntityException carrying the localised "Unauthorized" text, not an
     * AuthorizedException.
     */
    @Override
    public Boolean deleteHuntGroup(Integer id) throws UnprocessableEntityException {
        final var user = ContextManager.get().getUser();
        final var bundle = ResourceBundle.getBundle(MESSAGES, new Locale(user.getLocale()));
        final var writePermission = permissionsRepository.findWritePermissionByUserIdAndPageId(user.getUserId(), PAGE_ID);
        if (!writePermission.equals(PermissionTypeEnums.ADMINISTRATOR.getValue())) {
            throw new UnprocessableEntityException(bundle.getString("Unauthorized"));
        }
        // The result is true only when the repository reports at least one affected row; this also
        // holds for store and update.
        return settingsHuntGroupRepository.deleteHuntGroup(id) > 0;
    }

    /**
     * Makes sure the group's number has a backing user and extension. With the -1 sentinel, a new
     * user is created and a new extension is attached to it.
     */
    private void updateUserExtension(HuntGroupRequest request, ResourceBundle bundle, UserExtension userExtension) throws UnprocessableEntityException {
        if (!userExtension.getUserId().equals(-1)) {
            // An existing extension of any type other than 0 belongs to someone else. The error
            // appends the holder's name in parentheses, e.g. "… (Jane)".
            if (!userExtension.getType().equals((short) 0)) {
                throw new UnprocessableEntityException(bundle.getString("Number_already_in_use").concat(" (").concat(userRepository.getUserNameById(userExtension.getUserId())).concat(")"));
            }
            // When the repository's PBX/number check passes, a new user is created and the
            // extension is re-pointed to it (flag false). Otherwise the extension's current user
            // is updated in place, the extension is updated with id 0 and flag true, and call
            // tables are updated for that same user id.
            if (userExtensionRepository.checkExtensionByPbxSite(request.getPbxId(), request.getNumber())) {
                final var id = settingsHuntGroupRepository.createUserByHuntGroup(request);
                userExtensionRepository.updateExtensionByHuntGroup(request, id, false);
            } else {
                settingsHuntGroupRepository.updateUserByHuntGroup(request, (long) userExtension.getUserId());
                userExtensionRepository.updateExtensionByHuntGroup(request, 0, true);
                settingsHuntGroupRepository.updateCallTables(request, (long) userExtension.getUserId());
            }
        } else {
            final var id = settingsHuntGroupRepository.createUserByHuntGroup(request);
            userExtensionRepository.createExtensionByHuntGroup(request, id);
        }
    }

    /**
     * Spring injects all collaborators through this single constructor.
     */
    public SettingsHuntGroupService(final HeaderUtility headerUtility,
                                    final IPbxRepository pbxRepository,
                                    final IUserRepository userRepository,
                                    final ISettingsSiteRepository siteRepository,
                                    final IPermissionsRepository permissionsRepository,
                                    final IReportOptionsService reportOptionsService,
                                    final ISiteUtilityRepository siteUtilityRepository,
                                    final ISettingsCompanyRepository companyRepository,
                                    final IUserExtensionRepository userExtensionRepository,
                                    final ISettingsDepartmentRepository departmentRepository,
                                    final IDepartmentUtilityRepository departmentUtilityRepository,
                                    final ISettingsHuntGroupRepository settingsHuntGroupRepository) {
        this.headerUtility = headerUtility;
        this.pbxRepository = pbxRepository;
        this.userRepository = userRepository;
        this.siteRepository = siteRepository;
        this.permissionsRepository = permissionsRepository;
        this.reportOptionsService = reportOptionsService;
        this.siteUtilityRepository = siteUtilityRepository;
        this.companyRepository = companyRepository;
        this.userExtensionRepository = userExtensionRepository;
        this.departmentRepository = departmentRepository;
        this.departmentUtilityRepository = departmentUtilityRepository;
        this.settingsHuntGroupRepository = settingsHuntGroupRepository;
    }
}
