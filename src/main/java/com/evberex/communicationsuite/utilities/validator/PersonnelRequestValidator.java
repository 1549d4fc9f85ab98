/*
 * Validates and normalizes personnel create and update requests, recording problems as field-keyed
 * entries in a map rather than throwing, and rewriting the request model in place (trimmed text,
 * nulls, defaults, parsed phone numbers and accepted extension lists) so the caller can persist it
 * when the map comes back empty. validate handles new personnel and validateForUpdate handles
 * partial updates, falling back to the stored user record for fields the request omits. Both share
 * the phone number parsing in getValidTelNumbers, the profile membership test in checkProfileId
 * and the caller-versus-profile write-level test in isAuthorizedProfile, and both read the calling
 * user from ContextManager for locale and permissions. validateBulkAuthorization instead throws on
 * the first bad field, and checkDataSource is a separate yes/no test tying an auto-update job's
 * client to the edited user's companies.
 */
package com.evberex.communicationsuite.utilities.validator;

import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.services.RequestErrorResponse;
import com.evberex.communicationsuite.models.autoupdate.AutoUpdaterClientsEntity;
import com.evberex.communicationsuite.models.autoupdate.AutoUpdaterJobsEntity;
import com.evberex.communicationsuite.models.entities.settings.ProfileDefinitionEntity;
import com.evberex.communicationsuite.models.entities.settings.UserExtension;
import com.evberex.communicationsuite.models.entities.users.TelNumberEntity;
import com.evberex.communicationsuite.models.entities.users.UserEntity;
import com.evberex.communicationsuite.models.reports.requests.PersonnelListReportRequest;
import com.evberex.communicationsuite.models.settings.requests.ExtensionRequest;
import com.evberex.communicationsuite.models.settings.responses.permissions.Permission;
import com.evberex.communicationsuite.models.settings.responses.users.UserProfileResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.PersonnelUtilityRepository;
import com.evberex.communicationsuite.repositories.interfaces.IPbxRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.IProfilesRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.IUserExtensionRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsCompanyRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsPersonnelRepository;
import com.evberex.communicationsuite.repositories.interfaces.telnumbers.ITelNumberRepository;
import com.evberex.communicationsuite.repositories.interfaces.users.IUserRepository;
import com.evberex.communicationsuite.services.interfaces.autoupdate.settings.ISettingsAutoUpdateService;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.services.interfaces.users.IUserService;
import com.evberex.communicationsuite.services.settings.ProfilesService;
import com.evberex.communicationsuite.utilities.PhoneNumberFormat;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.text.MessageFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Spring service whose collaborators are all supplied through the Lombok-generated constructor. It
 * keeps no per-request state in fields, so each call works only on its arguments and on what the
 * repositories return.
 */
@Service
@AllArgsConstructor
public class PersonnelRequestValidator {
    /**
     * Used for the site/department company cross-check, the full name, record number, email and
     * username uniqueness queries, and the user type check.
     */
    private PersonnelUtilityRepository personnelUtilityRepository;
    private ProfilesService profilesService;
    private IUserRepository userRepository;
    private PhoneNumberFormat phoneNumberFormat;
    private ITelNumberRepository telNumberRepository;
    private IUserService userService;
    private ISettingsAutoUpdateService autoUpdateService;
    private IPbxRepository pbxRepository;
    private ISettingsCompanyRepository companyRepository;
    private IUserExtensionRepository userExtensionRepository;
    private IPermissionsService permissionsService;
    private IProfilesRepository profilesRepository;
    private ISettingsPersonnelRepository settingsPersonnelRepository;

