/*
 * Fills a dashboard series with one stored value per period and then evaluates the alarms attached
 * to it. run re-reads the series definition and wipes the stored DashboardValues when the period
 * or SQL changed. It then loops, each pass asking the database whether the newest RUNTIME lags
 * behind now minus one period, running the series SQL for the next slot and inserting the result.
 * Once the series is caught up after at least one insert, run calls checkAlerts and records the
 * pass in EngineRunTime. checkAlerts uses open AlertLogs rows as shared state: with none open it
 * looks for an anomaly and calls sendAlert, which opens a row, and with one open it looks for
 * recovery and calls clearAlert, which closes it.
 */
package com.evberex.communicationsuite.repositories.schedulers;

import com.evberex.communicationsuite.models.Channel;
import com.evberex.communicationsuite.models.entities.Alarm.Alarms;
import com.evberex.communicationsuite.models.entities.schedulars.DashBoardEntity;
import com.evberex.communicationsuite.notifications.INotification;
import com.evberex.communicationsuite.repositories.interfaces.alarm.ICustomDashboardAlarmRepository;
import com.evberex.communicationsuite.repositories.interfaces.scheduler.IRunDashboardSeries;
import com.evberex.communicationsuite.repositories.interfaces.settings.IPropertiesRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.PropertyUtil;
import com.evberex.communicationsuite.utilities.interval.Interval;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Spring builds this repository through the Lombok all-args constructor, so each field below is
 * injected once and never reassigned in this class.
 */
@Repository
@AllArgsConstructor
public class RunDashboardSeries implements IRunDashboardSeries, LoggerSupport {

    /**
     * Runs the series SQL text that is built by string substitution, with no bind parameters;
     * every parameterized statement in this class goes through namedParameterJdbcTemplate instead.
     */
    private JdbcTemplate jdbcTemplate;
    private PropertyUtil propertyUtil;
    private INotification notificationSenderService;
    /**
     * Supplies DashboardEngineStartRange, the number of days back that a series with no stored
     * values starts from.
     */
    private IPropertiesRepository propertiesRepository;
    /**
     * Read only in sendAlert, for the list of active profiles.
     */
    private Environment environment;
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;
    /**
     * Returns the alarms attached to a series, which checkAlerts walks in order.
     */
    private ICustomDashboardAlarmRepository customDashboardAlarmRepository;

