/*
 * Builds SQL Server query text for a per-hunt-group callee report and runs it through
 * JdbcTemplate. getCallList and getTotal each assemble one query from several parts: the fixed
 * fragment fields, the incoming and internal where-clauses that FilterSelector derives from the
 * request, and the value filters from addFilterValuesToCount. The list query also gets an ORDER BY
 * from setOrderAndSort and OFFSET/FETCH paging. Both queries stack the same levels: per-call rows
 * from Incomingcalls and Internalcalls joined by UNION ALL, sums per hunt group and receiving
 * user, window columns per group, then one summed row per hunt group. The list maps each group row
 * to a HuntCalleeEntity, while the total wraps the group rows into one grand-total row mapped to
 * CountsOfHuntGroupReport. Both use the same where-clauses and value filters, so the total's
 * RCOUNT counts the rows the list pages through.
 */
package com.evberex.communicationsuite.repositories.reports.grid.hunt.callee.group;

import com.evberex.communicationsuite.models.entities.reports.grid.hunt.HuntCalleeEntity;
import com.evberex.communicationsuite.models.entities.reports.summary.CountsOfHuntGroupReport;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.ValueFilters;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.hunt.callee.group.IHuntCalleeAllGroupRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * The fragment fields below are only read through append and never modified, so every call starts
 * from the same text and builds its own new StringBuilder.
 */
@Repository
public class HuntCalleeAllGroupRepository implements IHuntCalleeAllGroupRepository, LoggerSupport {
    /**
     * Set once by the constructor and used by both public methods to run the assembled SQL.
     */
    private JdbcTemplate jdbcTemplate;
    // QUERY STATIC STRINGS
    private final StringBuilder with = new StringBuilder(" WITH DATA AS ( ");
    /**
     * Outermost level of the list query: it sums each hunt group's per-receiver rows and derives
     * ratios, each division guarded by a CASE so zero legs give 0 rather than a divide-by-zero.
     * For example, 6 answered of 10 legs gives ANSWEREDRATIO 0.6000, and 400 duration over 10 legs
     * minus 2 unanswered gives AVGDURATION 50. COUNT(USERID) skips the NULL user of calls taken by
     * the group itself. FIRST_VALUE ordered by RECEIVED DESC takes name, record number and title
     * from the receiver with the most received calls. The text stops inside the TOTALHUNTSUBS
     * subquery, so the incoming where-clause must come next.
     */
    private final StringBuilder topSelect1 = new StringBuilder(
            " SELECT HUNTGROUP, HUNTTYPE, " +
                    "SUM(ANSWERED)          ANSWERED, " +
                    "SUM(UNANSWERED)        UNANSWERED, " +
                    "SUM(SHORTDURATION)     SHORTDURATION," +
                    "SUM(FAULT)             FAULT, " +
                    "SUM(INTERNALLEGCOUNT)  INTERNALLEGCOUNT, " +
                    "SUM(INTERNALDURATION)  INTERNALDURATION, " +
                    "MAX(HUNTGROUPMAXRECEIVER)        MAXRECEIVED, " +
                    "CALLEECOUNT, " +
                    "MAXRECEIVERNAME, " +
                    "MAXEMPLOYEERECORDNUMBER, " +
                    "MAXTITLE," +
                    " HUNTSUBSCRIBERCOUNT, " +
                    "TOTALHUNTSUBS, " +
                    "TOTALCALLECOUNT1, " +
                    "HUNTGROUPID, " +
                    "CASE " +
                    "WHEN (SUM(INTERNALLEGCOUNT) - SUM(UNANSWERED)) > 0 " +
                    "THEN CAST(SUM(INTERNALDURATION) / (SUM(INTERNALLEGCOUNT) - SUM(UNANSWERED)) AS DECIMAL(19, 4)) " +
                    "ELSE 0 END AS      AVGDURATION, " +
                    "CASE " +
                    "WHEN SUM(INTERNALLEGCOUNT) = 0 THEN 0 " +
                    "ELSE SUM(ANSWERED) / CAST(SUM(INTERNALLEGCOUNT) AS DECIMAL(19, 4)) END   ANSWEREDRATIO, " +
                    "CASE " +
                    "WHEN SUM(INTERNALLEGCOUNT) = 0 THEN 0 " +
                    "ELSE SUM(UNANSWERED) / CAST(SUM(INTERNALLEGCOUNT) AS DECIMAL(19, 4)) END UNANSWEREDRATIO, " +
                    "CASE " +
                    "WHEN SUM(INTERNALLEGCOUNT) = 0 THEN 0 " +
                    "ELSE SUM(SHORTDURATION) / CAST(SUM(INTERNALLEGCOUNT) AS DECIMAL(19, 4)) END SHORTDURATIONRATIO, " +
                    "CASE " +
                    "WHEN SUM(INTERNALLEGCOUNT) = 0 THEN 0 " +
                    "ELSE SUM(FAULT) / CAST(SUM(INTERNALLEGCOUNT) AS DECIMAL(19, 4)) " +
                    "END FAULTRATIO " +
                    "FROM ( " +
                    "SELECT *, " +
                    "COUNT(USERID) OVER (PARTITION BY HUNTGROUPID) CALLEECOUNT, " +
                    "FIRST_VALUE(RECEIVERNAME) OVER ( PARTITION BY HUNTGROUP ORDER BY RECEIVED DESC)        MAXRECEIVERNAME, " +
                    "FIRST_VALUE(EMPLOYEERECORDNUMBER) OVER ( PARTITION BY HUNTGROUP ORDER BY RECEIVED DESC)        MAXEMPLOYEERECORDNUMBER, " +
                    "FIRST_VALUE(TITLE) OVER ( PARTITION BY HUNTGROUP ORDER BY RECEIVED DESC) MAXTITLE, " +
                    "MAX(RECEIVED) OVER (PARTITION BY HUNTGROUP)                              HUNTGROUPMAXRECEIVER, " +
                    "(SELECT COUNT(DISTINCT USERID) FROM( SELECT DISTINCT h.USERID FROM HuntMembers h " +
                    "LEFT JOIN USERS U ON h.USERID = U.USERID WHERE h.HUNTID in( SELECT HUNTGROUPID FROM Incomingcalls ic WITH (NOLOCK) ");

