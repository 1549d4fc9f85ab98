/*
 * Tests for the detailed call report repositories, services and the Nuxt request mapper, run
 * against the test database where the SQL allows it. Some tests check query text instead of
 * running it. They unwrap a repository from its Spring proxy, call a query-building method by name
 * through reflection, collapse the whitespace, and assert on fragments. Other tests run the real
 * row mappers without the database. A JdbcTemplate or NamedParameterJdbcTemplate subclass
 * overrides query to ignore the SQL and map one Mockito ResultSet, whose answers come from a map
 * of column labels. Totals tests first insert outgoing legs with outgoingLeg, then read aggregates
 * through outgoingWeek requests.
 */
package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.models.entities.reports.CountOfDetailReports;
import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.grid.detailed.DetailedAllCallEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.detailed.DetailedAllCallNuxtEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.detailed.DetailedDepartmentCallEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.detailed.DetailedPersonCallNuxtEntity;
import com.evberex.communicationsuite.models.reports.Breakdown;
import com.evberex.communicationsuite.models.reports.DateRange;
import com.evberex.communicationsuite.models.reports.UserColumns;
import com.evberex.communicationsuite.models.reports.ValueFilters;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.detailed.IDetailedAllCallRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.detailed.IDetailedDepartmentCallNuxtRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.detailed.IDetailedDepartmentCallRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.detailed.IDetailedDepartmentDateReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.users.IUserRepository;
import com.evberex.communicationsuite.repositories.reports.grid.detailed.DetailedAllCallNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.detailed.DetailedCompanyDateReportNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.detailed.DetailedDepartmentDateReportNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.detailed.DetailedPersonCallNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.detailed.DetailedPersonDateReportNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.detailed.DetailedSiteDateReportNuxtRepository;
import com.evberex.communicationsuite.services.interfaces.calls.note.ICallNotesService;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.detailed.IDetailedCompanyCallService;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.settings.IPropertiesService;
import com.evberex.communicationsuite.services.interfaces.settings.IUpdateCallTablesService;
import com.evberex.communicationsuite.services.reports.grid.detailed.DetailedAllCallService;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateReportUtility;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.HeaderUtility;
import com.evberex.communicationsuite.utilities.ReportUtility;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.mockito.Mockito;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestNUXTMapper;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Detailed call reports (all calls). The list query formats dates with CONVERT styles 23
 * and 108, which H2 does not take, so the test checks the list and count queries the repository
 * builds from the request: the legs of the direction, the filters on each leg, order and paging.
 */
class DetailedCallReportJobTest extends JobTestSupport {

    /**
     * Spring may hand this out as a proxy, so the build helper reaches the object behind it before
     * invoking its query builders.
     */
    @Autowired
    private IDetailedAllCallRepository repository;

    /**
     * These collaborators are wired only so a DetailedAllCallService can be constructed by hand
     * with its list repository replaced, and so Nuxt repositories can be built directly.
     */
    @Autowired private HeaderUtility headerUtility;
    @Autowired private IUserRepository userRepository;
    @Autowired private ICallNotesService callNotesService;
    @Autowired private IPropertiesService propertiesService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private IReportOptionsService reportOptionsService;
    @Autowired private IUpdateCallTablesService updateCallTablesService;
    @Autowired private ReportUtility reportUtility;
    @Autowired private IDetailedDepartmentCallRepository departmentRepository;
    @Autowired private IDetailedDepartmentCallNuxtRepository departmentNuxtRepository;
    @Autowired private IDetailedDepartmentDateReportRepository departmentDateRepository;

    /**
     * Invokes the named query-building method on the repository with the request and returns its
     * SQL text. Every run of whitespace becomes one space so fragments can be matched regardless
     * of line breaks. A null return becomes the text "null".
     */
    private String build(String method, CallListReportRequest request) {
        // The method is looked up on the repository class itself, not on a proxy that might not
        // expose it.
        Object target = AopTestUtils.getTargetObject(repository);
        return String.valueOf(ReflectionTestUtils.<Object>invokeMethod(target, method, request)).replaceAll("\\s+", " ");
    }

