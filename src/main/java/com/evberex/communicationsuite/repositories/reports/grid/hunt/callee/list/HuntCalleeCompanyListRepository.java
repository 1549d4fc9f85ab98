/*
 * Builds and runs the SQL Server queries behind a hunt-group report bucketed by company: one page
 * of per-bucket, per-hunt-group rows, or a single row of grand totals. Both public methods
 * assemble their text from the constant fragment fields. First comes a @limit declaration, then a
 * DATA expression that unions call legs from the incoming, internal and outgoing tables according
 * to request flags, then layered window sums that total each PERSONNEL bucket and fold its excess
 * hunt groups together. On top of DATA, a DENSE_RANK over the chosen sort key numbers the buckets,
 * unit and value filters drop buckets, and a rank range pages them. Request values are written
 * into the SQL text itself, and both statements run without bind arguments.
 */
package com.evberex.communicationsuite.repositories.reports.grid.hunt.callee.list;

import com.evberex.communicationsuite.models.entities.reports.grid.hunt.HuntCalleeEntity;
import com.evberex.communicationsuite.models.entities.reports.summary.CountsOfHuntGroupReport;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.ValueFilters;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.hunt.callee.list.IHuntCalleeCompanyListRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Spring manages this as a repository bean, so one instance serves every request. Each
 * StringBuilder field is only ever passed to append on a new local builder, so the fields act as
 * shared constant SQL fragments; calling a mutating method on one would leak into every later
 * query.
 */
@Repository
public class HuntCalleeCompanyListRepository implements IHuntCalleeCompanyListRepository, LoggerSupport {

    /**
     * Set by the constructor and used for both the page query and the totals query.
     */
    private JdbcTemplate jdbcTemplate;

    /**
     * Joins the per-table leg selects. Each row is one call leg, so UNION ALL is needed: a plain
     * UNION would merge two incoming legs that had the same company, hunt group, answer code and
     * duration, and count them once.
     */
    private final StringBuilder union = new StringBuilder(" UNION ALL ");

    private final StringBuilder declareStart = new StringBuilder("DECLARE @limit int =  ");

    /**
     * Starts the common table expression DATA that holds the whole aggregation; its closing
     * parenthesis is the last one in closeSelect, and closeDenseRank reads it back.
     */
    private final StringBuilder with = new StringBuilder(" WITH DATA AS ( ");

    /**
     * One row per incoming leg, joined to the leg user's default department, default site and that
     * site's company. PERSONNEL is company name, a dash and company id, so 'Acme' with id 7 gives
     * 'Acme-7', and with no matching user or company CONCAT turns the NULLs into ' -'. When the
     * leg's user is the hunt group itself, PERSONNEL is '0Unanswered' and the descriptive columns
     * are '0', so such legs from all companies share one bucket. External and total counters get
     * the same values and internal ones are zero; answered means ANSWERCODE 10, short duration
     * means ANSWERCODE 30 without a fault.
     */
    private final StringBuilder innerSelectForIncoming = new StringBuilder(" SELECT CASE WHEN HUNTGROUPID = u.USERID THEN '0Unanswered' ELSE CONCAT(CONCAT(COALESCE(COMPANYNAME, ' '), '-'), c.COMPANYID) END"
            + " PERSONNEL, "
            + " CASE WHEN HUNTGROUPID IS NULL OR HUNTGROUPID = 0 OR (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = ic.HUNTGROUPID) != 2 THEN 'NON-HUNT-GROUP' ELSE "
            + " (SELECT FIRSTNAME FROM Users u2 WHERE u2.USERID = ic.HUNTGROUPID) END AS HUNTGROUP,"
            + " CASE WHEN HUNTGROUPID IS NOT NULL AND HUNTGROUPID != 0 AND (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = ic.HUNTGROUPID) = 2 THEN '2HUNT-GROUP' ELSE '1NON-HUNT-GROUP' END "
            + "                                       HUNTTYPE, 1        AS LEGCOUNT,"
            + " CASE WHEN (ANSWERCODE = 10) THEN 1 ELSE 0 END " + " ANSWERED,"
            + " CASE WHEN (ANSWERCODE=30) AND ISFAULT=0 THEN 1 ELSE 0 END"
            + " SHORTDURATIONCOUNT,"
            + " CASE WHEN ISFAULT = 1 THEN  1  ELSE 0    END "
            + " FAULTCOUNT,"
            + " DURATION, 0        AS INTERNALLEGCOUNT, 0        AS"
            + " INTERNALANSWERED,"
            + " 0        AS INTERNALSHORTDURATIONCOUNT,"
            + " 0        AS INTERNALFAULTCOUNT,"
            + " 0        AS INTERNALDURATION,"
            + " 1        AS TOTALLEGCOUNT,"
            + " CASE WHEN (ANSWERCODE = 10) THEN 1 ELSE 0 END " + " TOTALANSWERED,"
            + " CASE WHEN (ANSWERCODE=30) AND ISFAULT=0 THEN 1 ELSE 0 END"
            + " TOTALSHORTDURATIONCOUNT,"
            + " CASE WHEN ISFAULT = 1 THEN  1  ELSE 0    END "
            + " TOTALFAULTCOUNT,"
            + " DURATION AS TOTALDURATION, CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE u.USERID END USERID, CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE u.EMPLOYEERECORDNUMBER END EMPLOYEERECORDNUMBER,  "
            + "CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE u.TITLE END TITLE, CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE d.DEPARTMENTNAME END DEPARTMENTNAME, CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE s.SITENAME END SITENAME, CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE c.COMPANYNAME END COMPANYNAME, CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE d.DEPARTMENTID END DEPARTMENTID, CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE s.SITEID END SITEID, CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE c.COMPANYID END COMPANYID "
            + "FROM Incomingcalls ic LEFT JOIN Users u ON u.USERID = ic.USERID LEFT JOIN Department d ON d.DEPARTMENTID = u.DEFAULTDEPARTMENTID LEFT JOIN Sites s ON s.SITEID = u.DEFAULTSITEID LEFT JOIN Company c ON c.COMPANYID = s.COMPANYID ");

