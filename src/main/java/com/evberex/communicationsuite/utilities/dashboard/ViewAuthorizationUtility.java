/*
 * Validates and narrows a JSON view-authorization value that lists ids under the keys user,
 * department, site, company and profile. validateOrgExistence checks that each listed id exists
 * and records one error per failing key in the caller's map. validateViewAuth limits a
 * non-administrator's value to the ids they may see. getOrganizationListsAccordingToPermission
 * gathers the allowed ids per key from the settings services, and validateViewAuth either fills an
 * empty value with them or rejects ids outside them. A value holding only the caller's own user id
 * becomes null.
 */
package com.evberex.communicationsuite.utilities.dashboard;

import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.entities.permissions.PermissionEntity;
import com.evberex.communicationsuite.models.options.settings.OrganizationFilterRequest;
import com.evberex.communicationsuite.models.settings.responses.CompanyResponse;
import com.evberex.communicationsuite.models.settings.responses.DepartmentResponse;
import com.evberex.communicationsuite.models.settings.responses.ProfileResponse;
import com.evberex.communicationsuite.models.settings.responses.SiteResponse;
import com.evberex.communicationsuite.models.settings.responses.UserResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.ISiteUtilityRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.IProfilesRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsCompanyRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsDepartmentRepository;
import com.evberex.communicationsuite.repositories.interfaces.users.IUserRepository;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.settings.organization.ISettingsCompanyService;
import com.evberex.communicationsuite.services.interfaces.settings.organization.ISettingsDepartmentService;
import com.evberex.communicationsuite.services.interfaces.settings.organization.ISettingsSiteService;
import com.evberex.communicationsuite.services.interfaces.settings.organization.ISettingsUserService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.stereotype.Service;

@Service
public class ViewAuthorizationUtility {

    private IUserRepository userRepository;

    private ISettingsDepartmentRepository departmentRepository;

    private ISiteUtilityRepository siteUtilityRepository;

    private ISettingsCompanyRepository companyRepository;

    private IPermissionsRepository permissionsRepository;

    private ISettingsSiteService settingsSiteService;

    private ISettingsCompanyService settingsCompanyService;

    private ISettingsDepartmentService settingsDepartmentService;

    private ISettingsUserService settingsUserService;

    private IProfilesRepository profilesRepository;

    private OrgRequestEditorService orgRequestEditorService;


    /**
     * The errors map is owned by the caller and may already hold entries. The result is false when
     * any of the six keys checked at the end is present, even if it was put there before this
     * call.
     */
    public boolean validateOrgExistence(String viewAuthorization, Map<String, List<String>> errors) {
        try {
            JSONObject viewAuth = new JSONObject(viewAuthorization);
            if (viewAuth.has("user")) {
                JSONArray userAuth = viewAuth.getJSONArray("user");
                for (int i = 0; i < userAuth.length(); i++) {
                    // Every id is checked. A second bad id under the same key replaces the entry
                    // with an equal one, so each key carries at most one message. Example:
                    // {"user":[5,7]} with 7 missing gives user -> [Invalid_user].
                    boolean isValidId = userRepository.doesUserExists(userAuth.getInt(i));
                    if (Boolean.FALSE.equals(isValidId)) {
                        errors.put("user", new ArrayList<>(Collections.singletonList("Invalid_user")));
                    }
                }
            }
            if (viewAuth.has("department")) {
                JSONArray departmentAuth = viewAuth.getJSONArray("department");
                for (int i = 0; i < departmentAuth.length(); i++) {
                    boolean isValidId = departmentRepository.isDepartmentExist(departmentAuth.getInt(i));
                    if (Boolean.FALSE.equals(isValidId)) {
                        errors.put("department", new ArrayList<>(Collections.singletonList("Error_Invalid_Departmend_Id")));
                    }
                }
            }
            if (viewAuth.has("site")) {
                JSONArray siteAuth = viewAuth.getJSONArray("site");
                for (int i = 0; i < siteAuth.length(); i++) {
                    boolean isValidId = siteUtilityRepository.doesSiteExist(siteAuth.getInt(i));
                    if (Boolean.FALSE.equals(isValidId)) {
                        errors.put("site", new ArrayList<>(Collections.singletonList("Error_Invalid_Site_Id")));
                    }
                }
            }
            if (viewAuth.has("company")) {
                JSONArray companyAuth = viewAuth.getJSONArray("company");
                for (int i = 0; i < companyAuth.length(); i++) {
                    boolean isValidId = companyRepository.idExist(companyAuth.getInt(i));
                    if (Boolean.FALSE.equals(isValidId)) {
                        errors.put("company", new ArrayList<>(Collections.singletonList("Error_Invalid_Company_Id")));
                    }
                }
            }
            if (viewAuth.has("profile")) {
                JSONArray profileAuth = viewAuth.getJSONArray("profile");
                for (int i = 0; i < profileAuth.length(); i++) {
                    boolean isValidId = profilesRepository.doesProfileExists(profileAuth.getInt(i));
                    if (Boolean.FALSE.equals(isValidId)) {
                        errors.put("profile", new ArrayList<>(Collections.singletonList("Invalid_profile")));
                    }
                }
            }
        } catch (JSONException jsonException) {
            // Malformed JSON, a key that is not an array, or a non-integer element lands here.
            // Keys after the failing one are not checked, while errors already put stay.
            errors.put("view_authorization", new ArrayList<>(Collections.singletonList("Invalid_parameter_set")));
        }
        return !errors.containsKey("view_authorization") && !errors.containsKey("profile") && !errors.containsKey("user")
                && !errors.containsKey("site") && !errors.containsKey("department") && !errors.containsKey("company");
    }

