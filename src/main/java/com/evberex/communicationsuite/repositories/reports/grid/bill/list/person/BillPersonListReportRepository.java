package com.evberex.communicationsuite.repositories.reports.grid.bill.list.person;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.list.person.IBillPersonListReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Holds T-SQL fragments that are concatenated in a fixed order. Many of them open or close
 * parentheses, CTEs or string literals that another fragment completes.
 */
@Repository
public class BillPersonListReportRepository implements IBillPersonListReportRepository, LoggerSupport {

    private NamedParameterJdbcTemplate jdbcTemplate;

    /**
     * Used to construct the main query of the Bill Person List report.
     */
    private final StringBuilder closeCountQuery = new StringBuilder(" ) C ");

    /**
     * Ends inside an open SQL string literal after THEN. The label for line type 1 must be
     * appended next, then lineType2 to lineType5 and closeLineTypes. The cost sums are per GSMNO
     * and BILLDATE, but BILLCOUNT is per GSMNO and ORGANIZATION.
     */
    private final StringBuilder queryUpToLineType1ShowBillDate = new StringBuilder(
            " GSMNO, LINETYPE, FIRSTNAME, TITLE, EMPLOYEERECORDNUMBER, USERID, TYPE1NULLCHECK, DOMESTICCOSTLIMIT, "
                    + "COUNT(*) OVER (PARTITION BY GSMNO, ORGANIZATION) AS BILLCOUNT, SUM(COST) OVER (PARTITION BY "
                    + "GSMNO, BILLDATE) BILLCOST, SUM(DISCOUNTEDCOST) OVER (PARTITION BY GSMNO, BILLDATE) "
                    + "DISCOUNTEDCOST, SUM(ITEMCOST) OVER (PARTITION BY GSMNO, BILLDATE) ITEMBILLCOST, "
                    + "SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY GSMNO, BILLDATE) ITEMDISCOUNTEDCOST, "
                    + "ORGANIZATION FROM (SELECT BILLDATE, CASE WHEN LINETYPE = 1 THEN '");

    /**
     * Same as the variant above, except that every cost sum is partitioned by GSMNO and
     * ORGANIZATION, so one total covers all bill dates.
     */
    private final StringBuilder queryUpToLineType1HideBillDate = new StringBuilder(
            " GSMNO, LINETYPE, FIRSTNAME, TITLE, EMPLOYEERECORDNUMBER, USERID, TYPE1NULLCHECK, DOMESTICCOSTLIMIT, "
                    + "COUNT(*) OVER (PARTITION BY GSMNO, ORGANIZATION) AS BILLCOUNT, SUM(COST) OVER (PARTITION BY "
                    + "GSMNO, ORGANIZATION) BILLCOST, SUM(DISCOUNTEDCOST) OVER (PARTITION BY GSMNO, ORGANIZATION) "
                    + "DISCOUNTEDCOST, SUM(ITEMCOST) OVER (PARTITION BY GSMNO, ORGANIZATION) ITEMBILLCOST, "
                    + "SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY GSMNO, ORGANIZATION) ITEMDISCOUNTEDCOST, "
                    + "ORGANIZATION FROM (SELECT BILLDATE, CASE WHEN LINETYPE = 1 THEN '");

    private final StringBuilder selectDistinct = new StringBuilder(" FROM ( SELECT DISTINCT ");
    /**
     * Moves a date to the first day of its month. Day 17 gets 1 - 17 = -16 days added.
     */
    private final StringBuilder monthDate = new StringBuilder(" DATEADD(DAY, 1-DAY(BILLDATE), BILLDATE) AS BILLDATE, ");
    private final StringBuilder fullDate = new StringBuilder(" BILLDATE, ");

    /**
     * DOMESTICCOSTLIMIT is exposed as CALCULATEDDIFF, and the grand totals sum it under that name.
     */
    private final StringBuilder outerSelect = new StringBuilder(
            " SELECT BILLDATE, GSMNO, LINETYPE, FIRSTNAME, TITLE, EMPLOYEERECORDNUMBER, USERID, TYPE1NULLCHECK, "
                    + "BILLCOUNT, ORGANIZATION, BILLCOST, DISCOUNTEDCOST            AS DISCOUNTEDCOST, ITEMBILLCOST,"
                    + " ITEMDISCOUNTEDCOST, DOMESTICCOSTLIMIT AS CALCULATEDDIFF ");

