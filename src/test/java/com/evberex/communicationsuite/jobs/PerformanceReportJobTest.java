/*
 * Tests performance reports in two ways. Cached reports are read back from PerformanceReportCache
 * rows that cached seeds under a ReportCacheLookup entry. Live reports are checked by calling
 * their private queryCreator reflectively and searching the returned SQL for fragments. request
 * builds a CallListReportRequest through the real form mapper for a one-month range, limited to
 * the user's company. One test builds CustomerBasedPerformanceReportService by hand around an
 * anonymous repository that returns a fixed page and totals.
 */
package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.models.entities.reports.grid.performance.CustomerBasedPerformanceReportEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.performance.PerformanceReportCounts;
import com.evberex.communicationsuite.models.entities.reports.grid.performance.PersonPerformanceReportEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.performance.ICompanyPerformanceReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.performance.ICustomerBasedPerformanceReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.performance.ICompanyPerformanceReportNuxtRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.performance.IPersonPerformanceReportRepository;
import com.evberex.communicationsuite.repositories.reports.grid.performance.PerformanceReportCacheNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.performance.PerformanceReportCacheRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.reports.grid.performance.CustomerBasedPerformanceReportService;
import com.evberex.communicationsuite.utilities.HeaderUtility;
import com.evberex.communicationsuite.utilities.PhoneNumberFormat;
import com.evberex.communicationsuite.utilities.context.Context;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestMapper;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.util.LinkedMultiValueMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Performance reports. Their live queries are DECLARE batches of table variables, and the
 * cache lookup compares with CAST(CURRENT_TIMESTAMP AS FLOAT); only SQL Server runs those. The test
 * follows the reports where the stand-in runs them, from a cached performance entry, and checks
 * the batch the live repositories build.
 */
class PerformanceReportJobTest extends JobTestSupport {

    @Autowired
    private CallListReportRequestMapper mapper;

    @Autowired
    private PerformanceReportCacheRepository performanceReportCacheRepository;

    @Autowired
    private PerformanceReportCacheNuxtRepository performanceReportCacheNuxtRepository;

    @Autowired
    private ICompanyPerformanceReportRepository companyPerformanceReportRepository;

    @Autowired
    private IPersonPerformanceReportRepository personPerformanceReportRepository;

    @Autowired
    private HeaderUtility headerUtility;

    @Autowired
    private PhoneNumberFormat phoneNumberFormat;

    @Autowired
    private IReportOptionsService reportOptionsService;

    @Autowired
    private IPermissionsRepository permissionsRepository;

    @Test
    void sitePerformanceFromTheCachedEntry() throws Exception {
        User user = signIn("performance-reader", 1);
        jdbcTemplate.update("INSERT INTO ReportCacheLookup (CREATEDATETIME, PARAMETERS) VALUES (GETDATE(), '{}')");
        Long cacheId = jdbcTemplate.queryForObject("SELECT MAX(ID) FROM ReportCacheLookup", Long.class);
        // Worked numbers for North: incoming 10+10=20, contacts 8+12=20, answered 6+9=15, missed
        // 2+3=5, callbacks 1+2=3. The assertions read 15/20 = 75% answered and 3/5 = 60%
        // callbacks. South adds one more site row.
        cached(cacheId, user, 11, "North", 10, 8, 6, 2, 1, 1, 5, 1);
        cached(cacheId, user, 11, "North", 10, 12, 9, 3, 2, 1, 7, 1);
        cached(cacheId, user, 12, "South", 4, 4, 2, 2, 0, 2, 1, 0);
        // The 99s would show in any sum, so they prove that only rows under cacheId are read.
        cached(cacheId + 1000, user, 11, "North", 99, 99, 99, 0, 0, 0, 0, 0); // another entry
        CallListReportRequest request = request(user);

        Map<String, Object> result = performanceReportCacheRepository.getCachedSitePerformanceReport(request, cacheId);

        List<?> sites = (List<?>) result.get("list");
        assertEquals(2, sites.size());
        var north = (com.evberex.communicationsuite.models.entities.reports.grid.performance.SitePerformanceReportEntity) sites.get(0);
        assertEquals("North", north.getSiteName());
        assertEquals(20, north.getIletisimSayisi());
        assertEquals(15, north.getCevaplamaSayisi());
        assertEquals(75.0, north.getCevaplananCagriOrani(), 1e-9);
        assertEquals(60.0, north.getGeriDonusOrani(), 1e-9);
        assertEquals(70.0, north.getGenelBasariOrani(), 1e-9);
        assertEquals(90.0, north.getInteractionRate(), 1e-9);
        var totals = (com.evberex.communicationsuite.models.entities.reports.grid.performance.PerformanceReportCounts) result.get("count");
        // Two rows, one per site. Contacts total 8+12+4 = 24, and answered 6+9+2 = 17, which gives
        // 17*100/24.
        assertEquals(2L, totals.getRowCount().longValue());
        assertEquals(24, totals.getContactCount());
        assertEquals(17 * 100.0 / 24, totals.getAnsweredContactRatio(), 1e-9);
    }

