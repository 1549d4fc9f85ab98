/*
 * Builds and runs the SQL Server queries behind the department-level bill report. One query gives
 * a paged list with one row per department, or per department and bill date. The other gives a
 * detail grid that splits each department into rows by bill item type, item, line type, title,
 * user type or date. Both public methods build the query text by appending the fixed fragments
 * held in the fields, plus pieces driven by the request for custom columns, bill item type filters
 * and detail value filters. They run it through NamedParameterJdbcTemplate and map each row to a
 * BillDetailReport with formatted row, department total and grand total values. Each call builds
 * its own local StringBuilder and only reads the fragment fields.
 */
package com.evberex.communicationsuite.repositories.reports.grid.bill.detail.department;

import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.detail.department.IBillDepartmentReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;
import com.evberex.communicationsuite.enums.DetailFilterFunctions;
import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.BillItemTypeFilter;
import com.evberex.communicationsuite.models.entities.reports.MultipleActionableData;
import com.evberex.communicationsuite.models.entities.reports.grid.bill.BillDetailReport;
import com.evberex.communicationsuite.models.filters.reports.BillReportsFilter;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.DetailValueFilters;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.BillReportsUtility;
import com.evberex.communicationsuite.utilities.reports.CustomColumnBuilder;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.util.StringUtils;

// SQL text fragments, held in string builders, that are used to assemble the department bill report queries.
// Reusable SQL text fragments (window functions, row-type expressions and date expressions)
// held in string builders.
/**
 * Reusable SQL text fragments used to build the department bill detail report queries.
 *
 * Holds SQL text fragments for the department bill detail grid report. The fields are
 * StringBuilder instances on a singleton Spring repository bean, shared by every call. Appending
 * to one in place changes it for all later queries, so copy the text before extending it.
 *
 * Holds the SQL fragment builders used for department-level bill detail reports:
 * window-function select clauses for min, max, average, lead and delta values,
 * plus the shared select and from pieces.
 *
 * Reads the department-level bill detail report and maps each row into a BillDetailReport with
 * detail, total and grand total values.
 *
 * Builds SQL fragments for detail-value filters on the department bill report. Every method writes
 * into the StringBuilders it is given and returns nothing, so callers own the builders and the
 * order in which fragments are added.
 *
 * Builds the ORDER BY tail of the bill department report queries by appending to a StringBuilder
 * the caller owns. Apart from fixed column names, the only text written is an "optional1" to
 * "optional5" literal or an alias from the request's bill item type filter, each used only when it
 * equals the sort key.
 *
 * Builds the ORDER BY part of the bill department detail report and turns result set columns into
 * display values. Every ordering starts with DENSERANK, so the chosen column only orders rows
 * inside each rank group.
 */
@Repository
public class BillDepartmentReportRepository implements IBillDepartmentReportRepository, LoggerSupport {

    //region Private Fields

    private NamedParameterJdbcTemplate jdbcTemplate;

    /**
     * Column list for the dated list report, written without SELECT because queryBuilder puts
     * SELECT DISTINCT and a bill date expression in front of it. The inner SELECT computes
     * per-line values. The outer window sums add them up per department, company and raw BILLDATE
     * and repeat the result on every line row, so two lines with DOMESTICCALL 10 and 5 in one
     * department on one date both carry 15. A department with no name, or named 'Tanımsız', is
     * shown under its company name with a fixed suffix. The inner column list is left open so that
     * cost columns and the FROM clause can follow.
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
     * Same as query, but it also sums ITEMBILLCOST and ITEMDISCOUNTEDCOST, so itemsBillCost, which
     * produces those inner columns, must follow it. queryBuilder picks it when the request has a
     * type filter. TYPE1NULLCHECK is 1 when at least one BillItemTypes row has a NULL TYPE1 and
     * NULL otherwise. The subquery does not depend on the current line, so every row gets the same
     * value.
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
     * Undated counterpart of query. The window sums are partitioned by department and company
     * only, so all bill dates in the filtered range collapse into one department row, and the
     * inner SELECT carries no BILLDATE. It names D.DEPARTMENTNAME because the line count join used
     * on the undated path also exposes a DEPARTMENTNAME column, which would make an unqualified
     * name ambiguous.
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
     * Undated item variant: queryBill plus the two item cost sums per department and company. It
     * pairs with itemsBillCost for the inner columns, and with outerSelectItem and
     * outerCountSelectItem further out, which read ITEMBILLCOST and ITEMDISCOUNTEDCOST by name.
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
     * Opens the FROM clause of the dated inner query. The derived table counts, for each line row,
     * how many Lines rows share its department, company and raw bill date, and exposes that count
     * as BILLCOUNT; closeInnerQuery joins it back by line ID. The derived table is left open so
     * that the lines where clause from BillReportsFilter can limit which rows are counted.
     * Example: three lines of one department billed on the same date each get BILLCOUNT 3.
     */
    private final StringBuilder fromTables = new StringBuilder(" FROM Lines L WITH (NOLOCK) " +
            " LEFT JOIN (SELECT L.ID, COUNT(*) OVER (PARTITION BY DEPARTMENTID,L.COMPANYID,BILLDATE) AS BILLCOUNT FROM Lines L WITH (NOLOCK) ");
    /**
     * Undated counterpart. BILLCOUNT counts Lines rows per department and company over the whole
     * filtered range, so a department with two lines billed on four dates gets 8 on every row.
     */
    private final StringBuilder fromTablesWithoutDate = new StringBuilder(" FROM Lines L WITH (NOLOCK) " +
            " LEFT JOIN (SELECT L.ID, COUNT(*) OVER (PARTITION BY DEPARTMENTID,L.COMPANYID) AS BILLCOUNT FROM Lines L WITH (NOLOCK)  ");

    /**
     * Joins each line's bill items and their item types. A line with several items then yields
     * several rows, which is why item costs are summed and the grouping includes L.ID. The list
     * query adds it only with a type filter. The item type detail queries always add it, because
     * their TYPE columns come from BIT.
     */
    private final StringBuilder joinBillItems = new StringBuilder(" LEFT JOIN BillItems BI ON BI.LINEID = L.ID " +
            "   LEFT JOIN BillItemTypes BIT ON BIT.ID = BI.ITEMTYPEID ");

    /**
     * Inner columns used with a type filter. Item costs are summed over the line's joined bill
     * items, and the line's own cost and discounted cost appear as BILLCOST and DISCOUNTEDCOST.
     * L.COST is not aggregated, so the GROUP BY must list it; linesBillCostGroupBy or
     * innerGroupByLinesDate does that.
     */
    private final StringBuilder itemsBillCost = new StringBuilder(", SUM(BI.COST) ITEMBILLCOST, " +
            " SUM(BI.DISCOUNTEDCOST) ITEMDISCOUNTEDCOST ,  L.COST BILLCOST, L.DISCOUNTEDCOST DISCOUNTEDCOST  ");
    /**
     * Makes BILLCOST and DISCOUNTEDCOST the sums of the joined bill items' costs instead of the
     * line's totals. The item type details use it when there is no type filter, so a line's cost
     * is split over the item types it contains. Example: a line with items costing 30 and 20 in
     * two different TYPE1 groups adds 30 to one row and 20 to the other.
     */
    private final StringBuilder itemsBillCostitem = new StringBuilder(", SUM(BI.COST)  BILLCOST, " +
            " SUM(BI.DISCOUNTEDCOST)  DISCOUNTEDCOST  ");
    /**
     * The line type, title, user type and date breakdowns use this when there is no type filter.
     * BILLCOST and DISCOUNTEDCOST come straight from the line, since no bill items are joined in
     * that case.
     */
    private final StringBuilder itemsBillCostLines = new StringBuilder(", L.COST  BILLCOST, " +
            " L.DISCOUNTEDCOST  DISCOUNTEDCOST  ");
    /**
     * Like itemsBillCost, except that BILLCOST and DISCOUNTEDCOST come from the linesValue join,
     * which holds per-department sums of line costs between the request's start and end dates. It
     * is chosen only with a type filter and no bill date, together with remainingInnerSelectLines
     * and innerGroupByLines.
     */
    private final StringBuilder itemsValueBillCost = new StringBuilder(", SUM(BI.COST) ITEMBILLCOST, " +
            " SUM(BI.DISCOUNTEDCOST) ITEMDISCOUNTEDCOST ,  linesValue.COST BILLCOST, linesValue.DISCOUNTEDCOST DISCOUNTEDCOST  ");
    /**
     * Without a type filter, the list report takes the bill cost and discounted cost straight from
     * each line.
     */
    private final StringBuilder linesBillCost = new StringBuilder(", L.COST BILLCOST, L.DISCOUNTEDCOST DISCOUNTEDCOST ");
    /**
     * Closes the BILLCOUNT derived table as T1 and joins it to each line by ID. It then joins
     * department and company, so that the department name CASE and COMPANYNAME can be resolved.
     */
    private final StringBuilder closeInnerQuery = new StringBuilder(" ) T1 ON L.ID = T1.ID " +
            "LEFT JOIN Department D on D.DEPARTMENTID = L.DEPARTMENTID " +
            "LEFT JOIN Company C on C.COMPANYID = L.COMPANYID ");

    /**
     * Closes the derived table opened by fromSelectList. The alias C lets the unit min/max where
     * clause follow it directly.
     */
    private final StringBuilder closeCountQuery = new StringBuilder( " ) C ");

    /**
     * Left-joins line counts per department name for the undated list. The innermost query lists
     * distinct line number, department name and user rows. Grouping by department name and line
     * number leaves one row per pair, and the window counts then run over those groups. Example:
     * department A with numbers X and Y and department B with Y give LINECOUNT 2 for A, 1 for B
     * and GRANDTOTALLINECOUNT 3. The subquery is left open so that filter joins and a where clause
     * can be added.
     */
    private final StringBuilder joinLineCountHideDate = new StringBuilder(" LEFT JOIN (SELECT DISTINCT DEPARTMENTNAME, COUNT(GSMNO) OVER (PARTITION BY DEPARTMENTNAME) " +
            "LINECOUNT, COUNT(GSMNO) OVER () GRANDTOTALLINECOUNT FROM (SELECT DISTINCT GSMNO, CASE WHEN DEPARTMENTNAME IS NULL OR DEPARTMENTNAME = 'Tanımsız' THEN CONCAT(COMPANYNAME, ', ???') ELSE DEPARTMENTNAME " +
            "END AS DEPARTMENTNAME, USERID FROM Lines L WITH (NOLOCK) LEFT JOIN Department D WITH (NOLOCK) on D.DEPARTMENTID = L.DEPARTMENTID LEFT JOIN Company C WITH (NOLOCK) on C.COMPANYID = L.COMPANYID ");
    /**
     * Closes the line count subquery and matches it on the same displayed department name
     * expression. Unnamed departments of one company therefore join to their combined count.
     */
    private final StringBuilder closeLineCountJoin = new StringBuilder(" ) LTEMP GROUP BY DEPARTMENTNAME, GSMNO) LC ON LC.DEPARTMENTNAME = CASE " +
            " WHEN D.DEPARTMENTNAME IS NULL OR D.DEPARTMENTNAME = 'Tanımsız' THEN CONCAT(COMPANYNAME, ', ???') ELSE D.DEPARTMENTNAME END ");
    /**
     * For the dated list, supplies NULL LINECOUNT and GRANDTOTALLINECOUNT on every row, so the
     * shared column lists and GROUP BY still resolve. getBillList shows these NULLs as empty
     * strings.
     */
    private final StringBuilder joinLineCountShowDate = new StringBuilder(" LEFT JOIN (SELECT NULL AS LINECOUNT, NULL AS GRANDTOTALLINECOUNT) LC ON 1=1 ");

    /**
     * Opens the middle derived table. Its columns are department-level window totals repeated on
     * every line row, so DISTINCT keeps one copy of each such row.
     */
    private final StringBuilder selectDistinct = new StringBuilder(" FROM ( SELECT DISTINCT ");
    /**
     * Moves a bill date to the first day of its month: a DAY(BILLDATE) of 17 adds 1 - 17 = -16
     * days. The window sums that follow still partition by the raw BILLDATE, because a select-list
     * alias is not visible to the other expressions of the same SELECT.
     */
    private final StringBuilder monthDate = new StringBuilder(" DATEADD(DAY, 1-DAY(BILLDATE), BILLDATE) AS BILLDATE, ");
    /**
     * Keeps the bill date as stored. The list query picks it when request.getFullDate() equals 1.
     * The detail query uses it for its per-type layer whenever dates are shown, because the layer
     * below has already applied the month or full choice.
     */
    private final StringBuilder fullDate = new StringBuilder(" BILLDATE, ");



    /**
     * Outermost SELECT of the list report. Window functions run before OFFSET/FETCH, so RCOUNT and
     * every GRANDTOTAL column cover all rows that pass the unit where clause, not just the current
     * page. Example: 37 departments paged 10 at a time give RCOUNT 37 on each of the 10 rows.
     * Alias and custom grand totals are appended after the last column.
     */
    private final StringBuilder outerCountSelect = new StringBuilder(" SELECT " +
            "*, " +
            "COUNT(*) OVER () RCOUNT, " +
            "SUM(BILLCOUNT) OVER ()         GRANDTOTALBILLCOUNT, " +
            "SUM(BILLCOST) OVER ()          GRANDTOTALBILLCOST, " +
            "SUM(DISCOUNTEDCOST) OVER ()    GRANDTOTALDISCOUNTEDCOST, " +
            "SUM(CALCULATEDDIFF) OVER ()    GRANDTOTALCALCULATEDDIFF, " +

            "SUM(DOMESTICCALL) OVER ()          GRANDTOTALDOMESTICCALL, " +
            "SUM(DOMESTICSMS) OVER ()    GRANDTOTALDOMESTICSMS, " +
            "SUM(DOMESTICINTERNET) OVER ()    GRANDTOTALDOMESTICINTERNET, " +

            "SUM(ROAMINGCALL) OVER ()          GRANDTOTALROAMINGCALL, " +
            "SUM(ROAMINGSMS) OVER ()    GRANDTOTALROAMINGSMS, " +
            "SUM(ROAMINGINTERNET) OVER ()    GRANDTOTALROAMINGINTERNET, " +
            "SUM(DAYSABROAD) OVER ()  GRANDTOTALDAYSABROAD, " +

            "SUM(ABROADCALL) OVER ()          GRANDTOTALABROADCALL, " +
            "SUM(ABROADSMS) OVER ()    GRANDTOTALABROADSMS, " +

            "SUM(INTERCOMPANY) OVER ()    GRANDTOTALINTERCOMPANY ");

    /**
     * Type filter variant of outerCountSelect that also totals the item costs. It must be paired
     * with outerSelectItem, which brings ITEMBILLCOST and ITEMDISCOUNTEDCOST up to this level.
     */
    private final StringBuilder outerCountSelectItem = new StringBuilder(" SELECT " +
            "*, " +
            "COUNT(*) OVER () RCOUNT, " +
            "SUM(BILLCOUNT) OVER ()         GRANDTOTALBILLCOUNT, " +
            "SUM(BILLCOST) OVER ()          GRANDTOTALBILLCOST, " +
            "SUM(DISCOUNTEDCOST) OVER ()    GRANDTOTALDISCOUNTEDCOST, " +

            "SUM(ITEMBILLCOST) OVER ()          GRANDTOTALITEMBILLCOST, " +
            "SUM(ITEMDISCOUNTEDCOST) OVER ()    GRANDTOTALITEMDISCOUNTEDCOST, " +

            "SUM(CALCULATEDDIFF) OVER ()    GRANDTOTALCALCULATEDDIFF, " +

            "SUM(DOMESTICCALL) OVER ()          GRANDTOTALDOMESTICCALL, " +
            "SUM(DOMESTICSMS) OVER ()    GRANDTOTALDOMESTICSMS, " +
            "SUM(DOMESTICINTERNET) OVER ()    GRANDTOTALDOMESTICINTERNET, " +

            "SUM(ROAMINGCALL) OVER ()          GRANDTOTALROAMINGCALL, " +
            "SUM(ROAMINGSMS) OVER ()    GRANDTOTALROAMINGSMS, " +
            "SUM(ROAMINGINTERNET) OVER ()    GRANDTOTALROAMINGINTERNET, " +
            "SUM(DAYSABROAD) OVER ()  GRANDTOTALDAYSABROAD, " +

            "SUM(ABROADCALL) OVER ()          GRANDTOTALABROADCALL, " +
            "SUM(ABROADSMS) OVER ()    GRANDTOTALABROADSMS, " +

            "SUM(INTERCOMPANY) OVER ()    GRANDTOTALINTERCOMPANY ");

    /**
     * Opens the derived table that the count select reads. outerSelect or outerSelectBill supplies
     * its column list, and closeCountQuery closes it.
     */
    private final StringBuilder fromSelectList = new StringBuilder(" FROM (" +
            "SELECT ");

    /**
     * Column list of the dated list's derived table. Every name here, BILLDATE included, must come
     * out of the inner DISTINCT table, and getBillList reads the same names. Item columns, bill
     * item type aliases and custom column formulas are appended after it, so a custom formula can
     * use any column of the inner table.
     */
    private final StringBuilder outerSelect = new StringBuilder(" BILLDATE, " +
            "DEPARTMENTNAME," +
            "DEPARTMENTCODE, " +
            "DEPARTMENTID, " +
            "INTERCOMPANY, " +

            "DOMESTICCALL, " +
            "DOMESTICSMS, " +
            "DOMESTICINTERNET, " +

            "ABROADCALL, " +
            "ABROADSMS, " +

            "ROAMINGCALL, " +
            "ROAMINGSMS, " +
            "ROAMINGINTERNET, " +
            "DAYSABROAD, " +
            "TYPE1NULLCHECK, " +
            "LINECOUNT, " +

            "GRANDTOTALLINECOUNT, " +
            "BILLCOUNT, " +

            "BILLCOST, " +
            "DISCOUNTEDCOST" +
            "            AS DISCOUNTEDCOST, " +
            "CALCULATEDDIFF ");

    /**
     * Undated column list. It has no BILLDATE, which is why getBillList reads BILLDATE only when
     * isBillDate is true.
     */
    private final StringBuilder outerSelectBill = new StringBuilder("DEPARTMENTNAME," +
            "DEPARTMENTCODE, " +
            "DEPARTMENTID, " +
            "INTERCOMPANY, " +
            "DOMESTICCALL, " +
            "DOMESTICSMS, " +
            "DOMESTICINTERNET, " +
            "ABROADCALL, " +
            "ABROADSMS, " +

            "ROAMINGCALL, " +
            "ROAMINGSMS, " +
            "ROAMINGINTERNET, " +
            "DAYSABROAD, " +
            "TYPE1NULLCHECK, " +
            "LINECOUNT, " +

            "GRANDTOTALLINECOUNT, " +
            "BILLCOUNT, " +

            "BILLCOST, " +
            "DISCOUNTEDCOST" +
            "            AS DISCOUNTEDCOST, " +
            "CALCULATEDDIFF ");

    /**
     * Appended after outerSelect or outerSelectBill only when there is a type filter. It starts
     * with a comma because it extends a list that ends without one.
     */
    private final StringBuilder outerSelectItem = new StringBuilder(",ITEMBILLCOST, " +
            "ITEMDISCOUNTEDCOST" +
            "            AS ITEMDISCOUNTEDCOST ");

    /**
     * Grouping for the dated inner query. It starts with L.ID, so each line stays a separate row
     * and the bill item sums are per line. The usage expressions repeat the select list exactly,
     * because a grouped SELECT may only show expressions that are grouped or aggregated.
     * LINECOUNT, GRANDTOTALLINECOUNT and BILLCOUNT come from joined derived tables and must be
     * listed too. linesBillCostGroupBy is appended after it.
     */
    private final StringBuilder groupBy = new StringBuilder(" GROUP BY BILLDATE, " +
            "L.ID, " +
            "L.COMPANYID, " +
            "COMPANYNAME, " +

            "L.DEPARTMENTID, " +
            "DEPARTMENTNAME," +
            "DEPARTMENTCODE, " +

            "INTERNALVOICE, " +
            "ISNULL(INNETWORKVOICE, 0) + ISNULL(CROSSNETWORKVOICE, 0) + ISNULL(FIXEDVOICE, 0), " +
            "ISNULL(INNETWORKSMS, 0) + ISNULL(CROSSNETWORKSMS, 0) + ISNULL(FIXEDSMS, 0), " +

            "DOMESTICINTERNET, " +

            "INTERNATIONALVOICE, " +
            "INTERNATIONALSMS, " +
            "ISNULL(ROAMINGOUTGOING, 0) + ISNULL(ROAMINGINCOMING, 0), " +
            "ROAMINGSMS, " +
            "ROAMINGINTERNET, " +
            "DAYSABROAD, " +

            "LINECOUNT,  " +
            "GRANDTOTALLINECOUNT, " +
            "BILLCOUNT");

    /**
     * Undated grouping. It has no BILLDATE and names D.DEPARTMENTNAME to match queryBill's inner
     * select, where an unqualified DEPARTMENTNAME would also match the line count join's column.
     */
    private final StringBuilder groupByBill = new StringBuilder(" GROUP BY L.ID," +
            " L.COMPANYID, " +
            "COMPANYNAME, " +
            "L.DEPARTMENTID, " +
            "D.DEPARTMENTNAME," +
            "DEPARTMENTCODE, " +
            "INTERNALVOICE, " +
            "ISNULL(INNETWORKVOICE, 0) + ISNULL(CROSSNETWORKVOICE, 0) + ISNULL(FIXEDVOICE, 0), " +
            "ISNULL(INNETWORKSMS, 0) + ISNULL(CROSSNETWORKSMS, 0) + ISNULL(FIXEDSMS, 0), " +
            "DOMESTICINTERNET, " +
            "INTERNATIONALVOICE, " +
            "INTERNATIONALSMS, " +
            "ISNULL(ROAMINGOUTGOING, 0) + ISNULL(ROAMINGINCOMING, 0), " +
            "ROAMINGSMS, " +
            "ROAMINGINTERNET, " +
            "DAYSABROAD, " +
            "LINECOUNT, GRANDTOTALLINECOUNT, " +
            "BILLCOUNT ");

    /**
     * Closes the inner per-line query as A and the SELECT DISTINCT table as B.
     */
    private final StringBuilder closeSelect = new StringBuilder("  ) A ) B ");

    /**
     * Adds the line's cost columns to either GROUP BY, because itemsBillCost and linesBillCost
     * select them without aggregation.
     */
    private final StringBuilder linesBillCostGroupBy = new StringBuilder(", " +
            "L.COST, " +
            "L.DISCOUNTEDCOST ");

    private final StringBuilder declareLimit = new StringBuilder(" DECLARE @limit int = ");

    private final StringBuilder outerOuterSelectDetail = new StringBuilder(" SELECT * FROM (SELECT *, MAX(DENSERANK) over () RCOUNT, " +
            "CAST(ROUND(SUM(CAST(TOTALBILLCOUNT AS DECIMAL(19, 2)) / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER (), 0) AS BIGINT) AS GRANDTOTALBILLCOUNT,  " +
            "SUM(BILLCOST) OVER ()      GRANDTOTALBILLCOST,  " +
            "SUM(DISCOUNTEDCOST) OVER ()   GRANDTOTALDISCOUNTEDCOST,  " +
            "SUM(CALCULATEDDIFF) OVER ()    GRANDTOTALCALCULATEDDIFF, " +

            "SUM(INTERCOMPANY) OVER () GRANDTOTALINTERCOMPANY, " +
            "SUM(DOMESTICCALL) OVER () GRANDTOTALDOMESTICCALL, " +
            "SUM(DOMESTICSMS) OVER () GRANDTOTALDOMESTICSMS, " +
            "SUM(DOMESTICINTERNET) OVER () GRANDTOTALDOMESTICINTERNET, " +

            "SUM(ABROADCALL) OVER () GRANDTOTALABROADCALL, " +
            "SUM(ABROADSMS) OVER () GRANDTOTALABROADSMS, " +
            "SUM(ROAMINGCALL) OVER () GRANDTOTALROAMINGCALL, " +
            "SUM(ROAMINGSMS) OVER () GRANDTOTALROAMINGSMS, " +
            "SUM(ROAMINGINTERNET) OVER () GRANDTOTALROAMINGINTERNET, " +
            "SUM(DAYSABROAD) OVER ()  GRANDTOTALDAYSABROAD ");

    /**
     * Date detail with a type filter. It adds item cost grand totals, summed over every detail
     * row, to the columns of outerOuterSelectDetail.
     */
    private final StringBuilder outerOuterSelectDetailItem = new StringBuilder(" SELECT * FROM (SELECT *, MAX(DENSERANK) over () RCOUNT, " +
            "CAST(ROUND(SUM(CAST(TOTALBILLCOUNT AS DECIMAL(19, 2)) / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER (), 0) AS BIGINT) AS GRANDTOTALBILLCOUNT,  " +
            "SUM(BILLCOST) OVER ()      GRANDTOTALBILLCOST,  " +
            "SUM(DISCOUNTEDCOST) OVER ()   GRANDTOTALDISCOUNTEDCOST,  " +
            "SUM(CALCULATEDDIFF) OVER ()    GRANDTOTALCALCULATEDDIFF, " +

            "SUM(INTERCOMPANY) OVER () GRANDTOTALINTERCOMPANY,  " +

            "SUM(ITEMBILLCOST) OVER ()      GRANDTOTALITEMBILLCOST,  " +
            "SUM(ITEMDISCOUNTEDCOST) OVER ()   GRANDTOTALITEMDISCOUNTEDCOST, " +

            "SUM(DOMESTICCALL) OVER () GRANDTOTALDOMESTICCALL, " +
            "SUM(DOMESTICSMS) OVER () GRANDTOTALDOMESTICSMS, " +
            "SUM(DOMESTICINTERNET) OVER () GRANDTOTALDOMESTICINTERNET, " +

            "SUM(ABROADCALL) OVER () GRANDTOTALABROADCALL, " +
            "SUM(ABROADSMS) OVER () GRANDTOTALABROADSMS, " +
            "SUM(ROAMINGCALL) OVER () GRANDTOTALROAMINGCALL, " +
            "SUM(ROAMINGSMS) OVER () GRANDTOTALROAMINGSMS, " +
            "SUM(ROAMINGINTERNET) OVER () GRANDTOTALROAMINGINTERNET, " +
            "SUM(DAYSABROAD) OVER ()  GRANDTOTALDAYSABROAD ");

    /**
     * Outermost SELECT for every detail other than date, without a type filter. Each usage grand
     * total divides the department total, which repeats on every shown row, by that row count and
     * then sums, so each department counts once. Example: TOTALDOMESTICCALL 90 on 3 shown rows
     * adds 30 three times. The SMS totals are rounded to whole numbers after the division. Bill
     * cost and discounted cost stay plain sums of the row values.
     */
    private final StringBuilder outerOuterSelectDetailWithoutDateDetail = new StringBuilder(" SELECT * FROM (SELECT *, MAX(DENSERANK) over () RCOUNT, " +
            "CAST(ROUND(SUM(CAST(TOTALBILLCOUNT AS DECIMAL(19, 2)) / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER (), 0) AS BIGINT) AS GRANDTOTALBILLCOUNT, " +
            "SUM(BILLCOST) OVER ()      GRANDTOTALBILLCOST, " +
            "SUM(DISCOUNTEDCOST) OVER ()   GRANDTOTALDISCOUNTEDCOST, " +
            "SUM(CALCULATEDDIFF) OVER ()    GRANDTOTALCALCULATEDDIFF, " +

            "SUM(TOTALINTERCOMPANY / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER () GRANDTOTALINTERCOMPANY, " +
            "SUM(TOTALDOMESTICCALL / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER () GRANDTOTALDOMESTICCALL, " +
            "ROUND(SUM(TOTALDOMESTICSMS / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER (),0) GRANDTOTALDOMESTICSMS, " +
            "SUM(TOTALDOMESTICINTERNET / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER () GRANDTOTALDOMESTICINTERNET, " +

            "SUM(TOTALABROADCALL / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER () GRANDTOTALABROADCALL, " +
            "ROUND(SUM(TOTALABROADSMS / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER (),0) GRANDTOTALABROADSMS, " +
            "SUM(TOTALROAMINGCALL / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER () GRANDTOTALROAMINGCALL, " +
            "ROUND(SUM(TOTALROAMINGSMS / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER (),0) GRANDTOTALROAMINGSMS, " +
            "SUM(TOTALROAMINGINTERNET / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER () GRANDTOTALROAMINGINTERNET, " +
            "SUM(TOTALDAYSABROAD / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER () GRANDTOTALDAYSABROAD ");

    /**
     * Bill cost and discounted cost are averaged down the same way as the bill count and then
     * rounded to two decimals, so 10.40 stays 10.40. Item costs are summed as they are.
     */
    private final StringBuilder outerOuterSelectDetailWithoutDateDetailItem = new StringBuilder(" SELECT * FROM (SELECT *, MAX(DENSERANK) over () RCOUNT, " +
            "CAST(ROUND(SUM(CAST(TOTALBILLCOUNT AS DECIMAL(19, 2)) / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER (), 0) AS BIGINT) AS GRANDTOTALBILLCOUNT, " +
            "CAST(ROUND(SUM(CAST(TOTALBILLCOST AS DECIMAL(19, 2)) / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER (), 2) AS DECIMAL(19, 2)) AS GRANDTOTALBILLCOST, " +
            "CAST(ROUND(SUM(CAST(TOTALDISCOUNTEDCOST AS DECIMAL(19, 2)) / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER (), 2) AS DECIMAL(19, 2)) AS GRANDTOTALDISCOUNTEDCOST, " +

            "SUM(ITEMBILLCOST) OVER ()      GRANDTOTALITEMBILLCOST, " +
            "SUM(ITEMDISCOUNTEDCOST) OVER ()   GRANDTOTALITEMDISCOUNTEDCOST, " +

            "SUM(CALCULATEDDIFF) OVER ()    GRANDTOTALCALCULATEDDIFF, " +

            "SUM(TOTALINTERCOMPANY / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER () GRANDTOTALINTERCOMPANY, " +
            "SUM(TOTALDOMESTICCALL / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER () GRANDTOTALDOMESTICCALL, " +
            "ROUND(SUM(TOTALDOMESTICSMS / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER (),0) GRANDTOTALDOMESTICSMS, " +
            "SUM(TOTALDOMESTICINTERNET / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER () GRANDTOTALDOMESTICINTERNET, " +

            "SUM(TOTALABROADCALL / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER () GRANDTOTALABROADCALL, " +
            "ROUND(SUM(TOTALABROADSMS / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER (),0) GRANDTOTALABROADSMS, " +
            "SUM(TOTALROAMINGCALL / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER () GRANDTOTALROAMINGCALL, " +
            "ROUND(SUM(TOTALROAMINGSMS / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER (),0) GRANDTOTALROAMINGSMS, " +
            "SUM(TOTALROAMINGINTERNET / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER () GRANDTOTALROAMINGINTERNET, " +
            "SUM(TOTALDAYSABROAD / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER () GRANDTOTALDAYSABROAD ");

    /**
     * When bill dates are shown, the merged overflow row of a department gets a NULL BILLDATE,
     * which getBillDetail shows as '-' when it displays dates. The same CASE expression is
     * repeated in outerGroupByShowDate so the grouping matches.
     */
    private final StringBuilder selectBillDateLimit = new StringBuilder(" CASE WHEN RROWNO = @limit THEN NULL ELSE BILLDATE END AS BILLDATE, ");
    /**
     * This is a column list without the SELECT keyword; the caller puts SELECT before it and one
     * of the FROM fragments below after it. A Spring repository bean is a singleton by default, so
     * appending to this StringBuilder in place would change it for every later query; copy it
     * before adding to it. The SUM columns make the query an aggregate, so every plain column here
     * must appear in the GROUP BY. The AVG ... OVER () columns run after grouping and average
     * across all result rows, so a department that yields several rows counts its TOTAL values once per
     * row. RROWNO and DISTINCTCOUNT must come from the inner fragment.
     */
    private final StringBuilder outerSelectDetailWithoutDate = new StringBuilder(" DEPARTMENTNAME,DEPARTMENTCODE,  DEPARTMENTID, " +
            "COMPANYID, " +
            "CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE TYPE END AS " +
            "                      TYPE, " +
            "TYPE1NULLCHECK, " +
            "TOTALBILLCOUNT, " +
            "CASE WHEN RROWNO = @limit THEN NULL ELSE " +
            " BILLCOUNT  END AS BILLCOUNT, " +
            "  CASE WHEN RROWNO = @limit THEN NULL ELSE LINECOUNT END AS LINECOUNT, " +
            "TOTALLINECOUNT, " +
            "GRANDTOTALLINECOUNT, " +
            "SUM(BILLCOST) BILLCOST, " +
            "SUM(DISCOUNTEDCOST) DISCOUNTEDCOST, " +
            "SUM(CALCULATEDDIFF) CALCULATEDDIFF, " +
            "SUM(INTERCOMPANY) INTERCOMPANY, " +
            "SUM(DOMESTICCALL) DOMESTICCALL, " +
            "SUM(DOMESTICSMS) DOMESTICSMS, " +
            "SUM(DOMESTICINTERNET) DOMESTICINTERNET, " +
            "SUM(ABROADCALL) ABROADCALL, " +
            "SUM(ABROADSMS) ABROADSMS, " +
            "SUM(ROAMINGCALL) ROAMINGCALL, " +
            "SUM(ROAMINGSMS) ROAMINGSMS, " +
            "SUM(ROAMINGINTERNET) ROAMINGINTERNET, " +
            "SUM(DAYSABROAD) DAYSABROAD, " +
            "TOTALDISCOUNTEDCOST, " +
            "TOTALCALCULATEDDIFF, " +
            "TOTALINTERCOMPANY, " +
            "TOTALDOMESTICCALL, " +
            "TOTALDOMESTICSMS, " +
            "TOTALDOMESTICINTERNET, " +
            "TOTALABROADCALL, " +
            "TOTALABROADSMS, " +
            "TOTALROAMINGCALL, " +
            "TOTALROAMINGSMS, " +
            "TOTALROAMINGINTERNET, " +
            "TOTALDAYSABROAD, " +
            "TOTALBILLCOST, " +
            "AVG(TOTALBILLCOUNT) OVER () AVGTOTALBILLCOUNT, " +
            "AVG(TOTALBILLCOST) OVER () AVGTOTALBILLCOST, " +
            "AVG(TOTALDISCOUNTEDCOST) OVER () AVGTOTALDISCOUNTEDCOST, " +
            "AVG(TOTALCALCULATEDDIFF) OVER () AVGTOTALCALCULATEDDIFF, " +
            "AVG(TOTALINTERCOMPANY) OVER () AVGTOTALINTERCOMPANY, " +
            "AVG(TOTALDOMESTICCALL) OVER () AVGTOTALDOMESTICCALL, " +
            "AVG(TOTALDOMESTICSMS) OVER () AVGTOTALDOMESTICSMS, " +
            "AVG(TOTALDOMESTICINTERNET) OVER () AVGTOTALDOMESTICINTERNET, " +
            "AVG(TOTALABROADCALL) OVER () AVGTOTALABROADCALL, " +
            "AVG(TOTALABROADSMS) OVER () AVGTOTALABROADSMS, " +
            "AVG(TOTALROAMINGCALL) OVER () AVGTOTALROAMINGCALL, " +
            "AVG(TOTALROAMINGSMS) OVER () AVGTOTALROAMINGSMS, " +
            "AVG(TOTALROAMINGINTERNET) OVER () AVGTOTALROAMINGINTERNET, " +
            "AVG(TOTALDAYSABROAD) OVER () AVGTOTALDAYSABROAD, " +
            "DISTINCTCOUNT ");

