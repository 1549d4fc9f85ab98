/*
 * Runs a scheduled job that, once the scheduler grants engine 5 permission, first audits pending
 * and expired link confirmations and then queues e-mails for each scheduled favourite report due
 * at the current time. run drives the flow. auditLinks queues reminders and updates link states
 * through the link confirmation repository. The report loop then picks the due schedules, resolves
 * their recipients, drops those inside the don't-send-before window and hands the rest to the
 * e-mail queue utility. Afterwards it records the run time and updates the running state, both
 * keyed on engine 5, so engineStart must come before them.
 */
package com.evberex.communicationsuite.scheduleds;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evberex.communicationsuite.models.entities.reports.LinkConfirmationEntity;
import com.evberex.communicationsuite.models.entities.reports.TravelsNoTokenEntity;
import com.evberex.communicationsuite.models.entities.schedulars.reportServices.ScheduledFavouriteReportEntity;
import com.evberex.communicationsuite.models.entities.table.EmailQueueEntity;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IExportReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.ILinkConfirmationRepository;
import com.evberex.communicationsuite.repositories.interfaces.scheduler.IReporterServiceRepository;
import com.evberex.communicationsuite.repositories.interfaces.users.IUserRepository;
import com.evberex.communicationsuite.scheduleds.interfaces.IScheduler;
import com.evberex.communicationsuite.utilities.EmailQueueUtility;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.text.ParseException;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Component
@EnableAsync
public class ReporterService {

    private IScheduler scheduler;
    private IReporterServiceRepository reportServiceRepository;
    private IUserRepository userRepository;
    private EmailQueueUtility emailQueueUtility;
    private IExportReportRepository exportReportRepository;
    private ILinkConfirmationRepository linkConfirmationRepository;