    @Test
    void cachedDepartmentTotalsCoverEveryPage() throws Exception {
        User user = signIn("performance-pager", 1);
        User other = signIn("performance-pager-2", 1);
        Long cacheId = cacheEntry();
        cached(cacheId, user, 11, "North", 10, 8, 6, 2, 1, 1, 5, 1);
        cached(cacheId, other, 12, "South", 4, 4, 2, 2, 0, 2, 1, 0);
        CallListReportRequest request = request(user);
        // Both companies are requested so that both users' rows are in scope.
        request.setCompanies(List.of(user.getCompanyId(), other.getCompanyId()));
        // A page of one row. The totals must still count 2 rows and 8+4 = 12 contacts, so they
        // cover the whole result and not just the page.
        request.setLength(1);

        Map<String, Object> result = performanceReportCacheRepository.getCachedDepartmentPerformanceReport(request, cacheId);

        assertEquals(1, ((List<?>) result.get("list")).size());
        PerformanceReportCounts totals = (PerformanceReportCounts) result.get("count");
        assertEquals(2L, totals.getRowCount().longValue());
        assertEquals(12, totals.getContactCount());
    }

    @Test
    void cachedPersonListKeepsToTheViewersOwnRow() {
        User user = signIn("performance-self", 1);
        User other = signIn("performance-colleague", 1);
        Long cacheId = cacheEntry();
        cached(cacheId, user, 11, "North", 10, 8, 6, 2, 1, 1, 5, 1);
        cached(cacheId, other, 12, "South", 4, 4, 2, 2, 0, 2, 1, 0);
        CallListReportNuxtRequest request = new CallListReportNuxtRequest();
        request.setPage(1);
        request.setPerPage(10);
        request.setSort("name");
        request.setSubscribers((short) 2); // myself
        request.setViewerUserId(user.getUserId());

        Map<String, Object> result = performanceReportCacheNuxtRepository.getCachedPersonPerformanceReport(request, cacheId);

        // The colleague's row sits under the same cache entry, yet only the viewer's own row is
        // listed and counted.
        assertEquals(1, ((List<?>) result.get("list")).size());
        assertEquals(1L, ((PerformanceReportCounts) result.get("count")).getRowCount().longValue());
    }

    @Test
    void cachedPersonWithoutDepartmentNameIsListed() throws Exception {
        User user = signIn("performance-nodept", 1);
        Long cacheId = cacheEntry();
        cached(cacheId, user, 11, "Head, North", 10, 8, 6, 2, 1, 1, 5, 1); // no department name cached
        CallListReportRequest request = request(user);
        // With company-name trimming on, the site name "Head, North" is expected to come back as
        // "North". The missing department name stays null instead of dropping the row.
        request.setCompanyNameTrim(true);

        Map<String, Object> result = performanceReportCacheRepository.getCachedPersonPerformanceReport(request, cacheId);

        PersonPerformanceReportEntity person = (PersonPerformanceReportEntity) ((List<?>) result.get("list")).get(0);
        assertNull(person.getDepartmentName());
        assertEquals("North", person.getSiteName());
    }

    @Test
    void groupCallBranchSelectsTheColumnsOfTheUserBranch() throws Exception {
        User user = signIn("performance-groups", 1);
        CallListReportRequest request = request(user);
        request.setIncludeGroupCalls(true);

        String sql = sql(companyPerformanceReportRepository, request);

        // the union branch ends its select list as the first branch does
        assertTrue(sql.contains("shortCallBack FROM WaitingForCallBack wcb WITH (NOLOCK) JOIN @extusers"), sql);
    }

