/*
 * Tests the number reports without running their SQL. Repositories are built on JdbcTemplate or
 * NamedParameterJdbcTemplate subclasses that record each statement and return no rows or fixed
 * values, so the tests check fragments of the SQL text. Services are built by hand from the
 * injected beans plus a lambda repository that returns fixed entity rows, so the grid, the totals
 * and the sorting can be traced from known numbers. request() maps a form through
 * CallListReportRequestMapper while the context is cleared, and nuxtRequest() builds the other
 * request type directly. Each test signs a user in first.
 */
package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.models.entities.reports.grid.number.NumberCompanyCallEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.number.NumberSiteCallEntity;
import com.evberex.communicationsuite.models.reports.Breakdown;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.reports.grid.number.NumberAllCallRepository;
import com.evberex.communicationsuite.repositories.reports.grid.number.NumberCompanyCallNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.number.NumberCompanyCallRepository;
import com.evberex.communicationsuite.repositories.reports.grid.number.NumberDepartmentCallRepository;
import com.evberex.communicationsuite.repositories.reports.grid.number.SummaryNumberDateReportRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.ICompanyBarReportService;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.ISiteBarReportService;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.settings.IUpdateCallTablesService;
import com.evberex.communicationsuite.services.reports.grid.number.NumberCompanyCallService;
import com.evberex.communicationsuite.services.reports.grid.number.NumberSiteCallService;
import com.evberex.communicationsuite.utilities.HeaderUtility;
import com.evberex.communicationsuite.utilities.PhoneNumberFormat;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.Context;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestMapper;

import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.util.LinkedMultiValueMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Number reports. Every number query names each number through the product database's
 * own function dbo.getUserDefinitionString, which only SQL Server has, so the test follows the
 * code instead: the SQL the company report builds from the request, and the grid the service
 * builds from the rows of that query.
 */
class NumberReportJobTest extends JobTestSupport {

    /**
     * Real beans handed to the hand-built repositories and services; only the data access is
     * replaced in these tests.
     */
    @Autowired private CallListReportRequestMapper mapper;
    @Autowired private DataSource dataSource;
    @Autowired private HeaderUtility headerUtility;
    @Autowired private PhoneNumberFormat phoneNumberFormat;
    @Autowired private IReportOptionsService reportOptionsService;
    @Autowired private IPermissionsRepository permissionsRepository;
    @Autowired private IUpdateCallTablesService updateCallTablesService;
    @Autowired private ReportUtility reportUtility;
    @Autowired private ICompanyBarReportService companyBarReportService;

    @Test
    void buildsTheCompanyQueryAndTheGridOfNumbers() throws Exception {
        User user = signIn("number-reader", 1);
        CallListReportRequest request = request();
        List<String> statements = new ArrayList<>();
        // Records the SQL and returns no rows; getCompanyCallList needs only this query overload.
        JdbcTemplate recording = new JdbcTemplate(dataSource) {
            @Override
            public <T> List<T> query(String sql, RowMapper<T> rowMapper) {
                statements.add(sql);
                return List.of();
            }
        };

        // Built directly rather than injected, so the call produces only the recorded statement.
        new NumberCompanyCallRepository(recording).getCompanyCallList(request);

        String sql = statements.get(0);
        // The form's start and end dates are widened to whole days, from 00:00:00 on the first day
        // to 23:59:59 on the last.
        assertTrue(sql.contains("(oc.STARTDATETIME BETWEEN '2026-11-01 00:00:00' AND '2026-11-30 23:59:59'"), sql);
        assertTrue(sql.contains("AND OC.GROUPID != 0"), sql);
        // Rows ranked above 4 are folded into group 5, which gets the fixed 'DIGER' label on the
        // next check.
        assertTrue(sql.contains("CASE WHEN ROWNO > 4 THEN 5"), sql);
        assertTrue(sql.contains("CASE WHEN GROUPROWNO = 5 THEN 'DIGER'"), sql);
        // The form sorts on column 1 descending, and the statement ends with ORDER BY 5 desc.
        assertTrue(sql.endsWith("ORDER BY 5 desc"), sql);

        // rows of that query: number 5551234 called from two companies, 5559999 from one
        List<NumberCompanyCallEntity> rows = List.of(
                row("5551234", "Acme", 2, 2, 100L, 1.5, 3, 3, 150L, 2.25),
                row("5551234", "Beta", 1, 1, 50L, 0.75, 3, 3, 150L, 2.25),
                row("5559999", "Acme", 1, 1, 30L, 1.0, 1, 1, 30L, 1.0));
        // The lambda ignores the query model and always returns the three rows above.
        NumberCompanyCallService service = new NumberCompanyCallService(headerUtility, phoneNumberFormat, reportOptionsService,
                permissionsRepository, updateCallTablesService, model -> rows, reportUtility, companyBarReportService);

        // A fresh request, so nothing changed during the SQL check carries over.
        ReportResponse report = service.getCompanyNumberCalls(request(), user);

        // Three company rows collapse into two numbers, 5551234 and 5559999.
        assertEquals(2L, report.getRecordsTotal());
        // A number's row shows its sum columns (3 calls, 3 legs, 150 duration, 2.25 cost), not the
        // figures of any single company row.
        assertEquals(List.of("5551234", "3", "3", "150", "2.25"), report.getData().get(0).subList(0, 5));
        // A cost of 1.0 is formatted with two decimals as "1.00".
        assertEquals(List.of("5559999", "1", "1", "30", "1.00"), report.getData().get(1).subList(0, 5));
        // Each number's sums are counted once: calls 3+1=4, legs 3+1=4, duration 150+30=180, cost
        // 2.25+1.00=3.25.
        assertEquals(List.of("Overall total", "4", "4", "180", "3.25"), report.getGrandTotals().subList(0, 5));
    }

