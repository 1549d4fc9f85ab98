/*
 * Builds and runs SQL Server report queries that break call legs down by port group and, inside
 * each group, by department, returning either one page of rows or a single row of grand totals.
 * Both query builders stitch the same nested statement together from the static fragments: per-leg
 * indicator columns from the incoming and/or outgoing call tables, per-department sums, a
 * department ranking whose tail is folded into one 'DIGER' row, and per-port-group overall totals
 * repeated on every department row. That result is wrapped in a DENSE_RANK over the requested
 * sort, so all rows of one port group share a rank. getTrunkList keeps a window of ranks for the
 * requested page, while getTotal aggregates every rank. Request fields choose the direction, the
 * department row limit, the sort column, bounds on the department count and value range filters.
 */
package com.evberex.communicationsuite.repositories.reports.grid.portGroups.details;

import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.grid.portGroups.PortGroupsReportEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.portGroups.details.IPortGroupsDetailsDepartmentRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;

/**
 * Spring repository bean. Apart from the injected JdbcTemplate it keeps no per-request state,
 * since every query is built in a fresh StringBuilder from static fragments and request values.
 */
@Repository
public class PortGroupsDetailsDepartmentRepository implements IPortGroupsDetailsDepartmentRepository, LoggerSupport {

    /**
     * Assigned once in the constructor and used by both public methods to run the generated SQL
     * text.
     */
    private JdbcTemplate jdbcTemplate;
    /**
     * Direction codes compared against request.getDirection() in both builders. ALL unions the
     * incoming and outgoing sources, the other two use a single source, and any other value
     * appends no source select at all.
     */
    private static final int ALL = 0;
    private static final int OUTGOING = 1;
    private static final int INCOMING = 2;

    /**
     * The fragment builders are shared static constants that the methods here only pass to append,
     * which copies their characters into a new per-call query, so they are never changed.
     */
    private static final StringBuilder UNION = new StringBuilder(" UNION ALL ");
    /**
     * Appended twice in the page query: once inside the DENSE_RANK OVER clause and once before the
     * final row order.
     */
    private static final StringBuilder ORDER_BY = new StringBuilder(" ORDER BY ");

