/*
 * Checks the SQL text that the sent favourite report repositories build, and the rows their
 * services format, without needing a SQL Server database. Query tests call a repository's clause
 * builder by name through ReflectionTestUtils. The repository is either built by hand over the
 * inherited jdbcTemplate or fetched from Spring and unwrapped from its proxy. The tests then match
 * fragments of the returned string. Service tests give each service Mockito repositories from rows
 * and page metadata from metaData, then read the cells, details and totals that the service
 * formats. Each test builds its own request, so the tests share nothing but the injected beans.
 */
package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.models.filters.reports.SentFavouriteReportFilterSelector;
import com.evberex.communicationsuite.models.reports.SentFavouriteReport;
import com.evberex.communicationsuite.models.reports.ValueFilters;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.requests.SentFavouriteReportRequest;
import com.evberex.communicationsuite.repositories.dashboards.bar.sent.list.SentFavouriteReportDateBarRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.list.ISentFavouriteReportAllNuxtRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.status.ISentFavouriteReportCompanyStatusNuxtRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.status.ISentFavouriteReportCompanyStatusRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.status.ISentFavouriteReportDepartmentStatusNuxtRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.status.ISentFavouriteReportDepartmentStatusRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.status.ISentFavouriteReportPersonStatusNuxtRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.status.ISentFavouriteReportPersonStatusRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.status.ISentFavouriteReportSiteStatusNuxtRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.status.ISentFavouriteReportSiteStatusRepository;
import com.evberex.communicationsuite.repositories.reports.favourite.sent.SentFavouriteReportQueueTimeRepository;
import com.evberex.communicationsuite.repositories.reports.favourite.sent.SentFavouriteReportServerRepository;
import com.evberex.communicationsuite.repositories.reports.favourite.sent.list.SentFavouriteReportAllNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.favourite.sent.list.SentFavouriteReportCompanyListNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.favourite.sent.list.SentFavouriteReportCompanyListRepository;
import com.evberex.communicationsuite.repositories.reports.favourite.sent.list.SentFavouriteReportDepartmentListNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.favourite.sent.list.SentFavouriteReportDepartmentListRepository;
import com.evberex.communicationsuite.repositories.reports.favourite.sent.list.SentFavouriteReportPersonListNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.favourite.sent.list.SentFavouriteReportPersonListRepository;
import com.evberex.communicationsuite.repositories.reports.favourite.sent.list.SentFavouriteReportQueueTimeNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.favourite.sent.list.SentFavouriteReportServerNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.favourite.sent.list.SentFavouriteReportSiteListNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.favourite.sent.list.SentFavouriteReportSiteListRepository;
import com.evberex.communicationsuite.repositories.reports.favourite.sent.status.SentFavouriteReportCompanyStatusNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.favourite.sent.status.SentFavouriteReportDepartmentStatusNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.favourite.sent.status.SentFavouriteReportPersonStatusNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.favourite.sent.status.SentFavouriteReportSiteStatusNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.favourite.sent.subject.SentFavouriteReportCompanySubjectNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.favourite.sent.subject.SentFavouriteReportDepartmentSubjectNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.favourite.sent.subject.SentFavouriteReportPersonSubjectNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.favourite.sent.subject.SentFavouriteReportPersonSubjectRepository;
import com.evberex.communicationsuite.repositories.reports.favourite.sent.subject.SentFavouriteReportSiteSubjectNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.favourite.sent.type.SentFavouriteReportCompanyTypeNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.favourite.sent.type.SentFavouriteReportCompanyTypeRepository;
import com.evberex.communicationsuite.repositories.reports.favourite.sent.type.SentFavouriteReportDepartmentTypeNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.favourite.sent.type.SentFavouriteReportPersonTypeNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.favourite.sent.type.SentFavouriteReportPersonTypeRepository;
import com.evberex.communicationsuite.repositories.reports.favourite.sent.type.SentFavouriteReportSiteTypeNuxtRepository;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.mockito.Mockito;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evberex.communicationsuite.controllers.reports.favourite.sent.subject.SentFavouriteReportCompanySubjectController;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.entities.reports.Attribute;
import com.evberex.communicationsuite.models.entities.reports.CountsOfSentFavouriteReport;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.reports.SentFavouriteNuxtReport;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.ISentFavouriteReportQueueTimeRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.export.ISentFavouriteReportExportRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.list.ISentFavouriteReportQueueTimeNuxtRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.list.ISentFavouriteReportServerNuxtRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.subject.ISentFavouriteReportCompanySubjectNuxtRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.subject.ISentFavouriteReportDepartmentSubjectNuxtRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.subject.ISentFavouriteReportPersonSubjectNuxtRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.subject.ISentFavouriteReportSiteSubjectNuxtRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.type.ISentFavouriteReportDepartmentTypeNuxtRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.type.ISentFavouriteReportSiteTypeRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.reports.favourite.sent.SentFavouriteReportQueueTimeService;
import com.evberex.communicationsuite.services.reports.favourite.sent.export.SentFavouriteReportExportService;
import com.evberex.communicationsuite.services.reports.favourite.sent.list.SentFavouriteReportAllNuxtService;
import com.evberex.communicationsuite.services.reports.favourite.sent.list.SentFavouriteReportQueueTimeNuxtService;
import com.evberex.communicationsuite.services.reports.favourite.sent.list.SentFavouriteReportServerNuxtService;
import com.evberex.communicationsuite.services.reports.favourite.sent.subject.SentFavouriteReportCompanySubjectNuxtService;
import com.evberex.communicationsuite.services.reports.favourite.sent.subject.SentFavouriteReportDepartmentSubjectNuxtService;
import com.evberex.communicationsuite.services.reports.favourite.sent.subject.SentFavouriteReportPersonSubjectNuxtService;
import com.evberex.communicationsuite.services.reports.favourite.sent.subject.SentFavouriteReportSiteSubjectNuxtService;
import com.evberex.communicationsuite.services.reports.favourite.sent.type.SentFavouriteReportDepartmentTypeNuxtService;
import com.evberex.communicationsuite.services.reports.favourite.sent.type.SentFavouriteReportSiteTypeService;
import com.evberex.communicationsuite.utilities.HeaderUtility;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.reports.SentReportsUtil;
import java.util.ArrayList;

