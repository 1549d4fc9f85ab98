/*
 * Narrows the company, site, department and user id lists on report, settings and device requests
 * to what the current user's permission on a page allows. Each public overload looks up the
 * Permission for the user and page. It returns early for DEPEND_ME subscribers or administrators,
 * and otherwise calls filterOrganizationListsAccordingToPermission. It then copies the four lists
 * from the returned map back onto the request, using the keys company, site, department and user.
 * That central method first expands negative favourite-filter ids. Then, per permission level, it
 * either intersects each list with the user's authorised ids or passes it through. Requests are
 * changed in place; only the map-returning helpers hand a result back.
 */
package com.evberex.communicationsuite.services.filters;

import com.evberex.communicationsuite.enums.NestedFilterTypeEnums;
import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.enums.SubscriberEnums;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.models.entities.filters.NestedFavFilterEntity;
import com.evberex.communicationsuite.models.options.settings.OrganizationFilterRequest;
import com.evberex.communicationsuite.models.reports.requests.BaseReportRequest;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.requests.PbxReportRequest;
import com.evberex.communicationsuite.models.reports.requests.PersonnelListReportRequest;
import com.evberex.communicationsuite.models.settings.OrganizationGsm;
import com.evberex.communicationsuite.models.settings.requests.MobileStatusRequest;
import com.evberex.communicationsuite.models.settings.requests.OrganizationExtensionRequest;
import com.evberex.communicationsuite.models.settings.responses.permissions.Permission;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.interfaces.filters.INestedFRFilterService;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.services.interfaces.settings.organization.ISettingsCompanyService;
import com.evberex.communicationsuite.services.interfaces.settings.organization.ISettingsDepartmentService;
import com.evberex.communicationsuite.services.interfaces.settings.organization.ISettingsSiteService;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * The four collaborators must be set through a constructor or the builder before any method runs.
 * Every method uses permissionsService, and the filtering path also calls the three settings
 * services.
 */
@Component
public abstract class OrgPermissionGrantorService implements INestedFRFilterService {

    /**
     * Supplies the per-page Permission whose read or write value selects the filtering level.
     */
    private IPermissionsService permissionsService;
    /**
     * Sources of the ids the user is authorised for, which are intersected with the requested ids
     * at the levels that restrict them.
     */
    private ISettingsSiteService siteService;
    private ISettingsCompanyService companyService;
    private ISettingsDepartmentService departmentService;

    /**
     * Returns the same map as filterOrganizationListsAccordingToPermission with read access, for
     * callers that need the narrowed lists without a request object.
     */
    public Map<String, List<Integer>> getUserOrgPermissionByPagId(User user, String pageId, List<Integer> requestCompanies, List<Integer> requestSites,
                                                                  List<Integer> requestDepartments, List<Integer> requestUsers) {
        return filterOrganizationListsAccordingToPermission(user, pageId, requestCompanies, requestSites, requestDepartments, requestUsers, true);
    }

    /**
     * Narrows a generic report request. An administrator by read permission keeps the requested
     * ids, with only favourite ids expanded. Every other level gets the lists computed by
     * filterOrganizationListsAccordingToPermission, which may be empty, restricted to authorised
     * ids, passed through, or the -2 marker.
     */
    public void organizationFilterByPermission(User user, BaseReportRequest reportRequest, String pageId) {

        // A DEPEND_ME subscriber value skips all filtering, including the null-user check below,
        // so the request goes on with the ids it arrived with.
        if (!Objects.isNull(reportRequest.getSubscribers()) && reportRequest.getSubscribers().equals(SubscriberEnums.DEPEND_ME.getValue())) {
            return;
        }
        if(Objects.isNull(user))
            throw new AuthorizedException("Unauthorized");

        // The bundle is loaded only to localise the error message. getString throws
        // MissingResourceException if the key is absent from the bundle.
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // The permission is looked up here and again inside
        // filterOrganizationListsAccordingToPermission, so the administrator decision and the
        // level used for filtering come from two separate lookups.
        Permission userPermission = permissionsService.userPermissionByUserIdAndPageId(user.getUserId(), pageId);

        if (Objects.isNull(userPermission)) {
            throw new AuthorizedException(resourceBundle.getString("Unauthorized"));
        }
        // Only the read value is compared; this overload never consults write permission.
        if (PermissionTypeEnums.ADMINISTRATOR.getValue() == userPermission.getRead()) {
            reportRequest.setCompanies(resolveFavOrgFilters(user, reportRequest.getCompanies(),
                    NestedFilterTypeEnums.ORG_COMPANY.getValue()));
            reportRequest.setSites(resolveFavOrgFilters(user, reportRequest.getSites(), NestedFilterTypeEnums.ORG_SITE.getValue()));
            reportRequest.setDepartments(resolveFavOrgFilters(user, reportRequest.getDepartments(),
                    NestedFilterTypeEnums.ORG_DEPARTMENT.getValue()));
            reportRequest.setUsers(resolveFavOrgFilters(user, reportRequest.getUsers(), NestedFilterTypeEnums.ORG_USER.getValue()));
            return;
        }

        Map<String, List<Integer>> organizationFilters = filterOrganizationListsAccordingToPermission(user,
                pageId, reportRequest.getCompanies(), reportRequest.getSites(), reportRequest.getDepartments(),
                reportRequest.getUsers(), true);

        // These keys must match the ones filterOrganizationListsAccordingToPermission puts. An
        // unknown key would yield null and clear the request's list.
        reportRequest.setCompanies(organizationFilters.get("company"));
        reportRequest.setSites(organizationFilters.get("site"));
        reportRequest.setDepartments(organizationFilters.get("department"));
        reportRequest.setUsers(organizationFilters.get("user"));

    }