    @Override
    public void run(DashBoardEntity dashBoardEntity) {
        String query;
        String runnableSql;
        String runnableSqlForRatio;
        String lastRunTime;
        int value;
        // Declared outside the loop and reassigned only for ratio series, so a value series always
        // inserts 0.0 as VALUE2.
        double rate = 0.0;

        // Becomes true after the first insert. Alarms are checked and the run time is saved only
        // in that case, so a call that finds the series already current writes nothing.
        boolean willSeriesWork = false;
        LocalDateTime time;

        boolean isChanged = false;
        // Taken at the start of the whole call, so the saved duration covers the definition read,
        // every catch-up insert and the alarm check.
        long start = System.currentTimeMillis();

        query = "SELECT DashboardSeries.STATUS AS STATUS, PERIOD, SQLQUERY, SQLQUERYFORRATIO FROM DashboardSeries "
			+ "INNER JOIN AlarmDashboardItems ON AlarmDashboardItems.ID = DashboardSeries.DASHBOARDITEMID "
			+ "WHERE SERIESID = :seriesId";
        MapSqlParameterSource parameter = new MapSqlParameterSource();
        parameter.addValue("seriesId", dashBoardEntity.getGraphicId());
        getLogger().trace(getParameterString(parameter));
        // queryForObject throws when the series id matches no row or several rows; run then ends
        // with that exception before anything is written.
        DashBoardEntity entity = namedParameterJdbcTemplate.queryForObject(query, parameter, (rs, rowNum) -> {
            return DashBoardEntity.builder()
                .status(rs.getInt("STATUS"))
                .period(rs.getInt("PERIOD"))
                .sql(rs.getString("SQLQUERY"))
                .sqlForRatio(rs.getString("SQLQUERYFORRATIO"))
                .build();
        });
        // A STATUS of 0 disables the series: nothing is deleted, inserted or checked.
        if (entity.getStatus() == 0)
            return;
        // The period is synchronised first because the two SQL comparisons below substitute
        // @period with it. Reversing the order would store SQL that still carries the old period.
        if (!entity.getPeriod().equals(dashBoardEntity.getPeriod())) {
            isChanged = true;
            dashBoardEntity.setPeriod(entity.getPeriod());
        }
        // The stored SQL is compared after @period substitution because the in-memory copy holds
        // substituted text. For example, a stored DATEADD(MINUTE,-@period,...) with period 30
        // matches an in-memory DATEADD(MINUTE,-30,...).
        if (!entity
            .getSql()
            .replaceAll("@period", dashBoardEntity.getPeriod().toString())
            .equals(dashBoardEntity.getSql())) {
            isChanged = true;
            dashBoardEntity.setSql(entity.getSql().replace("@period", dashBoardEntity.getPeriod().toString()));
        }
        // Same comparison for the ratio query. The stored SQLQUERYFORRATIO must be non-null even
        // for value series, because it is dereferenced here unconditionally.
        if (!entity
            .getSqlForRatio()
            .replaceAll("@period", dashBoardEntity.getPeriod().toString())
            .equals(dashBoardEntity.getSqlForRatio())) {
            isChanged = true;
            dashBoardEntity.setSqlForRatio(
                entity.getSqlForRatio().replace("@period", dashBoardEntity.getPeriod().toString())
            );
        }

        // Any change invalidates every stored value, because those values were computed with the
        // old period or SQL. After the delete, the loop below rebuilds the series from the
        // configured start range.
        if (isChanged) {
            deleteDashboardItemSeriesData(dashBoardEntity.getGraphicId());
        }

        // The smaller of the two offsets, in seconds, is added to the newest RUNTIME before it is
        // compared with now minus one period, so a positive offset delays the moment the next slot
        // counts as due.
        Integer minOffset = Math.min(dashBoardEntity.getOffset(), dashBoardEntity.getOffset2());

        // Catch-up loop: each pass inserts exactly one value, for the slot one period after the
        // newest RUNTIME, and the loop ends only when the check query reports the series current.
        // Example with period 60 and offset 0 at 12:30: newest 10:00 is before 11:30, so 11:00 is
        // inserted; 11:00 is before 11:30, so 12:00 is inserted; 12:00 is not before 11:30, so the
        // loop stops.
        while (true) {
            // Yields 1 when the series has no values, or when its newest RUNTIME plus minOffset
            // seconds lies before now minus period minutes; otherwise it yields 0. NOLOCK lets the
            // check read without waiting on row locks.
            query = "SELECT " +
				"CASE WHEN (SELECT MAX(RUNTIME) AS LASTRUNTIME FROM DashboardValues WITH (NOLOCK) WHERE SERIESID = :seriesId) IS NULL " +
				"OR DATEADD(SECOND, :minOffset, (SELECT MAX(RUNTIME) AS LASTRUNTIME FROM DashboardValues WITH (NOLOCK) WHERE SERIESID = :seriesId)) " +
				"< DATEADD(MINUTE, :period, SYSDATETIME()) THEN 1 ELSE 0 END ";
            parameter = new MapSqlParameterSource();
            parameter.addValue("seriesId", dashBoardEntity.getGraphicId());
            parameter.addValue("minOffset", minOffset);
            // Negated because this DATEADD moves back from SYSDATETIME by one period.
            parameter.addValue("period", dashBoardEntity.getPeriod() * -1);

            // A result of 0 means the series is caught up.
            if (namedParameterJdbcTemplate.queryForObject(query, parameter, Integer.class).equals(0)) {
                if (willSeriesWork) {
                    // Alarms are evaluated once per call, against all rows just inserted, not once
                    // per slot.
                    checkAlerts(dashBoardEntity.getGraphicId(), dashBoardEntity.getIsValue(), dashBoardEntity.getPeriod());

                    DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
                    time = LocalDateTime.now();
                    String startTime = dtf.format(time).replaceAll(",", ".");

                    // Recorded with TYPE1 2, the series id as TYPE2, and a duration measured from
                    // the start of run.
                    saveEngineRunTime(2, dashBoardEntity.getGraphicId(), startTime,
                        System.currentTimeMillis() - start);
                }
                break;
            }
            willSeriesWork = true;
            query = "SELECT MAX(RUNTIME) FROM DashboardValues WHERE SERIESID = :seriesId ";
            parameter = new MapSqlParameterSource();
            parameter.addValue("seriesId", dashBoardEntity.getGraphicId());
            // Read back from the database on every pass, so the slot inserted by the previous pass
            // becomes the base for the next.
            lastRunTime = namedParameterJdbcTemplate.queryForObject(query, parameter, String.class);

            getLogger().debug("lastRunTime : " + lastRunTime);

            // First run, or first run after a delete: start from an aligned time
            // DashboardEngineStartRange days back. The property must parse as an integer, or run
            // fails here.
            if (lastRunTime == null) {
                lastRunTime =
                    createFirstLastRunTime(dashBoardEntity.getPeriod(),
                        Integer.parseInt(propertiesRepository.findByKey("DashboardEngineStartRange").getValue()));
            }
            // The next slot is computed by the database, so its date arithmetic and string form
            // match what RUNTIME stores. For period 30, a base of 08:00 yields 08:30.
            query = "SELECT DATEADD(MINUTE, :period, :lastRunTime)";
            parameter = new MapSqlParameterSource();
            parameter.addValue("period", dashBoardEntity.getPeriod());
            parameter.addValue("lastRunTime", lastRunTime);
            getLogger().trace("QUERY:: " + query);
            getLogger().trace(getParameterString(parameter));

            lastRunTime = namedParameterJdbcTemplate.queryForObject(query, parameter, String.class);
            getLogger().debug("lastRunTime : " + lastRunTime);
            // @LastRunTime is replaced by the slot as a quoted literal, so the series SQL selects
            // data relative to the slot being filled. A null slot becomes '0'.
            runnableSql =
                dashBoardEntity.getSql().replace(
                    "@LastRunTime",
                    "'" + (lastRunTime == null ? "0" : lastRunTime) + "'");

            runnableSqlForRatio =
                dashBoardEntity
                    .getSqlForRatio()
                    .replace(
                        "@LastRunTime",
                        "'" + (lastRunTime == null ? "0" : lastRunTime) + "'");

            // Any failure of the series query, such as no row or a non-numeric result, stores 0
            // for the slot instead of stopping the loop. A NULL result also lands here through
            // unboxing into the int.
            try {
                value = jdbcTemplate.queryForObject(runnableSql, Integer.class);
            } catch (Exception e) {
                value = 0;
            }

            getLogger().debug("if this series gives a ratio, then run the second query as well");

            // Only ratio series (isValue false) run the second query. Its integer result is
            // widened to double and stored as VALUE2, the denominator that checkAlerts divides by.
            if (!dashBoardEntity.getIsValue()) {
                try {
                    getLogger().trace("QUERY:: " + runnableSqlForRatio);
                    rate = jdbcTemplate.queryForObject(runnableSqlForRatio, Integer.class);
                    getLogger().debug("queryForObject rate : " + rate);
                } catch (Exception e) {
                    rate = 0.0;
                    getLogger().debug("Exception");
                }
            }

            getLogger().debug("insert new value");
            // ALERTID is always 0 and TIMESTAMP is the insert time. checkAlerts picks the latest
            // rows by this TIMESTAMP, not by RUNTIME.
            query =
                "INSERT INTO DashboardValues (SERIESID, RUNTIME, VALUE, VALUE2, ALERTID, TIMESTAMP) "
                    + "VALUES(:seriesId, :lastRunTime, :value, :rate, 0, SYSDATETIME()) ";
            parameter = new MapSqlParameterSource();
            parameter.addValue("seriesId", dashBoardEntity.getGraphicId());
            parameter.addValue("lastRunTime", lastRunTime);
            parameter.addValue("value", value);
            parameter.addValue("rate", rate);
            getLogger().trace("QUERY:: " + query);
            getLogger().trace(getParameterString(parameter));

            // After this insert, MAX(RUNTIME) is the new slot, which the next check query compares
            // against.
            namedParameterJdbcTemplate.update(query, parameter);
        }
    }