    /**
     * One row per outgoing leg, joined on the leg's user. Every outgoing leg is labelled HUNTGROUP
     * 'OUTGOING' and HUNTTYPE '0OUTGOING' whatever its HUNTGROUPID, so a company's outgoing legs
     * form one row of the report. HUNTGROUPID still drives the '0Unanswered' bucket test and the
     * optional hunt-group condition the builders add. Counters follow the incoming select:
     * external and total carry the leg, and internal columns are zero.
     */
    private final StringBuilder innerSelectForOutgoing = new StringBuilder(" SELECT CASE WHEN HUNTGROUPID = u.USERID THEN '0Unanswered' ELSE CONCAT(CONCAT(COALESCE(COMPANYNAME, ' '), '-'), c.COMPANYID) END"
            + " PERSONNEL,"
            + " 'OUTGOING' AS HUNTGROUP, '0OUTGOING' AS HUNTTYPE, 1          AS LEGCOUNT, CASE WHEN (ANSWERCODE = 10) THEN 1 ELSE 0 END "
            + " ANSWERED,"
            + " CASE WHEN (ANSWERCODE=30) AND ISFAULT=0 THEN 1 ELSE 0 END"
            + " SHORTDURATIONCOUNT,"
            + " CASE WHEN ISFAULT = 1 THEN  1  ELSE 0    END "
            + " FAULTCOUNT,"
            + " DURATION, 0          AS INTERNALLEGCOUNT, 0        AS"
            + " INTERNALANSWERED,"
            + " 0        AS INTERNALSHORTDURATIONCOUNT,"
            + " 0        AS INTERNALFAULTCOUNT,"
            + " 0          AS INTERNALDURATION,"
            + " 1          AS TOTALLEGCOUNT,"
            + " CASE WHEN (ANSWERCODE = 10) THEN 1 ELSE 0 END "
            + " TOTALANSWERED,"
            + " CASE WHEN (ANSWERCODE=30) AND ISFAULT=0 THEN 1 ELSE 0 END"
            + " TOTALSHORTDURATIONCOUNT,"
            + " CASE WHEN ISFAULT = 1 THEN  1  ELSE 0    END "
            + " TOTALFAULTCOUNT,"
            + " DURATION   AS TOTALDURATION, CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE u.USERID END USERID, CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE u.EMPLOYEERECORDNUMBER END EMPLOYEERECORDNUMBER,  "
            + "CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE u.TITLE END TITLE, CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE d.DEPARTMENTNAME END DEPARTMENTNAME, CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE s.SITENAME END SITENAME, CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE c.COMPANYNAME END COMPANYNAME, CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE d.DEPARTMENTID END DEPARTMENTID, CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE s.SITEID END SITEID, CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE c.COMPANYID END COMPANYID "
            + "FROM Outgoingcalls oc LEFT JOIN Users u ON u.USERID = oc.USERID LEFT JOIN Department d ON d.DEPARTMENTID = u.DEFAULTDEPARTMENTID LEFT JOIN Sites s ON s.SITEID = u.DEFAULTSITEID LEFT JOIN Company c ON c.COMPANYID = s.COMPANYID ");

    /**
     * One row per internal call as seen from the user who started it, joined on STARTERUSERID and
     * read with the NOLOCK hint. It carries the leg in the internal and total counters, with
     * external columns zero, and files it under 'OUTGOING', so a started internal call lands in
     * the same row as that company's outgoing legs. The builders add it only when outgoing and
     * internal calls are both requested.
     */
    private final StringBuilder innerSelectForStarterInternal = new StringBuilder(" SELECT CASE WHEN HUNTGROUPID = u.USERID THEN '0Unanswered' ELSE CONCAT(CONCAT(COALESCE(COMPANYNAME, ' '), '-'), c.COMPANYID) END"
            + " PERSONNEL,"
            + " 'OUTGOING' AS HUNTGROUP,  '0OUTGOING'AS HUNTTYPE, 0          AS LEGCOUNT,"
            + " 0          AS ANSWERED,"
            + " 0          AS SHORTDURATIONCOUNT,"
            + " 0          AS FAULTCOUNT,"
            + " 0          AS DURATION, 1          AS INTERNALLEGCOUNT, CASE WHEN (ANSWERCODE = 10) THEN 1 ELSE 0 END "
            + " INTERNALANSWERED,"
            + " CASE WHEN (ANSWERCODE=30) AND ISFAULT=0 THEN 1 ELSE 0 END"
            + " INTERNALSHORTDURATIONCOUNT,"
            + " CASE WHEN ISFAULT = 1 THEN  1  ELSE 0    END "
            + " INTERNALFAULTCOUNT,"
            + " DURATION   AS INTERNALDURATION,"
            + " 1          AS TOTALLEGCOUNT,"
            + " CASE WHEN (ANSWERCODE = 10) THEN 1 ELSE 0 END "
            + " TOTALANSWERED,"
            + " CASE WHEN (ANSWERCODE=30) AND ISFAULT=0 THEN 1 ELSE 0 END"
            + " TOTALSHORTDURATIONCOUNT,"
            + " CASE WHEN ISFAULT = 1 THEN  1  ELSE 0    END "
            + " TOTALFAULTCOUNT,"
            + " DURATION   AS TOTALDURATION, CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE u.USERID END USERID, CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE u.EMPLOYEERECORDNUMBER END EMPLOYEERECORDNUMBER, "
            + " CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE u.TITLE END TITLE, CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE d.DEPARTMENTNAME END DEPARTMENTNAME, CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE s.SITENAME END SITENAME, CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE c.COMPANYNAME END COMPANYNAME, CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE d.DEPARTMENTID END DEPARTMENTID, CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE s.SITEID END SITEID, CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE c.COMPANYID END COMPANYID "
            + "FROM Internalcalls ints WITH (NOLOCK) LEFT JOIN Users u ON u.USERID = ints.STARTERUSERID LEFT JOIN Department d ON d.DEPARTMENTID = u.DEFAULTDEPARTMENTID LEFT JOIN Sites s ON s.SITEID = u.DEFAULTSITEID LEFT JOIN Company c ON c.COMPANYID = s.COMPANYID ");

