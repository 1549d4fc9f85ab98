/*
 * Builds and runs one SQL Server batch that returns bar-chart rows of bill costs, counts and
 * usage, broken down by a detail label per year and, when the monthly rule holds, per month.
 * queryBuilder joins the fixed SQL fragments held in the fields. Its first statement ranks the
 * labels by the requested sort column and stores the top five in the session temp table
 * #billReportGraph. Its second statement re-reads the data, folds every other label into 'Other'
 * and adds per-label grand totals. getBreakdownBar binds the parameters, runs the batch and maps
 * each row, while sort and sortTotal choose each statement's ORDER BY column.
 */
package com.evberex.communicationsuite.repositories.dashboards.bar.bill.detail;

import com.evberex.communicationsuite.models.entities.reports.BillItemTypeFilter;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.filters.reports.BillReportsFilter;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.reports.BillReportsUtility;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.StringUtils;

/**
 * Spring repository created through its single constructor. The StringBuilder fields are fixed SQL
 * fragments: queryBuilder copies them into a new builder on every call and never appends to a
 * field, so each call starts from the same text. Fragments whose names end in Item are chosen when
 * request.getHasTypeFilter() is true and carry the extra ITEMBILLCOST and ITEMDISCOUNTEDCOST
 * columns. All levels of one statement take the same variant, because each level selects those
 * columns by name from the level below it.
 */
@Repository
public class BillPersonDetailBreakdownBarReportRepository implements LoggerSupport {
    /**
     * Supplies getMonthDiff and minDfiff, whose results decide whether the result rows are split
     * by month; queryBuilder and the row mapper both test that same rule.
     */
    private DateTimeUtility dateTimeUtility;

    /**
     * Runs the whole assembled batch with named parameters; getBreakdownBar binds only discount
     * and bulkDiscount.
     */
    private NamedParameterJdbcTemplate jdbcTemplate;

    /**
     * Opens the first statement. It drops any #billReportGraph left in the session, then starts
     * "select * into #billReportGraph from (SELECT TYPE FROM (SELECT DISTINCT TOP 5 TYPE,
     * SUM(...)". The temp table therefore ends up holding only the TYPE column of at most five
     * rows. The summed columns exist only so the ORDER BY that sort appends can rank the labels.
     * The bill item type filter sums, the custom column sums and startBillItemCosts are appended
     * right after this text and before the next FROM.
     */
    private final StringBuilder startTop5Selector = new StringBuilder(
        "IF OBJECT_ID(N'tempdb..#billReportGraph') IS NOT NULL "
            + "    BEGIN " + " DROP TABLE #billReportGraph    " + " END " + " select * into #billReportGraph from ("
            + "SELECT TYPE      "
            + " FROM (SELECT DISTINCT TOP 5    "
            + " TYPE,    "
            + " SUM(BILLCOST)          "
            + " BILLCOST,    "
            + " SUM(DISCOUNTEDCOST) "
            + "DISCOUNTEDCOST,    "
            + " SUM(DATALIMIT) "
            + "DATALIMIT,    "
            + " SUM(VOICELIMIT) "
            + "VOICELIMIT,    "
            + " SUM(CALCULATEDDIFF) "
            + "CALCULATEDDIFF,"
            + " SUM(INTERCOMPANY)                                                    "
            + " INTERCOMPANY, "
            + " SUM(DOMESTICCALL)                                                     "
            + " DOMESTICCALL, "
            + " SUM(DOMESTICSMS)                                                      "
            + " DOMESTICSMS, "
            + " SUM(DOMESTICINTERNET)                                                 "
            + " DOMESTICINTERNET, "
            + " SUM(ABROADCALL)                                               "
            + " ABROADCALL, "
            + " SUM(ABROADSMS)                                                 "
            + " ABROADSMS, "
            + " SUM(ROAMINGCALL)                                                      "
            + " ROAMINGCALL, "
            + " SUM(ROAMINGSMS)                                                       "
            + " ROAMINGSMS, "
            + " SUM(DAYSABROAD)                                                       "
            + " DAYSABROAD, "
            + " SUM(ROAMINGINTERNET)                                                  "
            + " ROAMINGINTERNET, "
            + " SUM(BILLCOUNT)                 "
            + " BILLCOUNT "
    );

    /**
     * Adds item-level cost sums to the top-five select when the request has a type filter.
     * ITEMBILLCOST and ITEMDISCOUNTEDCOST reach this level only through the Item variants of the
     * fragments below, so queryBuilder picks this fragment under the same condition as those
     * variants.
     */
    private final StringBuilder startBillItemCosts = new StringBuilder(
            " ,SUM(ITEMBILLCOST) ITEMBILLCOST,SUM(ITEMDISCOUNTEDCOST) ITEMDISCOUNTEDCOST "
    );

    /**
     * Appended twice per statement: once before the per-number window totals and once right before
     * the TYPE expression of the chosen detail. Each use opens one parenthesis, and the closing
     * fragments count on exactly these openings.
     */
    private final StringBuilder selectType = new StringBuilder(
        "     FROM (SELECT *, "
    );

    /**
     * Window totals per GSMNO, ORGANIZATION and BILLDATE, so each label row also carries the sums
     * of its phone number and organization for that month. DISTINCTCOUNT is the highest ROWNO in
     * the same partition, and because ROWNO is a ROW_NUMBER over that partition it equals the
     * number of label rows there. For example, three labels for one number in one month get ROWNO
     * 1, 2 and 3, so each of them has DISTINCTCOUNT 3.
     */
    private final StringBuilder selectWithPartition = new StringBuilder(
        " SUM(BILLCOUNT) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE)                TOTALBILLCOUNT, "
            + "SUM(BILLCOST) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE)                 "
            + "TOTALBILLCOST, "
            + "SUM(DISCOUNTEDCOST) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE) AS        "
            + "TOTALDISCOUNTEDCOST, "
            + "SUM(DATALIMIT) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE) AS        "
            + "TOTALDATALIMIT, "
            + "SUM(VOICELIMIT) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE) AS        "
            + "TOTALVOICELIMIT, "
            + "SUM(CALCULATEDDIFF) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE) AS        "
            + "TOTALCALCULATEDDIFF, "
            + "SUM(INTERCOMPANY) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE)             "
            + "TOTALINTERCOMPANY, "
            + "SUM(DOMESTICCALL) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE)             "
            + "TOTALDOMESTICCALL, "
            + "SUM(DOMESTICSMS) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE)              "
            + "TOTALDOMESTICSMS, "
            + "SUM(DOMESTICINTERNET) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE)         "
            + "TOTALDOMESTICINTERNET, "
            + "SUM(ABROADCALL) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE)               "
            + "TOTALABROADCALL, "
            + "SUM(ABROADSMS) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE)                "
            + "TOTALABROADSMS, "
            + "SUM(ROAMINGCALL) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE)              "
            + "TOTALROAMINGCALL, "
            + "SUM(ROAMINGSMS) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE)               "
            + "TOTALROAMINGSMS, "
            + "SUM(DAYSABROAD) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE)               "
            + "TOTALDAYSABROAD, "
            + "SUM(ROAMINGINTERNET) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE)          "
            + "TOTALROAMINGINTERNET, "
            + "MAX(ROWNO) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE)                 "
            + "AS DISTINCTCOUNT "
    );

    /**
     * Numbers the rows of each GSMNO, ORGANIZATION and BILLDATE group, ordered by GSMNO, BILLCOST
     * and TYPE, for the DISTINCTCOUNT above. It also derives CALCULATEDDIFF as BILLCOST minus
     * DISCOUNTEDCOST, and keeps it NULL when no discounted cost exists. BILLCOST 120 with
     * DISCOUNTEDCOST 90 gives 30, while a NULL discounted cost gives NULL rather than 120.
     */
    private final StringBuilder selectMidWithPartition = new StringBuilder(
        " FROM (SELECT TYPE, ORGANIZATION,GSMNO, "
        + "  ROW_NUMBER() OVER (PARTITION BY "
            + "GSMNO,"
            + "ORGANIZATION,"
            + "BILLDATE "
            + "ORDER BY GSMNO "
            + ",BILLCOST, "
            + "TYPE) ROWNO, "
            + "BILLDATE,BILLCOUNT,BILLCOST,DISCOUNTEDCOST,DATALIMIT,VOICELIMIT, "
            + "IIF(DISCOUNTEDCOST IS NULL, NULL, BILLCOST - DISCOUNTEDCOST)" + "  AS " + "   CALCULATEDDIFF, "
            + "INTERCOMPANY,DOMESTICCALL,DOMESTICSMS,DOMESTICINTERNET,ABROADCALL,ABROADSMS,ROAMINGCALL, ROAMINGSMS,ROAMINGINTERNET,DAYSABROAD "
    );

    /**
     * Moves every BILLDATE to the first day of its month with DATEADD(DAY, 1 - DAY(BILLDATE),
     * BILLDATE); a date on the 17th gets 1 - 17 = -16 days and lands on the 1st. It also sums the
     * raw inner columns per TYPE, BILLDATE and GSMNO under the names the outer levels read. The
     * window partitions see the inner BILLDATE, not the shifted alias, since a select alias is not
     * visible in its own select list. DISTINCT then removes the duplicate rows that window sums
     * leave, and BILLCOUNT counts the LINEID rows of each partition.
     */
    private final StringBuilder selectPartition = new StringBuilder(
        "  FROM (SELECT DISTINCT TYPE, DATEADD(DAY, 1 - DAY(BILLDATE), BILLDATE) AS "
            + "              BILLDATE, "
            + "   GSMNO,ORGANIZATION, "
            + "    SUM(COST) OVER (PARTITION BY TYPE, BILLDATE,GSMNO)               BILLCOST, "
            + "    SUM(DISCOUNTEDCOSTS) OVER (PARTITION BY TYPE, BILLDATE,GSMNO)     DISCOUNTEDCOST, "
            + "    SUM(DATALIMIT) OVER (PARTITION BY TYPE, BILLDATE,GSMNO)     DATALIMIT, "
            + "    SUM(VOICELIMIT) OVER (PARTITION BY TYPE, BILLDATE,GSMNO)     VOICELIMIT, "
            + "    SUM(INTERNALVOICE) OVER (PARTITION BY TYPE, BILLDATE,GSMNO)      INTERCOMPANY, "
            + "    SUM(DOMESTICCALLS) OVER (PARTITION BY TYPE, BILLDATE,GSMNO)       DOMESTICCALL, "
            + "    SUM(DOMESTICSMSS) OVER (PARTITION BY TYPE, BILLDATE,GSMNO)        DOMESTICSMS, "
            + "    SUM(DOMESTICINTERNETS) OVER (PARTITION BY TYPE, BILLDATE,GSMNO)   DOMESTICINTERNET, "
            + "    SUM(INTERNATIONALVOICE) OVER (PARTITION BY TYPE, BILLDATE,GSMNO) ABROADCALL, "
            + "    SUM(INTERNATIONALSMS) OVER (PARTITION BY TYPE, BILLDATE,GSMNO)   ABROADSMS, "
            + "    SUM(ROAMINGCALLS) OVER (PARTITION BY TYPE, BILLDATE,GSMNO)        ROAMINGCALL, "
            + "    SUM(ROAMINGSMSS) OVER (PARTITION BY TYPE, BILLDATE,GSMNO)         ROAMINGSMS, "
            + "    SUM(DAYSABROAD) OVER (PARTITION BY TYPE, BILLDATE,GSMNO)         DAYSABROAD, "
            + "    SUM(ROAMINGINTERNETS) OVER (PARTITION BY TYPE, BILLDATE,GSMNO)    ROAMINGINTERNET, "
            + "    COUNT(LINEID) OVER (PARTITION BY TYPE,BILLDATE,GSMNO)            BILLCOUNT "
    );

    /**
     * Same per-number totals as selectWithPartition, plus TOTALITEMBILLCOST and
     * TOTALITEMDISCOUNTEDCOST. queryBuilder chooses it only with a type filter, because only then
     * do the lower levels supply ITEMBILLCOST and ITEMDISCOUNTEDCOST.
     */
    private final StringBuilder selectWithPartitionItem = new StringBuilder(
        " SUM(BILLCOUNT) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE)                TOTALBILLCOUNT, "
                + "SUM(BILLCOST) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE)                 "
                + "TOTALBILLCOST, "
                + "SUM(DISCOUNTEDCOST) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE) AS        "
                + "TOTALDISCOUNTEDCOST, "
                + "SUM(DATALIMIT) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE) AS        "
                + "TOTALDATALIMIT, "
                + "SUM(VOICELIMIT) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE) AS        "
                + "TOTALVOICELIMIT, "
            + "SUM(ITEMBILLCOST) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE)                 "
            + "TOTALITEMBILLCOST, "
            + "SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE) AS        "
            + "TOTALITEMDISCOUNTEDCOST, "
                + "SUM(CALCULATEDDIFF) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE) AS        "
                + "TOTALCALCULATEDDIFF, "
                + "SUM(INTERCOMPANY) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE)             "
                + "TOTALINTERCOMPANY, "
                + "SUM(DOMESTICCALL) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE)             "
                + "TOTALDOMESTICCALL, "
                + "SUM(DOMESTICSMS) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE)              "
                + "TOTALDOMESTICSMS, "
                + "SUM(DOMESTICINTERNET) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE)         "
                + "TOTALDOMESTICINTERNET, "
                + "SUM(ABROADCALL) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE)               "
                + "TOTALABROADCALL, "
                + "SUM(ABROADSMS) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE)                "
                + "TOTALABROADSMS, "
                + "SUM(ROAMINGCALL) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE)              "
                + "TOTALROAMINGCALL, "
                + "SUM(ROAMINGSMS) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE)               "
                + "TOTALROAMINGSMS, "
                + "SUM(DAYSABROAD) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE)               "
                + "TOTALDAYSABROAD, "
                + "SUM(ROAMINGINTERNET) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE)          "
                + "TOTALROAMINGINTERNET, "
                + "MAX(ROWNO) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE)                 "
                + "AS DISTINCTCOUNT "
    );

    /**
     * Type-filter variant of selectMidWithPartition that also passes ITEMBILLCOST and
     * ITEMDISCOUNTEDCOST upward. The row numbering and the NULL rule for CALCULATEDDIFF are
     * unchanged.
     */
    private final StringBuilder selectMidWithPartitionItem = new StringBuilder(
            " FROM (SELECT TYPE, ORGANIZATION,GSMNO, "
            + "  ROW_NUMBER() OVER (PARTITION BY "
            + "GSMNO,"
            + "ORGANIZATION,"
            + "BILLDATE "
            + "ORDER BY GSMNO "
            + ",BILLCOST, "
            + "TYPE) ROWNO, "
            + "BILLDATE,BILLCOUNT,BILLCOST,DISCOUNTEDCOST,ITEMBILLCOST , ITEMDISCOUNTEDCOST, DATALIMIT,VOICELIMIT, "
            + "IIF(DISCOUNTEDCOST IS NULL, NULL, BILLCOST - DISCOUNTEDCOST)" + "  AS " + "   CALCULATEDDIFF, "
            + "INTERCOMPANY,DOMESTICCALL,DOMESTICSMS,DOMESTICINTERNET,ABROADCALL,ABROADSMS,ROAMINGCALL, ROAMINGSMS,ROAMINGINTERNET,DAYSABROAD "
    );

