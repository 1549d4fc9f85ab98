package com.evberex.communicationsuite.repositories.reports.grid.bill.detail.department;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.detail.department.IBillDepartmentReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import org.springframework.stereotype.Repository;

// Reusable SQL text fragments (window functions, row-type expressions and date expressions)
// held in string builders.
@Repository
public class BillDepartmentReportRepository implements IBillDepartmentReportRepository, LoggerSupport {

    /**
     * Every fragment starts with a comma and ends with a space, so it can be appended straight
     * after an existing select item. With no ORDER BY, the AVG covers the whole department and
     * company partition, and it skips NULL values.
     */
    private final StringBuilder setAvgRoamingSms = new StringBuilder(", AVG(ROAMINGSMS) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) AVGROAMINGSMS ");
    /**
     * LAG ordered by TYPE gives the change from the previous TYPE row in the same department and
     * company. TYPE is text when it is built from the date expressions below, so the order is by
     * string, not by date. The first row of each partition gets NULL.
     */
    private final StringBuilder setDeltaRoamingSms = new StringBuilder(", ROAMINGSMS - LAG(ROAMINGSMS) OVER (PARTITION BY DEPARTMENTID, COMPANYID  ORDER BY TYPE) DELTAROAMINGSMS ");

    /**
     * MIN, MAX and AVG here span every row of the partition and ignore NULLs; a partition whose
     * values are all NULL yields NULL.
     */
    private final StringBuilder setMinRoamingInternet = new StringBuilder(", MIN(ROAMINGINTERNET) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MINROAMINGINTERNET ");
    private final StringBuilder setMaxRoamingInternet = new StringBuilder(", MAX(ROAMINGINTERNET) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MAXROAMINGINTERNET ");
    private final StringBuilder setAvgRoamingInternet = new StringBuilder(", AVG(ROAMINGINTERNET) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) AVGROAMINGINTERNET ");
    private final StringBuilder setDeltaRoamingInternet = new StringBuilder(", ROAMINGINTERNET - LAG(ROAMINGINTERNET) OVER (PARTITION BY DEPARTMENTID, COMPANYID  ORDER BY TYPE) DELTAROAMINGINTERNET ");

