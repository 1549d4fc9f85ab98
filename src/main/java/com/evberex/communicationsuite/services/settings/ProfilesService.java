/*
 * Manages user profiles as sets of per-page read and write levels for a Spring web app. It lists
 * profiles gated by the caller's read level on a page, works out which profiles a caller may
 * assign, and moves another user to a profile. It deletes or copies profiles, builds a grouped
 * view of a profile's page rights, and validates and stores page-rights changes. Every public
 * operation checks the caller's permission level first, mostly requiring exactly 6, and the write
 * operations then clear related caches in other services. validateUpdatePageRightsRequest takes
 * the same request type that updatePageRights stores, and may fill null read and write values on
 * the request's own entries.
 */
package com.evberex.communicationsuite.services.settings;

import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.models.PageRightModal;
import com.evberex.communicationsuite.models.PageRightUpdateRequest;
import com.evberex.communicationsuite.models.entities.permissions.PermissionEntity;
import com.evberex.communicationsuite.models.entities.settings.Profile;
import com.evberex.communicationsuite.models.entities.settings.ProfileDefinitionEntity;
import com.evberex.communicationsuite.models.settings.responses.ProfileResponse;
import com.evberex.communicationsuite.models.users.AnotherUserUpdateRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.IProfilesRepository;
import com.evberex.communicationsuite.repositories.interfaces.users.IUserRepository;
import com.evberex.communicationsuite.services.interfaces.cdruploader.ICdrUploaderService;
import com.evberex.communicationsuite.services.interfaces.dashboards.ICustomDashboardService;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.services.interfaces.reports.favourite.IFavouriteReportService;
import com.evberex.communicationsuite.services.interfaces.reports.scheduled.IScheduledReportService;
import com.evberex.communicationsuite.services.interfaces.settings.IProfilesService;
import com.evberex.communicationsuite.services.interfaces.users.IUserService;
import com.evberex.communicationsuite.utilities.BundleUtil;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.cache.annotation.CacheEvict;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

@Service
public class ProfilesService implements IProfilesService, LoggerSupport {


    /**
     * Collaborators set only by the constructor and never reassigned, so the bean holds no state
     * that changes between requests.
     */
    private IPermissionsRepository permissionsRepository;
    private IProfilesRepository profilesRepository;
    private IUserRepository userRepository;
    private IPermissionsService permissionsService;
    private IFavouriteReportService favouriteReportService;
    private IScheduledReportService scheduledReportService;
    private ICdrUploaderService cdrUploaderService;
    private ICustomDashboardService customDashboardService;
    private IUserService userService;

    /**
     * This Method Will Return User Profile List.
     *
     * @return Map<Object, Object>
     */
    @Override
    public Map<Object, Object> getUserProfileList() {
        // Builds a response map with keys list, read, write and status, taking the caller from the
        // request context rather than from a parameter.
        Map<Object, Object> result = new HashMap<>();
        User user = ContextManager.get().getUser();
        PermissionEntity permissionEntity = permissionsRepository.getUserPermissionByUserIdAndPageId(user.getUserId(), "settings.profiles");

        int readF = permissionEntity.getReadF();
        int writeF = permissionEntity.getWriteF();
        ArrayList<Object> list = new ArrayList<>();
        // A flag is true only for a level of exactly 6; a level of 5 or lower gives false.
        Boolean readPermission = readF == 6;
        Boolean writePermission = writeF == 6;
        // The empty list goes into the result before it is filled, so rows added later still show
        // up through the same reference.
        result.put("list", list);
        result.put("read", readPermission);
        result.put("write", writePermission);

        // A denied read does not throw: the map comes back with an empty list and a 401 status
        // value in it.
        if (Boolean.FALSE.equals(readPermission)) {
            result.put("status", HttpStatus.UNAUTHORIZED.value());
            return result;
        } else {
            result.put("status", HttpStatus.OK.value());
            List<ProfileResponse> data = profilesRepository.getUserProfiles();
            for (ProfileResponse pr : data) {
                Map<Object, Object> row = new HashMap<>();
                row.put("value", pr.getProfileId());
                row.put("text", pr.getProfileName());
                list.add(row);
            }
        }
        return result;
    }

