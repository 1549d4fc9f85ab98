/*
 * Builds and runs one SQL Server report query that groups incoming and internal call legs by hunt
 * group and by the callee's company. It returns one page of rows and a separate grand-total row.
 * reportBuilder and reportTotalBuilder join the fixed SQL fragments held in fields with pieces
 * taken from the request: FilterSelector filter text, the @limit row cap, unit-count bounds,
 * value-range filters and ordering. getCallList maps each row of the paged query into a
 * HuntCalleeEntity. getTotal wraps the same ranked data in an aggregate to get sums and the rank
 * count used for paging. Both builders share the CTE text, so changing any fragment changes both
 * queries.
 */
package com.evberex.communicationsuite.repositories.reports.grid.hunt.callee.group;

import com.evberex.communicationsuite.models.entities.reports.grid.hunt.HuntCalleeEntity;
import com.evberex.communicationsuite.models.entities.reports.summary.CountsOfHuntGroupReport;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.hunt.callee.group.IHuntCalleeCompanyGroupRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.List;
import java.util.Objects;

import lombok.val;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;

/**
 * Registered as a Spring repository bean. Per-call state lives only in local builders: the
 * fragment fields are only passed to append and are never modified here, so concurrent calls do
 * not interfere through them.
 */
@Repository
public class HuntCalleeCompanyGroupRepository implements IHuntCalleeCompanyGroupRepository, LoggerSupport {

    /**
     * Runs both queries and maps result rows by column alias; the constructor assigns it once.
     */
    private JdbcTemplate jdbcTemplate;