    /**
     * The same internal calls from the receiving side, joined on ENDUSERID, so one call between
     * two users can count once for each side's bucket. HUNTGROUP is classified as in the incoming
     * select: a null or zero HUNTGROUPID, or one naming a user whose USERTYPE is not 2, gives
     * 'NON-HUNT-GROUP' and '1NON-HUNT-GROUP'; type 2 gives that user's FIRSTNAME and
     * '2HUNT-GROUP'. If HUNTGROUPID names no user, both USERTYPE tests are unknown, so HUNTGROUP
     * becomes NULL, HUNTTYPE '1NON-HUNT-GROUP', and getCallList shows the group as '?'.
     */
    private final StringBuilder innerSelectForEndInternal = new StringBuilder(" SELECT CASE WHEN HUNTGROUPID = u.USERID THEN '0Unanswered' ELSE CONCAT(CONCAT(COALESCE(COMPANYNAME, ' '), '-'), c.COMPANYID) END"
            + " PERSONNEL, "
            + " CASE WHEN HUNTGROUPID IS NULL OR HUNTGROUPID = 0 OR (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = inte.HUNTGROUPID) != 2 THEN 'NON-HUNT-GROUP' ELSE "
            + " (SELECT FIRSTNAME FROM Users u2 WHERE u2.USERID = inte.HUNTGROUPID) END AS HUNTGROUP,"
            + " CASE WHEN HUNTGROUPID IS NOT NULL AND HUNTGROUPID != 0 AND (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = inte.HUNTGROUPID) = 2 THEN '2HUNT-GROUP' ELSE '1NON-HUNT-GROUP' END "
            + "                                         HUNTTYPE, 0          AS LEGCOUNT,"
            + " 0          AS ANSWERED,"
            + " 0          AS SHORTDURATIONCOUNT,"
            + " 0          AS FAULTCOUNT,"
            + " 0          AS DURATION, 1          AS INTERNALLEGCOUNT,"
            + " CASE WHEN (ANSWERCODE = 10) THEN 1 ELSE 0 END "
            + " INTERNALANSWERED,"
            + " CASE WHEN (ANSWERCODE=30) AND ISFAULT=0 THEN 1 ELSE 0 END"
            + " INTERNALSHORTDURATIONCOUNT,"
            + " CASE WHEN ISFAULT = 1 THEN  1  ELSE 0    END "
            + " INTERNALFAULTCOUNT,"
            + " DURATION   AS INTERNALDURATION,"
            + " 1          AS TOTALLEGCOUNT,"
            + " CASE WHEN (ANSWERCODE = 10) THEN 1 ELSE 0 END "
            + " TOTALANSWERED,"
            + " CASE WHEN (ANSWERCODE=30) AND ISFAULT=0 THEN 1 ELSE 0 END"
            + " TOTALSHORTDURATIONCOUNT,"
            + " CASE WHEN ISFAULT = 1 THEN  1  ELSE 0    END "
            + " TOTALFAULTCOUNT,"
            + " DURATION   AS TOTALDURATION, CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE u.USERID END USERID, CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE u.EMPLOYEERECORDNUMBER END EMPLOYEERECORDNUMBER,  "
            + "CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE u.TITLE END TITLE, CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE d.DEPARTMENTNAME END DEPARTMENTNAME, CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE s.SITENAME END SITENAME, CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE c.COMPANYNAME END COMPANYNAME, CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE d.DEPARTMENTID END DEPARTMENTID, CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE s.SITEID END SITEID, CASE WHEN HUNTGROUPID = u.USERID THEN '0' ELSE c.COMPANYID END COMPANYID "
            + "FROM Internalcalls inte WITH (NOLOCK) LEFT JOIN Users u ON u.USERID = inte.ENDUSERID LEFT JOIN Department d ON d.DEPARTMENTID = u.DEFAULTDEPARTMENTID LEFT JOIN Sites s ON s.SITEID = u.DEFAULTSITEID LEFT JOIN Company c ON c.COMPANYID = s.COMPANYID ");