    @Override
    public Map<Object, Object> getUserProfileListForPersonnel() {
        // Same list shape as getUserProfileList but with no permission lookup at all: read and
        // write are always true and no status key is set.
        Map<Object, Object> result = new HashMap<>();
        ArrayList<Object> list = new ArrayList<>();
        result.put("list", list);
        result.put("read", true);
        result.put("write", true);
        List<ProfileResponse> data = profilesRepository.getUserProfiles();
        for (ProfileResponse pr : data) {
            Map<Object, Object> row = new HashMap<>();
            row.put("value", pr.getProfileId());
            row.put("text", pr.getProfileName());
            list.add(row);
        }
        return result;
    }

    /**
     * This Method Will Return User Profile List.
     *
     * @param pageId
     * @return Map<Object, Object>
     */
    @Override
    public Map<Object, Object> getUserProfileList(String pageId) throws BadRequestException {
        Map<Object, Object> result = new HashMap<>();
        User user = ContextManager.get().getUser();
        // The bundle follows the caller's locale and supplies both the error text and the label of
        // the extra row added below.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        PermissionEntity permissionEntity = permissionsRepository.getUserPermissionByUserIdAndPageId(user.getUserId(), pageId);
        // An unknown page id gives no permission row, which is reported as a bad request before
        // any flag is read.
        if (permissionEntity == null) {
            throw new BadRequestException(bundle.getString("Invalid_pageID"));
        }
        int readF = permissionEntity.getReadF();
        int writeF = permissionEntity.getWriteF();
        ArrayList<Object> list = new ArrayList<>();
        Boolean readPermission = readF == 6;
        Boolean writePermission = writeF == 6;
        result.put("list", list);
        result.put("read", readPermission);
        result.put("write", writePermission);

        if (Boolean.FALSE.equals(readPermission)) {
            result.put("status", HttpStatus.UNAUTHORIZED.value());
            return result;
        } else {
            result.put("status", HttpStatus.OK.value());
            List<ProfileResponse> data = profilesRepository.getUserProfiles();


            // For the personnel and users pages, matched ignoring case, a row with value -1 is
            // added first, so it always comes before the real profiles.
            if (pageId.equalsIgnoreCase("settings.personnel") || pageId.equalsIgnoreCase("settings.users")) {
                Map<Object, Object> item = new HashMap<>();
                item.put("value", -1);
                item.put("text", bundle.getString("Unauthorised_Personnels"));
                list.add(item);
            }
            for (ProfileResponse pr : data) {
                Map<Object, Object> row = new HashMap<>();
                row.put("value", pr.getProfileId());
                row.put("text", pr.getProfileName());
                list.add(row);
            }
        }
        return result;

    }

    /**
     * Updates the profile of the given user.
     */
    @Override
    public Boolean updateOtherUserProfile(AnotherUserUpdateRequest request, Integer userId) throws Exception {
        User user = ContextManager.get().getUser();
        boolean proper = false;

        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // The repository works out the caller's level over the target user for the profiles page;
        // the final true argument is passed through as is.
        Integer writePermission = userRepository.getPermissionLevelToExecuteOverUser("settings.profiles", user.getUserId(), userId, true);
        // The caller's cached user entry is cleared before any check, so this happens even when
        // the request is then rejected.
        userService.deleteUserCache(user);

        // Rejected when the level is below the SITE value or equals the UNIT value; any other
        // level at or above SITE may go on.
        if (writePermission < PermissionTypeEnums.SITE.getValue() || writePermission.equals(PermissionTypeEnums.UNIT.getValue())) {
            throw new BadRequestException(bundle.getString("Unauthorized_process"));
        } else if (!userRepository.checkUserActiveness(userId)) {
            throw new BadRequestException(bundle.getString("No_such_user"));
        }

        // The requested profile must be one the caller may assign, as worked out by
        // getProperProfiles from the caller's own write level.
        ArrayList<Object> properProfile = (ArrayList<Object>) getProperProfiles(user.getUserId()).get("data");

        for (Object o : properProfile) {
            Map<String, Object> obj = (Map<String, Object>) o;
            // Each row's value is the profile id, compared with equals against the requested id; a
            // null requested id matches no row and ends in Invalid_profile.
            if (obj.get("value").equals(request.getProfileId())) {
                proper = true;
                break;
            }
        }

        if (!proper) {
            throw new BadRequestException(bundle.getString("Invalid_profile"));
        }

        if (Objects.nonNull(request.getProfileId())) {
            // After the profile is reassigned, cached scheduled-report values and the dashboard
            // cache for the personnel user URL are cleared, since both can depend on the user's
            // profile.
            profilesRepository.updateUserProfileId(request.getProfileId(), userId);
            scheduledReportService.deleteAllScheduledReportCacheValues();
            customDashboardService.resetCacheByUrl("settings/personnel/user");
            return true;
        }
        return false;
    }

