/*
 * Manages scheduled report definitions: it lists them with readable schedule and recipient
 * summaries, creates and updates them, deletes them, and queues a report for immediate sending.
 * Each schedule's settings are held as a JSON parameters string, and index turns it into display
 * text through getScheduledFromParameters and getReceiverFromScheduledParameters. The listing is
 * cached per user. store, update and deleteById all end by clearing both the scheduled-report and
 * favourite-report caches, so a later index call reads fresh data. The current user, and the
 * locale of their message bundle, come from ContextManager, so calls must run where a user context
 * is set.
 */
package com.evberex.communicationsuite.services.reports.scheduled;

import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.models.entities.schedulars.reportServices.ScheduledFavouriteReportEntity;
import com.evberex.communicationsuite.models.entities.table.EmailQueueEntity;
import com.evberex.communicationsuite.models.frequent.SearchResponse;
import com.evberex.communicationsuite.models.mail.Mail;
import com.evberex.communicationsuite.models.reports.ScheduledReport;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ScheduledReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IExportReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.IScheduledFavouriteReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.IScheduledReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.scheduler.IReporterServiceRepository;
import com.evberex.communicationsuite.repositories.interfaces.users.IUserRepository;
import com.evberex.communicationsuite.services.BaseService;
import com.evberex.communicationsuite.services.interfaces.reports.scheduled.IScheduledReportService;
import com.evberex.communicationsuite.utilities.EmailQueueUtility;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.mail.MailUtility;
import com.evberex.communicationsuite.utilities.mapper.ScheduledReportRequestMapper;
import com.evberex.communicationsuite.utilities.validator.ScheduledReportRequestValidator;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;

/**
 * Spring service whose collaborators are all final-less fields filled through the Lombok
 * all-arguments constructor, so adding a field also adds a constructor parameter that Spring must
 * be able to inject.
 */
@Service
@AllArgsConstructor
public class ScheduledReportService extends BaseService implements IScheduledReportService {