/**
 * The sent favourite reports. Their lists read EmailQueue through CROSS APPLY, and the
 * request mapper reads the company trim with a DECLARE batch (both SQL Server only), so the test
 * follows the query the "all" list builds from a request with the filters the mapper sets.
 */
class SentFavouriteReportJobTest extends JobTestSupport {

    /**
     * Injected through its interface, so Spring may hand over a proxy. listQuery and the first
     * test unwrap it with AopTestUtils, so that reportBuilder is looked up on the repository's own
     * class and not on the proxy's.
     */
    @Autowired
    private ISentFavouriteReportAllNuxtRepository repository;

    /**
     * Fills every filter that the all-list builder reads and checks the WHERE and paging it emits.
     * Paging trace: page 3 at 25 per page skips (3 - 1) × 25 = 50 rows, which gives OFFSET 50 ROWS
     * FETCH NEXT 25 ROWS ONLY. The sort "-queueTime" becomes QUEUTIME DESC, with REPORTID appended
     * as a tie-breaker.
     */
    @Test
    void buildsTheListQueryFromTheFilters() {
        signIn("sent_viewer", 3201);
        SentFavouriteReportRequest request = new SentFavouriteReportRequest();
        request.setDateStart("2026-12-01 00:00:00");
        request.setDateEnd("2026-12-14 23:59:59");
        request.setUsers(List.of(7, 9));
        // Subject patterns: a trailing * becomes the LIKE wildcard, so 'Daily*' turns into
        // 'Daily%'. A plain value is matched as is. A leading ! turns into a NOT LIKE that also
        // admits NULL and empty names, as the assertions below show.
        request.setSubject(List.of("Daily*", "Weekly", "!Test"));
        request.setSendStatus(List.of(1, 3));
        request.setPage(3);
        request.setPerPage(25);
        request.setSort("-queueTime");
        // Set explicitly so that every query test here takes the builder's path without the
        // company trim.
        request.setCompanyNameTrim(false);

        // The cast to Object selects String.valueOf(Object) for the generic result of
        // invokeMethod. A null result would become the text "null" instead of throwing, so the
        // assertions report it.
        String query = String.valueOf((Object) ReflectionTestUtils.invokeMethod((Object) AopTestUtils.getTargetObject(repository), "reportBuilder", request));

        // Keeps only the part from the date condition on, so each check looks at filters and
        // paging alone. If the builder leaves out that condition, indexOf returns -1 and
        // substring(-1) throws before any assertion runs.
        String where = query.substring(query.indexOf(" WHERE  (sentReports.QUEUTIME"));
        // The dates go in verbatim and the users become an IN list in request order. Passing where
        // as the message prints the actual clause when a check fails.
        assertTrue(where.startsWith(" WHERE  (sentReports.QUEUTIME BETWEEN '2026-12-01 00:00:00' AND '2026-12-14 23:59:59')  AND sentReports.USERID IN (7,9) "), where);
        assertTrue(where.contains(" AND ((sentReports.NAME LIKE 'Daily%' COLLATE SQL_Latin1_General_CP1_CI_AI) OR (sentReports.NAME LIKE 'Weekly' COLLATE SQL_Latin1_General_CP1_CI_AI)"), where);
        assertTrue(where.contains("(sentReports.NAME NOT LIKE 'Test' COLLATE SQL_Latin1_General_CP1_CI_AI OR sentReports.NAME IS NULL OR sentReports.NAME='')"), where);
        assertTrue(where.contains(" AND sentReports.EMAILSTATUS IN (1,3) "), where);
        assertTrue(where.endsWith(" ORDER BY QUEUTIME DESC,REPORTID  OFFSET 50 ROWS FETCH NEXT 25 ROWS ONLY"), where);
        // The non-empty address condition appears even though the request sets nothing about
        // e-mail.
        assertTrue(where.contains(" AND (sentReports.EMAIL IS NOT NULL AND sentReports.EMAIL != '') "), where);
    }

    /**
     * Without dates, the WHERE opens directly with the first filter. loggedIn 0 adds an exclusion
     * of every user that still has a UserLogin row with LOGOUTDATETIME IS NULL. Clearing users and
     * loggedIn leaves no filter, so the clause falls back to WHERE 1=1, followed by the address
     * condition.
     */
    @Test
    void buildsTheListQueryWithoutADateRange() {
        signIn("sent_viewer", 3201);
        SentFavouriteReportRequest request = new SentFavouriteReportRequest();
        request.setUsers(List.of(7, 9));
        request.setLoggedIn(0);
        request.setPage(1);
        request.setPerPage(25);
        request.setSort("-queueTime");
        request.setCompanyNameTrim(false);

        String query = listQuery(request);

        assertTrue(query.contains(" WHERE sentReports.USERID IN (7,9)  AND sentReports.USERID NOT IN (SELECT USERID FROM UserLogin WHERE LOGOUTDATETIME IS NULL) AND (sentReports.EMAIL IS NOT NULL AND sentReports.EMAIL != '') "), query);

        // The same request is reused, so the second build sees null for both fields, not empty
        // lists.
        request.setUsers(null);
        request.setLoggedIn(null);

        query = listQuery(request);

        assertTrue(query.contains(" WHERE 1=1  AND (sentReports.EMAIL IS NOT NULL AND sentReports.EMAIL != '') "), query);
    }

