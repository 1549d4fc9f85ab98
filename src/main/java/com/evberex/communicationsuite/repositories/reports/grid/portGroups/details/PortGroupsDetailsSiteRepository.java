/*
 * Builds and runs SQL Server report queries that total incoming and/or outgoing call legs per port
 * group and per starting site, with the sites of each group past a row limit folded into one
 * 'DIGER' row. getTrunkList and getTotal each assemble one statement from the shared static
 * fragments, in a fixed order: a DECLARE of @limit, a CTE named DATA holding the per-site rows, a
 * DENSE_RANK over port groups, the unit and value filters, and then either a page of ranks or one
 * grand-total row. The request's direction picks which call tables feed the CTE. Its column index
 * and sort keyword choose the ranking and final ordering through setDenseRankOrderAndSort and
 * setOrderAndSort. Its unit range and value filters become one WHERE clause on the ranked rows
 * through unitMinMaxWhereString and addFilterValuesToCount.
 */
package com.evberex.communicationsuite.repositories.reports.grid.portGroups.details;

import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.grid.portGroups.PortGroupsReportEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.ValueFilters;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.portGroups.details.IPortGroupsDetailsSiteRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.List;
import java.util.Objects;

import lombok.val;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;

/**
 * Each call builds its SQL in a new local StringBuilder, and the static fragments below are only
 * passed to append, so calls share nothing but the JdbcTemplate.
 */
@Repository
public class PortGroupsDetailsSiteRepository implements IPortGroupsDetailsSiteRepository, LoggerSupport {

    /**
     * Set once by the constructor and used by getTrunkList and getTotal to run the built text and
     * map the rows.
     */
    private JdbcTemplate jdbcTemplate;

    /**
     * Direction codes that both query builders compare with request.getDirection() to choose which
     * inner selects go into the CTE: 0 reads both tables, 1 only outgoing legs, 2 only incoming
     * legs.
     */
    private static final int ALL = 0;
    private static final int OUTGOING = 1;
    private static final int INCOMING = 2;

    /**
     * The fragments are StringBuilders that the builders copy into a fresh query with append, so
     * their text is what matters and the order in which the builders append them forms the SQL.
     */
    private static final StringBuilder UNION = new StringBuilder(" UNION ALL ");
    private static final StringBuilder ORDER_BY = new StringBuilder(" ORDER BY ");

    private static final StringBuilder DECLARE_START = new StringBuilder("DECLARE @limit int =  ");

    /**
     * Everything from here up to the closing parenthesis at the end of CLOSE_SELECT forms the CTE
     * DATA, which SELECT_OUTPUT later reads as RANKEDDATA.
     */
    private static final StringBuilder WITH = new StringBuilder(" WITH DATA AS ( ");

