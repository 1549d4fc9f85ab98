package com.evberex.communicationsuite.repositories.reports.grid.bill.detail.department;

import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.detail.department.IBillDepartmentReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

// SQL text fragments, held in string builders, that are used to assemble the department bill report queries.
@Repository
public class BillDepartmentReportRepository implements IBillDepartmentReportRepository, LoggerSupport {

    private NamedParameterJdbcTemplate jdbcTemplate;

    /**
     * The window sums repeat each department's total on every row of its partition instead of
     * collapsing rows. Partitions include BILLDATE, so one department gets a separate total per
     * bill date. BILLCOST 120 and DISCOUNTEDCOST 90 give CALCULATEDDIFF 30. SUM skips NULLs, so
     * CALCULATEDDIFF is NULL only when every row in the partition has a NULL discounted cost. The
     * inner select stops after BILLCOUNT with no FROM, so a cost fragment beginning with a comma
     * must follow it.
     */
    private final StringBuilder query = new StringBuilder(
            " DEPARTMENTNAME," +
            "DEPARTMENTCODE, " +
            "DEPARTMENTID, " +
                    "TYPE1NULLCHECK, " +
            "SUM(BILLCOST) OVER (PARTITION BY DEPARTMENTID,COMPANYID, BILLDATE)               BILLCOST, " +
            "SUM(DISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID, BILLDATE)     DISCOUNTEDCOST, " +
            "IIF(SUM(DISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID, BILLDATE) IS NULL, NULL, SUM(BILLCOST) OVER (PARTITION BY DEPARTMENTID,COMPANYID, BILLDATE) " +
            "- SUM(DISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID, BILLDATE)) AS CALCULATEDDIFF, " +
            "SUM(INTERNALVOICE) OVER (PARTITION BY DEPARTMENTID, COMPANYID, BILLDATE)      INTERCOMPANY, " +
            "SUM(DOMESTICCALL) OVER (PARTITION BY DEPARTMENTID, COMPANYID, BILLDATE)       DOMESTICCALL, " +
            "SUM(DOMESTICSMS) OVER (PARTITION BY DEPARTMENTID, COMPANYID, BILLDATE)        DOMESTICSMS, " +
            "SUM(DOMESTICINTERNET) OVER (PARTITION BY DEPARTMENTID, COMPANYID, BILLDATE)   DOMESTICINTERNET, " +
            "SUM(INTERNATIONALVOICE) OVER (PARTITION BY DEPARTMENTID, COMPANYID, BILLDATE) ABROADCALL, " +
            "SUM(INTERNATIONALSMS) OVER (PARTITION BY DEPARTMENTID, COMPANYID, BILLDATE)   ABROADSMS, " +
            "SUM(ROAMINGCALL) OVER (PARTITION BY DEPARTMENTID, COMPANYID, BILLDATE)        ROAMINGCALL, " +
            "SUM(ROAMINGSMS) OVER (PARTITION BY DEPARTMENTID, COMPANYID, BILLDATE)         ROAMINGSMS, " +
            "SUM(ROAMINGINTERNET) OVER (PARTITION BY DEPARTMENTID, COMPANYID, BILLDATE)    ROAMINGINTERNET, " +
            "SUM(DAYSABROAD) OVER (PARTITION BY DEPARTMENTID, COMPANYID, BILLDATE)    DAYSABROAD, " +
            "LINECOUNT, GRANDTOTALLINECOUNT, BILLCOUNT FROM (SELECT BILLDATE, L.DEPARTMENTID, L.COMPANYID, " +
            "CASE WHEN DEPARTMENTNAME IS NULL OR DEPARTMENTNAME = 'Tanımsız' THEN CONCAT(COMPANYNAME, ', ???') ELSE DEPARTMENTNAME " +
            "END AS DEPARTMENTNAME, DEPARTMENTCODE," +
            "INTERNALVOICE                                      INTERNALVOICE, " +
            "ISNULL(INNETWORKVOICE, 0) + ISNULL(CROSSNETWORKVOICE, 0) + ISNULL(FIXEDVOICE, 0) AS DOMESTICCALL, " +
            "ISNULL(INNETWORKSMS, 0) + ISNULL(CROSSNETWORKSMS, 0) + ISNULL(FIXEDSMS, 0)       AS DOMESTICSMS, " +
            "DOMESTICINTERNET                                   DOMESTICINTERNET, " +
            "INTERNATIONALVOICE                                 INTERNATIONALVOICE, " +
            "INTERNATIONALSMS                                   INTERNATIONALSMS, " +
            "ISNULL(ROAMINGOUTGOING, 0) + ISNULL(ROAMINGINCOMING, 0)               AS ROAMINGCALL, " +
            "ROAMINGSMS                                         ROAMINGSMS, " +
            "ROAMINGINTERNET                                    ROAMINGINTERNET, " +
            "DAYSABROAD, " +
            "CASE WHEN (SELECT COUNT(*) FROM BillItemTypes WHERE TYPE1 IS NULL) > 0 THEN 1 END           AS TYPE1NULLCHECK, " +
            "LINECOUNT, GRANDTOTALLINECOUNT, BILLCOUNT ");
    /**
     * The same as query, plus ITEMBILLCOST and ITEMDISCOUNTEDCOST sums. The inner select must
     * therefore supply those two columns, as itemsBillCost and itemsValueBillCost do.
     */
    private final StringBuilder queryItem = new StringBuilder(
            " DEPARTMENTNAME, " +
            "DEPARTMENTCODE," +
                    "DEPARTMENTID, " +
                    "TYPE1NULLCHECK, " +
            "SUM(BILLCOST) OVER (PARTITION BY DEPARTMENTID,COMPANYID, BILLDATE)               BILLCOST, " +
            "SUM(DISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID, BILLDATE)     DISCOUNTEDCOST, " +
            "IIF(SUM(DISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID, BILLDATE) IS NULL, NULL, SUM(BILLCOST) OVER (PARTITION BY DEPARTMENTID,COMPANYID, BILLDATE) " +
            "- SUM(DISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID, BILLDATE)) AS CALCULATEDDIFF, " +
            "SUM(ITEMBILLCOST) OVER (PARTITION BY DEPARTMENTID,COMPANYID, BILLDATE)               ITEMBILLCOST, " +
            "SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID,COMPANYID, BILLDATE)     ITEMDISCOUNTEDCOST, " +
            "SUM(INTERNALVOICE) OVER (PARTITION BY DEPARTMENTID, COMPANYID, BILLDATE)      INTERCOMPANY, " +
            "SUM(DOMESTICCALL) OVER (PARTITION BY DEPARTMENTID, COMPANYID, BILLDATE)       DOMESTICCALL, " +
            "SUM(DOMESTICSMS) OVER (PARTITION BY DEPARTMENTID, COMPANYID, BILLDATE)        DOMESTICSMS, " +
            "SUM(DOMESTICINTERNET) OVER (PARTITION BY DEPARTMENTID, COMPANYID, BILLDATE)   DOMESTICINTERNET, " +
            "SUM(INTERNATIONALVOICE) OVER (PARTITION BY DEPARTMENTID, COMPANYID, BILLDATE) ABROADCALL, " +
            "SUM(INTERNATIONALSMS) OVER (PARTITION BY DEPARTMENTID, COMPANYID, BILLDATE)   ABROADSMS, " +
            "SUM(ROAMINGCALL) OVER (PARTITION BY DEPARTMENTID, COMPANYID, BILLDATE)        ROAMINGCALL, " +
            "SUM(ROAMINGSMS) OVER (PARTITION BY DEPARTMENTID, COMPANYID, BILLDATE)         ROAMINGSMS, " +
            "SUM(ROAMINGINTERNET) OVER (PARTITION BY DEPARTMENTID, COMPANYID, BILLDATE)    ROAMINGINTERNET, " +
            "SUM(DAYSABROAD) OVER (PARTITION BY DEPARTMENTID, COMPANYID, BILLDATE)    DAYSABROAD, " +
            "LINECOUNT, GRANDTOTALLINECOUNT, BILLCOUNT FROM (SELECT BILLDATE, L.DEPARTMENTID, L.COMPANYID, " +
            "CASE WHEN DEPARTMENTNAME IS NULL OR DEPARTMENTNAME = 'Tanımsız' THEN CONCAT(COMPANYNAME, ', ???') ELSE DEPARTMENTNAME " +
            "END AS DEPARTMENTNAME," +
            "DEPARTMENTCODE, " +
            "INTERNALVOICE                                      INTERNALVOICE, " +
            "ISNULL(INNETWORKVOICE, 0) + ISNULL(CROSSNETWORKVOICE, 0) + ISNULL(FIXEDVOICE, 0) AS DOMESTICCALL, " +
            "ISNULL(INNETWORKSMS, 0) + ISNULL(CROSSNETWORKSMS, 0) + ISNULL(FIXEDSMS, 0)       AS DOMESTICSMS, " +
            "DOMESTICINTERNET                                   DOMESTICINTERNET, " +
            "INTERNATIONALVOICE                                 INTERNATIONALVOICE, " +
            "INTERNATIONALSMS                                   INTERNATIONALSMS, " +
            "ISNULL(ROAMINGOUTGOING, 0) + ISNULL(ROAMINGINCOMING, 0)               AS ROAMINGCALL, " +
            "ROAMINGSMS                                         ROAMINGSMS, " +
            "ROAMINGINTERNET                                    ROAMINGINTERNET, " +
            "DAYSABROAD, " +
            "CASE WHEN (SELECT COUNT(*) FROM BillItemTypes WHERE TYPE1 IS NULL) > 0 THEN 1 END           AS TYPE1NULLCHECK, " +
            "LINECOUNT, GRANDTOTALLINECOUNT, BILLCOUNT ");