    private MailUtility mailUtility;
    private IUserRepository userRepository;
    private EmailQueueUtility emailQueueUtility;
    private IExportReportRepository exportReportRepository;
    private IReporterServiceRepository reporterServiceRepository;
    private IScheduledReportRepository scheduledReportRepository;
    private ScheduledReportRequestValidator scheduledReportRequestValidator;
    private IScheduledFavouriteReportRepository scheduledFavouriteReportRepository;
    /**
     * Results are cached under the requesting user's id only when requestParamSize is 0, so
     * unfiltered listings are served from the cache until an eviction method runs, while any
     * filtered call always hits the repository. pageId is not read here.
     */
    @Override
    @Cacheable(
            value = "scheduledReport",
            key = "'userId_' + #user.userId",
            cacheManager = "Guava24HourCacheManager",
            condition = "#requestParamSize == 0"
            )
    public List<ScheduledReportResponse> index(ScheduledReport sr,String pageId,CallListReportRequest request,User user,Integer requestParamSize) {
        // Labels such as day names, schedule kinds and the minute suffix are resolved in the
        // caller's locale.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        List<ScheduledReport> scheduledList = scheduledReportRepository.getScheduledReportList(sr,request);

        List<ScheduledReportResponse> list = new ArrayList<>();
        // Expands the receiver filter into every name the repository relates to it, after folding
        // Turkish characters to English ones; an empty or missing filter gives an empty list, and
        // the row then goes to the unfiltered branch below.
        List<String> filterList = getTotalReceiverAsList((Objects.nonNull(sr.getReceiver()) && !sr.getReceiver().isEmpty() ? Formatter.turkishCharacterToEnglish(sr.getReceiver()) : new String() ));
        for (ScheduledReport scheduledReport : scheduledList) {
            ScheduledReportResponse scheduledReportResponse = new ScheduledReportResponse();

            // The parameters JSON must hold a string "days" and a "report_time", otherwise
            // JSONObject.get throws and the whole listing fails.
            JSONObject json = new JSONObject(scheduledReport.getParameters().toString());
            String days = (String) json.get("days");

            // Yields text such as the weekly label, a colon and day names, often ending in a comma
            // that the branches below strip off.
            StringBuilder scheduled = getScheduledFromParameters(days,bundle,scheduledReport.getScheduleType());

            String receiver = getReceiverFromScheduledParameters(scheduledReport.getParameters().toString());

            scheduledReportResponse.setAddUserId(scheduledReport.getAddUserId());
            scheduledReportResponse.setEditable(scheduledReport.getEditable());
            List<String> schReceiverAsList = null;
            // Rows are filtered only when a receiver filter was given and the row has receiver
            // text; every other row is always added once through the else branch.
            if(Objects.nonNull(sr.getReceiver()) && Objects.nonNull(receiver) && !sr.getReceiver().isEmpty()) {
                String schReceiver = Formatter.turkishCharacterToEnglish(receiver);
                // Unless the filter itself contains "user", that word is removed from the row's
                // receiver text before matching, so a filter cannot match on that text alone.
                if(!sr.getReceiver().contains("user")) {
                    schReceiver = schReceiver.replace("user","");
                }if(schReceiver.contains(" and ")){
                    // Receiver text joined with " and " is split into parts; for example "user:A
                    // and report:B" gives two parts, and matching then looks only at the second
                    // part.
                    schReceiverAsList = Arrays.stream(schReceiver.split(" and ")).map(String::trim).toList();
                }
                // A row is added once for every filter term it matches, so several matching terms
                // can add the same report more than once; the distinct() call at the end removes
                // entries that are equal by ScheduledReportResponse's equals.
                for(String filter : filterList) {
                    // Because && binds tighter than ||, this reads: the whole receiver text
                    // contains the term when there is no " and " split, or the second split part
                    // contains the term when there is one.
                    if(schReceiver.contains(Formatter.turkishCharacterToEnglish(filter)) && Objects.isNull(schReceiverAsList) || (Objects.nonNull(schReceiverAsList) && schReceiverAsList.get(1).contains(Formatter.turkishCharacterToEnglish(filter))))
                    {
                        // Drops one trailing comma, so "Weekly:Mon,Wed," is shown as
                        // "Weekly:Mon,Wed".
                        if(scheduled.toString().length()>0 && scheduled.toString().charAt(scheduled.toString().length()-1) == ',')
                            scheduledReportResponse.setScheduled(scheduled.substring(0, scheduled.toString().length()-1));
                        else scheduledReportResponse.setScheduled(scheduled.toString());
                        // Types 2 and 4 both show as Excel; any code outside 1 to 6 is shown as
                        // notification only.
                        switch (scheduledReport.getReportType()) {
                            case 1 -> scheduledReportResponse.setReportType("URL");
                            case 2 -> scheduledReportResponse.setReportType("Excel");
                            case 3 -> scheduledReportResponse.setReportType("CSV");
                            case 4 -> scheduledReportResponse.setReportType("Excel");
                            case 5 -> scheduledReportResponse.setReportType("FTP");
                            case 6 -> scheduledReportResponse.setReportType("PDF");
                            default -> scheduledReportResponse.setReportType("Notification Only");
                        }
                        Date date = scheduledReport.getAddDateTime();
                        // The pattern uses hh, the 12-hour hour field, with two-digit years.
                        SimpleDateFormat df2 = new SimpleDateFormat("dd/MM/yy hh:mm:ss");
                        String dateText = df2.format(date);
                        scheduledReportResponse.setId(scheduledReport.getId());
                        scheduledReportResponse.setStatus(scheduledReport.getStatus());
                        // Receiver text is capped at 100 characters;
                        // getReceiverFromScheduledParameters already applies the same cap.
                        scheduledReportResponse.setReceiver(receiver.length() > 100 ? receiver.substring(0,100): receiver);
                        scheduledReportResponse.setSubject(scheduledReport.getSubject());
                        scheduledReportResponse.setBody(scheduledReport.getBody());
                        scheduledReportResponse.setAddDateTime(dateText);
                        scheduledReportResponse.setAddUser(scheduledReport.getAddUser());
                        scheduledReportResponse.setReportCount(scheduledReport.getReportCount());
                        // Schedule type 3 is the repeating daily kind, so its send hour becomes a
                        // window and interval, for example "09:00 - 17:00 / 30" followed by the
                        // localized minute suffix.
                        if (scheduledReport.getScheduleType() != 3L) {
                            scheduledReportResponse.setSendHour(json.get("report_time").toString());
                        } else {
                            scheduledReportResponse.setSendHour(json.get("report_time").toString() + " - " + scheduledReport.getLastTime() + " / " + scheduledReport.getFrequency() + " " + bundle.getString("Short_minute"));
                        }
                        list.add(scheduledReportResponse);

                    }
                }
            }else{
                // Same row building as the filtered branch, run once per row with no receiver
                // matching.
                if(scheduled.length()>0 && scheduled.toString().charAt(scheduled.toString().length()-1) == ',')
                    scheduledReportResponse.setScheduled(scheduled.substring(0, scheduled.toString().length()-1));
                else scheduledReportResponse.setScheduled(scheduled.toString());
                switch (scheduledReport.getReportType()) {
                    case 1 -> scheduledReportResponse.setReportType("URL");
                    case 2 -> scheduledReportResponse.setReportType("Excel");
                    case 3 -> scheduledReportResponse.setReportType("CSV");
                    case 4 -> scheduledReportResponse.setReportType("Excel");
                    case 5 -> scheduledReportResponse.setReportType("FTP");
                    case 6 -> scheduledReportResponse.setReportType("PDF");
                    default -> scheduledReportResponse.setReportType("Notification Only");
                }
                Date date = scheduledReport.getAddDateTime();
                SimpleDateFormat df2 = new SimpleDateFormat("dd/MM/yy hh:mm:ss");
                String dateText = df2.format(date);
                scheduledReportResponse.setId(scheduledReport.getId());
                scheduledReportResponse.setStatus(scheduledReport.getStatus());
                scheduledReportResponse.setReceiver(receiver.length() > 100 ? receiver.substring(0,100): receiver);
                scheduledReportResponse.setSubject(scheduledReport.getSubject());
                scheduledReportResponse.setBody(scheduledReport.getBody());
                scheduledReportResponse.setAddDateTime(dateText);
                scheduledReportResponse.setAddUser(scheduledReport.getAddUser());
                scheduledReportResponse.setReportCount(scheduledReport.getReportCount());
                if (scheduledReport.getScheduleType() != 3L) {
                    scheduledReportResponse.setSendHour(json.get("report_time").toString());
                } else {
                    scheduledReportResponse.setSendHour(json.get("report_time").toString() + " - " + scheduledReport.getLastTime() + " / " + scheduledReport.getFrequency() + " " + bundle.getString("Short_minute"));
                }
                list.add(scheduledReportResponse);

            }
        }

        // Sorting by subject throws if any subject is null, since Comparator.comparing does not
        // allow null keys.
        Comparator<ScheduledReportResponse> comparator = Comparator.comparing(ScheduledReportResponse::getSubject);
        Stream<ScheduledReportResponse> stream = list.stream().distinct().sorted(comparator);
        return stream.collect(Collectors.toList());
    }
    /**
     * Looks up receiver strings matching the filter, splits each on '|' and lowercases the pieces,
     * then appends the filter itself without lowercasing it. For example, repository rows ["A|B"]
     * with filter "x" give ["a", "b", "x"] after duplicates are removed.
     */
    private List<String> getTotalReceiverAsList(String filterReceiver)
    {
        List<String> filterReceiverListFromDb;
        // The isEmpty call runs before the null check, so this method relies on the caller passing
        // a non-null string, which index always does.
        if(!filterReceiver.isEmpty() && Objects.nonNull(filterReceiver)) {
            filterReceiverListFromDb = scheduledReportRepository.getReceiverFilterAsTotalString(filterReceiver);
            List<String> filterReceiverListTotal = new ArrayList<>();
            for (String str : filterReceiverListFromDb) {
                filterReceiverListTotal.addAll(Arrays.stream(str.split("\\|")).map(String::toLowerCase).collect(Collectors.toList()));
            }
            filterReceiverListTotal.add(filterReceiver);
            // toList() returns an unmodifiable list, which is fine because callers only iterate
            // it.
            filterReceiverListTotal = filterReceiverListTotal.stream().distinct().toList();

            return filterReceiverListTotal;
        }
        return new ArrayList<>();
    }