    /**
     * Continues TOTALHUNTSUBS after the incoming where-clause, and since it begins with AND the
     * spliced clause has to supply the WHERE it extends. It keeps only calls whose HUNTGROUPID is
     * a Users row with USERTYPE 2, and only members with h.STATUS above 0 whose user has STATUS 1.
     * It then opens the internal-call branch that the internal where-clause completes.
     */
    private final StringBuilder topSelect2 = new StringBuilder("AND (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = ic.HUNTGROUPID) = 2 ) " +
            "AND h.STATUS > 0 AND U.STATUS = 1 " +
            "UNION ALL " +
            "SELECT DISTINCT h.USERID " +
            "FROM HuntMembers h " +
            "LEFT JOIN USERS U ON h.USERID = U.USERID WHERE h.HUNTID in ( SELECT HUNTGROUPID FROM Internalcalls inte WITH (NOLOCK) ");

    /**
     * Closes TOTALHUNTSUBS; the subquery has no link to the outer row, so it yields one count of
     * distinct active members across all hunt groups seen in the filtered calls, repeated on every
     * group row, and a member found by both UNION ALL branches counts once through COUNT(DISTINCT
     * USERID).
     */
    private final StringBuilder topSelect3 = new StringBuilder("AND ( SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = inte.HUNTGROUPID) =2 ) AND h.STATUS > 0 AND U.STATUS = 1) SUBCOUNT ) TOTALHUNTSUBS ");

    /**
     * Opens level B, one row per hunt group and receiver, and starts TOTALCALLECOUNT1, which
     * counts distinct pairs of hunt group and receiving user across the filtered calls. The CASE
     * makes USERID NULL when the call's user is the hunt group itself or has no Users row. Those
     * NULLs are dropped later by WHERE USERID IS NOT NULL.
     */
    private final StringBuilder topSelect4 = new StringBuilder("FROM (SELECT DISTINCT HUNTGROUP, HUNTTYPE, RECEIVERNAME, USERID, EMPLOYEERECORDNUMBER, TITLE, HUNTSUBSCRIBERCOUNT, HUNTGROUPID, " +
            "( SELECT COUNT(*) FROM ( SELECT DISTINCT HUNTGROUPID,USERID FROM " +
            "( SELECT " +
            "ic.HUNTGROUPID ," +
            "CASE " +
            "WHEN HUNTGROUPID != u.USERID THEN u.USERID " +
            "END USERID FROM " +
            "Incomingcalls ic WITH (NOLOCK) " +
            "LEFT JOIN Users u ON u.USERID = ic.USERID " +
            "");


    /**
     * Same USERTYPE 2 check as the incoming branch, then the internal branch, which takes its
     * receiver from inte.ENDUSERID.
     */
    private final StringBuilder topSelect5 = new StringBuilder(" AND( SELECT u2.USERTYPE FROM Users u2 WHERE  u2.USERID = ic.HUNTGROUPID ) = 2 " +
            "UNION ALL " +
            "SELECT " +
            "inte.HUNTGROUPID , " +
            "CASE " +
            "WHEN HUNTGROUPID != u.USERID THEN u.USERID " +
            "END USERID " +
            "FROM Internalcalls inte WITH (NOLOCK) " +
            "LEFT JOIN Users u ON u.USERID = inte.ENDUSERID " +
            "" +
            "");

    /**
     * Finishes TOTALCALLECOUNT1, again one value for every row, then sums the per-call flags of
     * level A into B; three answered calls and one unanswered call to the same receiver give
     * ANSWERED 3, UNANSWERED 1 and INTERNALLEGCOUNT 4.
     */
    private final StringBuilder topSelect6 = new StringBuilder(" AND( SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = inte.HUNTGROUPID ) = 2  ) SUBCOUNT1 WHERE USERID IS NOT NULL ) AS SUBCOUNT2 )TOTALCALLECOUNT1,SUM(RECEIVED) AS RECEIVED, " +
                    "SUM(ANSWERED)   AS ANSWERED, " +
                    "SUM(UNANSWERED) AS UNANSWERED, " +
                    "SUM(SHORTDURATION)    AS SHORTDURATION, " +
                    "SUM(FAULT)            AS FAULT, " +
                    "SUM(INTERNALLEGCOUNT) AS INTERNALLEGCOUNT, " +
                    "SUM(INTERNALDURATION) AS INTERNALDURATION " +
                    "FROM ( ");
    /**
     * Group-level select for the grand-total query; it matches topSelect1 without TOTALHUNTSUBS
     * and TOTALCALLECOUNT1, which is why the GROUP BY in reportTotalBuilder lists only the
     * remaining non-aggregated columns.
     */
    private final StringBuilder selectTotal = new StringBuilder(" SELECT HUNTGROUP, HUNTTYPE, " +
            "SUM(ANSWERED)          ANSWERED, " +
            "SUM(UNANSWERED)        UNANSWERED, " +
            "SUM(SHORTDURATION)     SHORTDURATION," +
            "SUM(FAULT)             FAULT, " +
            "SUM(INTERNALLEGCOUNT)  INTERNALLEGCOUNT, " +
            "SUM(INTERNALDURATION)  INTERNALDURATION, " +
            "MAX(HUNTGROUPMAXRECEIVER)        MAXRECEIVED, " +
            "CALLEECOUNT, " +
            "MAXRECEIVERNAME, " +
            "MAXEMPLOYEERECORDNUMBER, " +
            "MAXTITLE," +
            " HUNTSUBSCRIBERCOUNT, " +
            "HUNTGROUPID, " +
            "CASE " +
            "WHEN (SUM(INTERNALLEGCOUNT) - SUM(UNANSWERED)) > 0 " +
            "THEN CAST(SUM(INTERNALDURATION) / (SUM(INTERNALLEGCOUNT) - SUM(UNANSWERED)) AS DECIMAL(19, 4)) " +
            "ELSE 0 END AS      AVGDURATION, " +
            "CASE " +
            "WHEN SUM(INTERNALLEGCOUNT) = 0 THEN 0 " +
            "ELSE SUM(ANSWERED) / CAST(SUM(INTERNALLEGCOUNT) AS DECIMAL(19, 4)) END   ANSWEREDRATIO, " +
            "CASE " +
            "WHEN SUM(INTERNALLEGCOUNT) = 0 THEN 0 " +
            "ELSE SUM(UNANSWERED) / CAST(SUM(INTERNALLEGCOUNT) AS DECIMAL(19, 4)) END UNANSWEREDRATIO, " +
            "CASE " +
            "WHEN SUM(INTERNALLEGCOUNT) = 0 THEN 0 " +
            "ELSE SUM(SHORTDURATION) / CAST(SUM(INTERNALLEGCOUNT) AS DECIMAL(19, 4)) END SHORTDURATIONRATIO, " +
            "CASE " +
            "WHEN SUM(INTERNALLEGCOUNT) = 0 THEN 0 " +
            "ELSE SUM(FAULT) / CAST(SUM(INTERNALLEGCOUNT) AS DECIMAL(19, 4)) " +
            "END FAULTRATIO " +
            "FROM ( " +
            "SELECT *, " +
            "COUNT(USERID) OVER (PARTITION BY HUNTGROUPID) CALLEECOUNT, " +
            "FIRST_VALUE(RECEIVERNAME) OVER ( PARTITION BY HUNTGROUP ORDER BY RECEIVED DESC)        MAXRECEIVERNAME, " +
            "FIRST_VALUE(EMPLOYEERECORDNUMBER) OVER ( PARTITION BY HUNTGROUP ORDER BY RECEIVED DESC)        MAXEMPLOYEERECORDNUMBER, " +
            "FIRST_VALUE(TITLE) OVER ( PARTITION BY HUNTGROUP ORDER BY RECEIVED DESC) MAXTITLE, " +
            "MAX(RECEIVED) OVER (PARTITION BY HUNTGROUP)                              HUNTGROUPMAXRECEIVER " +
            "FROM (SELECT DISTINCT HUNTGROUP, HUNTTYPE, RECEIVERNAME, USERID, EMPLOYEERECORDNUMBER, TITLE, HUNTSUBSCRIBERCOUNT, HUNTGROUPID, " +
            "SUM(RECEIVED) AS RECEIVED, " +
            "SUM(ANSWERED)   AS ANSWERED, " +
            "SUM(UNANSWERED) AS UNANSWERED, " +
            "SUM(SHORTDURATION)    AS SHORTDURATION, " +
            "SUM(FAULT)            AS FAULT, " +
            "SUM(INTERNALLEGCOUNT) AS INTERNALLEGCOUNT, " +
            "SUM(INTERNALDURATION) AS INTERNALDURATION " +
            "FROM ( ");

