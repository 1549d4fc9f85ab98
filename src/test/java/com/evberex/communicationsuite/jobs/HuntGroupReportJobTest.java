/*
 * Checks the SQL that the hunt group report repositories build, and the grids their services make
 * of the rows. Most tests call a repository's builder method by name through reflection on the
 * unwrapped bean and collapse whitespace, so assertions can match fixed SQL fragments. Two tests
 * run the built batch through runBatch against seeded Users, HuntMembers and call rows. Grid tests
 * hand a service a repository that returns fixed entities and totals, then read formatted cells,
 * grand totals and row details. The request(), nuxtRequest() and filter() helpers set the date
 * range, company and paging that every query depends on.
 */
package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.models.reports.ValueFilters;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.models.entities.reports.grid.hunt.HuntCalleeEntity;
import com.evberex.communicationsuite.models.entities.reports.summary.CountsOfHuntGroupReport;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.hunt.callee.group.IHuntCalleeAllGroupNuxtRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.hunt.callee.group.IHuntCalleeAllGroupRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.hunt.callee.group.IHuntCalleeCompanyGroupRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.hunt.callee.group.IHuntCalleeDepartmentGroupRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.hunt.callee.group.IHuntCalleePersonGroupRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.hunt.callee.group.IHuntCalleeSiteGroupRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.hunt.callee.list.IHuntCalleeCompanyListRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.hunt.callee.list.IHuntCalleeDepartmentListRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.hunt.callee.list.IHuntCalleePersonListRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.hunt.callee.list.IHuntCalleeSiteListRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.hunt.caller.external.group.IHuntExternalCallerAllGroupRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.hunt.caller.external.group.IHuntExternalCallerCallTypeGroupRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.hunt.caller.external.group.IHuntExternalCallerCompanyGroupRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.hunt.caller.external.group.IHuntExternalCallerContactGroupRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.hunt.caller.internal.group.IHuntInternalCallerAllGroupRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.hunt.caller.internal.group.IHuntInternalCallerCompanyGroupRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.hunt.caller.internal.group.IHuntInternalCallerDepartmentGroupRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.hunt.caller.internal.group.IHuntInternalCallerPersonGroupRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.hunt.caller.internal.group.IHuntInternalCallerSiteGroupRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.reports.grid.hunt.callee.group.HuntCalleeAllGroupService;
import com.evberex.communicationsuite.services.reports.grid.hunt.caller.internal.group.HuntInternalCallerCompanyGroupService;
import com.evberex.communicationsuite.services.reports.grid.hunt.caller.internal.group.HuntInternalCallerDepartmentGroupService;
import com.evberex.communicationsuite.services.reports.grid.hunt.caller.internal.group.HuntInternalCallerPersonGroupService;
import com.evberex.communicationsuite.services.reports.grid.hunt.caller.internal.group.HuntInternalCallerSiteGroupService;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.HeaderUtility;
import com.evberex.communicationsuite.utilities.reports.HuntGroupReportUtil;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Hunt group reports (callee, all groups). The test checks the query the repository builds
 * from the request: incoming and internal end legs filtered alike, the value filters on the group
 * totals, order and paging; and the grid the service builds from the group rows.
 */
class HuntGroupReportJobTest extends JobTestSupport {

    /**
     * The real callee all-group repository whose SQL the first test reads; its service is later
     * given a fixed repository instead.
     */
    @Autowired
    private IHuntCalleeAllGroupRepository repository;

    /**
     * The real collaborators passed into each service that the tests build by hand.
     */
    @Autowired
    private IReportOptionsService reportOptionsService;

    @Autowired
    private HeaderUtility headerUtility;

    @Autowired
    private HuntGroupReportUtil huntGroupReportUtil;

    /**
     * Used to look each repository bean up by its interface type.
     */
    @Autowired
    private ApplicationContext context;