    @Test
    void outgoingDetailsWithInternalLegsArePagedAndCounted() {
        User user = signIn("detailedjob", 1);
        Integer companyId = jdbcTemplate.queryForObject("SELECT COMPANYID FROM Sites WHERE SITEID = ?", Integer.class, user.getSiteId());
        CallListReportRequest request = new CallListReportRequest();
        request.setDateStart("2026-12-01 00:00:00");
        request.setDateEnd("2026-12-07 23:59:59");
        request.setTimeType(-1);
        request.setCompanies(List.of(companyId));
        // Direction 1 builds the outgoing leg (oc). With internal calls shown it also builds the
        // internal starter leg (ints), and the asserts check that neither the incoming (ic) nor
        // the internal end (inte) filter appears.
        request.setDirection(1);
        request.setShowInternalCalls(true);
        // Paging is start plus length: start 20 and length 10 must render as OFFSET 20 ROWS FETCH
        // NEXT 10 ROWS ONLY at the very end of the list query.
        request.setStart(20);
        request.setLength(10);
        // The minimum outgoing id becomes a lower bound on oc.ID only: 500 renders as "AND oc.ID>
        // 500".
        request.setMinOutgoingId(500);

        // The list and count queries are built from the same request, so both must carry the same
        // leg filters.
        String list = build("reportDirectionQueryDelegator", request);
        String count = build("reportCountDirectionQueryDelegator", request);

        assertTrue(list.contains("FROM outgoingcalls oc WITH (nolock)"), list);
        assertTrue(list.contains("oc.COMPANYID IN (" + companyId + ")") && list.contains("AND oc.ID> 500"), list);
        assertTrue(list.contains("ints.STARTERCOMPANYID IN (" + companyId + ")"), list);
        assertFalse(list.contains("ic.COMPANYID") || list.contains("inte.ENDCOMPANYID"), list);
        // endsWith requires ordering and paging to be the final clause, after every union leg, so
        // paging applies to the combined rows.
        assertTrue(list.endsWith("startdatetime desc OFFSET 20 ROWS FETCH NEXT 10 ROWS ONLY"), list);
        // The count query sums per-leg counts cast to BIGINT, and the internal leg carries the
        // date range as a literal.
        assertTrue(count.contains("SELECT SUM(cast(tot.count AS BIGINT)) AS COUNT") && count.contains("ints.STARTDATETIME BETWEEN '2026-12-01 00:00:00'"), count);

        // The same request is reused. Only the direction and the internal flag change, so every
        // other filter stays as above.
        request.setShowInternalCalls(false);
        request.setDirection(2);
        String incoming = build("reportDirectionQueryDelegator", request);

        assertTrue(incoming.contains("ic.COMPANYID IN (" + companyId + ")"), incoming);
        assertFalse(incoming.contains("oc.COMPANYID") || incoming.contains("inte.ENDCOMPANYID"), incoming);
    }

    @Test
    void aSavedColumnSetShorterThanTheHeadersFallsBackToTheDefaults() throws Exception {
        User user = signIn("allcallcolumns", 1);
        // The Properties value 'Account code' is expected to appear as the last report header.
        jdbcTemplate.update("INSERT INTO Properties (PKEY, PVALUE, PDESCRIPTION, PGROUPNAME) VALUES ('CDRFIELDCHARA', 'Account code', 'CDR field', 'cdr')");
        grant(user.getProfileId(), "phonebook", 0, 0);
        grant(user.getProfileId(), "call.note", 0, 0);
        // The saved layout covers only columns 0 and 1, fewer entries than the report has headers.
        jdbcTemplate.update("INSERT INTO ReportOptions (USERID, REPORTID, COLUMNORDER, COLUMNSTATUS) VALUES (?, 'call-listing-all-call-list-details', '[0,1]', '{\"0\":true,\"1\":true}')", user.getUserId());
        CallListReportRequest request = new CallListReportRequest();
        request.setDateStart("2026-12-01 00:00:00");
        request.setDateEnd("2026-12-07 23:59:59");
        request.setTimeType(-1);
        request.setDateType(2);
        request.setDirection(1);
        request.setLength(10);
        // the list query is SQL Server's: no rows; the totals query runs on the stand-in
        IDetailedAllCallRepository noRows = new IDetailedAllCallRepository() {
            @Override
            public List<DetailedAllCallEntity> getCallDetail(CallListReportRequest r) {
                // No list rows are returned, so the response's headers and visibility come only
                // from settings, properties and rights.
                return List.of();
            }

            @Override
            public CountOfDetailReports getTotalCallDetail(CallListReportRequest r) {
                // Totals still go to the autowired repository, so only the list call is replaced.
                return repository.getTotalCallDetail(r);
            }
        };
        // The constructor takes the collaborators in this order, with the list repository last.
        DetailedAllCallService service = new DetailedAllCallService(headerUtility, userRepository, callNotesService, propertiesService,
                permissionsService, reportOptionsService, updateCallTablesService, noRows);

        ReportResponse response = service.getAllDetailCalls(request, user, false);

        List<Boolean> visibility = response.getVisibility();
        // The visibility list must have one flag per header, even though the saved layout has two
        // entries.
        assertEquals(response.getHeaders().size(), visibility.size());
        assertEquals("Account code", response.getHeaders().get(visibility.size() - 1));
        assertTrue(visibility.get(visibility.size() - 1), "the CDR field column is shown");
        // indexOf returns -1 if no "Tariff" header exists, and get(-1) would throw, so the test
        // also requires that header to be present.
        assertFalse(visibility.get(response.getHeaders().indexOf("Tariff")), "the defaults hide the tariff");
    }

