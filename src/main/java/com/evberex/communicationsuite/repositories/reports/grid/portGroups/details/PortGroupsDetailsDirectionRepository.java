/*
 * Builds and runs SQL Server queries that summarise call legs per port group, for one or both call
 * directions. getTrunkList and getTotal each assemble one long T-SQL text from the static
 * fragments below plus values from the CallListReportRequest, run it through the injected
 * JdbcTemplate, and map the rows. Both builders share the same leg-level source, per-direction
 * aggregation, @limit folding and filters. They differ only at the end: the list query keeps one
 * page of port groups by DENSERANK, and the total query wraps every ranked row in one grand-total
 * aggregate. The static StringBuilder fragments are only read, never changed, so each query text
 * is built fresh on every call.
 */
package com.evberex.communicationsuite.repositories.reports.grid.portGroups.details;

import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.grid.portGroups.PortGroupsReportEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.portGroups.details.IPortGroupsDetailsDirectionRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;

/**
 * This class handles MSSQL requests for Trunk Call List reports
 */

@Repository
public class PortGroupsDetailsDirectionRepository implements IPortGroupsDetailsDirectionRepository, LoggerSupport {

    /**
     * Set by the constructor and used to run both the paged list query and the grand-total query.
     */
    private JdbcTemplate jdbcTemplate;

    /**
     * Direction codes matched against request.getDirection(): 0 reads both call tables joined by
     * UNION ALL, 1 reads only Outgoingcalls and 2 reads only Incomingcalls. Any other value
     * matches no case and appends no source select.
     */
    private static final int ALL = 0;
    private static final int OUTGOING = 1;

    /**
     * Besides selecting Incomingcalls alone, this value 2 is what request.getShowDetails() is
     * compared with to decide whether direction labels carry the table's own CALLDIRTYPE value,
     * whatever the direction.
     */
    private static final int INCOMING = 2;

    /**
     * Accepts an optional minus sign followed by digits with an optional fractional part, or a
     * leading dot: '12', '-3.5', '7.' and '.25' match, while '1e3', '+4' and '12abc' do not. The
     * whole string must match, because numericLiteral uses matches() rather than find().
     */
    private static final Pattern NUMERIC = Pattern.compile("-?(\\d+(\\.\\d*)?|\\.\\d+)");

    /**
     * UNION ALL keeps every leg row. A plain UNION would drop rows whose selected columns match
     * exactly, even within one table, and each dropped row would take its LEGCOUNT of 1 out of the
     * sums.
     */
    private static final StringBuilder UNION = new StringBuilder(" UNION ALL ");

    /**
     * Appended twice in the list query, once inside the DENSE_RANK OVER clause and once for the
     * final row order; the count query uses it only inside OVER.
     */
    private static final StringBuilder ORDER_BY = new StringBuilder(" ORDER BY ");

    private static final StringBuilder DECLARE_START = new StringBuilder("DECLARE @limit int =  ");

    /**
     * Opens the common table expression DATA. Its closing parenthesis is the last character of
     * CLOSE_SELECT, and DATA is read again only through CLOSE_DENSE_RANK.
     */
    private static final StringBuilder WITH = new StringBuilder(" WITH DATA AS ( ");

