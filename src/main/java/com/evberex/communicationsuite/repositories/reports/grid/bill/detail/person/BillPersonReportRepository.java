/*
 * Builds T-SQL text for the per-line bill grid from fixed fragments plus request data, runs it
 * through a NamedParameterJdbcTemplate and maps each result row to a BillDetailPersonReport of
 * display strings. getBillList pairs with queryBuilder, which produces a flat list with window
 * totals paged by OFFSET/FETCH. getBillDetail pairs with detailQueryBuilder, which splits each
 * line group into TYPE rows, shows at most @limit rows per group, ranks groups with DENSE_RANK and
 * pages on that rank. Both mappers share resolveOptionalColumnValues for custom columns and
 * getFormattedValue for bill item type filter columns. The fragment fields are only read after
 * construction, so every call shares them, but each builder must append them in the order that
 * opens and closes every nested derived table.
 */
package com.evberex.communicationsuite.repositories.reports.grid.bill.detail.person;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.detail.person.IBillPersonReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;
import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.BillItemTypeFilter;
import com.evberex.communicationsuite.models.entities.reports.MultipleActionableData;
import com.evberex.communicationsuite.models.entities.reports.grid.bill.BillDetailPersonReport;
import com.evberex.communicationsuite.models.filters.reports.BillReportsFilter;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.BillReportsUtility;
import com.evberex.communicationsuite.utilities.reports.CustomColumnBuilder;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.util.StringUtils;

/**
 * Builds the per-person bill report from the SQL query fragments below.
 *
 * SQL text fragments, stored as string builders, used to build the per-person bill report queries.
 *
 * SQL text fragments (as StringBuilder fields) used to build the bill person report queries.
 *
 * Builds parts of the person-level bill detail report query and formats its cell values.
 */
@Repository
public class BillPersonReportRepository implements IBillPersonReportRepository, LoggerSupport {

    /**
     * Set once by the constructor and used by both query methods. getBillList passes an empty
     * parameter source because its query has no named parameters; getBillDetail binds :discount
     * and :bulkDiscount, which innerSelectType3 places into the TYPE3 label CASE.
     */
    private NamedParameterJdbcTemplate jdbcTemplate;

    // ===========================================   QUERY BEGIN  ============================================= //
    private final StringBuilder queryUpToLineType1 = new StringBuilder(" GSMNO, LINETYPE, FIRSTNAME, TITLE, " +
            "EMPLOYEERECORDNUMBER, USERID, TYPE1NULLCHECK, BILLCOUNT, SUM(BILLCOST) OVER (PARTITION BY LINEID, BILLDATE)  " +
            "             BILLCOST, SUM(DISCOUNTEDCOST) OVER (PARTITION BY LINEID, BILLDATE)     DISCOUNTEDCOST, CALCULATEDDIFF, " +
            "SUM(DATALIMIT) OVER (PARTITION BY LINEID, BILLDATE)     DATALIMIT, SUM(VOICELIMIT) OVER " +
            "(PARTITION BY LINEID, BILLDATE)     VOICELIMIT, SUM(INTERNALVOICE) OVER (PARTITION BY LINEID, " +
            "BILLDATE)      INTERCOMPANY, SUM(DOMESTICCALL) OVER (PARTITION BY LINEID, BILLDATE)       DOMESTICCALL, " +
            "SUM(DOMESTICSMS) OVER (PARTITION BY LINEID, BILLDATE)        DOMESTICSMS, " +
            "SUM(DOMESTICINTERNET) OVER (PARTITION BY LINEID, BILLDATE)   DOMESTICINTERNET, " +
            "SUM(INTERNATIONALVOICE) OVER (PARTITION BY LINEID, BILLDATE) ABROADCALL, " +
            "SUM(INTERNATIONALSMS) OVER (PARTITION BY LINEID, BILLDATE)   ABROADSMS, " +
            "SUM(ROAMINGCALL) OVER (PARTITION BY LINEID, BILLDATE)        ROAMINGCALL, " +
            "SUM(ROAMINGSMS) OVER (PARTITION BY LINEID, BILLDATE)         ROAMINGSMS, " +
            "SUM(ROAMINGINTERNET) OVER (PARTITION BY LINEID, BILLDATE)    ROAMINGINTERNET, " +
            "SUM(DAYSABROAD) OVER (PARTITION BY LINEID, BILLDATE)    DAYSABROAD, ORGANIZATION FROM (SELECT BILLDATE, " +
            "CASE WHEN L.LINETYPE = 1 THEN '");

    /**
     * Type filter form of queryUpToLineType1. It also sums ITEMBILLCOST and ITEMDISCOUNTEDCOST,
     * windowed by LINEID and BILLDATE like the other totals. queryBuilder adds outerSelectItem and
     * itemsColumn in the same case so the outer layers read these two columns. Like the base form,
     * it ends inside an open quote for the first line type label.
     */
    private final StringBuilder queryUpToLineType1Item = new StringBuilder(" GSMNO, LINETYPE, FIRSTNAME, TITLE, " +
            "EMPLOYEERECORDNUMBER, USERID, TYPE1NULLCHECK, BILLCOUNT, SUM(BILLCOST) OVER (PARTITION BY LINEID, BILLDATE)  " +
            "             BILLCOST, SUM(DISCOUNTEDCOST) OVER (PARTITION BY LINEID, BILLDATE)     DISCOUNTEDCOST, CALCULATEDDIFF, " +
            "SUM(DATALIMIT) OVER (PARTITION BY LINEID, BILLDATE)     DATALIMIT, SUM(VOICELIMIT) OVER " +
            "(PARTITION BY LINEID, BILLDATE)     VOICELIMIT, " +
            "SUM(ITEMBILLCOST) OVER (PARTITION BY LINEID, BILLDATE)               ITEMBILLCOST, " +
            "SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY LINEID, BILLDATE)     ITEMDISCOUNTEDCOST, " +
            "SUM(INTERNALVOICE) OVER (PARTITION BY LINEID, BILLDATE)      INTERCOMPANY, " +
            "SUM(DOMESTICCALL) OVER (PARTITION BY LINEID, BILLDATE)       DOMESTICCALL, " +
            "SUM(DOMESTICSMS) OVER (PARTITION BY LINEID, BILLDATE)        DOMESTICSMS, " +
            "SUM(DOMESTICINTERNET) OVER (PARTITION BY LINEID, BILLDATE)   DOMESTICINTERNET, " +
            "SUM(INTERNATIONALVOICE) OVER (PARTITION BY LINEID, BILLDATE) ABROADCALL, " +
            "SUM(INTERNATIONALSMS) OVER (PARTITION BY LINEID, BILLDATE)   ABROADSMS, " +
            "SUM(ROAMINGCALL) OVER (PARTITION BY LINEID, BILLDATE)        ROAMINGCALL, " +
            "SUM(ROAMINGSMS) OVER (PARTITION BY LINEID, BILLDATE)         ROAMINGSMS, " +
            "SUM(ROAMINGINTERNET) OVER (PARTITION BY LINEID, BILLDATE)    ROAMINGINTERNET, " +
            "SUM(DAYSABROAD) OVER (PARTITION BY LINEID, BILLDATE)    DAYSABROAD, ORGANIZATION FROM (SELECT BILLDATE, " +
            "CASE WHEN L.LINETYPE = 1 THEN '");

    /**
     * Dateless counterpart of queryUpToLineType1. The sums are windowed by GSMNO and ORGANIZATION,
     * so each row carries totals over all bill dates of that number within that organization, and
     * the inner SELECT it opens has no BILLDATE column. Because every row of a partition holds the
     * same totals, the DISTINCT before it reduces a number with three bills to one row whenever
     * the other selected columns also match.
     */
    private final StringBuilder queryUpToLineType1WithoutBillDate = new StringBuilder(" GSMNO, LINETYPE, FIRSTNAME, TITLE," +
            " EMPLOYEERECORDNUMBER, USERID, TYPE1NULLCHECK, BILLCOUNT, SUM(BILLCOST) OVER (PARTITION BY GSMNO,ORGANIZATION) " +
            "              BILLCOST, SUM(DISCOUNTEDCOST) OVER (PARTITION BY GSMNO,ORGANIZATION)     DISCOUNTEDCOST, " +
            "CALCULATEDDIFF, SUM(DATALIMIT) OVER (PARTITION BY GSMNO, ORGANIZATION)     DATALIMIT, " +
            "SUM(VOICELIMIT) OVER (PARTITION BY GSMNO, ORGANIZATION)     VOICELIMIT, SUM(INTERNALVOICE) OVER (PARTITION BY " +
            "GSMNO,ORGANIZATION)      INTERCOMPANY, SUM(DOMESTICCALL) OVER (PARTITION BY GSMNO,ORGANIZATION)       " +
            "DOMESTICCALL, SUM(DOMESTICSMS) OVER (PARTITION BY GSMNO,ORGANIZATION)        DOMESTICSMS, " +
            "SUM(DOMESTICINTERNET) OVER (PARTITION BY GSMNO,ORGANIZATION)   DOMESTICINTERNET, " +
            "SUM(INTERNATIONALVOICE) OVER (PARTITION BY GSMNO,ORGANIZATION) ABROADCALL, " +
            "SUM(INTERNATIONALSMS) OVER (PARTITION BY GSMNO,ORGANIZATION)   ABROADSMS, " +
            "SUM(ROAMINGCALL) OVER (PARTITION BY GSMNO,ORGANIZATION)        ROAMINGCALL, " +
            "SUM(ROAMINGSMS) OVER (PARTITION BY GSMNO,ORGANIZATION)         ROAMINGSMS, " +
            "SUM(ROAMINGINTERNET) OVER (PARTITION BY GSMNO,ORGANIZATION)    ROAMINGINTERNET, " +
            "SUM(DAYSABROAD) OVER (PARTITION BY GSMNO,ORGANIZATION)    DAYSABROAD, ORGANIZATION FROM " +
            "(SELECT CASE WHEN L.LINETYPE = 1 THEN '");

    /**
     * Type filter form of queryUpToLineType1WithoutBillDate. It adds item cost sums windowed by
     * GSMNO and ORGANIZATION, matching the partitions of the other totals in this fragment.
     */
    private final StringBuilder queryUpToLineType1WithoutBillDateItem = new StringBuilder(" GSMNO, LINETYPE, FIRSTNAME, TITLE," +
            " EMPLOYEERECORDNUMBER, USERID, TYPE1NULLCHECK, BILLCOUNT, SUM(BILLCOST) OVER (PARTITION BY GSMNO,ORGANIZATION) " +
            "              BILLCOST, SUM(DISCOUNTEDCOST) OVER (PARTITION BY GSMNO,ORGANIZATION)     DISCOUNTEDCOST, " +
            "CALCULATEDDIFF, SUM(DATALIMIT) OVER (PARTITION BY GSMNO, ORGANIZATION)     DATALIMIT, " +
            "SUM(VOICELIMIT) OVER (PARTITION BY GSMNO, ORGANIZATION)     VOICELIMIT, " +
            "SUM(ITEMBILLCOST) OVER (PARTITION BY GSMNO,ORGANIZATION)               ITEMBILLCOST, " +
            "SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY GSMNO,ORGANIZATION)     ITEMDISCOUNTEDCOST, " +
            "SUM(INTERNALVOICE) OVER (PARTITION BY GSMNO,ORGANIZATION)      INTERCOMPANY, " +
            "SUM(DOMESTICCALL) OVER (PARTITION BY GSMNO,ORGANIZATION)       DOMESTICCALL, " +
            "SUM(DOMESTICSMS) OVER (PARTITION BY GSMNO,ORGANIZATION)        DOMESTICSMS, " +
            "SUM(DOMESTICINTERNET) OVER (PARTITION BY GSMNO,ORGANIZATION)   DOMESTICINTERNET, " +
            "SUM(INTERNATIONALVOICE) OVER (PARTITION BY GSMNO,ORGANIZATION) ABROADCALL, " +
            "SUM(INTERNATIONALSMS) OVER (PARTITION BY GSMNO,ORGANIZATION)   ABROADSMS, " +
            "SUM(ROAMINGCALL) OVER (PARTITION BY GSMNO,ORGANIZATION)        ROAMINGCALL, " +
            "SUM(ROAMINGSMS) OVER (PARTITION BY GSMNO,ORGANIZATION)         ROAMINGSMS, " +
            "SUM(ROAMINGINTERNET) OVER (PARTITION BY GSMNO,ORGANIZATION)    ROAMINGINTERNET, " +
            "SUM(DAYSABROAD) OVER (PARTITION BY GSMNO,ORGANIZATION)    DAYSABROAD, ORGANIZATION FROM " +
            "(SELECT CASE WHEN L.LINETYPE = 1 THEN '");

    /**
     * Opens derived table B with DISTINCT. This collapses the rows that the window sums in B's
     * select list made identical, which leaves one row per partition when the remaining columns
     * agree.
     */
    private final StringBuilder selectDistinct = new StringBuilder(" FROM ( SELECT DISTINCT ");
    /**
     * Moves BILLDATE to the first day of its month for the monthly view. For a bill on day 17,
     * DATEADD(DAY, 1 - 17, BILLDATE) steps back 16 days to day 1, so all bills of one month show
     * the same BILLDATE text.
     */
    private final StringBuilder monthDate = new StringBuilder(" DATEADD(DAY, 1-DAY(BILLDATE), BILLDATE) AS BILLDATE, ");
    /**
     * Keeps BILLDATE unchanged and is chosen when request.getFullDate() is 1. detailQueryBuilder
     * also appends it as a plain column name, to carry BILLDATE through the table over
     * selectAndRowNumber.
     */
    private final StringBuilder fullDate = new StringBuilder(" BILLDATE, ");

    /**
     * Outermost select of the list query. T-SQL evaluates window functions before OFFSET/FETCH, so
     * RCOUNT counts rows across every page and each GRANDTOTAL sums the whole filtered result
     * rather than the fetched page alone. Item, filter and custom grand totals are appended after
     * GRANDTOTALINTERCOMPANY, and each of them starts with a comma.
     */
    private final StringBuilder outerSelect = new StringBuilder(" SELECT *, COUNT(*) OVER () RCOUNT, " +
                    "SUM(BILLCOST) OVER ()          GRANDTOTALBILLCOST, " +
                    "SUM(BILLCOUNT) OVER ()          GRANDTOTALBILLCOUNT, " +
                    "SUM(DISCOUNTEDCOST) OVER ()    GRANDTOTALDISCOUNTEDCOST, " +
                    "SUM(CALCULATEDDIFF) OVER ()    GRANDTOTALCALCULATEDDIFF, " +
                    "SUM(DATALIMIT) OVER ()    GRANDTOTALDATALIMIT, " +
                    "SUM(VOICELIMIT) OVER ()    GRANDTOTALVOICELIMIT, " +
                    "SUM(DOMESTICCALL) OVER ()          GRANDTOTALDOMESTICCALL, " +
                    "SUM(DOMESTICSMS) OVER ()    GRANDTOTALDOMESTICSMS, " +
                    "SUM(DOMESTICINTERNET) OVER ()    GRANDTOTALDOMESTICINTERNET, " +
                    "SUM(ROAMINGCALL) OVER ()          GRANDTOTALROAMINGCALL, " +
                    "SUM(ROAMINGSMS) OVER ()    GRANDTOTALROAMINGSMS, " +
                    "SUM(ROAMINGINTERNET) OVER ()    GRANDTOTALROAMINGINTERNET, " +
                    "SUM(DAYSABROAD) OVER ()    GRANDTOTALDAYSABROAD, " +
                    "SUM(ABROADCALL) OVER ()          GRANDTOTALABROADCALL, " +
                    "SUM(ABROADSMS) OVER ()    GRANDTOTALABROADSMS, " +
                    "SUM(INTERCOMPANY) OVER ()    GRANDTOTALINTERCOMPANY ");

    /**
     * Added after outerSelect only with a type filter, because ITEMBILLCOST and ITEMDISCOUNTEDCOST
     * exist only then. The leading comma continues outerSelect's column list.
     */
    private final StringBuilder outerSelectItem = new StringBuilder(",SUM(ITEMBILLCOST) OVER ()          GRANDTOTALITEMBILLCOST," +
            "SUM(ITEMDISCOUNTEDCOST) OVER ()    GRANDTOTALITEMDISCOUNTEDCOST ");

    /**
     * Opens derived table C and lists B's columns by name. queryBuilder cuts the text 'BILLDATE,'
     * when dates are hidden, because B then has no such column. Tariff, item, filter and custom
     * columns are appended after VOICELIMIT.
     */
    private final StringBuilder fromSelectList = new StringBuilder(" FROM (SELECT BILLDATE, GSMNO, LINETYPE, FIRSTNAME, " +
            "TITLE, EMPLOYEERECORDNUMBER, USERID, INTERCOMPANY, DOMESTICCALL, DOMESTICSMS, DOMESTICINTERNET, " +
            "ABROADCALL, ABROADSMS, ROAMINGCALL, ROAMINGSMS, ROAMINGINTERNET, DAYSABROAD, TYPE1NULLCHECK, ORGANIZATION, " +
            "BILLCOST, BILLCOUNT, DISCOUNTEDCOST AS DISCOUNTEDCOST, CALCULATEDDIFF,DATALIMIT,VOICELIMIT ");
    /**
     * Item cost columns carried from B into C with a type filter. The leading comma lets this
     * fragment follow VOICELIMIT or TARIFFNAMES directly.
     */
    private final StringBuilder itemsColumn = new StringBuilder(" ,ITEMBILLCOST,ITEMDISCOUNTEDCOST ");
    /**
     * TARIFFNAMES with a leading comma, reused both as a select column and as a GROUP BY addition.
     * In a grouped select the column has to appear in both places, and the builders append it to
     * both.
     */
    private final StringBuilder tariffNamesColumn = new StringBuilder(" ,TARIFFNAMES ");
    /**
     * Added to the detail GROUP BY with a type filter. outerSelectDetailItem selects
     * TOTALITEMDISCOUNTEDCOST and TOTALITEMBILLCOST without an aggregate, so both must be grouping
     * columns.
     */
    private final StringBuilder outerGroupByItem = new StringBuilder(",TOTALITEMDISCOUNTEDCOST,TOTALITEMBILLCOST ");

    /**
     * GROUP BY list for table A of the list query. It repeats every non-aggregated expression of
     * remainingQuery, including the ISNULL sums, because a grouped select may return only grouped
     * expressions or aggregates; a column added to remainingQuery needs a matching entry here.
     * queryBuilder puts BILLDATE and L.TARIFFNAMES in front when they are shown and appends
     * linesBillCostGroupBy after this list.
     */
    private final StringBuilder groupBy = new StringBuilder(" L.ID, L.COMPANYID, L.LINETYPE, L.USERID, L.SITEID, " +
            "L.DEPARTMENTID, INTERNALVOICE, ISNULL(INNETWORKVOICE, 0) + ISNULL(CROSSNETWORKVOICE, 0) + ISNULL(FIXEDVOICE, 0), " +
            "ISNULL(INNETWORKSMS, 0) + ISNULL(CROSSNETWORKSMS, 0) + ISNULL(FIXEDSMS, 0), DOMESTICINTERNET, INTERNATIONALVOICE, " +
            "INTERNATIONALSMS, ISNULL(ROAMINGOUTGOING, 0) + ISNULL(ROAMINGINCOMING, 0), ROAMINGSMS, ROAMINGINTERNET, " +
            "DAYSABROAD, COMPANYNAME, SITENAME, DEPARTMENTNAME, TITLE, EMPLOYEERECORDNUMBER, L.GSMNO, FIRSTNAME, " +
            "L.DOMESTICCOSTLIMIT,L.DATALIMIT,L.VOICELIMIT ");

    /**
     * Closes table A (grouped Lines rows), then B (DISTINCT windowed rows), then C (named column
     * list). The min/max filter, ORDER BY and OFFSET that follow therefore apply to the outermost
     * select reading C.
     */
    private final StringBuilder groupByFinal = new StringBuilder(") A ) B ) C ");


    /**
     * Together with lineType3 to lineType5 and closeLineTypes, this turns line type codes 1 to 5
     * into bundle texts. Each fragment closes the previous quoted label and opens the next one, so
     * the caller appends exactly one bundle string between each pair. A code outside 1 to 5 yields
     * NULL, because the CASE has no ELSE.
     */
    private final StringBuilder lineType2 = new StringBuilder("' WHEN L.LINETYPE=2 THEN '");
    private final StringBuilder lineType3 = new StringBuilder("' WHEN L.LINETYPE=3 THEN '");
    private final StringBuilder lineType4 = new StringBuilder("' WHEN L.LINETYPE=4 THEN '");
    private final StringBuilder lineType5 = new StringBuilder("' WHEN L.LINETYPE=5 THEN '");
    /**
     * Closes the last quoted label and names the CASE result LINETYPE. The trailing comma lets
     * remainingQuery continue the select list.
     */
    private final StringBuilder closeLineTypes = new StringBuilder("' END AS LINETYPE, ");
    /**
     * Rest of table A's select list. FIRSTNAME becomes the literal 'Tanımsız' for a line without a
     * user (USERID 0 or NULL). ORGANIZATION is the company name when the line has neither a site
     * nor a department, or when COMPANYID is 0. Otherwise it is the site name and department name,
     * and a department name containing a comma keeps only the text after the first comma and its
     * space: site S with department 'A, B' gives 'S, B'. BILLCOUNT counts grouped rows per GSMNO
     * and organization. TYPE1NULLCHECK is 1 on every row when any BillItemTypes row has a NULL
     * TYPE1.
     */
    private final StringBuilder remainingQuery = new StringBuilder(" L.USERID, " +
            "L.ID AS LINEID,  CASE WHEN L.USERID = 0 OR L.USERID IS NULL THEN 'Tanımsız' ELSE FIRSTNAME END AS FIRSTNAME, " +
            "TITLE, " +
            "EMPLOYEERECORDNUMBER, " +
            "L.GSMNO, " +
            "L.DOMESTICCOSTLIMIT AS CALCULATEDDIFF, " +
            "L.DATALIMIT AS DATALIMIT, " +
            "L.VOICELIMIT AS VOICELIMIT, " +
            "INTERNALVOICE INTERNALVOICE, " +
            "ISNULL(INNETWORKVOICE, 0) + ISNULL(CROSSNETWORKVOICE, 0) + ISNULL(FIXEDVOICE, 0) AS DOMESTICCALL, " +
            "ISNULL(INNETWORKSMS, 0) + ISNULL(CROSSNETWORKSMS, 0) + ISNULL(FIXEDSMS, 0) AS DOMESTICSMS, " +
            "DOMESTICINTERNET DOMESTICINTERNET, " +
            "INTERNATIONALVOICE INTERNATIONALVOICE, " +
            "INTERNATIONALSMS INTERNATIONALSMS, " +
            "ISNULL(ROAMINGOUTGOING, 0) + ISNULL(ROAMINGINCOMING, 0) AS ROAMINGCALL, " +
            "ROAMINGSMS ROAMINGSMS, " +
            "ROAMINGINTERNET ROAMINGINTERNET, " +
            "DAYSABROAD, " +
            "CASE WHEN (SELECT COUNT(*) FROM BillItemTypes WHERE TYPE1 IS NULL) > 0 THEN 1 END           AS TYPE1NULLCHECK, " +
            "CASE WHEN ((L.SITEID = 0 OR L.SITEID IS NULL) AND (L.DEPARTMENTID = 0 OR L.DEPARTMENTID IS NULL)) " +
            "OR L.COMPANYID = 0 THEN C.COMPANYNAME WHEN D.DEPARTMENTNAME LIKE '%,%' THEN CONCAT(S.SITENAME, ', ', " +
            "SUBSTRING(D.DEPARTMENTNAME, CHARINDEX(',', D.DEPARTMENTNAME) + 2, LEN(D.DEPARTMENTNAME))) " +
            "ELSE CONCAT(S.SITENAME, ', ', D.DEPARTMENTNAME) END                    AS ORGANIZATION, " +
            "COUNT(*) OVER (PARTITION BY L.GSMNO, CASE WHEN ((L.SITEID = 0 OR L.SITEID IS NULL) " +
            "AND (L.DEPARTMENTID = 0 OR L.DEPARTMENTID IS NULL)) OR L.COMPANYID = 0 THEN C.COMPANYNAME " +
            "  WHEN D.DEPARTMENTNAME LIKE '%,%' THEN CONCAT( S.SITENAME, ', ', " +
            "SUBSTRING( D.DEPARTMENTNAME, CHARINDEX(',', D.DEPARTMENTNAME) + 2, LEN(D.DEPARTMENTNAME))) " +
            "  ELSE CONCAT(S.SITENAME, ', ', D.DEPARTMENTNAME) END) AS BILLCOUNT ");

    /**
     * The left joins keep lines that have no user, department, site or company. Those columns come
     * back NULL, and the ORGANIZATION and FIRSTNAME expressions fall back to the company name or
     * the literal. WITH (NOLOCK) reads the tables without taking shared locks.
     */
    private final StringBuilder fromTables = new StringBuilder(" FROM Lines L WITH (NOLOCK) " +
            " LEFT JOIN Users U WITH (NOLOCK) ON U.USERID = L.USERID " +
            " LEFT JOIN Department D WITH (NOLOCK) ON D.DEPARTMENTID = L.DEPARTMENTID " +
            " LEFT JOIN Sites S WITH (NOLOCK) on S.SITEID = L.SITEID " +
            " LEFT JOIN Company C WITH (NOLOCK) on C.COMPANYID = L.COMPANYID ");

    /**
     * Produces one row per bill item of the line, together with its item type. The list query adds
     * this join only with a type filter, where SUM(BI.COST) and SUM(BI.DISCOUNTEDCOST) fold the
     * items back into one row per group. The detail query's item type cases add it
     * unconditionally, because their TYPE expressions read BIT columns.
     */
    private final StringBuilder joinBillItems = new StringBuilder(" LEFT JOIN BillItems BI ON BI.LINEID = L.ID " +
            "   LEFT JOIN BillItemTypes BIT ON BIT.ID = BI.ITEMTYPEID ");