    // Hunt groups from the @limit-th onwards per personnel are folded into a single 'DIGER' row.
    private final StringBuilder select = new StringBuilder("" + " SELECT PERSONNEL, CASE WHEN ROWNOS = @limit THEN 'DIGER' ELSE HUNTGROUP END     HUNTGROUP, CASE WHEN ROWNOS = @limit THEN 'DIGER' ELSE HUNTTYPE END             HUNTTYPE, SUM(LEGCOUNT) LEGCOUNT,"
            + " SUM(ANSWERED) ANSWERED,"
            + " SUM(SHORTDURATIONCOUNT) SHORTDURATIONCOUNT,"
            + " SUM(FAULTCOUNT) FAULTCOUNT,"
            + " SUM(DURATION) DURATION,"
            + " CASE WHEN (SUM(ANSWERED)) > 0 THEN CAST(SUM(DURATION) / SUM(ANSWERED) AS DECIMAL(19, 4)) ELSE 0 END AVGDURATION,"
            + " SUM(INTERNALLEGCOUNT) INTERNALLEGCOUNT,"
            + " SUM(INTERNALANSWERED) INTERNALANSWERED,"
            + " SUM(INTERNALSHORTDURATIONCOUNT) INTERNALSHORTDURATIONCOUNT,"
            + " SUM(INTERNALFAULTCOUNT) INTERNALFAULTCOUNT,"
            + " SUM(INTERNALDURATION) INTERNALDURATION,"
            + " CASE WHEN (SUM(INTERNALANSWERED)) > 0 THEN CAST(SUM(INTERNALDURATION) / SUM(INTERNALANSWERED) AS DECIMAL(19, 4)) ELSE 0 END INTERNALAVGDURATION,"
            + " SUM(TOTALLEGCOUNT) TOTALLEGCOUNT,"
            + " SUM(TOTALANSWERED) TOTALANSWERED,"
            + " SUM(TOTALSHORTDURATIONCOUNT) TOTALSHORTDURATIONCOUNT,"
            + " SUM(TOTALFAULTCOUNT) TOTALFAULTCOUNT,"
            + " SUM(TOTALDURATION) TOTALDURATION,"
            + " CASE WHEN (SUM(TOTALANSWERED)) > 0 THEN CAST(SUM(TOTALDURATION) / SUM(TOTALANSWERED) AS DECIMAL(19, 4)) ELSE 0 END TOTALAVGDURATION,"
            + " OVERALLLEGCOUNT,"
            + " OVERALLANSWERED,"
            + " OVERALLSHORTDURATIONCOUNT,"
            + " OVERALLFAULTCOUNT,"
            + " OVERALLDURATION,"
            + " OVERALLAVGDURATION, OVERALLINTERNALLEGCOUNT,"
            + " OVERALLINTERNALANSWERED,"
            + " OVERALLINTERNALSHORTDURATIONCOUNT,"
            + " OVERALLINTERNALFAULTCOUNT,"
            + " OVERALLINTERNALDURATION,"
            + " OVERALLINTERNALAVGDURATION,"
            + " OVERALLTOTALLEGCOUNT,"
            + " OVERALLTOTALANSWERED,"
            + " OVERALLTOTALSHORTDURATIONCOUNT,"
            + " OVERALLTOTALFAULTCOUNT,"
            + " OVERALLTOTALDURATION,"
            + " OVERALLTOTALAVGDURATION, COMPANYNAME, COMPANYID, DISTINCTCOUNT FROM ( SELECT *, SUM(LEGCOUNT) OVER (PARTITION BY PERSONNEL, DISTINCTCOUNT)         AS OVERALLLEGCOUNT,"
            + " SUM(ANSWERED) OVER (PARTITION BY PERSONNEL, DISTINCTCOUNT)         AS OVERALLANSWERED,"
            + " SUM(SHORTDURATIONCOUNT) OVER (PARTITION BY PERSONNEL, DISTINCTCOUNT)         AS OVERALLSHORTDURATIONCOUNT,"
            + " SUM(FAULTCOUNT) OVER (PARTITION BY PERSONNEL, DISTINCTCOUNT)         AS OVERALLFAULTCOUNT,"
            + " SUM(DURATION) OVER (PARTITION BY PERSONNEL, DISTINCTCOUNT)         AS OVERALLDURATION, CASE WHEN (SUM(ANSWERED) OVER (PARTITION BY PERSONNEL, DISTINCTCOUNT)) > 0 THEN CAST(SUM(DURATION) OVER (PARTITION BY PERSONNEL, DISTINCTCOUNT) / (SUM(ANSWERED) OVER (PARTITION BY PERSONNEL, DISTINCTCOUNT)) AS DECIMAL(19, 4)) ELSE 0 END AS OVERALLAVGDURATION, SUM(INTERNALLEGCOUNT) OVER (PARTITION BY PERSONNEL, DISTINCTCOUNT) AS OVERALLINTERNALLEGCOUNT,"
            + " SUM(INTERNALANSWERED) OVER (PARTITION BY PERSONNEL, DISTINCTCOUNT) AS OVERALLINTERNALANSWERED,"
            + " SUM(INTERNALSHORTDURATIONCOUNT) OVER (PARTITION BY PERSONNEL, DISTINCTCOUNT) AS OVERALLINTERNALSHORTDURATIONCOUNT,"
            + " SUM(INTERNALFAULTCOUNT) OVER (PARTITION BY PERSONNEL, DISTINCTCOUNT) AS OVERALLINTERNALFAULTCOUNT,"
            + " SUM(INTERNALDURATION) OVER (PARTITION BY PERSONNEL, DISTINCTCOUNT) AS OVERALLINTERNALDURATION,"
            + " CASE WHEN (SUM(INTERNALANSWERED) OVER (PARTITION BY PERSONNEL, DISTINCTCOUNT)) > 0 THEN CAST(SUM(INTERNALDURATION) OVER (PARTITION BY PERSONNEL, DISTINCTCOUNT) / (SUM(INTERNALANSWERED) OVER (PARTITION BY PERSONNEL, DISTINCTCOUNT)) AS DECIMAL(19, 4)) ELSE 0 END AS OVERALLINTERNALAVGDURATION, SUM(TOTALLEGCOUNT) OVER (PARTITION BY PERSONNEL, DISTINCTCOUNT)    AS OVERALLTOTALLEGCOUNT,"
            + " SUM(TOTALANSWERED) OVER (PARTITION BY PERSONNEL, DISTINCTCOUNT)    AS OVERALLTOTALANSWERED,"
            + " SUM(TOTALSHORTDURATIONCOUNT) OVER (PARTITION BY PERSONNEL, DISTINCTCOUNT)    AS OVERALLTOTALSHORTDURATIONCOUNT,"
            + " SUM(TOTALFAULTCOUNT) OVER (PARTITION BY PERSONNEL, DISTINCTCOUNT)    AS OVERALLTOTALFAULTCOUNT,"
            + " SUM(TOTALDURATION) OVER (PARTITION BY PERSONNEL, DISTINCTCOUNT)    AS OVERALLTOTALDURATION,"
            + " CASE WHEN (SUM(TOTALANSWERED) OVER (PARTITION BY PERSONNEL, DISTINCTCOUNT)) > 0 THEN CAST(SUM(TOTALDURATION) OVER (PARTITION BY PERSONNEL, DISTINCTCOUNT) / (SUM(TOTALANSWERED) OVER (PARTITION BY PERSONNEL, DISTINCTCOUNT)) AS DECIMAL(19, 4)) ELSE 0 END AS OVERALLTOTALAVGDURATION"
            + " FROM (SELECT *, CASE WHEN ROWNO > @limit THEN @limit ELSE ROWNO END AS ROWNOS,"
            + " MAX(ROWNO) OVER (PARTITION BY PERSONNEL)     AS DISTINCTCOUNT FROM ("
            + " SELECT *, ROW_NUMBER() OVER (PARTITION BY PERSONNEL ORDER BY HUNTGROUP, HUNTTYPE) AS ROWNO FROM (SELECT DISTINCT"
            + " PERSONNEL, HUNTGROUP, HUNTTYPE, SUM(LEGCOUNT) OVER (PARTITION BY PERSONNEL, HUNTTYPE, HUNTGROUP)"
            + "         AS LEGCOUNT, SUM(ANSWERED) OVER (PARTITION BY PERSONNEL, HUNTTYPE, HUNTGROUP)"
            + "         AS ANSWERED,"
            + " SUM(SHORTDURATIONCOUNT) OVER (PARTITION BY PERSONNEL, HUNTTYPE, HUNTGROUP)"
            + "         AS SHORTDURATIONCOUNT,"
            + " SUM(FAULTCOUNT) OVER (PARTITION BY PERSONNEL, HUNTTYPE, HUNTGROUP)"
            + "         AS FAULTCOUNT,"
            + " SUM(DURATION) OVER (PARTITION BY PERSONNEL, HUNTTYPE, HUNTGROUP)"
            + "         AS DURATION,"
            + " SUM(INTERNALLEGCOUNT) OVER (PARTITION BY PERSONNEL, HUNTTYPE, HUNTGROUP) AS INTERNALLEGCOUNT,"
            + " SUM(INTERNALANSWERED) OVER (PARTITION BY PERSONNEL, HUNTTYPE, HUNTGROUP) AS INTERNALANSWERED,"
            + " SUM(INTERNALSHORTDURATIONCOUNT) OVER (PARTITION BY PERSONNEL, HUNTTYPE, HUNTGROUP) AS INTERNALSHORTDURATIONCOUNT,"
            + " SUM(INTERNALFAULTCOUNT) OVER (PARTITION BY PERSONNEL, HUNTTYPE, HUNTGROUP) AS INTERNALFAULTCOUNT,"
            + " SUM(INTERNALDURATION) OVER (PARTITION BY PERSONNEL, HUNTTYPE, HUNTGROUP) AS INTERNALDURATION,"
            + " SUM(TOTALLEGCOUNT) OVER (PARTITION BY PERSONNEL, HUNTTYPE, HUNTGROUP)    AS TOTALLEGCOUNT,"
            + " SUM(TOTALANSWERED) OVER (PARTITION BY PERSONNEL, HUNTTYPE, HUNTGROUP)    AS TOTALANSWERED,"
            + " SUM(TOTALSHORTDURATIONCOUNT) OVER (PARTITION BY PERSONNEL, HUNTTYPE, HUNTGROUP)    AS TOTALSHORTDURATIONCOUNT,"
            + " SUM(TOTALFAULTCOUNT) OVER (PARTITION BY PERSONNEL, HUNTTYPE, HUNTGROUP)    AS TOTALFAULTCOUNT,"
            + " SUM(TOTALDURATION) OVER (PARTITION BY PERSONNEL, HUNTTYPE, HUNTGROUP)    AS TOTALDURATION,"
            + " COMPANYNAME, COMPANYID FROM (" + " ");

