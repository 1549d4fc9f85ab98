/*
 * Builds and runs the SQL Server queries behind a per-person port group call report: one query
 * returns a page of rows, the other returns grand totals and the number of port groups. Both start
 * from the same text: a DECLARE of @limit, then a DATA common table expression that turns call
 * legs into per-person sums for each port group, then ranking, filtering and paging over DATA. The
 * request supplies the direction, the person limit, the sort column and keyword, the unit and
 * value filters, and the page start and length, while FilterSelector supplies the WHERE text for
 * each call table. getTrunkList maps each page row to a PortGroupsReportEntity, and getTotal maps
 * the single total row to CountsOfReports.
 */
package com.evberex.communicationsuite.repositories.reports.grid.portGroups.details;

import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.grid.portGroups.PortGroupsReportEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.ValueFilters;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.portGroups.details.IPortGroupsDetailsPersonRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;

/**
 * Keeps no state per request besides the injected JdbcTemplate: each call builds a fresh
 * StringBuilder from the shared static fragments, so the query text of one request does not carry
 * into another.
 */
@Repository
public class PortGroupsDetailsPersonRepository implements IPortGroupsDetailsPersonRepository, LoggerSupport {
    /**
     * Set once by the constructor and used by both public methods to run the built text; no
     * statement parameters are bound, because every request value is already written into the SQL
     * string.
     */
    private JdbcTemplate jdbcTemplate;
    /**
     * Values of request.getDirection() that the switch in both builders matches: 0 reads incoming
     * and outgoing legs, 1 only outgoing legs, 2 only incoming legs.
     */
    private static final int ALL = 0;
    private static final int OUTGOING = 1;
    private static final int INCOMING = 2;
    /**
     * The SQL fragments are StringBuilder constants that are only ever handed to append, which
     * copies their characters into the query being built; none is changed after class
     * initialization, so every request starts from the same text.
     */
    private static final StringBuilder UNION = new StringBuilder(" UNION ALL ");
    /**
     * Used twice in the page query, once inside the DENSE_RANK OVER clause and once for the final
     * row order, and once in the totals query.
     */
    private static final StringBuilder ORDER_BY = new StringBuilder(" ORDER BY ");
    private static final StringBuilder DECLARE_START = new StringBuilder("DECLARE @limit int =  ");
    /**
     * Names the whole aggregation DATA so that the ranking wrapper can read it with SELECT * FROM
     * DATA; CLOSE_SELECT supplies the matching closing parenthesis after its GROUP BY.
     */
    private static final StringBuilder WITH = new StringBuilder(" WITH DATA AS ( ");
    private static final StringBuilder SELECT = new StringBuilder(" ")
            .append(" SELECT")
            .append(" PORTGROUPNO,")
            .append(" PORTGROUPNAME,")
            .append(" CASE WHEN GROUPROWNO = @limit THEN 'DIGER' ELSE FIRSTNAME END PERSONNEL,")
            .append(" SUM(LEGCOUNT) AS LEGCOUNT,")
            .append(" SUM(CALLCOUNT) AS CALLCOUNT, ")
            .append(" SUM(ANSWEREDCOUNT)         AS     ")
            .append(" ANSWEREDCOUNT,")
            .append(" CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(ANSWEREDCOUNT) / CAST(SUM(LEGCOUNT) AS DECIMAL(19, 4)) END AS ")
            .append(" ANSWEREDRATIO,")
            .append(" SUM(ANSWEREDDURATION)      AS    ")
            .append(" ANSWEREDDURATION,")
            .append(" CASE WHEN SUM(ANSWEREDCOUNT) = 0 THEN 0 ELSE SUM(ANSWEREDDURATION) / CAST(SUM(ANSWEREDCOUNT) AS DECIMAL(19, 4)) END AS ")
            .append(" AVGANSWEREDDURATION,")
            .append(" SUM(UNANSWEREDCOUNT)       AS    ")
            .append(" UNANSWEREDCOUNT,")
            .append(" CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(UNANSWEREDCOUNT) / CAST(SUM(LEGCOUNT) AS DECIMAL(19, 4)) END AS ")
            .append(" UNANSWEREDRATIO,")
            .append(" SUM(UNANSWEREDDURATION)    AS     ")
            .append(" UNANSWEREDDURATION,")
            .append(" CASE WHEN SUM(UNANSWEREDCOUNT) = 0 THEN 0 ELSE SUM(UNANSWEREDDURATION) / CAST(SUM(UNANSWEREDCOUNT) AS DECIMAL(19, 4)) END AS ")
            .append(" AVGUNANSWEREDDURATION,")
            .append(" SUM(USERMISSEDCOUNT)       AS     ")
            .append(" USERMISSEDCOUNT,")
            .append(" CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(USERMISSEDCOUNT) / CAST(SUM(LEGCOUNT) AS DECIMAL(19, 4)) END AS ")
            .append(" USERMISSEDRATIO,")
            .append(" SUM(SHORTDURATIONCOUNT)    AS   ")
            .append(" SHORTDURATIONCOUNT,")
            .append(" CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(SHORTDURATIONCOUNT) / CAST(SUM(LEGCOUNT) AS DECIMAL(19, 4)) END AS ")
            .append(" SHORTDURATIONRATIO,")
            .append(" SUM(BUSYCOUNT)             AS    ")
            .append(" BUSYCOUNT,")
            .append(" CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(BUSYCOUNT) / CAST(SUM(LEGCOUNT) AS DECIMAL(19, 4)) END AS ")
            .append(" BUSYRATIO,")
            .append(" SUM(FAULTCOUNT)            AS  ")
            .append(" FAULTCOUNT,")
            .append(" CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(FAULTCOUNT) / CAST(SUM(LEGCOUNT) AS DECIMAL(19, 4)) END AS ")
            .append(" FAULTRATIO,")
            .append(" SUM(DURATION)              AS   ")
            .append(" DURATION,")
            .append(" CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(DURATION) / CAST(SUM(LEGCOUNT) AS DECIMAL(19, 4)) END AS ")
            .append(" AVGDURATION,")
            .append(" SUM(COST)                  AS ")
            .append(" COST, ")
            .append(" CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(COST) / CAST(SUM(LEGCOUNT) AS DECIMAL(19, 4)) END AS ")
            .append(" AVGCOST,")
            .append(" OVERALLLEGCOUNT,")
            .append(" OVERALLCALLCOUNT, ")
            .append(" OVERALLANSWEREDCOUNT,")
            .append(" CASE WHEN OVERALLLEGCOUNT = 0 THEN 0 ELSE OVERALLANSWEREDCOUNT / CAST(OVERALLLEGCOUNT AS DECIMAL(19, 4)) END ")
            .append("        OVERALLANSWEREDRATIO,")
            .append(" CASE WHEN OVERALLANSWEREDCOUNT = 0 THEN 0 ELSE OVERALLANSWEREDDURATION / CAST(OVERALLANSWEREDCOUNT AS DECIMAL(19, 4)) END")
            .append(" OVERALLAVGANSWEREDDURATION,")
            .append(" OVERALLUNANSWEREDCOUNT,")
            .append(" CASE WHEN OVERALLLEGCOUNT = 0 THEN 0 ELSE OVERALLUNANSWEREDCOUNT / CAST(OVERALLLEGCOUNT AS DECIMAL(19, 4)) END")
            .append("       OVERALLUNANSWEREDRATIO,")
            .append(" CASE WHEN OVERALLUNANSWEREDCOUNT = 0 THEN 0 ELSE OVERALLUNANSWEREDDURATION / CAST(OVERALLUNANSWEREDCOUNT AS DECIMAL(19, 4)) END")
            .append(" OVERALLAVGUNANSWEREDDURATION,")
            .append(" OVERALLUSERMISSEDCOUNT,")
            .append(" CASE WHEN OVERALLLEGCOUNT = 0 THEN 0 ELSE OVERALLUSERMISSEDCOUNT / CAST(OVERALLLEGCOUNT AS DECIMAL(19, 4)) END")
            .append("       OVERALLUSERMISSEDRATIO,")
            .append(" OVERALLSHORTDURATIONCOUNT,")
            .append(" CASE WHEN OVERALLLEGCOUNT = 0 THEN 0 ELSE OVERALLSHORTDURATIONCOUNT / CAST(OVERALLLEGCOUNT AS DECIMAL(19, 4)) END")
            .append("    OVERALLSHORTDURATIONRATIO,")
            .append(" OVERALLBUSYCOUNT,")
            .append(" CASE WHEN OVERALLLEGCOUNT = 0 THEN 0 ELSE OVERALLBUSYCOUNT / CAST(OVERALLLEGCOUNT AS DECIMAL(19, 4)) END")
            .append("            OVERALLBUSYRATIO,")
            .append(" OVERALLFAULTCOUNT,")
            .append(" CASE WHEN OVERALLLEGCOUNT = 0 THEN 0 ELSE OVERALLFAULTCOUNT / CAST(OVERALLLEGCOUNT AS DECIMAL(19, 4)) END")
            .append("            OVERALLFAULTRATIO,")
            .append(" OVERALLDURATION,")
            .append(" CASE WHEN OVERALLLEGCOUNT = 0 THEN 0 ELSE OVERALLDURATION / CAST(OVERALLLEGCOUNT AS DECIMAL(19, 4)) END")
            .append("              OVERALLAVGDURATION,")
            .append(" OVERALLCOST,")
            .append(" CASE WHEN OVERALLLEGCOUNT = 0 THEN 0 ELSE OVERALLCOST / CAST(OVERALLLEGCOUNT AS DECIMAL(19, 4)) END")
            .append("                  OVERALLAVGCOST,")
            .append(" DISTINCTCOUNT")
            .append(" FROM (")
            .append(" SELECT *,")
            .append(" SUM(LEGCOUNT)  OVER ( PARTITION BY PORTGROUPNAME, DISTINCTCOUNT) OVERALLLEGCOUNT,")
            .append(" SUM(CALLCOUNT)  OVER ( PARTITION BY PORTGROUPNAME, DISTINCTCOUNT) OVERALLCALLCOUNT,")
            .append(" SUM(ANSWEREDCOUNT) OVER ( PARTITION BY PORTGROUPNAME, DISTINCTCOUNT)   ")
            .append(" OVERALLANSWEREDCOUNT,")
            .append(" SUM(ANSWEREDDURATION) OVER ( PARTITION BY PORTGROUPNAME, DISTINCTCOUNT) OVERALLANSWEREDDURATION,")
            .append(" SUM(UNANSWEREDCOUNT) OVER ( PARTITION BY PORTGROUPNAME, DISTINCTCOUNT) ")
            .append(" OVERALLUNANSWEREDCOUNT,")
            .append(" SUM(UNANSWEREDDURATION) OVER ( PARTITION BY PORTGROUPNAME, DISTINCTCOUNT) OVERALLUNANSWEREDDURATION,")
            .append(" SUM(USERMISSEDCOUNT) OVER ( PARTITION BY PORTGROUPNAME, DISTINCTCOUNT) ")
            .append(" OVERALLUSERMISSEDCOUNT,")
            .append(" SUM(SHORTDURATIONCOUNT) OVER ( PARTITION BY PORTGROUPNAME, DISTINCTCOUNT) OVERALLSHORTDURATIONCOUNT,")
            .append(" SUM(BUSYCOUNT) OVER ( PARTITION BY PORTGROUPNAME, DISTINCTCOUNT)      ")
            .append(" OVERALLBUSYCOUNT,")
            .append(" SUM(FAULTCOUNT) OVER ( PARTITION BY PORTGROUPNAME, DISTINCTCOUNT)      ")
            .append(" OVERALLFAULTCOUNT,")
            .append(" SUM(DURATION) OVER ( PARTITION BY PORTGROUPNAME, DISTINCTCOUNT) OVERALLDURATION,")
            .append(" SUM(COST) OVER ( PARTITION BY PORTGROUPNAME, DISTINCTCOUNT) OVERALLCOST")
            .append(" FROM (")
            .append(" SELECT")
            .append(" *,")
            .append(" CASE WHEN LEGCOUNT = 0 THEN 0 ELSE ANSWEREDCOUNT / CAST(LEGCOUNT AS DECIMAL(19, 4)) END ")
            .append("ANSWEREDRATIO,")
            .append(" CASE WHEN ANSWEREDCOUNT = 0 THEN 0 ELSE ANSWEREDDURATION / CAST(ANSWEREDCOUNT AS DECIMAL(19, 4)) END ")
            .append(" AVGANSWEREDDURATION,")
            .append(" CASE WHEN LEGCOUNT = 0 THEN 0 ELSE UNANSWEREDCOUNT / CAST(LEGCOUNT AS DECIMAL(19, 4)) END         ")
            .append(" UNANSWEREDRATIO,")
            .append(" CASE WHEN UNANSWEREDCOUNT = 0 THEN 0 ELSE UNANSWEREDDURATION / CAST(UNANSWEREDCOUNT AS DECIMAL(19, 4)) END ")
            .append("AVGUNANSWEREDDURATION,")
            .append(" CASE WHEN LEGCOUNT = 0 THEN 0 ELSE USERMISSEDCOUNT / CAST(LEGCOUNT AS DECIMAL(19, 4)) END         ")
            .append(" USERMISSEDRATIO,")
            .append(" CASE WHEN LEGCOUNT = 0 THEN 0 ELSE SHORTDURATIONCOUNT / CAST(LEGCOUNT AS DECIMAL(19, 4)) END      ")
            .append(" SHORTDURATIONRATIO,")
            .append(" CASE WHEN LEGCOUNT = 0 THEN 0 ELSE BUSYCOUNT / CAST(LEGCOUNT AS DECIMAL(19, 4)) END               ")
            .append("BUSYRATIO,")
            .append(" CASE WHEN LEGCOUNT = 0 THEN 0 ELSE FAULTCOUNT / CAST(LEGCOUNT AS DECIMAL(19, 4)) END              ")
            .append(" FAULTRATIO,")
            .append(" CASE WHEN LEGCOUNT = 0 THEN 0 ELSE COST / CAST(LEGCOUNT AS DECIMAL(19, 4)) END                    ")
            .append("AVGCOST,")
            .append(" CASE WHEN LEGCOUNT = 0 THEN 0 ELSE DURATION / CAST(LEGCOUNT AS DECIMAL(19, 4)) END                 ")
            .append(" AVGDURATION,")
            .append(" CASE WHEN ROWNO > @limit THEN @limit ELSE ROWNO END AS GROUPROWNO,")
            .append(" MAX(ROWNO) OVER ( PARTITION BY PORTGROUPNAME) AS DISTINCTCOUNT")
            .append(" FROM (")
            .append(" SELECT")
            .append(" *,")
            .append(" ROW_NUMBER() over (PARTITION BY PORTGROUPNAME ORDER BY CALLCOUNT DESC, LEGCOUNT DESC, FIRSTNAME) ")
            .append("AS ROWNO ")
            .append("FROM( ")
            .append("SELECT DISTINCT PORTGROUPNO, PORTGROUPNAME, FIRSTNAME, ")
            .append(" SUM(LEGCOUNT) OVER ( PARTITION BY PORTGROUPNO, PORTGROUPNAME, FIRSTNAME) AS LEGCOUNT,")
            .append(" SUM(CALLCOUNT) OVER ( PARTITION BY PORTGROUPNO, PORTGROUPNAME, FIRSTNAME) AS CALLCOUNT,")
            .append(" SUM(ANSWEREDCOUNT) OVER ( PARTITION BY PORTGROUPNO, PORTGROUPNAME, FIRSTNAME)           ")
            .append("AS ANSWEREDCOUNT,")
            .append(" SUM(ANSWEREDDURATION) OVER ( PARTITION BY PORTGROUPNO, PORTGROUPNAME, FIRSTNAME)           ")
            .append("AS ANSWEREDDURATION,")
            .append(" SUM(UNANSWEREDCOUNT) OVER ( PARTITION BY PORTGROUPNO, PORTGROUPNAME, FIRSTNAME)           ")
            .append("AS UNANSWEREDCOUNT,")
            .append(" SUM(UNANSWEREDDURATION) OVER ( PARTITION BY PORTGROUPNO, PORTGROUPNAME, FIRSTNAME)           ")
            .append("AS UNANSWEREDDURATION,")
            .append(" SUM(USERMISSEDCOUNT) OVER ( PARTITION BY PORTGROUPNO, PORTGROUPNAME, FIRSTNAME)           ")
            .append("AS USERMISSEDCOUNT,")
            .append(" SUM(SHORTDURATIONCOUNT) OVER ( PARTITION BY PORTGROUPNO, PORTGROUPNAME, FIRSTNAME)           ")
            .append("AS SHORTDURATIONCOUNT,")
            .append(" SUM(BUSYCOUNT) OVER ( PARTITION BY PORTGROUPNO, PORTGROUPNAME, FIRSTNAME)           ")
            .append("AS BUSYCOUNT,")
            .append(" SUM(FAULTCOUNT) OVER ( PARTITION BY PORTGROUPNO, PORTGROUPNAME, FIRSTNAME)           ")
            .append("AS FAULTCOUNT,")
            .append(" SUM(DURATION) OVER ( PARTITION BY PORTGROUPNO, PORTGROUPNAME, FIRSTNAME) AS DURATION,")
            .append(" SUM(COST) OVER ( PARTITION BY PORTGROUPNO, PORTGROUPNAME, FIRSTNAME) AS COST")
            .append(" FROM (");
    /**
     * Produces one row per incoming leg with 0/1 flags that the DISTINCT layer sums: every leg
     * adds 1 to LEGCOUNT, only legs with LEGORDER 1 count as calls, and ANSWERCODE 10 marks
     * answered while any other code marks unanswered. Durations are the seconds between start and
     * end minus the DURATION column, and unanswered duration stays 0 unless start is before end.
     * PORTGROUPNO -1 is labelled GSM and a number without a Portgroups row is labelled '-'; the
     * inner join drops legs whose USERID has no Users row. The incoming WHERE text from
     * FilterSelector follows the last join.
     */
    private static final StringBuilder INNER_SELECT_FOR_INCOMING = new StringBuilder(" ")
            .append("SELECT ic.PORTGROUPNO, ")
            .append(" CASE WHEN ic.PORTGROUPNO = -1 THEN 'GSM' ELSE IIF((pg.PORTGROUPNAME) IS NULL, '-', pg.PORTGROUPNAME) END AS PORTGROUPNAME,")
            .append(" FIRSTNAME, ")
            .append(" 1 AS LEGCOUNT,")
            .append(" CASE WHEN LEGORDER = 1 THEN 1 ELSE 0 END AS CALLCOUNT,")
            .append(" CASE WHEN ANSWERCODE = 10 THEN 1 ELSE 0 END AS ANSWEREDCOUNT,")
            .append(" CASE WHEN (ANSWERCODE = 10) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION ELSE 0 END AS ANSWEREDDURATION,")
            .append(" CASE WHEN ANSWERCODE != 10 THEN 1 ELSE 0 END AS UNANSWEREDCOUNT,")
            .append(" CASE WHEN (ANSWERCODE != 10 AND STARTDATETIME < ENDDATETIME) ")
            .append("THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION ELSE 0 END AS UNANSWEREDDURATION,")
            .append(" CASE WHEN (ANSWERCODE >= 20 AND ANSWERCODE < 30 AND ISFAULT != 1 ")
            .append(" AND (CAST(CAUSECODE AS BIGINT) NOT IN (17) OR CAST(CAUSECODE AS BIGINT) IS NULL)) ")
            .append(" THEN 1 ELSE 0 END AS USERMISSEDCOUNT, ")
            .append(" CASE WHEN ANSWERCODE >= 30 THEN 1 ELSE 0 END                        AS SHORTDURATIONCOUNT, ")
            .append(" CASE WHEN CAST(CAUSECODE AS BIGINT) IN (17) THEN 1 ELSE 0 END       AS BUSYCOUNT, ")
            .append(" CASE WHEN ISFAULT = 1 THEN 1 ELSE 0 END                             AS FAULTCOUNT, ")
            .append(" COST, ")
            .append(" DURATION ")
            .append("FROM Incomingcalls ic WITH (NOLOCK) JOIN Users us")
            .append(" on ic.USERID = us.USERID ")
            .append("LEFT JOIN Portgroups pg on pg.PORTGROUPNO = ic.PORTGROUPNO");
    /**
     * Same columns in the same order as the incoming select, read from Outgoingcalls; UNION ALL
     * pairs columns by position when direction is 0, so a column added to one select must go at
     * the same place in the other. In both, a leg counts as user missed only with ANSWERCODE at
     * least 20 and below 30, ISFAULT other than 1, and CAUSECODE not 17 or NULL; since ISFAULT !=
     * 1 is not true for NULL, legs with a NULL ISFAULT are left out of that count.
     */
    private static final StringBuilder INNER_SELECT_FOR_OUTGOING = new StringBuilder(" ")
            .append("SELECT oc.PORTGROUPNO, ")
            .append(" CASE WHEN oc.PORTGROUPNO = -1 THEN 'GSM' ELSE IIF((pg.PORTGROUPNAME) IS NULL, '-', pg.PORTGROUPNAME) END AS PORTGROUPNAME,")
            .append(" FIRSTNAME, ")
            .append(" 1 AS LEGCOUNT,")
            .append(" CASE WHEN LEGORDER = 1 THEN 1 ELSE 0 END AS CALLCOUNT,")
            .append(" CASE WHEN ANSWERCODE = 10 THEN 1 ELSE 0 END AS ANSWEREDCOUNT,")
            .append(" CASE WHEN (ANSWERCODE = 10) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION ELSE 0 END AS ANSWEREDDURATION,")
            .append(" CASE WHEN ANSWERCODE != 10 THEN 1 ELSE 0 END AS UNANSWEREDCOUNT,")
            .append(" CASE WHEN (ANSWERCODE != 10 AND STARTDATETIME < ENDDATETIME) ")
            .append("THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION ELSE 0 END AS UNANSWEREDDURATION,")
            .append(" CASE WHEN (ANSWERCODE >= 20 AND ANSWERCODE < 30 AND ISFAULT != 1 ")
            .append(" AND (CAST(CAUSECODE AS BIGINT) NOT IN (17) OR CAST(CAUSECODE AS BIGINT) IS NULL)) ")
            .append(" THEN 1 ELSE 0 END AS USERMISSEDCOUNT, ")
            .append(" CASE WHEN ANSWERCODE >= 30 THEN 1 ELSE 0 END                        AS SHORTDURATIONCOUNT, ")
            .append(" CASE WHEN CAST(CAUSECODE AS BIGINT) IN (17) THEN 1 ELSE 0 END       AS BUSYCOUNT, ")
            .append(" CASE WHEN ISFAULT = 1 THEN 1 ELSE 0 END                             AS FAULTCOUNT, ")
            .append(" COST, ")
            .append(" DURATION ")
            .append("FROM Outgoingcalls oc WITH (NOLOCK) JOIN Users us")
            .append(" on oc.USERID = us.USERID ")
            .append("LEFT JOIN Portgroups pg on pg.PORTGROUPNO = oc.PORTGROUPNO");