    @Test
    void theNuxtRowsGatePhonebookAndNoteActionsByTheirOwnRights() {
        User user = signIn("allcallrights", 1);
        grant(user.getProfileId(), "phonebook", 5, 5);
        grant(user.getProfileId(), "call.note", 0, 0);
        // The keys are the column labels the row mapper reads. Any label not listed reads as "0".
        Map<String, String> values = new HashMap<>(Map.of("direction", "oc", "answerStatus", "T_Total_Unanswered", "telno", "5551234",
                "userid", String.valueOf(user.getUserId()), "noteid", "-1", "userPermission", "1"));
        // Map.of rejects null values, so the null bill date is put into the mutable copy instead.
        values.put("billdate", null);
        // the list query is SQL Server's: the rights are read around one row of it, an undefined number the user called
        DetailedAllCallNuxtEntity call = firstNuxtCall(user, values);

        // The phone book action is expected for an unanswered outgoing row whose user has
        // phonebook granted with 5, 5.
        assertTrue(call.getAdd2Phonebook(), "phonebook write 5 offers the phone book action");
        assertNull(call.getNote(), "call.note write 0 offers no note action");
    }

    /** The Nuxt detail of one row read from values, since the list query is SQL Server's. */
    private DetailedAllCallNuxtEntity firstNuxtCall(User user, Map<String, String> values) {
        // Every call on the mocked ResultSet takes its first argument as a column label and looks
        // it up in values. The row mapper must therefore read by label, not by index. A label
        // mapped to null yields null, which reads as NULL through getString but fails in the
        // numeric conversions.
        ResultSet row = Mockito.mock(ResultSet.class, invocation -> {
            String text = values.getOrDefault(invocation.<String>getArgument(0), "0");
            Class<?> type = invocation.getMethod().getReturnType();
            // The text is converted to match the called method's return type. For example,
            // "userPermission" read with getInt gives 1, and an unlisted label read with getLong
            // gives 0L. Any other return type gets the text itself.
            return type == int.class ? Integer.valueOf(text) : type == long.class ? Long.valueOf(text) : type == float.class ? Float.valueOf(text) : text;
        });
        // Only the three-argument query is replaced. It ignores the SQL and parameters and maps
        // the mocked row once, at row number 0. Other calls still reach the real template over the
        // test database.
        NamedParameterJdbcTemplate oneRow = new NamedParameterJdbcTemplate(jdbcTemplate) {
            @Override
            public <T> List<T> query(String sql, SqlParameterSource parameters, RowMapper<T> rowMapper) {
                try {
                    return List.of(rowMapper.mapRow(row, 0));
                } catch (SQLException e) {
                    // The overridden query cannot declare the checked SQLException, so it is
                    // rethrown unchecked.
                    throw new IllegalStateException(e);
                }
            }
        };
        CallListReportNuxtRequest request = new CallListReportNuxtRequest();
        request.setDateStart("2026-12-01 00:00:00");
        request.setDateEnd("2026-12-07 23:59:59");
        request.setDirection(1);
        request.setCompanyNameTrim(false);
        request.setPage(1);
        request.setSort("-startDateTime");
        request.setPerPage(10);

        // The repository is built directly with the one-row template. get(0) relies on that
        // template returning exactly one mapped row.
        return new DetailedAllCallNuxtRepository(jdbcTemplate, oneRow, reportUtility, propertiesService, permissionsService)
                .getCallDetail(request, user).get(0);
    }