    /**
     * Checks a request to create personnel. Error values are mostly untranslated message keys such
     * as "add_user_empty_full_name", but extension and phone errors hold text already resolved
     * from the bundle. An empty returned map means the model passed and has been normalized. It
     * throws RequestErrorResponse only for a null model or an unparsable phone entry.
     * NumberFormatException from a non-numeric profile id or extension field also escapes
     * uncaught.
     */
    public Map<String, String> validate(UserProfileResponse userModel) throws RequestErrorResponse {

        Map<String, String> errors = new HashMap<>();

        // The calling user supplies the locale for messages and the user id for the profile
        // permission check at the end.
        User user = ContextManager.get().getUser();
        // Fetched before any field check because checkProfileId expects a map holding the allowed
        // profiles under the key "list".
        Map<Object, Object> properProfiles = profilesService.getUserProfileListForPersonnel();

        // Messages follow the caller's locale, not the locale carried in the request.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // The exception carries the still-empty errors map together with a localized failure text.
        if (userModel == null)
            throw new RequestErrorResponse(errors, bundle.getString("add_user_fail_message"));

        /*
         * Check that full name is not empty / null
         *
         */
        if (StringUtils.isEmpty(userModel.getFullName())) {
            errors.put("full_name", "add_user_empty_full_name");
        } else {
            // Runs of spaces collapse to one and the ends are trimmed before the first character
            // is tested, so "  *Ann  Lee" becomes "*Ann Lee" and is rejected. An accepted name is
            // stored in that same collapsed form.
            if ((userModel.getFullName().replaceAll("( +)", " ").trim().charAt(0) == '*')) {
                errors.put("full_name", "add_user_invalid_full_name");
            } else
                userModel.setFullName(userModel.getFullName().replaceAll("( +)", " ").trim());
        }

        /*
         * Check that site_id is not empty / null
         *
         */
        if (StringUtils.isEmpty(userModel.getSiteId())) {
            // Without a site, the company lookup below is skipped and the default company id is
            // left untouched.
            errors.put("siteid", "add_user_empty_siteid");
        } else {
            // set company_id of the site as defaultCompanyId
            Integer companyId = companyRepository.getCompanyIdFromSiteId(userModel.getSiteId());
            // The site's company becomes the default company, stored as a string, and "0" when the
            // lookup finds none.
            userModel.setDefaultCompanyId(companyId != null ? companyId.toString() : "0");
        }

        /*
         * Check that department_id is not empty / null
         *
         */
        if (StringUtils.isEmpty(userModel.getDepartmentId()))
            errors.put("departmentid", "add_user_empty_departmentid");

        // The company cross-check runs only when both ids are present, so a missing id reports
        // just its own empty-field error.
        if (!StringUtils.isEmpty(userModel.getSiteId()) && !StringUtils.isEmpty(userModel.getDepartmentId())) {
            if (!personnelUtilityRepository.belongToTheSameCompany(userModel.getSiteId(),
                    userModel.getDepartmentId())) {
                errors.put("departmentid", "site_department_dont_belong_in_the_same_company");
            }
        }

        /*
         * User name can not defined without a profile (If profile id is null or = 0,
         * but username defined)
         *
         */
        if ((Objects.isNull(userModel.getProfileId()) || userModel.getProfileId().equals("0"))
                && !StringUtils.isEmpty(userModel.getUserName())) {
            // Profile id is a String here, so only the literal "0" or null counts as "no profile";
            // "00" would not.
            errors.put("username", "username_without_profile");
        }

        /*
         * Profile can not be set without a user name
         * (If profile id is not null or != 0, but username not defined OR empty)
         *
         */
        if (StringUtils.isEmpty(userModel.getUserName())
                && Objects.nonNull(userModel.getProfileId()) && !userModel.getProfileId().equals("0")) {
            // Mirror of the rule above. When it fires, the username block further down also adds
            // "add_profile_needs_username" under "username", so both keys end up set.
            errors.put("profile_id", "profile_without_username");
        }

        /*
         * Check if same employee record no is in use on the same site
         * Check whether given employee record number being assigned to a user or not
         *
         */
        if (StringUtils.isEmpty(userModel.getRecordNumber())) {
            // An empty record number is stored as null, and a duplicate full name is then checked
            // instead. It is skipped if the name already failed, so the earlier message is kept
            // and no query runs on a bad name.
            userModel.setRecordNumber(null);

            if (!errors.containsKey("full_name") && !personnelUtilityRepository.isFullNameUnique(userModel)) {
                // Two keys are set so the client can flag both the name and the record number
                // field for the same conflict.
                errors.put("full_name", "add_user_exist_a_personel_same_name");
                errors.put("record_number", "update_user_record_no_can_be_assigned");
            }
        } else {
            // Trimmed before the uniqueness query, so " A12 " and "A12" are compared as the same
            // record number on that site.
            userModel.setRecordNumber(userModel.getRecordNumber().replaceAll("( +)", " ").trim());
            if (!personnelUtilityRepository.isRecordNoUnique(userModel.getUserId(), userModel.getSiteId(),
                    userModel.getRecordNumber())) {
                errors.put("record_number", "add_user_employee_record_number_in_use");
            }
        }

        /*
         * Check if email is matching the email format and if its in use
         *
         */
        if (StringUtils.isEmpty(userModel.getEmail())) {
            // Empty email is normalized to null so no blank address is stored.
            userModel.setEmail(null);
        } else {
            userModel.setEmail(userModel.getEmail().replaceAll("( +)", " ").trim());
            // Only requires something, an "@", then something: "a@b" and even "a@b@c" match, while
            // "@b" and "a@" do not.
            Pattern pattern = Pattern.compile("^(.+)@(.+)$");
            Matcher matcher = pattern.matcher(userModel.getEmail());
            if (!matcher.matches()) {
                errors.put("email", "add_user_invalid_email");
            } else if (!personnelUtilityRepository.isEmailUnique(userModel))
                errors.put("email", "add_user_email_is_in_use");
        }

        /*
         * Check if given profile id is proper
         *
         */
        if (StringUtils.isEmpty(userModel.getProfileId())
                || !checkProfileId(properProfiles, Integer.parseInt(userModel.getProfileId()))) {
            // Empty ids fail here, so every new user needs a profile id. "0" passes because
            // checkProfileId accepts 0 even when it is not listed. Nulling a bad id means the
            // username rule and the permission check below no longer see it.
            userModel.setProfileId(null);
            errors.put("profile_id", "add_user_invalid_profile");
        }

        /*
         * Check if user name is in use and unique
         *
         */
        if (StringUtils.isEmpty(userModel.getUserName())) {
            // Empty username is normalized to null. A surviving non-zero profile then still needs
            // a username. For example, profile "3" with username "" ends with errors under both
            // "profile_id" and "username".
            userModel.setUserName(null);
            if (Objects.nonNull(userModel.getProfileId()) && !userModel.getProfileId().equals("0")) {
                errors.put("username", "add_profile_needs_username");
            }
        } else {
            // check user name has been used before or not
            userModel.setUserName(userModel.getUserName().replaceAll("( +)", " ").trim());
            // The uniqueness result replaces any "username_without_profile" already stored under
            // the same key.
            if (!personnelUtilityRepository.isUserNameUnique(userModel))
                errors.put("username", "add_user_username_is_in_use");

            // A username paired with profile "0" also gets an error under "profile_id", alongside
            // the username error set earlier.
            if ("0".equals(userModel.getProfileId()))
                errors.put("profile_id", "add_username_needs_proper_profile");
        }

        /*
         * Set title null if empty or trim title
         *
         */
        if (StringUtils.isEmpty(userModel.getTitle())) {
            userModel.setTitle(null);
        } else
            userModel.setTitle(userModel.getTitle().replaceAll("( +)", " ").trim());

        /*
         * Set defaultBossId to 0 if its empty
         *
         */
        if (StringUtils.isEmpty(userModel.getDefaultBossId())) {
            // Absent or empty boss ids become 0 so later persistence always has a numeric value.
            userModel.setDefaultBossId(0L);
        }

        /*
         * Check if user type valid
         *
         */
        if (Objects.nonNull(userModel.getUserType()) && !personnelUtilityRepository.isUserTypeValid(userModel)) {
            // User type is optional; the repository check runs only when one is supplied.
            errors.put("usertype", "user_type_invalid");
        }

        /*
         * If locale null or empty fill manually with the default value
         *
         */
        if (StringUtils.isEmpty(userModel.getLocale())) {
            // New users without a locale get the fixed default "tr"; a supplied locale is only
            // trimmed.
            userModel.setLocale("tr");
        } else {
            userModel.setLocale(userModel.getLocale().replaceAll("( +)", " ").trim());
        }

        /*
         * Holds Max Data, Voice Data,
         * and other limitations within the given date as a list
         *
         */
        if (!CollectionUtils.isEmpty(userModel.getEditTelNumbers())) {
            // The flag order is (isEdit, isDelete, isSuspend). Edit mode skips the
            // already-recorded check. distinct() drops repeats according to TelNumberEntity
            // equality.
            List<TelNumberEntity> validTelNumbers = getValidTelNumbers(userModel, errors, bundle, true, false, false);
            // Valid entries are kept even when other entries failed; the failures are reported
            // under "tel_number" by the helper.
            if (!validTelNumbers.isEmpty())
                userModel.setParsedEditTelNumbers(validTelNumbers.stream().distinct().collect(Collectors.toList()));
        }

        if (!CollectionUtils.isEmpty(userModel.getAddTelNumbers())) {
            // Add mode rejects numbers that already exist. Its "tel_number" message replaces any
            // message the edit pass stored under the same key.
            List<TelNumberEntity> validTelNumbers = getValidTelNumbers(userModel, errors, bundle, false, false, false);
            if (!validTelNumbers.isEmpty()) {
                userModel.setParsedAddTelNumbers(validTelNumbers.stream().distinct().collect(Collectors.toList()));
            }
        }

        if (!CollectionUtils.isEmpty(userModel.getDeleteTelNumbers())) {
            // Delete mode uses the lighter parse that needs tmp_type but reads no limits.
            List<TelNumberEntity> validTelNumbers = getValidTelNumbers(userModel, errors, bundle, false, true, false);
            if (!validTelNumbers.isEmpty())
                userModel.setParsedDeleteTelNumbers(validTelNumbers.stream().distinct().collect(Collectors.toList()));
        }

        // Each element must be a map with extension, department_id and site_id. A missing key
        // raises NullPointerException and a non-numeric id raises NumberFormatException, and both
        // escape validate because no pre-check runs here.
        if (!CollectionUtils.isEmpty(userModel.getAddExtensions())) {
            List<String> invalidExtensions = new ArrayList<>();
            List<String> invalidSiteDeptPair = new ArrayList<>();
            List<ExtensionRequest> validExtensions = new ArrayList<>();

            for (Object o : userModel.getAddExtensions()) {
                Map<String, Object> entity = (Map<String, Object>) o;
                ExtensionRequest request = ExtensionRequest.builder()
                        .extension(entity.get("extension").toString())
                        .departmentId(Integer.parseInt(entity.get("department_id").toString()))
                        .siteId(Integer.parseInt(entity.get("site_id").toString()))
                        .build();


                // Invoked on every loop iteration, ahead of the PBX lookups for this extension.
                userExtensionRepository.fillPbxIdOfExtensions();

                // The PBX is chosen by the requested site, and the existing-extension lookup is
                // scoped to that PBX.
                Integer pbxId = pbxRepository.getPbxIdForUserExtension(request.getSiteId());
                request.setPbxId(pbxId);
                List<UserExtension> extensionRecords = userExtensionRepository.checkExtensionExistsOnPBX(pbxId, request.getExtension());

                // Company is taken from the department so it can be compared with the site's
                // company when an existing extension is reused.
                request.setCompanyId(companyRepository.getCompanyIdFromDepartmentId(request.getDepartmentId()));
                // check whether given extension existed or not
                if (!extensionRecords.isEmpty()) {
                    // Only the first matching record is inspected. A type other than 0 marks the
                    // extension as in use; a type-0 record may be taken over.
                    if (extensionRecords.get(0).getType() != (short) 0) {
                        invalidExtensions.add(request.getExtension());
                    } else {
                        // Boolean.FALSE.equals(x.equals(y)) is simply "companies differ". The
                        // site/department company comparison is made only for reused type-0
                        // extensions.
                        if (Boolean.FALSE.equals(request.getCompanyId().equals(companyRepository.getCompanyIdFromSiteId(request.getSiteId())))) {
                            invalidSiteDeptPair.add(request.getExtension());
                        } else {
                            // The flag tells the persisting code that an existing type-0 extension
                            // is being taken over rather than created.
                            request.setDeactivateExt(true);
                            validExtensions.add(request);
                        }

                    }


                } else {
                    // An extension unknown on that PBX is accepted without the company comparison.
                    validExtensions.add(request);
                }
            }

            Set<String> extensions = new HashSet<>();
            // Keeps the first request per extension string, since HashSet.add returns false on
            // repeats: "100","100","101" becomes "100","101" even if the two "100"s named
            // different sites.
            List<ExtensionRequest> nonDuplicateValidExtensions = validExtensions.stream().filter(e -> extensions.add(e.getExtension())).toList();

            // In-use errors take precedence over company mismatches. Only one message is stored,
            // and accepted extensions are published only when nothing failed. The list prints as
            // in "[100, 101]" in place of %extension%.
            if (!invalidExtensions.isEmpty()) {
                errors.put("extension", bundle.getString("Extension_in_use").replace("%extension%", String.valueOf(invalidExtensions)));
            } else if (!invalidSiteDeptPair.isEmpty()) {
                errors.put("extension", String.valueOf(invalidSiteDeptPair).concat(" ").concat(bundle.getString("site_department_dont_belong_in_the_same_company")));
            } else {
                userModel.setValidAddExtensions(nonDuplicateValidExtensions);
            }
        }

        // hasLength is false for null and "", so a profile id nulled as invalid above skips this
        // check.
        if(StringUtils.hasLength(userModel.getProfileId())) {
            // Called before the permission read on the next line, so that read follows the cache
            // clear.
            permissionsService.deleteAllPermissionCacheValues();
            // The caller's write level on the profiles settings page.
            Permission permissionForProfiles = permissionsService.userPermissionByUserIdAndPageId(user.getUserId(), "settings.profiles");
            // The write level the requested profile grants on that same page. If the profile has
            // no such page entry, the list is empty and the profile is not restricted.
            List<ProfileDefinitionEntity> requestedProfile = profilesRepository.getPageList(Integer.parseInt(userModel.getProfileId())).stream().filter(p -> p.getPageId().equals("settings.profiles")).toList();
            if(!CollectionUtils.isEmpty(requestedProfile) && Boolean.FALSE.equals(isAuthorizedProfile(permissionForProfiles.getWrite(), requestedProfile.get(0).getWrite()))) {
                errors.put("profile_id", "add_user_unauthorized_profile");
            }
        }

        // Callers treat an empty map as success; the model has been normalized in place either
        // way.
        return errors;
    }

