/*
 * Tests the call-direction report repositories and services in two ways. Some tests unwrap the
 * Spring proxies, call the private reportBuilder to get the generated SQL batch and check
 * fragments of it. Others run person batches against the test database once standIn has removed
 * their T-SQL-only parts. Further tests pass hand-built entities to private formatting and filter
 * methods and check the percentages and rows they return. Users and rows come from signIn and
 * jdbcTemplate, both inherited from JobTestSupport; the inserted call times fall inside the
 * 2026-12-01 to 2026-12-07 window each query test requests.
 */
package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.models.entities.reports.grid.calldirection.CallDirectionEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.direction.ICallDirectionCompanyNuxtRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.direction.ICallDirectionCompanyRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.direction.ICallDirectionDepartmentRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.direction.ICallDirectionPersonNuxtRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.direction.ICallDirectionPersonRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.direction.ICallDirectionSiteRepository;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import com.evberex.communicationsuite.models.entities.reports.grid.calldirection.CallDirectionNuxtEntity;
import com.evberex.communicationsuite.services.interfaces.reports.grid.direction.ICallDirectionCompanyNuxtService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.direction.ICallDirectionDepartmentNuxtService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.direction.ICallDirectionPersonNuxtService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.direction.ICallDirectionPersonService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.direction.ICallDirectionSiteService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.direction.ICallDirectionSiteNuxtService;
import com.evberex.communicationsuite.models.reports.ValueFilters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Call direction reports (company). The query is a DECLARE batch, so the test checks the
 * batch the repository builds: the legs of the direction, the hidden call counts under a leg filter,
 * the busy codes and the page of whole companies.
 */
class CallDirectionReportJobTest extends JobTestSupport {

    /**
     * The company repository, whose batch several tests inspect as text without running it.
     */
    @Autowired
    private ICallDirectionCompanyRepository repository;

    @Autowired
    private ICallDirectionCompanyNuxtRepository nuxtRepository;

    @Autowired
    private ICallDirectionSiteRepository siteRepository;

    @Autowired
    private ICallDirectionDepartmentRepository departmentRepository;

    /**
     * Direction 2 with internal calls shown should keep only the ic and inte legs, fill in the
     * hidden call count and the busy codes inline, and turn start 20 with length 10 into ranks 21
     * to 30.
     */
    @Test
    void incomingDirectionBatchPagesWholeCompanies() {
        User user = signIn("directionjob", 1);
        // The filter uses the company that owns the signed-in user's site, so the asserted IN list
        // holds that id.
        Integer companyId = jdbcTemplate.queryForObject("SELECT COMPANYID FROM Sites WHERE SITEID = ?", Integer.class, user.getSiteId());
        CallListReportRequest request = new CallListReportRequest();
        request.setDateStart("2026-12-01 00:00:00");
        request.setDateEnd("2026-12-07 23:59:59");
        request.setTimeType(-1);
        request.setCompanies(List.of(companyId));
        request.setDirection(2);
        request.setShowInternalCalls(true);
        request.setShowDetails(0);
        request.setBusyArrayStr("17, 21");
        request.setStart(20);
        request.setLength(10);

        // getTargetObject unwraps the Spring proxy so that ReflectionTestUtils can reach the
        // private reportBuilder. All whitespace is collapsed to single spaces so that the
        // fragments below match however the batch is laid out.
        Object target = AopTestUtils.getTargetObject(repository);
        String sql = String.valueOf(ReflectionTestUtils.<Object>invokeMethod(target, "reportBuilder", request)).replaceAll("\\s+", " ");

        assertTrue(sql.startsWith("DECLARE @limit int = 99;"), sql);
        assertTrue(sql.contains("ic.COMPANYID IN (" + companyId + ")") && sql.contains("inte.ENDCOMPANYID IN (" + companyId + ")"), sql);
        assertFalse(sql.contains("oc.COMPANYID") || sql.contains("ints.STARTERCOMPANYID"), sql);
        // With showInternalCalls true, the hide-call-count parameter must have been replaced by a
        // constant CASE, not left as a named parameter.
        assertTrue(sql.contains("CASE WHEN 1 = 1 THEN 0") && !sql.contains(":hidecallcount"), sql);
        // The busy string "17, 21" must come out with its spaces dropped as IN (17,21), written
        // into the SQL rather than bound through :busyCode.
        assertTrue(sql.contains("IN (17,21)") && !sql.contains(":busyCode"), sql);
        // Paging is by whole companies: start 20 plus 1 gives rank 21, and 20 plus length 10 gives
        // rank 30.
        assertTrue(sql.contains("DENSERANK BETWEEN 21 AND 30 ORDER BY"), sql);
    }

