/*
 * Builds and runs the SQL behind a paged hunt-group callee report in which each line is a site
 * (site name, dash, site id), and also builds the grand-total row for it, all through a Spring
 * JdbcTemplate. Both public methods put one script together from the same fixed fragments. That
 * script declares a row-limit variable, then a DATA common table expression that unions incoming,
 * outgoing and internal call legs and folds them into per-site, per-hunt-group sums, then a
 * DENSE_RANK wrapper that numbers the sites. getCallList keeps one page of ranks and maps each row
 * to HuntCalleeEntity. getTotal keeps every rank and sums it into a single
 * CountsOfHuntGroupReport. The request decides which legs are unioned, the where clauses, the
 * filters, the sort column and the page window, so the two builders must stay in step for the
 * totals to match the list.
 */
package com.evberex.communicationsuite.repositories.reports.grid.hunt.callee.list;

import com.evberex.communicationsuite.models.entities.reports.grid.hunt.HuntCalleeEntity;
import com.evberex.communicationsuite.models.entities.reports.summary.CountsOfHuntGroupReport;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.hunt.callee.list.IHuntCalleeSiteListRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Spring repository whose SQL fragments are only ever read. Every script starts from a fresh local
 * StringBuilder and copies the fragments in through append, so the fields never change after
 * construction and one instance builds the same text for every request.
 */
@Repository
public class HuntCalleeSiteListRepository implements IHuntCalleeSiteListRepository, LoggerSupport {
    /**
     * Set once by the constructor and used by both public methods to run the finished script with
     * no bound arguments.
     */
    private JdbcTemplate jdbcTemplate;

    /**
     * Joins the per-source leg selects. UNION ALL keeps duplicate rows, and that matters because
     * every row is one leg that counts as 1. It also means all four inner selects must list the
     * same columns in the same order, PERSONNEL through COMPANYID, or the union fails or shifts
     * values into the wrong columns.
     */
    private final StringBuilder union = new StringBuilder(" UNION ALL ");
    /**
     * Opens the script. The builders append the request's row value after it, or 5 when that is
     * null, and then a semicolon. The semicolon ends the DECLARE statement so the WITH that
     * follows is read as a common table expression rather than as part of the DECLARE.
     */
    private final StringBuilder declareStart = new StringBuilder("DECLARE @limit int =  ");
    /**
     * Opens the DATA common table expression. Its closing parenthesis is the last character of
     * closeSelect, so with, select and closeSelect must always be appended together and in that
     * order.
     */
    private final StringBuilder with = new StringBuilder(" WITH DATA AS ( ");
    /**
     * One row per incoming leg, joined to the leg's user and to that user's default department,
     * site and company. If the leg's user is the hunt group itself, PERSONNEL becomes
     * '0Unanswered' and every descriptive column becomes '0'. Otherwise PERSONNEL is the site
     * name, a dash and the site id, for example 'Main-12', or ' -' when the user has no site,
     * because CONCAT treats NULL as empty. ANSWERCODE 10 counts into ANSWERED, ANSWERCODE 30
     * without a fault counts into SHORTDURATIONCOUNT, and ISFAULT 1 counts into FAULTCOUNT. The
     * plain and TOTAL columns are filled and the INTERNAL columns are zero.
     */
    private final StringBuilder innerSelectForIncoming =
            new StringBuilder(" SELECT " +
                    "CASE WHEN HUNTGROUPID = u.USERID " +
                    "THEN '0Unanswered' " +
                    "ELSE CONCAT(CONCAT(COALESCE(SITENAME, ' '), '-'), s.SITEID) " +
                    "END PERSONNEL, " +

                    " CASE WHEN HUNTGROUPID IS NULL OR HUNTGROUPID = 0 OR (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = ic.HUNTGROUPID) != 2 " +
                    "THEN 'NON-HUNT-GROUP' ELSE " +
                    " (SELECT FIRSTNAME FROM Users u2 WHERE u2.USERID = ic.HUNTGROUPID) END AS HUNTGROUP," +

                    //hunt type for order

                    " CASE WHEN HUNTGROUPID IS NOT NULL AND HUNTGROUPID != 0 AND (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = ic.HUNTGROUPID) = 2 " +
                    "THEN '2HUNT-GROUP' ELSE '1NON-HUNT-GROUP' END " +
                    "                                       HUNTTYPE, " +

                    "1        AS LEGCOUNT, " +
                    "CASE WHEN (ANSWERCODE = 10) THEN 1 ELSE 0 END " +
                    " ANSWERED, " +
                    "CASE WHEN (ANSWERCODE=30) AND ISFAULT=0 THEN 1 ELSE 0 END SHORTDURATIONCOUNT, " +
                    "CASE WHEN ISFAULT = 1 " +
                    "THEN " +
                    " 1 " +
                    " ELSE 0 " +
                    "   END " +
                    " FAULTCOUNT, " +
                    "DURATION, " +
                    "0        AS INTERNALLEGCOUNT, " +
                    "0        AS INTERNALANSWERED, " +
                    "0        AS INTERNALSHORTDURATIONCOUNT, " +
                    "0        AS INTERNALFAULTCOUNT, " +
                    "0        AS INTERNALDURATION, " +
                    "1        AS TOTALLEGCOUNT, " +
                    "CASE WHEN (ANSWERCODE = 10) THEN 1 ELSE 0 END " +
                    " TOTALANSWERED, " +
                    "CASE WHEN (ANSWERCODE=30) AND ISFAULT=0 THEN 1 ELSE 0 END TOTALSHORTDURATIONCOUNT, " +
                    "CASE WHEN ISFAULT = 1 " +
                    "THEN " +
                    " 1 " +
                    " ELSE 0 " +
                    "   END " +
                    " TOTALFAULTCOUNT, " +
                    "DURATION AS TOTALDURATION, " +
                    "CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE u.USERID END USERID, " +
                    "CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE u.EMPLOYEERECORDNUMBER END EMPLOYEERECORDNUMBER, " +
                    " CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE u.TITLE END TITLE, " +

                    "CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE d.DEPARTMENTNAME END DEPARTMENTNAME, " +
                    "CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE s.SITENAME END SITENAME, " +
                    "CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE c.COMPANYNAME END COMPANYNAME, " +
                    "CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE d.DEPARTMENTID END DEPARTMENTID, " +
                    "CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE s.SITEID END SITEID, " +
                    "CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE c.COMPANYID END COMPANYID " +
                    "FROM Incomingcalls ic " +
                    "LEFT JOIN Users u ON u.USERID = ic.USERID " +
                    "LEFT JOIN Department d ON d.DEPARTMENTID = u.DEFAULTDEPARTMENTID LEFT JOIN Sites s ON s.SITEID = u.DEFAULTSITEID " +
                    "LEFT JOIN Company c ON c.COMPANYID = s.COMPANYID ");