    /**
     * Checks a bulk personnel request in a fixed order and throws BadRequestException with a
     * localized message at the first failure, so only one problem is ever reported.
     */
    public void validateBulkAuthorization(PersonnelListReportRequest request) throws BadRequestException {
        User user = ContextManager.get().getUser();
        Map<Object, Object> properProfiles = profilesService.getUserProfileListForPersonnel();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // The username type must lie in 1 to 11 inclusive: 0 and 12 fail, as does null.
        if (Objects.isNull(request.getUsernameType()) || request.getUsernameType() < 1 || request.getUsernameType() > 11)
            // throw bad request error for username_type
            throw new BadRequestException(bundle.getString("Invalid_username_format"));

        // Only null and "" are rejected; a title of spaces passes because it is not trimmed.
        if (Objects.isNull(request.getTitle()) || request.getTitle().isEmpty())
            // throw bad request error for title
            throw new BadRequestException(bundle.getString("Personnel_title_mandatory"));


        // The message is the localized "missing parameter" text followed by the raw parameter
        // name.
        if (Objects.isNull(request.getCreatePw()))
            // bad request error for create_pw
            throw new BadRequestException(bundle.getString("Missing_parameter") + " create_pw");


        if (Objects.isNull(request.getSendNotification()))
            // bad request error for send_notification
            throw new BadRequestException(bundle.getString("Missing_parameter") + " send_notification");


        // The profile must appear in the allowed list or be 0, the same rule single-user
        // validation uses.
        if (Objects.isNull(request.getProfileId2Set()) || !checkProfileId(properProfiles, request.getProfileId2Set()))
            // throw bad request error for profile_id2set
            throw new BadRequestException(bundle.getString("Invalid_profile"));

        // A task name is demanded only when add2task equals 1. It needs at least four characters:
        // "abc" fails, "abcd" passes.
        if (Objects.nonNull(request.getAdd2task()) && request.getAdd2task().equals(1)) {
            if (Objects.isNull(request.getTaskName()) || request.getTaskName().length() < 4)
                throw new BadRequestException(bundle.getString("Invalid_task_name"));
        }
    }