    /**
     * The dashboard selector builds its clause straight from a CallListReportRequest, with no
     * sign-in and no repository. One user yields " WHERE sentReports.USERID IN (7) ", with no
     * leading 1=1. A fresh request with no filters yields " WHERE 1=1 ".
     */
    @Test
    void dashboardClauseWithoutADateRangeOpensWithItsFirstFilter() {
        CallListReportRequest request = new CallListReportRequest();
        request.setUsers(List.of(7));

        assertEquals(" WHERE sentReports.USERID IN (7) ", SentFavouriteReportFilterSelector.createWhereClause(request).getSentEmailClause().toString());
        assertEquals(" WHERE 1=1 ", SentFavouriteReportFilterSelector.createWhereClause(new CallListReportRequest()).getSentEmailClause().toString());
    }

    /**
     * Runs the injected all-list bean's reportBuilder on its unwrapped target and returns the
     * query text.
     */
    private String listQuery(SentFavouriteReportRequest request) {
        return String.valueOf((Object) ReflectionTestUtils.invokeMethod((Object) AopTestUtils.getTargetObject(repository), "reportBuilder", request));
    }

    /**
     * With no sort, each builder falls back to ordering by name and then id. Page 2 at 25 per page
     * gives the all list OFFSET 25 ROWS, while the other six rank their groups with DENSE_RANK
     * instead of offsetting rows. Every query must also carry the address condition joined with
     * AND.
     */
    @Test
    void listsWithoutASortUseTheDefaultOrderAndSkipMailWithoutAnAddress() {
        signIn("sent_viewer", 3201);
        SentFavouriteReportRequest request = new SentFavouriteReportRequest();
        request.setPage(2);
        request.setPerPage(25);
        request.setCompanyNameTrim(false);
        // Each key is a separate repository over the inherited jdbcTemplate, and only its builder
        // is called. Map.of has no iteration order, which these independent checks do not need.
        // The server rank has no name column; it orders by SCHEDULEDREPORTID and then QUEUTIME.
        Map<Object, String> orders = Map.of(
                new SentFavouriteReportAllNuxtRepository(jdbcTemplate), " ORDER BY NAME ASC,REPORTID, QUEUTIME  OFFSET 25 ROWS",
                new SentFavouriteReportQueueTimeNuxtRepository(jdbcTemplate), "DENSE_RANK() OVER (  ORDER BY NAME ASC,SCHEDULEDREPORTID  ) DENSERANK",
                new SentFavouriteReportServerNuxtRepository(jdbcTemplate), "DENSE_RANK() OVER (  ORDER BY SCHEDULEDREPORTID, QUEUTIME ",
                new SentFavouriteReportCompanyListNuxtRepository(jdbcTemplate), "DENSE_RANK() OVER (  ORDER BY COMPANYNAME ASC,COMPANYID  ) DENSERANK",
                new SentFavouriteReportDepartmentListNuxtRepository(jdbcTemplate), "DENSE_RANK() OVER (  ORDER BY DEPARTMENTNAME ASC,DEPARTMENTID  ) DENSERANK",
                new SentFavouriteReportPersonListNuxtRepository(jdbcTemplate), "DENSE_RANK() OVER (  ORDER BY USERNAME ASC,USERID  ) DENSERANK",
                new SentFavouriteReportSiteListNuxtRepository(jdbcTemplate), "DENSE_RANK() OVER (  ORDER BY SITENAME ASC,SITEID  ) DENSERANK");

        orders.forEach((repository, order) -> {
            String query = built(repository, "reportBuilder", request);
            assertTrue(query.contains(order), query);
            assertTrue(query.contains(" AND (sentReports.EMAIL IS NOT NULL AND sentReports.EMAIL != '') "), query);
            // An OR after EMAIL IS NOT NULL would make the address test optional, so the test also
            // checks that no such OR appears.
            assertFalse(query.contains("EMAIL IS NOT NULL OR"), query);
        });
    }

    /**
     * The table repositories read paging as start and length, and the sort as a column index plus
     * a keyword. In each of the four, column index 1 maps to SUMOFTOTALPENDING. The keyword is
     * copied in the case given ("desc"), and the group's id follows as a tie-breaker.
     */
    @Test
    void listPagesAreRankedByTheRequestedTotal() {
        CallListReportRequest request = new CallListReportRequest();
        request.setStart(25);
        request.setLength(25);
        request.setOrderColumnIndex(1);
        request.setOrderSortKeyword("desc");
        Map<Object, String> ranks = Map.of(
                new SentFavouriteReportCompanyListRepository(jdbcTemplate), "COMPANYID",
                new SentFavouriteReportDepartmentListRepository(jdbcTemplate), "DEPARTMENTID",
                new SentFavouriteReportPersonListRepository(jdbcTemplate), "USERID",
                new SentFavouriteReportSiteListRepository(jdbcTemplate), "SITEID");

        ranks.forEach((repository, id) -> {
            String query = built(repository, "reportBuilder", request);
            assertTrue(query.contains("DENSE_RANK() OVER (  ORDER BY SUMOFTOTALPENDING desc," + id + "  ) DENSERANK"), query);
        });
    }