    @Test
    void answeredRateIsGuardedByTheContactCountItDividesBy() throws Exception {
        User user = signIn("performance-rates", 1);

        String sql = sql(companyPerformanceReportRepository, request(user));

        // The guard keeps the answered rate from dividing by a zero contact count.
        assertTrue(sql.contains("CASE WHEN IletisimSayisi != 0 THEN (CAST(GelenCagriSayisi AS float) - CAST(GelenBasarisiz AS float)) / CAST(IletisimSayisi AS float)"), sql);
    }

    @Test
    void groupCallbacksAndEarnedCallsAreCountedOnce() throws Exception {
        User user = signIn("performance-earned", 1);
        CallListReportRequest request = request(user);
        request.setIncludeGroupCalls(true);

        String sql = sql(personPerformanceReportRepository, request);

        // a group row counts for the member who called it back, on the shared unit it waited on
        assertTrue(sql.contains("JOIN @extusers eu ON wcb.CallBackID = eu.USERID AND wcb.UnitID = eu.extUSERID "), sql);
        // equal (unit, count) rows from the two earned parts both reach the SUM
        assertTrue(sql.contains("UNION ALL SELECT wcb.UnitID , COUNT(*) Kazanilan"), sql);
    }

    /**
     * Inserts a lookup row stamped now with empty JSON parameters and returns its id, taken as the
     * newest MAX(ID).
     */
    private Long cacheEntry() {
        jdbcTemplate.update("INSERT INTO ReportCacheLookup (CREATEDATETIME, PARAMETERS) VALUES (GETDATE(), '{}')");
        return jdbcTemplate.queryForObject("SELECT MAX(ID) FROM ReportCacheLookup", Long.class);
    }

    /**
     * Unwraps the proxy, calls the private queryCreator with the request and false, and collapses
     * every whitespace run to one space. The fragment checks then match regardless of line breaks
     * and indentation.
     */
    private String sql(Object repository, CallListReportRequest request) {
        Object target = AopTestUtils.getTargetObject(repository);
        return String.valueOf(ReflectionTestUtils.<Object>invokeMethod(target, "queryCreator", request, false)).replaceAll("\\s+", " ");
    }

    /**
     * Builds the request the way a grid form would post it: a one-month range, first page of 10,
     * sorted by column 0 ascending.
     */
    private CallListReportRequest request(User user) throws Exception {
        LinkedMultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("date_start", "2026-11-01");
        form.add("date_end", "2026-11-30");
        form.add("start", "0");
        form.add("length", "10");
        form.add("order[0][column]", "0");
        form.add("order[0][dir]", "asc");
        // The mapper runs with no context set. The saved context is put back in finally, so the
        // signed-in user is restored even when mapping throws.
        Context context = ContextManager.get();
        ContextManager.clear();
        try {
            CallListReportRequest request = mapper.map(form);
            request.setCompanies(List.of(user.getCompanyId()));
            return request;
        } finally {
            ContextManager.set(context);
        }
    }

    /**
     * Argument order after siteName: incoming, contacts, answered, missed, callbacks,
     * unsuccessful, successful, earned. User, department and company come from the user, and
     * FRAUDCALLBACK and UNSUCCESSFULLCALLBACK are always 0.
     */
    private void cached(Long cacheId, User user, int siteId, String siteName, int incoming, int contacts, int answered, int missed,
                        int callBacks, int unsuccessful, int successful, int earned) {
        jdbcTemplate.update("INSERT INTO PerformanceReportCache (CACHEID, USERID, DEPARTMENTID, SITEID, COMPANYID, USERNAME, SITENAME, "
                + "INCOMINGCALLCOUNT, CONTACTCOUNT, ANSWEREDCOUNT, MISSEDCOUNT, CALLBACKCOUNT, UNSUCCESSFULCONTACTCOUNT, SUCCESSFULCONTACTCOUNT, "
                + "EARNEDCOMMUNICATION, FRAUDCALLBACK, UNSUCCESSFULLCALLBACK) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0, 0)",
                cacheId, user.getUserId(), user.getDepartmentId(), siteId, user.getCompanyId(), user.getUserName(), siteName,
                incoming, contacts, answered, missed, callBacks, unsuccessful, successful, earned);
    }