    private static final StringBuilder DECLARE_START = new StringBuilder("DECLARE @limit int =  ");
    /**
     * Opens the common table expression DATA. Its closing parenthesis is the last character of
     * CLOSE_SELECT, and the final SELECT fragments read from DATA.
     */
    private static final StringBuilder WITH = new StringBuilder(" WITH DATA AS ( ");
    private static final StringBuilder SELECT = new StringBuilder(" SELECT PORTGROUPNO, PORTGROUPNAME, CASE WHEN GROUPROWNO = @limit THEN 'DIGER' ELSE DEPARTMENTNAME END PERSONNEL, SUM(LEGCOUNT) AS LEGCOUNT, SUM(CALLCOUNT) AS CALLCOUNT, "
                                                                       + " SUM(ANSWEREDCOUNT)         AS                                                      ANSWEREDCOUNT, CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(ANSWEREDCOUNT) / CAST(SUM(LEGCOUNT) AS DECIMAL(19, 4)) END AS ANSWEREDRATIO, SUM(ANSWEREDDURATION)      AS                                                      ANSWEREDDURATION, CASE WHEN SUM(ANSWEREDCOUNT) = 0 THEN 0 ELSE SUM(ANSWEREDDURATION) / CAST(SUM(ANSWEREDCOUNT) AS DECIMAL(19, 4)) END AS AVGANSWEREDDURATION, SUM(UNANSWEREDCOUNT)       AS                                                      UNANSWEREDCOUNT, CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(UNANSWEREDCOUNT) / CAST(SUM(LEGCOUNT) AS DECIMAL(19, 4)) END AS UNANSWEREDRATIO, SUM(UNANSWEREDDURATION)    AS                                                      UNANSWEREDDURATION, CASE WHEN SUM(UNANSWEREDCOUNT) = 0 THEN 0 ELSE SUM(UNANSWEREDDURATION) / CAST(SUM(UNANSWEREDCOUNT) AS DECIMAL(19, 4)) END AS AVGUNANSWEREDDURATION, SUM(USERMISSEDCOUNT)       AS                                                      USERMISSEDCOUNT, CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(USERMISSEDCOUNT) / CAST(SUM(LEGCOUNT) AS DECIMAL(19, 4)) END AS USERMISSEDRATIO, SUM(SHORTDURATIONCOUNT)    AS                                                      SHORTDURATIONCOUNT, CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(SHORTDURATIONCOUNT) / CAST(SUM(LEGCOUNT) AS DECIMAL(19, 4)) END AS SHORTDURATIONRATIO, SUM(BUSYCOUNT)             AS                                                      BUSYCOUNT, CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(BUSYCOUNT) / CAST(SUM(LEGCOUNT) AS DECIMAL(19, 4)) END AS BUSYRATIO, SUM(FAULTCOUNT)            AS                                                      FAULTCOUNT, CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(FAULTCOUNT) / CAST(SUM(LEGCOUNT) AS DECIMAL(19, 4)) END AS FAULTRATIO, SUM(DURATION)              AS                                                      DURATION, CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(DURATION) / CAST(SUM(LEGCOUNT) AS DECIMAL(19, 4)) END AS AVGDURATION, SUM(COST)                  AS                                                      COST, CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(COST) / CAST(SUM(LEGCOUNT) AS DECIMAL(19, 4)) END AS AVGCOST, OVERALLLEGCOUNT, OVERALLCALLCOUNT, "
                                                                       + " OVERALLANSWEREDCOUNT, CASE WHEN OVERALLLEGCOUNT = 0 THEN 0 ELSE OVERALLANSWEREDCOUNT / CAST(OVERALLLEGCOUNT AS DECIMAL(19, 4)) END         OVERALLANSWEREDRATIO, CASE WHEN OVERALLANSWEREDCOUNT = 0 THEN 0 ELSE OVERALLANSWEREDDURATION / CAST(OVERALLANSWEREDCOUNT AS DECIMAL(19, 4)) END OVERALLAVGANSWEREDDURATION, OVERALLUNANSWEREDCOUNT, CASE WHEN OVERALLLEGCOUNT = 0 THEN 0 ELSE OVERALLUNANSWEREDCOUNT / CAST(OVERALLLEGCOUNT AS DECIMAL(19, 4)) END       OVERALLUNANSWEREDRATIO, CASE WHEN OVERALLUNANSWEREDCOUNT = 0 THEN 0 ELSE OVERALLUNANSWEREDDURATION / CAST(OVERALLUNANSWEREDCOUNT AS DECIMAL(19, 4)) END                         OVERALLAVGUNANSWEREDDURATION, OVERALLUSERMISSEDCOUNT, CASE WHEN OVERALLLEGCOUNT = 0 THEN 0 ELSE OVERALLUSERMISSEDCOUNT / CAST(OVERALLLEGCOUNT AS DECIMAL(19, 4)) END       OVERALLUSERMISSEDRATIO, OVERALLSHORTDURATIONCOUNT, CASE WHEN OVERALLLEGCOUNT = 0 THEN 0 ELSE OVERALLSHORTDURATIONCOUNT / CAST(OVERALLLEGCOUNT AS DECIMAL(19, 4)) END    OVERALLSHORTDURATIONRATIO, OVERALLBUSYCOUNT, CASE WHEN OVERALLLEGCOUNT = 0 THEN 0 ELSE OVERALLBUSYCOUNT / CAST(OVERALLLEGCOUNT AS DECIMAL(19, 4)) END            OVERALLBUSYRATIO, OVERALLFAULTCOUNT, CASE WHEN OVERALLLEGCOUNT = 0 THEN 0 ELSE OVERALLFAULTCOUNT / CAST(OVERALLLEGCOUNT AS DECIMAL(19, 4)) END            OVERALLFAULTRATIO, OVERALLDURATION, CASE WHEN OVERALLLEGCOUNT = 0 THEN 0 ELSE OVERALLDURATION / CAST(OVERALLLEGCOUNT AS DECIMAL(19, 4)) END              OVERALLAVGDURATION, OVERALLCOST, CASE WHEN OVERALLLEGCOUNT = 0 THEN 0 ELSE OVERALLCOST / CAST(OVERALLLEGCOUNT AS DECIMAL(19, 4)) END                  OVERALLAVGCOST, DISTINCTCOUNT FROM ( SELECT *, SUM(LEGCOUNT)  OVER ( PARTITION BY PORTGROUPNAME, DISTINCTCOUNT) OVERALLLEGCOUNT, SUM(CALLCOUNT)  OVER ( PARTITION BY PORTGROUPNAME, DISTINCTCOUNT) OVERALLCALLCOUNT, SUM(ANSWEREDCOUNT) OVER ( PARTITION BY PORTGROUPNAME, DISTINCTCOUNT)    OVERALLANSWEREDCOUNT, SUM(ANSWEREDDURATION) OVER ( PARTITION BY PORTGROUPNAME, DISTINCTCOUNT) OVERALLANSWEREDDURATION, SUM(UNANSWEREDCOUNT) OVER ( PARTITION BY PORTGROUPNAME, DISTINCTCOUNT)  OVERALLUNANSWEREDCOUNT, SUM(UNANSWEREDDURATION) OVER ( PARTITION BY PORTGROUPNAME, DISTINCTCOUNT) OVERALLUNANSWEREDDURATION, SUM(USERMISSEDCOUNT) OVER ( PARTITION BY PORTGROUPNAME, DISTINCTCOUNT)  OVERALLUSERMISSEDCOUNT, SUM(SHORTDURATIONCOUNT) OVER ( PARTITION BY PORTGROUPNAME, DISTINCTCOUNT) OVERALLSHORTDURATIONCOUNT, SUM(BUSYCOUNT) OVER ( PARTITION BY PORTGROUPNAME, DISTINCTCOUNT)       OVERALLBUSYCOUNT, SUM(FAULTCOUNT) OVER ( PARTITION BY PORTGROUPNAME, DISTINCTCOUNT)       OVERALLFAULTCOUNT, SUM(DURATION) OVER ( PARTITION BY PORTGROUPNAME, DISTINCTCOUNT) OVERALLDURATION, SUM(COST) OVER ( PARTITION BY PORTGROUPNAME, DISTINCTCOUNT) OVERALLCOST FROM ( SELECT *,"
                                                                       + "CASE WHEN LEGCOUNT = 0 THEN 0 ELSE ANSWEREDCOUNT / CAST(LEGCOUNT AS DECIMAL(19, 4)) END ANSWEREDRATIO, CASE WHEN ANSWEREDCOUNT = 0 THEN 0 ELSE ANSWEREDDURATION / CAST(ANSWEREDCOUNT AS DECIMAL(19, 4)) END     AVGANSWEREDDURATION, CASE WHEN LEGCOUNT = 0 THEN 0 ELSE UNANSWEREDCOUNT / CAST(LEGCOUNT AS DECIMAL(19, 4)) END           UNANSWEREDRATIO, CASE WHEN UNANSWEREDCOUNT = 0 THEN 0 ELSE UNANSWEREDDURATION / CAST(UNANSWEREDCOUNT AS DECIMAL(19, 4)) END AVGUNANSWEREDDURATION, CASE WHEN LEGCOUNT = 0 THEN 0 ELSE USERMISSEDCOUNT / CAST(LEGCOUNT AS DECIMAL(19, 4)) END           USERMISSEDRATIO, CASE WHEN LEGCOUNT = 0 THEN 0 ELSE SHORTDURATIONCOUNT / CAST(LEGCOUNT AS DECIMAL(19, 4)) END        SHORTDURATIONRATIO, CASE WHEN LEGCOUNT = 0 THEN 0 ELSE BUSYCOUNT / CAST(LEGCOUNT AS DECIMAL(19, 4)) END                 BUSYRATIO, CASE WHEN LEGCOUNT = 0 THEN 0 ELSE FAULTCOUNT / CAST(LEGCOUNT AS DECIMAL(19, 4)) END                FAULTRATIO, CASE WHEN LEGCOUNT = 0 THEN 0 ELSE COST / CAST(LEGCOUNT AS DECIMAL(19, 4)) END                      AVGCOST, CASE WHEN LEGCOUNT = 0 THEN 0 ELSE DURATION / CAST(LEGCOUNT AS DECIMAL(19, 4)) END                  AVGDURATION, CASE WHEN ROWNO > @limit THEN @limit ELSE ROWNO END AS GROUPROWNO, MAX(ROWNO) OVER ( PARTITION BY PORTGROUPNAME) AS DISTINCTCOUNT FROM ( SELECT *, ROW_NUMBER() over (PARTITION BY PORTGROUPNAME ORDER BY CALLCOUNT DESC, LEGCOUNT DESC, DEPARTMENTNAME) AS ROWNO FROM( SELECT DISTINCT PORTGROUPNO, PORTGROUPNAME, DEPARTMENTNAME, "
                                                                       + " SUM(LEGCOUNT) OVER ( PARTITION BY PORTGROUPNO, PORTGROUPNAME, DEPARTMENTNAME) AS LEGCOUNT, SUM(CALLCOUNT) OVER ( PARTITION BY PORTGROUPNO, PORTGROUPNAME, DEPARTMENTNAME) AS CALLCOUNT, SUM(ANSWEREDCOUNT) OVER ( PARTITION BY PORTGROUPNO, PORTGROUPNAME, DEPARTMENTNAME)           AS ANSWEREDCOUNT, SUM(ANSWEREDDURATION) OVER ( PARTITION BY PORTGROUPNO, PORTGROUPNAME, DEPARTMENTNAME)           AS ANSWEREDDURATION, SUM(UNANSWEREDCOUNT) OVER ( PARTITION BY PORTGROUPNO, PORTGROUPNAME, DEPARTMENTNAME)           AS UNANSWEREDCOUNT, SUM(UNANSWEREDDURATION) OVER ( PARTITION BY PORTGROUPNO, PORTGROUPNAME, DEPARTMENTNAME)           AS UNANSWEREDDURATION, SUM(USERMISSEDCOUNT) OVER ( PARTITION BY PORTGROUPNO, PORTGROUPNAME, DEPARTMENTNAME)           AS USERMISSEDCOUNT, SUM(SHORTDURATIONCOUNT) OVER ( PARTITION BY PORTGROUPNO, PORTGROUPNAME, DEPARTMENTNAME)           AS SHORTDURATIONCOUNT, SUM(BUSYCOUNT) OVER ( PARTITION BY PORTGROUPNO, PORTGROUPNAME, DEPARTMENTNAME)           AS BUSYCOUNT, SUM(FAULTCOUNT) OVER ( PARTITION BY PORTGROUPNO, PORTGROUPNAME, DEPARTMENTNAME)           AS FAULTCOUNT, SUM(DURATION) OVER ( PARTITION BY PORTGROUPNO, PORTGROUPNAME, DEPARTMENTNAME) AS DURATION, SUM(COST) OVER ( PARTITION BY PORTGROUPNO, PORTGROUPNAME, DEPARTMENTNAME) AS COST FROM (");
    /**
     * Produces one row per incoming leg with 0/1 indicator columns that the outer levels sum. Each
     * leg counts once in LEGCOUNT. LEGORDER 1 marks a call, ANSWERCODE 10 an answered leg, cause
     * code 17 a busy leg and ISFAULT 1 a fault. ANSWERCODE 20 to 29 without a fault and without
     * cause 17 marks a user miss. Durations are elapsed seconds minus DURATION, so 120 s between
     * start and end with DURATION 90 gives 30. Port group -1 is named 'GSM' and a missing port
     * group '-'. Legs without a matching department are dropped by the inner join.
     */
    private static final StringBuilder INNER_SELECT_FOR_INCOMING = new StringBuilder(" SELECT ic.PORTGROUPNO, "
                                                                                     + " CASE WHEN ic.PORTGROUPNO = -1 THEN 'GSM' ELSE IIF((pg.PORTGROUPNAME) IS NULL, '-', pg.PORTGROUPNAME) END AS PORTGROUPNAME, DEPARTMENTNAME, "
                                                                                     + " 1 AS LEGCOUNT, CASE WHEN LEGORDER = 1 THEN 1 ELSE 0 END AS CALLCOUNT, CASE WHEN ANSWERCODE = 10 THEN 1 ELSE 0 END AS ANSWEREDCOUNT, CASE WHEN (ANSWERCODE = 10) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION ELSE 0 END AS ANSWEREDDURATION, CASE WHEN ANSWERCODE != 10 THEN 1 ELSE 0 END AS UNANSWEREDCOUNT, CASE WHEN (ANSWERCODE != 10 AND STARTDATETIME < ENDDATETIME) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION ELSE 0 END AS UNANSWEREDDURATION, CASE WHEN (ANSWERCODE >= 20 AND ANSWERCODE < 30 AND ISFAULT != 1 AND (CAST(CAUSECODE AS BIGINT) NOT IN (17) OR CAST(CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END AS USERMISSEDCOUNT, CASE WHEN ANSWERCODE >= 30 THEN 1 ELSE 0 END                        AS SHORTDURATIONCOUNT, CASE WHEN CAST(CAUSECODE AS BIGINT) IN (17) THEN 1 ELSE 0 END       AS BUSYCOUNT, CASE WHEN ISFAULT = 1 THEN 1 ELSE 0 END                             AS FAULTCOUNT, COST, DURATION"
                                                                                     + " FROM Incomingcalls ic WITH (NOLOCK) JOIN Department d on ic.DEPARTMENTID = d.DEPARTMENTID LEFT JOIN Portgroups pg on pg.PORTGROUPNO = ic.PORTGROUPNO");
    /**
     * Has the same columns in the same order as the incoming select, read from the outgoing table,
     * which UNION ALL requires when both are combined. UNION ALL keeps every leg, so identical
     * legs from the two tables are not merged.
     */
    private static final StringBuilder INNER_SELECT_FOR_OUTGOING =
            new StringBuilder(" SELECT oc.PORTGROUPNO, "
                              + " CASE WHEN oc.PORTGROUPNO = -1 THEN 'GSM' ELSE IIF((pg.PORTGROUPNAME) IS NULL, '-', pg.PORTGROUPNAME) END AS PORTGROUPNAME, DEPARTMENTNAME, "
                              + " 1 AS LEGCOUNT, CASE WHEN LEGORDER = 1 THEN 1 ELSE 0 END AS CALLCOUNT, CASE WHEN ANSWERCODE = 10 THEN 1 ELSE 0 END AS ANSWEREDCOUNT, CASE WHEN (ANSWERCODE = 10) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION ELSE 0 END AS ANSWEREDDURATION, CASE WHEN ANSWERCODE != 10 THEN 1 ELSE 0 END AS UNANSWEREDCOUNT, CASE WHEN (ANSWERCODE != 10 AND STARTDATETIME < ENDDATETIME) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION ELSE 0 END AS UNANSWEREDDURATION, CASE WHEN (ANSWERCODE >= 20 AND ANSWERCODE < 30 AND ISFAULT != 1 AND (CAST(CAUSECODE AS BIGINT) NOT IN (17) OR CAST(CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END AS USERMISSEDCOUNT, CASE WHEN ANSWERCODE >= 30 THEN 1 ELSE 0 END                        AS SHORTDURATIONCOUNT, CASE WHEN CAST(CAUSECODE AS BIGINT) IN (17) THEN 1 ELSE 0 END       AS BUSYCOUNT, CASE WHEN ISFAULT = 1 THEN 1 ELSE 0 END                             AS FAULTCOUNT, COST, DURATION"
                              + " FROM Outgoingcalls oc WITH (NOLOCK) JOIN Department d on oc.DEPARTMENTID = d.DEPARTMENTID LEFT JOIN Portgroups pg on pg.PORTGROUPNO = oc.PORTGROUPNO");

