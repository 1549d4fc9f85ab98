/*
 * Serves the auto-update settings screens. It reads, creates, changes and deletes clients, their
 * jobs and the jobs' sources, and it gives the column lists a source can match for each job type.
 * Every public method follows the same order: it takes the current user from ContextManager, loads
 * that user's message bundle, checks the page permission (read or write), and then checks company
 * scope before it changes anything through the repository. Validation errors are gathered per
 * field in an ordered map and thrown together by throwIfAny, so a caller sees every problem of a
 * request at once. Company scope rests on a client's comma-separated valid company ids, which
 * companyIds parses and validCompaniesString writes back; an empty value means all companies.
 */
package com.evberex.communicationsuite.services.autoupdate.settings;

import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.exceptions.services.RequestErrorResponse;
import com.evberex.communicationsuite.models.autoupdate.AllAutoUpdaterFieldsEntity;
import com.evberex.communicationsuite.models.autoupdate.AutoUpdaterClientsEntity;
import com.evberex.communicationsuite.models.autoupdate.AutoUpdaterJobsEntity;
import com.evberex.communicationsuite.models.autoupdate.AutoUpdaterSourcesEntity;
import com.evberex.communicationsuite.models.autoupdate.ReadyJobEntity;
import com.evberex.communicationsuite.models.entities.permissions.PermissionEntity;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.autoupdate.settings.ISettingsAutoUpdateRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsCompanyRepository;
import com.evberex.communicationsuite.services.interfaces.autoupdate.settings.ISettingsAutoUpdateService;
import com.evberex.communicationsuite.services.interfaces.settings.organization.imports.ISettingsImportUtilService;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.importOrganization.ImportGenericUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.stereotype.Service;
import org.springframework.util.MultiValueMap;

/**
 * Settings -> Auto updates: the auto-update clients, their jobs (one import type each) and the
 * jobs' sources. Every call needs the read (or, for changes, the write) right of company level or
 * higher on "settings.auto-updates". Below administrator level a user reaches only the clients
 * whose valid companies include one of his authorized companies; a client valid for all companies
 * belongs to administrators.
 */
@Service
public class SettingsAutoUpdateService implements ISettingsAutoUpdateService, LoggerSupport {

    /**
     * Page key under which permission looks up the user's read and write levels; every public
     * method goes through that lookup.
     */
    private static final String PAGE_ID = "settings.auto-updates";

    /**
     * Job types are the import types: 1 personnel, 2 site, 3 department, 4 phonebook, 5 bill, 6
     * usage, 7 package usage, 8 Vodafone bill, 9 Vodafone usage.
     */
    private static final int FIRST_JOB_TYPE = 1;
    /**
     * Both bounds are inclusive: validateJobFields and getSourceParameterList reject a type
     * outside them, and the no-argument getSourceParameterList loops over exactly this range.
     */
    private static final int LAST_JOB_TYPE = 9;

    /**
     * 24-hour HH:mm, as the batch updates check it.
     */
    private static final String RUN_TIME_PATTERN = "^(0[0-9]|1[0-9]|2[0-3]):[0-5][0-9]$";

    /**
     * The valid company id that stands for all companies.
     */
    private static final Integer ALL_COMPANIES = -1;

    /**
     * Set once by the constructor and never reassigned; these collaborators are the only state the
     * service keeps.
     */
    private IPermissionsRepository permissionsRepository;
    private ISettingsCompanyRepository settingsCompanyRepository;
    private ISettingsImportUtilService settingsImportUtilService;
    private ISettingsAutoUpdateRepository settingsAutoUpdateRepository;

    /**
     * The job list, filtered by client name, job name and job type. A client without jobs is one
     * row without job fields. Jobs overdue are marked delayed (status 4) first.
     */
    @Override
    public Map<String, Object> getJobList(String clientName, String jobName, Integer type) throws Exception {
        // The user comes from the request context and is read before any other step.
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = bundle(user);
        // Checks the read level only; it throws AuthorizedException when there is no permission
        // row or the read level is below company level.
        PermissionEntity permission = permission(user, false, bundle);

        // Delayed jobs are marked before the read so the returned list already shows their new
        // status. This runs on every list call, even for a user who then sees no rows.
        settingsAutoUpdateRepository.updateStatusOfDelayedJobs();
        List<ReadyJobEntity> jobs = settingsAutoUpdateRepository.getAllJobs(clientName, jobName, type);
        // Administrators see every row. Other users keep a row only when one of its valid
        // companies is theirs. For example, valid companies "3,7" with the user's companies [7]
        // stays. An empty value (all companies) parses to no ids and is dropped.
        if (!isAdministrator(permission.getReadF())) {
            List<Integer> companies = settingsCompanyRepository.getUserAuthorizedCompanies(user.getUserId());
            jobs.removeIf(job -> !isInScope(job.getValidCompanies(), companies));
        }
        // The rows are wrapped under "data" for the response body.
        Map<String, Object> result = new HashMap<>();
        result.put("data", jobs);
        return result;
    }