    /**
     * Outgoing legs, joined on the caller's USERID. Each row gets the fixed label 'OUTGOING' and
     * the type '0OUTGOING' instead of a hunt-group lookup, so every outgoing leg of a site falls
     * into a single line. The external and TOTAL columns carry the counts, and the INTERNAL
     * columns are zero, the same as for incoming rows.
     */
    private final StringBuilder innerSelectForOutgoing = new StringBuilder(" SELECT CASE WHEN HUNTGROUPID = u.USERID " +
            "THEN '0Unanswered' " + "ELSE CONCAT(CONCAT(COALESCE(SITENAME, ' '), '-'), s.SITEID) " +
            "END PERSONNEL, " +

            "'OUTGOING' AS HUNTGROUP, " + "'0OUTGOING' AS HUNTTYPE, " +
            "1          AS LEGCOUNT, " + "CASE WHEN (ANSWERCODE = 10) THEN 1 ELSE 0 END " +
            " ANSWERED, " + "CASE WHEN (ANSWERCODE=30) AND ISFAULT=0 THEN 1 ELSE 0 END SHORTDURATIONCOUNT, " +
            "CASE WHEN ISFAULT = 1 " + "THEN " + " 1 " + " ELSE 0 " + "   END " + " FAULTCOUNT, " +
            "DURATION, " + "0          AS INTERNALLEGCOUNT, " + "0        AS INTERNALANSWERED, " +
            "0        AS INTERNALSHORTDURATIONCOUNT, " + "0        AS INTERNALFAULTCOUNT, " +
            "0          AS INTERNALDURATION, " +
            "1          AS TOTALLEGCOUNT, " + "CASE WHEN (ANSWERCODE = 10) THEN 1 ELSE 0 END " +
            " TOTALANSWERED, " + "CASE WHEN (ANSWERCODE=30) AND ISFAULT=0 THEN 1 ELSE 0 END TOTALSHORTDURATIONCOUNT, " +
            "CASE WHEN ISFAULT = 1 " + "THEN " + " 1 " + " ELSE 0 " + "   END " + " TOTALFAULTCOUNT, " +
            "DURATION   AS TOTALDURATION, " + "CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE u.USERID END USERID, " +
            "CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE u.EMPLOYEERECORDNUMBER END EMPLOYEERECORDNUMBER, " +
            " CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE u.TITLE END TITLE, " +
            "CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE d.DEPARTMENTNAME END DEPARTMENTNAME, " +
            "CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE s.SITENAME END SITENAME, " +
            "CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE c.COMPANYNAME END COMPANYNAME, " +
            "CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE d.DEPARTMENTID END DEPARTMENTID, " +
            "CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE s.SITEID END SITEID, " +
            "CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE c.COMPANYID END COMPANYID " + "FROM Outgoingcalls oc " +
            "LEFT JOIN Users u ON u.USERID = oc.USERID " +
            "LEFT JOIN Department d ON d.DEPARTMENTID = u.DEFAULTDEPARTMENTID LEFT JOIN Sites s ON s.SITEID = u.DEFAULTSITEID " +
            "LEFT JOIN Company c ON c.COMPANYID = s.COMPANYID ");

    /**
     * Internal legs seen from the starting user, joined on STARTERUSERID and labelled 'OUTGOING'
     * like the outgoing select, so they land on the same site line as outgoing legs. Only the
     * INTERNAL and TOTAL columns are filled. For example, an answered 30-second leg gives
     * INTERNALLEGCOUNT 1, INTERNALANSWERED 1, INTERNALDURATION 30 and TOTALDURATION 30, with
     * LEGCOUNT 0, which keeps TOTAL equal to external plus internal on every row.
     */
    private final StringBuilder innerSelectForStarterInternal = new StringBuilder(" SELECT CASE WHEN HUNTGROUPID = u.USERID " +
            "THEN '0Unanswered' " + "ELSE CONCAT(CONCAT(COALESCE(SITENAME, ' '), '-'), s.SITEID) " + "END PERSONNEL, " +

            "'OUTGOING' AS HUNTGROUP,  " + "'0OUTGOING'AS HUNTTYPE, " +
            "0          AS LEGCOUNT, "
            + "0          AS ANSWERED, " + "0          AS SHORTDURATIONCOUNT, " + "0          AS FAULTCOUNT, "
            + "0          AS DURATION, " + "1          AS INTERNALLEGCOUNT, " +
            "CASE WHEN (ANSWERCODE = 10) THEN 1 ELSE 0 END " +
            " INTERNALANSWERED, " + "CASE WHEN (ANSWERCODE=30) AND ISFAULT=0 THEN 1 ELSE 0 END INTERNALSHORTDURATIONCOUNT, "
            + "CASE WHEN ISFAULT = 1 " + "THEN " + " 1 " + " ELSE 0 " + "   END " + " INTERNALFAULTCOUNT, " +
            "DURATION   AS INTERNALDURATION, " +
            "1          AS TOTALLEGCOUNT, " + "CASE WHEN (ANSWERCODE = 10) THEN 1 ELSE 0 END " +
            " TOTALANSWERED, " + "CASE WHEN (ANSWERCODE=30) AND ISFAULT=0 THEN 1 ELSE 0 END TOTALSHORTDURATIONCOUNT, " +
            "CASE WHEN ISFAULT = 1 " + "THEN " + " 1 " + " ELSE 0 " + "   END " + " TOTALFAULTCOUNT, " +
            "DURATION   AS TOTALDURATION, " + "CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE u.USERID END USERID, " +
            "CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE u.EMPLOYEERECORDNUMBER END EMPLOYEERECORDNUMBER, " +
            " CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE u.TITLE END TITLE, " +
            "CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE d.DEPARTMENTNAME END DEPARTMENTNAME, " +
            "CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE s.SITENAME END SITENAME, " +
            "CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE c.COMPANYNAME END COMPANYNAME, " +
            "CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE d.DEPARTMENTID END DEPARTMENTID, " +
            "CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE s.SITEID END SITEID, " +
            "CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE c.COMPANYID END COMPANYID " +
            "FROM Internalcalls ints WITH (NOLOCK) " +
            "LEFT JOIN Users u ON u.USERID = ints.STARTERUSERID " +
            "LEFT JOIN Department d ON d.DEPARTMENTID = u.DEFAULTDEPARTMENTID LEFT JOIN Sites s ON s.SITEID = u.DEFAULTSITEID " +
            "LEFT JOIN Company c ON c.COMPANYID = s.COMPANYID ");

    /**
     * Internal legs seen from the receiving user, joined on ENDUSERID, with the same hunt-group
     * test as incoming rows. HUNTGROUP is the FIRSTNAME of the hunt-group user when the id is
     * non-null, non-zero and that user's USERTYPE is 2, and 'NON-HUNT-GROUP' otherwise. HUNTTYPE
     * is '2HUNT-GROUP' or '1NON-HUNT-GROUP' to match. If the id matches no Users row, the type
     * test yields NULL: HUNTGROUP then takes the FIRSTNAME subquery, which is NULL, while HUNTTYPE
     * falls to '1NON-HUNT-GROUP'. The mapper later shows that NULL as '?'.
     */
    private final StringBuilder innerSelectForEndInternal = new StringBuilder(" SELECT CASE WHEN HUNTGROUPID = u.USERID " +
            "THEN '0Unanswered' " +
            "ELSE CONCAT(CONCAT(COALESCE(SITENAME, ' '), '-'), s.SITEID) " +
            "END PERSONNEL, " +

            " CASE WHEN HUNTGROUPID IS NULL OR HUNTGROUPID = 0 OR (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = inte.HUNTGROUPID) != 2 " +
            "THEN 'NON-HUNT-GROUP' ELSE " +
            " (SELECT FIRSTNAME FROM Users u2 WHERE u2.USERID = inte.HUNTGROUPID) END AS HUNTGROUP," +

            // for order purpose
            " CASE WHEN HUNTGROUPID IS NOT NULL AND HUNTGROUPID != 0 AND (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = inte.HUNTGROUPID) = 2 " +
            "THEN '2HUNT-GROUP' ELSE '1NON-HUNT-GROUP' END " +
            "                                         HUNTTYPE, " +

            "0          AS LEGCOUNT, " +
            "0          AS ANSWERED, " +
            "0          AS SHORTDURATIONCOUNT, " +
            "0          AS FAULTCOUNT, " +
            "0          AS DURATION, " +
            "1          AS INTERNALLEGCOUNT, " +
            "CASE WHEN (ANSWERCODE = 10) THEN 1 ELSE 0 END " +
            " INTERNALANSWERED, " +
            "CASE WHEN (ANSWERCODE=30) AND ISFAULT=0 THEN 1 ELSE 0 END INTERNALSHORTDURATIONCOUNT, " +
            "CASE WHEN ISFAULT = 1 " +
            "THEN " +
            " 1 " +
            " ELSE 0 " +
            "   END " +
            " INTERNALFAULTCOUNT, " +
            "DURATION   AS INTERNALDURATION, " +
            "1          AS TOTALLEGCOUNT, " +
            "CASE WHEN (ANSWERCODE = 10) THEN 1 ELSE 0 END " +
            " TOTALANSWERED, " +
            "CASE WHEN (ANSWERCODE=30) AND ISFAULT=0 THEN 1 ELSE 0 END TOTALSHORTDURATIONCOUNT, " +
            "CASE WHEN ISFAULT = 1 " +
            "THEN " +
            " 1 " +
            " ELSE 0 " +
            "   END " +
            " TOTALFAULTCOUNT, " +
            "DURATION   AS TOTALDURATION, " +
            "CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE u.USERID END USERID, " +
            "CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE u.EMPLOYEERECORDNUMBER END EMPLOYEERECORDNUMBER, " +
            " CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE u.TITLE END TITLE, " +

            "CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE d.DEPARTMENTNAME END DEPARTMENTNAME, " +
            "CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE s.SITENAME END SITENAME, " +
            "CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE c.COMPANYNAME END COMPANYNAME, " +
            "CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE d.DEPARTMENTID END DEPARTMENTID, " +
            "CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE s.SITEID END SITEID, " +
            "CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE c.COMPANYID END COMPANYID " +
            "FROM Internalcalls inte WITH (NOLOCK) " +
            "LEFT JOIN Users u ON u.USERID = inte.ENDUSERID " +
            "LEFT JOIN Department d ON d.DEPARTMENTID = u.DEFAULTDEPARTMENTID LEFT JOIN Sites s ON s.SITEID = u.DEFAULTSITEID " +
            "LEFT JOIN Company c ON c.COMPANYID = s.COMPANYID ");