    /**
     * Type-filter variant of selectPartition. It additionally sums ITEMCOST into ITEMBILLCOST and
     * ITEMDISCOUNTEDCOSTS into ITEMDISCOUNTEDCOST per TYPE, BILLDATE and GSMNO. Those inner names
     * come from innerSelectQuery or innerSelectQueryItemType; innerSelectQueryLines has neither.
     */
    private final StringBuilder selectPartitionItem = new StringBuilder(
            "  FROM (SELECT DISTINCT TYPE, DATEADD(DAY, 1 - DAY(BILLDATE), BILLDATE) AS "
            + "              BILLDATE, "
            + "   GSMNO,ORGANIZATION, "
            + "    SUM(COST) OVER (PARTITION BY TYPE, BILLDATE,GSMNO)               BILLCOST, "
            + "    SUM(DISCOUNTEDCOSTS) OVER (PARTITION BY TYPE, BILLDATE,GSMNO)     DISCOUNTEDCOST, "
            + "    SUM(ITEMCOST) OVER (PARTITION BY TYPE, BILLDATE,GSMNO)               ITEMBILLCOST, "
            + "    SUM(DATALIMIT) OVER (PARTITION BY TYPE, BILLDATE,GSMNO)               DATALIMIT, "
            + "    SUM(VOICELIMIT) OVER (PARTITION BY TYPE, BILLDATE,GSMNO)               VOICELIMIT, "
            + "    SUM(ITEMDISCOUNTEDCOSTS) OVER (PARTITION BY TYPE, BILLDATE,GSMNO)     ITEMDISCOUNTEDCOST, "
            + "    SUM(INTERNALVOICE) OVER (PARTITION BY TYPE, BILLDATE,GSMNO)      INTERCOMPANY, "
            + "    SUM(DOMESTICCALLS) OVER (PARTITION BY TYPE, BILLDATE,GSMNO)       DOMESTICCALL, "
            + "    SUM(DOMESTICSMSS) OVER (PARTITION BY TYPE, BILLDATE,GSMNO)        DOMESTICSMS, "
            + "    SUM(DOMESTICINTERNETS) OVER (PARTITION BY TYPE, BILLDATE,GSMNO)   DOMESTICINTERNET, "
            + "    SUM(INTERNATIONALVOICE) OVER (PARTITION BY TYPE, BILLDATE,GSMNO) ABROADCALL, "
            + "    SUM(INTERNATIONALSMS) OVER (PARTITION BY TYPE, BILLDATE,GSMNO)   ABROADSMS, "
            + "    SUM(ROAMINGCALLS) OVER (PARTITION BY TYPE, BILLDATE,GSMNO)        ROAMINGCALL, "
            + "    SUM(ROAMINGSMSS) OVER (PARTITION BY TYPE, BILLDATE,GSMNO)         ROAMINGSMS, "
            + "    SUM(DAYSABROAD) OVER (PARTITION BY TYPE, BILLDATE,GSMNO)         DAYSABROAD, "
            + "    SUM(ROAMINGINTERNETS) OVER (PARTITION BY TYPE, BILLDATE,GSMNO)    ROAMINGINTERNET, "
            + "    COUNT(LINEID) OVER (PARTITION BY TYPE,BILLDATE,GSMNO)            BILLCOUNT "
    );

    /**
     * Level at which queryBuilder inserts the custom column formulas as <placeholder>DETAIL
     * columns. The formulas therefore see every column of the level below, and the levels above
     * can sum the DETAIL columns into TOTAL and final values.
     */
    private final StringBuilder startOptionalColumnSelector = new StringBuilder(
        " FROM (SELECT * "
    );

    /**
     * Innermost select list of the first statement, one row per grouped line and item set.
     * ORGANIZATION falls back to the company name when the line has neither site nor department,
     * or when its company id is 0. Otherwise it joins the site name and the department name with
     * ", ". When the department name already contains a comma, only the text starting two
     * characters after that comma is kept: 'Sales, North' has CHARINDEX 6, so start 8 gives
     * 'North'. Call and SMS totals wrap each part in ISNULL, so one NULL part does not turn the
     * sum into NULL.
     */
    private final StringBuilder innerSelectQuery = new StringBuilder(
        " L.ID AS LINEID "
        + ", GSMNO,BILLDATE"
            + ", CASE "
            + "WHEN ((L.SITEID = 0 OR L.SITEID IS NULL) AND (L.DEPARTMENTID = 0 OR L.DEPARTMENTID IS NULL)) OR L.COMPANYID = 0 THEN C.COMPANYNAME "
            + "WHEN D.DEPARTMENTNAME LIKE '%,%' THEN CONCAT(S.SITENAME, ', ', SUBSTRING(D.DEPARTMENTNAME, CHARINDEX(',', D.DEPARTMENTNAME) + 2, LEN(D.DEPARTMENTNAME))) "
            + "ELSE CONCAT(S.SITENAME, ', ', D.DEPARTMENTNAME) END AS ORGANIZATION "
        + ", SUM(BI.COST)           ITEMCOST, "
            + "SUM(BI.DISCOUNTEDCOST) ITEMDISCOUNTEDCOSTS, "
            + "L.COST           COST, "
            + "L.DISCOUNTEDCOST DISCOUNTEDCOSTS, "
            + "IIF(SUM(L.DISCOUNTEDCOST) IS NULL, NULL, SUM(L.COST) - SUM(L.DISCOUNTEDCOST)) AS CALCULATEDDIFF,"
                + "DATALIMIT,"
                + "VOICELIMIT, "
            + "INTERNALVOICE "
            + "                                                             INTERNALVOICE, "
            + "ISNULL(INNETWORKVOICE, 0) + ISNULL(CROSSNETWORKVOICE, 0) + ISNULL(FIXEDVOICE, 0) "
            + "                                                  AS DOMESTICCALLS, "
            + "ISNULL(INNETWORKSMS, 0) + ISNULL(CROSSNETWORKSMS, 0) + ISNULL(FIXEDSMS, 0) "
            + "                                                    AS DOMESTICSMSS, "
            + "DOMESTICINTERNET                                                           DOMESTICINTERNETS, "
            + "INTERNATIONALVOICE                                                         INTERNATIONALVOICE, "
            + "INTERNATIONALSMS                                                           INTERNATIONALSMS, "
            + "ISNULL(ROAMINGOUTGOING, 0) + ISNULL(ROAMINGINCOMING, 0)                 AS ROAMINGCALLS, "
            + "ROAMINGSMS                                                                 ROAMINGSMSS, "
            + "DAYSABROAD                                                                 DAYSABROAD, "
            + "ROAMINGINTERNET                                                            ROAMINGINTERNETS "
    );

    /**
     * Same list as innerSelectQuery, except that COST and DISCOUNTEDCOSTS are sums of the matched
     * bill items instead of the line's own totals. ITEMCOST therefore equals COST here, and
     * CALCULATEDDIFF is computed from the item sums as well.
     */
    private final StringBuilder innerSelectQueryItemType = new StringBuilder(
            " L.ID AS LINEID "
            + ", GSMNO,BILLDATE"
            + ", CASE "
            + "WHEN ((L.SITEID = 0 OR L.SITEID IS NULL) AND (L.DEPARTMENTID = 0 OR L.DEPARTMENTID IS NULL)) OR L.COMPANYID = 0 THEN C.COMPANYNAME "
            + "WHEN D.DEPARTMENTNAME LIKE '%,%' THEN CONCAT(S.SITENAME, ', ', SUBSTRING(D.DEPARTMENTNAME, CHARINDEX(',', D.DEPARTMENTNAME) + 2, LEN(D.DEPARTMENTNAME))) "
            + "ELSE CONCAT(S.SITENAME, ', ', D.DEPARTMENTNAME) END AS ORGANIZATION "
            + ", SUM(BI.COST)           ITEMCOST, "
            + "SUM(BI.DISCOUNTEDCOST) ITEMDISCOUNTEDCOSTS, "
            + "SUM(BI.COST)             COST, "
            + "SUM(BI.DISCOUNTEDCOST)  DISCOUNTEDCOSTS, "
            + "IIF(SUM(BI.DISCOUNTEDCOST) IS NULL, NULL, SUM(BI.COST) - SUM(BI.DISCOUNTEDCOST)) AS CALCULATEDDIFF,"
            + "DATALIMIT,"
            + "VOICELIMIT, "
            + "INTERNALVOICE "
            + "                                                             INTERNALVOICE, "
            + "ISNULL(INNETWORKVOICE, 0) + ISNULL(CROSSNETWORKVOICE, 0) + ISNULL(FIXEDVOICE, 0) "
            + "                                                  AS DOMESTICCALLS, "
            + "ISNULL(INNETWORKSMS, 0) + ISNULL(CROSSNETWORKSMS, 0) + ISNULL(FIXEDSMS, 0) "
            + "                                                    AS DOMESTICSMSS, "
            + "DOMESTICINTERNET                                                           DOMESTICINTERNETS, "
            + "INTERNATIONALVOICE                                                         INTERNATIONALVOICE, "
            + "INTERNATIONALSMS                                                           INTERNATIONALSMS, "
            + "ISNULL(ROAMINGOUTGOING, 0) + ISNULL(ROAMINGINCOMING, 0)                 AS ROAMINGCALLS, "
            + "ROAMINGSMS                                                                 ROAMINGSMSS, "
            + "DAYSABROAD                                                                 DAYSABROAD, "
            + "ROAMINGINTERNET                                                            ROAMINGINTERNETS "
    );

    /**
     * Line-only list for the linetype detail without a type filter. It reads Lines alone, sums
     * COST and DISCOUNTEDCOST over the grouped lines and has no ITEMCOST columns, which matches
     * selectPartition, since that fragment never asks for them.
     */
    private final StringBuilder innerSelectQueryLines = new StringBuilder(
            " L.ID AS LINEID "
            + ", GSMNO,BILLDATE"
            + ", CASE "
            + "WHEN ((L.SITEID = 0 OR L.SITEID IS NULL) AND (L.DEPARTMENTID = 0 OR L.DEPARTMENTID IS NULL)) OR L.COMPANYID = 0 THEN C.COMPANYNAME "
            + "WHEN D.DEPARTMENTNAME LIKE '%,%' THEN CONCAT(S.SITENAME, ', ', SUBSTRING(D.DEPARTMENTNAME, CHARINDEX(',', D.DEPARTMENTNAME) + 2, LEN(D.DEPARTMENTNAME))) "
            + "ELSE CONCAT(S.SITENAME, ', ', D.DEPARTMENTNAME) END AS ORGANIZATION "
            + ", SUM(COST)           COST, SUM(DISCOUNTEDCOST) DISCOUNTEDCOSTS, "
            + "IIF(SUM(DISCOUNTEDCOST) IS NULL, NULL, SUM(COST) - SUM(DISCOUNTEDCOST)) AS CALCULATEDDIFF,"
            + "DATALIMIT,"
            + "VOICELIMIT, "
            + "INTERNALVOICE "
            + "                                                             INTERNALVOICE, "
            + "ISNULL(INNETWORKVOICE, 0) + ISNULL(CROSSNETWORKVOICE, 0) + ISNULL(FIXEDVOICE, 0) "
            + "                                                  AS DOMESTICCALLS, "
            + "ISNULL(INNETWORKSMS, 0) + ISNULL(CROSSNETWORKSMS, 0) + ISNULL(FIXEDSMS, 0) "
            + "                                                    AS DOMESTICSMSS, "
            + "DOMESTICINTERNET                                                           DOMESTICINTERNETS, "
            + "INTERNATIONALVOICE                                                         INTERNATIONALVOICE, "
            + "INTERNATIONALSMS                                                           INTERNATIONALSMS, "
            + "ISNULL(ROAMINGOUTGOING, 0) + ISNULL(ROAMINGINCOMING, 0)                 AS ROAMINGCALLS, "
            + "ROAMINGSMS                                                                 ROAMINGSMSS, "
            + "DAYSABROAD                                                                 DAYSABROAD, "
            + "ROAMINGINTERNET                                                            ROAMINGINTERNETS "
    );

    /**
     * TYPE expression of the Billitemtype_L1 detail: the level-one label built by innerSelectType1
     * becomes the bar label unchanged.
     */
    private final StringBuilder type1RowDetail = new StringBuilder(
        " TYPE1 "
    );

    /**
     * Joins the level-one and level-two labels into one bar label. A '?' at level one stays '?',
     * two 'Diğer' labels collapse into one, and a level two of '-' leaves only the level-one
     * label. Any other pair becomes 'A + B'; for example, TYPE1 'Roaming' with TYPE2 'Paket' gives
     * 'Roaming + Paket'.
     */
    private final StringBuilder type2RowDetail = new StringBuilder(
        " CASE WHEN TYPE1 = '?' THEN '?' WHEN TYPE1 = 'Diğer' AND TYPE2 = 'Diğer' THEN TYPE2 WHEN TYPE2 = '-' THEN TYPE1 ELSE CONCAT(TYPE1, ' + ', TYPE2) END "
    );

    /**
     * Chosen when exactly one level-one type is filtered. Every row then shares that level-one
     * label, so only the level-two label is shown, except that '?' at level one still shows '?'.
     */
    private final StringBuilder type2RowDetailWithFilter1 = new StringBuilder(
        " CASE WHEN TYPE1 = '?' THEN '?' ELSE TYPE2 END "
    );

    /**
     * Chosen when exactly one level-two type is filtered and level one is not narrowed to a single
     * type. The level-one label is shown, and '?' is kept as is.
     */
    private final StringBuilder type2RowDetailWithFilter2 = new StringBuilder(
        " CASE WHEN TYPE1 = '?' THEN '?' ELSE TYPE1 END "
    );

    /**
     * Three-level bar label, with '?' at level one taking precedence. When TYPE1 and TYPE2 are
     * both 'Diğer', TYPE3 is shown alone, and '-' at both levels two and three leaves TYPE1. A
     * single '-' drops that level: TYPE1 'Yurtiçi', TYPE2 '-' and TYPE3 'SMS' give 'Yurtiçi +
     * SMS'. Otherwise all three labels are joined with ' + '.
     */
    private final StringBuilder type3RowDetail = new StringBuilder(
        " CASE WHEN TYPE1 = '?' THEN '?' WHEN TYPE1 = 'Diğer' AND TYPE2 = 'Diğer' AND TYPE2 = 'Diğer' THEN TYPE3 WHEN TYPE2 = '-' AND TYPE3 = '-' "
                + " THEN TYPE1 WHEN TYPE2 = '-' AND TYPE3 != '-' "
                + " THEN CONCAT(TYPE1, ' + ' , TYPE3) WHEN TYPE2 != '-' AND TYPE3 = '-' "
                + " THEN CONCAT(TYPE1, ' + ' , TYPE2) ELSE CONCAT(TYPE1, ' + ', TYPE2, ' + ', TYPE3) END "
    );

