/*
 * Serves the user-account side of the personnel settings: one user's details with the
 * organizations that user is authorized on, the paged user list grid and its Excel formats, bulk
 * removal of accounts, an editor changing another user's name, password or profile, and giving a
 * personnel record a new account. Every entry point gets the caller from ContextManager or an
 * argument, loads the caller's message bundle and checks a permission level before it touches
 * data. Each write is followed by clearing the user, profile and permission caches, so later reads
 * see the change. Notifications are never sent here: they are queued as rows through the export
 * report repository, written in the target user's own language. Passwords arrive RSA encrypted,
 * and decryptPassword turns them into text before the update methods see them.
 */
package com.evberex.communicationsuite.services.settings.organization;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.models.entities.settings.ProfileDefinitionEntity;
import com.evberex.communicationsuite.models.entities.settings.UserSettingsEntity;
import com.evberex.communicationsuite.models.entities.table.EmailQueueEntity;
import com.evberex.communicationsuite.models.mail.Mail;
import com.evberex.communicationsuite.models.options.settings.OrganizationFilterRequest;
import com.evberex.communicationsuite.models.options.settings.OrganizationFilterResponse;
import com.evberex.communicationsuite.models.reports.FavouriteReport;
import com.evberex.communicationsuite.models.reports.requests.PersonnelListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.ColumnFormat;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.settings.responses.UserResponse;
import com.evberex.communicationsuite.models.settings.responses.permissions.Permission;
import com.evberex.communicationsuite.models.settings.responses.users.UserDataResponse;
import com.evberex.communicationsuite.models.settings.responses.users.UserListResponse;
import com.evberex.communicationsuite.models.settings.responses.users.UserProfileResponse;
import com.evberex.communicationsuite.models.users.AnotherUserUpdateRequest;
import com.evberex.communicationsuite.models.users.AuthorizeUserRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IExportReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.IFavouriteReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.IProfilesRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.IPropertiesRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsCompanyRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsDepartmentRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsPersonnelRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsSiteRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsUserRepository;
import com.evberex.communicationsuite.repositories.interfaces.users.IUserRepository;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.services.interfaces.settings.organization.ISettingsUserService;
import com.evberex.communicationsuite.services.interfaces.users.IUserService;
import com.evberex.communicationsuite.services.reports.ReportOptionsService;
import com.evberex.communicationsuite.utilities.HeaderUtility;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.encryption.Asymmetric;
import com.evberex.communicationsuite.utilities.mail.MailUtility;

import java.security.SecureRandom;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.function.IntFunction;

import org.json.JSONObject;
import org.passay.CharacterData;
import org.passay.CharacterRule;
import org.passay.EnglishCharacterData;
import org.passay.EnglishSequenceData;
import org.passay.IllegalSequenceRule;
import org.passay.PasswordData;
import org.passay.PasswordGenerator;
import org.passay.PasswordValidator;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.util.HtmlUtils;

/**
 * Settings -> Users: the user account list (old grid), user account details, user name / password
 * changes by an administrator, single user authorization, bulk deletion of user accounts and the
 * organization user option list.
 */
@Service
@Validated
public class SettingsUserService implements ISettingsUserService, LoggerSupport {

    /**
     * Page of the personnel details, whose rights decide who may see and authorize a user.
     */
    private static final String PERSONNEL_PAGE_ID = "settings.personnel.summary.list";

    /**
     * Page of the user account list, whose rights decide who may change or delete user accounts.
     */
    private static final String USERS_PAGE_ID = "settings.personnel.users.list";

    /**
     * Key under which the caller's column visibility is stored and read, and also the report id
     * and the edit action's target in the grid response.
     */
    private static final String REPORT_NAME = "settings-personnel-users-list";

    /**
     * Columns of the user account list, in the order of NuxtDefaultHeaderUtility
     * .getSettingsPersonnelUsersDefaultHeader and of the repository's column index sort.
     */
    private static final List<String> USER_LIST_HEADER_NAMES = List.of("Name", "Record_no", "Username",
            "Authentication", "Title", "Email", "Site", "Department", "Profile", "Data_Source", "Created_Date_Time",
            "Update_Date", "Login_date");

    /**
     * Indexes into USER_LIST_HEADER_NAMES (Created_Date_Time, Update_Date, Login_date). Both the
     * grid's datetime formats and the Excel formats use them, so they must move together with any
     * change to the header list.
     */
    private static final int CREATE_DATE_TIME_COLUMN = 10;
    private static final int UPDATE_DATE_COLUMN = 11;
    private static final int LOGIN_DATE_COLUMN = 12;

    /**
     * Used as the mail header, the queue row title and the first argument of the
     * Your_user_information_updated message.
     */
    private static final String MAIL_TITLE = "Communication Suite";

    /**
     * The private key of the pair whose public key the clients encrypt passwords with; the same key
     * the client secured endpoints use (ClientSecureAspect).
     */
    private static final String RSA_PRIVATE_KEY = "RSA_PRIVATE_KEY_PLACEHOLDER";

    /**
     * Together with the four character rules in generatePassword, each generated password holds at
     * least one lower case letter, upper case letter, digit and special character within these 16
     * characters.
     */
    private static final int GENERATED_PASSWORD_LENGTH = 16;

    /**
     * Character class for the special characters that generatePassword requires at least once;
     * passay takes a CharacterData for a CharacterRule, and the error code is the one passay
     * reports when a rule on this class fails.
     */
    private static final CharacterData PASSWORD_SPECIAL = new CharacterData() {
        @Override
        public String getErrorCode() {
            return "INSUFFICIENT_SPECIAL";
        }

        @Override
        public String getCharacters() {
            return "!#$%&*+-=?@_";
        }
    };