    /** One outgoing leg of the user's extension, answered after the ring time that start, end and DURATION 60 leave. */
    private void outgoingLeg(User user, int departmentId, String start, String end, String cost, boolean companyFirst) {
        Integer companyId = jdbcTemplate.queryForObject("SELECT COMPANYID FROM Sites WHERE SITEID = ?", Integer.class, user.getSiteId());
        // Each leg is extension '100' with DURATION 60, with LEGORDER and the user, department and
        // site first-leg flags all 1. COMPANY1ST is taken from the argument. Start 10:00:00 and
        // end 10:01:10 span 70 s, which leaves a 10 s wait before the 60 s of talk. The cost goes
        // in as a BigDecimal built from text, so "1.50" is stored exactly.
        jdbcTemplate.update("INSERT INTO Outgoingcalls (USERID, COMPANYID, SITEID, DEPARTMENTID, STARTERSITEID, EXT, STARTDATETIME, ENDDATETIME, DURATION, COST, "
                + "ANSWERCODE, ISFAULT, CAUSECODE, STATUS, LEGORDER, USER1ST, COMPANY1ST, DEPARTMENT1ST, SITE1ST) VALUES (?, ?, ?, ?, ?, '100', ?, ?, 60, ?, 10, 0, 16, 1, 1, 1, ?, 1, 1)",
                user.getUserId(), companyId, user.getSiteId(), departmentId, user.getSiteId(), start, end, new java.math.BigDecimal(cost), companyFirst);
    }

    /**
     * Builds the request shared by the totals tests: the first week of December for the user's
     * company, outgoing direction, and the first page of 10 rows.
     */
    private CallListReportRequest outgoingWeek(User user) {
        CallListReportRequest request = new CallListReportRequest();
        request.setDateStart("2026-12-01 00:00:00");
        request.setDateEnd("2026-12-07 23:59:59");
        request.setTimeType(-1);
        request.setCompanies(List.of(jdbcTemplate.queryForObject("SELECT COMPANYID FROM Sites WHERE SITEID = ?", Integer.class, user.getSiteId())));
        request.setDirection(1);
        request.setStart(0);
        request.setLength(10);
        request.setBusyArrayStr("17");
        request.setCompanyNameTrim(false);
        return request;
    }

    /**
     * Adds a department named after the user in the user's company. The new id is read back as
     * MAX(DEPARTMENTID), so the inserted row must carry the highest id.
     */
    private int secondDepartment(User user) {
        Integer companyId = jdbcTemplate.queryForObject("SELECT COMPANYID FROM Sites WHERE SITEID = ?", Integer.class, user.getSiteId());
        jdbcTemplate.update("INSERT INTO Department (DEPARTMENTNAME, COMPANYID, STATUS) VALUES (?, ?, 1)", user.getUserName() + " Second", companyId);
        return jdbcTemplate.queryForObject("SELECT MAX(DEPARTMENTID) FROM Department", Integer.class);
    }

    @Test
    void theCallTotalsKeepTheFractionsOfTheCosts() {
        User user = signIn("detailedcost", 1);
        for (int i = 0; i < 3; i++) {
            // Three legs at 1.50 each must total 4.5. A total that dropped fractions would read 3.
            outgoingLeg(user, user.getDepartmentId(), "2026-12-02 10:00:00", "2026-12-02 10:01:10", "1.50", true);
        }

        CountOfDetailReports totals = repository.getTotalCallDetail(outgoingWeek(user));

        assertEquals(4.5, totals.getCost(), 0.0001);
    }

    @Test
    void theDepartmentTotalsAverageTheAnswerWaitOverAllAnsweredLegs() {
        User user = signIn("detailedwait", 1);
        // The second department lets the per-department averages differ from the average over all
        // legs.
        int second = secondDepartment(user);
        // one leg waiting 10 s in the first department, three legs waiting 30 s in the second
        outgoingLeg(user, user.getDepartmentId(), "2026-12-02 10:00:00", "2026-12-02 10:01:10", "1", true);
        for (int i = 0; i < 3; i++) {
            // Start 11:00:00 and end 11:01:30 span 90 s, so each of these legs waits 30 s.
            outgoingLeg(user, second, "2026-12-02 11:00:00", "2026-12-02 11:01:30", "1", true);
        }
        CallListReportRequest request = outgoingWeek(user);

        CountsOfReports withoutPersonnel = departmentRepository.getTotal(request, true);
        CountsOfReports withPersonnel = departmentRepository.getTotal(request, false);

        // Averaging the two department averages would give (10 + 30) / 2 = 20. The expected 25
        // only results from weighting each answered leg equally.
        assertEquals(25.0, withoutPersonnel.getAnswer10CallSum(), 0.0001, "(10 + 3 * 30) / 4 legs");
        assertEquals(25.0, withPersonnel.getAnswer10CallSum(), 0.0001, "(10 + 3 * 30) / 4 legs");
    }

