/*
 * Checks that a user's column visibility, saved through the options controller, decides which
 * columns the GOSB package report shows, and that the company's own hidden columns are applied on
 * top of it. The test first writes a company layout straight into the table and then saves two
 * user layouts through the controller. It then builds the report from three fixed rows. The
 * assertions cover the paging, the total count, the merged visibility and the header text for a
 * column the company hides.
 */
package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.controllers.reports.ReportOptionsController;
import com.evberex.communicationsuite.models.entities.reports.GosbCompanyPackageReportEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.reports.ReportGosbService;
import com.evberex.communicationsuite.utilities.HeaderUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.AopTestUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Report options and the GOSB package report. The user's column visibility is stored
 * through the options controller and then shapes the GOSB report, together with the company's
 * own column settings. The report's rows come from the GOSB_Rapor stored procedure, which only
 * SQL Server runs: its rows are handed to the report builder here.
 */
class ReportOptionsGosbJobTest extends JobTestSupport {

    /**
     * This key is shared by the company row inserted below, the user rows written by the
     * controller, and the report built from them, so all three must use the same value.
     */
    private static final String REPORT_ID = "gosb-company-package-report";

    @Autowired
    private ReportOptionsController reportOptionsController;

    @Autowired
    private HeaderUtility headerUtility;

    @Autowired
    private IReportOptionsService reportOptionsService;

    @Test
    void storesColumnVisibilityAndBuildsThePackageReportWithIt() {
        User user = signIn("gosbviewer", 1);
        // Unwraps the Spring proxy so the controller methods are called directly on the target
        // bean.
        ReportOptionsController controller = AopTestUtils.getTargetObject(reportOptionsController);
        // The GOSB report has eleven columns, matching the eleven values set on each row by row();
        // every layout here is built from this all-true list.
        ArrayList<Boolean> allShown = new ArrayList<>(Collections.nCopies(11, true));
        ArrayList<Boolean> packageHidden = new ArrayList<>(allShown);
        // The user's layout hides column 1 only.
        packageHidden.set(1, false);
        List<Boolean> abysisHidden = new ArrayList<>(allShown);
        // The company's layout hides column 10 only, so the two hidden sets do not overlap and
        // each source's effect can be seen separately.
        abysisHidden.set(10, false);
        // The company JSON is produced by the same service that later reads it, so the stored
        // COLUMNSTATUS format always matches what the report expects.
        jdbcTemplate.update("INSERT INTO ReportOptionsCompany (COMPANYID, REPORTID, COLUMNSTATUS) VALUES (?, ?, ?)",
                user.getCompanyId(), REPORT_ID, reportOptionsService.getVisibilityAsJSONObject(new ArrayList<>(abysisHidden)).toString());

        // Saving twice for the same user and report is what the count of 1 below checks: the
        // second update replaces the first row instead of adding one.
        controller.update(REPORT_ID, allShown);
        controller.update(REPORT_ID, packageHidden);

        assertEquals(1, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM ReportOptions WHERE USERID = ? AND REPORTID = ?", Integer.class, user.getUserId(), REPORT_ID));
        List<GosbCompanyPackageReportEntity> rows = Arrays.asList(row("Site A"), row("Site B"), row("Site C"));
        // The row source is a lambda that ignores the filter it receives and always returns the
        // same three rows, so only the paging and visibility logic is exercised.
        ReportGosbService gosbService = new ReportGosbService(headerUtility, reportOptionsService, filter -> rows);
        CallListReportRequest request = new CallListReportRequest();
        // With start 1 and length 5 over three rows, Site A is skipped and Site B and Site C
        // remain, while the total count below still reports all 3.
        request.setStart(1);
        request.setLength(5);
        request.setDateStart("2026-11-01 00:00:00");
        request.setDateEnd("2026-11-30 23:59:59");

        var report = gosbService.getCostReport(request, user, false);

        assertEquals(Arrays.asList("Site B", "Site C"), Arrays.asList(report.getData().get(0).get(0), report.getData().get(1).get(0)));
        assertEquals(3L, report.getRecordsTotal());
        // The expected visibility is the user's layout (column 1 hidden) with the company's hidden
        // column 10 also forced to false.
        List<Boolean> expected = new ArrayList<>(packageHidden);
        expected.set(10, false);
        assertEquals(expected, report.getVisibility());
        // A column the company hides gets "-" as its header text instead of its name.
        assertEquals("-", report.getHeaders().get(10));
    }

    private static GosbCompanyPackageReportEntity row(String site) {
        return GosbCompanyPackageReportEntity.builder().companyName(site).defaultPackage("1000 min").packageDuration("600")
                .packageCost("100.00").internationalDuration("60").internationalCost("12.00").otherDuration("30")
                .otherCost("3.00").totalDuration("690").totalCost("115.00").abysisCost("110.00").build();
    }
}
