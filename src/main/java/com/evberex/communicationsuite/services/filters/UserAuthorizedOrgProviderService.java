/*
 * Collects the ids of companies, sites, departments, users and profiles that a user may see on a
 * page. Each lookup builds an OrganizationFilterRequest for the page that hides selected rows and
 * allows unlimited rows. It lets OrgPermissionGrantorService narrow that request for read or write
 * access, then queries the matching settings service and maps each response to its id. Profile ids
 * depend only on the user's read right for "settings.profiles".
 * getOrganizationListsAccordingToPermission returns all five lists in one map, and each
 * single-level method repeats one part of it with its own filter pass.
 */
package com.evberex.communicationsuite.services.filters;

import com.evberex.communicationsuite.models.entities.permissions.PermissionEntity;
import com.evberex.communicationsuite.models.options.settings.OrganizationFilterRequest;
import com.evberex.communicationsuite.models.settings.responses.CompanyResponse;
import com.evberex.communicationsuite.models.settings.responses.DepartmentResponse;
import com.evberex.communicationsuite.models.settings.responses.ProfileResponse;
import com.evberex.communicationsuite.models.settings.responses.SiteResponse;
import com.evberex.communicationsuite.models.settings.responses.UserResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.IProfilesRepository;
import com.evberex.communicationsuite.services.interfaces.settings.organization.ISettingsCompanyService;
import com.evberex.communicationsuite.services.interfaces.settings.organization.ISettingsDepartmentService;
import com.evberex.communicationsuite.services.interfaces.settings.organization.ISettingsSiteService;
import com.evberex.communicationsuite.services.interfaces.settings.organization.ISettingsUserService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.AllArgsConstructor;
import org.springframework.stereotype.Service;

/**
 * AllArgsConstructor makes one constructor over all final fields, which Spring uses to inject
 * them.
 */
@Service
@AllArgsConstructor
public class UserAuthorizedOrgProviderService {

    private final IPermissionsRepository permissionsRepository;
    private final ISettingsSiteService settingsSiteService;
    private final ISettingsCompanyService settingsCompanyService;
    private final ISettingsDepartmentService settingsDepartmentService;
    private final IProfilesRepository profilesRepository;
    private final ISettingsUserService settingsUserService;
    private final OrgPermissionGrantorService orgPermissionGrantorService;

    /**
     * Builds one narrowed filter request and shares it across all four organization queries, so
     * they see the same permission limits. The map keys are "company", "site", "department",
     * "user" and "profile".
     */
    public Map<String, List<Integer>> getOrganizationListsAccordingToPermission(User user, String pageId,boolean isRead) {
        PermissionEntity userProfilePermission = permissionsRepository.getUserPermissionByUserIdAndPageId(user.getUserId(), "settings.profiles");
        Map<String, List<Integer>> organizationFilters = new HashMap<>();
        // Integer.MAX_VALUE as the row count brings every matching row back in a single page.
        OrganizationFilterRequest request = OrganizationFilterRequest.builder().pageId(pageId).hideSelected(true).rowCount(Integer.MAX_VALUE).build();
        orgPermissionGrantorService.organizationFilterByPermission(request, pageId, isRead);
        List<?> userList = settingsUserService.getUserListByFilter(user, request).getData();
        // Each data element is cast to UserResponse. Null data gives an empty list, and toList()
        // returns a list that cannot be modified.
        List<Integer> userIdList = Objects.nonNull(userList) ? userList.stream().map(u -> ((UserResponse) u).getUserId()).toList() : Collections.emptyList();

        List<?> departmentList = settingsDepartmentService.findAllAndNestedFilters(user.getUserId(), request, false).getData();
        List<Integer> departmentIdList = Objects.nonNull(departmentList) ? departmentList.stream().map(d -> ((DepartmentResponse) d).getDepartmentId()).toList() : Collections.emptyList();

        List<?> siteList = settingsSiteService.findAllAndNestedFilters(user.getUserId(), request, false).getData();
        List<Integer> siteIdList = Objects.nonNull(siteList) ? siteList.stream().map(s -> ((SiteResponse) s).getSiteId()).toList() : Collections.emptyList();

        List<?> companyList = settingsCompanyService.getCompanyListByUserAndRequest(user, request, false).getData();
        List<Integer> companyIdList = Objects.nonNull(companyList) ? companyList.stream().map(c -> ((CompanyResponse) c).getCompanyId()).toList() : Collections.emptyList();

        // set visible profile list
        Integer readRight = userProfilePermission.getReadF();
        List<Integer> profileIdList;
        // A read right equal to 6 lists every profile from getUserProfiles; any other value yields
        // an empty list.
        if (readRight.equals(6)) {
            profileIdList = new ArrayList<>();
            List<ProfileResponse> data = profilesRepository.getUserProfiles();
            data.forEach(p -> profileIdList.add(p.getProfileId()));
        } else {
            profileIdList = new ArrayList<>();
        }

        // HashMap keeps no key order, so callers must look lists up by key.
        organizationFilters.put("company", companyIdList);
        organizationFilters.put("site", siteIdList);
        organizationFilters.put("department", departmentIdList);
        organizationFilters.put("user", userIdList);
        organizationFilters.put("profile", profileIdList);
        return organizationFilters;
    }

