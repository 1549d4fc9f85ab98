package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.direction.ICallDirectionCompanyRepository;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job 22: call direction reports (company). The query is a DECLARE batch, so the test checks the
 * batch the repository builds: the legs of the direction, the hidden call counts under a leg filter,
 * the busy codes and the page of whole companies.
 */
class CallDirectionReportJobTest extends JobTestSupport {

    @Autowired
    private ICallDirectionCompanyRepository repository;

    @Test
    void incomingDirectionBatchPagesWholeCompanies() {
        User user = signIn("directionjob", 1);
        Integer companyId = jdbcTemplate.queryForObject("SELECT COMPANYID FROM Sites WHERE SITEID = ?", Integer.class, user.getSiteId());
        CallListReportRequest request = new CallListReportRequest();
        request.setDateStart("2026-12-01 00:00:00");
        request.setDateEnd("2026-12-07 23:59:59");
        request.setTimeType(-1);
        request.setCompanies(List.of(companyId));
        request.setDirection(2);
        request.setShowInternalCalls(true);
        request.setShowDetails(0);
        request.setBusyArrayStr("17, 21");
        request.setStart(20);
        request.setLength(10);

        Object target = AopTestUtils.getTargetObject(repository);
        String sql = String.valueOf(ReflectionTestUtils.<Object>invokeMethod(target, "reportBuilder", request)).replaceAll("\\s+", " ");

        assertTrue(sql.startsWith("DECLARE @limit int = 99;"), sql);
        assertTrue(sql.contains("ic.COMPANYID IN (" + companyId + ")") && sql.contains("inte.ENDCOMPANYID IN (" + companyId + ")"), sql);
        assertFalse(sql.contains("oc.COMPANYID") || sql.contains("ints.STARTERCOMPANYID"), sql);
        assertTrue(sql.contains("CASE WHEN 1 = 1 THEN 0") && !sql.contains(":hidecallcount"), sql);
        assertTrue(sql.contains("IN (17,21)") && !sql.contains(":busyCode"), sql);
        assertTrue(sql.contains("DENSERANK BETWEEN 21 AND 30 ORDER BY"), sql);
    }
}
