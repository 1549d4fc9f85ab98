/*
 * Builds and runs the hunt-group callee report against SQL Server. Incoming and internal call legs
 * whose hunt group belongs to a user of USERTYPE 2 are rolled up per group and answering user,
 * then per group. getCallList returns one paged row per group. getCallDetails returns paged rows
 * per group, broken down by a chosen detail column and capped by a row limit bound to @limit.
 * getTotal returns a single grand-total row over every group. Each public method calls a private
 * builder that joins the fixed SQL fragment fields in a strict order, adding the
 * CallListFilterSelectorNuxt where clauses after each FROM, the HuntCallReportUtility min/max
 * filter and, for list and detail, the order key and OFFSET/FETCH paging.
 */
package com.evberex.communicationsuite.repositories.reports.grid.hunt.callee.group;

import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.grid.hunt.HuntCalleeGroupEntity;
import com.evberex.communicationsuite.models.entities.reports.summary.CountsOfHuntGroupReport;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.hunt.callee.group.IHuntCalleeAllGroupNuxtRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.HuntCallReportUtility;

import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.StringUtils;

/**
 * As a Spring repository this is a singleton by default, so all requests share the fragment fields
 * below. The builders only read them into a fresh StringBuilder per call, and the :detail
 * substitution works on a copy, so the shared fragments keep their placeholder for the next call.
 */
@Repository
public class HuntCalleeAllGroupNuxtRepository implements IHuntCalleeAllGroupNuxtRepository, LoggerSupport {
    /**
     * Set once by the constructor. Every query in the class runs through it, and only
     * getCallDetails passes a bind parameter.
     */
    private JdbcTemplate jdbcTemplate;
    private final StringBuilder declare = new StringBuilder( "DECLARE @limit int = ");
    /**
     * Outer layer of the per-group list; its nested derived tables and parentheses are closed by
     * later fragments, so reordering or dropping one leaves unbalanced SQL. Ratios cast the leg
     * count to DECIMAL(19, 4) so the division is not integer division, and they return 0 for a
     * group with no legs: ANSWERED 6 over LEGCOUNT 10 gives 0.6. AVGDURATION divides duration by
     * legs minus unanswered legs, or gives 0 when that is not positive. The MAX* columns take the
     * callee with the highest RECEIVED in the group. The string stops inside the TOTALHUNTSUBS
     * subquery, right after FROM Incomingcalls.
     */
    private final StringBuilder topSelect1 = new StringBuilder( " SELECT HUNTGROUP, HUNTTYPE, SUM(ANSWERED)          ANSWERED, SUM(UNANSWERED)        UNANSWERED, SUM(SHORTDURATION)     SHORTDURATION," +
            "SUM(FAULT)             FAULT, SUM(LEGCOUNT)  LEGCOUNT, SUM(DURATION)  DURATION, MAX(HUNTGROUPMAXRECEIVER)        MAXRECEIVED, " +
            "CALLEECOUNT, MAXRECEIVERNAME, MAXEMPLOYEERECORDNUMBER, MAXTITLE, HUNTSUBSCRIBERCOUNT, TOTALHUNTSUBS, TOTALCALLECOUNT1, HUNTGROUPID, " +
            "CASE WHEN (SUM(LEGCOUNT) - SUM(UNANSWERED)) > 0 THEN CAST(SUM(DURATION) / (SUM(LEGCOUNT) - SUM(UNANSWERED)) AS DECIMAL(19, 4)) ELSE 0 END AS " +
            "     AVGDURATION, " +
            "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(ANSWERED) / CAST(SUM(LEGCOUNT) AS DECIMAL(19, 4)) END   ANSWEREDRATIO, " +
            "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(UNANSWERED) / CAST(SUM(LEGCOUNT) AS DECIMAL(19, 4)) END UNANSWEREDRATIO, " +
            "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(SHORTDURATION) / CAST(SUM(LEGCOUNT) AS DECIMAL(19, 4)) END SHORTDURATIONRATIO, " +
            "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(FAULT) / CAST(SUM(LEGCOUNT) AS DECIMAL(19, 4)) END FAULTRATIO " +
            "FROM ( SELECT *, COUNT(USERID) OVER (PARTITION BY HUNTGROUPID) CALLEECOUNT, FIRST_VALUE(RECEIVERNAME) OVER ( PARTITION BY HUNTGROUP, HUNTGROUPID ORDER BY RECEIVED DESC)" +
            " " +
            "  " +
            "     MAXRECEIVERNAME, FIRST_VALUE(EMPLOYEERECORDNUMBER) OVER ( PARTITION BY HUNTGROUP, HUNTGROUPID ORDER BY RECEIVED DESC)  " +
            "      MAXEMPLOYEERECORDNUMBER, FIRST_VALUE(TITLE) OVER ( PARTITION BY HUNTGROUP, HUNTGROUPID ORDER BY RECEIVED DESC) MAXTITLE, MAX(RECEIVED) OVER (PARTITION BY HUNTGROUP, HUNTGROUPID)" +
            "                             " +
            " HUNTGROUPMAXRECEIVER, (SELECT COUNT(DISTINCT USERID) FROM( SELECT DISTINCT h.USERID FROM HuntMembers h LEFT JOIN USERS U ON h.USERID = U.USERID WHERE h.HUNTID in( " +
            "SELECT HUNTGROUPID FROM Incomingcalls ic WITH (NOLOCK) ");

    /**
     * Starts with AND, so the incoming clause appended before it must already open the WHERE. It
     * keeps calls to USERTYPE 2 groups and only active members (h.STATUS > 0 and U.STATUS = 1). It
     * then opens the matching internal-call branch, which again ends at FROM and expects the
     * internal clause.
     */
    private final StringBuilder topSelect2 = new StringBuilder( "AND (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = ic.HUNTGROUPID) = 2 ) AND h.STATUS > 0 AND U.STATUS = 1 " +
            "UNION ALL SELECT DISTINCT h.USERID FROM HuntMembers h LEFT JOIN USERS U ON h.USERID = U.USERID WHERE h.HUNTID in ( SELECT HUNTGROUPID FROM Internalcalls inte WITH (NOLOCK) "
    );

    /**
     * Closes TOTALHUNTSUBS, a distinct count of active members across every qualifying group in
     * the filtered calls. The subquery never refers to the outer row, so each group row carries
     * the same value, which lets reportBuilder list it in the GROUP BY without splitting groups.
     */
    private final StringBuilder topSelect3 = new StringBuilder( "AND ( SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = inte.HUNTGROUPID) =2 ) " +
            "AND h.STATUS > 0 AND U.STATUS = 1) SUBCOUNT ) TOTALHUNTSUBS ");
    /**
     * Opens the derived table of one row per callee and starts TOTALCALLECOUNT1, a count of
     * distinct hunt group and user pairs. USERID becomes NULL when the leg was taken by the
     * group's own user id, so such legs never count as callees. Ends after the join, awaiting the
     * incoming where clause.
     */
    private final StringBuilder topSelect4 = new StringBuilder( "FROM (SELECT DISTINCT HUNTGROUP, HUNTTYPE, RECEIVERNAME, USERID, EMPLOYEERECORDNUMBER, TITLE, HUNTSUBSCRIBERCOUNT, HUNTGROUPID, ( SELECT COUNT(*) FROM ( SELECT DISTINCT HUNTGROUPID,USERID FROM ( SELECT ic.HUNTGROUPID ,CASE WHEN HUNTGROUPID != u.USERID THEN u.USERID END USERID FROM Incomingcalls ic WITH (NOLOCK) LEFT JOIN Users u ON u.USERID = ic.USERID ");
    /**
     * Internal half of the TOTALCALLECOUNT1 count. Here the callee is joined through ENDUSERID,
     * and the fragment again ends ready for the internal where clause.
     */
    private final StringBuilder topSelect5 = new StringBuilder( " AND( SELECT u2.USERTYPE FROM Users u2 WHERE  u2.USERID = ic.HUNTGROUPID ) = 2 UNION ALL SELECT inte.HUNTGROUPID , CASE WHEN HUNTGROUPID != u.USERID THEN u.USERID END USERID FROM Internalcalls inte WITH (NOLOCK) LEFT JOIN Users u ON u.USERID = inte.ENDUSERID ");
    /**
     * Drops the NULL callees, closes TOTALCALLECOUNT1, and starts the per-callee sums over the
     * union of legs supplied next by innerSelectForIncoming and innerSelectForInternal. Like
     * TOTALHUNTSUBS, this count ignores the outer row, so every group row shows the same total.
     */
    private final StringBuilder topSelect6 = new StringBuilder( " AND( SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = inte.HUNTGROUPID ) = 2  ) SUBCOUNT1 WHERE USERID IS NOT NULL ) AS SUBCOUNT2 " +
            ")TOTALCALLECOUNT1," +
            "SUM(RECEIVED) AS RECEIVED, SUM(ANSWERED)   AS ANSWERED, SUM(UNANSWERED) AS UNANSWERED, " +
            "SUM(SHORTDURATION)    AS SHORTDURATION, SUM(FAULT)            AS FAULT, SUM(LEGCOUNT) AS LEGCOUNT, SUM(DURATION) AS DURATION FROM ( ");