    /**
     * RCOUNT counts every row before any paging is applied.
     */
    private final StringBuilder outerCountSelect = new StringBuilder("WITH DATA AS( " + "SELECT *, COUNT(*) OVER () RCOUNT FROM ( ");
    /**
     * Lists every non-aggregated column used by remainingQuery, so SUM(BI.COST) totals the items
     * of one line.
     */
    private final StringBuilder groupBy = new StringBuilder(" GROUP BY L.ID, BILLDATE, LINETYPE, L.USERID, L.SITEID, "
            + "L.DEPARTMENTID, L.COMPANYID, L.COST, L.DISCOUNTEDCOST, COMPANYNAME, SITENAME, DEPARTMENTNAME, TITLE, "
            + "EMPLOYEERECORDNUMBER, GSMNO, FIRSTNAME, TYPE1NULLCHECK, DOMESTICCOSTLIMIT ");

    private final StringBuilder closeSelect = new StringBuilder(" ) A ) B ");

    /**
     * Each of these fragments closes the label literal opened before it and opens the next one. A
     * label that contains a single quote would end the literal early.
     */
    private final StringBuilder lineType2 = new StringBuilder("' WHEN LINETYPE=2 THEN '");
    private final StringBuilder lineType3 = new StringBuilder("' WHEN LINETYPE=3 THEN '");
    private final StringBuilder lineType4 = new StringBuilder("' WHEN LINETYPE=4 THEN '");
    private final StringBuilder lineType5 = new StringBuilder("' WHEN LINETYPE=5 THEN '");

    private final StringBuilder closeLineTypes = new StringBuilder("' END AS LINETYPE, ");

    /**
     * A USERID of 0 or NULL gets a fixed name. ORGANIZATION is the company name when the line has
     * neither a site nor a department, or when its company is 0. For a department name "X, Y",
     * CHARINDEX gives 2, so the text from position 4, "Y", follows the site name.
     */
    private final StringBuilder remainingQuery = new StringBuilder(" L.USERID, L.ID AS LINEID, "
            + "CASE WHEN L.USERID = 0 OR L.USERID IS NULL THEN 'Tan\u0131ms\u0131z' ELSE FIRSTNAME END AS FIRSTNAME, TITLE, "
            + "EMPLOYEERECORDNUMBER, GSMNO, L.COST COST, L.DISCOUNTEDCOST DISCOUNTEDCOST, "
            + "L.DOMESTICCOSTLIMIT DOMESTICCOSTLIMIT, SUM(BI.COST) ITEMCOST, SUM(BI.DISCOUNTEDCOST) ITEMDISCOUNTEDCOST, "
            + "TYPE1NULLCHECK, CASE WHEN ((L.SITEID = 0 OR L.SITEID IS NULL) AND (L.DEPARTMENTID = 0 OR L.DEPARTMENTID IS NULL))" +
            " OR L.COMPANYID = 0 THEN C.COMPANYNAME WHEN D.DEPARTMENTNAME LIKE '%,%' THEN " +
            "CONCAT(S.SITENAME, ', ', SUBSTRING(D.DEPARTMENTNAME, CHARINDEX(',', D.DEPARTMENTNAME) + 2, LEN(D.DEPARTMENTNAME))) "
            + "ELSE CONCAT(S.SITENAME, ', ', D.DEPARTMENTNAME) END                    AS ORGANIZATION ");

    /**
     * The joins start from BillItems, so items with no matching line are kept with NULL line
     * columns. TYPE1NULLCHECK is 1 when TYPE1 is NULL and NULL otherwise.
     */
    private final StringBuilder queryFromTable = new StringBuilder(" FROM BillItems BI WITH (NOLOCK) LEFT JOIN Lines L WITH (NOLOCK) "
            + "ON BI.LINEID = L.ID LEFT JOIN BillItemTypes BIT WITH (NOLOCK) ON BIT.ID = BI.ITEMTYPEID LEFT JOIN (SELECT ID, "
            + "CASE WHEN TYPE1 IS NULL THEN 1 END TYPE1NULLCHECK FROM BillItemTypes WITH (NOLOCK) ) T2 ON BI.ITEMTYPEID = T2.ID "
            + "LEFT JOIN Users U WITH (NOLOCK) ON U.USERID = L.USERID LEFT JOIN Department D WITH (NOLOCK) "
            + "ON D.DEPARTMENTID = L.DEPARTMENTID LEFT JOIN Sites S WITH (NOLOCK) on S.SITEID = L.SITEID "
            + "LEFT JOIN Company C WITH (NOLOCK) on C.COMPANYID = L.COMPANYID ");