    private final StringBuilder declareLimit = new StringBuilder(" DECLARE @limit int = ");

    private final StringBuilder outerOuterSelectDetail = new StringBuilder(" SELECT * FROM " +
            "(SELECT *, MAX(DENSERANK) over () RCOUNT, " +
            "CAST(ROUND(SUM(CAST(TOTALBILLCOUNT AS DECIMAL(19, 2)) / (CASE WHEN DISTINCTCOUNT > @limit " +
            "THEN @limit ELSE DISTINCTCOUNT END)) OVER (), 0) AS BIGINT) AS GRANDTOTALBILLCOUNT,  SUM(BILLCOST) OVER ()      " +
            "GRANDTOTALBILLCOST,  SUM(DISCOUNTEDCOST) OVER ()   " +
            "GRANDTOTALDISCOUNTEDCOST,  SUM(CALCULATEDDIFF) OVER ()    GRANDTOTALCALCULATEDDIFF,  " +
            "SUM(DATALIMIT) OVER ()    GRANDTOTALDATALIMIT,  SUM(VOICELIMIT) OVER ()    GRANDTOTALVOICELIMIT, SUM(INTERCOMPANY) " +
            "OVER () GRANDTOTALINTERCOMPANY, SUM(DOMESTICCALL) OVER () GRANDTOTALDOMESTICCALL, SUM(DOMESTICSMS) OVER () " +
            "GRANDTOTALDOMESTICSMS, SUM(DOMESTICINTERNET) OVER () GRANDTOTALDOMESTICINTERNET, SUM(ABROADCALL) OVER () " +
            "GRANDTOTALABROADCALL, SUM(ABROADSMS) OVER () GRANDTOTALABROADSMS, SUM(ROAMINGCALL) OVER () GRANDTOTALROAMINGCALL, " +
            "SUM(ROAMINGSMS) OVER () GRANDTOTALROAMINGSMS, SUM(ROAMINGINTERNET) OVER () GRANDTOTALROAMINGINTERNET, " +
            "SUM(DAYSABROAD) OVER ()  GRANDTOTALDAYSABROAD ");

    /**
     * Type filter form of outerOuterSelectDetail. It adds grand totals of ITEMBILLCOST and
     * ITEMDISCOUNTEDCOST, summed over every displayed row.
     */
    private final StringBuilder outerOuterSelectDetailItem = new StringBuilder(" SELECT * FROM " +
            "(SELECT *, MAX(DENSERANK) over () RCOUNT, " +
            "CAST(ROUND(SUM(CAST(TOTALBILLCOUNT AS DECIMAL(19, 2)) / (CASE WHEN DISTINCTCOUNT > @limit " +
            "THEN @limit ELSE DISTINCTCOUNT END)) OVER (), 0) AS BIGINT) AS GRANDTOTALBILLCOUNT,  SUM(BILLCOST) OVER ()      " +
            "GRANDTOTALBILLCOST,  SUM(DISCOUNTEDCOST) OVER ()   " +
            "GRANDTOTALDISCOUNTEDCOST,  SUM(CALCULATEDDIFF) OVER ()    GRANDTOTALCALCULATEDDIFF,  " +
            "SUM(DATALIMIT) OVER ()    GRANDTOTALDATALIMIT,  SUM(VOICELIMIT) OVER ()    GRANDTOTALVOICELIMIT, " +
            " SUM(ITEMBILLCOST) OVER () " +
            "     GRANDTOTALITEMBILLCOST, " +
            " SUM(ITEMDISCOUNTEDCOST) OVER ()   " +
            "GRANDTOTALITEMDISCOUNTEDCOST, SUM(INTERCOMPANY) " +
            "OVER () GRANDTOTALINTERCOMPANY, SUM(DOMESTICCALL) OVER () GRANDTOTALDOMESTICCALL, SUM(DOMESTICSMS) OVER () " +
            "GRANDTOTALDOMESTICSMS, SUM(DOMESTICINTERNET) OVER () GRANDTOTALDOMESTICINTERNET, SUM(ABROADCALL) OVER () " +
            "GRANDTOTALABROADCALL, SUM(ABROADSMS) OVER () GRANDTOTALABROADSMS, SUM(ROAMINGCALL) OVER () GRANDTOTALROAMINGCALL, " +
            "SUM(ROAMINGSMS) OVER () GRANDTOTALROAMINGSMS, SUM(ROAMINGINTERNET) OVER () GRANDTOTALROAMINGINTERNET, " +
            "SUM(DAYSABROAD) OVER ()  GRANDTOTALDAYSABROAD ");


    /**
     * Outermost layer for every detail other than 'date' when there is no type filter. Each TOTAL
     * usage value repeats on every displayed row of its group, so it is divided by the capped row
     * count before summing, as GRANDTOTALBILLCOUNT is: a group total of 120 shown on 3 rows adds
     * 40 three times, giving 120. The SMS grand totals are rounded to whole numbers. BILLCOST and
     * DISCOUNTEDCOST grand totals add the row values directly.
     */
    private final StringBuilder outerOuterSelectDetailWithoutDateDetail =
    		new StringBuilder(" SELECT * FROM (SELECT *, MAX(DENSERANK) over () RCOUNT, " +
    				"CAST(ROUND(SUM(CAST(TOTALBILLCOUNT AS DECIMAL(19, 2)) / " +
    				"(CASE WHEN DISTINCTCOUNT > @limit " +
    				"THEN @limit ELSE DISTINCTCOUNT END)) OVER (), 0) AS BIGINT) " +
    				"AS GRANDTOTALBILLCOUNT, " +
    				"SUM(BILLCOST) OVER ()      GRANDTOTALBILLCOST, " +
    				"SUM(DISCOUNTEDCOST) OVER ()   GRANDTOTALDISCOUNTEDCOST, " +
    				"SUM(CALCULATEDDIFF) OVER ()    GRANDTOTALCALCULATEDDIFF, " +
    				" SUM(DATALIMIT) OVER ()    GRANDTOTALDATALIMIT, " +
    				" SUM(VOICELIMIT) OVER ()    GRANDTOTALVOICELIMIT, " +
    				"SUM(TOTALINTERCOMPANY / (CASE WHEN DISTINCTCOUNT > @limit " +
					"THEN @limit ELSE DISTINCTCOUNT END)) OVER () GRANDTOTALINTERCOMPANY, " +
    				"SUM(TOTALDOMESTICCALL / (CASE WHEN DISTINCTCOUNT > @limit " +
    				"THEN @limit ELSE DISTINCTCOUNT END)) OVER () GRANDTOTALDOMESTICCALL, " +
    				"ROUND(SUM(TOTALDOMESTICSMS / (CASE WHEN DISTINCTCOUNT > @limit " +
					"THEN @limit ELSE DISTINCTCOUNT END)) OVER (),0) GRANDTOTALDOMESTICSMS, " +
    				"SUM(TOTALDOMESTICINTERNET / (CASE WHEN DISTINCTCOUNT > @limit " +
    				"THEN @limit ELSE DISTINCTCOUNT END)) OVER () GRANDTOTALDOMESTICINTERNET, " +
    				"SUM(TOTALABROADCALL / (CASE WHEN DISTINCTCOUNT > @limit " +
    				"THEN @limit ELSE DISTINCTCOUNT END)) OVER () GRANDTOTALABROADCALL, " +
    				"ROUND(SUM(TOTALABROADSMS / (CASE WHEN DISTINCTCOUNT > @limit " +
					"THEN @limit ELSE DISTINCTCOUNT END)) OVER (),0) GRANDTOTALABROADSMS, " +
					"SUM(TOTALROAMINGCALL / (CASE WHEN DISTINCTCOUNT > @limit " +
					"THEN @limit ELSE DISTINCTCOUNT END)) OVER () GRANDTOTALROAMINGCALL, " +
					"ROUND(SUM(TOTALROAMINGSMS / (CASE WHEN DISTINCTCOUNT > @limit " +
					"THEN @limit ELSE DISTINCTCOUNT END)) OVER (),0) GRANDTOTALROAMINGSMS, " +
					"SUM(TOTALROAMINGINTERNET / (CASE WHEN DISTINCTCOUNT > @limit " +
					"THEN @limit ELSE DISTINCTCOUNT END)) OVER () GRANDTOTALROAMINGINTERNET, " +
					"SUM(TOTALDAYSABROAD / (CASE WHEN DISTINCTCOUNT > @limit " +
					"THEN @limit ELSE DISTINCTCOUNT END)) OVER () GRANDTOTALDAYSABROAD ");
    
    /**
     * In this variant the bill and discounted cost totals are divided like the other totals and
     * rounded to two decimals. Only the ITEM costs are summed directly, because they are summed per row
     * by outerSelectDetailItem.
     */
    private final StringBuilder outerOuterSelectDetailWithoutDateDetailItem =
    		new StringBuilder(" SELECT * FROM (SELECT *, MAX(DENSERANK) over () RCOUNT, " +
    				"CAST(ROUND(SUM(CAST(TOTALBILLCOUNT AS DECIMAL(19, 2)) / " +
    				"(CASE WHEN DISTINCTCOUNT > @limit " +
    				"THEN @limit ELSE DISTINCTCOUNT END)) OVER (), 0) AS BIGINT) " +
    				"AS GRANDTOTALBILLCOUNT, " +
    				"CAST(ROUND(SUM(CAST(TOTALBILLCOST AS DECIMAL(19, 2)) / " +
					"(CASE WHEN DISTINCTCOUNT > @limit " +
					"THEN @limit ELSE DISTINCTCOUNT END)) OVER (), 2) AS DECIMAL(19, 2)) " +
					"AS GRANDTOTALBILLCOST, " +
					"CAST(ROUND(SUM(CAST(TOTALDISCOUNTEDCOST AS DECIMAL(19, 2)) / " +
					"(CASE WHEN DISTINCTCOUNT > @limit " +
					"THEN @limit ELSE DISTINCTCOUNT END)) OVER (), 2) AS DECIMAL(19, 2)) " +
					"AS GRANDTOTALDISCOUNTEDCOST, " +
    				"SUM(ITEMBILLCOST) OVER ()      GRANDTOTALITEMBILLCOST, " +
    				"SUM(ITEMDISCOUNTEDCOST) OVER ()   GRANDTOTALITEMDISCOUNTEDCOST, " +
    				"SUM(CALCULATEDDIFF) OVER ()    GRANDTOTALCALCULATEDDIFF, " +
    				" SUM(DATALIMIT) OVER ()    GRANDTOTALDATALIMIT, " +
    				" SUM(VOICELIMIT) OVER ()    GRANDTOTALVOICELIMIT, " +
    				"SUM(TOTALINTERCOMPANY / (CASE WHEN DISTINCTCOUNT > @limit " +
					"THEN @limit ELSE DISTINCTCOUNT END)) OVER () GRANDTOTALINTERCOMPANY, " +
    				"SUM(TOTALDOMESTICCALL / (CASE WHEN DISTINCTCOUNT > @limit " +
    				"THEN @limit ELSE DISTINCTCOUNT END)) OVER () GRANDTOTALDOMESTICCALL, " +
    				"ROUND(SUM(TOTALDOMESTICSMS / (CASE WHEN DISTINCTCOUNT > @limit " +
					"THEN @limit ELSE DISTINCTCOUNT END)) OVER (),0) GRANDTOTALDOMESTICSMS, " +
    				"SUM(TOTALDOMESTICINTERNET / (CASE WHEN DISTINCTCOUNT > @limit " +
    				"THEN @limit ELSE DISTINCTCOUNT END)) OVER () GRANDTOTALDOMESTICINTERNET, " +
    				"SUM(TOTALABROADCALL / (CASE WHEN DISTINCTCOUNT > @limit " +
    				"THEN @limit ELSE DISTINCTCOUNT END)) OVER () GRANDTOTALABROADCALL, " +
    				"ROUND(SUM(TOTALABROADSMS / (CASE WHEN DISTINCTCOUNT > @limit " +
					"THEN @limit ELSE DISTINCTCOUNT END)) OVER (),0) GRANDTOTALABROADSMS, " +
					"SUM(TOTALROAMINGCALL / (CASE WHEN DISTINCTCOUNT > @limit " +
					"THEN @limit ELSE DISTINCTCOUNT END)) OVER () GRANDTOTALROAMINGCALL, " +
					"ROUND(SUM(TOTALROAMINGSMS / (CASE WHEN DISTINCTCOUNT > @limit " +
					"THEN @limit ELSE DISTINCTCOUNT END)) OVER (),0) GRANDTOTALROAMINGSMS, " +
					"SUM(TOTALROAMINGINTERNET / (CASE WHEN DISTINCTCOUNT > @limit " +
					"THEN @limit ELSE DISTINCTCOUNT END)) OVER () GRANDTOTALROAMINGINTERNET, " +
					"SUM(TOTALDAYSABROAD / (CASE WHEN DISTINCTCOUNT > @limit " +
					"THEN @limit ELSE DISTINCTCOUNT END)) OVER () GRANDTOTALDAYSABROAD ");
    
    private final StringBuilder selectBillDateLimit =
    		new StringBuilder(" CASE WHEN RROWNO = @limit THEN NULL ELSE BILLDATE END AS BILLDATE, ");

    private final StringBuilder outerSelectDetail =
    		new StringBuilder(" FIRSTNAME, USERID, TITLE, EMPLOYEERECORDNUMBER, GSMNO, " +
    				"CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE TYPE END AS TYPE, " +
    				"LINETYPE, CASE WHEN RROWNO = @limit THEN NULL ELSE BILLCOUNT END AS BILLCOUNT, " +
    				"TOTALBILLCOUNT, TYPE1NULLCHECK,  ORGANIZATION," +
    				"SUM(BILLCOST) BILLCOST, " +
    				"SUM(DISCOUNTEDCOST) DISCOUNTEDCOST, " +
    				"SUM(CALCULATEDDIFF) CALCULATEDDIFF, " +
    				"SUM(DATALIMIT) DATALIMIT, SUM(VOICELIMIT) VOICELIMIT, " +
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
    				"TOTALDATALIMIT," +
    				"TOTALVOICELIMIT, TOTALINTERCOMPANY, TOTALDOMESTICCALL, TOTALDOMESTICSMS, " +
    				"TOTALDOMESTICINTERNET, TOTALABROADCALL, " +
    				"TOTALABROADSMS, TOTALROAMINGCALL, TOTALROAMINGSMS, TOTALROAMINGINTERNET, " +
    				"TOTALDAYSABROAD, TOTALBILLCOST, DISTINCTCOUNT ");
    
    /**
     * Item columns for the grouped layer with a type filter. The row item costs are summed like
     * BILLCOST, so a merged row adds its members. The group item totals pass through unaggregated
     * and are grouped by outerGroupByItem.
     */
    private final StringBuilder outerSelectDetailItem =
    		new StringBuilder(" ,SUM(ITEMBILLCOST) ITEMBILLCOST, " +
    				"SUM(ITEMDISCOUNTEDCOST) ITEMDISCOUNTEDCOST, " +
					"TOTALITEMDISCOUNTEDCOST,TOTALITEMBILLCOST ");
    
    /**
     * Holds the same columns as outerSelectDetail in a different order and is used when the detail
     * is neither 'date' nor 'linetype'. The row mappers read columns by name, so the order does
     * not affect them.
     */
    private final StringBuilder outerSelectDetailWithoutDate =
    		new StringBuilder(" FIRSTNAME, USERID, TITLE, EMPLOYEERECORDNUMBER, GSMNO, LINETYPE, ORGANIZATION, " +
    				" CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE TYPE END AS TYPE, " +
    				"CASE WHEN RROWNO = @limit THEN NULL ELSE BILLCOUNT END AS BILLCOUNT, " +
    				"TOTALBILLCOUNT, TYPE1NULLCHECK, " +
    				"SUM(BILLCOST) BILLCOST, " +
    				"SUM(DISCOUNTEDCOST) DISCOUNTEDCOST, " +
    				"SUM(CALCULATEDDIFF) CALCULATEDDIFF, " +
    				"SUM(DATALIMIT) DATALIMIT, SUM(VOICELIMIT) VOICELIMIT, " +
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
    				"TOTALDATALIMIT," +
    				"TOTALVOICELIMIT, TOTALINTERCOMPANY, TOTALDOMESTICCALL, TOTALDOMESTICSMS, " +
    				"TOTALDOMESTICINTERNET, TOTALABROADCALL, " +
    				"TOTALABROADSMS, TOTALROAMINGCALL, TOTALROAMINGSMS, TOTALROAMINGINTERNET, " +
    				"TOTALDAYSABROAD, TOTALBILLCOST, DISTINCTCOUNT ");
    
    
    /**
     * DENSE_RANK without a PARTITION BY, ordered by the keys that sortDenseRank writes between
     * this fragment and closeDenseRank. Those keys are group-level values (TOTAL columns, GSMNO,
     * ORGANIZATION and optionally BILLDATE), so the rows of one group share a rank. Paging on
     * DENSERANK therefore keeps each group together: page 2 of 10 groups takes ranks 11 to 20.
     */
    private final StringBuilder openDenseRank =
    		new StringBuilder(" DENSE_RANK() OVER ( ");
    /**
     * Closes the OVER clause and names the rank DENSERANK. The trailing comma lets the BILLDATE
     * fragment or the column list follow.
     */
    private final StringBuilder closeDenseRank =
    		new StringBuilder(" ) DENSERANK, ");
    private final StringBuilder selectLimitRowNumber = new StringBuilder(" FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY GSMNO,ORGANIZATION ORDER BY GSMNO ,BILLCOST, TYPE) ROWNO ")
    .append(" FROM (SELECT * ");
    /**
     * Bill date form of selectLimitRowNumber. Numbering restarts for every GSMNO, ORGANIZATION and
     * BILLDATE, which matches the partitions that selectSumDate and selectSumItemDate use for
     * DISTINCTCOUNT.
     */
    private final StringBuilder selectLimitRowNumberWithBillDate = new StringBuilder(" FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE ORDER BY GSMNO ,BILLCOST, TYPE) ROWNO ")
    .append(" FROM (SELECT * ");
    /**
     * Opens a derived table whose select list comes next. detailQueryBuilder uses it twice: first
     * before selectAndRowNumber, then followed by distinct for the per-TYPE layer.
     */
    private final StringBuilder fromSelect = new StringBuilder(" FROM (SELECT ");
    /**
     * Opens the derived table directly under the grand total layer and passes every column
     * through.
     */
    private final StringBuilder fromSelectAll = new StringBuilder(" FROM (SELECT * ");
    /**
     * Placed after the second fromSelect, so that rows made identical by the per-TYPE window sums
     * collapse into one.
     */
    private final StringBuilder distinct =  new StringBuilder(" DISTINCT ");
    /**
     * Column list read from the DISTINCT detail rows (one of the selectSumDetails fragments). It
     * keeps the person and line columns, turns TYPE1NULLCHECK into one total over the result and
     * passes CALCULATEDDIFF (the line's domestic cost limit) and the limits through. It has no
     * trailing comma: item, tariff and filter columns are appended after it.
     */
    private final StringBuilder selectAndRowNumber = new StringBuilder(" FIRSTNAME, TITLE, EMPLOYEERECORDNUMBER, GSMNO, USERID, " +
            "ORGANIZATION, LINETYPE, SUM(ISNULL(TYPE1NULLCHECK, 0)) OVER () TYPE1NULLCHECK, " +
            "BILLCOST, BILLCOUNT, INTERCOMPANY, DOMESTICCALL, DOMESTICSMS, DOMESTICINTERNET, ABROADCALL, ABROADSMS, " +
            "ROAMINGCALL, ROAMINGSMS, ROAMINGINTERNET, DAYSABROAD, TOTALBILLCOUNT, TYPE, DISCOUNTEDCOST, " +
            "CALCULATEDDIFF, DATALIMIT, VOICELIMIT ");

    /**
     * Carries the row item costs up when there is a type filter. The leading comma continues
     * selectAndRowNumber's list.
     */
    private final StringBuilder selectAndRowNumberItem = new StringBuilder(" , ITEMBILLCOST,ITEMDISCOUNTEDCOST ");
	private final StringBuilder selectSum =
			new StringBuilder(" FROM (SELECT *, SUM(DISCOUNTEDCOST) OVER (PARTITION BY GSMNO,ORGANIZATION)"
					+ " AS TOTALDISCOUNTEDCOST, SUM(CALCULATEDDIFF) OVER (PARTITION BY GSMNO,ORGANIZATION)"
					+ " AS TOTALCALCULATEDDIFF, SUM(DATALIMIT) OVER (PARTITION BY GSMNO,ORGANIZATION)"
					+ " AS TOTALDATALIMIT, SUM(VOICELIMIT) OVER (PARTITION BY GSMNO,ORGANIZATION)"
					+ " AS TOTALVOICELIMIT, SUM(BILLCOST) OVER (PARTITION BY GSMNO,ORGANIZATION)"
					+ " AS TOTALBILLCOST, SUM(INTERCOMPANY) OVER (PARTITION BY GSMNO,ORGANIZATION)"
					+ "      TOTALINTERCOMPANY, SUM(DOMESTICCALL) OVER (PARTITION BY GSMNO,ORGANIZATION)"
					+ "       TOTALDOMESTICCALL, SUM(DOMESTICSMS) OVER (PARTITION BY GSMNO,ORGANIZATION)"
					+ "        TOTALDOMESTICSMS, SUM(DOMESTICINTERNET) OVER (PARTITION BY GSMNO,ORGANIZATION)"
					+ "   TOTALDOMESTICINTERNET, SUM(ABROADCALL) OVER (PARTITION BY GSMNO,ORGANIZATION)"
					+ " TOTALABROADCALL, SUM(ABROADSMS) OVER (PARTITION BY GSMNO,ORGANIZATION)"
					+ "   TOTALABROADSMS, SUM(ROAMINGCALL) OVER (PARTITION BY GSMNO,ORGANIZATION)"
					+ "        TOTALROAMINGCALL, SUM(ROAMINGSMS) OVER (PARTITION BY GSMNO,ORGANIZATION)"
					+ "         TOTALROAMINGSMS, SUM(ROAMINGINTERNET) OVER (PARTITION BY GSMNO,ORGANIZATION)"
					+ "    TOTALROAMINGINTERNET, SUM(DAYSABROAD) OVER (PARTITION BY GSMNO,ORGANIZATION)"
					+ "    TOTALDAYSABROAD, CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO"
					+ ", MAX(ROWNO) OVER (PARTITION BY GSMNO,ORGANIZATION)                AS DISTINCTCOUNT "
					);
	
	/**
	 * Bill date form of selectSum. Every total, the RROWNO cap and DISTINCTCOUNT are taken per
	 * GSMNO, ORGANIZATION and BILLDATE, matching the partition of
	 * selectLimitRowNumberWithBillDate.
	 */
	private final StringBuilder selectSumDate =
			new StringBuilder(" FROM (SELECT *, SUM(DISCOUNTEDCOST) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE)"
					+ " AS TOTALDISCOUNTEDCOST, SUM(CALCULATEDDIFF) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE)"
					+ " AS TOTALCALCULATEDDIFF, SUM(DATALIMIT) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE)"
					+ " AS TOTALDATALIMIT, SUM(VOICELIMIT) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE)"
					+ " AS TOTALVOICELIMIT, SUM(BILLCOST) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE)"
					+ " AS TOTALBILLCOST, SUM(INTERCOMPANY) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE)"
					+ "      TOTALINTERCOMPANY, SUM(DOMESTICCALL) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE)"
					+ "       TOTALDOMESTICCALL, SUM(DOMESTICSMS) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE)"
					+ "        TOTALDOMESTICSMS, SUM(DOMESTICINTERNET) OVER (PARTITION "
					+ "BY GSMNO,ORGANIZATION,BILLDATE)   TOTALDOMESTICINTERNET, SUM(ABROADCALL) OVER "
					+ "(PARTITION BY GSMNO,ORGANIZATION,BILLDATE)"
					+ " TOTALABROADCALL, SUM(ABROADSMS) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE)"
					+ "   TOTALABROADSMS, SUM(ROAMINGCALL) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE)"
					+ "        TOTALROAMINGCALL, SUM(ROAMINGSMS) OVER (PARTITION BY "
					+ "GSMNO,ORGANIZATION,BILLDATE)"
					+ "         TOTALROAMINGSMS, SUM(ROAMINGINTERNET) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE)"
					+ "    TOTALROAMINGINTERNET, SUM(DAYSABROAD) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE)"
					+ "    TOTALDAYSABROAD, CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO"
					+ ", MAX(ROWNO) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE)                AS DISTINCTCOUNT "
					);
	