    private final StringBuilder select = new StringBuilder(" SELECT " +
            "PERSONNEL, " +
            "CASE WHEN ROWNOS = @limit THEN 'DIGER' ELSE HUNTGROUP END " +
            "    HUNTGROUP, " +
            "CASE WHEN ROWNOS = @limit THEN 'DIGER' ELSE HUNTTYPE END " +
            "            HUNTTYPE, " +
            "SUM(LEGCOUNT) LEGCOUNT, " +
            "SUM(ANSWERED) ANSWERED, " +
            "SUM(SHORTDURATIONCOUNT) SHORTDURATIONCOUNT, " +
            "SUM(FAULTCOUNT) FAULTCOUNT, " +
            "SUM(DURATION) DURATION, " +
            "CASE WHEN (SUM(ANSWERED)) > 0 THEN " +
            "CAST(SUM(DURATION) / SUM(ANSWERED) AS DECIMAL(19, 4)) ELSE 0 END AVGDURATION, " +
            "SUM(INTERNALLEGCOUNT) INTERNALLEGCOUNT, " +
            "SUM(INTERNALANSWERED) INTERNALANSWERED, " +
            "SUM(INTERNALSHORTDURATIONCOUNT) INTERNALSHORTDURATIONCOUNT, " +
            "SUM(INTERNALFAULTCOUNT) INTERNALFAULTCOUNT, " +
            "SUM(INTERNALDURATION) INTERNALDURATION, " +
            "CASE WHEN (SUM(INTERNALANSWERED)) > 0 THEN " +
            "CAST(SUM(INTERNALDURATION) / SUM(INTERNALANSWERED) AS DECIMAL(19, 4)) ELSE 0 END INTERNALAVGDURATION, " +
            "SUM(TOTALLEGCOUNT) TOTALLEGCOUNT, " +
            "SUM(TOTALANSWERED) TOTALANSWERED, " +
            "SUM(TOTALSHORTDURATIONCOUNT) TOTALSHORTDURATIONCOUNT, " +
            "SUM(TOTALFAULTCOUNT) TOTALFAULTCOUNT, " +
            "SUM(TOTALDURATION) TOTALDURATION, " +
            "CASE WHEN (SUM(TOTALANSWERED)) > 0 THEN " +
            "CAST(SUM(TOTALDURATION) / SUM(TOTALANSWERED) AS DECIMAL(19, 4)) ELSE 0 END TOTALAVGDURATION, " +
            "OVERALLLEGCOUNT, " +
            "OVERALLANSWERED, " +
            "OVERALLSHORTDURATIONCOUNT, " +
            "OVERALLFAULTCOUNT, " +
            "OVERALLDURATION, " +
            "OVERALLAVGDURATION, " +
            "OVERALLINTERNALLEGCOUNT, " +
            "OVERALLINTERNALANSWERED, " +
            "OVERALLINTERNALSHORTDURATIONCOUNT, " +
            "OVERALLINTERNALFAULTCOUNT, " +
            "OVERALLINTERNALDURATION, " +
            "OVERALLINTERNALAVGDURATION, " +
            "OVERALLTOTALLEGCOUNT, " +
            "OVERALLTOTALANSWERED, " +
            "OVERALLTOTALSHORTDURATIONCOUNT, " +
            "OVERALLTOTALFAULTCOUNT, " +
            "OVERALLTOTALDURATION, " +
            "OVERALLTOTALAVGDURATION, " +
            "SITENAME, " +
            "COMPANYNAME, " +
            "SITEID, " +
            "COMPANYID, " +
            "DISTINCTCOUNT FROM " +
            "( " +
            "SELECT *, " +
            "SUM(LEGCOUNT) OVER (PARTITION BY PERSONNEL, DISTINCTCOUNT) " +
            "        AS OVERALLLEGCOUNT, " +
            "SUM(ANSWERED) OVER (PARTITION BY PERSONNEL, DISTINCTCOUNT) " +
            "        AS OVERALLANSWERED, " +
            "SUM(SHORTDURATIONCOUNT) OVER (PARTITION BY PERSONNEL, DISTINCTCOUNT) " +
            "        AS OVERALLSHORTDURATIONCOUNT, " +
            "SUM(FAULTCOUNT) OVER (PARTITION BY PERSONNEL, DISTINCTCOUNT) " +
            "        AS OVERALLFAULTCOUNT, " +
            "SUM(DURATION) OVER (PARTITION BY PERSONNEL, DISTINCTCOUNT) " +
            "        AS OVERALLDURATION, " +
            "CASE WHEN (SUM(ANSWERED) OVER (PARTITION BY PERSONNEL, DISTINCTCOUNT)) > 0 " +
            "THEN CAST(SUM(DURATION) OVER (PARTITION BY PERSONNEL, DISTINCTCOUNT) /" +
            " (SUM(ANSWERED) OVER (PARTITION BY PERSONNEL, DISTINCTCOUNT)) AS DECIMAL(19, 4)) ELSE 0 " +
            "END AS OVERALLAVGDURATION, " +
            "SUM(INTERNALLEGCOUNT) OVER (PARTITION BY PERSONNEL, DISTINCTCOUNT) AS OVERALLINTERNALLEGCOUNT, " +
            "SUM(INTERNALANSWERED) OVER (PARTITION BY PERSONNEL, DISTINCTCOUNT)" +
            " AS OVERALLINTERNALANSWERED, " +
            "SUM(INTERNALSHORTDURATIONCOUNT) OVER (PARTITION BY PERSONNEL, DISTINCTCOUNT)" +
            " AS OVERALLINTERNALSHORTDURATIONCOUNT, " +
            "SUM(INTERNALFAULTCOUNT) OVER (PARTITION BY PERSONNEL, DISTINCTCOUNT)" +
            " AS OVERALLINTERNALFAULTCOUNT, " +
            "SUM(INTERNALDURATION) OVER (PARTITION BY PERSONNEL, DISTINCTCOUNT) AS OVERALLINTERNALDURATION, " +
            "CASE WHEN (SUM(INTERNALANSWERED) OVER (PARTITION BY PERSONNEL, DISTINCTCOUNT)) > 0 THEN " +
            "CAST(SUM(INTERNALDURATION) OVER (PARTITION BY PERSONNEL, DISTINCTCOUNT) /" +
            " (SUM(INTERNALANSWERED) OVER (PARTITION BY PERSONNEL, DISTINCTCOUNT)) AS DECIMAL(19, 4)) ELSE 0 " +
            "END AS OVERALLINTERNALAVGDURATION, " +
            "SUM(TOTALLEGCOUNT) OVER (PARTITION BY PERSONNEL, DISTINCTCOUNT) " +
            "   AS OVERALLTOTALLEGCOUNT, " +
            "SUM(TOTALANSWERED) OVER (PARTITION BY PERSONNEL, DISTINCTCOUNT) " +
            "   AS OVERALLTOTALANSWERED, " +
            "SUM(TOTALSHORTDURATIONCOUNT) OVER (PARTITION BY PERSONNEL, DISTINCTCOUNT) " +
            "   AS OVERALLTOTALSHORTDURATIONCOUNT, " +
            "SUM(TOTALFAULTCOUNT) OVER (PARTITION BY PERSONNEL, DISTINCTCOUNT) " +
            "   AS OVERALLTOTALFAULTCOUNT, " +
            "SUM(TOTALDURATION) OVER (PARTITION BY PERSONNEL, DISTINCTCOUNT) " +
            "   AS OVERALLTOTALDURATION, " +
            "CASE WHEN (SUM(TOTALANSWERED) OVER (PARTITION BY PERSONNEL, DISTINCTCOUNT)) > 0 " +
            "THEN CAST(SUM(TOTALDURATION) OVER (PARTITION BY PERSONNEL, DISTINCTCOUNT) /" +
            " (SUM(TOTALANSWERED) OVER (PARTITION BY PERSONNEL, DISTINCTCOUNT))" +
            " AS DECIMAL(19, 4)) ELSE 0 " +
            "END AS OVERALLTOTALAVGDURATION " +
            "FROM (SELECT *, CASE WHEN ROWNO > @limit " +
            "THEN @limit ELSE ROWNO END AS ROWNOS, " +
            "MAX(ROWNO) OVER (PARTITION BY PERSONNEL) " +
            "    AS DISTINCTCOUNT " +
            "FROM ( " +
            "SELECT *, " +
            "ROW_NUMBER() OVER (PARTITION BY PERSONNEL ORDER BY HUNTGROUP, HUNTTYPE) " +
            "AS ROWNO " +
            "FROM " +
            "(SELECT DISTINCT PERSONNEL, HUNTGROUP, HUNTTYPE, " +
            "SUM(LEGCOUNT) OVER (PARTITION BY PERSONNEL, HUNTTYPE, HUNTGROUP) " +
            "        AS LEGCOUNT, " +
            "SUM(ANSWERED) OVER (PARTITION BY PERSONNEL, HUNTTYPE, HUNTGROUP) " +
            "        AS ANSWERED, " +
            "SUM(SHORTDURATIONCOUNT) OVER (PARTITION BY PERSONNEL, HUNTTYPE, HUNTGROUP) " +
            "        AS SHORTDURATIONCOUNT, " +
            "SUM(FAULTCOUNT) OVER (PARTITION BY PERSONNEL, HUNTTYPE, HUNTGROUP) " +
            "        AS FAULTCOUNT, " +
            "SUM(DURATION) OVER (PARTITION BY PERSONNEL, HUNTTYPE, HUNTGROUP) " +
            "        AS DURATION, " +
            "SUM(INTERNALLEGCOUNT) OVER (PARTITION BY PERSONNEL, HUNTTYPE, HUNTGROUP)" +
            " AS INTERNALLEGCOUNT, " +
            "SUM(INTERNALANSWERED) OVER (PARTITION BY PERSONNEL, HUNTTYPE, HUNTGROUP)" +
            " AS INTERNALANSWERED, " +
            "SUM(INTERNALSHORTDURATIONCOUNT) OVER (PARTITION BY PERSONNEL, HUNTTYPE, HUNTGROUP) " +
            "AS INTERNALSHORTDURATIONCOUNT, " +
            "SUM(INTERNALFAULTCOUNT) OVER (PARTITION BY PERSONNEL, HUNTTYPE, HUNTGROUP)" +
            " AS INTERNALFAULTCOUNT, " +
            "SUM(INTERNALDURATION) OVER (PARTITION BY PERSONNEL, HUNTTYPE, HUNTGROUP)" +
            " AS INTERNALDURATION, " +
            "SUM(TOTALLEGCOUNT) OVER (PARTITION BY PERSONNEL, HUNTTYPE, HUNTGROUP) " +
            "   AS TOTALLEGCOUNT, " +
            "SUM(TOTALANSWERED) OVER (PARTITION BY PERSONNEL, HUNTTYPE, HUNTGROUP) " +
            "   AS TOTALANSWERED, " +
            "SUM(TOTALSHORTDURATIONCOUNT) OVER (PARTITION BY PERSONNEL, HUNTTYPE, HUNTGROUP) " +
            "   AS TOTALSHORTDURATIONCOUNT, " +
            "SUM(TOTALFAULTCOUNT) OVER (PARTITION BY PERSONNEL, HUNTTYPE, HUNTGROUP) " +
            "   AS TOTALFAULTCOUNT, " +
            "SUM(TOTALDURATION) OVER (PARTITION BY PERSONNEL, HUNTTYPE, HUNTGROUP) " +
            "   AS TOTALDURATION, SITENAME, COMPANYNAME, SITEID, COMPANYID FROM ( ");