    @Test
    void theDepartmentTotalsWithPersonnelTakeALegCountFilter() {
        User user = signIn("detailedlegfilter", 1);
        outgoingLeg(user, user.getDepartmentId(), "2026-12-02 10:00:00", "2026-12-02 10:01:10", "1", true);
        outgoingLeg(user, user.getDepartmentId(), "2026-12-02 11:00:00", "2026-12-02 11:01:10", "1", true);
        CallListReportRequest request = outgoingWeek(user);
        // The value filter with id 2 and the range 1 to 10 must not drop either of the two
        // inserted legs: the leg count stays 2.
        request.setValueFilters(List.of(ValueFilters.builder().id(2).min("1").max("10").build()));

        CountsOfReports totals = departmentRepository.getTotal(request, false);

        assertEquals(2L, totals.getLegCount());
    }

    @Test
    void eachDepartmentWithPersonnelCountsTheCallsThatReachedItFirst() {
        User user = signIn("detailedtransfer", 1);
        int second = secondDepartment(user);
        // one call transferred from the first department to the second: the second leg is the
        // company's second leg but the second department's first
        outgoingLeg(user, user.getDepartmentId(), "2026-12-02 10:00:00", "2026-12-02 10:01:10", "1", true);
        // This leg is not the company's first (COMPANY1ST false) but is the second department's
        // first (DEPARTMENT1ST 1). It starts at the moment the first leg ends.
        outgoingLeg(user, second, "2026-12-02 10:01:10", "2026-12-02 10:02:20", "1", false);

        CallListReportRequest request = outgoingWeek(user);
        // a company filter is a leg filter, which hides the call count
        request.setCompanies(null);

        // The false argument is the same one the personnel totals use above.
        List<DetailedDepartmentCallEntity> rows = departmentRepository.getCallList(request, false);

        assertEquals(2, rows.size());
        // Each department must count the one call once. Each row's name is the failure message.
        rows.forEach(row -> assertEquals(1L, row.getCallCount(), row.getName()));
    }

    @Test
    void aNuxtRequestWithoutSortIsOrderedByTheNewestCallFirst() {
        CallListReportNuxtRequest request = new CallListReportNuxtRequest();
        request.setDirection(1);

        // No sort is set on this request, so getSort supplies none and the default ordering must
        // apply.
        assertEquals("startdatetime desc", DetailedAllCallNuxtRepository.orderByClauseForListDetailReport(request, request.getSort()).toString());
    }

    @Test
    void anOwnCallWithoutDescriptionGetsItsNumberAsNoteText() {
        User user = signIn("allcallnote", 1);
        grant(user.getProfileId(), "phonebook", 5, 5);
        // Unlike the rights test above, call.note is granted here with 1, 1, so a note action is
        // expected.
        grant(user.getProfileId(), "call.note", 1, 1);
        Map<String, String> values = new HashMap<>(Map.of("direction", "oc", "answerStatus", "T_Total_Unanswered", "telno", "5551234",
                "userid", String.valueOf(user.getUserId()), "noteid", "-1", "userPermission", "1"));
        values.put("billdate", null);
        // the other party's extension has no user, so the call has no description
        values.put("description", null);
        DetailedAllCallNuxtEntity call = firstNuxtCall(user, values);

        // Both the number and the note are map-valued, and their "text" entries must be equal.
        assertEquals(((Map<?, ?>) call.getNumber()).get("text"), ((Map<?, ?>) call.getNote()).get("text"));
    }

