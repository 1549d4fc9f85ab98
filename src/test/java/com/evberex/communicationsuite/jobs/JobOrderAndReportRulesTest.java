/*
 * Checks how the report filters and repositories turn a request into SQL, and how the job order
 * tracking controller rejects bad input. Most tests build a request, call a filter or a private
 * query builder, and compare the SQL string it returns. Some tests run that SQL against the test
 * database instead, or call the controller and read back the status code and the rows. Private
 * builders are reached by unwrapping the Spring proxy with AopTestUtils and calling them by name
 * through ReflectionTestUtils, so renaming those methods fails here at run time, not at compile
 * time. The company summary test hands its repository a template that answers every query with one
 * fixed row.
 */
package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.controllers.joborders.JobOrderTrackingController;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.entities.reports.grid.SummaryJobOrdersResponseCompany;
import com.evberex.communicationsuite.models.filters.reports.BillReportsFilter;
import com.evberex.communicationsuite.models.filters.reports.CurrentUsageReportFilter;
import com.evberex.communicationsuite.models.filters.reports.JobOrdersReportFilter;
import com.evberex.communicationsuite.models.reports.DateRange;
import com.evberex.communicationsuite.models.reports.ExportDefinition;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.requests.CurrentUsageReportRequest;
import com.evberex.communicationsuite.models.reports.requests.JobOrderReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.cousecode.IAllCauseCodeReportRepository;
import com.evberex.communicationsuite.repositories.joborders.JobOrderRepository;
import com.evberex.communicationsuite.repositories.joborders.SummaryCompanyJobOrderRepository;
import com.evberex.communicationsuite.services.reports.grid.concurrentlyUsage.ConcurrentlyUsageAllReportService;
import com.evberex.communicationsuite.utilities.reports.BillReportsUtility;
import com.evberex.communicationsuite.utilities.reports.CauseCodeReportUtility;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.util.LinkedMultiValueMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The rules under the job order, bill, cause code and concurrent usage reports: the bill and
 * current usage where-clauses, the cause code count batch and form check, the concurrency report's
 * single range, the tracking update's checks and the bill heat map's scale.
 */
class JobOrderAndReportRulesTest extends JobTestSupport {

    @Autowired
    private IAllCauseCodeReportRepository causeCodeRepository;

    @Autowired
    private CauseCodeReportUtility causeCodeReportUtility;

