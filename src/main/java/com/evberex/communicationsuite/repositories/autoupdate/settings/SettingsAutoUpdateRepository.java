/*
 * Stores and reads auto-updater settings in SQL Server: clients, their scheduled jobs, each job's
 * ordered import sources with their column-match rows, and import history. Each data method builds
 * a SQL statement, binds named parameters through the shared NamedParameterJdbcTemplate and maps
 * rows into builder-made entities; the template is the only state. The edit methods write only
 * non-null fields, so a null field means "leave unchanged". Client and job deletes return -1
 * without deleting while children exist, so sources must go before their job and jobs before their
 * client. For run-now, editJob calls validateClientIsRunning and then moves STATUS 0 to 5 or 2, 3,
 * 4 to 6; updateStatusAndErrorMessageForRunNowStatusJobs moves 5 back to 0 and 6 to 3.
 */
package com.evberex.communicationsuite.repositories.autoupdate.settings;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.autoupdate.AllAutoUpdaterFieldsEntity;
import com.evberex.communicationsuite.models.autoupdate.AutoUpdaterClientsEntity;
import com.evberex.communicationsuite.models.autoupdate.AutoUpdaterJobsEntity;
import com.evberex.communicationsuite.models.autoupdate.AutoUpdaterSourcesEntity;
import com.evberex.communicationsuite.models.autoupdate.ImportResultEntity;
import com.evberex.communicationsuite.models.autoupdate.ReadyJobEntity;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.autoupdate.settings.ISettingsAutoUpdateRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.StringUtils;

/**
 * Registered as a Spring bean and built through the single constructor below, which receives the
 * JDBC template.
 */
@Repository
public class SettingsAutoUpdateRepository implements ISettingsAutoUpdateRepository, LoggerSupport {

    /**
     * Set once by the constructor and shared by every method; multi-statement batches below are
     * sent as one call through it.
     */
    private NamedParameterJdbcTemplate parameterJdbcTemplate;

    // region public methods;

    @Override
    public List<ReadyJobEntity> getAllJobs(String clientName, String jobName, Integer type) {
        // Returns one row per client–job pair. The current user's locale selects the "messages"
        // bundle whose "all_companies" text labels clients without a company restriction, so a
        // user must be present in the ContextManager context.
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        MapSqlParameterSource param = new MapSqlParameterSource();
        StringBuilder query = new StringBuilder();
        boolean addWhere = true;
        // The CTE computes a display CLIENTNAME before filtering, so the outer WHERE below filters
        // that decorated text, not the raw column; a clientName search therefore also matches
        // company labels in the parentheses or the all-companies text. The LEFT JOIN keeps clients
        // without jobs as rows whose job columns are NULL.
        query.append("WITH my_query AS (SELECT AUJ.STATUS,AUJ.ERRORMESSAGE,AUC.VALIDCOMPANIES,AUJ.LASTDURATION AS DURATION, AUC.ID AS CLIENTID,AUJ.ID AS JOBID,");
        query.append("AUC.CLIENTNAME + ' (' + CASE WHEN VALIDCOMPANIES IS NULL THEN :allCompanies ELSE ");
        query.append(" (SELECT STUFF(( ");
        query.append("SELECT ', ' + COMP FROM ( ");
        // VALIDCOMPANIES holds comma-separated company IDs split by STRING_SPLIT. Each label is
        // SUBSTRING from position 0 with length 9, which yields the first 8 characters, plus "..."
        // when the name is longer than 10; a 12-character name becomes its first 8 characters
        // followed by "...".
        query.append("(SELECT TOP 2 SUBSTRING(COMPANYNAME,0,9)+CASE WHEN LEN(COMPANYNAME) > 10 THEN '...' ELSE '' END AS COMP FROM Company c JOIN ");
        query.append("( SELECT VALUE FROM STRING_SPLIT((VALIDCOMPANIES),',') )A ON A.VALUE = c.COMPANYID ) )B ");
        // FOR XML PATH('') concatenates the ", "-prefixed labels and STUFF drops the first two
        // characters; when the ID list has more than two entries ", ..." is appended, so IDs 3,5,9
        // give "Name (A, B, ...)".
        query.append("FOR XML PATH('') ), 1,2, '')+ ( CASE WHEN (SELECT COUNT(*) ");
        query.append(" FROM ( SELECT VALUE FROM STRING_SPLIT((VALIDCOMPANIES),',') )A ) ");
        query.append(" > 2 THEN ', ...' ELSE '' END) ");
        query.append(" AS COMP ");
        query.append(" ) END + ')' AS CLIENTNAME ,AUJ.NAME,AUJ.TYPE,AUJ.RUNTIME,AUJ.PERIOD,AUJ.LASTRUN,AUJ.NOTES FROM AutoUpdaterClients AUC " +
                "LEFT JOIN AutoUpdaterJobs AUJ ON AUJ.CLIENTID=AUC.ID ) SELECT * FROM my_query ");

        // addWhere records whether WHERE was already written so later filters join with AND; any
        // mix of the three filters, including none, yields valid SQL.
        if (!StringUtils.isEmpty(clientName)) {
            // Surrounding % makes this a contains-match; % or _ typed by the user keep their LIKE
            // meaning.
            param.addValue("clientName", "%" + clientName + "%");
            // The collation makes the match case- and accent-insensitive.
            query.append(" WHERE CLIENTNAME LIKE (:clientName) COLLATE SQL_Latin1_General_CP1_CI_AI ");
            addWhere = false;
        }

        if (!StringUtils.isEmpty(jobName)) {
            param.addValue("jobName", "%" + jobName + "%");
            query.append(addWhere ? " WHERE " : " AND ");
            query.append(" NAME  LIKE (:jobName) COLLATE SQL_Latin1_General_CP1_CI_AI ");
            addWhere = false;
        }

        // A type filter also drops clients that have no jobs, because their TYPE is NULL.
        if (Objects.nonNull(type)) {
            param.addValue("type", type);
            query.append(addWhere ? " WHERE " : " AND ");
            query.append(" TYPE = :type ");
        }
        // Bound in every case because the CTE always references :allCompanies; binding after the
        // filters is fine since named parameters do not depend on order.
        param.addValue("allCompanies", bundle.getString("all_companies"));
        try {
            getLogger().debug("QUERY:: " + query);
            getLogger().debug(getParameterString(param));
            // Each nullable column is checked with getObject first because getShort, getInt and
            // getLong return 0 for SQL NULL, and the entity must keep NULL apart from zero.
            return parameterJdbcTemplate.query(query.toString(), param, (resultSet, i) -> ReadyJobEntity.builder()
                    .status(resultSet.getObject("STATUS") == null ? null : resultSet.getShort("STATUS"))
                    .client(resultSet.getObject("CLIENTNAME") == null ? null : resultSet.getString("CLIENTNAME"))
                    .jobName(resultSet.getObject("NAME") == null ? null : resultSet.getString("NAME"))
                    .type(resultSet.getObject("TYPE") == null ? null : resultSet.getShort("TYPE"))
                    .period(resultSet.getObject("PERIOD") == null ?  null : resultSet.getInt("PERIOD"))
                    .lastRun(resultSet.getObject("LASTRUN") == null ? null : resultSet.getString("LASTRUN"))
                    .runTime(resultSet.getObject("RUNTIME") == null ? null : resultSet.getString("RUNTIME"))
                    .jobId(resultSet.getObject("JOBID") == null ? null : resultSet.getInt("JOBID"))
                    .clientId(resultSet.getObject("CLIENTID") == null ? null : resultSet.getInt("CLIENTID"))
                    .errorMessage(resultSet.getObject("ERRORMESSAGE") == null ? null : resultSet.getString("ERRORMESSAGE"))
                    .duration(resultSet.getObject("DURATION") == null ? null : resultSet.getLong("DURATION"))
                    .validCompanies(resultSet.getObject("VALIDCOMPANIES") == null ? null : resultSet.getString("VALIDCOMPANIES"))
                    .notes(resultSet.getObject("NOTES") == null ? null : resultSet.getString("NOTES"))
                    .build());
        } catch (EmptyResultDataAccessException e) {
            return new ArrayList<>();
        }
    }

