/*
 * Reads and updates the scheduling, status, error and notification data of auto-update clients and
 * their jobs in a SQL Server database, using T-SQL functions such as GETDATE, DATEADD, IIF and
 * TOP. Client heartbeats refresh LASTSEENDATETIME and move overdue jobs to status 4. getReadyJobs
 * selects due jobs with their sources, updateNextRunsOfReadyJobs moves their schedule forward, and
 * updateStatusOfJob, setErrorMessage and setDurationOfJob record each run's outcome. The recipient
 * queries pick active users with e-mail by their rights on the settings.auto-updates page. Each
 * method builds its own parameter map and runs its own statement, so the only shared state is the
 * injected template.
 */
package com.evberex.communicationsuite.repositories.autoupdate.sync;

import com.evberex.communicationsuite.models.autoupdate.ImportResultEntity;
import com.evberex.communicationsuite.models.autoupdate.ReadyJobEntity;
import com.evberex.communicationsuite.models.entities.users.UserEntity;
import com.evberex.communicationsuite.repositories.interfaces.autoupdate.sync.IAutoUpdateRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Spring repository bean: every query goes through the injected NamedParameterJdbcTemplate, and
 * values are bound by :name placeholders instead of being concatenated into the SQL.
 */
@Repository
public class AutoUpdateRepository implements 
        IAutoUpdateRepository,
        LoggerSupport
{
    /**
     * Set once in the constructor and shared by every method; the class keeps no other state
     * between calls.
     */
    private NamedParameterJdbcTemplate parameterJdbcTemplate;

    public AutoUpdateRepository(final NamedParameterJdbcTemplate parameterJdbcTemplate)
    {
        this.parameterJdbcTemplate = parameterJdbcTemplate;
    }

    @Override
    public void updateLastSeen(Integer clientId)
    {
        // Heartbeat for a client given by ID: both statements run as one batch with the same
        // :clientId binding.
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("clientId", clientId);
        // The CASE moves a job to status 4 only when its status is not 0, 5 or 6, the time of day
        // is past RUNTIME, and now is past LASTRUN + PERIOD + a grace period. The grace is max(15,
        // round(sqrt(PERIOD))) minutes. For PERIOD 60, sqrt is about 7.7, so the grace is 15 and a
        // job last run at 10:00 is flagged after 11:15. For PERIOD 400 the grace is 20 minutes.
        // Appending ':00' to RUNTIME lets an hour:minute value cast to TIME(0). The listed
        // client-stop and lost-connection messages are cleared to NULL because the client is now
        // seen.
        String updateQuery = "UPDATE AutoUpdaterClients SET LASTSEENDATETIME = GETDATE() " +
                "WHERE ID = :clientId; " +
                "UPDATE AutoUpdaterJobs SET STATUS = CASE " +
                "    WHEN [STATUS] NOT IN (0,5,6) " +
                "    AND (DATEDIFF(SECOND, CAST((CONCAT(RUNTIME, ':00')) AS TIME(0)), CAST((CONVERT(VARCHAR, GETDATE(), 108)) AS TIME(0))) > 0) " +
                "    AND (DATEDIFF(SECOND, DATEADD(MINUTE, ROUND(IIF(15 > SQRT([PERIOD]) , 15 , SQRT([PERIOD])),0), DATEADD(MINUTE,[PERIOD],LASTRUN)), GETDATE()) > 0) " +
                "    THEN 4 ELSE [STATUS] END, " +
                "ERRORMESSAGE = CASE " +
                "    WHEN ERRORMESSAGE = 'Client service was made to stop.' THEN NULL " +
                "    WHEN ERRORMESSAGE LIKE 'Connection with the client has been lost since %. Please start the relevant client before initiating the process.' THEN NULL " +
                "    WHEN ERRORMESSAGE LIKE 'İstemci % tarihinden beri aktif değil. Lütfen işlemi başlatmadan önce ilgili istemciyi çalıştırın.' THEN NULL " +
                "    ELSE ERRORMESSAGE END " +
                "WHERE CLIENTID = :clientId;";
        parameterJdbcTemplate.update(updateQuery, param);
    }

    @Override
    public Integer getClientIdByName(String clientName)
    {
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("clientName", clientName);
        // queryForObject expects exactly one row, so an unknown name throws
        // EmptyResultDataAccessException instead of returning null.
        return parameterJdbcTemplate.queryForObject("SELECT ID FROM AutoUpdaterClients WHERE CLIENTNAME=:clientName", param, Integer.class);
    }

    @Override
    public void updateNextRunsOfReadyJobs(List jobIds) 
    {
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("jobIds", jobIds);

        // Spring expands the :jobIds list into one placeholder per element. Jobs in status 5 or 6
        // keep NEXTRUN. Otherwise NEXTRUN moves forward by PERIOD minutes unless that crosses
        // midnight, in which case it becomes RUNTIME on the new date. Example: NEXTRUN 23:30,
        // PERIOD 60, RUNTIME 08:00 gives 00:30 the next day, which crosses the date, so NEXTRUN
        // becomes 08:00 that next day. LASTRUN is set to now for every listed job.
        parameterJdbcTemplate.update("UPDATE AutoUpdaterJobs SET NEXTRUN =" +
            "    CASE WHEN STATUS IN (5, 6) THEN NEXTRUN" +
            "            WHEN CAST(DATEADD(MINUTE, PERIOD, NEXTRUN) AS DATE) > CAST(NEXTRUN AS DATE)" +
            "               THEN DATEADD(MINUTE, (DATEPART(HOUR, RUNTIME) * 60) + DATEPART(MINUTE, RUNTIME)," + 
            "            CAST(CAST(DATEADD(MINUTE, PERIOD, NEXTRUN) AS DATE) AS DATETIME))" + 
            "           ELSE DATEADD(MINUTE, PERIOD, NEXTRUN)" + 
            "     END, " +
            "LASTRUN = GETDATE() " +
            "WHERE ID IN (:jobIds);", param);
    }

    @Override
    public boolean isBatchUpdateRunning() 
    {
        // A batch counts as running while any row has COMPLETEDATETIME NULL or empty. An empty
        // HashMap is passed because the query has no parameters.
        Integer count = parameterJdbcTemplate.queryForObject("select count(*) from BatchUpdates where COMPLETEDATETIME is null or COMPLETEDATETIME = ''", 
        new HashMap(), 
        Integer.class);
        // Objects.nonNull guards the unboxing of count before the comparison.
        return Objects.nonNull(count) && count > 0;
    }

    @Override
    public boolean areOtherClientsRunning(Integer clientId)
	{
		MapSqlParameterSource param = new MapSqlParameterSource("clientId", clientId);
        // True when any job of a different client is in status 1.
        Integer count = parameterJdbcTemplate.queryForObject("select count (*) from AutoUpdaterJobs where STATUS=1 and CLIENTID not in (:clientId)", 
            param, 
            Integer.class);
        return Objects.nonNull(count) && count > 0;
	}

    @Override
    public List<ReadyJobEntity> getReadyJobs(Integer clientId){
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("clientId", clientId);
        // Returns one row per source, not per job. A job appears when its status is non-zero, or
        // zero with the client-stop message, and it is either in status 5 or 6, has no NEXTRUN, or
        // is due. Status 5 and 6 jobs sort first, then rows sort by job ID and by the source's
        // ORDER. The inner joins drop jobs without sources and sources without a ColumnMatch row.
        // LASTROWCOUNT is the INCOMINGROWCOUNT of the source's newest import by IMPORTID.
        String sql = "SELECT AUJ.ID AS JOBID, " +
                "AUJ.NAME AS JOBNAME, " +
                "AUS.ID AS SOURCEID, " +
                "AUS.MODE AS SOURCEMODE, " +
                "AUS.SOURCETYPE AS SOURCETYPE, " +
                "AUS.PARAMS AS SOURCEPARAMS, " +
                "AUS.FILTER AS SOURCEFILTER, " +
                "AUS.PASSWORD AS SOURCEPASSWORD, " +
                "CM.MATCHJSON AS MATCHSTRING, " +
                "AUS.MATCHID AS MATCHID, " +
                "AUJ.TYPE AS JOBTYPE, " +
                "(SELECT TOP 1 INCOMINGROWCOUNT FROM ImportHistory WHERE AUS.ID=AUTOUPDATESOURCEID ORDER BY IMPORTID DESC) AS LASTROWCOUNT " +
                "FROM AutoUpdaterJobs AUJ " +
                "INNER JOIN AutoUpdaterSources AUS ON AUJ.ID=AUS.JOBID " +
                "INNER JOIN ColumnMatch CM ON CM.ID=AUS.MATCHID " +
                "WHERE (AUJ.STATUS != 0 OR (AUJ.STATUS = 0 AND AUJ.ERRORMESSAGE = 'Client service was made to stop.')) " +
                "AND CLIENTID = :clientId " +
                "AND (AUJ.STATUS IN (5, 6) " +
                "OR AUJ.NEXTRUN IS NULL " +
                "OR GETDATE() >= AUJ.NEXTRUN) "+
                "ORDER BY " +
                "  CASE WHEN AUJ.STATUS IN (5, 6) THEN 0 ELSE 1 END, " +
                "  AUJ.ID, AUS.[ORDER];";
        try{
            // JDBC getInt, getShort and getLong return 0 for SQL NULL, so a source with no import
            // history gets lastRowCount 0.
            return parameterJdbcTemplate.query(sql, param, (resultSet, rowNum) -> ReadyJobEntity.builder()
                    .jobId(resultSet.getInt("JOBID"))
                    .jobName(resultSet.getString("JOBNAME"))
                    .sourceId(resultSet.getInt("SOURCEID"))
                    .sourceType(resultSet.getShort("SOURCETYPE"))
                    .mode(resultSet.getShort("SOURCEMODE"))
                    .params(resultSet.getString("SOURCEPARAMS"))
                    .matchJson(resultSet.getString("MATCHSTRING"))
                    .matchId(resultSet.getInt("MATCHID"))
                    .filter(resultSet.getString("SOURCEFILTER"))
                    .sourcePassword(resultSet.getString("SOURCEPASSWORD"))
                    .type(resultSet.getShort("JOBTYPE"))
                    .lastRowCount(resultSet.getLong("LASTROWCOUNT"))
                    .build());
        } catch (EmptyResultDataAccessException e){
            return null;
        }
    }

    @Override
    public String getValidCompaniesOfClient(String clientName){
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("clientName", clientName);

        try{
            // The IS NOT NULL filter makes a client with NULL VALIDCOMPANIES fall into the
            // empty-result branch, so both a missing client and unset companies give null.
            return parameterJdbcTemplate.queryForObject("SELECT VALIDCOMPANIES FROM AutoUpdaterClients WHERE CLIENTNAME=:clientName AND VALIDCOMPANIES IS NOT NULL", param, String.class);
        }
        catch (EmptyResultDataAccessException e){
            return null;
        }
    }

    @Override
	public void updateClientJobErrorMessagesAnsStatus(String clientName) {
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("clientName", clientName);
        // Same heartbeat as updateLastSeen, but the client is matched by name. An extra branch
        // sets every other job not in status 0, 5 or 6 to 2. Jobs that meet the overdue test still
        // become 4, because the CASE takes its first matching WHEN.
        String updateQuery = "UPDATE AutoUpdaterClients SET LASTSEENDATETIME = GETDATE() " +
                "WHERE CLIENTNAME = :clientName; " +
                "UPDATE AutoUpdaterJobs SET STATUS = CASE " +
                "    WHEN [STATUS] NOT IN (0,5,6) " +
                "    AND (DATEDIFF(SECOND, CAST((CONCAT(RUNTIME, ':00')) AS TIME(0)), CAST((CONVERT(VARCHAR, GETDATE(), 108)) AS TIME(0))) > 0) " +
                "    AND (DATEDIFF(SECOND, DATEADD(MINUTE, ROUND(IIF(15 > SQRT([PERIOD]) , 15 , SQRT([PERIOD])),0), DATEADD(MINUTE,[PERIOD],LASTRUN)), GETDATE()) > 0) " +
                "    THEN 4 " +
				"    WHEN [STATUS] NOT IN (0,5,6) THEN 2 " +
                "    ELSE [STATUS] END, " +
                "ERRORMESSAGE = CASE " +
                "    WHEN ERRORMESSAGE = 'Client service was made to stop.' THEN NULL " +
                "    WHEN ERRORMESSAGE LIKE 'Connection with the client has been lost since %. Please start the relevant client before initiating the process.' THEN NULL " +
                "    WHEN ERRORMESSAGE LIKE 'İstemci % tarihinden beri aktif değil. Lütfen işlemi başlatmadan önce ilgili istemciyi çalıştırın.' THEN NULL " +
                "    ELSE ERRORMESSAGE END " +
                "WHERE CLIENTID IN (SELECT ID FROM AutoUpdaterClients WHERE CLIENTNAME = :clientName)";
        parameterJdbcTemplate.update(updateQuery, param);
	}

	@Override
    public List<String> getRecipients(List<Integer> validCompanies){
        MapSqlParameterSource param = new MapSqlParameterSource();
        // The first branch always runs: distinct active users with a usable e-mail whose profile
        // has a right with READF 6 on the settings.auto-updates page.
        StringBuilder sql = new StringBuilder("SELECT * FROM "+
                "(SELECT DISTINCT EMAIL FROM USERS WHERE PROFILEID IN "+ 
                    "( SELECT PROFILEID FROM Profileright WHERE RIGHTID IN (SELECT RIGHTID FROM Rights "+ 
                        "WHERE READF=6 AND URLID IN (SELECT URLID FROM Pages WHERE PAGEID='settings.auto-updates'))) "+ 
                "AND STATUS=1 " +
                "AND EMAIL IS NOT NULL AND TRIM(EMAIL)!='' ");
        // With a company list, users whose right has READF 5 are added, limited to default
        // departments of those companies. UNION ALL keeps an address that appears in both branches
        // twice.
        if (Objects.nonNull(validCompanies)){
            param.addValue("validCompanies", validCompanies);
            sql.append(" UNION ALL "+ 
                " SELECT EMAIL FROM USERS WHERE PROFILEID IN ( SELECT PROFILEID FROM Profileright WHERE RIGHTID IN (SELECT RIGHTID FROM Rights "+ 
                    "WHERE READF=5 AND URLID IN (SELECT URLID FROM Pages WHERE PAGEID='settings.auto-updates'))) "+
                "AND STATUS=1 "+
                "AND EMAIL IS NOT NULL AND TRIM(EMAIL)!='' "+ 
                "AND DEFAULTDEPARTMENTID IN (SELECT DEPARTMENTID FROM Department WHERE COMPANYID IN (:validCompanies)) ");
        }
        // Closes the derived table A. Both branches already exclude NULL e-mails, so the outer
        // filter changes nothing.
        sql.append(" ) A WHERE A.EMAIL IS NOT NULL ");
        try{
            return parameterJdbcTemplate.queryForList(sql.toString(), param, String.class);
        } catch (EmptyResultDataAccessException e){
            return null;
        }
    }
    
    @Override
    public List<UserEntity> getRecipientsForMail(List<Integer> validCompanies){
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("validCompanies", validCompanies);
        // The company-restricted branch of the query is only active when companies are given
        param.addValue("delegator", Objects.isNull(validCompanies) ? 0 : 1);
        // A T-SQL variable carries the flag so the READF 5 branch can be turned off inside one
        // fixed statement. When the flag is not 1, the third branch yields a single all-NULL row,
        // which the outer EMAIL IS NOT NULL filter then removes. UNION ALL matches columns by
        // position, and those columns are all NULL, so their aliases do not matter.
        String sql = "DECLARE @tmpValue int " +
        "SET @tmpValue = :delegator " +
        "SELECT * FROM ( " +
        "SELECT EMAIL,USERID,FIRSTNAME,TITLE,LOCALE FROM USERS WHERE PROFILEID IN ( " +
        "SELECT PROFILEID FROM Profileright WHERE RIGHTID IN ( " +
        "SELECT RIGHTID FROM Rights  " +
        "WHERE READF = 6 " +
        "AND URLID IN ( " +
        "SELECT URLID FROM Pages WHERE PAGEID = 'settings.auto-updates'))) " +
        "AND STATUS=1  " +
        "AND EMAIL IS NOT NULL AND TRIM(EMAIL)!='' " +
        "UNION ALL " +
        "SELECT EMAIL,USERID,FIRSTNAME,TITLE,LOCALE FROM  " +
        "USERS WHERE PROFILEID IN ( " +
        "SELECT PROFILEID FROM Profileright WHERE RIGHTID IN ( " +
        "SELECT RIGHTID FROM Rights  " +
        "WHERE READF = 5 " +
        "AND URLID IN ( " +
        "SELECT URLID FROM Pages WHERE PAGEID = 'settings.auto-updates'))) " +
        "AND STATUS = 1 " +
        "AND EMAIL IS NOT NULL " +
        "AND TRIM(EMAIL)!='' " +
        "AND DEFAULTDEPARTMENTID IN ( " +
        "SELECT DEPARTMENTID FROM Department WHERE COMPANYID IN " +
        "(:validCompanies)) " +
        "AND (@tmpValue = 1) " +
        "UNION ALL " +
        "SELECT NULL AS USERID, " +
        "NULL AS FIRSTNAME,NULL AS EMAIL,NULL AS TITLE,NULL AS LOCALE " + 
        " WHERE (@tmpValue != 1) " +
        ") A WHERE A.EMAIL IS NOT NULL ";
        try{
            // Every string column is trimmed when present and left NULL otherwise. USERID goes
            // through getInt, so NULL would read as 0.
            return parameterJdbcTemplate.query(sql, param,
                    (resultSet, rowNum) -> UserEntity.builder()
                    .firstName(resultSet.getString("FIRSTNAME") != null ? resultSet.getString("FIRSTNAME").trim() : resultSet.getString("FIRSTNAME"))
                    .email(resultSet.getString("EMAIL") != null ? resultSet.getString("EMAIL").trim() : resultSet.getString("EMAIL"))
                    .title(resultSet.getString("TITLE") != null ? resultSet.getString("TITLE").trim() : resultSet.getString("TITLE"))
                    .locale(resultSet.getString("LOCALE") != null ? resultSet.getString("LOCALE").trim() : resultSet.getString("LOCALE"))
                    .userId(resultSet.getInt("USERID"))
                    .build());
        } catch (EmptyResultDataAccessException e){
            return null;
        }
    }

    @Override
    public void updateStatusOfJob(List<Integer> jobId, int status, Boolean isJobEnded, String successValue){
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("jobId", jobId);
        param.addValue("status", status);
        StringBuilder query = new StringBuilder();

        // isJobEnded is unboxed here, so it must not be null.
        if(isJobEnded){
            // A job ending from status 5 returns to 0, and every other job takes the given status.
            // In SQL Server, each CASE in SET reads the row's values from before the update, so
            // the ERRORMESSAGE CASE below still sees the old 5 or 6.
            query.append("UPDATE AutoUpdaterJobs SET STATUS = CASE WHEN STATUS = 5 THEN 0 ELSE :status END");
            // A successValue of "4" writes the no-data message for status 5 and 6 jobs and clears
            // it for the rest. A status of 2 without "4" just clears the message, and any other
            // status leaves it untouched.
            if("4".equals(successValue)){
                query.append(" , ERRORMESSAGE = CASE WHEN STATUS IN (5, 6) THEN 'Run now completed, no data found' ELSE NULL END ");
            } else if(status == 2){
                query.append(" , ERRORMESSAGE = NULL ");
            }

            // The second statement sets STATUS 4 on only one ImportHistory row. That row holds the
            // highest IMPORTID across the sources of all the given jobs together, not one row per
            // job.
            query.append(" WHERE ID IN (:jobId); UPDATE ImportHistory SET STATUS = 4 WHERE AUTOUPDATESOURCEID IN (SELECT ID FROM AutoUpdaterSources WHERE JOBID IN (:jobId))" + 
            "AND IMPORTID=(SELECT MAX(IMPORTID) FROM ImportHistory WHERE AUTOUPDATESOURCEID IN (SELECT ID FROM AutoUpdaterSources WHERE JOBID IN (:jobId)))");
            parameterJdbcTemplate.update(query.toString(), param);
            return;
        }

        // Unfinished runs of status 5 or 6 jobs keep their status, and every other job takes the
        // given status.
        query.append("UPDATE AutoUpdaterJobs SET STATUS = CASE WHEN STATUS IN (5, 6) THEN STATUS ELSE :status END WHERE ID IN (:jobId)");
        parameterJdbcTemplate.update(query.toString(), param);
    }

    @Override
    public boolean doesSendInfoMail(String clientName){
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("clientName", clientName);
        // DATEDIFF(HOUR) counts hour boundaries crossed. Last seen at 10:59 and now 10:00 the next
        // day gives 24, which is more than 23, so the check is true after 23h01m. An unknown
        // client gives NULL, which falls to ELSE 0 and returns false.
        String sql = "SELECT CASE WHEN (SELECT DATEDIFF(HOUR, (SELECT LASTSEENDATETIME FROM AutoUpdaterClients WHERE CLIENTNAME=:clientName),GETDATE()))>23 THEN 1 ELSE 0 END ";
        return parameterJdbcTemplate.queryForObject(sql, param, Integer.class) == 1;
    }

	@Override
    public void setErrorMessage(Integer clientId, Integer jobId, String errorMessage) {
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("clientId", clientId);
        param.addValue("jobId", jobId);
        param.addValue("errorMessage", errorMessage);
        // jobId is unboxed here, so it must not be null. A jobId of 0 means every job of the
        // client: statuses 1, 2 and 4 become 3, while 0 and every other status keep their value,
        // and all of the client's jobs get the message.
        if (jobId == 0){
            parameterJdbcTemplate.update("UPDATE AutoUpdaterJobs SET STATUS = CASE WHEN STATUS = 0 THEN 0 WHEN STATUS IN (1,2,4) THEN 3 ELSE  STATUS END, ERRORMESSAGE= :errorMessage WHERE CLIENTID = :clientId", param);
        } else {
            // For one job only the message changes, and the status is kept.
            parameterJdbcTemplate.update("UPDATE AutoUpdaterJobs SET ERRORMESSAGE= :errorMessage WHERE ID= :jobId", param);
        }
	}

	@Override
	public void setDurationOfJob(Integer jobId, Long duration) {
		MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("jobId", jobId);
		param.addValue("duration", duration);
        // Stores the given duration as is; the unit comes from the caller.
        parameterJdbcTemplate.update("UPDATE AutoUpdaterJobs SET LASTDURATION= :duration WHERE ID = :jobId", param);
	}
	
    @Override
    public List<ImportResultEntity> getImportHistoryOfSource(Integer sourceId)
    {
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("sourceId", sourceId);
        try 
        { 
            // TOP 1 with ORDER BY CREATEDATETIME DESC makes the list hold at most one element, the
            // source's newest import. Each getObject check keeps a SQL NULL as a Java null instead
            // of 0. PARAMS is parsed with org.json, so text that is not a JSON object throws
            // JSONException.
            return parameterJdbcTemplate.query(
                "SELECT TOP 1 S.SOURCETYPE, S.PARAMS, IMPORTID, CREATEDATETIME, INCOMINGROWCOUNT, INSERTEDROWCOUNT, UPDATEDROWCOUNT, " +
                "DELETEDROWCOUNT, INVALIDROWCOUNT, EXISTINGROWCOUNT, [FILENAME] " +
                "FROM ImportHistory H " +
                "INNER JOIN AutoUpdaterSources S ON H.AUTOUPDATESOURCEID = S.ID " +
                "WHERE H.AUTOUPDATESOURCEID = :sourceId " +
                "ORDER BY H.CREATEDATETIME DESC", param, (resultSet, i) -> ImportResultEntity.builder()
                    .importId(resultSet.getObject("IMPORTID") == null ? null : resultSet.getInt("IMPORTID"))
                    .createDateTime(resultSet.getObject("CREATEDATETIME") == null ? null : resultSet.getString("CREATEDATETIME"))
                    .incomingRowCount(resultSet.getObject("INCOMINGROWCOUNT") == null ? null : resultSet.getInt("INCOMINGROWCOUNT"))
                    .insertedRowCount(resultSet.getObject("INSERTEDROWCOUNT") == null ? null : resultSet.getInt("INSERTEDROWCOUNT"))
                    .updatedRowCount(resultSet.getObject("UPDATEDROWCOUNT") == null ? null : resultSet.getInt("UPDATEDROWCOUNT"))
                    .deletedRowCount(resultSet.getObject("DELETEDROWCOUNT") == null ? null : resultSet.getInt("DELETEDROWCOUNT"))
                    .invalidRowCount(resultSet.getObject("INVALIDROWCOUNT") == null ? null : resultSet.getInt("INVALIDROWCOUNT"))
                    .existingRowCount(resultSet.getObject("EXISTINGROWCOUNT") == null ? null : resultSet.getInt("EXISTINGROWCOUNT"))
                    .sourceType(resultSet.getObject("SOURCETYPE") == null ? null : resultSet.getInt("SOURCETYPE"))
                    .fileName(resultSet.getObject("FILENAME") == null ? null : resultSet.getString("FILENAME"))
                    .sourceParams(Objects.isNull(resultSet.getString("PARAMS")) ? null : new JSONObject(resultSet.getString("PARAMS")))
                    .build());
        }
        catch (EmptyResultDataAccessException e)
        {
            return new ArrayList<>();
        }
    }

    @Override
    public String getNewWebIp(){
        // A missing NewWebIP property throws EmptyResultDataAccessException from queryForObject.
        return parameterJdbcTemplate.queryForObject("SELECT PVALUE FROM Properties WHERE PKEY = 'NewWebIP'", new MapSqlParameterSource(), String.class);
    }

    @Override
    public void alterVersion(String key, String value, String server){
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("key", key);
        params.addValue("value", value);
        params.addValue("serviceServer", server);
        // server is used as a LIKE pattern, so any % or _ in it acts as a wildcard. When a key
        // matches, the first match returned by TOP 1 (no ORDER BY) is renamed to key and given
        // value. Otherwise a new row is inserted with fixed description, group, type and order
        // values.
        String query =  "IF EXISTS(SELECT * FROM Properties WHERE PKEY LIKE :serviceServer) " +
	                    "BEGIN UPDATE Properties SET PVALUE=:value, PKEY = :key WHERE PKEY = (SELECT TOP 1 PKEY FROM Properties WHERE PKEY LIKE :serviceServer) END " +
                        "ELSE " +
                        "BEGIN INSERT INTO Properties(PKEY, PVALUE, PDESCRIPTION, PGROUPNAME, PTYPE, ORDERNO) VALUES (:key, :value, 'AutoUpdater version', 'Version', 0, 20) END";
        parameterJdbcTemplate.update(query, params);
    }

    @Override
    public Integer getJobNotificationType(Integer jobId){
        // queryForObject throws EmptyResultDataAccessException when no job has this ID. A NULL
        // NOTIFICATIONTYPE comes back as null.
        return parameterJdbcTemplate.queryForObject("SELECT NOTIFICATIONTYPE FROM AutoUpdaterJobs WHERE ID = :jobId", new MapSqlParameterSource("jobId", jobId), Integer.class);
    }
}
