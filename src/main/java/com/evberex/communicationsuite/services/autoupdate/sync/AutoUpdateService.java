/*
 * Serves the remote auto-update clients: it hands them ready jobs plus SMTP settings and
 * recipients, records each job's reported outcome, queues notification and error mails, and stores
 * updater version info. getJobList must run first for a client; it marks the jobs it hands out
 * with status 1, and setStatusOfJob later moves each job to status 2 or 3 from the form the client
 * posts back. Mails are never sent here: each recipient gets one EmailQueueEntity row, type 20 for
 * job summaries and 21 for errors. Two instance-wide locks keep concurrent callers of this
 * singleton bean from handing out the same jobs twice or from running imports together.
 */
package com.evberex.communicationsuite.services.autoupdate.sync;

import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.autoupdate.ImportResultEntity;
import com.evberex.communicationsuite.models.autoupdate.ReadyJobEntity;
import com.evberex.communicationsuite.models.entities.table.EmailQueueEntity;
import com.evberex.communicationsuite.models.entities.users.UserEntity;
import com.evberex.communicationsuite.models.mail.Mail;
import com.evberex.communicationsuite.models.settings.Properties;
import com.evberex.communicationsuite.repositories.interfaces.IExportReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.autoupdate.settings.ISettingsAutoUpdateRepository;
import com.evberex.communicationsuite.repositories.interfaces.autoupdate.sync.IAutoUpdateRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.IPropertiesRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsCompanyRepository;
import com.evberex.communicationsuite.repositories.interfaces.users.IUserRepository;
import com.evberex.communicationsuite.services.interfaces.autoupdate.sync.IAutoUpdateService;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.mail.MailUtility;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.springframework.stereotype.Service;
import org.springframework.util.MultiValueMap;

/**
 * Singleton Spring service; the locks below are shared by every request thread that reaches this
 * bean, so they only serialise work within one application instance.
 */
@Service
public class AutoUpdateService implements IAutoUpdateService, LoggerSupport {
    private MailUtility mailUtility;
    private IUserRepository userRepository;
    private IAutoUpdateRepository autoUpdateRepository;
    private IPropertiesRepository propertiesRepository;
    private IExportReportRepository exportReportRepository;
    private ISettingsCompanyRepository settingsCompanyRepository;
    private ISettingsAutoUpdateRepository settingsAutoUpdateRepository;

    /**
     * Held while ready jobs are read and marked as acquired, so two concurrent getJobList calls
     * cannot both receive the same job before its status is changed.
     */
    private final ReentrantLock jobAcquisitionLock = new ReentrantLock();
    /**
     * Only tryAcquireImportLock and releaseImportLock touch this lock; callers outside this class
     * decide what work it guards.
     */
    private final ReentrantLock importLock = new ReentrantLock();