    /**
     * Loads one client by primary key and returns null when no row matches, since queryForObject
     * reports an empty result with EmptyResultDataAccessException.
     */
    @Override
    public AutoUpdaterClientsEntity getClientById(final Integer clientId) {
        final MapSqlParameterSource param = new MapSqlParameterSource();
        final StringBuilder query = new StringBuilder();
        param.addValue("clientId", clientId);
        try {
            return parameterJdbcTemplate.queryForObject(
                    "SELECT ID, CLIENTNAME,LASTSEENDATETIME,VALIDCOMPANIES FROM AutoUpdaterClients WHERE ID= :clientId",
                    param,
                    (rs, rowNum) -> AutoUpdaterClientsEntity.builder()
                            .id(rs.getInt("ID"))
                            .clientName(rs.getString("CLIENTNAME"))
                            .lastSeenDateTime(rs.getString("LASTSEENDATETIME"))
                            .validCompanies(rs.getString("VALIDCOMPANIES"))
                            .build()
            );
        } catch (final EmptyResultDataAccessException e) {
            return null;
        }
    }

    /**
     * Inserts with positional VALUES, so the order must match the AutoUpdaterClients column order.
     * The plain password is hashed on the server by PWDENCRYPT and stored as varbinary.
     */
    @Override
    public void addClient(final AllAutoUpdaterFieldsEntity client) {
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("clientName", client.getClientName());
        param.addValue("password", client.getDecryptedPassword());
        param.addValue("validCompanies", client.getValidCompaniesString());
        param.addValue("notes", client.getNotes());
        String sql = "INSERT INTO AutoUpdaterClients VALUES (:clientName,CONVERT(varbinary(255),PWDENCRYPT(:password)),NULL,NULL,:validCompanies,:notes) ";
        parameterJdbcTemplate.update(sql, param);
    }

    /**
     * Builds an UPDATE from non-null fields only and runs nothing when none is set. Each item ends
     * with " ," and the last comma is removed before WHERE; a name-only edit gives "SET CLIENTNAME
     * = :clientName  WHERE ID = :id".
     */
    @Override
    public void editClient(Integer clientId, AllAutoUpdaterFieldsEntity client) {
        final MapSqlParameterSource param = new MapSqlParameterSource();
        final StringBuilder query = new StringBuilder();
        boolean updateFlag = false;

        query.append("UPDATE AutoUpdaterClients SET ");

        if (Objects.nonNull(client.getClientName())) {
            query.append("CLIENTNAME = :clientName ,");
            param.addValue("clientName", client.getClientName());
            updateFlag = true;
        }

        if (Objects.nonNull(client.getDecryptedPassword())) {
            query.append("PASSWORD = CONVERT(varbinary(255),PWDENCRYPT(:password)) ,");
            param.addValue("password", client.getDecryptedPassword());
            updateFlag = true;
        }

        if (Objects.nonNull(client.getValidCompanies())) {
            updateFlag = true;
            // A list whose first element is -1 sets VALIDCOMPANIES to NULL, which getAllJobs shows
            // with the all-companies label; any other list is stored through
            // getValidCompaniesString. An empty list makes get(0) throw IndexOutOfBoundsException.
            if (client.getValidCompanies().get(0).equals(-1)) {
                query.append("VALIDCOMPANIES = NULL ,");
            } else {
                query.append("VALIDCOMPANIES = :validCompanies ,");
                param.addValue("validCompanies", client.getValidCompaniesString());
            }
        }


        if (updateFlag) {
            query.deleteCharAt(query.length() - 1);
            query.append(" WHERE ID = :id ");
            param.addValue("id", clientId);
            parameterJdbcTemplate.update(query.toString(), param);
        }
    }

    /**
     * One batch checks for referencing jobs and deletes only when none exist, so the returned
     * value tells the caller which branch ran.
     */
    @Override
    public int deleteClient(Integer clientId) {
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("clientId", clientId);
        // 1: silindi, -1: istemciye bağlı iş olduğu için silinmedi
        return parameterJdbcTemplate.queryForObject("IF NOT EXISTS (SELECT * FROM AutoUpdaterJobs WHERE CLIENTID=:clientId) BEGIN DELETE FROM AutoUpdaterClients WHERE ID=:clientId SELECT 1 END ELSE BEGIN SELECT -1 END", param, Integer.class);
    }