    private static final StringBuilder SELECT = new StringBuilder(
            " SELECT" +
                    " PORTGROUPNO," +
                    " PORTGROUPNAME," +
                    " CASE WHEN GROUPROWNO = @limit THEN 'DIGER' ELSE CALLDIRTYPE END PERSONNEL," +
                    " SUM(LEGCOUNT) AS LEGCOUNT," +
                    " SUM(CALLCOUNT) AS CALLCOUNT, " +
                    " SUM(ANSWEREDCOUNT)         AS                                                      ANSWEREDCOUNT," +
                    " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(ANSWEREDCOUNT) / CAST(SUM(LEGCOUNT) AS DECIMAL(19, 4)) END ANSWEREDRATIO," +
                    " SUM(ANSWEREDDURATION)      AS                                                      ANSWEREDDURATION," +
                    " CASE WHEN SUM(ANSWEREDCOUNT) = 0 THEN 0 ELSE SUM(ANSWEREDDURATION) / CAST(SUM(ANSWEREDCOUNT) AS DECIMAL(19, 4)) END AVGANSWEREDDURATION," +
                    " SUM(UNANSWEREDCOUNT)       AS                                                      UNANSWEREDCOUNT," +
                    " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(UNANSWEREDCOUNT) / CAST(SUM(LEGCOUNT) AS DECIMAL(19, 4)) END UNANSWEREDRATIO," +
                    " SUM(UNANSWEREDDURATION)    AS                                                      UNANSWEREDDURATION," +
                    " CASE WHEN SUM(UNANSWEREDCOUNT) = 0 THEN 0 ELSE SUM(UNANSWEREDDURATION) / CAST(SUM(UNANSWEREDCOUNT) AS DECIMAL(19, 4)) END AVGUNANSWEREDDURATION," +
                    " SUM(USERMISSEDCOUNT)       AS                                                      USERMISSEDCOUNT," +
                    " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(USERMISSEDCOUNT) / CAST(SUM(LEGCOUNT) AS DECIMAL(19, 4)) END USERMISSEDRATIO," +
                    " SUM(SHORTDURATIONCOUNT)    AS                                                      SHORTDURATIONCOUNT," +
                    " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(SHORTDURATIONCOUNT) / CAST(SUM(LEGCOUNT) AS DECIMAL(19, 4)) END SHORTDURATIONRATIO," +
                    " SUM(BUSYCOUNT)             AS                                                      BUSYCOUNT," +
                    " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(BUSYCOUNT) / CAST(SUM(LEGCOUNT) AS DECIMAL(19, 4)) END BUSYRATIO," +
                    " SUM(FAULTCOUNT)            AS                                                      FAULTCOUNT," +
                    " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(FAULTCOUNT) / CAST(SUM(LEGCOUNT) AS DECIMAL(19, 4)) END FAULTRATIO," +
                    " SUM(DURATION)              AS                                                      DURATION," +
                    " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(DURATION) / CAST(SUM(LEGCOUNT) AS DECIMAL(19, 4)) END AVGDURATION," +
                    " SUM(COST)                  AS                                                      COST," +
                    " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(COST) / CAST(SUM(LEGCOUNT) AS DECIMAL(19, 4)) END AVGCOST," +
                    " OVERALLLEGCOUNT," +
                    " OVERALLCALLCOUNT, " +
                    " OVERALLANSWEREDCOUNT," +
                    " CASE WHEN OVERALLLEGCOUNT = 0 THEN 0 ELSE OVERALLANSWEREDCOUNT / CAST(OVERALLLEGCOUNT AS DECIMAL(19, 4)) END         OVERALLANSWEREDRATIO," +
                    " CASE WHEN OVERALLANSWEREDCOUNT = 0 THEN 0 ELSE OVERALLANSWEREDDURATION / CAST(OVERALLANSWEREDCOUNT AS DECIMAL(19, 4)) END OVERALLAVGANSWEREDDURATION," +
                    " OVERALLUNANSWEREDCOUNT," +
                    " CASE WHEN OVERALLLEGCOUNT = 0 THEN 0 ELSE OVERALLUNANSWEREDCOUNT / CAST(OVERALLLEGCOUNT AS DECIMAL(19, 4)) END       OVERALLUNANSWEREDRATIO," +
                    " CASE WHEN OVERALLUNANSWEREDCOUNT = 0 THEN 0 ELSE OVERALLUNANSWEREDDURATION / CAST(OVERALLUNANSWEREDCOUNT AS DECIMAL(19, 4)) END                         OVERALLAVGUNANSWEREDDURATION," +
                    " OVERALLUSERMISSEDCOUNT," +
                    " CASE WHEN OVERALLLEGCOUNT = 0 THEN 0 ELSE OVERALLUSERMISSEDCOUNT / CAST(OVERALLLEGCOUNT AS DECIMAL(19, 4)) END       OVERALLUSERMISSEDRATIO," +
                    " OVERALLSHORTDURATIONCOUNT," +
                    " CASE WHEN OVERALLLEGCOUNT = 0 THEN 0 ELSE OVERALLSHORTDURATIONCOUNT / CAST(OVERALLLEGCOUNT AS DECIMAL(19, 4)) END    OVERALLSHORTDURATIONRATIO," +
                    " OVERALLBUSYCOUNT," +
                    " CASE WHEN OVERALLLEGCOUNT = 0 THEN 0 ELSE OVERALLBUSYCOUNT / CAST(OVERALLLEGCOUNT AS DECIMAL(19, 4)) END            OVERALLBUSYRATIO," +
                    " OVERALLFAULTCOUNT," +
                    " CASE WHEN OVERALLLEGCOUNT = 0 THEN 0 ELSE OVERALLFAULTCOUNT / CAST(OVERALLLEGCOUNT AS DECIMAL(19, 4)) END            OVERALLFAULTRATIO," +
                    " OVERALLDURATION," +
                    " CASE WHEN OVERALLLEGCOUNT = 0 THEN 0 ELSE OVERALLDURATION / CAST(OVERALLLEGCOUNT AS DECIMAL(19, 4)) END              OVERALLAVGDURATION," +
                    " OVERALLCOST," +
                    " CASE WHEN OVERALLLEGCOUNT = 0 THEN 0 ELSE OVERALLCOST / CAST(OVERALLLEGCOUNT AS DECIMAL(19, 4)) END                  OVERALLAVGCOST," +
                    " DISTINCTCOUNT" +
                    " FROM (" +
                    " SELECT" +
                    " *," +
                    " SUM(LEGCOUNT)  OVER ( PARTITION BY PORTGROUPNAME, DISTINCTCOUNT) OVERALLLEGCOUNT," +
                    " SUM(CALLCOUNT)  OVER ( PARTITION BY PORTGROUPNAME, DISTINCTCOUNT) OVERALLCALLCOUNT," +
                    " SUM(ANSWEREDCOUNT) OVER ( PARTITION BY PORTGROUPNAME, DISTINCTCOUNT)    OVERALLANSWEREDCOUNT," +
                    " SUM(ANSWEREDDURATION) OVER ( PARTITION BY PORTGROUPNAME, DISTINCTCOUNT) OVERALLANSWEREDDURATION," +
                    " SUM(UNANSWEREDCOUNT) OVER ( PARTITION BY PORTGROUPNAME, DISTINCTCOUNT)  OVERALLUNANSWEREDCOUNT," +
                    " SUM(UNANSWEREDDURATION) OVER ( PARTITION BY PORTGROUPNAME, DISTINCTCOUNT) OVERALLUNANSWEREDDURATION," +
                    " SUM(USERMISSEDCOUNT) OVER ( PARTITION BY PORTGROUPNAME, DISTINCTCOUNT)  OVERALLUSERMISSEDCOUNT," +
                    " SUM(SHORTDURATIONCOUNT) OVER ( PARTITION BY PORTGROUPNAME, DISTINCTCOUNT) OVERALLSHORTDURATIONCOUNT," +
                    " SUM(BUSYCOUNT) OVER ( PARTITION BY PORTGROUPNAME, DISTINCTCOUNT)       OVERALLBUSYCOUNT," +
                    " SUM(FAULTCOUNT) OVER ( PARTITION BY PORTGROUPNAME, DISTINCTCOUNT)       OVERALLFAULTCOUNT," +
                    " SUM(DURATION) OVER ( PARTITION BY PORTGROUPNAME, DISTINCTCOUNT) OVERALLDURATION," +
                    " SUM(COST) OVER ( PARTITION BY PORTGROUPNAME, DISTINCTCOUNT) OVERALLCOST" +
                    " FROM (" +
                    " SELECT" +
                    " *," +
                    "CASE WHEN LEGCOUNT = 0 THEN 0 ELSE ANSWEREDCOUNT / CAST(LEGCOUNT AS DECIMAL(19, 4)) END ANSWEREDRATIO," +
                    " CASE WHEN ANSWEREDCOUNT = 0 THEN 0 ELSE ANSWEREDDURATION / CAST(ANSWEREDCOUNT AS DECIMAL(19, 4)) END     AVGANSWEREDDURATION," +
                    " CASE WHEN LEGCOUNT = 0 THEN 0 ELSE UNANSWEREDCOUNT / CAST(LEGCOUNT AS DECIMAL(19, 4)) END           UNANSWEREDRATIO," +
                    " CASE WHEN UNANSWEREDCOUNT = 0 THEN 0 ELSE UNANSWEREDDURATION / CAST(UNANSWEREDCOUNT AS DECIMAL(19, 4)) END AVGUNANSWEREDDURATION," +
                    " CASE WHEN LEGCOUNT = 0 THEN 0 ELSE USERMISSEDCOUNT / CAST(LEGCOUNT AS DECIMAL(19, 4)) END           USERMISSEDRATIO," +
                    " CASE WHEN LEGCOUNT = 0 THEN 0 ELSE SHORTDURATIONCOUNT / CAST(LEGCOUNT AS DECIMAL(19, 4)) END        SHORTDURATIONRATIO," +
                    " CASE WHEN LEGCOUNT = 0 THEN 0 ELSE BUSYCOUNT / CAST(LEGCOUNT AS DECIMAL(19, 4)) END                 BUSYRATIO," +
                    " CASE WHEN LEGCOUNT = 0 THEN 0 ELSE FAULTCOUNT / CAST(LEGCOUNT AS DECIMAL(19, 4)) END                FAULTRATIO," +
                    " CASE WHEN LEGCOUNT = 0 THEN 0 ELSE COST / CAST(LEGCOUNT AS DECIMAL(19, 4)) END                      AVGCOST," +
                    " CASE WHEN LEGCOUNT = 0 THEN 0 ELSE DURATION / CAST(LEGCOUNT AS DECIMAL(19, 4)) END                  AVGDURATION," +
                    " CASE WHEN ROWNO > @limit THEN @limit ELSE ROWNO END AS GROUPROWNO," +
                    " MAX(ROWNO) OVER ( PARTITION BY PORTGROUPNAME) AS DISTINCTCOUNT" +
                    " FROM (" +
                    " SELECT *, ROW_NUMBER() over (PARTITION BY PORTGROUPNAME ORDER BY CALLCOUNT DESC, LEGCOUNT DESC, CALLDIRTYPE) AS ROWNO" +
                    " FROM(" +
                    " SELECT DISTINCT PORTGROUPNO, PORTGROUPNAME, CALLDIRTYPE, " +
                    " SUM(LEGCOUNT) OVER ( PARTITION BY PORTGROUPNO, PORTGROUPNAME, CALLDIRTYPE) AS LEGCOUNT," +
                    " SUM(CALLCOUNT) OVER ( PARTITION BY PORTGROUPNO, PORTGROUPNAME, CALLDIRTYPE) AS CALLCOUNT," +
                    " SUM(ANSWEREDCOUNT) OVER ( PARTITION BY PORTGROUPNO, PORTGROUPNAME, CALLDIRTYPE)           AS ANSWEREDCOUNT," +
                    " SUM(ANSWEREDDURATION) OVER ( PARTITION BY PORTGROUPNO, PORTGROUPNAME, CALLDIRTYPE)           AS ANSWEREDDURATION," +
                    " SUM(UNANSWEREDCOUNT) OVER ( PARTITION BY PORTGROUPNO, PORTGROUPNAME, CALLDIRTYPE)           AS UNANSWEREDCOUNT," +
                    " SUM(UNANSWEREDDURATION) OVER ( PARTITION BY PORTGROUPNO, PORTGROUPNAME, CALLDIRTYPE)           AS UNANSWEREDDURATION," +
                    " SUM(USERMISSEDCOUNT) OVER ( PARTITION BY PORTGROUPNO, PORTGROUPNAME, CALLDIRTYPE)           AS USERMISSEDCOUNT," +
                    " SUM(SHORTDURATIONCOUNT) OVER ( PARTITION BY PORTGROUPNO, PORTGROUPNAME, CALLDIRTYPE)           AS SHORTDURATIONCOUNT," +
                    " SUM(BUSYCOUNT) OVER ( PARTITION BY PORTGROUPNO, PORTGROUPNAME, CALLDIRTYPE)           AS BUSYCOUNT," +
                    " SUM(FAULTCOUNT) OVER ( PARTITION BY PORTGROUPNO, PORTGROUPNAME, CALLDIRTYPE)           AS FAULTCOUNT," +
                    " SUM(DURATION) OVER ( PARTITION BY PORTGROUPNO, PORTGROUPNAME, CALLDIRTYPE) AS DURATION," +
                    " SUM(COST) OVER ( PARTITION BY PORTGROUPNO, PORTGROUPNAME, CALLDIRTYPE) AS COST" +
                    " FROM ("
    );