    /**
     * Partitions leave out BILLDATE, so each total covers all dates of a department and company,
     * and the inner select has no BILLDATE column. The names use the D prefix, which keeps them
     * unambiguous when LC also exposes DEPARTMENTNAME. query and queryItem use a bare
     * DEPARTMENTNAME, which is valid only when no other joined source has that column.
     */
    private final StringBuilder queryBill = new StringBuilder(
            " DEPARTMENTNAME," +
                    "DEPARTMENTCODE, " +
                    "DEPARTMENTID, " +
                    "TYPE1NULLCHECK, " +
                    "SUM(BILLCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID)               BILLCOST, " +
                    "SUM(DISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID)     DISCOUNTEDCOST, " +
                    "IIF(SUM(DISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID) IS NULL, NULL, SUM(BILLCOST) OVER (PARTITION BY DEPARTMENTID,COMPANYID) " +
                    "- SUM(DISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID)) AS CALCULATEDDIFF, " +
                    "SUM(INTERNALVOICE) OVER (PARTITION BY DEPARTMENTID, COMPANYID)      INTERCOMPANY, " +
                    "SUM(DOMESTICCALL) OVER (PARTITION BY DEPARTMENTID, COMPANYID)       DOMESTICCALL, " +
                    "SUM(DOMESTICSMS) OVER (PARTITION BY DEPARTMENTID, COMPANYID)        DOMESTICSMS, " +
                    "SUM(DOMESTICINTERNET) OVER (PARTITION BY DEPARTMENTID, COMPANYID)   DOMESTICINTERNET, " +
                    "SUM(INTERNATIONALVOICE) OVER (PARTITION BY DEPARTMENTID, COMPANYID) ABROADCALL, " +
                    "SUM(INTERNATIONALSMS) OVER (PARTITION BY DEPARTMENTID, COMPANYID)   ABROADSMS, " +
                    "SUM(ROAMINGCALL) OVER (PARTITION BY DEPARTMENTID, COMPANYID)        ROAMINGCALL, " +
                    "SUM(ROAMINGSMS) OVER (PARTITION BY DEPARTMENTID, COMPANYID)         ROAMINGSMS, " +
                    "SUM(ROAMINGINTERNET) OVER (PARTITION BY DEPARTMENTID, COMPANYID)    ROAMINGINTERNET, " +
                    "SUM(DAYSABROAD) OVER (PARTITION BY DEPARTMENTID, COMPANYID)    DAYSABROAD, " +
                    "LINECOUNT, GRANDTOTALLINECOUNT, BILLCOUNT FROM (SELECT L.DEPARTMENTID, L.COMPANYID, " +
                    "CASE WHEN D.DEPARTMENTNAME IS NULL OR D.DEPARTMENTNAME = 'Tanımsız' THEN CONCAT(COMPANYNAME, ', ???') ELSE D.DEPARTMENTNAME " +
                    "END AS DEPARTMENTNAME," +
                    "DEPARTMENTCODE, " +
                    "INTERNALVOICE                                      INTERNALVOICE, " +
                    "ISNULL(INNETWORKVOICE, 0) + ISNULL(CROSSNETWORKVOICE, 0) + ISNULL(FIXEDVOICE, 0) AS DOMESTICCALL, " +
                    "ISNULL(INNETWORKSMS, 0) + ISNULL(CROSSNETWORKSMS, 0) + ISNULL(FIXEDSMS, 0)       AS DOMESTICSMS, " +
                    "DOMESTICINTERNET                                   DOMESTICINTERNET, " +
                    "INTERNATIONALVOICE                                 INTERNATIONALVOICE, " +
                    "INTERNATIONALSMS                                   INTERNATIONALSMS, " +
                    "ISNULL(ROAMINGOUTGOING, 0) + ISNULL(ROAMINGINCOMING, 0)               AS ROAMINGCALL, " +
                    "ROAMINGSMS                                         ROAMINGSMS, " +
                    "ROAMINGINTERNET                                    ROAMINGINTERNET, " +
                    "DAYSABROAD, " +
                    "CASE WHEN (SELECT COUNT(*) FROM BillItemTypes WHERE TYPE1 IS NULL) > 0 THEN 1 END           AS TYPE1NULLCHECK, " +
                    "LINECOUNT, GRANDTOTALLINECOUNT, BILLCOUNT ");
    /**
     * The dateless counterpart of queryItem. It needs the item cost columns in the same way.
     */
    private final StringBuilder queryBillItem = new StringBuilder(
            " DEPARTMENTNAME," +
                    "DEPARTMENTCODE, " +
                    "DEPARTMENTID, " +
                    "TYPE1NULLCHECK, " +
                    "SUM(BILLCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID)               BILLCOST, " +
                    "SUM(DISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID)     DISCOUNTEDCOST, " +
                    "IIF(SUM(DISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID) IS NULL, NULL, SUM(BILLCOST) OVER (PARTITION BY DEPARTMENTID,COMPANYID) " +
                    "- SUM(DISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID)) AS CALCULATEDDIFF, " +
                    "SUM(ITEMBILLCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID)               ITEMBILLCOST, " +
                    "SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID)     ITEMDISCOUNTEDCOST, " +
                    "SUM(INTERNALVOICE) OVER (PARTITION BY DEPARTMENTID, COMPANYID)      INTERCOMPANY, " +
                    "SUM(DOMESTICCALL) OVER (PARTITION BY DEPARTMENTID, COMPANYID)       DOMESTICCALL, " +
                    "SUM(DOMESTICSMS) OVER (PARTITION BY DEPARTMENTID, COMPANYID)        DOMESTICSMS, " +
                    "SUM(DOMESTICINTERNET) OVER (PARTITION BY DEPARTMENTID, COMPANYID)   DOMESTICINTERNET, " +
                    "SUM(INTERNATIONALVOICE) OVER (PARTITION BY DEPARTMENTID, COMPANYID) ABROADCALL, " +
                    "SUM(INTERNATIONALSMS) OVER (PARTITION BY DEPARTMENTID, COMPANYID)   ABROADSMS, " +
                    "SUM(ROAMINGCALL) OVER (PARTITION BY DEPARTMENTID, COMPANYID)        ROAMINGCALL, " +
                    "SUM(ROAMINGSMS) OVER (PARTITION BY DEPARTMENTID, COMPANYID)         ROAMINGSMS, " +
                    "SUM(ROAMINGINTERNET) OVER (PARTITION BY DEPARTMENTID, COMPANYID)    ROAMINGINTERNET, " +
                    "SUM(DAYSABROAD) OVER (PARTITION BY DEPARTMENTID, COMPANYID)    DAYSABROAD, " +
                    "LINECOUNT, GRANDTOTALLINECOUNT, BILLCOUNT FROM (SELECT L.DEPARTMENTID, L.COMPANYID, " +
                    "CASE WHEN D.DEPARTMENTNAME IS NULL OR D.DEPARTMENTNAME = 'Tanımsız' THEN CONCAT(COMPANYNAME, ', ???') ELSE D.DEPARTMENTNAME " +
                    "END AS DEPARTMENTNAME," +
                    "DEPARTMENTCODE, " +
                    "INTERNALVOICE                                      INTERNALVOICE, " +
                    "ISNULL(INNETWORKVOICE, 0) + ISNULL(CROSSNETWORKVOICE, 0) + ISNULL(FIXEDVOICE, 0) AS DOMESTICCALL, " +
                    "ISNULL(INNETWORKSMS, 0) + ISNULL(CROSSNETWORKSMS, 0) + ISNULL(FIXEDSMS, 0)       AS DOMESTICSMS, " +
                    "DOMESTICINTERNET                                   DOMESTICINTERNET, " +
                    "INTERNATIONALVOICE                                 INTERNATIONALVOICE, " +
                    "INTERNATIONALSMS                                   INTERNATIONALSMS, " +
                    "ISNULL(ROAMINGOUTGOING, 0) + ISNULL(ROAMINGINCOMING, 0)               AS ROAMINGCALL, " +
                    "ROAMINGSMS                                         ROAMINGSMS, " +
                    "ROAMINGINTERNET                                    ROAMINGINTERNET, " +
                    "DAYSABROAD, " +
                    "CASE WHEN (SELECT COUNT(*) FROM BillItemTypes WHERE TYPE1 IS NULL) > 0 THEN 1 END           AS TYPE1NULLCHECK, " +
                    "LINECOUNT, GRANDTOTALLINECOUNT, BILLCOUNT ");