    /**
     * Each ranked builder turns page 2 at 25 per page into ranks (2 - 1) × 25 + 1 = 26 through 2 ×
     * 25 = 50. Because rows of one group share a DENSE_RANK value, a page holds whole groups and
     * not 25 raw rows. Eighteen Nuxt repositories are checked: list, status, subject and type. The
     * all list is left out because it pages with OFFSET.
     */
    @Test
    void aLaterPageTakesTheNextRanksOfEachReport() {
        signIn("sent_pager", 3201);
        SentFavouriteReportRequest request = new SentFavouriteReportRequest();
        request.setPage(2);
        request.setPerPage(25);
        request.setCompanyNameTrim(false);
        List<Object> repositories = List.of(
                new SentFavouriteReportQueueTimeNuxtRepository(jdbcTemplate), new SentFavouriteReportServerNuxtRepository(jdbcTemplate),
                new SentFavouriteReportCompanyListNuxtRepository(jdbcTemplate), new SentFavouriteReportDepartmentListNuxtRepository(jdbcTemplate),
                new SentFavouriteReportPersonListNuxtRepository(jdbcTemplate), new SentFavouriteReportSiteListNuxtRepository(jdbcTemplate),
                new SentFavouriteReportCompanyStatusNuxtRepository(jdbcTemplate), new SentFavouriteReportDepartmentStatusNuxtRepository(jdbcTemplate),
                new SentFavouriteReportPersonStatusNuxtRepository(jdbcTemplate), new SentFavouriteReportSiteStatusNuxtRepository(jdbcTemplate),
                new SentFavouriteReportCompanySubjectNuxtRepository(jdbcTemplate), new SentFavouriteReportDepartmentSubjectNuxtRepository(jdbcTemplate),
                new SentFavouriteReportPersonSubjectNuxtRepository(jdbcTemplate), new SentFavouriteReportSiteSubjectNuxtRepository(jdbcTemplate),
                new SentFavouriteReportCompanyTypeNuxtRepository(jdbcTemplate), new SentFavouriteReportDepartmentTypeNuxtRepository(jdbcTemplate),
                new SentFavouriteReportPersonTypeNuxtRepository(jdbcTemplate), new SentFavouriteReportSiteTypeNuxtRepository(jdbcTemplate));

        repositories.forEach(repository -> {
            String query = built(repository, "reportBuilder", request);
            assertTrue(query.contains(" WHERE DENSERANK BETWEEN 26 AND 50"), query);
        });
        // The server repository has a second builder, reportBuilderWithoutQueueTime, and it must
        // page by rank in the same way.
        String withoutQueueTime = built(new SentFavouriteReportServerNuxtRepository(jdbcTemplate), "reportBuilderWithoutQueueTime", request);
        assertTrue(withoutQueueTime.contains(" WHERE DENSERANK BETWEEN 26 AND 50"), withoutQueueTime);
    }

    /**
     * The queue-time and server repositories have no total column, so a total value filter is
     * written as the sum of the seven status totals. The filter id differs, 8 for queue time and 9
     * for server, yet both give the same clause with the bounds written inline.
     */
    @Test
    void totalValueFilterNamesTheStatusSumsWhereNoTotalColumnExists() {
        CallListReportRequest request = new CallListReportRequest();
        String sum = "(SUMOFTOTALPENDING + SUMOFTOTALSENDING + SUMOFTOTALTRYAGAINLATER + SUMOFTOTALSUCCESSFUL + SUMOFTOTALNODATA + SUMOFTOTALFILETOOBIG + SUMOFTOTALERROR)";

        request.setValueFilters(List.of(ValueFilters.builder().id(8).min("1").max("5").build()));
        assertEquals(" WHERE  (" + sum + " BETWEEN  1 AND 5) ", built(new SentFavouriteReportQueueTimeRepository(jdbcTemplate), "addFilterValuesAndUnitCount", request));

        request.setValueFilters(List.of(ValueFilters.builder().id(9).min("1").max("5").build()));
        assertEquals(" WHERE  (" + sum + " BETWEEN  1 AND 5) ", built(new SentFavouriteReportServerRepository(jdbcTemplate), "addFilterValuesAndUnitCount", request));
    }

    /**
     * Calls the named method by reflection on the given object, with the request as its one
     * argument, and returns the result as text.
     */
    private static String built(Object repository, String method, Object request) {
        return String.valueOf((Object) ReflectionTestUtils.invokeMethod(repository, method, request));
    }

    /**
     * Used to look up status repositories by interface type, so the tests exercise the beans
     * Spring built, with their injected dependencies.
     */
    @Autowired
    private ApplicationContext statusContext;

    /**
     * Nuxt status repositories rank by the request's sort. With no sort, the name column is ranked
     * ascending. With "-totalPending", the rank uses SUMOFTOTALPENDING DESC. In every case here,
     * the group's id follows as the tie-breaker.
     */
    @Test
    void statusReportPagesAreRankedByTheRequestedSort() {
        signIn("sent_viewer", 3201);
        SentFavouriteReportRequest request = new SentFavouriteReportRequest();
        request.setPage(2);
        request.setPerPage(25);
        request.setCompanyNameTrim(false);

        assertEquals("ORDER BY COMPANYNAME ASC,COMPANYID", statusRankOrder(ISentFavouriteReportCompanyStatusNuxtRepository.class, request));
        assertEquals("ORDER BY DEPARTMENTNAME ASC,DEPARTMENTID", statusRankOrder(ISentFavouriteReportDepartmentStatusNuxtRepository.class, request));
        assertEquals("ORDER BY USERNAME ASC,USERID", statusRankOrder(ISentFavouriteReportPersonStatusNuxtRepository.class, request));
        assertEquals("ORDER BY SITENAME ASC,SITEID", statusRankOrder(ISentFavouriteReportSiteStatusNuxtRepository.class, request));

        request.setSort("-totalPending");

        assertEquals("ORDER BY SUMOFTOTALPENDING DESC,COMPANYID", statusRankOrder(ISentFavouriteReportCompanyStatusNuxtRepository.class, request));
        assertEquals("ORDER BY SUMOFTOTALPENDING DESC,DEPARTMENTID", statusRankOrder(ISentFavouriteReportDepartmentStatusNuxtRepository.class, request));
        assertEquals("ORDER BY SUMOFTOTALPENDING DESC,USERID", statusRankOrder(ISentFavouriteReportPersonStatusNuxtRepository.class, request));
        assertEquals("ORDER BY SUMOFTOTALPENDING DESC,SITEID", statusRankOrder(ISentFavouriteReportSiteStatusNuxtRepository.class, request));
    }

