/*
 * Tests the trunk report. One set inserts trunks and call legs into the test database and calls
 * getTrunkList, checking counts, sums and the refusal once the right is lowered. Another set looks
 * up each port-group repository bean, unwraps it and calls its private reportQueryBuilder by
 * reflection, then matches patterns against the SQL or runs it through runBatch. request() builds
 * a request through the mapper with the context cleared and then restored, while detailRequest()
 * sets the fields by hand for the SQL builders. insertTrunk and the new companies read back their
 * id with MAX, so each assumes it made the newest row.
 */
package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.models.reports.ValueFilters;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.portGroups.IDetailedGatewayGroupCallRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.portGroups.details.IPortGroupsDetailsCompanyRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.portGroups.details.IPortGroupsDetailsDepartmentRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.portGroups.details.IPortGroupsDetailsDirectionRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.portGroups.details.IPortGroupsDetailsPersonRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.portGroups.details.IPortGroupsDetailsPortRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.portGroups.details.IPortGroupsDetailsSiteRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.portGroups.list.IPortGroupsCompanyRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.portGroups.list.IPortGroupsDepartmentRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.portGroups.list.IPortGroupsDirectionRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.portGroups.list.IPortGroupsPersonRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.portGroups.list.IPortGroupsPortRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.portGroups.list.IPortGroupsSiteRepository;
import com.evberex.communicationsuite.services.interfaces.reports.grid.portGroups.list.IPortGroupsAllService;
import com.evberex.communicationsuite.utilities.context.Context;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.util.LinkedMultiValueMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Port group (trunk) reports, the list of trunks with their calls. The form is mapped
 * with no user in the context (the mapper's company-name-trim lookup is a DECLARE batch that only
 * SQL Server runs) and the service under PortGroupsAllController is called.
 */
class PortGroupReportJobTest extends JobTestSupport {

    @Autowired
    private CallListReportRequestMapper mapper;

    @Autowired
    private IPortGroupsAllService portGroupsAllService;

    /**
     * Used to fetch repository beans by interface in sql() and gatewayDetailSql().
     */
    @Autowired
    private ApplicationContext context;

    /**
     * The six detail repositories whose SQL the other-row tests check;
     * otherRowTakesTheSameRowsOnEveryRun adds the six list repositories to them.
     */
    private static final List<Class<?>> DETAIL_REPOSITORIES = List.of(IPortGroupsDetailsCompanyRepository.class,
            IPortGroupsDetailsDepartmentRepository.class, IPortGroupsDetailsDirectionRepository.class,
            IPortGroupsDetailsPersonRepository.class, IPortGroupsDetailsPortRepository.class, IPortGroupsDetailsSiteRepository.class);

    @Test
    void listsTheTrunksWithTheirCallsAndRefusesAUserLevelReader() throws Exception {
        User user = signIn("trunk-reader", 1);
        grant(user.getProfileId(), "report.grid.trunk-group.list.all", 5, 0);
        // The highest RIGHTID is taken as the row grant just added; it is lowered at the end of
        // the test.
        Integer right = jdbcTemplate.queryForObject("SELECT MAX(RIGHTID) FROM Rights", Integer.class);
        int trunkA = insertTrunk(user, "Trunk-A");
        int trunkB = insertTrunk(user, "Trunk-B");
        // Trunk A gets one call of two legs, 60 and 30 s costing 1.00 and 0.50, and trunk B one
        // leg of 90 s at 2.00; the November leg falls before date_start and adds nothing.
        insertCall(user, trunkA, "2026-12-01 09:00:00", 60, 1, "1.00");
        insertCall(user, trunkA, "2026-12-01 09:00:30", 30, 2, "0.50"); // second leg of the same call
        insertCall(user, trunkB, "2026-12-02 10:00:00", 90, 1, "2.00");
        insertCall(user, trunkB, "2026-11-02 10:00:00", 999, 1, "9.00"); // outside the range
        CallListReportRequest request = request(user);

        ReportResponse report = portGroupsAllService.getTrunkList(request, user);

        assertEquals(2L, report.getRecordsTotal());
        // Totals traced from the legs in range: 2 calls (the legs with order 1), 3 legs, 60+30+90
        // = 180 s and 1.00+0.50+2.00 = 3.50.
        assertEquals(List.of("Overall total", "2", "3", "180", "3.50"), report.getGrandTotals());
        List<? extends List<String>> rows = report.getData();
        // Trunk A folds its two legs into 1 call of 2 legs, 90 s and 1.50; rows come in the
        // ascending order of column 0, the trunk name.
        assertEquals(List.of("Trunk-A", "1", "2", "90", "1.50"), rows.get(0).subList(0, 5));
        assertEquals(List.of("Trunk-B", "1", "1", "90", "2.00"), rows.get(1).subList(0, 5));

        // With READF of that right set to 1, the same call must throw AuthorizedException.
        jdbcTemplate.update("UPDATE Rights SET READF = 1 WHERE RIGHTID = ?", right);
        assertThrows(AuthorizedException.class, () -> portGroupsAllService.getTrunkList(request(user), user));
    }