    /**
     * A single generator backed by SecureRandom, kept for the life of the service and used for
     * every generated password.
     */
    private final PasswordGenerator passwordGenerator = new PasswordGenerator(new SecureRandom());

    /**
     * Collaborators injected through the constructor; the service keeps no per-request state of
     * its own, because the caller always comes from ContextManager or from an argument.
     */
    private final ISettingsUserRepository userSettingRepository;
    private final IUserRepository userRepository;
    private final IUserService userService;
    private final IPermissionsService permissionsService;
    private final IPermissionsRepository permissionsRepository;
    private final IProfilesRepository profilesRepository;
    private final ISettingsCompanyRepository companyRepository;
    private final ISettingsSiteRepository siteRepository;
    private final ISettingsDepartmentRepository departmentRepository;
    private final ISettingsPersonnelRepository personnelRepository;
    private final IFavouriteReportRepository favouriteReportRepository;
    private final IExportReportRepository exportReportRepository;
    private final IPropertiesRepository propertiesRepository;
    private final OrgRequestEditorService orgRequestEditorService;
    private final ReportOptionsService reportOptionsService;
    private final HeaderUtility headerUtility;
    private final MailUtility mailUtility;
    private final Asymmetric asymmetric;

    public SettingsUserService(final ISettingsUserRepository userSettingRepository,
                               final IUserRepository userRepository,
                               final IUserService userService,
                               final IPermissionsService permissionsService,
                               final IPermissionsRepository permissionsRepository,
                               final IProfilesRepository profilesRepository,
                               final ISettingsCompanyRepository companyRepository,
                               final ISettingsSiteRepository siteRepository,
                               final ISettingsDepartmentRepository departmentRepository,
                               final ISettingsPersonnelRepository personnelRepository,
                               final IFavouriteReportRepository favouriteReportRepository,
                               final IExportReportRepository exportReportRepository,
                               final IPropertiesRepository propertiesRepository,
                               final OrgRequestEditorService orgRequestEditorService,
                               final ReportOptionsService reportOptionsService,
                               final HeaderUtility headerUtility,
                               final MailUtility mailUtility,
                               final Asymmetric asymmetric) {
        this.userSettingRepository = userSettingRepository;
        this.userRepository = userRepository;
        this.userService = userService;
        this.permissionsService = permissionsService;
        this.permissionsRepository = permissionsRepository;
        this.profilesRepository = profilesRepository;
        this.companyRepository = companyRepository;
        this.siteRepository = siteRepository;
        this.departmentRepository = departmentRepository;
        this.personnelRepository = personnelRepository;
        this.favouriteReportRepository = favouriteReportRepository;
        this.exportReportRepository = exportReportRepository;
        this.propertiesRepository = propertiesRepository;
        this.orgRequestEditorService = orgRequestEditorService;
        this.reportOptionsService = reportOptionsService;
        this.headerUtility = headerUtility;
        this.mailUtility = mailUtility;
        this.asymmetric = asymmetric;
    }

    /* ------------------------------------------------------------------ user details */

    /**
     * The user's profile, extensions and numbers, with the organizations the user is additionally
     * authorized on under the user's own profile.
     */
    @Override
    public UserDataResponse getUserInfo(Integer id) {
        // The profile id comes as text: a missing profile or an empty id leaves profileId null, so
        // buildUserData adds no authorized-organization lists; a non-numeric id makes
        // Integer.valueOf throw NumberFormatException.
        UserProfileResponse profile = userService.getUserProfileByUserId(id);
        Integer profileId = Objects.isNull(profile) || !StringUtils.hasLength(profile.getProfileId()) ? null
                : Integer.valueOf(profile.getProfileId().trim());
        return buildUserData(id, profile, profileId);
    }

    /**
     * Same as getUserInfo, but the authorized organizations are given for the profile the caller is
     * about to assign (the profile id comes as the query parameter's text).
     */
    @Override
    public UserDataResponse getUserAuthorizedInfo(Integer id, String profileId) {
        UserProfileResponse profile = userService.getUserProfileByUserId(id);
        // The profileId text must be non-null and numeric, since it is trimmed and parsed with no
        // fallback; its value decides which authorized-organization lists come back, not the
        // user's current profile.
        return buildUserData(id, profile, Integer.valueOf(profileId.trim()));
    }

    private UserDataResponse buildUserData(Integer id, UserProfileResponse profile, Integer profileId) {
        // The caller's bundle is used here only for the Unauthorized message.
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        UserDataResponse response = new UserDataResponse();

        // An unknown id gives an empty profile.
        if (Objects.isNull(profile) || Objects.isNull(profile.getUserId())) {
            response.setResult("fail");
            return response;
        }

        // The read check (last argument false) decides whether the caller may see the user at all;
        // a null or UNAUTHORIZED level throws, so none of the details below are filled for such a
        // caller.
        Integer readLevel = userRepository.getPermissionLevelToExecuteOverUser(PERSONNEL_PAGE_ID, user.getUserId(), id, false);
        if (Objects.isNull(readLevel) || readLevel.equals(PermissionTypeEnums.UNAUTHORIZED.getValue())) {
            throw new AuthorizedException(bundle.getString("Unauthorized"));
        }
        // The write level feeds only the editable flag, so a caller may see the details without
        // being allowed to change them.
        Integer writeLevel = userRepository.getPermissionLevelToExecuteOverUser(PERSONNEL_PAGE_ID, user.getUserId(), id, true);

        // A login type of "bill", compared case-insensitively, changes which telephone numbers
        // getPersonalTelNumbers returns; a null login type counts as not bill.
        boolean isBillApp = Objects.nonNull(ContextManager.get().getLoginType())
                && ContextManager.get().getLoginType().equalsIgnoreCase("bill");

        response.setResult("success");
        response.setProfile(profile);
        response.setExtensions(userService.getAllExtensionsByUserId(id));
        response.setTelNumbers(userService.getPersonalTelNumbers(id, isBillApp));
        response.setContinuingImport(personnelRepository.doesImportContinue());
        // The client gets 1 when isEditor accepts the caller's write level over this user and 0
        // otherwise.
        response.setEditable(isEditor(writeLevel) ? 1 : 0);
        setAuthorizedOrganizations(response, id, profileId);
        return response;
    }