    /**
     * Matches the id against the "value" entries of the list under "list" using Integer.equals, so
     * a value held as a Long or a String never matches. For values [2, 5]: id 5 gives true, 3
     * gives false, and 0 gives true.
     */
    private boolean checkProfileId(Map<Object, Object> profileMap, Integer profileId) {
        // Check if null profile id given

        if (profileId == null)
            return false;

        // Get proper profile list
        ArrayList<Object> list = (ArrayList<Object>) profileMap.get("list");

        // Check if it is proper
        for (Object row : list) {
            Map<Object, Object> rowMap = (Map<Object, Object>) row;
            if (profileId.equals(rowMap.get("value")))
                return true;
        }

        // 0 is accepted even when it is not listed, standing for "no profile" in the callers.
        return profileId.equals(0);

    }

    /**
     * Checks a partial update: absent fields are left alone, and site, department, profile and
     * username fall back to the stored user when the rules need them. Error keys mostly use
     * "update_" variants, and this method also handles suspended numbers and edited or deleted
     * extensions.
     */
    public Map<String, String> validateForUpdate(UserProfileResponse userModel) throws RequestErrorResponse {

        Map<String, String> errors = new HashMap<>();

        // Get Proper Profiles
        User user = ContextManager.get().getUser();
        Map<Object, Object> properProfiles = profilesService.getUserProfileListForPersonnel();
        // The stored record is loaded up front; its site, department, profile and username fill
        // the gaps the request leaves. The user id goes through toString and parseInt, so it must
        // fit in an int.
        UserEntity currentUser = userRepository.getUserProfileByUserId(Integer.parseInt(userModel.getUserId().toString()));

        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        if (userModel == null)
            throw new RequestErrorResponse(errors, bundle.getString("update_user_fail_message"));

        /**
         * check if site id or department id is attribute of profile update form and first check both is exist or not
         *
         */
        if (Objects.nonNull(userModel.getSiteId()) || Objects.nonNull(userModel.getDepartmentId())) {
            // Three cases: both ids given, only site given (checked against the stored
            // department), or only department given (checked against the stored site).
            if (Objects.nonNull(userModel.getSiteId()) && Objects.nonNull(userModel.getDepartmentId())) {
                if (!personnelUtilityRepository.belongToTheSameCompany(userModel.getSiteId(), userModel.getDepartmentId())) {
                    errors.put("departmentid", "site_department_dont_belong_in_the_same_company");
                } else {
                    // set company_id of the site as defaultCompanyId
                    Integer companyId = companyRepository.getCompanyIdFromSiteId(userModel.getSiteId());
                    // Unlike creation, the default company changes only when the company check
                    // passes.
                    userModel.setDefaultCompanyId(companyId != null ? companyId.toString() : "0");

                }
            } else if (Objects.nonNull(userModel.getSiteId()) && Objects.isNull(userModel.getDepartmentId())) {
                // The stored department id is a string and is parsed to int for the check.
                if (!personnelUtilityRepository.belongToTheSameCompany(userModel.getSiteId(), Integer.parseInt(currentUser.getDefaultDepartmentId()))) {
                    errors.put("departmentid", "site_department_dont_belong_in_the_same_company");
                } else {
                    // set company_id of the site as defaultCompanyId
                    Integer companyId = companyRepository.getCompanyIdFromSiteId(userModel.getSiteId());
                    userModel.setDefaultCompanyId(companyId != null ? companyId.toString() : "0");
                }
            } else if (Objects.isNull(userModel.getSiteId()) && Objects.nonNull(userModel.getDepartmentId())) {
                if (!personnelUtilityRepository.belongToTheSameCompany(Integer.parseInt(currentUser.getDefaultSiteId()), userModel.getDepartmentId())) {
                    errors.put("departmentid", "site_department_dont_belong_in_the_same_company");
                } else {
                    // set company_id of the site as defaultCompanyId
                    Integer companyId = companyRepository.getCompanyIdFromSiteId(Integer.valueOf(currentUser.getDefaultSiteId()));
                    // The site is unchanged here, so the company comes from the stored site.
                    userModel.setDefaultCompanyId(companyId != null ? companyId.toString() : "0");
                }
            }
        }

        /**
         * Check that a given full name does not start with '*'
         *
         */
        if (!StringUtils.isEmpty(userModel.getFullName()) && (userModel.getFullName().replaceAll("( +)", " ").trim().charAt(0) == '*')) {
            // Same '*' rule as creation, but the full name is optional on update and is only
            // normalized when present.
            errors.put("full_name", "add_user_invalid_full_name");
        } else if (!StringUtils.isEmpty(userModel.getFullName())) {
            userModel.setFullName(userModel.getFullName().replaceAll("( +)", " ").trim());
        }

        /**
         * User name can not defined without a profile
         * (If profile id is null or = 0, but username defined)
         *
         */
        if ((Objects.isNull(userModel.getProfileId()) || userModel.getProfileId().equals("0"))
                && (Objects.isNull(currentUser.getProfileId()) || currentUser.getProfileId().equals("0"))
                && !StringUtils.isEmpty(userModel.getUserName())) {
            // Fires only when neither the request nor the stored user has a profile, so an
            // existing profile lets a username be added alone.
            errors.put("username", "username_without_profile");
        }

        /**
         * Profile can not be set without an existing or given user name
         * (If profile id is not null or != 0, but username not defined OR empty)
         *
         */
        if (Objects.isNull(userModel.getUserName())
                && StringUtils.isEmpty(currentUser.getUserName())
                && Objects.nonNull(userModel.getProfileId()) && !userModel.getProfileId().equals("0")) {
            // Uses isNull on the request username, so an explicit "" does not trigger this rule; a
            // missing username is excused if the stored user already has one.
            errors.put("profile_id", "profile_without_username");
        }

        /**
         * Check whether given employee record number being assigned to a user or not
         *
         */
        if (!StringUtils.isEmpty(userModel.getRecordNumber())) {
            userModel.setRecordNumber(userModel.getRecordNumber().replaceAll("( +)", " ").trim());
            // Uniqueness is checked on the requested site, or on the stored site when the request
            // has none. An empty record number is left as sent rather than nulled.
            if (!personnelUtilityRepository.isRecordNoUnique(userModel.getUserId(), Objects.isNull(userModel.getSiteId()) ? Integer.parseInt(currentUser.getDefaultSiteId()) : userModel.getSiteId(), userModel.getRecordNumber())) {
                errors.put("record_number", "update_user_employee_record_number_in_use");
            }
        }

        /**
         * Check if email is matching the email format and if its in use
         *
         */
        if (!StringUtils.isEmpty(userModel.getEmail())) {
            userModel.setEmail(userModel.getEmail().replaceAll("( +)", " ").trim());
            Pattern pattern = Pattern.compile("^(.+)@(.+)$");
            Matcher matcher = pattern.matcher(userModel.getEmail());
            if (!matcher.matches()) {
                // Same format and uniqueness rule as creation, with update-specific keys; an empty
                // email is left untouched.
                errors.put("email", "update_user_invalid_email");
            } else if (!personnelUtilityRepository.isEmailUnique(userModel))
                errors.put("email", "update_user_email_is_in_use");
        }

        /**
         * Check if user name is in use and unique
         *
         */
        if (!StringUtils.isEmpty(userModel.getUserName())) {
            // check user name has been used before or not
            userModel.setUserName(userModel.getUserName().replaceAll("( +)", " ").trim());
            // The username is trimmed before the uniqueness query, so surrounding spaces cannot
            // make a duplicate look new.
            if (!personnelUtilityRepository.isUserNameUnique(userModel))
                errors.put("username", "update_user_username_is_in_use");
        }

        /**
         * Check if a given profile id is proper
         *
         */
        if (!StringUtils.isEmpty(userModel.getProfileId())
                && !checkProfileId(properProfiles, Integer.parseInt(userModel.getProfileId()))) {
            // Unlike creation, an invalid profile id is not nulled, so the permission check below
            // still runs for it if it is numeric.
            errors.put("profile_id", "add_user_invalid_profile");
        }

        /**
         * Check if user type valid
         *
         */
        if (Objects.nonNull(userModel.getUserType()) && !personnelUtilityRepository.isUserTypeValid(userModel)) {
            errors.put("usertype", "user_type_invalid");
        }

        /**
         * Holds Max Data, Voice Data,
         * and other limitations within the given date as a list
         *
         */
        if (!CollectionUtils.isEmpty(userModel.getEditTelNumbers())) {
            List<TelNumberEntity> validTelNumbers = getValidTelNumbers(userModel, errors, bundle, true, false, false);
            if (!validTelNumbers.isEmpty())
                userModel.setParsedEditTelNumbers(validTelNumbers.stream().distinct().collect(Collectors.toList()));
        }

        if (!CollectionUtils.isEmpty(userModel.getAddTelNumbers())) {
            List<TelNumberEntity> validTelNumbers = getValidTelNumbers(userModel, errors, bundle, false, false, false);
            if (!validTelNumbers.isEmpty())
                userModel.setParsedAddTelNumbers(validTelNumbers.stream().distinct().collect(Collectors.toList()));
        }

        if (!CollectionUtils.isEmpty(userModel.getDeleteTelNumbers())) {
            List<TelNumberEntity> validTelNumbers = getValidTelNumbers(userModel, errors, bundle, false, true, false);
            if (!validTelNumbers.isEmpty())
                userModel.setParsedDeleteTelNumbers(validTelNumbers.stream().distinct().collect(Collectors.toList()));
        }

        if (!CollectionUtils.isEmpty(userModel.getSuspendedTelNumbers())) {
            // Suspended numbers exist only on update and use the same light parse as deletes, with
            // tmp_type required.
            List<TelNumberEntity> validTelNumbers = getValidTelNumbers(userModel, errors, bundle, false, false, true);
            if (!validTelNumbers.isEmpty())
                userModel.setParsedSuspendTelNumbers(validTelNumbers.stream().distinct().collect(Collectors.toList()));
        }

        // Cleared by the pre-check below. When any add entry is malformed, the whole add block is
        // skipped instead of throwing.
        boolean addExtensionPermission = true; //for adding extension to the extension list

        if (!CollectionUtils.isEmpty(userModel.getAddExtensions())) {
            // Each entry is built twice only to see whether parsing throws; the built objects are
            // discarded. The second build parses department_id into siteId purely as a numeric
            // check.
            for (Object o : userModel.getAddExtensions()) {
                try {
                    Map<String, Object> entity = (Map<String, Object>) o;
                    ExtensionRequest.builder()
                            .extension(entity.get("extension").toString())
                            .siteId(Integer.parseInt(entity.get("site_id").toString()))
                            .userId(userModel.getUserId())
                            .build();
                } catch (Exception e) {
                    addExtensionPermission = false;
                    // The key is shared, so the last failing entry's message wins. An entry
                    // missing "extension" fails both tries and ends with the department message.
                    errors.put("extension", "can_not_define_extension_without_unknown_site");
                }

                try {
                    Map<String, Object> entity = (Map<String, Object>) o;
                    ExtensionRequest.builder()
                            .extension(entity.get("extension").toString())
                            .siteId(Integer.parseInt(entity.get("department_id").toString()))
                            .userId(userModel.getUserId())
                            .build();
                } catch (Exception e) {
                    addExtensionPermission = false;
                    errors.put("extension", "can_not_define_extension_without_unknown_department");
                }
            }
        }

        // Same reuse, company and duplicate rules as in validate, run only when every entry passed
        // the pre-check.
        if (!CollectionUtils.isEmpty(userModel.getAddExtensions()) && addExtensionPermission) {
            List<String> invalidExtensions = new ArrayList<>();
            List<String> invalidSiteDeptPair = new ArrayList<>();
            List<ExtensionRequest> validExtensions = new ArrayList<>();

            for (Object o : userModel.getAddExtensions()) {
                Map<String, Object> entity = (Map<String, Object>) o;
                ExtensionRequest request = ExtensionRequest.builder()
                        .extension(entity.get("extension").toString())
                        .departmentId(Integer.parseInt(entity.get("department_id").toString()))
                        .siteId(Integer.parseInt(entity.get("site_id").toString()))
                        .build();

                userExtensionRepository.fillPbxIdOfExtensions();

                Integer pbxId = pbxRepository.getPbxIdForUserExtension(request.getSiteId());
                request.setPbxId(pbxId);
                List<UserExtension> extensionRecords = userExtensionRepository.checkExtensionExistsOnPBX(pbxId, request.getExtension());

                request.setCompanyId(companyRepository.getCompanyIdFromDepartmentId(request.getDepartmentId()));
                // check whether given extension existed or not
                if (!extensionRecords.isEmpty()) {
                    if (extensionRecords.get(0).getType() != (short) 0) {
                        invalidExtensions.add(request.getExtension());
                    } else {
                        if (Boolean.FALSE.equals(request.getCompanyId().equals(companyRepository.getCompanyIdFromSiteId(request.getSiteId())))) {
                            invalidSiteDeptPair.add(request.getExtension());
                        } else {
                            request.setDeactivateExt(true);
                            validExtensions.add(request);
                        }
                    }
                } else {
                    validExtensions.add(request);
                }
            }
            Set<String> extensions = new HashSet<>();
            List<ExtensionRequest> nonDuplicateValidExtensions = validExtensions.stream().filter(e -> extensions.add(e.getExtension())).toList();

            if (!invalidExtensions.isEmpty()) {
                errors.put("extension", bundle.getString("Extension_in_use").replace("%extension%", String.valueOf(invalidExtensions)));
            } else if (!invalidSiteDeptPair.isEmpty()) {
                errors.put("extension", String.valueOf(invalidSiteDeptPair).concat(" ").concat(bundle.getString("site_department_dont_belong_in_the_same_company")));
            } else {
                userModel.setValidAddExtensions(nonDuplicateValidExtensions);
            }
        }

        // Same malformed-entry pre-check as for added extensions, applied to edited ones.
        boolean editExtensionPermission = true;
        if (!CollectionUtils.isEmpty(userModel.getEditExtensions())) {
            for (Object o : userModel.getEditExtensions()) {
                try {
                    Map<String, Object> entity = (Map<String, Object>) o;
                    ExtensionRequest.builder()
                            .extension(entity.get("extension").toString())
                            .siteId(Integer.parseInt(entity.get("site_id").toString()))
                            .userId(userModel.getUserId())
                            .build();
                } catch (Exception e) {
                    editExtensionPermission = false;
                    errors.put("extension", "can_not_define_extension_without_unknown_site");
                }

                try {
                    Map<String, Object> entity = (Map<String, Object>) o;
                    ExtensionRequest.builder()
                            .extension(entity.get("extension").toString())
                            .siteId(Integer.parseInt(entity.get("department_id").toString()))
                            .userId(userModel.getUserId())
                            .build();
                } catch (Exception e) {
                    editExtensionPermission = false;
                    errors.put("extension", "can_not_define_extension_without_unknown_department");
                }
            }
        }

        if (!CollectionUtils.isEmpty(userModel.getEditExtensions()) && editExtensionPermission) {
            List<String> invalidExtensions = new ArrayList<>();
            List<String> invalidSiteDeptPair = new ArrayList<>();
            List<ExtensionRequest> validExtensions = new ArrayList<>();

            for (Object o : userModel.getEditExtensions()) {
                Map<String, Object> entity = (Map<String, Object>) o;
                // The user id is included so the existing extension can be looked up for this
                // user.
                ExtensionRequest request = ExtensionRequest.builder()
                        .extension(entity.get("extension").toString())
                        .departmentId(Integer.parseInt(entity.get("department_id").toString()))
                        .siteId(Integer.parseInt(entity.get("site_id").toString()))
                        .userId(userModel.getUserId())
                        .build();

                userExtensionRepository.fillPbxIdOfExtensions();

                Integer pbxId = pbxRepository.getPbxIdForUserExtension(request.getSiteId());
                request.setPbxId(pbxId);
                // Null means this user has no such extension, and the entry is rejected as invalid
                // below.
                UserExtension currentExtensionInfo = pbxRepository.getExtensionInfoByExtensionAndUserId(request.getExtension(), request.getUserId());
                request.setExtension2update(currentExtensionInfo);
                request.setCompanyId(companyRepository.getCompanyIdFromDepartmentId(request.getDepartmentId()));

                // The company comparison runs first for every edit. Then the stored extension must
                // exist and lie on the PBX the requested site resolves to: one stored on PBX 2
                // whose new site resolves to PBX 3 is rejected.
                if (Boolean.FALSE.equals(request.getCompanyId().equals(companyRepository.getCompanyIdFromSiteId(request.getSiteId())))) {
                    invalidSiteDeptPair.add(request.getExtension());
                } else if (Objects.isNull(currentExtensionInfo) || Boolean.FALSE.equals(pbxId.equals(currentExtensionInfo.getPbxId()))) {
                    invalidExtensions.add(request.getExtension());
                } else {
                    validExtensions.add(request);
                }
            }

            // PBX errors take precedence over company errors. Edited extensions are not
            // de-duplicated, unlike added ones.
            if (!invalidExtensions.isEmpty()) {
                errors.put("extension", String.valueOf(invalidExtensions).concat(" ").concat(bundle.getString("given_site_does_not_connected_to_current_pbx")));
            } else if (!invalidSiteDeptPair.isEmpty()) {
                errors.put("extension", String.valueOf(invalidSiteDeptPair).concat(" ").concat(bundle.getString("site_department_dont_belong_in_the_same_company")));
            } else {
                userModel.setValidEditExtensions(validExtensions);
            }
        }

        if (!CollectionUtils.isEmpty(userModel.getDeleteExtensions())) {
            List<String> invalidExtensions = new ArrayList<>();
            List<String> validExtensions = new ArrayList<>();
            for (Object o : userModel.getDeleteExtensions()) {
                String extension = o.toString();
                // The user id is narrowed to int by a cast, so values beyond the int range wrap
                // rather than fail.
                boolean doesExtensionExists = userExtensionRepository.checkExtensionExists((int) userModel.getUserId().longValue(), extension);
                if(!doesExtensionExists)
                    invalidExtensions.add(extension);
                else
                    validExtensions.add(extension);
            }

            // This message is fixed English text rather than a bundle entry, and nothing is
            // published while any extension is missing.
            if (!invalidExtensions.isEmpty())
                errors.put("extension", String.valueOf(invalidExtensions).concat(" ").concat("Requested extension is not found!"));
            else
                userModel.setValidDeleteExtensions(validExtensions);
        }

        if(StringUtils.hasLength(userModel.getProfileId())) {
            permissionsService.deleteAllPermissionCacheValues();
            Permission permissionForProfiles = permissionsService.userPermissionByUserIdAndPageId(user.getUserId(), "settings.profiles");
            List<ProfileDefinitionEntity> requestedProfile = profilesRepository.getPageList(Integer.parseInt(userModel.getProfileId())).stream().filter(p -> p.getPageId().equals("settings.profiles")).toList();
            if(!CollectionUtils.isEmpty(requestedProfile) && Boolean.FALSE.equals(isAuthorizedProfile(permissionForProfiles.getWrite(), requestedProfile.get(0).getWrite()))) {
                // Same caller-versus-profile write-level rule as creation, reported under the
                // update key.
                errors.put("profile_id", "update_user_unauthorized_profile");
            }
        }

        return errors;
    }