    @Override
    public Map<String, Object> getProperProfiles(Integer userId) {

        // The caller's own permission row for the profiles page; its write level is the switch
        // value for every profile below.
        PermissionEntity permissionEntity = permissionsRepository.getUserPermissionByUserIdAndPageId(userId, "settings.profiles");

        ArrayList<Object> list = new ArrayList<>();
        Map<String, Object> result = new HashMap<>();

        List<ProfileResponse> profiles = profilesRepository.getUserProfiles();
        List<ProfileResponse> filteredProfileList = new ArrayList<>();
        profiles.forEach(
                profile -> {
                    // Runs one page-list query for each profile to find how strongly that profile
                    // can edit profiles.
                    List<ProfileDefinitionEntity> pageList = profilesRepository.getPageList(profile.getProfileId());
                    // A profile with no profiles page entry falls back to an empty entity, whose
                    // null write level counts as 0 on the next line.
                    ProfileDefinitionEntity settingsProfilesPage = pageList.stream().filter(page -> page.getPageId().equals("settings.profiles")).findAny().orElse(new ProfileDefinitionEntity());
                    Integer writePermissionOfProfile = Objects.nonNull(settingsProfilesPage.getWrite()) ? (int) settingsProfilesPage.getWrite().shortValue() : 0;
                    // keep only profiles whose profile-editing level the user's own write level may assign
                    switch (permissionEntity.getWriteF()) {
                        // Example: a caller with level 3 keeps profiles whose level is 0, 1, 3 or
                        // 4 and drops one with 2; level 6 keeps every profile, and levels 0, 1 or
                        // any other value keep none.
                        case 6:
                            filteredProfileList.add(profile);
                            break;
                        case 5:
                            if (writePermissionOfProfile < 6) {
                                filteredProfileList.add(profile);
                            }
                            break;
                        case 4:
                            if (writePermissionOfProfile.equals(0) || writePermissionOfProfile.equals(1) || writePermissionOfProfile.equals(4)) {
                                filteredProfileList.add(profile);
                            }
                            break;
                        case 3:
                            if (writePermissionOfProfile.equals(0) || writePermissionOfProfile.equals(1) || writePermissionOfProfile.equals(4) || writePermissionOfProfile.equals(3)) {
                                filteredProfileList.add(profile);
                            }
                            break;
                        case 2:
                            if (writePermissionOfProfile.equals(0) || writePermissionOfProfile.equals(1) || writePermissionOfProfile.equals(4) || writePermissionOfProfile.equals(2)) {
                                filteredProfileList.add(profile);
                            }
                            break;
                    }
                }
        );

        // Rows keep the repository's profile order minus the filtered ones and go out under the
        // data key in value/text form.
        for (ProfileResponse profile : filteredProfileList) {
            Map<String, Object> row = new HashMap<>();
            row.put("value", profile.getProfileId());
            row.put("text", profile.getProfileName());
            list.add(row);
        }
        result.put("data", list);
        return result;
    }