    /**
     * The table status repositories rank by the chosen column. With no order column the direction
     * slot stays empty, which leaves "COMPANYNAME ,COMPANYID" with a space before the comma. Index
     * 1 with "desc" selects SUMOFTOTALPENDING for all four repositories.
     */
    @Test
    void statusReportTablePagesAreRankedByTheChosenColumn() {
        CallListReportRequest request = new CallListReportRequest();
        request.setStart(25);
        request.setLength(25);

        assertEquals("ORDER BY COMPANYNAME ,COMPANYID", statusRankOrder(ISentFavouriteReportCompanyStatusRepository.class, request));
        assertEquals("ORDER BY SITENAME ,SITEID", statusRankOrder(ISentFavouriteReportSiteStatusRepository.class, request));

        request.setOrderColumnIndex(1);
        request.setOrderSortKeyword("desc");

        assertEquals("ORDER BY SUMOFTOTALPENDING desc,COMPANYID", statusRankOrder(ISentFavouriteReportCompanyStatusRepository.class, request));
        assertEquals("ORDER BY SUMOFTOTALPENDING desc,DEPARTMENTID", statusRankOrder(ISentFavouriteReportDepartmentStatusRepository.class, request));
        assertEquals("ORDER BY SUMOFTOTALPENDING desc,USERID", statusRankOrder(ISentFavouriteReportPersonStatusRepository.class, request));
        assertEquals("ORDER BY SUMOFTOTALPENDING desc,SITEID", statusRankOrder(ISentFavouriteReportSiteStatusRepository.class, request));
    }

    /**
     * Value filter id 1 maps to SUMOFTOTALPENDING. The trailing id 9 matches no column and adds
     * nothing, not even a dangling AND. unitMin 2 appends DISTINCTCOUNT >= 2. The department
     * repository writes ? placeholders where the other three write the numbers inline, so its
     * clause is compared in that form.
     */
    @Test
    void statusReportFiltersSkipAnUnknownLastValueFilter() {
        CallListReportRequest request = new CallListReportRequest();
        request.setValueFilters(List.of(ValueFilters.builder().id(1).min("1").max("5").build(), ValueFilters.builder().id(9).min("1").max("5").build()));
        request.setUnitMin("2");

        assertEquals(" WHERE  (SUMOFTOTALPENDING BETWEEN 1 AND 5)  AND  DISTINCTCOUNT >= 2", statusFilter(ISentFavouriteReportCompanyStatusRepository.class, request));
        assertEquals(" WHERE  (SUMOFTOTALPENDING BETWEEN ? AND ?)  AND  DISTINCTCOUNT >= ?", statusFilter(ISentFavouriteReportDepartmentStatusRepository.class, request));
        assertEquals(" WHERE  (SUMOFTOTALPENDING BETWEEN 1 AND 5)  AND  DISTINCTCOUNT >= 2", statusFilter(ISentFavouriteReportPersonStatusRepository.class, request));
        assertEquals(" WHERE  (SUMOFTOTALPENDING BETWEEN 1 AND 5)  AND  DISTINCTCOUNT >= 2", statusFilter(ISentFavouriteReportSiteStatusRepository.class, request));
    }

    /**
     * Fetches the bean by type, unwraps it and returns the text of its addFilterValuesAndUnitCount
     * clause.
     */
    private String statusFilter(Class<?> repositoryType, CallListReportRequest request) {
        return String.valueOf((Object) ReflectionTestUtils.invokeMethod((Object) AopTestUtils.getTargetObject(statusContext.getBean(repositoryType)), "addFilterValuesAndUnitCount", request));
    }

    /**
     * Returns only the ORDER BY inside the DENSE_RANK window, trimmed. For "DENSE_RANK() OVER (
     * ORDER BY X,ID  ) DENSERANK", the cut starts after the opening text's 19 characters and ends
     * before ") DENSERANK". If either marker is missing, indexOf gives -1 and substring throws,
     * which fails the test.
     */
    private String statusRankOrder(Class<?> repositoryType, Object request) {
        String query = String.valueOf((Object) ReflectionTestUtils.invokeMethod((Object) AopTestUtils.getTargetObject(statusContext.getBean(repositoryType)), "reportBuilder", request));
        return query.substring(query.indexOf("DENSE_RANK() OVER (") + "DENSE_RANK() OVER (".length(), query.indexOf(") DENSERANK")).trim();
    }

    /**
     * Type reports with no sort: department, person and site are all built. Only the department
     * result is inspected at first; the other two builds fail the test if they throw. Ranking by
     * MAX(name) and then id gives all rows of one entity the same rank. With "-organization", the
     * site rank turns descending. The outer query then orders by rank and each site's row number.
     */
    @Test
    void typeReportsWithoutASortRankEachEntityOnceAndSitesSortByTheirName() {
        signIn("type_viewer", 3201);
        SentFavouriteReportRequest request = new SentFavouriteReportRequest();
        request.setPage(1);
        request.setPerPage(10);
        request.setCompanyNameTrim(false);

        String departments = built(new SentFavouriteReportDepartmentTypeNuxtRepository(jdbcTemplate), request);
        built(new SentFavouriteReportPersonTypeNuxtRepository(jdbcTemplate), request);
        built(new SentFavouriteReportSiteTypeNuxtRepository(jdbcTemplate), request);

        assertTrue(departments.contains("DENSE_RANK() OVER (  ORDER BY MAX(DEPARTMENTNAME) ASC,DEPARTMENTID  ) DENSERANK"), departments);

        request.setSort("-organization");
        String sites = built(new SentFavouriteReportSiteTypeNuxtRepository(jdbcTemplate), request);

        assertTrue(sites.contains("DENSE_RANK() OVER (  ORDER BY MAX(SITENAME) DESC,SITEID  ) DENSERANK"), sites);
        assertTrue(sites.endsWith(" ORDER BY DENSERANK, SITEROWNO"), sites);
    }

    /**
     * The person type table repository ranks by MIN(USERNAME) and then USERID, so every row of a
     * user shares one rank. Its final order keeps each user's rows together by USERROWNO.
     */
    @Test
    void personTypeRanksEachUserOnceUnderTheNameSort() {
        CallListReportRequest request = new CallListReportRequest();
        request.setStart(0);
        request.setLength(10);

        String query = built(new SentFavouriteReportPersonTypeRepository(jdbcTemplate), request);

        assertTrue(query.contains("DENSE_RANK() OVER (  ORDER BY MIN(USERNAME),USERID  ) DENSERANK"), query);
        assertTrue(query.endsWith(" ORDER BY DENSERANK, USERROWNO"), query);
    }