    /**
     * Call-list variant. It behaves like the generic overload, except that internal dashboard
     * pages receive the narrowed lists in the starter or end fields chosen by direction.
     */
    public void organizationFilterByPermission(User user, CallListReportRequest reportRequest, String pageId) {

        if (!Objects.isNull(reportRequest.getSubscribers()) && reportRequest.getSubscribers().equals(SubscriberEnums.DEPEND_ME.getValue())) {
            return;
        }
        if(Objects.isNull(user))
            throw new AuthorizedException("Unauthorized");

        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Permission userPermission = permissionsService.userPermissionByUserIdAndPageId(user.getUserId(), pageId);

        if (Objects.isNull(userPermission)) {
            throw new AuthorizedException(resourceBundle.getString("Unauthorized"));
        }
        if (PermissionTypeEnums.ADMINISTRATOR.getValue() == userPermission.getRead()) {
            reportRequest.setCompanies(resolveFavOrgFilters(user, reportRequest.getCompanies(),
                    NestedFilterTypeEnums.ORG_COMPANY.getValue()));
            reportRequest.setSites(resolveFavOrgFilters(user, reportRequest.getSites(), NestedFilterTypeEnums.ORG_SITE.getValue()));
            reportRequest.setDepartments(resolveFavOrgFilters(user, reportRequest.getDepartments(),
                    NestedFilterTypeEnums.ORG_DEPARTMENT.getValue()));
            reportRequest.setUsers(resolveFavOrgFilters(user, reportRequest.getUsers(), NestedFilterTypeEnums.ORG_USER.getValue()));
            return;
        }
        Map<String, List<Integer>> organizationFilters = filterOrganizationListsAccordingToPermission(user,
                pageId, reportRequest.getCompanies(), reportRequest.getSites(), reportRequest.getDepartments(),
                reportRequest.getUsers(), true);

        // For page ids containing dashboard.internal, direction 0 targets the starter fields, and
        // any other value, including null, targets the end fields. The plain company, site,
        // department and user setters are not called on this path.
        if (pageId.contains("dashboard.internal")) {
            if (Objects.nonNull(reportRequest.getDirection()) && reportRequest.getDirection().equals(0)) {
                reportRequest.setCompaniesStarter(organizationFilters.get("company"));
                reportRequest.setSitesStarter(organizationFilters.get("site"));
                reportRequest.setDepartmentsStarter(organizationFilters.get("department"));
                reportRequest.setUsersStarter(organizationFilters.get("user"));
            }else {
                reportRequest.setCompaniesEnd(organizationFilters.get("company"));
                reportRequest.setSitesEnd(organizationFilters.get("site"));
                reportRequest.setDepartmentsEnd(organizationFilters.get("department"));
                reportRequest.setUsersEnd(organizationFilters.get("user"));
            }
        } else {
            reportRequest.setCompanies(organizationFilters.get("company"));
            reportRequest.setSites(organizationFilters.get("site"));
            reportRequest.setDepartments(organizationFilters.get("department"));
            reportRequest.setUsers(organizationFilters.get("user"));
        }

    }