    /**
     * The client with its valid companies as id and name pairs; all companies is the single pair
     * -1 and the localized all companies text.
     */
    @Override
    public AutoUpdaterClientsEntity getClientById(Integer id) throws BadRequestException {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = bundle(user);
        PermissionEntity permission = permission(user, false, bundle);

        AutoUpdaterClientsEntity client = settingsAutoUpdateRepository.getClientById(id);
        // An unknown id is a BadRequestException here, while deleteClient answers the same case
        // with UnprocessableEntityException.
        if (Objects.isNull(client)) {
            throw new BadRequestException(bundle.getString("record_not_found"));
        }
        // Scope is checked against the read level, so a reader below administrator level can open
        // neither a client of other companies nor one valid for all companies.
        checkScope(client, permission.getReadF(), user, bundle);

        ArrayList<Map> companyList = new ArrayList<>();
        // One name lookup per company id. For example, "3,7" gives two pairs, with ids 3 and 7 and
        // the names the repository returns for them.
        for (Integer companyId : companyIds(client.getValidCompanies())) {
            Map<String, Object> company = new HashMap<>();
            company.put("id", companyId);
            company.put("name", settingsCompanyRepository.getCompanyNameById(companyId));
            companyList.add(company);
        }
        // An empty list means the stored valid companies were blank, which stands for all
        // companies, so the single -1 pair is sent instead.
        if (companyList.isEmpty()) {
            Map<String, Object> company = new HashMap<>();
            company.put("id", ALL_COMPANIES);
            company.put("name", bundle.getString("all_companies"));
            companyList.add(company);
        }
        client.setCompanyList(companyList);
        return client;
    }

    /**
     * A client needs a name not yet taken, a password with the same confirmation and, below
     * administrator level, valid companies among the user's own.
     */
    @Override
    public void addClient(AllAutoUpdaterFieldsEntity newClient) throws Exception {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = bundle(user);
        PermissionEntity permission = permission(user, true, bundle);

        // LinkedHashMap keeps the fields in the order they were checked, so errors come back as
        // client_name, password, password_confirmation, valid_companies.
        Map<String, List<String>> errors = new LinkedHashMap<>();
        if (StringUtils.isBlank(newClient.getClientName())) {
            addError(errors, "client_name", "Missing_parameter");
        } else if (settingsAutoUpdateRepository.doesClientNameExists(newClient.getClientName(), null)) {
            addError(errors, "client_name", "Error_Already_Exist");
        }
        if (StringUtils.isBlank(newClient.getPassword())) {
            addError(errors, "password", "Missing_parameter");
        } else if (!newClient.getPassword().equals(newClient.getPasswordConfirmation())) {
            addError(errors, "password_confirmation", "password_confirmation_mismatch");
        }
        // Only administrators may leave valid companies out, which stores a client valid for all
        // companies.
        if ((Objects.isNull(newClient.getValidCompanies()) || newClient.getValidCompanies().isEmpty())
                && !isAdministrator(permission.getWriteF())) {
            addError(errors, "valid_companies", "Missing_parameter");
        }
        // Field errors are thrown before the company check, so an unauthorized company list is
        // reported only once the form itself is valid.
        throwIfAny(errors, bundle);
        checkCompanies(newClient.getValidCompanies(), permission.getWriteF(), user, bundle);

        // The password as entered is handed to the repository through setDecryptedPassword; what
        // is stored from it is decided there.
        newClient.setDecryptedPassword(newClient.getPassword());
        // Converts the list to its stored form; an empty list, or one containing -1, becomes null,
        // which means all companies.
        newClient.setValidCompaniesString(validCompaniesString(newClient.getValidCompanies()));
        settingsAutoUpdateRepository.addClient(newClient);
    }

