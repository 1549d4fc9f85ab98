/*
 * Exercises the dashboard layer against the test database. Helper methods insert items, series,
 * values and alarm definitions through the shared jdbcTemplate and read back the newest id with
 * MAX, so each test builds its own rows before it calls a controller, service, repository or the
 * engine. Two tests subclass DashboardItemRepository anonymously so that fixed value rows and
 * x-axis labels go through DashboardItemService, which shows how values line up with categories.
 * The rest check that a reset or delete keeps earlier alarm reset times, that the engine and the
 * clearing step touch only the intended series, and that unreadable filters or item forms are
 * dropped or refused.
 */
package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.controllers.dashboard.DashboardItemController;
import com.evberex.communicationsuite.controllers.dashboard.DashboardSeriesController;
import com.evberex.communicationsuite.models.dashboards.CustomDashboard;
import com.evberex.communicationsuite.models.dashboards.DashboardItem;
import com.evberex.communicationsuite.models.dashboards.DashboardItemsResponse;
import com.evberex.communicationsuite.models.dashboards.DashboardSeries;
import com.evberex.communicationsuite.models.dashboards.Values;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.dashboards.DashboardItemRepository;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.ICustomDashboardRepository;
import com.evberex.communicationsuite.repositories.interfaces.scheduler.IDashBoardEngineRepository;
import com.evberex.communicationsuite.repositories.schedulers.RunDashboardSeries;
import com.evberex.communicationsuite.services.dashboards.DashboardItemService;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.test.util.AopTestUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import java.util.ArrayList;
import org.springframework.util.LinkedMultiValueMap;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Dashboards. The items of the dashboard, each with its series' values sliced by the item's
 * period, and each series' alarm count and open alarm level. The values query (DATEPART with a bare
 * unit, the VALUE column) runs on SQL Server only: its rows are handed to the item builder here, and
 * the items, series and alarms are read from the stand-in.
 */
class DashboardJobTest extends JobTestSupport {

    /**
     * The profile each test user signs in under; grant receives the same id, so the permission
     * lands on the signed-in user's profile.
     */
    private static final int PROFILE_ID = 909;

    @Autowired
    private IPermissionsRepository permissionsRepository;

    /**
     * Needed only to build the anonymous DashboardItemRepository subclasses, whose constructor
     * takes both templates.
     */
    @Autowired
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    @Autowired
    private DashboardSeriesController dashboardSeriesController;

    @Autowired
    private IDashBoardEngineRepository dashBoardEngineRepository;

    @Autowired
    private ICustomDashboardRepository customDashboardRepository;

    /**
     * Called directly so that a test can run the clearing step alone, without a full engine run.
     */
    @Autowired
    private RunDashboardSeries runDashboardSeries;