    /**
     * Level A for incoming calls, one row per call, where ANSWERCODE 10 counts as answered, 20
     * through 29 as unanswered and 30 as short duration. A call with any other code adds only to
     * INTERNALLEGCOUNT and the duration. HUNTSUBSCRIBERCOUNT is a correlated count of the group's
     * active members. RECEIVED is 1 only when the call's user differs from the hunt group. When
     * the LEFT JOIN finds no user the comparison is unknown, so RECEIVED is 0 and RECEIVERNAME
     * empty. User 42 with no first name shows as ' -42'.
     */
    private final StringBuilder innerSelectForIncoming = new StringBuilder(" SELECT " +
            "COALESCE(COMPANYNAME, ' ') PERSONNEL, " +
            "(SELECT FIRSTNAME FROM Users u2 WHERE u2.USERID = ic.HUNTGROUPID) AS HUNTGROUP, " +
            "'2HUNT-GROUP'           HUNTTYPE, " +
            "CASE " +
            "WHEN (ANSWERCODE = 10) THEN 1 " +
            "ELSE 0 " +
            "END  ANSWERED, " +
            "CASE " +
            "WHEN (ANSWERCODE >= 20 AND ANSWERCODE < 30) THEN 1 " +
            "ELSE 0 " +
            "END UNANSWERED, " +
            "CASE " +
            "WHEN (ANSWERCODE = 30) THEN 1 " +
            "ELSE 0 " +
            "END                        SHORTDURATION, " +
            "CASE WHEN ISFAULT = 1 " +
            "THEN 1 " +
            "ELSE 0 " +
            "END                              FAULT, " +
            "1                    AS INTERNALLEGCOUNT, " +
            "DURATION             AS INTERNALDURATION, " +
            "(SELECT COUNT(*) " +
            "FROM " +
            "(SELECT DISTINCT h.USERID " +
            "FROM HuntMembers h " +
            "LEFT JOIN USERS U ON h.USERID=U.USERID " +
            "WHERE h.HUNTID = ic.HUNTGROUPID AND h.STATUS > 0 AND U.STATUS = 1 " +
            ") SUBCOUNT " +
            ")   AS HUNTSUBSCRIBERCOUNT, " +
            "CASE " +
            "WHEN ic.HUNTGROUPID != u.USERID THEN 1 " +
            "ELSE 0 " +
            "END            RECEIVED, " +
            "CASE WHEN ic.HUNTGROUPID != u.USERID " +
            "THEN CONCAT(CONCAT(COALESCE(u.FIRSTNAME, ' '), '-'), u.USERID) " +
            "ELSE '' " +
            "END           RECEIVERNAME, ic.HUNTGROUPID, CASE WHEN HUNTGROUPID != u.USERID THEN u.USERID END USERID, " +
            "u.EMPLOYEERECORDNUMBER, u.TITLE, " +
            "d.DEPARTMENTNAME, s.SITENAME, c.COMPANYNAME, " +
            "d.DEPARTMENTID, s.SITEID, c.COMPANYID " +
            "FROM Incomingcalls ic WITH (NOLOCK) " +
            "LEFT JOIN Users u ON u.USERID = ic.USERID " +
            "LEFT JOIN Department d ON d.DEPARTMENTID = u.DEFAULTDEPARTMENTID " +
            "LEFT JOIN Sites s ON s.SITEID = u.DEFAULTSITEID " +
            "LEFT JOIN Company c ON c.COMPANYID = s.COMPANYID " +
            "");

