/*
 * Tests dashboard rules against the database behind the inherited jdbcTemplate: item access,
 * series query validation, rewriting of latest(...) filters, alarm limit validation, the engine's
 * alarm check and two SQL statement constants. Most tests seed rows with plain SQL, call a
 * controller, repository or engine method directly, then read the tables back to check the effect.
 * Controllers are unwrapped with AopTestUtils.getTargetObject, so calls go to the bean itself and
 * not through its proxy. The alarm tests share three helpers: insertAlarm writes a definition,
 * alarmChecker builds the engine, and openAlerts counts the logs still open.
 */
package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.controllers.dashboard.DashboardAlarmController;
import com.evberex.communicationsuite.controllers.dashboard.DashboardItemController;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.notifications.INotification;
import com.evberex.communicationsuite.persistence.statements.dashboards.DashboardItemsSqlStatements;
import com.evberex.communicationsuite.repositories.interfaces.alarm.ICustomDashboardAlarmRepository;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.IDashboardItemRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.IPropertiesRepository;
import com.evberex.communicationsuite.repositories.schedulers.RunDashboardSeries;
import com.evberex.communicationsuite.utilities.PropertyUtil;

import java.net.URLEncoder;
import java.sql.Timestamp;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.mockito.Mockito;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.util.LinkedMultiValueMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * Rules of the dashboards: who sees the items, which series queries are accepted, how a series'
 * "latest" window is written out, the alarm limit check, and how the engine raises and clears a
 * series' alarms.
 */
class DashboardRulesTest extends JobTestSupport {

    @Autowired
    private DashboardItemController dashboardItemController;

    @Autowired
    private DashboardAlarmController dashboardAlarmController;

    /**
     * Its rewriteSQLQuery is called directly, with no controller or signed-in user in front of it.
     */
    @Autowired
    private IDashboardItemRepository dashboardItemRepository;

    /**
     * These five beans and the inherited jdbcTemplate are the constructor arguments alarmChecker
     * passes to a fresh RunDashboardSeries.
     */
    @Autowired
    private PropertyUtil propertyUtil;

    @Autowired
    private IPropertiesRepository propertiesRepository;

    @Autowired
    private Environment environment;

    @Autowired
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    @Autowired
    private ICustomDashboardAlarmRepository customDashboardAlarmRepository;

    @Test
    void onlyAnAdministratorSeesTheItems() {
        signIn("companyviewer", 908);
        grant(908, "dashboard.items", 5, 5);

        // The user holds a "dashboard.items" grant, yet index still throws. The call goes to the
        // unwrapped controller, so the refusal comes from the controller's own code and not from
        // proxy advice.
        assertThrows(AuthorizedException.class, () -> AopTestUtils.<DashboardItemController>getTargetObject(dashboardItemController).index(1));
    }

    @Test
    void aSeriesQueryMustBeASelectWithoutCommands() {
        signIn("queryeditor", 1);
        DashboardItemController controller = AopTestUtils.getTargetObject(dashboardItemController);

        // The form key keeps its "[]" suffix. The first query is refused because it does not start
        // with SELECT; the second does start with SELECT but carries a second command after a
        // semicolon.
        Map<String, Object> notSelect = controller.validate(form("sql_query[]", "DELETE FROM Users")).getBody();
        Map<String, Object> dropping = controller.validate(form("sql_query[]", "SELECT * FROM Users WHERE 1=1 ;DROP TABLE Users")).getBody();

        assertEquals(false, notSelect.get("result"));
        assertEquals("The SQL query must start with a select statement.", notSelect.get("message"));
        assertEquals(false, dropping.get("result"));
        // The reported command includes its leading semicolon, so the check matches ";DROP" as
        // written, with no space between.
        assertEquals("The SQL query contains following forbidden command: ;DROP", dropping.get("message"));
    }

    @Test
    void latestBecomesTheWindowOfThePeriodShiftedByTheOffset() {
        // The number inside latest(...) is pulled out as a count of seconds. Here it is 60, and
        // the rewritten SQL is returned with it as a two-element list.
        String sql = "SELECT COUNT(*) FROM Outgoingcalls WHERE latest(STARTDATETIME - 60)";

        List<Object> alone = dashboardItemRepository.rewriteSQLQuery(sql, -1);
        List<Object> afterSeriesAtZero = dashboardItemRepository.rewriteSQLQuery(sql, 0);

        // With -1 the column becomes a window of @period minutes ending at @LastRunTime. The
        // comparison is exact, including the trailing space.
        assertEquals("SELECT COUNT(*) FROM Outgoingcalls WHERE STARTDATETIME between DATEADD(minute, -@period, @LastRunTime) AND @LastRunTime ", alone.get(0));
        assertEquals(60, alone.get(1));
        // With 0, both ends of the window move back by the extracted 60 seconds: @LastRunTime
        // becomes DATEADD(SECOND, -60, @LastRunTime). The doubled spaces are part of the expected
        // text.
        assertEquals("SELECT COUNT(*) FROM Outgoingcalls WHERE STARTDATETIME between DATEADD(minute, -@period,  DATEADD(SECOND, -60, @LastRunTime)) AND  DATEADD(SECOND, -60, @LastRunTime)",
                afterSeriesAtZero.get(0));
        // Two latest(...) calls with different offsets, 60 and 30, produce an empty list instead
        // of a rewritten query.
        assertTrue(dashboardItemRepository.rewriteSQLQuery("SELECT (SELECT COUNT(*) FROM A WHERE latest(X - 60)) - COUNT(*) FROM B WHERE latest(Y - 30)", -1).isEmpty(), "offsets must agree");
    }