	/**
	 * Type filter form of selectSum for the breakdown details. It adds TOTALITEMBILLCOST and
	 * TOTALITEMDISCOUNTEDCOST per GSMNO and ORGANIZATION, which the grouped layer passes through
	 * and sortDenseRank can use as rank keys.
	 */
	private final StringBuilder selectSumItem =
			new StringBuilder(" FROM (SELECT *, SUM(DISCOUNTEDCOST) OVER (PARTITION BY GSMNO,ORGANIZATION) AS TOTALDISCOUNTEDCOST,"
					+ " SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY GSMNO,ORGANIZATION) AS TOTALITEMDISCOUNTEDCOST, " +
					"SUM(CALCULATEDDIFF) OVER (PARTITION BY GSMNO,ORGANIZATION) AS TOTALCALCULATEDDIFF, " +
					"SUM(DATALIMIT) OVER (PARTITION BY GSMNO,ORGANIZATION) AS TOTALDATALIMIT, " +
					"SUM(VOICELIMIT) OVER (PARTITION BY GSMNO,ORGANIZATION) AS TOTALVOICELIMIT, " +
					"SUM(BILLCOST) OVER (PARTITION BY GSMNO,ORGANIZATION) AS TOTALBILLCOST, " +
					"SUM(ITEMBILLCOST) OVER (PARTITION BY GSMNO,ORGANIZATION) AS TOTALITEMBILLCOST, " +
					"SUM(INTERCOMPANY) OVER (PARTITION BY GSMNO,ORGANIZATION)      TOTALINTERCOMPANY, " +
					"SUM(DOMESTICCALL) OVER (PARTITION BY GSMNO,ORGANIZATION)       TOTALDOMESTICCALL, " +
					"SUM(DOMESTICSMS) OVER (PARTITION BY GSMNO,ORGANIZATION)        TOTALDOMESTICSMS, " +
					"SUM(DOMESTICINTERNET) OVER (PARTITION BY GSMNO,ORGANIZATION)   TOTALDOMESTICINTERNET, " +
					"SUM(ABROADCALL) OVER (PARTITION BY GSMNO,ORGANIZATION) TOTALABROADCALL, " +
					"SUM(ABROADSMS) OVER (PARTITION BY GSMNO,ORGANIZATION)   TOTALABROADSMS, " +
					"SUM(ROAMINGCALL) OVER (PARTITION BY GSMNO,ORGANIZATION)        TOTALROAMINGCALL, " +
					"SUM(ROAMINGSMS) OVER (PARTITION BY GSMNO,ORGANIZATION)         TOTALROAMINGSMS," +
					" SUM(ROAMINGINTERNET) OVER (PARTITION BY GSMNO,ORGANIZATION)    TOTALROAMINGINTERNET, " +
					"SUM(DAYSABROAD) OVER (PARTITION BY GSMNO,ORGANIZATION)    TOTALDAYSABROAD," +
					" CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO, " +
					"MAX(ROWNO) OVER (PARTITION BY GSMNO,ORGANIZATION) AS DISTINCTCOUNT ");
	
	/**
	 * Bill date form of selectSumItem. All totals and DISTINCTCOUNT are taken per GSMNO,
	 * ORGANIZATION and BILLDATE.
	 */
	private final StringBuilder selectSumItemDate =
			new StringBuilder(" FROM (SELECT *, SUM(DISCOUNTEDCOST) OVER (PARTITION "
					+ "BY GSMNO,ORGANIZATION,BILLDATE) AS TOTALDISCOUNTEDCOST,"
					+ " SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE) AS TOTALITEMDISCOUNTEDCOST, " +
					"SUM(CALCULATEDDIFF) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE) AS TOTALCALCULATEDDIFF, " +
					"SUM(DATALIMIT) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE) AS TOTALDATALIMIT, " +
					"SUM(VOICELIMIT) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE) AS TOTALVOICELIMIT, " +
					"SUM(BILLCOST) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE) AS TOTALBILLCOST, " +
					"SUM(ITEMBILLCOST) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE) AS TOTALITEMBILLCOST, " +
					"SUM(INTERCOMPANY) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE)      TOTALINTERCOMPANY, " +
					"SUM(DOMESTICCALL) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE)       TOTALDOMESTICCALL, " +
					"SUM(DOMESTICSMS) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE)        TOTALDOMESTICSMS, " +
					"SUM(DOMESTICINTERNET) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE)   TOTALDOMESTICINTERNET, " +
					"SUM(ABROADCALL) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE) TOTALABROADCALL, " +
					"SUM(ABROADSMS) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE)   TOTALABROADSMS, " +
					"SUM(ROAMINGCALL) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE)        TOTALROAMINGCALL, " +
					"SUM(ROAMINGSMS) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE)         TOTALROAMINGSMS," +
					" SUM(ROAMINGINTERNET) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE)    TOTALROAMINGINTERNET, " +
					"SUM(DAYSABROAD) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE)    TOTALDAYSABROAD," +
					" CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO, " +
					"MAX(ROWNO) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE) AS DISTINCTCOUNT ");



    /**
     * Detail totals per line and organization for the breakdowns that are not dates. The usage
     * columns repeat the same value on every detail row, so MAX takes it once. Opens a derived
     * table; innerSumWithoutDateDetail (or its item form) and the row-number fragment follow.
     */
    private final StringBuilder selectSumWithoutDateDetail = new StringBuilder(" FROM (SELECT *, " +
            "MAX(INTERCOMPANY) OVER (PARTITION BY GSMNO,ORGANIZATION)      TOTALINTERCOMPANY, " +
            "MAX(DOMESTICCALL) OVER (PARTITION BY GSMNO,ORGANIZATION)       TOTALDOMESTICCALL, " +
            "MAX(DOMESTICSMS) OVER (PARTITION BY GSMNO,ORGANIZATION)        TOTALDOMESTICSMS, " +
            "MAX(DOMESTICINTERNET) OVER (PARTITION BY GSMNO,ORGANIZATION)   TOTALDOMESTICINTERNET, " +
            "MAX(ABROADCALL) OVER (PARTITION BY GSMNO,ORGANIZATION) TOTALABROADCALL, " +
            "MAX(ABROADSMS) OVER (PARTITION BY GSMNO,ORGANIZATION)   TOTALABROADSMS, " +
            "MAX(ROAMINGCALL) OVER (PARTITION BY GSMNO,ORGANIZATION)        TOTALROAMINGCALL, " +
            "MAX(ROAMINGSMS) OVER (PARTITION BY GSMNO,ORGANIZATION)         TOTALROAMINGSMS, " +
            "MAX(ROAMINGINTERNET) OVER (PARTITION BY GSMNO,ORGANIZATION)    TOTALROAMINGINTERNET, " +
            "MAX(DAYSABROAD) OVER (PARTITION BY GSMNO,ORGANIZATION)  TOTALDAYSABROAD ");

    /**
     * Same MAX columns as selectSumWithoutDateDetail, taken per line, organization and bill date.
     */
    private final StringBuilder selectSumWithoutDateDetailWithBillDate = new StringBuilder(" FROM (SELECT *, " +
            "MAX(INTERCOMPANY) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE)      TOTALINTERCOMPANY, " +
            "MAX(DOMESTICCALL) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE)       TOTALDOMESTICCALL, " +
            "MAX(DOMESTICSMS) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE)        TOTALDOMESTICSMS, " +
            "MAX(DOMESTICINTERNET) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE)   TOTALDOMESTICINTERNET, " +
            "MAX(ABROADCALL) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE) TOTALABROADCALL, " +
            "MAX(ABROADSMS) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE)   TOTALABROADSMS, " +
            "MAX(ROAMINGCALL) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE)        TOTALROAMINGCALL, " +
            "MAX(ROAMINGSMS) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE)         TOTALROAMINGSMS, " +
            "MAX(ROAMINGINTERNET) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE)    TOTALROAMINGINTERNET, " +
            "MAX(DAYSABROAD) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE)  TOTALDAYSABROAD ");

    /**
     * Cost and limit totals per line and organization, with RROWNO folding the rows past @limit
     * into one and DISTINCTCOUNT as the number of detail rows. CALCULATEDDIFF carries the line's
     * domestic cost limit here. Without the item totals; see selectInnerSumWithoutDateDetailItem.
     */
    private final StringBuilder innerSumWithoutDateDetail = new StringBuilder(" FROM (SELECT *, " +
            "SUM(DISCOUNTEDCOST) OVER (PARTITION BY GSMNO,ORGANIZATION) AS TOTALDISCOUNTEDCOST, " +
            "SUM(CALCULATEDDIFF) OVER (PARTITION BY GSMNO,ORGANIZATION) AS TOTALCALCULATEDDIFF, " +
            "SUM(DATALIMIT) OVER (PARTITION BY GSMNO,ORGANIZATION) AS TOTALDATALIMIT, " +
            "SUM(VOICELIMIT) OVER (PARTITION BY GSMNO,ORGANIZATION) AS TOTALVOICELIMIT, " +
            "SUM(BILLCOST) OVER (PARTITION BY GSMNO,ORGANIZATION) AS TOTALBILLCOST, " +
            "CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO, " +
            "MAX(ROWNO) OVER (PARTITION BY GSMNO,ORGANIZATION)                AS DISTINCTCOUNT ");

    /**
     * Per line, organization and bill date counterpart of innerSumWithoutDateDetail.
     */
    private final StringBuilder innerSumWithoutDateDetailWithBillDate = new StringBuilder(" FROM (SELECT *, " +
            "SUM(DISCOUNTEDCOST) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE) AS TOTALDISCOUNTEDCOST, " +
            "SUM(CALCULATEDDIFF) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE) AS TOTALCALCULATEDDIFF, " +
            "SUM(DATALIMIT) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE) AS TOTALDATALIMIT, " +
            "SUM(VOICELIMIT) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE) AS TOTALVOICELIMIT, " +
            "SUM(BILLCOST) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE) AS TOTALBILLCOST, " +
            "CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO, " +
            "MAX(ROWNO) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE)                AS DISTINCTCOUNT ");

    /**
     * Item form of innerSumWithoutDateDetail. BILLCOST and DISCOUNTEDCOST are bill-level values
     * repeated on each item row, so they are copied instead of summed; the item costs are summed.
     */
    private final StringBuilder selectInnerSumWithoutDateDetailItem = new StringBuilder(" FROM (SELECT *, " +
            "DISCOUNTEDCOST AS TOTALDISCOUNTEDCOST, " +
            "SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY GSMNO,ORGANIZATION) AS TOTALITEMDISCOUNTEDCOST, " +
            "SUM(CALCULATEDDIFF) OVER (PARTITION BY GSMNO,ORGANIZATION) AS TOTALCALCULATEDDIFF, " +
            "SUM(DATALIMIT) OVER (PARTITION BY GSMNO,ORGANIZATION) AS TOTALDATALIMIT, " +
            "SUM(VOICELIMIT) OVER (PARTITION BY GSMNO,ORGANIZATION) AS TOTALVOICELIMIT, " +
            "BILLCOST AS TOTALBILLCOST, " +
            "SUM(ITEMBILLCOST) OVER (PARTITION BY GSMNO,ORGANIZATION) AS TOTALITEMBILLCOST, " +
            "CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO, " +
            "MAX(ROWNO) OVER (PARTITION BY GSMNO,ORGANIZATION)                AS DISTINCTCOUNT ");

    /**
     * Per bill date form of selectInnerSumWithoutDateDetailItem; the bill-level costs are taken
     * with MAX per line, organization and bill date.
     */
    private final StringBuilder selectInnerSumWithoutDateDetailWithBillDateItem = new StringBuilder(" FROM (SELECT *, " +
            "MAX(DISCOUNTEDCOST) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE) AS TOTALDISCOUNTEDCOST, " +
            "SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE) AS TOTALITEMDISCOUNTEDCOST, " +
            "SUM(CALCULATEDDIFF) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE) AS TOTALCALCULATEDDIFF, " +
            "SUM(DATALIMIT) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE) AS TOTALDATALIMIT, " +
            "SUM(VOICELIMIT) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE) AS TOTALVOICELIMIT, " +
            "MAX(BILLCOST) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE) AS TOTALBILLCOST, " +
            "SUM(ITEMBILLCOST) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE) AS TOTALITEMBILLCOST, " +
            "CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO, " +
            "MAX(ROWNO) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE)                AS DISTINCTCOUNT ");

    /**
     * Per-TYPE column list in which BILLCOST and DISCOUNTEDCOST pass through per row instead of
     * being summed, while limits, item costs and usage are summed per GSMNO, ORGANIZATION and
     * TYPE. It ends inside an opened inner SELECT after a comma, ready for a TYPE expression.
     */
    private final StringBuilder selectSumDetailsHideDateItem = new StringBuilder(" FIRSTNAME, TITLE, " +
            "EMPLOYEERECORDNUMBER, GSMNO, USERID,  " +
            "TYPE1NULLCHECK,  " +
            "ORGANIZATION, LINETYPE, BILLCOST BILLCOST, DISCOUNTEDCOST DISCOUNTEDCOST, " +
            "SUM(CALCULATEDDIFF)  OVER (PARTITION BY GSMNO,ORGANIZATION, TYPE) CALCULATEDDIFF, " +
            "SUM(DATALIMIT)  OVER (PARTITION BY GSMNO,ORGANIZATION, TYPE) DATALIMIT, " +
            "SUM(VOICELIMIT)  OVER (PARTITION BY GSMNO,ORGANIZATION, TYPE) VOICELIMIT, " +
            "SUM(ITEMBILLCOST) OVER (PARTITION BY GSMNO,ORGANIZATION, TYPE)           ITEMBILLCOST, " +
            "SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY GSMNO,ORGANIZATION, TYPE) ITEMDISCOUNTEDCOST, " +
            "SUM(INTERNALVOICE) OVER (PARTITION BY GSMNO,ORGANIZATION, TYPE)      INTERCOMPANY, " +
            "SUM(DOMESTICCALL) OVER (PARTITION BY GSMNO,ORGANIZATION, TYPE)       DOMESTICCALL, " +
            "SUM(DOMESTICSMS) OVER (PARTITION BY GSMNO,ORGANIZATION, TYPE)        DOMESTICSMS, " +
            "SUM(DOMESTICINTERNET) OVER (PARTITION BY GSMNO,ORGANIZATION, TYPE)   DOMESTICINTERNET, " +
            "SUM(INTERNATIONALVOICE) OVER (PARTITION BY GSMNO,ORGANIZATION, TYPE) ABROADCALL, " +
            "SUM(INTERNATIONALSMS) OVER (PARTITION BY GSMNO,ORGANIZATION, TYPE)   ABROADSMS, " +
            "SUM(ROAMINGCALL) OVER (PARTITION BY GSMNO,ORGANIZATION, TYPE)        ROAMINGCALL, " +
            "SUM(ROAMINGSMS) OVER (PARTITION BY GSMNO,ORGANIZATION, TYPE)         ROAMINGSMS, " +
            "SUM(ROAMINGINTERNET) OVER (PARTITION BY GSMNO,ORGANIZATION, TYPE)    ROAMINGINTERNET, " +
            "SUM(DAYSABROAD) OVER (PARTITION BY GSMNO,ORGANIZATION, TYPE)    DAYSABROAD, " +
            "COUNT(LINEID) OVER (PARTITION BY GSMNO, TYPE) BILLCOUNT, " +
            "MAX(TOTALBILLCOUNT) OVER (PARTITION BY GSMNO,ORGANIZATION) TOTALBILLCOUNT, " +
            "TYPE FROM (SELECT *,DENSE_RANK() OVER (PARTITION BY GSMNO,ORGANIZATION ORDER BY LINEID) TOTALBILLCOUNT, "
    );

    /**
     * Per-TYPE column list used without dates and without a type filter; it contains no item
     * columns. Every sum is windowed by GSMNO, ORGANIZATION and TYPE, and BILLCOUNT counts rows
     * per GSMNO and TYPE. TOTALBILLCOUNT is the highest DENSE_RANK of LINEID in the group, which
     * is the number of distinct LINEIDs: LINEIDs 7, 7, 9 rank 1, 1, 2 and give 2. The fragment
     * ends inside a new inner SELECT after a comma, so the TYPE expression must follow it.
     */
    private final StringBuilder selectSumDetailsHideDateWithItem = new StringBuilder(" FIRSTNAME, TITLE, " +
            "EMPLOYEERECORDNUMBER, GSMNO, USERID,  " +
            "TYPE1NULLCHECK,  " +
            "ORGANIZATION, LINETYPE, " +
            "SUM(CALCULATEDDIFF)  OVER (PARTITION BY GSMNO,ORGANIZATION, TYPE) CALCULATEDDIFF, " +
            "SUM(DATALIMIT)  OVER (PARTITION BY GSMNO,ORGANIZATION, TYPE) DATALIMIT, " +
            "SUM(VOICELIMIT)  OVER (PARTITION BY GSMNO,ORGANIZATION, TYPE) VOICELIMIT, " +
            "SUM(BILLCOST) OVER (PARTITION BY GSMNO,ORGANIZATION, TYPE)           BILLCOST, " +
            "SUM(DISCOUNTEDCOST) OVER (PARTITION BY GSMNO,ORGANIZATION,TYPE) DISCOUNTEDCOST, " +
            "SUM(INTERNALVOICE) OVER (PARTITION BY GSMNO,ORGANIZATION, TYPE)      INTERCOMPANY, " +
            "SUM(DOMESTICCALL) OVER (PARTITION BY GSMNO,ORGANIZATION, TYPE)       DOMESTICCALL, " +
            "SUM(DOMESTICSMS) OVER (PARTITION BY GSMNO,ORGANIZATION, TYPE)        DOMESTICSMS, " +
            "SUM(DOMESTICINTERNET) OVER (PARTITION BY GSMNO,ORGANIZATION, TYPE)   DOMESTICINTERNET, " +
            "SUM(INTERNATIONALVOICE) OVER (PARTITION BY GSMNO,ORGANIZATION, TYPE) ABROADCALL, " +
            "SUM(INTERNATIONALSMS) OVER (PARTITION BY GSMNO,ORGANIZATION, TYPE)   ABROADSMS, " +
            "SUM(ROAMINGCALL) OVER (PARTITION BY GSMNO,ORGANIZATION, TYPE)        ROAMINGCALL, " +
            "SUM(ROAMINGSMS) OVER (PARTITION BY GSMNO,ORGANIZATION, TYPE)         ROAMINGSMS, " +
            "SUM(ROAMINGINTERNET) OVER (PARTITION BY GSMNO,ORGANIZATION, TYPE)    ROAMINGINTERNET, " +
            "SUM(DAYSABROAD) OVER (PARTITION BY GSMNO,ORGANIZATION, TYPE)    DAYSABROAD, " +
            "COUNT(LINEID) OVER (PARTITION BY GSMNO, TYPE) BILLCOUNT, " +
            "MAX(TOTALBILLCOUNT) OVER (PARTITION BY GSMNO,ORGANIZATION) TOTALBILLCOUNT, " +
            "TYPE FROM (SELECT *, DENSE_RANK() OVER (PARTITION BY GSMNO,ORGANIZATION ORDER BY LINEID) TOTALBILLCOUNT, "
    );

    /**
     * Item form of selectSumDetailsHideDateWithItem, used with a bill item type filter: bill costs
     * and item costs are all summed per line, organization and TYPE. Like the fragments above it
     * ends inside the inner SELECT with a trailing comma, so the TYPE expression follows.
     */
    private final StringBuilder selectSumDetailsHideDate = new StringBuilder(" FIRSTNAME, TITLE, " +
            "EMPLOYEERECORDNUMBER, GSMNO, USERID,  " +
            "TYPE1NULLCHECK,  " +
            "ORGANIZATION, LINETYPE, " +
            "SUM(CALCULATEDDIFF)  OVER (PARTITION BY GSMNO,ORGANIZATION, TYPE) CALCULATEDDIFF, " +
            "SUM(DATALIMIT)  OVER (PARTITION BY GSMNO,ORGANIZATION, TYPE) DATALIMIT, " +
            "SUM(VOICELIMIT)  OVER (PARTITION BY GSMNO,ORGANIZATION, TYPE) VOICELIMIT, " +
            "SUM(BILLCOST) OVER (PARTITION BY GSMNO,ORGANIZATION, TYPE)           BILLCOST, " +
            "SUM(DISCOUNTEDCOST) OVER (PARTITION BY GSMNO,ORGANIZATION, TYPE) DISCOUNTEDCOST, " +
            "SUM(ITEMBILLCOST) OVER (PARTITION BY GSMNO,ORGANIZATION, TYPE)           ITEMBILLCOST, " +
            "SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY GSMNO,ORGANIZATION, TYPE) ITEMDISCOUNTEDCOST, " +
            "SUM(INTERNALVOICE) OVER (PARTITION BY GSMNO,ORGANIZATION, TYPE) INTERCOMPANY, " +
            "SUM(DOMESTICCALL) OVER (PARTITION BY GSMNO,ORGANIZATION, TYPE) DOMESTICCALL, " +
            "SUM(DOMESTICSMS) OVER (PARTITION BY GSMNO,ORGANIZATION, TYPE) DOMESTICSMS, " +
            "SUM(DOMESTICINTERNET) OVER (PARTITION BY GSMNO,ORGANIZATION, TYPE) DOMESTICINTERNET, " +
            "SUM(INTERNATIONALVOICE) OVER (PARTITION BY GSMNO,ORGANIZATION, TYPE) ABROADCALL, " +
            "SUM(INTERNATIONALSMS) OVER (PARTITION BY GSMNO,ORGANIZATION, TYPE) ABROADSMS, " +
            "SUM(ROAMINGCALL) OVER (PARTITION BY GSMNO,ORGANIZATION, TYPE) ROAMINGCALL, " +
            "SUM(ROAMINGSMS) OVER (PARTITION BY GSMNO,ORGANIZATION, TYPE) ROAMINGSMS, " +
            "SUM(ROAMINGINTERNET) OVER (PARTITION BY GSMNO,ORGANIZATION, TYPE) ROAMINGINTERNET, " +
            "SUM(DAYSABROAD) OVER (PARTITION BY GSMNO,ORGANIZATION, TYPE) DAYSABROAD, " +
            "COUNT(LINEID) OVER (PARTITION BY GSMNO, TYPE) BILLCOUNT, " +
            "MAX(TOTALBILLCOUNT) OVER (PARTITION BY GSMNO,ORGANIZATION) TOTALBILLCOUNT, " +
            "TYPE FROM (SELECT *, DENSE_RANK() OVER (PARTITION BY GSMNO,ORGANIZATION ORDER BY LINEID) TOTALBILLCOUNT, "
    );

    /**
     * Bill date form of selectSumDetailsHideDateWithItem: each sum is taken per line,
     * organization, bill date and TYPE, and TOTALBILLCOUNT counts the distinct LINEIDs per line,
     * organization and bill date. Ends with a trailing comma inside the inner SELECT.
     */
    private final StringBuilder selectSumDetailsShowDate = new StringBuilder(" FIRSTNAME, TITLE, " +
            "EMPLOYEERECORDNUMBER, GSMNO, USERID,  " +
            "TYPE1NULLCHECK,  " +
            "ORGANIZATION, LINETYPE, " +
            "SUM(CALCULATEDDIFF)  OVER (PARTITION BY GSMNO,ORGANIZATION, BILLDATE, TYPE) CALCULATEDDIFF, " +
            "SUM(DATALIMIT)  OVER (PARTITION BY GSMNO,ORGANIZATION, BILLDATE, TYPE) DATALIMIT, " +
            "SUM(VOICELIMIT)  OVER (PARTITION BY GSMNO,ORGANIZATION, BILLDATE, TYPE) VOICELIMIT, " +
            "SUM(BILLCOST) OVER (PARTITION BY GSMNO,ORGANIZATION, BILLDATE, TYPE)           BILLCOST, " +
            "SUM(DISCOUNTEDCOST) OVER (PARTITION BY GSMNO,ORGANIZATION, BILLDATE, TYPE) DISCOUNTEDCOST, " +
            "SUM(INTERNALVOICE) OVER (PARTITION BY GSMNO,ORGANIZATION, BILLDATE, TYPE) INTERCOMPANY, " +
            "SUM(DOMESTICCALL) OVER (PARTITION BY GSMNO,ORGANIZATION, BILLDATE, TYPE) DOMESTICCALL, " +
            "SUM(DOMESTICSMS) OVER (PARTITION BY GSMNO,ORGANIZATION, BILLDATE, TYPE) DOMESTICSMS, " +
            "SUM(DOMESTICINTERNET) OVER (PARTITION BY GSMNO,ORGANIZATION, BILLDATE, TYPE) DOMESTICINTERNET, " +
            "SUM(INTERNATIONALVOICE) OVER (PARTITION BY GSMNO,ORGANIZATION, BILLDATE, TYPE) ABROADCALL, " +
            "SUM(INTERNATIONALSMS) OVER (PARTITION BY GSMNO,ORGANIZATION, BILLDATE, TYPE) ABROADSMS, " +
            "SUM(ROAMINGCALL) OVER (PARTITION BY GSMNO,ORGANIZATION, BILLDATE, TYPE) ROAMINGCALL, " +
            "SUM(ROAMINGSMS) OVER (PARTITION BY GSMNO,ORGANIZATION, BILLDATE, TYPE) ROAMINGSMS, " +
            "SUM(ROAMINGINTERNET) OVER (PARTITION BY GSMNO,ORGANIZATION, BILLDATE, TYPE) ROAMINGINTERNET, " +
            "SUM(DAYSABROAD) OVER (PARTITION BY GSMNO,ORGANIZATION, BILLDATE, TYPE) DAYSABROAD, " +
            "COUNT(LINEID) OVER (PARTITION BY GSMNO, BILLDATE, TYPE) BILLCOUNT, " +
            "MAX(TOTALBILLCOUNT) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE) TOTALBILLCOUNT, " +
            "TYPE FROM (SELECT *, DENSE_RANK() OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE ORDER BY LINEID) TOTALBILLCOUNT, "
    );