    @Test
    void busyCodesWithoutACodeLeaveAValidList() {
        signIn("directionbusy", 1);
        CallListReportRequest request = new CallListReportRequest();
        request.setDateStart("2026-12-01 00:00:00");
        request.setDateEnd("2026-12-07 23:59:59");
        request.setDirection(2);
        request.setShowDetails(0);
        request.setBusyArrayStr(" , ");
        request.setStart(0);
        request.setLength(10);

        Object target = AopTestUtils.getTargetObject(repository);
        String sql = String.valueOf(ReflectionTestUtils.<Object>invokeMethod(target, "reportBuilder", request)).replaceAll("\\s+", " ");

        assertTrue(sql.contains("CAST(CAUSECODE AS BIGINT) IN (-1) THEN 1") && sql.contains("CAST(CAUSECODE AS BIGINT) NOT IN (-1)"), sql);
    }

    @Test
    void nuxtCompanyBatchWithoutASortKeyPagesByRank() {
        signIn("directionnuxt", 1);
        CallListReportNuxtRequest request = new CallListReportNuxtRequest();
        request.setDateStart("2026-12-01 00:00:00");
        request.setDateEnd("2026-12-07 23:59:59");
        request.setDirection(2);
        request.setShowDetails(0);
        request.setPage(3);
        request.setPerPage(10);

        Object target = AopTestUtils.getTargetObject(nuxtRepository);
        String sql = String.valueOf(ReflectionTestUtils.<Object>invokeMethod(target, "reportBuilder", request)).replaceAll("\\s+", " ");

        assertTrue(sql.endsWith("DENSERANK BETWEEN 21 AND 30 ORDER BY COMPANYNAMES asc "), sql);
    }

    @Test
    void personnelPieChartsKeepTheCallsOfAnUnknownSiteOrDepartment() {
        User user = signIn("directionpie", 1);
        // With setCompanyNameTrim(true) the expected slice name is "Depot", the text after the
        // comma.
        jdbcTemplate.update("UPDATE Sites SET SITENAME = 'North, Depot' WHERE SITEID = ?", user.getSiteId());
        jdbcTemplate.update("UPDATE Department SET DEPARTMENTNAME = 'North, Sales' WHERE DEPARTMENTID = ?", user.getDepartmentId());
        insertAnsweredCall(user.getUserId(), user.getSiteId(), user.getDepartmentId());
        // 99999 is passed as both site and department id so the call matches no Sites or
        // Department row; its slice must still be counted, with a null name.
        insertAnsweredCall(user.getUserId(), 99999, 99999);
        CallListReportRequest request = new CallListReportRequest();
        request.setDateStart("2026-12-01 00:00:00");
        request.setDateEnd("2026-12-07 23:59:59");
        request.setDirection(2);
        request.setCompanyNameTrim(true);

        List<String> sites = siteRepository.getPersonnelPieChart(request).stream().map(CallDirectionEntity::getEntityName).toList();
        List<String> departments = departmentRepository.getPersonnelPieChart(request).stream().map(CallDirectionEntity::getEntityName).toList();

        assertEquals(2, sites.size());
        assertTrue(sites.contains("Depot") && sites.contains(null), sites.toString());
        assertEquals(2, departments.size());
        assertTrue(departments.contains("Sales") && departments.contains(null), departments.toString());
    }

    /**
     * Writes one call row dated 2026-12-02, inside the window the pie chart test requests, for the
     * given user, site and department.
     */
    private void insertAnsweredCall(int userId, int siteId, int departmentId) {
        jdbcTemplate.update("INSERT INTO Incomingcalls (USERID, SITEID, DEPARTMENTID, STARTDATETIME, ENDDATETIME, DURATION, ANSWERCODE, CALLTYPE, STATUS) "
                + "VALUES (?, ?, ?, '2026-12-02 10:00:00', '2026-12-02 10:01:00', 50, 10, 1, 1)", userId, siteId, departmentId);
    }