    /**
     * Takes the user from ContextManager instead of a parameter. permissionRead chooses whether
     * the read or the write value drives both the administrator check and the filtering level.
     */
    public void organizationFilterByPermission(CallListReportRequest reportRequest, String pageId, boolean permissionRead) {

        if (!Objects.isNull(reportRequest.getSubscribers()) && reportRequest.getSubscribers().equals(SubscriberEnums.DEPEND_ME.getValue())) {
            return;
        }
        User user = ContextManager.get().getUser();
        if(Objects.isNull(user))
            throw new AuthorizedException("Unauthorized");

        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Permission userPermission = permissionsService.userPermissionByUserIdAndPageId(user.getUserId(), pageId);

        if (Objects.isNull(userPermission)) {
            throw new AuthorizedException(resourceBundle.getString("Unauthorized"));
        }
        // Example: with permissionRead false, a read value of ADMINISTRATOR but a write value of
        // SITE takes the filtering path below, not the administrator shortcut.
        int permissionValue = permissionRead ? userPermission.getRead() : userPermission.getWrite();
        if (PermissionTypeEnums.ADMINISTRATOR.getValue() == permissionValue) {
            reportRequest.setCompanies(resolveFavOrgFilters(user, reportRequest.getCompanies(),
                    NestedFilterTypeEnums.ORG_COMPANY.getValue()));
            reportRequest.setSites(resolveFavOrgFilters(user, reportRequest.getSites(), NestedFilterTypeEnums.ORG_SITE.getValue()));
            reportRequest.setDepartments(resolveFavOrgFilters(user, reportRequest.getDepartments(),
                    NestedFilterTypeEnums.ORG_DEPARTMENT.getValue()));
            reportRequest.setUsers(resolveFavOrgFilters(user, reportRequest.getUsers(), NestedFilterTypeEnums.ORG_USER.getValue()));
            return;
        }
        Map<String, List<Integer>> organizationFilters = filterOrganizationListsAccordingToPermission(user,
                pageId, reportRequest.getCompanies(), reportRequest.getSites(), reportRequest.getDepartments(),
                reportRequest.getUsers(), permissionRead);

        reportRequest.setCompanies(organizationFilters.get("company"));
        reportRequest.setSites(organizationFilters.get("site"));
        reportRequest.setDepartments(organizationFilters.get("department"));
        reportRequest.setUsers(organizationFilters.get("user"));

    }

    /**
     * PBX report variant; same flow as the generic report overload, using read permission only.
     */
    public void organizationFilterByPermission(User user, PbxReportRequest reportRequest, String pageId) {

        if (!Objects.isNull(reportRequest.getSubscribers()) && reportRequest.getSubscribers().equals(SubscriberEnums.DEPEND_ME.getValue())) {
            return;
        }
        if(Objects.isNull(user))
            throw new AuthorizedException("Unauthorized");

        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Permission userPermission = permissionsService.userPermissionByUserIdAndPageId(user.getUserId(), pageId);

        if (Objects.isNull(userPermission)) {
            throw new AuthorizedException(resourceBundle.getString("Unauthorized"));
        }
        if (PermissionTypeEnums.ADMINISTRATOR.getValue() == userPermission.getRead()) {
            reportRequest.setCompanies(resolveFavOrgFilters(user, reportRequest.getCompanies(),
                    NestedFilterTypeEnums.ORG_COMPANY.getValue()));
            reportRequest.setSites(resolveFavOrgFilters(user, reportRequest.getSites(), NestedFilterTypeEnums.ORG_SITE.getValue()));
            reportRequest.setDepartments(resolveFavOrgFilters(user, reportRequest.getDepartments(),
                    NestedFilterTypeEnums.ORG_DEPARTMENT.getValue()));
            reportRequest.setUsers(resolveFavOrgFilters(user, reportRequest.getUsers(), NestedFilterTypeEnums.ORG_USER.getValue()));
            return;
        }
        Map<String, List<Integer>> organizationFilters = filterOrganizationListsAccordingToPermission(user,
                pageId, reportRequest.getCompanies(), reportRequest.getSites(), reportRequest.getDepartments(),
                reportRequest.getUsers(), true);

        reportRequest.setCompanies(organizationFilters.get("company"));
        reportRequest.setSites(organizationFilters.get("site"));
        reportRequest.setDepartments(organizationFilters.get("department"));
        reportRequest.setUsers(organizationFilters.get("user"));

    }