    /**
     * Per-leg columns for Incomingcalls, appended right after one of the two incoming label
     * prefixes to complete that SELECT. Each row is one leg (LEGCOUNT 1) and every other count is
     * a 0/1 flag, so the SUMs above turn the flags into counts. Port group -1 is shown as 'GSM',
     * and a number with no Portgroups match is shown as '-'. Durations are the seconds between
     * STARTDATETIME and ENDDATETIME minus DURATION, so a 90-second span with DURATION 20 gives 70.
     * The filter text from FilterSelector is appended directly after the join.
     */
    private static final StringBuilder INNER_SELECT_FOR_INCOMING = new StringBuilder(
            " ic.PORTGROUPNO," +
                    "  CASE WHEN ic.PORTGROUPNO = -1 THEN 'GSM' ELSE IIF((pg.PORTGROUPNAME) IS NULL, '-', pg.PORTGROUPNAME) END AS PORTGROUPNAME," +
                    " 1 AS LEGCOUNT," +
                    " CASE WHEN LEGORDER = 1 THEN 1 ELSE 0 END AS CALLCOUNT," +
                    " CASE WHEN ANSWERCODE = 10 THEN 1 ELSE 0 END AS ANSWEREDCOUNT," +
                    " CASE WHEN (ANSWERCODE = 10) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION ELSE 0 END AS ANSWEREDDURATION," +
                    " CASE WHEN ANSWERCODE != 10 THEN 1 ELSE 0 END AS UNANSWEREDCOUNT," +
                    " CASE WHEN (ANSWERCODE != 10 AND STARTDATETIME < ENDDATETIME) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION ELSE 0 END AS UNANSWEREDDURATION," +
                    " CASE WHEN (ANSWERCODE >= 20 AND ANSWERCODE < 30 AND ISFAULT != 1 AND (CAST(CAUSECODE AS BIGINT) NOT IN (17) OR CAST(CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END AS USERMISSEDCOUNT," +
                    " CASE WHEN ANSWERCODE >= 30 THEN 1 ELSE 0 END                        AS SHORTDURATIONCOUNT," +
                    " CASE WHEN CAST(CAUSECODE AS BIGINT) IN (17) THEN 1 ELSE 0 END       AS BUSYCOUNT," +
                    " CASE WHEN ISFAULT = 1 THEN 1 ELSE 0 END                             AS FAULTCOUNT," +
                    " COST," +
                    " DURATION" +
                    " FROM Incomingcalls ic WITH (NOLOCK)" +
                    " LEFT JOIN Portgroups pg on pg.PORTGROUPNO = ic.PORTGROUPNO");

    /**
     * Label used when details are off. All incoming legs share the text 'Incoming', so B yields a
     * single incoming row per port group.
     */
    private static final StringBuilder INCOMING_DO_NOT_SHOW_DETAIL = new StringBuilder(
            "SELECT 'Incoming' AS CALLDIRTYPE, ");

    private static final StringBuilder INCOMING_SHOW_DETAIL = new StringBuilder(
            "SELECT CONCAT(CAST(CALLDIRTYPE AS VARCHAR), ' Incoming') AS CALLDIRTYPE, ");

    /**
     * Same column list as the incoming select, but read from Outgoingcalls with alias oc; a change
     * to any flag definition has to be made in both so that the two halves of an ALL query stay
     * comparable. Unanswered duration is counted only when STARTDATETIME precedes ENDDATETIME, so
     * a leg with equal or reversed times adds 0.
     */
    private static final StringBuilder INNER_SELECT_FOR_OUTGOING = new StringBuilder(
            " oc.PORTGROUPNO," +
                    "  CASE WHEN oc.PORTGROUPNO = -1 THEN 'GSM' ELSE IIF((pg.PORTGROUPNAME) IS NULL, '-', pg.PORTGROUPNAME) END AS PORTGROUPNAME," +
                    " 1 AS LEGCOUNT," +
                    " CASE WHEN LEGORDER = 1 THEN 1 ELSE 0 END AS CALLCOUNT," +
                    " CASE WHEN ANSWERCODE = 10 THEN 1 ELSE 0 END AS ANSWEREDCOUNT," +
                    " CASE WHEN (ANSWERCODE = 10) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION ELSE 0 END AS ANSWEREDDURATION," +
                    " CASE WHEN ANSWERCODE != 10 THEN 1 ELSE 0 END AS UNANSWEREDCOUNT," +
                    " CASE WHEN (ANSWERCODE != 10 AND STARTDATETIME < ENDDATETIME) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION ELSE 0 END AS UNANSWEREDDURATION," +
                    " CASE WHEN (ANSWERCODE >= 20 AND ANSWERCODE < 30 AND ISFAULT != 1 AND (CAST(CAUSECODE AS BIGINT) NOT IN (17) OR CAST(CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END AS USERMISSEDCOUNT," +
                    " CASE WHEN ANSWERCODE >= 30 THEN 1 ELSE 0 END                        AS SHORTDURATIONCOUNT," +
                    " CASE WHEN CAST(CAUSECODE AS BIGINT) IN (17) THEN 1 ELSE 0 END       AS BUSYCOUNT," +
                    " CASE WHEN ISFAULT = 1 THEN 1 ELSE 0 END                             AS FAULTCOUNT," +
                    " COST," +
                    " DURATION" +
                    " FROM Outgoingcalls oc WITH (NOLOCK)" +
                    " LEFT JOIN Portgroups pg on pg.PORTGROUPNO = oc.PORTGROUPNO");

    /**
     * Outgoing counterpart of INCOMING_DO_NOT_SHOW_DETAIL. The different text keeps outgoing legs
     * in their own row even when both tables are read.
     */
    private static final StringBuilder OUTGOING_DO_NOT_SHOW_DETAIL = new StringBuilder(
            "SELECT 'Outgoing' AS CALLDIRTYPE, ");

    /**
     * Outgoing counterpart of INCOMING_SHOW_DETAIL, giving labels such as 'X Outgoing'.
     */
    private static final StringBuilder OUTGOING_SHOW_DETAIL = new StringBuilder(
            "SELECT CONCAT(CAST(CALLDIRTYPE AS VARCHAR), ' Outgoing') AS CALLDIRTYPE, ");

