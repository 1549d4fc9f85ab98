/*
 * Reads and edits batch-update jobs through NamedParameterJdbcTemplate. These are one-off runs in
 * BatchUpdates (those with a null UPDATEID), periodic jobs in UpdateJobs whose runs are
 * BatchUpdates rows pointing back through UPDATEID, and the users to notify about them. Each read
 * maps rows into BatchUpdatesEntity or UserEntity through their builders. Each write or filter
 * value is bound as a named parameter, not spliced into the SQL. A missing single job comes back
 * as null instead of an exception.
 */
package com.evberex.communicationsuite.repositories.settings;

import com.evberex.communicationsuite.models.entities.settings.BatchUpdatesEntity;
import com.evberex.communicationsuite.models.entities.users.UserEntity;
import com.evberex.communicationsuite.repositories.interfaces.settings.IBatchUpdatesRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@AllArgsConstructor
@Repository
public class BatchUpdatesRepository implements IBatchUpdatesRepository, LoggerSupport {

    /**
     * Set once by the Lombok-generated constructor and shared by every method; the class keeps no
     * other state.
     */
    private NamedParameterJdbcTemplate jdbcTemplate;

    /**
     * Returns at most the 100 newest one-off runs. ROWCOUNTS is blanked while DURATION is NULL,
     * and ResultSet getInt and getLong turn SQL NULL into 0, so an unfinished run shows a duration
     * and row count of 0. The user name is the FIRSTNAME of the run's USERID.
     */
    @Override
    public List<BatchUpdatesEntity> getSingleUseJobs() {
        try {
            return jdbcTemplate.query(
                    "SELECT TOP 100 ID," +
                            "USERID," +
                            "REQUESTSOURCE," +
                            "REQUESTDATETIME," +
                            "DURATION," +
                            "CASE WHEN DURATION IS NOT NULL THEN ROWCOUNTS END AS ROWCOUNTS," +
                            "COMPLETEDATETIME," +
                            "(SELECT FIRSTNAME FROM USERS WHERE Users.USERID=B.USERID) AS USERNAME " +
                            "FROM BatchUpdates B " +
                            "WHERE UPDATEID IS NULL ORDER BY REQUESTDATETIME DESC",
                    new MapSqlParameterSource(),
                    (resultSet, i) ->
                            BatchUpdatesEntity.builder()
                                    .id(resultSet.getInt("ID"))
                                    .userId(resultSet.getInt("USERID"))
                                    .creteDate(resultSet.getString("REQUESTDATETIME"))
                                    .jobName(resultSet.getString("REQUESTSOURCE"))
                                    .duration(resultSet.getLong("DURATION"))
                                    .lastRun(resultSet.getString("COMPLETEDATETIME"))
                                    .userName(resultSet.getString("USERNAME"))
                                    .rowCount(resultSet.getInt("ROWCOUNTS"))
                                    .build()
            );
        } catch (EmptyResultDataAccessException emptyResultDataAccessException) {
            return new ArrayList<>();
        }
    }

    /**
     * Lists every job in [ORDER] order, bracketed because ORDER is a reserved word. Duration, last
     * run time and row count each come from a separate subquery that picks the newest BatchUpdates
     * row for the job by REQUESTDATETIME. A job that never ran gets 0 for both numbers and a null
     * lastRun.
     */
    @Override
    public List<BatchUpdatesEntity> getPeriodicJobs() {
        try {
            return jdbcTemplate.query(
                    "SELECT ID," +
                            " STATUS," +
                            " JOBNAME," +
                            " USERID," +
                            " CREATEDATETIME," +
                            " DESCRIPTION," +
                            " FREQUENCY," +
                            " RUNTYPE," +
                            " T1," +
                            " T2," +
                            " (SELECT TOP 1 DURATION FROM BatchUpdates WHERE BatchUpdates.UPDATEID=U.ID ORDER BY REQUESTDATETIME DESC) AS DURATION," +
                            " (SELECT TOP 1 REQUESTDATETIME FROM BatchUpdates WHERE BatchUpdates.UPDATEID=U.ID ORDER BY REQUESTDATETIME DESC) AS REQUESTDATETIME," +
                            " (SELECT FIRSTNAME FROM USERS WHERE USERID=U.USERID) AS USERNAME," +
                            " (SELECT TOP 1 ROWCOUNTS FROM BatchUpdates WHERE BatchUpdates.UPDATEID = U.ID ORDER BY REQUESTDATETIME DESC) AS ROWCOUNTS " +
                            "FROM UpdateJobs U " +
                            "ORDER BY [ORDER] ASC",
                    new MapSqlParameterSource(),
                    (resultSet, i) ->
                            BatchUpdatesEntity.builder()
                                    .id(resultSet.getInt("ID"))
                                    .status(resultSet.getShort("STATUS"))
                                    .jobName(resultSet.getString("JOBNAME"))
                                    .userId(resultSet.getInt("USERID"))
                                    .creteDate(resultSet.getString("CREATEDATETIME"))
                                    .description(resultSet.getString("DESCRIPTION"))
                                    .frequency(resultSet.getInt("FREQUENCY"))
                                    .runType(resultSet.getShort("RUNTYPE"))
                                    .t1(resultSet.getString("T1"))
                                    .t2(resultSet.getString("T2"))
                                    .duration(resultSet.getLong("DURATION"))
                                    .lastRun(resultSet.getString("REQUESTDATETIME"))
                                    .userName(resultSet.getString("USERNAME"))
                                    .rowCount(resultSet.getInt("ROWCOUNTS"))
                                    .build()
            );
        } catch (EmptyResultDataAccessException emptyResultDataAccessException) {
            return new ArrayList<>();
        }
    }