    /**
     * This opens the BILLCOUNT subquery. Its filters go before closeInnerQuery. BILLCOUNT is the
     * number of Lines rows per department, company and bill date that pass those filters. Lines
     * left out get a NULL BILLCOUNT through the LEFT JOIN.
     */
    private final StringBuilder fromTables = new StringBuilder(" FROM Lines L WITH (NOLOCK) " +
            " LEFT JOIN (SELECT L.ID, COUNT(*) OVER (PARTITION BY DEPARTMENTID,L.COMPANYID,BILLDATE) AS BILLCOUNT FROM Lines L WITH (NOLOCK) ");
    /**
     * Counts per department and company across all dates, matching the partitions of queryBill.
     */
    private final StringBuilder fromTablesWithoutDate = new StringBuilder(" FROM Lines L WITH (NOLOCK) " +
            " LEFT JOIN (SELECT L.ID, COUNT(*) OVER (PARTITION BY DEPARTMENTID,L.COMPANYID) AS BILLCOUNT FROM Lines L WITH (NOLOCK)  ");

    /**
     * Each line is repeated once per bill item. Line-level columns need grouping or care when they
     * are summed.
     */
    private final StringBuilder joinBillItems = new StringBuilder(" LEFT JOIN BillItems BI ON BI.LINEID = L.ID " +
            "   LEFT JOIN BillItemTypes BIT ON BIT.ID = BI.ITEMTYPEID ");