    private final StringBuilder closeSelect = new StringBuilder(" ) A ) B ) C ) D )  E"
            + " GROUP BY PERSONNEL, CASE WHEN ROWNOS = @limit THEN 'DIGER' ELSE HUNTGROUP END, CASE WHEN ROWNOS = @limit THEN 'DIGER' ELSE HUNTTYPE END,"
            + " OVERALLLEGCOUNT, OVERALLANSWERED,"
            + " OVERALLFAULTCOUNT, OVERALLSHORTDURATIONCOUNT, OVERALLDURATION,"
            + " OVERALLAVGDURATION, OVERALLINTERNALLEGCOUNT, OVERALLINTERNALANSWERED,"
            + " OVERALLINTERNALSHORTDURATIONCOUNT, OVERALLINTERNALFAULTCOUNT, OVERALLINTERNALDURATION, OVERALLINTERNALAVGDURATION, OVERALLTOTALLEGCOUNT, OVERALLTOTALANSWERED,"
            + " OVERALLTOTALSHORTDURATIONCOUNT, OVERALLTOTALFAULTCOUNT, OVERALLTOTALDURATION, OVERALLTOTALAVGDURATION, COMPANYNAME, COMPANYID, DISTINCTCOUNT) ");

    /**
     * The DENSE_RANK key is PERSONNEL alone or an OVERALL column plus PERSONNEL, all constant
     * within one personnel. Every row of a personnel thus gets the same rank, ranks count
     * personnel rather than rows, and paging by rank never splits a personnel's hunt-group rows
     * across pages.
     */
    private final StringBuilder selectOutput = new StringBuilder(" SELECT * FROM (SELECT *, DENSE_RANK() OVER ( ");

    /**
     * The unit and value filters are appended right after this, in the same SELECT. WHERE is
     * evaluated before window functions, so ranks are numbered only over surviving personnel and
     * stay consecutive from 1.
     */
    private final StringBuilder closeDenseRank = new StringBuilder(" ) AS DENSERANK FROM (SELECT * FROM DATA) RANKEDDATA ");

    /**
     * Closes the ranked derived table so the outer WHERE can refer to DENSERANK, which cannot be
     * filtered in the SELECT that computes it.
     */
    private final StringBuilder closeOutput = new StringBuilder(" ) DATAWRAPPER ");

    /**
     * Grand totals over the ranked, filtered rows. RCOUNT is the highest rank, which equals the
     * number of personnel because dense ranks are consecutive: three survivors rank 1, 2 and 3,
     * giving 3. Averages divide summed duration by summed answered legs rather than averaging
     * averages: 600 over 10 answered plus 60 over 2 gives 660/12 = 55, not the mean of 60 and 30.
     * A zero answered sum gives 0 instead of dividing by zero.
     */
    private final StringBuilder selectGrandTotal = new StringBuilder(" SELECT MAX(DENSERANK) AS RCOUNT, SUM(LEGCOUNT) AS GRANDLEGCOUNT,"
            + " SUM(ANSWERED)         AS GRANDANSWERED,"
            + " SUM(SHORTDURATIONCOUNT)         AS GRANDSHORTDURATIONCOUNT,"
            + " SUM(FAULTCOUNT)         AS GRANDFAULTCOUNT,"
            + " SUM(DURATION)         AS GRANDDURATION,"
            + " CASE WHEN (SUM(ANSWERED)) > 0 THEN CAST(SUM(DURATION) / (SUM(ANSWERED)) AS DECIMAL(19, 4)) ELSE 0 END AS GRANDAVGDURATION,"
            + " SUM(INTERNALLEGCOUNT) AS GRANDINTERNALLEGCOUNT, SUM(INTERNALANSWERED) AS GRANDINTERNALANSWERED, SUM(INTERNALSHORTDURATIONCOUNT) AS GRANDINTERNALSHORTDURATIONCOUNT, SUM(INTERNALFAULTCOUNT) AS GRANDINTERNALFAULTCOUNT, SUM(INTERNALDURATION) AS GRANDINTERNALDURATION, CASE WHEN (SUM(INTERNALANSWERED)) > 0 THEN CAST(SUM(INTERNALDURATION) / (SUM(INTERNALANSWERED)) AS DECIMAL(19, 4)) ELSE 0 END AS GRANDINTERNALAVGDURATION,"
            + " SUM(TOTALLEGCOUNT)    AS GRANDTOTALLEGCOUNT,"
            + " SUM(TOTALANSWERED)    AS GRANDTOTALANSWERED,"
            + " SUM(TOTALSHORTDURATIONCOUNT)    AS GRANDTOTALSHORTDURATIONCOUNT,"
            + " SUM(TOTALFAULTCOUNT)    AS GRANDTOTALFAULTCOUNT,"
            + " SUM(TOTALDURATION)    AS GRANDTOTALDURATION,"
            + " CASE WHEN (SUM(TOTALANSWERED)) > 0 THEN CAST(SUM(TOTALDURATION) / (SUM(TOTALANSWERED)) AS DECIMAL(19, 4)) ELSE 0 END AS GRANDTOTALAVGDURATION FROM ( ");

    /**
     * Closes derived table F. The aggregate over F has no GROUP BY, so it returns one row even
     * when no personnel survive, and queryForObject relies on that.
     */
    private final StringBuilder closeGrandTotal = new StringBuilder(" ) F ");

    /**
     * Used twice in the page query: inside the DENSE_RANK OVER clause and for the final row order.
     */
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");