    private static final StringBuilder CLOSE_SELECT = new StringBuilder(
            " ) A) B) C) D) E GROUP BY CASE WHEN GROUPROWNO = @limit THEN 'DIGER' ELSE DEPARTMENTNAME END, PORTGROUPNAME, PORTGROUPNO, OVERALLLEGCOUNT, OVERALLCALLCOUNT, "
            + " OVERALLANSWEREDCOUNT, CASE WHEN OVERALLLEGCOUNT = 0 THEN 0 ELSE OVERALLANSWEREDCOUNT / CAST(OVERALLLEGCOUNT AS DECIMAL(19, 4)) END, CASE WHEN OVERALLANSWEREDCOUNT = 0 THEN 0 ELSE OVERALLANSWEREDDURATION / CAST(OVERALLANSWEREDCOUNT AS DECIMAL(19, 4)) END, OVERALLUNANSWEREDCOUNT, CASE WHEN OVERALLLEGCOUNT = 0 THEN 0 ELSE OVERALLUNANSWEREDCOUNT / CAST(OVERALLLEGCOUNT AS DECIMAL(19, 4)) END, CASE WHEN OVERALLUNANSWEREDCOUNT = 0 THEN 0 ELSE OVERALLUNANSWEREDDURATION / CAST(OVERALLUNANSWEREDCOUNT AS DECIMAL(19, 4)) END, OVERALLUSERMISSEDCOUNT, CASE WHEN OVERALLLEGCOUNT = 0 THEN 0 ELSE OVERALLUSERMISSEDCOUNT / CAST(OVERALLLEGCOUNT AS DECIMAL(19, 4)) END, OVERALLSHORTDURATIONCOUNT, CASE WHEN OVERALLLEGCOUNT = 0 THEN 0 ELSE OVERALLSHORTDURATIONCOUNT / CAST(OVERALLLEGCOUNT AS DECIMAL(19, 4)) END, OVERALLBUSYCOUNT, CASE WHEN OVERALLLEGCOUNT = 0 THEN 0 ELSE OVERALLBUSYCOUNT / CAST(OVERALLLEGCOUNT AS DECIMAL(19, 4)) END, OVERALLFAULTCOUNT, CASE WHEN OVERALLLEGCOUNT = 0 THEN 0 ELSE OVERALLFAULTCOUNT / CAST(OVERALLLEGCOUNT AS DECIMAL(19, 4)) END, OVERALLDURATION, CASE WHEN OVERALLLEGCOUNT = 0 THEN 0 ELSE OVERALLDURATION / CAST(OVERALLLEGCOUNT AS DECIMAL(19, 4)) END, OVERALLCOST, CASE WHEN OVERALLLEGCOUNT = 0 THEN 0 ELSE OVERALLCOST / CAST(OVERALLLEGCOUNT AS DECIMAL(19, 4)) END, DISTINCTCOUNT)");
    /**
     * Gives each output row a DENSE_RANK over the sort built by setDenseRankOrderAndSort. That key
     * uses only port-group level columns plus PORTGROUPNAME, so every department row of one group
     * ties and shares a rank, and ranks count port groups rather than rows.
     */
    private static final StringBuilder SELECT_OUTPUT = new StringBuilder(" SELECT * FROM (SELECT *, DENSE_RANK() OVER ( ");
    /**
     * The optional DISTINCTCOUNT and value filters are appended right after RANKEDDATA, so they
     * are applied before DENSE_RANK is computed and the ranks number only the port groups that
     * survive them.
     */
    private static final StringBuilder CLOSE_DENSE_RANK = new StringBuilder(" ) AS DENSERANK FROM (SELECT * FROM DATA) RANKEDDATA ");
    /**
     * Closes the ranked subquery so the outer WHERE can filter on the DENSERANK alias, which a
     * WHERE at the same SELECT level cannot reference.
     */
    private static final StringBuilder CLOSE_OUTPUT = new StringBuilder(" ) DATAWRAPPER ");