    private static final StringBuilder CLOSE_SELECT = new StringBuilder(" ")
            .append(")  ")
            .append("A) B) C) D)")
            .append(" E ")
            .append("GROUP BY CASE WHEN GROUPROWNO = @limit THEN 'DIGER' ELSE FIRSTNAME END,")
            .append(" PORTGROUPNAME,")
            .append(" PORTGROUPNO, ")
            .append("OVERALLLEGCOUNT,")
            .append(" OVERALLCALLCOUNT, ")
            .append(" OVERALLANSWEREDCOUNT,")
            .append(" CASE WHEN OVERALLLEGCOUNT = 0 THEN 0 ELSE OVERALLANSWEREDCOUNT / CAST(OVERALLLEGCOUNT AS DECIMAL(19, 4)) END, ")
            .append(" CASE WHEN OVERALLANSWEREDCOUNT = 0 THEN 0 ELSE OVERALLANSWEREDDURATION / CAST(OVERALLANSWEREDCOUNT AS DECIMAL(19, 4)) END,")
            .append(" OVERALLUNANSWEREDCOUNT,")
            .append(" CASE WHEN OVERALLLEGCOUNT = 0 THEN 0 ELSE OVERALLUNANSWEREDCOUNT / CAST(OVERALLLEGCOUNT AS DECIMAL(19, 4)) END,")
            .append(" CASE WHEN OVERALLUNANSWEREDCOUNT = 0 THEN 0 ELSE OVERALLUNANSWEREDDURATION / CAST(OVERALLUNANSWEREDCOUNT AS DECIMAL(19, 4)) END,")
            .append(" OVERALLUSERMISSEDCOUNT,")
            .append(" CASE WHEN OVERALLLEGCOUNT = 0 THEN 0 ELSE OVERALLUSERMISSEDCOUNT / CAST(OVERALLLEGCOUNT AS DECIMAL(19, 4)) END,")
            .append(" OVERALLSHORTDURATIONCOUNT,")
            .append(" CASE WHEN OVERALLLEGCOUNT = 0 THEN 0 ELSE OVERALLSHORTDURATIONCOUNT / CAST(OVERALLLEGCOUNT AS DECIMAL(19, 4)) END,")
            .append(" OVERALLBUSYCOUNT,")
            .append(" CASE WHEN OVERALLLEGCOUNT = 0 THEN 0 ELSE OVERALLBUSYCOUNT / CAST(OVERALLLEGCOUNT AS DECIMAL(19, 4)) END,")
            .append(" OVERALLFAULTCOUNT,")
            .append(" CASE WHEN OVERALLLEGCOUNT = 0 THEN 0 ELSE OVERALLFAULTCOUNT / CAST(OVERALLLEGCOUNT AS DECIMAL(19, 4)) END,")
            .append(" OVERALLDURATION,")
            .append(" CASE WHEN OVERALLLEGCOUNT = 0 THEN 0 ELSE OVERALLDURATION / CAST(OVERALLLEGCOUNT AS DECIMAL(19, 4)) END,")
            .append(" OVERALLCOST,")
            .append(" CASE WHEN OVERALLLEGCOUNT = 0 THEN 0 ELSE OVERALLCOST / CAST(OVERALLLEGCOUNT AS DECIMAL(19, 4)) END,")
            .append(" DISTINCTCOUNT)");