    /**
     * Changes only the fields given: name, password (with its confirmation) and valid companies.
     */
    @Override
    public void editClient(Integer id, AllAutoUpdaterFieldsEntity newClient) throws Exception {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = bundle(user);
        PermissionEntity permission = permission(user, true, bundle);

        AutoUpdaterClientsEntity client = settingsAutoUpdateRepository.getClientById(id);
        if (Objects.isNull(client)) {
            throw new BadRequestException(bundle.getString("record_not_found"));
        }
        checkScope(client, permission.getWriteF(), user, bundle);

        Map<String, List<String>> errors = new LinkedHashMap<>();
        // Only a name that is given is checked, and the client's own id is excluded so that
        // keeping the current name is no conflict.
        if (Objects.nonNull(newClient.getClientName())
                && settingsAutoUpdateRepository.doesClientNameExists(newClient.getClientName(), id)) {
            addError(errors, "client_name", "Error_Already_Exist");
        }
        // A confirmation is needed only when a new password is sent.
        if (Objects.nonNull(newClient.getPassword()) && !newClient.getPassword().equals(newClient.getPasswordConfirmation())) {
            addError(errors, "password_confirmation", "password_confirmation_mismatch");
        }
        throwIfAny(errors, bundle);
        // A null valid companies list skips this check and reaches the repository as null through
        // validCompaniesString.
        checkCompanies(newClient.getValidCompanies(), permission.getWriteF(), user, bundle);

        newClient.setDecryptedPassword(newClient.getPassword());
        newClient.setValidCompaniesString(validCompaniesString(newClient.getValidCompanies()));
        settingsAutoUpdateRepository.editClient(id, newClient);
    }

    /**
     * A client that still has jobs is not deleted.
     */
    @Override
    public void deleteClient(Integer id) throws UnprocessableEntityException {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = bundle(user);
        PermissionEntity permission = permission(user, true, bundle);

        AutoUpdaterClientsEntity client = settingsAutoUpdateRepository.getClientById(id);
        if (Objects.isNull(client)) {
            throw new UnprocessableEntityException(bundle.getString("record_not_found"));
        }
        checkScope(client, permission.getWriteF(), user, bundle);
        // The repository reports a client that still has jobs with a negative count.
        if (settingsAutoUpdateRepository.deleteClient(id) < 0) {
            throw new UnprocessableEntityException(bundle.getString("auto_update_client_has_jobs"));
        }
    }

    /**
     * The job with its sources in their order. The import counts are the sums of the sources'
     * latest imports.
     */
    @Override
    public AutoUpdaterJobsEntity getJobById(Integer id) throws BadRequestException {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = bundle(user);
        PermissionEntity permission = permission(user, false, bundle);

        // The rows share the job's own fields and differ in their source columns; the first row
        // supplies the job fields, and a row with a null source id carries no source.
        List<AutoUpdaterJobsEntity> rows = settingsAutoUpdateRepository.getJobById(id);
        if (Objects.isNull(rows) || rows.isEmpty()) {
            throw new BadRequestException(bundle.getString("error_job_not_found"));
        }
        AutoUpdaterJobsEntity first = rows.get(0);
        // Scope goes by the client id of the first row; at administrator level no client is
        // loaded.
        checkScope(first.getClientId(), permission.getReadF(), user, bundle);

        // Rows without a source id are dropped, so a job without sources gets an empty source list
        // and null counts.
        List<AutoUpdaterJobsEntity> sourceRows = rows.stream().filter(row -> Objects.nonNull(row.getSourceId())).collect(Collectors.toList());
        List<AutoUpdaterSourcesEntity> sources = new ArrayList<>();
        // The order is the position in the repository's row order, counting from 1; the third
        // source row gets order 3.
        for (int i = 0; i < sourceRows.size(); i++) {
            AutoUpdaterJobsEntity row = sourceRows.get(i);
            sources.add(AutoUpdaterSourcesEntity.builder()
                    .id(row.getSourceId())
                    .jobId(row.getId())
                    .order(i + 1)
                    .sourceType(row.getSourceType())
                    .mode(row.getSourceMode())
                    .notes(row.getSourceNotes())
                    .build());
        }
        // type and typeId both get the stored type.
        return AutoUpdaterJobsEntity.builder()
                .id(first.getId())
                .clientId(first.getClientId())
                .name(first.getName())
                .type(first.getType())
                .typeId(first.getType())
                .runTime(first.getRunTime())
                .period(first.getPeriod())
                .status(first.getStatus())
                .notificationType(first.getNotificationType())
                .notes(first.getNotes())
                .affectedRecords(first.getAffectedRecords())
                .incoming(sum(sourceRows, AutoUpdaterJobsEntity::getIncoming))
                .inserted(sum(sourceRows, AutoUpdaterJobsEntity::getInserted))
                .updated(sum(sourceRows, AutoUpdaterJobsEntity::getUpdated))
                .deleted(sum(sourceRows, AutoUpdaterJobsEntity::getDeleted))
                .invalid(sum(sourceRows, AutoUpdaterJobsEntity::getInvalid))
                .existing(sum(sourceRows, AutoUpdaterJobsEntity::getExisting))
                .sources(sources)
                .build();
    }

