/*
 * Tests concurrent-usage reports whose SQL Server batches cannot run on H2. Each repository is
 * called until it fails with BadSqlGrammarException, and the SQL it built is read from that
 * exception. The first test only inspects that text and feeds hand-built rows to the service's
 * usage setters. The middle tests pass the text to runOnStandIn, which drops the DECLARE header,
 * sets the two dates as H2 session variables, and runs the rest against rows the test inserted.
 * The last test gives the company service an in-memory repository, so only its sorting and paging
 * are checked.
 */
package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.models.entities.ConcurrentlyUsage.ConcurrentlyUsage;
import com.evberex.communicationsuite.models.reports.ValueFilters;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.concurrentlyUsage.IConcurrentlyUsageAllReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.concurrentlyUsage.IConcurrentlyUsageCompanyReportNuxtRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.concurrentlyUsage.IConcurrentlyUsageSiteReportNuxtRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.concurrentlyUsage.IConcurrentlyUsageTrunkReportRepository;
import com.evberex.communicationsuite.services.reports.grid.concurrentlyUsage.ConcurrentlyUsageAllReportService;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.BadSqlGrammarException;
import org.springframework.test.util.AopTestUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.concurrentlyUsage.IConcurrentlyUsageCompanyReportRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.reports.grid.concurrentlyUsage.ConcurrentlyUsageCompanyReportService;
import com.evberex.communicationsuite.utilities.HeaderUtility;

/**
 * Concurrent usage reports. Their SQL is a DECLARE batch that only SQL Server runs, so the
 * test follows the code: the batch built for the outgoing calls of a period, and the usage figures
 * the service computes from the per-line-count rows the batch returns.
 */
class ConcurrentUsageJobTest extends JobTestSupport {

    /**
     * Every repository and service here is unwrapped with AopTestUtils before it is called, so the
     * calls reach the bean's own methods.
     */
    @Autowired
    private IConcurrentlyUsageAllReportRepository repository;

    @Autowired
    private ConcurrentlyUsageAllReportService service;

    @Autowired
    private IConcurrentlyUsageTrunkReportRepository trunkRepository;

    @Autowired
    private IConcurrentlyUsageCompanyReportNuxtRepository companyRepository;

    @Autowired
    private IConcurrentlyUsageSiteReportNuxtRepository siteRepository;

    @Test
    void buildsTheBatchAndTheUsageFiguresOfItsRows() {
        signIn("concurrencyreader", 1);
        CallListReportRequest request = new CallListReportRequest();
        // With direction 1 the batch reads only Outgoingcalls, which the asserts below check.
        request.setDirection(1);
        request.setDateStart("2026-11-01 00:00:00");
        request.setDateEnd("2026-11-01 01:00:00");
        request.setStart(0);
        request.setLength(10);

        // H2 refuses the batch at its DECLARE; the statement it was given is the one SQL Server runs.
        String sql = assertThrows(BadSqlGrammarException.class,
                () -> AopTestUtils.<IConcurrentlyUsageAllReportRepository>getTargetObject(repository).getConcurrentlyUsageAllTotal(request)).getSql();
        // The second totals 3450 + 100 + 50 add up to 3600, the one-hour period of the request.
        // Line counts 0, 1 and 2 give one row per number of lines in use.
        List<ConcurrentlyUsage> rows = List.of(row(0, 3450), row(1, 100), row(2, 50));
        ConcurrentlyUsageAllReportService target = AopTestUtils.getTargetObject(service);
        // Both setters write into the same row objects, which the asserts then read back.
        target.setTotalUsageAndRate(rows);
        target.setCarriedTotalUsageAndRate(rows);

        // The two dates are written into the batch as literals, not bound as parameters.
        assertTrue(sql.startsWith("DECLARE @STARTDATETIME DATETIME, @ENDDATETIME DATETIME SET @STARTDATETIME = '2026-11-01 00:00:00' "
                + "SET @ENDDATETIME = '2026-11-01 01:00:00' "), sql);
        assertTrue(sql.contains("FROM Outgoingcalls oc"), sql);
        assertTrue(!sql.contains("Incomingcalls") && !sql.contains("Internalcalls"), sql);
        assertEquals(150L, rows.get(1).getCarriedTotalUsage());
        assertEquals(50L, rows.get(2).getCarriedTotalUsage());
        // The expected rates 75 and 25 are 150 and 50 as percentages of 200, the sum of the two
        // carried totals.
        assertEquals(75F, rows.get(1).getCarriedTotalUsageRate());
        assertEquals(25F, rows.get(2).getCarriedTotalUsageRate());
        // totalUsage is 50 for one line and 0 for two.
        assertEquals(50L, rows.get(1).getTotalUsage());
        assertEquals(0L, rows.get(2).getTotalUsage());
    }