    /**
     * The same outer per-group layer as topSelect1, but without TOTALHUNTSUBS and
     * TOTALCALLECOUNT1. getTotal nests it inside selectGrandTotal, so the grand totals are summed
     * over these per-group rows.
     */
    private final StringBuilder selectTotal = new StringBuilder( " SELECT HUNTGROUP, HUNTTYPE, SUM(ANSWERED)          ANSWERED, SUM(UNANSWERED)        UNANSWERED, SUM(SHORTDURATION)     SHORTDURATION,SUM(FAULT)             FAULT, SUM(LEGCOUNT)  LEGCOUNT, SUM(DURATION)  DURATION, MAX(HUNTGROUPMAXRECEIVER)        MAXRECEIVED, " +
            "CALLEECOUNT, MAXRECEIVERNAME, MAXEMPLOYEERECORDNUMBER, MAXTITLE, HUNTSUBSCRIBERCOUNT, HUNTGROUPID, CASE WHEN (SUM(LEGCOUNT) - SUM(UNANSWERED)) > 0 THEN CAST(SUM(DURATION) / (SUM(LEGCOUNT) - SUM(UNANSWERED)) AS DECIMAL(19, 4)) ELSE 0 END AS " +
            "     AVGDURATION, " +
            "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(ANSWERED) / CAST(SUM(LEGCOUNT) AS DECIMAL(19, 4)) END   ANSWEREDRATIO, " +
            "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(UNANSWERED) / CAST(SUM(LEGCOUNT) AS DECIMAL(19, 4)) END UNANSWEREDRATIO, " +
            "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(SHORTDURATION) / CAST(SUM(LEGCOUNT) AS DECIMAL(19, 4)) END SHORTDURATIONRATIO, " +
            "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(FAULT) / CAST(SUM(LEGCOUNT) AS DECIMAL(19, 4)) END FAULTRATIO " +
            "FROM ( SELECT *, COUNT(USERID) OVER (PARTITION BY HUNTGROUPID) CALLEECOUNT, FIRST_VALUE(RECEIVERNAME) OVER ( PARTITION BY HUNTGROUP, HUNTGROUPID ORDER BY RECEIVED DESC) " +
            "       MAXRECEIVERNAME, FIRST_VALUE(EMPLOYEERECORDNUMBER) OVER ( PARTITION BY HUNTGROUP, HUNTGROUPID ORDER BY RECEIVED DESC)  " +
            "      MAXEMPLOYEERECORDNUMBER, FIRST_VALUE(TITLE) OVER ( PARTITION BY HUNTGROUP, HUNTGROUPID ORDER BY RECEIVED DESC) MAXTITLE, MAX(RECEIVED) OVER (PARTITION BY HUNTGROUP, HUNTGROUPID) " +
            "                             " +
            "HUNTGROUPMAXRECEIVER FROM (SELECT DISTINCT HUNTGROUP, HUNTTYPE, RECEIVERNAME, USERID, EMPLOYEERECORDNUMBER, TITLE, HUNTSUBSCRIBERCOUNT, HUNTGROUPID, " +
            "SUM(RECEIVED) AS RECEIVED, SUM(ANSWERED)   AS ANSWERED, SUM(UNANSWERED) AS UNANSWERED, " +
            "SUM(SHORTDURATION)    AS SHORTDURATION, SUM(FAULT)            AS FAULT, SUM(LEGCOUNT) AS LEGCOUNT, SUM(DURATION) AS DURATION FROM ( ");


    /**
     * One row per incoming call leg, with LEGCOUNT fixed at 1. ANSWERCODE 10 counts as answered,
     * 20 to 29 as unanswered and 30 as short duration whatever ISFAULT holds, so a leg can be both
     * short and a fault. RECEIVERNAME joins first name and id: FIRSTNAME Ana with USERID 42 gives
     * Ana-42, and a missing first name leaves a space before the dash. With no matching user, the
     * comparison against NULL is unknown, so RECEIVED is 0 and RECEIVERNAME is empty.
     */
    private final StringBuilder innerSelectForIncoming = new StringBuilder( " SELECT COALESCE(COMPANYNAME, ' ') PERSONNEL, (SELECT FIRSTNAME FROM Users u2 WHERE u2.USERID = ic.HUNTGROUPID) AS HUNTGROUP, " +
            "'2HUNT-GROUP'           HUNTTYPE, CASE WHEN (ANSWERCODE = 10) THEN 1 ELSE 0 END  ANSWERED, CASE WHEN (ANSWERCODE >= 20 AND ANSWERCODE < 30) THEN 1 ELSE 0 END UNANSWERED, " +
            "CASE WHEN (ANSWERCODE = 30) THEN 1 ELSE 0 END                        SHORTDURATION, CASE WHEN ISFAULT = 1 THEN 1 ELSE 0 END                              FAULT, " +
            "1                    AS LEGCOUNT, DURATION             AS DURATION, (SELECT COUNT(*) FROM (SELECT DISTINCT h.USERID FROM HuntMembers h LEFT JOIN USERS U ON h.USERID=U.USERID WHERE h" +
            ".HUNTID = ic.HUNTGROUPID AND h.STATUS > 0 AND U.STATUS = 1 ) SUBCOUNT )   AS HUNTSUBSCRIBERCOUNT, " +
            "CASE WHEN ic.HUNTGROUPID != u.USERID THEN 1 ELSE 0 END            RECEIVED, " +
            "CASE WHEN ic.HUNTGROUPID != u.USERID THEN CONCAT(CONCAT(COALESCE(u.FIRSTNAME, ' '), '-'), u.USERID) ELSE '' END           RECEIVERNAME, " +
            "ic.HUNTGROUPID, CASE WHEN HUNTGROUPID != u.USERID THEN u.USERID END USERID, u.EMPLOYEERECORDNUMBER, u.TITLE, d.DEPARTMENTNAME, s.SITENAME, c.COMPANYNAME, d.DEPARTMENTID," +
            " s.SITEID, c.COMPANYID FROM Incomingcalls ic WITH (NOLOCK) " +
            "LEFT JOIN Users u ON u.USERID = ic.USERID LEFT JOIN Department d ON d.DEPARTMENTID = u.DEFAULTDEPARTMENTID " +
            "LEFT JOIN Sites s ON s.SITEID = u.DEFAULTSITEID LEFT JOIN Company c ON c.COMPANYID = s.COMPANYID ");