    private static final StringBuilder SELECT = new StringBuilder(
            " SELECT PORTGROUPNO" +
                    ", PORTGROUPNAME" +
                    ", CASE WHEN GROUPROWNO = @limit THEN 'DIGER' ELSE SITENAME END PERSONNEL" +
                    ", SUM(LEGCOUNT) AS LEGCOUNT" +
                    ", SUM(CALLCOUNT) AS CALLCOUNT" +
                    ", SUM(ANSWEREDCOUNT)         AS   ANSWEREDCOUNT" +
                    ", CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(ANSWEREDCOUNT) / CAST(SUM(LEGCOUNT) AS DECIMAL(19, 4)) END AS ANSWEREDRATIO" +
                    ", SUM(ANSWEREDDURATION)      AS   ANSWEREDDURATION" +
                    ", CASE WHEN SUM(ANSWEREDCOUNT) = 0 THEN 0 ELSE SUM(ANSWEREDDURATION) / CAST(SUM(ANSWEREDCOUNT) AS DECIMAL(19, 4)) END AS AVGANSWEREDDURATION" +
                    ", SUM(UNANSWEREDCOUNT)       AS   UNANSWEREDCOUNT" +
                    ", CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(UNANSWEREDCOUNT) / CAST(SUM(LEGCOUNT) AS DECIMAL(19, 4)) END AS UNANSWEREDRATIO" +
                    ", SUM(UNANSWEREDDURATION)    AS   UNANSWEREDDURATION" +
                    ", CASE WHEN SUM(UNANSWEREDCOUNT) = 0 THEN 0 ELSE SUM(UNANSWEREDDURATION) / CAST(SUM(UNANSWEREDCOUNT) AS DECIMAL(19, 4)) END AS AVGUNANSWEREDDURATION" +
                    ", SUM(USERMISSEDCOUNT)       AS   USERMISSEDCOUNT" +
                    ", CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(USERMISSEDCOUNT) / CAST(SUM(LEGCOUNT) AS DECIMAL(19, 4)) END AS USERMISSEDRATIO" +
                    ", SUM(SHORTDURATIONCOUNT)    AS   SHORTDURATIONCOUNT" +
                    ", CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(SHORTDURATIONCOUNT) / CAST(SUM(LEGCOUNT) AS DECIMAL(19, 4)) END AS SHORTDURATIONRATIO" +
                    ", SUM(BUSYCOUNT)             AS   BUSYCOUNT" +
                    ", CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(BUSYCOUNT) / CAST(SUM(LEGCOUNT) AS DECIMAL(19, 4)) END AS BUSYRATIO" +
                    ", SUM(FAULTCOUNT)            AS   FAULTCOUNT" +
                    ", CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(FAULTCOUNT) / CAST(SUM(LEGCOUNT) AS DECIMAL(19, 4)) END AS FAULTRATIO" +
                    ", SUM(DURATION)              AS   DURATION" +
                    ", CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(DURATION) / CAST(SUM(LEGCOUNT) AS DECIMAL(19, 4)) END AS AVGDURATION" +
                    ", SUM(COST)                  AS   COST" +
                    ", CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(COST) / CAST(SUM(LEGCOUNT) AS DECIMAL(19, 4)) END AS AVGCOST" +
                    ", OVERALLLEGCOUNT" +
                    ", OVERALLCALLCOUNT" +
                    ", OVERALLANSWEREDCOUNT" +
                    ", CASE WHEN OVERALLLEGCOUNT = 0 THEN 0 ELSE OVERALLANSWEREDCOUNT / CAST(OVERALLLEGCOUNT AS DECIMAL(19, 4)) END         OVERALLANSWEREDRATIO" +
                    ", CASE WHEN OVERALLANSWEREDCOUNT = 0 THEN 0 ELSE OVERALLANSWEREDDURATION / CAST(OVERALLANSWEREDCOUNT AS DECIMAL(19, 4)) END OVERALLAVGANSWEREDDURATION" +
                    ", OVERALLUNANSWEREDCOUNT" +
                    ", CASE WHEN OVERALLLEGCOUNT = 0 THEN 0 ELSE OVERALLUNANSWEREDCOUNT / CAST(OVERALLLEGCOUNT AS DECIMAL(19, 4)) END       OVERALLUNANSWEREDRATIO" +
                    ", CASE WHEN OVERALLUNANSWEREDCOUNT = 0 THEN 0 ELSE OVERALLUNANSWEREDDURATION / CAST(OVERALLUNANSWEREDCOUNT AS DECIMAL(19, 4)) END                         OVERALLAVGUNANSWEREDDURATION" +
                    ", OVERALLUSERMISSEDCOUNT" +
                    ", CASE WHEN OVERALLLEGCOUNT = 0 THEN 0 ELSE OVERALLUSERMISSEDCOUNT / CAST(OVERALLLEGCOUNT AS DECIMAL(19, 4)) END       OVERALLUSERMISSEDRATIO" +
                    ", OVERALLSHORTDURATIONCOUNT" +
                    ", CASE WHEN OVERALLLEGCOUNT = 0 THEN 0 ELSE OVERALLSHORTDURATIONCOUNT / CAST(OVERALLLEGCOUNT AS DECIMAL(19, 4)) END    OVERALLSHORTDURATIONRATIO" +
                    ", OVERALLBUSYCOUNT" +
                    ", CASE WHEN OVERALLLEGCOUNT = 0 THEN 0 ELSE OVERALLBUSYCOUNT / CAST(OVERALLLEGCOUNT AS DECIMAL(19, 4)) END            OVERALLBUSYRATIO" +
                    ", OVERALLFAULTCOUNT" +
                    ", CASE WHEN OVERALLLEGCOUNT = 0 THEN 0 ELSE OVERALLFAULTCOUNT / CAST(OVERALLLEGCOUNT AS DECIMAL(19, 4)) END            OVERALLFAULTRATIO" +
                    ", OVERALLDURATION" +
                    ", CASE WHEN OVERALLLEGCOUNT = 0 THEN 0 ELSE OVERALLDURATION / CAST(OVERALLLEGCOUNT AS DECIMAL(19, 4)) END              OVERALLAVGDURATION" +
                    ", OVERALLCOST" +
                    ", CASE WHEN OVERALLLEGCOUNT = 0 THEN 0 ELSE OVERALLCOST / CAST(OVERALLLEGCOUNT AS DECIMAL(19, 4)) END                  OVERALLAVGCOST" +
                    ", DISTINCTCOUNT" +
                    " FROM (" +
                    " SELECT *" +
                    ", SUM(LEGCOUNT)  OVER ( PARTITION BY PORTGROUPNAME, DISTINCTCOUNT) OVERALLLEGCOUNT" +
                    ", SUM(CALLCOUNT)  OVER ( PARTITION BY PORTGROUPNAME, DISTINCTCOUNT) OVERALLCALLCOUNT" +
                    ", SUM(ANSWEREDCOUNT) OVER ( PARTITION BY PORTGROUPNAME, DISTINCTCOUNT)    OVERALLANSWEREDCOUNT" +
                    ", SUM(ANSWEREDDURATION) OVER ( PARTITION BY PORTGROUPNAME, DISTINCTCOUNT) OVERALLANSWEREDDURATION" +
                    ", SUM(UNANSWEREDCOUNT) OVER ( PARTITION BY PORTGROUPNAME, DISTINCTCOUNT)  OVERALLUNANSWEREDCOUNT" +
                    ", SUM(UNANSWEREDDURATION) OVER ( PARTITION BY PORTGROUPNAME, DISTINCTCOUNT) OVERALLUNANSWEREDDURATION" +
                    ", SUM(USERMISSEDCOUNT) OVER ( PARTITION BY PORTGROUPNAME, DISTINCTCOUNT)  OVERALLUSERMISSEDCOUNT" +
                    ", SUM(SHORTDURATIONCOUNT) OVER ( PARTITION BY PORTGROUPNAME, DISTINCTCOUNT) OVERALLSHORTDURATIONCOUNT" +
                    ", SUM(BUSYCOUNT) OVER ( PARTITION BY PORTGROUPNAME, DISTINCTCOUNT)       OVERALLBUSYCOUNT" +
                    ", SUM(FAULTCOUNT) OVER ( PARTITION BY PORTGROUPNAME, DISTINCTCOUNT)       OVERALLFAULTCOUNT" +
                    ", SUM(DURATION) OVER ( PARTITION BY PORTGROUPNAME, DISTINCTCOUNT) OVERALLDURATION" +
                    ", SUM(COST) OVER ( PARTITION BY PORTGROUPNAME, DISTINCTCOUNT) OVERALLCOST" +
                    " FROM ( " +


                    " SELECT *," +
                    "CASE WHEN LEGCOUNT = 0 THEN 0 ELSE ANSWEREDCOUNT / CAST(LEGCOUNT AS DECIMAL(19, 4)) END ANSWEREDRATIO" +
                    ", CASE WHEN ANSWEREDCOUNT = 0 THEN 0 ELSE ANSWEREDDURATION / CAST(ANSWEREDCOUNT AS DECIMAL(19, 4)) END     AVGANSWEREDDURATION" +
                    ", CASE WHEN LEGCOUNT = 0 THEN 0 ELSE UNANSWEREDCOUNT / CAST(LEGCOUNT AS DECIMAL(19, 4)) END           UNANSWEREDRATIO" +
                    ", CASE WHEN UNANSWEREDCOUNT = 0 THEN 0 ELSE UNANSWEREDDURATION / CAST(UNANSWEREDCOUNT AS DECIMAL(19, 4)) END AVGUNANSWEREDDURATION" +
                    ", CASE WHEN LEGCOUNT = 0 THEN 0 ELSE USERMISSEDCOUNT / CAST(LEGCOUNT AS DECIMAL(19, 4)) END           USERMISSEDRATIO" +
                    ", CASE WHEN LEGCOUNT = 0 THEN 0 ELSE SHORTDURATIONCOUNT / CAST(LEGCOUNT AS DECIMAL(19, 4)) END        SHORTDURATIONRATIO" +
                    ", CASE WHEN LEGCOUNT = 0 THEN 0 ELSE BUSYCOUNT / CAST(LEGCOUNT AS DECIMAL(19, 4)) END                 BUSYRATIO" +
                    ", CASE WHEN LEGCOUNT = 0 THEN 0 ELSE FAULTCOUNT / CAST(LEGCOUNT AS DECIMAL(19, 4)) END                FAULTRATIO" +
                    ", CASE WHEN LEGCOUNT = 0 THEN 0 ELSE COST / CAST(LEGCOUNT AS DECIMAL(19, 4)) END                      AVGCOST" +
                    ", CASE WHEN LEGCOUNT = 0 THEN 0 ELSE DURATION / CAST(LEGCOUNT AS DECIMAL(19, 4)) END                  AVGDURATION" +

                    ", CASE WHEN ROWNO > @limit THEN @limit ELSE ROWNO END AS GROUPROWNO" +
                    ", MAX(ROWNO) OVER ( PARTITION BY PORTGROUPNAME) AS DISTINCTCOUNT" +

                    " FROM ( SELECT *" +
                    ", ROW_NUMBER() over (PARTITION BY PORTGROUPNAME ORDER BY CALLCOUNT DESC, LEGCOUNT DESC, SITENAME) AS ROWNO" +
                    " FROM( SELECT DISTINCT PORTGROUPNO," +
                    " PORTGROUPNAME," +
                    " SITENAME," +
                    " SUM(LEGCOUNT) OVER ( PARTITION BY PORTGROUPNO, PORTGROUPNAME, SITENAME) AS LEGCOUNT," +
                    " SUM(CALLCOUNT) OVER ( PARTITION BY PORTGROUPNO, PORTGROUPNAME, SITENAME) AS CALLCOUNT," +
                    " SUM(ANSWEREDCOUNT) OVER ( PARTITION BY PORTGROUPNO, PORTGROUPNAME, SITENAME)           AS ANSWEREDCOUNT," +
                    " SUM(ANSWEREDDURATION) OVER ( PARTITION BY PORTGROUPNO, PORTGROUPNAME, SITENAME)           AS ANSWEREDDURATION," +
                    " SUM(UNANSWEREDCOUNT) OVER ( PARTITION BY PORTGROUPNO, PORTGROUPNAME, SITENAME)           AS UNANSWEREDCOUNT," +
                    " SUM(UNANSWEREDDURATION) OVER ( PARTITION BY PORTGROUPNO, PORTGROUPNAME, SITENAME)           AS UNANSWEREDDURATION," +
                    " SUM(USERMISSEDCOUNT) OVER ( PARTITION BY PORTGROUPNO, PORTGROUPNAME, SITENAME)           AS USERMISSEDCOUNT," +
                    " SUM(SHORTDURATIONCOUNT) OVER ( PARTITION BY PORTGROUPNO, PORTGROUPNAME, SITENAME)           AS SHORTDURATIONCOUNT," +
                    " SUM(BUSYCOUNT) OVER ( PARTITION BY PORTGROUPNO, PORTGROUPNAME, SITENAME)           AS BUSYCOUNT," +
                    " SUM(FAULTCOUNT) OVER ( PARTITION BY PORTGROUPNO, PORTGROUPNAME, SITENAME)           AS FAULTCOUNT," +
                    " SUM(DURATION) OVER ( PARTITION BY PORTGROUPNO, PORTGROUPNAME, SITENAME) AS DURATION," +
                    " SUM(COST) OVER ( PARTITION BY PORTGROUPNO, PORTGROUPNAME, SITENAME) AS COST" +
                    " FROM (");