    @Test
    void theAllDirectionsListClosesEachUnionMemberBeforeItsOrderBy() throws Exception {
        signIn("number-all-list", 1);
        CallListReportRequest request = request();
        // Direction 0 selects the all-directions form of the list, which joins its members with
        // UNION ALL.
        request.setDirection(0);
        List<String> statements = new ArrayList<>();

        new NumberAllCallRepository(recording(statements)).getCallList(request);

        // SQL Server rejects an ORDER BY that ends a UNION member at the same level
        assertFalse(statements.get(0).matches("(?s).*ORDER BY[^()]*UNION ALL.*"), statements.get(0));
    }

    @Test
    void theAllDirectionsTotalsKeepCallDirectionTypesApartLikeTheList() throws Exception {
        signIn("number-all-totals", 1);
        CallListReportRequest request = request();
        request.setDirection(0);
        List<String> statements = new ArrayList<>();

        new NumberAllCallRepository(recording(statements)).getTotal(request);

        // The totals must group by calldirtype as well, so the directions stay apart as they do in
        // the list.
        assertTrue(statements.get(0).contains("GROUP BY tmp2.groupid, tmp2.description, tmp2.owner, tmp2.type, tmp2.calldirtype)"), statements.get(0));
    }

    @Test
    void departmentRanksKeepAUserApartFromANumberWithTheSameId() throws Exception {
        signIn("number-department", 1);
        List<String> statements = new ArrayList<>();

        new NumberDepartmentCallRepository(recording(statements)).getDepartmentCallList(request());

        String sql = statements.get(0);
        // GROUPID is a user id for call types 3 and 5 and a number id otherwise
        assertFalse(sql.matches("(?s).*PARTITION BY GROUPID[) ].*"), sql);
        // The CASE adds a flag that is 1 for call types 3 and 5, so the same GROUPID ranks once as
        // a user and once as a number, each ordered by CALLEG descending.
        assertTrue(sql.contains("ROW_NUMBER() OVER (PARTITION BY GROUPID, CASE WHEN CALLTYPE IN (3, 5) THEN 1 ELSE 0 END ORDER BY CALLEG DESC)"), sql);
    }

    @Test
    void aNuxtReportWithoutSortIsOrderedByNumber() {
        signIn("number-no-sort", 1);
        List<String> statements = new ArrayList<>();

        // The request has no sort, so the list falls back to GROUPID ascending before its OFFSET
        // paging; the two spaces in the expected text are matched literally.
        new NumberCompanyCallNuxtRepository(phoneNumberFormat, permissionsRepository, recording(statements)).getCompanyCallList(nuxtRequest(1));

        assertTrue(statements.get(0).contains("ORDER BY  GROUPID asc OFFSET"), statements.get(0));
    }