    /**
     * Same SQL text as innerSelectForIncoming, used only by reportTotalBuilder. Keep the two in
     * step if the grand totals are to agree with the list rows.
     */
    private final StringBuilder innerTotalSelectForIncoming = new StringBuilder( " SELECT COALESCE(COMPANYNAME, ' ') PERSONNEL, (SELECT FIRSTNAME FROM Users u2 WHERE u2.USERID = ic.HUNTGROUPID) AS HUNTGROUP, " +
            "'2HUNT-GROUP'           HUNTTYPE, CASE WHEN (ANSWERCODE = 10) THEN 1 ELSE 0 END  ANSWERED, CASE WHEN (ANSWERCODE >= 20 AND ANSWERCODE < 30) THEN 1 ELSE 0 END UNANSWERED, " +
            "CASE WHEN (ANSWERCODE = 30) THEN 1 ELSE 0 END                        SHORTDURATION, CASE WHEN ISFAULT = 1 THEN 1 ELSE 0 END                              FAULT, " +
            "1                    AS LEGCOUNT, DURATION             AS DURATION, (SELECT COUNT(*) FROM (SELECT DISTINCT h.USERID FROM HuntMembers h LEFT JOIN USERS U ON h.USERID=U.USERID WHERE h" +
            ".HUNTID = ic.HUNTGROUPID AND h.STATUS > 0 AND U.STATUS = 1 ) SUBCOUNT )   AS HUNTSUBSCRIBERCOUNT, " +
            "CASE WHEN ic.HUNTGROUPID != u.USERID THEN 1 ELSE 0 END            RECEIVED, " +
            "CASE WHEN ic.HUNTGROUPID != u.USERID THEN CONCAT(CONCAT(COALESCE(u.FIRSTNAME, ' '), '-'), u.USERID) ELSE '' END           RECEIVERNAME, " +
            "ic.HUNTGROUPID, CASE WHEN HUNTGROUPID != u.USERID THEN u.USERID END USERID, u.EMPLOYEERECORDNUMBER, u.TITLE, d.DEPARTMENTNAME, s.SITENAME, c.COMPANYNAME, d.DEPARTMENTID," +
            " s.SITEID, c.COMPANYID FROM Incomingcalls ic WITH (NOLOCK) " +
            "LEFT JOIN Users u ON u.USERID = ic.USERID LEFT JOIN Department d ON d.DEPARTMENTID = u.DEFAULTDEPARTMENTID " +
            "LEFT JOIN Sites s ON s.SITEID = u.DEFAULTSITEID LEFT JOIN Company c ON c.COMPANYID = s.COMPANYID ");
    /**
     * Internal-call counterpart of innerSelectForIncoming. The callee comes from ENDUSERID, and
     * the group name and member count are looked up through inte.HUNTGROUPID.
     */
    private final StringBuilder innerSelectForInternal = new StringBuilder( " SELECT COALESCE(COMPANYNAME, ' ') PERSONNEL, (SELECT FIRSTNAME FROM Users u2 WHERE u2.USERID = inte.HUNTGROUPID) " +
            "AS HUNTGROUP, '2HUNT-GROUP'           HUNTTYPE, CASE WHEN (ANSWERCODE = 10) THEN 1 ELSE 0 END  ANSWERED, CASE WHEN (ANSWERCODE >= 20 AND ANSWERCODE < 30) THEN 1 ELSE 0 END UNANSWERED, " +
            "CASE WHEN (ANSWERCODE = 30) THEN 1 ELSE 0 END                        SHORTDURATION, CASE WHEN ISFAULT = 1 THEN 1 ELSE 0 END                              FAULT, 1                    AS LEGCOUNT, " +
            "DURATION             AS DURATION, (SELECT COUNT(*) FROM (SELECT DISTINCT h.USERID  FROM HuntMembers h LEFT JOIN USERS U ON h.USERID=U.USERID " +
            "WHERE h.HUNTID = inte.HUNTGROUPID AND h.STATUS > 0 AND U.STATUS = 1 ) SUBCOUNT )   AS HUNTSUBSCRIBERCOUNT, " +
            "CASE WHEN inte.HUNTGROUPID != u.USERID THEN 1 ELSE 0 END            RECEIVED, " +
            "CASE WHEN inte.HUNTGROUPID != u.USERID THEN CONCAT(CONCAT(COALESCE(u.FIRSTNAME, ' '), '-'), u.USERID) ELSE '' END           RECEIVERNAME, " +
            "inte.HUNTGROUPID, CASE WHEN HUNTGROUPID != u.USERID THEN u.USERID END USERID, u.EMPLOYEERECORDNUMBER, u.TITLE, d.DEPARTMENTNAME, s.SITENAME, c.COMPANYNAME, d.DEPARTMENTID," +
            " s.SITEID, c.COMPANYID FROM Internalcalls inte WITH (NOLOCK) " +
            "LEFT JOIN Users u ON u.USERID = inte.ENDUSERID LEFT JOIN Department d ON d.DEPARTMENTID = u.DEFAULTDEPARTMENTID " +
            "LEFT JOIN Sites s ON s.SITEID = u.DEFAULTSITEID LEFT JOIN Company c ON c.COMPANYID = s.COMPANYID ");


    /**
     * Same SQL text as innerSelectForInternal, used only when building the getTotal query.
     */
    private final StringBuilder innerTotalSelectForInternal = new StringBuilder( " SELECT COALESCE(COMPANYNAME, ' ') PERSONNEL, (SELECT FIRSTNAME FROM Users u2 WHERE u2.USERID = inte.HUNTGROUPID) " +
            "AS HUNTGROUP, '2HUNT-GROUP'           HUNTTYPE, CASE WHEN (ANSWERCODE = 10) THEN 1 ELSE 0 END  ANSWERED, CASE WHEN (ANSWERCODE >= 20 AND ANSWERCODE < 30) THEN 1 ELSE 0 END UNANSWERED, " +
            "CASE WHEN (ANSWERCODE = 30) THEN 1 ELSE 0 END                        SHORTDURATION, CASE WHEN ISFAULT = 1 THEN 1 ELSE 0 END                              FAULT, 1                    AS LEGCOUNT, " +
            "DURATION             AS DURATION, (SELECT COUNT(*) FROM (SELECT DISTINCT h.USERID  FROM HuntMembers h LEFT JOIN USERS U ON h.USERID=U.USERID " +
            "WHERE h.HUNTID = inte.HUNTGROUPID AND h.STATUS > 0 AND U.STATUS = 1 ) SUBCOUNT )   AS HUNTSUBSCRIBERCOUNT, " +
            "CASE WHEN inte.HUNTGROUPID != u.USERID THEN 1 ELSE 0 END            RECEIVED, " +
            "CASE WHEN inte.HUNTGROUPID != u.USERID THEN CONCAT(CONCAT(COALESCE(u.FIRSTNAME, ' '), '-'), u.USERID) ELSE '' END           RECEIVERNAME, " +
            "inte.HUNTGROUPID, CASE WHEN HUNTGROUPID != u.USERID THEN u.USERID END USERID, u.EMPLOYEERECORDNUMBER, u.TITLE, d.DEPARTMENTNAME, s.SITENAME, c.COMPANYNAME, d.DEPARTMENTID," +
            " s.SITEID, c.COMPANYID FROM Internalcalls inte WITH (NOLOCK) " +
            "LEFT JOIN Users u ON u.USERID = inte.ENDUSERID LEFT JOIN Department d ON d.DEPARTMENTID = u.DEFAULTDEPARTMENTID " +
            "LEFT JOIN Sites s ON s.SITEID = u.DEFAULTSITEID LEFT JOIN Company c ON c.COMPANYID = s.COMPANYID ");


    /**
     * Closes derived table A by grouping legs per group and callee, then closes B and C.
     * reportBuilder appends the min/max filter and the outer GROUP BY right after C, so the filter
     * sees per-callee rows.
     */
    private final StringBuilder closeSelect = new StringBuilder( " ) A GROUP BY HUNTGROUP, HUNTTYPE, USERID, HUNTGROUPID, RECEIVERNAME, RECEIVED, EMPLOYEERECORDNUMBER," +
            "TITLE, HUNTSUBSCRIBERCOUNT ) B  ) C  " );

    /**
     * Grand-total counterpart of closeSelect with the same closing structure. reportTotalBuilder
     * appends it before the filter.
     */
    private final StringBuilder closeSelectTotal = new StringBuilder( " ) A GROUP BY HUNTGROUP, HUNTTYPE, USERID, HUNTGROUPID, RECEIVERNAME, RECEIVED, EMPLOYEERECORDNUMBER," +
            "TITLE, HUNTSUBSCRIBERCOUNT) B  ) C  " );