    @Test
    void trunkUsageCountsACallThatStartsAsAnotherEndsOnTheSameLine() {
        signIn("trunkreader", 1);
        // The trunk is a port group, and its generated number is read back with MAX.
        jdbcTemplate.update("INSERT INTO Portgroups (PORTGROUPNAME, STATUS) VALUES ('Trunk-Tied', 1)");
        Integer trunk = jdbcTemplate.queryForObject("SELECT MAX(PORTGROUPNO) FROM Portgroups", Integer.class);
        // Neither call has a company or site, only the port group. The second call starts at the
        // exact second the first one ends.
        call(null, null, trunk, "10:00:00", "10:05:00");
        call(null, null, trunk, "10:05:00", "10:10:00");
        CallListReportNuxtRequest request = usageRequest();
        // Restricts the report to this single port group.
        request.setPortGroups(List.of(trunk));

        List<Map<String, Object>> rows = runOnStandIn(r -> AopTestUtils.<IConcurrentlyUsageTrunkReportRepository>getTargetObject(trunkRepository)
                .getConcurrentlyUsageTrunkList(r), request);

        // the second call takes the line the first one frees: one line for 600 s, never two
        assertEquals(1, rows.size());
        assertEquals(1, ((Number) rows.get(0).get("MAXCHANNELCOUNT")).intValue());
        // Two back-to-back calls of 300 s each give 600 s.
        assertEquals(600L, ((Number) rows.get(0).get("USAGES")).longValue());
    }

    @Test
    void companyAndSiteUsageTotalsCountOnlyTheUnitsLeftByTheValueFilter() {
        User user = signIn("usagefilter", 1);
        // The signed-in user's company is the one that owns their site.
        Integer companyId = jdbcTemplate.queryForObject("SELECT COMPANYID FROM Sites WHERE SITEID = ?", Integer.class, user.getSiteId());
        // A second company and site get a call short enough to fall outside the value filter.
        jdbcTemplate.update("INSERT INTO Company (COMPANYNAME, STATUS) VALUES ('Quiet Company', 1)");
        Integer quietCompanyId = jdbcTemplate.queryForObject("SELECT MAX(COMPANYID) FROM Company", Integer.class);
        jdbcTemplate.update("INSERT INTO Sites (SITENAME, COMPANYID, STATUS) VALUES ('Quiet Site', ?, 1)", quietCompanyId);
        Integer quietSiteId = jdbcTemplate.queryForObject("SELECT MAX(SITEID) FROM Sites", Integer.class);
        // This 600 s call lies inside the 100 to 1000 range of the filter below.
        call(companyId, user.getSiteId(), null, "10:00:00", "10:10:00");
        call(quietCompanyId, quietSiteId, null, "11:00:00", "11:01:00");
        CallListReportNuxtRequest request = usageRequest();
        request.setSort("organization");
        request.setCompanies(List.of(companyId, quietCompanyId));
        // The filter's bounds are strings; its column is totalTraffic, measured in the same
        // seconds the asserts reason in.
        request.setValueFilters(List.of(ValueFilters.builder().column("totalTraffic").min("100").max("1000").build()));

        List<Map<String, Object>> companies = runOnStandIn(r -> AopTestUtils.<IConcurrentlyUsageCompanyReportNuxtRepository>getTargetObject(companyRepository)
                .getConcurrentlyUsageCompanyTotal(r), request);
        // The same request object is reused, so companies is cleared and only the site list
        // restricts the second run.
        request.setCompanies(null);
        request.setSites(List.of(user.getSiteId(), quietSiteId));
        List<Map<String, Object>> sites = runOnStandIn(r -> AopTestUtils.<IConcurrentlyUsageSiteReportNuxtRepository>getTargetObject(siteRepository)
                .getConcurrentlyUsageSiteTotal(r), request);

        // the 60 s company and site fall outside 100..1000, so the total that pages the grid is 1
        assertEquals(1, companies.size());
        assertEquals(companyId, ((Number) companies.get(0).get("COMPANYID")).intValue());
        assertEquals(1L, ((Number) companies.get(0).get("RCOUNT")).longValue());
        assertEquals(1, sites.size());
        assertEquals(user.getSiteId(), ((Number) sites.get(0).get("SITEID")).intValue());
        assertEquals(1L, ((Number) sites.get(0).get("RCOUNT")).longValue());
    }