    @Test
    void theIncomingHourlyReportBucketsCallsByTheirTimeBlockIndex() {
        signIn("number-hours", 1);
        // Two time blocks, 0–12 with index 1 and 12–24 with index 2, and raw pivot columns "1" and
        // "2" to match those indexes.
        CallListReportNuxtRequest request = nuxtRequest(2);
        request.setSort("number");
        request.setDetail("hours");
        request.setCustomDateColumn("legCount");
        request.setBreakdownList(List.of(new Breakdown("0", "12", "Morning", 1), new Breakdown("12", "24", "Afternoon", 2)));
        request.setCustomRawDateColumnList(List.of("1", "2"));
        List<String> statements = new ArrayList<>();

        new SummaryNumberDateReportRepository(phoneNumberFormat, permissionsRepository, recordingNamed(statements)).getCallList(request);

        // the pivot columns are the block indexes 1 and 2, so each call must carry its block's index
        assertTrue(statements.get(0).contains("WHEN CAST(STARTDATETIME AS TIME) BETWEEN ''12:00:00'' AND ''23:59:59'' THEN ''2''"), statements.get(0));
    }

    @Test
    void monthLabelsComeOneAMonthInTheOrderOfTheMonthColumns() throws Exception {
        signIn("number-months", 1);
        CallListReportNuxtRequest request = nuxtRequest(1);
        // The start is moved a year earlier so the range crosses a year boundary.
        request.setDateStart("2025-11-01 00:00:00");
        request.setDetail("months");
        request.setCustomDateColumn("legCount");
        List<String> statements = new ArrayList<>();

        // resolveDColumns issues two named queries, one for the month numbers and one for their
        // labels, and both receive the same fixed answer from recordingNamed.
        new SummaryNumberDateReportRepository(phoneNumberFormat, permissionsRepository, recordingNamed(statements)).resolveDColumns(request);

        // raw columns are month numbers 1, 2, 11, 12 (years folded); the labels must pair with them
        assertTrue(statements.get(0).contains("SELECT DISTINCT DATEPART(MONTH, Date) AS Month"), statements.get(0));
        // The labels are aggregated in Month order, so the nth label lines up with the nth month
        // column.
        assertTrue(statements.get(1).contains("WITHIN GROUP (ORDER BY Month)"), statements.get(1));
        assertTrue(statements.get(1).contains("SELECT DISTINCT MonthName, DATEPART(MONTH, Date) AS Month FROM Dim_Date"), statements.get(1));
    }

    /**
     * Builds the list request the way the mapper reads a submitted form: date range, direction,
     * paging and one sort column.
     */
    private CallListReportRequest request() throws Exception {
        LinkedMultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("date_type", "6"); // last month: the daily call-table update (SQL Server only) is skipped
        form.add("date_start", "2026-11-01");
        form.add("date_end", "2026-11-30");
        form.add("direction", "1");
        form.add("start", "0");
        form.add("length", "10");
        form.add("order[0][column]", "1");
        form.add("order[0][dir]", "desc");
        // The mapper runs with an empty context, and the finally block puts back the signed-in
        // user's context even if mapping throws.
        Context context = ContextManager.get();
        ContextManager.clear();
        try {
            return mapper.map(form);
        } finally {
            ContextManager.set(context);
        }
    }

    /**
     * A two-month range on the first page of ten rows; each test sets its own sort, detail and
     * columns on top of this.
     */
    private CallListReportNuxtRequest nuxtRequest(int direction) {
        CallListReportNuxtRequest request = new CallListReportNuxtRequest();
        request.setDateStart("2026-11-01 00:00:00");
        request.setDateEnd("2026-12-31 23:59:59");
        request.setDirection(direction);
        request.setPage(1);
        request.setPerPage(10);
        return request;
    }

    /** Keeps the SQL of each query and returns no rows (one total row of nulls). */
    private JdbcTemplate recording(List<String> statements) {
        return new JdbcTemplate(dataSource) {
            @Override
            public <T> List<T> query(String sql, RowMapper<T> rowMapper) {
                statements.add(sql);
                return List.of();
            }

            // A null stands for the single totals row.
            @Override
            public <T> T queryForObject(String sql, RowMapper<T> rowMapper) {
                statements.add(sql);
                return null;
            }
        };
    }

