/*
 * Decides whether the callback engine should run, reads which aggregations are switched on in the
 * Properties table, and runs them. A caller checks isItNecessaryToRunAggregations, then passes the
 * rows from fetchActiveAggWorks to runNecessaryAggregations, which runs the enabled stored
 * procedures and then the notification engine. All database access goes through the shared
 * JdbcTemplate, and PropertyUtil supplies the server name sent to each procedure.
 */
package com.evberex.communicationsuite.repositories.schedulers;

import com.evberex.communicationsuite.models.settings.Properties;
import com.evberex.communicationsuite.repositories.interfaces.scheduler.ICallBackEngineRepository;
import com.evberex.communicationsuite.scheduleds.Notification;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.PropertyUtil;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.core.simple.SimpleJdbcCall;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;

@Repository
@AllArgsConstructor
public class CallBackEngineRepository implements ICallBackEngineRepository, LoggerSupport {
    /**
     * Set through the Lombok-generated constructor together with the two fields below, so Spring
     * supplies all three when it creates the repository.
     */
    private JdbcTemplate jdbcTemplate;
    private Notification notification;
    private PropertyUtil propertyUtil;

    /**
     * It will check if it is necessary to aggregate
     *
     * @return boolean
     */
    @Override
    public Boolean isItNecessaryToRunAggregations() {
        // Adds CBEngineRunInterval minutes to LastCBEStartDateTime and compares the sum with one
        // second past the database clock. With interval 10 and last start 12:00:00, at 12:05:00
        // the sum 12:10:00 is still ahead, giving 0 and so true; at 12:10:00 it gives 1 and so
        // false. If either property is missing, the NULL comparison falls to ELSE 1.
        String query = "SELECT CASE WHEN DATEADD(MINUTE, (SELECT CAST(PVALUE AS int) FROM Properties WHERE PKEY = 'CBEngineRunInterval'), (SELECT CAST((SELECT PVALUE FROM Properties WHERE PKEY= 'LastCBEStartDateTime') AS datetime))) >= DATEADD(SECOND,1,SYSDATETIME()) THEN 0 ELSE 1 END";
        getLogger().trace("QUERY:: " + query);
        Integer validation = jdbcTemplate.queryForObject(query, Integer.class);
        // The CASE always yields one row holding 0 or 1, so this unboxing never meets null.
        return validation == 0;
    }

    /**
     * It will fetch active aggregation work
     *
     * @return List<Properties>
     */
    @Override
    public List<Properties> fetchActiveAggWorks() {
        // The result holds at most one row per listed key, unless the table has repeated PKEYs.
        // These rows are what runNecessaryAggregations expects.
        String query = "select PKEY, PVALUE from Properties where PKEY in ('WillAggregateWorkForPerson', 'WillAggregateWorkForDepartment')";
        getLogger().trace("QUERY:: " + query);
        return jdbcTemplate.query(query, (rs, rowNum) -> Properties.builder()
                .key(rs.getString("PKEY"))
                .value(rs.getString("PVALUE"))
                .build());
    }

    /**
     * It will run necessary aggregations based on unitType i.e PERSON, DEPARTMENT
     * and then run the notification engine
     */
    @Override
    public void runNecessaryAggregations(List<Properties> unit) {
        DateTimeFormatter nowDate = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
        LocalDateTime now = LocalDateTime.now();

        try {
            long personStart = System.currentTimeMillis();
            // runAggregateProcedure catches its own failures, so the notification engine below
            // still runs when an aggregation procedure fails.
            this.runAggregateProcedure(unit);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(personStart);
            LocalDateTime previousEventTime = LocalDateTime.now();
            Long personEnd = System.currentTimeMillis();

            LocalDateTime currentEventTime = LocalDateTime.now();

            // This runs only after the aggregation procedures return. Exceptions from it are
            // logged and printed here, not rethrown.
            notification.notificationEngine();

            LocalDateTime notificationTime = LocalDateTime.now();
        } catch (Exception e) {
            getLogger().info(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * It will run aggregation procedure for CB-Engine
     */
    private void runAggregateProcedure(List<Properties> unitType) {
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
        try {
            Long start = System.currentTimeMillis();
            LocalDateTime nowStart = LocalDateTime.now();
            // The same value is sent as SRVNAME to both procedures.
            String serverName = propertyUtil.getSelectedLengthChar(propertyUtil.getServerName(), 5);
            if (!CollectionUtils.isEmpty(unitType)) {
                // Collectors.toMap throws on a repeated key or a null value. The catch below then
                // logs the error and neither procedure runs.
                Map<String, String> propertiesMap = unitType.stream().collect(Collectors.toMap(Properties::getKey, Properties::getValue));
                // Only the exact string "1" enables a run; "true", " 1" or a missing key skip it.
                if (propertiesMap.containsKey("WillAggregateWorkForPerson") && propertiesMap.get("WillAggregateWorkForPerson").equals("1")) {
                    SimpleJdbcCall jdbcCall = new SimpleJdbcCall(jdbcTemplate).withProcedureName("CDR_BAT_W4CB_SP");
                    SqlParameterSource in = new MapSqlParameterSource()
                            .addValue("BatchRun", 1)
                            .addValue("SRVNAME", serverName);
                    jdbcCall.execute(in);
                    getLogger().debug("Person Based CB Aggregate Work Executed in {} ms", System.currentTimeMillis() - start);
                }
                if (propertiesMap.containsKey("WillAggregateWorkForDepartment") && propertiesMap.get("WillAggregateWorkForDepartment").equals("1")) {
                    SimpleJdbcCall jdbcCall = new SimpleJdbcCall(jdbcTemplate).withProcedureName("CDR_BAT_W4CB_DEPARTMENT_SP");
                    SqlParameterSource in = new MapSqlParameterSource()
                            .addValue("BatchRun", 2)
                            .addValue("SRVNAME", serverName);
                    jdbcCall.execute(in);
                    // start is never reset, so when both procedures run this time includes the
                    // person procedure: 300 ms plus 200 ms is logged as 500.
                    getLogger().debug("Department Based CB Aggregate Work Executed in {} ms", System.currentTimeMillis() - start);
                }
            }

            LocalDateTime nowEnd = LocalDateTime.now();
            getLogger().debug("W4CB procedure execute end time " + dtf.format(nowEnd));
        } catch (Exception e) {
            e.printStackTrace();
            getLogger().info(e.getMessage());
        }
    }
}
