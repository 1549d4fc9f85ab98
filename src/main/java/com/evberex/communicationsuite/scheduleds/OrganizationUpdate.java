/*
 * Runs the organization update engine (engine 4) on a cron schedule once the scheduler grants
 * permission. It executes the repository update, the boss sync, the monthly call table update and
 * a bulk authorization job in sequence, timing each under its own row. It then queues emails about
 * the resulting authorization changes: one to each changed person and a summary table to each
 * listed operator. A final step fills null create datetimes before the engine is marked finished.
 * All collaborators come through the constructor, and the queueing helper uses
 * propertiesRepository, profilesRepository and exportReportRepository.
 */
package com.evberex.communicationsuite.scheduleds;

import com.evberex.communicationsuite.models.entities.settings.AuthorizationUpdateEntity;
import com.evberex.communicationsuite.models.entities.settings.BulkAuthorizationEntity;
import com.evberex.communicationsuite.models.entities.table.EmailQueueEntity;
import com.evberex.communicationsuite.models.entities.users.UserEntity;
import com.evberex.communicationsuite.models.mail.Mail;
import com.evberex.communicationsuite.repositories.interfaces.IExportReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.scheduler.IOrganizationUpdateRepository;
import com.evberex.communicationsuite.repositories.interfaces.scheduler.IUserBossSyncRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.IProfilesRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.IPropertiesRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsAuthorizationRepository;
import com.evberex.communicationsuite.repositories.interfaces.users.IUserRepository;
import com.evberex.communicationsuite.scheduleds.interfaces.IScheduler;
import com.evberex.communicationsuite.services.interfaces.settings.IUpdateCallTablesService;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.settings.BulkAuthUtility;

import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Component
@EnableAsync
public class OrganizationUpdate {

    private IOrganizationUpdateRepository organizationUpdateRepository;
    private IScheduler scheduler;
    private IUserBossSyncRepository userBossSyncRepository;
    private IUpdateCallTablesService updateCallTablesService;
    private IUserRepository userRepository;
    private ISettingsAuthorizationRepository settingsAuthorizationRepository;
    private IProfilesRepository profilesRepository;
    private IExportReportRepository exportReportRepository;
    private BulkAuthUtility bulkAuthUtility;
    private IPropertiesRepository propertiesRepository;

    /**
     * Rows 1, 2 and 3 get their own phase durations, and row 0 gets their total. The steps run
     * strictly one after another, so an exception stops every later step, including
     * updateEngineRunning.
     */
    @Async
    @Scheduled(cron = "#{WorkTimesUpdateScheduleCalculator.calc()}")
    public void organizationUpdateEngine() {


        LoggerSupport.getLogger("OrganizationUpdate").debug("Send permission for run engine");
        // When the start call returns zero or less, the entire run is skipped and nothing is timed
        // or recorded.
        if (scheduler.engineStart(4) > 0) {
            LoggerSupport.getLogger("OrganizationUpdate").info("Work Times Update Engine has ran.");
            DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
            LocalDateTime time = LocalDateTime.now();
            String startTime = dtf.format(time).replace(",", ".");
            Long start = System.currentTimeMillis();

            LoggerSupport.getLogger("OrganizationUpdate").debug("runExec");
            organizationUpdateRepository.runExec();
            LoggerSupport.getLogger("OrganizationUpdate").debug("updateEngineRunTime");
            long executionDuration = System.currentTimeMillis() - start;
            scheduler.updateEngineRunTime(4, 1, startTime, executionDuration);

            Long startUserSync = System.currentTimeMillis();
            userBossSyncRepository.run();
            long executionDurationUserSync = System.currentTimeMillis() - startUserSync;
            scheduler.updateEngineRunTime(4, 2, startTime, executionDurationUserSync);

            // Row 3 covers the call table update, fetching and running the bulk authorizations,
            // loading the recipients and queueing every email.
            Long startPoint = System.currentTimeMillis();
            updateCallTablesService.runCallTableUpdateMonthly();
            List<BulkAuthorizationEntity> bulkList = settingsAuthorizationRepository.getBulkAuths();
            List<AuthorizationUpdateEntity> authorizedPersonnel = bulkAuthUtility.runBulkAuthorizationJob(bulkList, 0);
            // Summary recipients are the users that this page key and value return, minus any
            // whose email is empty. With no such users, no emails are queued at all, not even
            // those to the personnel.
            List<UserEntity> notifyOperationSummary = userRepository.getUserByPageIdAndReadF("settings.personnel.summary.list", 6)
                    .stream().filter(u -> !StringUtils.isEmpty(u.getEmail())).collect(Collectors.toList());
            addToEmailQueue(authorizedPersonnel, notifyOperationSummary);
            long execDuration = System.currentTimeMillis() - startPoint;
            scheduler.updateEngineRunTime(4, 3, startTime, execDuration); // bulk auth jobu

            // Row 0 is written before the create-datetime step runs, so it excludes that step's
            // time. For example, phases of 100, 50 and 200 ms store 350.
            scheduler.updateEngineRunTime(4, 0, startTime, executionDuration + executionDurationUserSync + execDuration);

            LoggerSupport.getLogger("OrganizationUpdate").debug("updateEngineRunning");
            // startPoint and execDuration are reused here, and now measure only
            // updateNullValuesForCreateDatetime.
            startPoint = System.currentTimeMillis();
            organizationUpdateRepository.updateNullValuesForCreateDatetime();

            execDuration = System.currentTimeMillis() - startPoint;
            // Row 4 is stored as the runExec duration plus this step's duration.
            scheduler.updateEngineRunTime(4, 4, startTime, executionDuration + execDuration);
            scheduler.updateEngineRunning(4);
            LoggerSupport.getLogger("OrganizationUpdate").debug("engine run finished");
        } else {
            LoggerSupport.getLogger("OrganizationUpdate").debug("Permission reject");
        }
    }