    @Override
    public Map<Object, Object> getJobList(String clientName) {
        Map<Object, Object> result = new HashMap<>();
        Map<Object, Object> smtp = new HashMap<>();
        List jobListResult = new ArrayList();
        List validCompaniesList = null;
        List<Integer> jobIds = new ArrayList<>();
        // The client id feeds the readiness check, the job query and the last-seen update; all of
        // them receive whatever the repository returns for an unknown name.
        Integer clientId = autoUpdateRepository.getClientIdByName(clientName);
        // Only these eight property keys are read; each row found becomes one entry in the smtp
        // map, and keys with no row are simply absent.
        ArrayList<String> smtpKeys = new ArrayList<>(Arrays.asList("SmtpFrom", "SmtpPass", "SmtpPort", "SmtpSendInterval", "SmtpUseAuthorization", "SmtpUser", "SmtpUseSsl", "SmtpHost"));
        ArrayList<Properties> smtpProps = propertiesRepository.findByKeys(smtpKeys);
        String validCompanies = autoUpdateRepository.getValidCompaniesOfClient(clientName);
        for (Properties p : smtpProps) {
            smtp.put(p.getKey(), p.getValue());
        }

        // Non-blocking: if another thread is handing out jobs, this caller gets an empty job list
        // instead of waiting, and still has its last-seen time updated below.
        if (!jobAcquisitionLock.tryLock()) {
            getLogger().info("Job acquisition lock busy. Returning empty job list for clientId=" + clientId);
        } else {
            try {
                // A batch update or another running client makes this call return no jobs; in that
                // case the repository job query is skipped altogether.
                boolean notReadyToReceive = isNotReadyToReceive(clientId);
                List<ReadyJobEntity> jobs = notReadyToReceive ? new ArrayList<>() : autoUpdateRepository.getReadyJobs(clientId);

                // Each ReadyJobEntity row is one source of a job, so rows are grouped by job id to
                // give one entry per job with all its sources.
                Map<Object, List<ReadyJobEntity>> entityListGrouped = jobs.stream().collect(Collectors.groupingBy(w -> w.getJobId()));
                Set<Map.Entry<Object, List<ReadyJobEntity>>> entries = entityListGrouped.entrySet();
                List<Map.Entry<Object, List<ReadyJobEntity>>> listOfEntries = new ArrayList<Map.Entry<Object, List<ReadyJobEntity>>>(entries);
                // The copy keeps the iteration order of the grouping map; entries are then read
                // back by index to build the output list.
                LinkedHashMap<Object, List<ReadyJobEntity>> sortedByValue = new LinkedHashMap<Object, List<ReadyJobEntity>>(listOfEntries.size());
                for (Map.Entry<Object, List<ReadyJobEntity>> entry : listOfEntries) {
                    sortedByValue.put(entry.getKey(), entry.getValue());
                }
                List valuesAsArray = Arrays.asList(sortedByValue.entrySet().toArray());
                for (int i = 0; i < valuesAsArray.size(); i++) {
                    Map.Entry job = (Map.Entry) valuesAsArray.get(i);
                    Map<Object, Object> jobEntity = new HashMap<>();
                    List sources = new ArrayList<>();

                    jobEntity.put("job_id", job.getKey());
                    // The job id key is turned back into an Integer through its string form so it
                    // can be passed to the status updates; a key that is not numeric throws
                    // NumberFormatException here.
                    jobIds.add(Integer.parseInt(job.getKey().toString()));
                    // Job name and type are taken from the first row of the group, since every row
                    // of one job carries the same job data.
                    jobEntity.put("job_name", ((ReadyJobEntity) ((List) job.getValue()).get(0)).getJobName());
                    jobEntity.put("job_type", ((ReadyJobEntity) ((List) job.getValue()).get(0)).getType());
                    // Every row adds one source map, so a job with three ready sources is sent
                    // with a three-element sources list.
                    for (int j = 0; j < ((List) job.getValue()).size(); j++) {
                        ReadyJobEntity ReadyJob = (ReadyJobEntity) ((List) job.getValue()).get(j);
                        Map<Object, Object> sourceInfo = new HashMap<>();

                        sourceInfo.put("source_id", ReadyJob.getSourceId());
                        sourceInfo.put("source_mode", ReadyJob.getMode());
                        sourceInfo.put("source_type", ReadyJob.getSourceType());
                        sourceInfo.put("source_param", ReadyJob.getParams());
                        sourceInfo.put("source_filter", ReadyJob.getFilter());
                        sourceInfo.put("source_password", ReadyJob.getSourcePassword());
                        sourceInfo.put("match_json", ReadyJob.getMatchJson());
                        sourceInfo.put("match_id", ReadyJob.getMatchId());
                        sourceInfo.put("last_row_count", ReadyJob.getLastRowCount());
                        sources.add(sourceInfo);
                    }
                    jobEntity.put("sources", sources);
                    jobListResult.add(jobEntity);
                }
                // Next-run and status updates happen while the lock is still held, so a job is
                // already marked with status 1 before another caller can query ready jobs; with no
                // jobs nothing is written.
                if (!jobIds.isEmpty()) {
                    autoUpdateRepository.updateNextRunsOfReadyJobs(jobIds);
                    autoUpdateRepository.updateStatusOfJob(jobIds, 1, false, "0");
                }
            } finally {
                // Released in finally so a repository failure while building the list does not
                // leave job acquisition blocked for every later caller.
                jobAcquisitionLock.unlock();
            }
        }
        // The comma list is parsed to integers, for example "3,7" becomes [3, 7]; a null string
        // leaves the list null when passed to getRecipients.
        if (validCompanies != null) {
            validCompaniesList = new ArrayList<>(Arrays.asList(validCompanies.split(",")).stream().map(Integer::parseInt).collect(Collectors.toList()));
        }
        List<String> recipients = autoUpdateRepository.getRecipients(validCompaniesList);
        // Last seen is updated on every call, also when the lock was busy or the client was not
        // ready.
        autoUpdateRepository.updateLastSeen(clientId);

        result.put("smtp_properties", smtp);
        result.put("jobs", jobListResult);
        result.put("recipients", recipients);
        return result;
    }

