package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.enums.SubscriberEnums;
import com.evberex.communicationsuite.models.entities.reports.BillItemTypeFilter;
import com.evberex.communicationsuite.models.entities.reports.grid.bill.BillAllDetailReport;
import com.evberex.communicationsuite.models.entities.reports.grid.bill.BillListPersonReport;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.models.reports.requests.CurrentUsageReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.currentUsage.ICurrentUsageCompanyReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.currentUsage.ICurrentUsageReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.detail.company.IBillCompanyReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.detail.company.date.IBillCompanyDateReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.list.IBillAllListReportRepository;
import com.evberex.communicationsuite.repositories.reports.grid.bill.detail.company.BillCompanyReportRepository;
import com.evberex.communicationsuite.repositories.reports.grid.bill.detail.department.BillDepartmentReportRepository;
import com.evberex.communicationsuite.repositories.reports.grid.bill.detail.department.date.BillDepartmentDateReportRepository;
import com.evberex.communicationsuite.repositories.reports.grid.bill.detail.person.BillPersonReportRepository;
import com.evberex.communicationsuite.repositories.reports.grid.bill.detail.site.BillSiteReportRepository;
import com.evberex.communicationsuite.repositories.reports.grid.bill.detail.site.date.BillSiteDateReportRepository;
import com.evberex.communicationsuite.repositories.reports.grid.bill.list.company.BillCompanyListReportRepository;
import com.evberex.communicationsuite.repositories.reports.grid.bill.list.company.BillLinesCompanyListReportRepository;
import com.evberex.communicationsuite.repositories.reports.grid.bill.list.department.BillDepartmentListReportRepository;
import com.evberex.communicationsuite.repositories.reports.grid.bill.list.department.BillLinesDepartmentListReportRepository;
import com.evberex.communicationsuite.repositories.reports.grid.bill.list.person.BillLinesPersonListReportRepository;
import com.evberex.communicationsuite.repositories.reports.grid.bill.list.person.BillPersonListReportRepository;
import com.evberex.communicationsuite.repositories.reports.grid.bill.list.site.BillLinesSiteListReportRepository;
import com.evberex.communicationsuite.repositories.reports.grid.bill.list.site.BillSiteListReportRepository;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.models.entities.reports.Attribute;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.services.interfaces.reports.grid.bill.currentUsage.ICurrentUsageReportService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.bill.detail.IBillPersonReportService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.bill.list.IBillPersonListReportService;
import com.evberex.communicationsuite.utilities.reports.BillDiscountAuditUtility;
import com.evberex.communicationsuite.utilities.reports.BillReportsUtility;
import static org.junit.jupiter.api.Assertions.assertThrows;
import com.evberex.communicationsuite.utilities.mapper.BillListReportRequestMapper;
import java.util.HashMap;
import java.util.Map;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Bill reports. The list of all bill items of a month, with its grand totals, as the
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

    @Autowired
    private BillLinesCompanyListReportRepository billLinesCompanyListReportRepository;

    @Autowired
    private BillLinesDepartmentListReportRepository billLinesDepartmentListReportRepository;

    @Autowired
    private BillLinesSiteListReportRepository billLinesSiteListReportRepository;

    @Autowired
    private BillLinesPersonListReportRepository billLinesPersonListReportRepository;

    @Autowired
    private BillCompanyListReportRepository billCompanyListReportRepository;

    @Autowired
    private BillDepartmentListReportRepository billDepartmentListReportRepository;

    @Autowired
    private BillSiteListReportRepository billSiteListReportRepository;

    @Autowired
    private BillPersonListReportRepository billPersonListReportRepository;

    @Autowired
    private BillDepartmentReportRepository billDepartmentReportRepository;

    @Autowired
    private BillSiteReportRepository billSiteReportRepository;

    @Autowired
    private BillPersonReportRepository billPersonReportRepository;

    @Autowired
    private BillSiteDateReportRepository billSiteDateReportRepository;

    @Autowired
    private BillDepartmentDateReportRepository billDepartmentDateReportRepository;

    @Test
    void theBillReportsWithoutASortKeepTheirDefaultOrder() {
        User user = signIn("billunsorted", 1);
        jdbcTemplate.update("INSERT INTO BillItemTypes (LEVEL3, TYPE1, TYPE2, TYPE3) VALUES ('Voice bundle', 1, 2, 2)");
        Integer itemTypeId = jdbcTemplate.queryForObject("SELECT MAX(ID) FROM BillItemTypes", Integer.class);
        insertItem(insertLine("5321112244", "2026-11-05", user), "Voice bundle", 40, 40, itemTypeId, 0);
        BillListReportRequest request = lineRequest(1);
        request.setSort(null);
        request.setDetail("linetype");
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale("en"));

        List<BillAllDetailReport> rows = billAllListReportRepository.getBillDetails(bundle, request);
        List<BillAllDetailReport> totals = billAllListReportRepository.getTotal(bundle, request);

        assertEquals(1, rows.size());
        assertEquals(1L, totals.get(0).getRCount());
        // SQL Server only (DECLARE batches): the line reports' list and detail queries are read.
        for (Object repository : List.of(billLinesCompanyListReportRepository, billLinesDepartmentListReportRepository,
                billLinesSiteListReportRepository, billLinesPersonListReportRepository, billCompanyListReportRepository,
                billDepartmentListReportRepository, billSiteListReportRepository, billPersonListReportRepository)) {
            String detail = ReflectionTestUtils.<StringBuilder>invokeMethod((Object) AopTestUtils.getTargetObject(repository),
                    "detailQueryBuilder", request, false, bundle).toString();
            assertTrue(detail.contains(" ORDER BY "), detail);
        }
        for (Object repository : List.of(billLinesCompanyListReportRepository, billLinesDepartmentListReportRepository,
                billLinesSiteListReportRepository)) {
            String list = ReflectionTestUtils.<StringBuilder>invokeMethod((Object) AopTestUtils.getTargetObject(repository), "listQueryBuilder", request, false).toString();
            assertTrue(list.contains(" ORDER BY "), list);
        }
        String persons = ReflectionTestUtils.<StringBuilder>invokeMethod((Object) AopTestUtils.getTargetObject(billLinesPersonListReportRepository), "queryBuilder", request, bundle, false).toString();
        assertTrue(persons.contains(" ORDER BY "), persons);
    }

    @Test
    void theLinesOfPersonsTotalTheirDomesticLimits() {
        User user = signIn("billlimits", 1);
        Integer first = insertLine("5321112255", "2026-11-05", user);
        Integer second = insertLine("5321112266", "2026-11-05", user);
        jdbcTemplate.update("UPDATE Lines SET COST = 100, DISCOUNTEDCOST = 80, DOMESTICCOSTLIMIT = 30 WHERE ID = ?", first);
        jdbcTemplate.update("UPDATE Lines SET COST = 50, DISCOUNTEDCOST = 50, DOMESTICCOSTLIMIT = 25 WHERE ID = ?", second);
        BillListReportRequest request = lineRequest(1);
        request.setSort("");

        List<BillListPersonReport> rows = billLinesPersonListReportRepository.getBillList(ResourceBundle.getBundle("messages", new Locale("en")), request, false);

        assertEquals(2, rows.size());
        assertEquals("55.00", rows.get(0).getGrandTotalCalculatedDiff());
    }

    @Test
    void theLinesOfPersonsShowOnePageOfGroupsAtATime() {
        signIn("billpager", 1);
        BillListReportRequest request = lineRequest(2);
        request.setSort("");
        request.setDetail("linetype");
        String detail = ReflectionTestUtils.<StringBuilder>invokeMethod((Object) AopTestUtils.getTargetObject(billLinesPersonListReportRepository),
                "detailQueryBuilder", request, false, ResourceBundle.getBundle("messages", new Locale("en"))).toString();
        String where = detail.substring(detail.lastIndexOf(" WHERE DENSERANK BETWEEN "), detail.lastIndexOf(" ORDER BY "));

        // SQL Server only (DECLARE batch): the page window is tried on ranks 1 to 30.
        List<Integer> ranks = jdbcTemplate.queryForList("SELECT DENSERANK FROM (SELECT X AS DENSERANK, 1 AS MINDENSERANK FROM SYSTEM_RANGE(1, 30)) R"
                + where + " ORDER BY DENSERANK", Integer.class);
        assertEquals(10, ranks.size(), where);
        assertEquals(11, ranks.get(0));
        assertEquals(20, ranks.get(9));
    }

    @Test
    void theDetailRowsKeepTheDefaultOrderWhenNoItemColumnIsSorted() {
        signIn("billdetailsorter", 1);
        BillListReportRequest request = lineRequest(1);
        request.setSort("-unknownColumn");
        request.setBillItemTypeFilter(BillItemTypeFilter.builder().aliases(List.of("voiceBundle")).build());
        String rankedQuery = " SELECT DENSE_RANK() OVER ( ORDER BY NAME ASC ) DENSERANK FROM T WHERE DENSERANK BETWEEN 1 AND 10";

        // SQL Server only (DECLARE batches): the order each detail query ends with is read.
        for (Object repository : List.of(billCompanyListReportRepository, billDepartmentListReportRepository, billSiteListReportRepository,
                billPersonListReportRepository, billCompanyReportRepository, billDepartmentReportRepository, billSiteReportRepository)) {
            StringBuilder query = new StringBuilder(rankedQuery);
            ReflectionTestUtils.invokeMethod((Object) AopTestUtils.getTargetObject(repository), "sortDetails", request, query, "unknownColumn", false);
            assertTrue(query.toString().startsWith(rankedQuery + " ORDER BY DENSERANK, ") && query.toString().endsWith(", TYPE"),
                    query.toString());
        }
        StringBuilder persons = new StringBuilder(rankedQuery);
        ReflectionTestUtils.invokeMethod((Object) AopTestUtils.getTargetObject(billPersonReportRepository), "sortDetails", request, persons, "unknownColumn", false, false);
        assertTrue(persons.toString().endsWith(" ORDER BY DENSERANK, GSMNO, ORGANIZATION, TYPE"), persons.toString());
    }

    @Test
    void theBillDetailQueriesBuildOneTypeAndGroupTheColumnsTheyRead() {
        signIn("billdetailbuilder", 1);
        BillListReportRequest request = lineRequest(1);
        request.setSort("");
        request.setDetail("Billitemtype_L3");
        request.setHasTypeFilter(true);
        request.setType2(List.of((short) 2));
        request.setType3(List.of((short) 2));
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale("en"));

        // SQL Server only (DECLARE batches): the built SQL is read.
        String level3 = ReflectionTestUtils.<StringBuilder>invokeMethod((Object) AopTestUtils.getTargetObject(billDepartmentReportRepository),
                "detailQueryBuilder", request, false, bundle).toString();
        assertTrue(level3.contains(" ELSE TYPE1 END  AS TYPE FROM (SELECT DISTINCT "), level3);
        assertFalse(level3.contains("END  CASE WHEN"), level3);

        request.setCustomDateColumn("cost");
        request.setDateType(8);
        for (Object repository : List.of(billSiteDateReportRepository, billDepartmentDateReportRepository)) {
            String pivot = ReflectionTestUtils.<StringBuilder>invokeMethod((Object) AopTestUtils.getTargetObject(repository), "query", request, bundle, false).toString();
            String groupBy = pivot.substring(pivot.indexOf(" GROUP BY BILLDATE"), pivot.indexOf(" ) A ) B "));
            for (String column : List.of("COMPANYNAME", "INTERNALVOICE", "INNETWORKVOICE", "CROSSNETWORKVOICE", "FIXEDVOICE", "INNETWORKSMS",
                    "CROSSNETWORKSMS", "FIXEDSMS", "DOMESTICINTERNET", "INTERNATIONALVOICE", "INTERNATIONALSMS", "ROAMINGOUTGOING",
                    "ROAMINGINCOMING", "ROAMINGSMS", "ROAMINGINTERNET", "DAYSABROAD")) {
                assertTrue(groupBy.matches(".*\\b" + column + "\\b.*"), column + " is not grouped: " + groupBy);
            }
        }
    }

    @Test
    void theDetailGrandTotalsKeepTheCentsOfTheBills() {
        signIn("billcents", 1);
        BillListReportRequest request = lineRequest(1);
        request.setSort("");
        request.setDetail("linetype");
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale("en"));

        for (Object repository : List.of(billSiteListReportRepository, billCompanyListReportRepository,
                billDepartmentListReportRepository, billPersonListReportRepository)) {
            String detail = ReflectionTestUtils.<StringBuilder>invokeMethod((Object) AopTestUtils.getTargetObject(repository),
                    "detailQueryBuilder", request, false, bundle).toString();
            int start = detail.indexOf("CAST(ROUND(SUM(CAST(TOTALBILLCOST");
            String grandTotal = detail.substring(start, detail.indexOf("GRANDTOTALBILLCOST", start) + "GRANDTOTALBILLCOST".length());

            // SQL Server only (DECLARE batch): the grand total's expression is tried on one bill of 10.40.
            Double cost = jdbcTemplate.queryForObject("SELECT GRANDTOTALBILLCOST FROM (SELECT " + grandTotal.replace("@limit", "5")
                    + " FROM (SELECT 10.40 AS TOTALBILLCOST, 1 AS DISTINCTCOUNT) T) G", Double.class);
            assertEquals(10.40, cost, grandTotal);
        }
    }

    private BillListReportRequest lineRequest(int page) {
        BillListReportRequest request = new BillListReportRequest();
        request.setPage(page);
        request.setPerPage(10);
        request.setDigitsAfterFloatPoint(2);
        request.setHasTypeFilter(false);
        request.setDetailValueFilters(new ArrayList<>());
        request.setDateStart("2026-11-01 00:00:00");
        request.setDateEnd("2026-11-30 23:59:59");
        return request;
    }

    @Autowired
    private ICurrentUsageReportService currentUsageReportService;

    @Test
    void theUsageOfANumberIsRefusedWithoutTheRightToReadThePage() {
        signIn("usagestranger", 1501);
        grant(1501, "report.current.usage.list.person", 0, 0);

        assertThrows(AuthorizedException.class, () -> currentUsageReportService.getCurrentUsageByNumber(new CurrentUsageReportRequest(),
                "5321112233", "report.current.usage.list.person"));
    }

    @Autowired
    private IBillPersonListReportService billPersonListReportService;

    @Autowired
    private IBillPersonReportService billPersonReportService;

    @Test
    void thePersonBillReportsShowTheBillDateWhenTheirColumnsLeaveItOut() throws Exception {
        User user = signIn("billnodatecolumn", 1);
        for (Object service : List.of(billPersonListReportService, billPersonReportService)) {
            BillListReportRequest request = lineRequest(1);
            request.setSort("");
            request.setDateStart(null);
            request.setDateEnd(null);
            request.setHasType123Filter(false);
            Attribute billCount = Attribute.builder().value("billCount").text("billCount").tooltip("billCount").visible(1).build();
            Attribute lineType = Attribute.builder().value("lineType").text("lineType").tooltip("lineType").visible(1).build();
            ReportMetaDataEntity metaData = ReportMetaDataEntity.builder().attributes(new ArrayList<>(List.of(billCount, lineType))).build();

            if (service == billPersonListReportService)
                ReflectionTestUtils.invokeMethod((Object) AopTestUtils.getTargetObject(service), "setAppLevelAdjustments", request, metaData, user);
            else
                ReflectionTestUtils.invokeMethod((Object) AopTestUtils.getTargetObject(service), "setAppLevelAdjustments", request, user, metaData);

            // A bill date counted as shown hides the bill count column.
            assertEquals(3, billCount.getVisible(), service.getClass().getSimpleName());
        }

        BillListReportRequest request = lineRequest(1);
        request.setHasType123Filter(false);
        Attribute lineCount = Attribute.builder().value("lineCount").text("lineCount").tooltip("lineCount").visible(1).build();
        ReportMetaDataEntity organizations = ReportMetaDataEntity.builder().pageId("report.bill.details.company").attributes(new ArrayList<>(List.of(lineCount))).build();
        billReportsUtility.setAppLevelAdjustments(request, ResourceBundle.getBundle("messages", new Locale("en")), organizations);
        // The organization reports hide the line count under a shown bill date.
        assertEquals(3, lineCount.getVisible());
        request.setCustomRawDateColumnList(new ArrayList<>());
        billDiscountAuditUtility.setAppLevelAdjustments(ResourceBundle.getBundle("messages", new Locale("en")),
                ReportMetaDataEntity.builder().pageId("report.bill.discount.audit.person").attributes(new ArrayList<>()).build(), request);
    }

    @Autowired
    private BillReportsUtility billReportsUtility;

    @Autowired
    private BillDiscountAuditUtility billDiscountAuditUtility;

    @Autowired
    private BillListReportRequestMapper billListReportRequestMapper;

    @Test
    void aTypeFilteredListKeepsTheItemCostDateColumn() throws Exception {
        MockHttpServletRequest httpRequest = new MockHttpServletRequest("GET", "/report/bill/list/company");
        httpRequest.setServletPath("/report/bill/list/company");
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(httpRequest));
        try {
            Map<String, String> form = new HashMap<>(Map.of("type1", "1", "custom_date_column", BillReportsUtility.ITEM_COST_DETAIL_ORG));

            BillListReportRequest request = billListReportRequestMapper.map(form);

            // type1 is a type filter, so the organisation item cost column is taken.
            assertEquals(BillReportsUtility.ITEM_COST_DETAIL_ORG, request.getCustomDateColumn());
            assertTrue(request.getHasTypeFilter());
        } finally {
            RequestContextHolder.resetRequestAttributes();
        }
    }
}