    /**
     * Item variant of outerSelectDetailWithoutDate. It also sums ITEMBILLCOST and
     * ITEMDISCOUNTEDCOST per row and carries their department totals and averages. The layers
     * below must therefore provide TOTALITEMBILLCOST and TOTALITEMDISCOUNTEDCOST, and
     * outerGroupByItem must add both to the GROUP BY.
     */
    private final StringBuilder outerSelectDetailWithoutDateItem = new StringBuilder(" DEPARTMENTNAME,DEPARTMENTCODE,  DEPARTMENTID, " +
            "COMPANYID, " +
            "CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE TYPE END AS " +
            "                      TYPE, " +
            "TYPE1NULLCHECK, " +
            "TOTALBILLCOUNT, " +
            "CASE WHEN RROWNO = @limit THEN NULL ELSE " +
            " BILLCOUNT  END AS BILLCOUNT, " +
            "  CASE WHEN RROWNO = @limit THEN NULL ELSE LINECOUNT END AS LINECOUNT, " +
            "TOTALLINECOUNT, " +
            "GRANDTOTALLINECOUNT, " +
            "SUM(BILLCOST) BILLCOST, " +
            "SUM(DISCOUNTEDCOST) DISCOUNTEDCOST, " +
            "SUM(CALCULATEDDIFF) CALCULATEDDIFF, " +
            "SUM(INTERCOMPANY) INTERCOMPANY, " +
            "SUM(ITEMBILLCOST) ITEMBILLCOST, " +
            "SUM(ITEMDISCOUNTEDCOST) ITEMDISCOUNTEDCOST, " +
            "SUM(DOMESTICCALL) DOMESTICCALL, " +
            "SUM(DOMESTICSMS) DOMESTICSMS, " +
            "SUM(DOMESTICINTERNET) DOMESTICINTERNET, " +
            "SUM(ABROADCALL) ABROADCALL, " +
            "SUM(ABROADSMS) ABROADSMS, " +
            "SUM(ROAMINGCALL) ROAMINGCALL, " +
            "SUM(ROAMINGSMS) ROAMINGSMS, " +
            "SUM(ROAMINGINTERNET) ROAMINGINTERNET, " +
            "SUM(DAYSABROAD) DAYSABROAD, " +
            "TOTALDISCOUNTEDCOST, " +
            "TOTALCALCULATEDDIFF, " +
            "TOTALINTERCOMPANY, " +
            "TOTALDOMESTICCALL, " +
            "TOTALITEMDISCOUNTEDCOST, " +
            "TOTALITEMBILLCOST, " +
            "TOTALDOMESTICSMS, " +
            "TOTALDOMESTICINTERNET, " +
            "TOTALABROADCALL, " +
            "TOTALABROADSMS, " +
            "TOTALROAMINGCALL, " +
            "TOTALROAMINGSMS, " +
            "TOTALROAMINGINTERNET, " +
            "TOTALDAYSABROAD, " +
            "TOTALBILLCOST, " +
            "AVG(TOTALBILLCOUNT) OVER () AVGTOTALBILLCOUNT, " +
            "AVG(TOTALBILLCOST) OVER () AVGTOTALBILLCOST, " +
            "AVG(TOTALDISCOUNTEDCOST) OVER () AVGTOTALDISCOUNTEDCOST, " +
            "AVG(TOTALCALCULATEDDIFF) OVER () AVGTOTALCALCULATEDDIFF, " +
            "AVG(TOTALINTERCOMPANY) OVER () AVGTOTALINTERCOMPANY, " +
            "AVG(TOTALDOMESTICCALL) OVER () AVGTOTALDOMESTICCALL, " +
            "AVG(TOTALITEMBILLCOST) OVER () AVGTOTALITEMBILLCOST, " +
            "AVG(TOTALITEMDISCOUNTEDCOST) OVER () AVGTOTALITEMDISCOUNTEDCOST, " +
            "AVG(TOTALDOMESTICSMS) OVER () AVGTOTALDOMESTICSMS, " +
            "AVG(TOTALDOMESTICINTERNET) OVER () AVGTOTALDOMESTICINTERNET, " +
            "AVG(TOTALABROADCALL) OVER () AVGTOTALABROADCALL, " +
            "AVG(TOTALABROADSMS) OVER () AVGTOTALABROADSMS, " +
            "AVG(TOTALROAMINGCALL) OVER () AVGTOTALROAMINGCALL, " +
            "AVG(TOTALROAMINGSMS) OVER () AVGTOTALROAMINGSMS, " +
            "AVG(TOTALROAMINGINTERNET) OVER () AVGTOTALROAMINGINTERNET, " +
            "AVG(TOTALDAYSABROAD) OVER () AVGTOTALDAYSABROAD, " +
            "DISTINCTCOUNT ");

    /**
     * Opens the DENSE_RANK that numbers departments for paging. sortDenseRank writes its ORDER BY
     * and closeDenseRank names it. That ORDER BY always ends with DEPARTMENTID and COMPANYID (and
     * BILLDATE when dates are shown), so ties on the sort value are broken by department rather
     * than merging two departments into one rank.
     */
    private final StringBuilder openDenseRank = new StringBuilder(" DENSE_RANK() OVER ( ");
    /**
     * Names the rank DENSERANK. The trailing comma joins it to the column list that follows.
     */
    private final StringBuilder closeDenseRank = new StringBuilder(" ) DENSERANK, ");

    private final StringBuilder selectSum = new StringBuilder(" FROM (SELECT"
            + " *,"
            + " SUM(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID, DEPARTMENTID) AS TOTALDISCOUNTEDCOST,"
            + " SUM(CALCULATEDDIFF) OVER (PARTITION BY COMPANYID, DEPARTMENTID) AS TOTALCALCULATEDDIFF,"
            + " SUM(BILLCOST) OVER (PARTITION BY COMPANYID, DEPARTMENTID) AS TOTALBILLCOST,"
            + " SUM(INTERCOMPANY) OVER (PARTITION BY COMPANYID, DEPARTMENTID) "
            + "     TOTALINTERCOMPANY,"
            + " SUM(DOMESTICCALL) OVER (PARTITION BY COMPANYID, DEPARTMENTID) "
            + "      TOTALDOMESTICCALL,"
            + " SUM(DOMESTICSMS) OVER (PARTITION BY COMPANYID, DEPARTMENTID) "
            + "       TOTALDOMESTICSMS,"
            + " SUM(DOMESTICINTERNET) OVER (PARTITION BY COMPANYID, DEPARTMENTID) "
            + "  TOTALDOMESTICINTERNET,"
            + " SUM(ABROADCALL) OVER (PARTITION BY COMPANYID, DEPARTMENTID) TOTALABROADCALL,"
            + " SUM(ABROADSMS) OVER (PARTITION BY COMPANYID, DEPARTMENTID) "
            + "  TOTALABROADSMS,"
            + " SUM(ROAMINGCALL) OVER (PARTITION BY COMPANYID, DEPARTMENTID) "
            + "       TOTALROAMINGCALL,"
            + " SUM(ROAMINGSMS) OVER (PARTITION BY COMPANYID, DEPARTMENTID) "
            + "        TOTALROAMINGSMS,"
            + " SUM(ROAMINGINTERNET) OVER (PARTITION BY COMPANYID, DEPARTMENTID) "
            + "   TOTALROAMINGINTERNET,"
            + " SUM(DAYSABROAD) OVER (PARTITION BY COMPANYID, DEPARTMENTID) "
            + " TOTALDAYSABROAD,"
            + " CASE WHEN ROWNO > @limit - 1 "
            + "THEN @limit ELSE ROWNO END AS RROWNO,"
            + " MAX(ROWNO) OVER (PARTITION BY COMPANYID, DEPARTMENTID)                "
            + "AS DISTINCTCOUNT ");

    /**
     * This is selectSum with BILLDATE added to every partition, so totals and DISTINCTCOUNT are
     * per department per bill date. A department with bill cost 100 on one date and 50 on another gets
     * TOTALBILLCOST 100 and 50 on its rows rather than 150 on all of them. The inner rows must
     * carry BILLDATE.
     */
    private final StringBuilder selectSumDate = new StringBuilder(" FROM (SELECT"
            + " *,"
            + " SUM(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID, DEPARTMENTID, BILLDATE) AS TOTALDISCOUNTEDCOST,"
            + " SUM(CALCULATEDDIFF) OVER (PARTITION BY COMPANYID, DEPARTMENTID, BILLDATE) AS TOTALCALCULATEDDIFF,"
            + " SUM(BILLCOST) OVER (PARTITION BY COMPANYID, DEPARTMENTID, BILLDATE) AS TOTALBILLCOST,"
            + " SUM(INTERCOMPANY) OVER (PARTITION BY COMPANYID, DEPARTMENTID, BILLDATE) "
            + "     TOTALINTERCOMPANY,"
            + " SUM(DOMESTICCALL) OVER (PARTITION BY COMPANYID, DEPARTMENTID, BILLDATE) "
            + "      TOTALDOMESTICCALL,"
            + " SUM(DOMESTICSMS) OVER (PARTITION BY COMPANYID, DEPARTMENTID, BILLDATE) "
            + "       TOTALDOMESTICSMS,"
            + " SUM(DOMESTICINTERNET) OVER (PARTITION BY COMPANYID, DEPARTMENTID, BILLDATE) "
            + "  TOTALDOMESTICINTERNET,"
            + " SUM(ABROADCALL) OVER (PARTITION BY COMPANYID, DEPARTMENTID, BILLDATE) TOTALABROADCALL,"
            + " SUM(ABROADSMS) OVER (PARTITION BY COMPANYID, DEPARTMENTID, BILLDATE) "
            + "  TOTALABROADSMS,"
            + " SUM(ROAMINGCALL) OVER (PARTITION BY COMPANYID, DEPARTMENTID, BILLDATE) "
            + "       TOTALROAMINGCALL,"
            + " SUM(ROAMINGSMS) OVER (PARTITION BY COMPANYID, DEPARTMENTID, BILLDATE) "
            + "        TOTALROAMINGSMS,"
            + " SUM(ROAMINGINTERNET) OVER (PARTITION BY COMPANYID, DEPARTMENTID, BILLDATE) "
            + "   TOTALROAMINGINTERNET,"
            + " SUM(DAYSABROAD) OVER (PARTITION BY COMPANYID, DEPARTMENTID, BILLDATE) "
            + " TOTALDAYSABROAD,"
            + " CASE WHEN ROWNO > @limit - 1 "
            + "THEN @limit ELSE ROWNO END AS RROWNO,"
            + " MAX(ROWNO) OVER (PARTITION BY COMPANYID, DEPARTMENTID, BILLDATE)                "
            + "AS DISTINCTCOUNT ");

    /**
     * This adds the two item cost totals to selectSum; all partitions are by company and department
     * only.
     */
    private final StringBuilder selectSumItem = new StringBuilder(" FROM (SELECT"
            + " *,"
            + " SUM(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID, DEPARTMENTID) AS TOTALDISCOUNTEDCOST,"
            + " SUM(CALCULATEDDIFF) OVER (PARTITION BY COMPANYID, DEPARTMENTID) AS TOTALCALCULATEDDIFF,"
            + " SUM(BILLCOST) OVER (PARTITION BY COMPANYID, DEPARTMENTID) AS TOTALBILLCOST,"
            + " SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID,DEPARTMENTID) AS TOTALITEMDISCOUNTEDCOST,"
            + " SUM(ITEMBILLCOST) OVER (PARTITION BY COMPANYID,DEPARTMENTID) AS TOTALITEMBILLCOST,"
            + " SUM(INTERCOMPANY) OVER (PARTITION BY COMPANYID, DEPARTMENTID) "
            + "     TOTALINTERCOMPANY,"
            + " SUM(DOMESTICCALL) OVER (PARTITION BY COMPANYID, DEPARTMENTID) "
            + "      TOTALDOMESTICCALL,"
            + " SUM(DOMESTICSMS) OVER (PARTITION BY COMPANYID, DEPARTMENTID) "
            + "       TOTALDOMESTICSMS,"
            + " SUM(DOMESTICINTERNET) OVER (PARTITION BY COMPANYID, DEPARTMENTID) "
            + "  TOTALDOMESTICINTERNET,"
            + " SUM(ABROADCALL) OVER (PARTITION BY COMPANYID, DEPARTMENTID) TOTALABROADCALL,"
            + " SUM(ABROADSMS) OVER (PARTITION BY COMPANYID, DEPARTMENTID) "
            + "  TOTALABROADSMS,"
            + " SUM(ROAMINGCALL) OVER (PARTITION BY COMPANYID, DEPARTMENTID) "
            + "       TOTALROAMINGCALL,"
            + " SUM(ROAMINGSMS) OVER (PARTITION BY COMPANYID, DEPARTMENTID) "
            + "        TOTALROAMINGSMS,"
            + " SUM(ROAMINGINTERNET) OVER (PARTITION BY COMPANYID, DEPARTMENTID) "
            + "   TOTALROAMINGINTERNET,"
            + " SUM(DAYSABROAD) OVER (PARTITION BY COMPANYID, DEPARTMENTID) "
            + " TOTALDAYSABROAD,"
            + " CASE WHEN ROWNO > @limit - 1 "
            + "THEN @limit ELSE ROWNO END AS RROWNO,"
            + " MAX(ROWNO) OVER (PARTITION BY COMPANYID, DEPARTMENTID)                "
            + "AS DISTINCTCOUNT ");

    /**
     * Breakdown totals layer used with a type filter and with dates shown. It has the same columns
     * as selectSumItem, but BILLDATE is in every partition, so the totals, the RROWNO cap and
     * DISTINCTCOUNT are per department per bill date.
     */
    private final StringBuilder selectSumItemDate = new StringBuilder(" FROM (SELECT"
            + " *,"
            + " SUM(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID, DEPARTMENTID, BILLDATE) AS TOTALDISCOUNTEDCOST,"
            + " SUM(CALCULATEDDIFF) OVER (PARTITION BY COMPANYID, DEPARTMENTID, BILLDATE) AS TOTALCALCULATEDDIFF,"
            + " SUM(BILLCOST) OVER (PARTITION BY COMPANYID, DEPARTMENTID, BILLDATE) AS TOTALBILLCOST,"
            + " SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID,DEPARTMENTID, BILLDATE) AS TOTALITEMDISCOUNTEDCOST,"
            + " SUM(ITEMBILLCOST) OVER (PARTITION BY COMPANYID,DEPARTMENTID, BILLDATE) AS TOTALITEMBILLCOST,"
            + " SUM(INTERCOMPANY) OVER (PARTITION BY COMPANYID, DEPARTMENTID, BILLDATE) "
            + "     TOTALINTERCOMPANY,"
            + " SUM(DOMESTICCALL) OVER (PARTITION BY COMPANYID, DEPARTMENTID, BILLDATE) "
            + "      TOTALDOMESTICCALL,"
            + " SUM(DOMESTICSMS) OVER (PARTITION BY COMPANYID, DEPARTMENTID, BILLDATE) "
            + "       TOTALDOMESTICSMS,"
            + " SUM(DOMESTICINTERNET) OVER (PARTITION BY COMPANYID, DEPARTMENTID, BILLDATE) "
            + "  TOTALDOMESTICINTERNET,"
            + " SUM(ABROADCALL) OVER (PARTITION BY COMPANYID, DEPARTMENTID, BILLDATE) TOTALABROADCALL,"
            + " SUM(ABROADSMS) OVER (PARTITION BY COMPANYID, DEPARTMENTID, BILLDATE) "
            + "  TOTALABROADSMS,"
            + " SUM(ROAMINGCALL) OVER (PARTITION BY COMPANYID, DEPARTMENTID, BILLDATE) "
            + "       TOTALROAMINGCALL,"
            + " SUM(ROAMINGSMS) OVER (PARTITION BY COMPANYID, DEPARTMENTID, BILLDATE) "
            + "        TOTALROAMINGSMS,"
            + " SUM(ROAMINGINTERNET) OVER (PARTITION BY COMPANYID, DEPARTMENTID, BILLDATE) "
            + "   TOTALROAMINGINTERNET,"
            + " SUM(DAYSABROAD) OVER (PARTITION BY COMPANYID, DEPARTMENTID, BILLDATE) "
            + " TOTALDAYSABROAD,"
            + " CASE WHEN ROWNO > @limit - 1 "
            + "THEN @limit ELSE ROWNO END AS RROWNO,"
            + " MAX(ROWNO) OVER (PARTITION BY COMPANYID, DEPARTMENTID, BILLDATE)                "
            + "AS DISTINCTCOUNT ");

    private final StringBuilder outerSelectDetail = new StringBuilder(" DEPARTMENTNAME, " +
            "DEPARTMENTCODE," +
            "DEPARTMENTID, " +
            "COMPANYID, " +
            "CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE TYPE END AS" +
            "                       TYPE, TYPE1NULLCHECK, " +
            "CASE WHEN RROWNO = @limit THEN NULL ELSE BILLCOUNT END AS" +
            "                       BILLCOUNT,  " +
            " CASE WHEN RROWNO = @limit THEN NULL ELSE LINECOUNT END AS LINECOUNT, " +
            "TOTALBILLCOUNT, TOTALLINECOUNT, GRANDTOTALLINECOUNT, " +
            "SUM(BILLCOST) BILLCOST, " +
            "SUM(DISCOUNTEDCOST) DISCOUNTEDCOST, " +
            "SUM(CALCULATEDDIFF) CALCULATEDDIFF, " +
            "SUM(INTERCOMPANY) INTERCOMPANY, " +
            "SUM(DOMESTICCALL) DOMESTICCALL, " +
            "SUM(DOMESTICSMS) DOMESTICSMS, " +
            "SUM(DOMESTICINTERNET) DOMESTICINTERNET, " +
            "SUM(ABROADCALL) ABROADCALL, " +
            "SUM(ABROADSMS) ABROADSMS, " +
            "SUM(ROAMINGCALL) ROAMINGCALL, " +
            "SUM(ROAMINGSMS) ROAMINGSMS, " +
            "SUM(ROAMINGINTERNET) ROAMINGINTERNET, " +
            "SUM(DAYSABROAD) DAYSABROAD, " +
            "TOTALDISCOUNTEDCOST, TOTALCALCULATEDDIFF, " +
            "TOTALINTERCOMPANY, " +
            "TOTALDOMESTICCALL, " +
            "TOTALDOMESTICSMS, " +
            "TOTALDOMESTICINTERNET, " +
            "TOTALABROADCALL, " +
            "TOTALABROADSMS, " +
            "TOTALROAMINGCALL, " +
            "TOTALROAMINGSMS, " +
            "TOTALROAMINGINTERNET, " +
            "TOTALDAYSABROAD, " +
            "TOTALBILLCOST, " +

            "AVG(TOTALBILLCOUNT) OVER () AVGTOTALBILLCOUNT, " +
            "AVG(TOTALBILLCOST) OVER () AVGTOTALBILLCOST, " +
            "AVG(TOTALDISCOUNTEDCOST) OVER () AVGTOTALDISCOUNTEDCOST, " +
            "AVG(TOTALCALCULATEDDIFF) OVER () AVGTOTALCALCULATEDDIFF, " +
            "AVG(TOTALINTERCOMPANY) OVER () AVGTOTALINTERCOMPANY, " +
            "AVG(TOTALDOMESTICCALL) OVER () AVGTOTALDOMESTICCALL, " +
            "AVG(TOTALDOMESTICSMS) OVER () AVGTOTALDOMESTICSMS, " +
            "AVG(TOTALDOMESTICINTERNET) OVER () AVGTOTALDOMESTICINTERNET, " +
            "AVG(TOTALABROADCALL) OVER () AVGTOTALABROADCALL, " +
            "AVG(TOTALABROADSMS) OVER () AVGTOTALABROADSMS, " +
            "AVG(TOTALROAMINGCALL) OVER () AVGTOTALROAMINGCALL, " +
            "AVG(TOTALROAMINGSMS) OVER () AVGTOTALROAMINGSMS, " +
            "AVG(TOTALROAMINGINTERNET) OVER () AVGTOTALROAMINGINTERNET, " +
            "AVG(TOTALDAYSABROAD) OVER () AVGTOTALDAYSABROAD, " +
            "DISTINCTCOUNT ");



    /**
     * Item variant of outerSelectDetail: adds the per-detail item costs, their department totals and the
     * averages of those totals. The inner list must come from selectSumItem or selectSumItemDate.
     */
    private final StringBuilder outerSelectDetailItem = new StringBuilder(" DEPARTMENTNAME, " +
            "DEPARTMENTCODE," +
            "DEPARTMENTID, " +
            "COMPANYID, " +
            "CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE TYPE END AS" +
            "                       TYPE, TYPE1NULLCHECK, " +
            "CASE WHEN RROWNO = @limit THEN NULL ELSE BILLCOUNT END AS" +
            "                       BILLCOUNT,  " +
            " CASE WHEN RROWNO = @limit THEN NULL ELSE LINECOUNT END AS LINECOUNT, " +
            "TOTALBILLCOUNT, TOTALLINECOUNT, GRANDTOTALLINECOUNT, " +
            "SUM(BILLCOST) BILLCOST, " +
            "SUM(DISCOUNTEDCOST) DISCOUNTEDCOST, " +
            "SUM(ITEMBILLCOST) ITEMBILLCOST, " +
            "SUM(ITEMDISCOUNTEDCOST) ITEMDISCOUNTEDCOST, " +
            "SUM(CALCULATEDDIFF) CALCULATEDDIFF, " +
            "SUM(INTERCOMPANY) INTERCOMPANY, " +
            "SUM(DOMESTICCALL) DOMESTICCALL, " +
            "SUM(DOMESTICSMS) DOMESTICSMS, " +
            "SUM(DOMESTICINTERNET) DOMESTICINTERNET, " +
            "SUM(ABROADCALL) ABROADCALL, " +
            "SUM(ABROADSMS) ABROADSMS, " +
            "SUM(ROAMINGCALL) ROAMINGCALL, " +
            "SUM(ROAMINGSMS) ROAMINGSMS, " +
            "SUM(ROAMINGINTERNET) ROAMINGINTERNET, " +
            "SUM(DAYSABROAD) DAYSABROAD, " +
            "TOTALDISCOUNTEDCOST, TOTALCALCULATEDDIFF, " +
            "TOTALINTERCOMPANY, " +
            "TOTALDOMESTICCALL, " +
            "TOTALDOMESTICSMS, " +
            "TOTALDOMESTICINTERNET, " +
            "TOTALABROADCALL, " +
            "TOTALABROADSMS, " +
            "TOTALROAMINGCALL, " +
            "TOTALROAMINGSMS, " +
            "TOTALROAMINGINTERNET, " +
            "TOTALDAYSABROAD, " +
            "TOTALBILLCOST, " +
            "TOTALITEMBILLCOST, " +
            "TOTALITEMDISCOUNTEDCOST, " +

            "AVG(TOTALBILLCOUNT) OVER () AVGTOTALBILLCOUNT, " +
            "AVG(TOTALBILLCOST) OVER () AVGTOTALBILLCOST, " +
            "AVG(TOTALDISCOUNTEDCOST) OVER () AVGTOTALDISCOUNTEDCOST, " +
            "AVG(TOTALITEMBILLCOST) OVER () AVGTOTALITEMBILLCOST, " +
            "AVG(TOTALITEMDISCOUNTEDCOST) OVER () AVGTOTALITEMDISCOUNTEDCOST, " +
            "AVG(TOTALCALCULATEDDIFF) OVER () AVGTOTALCALCULATEDDIFF, " +
            "AVG(TOTALINTERCOMPANY) OVER () AVGTOTALINTERCOMPANY, " +
            "AVG(TOTALDOMESTICCALL) OVER () AVGTOTALDOMESTICCALL, " +
            "AVG(TOTALDOMESTICSMS) OVER () AVGTOTALDOMESTICSMS, " +
            "AVG(TOTALDOMESTICINTERNET) OVER () AVGTOTALDOMESTICINTERNET, " +
            "AVG(TOTALABROADCALL) OVER () AVGTOTALABROADCALL, " +
            "AVG(TOTALABROADSMS) OVER () AVGTOTALABROADSMS, " +
            "AVG(TOTALROAMINGCALL) OVER () AVGTOTALROAMINGCALL, " +
            "AVG(TOTALROAMINGSMS) OVER () AVGTOTALROAMINGSMS, " +
            "AVG(TOTALROAMINGINTERNET) OVER () AVGTOTALROAMINGINTERNET, " +
            "AVG(TOTALDAYSABROAD) OVER () AVGTOTALDAYSABROAD, " +
            "DISTINCTCOUNT ");

    /**
     * Outer totals layer for the details outside the four breakdowns, without dates. Usage totals
     * are the largest per-type value in the department, not a sum. A line with items of two types
     * appears under both types and carries its full usage each time, so a sum across types would
     * count it twice. Example: per-type DOMESTICCALL 40 and 25 give TOTALDOMESTICCALL 40. Cost
     * totals, RROWNO and DISTINCTCOUNT come from the totals layer below it.
     */
    private final StringBuilder selectSumWithoutDateDetail= new StringBuilder(
            " FROM (SELECT *, " +
                    "MAX(INTERCOMPANY) OVER (PARTITION BY COMPANYID, DEPARTMENTID)      TOTALINTERCOMPANY," +
                    " MAX(DOMESTICCALL) OVER (PARTITION BY COMPANYID, DEPARTMENTID)       TOTALDOMESTICCALL," +
                    " MAX(DOMESTICSMS) OVER (PARTITION BY COMPANYID, DEPARTMENTID)        TOTALDOMESTICSMS," +
                    " MAX(DOMESTICINTERNET) OVER (PARTITION BY COMPANYID, DEPARTMENTID)   TOTALDOMESTICINTERNET," +
                    " MAX(ABROADCALL) OVER (PARTITION BY COMPANYID, DEPARTMENTID) TOTALABROADCALL," +
                    " MAX(ABROADSMS) OVER (PARTITION BY COMPANYID, DEPARTMENTID)   TOTALABROADSMS," +
                    " MAX(ROAMINGCALL) OVER (PARTITION BY COMPANYID, DEPARTMENTID)        TOTALROAMINGCALL," +
                    " MAX(ROAMINGSMS) OVER (PARTITION BY COMPANYID, DEPARTMENTID)         TOTALROAMINGSMS," +
                    " MAX(ROAMINGINTERNET) OVER (PARTITION BY COMPANYID, DEPARTMENTID)    TOTALROAMINGINTERNET," +
                    " MAX(DAYSABROAD) OVER (PARTITION BY COMPANYID, DEPARTMENTID)  TOTALDAYSABROAD " );

    /**
     * Same as selectSumWithoutDateDetail, with BILLDATE in every partition, for the same details
     * when dates are shown.
     */
    private final StringBuilder selectSumWithoutDateDetailWithBillDate= new StringBuilder(
           " FROM (SELECT *, " +
                   "MAX(INTERCOMPANY) OVER (PARTITION BY COMPANYID, DEPARTMENTID ,BILLDATE)      TOTALINTERCOMPANY," +
                   " MAX(DOMESTICCALL) OVER (PARTITION BY COMPANYID, DEPARTMENTID ,BILLDATE)       TOTALDOMESTICCALL," +
                   " MAX(DOMESTICSMS) OVER (PARTITION BY COMPANYID, DEPARTMENTID ,BILLDATE)        TOTALDOMESTICSMS," +
                   " MAX(DOMESTICINTERNET) OVER (PARTITION BY COMPANYID, DEPARTMENTID ,BILLDATE)   TOTALDOMESTICINTERNET," +
                   " MAX(ABROADCALL) OVER (PARTITION BY COMPANYID, DEPARTMENTID ,BILLDATE) TOTALABROADCALL," +
                   " MAX(ABROADSMS) OVER (PARTITION BY COMPANYID, DEPARTMENTID ,BILLDATE)   TOTALABROADSMS," +
                   " MAX(ROAMINGCALL) OVER (PARTITION BY COMPANYID, DEPARTMENTID ,BILLDATE)        TOTALROAMINGCALL," +
                   " MAX(ROAMINGSMS) OVER (PARTITION BY COMPANYID, DEPARTMENTID ,BILLDATE)         TOTALROAMINGSMS," +
                   " MAX(ROAMINGINTERNET) OVER (PARTITION BY COMPANYID, DEPARTMENTID ,BILLDATE)    TOTALROAMINGINTERNET," +
                   " MAX(DAYSABROAD) OVER (PARTITION BY COMPANYID, DEPARTMENTID, BILLDATE)  TOTALDAYSABROAD " );


    private final StringBuilder selectInnerSumWithoutDateDetail= new StringBuilder(
            " FROM (SELECT *, " +
                    "SUM(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID, DEPARTMENTID) AS TOTALDISCOUNTEDCOST," +
                    " SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID,DEPARTMENTID) AS TOTALITEMDISCOUNTEDCOST," +
                    " SUM(CALCULATEDDIFF) OVER (PARTITION BY COMPANYID, DEPARTMENTID) AS TOTALCALCULATEDDIFF," +
                    " SUM(BILLCOST) OVER (PARTITION BY COMPANYID, DEPARTMENTID) AS TOTALBILLCOST," +
                    " SUM(ITEMBILLCOST) OVER (PARTITION BY COMPANYID,DEPARTMENTID) AS TOTALITEMBILLCOST," +
                    " CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO," +
                    " MAX(ROWNO) OVER (PARTITION BY COMPANYID, DEPARTMENTID)                AS DISTINCTCOUNT ");

    /**
     * Inner totals layer for the details outside the breakdowns, with no type filter and no dates.
     * Bill cost, discounted cost and difference are summed over the department's rows; there, each
     * row's cost is the sum of its items' costs, from itemsBillCostitem. ROWNO is capped into
     * RROWNO and DISTINCTCOUNT recorded as in selectSum.
     */
    private final StringBuilder innerSumWithoutDateDetail= new StringBuilder(
            " FROM (SELECT *, " +
                    "SUM(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID, DEPARTMENTID) AS TOTALDISCOUNTEDCOST," +
                    " SUM(CALCULATEDDIFF) OVER (PARTITION BY COMPANYID, DEPARTMENTID) AS TOTALCALCULATEDDIFF," +
                    " SUM(BILLCOST) OVER (PARTITION BY COMPANYID, DEPARTMENTID) AS TOTALBILLCOST," +
                    " CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO," +
                    " MAX(ROWNO) OVER (PARTITION BY COMPANYID, DEPARTMENTID)                AS DISTINCTCOUNT " );




    private final StringBuilder selectInnerSumWithoutDateDetailWithBillDate= new StringBuilder(
            " FROM (SELECT *," +
                    " SUM(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID, DEPARTMENTID,BILLDATE) AS TOTALDISCOUNTEDCOST," +
                    " SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID,DEPARTMENTID,BILLDATE) AS TOTALITEMDISCOUNTEDCOST," +
                    " SUM(CALCULATEDDIFF) OVER (PARTITION BY COMPANYID, DEPARTMENTID,BILLDATE) AS TOTALCALCULATEDDIFF," +
                    " SUM(BILLCOST) OVER (PARTITION BY COMPANYID, DEPARTMENTID,BILLDATE) AS TOTALBILLCOST," +
                    " SUM(ITEMBILLCOST) OVER (PARTITION BY COMPANYID,DEPARTMENTID,BILLDATE) AS TOTALITEMBILLCOST," +
                    " CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO," +
                    " MAX(ROWNO) OVER (PARTITION BY COMPANYID, DEPARTMENTID,BILLDATE)                AS DISTINCTCOUNT " );

    /**
     * Dated version of innerSumWithoutDateDetail: the same sums and row cap, with BILLDATE in
     * every partition.
     */
    private final StringBuilder innerSumWithoutDateDetailWithBillDate = new StringBuilder(
            " FROM (SELECT *," +
                    " SUM(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID,DEPARTMENTID,BILLDATE) AS TOTALDISCOUNTEDCOST," +
                    " SUM(CALCULATEDDIFF) OVER (PARTITION BY COMPANYID,DEPARTMENTID,BILLDATE) AS TOTALCALCULATEDDIFF," +
                    " SUM(BILLCOST) OVER (PARTITION BY COMPANYID,DEPARTMENTID,BILLDATE) AS TOTALBILLCOST," +
                    " CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO," +
                    " MAX(ROWNO) OVER (PARTITION BY COMPANYID,DEPARTMENTID,BILLDATE)                AS DISTINCTCOUNT " );