    @Test
    void anAlarmLimitWithoutAComparisonIsRefused() {
        signIn("alarmsetter", 1);
        LinkedMultiValueMap<String, String> form = form("seriesId", "7");
        form.add("level", "2");
        // "100" has no comparison sign, unlike the ">100" and "<10" limits that insertAlarm
        // stores.
        form.add("limit", "100");

        ResponseEntity<?> response = AopTestUtils.<DashboardAlarmController>getTargetObject(dashboardAlarmController)
                .create(form, new MockHttpServletRequest());

        assertEquals(422, response.getStatusCodeValue());
        Map<?, ?> errors = (Map<?, ?>) ((Map<?, ?>) response.getBody()).get("errors");
        assertEquals(List.of("Limit is not valid"), errors.get("limit"));
        // The refusal must also leave the table untouched, with no definition written for series
        // 7.
        assertEquals(0, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM AlertDefinitions WHERE DASHBOARDSERIESID = 7", Integer.class));
    }

    @Test
    void anOpenAlarmStaysWhileTheValueIsAboveItsLimitAndTheNextAlarmIsStillChecked() {
        // A value of 150 exceeds the ">100" limit of both alarms on series 71.
        jdbcTemplate.update("INSERT INTO DashboardValues (SERIESID, RUNTIME, [VALUE], VALUE2) VALUES (71, SYSDATETIME(), 150, 0)");
        long warning = insertAlarm(71, 1, ">100", null);
        long critical = insertAlarm(71, 2, ">100", null);
        // Only the warning starts with an open log (no RESETTIME). This checks that the engine
        // neither clears it nor opens a second one while the value stays above the limit.
        jdbcTemplate.update("INSERT INTO AlertLogs (ALERTDEFINITIONID, SETTIME) VALUES (?, SYSDATETIME())", warning);

        alarmChecker(Mockito.mock(INotification.class)).checkAlerts(71, true, 10);

        assertEquals(1, openAlerts(warning));
        // Exactly one open log each: the already-open warning still has only its seeded log, and
        // the critical alarm gets one new log.
        assertEquals(1, openAlerts(critical));
    }

    @Test
    void aBelowLimitAlarmIsRaisedAndMailedToItsAddress() {
        // A value of 5 is below the "<10" limit, so the alarm is raised on its first check.
        jdbcTemplate.update("INSERT INTO DashboardValues (SERIESID, RUNTIME, [VALUE], VALUE2) VALUES (72, SYSDATETIME(), 5, 0)");
        long alarm = insertAlarm(72, 1, "<10", "noc@company.example");
        INotification notification = Mockito.mock(INotification.class);

        alarmChecker(notification).checkAlerts(72, true, 10);

        assertEquals(1, openAlerts(alarm));
        // The channel list is just "mail". The parameters carry the definition's EMAIL as "mail"
        // and its SUBJECT column as "header".
        Mockito.verify(notification).sendNotification(Mockito.eq(List.of("mail")),
                Mockito.argThat(parameters -> "noc@company.example".equals(parameters.get("mail")) && "Calls alarm".equals(parameters.get("header"))));
    }

    /** The engine's alarm check, every alarm inside its control window (that query runs on SQL Server only). */
    private RunDashboardSeries alarmChecker(INotification notification) {
        // A spy keeps the real constructor and methods, so checkAlerts runs unchanged apart from
        // the stubbed method below.
        RunDashboardSeries series = Mockito.spy(new RunDashboardSeries(jdbcTemplate, propertyUtil, notification, propertiesRepository,
                environment, namedParameterJdbcTemplate, customDashboardAlarmRepository));
        // doReturn().when() stubs the spy without calling the real checkIfAlarmControlNecessary.
        // when(series.checkIfAlarmControlNecessary(...)) would call it once during stubbing.
        Mockito.doReturn(true).when(series).checkIfAlarmControlNecessary(Mockito.any());
        return series;
    }

    /** A value alarm on today's values (inspection 1) that raises and clears after one check. */
    private long insertAlarm(long seriesId, int level, String limit, String email) {
        jdbcTemplate.update("INSERT INTO AlertDefinitions (DASHBOARDSERIESID, ALERTLEVEL, EMAIL, LIMITVALUE, WAITPERIOD, ALARMINSPECTION, RESETPERIOD, SUBJECT, BODY, STATUS) "
                + "VALUES (?, ?, ?, ?, 1, 1, 1, 'Calls alarm', 'Calls of the series', 1)", seriesId, level, email, limit);
        // MAX(ID) picks the row just inserted only if identity values rise and no other insert
        // happens in between.
        return jdbcTemplate.queryForObject("SELECT MAX(ID) FROM AlertDefinitions", Long.class);
    }

    private int openAlerts(long alarmId) {
        // An alert counts as open while its RESETTIME is null; a cleared alert has a reset time.
        return jdbcTemplate.queryForObject("SELECT COUNT(*) FROM AlertLogs WHERE ALERTDEFINITIONID = ? AND RESETTIME IS NULL", Integer.class, alarmId);
    }

    /**
     * Builds a one-entry form; callers add further fields with add.
     */
    private static LinkedMultiValueMap<String, String> form(String key, String value) {
        LinkedMultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add(key, value);
        return form;
    }

    @Test
    void anItemIsUpdatedFromTheFormBody() throws Exception {
        signIn("itemeditor", 1);
        // The item is seeded directly, and its generated ID is read back to build the PUT path.
        jdbcTemplate.update("INSERT INTO AlarmDashboardItems (GRAPHICTYPE, PERIOD, TITLE, GRAPHICORDER, VALUETYPE, STATUS) VALUES ('LINE', 10, 'Calls', 1, 1, 1)");
        Long id = jdbcTemplate.queryForObject("SELECT MAX(ID) FROM AlarmDashboardItems", Long.class);
        // A standalone MockMvc wraps only this controller instance, so the request is served
        // without the application's filters.
        MockMvc mvc = MockMvcBuilders.standaloneSetup(AopTestUtils.<DashboardItemController>getTargetObject(dashboardItemController)).build();
        String item = "{\"title\":\"Answered calls\",\"period\":10,\"display_unit\":\"calls\"}";

        // The item arrives as JSON, URL-encoded inside the single form field "items", not as a
        // JSON request body.
        mvc.perform(put("/dashboard/items/" + id).contentType(MediaType.APPLICATION_FORM_URLENCODED)
                        .content("items=" + URLEncoder.encode(item, StandardCharsets.UTF_8)))
                .andExpect(status().isOk())
                .andExpect(content().string("{\"result\":true}"));

        // The JSON key display_unit must land in the DISPLAYUNIT column, and the title must be
        // replaced.
        assertEquals(Map.of("TITLE", "Answered calls", "DISPLAYUNIT", "calls"),
                jdbcTemplate.queryForMap("SELECT TITLE, DISPLAYUNIT FROM AlarmDashboardItems WHERE ID = ?", id));
    }

    @Test
    void theLatestItemIdIsTheOneThisSessionInserted() {
        // IDENT_CURRENT would give another session's newer item; the session's own identity is T-SQL the stand-in cannot read.
        assertEquals("SELECT @@IDENTITY as ID", DashboardItemsSqlStatements.GET_LATEST_DASHBOARD_ID);
        assertFalse(DashboardItemsSqlStatements.GET_LATEST_DASHBOARD_ID.contains("IDENT_CURRENT"));
    }

    @Test
    void deletingASeriesKeepsTheResetTimeOfItsClearedAlarms() {
        // Series 73 gets one log that is already cleared and one log that is still open.
        long alarm = insertAlarm(73, 1, ">100", null);
        jdbcTemplate.update("INSERT INTO AlertLogs (ALERTDEFINITIONID, SETTIME, RESETTIME) VALUES (?, '2026-11-01 09:00:00', '2026-11-01 10:00:00')", alarm);
        jdbcTemplate.update("INSERT INTO AlertLogs (ALERTDEFINITIONID, SETTIME) VALUES (?, '2026-11-02 09:00:00')", alarm);

        // The statement takes the series ID and a deletion time as named parameters, not the
        // alarm's own ID.
        namedParameterJdbcTemplate.update(DashboardItemsSqlStatements.DELETE_ALERTLOGS_BY_ALERTDEFINITIONID,
                Map.of("seriesId", 73, "deleteDateTime", Timestamp.valueOf("2026-12-01 00:00:00")));

        // Both logs remain, ordered by SETTIME. The cleared one keeps its own reset time, and only
        // the open one takes deleteDateTime as its reset time.
        assertEquals(List.of(Timestamp.valueOf("2026-11-01 10:00:00"), Timestamp.valueOf("2026-12-01 00:00:00")),
                jdbcTemplate.queryForList("SELECT RESETTIME FROM AlertLogs WHERE ALERTDEFINITIONID = ? ORDER BY SETTIME", Timestamp.class, alarm));
    }
}