    /**
     * Used twice in the detail query: once inside DENSE_RANK() OVER and once for the final row
     * order.
     */
    private final StringBuilder orderBy = new StringBuilder( " ORDER BY " );

    /**
     * Wraps the per-group rows as D, so RCOUNT is the number of groups. Grand ratios are
     * recomputed from summed counts, not averaged: a group answering 1 of 2 legs and another
     * answering 9 of 10 give 10 / 12 = 0.8333, not 0.7. Having no GROUP BY, it returns one row
     * even when no group matches.
     */
    private final StringBuilder selectGrandTotal = new StringBuilder( " SELECT COUNT(*) AS RCOUNT, SUM(ANSWERED)     GRANDANSWERED, SUM(UNANSWERED)   GRANDUNANSWERED, " +
            "SUM(SHORTDURATION)   GRANDSHORTDURATION, SUM(FAULT)           GRANDFAULT, SUM(LEGCOUNT) AS GRANDLEGCOUNT, " +
            "SUM(DURATION) AS GRANDDURATION, CASE WHEN (SUM(LEGCOUNT) - SUM(UNANSWERED)) > 0 THEN CAST(SUM(DURATION) / (SUM(LEGCOUNT) - SUM(UNANSWERED)) AS DECIMAL(19, 4)) " +
            "ELSE 0 END AS GRANDAVGDURATION, CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(ANSWERED) / CAST(SUM(LEGCOUNT) AS DECIMAL(19, 4)) END " +
            "GRANDANSWEREDRATIO, CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(UNANSWERED) / CAST(SUM(LEGCOUNT) AS DECIMAL(19, 4)) END " +
            "GRANDUNANSWEREDRATIO, CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(SHORTDURATION) / CAST(SUM(LEGCOUNT) AS DECIMAL(19, 4)) END " +
            "GRANDSHORTDURATIONRATIO, CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(FAULT) / CAST(SUM(LEGCOUNT) AS DECIMAL(19, 4)) END " +
            "GRANDFAULTRATIO FROM ( ");

    /**
     * Closes D after the per-group GROUP BY. No ORDER BY or paging follows, so the grand totals
     * cover every matching group.
     */
    private final StringBuilder closeGrandTotal = new StringBuilder( "  ) D " );