    /**
     * Chosen when only level one is narrowed to one type. The label comes from levels two and
     * three: both 'Diğer' or both '-' show TYPE3 alone, and any other pair gives 'TYPE2 + TYPE3'.
     */
    private final StringBuilder type3RowDetailWithFilter1 = new StringBuilder(
        " CASE WHEN TYPE1 = '?' THEN '?' WHEN (TYPE2 = 'Diğer' AND TYPE3 = 'Diğer') OR (TYPE2 = '-' AND TYPE3 = '-') "
                + "THEN TYPE3 " + " ELSE CONCAT(TYPE2, ' + ', TYPE3) END "
    );

    /**
     * Chosen when only level two is narrowed to one type: 'TYPE1 + TYPE3', or TYPE3 alone when
     * TYPE1 and TYPE3 are both 'Diğer'.
     */
    private final StringBuilder type3RowDetailWithFilter2 = new StringBuilder(
        " CASE WHEN TYPE1 = '?' THEN '?' WHEN TYPE1 = 'Diğer' AND TYPE3 = 'Diğer' "
                + "THEN TYPE3 " + "ELSE CONCAT(TYPE1, ' + ', TYPE3) END "
    );

    /**
     * Chosen when only level three is narrowed to one type: 'TYPE1 + TYPE2', or TYPE2 alone when
     * both are 'Diğer'.
     */
    private final StringBuilder type3RowDetailWithFilter3 = new StringBuilder(
        " CASE WHEN TYPE1 = '?' THEN '?' WHEN TYPE1 = 'Diğer' AND TYPE2 = 'Diğer' "
                + "THEN TYPE2 " + "ELSE CONCAT(TYPE1, ' + ', TYPE2) END "
    );

    /**
     * Chosen when levels one and two are each narrowed to one type, so only TYPE3 varies and
     * becomes the label.
     */
    private final StringBuilder type3RowDetailWithFilter12 = new StringBuilder(
            " CASE WHEN TYPE1 = '?' THEN '?' ELSE TYPE3 END "
    );

    /**
     * Chosen when levels one and three are each narrowed to one type, so TYPE2 is the only varying
     * label.
     */
    private final StringBuilder type3RowDetailWithFilter13 = new StringBuilder(
            " CASE WHEN TYPE1 = '?' THEN '?' ELSE TYPE2 END "
    );

    /**
     * Chosen when levels two and three are each narrowed to one type, so TYPE1 is the label, with
     * '?' kept.
     */
    private final StringBuilder type3RowDetailWithFilter23 = new StringBuilder(
            " CASE WHEN TYPE1 = '?' THEN '?' ELSE TYPE1 END "
    );


    /**
     * The Billitem detail labels each bar with the item's LEVEL3 value. innerSelectLevel3 selects
     * it and innerGroupByLevel3 groups by it, so the three fragments are always used together.
     */
    private final StringBuilder level3RowDetail = new StringBuilder(
        " LEVEL3 "
    );

    /**
     * The linetype detail labels each bar with the LINETYPE text that the innerSelectLineType
     * fragments build.
     */
    private final StringBuilder lineTypeRowDetail = new StringBuilder(
        " LINETYPE "
    );

    /**
     * Ends the TYPE expression with "AS TYPE" and opens the innermost select. Each detail appends
     * its own inner select list right after this text.
     */
    private final StringBuilder asTypeAndInnerSelectStart = new StringBuilder(
        " AS TYPE FROM (SELECT  "
    );

    private final StringBuilder innerSelectLevel3 = new StringBuilder(
        ", BI.LEVEL3 "
    );

    /**
     * Start of the LINETYPE CASE. queryBuilder writes a message-bundle label between this fragment
     * and each of the following ones, giving CASE WHEN L.LINETYPE =1 THEN '<label>' WHEN
     * LINETYPE=2 THEN '<label>' ... END AS LINETYPE. Line types outside 1 to 5 get NULL, since the
     * CASE has no ELSE. TYPE1NULLCHECK is always NULL in this detail, unlike innerSelectType1,
     * which sets it to 1 for items without a level-one type.
     */
    private final StringBuilder innerSelectLineType1 = new StringBuilder(
        ", NULL TYPE1NULLCHECK, CASE WHEN L.LINETYPE =1 THEN '"
    );

    private final StringBuilder innerSelectLineType2 = new StringBuilder(
        "' WHEN LINETYPE=2 THEN '"
    );

    private final StringBuilder innerSelectLineType3 = new StringBuilder(
        "' WHEN LINETYPE=3 THEN '"
    );

    private final StringBuilder innerSelectLineType4 = new StringBuilder(
        "' WHEN LINETYPE=4 THEN '"
    );

    private final StringBuilder innerSelectLineType5 = new StringBuilder(
        "' WHEN LINETYPE=5 THEN '"
    );

    /**
     * Ends the fifth label and names the CASE result LINETYPE, the column that lineTypeRowDetail
     * reads one level up.
     */
    private final StringBuilder closeInnerSelectLineType = new StringBuilder(
        "' END AS LINETYPE "
    );

    /**
     * Maps the numeric BIT.TYPE1 code to a fixed label. Every unlisted code gets '?', and so does
     * NULL, including items whose LEFT JOIN finds no BillItemTypes row. TYPE1NULLCHECK is 1 only
     * when BIT.TYPE1 is NULL. The '?' produced here is the value every TYPE expression tests
     * first.
     */
    private final StringBuilder innerSelectType1 = new StringBuilder(
        ", CASE WHEN BIT.TYPE1 IS NULL THEN 1 END TYPE1NULLCHECK, CASE WHEN BIT.TYPE1 = 1 THEN 'Yurtiçi' WHEN BIT.TYPE1 = 2 THEN 'TR -> YD' WHEN BIT.TYPE1 = 3 THEN 'Roaming' WHEN BIT.TYPE1 = 11 THEN 'Maktu Vergiler' WHEN BIT.TYPE1 = 12 THEN 'Özel' WHEN BIT.TYPE1 = 4 THEN 'Diğer' ELSE '?' END                           AS TYPE1 "
    );

    /**
     * Maps BIT.TYPE2 to a label. Code 0 becomes '-', which the TYPE expressions treat as an empty
     * level and drop from the joined label, and unlisted codes become '?'.
     */
    private final StringBuilder innerSelectType2 = new StringBuilder(
        ", CASE WHEN BIT.TYPE2 = 0 THEN '-' WHEN BIT.TYPE2 = 1 THEN 'Otomatik Paket' WHEN BIT.TYPE2 = 2 THEN 'Paket' WHEN BIT.TYPE2 = 3 THEN 'Ek Paket' WHEN BIT.TYPE2 = 4 THEN 'Paket Dışı Kullanım / Aşım' WHEN BIT.TYPE2 = 6 THEN 'Diğer' ELSE '?' END                           AS TYPE2 "
    );

    /**
     * Maps BIT.TYPE3 like innerSelectType2, except that codes 7 and 8 take their labels from the
     * :discount and :bulkDiscount parameters. getBreakdownBar fills those parameters from the
     * user's message bundle, and this is the only fragment that references them.
     */
    private final StringBuilder innerSelectType3 = new StringBuilder(
        ", CASE WHEN BIT.TYPE3 = 0 THEN '-' WHEN BIT.TYPE3 = 1 THEN 'Bundle' WHEN BIT.TYPE3 = 2 THEN 'Ses' WHEN BIT.TYPE3 = 3 THEN 'SMS' WHEN BIT.TYPE3 = 4 THEN 'Internet' WHEN BIT.TYPE3 = 6 THEN 'Diğer' WHEN BIT.TYPE3 = 7 THEN :discount WHEN BIT.TYPE3 = 8 THEN :bulkDiscount ELSE '?' END                           AS TYPE3 "
    );


    /**
     * Drives the inner query from BillItems. It left-joins each item's line, user, department,
     * site and item type, and inner-joins Company on the line's company. The BI and BIT aliases,
     * used by the item sums and by the type fragments, exist only in this source. NOLOCK hints
     * read without taking shared locks, so rows not yet committed can be counted.
     */
    private final StringBuilder fromTablesBegin = new StringBuilder(
        " FROM BillItems BI WITH (NOLOCK) LEFT JOIN Lines L WITH (NOLOCK) ON BI.LINEID = L.ID "
                + "JOIN Company C WITH (NOLOCK) on C.COMPANYID = L.COMPANYID "
                + "LEFT JOIN Users U WITH (NOLOCK) ON U.USERID = L.USERID "
                + "LEFT JOIN Department D WITH (NOLOCK) ON D.DEPARTMENTID = L.DEPARTMENTID "
                + "LEFT JOIN Sites S WITH (NOLOCK) on S.SITEID = L.SITEID "
                + "LEFT JOIN BillItemTypes BIT WITH (NOLOCK) ON BIT.ID = BI.ITEMTYPEID "
    );

    /**
     * Lines-only source for the linetype detail without a type filter. It has no BI or BIT alias,
     * so it is paired only with innerSelectQueryLines and innerSelectLines, which reference
     * neither.
     */
    private final StringBuilder fromTablesBeginWithout = new StringBuilder(
            " FROM Lines L WITH (NOLOCK) "
                + "JOIN Company C WITH (NOLOCK) on C.COMPANYID = L.COMPANYID "
                + "LEFT JOIN Users U WITH (NOLOCK) ON U.USERID = L.USERID "
                + "LEFT JOIN Department D WITH (NOLOCK) ON D.DEPARTMENTID = L.DEPARTMENTID "
                + "LEFT JOIN Sites S WITH (NOLOCK) on S.SITEID = L.SITEID "
    );

    /**
     * Groups by the item's LEVEL3 for the Billitem detail, because innerSelectLevel3 reads it
     * outside any aggregate.
     */
    private final StringBuilder innerGroupByLevel3 = new StringBuilder(
        ", BI.LEVEL3 "
    );

    /**
     * Groups by the table column LINETYPE; a GROUP BY cannot see the select alias of the same
     * name, so the CASE is evaluated per stored line type.
     */
    private final StringBuilder innerGroupByLineType = new StringBuilder(
        ", LINETYPE "
    );

    /**
     * The type group fragments follow their select fragments one to one: a detail that adds
     * innerSelectType2 or innerSelectType3 must also add innerGroupByType2 or innerGroupByType3,
     * or the ungrouped BIT column makes the SQL fail.
     */
    private final StringBuilder innerGroupByType3 = new StringBuilder(
            ", BIT.TYPE3 "
    );

    private final StringBuilder innerGroupByType2 = new StringBuilder(
            ", BIT.TYPE2 "
    );

    private final StringBuilder innerGroupByType1 = new StringBuilder(
            ", BIT.TYPE1 "
    );

    /**
     * Group list for the innermost first-statement select. Every unaggregated column of the inner
     * select list is repeated here. The ISNULL sums are written out in full because GROUP BY
     * cannot use their aliases. One inner row thus stands for one line and bill date, further
     * split by the type columns appended after this text.
     */
    private final StringBuilder groupByTop5A = new StringBuilder(
        "  GROUP BY "
                + "INTERNALVOICE,L.ID,GSMNO,BILLDATE,L.SITEID,L.DEPARTMENTID,L.COMPANYID,COMPANYNAME,DEPARTMENTNAME,SITENAME, "
                + "ISNULL(INNETWORKVOICE, 0) + ISNULL(CROSSNETWORKVOICE, 0) + ISNULL(FIXEDVOICE, 0), "
                + "ISNULL(INNETWORKSMS, 0) + ISNULL(CROSSNETWORKSMS, 0) + ISNULL(FIXEDSMS, 0), "
                + "DOMESTICINTERNET, DAYSABROAD,INTERNATIONALVOICE, INTERNATIONALSMS, "
                + "L.DATALIMIT, L.VOICELIMIT,"
                + "ISNULL(ROAMINGOUTGOING, 0) + ISNULL(ROAMINGINCOMING, 0), ROAMINGSMS, ROAMINGINTERNET "
    );

    /**
     * Adds L.COST and L.DISCOUNTEDCOST, which innerSelectQuery and innerSelect read unaggregated.
     * The linetype detail appends it only with a type filter, because innerSelectQueryLines and
     * innerSelectLines sum those columns instead.
     */
    private final StringBuilder groupByItem = new StringBuilder(
        " ,L.COST,L.DISCOUNTEDCOST "
    );

    /**
     * Closes the six subqueries opened from the first selectType down to
     * asTypeAndInnerSelectStart, using aliases A, B, C, E, F and G. The unit filter and GROUP BY
     * TYPE that follow therefore apply to the TOP 5 select.
     */
    private final StringBuilder groupByTop5AClose = new StringBuilder(
        " ) A " + ") B "
                + ") C "
                + ") E "
                + ") F "
                + ") G "
    );

    /**
     * One ranking row per label. The ORDER BY column that sort appends then decides which five
     * labels DISTINCT TOP 5 keeps.
     */
    private final StringBuilder groupByTop5B = new StringBuilder(
        "  GROUP BY TYPE "
    );

    /**
     * Shared by both statements. Exactly one column fragment must follow it, and sort and
     * sortTotal always append one, falling back to the bill cost column.
     */
    private final StringBuilder orderBy = new StringBuilder(
        " ORDER BY "
    );

    /**
     * Ranking columns of the first statement, used by sort. Each names a sum computed in the TOP 5
     * select and sorts descending, so the labels with the largest values are the ones stored in
     * #billReportGraph.
     */
    private final StringBuilder billCostColumnOrder = new StringBuilder(
        " BILLCOST DESC "
    );

    private final StringBuilder billCountColumnOrder = new StringBuilder(
        " BILLCOUNT DESC "
    );

    private final StringBuilder interCompanyColumnOrder = new StringBuilder(
        " INTERCOMPANY DESC "
    );

    private final StringBuilder domesticCallColumnOrder = new StringBuilder(
        " DOMESTICCALL DESC "
    );

    private final StringBuilder domesticSmsColumnOrder = new StringBuilder(
        " DOMESTICSMS DESC "
    );

    private final StringBuilder domesticInternetColumnOrder = new StringBuilder(
        " DOMESTICINTERNET DESC "
    );

    private final StringBuilder abroadCallColumnOrder = new StringBuilder(
        " ABROADCALL DESC "
    );

    private final StringBuilder abroadSmsColumnOrder = new StringBuilder(
        " ABROADSMS DESC "
    );

    private final StringBuilder roamingCallColumnOrder = new StringBuilder(
        " ROAMINGCALL DESC "
    );

    private final StringBuilder roamingSmsColumnOrder = new StringBuilder(
        " ROAMINGSMS DESC "
    );

    private final StringBuilder roamingInternetColumnOrder = new StringBuilder(
        " ROAMINGINTERNET DESC "
    );

    /**
     * Valid only when startBillItemCosts has added ITEMBILLCOST. queryBuilder forces this key for
     * bill item details with a type filter.
     */
    private final StringBuilder itemBillCostColumnOrder = new StringBuilder(
        " ITEMBILLCOST DESC "
    );

    private final StringBuilder itemDiscountedCostColumnOrder = new StringBuilder(
            " ITEMDISCOUNTEDCOST DESC "
    );

    private final StringBuilder discountedCostColumnOrder = new StringBuilder(
        " DISCOUNTEDCOST DESC "
    );

    private final StringBuilder calculatedDiffColumnOrder = new StringBuilder(
        " CALCULATEDDIFF DESC "
    );