    private final StringBuilder closeSelect = new StringBuilder(" ) A ) B ) C ) D ) " +
            " E" + " GROUP BY PERSONNEL, CASE WHEN ROWNOS = @limit THEN 'DIGER' ELSE HUNTGROUP END, " +
            "CASE WHEN ROWNOS = @limit THEN 'DIGER' ELSE HUNTTYPE END, OVERALLLEGCOUNT, OVERALLANSWERED, " +
            "OVERALLFAULTCOUNT, OVERALLSHORTDURATIONCOUNT, OVERALLDURATION, OVERALLAVGDURATION, OVERALLINTERNALLEGCOUNT," +
            " OVERALLINTERNALANSWERED, OVERALLINTERNALSHORTDURATIONCOUNT, OVERALLINTERNALFAULTCOUNT, OVERALLINTERNALDURATION," +
            " OVERALLINTERNALAVGDURATION, OVERALLTOTALLEGCOUNT, OVERALLTOTALANSWERED, OVERALLTOTALSHORTDURATIONCOUNT," +
            " OVERALLTOTALFAULTCOUNT, OVERALLTOTALDURATION, OVERALLTOTALAVGDURATION, SITENAME, COMPANYNAME, SITEID," +
            " COMPANYID, DISTINCTCOUNT) " );

    /**
     * Starts the ranking layer over DATA. The ORDER BY inside DENSE_RANK comes from
     * setDenseRankOrderAndSort, and that ordering ends at PERSONNEL, so all rows of one site share
     * a rank and DENSERANK numbers sites rather than rows.
     */
    private final StringBuilder selectOutput = new StringBuilder(" " +
            "SELECT * FROM (SELECT *, " +
            "DENSE_RANK() OVER ( ");
    /**
     * The builders append the unit and value filter text right after this fragment, as the WHERE
     * of the select that computes DENSE_RANK. Window functions are evaluated after WHERE, so sites
     * are filtered first and the remaining sites are ranked without gaps.
     */
    private final StringBuilder closeDenseRank = new StringBuilder(" ) AS DENSERANK FROM (SELECT * FROM DATA) " +
            "RANKEDDATA ");
    /**
     * Names the ranked set so that the outer WHERE can test DENSERANK. A window alias cannot be
     * referenced in the WHERE of the same select that computes it.
     */
    private final StringBuilder closeOutput = new StringBuilder(" ) DATAWRAPPER ");