    /**
     * Sums the department rows of the ranked output into one row. RCOUNT is the highest dense
     * rank, which equals the number of port groups that passed the filters. Every ratio and
     * average is recomputed from the summed numerator and divisor rather than by averaging per-row
     * ratios.
     */
    private static final StringBuilder SELECT_GRAND_TOTAL = new StringBuilder(" SELECT MAX(DENSERANK) AS RCOUNT, SUM(LEGCOUNT) AS GRANDLEGCOUNT, "
                                                                              + " SUM(CALLCOUNT)             AS   GRANDCALLCOUNT,  SUM(ANSWEREDCOUNT)         AS   GRANDANSWEREDCOUNT, CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(ANSWEREDCOUNT)/   CAST(SUM(LEGCOUNT) AS DECIMAL(19,4))       END AS GRANDANSWEREDRATIO, SUM(ANSWEREDDURATION)      AS   GRANDANSWEREDDURATION, CASE WHEN SUM(ANSWEREDCOUNT) = 0 THEN 0 ELSE SUM(ANSWEREDDURATION) / CAST(SUM(ANSWEREDCOUNT) AS DECIMAL(19,4))   END AS GRANDAVGANSWEREDDURATION, SUM(UNANSWEREDCOUNT)       AS   GRANDUNANSWEREDCOUNT, CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(UNANSWEREDCOUNT)/   CAST(SUM(LEGCOUNT) AS DECIMAL(19,4))       END AS GRANDUNANSWEREDRATIO, SUM(UNANSWEREDDURATION)    AS   GRANDUNANSWEREDDURATION, CASE WHEN SUM(UNANSWEREDCOUNT) = 0 THEN 0 ELSE SUM(UNANSWEREDDURATION) / CAST(SUM(UNANSWEREDCOUNT) AS DECIMAL(19,4))   END AS GRANDAVGUNANSWEREDDURATION, SUM(USERMISSEDCOUNT)       AS   GRANDUSERMISSEDCOUNT, CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(USERMISSEDCOUNT)/   CAST(SUM(LEGCOUNT) AS DECIMAL(19,4))       END AS GRANDUSERMISSEDRATIO, SUM(SHORTDURATIONCOUNT)    AS   GRANDSHORTDURATIONCOUNT, CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(SHORTDURATIONCOUNT)/   CAST(SUM(LEGCOUNT) AS DECIMAL(19,4))       END AS GRANDSHORTDURATIONRATIO,"
                                                                              + " SUM(BUSYCOUNT)             AS   GRANDBUSYCOUNT, CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(BUSYCOUNT)/   CAST(SUM(LEGCOUNT) AS DECIMAL(19,4))       END AS GRANDBUSYRATIO, SUM(FAULTCOUNT)            AS   GRANDFAULTCOUNT, CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(FAULTCOUNT)/   CAST(SUM(LEGCOUNT) AS DECIMAL(19,4))       END AS GRANDFAULTRATIO, SUM(DURATION)              AS   GRANDDURATION, CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(DURATION)/   CAST(SUM(LEGCOUNT) AS DECIMAL(19,4))       END AS GRANDAVGDURATION, SUM(COST)                  AS   GRANDCOST, CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(COST)/   CAST(SUM(LEGCOUNT) AS DECIMAL(19,4))       END AS GRANDAVGCOST  FROM ( ");
    /**
     * Closes and aliases the ranked output so SELECT_GRAND_TOTAL can read it as its FROM subquery.
     */
    private static final StringBuilder CLOSE_GRAND_TOTAL = new StringBuilder(" ) F ");

