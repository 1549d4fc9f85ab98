/*
 * Manages a user's saved ("favourite") report definitions: listing them (one variant cached),
 * creating, editing, deleting, searching, and describing the schedules linked to one favourite.
 * Store and update turn a request form into a favourite plus a scheduled report through
 * FavouriteReportRequestMapper. They then check that the view-authorisation and recipient IDs
 * exist and are not negative, and limit them to the organisation units the caller may write to,
 * before saving through the repositories and linking schedules in the join repository. Update and
 * delete also clear caches and queue a notification mail to the report's owner when another user
 * made the change. Nearly every method reads the caller from ContextManager, so a request context
 * with a user must be set.
 */
package com.evberex.communicationsuite.services.reports.favourite;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.dashboards.CustomDashboard;
import com.evberex.communicationsuite.models.entities.permissions.PermissionEntity;
import com.evberex.communicationsuite.models.entities.schedulars.reportServices.ScheduledFavouriteReportEntity;
import com.evberex.communicationsuite.models.entities.table.EmailQueueEntity;
import com.evberex.communicationsuite.models.frequent.SearchResponse;
import com.evberex.communicationsuite.models.mail.Mail;
import com.evberex.communicationsuite.models.options.settings.OrganizationFilterRequest;
import com.evberex.communicationsuite.models.reports.FavouriteReport;
import com.evberex.communicationsuite.models.reports.ScheduledFavouriteReport;
import com.evberex.communicationsuite.models.reports.ScheduledReport;
import com.evberex.communicationsuite.models.reports.executive.ExecutiveSummaryRow;
import com.evberex.communicationsuite.models.reports.responses.ScheduledReportResponse;
import com.evberex.communicationsuite.models.settings.responses.CompanyResponse;
import com.evberex.communicationsuite.models.settings.responses.DepartmentResponse;
import com.evberex.communicationsuite.models.settings.responses.ProfileResponse;
import com.evberex.communicationsuite.models.settings.responses.SiteResponse;
import com.evberex.communicationsuite.models.settings.responses.UserResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IExportReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.ISiteUtilityRepository;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.ICustomDashboardRepository;
import com.evberex.communicationsuite.repositories.interfaces.frequent.IReportSearchRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.IScheduledFavouriteReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.IScheduledReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.executive.IExecutiveSummaryRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.IFavouriteReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.IProfilesRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsCompanyRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsDepartmentRepository;
import com.evberex.communicationsuite.repositories.interfaces.users.IUserRepository;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.filters.UserAuthorizedOrgProviderService;
import com.evberex.communicationsuite.services.interfaces.reports.favourite.IFavouriteReportService;
import com.evberex.communicationsuite.services.interfaces.reports.scheduled.IScheduledReportService;
import com.evberex.communicationsuite.services.interfaces.settings.organization.ISettingsCompanyService;
import com.evberex.communicationsuite.services.interfaces.settings.organization.ISettingsDepartmentService;
import com.evberex.communicationsuite.services.interfaces.settings.organization.ISettingsSiteService;
import com.evberex.communicationsuite.services.interfaces.settings.organization.ISettingsUserService;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.mail.MailUtility;
import com.evberex.communicationsuite.utilities.mapper.FavouriteReportRequestMapper;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;

/**
 * Spring service bean; every collaborator arrives through the constructor at the end of the class
 * and is held in the fields below, which are only read after construction.
 */
@Service

public class FavouriteReportService implements IFavouriteReportService, LoggerSupport {

    /**
     * Wraps a notification body into the mail layout that update and delete queue for the report
     * owner.
     */
    private MailUtility mailUtility;
    /**
     * Parses serialised report parameters into a JSONObject so the executive and comparison IDs
     * can be read from them.
     */
    private ReportUtility reportUtility;

    /**
     * Supplies owner details, email addresses and the user-existence checks used when validating
     * view authorisation and recipients.
     */
    private IUserRepository userRepository;
    private IProfilesRepository profilesRepository;

    /**
     * These settings services list the users, sites, departments and companies visible to the
     * caller; only getOrganizationListsAccordingToPermission uses them.
     */
    private ISettingsUserService settingsUserService;
    private ISettingsSiteService settingsSiteService;
    /**
     * Is given the shared filter request before the organisation listings in
     * getOrganizationListsAccordingToPermission run.
     */
    private OrgRequestEditorService orgRequestEditorService;
    /**
     * Existence checks for site IDs in view-authorisation and recipient lists.
     */
    private ISiteUtilityRepository siteUtilityRepository;
    private ISettingsCompanyRepository companyRepository;
    /**
     * Source of the read and write flags per page ID that drive listing visibility and the
     * organisation filters.
     */
    private IPermissionsRepository permissionsRepository;
    /**
     * Used here to clear the scheduled-report cache and to render schedule days and receivers for
     * getScheduledListByFavId.
     */
    private IScheduledReportService scheduledReportService;
    private IReportSearchRepository reportSearchRepository;
    private IExportReportRepository exportReportRepository;
    private ISettingsCompanyService settingsCompanyService;
    private ISettingsDepartmentRepository departmentRepository;
    private ISettingsDepartmentService settingsDepartmentService;
    private ICustomDashboardRepository customDashboardRepository;
    /**
     * Main store for favourites, their join rows to schedules, and the in-use lookups used before
     * deletion.
     */
    private IFavouriteReportRepository favouriteReportRepository;
    private IScheduledReportRepository scheduledReportRepository;
    private IExecutiveSummaryRepository executiveSummaryRepository;
    private UserAuthorizedOrgProviderService userAuthorizedOrgProviderService;
    /**
     * Join table between favourites and scheduled reports; one schedule may be linked to several
     * favourites.
     */
    private IScheduledFavouriteReportRepository scheduledFavouriteReportRepository;

    /**
     * Results are cached for 24 hours only when hide is 1, keyed by user, comparison flag and
     * usedIn; any other hide value always goes to the repository, and null results are never
     * cached. comparison must not be null, since equals is called on it.
     */
    @Override
    @Cacheable(
            value = "favouriteReports",
            key = "'userId_' + #userId + '_' + #comparison + '_' + #usedIn",
            cacheManager = "Guava24HourCacheManager",
            unless = "#result == null",
            condition = "#hide==1")
    public List<FavouriteReport> index(Integer userId, Integer hide, Integer comparison, Integer usedIn) {
        // The caller's read flag for the "report.favourite" page is handed to the repository,
        // which uses it to decide which favourites the user may see.
        PermissionEntity permissionEntity = permissionsRepository.getUserPermissionByUserIdAndPageId(userId,
                "report.favourite");
        List<FavouriteReport> favouriteReports = favouriteReportRepository.getFavouriteReportList(userId,
                permissionEntity.getReadF(), hide, usedIn);
        // With comparison equal to 1, favourites whose URL is exactly "report/comparison" are
        // dropped; for example three favourites with one comparison report give a list of two.
        if (comparison.equals(1)) {
            return favouriteReports.stream()
                    .filter(favouriteReport -> !favouriteReport.getUrl()
                            .equals("report/comparison"))
                    .toList();
        }
        return favouriteReports;
    }

    /**
     * Eviction is done entirely by the annotation, which clears every entry of the
     * favouriteReports cache; the body has nothing to do.
     */
    @Override
    @CacheEvict(value = "favouriteReports", allEntries = true, cacheManager = "Guava24HourCacheManager")
    public void deleteAllFavouriteCacheValues() {
        //cache is removed
    }

    /**
     * The userId is not part of the eviction: allEntries clears the cached lists of all users at
     * once.
     */
    @Override
    @CacheEvict(value = "favouriteReports", allEntries = true,
            cacheManager = "Guava24HourCacheManager")
    public void deleteFavouriteCacheValues(Integer userId) {
        //cache is removed
    }

    /**
     * Filtered listing that is never cached; like the cached variant it passes the caller's read
     * flag for "report.favourite" to the repository.
     */
    @Override
    public List<FavouriteReport> index(Integer userId, String description, Integer isPublic, Integer isScheduled, Integer hide, Integer usedIn) {
        PermissionEntity permissionEntity = permissionsRepository.getUserPermissionByUserIdAndPageId(userId,
                "report.favourite");
        return favouriteReportRepository.getFavouriteReportListByFilter(userId, description, isPublic, isScheduled,
                permissionEntity.getReadF(), hide, usedIn);
    }

