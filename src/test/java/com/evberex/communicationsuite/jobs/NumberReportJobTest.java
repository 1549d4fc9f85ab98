package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.models.entities.reports.grid.number.NumberCompanyCallEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.reports.grid.number.NumberCompanyCallRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.ICompanyBarReportService;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.settings.IUpdateCallTablesService;
import com.evberex.communicationsuite.services.reports.grid.number.NumberCompanyCallService;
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
import org.springframework.util.LinkedMultiValueMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job 26: number reports. Every number query names each number through the product database's
 * own function dbo.getUserDefinitionString, which only SQL Server has, so the test follows the
 * code instead: the SQL the company report builds from the request, and the grid the service
 * builds from the rows of that query.
 */
class NumberReportJobTest extends JobTestSupport {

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
        JdbcTemplate recording = new JdbcTemplate(dataSource) {
            @Override
            public <T> List<T> query(String sql, RowMapper<T> rowMapper) {
                statements.add(sql);
                return List.of();
            }
        };

        new NumberCompanyCallRepository(recording).getCompanyCallList(request);

        String sql = statements.get(0);
        assertTrue(sql.contains("(oc.STARTDATETIME BETWEEN '2026-11-01 00:00:00' AND '2026-11-30 23:59:59'"), sql);
        assertTrue(sql.contains("AND OC.GROUPID != 0"), sql);
        assertTrue(sql.contains("CASE WHEN ROWNO > 4 THEN 5"), sql);
        assertTrue(sql.contains("CASE WHEN GROUPROWNO = 5 THEN 'DIGER'"), sql);
        assertTrue(sql.endsWith("ORDER BY 5 desc"), sql);

        // rows of that query: number 5551234 called from two companies, 5559999 from one
        List<NumberCompanyCallEntity> rows = List.of(
                row("5551234", "Acme", 2, 2, 100L, 1.5, 3, 3, 150L, 2.25),
                row("5551234", "Beta", 1, 1, 50L, 0.75, 3, 3, 150L, 2.25),
                row("5559999", "Acme", 1, 1, 30L, 1.0, 1, 1, 30L, 1.0));
        NumberCompanyCallService service = new NumberCompanyCallService(headerUtility, phoneNumberFormat, reportOptionsService,
                permissionsRepository, updateCallTablesService, model -> rows, reportUtility, companyBarReportService);

        ReportResponse report = service.getCompanyNumberCalls(request(), user);

        assertEquals(2L, report.getRecordsTotal());
        assertEquals(List.of("5551234", "3", "3", "150", "2.25"), report.getData().get(0).subList(0, 5));
        assertEquals(List.of("5559999", "1", "1", "30", "1.00"), report.getData().get(1).subList(0, 5));
        assertEquals(List.of("Overall total", "4", "4", "180", "3.25"), report.getGrandTotals().subList(0, 5));
    }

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
        Context context = ContextManager.get();
        ContextManager.clear();
        try {
            return mapper.map(form);
        } finally {
            ContextManager.set(context);
        }
    }

    private static NumberCompanyCallEntity row(String number, String company, int calls, int legs, long duration, double cost,
                                               int sumCalls, int sumLegs, long sumDuration, double sumCost) {
        return NumberCompanyCallEntity.builder().groupId(number).companyName(company).callCount(calls).callLeg(legs)
                .duration(duration).totalCost(cost).sumCallCount(sumCalls).totalCallLeg(sumLegs).sumDuration(sumDuration)
                .sumTotalCost(sumCost).distinctCompanyCount(2).isUndefined(false).build();
    }
}
