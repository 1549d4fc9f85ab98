/*
 * Builds and runs SQL Server report queries that total incoming and outgoing call legs per port
 * group and per company within each port group, returning either one page of detail rows or a
 * single grand-total row. Both public methods assemble the same text from the static fragments: a
 * DECLARE of @limit, the common table expression DATA, and then either a ranked, paged selection
 * or an aggregate over the same ranked rows. The request drives every variable part. Its direction
 * picks which call tables feed the union, FilterSelector supplies WHERE text for each table, and
 * unit and value filters prune whole port groups. Its sort index chooses both the ranking and the
 * output order. Pages count port groups rather than rows through DENSE_RANK, so a page of length
 * 10 returns all rows of up to ten port groups.
 */
package com.evberex.communicationsuite.repositories.reports.grid.portGroups.details;

import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.grid.portGroups.PortGroupsReportEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.portGroups.details.IPortGroupsDetailsCompanyRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;

/**
 * Spring repository bean that keeps no per-request state. Each call builds its own StringBuilder,
 * so concurrent requests share only the JdbcTemplate and the static fragments, which are never
 * written to here.
 */
@Repository
public class PortGroupsDetailsCompanyRepository implements IPortGroupsDetailsCompanyRepository, LoggerSupport {

    /**
     * Set once by the constructor and used by both the paged list query and the single-row totals
     * query.
     */
    private JdbcTemplate jdbcTemplate;