    /**
     * Records named-parameter SQL: lists come back empty, and every single-value query gets the
     * fixed text "1, 2, 11, 12".
     */
    private NamedParameterJdbcTemplate recordingNamed(List<String> statements) {
        return new NamedParameterJdbcTemplate(dataSource) {
            @Override
            public <T> List<T> query(String sql, RowMapper<T> rowMapper) {
                statements.add(sql);
                return List.of();
            }

            @Override
            public <T> T queryForObject(String sql, SqlParameterSource parameters, Class<T> requiredType) {
                statements.add(sql);
                // The cast succeeds only when a String is requested, which is what both queries of
                // resolveDColumns ask for.
                return requiredType.cast("1, 2, 11, 12");
            }
        };
    }

    /**
     * One company row of a number. The sum fields are the number's totals and are repeated on each
     * of its rows; every row has distinctCompanyCount 2 and isUndefined false.
     */
    private static NumberCompanyCallEntity row(String number, String company, int calls, int legs, long duration, double cost,
                                               int sumCalls, int sumLegs, long sumDuration, double sumCost) {
        return NumberCompanyCallEntity.builder().groupId(number).companyName(company).callCount(calls).callLeg(legs)
                .duration(duration).totalCost(cost).sumCallCount(sumCalls).totalCallLeg(sumLegs).sumDuration(sumDuration)
                .sumTotalCost(sumCost).distinctCompanyCount(2).isUndefined(false).build();
    }

    @Autowired private ISiteBarReportService siteBarReportService;

    @Test
    void companyGroupsSortedByCostFollowTheCostTheyShow() throws Exception {
        User user = signIn("number-cost-sort", 1);
        CallListReportRequest request = request();
        // Sorts ascending on column 4, the cost column.
        request.setOrderColumnIndex(4);
        request.setOrderSortKeyword("asc");
        // 5551234 costs 6.00 in all, 5559999 costs 10.00, though its first company's share is lower
        List<NumberCompanyCallEntity> rows = List.of(
                row("5551234", "Acme", 1, 1, 10L, 5.0, 2, 2, 20L, 6.0),
                row("5559999", "Beta", 1, 1, 10L, 1.0, 2, 2, 20L, 10.0));
        NumberCompanyCallService service = new NumberCompanyCallService(headerUtility, phoneNumberFormat, reportOptionsService,
                permissionsRepository, updateCallTablesService, model -> rows, reportUtility, companyBarReportService);

        ReportResponse report = service.getCompanyNumberCalls(request, user);

        // Ascending by total cost puts 6.00 before 10.00, even though 5551234's own company row
        // costs 5.0, more than 5559999's 1.0.
        assertEquals("5551234", report.getData().get(0).get(0));
        assertEquals("5559999", report.getData().get(1).get(0));
    }

    @Test
    void aSiteReportWithoutASortDirectionListsItsSites() throws Exception {
        User user = signIn("number-site-no-dir", 1);
        CallListReportRequest request = request();
        // No sort direction at all, which the service must still handle.
        request.setOrderSortKeyword(null);
        List<NumberSiteCallEntity> rows = List.of(
                NumberSiteCallEntity.builder().groupId("5551234").siteName("North").callCount(2).callLeg(2).duration(100L).totalCost(1.5)
                        .sumCallCount(2).totalCallLeg(2).sumDuration(100L).sumTotalCost(1.5).distinctSiteCount(1).isUndefined(false).build());
        NumberSiteCallService service = new NumberSiteCallService(headerUtility, phoneNumberFormat, reportOptionsService,
                permissionsRepository, updateCallTablesService, model -> rows, siteBarReportService, reportUtility);

        ReportResponse report = service.getSiteNumberCalls(request, user);

        // The first number's detail holds one list per site: the name, calls, legs, duration, cost
        // with two decimals, and two empty trailing cells.
        assertEquals(List.of(List.of("North", "2", "2", "100", "1.50", "", "")), report.getRowDetail().get(0));
    }
}