    /**
     * Mobile status variant; same flow as the generic report overload, using read permission only.
     */
    public void organizationFilterByPermission(User user, MobileStatusRequest reportRequest, String pageId) {

        if (!Objects.isNull(reportRequest.getSubscribers()) && reportRequest.getSubscribers().equals(SubscriberEnums.DEPEND_ME.getValue())) {
            return;
        }
        if(Objects.isNull(user))
            throw new AuthorizedException("Unauthorized");
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Permission userPermission = permissionsService.userPermissionByUserIdAndPageId(user.getUserId(), pageId);

        if (Objects.isNull(userPermission)){
            throw new AuthorizedException(resourceBundle.getString("Unauthorized"));}
        if (PermissionTypeEnums.ADMINISTRATOR.getValue() == userPermission.getRead()) {
            reportRequest.setCompanies(resolveFavOrgFilters(user, reportRequest.getCompanies(),
                    NestedFilterTypeEnums.ORG_COMPANY.getValue()));
            reportRequest.setSites(resolveFavOrgFilters(user, reportRequest.getSites(), NestedFilterTypeEnums.ORG_SITE.getValue()));
            reportRequest.setDepartments(resolveFavOrgFilters(user, reportRequest.getDepartments(),
                    NestedFilterTypeEnums.ORG_DEPARTMENT.getValue()));
            reportRequest.setUsers(resolveFavOrgFilters(user, reportRequest.getUsers(), NestedFilterTypeEnums.ORG_USER.getValue()));
            return;
        }
        Map<String, List<Integer>> organizationFilters = filterOrganizationListsAccordingToPermission(user, pageId,
                reportRequest.getCompanies(), reportRequest.getSites(), reportRequest.getDepartments(), reportRequest.getUsers(),
                true);

        reportRequest.setCompanies(organizationFilters.get("company"));
        reportRequest.setSites(organizationFilters.get("site"));
        reportRequest.setDepartments(organizationFilters.get("department"));
        reportRequest.setUsers(organizationFilters.get("user"));

    }

    /**
     * Personnel list variant. Unlike the other report overloads it has no DEPEND_ME shortcut, so
     * every request is either filtered or has its favourites expanded.
     */
    public void organizationFilterByPermission(User user, PersonnelListReportRequest reportRequest, String pageId) {
        if(Objects.isNull(user))
            throw new AuthorizedException("Unauthorized");
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Permission userPermission = permissionsService.userPermissionByUserIdAndPageId(user.getUserId(), pageId);

        if (Objects.isNull(userPermission)){
            throw new AuthorizedException(resourceBundle.getString("Unauthorized"));
            }
        if (PermissionTypeEnums.ADMINISTRATOR.getValue() == userPermission.getRead()) {
            reportRequest.setCompanies(resolveFavOrgFilters(user, reportRequest.getCompanies(),
                    NestedFilterTypeEnums.ORG_COMPANY.getValue()));
            reportRequest.setSites(resolveFavOrgFilters(user, reportRequest.getSites(), NestedFilterTypeEnums.ORG_SITE.getValue()));
            reportRequest.setDepartments(resolveFavOrgFilters(user, reportRequest.getDepartments(),
                    NestedFilterTypeEnums.ORG_DEPARTMENT.getValue()));
            reportRequest.setUsers(resolveFavOrgFilters(user, reportRequest.getUsers(), NestedFilterTypeEnums.ORG_USER.getValue()));
            return;
        }

        Map<String, List<Integer>> organizationFilters = filterOrganizationListsAccordingToPermission(user,
                pageId, reportRequest.getCompanies(), reportRequest.getSites(), reportRequest.getDepartments(),
                reportRequest.getUsers(), true);

        reportRequest.setCompanies(organizationFilters.get("company"));
        reportRequest.setSites(organizationFilters.get("site"));
        reportRequest.setDepartments(organizationFilters.get("department"));
        reportRequest.setUsers(organizationFilters.get("user"));
    }

    /**
     * Settings variant that uses the context user and a read-or-write choice. Administrators
     * return at once, so any negative favourite ids in the request are left unexpanded. Other
     * levels get the narrowed lists.
     */
    public void organizationFilterByPermission(OrganizationFilterRequest request, String pageId, boolean isRead) {

        User user = ContextManager.get().getUser();
        Permission userPermission = permissionsService.userPermissionByUserIdAndPageId(user.getUserId(), pageId);
        // The message is a fixed string and is not looked up in the locale bundle.
        if (Objects.isNull(userPermission)) throw new AuthorizedException("Unauthorized");
        int permissionId = isRead ? userPermission.getRead() : userPermission.getWrite();

        // admin check
        if (PermissionTypeEnums.ADMINISTRATOR.getValue() == permissionId) {
            return;
        }

        Map<String, List<Integer>> organizationFilters = filterOrganizationListsAccordingToPermission(user,
                pageId,
                request.getCompanyIds(),
                request.getSiteIds(),
                request.getDepartmentIds(),
                request.getUserIds(), isRead);

        request.setCompanyIds(organizationFilters.get("company"));
        request.setSiteIds(organizationFilters.get("site"));
        request.setDepartmentIds(organizationFilters.get("department"));
        request.setUserIds(organizationFilters.get("user"));

    }