    /**
     * Queues email rows (report type 20) with one shared queue time. A null or empty update list
     * returns before the property lookup, so no email is created.
     */
    private void addToEmailQueue(List<AuthorizationUpdateEntity> authorizationUpdateEntities, List<UserEntity> notifyOperationTo) {
        if (CollectionUtils.isEmpty(authorizationUpdateEntities)) {
            return;
        }

        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
        final String queueTime = dtf.format(LocalDateTime.now());
        // This list persists across the loop over summary recipients. Each person therefore gets
        // one personal email per run, even though every summary recipient walks the same list.
        List<AuthorizationUpdateEntity> alreadyNotified = new ArrayList<>();
        String webAddress = this.propertiesRepository.findByKey("NewWebIP").getValue();
        String title = "Communication Suite";

        for (UserEntity userEntity : notifyOperationTo) {

            // The summary recipient's locale is used as is, while the personnel locale below is
            // lowercased. Both fall back to "tr" when empty.
            ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(!StringUtils.isEmpty(userEntity.getLocale()) ?
                    userEntity.getLocale() : "tr"));
            String adminSubject = bundle.getString("Auto_authorization_summary");
            StringBuilder adminBody = bulkAuthUtility.buildTableHeadersAdminNotification(bundle);
            // The header length serves as the baseline for detecting whether any table row was
            // added for this recipient.
            int initialBodyLength = adminBody.length();

            for (AuthorizationUpdateEntity personnel : authorizationUpdateEntities) {
                StringBuilder userBody = new StringBuilder();
                ResourceBundle userBundle = ResourceBundle.getBundle("messages", new Locale(!StringUtils.isEmpty(personnel.getLocale()) ?
                        personnel.getLocale().toLowerCase() : "tr"));
                String userSubject = userBundle.getString("Login_information_updated");

                // Personnel whose sendNotification value is anything other than 1 appear neither
                // in the summary table nor in a personal email.
                if (personnel.getSendNotification().intValue() == 1) {
                    if (!personnel.isOnlyProfileUpdated() && !personnel.isProfileUsernameUpdated() && !personnel.isProfileUsernamePasswordUpdated()) {
                        continue; // nothing was updated for this person
                    }
                    String profileName = profilesRepository.getProfileNameById(personnel.getProfileId());
                    // The table row is added before the duplicate check, so every recipient's
                    // summary lists all updated personnel, while personal emails are held back for
                    // repeats.
                    bulkAuthUtility.buildTableContentAdminNotification(personnel, adminBody, bundle, profileName);
                    // The contains check relies on the equality that AuthorizationUpdateEntity
                    // defines.
                    if (alreadyNotified.contains(personnel)) {
                        continue;
                    }

                    // A person without an email is never added to alreadyNotified. They are
                    // checked again for each summary recipient but always skipped.
                    if (!StringUtils.isEmpty(personnel.getEmail())) {
                        userBody.append(userBundle.getString("Dear")).append(" ")
                                .append(!StringUtils.isEmpty(personnel.getFName()) ? personnel.getFName() : "???").append("<br>");
                        // The branches are tested from most to least changed. When a password was
                        // updated, the body includes the profile, the username and the password.
                        // For a username update it includes the profile and the username, and
                        // otherwise only the profile.
                        if (personnel.isProfileUsernamePasswordUpdated()) {
                            // The product title and the NewWebIP property value fill the message's
                            // first two placeholders, in that order.
                            userBody.append(MessageFormat.format(userBundle.getString("Your_user_information_updated"), "Communication Suite", webAddress)).append("<br>");
                            userBody.append("<br>").append(userBundle.getString("Your_auth_profile")).append(": ").append(profileName).append("<br>")
                                    .append(userBundle.getString("Username")).append(": ").append(personnel.getUsername()).append("<br>")
                                    .append(userBundle.getString("Password")).append(": ").append(personnel.getPassword());
                            userBody.append("<br><br>").append(userBundle.getString("Please_change_you_password"));
                        } else if (personnel.isProfileUsernameUpdated()) {
                            userBody.append(MessageFormat.format(userBundle.getString("Your_user_information_updated"), "Communication Suite", webAddress)).append("<br>");
                            userBody.append("<br>").append(userBundle.getString("Your_auth_profile")).append(": ").append(profileName).append("<br>")
                                    .append(userBundle.getString("Username")).append(": ").append(personnel.getUsername());
                        } else {
                            userBody.append(userBundle.getString("Your_profile_has_been_updated_by_organization_engine"));
                            userBody.append("<br>").append(userBundle.getString("Your_auth_profile")).append(": ").append(profileName);
                        }

                        String content = bulkAuthUtility.buildContentForAuthorizedUser(Mail.builder().contentBody(userBody.toString()).header(title).build());
                        // The user id is converted through intValue before it is widened to Long
                        // for the queue row.
                        exportReportRepository.insert(EmailQueueEntity.builder().userId(Long.valueOf(personnel.getUserId().intValue()))
                                .queueTime(queueTime)
                                .subject(userSubject).title(title)
                                .params(content)
                                .reportType(20).build());
                        alreadyNotified.add(personnel);
                    }
                }

            }

            // A recipient with no added rows gets no summary. Otherwise the table is closed before
            // it is wrapped and queued under their user id.
            if (adminBody.length() > initialBodyLength) { // şu an bir güncelleme olmuş
                adminBody.append("</table>");

                String content = bulkAuthUtility.buildContentForAuthorizedUser(Mail.builder().contentBody(adminBody.toString()).header(title).build());
                exportReportRepository.insert(EmailQueueEntity.builder().userId(Long.valueOf(userEntity.getUserId().intValue()))
                        .queueTime(queueTime)
                        .subject(adminSubject).title(title)
                        .params(content)
                        .reportType(20).build());
            }

        }
    }

    public OrganizationUpdate(final IOrganizationUpdateRepository organizationUpdateRepository,
                              final IScheduler scheduler,
                              final IUserBossSyncRepository userBossSyncRepository,
                              final IUpdateCallTablesService updateCallTablesService,
                              final IUserRepository userRepository,
                              final ISettingsAuthorizationRepository settingsAuthorizationRepository,
                              final IProfilesRepository profilesRepository,
                              final IExportReportRepository exportReportRepository,
                              final BulkAuthUtility bulkAuthUtility, final IPropertiesRepository propertiesRepository) {
        this.organizationUpdateRepository = organizationUpdateRepository;
        this.scheduler = scheduler;
        this.userBossSyncRepository = userBossSyncRepository;
        this.updateCallTablesService = updateCallTablesService;
        this.userRepository = userRepository;
        this.settingsAuthorizationRepository = settingsAuthorizationRepository;
        this.profilesRepository = profilesRepository;
        this.exportReportRepository = exportReportRepository;
        this.bulkAuthUtility = bulkAuthUtility;
        this.propertiesRepository = propertiesRepository;
    }
}
