package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.models.reports.ValueFilters;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.models.entities.reports.grid.hunt.HuntCalleeEntity;
import com.evberex.communicationsuite.models.entities.reports.summary.CountsOfHuntGroupReport;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.hunt.callee.group.IHuntCalleeAllGroupRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.reports.grid.hunt.callee.group.HuntCalleeAllGroupService;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.HeaderUtility;
import com.evberex.communicationsuite.utilities.reports.HuntGroupReportUtil;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job 23: hunt group reports (callee, all groups). The test checks the query the repository builds
 * from the request: incoming and internal end legs filtered alike, the value filters on the group
 * totals, order and paging; and the grid the service builds from the group rows.
 */
class HuntGroupReportJobTest extends JobTestSupport {

    @Autowired
    private IHuntCalleeAllGroupRepository repository;

    @Autowired
    private IReportOptionsService reportOptionsService;

    @Autowired
    private HeaderUtility headerUtility;

    @Autowired
    private HuntGroupReportUtil huntGroupReportUtil;

    private static ValueFilters filter(int id, String min, String max) {
        ValueFilters filter = new ValueFilters();
        filter.setId(id);
        filter.setMin(min);
        filter.setMax(max);
        return filter;
    }

    @Test
    void calleeGroupsAreFilteredPagedAndGridded() {
        User user = signIn("huntjob", 1);
        Integer companyId = jdbcTemplate.queryForObject("SELECT COMPANYID FROM Sites WHERE SITEID = ?", Integer.class, user.getSiteId());
        CallListReportRequest request = new CallListReportRequest();
        request.setDateStart("2026-12-01 00:00:00");
        request.setDateEnd("2026-12-07 23:59:59");
        request.setTimeType(-1);
        request.setCompanies(List.of(companyId));
        request.setStart(25);
        request.setLength(25);
        request.setValueFilters(List.of(filter(1, "10", "20"), filter(3, "75", "100"), filter(13, "2; DROP TABLE Users", "5")));

        Object target = AopTestUtils.getTargetObject(repository);
        String sql = String.valueOf(ReflectionTestUtils.<Object>invokeMethod(target, "reportBuilder", request)).replaceAll("\\s+", " ");

        assertTrue(sql.contains("ic.COMPANYID IN (" + companyId + ")") && sql.contains("inte.ENDCOMPANYID IN (" + companyId + ")"), sql);
        assertTrue(sql.contains("WHERE (INTERNALLEGCOUNT BETWEEN 10 AND 20) AND (ANSWEREDRATIO BETWEEN 0.75 AND 1.0) AND (CALLEECOUNT BETWEEN NULL AND 5)"), sql);
        assertTrue(sql.endsWith(" OFFSET 25 ROWS FETCH NEXT 25 ROWS ONLY"), sql);

        HuntCalleeEntity sales = group("Sales", 11L, 0.25, 0.10);
        HuntCalleeEntity support = group("Support", 12L, 0.50, 0.0);
        CountsOfHuntGroupReport totals = CountsOfHuntGroupReport.builder().internalLegCount(40L).answeredCount(30L)
                .unansweredCount(10L).shortDurationCount(15L).faultCount(2L).internalDuration(900L).answeredRatio(0.75)
                .unansweredRatio(0.25).shortDurationRatio(0.375).faultRatio(0.05).averageDuration(30.0).rCount(2L).build();
        IHuntCalleeAllGroupRepository rows = new IHuntCalleeAllGroupRepository() {
            @Override
            public List<HuntCalleeEntity> getCallList(CallListReportRequest r) {
                return List.of(sales, support);
            }

            @Override
            public CountsOfHuntGroupReport getTotal(CallListReportRequest r) {
                return totals;
            }
        };
        request.setDateType(9);
        request.setDigitsAfterFloatPoint(2);

        ReportResponse response = new HuntCalleeAllGroupService(rows, reportOptionsService, headerUtility, huntGroupReportUtil).getCallList(request, user);

        assertEquals(2, response.getData().size());
        assertEquals("Sales", response.getData().get(0).get(0));
        // each group shows its own short-duration and fault ratios (cells 7 and 9), not the overall ones
        assertEquals(percent(25), response.getData().get(0).get(7));
        assertEquals(percent(50), response.getData().get(1).get(7));
        assertEquals(percent(10), response.getData().get(0).get(9));
        assertEquals(percent(37.5f), response.getGrandTotals().get(7));
        assertEquals(2L, response.getRecordsTotal());
    }

    private static String percent(float value) {
        return Formatter.formatFloatingPointPercentage(Float.toString(value), 2) + "%";
    }

    private static HuntCalleeEntity group(String name, Long huntId, double shortRatio, double faultRatio) {
        return HuntCalleeEntity.builder().huntGroup(name).huntId(huntId).internalLegCount(20L).answeredCount(15L)
                .answeredRatio(0.75).unansweredCount(5L).unansweredRatio(0.25).shortDurationCount(5L)
                .shortDurationRatio(shortRatio).faultCount(1L).faultRatio(faultRatio).internalDuration(450L)
                .averageDuration(30.0).personnel("Ayse-12").build();
    }
}