    /**
     * Gives one row per incoming leg with 0/1 flags that the outer layers sum. Port group -1 is
     * named 'GSM' and a number with no Portgroups row is named '-'. The inner JOIN on Sites keeps
     * only legs whose STARTERSITEID matches a site. Code 10 counts as answered and any other code
     * as unanswered. User missed needs a code from 20 to 29, ISFAULT not 1, and a cause code that
     * is not 17 or is null. Short duration needs a code of 30 or more, busy a cause code of 17,
     * and fault ISFAULT 1. Flags can overlap: code 25 with cause 17 counts as unanswered and busy
     * but not user missed.
     */
    private static final StringBuilder INNER_SELECT_FOR_INCOMING = new StringBuilder(
            " SELECT ic.PORTGROUPNO, "

                    + " CASE WHEN ic.PORTGROUPNO = -1 THEN 'GSM' ELSE IIF((pg.PORTGROUPNAME) IS NULL, "
                    + "'-', pg.PORTGROUPNAME) END AS PORTGROUPNAME,"
                    + " SITENAME, "
                    + " 1 AS LEGCOUNT,"
                    + " CASE WHEN LEGORDER = 1 THEN 1 ELSE 0 END AS CALLCOUNT,"
                    + " CASE WHEN ANSWERCODE = 10"
                    + " THEN 1"
                    + " ELSE 0"
                    + " END AS ANSWEREDCOUNT,"
                    + " CASE WHEN (ANSWERCODE = 10) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) -"
                    + " DURATION"
                    + " ELSE 0"
                    + " END AS ANSWEREDDURATION,"
                    + " CASE WHEN ANSWERCODE != 10"
                    + " THEN 1"
                    + " ELSE 0"
                    + " END AS UNANSWEREDCOUNT,"
                    + " CASE WHEN"
                    + " (ANSWERCODE != 10 AND STARTDATETIME < ENDDATETIME) THEN (DATEDIFF(SECOND,"
                    + " STARTDATETIME, ENDDATETIME)) - DURATION"
                    + " ELSE 0"
                    + " END AS UNANSWEREDDURATION,"
                    + " CASE WHEN"
                    + " (ANSWERCODE >= 20 AND ANSWERCODE < 30 AND ISFAULT != 1 AND (CAST(CAUSECODE AS"
                    + " BIGINT) NOT IN (17) OR CAST(CAUSECODE AS BIGINT) IS NULL))"
                    + " THEN 1"
                    + " ELSE 0"
                    + " END AS USERMISSEDCOUNT,"
                    + " CASE WHEN ANSWERCODE >= 30 THEN 1 ELSE 0 END                        AS SHORTDURATIONCOUNT,"
                    + " CASE WHEN CAST(CAUSECODE AS BIGINT) IN (17) THEN 1 ELSE 0 END       AS BUSYCOUNT,"
                    + " CASE WHEN ISFAULT = 1 THEN 1 ELSE 0 END                             AS FAULTCOUNT,"
                    + " COST,"
                    + " DURATION"
                    + " FROM Incomingcalls ic WITH (NOLOCK) "

                    + "JOIN Sites c "
                    + " on ic.STARTERSITEID = c.SITEID"

                    + " LEFT JOIN "
                    + "Portgroups pg on pg.PORTGROUPNO = ic.PORTGROUPNO "
    );

    /**
     * Repeats the incoming select over Outgoingcalls with the same columns in the same order.
     * UNION ALL matches columns by position, so any column added to or moved in one of the two
     * selects must change in the other too. Durations are traced the same way: for an answered leg
     * from 10:00:00 to 10:02:00 with DURATION 90, ANSWEREDDURATION is 120 - 90 = 30 seconds. An
     * unanswered leg adds its difference only when its start is before its end, and otherwise adds
     * 0.
     */
    private static final StringBuilder INNER_SELECT_FOR_OUTGOING = new StringBuilder(
            " SELECT oc.PORTGROUPNO "

                    + ", CASE WHEN oc.PORTGROUPNO = -1 THEN 'GSM' ELSE IIF((pg.PORTGROUPNAME) IS NULL, "
                    + "'-', pg.PORTGROUPNAME) END AS PORTGROUPNAME,"
                    + " SITENAME, "
                    + " 1 AS LEGCOUNT,"
                    + " CASE WHEN LEGORDER = 1 THEN 1 ELSE 0 END AS CALLCOUNT,"
                    + " CASE WHEN ANSWERCODE = 10"
                    + " THEN 1"
                    + " ELSE 0"
                    + " END AS ANSWEREDCOUNT,"
                    + " CASE WHEN (ANSWERCODE = 10) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) -"
                    + " DURATION"
                    + " ELSE 0"
                    + " END AS ANSWEREDDURATION,"
                    + " CASE WHEN ANSWERCODE != 10"
                    + " THEN 1"
                    + " ELSE 0"
                    + " END AS UNANSWEREDCOUNT,"
                    + " CASE WHEN"
                    + " (ANSWERCODE != 10 AND STARTDATETIME < ENDDATETIME) THEN (DATEDIFF(SECOND,"
                    + " STARTDATETIME, ENDDATETIME)) - DURATION"
                    + " ELSE 0"
                    + " END AS UNANSWEREDDURATION,"
                    + " CASE WHEN"
                    + " (ANSWERCODE >= 20 AND ANSWERCODE < 30 AND ISFAULT != 1 AND (CAST(CAUSECODE AS"
                    + " BIGINT) NOT IN (17) OR CAST(CAUSECODE AS BIGINT) IS NULL))"
                    + " THEN 1"
                    + " ELSE 0"
                    + " END AS USERMISSEDCOUNT,"
                    + " CASE WHEN ANSWERCODE >= 30 THEN 1 ELSE 0 END                        AS SHORTDURATIONCOUNT,"
                    + " CASE WHEN CAST(CAUSECODE AS BIGINT) IN (17) THEN 1 ELSE 0 END       AS BUSYCOUNT,"
                    + " CASE WHEN ISFAULT = 1 THEN 1 ELSE 0 END                             AS FAULTCOUNT,"
                    + " COST,"
                    + " DURATION"
                    + " FROM Outgoingcalls oc WITH (NOLOCK) "

                    + "JOIN Sites c "
                    + " on oc.STARTERSITEID = c.SITEID "

                    + " LEFT JOIN "
                    + "Portgroups pg on pg.PORTGROUPNO = oc.PORTGROUPNO"
    );