    /**
     * Sends a scheduled report now instead of waiting for its schedule. The rows for the id are
     * grouped by entity id, each group is checked for permission, its recipients are resolved, and
     * it is placed in the email queue. The returned message counts the recipients of the last
     * group processed, because usersList is reassigned on every pass.
     */
    @Override
    public String triggerScheduleReport(String scheduledReportId) throws BadRequestException, UnprocessableEntityException {
        User user = ContextManager.get().getUser();

        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        if (StringUtils.isEmpty(scheduledReportId)) {
            throw new BadRequestException(bundle.getString("can_not_create_schedule_report"));
        }
        // Non-numeric ids such as "abc" and empty ids both fail with the same bad-request message;
        // "12" is parsed to 12.
        long id;
        try {
            id = Long.parseLong(scheduledReportId);
        }catch (NumberFormatException e) {
            throw new BadRequestException(bundle.getString("can_not_create_schedule_report"));
        }
        List<ScheduledFavouriteReportEntity> scheduledFavouriteReportEntities = reporterServiceRepository.getAllScheduledFavouriteReport(id);
        if (CollectionUtils.isEmpty(scheduledFavouriteReportEntities)) {
            throw new BadRequestException(bundle.getString("can_not_create_schedule_report"));
        }
        // One schedule can return several rows; grouping them by id lets a single queue entry
        // carry all of a group's rows, while the first row supplies the shared settings.
        Map<Long, List<ScheduledFavouriteReportEntity>> entryMap = scheduledFavouriteReportEntities.stream()
                .collect(Collectors.groupingBy(ScheduledFavouriteReportEntity::getId));
        // One timestamp is taken before the loop so every group is queued with the same time.
        LocalDateTime time = LocalDateTime.now();
        List<User> usersList = new ArrayList<>();
        for (Map.Entry<Long, List<ScheduledFavouriteReportEntity>> entry : entryMap.entrySet()) {
            ScheduledFavouriteReportEntity entity = entry.getValue().get(0);
            User reportOwnerUser = userRepository.getUserInfoById(entity.getUserId().toString());
            Integer writePermission = userRepository.getPermissionLevelToExecuteOverUser("report.scheduled", user.getUserId(), reportOwnerUser.getUserId(), true);
            // A user who does not own the report may send it only with a permission level above
            // the USER level; otherwise the whole trigger stops, even if earlier groups were
            // already queued.
            if (!user.getUserId().equals(reportOwnerUser.getUserId()) && writePermission <= PermissionTypeEnums.USER.getValue()) {
                throw new AuthorizedException(bundle.getString("Not_authorized_to_send_immediately"));
            }

            JSONObject scheduleParams = Formatter.getValue(entity.getParameters());
            String srSubject = "";
            String srContent = "";
            // Report type 5, shown as FTP in index, has no email settings, so its subject and
            // content stay empty; every other type must carry an "email_settings" object in its
            // parameters.
            if (entity.getReportType() != 5) {
                JSONObject emailSettings = Formatter.getValue(scheduleParams.get("email_settings").toString());
                srSubject = emailSettings.has("subject") ? emailSettings.getString("subject") : "";
                srContent = emailSettings.has("content") ? emailSettings.getString("content") : "";
            }
            entity.setScheduledReportDescription(srContent);
            // Recipients are worked out from the schedule parameters; an empty result aborts with
            // an unprocessable-entity error before anything is queued for this group.
            usersList = emailQueueUtility.getReceivingUsers(entity, scheduleParams);

            if (CollectionUtils.isEmpty(usersList)) {
                throw new UnprocessableEntityException(bundle.getString("Nobody_found_to_send"));
            }

            emailQueueUtility.addToEmailQueue(time, entry, entity, reportOwnerUser, 15, srSubject, usersList);
        }
        return MessageFormat.format(bundle.getString("Queued_for_sending_to_users"), usersList.size());
    }
    /**
     * Updates a schedule by id. A form holding only "status" toggles the status alone; any other
     * form is validated and fully saved, the favourite-report links are replaced or removed, and
     * the owner is notified when someone else made the edit. Both caches are cleared afterwards in
     * either case.
     */
    @Override
    public void update(MultiValueMap<String, String> form,String id) throws Exception {
        ScheduledReportRequestMapper mapper = new ScheduledReportRequestMapper();
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // A status-only update is recognised when the form has exactly one key and that key is
        // "status".
        boolean isUpdateJustStatus = form != null && form.size() == 1 && Objects.nonNull(form.get("status"));
        ArrayList<Object> objects =  mapper.map(form);
        // A full update needs the mapper to produce objects; a status-only form skips this check.
        if (!isUpdateJustStatus && Objects.isNull(objects)) {
            throw new BadRequestException("Cannot create schedule report. Following fields are required: name, description.");
        }
        ScheduledReport scheduledReport = (ScheduledReport) objects.get(0);

        if (StringUtils.isEmpty(id)) {
            throw new BadRequestException(bundle.getString("can_not_create_schedule_report"));
        }

        try{
            Long.parseLong(id);
        }catch (java.lang.NumberFormatException e){
            throw new BadRequestException(bundle.getString("can_not_create_schedule_report"));
        }

        // The old record is read before the update is saved so that the owner id, name and
        // creation time used in the notification are the stored values, not the edited ones.
        ScheduledReport oldRecord = scheduledReportRepository.getScheduledReportById(Long.parseLong(id));
        scheduledReport.setId(Long.parseLong(id));
        scheduledReport.setEditUserId(Long.valueOf(user.getUserId()));
        if (isUpdateJustStatus) {
            scheduledReportRepository.updateScheduledReportStatus(scheduledReport, user.getUserId());
        } else {
            // Any validation message rejects the full update before anything is written.
            if (scheduledReportRequestValidator.check(scheduledReport).size() > 0) {
                throw new UnprocessableEntityException();
            }
            scheduledReportRepository.update(scheduledReport);
            // When the form carries favourite report ids, they are saved against both the new and
            // the old record with the flag set to true; when it carries none, all favourite links
            // of this schedule are removed.
            if (scheduledReport.getFavoriteReportIds() != null) {
                scheduledFavouriteReportRepository.save(scheduledReport.getFavoriteReportIds(), scheduledReport, oldRecord, true);
            } else {
                scheduledFavouriteReportRepository.removeAllScheduledFav(scheduledReport.getId());
            }
            User ownerUser = userRepository.getUserInfoById(oldRecord.getAddUserId().toString());
            // The notification is written in the owner's locale, not the editor's.
            ResourceBundle ownerBundle = ResourceBundle.getBundle("messages", new Locale(ownerUser.getLocale()));
            String title = ownerBundle.getString("Your_scheduled_report_updated");
            String subject = ownerBundle.getString("Update_scheduled_report_subject");
            String createTime = ReportHelper.formatYYYYMMDDToDDMMYYYY(oldRecord.getAddDateTimeStr());
            // A creation time that cannot be reformatted is shown as "-".
            if (Objects.isNull(createTime)) {
                createTime = "-";
            }
            // Keeps everything before the last space, so a value shaped like "dd/MM/yyyy HH:mm" is
            // shown as just its date part; "-" is left as it is.
            createTime = createTime.contains(" ") ? createTime.substring(0, createTime.lastIndexOf(" ")) : createTime;
            String contentBody = MessageFormat.format(ownerBundle.getString("Update_scheduled_report_content"), oldRecord.getName(), createTime, user.getName());
            // The message body names the schedule, its creation date and the editor, wrapped in
            // the shared mail layout with the title as header.
            String content = mailUtility.buildContentForAuthorizedUser(Mail.builder()
                    .contentBody(contentBody)
                    .header(title)
                    .build());
            DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
            String queueTime = dtf.format(LocalDateTime.now());
            String email = userRepository.getUserEmail(ownerUser.getUserId());
            // The owner is only notified when the editor is someone else. With a stored email
            // address, a normal queue row is written; without one, the same row is written with
            // status 6. Owners who edit their own schedules get no row.
            if (!ownerUser.getUserId().equals(user.getUserId()) && !StringUtils.isEmpty(email)) {
                exportReportRepository.insert(EmailQueueEntity.builder()
                        .userId(Long.valueOf(ownerUser.getUserId()))
                        .queueTime(queueTime)
                        .subject(subject)
                        .title(title)
                        .params(content)
                        .reportType(20)
                        .build());
            } else if (!ownerUser.getUserId().equals(user.getUserId()) && StringUtils.isEmpty(email)) {
                exportReportRepository.insert(EmailQueueEntity
                        .builder()
                        .userId(Long.valueOf(ownerUser.getUserId()))
                        .queueTime(queueTime)
                        .subject(subject)
                        .title(title)
                        .params(content)
                        .reportType(20)
                        .status(6)
                        .build());
            }
        }
        // The cache evictions are reached through the Spring bean instead of this, because calling
        // them on this would bypass the proxy that carries the @CacheEvict annotations.
        getBean(ScheduledReportService.class).deleteAllScheduledReportCacheValues();
        getBean(ScheduledReportService.class).deleteAllFavouriteCacheValues();
    }