    /**
     * Used only by the totals script, where it wraps the whole ranked output. MAX(DENSERANK) gives
     * the number of sites left after filtering, and the sums add up every merged row. When nothing
     * is left, the aggregate still returns one row of NULL sums, the CASE averages fall to 0, and
     * getLong and getDouble read the NULLs as 0.
     */
    private final StringBuilder selectGrandTotal = new StringBuilder(" SELECT MAX(DENSERANK) AS RCOUNT," +
            " SUM(LEGCOUNT) AS GRANDLEGCOUNT," +
            " SUM(ANSWERED)         AS GRANDANSWERED," +
            " SUM(SHORTDURATIONCOUNT)         AS GRANDSHORTDURATIONCOUNT," +
            " SUM(FAULTCOUNT)         AS GRANDFAULTCOUNT," +
            " SUM(DURATION)         AS GRANDDURATION," +
            " CASE WHEN (SUM(ANSWERED)) > 0 THEN CAST(SUM(DURATION) / (SUM(ANSWERED)) AS " +
            "DECIMAL(19, 4)) ELSE 0 END AS GRANDAVGDURATION," +
            " SUM(INTERNALLEGCOUNT) AS GRANDINTERNALLEGCOUNT," +
            " SUM(INTERNALANSWERED) AS GRANDINTERNALANSWERED," +
            " SUM(INTERNALSHORTDURATIONCOUNT) AS GRANDINTERNALSHORTDURATIONCOUNT," +
            " SUM(INTERNALFAULTCOUNT) AS GRANDINTERNALFAULTCOUNT," +
            " SUM(INTERNALDURATION) AS GRANDINTERNALDURATION," +
            " CASE WHEN (SUM(INTERNALANSWERED)) > 0 THEN CAST(SUM(INTERNALDURATION) / (SUM(INTERNALANSWERED)) AS" +
            " DECIMAL(19, 4)) ELSE 0 END AS GRANDINTERNALAVGDURATION," +
            " SUM(TOTALLEGCOUNT)    AS GRANDTOTALLEGCOUNT," +
            " SUM(TOTALANSWERED)    AS GRANDTOTALANSWERED," +
            " SUM(TOTALSHORTDURATIONCOUNT)    AS GRANDTOTALSHORTDURATIONCOUNT," +
            " SUM(TOTALFAULTCOUNT)    AS GRANDTOTALFAULTCOUNT," +
            " SUM(TOTALDURATION)    AS GRANDTOTALDURATION," +
            " CASE WHEN (SUM(TOTALANSWERED)) > 0 THEN CAST(SUM(TOTALDURATION) / " +
            "(SUM(TOTALANSWERED)) AS DECIMAL(19, 4)) ELSE 0 END AS GRANDTOTALAVGDURATION " +
            "FROM ( ");
    /**
     * Closes the derived table opened by selectGrandTotal. The alias F is required because every
     * derived table in the FROM clause must be named.
     */
    private final StringBuilder closeGrandTotal = new StringBuilder(" ) F ");
    /**
     * Prefix used both for the ordering inside DENSE_RANK and for the final page ordering. Each
     * use is followed by text from the sort helpers, and those helpers always return at least '
     * PERSONNEL ', so the ORDER BY is never left empty.
     */
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");


    /*Returns data list*/
    @Override
    public List<HuntCalleeEntity> getCallList(CallListReportRequest reportInput) {
        // reportBuilder writes every request value, filters included, into the text, so the query
        // below runs it with no arguments.
        StringBuilder query = reportBuilder(reportInput);

        // Maps one row per site line. A null or empty PERSONNEL or HUNTGROUP becomes '?'. SITEID
        // and COMPANYID come back as 0 on rows where the leg user is the hunt group. The plain
        // columns hold the line's own sums, the OVERALL columns hold the site's totals repeated on
        // each of its rows, DISTINCTCOUNT holds the number of lines before merging, and DENSERANK
        // holds the site's position in the chosen ordering.
        return jdbcTemplate.query(query.toString(), (rs, rowNum) ->
                HuntCalleeEntity.builder()
                        .personnel(StringUtils.isEmpty(rs.getString("PERSONNEL")) ? "?" : rs.getString("PERSONNEL"))
                        .huntGroup(StringUtils.isEmpty(rs.getString("HUNTGROUP")) ? "?" : rs.getString("HUNTGROUP"))
                        .huntType(rs.getString("HUNTTYPE")).externalLegCount(rs.getLong("LEGCOUNT"))
                        .externalAnsweredCount(rs.getLong("ANSWERED"))
                        .externalShortDurationCount(rs.getLong("SHORTDURATIONCOUNT"))
                        .externalFaultCount(rs.getLong("FAULTCOUNT")).externalDuration(rs.getLong("DURATION"))
                        .externalAverageDuration(rs.getDouble("AVGDURATION"))
                        .internalLegCount(rs.getLong("INTERNALLEGCOUNT"))
                        .internalAnsweredCount(rs.getLong("INTERNALANSWERED"))
                        .internalShortDurationCount(rs.getLong("INTERNALSHORTDURATIONCOUNT"))
                        .internalFaultCount(rs.getLong("INTERNALFAULTCOUNT"))
                        .internalDuration(rs.getLong("INTERNALDURATION"))
                        .internalAverageDuration(rs.getDouble("INTERNALAVGDURATION"))
                        .totalLegCount(rs.getLong("TOTALLEGCOUNT"))
                        .totalAnsweredCount(rs.getLong("TOTALANSWERED"))
                        .totalShortDurationCount(rs.getLong("TOTALSHORTDURATIONCOUNT"))
                        .totalFaultCount(rs.getLong("TOTALFAULTCOUNT")).totalDuration(rs.getLong("TOTALDURATION"))
                        .totalAverageDuration(rs.getDouble("TOTALAVGDURATION"))
                        .overallExternalLegCount(rs.getLong("OVERALLLEGCOUNT"))
                        .overallExternalAnsweredCount(rs.getLong("OVERALLANSWERED"))
                        .overallExternalShortDurationCount(rs.getLong("OVERALLSHORTDURATIONCOUNT"))
                        .overallExternalFaultCount(rs.getLong("OVERALLFAULTCOUNT"))
                        .overallExternalDuration(rs.getLong("OVERALLDURATION"))
                        .overallExternalAverageDuration(rs.getDouble("OVERALLAVGDURATION"))
                        .overallInternalLegCount(rs.getLong("OVERALLINTERNALLEGCOUNT"))
                        .overallInternalAnsweredCount(rs.getLong("OVERALLINTERNALANSWERED"))
                        .overallInternalShortDurationCount(rs.getLong("OVERALLINTERNALSHORTDURATIONCOUNT"))
                        .overallInternalFaultCount(rs.getLong("OVERALLINTERNALFAULTCOUNT"))
                        .overallInternalDuration(rs.getLong("OVERALLINTERNALDURATION"))
                        .overallInternalAverageDuration(rs.getDouble("OVERALLINTERNALAVGDURATION"))
                        .overallTotalLegCount(rs.getLong("OVERALLTOTALLEGCOUNT"))
                        .overallTotalAnsweredCount(rs.getLong("OVERALLTOTALANSWERED"))
                        .overallTotalShortDurationCount(rs.getLong("OVERALLTOTALSHORTDURATIONCOUNT"))
                        .overallTotalFaultCount(rs.getLong("OVERALLTOTALFAULTCOUNT"))
                        .overallTotalDuration(rs.getLong("OVERALLTOTALDURATION"))
                        .overallTotalAverageDuration(rs.getDouble("OVERALLTOTALAVGDURATION"))
                        .siteName(rs.getString("SITENAME"))
                        .companyName(rs.getString("COMPANYNAME")).siteId(rs.getLong("SITEID"))
                        .companyId(rs.getLong("COMPANYID")).distinctCount(rs.getInt("DISTINCTCOUNT"))
                        .denseRank(rs.getInt("DENSERANK")).build());
    }

    /*Return Grand total which depends on report criteria*/

    @Override
    public CountsOfHuntGroupReport getTotal(CallListReportRequest reportInput) {
        // Builds the totals script from the same request and fragments as the list, so the unioned
        // legs, where clauses and filters are the same for both.
        StringBuilder query = reportTotalBuilder(reportInput);

        // queryForObject expects exactly one row. The outer aggregate has no GROUP BY, so it
        // returns one row even when no site matches. rCount receives MAX(DENSERANK), which is the
        // number of sites available for paging.
        return jdbcTemplate.queryForObject(query.toString(), (rs, rowNum) ->
                CountsOfHuntGroupReport.builder()
                        .externalLegCount(rs.getLong("GRANDLEGCOUNT"))
                        .externalAnsweredCount(rs.getLong("GRANDANSWERED"))
                        .externalShortDurationCount(rs.getLong("GRANDSHORTDURATIONCOUNT"))
                        .externalFaultCount(rs.getLong("GRANDFAULTCOUNT"))
                        .externalDuration(rs.getLong("GRANDDURATION"))
                        .externalAverageDuration(rs.getDouble("GRANDAVGDURATION"))
                        .internalLegCount(rs.getLong("GRANDINTERNALLEGCOUNT"))
                        .internalAnsweredCount(rs.getLong("GRANDINTERNALANSWERED"))
                        .internalShortDurationCount(rs.getLong("GRANDINTERNALSHORTDURATIONCOUNT"))
                        .internalFaultCount(rs.getLong("GRANDINTERNALFAULTCOUNT"))
                        .internalDuration(rs.getLong("GRANDINTERNALDURATION"))
                        .internalAverageDuration(rs.getDouble("GRANDINTERNALAVGDURATION"))
                        .totalLegCount(rs.getLong("GRANDTOTALLEGCOUNT"))
                        .totalAnsweredCount(rs.getLong("GRANDTOTALANSWERED"))
                        .totalShortDurationCount(rs.getLong("GRANDTOTALSHORTDURATIONCOUNT"))
                        .totalFaultCount(rs.getLong("GRANDTOTALFAULTCOUNT"))
                        .totalDuration(rs.getLong("GRANDTOTALDURATION"))
                        .totalAverageDuration(rs.getDouble("GRANDTOTALAVGDURATION"))
                        .rCount(rs.getLong("RCOUNT"))
                        .build()
        );
    }