    /**
     * A job that still has sources is not deleted.
     */
    @Override
    public void deleteJob(Integer id) throws UnprocessableEntityException {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = bundle(user);
        PermissionEntity permission = permission(user, true, bundle);

        List<AutoUpdaterJobsEntity> rows = settingsAutoUpdateRepository.getJobById(id);
        if (Objects.isNull(rows) || rows.isEmpty()) {
            throw new UnprocessableEntityException(bundle.getString("error_job_not_found"));
        }
        // Write scope is checked before deleting; a negative count from the repository means
        // sources still belong to the job.
        checkScope(rows.get(0).getClientId(), permission.getWriteF(), user, bundle);
        if (settingsAutoUpdateRepository.deleteJob(id) < 0) {
            throw new UnprocessableEntityException(bundle.getString("auto_update_job_has_sources"));
        }
    }

    /**
     * The source with its column match. Its stored password is not sent back.
     */
    @Override
    public AutoUpdaterSourcesEntity getSourceById(Integer id) throws BadRequestException {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = bundle(user);
        PermissionEntity permission = permission(user, false, bundle);

        AutoUpdaterSourcesEntity source = settingsAutoUpdateRepository.getSourceById(id);
        if (Objects.isNull(source)) {
            throw new BadRequestException(bundle.getString("record_not_found"));
        }
        Integer jobId = settingsAutoUpdateRepository.getJobIdOfGivenSource(id);
        // Scope is reached through the source's job and then that job's client. clientOfJob
        // answers Unauthorized when the job has no rows.
        checkScope(clientOfJob(jobId, bundle), permission.getReadF(), user, bundle);
        source.setJobId(jobId);
        // The password is cleared on the returned object after the scope check, so it is not part
        // of the response.
        source.setPassword(null);
        return source;
    }

    /**
     * An unknown source is left as it is. The job's affected fields follow the remaining sources.
     */
    @Override
    public void deleteSource(Integer id) {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = bundle(user);
        PermissionEntity permission = permission(user, true, bundle);

        // Returns quietly for an unknown id, so deleting the same source twice raises no error.
        if (Objects.isNull(settingsAutoUpdateRepository.getSourceById(id))) {
            return;
        }
        Integer jobId = settingsAutoUpdateRepository.getJobIdOfGivenSource(id);
        List<AutoUpdaterJobsEntity> rows = settingsAutoUpdateRepository.getJobById(jobId);
        // Scope is checked only when the job still has rows; the deletion runs in either case.
        if (Objects.nonNull(rows) && !rows.isEmpty()) {
            checkScope(rows.get(0).getClientId(), permission.getWriteF(), user, bundle);
        }
        settingsAutoUpdateRepository.deleteSource(id);
        // Recomputed after the deletion, so the deleted source's columns drop out unless another
        // source of the job still matches them.
        updateAffectedFields(jobId);
    }

    /**
     * A job needs its client, a name unique within the client, a job type, a run time (HH:mm) and
     * a period in minutes above zero.
     */
    @Override
    public void addJob(AllAutoUpdaterFieldsEntity newJob) throws Exception {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = bundle(user);
        PermissionEntity permission = permission(user, true, bundle);

        Map<String, List<String>> errors = new LinkedHashMap<>();
        // Kept from the client check for the name uniqueness and scope checks; it stays null when
        // the client id is missing or unknown.
        AutoUpdaterClientsEntity client = null;
        if (Objects.isNull(newJob.getClientId())) {
            addError(errors, "client_id", "Missing_parameter");
        } else {
            client = settingsAutoUpdateRepository.getClientById(newJob.getClientId());
            if (Objects.isNull(client)) {
                addError(errors, "client_id", "record_not_found");
            }
        }
        if (StringUtils.isBlank(newJob.getJobName())) {
            addError(errors, "job_name", "Missing_parameter");
        } else if (Objects.nonNull(client)
                && settingsAutoUpdateRepository.doesJobNameExists(newJob.getJobName(), newJob.getClientId(), null)) {
            addError(errors, "job_name", "job_name_unique_error");
        }
        if (Objects.isNull(newJob.getJobType())) {
            addError(errors, "job_type", "Missing_parameter");
        }
        if (Objects.isNull(newJob.getRunTime())) {
            addError(errors, "run_time", "Missing_parameter");
        }
        if (Objects.isNull(newJob.getPeriod())) {
            addError(errors, "period", "Missing_parameter");
        }
        // validateJobFields skips null fields, so a missing field gets only Missing_parameter and
        // a given one gets only its range error.
        validateJobFields(newJob, errors);
        throwIfAny(errors, bundle);
        // client is non-null here, because a missing or unknown client id adds an error and
        // throwIfAny then stops the call.
        checkScope(client, permission.getWriteF(), user, bundle);

        // The user's id is passed along with the job.
        settingsAutoUpdateRepository.addJob(newJob, user.getUserId());
    }