    /**
     * Loads one favourite for the current user; the edit flag and the template report are passed
     * through unchanged to the repository.
     */
    @Override
    public FavouriteReport show(Integer id, Boolean edit, FavouriteReport favouriteReport) {
        User user = ContextManager.get().getUser();

        return favouriteReportRepository.getFavouriteById(user, id, edit, favouriteReport);
    }

    /**
     * Creates a favourite, and when it is scheduled also a scheduled report and the join row
     * between them, after validating view authorisation and recipients.
     */
    @Override
    public void store(MultiValueMap<String, String> form) throws BadRequestException {
        Integer userId = ContextManager.get().getUser().getUserId();

        // The mapper returns null when a required field is missing; otherwise index 0 holds the
        // FavouriteReport and index 1 the ScheduledReport.
        FavouriteReportRequestMapper mapper = new FavouriteReportRequestMapper();
        ArrayList<Object> objects = mapper.map(form);
        if (Objects.isNull(objects)) {
            throw new BadRequestException(
                    "Cannot create favourite report. Following fields are required: name, url, parameters, description, global, scheduled.");
        }
        FavouriteReport favouriteReport = (FavouriteReport) objects.get(0);
        ScheduledReport scheduledReport = (ScheduledReport) objects.get(1);

        // A global report without view authorisation gets an empty object so
        // orgFilterForFRViewAuth can fill it with the caller's allowed units; a non-global report
        // never keeps any view authorisation.
        if (favouriteReport.getGlobal() == 1 && favouriteReport.getViewAuthorisation() == null) {
            favouriteReport.setViewAuthorisation(new JSONObject("{}"));
        } else if (favouriteReport.getGlobal() == 0) {
            favouriteReport.setViewAuthorisation(null);
        }
        // Both checks read the raw "view_authorisation" form value, not the mapped report, so they
        // still run when the mapper dropped or changed it.
        checkNegativeValueViewAuth(form);
        checkExistenceOfValuesForViewAuth(form);

        // Must follow the global handling above, because it returns at once when view
        // authorisation is null and may add or clear entries on the report.
        orgFilterForFRViewAuth(favouriteReport, "report.favourite");

        // Receiver and recipient checks only run for scheduled favourites; an unscheduled one
        // never has its schedule parameters inspected.
        if (favouriteReport.getScheduled() == 1) {
            scheduledReportRepository.checkReceiver(scheduledReport.getParameters(),
                    scheduledReport.getReportType());

            checkExistenceOfRecipientsForScheduledReport(scheduledReport.getParameters());
            orgFilterForSCRecipients(scheduledReport.getParameters(), "report.scheduled");
        }
        // A leading slash is stripped so stored URLs match the plain forms compared elsewhere, for
        // example "/report/executive" becomes "report/executive".
        if (favouriteReport.getUrl().startsWith("/")) {
            favouriteReport.setUrl(favouriteReport.getUrl()
                    .substring(1));
        }

        // The ID is cleared so a new favourite is stored whatever ID the form carried, and the
        // owner is set to the caller.
        favouriteReport.setId(null);
        favouriteReport.setOperationalUserId((long) userId);
        scheduledReport.setOperationUserId(favouriteReport.getOperationalUserId());
        // The schedule is saved first and the favourite second, because the join row written next
        // needs the IDs returned by both saves.
        if (favouriteReport.getScheduled() == 1) {
            scheduledReport.setStatus(1);
            scheduledReport.setId(scheduledReportRepository.save(scheduledReport));
            favouriteReport.setId(favouriteReportRepository.save(favouriteReport));

            ArrayList<Object> favouriteId = new ArrayList<>();
            favouriteId.add(favouriteReport.getId());
            scheduledFavouriteReportRepository.save(favouriteId, scheduledReport.getId());

        } else {
            // For an unscheduled favourite the returned ID is not needed, since no join row is
            // written.
            favouriteReportRepository.save(favouriteReport);
            getLogger().debug("No joint reports ");
        }
        getLogger().debug("### cache cont");
    }

    /**
     * Replaces only the stored parameters of an existing favourite, plus its name and description
     * when both are sent, then drops the custom-dashboard cache entries tied to this favourite ID.
     */
    @Override
    public void updateParameter(MultiValueMap<String, String> form, String id)
            throws BadRequestException {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages",
                new Locale(user.getLocale()));

        String name = null;
        String description = null;
        JSONObject parameter;
        // A missing parameters field, an empty value and invalid JSON all end in the same
        // localized "Incorrect_parameters" error; the inner BadRequestException is caught by the
        // catch below and thrown again with that same message.
        try {
            if (!Objects.nonNull(form.get("parameters")) || StringUtils.isEmpty(
                    form.get("parameters")
                            .get(0))) {
                throw new BadRequestException(bundle.getString("Incorrect_parameters"));
            }
            parameter = new JSONObject(form.get("parameters")
                    .get(0));
        } catch (Exception e) {
            throw new BadRequestException(bundle.getString("Incorrect_parameters"));
        }
        // An empty name counts as absent, while an empty description still counts as present.
        if (Objects.nonNull(form.get("name")) && !StringUtils.isEmpty(form.get("name")
                .get(0))) {
            name = form.get("name")
                    .get(0);
        }
        if (Objects.nonNull(form.get("description"))) {
            description = form.get("description")
                    .get(0);
        }
        // The path ID is parsed with Integer.parseInt, so a non-numeric ID fails with
        // NumberFormatException rather than BadRequestException.
        favouriteReportRepository.updateParameter(parameter.toString(), Integer.parseInt(id));
        // Name and description are written only as a pair; sending just one of them changes
        // neither.
        if (name != null && description != null) {
            favouriteReportRepository.updateNameDescription(name, description, Integer.parseInt(id));
        }