    @Override
    public void updateClientLastSeen(String clientName) {
        // Unlike getJobList, only refreshes the last-seen time and returns nothing.
        Integer clientId = autoUpdateRepository.getClientIdByName(clientName);
        autoUpdateRepository.updateLastSeen(clientId);
    }

    /**
     * Tries to acquire the import lock without blocking.
     *
     * @return true if the lock was acquired
     */
    @Override
    public boolean tryAcquireImportLock() {
        // ReentrantLock is reentrant, so a thread that already holds it gets true again and its
        // hold count grows; each successful call needs its own release.
        return importLock.tryLock();
    }

    /**
     * Releases the import lock if it is held by the current thread.
     */
    @Override
    public void releaseImportLock() {
        // The ownership check makes this a no-op for a thread that never acquired the lock, so
        // callers may release in a finally block without knowing whether acquisition succeeded;
        // without it unlock would throw IllegalMonitorStateException.
        if (importLock.isHeldByCurrentThread()) {
            importLock.unlock();
        }
    }

    @Override
    public boolean isNotReadyToReceive(Integer clientId) {
        // Short-circuits: when a batch update is running the other-clients query is not made.
        return autoUpdateRepository.isBatchUpdateRunning() || autoUpdateRepository.areOtherClientsRunning(clientId);
    }