    /**
     * Inner totals layer for the details outside the breakdowns, with a type filter and no dates.
     * TOTALBILLCOST and TOTALDISCOUNTEDCOST take each row's own value rather than a sum, while the
     * item cost totals and the difference are summed over the department's rows. ROWNO is capped
     * as in selectSum.
     */
    private final StringBuilder selectInnerSumWithoutDateDetailItem= new StringBuilder(
            " FROM (SELECT *, " +
                    "DISCOUNTEDCOST AS TOTALDISCOUNTEDCOST," +
                    " SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID,DEPARTMENTID) AS TOTALITEMDISCOUNTEDCOST," +
                    " SUM(CALCULATEDDIFF) OVER (PARTITION BY COMPANYID,DEPARTMENTID) AS TOTALCALCULATEDDIFF," +
                    " BILLCOST AS TOTALBILLCOST," +
                    " SUM(ITEMBILLCOST) OVER (PARTITION BY COMPANYID,DEPARTMENTID) AS TOTALITEMBILLCOST," +
                    " CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO," +
                    " MAX(ROWNO) OVER (PARTITION BY COMPANYID,DEPARTMENTID)                AS DISTINCTCOUNT " );


    /**
     * Dated type filter variant of the inner totals layer. A line's cost repeats on every type row
     * the line has, so the bill cost and discounted cost totals take the largest value in the
     * department and date instead of a sum. The item costs and the difference are summed.
     */
    private final StringBuilder selectInnerSumWithoutDateDetailWithBillDateItem= new StringBuilder(
            " FROM (SELECT *, " +
                    "MAX(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID,DEPARTMENTID,BILLDATE)     AS TOTALDISCOUNTEDCOST," +
                    " SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID,DEPARTMENTID,BILLDATE) AS TOTALITEMDISCOUNTEDCOST," +
                    " SUM(CALCULATEDDIFF) OVER (PARTITION BY COMPANYID,DEPARTMENTID,BILLDATE) AS TOTALCALCULATEDDIFF, " +
                    " MAX(BILLCOST) OVER (PARTITION BY COMPANYID,DEPARTMENTID,BILLDATE)           AS TOTALBILLCOST," +
                    " SUM(ITEMBILLCOST) OVER (PARTITION BY COMPANYID,DEPARTMENTID,BILLDATE) AS TOTALITEMBILLCOST," +
                    " CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO," +
                    " MAX(ROWNO) OVER (PARTITION BY COMPANYID,DEPARTMENTID,BILLDATE)                AS DISTINCTCOUNT " );




    private final StringBuilder selectLimitRowNumber = new StringBuilder(" FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY DEPARTMENTID, COMPANYID  ORDER BY DEPARTMENTID, COMPANYID  ,BILLCOST, TYPE) ROWNO  FROM (SELECT * ");
    /**
     * Same numbering, restarted for each bill date. It is used whenever dates are shown, so the
     * cap applies per department and date.
     */
    private final StringBuilder selectLimitRowNumberWithBillDate = new StringBuilder(" FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY DEPARTMENTID,COMPANYID, BILLDATE ORDER BY DEPARTMENTID,COMPANYID ,BILLCOST, TYPE) ROWNO  FROM (SELECT * ");

    /**
     * MAX_DELTA filter columns: the largest DELTA and LEADDELTA per department. They are written
     * one layer above the layer that computes LEADDELTA, because window functions cannot be
     * nested. appendMinMaxDeltaClause filters on these aliases.
     */
    private final StringBuilder setMaxDeltaBillCount = new StringBuilder(", MAX(DELTABILLCOUNT) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MAXDELTABILLCOUNT ");
    private final StringBuilder setMaxLeadDeltaBillCount = new StringBuilder(", MAX(LEADDELTABILLCOUNT) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MAXLEADDELTABILLCOUNT ");
    private final StringBuilder setMaxDeltaBillCost = new StringBuilder(", MAX(DELTABILLCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MAXDELTABILLCOST ");
    private final StringBuilder setMaxLeadDeltaBillCost = new StringBuilder(", MAX(LEADDELTABILLCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MAXLEADDELTABILLCOST ");
    /**
     * The item cost variants list COMPANYID before DEPARTMENTID. The partition covers the same
     * rows either way.
     */
    private final StringBuilder setMaxDeltaItemBillCost = new StringBuilder(", MAX(DELTAITEMBILLCOST) OVER (PARTITION BY COMPANYID,DEPARTMENTID) MAXDELTAITEMBILLCOST ");
    private final StringBuilder setMaxLeadDeltaItemBillCost = new StringBuilder(", MAX(LEADDELTAITEMBILLCOST) OVER (PARTITION BY COMPANYID,DEPARTMENTID) MAXLEADDELTAITEMBILLCOST ");

    private final StringBuilder setMaxDeltaItemDiscountedCost = new StringBuilder(", MAX(DELTAITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID,DEPARTMENTID) MAXDELTAITEMDISCOUNTEDCOST ");
    private final StringBuilder setMaxLeadDeltaItemDiscountedCost = new StringBuilder(", MAX(LEADDELTAITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID,DEPARTMENTID) MAXLEADDELTAITEMDISCOUNTEDCOST ");
    private final StringBuilder setMaxDeltaDiscountedCost = new StringBuilder(", MAX(DELTADISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MAXDELTADISCOUNTEDCOST ");
    private final StringBuilder setMaxLeadDeltaDiscountedCost = new StringBuilder(", MAX(LEADDELTADISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MAXLEADDELTADISCOUNTEDCOST ");
    private final StringBuilder setMaxDeltaCalculatedDiff = new StringBuilder(", MAX(DELTACALCULATEDDIFF) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MAXDELTACALCULATEDDIFF ");
    private final StringBuilder setMaxLeadDeltaCalculatedDiff = new StringBuilder(", MAX(LEADDELTACALCULATEDDIFF) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MAXLEADDELTACALCULATEDDIFF ");
    private final StringBuilder setMaxDeltaInterCompany = new StringBuilder(", MAX(DELTAINTERCOMPANY) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MAXDELTAINTERCOMPANY ");
    private final StringBuilder setMaxLeadDeltaInterCompany = new StringBuilder(", MAX(LEADDELTAINTERCOMPANY) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MAXLEADDELTAINTERCOMPANY ");
    private final StringBuilder setMaxDeltaDomesticCall = new StringBuilder(", MAX(DELTADOMESTICCALL) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MAXDELTADOMESTICCALL ");
    private final StringBuilder setMaxLeadDeltaDomesticCall = new StringBuilder(", MAX(LEADDELTADOMESTICCALL) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MAXLEADDELTADOMESTICCALL ");
    private final StringBuilder setMaxDeltaDomesticSms = new StringBuilder(", MAX(DELTADOMESTICSMS) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MAXDELTADOMESTICSMS ");
    private final StringBuilder setMaxLeadDeltaDomesticSms = new StringBuilder(", MAX(LEADDELTADOMESTICSMS) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MAXLEADDELTADOMESTICSMS ");
    private final StringBuilder setMaxDeltaDomesticInternet = new StringBuilder(", MAX(DELTADOMESTICINTERNET) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MAXDELTADOMESTICINTERNET ");
    private final StringBuilder setMaxLeadDeltaDomesticInternet = new StringBuilder(", MAX(LEADDELTADOMESTICINTERNET) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MAXLEADDELTADOMESTICINTERNET ");
    private final StringBuilder setMaxDeltaAbroadCall = new StringBuilder(", MAX(DELTAABROADCALL) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MAXDELTAABROADCALL ");
    private final StringBuilder setMaxLeadDeltaAbroadCall = new StringBuilder(", MAX(LEADDELTAABROADCALL) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MAXLEADDELTAABROADCALL ");
    private final StringBuilder setMaxDeltaAbroadSms = new StringBuilder(", MAX(DELTAABROADSMS) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MAXDELTAABROADSMS ");
    private final StringBuilder setMaxLeadDeltaAbroadSms = new StringBuilder(", MAX(LEADDELTAABROADSMS) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MAXLEADDELTAABROADSMS ");
    private final StringBuilder setMaxDeltaRoamingCall = new StringBuilder(", MAX(DELTAROAMINGCALL) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MAXDELTAROAMINGCALL ");
    private final StringBuilder setMaxLeadDeltaRoamingCall = new StringBuilder(", MAX(LEADDELTAROAMINGCALL) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MAXLEADDELTAROAMINGCALL ");
    private final StringBuilder setMaxDeltaRoamingSms = new StringBuilder(", MAX(DELTAROAMINGSMS) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MAXDELTAROAMINGSMS ");
    private final StringBuilder setMaxLeadDeltaRoamingSms = new StringBuilder(", MAX(LEADDELTAROAMINGSMS) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MAXLEADDELTAROAMINGSMS ");
    private final StringBuilder setMaxDeltaRoamingInternet = new StringBuilder(", MAX(DELTAROAMINGINTERNET) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MAXDELTAROAMINGINTERNET ");
    private final StringBuilder setMaxLeadDeltaRoamingInternet = new StringBuilder(", MAX(LEADDELTAROAMINGINTERNET) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MAXLEADDELTAROAMINGINTERNET ");
    
    /**
     * MIN_DELTA counterparts of the MAX fragments: the smallest DELTA and LEADDELTA per
     * department. appendRangeDetailColumns adds them to the same layer as the MAX fragments.
     */
    private final StringBuilder setMinDeltaItemBillCost = new StringBuilder(", MIN(DELTAITEMBILLCOST) OVER (PARTITION BY COMPANYID,DEPARTMENTID) MINDELTAITEMBILLCOST ");
    private final StringBuilder setMinLeadDeltaItemBillCost = new StringBuilder(", MIN(LEADDELTAITEMBILLCOST) OVER (PARTITION BY COMPANYID,DEPARTMENTID) MINLEADDELTAITEMBILLCOST ");
    private final StringBuilder setMinDeltaItemDiscountedCost = new StringBuilder(", MIN(DELTAITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID,DEPARTMENTID) MINDELTAITEMDISCOUNTEDCOST ");
    private final StringBuilder setMinLeadDeltaItemDiscountedCost = new StringBuilder(", MIN(LEADDELTAITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID,DEPARTMENTID) MINLEADDELTAITEMDISCOUNTEDCOST ");
    private final StringBuilder setMinDeltaBillCount = new StringBuilder(", MIN(DELTABILLCOUNT) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MINDELTABILLCOUNT ");
    private final StringBuilder setMinLeadDeltaBillCount = new StringBuilder(", MIN(LEADDELTABILLCOUNT) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MINLEADDELTABILLCOUNT ");
    private final StringBuilder setMinDeltaBillCost = new StringBuilder(", MIN(DELTABILLCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MINDELTABILLCOST ");
    private final StringBuilder setMinLeadDeltaBillCost = new StringBuilder(", MIN(LEADDELTABILLCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MINLEADDELTABILLCOST ");
    private final StringBuilder setMinDeltaDiscountedCost = new StringBuilder(", MIN(DELTADISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MINDELTADISCOUNTEDCOST ");
    private final StringBuilder setMinLeadDeltaDiscountedCost = new StringBuilder(", MIN(LEADDELTADISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MINLEADDELTADISCOUNTEDCOST ");
    private final StringBuilder setMinDeltaCalculatedDiff = new StringBuilder(", MIN(DELTACALCULATEDDIFF) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MINDELTACALCULATEDDIFF ");
    private final StringBuilder setMinLeadDeltaCalculatedDiff = new StringBuilder(", MIN(LEADDELTACALCULATEDDIFF) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MINLEADDELTACALCULATEDDIFF ");
    private final StringBuilder setMinDeltaInterCompany = new StringBuilder(", MIN(DELTAINTERCOMPANY) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MINDELTAINTERCOMPANY ");
    private final StringBuilder setMinLeadDeltaInterCompany = new StringBuilder(", MIN(LEADDELTAINTERCOMPANY) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MINLEADDELTAINTERCOMPANY ");
    private final StringBuilder setMinDeltaDomesticCall = new StringBuilder(", MIN(DELTADOMESTICCALL) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MINDELTADOMESTICCALL ");


    private final StringBuilder setMinLeadDeltaDomesticCall = new StringBuilder(", MIN(LEADDELTADOMESTICCALL) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MINLEADDELTADOMESTICCALL ");
    private final StringBuilder setMinDeltaDomesticSms = new StringBuilder(", MIN(DELTADOMESTICSMS) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MINDELTADOMESTICSMS ");
    private final StringBuilder setMinLeadDeltaDomesticSms = new StringBuilder(", MIN(LEADDELTADOMESTICSMS) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MINLEADDELTADOMESTICSMS ");
    private final StringBuilder setMinDeltaDomesticInternet = new StringBuilder(", MIN(DELTADOMESTICINTERNET) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MINDELTADOMESTICINTERNET ");
    private final StringBuilder setMinLeadDeltaDomesticInternet = new StringBuilder(", MIN(LEADDELTADOMESTICINTERNET) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MINLEADDELTADOMESTICINTERNET ");
    private final StringBuilder setMinDeltaAbroadCall = new StringBuilder(", MIN(DELTAABROADCALL) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MINDELTAABROADCALL ");
    private final StringBuilder setMinLeadDeltaAbroadCall = new StringBuilder(", MIN(LEADDELTAABROADCALL) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MINLEADDELTAABROADCALL ");
    private final StringBuilder setMinDeltaAbroadSms = new StringBuilder(", MIN(DELTAABROADSMS) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MINDELTAABROADSMS ");
    private final StringBuilder setMinLeadDeltaAbroadSms = new StringBuilder(", MIN(LEADDELTAABROADSMS) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MINLEADDELTAABROADSMS ");
    private final StringBuilder setMinDeltaRoamingCall = new StringBuilder(", MIN(DELTAROAMINGCALL) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MINDELTAROAMINGCALL ");
    private final StringBuilder setMinLeadDeltaRoamingCall = new StringBuilder(", MIN(LEADDELTAROAMINGCALL) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MINLEADDELTAROAMINGCALL ");
    private final StringBuilder setMinDeltaRoamingSms = new StringBuilder(", MIN(DELTAROAMINGSMS) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MINDELTAROAMINGSMS ");
    private final StringBuilder setMinLeadDeltaRoamingSms = new StringBuilder(", MIN(LEADDELTAROAMINGSMS) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MINLEADDELTAROAMINGSMS ");
    private final StringBuilder setMinDeltaRoamingInternet = new StringBuilder(", MIN(DELTAROAMINGINTERNET) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MINDELTAROAMINGINTERNET ");
    private final StringBuilder setMinLeadDeltaRoamingInternet = new StringBuilder(", MIN(LEADDELTAROAMINGINTERNET) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MINLEADDELTAROAMINGINTERNET ");
    /**
     * LEAD fragments give each row the next row's delta in TYPE order within the department; the
     * last row gets NULL. A DELTA filter passes when either the row's own delta or this one is in
     * range. Each is added once per column, only for a delta-type filter on that column, in the
     * layer just above the one where DELTA is computed.
     */
    private final StringBuilder setLeadDeltaItemBillCost = new StringBuilder(", LEAD(DELTAITEMBILLCOST) OVER (PARTITION BY DEPARTMENTID,COMPANYID ORDER BY TYPE) LEADDELTAITEMBILLCOST ");
    private final StringBuilder setLeadDeltaItemDiscountedCost = new StringBuilder(", LEAD(DELTAITEMDISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID,COMPANYID ORDER BY TYPE) LEADDELTAITEMDISCOUNTEDCOST ");
    private final StringBuilder setLeadDeltaBillCount = new StringBuilder(", LEAD(DELTABILLCOUNT) OVER (PARTITION BY DEPARTMENTID, COMPANYID  ORDER BY TYPE) LEADDELTABILLCOUNT ");
    private final StringBuilder setLeadDeltaBillCost = new StringBuilder(", LEAD(DELTABILLCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID  ORDER BY TYPE) LEADDELTABILLCOST ");
    private final StringBuilder setLeadDeltaDiscountedCost = new StringBuilder(", LEAD(DELTADISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID  ORDER BY TYPE) LEADDELTADISCOUNTEDCOST ");
    private final StringBuilder setLeadDeltaCalculatedDiff = new StringBuilder(", LEAD(DELTACALCULATEDDIFF) OVER (PARTITION BY DEPARTMENTID, COMPANYID  ORDER BY TYPE) LEADDELTACALCULATEDDIFF ");
    private final StringBuilder setLeadDeltaInterCompany = new StringBuilder(", LEAD(DELTAINTERCOMPANY) OVER (PARTITION BY DEPARTMENTID, COMPANYID  ORDER BY TYPE) LEADDELTAINTERCOMPANY ");
    private final StringBuilder setLeadDeltaDomesticCall = new StringBuilder(", LEAD(DELTADOMESTICCALL) OVER (PARTITION BY DEPARTMENTID, COMPANYID  ORDER BY TYPE) LEADDELTADOMESTICCALL ");
    private final StringBuilder setLeadDeltaDomesticSms = new StringBuilder(", LEAD(DELTADOMESTICSMS) OVER (PARTITION BY DEPARTMENTID, COMPANYID  ORDER BY TYPE) LEADDELTADOMESTICSMS ");
    private final StringBuilder setLeadDeltaDomesticInternet = new StringBuilder(", LEAD(DELTADOMESTICINTERNET) OVER (PARTITION BY DEPARTMENTID, COMPANYID  ORDER BY TYPE) LEADDELTADOMESTICINTERNET ");
    private final StringBuilder setLeadDeltaAbroadCall = new StringBuilder(", LEAD(DELTAABROADCALL) OVER (PARTITION BY DEPARTMENTID, COMPANYID  ORDER BY TYPE) LEADDELTAABROADCALL ");
    private final StringBuilder setLeadDeltaAbroadSms = new StringBuilder(", LEAD(DELTAABROADSMS) OVER (PARTITION BY DEPARTMENTID, COMPANYID  ORDER BY TYPE) LEADDELTAABROADSMS ");
    private final StringBuilder setLeadDeltaRoamingCall = new StringBuilder(", LEAD(DELTAROAMINGCALL) OVER (PARTITION BY DEPARTMENTID, COMPANYID  ORDER BY TYPE) LEADDELTAROAMINGCALL ");
    private final StringBuilder setLeadDeltaRoamingSms = new StringBuilder(", LEAD(DELTAROAMINGSMS) OVER (PARTITION BY DEPARTMENTID, COMPANYID  ORDER BY TYPE) LEADDELTAROAMINGSMS ");
    private final StringBuilder setLeadDeltaRoamingInternet = new StringBuilder(", LEAD(DELTAROAMINGINTERNET) OVER (PARTITION BY DEPARTMENTID, COMPANYID  ORDER BY TYPE) LEADDELTAROAMINGINTERNET ");
    /**
     * Opens a derived table whose column list the caller supplies; here DISTINCT always follows
     * it.
     */
    private final StringBuilder fromSelect = new StringBuilder(" FROM (SELECT ");
    /**
     * Opens a derived table that passes every column on. Further window columns can be appended
     * right after the asterisk.
     */
    private final StringBuilder fromSelectAll = new StringBuilder(" FROM (SELECT * ");
    private final StringBuilder distinct = new StringBuilder(" DISTINCT ");
    /**
     * Column list of the per-type layer of the detail query. TYPE1NULLCHECK becomes a count of
     * flagged rows over the whole result, so a NULL item type anywhere makes it nonzero on every
     * row. LINECOUNT counts the line-number rows of each department, company and type before
     * DISTINCT removes duplicates. CALCULATEDDIFF is worked out again here as BILLCOST -
     * DISCOUNTEDCOST, and is NULL when the row has no discounted cost.
     */
    private final StringBuilder selectAndRowNumber = new StringBuilder(" COMPANYNAME, DEPARTMENTNAME,DEPARTMENTCODE, DEPARTMENTID, COMPANYID " +
                                                                        ", SUM(ISNULL(TYPE1NULLCHECK, 0)) OVER () TYPE1NULLCHECK" +
                                                                        ", BILLCOST, BILLCOUNT" +
                                                                        ", INTERCOMPANY" +
                                                                        ", DOMESTICCALL, DOMESTICSMS, DOMESTICINTERNET" +
                                                                        ", ABROADCALL, ABROADSMS" +
                                                                        ", ROAMINGCALL, ROAMINGSMS, ROAMINGINTERNET" +
                                                                        ", DAYSABROAD, TOTALBILLCOUNT, TOTALLINECOUNT, " +
                                                                        " COUNT(GSMNO) OVER (PARTITION BY DEPARTMENTID,COMPANYID, TYPE) " +
                                                                        "  LINECOUNT, GRANDTOTALLINECOUNT, TYPE," +
                                                                        " DISCOUNTEDCOST," +
                                                                        " IIF(DISCOUNTEDCOST IS NULL, NULL, BILLCOST - DISCOUNTEDCOST) AS " +
                                                                        "                      CALCULATEDDIFF ");
    /**
     * Item cost columns of the per-type layer. They are added only with a type filter, because
     * only then do the layers below produce ITEMBILLCOST and ITEMDISCOUNTEDCOST.
     */
    private final StringBuilder selectAndRowNumberItem = new StringBuilder(" , ITEMBILLCOST,ITEMDISCOUNTEDCOST ");
    /**
     * MIN, MAX and AVERAGE filter columns. Each aggregates one value over the department's rows
     * and repeats it on every row, so a filter on it keeps or drops all of the department's rows
     * together. Example: bill counts 3, 8 and 4 give MINBILLCOUNT 3, MAXBILLCOUNT 8 and
     * AVGBILLCOUNT 5 on all three rows.
     */
    private final StringBuilder setMinBillCount = new StringBuilder(", MIN(BILLCOUNT) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MINBILLCOUNT ");
    private final StringBuilder setMaxBillCount = new StringBuilder(", MAX(BILLCOUNT) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MAXBILLCOUNT ");
    private final StringBuilder setAvgBillCount = new StringBuilder(", AVG(BILLCOUNT) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) AVGBILLCOUNT ");
    /**
     * DELTA columns subtract the previous row's value in TYPE order within the department. The
     * first row has no previous row, so its delta is NULL. Example: bill counts 4 and then 9 give
     * deltas NULL and 5.
     */
    private final StringBuilder setDeltaBillCount = new StringBuilder(", BILLCOUNT - LAG(BILLCOUNT) OVER (PARTITION BY DEPARTMENTID, COMPANYID  ORDER BY TYPE) DELTABILLCOUNT ");
    private final StringBuilder setMinBillCost = new StringBuilder(", MIN(BILLCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MINBILLCOST ");
    private final StringBuilder setMaxBillCost = new StringBuilder(", MAX(BILLCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MAXBILLCOST ");
    private final StringBuilder setAvgBillCost = new StringBuilder(", AVG(BILLCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) AVGBILLCOST ");
    private final StringBuilder setDeltaBillCost = new StringBuilder(", BILLCOST - LAG(BILLCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID  ORDER BY TYPE) DELTABILLCOST ");
    private final StringBuilder setMinItemBillCost = new StringBuilder(", MIN(ITEMBILLCOST) OVER (PARTITION BY DEPARTMENTID,COMPANYID) MINITEMBILLCOST ");
    private final StringBuilder setMaxItemBillCost = new StringBuilder(", MAX(ITEMBILLCOST) OVER (PARTITION BY DEPARTMENTID,COMPANYID) MAXITEMBILLCOST ");
    private final StringBuilder setAvgItemBillCost = new StringBuilder(", AVG(ITEMBILLCOST) OVER (PARTITION BY DEPARTMENTID,COMPANYID) AVGITEMBILLCOST ");
    private final StringBuilder setDeltaItemBillCost = new StringBuilder(", ITEMBILLCOST - LAG(ITEMBILLCOST) OVER (PARTITION BY DEPARTMENTID,COMPANYID ORDER BY TYPE) DELTAITEMBILLCOST ");
    private final StringBuilder setMinItemDiscountedCost = new StringBuilder(", MIN(ITEMDISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID,COMPANYID) MINITEMDISCOUNTEDCOST ");
    private final StringBuilder setMaxItemDiscountedCost = new StringBuilder(", MAX(ITEMDISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID,COMPANYID) MAXITEMDISCOUNTEDCOST ");
    private final StringBuilder setAvgItemDiscountedCost = new StringBuilder(", AVG(ITEMDISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID,COMPANYID) AVGITEMDISCOUNTEDCOST ");
    private final StringBuilder setDeltaItemDiscountedCost = new StringBuilder(", ITEMDISCOUNTEDCOST - LAG(ITEMDISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID,COMPANYID ORDER BY TYPE) DELTAITEMDISCOUNTEDCOST ");
    private final StringBuilder setMinDiscountedCost = new StringBuilder(", MIN(DISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MINDISCOUNTEDCOST ");
    private final StringBuilder setMaxDiscountedCost = new StringBuilder(", MAX(DISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MAXDISCOUNTEDCOST ");
    private final StringBuilder setAvgDiscountedCost = new StringBuilder(", AVG(DISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) AVGDISCOUNTEDCOST ");
    private final StringBuilder setDeltaDiscountedCost = new StringBuilder(", DISCOUNTEDCOST - LAG(DISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID  ORDER BY TYPE) DELTADISCOUNTEDCOST ");
    private final StringBuilder setMinCalculatedDiff = new StringBuilder(", MIN(CALCULATEDDIFF) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MINCALCULATEDDIFF ");
    private final StringBuilder setMaxCalculatedDiff = new StringBuilder(", MAX(CALCULATEDDIFF) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MAXCALCULATEDDIFF ");
    private final StringBuilder setAvgCalculatedDiff = new StringBuilder(", AVG(CALCULATEDDIFF) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) AVGCALCULATEDDIFF ");
    /**
     * CALCULATEDDIFF is an alias of this same SELECT and cannot be read here, so the delta is
     * built from BILLCOST - DISCOUNTEDCOST directly. A row without a discounted cost gets a NULL
     * delta.
     */
    private final StringBuilder setDeltaCalculatedDiff = new StringBuilder(", IIF(DISCOUNTEDCOST IS NULL, NULL, BILLCOST - DISCOUNTEDCOST - LAG(BILLCOST - DISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID  ORDER BY TYPE)) DELTACALCULATEDDIFF ");
    private final StringBuilder setMinInterCompany = new StringBuilder(", MIN(INTERCOMPANY) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MININTERCOMPANY ");
    private final StringBuilder setMaxInterCompany = new StringBuilder(", MAX(INTERCOMPANY) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MAXINTERCOMPANY ");
    private final StringBuilder setAvgInterCompany = new StringBuilder(", AVG(INTERCOMPANY) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) AVGINTERCOMPANY ");
    private final StringBuilder setDeltaInterCompany = new StringBuilder(", INTERCOMPANY - LAG(INTERCOMPANY) OVER (PARTITION BY DEPARTMENTID, COMPANYID  ORDER BY TYPE) DELTAINTERCOMPANY ");
    private final StringBuilder setMinDomesticCall = new StringBuilder(", MIN(DOMESTICCALL) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MINDOMESTICCALL ");
    private final StringBuilder setMaxDomesticCall = new StringBuilder(", MAX(DOMESTICCALL) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MAXDOMESTICCALL ");
    private final StringBuilder setAvgDomesticCall = new StringBuilder(", AVG(DOMESTICCALL) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) AVGDOMESTICCALL ");
    private final StringBuilder setDeltaDomesticCall = new StringBuilder(", DOMESTICCALL - LAG(DOMESTICCALL) OVER (PARTITION BY DEPARTMENTID, COMPANYID  ORDER BY TYPE) DELTADOMESTICCALL ");
    private final StringBuilder setMinDomesticSms = new StringBuilder(", MIN(DOMESTICSMS) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MINDOMESTICSMS ");
    private final StringBuilder setMaxDomesticSms = new StringBuilder(", MAX(DOMESTICSMS) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MAXDOMESTICSMS ");
    private final StringBuilder setAvgDomesticSms = new StringBuilder(", AVG(DOMESTICSMS) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) AVGDOMESTICSMS ");
    private final StringBuilder setDeltaDomesticSms = new StringBuilder(", DOMESTICSMS - LAG(DOMESTICSMS) OVER (PARTITION BY DEPARTMENTID, COMPANYID  ORDER BY TYPE) DELTADOMESTICSMS ");
    private final StringBuilder setMinDomesticInternet = new StringBuilder(", MIN(DOMESTICINTERNET) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MINDOMESTICINTERNET ");
    private final StringBuilder setMaxDomesticInternet = new StringBuilder(", MAX(DOMESTICINTERNET) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MAXDOMESTICINTERNET ");
    private final StringBuilder setAvgDomesticInternet = new StringBuilder(", AVG(DOMESTICINTERNET) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) AVGDOMESTICINTERNET ");
    private final StringBuilder setDeltaDomesticInternet = new StringBuilder(", DOMESTICINTERNET - LAG(DOMESTICINTERNET) OVER (PARTITION BY DEPARTMENTID, COMPANYID  ORDER BY TYPE) DELTADOMESTICINTERNET ");
    private final StringBuilder setMinAbroadCall = new StringBuilder(", MIN(ABROADCALL) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MINABROADCALL ");
    private final StringBuilder setMaxAbroadCall = new StringBuilder(", MAX(ABROADCALL) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MAXABROADCALL ");
    private final StringBuilder setAvgAbroadCall = new StringBuilder(", AVG(ABROADCALL) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) AVGABROADCALL ");
    private final StringBuilder setDeltaAbroadCall = new StringBuilder(", ABROADCALL - LAG(ABROADCALL) OVER (PARTITION BY DEPARTMENTID, COMPANYID  ORDER BY TYPE) DELTAABROADCALL ");
    private final StringBuilder setMinAbroadSms = new StringBuilder(", MIN(ABROADSMS) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MINABROADSMS ");
    private final StringBuilder setMaxAbroadSms = new StringBuilder(", MAX(ABROADSMS) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MAXABROADSMS ");
    private final StringBuilder setAvgAbroadSms = new StringBuilder(", AVG(ABROADSMS) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) AVGABROADSMS ");
    private final StringBuilder setDeltaAbroadSms = new StringBuilder(", ABROADSMS - LAG(ABROADSMS) OVER (PARTITION BY DEPARTMENTID, COMPANYID  ORDER BY TYPE) DELTAABROADSMS ");
    private final StringBuilder setMinRoamingCall = new StringBuilder(", MIN(ROAMINGCALL) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MINROAMINGCALL ");
    private final StringBuilder setMaxRoamingCall = new StringBuilder(", MAX(ROAMINGCALL) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MAXROAMINGCALL ");
    private final StringBuilder setAvgRoamingCall = new StringBuilder(", AVG(ROAMINGCALL) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) AVGROAMINGCALL ");
    private final StringBuilder setDeltaRoamingCall = new StringBuilder(", ROAMINGCALL - LAG(ROAMINGCALL) OVER (PARTITION BY DEPARTMENTID, COMPANYID  ORDER BY TYPE) DELTAROAMINGCALL ");
    private final StringBuilder setMinRoamingSms = new StringBuilder(", MIN(ROAMINGSMS) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MINROAMINGSMS ");
    private final StringBuilder setMaxRoamingSms = new StringBuilder(", MAX(ROAMINGSMS) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MAXROAMINGSMS ");


    private final StringBuilder setAvgRoamingSms = new StringBuilder(", AVG(ROAMINGSMS) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) AVGROAMINGSMS ");
    private final StringBuilder setDeltaRoamingSms = new StringBuilder(", ROAMINGSMS - LAG(ROAMINGSMS) OVER (PARTITION BY DEPARTMENTID, COMPANYID  ORDER BY TYPE) DELTAROAMINGSMS ");

    private final StringBuilder setMinRoamingInternet = new StringBuilder(", MIN(ROAMINGINTERNET) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MINROAMINGINTERNET ");
    private final StringBuilder setMaxRoamingInternet = new StringBuilder(", MAX(ROAMINGINTERNET) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MAXROAMINGINTERNET ");
    private final StringBuilder setAvgRoamingInternet = new StringBuilder(", AVG(ROAMINGINTERNET) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) AVGROAMINGINTERNET ");
    private final StringBuilder setDeltaRoamingInternet = new StringBuilder(", ROAMINGINTERNET - LAG(ROAMINGINTERNET) OVER (PARTITION BY DEPARTMENTID, COMPANYID  ORDER BY TYPE) DELTAROAMINGINTERNET ");