    @Test
    void listsItemsWithTheirSeriesValuesAndAlarms() {
        signIn("dashboarder", PROFILE_ID);
        // Gives the signed-in profile the dashboard.items permission before the controller is
        // built.
        grant(PROFILE_ID, "dashboard.items", 6, 6);
        // The orders 1 and 2 fix the listing order checked later: calls comes first, then empty,
        // which has no series and must return an empty list.
        long calls = insertItem("Calls", 1);
        long empty = insertItem("Empty", 2);
        long answered = insertSeries(calls, "Answered");
        long missed = insertSeries(calls, "Missed");
        // The newest value, ten minutes old, keeps the ten-minute item from reloading.
        LocalDateTime now = LocalDateTime.now().withNano(500_000_000);
        insertValue(answered, now.minusMinutes(10));
        insertValue(missed, now.minusMinutes(10));
        // Two active definitions on answered, at levels 4 and 2. Only the level-4 one gets an
        // AlertLogs row, set now and never reset. So answered expects count 2 and level 4, the
        // level of the open alarm, while missed, with no definitions, expects count 0 and a null
        // level.
        long warning = insertAlarm(answered, 4);
        insertAlarm(answered, 2);
        jdbcTemplate.update("INSERT INTO AlertLogs (ALERTDEFINITIONID, SETTIME) VALUES (?, ?)", warning, Timestamp.valueOf(now));
        // Three rows per series in the order they should plot. row sets ratio to value / 10, so 4
        // gives 0.4.
        List<Values> rows = Arrays.asList(row(answered, 4), row(answered, 6), row(answered, 8), row(missed, 1), row(missed, 2), row(missed, 3));
        // Only the values and x-axis queries are overridden; items, series and alarms are still
        // read through the inherited jdbc methods.
        DashboardItemRepository repository = new DashboardItemRepository(jdbcTemplate, namedParameterJdbcTemplate) {
            @Override
            public List<Values> getDashboardValues(String seriesIdList, int dateType, int period, String lastRunTime, String startDate) {
                return rows;
            }

            @Override
            public List<String> getDashboardXAxis(Long id, int dateType, int period, String lastRunTime, String startDate) {
                // Full timestamps go in, but the categories are expected as the time part alone,
                // so "2026-12-14 23:30" becomes "23:30".
                return Arrays.asList("2026-12-14 23:30", "2026-12-14 23:50", "2026-12-15 00:00");
            }
        };
        // The controller and service are built by hand around this repository, not taken from the
        // context.
        DashboardItemController controller = new DashboardItemController(new DashboardItemService(permissionsRepository, repository));

        DashboardItemsResponse response = controller.index(1).getBody();

        assertTrue(response.getEditMode());
        List<DashboardItem> items = response.getItems();
        assertEquals(Arrays.asList(calls, empty), Arrays.asList(items.get(0).getItemId(), items.get(1).getItemId()));
        DashboardItem item = items.get(0);
        assertFalse(item.getLoading());
        assertEquals(Arrays.asList("23:30", "23:50", "00:00"), item.getCategories());
        List<DashboardSeries> series = item.getSeries();
        // Three rows against three categories, so each series keeps its values in row order with
        // no padding.
        assertEquals(Arrays.asList(4.0, 6.0, 8.0), series.get(0).getData());
        assertEquals(Arrays.asList(1.0, 2.0, 3.0), series.get(1).getData());
        assertEquals(2, series.get(0).getAlarmCount());
        assertEquals(4, series.get(0).getAlarmLevel());
        assertEquals(0, series.get(1).getAlarmCount());
        assertNull(series.get(1).getAlarmLevel());
        assertTrue(items.get(1).getSeries().isEmpty());
    }