    /**
     * Decides whether a caller with the given write level on the profiles page may assign a
     * profile with the given level. Levels 0 and 1 never may, 6 always may, and values outside 0
     * to 6 never may. Levels 2 to 4 may assign an equal level or one of the three fixed enum
     * levels. Level 5 may assign only if COMPANY's enum value is 5 and the requested level is at
     * most that value.
     */
    private boolean isAuthorizedProfile(int permissionForProfiles, int requestedProfilePermission) {
        switch (permissionForProfiles) {
            case 0:
            case 1:
                return false;
            case 2:
            case 3:
            case 4:
                return requestedProfilePermission == permissionForProfiles ||
                        requestedProfilePermission == PermissionTypeEnums.UNAUTHORIZED.getValue() ||
                        requestedProfilePermission == PermissionTypeEnums.USER.getValue() ||
                        requestedProfilePermission == PermissionTypeEnums.UNIT.getValue();
            case 5:
                return permissionForProfiles == PermissionTypeEnums.COMPANY.getValue() && requestedProfilePermission <= PermissionTypeEnums.COMPANY.getValue();
            case 6:
                return true;
            default:
                return false;
        }
    }

    /**
     * Parses one of the four phone lists, chosen by flags, into TelNumberEntity objects. isDelete
     * is tested before isSuspend, so delete wins if both are set. Bad numbers are gathered into a
     * single "tel_number" error while valid ones are returned. A malformed entry throws
     * RequestErrorResponse and aborts the whole validation with the errors gathered so far.
     */
    private List<TelNumberEntity> getValidTelNumbers(UserProfileResponse userModel, Map<String, String> errors,
                                                     ResourceBundle bundle, boolean isEdit, boolean isDelete, boolean isSuspend) throws RequestErrorResponse {
        List<String> invalidTelNumbers = new ArrayList<>();
        List<TelNumberEntity> validTelNumbers = new ArrayList<>();
        List<Object> tels;

        if (isDelete) {
            tels = userModel.getDeleteTelNumbers();
            return validateDeleteOrSuspendedTelNumberEntities(errors, bundle, invalidTelNumbers, validTelNumbers, tels);
        }

        if (isSuspend) {
            tels = userModel.getSuspendedTelNumbers();
            return validateDeleteOrSuspendedTelNumberEntities(errors, bundle, invalidTelNumbers, validTelNumbers, tels);
        }

        // Neither delete nor suspend was requested, so isEdit alone picks the edit list over the
        // add list.
        List<Object> telephoneNumbers = isEdit ? userModel.getEditTelNumbers() : userModel.getAddTelNumbers();

        for (Object tel : telephoneNumbers) {
            // Null elements are skipped silently.
            if (Objects.nonNull(tel)) {
                Map<String, Object> telInfo;
                String number;
                Integer tmpType = null;
                try {
                    telInfo = (Map<String, Object>) tel;
                    // Every non-digit is stripped, so "+1 (555) 010-0000" becomes "15550100000";
                    // the "+" is added back below.
                    number = telInfo.get("telnumbers").toString().replaceAll("[^0-9]", "");
                    // tmp_type is optional here, and a blank value stays null. A non-numeric value
                    // throws and lands in the catch below.
                    Object tmpTypeObj = telInfo.get("tmp_type");
                    if (tmpTypeObj != null && !tmpTypeObj.toString().trim().isEmpty()) {
                        tmpType = Integer.parseInt(tmpTypeObj.toString().trim());
                    }
                } catch (Exception e) {
                    // A missing telnumbers key or a bad cast also lands here, ending validation
                    // for the whole request.
                    errors.put("tel_numbers", bundle.getString("tel_number_or_tmp_type_unspecified"));
                    throw new RequestErrorResponse(errors, bundle.getString("Invalid_parameter_set"));
                }

                number = "+" + number;

                // The number is validated with the leading "+" so it is read in international
                // form.
                boolean isValid = phoneNumberFormat.validateNumber(number);
                if (!isValid) {
                    invalidTelNumbers.add(number + " " + bundle.getString("valid_number"));
                    continue;
                }

                // Splits the number into country code, area code and subscriber number; null means
                // it could not be split.
                TelNumberEntity telNumberEntity = PhoneNumberFormat.extractCountryAndAreaCodeFromPhone(number, null);
                if (telNumberEntity == null) {
                    invalidTelNumbers.add(number + " " + bundle.getString("valid_number"));
                    continue;
                }

                // For edits the repository is never queried because !isEdit short-circuits; only
                // new numbers must not already exist.
                boolean exists = !isEdit
                        && telNumberRepository.doesGivenTelNoExist(telNumberEntity.getAreaCode(),
                        telNumberEntity.getCountryCode(),
                        telNumberEntity.getTelNo().toString());
                if (exists) {
                    invalidTelNumbers.add(number + " " + bundle.getString("has_already_recorded"));
                    continue;
                }

                telNumberEntity.setTmpType(tmpType);

                // Only entries whose tmp_type is 10 get the company line-conflict check.
                if (tmpType != null && tmpType == 10) {
                        LocalDate today = LocalDate.now();
                        // The effective date is the text before the first space of the request's
                        // start date, or today's ISO date when no start date is given.
                        String updateDate = (!Objects.isNull(userModel.getDateRange()) && !Objects.isNull(userModel.getDateRange().getStartDate())) 
                            ? userModel.getDateRange().getStartDate().split(" ")[0] : today.toString();
    
                        Integer newSiteId = userModel.getSiteId();
                        // Creation always supplies a site. An update without one falls back to the
                        // stored user's default site.
                        if (Objects.isNull(newSiteId) && Objects.nonNull(userModel.getUserId()))
                            newSiteId = Integer.valueOf(userRepository.getUserProfileByUserId(Integer.parseInt(userModel.getUserId().toString())).getDefaultSiteId());
                        Integer defaultCompanyId = settingsPersonnelRepository.getDefaultCompanyIdForSite(newSiteId);

                        // Area code followed by the subscriber number, with one "0" prefixed when
                        // the subscriber part has fewer than 7 digits: area 555 with 123456 gives
                        // "5550123456".
                        String gsmNumber = telNumberEntity.getAreaCode().toString()
                                + ((telNumberEntity.getTelNo().toString().length() < 7) ? ("0" + telNumberEntity.getTelNo().toString()) : telNumberEntity.getTelNo().toString());
                        boolean hasConflict = settingsPersonnelRepository.checkLinesConflict(gsmNumber, updateDate, defaultCompanyId);

                        // The conflict message is filled with the number, date and company name,
                        // and the entry is dropped.
                        if (hasConflict) {
                            invalidTelNumbers.add(MessageFormat.format(bundle.getString("personnel_gsm_no_company_control"),
                                    gsmNumber, updateDate, settingsPersonnelRepository.getCompanyName(defaultCompanyId)));
                            continue;
                        }
                }

                // Each optional limit follows one pattern. An absent or null key leaves the entity
                // untouched, and an empty value sets the matching Force flag. A positive integer
                // is stored, while zero, negative or non-numeric values record an error under the
                // field's key and drop the number without listing it as invalid. Example: "25"
                // sets 25, "" forces, "0" drops.
                if (Objects.nonNull(telInfo.get("min_data"))) {
                    if (!StringUtils.isEmpty(telInfo.get("min_data"))) {
                        try {
                            int minData = Integer.parseInt(telInfo.get("min_data").toString());
                            if (isInvalidPositiveInteger(minData)) {
                                errors.put("min_data", bundle.getString("Message_Negative_Timeout"));
                                continue;
                            }
                            telNumberEntity.setMinData(minData);
                        } catch (NumberFormatException e) {
                            errors.put("min_data", bundle.getString("Message_Negative_Timeout"));
                            continue;
                        }
                    } else
                        telNumberEntity.setMinDataForce(true);
                }

                // Same absent, empty, positive or rejected handling as min_data, for max_data.
                if (Objects.nonNull(telInfo.get("max_data"))) {
                    if (!StringUtils.isEmpty(telInfo.get("max_data"))) {
                        try {
                            int maxData = Integer.parseInt(telInfo.get("max_data").toString());
                            if (isInvalidPositiveInteger(maxData)) {
                                errors.put("max_data", bundle.getString("Message_Negative_Timeout"));
                                continue;
                            }
                            telNumberEntity.setMaxData(maxData);
                        } catch (NumberFormatException e) {
                            errors.put("max_data", bundle.getString("Message_Negative_Timeout"));
                            continue;
                        }
                    } else
                        telNumberEntity.setMaxDataForce(true);
                }

                // Same handling for data_limit. An error here also drops the entry even though
                // min_data and max_data were already applied to it.
                if (Objects.nonNull(telInfo.get("data_limit"))) {
                    if (!StringUtils.isEmpty(telInfo.get("data_limit"))) {
                        try {
                            int dataLimit = Integer.parseInt(telInfo.get("data_limit").toString());
                            if (isInvalidPositiveInteger(dataLimit)) {
                                errors.put("data_limit", bundle.getString("Message_Negative_Timeout"));
                                continue;
                            }
                            telNumberEntity.setDataLimit(dataLimit);
                        } catch (NumberFormatException e) {
                            errors.put("data_limit", bundle.getString("Message_Negative_Timeout"));
                            continue;
                        }
                    } else
                        telNumberEntity.setDataLimitForce(true);
                }

                // Same handling for voice_limit.
                if (Objects.nonNull(telInfo.get("voice_limit"))) {
                    if (!StringUtils.isEmpty(telInfo.get("voice_limit"))) {
                        try {
                            int voiceLimit = Integer.parseInt(telInfo.get("voice_limit").toString());
                            if (isInvalidPositiveInteger(voiceLimit)) {
                                errors.put("voice_limit", bundle.getString("Message_Negative_Timeout"));
                                continue;
                            }
                            telNumberEntity.setVoiceLimit(voiceLimit);
                        } catch (NumberFormatException e) {
                            errors.put("voice_limit", bundle.getString("Message_Negative_Timeout"));
                            continue;
                        }
                    } else
                        telNumberEntity.setVoiceLimitForce(true);
                }

                // Same handling for domestic_cost_limit, whose empty value sets the domestic cost
                // Force flag.
                if (Objects.nonNull(telInfo.get("domestic_cost_limit"))) {
                    if (!StringUtils.isEmpty(telInfo.get("domestic_cost_limit"))) {
                        try {
                            int domesticCostLimit = Integer.parseInt(telInfo.get("domestic_cost_limit").toString());
                            if (isInvalidPositiveInteger(domesticCostLimit)) {
                                errors.put("domestic_cost_limit", bundle.getString("Message_Negative_Timeout"));
                                continue;
                            }
                            telNumberEntity.setDomesticCostLimit(domesticCostLimit);
                        } catch (NumberFormatException e) {
                            errors.put("domestic_cost_limit", bundle.getString("Message_Negative_Timeout"));
                            continue;
                        }
                    } else
                        telNumberEntity.setDomesticCostForce(true);
                }

                // Notes are copied as text when present, with no trimming.
                if (telInfo.get("notes") != null)
                    telNumberEntity.setNotes(telInfo.get("notes").toString());

                // A comma-separated id list: "3, 7,,9" becomes [3, 7, 9]. A non-numeric id throws
                // NumberFormatException, which is not caught here and escapes the validator.
                if (Objects.nonNull(telInfo.get("perminant_tariff_id"))) {
                    String tariffIdStr = telInfo.get("perminant_tariff_id").toString().trim();
                    // comma separated list of tariff ids
                    List<Integer> result = Arrays.stream(tariffIdStr.split(","))
                            .map(String::trim)
                            .filter(s -> !s.isEmpty())
                            .map(Integer::parseInt)
                            .collect(Collectors.toList());

                    telNumberEntity.setPermanentTariffIds(result);
                }
                // Only entries that survived every check reach the returned list.
                validTelNumbers.add(telNumberEntity);
            }
        }

        // All invalid numbers share one message in list form, for example "[+15550100000
        // <valid_number text>]".
        if (!invalidTelNumbers.isEmpty())
            errors.put("tel_number", String.valueOf(invalidTelNumbers));

        return validTelNumbers;
    }

