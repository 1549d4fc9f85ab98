package com.evberex.communicationsuite.repositories.reports.grid.bill.detail.person;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.detail.person.IBillPersonReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Builds the per-person bill report from the SQL query fragments below.
 */
@Repository
public class BillPersonReportRepository implements IBillPersonReportRepository, LoggerSupport {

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
     * Same as queryUpToLineType1 but also sums ITEMBILLCOST and ITEMDISCOUNTEDCOST per line and
     * bill date. It ends inside an open string literal. The caller must append the label for line
     * type 1 and then lineType2 through closeLineTypes.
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
     * Sums are partitioned by GSMNO and ORGANIZATION, so every bill date of a number in one
     * organization adds into one total. The inner SELECT starts directly with the line type CASE
     * and has no BILLDATE column.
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
     * Date-independent variant of queryUpToLineType1Item, partitioned by GSMNO and ORGANIZATION.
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
     * DISTINCT collapses identical rows, including rows made equal by the monthDate truncation.
     */
    private final StringBuilder selectDistinct = new StringBuilder(" FROM ( SELECT DISTINCT ");
    /**
     * Shifts BILLDATE back to day 1 of its month. A date on day 17 moves back 16 days, so all
     * bills of one month share a single value and merge under DISTINCT and the LINEID, BILLDATE
     * partitions.
     */
    private final StringBuilder monthDate = new StringBuilder(" DATEADD(DAY, 1-DAY(BILLDATE), BILLDATE) AS BILLDATE, ");
    /**
     * Keeps the exact bill date, so each bill stays a separate partition.
     */
    private final StringBuilder fullDate = new StringBuilder(" BILLDATE, ");

    /**
     * COUNT(*) OVER () and the SUM OVER () totals are repeated on every row and cover the whole
     * result. They are computed before any row limiting done by an enclosing query.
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
     * Starts with a comma, so it must follow outerSelect directly, which ends without one.
     */
    private final StringBuilder outerSelectItem = new StringBuilder(",SUM(ITEMBILLCOST) OVER ()          GRANDTOTALITEMBILLCOST," +
            "SUM(ITEMDISCOUNTEDCOST) OVER ()    GRANDTOTALITEMDISCOUNTEDCOST ");

    private final StringBuilder fromSelectList = new StringBuilder(" FROM (SELECT BILLDATE, GSMNO, LINETYPE, FIRSTNAME, " +
            "TITLE, EMPLOYEERECORDNUMBER, USERID, INTERCOMPANY, DOMESTICCALL, DOMESTICSMS, DOMESTICINTERNET, " +
            "ABROADCALL, ABROADSMS, ROAMINGCALL, ROAMINGSMS, ROAMINGINTERNET, DAYSABROAD, TYPE1NULLCHECK, ORGANIZATION, " +
            "BILLCOST, BILLCOUNT, DISCOUNTEDCOST AS DISCOUNTEDCOST, CALCULATEDDIFF,DATALIMIT,VOICELIMIT ");
    /**
     * Leading comma; it extends the column list of fromSelectList and must come after it.
     */
    private final StringBuilder itemsColumn = new StringBuilder(" ,ITEMBILLCOST,ITEMDISCOUNTEDCOST ");
    /**
     * Leading comma; appended after fromSelectList like itemsColumn.
     */
    private final StringBuilder tariffNamesColumn = new StringBuilder(" ,TARIFFNAMES ");
    /**
     * Leading comma; it must follow an existing grouping list.
     */
    private final StringBuilder outerGroupByItem = new StringBuilder(",TOTALITEMDISCOUNTEDCOST,TOTALITEMBILLCOST ");

    /**
     * These expressions mirror the non-aggregated expressions in remainingQuery, so GROUP BY
     * accepts them. If an expression changes in one place, it must change in the other.
     */
    private final StringBuilder groupBy = new StringBuilder(" L.ID, L.COMPANYID, L.LINETYPE, L.USERID, L.SITEID, " +
            "L.DEPARTMENTID, INTERNALVOICE, ISNULL(INNETWORKVOICE, 0) + ISNULL(CROSSNETWORKVOICE, 0) + ISNULL(FIXEDVOICE, 0), " +
            "ISNULL(INNETWORKSMS, 0) + ISNULL(CROSSNETWORKSMS, 0) + ISNULL(FIXEDSMS, 0), DOMESTICINTERNET, INTERNATIONALVOICE, " +
            "INTERNATIONALSMS, ISNULL(ROAMINGOUTGOING, 0) + ISNULL(ROAMINGINCOMING, 0), ROAMINGSMS, ROAMINGINTERNET, " +
            "DAYSABROAD, COMPANYNAME, SITENAME, DEPARTMENTNAME, TITLE, EMPLOYEERECORDNUMBER, L.GSMNO, FIRSTNAME, " +
            "L.DOMESTICCOSTLIMIT,L.DATALIMIT,L.VOICELIMIT ");

    /**
     * Closes three nested derived tables named A, B and C. The number of ")" must match the
     * subqueries opened before it.
     */
    private final StringBuilder groupByFinal = new StringBuilder(") A ) B ) C ");


    /**
     * lineType2 to closeLineTypes each close the previous label literal and open the next one. A
     * label containing a single quote would end the literal early. Line types outside 1 to 5 get a
     * NULL LINETYPE, because the CASE has no ELSE.
     */
    private final StringBuilder lineType2 = new StringBuilder("' WHEN L.LINETYPE=2 THEN '");
    private final StringBuilder lineType3 = new StringBuilder("' WHEN L.LINETYPE=3 THEN '");
    private final StringBuilder lineType4 = new StringBuilder("' WHEN L.LINETYPE=4 THEN '");
    private final StringBuilder lineType5 = new StringBuilder("' WHEN L.LINETYPE=5 THEN '");
    private final StringBuilder closeLineTypes = new StringBuilder("' END AS LINETYPE, ");
    /**
     * ORGANIZATION is the company name when the line has neither a site nor a department, or when
     * COMPANYID is 0. Otherwise it is the site name joined to the department name. A department
     * name with a comma keeps only the text starting two characters after the comma, so "HQ,
     * Sales" becomes "Sales". The ORGANIZATION CASE is repeated inside the BILLCOUNT partition and
     * both copies must stay identical. TYPE1NULLCHECK is 1 on every row when any BillItemTypes row
     * has a null TYPE1, and NULL otherwise.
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
     * NOLOCK reads without shared locks and may return uncommitted rows. Every joined table is
     * LEFT JOINed, so lines with no user, department, site or company still appear.
     */
    private final StringBuilder fromTables = new StringBuilder(" FROM Lines L WITH (NOLOCK) " +
            " LEFT JOIN Users U WITH (NOLOCK) ON U.USERID = L.USERID " +
            " LEFT JOIN Department D WITH (NOLOCK) ON D.DEPARTMENTID = L.DEPARTMENTID " +
            " LEFT JOIN Sites S WITH (NOLOCK) on S.SITEID = L.SITEID " +
            " LEFT JOIN Company C WITH (NOLOCK) on C.COMPANYID = L.COMPANYID ");

    /**
     * Yields one row per bill item, so a line is repeated once for each of its items.
     * BillItemTypes is matched through BI.ITEMTYPEID.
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

    // ===========================================   QUERY END  ===========================================

}