    @Test
    void customerListWithATopLimitCountsOnlyTheTopRows() throws Exception {
        User user = signIn("performance-customers", 1);
        grant(user.getProfileId(), "report.customer.performance.person", 5, 0);
        CallListReportRequest request = request(user);
        // A top limit of 2 against totals that report 5 matching rows. The report is expected to
        // count 2, the smaller of the two.
        request.setTop(2);
        PerformanceReportCounts totals = PerformanceReportCounts.builder().rowCount(5L).incomingCallCount(10).contactCount(8)
                .answeredContactCount(6).answeredContactRatio(75.0).unsuccessfulContactCount(1).unsuccessfulContactRatio(12.5)
                .callBackCount(1).callBackRatio(50.0).totalSuccessRatio(87.5).build();
        CustomerBasedPerformanceReportEntity customer = CustomerBasedPerformanceReportEntity.builder().customer("Acme").groupId("5")
                .callCount(10).contactCount(8).answeredCount(6).answerRatio(75.0).unsuccessfulContactCount(1)
                .unsuccessfulContactRatio(12.5).callBackCount(1).callBackRatio(50.0).successRatio(87.5).build();
        // the list is built in SQL Server #temp tables: five customers match, the page holds one
        ICustomerBasedPerformanceReportRepository rows = new ICustomerBasedPerformanceReportRepository() {
            @Override
            public Map<String, Object> getCallList(CallListReportRequest r) {
                return Map.of("list", List.of(customer), "count", totals);
            }

            @Override
            public void deleteTempTables() {
            }
        };

        // Built by hand so the fixed repository above replaces the one from the context, while the
        // other dependencies are the real beans.
        ReportResponse report = new CustomerBasedPerformanceReportService(headerUtility, phoneNumberFormat, reportOptionsService,
                permissionsRepository, rows).getCustomerBased(request, user);

        // Total and filtered counts both equal the top limit rather than the 5 rows the repository
        // reported.
        assertEquals(2L, report.getRecordsTotal());
        assertEquals(2L, report.getRecordsFiltered());
    }

    @Autowired
    private ICompanyPerformanceReportNuxtRepository companyPerformanceReportNuxtRepository;

    @Test
    void leaveDaysExcludedDropIncomingAndInternalCallsMadeOnLeave() throws Exception {
        User user = signIn("performance-leave", 1);
        CallListReportNuxtRequest nuxtRequest = new CallListReportNuxtRequest();
        nuxtRequest.setPage(1);
        nuxtRequest.setPerPage(10);
        nuxtRequest.setSort("name");
        nuxtRequest.setDateStart("2026-11-01 00:00:00");
        nuxtRequest.setDateEnd("2026-11-30 23:59:59");
        nuxtRequest.setCompanies(List.of(user.getCompanyId()));

        // The old and the Nuxt company repositories are both asked for their query with the flag
        // true. Whitespace is not collapsed here, so each fragment must appear exactly as written
        // in the raw SQL.
        for (String sql : List.of(
                String.valueOf(ReflectionTestUtils.<Object>invokeMethod(AopTestUtils.<Object>getTargetObject(companyPerformanceReportRepository), "queryCreator", request(user), true)),
                String.valueOf(ReflectionTestUtils.<Object>invokeMethod(AopTestUtils.<Object>getTargetObject(companyPerformanceReportNuxtRepository), "queryCreator", nuxtRequest, true)))) {
            // the incoming and the internal call counts each leave out the calls made during a leave
            assertTrue(sql.contains("FROM EmployeeLeaveRecords elr WHERE elr.USERID = inc.USERID AND elr.STARTDATETIME <= inc.STARTDATETIME"), sql);
            // The same leave exclusion keyed on ENDUSERID, the other party of the call, instead of
            // USERID.
            assertTrue(sql.contains("FROM EmployeeLeaveRecords elr WHERE elr.USERID = inc.ENDUSERID AND elr.STARTDATETIME <= inc.STARTDATETIME"), sql);
        }
    }
}