    /**
     * Wraps DATA in a select that adds DENSERANK; the builder appends the ORDER BY text for the
     * OVER clause between this fragment and CLOSE_DENSE_RANK. That order uses only group-level
     * OVERALL columns and PORTGROUPNAME, so every row of one port group name gets the same rank.
     * The rank therefore numbers port groups rather than rows, and paging by it keeps each group
     * whole.
     */
    private static final StringBuilder SELECT_OUTPUT = new StringBuilder(" SELECT * FROM (SELECT *, DENSE_RANK() OVER ( ");
    /**
     * Closes the OVER clause and reads DATA under the alias RANKEDDATA; the unit and value filters
     * are appended right after it and act as this select's WHERE. SQL evaluates WHERE before
     * window functions, so DENSERANK counts only the port groups that pass the filters and the
     * rank numbers run without gaps.
     */
    private static final StringBuilder CLOSE_DENSE_RANK = new StringBuilder(" )")
            .append(" AS DENSERANK")
            .append(" FROM (SELECT * FROM DATA) RANKEDDATA ");
    /**
     * DENSERANK cannot be tested in the WHERE of the select that computes it, so the ranked rows
     * are wrapped as DATAWRAPPER and each builder applies its DENSERANK range outside the wrapper.
     */
    private static final StringBuilder CLOSE_OUTPUT = new StringBuilder(" ) DATAWRAPPER ");
    /**
     * Folds every ranked row into one row of totals. RCOUNT is the highest DENSERANK, which is the
     * number of port groups left after the filters. The sums run over the per-person rows,
     * including DIGER rows, so SUM(LEGCOUNT) is the leg total of all listed groups. Ratios divide
     * those sums cast to DECIMAL(19,4) so SQL Server does not use integer division: 30 answered of
     * 40 legs gives 0.75 rather than 0, and a leg total of 0 gives 0 instead of a division error.
     */
    private static final StringBuilder SELECT_GRAND_TOTAL = new StringBuilder(" SELECT ")
            .append("MAX(DENSERANK) AS RCOUNT, SUM(LEGCOUNT) AS GRANDLEGCOUNT, ")
            .append(" SUM(CALLCOUNT)             AS   GRANDCALLCOUNT, ")
            .append(" SUM(ANSWEREDCOUNT)         AS   GRANDANSWEREDCOUNT,")
            .append(" CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(ANSWEREDCOUNT)/   CAST(SUM(LEGCOUNT) AS DECIMAL(19,4))       END AS GRANDANSWEREDRATIO,")
            .append(" SUM(ANSWEREDDURATION)      AS   GRANDANSWEREDDURATION,")
            .append(" CASE WHEN SUM(ANSWEREDCOUNT) = 0 THEN 0 ELSE SUM(ANSWEREDDURATION) / CAST(SUM(ANSWEREDCOUNT) AS DECIMAL(19,4))   END AS GRANDAVGANSWEREDDURATION, ")
            .append("SUM(UNANSWEREDCOUNT)       AS   GRANDUNANSWEREDCOUNT, ")
            .append("CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(UNANSWEREDCOUNT)/   CAST(SUM(LEGCOUNT) AS DECIMAL(19,4))       END AS GRANDUNANSWEREDRATIO, ")
            .append("SUM(UNANSWEREDDURATION)    AS   GRANDUNANSWEREDDURATION, ")
            .append("CASE WHEN SUM(UNANSWEREDCOUNT) = 0 THEN 0 ELSE SUM(UNANSWEREDDURATION) / CAST(SUM(UNANSWEREDCOUNT) AS DECIMAL(19,4))   END AS GRANDAVGUNANSWEREDDURATION, ")
            .append("SUM(USERMISSEDCOUNT)       AS   GRANDUSERMISSEDCOUNT, ")
            .append("CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(USERMISSEDCOUNT)/   CAST(SUM(LEGCOUNT) AS DECIMAL(19,4))       END AS GRANDUSERMISSEDRATIO, ")
            .append("SUM(SHORTDURATIONCOUNT)    AS   GRANDSHORTDURATIONCOUNT, ")
            .append("CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(SHORTDURATIONCOUNT)/   CAST(SUM(LEGCOUNT) AS DECIMAL(19,4))       END AS GRANDSHORTDURATIONRATIO, ")
            .append("SUM(BUSYCOUNT)             AS   GRANDBUSYCOUNT, ")
            .append("CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(BUSYCOUNT)/   CAST(SUM(LEGCOUNT) AS DECIMAL(19,4))       END AS GRANDBUSYRATIO, ")
            .append("SUM(FAULTCOUNT)            AS   GRANDFAULTCOUNT, ")
            .append("CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(FAULTCOUNT)/   CAST(SUM(LEGCOUNT) AS DECIMAL(19,4))       END AS GRANDFAULTRATIO, ")
            .append("SUM(DURATION)              AS   GRANDDURATION, ")
            .append("CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(DURATION)/   CAST(SUM(LEGCOUNT) AS DECIMAL(19,4))       END AS GRANDAVGDURATION, ")
            .append("SUM(COST)                  AS   GRANDCOST, ")
            .append("CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(COST)/   CAST(SUM(LEGCOUNT) AS DECIMAL(19,4))       END AS GRANDAVGCOST  FROM ( ");