    /**
     * The body is empty; Spring's CacheEvict removes the users cache entry with key userId_
     * followed by the id (e.g. userId_42) before the call, and only when called through the Spring
     * proxy.
     */
    @CacheEvict(value = "users", key = "'userId_' + #user.userId", beforeInvocation = true)
    public void deleteUserCache(User user) {

    }

    @Override
    public Map<Object, Object> deleteProfile(User user, Integer profileId) throws UnprocessableEntityException {

        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Deleting is gated by the write level on the users page, not the profiles page.
        Integer writePermission = permissionsRepository.findWritePermissionByUserIdAndPageId(user.getUserId(), "settings.users");
        if (writePermission == 6) {
            // A profile still held by an active user or used by auto-authorisation is refused with
            // a 422-style exception and is left untouched.
            if (profilesRepository.doesProfileHasActiveUser(profileId))
                throw new UnprocessableEntityException(bundle.getString("Profile_has_user"));
            else if (profilesRepository.doesProfileHasAutoAuthorisation(profileId))
                throw new UnprocessableEntityException(bundle.getString("Profile_has_auto_authorisation"));
            else {
                // After deletion the scheduled-report cache is cleared and the refreshed list is
                // returned; getUserProfileList reads the caller from the request context, not from
                // the user argument.
                profilesRepository.deleteProfile(profileId);
                scheduledReportService.deleteAllScheduledReportCacheValues();
                Map<Object, Object> result = getUserProfileList();
                return result;
            }
        } else {
            // Any write level other than 6 ends here.
            throw new AuthorizedException(bundle.getString("Unauthorized"));
        }
    }

    @Override
    public Map<Object, Object> copyProfile(User user, Integer profileId) throws UnprocessableEntityException {

        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Same gate as deleteProfile: write level 6 on the users page.
        Integer writePermission = permissionsRepository.findWritePermissionByUserIdAndPageId(user.getUserId(), "settings.users");

        if (writePermission == 6) {
            // The locale bundle is passed into the repository together with the source profile id.
            profilesRepository.copyProfile(profileId, bundle);
            // Returns the refreshed list, so the copy appears in it, with flags based on the
            // context user's profiles-page levels.
            Map<Object, Object> result = getUserProfileList();
            return result;
        } else {
            throw new AuthorizedException(bundle.getString("Unauthorized"));
        }
    }

    @Override
    public Map<Object, Object> getUsersOfGivenProfile(Integer profileId) {
        User user = ContextManager.get().getUser();
        Map<Object, Object> result = new HashMap<>();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // Listing a profile's users needs read level 6 on its own page id, separate from the
        // profiles page.
        Integer read = permissionsRepository.findReadPermissionByUserIdAndPageId(user.getUserId(), "settings.profiles.users");

        if (read == 6) {
            result.put("data", profilesRepository.getUsersOfGivenProfile(profileId));
            return result;
        } else {
            throw new AuthorizedException(bundle.getString("Unauthorized"));
        }

    }

