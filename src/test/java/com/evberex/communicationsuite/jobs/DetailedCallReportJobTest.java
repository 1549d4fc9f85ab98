package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.detailed.IDetailedAllCallRepository;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job 21: detailed call reports (all calls). The list query formats dates with CONVERT styles 23
 * and 108, which H2 does not take, so the test checks the list and count queries the repository
 * builds from the request: the legs of the direction, the filters on each leg, order and paging.
 */
class DetailedCallReportJobTest extends JobTestSupport {

    @Autowired
    private IDetailedAllCallRepository repository;

    private String build(String method, CallListReportRequest request) {
        Object target = AopTestUtils.getTargetObject(repository);
        return String.valueOf(ReflectionTestUtils.<Object>invokeMethod(target, method, request)).replaceAll("\\s+", " ");
    }

    @Test
    void outgoingDetailsWithInternalLegsArePagedAndCounted() {
        User user = signIn("detailedjob", 1);
        Integer companyId = jdbcTemplate.queryForObject("SELECT COMPANYID FROM Sites WHERE SITEID = ?", Integer.class, user.getSiteId());
        CallListReportRequest request = new CallListReportRequest();
        request.setDateStart("2026-12-01 00:00:00");
        request.setDateEnd("2026-12-07 23:59:59");
        request.setTimeType(-1);
        request.setCompanies(List.of(companyId));
        request.setDirection(1);
        request.setShowInternalCalls(true);
        request.setStart(20);
        request.setLength(10);
        request.setMinOutgoingId(500);

        String list = build("reportDirectionQueryDelegator", request);
        String count = build("reportCountDirectionQueryDelegator", request);

        assertTrue(list.contains("FROM outgoingcalls oc WITH (nolock)"), list);
        assertTrue(list.contains("oc.COMPANYID IN (" + companyId + ")") && list.contains("AND oc.ID> 500"), list);
        assertTrue(list.contains("ints.STARTERCOMPANYID IN (" + companyId + ")"), list);
        assertFalse(list.contains("ic.COMPANYID") || list.contains("inte.ENDCOMPANYID"), list);
        assertTrue(list.endsWith("startdatetime desc OFFSET 20 ROWS FETCH NEXT 10 ROWS ONLY"), list);
        assertTrue(count.contains("SELECT SUM(cast(tot.count AS BIGINT)) AS COUNT") && count.contains("ints.STARTDATETIME BETWEEN '2026-12-01 00:00:00'"), count);

        request.setShowInternalCalls(false);
        request.setDirection(2);
        String incoming = build("reportDirectionQueryDelegator", request);

        assertTrue(incoming.contains("ic.COMPANYID IN (" + companyId + ")"), incoming);
        assertFalse(incoming.contains("oc.COMPANYID") || incoming.contains("inte.ENDCOMPANYID"), incoming);
    }
}