    private final StringBuilder dataLimitColumnOrder = new StringBuilder(
            " DATALIMIT DESC "
    );

    private final StringBuilder voiceLimitColumnOrder = new StringBuilder(
            " VOICELIMIT DESC "
    );

    private final StringBuilder daysAbroadColumnOrder = new StringBuilder(
        " DAYSABROAD DESC "
    );

    /**
     * Closes the TOP 5 select as B and the SELECT TYPE wrapper as C, both opened by
     * startTop5Selector, and so ends the statement that fills #billReportGraph. The second
     * statement starts right after this text.
     */
    private final StringBuilder closeTop5Queries = new StringBuilder(
            " ) B" + ") C "
    );

    /**
     * Outermost select of the second statement. It returns every per-label, per-year row
     * (per-month when monthly) and adds grand totals partitioned by TYPE alone, so each row also
     * carries its label's sum over the whole date range. A label with BILLCOST 100 in one year and
     * 50 in the next shows GRANDTOTALBILLCOST 150 on both rows.
     */
    private final StringBuilder selectQueryBegin = new StringBuilder(
        " SELECT *, "
                + "SUM(BILLCOUNT) OVER (PARTITION BY TYPE) "
                + "       GRANDTOTALBILLCOUNT, "
                + "SUM(BILLCOST)   OVER (PARTITION BY TYPE)"
                + "      GRANDTOTALBILLCOST, "
                + "SUM(DISCOUNTEDCOST) OVER (PARTITION BY TYPE)"
                + " GRANDTOTALDISCOUNTEDCOST, "
                + "SUM(CALCULATEDDIFF) OVER (PARTITION BY TYPE)"
                + " GRANDTOTALCALCULATEDDIFF, "
                + "SUM(DATALIMIT) OVER (PARTITION BY TYPE) GRANDTOTALDATALIMIT, "
                + "SUM(VOICELIMIT) OVER (PARTITION BY TYPE) GRANDTOTALVOICELIMIT, "
                + "SUM(INTERCOMPANY) OVER (PARTITION BY TYPE)     "
                + " GRANDTOTALINTERCOMPANY, "
                + "SUM(DOMESTICCALL) OVER (PARTITION BY TYPE)      "
                + " GRANDTOTALDOMESTICCALL, "
                + "SUM(DOMESTICSMS) OVER (PARTITION BY TYPE)       "
                + " GRANDTOTALDOMESTICSMS, "
                + "SUM(DOMESTICINTERNET) OVER (PARTITION BY TYPE)  "
                + " GRANDTOTALDOMESTICINTERNET, "
                + "SUM(ABROADCALL) OVER (PARTITION BY TYPE)"
                + " GRANDTOTALABROADCALL, "
                + "SUM(ABROADSMS) OVER (PARTITION BY TYPE)  "
                + " GRANDTOTALABROADSMS, "
                + "SUM(ROAMINGCALL) OVER (PARTITION BY TYPE)       "
                + " GRANDTOTALROAMINGCALL, "
                + "SUM(ROAMINGSMS) OVER (PARTITION BY TYPE)        "
                + " GRANDTOTALROAMINGSMS, "
                + "SUM(DAYSABROAD) OVER (PARTITION BY TYPE)        "
                + " GRANDTOTALDAYSABROAD, "
                + "SUM(ROAMINGINTERNET) OVER (PARTITION BY TYPE)   "
                + " GRANDTOTALROAMINGINTERNET "
    );

    /**
     * Sums each measure per TYPE and YEAR, and per MONTH when queryBuilder appends it; the GROUP
     * BY comes from commonGroupBy2. These sums are the BILLCOST, BILLCOUNT and usage values that
     * getBreakdownBar maps, and the outer select adds grand totals on top of them.
     */
    private final StringBuilder midQueryBegin = new StringBuilder(
        " FROM(SELECT  TYPE, "
        + "SUM(BILLCOUNT)        "
        + " BILLCOUNT,"
        + " SUM(BILLCOST)         "
        + " BILLCOST,"
        + " SUM(DISCOUNTEDCOST) AS DISCOUNTEDCOST,"
            + " SUM(CALCULATEDDIFF) AS CALCULATEDDIFF,"
            + "SUM(DATALIMIT) AS DATALIMIT,"
            + "SUM(VOICELIMIT) AS VOICELIMIT,"
        + "SUM(INTERCOMPANY)                                                    "
        + " INTERCOMPANY,"
        + " SUM(DOMESTICCALL)                                                     "
        + " DOMESTICCALL,"
        + " SUM(DOMESTICSMS)                                                      "
        + " DOMESTICSMS,"
        + " SUM(DOMESTICINTERNET)                                                 "
        + " DOMESTICINTERNET,"
        + " SUM(ABROADCALL)                                               "
        + " ABROADCALL,"
        + " SUM(ABROADSMS)                                                 "
        + " ABROADSMS,"
        + " SUM(ROAMINGCALL)                                                      "
        + " ROAMINGCALL,"
        + " SUM(DAYSABROAD)                                                      "
        + " DAYSABROAD,"
        + " SUM(ROAMINGSMS)                                                       "
        + " ROAMINGSMS,"
        + " SUM(ROAMINGINTERNET)                                                  "
        + " ROAMINGINTERNET, "
        + " YEAR "
    );

    /**
     * Type-filter variant of selectQueryBegin that adds GRANDTOTALITEMBILLCOST and
     * GRANDTOTALITEMDISCOUNTEDCOST, the columns that sortTotal orders by for the item cost keys.
     */
    private final StringBuilder selectQueryBeginItem = new StringBuilder(
            " SELECT *, "
                    + "SUM(BILLCOUNT) OVER (PARTITION BY TYPE) "
                    + "       GRANDTOTALBILLCOUNT, "
                    + "SUM(BILLCOST)   OVER (PARTITION BY TYPE)"
                    + "      GRANDTOTALBILLCOST, "
                    + "SUM(DISCOUNTEDCOST) OVER (PARTITION BY TYPE)"
                    + " GRANDTOTALDISCOUNTEDCOST, "
                    + "SUM(CALCULATEDDIFF) OVER (PARTITION BY TYPE)"
                    + " GRANDTOTALCALCULATEDDIFF, "
                    + "SUM(DATALIMIT) OVER (PARTITION BY TYPE) GRANDTOTALDATALIMIT, "
                    + "SUM(VOICELIMIT) OVER (PARTITION BY TYPE) GRANDTOTALVOICELIMIT, "
                + "SUM(ITEMBILLCOST)   OVER (PARTITION BY TYPE)"
                + "      GRANDTOTALITEMBILLCOST, "
                + "SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY TYPE)"
                + " GRANDTOTALITEMDISCOUNTEDCOST, "
                    + "SUM(INTERCOMPANY) OVER (PARTITION BY TYPE)     "
                    + " GRANDTOTALINTERCOMPANY, "
                    + "SUM(DOMESTICCALL) OVER (PARTITION BY TYPE)      "
                    + " GRANDTOTALDOMESTICCALL, "
                    + "SUM(DOMESTICSMS) OVER (PARTITION BY TYPE)       "
                    + " GRANDTOTALDOMESTICSMS, "
                    + "SUM(DOMESTICINTERNET) OVER (PARTITION BY TYPE)  "
                    + " GRANDTOTALDOMESTICINTERNET, "
                    + "SUM(ABROADCALL) OVER (PARTITION BY TYPE)"
                    + " GRANDTOTALABROADCALL, "
                    + "SUM(ABROADSMS) OVER (PARTITION BY TYPE)  "
                    + " GRANDTOTALABROADSMS, "
                    + "SUM(ROAMINGCALL) OVER (PARTITION BY TYPE)       "
                    + " GRANDTOTALROAMINGCALL, "
                    + "SUM(ROAMINGSMS) OVER (PARTITION BY TYPE)        "
                    + " GRANDTOTALROAMINGSMS, "
                    + "SUM(DAYSABROAD) OVER (PARTITION BY TYPE)        "
                    + " GRANDTOTALDAYSABROAD, "
                    + "SUM(ROAMINGINTERNET) OVER (PARTITION BY TYPE)   "
                    + " GRANDTOTALROAMINGINTERNET "
    );

    /**
     * Type-filter variant of midQueryBegin that also sums ITEMBILLCOST and ITEMDISCOUNTEDCOST.
     * getBreakdownBar reads these two columns only when getHasTypeFilter() is true, which is
     * exactly when they are selected.
     */
    private final StringBuilder midQueryBeginItem = new StringBuilder(
            " FROM(SELECT  TYPE, "
                    + "SUM(BILLCOUNT)        "
                    + " BILLCOUNT,"
                    + " SUM(BILLCOST)         "
                    + " BILLCOST,"
                    + " SUM(DISCOUNTEDCOST) AS DISCOUNTEDCOST,"
                + " SUM(ITEMBILLCOST)         "
                + " ITEMBILLCOST,"
                + " SUM(ITEMDISCOUNTEDCOST) AS ITEMDISCOUNTEDCOST,"
                    + " SUM(CALCULATEDDIFF) AS CALCULATEDDIFF,"
                    + "SUM(DATALIMIT) AS DATALIMIT,"
                    + "SUM(VOICELIMIT) AS VOICELIMIT,"
                    + "SUM(INTERCOMPANY)                                                    "
                    + " INTERCOMPANY,"
                    + " SUM(DOMESTICCALL)                                                     "
                    + " DOMESTICCALL,"
                    + " SUM(DOMESTICSMS)                                                      "
                    + " DOMESTICSMS,"
                    + " SUM(DOMESTICINTERNET)                                                 "
                    + " DOMESTICINTERNET,"
                    + " SUM(ABROADCALL)                                               "
                    + " ABROADCALL,"
                    + " SUM(ABROADSMS)                                                 "
                    + " ABROADSMS,"
                    + " SUM(ROAMINGCALL)                                                      "
                    + " ROAMINGCALL,"
                    + " SUM(ROAMINGSMS)                                                       "
                    + " ROAMINGSMS,"
                    + " SUM(DAYSABROAD)                                                       "
                    + " DAYSABROAD,"
                    + " SUM(ROAMINGINTERNET)                                                  "
                    + " ROAMINGINTERNET, "
                    + " YEAR "
    );

    /**
     * Per GSMNO, ORGANIZATION and BILLDATE totals plus DISTINCTCOUNT for the second statement,
     * computed as in selectWithPartition. Unlike that fragment, it adds no item cost totals even
     * when a type filter is set.
     */
    private final StringBuilder totalSelect = new StringBuilder(
        " FROM (SELECT * , SUM(BILLCOUNT)"
            + "             "
            + "  OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE)"
            + "       TOTALBILLCOUNT, "
            + " SUM(BILLCOST)  "
            + "   "
            + "  OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE)"
            + "      TOTALBILLCOST, "
            + " SUM(DISCOUNTEDCOST) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE) AS "
            + "      "
            + " TOTALDISCOUNTEDCOST, "
        + " SUM(CALCULATEDDIFF) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE) AS "
        + "      "
        + " TOTALCALCULATEDDIFF, "

                + " SUM(DATALIMIT) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE) AS "
                + "      "
                + " TOTALDATALIMIT, "

                + " SUM(VOICELIMIT) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE) AS "
                + "      "
                + " TOTALVOICELIMIT, "

                + " SUM(INTERCOMPANY)   OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE)   "
                + " TOTALINTERCOMPANY, "
            + " SUM(DOMESTICCALL)   OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE)   "
            + " TOTALDOMESTICCALL, "
            + " SUM(DOMESTICSMS)    OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE)   "
            + " TOTALDOMESTICSMS, "
            + " SUM(DOMESTICINTERNET)  OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE)"
            + " TOTALDOMESTICINTERNET, "
            + " SUM(ABROADCALL)     OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE)   "
            + " TOTALABROADCALL, "
            + " SUM(ABROADSMS)       OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE)  "
            + " TOTALABROADSMS, "
        + " SUM(ROAMINGCALL)     OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE)  "
            + " TOTALROAMINGCALL, "
            + " SUM(ROAMINGSMS)      OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE)  "
            + " TOTALROAMINGSMS, "
            + " SUM(DAYSABROAD)      OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE)  "
            + " TOTALDAYSABROAD, "
            + " SUM(ROAMINGINTERNET)  OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE) "
            + " TOTALROAMINGINTERNET, MAX(ROWNO) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE) AS  "
            + "     DISTINCTCOUNT "
    );

    /**
     * Appended at each level between the innermost select and the outer GROUP BY only when the
     * report is monthly. The MONTH that monthDatePart computes then reaches the result and splits
     * the rows by month. Without it, MONTH stops at the innermost level and rows are per year
     * only.
     */
    private final StringBuilder month = new StringBuilder(
        ", MONTH "
    );

    /**
     * Always computed in the innermost select of the second statement; only the month fragment
     * decides whether outer levels carry it up.
     */
    private final StringBuilder monthDatePart = new StringBuilder(
        ", DATEPART(mm, BILLDATE) AS MONTH "
    );

    /**
     * Relabels every TYPE not stored in #billReportGraph as 'Other', so the second statement
     * returns at most six labels: the top five and 'Other'. With six labels ranked A to F, the
     * rows of F become 'Other' and are merged by the GROUP BY TYPE, YEAR further out. This relies
     * on the temp table filled by the first statement of the same batch. It then redoes the ROWNO
     * numbering and the CALCULATEDDIFF rule exactly as the first statement does.
     */
    private final StringBuilder selectQueryWithOther = new StringBuilder(
        " FROM (SELECT "
                + " CASE WHEN TYPE IN (select TYPE FROM #billReportGraph)"
                + " THEN TYPE ELSE 'Other' END AS TYPE, "
                + " GSMNO,ORGANIZATION,"
                + " ROW_NUMBER() OVER (PARTITION BY "
                + "GSMNO,"
                + "ORGANIZATION,"
                + "BILLDATE "
                + "ORDER BY GSMNO "
                + ",BILLCOST, "
                + "TYPE) ROWNO,"
                + "BILLDATE, "
                + "BILLCOUNT, "
                + "BILLCOST, "
                + "DISCOUNTEDCOST, "
                + "IIF(DISCOUNTEDCOST IS NULL, NULL, BILLCOST - DISCOUNTEDCOST) "
                + "                                     AS CALCULATEDDIFF,"
                + " INTERCOMPANY,DATALIMIT,VOICELIMIT, DOMESTICCALL, DOMESTICSMS, "
                + "DOMESTICINTERNET, ABROADCALL, ABROADSMS, ROAMINGCALL, ROAMINGSMS,"
                + " " + "DAYSABROAD, ROAMINGINTERNET, YEAR "
    );

    /**
     * With a type filter, passes the item cost columns through the 'Other' relabelling level.
     */
    private final StringBuilder selectQueryWithOtherItem = new StringBuilder(
            " ,ITEMBILLCOST,ITEMDISCOUNTEDCOST "
    );