    /**
     * The cron expression is a SpEL expression resolved from the bean named
     * ReportServiceCalculator.
     */
    @Async
    @Scheduled(cron = "#{ReportServiceCalculator.calc()}")
    public void run() {
        LoggerSupport.getLogger("ReporterService").debug("Send permission for run engine");
        // Work only happens when engineStart returns a positive result; zero, including the zero
        // returned for an invalid licence, ends in the reject log.
        if (scheduler.engineStart(5) > 0) {
            LoggerSupport.getLogger("ReporterService").debug("Report Engine has ran.");
            DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
            LocalDateTime time = LocalDateTime.now();
            // startTime is the wall-clock start written to the run log, while start in
            // milliseconds gives the duration passed to updateEngineRunTime.
            String startTime = dtf.format(time).replace(",", ".");
            long start = System.currentTimeMillis();
            // Link auditing runs on every permitted run before the report loop, whether or not any
            // report is due.
            auditLinks();
            LocalTime localTime = time.toLocalTime();
            LoggerSupport.getLogger("ReporterService").debug("scheduledFavouriteReportEntities");
            List<ScheduledFavouriteReportEntity> scheduledFavouriteReportEntities = this.
                reportServiceRepository.getAllScheduledFavouriteReport(null);
            // Rows sharing an id are grouped so each schedule is processed once per run; the first
            // row supplies the schedule settings, while the whole group is passed on to
            // addToEmailQueue.
            Map<Long, List<ScheduledFavouriteReportEntity>> entryMap =
                scheduledFavouriteReportEntities.stream().collect(
                    Collectors.groupingBy(ScheduledFavouriteReportEntity::getId));
            for (Map.Entry<Long, List<ScheduledFavouriteReportEntity>> entry : entryMap.entrySet()) {
                ScheduledFavouriteReportEntity entity = entry.getValue().get(0);
                User sender = this.userRepository.getUserInfoById(entity.getUserId().toString());
                String[] arrayDay = Formatter.parseString(entity.getScheduleDays());
                for (String days : arrayDay) {
                    int calendarDay = Formatter.getDateType(entity.getScheduleType());
                    // Each listed day is checked separately; a non-numeric entry makes
                    // Integer.parseInt throw out of run, since this parse sits outside the try.
                    int reportDay = Integer.parseInt(days);
                    // Priority is 50 for a single listed day and 40 when several are listed;
                    // schedule type 3 overrides both with 30, so two listed days of type 3 still
                    // yield 30.
                    int priority = arrayDay.length > 1 ? 40 : 50;
                    if(entity.getScheduleType().equals(3)) {
                        priority = 30;
                    }
                    try {
                        // Because && binds tighter than ||, the day is skipped when it differs
                        // from the derived day, when a type 1 or 2 schedule fails the day check
                        // against the time of day, or when a type 3 schedule fails the hour-minute
                        // check against the full timestamp.
                        if (reportDay != calendarDay || (entity.getScheduleType().equals(1) ||
                            entity.getScheduleType().equals(2)) && !Formatter.checkDayControl(entity, localTime)
                            || entity.getScheduleType().equals(3) && !
                            Formatter.checkHourMinuteControlForDailyReports(entity, time)) {
                            continue;
                        }

                    } catch (ParseException e) {
                        // A ParseException skips only this day entry, so the remaining days and
                        // schedules still run.
                        e.printStackTrace();
                        LoggerSupport.getLogger("ReporterService").debug(e.getMessage());
                        continue;
                    }
                    JSONObject scheduleParams = Formatter.getValue(entity.getParameters());

                    String srSubject = "";
                    String srContent = "";

                    // For report type 5 the email_settings block is not read, leaving subject and
                    // content empty; for other types a missing email_settings key makes
                    // JSONObject.get throw.
                    if (entity.getReportType() != 5) {
                        JSONObject emailSettings = Formatter.getValue(scheduleParams.get("email_settings").toString());
                        srSubject = emailSettings.has("subject") ? emailSettings.getString("subject") : "";
                        srContent = emailSettings.has("content") ? emailSettings.getString("content") : "";
                    }
                    // The content travels on the entity as its description rather than as an
                    // argument to addToEmailQueue.
                    entity.setScheduledReportDescription(srContent);
                    List<User> usersList = this.emailQueueUtility.getReceivingUsers(entity, scheduleParams);
                    // Nothing is queued for this day when no receiving users are found.
                    if(!CollectionUtils.isEmpty(usersList)) {
                        // A null or zero dontSendBefore disables the filter. Otherwise the window
                        // start is now minus that many minutes plus 15; with 60 at 10:00 the query
                        // gets 10:00 and 09:15, and the user ids it returns for this schedule are
                        // removed from the recipients.
                        if (Objects.nonNull(entity.getDontSendBefore()) && !entity.getDontSendBefore().equals(0)) {
                            String dontSendBefore = time.minusMinutes(entity.getDontSendBefore()).plusMinutes(15)
                                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
                            List<Integer> filteredUsers = this.reportServiceRepository
                                    .filterDontSends(
                                            entity.getId(),
                                            time.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")),
                                            dontSendBefore
                                    );
                            usersList = usersList.stream().filter(user -> !filteredUsers.contains(user.getUserId()))
                                    .collect(Collectors.toList());
                        }

                        // The run time, the whole grouped entry, the sender, the priority, the
                        // subject and the filtered recipients go to the queue together.
                        this.emailQueueUtility.addToEmailQueue(time, entry, entity, sender, priority, srSubject,
                                usersList);
                    }
                }
            }
            LoggerSupport.getLogger("ReporterService").debug("updateEngineRunTime");
            // The duration is measured from start, so it covers link auditing as well as the
            // report loop.
            this.scheduler.updateEngineRunTime(5, 0, startTime,
                System.currentTimeMillis() - start);
            LoggerSupport.getLogger("ReporterService").debug("updateEngineRunning");
            this.scheduler.updateEngineRunning(5);
            LoggerSupport.getLogger("ReporterService").debug("engine run finished");
        } else {
            LoggerSupport.getLogger("ReporterService").debug("Permission reject");

        }
    }