    /**
     * Per-line window layer for detail queries with dates shown and no type filter. Costs and
     * usage are summed per department, company, bill date and TYPE, and repeated on each line row.
     * TOTALBILLCOUNT takes the highest DENSE_RANK of LINEID, which equals the number of distinct
     * lines, because COUNT(DISTINCT) is not allowed as a window function: line IDs 7, 7, 9 and 12
     * rank 1, 1, 2 and 3, giving 3. TOTALLINECOUNT does the same with GSMNO but ignores the date.
     * The fragment ends inside a SELECT and waits for the TYPE expression.
     */
    private final StringBuilder selectSumDetailsShowDate = new StringBuilder(" COMPANYNAME, DEPARTMENTNAME,DEPARTMENTCODE, DEPARTMENTID, COMPANYID , TYPE1NULLCHECK, GSMNO ," +
            "SUM(BILLCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID , BILLDATE, TYPE)           BILLCOST, " +
            "SUM(DISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID , BILLDATE, TYPE) DISCOUNTEDCOST, " +
            "SUM(INTERNALVOICE) OVER (PARTITION BY DEPARTMENTID, COMPANYID , BILLDATE, TYPE)      INTERCOMPANY, " +
            "SUM(DOMESTICCALL) OVER (PARTITION BY DEPARTMENTID, COMPANYID , BILLDATE, TYPE)       DOMESTICCALL, " +
            "SUM(DOMESTICSMS) OVER (PARTITION BY DEPARTMENTID, COMPANYID , BILLDATE, TYPE)        DOMESTICSMS, " +
            "SUM(DOMESTICINTERNET) OVER (PARTITION BY DEPARTMENTID, COMPANYID , BILLDATE, TYPE)   DOMESTICINTERNET, " +
            "SUM(INTERNATIONALVOICE) OVER (PARTITION BY DEPARTMENTID, COMPANYID , BILLDATE, TYPE) ABROADCALL, " +
            "SUM(INTERNATIONALSMS) OVER (PARTITION BY DEPARTMENTID, COMPANYID , BILLDATE, TYPE)   ABROADSMS, " +
            "SUM(ROAMINGCALL) OVER (PARTITION BY DEPARTMENTID, COMPANYID , BILLDATE, TYPE)        ROAMINGCALL, " +
            "SUM(ROAMINGSMS) OVER (PARTITION BY DEPARTMENTID, COMPANYID , BILLDATE, TYPE)         ROAMINGSMS, " +
            "SUM(ROAMINGINTERNET) OVER (PARTITION BY DEPARTMENTID, COMPANYID , BILLDATE, TYPE)    ROAMINGINTERNET, " +
            "SUM(DAYSABROAD) OVER (PARTITION BY DEPARTMENTID, COMPANYID, BILLDATE, TYPE)         DAYSABROAD, " +
            "COUNT(LINEID) OVER (PARTITION BY DEPARTMENTID, COMPANYID , BILLDATE, TYPE) BILLCOUNT, " +
            "MAX(TOTALBILLCOUNT) OVER (PARTITION BY DEPARTMENTID, COMPANYID,BILLDATE ) TOTALBILLCOUNT,  " +
            "MAX(TOTALLINECOUNT) OVER (PARTITION BY DEPARTMENTID,COMPANYID) TOTALLINECOUNT, GRANDTOTALLINECOUNT, TYPE FROM " +
            "(SELECT *, DENSE_RANK() OVER (PARTITION BY DEPARTMENTID, COMPANYID,BILLDATE  ORDER BY LINEID) TOTALBILLCOUNT,   " +
            "DENSE_RANK() OVER (PARTITION BY  DEPARTMENTID,COMPANYID ORDER BY GSMNO)  TOTALLINECOUNT, ");

    /**
     * Dated variant that also sums the item costs per type. It is chosen when there is a type
     * filter.
     */
    private final StringBuilder selectSumDetailsShowDateWithItem = new StringBuilder(" COMPANYNAME, DEPARTMENTNAME,DEPARTMENTCODE, DEPARTMENTID, COMPANYID , TYPE1NULLCHECK, GSMNO ," +
            "SUM(BILLCOST) OVER (PARTITION BY DEPARTMENTID,COMPANYID, BILLDATE, TYPE)           BILLCOST," +
            "SUM(DISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID,COMPANYID, BILLDATE, TYPE) DISCOUNTEDCOST," +
            "SUM(ITEMBILLCOST) OVER (PARTITION BY DEPARTMENTID,COMPANYID, BILLDATE, TYPE)           ITEMBILLCOST, " +
            "SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID,COMPANYID, BILLDATE, TYPE) ITEMDISCOUNTEDCOST, " +
            "SUM(INTERNALVOICE) OVER (PARTITION BY DEPARTMENTID, COMPANYID , BILLDATE, TYPE)      INTERCOMPANY, " +
            "SUM(DOMESTICCALL) OVER (PARTITION BY DEPARTMENTID, COMPANYID , BILLDATE, TYPE)       DOMESTICCALL, " +
            "SUM(DOMESTICSMS) OVER (PARTITION BY DEPARTMENTID, COMPANYID , BILLDATE, TYPE)        DOMESTICSMS, " +
            "SUM(DOMESTICINTERNET) OVER (PARTITION BY DEPARTMENTID, COMPANYID , BILLDATE, TYPE)   DOMESTICINTERNET, " +
            "SUM(INTERNATIONALVOICE) OVER (PARTITION BY DEPARTMENTID, COMPANYID , BILLDATE, TYPE) ABROADCALL, " +
            "SUM(INTERNATIONALSMS) OVER (PARTITION BY DEPARTMENTID, COMPANYID , BILLDATE, TYPE)   ABROADSMS, " +
            "SUM(ROAMINGCALL) OVER (PARTITION BY DEPARTMENTID, COMPANYID , BILLDATE, TYPE)        ROAMINGCALL, " +
            "SUM(ROAMINGSMS) OVER (PARTITION BY DEPARTMENTID, COMPANYID , BILLDATE, TYPE)         ROAMINGSMS, " +
            "SUM(ROAMINGINTERNET) OVER (PARTITION BY DEPARTMENTID, COMPANYID , BILLDATE, TYPE)    ROAMINGINTERNET, " +
            "SUM(DAYSABROAD) OVER (PARTITION BY DEPARTMENTID, COMPANYID, BILLDATE, TYPE)         DAYSABROAD, " +
            "COUNT(LINEID) OVER (PARTITION BY DEPARTMENTID, COMPANYID , BILLDATE, TYPE) BILLCOUNT, " +
            "MAX(TOTALBILLCOUNT) OVER (PARTITION BY DEPARTMENTID, COMPANYID,BILLDATE ) TOTALBILLCOUNT,  " +
            "MAX(TOTALLINECOUNT) OVER (PARTITION BY DEPARTMENTID,COMPANYID) TOTALLINECOUNT, GRANDTOTALLINECOUNT, TYPE FROM " +
            "(SELECT *, DENSE_RANK() OVER (PARTITION BY DEPARTMENTID, COMPANYID,BILLDATE  ORDER BY LINEID) TOTALBILLCOUNT,   " +
            "DENSE_RANK() OVER (PARTITION BY  DEPARTMENTID,COMPANYID ORDER BY GSMNO)  TOTALLINECOUNT, ");

    /**
     * Undated per-line layer that sums bill, discounted and item costs per department, company and
     * TYPE. detailQueryBuilder picks it when there is a type filter, because it is the undated
     * fragment that produces ITEMBILLCOST and ITEMDISCOUNTEDCOST.
     */
    private final StringBuilder selectSumDetailsHideDate = new StringBuilder(" COMPANYNAME, DEPARTMENTNAME,DEPARTMENTCODE, DEPARTMENTID, COMPANYID , TYPE1NULLCHECK, GSMNO ," +
            "SUM(BILLCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID , TYPE)           BILLCOST, " +
            "SUM(DISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID , TYPE) DISCOUNTEDCOST, " +
            "SUM(INTERNALVOICE) OVER (PARTITION BY DEPARTMENTID, COMPANYID , TYPE)      INTERCOMPANY, " +
            "SUM(ITEMBILLCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID , TYPE)           ITEMBILLCOST, " +
            "SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID , TYPE) ITEMDISCOUNTEDCOST, " +
            "SUM(DOMESTICCALL) OVER (PARTITION BY DEPARTMENTID, COMPANYID , TYPE)       DOMESTICCALL, " +
            "SUM(DOMESTICSMS) OVER (PARTITION BY DEPARTMENTID, COMPANYID , TYPE)        DOMESTICSMS, " +
            "SUM(DOMESTICINTERNET) OVER (PARTITION BY DEPARTMENTID, COMPANYID , TYPE)   DOMESTICINTERNET, " +
            "SUM(INTERNATIONALVOICE) OVER (PARTITION BY DEPARTMENTID, COMPANYID , TYPE) ABROADCALL, " +
            "SUM(INTERNATIONALSMS) OVER (PARTITION BY DEPARTMENTID, COMPANYID , TYPE)   ABROADSMS, " +
            "SUM(ROAMINGCALL) OVER (PARTITION BY DEPARTMENTID, COMPANYID , TYPE)        ROAMINGCALL, " +
            "SUM(ROAMINGSMS) OVER (PARTITION BY DEPARTMENTID, COMPANYID , TYPE)         ROAMINGSMS, " +
            "SUM(ROAMINGINTERNET) OVER (PARTITION BY DEPARTMENTID, COMPANYID , TYPE)    ROAMINGINTERNET, " +
            "SUM(DAYSABROAD) OVER (PARTITION BY DEPARTMENTID, COMPANYID, TYPE)         DAYSABROAD, " +
            "COUNT(LINEID) OVER (PARTITION BY DEPARTMENTID, COMPANYID , TYPE) BILLCOUNT, " +
            "MAX(TOTALBILLCOUNT) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) TOTALBILLCOUNT,  " +
            "MAX(TOTALLINECOUNT) OVER (PARTITION BY DEPARTMENTID,COMPANYID) TOTALLINECOUNT, GRANDTOTALLINECOUNT, TYPE FROM " +
            "(SELECT *, DENSE_RANK() OVER (PARTITION BY DEPARTMENTID, COMPANYID  ORDER BY LINEID) TOTALBILLCOUNT,   " +
            "DENSE_RANK() OVER (PARTITION BY  DEPARTMENTID,COMPANYID ORDER BY GSMNO)  TOTALLINECOUNT, ");

    private final StringBuilder selectSumDetailsHideDateItem = new StringBuilder(" COMPANYNAME, DEPARTMENTNAME,DEPARTMENTCODE, DEPARTMENTID, COMPANYID , TYPE1NULLCHECK, GSMNO ," +
            "BILLCOST           BILLCOST, " +
            "DISCOUNTEDCOST DISCOUNTEDCOST, " +
            "SUM(INTERNALVOICE) OVER (PARTITION BY DEPARTMENTID, COMPANYID , TYPE)      INTERCOMPANY, " +
            "SUM(ITEMBILLCOST) OVER (PARTITION BY DEPARTMENTID,COMPANYID, TYPE)           ITEMBILLCOST, " +
            "SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID,COMPANYID, TYPE) ITEMDISCOUNTEDCOST, " +
            "SUM(DOMESTICCALL) OVER (PARTITION BY DEPARTMENTID, COMPANYID , TYPE)       DOMESTICCALL, " +
            "SUM(DOMESTICSMS) OVER (PARTITION BY DEPARTMENTID, COMPANYID , TYPE)        DOMESTICSMS, " +
            "SUM(DOMESTICINTERNET) OVER (PARTITION BY DEPARTMENTID, COMPANYID , TYPE)   DOMESTICINTERNET, " +
            "SUM(INTERNATIONALVOICE) OVER (PARTITION BY DEPARTMENTID, COMPANYID , TYPE) ABROADCALL, " +
            "SUM(INTERNATIONALSMS) OVER (PARTITION BY DEPARTMENTID, COMPANYID , TYPE)   ABROADSMS, " +
            "SUM(ROAMINGCALL) OVER (PARTITION BY DEPARTMENTID, COMPANYID , TYPE)        ROAMINGCALL, " +
            "SUM(ROAMINGSMS) OVER (PARTITION BY DEPARTMENTID, COMPANYID , TYPE)         ROAMINGSMS, " +
            "SUM(ROAMINGINTERNET) OVER (PARTITION BY DEPARTMENTID, COMPANYID , TYPE)    ROAMINGINTERNET, " +
            "SUM(DAYSABROAD) OVER (PARTITION BY DEPARTMENTID, COMPANYID, TYPE)         DAYSABROAD, " +
            "COUNT(LINEID) OVER (PARTITION BY DEPARTMENTID, COMPANYID , TYPE) BILLCOUNT, " +
            "MAX(TOTALBILLCOUNT) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) TOTALBILLCOUNT,  " +
            "MAX(TOTALLINECOUNT) OVER (PARTITION BY DEPARTMENTID,COMPANYID) TOTALLINECOUNT, GRANDTOTALLINECOUNT, TYPE FROM " +
            "(SELECT *, DENSE_RANK() OVER (PARTITION BY DEPARTMENTID, COMPANYID  ORDER BY LINEID) TOTALBILLCOUNT,   " +
            "DENSE_RANK() OVER (PARTITION BY  DEPARTMENTID,COMPANYID ORDER BY GSMNO)  TOTALLINECOUNT, ");

    /**
     * Undated per-line layer without item costs, picked when there is no type filter. Its
     * partitions have no BILLDATE, so all dates in the range add up per type.
     */
    private final StringBuilder selectSumDetailsHideDateWithItem = new StringBuilder(" COMPANYNAME, DEPARTMENTNAME,DEPARTMENTCODE, DEPARTMENTID, COMPANYID , TYPE1NULLCHECK, GSMNO ," +
            "SUM(BILLCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID , TYPE)           BILLCOST, " +
            "SUM(DISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID , TYPE) DISCOUNTEDCOST, " +
            "SUM(INTERNALVOICE) OVER (PARTITION BY DEPARTMENTID, COMPANYID , TYPE)      INTERCOMPANY, " +
            "SUM(DOMESTICCALL) OVER (PARTITION BY DEPARTMENTID, COMPANYID , TYPE)       DOMESTICCALL, " +
            "SUM(DOMESTICSMS) OVER (PARTITION BY DEPARTMENTID, COMPANYID , TYPE)        DOMESTICSMS, " +
            "SUM(DOMESTICINTERNET) OVER (PARTITION BY DEPARTMENTID, COMPANYID , TYPE)   DOMESTICINTERNET, " +
            "SUM(INTERNATIONALVOICE) OVER (PARTITION BY DEPARTMENTID, COMPANYID , TYPE) ABROADCALL, " +
            "SUM(INTERNATIONALSMS) OVER (PARTITION BY DEPARTMENTID, COMPANYID , TYPE)   ABROADSMS, " +
            "SUM(ROAMINGCALL) OVER (PARTITION BY DEPARTMENTID, COMPANYID , TYPE)        ROAMINGCALL, " +
            "SUM(ROAMINGSMS) OVER (PARTITION BY DEPARTMENTID, COMPANYID , TYPE)         ROAMINGSMS, " +
            "SUM(ROAMINGINTERNET) OVER (PARTITION BY DEPARTMENTID, COMPANYID , TYPE)    ROAMINGINTERNET, " +
            "SUM(DAYSABROAD) OVER (PARTITION BY DEPARTMENTID, COMPANYID, TYPE)         DAYSABROAD, " +
            "COUNT(LINEID) OVER (PARTITION BY DEPARTMENTID, COMPANYID , TYPE) BILLCOUNT, " +
            "MAX(TOTALBILLCOUNT) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) TOTALBILLCOUNT,  " +
            "MAX(TOTALLINECOUNT) OVER (PARTITION BY DEPARTMENTID,COMPANYID) TOTALLINECOUNT, GRANDTOTALLINECOUNT, TYPE FROM " +
            "(SELECT *, DENSE_RANK() OVER (PARTITION BY DEPARTMENTID, COMPANYID  ORDER BY LINEID) TOTALBILLCOUNT,   " +
            "DENSE_RANK() OVER (PARTITION BY  DEPARTMENTID,COMPANYID ORDER BY GSMNO)  TOTALLINECOUNT, ");