    private final StringBuilder selectSubdetailBegin = new StringBuilder( "SELECT *, MAX(DENSERANK) OVER () RCOUNT, " +
            "SUM(LEGCOUNTDETAIL) OVER ()      GRANDTOTALLEGCOUNT, " +
            "SUM(ANSWEREDDETAIL) OVER ()      GRANDTOTALANSWEREDCOUNT, " +
            "SUM(SHORTDURATIONDETAIL) OVER ()             GRANDTOTALSHORTDURATION, " +
            "SUM(UNANSWEREDDETAIL) OVER ()    GRANDTOTALUNANSWEREDCOUNT, " +
            "SUM(FAULTCOUNTDETAIL) OVER ()    GRANDTOTALFAULTCOUNT, " +
            "SUM(DURATIONDETAIL) OVER ()      GRANDTOTALDURATION, " +
            "CAST(ROUND(SUM(CAST(HUNTSUBSCRIBERCOUNT AS DECIMAL(10, 2))  " +
            "/ (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER (), 0) AS INT) AS GRANDHUNTSUBSCRIBERCOUNT, " +
            "CAST(ROUND(SUM(CAST(CALLEECOUNT AS DECIMAL(10, 2))  " +
            "/ (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER (), 0) AS INT) AS GRANDCALLEECOUNT, " +
            "CASE  WHEN (SUM(ANSWEREDDETAIL) OVER ()) > 0  THEN CAST(SUM(DURATIONDETAIL) OVER () / (SUM(ANSWEREDDETAIL) OVER ()) " +
            "AS DECIMAL(19, 4)) ELSE 0 END AS               GRANDTOTALAVGDURATION FROM (SELECT *,  " +
            "CASE  WHEN (SUM(ANSWEREDDETAIL)) > 0 THEN CAST(SUM(DURATIONDETAIL) / SUM(ANSWEREDDETAIL) AS DECIMAL(19, 4))  ELSE 0 END  " +
            "AVGDURATIONDETAIL,  " +
            "CASE WHEN LEGCOUNTDETAIL = 0 THEN 0 ELSE CAST(CAST(ANSWEREDDETAIL AS float) / CAST(LEGCOUNTDETAIL AS float) AS DECIMAL(19, 4)) END " +
            "          AS ANSWEREDRATIODETAIL, " +
            "CASE WHEN LEGCOUNTDETAIL = 0 THEN 0 ELSE CAST(CAST(FAULTCOUNTDETAIL AS float) / CAST(LEGCOUNTDETAIL AS float) AS DECIMAL(19, 4)) END " +
            "        AS FAULTRATIODETAIL, " +
            "  CASE WHEN LEGCOUNTDETAIL = 0 THEN 0 ELSE CAST(CAST(SHORTDURATIONDETAIL AS float) / CAST(LEGCOUNTDETAIL AS float) AS DECIMAL(19, 4)) END AS " +
            "SHORTDURATIONRATIODETAIL, " +
            "CASE WHEN LEGCOUNTDETAIL = 0 THEN 0 ELSE CAST(CAST(UNANSWEREDDETAIL AS float) / CAST(LEGCOUNTDETAIL AS float) AS DECIMAL(19, 4)) END " +
            "        AS UNANSWEREDCALLRATIODETAIL, " +
            " CASE WHEN LEGCOUNT = 0 THEN 0 ELSE CAST(CAST(ANSWERED AS float) / CAST(LEGCOUNT AS float) AS DECIMAL(19, 4)) END " +
            "          AS ANSWEREDRATIO, " +
            "CASE WHEN LEGCOUNT = 0 THEN 0 ELSE CAST(CAST(FAULT AS float) / CAST(LEGCOUNT AS float) AS DECIMAL(19, 4)) END " +
            "        AS FAULTRATIO,  " +
            " CASE WHEN LEGCOUNT = 0 THEN 0 ELSE CAST(CAST(SHORTDURATION AS float) / CAST(LEGCOUNT AS float) AS DECIMAL(19, 4)) END AS " +
            "SHORTDURATIONRATIO, " +
            "CASE WHEN LEGCOUNT = 0 THEN 0 ELSE CAST(CAST(UNANSWERED AS float) / CAST(LEGCOUNT AS float) AS DECIMAL(19, 4)) END " +
            "        AS UNANSWEREDRATIO FROM (SELECT HUNTGROUPID, HUNTGROUP,HUNTTYPE, " +
            "MAXRECEIVERNAME,MAXEMPLOYEERECORDNUMBER,MAXTITLE, CALLEECOUNT, " +
            "CASE WHEN ROWNOS = @limit THEN 'DIGER' ELSE DETAIL END   DETAIL,  " +
            "DENSERANK, HUNTSUBSCRIBERCOUNT, SUM(LEGCOUNTDETAIL)     LEGCOUNTDETAIL,  SUM(ANSWEREDDETAIL)     ANSWEREDDETAIL,  " +
            "SUM(SHORTDURATIONDETAIL)          SHORTDURATIONDETAIL,  SUM(FAULTCOUNTDETAIL)   FAULTCOUNTDETAIL,  " +
            "SUM(UNANSWEREDDETAIL)   UNANSWEREDDETAIL,  " +
            "SUM(DURATIONDETAIL)     DURATIONDETAIL,  LEGCOUNT, ANSWERED, UNANSWERED, SHORTDURATION, FAULT, DURATION, AVGDURATION, DISTINCTCOUNT " +
            "FROM (SELECT *, DENSE_RANK() OVER ( ");
    private final StringBuilder selectSubdetail = new StringBuilder( "     ) DENSERANK FROM (SELECT *, " +
            "CASE WHEN LEGCOUNT = 0 THEN 0 ELSE CAST(CAST(ANSWERED AS float) / CAST(LEGCOUNT AS float) AS DECIMAL(19, 4)) END AS ANSWEREDRATIO, " +
            "CASE WHEN LEGCOUNT = 0 THEN 0 ELSE CAST(CAST(UNANSWERED AS float) / CAST(LEGCOUNT AS float) AS DECIMAL(19, 4)) END AS UNANSWEREDRATIO, " +
            "CASE WHEN LEGCOUNT = 0 THEN 0 ELSE CAST(CAST(SHORTDURATION AS float) / CAST(LEGCOUNT AS float) AS DECIMAL(19, 4)) END AS SHORTDURATIONRATIO, " +
            "CASE WHEN LEGCOUNT = 0 THEN 0 ELSE CAST(CAST(FAULT AS float) / CAST(LEGCOUNT AS float) AS DECIMAL(19, 4)) END AS FAULTRATIO FROM (SELECT *, " +
            "SUM(LEGCOUNTDETAIL) OVER (PARTITION BY HUNTGROUP, HUNTGROUPID, DISTINCTCOUNT)   AS LEGCOUNT, " +
            "SUM(ANSWEREDDETAIL) OVER (PARTITION BY HUNTGROUP, HUNTGROUPID, DISTINCTCOUNT)   AS ANSWERED, " +
            "SUM(UNANSWEREDDETAIL) OVER (PARTITION BY HUNTGROUP, HUNTGROUPID, DISTINCTCOUNT) AS UNANSWERED, " +
            "SUM(SHORTDURATIONDETAIL) OVER (PARTITION BY HUNTGROUP, HUNTGROUPID, DISTINCTCOUNT) AS SHORTDURATION, " +
            "SUM(FAULTCOUNTDETAIL) OVER (PARTITION BY HUNTGROUP, HUNTGROUPID, DISTINCTCOUNT) AS FAULT, SUM(DURATIONDETAIL) OVER (PARTITION BY HUNTGROUP, HUNTGROUPID, DISTINCTCOUNT)   AS DURATION, " +
            "CASE WHEN (SUM(ANSWEREDDETAIL) OVER (PARTITION BY HUNTGROUP, HUNTGROUPID, DISTINCTCOUNT)) > 0 THEN CAST(SUM(DURATIONDETAIL) OVER " +
            "(PARTITION BY HUNTGROUP, HUNTGROUPID, DISTINCTCOUNT) /  (SUM(ANSWEREDDETAIL) OVER (PARTITION BY HUNTGROUP, HUNTGROUPID, DISTINCTCOUNT)) AS DECIMAL(19, 4)) ELSE 0 END   AS " +
            "AVGDURATION FROM (SELECT *, MAX(ROWNO) OVER (PARTITION BY HUNTGROUP, HUNTGROUPID)  AS DISTINCTCOUNT, CASE WHEN ROWNO > @limit THEN @limit ELSE ROWNO END AS ROWNOS FROM (SELECT *, ROW_NUMBER() OVER " +
            "(PARTITION BY HUNTGROUP, HUNTGROUPID ORDER BY DETAIL, HUNTGROUPID) AS ROWNO FROM (SELECT DISTINCT DETAIL,HUNTSUBSCRIBERCOUNT, HUNTGROUPID, HUNTGROUP, HUNTTYPE,   " +
            "SUM(LEGCOUNTDETAIL) OVER (PARTITION BY HUNTGROUP, HUNTGROUPID, HUNTTYPE, DETAIL)   AS LEGCOUNTDETAIL,  SUM(ANSWEREDDETAIL) OVER " +
            "(PARTITION BY HUNTGROUP, HUNTGROUPID, HUNTTYPE, DETAIL)   AS ANSWEREDDETAIL,  " +
            "SUM(UNANSWEREDDETAIL) OVER (PARTITION BY HUNTGROUP, HUNTGROUPID, HUNTTYPE, DETAIL) AS UNANSWEREDDETAIL,  SUM(SHORTDURATIONDETAIL)      " +
            "OVER (PARTITION BY HUNTGROUP, HUNTGROUPID, HUNTTYPE, DETAIL)                  AS SHORTDURATIONDETAIL,  " +
            "SUM(FAULTCOUNTDETAIL) OVER (PARTITION BY HUNTGROUP, HUNTGROUPID, HUNTTYPE, DETAIL) AS FAULTCOUNTDETAIL,  " +
            "SUM(DURATIONDETAIL) OVER (PARTITION BY HUNTGROUP, HUNTGROUPID, HUNTTYPE, DETAIL)   AS DURATIONDETAIL,  " +
            "COUNT(USERID) OVER (PARTITION BY HUNTGROUPID )                          CALLEECOUNT, " +
            "FIRST_VALUE(RECEIVERNAME) OVER (PARTITION BY HUNTGROUP, HUNTGROUPID ORDER BY RECEIVED DESC) MAXRECEIVERNAME, " +
            "FIRST_VALUE(EMPLOYEERECORDNUMBER) OVER ( PARTITION BY HUNTGROUP, HUNTGROUPID ORDER BY RECEIVED DESC)  " +
            "             MAXEMPLOYEERECORDNUMBER, FIRST_VALUE(TITLE) OVER ( PARTITION BY HUNTGROUP, HUNTGROUPID ORDER BY RECEIVED DESC)  " +
            "      MAXTITLE, MAX(RECEIVED) OVER (PARTITION BY HUNTGROUP, HUNTGROUPID)   HUNTGROUPMAXRECEIVER  FROM (SELECT DISTINCT " +
            "DETAIL,RECEIVERNAME, EMPLOYEERECORDNUMBER,TITLE,  HUNTSUBSCRIBERCOUNT, HUNTGROUPID,  HUNTGROUP, USERID, HUNTTYPE,  " +
            "SUM(LEGCOUNTDETAIL) AS  LEGCOUNTDETAIL,  SUM(ANSWEREDDETAIL) AS ANSWEREDDETAIL,  SUM(UNANSWEREDDETAIL) AS UNANSWEREDDETAIL," +
            "  SUM(SHORTDURATIONDETAIL) AS SHORTDURATIONDETAIL,  SUM(FAULTCOUNTDETAIL)  AS FAULTCOUNTDETAIL,   SUM(DURATIONDETAIL) AS DURATIONDETAIL,    SUM(RECEIVED)  AS   RECEIVED  FROM ( ");