    /**
     * Window sums repeat the group total on every detail row rather than collapsing rows, so each
     * row of one department, company, BILLDATE and TYPE carries the same figures. INTERNALVOICE is
     * exposed as INTERCOMPANY and INTERNATIONALVOICE as ABROADCALL. The text ends inside an open
     * "(SELECT *, ..." with a trailing comma, so the caller must append more select items and
     * close the subquery. The maximum of a DENSE_RANK gives a distinct count: LINEIDs 5, 5, 9 rank
     * 1, 1, 2, so TOTALBILLCOUNT is 2. TOTALLINECOUNT counts distinct GSMNO values across all
     * dates. COUNT(LINEID) skips NULL LINEIDs.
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
     * This is the same as the per-date variant above, plus ITEMBILLCOST and ITEMDISCOUNTEDCOST
     * summed over the same partitions.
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
     * BILLDATE is left out of every partition, so the totals and TOTALBILLCOUNT span all dates of
     * a department and company. Item cost sums are included.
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

    /**
     * BILLCOST and DISCOUNTEDCOST are passed through as the raw row values here, not summed; all
     * other measures are summed per department, company and TYPE.
     */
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
     * This carries the all-dates sums without any item cost columns.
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
     * The row-type expressions below are spliced in just before asTypeAndInnerSelectStart, so
     * their value becomes the TYPE column.
     */
    private final StringBuilder type1RowDetail = new StringBuilder(" TYPE1 ");
    /**
     * A TYPE1 of '?' overrides the other levels. Two 'Diğer' levels collapse to one, and '-' marks
     * an absent TYPE2. For example, TYPE1 'A' with TYPE2 'B' gives 'A + B', and with TYPE2 '-' it
     * gives 'A'. A NULL in a comparison makes that WHEN false, so such rows reach the CONCAT
     * branch.
     */
    private final StringBuilder type2RowDetail = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' WHEN TYPE1 = 'Diğer' AND TYPE2 = 'Diğer' THEN TYPE2 WHEN TYPE2 = '-' THEN TYPE1 ELSE CONCAT(TYPE1, ' + ', TYPE2) END ");
    /**
     * In the WithFilter suffix, the digits name the levels dropped from the label: 1 drops TYPE1
     * and shows TYPE2.
     */
    private final StringBuilder type2RowDetailWithFilter1 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' ELSE TYPE2 END ");
    private final StringBuilder type2RowDetailWithFilter2 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' ELSE TYPE1 END ");
    /**
     * This follows the same rules over three levels. For example, 'A', '-', 'C' gives 'A + C', and
     * 'A', 'B', '-' gives 'A + B'.
     */
    private final StringBuilder type3RowDetail = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' WHEN TYPE1 = 'Diğer' AND TYPE2 = 'Diğer' AND TYPE3 = 'Diğer' THEN TYPE3 " +
            "WHEN TYPE2 = '-' AND TYPE3 = '-'  THEN TYPE1 WHEN TYPE2 = '-' AND TYPE3 != '-'  THEN CONCAT(TYPE1, ' + ' , TYPE3) " +
            "WHEN TYPE2 != '-' AND TYPE3 = '-'  THEN CONCAT(TYPE1, ' + ' , TYPE2) ELSE CONCAT(TYPE1, ' + ', TYPE2, ' + ', TYPE3) END ");

    /**
     * This leaves out TYPE1. When both remaining levels are 'Diğer' or both are '-', the result is
     * that single value.
     */
    private final StringBuilder type3RowDetailWithFilter1 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' WHEN (TYPE2 = 'Diğer' AND TYPE3 = 'Diğer') OR (TYPE2 = '-' AND TYPE3 = '-') THEN " +
            "TYPE3  ELSE CONCAT(TYPE2, ' + ', TYPE3) END ");
    private final StringBuilder type3RowDetailWithFilter2 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' WHEN TYPE1 = 'Diğer' AND TYPE3 = 'Diğer' THEN " +
            "TYPE3 ELSE CONCAT(TYPE1, ' + ', TYPE3) END ");
    private final StringBuilder type3RowDetailWithFilter3 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' WHEN TYPE1 = 'Diğer' AND TYPE2 = 'Diğer' THEN " +
            "TYPE2 ELSE CONCAT(TYPE1, ' + ', TYPE2) END ");


    /**
     * Only the level not named in the suffix remains, so 12 shows TYPE3, 13 shows TYPE2 and 23
     * shows TYPE1.
     */
    private final StringBuilder type3RowDetailWithFilter12 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' ELSE TYPE3 END ");
    private final StringBuilder type3RowDetailWithFilter13 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' ELSE TYPE2 END ");
    private final StringBuilder type3RowDetailWithFilter23 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' ELSE TYPE1 END ");

    private final StringBuilder level3RowDetail = new StringBuilder(" LEVEL3 ");
    private final StringBuilder lineTypeRowDetail = new StringBuilder(" LINETYPE ");
    private final StringBuilder titleRowDetail = new StringBuilder(" TITLE ");
    private final StringBuilder userTypeRowDetail = new StringBuilder(" TYPENAME ");

    /**
     * Subtracting DAY(BILLDATE) - 1 days moves the date to the first of its month, so the 17th
     * becomes 1 - 17 = -16 days, which lands on the 1st. All bills of one month then share one
     * TYPE. The cast makes TYPE a string.
     */
    private final StringBuilder monthBillDate = new StringBuilder(" CAST(DATEADD(DAY, 1 - DAY(BILLDATE), BILLDATE) AS NVARCHAR) ");
    private final StringBuilder fullBillDate = new StringBuilder(" CAST(BILLDATE AS NVARCHAR) ");

    /**
     * This must follow a row-type or date expression. It leaves "FROM (SELECT DISTINCT" open for
     * the inner select list and its closing parenthesis. These builders are fields of a singleton
     * repository, so appending to them in place would change every later query; copy them before
     * extending.
     */
    private final StringBuilder asTypeAndInnerSelectStart = new StringBuilder(" AS TYPE FROM (SELECT DISTINCT ");



}