    @Override
    public HashMap<Object, Object> getPageList(Integer profileId) {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Viewing page rights needs read level 6 on the profiles page; the result map is not built
        // until this passes.
        Integer read = permissionsRepository.findReadPermissionByUserIdAndPageId(user.getUserId(), "settings.profiles");

        if (read != 6) {
            throw new AuthorizedException(bundle.getString("Unauthorized"));
        }

        HashMap<Object, Object> result = new HashMap<>();
        HashMap<Object, Object> entities = new HashMap<>();
        HashMap<Object, Object> temp = new HashMap<>();

        List<ProfileDefinitionEntity> pages = profilesRepository.getPageList(profileId);
        // Only the first row of this list is used, for the name and the notification settings.
        List<Profile> profileNameAndMissedCallWarnAndAutoSuspend = profilesRepository.getProfileNameAndMissedCallWarnAndAutoSuspendById(profileId);

        // Pages are grouped by group order into a map with no set key order, which is why the
        // entries are sorted next.
        Map<Object, List<ProfileDefinitionEntity>> entityListGrouped = pages.stream()
                .collect(Collectors.groupingBy(w -> w.getUrlGroupOrder()));


        Set<Entry<Object, List<ProfileDefinitionEntity>>> entries = entityListGrouped.entrySet();
        // Sorts by the first page's group order, which equals the grouping key, so groups come out
        // in ascending order.
        Comparator<Entry<Object, List<ProfileDefinitionEntity>>> valueComparator = (e1, e2) -> {
            Integer v1 = e1.getValue().get(0).getUrlGroupOrder();
            Integer v2 = e2.getValue().get(0).getUrlGroupOrder();
            return v1.compareTo(v2);
        };


        List<Entry<Object, List<ProfileDefinitionEntity>>> listOfEntries = new ArrayList<>(entries);
        Collections.sort(listOfEntries, valueComparator);
        // Counts only the groups with a non-zero order, which get the keys 0, 1, 2 and so on in
        // the output.
        int index = 0;

        for (Entry<Object, List<ProfileDefinitionEntity>> entry : listOfEntries) {
            Map<Object, Object> entity = new HashMap<>();
            // A group's writeable flag comes from its first page alone.
            entity.put("writeable", entry.getValue().get(0).getWritable());

            ArrayList<Map<Object, Object>> pageDefinitions = new ArrayList<>();
            for (ProfileDefinitionEntity page : entry.getValue()) {
                Map<Object, Object> pageDefinition = new HashMap<>();
                pageDefinition.put("name", BundleUtil.getBundleValue(bundle, page.getTitle()));
                pageDefinition.put("page_id", page.getPageId());
                pageDefinition.put("read", page.getRead());
                // The write key is present only when the page's writable flag is 1; for other
                // pages the client gets read alone.
                if (page.getWritable() == 1)
                    pageDefinition.put("write", page.getWrite());
                pageDefinitions.add(pageDefinition);
            }
            // The order-0 group is held in temp and not numbered, so it can be placed after all
            // the others.
            if (entry.getValue().get(0).getUrlGroupOrder() != 0) {
                entity.put("pages", pageDefinitions);
                entity.put("group_name", entry.getValue().get(0).getUrlGroupName() != null ?
                        BundleUtil.getBundleValue(bundle, entry.getValue().get(0).getUrlGroupName()) : bundle.getString("Unknown_group"));
                entities.put(index, entity);
                index++;
            } else {
                temp.put("writeable", entry.getValue().get(0).getWritable());
                temp.put("pages", pageDefinitions);
                temp.put("group_name", entry.getValue().get(0).getUrlGroupName() != null ?
                        BundleUtil.getBundleValue(bundle, entry.getValue().get(0).getUrlGroupName()) : bundle.getString("Unknown_group"));
            }
        }
        // With groups of orders 0, 1 and 2, size is 3: groups 1 and 2 take keys 0 and 1, and the
        // held order-0 group takes key 2, the last one.
        entities.put(entityListGrouped.size() - 1, temp);
        result.put("result", entities);
        result.put("profile_name", profileNameAndMissedCallWarnAndAutoSuspend.get(0).getProfileName());

        // Suspend and notification settings are added only for the login type cc, compared
        // ignoring case.
        if (ContextManager.get().getLoginType().equalsIgnoreCase("cc")) {
            result.put("auto_suspend", profileNameAndMissedCallWarnAndAutoSuspend.get(0).getAutoSuspend());
            result.put("api_notification", profileNameAndMissedCallWarnAndAutoSuspend.get(0).getSendApiNotification());
            result.put("mail_notification", profileNameAndMissedCallWarnAndAutoSuspend.get(0).getSendMailNotification());
            result.put("mobile_notification", profileNameAndMissedCallWarnAndAutoSuspend.get(0).getSendMobileNotification());
        }
        return result;
    }