    /**
     * Second-statement counterpart of selectPartition. It moves BILLDATE to the month start and
     * sums per TYPE, BILLDATE and GSMNO, reading the names innerSelect produces, such as
     * DISCOUNTEDCOST, DOMESTICCALL and ROAMINGCALL. It also carries YEAR, which the outer GROUP BY
     * TYPE, YEAR needs.
     */
    private final StringBuilder selectQueryOrgPartitioned = new StringBuilder(
        " FROM (SELECT DISTINCT  TYPE,"
                + "DATEADD(DAY, 1 - DAY(BILLDATE), BILLDATE) AS "
                + "               BILLDATE, GSMNO,ORGANIZATION, "
                + " SUM(COST) OVER (PARTITION BY TYPE, BILLDATE,GSMNO)           BILLCOST, "
                + " SUM(DISCOUNTEDCOST) OVER (PARTITION BY TYPE, BILLDATE,GSMNO) "
                + "DISCOUNTEDCOST, "
                + " SUM(DATALIMIT) OVER (PARTITION BY TYPE, BILLDATE,GSMNO) DATALIMIT, "
                + " SUM(VOICELIMIT) OVER (PARTITION BY TYPE, BILLDATE,GSMNO) VOICELIMIT, "
                + " SUM(INTERNALVOICE) OVER (PARTITION BY TYPE, BILLDATE,GSMNO)      "
                + "INTERCOMPANY, "
                + " SUM(DOMESTICCALL) OVER "
                + "(PARTITION BY TYPE, BILLDATE,GSMNO)       DOMESTICCALL, "
                + " SUM(DOMESTICSMS) OVER (PARTITION BY TYPE, BILLDATE,GSMNO)        "
                + "DOMESTICSMS, "
                + " SUM(DOMESTICINTERNET) OVER (PARTITION BY TYPE, BILLDATE,GSMNO)"
                + "   DOMESTICINTERNET, "
                + " SUM(INTERNATIONALVOICE) OVER (PARTITION BY TYPE, BILLDATE,GSMNO) "
                + "ABROADCALL, "
                + " SUM(INTERNATIONALSMS) OVER (PARTITION BY TYPE, BILLDATE,GSMNO)   "
                + "ABROADSMS, "
                + " SUM(ROAMINGCALL) OVER (PARTITION BY TYPE, BILLDATE,GSMNO)      "
                + "  " + "ROAMINGCALL, "
                + " SUM(ROAMINGSMS) OVER (PARTITION BY TYPE, BILLDATE,GSMNO)     "
                + "    ROAMINGSMS, "
                + " SUM(DAYSABROAD) OVER (PARTITION BY TYPE, BILLDATE,GSMNO)       "
                + "  DAYSABROAD, "
                + " SUM(ROAMINGINTERNET) OVER (PARTITION BY TYPE, BILLDATE,GSMNO)"
                + "    ROAMINGINTERNET, "
                + " COUNT(LINEID) OVER (PARTITION BY TYPE, BILLDATE,GSMNO)          "
                + "       BILLCOUNT,  "
                + " YEAR "
    );

    /**
     * With a type filter, sums ITEMCOST and ITEMDISCOUNTEDCOST per TYPE, BILLDATE and GSMNO for
     * the levels above.
     */
    private final StringBuilder selectQueryOrgPartitionedItem = new StringBuilder(
            " ,SUM(ITEMCOST) OVER (PARTITION BY TYPE, BILLDATE,GSMNO)           ITEMBILLCOST, "
            + " SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY TYPE, BILLDATE,GSMNO) "
            + "ITEMDISCOUNTEDCOST "
    );

    /**
     * Innermost second-statement list used with a type filter. It takes the line's own L.COST and
     * L.DISCOUNTEDCOST as COST and DISCOUNTEDCOST, sums the items into ITEMCOST and
     * ITEMDISCOUNTEDCOST, and builds ORGANIZATION with the same rule as innerSelectQuery. YEAR
     * comes from DATEPART(yy, BILLDATE).
     */
    private final StringBuilder innerSelect = new StringBuilder(
            " BILLDATE"
            + ", L.ID AS LINEID"
            + ", GSMNO"
            + ", L.COST                 COST"
            + ", L.DISCOUNTEDCOST       DISCOUNTEDCOST"
            + ", L.DATALIMIT AS DATALIMIT"
            + ", L.VOICELIMIT AS VOICELIMIT"
            + ", SUM(BI.COST)                 ITEMCOST"
            + ", SUM(BI.DISCOUNTEDCOST)       ITEMDISCOUNTEDCOST"
            + ", CASE "
            + "WHEN ((L.SITEID = 0 OR L.SITEID IS NULL) AND (L.DEPARTMENTID = 0 OR L.DEPARTMENTID IS NULL)) OR L.COMPANYID = 0 THEN C.COMPANYNAME "
            + "WHEN D.DEPARTMENTNAME LIKE '%,%' THEN CONCAT(S.SITENAME, ', ', SUBSTRING(D.DEPARTMENTNAME, CHARINDEX(',', D.DEPARTMENTNAME) + 2, LEN(D.DEPARTMENTNAME))) "
            + "ELSE CONCAT(S.SITENAME, ', ', D.DEPARTMENTNAME) END AS ORGANIZATION"
            + ", INTERNALVOICE "
            + "                                                             INTERNALVOICE"
            + ", ISNULL(INNETWORKVOICE, 0) + ISNULL(CROSSNETWORKVOICE, 0) + ISNULL(FIXEDVOICE, 0) "
            + "                                                  AS DOMESTICCALL"
            + ", ISNULL(INNETWORKSMS, 0) + ISNULL(CROSSNETWORKSMS, 0) + ISNULL(FIXEDSMS, 0) "
            + "                                                    AS DOMESTICSMS"
            + ", DOMESTICINTERNET                                                           DOMESTICINTERNET"
            + ", INTERNATIONALVOICE                                                         INTERNATIONALVOICE"
            + ", INTERNATIONALSMS                                                           INTERNATIONALSMS"
            + ", ISNULL(ROAMINGOUTGOING, 0) + ISNULL(ROAMINGINCOMING, 0)                 AS ROAMINGCALL"
            + ", ROAMINGSMS                                                                 ROAMINGSMS"
            + ", DAYSABROAD                                                                 DAYSABROAD"
            + ", ROAMINGINTERNET                                                            ROAMINGINTERNET"
            + ", DATEPART(yy, BILLDATE) AS YEAR "
    );

    /**
     * Used for bill item details without a type filter. COST and DISCOUNTEDCOST are item sums
     * here, equal to ITEMCOST and ITEMDISCOUNTEDCOST, so the bars count only the matched items.
     */
    private final StringBuilder innerSelectItemType = new StringBuilder(
            " BILLDATE"
                    + ", L.ID AS LINEID"
                    + ", GSMNO"
                    + ", SUM(BI.COST)                 COST"
                    + ", SUM(BI.DISCOUNTEDCOST)       DISCOUNTEDCOST"
                    + ", L.DATALIMIT AS DATALIMIT"
                    + ", L.VOICELIMIT AS VOICELIMIT"
                    + ", SUM(BI.COST)                 ITEMCOST"
                    + ", SUM(BI.DISCOUNTEDCOST)       ITEMDISCOUNTEDCOST"
                    + ", CASE "
                    + "WHEN ((L.SITEID = 0 OR L.SITEID IS NULL) AND (L.DEPARTMENTID = 0 OR L.DEPARTMENTID IS NULL)) OR L.COMPANYID = 0 THEN C.COMPANYNAME "
                    + "WHEN D.DEPARTMENTNAME LIKE '%,%' THEN CONCAT(S.SITENAME, ', ', SUBSTRING(D.DEPARTMENTNAME, CHARINDEX(',', D.DEPARTMENTNAME) + 2, LEN(D.DEPARTMENTNAME))) "
                    + "ELSE CONCAT(S.SITENAME, ', ', D.DEPARTMENTNAME) END AS ORGANIZATION"
                    + ", INTERNALVOICE "
                    + "                                                             INTERNALVOICE"
                    + ", ISNULL(INNETWORKVOICE, 0) + ISNULL(CROSSNETWORKVOICE, 0) + ISNULL(FIXEDVOICE, 0) "
                    + "                                                  AS DOMESTICCALL"
                    + ", ISNULL(INNETWORKSMS, 0) + ISNULL(CROSSNETWORKSMS, 0) + ISNULL(FIXEDSMS, 0) "
                    + "                                                    AS DOMESTICSMS"
                    + ", DOMESTICINTERNET                                                           DOMESTICINTERNET"
                    + ", INTERNATIONALVOICE                                                         INTERNATIONALVOICE"
                    + ", INTERNATIONALSMS                                                           INTERNATIONALSMS"
                    + ", ISNULL(ROAMINGOUTGOING, 0) + ISNULL(ROAMINGINCOMING, 0)                 AS ROAMINGCALL"
                    + ", ROAMINGSMS                                                                 ROAMINGSMS"
                    + ", DAYSABROAD                                                                 DAYSABROAD"
                    + ", ROAMINGINTERNET                                                            ROAMINGINTERNET"
                    + ", DATEPART(yy, BILLDATE) AS YEAR "
    );

    /**
     * Used for the linetype detail without a type filter. It sums the grouped lines' COST and
     * DISCOUNTEDCOST from Lines alone and has no item columns.
     */
    private final StringBuilder innerSelectLines = new StringBuilder(
            " BILLDATE"
                    + ", L.ID AS LINEID"
                    + ", GSMNO"
                    + ", SUM(COST)                 COST"
                    + ", CASE "
                    + "WHEN ((L.SITEID = 0 OR L.SITEID IS NULL) AND (L.DEPARTMENTID = 0 OR L.DEPARTMENTID IS NULL)) "
                    + "OR L.COMPANYID = 0 THEN C.COMPANYNAME "
                    + "WHEN D.DEPARTMENTNAME LIKE '%,%' THEN CONCAT(S.SITENAME, ', ', SUBSTRING(D.DEPARTMENTNAME, CHARINDEX(',', "
                    + "D.DEPARTMENTNAME) + 2, LEN(D.DEPARTMENTNAME))) "
                    + "ELSE CONCAT(S.SITENAME, ', ', D.DEPARTMENTNAME) END AS ORGANIZATION"
                    + ", SUM(DISCOUNTEDCOST)       DISCOUNTEDCOST"
                    + ", L.DATALIMIT AS DATALIMIT"
                    + ", L.VOICELIMIT AS VOICELIMIT"
                    + ", INTERNALVOICE "
                    + "                                                             INTERNALVOICE"
                    + ", ISNULL(INNETWORKVOICE, 0) + ISNULL(CROSSNETWORKVOICE, 0) + ISNULL(FIXEDVOICE, 0) "
                    + "                                                  AS DOMESTICCALL"
                    + ", ISNULL(INNETWORKSMS, 0) + ISNULL(CROSSNETWORKSMS, 0) + ISNULL(FIXEDSMS, 0) "
                    + "                                                    AS DOMESTICSMS"
                    + ", DOMESTICINTERNET                                                           DOMESTICINTERNET"
                    + ", INTERNATIONALVOICE                                                         INTERNATIONALVOICE"
                    + ", INTERNATIONALSMS                                                           INTERNATIONALSMS"
                    + ", ISNULL(ROAMINGOUTGOING, 0) + ISNULL(ROAMINGINCOMING, 0)                 AS ROAMINGCALL"
                    + ", ROAMINGSMS                                                                 ROAMINGSMS"
                    + ", DAYSABROAD                                                                 DAYSABROAD"
                    + ", ROAMINGINTERNET                                                            ROAMINGINTERNET"
                    + ", DATEPART(yy, BILLDATE) AS YEAR "
    );

    /**
     * Group list for the innermost second-statement select. It must cover every unaggregated
     * column of innerSelect, innerSelectItemType and innerSelectLines, including LINETYPE and the
     * full ISNULL expressions, since GROUP BY cannot refer to select aliases.
     */
    private final StringBuilder commonGroupBy1 = new StringBuilder(
        " GROUP BY L.ID, BILLDATE"
            + ", LINETYPE, INTERNALVOICE,GSMNO,L.SITEID,L.DEPARTMENTID,L.COMPANYID,COMPANYNAME,"
            + "DEPARTMENTNAME,SITENAME, "
            + "ISNULL(INNETWORKVOICE, 0) + ISNULL(CROSSNETWORKVOICE, 0) + "
            + "ISNULL(FIXEDVOICE, 0), ISNULL(INNETWORKSMS, 0) + ISNULL(CROSSNETWORKSMS, 0) + "
            + "ISNULL(FIXEDSMS, 0), "
            + "DOMESTICINTERNET,DAYSABROAD, INTERNATIONALVOICE, INTERNATIONALSMS,"
                + "L.DATALIMIT,"
                + "L.VOICELIMIT,"
            + " ISNULL(ROAMINGOUTGOING, 0) + ISNULL(ROAMINGINCOMING, 0), ROAMINGSMS, ROAMINGINTERNET "
    );

    /**
     * Closes six subqueries: the innermost select, the TYPE level, the month-start level, the
     * 'Other' level, the custom column level and the totalSelect level. Only the midQueryBegin
     * subquery stays open for the unit filter and GROUP BY TYPE, YEAR.
     */
    private final StringBuilder commonGroupBy1Close = new StringBuilder(
        " ) A" + ") B" + ") C "
            + ") D "
            + ") E "
            + ") F "
    );

    /**
     * Groups the relabelled rows per label and year; queryBuilder appends the month fragment right
     * after this text when the report is monthly, adding MONTH to the group.
     */
    private final StringBuilder commonGroupBy2 = new StringBuilder(
        "GROUP BY TYPE, YEAR "
    );

    /**
     * Closes the midQueryBegin subquery so the grand-total select wraps it and the ORDER BY from
     * sortTotal applies to the final rows.
     */
    private final StringBuilder closeQuery = new StringBuilder(
        " ) D "
    );

    /**
     * Ordering columns of the second statement, used by sortTotal. All rows of one label share the
     * same grand total, so they sort next to each other unless another label has an equal total.
     * No column breaks ties among a label's year or month rows.
     */
    private final StringBuilder totalBillCostColumnOrder = new StringBuilder(
        " GRANDTOTALBILLCOST DESC "
    );

    private final StringBuilder totalBillCountColumnOrder = new StringBuilder(
        " GRANDTOTALBILLCOUNT DESC "
    );

    private final StringBuilder totalItemBillCostColumnOrder = new StringBuilder(
            " GRANDTOTALITEMBILLCOST DESC "
    );

    private final StringBuilder totalDiscountedCostColumnOrder = new StringBuilder(
        " GRANDTOTALDISCOUNTEDCOST DESC "
    );

    private final StringBuilder totalItemDiscountedCostColumnOrder = new StringBuilder(
            " GRANDTOTALITEMDISCOUNTEDCOST DESC "
    );

    private final StringBuilder totalDataLimitColumnOrder = new StringBuilder(
            " GRANDTOTALDATALIMIT DESC "
    );

    private final StringBuilder totalVoiceLimitColumnOrder = new StringBuilder(
            " GRANDTOTALVOICELIMIT DESC "
    );

    private final StringBuilder totalInterCompanyColumnOrder = new StringBuilder(
        " GRANDTOTALINTERCOMPANY DESC "
    );

    private final StringBuilder totalDomesticCallColumnOrder = new StringBuilder(
        " GRANDTOTALDOMESTICCALL DESC "
    );

    private final StringBuilder totalDomesticSmsColumnOrder = new StringBuilder(
        " GRANDTOTALDOMESTICSMS DESC "
    );