    /**
     * A profile whose widest read right is company level lists the user's authorized companies;
     * site level the sites, department level the departments, and unit level both sites and
     * departments. Administrator and user level profiles have no such lists. Entries carry the
     * negative id, as the authorization rows are read back (and written back with their absolute
     * value).
     */
    private void setAuthorizedOrganizations(UserDataResponse response, Integer userId, Integer profileId) {
        // No profile (null) or the empty profile 0 gives no lists at all.
        if (Objects.isNull(profileId) || profileId == 0) {
            return;
        }
        // Takes the highest read value over all pages of the profile and skips null reads. For
        // example, pages with reads 2 and 5 give 5. A profile with no pages, or only null reads,
        // falls back to UNAUTHORIZED, which matches none of the branches below.
        int level = profilesRepository.getPageList(profileId).stream()
                .map(ProfileDefinitionEntity::getRead)
                .filter(Objects::nonNull)
                .mapToInt(Short::intValue)
                .max()
                .orElse(PermissionTypeEnums.UNAUTHORIZED.getValue());

        // The three checks are independent ifs rather than else-ifs, so a UNIT level fills both
        // the site and the department list.
        if (level == PermissionTypeEnums.COMPANY.getValue()) {
            response.setAuthorizedCompanies(toOptions(companyRepository.getUserAuthorizedCompaniesNegative(userId),
                    companyRepository::getCompanyNameById));
        }
        // Sites come for SITE level and also for UNIT level.
        if (level == PermissionTypeEnums.SITE.getValue() || level == PermissionTypeEnums.UNIT.getValue()) {
            response.setAuthorizedSites(toOptions(siteRepository.getUserAuthorizedSitesNegative(userId),
                    siteRepository::getSiteNameById));
        }
        // Departments come for DEPARTMENT level and also for UNIT level.
        if (level == PermissionTypeEnums.DEPARTMENT.getValue() || level == PermissionTypeEnums.UNIT.getValue()) {
            response.setAuthorizedDepartments(toOptions(departmentRepository.getUserAuthorizedDepartmentsNegative(userId),
                    departmentRepository::getDepartmentNameById));
        }
    }

    /**
     * {text, value} entries for the negative ids; the empty placeholder (0) and rows whose
     * organization no longer exists are left out.
     */
    private List<Map<String, Object>> toOptions(List<Integer> negativeIds, IntFunction<String> nameById) {
        // Builds the list in the same order as the repository returned the ids.
        List<Map<String, Object>> options = new ArrayList<>();
        for (Integer negativeId : negativeIds) {
            // Null entries and 0, the empty placeholder, are skipped before any name lookup.
            if (Objects.isNull(negativeId) || negativeId == 0) {
                continue;
            }
            String name;
            try {
                // The name is looked up by the absolute id. When that lookup finds no row,
                // EmptyResultDataAccessException drops only this entry instead of failing the
                // whole response.
                name = nameById.apply(Math.abs(negativeId));
            } catch (EmptyResultDataAccessException e) {
                continue;
            }
            Map<String, Object> option = new HashMap<>();
            option.put("text", name);
            // The value keeps the negative id: an id of -7 looks up the name of 7 but is sent back
            // as -7.
            option.put("value", negativeId);
            options.add(option);
        }
        return options;
    }

    /* ------------------------------------------------------------------ user list (grid) */