    /**
     * Returns one entity per source of the job, ordered by the source [ORDER]; a job with no
     * sources yields one entity whose source fields are null, and an unknown job yields an empty
     * list.
     */
    @Override
    public List<AutoUpdaterJobsEntity> getJobById(Integer jobId) {
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("jobId", jobId);
        // Each correlated subquery takes the newest ImportHistory row of the source by
        // CREATEDATETIME, so the counts describe its latest import. AFFECTEDRECORDS counts Users
        // rows linked to this job with STATUS 1 and is computed only for job TYPE 1.
        final String sql = "SELECT AUJ.ID AS JOBID, AUJ.STATUS AS JOBSTATUS, AUJ.CLIENTID, AUJ.NAME AS JOBNAME, AUJ.TYPE AS JOBTYPE, AUJ.RUNTIME AS RUNTIME, AUJ.PERIOD AS PERIOD, AUJ.NOTIFICATIONTYPE, AUS.ID AS SOURCEID, AUS.SOURCETYPE AS SOURCETYPE, AUS.MODE AS SOURCEMODE, AUJ.NOTES AS JOBNOTE, AUS.NOTES AS SOURCENOTE, " +
                "(SELECT TOP 1 INSERTEDROWCOUNT FROM ImportHistory WHERE AUS.ID=ImportHistory.AUTOUPDATESOURCEID order by CREATEDATETIME desc) as INSERTED, " +
                "(SELECT TOP 1 INCOMINGROWCOUNT FROM ImportHistory WHERE AUS.ID=ImportHistory.AUTOUPDATESOURCEID order by CREATEDATETIME desc) as INCOMING, " +
                "(SELECT TOP 1 UPDATEDROWCOUNT FROM ImportHistory WHERE AUS.ID=ImportHistory.AUTOUPDATESOURCEID order by CREATEDATETIME desc) as UPDATED, " +
                "(SELECT TOP 1 EXISTINGROWCOUNT FROM ImportHistory WHERE AUS.ID=ImportHistory.AUTOUPDATESOURCEID order by CREATEDATETIME desc) as EXISTING, " +
                "(SELECT TOP 1 DELETEDROWCOUNT FROM ImportHistory WHERE AUS.ID=ImportHistory.AUTOUPDATESOURCEID order by CREATEDATETIME desc) as DELETED, " +
                "(SELECT TOP 1 INVALIDROWCOUNT FROM ImportHistory WHERE AUS.ID=ImportHistory.AUTOUPDATESOURCEID order by CREATEDATETIME desc) as INVALID, " +
                "CASE WHEN AUJ.TYPE=1 THEN (SELECT COUNT (*) FROM Users WHERE AUTOUPDATERJOBID= :jobId AND STATUS=1) ELSE NULL END AS AFFECTEDRECORDS " +
                "FROM AutoUpdaterJobs AUJ LEFT JOIN AutoUpdaterSources AUS ON AUJ.ID=AUS.JOBID WHERE AUJ.ID=:jobId ORDER BY AUS.[ORDER] ASC";
        getLogger().debug("QUERY:: " + sql);
        getLogger().debug(getParameterString(param));
        try {
            // JOBNAME, JOBTYPE, PERIOD, NOTIFICATIONTYPE and CLIENTID are read without null
            // checks, so NULL becomes null for strings and 0 for numbers. An AFFECTEDRECORDS of 0
            // maps to null, and missing notes map to an empty string.
            return parameterJdbcTemplate.query(sql, param, (rs, rowNum) -> AutoUpdaterJobsEntity.builder()
                    .id(rs.getInt("JOBID"))
                    .status(rs.getObject("JOBSTATUS") == null ? null : rs.getShort("JOBSTATUS"))
                    .name(rs.getString("JOBNAME"))
                    .type(rs.getShort("JOBTYPE"))
                    .runTime(rs.getString("RUNTIME"))
                    .period(rs.getInt("PERIOD"))
                    .notificationType(rs.getInt("NOTIFICATIONTYPE"))
                    .sourceId(rs.getObject("SOURCEID") == null ? null : rs.getInt("SOURCEID"))
                    .sourceType(rs.getObject("SOURCETYPE") == null ? null : rs.getShort("SOURCETYPE"))
                    .sourceMode(rs.getObject("SOURCEMODE") == null ? null : rs.getShort("SOURCEMODE"))
                    .clientId(rs.getInt("CLIENTID"))
                    .inserted(rs.getObject("INSERTED") == null ? null : rs.getInt("INSERTED"))
                    .updated(rs.getObject("UPDATED") == null ? null : rs.getInt("UPDATED"))
                    .deleted(rs.getObject("DELETED") == null ? null : rs.getInt("DELETED"))
                    .invalid(rs.getObject("INVALID") == null ? null : rs.getInt("INVALID"))
                    .incoming(rs.getObject("INCOMING") == null ? null : rs.getInt("INCOMING"))
                    .existing(rs.getObject("EXISTING") == null ? null : rs.getInt("EXISTING"))
                    .affectedRecords((rs.getObject("AFFECTEDRECORDS") == null || rs.getInt("AFFECTEDRECORDS") == 0) ? null : rs.getInt("AFFECTEDRECORDS"))
                    .notes(Objects.isNull(rs.getString("JOBNOTE")) ? "" : rs.getString("JOBNOTE"))
                    .sourceNotes(Objects.isNull(rs.getString("SOURCENOTE")) ? "" : rs.getString("SOURCENOTE"))
                    .build());
        } catch (final EmptyResultDataAccessException e) {
            return null;
        }
    }

    /**
     * Same guard as deleteClient one level down: returns -1 without deleting while the job still
     * has sources, otherwise deletes the job and returns 1.
     */
    @Override
    public int deleteJob(Integer jobId) {
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("jobId", jobId);
        return parameterJdbcTemplate.queryForObject("IF NOT EXISTS (SELECT * FROM AutoUpdaterSources WHERE JOBID=:jobId) BEGIN DELETE FROM AutoUpdaterJobs WHERE ID=:jobId SELECT 1 END ELSE BEGIN SELECT -1 END", param, Integer.class);
    }