    /**
     * Light parse for delete and suspend lists. tmp_type is mandatory, so a missing or non-numeric
     * value throws RequestErrorResponse. There is no existence check and no limit parsing, and the
     * caller's lists are filled and returned.
     */
    private List<TelNumberEntity> validateDeleteOrSuspendedTelNumberEntities(Map<String, String> errors, ResourceBundle bundle, List<String> invalidTelNumbers, List<TelNumberEntity> validTelNumbers, List<Object> tels) throws RequestErrorResponse {
        for (Object tel : tels) {
            if (Objects.nonNull(tel)) {
                Map<String, Object> telInfo;
                String number;
                int tmpType;
                try {
                    telInfo = (Map<String, Object>) tel;
                    number = telInfo.get("telnumbers").toString().replaceAll("[^0-9]", "");
                    // Unlike the add/edit path, a missing tmp_type makes toString fail and aborts
                    // the request.
                    tmpType = Integer.parseInt(telInfo.get("tmp_type").toString());
                } catch (Exception e) {
                    errors.put("tel_numbers", bundle.getString("tel_number_or_tmp_type_unspecified"));
                    throw new RequestErrorResponse(errors, bundle.getString("Invalid_parameter_set"));
                }

                number = "+" + number;

                boolean isValid = phoneNumberFormat.validateNumber(number);
                if (!isValid) {
                    invalidTelNumbers.add(number + " " + bundle.getString("valid_number"));
                    continue;
                }

                TelNumberEntity telNumberEntity = PhoneNumberFormat.extractCountryAndAreaCodeFromPhone(number, null);
                if (Objects.nonNull(telNumberEntity)) {
                    telNumberEntity.setTmpType(tmpType);
                    validTelNumbers.add(telNumberEntity);
                } else {
                    invalidTelNumbers.add(number + " " + bundle.getString("valid_number"));
                }
            }
        }

        if (!invalidTelNumbers.isEmpty())
            errors.put("tel_number", String.valueOf(invalidTelNumbers));
        return validTelNumbers;
    }