    private final StringBuilder totalDomesticInternetColumnOrder = new StringBuilder(
        " GRANDTOTALDOMESTICINTERNET DESC "
    );

    private final StringBuilder totalAbroadCallColumnOrder = new StringBuilder(
        " GRANDTOTALABROADCALL DESC "
    );

    private final StringBuilder totalAbroadSmsColumnOrder = new StringBuilder(
        " GRANDTOTALABROADSMS DESC "
    );

    private final StringBuilder totalRoamingCallColumnOrder = new StringBuilder(
        " GRANDTOTALROAMINGCALL DESC "
    );

    private final StringBuilder totalRoamingSmsColumnOrder = new StringBuilder(
        " GRANDTOTALROAMINGSMS DESC "
    );

    private final StringBuilder totalCalculatedDiffColumnOrder = new StringBuilder(
        " GRANDTOTALCALCULATEDDIFF DESC "
    );

    private final StringBuilder totalDaysAbroadColumnOrder = new StringBuilder(
        " GRANDTOTALDAYSABROAD DESC "
    );

    private final StringBuilder totalRoamingInternetColumnOrder = new StringBuilder(
        " GRANDTOTALROAMINGINTERNET DESC "
    );


    /**
     * Builds the batch for the request, runs it and maps each result row to a
     * BarChartReportEntity. The user's locale supplies the discount labels; monthDiff and minDiff
     * decide whether MONTH is read; digit, which defaults to 0, sets the decimals of durations and
     * bill item type values. Rows come back in the order that sortTotal sets.
     */
    public List<BarChartReportEntity> getBreakdownBar(final BillListReportRequest request) {

        final boolean isRelativeType = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        User user = ContextManager.get().getUser();
        // Needs a user in the current context; its locale selects the messages bundle whose
        // Discount and Bulk_discount entries become SQL parameters.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // When both a custom date column and custom formulas are set, queryBuilder leaves the
        // custom columns out of the SQL, so the mapper must not read them either.
        final boolean customColumnWithCustomDate = Objects.nonNull(request.getCustomDateColumn()) && Objects.nonNull(request.getCustomFormulas());

        // Stays 0 for non-relative date types, where the monthly rule never looks at it.
        Long minDiff = 0L;
        final int monthDiff = dateTimeUtility.getMonthDiff(request);

        if (Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType())) {
            // For relative date types, the range difference from minDfiff plus one. queryBuilder
            // compares it with the same limit as the row mapper below, so both agree on whether
            // MONTH exists.
            minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        }

        Integer digit;

        if (Objects.nonNull(request.getDigitsAfterFloatPoint()))
            digit = request.getDigitsAfterFloatPoint();
        else
            digit = 0;

        // Always bound, though only innerSelectType3 in the Billitemtype_L3 detail references
        // them; other details simply leave them unused.
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("discount", bundle.getString("Discount"));
        mapParams.addValue("bulkDiscount", bundle.getString("Bulk_discount"));
        StringBuilder query = queryBuilder(request, minDiff, isRelativeType, monthDiff);
        // The lambda below needs an effectively final copy, because minDiff is reassigned above.
        final Long finalMinDiff = minDiff;