    /**
     * Builds a value filter for a column id with min and max kept as strings, so a null or
     * non-numeric bound reaches the repository as given.
     */
    private static ValueFilters filter(int id, String min, String max) {
        ValueFilters filter = new ValueFilters();
        filter.setId(id);
        filter.setMin(min);
        filter.setMax(max);
        return filter;
    }

    @Test
    void calleeGroupsAreFilteredPagedAndGridded() {
        User user = signIn("huntjob", 1);
        Integer companyId = jdbcTemplate.queryForObject("SELECT COMPANYID FROM Sites WHERE SITEID = ?", Integer.class, user.getSiteId());
        CallListReportRequest request = new CallListReportRequest();
        request.setDateStart("2026-12-01 00:00:00");
        request.setDateEnd("2026-12-07 23:59:59");
        request.setTimeType(-1);
        // The one company id is expected both on incoming calls (ic.COMPANYID) and on internal end
        // legs (inte.ENDCOMPANYID).
        request.setCompanies(List.of(companyId));
        // Start 25 with length 25 asks for the second page, seen in the SQL as OFFSET 25 ROWS
        // FETCH NEXT 25 ROWS ONLY.
        request.setStart(25);
        request.setLength(25);
        // Filter 1 bounds the leg count. Filter 3 bounds the answered ratio, given in percent, so
        // 75 to 100 becomes 0.75 to 1.0. Filter 13's minimum is not a number and is expected to
        // appear as NULL.
        request.setValueFilters(List.of(filter(1, "10", "20"), filter(3, "75", "100"), filter(13, "2; DROP TABLE Users", "5")));

        // Unwraps the proxied bean and calls reportBuilder by name, then squeezes each whitespace
        // run to one space so the checks don't depend on the SQL's layout.
        Object target = AopTestUtils.getTargetObject(repository);
        String sql = String.valueOf(ReflectionTestUtils.<Object>invokeMethod(target, "reportBuilder", request)).replaceAll("\\s+", " ");

        assertTrue(sql.contains("ic.COMPANYID IN (" + companyId + ")") && sql.contains("inte.ENDCOMPANYID IN (" + companyId + ")"), sql);
        // the WHERE stands on derived table C, where the ratio exists only as its expression
        assertTrue(sql.contains("WHERE (INTERNALLEGCOUNT BETWEEN 10 AND 20) AND ((CASE WHEN INTERNALLEGCOUNT = 0 THEN 0 ELSE ANSWERED / CAST(INTERNALLEGCOUNT AS DECIMAL(19, 4)) END) BETWEEN 0.75 AND 1.0) AND (CALLEECOUNT BETWEEN NULL AND 5)"), sql);
        assertTrue(sql.endsWith(" OFFSET 25 ROWS FETCH NEXT 25 ROWS ONLY"), sql);

        // Two groups that differ only in short-duration and fault ratios, so each value in cells 7
        // and 9 can be traced to its own group.
        HuntCalleeEntity sales = group("Sales", 11L, 0.25, 0.10);
        HuntCalleeEntity support = group("Support", 12L, 0.50, 0.0);
        // The totals carry their own short ratio 0.375, which must reach grand total cell 7 as
        // 37.5%.
        CountsOfHuntGroupReport totals = CountsOfHuntGroupReport.builder().internalLegCount(40L).answeredCount(30L)
                .unansweredCount(10L).shortDurationCount(15L).faultCount(2L).internalDuration(900L).answeredRatio(0.75)
                .unansweredRatio(0.25).shortDurationRatio(0.375).faultRatio(0.05).averageDuration(30.0).rCount(2L).build();
        // A repository that ignores the request and returns the two groups and the totals; the
        // service is built with it directly.
        IHuntCalleeAllGroupRepository rows = new IHuntCalleeAllGroupRepository() {
            @Override
            public List<HuntCalleeEntity> getCallList(CallListReportRequest r) {
                return List.of(sales, support);
            }

            @Override
            public CountsOfHuntGroupReport getTotal(CallListReportRequest r) {
                return totals;
            }
        };
        request.setDateType(9);
        request.setDigitsAfterFloatPoint(2);

        // Ratios arrive as fractions and leave as percentages: 0.25 is expected as percent(25),
        // that is Formatter on "25.0" with 2 digits, plus "%".
        ReportResponse response = new HuntCalleeAllGroupService(rows, reportOptionsService, headerUtility, huntGroupReportUtil).getCallList(request, user);

        assertEquals(2, response.getData().size());
        assertEquals("Sales", response.getData().get(0).get(0));
        // each group shows its own short-duration and fault ratios (cells 7 and 9), not the overall ones
        assertEquals(percent(25), response.getData().get(0).get(7));
        assertEquals(percent(50), response.getData().get(1).get(7));
        assertEquals(percent(10), response.getData().get(0).get(9));
        assertEquals(percent(37.5f), response.getGrandTotals().get(7));
        assertEquals(2L, response.getRecordsTotal());
    }