    @Test
    void departmentDetailsWithUserColumnsBuildOneBalancedQueryOrderedByName() {
        User user = signIn("detailedusercolumns", 1);
        CallListReportNuxtRequest request = new CallListReportNuxtRequest();
        request.setDateStart("2026-12-01 00:00:00");
        request.setDateEnd("2026-12-07 23:59:59");
        request.setCompanies(List.of(jdbcTemplate.queryForObject("SELECT COMPANYID FROM Sites WHERE SITEID = ?", Integer.class, user.getSiteId())));
        request.setDirection(1);
        request.setPage(1);
        request.setPerPage(10);
        request.setDetail("callType");
        request.setBusyArrayStr("17");
        request.setCompanyNameTrim(false);
        // sorted by a column the user did not add
        request.setSort("-Sales");
        UserColumns column = new UserColumns();
        column.setHeader("Team leads");
        column.setTitle("Lead");
        request.setUserColumns(List.of(column));

        // The request is a Nuxt request, so the build helper, typed to CallListReportRequest,
        // cannot be used. The same unwrap-and-invoke steps are repeated here.
        Object target = AopTestUtils.getTargetObject(departmentNuxtRepository);
        String query = String.valueOf(ReflectionTestUtils.<Object>invokeMethod(target, "reportDetailQueryDelegator", request)).replaceAll("\\s+", " ");

        // Equal counts of opening and closing parentheses are a coarse check that the fragments
        // added for the user column close every group they open. Parentheses inside string
        // literals are counted too.
        assertEquals(query.chars().filter(c -> c == '(').count(), query.chars().filter(c -> c == ')').count(), query);
        assertTrue(query.contains("ORDER BY DEPARTMENTNAME ASC"), query);
    }

    @Test
    void internalLegsOfTheDepartmentDateReportLineUpWithTheOutgoingColumns() {
        User user = signIn("detaileddatereport", 1);
        CallListReportNuxtRequest request = new CallListReportNuxtRequest();
        request.setDateStart("2026-12-01 00:00:00");
        request.setDateEnd("2026-12-07 23:59:59");
        request.setCompanies(List.of(jdbcTemplate.queryForObject("SELECT COMPANYID FROM Sites WHERE SITEID = ?", Integer.class, user.getSiteId())));
        request.setDirection(1);
        request.setShowInternalCalls(true);
        request.setPage(1);
        request.setPerPage(10);
        request.setDetail("months");
        request.setCustomDateColumn("duration");
        request.setSort("organization");

        Object target = AopTestUtils.getTargetObject(departmentDateRepository);
        String query = String.valueOf(ReflectionTestUtils.<Object>invokeMethod(target, "reportDirectionQueryDelegator", request)).replaceAll("\\s+", " ");
        // With internal calls shown, the query must have exactly one UNION ALL, joining the
        // outgoing and internal legs.
        String[] legs = query.split("UNION ALL");

        assertEquals(2, legs.length, query);
        // The first part starts with any outer wrapping, so only its last SELECT is compared. Both
        // legs must list the same aliases in the same order.
        assertEquals(aliases(legs[0].substring(legs[0].lastIndexOf("SELECT"))), aliases(legs[1]), query);
    }

    @Test
    void siteHourDetailCountsLateCallsUnderOtherAndKeepsPeriodsApart() {
        User user = signIn("detailedsitehours", 1);
        CallListReportNuxtRequest request = new CallListReportNuxtRequest();
        request.setDateStart("2026-12-01 00:00:00");
        request.setDateEnd("2026-12-07 23:59:59");
        request.setCompanies(List.of(jdbcTemplate.queryForObject("SELECT COMPANYID FROM Sites WHERE SITEID = ?", Integer.class, user.getSiteId())));
        request.setDirection(1);
        request.setPage(1);
        request.setPerPage(10);
        request.setDetail("hours");
        request.setCustomDateColumn("duration");
        request.setSort("organization");
        // The breakdown with index 1 and max 18 labels hours up to its bound as '1'. A later hour,
        // such as 20, falls to 'Other'.
        request.setBreakdownList(List.of(Breakdown.builder().index(1).max("18").title("Day").build()));

        // The repository is built with a null template because this method only assembles text and
        // runs nothing.
        String query = String.valueOf(ReflectionTestUtils.<Object>invokeMethod(new DetailedSiteDateReportNuxtRepository(null), "reportDirectionQueryDelegator", request)).replaceAll("\\s+", " ");

        // a call at 20:00 goes to the Other column, and two hour blocks with equal totals stay two rows for the site sums
        assertTrue(query.contains("THEN ''1'' ELSE ''Other'' END AS CallHourOfDay"), query);
        // The doubled quotes and the ' + @Columns concatenation show that this part is built
        // inside a quoted dynamic SQL string. PIVOTROWKEY must appear both in the selected columns
        // and in the grouping list.
        assertTrue(query.contains("AS PIVOTROWKEY ,CallHourOfDay") && query.contains("USERMISSED, PIVOTROWKEY, ' + @Columns"), query);
    }