    /**
     * Direction codes compared against request.getDirection(). Code 0 unions incoming and outgoing
     * legs, 1 reads only outgoing legs, and 2 reads only incoming legs.
     */
    private static final int ALL = 0;
    private static final int OUTGOING = 1;
    private static final int INCOMING = 2;
    /**
     * These shared fragments are only ever passed to append on a new builder, which copies their
     * text. Writing to one of them would change every later query built by this class.
     */
    private static final StringBuilder UNION = new StringBuilder(" UNION ALL ");
    private static final StringBuilder ORDER_BY = new StringBuilder(" ORDER BY ");
    private static final StringBuilder DECLARE_START = new StringBuilder("DECLARE @limit int =  ");
    /**
     * Opens the DATA common table expression. The last parenthesis of CLOSE_SELECT closes it, and
     * both the paged list and the grand total read from DATA.
     */
    private static final StringBuilder WITH = new StringBuilder(" WITH DATA AS ( ");
    private static final StringBuilder SELECT = new StringBuilder(" SELECT " +
            "PORTGROUPNO, " +
            "PORTGROUPNAME, " +
            "CASE WHEN GROUPROWNO = @limit THEN 'DIGER' ELSE COMPANYNAME END PERSONNEL, " +
            "SUM(LEGCOUNT) AS LEGCOUNT, " +
            "SUM(CALLCOUNT) AS CALLCOUNT, " +
            " SUM(ANSWEREDCOUNT)         AS                                                      ANSWEREDCOUNT, " +
            "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(ANSWEREDCOUNT) / CAST(SUM(LEGCOUNT) AS DECIMAL(19, 4)) END AS ANSWEREDRATIO, " +
            "SUM(ANSWEREDDURATION)      AS                                                      ANSWEREDDURATION, " +
            "CASE WHEN SUM(ANSWEREDCOUNT) = 0 THEN 0 ELSE SUM(ANSWEREDDURATION) / CAST(SUM(ANSWEREDCOUNT) AS DECIMAL(19, 4)) END AS AVGANSWEREDDURATION, " +
            "SUM(UNANSWEREDCOUNT)       AS                                                      UNANSWEREDCOUNT, " +
            "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(UNANSWEREDCOUNT) / CAST(SUM(LEGCOUNT) AS DECIMAL(19, 4)) END AS UNANSWEREDRATIO, " +
            "SUM(UNANSWEREDDURATION)    AS                                                      UNANSWEREDDURATION, " +
            "CASE WHEN SUM(UNANSWEREDCOUNT) = 0 THEN 0 ELSE SUM(UNANSWEREDDURATION) / CAST(SUM(UNANSWEREDCOUNT) AS DECIMAL(19, 4)) END AS AVGUNANSWEREDDURATION, " +
            "SUM(USERMISSEDCOUNT)       AS                                                      USERMISSEDCOUNT, " +
            "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(USERMISSEDCOUNT) / CAST(SUM(LEGCOUNT) AS DECIMAL(19, 4)) END AS USERMISSEDRATIO, " +
            "SUM(SHORTDURATIONCOUNT)    AS                                                      SHORTDURATIONCOUNT, " +
            "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(SHORTDURATIONCOUNT) / CAST(SUM(LEGCOUNT) AS DECIMAL(19, 4)) END AS SHORTDURATIONRATIO, " +
            "SUM(BUSYCOUNT)             AS                                                      BUSYCOUNT, " +
            "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(BUSYCOUNT) / CAST(SUM(LEGCOUNT) AS DECIMAL(19, 4)) END AS BUSYRATIO, " +
            "SUM(FAULTCOUNT)            AS                                                      FAULTCOUNT, " +
            "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(FAULTCOUNT) / CAST(SUM(LEGCOUNT) AS DECIMAL(19, 4)) END AS FAULTRATIO, " +
            "SUM(DURATION)              AS                                                      DURATION, " +
            "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(DURATION) / CAST(SUM(LEGCOUNT) AS DECIMAL(19, 4)) END AS AVGDURATION, " +
            "SUM(COST)                  AS                                                      COST, " +
            "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(COST) / CAST(SUM(LEGCOUNT) AS DECIMAL(19, 4)) END AS AVGCOST, " +
            "OVERALLLEGCOUNT, " +
            "OVERALLCALLCOUNT, " +
            " OVERALLANSWEREDCOUNT, " +
            "CASE WHEN OVERALLLEGCOUNT = 0 THEN 0 ELSE OVERALLANSWEREDCOUNT / CAST(OVERALLLEGCOUNT AS DECIMAL(19, 4)) END         OVERALLANSWEREDRATIO, " +
            "CASE WHEN OVERALLANSWEREDCOUNT = 0 THEN 0 ELSE OVERALLANSWEREDDURATION / CAST(OVERALLANSWEREDCOUNT AS DECIMAL(19, 4)) END OVERALLAVGANSWEREDDURATION, " +
            "OVERALLUNANSWEREDCOUNT, " +
            "CASE WHEN OVERALLLEGCOUNT = 0 THEN 0 ELSE OVERALLUNANSWEREDCOUNT / CAST(OVERALLLEGCOUNT AS DECIMAL(19, 4)) END       OVERALLUNANSWEREDRATIO, " +
            "CASE WHEN OVERALLUNANSWEREDCOUNT = 0 THEN 0 ELSE OVERALLUNANSWEREDDURATION / CAST(OVERALLUNANSWEREDCOUNT AS DECIMAL(19, 4)) END                         OVERALLAVGUNANSWEREDDURATION, " +
            "OVERALLUSERMISSEDCOUNT, " +
            "CASE WHEN OVERALLLEGCOUNT = 0 THEN 0 ELSE OVERALLUSERMISSEDCOUNT / CAST(OVERALLLEGCOUNT AS DECIMAL(19, 4)) END       OVERALLUSERMISSEDRATIO, " +
            "OVERALLSHORTDURATIONCOUNT, " +
            "CASE WHEN OVERALLLEGCOUNT = 0 THEN 0 ELSE OVERALLSHORTDURATIONCOUNT / CAST(OVERALLLEGCOUNT AS DECIMAL(19, 4)) END    OVERALLSHORTDURATIONRATIO, " +
            "OVERALLBUSYCOUNT, " +
            "CASE WHEN OVERALLLEGCOUNT = 0 THEN 0 ELSE OVERALLBUSYCOUNT / CAST(OVERALLLEGCOUNT AS DECIMAL(19, 4)) END            OVERALLBUSYRATIO, " +
            "OVERALLFAULTCOUNT, " +
            "CASE WHEN OVERALLLEGCOUNT = 0 THEN 0 ELSE OVERALLFAULTCOUNT / CAST(OVERALLLEGCOUNT AS DECIMAL(19, 4)) END            OVERALLFAULTRATIO, " +
            "OVERALLDURATION, " +
            "CASE WHEN OVERALLLEGCOUNT = 0 THEN 0 ELSE OVERALLDURATION / CAST(OVERALLLEGCOUNT AS DECIMAL(19, 4)) END              OVERALLAVGDURATION, " +
            "OVERALLCOST, " +
            "CASE WHEN OVERALLLEGCOUNT = 0 THEN 0 ELSE OVERALLCOST / CAST(OVERALLLEGCOUNT AS DECIMAL(19, 4)) END                  OVERALLAVGCOST, " +
            "DISTINCTCOUNT " +
            "FROM ( SELECT *, SUM(LEGCOUNT)  OVER ( PARTITION BY PORTGROUPNAME, DISTINCTCOUNT) OVERALLLEGCOUNT, " +
            "SUM(CALLCOUNT)  OVER ( PARTITION BY PORTGROUPNAME, DISTINCTCOUNT) OVERALLCALLCOUNT, " +
            "SUM(ANSWEREDCOUNT) OVER ( PARTITION BY PORTGROUPNAME, DISTINCTCOUNT)    OVERALLANSWEREDCOUNT, " +
            "SUM(ANSWEREDDURATION) OVER ( PARTITION BY PORTGROUPNAME, DISTINCTCOUNT) OVERALLANSWEREDDURATION, " +
            "SUM(UNANSWEREDCOUNT) OVER ( PARTITION BY PORTGROUPNAME, DISTINCTCOUNT)  OVERALLUNANSWEREDCOUNT, " +
            "SUM(UNANSWEREDDURATION) OVER ( PARTITION BY PORTGROUPNAME, DISTINCTCOUNT) OVERALLUNANSWEREDDURATION, " +
            "SUM(USERMISSEDCOUNT) OVER ( PARTITION BY PORTGROUPNAME, DISTINCTCOUNT)  OVERALLUSERMISSEDCOUNT, " +
            "SUM(SHORTDURATIONCOUNT) OVER ( PARTITION BY PORTGROUPNAME, DISTINCTCOUNT) OVERALLSHORTDURATIONCOUNT, " +
            "SUM(BUSYCOUNT) OVER ( PARTITION BY PORTGROUPNAME, DISTINCTCOUNT)       OVERALLBUSYCOUNT, " +
            "SUM(FAULTCOUNT) OVER ( PARTITION BY PORTGROUPNAME, DISTINCTCOUNT)       OVERALLFAULTCOUNT, " +
            "SUM(DURATION) OVER ( PARTITION BY PORTGROUPNAME, DISTINCTCOUNT) OVERALLDURATION, " +
            "SUM(COST) OVER ( PARTITION BY PORTGROUPNAME, DISTINCTCOUNT) OVERALLCOST FROM " +
            "( SELECT *," +
            "CASE WHEN LEGCOUNT = 0 THEN 0 ELSE ANSWEREDCOUNT / CAST(LEGCOUNT AS DECIMAL(19, 4)) END ANSWEREDRATIO, " +
            "CASE WHEN ANSWEREDCOUNT = 0 THEN 0 ELSE ANSWEREDDURATION / CAST(ANSWEREDCOUNT AS DECIMAL(19, 4)) END     AVGANSWEREDDURATION, " +
            "CASE WHEN LEGCOUNT = 0 THEN 0 ELSE UNANSWEREDCOUNT / CAST(LEGCOUNT AS DECIMAL(19, 4)) END           UNANSWEREDRATIO, " +
            "CASE WHEN UNANSWEREDCOUNT = 0 THEN 0 ELSE UNANSWEREDDURATION / CAST(UNANSWEREDCOUNT AS DECIMAL(19, 4)) END AVGUNANSWEREDDURATION, " +
            "CASE WHEN LEGCOUNT = 0 THEN 0 ELSE USERMISSEDCOUNT / CAST(LEGCOUNT AS DECIMAL(19, 4)) END           USERMISSEDRATIO, " +
            "CASE WHEN LEGCOUNT = 0 THEN 0 ELSE SHORTDURATIONCOUNT / CAST(LEGCOUNT AS DECIMAL(19, 4)) END        SHORTDURATIONRATIO, " +
            "CASE WHEN LEGCOUNT = 0 THEN 0 ELSE BUSYCOUNT / CAST(LEGCOUNT AS DECIMAL(19, 4)) END                 BUSYRATIO, " +
            "CASE WHEN LEGCOUNT = 0 THEN 0 ELSE FAULTCOUNT / CAST(LEGCOUNT AS DECIMAL(19, 4)) END                FAULTRATIO, " +
            "CASE WHEN LEGCOUNT = 0 THEN 0 ELSE COST / CAST(LEGCOUNT AS DECIMAL(19, 4)) END                      AVGCOST, " +
            "CASE WHEN LEGCOUNT = 0 THEN 0 ELSE DURATION / CAST(LEGCOUNT AS DECIMAL(19, 4)) END                  AVGDURATION, " +
            "CASE WHEN ROWNO > @limit THEN @limit ELSE ROWNO END AS GROUPROWNO, " +
            "MAX(ROWNO) OVER ( PARTITION BY PORTGROUPNAME) AS DISTINCTCOUNT " +
            "FROM ( SELECT *, ROW_NUMBER() over (PARTITION BY PORTGROUPNAME ORDER BY CALLCOUNT DESC, LEGCOUNT DESC, COMPANYNAME) AS ROWNO " +
            "FROM( SELECT DISTINCT " +
            "PORTGROUPNO, " +
            "PORTGROUPNAME, " +
            "COMPANYNAME, " +
            "" +
            " SUM(LEGCOUNT) OVER ( PARTITION BY PORTGROUPNO, PORTGROUPNAME, COMPANYNAME) AS LEGCOUNT, " +
            "SUM(CALLCOUNT) OVER ( PARTITION BY PORTGROUPNO, PORTGROUPNAME, COMPANYNAME) AS CALLCOUNT, " +
            "SUM(ANSWEREDCOUNT) OVER ( PARTITION BY PORTGROUPNO, PORTGROUPNAME, COMPANYNAME)           AS ANSWEREDCOUNT, " +
            "SUM(ANSWEREDDURATION) OVER ( PARTITION BY PORTGROUPNO, PORTGROUPNAME, COMPANYNAME)           AS ANSWEREDDURATION, " +
            "SUM(UNANSWEREDCOUNT) OVER ( PARTITION BY PORTGROUPNO, PORTGROUPNAME, COMPANYNAME)           AS UNANSWEREDCOUNT, " +
            "SUM(UNANSWEREDDURATION) OVER ( PARTITION BY PORTGROUPNO, PORTGROUPNAME, COMPANYNAME)           AS UNANSWEREDDURATION, " +
            "SUM(USERMISSEDCOUNT) OVER ( PARTITION BY PORTGROUPNO, PORTGROUPNAME, COMPANYNAME)           AS USERMISSEDCOUNT, " +
            "SUM(SHORTDURATIONCOUNT) OVER ( PARTITION BY PORTGROUPNO, PORTGROUPNAME, COMPANYNAME)           AS SHORTDURATIONCOUNT, " +
            "SUM(BUSYCOUNT) OVER ( PARTITION BY PORTGROUPNO, PORTGROUPNAME, COMPANYNAME)           AS BUSYCOUNT, " +
            "SUM(FAULTCOUNT) OVER ( PARTITION BY PORTGROUPNO, PORTGROUPNAME, COMPANYNAME)           AS FAULTCOUNT, " +
            "SUM(DURATION) OVER ( PARTITION BY PORTGROUPNO, PORTGROUPNAME, COMPANYNAME) AS DURATION, " +
            "" +
            "SUM(COST) OVER ( PARTITION BY PORTGROUPNO, PORTGROUPNAME, COMPANYNAME) AS COST " +
            "FROM (");
    /**
     * Turns each Incomingcalls row into one leg. LEGCOUNT is 1, CALLCOUNT is 1 only when LEGORDER
     * is 1, and every outcome column is a 0/1 flag, so the SUMs above become counts. Port group -1
     * is named 'GSM', and a port group with no Portgroups match is named '-'. Durations are
     * DATEDIFF seconds minus DURATION: a 120-second span with DURATION 15 gives 105. The inner
     * JOIN on Company drops legs without a matching company. Cause code 17 feeds BUSYCOUNT and is
     * kept out of USERMISSEDCOUNT, while a NULL cause code can still count as user missed.
     */
    private static final StringBuilder INNER_SELECT_FOR_INCOMING = new StringBuilder(" SELECT ic.PORTGROUPNO, " +
            " CASE WHEN ic.PORTGROUPNO = -1 THEN 'GSM' ELSE IIF((pg.PORTGROUPNAME) IS NULL, '-', pg.PORTGROUPNAME) END AS PORTGROUPNAME, " +
            "COMPANYNAME, " +
            " 1 AS LEGCOUNT, CASE WHEN LEGORDER = 1 THEN 1 ELSE 0 END AS CALLCOUNT, " +
            "CASE WHEN ANSWERCODE = 10 THEN 1 ELSE 0 END AS ANSWEREDCOUNT, " +
            "CASE WHEN (ANSWERCODE = 10) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION ELSE 0 END AS ANSWEREDDURATION, " +
            "CASE WHEN ANSWERCODE != 10 THEN 1 ELSE 0 END AS UNANSWEREDCOUNT, " +
            "CASE WHEN (ANSWERCODE != 10 AND STARTDATETIME < ENDDATETIME) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION ELSE 0 END AS UNANSWEREDDURATION, " +
            "CASE WHEN (ANSWERCODE >= 20 AND ANSWERCODE < 30 AND ISFAULT != 1 AND (CAST(CAUSECODE AS BIGINT) NOT IN (17) OR CAST(CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END AS USERMISSEDCOUNT, " +
            "CASE WHEN ANSWERCODE >= 30 THEN 1 ELSE 0 END                        AS SHORTDURATIONCOUNT, " +
            "CASE WHEN CAST(CAUSECODE AS BIGINT) IN (17) THEN 1 ELSE 0 END       AS BUSYCOUNT, " +
            "CASE WHEN ISFAULT = 1 THEN 1 ELSE 0 END                             AS FAULTCOUNT, " +
            "COST, DURATION " +
            "FROM Incomingcalls ic WITH (NOLOCK) " +
            "JOIN Company c on ic.COMPANYID = c.COMPANYID " +
            "LEFT JOIN Portgroups pg on pg.PORTGROUPNO = ic.PORTGROUPNO");
    /**
     * Uses the same column list and order as the incoming fragment, which UNION ALL requires
     * because it matches columns by position. Keep the two fragments in step when adding a
     * measure. Both read WITH (NOLOCK), so the scan takes no shared locks and can count rows from
     * uncommitted transactions.
     */
    private static final StringBuilder INNER_SELECT_FOR_OUTGOING = new StringBuilder(" SELECT oc.PORTGROUPNO, " +
            " CASE WHEN oc.PORTGROUPNO = -1 THEN 'GSM' ELSE IIF((pg.PORTGROUPNAME) IS NULL, '-', pg.PORTGROUPNAME) END AS PORTGROUPNAME, " +
            "COMPANYNAME, " +
            " 1 AS LEGCOUNT, CASE WHEN LEGORDER = 1 THEN 1 ELSE 0 END AS CALLCOUNT, " +
            "CASE WHEN ANSWERCODE = 10 THEN 1 ELSE 0 END AS ANSWEREDCOUNT, " +
            "CASE WHEN (ANSWERCODE = 10) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION ELSE 0 END AS ANSWEREDDURATION, " +
            "CASE WHEN ANSWERCODE != 10 THEN 1 ELSE 0 END AS UNANSWEREDCOUNT, " +
            "CASE WHEN (ANSWERCODE != 10 AND STARTDATETIME < ENDDATETIME) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION ELSE 0 END AS UNANSWEREDDURATION, " +
            "CASE WHEN (ANSWERCODE >= 20 AND ANSWERCODE < 30 AND ISFAULT != 1 AND (CAST(CAUSECODE AS BIGINT) NOT IN (17) OR CAST(CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END AS USERMISSEDCOUNT, " +
            "CASE WHEN ANSWERCODE >= 30 THEN 1 ELSE 0 END                        AS SHORTDURATIONCOUNT, " +
            "CASE WHEN CAST(CAUSECODE AS BIGINT) IN (17) THEN 1 ELSE 0 END       AS BUSYCOUNT, " +
            "CASE WHEN ISFAULT = 1 THEN 1 ELSE 0 END                             AS FAULTCOUNT, " +
            "COST, DURATION " +
            "FROM Outgoingcalls oc WITH (NOLOCK) " +
            "JOIN Company c on oc.COMPANYID = c.COMPANYID " +
            "LEFT JOIN Portgroups pg on pg.PORTGROUPNO = oc.PORTGROUPNO");
    private static final StringBuilder CLOSE_SELECT = new StringBuilder(" ) A) B) C) D) E GROUP BY " +
            "CASE WHEN GROUPROWNO = @limit THEN 'DIGER' ELSE COMPANYNAME END, " +
            "PORTGROUPNAME, " +
            "PORTGROUPNO, " +
            "OVERALLLEGCOUNT, " +
            "OVERALLCALLCOUNT, " +
            " OVERALLANSWEREDCOUNT, " +
            "CASE WHEN OVERALLLEGCOUNT = 0 THEN 0 ELSE OVERALLANSWEREDCOUNT / CAST(OVERALLLEGCOUNT AS DECIMAL(19, 4)) END, " +
            "CASE WHEN OVERALLANSWEREDCOUNT = 0 THEN 0 ELSE OVERALLANSWEREDDURATION / CAST(OVERALLANSWEREDCOUNT AS DECIMAL(19, 4)) END, " +
            "OVERALLUNANSWEREDCOUNT, " +
            "CASE WHEN OVERALLLEGCOUNT = 0 THEN 0 ELSE OVERALLUNANSWEREDCOUNT / CAST(OVERALLLEGCOUNT AS DECIMAL(19, 4)) END, " +
            "CASE WHEN OVERALLUNANSWEREDCOUNT = 0 THEN 0 ELSE OVERALLUNANSWEREDDURATION / CAST(OVERALLUNANSWEREDCOUNT AS DECIMAL(19, 4)) END, " +
            "OVERALLUSERMISSEDCOUNT, " +
            "CASE WHEN OVERALLLEGCOUNT = 0 THEN 0 ELSE OVERALLUSERMISSEDCOUNT / CAST(OVERALLLEGCOUNT AS DECIMAL(19, 4)) END, " +
            "OVERALLSHORTDURATIONCOUNT, " +
            "CASE WHEN OVERALLLEGCOUNT = 0 THEN 0 ELSE OVERALLSHORTDURATIONCOUNT / CAST(OVERALLLEGCOUNT AS DECIMAL(19, 4)) END, " +
            "OVERALLBUSYCOUNT, " +
            "CASE WHEN OVERALLLEGCOUNT = 0 THEN 0 ELSE OVERALLBUSYCOUNT / CAST(OVERALLLEGCOUNT AS DECIMAL(19, 4)) END, " +
            "OVERALLFAULTCOUNT, " +
            "CASE WHEN OVERALLLEGCOUNT = 0 THEN 0 ELSE OVERALLFAULTCOUNT / CAST(OVERALLLEGCOUNT AS DECIMAL(19, 4)) END, " +
            "OVERALLDURATION, " +
            "CASE WHEN OVERALLLEGCOUNT = 0 THEN 0 ELSE OVERALLDURATION / CAST(OVERALLLEGCOUNT AS DECIMAL(19, 4)) END, " +
            "OVERALLCOST, " +
            "CASE WHEN OVERALLLEGCOUNT = 0 THEN 0 ELSE OVERALLCOST / CAST(OVERALLLEGCOUNT AS DECIMAL(19, 4)) END, " +
            "DISTINCTCOUNT)");
    /**
     * Ranks the DATA rows with DENSE_RANK in the order from setDenseRankOrderAndSort. That order
     * uses only port-group-level columns and PORTGROUPNAME, so all rows of one port group share a
     * rank and successive port groups get successive ranks.
     */
    private static final StringBuilder SELECT_OUTPUT = new StringBuilder(" SELECT * FROM (" +
            "SELECT *, DENSE_RANK() OVER ( ");
    /**
     * Whatever is appended after this fragment becomes the WHERE of the ranking SELECT. SQL
     * evaluates WHERE before window functions, so the unit and value filters drop port groups
     * before ranking, and the survivors are numbered 1, 2, 3 without gaps.
     */
    private static final StringBuilder CLOSE_DENSE_RANK = new StringBuilder(" ) AS DENSERANK FROM " +
            "(SELECT * FROM DATA) RANKEDDATA ");
    /**
     * Closing the wrapper lets the outer WHERE test DENSERANK, which cannot be filtered in the
     * same SELECT that computes it.
     */
    private static final StringBuilder CLOSE_OUTPUT = new StringBuilder(" ) DATAWRAPPER ");