    /**
     * Returns the input unchanged when it is null or the write right is administrator, and null
     * for a self-only value. Otherwise it returns the checked or filled JSON, and it throws when
     * any supplied id is outside the allowed lists.
     */
    public String validateViewAuth(String viewAuthorization, String pageId, User user) throws BadRequestException {
        PermissionEntity userPermission = permissionsRepository.getUserPermissionByUserIdAndPageId(user.getUserId(), pageId);
        Integer writeRight = userPermission.getWriteF();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // An AtomicReference lets the lambdas below set the flag, since captured locals must be
        // effectively final.
        AtomicReference<Boolean> res = new AtomicReference<>(false);
        if (viewAuthorization == null || writeRight.intValue() == PermissionTypeEnums.ADMINISTRATOR.getValue()) {
            return viewAuthorization;
        }
        JSONObject viewAuth = new JSONObject(viewAuthorization);
        Map<String, List<Integer>> allowedOrg = getOrganizationListsAccordingToPermission(user, pageId);
        // isNull is true both for an absent key and for JSON null. When it holds for all four
        // keys, each non-empty allowed list is written in, profile included, so a supplied profile
        // array is replaced whenever the allowed profile list is non-empty.
        if (viewAuth.isNull("company") && viewAuth.isNull("department") &&
                viewAuth.isNull("site") && viewAuth.isNull("user")) {
            allowedOrg.forEach((k, v) -> {
                if (!v.isEmpty()) {
                    viewAuth.put(k, v.toArray());
                }
            });
        } else {
            // Each supplied id must be in the allowed list for its key. An empty allowed list
            // accepts no id.
            allowedOrg.forEach((k, v) -> {
                // Only the five keys of the allowed map are checked, and one id outside its list
                // marks the whole value as rejected.
                if (!viewAuth.isNull(k)) {
                    viewAuth.getJSONArray(k).forEach(item -> {
                        // contains compares with equals, so an element read as a type other than
                        // Integer, such as the string "5", counts as not allowed.
                        if (!allowedOrg.get(k).contains(item)) {
                            res.set(true);
                        }
                    });
                }
            });
        }
        // For user 42 the control text is {"user":[42]}. Only a value whose sole key is user,
        // holding exactly that one id, matches.
        String control = "{\"user\":[" + user.getUserId() + "]}";
        // This runs before the throw below, so a self-only value returns null even when the
        // rejection flag is set.
        if (viewAuth.toString().equals(control)) {
            return null;
        }
        if (Boolean.TRUE.equals(res.get())) {
            // The message is read from the messages bundle in the user's locale; a missing key
            // makes getString throw MissingResourceException instead.
            throw new BadRequestException(bundle.getString("favourite_error_view_authorisation"));
        }
        return viewAuth.toString();
    }