    /**
     * Same as selectSumDetailsShowDate plus ITEMBILLCOST and ITEMDISCOUNTEDCOST summed per line,
     * organization, bill date and TYPE.
     */
    private final StringBuilder selectSumDetailsShowDateWithItem = new StringBuilder(" FIRSTNAME, TITLE, " +
            "EMPLOYEERECORDNUMBER, GSMNO, USERID,  " +
            "TYPE1NULLCHECK,  " +
            "ORGANIZATION, LINETYPE, " +
            "SUM(CALCULATEDDIFF)  OVER (PARTITION BY GSMNO,ORGANIZATION, BILLDATE, TYPE) CALCULATEDDIFF, " +
            "SUM(DATALIMIT)  OVER (PARTITION BY GSMNO,ORGANIZATION, BILLDATE, TYPE) DATALIMIT, " +
            "SUM(VOICELIMIT)  OVER (PARTITION BY GSMNO,ORGANIZATION, BILLDATE, TYPE) VOICELIMIT, " +
            "SUM(BILLCOST) OVER (PARTITION BY GSMNO,ORGANIZATION, BILLDATE, TYPE)           BILLCOST, " +
            "SUM(DISCOUNTEDCOST) OVER (PARTITION BY GSMNO,ORGANIZATION, BILLDATE, TYPE) DISCOUNTEDCOST, " +
            "SUM(ITEMBILLCOST) OVER (PARTITION BY GSMNO,ORGANIZATION, BILLDATE, TYPE)           ITEMBILLCOST, " +
            "SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY GSMNO,ORGANIZATION, BILLDATE, TYPE) ITEMDISCOUNTEDCOST, " +
            "SUM(INTERNALVOICE) OVER (PARTITION BY GSMNO,ORGANIZATION, BILLDATE, TYPE) INTERCOMPANY, " +
            "SUM(DOMESTICCALL) OVER (PARTITION BY GSMNO,ORGANIZATION, BILLDATE, TYPE) DOMESTICCALL, " +
            "SUM(DOMESTICSMS) OVER (PARTITION BY GSMNO,ORGANIZATION, BILLDATE, TYPE) DOMESTICSMS, " +
            "SUM(DOMESTICINTERNET) OVER (PARTITION BY GSMNO,ORGANIZATION, BILLDATE, TYPE) DOMESTICINTERNET, " +
            "SUM(INTERNATIONALVOICE) OVER (PARTITION BY GSMNO,ORGANIZATION, BILLDATE, TYPE) ABROADCALL, " +
            "SUM(INTERNATIONALSMS) OVER (PARTITION BY GSMNO,ORGANIZATION, BILLDATE, TYPE) ABROADSMS, " +
            "SUM(ROAMINGCALL) OVER (PARTITION BY GSMNO,ORGANIZATION, BILLDATE, TYPE) ROAMINGCALL, " +
            "SUM(ROAMINGSMS) OVER (PARTITION BY GSMNO,ORGANIZATION, BILLDATE, TYPE) ROAMINGSMS, " +
            "SUM(ROAMINGINTERNET) OVER (PARTITION BY GSMNO,ORGANIZATION, BILLDATE, TYPE) ROAMINGINTERNET, " +
            "SUM(DAYSABROAD) OVER (PARTITION BY GSMNO,ORGANIZATION, BILLDATE, TYPE) DAYSABROAD, " +
            "COUNT(LINEID) OVER (PARTITION BY GSMNO, BILLDATE, TYPE) BILLCOUNT, " +
            "MAX(TOTALBILLCOUNT) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE) TOTALBILLCOUNT, " +
            "TYPE FROM (SELECT *, DENSE_RANK() OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE ORDER BY LINEID) TOTALBILLCOUNT, "
    );

    /**
     * TYPE for the 'Billitemtype_L1' detail, which is the first-level label produced by
     * innerSelectType1.
     */
    private final StringBuilder type1RowDetail = new StringBuilder(" TYPE1 ");