    @Test
    void monthLabelsOverSeveralRangesPairOneToOneWithTheMonthColumns() throws Exception {
        CallListReportNuxtRequest request = new CallListReportNuxtRequest();
        request.setDateType(9);
        // January 2025, then January and February 2026: the month columns are 1, 2 in first-date order
        request.setDateRanges(List.of(new DateRange("2025-01-01 00:00:00", "2025-01-31 23:59:59"), new DateRange("2026-01-01 00:00:00", "2026-02-28 23:59:59")));
        request.setDetail("months");
        request.setCustomDateColumn("duration");
        List<String> statements = new ArrayList<>();
        // Only the three-argument queryForObject is replaced. It records each statement with its
        // whitespace collapsed and returns "1, 2" for every call, which cast only works when a
        // String is required.
        NamedParameterJdbcTemplate recording = new NamedParameterJdbcTemplate(jdbcTemplate) {
            @Override
            public <T> T queryForObject(String sql, SqlParameterSource parameters, Class<T> requiredType) {
                statements.add(sql.replaceAll("\\s+", " "));
                return requiredType.cast("1, 2");
            }
        };

        // Each of the four date-report repositories resolves its month columns from the same
        // request.
        new DetailedCompanyDateReportNuxtRepository(recording).resolveDColumns(request);
        new DetailedDepartmentDateReportNuxtRepository(recording).resolveDColumns(request);
        new DetailedPersonDateReportNuxtRepository(recording).resolveDColumns(request);
        new DetailedSiteDateReportNuxtRepository(recording).resolveDColumns(request);

        // header j pairs label j with column j: "January 2025, February 2026", not "January 2025, January 2026, February 2026"
        String firstDate = "MIN(Date) OVER (PARTITION BY DATEPART(MONTH, Date)) AS FirstDate";
        // Four repositories with two statements each give 8. The loop checks them pairwise, column
        // query first, then label query.
        assertEquals(8, statements.size());
        for (int i = 0; i < statements.size(); i += 2) {
            assertTrue(statements.get(i).contains(firstDate) && statements.get(i).contains("ORDER BY FirstDate"), statements.get(i));
            // The label query must take each month's year and first date from the same month
            // partition. It must also sort by that first date, so label j lines up with column j.
            assertTrue(statements.get(i + 1).contains("ORDER BY FirstDate") && statements.get(i + 1).contains("MIN(Year) OVER (PARTITION BY DATEPART(MONTH, Date)) AS Year, " + firstDate), statements.get(i + 1));
        }
    }

    /** The column aliases of one union member's select list, in order. */
    private static List<String> aliases(String member) {
        List<String> aliases = new ArrayList<>();
        // Only the text before the first " FROM " is scanned, so aliases inside later subqueries
        // are ignored. A member without " FROM " makes indexOf return -1, and substring throws.
        Matcher matcher = Pattern.compile("\\bAS (\\w+)").matcher(member.substring(0, member.indexOf(" FROM ")));
        while (matcher.find()) {
            aliases.add(matcher.group(1));
        }
        return aliases;
    }

    @Autowired private CallListReportRequestNUXTMapper nuxtMapper;

    /** Maps the form as the Nuxt call list controller does, outside a signed-in context. */
    private CallListReportNuxtRequest mapNuxt(Map<String, String> form) throws Exception {
        // The path is the Nuxt all-calls report route, and it is also set as the servlet path.
        MockHttpServletRequest httpRequest = new MockHttpServletRequest("GET", "/n/report/call/detailed/all");
        httpRequest.setServletPath("/n/report/call/detailed/all");
        // The mock request is bound to the current thread only for the mapper call. The finally
        // block clears it, so later tests on this thread see no bound request.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(httpRequest));
        try {
            // The mapper receives a mutable copy of the immutable form map.
            return nuxtMapper.map(new HashMap<>(form));
        } finally {
            RequestContextHolder.resetRequestAttributes();
        }
    }

    @Test
    void aNuxtCompanyNameFilterTurnsItsStarIntoALikeWildcard() throws Exception {
        // A comma separates the two names. A trailing star becomes the SQL LIKE wildcard %, and a
        // name without one passes through as is.
        CallListReportNuxtRequest request = mapNuxt(Map.of("caller_company_src", "Acme*,Globex"));

        assertEquals(List.of("Acme%", "Globex"), request.getCompanySrcStarter());
    }