    /**
     * Passes straight through to the repository, with no permission or existence check here.
     */
    @Override
    public JSONObject indexById(Integer userId, Integer id) {
        return scheduledReportRepository.getScheduledReportListById(userId,id);
    }

    /**
     * Refuses to delete a schedule while any of its favourite reports is used as a filter by
     * another favourite or scheduled report, and lists those reports' names in the error.
     */
    @Override
    public void deleteById(Integer id,CallListReportRequest request) throws UnprocessableEntityException {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        List<Integer> favouriteReportIds = scheduledFavouriteReportRepository.getFavouriteReportIdByScheduledReportId(id);
        List<SearchResponse> favouriteReportsThatUsesGivenFavouriteReportAsFilter = new ArrayList<>();
        // Each linked favourite report adds the reports that filter on it, so a report that
        // filters on two of them appears twice in the list.
        favouriteReportIds.forEach(favouriteReportId -> {
            favouriteReportsThatUsesGivenFavouriteReportAsFilter.addAll(scheduledReportRepository.getFavouriteAndScheduledReportsWithFavouriteReportFilterById(favouriteReportId));
        });
        if (!favouriteReportsThatUsesGivenFavouriteReportAsFilter.isEmpty()) {
            // Builds text such as " A, B, C" so it reads after the localized in-use message; a
            // comma goes before every entry whose first index is above 0.
            StringBuilder inUseReports = new StringBuilder(" ");
            for (SearchResponse report : favouriteReportsThatUsesGivenFavouriteReportAsFilter) {
                int i = favouriteReportsThatUsesGivenFavouriteReportAsFilter.indexOf(report);
                if (i > 0) {
                    inUseReports.append(", ");
                }
                inUseReports.append(report.getText());
            }
            throw new UnprocessableEntityException(bundle.getString("The_report_is_in_use") + inUseReports);
        }
        // The delete runs only when nothing depends on the schedule's favourite reports, and both
        // caches are cleared afterwards.
        scheduledReportRepository.deleteScheduledReport(id, request);
        getBean(ScheduledReportService.class).deleteAllScheduledReportCacheValues();
        getBean(ScheduledReportService.class).deleteAllFavouriteCacheValues();
    }

