package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.models.filters.reports.SentFavouriteReportFilterSelector;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.requests.SentFavouriteReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.list.ISentFavouriteReportAllNuxtRepository;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job 32: the sent favourite reports. Their lists read EmailQueue through CROSS APPLY, and the
 * request mapper reads the company trim with a DECLARE batch (both SQL Server only), so the test
 * follows the query the "all" list builds from a request with the filters the mapper sets.
 */
class SentFavouriteReportJobTest extends JobTestSupport {

    @Autowired
    private ISentFavouriteReportAllNuxtRepository repository;

    @Test
    void buildsTheListQueryFromTheFilters() {
        signIn("sent_viewer", 3201);
        SentFavouriteReportRequest request = new SentFavouriteReportRequest();
        request.setDateStart("2026-12-01 00:00:00");
        request.setDateEnd("2026-12-14 23:59:59");
        request.setUsers(List.of(7, 9));
        request.setSubject(List.of("Daily*", "Weekly", "!Test"));
        request.setSendStatus(List.of(1, 3));
        request.setPage(3);
        request.setPerPage(25);
        request.setSort("-queueTime");
        request.setCompanyNameTrim(false);

        String query = String.valueOf((Object) ReflectionTestUtils.invokeMethod((Object) AopTestUtils.getTargetObject(repository), "reportBuilder", request));

        String where = query.substring(query.indexOf(" WHERE  (sentReports.QUEUTIME"));
        assertTrue(where.startsWith(" WHERE  (sentReports.QUEUTIME BETWEEN '2026-12-01 00:00:00' AND '2026-12-14 23:59:59')  AND sentReports.USERID IN (7,9) "), where);
        assertTrue(where.contains(" AND ((sentReports.NAME LIKE 'Daily%' COLLATE SQL_Latin1_General_CP1_CI_AI) OR (sentReports.NAME LIKE 'Weekly' COLLATE SQL_Latin1_General_CP1_CI_AI)"), where);
        assertTrue(where.contains("(sentReports.NAME NOT LIKE 'Test' COLLATE SQL_Latin1_General_CP1_CI_AI OR sentReports.NAME IS NULL OR sentReports.NAME='')"), where);
        assertTrue(where.contains(" AND sentReports.EMAILSTATUS IN (1,3) "), where);
        assertTrue(where.endsWith(" ORDER BY QUEUTIME DESC,REPORTID  OFFSET 50 ROWS FETCH NEXT 25 ROWS ONLY"), where);
        assertTrue(where.contains(" AND (sentReports.EMAIL IS NOT NULL OR sentReports.EMAIL != '') "), where);
    }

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

        assertTrue(query.contains(" WHERE sentReports.USERID IN (7,9)  AND sentReports.USERID NOT IN (SELECT USERID FROM UserLogin WHERE LOGOUTDATETIME IS NULL) AND (sentReports.EMAIL IS NOT NULL OR sentReports.EMAIL != '') "), query);

        request.setUsers(null);
        request.setLoggedIn(null);

        query = listQuery(request);

        assertTrue(query.contains(" WHERE 1=1  AND (sentReports.EMAIL IS NOT NULL OR sentReports.EMAIL != '') "), query);
    }

    @Test
    void dashboardClauseWithoutADateRangeOpensWithItsFirstFilter() {
        CallListReportRequest request = new CallListReportRequest();
        request.setUsers(List.of(7));

        assertEquals(" WHERE sentReports.USERID IN (7) ", SentFavouriteReportFilterSelector.createWhereClause(request).getSentEmailClause().toString());
        assertEquals(" WHERE 1=1 ", SentFavouriteReportFilterSelector.createWhereClause(new CallListReportRequest()).getSentEmailClause().toString());
    }

    private String listQuery(SentFavouriteReportRequest request) {
        return String.valueOf((Object) ReflectionTestUtils.invokeMethod((Object) AopTestUtils.getTargetObject(repository), "reportBuilder", request));
    }
}