    /**
     * Loads one job with its stored query text and its run history as two comma-joined strings.
     * The :id parameter is bound once and used by all three WHERE clauses.
     */
    @Override
    public BatchUpdatesEntity getJobDetail(Integer id) {
        try {
            MapSqlParameterSource params = new MapSqlParameterSource();
            params.addValue("id", id);

            // FOR XML PATH('') joins one ',value' piece per run, newest first, and the
            // substring(1) below drops the leading comma: counts 12 and 7 give ',12,7' and then
            // '12,7'. ROWCOUNTS covers every run, while DATES keeps only the ten newest, each as a
            // style 121 timestamp, then '#', then the duration; CONCAT leaves the duration empty
            // when DURATION is NULL. With no runs both subqueries yield NULL, and the mapper keeps
            // it null.
            String sql =
                    "SELECT ID," +
                            " JOBNAME," +
                            " [DESCRIPTION]," +
                            " T1," +
                            " T2," +
                            " RUNTYPE," +
                            " FREQUENCY," +
                            " QUERYSTRING," +
                            " (SELECT CONCAT(',', ROWCOUNTS) FROM BatchUpdates WHERE UPDATEID= :id ORDER BY REQUESTDATETIME desc FOR XML PATH('')) AS ROWCOUNTS," +
                            " (SELECT TOP 10 CONCAT(',',CONVERT(VARCHAR, REQUESTDATETIME,  121),'#',DURATION) FROM BatchUpdates WHERE UPDATEID= :id ORDER BY REQUESTDATETIME desc FOR XML PATH('')) AS DATES " +
                            "FROM UPDATEJOBS " +
                            "WHERE ID= :id";


            // Logs the SQL with its placeholder, not the bound id.
            getLogger().debug("QUERY:: " + sql);
            return jdbcTemplate
                    .queryForObject(
                            sql,
                            params,
                            (resultSet, i) ->
                                    BatchUpdatesEntity.builder()
                                            .id(resultSet.getInt("ID"))
                                            .jobName(resultSet.getString("JOBNAME"))
                                            .description(resultSet.getString("DESCRIPTION"))
                                            .t1(resultSet.getString("T1"))
                                            .t2(resultSet.getString("T2"))
                                            .runType(resultSet.getShort("RUNTYPE"))
                                            .frequency(resultSet.getInt("FREQUENCY"))
                                            .query(resultSet.getString("QUERYSTRING"))
                                            .rowCountString(Objects.isNull(resultSet.getString("ROWCOUNTS")) ? null : resultSet.getString("ROWCOUNTS").substring(1))
                                            .datesAsJoinedStr(Objects.isNull(resultSet.getString("DATES")) ? null : resultSet.getString("DATES").substring(1))
                                            .build()
                    );
        } catch (EmptyResultDataAccessException emptyResultDataAccessException) {
            // queryForObject throws this when no UpdateJobs row has the id, so a missing job is
            // reported as null.
            return null;
        }
    }

