package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.interfaces.reports.grid.portGroups.list.IPortGroupsAllService;
import com.evberex.communicationsuite.utilities.context.Context;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestMapper;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.LinkedMultiValueMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Job 28: port group (trunk) reports, the list of trunks with their calls. The form is mapped
 * with no user in the context (the mapper's company-name-trim lookup is a DECLARE batch that only
 * SQL Server runs) and the service under PortGroupsAllController is called.
 */
class PortGroupReportJobTest extends JobTestSupport {

    @Autowired
    private CallListReportRequestMapper mapper;

    @Autowired
    private IPortGroupsAllService portGroupsAllService;

    @Test
    void listsTheTrunksWithTheirCallsAndRefusesAUserLevelReader() throws Exception {
        User user = signIn("trunk-reader", 1);
        grant(user.getProfileId(), "report.grid.trunk-group.list.all", 5, 0);
        Integer right = jdbcTemplate.queryForObject("SELECT MAX(RIGHTID) FROM Rights", Integer.class);
        int trunkA = insertTrunk(user, "Trunk-A");
        int trunkB = insertTrunk(user, "Trunk-B");
        insertCall(user, trunkA, "2026-12-01 09:00:00", 60, 1, "1.00");
        insertCall(user, trunkA, "2026-12-01 09:00:30", 30, 2, "0.50"); // second leg of the same call
        insertCall(user, trunkB, "2026-12-02 10:00:00", 90, 1, "2.00");
        insertCall(user, trunkB, "2026-11-02 10:00:00", 999, 1, "9.00"); // outside the range
        CallListReportRequest request = request(user);

        ReportResponse report = portGroupsAllService.getTrunkList(request, user);

        assertEquals(2L, report.getRecordsTotal());
        assertEquals(List.of("Overall total", "2", "3", "180", "3.50"), report.getGrandTotals());
        List<? extends List<String>> rows = report.getData();
        assertEquals(List.of("Trunk-A", "1", "2", "90", "1.50"), rows.get(0).subList(0, 5));
        assertEquals(List.of("Trunk-B", "1", "1", "90", "2.00"), rows.get(1).subList(0, 5));

        jdbcTemplate.update("UPDATE Rights SET READF = 1 WHERE RIGHTID = ?", right);
        assertThrows(AuthorizedException.class, () -> portGroupsAllService.getTrunkList(request(user), user));
    }

    private CallListReportRequest request(User user) throws Exception {
        LinkedMultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("date_start", "2026-12-01");
        form.add("date_end", "2026-12-31");
        form.add("direction", "1");
        form.add("start", "0");
        form.add("length", "10");
        form.add("order[0][column]", "0");
        form.add("order[0][dir]", "asc");
        Context context = ContextManager.get();
        ContextManager.clear();
        try {
            CallListReportRequest request = mapper.map(form);
            request.setCompanies(List.of(user.getCompanyId()));
            request.setViewerUserId(user.getUserId());
            return request;
        } finally {
            ContextManager.set(context);
        }
    }

    private int insertTrunk(User user, String name) {
        jdbcTemplate.update("INSERT INTO Portgroups (PORTGROUPNAME, COMPANYID, SITEID, STATUS) VALUES (?, ?, ?, 1)", name, user.getCompanyId(), user.getSiteId());
        return jdbcTemplate.queryForObject("SELECT MAX(PORTGROUPNO) FROM Portgroups", Integer.class);
    }

    private void insertCall(User user, int trunk, String start, int duration, int legOrder, String cost) {
        jdbcTemplate.update("INSERT INTO Outgoingcalls (USERID, COMPANYID, SITEID, DEPARTMENTID, EXT, TELNO, STARTDATETIME, DURATION, COST, CALLTYPE, CALLDIRTYPE, STATUS, LEGORDER, PORTGROUPNO, GROUPID) "
                + "VALUES (?, ?, ?, ?, '200', '5551234', ?, ?, ?, 2, 1, 1, ?, ?, 0)",
                user.getUserId(), user.getCompanyId(), user.getSiteId(), user.getDepartmentId(), start, duration, new java.math.BigDecimal(cost), legOrder, trunk);
    }
}