    /**
     * The INNER JOIN with ColumnMatch means a source whose MATCHID is NULL or points to no row is
     * not found and null is returned; addSource sets MATCHID only at the end of its batch. TYPE
     * here is the ColumnMatch row's type, which addSource copies from the job.
     */
    @Override
    public AutoUpdaterSourcesEntity getSourceById(Integer sourceId) {
        final MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("sourceId", sourceId);
        final String sql = "SELECT AUS.ID, AUS.MODE, AUS.SOURCETYPE, AUS.PARAMS,AUS.LASTRUN,AUS.FILTER,AUS.PASSWORD, CM.MATCHJSON, CM.TYPE, AUS.NOTES FROM AutoUpdaterSources AUS INNER JOIN ColumnMatch CM ON AUS.MATCHID=CM.ID WHERE AUS.ID=:sourceId";
        try {
            return parameterJdbcTemplate.queryForObject(sql, param, (resultSet, i) -> AutoUpdaterSourcesEntity.builder()
                    .id(resultSet.getInt("ID"))
                    .mode(resultSet.getShort("MODE"))
                    .sourceType(resultSet.getShort("SOURCETYPE"))
                    .param(resultSet.getString("PARAMS"))
                    .lastRun(resultSet.getString("LASTRUN"))
                    .filter(resultSet.getString("FILTER"))
                    .password(resultSet.getString("PASSWORD"))
                    .matchStr(resultSet.getString("MATCHJSON"))
                    .jobType(resultSet.getInt("TYPE"))
                    .notes(resultSet.getString("NOTES"))
                    .build());
        } catch (final EmptyResultDataAccessException e) {
            return null;
        }
    }

    /**
     * Extends getSourceById with context from one import: COMPANYNAME is the first company whose
     * ID is in that import's COMPANIES, and LASTROWCOUNT is the incoming count of the newest other
     * import of this source with the same COMPANIES, STATUS 4 and both durations recorded.
     */
    @Override
    public AutoUpdaterSourcesEntity getSourceByIdAndCompany(Integer importId, Integer sourceId) {
        final MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("importId", importId);
        param.addValue("sourceId", sourceId);
        // The subqueries on IMPORTID = :importId are used as scalars, so that import ID must match
        // at most one ImportHistory row or SQL Server rejects the statement.
        final String sql = "SELECT AUS.ID, AUS.MODE, AUS.SOURCETYPE, AUS.PARAMS,AUS.LASTRUN,AUS.FILTER,AUS.PASSWORD, CM.MATCHJSON, CM.TYPE, AUS.NOTES, (SELECT TOP 1 COMPANYNAME FROM Company WHERE COMPANYID IN (SELECT COMPANIES FROM ImportHistory WHERE IMPORTID=:importId)) AS COMPANYNAME, (SELECT TOP 1 INCOMINGROWCOUNT FROM ImportHistory WHERE IMPORTID !=:importId AND STATUS = 4 AND CONTROLDURATION IS NOT NULL AND SAVEDURATION IS NOT NULL AND AUTOUPDATESOURCEID=:sourceId AND COMPANIES=(SELECT COMPANIES FROM ImportHistory WHERE IMPORTID=:importId) ORDER BY IMPORTID DESC) AS LASTROWCOUNT FROM AutoUpdaterSources AUS INNER JOIN ColumnMatch CM ON AUS.MATCHID=CM.ID WHERE AUS.ID=:sourceId";
        try {
            // lastImportRowCount is read with getInt, so when no earlier import qualifies the NULL
            // becomes 0.
            return parameterJdbcTemplate.queryForObject(sql, param, (resultSet, i) -> AutoUpdaterSourcesEntity.builder()
                    .id(resultSet.getInt("ID"))
                    .mode(resultSet.getShort("MODE"))
                    .sourceType(resultSet.getShort("SOURCETYPE"))
                    .param(resultSet.getString("PARAMS"))
                    .lastRun(resultSet.getString("LASTRUN"))
                    .filter(resultSet.getString("FILTER"))
                    .password(resultSet.getString("PASSWORD"))
                    .matchStr(resultSet.getString("MATCHJSON"))
                    .jobType(resultSet.getInt("TYPE"))
                    .notes(resultSet.getString("NOTES"))
                    .companyName(resultSet.getString("COMPANYNAME"))
                    .lastImportRowCount(resultSet.getInt("LASTROWCOUNT"))
                    .build());
        } catch (final EmptyResultDataAccessException e) {
            return null;
        }
    }

    /**
     * This statement removes only the AutoUpdaterSources row; the ColumnMatch row it pointed to is
     * not part of it.
     */
    @Override
    public void deleteSource(Integer sourceId) {
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("sourceId", sourceId);
        parameterJdbcTemplate.update("DELETE FROM AutoUpdaterSources WHERE ID=:sourceId", param);
    }

    /**
     * Counts clients with exactly this name; passing the edited client's id excludes its own row,
     * so keeping a client's current name is not a clash, while a null id checks all clients.
     */
    @Override
    public boolean doesClientNameExists(String clientName, Integer id) {
        final MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("clientName", clientName);
        final StringBuilder query = new StringBuilder();
        query.append("SELECT COUNT (*) FROM AutoUpdaterClients WHERE CLIENTNAME= :clientName ");
        if (Objects.nonNull(id)) {
            query.append(" AND " + "ID! = :id");
            param.addValue("id", id);
        }
        return parameterJdbcTemplate.queryForObject(query.toString(), param, Integer.class) > 0;
    }