        customDashboardRepository.deleteCustomDashCacheByFavId(Integer.parseInt(id));
    }

    /**
     * Edits a favourite and reconciles its schedules, rewrites linked executive or comparison
     * reports, clears caches, and queues a notification mail to the owner when the editor is
     * someone else.
     */
    @Override
    public void update(MultiValueMap<String, String> form, String id) throws BadRequestException {
        User user = ContextManager.get().getUser();
        Integer userId = user.getUserId();
        ResourceBundle bundle = ResourceBundle.getBundle("messages",
                new Locale(ContextManager.get().getUser().getLocale()));

        FavouriteReportRequestMapper mapper = new FavouriteReportRequestMapper();
        ScheduledFavouriteReport scheduledFavouriteReport = new ScheduledFavouriteReport();
        // A missing favourite comes back as an object with a null ID rather than null, which is
        // why the ID is tested here.
        FavouriteReport tmpFavReport = favouriteReportRepository.getFavouriteById(user, Integer.parseInt(id), false, null);
        if (Objects.isNull(tmpFavReport.getId())) {
            throw new BadRequestException(bundle.getString("favourite_report_does_not_exist"));
        }
        ArrayList<Object> objects = mapper.map(form);
        if (Objects.isNull(objects)) {
            throw new BadRequestException(
                    "Cannot create favourite report. Following fields are required: name, url, parameters, description, global, scheduled.");
        }
        FavouriteReport favouriteReport = (FavouriteReport) objects.get(0);
        ScheduledReport scheduledReport = (ScheduledReport) objects.get(1);

        // The stored version is loaded separately with edit set to true and kept as
        // recordedReport; its owner, name, creation time and description feed the notification
        // mail later.
        FavouriteReport recordedReport = favouriteReportRepository.getFavouriteById(user, Integer.valueOf(id), true, null);

        // When the favourite has linked schedules but the form sends no schedule parameters, every
        // linked schedule and join row is deleted and the favourite is forced to unscheduled, so
        // the branch below takes the unscheduled path.
        List<ScheduledReport> srList = favouriteReportRepository.getLinkedScheduledReports(Integer.parseInt(id));
        if (Objects.nonNull(srList) && !srList.isEmpty() && Objects.isNull(scheduledReport.getParameters())) {
            favouriteReportRepository.deleteScheduledReportByFRID(Integer.parseInt(id), userId);
            favouriteReportRepository.deleteScheduleFavouriteReportByFRID(Integer.parseInt(id));
            scheduledReportService.deleteAllScheduledReportCacheValues();
            favouriteReport.setScheduled(0);
        }

        // Unlike store, a global report with null view authorisation is left null here, so
        // orgFilterForFRViewAuth returns early and fills in nothing.
        if (favouriteReport.getGlobal() == 0) {
            favouriteReport.setViewAuthorisation(null);
        }
        checkNegativeValueViewAuth(form);
        checkExistenceOfValuesForViewAuth(form);

        orgFilterForFRViewAuth(favouriteReport, "report.favourite");

        // The path ID always wins over any ID the form carried, and the caller becomes the
        // operational user.
        favouriteReport.setId(Long.parseLong(id));

        favouriteReport.setOperationalUserId((long) userId);
        scheduledReport.setOperationUserId(favouriteReport.getOperationalUserId());
        // Join rows are looked up by the schedule ID from the form together with the favourite ID.
        List<ScheduledFavouriteReport> scheduledReportList = scheduledFavouriteReportRepository.getScheduledFavouriteReport(scheduledReport.getId(), favouriteReport.getId());

        // A linked schedule joined to exactly one favourite is overwritten in place with the
        // form's schedule and reactivated. A schedule shared with other favourites is left alone;
        // if no one-to-one schedule is found, a new schedule is inserted and linked. For example,
        // if schedule 7 also serves another favourite, 7 stays unchanged and a new schedule is
        // created for this one.
        if (favouriteReport.getScheduled() == 1) {
            checkExistenceOfRecipientsForScheduledReport(scheduledReport.getParameters());
            orgFilterForSCRecipients(scheduledReport.getParameters(), "report.scheduled");
            boolean oneToOneSrEdited = false;
            for (ScheduledFavouriteReport s : scheduledReportList) {
                JSONObject relatedFavouriteReportsToScheduledReport = scheduledReportRepository.getScheduledReportListById(
                        userId,
                        Integer.valueOf(s.getScheduledReportId()
                                .toString()));

                // A missing "favourite_reports" key, or one that is not an array, counts as not
                // one-to-one.
                Object favList = (relatedFavouriteReportsToScheduledReport.has("favourite_reports")) ? relatedFavouriteReportsToScheduledReport.get(
                        "favourite_reports") : null;
                if (favList instanceof JSONArray && (((JSONArray) favList).length() == 1)) {
                    scheduledFavouriteReport.setFavouriteReportId(s.getFavouriteReportId());
                    scheduledFavouriteReport.setScheduledReportId(s.getScheduledReportId());
                    if (Objects.nonNull(scheduledFavouriteReport.getScheduledReportId())) {
                        scheduledReport.setId(scheduledFavouriteReport.getScheduledReportId());
                        scheduledReport.setStatus(1);
                        scheduledReportRepository.save(scheduledReport);
                        oneToOneSrEdited = true;
                    }
                }
            }
            // Covers both an empty scheduledReportList and a list holding only shared schedules.
            if (!oneToOneSrEdited) {
                scheduledReport.setStatus(1);
                scheduledReport.setId(scheduledReportRepository.save(scheduledReport));
                ArrayList<Object> favouriteId = new ArrayList<>();
                favouriteId.add(favouriteReport.getId());
                scheduledFavouriteReportRepository.save(favouriteId, scheduledReport.getId());
            }
        } else {
            // Turning scheduling off deactivates, with status 0, a schedule used only by this
            // favourite and keeps it; for a shared schedule all of this favourite's join rows are
            // removed instead.
            for (ScheduledFavouriteReport s : scheduledReportList) {
                scheduledFavouriteReport.setFavouriteReportId(s.getFavouriteReportId());
                scheduledFavouriteReport.setScheduledReportId(s.getScheduledReportId());
                if (Objects.nonNull(scheduledFavouriteReport.getScheduledReportId())) {
                    JSONObject relatedFavouriteReportsToScheduledReport = scheduledReportRepository.getScheduledReportListById(
                            userId,
                            Integer.valueOf(s.getScheduledReportId()
                                    .toString()));

                    Object favList = (relatedFavouriteReportsToScheduledReport.has("favourite_reports")) ? relatedFavouriteReportsToScheduledReport.get(
                            "favourite_reports") : null;
                    if (favList instanceof JSONArray && (((JSONArray) favList).length() == 1)) {
                        scheduledReportRepository.changeStatus(0, scheduledFavouriteReport.getScheduledReportId());
                    } else {
                        favouriteReportRepository.deleteScheduleFavouriteReportByFRID(Integer.parseInt(id));
                        scheduledReportService.deleteAllScheduledReportCacheValues();
                    }
                }
            }
        }
        // Reloads the stored favourite before the save at the end, so the executive and comparison
        // IDs are read from the URL and parameters already stored, not from the form.
        FavouriteReport favouriteReports = show(Integer.valueOf(id), false, null);

        Integer execId = getExecutiveSummaryId(favouriteReports);
        if (Objects.nonNull(execId)) {
            favouriteReportRepository.updateExecutiveReport(favouriteReport, execId);
        }

        Integer comparisonId = getComparisonId(favouriteReports);
        if (Objects.nonNull(comparisonId)) {
            favouriteReportRepository.updateComparisonReport(favouriteReport, comparisonId);
        }

        // The edited favourite is written under the path ID only after the linked executive and
        // comparison reports have been updated.
        favouriteReportRepository.save(favouriteReport);

        // All three caches are cleared after the write so listings, schedules and frequent
        // searches show the change.
        scheduledReportService.deleteAllScheduledReportCacheValues();
        deleteAllFavouriteCacheValues();
        reportSearchRepository.deleteAllFrequentSearchCacheValues();

        // The owner is the recorded report's adding user, and the mail text uses that owner's
        // locale, not the editor's.
        User ownerUser = userRepository.getUserInfoById(recordedReport.getAddUserId()
                .toString());
        ResourceBundle ownerBundle = ResourceBundle.getBundle("messages", new Locale(ownerUser.getLocale()));
        String title = ownerBundle.getString("Your_favourite_report_updated");
        String subject = ownerBundle.getString("Update_favourite_report_subject");
        // A missing creation time becomes "-", and anything after the last space is dropped, so
        // "dd/MM/yyyy HH:mm" becomes "dd/MM/yyyy".
        String createTime = ReportHelper.formatYYYYMMDDToDDMMYYYY(recordedReport.getAddDateTime());
        if (Objects.isNull(createTime)) {
            createTime = "-";
        }
        createTime = createTime.contains(" ") ? createTime.substring(0, createTime.lastIndexOf(" ")) : createTime;

        // The report name is HTML-escaped before it goes into the localized message; the
        // description is added after a bold heading only when it is non-empty.
        String contentBody = MessageFormat.format(ownerBundle.getString("Update_favourite_report_content"), StringEscapeUtils.escapeHtml4(recordedReport.getName()), createTime, user.getName());
        if (Objects.nonNull(recordedReport.getDescription()) && !"".equals(recordedReport.getDescription())) {
            contentBody = contentBody.concat("<br><br><b>")
                    .concat(ownerBundle.getString("Delete_favourite_report_content_description"))
                    .concat("</b><br>")
                    .concat(recordedReport.getDescription());
        }
        String content = mailUtility.buildContentForAuthorizedUser(Mail.builder()
                .contentBody(contentBody)
                .header(title)
                .build());

        // The queue time is the server's local time with millisecond precision.
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
        String queueTime = dtf.format(LocalDateTime.now());

        String email = userRepository.getUserEmail(ownerUser.getUserId());
        // No mail is queued when owners edit their own report; otherwise the row has report type
        // 20, and status stays null when the owner has an email address and is 6 when not.
        if (!ownerUser.getUserId()
                .equals(user.getUserId())) {
            exportReportRepository.insert(EmailQueueEntity.builder()
                    .userId((long) ownerUser.getUserId())
                    .queueTime(queueTime)
                    .subject(subject)
                    .title(title)
                    .params(content)
                    .reportType(20)
                    .status(StringUtils.hasLength(email) ? null : 6)
                    .build());
        }
    }

    /**
     * Deletes a favourite after checking the caller may act for its owner and that nothing else
     * still uses it, then notifies the owner and removes linked schedules, join rows and any
     * executive summary.
     */
    @Override
    public void delete(Long id) throws BadRequestException {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // The ID is narrowed to int for the lookup; a null result stops with "Invalid_Report".
        FavouriteReport favouriteReport = show((int) id.longValue(), false, null);
        if (Objects.isNull(favouriteReport)) {
            throw new BadRequestException(bundle.getString("Invalid_Report"));
        }

        // The owner ID is narrowed from long to int and compared below with the authorised user
        // IDs.
        Integer reportOwnerUserId = (int) favouriteReport.getAddUserId()
                .longValue();
        User ownerUser = userRepository.getUserInfoById(reportOwnerUserId.toString());
        ResourceBundle ownerBundle = ResourceBundle.getBundle("messages", new Locale(ownerUser.getLocale()));

        // Linked schedules are fetched before anything is deleted so the mail can still name them.
        List<ScheduledFavouriteReportEntity> scheduledFavouriteReportEntities = favouriteReportRepository.getRelatedSReports((int) id.longValue());

        // Parameters whose text contains "executive_id" are checked against the "report.summary"
        // page instead; for example parameters {"executive_id":5} switch the page.
        String pageId = "report.favourite";
        if (favouriteReport.getParameters()
                .toString()
                .contains("executive_id")) {
            pageId = "report.summary";
        }

        userAuthorizedOrgProviderService.getAuthorizedUserListByPermission(user, pageId, false);
        // The owner must be among the users the caller is authorised for on that page; otherwise
        // the request fails with "Unauthorized_process" and nothing is deleted.
        if (userAuthorizedOrgProviderService.getAuthorizedUserListByPermission(user, pageId, false)
                .stream()
                .anyMatch(authorizedUser -> Objects.equals(authorizedUser, reportOwnerUserId))) {

            // Each in-use check throws on the first hit, so the first matching dependency decides
            // the message, and nothing is deleted unless all of them pass.
            isUsedAsFrSrParameters(id, bundle);
            if (favouriteReportRepository.isFavouriteReportUsedByComparisonReport(favouriteReport.getId())) {
                throw new BadRequestException(bundle.getString("The_report_is_used_by_comparison_report"));
            }

            isUsedInExecutiveReports(favouriteReport, bundle);

            isUsedInCustomDashboards(id, user, bundle);

            int relatedSrCount = scheduledFavouriteReportEntities.size();

            String createTime = ReportHelper.formatYYYYMMDDToDDMMYYYY(favouriteReport.getAddDateTime());
            if (Objects.isNull(createTime)) {
                createTime = "-";
            }
            createTime = createTime.contains(" ") ? createTime.substring(0, createTime.lastIndexOf(" ")) : createTime;

            String contentBody = MessageFormat.format(ownerBundle.getString("Delete_favourite_report_content"),
                    StringEscapeUtils.escapeHtml4(favouriteReport.getName()),
                    createTime,
                    user.getName());
            if (Objects.nonNull(favouriteReport.getDescription()) && !"".equals(favouriteReport.getDescription())) {
                contentBody = contentBody.concat("<br><br><b>")
                        .concat(ownerBundle.getString("Delete_favourite_report_content_description"))
                        .concat("</b><br>")
                        .concat(favouriteReport.getDescription());
            }
            // Stops at the first linked schedule that still has other favourites; such a shared
            // schedule changes the mail text below.
            boolean srHasMoreFrConnections = false;
            for (ScheduledFavouriteReportEntity entity : scheduledFavouriteReportEntities) {
                int count = favouriteReportRepository.getRelatedFavCount(entity.getId(), entity.getFavouriteReportId());
                if (count > 0) {
                    srHasMoreFrConnections = true;
                    break;
                }
            }
            // No linked schedules adds nothing; one exclusive schedule adds a single note; several
            // exclusive schedules are listed by name; if any schedule is shared, the names from
            // the other join rows of each linked schedule are listed.
            if (relatedSrCount > 0) {
                if (!srHasMoreFrConnections) {
                    if (relatedSrCount == 1) {
                        contentBody = contentBody.concat("<br><br>")
                                .concat(ownerBundle.getString("One_scheduled_report_delete"));
                    } else {
                        contentBody = contentBody.concat("<br><br>")
                                .concat(ownerBundle.getString("Fr_was_joint_with_the_following_Sr_only"));
                        for (ScheduledFavouriteReportEntity entity : scheduledFavouriteReportEntities) {
                            contentBody = contentBody.concat("<br>")
                                    .concat(entity.getScheduledReportName());
                        }
                    }
                } else {
                    contentBody = contentBody.concat("<br><br>")
                            .concat(ownerBundle.getString("Fr_was_joint_with_the_following_Srs"));
                    List<ScheduledFavouriteReportEntity> scheduledFavouriteReportEntities1;
                    for (ScheduledFavouriteReportEntity entity : scheduledFavouriteReportEntities) {
                        scheduledFavouriteReportEntities1 = scheduledReportRepository.getRelatedSReports((int) entity.getId()
                                .longValue());
                        // This favourite's own join rows are removed so only the other links of
                        // each schedule are named.
                        scheduledFavouriteReportEntities1.removeIf(s -> s.getFavouriteReportId()
                                .equals(id));
                        for (ScheduledFavouriteReportEntity e : scheduledFavouriteReportEntities1) {
                            contentBody = contentBody.concat("<br>")
                                    .concat(e.getScheduledReportName());
                        }
                    }
                }
            }
            String content = mailUtility.buildContentForAuthorizedUser(Mail.builder()
                    .contentBody(contentBody)
                    .header(ownerBundle.getString("Your_favourite_report_deleted"))
                    .build());

            // The queue time and status rules match those in update: local time with milliseconds,
            // status null with an email address and 6 without.
            DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
            String queueTime = dtf.format(LocalDateTime.now());

            String email = userRepository.getUserEmail(reportOwnerUserId);
            if (!reportOwnerUserId.equals(user.getUserId())) {
                exportReportRepository.insert(EmailQueueEntity.builder()
                        .userId((long) reportOwnerUserId)
                        .queueTime(queueTime)
                        .subject(ownerBundle.getString("Delete_favourite_report_subject"))
                        .title(ownerBundle.getString("Your_favourite_report_deleted"))
                        .params(content)
                        .reportType(20)
                        .status(StringUtils.hasLength(email) ? null : 6)
                        .build());
            }

            // Linked schedules are removed before the join rows and the favourite itself; with no
            // linked schedule only the join-row cleanup runs.
            if (relatedSrCount > 0) {
                favouriteReportRepository.deleteScheduledReportByFRID(Integer.parseInt(id.toString()),
                        user.getUserId());
            }
            favouriteReportRepository.deleteScheduleFavouriteReportByFRID(Integer.parseInt(id.toString()));

            // The executive ID is read from the loaded favourite, so only a favourite whose URL is
            // "report/executive" removes an executive summary.
            Integer execId = getExecutiveSummaryId(favouriteReport);
            if (Objects.nonNull(execId)) {
                executiveSummaryRepository.deleteExecutiveById((long) execId);
            }

            favouriteReportRepository.delete(id, user.getUserId());

        } else {
            throw new BadRequestException(bundle.getString("Unauthorized_process"));
        }
    }

    /**
     * Rows are grouped by summary name: a single summary is named in quotes, several are reported
     * by count. For example rows from "A", "A" and "B" give two groups and the count message with
     * 2.
     */
    private void isUsedInExecutiveReports(FavouriteReport favouriteReport, ResourceBundle bundle) throws BadRequestException {
        List<ExecutiveSummaryRow> execInuse = executiveSummaryRepository.getExecutiveSummariesRowByFrId(favouriteReport.getId());
        if (!CollectionUtils.isEmpty(execInuse)) {
            Map<Object, List<ExecutiveSummaryRow>> execSummaryMap = execInuse.stream()
                    .collect(Collectors.groupingBy(ExecutiveSummaryRow::getExecutiveSummaryName));
            if (execSummaryMap.size() == 1) {
                throw new BadRequestException(MessageFormat.format(bundle.getString("Fr_in_use_exec_report"),
                        "\"" + execSummaryMap.keySet()
                                .stream()
                                .findFirst()
                                .orElse("") + "\""));
            } else {
                throw new BadRequestException(
                        MessageFormat.format(bundle.getString("Fr_in_use_by_exec_reports"), execSummaryMap.size()));
            }
        }
    }

    /**
     * Builds a comma-separated list of names of favourites that use this one as a filter, starting
     * with a space; for example "X" and "Y" give " X, Y".
     */
    private void isUsedAsFrSrParameters(Long id, ResourceBundle bundle) throws BadRequestException {
        List<SearchResponse> favouriteReportsThatUsesGivenFavouriteReportAsFilter = favouriteReportRepository.getFavouriteReportsWithFavouriteReportFilterById(id);
        if (!favouriteReportsThatUsesGivenFavouriteReportAsFilter.isEmpty()) {
            StringBuilder inUseReports = new StringBuilder(" ");
            for (SearchResponse report : favouriteReportsThatUsesGivenFavouriteReportAsFilter) {
                int i = favouriteReportsThatUsesGivenFavouriteReportAsFilter.indexOf(report);
                if (i > 0) {
                    inUseReports.append(", ");
                }
                inUseReports.append(report.getText());
            }
            throw new BadRequestException(bundle.getString("The_report_is_in_use") + inUseReports);
        }
    }

    /**
     * Always throws when any dashboard uses the favourite. With several dashboards the message
     * gives their count. With one, it names the dashboard if the caller may see it, and otherwise
     * names its creator.
     */
    private void isUsedInCustomDashboards(long id, User user, ResourceBundle bundle) throws BadRequestException {
        List<CustomDashboard> customDashboards = customDashboardRepository.fetchDashesByFavouriteId((int) id);
        if (!CollectionUtils.isEmpty(customDashboards)) {
            Map<Object, List<CustomDashboard>> dashboardMap = customDashboards.stream()
                    .collect(Collectors.groupingBy(CustomDashboard::getId));
            if (dashboardMap.size() == 1) {
                String message = MessageFormat.format(bundle.getString("custom_dashboard_in_use_by"),
                        "\"" + customDashboards.get(0)
                                .getTitle() + "\"");
                // The caller sees the dashboard when they created it, or when it is global with no
                // view authorisation.
                if (customDashboards.get(0)
                        .getCreatorUserId()
                        .equals(user.getUserId()) || (customDashboards.get(0)
                        .getGlobal() && !StringUtils.hasLength(customDashboards.get(0)
                        .getViewAuthorization()))) {
                    throw new BadRequestException(message);
                }
                // View authorisation is parsed only for a global dashboard that has one; otherwise
                // an empty object makes every membership test below fail and leads to the creator
                // message.
                JSONObject viewAuth = (customDashboards.get(0)
                        .getGlobal() && StringUtils.hasLength(customDashboards.get(0)
                        .getViewAuthorization())) ? new JSONObject(customDashboards.get(0)
                        .getViewAuthorization()) : new JSONObject();
                // Membership is tested on text: the array is stripped of brackets and wrapped in
                // commas, so [3,14] becomes ",3,14,", which contains ",14," but not ",1,".
                if (viewAuth.has("user") && (","
                        + viewAuth.getJSONArray("user")
                        .toString()
                        .replace("[", "")
                        .replace("]", "") + ",").contains("," + user.getUserId()
                        .toString() + ",")) {
                    throw new BadRequestException(message);
                } else if (viewAuth.has("department") && (","
                        + viewAuth.getJSONArray("department")
                        .toString()
                        .replace("[", "")
                        .replace("]", "") + ",").contains("," + user.getDepartmentId()
                        .toString() + ",")) {
                    throw new BadRequestException(message);
                } else if (viewAuth.has("site") && (","
                        + viewAuth.getJSONArray("site")
                        .toString()
                        .replace("[", "")
                        .replace("]", "") + ",").contains("," + user.getSiteId()
                        .toString() + ",")) {
                    throw new BadRequestException(message);
                } else if (viewAuth.has("company") && (","
                        + viewAuth.getJSONArray("company")
                        .toString()
                        .replace("[", "")
                        .replace("]", "") + ",").contains("," + user.getCompanyId()
                        .toString() + ",")) {
                    throw new BadRequestException(message);
                } else {
                    throw new BadRequestException(
                            MessageFormat.format(bundle.getString("custom_dashboard_in_use_created_by"),
                                    userRepository.getUserInfoById(customDashboards.get(0)
                                            .getCreatorUserId()
                                            .toString())
                                            .getName()));
                }
            } else {
                throw new BadRequestException(
                        MessageFormat.format(bundle.getString("custom_dashboard_in_use"), dashboardMap.size()));
            }
        }
    }

    /**
     * The repository results are wrapped in a map under the single key "data".
     */
    @Override
    public Map<String, List<SearchResponse>> search(String searchString, Integer amount) {
        Integer userId = ContextManager.get().getUser().getUserId();

        Map<String, List<SearchResponse>> data = new HashMap<>();
        data.put("data", favouriteReportRepository.search(searchString, amount, userId));

        return data;
    }

    /**
     * Turns each comma-separated URL into the pattern the repository matches against, then lists
     * the user's favourites for those patterns; urlListString must not be null.
     */
    @Override
    public List<FavouriteReport> indexByUrl(Integer userId, String urlListString, Boolean isComparison,
            String description) {
        String[] urlList = urlListString.split(",");

        for (int i = 0; i < urlList.length; i++) {

            // The leading slash is always stripped, even when the wildcard step below is skipped.
            if (urlList[i].startsWith("/")) {
                urlList[i] = urlList[i].substring(1);
            }

            List<String> urlParts = new ArrayList<>(Arrays.asList(urlList[i].split("/")));
            StringBuilder urlStr = new StringBuilder();
            // Wildcards are applied only when isComparison is exactly FALSE; null or true keep the
            // URL apart from the stripped slash.
            if (urlParts.isEmpty() || !Boolean.FALSE.equals(isComparison)) {
                continue;
            }
            if ((urlParts.size() > 3 && urlParts.get(1)
                    .equalsIgnoreCase("call")) || (urlParts.size() == 3 && urlParts.get(1)
                    .equalsIgnoreCase("pbx")) || (urlParts.size() > 3 && urlParts.get(1)
                    .equalsIgnoreCase("bill")) || (urlParts.size() > 3 && urlParts.get(1)
                    .equalsIgnoreCase("travels")) || (urlParts.size() > 3 && urlParts.get(1)
                    .equalsIgnoreCase("current-usage"))) {
                urlParts.remove(2);
                urlParts.add(2, "*");
            }
            if (urlParts.size() > 3 && urlParts.get(1)
                    .equalsIgnoreCase("personnel")) {
                urlParts.remove(2);
                urlParts.add(2, "*");
                urlParts.remove(3);
                urlParts.add(3, "*");
            }

            for (String part : urlParts) {
                urlStr.append(part)
                        .append("/");
            }
            // The parts are joined with "/" and the final slash is removed; an empty entry stays
            // empty.
            urlList[i] = urlStr.deleteCharAt(urlStr.lastIndexOf("/"))
                    .toString();
        }

        return favouriteReportRepository.getFavouriteReportListByUrl(userId, urlList, isComparison, description);
    }

    /**
     * Converts each schedule linked to the favourite into a display row in the caller's locale,
     * sorted by subject.
     */
    @Override
    public List<ScheduledReportResponse> getScheduledListByFavId(Long id) {
        ResourceBundle bundle = ResourceBundle.getBundle("messages",
                new Locale(ContextManager.get().getUser()
                        .getLocale()));
        List<ScheduledReport> scheduledList = favouriteReportRepository.getScheduledListByFavId(id);
        List<ScheduledReportResponse> list = new ArrayList<>();
        ScheduledReportResponse scheduledReportResponse;

        for (ScheduledReport scheduledReport : scheduledList) {

            scheduledReportResponse = new ScheduledReportResponse();
            JSONObject json = new JSONObject(scheduledReport.getParameters()
                    .toString());

            // "days" must hold a string; another JSON type fails the cast.
            String days = (String) json.get("days");

            StringBuilder scheduled = scheduledReportService.getScheduledFromParameters(days,
                    bundle,
                    scheduledReport.getScheduleType());

            String receiver = scheduledReportService.getReceiverFromScheduledParameters(scheduledReport.getParameters()
                    .toString());

            scheduledReportResponse.setScheduled(scheduled.toString());
            scheduledReportResponse.setReceiver(receiver);

            // Report type codes 2 and 4 both display as "Excel"; any code not listed displays as
            // "Notification Only".
            switch (scheduledReport.getReportType()) {
                case 1 -> scheduledReportResponse.setReportType("URL");
                case 2 -> scheduledReportResponse.setReportType("Excel");
                case 3 -> scheduledReportResponse.setReportType("CSV");
                case 4 -> scheduledReportResponse.setReportType("Excel");
                case 6 -> scheduledReportResponse.setReportType("PDF");
                default -> scheduledReportResponse.setReportType("Notification Only");
            }

            Date date = scheduledReport.getAddDateTime();
            SimpleDateFormat df2 = new SimpleDateFormat("dd/MM/yy hh:mm:ss");
            String dateText = df2.format(date);
            scheduledReportResponse.setId(scheduledReport.getId());
            scheduledReportResponse.setStatus(scheduledReport.getStatus());
            // The receiver set earlier is replaced by at most its first 50 characters.
            scheduledReportResponse.setReceiver((receiver.length() > 50) ? receiver.substring(0, 50) : receiver);
            scheduledReportResponse.setSubject(scheduledReport.getSubject());
            scheduledReportResponse.setBody(scheduledReport.getBody());
            scheduledReportResponse.setAddDateTime(dateText);
            scheduledReportResponse.setAddUser(scheduledReport.getAddUser());

            // Schedule type 3 appends the first eight characters of the last time and the
            // frequency with the localized minute label; "08:00", "18:00:00.0" and 30 give "08:00
            // - 18:00:00 / 30 " followed by that label.
            if (scheduledReport.getScheduleType() != 3L) {
                scheduledReportResponse.setSendHour(json.get("report_time")
                        .toString());
            } else {
                scheduledReportResponse.setSendHour(json.get("report_time")
                        .toString() + " - " + scheduledReport.getLastTime()
                        .substring(0, 8) + " / " + scheduledReport.getFrequency() + " " + bundle.getString(
                        "Short_minute"));
            }
            list.add(scheduledReportResponse);
        }

        // Rows are sorted by subject, so every subject must be non-null.
        Comparator<ScheduledReportResponse> comparator = Comparator.comparing(ScheduledReportResponse::getSubject);
        Stream<ScheduledReportResponse> stream = list.stream()
                .sorted(comparator);
        return stream.collect(Collectors.toList());
    }

    /**
     * Only a URL equal to "report/executive" after trimming yields an ID. The parameters are
     * serialised with Jackson, parsed by reportUtility, and "executive_id" is read; a
     * serialisation error or a missing or non-integer value gives null.
     */
    private Integer getExecutiveSummaryId(FavouriteReport favouriteReport) {
        ObjectMapper mapper = new ObjectMapper();
        if (favouriteReport.getUrl()
                .trim()
                .equals("report/executive")) {
            try {
                return reportUtility.getValue(mapper.writeValueAsString(favouriteReport.getParameters()))
                        .getInt("executive_id");
            } catch (JsonProcessingException | JSONException e) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Same steps as getExecutiveSummaryId, but for URL "report/comparison" and the key
     * "comparison_id".
     */
    private Integer getComparisonId(FavouriteReport favouriteReport) {
        ObjectMapper mapper = new ObjectMapper();
        if (favouriteReport.getUrl()
                .trim()
                .equals("report/comparison")) {
            try {
                return reportUtility.getValue(mapper.writeValueAsString(favouriteReport.getParameters()))
                        .getInt("comparison_id");
            } catch (JsonProcessingException | JSONException e) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * A missing or malformed "view_authorisation" is skipped quietly; the NullPointerException
     * catch covers a form without that key. Otherwise any "-" in the text of the user, company,
     * department or site entry is rejected, so user [3,-2] fails with "Invalid_user"; profile
     * entries are not checked here.
     */
    public void checkNegativeValueViewAuth(MultiValueMap<String, String> form) throws BadRequestException {
        User user = ContextManager.get().getUser();

        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        JSONObject obj;
        try {
            obj = new JSONObject(form.get("view_authorisation")
                    .get(0));
        } catch (JSONException | NullPointerException jsonException) {
            getLogger().debug("View_authorisation not found or malformed");
            return;
        }

        if (obj.has("user") && obj.get("user")
                .toString()
                .contains("-")) {
            throw new BadRequestException(bundle.getString("Invalid_user"));
        }
        if (obj.has("company") && obj.get("company")
                .toString()
                .contains("-")) {
            throw new BadRequestException(bundle.getString("Error_Invalid_Company_Id"));
        }
        if (obj.has("department") && obj.get("department")
                .toString()
                .contains("-")) {
            throw new BadRequestException(bundle.getString("Error_Invalid_Department_Id"));
        }
        if (obj.has("site") && obj.get("site")
                .toString()
                .contains("-")) {
            throw new BadRequestException(bundle.getString("Error_Invalid_Site_Id"));
        }
    }

    /**
     * Every ID listed for user, department, site, company or profile must exist. Unlike
     * checkNegativeValueViewAuth, only a missing value is skipped: malformed JSON, a non-array
     * entry or a non-integer ID is logged and rejected with "Insufficient_Parameters".
     */
    private void checkExistenceOfValuesForViewAuth(MultiValueMap<String, String> form)
            throws BadRequestException {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        if (Objects.isNull(form.getFirst("view_authorisation"))) {
            getLogger().debug("View_authorisation not found or malformed");
            return;
        }
        try {
            JSONObject viewAuth = new JSONObject(form.getFirst("view_authorisation"));

            if (viewAuth.has("user")) {
                JSONArray userAuth = viewAuth.getJSONArray("user");
                for (int i = 0; i < userAuth.length(); i++) {
                    boolean isValidId = userRepository.doesUserExists(userAuth.getInt(i));
                    if (Boolean.FALSE.equals(isValidId)) {
                        throw new BadRequestException(bundle.getString("Insufficient_Parameters"));
                    }
                }
            }
            if (viewAuth.has("department")) {
                JSONArray departmentAuth = viewAuth.getJSONArray("department");
                for (int i = 0; i < departmentAuth.length(); i++) {
                    boolean isValidId = departmentRepository.isDepartmentExist(departmentAuth.getInt(i));

                    if (Boolean.FALSE.equals(isValidId)) {
                        throw new BadRequestException(bundle.getString("Insufficient_Parameters"));
                    }
                }
            }
            if (viewAuth.has("site")) {
                JSONArray siteAuth = viewAuth.getJSONArray("site");
                for (int i = 0; i < siteAuth.length(); i++) {
                    boolean isValidId = siteUtilityRepository.doesSiteExist(siteAuth.getInt(i));

                    if (Boolean.FALSE.equals(isValidId)) {
                        throw new BadRequestException(bundle.getString("Insufficient_Parameters"));
                    }
                }
            }
            if (viewAuth.has("company")) {
                JSONArray companyAuth = viewAuth.getJSONArray("company");
                for (int i = 0; i < companyAuth.length(); i++) {
                    boolean isValidId = companyRepository.idExist(companyAuth.getInt(i));

                    if (Boolean.FALSE.equals(isValidId)) {
                        throw new BadRequestException(bundle.getString("Insufficient_Parameters"));
                    }
                }
            }

            if (viewAuth.has("profile")) {
                JSONArray profileAuth = viewAuth.getJSONArray("profile");
                for (int i = 0; i < profileAuth.length(); i++) {
                    boolean isValidId = profilesRepository.doesProfileExists(profileAuth.getInt(i));
                    if (Boolean.FALSE.equals(isValidId)) {
                        throw new BadRequestException(bundle.getString("Insufficient_Parameters"));
                    }
                }
            }

        } catch (JSONException jsonException) {
            getLogger().warn(String.format("Invalid JSON Object for View Authorisation : %s",
                    jsonException.getMessage()));

            throw new BadRequestException(bundle.getString("Insufficient_Parameters"));
        }

    }

    /**
     * Recipient IDs are checked per type, and negative values stand for favourite IDs: for users
     * [-12, 5], favourite 12 must load with an ID and user 5 must exist. Profile IDs are always
     * checked as profiles. A missing "recipients" object or invalid JSON gives
     * "Insufficient_Parameters".
     */
    private void checkExistenceOfRecipientsForScheduledReport(Object parameters)
            throws BadRequestException {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        try {
            JSONObject parametersJSON = new JSONObject(parameters.toString());
            JSONObject recipients = parametersJSON.getJSONObject("recipients");

            if (recipients.has("users")) {
                JSONArray users = recipients.getJSONArray("users");
                for (int i = 0; i < users.length(); i++) {
                    boolean isValidId;
                    if (users.getInt(i) < 0) {
                        FavouriteReport favouriteReport = favouriteReportRepository.getFavouriteById(user,
                                Math.abs(users.getInt(i)), false, null);
                        isValidId = Objects.nonNull(favouriteReport.getId());
                    } else {
                        isValidId = userRepository.doesUserExists(users.getInt(i));
                    }
                    if (Boolean.FALSE.equals(isValidId)) {
                        throw new BadRequestException(bundle.getString("Insufficient_Parameters"));
                    }
                }
            }
            if (recipients.has("department")) {
                JSONArray department = recipients.getJSONArray("department");
                for (int i = 0; i < department.length(); i++) {
                    boolean isValidId;
                    if (department.getInt(i) < 0) {
                        FavouriteReport favouriteReport = favouriteReportRepository.getFavouriteById(user,
                                Math.abs(department.getInt(i)), false, null);
                        isValidId = Objects.nonNull(favouriteReport.getId());
                    } else {
                        isValidId = departmentRepository.isDepartmentExist(department.getInt(i));
                    }
                    if (Boolean.FALSE.equals(isValidId)) {
                        throw new BadRequestException(bundle.getString("Insufficient_Parameters"));
                    }
                }
            }
            if (recipients.has("site")) {
                JSONArray site = recipients.getJSONArray("site");
                for (int i = 0; i < site.length(); i++) {
                    boolean isValidId;
                    if (site.getInt(i) < 0) {
                        FavouriteReport favouriteReport = favouriteReportRepository.getFavouriteById(user,
                                Math.abs(site.getInt(i)), false, null);
                        isValidId = Objects.nonNull(favouriteReport.getId());

                    } else {
                        isValidId = siteUtilityRepository.doesSiteExist(site.getInt(i));
                    }

                    if (Boolean.FALSE.equals(isValidId)) {
                        throw new BadRequestException(bundle.getString("Insufficient_Parameters"));
                    }
                }
            }
            if (recipients.has("company")) {
                JSONArray company = recipients.getJSONArray("company");
                for (int i = 0; i < company.length(); i++) {
                    boolean isValidId;
                    if (company.getInt(i) < 0) {
                        FavouriteReport favouriteReport = favouriteReportRepository.getFavouriteById(user,
                                Math.abs(company.getInt(i)), false, null);
                        isValidId = Objects.nonNull(favouriteReport.getId());
                    } else {
                        isValidId = companyRepository.idExist(company.getInt(i));
                    }

                    if (Boolean.FALSE.equals(isValidId)) {
                        throw new BadRequestException(bundle.getString("Insufficient_Parameters"));
                    }
                }
            }
            if (recipients.has("profile")) {
                JSONArray profileAuth = recipients.getJSONArray("profile");
                for (int i = 0; i < profileAuth.length(); i++) {
                    boolean isValidId = profilesRepository.doesProfileExists(profileAuth.getInt(i));

                    if (Boolean.FALSE.equals(isValidId)) {
                        throw new BadRequestException(bundle.getString("Insufficient_Parameters"));
                    }
                }
            }

        } catch (JSONException jsonException) {
            getLogger().warn(String.format("Invalid JSON Object for Recipients : %s", jsonException.getMessage()));

            throw new BadRequestException(bundle.getString("Insufficient_Parameters"));
        }
    }

    /**
     * Restricts a favourite's view authorisation to the organisation units the caller may write
     * to, filling default units when none are given.
     */
    private void orgFilterForFRViewAuth(FavouriteReport favouriteReport, String pageId)
            throws BadRequestException {
        User user = ContextManager.get().getUser();

        PermissionEntity userPermission = permissionsRepository.getUserPermissionByUserIdAndPageId(user.getUserId(),
                pageId);
        Integer writeRight = userPermission.getWriteF();
        ResourceBundle bundle = ResourceBundle.getBundle("messages",
                new Locale(ContextManager.get().getUser()
                        .getLocale()));

        // An AtomicReference holds the violation flag because the lambdas below cannot assign a
        // local variable.
        AtomicReference<Boolean> res = new AtomicReference<>(false);

        // Null view authorisation and write flag 6 both return before any lists are fetched or any
        // check is made.
        if (favouriteReport.getViewAuthorisation() == null) {
            return;
        }
        if (writeRight == 6) {
            return;
        }

        Map<String, List<Integer>> allowedOrg = getOrganizationListsAccordingToPermission(user, pageId);

        // isNull is true for a missing key or a JSON null. With none of the four keys set, the
        // caller's allowed units for the write level are filled in: 1 users, 2 departments, 3
        // sites, 4 sites and departments, 5 companies. Other levels add nothing.
        if (favouriteReport.getViewAuthorisation()
                .isNull("company")
                && favouriteReport.getViewAuthorisation()
                .isNull("department") && favouriteReport.getViewAuthorisation()
                .isNull("site") && favouriteReport.getViewAuthorisation()
                .isNull("user")) {
            List<Integer> siteValues = allowedOrg.get("site");
            List<Integer> departmentValues = allowedOrg.get("department");
            List<Integer> userValues = allowedOrg.get("user");
            List<Integer> companyValues = allowedOrg.get("company");

            if (writeRight == 1) {
                processAuthorizationValues(favouriteReport, "user", userValues);
            } else if (writeRight == 2) {
                processAuthorizationValues(favouriteReport, "department", departmentValues);
            } else if (writeRight == 3) {
                processAuthorizationValues(favouriteReport, "site", siteValues);
            } else if (writeRight == 4) {
                processAuthorizationValues(favouriteReport, "site", siteValues);
                processAuthorizationValues(favouriteReport, "department", departmentValues);
            } else if (writeRight == 5) {
                processAuthorizationValues(favouriteReport, "company", companyValues);
            }

        } else {
            // Otherwise each given ID must appear in the caller's allowed list for its key; an
            // empty allowed list means no restriction for that key. For example allowed sites
            // [1,2] and given sites [2,7] flag 7 and fail.
            allowedOrg.forEach((k, v) -> {
                if (!favouriteReport.getViewAuthorisation()
                        .isNull(k)) {
                    favouriteReport.getViewAuthorisation()
                            .getJSONArray(k)
                            .forEach(item -> {
                                if (allowedOrg.get(k)
                                        .size() != 0 && !allowedOrg.get(k)
                                        .contains(item)) {
                                    res.set(true);
                                }
                            });
                }
            });
        }
        // A view authorisation holding only the caller's own user ID is cleared to null; this
        // happens before the violation check below.
        if (favouriteReport.getViewAuthorisation()
                .toString()
                .equals("{\"user\":[" + user.getUserId() + "]}")) {
            favouriteReport.setViewAuthorisation(null);
        }

        if (Boolean.TRUE.equals(res.get())) {
            throw new BadRequestException(bundle.getString("favourite_error_view_authorisation"));
        }
    }

    /**
     * A non-empty list replaces the key's current value; a null or empty list leaves the view
     * authorisation unchanged.
     */
    private void processAuthorizationValues(FavouriteReport favouriteReport, String key, List<Integer> values) {
        if (values != null && !values.isEmpty()) {
            favouriteReport.getViewAuthorisation()
                    .put(key, values);
        }
    }

    /**
     * Checks that scheduled-report recipients stay within the caller's allowed organisation units.
     * The parameters are parsed before the write-flag check, so malformed JSON or missing
     * "recipients" throws even for write flag 6.
     */
    private void orgFilterForSCRecipients(Object parameters, String pageId)
            throws BadRequestException {
        User user = ContextManager.get().getUser();

        JSONObject parametersJSON = new JSONObject(parameters.toString());
        JSONObject recipients = parametersJSON.getJSONObject("recipients");
        PermissionEntity userPermission = permissionsRepository.getUserPermissionByUserIdAndPageId(user.getUserId(),
                pageId);
        Integer writeRight = userPermission.getWriteF();
        ResourceBundle bundle = ResourceBundle.getBundle("messages",
                new Locale(ContextManager.get().getUser()
                        .getLocale()));

        AtomicReference<Boolean> res = new AtomicReference<>(false);

        if (writeRight == 6) {
            return;
        }
        Map<String, List<Integer>> allowedOrg = getOrganizationListsAccordingToPermission(user, pageId);
        // The allowed user list is moved to "users" to match the recipients' key; the put must
        // come before the remove.
        allowedOrg.put("users", allowedOrg.get("user"));
        allowedOrg.remove("user");
        allowedOrg.forEach((k, v) -> {
            if (recipients.has(k)) {
                recipients.getJSONArray(k)
                        .forEach(item -> {
                            // As with view authorisation, an empty allowed list leaves that
                            // recipient type unrestricted.
                            if (!allowedOrg.get(k)
                                    .isEmpty() && !allowedOrg.get(k)
                                    .contains(item)) {
                                res.set(true);
                            }
                        });
            }
        });

        if (Boolean.TRUE.equals(res.get())) {
            throw new BadRequestException(bundle.getString("favourite_error_view_authorisation"));
        }
    }

    /**
     * Collects the IDs of companies, sites, departments, users and profiles the caller may use on
     * pageId, keyed "company", "site", "department", "user" and "profile".
     */
    private Map<String, List<Integer>> getOrganizationListsAccordingToPermission(User user, String pageId) {

        PermissionEntity userProfilePermission = permissionsRepository.getUserPermissionByUserIdAndPageId(
                user.getUserId(),
                "settings.profiles");

        Map<String, List<Integer>> organizationFilters = new HashMap<>();

        // One request is shared by all four listings; rowCount of Integer.MAX_VALUE asks for every
        // row in a single page.
        OrganizationFilterRequest request = OrganizationFilterRequest.builder()
                .pageId(pageId)
                .hideSelected(true)
                .rowCount(Integer.MAX_VALUE)
                .build();
        orgRequestEditorService.organizationFilterByPermission(request, pageId, false);
        List<?> userList = settingsUserService.getUserListByFilter(user, request)
                .getData();

        // A null listing gives an empty list, and IDs whose text starts with "-" are dropped, so
        // [-1, 4] becomes [4].
        List<Integer> userIdList = Objects.nonNull(userList) ? userList.stream()
                .map(u -> ((UserResponse) u).getUserId())
                .filter(userId -> !userId.toString()
                        .startsWith("-"))
                .toList() : Collections.emptyList();

        List<?> departmentList = settingsDepartmentService.findAllAndNestedFilters(user.getUserId(), request, true)
                .getData();
        List<Integer> departmentIdList = Objects.nonNull(departmentList) ? departmentList.stream()
                .map(d -> ((DepartmentResponse) d).getDepartmentId())
                .filter(departmentId -> !departmentId.toString()
                        .startsWith("-"))
                .toList() : Collections.emptyList();

        List<?> siteList = settingsSiteService.findAllAndNestedFilters(user.getUserId(), request, true)
                .getData();
        List<Integer> siteIdList = Objects.nonNull(siteList) ? siteList.stream()
                .map(s -> ((SiteResponse) s).getSiteId())
                .filter(siteId -> !siteId.toString()
                        .startsWith("-"))
                .toList() : Collections.emptyList();

        List<?> companyList = settingsCompanyService.getCompanyListByUserAndRequest(user, request, true)
                .getData();
        List<Integer> companyIdList = Objects.nonNull(companyList) ? companyList.stream()
                .map(c -> ((CompanyResponse) c).getCompanyId())
                .filter(companyId -> !companyId.toString()
                        .startsWith("-"))
                .toList() : Collections.emptyList();

        Integer readRight = userProfilePermission.getReadF();
        List<Integer> profileIdList;
        // Profile IDs are collected only when the caller's read flag on "settings.profiles" is 6;
        // otherwise the list stays empty, which the organisation filters treat as no restriction
        // on profiles.
        if (readRight
                .equals(6)) {
            profileIdList = new ArrayList<>();
            List<ProfileResponse> data = profilesRepository.getUserProfiles();

            data.forEach(p -> profileIdList.add(p.getProfileId()));
        } else {

            profileIdList = new ArrayList<>();
        }

        organizationFilters.put("company", companyIdList);
        organizationFilters.put("site", siteIdList);
        organizationFilters.put("department", departmentIdList);
        organizationFilters.put("user", userIdList);
        organizationFilters.put("profile", profileIdList);

        return organizationFilters;
    }

    /**
     * Constructor injection of all collaborators; each argument is stored in the field of the same
     * name.
     */
    public FavouriteReportService(final MailUtility mailUtility, final ReportUtility reportUtility, final IUserRepository userRepository, final IProfilesRepository profilesRepository, final ISettingsUserService settingsUserService, final ISettingsSiteService settingsSiteService, final OrgRequestEditorService orgRequestEditorService, final ISiteUtilityRepository siteUtilityRepository, final ISettingsCompanyRepository companyRepository, final IPermissionsRepository permissionsRepository, final IScheduledReportService scheduledReportService, final IReportSearchRepository reportSearchRepository, final IExportReportRepository exportReportRepository, final ISettingsCompanyService settingsCompanyService, final ISettingsDepartmentRepository departmentRepository, final ISettingsDepartmentService settingsDepartmentService, final ICustomDashboardRepository customDashboardRepository, final IFavouriteReportRepository favouriteReportRepository, final IScheduledReportRepository scheduledReportRepository, final IExecutiveSummaryRepository executiveSummaryRepository, final UserAuthorizedOrgProviderService userAuthorizedOrgProviderService, final IScheduledFavouriteReportRepository scheduledFavouriteReportRepository) {
        this.mailUtility = mailUtility;
        this.reportUtility = reportUtility;
        this.userRepository = userRepository;
        this.profilesRepository = profilesRepository;
        this.settingsUserService = settingsUserService;
        this.settingsSiteService = settingsSiteService;
        this.orgRequestEditorService = orgRequestEditorService;
        this.siteUtilityRepository = siteUtilityRepository;
        this.companyRepository = companyRepository;
        this.permissionsRepository = permissionsRepository;
        this.scheduledReportService = scheduledReportService;
        this.reportSearchRepository = reportSearchRepository;
        this.exportReportRepository = exportReportRepository;
        this.settingsCompanyService = settingsCompanyService;
        this.departmentRepository = departmentRepository;
        this.settingsDepartmentService = settingsDepartmentService;
        this.customDashboardRepository = customDashboardRepository;
        this.favouriteReportRepository = favouriteReportRepository;
        this.scheduledReportRepository = scheduledReportRepository;
        this.executiveSummaryRepository = executiveSummaryRepository;
        this.userAuthorizedOrgProviderService = userAuthorizedOrgProviderService;
        this.scheduledFavouriteReportRepository = scheduledFavouriteReportRepository;
    }
}
