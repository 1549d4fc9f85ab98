/*
 * Runs one pass of the dashboard engine. It clears the scheduled flag on every series, loads the
 * active dashboard items, and then loads the active series that belong to those items. It writes
 * each series' period into its SQL text and hands the series to the injected series runner. Each
 * series row gets its item's period and value type from the item list, looked up through
 * getModelById.
 */
package com.evberex.communicationsuite.repositories.dashboards;

import com.evberex.communicationsuite.models.entities.schedulars.DashBoardEntity;
import com.evberex.communicationsuite.repositories.interfaces.scheduler.IDashBoardEngineRepository;
import com.evberex.communicationsuite.repositories.interfaces.scheduler.IRunDashboardSeries;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Each run re-evaluates every active series of an active item, then marks active series as scheduled once all of
 * them have run.
 */
@Repository
public class DashBoardEngineRepository implements IDashBoardEngineRepository, LoggerSupport {
    private JdbcTemplate jdbcTemplate;
    private IRunDashboardSeries dashboardSeries;

    @Override
    public void runEngine() {
        // Without this reset, series marked 1 by an earlier run would fail the ISSCHEDULED = 0
        // filter below and would never run again.
        String query = "UPDATE DashboardSeries SET ISSCHEDULED = 0";
        jdbcTemplate.update(query);

        // Items are loaded before the series so that each series row can copy its item's period
        // and value type while it is being mapped.
        query = "SELECT ID, PERIOD, VALUETYPE FROM AlarmDashboardItems WHERE STATUS = 1";
        List<DashBoardEntity> alarmEntities = jdbcTemplate.query(query, (resultSet, rowNum) -> DashBoardEntity.builder()
                .id(resultSet.getInt("ID"))
                .period(resultSet.getInt("PERIOD"))
                .valueType(resultSet.getInt("VALUETYPE"))
                .build());

        query = "SELECT * FROM DashboardSeries WHERE STATUS = 1 AND ISSCHEDULED = 0 AND DASHBOARDITEMID IN (SELECT ID FROM AlarmDashboardItems WHERE STATUS = 1)";
        // For each row the item is found by DASHBOARDITEMID in the list loaded above. isValue is
        // true only when that item's VALUETYPE is 1, so VALUETYPE 2 gives false.
        List<DashBoardEntity> dashBoardEntities = jdbcTemplate.query(query, (resultSet, rowNum) -> DashBoardEntity.builder()
                .serieName(resultSet.getString("NAME"))
                .sql(resultSet.getString("SQLQUERY"))
                .sqlForRatio(resultSet.getString("SQLQUERYFORRATIO"))
                .itemId(resultSet.getInt("DASHBOARDITEMID"))
                .graphicId(resultSet.getInt("SERIESID"))
                .offset(resultSet.getInt("OFFSET"))
                .offset2(resultSet.getInt("OFFSET2"))
                .isValue(Integer.parseInt(getModelById(alarmEntities, resultSet.getInt("DASHBOARDITEMID")).getValueType().toString()) == 1)
                .period(Integer.parseInt(getModelById(alarmEntities, resultSet.getInt("DASHBOARDITEMID")).getPeriod().toString()))
                .build());

        for(DashBoardEntity dashBoardEntity : dashBoardEntities) {
            // Every "@period" token is replaced by the item's period. With period 30, "... -
            // @period" becomes "... - 30".
            String sqlForEntity = dashBoardEntity.getSql().replace("@period", dashBoardEntity.getPeriod().toString());
            String sqlForRatio = dashBoardEntity.getSqlForRatio().replace("@period", dashBoardEntity.getPeriod().toString());

            // The substituted text is written back onto the entity because the runner reads the
            // SQL from the entity it receives.
            dashBoardEntity.setSql(sqlForEntity);
            dashBoardEntity.setSqlForRatio(sqlForRatio);
            dashboardSeries.run(dashBoardEntity);
        }

        jdbcTemplate.update("UPDATE DashboardSeries SET ISSCHEDULED = 1 WHERE STATUS = 1");
    }

    /**
     * Scans the list in order and returns the first entity whose id matches, or null when none
     * matches.
     */
    public DashBoardEntity getModelById(List<DashBoardEntity> entities, int id) {
        for (DashBoardEntity entity : entities) {
            if (entity.getId() == id) {
                return entity;
            }
        }
        return null;
    }

    public DashBoardEngineRepository(final JdbcTemplate jdbcTemplate, final IRunDashboardSeries dashboardSeries) {
        this.jdbcTemplate = jdbcTemplate;
        this.dashboardSeries = dashboardSeries;
    }
}