    /**
     * Builds a short localized summary of who receives a schedule from the "recipients" object in
     * its parameters. Users and favourite reports take priority; site and department appear only
     * when neither is present; company appears only when nothing else does; profiles are always
     * appended. The result is capped at 100 characters.
     */
    @Override
    public String getReceiverFromScheduledParameters(String parameters) {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        boolean isEmpty = true;
        boolean isExistsCompany = false;
        boolean isExistsSite = false;
        boolean isExistsDepartment = false;
        boolean isExistsUser = false;
        boolean isExistsReport = false;
        boolean isExistsProfile = false;
        StringBuilder text = new StringBuilder();
        // "recipients" must exist in the parameters; getJSONObject throws if it is missing.
        JSONObject scheduledParams = Formatter.getValue(parameters).getJSONObject("recipients");
        // Negative recipient ids refer to favourite reports
        List<Integer> favReportList = new ArrayList<>();
        // For every recipient list, negative entries are gathered into the favourite report list
        // as their absolute values; for example users [5, -3] adds 3 to that list.
        if (scheduledParams.has("users")) {
            for (Object o : scheduledParams.getJSONArray("users").toList()) {
                if (Integer.parseInt(o.toString()) < 0) {
                    favReportList.add(Math.abs(Integer.parseInt(o.toString())));
                }
            }
        }
        if (scheduledParams.has("site")) {
            for (Object o : scheduledParams.getJSONArray("site").toList()) {
                if (Integer.parseInt(o.toString()) < 0) {
                    favReportList.add(Math.abs(Integer.parseInt(o.toString())));
                }
            }
        }
        if (scheduledParams.has("department")) {
            for (Object o : scheduledParams.getJSONArray("department").toList()) {
                if (Integer.parseInt(o.toString()) < 0) {
                    favReportList.add(Math.abs(Integer.parseInt(o.toString())));
                }
            }
        }
        if (scheduledParams.has("company")) {
            for (Object o : scheduledParams.getJSONArray("company").toList()) {
                if (Integer.parseInt(o.toString()) < 0) {
                    favReportList.add(Math.abs(Integer.parseInt(o.toString())));
                }
            }
        }
        // Only positive entries stay in each recipient list, so both negative ids and 0 are
        // removed from it; 0 is also never taken as a report id. After this step users, site,
        // department, company and report always exist, so the getJSONArray calls below cannot fail
        // on them.
        scheduledParams.put("report", favReportList);
        List<Object> filteredUserList = scheduledParams.has("users") ? scheduledParams.getJSONArray("users").toList().stream().filter(d -> Integer.parseInt(d.toString()) > 0).toList() : new ArrayList<>();
        scheduledParams.put("users", filteredUserList);
        List<Object> filteredSiteList = scheduledParams.has("site") ? scheduledParams.getJSONArray("site").toList().stream().filter(d -> Integer.parseInt(d.toString()) > 0).toList() : new ArrayList<>();
        scheduledParams.put("site", filteredSiteList);
        List<Object> filteredDepartmentList = scheduledParams.has("department") ? scheduledParams.getJSONArray("department").toList().stream().filter(d -> Integer.parseInt(d.toString()) > 0).toList() : new ArrayList<>();
        scheduledParams.put("department", filteredDepartmentList);
        List<Object> filteredCompanyList = scheduledParams.has("company") ? scheduledParams.getJSONArray("company").toList().stream().filter(d -> Integer.parseInt(d.toString()) > 0).toList() : new ArrayList<>();
        scheduledParams.put("company", filteredCompanyList);

        // Each part has the form label, colon, then the names the repository returns for those
        // ids.
        if (scheduledParams.getJSONArray("users").length() > 0) {
            isEmpty = false;
            isExistsUser = true;
            text.append(bundle.getString("scheduled_report_user")).append(":");
            text.append(scheduledReportRepository.getOrganizationUnit(scheduledParams.getJSONArray("users").toList(), "users"));
        }
        if (scheduledParams.getJSONArray("report").length() > 0) {
            isEmpty = false;
            isExistsReport = true;
            if (isExistsUser) {
                // Parts are joined with " ve " for a Turkish locale and " and " otherwise; index
                // later splits on " and ".
                text.append(user.getLocale().equalsIgnoreCase("tr") ? " ve " : " and ");
            }
            text.append(bundle.getString("scheduled_report_report")).append(":");
            text.append(scheduledReportRepository.getOrganizationUnit(scheduledParams.getJSONArray("report").toList(), "report"));
        }
        // For example users [5] with site [2] shows only the user part, because the site and
        // department parts are skipped once users or reports are present.
        if (scheduledParams.getJSONArray("site").length() > 0 && !isExistsUser && !isExistsReport) {
            isEmpty = false;
            isExistsSite = true;
            text.append(bundle.getString("scheduled_report_site")).append(":");
            text.append(scheduledReportRepository.getOrganizationUnit(scheduledParams.getJSONArray("site").toList(), "site"));
        }
        if (scheduledParams.getJSONArray("department").length() > 0 && !isExistsUser && !isExistsReport) {
            isEmpty = false;
            isExistsDepartment = true;
            if (isExistsSite) {
                text.append(user.getLocale().equalsIgnoreCase("tr") ? " ve " : " and ");
            }
            text.append(bundle.getString("scheduled_report_department")).append(":");
            text.append(scheduledReportRepository.getOrganizationUnit(scheduledParams.getJSONArray("department").toList(), "department"));
        }
        if (scheduledParams.getJSONArray("company").length() > 0 && !isExistsUser && !isExistsSite && !isExistsDepartment && !isExistsReport) {
            isEmpty = false;
            isExistsCompany = true;
            text.append(bundle.getString("scheduled_report_company")).append(":");
            text.append(scheduledReportRepository.getOrganizationUnit(scheduledParams.getJSONArray("company").toList(), "company"));
        }
        // "profile" is never added to the object above, so a missing key makes getJSONArray throw;
        // the JSONException is swallowed and the summary is returned without a profile part.
        try {
            if (scheduledParams.getJSONArray("profile").length() > 0) {
                // When site and department are both shown, their joiner is turned into ", " so the
                // profile part added next gets the only "and". replaceAll reads the joiner as a
                // regular expression, which works here because it holds no special characters.
                if (isExistsSite && isExistsDepartment) {
                    text = new StringBuilder(text.toString().replaceAll(user.getLocale().equalsIgnoreCase("tr") ? " ve " : " and ", ", "));
                }
                if (!isEmpty) {
                    text.append(user.getLocale().equalsIgnoreCase("tr") ? " ve " : " and ");
                }
                text.append(bundle.getString("scheduled_report_profile")).append(":");
                text.append(scheduledReportRepository.getOrganizationUnit(scheduledParams.getJSONArray("profile").toList(), "profile"));
            }
        }catch (JSONException ignored){}
        return text.toString().length() > 100 ? text.substring(0,100): text.toString();
    }