    @Test
    void aNegatedDashedNumberKeepsASingleNegationMark() throws Exception {
        // The expected parts drop the leading 90 and the dashes. They split into area code 212 and
        // number 5551234, each with exactly one leading "!".
        CallListReportNuxtRequest request = mapNuxt(Map.of("phone_number", "!90-212-555-1234"));

        assertEquals("!5551234", request.getPhoneNumbers().get(0).getTelNo());
        assertEquals("!212", request.getPhoneNumbers().get(0).getAreaCode());
    }

    @Autowired private IDetailedCompanyCallService companyCallService;

    @Test
    void theCompanyExportGivesTheDurationFormatToItsTimesAndNotToItsCounts() {
        CallListReportRequest request = new CallListReportRequest();
        request.setDurationType(3);

        // The formats are keyed by position in DETAILED_COMPANY_HEADER_NAMES, so each assertion
        // looks up its header's index first.
        Map<Integer, Integer> formats = companyCallService.getExcelColumnFormat(request);

        List<String> headers = Constants.Headers.DETAILED_COMPANY_HEADER_NAMES;
        int duration = ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue();
        int integer = ExportCellFormatEnums.INTEGER.getValue();
        // Average times get the seconds-to-HH:MM:SS format, while the counts below stay plain
        // integers.
        assertEquals(duration, formats.get(headers.indexOf("Avg_response_time")));
        assertEquals(duration, formats.get(headers.indexOf("Avg_unanswered_time")));
        assertEquals(integer, formats.get(headers.indexOf("Missed_call_count")));
        assertEquals(integer, formats.get(headers.indexOf("Busy_count")));
    }

    @Autowired private DateTimeUtility dateTimeUtility;
    @Autowired private DateReportUtility dateReportUtility;

    @Test
    void aPersonDetailRowKeepsItsOwnRatiosAndAverageCostBesideThePersonsOwn() {
        // one detail row of a person: a quarter of the detail's legs answered, half of the person's
        Map<String, String> values = Map.of("FIRSTNAME", "Ada", "DEPARTMENT", "Sales", "DETAIL", "1",
                "ANSWEREDCALLRATIO", "0.25", "SUMANSWEREDCALLRATIO", "0.5", "BUSYRATIO", "0.125", "SUMBUSYRATIO", "0.75",
                "AVGCOST", "1.5", "SUMAVGCOST", "3");
        // This is the same label-keyed mock as above, with a double branch added for mappers that
        // read with getDouble.
        ResultSet row = Mockito.mock(ResultSet.class, invocation -> {
            String text = values.getOrDefault(invocation.<String>getArgument(0), "0");
            Class<?> type = invocation.getMethod().getReturnType();
            return type == int.class ? Integer.valueOf(text) : type == long.class ? Long.valueOf(text)
                    : type == float.class ? Float.valueOf(text) : type == double.class ? Double.valueOf(text) : text;
        });
        // the detail list query is SQL Server's: its row mapper reads the one row above
        JdbcTemplate oneRow = new JdbcTemplate(jdbcTemplate.getDataSource()) {
            @Override
            public <T> List<T> query(String sql, RowMapper<T> rowMapper) {
                try {
                    return List.of(rowMapper.mapRow(row, 0));
                } catch (SQLException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        CallListReportNuxtRequest request = new CallListReportNuxtRequest();
        request.setDateStart("2026-12-01 00:00:00");
        request.setDateEnd("2026-12-07 23:59:59");
        request.setDirection(1);
        request.setPage(1);
        request.setPerPage(10);
        request.setDetail("callType");
        request.setBusyArrayStr("17");
        request.setCompanyNameTrim(false);

        // The repository is built directly with the one-row template, and get(0) takes the single
        // mapped detail.
        DetailedPersonCallNuxtEntity detail = new DetailedPersonCallNuxtRepository(oneRow, reportUtility, dateTimeUtility, dateReportUtility)
                .getDetailList(request).get(0);

        // The detail ratios come from ANSWEREDCALLRATIO and BUSYRATIO: 0.25 and 0.125.
        assertEquals(0.25f, detail.getAnsweredCallRatio());
        assertEquals(0.125f, detail.getBusyRatio());
        // The detail's average cost text comes from AVGCOST, "1.5". The person's own average cost
        // below comes from SUMAVGCOST, "3".
        assertEquals("1.5", detail.getAvgCostDetail());
        // The person-level ratios come from the SUM columns: 0.5 and 0.75.
        assertEquals(0.5f, detail.getSumAnsweredCallRatio());
        assertEquals(0.75f, detail.getSumBusyRatio());
        assertEquals("3", detail.getAvgCost());
    }
}