    /**
     * Works through two lists from the link confirmation repository. Awaiting links get a reminder
     * e-mail inserted and their status set to "11". Expired links get their subject updated. In
     * both loops, links whose parameters fail to parse are skipped after getTravelsNoTokenEntity
     * has marked them.
     */
    private void auditLinks() {
        List<LinkConfirmationEntity> awaitConfirmationEntities =
                linkConfirmationRepository.getConfirmationAwaitingLinks();
        for (LinkConfirmationEntity linkConfirmationEntity : awaitConfirmationEntities) {
            TravelsNoTokenEntity entity = getTravelsNoTokenEntity(linkConfirmationEntity);
            if (entity == null) {
                continue;
            }
            String content = linkConfirmationRepository.getContent(linkConfirmationEntity, entity);
            // With empty content the link is skipped entirely, including the status update below,
            // so its status stays unchanged.
            if (!StringUtils.hasLength(content)) {
                continue;
            } else {
                // Subject and title text come from the messages bundle in the locale stored with
                // the travel parameters.
                ResourceBundle userBundle = ResourceBundle.getBundle("messages", new Locale(entity.getLocale()));
                DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                // The reminder is queued one hour after the link's creation time, parsed once
                // milliseconds are removed; a creation time of 08:30:00 gives a queue time of
                // 09:30:00.
                LocalDateTime requeueTime = LocalDateTime.parse(
                        ReportHelper.removeMillis(linkConfirmationEntity.getCreationDate()), dtf);
                requeueTime = requeueTime.plusHours(1);

                this.exportReportRepository.insert(
                        EmailQueueEntity.builder()
                                .userId(Objects.nonNull(entity.getRequestUser()) &&
                                        !entity.getRequestUser().getUserId().equals(0) ?
                                        (long)entity.getRequestUser().getUserId() : 0)
                                .queueTime(requeueTime.format(dtf))
                                .subject(userBundle.getString("travel_plan_still_await_approval"))
                                .title(!entity.isEdit() ? userBundle.getString("new_travel_plan") :
                                        userBundle.getString("new_travel_plan_1"))
                                .params(content)
                                .reportType(20)
                                .email(!Objects.isNull(entity.getRequestUser()) &&
                                        !entity.getRequestUser().getUserId().equals(0) ? null : entity.getEmail())
                                .build()
                );
            }
            // Only links that had a reminder inserted reach this update; unparseable and
            // empty-content links skip it.
            linkConfirmationRepository.updateStatusByToken(linkConfirmationEntity.getToken(), "11");
        }

        List<LinkConfirmationEntity> expiredEntities = linkConfirmationRepository.getExpiredLinks();
        for (LinkConfirmationEntity linkConfirmationEntity : expiredEntities) {
            TravelsNoTokenEntity entity = getTravelsNoTokenEntity(linkConfirmationEntity);
            if (entity == null) {
                continue;
            } else {
                linkConfirmationRepository.updateSubjectExpired(linkConfirmationEntity, entity);
            }
        }
    }

    /**
     * Deserialises the link's JSON parameters. On failure it sets the link status to "3", logs the
     * link id and returns null, which both audit loops treat as a skip.
     */
    private TravelsNoTokenEntity getTravelsNoTokenEntity(LinkConfirmationEntity linkConfirmationEntity) {
        ObjectMapper objectMapper = new ObjectMapper();
        TravelsNoTokenEntity entity;
        try {
            entity = objectMapper.readValue(linkConfirmationEntity.getParameters(),
                    new TypeReference<TravelsNoTokenEntity>(){});
        } catch (JsonProcessingException e) {
            linkConfirmationRepository.updateStatusByToken(linkConfirmationEntity.getToken(), "3");
            LoggerSupport.getLogger("ReporterService").error(
                    "Error encountered while parsing confirmation link id {} for audition",
                    linkConfirmationEntity.getId());
            return null;
        }
        return entity;
    }

    /**
     * All six collaborators are supplied through this constructor, which Spring uses for
     * injection.
     */
    public ReporterService(final IScheduler scheduler,
                           final IReporterServiceRepository reportServiceRepository,
                           final IUserRepository userRepository,
                           final EmailQueueUtility emailQueueUtility,
                           final IExportReportRepository exportReportRepository,
                           final ILinkConfirmationRepository linkConfirmationRepository) {
        this.scheduler = scheduler;
        this.reportServiceRepository = reportServiceRepository;
        this.userRepository = userRepository;
        this.emailQueueUtility = emailQueueUtility;
        this.exportReportRepository = exportReportRepository;
        this.linkConfirmationRepository = linkConfirmationRepository;
    }
}
