package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.interfaces.dashboards.charts.IDirectionReportService;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * Job 10: dashboard charts, through the call direction pie: the outgoing calls of the period
 * grouped by direction, each slice labelled with its share of the call legs. The controllers
 * answer only with a chart token of the signed-in user, so the test begins at the service under
 * the controller.
 */
class DashboardChartJobTest extends JobTestSupport {

    @Autowired
    private IDirectionReportService directionReportService;

    @Test
    void buildsTheDirectionPieFromTheCallsOfThePeriod() throws Exception {
        User user = signIn("chartviewer", 1);
        insertCall(user, 3, "2026-11-02 09:00:00", 60, 1.5);
        insertCall(user, 3, "2026-11-03 10:00:00", 120, 3.0);
        insertCall(user, 3, "2026-11-04 11:00:00", 30, 0.5);
        insertCall(user, 4, "2026-11-05 12:00:00", 600, 20.0);
        insertCall(user, 4, "2026-12-05 12:00:00", 600, 20.0);
        CallListReportRequest request = new CallListReportRequest();
        request.setDirection(1);
        request.setUnitType(1);
        request.setSortCol("callleg");
        request.setDurationType(1);
        request.setDigitsAfterFloatPoint(2);
        request.setDateStart("2026-11-01 00:00:00");
        request.setDateEnd("2026-11-30 23:59:59");

        CostReportResponse response = directionReportService.getGlobalDirectionData(request, user);

        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale("en"));
        assertEquals(Arrays.asList(
                Arrays.asList(bundle.getString("GSM") + " - 75%", 3L),
                Arrays.asList(bundle.getString("International") + " - 25%", 1L),
                Arrays.asList(bundle.getString("Other") + " - 0%", 0L)), response.getChartData());
        List<?> gsmRow = (List<?>) response.getTableData().get(0);
        assertEquals(Arrays.asList(bundle.getString("GSM"), 3L, "210"), gsmRow.subList(0, 3));
        assertEquals("5.00", gsmRow.get(3));
        assertNull(response.getOtherTable());
    }

    private void insertCall(User user, int direction, String start, long duration, double cost) {
        jdbcTemplate.update("INSERT INTO Outgoingcalls (USERID, COMPANYID, SITEID, DEPARTMENTID, CALLDIRTYPE, STARTDATETIME, DURATION, COST, STATUS, LEGORDER, USER1ST) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, 1, 1, 1)", user.getUserId(), user.getCompanyId(), user.getSiteId(), user.getDepartmentId(), direction, start, duration, cost);
    }
}