    /**
     * For Billitemtype_L1 the TYPE of a detail row is the type 1 label alone.
     */
    private final StringBuilder type1RowDetail = new StringBuilder(" TYPE1 ");
    /**
     * Full type 2 label. A '?' type 1 stays '?'. When both levels carry the 'Diğer' label, it is
     * shown once. A '-' second level shows type 1 alone. Otherwise both labels are joined with ' +
     * '.
     */
    private final StringBuilder type2RowDetail = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' WHEN TYPE1 = 'Diğer' AND TYPE2 = 'Diğer' THEN TYPE2 WHEN TYPE2 = '-' THEN TYPE1 ELSE CONCAT(TYPE1, ' + ', TYPE2) END ");
    /**
     * Used when exactly one type 1 value is filtered. Every row shares that value, so only the
     * type 2 label is shown.
     */
    private final StringBuilder type2RowDetailWithFilter1 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' ELSE TYPE2 END ");
    /**
     * Used when exactly one type 2 value is filtered, so only the type 1 label is shown.
     */
    private final StringBuilder type2RowDetailWithFilter2 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' ELSE TYPE1 END ");
    /**
     * Full type 3 label: '-' levels are dropped and the rest are joined with ' + '. Example: TYPE1
     * A, TYPE2 '-' and TYPE3 C give 'A + C'. When all three levels carry the 'Diğer' label, it is
     * shown once.
     */
    private final StringBuilder type3RowDetail = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' WHEN TYPE1 = 'Diğer' AND TYPE2 = 'Diğer' AND TYPE3 = 'Diğer' THEN TYPE3 " +
            "WHEN TYPE2 = '-' AND TYPE3 = '-'  THEN TYPE1 WHEN TYPE2 = '-' AND TYPE3 != '-'  THEN CONCAT(TYPE1, ' + ' , TYPE3) " +
            "WHEN TYPE2 != '-' AND TYPE3 = '-'  THEN CONCAT(TYPE1, ' + ' , TYPE2) ELSE CONCAT(TYPE1, ' + ', TYPE2, ' + ', TYPE3) END ");

    /**
     * One type 1 value filtered: shows type 2 and type 3 joined, or type 3 alone when both carry
     * the 'Diğer' label or both are '-'.
     */
    private final StringBuilder type3RowDetailWithFilter1 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' WHEN (TYPE2 = 'Diğer' AND TYPE3 = 'Diğer') OR (TYPE2 = '-' AND TYPE3 = '-') THEN " +
            "TYPE3  ELSE CONCAT(TYPE2, ' + ', TYPE3) END ");
    /**
     * One type 2 value filtered: shows type 1 and type 3 joined, or type 3 alone when both carry
     * the 'Diğer' label.
     */
    private final StringBuilder type3RowDetailWithFilter2 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' WHEN TYPE1 = 'Diğer' AND TYPE3 = 'Diğer' THEN " +
            "TYPE3 ELSE CONCAT(TYPE1, ' + ', TYPE3) END ");
    /**
     * One type 3 value filtered: shows type 1 and type 2 joined, or type 2 alone when both carry
     * the 'Diğer' label.
     */
    private final StringBuilder type3RowDetailWithFilter3 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' WHEN TYPE1 = 'Diğer' AND TYPE2 = 'Diğer' THEN " +
            "TYPE2 ELSE CONCAT(TYPE1, ' + ', TYPE2) END ");


    /**
     * Type 1 and type 2 each filtered to one value, so only type 3 is left to tell rows apart.
     */
    private final StringBuilder type3RowDetailWithFilter12 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' ELSE TYPE3 END ");
    /**
     * Type 1 and type 3 each filtered to one value, so only type 2 is shown.
     */
    private final StringBuilder type3RowDetailWithFilter13 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' ELSE TYPE2 END ");
    /**
     * Type 2 and type 3 each filtered to one value, so only type 1 is shown.
     */
    private final StringBuilder type3RowDetailWithFilter23 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' ELSE TYPE1 END ");

    /**
     * For Billitem the TYPE is the item's LEVEL3, which innerSelectLevel3 selects.
     */
    private final StringBuilder level3RowDetail = new StringBuilder(" LEVEL3 ");
    /**
     * TYPE of the line type, title and user type breakdowns. Each column is produced by the
     * matching inner select fragment under this exact name.
     */
    private final StringBuilder lineTypeRowDetail = new StringBuilder(" LINETYPE ");
    private final StringBuilder titleRowDetail = new StringBuilder(" TITLE ");
    private final StringBuilder userTypeRowDetail = new StringBuilder(" TYPENAME ");

    /**
     * TYPE of the date detail: the bill date moved to the first day of its month and cast to text,
     * so it can share the TYPE column with the label details.
     */
    private final StringBuilder monthBillDate = new StringBuilder(" CAST(DATEADD(DAY, 1 - DAY(BILLDATE), BILLDATE) AS NVARCHAR) ");
    /**
     * Date detail TYPE with the full bill date, used when request.getFullDate() equals 1.
     */
    private final StringBuilder fullBillDate = new StringBuilder(" CAST(BILLDATE AS NVARCHAR) ");

    /**
     * Closes the TYPE expression and opens the innermost per-line query. DISTINCT drops duplicate
     * rows produced by the joins.
     */
    private final StringBuilder asTypeAndInnerSelectStart = new StringBuilder(" AS TYPE FROM (SELECT DISTINCT ");


    /**
     * Columns that the innermost query of every detail selects: the line ID as LINEID, the
     * displayed department name, and the usage values per line, computed as in the list queries.
     * GRANDTOTALLINECOUNT comes from the line count join, so one of the joinTotalLineCount
     * fragments must be present. Cost columns and type columns are appended after it.
     */
    private final StringBuilder innerSelectCommon =
            new StringBuilder(" BILLDATE, L.DEPARTMENTID, L.COMPANYID , L.ID LINEID, COMPANYNAME, " +
                    "CASE WHEN " +
                        "D.DEPARTMENTNAME IS NULL OR D.DEPARTMENTNAME = 'Tanımsız' " +
                            "THEN " +
                                "CONCAT(COMPANYNAME, ', ???') " +
                            "ELSE D.DEPARTMENTNAME END AS DEPARTMENTNAME," +
                    "DEPARTMENTCODE, GSMNO, GRANDTOTALLINECOUNT, INTERNALVOICE " +
                    "                                     INTERNALVOICE, ISNULL(INNETWORKVOICE, 0) + ISNULL(CROSSNETWORKVOICE, 0) + ISNULL(FIXEDVOICE, 0) AS DOMESTICCALL, " +
                    "ISNULL(INNETWORKSMS, 0) + ISNULL(CROSSNETWORKSMS, 0) + ISNULL(FIXEDSMS, 0)       AS DOMESTICSMS, DOMESTICINTERNET " +
                    "                                   DOMESTICINTERNET, INTERNATIONALVOICE " +
                    "                                INTERNATIONALVOICE, INTERNATIONALSMS " +
                    "                                  INTERNATIONALSMS, ISNULL(ROAMINGOUTGOING, 0) + ISNULL(ROAMINGINCOMING, 0) " +
                    "              AS ROAMINGCALL, ROAMINGSMS " +
                    "                                        ROAMINGSMS, ROAMINGINTERNET " +
                    "                                   ROAMINGINTERNET, DAYSABROAD ");

                    /**
                     * Left-joins per-department sums of line cost and discounted cost.
                     * detailQueryBuilder closes it with a BILLDATE range built from the request's
                     * start and end dates, quoted through escapeLiteral, followed by
                     * remainingInnerSelectGroupBy.
                     */
                    private final StringBuilder remainingInnerSelectLines = new StringBuilder(" LEFT JOIN (SELECT SUM(Li.COST) AS COST, SUM(Li.DISCOUNTEDCOST) AS DISCOUNTEDCOST," +
                            "CASE WHEN DEPARTMENTNAME IS NULL OR DEPARTMENTNAME = 'Tanımsız' THEN" +
                                    " CONCAT(COMPANYNAME, ', ???') ELSE DEPARTMENTNAME END AS DEPARTMENTNAME FROM Lines Li WITH (NOLOCK) " +
                            " LEFT JOIN Company C on C.COMPANYID = Li.COMPANYID " +
                            " LEFT JOIN Department D on D.DEPARTMENTID = Li.DEPARTMENTID ");
                    /**
                     * Groups those sums by department and company name and matches them to the
                     * outer row by the same displayed name expression. itemsValueBillCost then
                     * reads linesValue.COST and linesValue.DISCOUNTEDCOST.
                     */
                    private final StringBuilder remainingInnerSelectGroupBy = new StringBuilder(" GROUP BY DEPARTMENTNAME,COMPANYNAME) linesValue ON linesValue.DEPARTMENTNAME = CASE WHEN D.DEPARTMENTNAME IS NULL OR D.DEPARTMENTNAME = 'Tanımsız' " +
                            "THEN CONCAT(COMPANYNAME, ', ???') ELSE D.DEPARTMENTNAME END ");
    /**
     * The linesValue costs are selected without aggregation, so they join the GROUP BY whenever
     * itemsValueBillCost is used.
     */
    private final StringBuilder innerGroupByLines = new StringBuilder(", linesValue.COST,linesValue.DISCOUNTEDCOST ");
    /**
     * Otherwise the line's own costs are grouped, since itemsBillCost and itemsBillCostLines
     * select them without aggregation.
     */
    private final StringBuilder innerGroupByLinesDate = new StringBuilder(", L.COST,L.DISCOUNTEDCOST ");

    /**
     * Adds the bill item's LEVEL3 for the Billitem detail; innerGroupByLevel3 groups by it.
     */
    private final StringBuilder innerSelectLevel3 = new StringBuilder(", BI.LEVEL3 ");
    /**
     * Line type label CASE, split into pieces so that detailQueryBuilder can put bundle texts
     * between them as SQL string literals: 1 is Voice, 2 Data_Line, 3 M2M, 4 Pos_Line and 5
     * FCT_Line. Any other value falls through to NULL, which getBillDetail shows as '-'.
     * TYPE1NULLCHECK is NULL because no item types are involved.
     */
    private final StringBuilder innerSelectLineType1 = new StringBuilder(", NULL TYPE1NULLCHECK, CASE WHEN L.LINETYPE =1 THEN '");
    private final StringBuilder innerSelectLineType2 = new StringBuilder("' WHEN LINETYPE=2 THEN '");
    private final StringBuilder innerSelectLineType3 = new StringBuilder("' WHEN LINETYPE=3 THEN '");
    private final StringBuilder innerSelectLineType4 = new StringBuilder("' WHEN LINETYPE=4 THEN '");
    private final StringBuilder innerSelectLineType5 = new StringBuilder("' WHEN LINETYPE=5 THEN '");
    /**
     * Closes the last string literal and the CASE, naming the column LINETYPE.
     */
    private final StringBuilder closeInnerSelectLineType = new StringBuilder("' END AS LINETYPE ");


    /**
     * Type 1 label by code. Codes 1, 2, 3, 11, 12 and 4 map to fixed labels, and any other code,
     * NULL included, maps to '?'. TYPE1NULLCHECK marks rows whose item has no type 1;
     * selectAndRowNumber totals these marks later.
     */
    private final StringBuilder innerSelectType1 = new StringBuilder(", CASE WHEN BIT.TYPE1 IS NULL THEN 1 END TYPE1NULLCHECK, " +
            "CASE WHEN " +
            "BIT.TYPE1 = 1 THEN 'Yurtiçi' " +
            "WHEN " +
            "BIT.TYPE1 = 2 THEN 'TR -> YD' " +
            "WHEN " +
            "BIT.TYPE1 = 3 THEN 'Roaming' " +
            "WHEN " +
            "BIT.TYPE1 = 11 THEN 'Maktu Vergiler' " +
            "WHEN " +
            "BIT.TYPE1 = 12 THEN 'Özel' " +
            "WHEN " +
            "BIT.TYPE1 = 4 THEN 'Diğer' ELSE '?' " +
            "END " +
            "                          AS TYPE1 ");

    /**
     * Type 2 label by code. Code 0 becomes '-', which the combined TYPE expressions treat as no
     * second level; unknown codes become '?'.
     */
    private final StringBuilder innerSelectType2 = new StringBuilder(", " +
            "CASE WHEN " +
            "BIT.TYPE2 = 0 THEN '-' " +
            "WHEN " +
            "BIT.TYPE2 = 1 THEN 'Otomatik Paket' " +
            "WHEN " +
            "BIT.TYPE2 = 2 THEN 'Paket' " +
            "WHEN " +
            "BIT.TYPE2 = 3 THEN 'Ek Paket' " +
            "WHEN " +
            "BIT.TYPE2 = 4 THEN 'Paket Dışı Kullanım / Aşım' " +
            "WHEN " +
            "BIT.TYPE2 = 6 THEN 'Diğer' ELSE '?' " +
            "END " +
            "                          AS TYPE2 ");

    /**
     * Type 3 label by code. Codes 7 and 8 use the named parameters :discount and :bulkDiscount,
     * which getBillDetail fills from the bundle's Discount and Bulk_discount entries. Any query
     * that includes this fragment must bind both parameters.
     */
    private final StringBuilder innerSelectType3 = new StringBuilder(", " +
            "CASE WHEN " +
            "BIT.TYPE3 = 0 THEN '-' " +
            "WHEN " +
            "BIT.TYPE3 = 1 THEN 'Bundle' " +
            "WHEN " +
            "BIT.TYPE3 = 2 THEN 'Ses' " +
            "WHEN " +
            "BIT.TYPE3 = 3 THEN 'SMS' " +
            "WHEN " +
            "BIT.TYPE3 = 4 THEN 'Internet' " +
            "WHEN " +
            "BIT.TYPE3 = 6 THEN 'Diğer' " +
            "WHEN " +
            "BIT.TYPE3 = 7 THEN :discount " +
            "WHEN " +
            "BIT.TYPE3 = 8 THEN :bulkDiscount " +
            "ELSE '?' " +
            "END " +
            "                          AS TYPE3 "
    );

    /**
     * The line owner's title, or '-' when the line has no user (USERID 0 or NULL). It needs
     * joinTitle and innerGroupByTitle.
     */
    private final StringBuilder innerSelectTitle = new StringBuilder(", CASE WHEN L.USERID = 0 OR L.USERID IS NULL THEN '-' ELSE U.TITLE END TITLE ");
    /**
     * The line owner's user type name, or '-' when the line has no user. It needs joinUserType and
     * innerGroupByUserType.
     */
    private final StringBuilder innerSelectUserType = new StringBuilder(", CASE WHEN L.USERID = 0 OR L.USERID IS NULL THEN '-' ELSE UT.TYPENAME END TYPENAME ");

    /**
     * Breakdowns that do not use item types have no type 1 to check, so the flag is NULL.
     */
    private final StringBuilder innerSelectNullType1Check = new StringBuilder(", NULL TYPE1NULLCHECK ");

    /**
     * FROM clause of the innermost detail query: lines with their department and company, so the
     * name CASE and COMPANYNAME resolve.
     */
    private final StringBuilder remainingInnerSelect = new StringBuilder(" FROM  Lines L WITH (NOLOCK) " +
            "LEFT JOIN Department D WITH (NOLOCK) on D.DEPARTMENTID  = L.DEPARTMENTID LEFT JOIN Company C WITH (NOLOCK) on C.COMPANYID = L.COMPANYID ");

    /**
     * Undated detail: joins the total number of distinct department and line number pairs, counted
     * over the groups after GROUP BY, as in joinLineCountHideDate but without per-department
     * counts. The subquery is left open for filter joins and a where clause.
     */
    private final StringBuilder joinTotalLineCountHideDate = new StringBuilder(" LEFT JOIN (SELECT DISTINCT DEPARTMENTNAME,COUNT(GSMNO) OVER () GRANDTOTALLINECOUNT " +
            "FROM (SELECT DISTINCT GSMNO, CASE WHEN DEPARTMENTNAME IS NULL OR DEPARTMENTNAME = 'Tanımsız' " +
            "THEN CONCAT(COMPANYNAME, ', ???') ELSE DEPARTMENTNAME END AS DEPARTMENTNAME, USERID FROM Lines L WITH (NOLOCK) " +
            "LEFT JOIN Department D WITH (NOLOCK) on D.DEPARTMENTID = L.DEPARTMENTID LEFT JOIN Company C WITH (NOLOCK) on C.COMPANYID = L.COMPANYID ");
    /**
     * Closes the grand total line count subquery and matches it on the displayed department name.
     */
    private final StringBuilder closeTotalLineCountJoin = new StringBuilder(" ) LTEMP GROUP BY DEPARTMENTNAME, GSMNO) LC ON LC.DEPARTMENTNAME = " +
            "CASE  WHEN " +
            "D.DEPARTMENTNAME IS NULL OR " +
            "D.DEPARTMENTNAME = 'Tanımsız' " +
            "THEN " +
            "CONCAT(COMPANYNAME, ', ???') ELSE D.DEPARTMENTNAME END ");

    /**
     * Dated detail: a constant NULL GRANDTOTALLINECOUNT, so innerSelectCommon still resolves.
     * getBillDetail fills line counts only when dates are hidden.
     */
    private final StringBuilder joinTotalLineCountShowDate = new StringBuilder(" LEFT JOIN (SELECT NULL AS GRANDTOTALLINECOUNT) LC ON 1=1 ");

    /**
     * Joins the line's user so that innerSelectTitle can read TITLE.
     */
    private final StringBuilder joinTitle = new StringBuilder(" LEFT JOIN Users U on U.USERID = L.USERID ");

    /**
     * Joins the line's user and its user type so that innerSelectUserType can read TYPENAME.
     */
    private final StringBuilder joinUserType = new StringBuilder(" LEFT JOIN Users U on U.USERID = L.USERID LEFT JOIN UserTypes UT on UT.ID = U.USERTYPE ");

    /**
     * Grouping of the innermost detail query: one group per line and bill date, with every plain
     * column of innerSelectCommon repeated exactly. The cost columns and the detail-specific keys
     * are appended after it, so each result row is one line within one TYPE group.
     */
    private final StringBuilder innerGroupBy = new StringBuilder(" GROUP BY L.ID, BILLDATE, L.COMPANYID, L.DEPARTMENTID, D.DEPARTMENTNAME,DEPARTMENTCODE, " +
            "COMPANYNAME, GSMNO, GRANDTOTALLINECOUNT, INTERNALVOICE, " +
            "ISNULL(INNETWORKVOICE, 0) + ISNULL(CROSSNETWORKVOICE, 0) + ISNULL(FIXEDVOICE, 0), " +
            " ISNULL(INNETWORKSMS, 0) + ISNULL(CROSSNETWORKSMS, 0) + ISNULL(FIXEDSMS, 0), DOMESTICINTERNET, INTERNATIONALVOICE, INTERNATIONALSMS, " +
            " ISNULL(ROAMINGOUTGOING, 0) + ISNULL(ROAMINGINCOMING, 0), ROAMINGSMS, ROAMINGINTERNET, DAYSABROAD ");
    /**
     * Extra grouping keys that match the optional inner select columns. Each must be appended
     * exactly when its select fragment is. The title and user type keys include L.USERID because
     * their CASE reads it.
     */
    private final StringBuilder innerGroupByLevel3 = new StringBuilder(", BI.LEVEL3 ");
    private final StringBuilder innerGroupByLineType = new StringBuilder(", LINETYPE ");
    private final StringBuilder innerGroupByType1 = new StringBuilder(", BIT.TYPE1 ");
    private final StringBuilder innerGroupByType2 = new StringBuilder(", BIT.TYPE2 ");
    private final StringBuilder innerGroupByType3 = new StringBuilder(", BIT.TYPE3 ");
    private final StringBuilder innerGroupByTitle = new StringBuilder(", U.TITLE, L.USERID ");
    private final StringBuilder innerGroupByUserType = new StringBuilder(", UT.TYPENAME, L.USERID ");
    /**
     * Closes five derived tables, from the innermost per-line query up to the SELECT * that
     * selectLimitRowNumber left open. The WHERE for detail value filters, if any, is written right
     * after it.
     */
    private final StringBuilder closeSelects = new StringBuilder(" ) A) AB ) B) C) D ");
    /**
     * Keyword fragments for the clause builders, padded with spaces so they can be appended with
     * no separator.
     */
    private final StringBuilder between = new StringBuilder(" BETWEEN ");
    private final StringBuilder and = new StringBuilder(" AND ");
    private final StringBuilder or = new StringBuilder(" OR ");
    /**
     * Base GROUP BY of the layer that holds the range delta columns. detailQueryBuilder copies it
     * into a local builder, and buildBetweenClause adds each filtered column to that copy, so
     * every column a filter reads is also grouped.
     */
    private final StringBuilder rangeDeltaGroupBy = new StringBuilder(" GROUP BY COMPANYID, DEPARTMENTID, DEPARTMENTNAME,DEPARTMENTCODE, " +
            "COMPANYNAME, TYPE, TYPE1NULLCHECK, " +
            "BILLCOUNT, TOTALBILLCOUNT, TOTALLINECOUNT, GRANDTOTALLINECOUNT, " +
            "BILLCOST, DISCOUNTEDCOST, CALCULATEDDIFF, " +
            " INTERCOMPANY, DOMESTICCALL, DOMESTICSMS, " +
            "DOMESTICINTERNET, ABROADCALL, ABROADSMS, ROAMINGCALL, ROAMINGSMS, ROAMINGINTERNET, DAYSABROAD ");

    /**
     * Bare column names for the clause builders. Each must equal the alias at the end of the
     * matching window fragment above, for example MINBILLCOUNT from setMinBillCount. The padding
     * spaces let them be appended directly between keywords.
     */
    private final StringBuilder columnMinBillCount = new StringBuilder(" MINBILLCOUNT ");
    private final StringBuilder columnMaxBillCount = new StringBuilder(" MAXBILLCOUNT ");
    private final StringBuilder columnAvgBillCount = new StringBuilder(" AVGBILLCOUNT ");
    private final StringBuilder columnDeltaBillCount = new StringBuilder(" DELTABILLCOUNT ");
    private final StringBuilder columnLeadDeltaBillCount = new StringBuilder(" LEADDELTABILLCOUNT ");
    private final StringBuilder columnMinBillCost = new StringBuilder(" MINBILLCOST ");
    private final StringBuilder columnMaxBillCost = new StringBuilder(" MAXBILLCOST ");
    private final StringBuilder columnAvgBillCost = new StringBuilder(" AVGBILLCOST ");
    private final StringBuilder columnDeltaBillCost = new StringBuilder(" DELTABILLCOST ");
    private final StringBuilder columnLeadDeltaBillCost = new StringBuilder(" LEADDELTABILLCOST ");
    private final StringBuilder columnMinDiscountedCost = new StringBuilder(" MINDISCOUNTEDCOST ");
    private final StringBuilder columnMaxDiscountedCost = new StringBuilder(" MAXDISCOUNTEDCOST ");
    private final StringBuilder columnAvgDiscountedCost = new StringBuilder(" AVGDISCOUNTEDCOST ");
    private final StringBuilder columnDeltaDiscountedCost = new StringBuilder(" DELTADISCOUNTEDCOST ");
    private final StringBuilder columnLeadDeltaDiscountedCost = new StringBuilder(" LEADDELTADISCOUNTEDCOST ");
    private final StringBuilder columnMinCalculatedDiff = new StringBuilder(" MINCALCULATEDDIFF ");
    private final StringBuilder columnMaxCalculatedDiff = new StringBuilder(" MAXCALCULATEDDIFF ");
    private final StringBuilder columnAvgCalculatedDiff = new StringBuilder(" AVGCALCULATEDDIFF ");
    private final StringBuilder columnDeltaCalculatedDiff = new StringBuilder(" DELTACALCULATEDDIFF ");
    private final StringBuilder columnLeadDeltaCalculatedDiff = new StringBuilder(" LEADDELTACALCULATEDDIFF ");
    private final StringBuilder columnMinInterCompany = new StringBuilder(" MININTERCOMPANY ");
    private final StringBuilder columnMaxInterCompany = new StringBuilder(" MAXINTERCOMPANY ");
    private final StringBuilder columnAvgInterCompany = new StringBuilder(" AVGINTERCOMPANY ");
    private final StringBuilder columnDeltaInterCompany = new StringBuilder(" DELTAINTERCOMPANY ");
    private final StringBuilder columnLeadDeltaInterCompany = new StringBuilder(" LEADDELTAINTERCOMPANY ");
    private final StringBuilder columnMinDomesticCall = new StringBuilder(" MINDOMESTICCALL ");
    private final StringBuilder columnMaxDomesticCall = new StringBuilder(" MAXDOMESTICCALL ");
    private final StringBuilder columnAvgDomesticCall = new StringBuilder(" AVGDOMESTICCALL ");
    private final StringBuilder columnDeltaDomesticCall = new StringBuilder(" DELTADOMESTICCALL ");
    private final StringBuilder columnLeadDeltaDomesticCall = new StringBuilder(" LEADDELTADOMESTICCALL ");
    private final StringBuilder columnMinDomesticSms = new StringBuilder(" MINDOMESTICSMS ");
    private final StringBuilder columnMaxDomesticSms = new StringBuilder(" MAXDOMESTICSMS ");
    private final StringBuilder columnAvgDomesticSms = new StringBuilder(" AVGDOMESTICSMS ");
    private final StringBuilder columnDeltaDomesticSms = new StringBuilder(" DELTADOMESTICSMS ");
    private final StringBuilder columnLeadDeltaDomesticSms = new StringBuilder(" LEADDELTADOMESTICSMS ");
    private final StringBuilder columnMinItemBillCost = new StringBuilder(" MINITEMBILLCOST ");
    private final StringBuilder columnMaxItemBillCost = new StringBuilder(" MAXITEMBILLCOST ");
    private final StringBuilder columnAvgItemBillCost = new StringBuilder(" AVGITEMBILLCOST ");
    private final StringBuilder columnDeltaItemBillCost = new StringBuilder(" DELTAITEMBILLCOST ");
    private final StringBuilder columnLeadDeltaItemBillCost = new StringBuilder(" LEADDELTAITEMBILLCOST ");
    private final StringBuilder columnMinItemDiscountedCost = new StringBuilder(" MINITEMDISCOUNTEDCOST ");
    private final StringBuilder columnMaxItemDiscountedCost = new StringBuilder(" MAXITEMDISCOUNTEDCOST ");
    private final StringBuilder columnAvgItemDiscountedCost = new StringBuilder(" AVGITEMDISCOUNTEDCOST ");
    private final StringBuilder columnDeltaItemDiscountedCost = new StringBuilder(" DELTAITEMDISCOUNTEDCOST ");
    private final StringBuilder columnLeadDeltaItemDiscountedCost = new StringBuilder(" LEADDELTAITEMDISCOUNTEDCOST ");
    private final StringBuilder columnMinDomesticInternet = new StringBuilder(" MINDOMESTICINTERNET ");
    private final StringBuilder columnMaxDomesticInternet = new StringBuilder(" MAXDOMESTICINTERNET ");
    private final StringBuilder columnAvgDomesticInternet = new StringBuilder(" AVGDOMESTICINTERNET ");
    private final StringBuilder columnDeltaDomesticInternet = new StringBuilder(" DELTADOMESTICINTERNET ");
    private final StringBuilder columnLeadDeltaDomesticInternet = new StringBuilder(" LEADDELTADOMESTICINTERNET ");
    private final StringBuilder columnMinAbroadCall = new StringBuilder(" MINABROADCALL ");
    private final StringBuilder columnMaxAbroadCall = new StringBuilder(" MAXABROADCALL ");
    private final StringBuilder columnAvgAbroadCall = new StringBuilder(" AVGABROADCALL ");
    private final StringBuilder columnDeltaAbroadCall = new StringBuilder(" DELTAABROADCALL ");
    private final StringBuilder columnLeadDeltaAbroadCall = new StringBuilder(" LEADDELTAABROADCALL ");
    private final StringBuilder columnMinAbroadSms = new StringBuilder(" MINABROADSMS ");
    private final StringBuilder columnMaxAbroadSms = new StringBuilder(" MAXABROADSMS ");
    private final StringBuilder columnAvgAbroadSms = new StringBuilder(" AVGABROADSMS ");
    private final StringBuilder columnDeltaAbroadSms = new StringBuilder(" DELTAABROADSMS ");
    private final StringBuilder columnLeadDeltaAbroadSms = new StringBuilder(" LEADDELTAABROADSMS ");
    private final StringBuilder columnMinRoamingCall = new StringBuilder(" MINROAMINGCALL ");
    private final StringBuilder columnMaxRoamingCall = new StringBuilder(" MAXROAMINGCALL ");
    private final StringBuilder columnAvgRoamingCall = new StringBuilder(" AVGROAMINGCALL ");
    private final StringBuilder columnDeltaRoamingCall = new StringBuilder(" DELTAROAMINGCALL ");
    private final StringBuilder columnLeadDeltaRoamingCall = new StringBuilder(" LEADDELTAROAMINGCALL ");
    private final StringBuilder columnMinRoamingSms = new StringBuilder(" MINROAMINGSMS ");
    private final StringBuilder columnMaxRoamingSms = new StringBuilder(" MAXROAMINGSMS ");
    private final StringBuilder columnAvgRoamingSms = new StringBuilder(" AVGROAMINGSMS ");
    private final StringBuilder columnDeltaRoamingSms = new StringBuilder(" DELTAROAMINGSMS ");
    private final StringBuilder columnLeadDeltaRoamingSms = new StringBuilder(" LEADDELTAROAMINGSMS ");
    private final StringBuilder columnMinRoamingInternet = new StringBuilder(" MINROAMINGINTERNET ");
    private final StringBuilder columnMaxRoamingInternet = new StringBuilder(" MAXROAMINGINTERNET ");
    private final StringBuilder columnAvgRoamingInternet = new StringBuilder(" AVGROAMINGINTERNET ");
    private final StringBuilder columnDeltaRoamingInternet = new StringBuilder(" DELTAROAMINGINTERNET ");
    private final StringBuilder columnLeadDeltaRoamingInternet = new StringBuilder(" LEADDELTAROAMINGINTERNET ");
    /**
     * Closes the layer that computes the MINDELTA and MAXDELTA columns, so the WHERE that follows
     * can filter on them. It is appended only when there are range filters, pairing with the extra
     * fromSelectAll opened for them.
     */
    private final StringBuilder closeDetailFilters = new StringBuilder(" )E ");
    /**
     * Closes the ROW_NUMBER layer and the first totals layer above it. For the details outside the
     * breakdowns, ' ) K ' follows to close the second totals layer.
     */
    private final StringBuilder closeAllDetailFilters = new StringBuilder(" )F )G ");
    /**
     * GROUP BY of the grouped detail select when dates are shown. It repeats each RROWNO CASE
     * expression of the select list verbatim, so the overflow rows of one department and date fall
     * into a single group. It also includes RROWNO itself, so the rows below the cap never merge
     * with each other. Any plain column added to outerSelectDetail or its variants must also be
     * added here and in outerGroupByHideDate.
     */
    private final StringBuilder outerGroupByShowDate = new StringBuilder(" GROUP BY  CASE WHEN RROWNO = @limit THEN NULL ELSE BILLDATE END, COMPANYNAME," +
            "CASE WHEN RROWNO = @limit THEN NULL ELSE LINECOUNT END ,BILLDATE,DEPARTMENTCODE, DEPARTMENTNAME,DEPARTMENTID, COMPANYID, TYPE1NULLCHECK, CASE " +
            "WHEN RROWNO = @limit THEN NULL ELSE BILLCOUNT END, TOTALBILLCOUNT, TOTALLINECOUNT, GRANDTOTALLINECOUNT, " +
            " RROWNO, CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE TYPE END, TOTALDISCOUNTEDCOST, TOTALCALCULATEDDIFF, TOTALINTERCOMPANY," +
            " TOTALDOMESTICCALL, TOTALDOMESTICSMS, TOTALDOMESTICINTERNET, TOTALABROADCALL, TOTALABROADSMS, TOTALROAMINGCALL, TOTALROAMINGSMS, " +
            "TOTALROAMINGINTERNET, TOTALDAYSABROAD, TOTALBILLCOST, DISTINCTCOUNT ");

    /**
     * Undated counterpart of outerGroupByShowDate, without BILLDATE. Custom column names and bill
     * item type total aliases are appended after it, because the grouped select lists them without
     * aggregation.
     */
    private final StringBuilder outerGroupByHideDate = new StringBuilder(" GROUP BY  COMPANYNAME, COMPANYID,DEPARTMENTCODE, DEPARTMENTNAME,DEPARTMENTID, CASE WHEN RROWNO = @limit THEN NULL ELSE LINECOUNT END ,TYPE1NULLCHECK, CASE WHEN RROWNO = @limit THEN NULL ELSE BILLCOUNT END, TOTALBILLCOUNT, TOTALLINECOUNT, GRANDTOTALLINECOUNT, RROWNO, CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE TYPE END, TOTALDISCOUNTEDCOST, TOTALCALCULATEDDIFF, TOTALINTERCOMPANY, TOTALDOMESTICCALL, TOTALDOMESTICSMS, TOTALDOMESTICINTERNET, TOTALABROADCALL, TOTALABROADSMS, TOTALROAMINGCALL, TOTALROAMINGSMS, TOTALROAMINGINTERNET, TOTALDAYSABROAD, TOTALBILLCOST, DISTINCTCOUNT ");
    /**
     * Item cost totals selected by the item variants of the grouped select.
     */
    private final StringBuilder outerGroupByItem = new StringBuilder(",TOTALITEMDISCOUNTEDCOST,TOTALITEMBILLCOST ");
    /**
     * Closes the DENSE_RANK select; the unit min/max where clause then applies to its rows.
     */
    private final StringBuilder closeGroupBy = new StringBuilder(" ) H ");
    /**
     * Closes the fromSelectAll layer and the grand total layer. The DENSERANK page filter and the
     * ORDER BY apply outside them, so grand totals and RCOUNT cover every page.
     */
    private final StringBuilder closeAll = new StringBuilder(" ) I ) J ");
    //endregion

    //region Constructor
    public BillDepartmentReportRepository(final NamedParameterJdbcTemplate jdbcTemplate) {
        // Spring passes in the JDBC template through this constructor; both public queries run
        // through it.
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * Lets a block that reads the ResultSet, and so may throw SQLException, run inline as one
     * expression inside the builder chains. The lambda is cast to this type and process() is
     * called at once.
     */
    @FunctionalInterface
    interface ResultSetProcessor {
        Object process() throws SQLException;
    }


    /**
     * Runs the list query and turns each row into a BillDetailReport of display strings.
     * isBillDate must match the query's shape, because BILLDATE is read only when it is true. No
     * parameters are bound. Rows arrive already ordered and paged by queryBuilder.
     */
    @Override
    public List<BillDetailReport> getBillList(BillListReportRequest request, boolean isBillDate) {
        return this.jdbcTemplate.query(queryBuilder(request, isBillDate).toString(), new MapSqlParameterSource(), (resultSet, rowNum) -> {
            String name = resultSet.getObject("DEPARTMENTNAME") == null ? null : resultSet.getString("DEPARTMENTNAME");
            // A NULL department ID becomes 0 here, while getBillDetail keeps it null.
            Long value = resultSet.getObject("DEPARTMENTID") == null ? 0 : resultSet.getLong("DEPARTMENTID");
            // Digits used for durations; a missing setting means 0 decimals.
            Integer digit = Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint().intValue() : 0;
            String billDate =
                    isBillDate ? resultSet.getObject("BILLDATE") == null ? "-" : resultSet.getString("BILLDATE") : "";

            // At most five custom columns are mapped, matching the optional1 to optional5 fields,
            // and further definitions are ignored. When there are none,
            // resolveOptionalColumnValues leaves the collector arrays unset, and
            // numOptionalColumns 0 keeps the builder from reading them.
            int numOptionalColumns = !request.isHasCustomColumnDefinitions() ? 0 : Math.min(request.getCustomColumnDefinitions().size(), 5);
            // tmp only carries the three value arrays from resolveOptionalColumnValues to the
            // builder below; it is not returned.
            BillDetailReport tmp = new BillDetailReport();
            resolveOptionalColumnValues(request, tmp, resultSet);


            // LinkedHashMap keeps the bill item type aliases in filter order, so the dynamic
            // columns come out in that order.
            Map<String, Object> dynamicValues = new LinkedHashMap<>();
            Map<String, Object> grandTotalDynamicValues = new LinkedHashMap<>();

            BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
            if (billItemTypeFilter != null) {
                // For each alias, the row value and its grand_total_ value are formatted. Aliases
                // containing itemBillCount are counts read as integers; all others are decimals. A
                // NULL decimal becomes a formatted zero. A NULL count becomes '0', because this
                // query has no TYPE column for getFormattedValue to check.
                for (String alias : billItemTypeFilter.getAliases()) {
                    String grandTotalPlaceholder = "grand_total_" + alias;
                    Object columnValue = getFormattedValue(resultSet,
                            alias,
                            alias.contains("itemBillCount") ? "" : "d",
                            request.getDigitsAfterFloatPoint()
                    );
                    Object grandTotalValue = getFormattedValue(
                            resultSet,
                            grandTotalPlaceholder,
                            alias.contains("itemBillCount") ? "" : "d",
                            request.getDigitsAfterFloatPoint()
                    );
                    dynamicValues.put(alias, columnValue);
                    grandTotalDynamicValues.put(grandTotalPlaceholder, grandTotalValue);
                }
            }
            // Usage values that are NULL or zero become null and so show as empty cells, while
            // DAYSABROAD uses getInt and shows 0 for NULL. Durations are rounded by Formatter,
            // parsed back with Double.valueOf and then formatted for the request's duration type.
            // SMS columns are read with getInt, so any fraction is dropped. Grand totals are read
            // with getDouble or getInt and no null check, and JDBC returns 0 for NULL. Item costs
            // are read only with a type filter, because only then does the query select them.
            return BillDetailReport.builder()
                    .organization(((ResultSetProcessor) () -> {
                        // Exports get the plain name. Otherwise ReportUtility wraps the name and
                        // department ID as actionable data, and the multiple variant also takes
                        // the row's bill date when rows are per date.
                        if (Objects.nonNull(request.getExportDefinition())) {
                            return name;
                        } else if (isBillDate) {
                            return MultipleActionableData.builder()
                                    .text(name).values(ReportUtility.buildMultipleActionableDataValueWithCustomRange(
                                            "organization",
                                            "department",
                                            name,
                                            value,
                                            billDate))
                                    .build();
                        } else {
                            return ActionableData.builder()
                                    .text(name)
                                    .values(ReportUtility.buildActionableDataValue("organization", "department", name, value))
                                    .build();
                        }
                    }).process())
                    .organizationId(value)
                    .organizationCode(resultSet.getObject("DEPARTMENTCODE") == null ? "" : resultSet.getString("DEPARTMENTCODE"))
                    .lineCount(resultSet.getObject("LINECOUNT") == null ? "" : String.valueOf(resultSet.getInt("LINECOUNT")))
                    .billCount(resultSet.getObject("BILLCOUNT") == null ? null : String.valueOf(resultSet.getInt("BILLCOUNT")))
                    .cost(resultSet.getObject("BILLCOST") == null ? null :
                            Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("BILLCOST")), request.getDigitsAfterFloatPoint()))
                    .billDate(((ResultSetProcessor) () -> isBillDate ?
                            resultSet.getObject("BILLDATE") == null ? "-" : resultSet.getString("BILLDATE") : "").process().toString())
                    .optional1(numOptionalColumns >= 1 ? tmp.getOptionalValueCollector()[0] : null)
                    .optional2(numOptionalColumns >= 2 ? tmp.getOptionalValueCollector()[1] : null)
                    .optional3(numOptionalColumns >= 3 ? tmp.getOptionalValueCollector()[2] : null)
                    .optional4(numOptionalColumns >= 4 ? tmp.getOptionalValueCollector()[3] : null)
                    .optional5(numOptionalColumns >= 5 ? tmp.getOptionalValueCollector()[4] : null)
                    .dynamicValues(dynamicValues)
                    .interCompany(resultSet.getObject("INTERCOMPANY") != null && resultSet.getDouble("INTERCOMPANY") != 0 ? DateTimeUtility.setDurationOfBillReports(Double.valueOf((Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("INTERCOMPANY")), digit))), request.getDurationType(), digit) : null)
                    .domesticCall(resultSet.getObject("DOMESTICCALL") != null && resultSet.getDouble("DOMESTICCALL") != 0 ? DateTimeUtility.setDurationOfBillReports(Double.valueOf((Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("DOMESTICCALL")), digit))), request.getDurationType(), digit) : null)
                    .domesticSms(resultSet.getObject("DOMESTICSMS") != null && resultSet.getInt("DOMESTICSMS") != 0 ? String.valueOf(resultSet.getInt("DOMESTICSMS")) : null)
                    .domesticInternet(resultSet.getObject("DOMESTICINTERNET") != null && resultSet.getDouble("DOMESTICINTERNET") != 0 ? ReportUtility.readableInternetSize(Double.valueOf(resultSet.getDouble("DOMESTICINTERNET")), request.getDataUnit(), request.getDigitsAfterFloatPoint()) : null)
                    .roamingCall(resultSet.getObject("ROAMINGCALL") != null && resultSet.getDouble("ROAMINGCALL") != 0 ? DateTimeUtility.setDurationOfBillReports(Double.valueOf((Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("ROAMINGCALL")), digit))), request.getDurationType(), digit) : null)
                    .roamingSms(resultSet.getObject("ROAMINGSMS") != null && resultSet.getInt("ROAMINGSMS") != 0 ? String.valueOf(resultSet.getInt("ROAMINGSMS")) : null)
                    .itemCost(request.getHasTypeFilter() ? resultSet.getObject("ITEMBILLCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("ITEMBILLCOST")), request.getDigitsAfterFloatPoint()) : null)
                    .itemDiscountedCost(request.getHasTypeFilter() ? resultSet.getObject("ITEMDISCOUNTEDCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("ITEMDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()) : null)
                    .roamingInternet(resultSet.getObject("ROAMINGINTERNET") != null && resultSet.getDouble("ROAMINGINTERNET") != 0 ? ReportUtility.readableInternetSize(Double.valueOf(resultSet.getDouble("ROAMINGINTERNET")), request.getDataUnit(), request.getDigitsAfterFloatPoint()) : null)
                    .daysAbroad(String.valueOf(resultSet.getInt("DAYSABROAD")))
                    .abroadCall(resultSet.getObject("ABROADCALL") != null && resultSet.getDouble("ABROADCALL") != 0 ? DateTimeUtility.setDurationOfBillReports(Double.valueOf((Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("ABROADCALL")), digit))), request.getDurationType(), digit) : null)
                    .abroadSms(resultSet.getObject("ABROADSMS") != null && resultSet.getInt("ABROADSMS") != 0 ? String.valueOf(resultSet.getInt("ABROADSMS")) : null)
                    .calculatedDiff(resultSet.getObject("CALCULATEDDIFF") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("CALCULATEDDIFF")), request.getDigitsAfterFloatPoint()))
                    .calculatedCost(resultSet.getObject("DISCOUNTEDCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("DISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()))
                    .type1NullCheck(resultSet.getInt("TYPE1NULLCHECK"))
                    .rCount(resultSet.getLong("RCOUNT"))
                    .grandTotalOptional1(numOptionalColumns >= 1 ? tmp.getGrandTotalOptionalValueCollector()[0] : null)
                    .grandTotalOptional2(numOptionalColumns >= 2 ? tmp.getGrandTotalOptionalValueCollector()[1] : null)
                    .grandTotalOptional3(numOptionalColumns >= 3 ? tmp.getGrandTotalOptionalValueCollector()[2] : null)
                    .grandTotalOptional4(numOptionalColumns >= 4 ? tmp.getGrandTotalOptionalValueCollector()[3] : null)
                    .grandTotalOptional5(numOptionalColumns >= 5 ? tmp.getGrandTotalOptionalValueCollector()[4] : null)
                    .grandTotalLineCount(resultSet.getObject("GRANDTOTALLINECOUNT") == null ? "" : String.valueOf(resultSet.getInt("GRANDTOTALLINECOUNT")))
                    .grandTotalBillCount(resultSet.getString("GRANDTOTALBILLCOUNT"))
                    .grandTotalBillCost(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALBILLCOST")), request.getDigitsAfterFloatPoint()))
                    .grandTotalDiscountedCost(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()))
                    .grandTotalCalculatedDiff(Formatter.formatFloatingPoint(String.valueOf
                            (resultSet.getDouble("GRANDTOTALCALCULATEDDIFF")), request.getDigitsAfterFloatPoint()))
                    .grandTotalInternationalSms(String.valueOf(resultSet.getInt("GRANDTOTALABROADSMS")))
                    .grandTotalInternationalCall(DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("GRANDTOTALABROADCALL")), digit)), request.getDurationType(), digit))
                    .grandTotalRoamingCall(DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("GRANDTOTALROAMINGCALL")), digit)), request.getDurationType(), digit))
                    .grandTotalRoamingSms(String.valueOf(resultSet.getInt("GRANDTOTALROAMINGSMS")))
                    .grandTotalRoamingInternet(ReportUtility.readableInternetSize(resultSet.getDouble("GRANDTOTALROAMINGINTERNET"), request.getDataUnit(), request.getDigitsAfterFloatPoint()))
                    .grandTotalDaysAbroad(String.valueOf(resultSet.getInt("GRANDTOTALDAYSABROAD")))
                    .grandTotalItemBillCost(request.getHasTypeFilter() ? Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALITEMBILLCOST")), request.getDigitsAfterFloatPoint()) : null)
                    .grandTotalItemDiscountedCost(request.getHasTypeFilter() ? Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALITEMDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()) : null)
                    .grandTotalDomesticCall(DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("GRANDTOTALDOMESTICCALL")), digit)), request.getDurationType(), digit))
                    .grandTotalDomesticSms(String.valueOf(resultSet.getInt("GRANDTOTALDOMESTICSMS")))
                    .grandTotalDomesticInternet(ReportUtility.readableInternetSize(resultSet.getDouble("GRANDTOTALDOMESTICINTERNET"), request.getDataUnit(), request.getDigitsAfterFloatPoint()))
                    .grandTotalInterCompany(DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("GRANDTOTALINTERCOMPANY")), digit)), request.getDurationType(), digit))
                    .grandTotalDynamicValues(grandTotalDynamicValues)
                    .build();
        });
    }

    /**
     * Runs the detail grid query and maps each row to a BillDetailReport. Each report carries the
     * row's own values in the ...Detail fields, its department's totals in the plain fields, and
     * grand totals over all departments. Several rows share one department, and DENSERANK,
     * DISTINCTCOUNT and RCOUNT are passed on so the caller can group and page them. The only bound
     * parameters are the two discount labels used by the type 3 label CASE.
     */
    @Override
    public List<BillDetailReport> getBillDetail(BillListReportRequest request, ResourceBundle bundle, boolean showBillDate) {

        // Rows show dates only when the detail is not the date itself, since in the date detail
        // the bill date is already the TYPE. The query is still built with showBillDate, so a date
        // detail may carry a BILLDATE column that is not read here.
        boolean showDate = showBillDate && !"date".equals(request.getDetail());
        List<String> subDetails = List.of("title", "linetype", "userType", "date");
        // The four breakdowns keep the cost, discounted cost and difference detail columns even
        // with a type filter. For the other details with a type filter these are left null, and
        // the item costs are shown instead.
        boolean isBreakdown = StringUtils.hasLength(request.getDetail()) && subDetails.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail));
        Integer digit = Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0;

        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        // Both labels are bound as named parameters and appear as type 3 labels for codes 7 and 8.
        mapParams.addValue("discount", bundle.getString("Discount"));
        mapParams.addValue("bulkDiscount", bundle.getString("Bulk_discount"));

        // detailQueryBuilder also receives the bundle, because it inlines the line type labels as
        // literals.
        return jdbcTemplate.query(detailQueryBuilder(request, showBillDate, bundle).toString(), mapParams, (resultSet, i) -> {

            String name = resultSet.getObject("DEPARTMENTNAME") == null ? null : resultSet.getString("DEPARTMENTNAME");
            // A NULL department ID stays null here, unlike in getBillList.
            Long value = resultSet.getObject("DEPARTMENTID") == null ? null : resultSet.getLong("DEPARTMENTID");
            String billDate = showDate ? resultSet.getObject("BILLDATE") == null ? "-" : resultSet.getString("BILLDATE") : "";

            // Same five-column cap as in getBillList. Here the detail is set, so
            // resolveOptionalColumnValues also reads the DETAIL values.
            int numOptionalColumns = !request.isHasCustomColumnDefinitions() ? 0 : Math.min(request.getCustomColumnDefinitions().size(), 5);
            BillDetailReport tmp = new BillDetailReport();
            resolveOptionalColumnValues(request, tmp, resultSet);

            Map<String, Object> dynamicDetailValues = new LinkedHashMap<>();
            Map<String, Object> dynamicValues = new LinkedHashMap<>();
            Map<String, Object> grandTotalDynamicValues = new LinkedHashMap<>();
            BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
            if (billItemTypeFilter != null) {
                // For each alias, the plain alias holds the row's value, total_ + alias holds the
                // department total and grand_total_ + alias holds the grand total. The maps keep
                // filter order.
                for (String alias : billItemTypeFilter.getAliases()) {
                    String grandTotalPlaceholder = "grand_total_" + alias;
                    String totalPlaceholder = "total_" + alias;
                    Object detailValue = getFormattedValue(resultSet, alias, alias.contains("itemBillCount") ? "" : "d", request.getDigitsAfterFloatPoint());
                    Object columnValue = getFormattedValue(resultSet, totalPlaceholder, alias.contains("itemBillCount") ? "" : "d", request.getDigitsAfterFloatPoint());
                    Object grandTotalValue = getFormattedValue(resultSet, grandTotalPlaceholder, alias.contains("itemBillCount") ? "" : "d", request.getDigitsAfterFloatPoint());
                    dynamicDetailValues.put(alias, detailValue);
                    dynamicValues.put(alias, columnValue);
                    grandTotalDynamicValues.put(grandTotalPlaceholder, grandTotalValue);
                }
            }

            // Fields named ...Detail read the row's grouped columns, while the plain fields read
            // the department's TOTAL columns, which repeat on each of its rows. A NULL bill count,
            // including the one on the merged overflow row, becomes '-1' rather than empty. Line
            // counts stay empty when dates are shown, and DISTINCTCOUNT, DENSERANK and RCOUNT are
            // copied as numbers.
            return BillDetailReport.builder()

                    /* Organization columns */
                    .organization(((ResultSetProcessor) () -> {
                        if (Objects.nonNull(request.getExportDefinition())) {
                            return name;
                        } else if (showDate) {
                            return MultipleActionableData.builder()
                                    .text(name)
                                    .values(ReportUtility.buildMultipleActionableDataValueWithCustomRange("organization", "department", name, value, billDate))
                                    .build();
                        } else {
                            return ActionableData.builder()
                                    .text(name)
                                    .values(ReportUtility.buildActionableDataValue("organization", "department", name, value))
                                    .build();
                        }
                    }).process())
                    .organizationId(value)
                    .organizationCode(resultSet.getObject("DEPARTMENTCODE") == null ? "" : resultSet.getString("DEPARTMENTCODE"))
                    .lineCountDetail(resultSet.getObject("LINECOUNT") != null && !showDate ? String.valueOf(resultSet.getInt("LINECOUNT")) : "")
                    .billCountDetail(resultSet.getObject("BILLCOUNT") == null ? "-1" : String.valueOf(resultSet.getInt("BILLCOUNT")))
                    .costDetail(request.getHasTypeFilter() && (!isBreakdown) ? null : resultSet.getObject("BILLCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("BILLCOST")), request.getDigitsAfterFloatPoint()))

                    // ITEM COST DETAIL
                    .itemCostDetail(request.getHasTypeFilter() ? (resultSet.getObject("ITEMBILLCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("ITEMBILLCOST")), request.getDigitsAfterFloatPoint())) : null)
                    // ITEM DISCOUNTED COST DETAIL
                    .itemDiscountedCostDetail(request.getHasTypeFilter() ? (resultSet.getObject("ITEMDISCOUNTEDCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("ITEMDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint())) : null)

                    .calculatedDiffDetail(request.getHasTypeFilter() && (!isBreakdown) ? null : ((resultSet.getObject("CALCULATEDDIFF") == null) ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("CALCULATEDDIFF")), request.getDigitsAfterFloatPoint())))
                    .calculatedCostDetail(request.getHasTypeFilter() && (!isBreakdown) ? null : ((resultSet.getObject("DISCOUNTEDCOST") == null) ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("DISCOUNTEDCOST")), request.getDigitsAfterFloatPoint())))
                    .interCompanyDetail((resultSet.getObject("INTERCOMPANY") != null) && (resultSet.getDouble("INTERCOMPANY") != 0) ? (DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("INTERCOMPANY")), digit)), request.getDurationType(), digit)) : null)
                    .domesticCallDetail((resultSet.getObject("DOMESTICCALL") != null) && (resultSet.getDouble("DOMESTICCALL") != 0) ? (DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("DOMESTICCALL")), digit)), request.getDurationType(), digit)) : null)
                    .domesticSmsDetail((resultSet.getObject("DOMESTICSMS") != null) && (resultSet.getInt("DOMESTICSMS") != 0) ? String.valueOf(resultSet.getInt("DOMESTICSMS")) : null)
                    .domesticInternetDetail((resultSet.getObject("DOMESTICINTERNET") != null) && (resultSet.getDouble("DOMESTICINTERNET") != 0) ? ReportUtility.readableInternetSize(Double.valueOf(resultSet.getDouble("DOMESTICINTERNET")), request.getDataUnit(), request.getDigitsAfterFloatPoint()) : null)
                    .roamingCallDetail((resultSet.getObject("ROAMINGCALL") != null) && (resultSet.getDouble("ROAMINGCALL") != 0) ? (DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("ROAMINGCALL")), digit)), request.getDurationType(), digit)) : null)
                    .roamingSmsDetail((resultSet.getObject("ROAMINGSMS") != null) && (resultSet.getInt("ROAMINGSMS") != 0) ? String.valueOf(resultSet.getInt("ROAMINGSMS")) : null)
                    .roamingInternetDetail((resultSet.getObject("ROAMINGINTERNET") != null) && (resultSet.getDouble("ROAMINGINTERNET") != 0) ? ReportUtility.readableInternetSize(Double.valueOf(resultSet.getDouble("ROAMINGINTERNET")), request.getDataUnit(), request.getDigitsAfterFloatPoint()) : null)
                    .daysAbroadDetail(String.valueOf(resultSet.getInt("DAYSABROAD")))
                    .abroadCallDetail((resultSet.getObject("ABROADCALL") != null) && (resultSet.getDouble("ABROADCALL") != 0) ? (DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("ABROADCALL")), digit)), request.getDurationType(), digit)) : null)
                    .abroadSmsDetail((resultSet.getObject("ABROADSMS") != null) && (resultSet.getInt("ABROADSMS") != 0) ? String.valueOf(resultSet.getInt("ABROADSMS")) : null)

                    /* Optional table columns (detail) */

                    .optional1Detail(numOptionalColumns >= 1 ? tmp.getOptionalDetailValueCollector()[0] : null)
                    .optional2Detail(numOptionalColumns >= 2 ? tmp.getOptionalDetailValueCollector()[1] : null)
                    .optional3Detail(numOptionalColumns >= 3 ? tmp.getOptionalDetailValueCollector()[2] : null)
                    .optional4Detail(numOptionalColumns >= 4 ? tmp.getOptionalDetailValueCollector()[3] : null)
                    .optional5Detail(numOptionalColumns >= 5 ? tmp.getOptionalDetailValueCollector()[4] : null)
                    .dynamicValuesDetail(dynamicDetailValues)

                    /* Static Data Columns */
                    .type1NullCheck(resultSet.getInt("TYPE1NULLCHECK"))
                    .type((resultSet.getObject("TYPE") == null) ? "-" : resultSet.getString("TYPE"))
                    .billDate(((ResultSetProcessor) () -> showDate ? (resultSet.getObject("BILLDATE") == null ? "-" : resultSet.getString("BILLDATE")) : "").process().toString())
                    .lineCount(resultSet.getObject("TOTALLINECOUNT") != null && !showDate ? String.valueOf(resultSet.getInt("TOTALLINECOUNT")) : "")
                    .billCount(resultSet.getObject("TOTALBILLCOUNT") == null ? "-1" : String.valueOf(resultSet.getInt("TOTALBILLCOUNT")))
                    .cost(resultSet.getObject("TOTALBILLCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("TOTALBILLCOST")), request.getDigitsAfterFloatPoint()))
                    .calculatedDiff(resultSet.getObject("TOTALCALCULATEDDIFF") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("TOTALCALCULATEDDIFF")), request.getDigitsAfterFloatPoint()))
                    // ITEM COST
                    .itemCost(request.getHasTypeFilter() ? (resultSet.getObject("TOTALITEMBILLCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("TOTALITEMBILLCOST")), request.getDigitsAfterFloatPoint())) : null)
                    // ITEM DISCOUNTED COST
                    .itemDiscountedCost(request.getHasTypeFilter() ? (resultSet.getObject("TOTALITEMDISCOUNTEDCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("TOTALITEMDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint())) : null)
                    .calculatedCost(resultSet.getObject("TOTALDISCOUNTEDCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("TOTALDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()))
                    .interCompany((resultSet.getObject("TOTALINTERCOMPANY") != null) && (resultSet.getDouble("TOTALINTERCOMPANY") != 0) ? (DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("TOTALINTERCOMPANY")), digit)), request.getDurationType(), digit)) : null)
                    .domesticCall((resultSet.getObject("TOTALDOMESTICCALL") != null) && (resultSet.getDouble("TOTALDOMESTICCALL") != 0) ? (DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("TOTALDOMESTICCALL")), digit)), request.getDurationType(), digit)) : null)
                    .domesticSms((resultSet.getObject("TOTALDOMESTICSMS") != null) && (resultSet.getInt("TOTALDOMESTICSMS") != 0) ? String.valueOf(resultSet.getInt("TOTALDOMESTICSMS")) : null)
                    .domesticInternet((resultSet.getObject("TOTALDOMESTICINTERNET") != null) && (resultSet.getDouble("TOTALDOMESTICINTERNET") != 0) ? ReportUtility.readableInternetSize(Double.valueOf(resultSet.getDouble("TOTALDOMESTICINTERNET")), request.getDataUnit(), request.getDigitsAfterFloatPoint()) : null)
                    .roamingCall((resultSet.getObject("TOTALROAMINGCALL") != null) && (resultSet.getDouble("TOTALROAMINGCALL") != 0) ? (DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("TOTALROAMINGCALL")), digit)), request.getDurationType(), digit)) : null)
                    .roamingSms((resultSet.getObject("TOTALROAMINGSMS") != null) && (resultSet.getInt("TOTALROAMINGSMS") != 0) ? String.valueOf(resultSet.getInt("TOTALROAMINGSMS")) : null)
                    .roamingInternet((resultSet.getObject("TOTALROAMINGINTERNET") != null) && (resultSet.getDouble("TOTALROAMINGINTERNET") != 0) ? ReportUtility.readableInternetSize(Double.valueOf(resultSet.getDouble("TOTALROAMINGINTERNET")), request.getDataUnit(), request.getDigitsAfterFloatPoint()) : null)
                    .daysAbroad(String.valueOf(resultSet.getInt("TOTALDAYSABROAD")))
                    .abroadCall((resultSet.getObject("TOTALABROADCALL") != null) && (resultSet.getDouble("TOTALABROADCALL") != 0) ? (DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("TOTALABROADCALL")), digit)), request.getDurationType(), digit)) : null)
                    .abroadSms((resultSet.getObject("TOTALABROADSMS") != null) && (resultSet.getInt("TOTALABROADSMS") != 0) ? String.valueOf(resultSet.getInt("TOTALABROADSMS")) : null)

                    // Optional columns
                    .optional1(numOptionalColumns >= 1 ? tmp.getOptionalValueCollector()[0] : null)
                    .optional2(numOptionalColumns >= 2 ? tmp.getOptionalValueCollector()[1] : null)
                    .optional3(numOptionalColumns >= 3 ? tmp.getOptionalValueCollector()[2] : null)
                    .optional4(numOptionalColumns >= 4 ? tmp.getOptionalValueCollector()[3] : null)
                    .optional5(numOptionalColumns >= 5 ? tmp.getOptionalValueCollector()[4] : null)
                    .dynamicValues(dynamicValues)

                    .distinctCount(resultSet.getInt("DISTINCTCOUNT"))
                    .denseRank(resultSet.getInt("DENSERANK"))
                    .rCount(resultSet.getLong("RCOUNT"))

                    /* Optional Grand Totals*/
                    .grandTotalOptional1(numOptionalColumns >= 1 ? tmp.getGrandTotalOptionalValueCollector()[0] : null)
                    .grandTotalOptional2(numOptionalColumns >= 2 ? tmp.getGrandTotalOptionalValueCollector()[1] : null)
                    .grandTotalOptional3(numOptionalColumns >= 3 ? tmp.getGrandTotalOptionalValueCollector()[2] : null)
                    .grandTotalOptional4(numOptionalColumns >= 4 ? tmp.getGrandTotalOptionalValueCollector()[3] : null)
                    .grandTotalOptional5(numOptionalColumns >= 5 ? tmp.getGrandTotalOptionalValueCollector()[4] : null)

                    /* Grand totals */
                    .grandTotalLineCount(resultSet.getObject("GRANDTOTALLINECOUNT") != null && !showDate ? String.valueOf(resultSet.getInt("GRANDTOTALLINECOUNT")) : "")
                    .grandTotalBillCount(String.valueOf(resultSet.getInt("GRANDTOTALBILLCOUNT")))
                    .grandTotalBillCost(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALBILLCOST")), request.getDigitsAfterFloatPoint()))
                    .grandTotalDiscountedCost(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()))
                    .grandTotalCalculatedDiff(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALCALCULATEDDIFF")), request.getDigitsAfterFloatPoint()))
                    .grandTotalInternationalSms(String.valueOf(resultSet.getInt("GRANDTOTALABROADSMS")))
                    .grandTotalInternationalCall(DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("GRANDTOTALABROADCALL")), digit)), request.getDurationType(), digit))

                    // ITEM COST
                    .grandTotalItemBillCost(request.getHasTypeFilter() ? Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALITEMBILLCOST")), request.getDigitsAfterFloatPoint()) : null)
                    // ITEM DISCOUNTED COST
                    .grandTotalItemDiscountedCost(request.getHasTypeFilter() ? Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALITEMDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()) : null)

                    .grandTotalRoamingCall(DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("GRANDTOTALROAMINGCALL")), digit)), request.getDurationType(), digit))
                    .grandTotalRoamingSms(String.valueOf(resultSet.getInt("GRANDTOTALROAMINGSMS")))
                    .grandTotalRoamingInternet(ReportUtility.readableInternetSize(resultSet.getDouble("GRANDTOTALROAMINGINTERNET"), request.getDataUnit(), request.getDigitsAfterFloatPoint()))
                    .grandTotalDaysAbroad(String.valueOf(resultSet.getInt("GRANDTOTALDAYSABROAD")))
                    .grandTotalDomesticCall(DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("GRANDTOTALDOMESTICCALL")), digit)), request.getDurationType(), digit))
                    .grandTotalDomesticSms(String.valueOf(resultSet.getInt("GRANDTOTALDOMESTICSMS")))
                    .grandTotalDomesticInternet(ReportUtility.readableInternetSize(resultSet.getDouble("GRANDTOTALDOMESTICINTERNET"), request.getDataUnit(), request.getDigitsAfterFloatPoint()))
                    .grandTotalInterCompany(DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("GRANDTOTALINTERCOMPANY")), digit)), request.getDurationType(), digit))
                    .grandTotalDynamicValues(grandTotalDynamicValues)
                    .build();
        });
    }

    private void resolveOptionalColumnValues(BillListReportRequest request, BillDetailReport report, ResultSet resultSet) throws SQLException {
        if (!request.isHasCustomColumnDefinitions()) {
            return;
        }

        Integer digit = Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0;

        int numOptionalColumns = Math.min(request.getCustomColumnDefinitions().size(), 5);
        boolean hasDetail = Objects.nonNull(request.getDetail());

        Object[] optionalValues = new Object[numOptionalColumns]; // Create an array to store individual column values
        Object[] optionalDetailValues = new Object[numOptionalColumns];
        Object[] grandTotalOptionalValues = new Object[numOptionalColumns];
        for (int j = 0; j < numOptionalColumns; j++) {

            String columnPlaceholderName = request.getCustomColumnDefinitions().get(j).getColumnPlaceholderName();
            if (Objects.isNull(request.getCustomColumnDefinitions().get(j).getBaseColumnDataType())) {
                request.getCustomColumnDefinitions().get(j).setBaseColumnDataType("");
            }
            switch (request.getCustomColumnDefinitions().get(j).getBaseColumnDataType()) {
                case "double" -> {
                    boolean isRate = request.getCustomColumnDefinitions().get(j).getColumnName().contains("%");

                    if (isRate) {
                        optionalValues[j] = CustomColumnBuilder.formatRateValue(
                                resultSet.getObject(columnPlaceholderName),
                                request.getDigitsAfterFloatPoint());
                        grandTotalOptionalValues[j] = CustomColumnBuilder.formatRateValue(
                                resultSet.getObject("GRANDTOTAL"
                                        + columnPlaceholderName),
                                request.getDigitsAfterFloatPoint());

                        if (hasDetail) {
                            optionalDetailValues[j] = CustomColumnBuilder.formatRateValue(
                                    resultSet.getObject(columnPlaceholderName + "DETAIL"),
                                    request.getDigitsAfterFloatPoint());
                        }

                    } else {
                        optionalValues[j] = resultSet.getObject(columnPlaceholderName) != null && resultSet.getDouble(columnPlaceholderName)!=0
                                ? Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble(columnPlaceholderName)), request.getDigitsAfterFloatPoint())
                                : null;
                        grandTotalOptionalValues[j] = resultSet.getObject("GRANDTOTAL" + columnPlaceholderName) != null && resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName)!=0
                                ? Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName)), request.getDigitsAfterFloatPoint())
                                : null;

                        if (hasDetail) {
                            optionalDetailValues[j] = resultSet.getObject(columnPlaceholderName + "DETAIL") != null && resultSet.getDouble(columnPlaceholderName + "DETAIL")!=0
                                    ? Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble(columnPlaceholderName + "DETAIL")), request.getDigitsAfterFloatPoint())
                                    : null;
                        }
                    }
                }
                case "duration" -> {
                    optionalValues[j] = resultSet.getObject(columnPlaceholderName) != null && resultSet.getDouble(columnPlaceholderName)!=0
                            ? DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(
                            Double.toString(resultSet.getDouble(columnPlaceholderName)), digit)), request.getDurationType(), digit)
                            : null;

                    grandTotalOptionalValues[j] = resultSet.getObject("GRANDTOTAL" + columnPlaceholderName) != null && resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName)!=0
                            ? DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(
                            Double.toString(resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName)), digit)), request.getDurationType(), digit)
                            : null;

                    if (hasDetail) {
                        optionalDetailValues[j] = resultSet.getObject(columnPlaceholderName + "DETAIL") != null && resultSet.getDouble(columnPlaceholderName + "DETAIL")!=0
                                ? DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(
                                Double.toString(resultSet.getDouble(columnPlaceholderName + "DETAIL")), digit)), request.getDurationType(), digit)
                                : null;
                    }
                }
                case "byte" -> {
                    optionalValues[j] = resultSet.getObject(columnPlaceholderName) != null && resultSet.getDouble(columnPlaceholderName)!=0
                            ? ReportUtility.readableInternetSize(resultSet.getDouble(columnPlaceholderName), request.getDataUnit(), request.getDigitsAfterFloatPoint())
                            : null;
                    grandTotalOptionalValues[j] = resultSet.getObject("GRANDTOTAL" + columnPlaceholderName) != null && resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName)!=0
                            ? ReportUtility.readableInternetSize(resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName), request.getDataUnit(), request.getDigitsAfterFloatPoint())
                            : null;

                    if (hasDetail) {
                        optionalDetailValues[j] = resultSet.getObject(columnPlaceholderName + "DETAIL") != null && resultSet.getDouble(columnPlaceholderName + "DETAIL")!=0
                                ? ReportUtility.readableInternetSize(resultSet.getDouble(columnPlaceholderName + "DETAIL"), request.getDataUnit(), request.getDigitsAfterFloatPoint())
                                : null;
                    }
                }

                default -> {
                    optionalValues[j] = resultSet.getObject(columnPlaceholderName) != null && resultSet.getInt(columnPlaceholderName)!=0
                            ? String.valueOf(resultSet.getInt(columnPlaceholderName))
                            : null;
                    grandTotalOptionalValues[j] = resultSet.getObject("GRANDTOTAL" + columnPlaceholderName) != null && resultSet.getInt("GRANDTOTAL" + columnPlaceholderName)!=0
                            ? String.valueOf(resultSet.getInt("GRANDTOTAL" + columnPlaceholderName))
                            : null;

                    if (hasDetail) {
                        optionalDetailValues[j] = resultSet.getObject(columnPlaceholderName + "DETAIL") != null && resultSet.getInt(columnPlaceholderName + "DETAIL")!=0
                                ? String.valueOf(resultSet.getInt(columnPlaceholderName + "DETAIL"))
                                : null;
                    }
                }
            }
        }

        report.setOptionalValueCollector(optionalValues);
        report.setOptionalDetailValueCollector(optionalDetailValues);
        report.setGrandTotalOptionalValueCollector(grandTotalOptionalValues);
    }

    private StringBuilder queryBuilder(BillListReportRequest request, boolean isBillDate) {
        BillReportsFilter filter = new BillReportsFilter();
        StringBuilder result = new StringBuilder();

        String tempSort = request.getSort();
        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        }

        // if the order parameter is an item based parameter, but it is never filtered(hastypeFilter is false)
        // then order by organization
        boolean isItemOrder = request.getSort().strip().replace("-", "").equals("itemCost");
        boolean isItemDiscountedOrder = request.getSort().strip().replace("-", "").equals("itemDiscountedCost");

        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        }

        if ((isItemOrder || isItemDiscountedOrder) && !request.getHasTypeFilter()) {
            tempSort = "organization";
        }

        StringBuilder customColumnFormulasAndNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        StringBuilder customGrandTotalColumnNames = new StringBuilder();
        if (request.isHasCustomColumnDefinitions()) {
            for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions() ) {
                customColumnFormulasAndNames.append(", ")
                        .append(customColumnDefinition.getColumnFormula()).append(" ").append(customColumnDefinition.getColumnPlaceholderName());
                customColumnNames.append(", ").append(customColumnDefinition.getColumnPlaceholderName());
                customGrandTotalColumnNames.append(", ")
                        .append(customColumnDefinition.getGrandTotalColumnFormula()).append(" GRANDTOTAL").append(customColumnDefinition.getColumnPlaceholderName());
            }
        }

        StringBuilder billItemTypeFilterColumns = new StringBuilder();
        StringBuilder billItemTypeFilterInnerColumns = new StringBuilder();
        StringBuilder billItemTypeFilterSumPartitionByOrgDate = new StringBuilder();
        StringBuilder billItemTypeFilterSumPartitionByOrg = new StringBuilder();
        StringBuilder billItemTypeFilterGrandTotal = new StringBuilder();
        BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
        if (billItemTypeFilter != null) {
            for (int idx = 0; idx < billItemTypeFilter.getInnerSelect().size(); idx++) {
                billItemTypeFilterColumns.append(", ").append(billItemTypeFilter.getAliases().get(idx));
                billItemTypeFilterInnerColumns.append(", ").append(billItemTypeFilter.getInnerSelect().get(idx));
                billItemTypeFilterSumPartitionByOrgDate.append(billItemTypeFilter.getAggregations().get(idx)).append(" OVER (PARTITION BY DEPARTMENTID, COMPANYID, BILLDATE) ")
                        .append(billItemTypeFilter.getAliases().get(idx)).append(", ");
                billItemTypeFilterSumPartitionByOrg.append(billItemTypeFilter.getAggregations().get(idx)).append(" OVER (PARTITION BY DEPARTMENTID, COMPANYID) ")
                        .append(billItemTypeFilter.getAliases().get(idx)).append(", ");
                billItemTypeFilterGrandTotal.append(", ").append(billItemTypeFilter.getAggregations().get(idx)).append(" OVER () ")
                        .append("grand_total_").append(billItemTypeFilter.getAliases().get(idx));
            }
        }

        result.append((request.getHasTypeFilter() ? outerCountSelectItem : outerCountSelect))
                .append(billItemTypeFilterGrandTotal)
                .append(customGrandTotalColumnNames)
                .append(fromSelectList);
        if (isBillDate) {
            result.append(outerSelect)
                    .append((request.getHasTypeFilter() ? outerSelectItem : ""))
                    .append(billItemTypeFilterColumns)
                    .append(customColumnFormulasAndNames)
                    .append(selectDistinct);
            if (Objects.nonNull(request.getFullDate()) && request.getFullDate().equals(1)) {
                result.append(fullDate);
            } else {
                result.append(monthDate);
            }

            result.append(billItemTypeFilterSumPartitionByOrgDate)
                    .append((request.getHasTypeFilter() ? queryItem : query))
                    .append((request.getHasTypeFilter() ? itemsBillCost : linesBillCost))
                    .append(billItemTypeFilterInnerColumns)
                    .append(fromTables)
                    .append(filter.getLinesWhereClause(request))
                    .append(closeInnerQuery)
                    .append((request.getHasTypeFilter() ? joinBillItems : ""))
                    .append(joinLineCountShowDate)
                    .append(filter.getWhereClause(request))
                    .append(groupBy)
                    .append(linesBillCostGroupBy);
        } else {
            result.append(outerSelectBill)
                    .append((request.getHasTypeFilter() ? outerSelectItem : ""))
                    .append(billItemTypeFilterColumns)
                    .append(customColumnFormulasAndNames)
                    .append(selectDistinct)
                    .append(billItemTypeFilterSumPartitionByOrg)
                    .append((request.getHasTypeFilter() ? queryBillItem : queryBill))
                    .append((request.getHasTypeFilter() ? itemsBillCost : linesBillCost))
                    .append(billItemTypeFilterInnerColumns)
                    .append(fromTablesWithoutDate)
                    .append(filter.getLinesWhereClause(request))
                    .append(closeInnerQuery)
                    .append((request.getHasTypeFilter() ? joinBillItems : ""))
                    .append(joinLineCountHideDate)
                    .append((request.getHasTypeFilter() ? joinBillItems : ""))
                    .append(request.getHasTypeFilter() ? filter.getWhereClause(request) : filter.getLinesWhereClause(request))
                    .append(closeLineCountJoin)
                    .append(filter.getWhereClause(request))
                    .append(groupByBill)
                    .append(linesBillCostGroupBy);

        }

        result.append(closeSelect);
        result.append(closeCountQuery).append(BillReportsUtility.unitMinMaxValueFilterWhereClause(request, false, false));

        sort(request, result, tempSort, isBillDate);
        long fetch = ReportHelper.delegateSizeOfReports((long) request.getPerPage(), request.getTop());

        boolean existsTop = !request.getPage().equals(1) && Objects.nonNull(request.getTop()) &&
                ((request.getPerPage() * request.getPage()) > request.getTop());

        result.append(" OFFSET ")
                .append(ReportHelper.resolveOffset(request))
                .append(" ROWS FETCH NEXT ")
                .append(ReportHelper.resolveFetch(request))
                .append(" ROWS ONLY");

        getLogger().debug("QUERY:: " + result);

        return result;
    }


    //region Append method

    private StringBuilder detailQueryBuilder(BillListReportRequest request, boolean showBillDate, ResourceBundle bundle) {
        BillReportsFilter filter = new BillReportsFilter();

        //SET TEMP SORT TO SORT
        StringBuilder queryBuilder = new StringBuilder();
        String tempSort = request.getSort();

        boolean isItemOrder = (request.getSort().strip().replace("-", "")).equals("itemCost");
        boolean isItemDiscountedOrder = (request.getSort().strip().replace("-", "")).equals("itemDiscountedCost");
        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-"))
            tempSort = request.getSort().substring(1);
        if ((isItemOrder || isItemDiscountedOrder) && !request.getHasTypeFilter())
            tempSort = "organization";


        boolean typeFilter = request.getHasTypeFilter();
        boolean isNotDateDetail = Objects.nonNull(request.getDetail()) && !"date".equals(request.getDetail());
        List<String> subDetails = List.of("title", "linetype", "userType", "date");

        //SET IF IS A BREAKDOWN
        boolean isBreakdown = StringUtils.hasLength(request.getDetail()) &&
                subDetails.stream()
                        .anyMatch(subDetail -> request.getDetail().equals(subDetail));

        //SET IF BILL CUSTOM COLUMN
        StringBuilder customColumnFormulasAndDetailNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        StringBuilder customDetailColumnNames = new StringBuilder();
        StringBuilder customTotalColumnNames = new StringBuilder();
        StringBuilder customGrandTotalColumnNames = new StringBuilder();

        boolean hideCustomColumnDetails = List.of("Billitemtype_L1", "Billitemtype_L2",
                "Billitemtype_L3", "Billitem").contains(request.getDetail());

        if (request.isHasCustomColumnDefinitions())
            for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {

                customColumnFormulasAndDetailNames
                        .append(", ")
                        .append(hideCustomColumnDetails ? "0 AS " :
                                customColumnDefinition.getColumnFormula())
                        .append(" ")
                        .append(customColumnDefinition.getColumnPlaceholderName())
                        .append("DETAIL");

                customColumnNames
                        .append(", ")
                        .append(customColumnDefinition.getColumnPlaceholderName());

                customDetailColumnNames
                        .append(", ")
                        .append("SUM(")
                        .append(customColumnDefinition.getColumnPlaceholderName())
                        .append("DETAIL")
                        .append(") ")
                        .append(customColumnDefinition.getColumnPlaceholderName())
                        .append("DETAIL");

                customTotalColumnNames
                        .append(", ")
                        .append(customColumnDefinition.getTotalColumnFormula()
                                .replace(":detail", "DEPARTMENTID, COMPANYID"
                                        .concat(showBillDate ? ", BILLDATE" : "")))
                        .append(" ")
                        .append(customColumnDefinition.getColumnPlaceholderName());

                customGrandTotalColumnNames
                        .append(", ")
                        .append(customColumnDefinition.getGrandTotalColumnFormula())
                        .append(" GRANDTOTAL")
                        .append(customColumnDefinition.getColumnPlaceholderName());
            }
        //SET IF BILLITEMTYPE FILTER
        StringBuilder billItemTypeFilterColumns = new StringBuilder();
        StringBuilder billItemTypeFilterInnerColumns = new StringBuilder();
        StringBuilder billItemTypeFilterSumPartition = new StringBuilder();
        StringBuilder billItemTypeFilterGrandTotal = new StringBuilder();
        StringBuilder billItemTypeFilterTotal = new StringBuilder();
        StringBuilder billItemFilterTotalColumns = new StringBuilder();
        StringBuilder billItemFilterBillItemCountTotalColumns = new StringBuilder();
        StringBuilder billItemFilterJoinColumns = new StringBuilder();
        StringBuilder billItemTypeFilterDetail = new StringBuilder();


        BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
        if (billItemTypeFilter != null) {
            for (int idx = 0; idx < billItemTypeFilter.getInnerSelect().size(); idx++) {
                billItemTypeFilterColumns
                        .append(", ")
                        .append(billItemTypeFilter.getAliases().get(idx));
                billItemFilterTotalColumns
                        .append(", ")
                        .append(billItemTypeFilter.getTotalAliases().get(idx));
                billItemTypeFilterSumPartition
                        .append(billItemTypeFilter.getAggregations().get(idx))
                        .append(" OVER (PARTITION BY DEPARTMENTID, COMPANYID")
                        .append(showBillDate ? ", BILLDATE" : "")
                        .append(", TYPE) ")
                        .append(billItemTypeFilter.getAliases().get(idx))
                        .append(", ");
                billItemTypeFilterInnerColumns
                        .append(", ")
                        .append(billItemTypeFilter.getInnerSelect().get(idx));
                billItemFilterJoinColumns
                        .append(showBillDate ? billItemTypeFilter.getJoinWithBillDate().get(idx) :
                                billItemTypeFilter.getJoinWoBillDate().get(idx));
                if (!billItemTypeFilter.getAggregations().get(idx).contains("itemBillCount")) {
                    billItemTypeFilterDetail
                            .append(", ")
                            .append(billItemTypeFilter.getAggregations().get(idx))
                            .append(billItemTypeFilter.getAliases().get(idx));
                    billItemTypeFilterTotal
                            .append(", ")
                            .append(billItemTypeFilter.getAggregations().get(idx))
                            .append(" OVER (PARTITION BY DEPARTMENTID, COMPANYID")
                            .append(showBillDate ? ", BILLDATE" : "")
                            .append(") ")
                            .append("total_")
                            .append(billItemTypeFilter.getAliases().get(idx));
                    billItemTypeFilterGrandTotal
                            .append(", ")
                            .append(billItemTypeFilter.getAggregations().get(idx))
                            .append(" OVER () ")
                            .append("grand_total_")
                            .append(billItemTypeFilter.getAliases().get(idx));
                } else {
                    billItemTypeFilterDetail
                            .append(", ")
                            .append(" CASE WHEN RROWNO = @limit THEN NULL ELSE ")
                            .append(billItemTypeFilter.getAggregations().get(idx))
                            .append(" END ")
                            .append(billItemTypeFilter.getAliases().get(idx));
                    billItemTypeFilterGrandTotal
                            .append(", CAST(ROUND(SUM(CAST(")
                            .append(billItemTypeFilter.getTotalAliases().get(idx))
                            .append(" AS DECIMAL(19, 2)) / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER (), 0) AS BIGINT) ")
                            .append("grand_total_")
                            .append(billItemTypeFilter.getAliases().get(idx));
                }
            }
            billItemTypeFilter.getTotalAliases().stream().filter(tAlias -> tAlias.contains("itemBillCount")).forEach(s -> billItemFilterBillItemCountTotalColumns.append(", ").append(s));
            billItemTypeFilter.getTotalAliases().stream().filter(tAlias -> tAlias.contains("itemBillCount")).forEach(s -> billItemTypeFilterColumns.append(", ").append(s));
            billItemTypeFilter.getTotalAliases().stream().filter(tAlias -> tAlias.contains("itemBillCount")).forEach(s -> billItemTypeFilterSumPartition.append(s).append(", "));
            billItemTypeFilter.getTotalAliases().stream().filter(tAlias -> tAlias.contains("itemBillCount")).forEach(s -> billItemTypeFilterInnerColumns.append(", ").append(s));

        }

        queryBuilder
                .append(declareLimit)
                .append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                .append("; ")
                .append(isNotDateDetail ? typeFilter ? outerOuterSelectDetailWithoutDateDetailItem : outerOuterSelectDetailWithoutDateDetail : typeFilter ? outerOuterSelectDetailItem : outerOuterSelectDetail)
                .append(customGrandTotalColumnNames)
                .append(billItemTypeFilterGrandTotal)
                .append(fromSelectAll)
                .append(" FROM ( SELECT ")
                .append(openDenseRank);
        sortDenseRank(request, queryBuilder, tempSort, showBillDate && isNotDateDetail);
        queryBuilder
                .append(closeDenseRank);

        if (showBillDate)
            queryBuilder
                    .append(selectBillDateLimit);
        queryBuilder
                .append(isNotDateDetail && !isBreakdown ? typeFilter ?
                        outerSelectDetailWithoutDateItem : outerSelectDetailWithoutDate : typeFilter ? outerSelectDetailItem : outerSelectDetail)
                .append(customDetailColumnNames)
                .append(customColumnNames)
                .append(billItemTypeFilterDetail)
                .append(billItemFilterTotalColumns);
        queryBuilder
                .append(isNotDateDetail && !isBreakdown  ?
                        showBillDate ?
                                selectSumWithoutDateDetailWithBillDate :
                                selectSumWithoutDateDetail :
                        typeFilter ?
                                showBillDate ?
                                        selectSumItemDate :
                                        selectSumItem :
                                showBillDate ?
                                        selectSumDate :
                                        selectSum);
        if (typeFilter)
            queryBuilder
                    .append(showBillDate ? isBreakdown ? "" : selectInnerSumWithoutDateDetailWithBillDateItem :
                            isBreakdown ? "" : selectInnerSumWithoutDateDetailItem);
        else
            queryBuilder
                    .append(showBillDate ?
                            isNotDateDetail && !isBreakdown ? innerSumWithoutDateDetailWithBillDate : ""
                            : isNotDateDetail && !isBreakdown ? innerSumWithoutDateDetail : "");

        queryBuilder
                .append(customTotalColumnNames)
                .append(billItemTypeFilterTotal)
                .append(showBillDate ? selectLimitRowNumberWithBillDate : selectLimitRowNumber)
                .append(customColumnFormulasAndDetailNames);

        // Min and Max of Deltas
        List<DetailValueFilters> rangeDeltaValueFilters = request.getDetailValueFilters().stream()
                .filter(dvf -> DetailFilterFunctions.MIN_DELTA.getValue().equals(dvf.getFunction())
                        || DetailFilterFunctions.MAX_DELTA.getValue().equals(dvf.getFunction()))
                .collect(Collectors.toCollection(ArrayList::new));

        // Range delta columns for each min/max delta filter
        if (!rangeDeltaValueFilters.isEmpty()) {
            for (DetailValueFilters detailValueFilters : rangeDeltaValueFilters) {
                switch (detailValueFilters.getColumn()) {
                    case "billCount" -> appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(),
                            setMinDeltaBillCount.toString(), setMinLeadDeltaBillCount.toString(),
                            setMaxDeltaBillCount.toString(), setMaxLeadDeltaBillCount.toString());
                    case "cost" -> appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(), setMinDeltaBillCost.toString(), setMinLeadDeltaBillCost.toString(), setMaxDeltaBillCost.toString(), setMaxLeadDeltaBillCost.toString());
                    case "calculatedCost" ->
                            appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(), setMinDeltaDiscountedCost.toString(), setMinLeadDeltaDiscountedCost.toString(), setMaxDeltaDiscountedCost.toString(), setMaxLeadDeltaDiscountedCost.toString());
                    case "calculatedDiff" ->
                            appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(), setMinDeltaCalculatedDiff.toString(), setMinLeadDeltaCalculatedDiff.toString(), setMaxDeltaCalculatedDiff.toString(), setMaxLeadDeltaCalculatedDiff.toString());
                    case "interCompany" ->
                            appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(), setMinDeltaInterCompany.toString(), setMinLeadDeltaInterCompany.toString(), setMaxDeltaInterCompany.toString(), setMaxLeadDeltaInterCompany.toString());
                    case "domesticCall" ->
                            appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(), setMinDeltaDomesticCall.toString(), setMinLeadDeltaDomesticCall.toString(), setMaxDeltaDomesticCall.toString(), setMaxLeadDeltaDomesticCall.toString());
                    case "domesticSms" ->
                            appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(), setMinDeltaDomesticSms.toString(), setMinLeadDeltaDomesticSms.toString(), setMaxDeltaDomesticSms.toString(), setMaxLeadDeltaDomesticSms.toString());
                    case "domesticInternet" ->
                            appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(), setMinDeltaDomesticInternet.toString(), setMinLeadDeltaDomesticInternet.toString(), setMaxDeltaDomesticInternet.toString(), setMaxLeadDeltaDomesticInternet.toString());
                    case "roamingCall" ->
                            appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(), setMinDeltaRoamingCall.toString(), setMinLeadDeltaRoamingCall.toString(), setMaxDeltaRoamingCall.toString(), setMaxLeadDeltaRoamingCall.toString());
                    case "roamingSms" ->
                            appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(), setMinDeltaRoamingSms.toString(), setMinLeadDeltaRoamingSms.toString(), setMaxDeltaRoamingSms.toString(), setMaxLeadDeltaRoamingSms.toString());
                    case "roamingInternet" ->
                            appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(), setMinDeltaRoamingInternet.toString(), setMinLeadDeltaRoamingInternet.toString(), setMaxDeltaRoamingInternet.toString(), setMaxLeadDeltaRoamingInternet.toString());
                    case "abroadCall" ->
                            appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(), setMinDeltaAbroadCall.toString(), setMinLeadDeltaAbroadCall.toString(), setMaxDeltaAbroadCall.toString(), setMaxLeadDeltaAbroadCall.toString());
                    case "abroadSms" ->
                            appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(), setMinDeltaAbroadSms.toString(), setMinLeadDeltaAbroadSms.toString(), setMaxDeltaAbroadSms.toString(), setMaxLeadDeltaAbroadSms.toString());
                    case "itemCost" -> appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(), setMinDeltaItemBillCost.toString(), setMinLeadDeltaItemBillCost.toString(), setMaxDeltaItemBillCost.toString(), setMaxLeadDeltaItemBillCost.toString());
                    case "itemDiscountedCost" ->
                            appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(), setMinDeltaItemDiscountedCost.toString(), setMinLeadDeltaItemDiscountedCost.toString(), setMaxDeltaItemDiscountedCost.toString(), setMaxLeadDeltaItemDiscountedCost.toString());
                }
            }

            queryBuilder
                    .append(fromSelectAll);
        }

        // Detail Value Filters
        if (request.isHasDetailValueFilters()) {
            List<DetailValueFilters> uniqueDetailFilters = request.getDetailValueFilters().stream().distinct().collect(Collectors.toCollection(ArrayList::new));

            for (DetailValueFilters detailValueFilters : uniqueDetailFilters) {
                if (!detailValueFilters.getFunction().equals(DetailFilterFunctions.DELTA.getValue()) &&
                        !detailValueFilters.getFunction().equals(DetailFilterFunctions.MIN_DELTA.getValue()) &&
                        !detailValueFilters.getFunction().equals(DetailFilterFunctions.MAX_DELTA.getValue()))
                    continue;
                switch (detailValueFilters.getColumn()) {
                    case "billCount" ->
                            queryBuilder.append(queryBuilder.indexOf(setLeadDeltaBillCount.toString()) == -1 ? setLeadDeltaBillCount : "");
                    case "cost" ->
                            queryBuilder.append(queryBuilder.indexOf(setLeadDeltaBillCost.toString()) == -1 ? setLeadDeltaBillCost : "");
                    case "calculatedCost" ->
                            queryBuilder.append(queryBuilder.indexOf(setLeadDeltaDiscountedCost.toString()) == -1 ? setLeadDeltaDiscountedCost : "");
                    case "calculatedDiff" ->
                            queryBuilder.append(queryBuilder.indexOf(setLeadDeltaCalculatedDiff.toString()) == -1 ? setLeadDeltaCalculatedDiff : "");
                    case "interCompany" ->
                            queryBuilder.append(queryBuilder.indexOf(setLeadDeltaInterCompany.toString()) == -1 ? setLeadDeltaInterCompany : "");
                    case "domesticCall" ->
                            queryBuilder.append(queryBuilder.indexOf(setLeadDeltaDomesticCall.toString()) == -1 ? setLeadDeltaDomesticCall : "");
                    case "domesticSms" ->
                            queryBuilder.append(queryBuilder.indexOf(setLeadDeltaDomesticSms.toString()) == -1 ? setLeadDeltaDomesticSms : "");
                    case "domesticInternet" ->
                            queryBuilder.append(queryBuilder.indexOf(setLeadDeltaDomesticInternet.toString()) == -1 ? setLeadDeltaDomesticInternet : "");
                    case "roamingCall" ->
                            queryBuilder.append(queryBuilder.indexOf(setLeadDeltaRoamingCall.toString()) == -1 ? setLeadDeltaRoamingCall : "");
                    case "roamingSms" ->
                            queryBuilder.append(queryBuilder.indexOf(setLeadDeltaRoamingSms.toString()) == -1 ? setLeadDeltaRoamingSms : "");
                    case "roamingInternet" ->
                            queryBuilder.append(queryBuilder.indexOf(setLeadDeltaRoamingInternet.toString()) == -1 ? setLeadDeltaRoamingInternet : "");
                    case "abroadCall" ->
                            queryBuilder.append(queryBuilder.indexOf(setLeadDeltaAbroadCall.toString()) == -1 ? setLeadDeltaAbroadCall : "");
                    case "abroadSms" ->
                            queryBuilder.append(queryBuilder.indexOf(setLeadDeltaAbroadSms.toString()) == -1 ? setLeadDeltaAbroadSms : "");
                    case "itemCost" ->
                            queryBuilder.append(queryBuilder.indexOf(setLeadDeltaItemBillCost.toString()) == -1 ? setLeadDeltaItemBillCost : "");
                    case "itemDiscountedCost" ->
                            queryBuilder.append(queryBuilder.indexOf(setLeadDeltaItemDiscountedCost.toString()) == -1 ? setLeadDeltaItemDiscountedCost : "");
                }
            }

        }

        queryBuilder
                .append(fromSelect)
                .append(distinct);

        if (showBillDate)
            queryBuilder
                    .append(fullDate);
        queryBuilder
                .append(selectAndRowNumber)
                .append(billItemTypeFilterColumns)
                .append(typeFilter ? selectAndRowNumberItem : "");

        // Detail Value Filters
        if (request.isHasDetailValueFilters()) {
            List<DetailValueFilters> uniqueDetailFilters = request.getDetailValueFilters().stream().distinct().collect(Collectors.toCollection(ArrayList::new));

            for (DetailValueFilters detailValueFilters : uniqueDetailFilters) {
                switch (detailValueFilters.getColumn()) {
                    case "billCount" ->
                            setDetailColumns(queryBuilder, detailValueFilters, setMinBillCount.toString(), setMaxBillCount.toString(), setAvgBillCount.toString(), setDeltaBillCount.toString());
                    case "cost" ->
                            setDetailColumns(queryBuilder, detailValueFilters, setMinBillCost.toString(), setMaxBillCost.toString(), setAvgBillCost.toString(), setDeltaBillCost.toString());
                    case "calculatedCost" ->
                            setDetailColumns(queryBuilder, detailValueFilters, setMinDiscountedCost.toString(), setMaxDiscountedCost.toString(), setAvgDiscountedCost.toString(), setDeltaDiscountedCost.toString());
                    case "calculatedDiff" ->
                            setDetailColumns(queryBuilder, detailValueFilters, setMinCalculatedDiff.toString(), setMaxCalculatedDiff.toString(), setAvgCalculatedDiff.toString(), setDeltaCalculatedDiff.toString());
                    case "interCompany" ->
                            setDetailColumns(queryBuilder, detailValueFilters, setMinInterCompany.toString(), setMaxInterCompany.toString(), setAvgInterCompany.toString(), setDeltaInterCompany.toString());
                    case "domesticCall" ->
                            setDetailColumns(queryBuilder, detailValueFilters, setMinDomesticCall.toString(), setMaxDomesticCall.toString(), setAvgDomesticCall.toString(), setDeltaDomesticCall.toString());
                    case "domesticSms" ->
                            setDetailColumns(queryBuilder, detailValueFilters, setMinDomesticSms.toString(), setMaxDomesticSms.toString(), setAvgDomesticSms.toString(), setDeltaDomesticSms.toString());
                    case "domesticInternet" ->
                            setDetailColumns(queryBuilder, detailValueFilters, setMinDomesticInternet.toString(), setMaxDomesticInternet.toString(), setAvgDomesticInternet.toString(), setDeltaDomesticInternet.toString());
                    case "roamingCall" ->
                            setDetailColumns(queryBuilder, detailValueFilters, setMinRoamingCall.toString(), setMaxRoamingCall.toString(), setAvgRoamingCall.toString(), setDeltaRoamingCall.toString());
                    case "roamingSms" ->
                            setDetailColumns(queryBuilder, detailValueFilters, setMinRoamingSms.toString(), setMaxRoamingSms.toString(), setAvgRoamingSms.toString(), setDeltaRoamingSms.toString());
                    case "roamingInternet" ->
                            setDetailColumns(queryBuilder, detailValueFilters, setMinRoamingInternet.toString(), setMaxRoamingInternet.toString(), setAvgRoamingInternet.toString(), setDeltaRoamingInternet.toString());
                    case "abroadCall" ->
                            setDetailColumns(queryBuilder, detailValueFilters, setMinAbroadCall.toString(), setMaxAbroadCall.toString(), setAvgAbroadCall.toString(), setDeltaAbroadCall.toString());
                    case "abroadSms" ->
                            setDetailColumns(queryBuilder, detailValueFilters, setMinAbroadSms.toString(), setMaxAbroadSms.toString(), setAvgAbroadSms.toString(), setDeltaAbroadSms.toString());
                    case "itemCost" ->
                            setDetailColumns(queryBuilder, detailValueFilters, setMinItemBillCost.toString(), setMaxItemBillCost.toString(), setAvgItemBillCost.toString(), setDeltaItemBillCost.toString());
                    case "itemDiscountedCost" ->
                            setDetailColumns(queryBuilder, detailValueFilters, setMinItemDiscountedCost.toString(), setMaxItemDiscountedCost.toString(), setAvgItemDiscountedCost.toString(), setDeltaItemDiscountedCost.toString());

                }
            }
        }

        queryBuilder
                .append(fromSelect)
                .append(distinct);

        if (showBillDate) {
            if (Objects.nonNull(request.getFullDate()) && request.getFullDate().equals(1))
                queryBuilder
                        .append(fullDate);
            else
                queryBuilder
                        .append(monthDate);
            queryBuilder
                    .append(billItemTypeFilterSumPartition)
                    .append(typeFilter ? selectSumDetailsShowDateWithItem : selectSumDetailsShowDate);
        } else
            queryBuilder
                    .append(billItemTypeFilterSumPartition)
                    .append(typeFilter ? selectSumDetailsHideDate : selectSumDetailsHideDateWithItem);
        switch (request.getDetail()) {
            case "Billitemtype_L1" -> {
                queryBuilder
                        .append(type1RowDetail)
                        .append(asTypeAndInnerSelectStart)
                        .append(innerSelectCommon)
                        .append(request.getHasTypeFilter() && !showBillDate ?
                                itemsValueBillCost :
                                typeFilter ?
                                        itemsBillCost :
                                        itemsBillCostitem)
                        .append(billItemTypeFilterInnerColumns)
                        .append(innerSelectType1)
                        .append(remainingInnerSelect)
                        .append(billItemFilterJoinColumns);
                if (request.getHasTypeFilter() && !showBillDate)
                    queryBuilder
                            .append(remainingInnerSelectLines)
                            .append(" WHERE ( BILLDATE BETWEEN ' ")
                            .append(escapeLiteral(request.getDateStart()))
                            .append(" ' AND ' ")
                            .append(escapeLiteral(request.getDateEnd()))
                            .append(" ') ")
                            .append(remainingInnerSelectGroupBy);
                queryBuilder
                        .append(joinBillItems);
                if (showBillDate)
                    queryBuilder
                            .append(joinTotalLineCountShowDate);
                else
                    queryBuilder
                            .append(joinTotalLineCountHideDate)
                            .append(request.getHasTypeFilter() ? joinBillItems : "")
                            .append(request.getHasTypeFilter() ? filter.getWhereClause(request) : filter.getLinesWhereClause(request))
                            .append(closeTotalLineCountJoin);
                queryBuilder
                        .append(filter.getWhereClause(request))
                        .append(innerGroupBy)
                        .append(request.getHasTypeFilter() && !showBillDate ? innerGroupByLines : innerGroupByLinesDate)
                        .append(innerGroupByType1);
            }

            case "Billitemtype_L2" -> {
                if (Objects.nonNull(request.getType2()) && Objects.nonNull(request.getType1())) {
                    queryBuilder
                            .append(type2RowDetail);
                } else if (Objects.nonNull(request.getType1()) && request.getType1().size() == 1) {
                    queryBuilder
                            .append(type2RowDetailWithFilter1);
                } else if (Objects.nonNull(request.getType2()) && request.getType2().size() == 1) {
                    queryBuilder
                            .append(type2RowDetailWithFilter2);
                } else {
                    queryBuilder
                            .append(type2RowDetail);
                }
                queryBuilder
                        .append(asTypeAndInnerSelectStart)
                        .append(innerSelectCommon)
                        .append(request.getHasTypeFilter() && !showBillDate ?
                                itemsValueBillCost :
                                typeFilter ?
                                        itemsBillCost :
                                        itemsBillCostitem)
                        .append(billItemTypeFilterInnerColumns)
                        .append(innerSelectType1)
                        .append(innerSelectType2)
                        .append(remainingInnerSelect)
                        .append(billItemFilterJoinColumns);
                if (request.getHasTypeFilter() && !showBillDate)
                    queryBuilder
                            .append(remainingInnerSelectLines)
                            .append(" WHERE ( BILLDATE BETWEEN ' ")
                            .append(escapeLiteral(request.getDateStart()))
                            .append(" ' AND ' ")
                            .append(escapeLiteral(request.getDateEnd()))
                            .append(" ') ")
                            .append(remainingInnerSelectGroupBy);
                queryBuilder
                        .append(joinBillItems);
                if (showBillDate)
                    queryBuilder
                            .append(joinTotalLineCountShowDate);
                else
                    queryBuilder.append(joinTotalLineCountHideDate)
                            .append(request.getHasTypeFilter() ? joinBillItems : "")
                            .append(request.getHasTypeFilter() ? filter.getWhereClause(request) : filter.getLinesWhereClause(request))
                            .append(closeTotalLineCountJoin);
                queryBuilder
                        .append(filter.getWhereClause(request))
                        .append(innerGroupBy)
                        .append(request.getHasTypeFilter() && !showBillDate ? innerGroupByLines : innerGroupByLinesDate)
                        .append(innerGroupByType1)
                        .append(innerGroupByType2);
            }

            case "Billitemtype_L3" -> {
                if (Objects.nonNull(request.getType2()) && Objects.nonNull(request.getType1()) && Objects.nonNull(request.getType3())) {
                    queryBuilder
                            .append(type3RowDetail);
                } else if (Objects.nonNull(request.getType1()) && request.getType1().size() == 1) {
                    if (Objects.nonNull(request.getType3()) && request.getType3().size() == 1)
                        queryBuilder
                                .append(type3RowDetailWithFilter13);
                    else if (Objects.nonNull(request.getType2()) && request.getType2().size() == 1)
                        queryBuilder
                                .append(type3RowDetailWithFilter12);
                    else
                        queryBuilder
                                .append(type3RowDetailWithFilter1);
                } else if (Objects.nonNull(request.getType2()) && request.getType2().size() == 1) {
                    if (Objects.nonNull(request.getType3()) && request.getType3().size() == 1)
                        queryBuilder
                                .append(type3RowDetailWithFilter23);
                    else
                    queryBuilder
                            .append(type3RowDetailWithFilter2);
                } else {
                    if (Objects.nonNull(request.getType3()) && request.getType3().size() == 1)
                        queryBuilder
                                .append(type3RowDetailWithFilter3);
                    else
                        queryBuilder
                                .append(type3RowDetail);
                }

                queryBuilder
                        .append(asTypeAndInnerSelectStart)
                        .append(innerSelectCommon)
                        .append(request.getHasTypeFilter() && !showBillDate ?
                                itemsValueBillCost :
                                typeFilter ?
                                        itemsBillCost :
                                        itemsBillCostitem)
                        .append(billItemTypeFilterInnerColumns)
                        .append(innerSelectType1)
                        .append(innerSelectType2)
                        .append(innerSelectType3)
                        .append(remainingInnerSelect)
                        .append(billItemFilterJoinColumns);
                if (request.getHasTypeFilter() && !showBillDate)
                    queryBuilder
                            .append(remainingInnerSelectLines)
                            .append(" WHERE ( BILLDATE BETWEEN ' ")
                            .append(escapeLiteral(request.getDateStart()))
                            .append(" ' AND ' ")
                            .append(escapeLiteral(request.getDateEnd()))
                            .append(" ') ")
                            .append(remainingInnerSelectGroupBy);
                queryBuilder
                        .append(joinBillItems);
                if (showBillDate)
                    queryBuilder
                            .append(joinTotalLineCountShowDate);
                else
                    queryBuilder
                            .append(joinTotalLineCountHideDate)
                            .append(request.getHasTypeFilter() ? joinBillItems : "")
                            .append(request.getHasTypeFilter() ? filter.getWhereClause(request) : filter.getLinesWhereClause(request))
                            .append(closeTotalLineCountJoin);
                queryBuilder
                        .append(filter.getWhereClause(request))
                        .append(innerGroupBy)
                        .append(request.getHasTypeFilter() && !showBillDate ? innerGroupByLines : innerGroupByLinesDate)
                        .append(innerGroupByType1)
                        .append(innerGroupByType2)
                        .append(innerGroupByType3);
            }

            case "Billitem" -> {
                queryBuilder
                        .append(level3RowDetail)
                        .append(asTypeAndInnerSelectStart)
                        .append(innerSelectCommon)
                        .append(request.getHasTypeFilter() && !showBillDate ?
                                itemsValueBillCost :
                                typeFilter ?
                                        itemsBillCost :
                                        itemsBillCostitem)
                        .append(billItemTypeFilterInnerColumns)
                        .append(innerSelectType1)
                        .append(innerSelectLevel3)
                        .append(remainingInnerSelect)
                        .append(billItemFilterJoinColumns);
                if (request.getHasTypeFilter() && !showBillDate)
                    queryBuilder
                            .append(remainingInnerSelectLines)
                            .append(" WHERE ( BILLDATE BETWEEN ' ")
                            .append(escapeLiteral(request.getDateStart()))
                            .append(" ' AND ' ")
                            .append(escapeLiteral(request.getDateEnd()))
                            .append(" ') ")
                            .append(remainingInnerSelectGroupBy);
                queryBuilder
                        .append(joinBillItems);
                if (showBillDate)
                    queryBuilder
                            .append(joinTotalLineCountShowDate);
                else
                    queryBuilder
                            .append(joinTotalLineCountHideDate)
                            .append(request.getHasTypeFilter() ? joinBillItems : "")
                            .append(request.getHasTypeFilter() ? filter.getWhereClause(request) : filter.getLinesWhereClause(request))
                            .append(closeTotalLineCountJoin);
                queryBuilder
                        .append(filter.getWhereClause(request))
                        .append(innerGroupBy)
                        .append(request.getHasTypeFilter() && !showBillDate ? innerGroupByLines : innerGroupByLinesDate)
                        .append(innerGroupByType1)
                        .append(innerGroupByLevel3);
            }

            case "linetype" -> {
                queryBuilder
                        .append(lineTypeRowDetail)
                        .append(asTypeAndInnerSelectStart)
                        .append(innerSelectCommon)
                        .append(request.getHasTypeFilter() && !isBreakdown && !showBillDate ?
                                itemsValueBillCost :
                                typeFilter ?
                                        itemsBillCost :
                                        itemsBillCostLines)
                        .append(billItemTypeFilterInnerColumns)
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
                        .append(remainingInnerSelect)
                        .append(billItemFilterJoinColumns);
                if (request.getHasTypeFilter() && !isBreakdown && !showBillDate)
                    queryBuilder
                            .append(remainingInnerSelectLines)
                            .append(" WHERE ( BILLDATE BETWEEN ' ")
                            .append(escapeLiteral(request.getDateStart()))
                            .append(" ' AND ' ")
                            .append(escapeLiteral(request.getDateEnd()))
                            .append(" ') ")
                            .append(remainingInnerSelectGroupBy);
                if (request.getHasTypeFilter())
                    queryBuilder
                            .append(joinBillItems);
                if (showBillDate)
                    queryBuilder
                            .append(joinTotalLineCountShowDate);
                else
                    queryBuilder
                            .append(joinTotalLineCountHideDate)
                            .append(request.getHasTypeFilter() ? joinBillItems : "")
                            .append(request.getHasTypeFilter() ? filter.getWhereClause(request) : filter.getLinesWhereClause(request))
                            .append(closeTotalLineCountJoin);
                queryBuilder
                        .append(filter.getWhereClause(request))
                        .append(innerGroupBy)
                        .append(request.getHasTypeFilter() && !isBreakdown && !showBillDate ? innerGroupByLines : innerGroupByLinesDate)
                        .append(innerGroupByLineType);
            }

            case "title" -> {
                queryBuilder
                        .append(titleRowDetail)
                        .append(asTypeAndInnerSelectStart)
                        .append(innerSelectCommon)
                        .append(request.getHasTypeFilter() && !isBreakdown && !showBillDate ?
                                itemsValueBillCost :
                                typeFilter ?
                                        itemsBillCost :
                                        itemsBillCostLines)
                        .append(billItemTypeFilterInnerColumns)
                        .append(innerSelectTitle)
                        .append(innerSelectNullType1Check)
                        .append(remainingInnerSelect)
                        .append(billItemFilterJoinColumns);
                if (request.getHasTypeFilter() && !isBreakdown && !showBillDate)
                    queryBuilder
                            .append(remainingInnerSelectLines)
                            .append(" WHERE ( BILLDATE BETWEEN ' ")
                            .append(escapeLiteral(request.getDateStart()))
                            .append(" ' AND ' ")
                            .append(escapeLiteral(request.getDateEnd()))
                            .append(" ') ")
                            .append(remainingInnerSelectGroupBy);
                if (request.getHasTypeFilter())
                    queryBuilder
                            .append(joinBillItems);
                if (showBillDate)
                    queryBuilder
                            .append(joinTotalLineCountShowDate);
                else
                    queryBuilder
                            .append(joinTotalLineCountHideDate)
                            .append(request.getHasTypeFilter() ? joinBillItems : "")
                            .append(request.getHasTypeFilter() ? filter.getWhereClause(request) : filter.getLinesWhereClause(request))
                            .append(closeTotalLineCountJoin);
                queryBuilder
                        .append(joinTitle)
                        .append(filter.getWhereClause(request))
                        .append(innerGroupBy)
                        .append(request.getHasTypeFilter() && !isBreakdown && !showBillDate ? innerGroupByLines : innerGroupByLinesDate)
                        .append(innerGroupByTitle);
            }

            case "userType" -> {
                queryBuilder
                        .append(userTypeRowDetail)
                        .append(asTypeAndInnerSelectStart)
                        .append(innerSelectCommon)
                        .append(request.getHasTypeFilter() && !isBreakdown && !showBillDate ?
                                itemsValueBillCost :
                                typeFilter ?
                                        itemsBillCost :
                                        itemsBillCostLines)
                        .append(billItemTypeFilterInnerColumns)
                        .append(innerSelectUserType)
                        .append(innerSelectNullType1Check)
                        .append(remainingInnerSelect)
                        .append(billItemFilterJoinColumns);
                if (request.getHasTypeFilter() && !isBreakdown && !showBillDate)
                    queryBuilder
                            .append(remainingInnerSelectLines)
                            .append(" WHERE ( BILLDATE BETWEEN ' ")
                            .append(escapeLiteral(request.getDateStart()))
                            .append(" ' AND ' ")
                            .append(escapeLiteral(request.getDateEnd()))
                            .append(" ') ")
                            .append(remainingInnerSelectGroupBy);
                if (request.getHasTypeFilter())
                    queryBuilder
                            .append(joinBillItems);
                if (showBillDate)
                    queryBuilder
                            .append(joinTotalLineCountShowDate);
                else
                    queryBuilder
                            .append(joinTotalLineCountHideDate)
                            .append(request.getHasTypeFilter() ? joinBillItems : "")
                            .append(request.getHasTypeFilter() ? filter.getWhereClause(request) : filter.getLinesWhereClause(request))
                            .append(closeTotalLineCountJoin);
                queryBuilder
                        .append(joinUserType)
                        .append(filter.getWhereClause(request))
                        .append(innerGroupBy)
                        .append(request.getHasTypeFilter() && !isBreakdown && !showBillDate ? innerGroupByLines : innerGroupByLinesDate)
                        .append(innerGroupByUserType);
            }

            default -> {
                if (Objects.nonNull(request.getFullDate()) && request.getFullDate().equals(1))
                    queryBuilder
                            .append(fullBillDate);
                else
                    queryBuilder
                            .append(monthBillDate);
                queryBuilder
                        .append(asTypeAndInnerSelectStart)
                        .append(innerSelectCommon)
                        .append(request.getHasTypeFilter() && !isBreakdown && !showBillDate ?
                                itemsValueBillCost :
                                typeFilter ?
                                        itemsBillCost :
                                        itemsBillCostLines)
                        .append(billItemTypeFilterInnerColumns)
                        .append(innerSelectNullType1Check)
                        .append(remainingInnerSelect)
                        .append(billItemFilterJoinColumns);
                if (request.getHasTypeFilter() && !isBreakdown && !showBillDate)
                    queryBuilder
                            .append(remainingInnerSelectLines)
                            .append(" WHERE ( BILLDATE BETWEEN ' ")
                            .append(escapeLiteral(request.getDateStart()))
                            .append(" ' AND ' ")
                            .append(escapeLiteral(request.getDateEnd()))
                            .append(" ') ")
                            .append(remainingInnerSelectGroupBy);
                if (request.getHasTypeFilter())
                    queryBuilder
                            .append(joinBillItems);
                if (showBillDate)
                    queryBuilder
                            .append(joinTotalLineCountShowDate);
                else
                    queryBuilder
                            .append(joinTotalLineCountHideDate)
                            .append(request.getHasTypeFilter() ? joinBillItems : "")
                            .append(request.getHasTypeFilter() ? filter.getWhereClause(request) : filter.getLinesWhereClause(request))
                            .append(closeTotalLineCountJoin);
                queryBuilder
                        .append(filter.getWhereClause(request))
                        .append(innerGroupBy)
                        .append(request.getHasTypeFilter() && !isBreakdown && !showBillDate ? innerGroupByLines : innerGroupByLinesDate);
            }
        }
        queryBuilder
                .append(billItemFilterBillItemCountTotalColumns)
                .append(closeSelects);

        // Detail Value Filters
        if (request.isHasDetailValueFilters()) {
            StringBuilder rangeDeltaGroupByBuilder = new StringBuilder(rangeDeltaGroupBy.toString());
            List<DetailValueFilters> nonRangeDeltaValueFilters = request.getDetailValueFilters().stream()
                    .filter(dvf -> !DetailFilterFunctions.MIN_DELTA.getValue().equals(dvf.getFunction())
                            && !DetailFilterFunctions.MAX_DELTA.getValue().equals(dvf.getFunction()))
                    .collect(Collectors.toCollection(ArrayList::new));

            if (!nonRangeDeltaValueFilters.isEmpty()) {
                queryBuilder.append(" WHERE ");
                for (int i = 0; i < nonRangeDeltaValueFilters.size(); i++) {
                    DetailValueFilters dvf = nonRangeDeltaValueFilters.get(i);

                    if (i > 0) {
                        queryBuilder.append(and);
                    }

                    switch (dvf.getColumn()) {
                        case "billCount" -> handleBillCountDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "cost" -> handleCostDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "calculatedCost" ->
                                handleCalculatedCostDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "calculatedDiff" ->
                                handleCalculatedDiffDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "interCompany" ->
                                handleInterCompanyDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "domesticCall" ->
                                handleDomesticCallDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "domesticSms" ->
                                handleDomesticSmsDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "domesticInternet" ->
                                handleDomesticInternetDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "roamingCall" ->
                                handleRoamingCallDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "roamingSms" -> handleRoamingSmsDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "roamingInternet" ->
                                handleRoamingInternetDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "abroadCall" -> handleAbroadCallDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "abroadSms" -> handleAbroadSmsDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "itemCost" -> handleItemCostDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "itemDiscountedCost" ->
                                handleItemDiscountedCostDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                    }
                }
            }

            if (!rangeDeltaValueFilters.isEmpty()) {
                queryBuilder.append(rangeDeltaGroupByBuilder)
                        .append(closeDetailFilters)
                        .append(" WHERE ");

                String tmpRangeDeltaGroupByBuilder = rangeDeltaGroupByBuilder.toString();

                for (int i = 0; i < rangeDeltaValueFilters.size(); i++) {
                    DetailValueFilters dvf = rangeDeltaValueFilters.get(i);

                    if (i > 0) {
                        queryBuilder.append(and);
                    }

                    switch (dvf.getColumn()) {
                        case "billCount" -> handleBillCountDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "cost" -> handleCostDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "calculatedCost" ->
                                handleCalculatedCostDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "calculatedDiff" ->
                                handleCalculatedDiffDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "interCompany" ->
                                handleInterCompanyDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "domesticCall" ->
                                handleDomesticCallDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "domesticSms" ->
                                handleDomesticSmsDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "domesticInternet" ->
                                handleDomesticInternetDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "roamingCall" ->
                                handleRoamingCallDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "roamingSms" -> handleRoamingSmsDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "roamingInternet" ->
                                handleRoamingInternetDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "abroadCall" -> handleAbroadCallDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "abroadSms" -> handleAbroadSmsDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "itemCost" -> handleItemCostDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "itemDiscountedCost" ->
                                handleItemDiscountedCostDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                    }

                }
                queryBuilder = new StringBuilder(queryBuilder.toString().replace(tmpRangeDeltaGroupByBuilder, rangeDeltaGroupByBuilder));
            }
        }

        // Group by and then where function
        queryBuilder
                .append(closeAllDetailFilters)
                .append(isNotDateDetail && !isBreakdown ? " ) K " : "");
        if (showBillDate)
            queryBuilder
                    .append(outerGroupByShowDate);
        else queryBuilder
                .append(outerGroupByHideDate);
        queryBuilder
                .append(typeFilter ? outerGroupByItem : "");
        queryBuilder
                .append(customColumnNames)
                .append(billItemFilterTotalColumns)
                .append(closeGroupBy)
                .append(BillReportsUtility.unitMinMaxValueFilterWhereClause(request, false, true))
                .append(closeAll);

        long count = ReportHelper.delegateSizeOfReports(request.getPerPage(), request.getTop());
        boolean existTop = Objects.nonNull(request.getTop()) && ((request.getPerPage() * request.getPage()) > request.getTop());
        queryBuilder
                .append(" WHERE DENSERANK BETWEEN ")
                .append(((request.getPage() - 1) * count) + 1)
                .append(" AND ")
                .append(existTop ? request.getTop() : count * request.getPage());

        sortDetails(request, queryBuilder, tempSort, showBillDate && isNotDateDetail);
        getLogger().debug("QUERY:: " + queryBuilder);
        return queryBuilder;
    }

    private static String escapeLiteral(Object value) {
        return String.valueOf(value).replace("'", "''");
    }


    private void appendLimitedDetailColumns(StringBuilder queryBuilder, DetailValueFilters detailValueFilters, String min, String max, String avg, String delta, String leadDelta) {
        if (detailValueFilters.getFunction().equals(DetailFilterFunctions.MIN.getValue())) {
            queryBuilder.append(queryBuilder.indexOf(min) == -1 ? min : "");
        } else if (detailValueFilters.getFunction().equals(DetailFilterFunctions.MAX.getValue())) {
            queryBuilder.append(queryBuilder.indexOf(max) == -1 ? max : "");
        } else if (detailValueFilters.getFunction().equals(DetailFilterFunctions.AVERAGE.getValue())) {
            queryBuilder.append(queryBuilder.indexOf(avg) == -1 ? avg : "");
        } else if (detailValueFilters.getFunction().equals(DetailFilterFunctions.DELTA.getValue()) || detailValueFilters.getFunction().equals(DetailFilterFunctions.MIN_DELTA.getValue()) || detailValueFilters.getFunction().equals(DetailFilterFunctions.MAX_DELTA.getValue())) {
            String deltaAndLeadDelta = delta + leadDelta;
            queryBuilder.append(queryBuilder.indexOf(deltaAndLeadDelta) == -1 ? deltaAndLeadDelta : "");
        }
    }

    private void appendRangeDetailColumns(StringBuilder queryBuilder, String function, String minDelta, String minLeadDelta, String maxDelta, String maxLeadDelta) {
        if (function.equals(DetailFilterFunctions.MIN_DELTA.getValue())) {
            queryBuilder.append(queryBuilder.indexOf(minDelta) == -1 ? minDelta : "").append(queryBuilder.indexOf(minLeadDelta) == -1 ? minLeadDelta : "");
        } else if (function.equals(DetailFilterFunctions.MAX_DELTA.getValue())) {
            queryBuilder.append(queryBuilder.indexOf(maxDelta) == -1 ? maxDelta : "").append(queryBuilder.indexOf(maxLeadDelta) == -1 ? maxLeadDelta : "");
        }
    }

    private void setDetailColumns(StringBuilder queryBuilder, DetailValueFilters detailValueFilters, String min, String max, String avg, String delta) {
        if (detailValueFilters.getFunction().equals(DetailFilterFunctions.MIN.getValue())) {
            queryBuilder.append(queryBuilder.indexOf(min) == -1 ? min : "");
        } else if (detailValueFilters.getFunction().equals(DetailFilterFunctions.MAX.getValue())) {
            queryBuilder.append(queryBuilder.indexOf(max) == -1 ? max : "");
        } else if (detailValueFilters.getFunction().equals(DetailFilterFunctions.AVERAGE.getValue())) {
            queryBuilder.append(queryBuilder.indexOf(avg) == -1 ? avg : "");
        } else if (detailValueFilters.getFunction().equals(DetailFilterFunctions.DELTA.getValue()) || detailValueFilters.getFunction().equals(DetailFilterFunctions.MIN_DELTA.getValue()) || detailValueFilters.getFunction().equals(DetailFilterFunctions.MAX_DELTA.getValue())) {
            queryBuilder.append(queryBuilder.indexOf(delta) == -1 ? delta : "");
        }
    }
    private void handleBillCountDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
                                             StringBuilder rangeDeltaGroupByBuilder) {
        buildBetweenClause(detailValueFilters, queryBuilder, columnMinBillCount.toString(), columnMaxBillCount.toString(),
                columnAvgBillCount.toString(), columnDeltaBillCount.toString(),
                columnLeadDeltaBillCount.toString(), rangeDeltaGroupByBuilder);
    }
    private void handleCostDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
                                        StringBuilder rangeDeltaGroupByBuilder) {
        buildBetweenClause(detailValueFilters, queryBuilder, columnMinBillCost.toString(), columnMaxBillCost.toString(),
                columnAvgBillCost.toString(), columnDeltaBillCost.toString(),
                columnLeadDeltaBillCost.toString(), rangeDeltaGroupByBuilder);
    }
    private void handleCalculatedCostDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
                                                  StringBuilder rangeDeltaGroupByBuilder) {
        buildBetweenClause(detailValueFilters, queryBuilder, columnMinDiscountedCost.toString(), columnMaxDiscountedCost.toString(),
                columnAvgDiscountedCost.toString(), columnDeltaDiscountedCost.toString(),
                columnLeadDeltaDiscountedCost.toString(), rangeDeltaGroupByBuilder);
    }
    private void handleCalculatedDiffDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
                                                  StringBuilder rangeDeltaGroupByBuilder) {
        buildBetweenClause(detailValueFilters, queryBuilder, columnMinCalculatedDiff.toString(), columnMaxCalculatedDiff.toString(),
                columnAvgCalculatedDiff.toString(), columnDeltaCalculatedDiff.toString(),
                columnLeadDeltaCalculatedDiff.toString(), rangeDeltaGroupByBuilder);
    }
    private void handleInterCompanyDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
                                                StringBuilder rangeDeltaGroupByBuilder) {
        buildBetweenClause(detailValueFilters, queryBuilder, columnMinInterCompany.toString(), columnMaxInterCompany.toString(),
                columnAvgInterCompany.toString(), columnDeltaInterCompany.toString(),
                columnLeadDeltaInterCompany.toString(), rangeDeltaGroupByBuilder);
    }
    private void handleDomesticCallDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
                                                StringBuilder rangeDeltaGroupByBuilder) {
        buildBetweenClause(detailValueFilters, queryBuilder, columnMinDomesticCall.toString(), columnMaxDomesticCall.toString(),
                columnAvgDomesticCall.toString(), columnDeltaDomesticCall.toString(),
                columnLeadDeltaDomesticCall.toString(), rangeDeltaGroupByBuilder);
    }
    private void handleItemCostDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
                                            StringBuilder rangeDeltaGroupByBuilder) {
        buildBetweenClause(detailValueFilters, queryBuilder, columnMinItemBillCost.toString(), columnMaxItemBillCost.toString(),
                columnAvgItemBillCost.toString(), columnDeltaItemBillCost.toString(),
                columnLeadDeltaItemBillCost.toString(), rangeDeltaGroupByBuilder);
    }
    private void handleItemDiscountedCostDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
                                            StringBuilder rangeDeltaGroupByBuilder) {
        buildBetweenClause(detailValueFilters, queryBuilder, columnMinItemDiscountedCost.toString(), columnMaxItemDiscountedCost.toString(),
                columnAvgItemDiscountedCost.toString(), columnDeltaItemDiscountedCost.toString(),
                columnLeadDeltaItemDiscountedCost.toString(), rangeDeltaGroupByBuilder);
    }

    private void handleDomesticSmsDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
                                               StringBuilder rangeDeltaGroupByBuilder) {
        buildBetweenClause(detailValueFilters, queryBuilder, columnMinDomesticSms.toString(), columnMaxDomesticSms.toString(),
                columnAvgDomesticSms.toString(), columnDeltaDomesticSms.toString(),
                columnLeadDeltaDomesticSms.toString(), rangeDeltaGroupByBuilder);
    }

    private void handleDomesticInternetDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
                                                    StringBuilder rangeDeltaGroupByBuilder) {
        buildBetweenClause(detailValueFilters, queryBuilder, columnMinDomesticInternet.toString(), columnMaxDomesticInternet.toString(),
                columnAvgDomesticInternet.toString(), columnDeltaDomesticInternet.toString(),
                columnLeadDeltaDomesticInternet.toString(), rangeDeltaGroupByBuilder);
    }

    private void handleRoamingCallDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
                                               StringBuilder rangeDeltaGroupByBuilder) {
        buildBetweenClause(detailValueFilters, queryBuilder, columnMinRoamingCall.toString(), columnMaxRoamingCall.toString(),
                columnAvgRoamingCall.toString(), columnDeltaRoamingCall.toString(),
                columnLeadDeltaRoamingCall.toString(), rangeDeltaGroupByBuilder);
    }

    private void handleRoamingSmsDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
                                              StringBuilder rangeDeltaGroupByBuilder) {
        buildBetweenClause(detailValueFilters, queryBuilder, columnMinRoamingSms.toString(), columnMaxRoamingSms.toString(),
                columnAvgRoamingSms.toString(), columnDeltaRoamingSms.toString(),
                columnLeadDeltaRoamingSms.toString(), rangeDeltaGroupByBuilder);
    }

    private void handleRoamingInternetDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
                                                   StringBuilder rangeDeltaGroupByBuilder) {

        buildBetweenClause(detailValueFilters, queryBuilder, columnMinRoamingInternet.toString(), columnMaxRoamingInternet.toString(),
                columnAvgRoamingInternet.toString(), columnDeltaRoamingInternet.toString(),
                columnLeadDeltaRoamingInternet.toString(), rangeDeltaGroupByBuilder);
    }

    private void handleAbroadCallDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
                                              StringBuilder rangeDeltaGroupByBuilder) {
        buildBetweenClause(detailValueFilters, queryBuilder, columnMinAbroadCall.toString(), columnMaxAbroadCall.toString(),
                columnAvgAbroadCall.toString(), columnDeltaAbroadCall.toString(),
                columnLeadDeltaAbroadCall.toString(), rangeDeltaGroupByBuilder);
    }

    private void handleAbroadSmsDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
                                             StringBuilder rangeDeltaGroupByBuilder) {
        buildBetweenClause(detailValueFilters, queryBuilder, columnMinAbroadSms.toString(), columnMaxAbroadSms.toString(),
                columnAvgAbroadSms.toString(), columnDeltaAbroadSms.toString(),
                columnLeadDeltaAbroadSms.toString(), rangeDeltaGroupByBuilder);
    }

    private void buildBetweenClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder, String columnMin, String columnMax,
                                    String columnAvg, String columnDelta, String columnLeadDelta,
                                    StringBuilder rangeDeltaGroupByBuilder) {

        DetailFilterFunctions function = Arrays.stream(DetailFilterFunctions.values())
                .filter(dff -> dff.getValue().equals(detailValueFilters.getFunction()))
                .findFirst().orElse(DetailFilterFunctions.UNKNOWN);

        final String deltaAndLeadDelta = ", " + columnDelta + ", " + columnLeadDelta;

        switch (function) {
            case MIN -> {
                appendBetweenClause(queryBuilder, columnMin, detailValueFilters.getMin(), detailValueFilters.getMax());
                rangeDeltaGroupByBuilder.append(", ").append(columnMin);
            }
            case MAX -> {
                appendBetweenClause(queryBuilder, columnMax, detailValueFilters.getMin(), detailValueFilters.getMax());
                rangeDeltaGroupByBuilder.append(", ").append(columnMax);
            }
            case AVERAGE -> {
                appendBetweenClause(queryBuilder, columnAvg, detailValueFilters.getMin(), detailValueFilters.getMax());
                rangeDeltaGroupByBuilder.append(", ").append(columnAvg);
            }
            case DELTA -> {
                appendDeltaClause(queryBuilder, columnDelta, columnLeadDelta, detailValueFilters.getMin(), detailValueFilters.getMax());
                rangeDeltaGroupByBuilder.append(rangeDeltaGroupByBuilder.indexOf(deltaAndLeadDelta) == -1 ? deltaAndLeadDelta : "");
            }
            case MIN_DELTA, MAX_DELTA -> {
                appendMinMaxDeltaClause(queryBuilder, detailValueFilters, columnDelta, columnLeadDelta);
                rangeDeltaGroupByBuilder.append(rangeDeltaGroupByBuilder.indexOf(deltaAndLeadDelta) == -1 ? deltaAndLeadDelta : "");
            }
            default -> {
            }
        }
    }

    private static String numericLiteral(String value) {
        return value == null ? null : new BigDecimal(value.strip()).toPlainString();
    }

    private void appendBetweenClause(StringBuilder queryBuilder, String column, String min, String max) {
        queryBuilder
                .append(" (")
                .append(column)
                .append(between)
                .append(numericLiteral(min))
                .append(and)
                .append(numericLiteral(max))
                .append(") ");
    }

    private void appendDeltaClause(StringBuilder queryBuilder,
                                   String columnDelta, String columnLeadDelta, String min, String max) {
        min = numericLiteral(min);
        max = numericLiteral(max);
        queryBuilder
                .append(" (")
                .append(" (")
                .append(columnDelta)
                .append(between)
                .append(min)
                .append(and)
                .append(max)
                .append(") ")
                .append(or)
                .append(" (")
                .append(columnLeadDelta)
                .append(between)
                .append(min)
                .append(and)
                .append(max)
                .append(") ")
                .append(") ");
    }

    private void appendMinMaxDeltaClause(StringBuilder queryBuilder, DetailValueFilters dvf, String deltaColumn, String leadDeltaColumn) {
        final String min = numericLiteral(dvf.getMin());
        final String max = numericLiteral(dvf.getMax());
        queryBuilder.append(" (");

        // Column names are prefixed with MIN or MAX, e.g. " DELTABILLCOUNT " becomes " MINDELTABILLCOUNT"
        if (DetailFilterFunctions.MIN_DELTA.getValue().equals(dvf.getFunction())) {
            queryBuilder.append(" MIN").append(deltaColumn.strip()).append(between).append(min)
                    .append(and).append(max).append(or);
            queryBuilder.append(" MIN").append(leadDeltaColumn.strip()).append(between).append(min)
                    .append(and).append(max);
        } else {
            queryBuilder.append(" MAX").append(deltaColumn.strip()).append(between).append(min)
                    .append(and).append(max).append(or);
            queryBuilder.append(" MAX").append(leadDeltaColumn.strip()).append(between).append(min)
                    .append(and).append(max);
        }

        queryBuilder.append(") ");
    }


    private void sort(BillListReportRequest request, StringBuilder result, String tempSort, boolean showDate) {
        switch (tempSort) {
            case "organization":
                result.append(" ORDER BY DEPARTMENTNAME ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
                break;
            case "organizationCode":
                result.append(" ORDER BY DEPARTMENTCODE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",DEPARTMENTNAME ").append(showDate ? ",BILLDATE " : "");
                break;
            case "lineCount":
                result.append(" ORDER BY LINECOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",DEPARTMENTNAME ").append(showDate ? ",BILLDATE " : "");
                break;
            case "billCount":
                result.append(" ORDER BY BILLCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",DEPARTMENTNAME ").append(showDate ? ",BILLDATE " : "");
                break;
            case "billDate":
                if (showDate)
                    result.append(" ORDER BY BILLDATE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",DEPARTMENTNAME ");
                else
                    result.append(" ORDER BY DEPARTMENTNAME ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "domesticCall":
                result.append(" ORDER BY DOMESTICCALL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",DEPARTMENTNAME ").append(showDate ? ",BILLDATE " : "");
                break;
            case "domesticSms":
                result.append(" ORDER BY DOMESTICSMS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",DEPARTMENTNAME ").append(showDate ? ",BILLDATE " : "");
                break;
            case "domesticInternet":
                result.append(" ORDER BY DOMESTICINTERNET ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",DEPARTMENTNAME ").append(showDate ? ",BILLDATE " : "");
                break;
            case "cost":
                result.append(" ORDER BY BILLCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",DEPARTMENTNAME ").append(showDate ? ",BILLDATE " : "");
                break;
            case "interCompany":
                result.append(" ORDER BY INTERCOMPANY ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",DEPARTMENTNAME ").append(showDate ? ",BILLDATE " : "");
                break;
            case "roamingCall":
                result.append(" ORDER BY ROAMINGCALL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",DEPARTMENTNAME ").append(showDate ? ",BILLDATE " : "");
                break;
            case "roamingSms":
                result.append(" ORDER BY ROAMINGSMS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",DEPARTMENTNAME ").append(showDate ? ",BILLDATE " : "");
                break;
            case "roamingInternet":
                result.append(" ORDER BY ROAMINGINTERNET ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",DEPARTMENTNAME ").append(showDate ? ",BILLDATE " : "");
                break;
            case "daysAbroad":
                result.append(" ORDER BY DAYSABROAD ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",DEPARTMENTNAME ").append(showDate ? ",BILLDATE " : "");
                break;
            case "abroadCall":
                result.append(" ORDER BY ABROADCALL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",DEPARTMENTNAME ").append(showDate ? ",BILLDATE " : "");
                break;
            case "abroadSms":
                result.append(" ORDER BY ABROADSMS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",DEPARTMENTNAME ").append(showDate ? ",BILLDATE " : "");
                break;
            case "calculatedCost":
                result.append(" ORDER BY DISCOUNTEDCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",DEPARTMENTNAME ").append(showDate ? ",BILLDATE " : "");
                break;
            case "calculatedDiff":
                result.append(" ORDER BY CALCULATEDDIFF ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",DEPARTMENTNAME ").append(showDate ? ",BILLDATE " : "");
                break;
            case "itemCost":
                result.append(" ORDER BY ITEMBILLCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",DEPARTMENTNAME ").append(showDate ? ",BILLDATE " : "");
                break;
            case "itemDiscountedCost":
                result.append(" ORDER BY ITEMDISCOUNTEDCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",DEPARTMENTNAME ").append(showDate ? ",BILLDATE " : "");
                break;
            default:
                if (request.isHasCustomColumnDefinitions()) {
                    if ("optional1".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(c -> c.equals("optional1"))) {
                        result.append(" ORDER BY ").append("optional1").append(request.getSort().startsWith("-") ? " DESC" : " ASC").append(",DEPARTMENTNAME ").append(showDate ? ",BILLDATE " : "");
                        return;
                    }
                    if ("optional2".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(c -> c.equals("optional2"))) {
                        result.append(" ORDER BY ").append("optional2").append(request.getSort().startsWith("-") ? " DESC" : " ASC").append(",DEPARTMENTNAME ").append(showDate ? ",BILLDATE " : "");
                        return;
                    }
                    if ("optional3".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(c -> c.equals("optional3"))) {
                        result.append(" ORDER BY ").append("optional3").append(request.getSort().startsWith("-") ? " DESC" : " ASC").append(",DEPARTMENTNAME ").append(showDate ? ",BILLDATE " : "");
                        return;
                    }
                    if ("optional4".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(c -> c.equals("optional4"))) {
                        result.append(" ORDER BY ").append("optional4").append(request.getSort().startsWith("-") ? " DESC" : " ASC").append(",DEPARTMENTNAME ").append(showDate ? ",BILLDATE " : "");
                        return;
                    }
                    if ("optional5".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(c -> c.equals("optional5"))) {
                        result.append(" ORDER BY ").append("optional5").append(request.getSort().startsWith("-") ? " DESC" : " ASC").append(",DEPARTMENTNAME ").append(showDate ? ",BILLDATE " : "");
                        return;
                    }
                    if (request.getBillItemTypeFilter() != null) {
                        BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
                        for (String alias : billItemTypeFilter.getAliases()) {
                            if (alias.equals(tempSort)) {
                                result.append(" ORDER BY ").append(alias).append(request.getSort().startsWith("-") ? " DESC" : " ASC").append(",DEPARTMENTNAME ").append(showDate ? ",BILLDATE " : "");
                                break;
                            }
                        }
                        result.append(result.indexOf("ORDER BY") < 0 ? " ORDER BY DEPARTMENTNAME ASC" + (showDate ? ",BILLDATE " : "") : "");
                    } else {
                        result.append(" ORDER BY DEPARTMENTNAME ASC").append(showDate ? ",BILLDATE " : "");
                    }
                } else {
                    if (request.getBillItemTypeFilter() != null) {
                        BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
                        for (String alias : billItemTypeFilter.getAliases()) {
                            if (alias.equals(tempSort)) {
                                result.append(" ORDER BY ").append(alias).append(request.getSort().startsWith("-") ? " DESC" : " ASC").append(",DEPARTMENTNAME ").append(showDate ? ",BILLDATE " : "");
                                break;
                            }
                        }
                        result.append(result.indexOf("ORDER BY") < 0 ? " ORDER BY DEPARTMENTNAME ASC" + (showDate ? ",BILLDATE " : "") : "");
                    } else {
                        result.append(" ORDER BY DEPARTMENTNAME ASC").append(showDate ? ",BILLDATE " : "");
                    }
                }
                break;
        }
    }

    private void sortDenseRank(BillListReportRequest request, StringBuilder result, String tempSort, boolean showDate) {
        switch (tempSort) {
            case "organization":
                result.append(" ORDER BY DEPARTMENTNAME ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", DEPARTMENTID, COMPANYID ").append(showDate ? ",BILLDATE " : "");
                break;
            case "billDate":
                if (showDate)
                    result.append(" ORDER BY BILLDATE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", DEPARTMENTID, COMPANYID");
                else
                    result.append(" ORDER BY DEPARTMENTNAME ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", DEPARTMENTID, COMPANYID ");
                break;
            case "organizationCode":
                result.append(" ORDER BY DEPARTMENTCODE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", DEPARTMENTID, COMPANYID ").append(showDate ? ",BILLDATE " : "");
                break;
            case "lineCount":
                result.append(" ORDER BY TOTALLINECOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", DEPARTMENTID, COMPANYID ").append(showDate ? ",BILLDATE " : "");
                break;
            case "billCount":
                result.append(" ORDER BY TOTALBILLCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", DEPARTMENTID, COMPANYID ").append(showDate ? ",BILLDATE " : "");
                break;
            case "cost":
                result.append(" ORDER BY TOTALBILLCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", DEPARTMENTID, COMPANYID ").append(showDate ? ",BILLDATE " : "");
                break;
            case "calculatedCost":
                result.append(" ORDER BY TOTALDISCOUNTEDCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", DEPARTMENTID, COMPANYID ").append(showDate ? ",BILLDATE " : "");
                break;
            case "calculatedDiff":
                result.append(" ORDER BY TOTALCALCULATEDDIFF ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", DEPARTMENTID, COMPANYID ").append(showDate ? ",BILLDATE " : "");
                break;
            case "interCompany":
                result.append(" ORDER BY TOTALINTERCOMPANY ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", DEPARTMENTID, COMPANYID ").append(showDate ? ",BILLDATE " : "");
                break;
            case "domesticCall":
                result.append(" ORDER BY TOTALDOMESTICCALL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", DEPARTMENTID, COMPANYID ").append(showDate ? ",BILLDATE " : "");
                break;
            case "domesticSms":
                result.append(" ORDER BY TOTALDOMESTICSMS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", DEPARTMENTID, COMPANYID ").append(showDate ? ",BILLDATE " : "");
                break;
            case "domesticInternet":
                result.append(" ORDER BY TOTALDOMESTICINTERNET ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", DEPARTMENTID, COMPANYID ").append(showDate ? ",BILLDATE " : "");
                break;
            case "roamingCall":
                result.append(" ORDER BY TOTALROAMINGCALL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", DEPARTMENTID, COMPANYID ").append(showDate ? ",BILLDATE " : "");
                break;
            case "roamingSms":
                result.append(" ORDER BY TOTALROAMINGSMS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", DEPARTMENTID, COMPANYID ").append(showDate ? ",BILLDATE " : "");
                break;
            case "roamingInternet":
                result.append(" ORDER BY TOTALROAMINGINTERNET ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", DEPARTMENTID, COMPANYID ").append(showDate ? ",BILLDATE " : "");
                break;
            case "daysAbroad":
                result.append(" ORDER BY TOTALDAYSABROAD ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", DEPARTMENTID, COMPANYID").append(showDate ? ",BILLDATE " : "");
                break;
            case "abroadCall":
                result.append(" ORDER BY TOTALABROADCALL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", DEPARTMENTID, COMPANYID ").append(showDate ? ",BILLDATE " : "");
                break;
            case "abroadSms":
                result.append(" ORDER BY TOTALABROADSMS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", DEPARTMENTID, COMPANYID ").append(showDate ? ",BILLDATE " : "");
                break;
            case "itemCost":
                result.append(" ORDER BY TOTALITEMBILLCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",DEPARTMENTID, COMPANYID  ").append(showDate ? ",BILLDATE " : "");
                break;
            case "itemDiscountedCost":
                result.append(" ORDER BY TOTALITEMDISCOUNTEDCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",DEPARTMENTID, COMPANYID  ").append(showDate ? ",BILLDATE " : "");
                break;
            default:
                if (request.isHasCustomColumnDefinitions()) {
                    if ("optional1".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(c -> c.equals("optional1"))) {
                        result.append(" ORDER BY ").append("optional1").append(request.getSort().startsWith("-") ? " DESC " : " ASC ").append(", DEPARTMENTID, COMPANYID ").append(showDate ? ",BILLDATE " : "");
                        return;
                    }
                    if ("optional2".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(c -> c.equals("optional2"))) {
                        result.append(" ORDER BY ").append("optional2").append(request.getSort().startsWith("-") ? " DESC " : " ASC ").append(", DEPARTMENTID, COMPANYID ").append(showDate ? ",BILLDATE " : "");
                        return;
                    }
                    if ("optional3".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(c -> c.equals("optional3"))) {
                        result.append(" ORDER BY ").append("optional3").append(request.getSort().startsWith("-") ? " DESC " : " ASC ").append(", DEPARTMENTID, COMPANYID ").append(showDate ? ",BILLDATE " : "");
                        return;
                    }
                    if ("optional4".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(c -> c.equals("optional4"))) {
                        result.append(" ORDER BY ").append("optional4").append(request.getSort().startsWith("-") ? " DESC " : " ASC ").append(", DEPARTMENTID, COMPANYID ").append(showDate ? ",BILLDATE " : "");
                        return;
                    }
                    if ("optional5".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(c -> c.equals("optional5"))) {
                        result.append(" ORDER BY ").append("optional5").append(request.getSort().startsWith("-") ? " DESC " : " ASC ").append(", DEPARTMENTID, COMPANYID ").append(showDate ? ",BILLDATE " : "");
                        return;
                    }
                    if (request.getBillItemTypeFilter() != null) {
                        BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
                        for (String alias : billItemTypeFilter.getAliases()) {
                            if (alias.equals(tempSort)) {
                                result.append(" ORDER BY ").append("total_").append(alias).append(request.getSort().startsWith("-") ? " DESC " : " ASC ").append(",DEPARTMENTID,COMPANYID ").append(showDate ? ",BILLDATE " : "");
                                break;
                            }
                        }
                        result.append(result.indexOf("ORDER BY") < 0 ? " ORDER BY DEPARTMENTNAME, DEPARTMENTID,COMPANYID" + (showDate ? ",BILLDATE " : "") : "");
                    } else {
                        result.append(" ORDER BY DEPARTMENTNAME ASC").append(", DEPARTMENTID, COMPANYID ").append(showDate ? ",BILLDATE " : "");
                    }
                } else {
                    if (request.getBillItemTypeFilter() != null) {
                        BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
                        for (String alias : billItemTypeFilter.getAliases()) {
                            if (alias.equals(tempSort)) {
                                result.append(" ORDER BY ").append("total_").append(alias).append(request.getSort().startsWith("-") ? " DESC " : " ASC ").append(",DEPARTMENTID,COMPANYID ").append(showDate ? ",BILLDATE " : "");
                                break;
                            }
                        }
                        result.append(result.indexOf("ORDER BY") < 0 ? " ORDER BY DEPARTMENTNAME, DEPARTMENTID,COMPANYID" + (showDate ? ",BILLDATE " : "") : "");
                    } else {
                        result.append(" ORDER BY DEPARTMENTNAME ASC").append(", DEPARTMENTID, COMPANYID ").append(showDate ? ",BILLDATE " : "");
                    }
                }
                break;
        }
    }

    //endregion

    //region Private Methods

    private void sortDetails(BillListReportRequest request, StringBuilder result, String tempSort, boolean showDate) {
        switch (tempSort) {
            case "organization":
            case "billDate":
                result.append(" ORDER BY DENSERANK,DEPARTMENTNAME ").append(
                        request.getSort().startsWith("-") ? "DESC" : "ASC");
                result.append(", TYPE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                if (showDate)
                    result.append(", BILLDATE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                result.append(", DEPARTMENTID, COMPANYID ");
                break;
            case "lineCount":
                result.append(" ORDER BY DENSERANK,TOTALLINECOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", DEPARTMENTID, COMPANYID ");
                break;
            case "organizationCode":
                result.append(" ORDER BY DENSERANK,DEPARTMENTCODE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", DEPARTMENTID, COMPANYID ");
                break;
            case "billCount":
                result.append(" ORDER BY DENSERANK,TOTALBILLCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", DEPARTMENTID, COMPANYID ");
                break;
            case "cost":
                result.append(" ORDER BY DENSERANK,TOTALBILLCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", BILLCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", DEPARTMENTID, COMPANYID ");
                break;
            case "calculatedCost":
                result.append(" ORDER BY DENSERANK,TOTALDISCOUNTEDCOST ").
                        append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", DISCOUNTEDCOST ").
                        append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", DEPARTMENTID, COMPANYID ");
                break;
            case "calculatedDiff":
                result.append(" ORDER BY DENSERANK,TOTALCALCULATEDDIFF ").
                        append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", CALCULATEDDIFF ").
                        append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", DEPARTMENTID, COMPANYID ");
                break;
            case "interCompany":
                result.append(" ORDER BY DENSERANK,TOTALINTERCOMPANY ").
                        append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", INTERCOMPANY ").
                        append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID, DEPARTMENTID ");
                break;
            case "domesticCall":
                result.append(" ORDER BY DENSERANK,TOTALDOMESTICCALL ").
                        append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", DOMESTICCALL ").
                        append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID, DEPARTMENTID ");
                break;
            case "domesticSms":
                result.append(" ORDER BY DENSERANK,TOTALDOMESTICSMS ").
                        append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", DOMESTICSMS ").
                        append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID, DEPARTMENTID ");
                break;
            case "domesticInternet":
                result.append(" ORDER BY DENSERANK,TOTALDOMESTICINTERNET ").
                        append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", DOMESTICINTERNET ").
                        append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID, DEPARTMENTID ");
                break;
            case "roamingCall":
                result.append(" ORDER BY DENSERANK,TOTALROAMINGCALL ").
                        append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", ROAMINGCALL ").
                        append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID, DEPARTMENTID ");
                break;
            case "roamingSms":
                result.append(" ORDER BY DENSERANK,TOTALROAMINGSMS ").
                        append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", ROAMINGSMS ").
                        append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID, DEPARTMENTID ");
                break;
            case "roamingInternet":
                result.append(" ORDER BY DENSERANK,TOTALROAMINGINTERNET ").
                        append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", ROAMINGINTERNET ").
                        append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID, DEPARTMENTID ");
                break;
            case "daysAbroad":
                result.append(" ORDER BY DENSERANK,TOTALDAYSABROAD ").
                        append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", DAYSABROAD ").
                        append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID, DEPARTMENTID ");
                break;
            case "abroadCall":
                result.append(" ORDER BY DENSERANK,TOTALABROADCALL ").
                        append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", ABROADCALL ").
                        append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID, DEPARTMENTID ");
                break;
            case "abroadSms":
                result.append(" ORDER BY DENSERANK,TOTALABROADSMS ").
                        append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", ABROADSMS ").
                        append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID, DEPARTMENTID ");
                break;
            case "itemCost":
                result.append(" ORDER BY DENSERANK,TOTALITEMBILLCOST ").
                        append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", ITEMBILLCOST ").
                        append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", DEPARTMENTID, COMPANYID  ");
                break;
            case "itemDiscountedCost":
                result.append(" ORDER BY DENSERANK,TOTALITEMDISCOUNTEDCOST ").
                        append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", ITEMDISCOUNTEDCOST ").
                        append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", DEPARTMENTID, COMPANYID  ");
                break;
            default:
                if (request.isHasCustomColumnDefinitions()) {
                    if ("optional1".equals(tempSort) && request.getCustomColumnDefinitions()
                            .stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional1"))) {

                        result.append(" ORDER BY DENSERANK, ")
                                .append("optional1")
                                .append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
                                .append(", ")
                                .append("optional1")
                                .append("DETAIL")
                                .append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
                                .append(", DEPARTMENTID, COMPANYID ");

                    } else if ("optional2".equals(tempSort) && request.getCustomColumnDefinitions()
                            .stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional2"))) {

                        result.append(" ORDER BY DENSERANK, ")
                                .append("optional2")
                                .append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
                                .append(", ")
                                .append("optional2")
                                .append("DETAIL")
                                .append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
                                .append(", DEPARTMENTID, COMPANYID ");


                    } else if ("optional3".equals(tempSort) && request.getCustomColumnDefinitions()
                            .stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional3"))) {


                        result.append(" ORDER BY DENSERANK, ")
                                .append("optional3")
                                .append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
                                .append(", ")
                                .append("optional3")
                                .append("DETAIL")
                                .append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
                                .append(", DEPARTMENTID, COMPANYID ");


                    } else if ("optional4".equals(tempSort) && request.getCustomColumnDefinitions()
                            .stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional4"))) {


                        result.append(" ORDER BY DENSERANK, ")
                                .append("optional4")
                                .append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
                                .append(", ")
                                .append("optional4")
                                .append("DETAIL")
                                .append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
                                .append(", DEPARTMENTID, COMPANYID ");


                    } else if ("optional5".equals(tempSort) && request.getCustomColumnDefinitions()
                            .stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional5"))) {


                        result.append(" ORDER BY DENSERANK, ")
                                .append("optional5")
                                .append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
                                .append(", ")
                                .append("optional5")
                                .append("DETAIL")
                                .append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
                                .append(", DEPARTMENTID, COMPANYID ");

                    } else if (request.getBillItemTypeFilter() != null) {

                        BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
                        int sortStart = result.length();

                        // sort result requested doesn't belongs to the existing item type filter, apply default
                        for (String alias : billItemTypeFilter.getAliases()) {

                            if (alias.equals(tempSort)) {

                                result.append(" ORDER BY DENSERANK, ")
                                        .append("total_")
                                        .append(alias)
                                        .append(request.getSort().startsWith("-") ? " DESC" : " ASC")
                                        .append(", ")
                                        .append(alias)
                                        .append(request.getSort().startsWith("-") ? " DESC" : " ASC")
                                        .append(",DEPARTMENTID,COMPANYID ");
                                break;
                            }
                        }

                        // Adds the fallback only if no alias matched, which is checked by looking
                        // for "ORDER BY" written by this call. This fallback has no direction
                        // and no DEPARTMENTID, COMPANYID keys.
                        result.append(result.indexOf("ORDER BY", sortStart) < 0 ? " ORDER BY DENSERANK, DEPARTMENTNAME, TYPE".concat(showDate ? ",BILLDATE " : "") : "");
                    } else {
                        result.append(" ORDER BY DENSERANK,DEPARTMENTNAME ");
                        result.append(", TYPE ");
                        if (showDate)
                            result.append(", BILLDATE ");
                        result.append(", DEPARTMENTID, COMPANYID ");
                    }
                } else if (request.getBillItemTypeFilter() != null) {

                    BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
                    int sortStart = result.length();

                    // sort result requested doesn't belongs to the existing item type filter, apply default
                    for (String alias : billItemTypeFilter.getAliases()) {

                        if (alias.equals(tempSort)) {

                            result.append(" ORDER BY DENSERANK, ")
                                    .append("total_")
                                    .append(alias)
                                    .append(request.getSort().startsWith("-") ? " DESC" : " ASC")
                                    .append(", ")
                                    .append(alias)
                                    .append(request.getSort().startsWith("-") ? " DESC" : " ASC")
                                    .append(",DEPARTMENTID,COMPANYID ");
                            break;
                        }
                    }

                    result.append(result.indexOf("ORDER BY", sortStart) < 0 ? " ORDER BY DENSERANK, DEPARTMENTNAME, TYPE".concat(showDate ? ",BILLDATE " : "") : "");
                } else {

                    result.append(" ORDER BY DENSERANK,DEPARTMENTNAME ");
                    result.append(", TYPE ");
                    if (showDate)
                        result.append(", BILLDATE ");
                    result.append(", DEPARTMENTID, COMPANYID ");
                }
                break;
        }
    }

    private Object getFormattedValue(final ResultSet resultSet,
                                     final String columnName,
                                     final String dataType,
                                     final Integer decimalPlaces) throws SQLException {

        Object value = resultSet.getObject(columnName);
        if (value == null) {
            if (dataType.equals("d")) {
                return Formatter.formatFloatingPoint("0.0", decimalPlaces);
            }
            Object type = null;
            try {
                type = resultSet.getObject("TYPE");
            } catch (Exception ex) {

            }
            // rows of type DIGER show an empty cell instead of zero
            if (Objects.nonNull(type) && type.toString().equals("DIGER")) {
                return "";
            } else {
                return "0";
            }
        } else if (dataType.equals("d")) {
            return Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble(columnName)), decimalPlaces);
        } else {
            return resultSet.getInt(columnName);
        }
    }

    //endregion

}