    @Override
    public void setStatusOfJob(Integer jobId, MultiValueMap<String, String> form, String clientName) throws UnprocessableEntityException {
        Boolean isSuccess = null;
        String successValue = "";
        Boolean hasAlreadySeen = false;
        Long duration = null;
        String[] sourceIdList = new String[0];

        if (Objects.nonNull(form.get("is_success")) && Objects.nonNull(form.get("is_success").get(0))) {
            successValue = form.get("is_success").get(0);
            // Example: "1" gives isSuccess true; "4" or "0" give false; "-1" gives true and sets
            // hasAlreadySeen.
            isSuccess = form.get("is_success").get(0).equals("1") || form.get("is_success").get(0).equals("3") || form.get("is_success").get(0).equals("-1");
            hasAlreadySeen = form.get("is_success").get(0).equals("-1");
        }
        if (Objects.nonNull(form.get("duration")) && Objects.nonNull(form.get("duration").get(0))) {
            // A missing duration stays null and is still passed to setDurationOfJob; a non-numeric
            // value throws NumberFormatException before any status update.
            duration = Long.parseLong(form.get("duration").get(0));
        }
        if (Objects.nonNull(form.get("source_id")) && Objects.nonNull(form.get("source_id").get(0))) {
            // Example: "12,15" gives two source ids; without the field the array stays empty, so
            // the summary loop below runs zero times and no summary mail is queued.
            sourceIdList = form.get("source_id").get(0).split(",");
        }
        // Checked only after all fields are parsed, so a bad duration fails first; either way
        // nothing has been stored yet.
        if (Objects.isNull(isSuccess)) {
            throw new UnprocessableEntityException();
        }
        // Value 3 leaves both status and duration untouched, yet still goes through the success
        // notification path below.
        if (!successValue.equals("3")) {
            // Status 3 only for a failure other than 4; so "0" stores 3 while "1", "-1" and "4"
            // store 2. The raw value is stored as well.
            autoUpdateRepository.updateStatusOfJob(Collections.singletonList(jobId), (!isSuccess && !successValue.equals("4")) ? 3 : 2, true, successValue);
            autoUpdateRepository.setDurationOfJob(jobId, duration);
        }
        // Value -1 reaches both this block and the success block below, so a recipient can get the
        // already-processed notice and the summary mail for the same call.
        if (hasAlreadySeen) {
            String validCompanies = autoUpdateRepository.getValidCompaniesOfClient(clientName);
            // A null notification type counts as 1; this block only mails when the type is 0, so
            // types 1 and 2 suppress the already-processed notice.
            int notificationType = Objects.nonNull(autoUpdateRepository.getJobNotificationType(jobId)) ? autoUpdateRepository.getJobNotificationType(jobId) : 1;
            if (notificationType == 0) {
                // Unlike the success block, a missing or empty job_name falls back to "Unknown
                // Job" here.
                String jobName = form.containsKey("job_name") && form.get("job_name") != null && !form.get("job_name").isEmpty()
                        ? form.get("job_name").get(0) : "Unknown Job";

                StringBuilder mailBody = new StringBuilder();
                // The job name is HTML-escaped in the body, while the subject below uses the raw
                // name.
                mailBody.append(StringEscapeUtils.escapeHtml4(jobName)).append(" job's import content summary.<br><br>");
                mailBody.append("<p style=\"word-wrap: break-word; white-space:pre-wrap; font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, Helvetica, Arial, sans-serif, 'Apple Color Emoji', 'Segoe UI Emoji', 'Segoe UI Symbol'; box-sizing: border-box; color: #3d4852; font-size: 16px; line-height: 1.5em; margin-top: 0; text-align: left;\">");
                mailBody.append("The source data associated with this job has already been processed in a previous execution. ");
                mailBody.append("Therefore, no new operations were performed, and all existing records remain unchanged.<br>");
                mailBody.append("</p>");

                List<Integer> validCompaniesList = null;
                // A blank string is treated like null here, so getRecipientsForMail receives a
                // null list instead of parsing an empty entry.
                if (Objects.nonNull(validCompanies) && !validCompanies.trim().isEmpty()) {
                    validCompaniesList = Arrays.stream(validCompanies.split(","))
                            .map(Integer::parseInt)
                            .collect(Collectors.toList());
                }
                List<UserEntity> recipients = autoUpdateRepository.getRecipientsForMail(validCompaniesList);
                DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
                // One timestamp is computed before the loop, so every row queued by this call gets
                // the same queue time.
                String queueTime = dtf.format(LocalDateTime.now());

                String subject = "Auto-Update Job Named " + jobName + " Completed Successfully - File Already Processed";
                // A null recipient list queues nothing.
                if (recipients != null) {
                    for (UserEntity entity : recipients) {
                        // The first name is concatenated as is; concat throws NullPointerException
                        // if a recipient has no first name.
                        String mailContent = "Dear ".concat(entity.getFirstName()).concat("<br>")
                                .concat(mailBody.toString()).concat("<br><br>")
                                .concat("This message is sent from AutoUpdate client '" + StringEscapeUtils.escapeHtml4(clientName) + "' to you because you are a member of AutoUpdate admin group.");
                        String content = mailUtility.buildContent(Mail.builder()
                                .header(subject)
                                .contentHeader(subject)
                                .contentBody(mailContent)
                                .build());
                        // Report type 20 marks these rows as job summary mails, the same type as
                        // the success summary below.
                        exportReportRepository.insert(EmailQueueEntity.builder()
                                .userId(Long.valueOf(entity.getUserId()))
                                .queueTime(queueTime)
                                .subject(subject)
                                .title(subject)
                                .params(content)
                                .reportType(20)
                                .build());
                    }
                }
            }
        }
        // Builds one HTML summary covering every reported source, then queues it to each recipient
        // only when at least one source meets the job's notification type.
        if (isSuccess) {
            String validCompanies = autoUpdateRepository.getValidCompaniesOfClient(clientName);
            int notificationType = Objects.nonNull(autoUpdateRepository.getJobNotificationType(jobId)) ? autoUpdateRepository.getJobNotificationType(jobId) : 1;
            StringBuilder mailBody = new StringBuilder();
            mailBody.append(StringEscapeUtils.escapeHtml4(form.get("job_name").get(0)) + " job's import content summary.<br><br>");
            boolean sendNotification = false;
            String invalidRecordsFound = "";
            int count = 0;

            for (String sourceId : sourceIdList) {
                // Only the first import history entry of each source is used for the summary; an
                // empty history list throws IndexOutOfBoundsException.
                List<ImportResultEntity> sourceList = autoUpdateRepository.getImportHistoryOfSource(Integer.valueOf(sourceId));
                JSONObject params = sourceList.get(0).getSourceParams();

                mailBody.append("<p style=\"word-wrap: break-word; white-space:pre-wrap; font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, Helvetica, Arial, sans-serif, 'Apple Color Emoji', 'Segoe UI Emoji', 'Segoe UI Symbol'; box-sizing: border-box; color: #3d4852; font-size: 16px; line-height: 1.5em; margin-top: 0; text-align: left;\">");
                // For example, source type 2 prints "LDAP source: " followed by the host from the
                // source parameters.
                mailBody.append(getSourceTypeString(sourceList.get(0).getSourceType())).append(" source: ").append(getSourceAddress(sourceList.get(0).getSourceType(), params, sourceList.get(0).getFileName())).append("<br>");
                mailBody.append("Row count in the source: ").append(sourceList.get(0).getIncomingRowCount()).append("<br>");
                mailBody.append("Number of the records inserted: ").append(sourceList.get(0).getInsertedRowCount()).append("<br>");
                mailBody.append("Number of the records updated: ").append(sourceList.get(0).getUpdatedRowCount()).append("<br>");
                mailBody.append("Number of the records deleted: ").append(sourceList.get(0).getDeletedRowCount()).append("<br>");
                mailBody.append("Existing row count: ").append(sourceList.get(0).getExistingRowCount()).append("<br>");
                mailBody.append("Invalid row count: ").append(sourceList.get(0).getInvalidRowCount()).append("<br>");
                // Any source with invalid rows adds the error link and makes the subject end with
                // "- Invalid Records Found".
                if (sourceList.get(0).getInvalidRowCount() > 0) {
                    invalidRecordsFound = "- Invalid Records Found";
                    // The link points at the auto-updates settings page with the import id as the
                    // update-errors query parameter.
                    String url = autoUpdateRepository.getNewWebIp() + "/settings/auto-updates?update-errors=" + sourceList.get(0).getImportId();
                    mailBody.append("<br>Click <a href=\"" + url + "\" target=\"_blank\">here</a> to see errors.<br>");
                }
                count++;
                mailBody.append("</p>");
                // A rule is placed only between sources, so two sources give one separator and one
                // source gives none.
                if (count != sourceIdList.length) {
                    mailBody.append("<p><hr style=\"text-align:left;margin-left:0\"></p>");
                }
                // sendNotification is never set back to false, so one qualifying source is enough
                // to mail the whole summary. Example: type 2 with source A at 0 invalid rows and
                // source B at 4 sends; both at 0 does not.
                switch (notificationType) {
                    case 0:
                        // Always send
                        sendNotification = true;
                        break;
                    case 1:
                        // Send only if changes (inserted, updated, deleted, or invalid)
                        if (sourceList.get(0).getInsertedRowCount() > 0
                                || sourceList.get(0).getUpdatedRowCount() > 0
                                || sourceList.get(0).getDeletedRowCount() > 0
                                || sourceList.get(0).getInvalidRowCount() > 0) {
                            sendNotification = true;
                        }
                        break;
                    case 2:
                        // Send only if invalid
                        if (sourceList.get(0).getInvalidRowCount() > 0) {
                            sendNotification = true;
                        }
                        break;
                    // Any other notification type never sends.
                    default:
                        break;
                }
            }
            List<Integer> validCompaniesList = null;
            // Here only null is checked; a value like "3,7" becomes [3, 7].
            if (Objects.nonNull(validCompanies)) {
                validCompaniesList = new ArrayList<>(Arrays.asList(validCompanies.split(",")).stream().map(Integer::parseInt).collect(Collectors.toList()));
            }

            List<UserEntity> recipients = autoUpdateRepository.getRecipientsForMail(validCompaniesList);
            DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
            String queueTime = dtf.format(LocalDateTime.now());
            // When invalid records were found, the flag text is appended after a space; otherwise
            // the subject ends with a trailing space.
            String subject = "Auto-Update Job Named " + form.get("job_name").get(0) + " Completed Successfully " + invalidRecordsFound;
            if (sendNotification) {
                // Recipients are iterated without a null check, unlike the already-seen branch
                // above.
                for (UserEntity entity : recipients) {
                    String mailContent = "Dear ".concat(entity.getFirstName()).concat("<br>")
                            .concat(mailBody.toString()).concat("<br><br>")
                            .concat("This message is sent from AutoUpdate client '" + StringEscapeUtils.escapeHtml4(clientName) + "' to you because you are a member of AutoUpdate admin group.");
                    String content = mailUtility.buildContent(Mail.builder()
                            .header(subject)
                            .contentHeader(subject)
                            .contentBody(mailContent)
                            .build());
                    exportReportRepository.insert(EmailQueueEntity.builder()
                            .userId(Long.valueOf(entity.getUserId()))
                            .queueTime(queueTime)
                            .subject(subject)
                            .title(subject)
                            .params(content)
                            .reportType(20)
                            .build());
                }
            }
        }
    }