    /**
     * Alias for the derived table the totals read from; SQL Server requires every derived table in
     * a FROM to have a name.
     */
    private static final StringBuilder CLOSE_GRAND_TOTAL = new StringBuilder(" ) F ");

    /**
     * Runs the page query and maps each row by column name into an entity. The OVERALL values
     * repeat on every row of a port group, and DENSERANK, which comes through the wrapper's SELECT
     * *, shows which group a row belongs to on the page. A page with no rows yields an empty list.
     */
    @Override
    public List<PortGroupsReportEntity> getTrunkList(final CallListReportRequest request) {
        StringBuilder query = reportQueryBuilder(request);
        // Each label read here must match an alias in SELECT or the DENSERANK column, or the
        // mapping throws when the row is read; the JDBC numeric getters return 0 for a SQL NULL.
        return jdbcTemplate.query(query.toString(), (rs, rowNum) -> PortGroupsReportEntity.builder()
                .portGroupId(rs.getInt("PORTGROUPNO"))
                .trunkName(rs.getString("PORTGROUPNAME"))
                .personnel(rs.getString("PERSONNEL"))
                .legCount(rs.getInt("LEGCOUNT"))
                .callCount(rs.getInt("CALLCOUNT"))
                .answeredCount(rs.getInt("ANSWEREDCOUNT"))
                .answeredRatio(rs.getDouble("ANSWEREDRATIO"))
                .avgAnsweredDuration(rs.getFloat("AVGANSWEREDDURATION"))
                .unansweredCount(rs.getInt("UNANSWEREDCOUNT"))
                .unansweredRatio(rs.getDouble("UNANSWEREDRATIO"))
                .avgUnansweredDuration(rs.getFloat("AVGUNANSWEREDDURATION"))
                .userMissedCount(rs.getInt("USERMISSEDCOUNT"))
                .userMissedRatio(rs.getDouble("USERMISSEDRATIO"))
                .shortDurationCount(rs.getInt("SHORTDURATIONCOUNT"))
                .shortDurationRatio(rs.getDouble("SHORTDURATIONRATIO"))
                .busyCount(rs.getInt("BUSYCOUNT"))
                .busyRatio(rs.getDouble("BUSYRATIO"))
                .faultCount(rs.getInt("FAULTCOUNT"))
                .faultRatio(rs.getDouble("FAULTRATIO"))
                .duration(rs.getInt("DURATION"))
                .avgDuration(rs.getFloat("AVGDURATION"))
                .cost(rs.getFloat("COST"))
                .avgCost(rs.getFloat("AVGCOST"))
                .overallLegCount(rs.getInt("OVERALLLEGCOUNT"))
                .overallCallCount(rs.getInt("OVERALLCALLCOUNT"))
                .overallAnsweredCount(rs.getInt("OVERALLANSWEREDCOUNT"))
                .overallAnsweredRatio(rs.getDouble("OVERALLANSWEREDRATIO"))
                .overallAvgAnsweredDuration(rs.getFloat("OVERALLAVGANSWEREDDURATION"))
                .overallUnansweredCount(rs.getInt("OVERALLUNANSWEREDCOUNT"))
                .overallUnansweredRatio(rs.getDouble("OVERALLUNANSWEREDRATIO"))
                .overallAvgUnansweredDuration(rs.getFloat("OVERALLAVGUNANSWEREDDURATION"))
                .overallUserMissedCount(rs.getInt("OVERALLUSERMISSEDCOUNT"))
                .overallUserMissedRatio(rs.getDouble("OVERALLUSERMISSEDRATIO"))
                .overallShortDurationCount(rs.getInt("OVERALLSHORTDURATIONCOUNT"))
                .overallShortDurationRatio(rs.getDouble("OVERALLSHORTDURATIONRATIO"))
                .overallBusyCount(rs.getInt("OVERALLBUSYCOUNT"))
                .overallBusyRatio(rs.getDouble("OVERALLBUSYRATIO"))
                .overallFaultCount(rs.getInt("OVERALLFAULTCOUNT"))
                .overallFaultRatio(rs.getDouble("OVERALLFAULTRATIO"))
                .overallDuration(rs.getInt("OVERALLDURATION"))
                .overallAvgDuration(rs.getFloat("OVERALLAVGDURATION"))
                .overallCost(rs.getFloat("OVERALLCOST"))
                .overallAvgCost(rs.getFloat("OVERALLAVGCOST"))
                .distinctCount(rs.getInt("DISTINCTCOUNT"))
                .denseRank(rs.getInt("DENSERANK"))
                .build());
    }