    /**
     * Runs the page query and maps each row to a HuntCalleeEntity. Each row carries one
     * personnel's counts for one hunt group (or the folded 'DIGER' row), that personnel's OVERALL
     * totals repeated on each of its rows, its DISTINCTCOUNT of groups before folding, and its
     * DENSERANK. getLong, getDouble and getInt return 0 for SQL NULL.
     */
    @Override
    public List<HuntCalleeEntity> getCallList(final CallListReportRequest reportInput) {
        StringBuilder query = reportBuilder(reportInput);
        // PERSONNEL and HUNTGROUP fall back to '?' when null or empty, for example when a hunt
        // group id names no user. HUNTTYPE keeps its digit prefix, and in the '0Unanswered' bucket
        // the company columns hold '0', so companyId reads 0.
        return jdbcTemplate.query(query.toString(), (rs, rowNum) -> HuntCalleeEntity.builder().personnel(StringUtils.isEmpty(rs.getString("PERSONNEL")) ? "?" : rs.getString("PERSONNEL"))
                .huntGroup(StringUtils.isEmpty(rs.getString("HUNTGROUP")) ? "?" : rs.getString("HUNTGROUP"))
                .huntType(rs.getString("HUNTTYPE"))
                .externalLegCount(rs.getLong("LEGCOUNT"))
                .externalAnsweredCount(rs.getLong("ANSWERED"))
                .externalShortDurationCount(rs.getLong("SHORTDURATIONCOUNT"))
                .externalFaultCount(rs.getLong("FAULTCOUNT"))
                .externalDuration(rs.getLong("DURATION"))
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
                .totalFaultCount(rs.getLong("TOTALFAULTCOUNT"))
                .totalDuration(rs.getLong("TOTALDURATION"))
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
                .companyName(rs.getString("COMPANYNAME"))
                .companyId(rs.getLong("COMPANYID"))
                .distinctCount(rs.getInt("DISTINCTCOUNT"))
                .denseRank(rs.getInt("DENSERANK"))
                .build());
    }

    /**
     * Runs the totals query and maps its single row to CountsOfHuntGroupReport. It applies the
     * same source flags and unit and value filters as getCallList but no paging, so the counts
     * cover every personnel the list could page through, and rCount holds how many there are.
     */
    @Override
    public CountsOfHuntGroupReport getTotal(CallListReportRequest reportInput) {
        StringBuilder query = reportTotalBuilder(reportInput);
        // When no personnel pass the filters, every sum and RCOUNT are NULL; getLong and getDouble
        // read them as 0, so an empty report yields all-zero totals.
        return jdbcTemplate.queryForObject(query.toString(), (rs, rowNum) -> CountsOfHuntGroupReport.builder()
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
                .build());

    }

    /**
     * Assembles the page query in a fixed order: limit declaration, DATA with one leg select per
     * enabled source, the closing layers, ranking with filters, the rank range, then the final
     * order. For example, start 20 and length 10 keep ranks 21 to 30, which is the 21st to 30th
     * personnel with all their hunt-group rows.
     */
    private StringBuilder reportBuilder(final CallListReportRequest request) {

        // Supplies each source's filter text, appended straight after that select's joins. When
        // non-hunt legs are excluded, the condition that follows starts with AND, so this text
        // must already contain a WHERE for the SQL to parse.
        final CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);

        StringBuilder query = new StringBuilder();
        // Built first because its emptiness decides whether the value filters open with WHERE or
        // AND.
        StringBuilder rowDetailCountFilter = new StringBuilder(unitMinMaxWhereString(request));
        boolean isShowInternalCalls = request.isShowInternalCalls();