    /**
     * The English bundle passed to the cause code form check; the refusal text it produces is
     * compared word for word further down.
     */
    private final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale("en"));

    @Autowired
    private ConcurrentlyUsageAllReportService concurrencyService;

    @Autowired
    private JobOrderTrackingController trackingController;

    /**
     * Five numbers go through the bill filter. The exact one goes into IN, the one with % goes
     * into LIKE, and the one with a leading ! goes into NOT IN. The bare "!" and the blank entry
     * add nothing. The line types form their own ANDed group.
     */
    @Test
    void billWhereClauseSplitsNumbersIntoExactPatternAndExcludedOnes() {
        BillListReportRequest request = new BillListReportRequest();
        request.setGsmNo(List.of("5321112233", "532%", "!5329998877", "!", " "));
        request.setLineType(List.of(1, 2));

        assertEquals(" WHERE  ((L.GSMNO IN ('5321112233') OR L.GSMNO LIKE '532%' COLLATE SQL_Latin1_General_CP1_CI_AI)"
                        + " AND NOT L.GSMNO IN ('5329998877'))  AND ( L.LINETYPE IN ( 1,2)) ",
                new BillReportsFilter().getWhereClause(request).toString());
        // A request with no filters yields an empty string, not a bare WHERE.
        assertEquals("", new BillReportsFilter().getWhereClause(new BillListReportRequest()).toString());
    }

    /**
     * The month clause always starts with Day=1. The start/end pair and each extra DateRange each
     * add a BETWEEN whose start is moved to the first day of its month by DATEADD/DATEDIFF. Here
     * 2026-01-01..2026-03-31 and 2026-06-01..2026-06-30 give two ANDed conditions.
     */
    @Test
    void billMonthClauseJoinsDatesAndRangesAndUndefinedTypesMatchUnlistedValues() {
        BillListReportRequest request = new BillListReportRequest();
        request.setDateStart("2026-01-01");
        request.setDateEnd("2026-03-31");
        request.setDateRanges(List.of(new DateRange("2026-06-01", "2026-06-30")));
        // Setting TYPE2 and TYPE3 to 0 keeps only item types whose TYPE2 and TYPE3 are both
        // unlisted values. Of the three rows inserted below, 'listed package' (TYPE2 2) and
        // 'listed voice' (TYPE3 2) drop out, which leaves only 'both unlisted' (9, 12).
        request.setType2(List.of((short) 0));
        request.setType3(List.of((short) 0));

        assertEquals(" WHERE Day=1  AND ( Date BETWEEN DATEADD(MONTH, DATEDIFF(MONTH, 0,  '2026-01-01'), 0) AND ' 2026-03-31 ') "
                        + " AND ( Date BETWEEN DATEADD(MONTH, DATEDIFF(MONTH, 0,  '2026-06-01'), 0) AND '2026-06-30') ",
                new BillReportsFilter().getDimDateClause(request).toString());
        // Without dates, only the Day=1 condition remains.
        assertEquals(" WHERE Day=1 ", new BillReportsFilter().getDimDateClause(new BillListReportRequest()).toString());
        jdbcTemplate.update("INSERT INTO BillItemTypes (DESCRIPTION, TYPE1, TYPE2, TYPE3) VALUES "
                + "('both unlisted', 1, 9, 12), ('listed package', 1, 2, 12), ('listed voice', 1, 9, 2)");
        // The clause runs against the real table under the alias BIT, so the builder's column
        // prefixes must resolve against that alias.
        assertEquals(List.of("both unlisted"), jdbcTemplate.queryForList("SELECT DESCRIPTION FROM BillItemTypes BIT"
                + new BillReportsFilter().getBillItemWhereClause(request), String.class));
    }

    /**
     * Minimum and maximum bounds become >= and <= conditions, each opened by its own AND. SMS2
     * comes before VOICE1 in the text even though VOICE1 was set first.
     */
    @Test
    void currentUsageBoundsAndBillTodayEntriesAddNoDanglingOperator() {
        CurrentUsageReportRequest request = new CurrentUsageReportRequest();
        request.setVoice1Max("30");
        request.setSms2Min("5");

        assertEquals(" AND ( SMS2 >= 5)  AND ( VOICE1 <= 30) ", new CurrentUsageReportFilter().getWhereClause(request, false).toString());
        request = new CurrentUsageReportRequest();
        // The leading 15 of the first entry becomes TCELLBILLDAY = 15, and the negated second
        // entry becomes TCELLBILLDAY <> DAY(GETDATE()). Only the tail is checked: the group must
        // close with OR CT.COMPANYID IS NULL and leave no operator dangling before a parenthesis.
        request.setCompanySrc(List.of("15 şirket", "!fatura bugün"));
        String companyClause = new CurrentUsageReportFilter().getWhereClause(request, false).toString();
        assertTrue(companyClause.endsWith(" AND  TCELLBILLDAY <> DAY(GETDATE()) ) OR ( TCELLBILLDAY = 15)))  OR CT.COMPANYID IS NULL ) "), companyClause);
    }

    /**
     * T2 type 3 under T2 date type 2 adds no condition of its own. The clause therefore holds only
     * the operation code list, opened by a single AND.
     */
    @Test
    void jobOrderProcessedTypeUnderAnotherDateTypeAddsNoDanglingAnd() {
        signIn("jobfilter", 1);
        JobOrderReportRequest request = new JobOrderReportRequest();
        request.setT2Type(3);
        request.setT2DateType(2);
        request.setOperationCode(List.of("setOnline"));

        assertEquals(" AND  G.OPERATIONCODE IN ('setOnline')", new JobOrdersReportFilter().getWhereClause(request).toString());
    }

    /**
     * With the second argument true, a missing status adds CT.STATUS IN (1,2,3); with false, no
     * status condition is added. The user list always carries OR CT.USERID IS NULL. Setting status
     * -1 turns the condition into CT.STATUS = 255.
     */
    @Test
    void currentUsageStatusFilterDefaultsToActiveLinesOnlyForPersonReports() {
        CurrentUsageReportRequest request = new CurrentUsageReportRequest();
        request.setUsers(List.of(5, 0));

        assertEquals(" AND (CT.USERID IN (5,0) OR CT.USERID IS NULL )  AND  CT.STATUS IN (1,2,3) ",
                new CurrentUsageReportFilter().getWhereClause(request, true).toString());
        assertEquals(" AND (CT.USERID IN (5,0) OR CT.USERID IS NULL ) ",
                new CurrentUsageReportFilter().getWhereClause(request, false).toString());
        request.setStatus(-1);
        assertTrue(new CurrentUsageReportFilter().getWhereClause(request, true).toString().endsWith(" AND  CT.STATUS = 255 "));
    }

    /**
     * Filter 1 becomes INCOMINGTOTALLEGS BETWEEN 5 AND 20 in the count batch, while filters 2 and
     * 8 add nothing. A request holding only those two therefore ends in a plain select from
     * COMPANY_CTE. The leg sums are handed to reportTotalBuilder as its second argument.
     */
    @Test
    void causeCodeCountBatchLeavesRatioFiltersOut() {
        signIn("causecounter", 1);
        CallListReportRequest request = new CallListReportRequest();
        request.setDateStart("2026-11-01 00:00:00");
        request.setDateEnd("2026-11-30 23:59:59");
        request.setValueFilters(List.of(CauseCodeJobTest.filter(1, "5", "20"), CauseCodeJobTest.filter(2, "10", "50")));
        Map<String, Long> sums = Map.of("incomingLegs", 200L, "internalLegs", 0L, "outgoingLegs", 40L, "sumLegs", 240L);
        Object repository = AopTestUtils.getTargetObject(causeCodeRepository);

        String legAndRatio = ReflectionTestUtils.invokeMethod(repository, "reportTotalBuilder", request, sums).toString();
        request.setValueFilters(List.of(CauseCodeJobTest.filter(2, "10", "50"), CauseCodeJobTest.filter(8, "0", "100")));
        String ratiosOnly = ReflectionTestUtils.invokeMethod(repository, "reportTotalBuilder", request, sums).toString();

        assertTrue(legAndRatio.endsWith(" WHERE  (INCOMINGTOTALLEGS BETWEEN 5 AND 20) ) a  ) G "), legAndRatio);
        assertTrue(ratiosOnly.endsWith(" SELECT * FROM (SELECT *  FROM COMPANY_CTE DCTE ) a  ) G "), ratiosOnly);
    }

    /**
     * The first check accepts date_start and removes the grid keys columns[0][data] and draw from
     * the form in place. Adding gsm_no then makes the check throw. Afterwards the form holds
     * date_start and gsm_no in that order, so the refused key is still there when the exception
     * leaves.
     */
    @Test
    void causeCodeFormCheckDropsGridKeysAndRefusesAnUnknownFilter() throws BadRequestException {
        LinkedMultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("date_start", "2026-11-01 00:00:00");
        form.add("columns[0][data]", "0");
        form.add("draw", "3");
        causeCodeReportUtility.controlRequestParams(form, bundle);
        form.add("gsm_no", "5321112233");

        BadRequestException error = assertThrows(BadRequestException.class, () -> causeCodeReportUtility.controlRequestParams(form, bundle));

        assertEquals(List.of("date_start", "gsm_no"), List.copyOf(form.keySet()));
        assertEquals("This filter is not allowed: gsm_no", error.getMessage());
    }

    /**
     * Two date ranges are enough for the concurrency service to refuse the request. The call goes
     * to the unwrapped service target.
     */
    @Test
    void concurrencyReportRefusesSeveralDateRanges() {
        User user = signIn("concurrencyranges", 1);
        CallListReportRequest request = new CallListReportRequest();
        request.setDirection(0);
        request.setDateRanges(List.of(new DateRange("2026-11-01 00:00:00", "2026-11-01 23:59:59"),
                new DateRange("2026-11-03 00:00:00", "2026-11-03 23:59:59")));

        BadRequestException error = assertThrows(BadRequestException.class,
                () -> AopTestUtils.<ConcurrentlyUsageAllReportService>getTargetObject(concurrencyService).getAllListData(request, user));

        assertEquals("Concurrent report multiple date error", error.getMessage());
    }

    /**
     * One log row carries the tracking code in its NOTES. An update whose completed value is
     * "done" gets 400 with "Invalid request", and a lookup without data also gets 400. No row ends
     * with a T2 value, so the refused update wrote nothing.
     */
    @Test
    @SuppressWarnings("unchecked")
    void trackingUpdateRefusesAnUnknownCompletionAndAMissingCode() {
        signIn("trackingchecker", 1);
        jdbcTemplate.update("INSERT INTO GSMLogs (GSMNO, DATETIME, USERID, OPERATIONCODE, NOTES) "
                + "VALUES ('5321112233', DATEADD(HOUR, -1, GETDATE()), 1, 'setOnline', 'Gönderen:trackingchecker (CHK7Q2MZ)')");
        JobOrderTrackingController controller = AopTestUtils.getTargetObject(trackingController);

        ResponseEntity<?> unknown = controller.updateJobOrders(new HashMap<>(Map.of("data", "CHK7Q2MZ", "completed", "done")),
                new MockHttpServletRequest(), null);
        ResponseEntity<?> missing = controller.getJobOrders(Map.of(), new MockHttpServletRequest(), null);

        assertEquals(400, unknown.getStatusCodeValue());
        assertEquals("Invalid request", ((Map<String, String>) unknown.getBody()).get("message"));
        assertEquals(400, missing.getStatusCodeValue());
        assertEquals(0, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM GSMLogs WHERE T2 IS NOT NULL", Integer.class));
    }

    /**
     * Cells from every row and column are compared as amounts, and the original string is
     * returned. Durations: 00:10 is 10 s, 59:30 is 3570 s, and 01:00:05 is 3605 s, so the h:m:s
     * value is the maximum even though it sorts lower as text. Sizes: 2048 KB is 2 MB, which is
     * less than 900 MB, which is less than 1.5 GB.
     */
    @Test
    void billHeatMapComparesDurationsAndDataSizesOnOneScale() {
        List<Map<String, Object>> rows = List.of(Map.of("2026-10", "59:30", "2026-11", "01:00:05"),
                Map.of("2026-10", "00:10"));
        List<Map<String, Object>> sizes = List.of(Map.of("2026-10", "900 MB", "2026-11", "1.5 GB"), Map.of("2026-10", "2048 KB"));

        Map<String, Object> durations = BillReportsUtility.getHeatMapMinMaxValues(rows, row -> row);
        Map<String, Object> data = BillReportsUtility.getHeatMapMinMaxValues(sizes, row -> row);

        assertEquals("00:10", durations.get("minValue"));
        assertEquals("01:00:05", durations.get("maxValue"));
        assertEquals("2048 KB", data.get("minValue"));
        assertEquals("1.5 GB", data.get("maxValue"));
    }

    @Autowired
    private JobOrderRepository jobOrderRepository;

    /**
     * With no sort columns, the job order query orders by FIRSTNAME ascending. Page 1 at 20 per
     * page gives OFFSET 0, so pages are counted from 1.
     */
    @Test
    void jobOrderReportWithoutSortOrdersByFirstName() {
        signIn("jobsorter", 1);
        JobOrderReportRequest request = new JobOrderReportRequest();
        request.setPage(1);
        request.setPerPage(20);
        JobOrderRepository repository = AopTestUtils.getTargetObject(jobOrderRepository);

        String sql = ReflectionTestUtils.invokeMethod(repository, "queryBuilder", request).toString();

        assertTrue(sql.contains(" ORDER BY FIRSTNAME ASC OFFSET 0 ROWS"), sql);
    }

    /**
     * ShowGraph is set on the signed-in user object. With an ExportDefinition and true, the
     * summary returns plain Long counts from the fixed row: cancelled 2, waiting 3, sent 4, total
     * 9. The graph call returns a list whose second element holds [company name, total] pairs.
     */
    @Test
    @SuppressWarnings("unchecked")
    void companySummaryExportsPlainCountsAndChartsTotalsWithoutSort() {
        User user = signIn("jobsummary", 1);
        user.setShowGraph(1);
        JobOrderReportRequest request = new JobOrderReportRequest();
        request.setPage(1);
        request.setPerPage(20);
        // The named template is the fixed-row class below, and the plain template is the test's
        // own.
        SummaryCompanyJobOrderRepository repository = new SummaryCompanyJobOrderRepository(new CompanyRowTemplate(), jdbcTemplate);

        request.setExportDefinition(new ExportDefinition());
        SummaryJobOrdersResponseCompany exported = repository.getJobOrdersGroupByCompany(request, true).get(0);
        // The export definition is cleared so that the graph call runs as a non-export request.
        request.setExportDefinition(null);
        List<Object> graph = repository.getJobOrdersGraphAndTotal(request, false);

        assertEquals(List.of("Acme", 2L, 3L, 4L, 9L), Arrays.asList(exported.getCompanyName(), exported.getCancelled(),
                exported.getWaiting(), exported.getSent(), exported.getTotal()));
        assertEquals(List.of("Acme", 9L), ((List<List<Object>>) graph.get(1)).get(0));
    }

    /** Stands for the company summary queries (OUTER APPLY, SQL Server only): one company row. */
    private class CompanyRowTemplate extends NamedParameterJdbcTemplate {

        /**
         * Fixed values under the summary queries' column names. Whatever SQL the repository
         * builds, this row is what its mappers receive.
         */
        private static final String ROW = "SELECT 1 AS RCOUNT, 7 AS COMPANYID, 'Acme' AS COMPANYNAME, 0 AS OIM, 2 AS CANCELLED, "
                + "3 AS WAITING, 4 AS SENT, 0 AS DELIVERED, 0 AS PROCESSENDED, 0 AS COMPLETED, 9 AS TOTAL";

        /**
         * Built on the test's JdbcTemplate, so ROW runs against the test database.
         */
        CompanyRowTemplate() {
            super(jdbcTemplate);
        }

        /**
         * Both query overloads replace the given SQL with ROW and keep the parameters, which ROW
         * does not use.
         */
        @Override
        public <T> List<T> query(String sql, SqlParameterSource params, RowMapper<T> rowMapper) {
            return super.query(ROW, params, rowMapper);
        }

        @Override
        public <T> T query(String sql, SqlParameterSource params, ResultSetExtractor<T> extractor) {
            return super.query(ROW, params, extractor);
        }
    }
}