    @Test
    void averageDurationFiltersCompareTheGivenSeconds() {
        CallListReportRequest request = request(signIn("huntavg", 1));
        // Filter 11 on the callee report bounds the average duration expression, which ends in
        // ELSE 0 END, by the seconds given, unchanged.
        request.setValueFilters(List.of(filter(11, "60", "120")));
        String callee = sql(IHuntCalleeAllGroupRepository.class, request);
        assertTrue(callee.contains("ELSE 0 END) BETWEEN 60 AND 120)"), callee);

        request.setValueFilters(List.of(filter(7, "60", "120")));
        // Caller reports use filter 7 on AVGDURATION. The optional ".0" lets an integer or a
        // decimal rendering of 60 and 120 pass, but any other scaling of the bounds fails.
        Pattern seconds = Pattern.compile("AVGDURATION BETWEEN 60(\\.0)? AND 120(\\.0)?\\)");
        // Each external and internal caller repository listed must keep the bounds in seconds.
        for (Class<?> type : List.of(IHuntExternalCallerAllGroupRepository.class, IHuntExternalCallerCallTypeGroupRepository.class,
                IHuntExternalCallerCompanyGroupRepository.class, IHuntExternalCallerContactGroupRepository.class,
                IHuntInternalCallerAllGroupRepository.class, IHuntInternalCallerCompanyGroupRepository.class,
                IHuntInternalCallerDepartmentGroupRepository.class, IHuntInternalCallerPersonGroupRepository.class,
                IHuntInternalCallerSiteGroupRepository.class)) {
            String sql = sql(type, request);
            assertTrue(seconds.matcher(sql).find(), type.getSimpleName() + ": " + sql);
        }
    }

    @Test
    void otherRowTakesTheSameDetailsOnEveryRun() {
        User user = signIn("huntother", 1);
        CallListReportRequest request = request(user);
        // numbering a partition by its own key leaves the order, and so the rows folded into
        // the other row, to the server
        Pattern selfOrdered = Pattern.compile("ROW_NUMBER\\(\\) OVER \\(PARTITION BY (\\w+) ORDER BY \\1\\)");
        // Each repository listed must number rows within a partition, and none may order that
        // numbering by the partitioning column alone.
        for (Class<?> type : List.of(IHuntCalleeCompanyGroupRepository.class, IHuntCalleeDepartmentGroupRepository.class,
                IHuntCalleePersonGroupRepository.class, IHuntCalleeSiteGroupRepository.class,
                IHuntCalleeCompanyListRepository.class, IHuntCalleeDepartmentListRepository.class,
                IHuntCalleePersonListRepository.class, IHuntCalleeSiteListRepository.class,
                IHuntExternalCallerCallTypeGroupRepository.class, IHuntExternalCallerCompanyGroupRepository.class,
                IHuntExternalCallerContactGroupRepository.class, IHuntInternalCallerCompanyGroupRepository.class,
                IHuntInternalCallerDepartmentGroupRepository.class, IHuntInternalCallerPersonGroupRepository.class,
                IHuntInternalCallerSiteGroupRepository.class)) {
            String sql = sql(type, request);
            assertTrue(sql.contains("ROW_NUMBER() OVER (PARTITION BY"), type.getSimpleName() + ": " + sql);
            assertFalse(selfOrdered.matcher(sql).find(), type.getSimpleName() + ": " + sql);
        }
        // The nuxt detail query, with a row limit of 3, is held to the same rule.
        String detail = nuxtDetailSql(user, 3);
        assertFalse(selfOrdered.matcher(detail).find(), detail);
    }