    /**
     * The user account list. With onlyMetaData only the title, visibility and total are filled
     * (enough to decide whether an export is possible); otherwise the page of rows as well.
     */
    @Override
    public ReportResponse getUserList(User user, PersonnelListReportRequest request, String pageId, boolean onlyMetaData) {
        // Total and page rows come from separate repository calls on the same request.
        ReportResponse result = new ReportResponse();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // One total fills the total, filtered and export-size figures alike.
        Long total = userSettingRepository.getTotal(request);
        result.setRecordsTotal(total);
        result.setRecordsFiltered(total);
        result.setExportTotalSize(total);

        // Localizes the fixed column names through the caller's bundle, so headers keep the order
        // of USER_LIST_HEADER_NAMES.
        ArrayList<String> headers = headerUtility.prepareHeaderNamesForNonCallListReports(USER_LIST_HEADER_NAMES, bundle);
        ArrayList<Boolean> visibility = new ArrayList<>();
        JSONObject columnVisibility;
        // Stored visibility is used only when it has one entry per header. Any failure while
        // reading it, or a size mismatch (forced through the IllegalStateException), falls back to
        // the default visibility for that many columns.
        try {
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), REPORT_NAME);
            if (columnVisibility.length() != headers.size()) throw new IllegalStateException();
        } catch (Exception e) {
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
        }
        for (int i = 0; i < headers.size(); i++) {
            // Keys are the column indexes as strings, "0" to "12". Boolean.parseBoolean shows a
            // column only for the text "true" in any case; anything else hides it.
            visibility.add(Boolean.parseBoolean(columnVisibility.get("" + i).toString()));
        }

        result.setReportTitle(bundle.getString("User_List"));
        result.setReportId(REPORT_NAME);
        result.setVisibility(visibility);

        // A null or zero page length is treated like a metadata request: headers come back, but no
        // rows, actions or formats.
        if (onlyMetaData || Objects.isNull(request.getLength()) || request.getLength() == 0) {
            result.setHeaders(headers);
            return result;
        }

        List<UserListResponse> users = userSettingRepository.getUserList(request);
        // LDAP presence is read once and then applies to every row.
        Boolean doesLDAPPropertyExists = userSettingRepository.doesLDAPPropertyExists();
        Permission permission = permissionsService.userPermissionByUserIdAndPageId(user.getUserId(), pageId);
        // An ADMINISTRATOR write right on the page lets every row skip the per-user permission
        // query below.
        boolean isAdministrator = Objects.nonNull(permission) && permission.getWrite() == PermissionTypeEnums.ADMINISTRATOR.getValue();

        ArrayList<ArrayList<String>> rows = new ArrayList<>();
        ArrayList<Map<String, Object>> actionValues = new ArrayList<>();
        for (UserListResponse entry : users) {
            // A null password flag counts as no password.
            boolean doesPasswordExist = Boolean.TRUE.equals(entry.getDoesPasswordExists());
            ArrayList<String> row = new ArrayList<>();
            // Cells are added in the order of USER_LIST_HEADER_NAMES, which the visibility list
            // and the date column indexes depend on.
            row.add(entry.getNameSurname());
            row.add(entry.getRecordNumber());
            row.add(entry.getUserName());
            row.add(getAuthentication(doesPasswordExist, bundle, doesLDAPPropertyExists));
            row.add(entry.getTitle());
            row.add(entry.getEMail());
            row.add(entry.getSite());
            row.add(entry.getDepartment());
            row.add(entry.getProfileName());
            row.add(entry.getDataSource());
            row.add(entry.getCreateDateTime());
            row.add(entry.getUpdateDate());
            row.add(entry.getLoginDate());
            rows.add(row);

            // Only users the caller may change get the edit action.
            Integer userId = Integer.valueOf(entry.getUserId());
            // Callers who are not administrators cost one permission query per row. actionValues
            // stays index-aligned with rows: a row the caller may not change gets null, so the
            // client shows no edit action for it.
            boolean isGranted = isAdministrator || isEditor(
                    userRepository.getPermissionLevelToExecuteOverUser(pageId, user.getUserId(), userId, true));
            if (isGranted) {
                Map<String, Object> actionValue = new HashMap<>();
                actionValue.put("userId", userId);
                // The client receives 1, 2 or 3 as worked out by getLdapActionValue, so it can
                // tell how the edited user signs in.
                actionValue.put("ldap", getLdapActionValue(doesPasswordExist, doesLDAPPropertyExists));
                actionValues.add(actionValue);
            } else {
                actionValues.add(null);
            }
        }

        ArrayList<ActionRouteDetail> actions = new ArrayList<>();
        // A single show-modal action on column 0, the name column, whose per-row values are the
        // list built above.
        ActionRouteDetail editAction = new ActionRouteDetail();
        editAction.setValues(actionValues);
        editAction.setAction("show-modal");
        editAction.setTarget(REPORT_NAME);
        editAction.setColumn(0);
        actions.add(editAction);

        ArrayList<ColumnFormat> formats = new ArrayList<>();
        // The three date columns are marked as datetime for the grid; the same indexes serve the
        // Excel export.
        for (int column : List.of(CREATE_DATE_TIME_COLUMN, UPDATE_DATE_COLUMN, LOGIN_DATE_COLUMN)) {
            ColumnFormat format = new ColumnFormat();
            format.setColumn(column);
            format.setFormat("datetime");
            formats.add(format);
        }

        result.setData(rows);
        result.setHeaders(headers);
        result.setActions(actions);
        result.setFormatColumns(formats);
        result.setDraw(0);
        // Pins one column on the left, the name column that carries the edit action.
        result.setFixedColumnsLeft(1);
        result.setFixedColumnsRight(0);
        return result;
    }

    /**
     * The three date columns of the user list are written as date-times.
     */
    @Override
    public Map<Integer, Integer> getExcelColumnFormat(PersonnelListReportRequest request) {
        // Keys are column indexes and values are export cell format codes; the result is the same
        // for every request.
        Map<Integer, Integer> excelFormat = new HashMap<>();
        excelFormat.put(CREATE_DATE_TIME_COLUMN, ExportCellFormatEnums.DATE_TIME.getValue());
        excelFormat.put(UPDATE_DATE_COLUMN, ExportCellFormatEnums.DATE_TIME.getValue());
        excelFormat.put(LOGIN_DATE_COLUMN, ExportCellFormatEnums.DATE_TIME.getValue());
        return excelFormat;
    }

    /**
     * Password first, then LDAP: a user with a password reads "Manual" even when LDAP is set up.
     */
    private static String getAuthentication(boolean doesPasswordExist, ResourceBundle bundle, Boolean doesLDAPPropertyExists) {
        // For example, a user with a password reads "Manual", one without a password reads "Ldap"
        // when LDAP is set up, and reads "No_password" otherwise; a null LDAP flag counts as no
        // LDAP.
        if (doesPasswordExist) {
            return bundle.getString("Manual");
        }
        if (Boolean.TRUE.equals(doesLDAPPropertyExists)) {
            return bundle.getString("Ldap");
        }
        return bundle.getString("No_password");
    }

    /**
     * 1 without LDAP, 2 for LDAP without a password, 3 for LDAP with one.
     */
    private static Integer getLdapActionValue(boolean doesPasswordExist, Boolean doesLDAPPropertyExists) {
        // For example, with no LDAP property (or a null flag) the answer is 1 whatever the
        // password; with LDAP, a user without a password gives 2 and one with a password gives 3.
        if (!Boolean.TRUE.equals(doesLDAPPropertyExists)) {
            return 1;
        }
        return doesPasswordExist ? 3 : 2;
    }

    /* ------------------------------------------------------------------ bulk delete */

    /**
     * Takes the user accounts (user name, password and profile) of every user the filter selects,
     * within the caller's organizations. The personnel records stay.
     */
    @Override
    public Map<String, String> deleteUsersInBulk(PersonnelListReportRequest request) throws BadRequestException {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // Sets the caller as viewer and narrows the request's organizations by the caller's rights
        // on the users page before the repository deletes anything.
        request.setViewerUserId(user.getUserId());
        orgRequestEditorService.organizationFilterByPermission(user, request, USERS_PAGE_ID);

        // Only an ADMINISTRATOR or COMPANY write right on the users page may delete, so SITE level
        // is refused here even though isEditor accepts it for single changes.
        Integer writePermission = permissionsRepository.findWritePermissionByUserIdAndPageId(user.getUserId(), USERS_PAGE_ID);
        if (Objects.isNull(writePermission) || (!writePermission.equals(PermissionTypeEnums.ADMINISTRATOR.getValue())
                && !writePermission.equals(PermissionTypeEnums.COMPANY.getValue()))) {
            throw new AuthorizedException(bundle.getString("Unauthorized"));
        }

        Map<String, String> response = new HashMap<>();
        // Returns the affected row count. Caches are cleared only when something changed, and each
        // cache is cleared as a whole, because many users may be affected.
        int affectedRows = userSettingRepository.deleteUsersInBulk(request, user.getUserId());
        if (affectedRows > 0) {
            userService.deleteAllUserCacheValues();
            userService.deleteAllUserProfileCacheValues();
            permissionsService.deleteAllPermissionCacheValues();
            // For example, 5 deleted accounts give "5 " followed by the localized Records_deleted
            // text.
            response.put("message", affectedRows + " " + bundle.getString("Records_deleted"));
        } else {
            response.put("message", bundle.getString("No_data"));
        }
        return response;
    }

    /* ------------------------------------------------------------------ user name and password */

    /**
     * An administrator changes another user's account: reset to LDAP sign-in, a new user name, a
     * new password (already decrypted into the request), a new profile; the user is told by mail
     * when asked.
     */
    @Override
    public void updateOtherUserNameAndPassword(AnotherUserUpdateRequest request, Integer userId)
            throws BadRequestException, UnprocessableEntityException {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // Existence is checked before permission, so an unknown id gives Invalid_user rather than
        // Unauthorized.
        if (Objects.isNull(userId) || !Boolean.TRUE.equals(userRepository.doesUserExists(userId))) {
            throw new BadRequestException(bundle.getString("Invalid_user"));
        }
        // Rights are taken on the users page, whereas authorizeUser checks the personnel page.
        Integer writeLevel = userRepository.getPermissionLevelToExecuteOverUser(USERS_PAGE_ID, user.getUserId(), userId, true);
        if (!isEditor(writeLevel)) {
            throw new AuthorizedException(bundle.getString("Unauthorized"));
        }

        // A reset to LDAP ends the call: any name, password, profile or notification in the same
        // request is ignored. The reset is refused when no LDAP property exists, and a false
        // repository result counts as an invalid user.
        if (Boolean.TRUE.equals(request.getResetToLdapPassword())) {
            if (!Boolean.TRUE.equals(userSettingRepository.doesLDAPPropertyExists())) {
                throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
            }
            if (!Boolean.TRUE.equals(userRepository.resetPasswordToLDAP(userId))) {
                throw new BadRequestException(bundle.getString("Invalid_user"));
            }
            clearUserCaches(userId);
            return;
        }

        // A null user name means unchanged, while an all-blank one trims to empty and is refused
        // below.
        String userName = Objects.nonNull(request.getUserName()) ? request.getUserName().trim() : null;
        String password = request.getPassword();
        // At least one of name, password or profile must be asked for; an empty password counts as
        // none.
        if (Objects.isNull(userName) && !StringUtils.hasLength(password) && Objects.isNull(request.getProfileId())) {
            throw new BadRequestException(bundle.getString("Missing_parameter") + " user_name, password");
        }

        // All validation runs before the first write, so a refused name or profile leaves the
        // account untouched.
        if (Objects.nonNull(userName)) {
            if (!StringUtils.hasLength(userName)) {
                throw new BadRequestException(bundle.getString("Invalid_username_format"));
            }
            // A true result means another user already holds the name; the target's own id is left
            // out, so keeping the same name passes.
            if (userRepository.checkUserNameAvailabilityExceptGivenId(userName, userId)) {
                throw new UnprocessableEntityException(bundle.getString("Error_Already_Exist"));
            }
        }
        if (Objects.nonNull(request.getProfileId())) {
            // Profile 0 passes without checks (see checkAssignableProfile) and is then written as
            // given.
            checkAssignableProfile(user, request.getProfileId(), bundle);
        }

        // Zero updated rows is reported as an invalid user.
        if (Objects.nonNull(userName) && userRepository.updateUserName(userName, userId) == 0) {
            throw new BadRequestException(bundle.getString("Invalid_user"));
        }
        if (StringUtils.hasLength(password)) {
            // Only a non-empty password is written.
            userRepository.update(userId, password);
        }
        if (Objects.nonNull(request.getProfileId())) {
            profilesRepository.updateUserProfileId(userId, request.getProfileId());
        }
        // Caches are cleared before the mail is queued, so the change is visible even if
        // notifyUser then throws for a missing address.
        clearUserCaches(userId);

        if (Objects.nonNull(request.getSendNotification()) && request.getSendNotification() == 1) {
            // With no new name in the request, the stored name is read back so the mail can show
            // it.
            String currentUserName = Objects.nonNull(userName) ? userName : userRepository.getUserNameById(userId);
            // The mail shows a password only when this request changed it.
            notifyUser(user, userId, currentUserName, StringUtils.hasLength(password) ? password : null, bundle);
        }
    }

    /* ------------------------------------------------------------------ single authorization */

    /**
     * Gives a personnel record without a user account a user name and a profile. Without LDAP the
     * user also gets a generated password, which only the notification mail tells. A missing mail
     * address is reported (with "mail" in the message) after the user has been authorized.
     */
    @Override
    public void authorizeUser(AuthorizeUserRequest request) throws BadRequestException, UnprocessableEntityException {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        if (Objects.isNull(request.getUserId())) {
            throw new BadRequestException(bundle.getString("Missing_parameter") + " user_id");
        }
        // The name must contain a non-blank character; it is trimmed only after the permission and
        // empty-name checks below.
        if (!StringUtils.hasLength(request.getUserName()) || !StringUtils.hasLength(request.getUserName().trim())) {
            throw new BadRequestException(bundle.getString("Missing_parameter") + " user_name");
        }
        if (Objects.isNull(request.getProfileId())) {
            throw new BadRequestException(bundle.getString("Missing_parameter") + " profile_id");
        }
        if (!Boolean.TRUE.equals(userRepository.doesUserExists(request.getUserId()))) {
            throw new BadRequestException(bundle.getString("Invalid_user"));
        }

        // Authorization requires an editor's write level over the target on the personnel page,
        // not on the users page.
        Integer writeLevel = userRepository.getPermissionLevelToExecuteOverUser(PERSONNEL_PAGE_ID, user.getUserId(), request.getUserId(), true);
        if (!isEditor(writeLevel)) {
            throw new AuthorizedException(bundle.getString("Unauthorized"));
        }
        // Only a user without a user name is authorized here; others are changed as accounts.
        if (!userRepository.isUsernameEmpty(request.getUserId())) {
            throw new BadRequestException(bundle.getString("Invalid_user"));
        }
        // The trimmed name is stored back into the request, which giveAuthorizationToUser and the
        // mail then use.
        request.setUserName(request.getUserName().trim());
        // A true result means the name is taken; unlike the update path, no id is left out because
        // the target has no name yet.
        if (userRepository.checkUserNameAvailability(request.getUserName())) {
            throw new UnprocessableEntityException(bundle.getString("Error_Already_Exist"));
        }
        checkAssignableProfile(user, request.getProfileId(), bundle);

        // With an LDAP property there is no password, and the account relies on LDAP, so the mail
        // has no password line. Without one, a 16-character generated password is stored and shown
        // only in the mail.
        String password = Boolean.TRUE.equals(userSettingRepository.doesLDAPPropertyExists()) ? null : generatePassword();
        userRepository.giveAuthorizationToUser(request, password, user.getUserId());
        // Caches are cleared before notifying, so the new account is visible even when notifyUser
        // throws for a missing mail address.
        clearUserCaches(request.getUserId());

        if (Objects.nonNull(request.getSendNotification()) && request.getSendNotification() == 1) {
            notifyUser(user, request.getUserId(), request.getUserName(), password, bundle);
        }
    }

    /**
     * The caller's write right on the profiles page limits the profiles he may hand out, by the
     * profiles-page write right the profile itself carries: company level up to company level
     * profiles; department, site and unit level only their own level, unit level or user level
     * profiles; administrators any profile.
     */
    private void checkAssignableProfile(User user, Integer profileId, ResourceBundle bundle) throws BadRequestException {
        // Profile 0 skips every check, including the existence check.
        if (profileId == 0) {
            return;
        }
        if (!profilesRepository.doesProfileExists(profileId)) {
            throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
        }
        // The permission cache is emptied before reading, so the check uses the caller's current
        // rights rather than a cached value.
        permissionsService.deleteAllPermissionCacheValues();
        Permission permissionForProfiles = permissionsService.userPermissionByUserIdAndPageId(user.getUserId(), "settings.profiles");
        // A caller with no permission row gets the UNAUTHORIZED value, which the switch then
        // judges like any other level.
        int callerLevel = Objects.isNull(permissionForProfiles) ? PermissionTypeEnums.UNAUTHORIZED.getValue() : permissionForProfiles.getWrite();
        // Keeps the requested profile's own row for the profiles page; a profile with no such row,
        // or with a null write value on it, is accepted without comparison.
        List<ProfileDefinitionEntity> requestedProfile = profilesRepository.getPageList(profileId).stream()
                .filter(page -> "settings.profiles".equals(page.getPageId()))
                .toList();
        if (CollectionUtils.isEmpty(requestedProfile) || Objects.isNull(requestedProfile.get(0).getWrite())) {
            return;
        }
        int requestedLevel = requestedProfile.get(0).getWrite();
        // Cases are raw level values. For 2, 3 and 4, the profile must sit at the caller's own
        // level or be UNAUTHORIZED, USER or UNIT. For 5, any level not above COMPANY's value
        // passes, and 6 accepts every profile. Any other caller level is refused. Example: caller
        // 3 may give a level 3 profile, but not a level 5 one unless 5 is one of those three
        // values.
        boolean isAuthorized = switch (callerLevel) {
            case 2, 3, 4 -> requestedLevel == callerLevel
                    || requestedLevel == PermissionTypeEnums.UNAUTHORIZED.getValue()
                    || requestedLevel == PermissionTypeEnums.USER.getValue()
                    || requestedLevel == PermissionTypeEnums.UNIT.getValue();
            case 5 -> requestedLevel <= PermissionTypeEnums.COMPANY.getValue();
            case 6 -> true;
            default -> false;
        };
        if (!isAuthorized) {
            throw new AuthorizedException(bundle.getString("Unauthorized"));
        }
    }

    /**
     * Queues the "login information updated" mail for the user and a copy of the change for the
     * caller. The user's mail is written in the user's own language.
     */
    private void notifyUser(User user, Integer userId, String userName, String password, ResourceBundle bundle)
            throws UnprocessableEntityException {
        // A null or blank address throws. Because every caller reaches this method only after its
        // writes, the change stays in place when this throws.
        String email = userRepository.getUserEmail(userId);
        if (!StringUtils.hasLength(email) || !StringUtils.hasLength(email.trim())) {
            throw new UnprocessableEntityException(bundle.getString("Authorized_user_has_no_mail"));
        }

        UserProfileResponse profile = userService.getUserProfileByUserId(userId);
        // The user's own locale is lowercased, and "tr" is used when the profile or its locale is
        // missing, so the mail's language never depends on the caller.
        String locale = Objects.nonNull(profile) && StringUtils.hasLength(profile.getLocale()) ? profile.getLocale().toLowerCase() : "tr";
        ResourceBundle userBundle = ResourceBundle.getBundle("messages", new Locale(locale));
        // Profile and user names go into HTML, so each is escaped where it is appended; a missing
        // profile name becomes empty and a missing person name a fixed placeholder.
        String profileName = Objects.nonNull(profile) && Objects.nonNull(profile.getProfileName()) ? profile.getProfileName() : "";
        String name = Objects.nonNull(profile) && StringUtils.hasLength(profile.getName()) ? HtmlUtils.htmlEscape(profile.getName()) : "???";
        // The property is looked up twice, and a missing one leaves the web address in the message
        // empty.
        String webAddress = Objects.nonNull(propertiesRepository.findByKey("NewWebIP"))
                ? propertiesRepository.findByKey("NewWebIP").getValue() : "";

        // The body is HTML joined with <br>; every value that comes from stored data is
        // HTML-escaped before it is appended.
        StringBuilder body = new StringBuilder();
        body.append(userBundle.getString("Dear")).append(" ").append(name).append("<br>");
        body.append(MessageFormat.format(userBundle.getString("Your_user_information_updated"), MAIL_TITLE, webAddress)).append("<br>");
        body.append("<br>").append(userBundle.getString("Your_auth_profile")).append(": ").append(HtmlUtils.htmlEscape(profileName))
                .append("<br>").append(userBundle.getString("Username")).append(": ").append(HtmlUtils.htmlEscape(userName));
        // The password and the request to change it are appended only when a password was passed
        // in.
        if (Objects.nonNull(password)) {
            body.append("<br>").append(userBundle.getString("Password")).append(": ").append(HtmlUtils.htmlEscape(password));
            body.append("<br><br>").append(userBundle.getString("Please_change_you_password"));
        }

        // Queue time is the server's local time, down to milliseconds.
        String queueTime = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").format(LocalDateTime.now());
        // Nothing is sent here: mailUtility wraps the body, and a queue row addressed by the
        // target's user id is inserted with the subject in the user's language.
        String content = mailUtility.buildContentForAuthorizedUser(Mail.builder().contentBody(body.toString()).header(MAIL_TITLE).build());
        exportReportRepository.insert(EmailQueueEntity.builder()
                .userId(userId.longValue())
                .queueTime(queueTime)
                .subject(userBundle.getString("Login_information_updated"))
                .title(MAIL_TITLE)
                .params(content)
                .reportType(20)
                .build());
    }

    /**
     * Draws 16 characters that hold at least one lower case letter, upper case letter, digit and
     * PASSWORD_SPECIAL character each, and redraws until the password has no run of 4
     * alphabetical, numerical or US keyboard characters (the false argument disables wrap-around).
     * The rules are rebuilt on every call.
     */
    private String generatePassword() {
        List<CharacterRule> characterRules = List.of(
                new CharacterRule(EnglishCharacterData.LowerCase, 1),
                new CharacterRule(EnglishCharacterData.UpperCase, 1),
                new CharacterRule(EnglishCharacterData.Digit, 1),
                new CharacterRule(PASSWORD_SPECIAL, 1));
        PasswordValidator sequences = new PasswordValidator(
                new IllegalSequenceRule(EnglishSequenceData.Alphabetical, 4, false),
                new IllegalSequenceRule(EnglishSequenceData.Numerical, 4, false),
                new IllegalSequenceRule(EnglishSequenceData.USQwerty, 4, false));
        String password;
        do {
            password = passwordGenerator.generatePassword(GENERATED_PASSWORD_LENGTH, characterRules);
        } while (!sequences.validate(new PasswordData(password)).isValid());
        return password;
    }

    /**
     * The user cache is cleared as a whole, the profile cache only for this user and the
     * permission cache as a whole; every write path in this service ends here or clears the same
     * caches itself.
     */
    private void clearUserCaches(Integer userId) {
        userService.deleteAllUserCacheValues();
        userService.deleteProfileCache(userId);
        permissionsService.deleteAllPermissionCacheValues();
    }

    /**
     * Administrators, and company and site level users over users inside their organizations, may
     * change a user.
     */
    private static boolean isEditor(Integer level) {
        // Null, DEPARTMENT, UNIT and USER levels are never editors.
        return Objects.nonNull(level) && (level.equals(PermissionTypeEnums.ADMINISTRATOR.getValue())
                || level.equals(PermissionTypeEnums.COMPANY.getValue())
                || level.equals(PermissionTypeEnums.SITE.getValue()));
    }

    /* ------------------------------------------------------------------ password decryption */

    /**
     * Clients send passwords RSA encrypted with the service's public key. No bytes give null, so
     * requests that change no password pass through.
     */
    @Override
    public String decryptPassword(byte[] encryptedPassword) throws Exception {
        // Null or empty input returns null before any key is read.
        if (Objects.isNull(encryptedPassword) || encryptedPassword.length == 0) {
            return null;
        }
        // The private key text is parsed on every call and then used to decrypt; any failure in
        // parsing or decryption propagates as the declared Exception.
        return asymmetric.doRSADecryption(encryptedPassword, asymmetric.readPrivateKey(RSA_PRIVATE_KEY));
    }

    /* ------------------------------------------------------------------ organization user options */

    /**
     * Users for the organization filters, within the organizations the request was already narrowed
     * to by permission. A page id with "write" checks the write right, otherwise the read right,
     * which also lists the caller's person favourite reports (with negative ids).
     */
    @Override
    public OrganizationFilterResponse getUserListByFilter(User user, OrganizationFilterRequest request) {
        OrganizationFilterResponse response = new OrganizationFilterResponse();
        // A missing page id is answered with a 401 status inside the body rather than thrown.
        if (Objects.isNull(request.getPageId())) {
            response.setStatus(HttpStatus.UNAUTHORIZED.value());
            return response;
        }
        String pageId = request.getPageId();
        // Strips the "write:" prefix, so "write:settings.x" becomes "settings.x". isWrite looks at
        // the original id, so it is true whenever the text contains "write", with or without the
        // prefix.
        if (pageId.contains("write:")) {
            pageId = pageId.substring(6);
        }
        boolean isWrite = request.getPageId().contains("write");

        Permission permission = permissionsService.userPermissionByUserIdAndPageId(user.getUserId(), pageId);
        // The chosen right, write or read, must reach at least the USER value; otherwise the body
        // carries a 401 status.
        if (Objects.isNull(permission)
                || (isWrite ? permission.getWrite() : permission.getRead()) < PermissionTypeEnums.USER.getValue()) {
            response.setStatus(HttpStatus.UNAUTHORIZED.value());
            return response;
        }

        // When the caller's setting for this page asks for it, descriptions use the organization
        // text without the company part.
        boolean companyNameTrim = Boolean.TRUE.equals(permissionsService.companyNameTrim(user.getUserId(), pageId));
        List<UserResponse> data = new ArrayList<>();
        for (UserSettingsEntity entity : userSettingRepository.getUserListByFilter(user.getUserId(), request)) {
            data.add(mapToUserResponse(entity, companyNameTrim));
        }
        // The count comes from its own query, so it can exceed the number of rows in the page.
        int rowCount = userSettingRepository.getCountUserListByFilter(user, request);

        // Favourite reports are listed only for read requests.
        if (!isWrite) {
            // Matches the caller's person call report favourites whose names contain grid,
            // transfer or subject, narrowed further by the search text.
            List<FavouriteReport> favouriteReports = favouriteReportRepository.getFavouriteReportListByUrlAndName(
                    user.getUserId(), List.of("report/call/%/person"),
                    Arrays.asList("%grid%", "%transfer%", "%subject%"), request.getSearchText());
            for (FavouriteReport favouriteReport : favouriteReports) {
                if (Objects.nonNull(favouriteReport)) {
                    // favourite reports get negative ids so they don't collide with real user ids
                    data.add(UserResponse.builder()
                            .userId(-favouriteReport.getId().intValue())
                            .firstName(favouriteReport.getName())
                            .status(1)
                            .build());
                    // Each favourite adds one to the count as well as one entry.
                    rowCount++;
                }
            }
        }

        // The limit defaults to 50. Favourites come after the users, so they are the first to be
        // cut: for example, 48 users and 5 favourites give 50 entries and a row count of 53.
        int rowCountLimit = Objects.nonNull(request.getRowCount()) ? request.getRowCount() : 50;
        response.setStatus(HttpStatus.OK.value());
        response.setRowCount(rowCount);
        // Copies the sublist, so the response does not hold a view onto the working list.
        response.setData(new ArrayList<>(data.subList(0, Math.min(rowCountLimit, data.size()))));
        response.setContinuingImport(personnelRepository.doesImportContinue());
        return response;
    }

    /**
     * The user id text must be numeric; the status is trimmed and parsed, and an empty status
     * gives null.
     */
    private static UserResponse mapToUserResponse(UserSettingsEntity entity, boolean companyNameTrim) {
        return UserResponse.builder()
                .userId(Integer.valueOf(entity.getUserId()))
                .firstName(entity.getFirstName())
                .description(companyNameTrim && Objects.nonNull(entity.getOrganizationWithoutCompany())
                        ? entity.getOrganizationWithoutCompany() : entity.getOrganization())
                .recordNumber(entity.getEmployeeRecordNumber())
                .email(entity.getEmail())
                .gsmNo(entity.getGsmNo())
                .status(StringUtils.hasLength(entity.getStatus()) ? Integer.valueOf(entity.getStatus().trim()) : null)
                .build();
    }
}