    /**
     * Turns a schedule type and its days string into a label. Type 1 is weekly and type 3 is
     * daily, and both list weekdays from 1 (Mon) to 7 (Sun); type 2 is monthly and lists day
     * numbers; any other type gives an empty builder. A trailing comma is often left for index to
     * strip.
     */
    @Override
    public StringBuilder getScheduledFromParameters(String days, ResourceBundle bundle,Long scheduleType) {
        StringBuilder scheduled = new StringBuilder();
        // scheduleType must be non-null; the boxed Long is compared with == against int literals
        // below, which unboxes it.
        switch (Integer.parseInt(scheduleType.toString())){
            case 1,3:
                if(scheduleType == 1){
                    scheduled.append(bundle.getString("Weekly"));
                } else if (scheduleType == 3){
                    scheduled.append(bundle.getString("Daily"));
                }
                scheduled.append(":");
                // Exact strings for the weekend, the work week or the whole week are replaced by a
                // single label; "7,6" or any other order falls through to the list of names.
                if(days.equalsIgnoreCase("6,7"))
                    scheduled.append(bundle.getString("Weekend_days"));
                else if(days.equalsIgnoreCase("1,2,3,4,5"))
                    scheduled.append(bundle.getString("Work_days"));
                else if(days.equalsIgnoreCase("1,2,3,4,5,6,7"))
                    scheduled.append(bundle.getString("Everyday"));
                else {
                    // At most three day names are shown. For "1,3,5,6" it builds "Mon,Wed,Fri,",
                    // then on the fourth entry removes the last comma and appends "...", giving
                    // "Mon,Wed,Fri...". Values outside 1 to 7 append nothing but still count.
                    int count = 0;
                    for (String a : days.split(",")) {
                        if(count == 3) {
                            scheduled = new StringBuilder(scheduled.toString().substring(0, scheduled.toString().length() - 1));
                            scheduled.append("...");
                            break;
                        }
                        switch (a) {
                            case "1" -> scheduled.append(bundle.getString("Mon")).append(",");
                            case "2" -> scheduled.append(bundle.getString("Tue")).append(",");
                            case "3" -> scheduled.append(bundle.getString("Wed")).append(",");
                            case "4" -> scheduled.append(bundle.getString("Thu")).append(",");
                            case "5" -> scheduled.append(bundle.getString("Fri")).append(",");
                            case "6" -> scheduled.append(bundle.getString("Sat")).append(",");
                            case "7" -> scheduled.append(bundle.getString("Sun")).append(",");
                        }
                        count++;
                    }
                }
                break;
            case 2:
                scheduled.append(bundle.getString("Monthly"));
                scheduled.append(":");
                // The first five days are shown with commas, and a sixth is shown followed by
                // "..."; for example "1,2,3,4,5,6,7" gives "Monthly:1,2,3,4,5,6...", while "1,15"
                // gives "Monthly:1,15," with a trailing comma.
                int c = 0;
                for (String a : days.split(",")) {
                    if (c == 5) {
                        scheduled.append(a).append("...");
                        break;
                    }
                    scheduled.append(a).append(",");
                    c++;
                }
                break;

        }
        return scheduled;
    }
    /**
     * Creates a schedule from the submitted form: it maps and validates the form, copies the time,
     * days and type out of the parameters JSON onto the model, saves it as active, links its
     * favourite reports, and then clears both caches.
     */
    @Override
    public void store(MultiValueMap<String, String> form) throws Exception {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        ScheduledReportRequestMapper mapper = new ScheduledReportRequestMapper();
        ArrayList<Object> objects = mapper.map(form);
        if (Objects.isNull(objects)) {
            throw new BadRequestException(bundle.getString("scheduled_report_update_fail"));
        }
        ScheduledReport scheduledReport = (ScheduledReport) objects.get(0);
        if (scheduledReportRequestValidator.check(scheduledReport).size() > 0) {
            throw new UnprocessableEntityException();
        }

        // report_time must be in 24-hour HH:mm form such as "09:30"; other forms throw
        // DateTimeParseException and nothing is saved.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH:mm");
        JSONObject scheduleOptionsObject = new JSONObject(scheduledReport.getParameters().toString());
        scheduledReport.setTime(LocalTime.parse(scheduleOptionsObject.getString("report_time"), formatter));
        scheduledReport.setOperationUserId(Long.parseLong(ContextManager.get().getUser().getUserId().toString()));
        scheduledReport.setScheduleDays(scheduleOptionsObject.getString("days"));
        // The schedule type comes from the JSON "date_type" key; its values are the 1, 2 and 3
        // kinds that getScheduledFromParameters reads.
        scheduledReport.setScheduleType(scheduleOptionsObject.getLong("date_type"));
        scheduledReport.setStatus(1);

        // The generated id is stored back on the model because the favourite-report save below
        // links rows to it.
        scheduledReport.setId(scheduledReportRepository.save(scheduledReport));

        if (scheduledReport.getFavoriteReportIds() != null) {
            // No old record exists for a new schedule, so null is passed along with the update
            // flag set to false.
            scheduledFavouriteReportRepository.save(scheduledReport.getFavoriteReportIds(), scheduledReport, null, false);
        }
        getBean(ScheduledReportService.class).deleteAllScheduledReportCacheValues();
        getBean(ScheduledReportService.class).deleteAllFavouriteCacheValues();
    }

    /**
     * Has no body; the annotation clears every entry in the scheduledReport cache, including all
     * users' cached listings. It only works when called through the Spring proxy.
     */
    @Override
    @CacheEvict(
            value = "scheduledReport",
            allEntries = true,
            cacheManager = "Guava24HourCacheManager"
    )
    public void deleteAllScheduledReportCacheValues() {
    }

    /**
     * Has no body; calling it through the Spring proxy clears every entry in the favouriteReports
     * cache, because schedule changes also change data related to favourite reports.
     */
    @CacheEvict(
            value = "favouriteReports",
            allEntries = true,
            cacheManager = "Guava24HourCacheManager"
    )
    public void deleteAllFavouriteCacheValues() {
    }
}