    /**
     * Joins the incoming and internal branches without removing duplicates, so every call leg row
     * reaches the per-callee sums.
     */
    private final StringBuilder union                            = new StringBuilder(" UNION ALL ");
    private final StringBuilder declareStart                     = new StringBuilder("DECLARE @limit int =  ");
    /**
     * Starts the DATA common table expression, which the ranking layers read from. The semicolon
     * appended after the DECLARE is required, because T-SQL needs the statement before a WITH to
     * be terminated. Its closing parenthesis is the last character of closeSelect.
     */
    private final StringBuilder with                             = new StringBuilder("" + " WITH DATA AS ( ");
    /**
     * One row per incoming call leg, with the callee joined through Users to its default
     * department, site and company. External columns carry the leg: LEGCOUNT is 1, ANSWERED is 1
     * when ANSWERCODE is 10, and SHORTDURATIONCOUNT is 1 when ANSWERCODE is 30 and ISFAULT is 0.
     * Internal columns are zero, and TOTAL columns repeat the external values. PERSONNEL is
     * '0Unanswered' when HUNTGROUPID equals the callee's USERID. Otherwise it is company name,
     * '-', company id, for example 'Sales-12', and a null name gives ' -12'. The text ends after
     * the joins, so a WHERE clause must follow.
     */
    private final StringBuilder innerSelectForIncoming           = new StringBuilder("" +
        " SELECT " +
        " HUNTGROUPID, " +
        " CASE WHEN HUNTGROUPID = u.USERID THEN '0Unanswered' ELSE CONCAT(CONCAT(COALESCE(COMPANYNAME, ' '), '-'), c.COMPANYID) END PERSONNEL, " +
        " CASE WHEN HUNTGROUPID IS NULL " +
        " OR HUNTGROUPID = 0 " +
        " OR (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = ic.HUNTGROUPID) != 2 THEN 'NON-HUNT-GROUP' ELSE " +
        " (SELECT FIRSTNAME FROM Users u2 WHERE u2.USERID = ic.HUNTGROUPID) " +
        " END AS HUNTGROUP, " +
        " CASE WHEN HUNTGROUPID IS NOT NULL " +
        " AND HUNTGROUPID != 0 " +
        " AND (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = ic.HUNTGROUPID) = 2 THEN '2HUNT-GROUP' ELSE '1NON-HUNT-GROUP' END " +
        " HUNTTYPE, " +
        "   1                              AS LEGCOUNT, " +
        " CASE WHEN (ANSWERCODE = 10) THEN 1 ELSE 0 END " +
        " ANSWERED, " +
        " CASE WHEN (ANSWERCODE=30) AND ISFAULT=0 THEN 1 ELSE 0 END SHORTDURATIONCOUNT, " +
        " CASE WHEN ISFAULT = 1 THEN " +
        " 1 " +
        " ELSE 0   " +
        " END FAULTCOUNT, " +
        " DURATION, " +
        "   0                              AS INTERNALLEGCOUNT, " +
        "   0                              AS INTERNALANSWERED, " +
        "   0                              AS INTERNALSHORTDURATIONCOUNT, " +
        "   0                              AS INTERNALFAULTCOUNT, " +
        "   0                              AS INTERNALDURATION, " +
        "   1                              AS TOTALLEGCOUNT, " +
        " CASE WHEN (ANSWERCODE = 10) THEN 1 ELSE 0 END " +
        " TOTALANSWERED, " +
        " CASE WHEN (ANSWERCODE=30) AND ISFAULT=0 THEN 1 ELSE 0 END TOTALSHORTDURATIONCOUNT, " +
        " CASE WHEN ISFAULT = 1 THEN " +
        " 1 " +
        " ELSE 0   " +
        " END TOTALFAULTCOUNT, " +
        " DURATION AS TOTALDURATION, " +
        " u.USERID, " +
        " EMPLOYEERECORDNUMBER, " +
        " TITLE, " +
        " DEPARTMENTNAME, " +
        " SITENAME, " +
        " COMPANYNAME, " +
        " d.DEPARTMENTID, " +
        " s.SITEID, " +
        " c.COMPANYID " +
        " FROM Incomingcalls ic " +
        " LEFT JOIN Users u ON u.USERID = ic.USERID " +
        " LEFT JOIN Department d ON d.DEPARTMENTID = u.DEFAULTDEPARTMENTID " +
        " LEFT JOIN Sites s ON s.SITEID = u.DEFAULTSITEID " +
        " LEFT JOIN Company c ON c.COMPANYID = s.COMPANYID ");
    /**
     * Mirror of the incoming branch for internal calls, joined on ENDUSERID and read with a NOLOCK
     * hint. Here the external columns are zero, the INTERNAL columns carry the leg, and the TOTAL
     * columns carry it again. After UNION ALL each TOTAL sum therefore equals external plus
     * internal. For example, 3 incoming and 2 internal legs for one callee give LEGCOUNT 3,
     * INTERNALLEGCOUNT 2 and TOTALLEGCOUNT 5. The column order must match innerSelectForIncoming
     * exactly, because UNION ALL pairs columns by position.
     */
    private final StringBuilder innerSelectForEndInternal         = new StringBuilder("" +
        " SELECT " +
        " HUNTGROUPID, " +
        " CASE WHEN HUNTGROUPID = u.USERID THEN '0Unanswered' ELSE CONCAT(CONCAT(COALESCE(COMPANYNAME, ' '), '-'), c.COMPANYID) END PERSONNEL, " +
        " CASE WHEN HUNTGROUPID IS NULL " +
        " OR HUNTGROUPID = 0 " +
        " OR (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = inte.HUNTGROUPID) != 2 THEN 'NON-HUNT-GROUP' ELSE " +
        " (SELECT FIRSTNAME FROM Users u2 WHERE u2.USERID = inte.HUNTGROUPID) " +
        " END AS HUNTGROUP, " +
        " CASE WHEN HUNTGROUPID IS NOT NULL " +
        " AND HUNTGROUPID != 0 " +
        " AND (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = inte.HUNTGROUPID) = 2 THEN '2HUNT-GROUP' ELSE '1NON-HUNT-GROUP' END " +
        " HUNTTYPE, " +
        "   0                     AS LEGCOUNT, " +
        "   0                     AS ANSWERED, " +
        "   0                     AS SHORTDURATIONCOUNT, " +
        "   0                     AS FAULTCOUNT, " +
        "   0                     AS DURATION, " +
        "   1                     AS INTERNALLEGCOUNT, " +
        " CASE WHEN (ANSWERCODE = 10) THEN 1 ELSE 0 END " +
        " INTERNALANSWERED, " +
        " CASE WHEN (ANSWERCODE=30) AND ISFAULT=0 THEN 1 ELSE 0 END INTERNALSHORTDURATIONCOUNT, " +
        " CASE WHEN ISFAULT = 1 THEN " +
        " 1 " +
        " ELSE 0   " +
        " END INTERNALFAULTCOUNT, " +
        " DURATION   AS INTERNALDURATION, " +
        "   1                     AS TOTALLEGCOUNT, " +
        " CASE WHEN (ANSWERCODE = 10) THEN 1 ELSE 0 END " +
        " TOTALANSWERED, " +
        " CASE WHEN (ANSWERCODE=30) AND ISFAULT=0 THEN 1 ELSE 0 END TOTALSHORTDURATIONCOUNT, " +
        " CASE WHEN ISFAULT = 1 THEN " +
        " 1 " +
        " ELSE 0   " +
        " END TOTALFAULTCOUNT, " +
        " DURATION   AS TOTALDURATION, " +
        " u.USERID, " +
        " EMPLOYEERECORDNUMBER, " +
        " TITLE, " +
        " DEPARTMENTNAME, " +
        " SITENAME, " +
        " COMPANYNAME, " +
        " d.DEPARTMENTID, " +
        " s.SITEID, " +
        " c.COMPANYID " +
        " FROM Internalcalls inte WITH (NOLOCK) " +
        " LEFT JOIN Users u ON u.USERID = inte.ENDUSERID " +
        " LEFT JOIN Department d ON d.DEPARTMENTID = u.DEFAULTDEPARTMENTID " +
        " LEFT JOIN Sites s ON s.SITEID = u.DEFAULTSITEID " +
        " LEFT JOIN Company c ON c.COMPANYID = s.COMPANYID ");
    private final StringBuilder select                           = new StringBuilder("" +
        " SELECT " +
        " HUNTGROUPID, " +
        " HUNTGROUP, " +
        " HUNTTYPE, " +
        " CASE WHEN ROWNOS = @limit THEN 'DIGER' ELSE PERSONNEL END PERSONNEL, " +
        " SUM(LEGCOUNT) LEGCOUNT, " +
        " SUM(ANSWERED) ANSWERED, " +
        " SUM(SHORTDURATIONCOUNT) SHORTDURATIONCOUNT, " +
        " SUM(FAULTCOUNT) FAULTCOUNT, " +
        " SUM(DURATION) DURATION, " +
        " CASE WHEN (SUM(ANSWERED)) > 0 THEN CAST(SUM(DURATION) / SUM(ANSWERED) AS DECIMAL(19, 4)) ELSE 0 END AVGDURATION, " +
        " SUM(INTERNALLEGCOUNT) INTERNALLEGCOUNT, " +
        " SUM(INTERNALANSWERED) INTERNALANSWERED, " +
        " SUM(INTERNALSHORTDURATIONCOUNT) INTERNALSHORTDURATIONCOUNT, " +
        " SUM(INTERNALFAULTCOUNT) INTERNALFAULTCOUNT, " +
        " SUM(INTERNALDURATION) INTERNALDURATION, " +
        " CASE WHEN (SUM(INTERNALANSWERED)) > 0 THEN CAST(SUM(INTERNALDURATION) / SUM(INTERNALANSWERED) AS DECIMAL(19, 4)) ELSE 0 END INTERNALAVGDURATION, " +
        " SUM(TOTALLEGCOUNT) TOTALLEGCOUNT, " +
        " SUM(TOTALANSWERED) TOTALANSWERED, " +
        " SUM(TOTALSHORTDURATIONCOUNT) TOTALSHORTDURATIONCOUNT, " +
        " SUM(TOTALFAULTCOUNT) TOTALFAULTCOUNT, " +
        " SUM(TOTALDURATION) TOTALDURATION, " +
        " CASE WHEN (SUM(TOTALANSWERED)) > 0 THEN CAST(SUM(TOTALDURATION) / SUM(TOTALANSWERED) AS DECIMAL(19, 4)) ELSE 0 END TOTALAVGDURATION, " +
        " OVERALLLEGCOUNT, " +
        " OVERALLANSWERED, " +
        " OVERALLSHORTDURATIONCOUNT, " +
        " OVERALLFAULTCOUNT, " +
        " OVERALLDURATION, " +
        " OVERALLAVGDURATION, " +
        " OVERALLINTERNALLEGCOUNT, " +
        " OVERALLINTERNALANSWERED, " +
        " OVERALLINTERNALSHORTDURATIONCOUNT, " +
        " OVERALLINTERNALFAULTCOUNT, " +
        " OVERALLINTERNALDURATION, " +
        " OVERALLINTERNALAVGDURATION, " +
        " OVERALLTOTALLEGCOUNT, " +
        " OVERALLTOTALANSWERED, " +
        " OVERALLTOTALSHORTDURATIONCOUNT, " +
        " OVERALLTOTALFAULTCOUNT, " +
        " OVERALLTOTALDURATION, " +
        " OVERALLTOTALAVGDURATION, " +
        " CASE WHEN ROWNOS = @limit THEN '0' ELSE COMPANYNAME END COMPANYNAME, " +
        " CASE WHEN ROWNOS = @limit THEN '0' ELSE COMPANYID END COMPANYID, " +
        " DISTINCTCOUNT " +
        " FROM ( " +
        " SELECT " +
        " *, " +
        " SUM(LEGCOUNT) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT)         AS OVERALLLEGCOUNT, " +
        " SUM(ANSWERED) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT)         AS OVERALLANSWERED, " +
        " SUM(SHORTDURATIONCOUNT) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT)         AS OVERALLSHORTDURATIONCOUNT, " +
        " SUM(FAULTCOUNT) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT)         AS OVERALLFAULTCOUNT, " +
        " SUM(DURATION) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT)         AS OVERALLDURATION, " +
        " CASE WHEN (SUM(ANSWERED) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT)) > 0 " +
        " THEN CAST(SUM(DURATION) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT) / (SUM(ANSWERED) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT)) AS DECIMAL(19, 4)) " +
        " ELSE 0 END AS OVERALLAVGDURATION, " +
        " SUM(INTERNALLEGCOUNT) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT) AS OVERALLINTERNALLEGCOUNT, " +
        " SUM(INTERNALANSWERED) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT) AS OVERALLINTERNALANSWERED, " +
        " SUM(INTERNALSHORTDURATIONCOUNT) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT) AS OVERALLINTERNALSHORTDURATIONCOUNT, " +
        " SUM(INTERNALFAULTCOUNT) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT) AS OVERALLINTERNALFAULTCOUNT, " +
        " SUM(INTERNALDURATION) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT) AS OVERALLINTERNALDURATION, " +
        " CASE WHEN (SUM(INTERNALANSWERED) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT)) > 0 " +
        " THEN CAST(SUM(INTERNALDURATION) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT) / (SUM(INTERNALANSWERED) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT)) AS DECIMAL(19, 4)) " +
        " ELSE 0 END AS OVERALLINTERNALAVGDURATION, " +
        " SUM(TOTALLEGCOUNT) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT)    AS OVERALLTOTALLEGCOUNT, " +
        " SUM(TOTALANSWERED) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT)    AS OVERALLTOTALANSWERED, " +
        " SUM(TOTALSHORTDURATIONCOUNT) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT)    AS OVERALLTOTALSHORTDURATIONCOUNT, " +
        " SUM(TOTALFAULTCOUNT) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT)    AS OVERALLTOTALFAULTCOUNT, " +
        " SUM(TOTALDURATION) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT)    AS OVERALLTOTALDURATION, " +
        " CASE WHEN (SUM(TOTALANSWERED) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT)) > 0 " +
        " THEN CAST(SUM(TOTALDURATION) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT) / (SUM(TOTALANSWERED) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT)) AS DECIMAL(19, 4)) " +
        " ELSE 0 END AS OVERALLTOTALAVGDURATION " +
        " FROM (SELECT " +
        " *, " +
        " CASE WHEN ROWNO > @limit THEN @limit ELSE ROWNO END AS ROWNOS, " +
        " MAX(ROWNO) OVER (PARTITION BY HUNTGROUP)     AS DISTINCTCOUNT " +
        " FROM ( " +
        " SELECT " +
        " *, " +
        " ROW_NUMBER() OVER (PARTITION BY HUNTGROUP ORDER BY PERSONNEL, HUNTGROUPID) AS ROWNO " +
        " FROM " +
        " (SELECT DISTINCT " +
        " PERSONNEL, " +
        " HUNTGROUPID, " +
        " HUNTGROUP, " +
        " HUNTTYPE, " +
        " SUM(LEGCOUNT) OVER (PARTITION BY HUNTGROUP, HUNTTYPE, PERSONNEL)         AS LEGCOUNT, " +
        " SUM(ANSWERED) OVER (PARTITION BY HUNTGROUP, HUNTTYPE, PERSONNEL)         AS ANSWERED, " +
        " SUM(SHORTDURATIONCOUNT) OVER (PARTITION BY HUNTGROUP, HUNTTYPE, PERSONNEL)         AS SHORTDURATIONCOUNT, " +
        " SUM(FAULTCOUNT) OVER (PARTITION BY HUNTGROUP, HUNTTYPE, PERSONNEL)         AS FAULTCOUNT, " +
        " SUM(DURATION) OVER (PARTITION BY HUNTGROUP, HUNTTYPE, PERSONNEL)         AS DURATION, " +
        " SUM(INTERNALLEGCOUNT) OVER (PARTITION BY HUNTGROUP, HUNTTYPE, PERSONNEL) AS INTERNALLEGCOUNT, " +
        " SUM(INTERNALANSWERED) OVER (PARTITION BY HUNTGROUP, HUNTTYPE, PERSONNEL) AS INTERNALANSWERED, " +
        " SUM(INTERNALSHORTDURATIONCOUNT) OVER (PARTITION BY HUNTGROUP, HUNTTYPE, PERSONNEL) AS INTERNALSHORTDURATIONCOUNT, " +
        " SUM(INTERNALFAULTCOUNT) OVER (PARTITION BY HUNTGROUP, HUNTTYPE, PERSONNEL) AS INTERNALFAULTCOUNT, " +
        " SUM(INTERNALDURATION) OVER (PARTITION BY HUNTGROUP, HUNTTYPE, PERSONNEL) AS INTERNALDURATION, " +
        " SUM(TOTALLEGCOUNT) OVER (PARTITION BY HUNTGROUP, HUNTTYPE, PERSONNEL)    AS TOTALLEGCOUNT, " +
        " SUM(TOTALANSWERED) OVER (PARTITION BY HUNTGROUP, HUNTTYPE, PERSONNEL)    AS TOTALANSWERED, " +
        " SUM(TOTALSHORTDURATIONCOUNT) OVER (PARTITION BY HUNTGROUP, HUNTTYPE, PERSONNEL)    AS TOTALSHORTDURATIONCOUNT, " +
        " SUM(TOTALFAULTCOUNT) OVER (PARTITION BY HUNTGROUP, HUNTTYPE, PERSONNEL)    AS TOTALFAULTCOUNT, " +
        " SUM(TOTALDURATION) OVER (PARTITION BY HUNTGROUP, HUNTTYPE, PERSONNEL)    AS TOTALDURATION, " +
        " COMPANYNAME, " +
        " COMPANYID " +
        " FROM ( ");
    private final StringBuilder closeSelect                      = new StringBuilder("" +
        " ) A " +
        " ) B " +
        " ) C " +
        " ) D " +
        " )  E " +
        " GROUP BY CASE WHEN ROWNOS = @limit THEN 'DIGER' ELSE PERSONNEL END, HUNTGROUPID, HUNTGROUP, HUNTTYPE, OVERALLLEGCOUNT, OVERALLANSWERED, OVERALLFAULTCOUNT, OVERALLSHORTDURATIONCOUNT, OVERALLDURATION, OVERALLAVGDURATION, OVERALLINTERNALLEGCOUNT, OVERALLINTERNALANSWERED, OVERALLINTERNALSHORTDURATIONCOUNT, OVERALLINTERNALFAULTCOUNT, OVERALLINTERNALDURATION, OVERALLINTERNALAVGDURATION, OVERALLTOTALLEGCOUNT, OVERALLTOTALANSWERED, OVERALLTOTALSHORTDURATIONCOUNT, OVERALLTOTALFAULTCOUNT, OVERALLTOTALDURATION, OVERALLTOTALAVGDURATION, CASE WHEN ROWNOS = @limit THEN '0' ELSE COMPANYNAME END, CASE WHEN ROWNOS = @limit THEN '0' ELSE COMPANYID END, DISTINCTCOUNT) ");
    /**
     * Opens the ranking layer. Each DATA row gets a DENSE_RANK whose ORDER BY is appended from
     * setDenseRankOrderAndSort right after orderBy.
     */
    private final StringBuilder selectOutput                     = new StringBuilder("" + " SELECT * FROM (SELECT *, DENSE_RANK() OVER ( ");
    /**
     * Ends the ranking window. A WHERE appended after RANKEDDATA belongs to this same SELECT, so
     * rows are filtered before DENSE_RANK is computed and the ranks of the surviving hunt groups
     * stay gapless for paging.
     */
    private final StringBuilder closeDenseRank                   = new StringBuilder("" +
        " ) AS DENSERANK FROM (SELECT * FROM DATA) RANKEDDATA ");
    /**
     * Closes the ranked subquery so the page window on DENSERANK can go in an outer WHERE. A
     * window result cannot be filtered in the WHERE of the query that computes it.
     */
    private final StringBuilder closeOutput                      = new StringBuilder("" + " ) DATAWRAPPER ");
    /**
     * Aggregate wrapper for the count query. It sums each measure over all ranked rows and takes
     * MAX(DENSERANK) as RCOUNT, the number of distinct ranks. Averages divide summed duration by
     * the summed answered count and fall back to 0 when nothing was answered; for example,
     * GRANDDURATION 900 over GRANDANSWERED 6 gives 150. With no GROUP BY it returns exactly one
     * row, even when no data matches.
     */
    private final StringBuilder selectGrandTotal                 = new StringBuilder("" +
        " SELECT " +
        " MAX(DENSERANK) AS RCOUNT, " +
        " SUM(LEGCOUNT) AS GRANDLEGCOUNT, " +
        " SUM(ANSWERED)         AS GRANDANSWERED, " +
        " SUM(SHORTDURATIONCOUNT)         AS GRANDSHORTDURATIONCOUNT, " +
        " SUM(FAULTCOUNT)         AS GRANDFAULTCOUNT, " +
        " SUM(DURATION)         AS GRANDDURATION, " +
        " CASE WHEN (SUM(ANSWERED)) > 0 THEN CAST(SUM(DURATION) / (SUM(ANSWERED)) AS DECIMAL(19, 4)) ELSE 0 END AS GRANDAVGDURATION, " +
        " SUM(INTERNALLEGCOUNT) AS GRANDINTERNALLEGCOUNT, " +
        " SUM(INTERNALANSWERED) AS GRANDINTERNALANSWERED, " +
        " SUM(INTERNALSHORTDURATIONCOUNT) AS GRANDINTERNALSHORTDURATIONCOUNT, " +
        " SUM(INTERNALFAULTCOUNT) AS GRANDINTERNALFAULTCOUNT, " +
        " SUM(INTERNALDURATION) AS GRANDINTERNALDURATION, " +
        " CASE WHEN (SUM(INTERNALANSWERED)) > 0 THEN CAST(SUM(INTERNALDURATION) / (SUM(INTERNALANSWERED)) AS DECIMAL(19, 4)) ELSE 0 END AS GRANDINTERNALAVGDURATION, " +
        " SUM(TOTALLEGCOUNT)    AS GRANDTOTALLEGCOUNT, " +
        " SUM(TOTALANSWERED)    AS GRANDTOTALANSWERED, " +
        " SUM(TOTALSHORTDURATIONCOUNT)    AS GRANDTOTALSHORTDURATIONCOUNT, " +
        " SUM(TOTALFAULTCOUNT)    AS GRANDTOTALFAULTCOUNT, " +
        " SUM(TOTALDURATION)    AS GRANDTOTALDURATION, " +
        " CASE WHEN (SUM(TOTALANSWERED)) > 0 THEN CAST(SUM(TOTALDURATION) / (SUM(TOTALANSWERED)) AS DECIMAL(19, 4)) ELSE 0 END AS GRANDTOTALAVGDURATION " +
        " FROM ( ");
    /**
     * Alias for the derived table the grand total reads from; it closes the parenthesis left open
     * at the end of selectGrandTotal.
     */
    private final StringBuilder closeGrandTotal                  = new StringBuilder("" + " ) F ");
    /**
     * Shared ORDER BY keyword, used both inside the DENSE_RANK window and for the final row order
     * of the page.
     */
    private final StringBuilder orderBy                          = new StringBuilder(" ORDER BY ");
    /**
     * Runs the paged report query and maps each row to a HuntCalleeEntity. A null or empty
     * PERSONNEL or HUNTGROUP becomes '?'. getLong, getInt and getDouble return 0 for SQL NULL, so
     * a missing measure reads as zero. 'DIGER' rows report company id 0 from their '0' value.
     * DENSERANK on each entity tells the caller which ranked hunt group the row belongs to.
     */
    @Override
    public List<HuntCalleeEntity> getCallList(CallListReportRequest reportInput) {
        // Builds a new query for this request; nothing is cached between calls.
        val query = reportBuilder(reportInput);
        // The column names read here must match the aliases of the outermost select and of the
        // ranking layer, such as DENSERANK. An unknown name raises an SQLException, which
        // JdbcTemplate rethrows as a DataAccessException.
        List<HuntCalleeEntity> test = jdbcTemplate.query(query.toString(), (rs, rowNum) ->
            HuntCalleeEntity.builder()
                            .personnel(org.springframework.util.StringUtils.isEmpty(rs.getString("PERSONNEL")) ? "?" : rs.getString("PERSONNEL"))
                            .huntId(rs.getLong("HUNTGROUPID"))
                            .huntGroup(org.springframework.util.StringUtils.isEmpty(rs.getString("HUNTGROUP")) ? "?" : rs.getString("HUNTGROUP"))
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

        // The list is empty when no rank falls inside the requested page, for example when start
        // is at or beyond the RCOUNT from getTotal.
        return test;
    }

    /**
     * Runs the count query and maps its single aggregate row into CountsOfHuntGroupReport.
     * queryForObject needs exactly one row, which the ungrouped aggregate supplies. With no
     * matching data the SUMs and MAX are NULL and map to 0, so rCount is 0.
     */
    @Override
    public CountsOfHuntGroupReport getTotal(CallListReportRequest reportInput) {
        // Uses the same filters and rank order as getCallList but spans every rank, so the totals
        // cover all pages rather than one.
        val query = reportTotalBuilder(reportInput);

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

    private StringBuilder reportBuilder(CallListReportRequest request) {
        // Filter text built from the request for each table. getIncoming follows the incoming
        // branch and getInternalEnd follows the internal one. Each must leave an open WHERE
        // condition, because an AND term is appended right after it.
        val clauses = FilterSelector.createWhereClause(request);
        // Unit bounds on DISTINCTCOUNT, possibly empty. Whether it is empty decides whether the
        // value filters begin with WHERE or AND.
        val        rowDetailCountFilter = new StringBuilder(unitMinMaxWhereString(request));

        // Final sort for the page. It differs from the dense-rank order by also sorting the
        // company rows within each hunt group by their own measure.
        String order = (setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword())).toString();
        StringBuilder query = new StringBuilder();
        // @limit defaults to 5 when the request gives no row count. With 0, every ROWNO exceeds
        // the cap and all of a group's rows merge into 'DIGER'. getStart and getLength are unboxed
        // with intValue, so both must be non-null. The appended USERTYPE = 2 terms keep only legs
        // whose HUNTGROUPID resolves to a user with USERTYPE 2.
        query.append(declareStart).append(Objects.nonNull(request.getRow()) ? request.getRow().intValue() : 5).append(";").append(with)
             .append(select)
             .append(innerSelectForIncoming).append(clauses.getIncoming()).append(" AND (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = ic.HUNTGROUPID) = 2 ")
             .append(union).append(innerSelectForEndInternal).append(clauses.getInternalEnd()).append(" AND (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = inte.HUNTGROUPID) = 2 ").append(closeSelect)
             .append(selectOutput).append(orderBy)
             .append(setDenseRankOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
             .append(closeDenseRank).append(rowDetailCountFilter).append(addFilterValuesToCount(request, (rowDetailCountFilter.isEmpty() ? " WHERE " : " AND ")))
             .append(closeOutput)
             .append(" WHERE DENSERANK BETWEEN ").append(request.getStart().intValue() + 1).append(" AND ")
             .append(request.getStart().intValue() + request.getLength().intValue())
             .append(orderBy).append(order);
        // Logs the complete SQL, including the values appended from the request, at debug level.
        getLogger().debug("QUERY:: " + query);
        return query;
    }

    /**
     * Builds the count query from the same CTE, filters and dense-rank order as reportBuilder,
     * wrapped in selectGrandTotal. The page window becomes DENSERANK BETWEEN 0 AND
     * Integer.MAX_VALUE, so every rank passes. No final ORDER BY is added, since the aggregate
     * yields a single row. The filters and rank order must stay identical to reportBuilder, or
     * RCOUNT will not match the number of hunt groups the pages can reach.
     */
    private StringBuilder reportTotalBuilder(CallListReportRequest request) {
        val clauses               = FilterSelector.createWhereClause(request);
        val rowDetailCountFilter = new StringBuilder(unitMinMaxWhereString(request));

        StringBuilder query = new StringBuilder();
        // selectGrandTotal comes before selectOutput, so the whole ranked result becomes the FROM
        // source of the aggregate, closed by closeGrandTotal.
        query.append(declareStart).append(Objects.nonNull(request.getRow()) ? request.getRow().intValue() : 5).append(";").append(with)
             .append(select)
             .append(innerSelectForIncoming).append(clauses.getIncoming()).append(" AND (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = ic.HUNTGROUPID) = 2 ")
             .append(union).append(innerSelectForEndInternal).append(clauses.getInternalEnd()).append(" AND (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = inte.HUNTGROUPID) = 2 ").append(closeSelect)
             .append(selectGrandTotal).append(selectOutput).append(orderBy)
             .append(setDenseRankOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
             .append(closeDenseRank).append(rowDetailCountFilter).append(addFilterValuesToCount(request, (rowDetailCountFilter.isEmpty() ? " WHERE " : " AND ")))
             .append(closeOutput)
             .append(" WHERE DENSERANK BETWEEN ").append(0).append(" AND ").append(Integer.MAX_VALUE)
             .append(closeGrandTotal);
        getLogger().debug("COUNT QUERY:: " + query);
        return query;
    }

    private StringBuilder unitMinMaxWhereString(CallListReportRequest request) {
        StringBuilder whereClause = new StringBuilder();
        if (request.getUnitMin() == null && request.getUnitMax() == null) {
            return whereClause;
        } else {
            whereClause.append(" WHERE ");
            if (request.getUnitMin() != null) {
                whereClause.append(" DISTINCTCOUNT >= ").append(request.getUnitMin());
            }
            // The AND is written only when a minimum comparison already precedes the maximum.
            if (request.getUnitMax() != null) {
                if (request.getUnitMin() != null) {
                    whereClause.append(" AND ");
                }
                whereClause.append(" DISTINCTCOUNT <= ").append(request.getUnitMax());
            }
        } return whereClause;
    }

    /**
     * Turns the request's value filters into BETWEEN conditions on the OVERALL columns, prefixed
     * by whereOrAnd. Ids 1 to 18 map in order to the OVERALL columns: 1 to 6 external, 7 to 12
     * internal, 13 to 18 total. Each set runs leg count, answered, short duration, fault,
     * duration, average duration. Example: id 2, min 5, max 20 and prefix ' AND ' yield ' AND
     * (OVERALLANSWERED BETWEEN 5 AND 20)'. When nothing is appended only the prefix would remain,
     * so an empty builder is returned instead.
     */
    private StringBuilder addFilterValuesToCount(CallListReportRequest request, String whereOrAnd) {
        StringBuilder result = new StringBuilder(whereOrAnd);
        // A null list and an empty list both skip the loop and lead to the empty return below.
        if (!(request.getValueFilters() == null || CollectionUtils.isEmpty(request.getValueFilters()))) {
            // The id range test is part of the loop condition. Processing therefore stops at the
            // first filter whose id is outside 1 to 18, and filters after it are not read.
            for (int i = 0; i < request.getValueFilters().size()
                && request.getValueFilters().get(i).getId() > 0
                && request.getValueFilters().get(i).getId() < 19;
                 i++) {
                // Conditions after the first are joined with AND, so a hunt group must satisfy
                // every value filter at once.
                result.append(i > 0 ? " AND " : "");
                // Min and max are appended as given, and BETWEEN includes both ends. A min greater
                // than max matches no rows.
                if (request.getValueFilters().get(i).getId() == 1) { result.append(" (OVERALLLEGCOUNT BETWEEN ").append(request.getValueFilters().get(i).getMin())
                                                                          .append(" AND ").append(request.getValueFilters().get(i).getMax()).append(")"); }
                if (request.getValueFilters().get(i).getId() == 2) { result.append(" (OVERALLANSWERED BETWEEN ").append(request.getValueFilters().get(i).getMin())
                                                                          .append(" AND ").append(request.getValueFilters().get(i).getMax()).append(")"); }
                if (request.getValueFilters().get(i).getId() == 3) { result.append(" (OVERALLSHORTDURATIONCOUNT BETWEEN ").append(request.getValueFilters().get(i).getMin())
                                                                          .append(" AND ").append(request.getValueFilters().get(i).getMax()).append(")"); }
                if (request.getValueFilters().get(i).getId() == 4) { result.append(" (OVERALLFAULTCOUNT BETWEEN ").append(request.getValueFilters().get(i).getMin())
                                                                          .append(" AND ").append(request.getValueFilters().get(i).getMax()).append(")"); }
                if (request.getValueFilters().get(i).getId() == 5) { result.append(" (OVERALLDURATION BETWEEN ").append(request.getValueFilters().get(i).getMin())
                                                                          .append(" AND ").append(request.getValueFilters().get(i).getMax()).append(")"); }
                if (request.getValueFilters().get(i).getId() == 6) { result.append(" (OVERALLAVGDURATION BETWEEN ").append(request.getValueFilters().get(i).getMin())
                                                                          .append(" AND ").append(request.getValueFilters().get(i).getMax()).append(")"); }
                if (request.getValueFilters().get(i).getId() == 7) { result.append(" (OVERALLINTERNALLEGCOUNT BETWEEN ").append(request.getValueFilters().get(i).getMin())
                                                                          .append(" AND ").append(request.getValueFilters().get(i).getMax()).append(")"); }
                if (request.getValueFilters().get(i).getId() == 8) { result.append(" (OVERALLINTERNALANSWERED BETWEEN ").append(request.getValueFilters().get(i).getMin())
                                                                          .append(" AND ").append(request.getValueFilters().get(i).getMax()).append(")"); }
                if (request.getValueFilters().get(i).getId() == 9) { result.append(" (OVERALLINTERNALSHORTDURATIONCOUNT BETWEEN ").append(request.getValueFilters().get(i).getMin())
                                                                          .append(" AND ").append(request.getValueFilters().get(i).getMax()).append(")"); }
                if (request.getValueFilters().get(i).getId() == 10) { result.append(" (OVERALLINTERNALFAULTCOUNT BETWEEN ").append(request.getValueFilters().get(i).getMin())
                                                                          .append(" AND ").append(request.getValueFilters().get(i).getMax()).append(")"); }
                if (request.getValueFilters().get(i).getId() == 11) { result.append(" (OVERALLINTERNALDURATION BETWEEN ").append(request.getValueFilters().get(i).getMin())
                                                                          .append(" AND ").append(request.getValueFilters().get(i).getMax()).append(")"); }
                if (request.getValueFilters().get(i).getId() == 12) { result.append(" (OVERALLINTERNALAVGDURATION BETWEEN ").append(request.getValueFilters().get(i).getMin())
                                                                          .append(" AND ").append(request.getValueFilters().get(i).getMax()).append(")"); }
                if (request.getValueFilters().get(i).getId() == 13) { result.append(" (OVERALLTOTALLEGCOUNT BETWEEN ").append(request.getValueFilters().get(i).getMin())
                                                                          .append(" AND ").append(request.getValueFilters().get(i).getMax()).append(")"); }
                if (request.getValueFilters().get(i).getId() == 14) { result.append(" (OVERALLTOTALANSWERED BETWEEN ").append(request.getValueFilters().get(i).getMin())
                                                                          .append(" AND ").append(request.getValueFilters().get(i).getMax()).append(")"); }
                if (request.getValueFilters().get(i).getId() == 15) { result.append(" (OVERALLTOTALSHORTDURATIONCOUNT BETWEEN ").append(request.getValueFilters().get(i).getMin())
                                                                          .append(" AND ").append(request.getValueFilters().get(i).getMax()).append(")"); }
                if (request.getValueFilters().get(i).getId() == 16) { result.append(" (OVERALLTOTALFAULTCOUNT BETWEEN ").append(request.getValueFilters().get(i).getMin())
                                                                          .append(" AND ").append(request.getValueFilters().get(i).getMax()).append(")"); }
                if (request.getValueFilters().get(i).getId() == 17) { result.append(" (OVERALLTOTALDURATION BETWEEN ").append(request.getValueFilters().get(i).getMin())
                                                                          .append(" AND ").append(request.getValueFilters().get(i).getMax()).append(")"); }
                if (request.getValueFilters().get(i).getId() == 18) { result.append(" (OVERALLTOTALAVGDURATION BETWEEN ").append(request.getValueFilters().get(i).getMin())
                                                                          .append(" AND ").append(request.getValueFilters().get(i).getMax()).append(")"); }
            }
        } return result.toString().equals(whereOrAnd) ? new StringBuilder() : result;
    }

    /**
     * Builds the final ORDER BY text from a column index and a direction. An index outside 0 to
     * 18, a null direction, or a direction other than asc or desc gives plain ' HUNTGROUP '. For
     * indexes 1 to 18 the sort uses the hunt group's OVERALL column, then HUNTGROUP, then the
     * row's own column in the same direction. Example: index 2 with 'desc' gives ' OVERALLANSWERED
     * desc, HUNTGROUP , ANSWERED desc'.
     */
    private StringBuilder setOrderAndSort(Integer rowNo, String orderKeyword) {
        StringBuilder orderKey = new StringBuilder();
        // Index numbering matches the value filter ids in addFilterValuesToCount, with 0 meaning
        // the hunt group name.
        if (Objects.isNull(rowNo) || rowNo < 0 || rowNo > 18) {
            orderKey.append(" HUNTGROUP ");
        } else {
            // The direction is checked without regard to case but appended as given, so 'DESC'
            // stays 'DESC' in the SQL.
            if (!Objects.nonNull(orderKeyword) || !(orderKeyword.equalsIgnoreCase("asc") || orderKeyword.equalsIgnoreCase("desc"))) {
                orderKey.append(" HUNTGROUP ");
            } else {
                switch (rowNo) {
                    case 0:
                        orderKey.append(" HUNTGROUP ").append(orderKeyword);
                        break;
                    case 1:
                        // Placing HUNTGROUP between the two keys keeps rows of hunt groups with
                        // equal totals together instead of interleaving them by the per-row
                        // measure.
                        orderKey.append(" OVERALLLEGCOUNT ").append(orderKeyword).append(", HUNTGROUP ").append(", LEGCOUNT ").append(orderKeyword);
                        break;
                    case 2:
                        orderKey.append(" OVERALLANSWERED ").append(orderKeyword).append(", HUNTGROUP ").append(", ANSWERED ").append(orderKeyword);
                        break;
                    case 3:
                        orderKey.append(" OVERALLSHORTDURATIONCOUNT ").append(orderKeyword).append(", HUNTGROUP ").append(", SHORTDURATIONCOUNT ").append(orderKeyword);
                        break;
                    case 4:
                        orderKey.append(" OVERALLFAULTCOUNT ").append(orderKeyword).append(", HUNTGROUP ").append(", FAULTCOUNT ").append(orderKeyword);
                        break;
                    case 5:
                        orderKey.append(" OVERALLDURATION ").append(orderKeyword).append(", HUNTGROUP ").append(", DURATION ").append(orderKeyword);
                        break;
                    case 6:
                        orderKey.append(" OVERALLAVGDURATION ").append(orderKeyword).append(", HUNTGROUP ").append(", AVGDURATION ").append(orderKeyword);
                        break;
                    case 7:
                        orderKey.append(" OVERALLINTERNALLEGCOUNT ").append(orderKeyword).append(", HUNTGROUP ").append(", INTERNALLEGCOUNT ").append(orderKeyword);
                        break;
                    case 8:
                        orderKey.append(" OVERALLINTERNALANSWERED ").append(orderKeyword).append(", HUNTGROUP ").append(", INTERNALANSWERED ").append(orderKeyword);
                        break;
                    case 9:
                        orderKey.append(" OVERALLINTERNALSHORTDURATIONCOUNT ").append(orderKeyword).append(", HUNTGROUP ").append(", INTERNALSHORTDURATIONCOUNT ").append(orderKeyword);
                        break;
                    case 10:
                        orderKey.append(" OVERALLINTERNALFAULTCOUNT ").append(orderKeyword).append(", HUNTGROUP ").append(", INTERNALFAULTCOUNT ").append(orderKeyword);
                        break;
                    case 11:
                        orderKey.append(" OVERALLINTERNALDURATION ").append(orderKeyword).append(", HUNTGROUP ").append(", INTERNALDURATION ").append(orderKeyword);
                        break;
                    case 12:
                        orderKey.append(" OVERALLINTERNALAVGDURATION ").append(orderKeyword).append(", HUNTGROUP ").append(", INTERNALAVGDURATION ").append(orderKeyword);
                        break;
                    case 13:
                        orderKey.append(" OVERALLTOTALLEGCOUNT ").append(orderKeyword).append(", HUNTGROUP ").append(", TOTALLEGCOUNT ").append(orderKeyword);
                        break;
                    case 14:
                        orderKey.append(" OVERALLTOTALANSWERED ").append(orderKeyword).append(", HUNTGROUP ").append(", TOTALANSWERED ").append(orderKeyword);
                        break;
                    case 15:
                        orderKey.append(" OVERALLTOTALSHORTDURATIONCOUNT ").append(orderKeyword).append(", HUNTGROUP ").append(", TOTALSHORTDURATIONCOUNT ").append(orderKeyword);
                        break;
                    case 16:
                        orderKey.append(" OVERALLTOTALFAULTCOUNT ").append(orderKeyword).append(", HUNTGROUP ").append(", TOTALFAULTCOUNT ").append(orderKeyword);
                        break;
                    case 17:
                        orderKey.append(" OVERALLTOTALDURATION ").append(orderKeyword).append(", HUNTGROUP ").append(", TOTALDURATION ").append(orderKeyword);
                        break;
                    case 18:
                        orderKey.append(" OVERALLTOTALAVGDURATION ").append(orderKeyword).append(", HUNTGROUP ").append(", TOTALAVGDURATION ").append(orderKeyword);
                        break;
                    default:
                        orderKey.append(" HUNTGROUP ").append(orderKeyword);
                        break;
                }
            }
        } return orderKey;
    }

    /**
     * Builds the ORDER BY inside DENSE_RANK. It has the same inputs and fallbacks as
     * setOrderAndSort but uses only hunt-group-level keys: the OVERALL column, then HUNTGROUP. A
     * per-row column here would give rows of one hunt group different ranks and break paging by
     * group. Example: index 13 with 'asc' gives ' OVERALLTOTALLEGCOUNT asc, HUNTGROUP '.
     */
    private StringBuilder setDenseRankOrderAndSort(Integer rowNo, String orderKeyword) {
        StringBuilder orderKey = new StringBuilder();
        // Keep this mapping in step with setOrderAndSort. If the rank order and the final order
        // disagree, a page's set of hunt groups is chosen by one order but listed in another.
        if (Objects.isNull(rowNo) || rowNo < 0 || rowNo > 18) {
            orderKey.append(" HUNTGROUP ");
        } else {
            if (!Objects.nonNull(orderKeyword) || !(orderKeyword.equalsIgnoreCase("asc") || orderKeyword.equalsIgnoreCase("desc"))) {
                orderKey.append(" HUNTGROUP ");
            } else {
                switch (rowNo) {
                    case 0:
                        orderKey.append(" HUNTGROUP ").append(orderKeyword);
                        break;
                    case 1:
                        // The HUNTGROUP tie-break gives distinct ranks to differently named hunt
                        // groups with equal totals, so each page holds a fixed set of groups.
                        orderKey.append(" OVERALLLEGCOUNT ").append(orderKeyword).append(", HUNTGROUP ");
                        break;
                    case 2:
                        orderKey.append(" OVERALLANSWERED ").append(orderKeyword).append(", HUNTGROUP ");
                        break;
                    case 3:
                        orderKey.append(" OVERALLSHORTDURATIONCOUNT ").append(orderKeyword).append(", HUNTGROUP ");
                        break;
                    case 4:
                        orderKey.append(" OVERALLFAULTCOUNT ").append(orderKeyword).append(", HUNTGROUP ");
                        break;
                    case 5:
                        orderKey.append(" OVERALLDURATION ").append(orderKeyword).append(", HUNTGROUP ");
                        break;
                    case 6:
                        orderKey.append(" OVERALLAVGDURATION ").append(orderKeyword).append(", HUNTGROUP ");
                        break;
                    case 7:
                        orderKey.append(" OVERALLINTERNALLEGCOUNT ").append(orderKeyword).append(", HUNTGROUP ");
                        break;
                    case 8:
                        orderKey.append(" OVERALLINTERNALANSWERED ").append(orderKeyword).append(", HUNTGROUP ");
                        break;
                    case 9:
                        orderKey.append(" OVERALLINTERNALSHORTDURATIONCOUNT ").append(orderKeyword).append(", HUNTGROUP ");
                        break;
                    case 10:
                        orderKey.append(" OVERALLINTERNALFAULTCOUNT ").append(orderKeyword).append(", HUNTGROUP ");
                        break;
                    case 11:
                        orderKey.append(" OVERALLINTERNALDURATION ").append(orderKeyword).append(", HUNTGROUP ");
                        break;
                    case 12:
                        orderKey.append(" OVERALLINTERNALAVGDURATION ").append(orderKeyword).append(", HUNTGROUP ");
                        break;
                    case 13:
                        orderKey.append(" OVERALLTOTALLEGCOUNT ").append(orderKeyword).append(", HUNTGROUP ");
                        break;
                    case 14:
                        orderKey.append(" OVERALLTOTALANSWERED ").append(orderKeyword).append(", HUNTGROUP ");
                        break;
                    case 15:
                        orderKey.append(" OVERALLTOTALSHORTDURATIONCOUNT ").append(orderKeyword).append(", HUNTGROUP ");
                        break;
                    case 16:
                        orderKey.append(" OVERALLTOTALFAULTCOUNT ").append(orderKeyword).append(", HUNTGROUP ");
                        break;
                    case 17:
                        orderKey.append(" OVERALLTOTALDURATION ").append(orderKeyword).append(", HUNTGROUP ");
                        break;
                    case 18:
                        orderKey.append(" OVERALLTOTALAVGDURATION ").append(orderKeyword).append(", HUNTGROUP ");
                        break;
                    default:
                        orderKey.append(" HUNTGROUP ");
                        break;
                }
            }
        } return orderKey;
    }

    /**
     * Constructor injection: Spring supplies the JdbcTemplate bean when it creates this
     * repository.
     */
    public HuntCalleeCompanyGroupRepository(final JdbcTemplate jdbcTemplate) {this.jdbcTemplate = jdbcTemplate;}
}
