/*
 * Serves the batch-updates settings page: it lists periodic and single-use batch jobs as key/value
 * maps, loads one job with its run log, and applies edits that are then announced by queued
 * e-mails. Each public method reads the current user from ContextManager, resolves a "messages"
 * bundle for that user's locale, and checks the permission for "settings.batch-updates" before
 * touching job data. editBatch reuses getBatchById to load the job as it was before the edit, and
 * getMailContent and getRuntimeStr use those old values to describe the change. Mails are not sent
 * directly; they are inserted into the e-mail queue through the export report repository.
 */
package com.evberex.communicationsuite.services.settings;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.models.entities.permissions.PermissionEntity;
import com.evberex.communicationsuite.models.entities.settings.BatchUpdatesEntity;
import com.evberex.communicationsuite.models.entities.table.EmailQueueEntity;
import com.evberex.communicationsuite.models.entities.users.UserEntity;
import com.evberex.communicationsuite.models.mail.Mail;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IExportReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.IBatchUpdatesRepository;
import com.evberex.communicationsuite.services.interfaces.settings.IBatchUpdateService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mail.MailUtility;
import com.evberex.communicationsuite.utilities.validator.BatchUpdateValidator;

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

import lombok.AllArgsConstructor;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class BatchUpdateService implements IBatchUpdateService {

    /**
     * Spring injects these through the Lombok-generated all-args constructor; batch data,
     * permissions, validation, mail rendering and the e-mail queue each come from one of them.
     */
    private IBatchUpdatesRepository batchUpdatesRepository;
    private IExportReportRepository exportReportRepository;
    private IPermissionsRepository permissionsRepository;
    private BatchUpdateValidator validator;
    private MailUtility mailUtility;

    @Override
    public Map<String, Object> getBatchJobList() {
        Map<String, Object> result = new HashMap<>();
        final User user = ContextManager.get().getUser();
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // A read level below 6 refuses the whole listing; once the check passes, no job is
        // filtered out per user.
        int readPermission = permissionsRepository.findReadPermissionByUserIdAndPageId(user.getUserId(),"settings.batch-updates");

        if (readPermission < 6){
            throw new AuthorizedException(bundle.getString("Unauthorized"));
        }
        List<BatchUpdatesEntity> periodicJobs = batchUpdatesRepository.getPeriodicJobs();
        List<BatchUpdatesEntity> singleUseJobs = batchUpdatesRepository.getSingleUseJobs();
        // Periodic entries carry status, description, frequency and a runtime text that single-use
        // entries leave out, so the two lists have different keys.
        ArrayList<Map> periodics = new ArrayList<>();
        for (BatchUpdatesEntity periodic : periodicJobs) {
            Map<String, Object> entity = new HashMap<>();
            entity.put("status", periodic.getStatus());
            entity.put("id", periodic.getId());
            entity.put("name", periodic.getJobName());
            entity.put("description", periodic.getDescription());
            entity.put("create_date", periodic.getCreteDate());
            entity.put("user_name", periodic.getUserName());
            entity.put("user_id", periodic.getUserId());
            // A job with a null last run shows the localized EngineRunningStatus1 text in place of
            // a date.
            entity.put("last_run", Objects.isNull(periodic.getLastRun()) ? bundle.getString("EngineRunningStatus1") : periodic.getLastRun());
            entity.put("duration", periodic.getDuration());
            entity.put("frequency", periodic.getFrequency());
            entity.put("runtime", getRuntimeStr(bundle, periodic.getRunType(), periodic.getT1(), periodic.getT2()));
            entity.put("row_count", periodic.getRowCount());
            periodics.add(entity);
        }
        ArrayList<Map> singleUses = new ArrayList<>();
        for (BatchUpdatesEntity singleUse : singleUseJobs) {
            Map<String, Object> entity = new HashMap<>();
            entity.put("id", singleUse.getId());
            entity.put("name", singleUse.getJobName());
            entity.put("create_date", singleUse.getCreteDate());
            entity.put("user_name", singleUse.getUserName());
            entity.put("user_id", singleUse.getUserId());
            entity.put("last_run", Objects.isNull(singleUse.getLastRun()) ? bundle.getString("EngineRunningStatus1") : singleUse.getLastRun());
            entity.put("duration", singleUse.getDuration());
            entity.put("row_count", singleUse.getRowCount());
            singleUses.add(entity);
        }
        result.put("periodic_jobs", periodics);
        result.put("single_use_jobs", singleUses);
        return result;
    }

    /**
     * Turns a run type and two time bounds into display text: 0 gives the All_day text and ignores
     * t1 and t2, 1 fills the Between pattern, 2 fills the Except_range pattern, and any other
     * value gives "-". For example, runType 1 with t1 "08:00" and t2 "18:00" formats the Between
     * pattern with those two strings as arguments {0} and {1}.
     */
    private String getRuntimeStr(ResourceBundle bundle, Short runType, String t1, String t2) {
        try {
            String result;
            switch (runType) {
                case 0:
                    return bundle.getString("All_day");
                case 1:
                    result = MessageFormat.format(bundle.getString("Between"), t1, t2);
                    break;
                case 2:
                    result = MessageFormat.format(bundle.getString("Except_range"), t1, t2);
                    break;
                default:
                    return "-";
            }
            return result;
        } catch (Exception e) {
            return "-";
        }
    }

    @Override
    public BatchUpdatesEntity getBatchById(final Integer id) throws BadRequestException {

        List<Map> logs = new ArrayList<>();

        final User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // Both flags are fetched because the read level gates access while the write level sets
        // the editable flag below.
        PermissionEntity permission = permissionsRepository.findReadAndWritePermissionByUserIdAndPageId(user.getUserId(),"settings.batch-updates");

        if (permission.getReadF() < 6){
            throw new AuthorizedException(bundle.getString("Unauthorized"));
        }

        BatchUpdatesEntity batch = batchUpdatesRepository.getJobDetail(id);
        if (Objects.isNull(batch)){
            throw new BadRequestException();
        }

        // Editable is 1 only when the write level is exactly 6; any other write level gives 0.
        batch.setEditable((short)(permission.getWriteF() == 6 ? 1 : 0));
        // The run history arrives as two parallel comma-joined strings, each date entry holding
        // "date#duration". For example, datesAsJoinedStr "d1#12,d2#7" with rowCountString "10,20"
        // yields two logs: {date d1, duration 12, rowCount 10} and {date d2, duration 7, rowCount
        // 20}. Entries are paired by position.
        if (Objects.nonNull(batch.getDatesAsJoinedStr()) && batch.getDatesAsJoinedStr().length() > 0) {
            List<String> records = Arrays.asList(batch.getDatesAsJoinedStr().split(","));
            List<String> recordsRowCount = Arrays.asList(batch.getRowCountString().split(","));
            for (int i = 0; i < records.size(); i++) {
                Map<String, Object> log = new HashMap<>();
                String[] joinedStrDate = records.get(i).split("#");
                log.put("date", joinedStrDate[0]);
                log.put("duration", joinedStrDate[1]);
                String joinedStrRow = recordsRowCount.get(i);
                log.put("rowCount", joinedStrRow);
                logs.add(log);
            }
        }
        // Logs are set even when there is no history, so such a job gets an empty list rather than
        // null.
        batch.setLogs(logs);
        return batch;
    }

    @Override
    public void editBatch(Integer id, BatchUpdatesEntity entity) throws UnprocessableEntityException, BadRequestException {

        final User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        PermissionEntity permission = permissionsRepository.findReadAndWritePermissionByUserIdAndPageId(user.getUserId(),"settings.batch-updates");
        // Loading the old job comes before the write check, so an unknown id raises
        // BadRequestException and a read level below 6 raises AuthorizedException before the write
        // level is looked at.
        BatchUpdatesEntity batchToUpdated = getBatchById(id);

        if (permission.getWriteF() < 6) {
            throw new AuthorizedException(bundle.getString("Unauthorized"));
        }

        // The path id overwrites any id in the body, so the validator and the repository both see
        // the job being edited.
        entity.setId(id);

        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

        // One timestamp, with milliseconds, is taken for the whole edit, so every mail queued
        // below carries the same queue time.
        String queueTime = dtf.format(LocalDateTime.now());

        // Any validation message rejects the whole edit before anything is saved or queued.
        if (validator.validateRequest(entity).size() > 0) {
            throw  new UnprocessableEntityException();
        }

        // The edit is saved and mailed only when at least one of these seven fields is set;
        // otherwise the method returns without changing anything.
        if (Objects.nonNull(entity.getJobName()) || Objects.nonNull(entity.getDescription()) || Objects.nonNull(entity.getT1()) || Objects.nonNull(entity.getStatus()) ||
                Objects.nonNull(entity.getT2()) || Objects.nonNull(entity.getRunType()) || Objects.nonNull(entity.getFrequency()))
        {
            batchUpdatesRepository.editBatch(id, entity);

            // Recipients are looked up from the editing user's id; each one gets its own mail in
            // its own language.
            List<UserEntity> users = batchUpdatesRepository.getRecipientList(user.getUserId());


            for (UserEntity userEntity : users) {
                // A blank recipient locale falls back to "tr".
                ResourceBundle mailBundle = ResourceBundle.getBundle("messages",  new Locale(StringUtils.isBlank(userEntity.getLocale()) ? "tr" : userEntity.getLocale()));

                // A null status means a field edit, which mails the old-to-new summary. A set
                // status sends only the start/stop notice, even when other fields changed in the
                // same request, so those changes are not listed in the mail.
                if (Objects.isNull(entity.getStatus())) {
                    String content = mailUtility.buildContent(
                            Mail.builder()
                                    .header(mailBundle.getString("batch_updated_header"))
                                    .contentHeader(MessageFormat.format(mailBundle.getString("batch_updated_content_header"), escapeHtml(batchToUpdated.getJobName())))
                                    .contentBody(getMailContent(entity, batchToUpdated, user.getName(), mailBundle))
                                    .build());

                    // The subject and title use the raw job name, while the HTML content built
                    // above escapes it; report type 21 is used for both kinds of batch mail.
                    exportReportRepository.insert(
                            EmailQueueEntity.builder()
                                    .userId(Long.valueOf( userEntity.getUserId() ))
                                    .queueTime(queueTime)
                                    .subject(mailBundle.getString("batch_updated_header"))
                                    .title(MessageFormat.format(mailBundle.getString("batch_updated_content_header"), batchToUpdated.getJobName()))
                                    .params(content)
                                    .reportType(21)
                                    .build()
                    );
                } else {
                    // Status 0 reads as "stopped" and any other value as "started"; the same
                    // choice is repeated in the header, body, subject and title.
                    String content = mailUtility.buildContent(
                            Mail.builder()
                                    .header(MessageFormat.format(mailBundle.getString("batch_status_updated_header"), escapeHtml(batchToUpdated.getJobName()), entity.getStatus() == 0 ? mailBundle.getString("stopped") : mailBundle.getString("started")))
                                    .contentHeader("")
                                    .contentBody(MessageFormat.format(mailBundle.getString("batch_status_changed_content"), escapeHtml(batchToUpdated.getJobName()), entity.getStatus() == 0 ? mailBundle.getString("stopped") : mailBundle.getString("started"), escapeHtml(user.getName())))
                                    .build());

                    exportReportRepository.insert(
                            EmailQueueEntity.builder()
                                    .userId(Long.valueOf( userEntity.getUserId() ))
                                    .queueTime(queueTime)
                                    .subject(MessageFormat.format(mailBundle.getString("batch_status_updated_header"), batchToUpdated.getJobName(), entity.getStatus() == 0 ? mailBundle.getString("stopped") : mailBundle.getString("started")))
                                    .title(MessageFormat.format(mailBundle.getString("batch_status_changed_content"), batchToUpdated.getJobName(), entity.getStatus() == 0 ? mailBundle.getString("stopped") : mailBundle.getString("started"), user.getName()))
                                    .params(content)
                                    .reportType(21)
                                    .build()
                    );
                }
            }
        }
    }

    /**
     * Builds the HTML body of a field-edit mail: first the editor and a heading, then one "label:
     * old -> new<br>" line for each field the request sets. Old values come from oldEntity, the
     * job as loaded before the save, and every value is HTML-escaped.
     */
    private String getMailContent(BatchUpdatesEntity entity, BatchUpdatesEntity oldEntity, String editedBy, ResourceBundle bundle) {
        StringBuilder content = new StringBuilder();
        content.append(bundle.getString("updated_by")).append(" : ").append(escapeHtml(editedBy)).append("<br>")
                .append(bundle.getString("changed_params")).append(" : ").append("<br>");

        if (Objects.nonNull(entity.getJobName())) {
            content.append(bundle.getString("job_name")).append(": ").append(escapeHtml(oldEntity.getJobName())).append(" -> ").append(escapeHtml(entity.getJobName())).append("<br>");
        }
        if (Objects.nonNull(entity.getDescription())) {
            content.append(bundle.getString("Description")).append(": ").append(escapeHtml(oldEntity.getDescription())).append(" -> ").append(escapeHtml(entity.getDescription())).append("<br>");
        }
        if (Objects.nonNull(entity.getT1()) || Objects.nonNull(entity.getT2()) || Objects.nonNull(entity.getRunType())) {
            // The new work range merges request and old values field by field. For example, an old
            // runType 1 with 09:00 to 17:00 and a request that sets only t2 "18:00" renders
            // Between 09:00 and 17:00 -> Between 09:00 and 18:00.
            content.append(bundle.getString("job_work_range")).append(": ").append(escapeHtml(getRuntimeStr(bundle, oldEntity.getRunType(), oldEntity.getT1(), oldEntity.getT2()))).append(" -> ").append(escapeHtml(getRuntimeStr(bundle, Objects.isNull(entity.getRunType()) ? oldEntity.getRunType() : entity.getRunType(), Objects.isNull(entity.getT1()) ? oldEntity.getT1() : entity.getT1(), Objects.isNull(entity.getT2()) ? oldEntity.getT2() : entity.getT2()))).append("<br>");;
        }
        if (Objects.nonNull(entity.getFrequency())) {
            content.append(bundle.getString("frequency")).append(": ").append(escapeHtml(oldEntity.getFrequency())).append(" ").append(bundle.getString("Short_minute")).append(" -> ").append(escapeHtml(entity.getFrequency())).append(" ").append(bundle.getString("Short_minute")).append("<br>");
        }

        return content.toString();
    }

    /**
     * String.valueOf turns null into the text "null", so a missing old value shows as "null" in
     * the mail instead of failing.
     */
    private static String escapeHtml(Object value) {
        return StringEscapeUtils.escapeHtml4(String.valueOf(value));
    }
}
