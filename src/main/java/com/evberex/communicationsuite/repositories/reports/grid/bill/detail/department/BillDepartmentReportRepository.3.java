package com.evberex.communicationsuite.repositories.reports.grid.bill.detail.department;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.detail.department.IBillDepartmentReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import org.springframework.stereotype.Repository;

/**
 * Holds SQL text fragments for the department bill detail grid report. The fields are
 * StringBuilder instances on a singleton Spring repository bean, shared by every call. Appending
 * to one in place changes it for all later queries, so copy the text before extending it.
 */
@Repository
public class BillDepartmentReportRepository implements IBillDepartmentReportRepository, LoggerSupport {


    /**
     * Uses MAX, not SUM. Each TOTAL column holds the largest single row value within the
     * department and company, repeated on every row of the group. Like every block here, it opens
     * a derived table and leaves it unclosed; the caller supplies the inner source, the closing
     * parenthesis and an alias.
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
     * The same maxima taken separately per bill date, so a department with two bill dates gets two
     * TOTAL values.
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
     * This omits the item cost totals. When this fragment is used, the outer query must not
     * reference TOTALITEMDISCOUNTEDCOST or TOTALITEMBILLCOST.
     */
    private final StringBuilder innerSumWithoutDateDetail= new StringBuilder(
            " FROM (SELECT *, " +
                    "SUM(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID, DEPARTMENTID) AS TOTALDISCOUNTEDCOST," +
                    " SUM(CALCULATEDDIFF) OVER (PARTITION BY COMPANYID, DEPARTMENTID) AS TOTALCALCULATEDDIFF," +
                    " SUM(BILLCOST) OVER (PARTITION BY COMPANYID, DEPARTMENTID) AS TOTALBILLCOST," +
                    " CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO," +
                    " MAX(ROWNO) OVER (PARTITION BY COMPANYID, DEPARTMENTID)                AS DISTINCTCOUNT " );




    /**
     * These partitions include BILLDATE. DISTINCTCOUNT is a per-date row count only when ROWNO
     * comes from selectLimitRowNumberWithBillDate. Paired with selectLimitRowNumber, ROWNO runs
     * across all dates, and its maximum per date is then not the count.
     */
    private final StringBuilder selectInnerSumWithoutDateDetailWithBillDate= new StringBuilder(
            " FROM (SELECT *," +
                    " SUM(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID, DEPARTMENTID,BILLDATE) AS TOTALDISCOUNTEDCOST," +
                    " SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID,DEPARTMENTID,BILLDATE) AS TOTALITEMDISCOUNTEDCOST," +
                    " SUM(CALCULATEDDIFF) OVER (PARTITION BY COMPANYID, DEPARTMENTID,BILLDATE) AS TOTALCALCULATEDDIFF," +
                    " SUM(BILLCOST) OVER (PARTITION BY COMPANYID, DEPARTMENTID,BILLDATE) AS TOTALBILLCOST," +
                    " SUM(ITEMBILLCOST) OVER (PARTITION BY COMPANYID,DEPARTMENTID,BILLDATE) AS TOTALITEMBILLCOST," +
                    " CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO," +
                    " MAX(ROWNO) OVER (PARTITION BY COMPANYID, DEPARTMENTID,BILLDATE)                AS DISTINCTCOUNT " );

    private final StringBuilder innerSumWithoutDateDetailWithBillDate = new StringBuilder(
            " FROM (SELECT *," +
                    " SUM(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID,DEPARTMENTID,BILLDATE) AS TOTALDISCOUNTEDCOST," +
                    " SUM(CALCULATEDDIFF) OVER (PARTITION BY COMPANYID,DEPARTMENTID,BILLDATE) AS TOTALCALCULATEDDIFF," +
                    " SUM(BILLCOST) OVER (PARTITION BY COMPANYID,DEPARTMENTID,BILLDATE) AS TOTALBILLCOST," +
                    " CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO," +
                    " MAX(ROWNO) OVER (PARTITION BY COMPANYID,DEPARTMENTID,BILLDATE)                AS DISTINCTCOUNT " );

    /**
     * DISCOUNTEDCOST and BILLCOST pass through per row without aggregation, while the item costs
     * and CALCULATEDDIFF are summed over the department and company. TOTALDISCOUNTEDCOST and
     * TOTALBILLCOST can therefore differ between rows of one group.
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
     * Unlike the variant without bill date, DISCOUNTEDCOST and BILLCOST are taken as the group
     * maximum per bill date, so every row of a group carries the same value. The item costs and
     * CALCULATEDDIFF are summed.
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




    /**
     * ROWNO numbers rows from 1 within each department and company. DEPARTMENTID and COMPANYID are
     * also the partition keys, so they are constant inside a partition. The effective order is
     * therefore BILLCOST ascending, then TYPE, and rows tied on both get an arbitrary order. The
     * text opens two derived tables, so the caller must close both.
     */
    private final StringBuilder selectLimitRowNumber = new StringBuilder(" FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY DEPARTMENTID, COMPANYID  ORDER BY DEPARTMENTID, COMPANYID  ,BILLCOST, TYPE) ROWNO  FROM (SELECT * ");
    private final StringBuilder selectLimitRowNumberWithBillDate = new StringBuilder(" FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY DEPARTMENTID,COMPANYID, BILLDATE ORDER BY DEPARTMENTID,COMPANYID ,BILLCOST, TYPE) ROWNO  FROM (SELECT * ");

    /**
     * These fragments start with a comma and are appended to an existing select list. They
     * partition by department and company only, never by BILLDATE, so even in the bill-date
     * queries each maximum spans all bill dates. The order of the partition columns does not
     * change the groups.
     */
    private final StringBuilder setMaxDeltaBillCount = new StringBuilder(", MAX(DELTABILLCOUNT) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MAXDELTABILLCOUNT ");
    private final StringBuilder setMaxLeadDeltaBillCount = new StringBuilder(", MAX(LEADDELTABILLCOUNT) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MAXLEADDELTABILLCOUNT ");
    private final StringBuilder setMaxDeltaBillCost = new StringBuilder(", MAX(DELTABILLCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MAXDELTABILLCOST ");
    private final StringBuilder setMaxLeadDeltaBillCost = new StringBuilder(", MAX(LEADDELTABILLCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MAXLEADDELTABILLCOST ");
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
     * These are the MIN counterparts. MIN and MAX skip NULL deltas, and a group whose deltas are
     * all NULL yields NULL.
     */
    private final StringBuilder setMinDeltaItemBillCost = new StringBuilder(", MIN(DELTAITEMBILLCOST) OVER (PARTITION BY COMPANYID,DEPARTMENTID) MINDELTAITEMBILLCOST ");
    private final StringBuilder setMinLeadDeltaItemBillCost = new StringBuilder(", MIN(LEADDELTAITEMBILLCOST) OVER (PARTITION BY COMPANYID,DEPARTMENTID) MINLEADDELTAITEMBILLCOST ");
    private final StringBuilder setMinDeltaItemDiscountedCost = new StringBuilder(", MIN(DELTAITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID,DEPARTMENTID) MINDELTADITEMISCOUNTEDCOST ");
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

}