    /**
     * Changes only the fields given. A source list reorders the job's sources; runNow=1 asks the
     * client to run the job at once.
     */
    @Override
    public void editJob(Integer id, AllAutoUpdaterFieldsEntity editedJob) throws Exception {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = bundle(user);
        PermissionEntity permission = permission(user, true, bundle);

        List<AutoUpdaterJobsEntity> rows = settingsAutoUpdateRepository.getJobById(id);
        if (Objects.isNull(rows) || rows.isEmpty()) {
            throw new BadRequestException(bundle.getString("error_job_not_found"));
        }
        // Name uniqueness and scope both use the client of the stored job.
        Integer clientId = rows.get(0).getClientId();
        checkScope(clientId, permission.getWriteF(), user, bundle);

        Map<String, List<String>> errors = new LinkedHashMap<>();
        if (Objects.nonNull(editedJob.getJobName())
                && settingsAutoUpdateRepository.doesJobNameExists(editedJob.getJobName(), clientId, id)) {
            addError(errors, "job_name", "job_name_unique_error");
        }
        validateJobFields(editedJob, errors);
        if (Objects.nonNull(editedJob.getSourceList())) {
            Set<Integer> sourcesOfJob = rows.stream().map(AutoUpdaterJobsEntity::getSourceId)
                    .filter(Objects::nonNull).collect(Collectors.toSet());
            // The list must be non-empty and hold only ids of this job's sources; it need not name
            // all of them. For example, with sources {4, 9}, [9, 4] passes and [9, 12] fails.
            if (editedJob.getSourceList().isEmpty() || !sourcesOfJob.containsAll(editedJob.getSourceList())) {
                addError(errors, "source_list", "Invalid_Request");
            }
        }
        throwIfAny(errors, bundle);

        // Sorting runs after editJob and only once all validation has passed; sortSources gets
        // only the ids, in their new order.
        settingsAutoUpdateRepository.editJob(id, editedJob, user.getUserId());
        if (Objects.nonNull(editedJob.getSourceList())) {
            settingsAutoUpdateRepository.sortSources(editedJob.getSourceList());
        }
    }

    /**
     * A source needs its job, a source type, a mode and a column match ({"db_column": [...]}).
     * The matched columns become part of the job's affected fields.
     */
    @Override
    public void addSource(AllAutoUpdaterFieldsEntity newSource) throws Exception {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = bundle(user);
        PermissionEntity permission = permission(user, true, bundle);

        Map<String, List<String>> errors = new LinkedHashMap<>();
        // Stays null when job_id is missing; throwIfAny then throws before rows.get(0) is reached.
        List<AutoUpdaterJobsEntity> rows = null;
        if (Objects.isNull(newSource.getJobId())) {
            addError(errors, "job_id", "Missing_parameter");
        } else {
            rows = settingsAutoUpdateRepository.getJobById(newSource.getJobId());
            if (Objects.isNull(rows) || rows.isEmpty()) {
                addError(errors, "job_id", "error_job_not_found");
            }
        }
        if (Objects.isNull(newSource.getSourceType())) {
            addError(errors, "source_type", "Missing_parameter");
        }
        if (Objects.isNull(newSource.getMode())) {
            addError(errors, "mode", "Missing_parameter");
        }
        List<String> columns = null;
        if (Objects.isNull(newSource.getColumnMatchStr())) {
            addError(errors, "column_match", "Missing_parameter");
        } else {
            // matchedColumns returns null for blank or unparsable JSON, so both cases give one
            // column_match error.
            columns = matchedColumns(newSource.getColumnMatchStr());
            if (Objects.isNull(columns)) {
                addError(errors, "column_match", "Please_control_column_match");
            }
        }
        throwIfAny(errors, bundle);
        // rows is non-null and non-empty here, since otherwise a job_id error would already have
        // been thrown.
        checkScope(rows.get(0).getClientId(), permission.getWriteF(), user, bundle);

        // The user's id and company id are passed with the parsed columns.
        settingsAutoUpdateRepository.addSource(newSource, user.getUserId(), user.getCompanyId(), columns);
        // Recomputed from all sources of the job, the new one included, so the affected fields
        // become the union of their columns.
        updateAffectedFields(newSource.getJobId());
    }