    /**
     * DISTINCT keeps one row per GSMNO, so the join adds a count without duplicating lines. It
     * must be closed by closeSelectItemCounts.
     */
    private final StringBuilder leftJoinSelectedBillCount = new StringBuilder("LEFT JOIN (SELECT DISTINCT L.GSMNO T3GSMNO, "
            + "COUNT(*) OVER (PARTITION BY L.GSMNO) AS itemBillCount FROM Lines L WITH (NOLOCK) ");

    private final StringBuilder closeSelectItemCounts = new StringBuilder(" ) T3 ON L.GSMNO = T3.T3GSMNO ");

    /**
     * The same month-start shift as monthDate, cast to text so it can be compared with or combined
     * with string columns.
     */
    private final StringBuilder monthBillDate = new StringBuilder(" CAST(DATEADD(DAY, 1 - DAY(BILLDATE), BILLDATE) AS NVARCHAR) ");
    private final StringBuilder fullBillDate = new StringBuilder(" CAST(BILLDATE AS NVARCHAR) ");

    /**
     * Used to construct the grand-total query of the Bill Person List report.
     */
    private final StringBuilder grandTotal = new StringBuilder(" )SELECT * FROM ( SELECT *, " +
            " SUM(BILLCOUNT) OVER ()  GRANDTOTALBILLCOUNT, " +
            " SUM(BILLCOST) OVER ()  GRANDTOTALBILLCOST, " +
            " SUM(DISCOUNTEDCOST) OVER () GRANDTOTALDISCOUNTEDCOST, " +
            "SUM(ITEMBILLCOST) OVER ()  GRANDTOTALITEMBILLCOST, " +
            " SUM(ITEMDISCOUNTEDCOST) OVER () GRANDTOTALITEMDISCOUNTEDCOST, " +
            "SUM(CALCULATEDDIFF) OVER ()   GRANDTOTALCALCULATEDDIFF ");

    private final StringBuilder selectedColumns = new StringBuilder(" GSMNO, LINETYPE, FIRSTNAME, TITLE, " +
            "EMPLOYEERECORDNUMBER, USERID, TYPE1NULLCHECK, BILLCOUNT, BILLCOST, DISCOUNTEDCOST, ITEMBILLCOST, " +
            "ITEMDISCOUNTEDCOST, CALCULATEDDIFF, ORGANIZATION, RCOUNT ");

    private final StringBuilder grandTotalCont = new StringBuilder(" FROM DATA  GROUP BY BILLDATE, GSMNO," +
            "ORGANIZATION, LINETYPE, FIRSTNAME, TITLE, EMPLOYEERECORDNUMBER, USERID, TYPE1NULLCHECK," +
            "BILLCOUNT,BILLCOST,DISCOUNTEDCOST,ITEMBILLCOST,ITEMDISCOUNTEDCOST,CALCULATEDDIFF, RCOUNT ");

    /**
     * Drops BILLDATE from the grouping, so rows that differ only by bill date merge.
     */
    private final StringBuilder grandTotalContWithoutBillDate = new StringBuilder(" FROM DATA  GROUP BY GSMNO," +
            "ORGANIZATION, LINETYPE, FIRSTNAME, TITLE, EMPLOYEERECORDNUMBER, USERID, TYPE1NULLCHECK," +
            "BILLCOUNT,BILLCOST,DISCOUNTEDCOST,ITEMBILLCOST,ITEMDISCOUNTEDCOST,CALCULATEDDIFF, RCOUNT ");

    private final StringBuilder closeGrandTotal = new StringBuilder(" ) A ) B ");