    /**
     * Same per-call text as innerSelectForIncoming, kept separately for reportTotalBuilder, so a
     * change has to be made in both for the grand totals to stay in step with the list.
     */
    private final StringBuilder innerTotalSelectForIncoming = new StringBuilder(" SELECT " +
            "COALESCE(COMPANYNAME, ' ') PERSONNEL, " +
            "(SELECT FIRSTNAME FROM Users u2 WHERE u2.USERID = ic.HUNTGROUPID) AS HUNTGROUP, " +
            "'2HUNT-GROUP'           HUNTTYPE, " +
            "CASE " +
            "WHEN (ANSWERCODE = 10) THEN 1 " +
            "ELSE 0 " +
            "END  ANSWERED, " +
            "CASE " +
            "WHEN (ANSWERCODE >= 20 AND ANSWERCODE < 30) THEN 1 " +
            "ELSE 0 " +
            "END UNANSWERED, " +
            "CASE " +
            "WHEN (ANSWERCODE = 30) THEN 1 " +
            "ELSE 0 " +
            "END                        SHORTDURATION, " +
            "CASE WHEN ISFAULT = 1 " +
            "THEN 1 " +
            "ELSE 0 " +
            "END                              FAULT, " +
            "1                    AS INTERNALLEGCOUNT, " +
            "DURATION             AS INTERNALDURATION, " +
            "(SELECT COUNT(*) " +
            "FROM " +
            "(SELECT DISTINCT h.USERID " +
            "FROM HuntMembers h " +
            "LEFT JOIN USERS U ON h.USERID=U.USERID " +
            "WHERE h.HUNTID = ic.HUNTGROUPID AND h.STATUS > 0 AND U.STATUS = 1 " +
            ") SUBCOUNT " +
            ")   AS HUNTSUBSCRIBERCOUNT, " +
            "CASE " +
            "WHEN ic.HUNTGROUPID != u.USERID THEN 1 " +
            "ELSE 0 " +
            "END            RECEIVED, " +
            "CASE WHEN ic.HUNTGROUPID != u.USERID " +
            "THEN CONCAT(CONCAT(COALESCE(u.FIRSTNAME, ' '), '-'), u.USERID) " +
            "ELSE '' " +
            "END           RECEIVERNAME, ic.HUNTGROUPID, CASE WHEN HUNTGROUPID != u.USERID THEN u.USERID END USERID, " +
            "u.EMPLOYEERECORDNUMBER, u.TITLE, " +
            "d.DEPARTMENTNAME, s.SITENAME, c.COMPANYNAME, " +
            "d.DEPARTMENTID, s.SITEID, c.COMPANYID " +
            "FROM Incomingcalls ic WITH (NOLOCK) " +
            "LEFT JOIN Users u ON u.USERID = ic.USERID " +
            "LEFT JOIN Department d ON d.DEPARTMENTID = u.DEFAULTDEPARTMENTID " +
            "LEFT JOIN Sites s ON s.SITEID = u.DEFAULTSITEID " +
            "LEFT JOIN Company c ON c.COMPANYID = s.COMPANYID " +
            "");

    /**
     * Level A for internal calls with the same flag rules, joining the receiver through
     * inte.ENDUSERID; its column list and order must match the incoming branch because UNION ALL
     * pairs columns by position.
     */
    private final StringBuilder innerSelectForInternal = new StringBuilder(" SELECT " +
            "COALESCE(COMPANYNAME, ' ') PERSONNEL, " +
            "(SELECT FIRSTNAME FROM Users u2 WHERE u2.USERID = inte.HUNTGROUPID) AS HUNTGROUP, " +
            "'2HUNT-GROUP'           HUNTTYPE, " +
            "CASE " +
            "WHEN (ANSWERCODE = 10) THEN 1 " +
            "ELSE 0 " +
            "END  ANSWERED, " +
            "CASE " +
            "WHEN (ANSWERCODE >= 20 AND ANSWERCODE < 30) THEN 1 " +
            "ELSE 0 " +
            "END UNANSWERED, " +
            "CASE " +
            "WHEN (ANSWERCODE = 30) THEN 1 " +
            "ELSE 0 " +
            "END                        SHORTDURATION, " +
            "CASE WHEN ISFAULT = 1 " +
            "THEN 1 " +
            "ELSE 0 " +
            "END                              FAULT, " +
            "1                    AS INTERNALLEGCOUNT, " +
            "DURATION             AS INTERNALDURATION, " +
            "(SELECT COUNT(*) " +
            "FROM " +
            "(SELECT DISTINCT h.USERID " +
            " FROM HuntMembers h " +
            "LEFT JOIN USERS U ON h.USERID=U.USERID " +
            "WHERE h.HUNTID = inte.HUNTGROUPID AND h.STATUS > 0 AND U.STATUS = 1 " +
            ") SUBCOUNT " +
            ")   AS HUNTSUBSCRIBERCOUNT, " +
            "CASE " +
            "WHEN inte.HUNTGROUPID != u.USERID THEN 1 " +
            "ELSE 0 " +
            "END            RECEIVED, " +
            "CASE WHEN inte.HUNTGROUPID != u.USERID " +
            "THEN CONCAT(CONCAT(COALESCE(u.FIRSTNAME, ' '), '-'), u.USERID) " +
            "ELSE '' " +
            "END           RECEIVERNAME, inte.HUNTGROUPID, CASE WHEN HUNTGROUPID != u.USERID THEN u.USERID END USERID, " +
            "u.EMPLOYEERECORDNUMBER, u.TITLE, " +
            "d.DEPARTMENTNAME, s.SITENAME, c.COMPANYNAME, " +
            "d.DEPARTMENTID, s.SITEID, c.COMPANYID " +
            "FROM Internalcalls inte WITH (NOLOCK) " +
            "LEFT JOIN Users u ON u.USERID = inte.ENDUSERID " +
            "LEFT JOIN Department d ON d.DEPARTMENTID = u.DEFAULTDEPARTMENTID " +
            "LEFT JOIN Sites s ON s.SITEID = u.DEFAULTSITEID " +
            "LEFT JOIN Company c ON c.COMPANYID = s.COMPANYID " +
            "");