    @Test
    void directionAllFiltersEachTrunkOnItsCallsOfBothDirections() throws Exception {
        User user = signIn("trunk-both", 1);
        grant(user.getProfileId(), "report.grid.trunk-group.list.all", 5, 0);
        int trunk = insertTrunk(user, "Trunk-A");
        insertCall(user, trunk, "2026-12-01 09:00:00", 60, 1, "1.00");
        insertCall(user, trunk, "2026-12-01 10:00:00", 60, 1, "1.00");
        // An incoming leg on the same trunk, written to Incomingcalls with no cost.
        insertCall("Incomingcalls", user, trunk, "2026-12-01 11:00:00", 60, 1, "0.00");
        CallListReportRequest request = request(user);
        // Direction 0, against the 1 that request() maps, makes the report count the trunk's legs
        // from both call tables.
        request.setDirection(0);
        request.setValueFilters(List.of(ValueFilters.builder().id(1).min("3").max("3").build()));

        ReportResponse report = portGroupsAllService.getTrunkList(request, user);

        // two outgoing calls and one incoming: only the trunk's three calls together are 3
        assertEquals(1L, report.getRecordsTotal());
        // The trunk's first two cells are its name and the count of 3.
        assertEquals(List.of("Trunk-A", "3"), report.getData().get(0).subList(0, 2));
    }

    @Test
    void otherRowRecomputesItsRatiosAndAveragesFromTheFoldedCounts() {
        User user = signIn("trunk-other", 1);
        int trunk = insertTrunk(user, "Trunk-A");
        List<Integer> companies = new ArrayList<>();
        for (String company : List.of("Alpha", "Beta", "Gamma")) {
            jdbcTemplate.update("INSERT INTO Company (COMPANYNAME, STATUS) VALUES (?, 1)", company);
            // The highest COMPANYID is taken as the company just inserted.
            companies.add(jdbcTemplate.queryForObject("SELECT MAX(COMPANYID) FROM Company", Integer.class));
            insertCall(user, trunk, "2026-12-01 09:00:00", 60, 1, "1.00");
            // Moves the leg just added to that company and gives it ANSWERCODE 10.
            jdbcTemplate.update("UPDATE Outgoingcalls SET COMPANYID = ?, ANSWERCODE = 10 WHERE ID = (SELECT MAX(ID) FROM Outgoingcalls)", companies.get(companies.size() - 1));
        }
        CallListReportRequest request = detailRequest(user);
        request.setCompanies(companies);
        // A row limit of 2 for the detail SQL, so two of the three companies are folded into the
        // other row.
        request.setRow(2);

        // Runs the company detail SQL against the test database with its row limit written in.
        List<Map<String, Object>> rows = runBatch(sql(IPortGroupsDetailsCompanyRepository.class, request));

        // three answered 60 s legs at a row limit of two: one company row and one other row of two legs
        Map<String, Object> other = rows.stream().filter(r -> "DIGER".equals(r.get("PERSONNEL"))).findFirst().orElseThrow();
        // Worked numbers: both folded legs are answered, so the ratio is 2/2 = 1.0 and the average
        // is 120/2 = 60 s.
        assertEquals(2, ((Number) other.get("LEGCOUNT")).intValue(), rows.toString());
        assertEquals(1.0, ((Number) other.get("ANSWEREDRATIO")).doubleValue(), 1e-9, rows.toString());
        assertEquals(60.0, ((Number) other.get("AVGDURATION")).doubleValue(), 1e-9, rows.toString());
        // Matches a SUM over a ratio or average column, such as SUM(ANSWEREDRATIO) or
        // SUM(AVGDURATION); summing the two folded ratios of 1.0 would give 2.0, not the 1.0
        // above.
        Pattern summed = Pattern.compile("SUM\\((\\w+RATIO(DETAIL)?|AVG\\w+)\\)");
        // The same request is built by each detail repository, and none may sum a ratio or an
        // average.
        for (Class<?> type : DETAIL_REPOSITORIES) {
            String sql = sql(type, request);
            assertFalse(summed.matcher(sql).find(), type.getSimpleName() + ": " + sql);
        }
        String detail = gatewayDetailSql(user);
        assertFalse(summed.matcher(detail).find(), detail);
    }