    /*Builds report query to get Report List*/
    private StringBuilder reportBuilder(CallListReportRequest request) {
        // FilterSelector supplies one where clause per leg source, and each clause is appended
        // right after its inner select. The hunt-only conditions below start with AND, so each
        // clause has to already open a WHERE.
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        StringBuilder query = new StringBuilder();
        // Range filter on DISTINCTCOUNT, built first so its emptiness can decide whether the value
        // filters begin with WHERE or with AND.
        StringBuilder rowDetailCountFilter = new StringBuilder(unitMinMaxWhereString(request));
        boolean isShowInternalCalls = request.isShowInternalCalls();
        // Built before assembly so it can go at the very end. It orders the rows of the returned
        // page, while the ranking inside DENSE_RANK uses its own ordering that stops at PERSONNEL.
        String order = setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()).toString();
        // Head of the script: the @limit declaration, DATA, the layer selects and the incoming
        // legs, which are always included. Without includeNonHunt, only incoming legs whose hunt
        // group id belongs to a USERTYPE 2 user are kept. A leg with a null hunt group id is
        // dropped as well, because the subquery then finds no row and the comparison is not true.
        query.append(declareStart).append(Objects.nonNull(request.getRow()) ? request.getRow()
                : 5).append(";").append(with).append(select).append(innerSelectForIncoming).append(clauses.getIncoming()).append(!request.isIncludeNonHunt() ?
                " AND (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = ic.HUNTGROUPID) = 2 " : "");
        // Internal legs seen from the receiving user are added whenever internal calls are shown,
        // whatever includeOutgoing is set to.
        if (isShowInternalCalls) {
            query.append(union).append(innerSelectForEndInternal).append(clauses.getInternalEnd())
                    .append(!request.isIncludeNonHunt() ?
                            " AND (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = inte.HUNTGROUPID) = 2 " : "");
        }
        // Outgoing legs are optional. The starter side of internal calls is nested inside this
        // branch, so it is unioned only when both includeOutgoing and showInternalCalls are set.
        // For example, internal on and outgoing off gives incoming legs plus end-side internal
        // legs only.
        if (request.isIncludeOutgoing()) {
            // The hunt-only condition tests oc.HUNTGROUPID and can drop outgoing legs, but the
            // rows it keeps still carry the fixed 'OUTGOING' label.
            query.append(union).append(innerSelectForOutgoing).append(clauses.getOutgoing()).append(!request.isIncludeNonHunt() ?
                    " AND (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = oc.HUNTGROUPID) = 2 " : "");
            if (isShowInternalCalls) {
                // Each appended condition uses the alias of the select it follows (ic, inte, oc or
                // ints), because the correlated subquery refers to that alias and fails under any
                // other.
                query.append(union).append(innerSelectForStarterInternal).append(clauses.getInternalStarter()).append(!request.isIncludeNonHunt() ?
                        " AND (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = ints.HUNTGROUPID) = 2 " : "");
            }
        }
        // Closes DATA, ranks the sites, applies the unit and value filters inside the ranked
        // select, and keeps ranks start + 1 through start + length. With start 20 and length 10,
        // the page holds the sites ranked 21 to 30 with all of their rows, so the number of rows
        // can be larger than length. The final ORDER BY sorts those rows for display.
        query.append(closeSelect).append(selectOutput).append(orderBy).append(setDenseRankOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword())).append(closeDenseRank).append(rowDetailCountFilter).append(addFilterValuesToCount(request, rowDetailCountFilter.isEmpty() ? " WHERE " : " AND ")).append(closeOutput).append(" WHERE DENSERANK BETWEEN ")
                .append(request.getStart() + 1).append(" AND ").append(request.getStart()
                        + request.getLength()).append(orderBy).append(order);

        // Logs the whole script, values included, at debug level.
        getLogger().debug("QUERY:: " + query);
        return query;
    }

    /*Builds Report Query to get Report Total*/
    private StringBuilder reportTotalBuilder(CallListReportRequest request) {
        // Same assembly as reportBuilder up to closeSelect. Any change to the union, the hunt-only
        // conditions or the filters in one builder has to be made in the other as well, or the
        // totals stop matching the list.
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        StringBuilder query = new StringBuilder();
        StringBuilder rowDetailCountFilter = new StringBuilder(unitMinMaxWhereString(request));
        boolean isShowInternalCalls = request.isShowInternalCalls();
        // @limit is still declared because the shared select refers to it. Merging rows under
        // 'DIGER' only regroups sums, so the grand totals do not depend on the row value.
        query.append(declareStart).append(Objects.nonNull(request.getRow()) ? request.getRow()
                : 5).append(";").append(with).append(select).append(innerSelectForIncoming).append(clauses.getIncoming()).append(!request.isIncludeNonHunt() ?
                " AND (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = ic.HUNTGROUPID) = 2 " : "");
        if (isShowInternalCalls) {
            query.append(union).append(innerSelectForEndInternal).append(clauses.getInternalEnd())
                    .append(!request.isIncludeNonHunt() ?
                            " AND (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = inte.HUNTGROUPID) = 2 " : "");
        }
        if (request.isIncludeOutgoing()) {
            query.append(union).append(innerSelectForOutgoing).append(clauses.getOutgoing()).append(!request.isIncludeNonHunt() ?
                    " AND (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = oc.HUNTGROUPID) = 2 " : "");
            if (isShowInternalCalls) {
                query.append(union).append(innerSelectForStarterInternal).append(clauses.getInternalStarter()).append(!request.isIncludeNonHunt() ?
                        " AND (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = ints.HUNTGROUPID) = 2 " : "");
            }
        }
        // Puts selectGrandTotal in front of the ranking layer, keeps every rank through the range
        // 0 to Integer.MAX_VALUE, and closes with F. No ORDER BY is added because the result is
        // one aggregate row. The ranking order only changes which number each site gets, and
        // MAX(DENSERANK) equals the number of filtered sites under any ordering.
        query.append(closeSelect).append(selectGrandTotal).append(selectOutput).append(orderBy).append(setDenseRankOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword())).append(closeDenseRank).append(rowDetailCountFilter).append(addFilterValuesToCount(request, rowDetailCountFilter.isEmpty() ? " WHERE " : " AND ")).append(closeOutput).append(" WHERE DENSERANK BETWEEN ")
                .append(0).append(" AND ").append(Integer.MAX_VALUE).append(closeGrandTotal);

        // Logs the totals script at debug level.
        getLogger().debug("COUNT QUERY:: " + query);
        return query;
    }

    /**
     * Turns unitMin and unitMax into a WHERE on DISTINCTCOUNT, the number of distinct lines a site
     * had before merging. unitMin 2 with unitMax 4 gives ' WHERE  DISTINCTCOUNT >= 2 AND
     * DISTINCTCOUNT <= 4'. unitMax 3 alone gives ' WHERE  DISTINCTCOUNT <= 3'.
     */
    private StringBuilder unitMinMaxWhereString(CallListReportRequest request) {
        StringBuilder whereClause = new StringBuilder();
        // With neither bound set, the builder is returned empty, and the callers test that
        // emptiness to start the value filters with WHERE.
        if (request.getUnitMin() == null && request.getUnitMax() == null) {
            return whereClause;
        }
        whereClause.append(" WHERE ");
        if (request.getUnitMin() != null) {
            whereClause.append(" DISTINCTCOUNT >= ").append(request.getUnitMin());
        }
        if (request.getUnitMax() != null) {
            // AND is written only when a minimum condition came first, so a lone maximum follows
            // WHERE directly.
            if (request.getUnitMin() != null) {
                whereClause.append(" AND ");
            }
            whereClause.append(" DISTINCTCOUNT <= ").append(request.getUnitMax());
        }
        return whereClause;
    }

    /* Adds filter values to count query*/
    private StringBuilder addFilterValuesToCount(CallListReportRequest request, String whereOrAnd) {
        // Starts with the connector the caller chose, so the value filters either join the unit
        // range or open their own WHERE.
        StringBuilder result = new StringBuilder(whereOrAnd);
        if (request.getValueFilters() != null && !CollectionUtils.isEmpty(request.getValueFilters())) {
            // The id range test sits in the loop condition, so the loop stops at the first filter
            // whose id is outside 1 to 18. That filter and every filter after it are left out,
            // rather than skipping just the bad one.
            for (int i = 0; i < request.getValueFilters().size() && request.getValueFilters().get(i).getId() > 0 && request.getValueFilters().get(i).getId() < 19; i++) {
                // From the second filter on, conditions are joined with AND, so all value filters
                // must hold together.
                result.append((i > 0) ? " AND " : "");
                // Ids 1 to 6 test the external site totals, 7 to 12 the internal totals and 13 to
                // 18 the combined totals, each group in the order count, answered, short duration,
                // fault, duration, average. For example, id 14 with min 5 and max 9 adds '
                // (OVERALLTOTALANSWERED BETWEEN 5 AND 9)'. BETWEEN includes both ends.
                if (request.getValueFilters().get(i).getId() == 1) {
                    result.append(" (OVERALLLEGCOUNT BETWEEN ").append(request.getValueFilters().get(i).getMin()).append(" AND ").append(request.getValueFilters().get(i).getMax()).append(")");
                }
                if (request.getValueFilters().get(i).getId() == 2) {
                    result.append(" (OVERALLANSWERED BETWEEN ").append(request.getValueFilters().get(i).getMin()).append(" AND ").append(request.getValueFilters().get(i).getMax()).append(")");
                }
                if (request.getValueFilters().get(i).getId() == 3) {
                    result.append(" (OVERALLSHORTDURATIONCOUNT BETWEEN ").append(request.getValueFilters().get(i).getMin()).append(" AND ").append(request.getValueFilters().get(i).getMax()).append(")");
                }
                if (request.getValueFilters().get(i).getId() == 4) {
                    result.append(" (OVERALLFAULTCOUNT BETWEEN ").append(request.getValueFilters().get(i).getMin()).append(" AND ").append(request.getValueFilters().get(i).getMax()).append(")");
                }
                if (request.getValueFilters().get(i).getId() == 5) {
                    result.append(" (OVERALLDURATION BETWEEN ").append(request.getValueFilters().get(i).getMin()).append(" AND ").append(request.getValueFilters().get(i).getMax()).append(")");
                }
                if (request.getValueFilters().get(i).getId() == 6) {
                    result.append(" (OVERALLAVGDURATION BETWEEN ").append(request.getValueFilters().get(i).getMin()).append(" AND ").append(request.getValueFilters().get(i).getMax()).append(")");
                }
                if (request.getValueFilters().get(i).getId() == 7) {
                    result.append(" (OVERALLINTERNALLEGCOUNT BETWEEN ").append(request.getValueFilters().get(i).getMin()).append(" AND ").append(request.getValueFilters().get(i).getMax()).append(")");
                }
                if (request.getValueFilters().get(i).getId() == 8) {
                    result.append(" (OVERALLINTERNALANSWERED BETWEEN ").append(request.getValueFilters().get(i).getMin()).append(" AND ").append(request.getValueFilters().get(i).getMax()).append(")");
                }
                if (request.getValueFilters().get(i).getId() == 9) {
                    result.append(" (OVERALLINTERNALSHORTDURATIONCOUNT BETWEEN ").append(request.getValueFilters().get(i).getMin()).append(" AND ").append(request.getValueFilters().get(i).getMax()).append(")");
                }
                if (request.getValueFilters().get(i).getId() == 10) {
                    result.append(" (OVERALLINTERNALFAULTCOUNT BETWEEN ").append(request.getValueFilters().get(i).getMin()).append(" AND ").append(request.getValueFilters().get(i).getMax()).append(")");
                }
                if (request.getValueFilters().get(i).getId() == 11) {
                    result.append(" (OVERALLINTERNALDURATION BETWEEN ").append(request.getValueFilters().get(i).getMin()).append(" AND ").append(request.getValueFilters().get(i).getMax()).append(")");
                }
                if (request.getValueFilters().get(i).getId() == 12) {
                    result.append(" (OVERALLINTERNALAVGDURATION BETWEEN ").append(request.getValueFilters().get(i).getMin()).append(" AND ").append(request.getValueFilters().get(i).getMax()).append(")");
                }
                if (request.getValueFilters().get(i).getId() == 13) {
                    result.append(" (OVERALLTOTALLEGCOUNT BETWEEN ").append(request.getValueFilters().get(i).getMin()).append(" AND ").append(request.getValueFilters().get(i).getMax()).append(")");
                }
                if (request.getValueFilters().get(i).getId() == 14) {
                    result.append(" (OVERALLTOTALANSWERED BETWEEN ").append(request.getValueFilters().get(i).getMin()).append(" AND ").append(request.getValueFilters().get(i).getMax()).append(")");
                }
                if (request.getValueFilters().get(i).getId() == 15) {
                    result.append(" (OVERALLTOTALSHORTDURATIONCOUNT BETWEEN ").append(request.getValueFilters().get(i).getMin()).append(" AND ").append(request.getValueFilters().get(i).getMax()).append(")");
                }
                if (request.getValueFilters().get(i).getId() == 16) {
                    result.append(" (OVERALLTOTALFAULTCOUNT BETWEEN ").append(request.getValueFilters().get(i).getMin()).append(" AND ").append(request.getValueFilters().get(i).getMax()).append(")");
                }
                if (request.getValueFilters().get(i).getId() == 17) {
                    result.append(" (OVERALLTOTALDURATION BETWEEN ").append(request.getValueFilters().get(i).getMin()).append(" AND ").append(request.getValueFilters().get(i).getMax()).append(")");
                }
                if (request.getValueFilters().get(i).getId() == 18) {
                    result.append(" (OVERALLTOTALAVGDURATION BETWEEN ").append(request.getValueFilters().get(i).getMin()).append(" AND ").append(request.getValueFilters().get(i).getMax()).append(")");
                }
            }
        }
        // If nothing was added after the connector, an empty builder is returned so that no lone
        // WHERE or AND reaches the script. This happens for a null or empty filter list, or when
        // the first filter's id is outside 1 to 18.
        return result.toString().equals(whereOrAnd) ? new StringBuilder() : result;
    }

    /* Arranges order by and sort by conditions to get Report List*/
    private StringBuilder setOrderAndSort(Integer rowNo, String orderKeyword) {
        // Builds the final ORDER BY for a page. Index 0 sorts by PERSONNEL. Indexes 1 to 18 sort
        // by the site-level OVERALL column, then by PERSONNEL ascending so each site's rows stay
        // together, then by the line's own column in the same direction so the lines inside a site
        // are ordered too. For example, index 3 with 'desc' gives ' OVERALLSHORTDURATIONCOUNT
        // desc, PERSONNEL , SHORTDURATIONCOUNT desc'.
        StringBuilder orderKey = new StringBuilder();
        // A null index, or one outside 0 to 18, falls back to PERSONNEL ascending.
        if (!Objects.isNull(rowNo) && rowNo >= 0 && rowNo <= 18) {
            // The keyword goes into the SQL text only after it matches asc or desc, ignoring case.
            // Anything else, including null, falls back to PERSONNEL ascending.
            if (Objects.nonNull(orderKeyword) && (orderKeyword.equalsIgnoreCase("asc") ||
                    orderKeyword.equalsIgnoreCase("desc"))) {
                switch (rowNo) {
                    case 0:
                        orderKey.append(" PERSONNEL ").append(orderKeyword);
                        break;
                    case 1:
                        orderKey.append(" OVERALLLEGCOUNT ").append(orderKeyword).append(", PERSONNEL ").append(", LEGCOUNT ").append(orderKeyword);
                        break;
                    case 2:
                        orderKey.append(" OVERALLANSWERED ").append(orderKeyword).append(", PERSONNEL ").append(", ANSWERED ").append(orderKeyword);
                        break;
                    case 3:
                        orderKey.append(" OVERALLSHORTDURATIONCOUNT ").append(orderKeyword).append(", PERSONNEL ").append(", SHORTDURATIONCOUNT ").append(orderKeyword);
                        break;
                    case 4:
                        orderKey.append(" OVERALLFAULTCOUNT ").append(orderKeyword).append(", PERSONNEL ").append(", FAULTCOUNT ").append(orderKeyword);
                        break;
                    case 5:
                        orderKey.append(" OVERALLDURATION ").append(orderKeyword).append(", PERSONNEL ").append(", DURATION ").append(orderKeyword);
                        break;
                    case 6:
                        orderKey.append(" OVERALLAVGDURATION ").append(orderKeyword).append(", PERSONNEL ").append(", AVGDURATION ").append(orderKeyword);
                        break;
                    case 7:
                        orderKey.append(" OVERALLINTERNALLEGCOUNT ").append(orderKeyword).append(", PERSONNEL ").append(", INTERNALLEGCOUNT ").append(orderKeyword);
                        break;
                    case 8:
                        orderKey.append(" OVERALLINTERNALANSWERED ").append(orderKeyword).append(", PERSONNEL ").append(", INTERNALANSWERED ").append(orderKeyword);
                        break;
                    case 9:
                        orderKey.append(" OVERALLINTERNALSHORTDURATIONCOUNT ").append(orderKeyword).append(", PERSONNEL ").append(", INTERNALSHORTDURATIONCOUNT ").append(orderKeyword);
                        break;
                    case 10:
                        orderKey.append(" OVERALLINTERNALFAULTCOUNT ").append(orderKeyword).append(", PERSONNEL ").append(", INTERNALFAULTCOUNT ").append(orderKeyword);
                        break;
                    case 11:
                        orderKey.append(" OVERALLINTERNALDURATION ").append(orderKeyword).append(", PERSONNEL ").append(", INTERNALDURATION ").append(orderKeyword);
                        break;
                    case 12:
                        orderKey.append(" OVERALLINTERNALAVGDURATION ").append(orderKeyword).append(", PERSONNEL ").append(", INTERNALAVGDURATION ").append(orderKeyword);
                        break;
                    case 13:
                        orderKey.append(" OVERALLTOTALLEGCOUNT ").append(orderKeyword).append(", PERSONNEL ").append(", TOTALLEGCOUNT ").append(orderKeyword);
                        break;
                    case 14:
                        orderKey.append(" OVERALLTOTALANSWERED ").append(orderKeyword).append(", PERSONNEL ").append(", TOTALANSWERED ").append(orderKeyword);
                        break;
                    case 15:
                        orderKey.append(" OVERALLTOTALSHORTDURATIONCOUNT ").append(orderKeyword).append(", PERSONNEL ").append(", TOTALSHORTDURATIONCOUNT ").append(orderKeyword);
                        break;
                    case 16:
                        orderKey.append(" OVERALLTOTALFAULTCOUNT ").append(orderKeyword).append(", PERSONNEL ").append(", TOTALFAULTCOUNT ").append(orderKeyword);
                        break;
                    case 17:
                        orderKey.append(" OVERALLTOTALDURATION ").append(orderKeyword).append(", PERSONNEL ").append(", TOTALDURATION ").append(orderKeyword);
                        break;
                    case 18:
                        orderKey.append(" OVERALLTOTALAVGDURATION ").append(orderKeyword).append(", PERSONNEL ").append(", TOTALAVGDURATION ").append(orderKeyword);
                        break;
                    default:
                        orderKey.append(" PERSONNEL ");
                        break;
                }
            } else {
                orderKey.append(" PERSONNEL ");
            }
        } else {
            orderKey.append(" PERSONNEL ");
        }
        return orderKey;
    }

    /* Arranges order by and sort by conditions for denserank*/
    private StringBuilder setDenseRankOrderAndSort(Integer rowNo, String orderKeyword) {
        // Builds the ordering inside DENSE_RANK. Unlike setOrderAndSort, it stops at PERSONNEL.
        // The OVERALL column is equal across a site's rows, so ordering by OVERALL and then
        // PERSONNEL gives each site exactly one rank, while adding a line-level column would split
        // a site over several ranks and across page boundaries. For example, index 1 with 'asc'
        // ranks sites by OVERALLLEGCOUNT, with ties broken by PERSONNEL.
        StringBuilder orderKey = new StringBuilder();
        // Uses the same fallbacks as setOrderAndSort, so when a request has no usable sort, both
        // the ranking and the page are ordered by PERSONNEL ascending.
        if (!Objects.isNull(rowNo) && rowNo >= 0 && rowNo <= 18) {
            if (Objects.nonNull(orderKeyword) && (orderKeyword.equalsIgnoreCase("asc") ||
                    orderKeyword.equalsIgnoreCase("desc"))) {
                switch (rowNo) {
                    case 0:
                        orderKey.append(" PERSONNEL ").append(orderKeyword);
                        break;
                    case 1:
                        orderKey.append(" OVERALLLEGCOUNT ").append(orderKeyword).append(", PERSONNEL ");
                        break;
                    case 2:
                        orderKey.append(" OVERALLANSWERED ").append(orderKeyword).append(", PERSONNEL ");
                        break;
                    case 3:
                        orderKey.append(" OVERALLSHORTDURATIONCOUNT ").append(orderKeyword).append(", PERSONNEL ");
                        break;
                    case 4:
                        orderKey.append(" OVERALLFAULTCOUNT ").append(orderKeyword).append(", PERSONNEL ");
                        break;
                    case 5:
                        orderKey.append(" OVERALLDURATION ").append(orderKeyword).append(", PERSONNEL ");
                        break;
                    case 6:
                        orderKey.append(" OVERALLAVGDURATION ").append(" ").append(orderKeyword).append(", PERSONNEL ");
                        break;
                    case 7:
                        orderKey.append(" OVERALLINTERNALLEGCOUNT ").append(orderKeyword).append(", PERSONNEL ");
                        break;
                    case 8:
                        orderKey.append(" OVERALLINTERNALANSWERED ").append(orderKeyword).append(", PERSONNEL ");
                        break;
                    case 9:
                        orderKey.append(" OVERALLINTERNALSHORTDURATIONCOUNT ").append(orderKeyword).append(", PERSONNEL ");
                        break;
                    case 10:
                        orderKey.append(" OVERALLINTERNALFAULTCOUNT ").append(orderKeyword).append(", PERSONNEL ");
                        break;
                    case 11:
                        orderKey.append(" OVERALLINTERNALDURATION ").append(orderKeyword).append(", PERSONNEL ");
                        break;
                    case 12:
                        orderKey.append(" OVERALLINTERNALAVGDURATION ").append(orderKeyword).append(", PERSONNEL ");
                        break;
                    case 13:
                        orderKey.append(" OVERALLTOTALLEGCOUNT ").append(orderKeyword).append(", PERSONNEL ");
                        break;
                    case 14:
                        orderKey.append(" OVERALLTOTALANSWERED ").append(orderKeyword).append(", PERSONNEL ");
                        break;
                    case 15:
                        orderKey.append(" OVERALLTOTALSHORTDURATIONCOUNT ").append(orderKeyword).append(", PERSONNEL ");
                        break;
                    case 16:
                        orderKey.append(" OVERALLTOTALFAULTCOUNT ").append(orderKeyword).append(", PERSONNEL ");
                        break;
                    case 17:
                        orderKey.append(" OVERALLTOTALDURATION ").append(orderKeyword).append(", PERSONNEL ");
                        break;
                    case 18:
                        orderKey.append(" OVERALLTOTALAVGDURATION ").append(orderKeyword).append(", PERSONNEL ");
                        break;
                    default:
                        orderKey.append(" PERSONNEL ");
                        break;
                }
            } else {
                orderKey.append(" PERSONNEL ");
            }
        } else {
            orderKey.append(" PERSONNEL ");
        }
        return orderKey;
    }


    /**
     * Spring supplies the JdbcTemplate through this constructor, and it is the only place the
     * field is set.
     */
    public HuntCalleeSiteListRepository(final JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }
}