    /**
     * Updates the page rights of the given profile.
     *
     * @param profileId
     * @param pages
     */
    @Override
    public void updatePageRights(Integer profileId, PageRightUpdateRequest pages) {
        List<PageRightModal> pageList = pages.getPages();
        // Profile-level information is stored before the page rows are written.
        profilesRepository.setProfileInfo(profileId, pages);
        // Lists over 500 entries are sent in two calls: the first 500, then all the rest; e.g.
        // 1200 pages give calls of 500 and 700. A null list goes to the single call in the else
        // branch.
        if (pageList != null && pageList.size() > 500) {
            List<PageRightModal> temp = pageList.stream().limit(500).collect(Collectors.toList());
            profilesRepository.updatePageRights(profileId, temp);
            profilesRepository.updatePageRights(profileId, pageList.subList(500, pageList.size()));
        } else {
            profilesRepository.updatePageRights(profileId, pageList);
        }
        // Permission, favourite and scheduled-report caches are cleared and the CDR uploader is
        // flagged, since recipients may depend on page rights.
        permissionsService.deleteAllPermissionCacheValues();
        favouriteReportService.deleteAllFavouriteCacheValues();
        scheduledReportService.deleteAllScheduledReportCacheValues();
        cdrUploaderService.setIsRecipientsChanged(true);
    }

