package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.date.IDateCompanyCallReportRepository;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job 20: date reports (company by day). The query joins the SQL Server calendar table Dim_Date
 * (Dim_Date_Hour under a day), which the stand-in does not hold, so the test checks the query the
 * repository builds from the request: day or hour buckets, the company filter on each leg, the
 * direction and the busy cause codes.
 */
class DateHourReportJobTest extends JobTestSupport {

    @Autowired
    private IDateCompanyCallReportRepository repository;

    private String query(CallListReportRequest request) {
        Object target = AopTestUtils.getTargetObject(repository);
        return String.valueOf(ReflectionTestUtils.<Object>invokeMethod(target, "reportDirectionQueryDelegator", request)).replaceAll("\\s+", " ");
    }

    @Test
    void companyByDateBuildsDayOrHourBucketsPerDirection() {
        User user = signIn("datejob", 1);
        Integer companyId = jdbcTemplate.queryForObject("SELECT COMPANYID FROM Sites WHERE SITEID = ?", Integer.class, user.getSiteId());
        CallListReportRequest request = new CallListReportRequest();
        request.setDateStart("2026-12-01 00:00:00");
        request.setDateEnd("2026-12-07 23:59:59");
        request.setTimeType(-1);
        request.setCompanies(List.of(companyId));
        request.setStart(0);
        request.setLength(50);
        request.setDirection(1);
        request.setBusyArrayStr("17,21");

        String outgoing = query(request);

        assertTrue(outgoing.contains("FROM Dim_Date d JOIN company cp ON 1=1"), outgoing);
        assertTrue(outgoing.contains("WHERE (d.[Date] BETWEEN '2026-12-01' AND '2026-12-07')"), outgoing);
        assertTrue(outgoing.contains("oc.COMPANYID IN (" + companyId + ")"), outgoing);
        assertTrue(outgoing.contains("IN (17,21)") && !outgoing.contains(":busyCode"), outgoing);
        assertFalse(outgoing.contains("Incomingcalls"), outgoing);

        request.setDirection(0);
        request.setDateEnd("2026-12-01 18:00:00");
        String both = query(request);

        assertTrue(both.contains("FROM Dim_Date_Hour d") && both.contains("DATEADD(HOUR, 1, d.[Date])"), both);
        assertTrue(both.contains("ic.COMPANYID IN (" + companyId + ")") && both.contains("oc.COMPANYID IN (" + companyId + ")"), both);
    }
}