    /**
     * Runs the totals query, whose outer select aggregates without GROUP BY and so returns exactly
     * one row even when no group matches; queryForObject throws on any other row count.
     */
    @Override
    public CountsOfReports getTotal(final CallListReportRequest request) {
        StringBuilder query = reportCountQueryBuilder(request);
        // Labels must match the aliases in SELECT_GRAND_TOTAL. With no matching groups the SUMs
        // and MAX are NULL, so the numeric fields come back as 0, while GRANDBUSYCOUNT and
        // GRANDFAULTCOUNT, read with getString, come back as null.
        return jdbcTemplate.queryForObject(query.toString(), (rs, rowNum) -> CountsOfReports.builder()
                .rCount(rs.getLong("RCOUNT"))
                .legCount(rs.getLong("GRANDLEGCOUNT"))
                .callCount(rs.getLong("GRANDCALLCOUNT"))
                .answeredCallCount(rs.getInt("GRANDANSWEREDCOUNT"))
                .answeredCallRatio(rs.getFloat("GRANDANSWEREDRATIO"))
                .answer10CallSum(rs.getDouble("GRANDAVGANSWEREDDURATION"))
                .unansweredCallCount(rs.getLong("GRANDUNANSWEREDCOUNT"))
                .unansweredCallRatio(rs.getFloat("GRANDUNANSWEREDRATIO"))
                .averageUnansweredTimeSum(rs.getDouble("GRANDAVGUNANSWEREDDURATION"))
                .missedCount(rs.getInt("GRANDUSERMISSEDCOUNT"))
                .missedCallRatio(rs.getFloat("GRANDUSERMISSEDRATIO"))
                .shortDurationCount(rs.getLong("GRANDSHORTDURATIONCOUNT"))
                .shortDurationRatio(rs.getFloat("GRANDSHORTDURATIONRATIO"))
                .busyCount(rs.getString("GRANDBUSYCOUNT"))
                .busyRatio(rs.getFloat("GRANDBUSYRATIO"))
                .faultCounts(rs.getString("GRANDFAULTCOUNT"))
                .faultRatio(rs.getFloat("GRANDFAULTRATIO"))
                .duration(rs.getLong("GRANDDURATION"))
                .avgDuration(rs.getFloat("GRANDAVGDURATION"))
                .cost(rs.getDouble("GRANDCOST"))
                .avgCost(rs.getDouble("GRANDAVGCOST"))
                .build());
    }

    private StringBuilder reportQueryBuilder(final CallListReportRequest request) {
        // FilterSelector gives the WHERE text for each call table; the switch below appends only
        // the sides that the direction uses.
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        // Built before the query because its emptiness decides whether the value filters start
        // with WHERE or with AND.
        final StringBuilder rowDetailCountFilter = new StringBuilder(unitMinMaxWhereString(request));
        // ORDER BY for the final page; it differs from the DENSERANK order by a last per-person
        // column that sorts the rows within each group.
        String order = setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()).toString();
        StringBuilder query = new StringBuilder();
        // The row count falls back to 5 when the request has none. With @limit 1, every rank is
        // capped to 1, which equals @limit, so each port group becomes a single DIGER row.
        query.append(DECLARE_START)
                .append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                .append(";")
                .append(WITH)
                .append(SELECT);
        // Chooses which call tables feed the innermost select. In the ALL case the two halves are
        // joined with UNION ALL, which keeps identical leg rows apart so each still adds 1 to
        // LEGCOUNT, and a person with legs in both tables under the same port group ends up as one
        // summed row.
        switch (request.getDirection()) {
            case ALL:
                query.append(INNER_SELECT_FOR_INCOMING)
                        .append(clauses.getIncoming())
                        .append(UNION)
                        .append(INNER_SELECT_FOR_OUTGOING)
                        .append(clauses.getOutgoing());
                break;
            case OUTGOING:
                query.append(INNER_SELECT_FOR_OUTGOING)
                        .append(clauses.getOutgoing());
                break;
            case INCOMING:
                query.append(INNER_SELECT_FOR_INCOMING)
                        .append(clauses.getIncoming());
                break;
            default:
                break;
        }