        return jdbcTemplate.query(query.toString(), mapParams, (resultSet, i) -> {

            // Custom columns are read only when the SQL selected them, and at most five: with
            // seven definitions, optional1 to optional5 are filled and the rest are ignored; with
            // two definitions, optional3 to optional5 stay null.
            int numOptionalColumns = !customColumnWithCustomDate && request.isHasCustomColumnDefinitions()
                ? Math.min(request.getCustomColumnDefinitions().size(), 5) : 0;

            BarChartReportEntity tmp = new BarChartReportEntity();

            // tmp only holds the optional value array. When no custom columns apply, the array is
            // never set, and numOptionalColumns is 0, so the builder below never reads it.
            resolveOptionalColumnValues(request, tmp, resultSet);

            Map<String, Object> dynamicValues = new LinkedHashMap<>();
            Map<String, Object> grandTotalDynamicValues = new LinkedHashMap<>();

            // For each bill item type filter alias, reads the per-row value and its grand_total_
            // counterpart. queryBuilder selects both names in the outer statement, and
            // LinkedHashMap keeps the aliases in filter order.
            BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
            if (billItemTypeFilter != null) {
                for (String alias : billItemTypeFilter.getAliases()) {
                    String grandTotalPlaceholder = "grand_total_" + alias;
                    // Aliases containing itemBillCount are read as integers and all others as
                    // doubles rounded to digit places. A NULL becomes 0 or 0.0 instead of being
                    // left out.
                    Object columnValue = getFormattedValue(resultSet, alias,
                            alias.contains("itemBillCount") ? "" : "d", digit);
                    Object grandTotalValue = getFormattedValue(resultSet, grandTotalPlaceholder,
                            alias.contains("itemBillCount") ? "" : "d", digit);
                    dynamicValues.put(alias, columnValue);
                    grandTotalDynamicValues.put(grandTotalPlaceholder, grandTotalValue);
                }
            }

            // BILLCOUNT NULL maps to the text "-1". Discounted costs of NULL or 0.0 map to null,
            // and so do call, SMS and internet values of 0. DAYSABROAD and YEAR use getInt, which
            // returns 0 for SQL NULL. Item costs are read only with a type filter, since the
            // columns exist only then. MONTH is read exactly when the negation of queryBuilder's
            // monthly rule is false. For example, dateType 9, non-relative, with monthDiff 6 gives
            // null, while monthDiff 12 reads MONTH.
            return BarChartReportEntity.builder()
                .type(resultSet.getString("TYPE"))
                .billCount(resultSet.getObject("BILLCOUNT") == null ? "-1"
                    : String.valueOf(resultSet.getInt("BILLCOUNT")))
                .billCost(resultSet.getObject("BILLCOST") == null ? null
                    : Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("BILLCOST")),
                        request.getDigitsAfterFloatPoint())))
                .calculatedDiff(resultSet.getObject("CALCULATEDDIFF") == null ? null
                    : Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("CALCULATEDDIFF")),
                        request.getDigitsAfterFloatPoint())))
                .calculatedCost(resultSet.getObject("DISCOUNTEDCOST") == null || resultSet.getObject(
                    "DISCOUNTEDCOST").equals(0.0) ? null
                    : Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("DISCOUNTEDCOST")),
                        request.getDigitsAfterFloatPoint())))
                .daysAbroad(String.valueOf(resultSet.getInt("DAYSABROAD")))
                .itemCost(request.getHasTypeFilter()
                    ? (resultSet.getObject("ITEMBILLCOST") == null ? null
                    : Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("ITEMBILLCOST")),
                    request.getDigitsAfterFloatPoint()))) : null)
                .itemDiscountedCost(request.getHasTypeFilter()
                    ? (resultSet.getObject("ITEMDISCOUNTEDCOST") == null || resultSet.getObject(
                    "ITEMDISCOUNTEDCOST").equals(0.0) ? null
                    : Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("ITEMDISCOUNTEDCOST")),
                    request.getDigitsAfterFloatPoint()))) : null)
                .dataLimit(resultSet.getObject("DATALIMIT") == null ? null
                    : ReportUtility.readableInternetSizeForMbDefault(Double.valueOf(
                        resultSet.getDouble("DATALIMIT")),
                    request.getDataUnit(),request.getDigitsAfterFloatPoint()))
                .voiceLimit(resultSet.getObject("VOICELIMIT") == null ? null
                    : DateTimeUtility.setDurationOfBillReports(Double.valueOf(
                            Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("VOICELIMIT")), digit)),
                        request.getDurationType(), digit))
                .interCompany(resultSet.getObject("INTERCOMPANY") == null ||
                    resultSet.getDouble("INTERCOMPANY") == 0 ?
                    null :
                    DateTimeUtility.setDurationOfBillReports(Double.valueOf(
                            Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("INTERCOMPANY")), digit)),
                        request.getDurationType(), digit))
                .domesticCall(resultSet.getObject("DOMESTICCALL") == null ||
                    resultSet.getDouble("DOMESTICCALL") == 0 ?
                    null :
                    DateTimeUtility.setDurationOfBillReports(Double.valueOf(
                            Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("DOMESTICCALL")), digit)),
                        request.getDurationType(), digit))
                .domesticSms(
                    resultSet.getObject("DOMESTICSMS") == null || resultSet.getInt("DOMESTICSMS") == 0 ?
                        null :
                        String.valueOf(resultSet.getInt("DOMESTICSMS")))
                .domesticInternet(resultSet.getObject("DOMESTICINTERNET") == null ||
                    resultSet.getDouble("DOMESTICINTERNET") == 0 ?
                    null :
                    ReportUtility.readableInternetSize(Double.valueOf(resultSet.getDouble("DOMESTICINTERNET")),
                        request.getDataUnit(),request.getDigitsAfterFloatPoint()))
                .roamingCall(resultSet.getObject("ROAMINGCALL") == null || resultSet.getDouble("ROAMINGCALL") == 0 ?
                    null :
                    DateTimeUtility.setDurationOfBillReports(Double.valueOf(
                        Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("ROAMINGCALL")), digit)),
                        request.getDurationType(), digit))
                .roamingSms(
                    resultSet.getObject("ROAMINGSMS") == null || resultSet.getInt("ROAMINGSMS") == 0 ?
                        null :
                        String.valueOf(resultSet.getInt("ROAMINGSMS")))
                .roamingInternet(resultSet.getObject("ROAMINGINTERNET") == null ||
                    resultSet.getDouble("ROAMINGINTERNET") == 0 ?
                    null :
                    ReportUtility.readableInternetSize(Double.valueOf(resultSet.getDouble("ROAMINGINTERNET")),
                        request.getDataUnit(),request.getDigitsAfterFloatPoint()))
                .abroadCall(resultSet.getObject("ABROADCALL") == null || resultSet.getDouble("ABROADCALL") == 0 ?
                    null :
                    DateTimeUtility.setDurationOfBillReports(Double.valueOf(
                        Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("ABROADCALL")), digit)),
                        request.getDurationType(), digit))
                .abroadSms(
                    resultSet.getObject("ABROADSMS") == null || resultSet.getInt("ABROADSMS") == 0 ?
                        null :
                        String.valueOf(resultSet.getInt("ABROADSMS")))
                .year(resultSet.getInt("YEAR"))
                .month((request.getDateType() > 7 && (!isRelativeType || finalMinDiff > 527041L)) && monthDiff != 12 ?
                    null :
                    Short.valueOf(resultSet.getShort("MONTH")))
                .optional1((numOptionalColumns >= 1) ? tmp.getOptionalValueCollector()[0] : null)
                .optional2((numOptionalColumns >= 2) ? tmp.getOptionalValueCollector()[1] : null)
                .optional3((numOptionalColumns >= 3) ? tmp.getOptionalValueCollector()[2] : null)
                .optional4((numOptionalColumns >= 4) ? tmp.getOptionalValueCollector()[3] : null)
                .optional5((numOptionalColumns >= 5) ? tmp.getOptionalValueCollector()[4] : null)
                .dynamicValues(dynamicValues)
                .grandTotalDynamicValues(grandTotalDynamicValues)
                .build();
        });
    }

    /**
     * Assembles both statements of the batch as one string. It first prepares the custom column
     * and bill item type filter pieces, then writes the top-five statement and the 'Other'
     * statement. Each statement follows the same order: outer selects, the detail-specific
     * innermost select with its WHERE and GROUP BY, the unit filter, the outer GROUP BY and the
     * ORDER BY. Parentheses opened by the outer fragments are closed by the group-by close
     * fragments, so the order of appends must not change.
     */
    private StringBuilder queryBuilder(BillListReportRequest request, Long minDiff, boolean isRelativeType, int monthDiff) {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        String tempSort;
        BillReportsFilter filter = new BillReportsFilter();
        final boolean customColumnWithCustomDate = Objects.nonNull(request.getCustomDateColumn()) && Objects.nonNull(request.getCustomFormulas());
        StringBuilder query = new StringBuilder();
        // Drops every minus sign after trimming, so "-billCount" becomes "billCount". The sort
        // direction in the request is ignored, and every ordering is descending.
        tempSort = request.getSort().strip().replace("-", "");
        // True for dateType up to 7, for relative ranges whose minDiff is at most 527041, or when
        // monthDiff is 12. For example, a non-relative dateType 9 with monthDiff 6 gives yearly
        // rows, while monthDiff 12 gives monthly ones.
        final boolean monthly = request.getDateType() <= 7 || (isRelativeType && minDiff <= 527041L) || monthDiff == 12;
        List<String> subDetails = List.of("title", "linetype", "userType");
        // True for any non-empty detail outside title, linetype and userType, so "Billitem" and
        // "Billitemtype_L2" count as bill item details, and "linetype", null or "" do not.
        boolean isbillItem = StringUtils.hasLength(request.getDetail()) && subDetails.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail));

        StringBuilder customColumnFormulasAndDetailNames = new StringBuilder();
        StringBuilder customColumnFinalNames = new StringBuilder();
        StringBuilder customTotalColumnNames = new StringBuilder();
        StringBuilder customGrandTotalColumnNames = new StringBuilder();

        // For a definition with placeholder optional1 and formula F, the four builders gain ", F
        // optional1DETAIL", ", SUM(optional1DETAIL) optional1", ", SUM(optional1DETAIL) OVER
        // (PARTITION BY GSMNO, ORGANIZATION, BILLDATE) TOTALoptional1" and ", SUM(optional1) OVER
        // (PARTITION BY TYPE) GRANDTOTALoptional1". The formula text goes into the SQL as written.
        // All definitions are added, not just the first five.
        if (request.isHasCustomColumnDefinitions()) {
            for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndDetailNames.append(", ").append(customColumnDefinition.getColumnFormula()).append(" ").append(customColumnDefinition.getColumnPlaceholderName()).append("DETAIL");
                customColumnFinalNames.append(", ").append("SUM(").append(customColumnDefinition.getColumnPlaceholderName()).append("DETAIL").append(") ").append(customColumnDefinition.getColumnPlaceholderName());
                customTotalColumnNames.append(", ").append("SUM(").append(customColumnDefinition.getColumnPlaceholderName()).append("DETAIL").append(") OVER (PARTITION BY GSMNO, ORGANIZATION, BILLDATE) ").append("TOTAL").append(customColumnDefinition.getColumnPlaceholderName());
                customGrandTotalColumnNames.append(", ").append("SUM(").append(customColumnDefinition.getColumnPlaceholderName()).append(") OVER (PARTITION BY TYPE) ").append("GRANDTOTAL").append(customColumnDefinition.getColumnPlaceholderName());
            }
        }

        StringBuilder billItemTypeFilterColumns = new StringBuilder();
        StringBuilder billItemTypeFilterInnerColumns = new StringBuilder();
        StringBuilder billItemTypeFilterSumPartitionByOrgDate = new StringBuilder();
        StringBuilder billItemTypeFilterSum = new StringBuilder();
        StringBuilder billItemTypeFilterTotal = new StringBuilder();
        StringBuilder billItemTypeFilterGrandTotal = new StringBuilder();

        // getInnerSelect, getAliases and getAggregations are read by the same index. The loop runs
        // over getInnerSelect().size(), so the other two lists need at least that many entries.
        BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
        if (billItemTypeFilter != null) {
            for (int idx = 0; idx < billItemTypeFilter.getInnerSelect().size(); idx++) {
                billItemTypeFilterColumns.append(", ").append(
                        billItemTypeFilter.getAliases().get(idx));
                billItemTypeFilterInnerColumns.append(", ").append(
                        billItemTypeFilter.getInnerSelect().get(idx));
                // Sums each filter aggregation per TYPE, BILLDATE and GSMNO under its alias,
                // matching the partition of the month-start levels it is appended to.
                billItemTypeFilterSumPartitionByOrgDate.append(", ").append(
                        billItemTypeFilter.getAggregations().get(idx)).append(
                        " OVER (PARTITION BY TYPE, BILLDATE, GSMNO) ").append(
                        billItemTypeFilter.getAliases().get(idx));
                billItemTypeFilterSum.append(", ")
                    .append(billItemTypeFilter.getAggregations().get(idx))
                    .append(billItemTypeFilter.getAliases().get(idx));
                // The total_ and grand_total_ prefixed columns let getBreakdownBar and sortTotal
                // find the per-number and per-label values of each alias.
                billItemTypeFilterTotal.append(", ")
                    .append(billItemTypeFilter.getAggregations().get(idx))
                    .append(" OVER (PARTITION BY GSMNO,ORGANIZATION, BILLDATE) ")
                    .append("total_").append(billItemTypeFilter.getAliases().get(idx));
                billItemTypeFilterGrandTotal.append(", ")
                    .append(billItemTypeFilter.getAggregations().get(idx))
                    .append(" OVER (PARTITION BY TYPE) ")
                    .append("grand_total_").append(billItemTypeFilter.getAliases().get(idx));
            }
        }
        // First statement, from the top-five select down to the TYPE level. Each fragment is
        // followed by the filter or custom columns of the same level, and every Item choice hangs
        // on the same getHasTypeFilter() result, so a level never asks for item columns the level
        // below lacks.
        query
        .append(startTop5Selector)
        .append(billItemTypeFilterSum)
        .append((!customColumnWithCustomDate && request.isHasCustomColumnDefinitions()) ? customColumnFinalNames: "")
        .append((request.getHasTypeFilter())? startBillItemCosts: "")
        .append(selectType)
        .append((request.getHasTypeFilter()) ? selectWithPartitionItem: selectWithPartition)
        .append(billItemTypeFilterTotal)
        .append((!customColumnWithCustomDate && request.isHasCustomColumnDefinitions()) ? customTotalColumnNames: "")
        .append(startOptionalColumnSelector)
        .append((!customColumnWithCustomDate && request.isHasCustomColumnDefinitions()) ? customColumnFormulasAndDetailNames: "")
        .append((request.getHasTypeFilter()) ? selectMidWithPartitionItem: selectMidWithPartition)
        .append(billItemTypeFilterColumns)
        .append((request.getHasTypeFilter()) ? selectPartitionItem: selectPartition)
        .append(billItemTypeFilterSumPartitionByOrgDate)
        .append(this.selectType);

        // getDetail() must not be null here, because a switch on a null String throws
        // NullPointerException. Only the five values below complete the statement; any other value
        // appends no inner source and none of the closing parentheses.
        switch (request.getDetail()) {
            case "Billitemtype_L1": {
                // getHasTypeFilter() picks innerSelectQuery, with line costs, or
                // innerSelectQueryItemType, with item costs. The TYPE1 column and its GROUP BY
                // entry are appended together.
                query.append(type1RowDetail)
                .append(asTypeAndInnerSelectStart)
                .append((request.getHasTypeFilter()) ? innerSelectQuery: innerSelectQueryItemType)
                .append(innerSelectType1)
                .append(billItemTypeFilterInnerColumns)
                .append(fromTablesBegin)
                .append(filter.getWhereClause(request))
                .append(groupByTop5A)
                .append(groupByItem)
                .append(innerGroupByType1)
                .append(groupByTop5AClose);
            }
            break;
            case "Billitemtype_L2": {
                // Both type lists present selects the full two-level label, whatever their sizes.
                // A single level-one type shows only level two, a single level-two type shows only
                // level one, and any other case also gets the full label.
                if (Objects.nonNull(request.getType2()) && Objects.nonNull(request.getType1())) {
                    query.append(this.type2RowDetail);
                } else if (Objects.nonNull(request.getType1()) &&  request.getType1().size() == 1) {
                    query.append(this.type2RowDetailWithFilter1);
                } else if (Objects.nonNull(request.getType2()) &&  request.getType2().size() == 1) {
                    query.append(this.type2RowDetailWithFilter2);
                } else {
                    query.append(this.type2RowDetail);
                }
                query.append(asTypeAndInnerSelectStart)
                    .append((request.getHasTypeFilter()) ? innerSelectQuery: innerSelectQueryItemType)
                    .append(innerSelectType1)
                    .append(innerSelectType2)
                    .append(billItemTypeFilterInnerColumns)
                    .append(fromTablesBegin)
                    .append(filter.getWhereClause(request))
                    .append(groupByTop5A)
                    .append(groupByItem)
                    .append(innerGroupByType1)
                    .append(innerGroupByType2)
                    .append(groupByTop5AClose);
            }
            break;
            case "Billitemtype_L3": {
                // All three lists present selects the full label. Otherwise the fixed levels are
                // dropped from the label; for example, one level-one type and one level-three type
                // leave only TYPE2 through type3RowDetailWithFilter13. Level one is tested first,
                // then level two, then level three alone.
                if (Objects.nonNull(request.getType2()) && Objects.nonNull(request.getType1()) && Objects.nonNull(request.getType3())) {
                    query.append(this.type3RowDetail);
                } else if (Objects.nonNull(request.getType1()) &&  request.getType1().size() == 1) {
                    if (Objects.nonNull(request.getType3()) &&  request.getType3().size() == 1) {
                        query.append(this.type3RowDetailWithFilter13);
                    } else if (Objects.nonNull(request.getType2()) &&  request.getType2().size() == 1) {
                        query.append(this.type3RowDetailWithFilter12);
                    } else {
                        query.append(this.type3RowDetailWithFilter1);
                    }
                } else if (Objects.nonNull(request.getType2()) &&  request.getType2().size() == 1) {
                    if (Objects.nonNull(request.getType3()) &&  request.getType3().size() == 1) {
                        query.append(this.type3RowDetailWithFilter23);
                    } else {
                        query.append(this.type3RowDetailWithFilter2);
                    }
                } else if (Objects.nonNull(request.getType3()) &&  request.getType3().size() == 1) {
                    query.append(this.type3RowDetailWithFilter3);
                } else {
                    query.append(this.type3RowDetail);
                }
                query.append(asTypeAndInnerSelectStart)
                    .append((request.getHasTypeFilter()) ? innerSelectQuery: innerSelectQueryItemType)
                    .append(innerSelectType1)
                    .append(innerSelectType2)
                    .append(innerSelectType3)
                    .append(billItemTypeFilterInnerColumns)
                    .append(fromTablesBegin)
                    .append(filter.getWhereClause(request))
                    .append(groupByTop5A)
                    .append(groupByItem)
                    .append(innerGroupByType1)
                    .append(innerGroupByType2)
                    .append(innerGroupByType3)
                    .append(groupByTop5AClose);
            }
            break;
            case "Billitem": {
                // Labels the bars by LEVEL3 and groups by both TYPE1 and LEVEL3, so items with the
                // same LEVEL3 but different level-one codes stay separate rows before the TYPE
                // level merges them by label.
                query.append(level3RowDetail)
                    .append(asTypeAndInnerSelectStart)
                    .append((request.getHasTypeFilter()) ? innerSelectQuery: innerSelectQueryItemType)
                    .append(innerSelectType1)
                    .append(innerSelectLevel3)
                    .append(billItemTypeFilterInnerColumns)
                    .append(fromTablesBegin)
                    .append(filter.getWhereClause(request))
                    .append(groupByTop5A)
                    .append(groupByItem)
                    .append(innerGroupByType1)
                    .append(innerGroupByLevel3)
                    .append(groupByTop5AClose);
            }
            break;
            case "linetype": {
                // Without a type filter, this reads Lines alone through innerSelectQueryLines,
                // fromTablesBeginWithout and the lines WHERE clause. With one, it uses the
                // BillItems source and its item columns. The five bundle labels are written into
                // the SQL between the innerSelectLineType fragments.
                query.append(lineTypeRowDetail)
                    .append(asTypeAndInnerSelectStart)
                    .append((request.getHasTypeFilter()) ? innerSelectQuery: innerSelectQueryLines)
                    .append(innerSelectLineType1)
                    .append(bundle.getString("Voice"))
                    .append(innerSelectLineType2)
                    .append(bundle.getString("Data_Line"))
                    .append(innerSelectLineType3)
                    .append(bundle.getString("M2M"))
                    .append(innerSelectLineType4)
                    .append(bundle.getString("Pos_Line"))
                    .append(innerSelectLineType5)
                    .append(bundle.getString("FCT_Line"))
                    .append(closeInnerSelectLineType)
                    .append(billItemTypeFilterInnerColumns)
                    .append((request.getHasTypeFilter()) ? this.fromTablesBegin: this.fromTablesBeginWithout)
                    .append(filter.getLinesWhereClause(request))
                    .append(groupByTop5A)
                    .append((request.getHasTypeFilter()) ? groupByItem: "")
                    .append(innerGroupByLineType)
                    .append(groupByTop5AClose);
            }
            break;
            default:
                break;
        }
        // The unit min/max clause is appended after the innermost subqueries close, so it filters
        // the aggregated label rows of the TOP 5 level before GROUP BY TYPE.
        query.append(BillReportsUtility.unitMinMaxValueFilterWhereClause(request, true, true))
        .append(groupByTop5B)
        .append(orderBy);

        // Bill item details ignore the requested sort. Without a type filter the empty key falls
        // to the default branch, which ends in BILLCOST DESC unless an optional placeholder or
        // filter alias matches it. With a type filter, ITEMBILLCOST DESC is used. Other details
        // rank by the requested column.
        if (isbillItem && !request.getHasTypeFilter())
            this.sort(request, query, "");
        else if(isbillItem)
            this.sort(request, query, "itemCost");
        else
            this.sort(request, query, tempSort);

        query.append(this.closeTop5Queries);
        // Second statement: the grand-total select, the per-label sums, the per-number totals, the
        // custom column level, the 'Other' relabelling and the month-start level, each with its
        // matching filter and custom pieces. Both monthly and type-filter choices must match
        // across these levels for every referenced column to exist below.
        query.append(request.getHasTypeFilter() ? this.selectQueryBeginItem : this.selectQueryBegin)
                    .append(billItemTypeFilterGrandTotal)
            .append((!customColumnWithCustomDate && request.isHasCustomColumnDefinitions()) ?
                customGrandTotalColumnNames :
                "")
                    .append(request.getHasTypeFilter() ? this.midQueryBeginItem : this.midQueryBegin)
                    .append(billItemTypeFilterSum)
            .append((!customColumnWithCustomDate && request.isHasCustomColumnDefinitions()) ?
                customColumnFinalNames :
                "")
            .append(monthly ? this.month : "")
            .append(totalSelect)
                    .append(billItemTypeFilterTotal)
            .append((!customColumnWithCustomDate && request.isHasCustomColumnDefinitions()) ?
                customTotalColumnNames :
                "")
            .append(startOptionalColumnSelector)
            .append((!customColumnWithCustomDate && request.isHasCustomColumnDefinitions()) ?
                customColumnFormulasAndDetailNames :
                "")
            .append(selectQueryWithOther)
                .append(request.getHasTypeFilter() ? selectQueryWithOtherItem : "")
            .append(monthly ? this.month : "")
                    .append(billItemTypeFilterColumns)
            .append(selectQueryOrgPartitioned)
                .append(request.getHasTypeFilter() ? selectQueryOrgPartitionedItem : "")
            .append(monthly ? this.month : "")
            .append(billItemTypeFilterSumPartitionByOrgDate)
            .append(selectType);

        // Same five details as the first switch, with three differences: innerSelect replaces
        // innerSelectQuery, monthDatePart adds MONTH, and commonGroupBy1 with its close replaces
        // the top-five group fragments. The type label and grouping choices are identical, so the
        // labels match those stored in #billReportGraph.
        switch (request.getDetail()) {
            case "Billitemtype_L1": {
                query.append(type1RowDetail)
                    .append(asTypeAndInnerSelectStart)
                    .append((request.getHasTypeFilter()) ? innerSelect: innerSelectItemType)
                    .append(monthDatePart)
                    .append(innerSelectType1)
                    .append(billItemTypeFilterInnerColumns)
                    .append(fromTablesBegin)
                    .append(filter.getWhereClause(request))
                    .append(commonGroupBy1)
                    .append(groupByItem)
                    .append(innerGroupByType1)
                    .append(commonGroupBy1Close);
            }
            break;
            case "Billitemtype_L2": {
                if (Objects.nonNull(request.getType2()) && Objects.nonNull(request.getType1())) {
                    query.append(this.type2RowDetail);
                } else if (Objects.nonNull(request.getType1()) &&  request.getType1().size() == 1) {
                    query.append(this.type2RowDetailWithFilter1);
                } else if (Objects.nonNull(request.getType2()) &&  request.getType2().size() == 1) {
                    query.append(this.type2RowDetailWithFilter2);
                } else {
                    query.append(this.type2RowDetail);
                }
                query.append(asTypeAndInnerSelectStart)
                    .append((request.getHasTypeFilter()) ? innerSelect: innerSelectItemType)
                    .append(monthDatePart)
                    .append(innerSelectType1)
                    .append(innerSelectType2)
                    .append(billItemTypeFilterInnerColumns)
                    .append(fromTablesBegin)
                    .append(filter.getWhereClause(request))
                    .append(commonGroupBy1)
                    .append(groupByItem)
                    .append(innerGroupByType1)
                    .append(innerGroupByType2)
                    .append(commonGroupBy1Close);
            }
            break;
            case "Billitemtype_L3": {
                if (Objects.nonNull(request.getType2()) && Objects.nonNull(request.getType1()) && Objects.nonNull(request.getType3())) {
                    query.append(this.type3RowDetail);
                } else if (Objects.nonNull(request.getType1()) &&  request.getType1().size() == 1) {
                    if (Objects.nonNull(request.getType3()) &&  request.getType3().size() == 1) {
                        query.append(this.type3RowDetailWithFilter13);
                    } else if (Objects.nonNull(request.getType2()) &&  request.getType2().size() == 1) {
                        query.append(this.type3RowDetailWithFilter12);
                    } else {
                        query.append(this.type3RowDetailWithFilter1);
                    }
                } else if (Objects.nonNull(request.getType2()) &&  request.getType2().size() == 1) {
                    if (Objects.nonNull(request.getType3()) &&  request.getType3().size() == 1) {
                        query.append(this.type3RowDetailWithFilter23);
                    } else {
                        query.append(this.type3RowDetailWithFilter2);
                    }
                } else if (Objects.nonNull(request.getType3()) &&  request.getType3().size() == 1) {
                    query.append(this.type3RowDetailWithFilter3);
                } else {
                    query.append(this.type3RowDetail);
                }
                query.append(asTypeAndInnerSelectStart)
                    .append((request.getHasTypeFilter()) ? innerSelect: innerSelectItemType)
                    .append(monthDatePart)
                    .append(innerSelectType1)
                    .append(innerSelectType2)
                    .append(innerSelectType3)
                    .append(billItemTypeFilterInnerColumns)
                    .append(fromTablesBegin)
                    .append(filter.getWhereClause(request))
                    .append(commonGroupBy1)
                    .append(groupByItem)
                    .append(innerGroupByType1)
                    .append(innerGroupByType2)
                    .append(innerGroupByType3)
                    .append(commonGroupBy1Close);
            }
            break;
            case "Billitem": {
                query.append(this.level3RowDetail)
                    .append(asTypeAndInnerSelectStart)
                    .append((request.getHasTypeFilter()) ? innerSelect: innerSelectItemType)
                    .append(monthDatePart)
                    .append(innerSelectType1)
                    .append(innerSelectLevel3)
                    .append(billItemTypeFilterInnerColumns)
                    .append(fromTablesBegin)
                    .append(filter.getWhereClause(request))
                    .append(commonGroupBy1)
                    .append(groupByItem)
                    .append(innerGroupByType1)
                    .append(innerGroupByLevel3)
                    .append(commonGroupBy1Close);
            }
            break;
            case "linetype": {
                query.append(lineTypeRowDetail)
                    .append(asTypeAndInnerSelectStart)
                    .append((request.getHasTypeFilter()) ? innerSelect: innerSelectLines)
                    .append(monthDatePart)
                    .append(innerSelectLineType1)
                    .append(bundle.getString("Voice"))
                    .append(innerSelectLineType2)
                    .append(bundle.getString("Data_Line"))
                    .append(innerSelectLineType3)
                    .append(bundle.getString("M2M"))
                    .append(innerSelectLineType4)
                    .append(bundle.getString("Pos_Line"))
                    .append(innerSelectLineType5)
                    .append(bundle.getString("FCT_Line"))
                    .append(closeInnerSelectLineType)
                    .append(billItemTypeFilterInnerColumns)
                    .append((request.getHasTypeFilter()) ? this.fromTablesBegin: this.fromTablesBeginWithout)
                    .append(filter.getLinesWhereClause(request))
                    .append(commonGroupBy1)
                    .append((request.getHasTypeFilter()) ? groupByItem: "")
                    .append(innerGroupByLineType)
                    .append(commonGroupBy1Close);
            }
            break;
            default:
                break;
        }
        // Ends the second statement: the unit filter on the per-label level, grouping by TYPE and
        // YEAR plus MONTH when monthly, the closing D, and the ORDER BY filled by sortTotal with
        // the same key rules as the first statement.
        query.append(BillReportsUtility.unitMinMaxValueFilterWhereClause(request, true, true))
                    .append(commonGroupBy2)
                    .append(monthly ? this.month : "")
                    .append(closeQuery)
                    .append(orderBy);

        if (isbillItem && !request.getHasTypeFilter())
            this.sortTotal(request, query, "");
        else if(isbillItem)
            this.sortTotal(request, query, "itemCost");
        else
            this.sortTotal(request, query, tempSort);

        // Logs the full SQL at debug level, custom formula text included.
        getLogger().debug("QUERY:: " + query);
        return query;
    }

    /**
     * Reads the first min(size, 5) custom columns of the current row into an array stored on
     * report. It does nothing when custom columns were left out of the SQL. Each value is
     * formatted according to the definition's base data type, and NULL or zero becomes null.
     */
    private void resolveOptionalColumnValues(BillListReportRequest request, BarChartReportEntity report, ResultSet resultSet) throws SQLException {
        final boolean customColumnWithCustomDate = Objects.nonNull(request.getCustomDateColumn()) && Objects.nonNull(request.getCustomFormulas());
        if (!customColumnWithCustomDate && request.isHasCustomColumnDefinitions()) {
            String columnPlaceholderName;
            Integer digit = Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0;
            int numOptionalColumns = Math.min(request.getCustomColumnDefinitions().size(), 5);
            Object[] optionalValues = new Object[numOptionalColumns];
            for(int j = 0; j < numOptionalColumns; ++j) {
                columnPlaceholderName = request.getCustomColumnDefinitions().get(j).getColumnPlaceholderName();

                // Writes "" back into the request's definition when the data type is null, since a
                // switch on a null String throws NullPointerException. Because this runs for every
                // row, the first row's change stays on the request for all later rows.
                if (Objects.isNull(request.getCustomColumnDefinitions().get(j).getBaseColumnDataType())) request.getCustomColumnDefinitions().get(j).setBaseColumnDataType("");

                // "double" rounds to the requested decimals, "duration" formats with digit and the
                // request's duration type, "byte" converts to a readable size in the request's
                // data unit, and any other type is read as an integer and returned as text. For
                // example, a "byte" column holding 0 yields null rather than a zero size.
                switch (request.getCustomColumnDefinitions().get(j).getBaseColumnDataType()) {
                    case "double":
                        optionalValues[j] = resultSet.getObject(columnPlaceholderName) != null && resultSet.getDouble(columnPlaceholderName) != 0.0 ? Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble(columnPlaceholderName)), request.getDigitsAfterFloatPoint())) : null;
                        break;
                    case "duration":
                        optionalValues[j] = resultSet.getObject(columnPlaceholderName) != null && resultSet.getDouble(columnPlaceholderName) != 0.0 ? DateTimeUtility.setDurationOfReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble(columnPlaceholderName)), digit)), request.getDurationType(), digit) : null;
                        break;
                    case "byte":
                        optionalValues[j] = resultSet.getObject(columnPlaceholderName) != null && resultSet.getDouble(columnPlaceholderName) != 0.0 ? ReportUtility.readableInternetSize(Double.valueOf(resultSet.getDouble(columnPlaceholderName)), request.getDataUnit(), request.getDigitsAfterFloatPoint()) : null;
                        break;
                    default:
                        optionalValues[j] = resultSet.getObject(columnPlaceholderName) != null && resultSet.getInt(columnPlaceholderName) != 0 ? String.valueOf(resultSet.getInt(columnPlaceholderName)) : null;
                }
            }
            report.setOptionalValueCollector(optionalValues);
        }
    }

    /**
     * Appends the first statement's ORDER BY column for tempSort. Known keys map to their sum
     * column, for example "calculatedCost" to DISCOUNTEDCOST DESC. Every result sorts descending.
     */
    private void sort(BillListReportRequest request, StringBuilder result, String tempSort) {
        switch(tempSort) {
            case "billCount":
                result.append(this.billCountColumnOrder);
                break;
            case "domesticCall":
                result.append(this.domesticCallColumnOrder);
                break;
            case "domesticSms":
                result.append(this.domesticSmsColumnOrder);
                break;
            case "domesticInternet":
                result.append(this.domesticInternetColumnOrder);
                break;
            case "interCompany":
                result.append(this.interCompanyColumnOrder);
                break;
            case "roamingCall":
                result.append(this.roamingCallColumnOrder);
                break;
            case "roamingSms":
                result.append(this.roamingSmsColumnOrder);
                break;
            case "roamingInternet":
                result.append(this.roamingInternetColumnOrder);
                break;
            case "abroadCall":
                result.append(this.abroadCallColumnOrder);
                break;
            case "abroadSms":
                result.append(this.abroadSmsColumnOrder);
                break;
            case "calculatedCost":
                result.append(this.discountedCostColumnOrder);
                break;
            case "itemCost":
                result.append(this.itemBillCostColumnOrder);
                break;
            case "itemDiscountedCost":
                result.append(this.itemDiscountedCostColumnOrder);
                break;
            case "calculatedDiff":
                result.append(this.calculatedDiffColumnOrder);
                break;
            case "daysAbroad":
                result.append(this.daysAbroadColumnOrder);
                break;
            case "dataLimit":
                result.append(this.dataLimitColumnOrder);
                break;
            case "voiceLimit":
                result.append(this.voiceLimitColumnOrder);
                break;
            // Unknown keys try, in order: an optionalN key that some definition uses as
            // placeholder, then a bill item type filter alias equal to the key, then BILLCOST
            // DESC. The optional columns only exist when custom columns were selected, which
            // depends on the custom date check in queryBuilder.
            default:
                if (request.isHasCustomColumnDefinitions()){
                    if ("optional1".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional1"))) {
                        result.append("optional1").append(" DESC ");
                    } else if ("optional2".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional2"))) {
                        result.append("optional2").append(" DESC ");
                    } else if ("optional3".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional3"))) {
                        result.append("optional3").append(" DESC ");
                    } else if ("optional4".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional4"))) {
                        result.append("optional4").append(" DESC ");
                    } else if ("optional5".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional5"))) {
                        result.append("optional5").append(" DESC ");
                    } else if (request.getBillItemTypeFilter() != null) {
                        BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
                        boolean isSet = false;
                        for (String alias : billItemTypeFilter.getAliases()) {
                            if (alias.equals(tempSort)) {
                                result.append(alias).append(" DESC");
                                isSet = true;
                                break;
                            }
                        }
                        // Falls back to BILLCOST DESC when no alias matches, so an ORDER BY is
                        // always followed by a column.
                        result.append(isSet? "" : this.billCostColumnOrder);
                    } else {
                        result.append(this.billCostColumnOrder);
                    }
                } else {
                    // Same alias lookup and BILLCOST fallback when the request has no custom
                    // columns.
                    if (request.getBillItemTypeFilter() != null) {
                        BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
                        boolean isSet = false;
                        for (String alias : billItemTypeFilter.getAliases()) {
                            if (alias.equals(tempSort)) {
                                result.append(alias).append(" DESC");
                                isSet = true;
                                break;
                            }
                        }
                        result.append(isSet? "" : this.billCostColumnOrder);
                    } else {
                        result.append(this.billCostColumnOrder);
                    }
                }
        }
    }

    /**
     * Counterpart of sort for the final statement. The same keys map to the GRANDTOTAL columns, so
     * the final rows follow each label's total over the whole range. For example, "billCount"
     * becomes GRANDTOTALBILLCOUNT DESC.
     */
    private void sortTotal(BillListReportRequest request, StringBuilder result, String tempSort) {
        switch(tempSort) {
            case "billCount":
                result.append(this.totalBillCountColumnOrder);
                break;
            case "domesticCall":
                result.append(this.totalDomesticCallColumnOrder);
                break;
            case "domesticSms":
                result.append(this.totalDomesticSmsColumnOrder);
                break;
            case "domesticInternet":
                result.append(this.totalDomesticInternetColumnOrder);
                break;
            case "interCompany":
                result.append(this.totalInterCompanyColumnOrder);
                break;
            case "roamingCall":
                result.append(this.totalRoamingCallColumnOrder);
                break;
            case "roamingSms":
                result.append(this.totalRoamingSmsColumnOrder);
                break;
            case "roamingInternet":
                result.append(this.totalRoamingInternetColumnOrder);
                break;
            case "abroadCall":
                result.append(this.totalAbroadCallColumnOrder);
                break;
            case "abroadSms":
                result.append(this.totalAbroadSmsColumnOrder);
                break;
            case "itemCost":
                result.append(this.totalItemBillCostColumnOrder);
                break;
            case "itemDiscountedCost":
                result.append(this.totalItemDiscountedCostColumnOrder);
                break;
            case "calculatedCost":
                result.append(this.totalDiscountedCostColumnOrder);
                break;
            case "calculatedDiff":
                result.append(this.totalCalculatedDiffColumnOrder);
                break;
            case "daysAbroad":
                result.append(this.totalDaysAbroadColumnOrder);
                break;
            case "dataLimit":
                result.append(this.totalDataLimitColumnOrder);
                break;
            case "voiceLimit":
                result.append(this.totalVoiceLimitColumnOrder);
                break;
            // Unknown keys resolve like sort's default branch, but with grand-total names:
            // GRANDTOTALoptionalN for a used placeholder, grand_total_<alias> for a filter alias,
            // and GRANDTOTALBILLCOST DESC otherwise.
            default:
                if (request.isHasCustomColumnDefinitions()){
                    if ("optional1".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional1"))) {
                        result.append("GRANDTOTAL").append("optional1").append(" DESC ");
                    } else if ("optional2".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional2"))) {
                        result.append("GRANDTOTAL").append("optional2").append(" DESC ");
                    } else if ("optional3".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional3"))) {
                        result.append("GRANDTOTAL").append("optional3").append(" DESC ");
                    } else if ("optional4".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional4"))) {
                        result.append("GRANDTOTAL").append("optional4").append(" DESC ");
                    } else if ("optional5".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional5"))) {
                        result.append("GRANDTOTAL").append("optional5").append(" DESC ");
                    }
                    else if (request.getBillItemTypeFilter() != null) {
                        BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
                        boolean isSet = false;
                        for (String alias : billItemTypeFilter.getAliases()) {
                            if (alias.equals(tempSort)) {
                                // grand_total_<alias> is the column queryBuilder adds through
                                // billItemTypeFilterGrandTotal in the outer select.
                                result.append("grand_total_").append(alias).append(" DESC");
                                isSet = true;
                                break;
                            }
                        }
                        result.append(isSet? "" : this.totalBillCostColumnOrder);
                    } else {
                        result.append(this.totalBillCostColumnOrder);
                    }
                } else {
                    if (request.getBillItemTypeFilter() != null) {
                        BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
                        boolean isSet = false;
                        for (String alias : billItemTypeFilter.getAliases()) {
                            if (alias.equals(tempSort)) {
                                result.append("grand_total_").append(alias).append(" DESC");
                                isSet = true;
                                break;
                            }
                        }
                        result.append(isSet? "" : this.totalBillCostColumnOrder);
                    } else {
                        result.append(this.totalBillCostColumnOrder);
                    }
                }
        }
    }

    /**
     * Reads one column of the current row. dataType "d" yields a Double rounded to decimalPlaces,
     * and any other value yields an Integer. A NULL column never yields null: it gives 0.0 for "d"
     * and 0 otherwise. For example, a NULL grand_total_ column read with "d" returns 0.0.
     */
    private Object getFormattedValue(ResultSet resultSet,
                                     String columnName,
                                     String dataType, int decimalPlaces)
            throws SQLException {
        Object value =  resultSet.getObject(columnName);
        if (value == null) {
            if (dataType.equals("d")) {
                return 0.0;
            }
            return 0;
        }
        if (dataType.equals("d")) {
            return Double.valueOf(
                    Formatter.formatFloatingPoint(
                            String.valueOf(resultSet.getDouble(columnName)),
                            decimalPlaces));
        }
        return resultSet.getInt(columnName);
    }

    /**
     * Spring calls this constructor with the shared DateTimeUtility and
     * NamedParameterJdbcTemplate; no other code assigns the two fields.
     */
    public BillPersonDetailBreakdownBarReportRepository(final DateTimeUtility dateTimeUtility,
        final NamedParameterJdbcTemplate jdbcTemplate) {
        this.dateTimeUtility = dateTimeUtility;
        this.jdbcTemplate = jdbcTemplate;
    }
}
