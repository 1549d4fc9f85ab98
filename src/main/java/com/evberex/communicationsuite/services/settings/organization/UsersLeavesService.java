/*
 * Serves the users' leaves screen in two directions: it builds a tabular, localized report of
 * stored leave records, and it imports a batch of leave records after validating each one. The
 * report path reads headers, per-user column visibility and ordering from the header and
 * report-option services, then fills rows from the leaves repository. The import path first either
 * checks the caller's write permission or deletes existing records in the incoming date span. It
 * then validates entries one by one, saves valid ones in batches of up to 50 and emails collected
 * per-entry errors to users holding system-admin write permission on the page.
 */
package com.evberex.communicationsuite.services.settings.organization;

import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.models.UserLeave;
import com.evberex.communicationsuite.models.entities.UserLeaves;
import com.evberex.communicationsuite.models.entities.permissions.PermissionEntity;
import com.evberex.communicationsuite.models.mail.Mail;
import com.evberex.communicationsuite.models.reports.requests.UsersLeavesReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.notifications.INotification;
import com.evberex.communicationsuite.repositories.EmailQueueRepository;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.IUsersLeavesRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.settings.organization.IUsersLeavesService;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.HeaderUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.mail.MailUtility;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;

import org.json.JSONObject;
import org.springframework.stereotype.Service;

/**
 * Stateless apart from the injected collaborators, so one instance can serve concurrent requests.
 */
@Service
public class UsersLeavesService implements IUsersLeavesService {

    private MailUtility mailUtility;
    private HeaderUtility headerUtility;
    private INotification notificationSenderService;
    private EmailQueueRepository emailQueueRepository;
    private IReportOptionsService reportOptionsService;
    private IUsersLeavesRepository usersLeavesRepository;
    private IPermissionsRepository permissionsRepository;


    @Override
    public ReportResponse getUserLeaves(UsersLeavesReportRequest request, User user){
        // Rows are positional string lists; each inner list is one leave and its index order must
        // line up with the header list built next.
        ReportResponse result = new ReportResponse();
        ArrayList<ArrayList<String>> data = new ArrayList<>();
        // The user's locale picks both the header labels and the report title from the "messages"
        // bundle.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.USER_LEAVES_HEADER_NAMES, bundle, request.getDurationType());
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "settings-personnel-users-leaves");
        ArrayList<Boolean> visibility = new ArrayList<>();

        JSONObject columnVisibility;