    @Autowired private ICallDirectionCompanyNuxtService companyNuxtService;
    @Autowired private ICallDirectionDepartmentNuxtService departmentNuxtService;
    @Autowired private ICallDirectionPersonNuxtService personNuxtService;
    @Autowired private ICallDirectionSiteNuxtService siteNuxtService;
    @Autowired private ICallDirectionPersonService personService;

    @Test
    void nuxtDetailRowsShowUserUnansweredCallsAsTheirShareOfTheLegs() {
        CallListReportNuxtRequest request = new CallListReportNuxtRequest();
        request.setDigitsAfterFloatPoint(2);
        // one user-unanswered call of four legs: 25%, not the count times 100
        CallDirectionNuxtEntity row = CallDirectionNuxtEntity.builder().legCount(4L).totalLegCount(4L).userUnansweredCall(1L).totalUserUnansweredCall(1L)
                .answeredRatio(0f).missedCallRatio(0f).shortDurationRatio(0f).busyRatio(0f).faultRatio(0f).build();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", Locale.ENGLISH);

        for (Object service : List.of(companyNuxtService, departmentNuxtService, personNuxtService, siteNuxtService)) {
            // Arrays.asList is used because List.of rejects the null element.
            for (Integer percentages : Arrays.asList(null, 1)) {
                request.setShowPercentages(percentages);
                // setEntityDetails is private on the unwrapped service and returns the row's
                // display strings; the cast to Object picks the invokeMethod overload that takes a
                // target object.
                List<String> detail = ReflectionTestUtils.invokeMethod((Object) AopTestUtils.getTargetObject(service), "setEntityDetails", bundle, request, row);

                // "100%" would appear if the count 1 were multiplied by 100 instead of being
                // divided by the 4 legs.
                assertTrue(detail.contains("25%") && !detail.contains("100%"), service + " " + detail);
            }
        }
    }

    @Test
    void personShortDurationRatioFilterReadsThePersonsSummedRatio() {
        CallListReportRequest request = new CallListReportRequest();
        request.setValueFilters(List.of(ValueFilters.builder().id(11).min("0").max("50").build()));
        // the person's first direction row is mostly short calls, the person as a whole is not
        CallDirectionEntity first = CallDirectionEntity.builder().shortDurationRatio(0.9f).sumShortDurationRatio(0.1f).build();
        // The list is wrapped in an ArrayList so that applyValueFilters gets a mutable list of
        // person entries.
        List<Map.Entry<Object, List<CallDirectionEntity>>> entries = new ArrayList<>(List.of(Map.entry("person", List.of(first))));

        List<Map.Entry<Object, List<CallDirectionEntity>>> kept = ReflectionTestUtils.invokeMethod((Object) AopTestUtils.getTargetObject(personService), "applyValueFilters", request, entries);

        assertEquals(1, kept.size());
    }

    @Autowired private ICallDirectionSiteService siteService;

    @Test
    void siteDurationPerPersonnelFilterReadsTheSitesValue() {
        CallListReportRequest request = new CallListReportRequest();
        request.setValueFilters(List.of(ValueFilters.builder().id(20).min("800").max("1000").build()));
        // the site shows 3600 seconds over 4 personnel, 900; its first direction row has 100
        CallDirectionEntity first = CallDirectionEntity.builder().avgDurationPerPersonnel(100d).totalDuration(3600L).uniquePersonnelCountBySite(4L).build();
        List<Map.Entry<Object, List<CallDirectionEntity>>> entries = new ArrayList<>(List.of(Map.entry("site", List.of(first))));

        List<Map.Entry<Object, List<CallDirectionEntity>>> kept = ReflectionTestUtils.invokeMethod((Object) AopTestUtils.getTargetObject(siteService), "applyValueFilters", request, entries);

        assertEquals(1, kept.size());
    }

    @Test
    void nuxtReportsWithInternalCallsAndNoDirectionRunForAllDirections() throws Exception {
        User user = signIn("directioninternal", 1);
        List<CallListReportNuxtRequest> requests = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            CallListReportNuxtRequest request = new CallListReportNuxtRequest();
            request.setShowInternalCalls(true);
            // perPage 0 is passed with page 1; the test only checks that each call completes and
            // leaves direction at 0.
            request.setPerPage(0);
            request.setShowDetails(0);
            request.setPage(1);
            requests.add(request);
        }
        companyNuxtService.getCompanyCallList(requests.get(0), user, false, false, "grid-call-direction-company");
        departmentNuxtService.getDepartmentCallList(requests.get(1), user, false, false, "grid-call-direction-department");
        personNuxtService.getPersonCallList(requests.get(2), user, false, false, "grid-call-direction-person");
        siteNuxtService.getSiteCallList(requests.get(3), user, false, false, "grid-call-direction-site");