    /**
     * Inserts with positional VALUES, so the order must match the AutoUpdaterJobs column order.
     * The last value uses the same next-run formula that editJob writes to NEXTRUN, computed on
     * the server from GETDATE().
     */
    @Override
    public void addJob(AllAutoUpdaterFieldsEntity job, Integer creatorId) {
        // Worked formula: runtime 08:00 becomes today at 08:00; at 07:00 that is still ahead and
        // is used as is. At 10:30 it has passed: 150 minutes since, 150 / 60 (period) = 2 by
        // integer division, (2 + 1) * 60 = 180 minutes after 08:00, giving 11:00. Period must be
        // non-zero when the runtime has already passed today, or SQL Server raises a
        // divide-by-zero error.
        final String sql = "INSERT INTO AutoUpdaterJobs VALUES(:clientId, :type, :runtime, :period, 2, GETDATE(), :creatorId, NULL, NULL, NULL, :name, NULL, NULL, NULL, :notes, :notificationType, 0, " +
                "CASE WHEN DATEADD(MINUTE, (DATEPART(HOUR, :runtime) * 60) + DATEPART(MINUTE, :runtime), CAST(CAST(GETDATE() AS DATE) AS DATETIME)) > GETDATE() " +
                "THEN DATEADD(MINUTE, (DATEPART(HOUR, :runtime) * 60) + DATEPART(MINUTE, :runtime), CAST(CAST(GETDATE() AS DATE) AS DATETIME)) " +
                "ELSE DATEADD(MINUTE, (((DATEDIFF(MINUTE, DATEADD(MINUTE, (DATEPART(HOUR, :runtime) * 60) + DATEPART(MINUTE, :runtime), CAST(CAST(GETDATE() AS DATE) AS DATETIME)), GETDATE()) / :period) + 1) * :period), " +
                "DATEADD(MINUTE, (DATEPART(HOUR, :runtime) * 60) + DATEPART(MINUTE, :runtime), CAST(CAST(GETDATE() AS DATE) AS DATETIME))) END)";

        final MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("clientId", job.getClientId());
        param.addValue("type", job.getJobType());
        param.addValue("runtime", job.getRunTime());
        param.addValue("period", job.getPeriod());
        param.addValue("creatorId", creatorId);
        param.addValue("name", job.getJobName());
        param.addValue("notes", job.getNotes());
        // notificationType falls back to 1 when the caller leaves it null.
        param.addValue("notificationType", Objects.nonNull(job.getNotificationType()) ? job.getNotificationType() : 1);
        getLogger().debug("QUERY:: " + sql);
        getLogger().debug(getParameterString(param));

        parameterJdbcTemplate.update(sql, param);
    }

    /**
     * Job names are checked per client, not across all clients; jobId excludes the job being
     * edited.
     */
    @Override
    public boolean doesJobNameExists(String jobName, Integer clientId, Integer jobId) {
        final MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("jobName", jobName);
        param.addValue("clientId", clientId);
        final StringBuilder query = new StringBuilder();
        query.append("SELECT COUNT (*) FROM AutoUpdaterJobs WHERE NAME= :jobName AND CLIENTID= :clientId ");
        if (Objects.nonNull(jobId)) {
            query.append(" AND " + "ID! = :id");
            param.addValue("id", jobId);
        }
        return parameterJdbcTemplate.queryForObject(query.toString(), param, Integer.class) > 0;
    }