        // Final row order; setDenseRankOrderAndSort supplies the matching rank key, without the
        // per-row column.
        String order = setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()).toString();
        // The row count goes into the DECLARE as a literal; a null one gives 5, so the fifth and
        // later groups fold. Incoming legs are the one source included unconditionally. When
        // non-hunt legs are excluded, the subquery keeps only legs whose hunt group id names a
        // user of type 2; a null or zero id finds no user, the comparison is unknown, and the leg
        // is dropped.
        query.append(declareStart)
                .append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                .append(";")
                .append(with)
                .append(select)
                .append(innerSelectForIncoming)
                .append(clauses.getIncoming())
                .append(request.isIncludeNonHunt() ? "" : " AND (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = ic.HUNTGROUPID) = 2 ");
        // Receiving-side internal legs depend only on the internal flag and are classified by hunt
        // group like incoming legs.
        if (isShowInternalCalls) {
            query.append(union)
                    .append(innerSelectForEndInternal)
                    .append(clauses.getInternalEnd())
                    .append(request.isIncludeNonHunt() ? "" : " AND (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = inte.HUNTGROUPID) = 2 ");
        }
        // Outgoing legs, and inside this block the starter-side internal legs that are also
        // labelled 'OUTGOING'. With outgoing off and internal on, an internal call therefore
        // counts only for its receiving user.
        if (request.isIncludeOutgoing()) {
            query.append(union)
                    .append(innerSelectForOutgoing)
                    .append(clauses.getOutgoing())
                    .append(request.isIncludeNonHunt() ? "" : " AND (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = oc.HUNTGROUPID) = 2 ");
            if (isShowInternalCalls) {
                query.append(union)
                        .append(innerSelectForStarterInternal)
                        .append(clauses.getInternalStarter())
                        .append(request.isIncludeNonHunt() ? "" : " AND (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = ints.HUNTGROUPID) = 2 ");
            }
        }
        // Closes every layer and DATA, then ranks and filters in one SELECT, applies the rank
        // range outside it, and orders the result. Ranks start at 1, so start 0 with length 10
        // selects ranks 1 to 10.
        query.append(closeSelect)
                .append(selectOutput)
                .append(orderBy)
                .append(setDenseRankOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
                .append(closeDenseRank)
                .append(rowDetailCountFilter)
                .append(addFilterValuesToCount(request, rowDetailCountFilter.isEmpty() ? " WHERE " : " AND "))
                .append(closeOutput)
                .append(" WHERE DENSERANK BETWEEN ")
                .append(request.getStart() + 1)
                .append(" AND ")
                .append(request.getStart() + request.getLength())
                .append(orderBy)
                .append(order);
        // Logs the complete SQL, request values included, at debug level.
        getLogger().debug("QUERY:: " + query);
        return query;
    }

    /**
     * Assembles the totals query. It repeats the union and filter steps of reportBuilder, so the
     * totals match the list only while both builders change together. It omits the final ORDER BY
     * and replaces the page range with one covering every rank.
     */
    private StringBuilder reportTotalBuilder(final CallListReportRequest request) {

        final CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);

        StringBuilder query = new StringBuilder();
        StringBuilder rowDetailCountFilter = new StringBuilder(unitMinMaxWhereString(request));
        boolean isShowInternalCalls = request.isShowInternalCalls();

        // @limit only relabels and merges rows, so it leaves the sums and RCOUNT here unchanged.
        query.append(declareStart)
                .append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                .append(";")
                .append(with)
                .append(select)
                .append(innerSelectForIncoming)
                .append(clauses.getIncoming())
                .append(request.isIncludeNonHunt() ? "" : " AND (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = ic.HUNTGROUPID) = 2 ");
        if (isShowInternalCalls) {
            query.append(union)
                    .append(innerSelectForEndInternal)
                    .append(clauses.getInternalEnd())
                    .append(request.isIncludeNonHunt() ? "" : " AND (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = inte.HUNTGROUPID) = 2 ");
        }
        if (request.isIncludeOutgoing()) {
            query.append(union)
                    .append(innerSelectForOutgoing)
                    .append(clauses.getOutgoing())
                    .append(request.isIncludeNonHunt() ? "" : " AND (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = oc.HUNTGROUPID) = 2 ");

            if (isShowInternalCalls) {
                query.append(union)
                        .append(innerSelectForStarterInternal)
                        .append(clauses.getInternalStarter())
                        .append(request.isIncludeNonHunt() ? "" : " AND (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = ints.HUNTGROUPID) = 2 ");
            }
        }
        // The grand-total SELECT opens before the ranked query, so the ranked rows become its
        // derived table F. The rank ORDER BY is still needed because DENSE_RANK requires one, and
        // since the filters sit in the same SELECT, RCOUNT counts only filtered personnel. The
        // range 0 to Integer.MAX_VALUE keeps every rank.
        query.append(closeSelect)
                .append(selectGrandTotal)
                .append(selectOutput)
                .append(orderBy)
                .append(
                        setDenseRankOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
                .append(closeDenseRank)
                .append(rowDetailCountFilter)
                .append(addFilterValuesToCount(request, rowDetailCountFilter.isEmpty() ? " WHERE " : " AND "))
                .append(closeOutput).append(" WHERE DENSERANK BETWEEN ")
                .append(0)
                .append(" AND ")
                .append(Integer.MAX_VALUE)
                .append(closeGrandTotal);
        // Logs the totals SQL at debug level.
        getLogger().debug("COUNT QUERY:: " + query);
        return query;
    }

    /**
     * Builds the DISTINCTCOUNT range filter, DISTINCTCOUNT being how many distinct hunt-group rows
     * a personnel had before folding. Min 2 and max 4 give ' WHERE  DISTINCTCOUNT >= 2 AND
     * DISTINCTCOUNT <= 4'; a max alone gives ' WHERE  DISTINCTCOUNT <= 4'. DISTINCTCOUNT is the
     * same on each row of a personnel, so the filter keeps or drops whole personnel.
     */
    private StringBuilder unitMinMaxWhereString(CallListReportRequest request) {
        StringBuilder whereClause = (new StringBuilder());
        // With neither bound the result stays empty, which makes the builders open the value
        // filters with WHERE.
        if (request.getUnitMin() == null && request.getUnitMax() == null) {
            return whereClause;
        }

        whereClause.append(" WHERE ");
        if (request.getUnitMin() != null) {
            whereClause.append(" DISTINCTCOUNT >= ").append(request.getUnitMin());
        }
        if (request.getUnitMax() != null) {
            // AND is needed only when a minimum term precedes this one.
            if (request.getUnitMin() != null) {
                whereClause.append(" AND ");
            }
            whereClause.append(" DISTINCTCOUNT <= ").append(request.getUnitMax());
        }
        return whereClause;
    }

    /**
     * Turns value filters into BETWEEN conditions on OVERALL columns after the whereOrAnd prefix.
     * Ids 1 to 18 name the same columns, in the same order, as sort indexes 1 to 18 in
     * setOrderAndSort. With prefix ' AND ', id 1 from 10 to 50 and id 6 from 30 to 120 give ' AND
     * (OVERALLLEGCOUNT BETWEEN 10 AND 50) AND  (OVERALLAVGDURATION BETWEEN 30 AND 120)'. BETWEEN
     * includes both ends, and a min above its max matches nothing.
     */
    private StringBuilder addFilterValuesToCount(CallListReportRequest request, String whereOrAnd) {
        StringBuilder result = new StringBuilder(whereOrAnd);
        if (request.getValueFilters() != null && !CollectionUtils.isEmpty(request.getValueFilters())) {
            for (int i = 0; i < request.getValueFilters().size(); i++) {
                // The first id outside 1 to 18 ends the loop, so later filters are ignored even if
                // valid: ids 1, 25, 2 keep only the first. Because invalid ids stop the loop
                // rather than being skipped, index 0 is always the first condition written, which
                // is why testing i > 0 is enough to place the AND separators.
                if (request.getValueFilters().get(i).getId() > 0 && request.getValueFilters().get(i).getId() < 19) {
                    result.append(i > 0 ? " AND " : "");
                    // Each valid id matches exactly one of these checks and writes one bracketed
                    // range on a personnel-level OVERALL column, so a filter keeps or drops all
                    // rows of a personnel together.
                    if (request.getValueFilters().get(i).getId() == 1) {
                        result.append(" (OVERALLLEGCOUNT BETWEEN ").append(request.getValueFilters().get(i).getMin())
                                .append(" AND ").append(request.getValueFilters().get(i).getMax()).append(")");
                    }
                    if (request.getValueFilters().get(i).getId() == 2) {
                        result.append(" (OVERALLANSWERED BETWEEN ").append(request.getValueFilters().get(i).getMin())
                                .append(" AND ").append(request.getValueFilters().get(i).getMax()).append(")");
                    }
                    if (request.getValueFilters().get(i).getId() == 3) {
                        result.append(" (OVERALLSHORTDURATIONCOUNT BETWEEN ").append(request.getValueFilters().get(i).getMin())
                                .append(" AND ").append(request.getValueFilters().get(i).getMax()).append(")");
                    }
                    if (request.getValueFilters().get(i).getId() == 4) {
                        result.append(" (OVERALLFAULTCOUNT BETWEEN ").append(request.getValueFilters().get(i).getMin())
                                .append(" AND ").append(request.getValueFilters().get(i).getMax()).append(")");
                    }
                    if (request.getValueFilters().get(i).getId() == 5) {
                        result.append(" (OVERALLDURATION BETWEEN ").append(request.getValueFilters().get(i).getMin())
                                .append(" AND ").append(request.getValueFilters().get(i).getMax()).append(")");
                    }
                    if (request.getValueFilters().get(i).getId() == 6) {
                        result.append(" (OVERALLAVGDURATION BETWEEN ").append(request.getValueFilters().get(i).getMin())
                                .append(" AND ").append(request.getValueFilters().get(i).getMax()).append(")");
                    }
                    if (request.getValueFilters().get(i).getId() == 7) {
                        result.append(" (OVERALLINTERNALLEGCOUNT BETWEEN ").append(request.getValueFilters().get(i).getMin())
                                .append(" AND ").append(request.getValueFilters().get(i).getMax()).append(")");
                    }
                    if (request.getValueFilters().get(i).getId() == 8) {
                        result.append(" (OVERALLINTERNALANSWERED BETWEEN ").append(request.getValueFilters().get(i).getMin())
                                .append(" AND ").append(request.getValueFilters().get(i).getMax()).append(")");
                    }
                    if (request.getValueFilters().get(i).getId() == 9) {
                        result.append(" (OVERALLINTERNALSHORTDURATIONCOUNT BETWEEN ").append(request.getValueFilters().get(i).getMin())
                                .append(" AND ").append(request.getValueFilters().get(i).getMax()).append(")");
                    }
                    if (request.getValueFilters().get(i).getId() == 10) {
                        result.append(" (OVERALLINTERNALFAULTCOUNT BETWEEN ").append(request.getValueFilters().get(i).getMin())
                                .append(" AND ").append(request.getValueFilters().get(i).getMax()).append(")");
                    }
                    if (request.getValueFilters().get(i).getId() == 11) {
                        result.append(" (OVERALLINTERNALDURATION BETWEEN ").append(request.getValueFilters().get(i).getMin())
                                .append(" AND ").append(request.getValueFilters().get(i).getMax()).append(")");
                    }
                    if (request.getValueFilters().get(i).getId() == 12) {
                        result.append(" (OVERALLINTERNALAVGDURATION BETWEEN ").append(request.getValueFilters().get(i).getMin())
                                .append(" AND ").append(request.getValueFilters().get(i).getMax()).append(")");
                    }
                    if (request.getValueFilters().get(i).getId() == 13) {
                        result.append(" (OVERALLTOTALLEGCOUNT BETWEEN ").append(request.getValueFilters().get(i).getMin())
                                .append(" AND ").append(request.getValueFilters().get(i).getMax()).append(")");
                    }
                    if (request.getValueFilters().get(i).getId() == 14) {
                        result.append(" (OVERALLTOTALANSWERED BETWEEN ").append(request.getValueFilters().get(i).getMin())
                                .append(" AND ").append(request.getValueFilters().get(i).getMax()).append(")");
                    }
                    if (request.getValueFilters().get(i).getId() == 15) {
                        result.append(" (OVERALLTOTALSHORTDURATIONCOUNT BETWEEN ").append(request.getValueFilters().get(i).getMin())
                                .append(" AND ").append(request.getValueFilters().get(i).getMax()).append(")");
                    }
                    if (request.getValueFilters().get(i).getId() == 16) {
                        result.append(" (OVERALLTOTALFAULTCOUNT BETWEEN ").append(request.getValueFilters().get(i).getMin())
                                .append(" AND ").append(request.getValueFilters().get(i).getMax()).append(")");
                    }
                    if (request.getValueFilters().get(i).getId() == 17) {
                        result.append(" (OVERALLTOTALDURATION BETWEEN ").append(request.getValueFilters().get(i).getMin())
                                .append(" AND ").append(request.getValueFilters().get(i).getMax()).append(")");
                    }
                    if (request.getValueFilters().get(i).getId() == 18) {
                        result.append(" (OVERALLTOTALAVGDURATION BETWEEN ").append(request.getValueFilters().get(i).getMin())
                                .append(" AND ").append(request.getValueFilters().get(i).getMax()).append(")");
                    }
                } else {
                    break;
                }
            }
        }
        // If nothing was appended, the result still equals the bare prefix, for example with an
        // empty list or a first id of 0; returning an empty builder then avoids a dangling WHERE
        // or AND.
        return result.toString().equals(whereOrAnd) ? new StringBuilder() : result;
    }

    /**
     * Builds the final ORDER BY. Index 0 sorts by PERSONNEL; indexes 1 to 18 sort by an OVERALL
     * column, then by PERSONNEL ascending to keep a personnel's rows together when totals tie,
     * then by the row's own column so its hunt groups follow the same direction. Index 2 with
     * 'desc' gives ' OVERALLANSWERED desc, PERSONNEL , ANSWERED desc'.
     */
    private StringBuilder setOrderAndSort(Integer rowNo, String orderKeyword) {
        StringBuilder orderKey = new StringBuilder();
        // A null or out-of-range index, or a keyword other than asc or desc in any letter case,
        // falls back to PERSONNEL ascending; the keyword reaches the SQL only after passing this
        // test, written in the caller's own case.
        if (!Objects.isNull(rowNo) && rowNo >= 0 && rowNo <= 18) {
            if (Objects.nonNull(orderKeyword) && (orderKeyword.equalsIgnoreCase("asc") || orderKeyword.equalsIgnoreCase("desc"))) {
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

    /**
     * Builds the DENSE_RANK order: the same leading key and direction as setOrderAndSort, without
     * the per-row column. That column differs between a personnel's rows, so including it would
     * give one personnel several ranks; rows with 3 and 8 legs could rank 4 and 5 and be split by
     * a page boundary. Matching leading keys make rank order equal display order, so ranks 11 to
     * 20 are the next ten personnel shown.
     */
    private StringBuilder setDenseRankOrderAndSort(Integer rowNo, String orderKeyword) {
        StringBuilder orderKey = new StringBuilder();
        // Same guards and PERSONNEL fallback as setOrderAndSort; the two must stay aligned or a
        // page could show personnel out of sequence.
        if (!Objects.isNull(rowNo) && rowNo >= 0 && rowNo <= 18) {
            if (Objects.nonNull(orderKeyword) && (orderKeyword.equalsIgnoreCase("asc") || orderKeyword.equalsIgnoreCase("desc"))) {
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
                        orderKey.append(" OVERALLAVGDURATION  ").append(orderKeyword).append(", PERSONNEL ");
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
     * The only constructor, so Spring passes the JdbcTemplate bean through it.
     */
    public HuntCalleeCompanyListRepository(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }
}