    @Test
    void otherRowTakesTheSameRowsOnEveryRun() {
        User user = signIn("trunk-order", 1);
        CallListReportRequest request = detailRequest(user);
        // numbering a partition by its own key leaves the rows folded into the other row to the server
        Pattern selfOrdered = Pattern.compile("ROW_NUMBER\\(\\) over \\(PARTITION BY (\\w+) ORDER BY \\1\\)", Pattern.CASE_INSENSITIVE);
        List<Class<?>> types = new ArrayList<>(DETAIL_REPOSITORIES);
        types.addAll(List.of(IPortGroupsCompanyRepository.class, IPortGroupsDepartmentRepository.class, IPortGroupsDirectionRepository.class,
                IPortGroupsPersonRepository.class, IPortGroupsPortRepository.class, IPortGroupsSiteRepository.class));
        for (Class<?> type : types) {
            String sql = sql(type, request);
            // Every builder must number its rows within each PORTGROUPNAME.
            assertTrue(sql.contains("ROW_NUMBER() over (PARTITION BY PORTGROUPNAME"), type.getSimpleName() + ": " + sql);
            // selfOrdered refers back to the partition column with \1, so it matches only
            // PARTITION BY X ORDER BY X with the same name; no builder may number that way.
            assertFalse(selfOrdered.matcher(sql).find(), type.getSimpleName() + ": " + sql);
        }
        // The gateway detail builder is held to the same pattern.
        String detail = gatewayDetailSql(user);
        assertFalse(selfOrdered.matcher(detail).find(), detail);
    }

    private CallListReportRequest request(User user) throws Exception {
        LinkedMultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("date_start", "2026-12-01");
        form.add("date_end", "2026-12-31");
        form.add("direction", "1");
        form.add("start", "0");
        form.add("length", "10");
        form.add("order[0][column]", "0");
        form.add("order[0][dir]", "asc");
        // The signed-in context is saved, then cleared while the mapper runs.
        Context context = ContextManager.get();
        ContextManager.clear();
        try {
            CallListReportRequest request = mapper.map(form);
            // Companies and viewer are set after mapping, from the user rather than the form.
            request.setCompanies(List.of(user.getCompanyId()));
            request.setViewerUserId(user.getUserId());
            return request;
        } finally {
            // Restored in finally, so the signed-in user is back even when map throws.
            ContextManager.set(context);
        }
    }

    private CallListReportRequest detailRequest(User user) {
        // Built by setters, with no mapper and no database lookup; the dates carry their own times
        // of day.
        CallListReportRequest request = new CallListReportRequest();
        request.setDateStart("2026-12-01 00:00:00");
        request.setDateEnd("2026-12-31 23:59:59");
        request.setTimeType(-1);
        request.setDirection(1);
        request.setShowDetails(0);
        request.setCompanies(List.of(user.getCompanyId()));
        request.setStart(0);
        request.setLength(10);
        return request;
    }

    private String sql(Class<?> repositoryType, CallListReportRequest request) {
        Object target = AopTestUtils.getTargetObject(context.getBean(repositoryType));
        // String.valueOf turns a null result into "null"; collapsing each run of whitespace to one
        // space lets the patterns match SQL that spans lines.
        return String.valueOf(ReflectionTestUtils.<Object>invokeMethod(target, "reportQueryBuilder", request)).replaceAll("\\s+", " ");
    }

    private String gatewayDetailSql(User user) {
        CallListReportNuxtRequest request = new CallListReportNuxtRequest();
        request.setDateStart("2026-12-01 00:00:00");
        request.setDateEnd("2026-12-31 23:59:59");
        request.setCompanies(List.of(user.getCompanyId()));
        request.setDirection(1);
        request.setSort("trunkGroup");
        request.setPage(1);
        request.setPerPage(10);
        request.setDetail("companies");
        request.setRow(2);
        Object target = AopTestUtils.getTargetObject(context.getBean(IDetailedGatewayGroupCallRepository.class));
        // Uses the same detail (companies) and row limit of 2 as the other-row test; true and 0
        // are passed to reportDetailQueryBuilder as they stand.
        return String.valueOf(ReflectionTestUtils.<Object>invokeMethod(target, "reportDetailQueryBuilder", request, true, 0)).replaceAll("\\s+", " ");
    }