        // Each request object was passed to a service, so this loop reads the direction the
        // service left in it.
        for (CallListReportNuxtRequest request : requests)
            assertEquals(0, request.getDirection());
        Object target = AopTestUtils.getTargetObject(nuxtRepository);
        String sql = String.valueOf(ReflectionTestUtils.<Object>invokeMethod(target, "reportBuilder", requests.get(0)));
        assertTrue(sql.startsWith("DECLARE"), sql);
    }

    @Autowired private ICallDirectionPersonRepository personRepository;

    @Test
    void personRowsOfTwoUsersWithTheSameFirstNameKeepTheirOwnTotals() {
        User first = signIn("sameName", 1);
        Integer second = sameFirstNameUserWithCalls("sameName", first.getUserId());
        CallListReportRequest request = new CallListReportRequest();
        request.setDateStart("2026-12-01 00:00:00");
        request.setDateEnd("2026-12-07 23:59:59");
        request.setDirection(1);
        request.setShowDetails(0);
        request.setBusyArrayStr("17");
        Object target = AopTestUtils.getTargetObject(personRepository);
        // standIn makes the generated batch runnable on the test database. The same private
        // queryParameters supplies the named parameters the real repository would bind.
        String sql = standIn(String.valueOf(ReflectionTestUtils.<Object>invokeMethod(target, "reportBuilder", request)));

        List<Map<String, Object>> rows = new NamedParameterJdbcTemplate(jdbcTemplate).queryForList(sql, ReflectionTestUtils.<MapSqlParameterSource>invokeMethod(target, "queryParameters", request));

        assertEquals(Map.of(first.getUserId(), 2L, second, 1L), rows.stream().collect(Collectors.toMap(r -> ((Number) r.get("USERID")).intValue(), r -> ((Number) r.get("TOTALLEGS")).longValue())));
    }

    @Test
    void personGridShowsTwoUsersWithTheSameFirstNameAsTwoPeople() {
        User first = signIn("sameNameGrid", 1);
        sameFirstNameUserWithCalls("sameNameGrid", first.getUserId());
        CallListReportRequest request = new CallListReportRequest();
        request.setDateStart("2026-12-01 00:00:00");
        request.setDateEnd("2026-12-07 23:59:59");
        request.setDirection(1);
        request.setShowDetails(0);
        request.setStart(0);
        request.setLength(0);
        request.setOrderColumnIndex(0);
        request.setDigitsAfterFloatPoint(0);
        Object repository = AopTestUtils.getTargetObject(personRepository);
        // The original template is saved so the finally block can put it back. Without that, the
        // shared repository bean would keep the overriding template for later tests.
        Object template = ReflectionTestUtils.getField(repository, "namedParameterJdbcTemplate");
        // Only the three-argument query overload is overridden; it runs the service's SQL through
        // standIn before executing it.
        ReflectionTestUtils.setField(repository, "namedParameterJdbcTemplate", new NamedParameterJdbcTemplate(jdbcTemplate) {
            @Override
            public <T> List<T> query(String sql, SqlParameterSource parameters, RowMapper<T> rowMapper) {
                return super.query(standIn(sql), parameters, rowMapper);
            }
        });
        try {
            ReportResponse response = personService.getPersonCallList(request, first, false);

            assertEquals(2L, response.getRecordsTotal());
            assertEquals("3", response.getGrandTotals().get(5));
        } finally {
            ReflectionTestUtils.setField(repository, "namedParameterJdbcTemplate", template);
        }
    }

    @Autowired private ICallDirectionPersonNuxtRepository personNuxtRepository;

    @Test
    void nuxtPersonRowsOfTwoUsersWithTheSameFirstNameKeepTheirOwnRankAndTotals() {
        // In the nuxt person batch each user keeps their own total and rank: the first user's 2
        // legs rank 1, and the second user's 1 leg ranks 2.
        User first = signIn("sameNuxt", 1);
        Integer second = sameFirstNameUserWithCalls("sameNuxt", first.getUserId());
        CallListReportNuxtRequest request = new CallListReportNuxtRequest();
        request.setDateStart("2026-12-01 00:00:00");
        request.setDateEnd("2026-12-07 23:59:59");
        request.setDirection(1);
        request.setShowDetails(0);
        request.setBusyArrayStr("17");
        Object target = AopTestUtils.getTargetObject(personNuxtRepository);
        String sql = standIn(String.valueOf(ReflectionTestUtils.<Object>invokeMethod(target, "reportBuilder", request)));

        List<Map<String, Object>> rows = new NamedParameterJdbcTemplate(jdbcTemplate).queryForList(sql, ReflectionTestUtils.<MapSqlParameterSource>invokeMethod(target, "queryParameters", request));

        // the grid makes one person of each DENSERANK
        assertEquals(Map.of(first.getUserId(), "2 1", second, "1 2"), rows.stream().collect(Collectors.toMap(r -> ((Number) r.get("USERID")).intValue(), r -> r.get("TOTALLEGS") + " " + r.get("DENSERANK"))));
    }

    /** Adds a user with the signed-in user's first name; the first user makes two calls, the new one one. */
    private Integer sameFirstNameUserWithCalls(String name, int first) {
        // The second user gets the same first name and a username with "2" appended, so only the
        // names collide.
        jdbcTemplate.update("INSERT INTO Users (FIRSTNAME, USERNAME, STATUS) VALUES (?, ?, 1)", name, name + "2");
        // The new user's id is read back as MAX(USERID), which assumes the row just inserted holds
        // the highest id.
        Integer second = jdbcTemplate.queryForObject("SELECT MAX(USERID) FROM Users", Integer.class);
        // The first user appears twice in the array, so two calls are written for them and one for
        // the new user.
        for (int userId : new int[] {first, first, second}) {
            jdbcTemplate.update("INSERT INTO Outgoingcalls (USERID, STARTDATETIME, ENDDATETIME, DURATION, ANSWERCODE, ISFAULT, CALLTYPE, STATUS) "
                    + "VALUES (?, '2026-12-02 10:00:00', '2026-12-02 10:01:00', 50, 10, 0, 1, 1)", userId);
        }
        return second;
    }

    /** The person batch without its T-SQL-only parts (DECLARE, the department function), for the stand-in. */
    private static String standIn(String sql) {
        // The DECLARE prefix must be removed before @limit is replaced, or the text would no
        // longer match the DECLARE string. The department function call becomes NULL, so the
        // department column is empty in these rows.
        return sql.replace("DECLARE @limit int = 99;", "").replace("@limit", "99")
                .replace("dbo.users_departments_with_time_with_user_id(u.USERID, :startDate, :endDate)", "NULL");
    }

    @Test
    void nuxtGrandTotalsShowTheUserUnansweredAndShortCallsAsTheirShareOfTheLegs() {
        CallListReportNuxtRequest request = new CallListReportNuxtRequest();
        request.setDigitsAfterFloatPoint(2);
        // of four legs lasting 300 seconds, one is user-unanswered and two are short
        CallDirectionNuxtEntity total = CallDirectionNuxtEntity.builder().grandCallCount(4L).grandLegCount(4L).grandAnsweredCall(3L).grandAnswer10Call(0L)
                .grandUnanswered(1L).grandUserUnanswered(1L).grandAvgUnansweredDuration(0L).grandShortAnsweredCount(2L).grandBusyCount(0L).grandFaultCount(0L)
                .grandDuration(300L).grandAvgDuration(100L).grandTotalUniquePersonnelCount(1L).grandTotalAvgDurationPerPersonnel(300d).grandCost(0L).grandAvgCost("0").build();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", Locale.ENGLISH);

        for (Object service : List.of(companyNuxtService, departmentNuxtService, siteNuxtService)) {
            // setEntityGrandTotals takes the request, the totals and the bundle in that order,
            // unlike setEntityDetails above.
            List<String> grand = ReflectionTestUtils.invokeMethod((Object) AopTestUtils.getTargetObject(service), "setEntityGrandTotals", request, total, bundle);

            assertEquals(List.of("1", "25%", "2", "50%"), List.of(grand.get(8), grand.get(9), grand.get(11), grand.get(12)), service.toString());
        }
    }
}