    /**
     * Runs the paged query and maps each row to an entity. A row is one port group and department,
     * or a folded 'DIGER' row. The entity carries the department figures, the repeated port-group
     * overall figures, DISTINCTCOUNT and DENSERANK, so the caller can gather rows of one port
     * group by their shared rank.
     */
    @Override
    public List<PortGroupsReportEntity> getTrunkList(CallListReportRequest request) {
        final StringBuilder query = reportQueryBuilder(request);
        // Counts and summed durations are read as int, ratios as double, and averages and costs as
        // float. These JDBC getters return 0 when the column is NULL.
        return jdbcTemplate.query(query.toString(), (rs, rowNum) -> PortGroupsReportEntity.builder().portGroupId(rs.getInt("PORTGROUPNO"))
                                                                                         .trunkName(rs.getString("PORTGROUPNAME")).personnel(rs.getString("PERSONNEL")).legCount(rs.getInt("LEGCOUNT")).callCount(
                rs.getInt("CALLCOUNT"))
                                                                                         .answeredCount(rs.getInt("ANSWEREDCOUNT")).answeredRatio(rs.getDouble("ANSWEREDRATIO"))
                                                                                         .avgAnsweredDuration(rs.getFloat("AVGANSWEREDDURATION")).unansweredCount(rs.getInt("UNANSWEREDCOUNT"))
                                                                                         .unansweredRatio(rs.getDouble("UNANSWEREDRATIO"))
                                                                                         .avgUnansweredDuration(rs.getFloat("AVGUNANSWEREDDURATION"))
                                                                                         .userMissedCount(rs.getInt("USERMISSEDCOUNT")).userMissedRatio(rs.getDouble("USERMISSEDRATIO"))
                                                                                         .shortDurationCount(rs.getInt("SHORTDURATIONCOUNT"))
                                                                                         .shortDurationRatio(rs.getDouble("SHORTDURATIONRATIO")).busyCount(rs.getInt("BUSYCOUNT"))
                                                                                         .busyRatio(rs.getDouble("BUSYRATIO")).faultCount(
                rs.getInt("FAULTCOUNT")).faultRatio(rs.getDouble("FAULTRATIO")).duration(
                rs.getInt("DURATION")).avgDuration(rs.getFloat("AVGDURATION"))
                                                                                         .cost(rs.getFloat("COST")).avgCost(rs.getFloat("AVGCOST")).overallLegCount(rs.getInt("OVERALLLEGCOUNT"))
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
                                                                                         .overallAvgDuration(rs.getFloat("OVERALLAVGDURATION")).overallCost(
                rs.getFloat("OVERALLCOST")).overallAvgCost(rs.getFloat("OVERALLAVGCOST")).
                                                                                         distinctCount(rs.getInt("DISTINCTCOUNT")).denseRank(rs.getInt("DENSERANK")).build());
    }

    /**
     * It returns the grand totals
     * of the all filtered data.
     */
    @Override
    public CountsOfReports getTotal(CallListReportRequest request) {
        // Builds the totals variant, which shares the source, filter and ranking text with the
        // page query.
        StringBuilder query = reportCountQueryBuilder(request);

        // queryForObject expects exactly one row. An aggregate SELECT without GROUP BY always
        // yields one, and when no legs match, its sums are NULL. The numeric getters then read 0,
        // and getString reads null for the busy and fault counts.
        return jdbcTemplate.queryForObject(query.toString(), (rs, rowNum) ->
                CountsOfReports.builder().rCount(rs.getLong("RCOUNT")).legCount(rs.getLong("GRANDLEGCOUNT")).callCount(rs.getLong("GRANDCALLCOUNT")).
                               answeredCallCount(rs.getInt("GRANDANSWEREDCOUNT")).answeredCallRatio(rs.getFloat("GRANDANSWEREDRATIO")).
                               answer10CallSum(rs.getDouble("GRANDAVGANSWEREDDURATION")).unansweredCallCount(rs.getLong("GRANDUNANSWEREDCOUNT")).
                               unansweredCallRatio(rs.getFloat("GRANDUNANSWEREDRATIO")).averageUnansweredTimeSum(rs.getDouble("GRANDAVGUNANSWEREDDURATION")).
                               missedCount(rs.getInt("GRANDUSERMISSEDCOUNT")).missedCallRatio(rs.getFloat("GRANDUSERMISSEDRATIO")).
                               shortDurationCount(rs.getLong("GRANDSHORTDURATIONCOUNT")).shortDurationRatio(rs.getFloat("GRANDSHORTDURATIONRATIO")).
                               busyCount(rs.getString("GRANDBUSYCOUNT")).busyRatio(rs.getFloat("GRANDBUSYRATIO")).
                               faultCounts(rs.getString("GRANDFAULTCOUNT")).faultRatio(rs.getFloat("GRANDFAULTRATIO")).
                               duration(rs.getLong("GRANDDURATION")).avgDuration(rs.getFloat("GRANDAVGDURATION")).
                               cost(rs.getDouble("GRANDCOST")).avgCost(rs.getDouble("GRANDAVGCOST")).build());
    }

    /**
     * It builds the query according to
     * user's choices.
     */
    private StringBuilder reportQueryBuilder(CallListReportRequest request) {
        // FilterSelector supplies separate filter text for the incoming and outgoing sources. Each
        // is appended straight after its own source's FROM and JOIN text.
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        // Holds the DISTINCTCOUNT bounds, empty when neither bound is set. Whether it is empty
        // decides below whether the value filters open with WHERE or AND.
        StringBuilder rowDetailCountFilter = new StringBuilder(unitMinMaxWhereString(request));
        // The final ORDER BY adds the department-level column as a last key, so rows inside one
        // port group are also sorted, whereas the DENSE_RANK key leaves them tied.
        String order = setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()).toString();

        StringBuilder query = new StringBuilder();

        // With a null row limit this produces "DECLARE @limit int =  5; WITH DATA AS ( " followed
        // by the nested SELECT.
        query.append(DECLARE_START).append(Objects.nonNull(request.getRow()) ? request.getRow() : 5).append(";").append(WITH).append(SELECT);