    @Test
    void companyAndSiteUsageWithoutASortKeyUseTheDefaultOrder() {
        User user = signIn("usagenosort", 1);
        Integer companyId = jdbcTemplate.queryForObject("SELECT COMPANYID FROM Sites WHERE SITEID = ?", Integer.class, user.getSiteId());
        call(companyId, user.getSiteId(), null, "10:00:00", "10:10:00");
        // No sort is set on this request, unlike the previous test, so both repositories build
        // their order without a sort key.
        CallListReportNuxtRequest request = usageRequest();
        request.setCompanies(List.of(companyId));

        List<Map<String, Object>> companies = runOnStandIn(r -> AopTestUtils.<IConcurrentlyUsageCompanyReportNuxtRepository>getTargetObject(companyRepository)
                .getConcurrentlyUsageCompanyTotal(r), request);
        List<Map<String, Object>> sites = runOnStandIn(r -> AopTestUtils.<IConcurrentlyUsageSiteReportNuxtRepository>getTargetObject(siteRepository)
                .getConcurrentlyUsageSiteTotal(r), request);

        assertEquals(companyId, ((Number) companies.get(0).get("COMPANYID")).intValue());
        assertEquals(user.getSiteId(), ((Number) sites.get(0).get("SITEID")).intValue());
    }

    /**
     * call() inserts only into Incomingcalls, so direction 2 must be one whose batch reads that
     * table. Coverage is the single value that runOnStandIn binds.
     */
    private static CallListReportNuxtRequest usageRequest() {
        CallListReportNuxtRequest request = new CallListReportNuxtRequest();
        request.setDateStart("2026-11-02 00:00:00");
        request.setDateEnd("2026-11-02 23:59:59");
        request.setDirection(2);
        request.setPage(1);
        request.setPerPage(10);
        request.setCoverage(0F);
        return request;
    }

    /**
     * Only the columns these reports read are filled. start and end are times of day appended to
     * the one day that usageRequest covers.
     */
    private void call(Integer companyId, Integer siteId, Integer portGroup, String start, String end) {
        jdbcTemplate.update("INSERT INTO Incomingcalls (COMPANYID, STARTERSITEID, PORTGROUPNO, STARTDATETIME, ENDDATETIME) VALUES (?, ?, ?, ?, ?)",
                companyId, siteId, portGroup, "2026-11-02 " + start, "2026-11-02 " + end);
    }