    @Test
    void nuxtDetailFoldsAtTheRequestedRowLimit() {
        // Row limit 3 is expected as a bind parameter for @limit, not written into the SQL.
        String sql = nuxtDetailSql(signIn("huntlimit", 1), 3);

        assertTrue(sql.startsWith("DECLARE @limit int = ?;"), sql);
        // Row numbers above the limit fold onto it: with @limit 3, a ROWNO of 5 becomes ROWNOS 3.
        assertTrue(sql.contains("CASE WHEN ROWNO > @limit THEN @limit ELSE ROWNO END AS ROWNOS"), sql);
        // No fixed cutoff of 5 may remain, so the fold follows the requested row limit.
        assertFalse(sql.contains("ROWNO > 5"), sql);
    }

    @Test
    void personGroupKeepsIdleMembersAndFoldedRowsInTheirHuntGroup() {
        User user = signIn("huntperson", 1);
        // The hunt group is itself a Users row of USERTYPE 2, whose USERID serves as HUNTID; the
        // signed-in user becomes its first member.
        jdbcTemplate.update("INSERT INTO Users (FIRSTNAME, USERNAME, USERTYPE, STATUS, DEFAULTSITEID) VALUES ('Sales', 'sales', 2, 1, ?)", user.getSiteId());
        Integer huntId = jdbcTemplate.queryForObject("SELECT MAX(USERID) FROM Users", Integer.class);
        jdbcTemplate.update("INSERT INTO HuntMembers (HUNTID, USERID, STATUS) VALUES (?, ?, 1)", huntId, user.getUserId());
        // Adds two more members who make no calls, each taking the newest USERID as its id.
        for (String idle : List.of("Idle", "Other")) {
            jdbcTemplate.update("INSERT INTO Users (FIRSTNAME, USERNAME, USERTYPE, STATUS, DEFAULTSITEID) VALUES (?, ?, 1, 1, ?)", idle, idle.toLowerCase(), user.getSiteId());
            jdbcTemplate.update("INSERT INTO HuntMembers (HUNTID, USERID, STATUS) SELECT ?, MAX(USERID), 1 FROM Users", huntId);
        }
        // A single 60-second incoming call by the signed-in user through the hunt group, with
        // ANSWERCODE 10 and no fault.
        jdbcTemplate.update("INSERT INTO Incomingcalls (USERID, COMPANYID, HUNTGROUPID, STARTDATETIME, DURATION, ANSWERCODE, ISFAULT) "
                + "VALUES (?, ?, ?, '2026-12-02 10:00:00', 60, 10, 0)", user.getUserId(), companyOf(user), huntId);
        CallListReportRequest request = request(user);
        request.setRow(2);
        request.setOrderColumnIndex(1);
        request.setOrderSortKeyword("asc");

        // Builds the person group batch, whose DECLARE carries the row limit 2, and runs it.
        List<Map<String, Object>> rows = runBatch(sql(IHuntCalleePersonGroupRepository.class, request));

        // three members at a row limit of two: one member row and one other row, both of rank 1
        assertEquals(2, rows.size(), rows.toString());
        assertEquals(Set.of(1L), rows.stream().map(r -> ((Number) r.get("DENSERANK")).longValue()).collect(Collectors.toSet()), rows.toString());
        // The member row is the one whose PERSONNEL is not "DIGER"; it must keep the hunt group's
        // id and HUNTTYPE "2HUNT-GROUP".
        Map<String, Object> member = rows.stream().filter(r -> !"DIGER".equals(r.get("PERSONNEL"))).findFirst().orElseThrow();
        assertEquals(huntId.longValue(), ((Number) member.get("HUNTGROUPID")).longValue(), rows.toString());
        assertEquals("2HUNT-GROUP", member.get("HUNTTYPE"), rows.toString());
    }