    private final StringBuilder declareLimit = new StringBuilder(" DECLARE @limit int = ");
    private final StringBuilder outerOuterSelectDetail = new StringBuilder(" SELECT * FROM (SELECT *, " +
            "MAX(DENSERANK) over () RCOUNT, " +
            "CAST(ROUND(SUM(CAST(TOTALBILLCOUNT AS DECIMAL(19, 2)) / (CASE WHEN DISTINCTCOUNT > @limit " +
            "THEN @limit ELSE DISTINCTCOUNT END)) OVER (), 0) AS BIGINT) AS GRANDTOTALBILLCOUNT, " +
            "CAST(ROUND(SUM(CAST(TOTALBILLCOST AS DECIMAL(19, 2)) / (CASE WHEN DISTINCTCOUNT > @limit " +
            "THEN @limit ELSE DISTINCTCOUNT END)) OVER (),0) AS BIGINT) AS        GRANDTOTALBILLCOST, " +
            " SUM(DISCOUNTEDCOST) OVER ()      GRANDTOTALDISCOUNTEDCOST, " +
            " SUM(ITEMBILLCOST) OVER ()            GRANDTOTALITEMBILLCOST, " +
            " SUM(ITEMDISCOUNTEDCOST) OVER ()      GRANDTOTALITEMDISCOUNTEDCOST, " +
            " SUM(CALCULATEDDIFF) OVER ()      GRANDTOTALCALCULATEDDIFF ");

    /**
     * The overflow row has no single bill date, so BILLDATE is NULL there. The overflow row's TYPE
     * gets a fixed label and its BILLCOUNT is NULL.
     */
    private final StringBuilder selectBillDateLimit = new StringBuilder(" CASE WHEN RROWNO = @limit THEN NULL " +
            "ELSE BILLDATE END AS BILLDATE, ");
    private final StringBuilder outerSelectDetail = new StringBuilder(" FIRSTNAME, USERID, TITLE, " +
            "EMPLOYEERECORDNUMBER, GSMNO, LINETYPE, CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE TYPE END" +
            " AS                       TYPE, TYPE1NULLCHECK, ORGANIZATION, CASE WHEN RROWNO = @limit THEN NULL " +
            "ELSE BILLCOUNT END AS                       BILLCOUNT, TOTALBILLCOUNT, SUM(BILLCOST)" +
            " BILLCOST, SUM(DISCOUNTEDCOST) DISCOUNTEDCOST, SUM(ITEMBILLCOST) ITEMBILLCOST, " +
            "SUM(ITEMDISCOUNTEDCOST) ITEMDISCOUNTEDCOST, SUM(CALCULATEDDIFF) CALCULATEDDIFF, " +
            "TOTALDISCOUNTEDCOST, TOTALITEMDISCOUNTEDCOST, TOTALCALCULATEDDIFF, TOTALBILLCOST, " +
            "TOTALITEMBILLCOST, DISTINCTCOUNT ");