    /**
     * Closes derived tables A to E and groups by the folded label and port group, and the final
     * parenthesis closes DATA. The OVERALL columns and their ratio expressions must appear in the
     * GROUP BY because the outer SELECT returns them unaggregated; they are constant for a given
     * PORTGROUPNAME, so listing them splits no row. Ratios in the outer SELECT are recomputed from
     * summed counts, not averaged: merged rows with 3 answered of 4 legs and 1 of 1 give 4/5 =
     * 0.8. Each divisor is cast to DECIMAL(19, 4) so that 3/4 yields 0.75 instead of integer 0.
     */
    private static final StringBuilder CLOSE_SELECT =
            new StringBuilder(
                    " ) A) B) C) D) E"
                            + " GROUP BY CASE WHEN GROUPROWNO = @limit THEN 'DIGER' ELSE CALLDIRTYPE END,"
                            + " PORTGROUPNAME,"
                            + " PORTGROUPNO, OVERALLLEGCOUNT,"
                            + " OVERALLCALLCOUNT, "
                            + " OVERALLANSWEREDCOUNT,"
                            + " CASE WHEN OVERALLLEGCOUNT = 0 THEN 0 ELSE OVERALLANSWEREDCOUNT / CAST(OVERALLLEGCOUNT AS DECIMAL(19, 4)) END,"
                            + " CASE WHEN OVERALLANSWEREDCOUNT = 0 THEN 0 ELSE OVERALLANSWEREDDURATION / CAST(OVERALLANSWEREDCOUNT AS DECIMAL(19, 4)) END,"
                            + " OVERALLUNANSWEREDCOUNT,"
                            + " CASE WHEN OVERALLLEGCOUNT = 0 THEN 0 ELSE OVERALLUNANSWEREDCOUNT / CAST(OVERALLLEGCOUNT AS DECIMAL(19, 4)) END,"
                            + " CASE WHEN OVERALLUNANSWEREDCOUNT = 0 THEN 0 ELSE OVERALLUNANSWEREDDURATION / CAST(OVERALLUNANSWEREDCOUNT AS DECIMAL(19, 4)) END,"
                            + " OVERALLUSERMISSEDCOUNT,"
                            + " CASE WHEN OVERALLLEGCOUNT = 0 THEN 0 ELSE OVERALLUSERMISSEDCOUNT / CAST(OVERALLLEGCOUNT AS DECIMAL(19, 4)) END,"
                            + " OVERALLSHORTDURATIONCOUNT,"
                            + " CASE WHEN OVERALLLEGCOUNT = 0 THEN 0 ELSE OVERALLSHORTDURATIONCOUNT / CAST(OVERALLLEGCOUNT AS DECIMAL(19, 4)) END,"
                            + " OVERALLBUSYCOUNT,"
                            + " CASE WHEN OVERALLLEGCOUNT = 0 THEN 0 ELSE OVERALLBUSYCOUNT / CAST(OVERALLLEGCOUNT AS DECIMAL(19, 4)) END,"
                            + " OVERALLFAULTCOUNT,"
                            + " CASE WHEN OVERALLLEGCOUNT = 0 THEN 0 ELSE OVERALLFAULTCOUNT / CAST(OVERALLLEGCOUNT AS DECIMAL(19, 4)) END,"
                            + " OVERALLDURATION,"
                            + " CASE WHEN OVERALLLEGCOUNT = 0 THEN 0 ELSE OVERALLDURATION / CAST(OVERALLLEGCOUNT AS DECIMAL(19, 4)) END,"
                            + " OVERALLCOST,"
                            + " CASE WHEN OVERALLLEGCOUNT = 0 THEN 0 ELSE OVERALLCOST / CAST(OVERALLLEGCOUNT AS DECIMAL(19, 4)) END,"
                            + " DISTINCTCOUNT)");

    /**
     * Wraps DATA in a DENSE_RANK whose ORDER BY comes from setDenseRankOrderAndSort. That order
     * uses only OVERALL columns plus PORTGROUPNAME, so every row of one port group gets the same
     * rank and ranks count port groups. For example, three groups with five, two and four rows
     * receive ranks 1, 2 and 3.
     */
    private static final StringBuilder SELECT_OUTPUT = new StringBuilder(
            " SELECT * FROM (SELECT *, DENSE_RANK() OVER ( ");


    /**
     * Ends the OVER clause and names the ranked set. The unit and value filters are appended
     * directly after this, so they form the WHERE of the same SELECT. Window functions are
     * evaluated after WHERE, so ranks go only to rows that pass the filters and stay consecutive
     * for paging.
     */
    private static final StringBuilder CLOSE_DENSE_RANK = new StringBuilder(
            " ) AS DENSERANK FROM (SELECT * FROM DATA) RANKEDDATA ");

    /**
     * Closes the filtered ranked set so that the outer query can filter on the DENSERANK alias,
     * which cannot be referenced in the WHERE of the SELECT that defines it.
     */
    private static final StringBuilder CLOSE_OUTPUT = new StringBuilder(
            " ) DATAWRAPPER ");

    /**
     * Grand totals over every ranked row: sums of the per-row counts, and ratios recomputed from
     * those sums with the same zero-divisor guards. RCOUNT is the highest rank, which equals the
     * number of port groups left after filtering because dense ranks have no gaps. With no rows
     * left, SUM and MAX return NULL, and a NULL sum also fails the '= 0' test, so the ratio
     * columns become NULL rather than 0.
     */
    private static final StringBuilder SELECT_GRAND_TOTAL = new StringBuilder(
            " SELECT" +
                    " MAX(DENSERANK) AS RCOUNT," +
                    " SUM(LEGCOUNT) AS GRANDLEGCOUNT, " +
                    " SUM(CALLCOUNT)             AS   GRANDCALLCOUNT, " +
                    " SUM(ANSWEREDCOUNT)         AS   GRANDANSWEREDCOUNT," +
                    " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(ANSWEREDCOUNT)/   CAST(SUM(LEGCOUNT) AS DECIMAL(19,4))       END AS GRANDANSWEREDRATIO," +
                    " SUM(ANSWEREDDURATION)      AS   GRANDANSWEREDDURATION," +
                    " CASE WHEN SUM(ANSWEREDCOUNT) = 0 THEN 0 ELSE SUM(ANSWEREDDURATION) / CAST(SUM(ANSWEREDCOUNT) AS DECIMAL(19,4))   END AS GRANDAVGANSWEREDDURATION," +
                    " SUM(UNANSWEREDCOUNT)       AS   GRANDUNANSWEREDCOUNT," +
                    " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(UNANSWEREDCOUNT)/   CAST(SUM(LEGCOUNT) AS DECIMAL(19,4))       END AS GRANDUNANSWEREDRATIO," +
                    " SUM(UNANSWEREDDURATION)    AS   GRANDUNANSWEREDDURATION," +
                    " CASE WHEN SUM(UNANSWEREDCOUNT) = 0 THEN 0 ELSE SUM(UNANSWEREDDURATION) / CAST(SUM(UNANSWEREDCOUNT) AS DECIMAL(19,4))   END AS GRANDAVGUNANSWEREDDURATION," +
                    " SUM(USERMISSEDCOUNT)       AS   GRANDUSERMISSEDCOUNT," +
                    " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(USERMISSEDCOUNT)/   CAST(SUM(LEGCOUNT) AS DECIMAL(19,4))       END AS GRANDUSERMISSEDRATIO," +
                    " SUM(SHORTDURATIONCOUNT)    AS   GRANDSHORTDURATIONCOUNT," +
                    " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(SHORTDURATIONCOUNT)/   CAST(SUM(LEGCOUNT) AS DECIMAL(19,4))       END AS GRANDSHORTDURATIONRATIO," +
                    " SUM(BUSYCOUNT)             AS   GRANDBUSYCOUNT," +
                    " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(BUSYCOUNT)/   CAST(SUM(LEGCOUNT) AS DECIMAL(19,4))       END AS GRANDBUSYRATIO," +
                    " SUM(FAULTCOUNT)            AS   GRANDFAULTCOUNT," +
                    " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(FAULTCOUNT)/   CAST(SUM(LEGCOUNT) AS DECIMAL(19,4))       END AS GRANDFAULTRATIO," +
                    " SUM(DURATION)              AS   GRANDDURATION," +
                    " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(DURATION)/   CAST(SUM(LEGCOUNT) AS DECIMAL(19,4))       END AS GRANDAVGDURATION," +
                    " SUM(COST)                  AS   GRANDCOST," +
                    " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(COST)/   CAST(SUM(LEGCOUNT) AS DECIMAL(19,4))       END AS GRANDAVGCOST " +
                    " FROM ( "
    );