    @Test
    void personGroupLegCountFilterTakesAMissingMinimum() {
        CallListReportRequest request = request(signIn("huntmax", 1));
        // Only a maximum is sent: the missing minimum is expected as NULL inside the overall leg
        // count filter, with the rest of the query intact.
        request.setValueFilters(List.of(filter(1, null, "10")));

        String sql = sql(IHuntCalleePersonGroupRepository.class, request);

        assertTrue(sql.contains("((OVERALLLEGCOUNT BETWEEN NULL AND 10)) "), sql);
    }

    @Test
    void listsRankAndSortByColumnsAboveNine() {
        CallListReportRequest request = request(signIn("huntsort", 1));
        // A two-digit column index, 12, sorted descending.
        request.setOrderColumnIndex(12);
        request.setOrderSortKeyword("desc");
        // Index 12 means the internal average duration on the department and site lists, but the
        // internal duration on the person list.
        Map<Class<?>, String> columns = Map.of(IHuntCalleeDepartmentListRepository.class, "INTERNALAVGDURATION",
                IHuntCalleeSiteListRepository.class, "INTERNALAVGDURATION", IHuntCalleePersonListRepository.class, "INTERNALDURATION");
        columns.forEach((type, column) -> {
            String sql = sql(type, request);
            // The rank orders by the OVERALL form of the column, then by PERSONNEL; the final
            // order adds the plain column, with both columns descending.
            assertTrue(sql.contains("DENSE_RANK() OVER ( ORDER BY OVERALL" + column + " desc, PERSONNEL )"), type.getSimpleName() + ": " + sql);
            assertTrue(sql.endsWith("ORDER BY OVERALL" + column + " desc, PERSONNEL , " + column + " desc"), type.getSimpleName() + ": " + sql);
        });
    }

    /**
     * Reads the company of the user's default site through Sites; every request here filters on
     * this one company.
     */
    private Integer companyOf(User user) {
        return jdbcTemplate.queryForObject("SELECT COMPANYID FROM Sites WHERE SITEID = ?", Integer.class, user.getSiteId());
    }

    /**
     * Shared callee request: a fixed seven-day range, time type -1, and the first page of 25 rows.
     */
    private CallListReportRequest request(User user) {
        CallListReportRequest request = new CallListReportRequest();
        request.setDateStart("2026-12-01 00:00:00");
        request.setDateEnd("2026-12-07 23:59:59");
        request.setTimeType(-1);
        request.setCompanies(List.of(companyOf(user)));
        request.setStart(0);
        request.setLength(25);
        return request;
    }

    /**
     * Looks the repository bean up by type, unwraps it and calls reportBuilder, collapsing
     * whitespace as the first test does.
     */
    private String sql(Class<?> repositoryType, CallListReportRequest request) {
        Object target = AopTestUtils.getTargetObject(context.getBean(repositoryType));
        return String.valueOf(ReflectionTestUtils.<Object>invokeMethod(target, "reportBuilder", request)).replaceAll("\\s+", " ");
    }

    /**
     * Builds a nuxt detail request sorted by hunt group, page 1 of 10, detailed by sites, with the
     * given row limit, and returns reportBuilderDetail's SQL.
     */
    private String nuxtDetailSql(User user, int row) {
        CallListReportNuxtRequest request = new CallListReportNuxtRequest();
        request.setDateStart("2026-12-01 00:00:00");
        request.setDateEnd("2026-12-07 23:59:59");
        request.setCompanies(List.of(companyOf(user)));
        request.setSort("huntGroup");
        request.setPage(1);
        request.setPerPage(10);
        request.setDetail("sites");
        request.setRow(row);
        Object target = AopTestUtils.getTargetObject(context.getBean(IHuntCalleeAllGroupNuxtRepository.class));
        return String.valueOf(ReflectionTestUtils.<Object>invokeMethod(target, "reportBuilderDetail", request)).replaceAll("\\s+", " ");
    }