    /**
     * Writes only the fields that are non-null on the entity, so callers can send partial edits.
     * An empty string is non-null and is written.
     */
    @Override
    public void editBatch(Integer id, BatchUpdatesEntity batchUpdatesEntity) {
        StringBuilder query = new StringBuilder();
        MapSqlParameterSource params = new MapSqlParameterSource();
        query.append("UPDATE UpdateJobs SET ");

        // Each clause ends in a comma, and its value is added under the same name as its
        // placeholder.
        if(Objects.nonNull(batchUpdatesEntity.getJobName())){
            query.append(" JOBNAME= :jobName,");
            params.addValue("jobName", batchUpdatesEntity.getJobName());
        }

        if(Objects.nonNull(batchUpdatesEntity.getDescription())){
            query.append(" DESCRIPTION= :description,");
            params.addValue("description", batchUpdatesEntity.getDescription());
        }

        if(Objects.nonNull(batchUpdatesEntity.getT1())){
            query.append(" T1= :t1,");
            params.addValue("t1", batchUpdatesEntity.getT1());
        }
        if(Objects.nonNull(batchUpdatesEntity.getT2())){
            query.append(" T2= :t2,");
            params.addValue("t2", batchUpdatesEntity.getT2());
        }

        if(Objects.nonNull(batchUpdatesEntity.getRunType())){
            query.append(" RUNTYPE= :runType,");
            params.addValue("runType", batchUpdatesEntity.getRunType());
        }

        if(Objects.nonNull(batchUpdatesEntity.getFrequency())){
            query.append(" FREQUENCY= :frequency,");
            params.addValue("frequency", batchUpdatesEntity.getFrequency());
        }

        if(Objects.nonNull(batchUpdatesEntity.getStatus())){
            query.append(" STATUS= :status,");
            params.addValue("status", batchUpdatesEntity.getStatus());
        }

        // If no field was appended, the text still equals the prefix and no UPDATE runs. Otherwise
        // the last comma is cut: with jobName and status set, the query becomes 'UPDATE UpdateJobs
        // SET  JOBNAME= :jobName, STATUS= :status WHERE ID= :id'.
        if(!query.toString().equals("UPDATE UpdateJobs SET ")){
            query.setLength(query.length() - 1);
            query.append(" WHERE ID= :id");
            params.addValue("id", id);
            jdbcTemplate.update(query.toString(), params);
        }
    }

    /**
     * Counts the jobs with this name other than the one being edited, so keeping a job's own name
     * is not a clash. COUNT(*) always yields one row, which queryForObject requires.
     */
    @Override
    public boolean doesJobNameExists(Integer id, String name) {
        MapSqlParameterSource params = new MapSqlParameterSource();

        params.addValue("jobName", name);
        params.addValue("id", id);
        return
                jdbcTemplate
                        .queryForObject("SELECT COUNT(*) FROM UpdateJobs WHERE JOBNAME= :jobName AND ID != :id", params, Integer.class)
                        > 0;

    }

    /**
     * Finds the users to notify. These are users whose profile holds a right with READF = 6 on
     * page 'settings.batch-updates' and who have a non-blank email, with one user per email
     * address.
     */
    @Override
    public List<UserEntity> getRecipientList(Integer userId) {
        // DENSE_RANK per EMAIL, ordered by USERID, keeps the lowest USERID for each address, and
        // the caller is removed only after that choice. Example: users 4 and 9 share an address;
        // for caller 4, user 4 is rank 1 and excluded, and user 9 is rank 2, so nobody at that
        // address is returned.
        String sql =
                "SELECT USERID,LOCALE " +
                        "FROM ( " +
                        "SELECT LOCALE,USERID,EMAIL, DENSE_RANK() OVER (PARTITION BY EMAIL ORDER BY USERID ) AS SS " +
                        "FROM Users " +
                        "WHERE PROFILEID IN (SELECT PROFILEID FROM Profileright WHERE RIGHTID IN(SELECT RIGHTID FROM Rights WHERE URLID IN (SELECT URLID FROM Pages WHERE PAGEID='settings.batch-updates') AND READF=6)) AND EMAIL IS NOT NULL AND LTRIM(RTRIM(EMAIL)) NOT LIKE '' " +
                        ")A " +
                        "WHERE SS = 1 AND USERID != :id";
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("id", userId);
        try {
            return jdbcTemplate
                    .query(
                            sql,
                            params,
                            (resultSet, i) ->
                                    UserEntity.builder()
                                            .userId(resultSet.getInt("USERID"))
                                            .locale(resultSet.getString("LOCALE"))
                                            .build()
                    );
        } catch (Exception exp) {
            // Any failure, including a database error, yields null rather than an empty list, so
            // callers must check for null.
            return null;
        }
    }

}