    /**
     * Mixing SUM(BI...) with plain L columns requires a GROUP BY in the inner select covering
     * every non-aggregated column, including L.COST and L.DISCOUNTEDCOST.
     */
    private final StringBuilder itemsBillCost = new StringBuilder(", SUM(BI.COST) ITEMBILLCOST, " +
            " SUM(BI.DISCOUNTEDCOST) ITEMDISCOUNTEDCOST ,  L.COST BILLCOST, L.DISCOUNTEDCOST DISCOUNTEDCOST  ");
    /**
     * BILLCOST and DISCOUNTEDCOST become sums of the items. A line without items therefore gets
     * NULL costs.
     */
    private final StringBuilder itemsBillCostitem = new StringBuilder(", SUM(BI.COST)  BILLCOST, " +
            " SUM(BI.DISCOUNTEDCOST)  DISCOUNTEDCOST  ");
    private final StringBuilder itemsBillCostLines = new StringBuilder(", L.COST  BILLCOST, " +
            " L.DISCOUNTEDCOST  DISCOUNTEDCOST  ");
    /**
     * The FROM clause must define a source aliased linesValue.
     */
    private final StringBuilder itemsValueBillCost = new StringBuilder(", SUM(BI.COST) ITEMBILLCOST, " +
            " SUM(BI.DISCOUNTEDCOST) ITEMDISCOUNTEDCOST ,  linesValue.COST BILLCOST, linesValue.DISCOUNTEDCOST DISCOUNTEDCOST  ");
    private final StringBuilder linesBillCost = new StringBuilder(", L.COST BILLCOST, L.DISCOUNTEDCOST DISCOUNTEDCOST ");
    /**
     * The LEFT JOINs keep lines that have no department or company. A missing department name then
     * falls back to the company-based label.
     */
    private final StringBuilder closeInnerQuery = new StringBuilder(" ) T1 ON L.ID = T1.ID " +
            "LEFT JOIN Department D on D.DEPARTMENTID = L.DEPARTMENTID " +
            "LEFT JOIN Company C on C.COMPANYID = L.COMPANYID ");