    /**
     * Same per-call text as innerSelectForInternal, used only by the grand-total query.
     */
    private final StringBuilder innerTotalSelectForInternal = new StringBuilder(" SELECT " +

            "COALESCE(COMPANYNAME, ' ') PERSONNEL, " +
            "(SELECT FIRSTNAME FROM Users u2 WHERE u2.USERID = inte.HUNTGROUPID) AS HUNTGROUP, " +
            "'2HUNT-GROUP'           HUNTTYPE, " +
            "CASE " +
            "WHEN (ANSWERCODE = 10) THEN 1 " +
            "ELSE 0 " +
            "END  ANSWERED, " +
            "CASE " +
            "WHEN (ANSWERCODE >= 20 AND ANSWERCODE < 30) THEN 1 " +
            "ELSE 0 " +
            "END UNANSWERED, " +
            "CASE " +
            "WHEN (ANSWERCODE = 30) THEN 1 " +
            "ELSE 0 " +
            "END                        SHORTDURATION, " +
            "CASE WHEN ISFAULT = 1 " +
            "THEN 1 " +
            "ELSE 0 " +
            "END                              FAULT, " +
            "1                    AS INTERNALLEGCOUNT, " +
            "DURATION             AS INTERNALDURATION, " +
            "(SELECT COUNT(*) " +
            "FROM " +
            "(SELECT DISTINCT h.USERID " +
            " FROM HuntMembers h " +
            "LEFT JOIN USERS U ON h.USERID=U.USERID " +
            "WHERE h.HUNTID = inte.HUNTGROUPID AND h.STATUS > 0 AND U.STATUS = 1 " +
            ") SUBCOUNT " +
            ")   AS HUNTSUBSCRIBERCOUNT, " +
            "CASE " +
            "WHEN inte.HUNTGROUPID != u.USERID THEN 1 " +
            "ELSE 0 " +
            "END            RECEIVED, " +
            "CASE WHEN inte.HUNTGROUPID != u.USERID " +
            "THEN CONCAT(CONCAT(COALESCE(u.FIRSTNAME, ' '), '-'), u.USERID) " +
            "ELSE '' " +
            "END           RECEIVERNAME, inte.HUNTGROUPID, CASE WHEN HUNTGROUPID != u.USERID THEN u.USERID END USERID, " +
            "u.EMPLOYEERECORDNUMBER, u.TITLE, " +
            "d.DEPARTMENTNAME, s.SITENAME, c.COMPANYNAME, " +
            "d.DEPARTMENTID, s.SITEID, c.COMPANYID " +
            "FROM Internalcalls inte WITH (NOLOCK) " +
            "LEFT JOIN Users u ON u.USERID = inte.ENDUSERID " +
            "LEFT JOIN Department d ON d.DEPARTMENTID = u.DEFAULTDEPARTMENTID " +
            "LEFT JOIN Sites s ON s.SITEID = u.DEFAULTSITEID " +
            "LEFT JOIN Company c ON c.COMPANYID = s.COMPANYID " +
            "");

    /**
     * Closes level A and groups it into B per hunt group and receiver, with RECEIVED in the key so
     * calls taken by the group itself form their own row, then closes B and the window level as C;
     * the value filters and the group-level GROUP BY follow, so they work on C's per-receiver
     * rows.
     */
    private final StringBuilder closeSelect = new StringBuilder(" ) A " +
            "GROUP BY HUNTGROUP, HUNTTYPE, USERID, HUNTGROUPID, RECEIVERNAME, RECEIVED, EMPLOYEERECORDNUMBER,TITLE, HUNTSUBSCRIBERCOUNT " +
            ") B " +
            " ) C " +
            " ");
    /**
     * Same closing text as closeSelect, used by the grand-total query.
     */
    private final StringBuilder closeSelectTotal = new StringBuilder( " ) A " +
            "GROUP BY HUNTGROUP, HUNTTYPE, USERID, HUNTGROUPID, RECEIVERNAME, RECEIVED, EMPLOYEERECORDNUMBER,TITLE, HUNTSUBSCRIBERCOUNT) B " +
            " ) C " +
             " ");


    private final StringBuilder selectOutput = new StringBuilder(" SELECT * FROM (SELECT *, DENSE_RANK() OVER ( ");

    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");

    private final StringBuilder closeOutput = new StringBuilder(" ) AS DENSERANK FROM (SELECT * FROM DATA) E ");
    private final StringBuilder close = new StringBuilder(" ) F ");

    /**
     * Outermost level of the total query, where RCOUNT counts the hunt-group rows left after
     * filtering. The grand ratios are recomputed from the summed counts rather than averaged, so
     * groups with 1 of 2 and 9 of 10 answered give 10/12 = 0.8333, not 0.7000. With no GROUP BY
     * this returns one row even when no call matches.
     */
    private final StringBuilder selectGrandTotal = new StringBuilder(" " +
            "SELECT COUNT(*) AS RCOUNT, " +
            "SUM(ANSWERED)     GRANDANSWERED, " +
            "SUM(UNANSWERED)   GRANDUNANSWERED, " +
            "SUM(SHORTDURATION)   GRANDSHORTDURATION, " +
            "SUM(FAULT)           GRANDFAULT, " +
            "SUM(INTERNALLEGCOUNT) AS GRANDINTERNALLEGCOUNT, " +
            "SUM(INTERNALDURATION) AS GRANDINTERNALDURATION, " +
            "CASE " +
            "WHEN (SUM(INTERNALLEGCOUNT) - SUM(UNANSWERED)) > 0 " +
            "THEN CAST(SUM(INTERNALDURATION) / (SUM(INTERNALLEGCOUNT) - SUM(UNANSWERED)) AS DECIMAL(19, 4)) " +
            "ELSE 0 END AS GRANDAVGDURATION, " +
            "CASE " +
            "WHEN SUM(INTERNALLEGCOUNT) = 0 THEN 0 " +
            "ELSE SUM(ANSWERED) / CAST(SUM(INTERNALLEGCOUNT) AS DECIMAL(19, 4)) END GRANDANSWEREDRATIO, " +
            "CASE " +
            "WHEN SUM(INTERNALLEGCOUNT) = 0 THEN 0 " +
            "ELSE SUM(UNANSWERED) / CAST(SUM(INTERNALLEGCOUNT) AS DECIMAL(19, 4)) END GRANDUNANSWEREDRATIO, " +
            "CASE " +
            "WHEN SUM(INTERNALLEGCOUNT) = 0 THEN 0 " +
            "ELSE SUM(SHORTDURATION) / CAST(SUM(INTERNALLEGCOUNT) AS DECIMAL(19, 4)) END GRANDSHORTDURATIONRATIO, " +
            "CASE " +
            "WHEN SUM(INTERNALLEGCOUNT) = 0 THEN 0 " +
            "ELSE SUM(FAULT) / CAST(SUM(INTERNALLEGCOUNT) AS DECIMAL(19, 4)) END GRANDFAULTRATIO " +
            "FROM ( " +
             "");


    /**
     * Names the derived table of group rows that selectGrandTotal aggregates, since SQL Server
     * requires an alias on a derived table.
     */
    private final StringBuilder closeGrandTotal = new StringBuilder("  ) D ");

