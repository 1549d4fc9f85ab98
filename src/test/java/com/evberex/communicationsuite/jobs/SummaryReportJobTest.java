package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.summary.ISummaryCompanyCallNuxtRepository;
import com.evberex.communicationsuite.services.interfaces.reports.grid.summary.ISummaryAllCallService;
import com.evberex.communicationsuite.services.reports.grid.summary.SummaryCompanyCallNuxtService;
import com.evberex.communicationsuite.utilities.context.Context;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestMapper;
import com.evberex.communicationsuite.utilities.reports.CallListUtil;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.LinkedMultiValueMap;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Job 29: summary reports, the list of all calls with their totals. The form is mapped with no
 * user in the context (the mapper's company-name-trim lookup is a DECLARE batch that only SQL
 * Server runs) and the service under SummaryAllCallController is called. Outgoing calls are
 * listed: for direction 0 the list query puts ORDER BY inside each UNION ALL member, which H2
 * (and, as far as the grammar goes, SQL Server) rejects.
 */
class SummaryReportJobTest extends JobTestSupport {

    @Autowired
    private CallListReportRequestMapper mapper;

    @Autowired
    private ISummaryAllCallService summaryAllCallService;

    @Autowired
    private ISummaryCompanyCallNuxtRepository summaryCompanyCallNuxtRepository;

    @Test
    void listsTheCallsOfTheRangeWithTheirTotals() throws Exception {
        User user = signIn("summary-reader", 1);
        grant(user.getProfileId(), "phonebook", 7, 7);
        grant(user.getProfileId(), "call.note", 7, 7);
        insertCall("Outgoingcalls", user, "2026-12-01 09:00:00", 65, "1.25");
        insertCall("Outgoingcalls", user, "2026-12-02 10:00:00", 55, "0.50");
        insertCall("Incomingcalls", user, "2026-12-02 11:00:00", 40, "0"); // other direction
        insertCall("Outgoingcalls", user, "2026-11-01 09:00:00", 999, "9"); // outside the range
        LinkedMultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("date_start", "2026-12-01");
        form.add("date_end", "2026-12-31");
        form.add("direction", "1");
        form.add("duration_format", "3");
        form.add("start", "0");
        form.add("length", "10");
        CallListReportRequest request = map(form);
        request.setUsers(java.util.List.of(user.getUserId()));
        request.setViewerUserId(user.getUserId());

        ReportResponse report = summaryAllCallService.getAllCalls(request, user, false, false);

        assertEquals(2L, report.getRecordsTotal());
        assertEquals("00:02:00", report.getGrandTotals().get(7));
        assertEquals("1.75", report.getGrandTotals().get(8));
        assertEquals(2, report.getData().size());
        assertEquals("summary-reader", report.getData().get(0).get(2));
    }

    private CallListReportRequest map(LinkedMultiValueMap<String, String> form) throws Exception {
        Context context = ContextManager.get();
        ContextManager.clear();
        try {
            return mapper.map(form);
        } finally {
            ContextManager.set(context);
        }
    }

    private void insertCall(String table, User user, String start, int duration, String cost) {
        jdbcTemplate.update("INSERT INTO " + table + " (USERID, COMPANYID, SITEID, DEPARTMENTID, EXT, TELNO, COUNTRYCODE, AREACODE, STARTDATETIME, DURATION, COST, CALLTYPE, CALLDIRTYPE, STATUS, LEGORDER, GROUPID, NOTEID) "
                + "VALUES (?, ?, ?, ?, '200', '5551234', 90, '212', ?, ?, ?, 2, 1, 1, 1, 0, 0)",
                user.getUserId(), user.getCompanyId(), user.getSiteId(), user.getDepartmentId(), start, duration, new java.math.BigDecimal(cost));
    }

    @Test
    void customRateColumnOfTheCompanyTotalsIsAPercentage() throws Exception {
        User user = signIn("summary-rates", 1);
        insertCall("Outgoingcalls", user, "2026-12-01 09:00:00", 60, "0.125");
        CallListReportNuxtRequest request = new CallListReportNuxtRequest();
        request.setDateStart("2026-12-01 00:00:00");
        request.setDateEnd("2026-12-31 23:59:59");
        request.setTimeType(-1);
        request.setDirection(1);
        request.setCompanies(List.of(user.getCompanyId()));
        request.setDigitsAfterFloatPoint(4);
        request.setCustomColumnNames(List.of("Cost per leg %"));
        request.setCustomFormulas(List.of("[cost]/[legCount]"));
        request.setCustomTotals(List.of(1));
        new CallListUtil.CustomColumnBuilder(request, SummaryCompanyCallNuxtService.class).transmuteCustomColumnFilters();

        assertEquals("12.50%", summaryCompanyCallNuxtRepository.getTotal(request).getGrandTotalOptional1());
    }
}