    /**
     * One row per incoming leg for the breakdown. :detail is not a JDBC parameter;
     * reportBuilderDetail replaces it with a column name as plain text, so DETAIL holds that
     * column's value for the leg. Unlike the list query, SHORTDURATIONDETAIL counts code 30 only
     * when ISFAULT = 0. The HUNTTYPE values start with a digit, 1 for non-hunt rows and 2 for hunt
     * rows, which makes them sort in that order.
     */
    private final StringBuilder incomingDetailQuery = new StringBuilder( " SELECT HUNTGROUPID, :detail AS DETAIL, CASE WHEN HUNTGROUPID IS NULL OR HUNTGROUPID = 0 " +
            "OR (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = ic.HUNTGROUPID) != 2 THEN 'NON-HUNT-GROUP' ELSE (SELECT FIRSTNAME FROM Users u2 WHERE u2.USERID = ic.HUNTGROUPID) END " +
            "AS HUNTGROUP, CASE WHEN HUNTGROUPID IS NOT NULL AND HUNTGROUPID != 0 AND (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = ic.HUNTGROUPID) = 2 THEN '2HUNT-GROUP'  " +
            "ELSE '1NON-HUNT-GROUP' END HUNTTYPE,  1    AS LEGCOUNTDETAIL,  CASE WHEN (ANSWERCODE = 10) THEN 1 ELSE 0 END   ANSWEREDDETAIL,  " +
            "CASE WHEN (ANSWERCODE >= 20 AND ANSWERCODE < 30) THEN 1 ELSE 0 END  UNANSWEREDDETAIL,  " +
            "CASE WHEN (ANSWERCODE = 30) AND ISFAULT = 0 THEN 1 ELSE 0 END       SHORTDURATIONDETAIL,  CASE WHEN ISFAULT = 1 THEN 1 ELSE 0 END     FAULTCOUNTDETAIL,  " +
            "DURATION    AS DURATIONDETAIL,  (SELECT COUNT(*) FROM (SELECT DISTINCT h.USERID FROM HuntMembers h LEFT JOIN USERS U ON h.USERID = U.USERID" +
            " WHERE h.HUNTID = ic.HUNTGROUPID  AND h.STATUS > 0 AND U.STATUS = 1) SUBCOUNT) AS HUNTSUBSCRIBERCOUNT, " +
            "CASE WHEN HUNTGROUPID != u.USERID THEN u.USERID END  USERID,  " +
            "CASE WHEN ic.HUNTGROUPID != u.USERID THEN CONCAT(CONCAT(COALESCE(u.FIRSTNAME, ' '), '-'), u.USERID)  " +
            "ELSE '' END   RECEIVERNAME,  CASE WHEN ic.HUNTGROUPID != u.USERID THEN 1 ELSE 0 END               RECEIVED, " +
            "EMPLOYEERECORDNUMBER, TITLE, DEPARTMENTNAME,SITENAME, COMPANYNAME,  d.DEPARTMENTID,  s.SITEID, " +
            "c.COMPANYID FROM Incomingcalls ic WITH (NOLOCK)  LEFT JOIN Users u ON u.USERID = ic.USERID  LEFT JOIN Department d ON d.DEPARTMENTID" +
            " = u.DEFAULTDEPARTMENTID  LEFT JOIN Sites s ON s.SITEID = u.DEFAULTSITEID  LEFT JOIN Company c ON c.COMPANYID = s.COMPANYID ");


    /**
     * Internal-call counterpart of incomingDetailQuery, with the callee taken from ENDUSERID. Its
     * :detail is replaced in the same string pass.
     */
    private final StringBuilder internalDetailQuery = new StringBuilder( " SELECT HUNTGROUPID, :detail AS DETAIL, CASE WHEN HUNTGROUPID IS NULL OR HUNTGROUPID = 0" +
            " OR (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = inte.HUNTGROUPID) != 2 THEN 'NON-HUNT-GROUP' ELSE (SELECT FIRSTNAME FROM Users u2 " +
            "WHERE u2.USERID = inte.HUNTGROUPID) END AS HUNTGROUP, CASE WHEN HUNTGROUPID IS NOT NULL AND HUNTGROUPID != 0 AND (SELECT u2.USERTYPE " +
            "FROM Users u2 WHERE u2.USERID = inte.HUNTGROUPID) = 2 THEN '2HUNT-GROUP'  ELSE '1NON-HUNT-GROUP' END HUNTTYPE,  1    AS LEGCOUNTDETAIL, " +
            " CASE WHEN (ANSWERCODE = 10) THEN 1 ELSE 0 END   ANSWEREDDETAIL,  " +
            "CASE WHEN (ANSWERCODE >= 20 AND ANSWERCODE < 30) THEN 1 ELSE 0 END  UNANSWEREDDETAIL,  " +
            "CASE WHEN (ANSWERCODE = 30) AND ISFAULT = 0 THEN 1 ELSE 0 END       SHORTDURATIONDETAIL,  " +
            "CASE WHEN ISFAULT = 1 THEN 1 ELSE 0 END     FAULTCOUNTDETAIL,  DURATION    AS DURATIONDETAIL," +
            "  (SELECT COUNT(*) FROM (SELECT DISTINCT h.USERID FROM HuntMembers h LEFT JOIN USERS U ON h.USERID = U.USERID" +
            " WHERE h.HUNTID = inte.HUNTGROUPID  AND h.STATUS > 0 AND U.STATUS = 1) SUBCOUNT) AS HUNTSUBSCRIBERCOUNT, " +
            "CASE WHEN HUNTGROUPID != u.USERID THEN u.USERID END  USERID,  " +
            "CASE WHEN inte.HUNTGROUPID != u.USERID THEN CONCAT(CONCAT(COALESCE(u.FIRSTNAME, ' '), '-'), u.USERID)  " +
            "ELSE '' END   RECEIVERNAME,  CASE WHEN inte.HUNTGROUPID != u.USERID THEN 1 ELSE 0 END               RECEIVED, " +
            "EMPLOYEERECORDNUMBER, TITLE, DEPARTMENTNAME,SITENAME, COMPANYNAME,  d.DEPARTMENTID,  s.SITEID, " +
            "c.COMPANYID FROM Internalcalls inte WITH (NOLOCK)   LEFT JOIN Users u ON u.USERID = inte.ENDUSERID  LEFT JOIN Department d ON d.DEPARTMENTID = u.DEFAULTDEPARTMENTID  " +
            "LEFT JOIN Sites s ON s.SITEID = u.DEFAULTSITEID  LEFT JOIN Company c ON c.COMPANYID = s.COMPANYID ");


    /**
     * Groups legs per detail value and callee, then closes every nested layer up to F. The min/max
     * filter from HuntCallReportUtility comes next, so it filters the fully windowed detail rows.
     */
    private final StringBuilder closeGroupByBeforeFilter = new StringBuilder( ") A GROUP BY DETAIL,HUNTSUBSCRIBERCOUNT,HUNTGROUPID,HUNTGROUP,USERID,HUNTTYPE,RECEIVERNAME,EMPLOYEERECORDNUMBER,TITLE ) B) C) D) E) E1) E2) F " );

    private final StringBuilder closeGroupBy = new StringBuilder( " GROUP BY  CASE WHEN ROWNOS = @limit THEN 'DIGER' ELSE DETAIL END ,HUNTGROUPID,HUNTGROUP,HUNTTYPE,MAXRECEIVERNAME,MAXEMPLOYEERECORDNUMBER, MAXTITLE,CALLEECOUNT,DENSERANK,HUNTSUBSCRIBERCOUNT,LEGCOUNT,ANSWERED,UNANSWERED,SHORTDURATION, FAULT,DURATION,AVGDURATION,DISTINCTCOUNT ) G " +
            "GROUP BY DETAIL,HUNTGROUPID,HUNTGROUP,HUNTTYPE,MAXRECEIVERNAME,MAXEMPLOYEERECORDNUMBER,MAXTITLE,CALLEECOUNT,DENSERANK,HUNTSUBSCRIBERCOUNT," +
            "LEGCOUNTDETAIL,ANSWEREDDETAIL,SHORTDURATIONDETAIL,FAULTCOUNTDETAIL,UNANSWEREDDETAIL,DURATIONDETAIL," +
            "LEGCOUNT,ANSWERED,UNANSWERED,SHORTDURATION,FAULT,DURATION,AVGDURATION,DISTINCTCOUNT) Z  "
    );