    /**
     * Aggregates every ranked row into one totals row. MAX(DENSERANK) counts the ranked port
     * groups, and the sums add up all named and 'DIGER' rows, which between them hold each
     * filtered leg once. Ratios are recomputed from the totals, and the DECIMAL(19,4) cast stops
     * integer counts from dividing as integers: 3 answered of 4 legs gives 0.75 rather than 0. A
     * zero denominator gives 0.
     */
    private static final StringBuilder SELECT_GRAND_TOTAL = new StringBuilder(" SELECT MAX(DENSERANK) AS RCOUNT, " +
            "SUM(LEGCOUNT) AS GRANDLEGCOUNT, " +
            " " +
            "SUM(CALLCOUNT)             AS   GRANDCALLCOUNT, " +
            " SUM(ANSWEREDCOUNT)         AS   GRANDANSWEREDCOUNT, " +
            "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(ANSWEREDCOUNT)/ " +
            "  CAST(SUM(LEGCOUNT) AS DECIMAL(19,4))       END AS GRANDANSWEREDRATIO, " +
            "SUM(ANSWEREDDURATION)      AS   GRANDANSWEREDDURATION, " +
            "CASE WHEN SUM(ANSWEREDCOUNT) = 0 THEN 0 ELSE SUM(ANSWEREDDURATION) / " +
            "CAST(SUM(ANSWEREDCOUNT) AS DECIMAL(19,4))   END AS GRANDAVGANSWEREDDURATION, " +
            "SUM(UNANSWEREDCOUNT)       AS   GRANDUNANSWEREDCOUNT, " +
            "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(UNANSWEREDCOUNT)/ " +
            "  CAST(SUM(LEGCOUNT) AS DECIMAL(19,4))       END AS GRANDUNANSWEREDRATIO, " +
            "SUM(UNANSWEREDDURATION)    AS   GRANDUNANSWEREDDURATION, " +
            "CASE WHEN SUM(UNANSWEREDCOUNT) = 0 THEN 0 ELSE SUM(UNANSWEREDDURATION) / " +
            "CAST(SUM(UNANSWEREDCOUNT) AS DECIMAL(19,4))   END AS GRANDAVGUNANSWEREDDURATION, " +
            "SUM(USERMISSEDCOUNT)       AS   GRANDUSERMISSEDCOUNT, " +
            "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(USERMISSEDCOUNT)/ " +
            "  CAST(SUM(LEGCOUNT) AS DECIMAL(19,4))       END AS GRANDUSERMISSEDRATIO, " +
            "SUM(SHORTDURATIONCOUNT)    AS   GRANDSHORTDURATIONCOUNT, " +
            "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(SHORTDURATIONCOUNT)/ " +
            "  CAST(SUM(LEGCOUNT) AS DECIMAL(19,4))       END AS GRANDSHORTDURATIONRATIO, " +
            "SUM(BUSYCOUNT)             AS   GRANDBUSYCOUNT, " +
            "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(BUSYCOUNT)/ " +
            "  CAST(SUM(LEGCOUNT) AS DECIMAL(19,4))       END AS GRANDBUSYRATIO, " +
            "SUM(FAULTCOUNT)            AS   GRANDFAULTCOUNT, " +
            "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(FAULTCOUNT)/ " +
            "  CAST(SUM(LEGCOUNT) AS DECIMAL(19,4))       END AS GRANDFAULTRATIO, " +
            "SUM(DURATION)              AS   GRANDDURATION, " +
            "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(DURATION)/ " +
            "  CAST(SUM(LEGCOUNT) AS DECIMAL(19,4))       END AS GRANDAVGDURATION, " +
            "SUM(COST)                  AS   GRANDCOST, " +
            "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(COST)/ " +
            "  CAST(SUM(LEGCOUNT) AS DECIMAL(19,4))       END AS GRANDAVGCOST " +
            " FROM ( ");