    /**
     * Changes only the fields given; a new column match also renews the job's affected fields.
     */
    @Override
    public void editSource(Integer id, AllAutoUpdaterFieldsEntity editedSource) throws Exception {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = bundle(user);
        PermissionEntity permission = permission(user, true, bundle);

        // Unlike deleteSource, an unknown source is an error here.
        if (Objects.isNull(settingsAutoUpdateRepository.getSourceById(id))) {
            throw new BadRequestException(bundle.getString("record_not_found"));
        }
        Integer jobId = settingsAutoUpdateRepository.getJobIdOfGivenSource(id);
        checkScope(clientOfJob(jobId, bundle), permission.getWriteF(), user, bundle);

        List<String> columns = null;
        if (Objects.nonNull(editedSource.getColumnMatchStr())) {
            // Only a given column match is parsed; a bad one is thrown at once as a single-field
            // error, since no other field is validated here.
            columns = matchedColumns(editedSource.getColumnMatchStr());
            if (Objects.isNull(columns)) {
                Map<String, List<String>> errors = new LinkedHashMap<>();
                addError(errors, "column_match", "Please_control_column_match");
                throwIfAny(errors, bundle);
            }
        }
        settingsAutoUpdateRepository.editSource(id, editedSource, columns);
        // columns is non-null only when a new column match was sent and parsed, so affected fields
        // are recomputed only then.
        if (Objects.nonNull(columns)) {
            updateAffectedFields(jobId);
        }
    }

    /**
     * The columns of one job type ("job_type", or "type", in the form): db_column, their labels
     * column_names, and the columns required for inserting and for updating.
     */
    @Override
    public JSONObject getSourceParameterList(MultiValueMap<String, String> form) throws BadRequestException, UnprocessableEntityException {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = bundle(user);
        permission(user, false, bundle);

        // job_type wins when it is not blank; otherwise type is used. For example, job_type ""
        // with type "3" gives "3". A null form gives null and so Missing_parameter.
        String type = Objects.nonNull(form) && StringUtils.isNotBlank(form.getFirst("job_type")) ? form.getFirst("job_type")
                : Objects.nonNull(form) ? form.getFirst("type") : null;
        if (StringUtils.isBlank(type)) {
            throw new BadRequestException(bundle.getString("Missing_parameter"));
        }
        int jobType;
        try {
            // Trimmed first, so " 4 " parses. "x" or "4.0" becomes BadRequestException, while an
            // integer outside 1 to 9 becomes UnprocessableEntityException.
            jobType = Integer.parseInt(type.trim());
        } catch (NumberFormatException e) {
            throw new BadRequestException(bundle.getString("Invalid_Request"));
        }
        if (jobType < FIRST_JOB_TYPE || jobType > LAST_JOB_TYPE) {
            throw new UnprocessableEntityException(bundle.getString("Invalid_Request"));
        }
        return sourceParameters(jobType);
    }

    /**
     * The columns of every job type, keyed by the type.
     */
    @Override
    public JSONObject getSourceParameterList() {
        User user = ContextManager.get().getUser();
        // Only the permission check is needed here; the bundle serves just for the Unauthorized
        // text.
        permission(user, false, bundle(user));

        JSONObject result = new JSONObject();
        // The keys are the type numbers as strings, "1" to "9".
        for (int jobType = FIRST_JOB_TYPE; jobType <= LAST_JOB_TYPE; jobType++) {
            result.put(String.valueOf(jobType), sourceParameters(jobType));
        }
        return result;
    }

    /**
     * The source's imports, newest first (25, or the given top). An unknown source has none.
     */
    @Override
    public Map<String, Object> getImportHistoryOfGivenSource(Integer sourceId, AllAutoUpdaterFieldsEntity params) {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = bundle(user);
        PermissionEntity permission = permission(user, false, bundle);

        Map<String, Object> result = new HashMap<>();
        // An unknown source gives an empty data list instead of an error.
        if (Objects.isNull(settingsAutoUpdateRepository.getSourceById(sourceId))) {
            result.put("data", new ArrayList<>());
            return result;
        }
        Integer jobId = settingsAutoUpdateRepository.getJobIdOfGivenSource(sourceId);
        List<AutoUpdaterJobsEntity> rows = settingsAutoUpdateRepository.getJobById(jobId);
        if (Objects.nonNull(rows) && !rows.isEmpty()) {
            checkScope(rows.get(0).getClientId(), permission.getReadF(), user, bundle);
        }
        // params is passed through unchanged; how many rows come back is decided by the
        // repository.
        result.put("data", settingsAutoUpdateRepository.getImportHistoryOfSource(sourceId, params));
        return result;
    }

    // region helpers

    private JSONObject sourceParameters(int jobType) {
        JSONArray columnNames = new JSONArray();
        JSONArray requiredForInserting = new JSONArray();
        JSONArray requiredForUpdating = new JSONArray();
        // The three arrays start empty and are filled by getDbBundledArrays; db_column comes from
        // a separate call for the same type.
        settingsImportUtilService.getDbBundledArrays(columnNames, requiredForInserting, requiredForUpdating, jobType);

        JSONObject parameters = new JSONObject();
        parameters.put("db_column", settingsImportUtilService.getDBColumnNames(jobType));
        parameters.put("column_names", columnNames);
        parameters.put("require_column_for_inserting", requiredForInserting);
        parameters.put("require_column_for_updating", requiredForUpdating);
        return parameters;
    }