    /**
     * Builds the list query, logs it at debug level, and maps each row into an entity with an
     * actionable hunt-group link.
     */
    @Override
    public List<HuntCalleeGroupEntity> getCallList(CallListReportNuxtRequest reportInput) {
        StringBuilder query = reportBuilder(reportInput);
        getLogger().debug("QUERY:: " + query);

        return jdbcTemplate.query(query.toString(), (rs, rowNum) -> {
            // Only the link gets a null id for a NULL HUNTGROUPID. The huntId field below reads 0
            // in that case, because ResultSet.getLong returns 0 for SQL NULL.
            Long huntId = rs.getObject("HUNTGROUPID") == null ? null : rs.getLong("HUNTGROUPID");
            // A NULL or empty group name is shown as ?, both as the link text and in the link
            // values.
            String huntName = !StringUtils.hasLength(rs.getString("HUNTGROUP")) ? "?" : rs.getString("HUNTGROUP");
            return  HuntCalleeGroupEntity.builder()
                    .huntGroup(ActionableData.builder().text(huntName).values(ReportUtility.buildActionableDataValues("hunt-group", "huntGroup", huntName, huntId)).build())
                    .huntType(rs.getString("HUNTTYPE"))
                    .huntId(rs.getLong("HUNTGROUPID"))
                    .answeredCount(rs.getLong("ANSWERED"))
                    .answeredRatio(rs.getDouble("ANSWEREDRATIO"))
                    .unansweredCount(rs.getLong("UNANSWERED"))
                    .unansweredRatio(rs.getDouble("UNANSWEREDRATIO"))
                    .shortDurationCount(rs.getLong("SHORTDURATION"))
                    .shortDurationRatioValue(rs.getDouble("SHORTDURATIONRATIO"))
                    .faultCount(rs.getLong("FAULT"))
                    .faultRatioValue(rs.getDouble("FAULTRATIO"))
                    .legCount(rs.getLong("LEGCOUNT"))
                    .durationValue(rs.getLong("DURATION"))
                    .avgDuration(rs.getDouble("AVGDURATION"))
                    .personnel(rs.getString("MAXRECEIVERNAME"))
                    .employeeRecordNumber(rs.getString("MAXEMPLOYEERECORDNUMBER"))
                    .title(rs.getString("MAXTITLE"))
                    .huntGroupMemberCount(rs.getInt("HUNTSUBSCRIBERCOUNT"))
                    .totalHuntSubs(rs.getLong("TOTALHUNTSUBS"))
                    .calleeCount(rs.getInt("CALLEECOUNT") )
                    .totalCalleeCount(rs.getLong("TOTALCALLECOUNT1"))
                    .build();
        });
    }

    /**
     * Runs the detail query and maps each row with its group-level, detail-level and grand-total
     * figures. Detail ratios are read with getFloat, while group ratios use getDouble.
     */
    @Override
    public List<HuntCalleeGroupEntity> getCallDetails(CallListReportNuxtRequest reportInput) {
        StringBuilder query = reportBuilderDetail(reportInput);
        getLogger().debug("QUERY:: " + query);
        // Defaults to 5 when the request has no row count. It is bound positionally to the only ?
        // in the query, the one after DECLARE @limit int =.
        Object limit = Objects.nonNull(reportInput.getRow()) ? reportInput.getRow() : 5;

        return jdbcTemplate.query(query.toString(), (rs, rowNum) -> {
            // Here the id is an Integer, and the link is built by the single-value helper without
            // the group name, unlike getCallList.
            Integer huntId = rs.getObject("HUNTGROUPID") == null ? null : rs.getInt("HUNTGROUPID");
            String huntName = !StringUtils.hasLength(rs.getString("HUNTGROUP")) ? "?" : rs.getString("HUNTGROUP");
            return  HuntCalleeGroupEntity.builder()
                    .huntGroup(ActionableData.builder().text(huntName).values(ReportUtility.buildActionableDataValue("hunt-group", "huntGroup", huntId)).build())
                    .huntType(rs.getString("HUNTTYPE"))
                    .huntGroupName(!StringUtils.hasLength(rs.getString("HUNTGROUP")) ? "?" : rs.getString("HUNTGROUP"))
                    .detail(rs.getString("DETAIL"))
                    .huntId(rs.getLong("HUNTGROUPID"))
                    .personnel(rs.getString("MAXRECEIVERNAME"))
                    .employeeRecordNumber(rs.getString("MAXEMPLOYEERECORDNUMBER"))
                    .title(rs.getString("MAXTITLE"))
                    .huntGroupMemberCount(rs.getInt("HUNTSUBSCRIBERCOUNT"))
                    .totalHuntSubs(rs.getLong("GRANDHUNTSUBSCRIBERCOUNT"))
                    .legCount(rs.getLong("LEGCOUNT"))
                    .legCountDetail(rs.getLong("LEGCOUNTDETAIL"))
                    .grandTotalLegCount(rs.getLong("GRANDTOTALLEGCOUNT"))
                    .answeredCount(rs.getLong("ANSWERED"))
                    .answeredCountDetail(rs.getLong("ANSWEREDDETAIL"))
                    .grandTotalAnsweredCount(rs.getLong("GRANDTOTALANSWEREDCOUNT"))
                    .answeredRatio(rs.getDouble("ANSWEREDRATIO"))
                    .answeredRatioDetail(rs.getFloat("ANSWEREDRATIODETAIL"))
                    .unansweredCount(rs.getLong("UNANSWERED"))
                    .unansweredCountDetail(rs.getLong("UNANSWEREDDETAIL"))
                    .grandTotalUnansweredCount(rs.getLong("GRANDTOTALUNANSWEREDCOUNT"))
                    .unansweredRatio(rs.getDouble("UNANSWEREDRATIO"))
                    .unansweredRatioDetail(rs.getFloat("UNANSWEREDCALLRATIODETAIL"))
                    .shortDurationCount(rs.getLong("SHORTDURATION"))
                    .grandTotalShortDuration(rs.getLong("GRANDTOTALSHORTDURATION"))
                    .shortDurationCountDetail(rs.getLong("SHORTDURATIONDETAIL"))
                    .shortDurationRatioValue(rs.getDouble("SHORTDURATIONRATIO"))
                    .shortDurationRatioDetail(rs.getFloat("SHORTDURATIONRATIODETAIL"))
                    .faultCount(rs.getLong("FAULT"))
                    .faultCountDetail(rs.getLong("FAULTCOUNTDETAIL"))
                    .grandTotalFaultCount(rs.getLong("GRANDTOTALFAULTCOUNT"))
                    .faultRatioValue(rs.getDouble("FAULTRATIO"))
                    .faultRatioDetail(rs.getFloat("FAULTRATIODETAIL"))
                    .calleeCount(rs.getInt("CALLEECOUNT") )
                    .totalCalleeCount(rs.getLong("GRANDCALLEECOUNT"))
                    .durationValue(rs.getLong("DURATION"))
                    .durationDetail(rs.getLong("DURATIONDETAIL"))
                    .grandTotalDuration(rs.getLong("GRANDTOTALDURATION"))
                    .avgDuration(rs.getDouble("AVGDURATION"))
                    .avgDurationDetail(rs.getDouble("AVGDURATIONDETAIL"))
                    .grandTotalAvgDuration(rs.getDouble("GRANDTOTALAVGDURATION"))
                    .rCount(rs.getLong("RCOUNT"))
                    .distinctCount(rs.getInt("DISTINCTCOUNT"))
                    .denseRank(rs.getInt("DENSERANK"))
                    .build();
        }, limit);
    }

    /**
     * queryForObject needs exactly one row, which the ungrouped aggregate always yields. When no
     * group matches, the SUMs and ratios come back NULL and getLong and getDouble read them as 0,
     * while GRANDAVGDURATION falls to its ELSE 0.
     */
    @Override
    public CountsOfHuntGroupReport getTotal(CallListReportNuxtRequest reportInput) {
        StringBuilder query = reportTotalBuilder(reportInput);

        return jdbcTemplate.queryForObject(query.toString(), (rs, rowNum) -> CountsOfHuntGroupReport.builder()
                .answeredCount(rs.getLong("GRANDANSWERED"))
                .answeredRatio(rs.getDouble("GRANDANSWEREDRATIO"))
                .unansweredCount(rs.getLong("GRANDUNANSWERED"))
                .unansweredRatio(rs.getDouble("GRANDUNANSWEREDRATIO"))
                .shortDurationCount(rs.getLong("GRANDSHORTDURATION"))
                .shortDurationRatio(rs.getDouble("GRANDSHORTDURATIONRATIO"))
                .faultCount(rs.getLong("GRANDFAULT"))
                .faultRatio(rs.getDouble("GRANDFAULTRATIO"))
                .internalLegCount(rs.getLong("GRANDLEGCOUNT"))
                .internalDuration(rs.getLong("GRANDDURATION"))
                .averageDuration(rs.getDouble("GRANDAVGDURATION"))
                .rCount(rs.getLong("RCOUNT"))
                .build());
    }

    /**
     * Builds the paged per-group list query from the request's filters, sort and page.
     */
    private StringBuilder reportBuilder(CallListReportNuxtRequest request) {
        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);