    /**
     * The min, max, avg and delta columns below are NULL on the overflow row for the same reason.
     */
    private final StringBuilder minBillCount = new StringBuilder(", CASE WHEN RROWNO != @limit THEN " +
            "SUM(MINBILLCOUNT) END MINBILLCOUNT ");
    private final StringBuilder maxBillCount = new StringBuilder(", CASE WHEN RROWNO != @limit THEN " +
            "SUM(MAXBILLCOUNT) END MAXBILLCOUNT ");
    private final StringBuilder avgBillCount = new StringBuilder(", CASE WHEN RROWNO != @limit THEN " +
            "SUM(AVGBILLCOUNT) END AVGBILLCOUNT ");
    private final StringBuilder deltaBillCount = new StringBuilder(", CASE WHEN RROWNO != @limit THEN " +
            "SUM(DELTABILLCOUNT) END DELTABILLCOUNT ");
    private final StringBuilder leadDeltaBillCount = new StringBuilder(", CASE WHEN RROWNO != @limit THEN " +
            "SUM(LEADDELTABILLCOUNT) END LEADDELTABILLCOUNT ");
    private final StringBuilder minBillCost = new StringBuilder(", CASE WHEN RROWNO != @limit THEN " +
            "SUM(MINBILLCOST) END MINBILLCOST ");
    private final StringBuilder maxBillCost = new StringBuilder(", CASE WHEN RROWNO != @limit THEN " +
            "SUM(MAXBILLCOST) END MAXBILLCOST ");
    private final StringBuilder avgBillCost = new StringBuilder(", CASE WHEN RROWNO != @limit THEN " +
            "SUM(AVGBILLCOST) END AVGBILLCOST ");
    private final StringBuilder deltaBillCost = new StringBuilder(", CASE WHEN RROWNO != @limit THEN " +
            "SUM(DELTABILLCOST) END DELTABILLCOST ");
    private final StringBuilder leadDeltaBillCost = new StringBuilder(", CASE WHEN RROWNO != @limit THEN " +
            "SUM(LEADDELTABILLCOST) END LEADDELTABILLCOST ");
    private final StringBuilder minDiscountedCost = new StringBuilder(", CASE WHEN RROWNO != @limit THEN " +
            "SUM(MINDISCOUNTEDCOST) END MINDISCOUNTEDCOST ");
    private final StringBuilder maxDiscountedCost = new StringBuilder(", CASE WHEN RROWNO != @limit THEN " +
            "SUM(MAXDISCOUNTEDCOST) END MAXDISCOUNTEDCOST ");
    private final StringBuilder avgDiscountedCost = new StringBuilder(", CASE WHEN RROWNO != @limit THEN " +
            "SUM(AVGDISCOUNTEDCOST) END AVGDISCOUNTEDCOST ");
    private final StringBuilder deltaDiscountedCost = new StringBuilder(", CASE WHEN RROWNO != @limit THEN " +
            "SUM(DELTADISCOUNTEDCOST) END DELTADISCOUNTEDCOST ");
    private final StringBuilder leadDeltaDiscountedCost = new StringBuilder(", CASE WHEN RROWNO != @limit THEN " +
            "SUM(LEADDELTADISCOUNTEDCOST) END LEADDELTADISCOUNTEDCOST ");
    private final StringBuilder minCalculatedDiff = new StringBuilder(", CASE WHEN RROWNO != @limit THEN " +
            "SUM(MINCALCULATEDDIFF) END MINCALCULATEDDIFF ");
    private final StringBuilder maxCalculatedDiff = new StringBuilder(", CASE WHEN RROWNO != @limit THEN " +
            "SUM(MAXCALCULATEDDIFF) END MAXCALCULATEDDIFF ");
    private final StringBuilder avgCalculatedDiff = new StringBuilder(", CASE WHEN RROWNO != @limit THEN " +
            "SUM(AVGCALCULATEDDIFF) END AVGCALCULATEDDIFF ");
    private final StringBuilder deltaCalculatedDiff = new StringBuilder(", CASE WHEN RROWNO != @limit THEN " +
            "SUM(DELTACALCULATEDDIFF) END DELTACALCULATEDDIFF ");
    private final StringBuilder leadDeltaCalculatedDiff = new StringBuilder(", CASE WHEN RROWNO != @limit THEN " +
            "SUM(LEADDELTACALCULATEDDIFF) END LEADDELTACALCULATEDDIFF ");

    private final StringBuilder openDenseRank = new StringBuilder(" DENSE_RANK() OVER ( ");
    private final StringBuilder closeDenseRank = new StringBuilder(" ) DENSERANK, ");

    private final StringBuilder selectSum = new StringBuilder(" FROM (SELECT *, " +
            "SUM(DISCOUNTEDCOST) OVER (PARTITION BY GSMNO,ORGANIZATION) AS TOTALDISCOUNTEDCOST, " +
            "SUM(CALCULATEDDIFF) OVER (PARTITION BY GSMNO,ORGANIZATION) AS TOTALCALCULATEDDIFF, " +
            "SUM(BILLCOST) OVER (PARTITION BY GSMNO,ORGANIZATION) AS TOTALBILLCOST, " +
            "SUM(ITEMBILLCOST) OVER (PARTITION BY GSMNO,ORGANIZATION) AS TOTALITEMBILLCOST, " +
            "SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY GSMNO,ORGANIZATION) AS TOTALITEMDISCOUNTEDCOST, " +
            "CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO, " +
            "MAX(ROWNO) OVER (PARTITION BY GSMNO,ORGANIZATION)                AS DISTINCTCOUNT ");