    /**
     * Names the derived table that the totals aggregate over and closes the parenthesis opened at
     * the end of SELECT_GRAND_TOTAL.
     */
    private static final StringBuilder CLOSE_GRAND_TOTAL = new StringBuilder(" ) F ");

    /**
     * Returns one page of rows per port group and company for the request, in the order built by
     * setOrderAndSort.
     */
    @Override
    public List<PortGroupsReportEntity> getTrunkList(CallListReportRequest request) {
        StringBuilder query = reportQueryBuilder(request);

        // Each row is mapped by column alias, so renaming an alias in the SQL fragments needs the
        // same change here. DENSERANK is available only because the list query selects it from the
        // ranked wrapper. Counts are read with getInt and ratios with getDouble, while averages
        // and cost use getFloat.
        return jdbcTemplate.query(query.toString(), (rs, rowNum) ->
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
     * Returns the single totals row for the same filters as getTrunkList, with no paging.
     */
    @Override
    public CountsOfReports getTotal(CallListReportRequest request) {
        StringBuilder query = reportCountQueryBuilder(request);

        // queryForObject needs exactly one row, which an aggregate SELECT without GROUP BY always
        // returns. When no legs match, every SUM is NULL and each ratio CASE falls to its ELSE and
        // yields NULL. The numeric getters turn these into 0, and getString returns null for the
        // busy and fault counts. The answer10CallSum and averageUnansweredTimeSum fields receive
        // the grand average durations.
        return jdbcTemplate.queryForObject(query.toString(), (rs, rowNum) ->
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
        );
    }

    /**
     * Assembles the paged list query in this order: the DECLARE and DATA, the inner selects for
     * the chosen direction with their WHERE text, the ranked wrapper with unit and value filters,
     * the DENSERANK window for the page, and the final ORDER BY.
     */
    private StringBuilder reportQueryBuilder(CallListReportRequest request) {
        // FilterSelector returns separate WHERE text for each call table, and each text is used
        // only right after its own table's SELECT, so it filters that table before the union.
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        // Built before the chain because whether it is empty decides if the value filters begin
        // with WHERE or AND.
        StringBuilder rowDetailCountFilter = new StringBuilder(unitMinMaxWhereString(request));
        // Computed up front and appended last, because it orders the rows within the page.
        // setDenseRankOrderAndSort, called inside the chain, decides which port groups fall on the
        // page.
        String order = setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()).toString();
        StringBuilder query = new StringBuilder();
        // A null row count falls back to 5, giving each port group at most four named companies
        // and one 'DIGER' row. A value of 1 or less labels every company row 'DIGER', which leaves
        // one row per port group.
        query.append(DECLARE_START)
                .append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                .append(";")
                .append(WITH)
                .append(SELECT);

        // Direction picks the tables that feed derived table A, comparing against the ALL,
        // OUTGOING and INCOMING constants.
        switch (request.getDirection()) {
            // UNION ALL keeps duplicate rows, so every leg from both tables is counted. Plain
            // UNION would merge identical legs and lower the counts.
            case ALL:
                query
                        .append(INNER_SELECT_FOR_INCOMING)
                        .append(clauses.getIncoming())
                        .append(UNION)
                        .append(INNER_SELECT_FOR_OUTGOING)
                        .append(clauses.getOutgoing());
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

        // These appends form the statement in order: close DATA, open the ranking SELECT and give
        // its ORDER BY, name RANKEDDATA, add its WHERE from the unit and value filters, close the
        // wrapper, then page and sort. Paging is by rank, not by row. For example, start 20 and
        // length 10 keep DENSERANK 21 to 30, which are the 21st to 30th port groups with all their
        // rows.
        query
                .append(CLOSE_SELECT)
                .append(SELECT_OUTPUT)
                .append(ORDER_BY)
                .append(setDenseRankOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
                .append(CLOSE_DENSE_RANK)
                .append(rowDetailCountFilter)
                .append(addFilterValuesToCount(request,rowDetailCountFilter.isEmpty() ? " WHERE " : " AND "))
                .append(CLOSE_OUTPUT)
                .append(" WHERE DENSERANK BETWEEN ")
                .append(request.getStart() + 1)
                .append(" AND ")
                .append(request.getStart() + request.getLength())
                .append(ORDER_BY)
                .append(order);

        // Logs the complete SQL text at debug level, including the literal filter values written
        // into it.
        getLogger().debug("QUERY:: " + query);
        return query;
    }

    /**
     * Builds the totals query from the same DATA expression, filters and ranking as
     * reportQueryBuilder, but wraps the ranked rows in SELECT_GRAND_TOTAL instead of paging and
     * sorting them. A change to the list query's filters has to be mirrored here for the totals to
     * match the list.
     */
    private StringBuilder reportCountQueryBuilder(CallListReportRequest request) {
        // Built from the same request as the list query, so FilterSelector and the unit filter
        // produce the same text, and the totals cover the same legs and port groups.
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        StringBuilder rowDetailCountFilter = new StringBuilder(unitMinMaxWhereString(request));
        StringBuilder query = new StringBuilder();
        // Uses the same @limit default of 5, but the totals do not depend on it. Merging companies
        // into 'DIGER' moves counts between rows without changing their sum, and DISTINCTCOUNT and
        // the OVERALL columns are computed before the merge.
        query.append(DECLARE_START)
                .append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                .append(";")
                .append(WITH)
                .append(SELECT);

        switch (request.getDirection()) {
            case ALL:
                query
                        .append(INNER_SELECT_FOR_INCOMING)
                        .append(clauses.getIncoming())
                        .append(UNION)
                        .append(INNER_SELECT_FOR_OUTGOING)
                        .append(clauses.getOutgoing());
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

        // The ranking ORDER BY is still required, because DENSE_RANK needs one and RCOUNT is its
        // maximum. The range 0 to Integer.MAX_VALUE passes every rank, since ranks start at 1, and
        // CLOSE_GRAND_TOTAL closes the FROM opened by SELECT_GRAND_TOTAL. No outer ORDER BY is
        // added, because the result is one aggregate row.
        query
                .append(CLOSE_SELECT)
                .append(SELECT_GRAND_TOTAL)
                .append(SELECT_OUTPUT)
                .append(ORDER_BY)
                .append(setDenseRankOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
                .append(CLOSE_DENSE_RANK)
                .append(rowDetailCountFilter)
                .append(addFilterValuesToCount(request,rowDetailCountFilter.isEmpty() ? " WHERE " : " AND "))
                .append(CLOSE_OUTPUT)
                .append(" WHERE DENSERANK BETWEEN ")
                .append(0)
                .append(" AND ")
                .append(Integer.MAX_VALUE)
                .append(CLOSE_GRAND_TOTAL);

        getLogger().debug("QUERY:: " + query);
        return query;
    }

    // Only plain numbers are written into the SQL text; anything else becomes NULL
    private String numericOrNull(String value) {
        // Accepts an optional minus sign, digits and an optional fraction once the surrounding
        // spaces are trimmed. For example, ' 12 ' gives 12 and '-3.5' is kept, while '1e5', '.5'
        // or '12,5' give NULL.
        if (value != null && value.trim().matches("-?\\d+(\\.\\d+)?")) {
            return value.trim();
        }
        // Null input also ends here. A NULL bound makes BETWEEN unknown, so the condition is never
        // true and that filter keeps no port group.
        return "NULL";
    }

    /**
     * Turns the request's value filters into conditions on the port-group OVERALL columns, so each
     * filter keeps or drops whole port groups. The result starts with the given WHERE or AND
     * joiner. Filter ids 1 to 20 follow the same column order as the sort index in the two order
     * methods.
     */
    private StringBuilder addFilterValuesToCount(CallListReportRequest request,String whereOrAnd) {
        StringBuilder result = new StringBuilder(whereOrAnd);
        if(request.getValueFilters()!=null && !CollectionUtils.isEmpty(request.getValueFilters())) {
            for (int i = 0; i < request.getValueFilters().size(); i++) {
                // Stops at the first id outside 1 to 20 with break, so that filter and every one
                // after it are ignored. For example, ids 3, 25 and 5 produce only the condition
                // for id 3.
                if (request.getValueFilters().get(i).getId() <= 0 || request.getValueFilters().get(i).getId() >= 21)
                    break;
                // Every filter before index i has added a condition, so this AND always joins two
                // conditions. With ids 1 and 6, the text reads ' WHERE  (OVERALLCALLCOUNT BETWEEN
                // a AND b) AND  (OVERALLUNANSWEREDCOUNT BETWEEN c AND d)'.
                result.append(i > 0 ? " AND " : "");
                // Both bounds are inclusive, as with BETWEEN, so min 5 and max 5 keep only port
                // groups with exactly 5 calls. A min above its max matches nothing.
                if (request.getValueFilters().get(i).getId() == 1)
                    result.append(" (OVERALLCALLCOUNT BETWEEN ")
                            .append(numericOrNull(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(numericOrNull(request.getValueFilters().get(i).getMax()))
                            .append(")");
                if (request.getValueFilters().get(i).getId() == 2)
                    result.append(" (OVERALLLEGCOUNT BETWEEN ")
                            .append(numericOrNull(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(numericOrNull(request.getValueFilters().get(i).getMax()))
                            .append(")");
                if (request.getValueFilters().get(i).getId() == 3)
                    result.append(" (OVERALLANSWEREDCOUNT BETWEEN ")
                            .append(numericOrNull(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(numericOrNull(request.getValueFilters().get(i).getMax()))
                            .append(")");
                // Ratio filters arrive as percentages and the fractions are multiplied by 100 to
                // meet them. Example: a ratio of 0.25 meets min 25. The bounds go through
                // numericOrNull like the others.
                if (request.getValueFilters().get(i).getId() == 4)
                    result.append(" (OVERALLANSWEREDRATIO * 100 BETWEEN ")
                            .append(numericOrNull(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(numericOrNull(request.getValueFilters().get(i).getMax()))
                            .append(")");
                // Averages and counts are compared unscaled. Only the ratio ids 4, 7, 9, 12, 14
                // and 16 multiply by 100.
                if (request.getValueFilters().get(i).getId() == 5)
                    result.append(" (OVERALLAVGANSWEREDDURATION BETWEEN ")
                            .append(numericOrNull(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(numericOrNull(request.getValueFilters().get(i).getMax()))
                            .append(")");
                if (request.getValueFilters().get(i).getId() == 6)
                    result.append(" (OVERALLUNANSWEREDCOUNT BETWEEN ")
                            .append(numericOrNull(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(numericOrNull(request.getValueFilters().get(i).getMax()))
                            .append(")");
                if (request.getValueFilters().get(i).getId() == 7)
                    result.append(" (OVERALLUNANSWEREDRATIO * 100 BETWEEN ")
                            .append(numericOrNull(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(numericOrNull(request.getValueFilters().get(i).getMax()))
                            .append(")");
                if (request.getValueFilters().get(i).getId() == 8)
                    result.append(" (OVERALLUSERMISSEDCOUNT BETWEEN ")
                            .append(numericOrNull(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(numericOrNull(request.getValueFilters().get(i).getMax()))
                            .append(")");
                if (request.getValueFilters().get(i).getId() == 9)
                    result.append(" (OVERALLUSERMISSEDRATIO * 100 BETWEEN ")
                            .append(numericOrNull(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(numericOrNull(request.getValueFilters().get(i).getMax()))
                            .append(")");
                if (request.getValueFilters().get(i).getId() == 10)
                    result.append(" (OVERALLAVGUNANSWEREDDURATION BETWEEN ")
                            .append(numericOrNull(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(numericOrNull(request.getValueFilters().get(i).getMax()))
                            .append(")");
                if (request.getValueFilters().get(i).getId() == 11)
                    result.append(" (OVERALLSHORTDURATIONCOUNT BETWEEN ")
                            .append(numericOrNull(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(numericOrNull(request.getValueFilters().get(i).getMax()))
                            .append(")");
                if (request.getValueFilters().get(i).getId() == 12)
                    result.append(" (OVERALLSHORTDURATIONRATIO * 100 BETWEEN ")
                            .append(numericOrNull(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(numericOrNull(request.getValueFilters().get(i).getMax()))
                            .append(")");
                if (request.getValueFilters().get(i).getId() == 13)
                    result.append(" (OVERALLBUSYCOUNT BETWEEN ")
                            .append(numericOrNull(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(numericOrNull(request.getValueFilters().get(i).getMax()))
                            .append(")");
                if (request.getValueFilters().get(i).getId() == 14)
                    result.append(" (OVERALLBUSYRATIO * 100 BETWEEN ")
                            .append(numericOrNull(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(numericOrNull(request.getValueFilters().get(i).getMax()))
                            .append(")");
                if (request.getValueFilters().get(i).getId() == 15)
                    result.append(" (OVERALLFAULTCOUNT BETWEEN ")
                            .append(numericOrNull(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(numericOrNull(request.getValueFilters().get(i).getMax()))
                            .append(")");
                if (request.getValueFilters().get(i).getId() == 16)
                    result.append(" (OVERALLFAULTRATIO * 100 BETWEEN ")
                            .append(numericOrNull(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(numericOrNull(request.getValueFilters().get(i).getMax()))
                            .append(")");
                // OVERALLDURATION is the sum of the raw DURATION column, not of the answered or
                // unanswered durations.
                if (request.getValueFilters().get(i).getId() == 17)
                    result.append(" (OVERALLDURATION BETWEEN ")
                            .append(numericOrNull(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(numericOrNull(request.getValueFilters().get(i).getMax()))
                            .append(")");
                if (request.getValueFilters().get(i).getId() == 18)
                    result.append(" (OVERALLAVGDURATION BETWEEN ")
                            .append(numericOrNull(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(numericOrNull(request.getValueFilters().get(i).getMax()))
                            .append(")");
                if (request.getValueFilters().get(i).getId() == 19)
                    result.append(" (OVERALLCOST BETWEEN ")
                            .append(numericOrNull(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(numericOrNull(request.getValueFilters().get(i).getMax()))
                            .append(")");
                if (request.getValueFilters().get(i).getId() == 20)
                    result.append(" (OVERALLAVGCOST BETWEEN ")
                            .append(numericOrNull(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(numericOrNull(request.getValueFilters().get(i).getMax()))
                            .append(")");
            }
        }

        // When no condition was added, the bare joiner is dropped, so the query does not end with
        // a dangling WHERE or AND.
        return (result.toString().equals(whereOrAnd)? new StringBuilder() : result);
    }


    /**
     * Builds the ORDER BY for DENSE_RANK from the column index and the sort keyword. Every branch
     * orders only by port-group-level columns and ends with PORTGROUPNAME. As a result, all rows
     * of one port group share a rank, and port groups with equal totals but different names still
     * get separate ranks.
     */
    private StringBuilder setDenseRankOrderAndSort(Integer rowNo, String orderKeyword) {
        StringBuilder orderKey = new StringBuilder();
        // An index that is null or outside 0 to 20 ranks by PORTGROUPNAME ascending and ignores
        // the keyword.
        if (Objects.isNull(rowNo) || rowNo < 0 || rowNo > 20) {
            orderKey.append(" PORTGROUPNAME ");
            return orderKey;
        } else if (Objects.nonNull(orderKeyword) && (orderKeyword.equalsIgnoreCase("asc") || orderKeyword.equalsIgnoreCase("desc"))) {
            switch (rowNo) {
                case 0:
                    // Index 0 sorts by name alone, in the requested direction.
                    orderKey.append(" PORTGROUPNAME ").append(orderKeyword);

                    break;
                case 1:
                    // Example: index 1 with desc gives ' OVERALLCALLCOUNT desc, PORTGROUPNAME ',
                    // so the port group with the most calls gets rank 1. The name tiebreak is
                    // always ascending.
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
                    break;
            }
        } else
            orderKey.append(" PORTGROUPNAME ");

        return orderKey;
    }

    /**
     * Builds the final ORDER BY for the page rows, following the same index and keyword rules as
     * setDenseRankOrderAndSort. Its first keys are the ranking keys, so the page lists port groups
     * in rank order. It then adds the matching row-level column, so rows within a port group are
     * sorted too.
     */
    private StringBuilder setOrderAndSort(Integer rowNo, String orderKeyword) {
        StringBuilder orderKey = new StringBuilder();
        if (Objects.isNull(rowNo) || rowNo < 0 || rowNo > 20) {
            orderKey.append(" PORTGROUPNAME ");
            return orderKey;
        } else if (Objects.nonNull(orderKeyword) && (orderKeyword.equalsIgnoreCase("asc") || orderKeyword.equalsIgnoreCase("desc"))) {
            switch (rowNo) {
                case 0:
                    // Index 0 sorts by name only, so rows within one port group come back in no
                    // defined order.
                    orderKey.append(" PORTGROUPNAME ").append(orderKeyword);
                    break;
                case 1:
                    // Example: index 1 with desc sorts port groups by OVERALLCALLCOUNT descending,
                    // then by name. Within each port group, the named and 'DIGER' rows are sorted
                    // by their own CALLCOUNT descending, and the 'DIGER' row is placed by its
                    // summed count.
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
                    break;
            }
        } else orderKey.append(" PORTGROUPNAME ");

        return orderKey;
    }

    /**
     * Builds the WHERE on DISTINCTCOUNT, the number of company rows under each port group name, so
     * port groups are kept by how many companies they have. The bounds are inclusive and are
     * written into the SQL as the request holds them.
     */
    private StringBuilder unitMinMaxWhereString(CallListReportRequest request) {
        StringBuilder whereClause = new StringBuilder();
        // With no bounds it returns an empty builder, which tells the callers to start the value
        // filters with WHERE.
        if (request.getUnitMin() == null && request.getUnitMax() == null) {
            return whereClause;
        }
        whereClause.append(" WHERE ");
        if (request.getUnitMin() != null) {
            // Example: min 2 and max 5 give ' WHERE  DISTINCTCOUNT >= 2 AND  DISTINCTCOUNT <= 5',
            // and max alone gives ' WHERE  DISTINCTCOUNT <= 5'.
            whereClause.append(" DISTINCTCOUNT >= ").append(request.getUnitMin());
        }
        if (request.getUnitMax() != null) {
            if (request.getUnitMin() != null) {
                whereClause.append(" AND ");
            }
            whereClause.append(" DISTINCTCOUNT <= ").append(request.getUnitMax());
        }

        return whereClause;
    }

    /**
     * The single constructor lets Spring inject the JdbcTemplate.
     */
    public PortGroupsDetailsCompanyRepository(final JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }
}