    /**
     * Closes the derived table read by SELECT_GRAND_TOTAL. This is the last fragment of the count
     * query, which has no ORDER BY.
     */
    private static final StringBuilder CLOSE_GRAND_TOTAL = new StringBuilder(
            " ) F ");

    /**
     * Returns one page of port-group rows. Each result row is one direction label of a port group,
     * or that group's merged 'DIGER' row. A page of length 10 therefore holds ten port groups and
     * can return more than ten rows. The OVERALL fields repeat the group totals on every row of
     * that group, and DENSERANK shows which rows belong together.
     */
    @Override
    public List<PortGroupsReportEntity> getTrunkList(CallListReportRequest request) {
        // The full text is rebuilt on every call from the request's paging, sorting, direction and
        // filter values.
        final StringBuilder query = reportQueryBuilder(request);
        // Columns are read by name, so each alias used here must exist in the query: DENSERANK
        // comes from SELECT_OUTPUT and everything else from SELECT. Ratios are read as double and
        // averages as float, and a SQL NULL read with getInt, getDouble or getFloat becomes 0.
        return jdbcTemplate.query(query.toString(),
                (rs, rowNum) ->
                        PortGroupsReportEntity.builder()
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
                                .build()
        );
    }

    /**
     * Returns one totals record over all filtered port groups for the same request as
     * getTrunkList, ignoring paging. rCount is the number of port groups, and the other fields are
     * grand sums and ratios.
     */
    @Override
    public CountsOfReports getTotal(CallListReportRequest request) {
        final StringBuilder query = reportCountQueryBuilder(request);
        // queryForObject expects exactly one row, and an aggregate without GROUP BY always returns
        // one, even when no legs match. The busy and fault counts are read with getString, which
        // gives null for an empty result, while the getLong, getInt, getFloat and getDouble reads
        // give 0.
        return jdbcTemplate.queryForObject(query.toString(), ((rs, rowNum) ->
                CountsOfReports.builder()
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
                        .build()
        ));
    }

    private StringBuilder reportQueryBuilder(CallListReportRequest request) {
        // Supplies the per-table filter text. getIncoming is appended after the Incomingcalls join
        // and getOutgoing after the Outgoingcalls join, so each filter applies before the union.
        final CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        // Built before the value filters, because whether it is empty decides whether
        // addFilterValuesToCount starts with WHERE or AND.
        StringBuilder rowDetailCountFilter = new StringBuilder(unitMinMaxWhereString(request));
        // Computed here but appended last, after the page window. The returned rows therefore
        // follow the same leading key as the ranks, and then the per-row metric inside each group.
        String order = setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()).toString();
        final StringBuilder query = new StringBuilder();
        // A null row count falls back to 5, so a port group shows at most four labels of its own
        // plus one 'DIGER' row. Even a group with exactly five labels shows its fifth under
        // 'DIGER'.
        query
                .append(DECLARE_START)
                .append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                .append(";")
                .append(WITH)
                .append(SELECT);
        // Chooses which call tables feed table A. For ALL, the incoming select comes first and the
        // outgoing one follows after UNION ALL. Both halves must keep the same column order, which
        // the matching label prefixes and inner selects give.
        switch (request.getDirection()) {
            case ALL:
                // The label prefix must come straight before INNER_SELECT_FOR_INCOMING, because it
                // holds the SELECT keyword and the first column while the inner select supplies
                // the rest.
                if (request.getShowDetails().equals(INCOMING)) {
                    query.append(INCOMING_SHOW_DETAIL);
                }else {
                    query.append(INCOMING_DO_NOT_SHOW_DETAIL);
                }
                // The per-table filter text follows the inner select directly, so it limits
                // incoming legs before they enter the union.
                query
                        .append(INNER_SELECT_FOR_INCOMING)
                        .append(clauses.getIncoming())
                        .append(UNION);
                // Same showDetails test as for the incoming half, so both halves of the union
                // always use the same labelling style.
                if (request.getShowDetails().equals(INCOMING)) {
                    query.append(OUTGOING_SHOW_DETAIL);
                }else {
                    query.append(OUTGOING_DO_NOT_SHOW_DETAIL);
                }
                query
                        .append(INNER_SELECT_FOR_OUTGOING)
                        .append(clauses.getOutgoing());
                break;
            // Outgoing only: Incomingcalls is not read and no UNION is appended.
            case OUTGOING:
                if (request.getShowDetails().equals(INCOMING)) {
                    query.append(OUTGOING_SHOW_DETAIL);
                }else {
                    query.append(OUTGOING_DO_NOT_SHOW_DETAIL);
                }
                query
                        .append(INNER_SELECT_FOR_OUTGOING)
                        .append(clauses.getOutgoing());
                break;
            // Incoming only: mirrors the OUTGOING case with the incoming fragments.
            case INCOMING:
                if (request.getShowDetails().equals(INCOMING)) {
                    query.append(INCOMING_SHOW_DETAIL);
                }else {
                    query.append(INCOMING_DO_NOT_SHOW_DETAIL);
                }
                query
                        .append(INNER_SELECT_FOR_INCOMING)
                        .append(clauses.getIncoming());
                break;
        }
        // Closes DATA and adds the ranking and paging layer. The value filters start with ' WHERE
        // ' when no unit filter was produced and with ' AND ' otherwise, so both kinds combine
        // into one condition. Paging is by rank: start 20 and length 10 keep DENSERANK 21 to 30,
        // that is the 21st to 30th port group with all of their rows.
        query
                .append(CLOSE_SELECT)
                .append(SELECT_OUTPUT)
                .append(ORDER_BY)
                .append(setDenseRankOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
                .append(CLOSE_DENSE_RANK)
                .append(rowDetailCountFilter)
                .append(addFilterValuesToCount(request, rowDetailCountFilter.isEmpty() ? " WHERE " : " AND "))
                .append(CLOSE_OUTPUT)
                .append(" WHERE DENSERANK BETWEEN ")
                .append(request.getStart() + 1)
                .append(" AND ")
                .append(request.getStart() + request.getLength())
                .append(ORDER_BY)
                .append(order);
        // Logs the complete SQL text at debug level, including the values taken from the request.
        getLogger().debug("QUERY:: " + query);
        return query;
    }