    /**
     * Returns true for zero or negative values, so callers reject them; null counts as acceptable.
     * The shown callers pass unboxed ints, so null never reaches it.
     */
    private boolean isInvalidPositiveInteger(Integer value) {
        return value != null && value <= 0;
    }

    /**
     * Returns true when no data source is set, or when the data source's client is unrestricted or
     * lists at least one company the edited user is authorized for. Any failure along the chain,
     * including a missing job or client or a bad id, yields false.
     */
    public boolean checkDataSource(UserProfileResponse userModel) {
        if (Objects.isNull(userModel.getDataSource())) return true;

        try {
            // Looks up the user named in the request, not the caller from the context.
            User user = userService.getUserInfoByUserId(userModel.getUserId().toString());
            List<Integer> userCompanyList = companyRepository.getUserAuthorizedCompanies(user.getUserId());
            AutoUpdaterJobsEntity job = autoUpdateService.getJobById(userModel.getDataSource());
            AutoUpdaterClientsEntity client = autoUpdateService.getClientById(job.getClientId());

            // A client without a company list is not restricted.
            if(Objects.isNull(client.getValidCompanies())) return true;

            // Companies are comma-separated ids, each parsed to int. "3,8" with user companies [8]
            // returns true, while " 8" with a space fails to parse and returns false via the
            // catch.
            List companies = Arrays.asList(client.getValidCompanies().split(","));

            for (int i = 0; i < companies.size(); i++) {
                if (userCompanyList.contains(Integer.parseInt(companies.get(i).toString())))
                    return true;
            }

            return false;
        } catch (Exception e) {
            // Any exception is turned into false, so an error never blocks the request through
            // this method; it just fails the check.
            return false;
        }
    }
}