    @Override
    public void registerErroneousJob(String clientName, String subject, String errorMessage, Integer jobId) {
        List<UserEntity> userEntities = userRepository.getUserByPageIdAndReadF("settings.auto-updates", PermissionTypeEnums.ADMINISTRATOR.getValue());
        List<UserEntity> managerEntities = userRepository.getUserByPageIdAndReadF("settings.auto-updates", PermissionTypeEnums.COMPANY.getValue());
        Integer clientId;
        String validCompanies;
        clientId = autoUpdateRepository.getClientIdByName(clientName);
        validCompanies = autoUpdateRepository.getValidCompaniesOfClient(clientName);
        List<Integer> validCompaniesList = new ArrayList<>();
        if (validCompanies != null) {
            // With no valid companies the list stays empty, which later removes every
            // company-level user.
            validCompaniesList = Arrays.stream(validCompanies.split(",")).map(Integer::parseInt).collect(Collectors.toList());
        }
        final List<Integer> finalValidCompaniesList = validCompaniesList;
        // Keeps a manager only if one of the client's company ids appears in that user's
        // authorized companies; the authorized companies are fetched once per manager.
        managerEntities.removeIf(userEntity -> finalValidCompaniesList.stream().noneMatch(settingsCompanyRepository.getUserAuthorizedCompanies(userEntity.getUserId())::contains));
        userEntities.addAll(managerEntities);
        // Removes duplicate user ids after merging, so a user with both permissions is mailed
        // once.
        userEntities = userEntities.stream().filter(ReportHelper.distinctByKey(UserEntity::getUserId)).collect(Collectors.toList());

        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
        String queueTime = dtf.format(LocalDateTime.now());
        for (UserEntity entity : userEntities) {
            // Users with a null or empty email are skipped entirely, without any queue row.
            if (!StringUtils.isEmpty(entity.getEmail())) {
                // Both the error message and client name are HTML-escaped before going into the
                // body; the subject is passed as given.
                String error = "Dear ".concat(entity.getFirstName()).concat("<br><br>")
                        .concat(StringEscapeUtils.escapeHtml4(errorMessage)).concat("<br><br>")
                        .concat("This error message is sent from AutoUpdate client '" + StringEscapeUtils.escapeHtml4(clientName) + "' to you because you are a member of AutoUpdate admin group.");
                String content = mailUtility.buildContent(Mail.builder()
                        .header(subject)
                        .contentHeader(subject)
                        .contentBody(error)
                        .build());
                // Report type 21 separates error mails from the type 20 summaries above.
                exportReportRepository.insert(EmailQueueEntity.builder()
                        .userId(Long.valueOf(entity.getUserId()))
                        .queueTime(queueTime)
                        .subject(subject)
                        .title(subject)
                        .params(content)
                        .reportType(21)
                        .build());
            }
        }
        // Runs after all mails are queued; if queueing throws, the error message is not stored.
        autoUpdateRepository.setErrorMessage(clientId, jobId, errorMessage);
    }