    /** The stand-in runs no DECLARE batch: the declared row limit is put in place of @limit. */
    private List<Map<String, Object>> runBatch(String batch) {
        Matcher declare = Pattern.compile("^DECLARE @limit int = *(\\d+);").matcher(batch);
        assertTrue(declare.find(), batch);
        // Cuts off the DECLARE and writes its digits in for each @limit, so "DECLARE @limit int =
        // 2; SELECT ... ROWNO > @limit" runs as "SELECT ... ROWNO > 2".
        return jdbcTemplate.queryForList(batch.substring(declare.end()).replace("@limit", declare.group(1)));
    }

    /**
     * Formats a percentage the way the grids are expected to: 37.5f becomes Formatter on "37.5"
     * with 2 digits, then "%".
     */
    private static String percent(float value) {
        return Formatter.formatFloatingPointPercentage(Float.toString(value), 2) + "%";
    }

    /**
     * Each group shares the same counts (20 legs, 15 answered, 5 unanswered, 5 short, 1 fault);
     * only the name, hunt id and the short and fault ratios vary.
     */
    private static HuntCalleeEntity group(String name, Long huntId, double shortRatio, double faultRatio) {
        return HuntCalleeEntity.builder().huntGroup(name).huntId(huntId).internalLegCount(20L).answeredCount(15L)
                .answeredRatio(0.75).unansweredCount(5L).unansweredRatio(0.25).shortDurationCount(5L)
                .shortDurationRatio(shortRatio).faultCount(1L).faultRatio(faultRatio).internalDuration(450L)
                .averageDuration(30.0).personnel("Ayse-12").build();
    }