    /**
     * Same as the OrganizationFilterRequest overload above, with two differences. It honours
     * DEPEND_ME, and it reports a missing permission as a BadRequestException carrying the
     * localised Invalid_pageID message instead of an authorisation error.
     */
    public void organizationFilterByPermissionFilter(OrganizationFilterRequest request, String pageId, boolean isRead) throws BadRequestException {

        if((!Objects.isNull(request.getSubscribers()) && request.getSubscribers().equals(SubscriberEnums.DEPEND_ME.getValue()))){
            return;   // We should only continue if subscribers is null, or subscribers does not equal to "DEPEND_ME"
        }

        User user = ContextManager.get().getUser();
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Permission userPermission = permissionsService.userPermissionByUserIdAndPageId(user.getUserId(), pageId);

        if(userPermission == null)
            throw new BadRequestException(resourceBundle.getString("Invalid_pageID"));

        int permissionId = isRead ? userPermission.getRead() : userPermission.getWrite();

        // admin check
        if (PermissionTypeEnums.ADMINISTRATOR.getValue() == permissionId) {
            return;
        }

        Map<String, List<Integer>> organizationFilters = filterOrganizationListsAccordingToPermission(user,
                pageId, request.getCompanyIds(), request.getSiteIds(),
                request.getDepartmentIds(), request.getUserIds(), isRead);

        request.setCompanyIds(organizationFilters.get("company"));
        request.setSiteIds(organizationFilters.get("site"));
        request.setDepartmentIds(organizationFilters.get("department"));
        request.setUserIds(organizationFilters.get("user"));

    }

    /**
     * isWriteMethod selects the write value for the administrator check and is negated into isRead
     * for filtering, so both steps use the same permission value. Because the parameter is a
     * Boolean, a null argument fails on unboxing.
     */
    public void organizationFilterByPermission(OrganizationExtensionRequest request, String pageId, Boolean isWriteMethod) {

        User user = ContextManager.get().getUser();
        Permission userPermission = permissionsService.userPermissionByUserIdAndPageId(user.getUserId(), pageId);
        if (Objects.isNull(userPermission)) throw new AuthorizedException("Unauthorized");
        int permissionId = isWriteMethod ? userPermission.getWrite() : userPermission.getRead();

        // admin check
        if (PermissionTypeEnums.ADMINISTRATOR.getValue() == permissionId)
            return;

        Map<String, List<Integer>> organizationFilters = filterOrganizationListsAccordingToPermission(user,
                pageId,
                request.getCompanyId(),
                request.getSiteId(),
                request.getDepartmentId(),
                request.getUserId(), !isWriteMethod);

        request.setCompanyId(organizationFilters.get("company"));
        request.setSiteId(organizationFilters.get("site"));
        request.setDepartmentId(organizationFilters.get("department"));
        request.setUserId(organizationFilters.get("user"));

    }

    /**
     * Same flow as the OrganizationExtensionRequest overload, applied to the plural id lists of an
     * OrganizationGsm.
     */
    public void organizationFilterByPermission(OrganizationGsm request, String pageId, Boolean isWriteMethod) {

        User user = ContextManager.get().getUser();
        Permission userPermission = permissionsService.userPermissionByUserIdAndPageId(user.getUserId(), pageId);
        if (Objects.isNull(userPermission)) throw new AuthorizedException("Unauthorized");
        int permissionId = isWriteMethod ? userPermission.getWrite() : userPermission.getRead();

        // admin check
        if (PermissionTypeEnums.ADMINISTRATOR.getValue() == permissionId)
            return;

        Map<String, List<Integer>> organizationFilters = filterOrganizationListsAccordingToPermission(user,
                pageId,
                request.getCompanyIds(),
                request.getSiteIds(),
                request.getDepartmentIds(),
                request.getUserIds(), !isWriteMethod);

        request.setCompanyIds(organizationFilters.get("company"));
        request.setSiteIds(organizationFilters.get("site"));
        request.setDepartmentIds(organizationFilters.get("department"));
        request.setUserIds(organizationFilters.get("user"));

    }

    /**
     * Parses the argument as JSON object text; the argument is the text itself, and malformed text
     * throws JSONException.
     */
    protected JSONObject getValue(String key) throws JSONException {
        return new JSONObject(key);
    }