        StringBuilder query = new StringBuilder();
        // A leading minus means descending. It is stripped only for the key lookup, because
        // setOrderAndSort reads the direction from the original sort. A null sort reaches the
        // switch there and throws NullPointerException.
        String tempSort = request.getSort();
        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        }
        ReportHelper.delegateSizeOfReports(Long.valueOf(request.getPerPage()), request.getTop());
        // Each fragment ends just after a FROM and its joins, and the where clause that follows
        // must fit there. The USERTYPE = 2 condition is added after both inner selects, so only
        // hunt-group legs enter the sums.
        query.append(topSelect1)
                .append(clauses.getIncoming()).append(topSelect2)
                .append(clauses.getInternalEnd()).append(topSelect3)
                .append(topSelect4).append(clauses.getIncoming()).append(topSelect5).append(clauses.getInternalEnd()).append(topSelect6)
                .append(innerSelectForIncoming).append(clauses.getIncoming()).append(" AND (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = ic.HUNTGROUPID) = 2  ")
                .append(" UNION ALL ").append(innerSelectForInternal).append(clauses.getInternalEnd()).append(" AND (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = inte.HUNTGROUPID) = 2  ").append(closeSelect);
        // The filter applies to derived table C before the outer GROUP BY. TOTALHUNTSUBS and
        // TOTALCALLECOUNT1 are grouped on as plain outer columns, which does not split groups
        // because each is constant across rows.
        query.append(HuntCallReportUtility.unitMinMaxValueFilterWhereClause(request))
                .append(" GROUP BY HUNTGROUP, HUNTTYPE, HUNTGROUPID, CALLEECOUNT, MAXRECEIVERNAME, MAXEMPLOYEERECORDNUMBER, MAXTITLE, HUNTSUBSCRIBERCOUNT , TOTALHUNTSUBS,TOTALCALLECOUNT1")
                .append(orderBy).append(setOrderAndSort(request, tempSort));
        // OFFSET and FETCH need the ORDER BY above, which setOrderAndSort always fills, falling
        // back to HUNTGROUP for unknown keys.
        query
                .append(" OFFSET ")
                .append(ReportHelper.resolveOffset(request))
                .append(" ROWS FETCH NEXT ")
                .append(ReportHelper.resolveFetch(request))
                .append(" ROWS ONLY");
        return query;
    }

    /**
     * Builds the paged detail query, broken down by the detail column chosen in the request.
     */
    private StringBuilder reportBuilderDetail(CallListReportNuxtRequest request) {
        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
        // A column name inserted as SQL text, not a bound value, in both detail queries.
        String detail = HuntCallReportUtility.getRowDetailColumnName(request);

        StringBuilder query = new StringBuilder();
        String tempSort = request.getSort();
        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        }
        ReportHelper.delegateSizeOfReports(Long.valueOf(request.getPerPage()), request.getTop());
        // The order key is added twice: here inside DENSE_RANK, so each group's rank follows the
        // same ordering as the final rows, and again at the end.
        query.append(declare).append("?").append("; ").append(selectSubdetailBegin).append(orderBy).append(setOrderAndSort(request, tempSort))
                .append(selectSubdetail).append(incomingDetailQuery).append(clauses.getIncoming()).append(" AND (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = ic.HUNTGROUPID) = 2  ")
                .append(" UNION ALL ").append(internalDetailQuery).append(clauses.getInternalEnd()).append(" AND (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = inte.HUNTGROUPID) = 2  ").append(closeGroupByBeforeFilter);
        // The min/max filter lands after layer F, before the DIGER merge in closeGroupBy; paging
        // then applies to the merged rows.
        query.append(HuntCallReportUtility.unitMinMaxValueFilterWhereClause(request))
                .append(closeGroupBy)
                .append(orderBy).append(setOrderAndSort(request, tempSort));
        query
                .append(" OFFSET ")
                .append(ReportHelper.resolveOffset(request))
                .append(" ROWS FETCH NEXT ")
                .append(ReportHelper.resolveFetch(request))
                .append(" ROWS ONLY");

        // Replaces every :detail on the finished string, one in each detail query, leaving the
        // shared fragment fields untouched.
        query = new StringBuilder(query.toString().replace(":detail", detail));

        getLogger().debug("QUERY:: " + query.toString());
        return query;
    }

    /**
     * Builds the grand-total query. There is no ORDER BY or paging, so the totals span every
     * matching group rather than one page.
     */
    private StringBuilder reportTotalBuilder(CallListReportNuxtRequest request) {
        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);

        StringBuilder query = new StringBuilder();
        // " UNION ALL" has no trailing space; the leading space of innerTotalSelectForInternal
        // keeps the two tokens apart.
        query.append(selectGrandTotal).append(selectTotal).append(innerTotalSelectForIncoming).append(clauses.getIncoming()).append(" AND (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = ic.HUNTGROUPID) = 2  ")
                .append(" UNION ALL").append(innerTotalSelectForInternal).append(clauses.getInternalEnd()).append(" AND (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = inte.HUNTGROUPID) = 2  ").append(closeSelectTotal);
        query.append(HuntCallReportUtility.unitMinMaxValueFilterWhereClause(request))
                .append(" GROUP BY HUNTGROUP, HUNTTYPE, HUNTGROUPID, CALLEECOUNT, MAXRECEIVERNAME, MAXEMPLOYEERECORDNUMBER, MAXTITLE, HUNTSUBSCRIBERCOUNT ")
                .append(closeGrandTotal);
        return query;
    }

    /**
     * Maps the request's sort key to SQL columns, with DESC when the original sort starts with a
     * minus. For example, -legCount gives " LEGCOUNT DESC, HUNTGROUP , HUNTGROUPID ", where the
     * secondary HUNTGROUP has no direction and so sorts ascending. The HUNTGROUPID tie-break is
     * appended on every path, so equal keys keep a fixed order from page to page.
     */
    private StringBuilder setOrderAndSort(CallListReportNuxtRequest request, String sort) {
        StringBuilder orderKey = new StringBuilder();
        switch (sort) {
            case "huntGroup":
                orderKey.append(" HUNTGROUP ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "legCount":
                orderKey.append(" LEGCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", HUNTGROUP ");
                break;
            case "answeredCount":
                orderKey.append(" ANSWERED ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", HUNTGROUP ");
                break;
            case "answeredCallRatio":
                orderKey.append(" ANSWEREDRATIO ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", HUNTGROUP ");
                break;
            case "unansweredCount":
                orderKey.append(" UNANSWERED ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", HUNTGROUP ");
                break;
            case "unansweredCallRatio":
                orderKey.append(" UNANSWEREDRATIO ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", HUNTGROUP ");
                break;
            case "shortDurationCount":
                orderKey.append(" SHORTDURATION ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", HUNTGROUP ");
                break;
            case "shortDurationRatio":
                orderKey.append(" SHORTDURATIONRATIO ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", HUNTGROUP ");
                break;
            case "faultCount":
                orderKey.append(" FAULT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", HUNTGROUP ");
                break;
            case "faultRatio":
                orderKey.append(" FAULTRATIO ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", HUNTGROUP ");
                break;
            case "duration":
                orderKey.append(" DURATION ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", HUNTGROUP ");
                break;
            case "averageDuration":
                orderKey.append(" AVGDURATION ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", HUNTGROUP ");
                break;
            case "huntGroupMemberCount":
                orderKey.append(" HUNTSUBSCRIBERCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", HUNTGROUP ");
                break;
            case "calleeCount":
                orderKey.append(" CALLEECOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", HUNTGROUP ");
                break;
            case "mostCalled":
                orderKey.append(" MAXRECEIVERNAME ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", HUNTGROUP ");
                break;
            // Unknown keys, including the empty string left by a sort of just "-", fall back to
            // ascending group name and ignore any minus.
            default:
                orderKey.append(" HUNTGROUP ").append(" ASC ");
                break;

        }
        orderKey.append(", HUNTGROUPID ");
        return orderKey;
    }

    /**
     * Constructor injection; the JdbcTemplate passed here is the one every query in the class
     * uses.
     */
    public HuntCalleeAllGroupNuxtRepository(final JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }
}