    /**
     * Returns a base time day days before now, rounded down to a period boundary within the day,
     * in yyyy-MM-dd HH:mm:ss form. Periods other than the eight listed keep the current minute.
     * run adds one period to this base, so the first stored slot lands on a boundary.
     */
    public String createFirstLastRunTime(int period, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -day);
        // Worked from 14:37, which is 877 minutes into the day: 1440 goes back 877+1 minutes to
        // 23:59 the previous day, 720 and 240 go to 12:00, 480 to 08:00, 60 to 14:00, 30 and 10 to
        // 14:30, and 5 to 14:35.
        switch (period) {
            case 1440:
                // The extra minute makes the base 23:59, so adding one day in run gives a first
                // slot at 23:59 rather than at midnight.
                calendar.add(Calendar.MINUTE,
                    -((calendar.get(Calendar.MINUTE) + calendar.get(Calendar.HOUR_OF_DAY) * 60) % 1440) - 1);
                break;
            case 720:
                calendar.add(Calendar.MINUTE,
                    -((calendar.get(Calendar.MINUTE) + calendar.get(Calendar.HOUR_OF_DAY) * 60) % 720));
                break;
            case 480:
                calendar.add(Calendar.MINUTE,
                    -((calendar.get(Calendar.MINUTE) + calendar.get(Calendar.HOUR_OF_DAY) * 60) % 480));
                break;
            case 240:
                calendar.add(Calendar.MINUTE,
                    -((calendar.get(Calendar.MINUTE) + calendar.get(Calendar.HOUR_OF_DAY) * 60) % 240));
                break;
            case 60:
                calendar.add(Calendar.MINUTE, -(calendar.get(Calendar.MINUTE) % 60));
                break;
            case 30:
                calendar.add(Calendar.MINUTE, -(calendar.get(Calendar.MINUTE) % 30));
                break;
            case 10:
                calendar.add(Calendar.MINUTE, -(calendar.get(Calendar.MINUTE) % 10));
                break;
            case 5:
                calendar.add(Calendar.MINUTE, -(calendar.get(Calendar.MINUTE) % 5));
                break;
        }
        // Seconds are zeroed; milliseconds are left, but the format drops them.
        calendar.set(Calendar.SECOND, 0);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return simpleDateFormat.format(calendar.getTime());
    }

    /**
     * Evaluates each alarm of the series after run has filled it. isValue chooses between
     * comparing the summed VALUE with the limit and comparing the ratio of summed VALUE to summed
     * VALUE2, and period sizes the time windows. Any exception, including a limit that is not an
     * integer, ends the checking of all remaining alarms and is only printed.
     */
    public void checkAlerts(int seriesId, boolean isValue, int period) {
        try {
            List<Alarms> alarms = customDashboardAlarmRepository.getSeriesAlarm(Integer.valueOf(seriesId).longValue());
            for (Alarms tempAlarm : alarms) {
                String sql;

                // limitValue is a direction character followed by an integer, so >10 gives a limit
                // of 10.0. A first character other than '>' is treated as a lower bound.
                double limit = Integer.parseInt(tempAlarm.getLimitValue().substring(1));
                Integer alertLogCount;
                int anomalyCount = 0;
                int resetCount = 0;

                // Alarms outside their control days or time window are skipped entirely: they are
                // neither raised nor cleared.
                if (!checkIfAlarmControlNecessary(tempAlarm))
                    continue;
                sql =
                    "SELECT COUNT(*) FROM AlertLogs "
                        + "WHERE ALERTDEFINITIONID = :alertDefinitionId "
                        + "AND RESETTIME IS NULL";
                MapSqlParameterSource parameters = new MapSqlParameterSource();
                parameters.addValue("alertDefinitionId", tempAlarm.getId());
                getLogger().trace("QUERY:: " + sql);
                getLogger().trace(getParameterString(parameters));
                // The number of open (not yet reset) log rows decides the mode. Zero means the
                // alarm is quiet and is checked for an anomaly; anything else means it is raised
                // and is checked for recovery.
                alertLogCount = namedParameterJdbcTemplate.queryForObject(sql, parameters, Integer.class);
                parameters = new MapSqlParameterSource();

                // 11,12,13 will have a fixed inspection time period sql statement
                if (tempAlarm.getAlarmInspectionTime() >= 11 && tempAlarm.getAlarmInspectionTime() <= 13) {
                    // get the latest values, as many as rowParam
                    sql =
                        "SELECT * FROM DashboardValues WHERE SERIESID = :seriesId ORDER BY TIMESTAMP DESC OFFSET 0 ROWS "
                            + "FETCH NEXT :rowParam ROWS ONLY";
                } else {
                    // Other inspection types sum every value whose RUNTIME falls in a window. The
                    // fragment appended after RUNTIME comes from
                    // getDateTimeStringForAlarmInspection; for example, type 2 gives RUNTIME >
                    // DATEADD(DAY, -1, SYSDATETIME()).
                    sql =
                        "SELECT SUM(VALUE) AS valueSum, SUM(VALUE2) AS valueSum2 FROM DashboardValues "
                            + "WHERE SERIESID = :seriesId AND RUNTIME "
                            + getDateTimeStringForAlarmInspection(tempAlarm.getAlarmInspectionTime(), period);
                }
                parameters.addValue("seriesId", seriesId);

                // Reset mode, taken when the open count is non-zero or null.
                if (!Objects.nonNull(alertLogCount) || !alertLogCount.equals(0)) {
                    // For an upper-bound alarm, recovery means the value has dropped back to or
                    // below the limit.
                    if (tempAlarm.getLimitValue().charAt(0) == '>') {
                        if (tempAlarm.getAlarmInspectionTime() >= 11 && tempAlarm.getAlarmInspectionTime() <= 13) {
                            // rowParam fetches resetPeriod times n rows, where n is the inspection
                            // type minus 10, but only the newest n rows are summed below.
                            parameters.addValue("rowParam",
                                tempAlarm.getResetPeriod() * (tempAlarm.getAlarmInspectionTime() % 10));
                            List<DashBoardEntity> entityList = getValues(sql, parameters);
                            int i = 0;
                            double value = 0;
                            double value2 = 0;
                            // Sums the first n rows, newest first. The break after the n-th row
                            // ends the loop at the same point as the loop bound would. For type 12
                            // with newest VALUE 5 and 7, value becomes 12.
                            for (int k = 0; k < tempAlarm.getAlarmInspectionTime() % 10; k++) {
                                value += entityList.get(i).getValue();
                                value2 += entityList.get(i).getValue2();

                                if ((k + 1) >= tempAlarm.getAlarmInspectionTime() % 10) {
                                    break;
                                }
                                i++;
                            }
                            // A row-window alarm that has not recovered skips to the next alarm. A
                            // ratio with a zero denominator never counts as recovered.
                            if (isValue) {
                                if (value <= limit) {
                                    resetCount += 1;
                                } else {
                                    continue;
                                }
                            } else {
                                if (value2 != 0 && value / value2 <= limit) {
                                    resetCount += 1;
                                } else {
                                    continue;
                                }
                            }
                        } else {
                            // Window sums come back as integers. For ratio series, the division
                            // uses those sums as doubles.
                            DashBoardEntity entity = getValueSums(sql, parameters);
                            if (isValue) {
                                if (Objects.nonNull(entity) && entity.getValueSum() <= limit) {
                                    resetCount += 1;
                                }
                            } else {
                                if (Objects.nonNull(entity) && Double.parseDouble(entity.getValueSum().toString()) /
                                    Double.parseDouble(entity.getValueSum2().toString()) < limit) {
                                    resetCount += 1;
                                }
                            }
                        }
                    } else {
                        // Lower-bound alarm: recovery means the value has risen back to the limit.
                        // The exact boundary (strict or not) differs between the row and sum
                        // checks below.
                        if (tempAlarm.getAlarmInspectionTime() >= 11 && tempAlarm.getAlarmInspectionTime() <= 13) {
                            parameters.addValue("rowParam",
                                tempAlarm.getResetPeriod() * (tempAlarm.getAlarmInspectionTime() % 10));
                            List<DashBoardEntity> entityList = getValues(sql, parameters);
                            int i = 0;
                            double value2 = 0;
                            double value = 0;
                            for (int k = 0; k < tempAlarm.getAlarmInspectionTime() % 10; k++) {
                                value += entityList.get(i).getValue();
                                value2 += entityList.get(i).getValue2();
                                if ((k + 1) >= tempAlarm.getAlarmInspectionTime() % 10) {
                                    break;
                                }
                                i++;
                            }
                            if (isValue) {
                                if (value >= limit) {
                                    resetCount += 1;
                                } else {
                                    continue;
                                }
                            } else {
                                if (value2 != 0 && value / value2 > limit) {
                                    resetCount += 1;
                                } else {
                                    continue;
                                }
                            }
                        } else {
                            DashBoardEntity entity = getValueSums(sql, parameters);
                            if (isValue) {
                                if (Objects.nonNull(entity) && entity.getValueSum() > limit) {
                                    resetCount += 1;
                                }
                            } else {
                                if (Objects.nonNull(entity) && Double.parseDouble(entity.getValueSum().toString()) /
                                    Double.parseDouble(entity.getValueSum2().toString()) >= limit) {
                                    resetCount += 1;
                                }
                            }
                        }
                    }
                    // resetCount starts at 0 for each alarm and rises by at most one, so the clear
                    // runs only when getResetPeriod() equals 0 or 1. Otherwise the check moves on
                    // to the next alarm of the series.
                    if (resetCount == tempAlarm.getResetPeriod()) {
                        clearAlert(tempAlarm.getId());
                    } else {
                        continue;
                    }
                } else {
                    // Quiet mode: an upper-bound alarm fires when the value exceeds the limit.
                    if (tempAlarm.getLimitValue().charAt(0) == '>') {
                        if (tempAlarm.getAlarmInspectionTime() >= 11 && tempAlarm.getAlarmInspectionTime() <= 13) {
                            // Same row window as in reset mode, but scaled by waitPeriod.
                            parameters.addValue("rowParam",
                                tempAlarm.getWaitPeriod() * (tempAlarm.getAlarmInspectionTime() % 10));
                            List<DashBoardEntity> entityList = getValues(sql, parameters);
                            int i = 0;
                            double value = 0;
                            double value2 = 0;
                            for (int k = 0; k < tempAlarm.getAlarmInspectionTime() % 10; k++) {
                                value += entityList.get(i).getValue();
                                value2 += entityList.get(i).getValue2();

                                if ((k + 1) >= tempAlarm.getAlarmInspectionTime() % 10) {
                                    break;
                                }
                                i++;
                            }
                            // Not over the limit, so skip to the next alarm.
                            if (isValue) {
                                if (value > limit) {
                                    anomalyCount += 1;
                                } else {
                                    continue;
                                }
                            } else {
                                if (value2 != 0 && value / value2 > limit) {
                                    anomalyCount += 1;
                                } else {
                                    continue;
                                }
                            }
                        } else {
                            DashBoardEntity entity = getValueSums(sql, parameters);
                            if (isValue) {
                                if (Objects.nonNull(entity) && entity.getValueSum() > limit) {
                                    anomalyCount += 1;
                                }
                            } else {
                                if (Objects.nonNull(entity) && Double.parseDouble(entity.getValueSum().toString()) /
                                    Double.parseDouble(entity.getValueSum2().toString()) > limit) {
                                    anomalyCount += 1;
                                }
                            }
                        }
                    } else {
                        // A lower-bound alarm fires when the value falls below the limit.
                        if (tempAlarm.getAlarmInspectionTime() >= 11 && tempAlarm.getAlarmInspectionTime() <= 13) {
                            parameters.addValue("rowParam",
                                tempAlarm.getWaitPeriod() * (tempAlarm.getAlarmInspectionTime() % 10));
                            List<DashBoardEntity> entityList = getValues(sql, parameters);
                            int i = 0;
                            double value2 = 0;
                            double value = 0;
                            for (int k = 0; k < tempAlarm.getAlarmInspectionTime() % 10; k++) {
                                value += entityList.get(i).getValue();
                                value2 += entityList.get(i).getValue2();
                                if ((k + 1) >= tempAlarm.getAlarmInspectionTime() % 10) {
                                    break;
                                }
                                i++;
                            }
                            if (isValue) {
                                if (value < limit) {
                                    anomalyCount += 1;
                                } else {
                                    continue;
                                }
                            } else {
                                if (value2 != 0 && value / value2 < limit) {
                                    anomalyCount += 1;
                                } else {
                                    continue;
                                }
                            }
                        } else {
                            DashBoardEntity entity = getValueSums(sql, parameters);
                            if (isValue) {
                                if (Objects.nonNull(entity) && entity.getValueSum() < limit) {
                                    anomalyCount += 1;
                                }
                            } else {
                                if (Objects.nonNull(entity) && Double.parseDouble(entity.getValueSum().toString()) /
                                    Double.parseDouble(entity.getValueSum2().toString()) < limit) {
                                    anomalyCount += 1;
                                }
                            }
                        }
                    }

                    // anomalyCount is 0 or 1 for each alarm, so an alert is sent only when
                    // waitPeriod is at most one; a waitPeriod of 0 also sends from the sum branch
                    // without any anomaly. The return stops checking the remaining alarms of this
                    // series for this run.
                    if (anomalyCount >= tempAlarm.getWaitPeriod()) {
                        sendAlert(seriesId, tempAlarm.getId());
                        return;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when today is one of the definition's CONTROLDAYS and the current time
     * lies inside its control window. Any query error returns false, so the alarm is skipped.
     */
    public boolean checkIfAlarmControlNecessary(Alarms alarms) {
        try {
            // The day expression gives Monday 1 through Sunday 7 whatever @@DATEFIRST is: with
            // DATEFIRST 7, a Monday has dw 2, and (2+7+5)%7+1 = 1. CONTROLDAYS is matched with
            // LIKE, so a value containing that digit anywhere passes.
            String query = "SELECT COUNT(*) FROM AlertDefinitions WHERE ID = :alertId AND CONTROLDAYS LIKE" +
				" '%' + CAST(((DATEPART(dw, SYSDATETIME()) + @@DATEFIRST + 6 - 1) % 7 + 1) AS varchar) + '%' ";
            MapSqlParameterSource parameter = new MapSqlParameterSource();
            parameter.addValue("alertId", Integer.valueOf(alarms.getId().toString()));
            getLogger().trace("QUERY:: " + query);
            getLogger().trace(getParameterString(parameter));
            if (namedParameterJdbcTemplate.queryForObject(query, parameter, Integer.class).equals(0)) {
                return false;
            } else {
                // When the start is later than the end, the window wraps midnight and is active
                // when now is after both or before both; 22:00 to 06:00 is active at 23:00 and at
                // 05:00. Otherwise now must lie strictly between start and end, so the boundary
                // instants themselves fall outside.
                query =
                    "DECLARE @now TIME = CAST(SYSDATETIME() AS TIME) " +
						"SELECT CASE " +
						"WHEN CAST(CONTROLSTARTTIME AS TIME) > CAST(CONTROLENDTIME AS TIME) THEN " +
						"CASE WHEN (@now > CAST(CONTROLSTARTTIME AS TIME) AND @now > CAST(CONTROLENDTIME AS TIME)) " +
						"OR (@now < CAST(CONTROLSTARTTIME AS TIME) AND @now < CAST(CONTROLENDTIME AS TIME)) " +
						"THEN 1 ELSE 0 END " +
						"ELSE CASE " +
						"WHEN @now > CAST(CONTROLSTARTTIME AS TIME) AND @now < CAST(CONTROLENDTIME AS TIME) " +
						"THEN 1 ELSE 0 END " +
						"END AS RESULT " +
						"FROM AlertDefinitions " +
						"WHERE ID = :alertId ";
                getLogger().trace("QUERY:: " + query);
                getLogger().trace(getParameterString(parameter));
                if (namedParameterJdbcTemplate.queryForObject(query, parameter, Integer.class).equals(0)) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            getLogger().info(e.getMessage());
            return false;
        }
    }

    /**
     * Builds the comparison that follows RUNTIME in the window-sum query. Types 11 to 13 reach
     * back one to three periods in minutes. An unlisted type yields an empty string.
     */
    public String getDateTimeStringForAlarmInspection(int type, int period) {
        String dateTimeString = new String();
        switch (type) {
            case 1:
                dateTimeString = " > cast(SYSDATETIME() as date) ";
                break;
            case 2:
                dateTimeString = " > DATEADD(DAY, -1, SYSDATETIME())";
                break;
            case 3:
                // Types 3 and 5 embed a start date taken from Interval as a quoted literal,
                // instead of computing it in SQL.
                dateTimeString = " > '" +
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Interval(3).getStartDate().getTime()) + "'";
                break;
            case 4:
                dateTimeString = " > DATEADD(WEEK, -1, SYSDATETIME())";
                break;
            case 5:
                dateTimeString = " > '" +
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Interval(5).getStartDate().getTime()) + "'";
                break;
            case 6:
                dateTimeString = " > DATEADD(MONTH, -1, SYSDATETIME())";
                break;
            case 11:
                // For period 30, type 12 yields > DATEADD(MINUTE, -60, SYSDATETIME()).
                dateTimeString = " > DATEADD(MINUTE, -" + period + ", SYSDATETIME())";
                break;
            case 12:
                dateTimeString = " > DATEADD(MINUTE, -" + 2 * period + ", SYSDATETIME())";
                break;
            case 13:
                dateTimeString = " > DATEADD(MINUTE, -" + 3 * period + ", SYSDATETIME())";
                break;
        }
        return dateTimeString;
    }

    /**
     * Notifies the receivers of an alert definition, then opens an AlertLogs row with RESETTIME
     * null, which puts checkAlerts into reset mode for this definition on later runs. Any failure
     * before the insert (an unknown id, a null BODY or SUBJECT, or an error in the notifier) is
     * caught, so no row is opened and a later run can try again.
     */
    public void sendAlert(int serieId, long alertDefinitionId) {
        String query;
        String email;
        HashMap<String, Object> parameters = new HashMap<String, Object>();
        ArrayList<String> channelList = new ArrayList<String>();
        try {
            query = "SELECT TOP 1 * FROM AlertDefinitions WHERE ID = :alertDefinitionId";
            MapSqlParameterSource mapParam = new MapSqlParameterSource();
            mapParam.addValue("alertDefinitionId", alertDefinitionId);
            List<Map<String, Object>> rows = namedParameterJdbcTemplate.queryForList(query, mapParam);
            // EMAIL is used only when RECEIVERS is null.
            email = (rows.get(0).get("EMAIL") != null ? rows.get(0).get("EMAIL").toString() : null);
            Object receiverInfo = rows.get(0).get("RECEIVERS");
            String content = rows.get(0).get("BODY").toString();
            String subject = rows.get(0).get("SUBJECT").toString();

            if (Objects.nonNull(receiverInfo)) {
                List<Channel> channelInfo = new ArrayList<Channel>();
                // RECEIVERS is a JSON array of single-key objects: the key names the channel and
                // its value is the target. Only the first key of each object is read.
                JSONArray receiversList = new JSONArray(receiverInfo.toString());
                receiversList.forEach(k -> {
                    JSONObject temp = new JSONObject(k.toString());
                    String key = temp.keys().next();
                    channelInfo.add(
                        Channel.builder().channelId(key).notificationToInfo(temp.get(key).toString()).build());
                });
                // Grouped by channel so that only the first target of each channel is used below.
                Map<Object, List<Channel>> receiversListGrouped =
                    channelInfo.stream().collect(Collectors.groupingBy(w -> w.getChannelId()));

                String[] activeProfiles = environment.getActiveProfiles();

                // The first active profile picks the properties file.
                String propertiesFile = activeProfiles.length > 0 && activeProfiles[0].equalsIgnoreCase("test")
                    ? "/src/test/resources/application-test.properties"
                    : "/application.properties";
                // Resolved against the working directory of the process.
                Path path = Paths.get(System.getProperty("user.dir"), propertiesFile);
                parameters.put("environment", path.toString());

                // Each recognised channel adds its name to channelList and its own keys to the
                // shared parameter map. Unrecognised keys are ignored; when none is recognised,
                // the notifier is still called with an empty list.
                if (receiversListGrouped.containsKey("mail")) {
                    String mailInfo = receiversListGrouped.get("mail").get(0).getNotificationToInfo();
                    channelList.add("mail");
                    parameters.put("mail", mailInfo);
                    parameters.put("mailCC", "");
                    parameters.put("mailBCC", "");
                    parameters.put("header", subject);
                    parameters.put("content", content);
                }
                if (receiversListGrouped.containsKey("slack")) {
                    String slackMessageTo = receiversListGrouped.get("slack").get(0).getNotificationToInfo();
                    channelList.add("slack");
                    parameters.put("slackMessageInfo", "dashboardAlert");
                    parameters.put("messageHeader", subject);
                    parameters.put("messageBody", content);
                    parameters.put("alertMessageTo", slackMessageTo);
                }
                // The receiver key infobib is passed on as the channel name infoBipSMS.
                if (receiversListGrouped.containsKey("infobib")) {
                    String smsInfo = receiversListGrouped.get("infobib").get(0).getNotificationToInfo();
                    channelList.add("infoBipSMS");
                    parameters.put("sms", smsInfo);
                    parameters.put("smsBody", content);
                }
                notificationSenderService.sendNotification(channelList, parameters);
            } else if (Objects.nonNull(email)) {
                channelList.add("mail");
                parameters.put("mail", email);
                parameters.put("mailCC", "");
                parameters.put("mailBCC", "");
                parameters.put("header", subject);
                parameters.put("content", content);
                notificationSenderService.sendNotification(channelList, parameters);
            }

            // Opening this row is what prevents repeated alerts: while it stays open, checkAlerts
            // only looks for recovery.
            query =
                "INSERT INTO AlertLogs (ALERTDEFINITIONID, SETTIME, RESETTIME) VALUES(:alertDefinitionId, SYSDATETIME(), null)";
            mapParam = new MapSqlParameterSource();
            mapParam.addValue("alertDefinitionId", alertDefinitionId);
            getLogger().trace("QUERY:: " + query);
            getLogger().trace(getParameterString(mapParam));
            namedParameterJdbcTemplate.update(query, mapParam);

            getLogger().info(
                "[" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "] An alert has been created for series with id "
                    + serieId + ".");
        } catch (Exception e) {
            e.printStackTrace();
            getLogger().info(e.getMessage());
        }
    }

    /**
     * Sets RESETTIME on the open log rows of the definition; rows already reset keep their time.
     */
    public void clearAlert(long alertDefinitionId) {
        try {
            String query =
                "UPDATE AlertLogs SET RESETTIME = SYSDATETIME() " +
					"WHERE ALERTDEFINITIONID = :alertDefinitionId AND RESETTIME IS NULL ";
            MapSqlParameterSource parameter = new MapSqlParameterSource();
            parameter.addValue("alertDefinitionId", alertDefinitionId);
            getLogger().trace("QUERY:: " + query);
            getLogger().trace(getParameterString(parameter));
            // Closing every open row brings the open count in checkAlerts back to zero, so the
            // definition returns to anomaly checks. With no open rows, the update changes nothing.
            // Errors are logged and swallowed.
            namedParameterJdbcTemplate.update(query, parameter);

            getLogger().info(
                "[" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "] An alert has been cleared with id: "
                    + alertDefinitionId);
        } catch (Exception e) {
            getLogger().info(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Saves the start time and execution duration of an engine run.
     *
     * @param type1             type1
     * @param type2             type2
     * @param startTime         startTime
     * @param executionDuration executionDuration
     */
    public void saveEngineRunTime(int type1, int type2, String startTime, long executionDuration) {
        String serverName = propertyUtil.getSelectedLengthChar(propertyUtil.getServerName(), 5);
        String query =
            "INSERT INTO EngineRunTime(TYPE1, TYPE2, DATETIME, EXECUTIONDURATION,SERVER) " +
				" VALUES(:type1, :type2,  CAST(:startTime AS datetime), :executionDuration, :serverName)";
        MapSqlParameterSource parameter = new MapSqlParameterSource();
        parameter.addValue("type1", type1);
        parameter.addValue("type2", type2);
        parameter.addValue("startTime", startTime);
        parameter.addValue("executionDuration", executionDuration);
        parameter.addValue("serverName", serverName);
        getLogger().trace("QUERY:: " + query);
        getLogger().trace(getParameterString(parameter));
        namedParameterJdbcTemplate.update(query, parameter);
    }

    /**
     * Removes the values of the series whose SERIESID equals the given id.
     */
    public void deleteDashboardItemSeriesData(int graphicId) {
        String query =
            "DELETE FROM DashboardValues WHERE SERIESID = :graphicId";
        MapSqlParameterSource parameter = new MapSqlParameterSource();
        parameter.addValue("graphicId", graphicId);
        getLogger().trace("QUERY:: " + query);
        getLogger().trace(getParameterString(parameter));
        // Once the rows are gone, MAX(RUNTIME) is NULL, so run restarts the series from
        // createFirstLastRunTime.
        namedParameterJdbcTemplate.update(query, parameter);
    }

    /**
     * Maps each row to VALUE and VALUE2 as doubles, in query order; in checkAlerts that order is
     * newest TIMESTAMP first.
     */
    private List<DashBoardEntity> getValues(String query, MapSqlParameterSource parameter) {
        getLogger().trace("QUERY:: " + query);
        getLogger().trace(getParameterString(parameter));
        return namedParameterJdbcTemplate.query(query, parameter, (resultSet, rowNum) -> {
            return DashBoardEntity.builder().value(resultSet.getDouble("VALUE")).value2(resultSet.getDouble("VALUE2"))
                .build();
        });
    }

    /**
     * The aggregate query always returns one row. SUM over no rows is NULL, which getInt reads as
     * 0, so a ratio over an empty window is 0/0.0, which is NaN and fails every comparison.
     */
    private DashBoardEntity getValueSums(String query, MapSqlParameterSource parameter) {
        getLogger().trace("QUERY:: " + query);
        getLogger().trace(getParameterString(parameter));
        return namedParameterJdbcTemplate.queryForObject(query, parameter, (resultSet, rowNum) -> {
            return DashBoardEntity.builder().valueSum(resultSet.getInt("valueSum"))
                .valueSum2(resultSet.getInt("valueSum2")).build();
        });
    }
}