    /**
     * Turns a request path into a dotted page id. For example, /api/reports/calls becomes
     * reports/calls after the prefix strip and then reports.calls. Only one /api/ prefix and one
     * leading slash are removed; any other slashes become dots.
     */
    public String getPageId(String pageId) {
        if (pageId.startsWith("/api/")) {
            pageId = pageId.substring(5);
        }
        if (pageId.startsWith("/")) {
            pageId = pageId.substring(1);
        }
        return pageId.replace("/", ".");
    }

    /**
     * Passes four empty lists. At restricting levels the results therefore fall back to the user's
     * full authorised sets, and at USER level to the user's own id.
     */
    public Map<String, List<Integer>> filterOrganizationUserHistory(User user, String pageId) {
        return filterOrganizationListsAccordingToPermission(user,
                pageId,
                new ArrayList<>(),
                new ArrayList<>(),
                new ArrayList<>(),
                new ArrayList<>(), true);

    }

    /**
     * Central narrowing step. After expanding favourite ids, it treats each list in one of two
     * modes depending on the level. Restricting mode intersects the requested ids with the user's
     * authorised ids, or uses all authorised ids when none were requested. Pass-through mode
     * returns the requested list unchanged. A permission value matching none of the branches
     * leaves all four lists empty.
     */
    public Map<String, List<Integer>> filterOrganizationListsAccordingToPermission(User user, String pageId,
                                                                                   List<Integer> requestCompanies, List<Integer> requestSites,
                                                                                   List<Integer> requestDepartments, List<Integer> requestUsers, boolean isRead) {
        Map<String, List<Integer>> organizationFilters = new HashMap<>();

        List<Integer> userList = new ArrayList<>();
        List<Integer> companyList = new ArrayList<>();
        List<Integer> siteList = new ArrayList<>();
        List<Integer> departmentList = new ArrayList<>();

        // A missing permission leaves permissionId at its starting value instead of throwing, so
        // the result then depends on which branch, if any, that value matches.
        Permission userPermission = permissionsService.userPermissionByUserIdAndPageId(user.getUserId(), pageId);
        int permissionId = 0;

        if (Objects.nonNull(userPermission)) {
            permissionId = isRead ? userPermission.getRead() : userPermission.getWrite();
        }

        // All three authorised lists are fetched on every call, even for levels that never read
        // them.
        List<Integer> userSiteList = siteService.getUserAuthorizedSites(user);
        List<Integer> userCompanyList = companyService.getUserAuthorizedCompanies(user);
        List<Integer> userDepartmentList = departmentService.getUserAuthorizedDepartments(user);

        // Expansion must come before the branches, so that intersections and the self check see
        // real ids rather than negative favourite references.
        requestCompanies = resolveFavOrgFilters(user, requestCompanies, NestedFilterTypeEnums.ORG_COMPANY.getValue());
        requestSites = resolveFavOrgFilters(user, requestSites, NestedFilterTypeEnums.ORG_SITE.getValue());
        requestDepartments = resolveFavOrgFilters(user, requestDepartments, NestedFilterTypeEnums.ORG_DEPARTMENT.getValue());
        requestUsers = resolveFavOrgFilters(user, requestUsers, NestedFilterTypeEnums.ORG_USER.getValue());

        if (PermissionTypeEnums.USER.getValue() == permissionId) {
            // USER level: only the user list is set, limited to the caller's own id; company, site
            // and department stay empty.
            userList = solveUserAuth(requestUsers, user, true);
        } else if (PermissionTypeEnums.DEPARTMENT.getValue() == permissionId) {
            // DEPARTMENT level: departments and companies are intersected with the authorised
            // lists, while sites and users pass through as requested.
            userList = solveUserAuth(requestUsers, user, false);
            departmentList = solveOrganizationAuth(requestDepartments, userDepartmentList, true);
            siteList = solveOrganizationAuth(requestSites, userSiteList, false);
            companyList = solveOrganizationAuth(requestCompanies, userCompanyList, true);
        } else if (PermissionTypeEnums.SITE.getValue() == permissionId) {
            // SITE level: sites and companies are intersected, while departments and users pass
            // through.
            userList = solveUserAuth(requestUsers, user, false);
            departmentList = solveOrganizationAuth(requestDepartments, userDepartmentList, false);
            siteList = solveOrganizationAuth(requestSites, userSiteList, true);
            companyList = solveOrganizationAuth(requestCompanies, userCompanyList, true);
        } else if (PermissionTypeEnums.UNIT.getValue() == permissionId) {
            // UNIT level: departments, sites and companies are all intersected; only users pass
            // through.
            userList = solveUserAuth(requestUsers, user, false);
            departmentList = solveOrganizationAuth(requestDepartments, userDepartmentList, true);
            siteList = solveOrganizationAuth(requestSites, userSiteList, true);
            companyList = solveOrganizationAuth(requestCompanies, userCompanyList, true);
        } else if (PermissionTypeEnums.COMPANY.getValue() == permissionId) {
            // COMPANY level: only companies are intersected; the other three lists pass through.
            userList = solveUserAuth(requestUsers, user, false);
            departmentList = solveOrganizationAuth(requestDepartments, userDepartmentList, false);
            siteList = solveOrganizationAuth(requestSites, userSiteList, false);
            companyList = solveOrganizationAuth(requestCompanies, userCompanyList, true);
        }else if (PermissionTypeEnums.UNAUTHORIZED.getValue()== permissionId){
            // -2 marks a filter that matches nothing the user may see
            userList= Collections.singletonList(-2);
            siteList= Collections.singletonList(-2);
            companyList= Collections.singletonList(-2);
            departmentList= Collections.singletonList(-2);
        }

        // All four keys are always present, though a value is null when a pass-through list was
        // null in the request.
        organizationFilters.put("company", companyList);
        organizationFilters.put("site", siteList);
        organizationFilters.put("department", departmentList);
        organizationFilters.put("user", userList);

        return organizationFilters;
    }