        // The unit filter and the value filters sit between CLOSE_DENSE_RANK and CLOSE_OUTPUT, so
        // they limit the rows that DENSE_RANK sees. Paging then keeps ranks start + 1 to start +
        // length: start 20 and length 10 give DENSERANK BETWEEN 21 AND 30, which is the 21st to
        // 30th port group with all of its person rows.
        query.append(CLOSE_SELECT)
                .append(SELECT_OUTPUT)
                .append(ORDER_BY).append(setDenseRankOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
                .append(CLOSE_DENSE_RANK)
                .append(rowDetailCountFilter)
                .append(addFilterValuesToCount(request, rowDetailCountFilter.isEmpty() ? " WHERE " : " AND "))
                .append(CLOSE_OUTPUT)
                .append(" WHERE ").append("DENSERANK").append(" BETWEEN ").append(request.getStart() + 1).append(" AND ").append((request.getStart() + request.getLength()))
                .append(ORDER_BY).append(order);

        // The full SQL text, filter values included, is logged at debug level before it runs.
        getLogger().debug("QUERY:: " + query);
        return query;
    }

    /**
     * Builds the same DATA, filters and ranking as reportQueryBuilder, so the totals cover the
     * same port groups the pages are cut from, but wraps them in SELECT_GRAND_TOTAL instead of
     * paging and sorting. A change to the shared part of one builder must be made in the other as
     * well, or the totals and the pages will describe different groups.
     */
    private StringBuilder reportCountQueryBuilder(final CallListReportRequest request) {
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        final StringBuilder rowDetailCountFilter = new StringBuilder(unitMinMaxWhereString(request));
        StringBuilder query = new StringBuilder();

        // Uses the same @limit as the page query. The grand sums do not depend on it, because
        // merging persons into a DIGER row only adds their values together.
        query.append(DECLARE_START)
                .append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                .append(";")
                .append(WITH)
                .append(SELECT);
        // Must choose the same leg sources as the page query for the same direction, so that the
        // totals match the listed rows.
        switch (request.getDirection()) {
            case ALL:
                query.append(INNER_SELECT_FOR_INCOMING)
                        .append(clauses.getIncoming())
                        .append(UNION)
                        .append(INNER_SELECT_FOR_OUTGOING)
                        .append(clauses.getOutgoing());
                break;
            case OUTGOING:
                query.append(INNER_SELECT_FOR_OUTGOING)
                        .append(clauses.getOutgoing());
                break;
            case INCOMING:
                query.append(INNER_SELECT_FOR_INCOMING)
                        .append(clauses.getIncoming());
                break;
            default:
                break;
        }

        // SELECT_GRAND_TOTAL is placed before SELECT_OUTPUT, so the whole ranked wrapper becomes
        // its derived table F. The range 0 to Integer.MAX_VALUE lets every rank through while
        // keeping the wrapper's WHERE in the same form as the page query. No ORDER BY follows,
        // because SQL Server rejects ORDER BY inside a derived table that has no TOP.
        query.append(CLOSE_SELECT)
                .append(SELECT_GRAND_TOTAL)
                .append(SELECT_OUTPUT)
                .append(ORDER_BY).append(setDenseRankOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
                .append(CLOSE_DENSE_RANK)
                .append(rowDetailCountFilter)
                .append(addFilterValuesToCount(request, rowDetailCountFilter.isEmpty() ? " WHERE " : " AND "))
                .append(CLOSE_OUTPUT)
                .append(" WHERE ").append("DENSERANK").append(" BETWEEN ").append(0).append(" AND ").append(Integer.MAX_VALUE)
                .append(CLOSE_GRAND_TOTAL);

        // Logged at debug level like the page query, with all filter values in the text.
        getLogger().debug("QUERY:: " + query);
        return query;
    }

    // Lets only plain numbers through into the SQL text; anything else becomes NULL and matches no row.
    private static String numericBound(String value) {
        // The pattern allows an optional minus sign, digits, an optional dot and at least one
        // final digit, checked after trimming: " 12.5 " is written as 12.5 and ".5" passes, while
        // "5." and "1e3" become NULL.
        return value != null && value.trim().matches("-?\\d*\\.?\\d+") ? value.trim() : "NULL";
    }

    /**
     * Turns the value filters into range conditions on the group-level OVERALL columns, so each
     * condition keeps or drops whole port groups. Ids 1 to 20 map to the same columns as sort
     * indexes 1 to 20 in the two order builders. The result starts with the given WHERE or AND,
     * and its conditions are joined with AND.
     */
    private StringBuilder addFilterValuesToCount(CallListReportRequest request, String whereOrAnd) {
        StringBuilder result = new StringBuilder(whereOrAnd);

        // With no filters the loop is skipped, and result still equals whereOrAnd when the return
        // check runs.
        if (request.getValueFilters() != null && !CollectionUtils.isEmpty(request.getValueFilters())) {
            // The id test is part of the loop condition, so the loop stops at the first filter
            // whose id is outside 1 to 20 and ignores every filter after it: ids 1, 25 and 3 apply
            // only the filter with id 1.
            for (int i = 0; i < request.getValueFilters().size() && request.getValueFilters().get(i).getId() > 0 && request.getValueFilters().get(i).getId() < 21; i++) {
                // Every earlier filter passed the id test and added a condition, so AND is needed
                // from the second filter on. Two filters with the same id both apply, which leaves
                // only the overlap of their ranges.
                result.append(i > 0 ? " AND " : "");
                // Example: id 1 with min 10 and max 50 appends (OVERALLCALLCOUNT BETWEEN 10 AND
                // 50), which keeps port groups with 10 to 50 calls, both ends included.
                if (request.getValueFilters().get(i).getId() == 1) {
                    result.append(" (").append("OVERALLCALLCOUNT").append(" BETWEEN ").append(numericBound(request.getValueFilters().get(i).getMin())).append(" AND ").append(numericBound(request.getValueFilters().get(i).getMax())).append(")");
                }
                if (request.getValueFilters().get(i).getId() == 2) {
                    result.append(" (").append("OVERALLLEGCOUNT").append(" BETWEEN ").append(numericBound(request.getValueFilters().get(i).getMin())).append(" AND ").append(numericBound(request.getValueFilters().get(i).getMax())).append(")");
                }
                if (request.getValueFilters().get(i).getId() == 3) {
                    result.append(" (").append("OVERALLANSWEREDCOUNT").append(" BETWEEN ").append(numericBound(request.getValueFilters().get(i).getMin())).append(" AND ").append(numericBound(request.getValueFilters().get(i).getMax())).append(")");
                }
                if (request.getValueFilters().get(i).getId() == 4) {
                    // Ratio filters (ids 4, 7, 9, 12, 14, 16) take percentages, so the 0 to 1
                    // ratio columns are multiplied by 100: 0.25 meets 25 to 75. The bounds go
                    // through numericBound like the others.
                    result.append(" (").append("OVERALLANSWEREDRATIO * 100").append(" BETWEEN ").append(numericBound(request.getValueFilters().get(i).getMin())).append(" AND ").append(numericBound(request.getValueFilters().get(i).getMax())).append(")");
                }
                if (request.getValueFilters().get(i).getId() == 5) {
                    result.append(" (").append("OVERALLAVGANSWEREDDURATION").append(" BETWEEN ").append(numericBound(request.getValueFilters().get(i).getMin())).append(" AND ").append(numericBound(request.getValueFilters().get(i).getMax())).append(")");
                }
                if (request.getValueFilters().get(i).getId() == 6) {
                    result.append(" (").append("OVERALLUNANSWEREDCOUNT").append(" BETWEEN ").append(numericBound(request.getValueFilters().get(i).getMin())).append(" AND ").append(numericBound(request.getValueFilters().get(i).getMax())).append(")");
                }
                if (request.getValueFilters().get(i).getId() == 7) {
                    result.append(" (").append("OVERALLUNANSWEREDRATIO * 100").append(" BETWEEN ").append(numericBound(request.getValueFilters().get(i).getMin())).append(" AND ").append(numericBound(request.getValueFilters().get(i).getMax())).append(")");
                }
                if (request.getValueFilters().get(i).getId() == 8) {
                    result.append(" (").append("OVERALLUSERMISSEDCOUNT").append(" BETWEEN ").append(numericBound(request.getValueFilters().get(i).getMin())).append(" AND ").append(numericBound(request.getValueFilters().get(i).getMax())).append(")");
                }
                if (request.getValueFilters().get(i).getId() == 9) {
                    result.append(" (").append("OVERALLUSERMISSEDRATIO * 100").append(" BETWEEN ").append(numericBound(request.getValueFilters().get(i).getMin())).append(" AND ").append(numericBound(request.getValueFilters().get(i).getMax())).append(")");
                }
                if (request.getValueFilters().get(i).getId() == 10) {
                    result.append(" (").append("OVERALLAVGUNANSWEREDDURATION").append(" BETWEEN ").append(numericBound(request.getValueFilters().get(i).getMin())).append(" AND ").append(numericBound(request.getValueFilters().get(i).getMax())).append(")");
                }
                if (request.getValueFilters().get(i).getId() == 11) {
                    result.append(" (").append("OVERALLSHORTDURATIONCOUNT").append(" BETWEEN ").append(numericBound(request.getValueFilters().get(i).getMin())).append(" AND ").append(numericBound(request.getValueFilters().get(i).getMax())).append(")");
                }
                if (request.getValueFilters().get(i).getId() == 12) {
                    result.append(" (").append("OVERALLSHORTDURATIONRATIO * 100").append(" BETWEEN ").append(numericBound(request.getValueFilters().get(i).getMin())).append(" AND ").append(numericBound(request.getValueFilters().get(i).getMax())).append(")");
                }
                if (request.getValueFilters().get(i).getId() == 13) {
                    result.append(" (").append("OVERALLBUSYCOUNT").append(" BETWEEN ").append(numericBound(request.getValueFilters().get(i).getMin())).append(" AND ").append(numericBound(request.getValueFilters().get(i).getMax())).append(")");
                }
                if (request.getValueFilters().get(i).getId() == 14) {
                    result.append(" (").append("OVERALLBUSYRATIO * 100").append(" BETWEEN ").append(numericBound(request.getValueFilters().get(i).getMin())).append(" AND ").append(numericBound(request.getValueFilters().get(i).getMax())).append(")");
                }
                if (request.getValueFilters().get(i).getId() == 15) {
                    result.append(" (").append("OVERALLFAULTCOUNT").append(" BETWEEN ").append(numericBound(request.getValueFilters().get(i).getMin())).append(" AND ").append(numericBound(request.getValueFilters().get(i).getMax())).append(")");
                }
                if (request.getValueFilters().get(i).getId() == 16) {
                    result.append(" (").append("OVERALLFAULTRATIO * 100").append(" BETWEEN ").append(numericBound(request.getValueFilters().get(i).getMin())).append(" AND ").append(numericBound(request.getValueFilters().get(i).getMax())).append(")");
                }
                if (request.getValueFilters().get(i).getId() == 17) {
                    result.append(" (").append("OVERALLDURATION").append(" BETWEEN ").append(numericBound(request.getValueFilters().get(i).getMin())).append(" AND ").append(numericBound(request.getValueFilters().get(i).getMax())).append(")");
                }
                if (request.getValueFilters().get(i).getId() == 18) {
                    result.append(" (").append("OVERALLAVGDURATION").append(" BETWEEN ").append(numericBound(request.getValueFilters().get(i).getMin())).append(" AND ").append(numericBound(request.getValueFilters().get(i).getMax())).append(")");
                }
                if (request.getValueFilters().get(i).getId() == 19) {
                    result.append(" (").append("OVERALLCOST").append(" BETWEEN ").append(numericBound(request.getValueFilters().get(i).getMin())).append(" AND ").append(numericBound(request.getValueFilters().get(i).getMax())).append(")");
                }
                if (request.getValueFilters().get(i).getId() == 20) {
                    result.append(" (").append("OVERALLAVGCOST").append(" BETWEEN ").append(numericBound(request.getValueFilters().get(i).getMin())).append(" AND ").append(numericBound(request.getValueFilters().get(i).getMax())).append(")");
                }
            }
        }
        // Compares the text: if no condition was added, the builder holds only whereOrAnd, and an
        // empty builder is returned so that no bare WHERE or AND reaches the SQL.
        return result.toString().equals(whereOrAnd) ? new StringBuilder() : result;
    }

    /**
     * Builds the ORDER BY of the DENSE_RANK window from the request's column index and sort
     * keyword. Every choice uses only OVERALL columns and PORTGROUPNAME, which stay the same on
     * all rows of a group, so one group never gets two ranks. PORTGROUPNAME comes after the chosen
     * column so that groups with equal totals still rank apart: two groups with 40 calls each are
     * ordered by name instead of sharing one rank.
     */
    private StringBuilder setDenseRankOrderAndSort(final Integer rowNo, final String orderKeyword) {
        StringBuilder orderKey = new StringBuilder();
        // A null index, or one outside 0 to 20, falls back to PORTGROUPNAME with no keyword, which
        // SQL sorts in ascending order.
        if (Objects.isNull(rowNo) || rowNo < 0 || rowNo > 20) {
            orderKey.append(" PORTGROUPNAME ");
        } else {
            // The keyword reaches the SQL only if it matches asc or desc ignoring case, and it is
            // appended as written; any other keyword also falls back to PORTGROUPNAME.
            if (Objects.nonNull(orderKeyword) && (orderKeyword.equalsIgnoreCase("asc") || orderKeyword.equalsIgnoreCase("desc"))) {
                switch (rowNo) {
                    case 0:
                        // Index 0 sorts by name alone, in the requested direction.
                        orderKey.append(" PORTGROUPNAME ").append(orderKeyword);
                        break;
                    // Indexes 1 to 20 follow the same numbering as the value filter ids; the name
                    // tiebreaker carries no keyword and so is always ascending. Index 1 with desc
                    // gives OVERALLCALLCOUNT desc, PORTGROUPNAME.
                    case 1:
                        orderKey.append(" OVERALL").append("CALLCOUNT ").append(orderKeyword).append(", PORTGROUPNAME ");
                        break;
                    case 2:
                        orderKey.append(" OVERALL").append("LEGCOUNT ").append(orderKeyword).append(", PORTGROUPNAME ");
                        break;
                    case 3:
                        orderKey.append(" OVERALL").append("ANSWEREDCOUNT ").append(orderKeyword).append(", PORTGROUPNAME ");
                        break;
                    case 4:
                        orderKey.append(" OVERALL").append("ANSWEREDRATIO ").append(orderKeyword).append(", PORTGROUPNAME ");
                        break;
                    case 5:
                        orderKey.append(" OVERALL").append("AVGANSWEREDDURATION ").append(orderKeyword).append(", PORTGROUPNAME ");
                        break;
                    case 6:
                        orderKey.append(" OVERALL").append("UNANSWEREDCOUNT ").append(orderKeyword).append(", PORTGROUPNAME ");
                        break;
                    case 7:
                        orderKey.append(" OVERALL").append("UNANSWEREDRATIO ").append(orderKeyword).append(", PORTGROUPNAME ");
                        break;
                    case 8:
                        orderKey.append(" OVERALL").append("USERMISSEDCOUNT ").append(orderKeyword).append(", PORTGROUPNAME ");
                        break;
                    case 9:
                        orderKey.append(" OVERALL").append("USERMISSEDRATIO ").append(orderKeyword).append(", PORTGROUPNAME ");
                        break;
                    case 10:
                        orderKey.append(" OVERALL").append("AVGUNANSWEREDDURATION ").append(orderKeyword).append(", PORTGROUPNAME ");
                        break;
                    case 11:
                        orderKey.append(" OVERALL").append("SHORTDURATIONCOUNT ").append(orderKeyword).append(", PORTGROUPNAME ");
                        break;
                    case 12:
                        orderKey.append(" OVERALL").append("SHORTDURATIONRATIO ").append(orderKeyword).append(", PORTGROUPNAME ");
                        break;
                    case 13:
                        orderKey.append(" OVERALL").append("BUSYCOUNT ").append(orderKeyword).append(", PORTGROUPNAME ");
                        break;
                    case 14:
                        orderKey.append(" OVERALL").append("BUSYRATIO ").append(orderKeyword).append(", PORTGROUPNAME ");
                        break;
                    case 15:
                        orderKey.append(" OVERALL").append("FAULTCOUNT ").append(orderKeyword).append(", PORTGROUPNAME ");
                        break;
                    case 16:
                        orderKey.append(" OVERALL").append("FAULTRATIO ").append(orderKeyword).append(", PORTGROUPNAME ");
                        break;
                    case 17:
                        orderKey.append(" OVERALL").append("DURATION ").append(orderKeyword).append(", PORTGROUPNAME ");
                        break;
                    case 18:
                        orderKey.append(" OVERALL").append("AVGDURATION ").append(orderKeyword).append(", PORTGROUPNAME ");
                        break;
                    case 19:
                        orderKey.append(" OVERALL").append("COST ").append(orderKeyword).append(", PORTGROUPNAME ");
                        break;
                    case 20:
                        orderKey.append(" OVERALL").append("AVGCOST ").append(orderKeyword).append(", PORTGROUPNAME ");
                        break;
                    default:
                        orderKey.append(" PORTGROUPNAME ");
                        break;
                }
            } else {
                orderKey.append(" PORTGROUPNAME ");
            }
        }
        return orderKey;
    }

    /**
     * Builds the ORDER BY of the final page with the same index and keyword rules as
     * setDenseRankOrderAndSort, so groups appear in their rank order, and then adds the matching
     * per-person column. Index 1 with desc gives OVERALLCALLCOUNT desc, PORTGROUPNAME, CALLCOUNT
     * desc: groups by total calls, the name keeps a group's rows together, and then persons by
     * their own calls, with the DIGER row placed by its summed value.
     */
    private StringBuilder setOrderAndSort(final Integer rowNo, final String orderKeyword) {
        StringBuilder orderKey = new StringBuilder();
        // Falls back to PORTGROUPNAME only, as in the rank order; with no per-person key, the rows
        // within a group come back in no set order.
        if (Objects.isNull(rowNo) || rowNo < 0 || rowNo > 20) {
            orderKey.append(" PORTGROUPNAME ");
        } else {
            if (Objects.nonNull(orderKeyword) && (orderKeyword.equalsIgnoreCase("asc") || orderKeyword.equalsIgnoreCase("desc"))) {
                switch (rowNo) {
                    case 0:
                        // Index 0 also has no per-person key, so only the group order is fixed.
                        orderKey.append(" PORTGROUPNAME ").append(orderKeyword);
                        break;
                    case 1:
                        orderKey.append(" OVERALL").append("CALLCOUNT ").append(orderKeyword).append(", PORTGROUPNAME ").append(", ").append("CALLCOUNT ").append(orderKeyword);
                        break;
                    case 2:
                        orderKey.append(" OVERALL").append("LEGCOUNT ").append(orderKeyword).append(", PORTGROUPNAME ").append(", ").append("LEGCOUNT ").append(orderKeyword);
                        break;
                    case 3:
                        orderKey.append(" OVERALL").append("ANSWEREDCOUNT ").append(orderKeyword).append(", PORTGROUPNAME ").append(", ").append("ANSWEREDCOUNT ").append(orderKeyword);
                        break;
                    case 4:
                        orderKey.append(" OVERALL").append("ANSWEREDRATIO ").append(orderKeyword).append(", PORTGROUPNAME ").append(", ").append("ANSWEREDRATIO ").append(orderKeyword);
                        break;
                    case 5:
                        orderKey.append(" OVERALL").append("AVGANSWEREDDURATION ").append(orderKeyword).append(", PORTGROUPNAME ").append(", ").append("AVGANSWEREDDURATION ").append(orderKeyword);
                        break;
                    case 6:
                        orderKey.append(" OVERALL").append("UNANSWEREDCOUNT ").append(orderKeyword).append(", PORTGROUPNAME ").append(", ").append("UNANSWEREDCOUNT ").append(orderKeyword);
                        break;
                    case 7:
                        orderKey.append(" OVERALL").append("UNANSWEREDRATIO ").append(orderKeyword).append(", PORTGROUPNAME ").append(", ").append("UNANSWEREDRATIO ").append(orderKeyword);
                        break;
                    case 8:
                        orderKey.append(" OVERALL").append("USERMISSEDCOUNT ").append(orderKeyword).append(", PORTGROUPNAME ").append(", ").append("USERMISSEDCOUNT ").append(orderKeyword);
                        break;
                    case 9:
                        orderKey.append(" OVERALL").append("USERMISSEDRATIO ").append(orderKeyword).append(", PORTGROUPNAME ").append(", ").append("USERMISSEDRATIO ").append(orderKeyword);
                        break;
                    case 10:
                        orderKey.append(" OVERALL").append("AVGUNANSWEREDDURATION ").append(orderKeyword).append(", PORTGROUPNAME ").append(", ").append("AVGUNANSWEREDDURATION ").append(orderKeyword);
                        break;
                    case 11:
                        orderKey.append(" OVERALL").append("SHORTDURATIONCOUNT ").append(orderKeyword).append(", PORTGROUPNAME ").append(", ").append("SHORTDURATIONCOUNT ").append(orderKeyword);
                        break;
                    case 12:
                        orderKey.append(" OVERALL").append("SHORTDURATIONRATIO ").append(orderKeyword).append(", PORTGROUPNAME ").append(", ").append("SHORTDURATIONRATIO ").append(orderKeyword);
                        break;
                    case 13:
                        orderKey.append(" OVERALL").append("BUSYCOUNT ").append(orderKeyword).append(", PORTGROUPNAME ").append(", ").append("BUSYCOUNT ").append(orderKeyword);
                        break;
                    case 14:
                        orderKey.append(" OVERALL").append("BUSYRATIO ").append(orderKeyword).append(", PORTGROUPNAME ").append(", ").append("BUSYRATIO ").append(orderKeyword);
                        break;
                    case 15:
                        orderKey.append(" OVERALL").append("FAULTCOUNT ").append(orderKeyword).append(", PORTGROUPNAME ").append(", ").append("FAULTCOUNT ").append(orderKeyword);
                        break;
                    case 16:
                        orderKey.append(" OVERALL").append("FAULTRATIO ").append(orderKeyword).append(", PORTGROUPNAME ").append(", ").append("FAULTRATIO ").append(orderKeyword);
                        break;
                    case 17:
                        orderKey.append(" OVERALL").append("DURATION ").append(orderKeyword).append(", PORTGROUPNAME ").append(", ").append("DURATION ").append(orderKeyword);
                        break;
                    case 18:
                        orderKey.append(" OVERALL").append("AVGDURATION ").append(orderKeyword).append(", PORTGROUPNAME ").append(", ").append("AVGDURATION ").append(orderKeyword);
                        break;
                    case 19:
                        orderKey.append(" OVERALL").append("COST ").append(orderKeyword).append(", PORTGROUPNAME ").append(", ").append("COST ").append(orderKeyword);
                        break;
                    case 20:
                        orderKey.append(" OVERALL").append("AVGCOST ").append(orderKeyword).append(", PORTGROUPNAME ").append(", ").append("AVGCOST ").append(orderKeyword);
                        break;
                    default:
                        orderKey.append(" PORTGROUPNAME ");
                        break;
                }
            } else {
                orderKey.append(" PORTGROUPNAME ");
            }
        }
        return orderKey;
    }

    private StringBuilder unitMinMaxWhereString(CallListReportRequest request) {
        StringBuilder whereClause = new StringBuilder();
        if (request.getUnitMin() != null || request.getUnitMax() != null) {
            whereClause.append(" WHERE ");

            if (request.getUnitMin() != null) {
                whereClause.append(" DISTINCTCOUNT >= ").append(request.getUnitMin());
            }
            if (request.getUnitMax() != null) {
                // AND is needed only when both bounds are present; a single bound gives a single
                // comparison after WHERE.
                if (request.getUnitMin() != null) {
                    whereClause.append(" AND ");
                }
                whereClause.append(" DISTINCTCOUNT <= ").append(request.getUnitMax());
            }
        }
        return whereClause;
    }

    /**
     * Spring passes the JdbcTemplate through this constructor when it creates the repository bean;
     * the class has no other way to set it.
     */
    public PortGroupsDetailsPersonRepository(final JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }
}