    /**
     * Validates a page rights update request made by the logged in user.
     *
     * @param user
     * @param updatedPages
     * @param profileId
     * @throws UnprocessableEntityException
     */
    @Override
    public void validateUpdatePageRightsRequest(
            User user,
            PageRightUpdateRequest updatedPages,
            Integer profileId
    ) throws UnprocessableEntityException {
        // The profile's stored pages supply defaults for missing levels and titles for error
        // messages.
        List<ProfileDefinitionEntity> profilePageList = profilesRepository.getPageList(profileId);
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Integer write = permissionsRepository.findWritePermissionByUserIdAndPageId(user.getUserId(), "settings.profiles");

        // Only a write level of 6 on the profiles page may change page rights; anything else
        // throws before the request is looked at.
        if (write != 6) {
            throw new AuthorizedException(bundle.getString("Unauthorized_for_edit_profiles"));
        }

        // Request entries are grouped by page id so that duplicate entries for one page are
        // checked once.
        Map<String, List<PageRightModal>> groupedUpdatedPages = updatedPages.getPages().stream().collect(Collectors.groupingBy(PageRightModal::getPageId));
        List<PageRightModal> mergedPages = new ArrayList<>();


        // For duplicates the first non-null read and the first non-null write win, in request
        // order; e.g. {read null, write 2} then {read 3, write 5} merge to read 3, write 2. The
        // merged object is new and not part of the request.
        groupedUpdatedPages.keySet().forEach(key -> {
            if (groupedUpdatedPages.get(key).size() > 1) {
                List<PageRightModal> pages = groupedUpdatedPages.get(key);
                final PageRightModal mergedPage = new PageRightModal();
                pages.forEach(page -> {
                            if (Objects.isNull(mergedPage.getRead())) {
                                mergedPage.setRead(page.getRead());
                            }
                            if (Objects.isNull(mergedPage.getWrite())) {
                                mergedPage.setWrite(page.getWrite());
                            }
                            mergedPage.setPageId(page.getPageId());
                        }
                );
                mergedPages.add(mergedPage);
            } else {
                // A single entry is the request's own object, so filling its nulls below changes
                // the request that is later stored.
                mergedPages.add(groupedUpdatedPages.get(key).get(0));
            }
        });


        for (PageRightModal updatedPage : mergedPages) {

            // A page id missing from the profile's stored pages falls back to an empty entity.
            ProfileDefinitionEntity profilePage = profilePageList.stream().filter(profileDefinitionEntity ->
                    profileDefinitionEntity.getPageId().equals(updatedPage.getPageId())
            ).findFirst().orElse(new ProfileDefinitionEntity());

            // Missing values take the stored level, so a partial update is checked against the
            // page's current state.
            if (Objects.isNull(updatedPage.getRead()))
                updatedPage.setRead(profilePage.getRead());

            if (Objects.isNull(updatedPage.getWrite()))
                updatedPage.setWrite(profilePage.getWrite());


            // Both levels must lie in 0..6; outside that range the exception carries no message.
            if (updatedPage.getWrite() < 0 || updatedPage.getWrite() > 6 || updatedPage.getRead() < 0 || updatedPage.getRead() > 6) {
                throw new UnprocessableEntityException();
            }

            boolean isValidUpdate = true;

            // Allowed pairs: read 0 needs write 0; read 1 allows write up to 1; read 2 forbids
            // write 3, 5 and 6; read 3 forbids 2, 5 and 6; read 4 allows only 0, 1 and 4; read 5
            // allows up to 5; read 6 allows any. Example: read 2 with write 4 passes.
            switch (updatedPage.getRead()) {
                case 0:
                    if (updatedPage.getWrite() > 0) {
                        isValidUpdate = false;
                    }
                    break;
                case 1:
                    if (updatedPage.getWrite() > 1) {
                        isValidUpdate = false;
                    }
                    break;
                case 2:
                    // Write values are compared against short constants, because the levels here
                    // are Short objects.
                    if (updatedPage.getWrite().equals((short) 6) || updatedPage.getWrite().equals((short) 5) || updatedPage.getWrite().equals((short) 3)) {
                        isValidUpdate = false;
                    }
                    break;
                case 3:
                    if (updatedPage.getWrite().equals((short) 6) || updatedPage.getWrite().equals((short) 5) || updatedPage.getWrite().equals((short) 2)) {
                        isValidUpdate = false;
                    }
                    break;
                case 4:
                    if (updatedPage.getWrite() > 1 && !updatedPage.getWrite().equals((short) 4)) {
                        isValidUpdate = false;
                    }
                    break;
                case 5:
                    if (updatedPage.getWrite() > 5) {
                        isValidUpdate = false;
                    }
                    break;
            }

            // Stops at the first invalid page in map order; earlier pages may already have had
            // their nulls filled in.
            if (!isValidUpdate) {
                String pageTitle;
                try {
                    // Uses the localised title when the bundle has the title key; otherwise logs a
                    // warning and shows the raw key in the message.
                    pageTitle = bundle.getString(profilePage.getTitle());
                } catch (MissingResourceException ignore) {
                    getLogger().warn("Profile Page Title Is Not Found in Resource Bundle. Title Key Will Be Used As Page Title");
                    pageTitle = profilePage.getTitle();
                }
                throw new UnprocessableEntityException(
                        MessageFormat.format(
                                bundle.getString("WRITE_permission_cannot_be_higher_than_READ_permission"),
                                pageTitle
                        )
                );
            }
        }
    }

    /**
     * Necessary Constructor For IProfileService.
     *
     * @param permissionsRepository
     * @param profilesRepository
     * @param userRepository
     * @param permissionsService
     * @param favouriteReportService
     * @param scheduledReportService
     * @param cdrUploaderService
     * @param customDashboardService
     * @param userService
     */
    public ProfilesService(
                           final IPermissionsRepository permissionsRepository,
                           final IProfilesRepository profilesRepository,
                           final IUserRepository userRepository,
                           final IPermissionsService permissionsService,
                           final IFavouriteReportService favouriteReportService,
                           final IScheduledReportService scheduledReportService,
                           final ICdrUploaderService cdrUploaderService,
                           final ICustomDashboardService customDashboardService,
                           final IUserService userService
    ) {

        // Spring calls this single constructor to inject every collaborator, and each is stored
        // exactly as given.
        this.permissionsRepository = permissionsRepository;
        this.profilesRepository = profilesRepository;
        this.userRepository = userRepository;
        this.permissionsService = permissionsService;
        this.favouriteReportService = favouriteReportService;
        this.scheduledReportService = scheduledReportService;
        this.cdrUploaderService = cdrUploaderService;
        this.customDashboardService = customDashboardService;
        this.userService = userService;
    }
}