    /**
     * Applies a partial edit, then optionally requests an immediate run. The field UPDATE runs
     * before the run-now checks, so a BadRequestException from run-now leaves the edited fields
     * saved.
     */
    @Override
    public void editJob(Integer jobId, AllAutoUpdaterFieldsEntity job, Integer userId) throws BadRequestException {
        final MapSqlParameterSource param = new MapSqlParameterSource();
        final StringBuilder query = new StringBuilder();
        boolean updateFlag = false;

        query.append("UPDATE AutoUpdaterJobs SET ");

        if (Objects.nonNull(job.getJobName())) {
            query.append("NAME = :jobName ,");
            param.addValue("jobName", job.getJobName());
            updateFlag = true;
        }

        if (Objects.nonNull(job.getJobType())) {
            query.append("TYPE = :type ,");
            param.addValue("type", job.getJobType());
            updateFlag = true;
        }

        if (Objects.nonNull(job.getPeriod())) {
            query.append("PERIOD = :period ,");
            param.addValue("period", job.getPeriod());
            updateFlag = true;
        }

        if (Objects.nonNull(job.getRunTime())) {
            query.append("RUNTIME = :runtime ,");
            param.addValue("runtime", job.getRunTime());
            updateFlag = true;
        }
        if (Objects.nonNull(job.getStatus())) {
            query.append("STATUS = :status ,");
            param.addValue("status", job.getStatus());
            updateFlag = true;
        }
        if (Objects.nonNull(job.getNotes())) {
            query.append("NOTES = :notes ,");
            param.addValue("notes", job.getNotes());
            updateFlag = true;
        }
        if (Objects.nonNull(job.getNotificationType())) {
            // Unlike editClient there is no comma trimming: every item keeps its trailing comma
            // because LASTUPDATEDATETIME and LASTUPDATEUSERID are always appended after them.
            query.append("NOTIFICATIONTYPE = :notificationType, ");
            param.addValue("notificationType", job.getNotificationType());
            updateFlag = true;
        }
        // NEXTRUN is recomputed whenever either schedule input changes, using the new value when
        // given and the stored column otherwise; changing only the period combines the stored
        // RUNTIME with :period. The formula is the one traced in addJob.
        if (Objects.nonNull(job.getRunTime()) || Objects.nonNull(job.getPeriod())) {
            String runtimeVal = Objects.nonNull(job.getRunTime()) ? ":runtime" : "RUNTIME";
            String periodVal = Objects.nonNull(job.getPeriod()) ? ":period" : "PERIOD";

            query.append("NEXTRUN = CASE ");
            query.append("WHEN DATEADD(MINUTE, (DATEPART(HOUR, ").append(runtimeVal).append(") * 60) + DATEPART(MINUTE, ").append(runtimeVal).append("), CAST(CAST(GETDATE() AS DATE) AS DATETIME)) > GETDATE() ");
            query.append("THEN DATEADD(MINUTE, (DATEPART(HOUR, ").append(runtimeVal).append(") * 60) + DATEPART(MINUTE, ").append(runtimeVal).append("), CAST(CAST(GETDATE() AS DATE) AS DATETIME)) ");
            query.append("ELSE DATEADD(MINUTE, (((DATEDIFF(MINUTE, DATEADD(MINUTE, (DATEPART(HOUR, ").append(runtimeVal).append(") * 60) + DATEPART(MINUTE, ").append(runtimeVal).append("), CAST(CAST(GETDATE() AS DATE) AS DATETIME)), GETDATE()) / ").append(periodVal).append(") + 1) * ").append(periodVal).append("), DATEADD(MINUTE, (DATEPART(HOUR, ").append(runtimeVal).append(") * 60) + DATEPART(MINUTE, ").append(runtimeVal).append("), CAST(CAST(GETDATE() AS DATE) AS DATETIME))) ");
            query.append("END, ");
        }

        // The update stamps are written only when some field changed; a call that only sets runNow
        // leaves them untouched.
        if (updateFlag) {
            query.append(" LASTUPDATEDATETIME = GETDATE(), LASTUPDATEUSERID= :userId WHERE ID = :id ");
            param.addValue("id", jobId);
            param.addValue("userId", userId);
            parameterJdbcTemplate.update(query.toString(), param);
        }

        // runNow equal to 1 requests an immediate run. The client check comes first so a stopped
        // client causes an error before any status changes.
        if (Objects.nonNull(job.getRunNow()) && job.getRunNow() == 1) {
            ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(ContextManager.get().getUser().getLocale()));
            MapSqlParameterSource parameterSource = new MapSqlParameterSource();
            parameterSource.addValue("id", jobId);

            validateClientIsRunning(jobId, bundle);

            // A single conditional UPDATE moves 0 to 5 and 2, 3 or 4 to 6 in one step; the WHERE
            // limits it to those states, so the CASE never yields NULL.
            String updateStatusSql =
                    "UPDATE AutoUpdaterJobs SET STATUS = " +
                            "CASE " +
                            "WHEN STATUS = 0 THEN 5 " +
                            "WHEN STATUS IN (2, 3, 4) THEN 6 " +
                            "END " +
                            "WHERE ID = :id AND STATUS IN (0, 2, 3, 4)";

            int rowsAffected = parameterJdbcTemplate.update(updateStatusSql, parameterSource);

            // Zero rows means the job is in another state or missing; only status 1 and a missing
            // job raise errors, while any other state, such as 5 or 6, returns without error.
            if (rowsAffected == 0) {
                String checkStatusSql = "SELECT STATUS FROM AutoUpdaterJobs WHERE ID = :id";
                try {
                    Integer currentStatus = parameterJdbcTemplate.queryForObject(
                            checkStatusSql,
                            parameterSource,
                            Integer.class
                    );

                    if (currentStatus != null && currentStatus == 1) {
                        throw new BadRequestException(bundle.getString("error_job_already_running"));
                    }
                } catch (EmptyResultDataAccessException e) {
                    throw new BadRequestException(bundle.getString("error_job_not_found"));
                }
            }
        }
    }

    /**
     * Throws when the job's client last reported more than three minutes ago. A missing client row
     * or a NULL LASTSEENDATETIME is replaced by a fixed past timestamp, so those cases always
     * throw.
     */
    @Override
    public void validateClientIsRunning(Integer jobId, ResourceBundle bundle) throws BadRequestException {
        MapSqlParameterSource parameterSource = new MapSqlParameterSource();
        parameterSource.addValue("id", jobId);
        String timeControlQuery = "SELECT LASTSEENDATETIME FROM AutoUpdaterClients WHERE ID = (SELECT CLIENTID FROM AutoUpdaterJobs WHERE ID = :id)";
        String clientLastSeenDateTime = null;
        try {
            clientLastSeenDateTime = parameterJdbcTemplate.queryForObject(timeControlQuery, parameterSource, String.class);
        } catch (EmptyResultDataAccessException e) {
            clientLastSeenDateTime = "2000-01-01 00:00:00"; // Boş sonuç için geçmiş tarih
        }

        // Null kontrolü, veri tabanında NULL değeri olabilir
        if (clientLastSeenDateTime == null) {
            clientLastSeenDateTime = "2000-01-01 00:00:00"; // Geçmiş tarih veriyoruz
        }

        // MSSQL tarih formatına uygun parser (kesirli saniye isteğe bağlı)
        DateTimeFormatter formatter = new DateTimeFormatterBuilder()
                .appendPattern("yyyy-MM-dd HH:mm:ss")
                .appendFraction(ChronoField.NANO_OF_SECOND, 0, 9, true)
                .toFormatter();

        LocalDateTime lastSeen = LocalDateTime.parse(clientLastSeenDateTime, formatter);
        // now() uses the JVM default time zone, so database timestamps and the application clock
        // must share a zone for the window to hold. Last seen 10:00 with now 10:04 gives a cutoff
        // of 10:01, and 10:00 is before it, so the method throws.
        LocalDateTime threeMinutesAgo = LocalDateTime.now().minusMinutes(3);

        if (lastSeen.isBefore(threeMinutesAgo)) {
            // Kullanıcı dostu format (örn: 25 Haziran 2025 10:33)
            DateTimeFormatter uiFormatter = DateTimeFormatter.ofPattern("dd MMMM yyyy HH:mm", new java.util.Locale("tr", "TR"));
            String userFriendlyDate = lastSeen.format(uiFormatter);
            throw new BadRequestException(MessageFormat.format(bundle.getString("error_client_stopped"), userFriendlyDate));
        }
    }


    /**
     * Undoes editJob's run-now marking for every job of the client: 5 returns to 0, 6 to 3, and
     * other states stay. The error message is written to all of the client's jobs, whatever their
     * status.
     */
    @Override
    public void updateStatusAndErrorMessageForRunNowStatusJobs(Integer clientId, String errorMessage) {
        MapSqlParameterSource parameterSource = new MapSqlParameterSource();
        parameterSource.addValue("clientId", clientId);
        parameterSource.addValue("errorMessage", errorMessage);

        String updateQuery = "UPDATE AutoUpdaterJobs SET ERRORMESSAGE = :errorMessage, " +
                "STATUS = CASE WHEN STATUS = 5 THEN 0 WHEN STATUS = 6 THEN 3 ELSE STATUS END " +
                "WHERE CLIENTID = :clientId ";
        parameterJdbcTemplate.update(updateQuery, parameterSource);
    }

    /**
     * Runs as one batch: inserts the source, captures its generated ID through OUTPUT into a table
     * variable, inserts its ColumnMatch row, then links the two through MATCHID. The new source
     * gets ORDER one above the job's current maximum, or 0 when it is the job's first source.
     */
    @Override
    public void addSource(AllAutoUpdaterFieldsEntity source, Integer viewer, Integer company, List<String> hash) {
        final MapSqlParameterSource param = new MapSqlParameterSource();
        // ColumnMatch takes positional values; the first is the job TYPE looked up through the new
        // source ID and the last is that source ID. HASHCOLUMN stores CHECKSUM over the hash list.
        final String sql = "DECLARE @id int declare @table table (ID int) " +
                "INSERT INTO AutoUpdaterSources  ([ORDER],JOBID,MATCHID,MODE,SOURCETYPE,PARAMS,LASTRUN,PASSWORD,FILTER,NOTES) " +
                "OUTPUT INSERTED.ID into @table " +
                "VALUES ((SELECT COALESCE((SELECT( MAX([ORDER])+1) FROM AutoUpdaterSources WHERE JOBID=:jobId),0)), :jobId,NULL,:mode,:sourceType,:params,NULL,:password,:filter,:notes) " +
                "SELECT @id=ID from @table " +
                "DECLARE @id2 int declare @table2 table (ID int) " +
                "INSERT INTO ColumnMatch OUTPUT INSERTED.ID into @table2 VALUES ( " +
                "(SELECT AUJ.TYPE FROM AutoUpdaterSources AUS JOIN AutoUpdaterJobs AUJ ON AUS.JOBID = AUJ.ID WHERE AUS.ID = @id) , " +
                "getdate(),null,:viewer,:company,:matchJson,CHECKSUM(:hashColumn),@id) " +
                "SELECT @id2=ID from @table2 " +
                "UPDATE AutoUpdaterSources SET MATCHID=@id2 WHERE ID=@id";
        param.addValue("jobId", source.getJobId());
        param.addValue("mode", source.getMode());
        param.addValue("sourceType", source.getSourceType());
        param.addValue("params", source.getParams());
        param.addValue("matchJson", source.getColumnMatchStr());
        param.addValue("password",source.getSourcePassword());
        param.addValue("filter", source.getFilter());
        param.addValue("viewer", viewer);
        param.addValue("company", company);
        // NamedParameterJdbcTemplate expands a list into one placeholder per element, so
        // CHECKSUM(:hashColumn) receives each entry as a separate argument; [a, b] becomes
        // CHECKSUM(?, ?).
        param.addValue("hashColumn", hash);
        param.addValue("notes", source.getNotes());
        getLogger().debug("QUERY:: " + sql);
        parameterJdbcTemplate.update(sql, param);
    }

    /**
     * Updates only non-null source fields, trimming the last comma as editClient does. The
     * column-match update is separate and runs whenever a match string is given, even when no
     * source field changed.
     */
    @Override
    public void editSource(Integer sourceId, AllAutoUpdaterFieldsEntity source, List<String> columns) {
        final MapSqlParameterSource param = new MapSqlParameterSource();
        final StringBuilder query = new StringBuilder();
        final StringBuilder columnMatchQuery = new StringBuilder();
        boolean updateFlag = false;
        query.append("UPDATE AutoUpdaterSources SET ");

        if (Objects.nonNull(source.getSourceType())) {
            query.append("SOURCETYPE = :type ,");
            param.addValue("type", source.getSourceType());
            updateFlag = true;
        }

        if (Objects.nonNull(source.getMode())) {
            query.append("MODE = :mode ,");
            param.addValue("mode", source.getMode());
            updateFlag = true;
        }

        if (Objects.nonNull(source.getParams())) {
            query.append("PARAMS = :params ,");
            param.addValue("params", source.getParams());
            updateFlag = true;
        }

        if (Objects.nonNull(source.getFilter())) {
            query.append("FILTER = :filter ,");
            param.addValue("filter", source.getFilter());
            updateFlag = true;
        }

        if (Objects.nonNull(source.getSourcePassword())) {
            query.append("PASSWORD = :password ,");
            param.addValue("password", source.getSourcePassword());
            updateFlag = true;
        }

        if (Objects.nonNull(source.getNotes())) {
            query.append("NOTES = :notes ,");
            param.addValue("notes", source.getNotes());
            updateFlag = true;
        }


        if (updateFlag) {
            query.deleteCharAt(query.length() - 1);
            query.append(" WHERE ID = :id ");
            param.addValue("id", sourceId);
            parameterJdbcTemplate.update(query.toString(), param);
        }

        if (Objects.nonNull(source.getColumnMatchStr())) {
                // The ColumnMatch row is found through the source's MATCHID, and columns is
                // expanded into CHECKSUM arguments as in addSource. param is reused, and "id" is
                // bound again with the same sourceId.
                columnMatchQuery.append("UPDATE ColumnMatch SET MATCHJSON=:columnMatch , HASHCOLUMN = CHECKSUM(:hash) WHERE ID= (SELECT MATCHID FROM AutoUpdaterSources WHERE ID= :id)");
                param.addValue("columnMatch",source.getColumnMatchStr());
                param.addValue("hash",columns);
                param.addValue("id",sourceId);
                parameterJdbcTemplate.update(columnMatchQuery.toString(),param);

        }
    }

    /**
     * Sets each source's ORDER to its 1-based position in the list, all in one batch of UPDATE
     * statements; [42, 7] gives source 42 ORDER 1 and source 7 ORDER 2. An empty list leaves the
     * builder empty and deleteCharAt throws StringIndexOutOfBoundsException.
     */
    @Override
    public void sortSources(List<Integer> sourceIdList) {
        final MapSqlParameterSource param = new MapSqlParameterSource();
        final StringBuilder query = new StringBuilder();
        final StringBuilder queryBegin = new StringBuilder();

        queryBegin.append(" UPDATE AutoUpdaterSources SET [ORDER] = ");

        for (int i = 0; i < sourceIdList.size(); i++) {
            String holder = ":id" + i;
            query.append(queryBegin).append(i + 1).append(" WHERE ID = ").append(holder).append(" ; ");
            // The SQL uses ":id0", ":id1" and so on; substring(1) strips the colon to get the
            // parameter name.
            param.addValue(holder.substring(1), sourceIdList.get(i));
        }
        // Removes only the final space, keeping the last ";".
        query.deleteCharAt(query.length() - 1);

        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(param));
        parameterJdbcTemplate.update(query.toString(), param);

    }

    /**
     * Sets STATUS 4 on overdue jobs, leaving states 0, 5 and 6 alone. A job qualifies when today's
     * time of day is past its RUNTIME and now is later than LASTRUN plus PERIOD plus a grace of
     * round(max(15, sqrt(PERIOD))) minutes.
     */
    @Override
    public void updateStatusOfDelayedJobs() {
        // PERIOD 60 gives sqrt 7.7, so the grace is 15 and the job is overdue after LASTRUN + 75
        // minutes; PERIOD 1440 gives 37.9, rounded to 38, so overdue after LASTRUN + 1478. A NULL
        // LASTRUN makes the comparison NULL, so such jobs are not marked. RUNTIME gets ":00"
        // appended, so it must be stored as HH:mm.
        String query = "UPDATE AutoUpdaterJobs SET STATUS = 4 WHERE " +
                "[STATUS] NOT IN (0,5,6) AND " +
                "(DATEDIFF(SECOND, CAST((CONCAT(RUNTIME, ':00')) AS TIME(0)), CAST((CONVERT(VARCHAR, GETDATE(), 108)) AS TIME(0)))>0) AND " +
                "(DATEDIFF(SECOND,DATEADD(MINUTE,ROUND(IIF(15 > SQRT([PERIOD]) , 15 , SQRT([PERIOD])),0),DATEADD(MINUTE,[PERIOD],LASTRUN)),GETDATE())>0)";
        parameterJdbcTemplate.update(query, new MapSqlParameterSource());
    }

    /**
     * Returns the newest imports of a source, 25 by default or entity.getTop() when given; the TOP
     * value is concatenated into the SQL text rather than bound as a parameter.
     */
    @Override
    public List<ImportResultEntity> getImportHistoryOfSource(Integer sourceId, AllAutoUpdaterFieldsEntity entity) {
        final MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("sourceId", sourceId);

        final StringBuilder query = new StringBuilder();
        query.append("SELECT TOP ");
        if (Objects.nonNull(entity) && Objects.nonNull(entity.getTop())) {
            query.append(entity.getTop());
        } else {
            query.append(" 25");
        }
        // DURATION is CONTROLDURATION + SAVEDURATION, which is NULL when either part is NULL.
        query.append(" IMPORTID, CREATEDATETIME, INCOMINGROWCOUNT,FILENAME, INSERTEDROWCOUNT, UPDATEDROWCOUNT, DELETEDROWCOUNT, INVALIDROWCOUNT, EXISTINGROWCOUNT, (CONTROLDURATION + SAVEDURATION) as DURATION, ERRORMSG FROM ImportHistory WHERE AUTOUPDATESOURCEID=:sourceId ORDER BY CREATEDATETIME DESC");

        try {
            // Blank FILENAME and ERRORMSG values map to null, the same as SQL NULL.
            return parameterJdbcTemplate.query(query.toString(), param, (resultSet, i) -> ImportResultEntity.builder()
                    .importId(resultSet.getObject("IMPORTID") == null ? null : resultSet.getInt("IMPORTID"))
                    .createDateTime(resultSet.getObject("CREATEDATETIME") == null ? null : resultSet.getString("CREATEDATETIME"))
                    .incomingRowCount(resultSet.getObject("INCOMINGROWCOUNT") == null ? null : resultSet.getInt("INCOMINGROWCOUNT"))
                    .insertedRowCount(resultSet.getObject("INSERTEDROWCOUNT") == null ? null : resultSet.getInt("INSERTEDROWCOUNT"))
                    .updatedRowCount(resultSet.getObject("UPDATEDROWCOUNT") == null ? null : resultSet.getInt("UPDATEDROWCOUNT"))
                    .deletedRowCount(resultSet.getObject("DELETEDROWCOUNT") == null ? null : resultSet.getInt("DELETEDROWCOUNT"))
                    .invalidRowCount(resultSet.getObject("INVALIDROWCOUNT") == null ? null : resultSet.getInt("INVALIDROWCOUNT"))
                    .existingRowCount(resultSet.getObject("EXISTINGROWCOUNT") == null ? null : resultSet.getInt("EXISTINGROWCOUNT"))
                    .fileName(resultSet.getObject("FILENAME") != null && !resultSet.getString("FILENAME").isBlank() ? resultSet.getString("FILENAME") : null)
                    .duration(resultSet.getObject("DURATION") == null ? null : resultSet.getInt("DURATION"))
                    .errorMsg(resultSet.getObject("ERRORMSG") != null && !resultSet.getString("ERRORMSG").isBlank() ? resultSet.getString("ERRORMSG") : null)
                    .build());
        } catch (final EmptyResultDataAccessException e) {
            return new ArrayList<>();
        }
    }

    /**
     * Returns one MATCHJSON per source of the job that has a ColumnMatch row; sources without
     * MATCHID add nothing, and no order is specified.
     */
    @Override
    public List<String> getMatchStringsOfGivenJob(Integer jobId) {
        final MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("jobId", jobId);
        try {
            return parameterJdbcTemplate.queryForList("SELECT MATCHJSON FROM ColumnMatch WHERE ID IN (SELECT MATCHID FROM AutoUpdaterSources WHERE JOBID=:jobId)", param, String.class);
        } catch (final EmptyResultDataAccessException e) {
            return new ArrayList<>();
        }
    }

    /**
     * There is no catch here: an unknown sourceId passes EmptyResultDataAccessException on to the
     * caller.
     */
    @Override
    public Integer getJobIdOfGivenSource(Integer sourceId) {
        final MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("sourceId", sourceId);
        return parameterJdbcTemplate.queryForObject("SELECT JOBID FROM AutoUpdaterSources WHERE ID= :sourceId", param, Integer.class);
    }

    /**
     * Overwrites AFFECTEDFIELDS of the job with the given string as is.
     */
    @Override
    public void setAffectedFieldsOfJob(String affectedFields, Integer jobId) {
        final MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("affectedFields", affectedFields);
        param.addValue("jobId", jobId);
        parameterJdbcTemplate.update("UPDATE AutoUpdaterJobs SET AFFECTEDFIELDS = :affectedFields WHERE ID= :jobId", param);
    }

    /**
     * Reads AFFECTEDFIELDS through the user's AUTOUPDATERJOBID. Null is returned when the user is
     * unknown, has no job ID, or that job does not exist.
     */
    @Override
    public String getAffectedFieldsOfPersonnel(Integer userId) {
        final MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("userId", userId);
        try {
            return parameterJdbcTemplate.queryForObject("SELECT AFFECTEDFIELDS FROM AutoUpdaterJobs WHERE ID IN (SELECT AUTOUPDATERJOBID FROM Users WHERE USERID=:userId)", param, String.class);
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }


    // endregion;

    // region CONSTRUCTOR;

    public SettingsAutoUpdateRepository(final NamedParameterJdbcTemplate parameterJdbcTemplate) {
        // The injected template is kept for every query this repository runs.
        this.parameterJdbcTemplate = parameterJdbcTemplate;
    }

    // endregion;

}