    /**
     * Negative ids in requestIds name favourite filters by their absolute value. Example with
     * filterType ORG_SITE and [-3, 7]: -3 is set aside and 7 stays. If favourite 3 holds sites
     * [11, 12], the result is [11, 12, 7]. Null or empty input is returned as is. Otherwise the
     * result is a new list with favourite ids first and no de-duplication.
     */
    public List<Integer> resolveFavOrgFilters(User user, List<Integer> requestIds, Integer filterType) {

        if(!CollectionUtils.isEmpty(requestIds)) {

            // negative ids refer to favourite filters and are replaced by the ids they hold
            List<Integer> favouriteReportIds = requestIds.stream().filter(uId -> uId < 0).collect(Collectors.toList());

            // Removes in place from the list passed in, so the caller's list loses its negative
            // ids; an unmodifiable list may throw UnsupportedOperationException here.
            requestIds.removeIf(uId -> uId < 0);

            List<Integer> resolvedIdsFromFavFilters = addFavouriteReportFilters(user, favouriteReportIds, filterType);

            List<Integer> nonFavIds = !CollectionUtils.isEmpty(requestIds) ? requestIds : new ArrayList<>();

            // Building a fresh ArrayList keeps the favourite ids out of the caller's list.
            requestIds = new ArrayList<>(resolvedIdsFromFavFilters);
            requestIds.addAll(nonFavIds);
        }

        return requestIds;

    }

    /**
     * Looks up each favourite by its absolute id and collects the ids of the one kind that
     * filterType names. Favourites that are not found, or that hold no ids of that kind, add
     * nothing. Ids from several favourites are appended in request order.
     */
    private List<Integer> addFavouriteReportFilters(User user, List<Integer> favouriteReportIds,
                                                    Integer filterType) {

        List<Integer> requestIds = new ArrayList<>();

        if (!CollectionUtils.isEmpty(favouriteReportIds)) {
            for (Integer id : favouriteReportIds) {
                NestedFavFilterEntity nestedFavFilterEntity = filterReportByFavParam(user, Math.abs(id), filterType);
                if (Objects.nonNull(nestedFavFilterEntity)) {

                    // Only one branch applies per favourite; a filterType matching none of the
                    // four kinds adds nothing.
                    if (filterType == NestedFilterTypeEnums.ORG_COMPANY.getValue()
                            && !CollectionUtils.isEmpty(nestedFavFilterEntity.getCompanyId())) {
                        requestIds.addAll(nestedFavFilterEntity.getCompanyId());
                    } else if (filterType == NestedFilterTypeEnums.ORG_SITE.getValue()
                            && !CollectionUtils.isEmpty(nestedFavFilterEntity.getSiteId())) {
                        requestIds.addAll(nestedFavFilterEntity.getSiteId());
                    } else if (filterType == NestedFilterTypeEnums.ORG_DEPARTMENT.getValue()
                            && !CollectionUtils.isEmpty(nestedFavFilterEntity.getDepartmentId())) {
                        requestIds.addAll(nestedFavFilterEntity.getDepartmentId());
                    } else if (filterType == NestedFilterTypeEnums.ORG_USER.getValue()
                            && !CollectionUtils.isEmpty(nestedFavFilterEntity.getUserId())) {
                        requestIds.addAll(nestedFavFilterEntity.getUserId());
                    }

                }
            }
        }
        return requestIds;
    }