    /**
     * Checks the job fields that are given: job type 1 to 9, run time HH:mm, period above zero,
     * notification type 0 (always), 1 (on changes) or 2 (on invalid rows).
     */
    private void validateJobFields(AllAutoUpdaterFieldsEntity job, Map<String, List<String>> errors) {
        // For example, 0 and 10 fail and 9 passes.
        if (Objects.nonNull(job.getJobType()) && (job.getJobType() < FIRST_JOB_TYPE || job.getJobType() > LAST_JOB_TYPE)) {
            addError(errors, "job_type", "Invalid_Request");
        }
        // matches needs the whole string to fit: "09:30" and "23:59" pass, while "9:30" (no
        // leading zero) and "24:00" fail.
        if (Objects.nonNull(job.getRunTime()) && !job.getRunTime().matches(RUN_TIME_PATTERN)) {
            addError(errors, "run_time", "Invalid_time_format");
        }
        // Zero or a negative period fails with frequency_not_valid.
        if (Objects.nonNull(job.getPeriod()) && job.getPeriod() <= 0) {
            addError(errors, "period", "frequency_not_valid");
        }
        if (Objects.nonNull(job.getNotificationType()) && (job.getNotificationType() < 0 || job.getNotificationType() > 2)) {
            addError(errors, "notification_type", "Invalid_Request");
        }
    }

    /**
     * The job's affected fields are the columns matched by any of its sources.
     */
    private void updateAffectedFields(Integer jobId) {
        // LinkedHashSet keeps the first-seen order and drops repeats. For example, sources
        // matching [a, b] and [b, c] give "a,b,c".
        Set<String> columns = new LinkedHashSet<>();
        for (String matchString : settingsAutoUpdateRepository.getMatchStringsOfGivenJob(jobId)) {
            List<String> matched = matchedColumns(matchString);
            // A source whose stored match no longer parses adds nothing, instead of failing the
            // whole update.
            if (Objects.nonNull(matched)) {
                columns.addAll(matched);
            }
        }
        // With no sources left, the job's affected fields are set to the empty string.
        settingsAutoUpdateRepository.setAffectedFieldsOfJob(String.join(",", columns), jobId);
    }

    /**
     * The column keys of a column match, or null when it is no such JSON.
     */
    private static List<String> matchedColumns(String columnMatch) {
        // Blank input gives null without parsing.
        if (StringUtils.isBlank(columnMatch)) {
            return null;
        }
        try {
            return ImportGenericUtils.getColumnListFromHeader(columnMatch);
        } catch (JSONException | NoSuchElementException e) {
            return null;
        }
    }

    private PermissionEntity permission(User user, boolean write, ResourceBundle bundle) {
        // One permission row per user and page; write decides which of its two levels is compared.
        PermissionEntity permission = permissionsRepository.getUserPermissionByUserIdAndPageId(user.getUserId(), PAGE_ID);
        // Levels are compared as numbers: anything below company level is refused, company level
        // and above pass. The entity is returned so that callers can then test for administrator
        // level.
        if (Objects.isNull(permission)
                || (write ? permission.getWriteF() : permission.getReadF()) < PermissionTypeEnums.COMPANY.getValue()) {
            throw new AuthorizedException(bundle.getString("Unauthorized"));
        }
        return permission;
    }

    private static boolean isAdministrator(Integer level) {
        // A missing level counts as not administrator, so the scope checks then apply.
        return Objects.nonNull(level) && level >= PermissionTypeEnums.ADMINISTRATOR.getValue();
    }

    private AutoUpdaterClientsEntity clientOfJob(Integer jobId, ResourceBundle bundle) {
        List<AutoUpdaterJobsEntity> rows = settingsAutoUpdateRepository.getJobById(jobId);
        // Missing job rows become Unauthorized rather than not-found. A client id that no longer
        // exists gives null, which checkScope also refuses.
        if (Objects.isNull(rows) || rows.isEmpty()) {
            throw new AuthorizedException(bundle.getString("Unauthorized"));
        }
        return settingsAutoUpdateRepository.getClientById(rows.get(0).getClientId());
    }

    private void checkScope(Integer clientId, Integer level, User user, ResourceBundle bundle) {
        // Taking the id lets administrators skip loading the client at all.
        if (isAdministrator(level)) {
            return;
        }
        checkScope(settingsAutoUpdateRepository.getClientById(clientId), level, user, bundle);
    }

