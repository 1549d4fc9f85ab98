package com.evberex.communicationsuite.repositories.reports.grid.bill.detail.person;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.detail.person.IBillPersonReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import org.springframework.stereotype.Repository;

/**
 * SQL text fragments (as StringBuilder fields) used to build the bill person report queries.
 */
@Repository
public class BillPersonReportRepository implements IBillPersonReportRepository, LoggerSupport {


    /**
     * Keeps each line's own BILLCOST and DISCOUNTEDCOST and sums only the item costs per GSMNO,
     * ORGANIZATION and TYPE. The trailing comma leaves the inner SELECT open for the TYPE
     * expression that follows.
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
     * Same shape as the fragment above, but BILLCOST and DISCOUNTEDCOST are themselves window sums
     * and there are no ITEM columns.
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

    private final StringBuilder type1RowDetail = new StringBuilder(" TYPE1 ");

    /**
     * A '?' in TYPE1 hides the other levels, and a '-' in TYPE2 drops it; 'Yurtiçi' with 'Paket'
     * gives 'Yurtiçi + Paket', and with '-' gives 'Yurtiçi'.
     */
    private final StringBuilder type2RowDetail = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' " +
            "WHEN TYPE1 = 'Diğer' AND TYPE2 = 'Diğer' THEN TYPE2 " +
            "WHEN TYPE2 = '-' THEN TYPE1 " +
            "ELSE CONCAT(TYPE1, ' + ', TYPE2) END "
    );

    /**
     * The digits after Filter name the levels left out of the label, so this one shows only TYPE2.
     * A '?' in TYPE1 still wins in every variant.
     */
    private final StringBuilder type2RowDetailWithFilter1 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' ELSE TYPE2 END ");

    private final StringBuilder type2RowDetailWithFilter2 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' ELSE TYPE1 END ");

    /**
     * Each '-' level is skipped when joining. 'Yurtiçi', '-', 'SMS' gives 'Yurtiçi + SMS'.
     */
    private final StringBuilder type3RowDetail = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' " +
            "WHEN TYPE1 = 'Diğer' AND TYPE2 = 'Diğer' AND TYPE2 = 'Diğer' THEN TYPE3 " +
            "WHEN TYPE2 = '-' AND TYPE3 = '-'  THEN TYPE1 " +
            "WHEN TYPE2 = '-' AND TYPE3 != '-'  THEN CONCAT(TYPE1, ' + ' , TYPE3) " +
            "WHEN TYPE2 != '-' AND TYPE3 = '-'  THEN CONCAT(TYPE1, ' + ' , TYPE2) " +
            "ELSE CONCAT(TYPE1, ' + ', TYPE2, ' + ', TYPE3) END "
    );

    /**
     * When both levels are 'Diğer', or both are '-', only TYPE3 is shown, so the label can be a
     * bare '-'.
     */
    private final StringBuilder type3RowDetailWithFilter1 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' WHEN " +
            "(TYPE2 = 'Diğer' AND TYPE3 = 'Diğer') OR (TYPE2 = '-' AND TYPE3 = '-') THEN TYPE3 " +
            " ELSE CONCAT(TYPE2, ' + ', TYPE3) END "
    );
    private final StringBuilder type3RowDetailWithFilter2
            = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' WHEN TYPE1 = 'Diğer' AND " +
            "TYPE3 = 'Diğer' THEN TYPE3 " +
            "ELSE CONCAT(TYPE1, ' + ', TYPE3) END ");


    private final StringBuilder type3RowDetailWithFilter3
            = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' WHEN TYPE1 = 'Diğer' AND TYPE2 = 'Diğer' THEN TYPE2 " +
            "ELSE CONCAT(TYPE1, ' + ', TYPE2) END ");

    private final StringBuilder type3RowDetailWithFilter12 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' ELSE TYPE3 END ");

    private final StringBuilder type3RowDetailWithFilter13 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' ELSE TYPE2 END ");

    private final StringBuilder type3RowDetailWithFilter23 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' ELSE TYPE1 END ");

    private final StringBuilder level3RowDetail = new StringBuilder(" LEVEL3 ");

    private final StringBuilder lineTypeRowDetail = new StringBuilder(" LINETYPE ");

    /**
     * Moves BILLDATE back to day 1 of its month so a whole month groups as one text value; for day
     * 17 it adds 1 - 17 = -16 days.
     */
    private final StringBuilder monthBillDate = new StringBuilder(" CAST(DATEADD(DAY, 1 - DAY(BILLDATE), BILLDATE) AS NVARCHAR) ");

    private final StringBuilder fullBillDate = new StringBuilder(" CAST(BILLDATE AS NVARCHAR) ");

    /**
     * Aliases the preceding expression as TYPE and opens the DISTINCT inner select.
     */
    private final StringBuilder asTypeAndInnerSelectStart = new StringBuilder(" AS TYPE FROM (SELECT  DISTINCT ");
    /**
     * Lines with USERID 0 or NULL show 'Tanımsız' as the name. ORGANIZATION falls back to the
     * company name when neither site nor department is set, or when COMPANYID is 0.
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
     * Opens a join of per-GSMNO cost totals over Lines. The filter text goes between this fragment
     * and remainingInnerSelectGroupBy, which closes it as linesValue.
     */
    private final StringBuilder remainingInnerSelectLines = new StringBuilder( " LEFT JOIN " +
            "(SELECT " +
            "SUM(Li.COST) AS COST, " +
            "SUM(Li.DISCOUNTEDCOST) AS DISCOUNTEDCOST,GSMNO " +
            "FROM " +
            "Lines Li WITH (NOLOCK) ");

    private final StringBuilder remainingInnerSelectGroupBy = new StringBuilder(
            " GROUP BY " +
                    "GSMNO ) " +
                    "linesValue " +
                    "ON linesValue.GSMNO =L.GSMNO"
            )
            ;


    /**
     * Needed whenever itemsValueBillCost is selected, since its linesValue columns are not
     * aggregated.
     */
    private final StringBuilder innerGroupByLines = new StringBuilder(", linesValue.COST,linesValue.DISCOUNTEDCOST ");
    /**
     * Pairs with itemsBillCost and itemsBillCostLines, which select L.COST and L.DISCOUNTEDCOST
     * unaggregated.
     */
    private final StringBuilder innerGroupByLinesDate = new StringBuilder(", L.COST,L.DISCOUNTEDCOST ");
    private final StringBuilder itemsBillCost
            = new StringBuilder(", SUM(BI.COST) ITEMBILLCOST, " +
            " SUM(BI.DISCOUNTEDCOST) ITEMDISCOUNTEDCOST , " +
            " L.COST BILLCOST, L.DISCOUNTEDCOST DISCOUNTEDCOST  ");

    private final StringBuilder itemsBillCostitem
            = new StringBuilder(", SUM(BI.COST)  BILLCOST, " +
            " SUM(BI.DISCOUNTEDCOST)  DISCOUNTEDCOST  ");
    private final StringBuilder itemsBillCostLines =
            new StringBuilder(", L.COST  BILLCOST, " +
            " L.DISCOUNTEDCOST  DISCOUNTEDCOST  ");
    private final StringBuilder itemsValueBillCost
            = new StringBuilder(", SUM(BI.COST) ITEMBILLCOST, " +
            " SUM(BI.DISCOUNTEDCOST) ITEMDISCOUNTEDCOST , " +
            " linesValue.COST BILLCOST, linesValue.DISCOUNTEDCOST DISCOUNTEDCOST  ");
    private final StringBuilder innerSelectLevel3
            = new StringBuilder(", BI.LEVEL3 ");
    /**
     * The line type CASE is split so that a label goes between each pair of fragments. Each
     * fragment closes the previous quote and opens the next.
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
    private final StringBuilder closeInnerSelectLineType
            = new StringBuilder("' END AS LINETYPE ");

    /**
     * TYPE1NULLCHECK is 1 only for a NULL BIT.TYPE1, else NULL. NULL and unlisted codes become
     * '?', which the row-detail CASEs treat as overriding.
     */
    private final StringBuilder innerSelectType1 = new StringBuilder(", CASE WHEN BIT.TYPE1 IS NULL THEN 1 " +
            "END TYPE1NULLCHECK, CASE WHEN BIT.TYPE1 = 1 THEN 'Yurtiçi' WHEN BIT.TYPE1 = 2 THEN 'TR -> YD' " +
            "WHEN BIT.TYPE1 = 3 THEN 'Roaming' WHEN BIT.TYPE1 = 11 THEN 'Maktu Vergiler' " +
            "WHEN BIT.TYPE1 = 12 THEN 'Özel' WHEN BIT.TYPE1 " +
            "= 4 THEN 'Diğer' ELSE '?' END AS TYPE1 ");
    /**
     * Code 0 becomes '-', which the row-detail CASEs read as an absent level.
     */
    private final StringBuilder innerSelectType2 = new StringBuilder(", CASE WHEN BIT.TYPE2 = 0 THEN '-' " +
            "WHEN BIT.TYPE2 = 1 THEN 'Otomatik Paket' " +
            "WHEN BIT.TYPE2 = 2 THEN 'Paket' " +
            "WHEN BIT.TYPE2 = 3 THEN 'Ek Paket' WHEN BIT.TYPE2 = 4 THEN 'Paket Dışı Kullanım / Aşım' " +
            "WHEN BIT.TYPE2 = 6 THEN 'Diğer' ELSE '?' END AS TYPE2 "
    );
    /**
     * Codes 7 and 8 take their labels from the named parameters :discount and :bulkDiscount, which
     * must be bound.
     */
    private final StringBuilder innerSelectType3 = new StringBuilder(", CASE WHEN BIT.TYPE3 = 0 THEN '-' " +
            "WHEN BIT.TYPE3 = 1 THEN 'Bundle' " +
            "WHEN BIT.TYPE3 = 2 THEN 'Ses' " +
            "WHEN BIT.TYPE3 = 3 THEN 'SMS' WHEN BIT.TYPE3 = 4 THEN 'Internet' WHEN BIT.TYPE3 = 6 THEN 'Diğer' " +
            "WHEN BIT.TYPE3 = 7 THEN :discount " +
            "WHEN BIT.TYPE3 = 8 THEN :bulkDiscount " +
            "ELSE '?' END AS TYPE3 ");
    /**
     * LEFT JOINs keep lines that have no matching user, department, site or company.
     */
    private final StringBuilder remainingInnerSelect
            = new StringBuilder(" FROM Lines L WITH (NOLOCK) " +
            "LEFT JOIN Users U WITH (NOLOCK) ON U.USERID = L.USERID LEFT JOIN Department D " +
            " WITH (NOLOCK) ON D.DEPARTMENTID = L.DEPARTMENTID LEFT JOIN Sites S WITH (NOLOCK) on S.SITEID = L.SITEID " +
            "LEFT JOIN Company C WITH (NOLOCK) on C.COMPANYID = L.COMPANYID ");

    /**
     * Every non-aggregated column of innerSelectCommon must appear here. The ISNULL sums must
     * match their select expressions character for character, or SQL Server rejects the query.
     */
    private final StringBuilder innerGroupBy = new StringBuilder(" GROUP BY L.ID,  L.USERID, LINETYPE , TITLE, FIRSTNAME," +
            " EMPLOYEERECORDNUMBER, L.GSMNO, BILLDATE, L.COMPANYID," +
            " COMPANYNAME, L.SITEID, SITENAME, L.DEPARTMENTID, DEPARTMENTNAME, INTERNALVOICE, " +
            "ISNULL(INNETWORKVOICE, 0) + ISNULL(CROSSNETWORKVOICE, 0) + ISNULL(FIXEDVOICE, 0), " +
            " ISNULL(INNETWORKSMS, 0) + ISNULL(CROSSNETWORKSMS, 0) + ISNULL(FIXEDSMS, 0), " +
            "DOMESTICINTERNET, INTERNATIONALVOICE, INTERNATIONALSMS, " +
            " ISNULL(ROAMINGOUTGOING, 0) + ISNULL(ROAMINGINCOMING, 0), ROAMINGSMS, ROAMINGINTERNET, DAYSABROAD, L.DOMESTICCOSTLIMIT,L.DATALIMIT,L.VOICELIMIT "
    );
    private final StringBuilder linesBillCostGroupBy = new StringBuilder(", L.COST, L.DISCOUNTEDCOST ");

    /**
     * Each of these must be added together with its matching select fragment, since those columns
     * are not aggregated.
     */
    private final StringBuilder innerGroupByLevel3
            = new StringBuilder(", BI.LEVEL3 ");
    private final StringBuilder innerGroupByLineType
            = new StringBuilder(", LINETYPE ");
    private final StringBuilder innerGroupByType1
            = new StringBuilder(", BIT.TYPE1 ");
    private final StringBuilder innerGroupByType2
            = new StringBuilder(", BIT.TYPE2 ");
    private final StringBuilder innerGroupByType3
            = new StringBuilder(", BIT.TYPE3 ");

    /**
     * The closing parentheses and aliases must match the derived tables opened earlier, one for
     * one.
     */
    private final StringBuilder closeSelects
            = new StringBuilder(" ) A) AB ) B) C) D ");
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
     * Same folding as the show-date form, without BILLDATE.
     */
    private final StringBuilder outerGroupByHideDate
            = new StringBuilder(" GROUP BY " +
            " FIRSTNAME, TITLE, " +
            "EMPLOYEERECORDNUMBER, USERID, GSMNO, TYPE1NULLCHECK, ORGANIZATION,LINETYPE, RROWNO, CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE TYPE END, " +
            "TOTALDISCOUNTEDCOST, TOTALCALCULATEDDIFF,TOTALDATALIMIT,TOTALVOICELIMIT,CASE WHEN RROWNO = @limit THEN NULL ELSE BILLCOUNT END, TOTALBILLCOUNT, TOTALINTERCOMPANY, " +
            "TOTALDOMESTICCALL, TOTALDOMESTICSMS, TOTALDOMESTICINTERNET, TOTALABROADCALL, " +
            "TOTALABROADSMS, TOTALROAMINGCALL, TOTALROAMINGSMS, TOTALROAMINGINTERNET, TOTALDAYSABROAD, TOTALBILLCOST, DISTINCTCOUNT ");

    private final StringBuilder closeGroupBy  =  new StringBuilder(" ) H ");
    private final StringBuilder closeAll = new StringBuilder(" ) I ) J ");





    /*
     1:YURTICI
     2:TR -> YD
     3:Roaming
     11:Maktu Vergiler
     12:Özel
     4:Diğer
     */

}