    /**
     * The stand-in refuses the batch at its DECLARE, so the two dates go into H2's session
     * variables of the same name and the rest of the batch runs as SQL Server would run it.
     */
    private List<Map<String, Object>> runOnStandIn(Consumer<CallListReportNuxtRequest> report, CallListReportNuxtRequest request) {
        // The batch fails on H2 at DECLARE, and the exception carries the exact SQL text that was
        // sent.
        String sql = assertThrows(BadSqlGrammarException.class, () -> report.accept(request)).getSql();
        // These Nuxt batches bind the end date as a parameter, and this SET must appear in the
        // SQL. If it were missing, indexOf would return -1 and the body would be cut at the wrong
        // place.
        String declared = "SET @ENDDATETIME = ?";
        // Removes the semicolon, if any, that separates the header from the body.
        String body = sql.substring(sql.indexOf(declared) + declared.length()).replaceFirst("^\\s*;", "");
        // The request holds dates as strings, so they are cast to TIMESTAMP before they are stored
        // in the session variables the body reads.
        jdbcTemplate.update("SET @STARTDATETIME = CAST(? AS TIMESTAMP)", request.getDateStart());
        jdbcTemplate.update("SET @ENDDATETIME = CAST(? AS TIMESTAMP)", request.getDateEnd());
        // After the header is removed, the body must hold exactly one placeholder, and it is bound
        // to coverage.
        return jdbcTemplate.queryForList(body, request.getCoverage());
    }

    private static ConcurrentlyUsage row(int lineCount, int seconds) {
        return ConcurrentlyUsage.builder().lineCount(lineCount).secondTotal(seconds).build();
    }

    @Test
    void companyListPagesHoldTheRequestedRowsAndCountEveryFilteredRow(@Autowired IReportOptionsService reportOptionsService,
            @Autowired HeaderUtility headerUtility) {
        User user = signIn("usagepages", 1);
        CallListReportRequest request = new CallListReportRequest();
        request.setDateStart("2026-11-01 00:00:00");
        request.setDateEnd("2026-11-01 23:59:59");
        // The expected rows below are ordered by traffic, so coverage 90 and two decimals affect
        // only how values are displayed.
        request.setCoverage(90F);
        request.setDigitsAfterFloatPoint(2);
        request.setStart(0);
        request.setLength(2);
        // Sorting on column index 1, descending, puts traffic 30 and then 20 first.
        request.setOrderColumnIndex(1);
        request.setOrderSortKeyword("desc");
        List<ConcurrentlyUsage> rows = List.of(company(1, "Acme", 10), company(2, "Brio", 20), company(3, "Cora", 30));
        // All three methods return the same three rows, so the direction the service chooses does
        // not change its input.
        IConcurrentlyUsageCompanyReportRepository usage = new IConcurrentlyUsageCompanyReportRepository() {
            public List<ConcurrentlyUsage> getConcurrentlyUsageCompanyIncoming(CallListReportRequest r) { return rows; }
            public List<ConcurrentlyUsage> getConcurrentlyUsageCompanyOutgoing(CallListReportRequest r) { return rows; }
            public List<ConcurrentlyUsage> getConcurrentlyUsageCompanyTotal(CallListReportRequest r) { return rows; }
        };

        // The service is built by hand with the real options and header beans and this in-memory
        // repository.
        ReportResponse page = new ConcurrentlyUsageCompanyReportService(reportOptionsService, headerUtility, usage).getCompanyListData(request, user);

        // the first page of two holds the two busiest companies, and the pager counts all three
        assertEquals(List.of("Cora", "Brio"), page.getData().stream().map(row -> row.get(0)).toList());
        // Length 2 limits the page, but recordsFiltered still counts all 3 rows.
        assertEquals(3L, page.getRecordsFiltered());
    }

    private static ConcurrentlyUsage company(long id, String name, int traffic) {
        // Rows differ only in id, name and traffic. Each has one line, 60 s and a 100% usage rate.
        return ConcurrentlyUsage.builder().id(id).organizationName(name).lineCount(1).secondTotal(60).totalTraffic(traffic).totalUsageRate(100F).build();
    }
}