    @Test
    void resettingOrDeletingASeriesKeepsTheEarlierResetTimes() {
        signIn("seriesresetter", PROFILE_ID);
        long item = insertItem("Calls", 1);
        long reset = insertSeries(item, "Answered");
        long deleted = insertSeries(item, "Missed");
        insertValue(reset, LocalDateTime.of(2026, 12, 14, 10, 0));
        insertValue(reset, LocalDateTime.of(2026, 12, 14, 10, 10));
        long resetAlarm = insertAlarm(reset, 2);
        long deletedAlarm = insertAlarm(deleted, 2);
        for (long alarm : new long[] {resetAlarm, deletedAlarm}) {
            jdbcTemplate.update("INSERT INTO AlertLogs (ALERTDEFINITIONID, SETTIME, RESETTIME) VALUES (?, '2026-12-01 10:00:00', '2026-12-01 11:00:00')", alarm);
            jdbcTemplate.update("INSERT INTO AlertLogs (ALERTDEFINITIONID, SETTIME) VALUES (?, '2026-12-14 10:00:00')", alarm);
        }
        // Unwraps the Spring proxy, so the controller methods are called on the target object
        // itself.
        DashboardSeriesController controller = AopTestUtils.getTargetObject(dashboardSeriesController);

        Map<String, Boolean> resetResult = controller.resetSeriesData(reset).getBody();
        // The return value is ignored; only the effect on that series' AlertLogs rows is checked.
        controller.delete(deleted);

        assertEquals(Map.of("result", true), resetResult);
        // A reset removes every stored value of the series, here both ten-minute rows.
        assertEquals(0, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM DashboardValues WHERE SERIESID = ?", Integer.class, reset));
        for (long alarm : new long[] {resetAlarm, deletedAlarm}) {
            assertEquals(Timestamp.valueOf("2026-12-01 11:00:00"), jdbcTemplate.queryForObject(
                    "SELECT RESETTIME FROM AlertLogs WHERE ALERTDEFINITIONID = ? AND SETTIME = '2026-12-01 10:00:00'", Timestamp.class, alarm));
            // Neither alarm may keep a log with a null RESETTIME, so the open log must have been
            // closed as well.
            assertEquals(0, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM AlertLogs WHERE ALERTDEFINITIONID = ? AND RESETTIME IS NULL", Integer.class, alarm));
        }
    }

    @Test
    void theEngineSkipsTheSeriesOfAnInactiveItem() {
        // Inserted by hand because insertItem always writes STATUS 1; this item has STATUS 0.
        jdbcTemplate.update("INSERT INTO AlarmDashboardItems (GRAPHICTYPE, PERIOD, TITLE, GRAPHICORDER, VALUETYPE, STATUS) VALUES ('LINE', 10, 'Removed', 1, 1, 0)");
        long item = jdbcTemplate.queryForObject("SELECT MAX(ID) FROM AlarmDashboardItems", Long.class);
        long series = insertSeries(item, "Answered");

        dashBoardEngineRepository.runEngine();

        // The series still reads ISSCHEDULED 1 after the run, which the test takes as the sign
        // that the engine passed over it.
        assertEquals(1, jdbcTemplate.queryForObject("SELECT ISSCHEDULED FROM DashboardSeries WHERE SERIESID = ?", Integer.class, series));
    }

    @Test
    void aSeriesWhosePeriodOrSqlChangedClearsOnlyItsOwnValues() {
        long item = insertItem("Calls", 1);
        long series = insertSeries(item, "Answered");
        // Another series whose item id happens to equal this series' id.
        long other = insertSeries(series, "Missed");
        insertValue(series, LocalDateTime.of(2026, 12, 14, 10, 0));
        insertValue(other, LocalDateTime.of(2026, 12, 14, 10, 0));

        // The clearing step of the engine run, called as run() calls it on a changed series; the
        // backfill after it (DATEADD on bound parameters) runs on SQL Server only.
        runDashboardSeries.deleteDashboardItemSeriesData((int) series);

        assertEquals(0, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM DashboardValues WHERE SERIESID = ?", Integer.class, series));
        assertEquals(1, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM DashboardValues WHERE SERIESID = ?", Integer.class, other));
    }

    @Test
    void aCustomDashboardOpensWithoutTheItemWhoseFiltersAreNotJson() {
        User user = signIn("customdasher", PROFILE_ID);
        // The dashboard belongs to the signed-in user and has GLOBAL 0.
        jdbcTemplate.update("INSERT INTO CustomDashboard (TITLE, STATUS, ADDUSERID, GLOBAL) VALUES ('Calls', 1, ?, 0)", user.getUserId());
        int dash = jdbcTemplate.queryForObject("SELECT MAX(ID) FROM CustomDashboard", Integer.class);
        jdbcTemplate.update("INSERT INTO CustomDashboardItem (CUSTOMDASHBOARDID, TITLE, FILTERS) VALUES (?, 'Filtered', '{\"direction\":1}')", dash);
        // This filter value is not valid JSON, while the one above is. getDash must still return
        // the dashboard, with only the readable item.
        jdbcTemplate.update("INSERT INTO CustomDashboardItem (CUSTOMDASHBOARDID, TITLE, FILTERS) VALUES (?, 'Broken', '{direction')", dash);

        CustomDashboard dashboard = customDashboardRepository.getDash(dash);

        assertEquals(List.of("Filtered"), dashboard.getItems().stream().map(i -> i.getTitle()).toList());
    }

    /**
     * Writes an active line item with PERIOD 10, the ten-minute period the first test relies on.
     * The new id is read back as MAX(ID), so this row must be the newest one.
     */
    private long insertItem(String title, int order) {
        jdbcTemplate.update("INSERT INTO AlarmDashboardItems (GRAPHICTYPE, PERIOD, TITLE, GRAPHICORDER, VALUETYPE, STATUS) VALUES ('LINE', 10, ?, ?, 1, 1)", title, order);
        return jdbcTemplate.queryForObject("SELECT MAX(ID) FROM AlarmDashboardItems", Long.class);
    }

    private long insertSeries(long itemId, String name) {
        // Each series is active and has a fixed query text. Its id is read back by MAX, like the
        // items.
        jdbcTemplate.update("INSERT INTO DashboardSeries (DASHBOARDITEMID, NAME, SQLQUERYSUMMARY, STATUS) VALUES (?, ?, 'SELECT 1', 1)", itemId, name);
        return jdbcTemplate.queryForObject("SELECT MAX(SERIESID) FROM DashboardSeries", Long.class);
    }

    private void insertValue(long seriesId, LocalDateTime runTime) {
        // Only SERIESID and RUNTIME are set; for these tests a value row matters only by series
        // and time.
        jdbcTemplate.update("INSERT INTO DashboardValues (SERIESID, RUNTIME) VALUES (?, ?)", seriesId, Timestamp.valueOf(runTime));
    }

    private static Values row(long seriesId, double value) {
        // Every row has the same runTime, so its place in a series depends only on its order in
        // the list.
        return Values.builder().seriesId(seriesId).value(value).ratio(value / 10).runTime("2026-12-14 23:30").build();
    }

    private long insertAlarm(long seriesId, int level) {
        // Links an active alert definition to the series through DASHBOARDSERIESID and returns the
        // new definition id.
        jdbcTemplate.update("INSERT INTO AlertDefinitions (DASHBOARDSERIESID, ALERTLEVEL, STATUS) VALUES (?, ?, 1)", seriesId, level);
        return jdbcTemplate.queryForObject("SELECT MAX(ID) FROM AlertDefinitions", Long.class);
    }

    @Test
    void aSeriesWithFewerValuesThanCategoriesIsPaddedInFront() {
        signIn("paddeddasher", PROFILE_ID);
        grant(PROFILE_ID, "dashboard.items", 6, 6);
        long calls = insertItem("Calls", 1);
        long answered = insertSeries(calls, "Answered");
        // The newest value is ten minutes old, the same as in the listing test.
        insertValue(answered, LocalDateTime.now().withNano(500_000_000).minusMinutes(10));
        DashboardItemRepository repository = new DashboardItemRepository(jdbcTemplate, namedParameterJdbcTemplate) {
            @Override
            public List<Values> getDashboardValues(String seriesIdList, int dateType, int period, String lastRunTime, String startDate) {
                // Two values against three categories.
                return Arrays.asList(row(answered, 6), row(answered, 8));
            }

            @Override
            public List<String> getDashboardXAxis(Long id, int dateType, int period, String lastRunTime, String startDate) {
                return Arrays.asList("2026-12-14 23:30", "2026-12-14 23:50", "2026-12-15 00:00");
            }
        };

        // getItem is called on the service directly for this one item, and the first item of the
        // response is taken.
        DashboardItem item = new DashboardItemService(permissionsRepository, repository).getItem(1, (int) calls, null).getItems().get(0);

        // The shorter series is padded with null in front, so its last value lines up with the
        // last category "00:00": [null, 6.0, 8.0].
        assertEquals(Arrays.asList(null, 6.0, 8.0), item.getSeries().get(0).getData());
    }

    @Test
    void anItemFormThatCannotBeReadOrAQueryHidingAForbiddenWordBehindALineBreakIsRefused() {
        signIn("formdasher", PROFILE_ID);
        DashboardItemRepository repository = new DashboardItemRepository(jdbcTemplate, namedParameterJdbcTemplate) {
            @Override
            public ArrayList<Object> rewriteSQLQuery(String sql, int previousOffset) {
                return null;
            }
        };
        DashboardItemService service = new DashboardItemService(permissionsRepository, repository);
        LinkedMultiValueMap<String, String> items = new LinkedMultiValueMap<>();
        // itemId holds the text "first" rather than a number, and saveItemList is expected to
        // refuse the form with IllegalArgumentException.
        items.add("items[]", "{\"itemId\":\"first\",\"title\":\"Calls\"}");
        LinkedMultiValueMap<String, String> queries = new LinkedMultiValueMap<>();
        // The second statement follows a line break rather than a space, and validateSQLQuery must
        // still reject it with BadRequestException.
        queries.add("sql_query[]", "SELECT COUNT(*) FROM Outgoingcalls\nDELETE FROM Outgoingcalls");

        assertThrows(IllegalArgumentException.class, () -> service.saveItemList(items));
        assertThrows(BadRequestException.class, () -> service.validateSQLQuery(queries));
    }
}