    /**
     * Closes the derived tables A to E, groups the outer layer and ends with the parenthesis that
     * closes the CTE. The bucket CASE is repeated exactly as in the SELECT's PERSONNEL column
     * because SQL Server needs a non-aggregated select expression to appear in GROUP BY, and
     * GROUPROWNO and SITENAME are not grouped on their own. The OVERALL columns and DISTINCTCOUNT
     * are computed per port group name, so adding them to the key never splits a bucket.
     */
    private static final StringBuilder CLOSE_SELECT = new StringBuilder(
            " ) A) B) C) D) E GROUP BY "
                    + "CASE WHEN GROUPROWNO = @limit THEN 'DIGER' ELSE SITENAME END"
                    + ", PORTGROUPNAME"
                    + ", PORTGROUPNO"
                    + ", OVERALLLEGCOUNT"
                    + ", OVERALLCALLCOUNT"
                    + ", OVERALLANSWEREDCOUNT"
                    + ", CASE WHEN OVERALLLEGCOUNT = 0 THEN 0 ELSE OVERALLANSWEREDCOUNT / CAST(OVERALLLEGCOUNT AS DECIMAL(19, 4)) END"
                    + ", CASE WHEN OVERALLANSWEREDCOUNT = 0 THEN 0 ELSE OVERALLANSWEREDDURATION / CAST(OVERALLANSWEREDCOUNT AS DECIMAL(19, 4)) END"
                    + ", OVERALLUNANSWEREDCOUNT"
                    + ", CASE WHEN OVERALLLEGCOUNT = 0 THEN 0 ELSE OVERALLUNANSWEREDCOUNT / CAST(OVERALLLEGCOUNT AS DECIMAL(19, 4)) END"
                    + ", CASE WHEN OVERALLUNANSWEREDCOUNT = 0 THEN 0 ELSE OVERALLUNANSWEREDDURATION / CAST(OVERALLUNANSWEREDCOUNT AS DECIMAL(19, 4)) END"
                    + ", OVERALLUSERMISSEDCOUNT"
                    + ", CASE WHEN OVERALLLEGCOUNT = 0 THEN 0 ELSE OVERALLUSERMISSEDCOUNT / CAST(OVERALLLEGCOUNT AS DECIMAL(19, 4)) END"
                    + ", OVERALLSHORTDURATIONCOUNT"
                    + ", CASE WHEN OVERALLLEGCOUNT = 0 THEN 0 ELSE OVERALLSHORTDURATIONCOUNT / CAST(OVERALLLEGCOUNT AS DECIMAL(19, 4)) END"
                    + ", OVERALLBUSYCOUNT"
                    + ", CASE WHEN OVERALLLEGCOUNT = 0 THEN 0 ELSE OVERALLBUSYCOUNT / CAST(OVERALLLEGCOUNT AS DECIMAL(19, 4)) END"
                    + ", OVERALLFAULTCOUNT"
                    + ", CASE WHEN OVERALLLEGCOUNT = 0 THEN 0 ELSE OVERALLFAULTCOUNT / CAST(OVERALLLEGCOUNT AS DECIMAL(19, 4)) END"
                    + ", OVERALLDURATION"
                    + ", CASE WHEN OVERALLLEGCOUNT = 0 THEN 0 ELSE OVERALLDURATION / CAST(OVERALLLEGCOUNT AS DECIMAL(19, 4)) END"
                    + ", OVERALLCOST"
                    + ", CASE WHEN OVERALLLEGCOUNT = 0 THEN 0 ELSE OVERALLCOST / CAST(OVERALLLEGCOUNT AS DECIMAL(19, 4)) END"
                    + ", DISTINCTCOUNT" + ")"
    );

    /**
     * Opens the ranking select. ORDER_BY and a key from setDenseRankOrderAndSort are appended
     * between this and CLOSE_DENSE_RANK. Every key column is constant within a port group, so all
     * bucket rows of one group share one DENSERANK and ranks carry no gaps: groups A with 3 rows
     * and B with 2 rows, ranked by name, get 1, 1, 1, 2, 2.
     */
    private static final StringBuilder SELECT_OUTPUT = new StringBuilder(
            " SELECT * FROM (SELECT *, DENSE_RANK() OVER ( ");

    /**
     * The unit and value filters are appended right after RANKEDDATA as this select's WHERE. SQL
     * evaluates window functions after WHERE, so DENSE_RANK numbers only the port groups that pass
     * the filters, and the paging that follows counts filtered groups.
     */
    private static final StringBuilder CLOSE_DENSE_RANK = new StringBuilder(
            " ) AS DENSERANK FROM (SELECT * FROM DATA) RANKEDDATA ");

    /**
     * Wraps the ranked select so that the outer WHERE can test DENSERANK, an alias that the WHERE
     * of the select computing it cannot reference.
     */
    private static final StringBuilder CLOSE_OUTPUT = new StringBuilder(
            " ) DATAWRAPPER ");

    /**
     * Aggregates over every bucket row of the ranked output. The buckets of a group split its
     * sites without overlap, so each grand sum equals the sum over all legs that passed the
     * filters. RCOUNT is the highest dense rank, which is the number of port groups left. Grand
     * averages are recomputed from the sums, not averaged from row averages: buckets with 2 of 4
     * and 1 of 1 answered give 3 / 5 = 0.6, not 0.75.
     */
    private static final StringBuilder SELECT_GRAND_TOTAL = new StringBuilder(
            " SELECT MAX(DENSERANK) AS RCOUNT"

                    + ", SUM(LEGCOUNT) AS GRANDLEGCOUNT "
                    + "," +  " SUM(CALLCOUNT)             AS   GRANDCALLCOUNT "
                    + "," +  " SUM(ANSWEREDCOUNT)         AS   GRANDANSWEREDCOUNT"
                    + ", CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(ANSWEREDCOUNT)/   CAST(SUM(LEGCOUNT) AS DECIMAL(19,4))       END AS GRANDANSWEREDRATIO "
                    + "," +  " SUM(ANSWEREDDURATION)      AS   GRANDANSWEREDDURATION"
                    + ", CASE WHEN SUM(ANSWEREDCOUNT) = 0 THEN 0 ELSE SUM(ANSWEREDDURATION) / CAST(SUM(ANSWEREDCOUNT) AS DECIMAL(19,4))   END AS GRANDAVGANSWEREDDURATION"
                    + "," +  " SUM(UNANSWEREDCOUNT)       AS   GRANDUNANSWEREDCOUNT"
                    + ", CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(UNANSWEREDCOUNT)/   CAST(SUM(LEGCOUNT) AS DECIMAL(19,4))       END AS GRANDUNANSWEREDRATIO"
                    + "," +  " SUM(UNANSWEREDDURATION)    AS   GRANDUNANSWEREDDURATION"
                    + ", CASE WHEN SUM(UNANSWEREDCOUNT) = 0 THEN 0 ELSE SUM(UNANSWEREDDURATION) / CAST(SUM(UNANSWEREDCOUNT) AS DECIMAL(19,4))   END AS GRANDAVGUNANSWEREDDURATION"
                    + "," +  " SUM(USERMISSEDCOUNT)       AS   GRANDUSERMISSEDCOUNT"
                    + ", CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(USERMISSEDCOUNT)/   CAST(SUM(LEGCOUNT) AS DECIMAL(19,4))       END AS GRANDUSERMISSEDRATIO"
                    + "," +  " SUM(SHORTDURATIONCOUNT)    AS   GRANDSHORTDURATIONCOUNT"
                    + ", CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(SHORTDURATIONCOUNT)/   CAST(SUM(LEGCOUNT) AS DECIMAL(19,4))       END AS GRANDSHORTDURATIONRATIO"
                    + "," +  " SUM(BUSYCOUNT)             AS   GRANDBUSYCOUNT"
                    + ", CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(BUSYCOUNT)/   CAST(SUM(LEGCOUNT) AS DECIMAL(19,4))       END AS GRANDBUSYRATIO"
                    + "," +  " SUM(FAULTCOUNT)            AS   GRANDFAULTCOUNT"
                    + ", CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(FAULTCOUNT)/   CAST(SUM(LEGCOUNT) AS DECIMAL(19,4))       END AS GRANDFAULTRATIO"
                    + "," +  " SUM(DURATION)              AS   GRANDDURATION"
                    + ", CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(DURATION)/   CAST(SUM(LEGCOUNT) AS DECIMAL(19,4))       END AS GRANDAVGDURATION"
                    + "," +  " SUM(COST)                  AS   GRANDCOST"
                    + ", CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(COST)/   CAST(SUM(LEGCOUNT) AS DECIMAL(19,4))       END AS GRANDAVGCOST"

                    + " FROM ( "
    );