    @Test
    void internalCallerHuntGroupsOfOneNameKeepTheirOwnTotals() {
        User user = signIn("huntnamesake", 1);
        // Two Users rows, both named Sales, become hunt groups, the first with one internal call
        // leg and the second with two.
        for (int legs = 1; legs <= 2; legs++) {
            jdbcTemplate.update("INSERT INTO Users (FIRSTNAME, USERNAME, USERTYPE, STATUS, DEFAULTSITEID) VALUES ('Sales', ?, 2, 1, ?)", "sales" + legs, user.getSiteId());
            Integer huntId = jdbcTemplate.queryForObject("SELECT MAX(USERID) FROM Users", Integer.class);
            for (int leg = 0; leg < legs; leg++) {
                jdbcTemplate.update("INSERT INTO Internalcalls (STARTERUSERID, STARTERCOMPANYID, HUNTGROUPID, STARTDATETIME, DURATION, ANSWERCODE, ISFAULT) "
                        + "VALUES (?, ?, ?, '2026-12-02 10:00:00', 60, 10, 0)", user.getUserId(), companyOf(user), huntId);
            }
        }
        CallListReportRequest request = request(user);

        // two hunt groups named Sales: each keeps its own legs and rank, whatever the detail unit
        for (Class<?> type : List.of(IHuntInternalCallerPersonGroupRepository.class, IHuntInternalCallerCompanyGroupRepository.class,
                IHuntInternalCallerDepartmentGroupRepository.class, IHuntInternalCallerSiteGroupRepository.class)) {
            // Had the groups been merged by name, the query would give one row of 3 legs; instead
            // each must give its own 1 and 2 and a rank of its own.
            List<Map<String, Object>> rows = runBatch(sql(type, request));
            assertEquals(List.of(1L, 2L), rows.stream().map(r -> ((Number) r.get("OVERALLINTERNALLEGCOUNT")).longValue()).sorted().toList(), type.getSimpleName() + ": " + rows);
            assertEquals(Set.of(1L, 2L), rows.stream().map(r -> ((Number) r.get("DENSERANK")).longValue()).collect(Collectors.toSet()), type.getSimpleName() + ": " + rows);
        }

        // The same two names at grid level, with hunt ids 11 and 12.
        HuntCalleeEntity first = group("Sales", 11L, 0.0, 0.0);
        HuntCalleeEntity second = group("Sales", 12L, 0.0, 0.0);
        for (HuntCalleeEntity entity : List.of(first, second)) {
            // Overall legs are set to the hunt id, 11 and 12, so each grid row shows which group
            // it came from; the totals' 23 is their sum.
            entity.setOverallInternalLegCount(entity.getHuntId());
            entity.setOverallAnsweredCount(0L);
            entity.setOverallUnansweredCount(0L);
            entity.setOverallInternalDuration(0L);
            entity.setDistinctCount(1);
        }
        CountsOfHuntGroupReport totals = CountsOfHuntGroupReport.builder().internalLegCount(23L).answeredCount(0L).unansweredCount(0L)
                .internalDuration(0L).averageDuration(0.0).answeredRatio(0.0).unansweredRatio(0.0).rCount(2L).build();
        List<HuntCalleeEntity> groups = List.of(first, second);
        request.setDigitsAfterFloatPoint(2);
        // Suppliers delay building each service until the loop, where each is built and called in
        // turn with its own repository proxy.
        List<Supplier<ReportResponse>> grids = List.of(
                () -> new HuntInternalCallerPersonGroupService(stub(IHuntInternalCallerPersonGroupRepository.class, groups, totals),
                        reportOptionsService, headerUtility, huntGroupReportUtil).getCallList(request, user),
                () -> new HuntInternalCallerCompanyGroupService(stub(IHuntInternalCallerCompanyGroupRepository.class, groups, totals),
                        reportOptionsService, headerUtility, huntGroupReportUtil).getCallList(request, user),
                () -> new HuntInternalCallerDepartmentGroupService(stub(IHuntInternalCallerDepartmentGroupRepository.class, groups, totals),
                        reportOptionsService, headerUtility, huntGroupReportUtil).getCallList(request, user),
                () -> new HuntInternalCallerSiteGroupService(stub(IHuntInternalCallerSiteGroupRepository.class, groups, totals),
                        reportOptionsService, headerUtility, huntGroupReportUtil).getCallList(request, user));

        for (Supplier<ReportResponse> grid : grids) {
            ReportResponse response = grid.get();
            // one grid row, with its own caller rows, per hunt group id
            assertEquals(List.of("11", "12"), response.getData().stream().map(row -> row.get(1)).toList(), response.getReportId() + ": " + response.getData());
            assertEquals(2, response.getRowDetail().size(), response.getReportId() + ": " + response.getRowDetail());
        }
    }

    /** A repository that returns the given rows and totals. */
    private static <T> T stub(Class<T> type, List<HuntCalleeEntity> rows, CountsOfHuntGroupReport totals) {
        // A JDK dynamic proxy: a call named getCallList returns the rows, and any other call
        // returns the totals, whatever the arguments.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> "getCallList".equals(method.getName()) ? rows : totals));
    }