    /**
     * Closes a derived table under the alias C.
     */
    private final StringBuilder closeCountQuery = new StringBuilder( " ) C ");

    /**
     * A number listed under several users counts once per department name, because of the DISTINCT
     * and the later GROUP BY on DEPARTMENTNAME, GSMNO. Example: department A has numbers x and y
     * (x held by two users) and B has z. LINECOUNT is 2 for A and 1 for B, and GRANDTOTALLINECOUNT
     * is 3. A NULL GSMNO is not counted.
     */
    private final StringBuilder joinLineCountHideDate = new StringBuilder(" LEFT JOIN (SELECT DISTINCT DEPARTMENTNAME, COUNT(GSMNO) OVER (PARTITION BY DEPARTMENTNAME) " +
            "LINECOUNT, COUNT(GSMNO) OVER () GRANDTOTALLINECOUNT FROM (SELECT DISTINCT GSMNO, CASE WHEN DEPARTMENTNAME IS NULL OR DEPARTMENTNAME = 'Tanımsız' THEN CONCAT(COMPANYNAME, ', ???') ELSE DEPARTMENTNAME " +
            "END AS DEPARTMENTNAME, USERID FROM Lines L WITH (NOLOCK) LEFT JOIN Department D WITH (NOLOCK) on D.DEPARTMENTID = L.DEPARTMENTID LEFT JOIN Company C WITH (NOLOCK) on C.COMPANYID = L.COMPANYID ");
    /**
     * This CASE must stay word for word the same as the department-name CASE in the other
     * fragments. The join matches on name, not ID, so any difference leaves LINECOUNT NULL.
     * Departments that share a name, or unnamed departments of the same company, share one count.
     */
    private final StringBuilder closeLineCountJoin = new StringBuilder(" ) LTEMP GROUP BY DEPARTMENTNAME, GSMNO) LC ON LC.DEPARTMENTNAME = CASE " +
            " WHEN D.DEPARTMENTNAME IS NULL OR D.DEPARTMENTNAME = 'Tanımsız' THEN CONCAT(COMPANYNAME, ', ???') ELSE D.DEPARTMENTNAME END ");
    /**
     * This is a single row of NULLs joined on 1=1. It keeps LINECOUNT and GRANDTOTALLINECOUNT
     * available to the select lists without multiplying rows.
     */
    private final StringBuilder joinLineCountShowDate = new StringBuilder(" LEFT JOIN (SELECT NULL AS LINECOUNT, NULL AS GRANDTOTALLINECOUNT) LC ON 1=1 ");

    /**
     * The DISTINCT drops duplicate rows, such as the repeated window totals of one partition.
     */
    private final StringBuilder selectDistinct = new StringBuilder(" FROM ( SELECT DISTINCT ");
    /**
     * Moves a date to the first of its month. For a bill dated the 17th, DAY is 17, so 1-17 = -16
     * days are added. All bills of one month then share a BILLDATE partition.
     */
    private final StringBuilder monthDate = new StringBuilder(" DATEADD(DAY, 1-DAY(BILLDATE), BILLDATE) AS BILLDATE, ");
    /**
     * Keeps the exact date, so every distinct bill date forms its own partition.
     */
    private final StringBuilder fullDate = new StringBuilder(" BILLDATE, ");

}
