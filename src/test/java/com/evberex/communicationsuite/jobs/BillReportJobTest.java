package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.enums.SubscriberEnums;
import com.evberex.communicationsuite.models.entities.reports.grid.bill.BillAllDetailReport;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.models.reports.requests.CurrentUsageReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.currentUsage.ICurrentUsageCompanyReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.currentUsage.ICurrentUsageReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.detail.company.IBillCompanyReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.detail.company.date.IBillCompanyDateReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.list.IBillAllListReportRepository;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job 15: bill reports. The list of all bill items of a month, with its grand totals, as the
 * service under the list controller reads them (the detail, current usage and discount audit
 * reports are DECLARE batches that only SQL Server runs).
 */
class BillReportJobTest extends JobTestSupport {

    @Autowired
    private IBillAllListReportRepository billAllListReportRepository;

    @Test
    void listsTheBillItemsOfTheMonthWithTheirTotals() {
        User user = signIn("billreader", 1);
        jdbcTemplate.update("INSERT INTO BillItemTypes (LEVEL3, TYPE1, TYPE2, TYPE3) VALUES ('Voice bundle', 1, 2, 2)");
        Integer itemTypeId = jdbcTemplate.queryForObject("SELECT MAX(ID) FROM BillItemTypes", Integer.class);
        jdbcTemplate.update("INSERT INTO DiscountDefinitions (DEFINITION, DISCOUNTTYPE, RATIO) VALUES ('Corporate 20', 1, 0.2)");
        Integer discountId = jdbcTemplate.queryForObject("SELECT MAX(ID) FROM DiscountDefinitions", Integer.class);
        Integer novemberLine = insertLine("5321112233", "2026-11-05", user);
        Integer octoberLine = insertLine("5321112233", "2026-10-05", user);
        insertItem(novemberLine, "Voice bundle", 100, 80, itemTypeId, discountId);
        insertItem(novemberLine, "Voice bundle", 50, 50, itemTypeId, 0);
        insertItem(octoberLine, "Voice bundle", 70, 70, itemTypeId, 0);
        BillListReportRequest request = new BillListReportRequest();
        request.setPage(1);
        request.setPerPage(10);
        request.setSort("cost");
        request.setDigitsAfterFloatPoint(2);
        request.setDateStart("2026-11-01 00:00:00");
        request.setDateEnd("2026-11-30 23:59:59");
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale("en"));

        List<BillAllDetailReport> totals = billAllListReportRepository.getTotal(bundle, request);
        List<BillAllDetailReport> rows = billAllListReportRepository.getBillDetails(bundle, request);

        assertEquals(2L, totals.get(0).getRCount());
        assertEquals(150.0, totals.get(0).getGrandTotalCost());
        assertEquals(130.0, totals.get(0).getGrandTotalDiscountedCost());
        assertEquals(2, rows.size());
        assertEquals(50.0, rows.get(0).getCost());
        assertEquals("-", rows.get(0).getDiscountProfile());
        assertEquals("Corporate 20", rows.get(1).getDiscountProfile());
        assertEquals("80.00", rows.get(1).getCalculatedCost());
        assertEquals("Yurtiçi", rows.get(1).getType1());
        assertEquals("Ses", rows.get(1).getType3());
        assertEquals("billreader", rows.get(1).getFirstName());
        assertEquals(bundle.getString("Voice"), rows.get(1).getLineType());
    }

    private Integer insertLine(String gsmNo, String billDate, User user) {
        jdbcTemplate.update("INSERT INTO Lines (GSMNO, LINETYPE, BILLDATE, COMPANYID, SITEID, DEPARTMENTID, USERID) "
                        + "VALUES (?, 1, ?, ?, ?, ?, ?)", gsmNo, billDate, user.getCompanyId(), user.getSiteId(),
                user.getDepartmentId(), user.getUserId());
        return jdbcTemplate.queryForObject("SELECT MAX(ID) FROM Lines", Integer.class);
    }

    private void insertItem(Integer lineId, String level3, double cost, double discountedCost, Integer itemTypeId, Integer discountId) {
        jdbcTemplate.update("INSERT INTO BillItems (LINEID, LEVEL3, COST, DISCOUNTEDCOST, ITEMTYPEID, DISCOUNTID) VALUES (?, ?, ?, ?, ?, ?)",
                lineId, level3, cost, discountedCost, itemTypeId, discountId);
    }

    @Autowired
    private ICurrentUsageCompanyReportRepository currentUsageCompanyReportRepository;

    @Autowired
    private ICurrentUsageReportRepository currentUsageReportRepository;

    @Autowired
    private IBillCompanyReportRepository billCompanyReportRepository;

    @Autowired
    private IBillCompanyDateReportRepository billCompanyDateReportRepository;

    @Test
    void theCurrentUsageListsSortTheRowsTheirTopKeeps() {
        signIn("usagesorter", 1);
        CurrentUsageReportRequest request = new CurrentUsageReportRequest();
        request.setPage(2);
        request.setPerPage(10);
        request.setSort("-usedCount");
        String companies = ReflectionTestUtils.<StringBuilder>invokeMethod((Object) AopTestUtils.getTargetObject(currentUsageCompanyReportRepository), "currentUsageList", request).toString();
        request.setSort("-domesticCall");
        String lines = ReflectionTestUtils.<StringBuilder>invokeMethod((Object) AopTestUtils.getTargetObject(currentUsageReportRepository), "currentUsageList",
                request, ResourceBundle.getBundle("messages", new Locale("en")), false, false).toString();

        // SQL Server only: the ORDER BY must come inside the TOP's select, before its alias closes.
        assertTrue(companies.contains(" ORDER BY USEDCOUNT  DESC  ) D "), companies);
        assertTrue(lines.contains(" ORDER BY DOMESTICCALL DESC ) C "), lines);
    }

    @Test
    void theCompanyBillQueriesGroupAndSortByTheirOwnColumns() {
        signIn("billgrouper", 1);
        ContextManager.get().setRequestUrl("n/report/bill/details/company");
        BillListReportRequest request = new BillListReportRequest();
        request.setPage(1);
        request.setPerPage(10);
        request.setSort("-domesticCall");
        request.setHasTypeFilter(false);
        request.setSubscribers((short) SubscriberEnums.NO_DATA.getValue());
        String noData = ReflectionTestUtils.<StringBuilder>invokeMethod((Object) AopTestUtils.getTargetObject(billCompanyReportRepository), "queryBuilder", request, false).toString();
        StringBuilder byDate = new StringBuilder();
        ReflectionTestUtils.invokeMethod((Object) AopTestUtils.getTargetObject(billCompanyDateReportRepository), "sort", request, byDate, "domesticCall", false);

        // SQL Server only (DECLARE batches): the built SQL is read.
        assertTrue(noData.contains(" GROUP BY COMPANYID, COMPANYNAME, COMPANYCODE "), noData);
        assertEquals(" ORDER BY DOMESTICCALL DESC", byDate.toString());
    }
}