    /**
     * Runs the paged list query and maps each hunt-group row; HUNTGROUP comes from the group's
     * FIRSTNAME subquery, so a null or empty value is shown as '?'. JDBC getLong, getInt and
     * getDouble return 0 for SQL NULL.
     */
    @Override
    public List<HuntCalleeEntity> getCallList(CallListReportRequest reportInput){
        StringBuilder query = reportBuilder(reportInput);
        getLogger().debug("QUERY:: "+query);
        return jdbcTemplate.query(
                query.toString(),
                (rs, rowNum)->
                        HuntCalleeEntity.builder()
                                .huntGroup(!StringUtils.hasLength(rs.getString("HUNTGROUP")) ?  "?" : rs.getString("HUNTGROUP"))
                                .huntType(rs.getString("HUNTTYPE"))
                                .huntId(rs.getLong("HUNTGROUPID"))
                                .answeredCount(rs.getLong("ANSWERED"))
                                .answeredRatio(rs.getDouble("ANSWEREDRATIO"))
                                .unansweredCount(rs.getLong("UNANSWERED"))
                                .unansweredRatio(rs.getDouble("UNANSWEREDRATIO"))
                                .shortDurationCount(rs.getLong("SHORTDURATION"))
                                .shortDurationRatio(rs.getDouble("SHORTDURATIONRATIO"))
                                .faultCount(rs.getLong("FAULT"))
                                .faultRatio(rs.getDouble("FAULTRATIO"))
                                .internalLegCount(rs.getLong("INTERNALLEGCOUNT"))
                                .internalDuration(rs.getLong("INTERNALDURATION"))
                                .averageDuration(rs.getDouble("AVGDURATION"))
                                .personnel(rs.getString("MAXRECEIVERNAME"))
                                .employeeRecordNumber(rs.getString("MAXEMPLOYEERECORDNUMBER"))
                                .title(rs.getString("MAXTITLE"))
                                .huntGroupMemberCount(rs.getInt("HUNTSUBSCRIBERCOUNT"))
                                .totalHuntSubs(rs.getLong("TOTALHUNTSUBS"))
                                .calleeCount(rs.getInt("CALLEECOUNT"))
                                .totalCalleeCount(rs.getLong("TOTALCALLECOUNT1"))
                                .build()
        );
    }

    /**
     * queryForObject needs exactly one row, which the ungrouped outer aggregate always returns.
     * With no matching calls the sums are NULL, so each ratio CASE takes its ELSE branch and
     * yields NULL or 0. The getters turn those NULLs into 0, giving zero counts and ratios with
     * RCOUNT 0.
     */
    @Override
    public CountsOfHuntGroupReport getTotal(CallListReportRequest reportInput) {
        StringBuilder query = reportTotalBuilder(reportInput);
        return jdbcTemplate.queryForObject(
                query.toString(),
                (rs, rowNum) ->
                        CountsOfHuntGroupReport.builder()
                                .answeredCount(rs.getLong("GRANDANSWERED"))
                                .answeredRatio(rs.getDouble("GRANDANSWEREDRATIO"))
                                .unansweredCount(rs.getLong("GRANDUNANSWERED"))
                                .unansweredRatio(rs.getDouble("GRANDUNANSWEREDRATIO"))
                                .shortDurationCount(rs.getLong("GRANDSHORTDURATION"))
                                .shortDurationRatio(rs.getDouble("GRANDSHORTDURATIONRATIO"))
                                .faultCount(rs.getLong("GRANDFAULT"))
                                .faultRatio(rs.getDouble("GRANDFAULTRATIO"))
                                .internalLegCount(rs.getLong("GRANDINTERNALLEGCOUNT"))
                                .internalDuration(rs.getLong("GRANDINTERNALDURATION"))
                                .averageDuration(rs.getDouble("GRANDAVGDURATION"))
                                .rCount(rs.getLong("RCOUNT"))
                                .build()
        );
    }

    /**
     * Interleaves the fragments with the where-clauses in a fixed order: each clause fills a gap
     * right after a FROM list and is followed by text starting with AND, so moving or dropping any
     * append breaks the SQL. The incoming and internal-end clauses are each used three times, in
     * TOTALHUNTSUBS, TOTALCALLECOUNT1 and the main rows, so all three cover the same calls.
     */
    private StringBuilder reportBuilder(CallListReportRequest request){
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        StringBuilder query = new StringBuilder();
        // Never empty, since setOrderAndSort falls back to HUNTGROUP; SQL Server needs an ORDER BY
        // for the OFFSET/FETCH paging appended at the end.
        String order = setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()).toString();