    private final StringBuilder selectSumWithBillDate = new StringBuilder(" FROM (SELECT *, " +
            "SUM(DISCOUNTEDCOST) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE) AS TOTALDISCOUNTEDCOST, " +
            "SUM(CALCULATEDDIFF) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE) AS TOTALCALCULATEDDIFF, " +
            "SUM(BILLCOST) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE) AS TOTALBILLCOST, " +
            "SUM(ITEMBILLCOST) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE) AS TOTALITEMBILLCOST, " +
            "SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE) AS TOTALITEMDISCOUNTEDCOST, " +
            "CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO, " +
            "MAX(ROWNO) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE)                AS DISTINCTCOUNT ");

    /**
     * BILLCOST and DISCOUNTEDCOST are taken as they are. Those columns already hold a window sum
     * repeated on each row, so summing them again would multiply the total.
     */
    private final StringBuilder selectSumWithItem = new StringBuilder(" FROM (SELECT *, " +
            "DISCOUNTEDCOST AS TOTALDISCOUNTEDCOST, " +
            "SUM(CALCULATEDDIFF) OVER (PARTITION BY GSMNO,ORGANIZATION) AS TOTALCALCULATEDDIFF, " +
            "BILLCOST AS TOTALBILLCOST, " +
            "SUM(ITEMBILLCOST) OVER (PARTITION BY GSMNO,ORGANIZATION) AS TOTALITEMBILLCOST, " +
            "SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY GSMNO,ORGANIZATION) AS TOTALITEMDISCOUNTEDCOST, " +
            "CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO, " +
            "MAX(ROWNO) OVER (PARTITION BY GSMNO,ORGANIZATION)                AS DISTINCTCOUNT ");

    private final StringBuilder selectSumWithBillDateWithItem = new StringBuilder(" FROM (SELECT *, " +
            "DISCOUNTEDCOST AS TOTALDISCOUNTEDCOST, " +
            "SUM(CALCULATEDDIFF) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE) AS TOTALCALCULATEDDIFF, " +
            "BILLCOST AS TOTALBILLCOST, " +
            "SUM(ITEMBILLCOST) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE) AS TOTALITEMBILLCOST, " +
            "SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE) AS TOTALITEMDISCOUNTEDCOST, " +
            "CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO, " +
            "MAX(ROWNO) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE)                AS DISTINCTCOUNT ");

    /**
     * Numbering within a partition runs by ascending BILLCOST, then TYPE. GSMNO is constant inside
     * the partition, so it does not affect the order.
     */
    private final StringBuilder selectLimitRowNumber = new StringBuilder(" FROM (SELECT *, " +
            "ROW_NUMBER() OVER (PARTITION BY GSMNO,ORGANIZATION ORDER BY GSMNO ,BILLCOST, TYPE) ROWNO  " +
            "FROM (SELECT * ");

    /**
     * Adds BILLDATE to the partition. It must be paired with a WithBillDate sum fragment,
     * otherwise RROWNO and DISTINCTCOUNT come from different partitions.
     */
    private final StringBuilder selectLimitRowNumberWithDate = new StringBuilder(" FROM (SELECT *, " +
            "ROW_NUMBER() OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE ORDER BY GSMNO ,BILLCOST, TYPE) ROWNO  " +
            "FROM (SELECT * ");

    /**
     * Partitioned by GSMNO alone, so the maximum spans all organizations of a number.
     */
    private final StringBuilder setMaxDeltaBillCount = new StringBuilder(", MAX(DELTABILLCOUNT) " +
            "OVER (PARTITION BY GSMNO) MAXDELTABILLCOUNT ");
    private final StringBuilder setMaxLeadDeltaBillCount = new StringBuilder(", MAX(LEADDELTABILLCOUNT) " +
            "OVER (PARTITION BY GSMNO) MAXLEADDELTABILLCOUNT ");
    private final StringBuilder setMaxDeltaBillCost = new StringBuilder(", MAX(DELTABILLCOST) OVER (PARTITION" +
            " BY GSMNO) MAXDELTABILLCOST ");

}