    /**
     * Runs its own permission pass on a fresh request. Calling several single-level methods
     * therefore costs one pass each, where the combined method needs only one.
     */
    public List<Integer> getAuthorizedUserListByPermission(User user, String pageId,boolean isRead){
        OrganizationFilterRequest request = OrganizationFilterRequest.builder().pageId(pageId).hideSelected(true).rowCount(Integer.MAX_VALUE).build();
        orgPermissionGrantorService.organizationFilterByPermission(request, pageId, isRead);
        List<?> userList = settingsUserService.getUserListByFilter(user, request).getData();
        return Objects.nonNull(userList) ? userList.stream().map(u -> ((UserResponse) u).getUserId()).toList() : Collections.emptyList();
    }

    /**
     * Department counterpart of the user lookup; null data gives an empty list.
     */
    public List<Integer> getAuthorizedDepartmentListByPermission(User user, String pageId,boolean isRead){
        OrganizationFilterRequest request = OrganizationFilterRequest.builder().pageId(pageId).hideSelected(true).rowCount(Integer.MAX_VALUE).build();
        orgPermissionGrantorService.organizationFilterByPermission(request, pageId, isRead);
        List<?> departmentList = settingsDepartmentService.findAllAndNestedFilters(user.getUserId(), request, false).getData();
        return Objects.nonNull(departmentList) ? departmentList.stream().map(d -> ((DepartmentResponse) d).getDepartmentId()).toList() : Collections.emptyList();
    }

    /**
     * Site counterpart: same fresh request and narrowing, with SiteResponse ids.
     */
    public List<Integer> getAuthorizedSiteListByPermission(User user, String pageId,boolean isRead){
        OrganizationFilterRequest request = OrganizationFilterRequest.builder().pageId(pageId).hideSelected(true).rowCount(Integer.MAX_VALUE).build();
        orgPermissionGrantorService.organizationFilterByPermission(request, pageId, isRead);
        List<?> siteList = settingsSiteService.findAllAndNestedFilters(user.getUserId(), request, false).getData();
        return Objects.nonNull(siteList) ? siteList.stream().map(s -> ((SiteResponse) s).getSiteId()).toList() : Collections.emptyList();
    }

    /**
     * Company ids come from getCompanyListByUserAndRequest rather than a findAllAndNestedFilters
     * call.
     */
    public List<Integer> getAuthorizedCompanyListByPermission(User user, String pageId,boolean isRead){
        OrganizationFilterRequest request = OrganizationFilterRequest.builder().pageId(pageId).hideSelected(true).rowCount(Integer.MAX_VALUE).build();
        orgPermissionGrantorService.organizationFilterByPermission(request, pageId, isRead);
        List<?> companyList = settingsCompanyService.getCompanyListByUserAndRequest(user, request, false).getData();
        return Objects.nonNull(companyList) ? companyList.stream().map(c -> ((CompanyResponse) c).getCompanyId()).toList() : Collections.emptyList();
    }

    /**
     * Needs no page id or read flag. It always returns a new mutable list, which is empty unless
     * the profile read right is 6.
     */
    public List<Integer> getAuthorizedProfileListByPermission(User user){
        PermissionEntity userProfilePermission = permissionsRepository.getUserPermissionByUserIdAndPageId(user.getUserId(), "settings.profiles");
        List<Integer> profileIdList;
        Integer readRight = userProfilePermission.getReadF();
        if (readRight.equals(6)) {
            profileIdList = new ArrayList<>();
            List<ProfileResponse> data = profilesRepository.getUserProfiles();
            data.forEach(p -> profileIdList.add(p.getProfileId()));
        } else {
            profileIdList = new ArrayList<>();
        }
        return profileIdList;
    }
}