    @Test
    void nuxtDetailRanksAndPagesByColumnsItsTablesDefine() {
        CallListReportNuxtRequest request = nuxtRequest(signIn("huntranksort", 1));
        // Captures the column the detail rank orders by, and everything between DENSERANK and the
        // next FROM.
        Pattern rank = Pattern.compile("DENSE_RANK\\(\\) OVER \\( ORDER BY (\\w+) \\w+, HUNTGROUP [^)]*\\) DENSERANK(.*?) FROM ");

        // the stand-in can't run the detail batch (its member count subquery), so its SQL is read
        for (String sort : List.of("-legCount", "answeredCount", "answeredCallRatio", "-unansweredCallRatio", "shortDurationRatio", "faultRatio", "duration", "-averageDuration")) {
            // A leading minus is the descending form of a sort key, as -legCount later yields
            // LEGCOUNT DESC.
            request.setSort(sort);
            String sql = nuxtSql("reportBuilderDetail", request);
            Matcher ranked = rank.matcher(sql);
            assertTrue(ranked.find(), sort + ": " + sql);
            String column = ranked.group(1);
            // the rank's own select list defines nothing: the column it orders by comes from the table under it
            assertEquals("", ranked.group(2).trim(), sort + ": " + sql);
            // The rank's column must be aliased AS that column somewhere after the rank, in the
            // table the rank reads from.
            assertTrue(Pattern.compile(" AS " + column + "\\b").matcher(sql.substring(ranked.end())).find(), sort + ": " + sql);
            // the page is ordered by the same column, which the outermost table holds
            assertTrue(sql.substring(sql.lastIndexOf(" ORDER BY ")).startsWith(" ORDER BY " + column + " "), sort + ": " + sql);
            // The outermost select is the text before the FROM ( that follows (SELECT
            // HUNTGROUPID,; the column must appear in its list as an alias or a listed name.
            String outer = sql.substring(0, sql.indexOf(" FROM (", sql.indexOf("(SELECT HUNTGROUPID,")));
            assertTrue(Pattern.compile("(AS|,) " + column + "[ ,]").matcher(outer).find(), sort + ": " + outer);
        }
    }

    @Test
    void nuxtQueriesKeepHuntGroupsOfOneNameApart() {
        CallListReportNuxtRequest request = nuxtRequest(signIn("huntnuxtnamesake", 1));
        // -legCount makes the leg count the leading key of both the rank and the page order.
        request.setSort("-legCount");
        // The negative lookahead allows PARTITION BY HUNTGROUPID and PARTITION BY HUNTGROUP,
        // HUNTGROUPID, but catches a partition on the name alone.
        Pattern byNameAlone = Pattern.compile("PARTITION BY HUNTGROUP(?!ID|, HUNTGROUPID)");

        // two hunt groups named Sales: no window of the list, totals or detail sums, numbers or
        // picks their calls by the name alone, and the rank and page order set them apart
        for (String builder : List.of("reportBuilder", "reportTotalBuilder", "reportBuilderDetail")) {
            String sql = nuxtSql(builder, request);
            assertFalse(byNameAlone.matcher(sql).find(), builder + ": " + sql);
        }
        String detail = nuxtSql("reportBuilderDetail", request);
        // After the leg count, ties break by name and then by id, so two groups named Sales get
        // distinct ranks.
        assertTrue(detail.contains("ORDER BY LEGCOUNT DESC, HUNTGROUP , HUNTGROUPID ) DENSERANK"), detail);
        // Page 1 with 10 per page becomes OFFSET 0, so pages are counted from 1.
        assertTrue(detail.endsWith("ORDER BY LEGCOUNT DESC, HUNTGROUP , HUNTGROUPID OFFSET 0 ROWS FETCH NEXT 10 ROWS ONLY"), detail);
    }

    /**
     * Shared nuxt request: the same range and company, page 1 of 10, detailed by sites, with row
     * limit 3; each caller sets its own sort.
     */
    private CallListReportNuxtRequest nuxtRequest(User user) {
        CallListReportNuxtRequest request = new CallListReportNuxtRequest();
        request.setDateStart("2026-12-01 00:00:00");
        request.setDateEnd("2026-12-07 23:59:59");
        request.setCompanies(List.of(companyOf(user)));
        request.setPage(1);
        request.setPerPage(10);
        request.setDetail("sites");
        request.setRow(3);
        return request;
    }

    /**
     * Like sql(), but for the nuxt repository and whichever of its builder methods the caller
     * names.
     */
    private String nuxtSql(String builder, CallListReportNuxtRequest request) {
        Object target = AopTestUtils.getTargetObject(context.getBean(IHuntCalleeAllGroupNuxtRepository.class));
        return String.valueOf(ReflectionTestUtils.<Object>invokeMethod(target, builder, request)).replaceAll("\\s+", " ");
    }
}