    @Test
    void personSubjectFoldsTheUsersPastTheLimitIntoOneRow() {
        CallListReportRequest request = new CallListReportRequest();
        request.setStart(0);
        request.setLength(10);

        String query = built(new SentFavouriteReportPersonSubjectRepository(jdbcTemplate), request);
        String groupBy = query.substring(query.lastIndexOf(" GROUP BY "));

        assertFalse(groupBy.contains(", USERID,"), groupBy);
        assertTrue(groupBy.contains("CASE WHEN USERROWNO = @limit THEN NULL ELSE USERID END"), groupBy);
    }

    /**
     * Id 1 names a different column per repository: SUMOFTOTALSYSTEMALARM for the company type and
     * SENDINGDURATION for the person subject, both with placeholders. Id 9 matches neither
     * repository and adds nothing. With only id 9 and unitMin 2, the clause holds just the unit
     * count: DISTINCTCOUNT for the company type, and DISTINCTUSERCOUNT with a trailing space for
     * the person subject.
     */
    @Test
    void aValueFilterOutsideTheKnownIdsAddsNoCondition() {
        CallListReportRequest request = new CallListReportRequest();
        request.setValueFilters(List.of(ValueFilters.builder().id(1).min("2").max("9").build(), ValueFilters.builder().id(9).min("0").max("1").build()));

        assertEquals(" WHERE  (SUMOFTOTALSYSTEMALARM BETWEEN ? AND ?) ", valueFilterClause(new SentFavouriteReportCompanyTypeRepository(jdbcTemplate), request));
        assertEquals(" WHERE  (SENDINGDURATION BETWEEN ? AND ?) ", valueFilterClause(new SentFavouriteReportPersonSubjectRepository(jdbcTemplate), request));

        request.setValueFilters(List.of(ValueFilters.builder().id(9).min("0").max("1").build()));
        request.setUnitMin("2");

        assertEquals(" WHERE  DISTINCTCOUNT >= ?", valueFilterClause(new SentFavouriteReportCompanyTypeRepository(jdbcTemplate), request));
        assertEquals(" WHERE  DISTINCTUSERCOUNT >= ? ", valueFilterClause(new SentFavouriteReportPersonSubjectRepository(jdbcTemplate), request));
    }

    /**
     * Here the value filter names its column directly instead of giving an id, and the shared
     * utility writes the bounds inline. unitMax 5 adds an upper bound on DISTINCTCOUNT. The
     * expected string keeps the utility's exact spacing.
     */
    @Test
    void subjectFiltersOnTheSendingDuration() {
        SentFavouriteReportRequest request = new SentFavouriteReportRequest();
        request.setValueFilters(List.of(ValueFilters.builder().column(SentReportsUtil.SR_SENDINGDURATION).min("10").max("60").build()));
        request.setDetail("subject");
        request.setUnitMax("5");

        assertEquals(" WHERE  SENDINGDURATION   BETWEEN  10  AND  60 AND  DISTINCTCOUNT <= 5 ", SentReportsUtil.unitMinMaxValueFilterWhereClause(request, SentReportsUtil.SENT_FAV_REPORTS_LIST_SERVER_AND_SUBJECT_ORG_VALUE_FILTER_COLUMNS).toString());
    }