    /**
     * Maps numeric source types to labels for the summary mail; unknown types give an empty
     * string, and a null type throws NullPointerException when unboxed by the switch.
     */
    public String getSourceTypeString(Integer sourceType) {
        switch (sourceType) {
            case 1:
                return "File";
            case 2:
                return "LDAP";
            case 3:
                return "CUCM";
            case 4:
                return "GrandStream";
            case 5:
                return "MsSQL";
            case 6:
                return "MySQL";
        }
        return "";
    }

    /**
     * File sources (type 1) show the reported file name, type 2 shows the host parameter, and
     * every other type reads the url parameter; a missing key throws JSONException.
     */
    public String getSourceAddress(Integer sourceType, JSONObject sourceParams, String fileName) {
        switch (sourceType) {
            case 1:
                return fileName;
            case 2:
                return sourceParams.get("host").toString();
            default: {
                return sourceParams.get("url").toString();
            }
        }
    }

    @Override
    public void addUpdaterVersionInfo(String version, String server, String ip) {
        try {
            // Example: server "alpha" gives a key starting "AutoUpdater(alpha," followed by the ip
            // and ")"; the second string keeps only "AutoUpdater(alpha" plus a percent sign, so it
            // names the server without the ip.
            String pkey = "AutoUpdater(".concat(server).concat(",").concat(ip).concat(")");
            String pServer = "AutoUpdater(".concat(server).concat("%");
            autoUpdateRepository.alterVersion(pkey, version, pServer);
            // Runs only after alterVersion succeeds, because any exception skips straight to the
            // catch.
            autoUpdateRepository.updateClientJobErrorMessagesAnsStatus(server);
        } catch (Exception e) {
            getLogger().error(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Spring uses this single constructor to inject all repositories and the mail utility.
     */
    public AutoUpdateService(final MailUtility mailUtility,
                             final IUserRepository userRepository,
                             final IAutoUpdateRepository autoUpdateRepository,
                             final IPropertiesRepository propertiesRepository,
                             final IExportReportRepository exportReportRepository,
                             final ISettingsCompanyRepository settingsCompanyRepository,
                             final ISettingsAutoUpdateRepository settingsAutoUpdateRepository) {
        this.mailUtility = mailUtility;
        this.userRepository = userRepository;
        this.autoUpdateRepository = autoUpdateRepository;
        this.propertiesRepository = propertiesRepository;
        this.exportReportRepository = exportReportRepository;
        this.settingsCompanyRepository = settingsCompanyRepository;
        this.settingsAutoUpdateRepository = settingsAutoUpdateRepository;
    }
}