    private void checkScope(AutoUpdaterClientsEntity client, Integer level, User user, ResourceBundle bundle) {
        if (isAdministrator(level)) {
            return;
        }
        // Below administrator level, a null client and a client valid for all companies both fail;
        // the latter fails because its empty id list matches nothing.
        if (Objects.isNull(client)
                || !isInScope(client.getValidCompanies(), settingsCompanyRepository.getUserAuthorizedCompanies(user.getUserId()))) {
            throw new AuthorizedException(bundle.getString("Unauthorized"));
        }
    }

    /**
     * Below administrator level every given company must be one of the user's, and all companies
     * (-1) is not allowed.
     */
    private void checkCompanies(List<Integer> validCompanies, Integer level, User user, ResourceBundle bundle) {
        // A null list means the field was not sent. An empty list also passes here, since
        // containsAll of nothing is true.
        if (Objects.isNull(validCompanies) || isAdministrator(level)) {
            return;
        }
        List<Integer> companies = settingsCompanyRepository.getUserAuthorizedCompanies(user.getUserId());
        // For example, with user companies [3, 7], [3] passes while [3, 9] and [-1] fail.
        if (validCompanies.contains(ALL_COMPANIES) || !companies.containsAll(validCompanies)) {
            throw new AuthorizedException(bundle.getString("Unauthorized"));
        }
    }

    private static boolean isInScope(String validCompanies, List<Integer> companies) {
        // True when at least one id is shared; the order and repeats in the user's list do not
        // matter.
        return companyIds(validCompanies).stream().anyMatch(companies::contains);
    }

    /**
     * "3,7" gives [3, 7]; null or empty gives an empty list (all companies).
     */
    private static List<Integer> companyIds(String validCompanies) {
        if (StringUtils.isBlank(validCompanies)) {
            return new ArrayList<>();
        }
        // Blank pieces between commas are skipped, e.g. "3,,7 " gives [3, 7]. A non-numeric piece
        // throws NumberFormatException from Integer.valueOf.
        return Arrays.stream(validCompanies.split(","))
                .map(String::trim)
                .filter(StringUtils::isNotEmpty)
                .map(Integer::valueOf)
                .collect(Collectors.toList());
    }

    /**
     * [3, 7] gives "3,7"; no list or all companies (-1) gives null.
     */
    private static String validCompaniesString(List<Integer> validCompanies) {
        if (Objects.isNull(validCompanies) || validCompanies.isEmpty() || validCompanies.contains(ALL_COMPANIES)) {
            return null;
        }
        // Joined without spaces, in the form companyIds reads back.
        return validCompanies.stream().map(String::valueOf).collect(Collectors.joining(","));
    }

    private static Integer sum(List<AutoUpdaterJobsEntity> rows, Function<AutoUpdaterJobsEntity, Integer> count) {
        // Null counts are skipped. If every count is null, or there are no rows, the result is
        // null rather than 0. For example, incoming 10, null and 5 give 15.
        List<Integer> counts = rows.stream().map(count).filter(Objects::nonNull).collect(Collectors.toList());
        return counts.isEmpty() ? null : counts.stream().mapToInt(Integer::intValue).sum();
    }

    private static void addError(Map<String, List<String>> errors, String field, String messageKey) {
        // A field can collect several keys; each is a message key, not yet a translated text.
        errors.computeIfAbsent(field, key -> new ArrayList<>()).add(messageKey);
    }

    /**
     * The message keys are translated by RequestErrorResponse; the controller answers 422.
     */
    private static void throwIfAny(Map<String, List<String>> errors, ResourceBundle bundle) throws RequestErrorResponse {
        // Nothing is thrown for an empty map, so callers can call it after any group of checks.
        if (!errors.isEmpty()) {
            throw new RequestErrorResponse(bundle.getString("Invalid_parameter_set"), errors);
        }
    }

    private static ResourceBundle bundle(User user) {
        // The user's locale string picks the messages bundle; ResourceBundle falls back along its
        // usual chain of candidate bundles when no exact match exists.
        return ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
    }

    // endregion

    public SettingsAutoUpdateService(final IPermissionsRepository permissionsRepository,
                                     final ISettingsCompanyRepository settingsCompanyRepository,
                                     final ISettingsImportUtilService settingsImportUtilService,
                                     final ISettingsAutoUpdateRepository settingsAutoUpdateRepository) {
        // Spring supplies the four collaborators through this single constructor, since the class
        // is a @Service.
        this.permissionsRepository = permissionsRepository;
        this.settingsCompanyRepository = settingsCompanyRepository;
        this.settingsImportUtilService = settingsImportUtilService;
        this.settingsAutoUpdateRepository = settingsAutoUpdateRepository;
    }
}