        // Only the source selects differ by direction; everything wrapped around them is the same
        // in all three cases.
        switch (request.getDirection()) {
        case ALL:
            query.append(INNER_SELECT_FOR_INCOMING).append(clauses.getIncoming())
                 .append(UNION).append(INNER_SELECT_FOR_OUTGOING).append(clauses.getOutgoing());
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

        // The order of appends mirrors the SQL nesting. It closes DATA, opens the ranked wrapper
        // with its ORDER BY, adds the filters before the rank is evaluated, closes the wrapper and
        // keeps one page of ranks. With start 20 and length 10 the window is DENSERANK 21 to 30.
        // That is the 21st to 30th port group with all their department rows, however many rows
        // that is.
        query.append(CLOSE_SELECT).append(SELECT_OUTPUT).append(ORDER_BY)
             .append(setDenseRankOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword())).append(CLOSE_DENSE_RANK)
             .append(rowDetailCountFilter).append(addFilterValuesToCount(request, (rowDetailCountFilter.isEmpty() ? " WHERE " : " AND ")))
             .append(CLOSE_OUTPUT).append(" WHERE DENSERANK BETWEEN ").append(request.getStart() + 1)
             .append(" AND ").append(request.getStart() + request.getLength()).append(ORDER_BY).append(order);

        // Logs the full generated SQL text at debug level.
        getLogger().debug("QUERY:: " + query);