    /**
     * Closes the derived table the grand total reads from; SQL Server needs an alias, F here, on a
     * derived table in FROM.
     */
    private static final StringBuilder CLOSE_GRAND_TOTAL = new StringBuilder(
            " ) F "
    );

    /**
     * Returns one entity per port group and site bucket for the requested page of port groups.
     * Groups that are on the page bring all their buckets, and each entity carries its group's
     * OVERALL figures and DENSERANK. JdbcTemplate.query returns an empty list when no rows match.
     */
    @Override
    public List<PortGroupsReportEntity> getTrunkList(final CallListReportRequest request) {
        // Built as text on each call; toString is taken only when the query runs.
        val query = reportQueryBuilder(request);

        // The labels read here must match the aliases in SELECT and CLOSE_DENSE_RANK. Ratios come
        // back as fractions from 0 to 1, so an ANSWEREDRATIO of 0.75 means 75 percent, and
        // averages come back in the unit of the summed column.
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
     * Returns the grand totals and the number of port groups for the same filters as getTrunkList
     * without its paging, so that a caller can size pages that match the rows getTrunkList
     * returns.
     */
    @Override
    public CountsOfReports getTotal(final CallListReportRequest request) {
        // Shares its CTE, ranking and filter text with reportQueryBuilder, so the totals cover the
        // same legs that the pages show.
        val query = reportCountQueryBuilder(request);
        // queryForObject needs exactly one row, and an aggregate with no GROUP BY always gives
        // one, even when no leg matches. In that case the sums are NULL, which getLong, getInt,
        // getFloat and getDouble read as 0 and getString reads as null. The field answer10CallSum
        // receives GRANDAVGANSWEREDDURATION, the answered duration divided by the answered count.
        return jdbcTemplate.queryForObject(
                query.toString(),
                (rs, rowNum) -> (CountsOfReports.builder()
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

                        .build())
        );
    }

    /**
     * Builds the paged statement: DECLARE, CTE, ranking, filters, page bounds and final ORDER BY.
     * The appends must stay in this order because each fragment closes or continues the text of
     * the one before it.
     */
    private StringBuilder reportQueryBuilder(final CallListReportRequest request) {
        // The returned incoming and outgoing texts are appended right after each inner select's
        // LEFT JOIN, so each must be SQL that can follow that join.
        val clauses = FilterSelector.createWhereClause(request);

        // Kept as a builder so that isEmpty can later choose whether the value filters open the
        // WHERE or continue it with AND.
        val rowDetailCountFilter = new StringBuilder(unitMinMaxWhereString(request));

        // Computed up front and appended only as the last part of the query.
        val order = setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()).toString();

        StringBuilder query = new StringBuilder();

        // The DECLARE ends with ";" because SQL Server needs the statement before a WITH to be
        // terminated. A request with no row count uses a limit of 5.
        query.append(DECLARE_START)
                .append(Objects.nonNull(request.getRow()) ? request.getRow() : 5).append(";")
                .append(WITH)
                .append(SELECT);

        // Only the sources change with direction; the outer layers are the same text for all three
        // cases.
        switch (request.getDirection()) {
            // Both tables are read, each filtered by its own clause, and joined with UNION ALL so
            // that duplicate leg rows are kept and every leg counts once in the sums.
            case ALL:
                query.append(INNER_SELECT_FOR_INCOMING).append(clauses.getIncoming())
                        .append(UNION)
                        .append(INNER_SELECT_FOR_OUTGOING).append(clauses.getOutgoing());
                break;
            case OUTGOING:
                query.append(INNER_SELECT_FOR_OUTGOING).append(clauses.getOutgoing());
                break;
            case INCOMING:
                query.append(INNER_SELECT_FOR_INCOMING).append(clauses.getIncoming());
                break;
            default:
                break;
        }

        // Closes the CTE and then ranks, filters, pages and orders. The unit filter comes first
        // because it may start the WHERE itself.
        query.append(CLOSE_SELECT)
                .append(SELECT_OUTPUT)
                .append(ORDER_BY)
                .append(setDenseRankOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
                .append(CLOSE_DENSE_RANK)
                .append(rowDetailCountFilter)
                .append(addFilterValuesToCount(request, rowDetailCountFilter.isEmpty() ? " WHERE " : " AND "))
                .append(CLOSE_OUTPUT)
                .append(" WHERE DENSERANK BETWEEN ").append(request.getStart() + 1).append(" AND ").append(request.getStart() + request.getLength())
                .append(ORDER_BY)
                .append(order);

        // Logs the whole SQL text at debug level, including every value put into it.
        getLogger().debug("QUERY:: " + query);

        return query;
    }

    /**
     * Builds the grand-total statement. It has the same DECLARE, CTE, ranking and filters as
     * reportQueryBuilder, but wraps them in SELECT_GRAND_TOTAL and has no final ORDER BY. Any
     * change to the shared parts must be made in both builders, or the totals and the pages will
     * disagree.
     */
    private StringBuilder reportCountQueryBuilder(final CallListReportRequest request) {
        val clauses = FilterSelector.createWhereClause(request);

        val rowDetailCountFilter = new StringBuilder(unitMinMaxWhereString(request));

        StringBuilder query = new StringBuilder();

        // Uses the same limit default of 5. The limit changes only how sites are bucketed, not the
        // grand sums, but RCOUNT and the OVERALL filters still read rows built under it.
        query.append(DECLARE_START)
                .append(Objects.nonNull(request.getRow()) ? request.getRow() : 5).append(";")
                .append(WITH)
                .append(SELECT);

        // The direction switch must pick the same sources as in reportQueryBuilder so that the
        // totals match the pages.
        switch (request.getDirection()) {
            case ALL:
                query.append(INNER_SELECT_FOR_INCOMING).append(clauses.getIncoming())
                        .append(UNION)
                        .append(INNER_SELECT_FOR_OUTGOING).append(clauses.getOutgoing());
                break;
            case OUTGOING:
                query.append(INNER_SELECT_FOR_OUTGOING).append(clauses.getOutgoing());
                break;
            case INCOMING:
                query.append(INNER_SELECT_FOR_INCOMING).append(clauses.getIncoming());
                break;
            default:
                break;
        }

        // SELECT_GRAND_TOTAL comes right after the CTE, so the ranked output becomes its derived
        // table F. RCOUNT counts the distinct ranking keys, and every key ends in PORTGROUPNAME,
        // whose OVERALL values are constant per name, so the chosen sort column never changes the
        // count.
        query.append(CLOSE_SELECT)
                .append(SELECT_GRAND_TOTAL)
                .append(SELECT_OUTPUT)
                .append(ORDER_BY)
                .append(setDenseRankOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
                .append(CLOSE_DENSE_RANK)
                .append(rowDetailCountFilter)
                .append(addFilterValuesToCount(request, rowDetailCountFilter.isEmpty() ? " WHERE " : " AND "))
                .append(CLOSE_OUTPUT)
                .append(" WHERE DENSERANK BETWEEN ").append(0).append(" AND ").append(Integer.MAX_VALUE)
                .append(CLOSE_GRAND_TOTAL);

        getLogger().debug("QUERY:: " + query);

        return query;
    }

    // Lets only plain numbers into the query text; anything else becomes NULL.
    private String toSqlNumber(String value) {
        // Accepts an optional minus sign, digits and an optional fraction, after trimming. " 12 "
        // gives "12", "-4" gives "-4" and "3.5" gives "3.5", while ".5", "1e3", "12;" and null all
        // give "NULL".
        if (value != null && value.trim().matches("-?\\d+(\\.\\d+)?")) {
            return value.trim();
        }
        // A NULL bound makes BETWEEN unknown for every row, so a filter with an unreadable bound
        // keeps no rows.
        return "NULL";
    }

    /**
     * Turns the request's value filters into one clause on the OVERALL columns of the ranked rows,
     * opened by whereOrAnd. Filter ids 1 to 20 name the same columns as the column indexes 1 to 20
     * in the ordering methods. If no filter adds text, it returns an empty builder.
     */
    private StringBuilder addFilterValuesToCount(CallListReportRequest request, String whereOrAnd) {
        // Seeded with the connector so that the caller's WHERE or AND opens the first condition.
        StringBuilder result = new StringBuilder(whereOrAnd);
        // CollectionUtils.isEmpty is true for a null list as well, so either case leaves the
        // connector alone and the method returns empty.
        if (request.getValueFilters() != null && !CollectionUtils.isEmpty(request.getValueFilters()))
            for (int i = 0; i < request.getValueFilters().size() && request.getValueFilters().get(i).getId() > 0 && request.getValueFilters().get(i).getId() < 21; i++) {
                // Joins the conditions with AND, so a row must pass every filter. Two filters with
                // the same id both apply, and only rows inside both ranges remain.
                result.append(i > 0 ? " AND " : "");
                // The id checks are separate ifs; each id matches exactly one of them and appends
                // one parenthesised BETWEEN with inclusive bounds.
                if (request.getValueFilters().get(i).getId() == 1) {
                    result
                            .append(" (OVERALLCALLCOUNT BETWEEN ").append(toSqlNumber(request.getValueFilters().get(i).getMin()))
                            .append(" AND ").append(toSqlNumber(request.getValueFilters().get(i).getMax()))
                            .append(")");
                }
                if (request.getValueFilters().get(i).getId() == 2) {
                    result
                            .append(" (OVERALLLEGCOUNT BETWEEN ").append(toSqlNumber(request.getValueFilters().get(i).getMin()))
                            .append(" AND ").append(toSqlNumber(request.getValueFilters().get(i).getMax()))
                            .append(")");
                }
                if (request.getValueFilters().get(i).getId() == 3) {
                    result
                            .append(" (OVERALLANSWEREDCOUNT BETWEEN ").append(toSqlNumber(request.getValueFilters().get(i).getMin()))
                            .append(" AND ").append(toSqlNumber(request.getValueFilters().get(i).getMax()))
                            .append(")");
                }
                // Ratio filters take percentages, so the 0-to-1 ratios are multiplied by 100 to
                // meet min "25" and max "50". These bounds go through toSqlNumber like the others.
                if (request.getValueFilters().get(i).getId() == 4) {
                    // A filter with min "25" and max "50" keeps the groups whose
                    // OVERALLANSWEREDRATIO lies from 0.25 to 0.50 inclusive.
                    result
                            .append(" (OVERALLANSWEREDRATIO * 100 BETWEEN ").append(toSqlNumber(request.getValueFilters().get(i).getMin()))
                            .append(" AND ").append(toSqlNumber(request.getValueFilters().get(i).getMax()))
                            .append(")");
                }
                if (request.getValueFilters().get(i).getId() == 5) {
                    // Average durations are compared in the unit of the summed durations, with no
                    // scaling, unlike the ratio filters.
                    result
                            .append(" (OVERALLAVGANSWEREDDURATION BETWEEN ").append(toSqlNumber(request.getValueFilters().get(i).getMin()))
                            .append(" AND ").append(toSqlNumber(request.getValueFilters().get(i).getMax()))
                            .append(")");
                }
                if (request.getValueFilters().get(i).getId() == 6) {
                    result
                            .append(" (OVERALLUNANSWEREDCOUNT BETWEEN ").append(toSqlNumber(request.getValueFilters().get(i).getMin()))
                            .append(" AND ").append(toSqlNumber(request.getValueFilters().get(i).getMax()))
                            .append(")");
                }
                if (request.getValueFilters().get(i).getId() == 7) {
                    result
                            .append(" (OVERALLUNANSWEREDRATIO * 100 BETWEEN ").append(toSqlNumber(request.getValueFilters().get(i).getMin()))
                            .append(" AND ").append(toSqlNumber(request.getValueFilters().get(i).getMax()))
                            .append(")");
                }
                if (request.getValueFilters().get(i).getId() == 8) {
                    result
                            .append(" (OVERALLUSERMISSEDCOUNT BETWEEN ").append(toSqlNumber(request.getValueFilters().get(i).getMin()))
                            .append(" AND ").append(toSqlNumber(request.getValueFilters().get(i).getMax()))
                            .append(")");
                }
                if (request.getValueFilters().get(i).getId() == 9) {
                    result
                            .append(" (OVERALLUSERMISSEDRATIO * 100 BETWEEN ").append(toSqlNumber(request.getValueFilters().get(i).getMin()))
                            .append(" AND ").append(toSqlNumber(request.getValueFilters().get(i).getMax()))
                            .append(")");
                }
                if (request.getValueFilters().get(i).getId() == 10) {
                    result
                            .append(" (OVERALLAVGUNANSWEREDDURATION BETWEEN ").append(toSqlNumber(request.getValueFilters().get(i).getMin()))
                            .append(" AND ").append(toSqlNumber(request.getValueFilters().get(i).getMax()))
                            .append(")");
                }
                if (request.getValueFilters().get(i).getId() == 11) {
                    result
                            .append(" (OVERALLSHORTDURATIONCOUNT BETWEEN ").append(toSqlNumber(request.getValueFilters().get(i).getMin()))
                            .append(" AND ").append(toSqlNumber(request.getValueFilters().get(i).getMax()))
                            .append(")");
                }
                if (request.getValueFilters().get(i).getId() == 12) {
                    result
                            .append(" (OVERALLSHORTDURATIONRATIO * 100 BETWEEN ").append(toSqlNumber(request.getValueFilters().get(i).getMin()))
                            .append(" AND ").append(toSqlNumber(request.getValueFilters().get(i).getMax()))
                            .append(")");
                }
                if (request.getValueFilters().get(i).getId() == 13) {
                    result
                            .append(" (OVERALLBUSYCOUNT BETWEEN ").append(toSqlNumber(request.getValueFilters().get(i).getMin()))
                            .append(" AND ").append(toSqlNumber(request.getValueFilters().get(i).getMax()))
                            .append(")");
                }
                if (request.getValueFilters().get(i).getId() == 14) {
                    result
                            .append(" (OVERALLBUSYRATIO * 100 BETWEEN ").append(toSqlNumber(request.getValueFilters().get(i).getMin()))
                            .append(" AND ").append(toSqlNumber(request.getValueFilters().get(i).getMax()))
                            .append(")");
                }
                if (request.getValueFilters().get(i).getId() == 15) {
                    result
                            .append(" (OVERALLFAULTCOUNT BETWEEN ").append(toSqlNumber(request.getValueFilters().get(i).getMin()))
                            .append(" AND ").append(toSqlNumber(request.getValueFilters().get(i).getMax()))
                            .append(")");
                }
                if (request.getValueFilters().get(i).getId() == 16) {
                    result
                            .append(" (OVERALLFAULTRATIO * 100 BETWEEN ").append(toSqlNumber(request.getValueFilters().get(i).getMin()))
                            .append(" AND ").append(toSqlNumber(request.getValueFilters().get(i).getMax()))
                            .append(")");
                }
                if (request.getValueFilters().get(i).getId() == 17) {
                    result
                            .append(" (OVERALLDURATION BETWEEN ").append(toSqlNumber(request.getValueFilters().get(i).getMin()))
                            .append(" AND ").append(toSqlNumber(request.getValueFilters().get(i).getMax()))
                            .append(")");
                }
                if (request.getValueFilters().get(i).getId() == 18) {
                    result
                            .append(" (OVERALLAVGDURATION BETWEEN ").append(toSqlNumber(request.getValueFilters().get(i).getMin()))
                            .append(" AND ").append(toSqlNumber(request.getValueFilters().get(i).getMax()))
                            .append(")");
                }
                if (request.getValueFilters().get(i).getId() == 19) {
                    // Cost bounds are compared with the raw summed cost.
                    result
                            .append(" (OVERALLCOST BETWEEN ").append(toSqlNumber(request.getValueFilters().get(i).getMin()))
                            .append(" AND ").append(toSqlNumber(request.getValueFilters().get(i).getMax()))
                            .append(")");
                }
                if (request.getValueFilters().get(i).getId() == 20) {
                    result
                            .append(" (OVERALLAVGCOST BETWEEN ").append(toSqlNumber(request.getValueFilters().get(i).getMin()))
                            .append(" AND ").append(toSqlNumber(request.getValueFilters().get(i).getMax()))
                            .append(")");
                }
            }
        // If nothing was appended, an empty builder is returned so that no dangling " WHERE " or "
        // AND " reaches the SQL. With the " AND " connector and filters [id 2, min "5", max "9"],
        // the result is " AND  (OVERALLLEGCOUNT BETWEEN 5 AND 9)".
        return result.toString().equals(whereOrAnd) ? new StringBuilder() : result;
    }


    /**
     * Returns the ORDER BY body for DENSE_RANK. Indexes 1 to 20 sort by one OVERALL column in the
     * requested direction, then by PORTGROUPNAME, and index 0 sorts by name alone. Every key is
     * constant within a port group, which is what lets one rank cover all of a group's buckets.
     */
    private StringBuilder setDenseRankOrderAndSort(Integer rowNo, String orderKeyword) {
        StringBuilder orderKey = new StringBuilder();
        // A null index or one outside 0 to 20 falls back to ordering by name in ascending order.
        if (!Objects.isNull(rowNo) && rowNo >= 0 && rowNo <= 20) {
            // Only "asc" or "desc", in any case, is accepted, and then appended as given, so no
            // other keyword text reaches the SQL.
            if (Objects.nonNull(orderKeyword) && (orderKeyword.equalsIgnoreCase("asc") || orderKeyword.equalsIgnoreCase("desc"))) {
                switch (rowNo) {
                    // Ordering by name with no direction fallback; "DESC" here ranks names in
                    // reverse.
                    case 0:
                        orderKey.append(" PORTGROUPNAME ").append(orderKeyword);
                        break;
                    case 1:
                        // The PORTGROUPNAME tie-breaker, always ascending, gives groups with equal
                        // totals different ranks. Two groups with OVERALLCALLCOUNT 40, named "A"
                        // and "B", get ranks n and n+1 in that order, so the page boundaries stay
                        // stable.
                        orderKey.append(" OVERALLCALLCOUNT ").append(orderKeyword).append(", PORTGROUPNAME ");
                        break;
                    case 2:
                        orderKey.append(" OVERALLLEGCOUNT ").append(orderKeyword).append(", PORTGROUPNAME ");
                        break;
                    case 3:
                        orderKey.append(" OVERALLANSWEREDCOUNT ").append(orderKeyword).append(", PORTGROUPNAME ");
                        break;
                    case 4:
                        orderKey.append(" OVERALLANSWEREDRATIO ").append(orderKeyword).append(", PORTGROUPNAME ");
                        break;
                    case 5:
                        orderKey.append(" OVERALLAVGANSWEREDDURATION ").append(orderKeyword).append(", PORTGROUPNAME ");
                        break;
                    case 6:
                        orderKey.append(" OVERALLUNANSWEREDCOUNT ").append(orderKeyword).append(", PORTGROUPNAME ");
                        break;
                    case 7:
                        orderKey.append(" OVERALLUNANSWEREDRATIO ").append(orderKeyword).append(", PORTGROUPNAME ");
                        break;
                    case 8:
                        orderKey.append(" OVERALLUSERMISSEDCOUNT ").append(orderKeyword).append(", PORTGROUPNAME ");
                        break;
                    case 9:
                        orderKey.append(" OVERALLUSERMISSEDRATIO ").append(orderKeyword).append(", PORTGROUPNAME ");
                        break;
                    case 10:
                        orderKey.append(" OVERALLAVGUNANSWEREDDURATION ").append(orderKeyword).append(", PORTGROUPNAME ");
                        break;
                    case 11:
                        orderKey.append(" OVERALLSHORTDURATIONCOUNT ").append(orderKeyword).append(", PORTGROUPNAME ");
                        break;
                    case 12:
                        orderKey.append(" OVERALLSHORTDURATIONRATIO ").append(orderKeyword).append(", PORTGROUPNAME ");
                        break;
                    case 13:
                        orderKey.append(" OVERALLBUSYCOUNT ").append(orderKeyword).append(", PORTGROUPNAME ");
                        break;
                    case 14:
                        orderKey.append(" OVERALLBUSYRATIO ").append(orderKeyword).append(", PORTGROUPNAME ");
                        break;
                    case 15:
                        orderKey.append(" OVERALLFAULTCOUNT ").append(orderKeyword).append(", PORTGROUPNAME ");
                        break;
                    case 16:
                        orderKey.append(" OVERALLFAULTRATIO ").append(orderKeyword).append(", PORTGROUPNAME ");
                        break;
                    case 17:
                        orderKey.append(" OVERALLDURATION ").append(orderKeyword).append(", PORTGROUPNAME ");
                        break;
                    case 18:
                        orderKey.append(" OVERALLAVGDURATION ").append(orderKeyword).append(", PORTGROUPNAME ");
                        break;
                    case 19:
                        orderKey.append(" OVERALLCOST ").append(orderKeyword).append(", PORTGROUPNAME ");
                        break;
                    case 20:
                        orderKey.append(" OVERALLAVGCOST ").append(orderKeyword).append(", PORTGROUPNAME ");
                        break;
                    default:
                        orderKey.append(" PORTGROUPNAME ");
                }
            } else {
                // An unknown keyword ignores the index and falls back to ascending order by name,
                // as an out-of-range index does.
                orderKey.append(" PORTGROUPNAME ");
            }
        } else {
            orderKey.append(" PORTGROUPNAME ");
        }

        return orderKey;
    }

    /**
     * Returns the final ORDER BY for the page. It repeats setDenseRankOrderAndSort's key so that
     * rows follow rank order, then sorts the buckets inside each group by their own metric in the
     * same direction. Index 1 with "desc" gives " OVERALLCALLCOUNT desc, PORTGROUPNAME , CALLCOUNT
     * desc". Index 0 and the fallbacks sort by name only and leave the order of buckets inside a
     * group to the database.
     */
    private StringBuilder setOrderAndSort(Integer rowNo, String orderKeyword) {
        StringBuilder orderKey = new StringBuilder();
        // Uses the same range and keyword checks as the dense-rank key, so the two methods always
        // agree on whether the request's sort applies.
        if (!Objects.isNull(rowNo) && rowNo >= 0 && rowNo <= 20) {
            if (Objects.nonNull(orderKeyword) && (orderKeyword.equalsIgnoreCase("asc") || orderKeyword.equalsIgnoreCase("desc"))) {
                switch (rowNo) {
                    case 0:
                        orderKey.append(" PORTGROUPNAME ").append(orderKeyword);
                        break;
                    case 1:
                        // CALLCOUNT here is the bucket's own count, so a 'DIGER' row, which sums
                        // several sites, sorts by its combined count among the named sites.
                        orderKey.append(" OVERALLCALLCOUNT ").append(orderKeyword).append(", PORTGROUPNAME ").append(", CALLCOUNT ").append(orderKeyword);
                        break;
                    case 2:
                        orderKey.append(" OVERALLLEGCOUNT ").append(orderKeyword).append(", PORTGROUPNAME ").append(", LEGCOUNT ").append(orderKeyword);
                        break;
                    case 3:
                        orderKey.append(" OVERALLANSWEREDCOUNT ").append(orderKeyword).append(", PORTGROUPNAME ").append(", ANSWEREDCOUNT ").append(orderKeyword);
                        break;
                    case 4:
                        orderKey.append(" OVERALLANSWEREDRATIO ").append(orderKeyword).append(", PORTGROUPNAME ").append(", ANSWEREDRATIO ").append(orderKeyword);
                        break;
                    case 5:
                        orderKey.append(" OVERALLAVGANSWEREDDURATION ").append(orderKeyword).append(", PORTGROUPNAME ").append(", AVGANSWEREDDURATION ").append(orderKeyword);
                        break;
                    case 6:
                        orderKey.append(" OVERALLUNANSWEREDCOUNT ").append(orderKeyword).append(", PORTGROUPNAME ").append(", UNANSWEREDCOUNT ").append(orderKeyword);
                        break;
                    case 7:
                        orderKey.append(" OVERALLUNANSWEREDRATIO ").append(orderKeyword).append(", PORTGROUPNAME ").append(", UNANSWEREDRATIO ").append(orderKeyword);
                        break;
                    case 8:
                        orderKey.append(" OVERALLUSERMISSEDCOUNT ").append(orderKeyword).append(", PORTGROUPNAME ").append(", USERMISSEDCOUNT ").append(orderKeyword);
                        break;
                    case 9:
                        orderKey.append(" OVERALLUSERMISSEDRATIO ").append(orderKeyword).append(", PORTGROUPNAME ").append(", USERMISSEDRATIO ").append(orderKeyword);
                        break;
                    case 10:
                        orderKey.append(" OVERALLAVGUNANSWEREDDURATION ").append(orderKeyword).append(", PORTGROUPNAME ").append(", AVGUNANSWEREDDURATION ").append(orderKeyword);
                        break;
                    case 11:
                        orderKey.append(" OVERALLSHORTDURATIONCOUNT ").append(orderKeyword).append(", PORTGROUPNAME ").append(", SHORTDURATIONCOUNT ").append(orderKeyword);
                        break;
                    case 12:
                        orderKey.append(" OVERALLSHORTDURATIONRATIO ").append(orderKeyword).append(", PORTGROUPNAME ").append(", SHORTDURATIONRATIO ").append(orderKeyword);
                        break;
                    case 13:
                        orderKey.append(" OVERALLBUSYCOUNT ").append(orderKeyword).append(", PORTGROUPNAME ").append(", BUSYCOUNT ").append(orderKeyword);
                        break;
                    case 14:
                        orderKey.append(" OVERALLBUSYRATIO ").append(orderKeyword).append(", PORTGROUPNAME ").append(", BUSYRATIO ").append(orderKeyword);
                        break;
                    case 15:
                        orderKey.append(" OVERALLFAULTCOUNT ").append(orderKeyword).append(", PORTGROUPNAME ").append(", FAULTCOUNT ").append(orderKeyword);
                        break;
                    case 16:
                        orderKey.append(" OVERALLFAULTRATIO ").append(orderKeyword).append(", PORTGROUPNAME ").append(", FAULTRATIO ").append(orderKeyword);
                        break;
                    case 17:
                        orderKey.append(" OVERALLDURATION ").append(orderKeyword).append(", PORTGROUPNAME ").append(", DURATION ").append(orderKeyword);
                        break;
                    case 18:
                        orderKey.append(" OVERALLAVGDURATION ").append(orderKeyword).append(", PORTGROUPNAME ").append(", AVGDURATION ").append(orderKeyword);
                        break;
                    case 19:
                        orderKey.append(" OVERALLCOST ").append(orderKeyword).append(", PORTGROUPNAME ").append(", COST ").append(orderKeyword);
                        break;
                    case 20:
                        orderKey.append(" OVERALLAVGCOST ").append(orderKeyword).append(", PORTGROUPNAME ").append(", AVGCOST ").append(orderKeyword);
                        break;
                    default:
                        orderKey.append(" PORTGROUPNAME ");
                }
            } else {
                // The keyword is not valid, so the sort falls back to names in ascending order,
                // matching the ranking's fallback.
                orderKey.append(" PORTGROUPNAME ");
            }
        } else {
            orderKey.append(" PORTGROUPNAME ");
        }

        return orderKey;
    }

    /**
     * Builds the filter on DISTINCTCOUNT, the number of distinct sites in a port group, counted
     * before sites are folded into 'DIGER'. Both bounds are inclusive: unit minimum 2 and maximum
     * 5 give " WHERE  DISTINCTCOUNT >= 2 AND  DISTINCTCOUNT <= 5".
     */
    private StringBuilder unitMinMaxWhereString(final CallListReportRequest request) {
        StringBuilder whereClause = new StringBuilder();

        // When neither bound is set it returns an empty builder, which tells the callers that the
        // value filters must open their own WHERE.
        if (request.getUnitMin() == null && request.getUnitMax() == null)
            return whereClause;

        // Once at least one bound is set, this clause owns the WHERE keyword and any value filters
        // follow with AND.
        whereClause.append(" WHERE ");

        if (request.getUnitMin() != null) {
            whereClause.append(" DISTINCTCOUNT >= ").append(request.getUnitMin());
        }

        // A maximum alone gives " WHERE  DISTINCTCOUNT <= n"; AND is added only when a minimum
        // came first.
        if (request.getUnitMax() != null) {
            if (request.getUnitMin() != null) {
                whereClause.append(" AND ");
            }
            whereClause.append(" DISTINCTCOUNT <= ").append(request.getUnitMax());
        }

        return whereClause;
    }

    /**
     * With this single constructor, Spring supplies the JdbcTemplate bean when it creates the
     * repository.
     */
    public PortGroupsDetailsSiteRepository(final JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

}