    /** The stand-in runs no DECLARE batch: the declared row limit is put in place of @limit. */
    private List<Map<String, Object>> runBatch(String batch) {
        // The pattern is anchored at the start, so the batch must open with its DECLARE, or
        // assertTrue fails and shows the batch. For "DECLARE @limit int = 2; SELECT TOP (@limit)
        // ..." the query run is "SELECT TOP (2) ...".
        Matcher declare = Pattern.compile("^DECLARE @limit int = *(\\d+);").matcher(batch);
        assertTrue(declare.find(), batch);
        // Every occurrence of @limit is replaced by the declared digits.
        return jdbcTemplate.queryForList(batch.substring(declare.end()).replace("@limit", declare.group(1)));
    }

    private int insertTrunk(User user, String name) {
        jdbcTemplate.update("INSERT INTO Portgroups (PORTGROUPNAME, COMPANYID, SITEID, STATUS) VALUES (?, ?, ?, 1)", name, user.getCompanyId(), user.getSiteId());
        // Reads back the highest PORTGROUPNO as the id of the trunk just added.
        return jdbcTemplate.queryForObject("SELECT MAX(PORTGROUPNO) FROM Portgroups", Integer.class);
    }

    private void insertCall(User user, int trunk, String start, int duration, int legOrder, String cost) {
        // Writes an outgoing leg by default.
        insertCall("Outgoingcalls", user, trunk, start, duration, legOrder, cost);
    }

    private void insertCall(String table, User user, int trunk, String start, int duration, int legOrder, String cost) {
        // The table name is joined into the SQL text, since JDBC binds only values. The other
        // values come from the user and the arguments, with fixed extension, number and type
        // values. The cost string becomes a BigDecimal so amounts such as 0.50 keep their exact
        // decimal value.
        jdbcTemplate.update("INSERT INTO " + table + " (USERID, COMPANYID, SITEID, DEPARTMENTID, EXT, TELNO, STARTDATETIME, DURATION, COST, CALLTYPE, CALLDIRTYPE, STATUS, LEGORDER, PORTGROUPNO, GROUPID) "
                + "VALUES (?, ?, ?, ?, '200', '5551234', ?, ?, ?, 2, 1, 1, ?, ?, 0)",
                user.getUserId(), user.getCompanyId(), user.getSiteId(), user.getDepartmentId(), start, duration, new java.math.BigDecimal(cost), legOrder, trunk);
    }

    @Test
    void aRatioFilterWithOneBoundIsTakenLikeTheOtherFilters() {
        User user = signIn("trunk-ratio", 1);
        int trunk = insertTrunk(user, "Trunk-A");
        insertCall(user, trunk, "2026-12-01 09:00:00", 60, 1, "1.00");
        // Marks the only leg answered, so the trunk's ratio is 1, which is 100 once the SQL
        // multiplies it by 100.
        jdbcTemplate.update("UPDATE Outgoingcalls SET ANSWERCODE = 10 WHERE ID = (SELECT MAX(ID) FROM Outgoingcalls)");
        CallListReportRequest request = detailRequest(user);
        // Filter 4 between 50 and 100 lets that 100 through, so rows come back.
        request.setValueFilters(List.of(ValueFilters.builder().id(4).min("50").max("100").build()));
        assertFalse(runBatch(sql(IPortGroupsDetailsDirectionRepository.class, request)).isEmpty());

        // a bound left out is NULL, as in the count filters, so no trunk passes
        request.setValueFilters(List.of(ValueFilters.builder().id(4).min("50").build()));
        assertEquals(List.of(), runBatch(sql(IPortGroupsDetailsDirectionRepository.class, request)));
        List<Class<?>> types = new ArrayList<>(DETAIL_REPOSITORIES);
        types.add(com.evberex.communicationsuite.repositories.interfaces.reports.grid.portGroups.details.IPortGroupsDetailsAllRepository.class);
        // With an empty min, each of these filter ids must give the ratio test RATIO * 100 BETWEEN
        // NULL or '' AND 75, quoted or not, in every detail repository including the All one.
        for (int id : List.of(4, 7, 9, 12, 14, 16)) {
            request.setValueFilters(List.of(ValueFilters.builder().id(id).min("").max("75").build()));
            for (Class<?> type : types) {
                String sql = sql(type, request);
                assertTrue(sql.matches(".*RATIO \\* 100 BETWEEN (NULL|'') AND '?75'?\\).*"), type.getSimpleName() + " " + id + ": " + sql);
            }
        }
    }
}