    private Map<String, List<Integer>> getOrganizationListsAccordingToPermission(User user, String pageId) {
        // Profile rights come from the settings.profiles page, not from the page being checked.
        PermissionEntity userProfilePermission = permissionsRepository.getUserPermissionByUserIdAndPageId(user.getUserId(), "settings.profiles");
        Map<String, List<Integer>> organizationFilters = new HashMap<>();
        // A row count of Integer.MAX_VALUE asks for every row. The same request object is passed
        // to the edit call and to all four list queries.
        OrganizationFilterRequest request = OrganizationFilterRequest.builder().pageId(pageId).hideSelected(true).rowCount(Integer.MAX_VALUE).build();
        // The return value is ignored; the call is made on the request before any list query uses
        // it.
        orgRequestEditorService.organizationFilterByPermission(request, pageId, true);
        // Each data list is cast element by element to its response type, so a list holding
        // another type fails with ClassCastException.
        List<?> userList = settingsUserService.getUserListByFilter(user, request).getData();
        // Null data becomes an empty list, which validateViewAuth treats as allowing no id for
        // that key.
        List<Integer> userIdList = Objects.nonNull(userList) ? userList.stream().map(u -> ((UserResponse) u).getUserId()).toList() : Collections.emptyList();
        List<?> departmentList = settingsDepartmentService.findAllAndNestedFilters(user.getUserId(), request, false).getData();
        List<Integer> departmentIdList = Objects.nonNull(departmentList) ? departmentList.stream().map(d -> ((DepartmentResponse) d).getDepartmentId()).toList() : Collections.emptyList();
        List<?> siteList = settingsSiteService.findAllAndNestedFilters(user.getUserId(), request, false).getData();
        List<Integer> siteIdList = Objects.nonNull(siteList) ? siteList.stream().map(s -> ((SiteResponse) s).getSiteId()).toList() : Collections.emptyList();
        List<?> companyList = settingsCompanyService.getCompanyListByUserAndRequest(user, request, false).getData();
        // Stream.toList returns unmodifiable lists, so callers must not add to these map values.
        List<Integer> companyIdList = Objects.nonNull(companyList) ? companyList.stream().map(c -> ((CompanyResponse) c).getCompanyId()).toList() : Collections.emptyList();
        Integer readRight = userProfilePermission.getReadF();
        List<Integer> profileIdList;
        // Profile ids are loaded only when the read right equals 6. Any other value gives an empty
        // list, which later allows no profile id.
        if (readRight.equals(6)) {
            profileIdList = new ArrayList<>();
            List<ProfileResponse> data = profilesRepository.getUserProfiles();
            data.forEach(p -> profileIdList.add(p.getProfileId()));
        } else {
            profileIdList = new ArrayList<>();
        }
        // All five keys are always returned, even when their lists are empty, and validateViewAuth
        // iterates exactly these keys.
        organizationFilters.put("company", companyIdList);
        organizationFilters.put("site", siteIdList);
        organizationFilters.put("department", departmentIdList);
        organizationFilters.put("user", userIdList);
        organizationFilters.put("profile", profileIdList);
        return organizationFilters;
    }

    /**
     * The single constructor is what Spring uses to inject all eleven collaborators.
     */
    public ViewAuthorizationUtility(final IUserRepository userRepository, final ISettingsDepartmentRepository departmentRepository, final ISiteUtilityRepository siteUtilityRepository, final ISettingsCompanyRepository companyRepository, final IPermissionsRepository permissionsRepository, final ISettingsSiteService settingsSiteService, final ISettingsCompanyService settingsCompanyService, final ISettingsDepartmentService settingsDepartmentService, final ISettingsUserService settingsUserService, final IProfilesRepository profilesRepository, final OrgRequestEditorService orgRequestEditorService) {
        this.userRepository = userRepository;
        this.departmentRepository = departmentRepository;
        this.siteUtilityRepository = siteUtilityRepository;
        this.companyRepository = companyRepository;
        this.permissionsRepository = permissionsRepository;
        this.settingsSiteService = settingsSiteService;
        this.settingsCompanyService = settingsCompanyService;
        this.settingsDepartmentService = settingsDepartmentService;
        this.settingsUserService = settingsUserService;
        this.profilesRepository = profilesRepository;
        this.orgRequestEditorService = orgRequestEditorService;
    }
}