    /**
     * Builds the totals query with the same prefix, source selects and filters as
     * reportQueryBuilder, so the totals describe the same filtered rows. It has no page window and
     * no final ORDER BY. The DENSE_RANK order does not change RCOUNT, because the OVERALL values
     * are constant per name and every order yields one rank per port group name.
     */
    private StringBuilder reportCountQueryBuilder(CallListReportRequest request) {
        final CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        StringBuilder rowDetailCountFilter = new StringBuilder(unitMinMaxWhereString(request));
        final StringBuilder query = new StringBuilder();
        // Same @limit default of 5. It changes the labels but not the grand sums, because folding
        // rows into 'DIGER' keeps their counts.
        query
                .append(DECLARE_START)
                .append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                .append(";")
                .append(WITH)
                .append(SELECT);
        // Identical to the switch in reportQueryBuilder; a change to any direction branch has to
        // be made in both methods for the totals to keep matching the list.
        switch (request.getDirection()) {
            case ALL:
                if (request.getShowDetails().equals(INCOMING)) {
                    query.append(INCOMING_SHOW_DETAIL);
                }else {
                    query.append(INCOMING_DO_NOT_SHOW_DETAIL);
                }
                query
                        .append(INNER_SELECT_FOR_INCOMING)
                        .append(clauses.getIncoming())
                        .append(UNION);
                if (request.getShowDetails().equals(INCOMING)) {
                    query.append(OUTGOING_SHOW_DETAIL);
                }else {
                    query.append(OUTGOING_DO_NOT_SHOW_DETAIL);
                }
                query
                        .append(INNER_SELECT_FOR_OUTGOING)
                        .append(clauses.getOutgoing());
                break;
            case OUTGOING:
                if (request.getShowDetails().equals(INCOMING)) {
                    query.append(OUTGOING_SHOW_DETAIL);
                }else {
                    query.append(OUTGOING_DO_NOT_SHOW_DETAIL);
                }
                query
                        .append(INNER_SELECT_FOR_OUTGOING)
                        .append(clauses.getOutgoing());
                break;
            case INCOMING:
                if (request.getShowDetails().equals(INCOMING)) {
                    query.append(INCOMING_SHOW_DETAIL);
                }else {
                    query.append(INCOMING_DO_NOT_SHOW_DETAIL);
                }
                query
                        .append(INNER_SELECT_FOR_INCOMING)
                        .append(clauses.getIncoming());
                break;
        }
        // SELECT_GRAND_TOTAL sits between CLOSE_SELECT and SELECT_OUTPUT, so it reads the ranked,
        // filtered rows as derived table F. The rank window 0 to Integer.MAX_VALUE keeps every
        // rank, since ranks start at 1, so the totals cover all pages rather than the requested
        // one.
        query
                .append(CLOSE_SELECT)
                .append(SELECT_GRAND_TOTAL)
                .append(SELECT_OUTPUT)
                .append(ORDER_BY)
                .append(setDenseRankOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
                .append(CLOSE_DENSE_RANK)
                .append(rowDetailCountFilter)
                .append(addFilterValuesToCount(request, rowDetailCountFilter.isEmpty() ? " WHERE " : " AND "))
                .append(CLOSE_OUTPUT)
                .append(" WHERE DENSERANK BETWEEN ")
                .append(0)
                .append(" AND ")
                .append(Integer.MAX_VALUE)
                .append(CLOSE_GRAND_TOTAL);
        // Logs the totals query text at debug level.
        getLogger().debug("QUERY:: " + query);
        return query;
    }

    // Only plain numeric literals are written into the SQL text; anything else becomes NULL.
    private String numericLiteral(final String value) {
        // The value is trimmed both before the check and in the output, so ' 42 ' is written as
        // 42. A NULL bound makes BETWEEN unknown, so a filter with a missing or rejected bound
        // keeps no rows.
        return value != null && NUMERIC.matcher(value.trim()).matches() ? value.trim() : "NULL";
    }

    /**
     * Turns the request's value filters into conditions on the OVERALL columns, one per filter,
     * joined with AND and prefixed with whereOrAnd. Ids 1 to 20 select the column, and both bounds
     * are inclusive because BETWEEN is used. Two filters with the same id are both applied, so
     * only groups inside both ranges remain.
     */
    private StringBuilder addFilterValuesToCount(final CallListReportRequest request, final String whereOrAnd) {
        // Starting with the prefix lets the caller append the result without knowing whether any
        // condition was added; the check at the end removes a bare prefix.
        final StringBuilder result = new StringBuilder(whereOrAnd);
        if (request.getValueFilters() != null && !CollectionUtils.isEmpty(request.getValueFilters())) {
            // The id range test is part of the loop condition, so the loop stops at the first
            // filter whose id is not between 1 and 20 and ignores every filter after it. For ids
            // 1, 2 and 25, only the first two become conditions.
            for (int i = 0; (i < request.getValueFilters().size()
                    && request.getValueFilters().get(i).getId() > 0
                    && request.getValueFilters().get(i).getId() < 21); i++) {
                // Conditions after the first are joined with AND, and the first follows the prefix
                // directly. For example, ids 1 and 4 with bounds 10–50 and 20–80 give ' WHERE
                // (OVERALLCALLCOUNT BETWEEN 10 AND 50) AND  (OVERALLANSWEREDRATIO * 100 BETWEEN 20
                // AND 80)'.
                result.append(i > 0 ? " AND " : "");
                // Every filter compares OVERALL values, which are totals for the whole port group,
                // so a filter keeps or drops all rows of a group together.
                if (request.getValueFilters().get(i).getId() == 1) {
                    result
                            .append(" (OVERALLCALLCOUNT BETWEEN ")
                            .append(numericLiteral(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(numericLiteral(request.getValueFilters().get(i).getMax()))
                            .append(")");
                }
                if (request.getValueFilters().get(i).getId() == 2) {
                    result
                            .append(" (OVERALLLEGCOUNT BETWEEN ")
                            .append(numericLiteral(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(numericLiteral(request.getValueFilters().get(i).getMax()))
                            .append(")");
                }
                if (request.getValueFilters().get(i).getId() == 3) {
                    result
                            .append(" (OVERALLANSWEREDCOUNT BETWEEN ")
                            .append(numericLiteral(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(numericLiteral(request.getValueFilters().get(i).getMax()))
                            .append(")");
                }
                // Ratio filters (ids 4, 7, 9, 12, 14 and 16) take percentages, so the ratios stored
                // as fractions are multiplied by 100: min 50 and max 75 become
                // OVERALLANSWEREDRATIO * 100 BETWEEN 50 AND 75. These bounds go through
                // numericLiteral like the others, so a null or non-numeric bound becomes NULL.
                if (request.getValueFilters().get(i).getId() == 4) {
                    result
                            .append(" (OVERALLANSWEREDRATIO * 100 BETWEEN ")
                            .append(numericLiteral(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(numericLiteral(request.getValueFilters().get(i).getMax()))
                            .append(")");
                }
                // Duration, cost and their averages (ids 5, 10 and 17 to 20) are compared
                // unscaled, in the units the query computes for those columns.
                if (request.getValueFilters().get(i).getId() == 5) {
                    result
                            .append(" (OVERALLAVGANSWEREDDURATION BETWEEN ")
                            .append(numericLiteral(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(numericLiteral(request.getValueFilters().get(i).getMax()))
                            .append(")");
                }
                if (request.getValueFilters().get(i).getId() == 6) {
                    result
                            .append(" (OVERALLUNANSWEREDCOUNT BETWEEN ")
                            .append(numericLiteral(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(numericLiteral(request.getValueFilters().get(i).getMax()))
                            .append(")");
                }
                if (request.getValueFilters().get(i).getId() == 7) {
                    result
                            .append(" (OVERALLUNANSWEREDRATIO * 100 BETWEEN ")
                            .append(numericLiteral(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(numericLiteral(request.getValueFilters().get(i).getMax()))
                            .append(")");
                }
                if (request.getValueFilters().get(i).getId() == 8) {
                    result
                            .append(" (OVERALLUSERMISSEDCOUNT BETWEEN ")
                            .append(numericLiteral(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(numericLiteral(request.getValueFilters().get(i).getMax()))
                            .append(")");
                }
                if (request.getValueFilters().get(i).getId() == 9) {
                    result
                            .append(" (OVERALLUSERMISSEDRATIO * 100 BETWEEN ")
                            .append(numericLiteral(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(numericLiteral(request.getValueFilters().get(i).getMax()))
                            .append(")");
                }
                if (request.getValueFilters().get(i).getId() == 10) {
                    result
                            .append(" (OVERALLAVGUNANSWEREDDURATION BETWEEN ")
                            .append(numericLiteral(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(numericLiteral(request.getValueFilters().get(i).getMax()))
                            .append(")");
                }
                if (request.getValueFilters().get(i).getId() == 11) {
                    result
                            .append(" (OVERALLSHORTDURATIONCOUNT BETWEEN ")
                            .append(numericLiteral(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(numericLiteral(request.getValueFilters().get(i).getMax()))
                            .append(")");
                }
                if (request.getValueFilters().get(i).getId() == 12) {
                    result
                            .append(" (OVERALLSHORTDURATIONRATIO * 100 BETWEEN ")
                            .append(numericLiteral(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(numericLiteral(request.getValueFilters().get(i).getMax()))
                            .append(")");
                }
                if (request.getValueFilters().get(i).getId() == 13) {
                    result
                            .append(" (OVERALLBUSYCOUNT BETWEEN ")
                            .append(numericLiteral(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(numericLiteral(request.getValueFilters().get(i).getMax()))
                            .append(")");
                }
                if (request.getValueFilters().get(i).getId() == 14) {
                    result
                            .append(" (OVERALLBUSYRATIO * 100 BETWEEN ")
                            .append(numericLiteral(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(numericLiteral(request.getValueFilters().get(i).getMax()))
                            .append(")");
                }
                if (request.getValueFilters().get(i).getId() == 15) {
                    result
                            .append(" (OVERALLFAULTCOUNT BETWEEN ")
                            .append(numericLiteral(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(numericLiteral(request.getValueFilters().get(i).getMax()))
                            .append(")");
                }
                if (request.getValueFilters().get(i).getId() == 16) {
                    result
                            .append(" (OVERALLFAULTRATIO * 100 BETWEEN ")
                            .append(numericLiteral(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(numericLiteral(request.getValueFilters().get(i).getMax()))
                            .append(")");
                }
                if (request.getValueFilters().get(i).getId() == 17) {
                    result
                            .append(" (OVERALLDURATION BETWEEN ")
                            .append(numericLiteral(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(numericLiteral(request.getValueFilters().get(i).getMax()))
                            .append(")");
                }
                if (request.getValueFilters().get(i).getId() == 18) {
                    result
                            .append(" (OVERALLAVGDURATION BETWEEN ")
                            .append(numericLiteral(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(numericLiteral(request.getValueFilters().get(i).getMax()))
                            .append(")");
                }
                if (request.getValueFilters().get(i).getId() == 19) {
                    result
                            .append(" (OVERALLCOST BETWEEN ")
                            .append(numericLiteral(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(numericLiteral(request.getValueFilters().get(i).getMax()))
                            .append(")");
                }
                if (request.getValueFilters().get(i).getId() == 20) {
                    result
                            .append(" (OVERALLAVGCOST BETWEEN ")
                            .append(numericLiteral(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(numericLiteral(request.getValueFilters().get(i).getMax()))
                            .append(")");
                }
            }
        }
        // If no condition was added, for example when the list is null or empty or the first id is
        // out of range, the result equals the bare prefix. An empty builder is then returned, so
        // no lone WHERE or AND reaches the SQL.
        return result.toString().equals(whereOrAnd) ? new StringBuilder() : result;
    }

    /**
     * Builds the ORDER BY list inside DENSE_RANK for a column index from 0 to 20. It ends at
     * PORTGROUPNAME, so each group's ranking key is its OVERALL value plus its name. Adding a
     * per-row column here would split one group over several ranks and break paging by group.
     * PORTGROUPNAME carries no keyword, so ties on the metric are broken by name in ascending
     * order.
     */
    private StringBuilder setDenseRankOrderAndSort(Integer rowNo, String orderKeyword) {
        StringBuilder orderKey = new StringBuilder();
        // A null or out-of-range index falls back to PORTGROUPNAME in ascending order. So does a
        // keyword other than asc or desc.
        if (!Objects.isNull(rowNo) && rowNo >= 0 && rowNo <= 20) {
            // equalsIgnoreCase also lets 'DESC' or 'Asc' through, and they are appended as given,
            // which SQL Server accepts in any letter case.
            if (Objects.nonNull(orderKeyword) && (orderKeyword.equalsIgnoreCase("asc") || orderKeyword.equalsIgnoreCase("desc"))) {
                switch (rowNo) {
                    case 0:
                        // Index 0 sorts by name alone, and it is the only case where the name
                        // itself takes the requested direction.
                        orderKey.append(" PORTGROUPNAME ").append(orderKeyword);
                        break;
                    case 1:
                        // Indexes 1 to 20 use the same column order as the value filter ids 1 to
                        // 20 in addFilterValuesToCount, each paired with PORTGROUPNAME as
                        // tie-breaker. For example, index 1 with desc gives ' OVERALLCALLCOUNT
                        // desc, PORTGROUPNAME '.
                        orderKey.append(" OVERALLCALLCOUNT ")
                                .append(orderKeyword)
                                .append(", PORTGROUPNAME ");
                        break;
                    case 2:
                        orderKey.append(" OVERALLLEGCOUNT ")
                                .append(orderKeyword)
                                .append(", PORTGROUPNAME ");
                        break;
                    case 3:
                        orderKey.append(" OVERALLANSWEREDCOUNT ")
                                .append(orderKeyword)
                                .append(", PORTGROUPNAME ");
                        break;
                    case 4:
                        orderKey.append(" OVERALLANSWEREDRATIO ")
                                .append(orderKeyword)
                                .append(", PORTGROUPNAME ");
                        break;
                    case 5:
                        orderKey.append(" OVERALLAVGANSWEREDDURATION ")
                                .append(orderKeyword)
                                .append(", PORTGROUPNAME ");
                        break;
                    case 6:
                        orderKey.append(" OVERALLUNANSWEREDCOUNT ")
                                .append(orderKeyword)
                                .append(", PORTGROUPNAME ");
                        break;
                    case 7:
                        orderKey.append(" OVERALLUNANSWEREDRATIO " )
                                .append(orderKeyword)
                                .append(", PORTGROUPNAME ");
                        break;
                    case 8:
                        orderKey.append(" OVERALLUSERMISSEDCOUNT ")
                                .append(orderKeyword)
                                .append(", PORTGROUPNAME ");
                        break;
                    case 9:
                        orderKey.append(" OVERALLUSERMISSEDRATIO " )
                                .append(orderKeyword)
                                .append(", PORTGROUPNAME ");
                        break;
                    case 10:
                        orderKey.append(" OVERALLAVGUNANSWEREDDURATION ")
                                .append(orderKeyword)
                                .append(", PORTGROUPNAME ");
                        break;
                    case 11:
                        orderKey.append(" OVERALLSHORTDURATIONCOUNT ")
                                .append(orderKeyword)
                                .append(", PORTGROUPNAME ");
                        break;
                    case 12:
                        orderKey.append(" OVERALLSHORTDURATIONRATIO " )
                                .append(orderKeyword)
                                .append(", PORTGROUPNAME ");
                        break;
                    case 13:
                        orderKey.append(" OVERALLBUSYCOUNT ")
                                .append(orderKeyword)
                                .append(", PORTGROUPNAME ");
                        break;
                    case 14:
                        orderKey.append(" OVERALLBUSYRATIO " )
                                .append(orderKeyword)
                                .append(", PORTGROUPNAME ");
                        break;
                    case 15:
                        orderKey.append(" OVERALLFAULTCOUNT ")
                                .append(orderKeyword)
                                .append(", PORTGROUPNAME ");
                        break;
                    case 16:
                        orderKey.append(" OVERALLFAULTRATIO " )
                                .append(orderKeyword)
                                .append(", PORTGROUPNAME ");
                        break;
                    case 17:
                        orderKey.append(" OVERALLDURATION ")
                                .append(orderKeyword)
                                .append(", PORTGROUPNAME ");
                        break;
                    case 18:
                        orderKey.append(" OVERALLAVGDURATION " )
                                .append(orderKeyword)
                                .append(", PORTGROUPNAME ");
                        break;
                    case 19:
                        orderKey.append(" OVERALLCOST ")
                                .append(orderKeyword)
                                .append(", PORTGROUPNAME ");
                        break;
                    case 20:
                        orderKey.append(" OVERALLAVGCOST " )
                                .append(orderKeyword)
                                .append(", PORTGROUPNAME ");
                        break;
                    default:
                        orderKey.append(" PORTGROUPNAME ");
                        break;
                }
            } else orderKey.append(" PORTGROUPNAME ");
        } else orderKey.append(" PORTGROUPNAME ");
        return orderKey;
    }

    /**
     * Builds the final ORDER BY for the page rows. It starts with the same keys as
     * setDenseRankOrderAndSort, so groups appear in rank order. It then adds the per-row column
     * with the same keyword, so rows inside one group are sorted by their own value. For example,
     * index 3 with asc gives ' OVERALLANSWEREDCOUNT asc, PORTGROUPNAME , ANSWEREDCOUNT asc'.
     */
    private StringBuilder setOrderAndSort(Integer rowNo, String orderKeyword) {
        StringBuilder orderKey = new StringBuilder();
        // Same fallback as the rank order: invalid input gives PORTGROUPNAME alone, which leaves
        // the order of rows within a group to the server.
        if (!Objects.isNull(rowNo) && rowNo >= 0 && rowNo <= 20) {
            if (Objects.nonNull(orderKeyword) && (orderKeyword.equalsIgnoreCase("asc") || orderKeyword.equalsIgnoreCase("desc"))) {
                switch (rowNo) {
                    case 0:
                        // Index 0 adds no per-row key, so the rows of one port group come back in
                        // no defined order relative to each other.
                        orderKey.append(" PORTGROUPNAME ").append(orderKeyword);
                        break;
                    case 1:
                        orderKey.append(" OVERALLCALLCOUNT ")
                                .append(orderKeyword)
                                .append(", PORTGROUPNAME ")
                                .append(", CALLCOUNT ")
                                .append(orderKeyword);
                        break;
                    case 2:
                        orderKey.append(" OVERALLLEGCOUNT ")
                                .append(orderKeyword)
                                .append(", PORTGROUPNAME ")
                                .append(", LEGCOUNT ")
                                .append(orderKeyword);
                        break;
                    case 3:
                        orderKey.append(" OVERALLANSWEREDCOUNT ")
                                .append(orderKeyword)
                                .append(", PORTGROUPNAME ")
                                .append(", ANSWEREDCOUNT ")
                                .append(orderKeyword);
                        break;
                    case 4:
                        orderKey.append(" OVERALLANSWEREDRATIO ")
                                .append(orderKeyword)
                                .append(", PORTGROUPNAME ")
                                .append(", ANSWEREDRATIO ")
                                .append(orderKeyword);
                        break;
                    case 5:
                        orderKey.append(" OVERALLAVGANSWEREDDURATION ")
                                .append(orderKeyword)
                                .append(", PORTGROUPNAME ")
                                .append(", AVGANSWEREDDURATION ")
                                .append(orderKeyword);
                        break;
                    case 6:
                        orderKey.append(" OVERALLUNANSWEREDCOUNT ")
                                .append(orderKeyword)
                                .append(", PORTGROUPNAME ")
                                .append(", UNANSWEREDCOUNT ")
                                .append(orderKeyword);
                        break;
                    case 7:
                        orderKey.append(" OVERALLUNANSWEREDRATIO " )
                                .append(orderKeyword)
                                .append(", PORTGROUPNAME ")
                                .append(", UNANSWEREDRATIO ")
                                .append(orderKeyword);
                        break;
                    case 8:
                        orderKey.append(" OVERALLUSERMISSEDCOUNT ")
                                .append(orderKeyword)
                                .append(", PORTGROUPNAME ")
                                .append(", USERMISSEDCOUNT ")
                                .append(orderKeyword);
                        break;
                    case 9:
                        orderKey.append(" OVERALLUSERMISSEDRATIO " )
                                .append(orderKeyword)
                                .append(", PORTGROUPNAME ")
                                .append(", USERMISSEDRATIO ")
                                .append(orderKeyword);
                        break;
                    case 10:
                        orderKey.append(" OVERALLAVGUNANSWEREDDURATION ")
                                .append(orderKeyword)
                                .append(", PORTGROUPNAME ")
                                .append(", AVGUNANSWEREDDURATION ")
                                .append(orderKeyword);
                        break;
                    case 11:
                        orderKey.append(" OVERALLSHORTDURATIONCOUNT ")
                                .append(orderKeyword)
                                .append(", PORTGROUPNAME ")
                                .append(", SHORTDURATIONCOUNT ")
                                .append(orderKeyword);
                        break;
                    case 12:
                        orderKey.append(" OVERALLSHORTDURATIONRATIO " )
                                .append(orderKeyword)
                                .append(", PORTGROUPNAME ")
                                .append(", SHORTDURATIONRATIO ")
                                .append(orderKeyword);
                        break;
                    case 13:
                        orderKey.append(" OVERALLBUSYCOUNT ")
                                .append(orderKeyword)
                                .append(", PORTGROUPNAME ")
                                .append(", BUSYCOUNT ")
                                .append(orderKeyword);
                        break;
                    case 14:
                        orderKey.append(" OVERALLBUSYRATIO " )
                                .append(orderKeyword)
                                .append(", PORTGROUPNAME ")
                                .append(", BUSYRATIO ")
                                .append(orderKeyword);
                        break;
                    case 15:
                        orderKey.append(" OVERALLFAULTCOUNT ")
                                .append(orderKeyword)
                                .append(", PORTGROUPNAME ")
                                .append(", FAULTCOUNT ")
                                .append(orderKeyword);
                        break;
                    case 16:
                        orderKey.append(" OVERALLFAULTRATIO " )
                                .append(orderKeyword)
                                .append(", PORTGROUPNAME ")
                                .append(", FAULTRATIO ")
                                .append(orderKeyword);
                        break;
                    case 17:
                        orderKey.append(" OVERALLDURATION ")
                                .append(orderKeyword)
                                .append(", PORTGROUPNAME ")
                                .append(", DURATION ")
                                .append(orderKeyword);
                        break;
                    case 18:
                        orderKey.append(" OVERALLAVGDURATION " )
                                .append(orderKeyword)
                                .append(", PORTGROUPNAME ")
                                .append(", AVGDURATION ")
                                .append(orderKeyword);
                        break;
                    case 19:
                        orderKey.append(" OVERALLCOST ")
                                .append(orderKeyword)
                                .append(", PORTGROUPNAME ")
                                .append(", COST ")
                                .append(orderKeyword);
                        break;
                    case 20:
                        orderKey.append(" OVERALLAVGCOST " )
                                .append(orderKeyword)
                                .append(", PORTGROUPNAME ")
                                .append(", AVGCOST ")
                                .append(orderKeyword);
                        break;
                    default:
                        orderKey.append(" PORTGROUPNAME ");
                        break;
                }
            } else orderKey.append(" PORTGROUPNAME ");
        } else orderKey.append(" PORTGROUPNAME ");
        return orderKey;
    }

    private StringBuilder unitMinMaxWhereString(CallListReportRequest request) {
        StringBuilder whereClause = new StringBuilder();
        if (request.getUnitMin() == null && request.getUnitMax() == null)
            return whereClause;
        whereClause.append(" WHERE ");
        if (request.getUnitMin() != null) {
            whereClause.append(" DISTINCTCOUNT >= ").append(request.getUnitMin());
        }
        if (request.getUnitMax() != null) {
            // The AND is added only when a minimum was written before it, so a max-only request
            // gives ' WHERE  DISTINCTCOUNT <= 3'.
            if (request.getUnitMin() != null)
                whereClause.append(" AND ");
            whereClause.append(" DISTINCTCOUNT <= ").append(request.getUnitMax());
        }
        return whereClause;
    }

    public PortGroupsDetailsDirectionRepository(final JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

}