        // Any failure while loading the stored visibility, including a stored map whose size no
        // longer matches the header count, falls back to default visibility for every current
        // header.
        try {
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "settings-personnel-users-leaves");
            if (columnVisibility.length() != headers.size()) {
                throw new Exception();
            }
        } catch (Exception e) {
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
        }


        // Visibility is read from the JSON by string index ("0", "1", ...), so entry i governs
        // header i; headers shown as "-" are always hidden whatever the stored setting says.
        for (int i = 0; i < headers.size(); i++) {
            if(headers.get(i).equals("-"))
                visibility.add(false);
            else
                visibility.add(Boolean.parseBoolean(columnVisibility.get("" + i).toString()));
        }
        List<UserLeaves> userLeavesList = usersLeavesRepository.getUserLeavesList(request);


        // Exactly nine values are added per leave in a fixed order; reordering or inserting here
        // shifts every later value under a different header.
        for(UserLeaves leave : userLeavesList){
            ArrayList<String> entity = new ArrayList<>();
            entity.add(leave.getName());
            entity.add(leave.getTitle());
            entity.add(leave.getSite());
            entity.add(leave.getDepartment());
            entity.add(leave.getLeaveStart());
            entity.add(leave.getLeaveEnd());
            entity.add(leave.getLeavePeriod());
            entity.add(leave.getLeaveType());
            entity.add(leave.getApproval());
            data.add(entity);
        }

        result.setReportTitle(bundle.getString("User_Leaves_List"));
        result.setVisibility(visibility);
        result.setData(data);
        // The same report id string is used for header closing, visibility lookup, ordering and
        // the response id, so all four must stay identical for saved column options to apply.
        result.setHeaders(reportOptionsService.getColumnOrderedJSONHeader(headers, user, "settings-personnel-users-leaves"));
        result.setDraw(0);
        result.setReportId("settings-personnel-users-leaves");
        result.setFixedColumnsLeft(1);
        result.setFixedColumnsRight(0);
        result.setNumberOfDigitsAfterFloatPoint(request.getDigitsAfterFloatPoint());
        // The " | " suffix lets the front end show start and end dates joined as one range.
        result.setStartDate(ReportHelper.getLocalizedDateTime(request.getDateStart(), new Locale(user.getLocale())) + " | ");
        result.setEndDate(ReportHelper.getLocalizedDateTime(request.getDateEnd(), new Locale(user.getLocale())));
        return result;
    }

    /**
     * Returns a summary string with requested and saved counts, or throws when nothing at all was
     * saved.
     */
    @Override
    public String saveUserLeaves(List<UserLeave> userLeaves, Boolean isRewrite) throws UnprocessableEntityException {
        DateTimeFormatter sqlFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        HashMap<String, Object> errorMessages = new HashMap<>();
        // Captured before filtering so the summary always reports the full incoming count, invalid
        // entries included.
        Integer requestedLeaves = userLeaves.size();
        Integer dbSavedLeaveCount = 0;

        // Only an explicit false takes the permission path; true and null both take the rewrite
        // path below.
        if (Boolean.FALSE.equals(isRewrite)) {
            User user = ContextManager.get().getUser();
            PermissionEntity permissionEntity = permissionsRepository.getUserPermissionByUserIdAndPageId(user.getUserId(), "settings.personnel.users.leaves");
            // Compares the stored write level against the enum position of ADMINISTRATOR, so any
            // lower level is rejected before anything is touched.
            if (permissionEntity.getWriteF() < PermissionTypeEnums.ADMINISTRATOR.ordinal()) {
                throw new AuthorizedException();
            }
        } else {
            // Rewrite first clears existing records in the span covered by the input, so
            // re-imported leaves replace rather than duplicate them.
            try {
                // Earliest parsable start among all entries; unparsable or missing dates are
                // skipped here rather than failing, e.g. starts "2024-03-01 08:00:00" and "bad"
                // give 2024-03-01T08:00. If none parse, the result is null.
                LocalDateTime fromDate = userLeaves.stream()
                        .map(UserLeave::getLeaveStartDateTime)
                        .filter(Objects::nonNull)
                        .map(dateString -> parseDateString(dateString, sqlFormatter))
                        .filter(Objects::nonNull)
                        .min(LocalDateTime::compareTo)
                        .orElse(null);
                LocalDateTime toDate = userLeaves.stream()
                        .map(UserLeave::getLeaveEndDateTime)
                        .filter(Objects::nonNull)
                        .map(dateString -> parseDateString(dateString, sqlFormatter))
                        .filter(Objects::nonNull)
                        .max(LocalDateTime::compareTo)
                        .orElse(null);
                // Runs before any validation below, so deletion happens even if every entry later
                // turns out invalid; any failure is rethrown as UnprocessableEntityException with
                // the cause's message.
                usersLeavesRepository.deleteUserLeaves(fromDate, toDate);
            } catch (Exception exception) {
                throw new UnprocessableEntityException("An error occurred while attempting to delete the related leave records. Ex: " +
                        exception.getMessage());
            }
        }

        /*
        The leave requests are saved to the database in batches of 50.
        */
        List<UserLeave> validatedLeaves = new ArrayList<>();
        // Each entry either passes every check and is queued, or records one error and is skipped
        // via continue; errors are keyed by identifier, so a later error for the same key replaces
        // the earlier one.
        for (UserLeave userLeave : userLeaves) {
            if ((userLeave.getUserId() == null || userLeave.getUserId().isBlank()) &&
                    (userLeave.getEmployeeRecordNumber() == null || userLeave.getEmployeeRecordNumber().isBlank())) {
                errorMessages.put("", "UserId or EmployeeRecordNumber is required");
                continue;
            }

            // Exactly one of the two identifiers must be present; when both are, the error key
            // uses the employee record number.
            if (!(userLeave.getUserId() == null || userLeave.getUserId().isBlank()) &&
                    !(userLeave.getEmployeeRecordNumber() == null || userLeave.getEmployeeRecordNumber().isBlank())) {
                errorMessages.put(
                        Objects.isNull(userLeave.getEmployeeRecordNumber()) ?
                                ("UserId(" + userLeave.getUserId() + ")") :
                                ("EmployeeRecordNumber(" + userLeave.getEmployeeRecordNumber() + ")"),
                        "UserId and EmployeeRecordNumber cannot be used together.");
                continue;
            }

            LocalDateTime leaveStartDateTime;
            LocalDateTime leaveEndDateTime;
            try {
                // A null or malformed date surfaces as DateTimeParseException, so both start and
                // end must match the exact "yyyy-MM-dd HH:mm:ss" pattern.
                leaveStartDateTime = LocalDateTime.parse(userLeave.getLeaveStartDateTime(), sqlFormatter);
            } catch (DateTimeParseException e) {
                errorMessages.put(
                        Objects.isNull(userLeave.getEmployeeRecordNumber()) ?
                                ("UserId(" + userLeave.getUserId() + ")") :
                                ("EmployeeRecordNumber(" + userLeave.getEmployeeRecordNumber() + ")"),
                        "leaveStartDateTime must be in 'yyyy-MM-dd HH:mm:ss' format.");
                continue;
            }
            try {
                leaveEndDateTime = LocalDateTime.parse(userLeave.getLeaveEndDateTime(), sqlFormatter);
            } catch (DateTimeParseException e) {
                errorMessages.put(
                        Objects.isNull(userLeave.getEmployeeRecordNumber()) ?
                                ("UserId(" + userLeave.getUserId() + ")") :
                                ("EmployeeRecordNumber(" + userLeave.getEmployeeRecordNumber() + ")"),
                        "leaveEndDateTime must be in 'yyyy-MM-dd HH:mm:ss' format.");
                continue;
            }

            // Equal start and end are accepted; only a start strictly after the end is rejected.
            if (leaveStartDateTime.isAfter(leaveEndDateTime)) {
                errorMessages.put(
                        Objects.isNull(userLeave.getEmployeeRecordNumber()) ?
                                ("UserId(" + userLeave.getUserId() + ")") :
                                ("EmployeeRecordNumber(" + userLeave.getEmployeeRecordNumber() + ")"),
                        "leaveStartDateTime cannot be greater than leaveEndDateTime.");
                continue;
            }

            // A missing type silently becomes 7, while an out-of-range type also becomes 7 but is
            // reported; in both cases the entry is still saved.
            if (Objects.isNull(userLeave.getLeaveType())) {
                userLeave.setLeaveType(7);
            }
            if (userLeave.getLeaveType() < 1 || userLeave.getLeaveType() > 7) {
                userLeave.setLeaveType(7);
                errorMessages.put(
                        Objects.isNull(userLeave.getEmployeeRecordNumber()) ?
                                ("UserId(" + userLeave.getUserId() + ")") :
                                ("EmployeeRecordNumber(" + userLeave.getEmployeeRecordNumber() + ")"),
                        "leaveType is not within the valid range. The default value (OTHER) has been set.");
            }
            validatedLeaves.add(userLeave);

            // Flushes every 50 queued entries; the size-equals-total test only fires when no entry
            // was rejected. Example: 120 valid entries flush at 50 and 100, and the remaining 20
            // are saved after the loop.
            if (validatedLeaves.size() == userLeaves.size() || validatedLeaves.size() == 50) {
                dbSavedLeaveCount += usersLeavesRepository.saveUserLeaves(validatedLeaves);
                validatedLeaves = new ArrayList<>();
            }
        }
        // Saves the final partial batch. Example: 5 entries with 1 rejected leave 4 queued that
        // never reach either flush condition inside the loop.
        if (!validatedLeaves.isEmpty()) {
            dbSavedLeaveCount += usersLeavesRepository.saveUserLeaves(validatedLeaves);
        }

        // Also reached with an empty input list, since zero entries yield a zero count.
        if (dbSavedLeaveCount == 0) {
            throw new UnprocessableEntityException("Out of " + requestedLeaves + " annual leave requests, none have been recorded. " +
                    "The error details of the failed annual leave requests have been emailed to the relevant administrator.");
        }

        // Alerts are sent only when at least one entry was saved and at least one error was
        // recorded.
        if (!errorMessages.isEmpty()) {
            ArrayList<String> emailQueueChannel = new ArrayList<>(List.of("emailQueue"));
            HashMap<String, Object> alertEmailParameters = new HashMap<>();
            // Recipients are every user with system-admin write permission on the leaves page.
            List<Integer> usersToAlert = permissionsRepository.getUsersWithSystemAdminPermissionForWritingByPageId("settings.personnel.users.leaves");

            StringBuilder contentBody = new StringBuilder();
            contentBody.append("İzin talepleri işlenirken hata oluştu. Alınan hatalar çalışan kayıt numarası/userId değerlerine göre aşağıdaki gibidir:\n");
            // One "key : message" line per distinct identifier, after a fixed introductory line.
            for (String key : errorMessages.keySet())
                contentBody.append(key).append(" : ").append(errorMessages.get(key)).append("\n");

            // Recipients are passed as numbered keys "userId0".."userIdN-1" with "userCount"
            // giving N, so the consumer can iterate them.
            for (int i = 0; i < usersToAlert.size(); i++) {
                alertEmailParameters.put("userId" + i, usersToAlert.get(i));
            }
            alertEmailParameters.put("userCount", usersToAlert.size());
            alertEmailParameters.put("content", mailUtility.buildContent(Mail.builder()
                    .header("İzin talebi girişinde hata oluştu")
                    .contentHeader("İzin talebi girişinde hata oluştu")
                    .contentBody(contentBody.toString())
                    .build()));
            alertEmailParameters.put("header", "İzin talebi girişinde hata oluştu");
            // Sent on the "emailQueue" channel using the same header for subject and content
            // header.
            notificationSenderService.sendNotification(emailQueueChannel, alertEmailParameters);
        }
        // The count reflects what the repository reports as saved, which may differ from the
        // number of queued entries.
        return "Out of " + requestedLeaves + " annual leave requests, " + dbSavedLeaveCount + " have been recorded. " +
                "The error details of the failed annual leave requests have been emailed to the relevant administrator. ";
    }

    /**
     * Returns null instead of throwing so the stream pipelines above can drop unparsable dates
     * with a nonNull filter.
     */
    private LocalDateTime parseDateString(String dateString, DateTimeFormatter formatter) {
        try {
            return LocalDateTime.parse(dateString, formatter);
        } catch (DateTimeParseException e) {
            return null;
        }
    }


    /**
     * Receives every collaborator through the constructor and stores each in its matching field.
     */
    public UsersLeavesService(final MailUtility mailUtility,
                               final HeaderUtility headerUtility,
                               final INotification notificationSenderService,
                               final EmailQueueRepository emailQueueRepository,
                               final IReportOptionsService reportOptionsService,
                               final IUsersLeavesRepository usersLeavesRepository,
                               final IPermissionsRepository permissionsRepository) {

        this.mailUtility = mailUtility;
        this.headerUtility = headerUtility;
        this.notificationSenderService = notificationSenderService;
        this.emailQueueRepository = emailQueueRepository;
        this.reportOptionsService = reportOptionsService;
        this.usersLeavesRepository = usersLeavesRepository;
        this.permissionsRepository = permissionsRepository;
    }
}