        return query;
    }

    /**
     * It builds the query for the grand totals
     * of the filtered data.
     */
    private StringBuilder reportCountQueryBuilder(CallListReportRequest request) {
        // Uses the same source, filter and ranking text as reportQueryBuilder so the totals
        // describe exactly the rows the pages are drawn from. It omits the final sort, which an
        // aggregate does not need.
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        StringBuilder rowDetailCountFilter = new StringBuilder(unitMinMaxWhereString(request));

        StringBuilder query = new StringBuilder();
        query.append(DECLARE_START).append(Objects.nonNull(request.getRow()) ? request.getRow() : 5).append(";").append(WITH).append(SELECT);

        // This direction switch must stay identical to the one in reportQueryBuilder, or the
        // totals would count different legs from the pages.
        switch (request.getDirection()) {
        case ALL:
            query.append(INNER_SELECT_FOR_INCOMING).append(clauses.getIncoming())
                 .append(UNION).append(INNER_SELECT_FOR_OUTGOING).append(clauses.getOutgoing());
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

        // SELECT_GRAND_TOTAL is opened before the ranked wrapper so the wrapper becomes its
        // subquery F. The rank range 0 to Integer.MAX_VALUE keeps every rank. The dense rank is
        // still computed because RCOUNT reads its maximum.
        query.append(CLOSE_SELECT).append(SELECT_GRAND_TOTAL).append(SELECT_OUTPUT).append(ORDER_BY)
             .append(setDenseRankOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword())).append(CLOSE_DENSE_RANK)
             .append(rowDetailCountFilter).append(addFilterValuesToCount(request, (rowDetailCountFilter.isEmpty() ? " WHERE " : " AND ")))
             .append(CLOSE_OUTPUT).append(" WHERE DENSERANK BETWEEN ").append(0).append(" AND ").append(Integer.MAX_VALUE)
             .append(CLOSE_GRAND_TOTAL);

        // Logs the generated totals query at debug level.
        getLogger().debug("QUERY:: " + query);
        return query;
    }

    /**
     * It builds the value range conditions
     * for the overall columns.
     */
    private StringBuilder addFilterValuesToCount(CallListReportRequest request, String whereOrAnd) {
        // The result starts with the connector, so the method returns either nothing or the
        // connector plus conditions. The final comparison detects the case where no condition was
        // appended.
        StringBuilder result = new StringBuilder(whereOrAnd);

        if (request.getValueFilters() != null && !CollectionUtils.isEmpty(request.getValueFilters())) {
            // The loop condition also checks the id, so iteration ends at the first filter whose
            // id is outside 1 to 20, and filters after it are not applied. A list with ids 3, 0, 5
            // yields only the id 3 condition.
            for (int i = 0; i < request.getValueFilters().size() &&
                            request.getValueFilters().get(i).getId() > 0 &&
                            request.getValueFilters().get(i).getId() < 21; i++) {

                // Conditions after the first are joined with AND, so all range filters must hold
                // together.
                result.append(i > 0 ? " AND " : "");

                if (request.getValueFilters().get(i).getId() == 1) {
                    // Each id maps to one overall port-group column, and ids 1 to 20 match sort
                    // indexes 1 to 20 of the order methods. The overall columns are the same on
                    // every row of a group, so a port group is kept or dropped as a whole. For
                    // example, id 1 with min "5" and max "10" adds " (OVERALLCALLCOUNT BETWEEN 5
                    // AND 10)".
                    result.append(" (OVERALLCALLCOUNT BETWEEN ").append(numericValue(request.getValueFilters().get(i).getMin())).append(" AND ")
                          .append(numericValue(request.getValueFilters().get(i).getMax())).append(")");
                }

                if (request.getValueFilters().get(i).getId() == 2) {
                    result.append(" (OVERALLLEGCOUNT BETWEEN ").append(numericValue(request.getValueFilters().get(i).getMin())).append(" AND ")
                          .append(numericValue(request.getValueFilters().get(i).getMax())).append(")");
                }

                if (request.getValueFilters().get(i).getId() == 3) {
                    result.append(" (OVERALLANSWEREDCOUNT BETWEEN ").append(numericValue(request.getValueFilters().get(i).getMin())).append(" AND ")
                          .append(numericValue(request.getValueFilters().get(i).getMax())).append(")");
                }

                if (request.getValueFilters().get(i).getId() == 4) {
                    // Ratio columns hold fractions from 0 to 1, while these bounds arrive as
                    // percentages, so the ratio is multiplied by 100: 0.25 meets min "25". These
                    // bounds go through numericValue like the others.
                    result.append(" (OVERALLANSWEREDRATIO * 100 BETWEEN ").append(numericValue(request.getValueFilters().get(i).getMin())).append(" AND ")
                          .append(numericValue(request.getValueFilters().get(i).getMax())).append(")");
                }

                // Averages such as this one are compared in their own units without scaling,
                // unlike the ratio ids 4, 7, 9, 12, 14 and 16.
                if (request.getValueFilters().get(i).getId() == 5) {
                    result.append(" (OVERALLAVGANSWEREDDURATION BETWEEN ").append(numericValue(request.getValueFilters().get(i).getMin())).append(" AND ")
                          .append(numericValue(request.getValueFilters().get(i).getMax())).append(")");
                }

                if (request.getValueFilters().get(i).getId() == 6) {
                    result.append(" (OVERALLUNANSWEREDCOUNT BETWEEN ").append(numericValue(request.getValueFilters().get(i).getMin())).append(" AND ")
                          .append(numericValue(request.getValueFilters().get(i).getMax())).append(")");
                }

                if (request.getValueFilters().get(i).getId() == 7) {
                    result.append(" (OVERALLUNANSWEREDRATIO * 100 BETWEEN ").append(numericValue(request.getValueFilters().get(i).getMin())).append(" AND ")
                          .append(numericValue(request.getValueFilters().get(i).getMax())).append(")");
                }

                if (request.getValueFilters().get(i).getId() == 8) {
                    result.append(" (OVERALLUSERMISSEDCOUNT BETWEEN ").append(numericValue(request.getValueFilters().get(i).getMin())).append(" AND ")
                          .append(numericValue(request.getValueFilters().get(i).getMax())).append(")");
                }

                if (request.getValueFilters().get(i).getId() == 9) {
                    result.append(" (OVERALLUSERMISSEDRATIO * 100 BETWEEN ").append(numericValue(request.getValueFilters().get(i).getMin())).append(" AND ")
                          .append(numericValue(request.getValueFilters().get(i).getMax())).append(")");
                }

                if (request.getValueFilters().get(i).getId() == 10) {
                    result.append(" (OVERALLAVGUNANSWEREDDURATION BETWEEN ").append(numericValue(request.getValueFilters().get(i).getMin())).append(" AND ")
                          .append(numericValue(request.getValueFilters().get(i).getMax())).append(")");
                }

                if (request.getValueFilters().get(i).getId() == 11) {
                    result.append(" (OVERALLSHORTDURATIONCOUNT BETWEEN ").append(numericValue(request.getValueFilters().get(i).getMin())).append(" AND ")
                          .append(numericValue(request.getValueFilters().get(i).getMax())).append(")");
                }

                if (request.getValueFilters().get(i).getId() == 12) {
                    result.append(" (OVERALLSHORTDURATIONRATIO * 100 BETWEEN ").append(numericValue(request.getValueFilters().get(i).getMin())).append(" AND ")
                          .append(numericValue(request.getValueFilters().get(i).getMax())).append(")");
                }

                if (request.getValueFilters().get(i).getId() == 13) {
                    result.append(" (OVERALLBUSYCOUNT BETWEEN ").append(numericValue(request.getValueFilters().get(i).getMin())).append(" AND ")
                          .append(numericValue(request.getValueFilters().get(i).getMax())).append(")");
                }

                if (request.getValueFilters().get(i).getId() == 14) {
                    result.append(" (OVERALLBUSYRATIO * 100 BETWEEN ").append(numericValue(request.getValueFilters().get(i).getMin())).append(" AND ")
                          .append(numericValue(request.getValueFilters().get(i).getMax())).append(")");
                }

                if (request.getValueFilters().get(i).getId() == 15) {
                    result.append(" (OVERALLFAULTCOUNT BETWEEN ").append(numericValue(request.getValueFilters().get(i).getMin())).append(" AND ")
                          .append(numericValue(request.getValueFilters().get(i).getMax())).append(")");
                }

                if (request.getValueFilters().get(i).getId() == 16) {
                    result.append(" (OVERALLFAULTRATIO * 100 BETWEEN ").append(numericValue(request.getValueFilters().get(i).getMin())).append(" AND ")
                          .append(numericValue(request.getValueFilters().get(i).getMax())).append(")");
                }

                if (request.getValueFilters().get(i).getId() == 17) {
                    // Durations and costs, ids 17 to 20, are likewise compared against the summed
                    // or averaged values as stored, with no unit conversion.
                    result.append(" (OVERALLDURATION BETWEEN ").append(numericValue(request.getValueFilters().get(i).getMin())).append(" AND ")
                          .append(numericValue(request.getValueFilters().get(i).getMax())).append(")");
                }

                if (request.getValueFilters().get(i).getId() == 18) {
                    result.append(" (OVERALLAVGDURATION BETWEEN ").append(numericValue(request.getValueFilters().get(i).getMin())).append(" AND ")
                          .append(numericValue(request.getValueFilters().get(i).getMax())).append(")");
                }


                if (request.getValueFilters().get(i).getId() == 19) {
                    result.append(" (OVERALLCOST BETWEEN ").append(numericValue(request.getValueFilters().get(i).getMin())).append(" AND ")
                          .append(numericValue(request.getValueFilters().get(i).getMax())).append(")");
                }

                if (request.getValueFilters().get(i).getId() == 20) {
                    result.append(" (OVERALLAVGCOST BETWEEN ").append(numericValue(request.getValueFilters().get(i).getMin())).append(" AND ")
                          .append(numericValue(request.getValueFilters().get(i).getMax())).append(")");
                }

            }
        }

        // For example, with unit bounds present the connector is " AND ". If no valid filter
        // follows, result still equals " AND ", so an empty builder is returned instead of a
        // dangling connector.
        return result.toString().equals(whereOrAnd) ? new StringBuilder() : result;
    }

    /**
     * Passes only plain numbers into the SQL text; anything else becomes NULL.
     */
    private String numericValue(String value) {
        // After trimming, accepts an optional minus sign, digits and an optional fraction. " 12.5
        // " gives "12.5", while "1e3", ".5" or "" give NULL. A NULL bound makes the BETWEEN never
        // true, so that filter excludes every port group.
        if (value != null && value.trim().matches("-?\\d+(\\.\\d+)?")) {
            return value.trim();
        }
        return "NULL";
    }

    /**
     * It builds the ordering used
     * for the dense rank of the data.
     */
    private StringBuilder setDenseRankOrderAndSort(Integer rowNo, String orderKeyword) {
        // Builds the DENSE_RANK ordering from port-group level columns only, so the rows of one
        // group tie and share a rank.
        StringBuilder orderKey = new StringBuilder();

        // Index 0 sorts by name, and indexes 1 to 20 sort by the matching overall column with
        // PORTGROUPNAME as tie breaker. A null or out-of-range index, or a keyword other than asc
        // or desc in any letter case, falls back to " PORTGROUPNAME " with no keyword, which SQL
        // sorts ascending.
        if (!Objects.isNull(rowNo) && rowNo >= 0 && rowNo <= 20) {
            if (Objects.nonNull(orderKeyword) && (orderKeyword.equalsIgnoreCase("asc") || orderKeyword.equalsIgnoreCase("desc"))) {
                switch (rowNo) {
                // Only index 0 applies the keyword to the name itself. In the other cases the
                // PORTGROUPNAME tie breaker has no keyword and so sorts ascending. For example,
                // index 4 with "desc" yields " OVERALLANSWEREDRATIO desc, PORTGROUPNAME ".
                case 0:
                    orderKey.append(" PORTGROUPNAME ").append(orderKeyword);
                    break;
                case 1:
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
                orderKey.append(" PORTGROUPNAME ");
            }
        } else {
            orderKey.append(" PORTGROUPNAME ");
        }
        return orderKey;
    }

    /**
     * Builds the outer ORDER BY for the page from the same keys as the dense rank. It adds the
     * department-level column of the chosen measure so departments within a port group are sorted
     * by their own value in the same direction. For example, index 1 with "desc" gives "
     * OVERALLCALLCOUNT desc, PORTGROUPNAME , CALLCOUNT desc".
     */
    private StringBuilder setOrderAndSort(Integer rowNo, String orderKeyword) {
        StringBuilder orderKey = new StringBuilder();

        // Uses the same validation and fallback as setDenseRankOrderAndSort. The leading keys must
        // stay in step with that method, because the page order has to follow the rank order or
        // ranks would appear out of sequence.
        if (!Objects.isNull(rowNo) && rowNo >= 0 && rowNo <= 20) {
            if (Objects.nonNull(orderKeyword) && (orderKeyword.equalsIgnoreCase("asc") || orderKeyword.equalsIgnoreCase("desc"))) {
                switch (rowNo) {
                // For index 0 no department-level key is added, so rows inside a group come back
                // in no defined order.
                case 0:
                    orderKey.append(" PORTGROUPNAME ").append(orderKeyword);
                    break;
                case 1:
                    orderKey.append(" OVERALLCALLCOUNT ").append(orderKeyword).append(", PORTGROUPNAME ")
                            .append(", CALLCOUNT ").append(orderKeyword);
                    break;
                case 2:
                    orderKey.append(" OVERALLLEGCOUNT ").append(orderKeyword).append(", PORTGROUPNAME ")
                            .append(", LEGCOUNT ").append(orderKeyword);
                    break;

                case 3:
                    orderKey.append(" OVERALLANSWEREDCOUNT ").append(orderKeyword).append(", PORTGROUPNAME ")
                            .append(", ANSWEREDCOUNT ").append(orderKeyword);
                    break;
                case 4:
                    orderKey.append(" OVERALLANSWEREDRATIO ").append(orderKeyword).append(", PORTGROUPNAME ")
                            .append(", ANSWEREDRATIO ").append(orderKeyword);
                    break;
                case 5:
                    orderKey.append(" OVERALLAVGANSWEREDDURATION ").append(orderKeyword).append(", PORTGROUPNAME ")
                            .append(", AVGANSWEREDDURATION ").append(orderKeyword);
                    break;
                case 6:
                    orderKey.append(" OVERALLUNANSWEREDCOUNT ").append(orderKeyword).append(", PORTGROUPNAME ")
                            .append(", UNANSWEREDCOUNT ").append(orderKeyword);
                    break;
                case 7:
                    orderKey.append(" OVERALLUNANSWEREDRATIO ").append(orderKeyword).append(", PORTGROUPNAME ")
                            .append(", UNANSWEREDRATIO ").append(orderKeyword);
                    break;
                case 8:
                    orderKey.append(" OVERALLUSERMISSEDCOUNT ").append(orderKeyword).append(", PORTGROUPNAME ")
                            .append(", USERMISSEDCOUNT ").append(orderKeyword);
                    break;
                case 9:
                    orderKey.append(" OVERALLUSERMISSEDRATIO ").append(orderKeyword).append(", PORTGROUPNAME ")
                            .append(", USERMISSEDRATIO ").append(orderKeyword);
                    break;
                case 10:
                    orderKey.append(" OVERALLAVGUNANSWEREDDURATION ").append(orderKeyword).append(", PORTGROUPNAME ")
                            .append(", AVGUNANSWEREDDURATION ").append(orderKeyword);
                    break;
                case 11:
                    orderKey.append(" OVERALLSHORTDURATIONCOUNT ").append(orderKeyword).append(", PORTGROUPNAME ")
                            .append(", SHORTDURATIONCOUNT ").append(orderKeyword);
                    break;
                case 12:
                    orderKey.append(" OVERALLSHORTDURATIONRATIO ").append(orderKeyword).append(", PORTGROUPNAME ")
                            .append(", SHORTDURATIONRATIO ").append(orderKeyword);
                    break;
                case 13:
                    orderKey.append(" OVERALLBUSYCOUNT ").append(orderKeyword).append(", PORTGROUPNAME ")
                            .append(", BUSYCOUNT ").append(orderKeyword);
                    break;
                case 14:
                    orderKey.append(" OVERALLBUSYRATIO ").append(orderKeyword).append(", PORTGROUPNAME ")
                            .append(", BUSYRATIO ").append(orderKeyword);
                    break;
                case 15:
                    orderKey.append(" OVERALLFAULTCOUNT ").append(orderKeyword).append(", PORTGROUPNAME ")
                            .append(", FAULTCOUNT ").append(orderKeyword);
                    break;
                case 16:
                    orderKey.append(" OVERALLFAULTRATIO ").append(orderKeyword).append(", PORTGROUPNAME ")
                            .append(", FAULTRATIO ").append(orderKeyword);
                    break;
                case 17:
                    orderKey.append(" OVERALLDURATION ").append(orderKeyword).append(", PORTGROUPNAME ")
                            .append(", DURATION ").append(orderKeyword);
                    break;
                case 18:
                    orderKey.append(" OVERALLAVGDURATION ").append(orderKeyword).append(", PORTGROUPNAME ")
                            .append(", AVGDURATION ").append(orderKeyword);
                    break;
                case 19:
                    orderKey.append(" OVERALLCOST ").append(orderKeyword).append(", PORTGROUPNAME ")
                            .append(", COST ").append(orderKeyword);
                    break;
                case 20:
                    orderKey.append(" OVERALLAVGCOST ").append(orderKeyword).append(", PORTGROUPNAME ")
                            .append(", AVGCOST ").append(orderKeyword);
                    break;
                default:
                    orderKey.append(" PORTGROUPNAME ");
                }
            } else {
                orderKey.append(" PORTGROUPNAME ");
            }
        } else {
            orderKey.append(" PORTGROUPNAME ");
        }
        return orderKey;
    }

    /**
     * It builds the condition on the
     * number of distinct departments.
     */
    private StringBuilder unitMinMaxWhereString(CallListReportRequest request) {
        // Builds a WHERE on DISTINCTCOUNT, the number of departments in a port group counted
        // before folding, so the bounds act on the real department count rather than on the rows
        // shown. Min 2 and max 4 give " WHERE  DISTINCTCOUNT >= 2 AND  DISTINCTCOUNT <= 4". Only
        // max 4 gives " WHERE  DISTINCTCOUNT <= 4".
        StringBuilder whereClause = new StringBuilder();

        // With no bound this returns an empty builder, which makes addFilterValuesToCount open
        // with its own WHERE.
        if (request.getUnitMin() == null && request.getUnitMax() == null) {
            return whereClause;
        }
        whereClause.append(" WHERE ");

        if (request.getUnitMin() != null) {
            whereClause.append(" DISTINCTCOUNT >= ").append(request.getUnitMin());
        }

        if (request.getUnitMax() != null) {
            // The AND is needed only when a min condition already precedes the max condition.
            if (request.getUnitMin() != null) {
                whereClause.append(" AND ");
            }
            whereClause.append(" DISTINCTCOUNT <= ").append(request.getUnitMax());
        }
        return whereClause;
    }

    /**
     * Spring supplies the JdbcTemplate through this single constructor.
     */
    public PortGroupsDetailsDepartmentRepository(final JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

}