    /**
     * Combined label for 'Billitemtype_L2' when both type lists are set, or when no single-value
     * case applies. An unknown TYPE1 ('?') stays '?'. TYPE1 and TYPE2 both 'Diğer' give a single
     * 'Diğer'. TYPE2 '-' (code 0) gives TYPE1 alone. Otherwise both labels are joined: TYPE1
     * 'Roaming' with TYPE2 'Paket' gives 'Roaming + Paket'.
     */
    private final StringBuilder type2RowDetail = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' " +
            "WHEN TYPE1 = 'Diğer' AND TYPE2 = 'Diğer' THEN TYPE2 " +
            "WHEN TYPE2 = '-' THEN TYPE1 " +
            "ELSE CONCAT(TYPE1, ' + ', TYPE2) END "
    );

    /**
     * Used when the request has exactly one TYPE1 value and no TYPE2 list. TYPE1 is then the same
     * on every row, so only TYPE2 is shown, and '?' still marks an unknown TYPE1.
     */
    private final StringBuilder type2RowDetailWithFilter1 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' ELSE TYPE2 END ");

    /**
     * Used when exactly one TYPE2 value is requested and there is no TYPE1 list. TYPE2 is then
     * fixed, so TYPE1 alone tells the rows apart.
     */
    private final StringBuilder type2RowDetailWithFilter2 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' ELSE TYPE1 END ");

    /**
     * Combined label for 'Billitemtype_L3' when all three type lists are set or no single-value
     * case applies. '-' marks an unused level. TYPE2 and TYPE3 both '-' give TYPE1. Only TYPE2 '-'
     * gives 'TYPE1 + TYPE3'. Only TYPE3 '-' gives 'TYPE1 + TYPE2'. Otherwise all three labels are
     * joined with ' + '.
     */
    private final StringBuilder type3RowDetail = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' " +
            "WHEN TYPE1 = 'Diğer' AND TYPE2 = 'Diğer' AND TYPE2 = 'Diğer' THEN TYPE3 " +
            "WHEN TYPE2 = '-' AND TYPE3 = '-'  THEN TYPE1 " +
            "WHEN TYPE2 = '-' AND TYPE3 != '-'  THEN CONCAT(TYPE1, ' + ' , TYPE3) " +
            "WHEN TYPE2 != '-' AND TYPE3 = '-'  THEN CONCAT(TYPE1, ' + ' , TYPE2) " +
            "ELSE CONCAT(TYPE1, ' + ', TYPE2, ' + ', TYPE3) END "
    );

    /**
     * Used when exactly one TYPE1 value is requested and neither TYPE2 nor TYPE3 has a single
     * value. TYPE1 is fixed, so TYPE2 and TYPE3 are joined; TYPE3 alone is shown when both are
     * 'Diğer' or both are '-'.
     */
    private final StringBuilder type3RowDetailWithFilter1 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' WHEN " +
            "(TYPE2 = 'Diğer' AND TYPE3 = 'Diğer') OR (TYPE2 = '-' AND TYPE3 = '-') THEN TYPE3 " +
            " ELSE CONCAT(TYPE2, ' + ', TYPE3) END "
    );
    /**
     * Used when TYPE1 is not a single value, exactly one TYPE2 value is requested and TYPE3 is not
     * a single value. TYPE2 is fixed, so TYPE1 and TYPE3 are joined, or TYPE3 alone is shown when
     * TYPE1 and TYPE3 are both 'Diğer'.
     */
    private final StringBuilder type3RowDetailWithFilter2
            = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' WHEN TYPE1 = 'Diğer' AND " +
            "TYPE3 = 'Diğer' THEN TYPE3 " +
            "ELSE CONCAT(TYPE1, ' + ', TYPE3) END ");


    /**
     * Used when only TYPE3 has exactly one value. TYPE3 is fixed, so TYPE1 and TYPE2 are joined,
     * or TYPE2 alone is shown when both are 'Diğer'.
     */
    private final StringBuilder type3RowDetailWithFilter3
            = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' WHEN TYPE1 = 'Diğer' AND TYPE2 = 'Diğer' THEN TYPE2 " +
            "ELSE CONCAT(TYPE1, ' + ', TYPE2) END ");

    /**
     * Chosen when TYPE1 and TYPE2 each have one requested value. Both levels are fixed, so TYPE3
     * alone labels the rows.
     */
    private final StringBuilder type3RowDetailWithFilter12 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' ELSE TYPE3 END ");

    /**
     * Chosen when TYPE1 and TYPE3 each have one requested value. Only TYPE2 varies, so it alone
     * labels the rows.
     */
    private final StringBuilder type3RowDetailWithFilter13 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' ELSE TYPE2 END ");

    /**
     * Chosen when TYPE2 and TYPE3 each have one requested value. Only TYPE1 varies, so it alone
     * labels the rows.
     */
    private final StringBuilder type3RowDetailWithFilter23 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' ELSE TYPE1 END ");

    /**
     * TYPE for the 'Billitem' detail: each bill item's LEVEL3 value, which innerSelectLevel3
     * selects and innerGroupByLevel3 groups.
     */
    private final StringBuilder level3RowDetail = new StringBuilder(" LEVEL3 ");

    /**
     * TYPE for the 'linetype' detail: the line type label from the inner CASE, so each group's
     * rows split by line type.
     */
    private final StringBuilder lineTypeRowDetail = new StringBuilder(" LINETYPE ");

    /**
     * TYPE for the default detail, which includes 'date': the bill date moved to day 1 of its
     * month. It is cast to NVARCHAR so it fits the TYPE column that other details fill with text
     * labels.
     */
    private final StringBuilder monthBillDate = new StringBuilder(" CAST(DATEADD(DAY, 1 - DAY(BILLDATE), BILLDATE) AS NVARCHAR) ");

    /**
     * Full bill date as text, chosen instead of the month start when request.getFullDate() is 1.
     */
    private final StringBuilder fullBillDate = new StringBuilder(" CAST(BILLDATE AS NVARCHAR) ");

    /**
     * Names the TYPE expression and opens the innermost DISTINCT select over Lines and its joins.
     */
    private final StringBuilder asTypeAndInnerSelectStart = new StringBuilder(" AS TYPE FROM (SELECT  DISTINCT ");
    /**
     * Common start of the innermost detail select. It uses the same FIRSTNAME and ORGANIZATION
     * expressions as remainingQuery, so the list and detail queries name users and organizations
     * alike. Every non-aggregated expression here also appears in innerGroupBy, so the two must
     * change together. The cost fragment that follows begins with a comma.
     */
    private final StringBuilder innerSelectCommon
            = new StringBuilder(" BILLDATE,  L.USERID, L.ID LINEID," +
            " L.DOMESTICCOSTLIMIT AS CALCULATEDDIFF," +
            "L.DATALIMIT AS DATALIMIT," +
            "L.VOICELIMIT AS VOICELIMIT, "  +
            " CASE WHEN L.USERID = 0 " +
            "OR L.USERID IS NULL " +
            "THEN 'Tanımsız' ELSE FIRSTNAME END " +
            " AS FIRSTNAME, " +
            "TITLE, EMPLOYEERECORDNUMBER, L.GSMNO AS GSMNO,  " +
            "CASE WHEN ((L.SITEID = 0 OR L.SITEID IS NULL) AND (L.DEPARTMENTID = 0 OR L.DEPARTMENTID IS NULL)) " +
            "OR L.COMPANYID = 0 THEN C.COMPANYNAME " +
            "WHEN D.DEPARTMENTNAME LIKE '%,%' THEN CONCAT(S.SITENAME, ', ', " +
            "SUBSTRING(D.DEPARTMENTNAME, CHARINDEX(',', D.DEPARTMENTNAME) + 2, LEN(D.DEPARTMENTNAME))) " +
            " ELSE CONCAT(S.SITENAME, ', ', D.DEPARTMENTNAME) " +
            "END AS ORGANIZATION," +
            "INTERNALVOICE INTERNALVOICE, ISNULL(INNETWORKVOICE, 0) + ISNULL(CROSSNETWORKVOICE, 0) + ISNULL(FIXEDVOICE, 0) " +
            "AS DOMESTICCALL, ISNULL(INNETWORKSMS, 0) + ISNULL(CROSSNETWORKSMS, 0) + ISNULL(FIXEDSMS, 0)       " +
            "AS DOMESTICSMS, " +
            "DOMESTICINTERNET DOMESTICINTERNET, INTERNATIONALVOICE INTERNATIONALVOICE, INTERNATIONALSMS " +
            "INTERNATIONALSMS, " +
            "ISNULL(ROAMINGOUTGOING, 0) + ISNULL(ROAMINGINCOMING, 0) AS ROAMINGCALL, " +
            "ROAMINGSMS ROAMINGSMS, " +
            "ROAMINGINTERNET ROAMINGINTERNET, " +
            "DAYSABROAD ");

    /**
     * Opens a LEFT JOIN to per-GSMNO sums of COST and DISCOUNTEDCOST over Lines.
     * detailQueryBuilder adds it only with a type filter, hidden dates and no breakdown, followed
     * by a BILLDATE BETWEEN condition built from the request and then remainingInnerSelectGroupBy.
     * Each row then carries its number's cost over the whole date range, which itemsValueBillCost
     * reads.
     */
    private final StringBuilder remainingInnerSelectLines = new StringBuilder( " LEFT JOIN " +
            "(SELECT " +
            "SUM(Li.COST) AS COST, " +
            "SUM(Li.DISCOUNTEDCOST) AS DISCOUNTEDCOST,GSMNO " +
            "FROM " +
            "Lines Li WITH (NOLOCK) ");

    /**
     * Groups the subquery by GSMNO, names it linesValue and joins it on GSMNO, so each number
     * matches exactly one sum row.
     */
    private final StringBuilder remainingInnerSelectGroupBy = new StringBuilder(
            " GROUP BY " +
                    "GSMNO ) " +
                    "linesValue " +
                    "ON linesValue.GSMNO =L.GSMNO"
            )
            ;


    /**
     * GROUP BY entries for the linesValue columns that itemsValueBillCost reads. Each value is
     * constant within a GSMNO, so grouping by it does not split any rows.
     */
    private final StringBuilder innerGroupByLines = new StringBuilder(", linesValue.COST,linesValue.DISCOUNTEDCOST ");
    /**
     * GROUP BY entries for the per-row L.COST and L.DISCOUNTEDCOST that itemsBillCost and
     * itemsBillCostLines read.
     */
    private final StringBuilder innerGroupByLinesDate = new StringBuilder(", L.COST,L.DISCOUNTEDCOST ");
    /**
     * Cost columns with a type filter and shown dates. Item costs are summed over the joined
     * BillItems rows, while bill costs come from the Lines row and are grouped through
     * innerGroupByLinesDate.
     */
    private final StringBuilder itemsBillCost
            = new StringBuilder(", SUM(BI.COST) ITEMBILLCOST, " +
            " SUM(BI.DISCOUNTEDCOST) ITEMDISCOUNTEDCOST , " +
            " L.COST BILLCOST, L.DISCOUNTEDCOST DISCOUNTEDCOST  ");

    /**
     * Cost columns for the bill item type details without a type filter. Here BILLCOST and
     * DISCOUNTEDCOST are sums of the joined items, so on these rows they hold the cost of that
     * TYPE only.
     */
    private final StringBuilder itemsBillCostitem
            = new StringBuilder(", SUM(BI.COST)  BILLCOST, " +
            " SUM(BI.DISCOUNTEDCOST)  DISCOUNTEDCOST  ");
    /**
     * Cost columns for the 'linetype' and default details without a type filter: the Lines row's
     * own costs, grouped by innerGroupByLinesDate.
     */
    private final StringBuilder itemsBillCostLines =
            new StringBuilder(", L.COST  BILLCOST, " +
            " L.DISCOUNTEDCOST  DISCOUNTEDCOST  ");
    /**
     * Cost columns with a type filter, hidden dates and no breakdown. Item sums come from
     * BillItems, and the bill costs come from the linesValue subquery of
     * remainingInnerSelectLines.
     */
    private final StringBuilder itemsValueBillCost
            = new StringBuilder(", SUM(BI.COST) ITEMBILLCOST, " +
            " SUM(BI.DISCOUNTEDCOST) ITEMDISCOUNTEDCOST , " +
            " linesValue.COST BILLCOST, linesValue.DISCOUNTEDCOST DISCOUNTEDCOST  ");
    /**
     * Adds BI.LEVEL3 for the 'Billitem' detail. It relies on the BillItems join that this case
     * always appends.
     */
    private final StringBuilder innerSelectLevel3
            = new StringBuilder(", BI.LEVEL3 ");
    /**
     * Opens the line type CASE of the innermost detail select. Like lineType2 to lineType5 above,
     * each fragment closes one quoted label and opens the next, with exactly one bundle text
     * appended in between.
     */
    private final StringBuilder innerSelectLineType1
            = new StringBuilder(" , CASE WHEN L.LINETYPE =1 THEN '");
    private final StringBuilder innerSelectLineType2
            = new StringBuilder("' WHEN LINETYPE=2 THEN '");
    private final StringBuilder innerSelectLineType3
            = new StringBuilder("' WHEN LINETYPE=3 THEN '");
    private final StringBuilder innerSelectLineType4
            = new StringBuilder("' WHEN LINETYPE=4 THEN '");
    private final StringBuilder innerSelectLineType5
            = new StringBuilder("' WHEN LINETYPE=5 THEN '");
    /**
     * Closes the last label and names the result LINETYPE. A code outside 1 to 5 yields NULL.
     */
    private final StringBuilder closeInnerSelectLineType
            = new StringBuilder("' END AS LINETYPE ");

    /**
     * Item type columns for the bill item type details. TYPE1NULLCHECK is 1 for a joined item
     * whose type has no TYPE1. It is set per row, unlike the table-wide check in remainingQuery,
     * and selectAndRowNumber later sums it over the whole result. TYPE1 codes 1, 2, 3, 4, 11 and
     * 12 get labels, while NULL and every other code give '?', which the TYPE expressions keep as
     * '?'.
     */
    private final StringBuilder innerSelectType1 = new StringBuilder(", CASE WHEN BIT.TYPE1 IS NULL THEN 1 " +
            "END TYPE1NULLCHECK, CASE WHEN BIT.TYPE1 = 1 THEN 'Yurtiçi' WHEN BIT.TYPE1 = 2 THEN 'TR -> YD' " +
            "WHEN BIT.TYPE1 = 3 THEN 'Roaming' WHEN BIT.TYPE1 = 11 THEN 'Maktu Vergiler' " +
            "WHEN BIT.TYPE1 = 12 THEN 'Özel' WHEN BIT.TYPE1 " +
            "= 4 THEN 'Diğer' ELSE '?' END AS TYPE1 ");
    /**
     * Second-level label. Code 0 gives '-', which the TYPE expressions treat as an unused level.
     * Codes 1 to 4 and 6 have labels, and any other code gives '?'.
     */
    private final StringBuilder innerSelectType2 = new StringBuilder(", CASE WHEN BIT.TYPE2 = 0 THEN '-' " +
            "WHEN BIT.TYPE2 = 1 THEN 'Otomatik Paket' " +
            "WHEN BIT.TYPE2 = 2 THEN 'Paket' " +
            "WHEN BIT.TYPE2 = 3 THEN 'Ek Paket' WHEN BIT.TYPE2 = 4 THEN 'Paket Dışı Kullanım / Aşım' " +
            "WHEN BIT.TYPE2 = 6 THEN 'Diğer' ELSE '?' END AS TYPE2 "
    );
    /**
     * Third-level label. Codes 7 and 8 take the named parameters :discount and :bulkDiscount,
     * which getBillDetail binds from the bundle, so those texts are passed as parameters rather
     * than written into the SQL. Code 0 gives '-', and unknown codes give '?'.
     */
    private final StringBuilder innerSelectType3 = new StringBuilder(", CASE WHEN BIT.TYPE3 = 0 THEN '-' " +
            "WHEN BIT.TYPE3 = 1 THEN 'Bundle' " +
            "WHEN BIT.TYPE3 = 2 THEN 'Ses' " +
            "WHEN BIT.TYPE3 = 3 THEN 'SMS' WHEN BIT.TYPE3 = 4 THEN 'Internet' WHEN BIT.TYPE3 = 6 THEN 'Diğer' " +
            "WHEN BIT.TYPE3 = 7 THEN :discount " +
            "WHEN BIT.TYPE3 = 8 THEN :bulkDiscount " +
            "ELSE '?' END AS TYPE3 ");
    /**
     * FROM clause of the innermost detail select: Lines with left joins to users, departments,
     * sites and companies, so lines without them still appear.
     */
    private final StringBuilder remainingInnerSelect
            = new StringBuilder(" FROM Lines L WITH (NOLOCK) " +
            "LEFT JOIN Users U WITH (NOLOCK) ON U.USERID = L.USERID LEFT JOIN Department D " +
            " WITH (NOLOCK) ON D.DEPARTMENTID = L.DEPARTMENTID LEFT JOIN Sites S WITH (NOLOCK) on S.SITEID = L.SITEID " +
            "LEFT JOIN Company C WITH (NOLOCK) on C.COMPANYID = L.COMPANYID ");

    /**
     * Grouping of the innermost detail select. BILLDATE is always a grouping column, so even when
     * dates are hidden each line ID and bill date stays a separate row below the DISTINCT layers.
     * Cost, tariff and type columns are appended after it to match the select fragments chosen for
     * the detail.
     */
    private final StringBuilder innerGroupBy = new StringBuilder(" GROUP BY L.ID,  L.USERID, LINETYPE , TITLE, FIRSTNAME," +
            " EMPLOYEERECORDNUMBER, L.GSMNO, BILLDATE, L.COMPANYID," +
            " COMPANYNAME, L.SITEID, SITENAME, L.DEPARTMENTID, DEPARTMENTNAME, INTERNALVOICE, " +
            "ISNULL(INNETWORKVOICE, 0) + ISNULL(CROSSNETWORKVOICE, 0) + ISNULL(FIXEDVOICE, 0), " +
            " ISNULL(INNETWORKSMS, 0) + ISNULL(CROSSNETWORKSMS, 0) + ISNULL(FIXEDSMS, 0), " +
            "DOMESTICINTERNET, INTERNATIONALVOICE, INTERNATIONALSMS, " +
            " ISNULL(ROAMINGOUTGOING, 0) + ISNULL(ROAMINGINCOMING, 0), ROAMINGSMS, ROAMINGINTERNET, DAYSABROAD, L.DOMESTICCOSTLIMIT,L.DATALIMIT,L.VOICELIMIT "
    );
    /**
     * Groups L.COST and L.DISCOUNTEDCOST in the list query. Both of its cost fragments read these
     * values from the Lines row.
     */
    private final StringBuilder linesBillCostGroupBy = new StringBuilder(", L.COST, L.DISCOUNTEDCOST ");

    /**
     * Paired with innerSelectLevel3 for the 'Billitem' detail, so each LEVEL3 value forms its own
     * row.
     */
    private final StringBuilder innerGroupByLevel3
            = new StringBuilder(", BI.LEVEL3 ");
    /**
     * Added for the 'linetype' detail, so the TYPE rows split by line type code.
     */
    private final StringBuilder innerGroupByLineType
            = new StringBuilder(", LINETYPE ");
    /**
     * Grouping entry for the TYPE1 code that innerSelectType1 maps to labels. Every bill item type
     * detail appends it.
     */
    private final StringBuilder innerGroupByType1
            = new StringBuilder(", BIT.TYPE1 ");
    /**
     * Grouping entry for the TYPE2 code, appended by the L2 and L3 details along with
     * innerSelectType2.
     */
    private final StringBuilder innerGroupByType2
            = new StringBuilder(", BIT.TYPE2 ");
    /**
     * Grouping entry for the TYPE3 code, appended only by the L3 detail.
     */
    private final StringBuilder innerGroupByType3
            = new StringBuilder(", BIT.TYPE3 ");

    /**
     * Closes the five innermost detail tables in order: the DISTINCT Lines select (A), the
     * TOTALBILLCOUNT rank select (AB), the per-TYPE DISTINCT select (B), the selectAndRowNumber
     * table (C) and the table holding the custom DETAIL formulas (D).
     */
    private final StringBuilder closeSelects
            = new StringBuilder(" ) A) AB ) B) C) D ");
    /**
     * Closes the ROW_NUMBER table and the innermost group-total table. When two total tables are
     * open, ' ) K ' closes the outer one afterwards.
     */
    private final StringBuilder closeAllDetailFilters
            = new StringBuilder(" )F )G ");
    private final StringBuilder outerGroupByShowDate
            = new StringBuilder(" GROUP BY " +
            " CASE WHEN RROWNO = @limit THEN NULL ELSE BILLDATE END, FIRSTNAME," +
            "BILLDATE, TITLE, " +
            "EMPLOYEERECORDNUMBER, USERID, GSMNO, TYPE1NULLCHECK, ORGANIZATION,LINETYPE, RROWNO, CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE TYPE END, " +
            "TOTALDISCOUNTEDCOST, TOTALCALCULATEDDIFF,TOTALDATALIMIT,TOTALVOICELIMIT, CASE WHEN RROWNO = @limit THEN NULL ELSE BILLCOUNT END, TOTALBILLCOUNT, TOTALINTERCOMPANY, " +
            "TOTALDOMESTICCALL, TOTALDOMESTICSMS, TOTALDOMESTICINTERNET, TOTALABROADCALL, " +
            "TOTALABROADSMS, TOTALROAMINGCALL, TOTALROAMINGSMS, TOTALROAMINGINTERNET, TOTALDAYSABROAD, TOTALBILLCOST, DISTINCTCOUNT ");
    /**
     * Dateless form of outerGroupByShowDate: the same RROWNO merging and pass-through TOTAL
     * columns, without the BILLDATE entries.
     */
    private final StringBuilder outerGroupByHideDate
            = new StringBuilder(" GROUP BY " +
            " FIRSTNAME, TITLE, " +
            "EMPLOYEERECORDNUMBER, USERID, GSMNO, TYPE1NULLCHECK, ORGANIZATION,LINETYPE, RROWNO, CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE TYPE END, " +
            "TOTALDISCOUNTEDCOST, TOTALCALCULATEDDIFF,TOTALDATALIMIT,TOTALVOICELIMIT,CASE WHEN RROWNO = @limit THEN NULL ELSE BILLCOUNT END, TOTALBILLCOUNT, TOTALINTERCOMPANY, " +
            "TOTALDOMESTICCALL, TOTALDOMESTICSMS, TOTALDOMESTICINTERNET, TOTALABROADCALL, " +
            "TOTALABROADSMS, TOTALROAMINGCALL, TOTALROAMINGSMS, TOTALROAMINGINTERNET, TOTALDAYSABROAD, TOTALBILLCOST, DISTINCTCOUNT ");

    /**
     * Closes the ranked, grouped layer. The min/max filter that follows then tests its rows by
     * column name.
     */
    private final StringBuilder closeGroupBy  =  new StringBuilder(" ) H ");
    /**
     * Closes the layer under the outermost select and then the grand total layer. The paging WHERE
     * and the ORDER BY follow on the outermost SELECT *.
     */
    private final StringBuilder closeAll = new StringBuilder(" ) I ) J ");

    /**
     * The only dependency: the template that runs both built queries.
     */
    public BillPersonReportRepository(final NamedParameterJdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * Runs the list query from queryBuilder and maps each row to display strings. Zero usage
     * values become null, costs are rounded to request.getDigitsAfterFloatPoint(), and durations
     * and data sizes go through the request's duration type and data unit.
     */
    @Override
    public List<BillDetailPersonReport> getBillList(ResourceBundle bundle, BillListReportRequest request, boolean showBillDate, boolean showTariff) {

        // The list query has no named parameters, so the parameter source is empty; the lambda
        // maps one row at a time.
        return jdbcTemplate.query(queryBuilder(request, bundle, showBillDate, showTariff).toString(), new MapSqlParameterSource(), (RowMapper<BillDetailPersonReport>) (resultSet, rowNumber) -> {

            // getObject is checked before getString or getLong because getLong returns 0 for SQL
            // NULL; the null must reach the actionable links unchanged.
            String name = (resultSet.getObject("FIRSTNAME") == null ? null : resultSet.getString("FIRSTNAME"));
            Long value = (resultSet.getObject("USERID") == null ? null : resultSet.getLong("USERID"));
            // Decimal places for durations, defaulting to 0 when the request sets none.
            Integer digit = (Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0);
            String gsmNo = (resultSet.getObject("GSMNO") == null ? null : resultSet.getString("GSMNO"));
            // '-' marks a row without a bill date, and '' is used when dates are hidden.
            String billDate = (showBillDate ? (resultSet.getObject("BILLDATE") == null ? "-" : resultSet.getString("BILLDATE")) : "");


            // Uses the same cap of five as resolveOptionalColumnValues, so each optional index
            // read below exists in the arrays.
            int numOptionalColumns = (!request.isHasCustomColumnDefinitions() ? 0 : Math.min(request.getCustomColumnDefinitions().size(), 5));

            // Serves only as a holder for the three arrays that resolveOptionalColumnValues sets;
            // the built report copies values out of it. Without custom columns the arrays stay
            // unset, and nothing reads them because numOptionalColumns is then 0.
            BillDetailPersonReport tmp = new BillDetailPersonReport();
            resolveOptionalColumnValues(request, tmp, resultSet);

            // LinkedHashMap keeps the filter's alias order for the dynamic columns and their grand
            // totals.
            Map<String, Object> dynamicValues = new LinkedHashMap<>();
            Map<String, Object> grandTotalDynamicValues = new LinkedHashMap<>();

            BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
            if (billItemTypeFilter != null) {
                // queryBuilder selects each alias and grand_total_ plus that alias as columns.
                // Aliases containing 'itemBillCount' are read as integers and all others as
                // decimals. getFormattedValue turns NULL into a formatted 0.0, or into '0' for
                // counts.
                for (String alias: billItemTypeFilter.getAliases()) {
                    String grandTotalPlaceholder = "grand_total_" + alias;

                    Object columnValue =  getFormattedValue(resultSet, alias, (alias.contains("itemBillCount") ? "" : "d"), request.getDigitsAfterFloatPoint());
                    Object grandTotalValue = getFormattedValue(resultSet, grandTotalPlaceholder, (alias.contains("itemBillCount") ? "" : "d"), request.getDigitsAfterFloatPoint());

                    dynamicValues.put(alias, columnValue);
                    grandTotalDynamicValues.put(grandTotalPlaceholder, grandTotalValue);
                }
            }

            // Builds the row. firstName and gsmNo go through ResultSetProcessor so their branches
            // can call JDBC methods inside the builder chain.
            return BillDetailPersonReport.builder()
                    .firstName( ((ResultSetProcessor) () -> {



                        // Exports receive plain text, while the grid receives actionable cells
                        // that link to the user's report within the organization view.
                        if(Objects.nonNull(request.getExportDefinition())) {
                            return  name;
                        }

                        // With dates shown, the link also carries the row's bill date as a custom
                        // range.
                        if(showBillDate){
                            return MultipleActionableData.builder()
                                    .text(name)
                                    .values(ReportUtility.buildMultipleActionableDataValueWithCustomRange("organization", "user", name, value, billDate))
                                    .build();
                        }else{
                            // Without dates, the link carries only the user's name and ID.
                            return ActionableData.builder()
                                    .text(name)
                                    .values(ReportUtility.buildActionableDataValue("organization", "user", name, value))
                                    .build();
                        }

                    }).process())
                    .lineType(resultSet.getObject("LINETYPE") == null ? null : resultSet.getString("LINETYPE"))
                    .gsmNo(((ResultSetProcessor) () -> {



                        // Follows the same export, dated and plain branches as firstName, but
                        // links to the line's report by GSM number.
                        if(Objects.nonNull(request.getExportDefinition())) {
                            return gsmNo;
                        }

                        if(showBillDate){
                            return MultipleActionableData.builder()
                                    .text(gsmNo)
                                    .values(ReportUtility.buildMultipleActionableDataValueWithCustomRange("gsm-line", "gsmNo", gsmNo, billDate))
                                    .build();
                        }else{
                            return ActionableData.builder()
                                    .text(gsmNo)
                                    .values(ReportUtility.buildActionableDataValue("gsm-line", "gsmNo", gsmNo))
                                    .build();
                        }

                    }).process())
                    .optional1(numOptionalColumns >= 1 ? tmp.getOptionalValueCollector()[0] : null)
                    .optional2(numOptionalColumns >= 2 ? tmp.getOptionalValueCollector()[1] : null)
                    .optional3(numOptionalColumns >= 3 ? tmp.getOptionalValueCollector()[2] : null)
                    .optional4(numOptionalColumns >= 4 ? tmp.getOptionalValueCollector()[3] : null)
                    .optional5(numOptionalColumns >= 5 ? tmp.getOptionalValueCollector()[4] : null)
                    .dynamicValues(dynamicValues)
                    .title(resultSet.getObject("TITLE") == null ? null : resultSet.getString("TITLE"))
                    .organization(resultSet.getObject("ORGANIZATION") == null ? null : resultSet.getString("ORGANIZATION"))
                    .cost(resultSet.getObject("BILLCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("BILLCOST")), request.getDigitsAfterFloatPoint()))
                    .billDate(billDate)
                    .billCount(resultSet.getString("BILLCOUNT"))
                    .itemCost(request.getHasTypeFilter() ? (resultSet.getObject("ITEMBILLCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("ITEMBILLCOST")), request.getDigitsAfterFloatPoint())) : null)
                    .itemDiscountedCost(request.getHasTypeFilter() ? (resultSet.getObject("ITEMDISCOUNTEDCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("ITEMDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint())) : null)
                    .tariffNames(showTariff ? (resultSet.getObject("TARIFFNAMES") == null ? null : resultSet.getString("TARIFFNAMES")) : null)
                    .domesticCall(resultSet.getObject("DOMESTICCALL") == null || resultSet.getDouble("DOMESTICCALL") == 0 ? null : DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("DOMESTICCALL")), digit)), request.getDurationType(), digit))
                    .domesticSms(resultSet.getObject("DOMESTICSMS") == null || resultSet.getInt("DOMESTICSMS") == 0 ? null : String.valueOf(resultSet.getInt("DOMESTICSMS")))
                    .domesticInternet(resultSet.getObject("DOMESTICINTERNET") == null || resultSet.getDouble("DOMESTICINTERNET") == 0 ? null : ReportUtility.readableInternetSize(Double.valueOf(resultSet.getDouble("DOMESTICINTERNET")), request.getDataUnit(), request.getDigitsAfterFloatPoint()))
                    .interCompany(resultSet.getObject("INTERCOMPANY") == null || resultSet.getDouble("INTERCOMPANY") == 0 ? null : DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("INTERCOMPANY")), digit)), request.getDurationType(), digit))
                    .roamingCall(resultSet.getObject("ROAMINGCALL") == null || resultSet.getDouble("ROAMINGCALL") == 0 ? null : DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("ROAMINGCALL")), digit)), request.getDurationType(), digit))
                    .roamingSms(resultSet.getObject("ROAMINGSMS") == null || resultSet.getInt("ROAMINGSMS") == 0 ? null : String.valueOf(resultSet.getInt("ROAMINGSMS")))
                    .roamingInternet(resultSet.getObject("ROAMINGINTERNET") == null || resultSet.getDouble("ROAMINGINTERNET") == 0 ? null : ReportUtility.readableInternetSize(Double.valueOf(resultSet.getDouble("ROAMINGINTERNET")), request.getDataUnit(), request.getDigitsAfterFloatPoint()))
                    .daysAbroad(String.valueOf(resultSet.getInt("DAYSABROAD")))
                    .abroadCall(resultSet.getObject("ABROADCALL") == null || resultSet.getDouble("ABROADCALL") == 0 ? null : DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("ABROADCALL")), digit)), request.getDurationType(), digit))
                    .abroadSms(resultSet.getObject("ABROADSMS") == null || resultSet.getInt("ABROADSMS") == 0 ? null : String.valueOf(resultSet.getInt("ABROADSMS")))
                    .abroadSms(resultSet.getObject("ABROADSMS") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("ABROADSMS")), request.getDigitsAfterFloatPoint()))
                    .domesticCostLimit("-".equals(resultSet.getObject("CALCULATEDDIFF")) ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("CALCULATEDDIFF")), request.getDigitsAfterFloatPoint()))
                    .dataLimit(resultSet.getObject("DATALIMIT") == null ? null : resultSet.getDouble("DATALIMIT"))
                    .voiceLimit(resultSet.getObject("VOICELIMIT") == null ? null : DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("VOICELIMIT")), digit)), request.getDurationType(), digit))
                    .calculatedCost(resultSet.getObject("DISCOUNTEDCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("DISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()))
                    .type1NullCheck(resultSet.getInt("TYPE1NULLCHECK"))
                    .grandTotalOptional1(numOptionalColumns >= 1 ? tmp.getGrandTotalOptionalValueCollector()[0] : null)
                    .grandTotalOptional2(numOptionalColumns >= 2 ? tmp.getGrandTotalOptionalValueCollector()[1] : null)
                    .grandTotalOptional3(numOptionalColumns >= 3 ? tmp.getGrandTotalOptionalValueCollector()[2] : null)
                    .grandTotalOptional4(numOptionalColumns >= 4 ? tmp.getGrandTotalOptionalValueCollector()[3] : null)
                    .grandTotalOptional5(numOptionalColumns >= 5 ? tmp.getGrandTotalOptionalValueCollector()[4] : null)
                    .grandTotalBillCost(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALBILLCOST")), request.getDigitsAfterFloatPoint()))
                    .grandTotalBillCount(String.valueOf(resultSet.getInt("GRANDTOTALBILLCOUNT")))
                    .grandTotalDiscountedCost(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()))
                    .grandTotalCalculatedDiff(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALCALCULATEDDIFF")), request.getDigitsAfterFloatPoint()))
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
                    .rCount(resultSet.getLong("RCOUNT"))
                    .build();
        });
    }
	

	/**
	 * Lets a lambda that may throw SQLException supply a builder argument. The lambda is cast to
	 * this type and process() is called at once, inside a RowMapper that is itself allowed to
	 * throw SQLException.
	 */
	@FunctionalInterface
	interface ResultSetProcessor {
		Object process() throws SQLException;
	}

	/**
	 * Runs the detail query from detailQueryBuilder and maps each row. Every row carries its own
	 * values (the Detail fields), its group totals (the TOTAL columns) and the grand totals, plus
	 * DENSERANK and DISTINCTCOUNT so the grid can gather the rows of one group.
	 */
	@Override
	public List<BillDetailPersonReport> getBillDetail(final BillListReportRequest request, final ResourceBundle bundle,
			final boolean showBillDate, final boolean showTariff) {

		
		// For the 'date' detail the date is already the TYPE text, so the mapper shows no separate
		// bill date, even though the query still selects one when showBillDate is set.
		final boolean  showDate =(showBillDate && !"date".equals(request.getDetail()))?true:false;
		final List<String> subDetails =  List.of("title","linetype","userType","date");
		// Here isBreakdown covers title, linetype, userType and date. With a type filter, any
		// other detail gets null for the bill-level detail cells (costDetail,
		// calculatedDiffDetail, dataLimitDetail, voiceLimitDetail and calculatedCostDetail).
		final boolean isBreakdown = (StringUtils.hasLength(request.getDetail()) && subDetails.stream().anyMatch(detail->request.getDetail().equals(detail)))
				?true:false;
		// Decimal places for duration formatting, 0 when the request has none.
		Integer digit = Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0;
		final MapSqlParameterSource mapParams = new MapSqlParameterSource();
		// Binds the texts for TYPE3 codes 7 and 8 used in innerSelectType3.
		mapParams.addValue("discount", bundle.getString("Discount"));
		mapParams.addValue("bulkDiscount", bundle.getString("Bulk_discount"));

		// detailQueryBuilder receives showBillDate rather than showDate, so its date columns
		// follow the caller's flag.
		return jdbcTemplate.query(this.detailQueryBuilder(request, showBillDate, bundle, showTariff).toString(),
				mapParams, (resultSet, rowNum) -> {

					// The null checks come first because getString and getLong would turn NULL
					// into null or 0; the links need the real null.
					String name = resultSet.getObject("FIRSTNAME") == null ? null : resultSet.getString("FIRSTNAME");
					Long value = resultSet.getObject("USERID") == null ? null : resultSet.getLong("USERID");
					String gsmNo = resultSet.getObject("GSMNO") == null ? null
							: resultSet.getString("GSMNO");
					// '-' marks the merged @limit row or a row without a date, and '' is used when
					// dates are not shown.
					String billDate = showDate ? (resultSet.getObject("BILLDATE") == null ? "-" : resultSet.getString("BILLDATE")) : "";
					// Uses the same cap of five as resolveOptionalColumnValues, which also fills
					// the DETAIL array read through optional1Detail to optional5Detail.
					int numOptionalColumns = !request.isHasCustomColumnDefinitions() ? 0 : Math.min(request.getCustomColumnDefinitions().size(), 5);
					BillDetailPersonReport report = new BillDetailPersonReport();
					resolveOptionalColumnValues(request, report, resultSet);
					// Three views of each filter alias: the row value (the alias itself), the
					// group total (total_ plus alias) and the grand total (grand_total_ plus
					// alias).
					Map<String, Object> dynamicDetailValues = new LinkedHashMap<>();
					Map<String, Object> dynamicValues = new LinkedHashMap<>();
					Map<String, Object> grandTotalDynamicValues = new LinkedHashMap<>();
					BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
					if (billItemTypeFilter != null) {
						for (String alias : billItemTypeFilter.getAliases()) {
							String grandTotalPlaceholder = "grand_total_" + alias;
							String totalPlaceholder = "total_" + alias;
							// Read as a decimal unless the alias contains 'itemBillCount'. A NULL
							// item count on the merged row, whose TYPE is 'DIGER', comes back from
							// getFormattedValue as ''; anywhere else a NULL count comes back as
							// '0'.
							Object detailValue = getFormattedValue(resultSet, alias, alias.contains("itemBillCount") ? "" : "d",
									request.getDigitsAfterFloatPoint());
							Object columnValue = getFormattedValue(resultSet, totalPlaceholder, alias.contains("itemBillCount") ? "" : "d",
									request.getDigitsAfterFloatPoint());
							Object grandTotalValue = getFormattedValue(resultSet, grandTotalPlaceholder, alias.contains("itemBillCount") ? "" : "d",
									request.getDigitsAfterFloatPoint());
							dynamicDetailValues.put(alias, detailValue);
							dynamicValues.put(alias, columnValue);
							grandTotalDynamicValues.put(grandTotalPlaceholder, grandTotalValue);
						}
					}

					// Builds the row. Names and numbers link to the user and line reports unless
					// an export definition is set.
					return BillDetailPersonReport.builder()
							.firstName(((ResultSetProcessor) () -> {
								// Exports receive plain text rather than an actionable cell.
								if (Objects.nonNull(request.getExportDefinition())) {
									return name;
								} else {
									// With dates shown, the link carries the row's bill date as
									// its range.
									if(showDate) {
										return MultipleActionableData.builder().text(name).values(ReportUtility
												.buildMultipleActionableDataValueWithCustomRange("organization", "user", name, value, billDate))
												.build();
									}else {
										return ActionableData.builder().text(name)
												.values(ReportUtility.buildActionableDataValue("organization", "user",
														name, value))
												.build();
									}
								}
							}).process())
							.gsmNo(((ResultSetProcessor) () -> {
								if (Objects.nonNull(request.getExportDefinition())) {
									return gsmNo;
								} else {
									if (showDate) {
										return MultipleActionableData.builder().text(gsmNo)
												.values(ReportUtility.buildMultipleActionableDataValueWithCustomRange("gsm-line", "gsmNo", gsmNo, billDate))
												.build();
									} else {
										return ActionableData.builder().text(gsmNo)
												.values(ReportUtility.buildActionableDataValue("gsm-line", "gsmNo",
														gsmNo))
												.build();
									}
								}
							}).process())
							.lineType(
									resultSet.getObject("LINETYPE") == null ? null : resultSet.getString("LINETYPE"))
							.billCount(resultSet.getObject("TOTALBILLCOUNT") == null ? "-1"
									: String.valueOf(resultSet.getInt("TOTALBILLCOUNT")))
							.billCountDetail(resultSet.getObject("BILLCOUNT") == null ? "-1"
									: String.valueOf(resultSet.getInt("BILLCOUNT")))

							// Bill's Detail Level Calculations
							.tariffNames(showTariff
									? (resultSet.getObject("TARIFFNAMES") == null ? null
											: resultSet.getString("TARIFFNAMES"))
									: null)
							.title(resultSet.getObject("TITLE") == null ? null : resultSet.getString("TITLE"))
							.organization(resultSet.getObject("ORGANIZATION") == null ? null
									: resultSet.getString("ORGANIZATION"))
							
							.costDetail(request.getHasTypeFilter() && !isBreakdown ? null : resultSet.getObject("BILLCOST") == null ? null
									: Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("BILLCOST")),
											request.getDigitsAfterFloatPoint()))
							.itemCostDetail(request.getHasTypeFilter() ? 
									(resultSet.getObject("ITEMBILLCOST") == null ? null
									: Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("ITEMBILLCOST")),
											request.getDigitsAfterFloatPoint())): null)
							.itemDiscountedCostDetail(request.getHasTypeFilter() ? 
									(resultSet.getObject("ITEMDISCOUNTEDCOST") == null ? null
									: Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("ITEMDISCOUNTEDCOST")),
											request.getDigitsAfterFloatPoint())): null)							
							.calculatedDiffDetail(request.getHasTypeFilter() && !isBreakdown ? null : resultSet.getObject("CALCULATEDDIFF") == "-" ? null
									: Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("CALCULATEDDIFF")),
											request.getDigitsAfterFloatPoint()))
							.dataLimitDetail(request.getHasTypeFilter() && !isBreakdown ? null : resultSet.getObject("DATALIMIT") == null ? null
									: ReportUtility.readableInternetSizeForMbDefault(
											resultSet.getDouble("DATALIMIT"), request.getDataUnit(),
											request.getDigitsAfterFloatPoint()))
							.voiceLimitDetail(request.getHasTypeFilter() && !isBreakdown ? null : resultSet.getObject("VOICELIMIT") == "-" ? null
									: DateTimeUtility.setDurationOfBillReports(
											Double.valueOf(Formatter.formatFloatingPoint(
													Double.toString(resultSet.getDouble("VOICELIMIT")), digit)),
											request.getDurationType(), digit))
							.calculatedCostDetail(request.getHasTypeFilter() && !isBreakdown ? null : resultSet.getObject("DISCOUNTEDCOST") == null ? null
									: Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("DISCOUNTEDCOST")),
											request.getDigitsAfterFloatPoint()))
							.interCompanyDetail(resultSet.getObject("INTERCOMPANY") == null
									|| resultSet.getDouble("INTERCOMPANY") == 0 ? null
											: DateTimeUtility.setDurationOfBillReports(
													Double.valueOf(Formatter.formatFloatingPoint(
															Double.toString(resultSet.getDouble("INTERCOMPANY")),
															digit)),
													request.getDurationType(), digit))
							.domesticCallDetail(resultSet.getObject("DOMESTICCALL") == null
									|| resultSet.getDouble("DOMESTICCALL") == 0 ? null
											: DateTimeUtility.setDurationOfBillReports(
													Double.valueOf(Formatter.formatFloatingPoint(
															Double.toString(resultSet.getDouble("DOMESTICCALL")),
															digit)),
													request.getDurationType(), digit))
							.domesticSmsDetail(resultSet.getObject("DOMESTICSMS") == null
									|| resultSet.getInt("DOMESTICSMS") == 0 ? null
											: String.valueOf(resultSet.getInt("DOMESTICSMS")))
							.domesticInternetDetail(resultSet.getObject("DOMESTICINTERNET") == null
									|| resultSet.getDouble("DOMESTICINTERNET") == 0 ? null
											: ReportUtility.readableInternetSize(
													resultSet.getDouble("DOMESTICINTERNET"), request.getDataUnit(),
													request.getDigitsAfterFloatPoint()))
							.roamingCallDetail(resultSet.getObject("ROAMINGCALL") == null
									|| resultSet.getDouble("ROAMINGCALL") == 0 ? null
											: DateTimeUtility.setDurationOfBillReports(
													Double.valueOf(Formatter.formatFloatingPoint(
															Double.toString(resultSet.getDouble("ROAMINGCALL")),
															digit)),
													request.getDurationType(), digit))
							.itemCost(request.getHasTypeFilter() ? (resultSet.getObject("TOTALITEMBILLCOST") == null ? null
									: Formatter.formatFloatingPoint(
											String.valueOf(resultSet.getDouble("TOTALITEMBILLCOST")),
											request.getDigitsAfterFloatPoint())) : null)
							.itemDiscountedCost(request.getHasTypeFilter() ? (resultSet.getObject("TOTALITEMDISCOUNTEDCOST") == null ? null
									: Formatter.formatFloatingPoint(
											String.valueOf(resultSet.getDouble("TOTALITEMDISCOUNTEDCOST")),
											request.getDigitsAfterFloatPoint())) : null)
							.roamingSmsDetail(resultSet.getObject("ROAMINGSMS") == null
									|| resultSet.getInt("ROAMINGSMS") == 0 ? null
											: String.valueOf(resultSet.getInt("ROAMINGSMS")))
							.roamingInternetDetail(resultSet.getObject("ROAMINGINTERNET") == null
									|| resultSet.getDouble("ROAMINGINTERNET") == 0 ? null
											: ReportUtility.readableInternetSize(
													resultSet.getDouble("ROAMINGINTERNET"), request.getDataUnit(),
													request.getDigitsAfterFloatPoint()))
							.daysAbroadDetail(String.valueOf(resultSet.getInt("DAYSABROAD")))
							.abroadCallDetail(resultSet.getObject("ABROADCALL") == null
									|| resultSet.getDouble("ABROADCALL") == 0 ? null
											: DateTimeUtility.setDurationOfBillReports(
													Double.valueOf(Formatter.formatFloatingPoint(
															Double.toString(resultSet.getDouble("ABROADCALL")),
															digit)),
													request.getDurationType(), digit))
							.abroadSmsDetail(resultSet.getObject("ABROADSMS") == null
									|| resultSet.getInt("ABROADSMS") == 0 ? null
											: String.valueOf(resultSet.getInt("ABROADSMS")))
							.optional1Detail(numOptionalColumns >= 1 ?  report.getOptionalDetailValueCollector()[0] : null)
							.optional2Detail(numOptionalColumns >= 2 ?  report.getOptionalDetailValueCollector()[1] : null)
							.optional3Detail(numOptionalColumns >= 3 ?  report.getOptionalDetailValueCollector()[2] : null)
							.optional4Detail(numOptionalColumns >= 4 ?  report.getOptionalDetailValueCollector()[3] : null)
							.optional5Detail(numOptionalColumns >= 5 ?  report.getOptionalDetailValueCollector()[4] : null)
							.dynamicValuesDetail(dynamicDetailValues)

							.type1NullCheck(resultSet.getInt("TYPE1NULLCHECK"))
							.type(resultSet.getObject("TYPE") == null ? "-" : resultSet.getString("TYPE"))
							.billDate(((ResultSetProcessor) () -> {
								// Shows '-' for a NULL bill date, for example on the merged row,
								// and '' when dates are not shown.
								if(showDate) {
									return resultSet.getObject("BILLDATE") == null ? "-"
									: resultSet.getString("BILLDATE");
								}else {
									return "";
								}
							}).process().toString())

							.cost(resultSet.getObject("TOTALBILLCOST") == null ? null
									: Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("TOTALBILLCOST")),
											request.getDigitsAfterFloatPoint()))
							.domesticCostLimit(resultSet.getObject("TOTALCALCULATEDDIFF") == null ? null
									: Formatter.formatFloatingPoint(
											String.valueOf(resultSet.getDouble("TOTALCALCULATEDDIFF")),
											request.getDigitsAfterFloatPoint()))
							.calculatedCost(resultSet.getObject("TOTALDISCOUNTEDCOST") == null ? null
									: Formatter.formatFloatingPoint(
											String.valueOf(resultSet.getDouble("TOTALDISCOUNTEDCOST")),
											request.getDigitsAfterFloatPoint()))
							.interCompany(resultSet.getObject("TOTALINTERCOMPANY") == null
									|| resultSet.getDouble("TOTALINTERCOMPANY") == 0 ? null
											: DateTimeUtility.setDurationOfBillReports(
													Double.valueOf(Formatter.formatFloatingPoint(
															Double.toString(resultSet.getDouble("TOTALINTERCOMPANY")),
															digit)),
													request.getDurationType(), digit))
							.domesticCall(resultSet.getObject("TOTALDOMESTICCALL") == null
									|| resultSet.getDouble("TOTALDOMESTICCALL") == 0 ? null
											: DateTimeUtility.setDurationOfBillReports(
													Double.valueOf(Formatter.formatFloatingPoint(
															Double.toString(resultSet.getDouble("TOTALDOMESTICCALL")),
															digit)),
													request.getDurationType(), digit))
							.domesticSms(resultSet.getObject("TOTALDOMESTICSMS") == null
									|| resultSet.getInt("TOTALDOMESTICSMS") == 0 ? null
											: String.valueOf(resultSet.getInt("TOTALDOMESTICSMS")))
							.domesticInternet(resultSet.getObject("TOTALDOMESTICINTERNET") == null
									|| resultSet.getDouble("TOTALDOMESTICINTERNET") == 0 ? null
											: ReportUtility.readableInternetSize(
													resultSet.getDouble("TOTALDOMESTICINTERNET"), request.getDataUnit(),
													request.getDigitsAfterFloatPoint()))
							.roamingCall(resultSet.getObject("TOTALROAMINGCALL") == null
									|| resultSet.getDouble("TOTALROAMINGCALL") == 0 ? null
											: DateTimeUtility.setDurationOfBillReports(
													Double.valueOf(Formatter.formatFloatingPoint(
															Double.toString(resultSet.getDouble("TOTALROAMINGCALL")),
															digit)),
													request.getDurationType(), digit))
							.roamingSms(resultSet.getObject("TOTALROAMINGSMS") == null
									|| resultSet.getInt("TOTALROAMINGSMS") == 0 ? null
											: String.valueOf(resultSet.getInt("TOTALROAMINGSMS")))
							.roamingInternet(resultSet.getObject("TOTALROAMINGINTERNET") == null
									|| resultSet.getDouble("TOTALROAMINGINTERNET") == 0 ? null
											: ReportUtility.readableInternetSize(
													resultSet.getDouble("TOTALROAMINGINTERNET"), request.getDataUnit(),
													request.getDigitsAfterFloatPoint()))
							.daysAbroad(String.valueOf(resultSet.getInt("TOTALDAYSABROAD")))
							.abroadCall(resultSet.getObject("TOTALABROADCALL") == null
									|| resultSet.getDouble("TOTALABROADCALL") == 0 ? null
											: DateTimeUtility.setDurationOfBillReports(
													Double.valueOf(Formatter.formatFloatingPoint(
															Double.toString(resultSet.getDouble("TOTALABROADCALL")),
															digit)),
													request.getDurationType(), digit))
							.dataLimit(resultSet.getObject("TOTALDATALIMIT") == "-" ? null
									: resultSet.getDouble("TOTALDATALIMIT"))
							.voiceLimit(resultSet.getObject("TOTALVOICELIMIT") == "-" ? null
									: DateTimeUtility.setDurationOfBillReports(
											Double.valueOf(Formatter.formatFloatingPoint(
													Double.toString(resultSet.getDouble("TOTALVOICELIMIT")), digit)),
											request.getDurationType(), digit))
							.abroadSms(resultSet.getObject("TOTALABROADSMS") == null
									|| resultSet.getInt("TOTALABROADSMS") == 0 ? null
											: String.valueOf(resultSet.getInt("TOTALABROADSMS")))
							.optional1(numOptionalColumns >= 1 ?  report.getOptionalValueCollector()[0] : null)
							.optional2(numOptionalColumns >= 2 ?  report.getOptionalValueCollector()[1] : null)
							.optional3(numOptionalColumns >= 3 ?  report.getOptionalValueCollector()[2] : null)
							.optional4(numOptionalColumns >= 4 ?  report.getOptionalValueCollector()[3] : null)
							.optional5(numOptionalColumns >= 5 ?  report.getOptionalValueCollector()[4] : null)
							.dynamicValues(dynamicValues)
							.distinctCount(resultSet.getInt("DISTINCTCOUNT"))
							.denseRank(resultSet.getInt("DENSERANK"))
							.rCount(resultSet.getLong("RCOUNT"))
							.grandTotalOptional1(numOptionalColumns >= 1 ? report.getGrandTotalOptionalValueCollector()[0] : null)
							.grandTotalOptional2(numOptionalColumns >= 2 ? report.getGrandTotalOptionalValueCollector()[1] : null)
							.grandTotalOptional3(numOptionalColumns >= 3 ? report.getGrandTotalOptionalValueCollector()[2] : null)
							.grandTotalOptional4(numOptionalColumns >= 4 ? report.getGrandTotalOptionalValueCollector()[3] : null)
							.grandTotalOptional5(numOptionalColumns >= 5 ? report.getGrandTotalOptionalValueCollector()[4] : null)
							.grandTotalBillCount(String.valueOf(resultSet.getInt("GRANDTOTALBILLCOUNT")))
							.grandTotalBillCost(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALBILLCOST")), request.getDigitsAfterFloatPoint()))
							.grandTotalDiscountedCost(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()))
							.grandTotalItemBillCost(request.getHasTypeFilter() ? Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALITEMBILLCOST")), request.getDigitsAfterFloatPoint()) : null)
							.grandTotalItemDiscountedCost(request.getHasTypeFilter() ? Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALITEMDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()) : null)
							.grandTotalCalculatedDiff(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALCALCULATEDDIFF")), request.getDigitsAfterFloatPoint()))

							.grandTotalInternationalSms(String.valueOf(resultSet.getInt("GRANDTOTALABROADSMS")))
							.grandTotalInternationalCall(DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("GRANDTOTALABROADCALL")), digit)), request.getDurationType(), digit))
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

    /**
     * Formats up to five custom column values of one row into three arrays on the report: the row
     * or group value (the placeholder), the grand total (GRANDTOTAL plus placeholder) and, when
     * the request names a detail, the row detail (placeholder plus DETAIL). Zero and NULL become
     * null, except for rate columns, which formatRateValue handles. Both row mappers call this
     * before building the report.
     */
    private void resolveOptionalColumnValues(BillListReportRequest request, BillDetailPersonReport report, ResultSet resultSet) throws SQLException {
        // Without custom columns the arrays stay unset; callers read them only when
        // numOptionalColumns is above 0.
        if (!request.isHasCustomColumnDefinitions())
            return;

        // Decimal places for durations, 0 when the request sets none.
        Integer digit = Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0;
        // At most five custom columns are filled
        int numOptionalColumns = Math.min(request.getCustomColumnDefinitions().size(), 5);
        // Only detailQueryBuilder emits the DETAIL columns, so they are read only when the request
        // names a detail.
        boolean hasDetail = Objects.nonNull(request.getDetail());

        // All three arrays are sized to the capped count, so definitions past the fifth are never
        // read.
        Object[] optionalValues = new Object[numOptionalColumns];
        Object[] optionalDetailValues = new Object[numOptionalColumns];
        Object[] grandTotalOptionalValues = new Object[numOptionalColumns];

        for (int j = 0; j < numOptionalColumns; j++) {
            // The placeholder is the alias that both builders give the column formula.
            String columnPlaceholderName = request.getCustomColumnDefinitions().get(j).getColumnPlaceholderName();

            // A null data type is replaced by '' on the request's own definition. The switch below
            // would throw NullPointerException on a null String, and with '' it falls to the
            // integer default.
            if (Objects.isNull(request.getCustomColumnDefinitions().get(j).getBaseColumnDataType())) {
                request.getCustomColumnDefinitions().get(j).setBaseColumnDataType("");
            }

            switch (request.getCustomColumnDefinitions().get(j).getBaseColumnDataType()) {
                // Decimal columns. A column name containing '%' marks a rate, whose three values
                // go through formatRateValue without the zero check.
                case "double":
                    boolean isRate = request.getCustomColumnDefinitions().get(j).getColumnName().contains("%");
                    if(isRate) {
                        optionalValues[j] = CustomColumnBuilder.formatRateValue(resultSet.getObject(columnPlaceholderName), request.getDigitsAfterFloatPoint());
                        grandTotalOptionalValues[j] = CustomColumnBuilder.formatRateValue(resultSet.getObject("GRANDTOTAL" + columnPlaceholderName), request.getDigitsAfterFloatPoint());
                        if (hasDetail) {
                            optionalDetailValues[j] = CustomColumnBuilder.formatRateValue(resultSet.getObject(columnPlaceholderName + "DETAIL"), request.getDigitsAfterFloatPoint());
                        }
                        // Leaves the case so the plain decimal formatting below does not overwrite
                        // the rate values.
                        break;
                    }
                    // Zero or NULL gives null, which shows an empty cell instead of 0.00;
                    // otherwise the value is rounded to the request's decimals.
                    optionalValues[j] = (resultSet.getObject(columnPlaceholderName) != null) && (resultSet.getDouble(columnPlaceholderName) != 0)
                            ? Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble(columnPlaceholderName)), request.getDigitsAfterFloatPoint())
                            : null;
                    // Both builders alias the grand total formula as GRANDTOTAL followed by the
                    // placeholder, so the name read here matches.
                    grandTotalOptionalValues[j] = (resultSet.getObject("GRANDTOTAL" + columnPlaceholderName) != null) && (resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName) != 0)
                            ? Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName)), request.getDigitsAfterFloatPoint())
                            : null;
                    // The DETAIL column is formatted the same way. Under item type details it
                    // holds the constant 0, so it shows as null.
                    if (hasDetail) {
                        optionalDetailValues[j] = (resultSet.getObject(columnPlaceholderName + "DETAIL") != null) && (resultSet.getDouble(columnPlaceholderName + "DETAIL") != 0)
                                ? Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble(columnPlaceholderName + "DETAIL")), request.getDigitsAfterFloatPoint())
                                : null;
                    }
                    break;
                // Durations are rounded to digit places and then converted by
                // setDurationOfBillReports to the request's duration type; zero or NULL gives
                // null.
                case "duration":
                    optionalValues[j] = (resultSet.getObject(columnPlaceholderName) != null) && (resultSet.getDouble(columnPlaceholderName) != 0)
                            ? DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble(columnPlaceholderName)), digit)), request.getDurationType(), digit)
                            : null;
                    grandTotalOptionalValues[j] = (resultSet.getObject("GRANDTOTAL" + columnPlaceholderName) != null) && (resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName) != 0)
                            ? DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName)), digit)), request.getDurationType(), digit)
                            : null;
                    if (hasDetail) {
                        optionalDetailValues[j] = (resultSet.getObject(columnPlaceholderName + "DETAIL") != null) && (resultSet.getDouble(columnPlaceholderName + "DETAIL") != 0)
                                ? DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble(columnPlaceholderName + "DETAIL")), digit)), request.getDurationType(), digit)
                                : null;
                    }
                    break;
                // Byte counts are shown in the request's data unit by readableInternetSize; zero
                // or NULL gives null.
                case "byte":
                    optionalValues[j] = (resultSet.getObject(columnPlaceholderName) != null) && (resultSet.getDouble(columnPlaceholderName) != 0)
                            ? ReportUtility.readableInternetSize(resultSet.getDouble(columnPlaceholderName), request.getDataUnit(), request.getDigitsAfterFloatPoint())
                            : null;
                    grandTotalOptionalValues[j] = (resultSet.getObject("GRANDTOTAL" + columnPlaceholderName) != null) && (resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName) != 0)
                            ? ReportUtility.readableInternetSize(resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName), request.getDataUnit(), request.getDigitsAfterFloatPoint())
                            : null;
                    if (hasDetail) {
                        optionalDetailValues[j] = (resultSet.getObject(columnPlaceholderName + "DETAIL") != null) && (resultSet.getDouble(columnPlaceholderName + "DETAIL") != 0)
                                ? ReportUtility.readableInternetSize(resultSet.getDouble(columnPlaceholderName + "DETAIL"), request.getDataUnit(), request.getDigitsAfterFloatPoint())
                                : null;
                    }
                    break;
                // Any other or empty data type is read with getInt and shown as a whole number;
                // zero or NULL gives null.
                default:
                    optionalValues[j] = (resultSet.getObject(columnPlaceholderName) != null) && (resultSet.getInt(columnPlaceholderName) != 0)
                            ? String.valueOf(resultSet.getInt(columnPlaceholderName))
                            : null;
                    grandTotalOptionalValues[j] = (resultSet.getObject("GRANDTOTAL" + columnPlaceholderName) != null) && (resultSet.getInt("GRANDTOTAL" + columnPlaceholderName) != 0)
                            ? String.valueOf(resultSet.getInt("GRANDTOTAL" + columnPlaceholderName))
                            : null;
                    if (hasDetail) {
                        optionalDetailValues[j] = (resultSet.getObject(columnPlaceholderName + "DETAIL") != null) && (resultSet.getInt(columnPlaceholderName + "DETAIL") != 0)
                                ? String.valueOf(resultSet.getInt(columnPlaceholderName + "DETAIL"))
                                : null;
                    }
                    break;
            }
        }

        // Stores the arrays for the mappers, which copy entries 0 to numOptionalColumns - 1 into
        // optional1 to optional5 and their detail and grand total forms.
        report.setOptionalValueCollector(optionalValues);
        report.setOptionalDetailValueCollector(optionalDetailValues);
        report.setGrandTotalOptionalValueCollector(grandTotalOptionalValues);
    }

    /**
     * Builds the list query. The outermost select reads C (the named column list) and adds grand
     * totals and RCOUNT. C reads B, the DISTINCT rows with window sums per line and date, or per
     * line and organization. B reads A, which is Lines grouped per line and bill, joined to bill
     * items when there is a type filter. The min/max filter, ORDER BY from sort and OFFSET/FETCH
     * paging come last.
     */
    private StringBuilder queryBuilder(BillListReportRequest request, ResourceBundle bundle, boolean showDate, boolean showTariff) {
        // Supplies the WHERE clause for table A, built from the request.
        BillReportsFilter filter = new BillReportsFilter();
        StringBuilder result = new StringBuilder();
        // The sort key without its direction; sort reads the direction again from
        // request.getSort().
        String tempSort = request.getSort();

        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-"))
            tempSort = request.getSort().substring(1);

        // Compares the sort with its '-' removed, so both directions of an item sort are detected.
        boolean isItemOrder = request.getSort().strip().replace("-", "").equals("itemCost");
        boolean isItemDiscountedOrder = request.getSort().strip().replace("-", "").equals("itemDiscountedCost");
        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-"))
            tempSort = request.getSort().substring(1);

        // ITEMBILLCOST and ITEMDISCOUNTEDCOST exist only with a type filter, so an item sort
        // without one falls back to organization.
        if ((isItemOrder || isItemDiscountedOrder) && !request.getHasTypeFilter())
            tempSort = "organization";

        StringBuilder customColumnFormulasAndNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        StringBuilder customGrandTotalColumnNames = new StringBuilder();

        // Each custom formula becomes a column of C named by its placeholder and evaluated over
        // B's columns. For example, formula 'BILLCOST * 2' with placeholder optional1 gives ',
        // BILLCOST * 2 optional1'. The grand total formula goes into the outermost select as
        // GRANDTOTALoptional1, which resolveOptionalColumnValues reads.
        if (request.isHasCustomColumnDefinitions()) {
            for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndNames.append(", ").append(customColumnDefinition.getColumnFormula()).append(" ").append(customColumnDefinition.getColumnPlaceholderName());
                customColumnNames.append(", ").append(customColumnDefinition.getColumnPlaceholderName());
                customGrandTotalColumnNames.append(", ").append(customColumnDefinition.getGrandTotalColumnFormula()).append(" GRANDTOTAL").append(customColumnDefinition.getColumnPlaceholderName());
            }
        }

        StringBuilder billItemTypeFilterColumns = new StringBuilder();
        StringBuilder billItemTypeFilterInnerColumns = new StringBuilder();
        StringBuilder billItemTypeFilterSumPartitionByOrgDate = new StringBuilder();
        StringBuilder billItemTypeFilterSumPartitionByOrg = new StringBuilder();
        StringBuilder billItemTypeFilterGrandTotal = new StringBuilder();

        // Null when the request has no bill item type filter; every filter builder below then
        // stays empty and adds nothing to the query.
        BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();

        // Aliases, inner selects and aggregations are parallel lists read at the same index, up to
        // the size of the inner select list. The inner select goes to A. The aggregation, windowed
        // per GSMNO and BILLDATE with dates or per GSMNO and ORGANIZATION without, goes to B. The
        // alias is carried through C, and the aggregation over the whole result goes to the
        // outermost select as grand_total_ plus alias.
        if (billItemTypeFilter != null) {
            for (int idx = 0; idx < billItemTypeFilter.getInnerSelect().size(); idx++) {
                billItemTypeFilterColumns.append(", ").append(billItemTypeFilter.getAliases().get(idx));
                billItemTypeFilterInnerColumns.append(", ").append(billItemTypeFilter.getInnerSelect().get(idx));
                // Example: aggregation 'SUM(X)' with alias 'a1' gives 'SUM(X) OVER (PARTITION BY
                // GSMNO, BILLDATE) a1, ', placed in B just after BILLDATE.
                billItemTypeFilterSumPartitionByOrgDate
                        .append(billItemTypeFilter.getAggregations().get(idx)).append(" OVER (PARTITION BY GSMNO, BILLDATE) ").append(billItemTypeFilter.getAliases().get(idx)).append(", ");
                billItemTypeFilterSumPartitionByOrg
                        .append(billItemTypeFilter.getAggregations().get(idx)).append(" OVER (PARTITION BY GSMNO, ORGANIZATION) ").append(billItemTypeFilter.getAliases().get(idx)).append(", ");
                billItemTypeFilterGrandTotal.append(", ")
                        .append(billItemTypeFilter.getAggregations().get(idx)).append(" OVER () ").append("grand_total_").append(billItemTypeFilter.getAliases().get(idx));
            }

        }

        // Outermost select and C's column list. With dates hidden the text 'BILLDATE,' is cut from
        // fromSelectList, because B then has no such column.
        result
                .append(outerSelect).append(request.getHasTypeFilter() ? outerSelectItem : "").append(billItemTypeFilterGrandTotal).append(customGrandTotalColumnNames)
                .append(showDate ? fromSelectList : fromSelectList.toString().replace("BILLDATE,", "")).append(showTariff ? tariffNamesColumn : "").append(request.getHasTypeFilter() ? itemsColumn : "")
                .append(billItemTypeFilterColumns).append(customColumnFormulasAndNames).append(selectDistinct);

        // B starts with BILLDATE, either as the full date or as the month start, then the filter
        // sums, TARIFFNAMES and the rest of the dated select list.
        if (showDate) {
            if (Objects.nonNull(request.getFullDate()) && request.getFullDate().equals(1)) {
                result.append(fullDate);
            } else {
                result.append(monthDate);
            }

            result.append(billItemTypeFilterSumPartitionByOrgDate).append(showTariff ? "TARIFFNAMES, " : "").append(request.getHasTypeFilter() ? queryUpToLineType1Item : queryUpToLineType1);
        } else {
            // Dateless B: the filter sums and all totals are windowed by GSMNO and ORGANIZATION.
            result.append(billItemTypeFilterSumPartitionByOrg).append(showTariff ? "TARIFFNAMES, " : "").append(request.getHasTypeFilter() ? queryUpToLineType1WithoutBillDateItem : queryUpToLineType1WithoutBillDate);
        }
        
        // Fills the line type CASE with bundle labels in code order 1 to 5, then A's remaining
        // columns. The costs are item sums plus bill costs with a type filter, and only the Lines
        // row's costs without one.
        result
                .append(bundle.getString("Voice")).append(lineType2).append(bundle.getString("Data_Line")).append(lineType3).append(bundle.getString("M2M"))
                .append(lineType4).append(bundle.getString("Pos_Line")).append(lineType5).append(bundle.getString("FCT_Line")).append(closeLineTypes).append(remainingQuery)
				.append(billItemTypeFilterInnerColumns).append(request.getHasTypeFilter() ? itemsBillCost : itemsBillCostLines).append(showTariff ? tariffNamesColumn : "")
                .append(fromTables);
        // Without a type filter, A reads Lines alone, giving one row per line and bill.
        if (request.getHasTypeFilter())
            result.append(joinBillItems);
        result.append(filter.getWhereClause(request));
        // Groups A by bill date when dates are shown and by tariff when shown, then by the line
        // columns and L.COST and L.DISCOUNTEDCOST, and finally closes A, B and C.
        result
                .append(showDate ? "GROUP BY  BILLDATE, " : "GROUP BY ").append(showTariff ? "L.TARIFFNAMES, " : "").append(groupBy).append(linesBillCostGroupBy).append(groupByFinal);
        // Min/max value filter on C's columns, applied in the outermost select.
        result.append(BillReportsUtility.unitMinMaxValueFilterWhereClause(request, false, false));
        // Appends the ORDER BY that OFFSET/FETCH needs in T-SQL.
        sort(request, result, tempSort, showDate, showTariff);
        long limitSizeOfReport = ReportHelper.delegateSizeOfReports((long) request.getPerPage().intValue(), request.getTop());
        boolean existsTop = !request.getPage().equals(1) && Objects.nonNull(request.getTop()) && request.getPerPage() * request.getPage() > request.getTop();
        // Window totals and RCOUNT are computed before OFFSET/FETCH, so they cover every page;
        // ReportHelper turns the page, page size and top values into the offset and the row count.
        result.append(" OFFSET ").append(ReportHelper.resolveOffset(request)).append(" ROWS FETCH NEXT ").append(ReportHelper.resolveFetch(request)).append(" ROWS ONLY");
        // Logs the full SQL at debug level.
        getLogger().debug("QUERY:: " + result);
        return result;
    }

    /**
     * Doubles each single quote so the value stays a single T-SQL string literal: a'b becomes
     * a''b. A null value becomes the text 'null'.
     */
    private static String escapeLiteral(Object value) {
        return String.valueOf(value).replace("'", "''");
    }

    private StringBuilder detailQueryBuilder(BillListReportRequest request, boolean showBillDate, ResourceBundle bundle, boolean showTariff) {
        BillReportsFilter filter = new BillReportsFilter();

        StringBuilder queryBuilder = new StringBuilder();
        String tempSort = request.getSort();
        // Item sorts without a type filter fall back to organization, as they do in queryBuilder.
        boolean isItemOrder = request.getSort().strip().replace("-","").equals("itemCost");
        boolean isItemDiscountedOrder = request.getSort().strip().replace("-","").equals("itemDiscountedCost");

        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        }
        if ((isItemOrder || isItemDiscountedOrder) && ! request.getHasTypeFilter())
            tempSort = "organization";

        // typeFilter and request.getHasTypeFilter() are used interchangeably below; both name the
        // same flag.
        boolean typeFilter = request.getHasTypeFilter();
        // True for every detail except 'date' and a null detail.
        boolean isNotDateDetail = !Objects.isNull(request.getDetail())
                && !"date".equals(request.getDetail());

        List<String> subDetails = List.of("linetype", "date");
        // Here only 'linetype' and 'date' count as breakdowns. They use the plain per-group sums
        // and need no second total table.
        boolean isBreakdown = StringUtils.hasLength(request.getDetail())
                && subDetails.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail));

        StringBuilder customColumnFormulasAndDetailNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        StringBuilder customDetailColumnNames = new StringBuilder();
        StringBuilder customTotalColumnNames = new StringBuilder();
        StringBuilder customGrandTotalColumnNames = new StringBuilder();

        // For the item type details the custom DETAIL column is the constant 0, which
        // resolveOptionalColumnValues shows as empty unless the column is a rate.
        boolean hideCustomColumnDetails = List.of("Billitemtype_L1", "Billitemtype_L2", "Billitemtype_L3", "Billitem")
                .contains(request.getDetail());

        // Each custom column yields parts at four levels: its DETAIL formula per row in the table
        // over selectAndRowNumber, a SUM of DETAIL in the grouped layer so merged rows add up, its
        // group total under the placeholder, and its grand total in the outermost layer.
        if (request.isHasCustomColumnDefinitions()) {
            for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndDetailNames
                        .append(", ")
                        .append(hideCustomColumnDetails ? "0 AS " : customColumnDefinition.getColumnFormula())
                        .append(" ")
                        .append(customColumnDefinition.getColumnPlaceholderName()).append("DETAIL");

                customColumnNames
                        .append(", ")
                        .append(customColumnDefinition.getColumnPlaceholderName());

                customDetailColumnNames
                        .append(", ")
                        .append("SUM(")
                        .append(customColumnDefinition.getColumnPlaceholderName()).append("DETAIL")
                        .append(") ")
                        .append(customColumnDefinition.getColumnPlaceholderName()).append("DETAIL");

                // ':detail' in the total formula becomes the group partition: 'SUM(X) OVER
                // (PARTITION BY :detail)' turns into 'SUM(X) OVER (PARTITION BY
                // GSMNO,ORGANIZATION, BILLDATE)' when dates are shown, and ends at ORGANIZATION
                // otherwise.
                customTotalColumnNames
                        .append(", ")
                        .append(customColumnDefinition.getTotalColumnFormula()
                                .replace(":detail", "GSMNO,ORGANIZATION".concat(showBillDate ? ", BILLDATE" : "")))
                        .append(" ")
                        .append(customColumnDefinition.getColumnPlaceholderName());

                // Grand total formula, aliased GRANDTOTAL plus placeholder in the outermost layer.
                customGrandTotalColumnNames
                        .append(", ")
                        .append(customColumnDefinition.getGrandTotalColumnFormula())
                        .append(" GRANDTOTAL")
                        .append(customColumnDefinition.getColumnPlaceholderName());
            }
        }

        StringBuilder billItemTypeFilterColumns = new StringBuilder();
        StringBuilder billItemTypeFilterInnerColumns = new StringBuilder();
        StringBuilder billItemTypeFilterSumPartition = new StringBuilder();
        StringBuilder billItemTypeFilterGrandTotal = new StringBuilder();
        StringBuilder billItemTypeFilterTotal = new StringBuilder();
        StringBuilder billItemFilterTotalColumns = new StringBuilder();
        StringBuilder billItemFilterBillItemCountTotalColumns = new StringBuilder();
        StringBuilder billItemFilterJoinColumns = new StringBuilder();
        StringBuilder billItemTypeFilterDetail = new StringBuilder();

        BillItemTypeFilter  billItemTypeFilter = request.getBillItemTypeFilter();

        // The alias, total alias, inner select, aggregation and join lists are parallel and read
        // by index, up to the size of the inner select list.
        if (billItemTypeFilter != null) {
            for (int idx = 0; idx < billItemTypeFilter.getInnerSelect().size(); idx++) {
                // Aliases are carried through the selectAndRowNumber layer.
                billItemTypeFilterColumns
                        .append(", ")
                        .append(billItemTypeFilter.getAliases().get(idx));

                // Total aliases are selected in the grouped layer and repeated in its GROUP BY.
                billItemFilterTotalColumns
                        .append(", ")
                        .append(billItemTypeFilter.getTotalAliases().get(idx));

                // Per-row sum in the per-TYPE DISTINCT layer, windowed by GSMNO and TYPE, plus
                // BILLDATE when dates are shown or ORGANIZATION when they are not.
                billItemTypeFilterSumPartition
                        .append(billItemTypeFilter.getAggregations().get(idx))
                        .append(" OVER (PARTITION BY GSMNO").append(showBillDate ? ", BILLDATE" : ", ORGANIZATION")
                        .append(", TYPE) ")
                        .append(billItemTypeFilter.getAliases().get(idx))
                        .append(", ");

                // Inner select expressions go into the innermost DISTINCT select, after the cost
                // and tariff columns.
                billItemTypeFilterInnerColumns
                        .append(", ")
                        .append(billItemTypeFilter.getInnerSelect().get(idx));

                // Join fragments for the filter columns, with or without bill date, appended after
                // the FROM tables of the innermost select.
                billItemFilterJoinColumns
                        .append(showBillDate ? billItemTypeFilter.getJoinWithBillDate().get(idx) :
                                billItemTypeFilter.getJoinWoBillDate().get(idx));


                // item bill counts are averaged over the limited rows instead of summed
                if (!billItemTypeFilter.getAggregations().get(idx).contains("itemBillCount")) {
                    // In the grouped layer the aggregation is applied again and named by the
                    // alias, so a merged @limit row adds up its members.
                    billItemTypeFilterDetail
                            .append(", ")
                            .append(billItemTypeFilter.getAggregations().get(idx))
                            .append(billItemTypeFilter.getAliases().get(idx));

                    // Group total per GSMNO and ORGANIZATION, plus BILLDATE when dates are shown,
                    // named total_ plus alias; it goes into the group-total layer and can serve as
                    // a rank key.
                    billItemTypeFilterTotal
                            .append(", ")
                            .append(billItemTypeFilter.getAggregations().get(idx))
                            .append(" OVER (PARTITION BY GSMNO, ORGANIZATION")
                            .append(showBillDate ? ", BILLDATE" : "")
                            .append(") ")
                            .append("total_")
                            .append(billItemTypeFilter.getAliases().get(idx));

                    // Grand total over all rows, named grand_total_ plus alias, in the outermost
                    // layer.
                    billItemTypeFilterGrandTotal
                            .append(", ")
                            .append(billItemTypeFilter.getAggregations().get(idx))
                            .append(" OVER () ")
                            .append("grand_total_")
                            .append(billItemTypeFilter.getAliases().get(idx));
                } else {
                    // Item bill counts keep their row value but are NULL on the merged @limit row,
                    // which the mapper shows as ''.
                    billItemTypeFilterDetail
                            .append(", ")
                            .append(" CASE WHEN RROWNO = @limit THEN NULL ELSE ")
                            .append(billItemTypeFilter.getAggregations().get(idx))
                            .append(" END ")
                            .append(billItemTypeFilter.getAliases().get(idx));

                    // Grand total of item bill counts. Each group's total alias repeats on its
                    // min(DISTINCTCOUNT, @limit) displayed rows, so dividing by that count and
                    // summing adds it once per group, as GRANDTOTALBILLCOUNT does.
                    billItemTypeFilterGrandTotal
                            .append(", CAST(ROUND(SUM(CAST(")
                            .append(billItemTypeFilter.getTotalAliases().get(idx))
                            .append(" AS DECIMAL(19, 2)) / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER (), 0) AS BIGINT) ")
                            .append("grand_total_")
                            .append(billItemTypeFilter.getAliases().get(idx));
                }
            }

            // Total aliases for item bill counts are carried up unchanged. They are added to the
            // innermost GROUP BY, to the selectAndRowNumber and DISTINCT layers and to the
            // innermost select, and the outer GROUP BY groups them through
            // billItemFilterTotalColumns.
            billItemTypeFilter.getTotalAliases().stream()
                    .filter(tAlias -> tAlias.contains("itemBillCount"))
                    .forEach(s -> billItemFilterBillItemCountTotalColumns.append(", ").append(s));

            billItemTypeFilter.getTotalAliases().stream()
                    .filter(tAlias -> tAlias.contains("itemBillCount"))
                    .forEach(s -> billItemTypeFilterColumns.append(", ").append(s));

            billItemTypeFilter.getTotalAliases().stream()
                    .filter(tAlias -> tAlias.contains("itemBillCount"))
                    .forEach(s -> billItemTypeFilterSumPartition.append(s).append(", "));

            billItemTypeFilter.getTotalAliases().stream()
                    .filter(tAlias -> tAlias.contains("itemBillCount"))
                    .forEach(s -> billItemTypeFilterInnerColumns.append(", ").append(s));
        }

        // The batch begins by setting @limit to request.getRow(), or 5 when that is null, and then
        // picks the outermost layer: divided usage grand totals for details other than 'date', and
        // item grand totals with a type filter.
        queryBuilder.append(declareLimit)
                .append(Objects.nonNull(request.getRow()) ? request.getRow().intValue() : 5)
                .append("; ")
                .append(isNotDateDetail ? typeFilter ? outerOuterSelectDetailWithoutDateDetailItem : outerOuterSelectDetailWithoutDateDetail : typeFilter ? outerOuterSelectDetailItem : outerOuterSelectDetail)
                .append(customGrandTotalColumnNames)
                .append(billItemTypeFilterGrandTotal)
                .append(fromSelectAll)
                .append(" FROM ( SELECT ").append(openDenseRank);
        // The rank key includes BILLDATE only when dates are shown and the detail is not 'date'.
        sortDenseRank(request, queryBuilder, tempSort, showBillDate && isNotDateDetail, showTariff);
        queryBuilder.append(closeDenseRank);

        // With dates shown, BILLDATE comes first in the ranked layer, and it is NULL on the merged
        // row.
        if (showBillDate){
            queryBuilder.append(selectBillDateLimit);
        }

        // The reordered column list serves details other than 'date' and 'linetype'. Row item
        // costs, TARIFFNAMES, custom DETAIL sums and totals, and the filter columns follow it.
        queryBuilder.append(isNotDateDetail && !isBreakdown ?
                            outerSelectDetailWithoutDate : outerSelectDetail)
                .append(request.getHasTypeFilter() ? outerSelectDetailItem : "")
                .append(showTariff ? ", TARIFFNAMES " : "")
                .append(customDetailColumnNames)
                .append(customColumnNames)
                .append(billItemTypeFilterDetail)
                .append(billItemFilterTotalColumns);

        // First group-total table. Details other than 'date' and 'linetype' get MAX usage totals;
        // the others get summed totals, with item totals under a type filter and BILLDATE
        // partitions when dates are shown.
        queryBuilder.append(isNotDateDetail && !isBreakdown ?
                            showBillDate?selectSumWithoutDateDetailWithBillDate
                                        : selectSumWithoutDateDetail
                           :typeFilter ?
                           showBillDate
                                    ? selectSumItemDate
                                    : selectSumItem
                            : showBillDate?selectSumDate:selectSum);

        // Second total table. With a type filter and no breakdown it is the item form of the inner
        // sums; without a type filter it is the cost sums for details other than 'date' and
        // 'linetype'. Breakdowns need no second table, because selectSum already holds their cost
        // totals.
        if (typeFilter){
            queryBuilder.append( showBillDate ? isBreakdown ? "" : selectInnerSumWithoutDateDetailWithBillDateItem : isBreakdown ? "" : selectInnerSumWithoutDateDetailItem);
        }else{
             queryBuilder.append(showBillDate ? (isNotDateDetail && !isBreakdown ? innerSumWithoutDateDetailWithBillDate : "")
                                           : (isNotDateDetail && !isBreakdown ? innerSumWithoutDateDetail : ""));
        }
        // Custom and filter totals join the last opened total table. The ROW_NUMBER tables follow,
        // and the second of them evaluates the custom DETAIL formulas.
        queryBuilder.append(customTotalColumnNames)
                .append(billItemTypeFilterTotal)
                .append(showBillDate ? selectLimitRowNumberWithBillDate: selectLimitRowNumber)
                .append(customColumnFormulasAndDetailNames);

        // Table over the per-TYPE DISTINCT rows: BILLDATE when shown, then selectAndRowNumber's
        // columns.
        queryBuilder.append(fromSelect);

        if(showBillDate) {
            queryBuilder.append(fullDate);
        }

        // Filter aliases, TARIFFNAMES and the row item costs extend the list, so the layers above
        // can read them.
        queryBuilder.append(selectAndRowNumber)
                .append(billItemTypeFilterColumns)
                .append(showTariff ? " ,TARIFFNAMES " : "")
                .append(typeFilter? selectAndRowNumberItem:"");
        queryBuilder.append(fromSelect)
                .append(distinct);

        // Per-TYPE DISTINCT layer with dates: BILLDATE as the full date or month start,
        // TARIFFNAMES, the filter sums, then the per-TYPE column list, which ends by opening the
        // rank select.
        if (showBillDate){
            if (Objects.nonNull(request.getFullDate()) && request.getFullDate().equals(1)) {
                queryBuilder.append(fullDate);
            }else {
                queryBuilder.append(monthDate);
            }
            queryBuilder.append(showTariff ? "TARIFFNAMES, " : "");
            queryBuilder.append(billItemTypeFilterSumPartition)
                        .append(typeFilter? selectSumDetailsShowDateWithItem: selectSumDetailsShowDate);
        }else {
            // Without dates, selectSumDetailsHideDate carries item columns and is used with a type
            // filter, while selectSumDetailsHideDateWithItem has none and is used without.
            queryBuilder.append(showTariff ? "TARIFFNAMES, " : "");
            queryBuilder.append(billItemTypeFilterSumPartition)
                        .append(typeFilter? selectSumDetailsHideDate:selectSumDetailsHideDateWithItem);
        }

        // Chooses the TYPE expression and the innermost select. request.getDetail() must not be
        // null, because a switch on a null String throws NullPointerException.
        switch (request.getDetail()){
            // Splits each group into rows per first-level item type.
            case "Billitemtype_L1" -> {
                queryBuilder
                    .append(type1RowDetail)
                    .append(asTypeAndInnerSelectStart)
                    .append(innerSelectCommon)
                    .append(request.getHasTypeFilter() && !showBillDate ? itemsValueBillCost:typeFilter?itemsBillCost:itemsBillCostitem)
                    .append(showTariff ? tariffNamesColumn : "")
                    .append(innerSelectLineType1).append(bundle.getString("Voice"))
                    .append(innerSelectLineType2).append(bundle.getString("Data_Line"))
                    .append(innerSelectLineType3).append(bundle.getString("M2M"))
                    .append(innerSelectLineType4).append(bundle.getString("Pos_Line"))
                    .append(innerSelectLineType5).append(bundle.getString("FCT_Line"))
                    .append(closeInnerSelectLineType)
                    .append(billItemTypeFilterInnerColumns)
                    .append(innerSelectType1)
                    .append(remainingInnerSelect)
                    .append(billItemFilterJoinColumns);
                    // With a type filter, hidden dates and no breakdown, the bill costs come from
                    // the per-GSMNO linesValue sums within the request's date range, and the dates
                    // are quoted after escapeLiteral.
                    if ( request.getHasTypeFilter() && !isBreakdown && !showBillDate){
                         queryBuilder
                        .append(remainingInnerSelectLines)
                        .append(" WHERE ( BILLDATE BETWEEN ' ").append(escapeLiteral(request.getDateStart()))
                        .append(" ' AND ' ").append(escapeLiteral(request.getDateEnd())).append(" ') ")
                        .append(remainingInnerSelectGroupBy);
                    }
                    // innerSelectType1 reads BIT columns, so this detail joins bill items even
                    // without a type filter.
                    queryBuilder.append(joinBillItems);
                    // WHERE clause from the request, then grouping by the line columns, the cost
                    // columns chosen above and the TYPE1 code.
                    queryBuilder
                    .append(filter.getWhereClause(request))
                    .append(innerGroupBy)
                    .append(request.getHasTypeFilter() && !isBreakdown && !showBillDate
                            ? innerGroupByLines
                            : innerGroupByLinesDate)
                    .append(showTariff ? tariffNamesColumn : "")
                    .append(innerGroupByType1);
            }
            // Chooses the second-level label. Both type lists set gives the combined label, a
            // single TYPE1 value shows only TYPE2, a single TYPE2 value shows only TYPE1, and
            // anything else gives the combined label.
            case "Billitemtype_L2" -> {
                if (
                        Objects.nonNull(request.getType2())
                                &&
                                Objects.nonNull(request.getType1())
                ) queryBuilder.append(type2RowDetail);
                else if (Objects.nonNull(request.getType1()) && request.getType1().size() == 1)
                    queryBuilder.append(type2RowDetailWithFilter1);
                else if (Objects.nonNull(request.getType2()) && request.getType2().size() == 1)
                    queryBuilder.append(type2RowDetailWithFilter2);
                else queryBuilder.append(type2RowDetail);

                // Same innermost select as 'Billitemtype_L1', with the TYPE2 columns added.
                queryBuilder
                        .append(asTypeAndInnerSelectStart)
                        .append(innerSelectCommon)
                        .append(request.getHasTypeFilter() && !showBillDate ? itemsValueBillCost:typeFilter?itemsBillCost:itemsBillCostitem)
                        .append(showTariff ? tariffNamesColumn : "")
                        .append(innerSelectLineType1).append(bundle.getString("Voice"))
                        .append(innerSelectLineType2).append(bundle.getString("Data_Line"))
                        .append(innerSelectLineType3).append(bundle.getString("M2M"))
                        .append(innerSelectLineType4).append(bundle.getString("Pos_Line"))
                        .append(innerSelectLineType5).append(bundle.getString("FCT_Line"))
                        .append(closeInnerSelectLineType)
                        .append(billItemTypeFilterInnerColumns)
                        .append(innerSelectType1)
                        .append(innerSelectType2)
                        .append(remainingInnerSelect)
                        .append(billItemFilterJoinColumns);

                    if ( request.getHasTypeFilter() && !isBreakdown && !showBillDate){
                        queryBuilder
                            .append(remainingInnerSelectLines)
                            .append(" WHERE ( BILLDATE BETWEEN ' ").append(escapeLiteral(request.getDateStart()))
                            .append(" ' AND ' ").append(escapeLiteral(request.getDateEnd())).append(" ') ")
                            .append(remainingInnerSelectGroupBy);
                    }
                    queryBuilder.append(joinBillItems);
                    // Groups by TYPE2 as well as TYPE1, so each second-level combination forms a
                    // row.
                    queryBuilder
                        .append(filter.getWhereClause(request))
                        .append(innerGroupBy)
                        .append(request.getHasTypeFilter() && !isBreakdown && !showBillDate
                            ? innerGroupByLines
                            : innerGroupByLinesDate)
                        .append(showTariff ? tariffNamesColumn : "")
                        .append(innerGroupByType1)
                        .append(innerGroupByType2);
                }
            // Chooses the third-level label from the filters. All three lists set gives the full
            // label. Otherwise, a single TYPE1 value shows TYPE2 when TYPE3 is also single, TYPE3
            // when TYPE2 is also single, and TYPE2 + TYPE3 in any other case. A single TYPE2 value
            // shows TYPE1 when TYPE3 is also single, and TYPE1 + TYPE3 otherwise. A single TYPE3
            // alone gives TYPE1 + TYPE2. Anything else gives the full label.
            case "Billitemtype_L3" -> {
                if (
                        Objects.nonNull(request.getType2())
                                &&
                                Objects.nonNull(request.getType1())
                                &&
                                Objects.nonNull(request.getType3())
                ) queryBuilder.append(type3RowDetail);
                else if (
                        Objects.nonNull(request.getType1())
                                &&
                                request.getType1().size() == 1
                )
                    if (
                            Objects.nonNull(request.getType3())
                                    &&
                                    request.getType3().size() == 1
                    ) queryBuilder.append(type3RowDetailWithFilter13);

                    else if (
                        Objects.nonNull(request.getType2())
                                &&
                                request.getType2().size() == 1
                   )
                        queryBuilder.append(type3RowDetailWithFilter12);
                    else
                        queryBuilder.append(type3RowDetailWithFilter1);
                else if (
                    Objects.nonNull(request.getType2())
                        &&
                        request.getType2().size() == 1
                ){
                    if (
                            Objects.nonNull(request.getType3())
                                    &&
                                    request.getType3().size() == 1
                    ) queryBuilder.append(type3RowDetailWithFilter23);

                    else queryBuilder.append(type3RowDetailWithFilter2);
                }
                else if (
                        Objects.nonNull(request.getType3())
                                &&
                                request.getType3().size() == 1
                )
                    queryBuilder.append(type3RowDetailWithFilter3);

                else queryBuilder.append(type3RowDetail);
                // Same innermost select as the L2 detail, with TYPE3 added; TYPE3 codes 7 and 8
                // use the bound parameters.
                queryBuilder
                        .append(asTypeAndInnerSelectStart)
                        .append(innerSelectCommon)
                        .append(request.getHasTypeFilter() && !showBillDate ? itemsValueBillCost:typeFilter?itemsBillCost:itemsBillCostitem)
                        .append(showTariff ? tariffNamesColumn : "")
                        .append(innerSelectLineType1).append(bundle.getString("Voice"))
                        .append(innerSelectLineType2).append(bundle.getString("Data_Line"))
                        .append(innerSelectLineType3).append(bundle.getString("M2M"))
                        .append(innerSelectLineType4).append(bundle.getString("Pos_Line"))
                        .append(innerSelectLineType5).append(bundle.getString("FCT_Line"))
                        .append(closeInnerSelectLineType)
                        .append(billItemTypeFilterInnerColumns)
                        .append(innerSelectType1)
                        .append(innerSelectType2)
                        .append(innerSelectType3)
                        .append(remainingInnerSelect)
                        .append(billItemFilterJoinColumns);

                if ( request.getHasTypeFilter() && !isBreakdown && !showBillDate){
                    queryBuilder
                        .append(remainingInnerSelectLines)
                        .append(" WHERE ( BILLDATE BETWEEN ' ").append(escapeLiteral(request.getDateStart()))
                        .append(" ' AND ' ").append(escapeLiteral(request.getDateEnd())).append(" ') ")
                        .append(remainingInnerSelectGroupBy);
                }
                queryBuilder.append(joinBillItems);
                // Groups by all three type codes, so each combination forms a row.
                queryBuilder
                    .append(filter.getWhereClause(request))
                    .append(innerGroupBy)
                    .append(request.getHasTypeFilter() && !isBreakdown && !showBillDate
                            ? innerGroupByLines
                            : innerGroupByLinesDate)
                    .append(showTariff ? tariffNamesColumn : "")
                    .append(innerGroupByType1)
                    .append(innerGroupByType2)
                    .append(innerGroupByType3);
           }
           // Splits each group into rows per bill item LEVEL3 value within its first-level type.
           case "Billitem" -> {
               queryBuilder
                    .append(level3RowDetail)
                    .append(asTypeAndInnerSelectStart)
                    .append(innerSelectCommon)
                    .append(request.getHasTypeFilter() && !showBillDate ? itemsValueBillCost:typeFilter ? itemsBillCost : itemsBillCostitem)
                    .append(showTariff ? tariffNamesColumn : "")
                    .append(innerSelectLineType1).append(bundle.getString("Voice"))
                    .append(innerSelectLineType2).append(bundle.getString("Data_Line"))
                    .append(innerSelectLineType3).append(bundle.getString("M2M"))
                    .append(innerSelectLineType4).append(bundle.getString("Pos_Line"))
                    .append(innerSelectLineType5).append(bundle.getString("FCT_Line"))
                    .append(closeInnerSelectLineType)
                    .append(billItemTypeFilterInnerColumns)
                    .append(innerSelectType1)
                    .append(innerSelectLevel3)
                    .append(remainingInnerSelect)
                    .append(billItemFilterJoinColumns);

               if ( request.getHasTypeFilter() && !isBreakdown && !showBillDate){
                    queryBuilder
                        .append(remainingInnerSelectLines)
                        .append(" WHERE ( BILLDATE BETWEEN ' ").append(escapeLiteral(request.getDateStart()))
                        .append(" ' AND ' ").append(escapeLiteral(request.getDateEnd())).append(" ') ")
                        .append(remainingInnerSelectGroupBy);
                }

               queryBuilder.append(joinBillItems);

                // Groups by TYPE1 and LEVEL3, which matches the columns the select added.
                queryBuilder
                    .append(filter.getWhereClause(request))
                    .append(innerGroupBy)
                    .append(request.getHasTypeFilter() && !isBreakdown && !showBillDate
                            ? innerGroupByLines
                            : innerGroupByLinesDate)
                    .append(showTariff ? tariffNamesColumn : "")
                    .append(innerGroupByType1)
                    .append(innerGroupByLevel3);
           }
            // Splits each group into rows per line type label. No item type columns are read, so
            // TYPE1NULLCHECK is NULL, and BillItems is joined only with a type filter.
            case "linetype" ->{
                queryBuilder
                        .append(lineTypeRowDetail)
                        .append(asTypeAndInnerSelectStart)
                        .append(innerSelectCommon)
                        .append(request.getHasTypeFilter() && !isBreakdown && !showBillDate? itemsValueBillCost:typeFilter?itemsBillCost:itemsBillCostLines)
                        .append(showTariff ? tariffNamesColumn : "")
                        .append(billItemTypeFilterInnerColumns)
                        .append(", NULL AS TYPE1NULLCHECK ")
                        .append(innerSelectLineType1).append(bundle.getString("Voice"))
                        .append(innerSelectLineType2).append(bundle.getString("Data_Line"))
                        .append(innerSelectLineType3).append(bundle.getString("M2M"))
                        .append(innerSelectLineType4).append(bundle.getString("Pos_Line"))
                        .append(innerSelectLineType5).append(bundle.getString("FCT_Line"))
                        .append(closeInnerSelectLineType)
                        .append(remainingInnerSelect)
                        .append(billItemFilterJoinColumns);

                if ( request.getHasTypeFilter() && !isBreakdown && !showBillDate){
                    queryBuilder
                        .append(remainingInnerSelectLines)
                        .append(" WHERE ( BILLDATE BETWEEN ' ").append(escapeLiteral(request.getDateStart()))
                        .append(" ' AND ' ").append(escapeLiteral(request.getDateEnd())).append(" ') ")
                        .append(remainingInnerSelectGroupBy);
                }
                    if(request.getHasTypeFilter()){
                        queryBuilder.append(joinBillItems);
                    }

               // Grouping adds LINETYPE, so the TYPE rows split by line type.
               queryBuilder.append(filter.getWhereClause(request))
                        .append(innerGroupBy)
                        .append(request.getHasTypeFilter() && !isBreakdown && !showBillDate
                            ? innerGroupByLines
                            : innerGroupByLinesDate)
                        .append(showTariff ? tariffNamesColumn : "")
                        .append(innerGroupByLineType);

            }
            // Every other detail, 'date' included: TYPE is the bill date as text, either the full
            // date or the month start, and the select otherwise matches the linetype one.
            default -> {
                if (Objects.nonNull(request.getFullDate()) && request.getFullDate().equals(1)) {
                    queryBuilder.append(fullBillDate);
                }else {
                    queryBuilder.append(monthBillDate);
                }
                queryBuilder
                        .append(asTypeAndInnerSelectStart)
                        .append(innerSelectCommon)
                        .append(request.getHasTypeFilter() && !isBreakdown && !showBillDate? itemsValueBillCost:typeFilter ? itemsBillCost : itemsBillCostLines)
                        .append(showTariff ? tariffNamesColumn : "")
                        .append(billItemTypeFilterInnerColumns)
                        .append(", NULL AS TYPE1NULLCHECK ")
                        .append(innerSelectLineType1).append(bundle.getString("Voice"))
                        .append(innerSelectLineType2).append(bundle.getString("Data_Line"))
                        .append(innerSelectLineType3).append(bundle.getString("M2M"))
                        .append(innerSelectLineType4).append(bundle.getString("Pos_Line"))
                        .append(innerSelectLineType5).append(bundle.getString("FCT_Line"))
                        .append(closeInnerSelectLineType)
                        .append(remainingInnerSelect)
                        .append(billItemFilterJoinColumns);
                       // Uses the per-GSMNO cost sums only with a type filter, hidden dates and a
                       // detail that is not a breakdown.
                       if ( request.getHasTypeFilter() && !isBreakdown && !showBillDate){
                           queryBuilder
                            .append(remainingInnerSelectLines)
                            .append(" WHERE ( BILLDATE BETWEEN ' ").append(escapeLiteral(request.getDateStart()))
                            .append(" ' AND ' ").append(escapeLiteral(request.getDateEnd())).append(" ') ")
                            .append(remainingInnerSelectGroupBy);
                        }
                        if(request.getHasTypeFilter()){
                            queryBuilder.append(joinBillItems);
                        }
                   queryBuilder
                        .append(filter.getWhereClause(request))
                        .append(innerGroupBy)
                        .append(request.getHasTypeFilter() && !isBreakdown && !showBillDate
                            ? innerGroupByLines
                            : innerGroupByLinesDate)
                        .append(showTariff ? tariffNamesColumn : "");
            }

        }
        // Item bill count totals are appended as grouping columns of the innermost select, and
        // then the five innermost tables close.
        queryBuilder
                .append(billItemFilterBillItemCountTotalColumns)
                .append(closeSelects);
        // ' ) K ' closes the second total table, which exists only for details other than 'date'
        // and 'linetype'.
        queryBuilder
                .append(closeAllDetailFilters)
                .append(isNotDateDetail && !isBreakdown ? " ) K " : "");

        // Grouping of the ranked layer, with or without dates. Item totals, TARIFFNAMES, custom
        // totals and filter totals follow, because the select passes all of them through
        // unaggregated.
        if (showBillDate){
            queryBuilder.append(outerGroupByShowDate);
        }else {
            queryBuilder.append(outerGroupByHideDate);
        }
        queryBuilder.append(typeFilter?outerGroupByItem:"");

        queryBuilder
                .append(showTariff?tariffNamesColumn :"");

        // Closes the ranked layer. The min/max filter then applies to its rows below the grand
        // total layer, so the grand totals cover only the rows that pass it.
        queryBuilder
                .append(customColumnNames)
                .append(billItemFilterTotalColumns)
                .append(closeGroupBy)
                .append(BillReportsUtility.unitMinMaxValueFilterWhereClause(request, false, true))
                .append(closeAll);

        // Number of groups per page, derived by ReportHelper from the page size and top.
        long count = ReportHelper.delegateSizeOfReports(
                Long.valueOf(request.getPerPage()),
                request.getTop());

        // True when this page would reach past the top limit; the top value then caps the last
        // rank.
        final boolean existTop = (Objects.nonNull(request.getTop()) &&
                request.getPerPage() * request.getPage() > request.getTop());

        // paging is done on the dense rank of the grouped rows
        queryBuilder
                .append(" WHERE DENSERANK BETWEEN ")
                .append((request.getPage()-1) * count + 1)
                .append(" AND ")
                .append(existTop ? request.getTop() : (count * request.getPage()));

        // Orders the page by DENSERANK first, so groups stay together, and then by row keys within
        // each group.
        sortDetails(request, queryBuilder,tempSort, showBillDate , showTariff);
        getLogger().debug("QUERY:: " + queryBuilder);

        // The caller turns the builder into the SQL string for the template.
        return queryBuilder;
    }


    /**
     * Appends the list query's ORDER BY for tempSort, descending when request.getSort() starts
     * with '-'; with dates, BILLDATE breaks ties. Unknown keys fall to custom placeholders, then
     * filter aliases, then FIRSTNAME ascending.
     */
    private void sort(BillListReportRequest request, StringBuilder result, String tempSort,
                      boolean showDate, boolean showTariff){
        switch (tempSort) {
            case "gsmNo":
                result.append(" ORDER BY GSMNO ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
                break;
            case "firstName":
                result.append(" ORDER BY FIRSTNAME ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
                break;
            case "title":
                result.append(" ORDER BY TITLE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
                break;
            case "organization":
                result.append(" ORDER BY ORGANIZATION ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
                break;
            // Without dates the list has no BILLDATE column, so a billDate sort orders by GSMNO
            // instead.
            case "billDate":
                if (showDate) {
                    result.append(" ORDER BY BILLDATE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                } else {
                    result.append(" ORDER BY GSMNO ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                }
                break;
            case "domesticCall":
                result.append(" ORDER BY DOMESTICCALL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
                break;
            case "domesticSms":
                result.append(" ORDER BY DOMESTICSMS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
                break;
            case "domesticInternet":
                result.append(" ORDER BY DOMESTICINTERNET ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
                break;
            // 'cost' sorts by BILLCOST, 'calculatedCost' by DISCOUNTEDCOST and 'domesticCostLimit'
            // by CALCULATEDDIFF, the aliases the query gives those values.
            case "cost":
                result.append(" ORDER BY BILLCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
                break;
            case "interCompany":
                result.append(" ORDER BY INTERCOMPANY ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
                break;
            case "roamingCall":
                result.append(" ORDER BY ROAMINGCALL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
                break;
            case "roamingSms":
                result.append(" ORDER BY ROAMINGSMS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
                break;
            case "lineType":
                result.append(" ORDER BY LINETYPE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
                break;
            case "roamingInternet":
                result.append(" ORDER BY ROAMINGINTERNET ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
                break;
            case "daysAbroad":
                result.append(" ORDER BY DAYSABROAD ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
                break;
            case "abroadCall":
                result.append(" ORDER BY ABROADCALL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
                break;
            case "abroadSms":
                result.append(" ORDER BY ABROADSMS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
                break;
            case "calculatedCost":
                result.append(" ORDER BY DISCOUNTEDCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
                break;
            case "domesticCostLimit":
                result.append(" ORDER BY CALCULATEDDIFF ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
                break;
            case "dataLimit":
                result.append(" ORDER BY DATALIMIT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
                break;
            case "voiceLimit":
                result.append(" ORDER BY VOICELIMIT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
                break;
            // TARIFFNAMES is selected only with showTariff; otherwise the sort uses GSMNO.
            case "tariffNames":
                if (showTariff) {
                    result.append(" ORDER BY TARIFFNAMES ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
                } else {
                    result.append(" ORDER BY GSMNO ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
                }
                break;
            // Reached only with a type filter, because queryBuilder replaces an item sort without
            // one by organization.
            case "itemCost":
                result.append(" ORDER BY ITEMBILLCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
                break;
            case "itemDiscountedCost":
                result.append(" ORDER BY ITEMDISCOUNTEDCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
                break;
            default:
                if (request.isHasCustomColumnDefinitions()) {
                    // A placeholder sort applies only when some custom definition uses that
                    // placeholder, which guarantees the column exists in C.
                    if ("optional1".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional1"))) {
                        result.append(" ORDER BY ").append("optional1").append(request.getSort().startsWith("-") ? " DESC" : " ASC").append(showDate ? ",BILLDATE " : "");
                    } else if ("optional2".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional2"))) {
                        result.append(" ORDER BY ").append("optional2").append(request.getSort().startsWith("-") ? " DESC" : " ASC").append(showDate ? ",BILLDATE " : "");
                    } else if ("optional3".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional3"))) {
                        result.append(" ORDER BY ").append("optional3").append(request.getSort().startsWith("-") ? " DESC" : " ASC").append(showDate ? ",BILLDATE " : "");
                    } else if ("optional4".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional4"))) {
                        result.append(" ORDER BY ").append("optional4").append(request.getSort().startsWith("-") ? " DESC" : " ASC").append(showDate ? ",BILLDATE " : "");
                    } else if ("optional5".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional5"))) {
                        result.append(" ORDER BY ").append("optional5").append(request.getSort().startsWith("-") ? " DESC" : " ASC").append(showDate ? ",BILLDATE " : "");
                    } else {
                        // A filter alias sorts by its column and then FIRSTNAME. The fallback adds
                        // ORDER BY FIRSTNAME only when the query text contains no 'ORDER BY' yet.
                        if (request.getBillItemTypeFilter() != null) {
                            BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
                            for (String alias : billItemTypeFilter.getAliases()) {
                                if (alias.equals(tempSort)) {
                                    result.append(" ORDER BY ").append(alias).append(request.getSort().startsWith("-") ? " DESC" : " ASC").append(",FIRSTNAME ").append(showDate ? ",BILLDATE " : "");
                                    break;
                                }
                            }
                            result.append(result.indexOf("ORDER BY") < 0 ? " ORDER BY FIRSTNAME ASC".concat(showDate ? ",BILLDATE " : "") : "");
                        } else {
                            result.append(" ORDER BY FIRSTNAME ASC").append(showDate ? ",BILLDATE " : "");
                        }
                    }
                } else {
                    // Without custom columns, the same alias-then-FIRSTNAME fallback applies.
                    if (request.getBillItemTypeFilter() != null) {
                        BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
                        for (String alias : billItemTypeFilter.getAliases()) {
                            if (alias.equals(tempSort)) {
                                result.append(" ORDER BY ").append(alias).append(request.getSort().startsWith("-") ? " DESC" : " ASC").append(",FIRSTNAME ").append(showDate ? ",BILLDATE " : "");
                                break;
                            }
                        }
                        result.append(result.indexOf("ORDER BY") < 0 ? " ORDER BY FIRSTNAME ASC".concat(showDate ? ",BILLDATE " : "") : "");
                    } else {
                        result.append(" ORDER BY FIRSTNAME ASC").append(showDate ? ",BILLDATE " : "");
                    }
                }
        }
    }




    /**
     * Appends the ORDER BY inside DENSE_RANK's OVER clause. The keys are group totals (TOTAL
     * columns) or group fields, each followed by GSMNO and ORGANIZATION, so the rows of a group
     * share a rank and the ranks follow the requested order of groups.
     */
    private void sortDenseRank(BillListReportRequest request, StringBuilder result, String tempSort,
                               boolean showDate, boolean showTariff){
        switch (tempSort) {
            case "gsmNo":
                result.append(" ORDER BY GSMNO,ORGANIZATION ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
                break;
            // With dates the rank orders by BILLDATE and then by line; without dates, by
            // ORGANIZATION and then GSMNO.
            case "billDate":
                if (showDate) {
                    result.append(" ORDER BY BILLDATE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION  ");
                } else {
                    result.append(" ORDER BY ORGANIZATION ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO ");
                }
                break;
            case "firstName":
                result.append(" ORDER BY FIRSTNAME ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION ").append(showDate ? ",BILLDATE " : "");
                break;
            case "title":
                result.append(" ORDER BY TITLE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION ").append(showDate ? ",BILLDATE " : "");
                break;
            case "organization":
                result.append(" ORDER BY ORGANIZATION ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO ").append(showDate ? ",BILLDATE " : "");
                break;
            // Sorts groups by their totals (TOTALBILLCOST for 'cost'), so the rank order matches
            // the group total shown in the grid.
            case "cost":
                result.append(" ORDER BY TOTALBILLCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION ").append(showDate ? ",BILLDATE " : "");
                break;
            case "calculatedCost":
                result.append(" ORDER BY TOTALDISCOUNTEDCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION ").append(showDate ? ",BILLDATE " : "");
                break;
            case "calculatedDiff":
                result.append(" ORDER BY TOTALCALCULATEDDIFF ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION ").append(showDate ? ",BILLDATE " : "");
                break;
            case "dataLimit":
                result.append(" ORDER BY TOTALDATALIMIT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION ").append(showDate ? ",BILLDATE " : "");
                break;
            case "voiceLimit":
                result.append(" ORDER BY TOTALVOICELIMIT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION ").append(showDate ? ",BILLDATE " : "");
                break;
            case "interCompany":
                result.append(" ORDER BY TOTALINTERCOMPANY ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION ").append(showDate ? ",BILLDATE " : "");
                break;
            case "domesticCall":
                result.append(" ORDER BY TOTALDOMESTICCALL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION ").append(showDate ? ",BILLDATE " : "");
                break;
            case "domesticSms":
                result.append(" ORDER BY TOTALDOMESTICSMS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION ").append(showDate ? ",BILLDATE " : "");
                break;
            case "domesticInternet":
                result.append(" ORDER BY TOTALDOMESTICINTERNET ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION ").append(showDate ? ",BILLDATE " : "");
                break;
            case "roamingCall":
                result.append(" ORDER BY TOTALROAMINGCALL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION ").append(showDate ? ",BILLDATE " : "");
                break;
            case "roamingSms":
                result.append(" ORDER BY TOTALROAMINGSMS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION ").append(showDate ? ",BILLDATE " : "");
                break;
            case "roamingInternet":
                result.append(" ORDER BY TOTALROAMINGINTERNET ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION ").append(showDate ? ",BILLDATE " : "");
                break;
            case "daysAbroad":
                result.append(" ORDER BY TOTALDAYSABROAD ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION ").append(showDate ? ",BILLDATE " : "");
                break;
            case "abroadCall":
                result.append(" ORDER BY TOTALABROADCALL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION ").append(showDate ? ",BILLDATE " : "");
                break;
            case "abroadSms":
                result.append(" ORDER BY TOTALABROADSMS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION ").append(showDate ? ",BILLDATE " : "");
                break;
            case "tariffNames":
                if (showTariff) {
                    result.append(" ORDER BY TARIFFNAMES ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION ").append(showDate ? ",BILLDATE " : "");
                } else {
                    result.append(" ORDER BY GSMNO,ORGANIZATION ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
                }
                break;
            // TOTALITEMBILLCOST exists only with a type filter; detailQueryBuilder swaps an item
            // sort without one for organization.
            case "itemCost":
                result.append(" ORDER BY TOTALITEMBILLCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION  ").append(showDate ? ",BILLDATE " : "");
                break;
            case "itemDiscountedCost":
                result.append(" ORDER BY TOTALITEMDISCOUNTEDCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION ").append(showDate ? ",BILLDATE " : "");
                break;
            // Unknown keys go first to a used custom placeholder, then to a filter alias by its
            // total_ column, then to ORGANIZATION and GSMNO.
            default:
                if (request.isHasCustomColumnDefinitions()) {
                    if ("optional1".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional1"))) {
                        result.append(" ORDER BY ").append("optional1").append(request.getSort().startsWith("-") ? " DESC " : " ASC ").append(", GSMNO,ORGANIZATION ").append(showDate ? ",BILLDATE " : "");
                    } else if ("optional2".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional2"))) {
                        result.append(" ORDER BY ").append("optional2").append(request.getSort().startsWith("-") ? " DESC " : " ASC ").append(", GSMNO,ORGANIZATION ").append(showDate ? ",BILLDATE " : "");
                    } else if ("optional3".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional3"))) {
                        result.append(" ORDER BY ").append("optional3").append(request.getSort().startsWith("-") ? " DESC " : " ASC ").append(", GSMNO,ORGANIZATION ").append(showDate ? ",BILLDATE " : "");
                    } else if ("optional4".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional4"))) {
                        result.append(" ORDER BY ").append("optional4").append(request.getSort().startsWith("-") ? " DESC " : " ASC ").append(", GSMNO,ORGANIZATION ").append(showDate ? ",BILLDATE " : "");
                    } else if ("optional5".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional5"))) {
                        result.append(" ORDER BY ").append("optional5").append(request.getSort().startsWith("-") ? " DESC " : " ASC ").append(", GSMNO,ORGANIZATION ").append(showDate ? ",BILLDATE " : "");
                    } else {
                        if (request.getBillItemTypeFilter() != null) {
                            BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
                            for (String alias : billItemTypeFilter.getAliases()) {
                                if (alias.equals(tempSort)) {
                                    // Filter aliases rank by their group total, named total_ plus
                                    // alias.
                                    result.append(" ORDER BY ").append("total_").append(alias).append(request.getSort().startsWith("-") ? " DESC " : " ASC ").append(", GSMNO,ORGANIZATION ").append(showDate ? ",BILLDATE " : "");
                                    break;
                                }
                            }
                            result.append(result.indexOf("ORDER BY") < 0 ? " ORDER BY ORGANIZATION, GSMNO".concat(showDate ? ",BILLDATE " : "") : "");
                        } else {
                            result.append(" ORDER BY ORGANIZATION ASC").append(", GSMNO ").append(showDate ? ",BILLDATE " : "");
                        }
                    }
                } else {
                    if (request.getBillItemTypeFilter() != null) {
                        BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
                        for (String alias : billItemTypeFilter.getAliases()) {
                            if (alias.equals(tempSort)) {
                                result.append(" ORDER BY ").append("total_").append(alias).append(request.getSort().startsWith("-") ? " DESC " : " ASC ").append(", GSMNO,ORGANIZATION ").append(showDate ? ",BILLDATE " : "");
                                break;
                            }
                        }
                        result.append(result.indexOf("ORDER BY") < 0 ? " ORDER BY ORGANIZATION, GSMNO".concat(showDate ? ",BILLDATE " : "") : "");
                    } else {
                        result.append(" ORDER BY ORGANIZATION ASC").append(", GSMNO ").append(showDate ? ",BILLDATE " : "");
                    }
                }
        }
    }

    // Appends the ORDER BY clause for the requested sort column; a leading "-" in the sort means descending.
    private void sortDetails(BillListReportRequest request, StringBuilder result, String tempSort, boolean showDate, boolean showTariff) {
        // Orders the paged rows of the detail query. DENSERANK comes first and keeps each group's
        // rows together in rank order; the keys after it order the rows inside a group.
        switch (tempSort) {
            case "gsmNo":
                result.append(" ORDER BY DENSERANK, GSMNO,ORGANIZATION ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", TYPE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                if (showDate)
                    result.append(", BILLDATE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "firstName":
                result.append(" ORDER BY DENSERANK,FIRSTNAME ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION ").append(", TYPE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                if (showDate)
                    result.append(", BILLDATE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "title":
                result.append(" ORDER BY DENSERANK,TITLE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION ").append(", TYPE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                if (showDate)
                    result.append(", BILLDATE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            // 'billDate' and 'organization' share this order, with the bill date last when shown.
            case "organization":
            case "billDate":
                result.append(" ORDER BY DENSERANK,ORGANIZATION ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO ").append(", TYPE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                if (showDate)
                    result.append(", BILLDATE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "lineType":
                result.append(" ORDER BY DENSERANK,LINETYPE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION ").append(", TYPE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                if (showDate)
                    result.append(", BILLDATE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            // Value sorts repeat the group total after DENSERANK and then order the group's own
            // rows by the row value, here BILLCOST.
            case "cost":
                result.append(" ORDER BY DENSERANK,TOTALBILLCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION ").append(", BILLCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "calculatedCost":
                result.append(" ORDER BY DENSERANK,TOTALDISCOUNTEDCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION ").append(", DISCOUNTEDCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "calculatedDiff":
                result.append(" ORDER BY DENSERANK,TOTALCALCULATEDDIFF ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION ").append(", CALCULATEDDIFF ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "dataLimit":
                result.append(" ORDER BY DENSERANK,TOTALDATALIMIT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION ").append(", DATALIMIT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "voiceLimit":
                result.append(" ORDER BY DENSERANK,TOTALVOICELIMIT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION ").append(", VOICELIMIT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "interCompany":
                result.append(" ORDER BY DENSERANK,TOTALINTERCOMPANY ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION ").append(", INTERCOMPANY ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "domesticCall":
                result.append(" ORDER BY DENSERANK,TOTALDOMESTICCALL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION ").append(", DOMESTICCALL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "domesticSms":
                result.append(" ORDER BY DENSERANK,TOTALDOMESTICSMS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION ").append(", DOMESTICSMS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "domesticInternet":
                result.append(" ORDER BY DENSERANK,TOTALDOMESTICINTERNET ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION ").append(", DOMESTICINTERNET ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "roamingCall":
                result.append(" ORDER BY DENSERANK,TOTALROAMINGCALL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION ").append(", ROAMINGCALL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "roamingSms":
                result.append(" ORDER BY DENSERANK,TOTALROAMINGSMS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION ").append(", ROAMINGSMS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "roamingInternet":
                result.append(" ORDER BY DENSERANK,TOTALROAMINGINTERNET ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION ").append(", ROAMINGINTERNET ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "daysAbroad":
                result.append(" ORDER BY DENSERANK,TOTALDAYSABROAD ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION ").append(", DAYSABROAD ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "abroadCall":
                result.append(" ORDER BY DENSERANK,TOTALABROADCALL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION ").append(", ABROADCALL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "abroadSms":
                result.append(" ORDER BY DENSERANK,TOTALABROADSMS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION ").append(", ABROADSMS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "tariffNames":
                // With tariffs hidden there is no TARIFFNAMES column, so the rows follow GSMNO and
                // ORGANIZATION.
                if (showTariff)
                    result.append(" ORDER BY DENSERANK,TARIFFNAMES ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION ");
                else
                    result.append(" ORDER BY DENSERANK, GSMNO,ORGANIZATION ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                result.append(", TYPE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                if (showDate)
                    result.append(", BILLDATE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            // Item sorts order by the row item cost before GSMNO and ORGANIZATION.
            case "itemCost":
                result.append(" ORDER BY DENSERANK,TOTALITEMBILLCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", ITEMBILLCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION  ");
                break;
            case "itemDiscountedCost":
                result.append(" ORDER BY DENSERANK,TOTALITEMDISCOUNTEDCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", ITEMDISCOUNTEDCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION  ");
                break;
            // Unknown keys: a used custom placeholder sorts by its group value and then its DETAIL
            // value; a filter alias sorts by total_ alias and then the alias; anything else sorts
            // by DENSERANK, GSMNO, ORGANIZATION and TYPE.
            default:
                if (request.isHasCustomColumnDefinitions()) {
                    if ("optional1".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional1"))) {
                        result.append(" ORDER BY DENSERANK, ").append("optional1").append(request.getSort().startsWith("-") ? " DESC " : " ASC ").append(", ").append("optional1").append("DETAIL").append(request.getSort().startsWith("-") ? " DESC " : " ASC ").append(", GSMNO,ORGANIZATION ");
                    } else if ("optional2".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional2"))) {
                        result.append(" ORDER BY DENSERANK, ").append("optional2").append(request.getSort().startsWith("-") ? " DESC " : " ASC ").append(", ").append("optional2").append("DETAIL").append(request.getSort().startsWith("-") ? " DESC " : " ASC ").append(", GSMNO,ORGANIZATION ");
                    } else if ("optional3".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional3"))) {
                        result.append(" ORDER BY DENSERANK, ").append("optional3").append(request.getSort().startsWith("-") ? " DESC " : " ASC ").append(", ").append("optional3").append("DETAIL").append(request.getSort().startsWith("-") ? " DESC " : " ASC ").append(", GSMNO,ORGANIZATION ");
                    } else if ("optional4".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional4"))) {
                        result.append(" ORDER BY DENSERANK, ").append("optional4").append(request.getSort().startsWith("-") ? " DESC " : " ASC ").append(", ").append("optional4").append("DETAIL").append(request.getSort().startsWith("-") ? " DESC " : " ASC ").append(", GSMNO,ORGANIZATION ");
                    } else if ("optional5".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional5"))) {
                        result.append(" ORDER BY DENSERANK, ").append("optional5").append(request.getSort().startsWith("-") ? " DESC " : " ASC ").append(", ").append("optional5").append("DETAIL").append(request.getSort().startsWith("-") ? " DESC " : " ASC ").append(", GSMNO,ORGANIZATION ");
                    } else if (request.getBillItemTypeFilter() != null) {
                        BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
                        int sortStart = result.length();
                        for (String alias: billItemTypeFilter.getAliases()) {
                            if (alias.equals(tempSort)) {
                                result.append(" ORDER BY DENSERANK, ").append("total_").append(alias).append(request.getSort().startsWith("-") ? " DESC": " ASC").append(", ").append(alias).append(request.getSort().startsWith("-") ? " DESC": " ASC").append(", GSMNO,ORGANIZATION ");
                                break;
                            }
                        }
                        // The `indexOf` check scans only what this call wrote, so an "ORDER BY"
                        // from an alias suppresses the fallback. When
                        // nothing matched, rows get the fixed default order with no direction.
                        result.append(result.indexOf("ORDER BY", sortStart) < 0 ? " ORDER BY DENSERANK, GSMNO, ORGANIZATION, TYPE".concat(showDate ? ",BILLDATE " : "") : "");
                    }
                    else
                        result.append(" ORDER BY DENSERANK, GSMNO ASC, ORGANIZATION ASC, TYPE ASC ").append(showDate ? ", BILLDATE " : "");
                }
                else {
                    if (request.getBillItemTypeFilter() != null) {
                        BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
                        int sortStart = result.length();
                        for (String alias: billItemTypeFilter.getAliases()) {
                            if (alias.equals(tempSort)) {
                                result.append(" ORDER BY DENSERANK, ").append("total_").append(alias).append(request.getSort().startsWith("-") ? " DESC": " ASC").append(", ").append(alias).append(request.getSort().startsWith("-") ? " DESC": " ASC").append(", GSMNO,ORGANIZATION ");
                                break;
                            }
                        }
                        result.append(result.indexOf("ORDER BY", sortStart) < 0 ? " ORDER BY DENSERANK, GSMNO, ORGANIZATION, TYPE".concat(showDate ? ",BILLDATE " : "") : "");
                    }
                    else
                        result.append(" ORDER BY DENSERANK,GSMNO ASC, ORGANIZATION ASC, TYPE ASC ").append(showDate ? ", BILLDATE " : "");
                }
                break;
        }
    }

    /**
     * Reads a filter column formatted for the grid. Type 'd' gives a decimal rounded to
     * currencyValuePrecision, with NULL shown as 0.0. Any other type gives an int, with NULL shown
     * as '0', or as '' on the merged row whose TYPE is 'DIGER'.
     */
    private Object getFormattedValue(ResultSet rs, String column, String type, Integer currencyValuePrecision) throws SQLException{
        Object obj = rs.getObject(column);
        if (obj == null)
            if (type.equals("d"))
                return Formatter.formatFloatingPoint("0.0",currencyValuePrecision);
            else
            {
                // The list query has no TYPE column, so getObject throws there; the exception is
                // ignored and typeString stays null, which makes NULL counts show '0'.
                Object typeString = null;
                try {
                    typeString = rs.getObject("TYPE");
                }catch (Exception ex){
                    // Ignore
                }
                // The merged @limit row shows an empty cell instead of a zero count.
                if (Objects.nonNull(typeString) && typeString.toString().equals("DIGER"))
                    return "";
                return "0";
            }
        else if (type.equals("d"))
            return Formatter.formatFloatingPoint(String.valueOf(rs.getDouble(column)),currencyValuePrecision);
        else
            return rs.getInt(column);
    }

    // ===========================================   QUERY END  ===========================================
    /*
     1:YURTICI
     2:TR -> YD
     3:Roaming
     11:Maktu Vergiler
     12:Özel
     4:Diğer
     */

}