    /**
     * With trim on, a subject row whose department name is NULL must still come back as a row. A
     * Mockito ResultSet answers null for every string column and zero for every number, so the one
     * mapped row has no names at all.
     */
    @Test
    void aDepartmentWithoutANameIsListedWhenCompanyNamesAreTrimmed() {
        signIn("subject_viewer", 3201);
        // the subject query is SQL Server's: the row mapper reads one row whose department name is NULL
        ResultSet row = Mockito.mock(ResultSet.class);
        // Overrides only the query overload that takes a RowMapper: it maps the single mocked row
        // and never sends the SQL anywhere. mapRow declares SQLException, which this override
        // cannot throw, so the exception is rethrown unchecked.
        JdbcTemplate oneRow = new JdbcTemplate() {
            @Override
            public <T> List<T> query(String sql, RowMapper<T> rowMapper) {
                try {
                    return List.of(rowMapper.mapRow(row, 0));
                } catch (SQLException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        SentFavouriteReportRequest request = new SentFavouriteReportRequest();
        request.setPage(1);
        request.setPerPage(10);
        request.setCompanyNameTrim(true);

        // getDepartmentReport reaches the overridden query, so the result holds exactly the one
        // mapped row, whatever SQL the repository built.
        List<SentFavouriteReport> rows = new SentFavouriteReportDepartmentSubjectNuxtRepository(oneRow).getDepartmentReport(request);

        // The row is listed, and its organization name stays null instead of being replaced.
        assertNull(rows.get(0).getOrganizationName());
    }

    /**
     * Shorthand for the builder most tests call: reportBuilder on the given repository.
     */
    private String built(Object repository, Object request) {
        return String.valueOf((Object) ReflectionTestUtils.invokeMethod(repository, "reportBuilder", request));
    }

    /**
     * Returns the text of the repository's value-filter and unit-count clause.
     */
    private String valueFilterClause(Object repository, CallListReportRequest request) {
        return String.valueOf((Object) ReflectionTestUtils.invokeMethod(repository, "addFilterValuesAndUnitCount", request));
    }

    /**
     * Real beans, passed into services that the tests build by hand, so only the repositories and
     * metadata are mocked.
     */
    @Autowired
    private HeaderUtility headerUtility;

    @Autowired
    private IReportOptionsService reportOptionsService;

    @Autowired
    private SentReportsUtil sentReportsUtil;

    /**
     * A weekly schedule with no saved time is rendered as "Weekly (Mon) -", with "-" standing in
     * for the time. In the queue-time table, a row without a queue time shows "-" in its first
     * detail cell. The export, built after a queue time is set, starts its first cell with the
     * report name and " @ ".
     */
    @Test
    void aScheduleWithoutATimeAndARowWithoutAQueueTimeAreListed() throws Exception {
        User user = signIn("schedule_viewer", 3201);
        // a weekly schedule saved without a time, sent with a duration but no queue time
        SentFavouriteReport weekly = counted(SentFavouriteReport.builder().reportName("Daily calls").scheduleType(1).scheduleDays("1")
                .sendingDuration(30L).serverName("engine").queueTime(null)).build();
        CallListReportRequest request = new CallListReportRequest();
        request.setOrderColumnIndex(0);
        request.setOrderSortKeyword("asc");

        ReportResponse queue = new SentFavouriteReportQueueTimeService(rows(ISentFavouriteReportQueueTimeRepository.class, weekly),
                reportOptionsService, headerUtility, sentReportsUtil, null).getQueueTimeList(request, user, false);
        GridResponse<?> nuxt = new SentFavouriteReportQueueTimeNuxtService(metaData("Subject"), sentReportsUtil,
                rows(ISentFavouriteReportQueueTimeNuxtRepository.class, weekly)).getQueueTimeList(new SentFavouriteReportRequest(), user, "favourite-sent-list-queue");
        // The row object is shared across all three mock repositories. Setting the queue time only
        // after the first two services have run means they saw null, while the export sees a time.
        weekly.setQueueTime("2026-12-01 08:00:00");
        ReportResponse export = new SentFavouriteReportExportService(rows(ISentFavouriteReportExportRepository.class, weekly), headerUtility, sentReportsUtil)
                .getList(request, user, SentFavouriteReportCompanySubjectController.class);

        // The table service's second cell and the Nuxt row's scheduleTime must agree on the same
        // text.
        assertEquals("Weekly (Mon) -", queue.getData().get(0).get(1));
        assertEquals("-", ((List<List<String>>) queue.getRowDetail().get(0)).get(0).get(0));
        assertEquals("Weekly (Mon) -", ((SentFavouriteReport) nuxt.getData().get(0)).getScheduleTime());
        assertTrue(export.getData().get(0).get(0).startsWith("Daily calls @ "), export.getData().toString());
    }

    /**
     * Each main row must show totalSending 4 from its group totals, not the per-row sending count
     * of 1. This is checked for the company, person and site subject pages and for the server
     * list.
     */
    @Test
    void mainRowsShowTheSendingTotalOfTheirGroup() throws Exception {
        User user = signIn("subject_totals", 3201);
        SentFavouriteReport company = counted(SentFavouriteReport.builder().organizationName("Acme")).build();
        // The server service maps SentFavouriteNuxtReport, so its row is built from that type with
        // the same counts as counted gives.
        SentFavouriteNuxtReport server = SentFavouriteNuxtReport.builder().organizationName("engine (10.0.0.1),1").serverName("engine")
                .pending(1L).sending(1L).tryAgainLater(1L).success(1L).noData(1L).fileTooBig(1L).error(1L).totalPending(4L).totalSending(4L)
                .totalTryAgainLater(4L).totalSuccess(4L).totalNoData(4L).totalFileTooBig(4L).totalError(4L).distinctEntityCount(1L).denseRank(1L).build();
        SentFavouriteReportRequest request = new SentFavouriteReportRequest();

        List<GridResponse<?>> reports = List.of(
                new SentFavouriteReportCompanySubjectNuxtService(rows(ISentFavouriteReportCompanySubjectNuxtRepository.class, company), sentReportsUtil, metaData("Queue_time")).getCompanyList(request, user, "favourite-sent-subject-company"),
                new SentFavouriteReportPersonSubjectNuxtService(rows(ISentFavouriteReportPersonSubjectNuxtRepository.class, company), sentReportsUtil, metaData("Queue_time")).getPersonList(request, user, "favourite-sent-subject-person"),
                new SentFavouriteReportSiteSubjectNuxtService(rows(ISentFavouriteReportSiteSubjectNuxtRepository.class, company), sentReportsUtil, metaData("Queue_time")).getSiteList(request, user, "favourite-sent-subject-site"));
        GridResponse<?> servers = new SentFavouriteReportServerNuxtService(rows(ISentFavouriteReportServerNuxtRepository.class, server), null, sentReportsUtil, metaData("Queue_time"))
                .getServerList(request, user, "favourite-sent-list-server");

        reports.forEach(report -> assertEquals(4L, ((SentFavouriteReport) report.getData().get(0)).getTotalSending()));
        assertEquals(4L, ((SentFavouriteNuxtReport) servers.getData().get(0)).getTotalSending());
    }

    /**
     * The metadata lists Sent_time but no Queue_time column. The all list and the department
     * subject page must each still return their one row.
     */
    @Test
    void reportsWhosePageHasNoQueueTimeColumnStillLoad() throws Exception {
        User user = signIn("no_queue_column", 3201);
        SentFavouriteReport row = counted(SentFavouriteReport.builder().organizationName("Acme").serverName("engine (10.0.0.1)")).build();
        SentFavouriteReportRequest request = new SentFavouriteReportRequest();

        GridResponse<?> all = new SentFavouriteReportAllNuxtService(rows(ISentFavouriteReportAllNuxtRepository.class, row),
                sentReportsUtil, metaData("Sent_time")).getAllList(request, user, "favourite-sent-list-all");
        GridResponse<?> departments = new SentFavouriteReportDepartmentSubjectNuxtService(rows(ISentFavouriteReportDepartmentSubjectNuxtRepository.class, row),
                sentReportsUtil, metaData("Sent_time")).getDepartmentList(request, user, "favourite-sent-subject-department");

        assertEquals(1, all.getData().size());
        assertEquals(1, departments.getData().size());
    }

    /**
     * Two rows of one group, with statuses 3 and 0, must produce the details "Successful" and
     * "Other (2)". The site table and the department Nuxt page both produce them while the row's
     * grouping name is set.
     */
    @Test
    void typeDetailsOfAGroupWithoutANameShowTheirStatus() throws Exception {
        User user = signIn("type_details", 3201);
        SentFavouriteReport successful = typed(SentFavouriteReport.builder().status(3)).build();
        SentFavouriteReport other = typed(SentFavouriteReport.builder().status(0)).build();
        CallListReportRequest request = new CallListReportRequest();
        request.setOrderColumnIndex(0);
        request.setOrderSortKeyword("asc");

        // The name is set only in the column that the next service groups by. It is moved to the
        // department column before the department service runs, so each service sees it in its own
        // column alone.
        other.setSiteName("DIGER");
        ReportResponse sites = new SentFavouriteReportSiteTypeService(headerUtility, sentReportsUtil, reportOptionsService,
                rows(ISentFavouriteReportSiteTypeRepository.class, successful, other)).getSiteList(request, user, false);
        other.setSiteName(null);
        other.setDepartmentName("DIGER");
        GridResponse<?> departments = new SentFavouriteReportDepartmentTypeNuxtService(metaData("Department"), sentReportsUtil,
                rows(ISentFavouriteReportDepartmentTypeNuxtRepository.class, successful, other)).getDepartmentList(new SentFavouriteReportRequest(), user, "favourite-sent-type-department");

        // Only the first cell of each detail line of the first group is compared, in order.
        assertEquals(List.of("Successful", "Other (2)"), ((List<List<String>>) sites.getRowDetail().get(0)).stream().map(detail -> detail.get(0)).toList());
        assertEquals(List.of("Successful", "Other (2)"), departments.getDetails().get(0).stream().map(detail -> detail.get(0)).toList());
    }

    /**
     * Fills the status fields every status service reads: 1 per status for the row, 4 per status
     * for the group totals, status 3, one distinct entity and rank 1.
     */
    private static SentFavouriteReport.SentFavouriteReportBuilder counted(SentFavouriteReport.SentFavouriteReportBuilder row) {
        return row.pending(1L).sending(1L).tryAgainLater(1L).success(1L).noData(1L).fileTooBig(1L).error(1L).totalPending(4L).totalSending(4L)
                .totalTryAgainLater(4L).totalSuccess(4L).totalNoData(4L).totalFileTooBig(4L).totalError(4L).status(3).distinctEntityCount(1L).denseRank(1L);
    }

    /**
     * Fills the type fields: 1 per type for the row, 2 per type for the group totals, six distinct
     * entities and rank 1.
     */
    private static SentFavouriteReport.SentFavouriteReportBuilder typed(SentFavouriteReport.SentFavouriteReportBuilder row) {
        return row.systemAlarm(1L).systemNotification(1L).missedCallNotification(1L).scheduled(1L).export(1L).rowTotal(1L).totalSystemAlarm(2L)
                .totalSystemNotification(2L).totalMissedCallNotification(2L).totalScheduled(2L).totalExport(2L).totalRowTotal(2L).distinctEntityCount(6L).denseRank(1L);
    }

    /** A repository of these rows whose totals are all zero. */
    private static <T> T rows(Class<T> repositoryType, Object... rows) {
        // rCount is 1 while every other count is 0.
        CountsOfSentFavouriteReport total = CountsOfSentFavouriteReport.builder().rCount(1L).pendingCount(0L).sendingCount(0L).tryAgainLaterCount(0L)
                .successCount(0L).noDataCount(0L).fileTooBigCount(0L).errorCount(0L).scheduledCount(0L).exportCount(0L).systemAlarmCount(0L)
                .systemNotificationCount(0L).missedCallNotificationCount(0L).totalCount(0L).build();
        // Every method declared to return List answers with the given rows, in argument order. Any
        // other method answers with the same counts object.
        return Mockito.mock(repositoryType, invocation -> List.class.equals(invocation.getMethod().getReturnType()) ? List.of(rows) : total);
    }

    /** The page's columns as the report metadata lists them, one column per text key. */
    private static ReportUtility metaData(String... texts) throws Exception {
        // Answers any three arguments with metadata. Report_name comes first, then one visible
        // column per text.
        ReportUtility reportUtility = Mockito.mock(ReportUtility.class);
        Mockito.when(reportUtility.getReportMetaDataEntity(Mockito.any(), Mockito.any(), Mockito.any())).thenAnswer(invocation -> {
            // A fresh list is built on each call, so a service that edits the attributes cannot
            // change a later call's result.
            List<Attribute> attributes = new ArrayList<>(List.of(Attribute.builder().text("Report_name").tooltip("Report_name").value("reportName").visible(1).build()));
            for (String text : texts) {
                // Only "Queue_time" gets the value "queueTime"; every other text is used as its
                // own value.
                attributes.add(Attribute.builder().text(text).tooltip(text).value(text.equals("Queue_time") ? "queueTime" : text).visible(1).build());
            }
            return ReportMetaDataEntity.builder().attributes(attributes).build();
        });
        return reportUtility;
    }

    /**
     * The date chart repository is built with null dependencies, since only its clause builder
     * runs. Value filter id 2 maps to SUMOFTOTALPENDING. unitMin and unitMax add nothing here.
     * With no value filters at all, the clause is the empty string, not " WHERE ".
     */
    @Test
    void theQueueTimeChartAddsNoConditionForUnitBoundsItHasNoCountOf() {
        CallListReportRequest request = new CallListReportRequest();
        request.setValueFilters(List.of(ValueFilters.builder().id(2).min("1").max("5").build()));
        request.setUnitMin("2");
        request.setUnitMax("4");
        SentFavouriteReportDateBarRepository chart = new SentFavouriteReportDateBarRepository(null, null);

        assertEquals(" WHERE  (SUMOFTOTALPENDING BETWEEN 1 AND 5) ", valueFilterClause(chart, request));

        request.setValueFilters(null);

        assertEquals("", valueFilterClause(chart, request));
    }
}