    /**
     * With isDefault the list is limited to the caller: null or empty gives [own id], and a list
     * containing the own id also gives [own id]. Any other list gives the -2 marker; for example,
     * [5, 8] for user 3 gives [-2]. Without isDefault the requested list, possibly null, is
     * returned unchanged.
     */
    private List<Integer> solveUserAuth(List<Integer> requestUsers, User user, boolean isDefault) {
        List<Integer> userList;
        if (CollectionUtils.isEmpty(requestUsers) && isDefault) {
            userList = Collections.singletonList(user.getUserId());
        } else if (isDefault) {
            if (requestUsers.contains(user.getUserId())) {
                userList = Collections.singletonList(user.getUserId());
            } else {
                // The marker is used instead of an empty list, because an empty list passed
                // through again would default to the caller's own id.
                userList = Collections.singletonList(-2);
            }
        } else {
            userList = requestUsers;
        }
        return userList;
    }

    /**
     * With isDefault the request is intersected with userAuthList. Request [4, 9] with authorised
     * [4, 5] gives [4], request [9] gives the -2 marker, and a null or empty request returns
     * userAuthList itself. Order follows the request, and duplicates on either side produce
     * repeated entries. Without isDefault the request is returned unchanged.
     */
    private List<Integer> solveOrganizationAuth(List<Integer> requestList, List<Integer> userAuthList, boolean isDefault) {
        List<Integer> responseList;
        if (CollectionUtils.isEmpty(requestList) && isDefault) {
            // This is the same list object the settings service returned, not a copy.
            responseList = userAuthList;
        } else if (isDefault) {
            List<Integer> crossList = new ArrayList<>();
            requestList.forEach(requestId -> {
                // Nested scan, so the cost grows with request size times authorised size.
                for (Integer userAuthId : userAuthList) {
                    if (requestId.equals(userAuthId)) {
                        crossList.add(userAuthId);
                    }
                }
            });
            // An empty intersection becomes the marker, because an empty list fed back through
            // this method would widen to all authorised ids.
            if (CollectionUtils.isEmpty(crossList)) {
                responseList = Collections.singletonList(-2);
            } else {
                responseList = crossList;
            }
        } else {
            responseList = requestList;
        }
        return responseList;
    }

    /**
     * Used by subclass builders. Copies the four collaborators the builder collected; any whose
     * setters were never called stay null.
     */
    protected OrgPermissionGrantorService(final OrgPermissionGrantorServiceBuilder<?, ?> builder) {
        this.permissionsService = builder.permissionsService;
        this.siteService = builder.siteService;
        this.companyService = builder.companyService;
        this.departmentService = builder.departmentService;
    }

    /**
     * Wires all four collaborators at once, without a builder.
     */
    public OrgPermissionGrantorService(final IPermissionsService permissionsService, final ISettingsSiteService siteService,
                                       final ISettingsCompanyService companyService, final ISettingsDepartmentService departmentService) {
        this.permissionsService = permissionsService;
        this.siteService = siteService;
        this.companyService = companyService;
        this.departmentService = departmentService;
    }

    /**
     * Self-typed builder: C is the concrete service and B the concrete builder. Each setter
     * returns B through self(), so chained calls keep the subclass type.
     */
    public abstract static class OrgPermissionGrantorServiceBuilder<C extends OrgPermissionGrantorService, B extends OrgPermissionGrantorService.OrgPermissionGrantorServiceBuilder<C, B>> {
        private IPermissionsService permissionsService;
        private ISettingsSiteService siteService;
        private ISettingsCompanyService companyService;
        private ISettingsDepartmentService departmentService;

        /**
         * Implemented by the concrete builder to return itself, which lets the setters below
         * chain.
         */
        protected abstract B self();

        /**
         * Creates the concrete service; the protected constructor above reads this builder's
         * fields.
         */
        public abstract C build();

        public B permissionsService(final IPermissionsService permissionsService) {
            this.permissionsService = permissionsService;
            return self();
        }

        public B siteService(final ISettingsSiteService siteService) {
            this.siteService = siteService;
            return self();
        }

        public B companyService(final ISettingsCompanyService companyService) {
            this.companyService = companyService;
            return self();
        }

        public B departmentService(final ISettingsDepartmentService departmentService) {
            this.departmentService = departmentService;
            return self();
        }

        /**
         * Prints each collaborator through its own toString, or null for unset ones.
         */
        public String toString() {
            return "OrgPermissionGrantorService.OrgPermissionGrantorServiceBuilder(permissionsService=" + this.permissionsService + ", siteService=" + this.siteService + ", companyService=" + this.companyService + ", departmentService=" + this.departmentService + ")";
        }
    }
}