        // The value filters land after the closing ') C' and before the group-level GROUP BY, so
        // they keep or drop single receiver rows before those are summed. ANSWERED BETWEEN 1 AND 5
        // drops a receiver with 7 answered calls, and the group's sums leave those 7 out. The
        // window and scalar columns in the GROUP BY are constant within a group, giving one row
        // per hunt group. Start 20 and length 10 return rows 21 to 30.
        query
                .append(topSelect1)
                .append(clauses.getIncoming())
                .append(topSelect2)
                .append(clauses.getInternalEnd())
                .append(topSelect3)
                .append(topSelect4)
                .append(clauses.getIncoming())
                .append(topSelect5)
                .append(clauses.getInternalEnd())
                .append(topSelect6)
                .append(innerSelectForIncoming)
                .append(clauses.getIncoming())
                .append(" AND (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = ic.HUNTGROUPID) = 2  ")
                .append(" UNION ALL ")
                .append(innerSelectForInternal)
                .append(clauses.getInternalEnd())
                .append(" AND (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = inte.HUNTGROUPID) = 2  ")
                .append(closeSelect)
                .append(addFilterValuesToCount(request))
                .append(" GROUP BY HUNTGROUP, HUNTTYPE, HUNTGROUPID, CALLEECOUNT, MAXRECEIVERNAME, MAXEMPLOYEERECORDNUMBER, MAXTITLE, HUNTSUBSCRIBERCOUNT , TOTALHUNTSUBS,TOTALCALLECOUNT1")
                .append(orderBy)
                .append(order)
                .append(" OFFSET ")
                .append(request.getStart())
                .append(" ROWS FETCH NEXT ")
                .append(request.getLength())
                .append(" ROWS ONLY");
        return query;
    }

    /**
     * Builds the grand-total query from the same where-clauses and value filters as reportBuilder
     * but without TOTALHUNTSUBS, TOTALCALLECOUNT1, ordering or paging, so RCOUNT is the full row
     * count behind the paged list; closeGrandTotal turns the grouped rows into the derived table
     * D.
     */
    private StringBuilder reportTotalBuilder(CallListReportRequest request){
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        StringBuilder query = new StringBuilder();
        query
                .append(selectGrandTotal)
                .append(selectTotal)
                .append(innerTotalSelectForIncoming)
                .append(clauses.getIncoming())
                .append(" AND (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = ic.HUNTGROUPID) = 2  ")
                .append(" UNION ALL")
                .append(innerTotalSelectForInternal)
                .append(clauses.getInternalEnd())
                .append(" AND (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = inte.HUNTGROUPID) = 2  ")
                .append(closeSelectTotal)
                .append(addFilterValuesToCount(request))
                .append(" GROUP BY HUNTGROUP, HUNTTYPE, HUNTGROUPID, CALLEECOUNT, " +
                        "MAXRECEIVERNAME, MAXEMPLOYEERECORDNUMBER, MAXTITLE, HUNTSUBSCRIBERCOUNT ")
                .append(closeGrandTotal);
        return query;
    }

    // Only numeric literals may reach the SQL text; anything else becomes NULL
    private String sqlNumber(String value) {
        // A missing bound becomes NULL, and BETWEEN with a NULL end is never true, so such a
        // filter keeps no rows.
        if (value == null) {
            return "NULL";
        }
        try {
            // Trimming lets ' 15 ' pass as 15, and toPlainString writes '1E+3' as 1000, so the
            // normalised digits rather than the caller's text are appended; text such as '12a'
            // falls to the catch and also matches nothing.
            return new BigDecimal(value.trim()).toPlainString();
        } catch (NumberFormatException e) {
            return "NULL";
        }
    }

    /**
     * Turns the request's value filters into one WHERE clause on C's columns, or returns an empty
     * builder. Filters run in list order and the loop stops at the first id outside 1 to 13, so
     * ids [2, 0, 4] apply only filter 2. Count and duration bounds go through sqlNumber. Ratio
     * bounds are percentages parsed by Double.parseDouble and divided by 100, so 25 to 50 becomes
     * 0.25 to 0.5.
     */
    private StringBuilder addFilterValuesToCount(CallListReportRequest request) {
       StringBuilder result = new StringBuilder();
        if(request.getValueFilters() != null && !CollectionUtils.isEmpty(request.getValueFilters())){
            // Duplicate ids are each appended, so two filters with id 2 must both hold.
            for (int i=0;i<request.getValueFilters().size() && request.getValueFilters().get(i).getId() > 0 && request.getValueFilters().get(i).getId() < 14;i++) {
                // Only index 0 opens with WHERE; this holds because the loop exits at an invalid
                // id instead of skipping it, so no applied filter is ever preceded by a gap.
                result.append(i == 0 ? " WHERE " : " AND ");
                // Id 1 bounds the row's leg count; min '5' and max '10' give (INTERNALLEGCOUNT
                // BETWEEN 5 AND 10).
                if (request.getValueFilters().get(i).getId() == 1) {
                    result.append(" (INTERNALLEGCOUNT BETWEEN ")
                            .append(sqlNumber(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(sqlNumber(request.getValueFilters().get(i).getMax()))
                            .append(")");
                }

                if (request.getValueFilters().get(i).getId() == 2) {
                    result.append(" (ANSWERED BETWEEN ")
                            .append(sqlNumber(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(sqlNumber(request.getValueFilters().get(i).getMax()))
                            .append(")");
                }

                // The ratio CASE is repeated on the row's own counts because ANSWEREDRATIO exists
                // only as an alias in the outer select, not in C; a null or non-numeric bound
                // makes Double.parseDouble throw and the whole query build fails.
                if (request.getValueFilters().get(i).getId() == 3) {
                    result.append(" ((CASE WHEN INTERNALLEGCOUNT = 0 THEN 0 ELSE ANSWERED / CAST(INTERNALLEGCOUNT AS DECIMAL(19, 4)) END) BETWEEN ")
                            .append(Double.parseDouble(request.getValueFilters().get(i).getMin())/100)
                            .append(" AND ")
                            .append(Double.parseDouble(request.getValueFilters().get(i).getMax())/100)
                            .append(")");
                }

                if (request.getValueFilters().get(i).getId() == 4) {
                    result.append(" (UNANSWERED BETWEEN ")
                            .append(sqlNumber(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(sqlNumber(request.getValueFilters().get(i).getMax()))
                            .append(")");
                }

                // Same percent scaling as id 3; bounds 10 and 20 keep rows whose unanswered share
                // is 0.1 to 0.2.
                if (request.getValueFilters().get(i).getId() == 5) {
                    result.append(" ((CASE WHEN INTERNALLEGCOUNT = 0 THEN 0 ELSE UNANSWERED / CAST(INTERNALLEGCOUNT AS DECIMAL(19, 4)) END) BETWEEN ")
                            .append(Double.parseDouble(request.getValueFilters().get(i).getMin())/100)
                            .append(" AND ")
                            .append(Double.parseDouble(request.getValueFilters().get(i).getMax())/100)
                            .append(")");
                }

                if (request.getValueFilters().get(i).getId() == 6) {
                    result.append(" (SHORTDURATION BETWEEN ")
                            .append(sqlNumber(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(sqlNumber(request.getValueFilters().get(i).getMax()))
                            .append(")");
                }

                if (request.getValueFilters().get(i).getId() == 7) {
                    result.append(" ((CASE WHEN INTERNALLEGCOUNT = 0 THEN 0 ELSE SHORTDURATION / CAST(INTERNALLEGCOUNT AS DECIMAL(19, 4)) END) BETWEEN ")
                            .append(Double.parseDouble(request.getValueFilters().get(i).getMin())/100)
                            .append(" AND ")
                            .append(Double.parseDouble(request.getValueFilters().get(i).getMax())/100)
                            .append(")");
                }

                if (request.getValueFilters().get(i).getId() == 8) {
                    result.append(" (FAULT BETWEEN ")
                            .append(sqlNumber(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(sqlNumber(request.getValueFilters().get(i).getMax()))
                            .append(")");
                }

                if (request.getValueFilters().get(i).getId() == 9) {
                    result.append(" ((CASE WHEN INTERNALLEGCOUNT = 0 THEN 0 ELSE FAULT / CAST(INTERNALLEGCOUNT AS DECIMAL(19, 4)) END) BETWEEN ")
                            .append(Double.parseDouble(request.getValueFilters().get(i).getMin())/100)
                            .append(" AND ")
                            .append(Double.parseDouble(request.getValueFilters().get(i).getMax())/100)
                            .append(")");
                }

                if (request.getValueFilters().get(i).getId() == 10) {
                    result.append(" (INTERNALDURATION BETWEEN ")
                            .append(sqlNumber(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(sqlNumber(request.getValueFilters().get(i).getMax()))
                            .append(")");
                }

                // AVGDURATION bounds are durations and are not scaled, so min 500 stays 500.
                if (request.getValueFilters().get(i).getId() == 11) {
                    // AVGDURATION is not a column of C, so the average is recomputed from the
                    // row's duration, legs and unanswered count with the same zero guard as the
                    // select.
                    result.append(" ((CASE WHEN (INTERNALLEGCOUNT - UNANSWERED) > 0 THEN CAST(INTERNALDURATION / (INTERNALLEGCOUNT - UNANSWERED) AS DECIMAL(19, 4)) ELSE 0 END) BETWEEN ")
                            .append(sqlNumber(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(sqlNumber(request.getValueFilters().get(i).getMax()))
                            .append(")");
                }

                // HUNTSUBSCRIBERCOUNT and CALLEECOUNT are the same on every row of a group, so
                // these filters keep or drop all of a hunt group's receiver rows together.
                if (request.getValueFilters().get(i).getId() == 12) {
                    result.append(" (HUNTSUBSCRIBERCOUNT BETWEEN ")
                            .append(sqlNumber(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(sqlNumber(request.getValueFilters().get(i).getMax()))
                            .append(")");
                }

                if (request.getValueFilters().get(i).getId() == 13) {
                    result.append(" (CALLEECOUNT BETWEEN ")
                            .append(sqlNumber(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(sqlNumber(request.getValueFilters().get(i).getMax()))
                            .append(")");
                }
            }
        }
        // Empty when the list is null, empty or starts with an out-of-range id, leaving this level
        // without a WHERE.
        return result;
    }

    /**
     * Maps the grid's column index and direction to ORDER BY text, appending the keyword only when
     * it equals asc or desc in any case. Index 0 sorts by HUNTGROUP alone, 1 to 13 use the same
     * columns as the value filter ids, and 14 uses the top receiver's label. For example, 2 with
     * 'DESC' gives ' ANSWERED DESC, HUNTGROUP '.
     */
    private StringBuilder setOrderAndSort(Integer rowNo, String orderKeyword) {
        StringBuilder temp = new StringBuilder();
        // A null or out-of-range index falls back to HUNTGROUP in the default ascending order.
        if (Objects.isNull(rowNo) || rowNo < 0 || rowNo > 14) {
            temp.append(" HUNTGROUP ");
        } else {
            // Without a valid direction the index is ignored too, so 3 with 'up' sorts by
            // HUNTGROUP.
            if(Objects.nonNull(orderKeyword) && (orderKeyword.equalsIgnoreCase("asc") || orderKeyword.equalsIgnoreCase("desc"))){
                switch (rowNo){
                    case 0:{
                        temp.append(" HUNTGROUP ").append(orderKeyword);
                        break;
                    }
                    case 1:{
                        // Each sort after index 0 adds HUNTGROUP as a tiebreak, so groups with
                        // equal values are ordered by name from one OFFSET page to the next.
                        temp.append(" INTERNALLEGCOUNT ").append(orderKeyword)
                                .append(", HUNTGROUP ");
                        break;
                    }
                    case 2:{
                        temp.append(" ANSWERED ").append(orderKeyword)
                                .append(", HUNTGROUP ");
                        break;
                    }
                    case 3:{
                        temp.append(" ANSWEREDRATIO ").append(orderKeyword)
                                .append(", HUNTGROUP ");
                        break;
                    }
                    case 4:{
                        temp.append(" UNANSWERED ").append(orderKeyword)
                                .append(", HUNTGROUP ");
                        break;
                    }
                    case 5:{
                        temp.append(" UNANSWEREDRATIO ").append(orderKeyword)
                                .append(", HUNTGROUP ");
                        break;
                    }
                    case 6:{
                        temp.append(" SHORTDURATION ").append(orderKeyword)
                                .append(", HUNTGROUP ");
                        break;
                    }
                    case 7:{
                        temp.append(" SHORTDURATIONRATIO ").append(orderKeyword)
                                .append(", HUNTGROUP ");
                        break;
                    }
                    case 8:{
                        temp.append(" FAULT ").append(orderKeyword)
                                .append(", HUNTGROUP ");
                        break;
                    }
                    case 9:{
                        temp.append(" FAULTRATIO ").append(orderKeyword)
                                .append(", HUNTGROUP ");
                        break;
                    }
                    case 10:{
                        temp.append(" INTERNALDURATION ").append(orderKeyword)
                                .append(", HUNTGROUP ");
                        break;
                    }
                    case 11:{
                        temp.append(" AVGDURATION ").append(orderKeyword)
                                .append(", HUNTGROUP ");
                        break;
                    }
                    case 12:{
                        temp.append(" HUNTSUBSCRIBERCOUNT ").append(orderKeyword)
                                .append(", HUNTGROUP ");
                        break;
                    }
                    case 13:{
                        temp.append(" CALLEECOUNT ").append(orderKeyword)
                                .append(", HUNTGROUP ");
                        break;
                    }
                    case 14:{
                        temp.append(" MAXRECEIVERNAME ").append(orderKeyword)
                                .append(", HUNTGROUP ");
                        break;
                    }
                    default:{
                        temp.append(" HUNTGROUP ");
                        break;
                    }
                }
            }else{
                temp.append(" HUNTGROUP ");
            }
        }
        return temp;
    }

    /**
     * Spring injects the JdbcTemplate through this sole constructor; it is the only place the
     * field is assigned.
     */
    public HuntCalleeAllGroupRepository(final JdbcTemplate jdbcTemplate){
        this.jdbcTemplate = jdbcTemplate;
    }
}
