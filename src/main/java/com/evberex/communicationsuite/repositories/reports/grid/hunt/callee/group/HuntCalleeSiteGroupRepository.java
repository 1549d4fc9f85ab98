/*
 * Builds and runs two T-SQL report queries over incoming and internal call legs that reach hunt
 * groups. One returns a paged grid of per-group, per-personnel rows; the other returns grand
 * totals for the same filtered set. getCallList and getTotal each pass the request to a builder
 * that chains the same fixed SQL fragments held in fields: a DECLARE of @limit, a CTE named DATA
 * that unions and aggregates the two leg sources, and a DENSE_RANK wrapper that numbers hunt
 * groups. The request supplies FilterSelector where clauses, DISTINCTCOUNT bounds, value-range
 * filters and the sort column. The fragment fields are only appended from and never changed, so
 * every call starts from the same text.
 */
package com.evberex.communicationsuite.repositories.reports.grid.hunt.callee.group;

import com.evberex.communicationsuite.models.entities.reports.grid.hunt.HuntCalleeEntity;
import com.evberex.communicationsuite.models.entities.reports.summary.CountsOfHuntGroupReport;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.hunt.callee.group.IHuntCalleeSiteGroupRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Spring repository holding one JdbcTemplate and the SQL fragments. It keeps no per-request state:
 * each query method builds its own StringBuilder and discards it after the call.
 */
@Repository
public class HuntCalleeSiteGroupRepository implements IHuntCalleeSiteGroupRepository, LoggerSupport {

    /**
     * Assigned only by the constructor; every query in this class runs through it.
     */
    private JdbcTemplate jdbcTemplate;
    /**
     * Joins the incoming-leg select to the internal-leg select. UNION ALL keeps rows that happen
     * to be identical, so two matching legs still each add 1 to the counts instead of collapsing
     * into one row.
     */
    private final StringBuilder union = new StringBuilder(" UNION ALL ");
    /**
     * Opens every query. The builders append the personnel row limit and then a ';', because in
     * T-SQL a statement placed before a WITH clause must be terminated with a semicolon.
     */
    private final StringBuilder declareStart = new StringBuilder("DECLARE @limit int =  ");
    /**
     * Opens the CTE named DATA. Its closing parenthesis is the last character of closeSelect, and
     * the ranked outer select reads from DATA.
     */
    private final StringBuilder with = new StringBuilder(" WITH DATA AS ( ");
    /**
     * Innermost select for incoming legs, one row per leg. LEGCOUNT and TOTALLEGCOUNT are 1,
     * ANSWERED is 1 when ANSWERCODE is 10, SHORTDURATIONCOUNT is 1 when ANSWERCODE is 30 and
     * ISFAULT is 0, and FAULTCOUNT is 1 when ISFAULT is 1. Every INTERNAL* column is 0, so the
     * later sums keep external and internal figures apart while TOTAL* carries both. PERSONNEL is
     * '0Unanswered' when the leg's user is the hunt group itself; otherwise it is SITENAME-SITEID,
     * with a blank for a missing site name.
     */
    private final StringBuilder innerSelectForIncoming = new StringBuilder(" SELECT HUNTGROUPID, CASE WHEN HUNTGROUPID = u.USERID THEN '0Unanswered' " +
            "ELSE CONCAT(CONCAT(COALESCE(SITENAME, ' '), '-'), s.SITEID) END PERSONNEL,  " +
            "CASE WHEN HUNTGROUPID IS NULL OR HUNTGROUPID = 0 OR (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = ic.HUNTGROUPID) != 2 THEN 'NON-HUNT-GROUP' " +
            "ELSE  (SELECT FIRSTNAME FROM Users u2 WHERE u2.USERID = ic.HUNTGROUPID) END AS HUNTGROUP, " +
            "CASE WHEN HUNTGROUPID IS NOT NULL AND HUNTGROUPID != 0 AND (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = ic.HUNTGROUPID) = 2 THEN '2HUNT-GROUP' " +
            "ELSE '1NON-HUNT-GROUP' END                                        HUNTTYPE, " +
            "1        AS LEGCOUNT, " +
            "CASE WHEN (ANSWERCODE = 10) THEN 1 ELSE 0 END  ANSWERED, " +
            "CASE WHEN (ANSWERCODE=30) AND ISFAULT=0 THEN 1 ELSE 0 END SHORTDURATIONCOUNT, " +
            "CASE WHEN ISFAULT = 1 THEN  1  ELSE 0    END  FAULTCOUNT, DURATION, " +
            "0        AS INTERNALLEGCOUNT, " +
            "0        AS INTERNALANSWERED, " +
            "0        AS INTERNALSHORTDURATIONCOUNT, " +
            "0        AS INTERNALFAULTCOUNT, " +
            "0        AS INTERNALDURATION, " +
            "1        AS TOTALLEGCOUNT, " +
            "CASE WHEN (ANSWERCODE = 10) THEN 1 ELSE 0 END  TOTALANSWERED, " +
            "CASE WHEN (ANSWERCODE=30) AND ISFAULT=0 THEN 1 ELSE 0 END TOTALSHORTDURATIONCOUNT, " +
            "CASE WHEN ISFAULT = 1 THEN  1  ELSE 0    END  TOTALFAULTCOUNT, DURATION AS TOTALDURATION, " +
            "u.USERID, EMPLOYEERECORDNUMBER, TITLE, DEPARTMENTNAME, SITENAME, COMPANYNAME, d.DEPARTMENTID, s.SITEID, c.COMPANYID " +
            "FROM Incomingcalls ic LEFT JOIN Users u ON u.USERID = ic.USERID LEFT JOIN Department d ON d.DEPARTMENTID = u.DEFAULTDEPARTMENTID " +
            "LEFT JOIN Sites s ON s.SITEID = u.DEFAULTSITEID LEFT JOIN Company c ON c.COMPANYID = s.COMPANYID ");
    /**
     * Mirror of the incoming select for internal legs, with users joined on ENDUSERID instead of
     * USERID. Here the external columns are 0 and the INTERNAL* and TOTAL* columns carry the leg,
     * so across the union TOTAL* equals external plus internal. It reads Internalcalls WITH
     * (NOLOCK), so the read takes no shared locks and does not wait on writers.
     */
    private final StringBuilder innerSelectForEndInternal = new StringBuilder(" SELECT HUNTGROUPID, CASE WHEN HUNTGROUPID = u.USERID THEN '0Unanswered' " +
            "ELSE CONCAT(CONCAT(COALESCE(SITENAME, ' '), '-'), s.SITEID) END PERSONNEL,  " +
            "CASE WHEN HUNTGROUPID IS NULL OR HUNTGROUPID = 0 OR (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = inte.HUNTGROUPID) != 2 THEN 'NON-HUNT-GROUP' " +
            "ELSE  (SELECT FIRSTNAME FROM Users u2 WHERE u2.USERID = inte.HUNTGROUPID) END AS HUNTGROUP, " +
            "CASE WHEN HUNTGROUPID IS NOT NULL AND HUNTGROUPID != 0 AND (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = inte.HUNTGROUPID) = 2 THEN '2HUNT-GROUP' " +
            "ELSE '1NON-HUNT-GROUP' END                                          HUNTTYPE, " +
            "0          AS LEGCOUNT, " +
            "0          AS ANSWERED, " +
            "0          AS SHORTDURATIONCOUNT, " +
            "0          AS FAULTCOUNT, " +
            "0          AS DURATION, " +
            "1          AS INTERNALLEGCOUNT, " +
            "CASE WHEN (ANSWERCODE = 10) THEN 1 ELSE 0 END  INTERNALANSWERED, " +
            "CASE WHEN (ANSWERCODE=30) AND ISFAULT=0 THEN 1 ELSE 0 END INTERNALSHORTDURATIONCOUNT, " +
            "CASE WHEN ISFAULT = 1 THEN  1  ELSE 0    END  INTERNALFAULTCOUNT, DURATION   AS INTERNALDURATION, " +
            "1          AS TOTALLEGCOUNT, " +
            "CASE WHEN (ANSWERCODE = 10) THEN 1 ELSE 0 END  TOTALANSWERED, " +
            "CASE WHEN (ANSWERCODE=30) AND ISFAULT=0 THEN 1 ELSE 0 END TOTALSHORTDURATIONCOUNT, " +
            "CASE WHEN ISFAULT = 1 THEN  1  ELSE 0    END  TOTALFAULTCOUNT, DURATION   AS TOTALDURATION, " +
            "u.USERID, EMPLOYEERECORDNUMBER, TITLE, DEPARTMENTNAME, SITENAME, COMPANYNAME, d.DEPARTMENTID, s.SITEID, c.COMPANYID " +
            "FROM Internalcalls inte WITH (NOLOCK) LEFT JOIN Users u ON u.USERID = inte.ENDUSERID " +
            "LEFT JOIN Department d ON d.DEPARTMENTID = u.DEFAULTDEPARTMENTID " +
            "LEFT JOIN Sites s ON s.SITEID = u.DEFAULTSITEID LEFT JOIN Company c ON c.COMPANYID = s.COMPANYID ");

    private final StringBuilder select = new StringBuilder(" SELECT HUNTGROUPID, HUNTGROUP, HUNTTYPE, " +
            "CASE WHEN ROWNOS = @limit THEN 'DIGER' ELSE PERSONNEL END PERSONNEL, " +
            "SUM(LEGCOUNT) LEGCOUNT, SUM(ANSWERED) ANSWERED, " +
            "SUM(SHORTDURATIONCOUNT) SHORTDURATIONCOUNT, SUM(FAULTCOUNT) FAULTCOUNT, " +
            "SUM(DURATION) DURATION, " +
            "CASE WHEN (SUM(ANSWERED)) > 0 THEN CAST(SUM(DURATION) / SUM(ANSWERED) AS DECIMAL(19, 4)) ELSE 0 END AVGDURATION, " +
            "SUM(INTERNALLEGCOUNT) INTERNALLEGCOUNT, SUM(INTERNALANSWERED) INTERNALANSWERED, " +
            "SUM(INTERNALSHORTDURATIONCOUNT) INTERNALSHORTDURATIONCOUNT, " +
            "SUM(INTERNALFAULTCOUNT) INTERNALFAULTCOUNT, " +
            "SUM(INTERNALDURATION) INTERNALDURATION, " +
            "CASE WHEN (SUM(INTERNALANSWERED)) > 0 THEN CAST(SUM(INTERNALDURATION) / SUM(INTERNALANSWERED) AS DECIMAL(19, 4)) ELSE 0 END INTERNALAVGDURATION, " +
            "SUM(TOTALLEGCOUNT) TOTALLEGCOUNT, SUM(TOTALANSWERED) TOTALANSWERED, " +
            "SUM(TOTALSHORTDURATIONCOUNT) TOTALSHORTDURATIONCOUNT, SUM(TOTALFAULTCOUNT) TOTALFAULTCOUNT, " +
            "SUM(TOTALDURATION) TOTALDURATION, " +
            "CASE WHEN (SUM(TOTALANSWERED)) > 0 THEN CAST(SUM(TOTALDURATION) / SUM(TOTALANSWERED) AS DECIMAL(19, 4)) ELSE 0 END TOTALAVGDURATION, " +
            "OVERALLLEGCOUNT, OVERALLANSWERED, OVERALLSHORTDURATIONCOUNT, OVERALLFAULTCOUNT, OVERALLDURATION, OVERALLAVGDURATION, " +
            "OVERALLINTERNALLEGCOUNT, OVERALLINTERNALANSWERED, OVERALLINTERNALSHORTDURATIONCOUNT, OVERALLINTERNALFAULTCOUNT, OVERALLINTERNALDURATION, OVERALLINTERNALAVGDURATION, " +
            "OVERALLTOTALLEGCOUNT, OVERALLTOTALANSWERED, OVERALLTOTALSHORTDURATIONCOUNT, OVERALLTOTALFAULTCOUNT, OVERALLTOTALDURATION, OVERALLTOTALAVGDURATION, " +
            "CASE WHEN ROWNOS = @limit THEN '0' ELSE SITENAME END SITENAME, CASE WHEN ROWNOS = @limit THEN '0' ELSE COMPANYNAME END COMPANYNAME, " +
            "CASE WHEN ROWNOS = @limit THEN '0' ELSE SITEID END SITEID, " +
            "CASE WHEN ROWNOS = @limit THEN '0' ELSE COMPANYID END COMPANYID, DISTINCTCOUNT FROM ( " +
            "SELECT *, SUM(LEGCOUNT) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT)         AS OVERALLLEGCOUNT, " +
            "SUM(ANSWERED) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT)         AS OVERALLANSWERED, " +
            "SUM(SHORTDURATIONCOUNT) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT)         AS OVERALLSHORTDURATIONCOUNT, " +
            "SUM(FAULTCOUNT) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT)         AS OVERALLFAULTCOUNT, " +
            "SUM(DURATION) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT)         AS OVERALLDURATION, " +
            "CASE WHEN (SUM(ANSWERED) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT)) > 0 THEN CAST(SUM(DURATION) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT) / (SUM(ANSWERED) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT)) AS DECIMAL(19, 4)) ELSE 0 END AS OVERALLAVGDURATION, " +
            "SUM(INTERNALLEGCOUNT) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT) AS OVERALLINTERNALLEGCOUNT, " +
            "SUM(INTERNALANSWERED) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT) AS OVERALLINTERNALANSWERED, " +
            "SUM(INTERNALSHORTDURATIONCOUNT) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT) AS OVERALLINTERNALSHORTDURATIONCOUNT, " +
            "SUM(INTERNALFAULTCOUNT) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT) AS OVERALLINTERNALFAULTCOUNT, " +
            "SUM(INTERNALDURATION) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT) AS OVERALLINTERNALDURATION, " +
            "CASE WHEN (SUM(INTERNALANSWERED) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT)) > 0 THEN CAST(SUM(INTERNALDURATION) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT) / (SUM(INTERNALANSWERED) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT)) AS DECIMAL(19, 4)) ELSE 0 END AS OVERALLINTERNALAVGDURATION, " +
            "SUM(TOTALLEGCOUNT) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT)    AS OVERALLTOTALLEGCOUNT, " +
            "SUM(TOTALANSWERED) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT)    AS OVERALLTOTALANSWERED, " +
            "SUM(TOTALSHORTDURATIONCOUNT) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT)    AS OVERALLTOTALSHORTDURATIONCOUNT, " +
            "SUM(TOTALFAULTCOUNT) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT)    AS OVERALLTOTALFAULTCOUNT, " +
            "SUM(TOTALDURATION) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT)    AS OVERALLTOTALDURATION, " +
            "CASE WHEN (SUM(TOTALANSWERED) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT)) > 0 THEN CAST(SUM(TOTALDURATION) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT) / (SUM(TOTALANSWERED) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT)) AS DECIMAL(19, 4)) ELSE 0 END AS OVERALLTOTALAVGDURATION FROM " +
            "(SELECT *, CASE WHEN ROWNO > @limit THEN @limit ELSE ROWNO END AS ROWNOS, MAX(ROWNO) OVER (PARTITION BY HUNTGROUP)     AS DISTINCTCOUNT FROM ( " +
            "SELECT *, ROW_NUMBER() OVER (PARTITION BY HUNTGROUP ORDER BY PERSONNEL, HUNTGROUPID) AS ROWNO FROM (SELECT DISTINCT PERSONNEL, HUNTGROUPID, HUNTGROUP, HUNTTYPE, " +
            "SUM(LEGCOUNT) OVER (PARTITION BY HUNTGROUP, HUNTTYPE, PERSONNEL)         AS LEGCOUNT, " +
            "SUM(ANSWERED) OVER (PARTITION BY HUNTGROUP, HUNTTYPE, PERSONNEL)         AS ANSWERED, " +
            "SUM(SHORTDURATIONCOUNT) OVER (PARTITION BY HUNTGROUP, HUNTTYPE, PERSONNEL)         AS SHORTDURATIONCOUNT, " +
            "SUM(FAULTCOUNT) OVER (PARTITION BY HUNTGROUP, HUNTTYPE, PERSONNEL)         AS FAULTCOUNT, " +
            "SUM(DURATION) OVER (PARTITION BY HUNTGROUP, HUNTTYPE, PERSONNEL)         AS DURATION, " +
            "SUM(INTERNALLEGCOUNT) OVER (PARTITION BY HUNTGROUP, HUNTTYPE, PERSONNEL) AS INTERNALLEGCOUNT, SUM(INTERNALANSWERED) OVER (PARTITION BY HUNTGROUP, HUNTTYPE, PERSONNEL) AS INTERNALANSWERED, " +
            "SUM(INTERNALSHORTDURATIONCOUNT) OVER (PARTITION BY HUNTGROUP, HUNTTYPE, PERSONNEL) AS INTERNALSHORTDURATIONCOUNT, " +
            "SUM(INTERNALFAULTCOUNT) OVER (PARTITION BY HUNTGROUP, HUNTTYPE, PERSONNEL) AS INTERNALFAULTCOUNT, " +
            "SUM(INTERNALDURATION) OVER (PARTITION BY HUNTGROUP, HUNTTYPE, PERSONNEL) AS INTERNALDURATION, " +
            "SUM(TOTALLEGCOUNT) OVER (PARTITION BY HUNTGROUP, HUNTTYPE, PERSONNEL)    AS TOTALLEGCOUNT, " +
            "SUM(TOTALANSWERED) OVER (PARTITION BY HUNTGROUP, HUNTTYPE, PERSONNEL)    AS TOTALANSWERED, " +
            "SUM(TOTALSHORTDURATIONCOUNT) OVER (PARTITION BY HUNTGROUP, HUNTTYPE, PERSONNEL)    AS TOTALSHORTDURATIONCOUNT, SUM(TOTALFAULTCOUNT) OVER (PARTITION BY HUNTGROUP, HUNTTYPE, PERSONNEL)    AS TOTALFAULTCOUNT, " +
            "SUM(TOTALDURATION) OVER (PARTITION BY HUNTGROUP, HUNTTYPE, PERSONNEL)    AS TOTALDURATION, SITENAME, COMPANYNAME, SITEID, COMPANYID " +
            "FROM ( ");
    private final StringBuilder closeSelect = new StringBuilder(" ) A ) B ) C ) D )  E GROUP BY " +
            "CASE WHEN ROWNOS = @limit THEN 'DIGER' ELSE PERSONNEL END, " +
            "HUNTGROUPID, HUNTGROUP, HUNTTYPE, " +
            "OVERALLLEGCOUNT, OVERALLANSWERED, OVERALLFAULTCOUNT, OVERALLSHORTDURATIONCOUNT, OVERALLDURATION, OVERALLAVGDURATION, " +
            "OVERALLINTERNALLEGCOUNT, OVERALLINTERNALANSWERED, OVERALLINTERNALSHORTDURATIONCOUNT, OVERALLINTERNALFAULTCOUNT, OVERALLINTERNALDURATION, OVERALLINTERNALAVGDURATION, " +
            "OVERALLTOTALLEGCOUNT, OVERALLTOTALANSWERED, OVERALLTOTALSHORTDURATIONCOUNT, OVERALLTOTALFAULTCOUNT, " +
            "OVERALLTOTALDURATION, OVERALLTOTALAVGDURATION, CASE WHEN ROWNOS = @limit THEN '0' ELSE SITENAME END, CASE WHEN ROWNOS = @limit THEN '0' ELSE COMPANYNAME END, " +
            "CASE WHEN ROWNOS = @limit THEN '0' ELSE SITEID END, " +
            "CASE WHEN ROWNOS = @limit THEN '0' ELSE COMPANYID END, DISTINCTCOUNT) ");
    /**
     * Opens the wrapper that ranks DATA. The builders append ORDER BY and the rank sort keys right
     * after this fragment, so the window's ordering comes from setDenseRankOrderAndSort.
     */
    private final StringBuilder selectOutput = new StringBuilder(" SELECT * FROM (" +
            "SELECT *, DENSE_RANK() OVER ( ");
    /**
     * Ends the DENSE_RANK window and reads DATA. The DISTINCTCOUNT and value filters are appended
     * after this fragment, so they land in the same SELECT as DENSE_RANK. Window functions are
     * evaluated after WHERE, so only groups that survive the filters receive ranks, and those
     * ranks have no gaps.
     */
    private final StringBuilder closeDenseRank = new StringBuilder(" ) AS DENSERANK " +
            "FROM (SELECT * FROM DATA) RANKEDDATA ");
    /**
     * Closes the ranked wrapper. The builders then add the WHERE on DENSERANK outside it, because
     * T-SQL does not allow a window function's result to be filtered in the same SELECT that
     * computes it.
     */
    private final StringBuilder closeOutput = new StringBuilder(" ) DATAWRAPPER ");

    /**
     * Grand-total select wrapped around the whole ranked output. It sums the per-row figures over
     * every row, and MAX(DENSERANK) gives the number of hunt groups left after filtering, since
     * dense ranks run 1, 2, 3 without gaps. As an aggregate with no GROUP BY it returns exactly
     * one row even when nothing matches; SUM and MAX are then NULL.
     */
    private final StringBuilder selectGrandTotal = new StringBuilder(" SELECT MAX(DENSERANK) AS RCOUNT, " +
            "SUM(LEGCOUNT) AS GRANDLEGCOUNT, SUM(ANSWERED)         AS GRANDANSWERED, " +
            "SUM(SHORTDURATIONCOUNT)         AS GRANDSHORTDURATIONCOUNT, SUM(FAULTCOUNT)         AS GRANDFAULTCOUNT, " +
            "SUM(DURATION)         AS GRANDDURATION, " +
            "CASE WHEN (SUM(ANSWERED)) > 0 THEN CAST(SUM(DURATION) / (SUM(ANSWERED)) AS DECIMAL(19, 4)) ELSE 0 END AS GRANDAVGDURATION, " +
            "SUM(INTERNALLEGCOUNT) AS GRANDINTERNALLEGCOUNT, SUM(INTERNALANSWERED) AS GRANDINTERNALANSWERED, " +
            "SUM(INTERNALSHORTDURATIONCOUNT) AS GRANDINTERNALSHORTDURATIONCOUNT, " +
            "SUM(INTERNALFAULTCOUNT) AS GRANDINTERNALFAULTCOUNT, " +
            "SUM(INTERNALDURATION) AS GRANDINTERNALDURATION, " +
            "CASE WHEN (SUM(INTERNALANSWERED)) > 0 THEN CAST(SUM(INTERNALDURATION) / (SUM(INTERNALANSWERED)) AS DECIMAL(19, 4)) ELSE 0 END AS GRANDINTERNALAVGDURATION, " +
            "SUM(TOTALLEGCOUNT)    AS GRANDTOTALLEGCOUNT, SUM(TOTALANSWERED)    AS GRANDTOTALANSWERED, " +
            "SUM(TOTALSHORTDURATIONCOUNT)    AS GRANDTOTALSHORTDURATIONCOUNT, SUM(TOTALFAULTCOUNT)    AS GRANDTOTALFAULTCOUNT, " +
            "SUM(TOTALDURATION)    AS GRANDTOTALDURATION, " +
            "CASE WHEN (SUM(TOTALANSWERED)) > 0 THEN CAST(SUM(TOTALDURATION) / (SUM(TOTALANSWERED)) AS DECIMAL(19, 4)) ELSE 0 END AS GRANDTOTALAVGDURATION FROM ( ");
    /**
     * Alias for the derived table opened at the end of selectGrandTotal; T-SQL requires every
     * derived table to be named.
     */
    private final StringBuilder closeGrandTotal = new StringBuilder(" ) F ");

    /**
     * Used twice in reportBuilder: inside the DENSE_RANK window and at the end of the query.
     * reportTotalBuilder uses it only inside the window.
     */
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");

    /**
     * Returns only the hunt groups whose rank falls in the requested page, each with its personnel
     * rows and, when it has enough personnel rows, its 'DIGER' row.
     */
    @Override
    public List<HuntCalleeEntity> getCallList(CallListReportRequest reportInput) {
        // The query text is rebuilt from the request on every call.
        StringBuilder query = reportBuilder(reportInput);
        // Empty or null PERSONNEL and HUNTGROUP become "?". Under JDBC, getLong and getDouble
        // return 0 for SQL NULL, so missing numeric columns read as 0.
        return jdbcTemplate.query(query.toString(), (rs, rowNum) -> HuntCalleeEntity.builder()
                .personnel(StringUtils.isEmpty(rs.getString("PERSONNEL")) ? "?" : rs.getString("PERSONNEL"))
                .huntId(rs.getLong("HUNTGROUPID"))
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
                .siteName(rs.getString("SITENAME"))
                .companyName(rs.getString("COMPANYNAME"))
                .siteId(rs.getLong("SITEID"))
                .companyId(rs.getLong("COMPANYID"))
                .distinctCount(rs.getInt("DISTINCTCOUNT"))
                .denseRank(rs.getInt("DENSERANK"))
                .build());
    }

    /**
     * Builds the grand-total query and maps its single row. queryForObject fails unless exactly
     * one row comes back, and the aggregate wrapper always yields one. With no matching legs every
     * sum is NULL, so every field, rCount included, reads as 0.
     */
    @Override
    public CountsOfHuntGroupReport getTotal(CallListReportRequest reportInput) {
        // Uses the same filters and sort index as getCallList, so the totals and rCount describe
        // the same set of groups the grid pages through.
        StringBuilder query = reportTotalBuilder(reportInput);
        return jdbcTemplate.queryForObject(query.toString(),
                (rs, rowNum) -> CountsOfHuntGroupReport.builder()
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
     * Assembles the grid query text, and the order of appends matters. The DECLARE and its
     * semicolon must precede the CTE, and the union halves must sit between select and
     * closeSelect. The DISTINCTCOUNT filter must come before the value filters, because only the
     * first of them may open with WHERE.
     */
    private StringBuilder reportBuilder(final CallListReportRequest request) {
        // getIncoming filters Incomingcalls rows (alias ic) and getInternalEnd filters
        // Internalcalls rows (alias inte), which the appended hunt-group checks refer to. Those
        // checks begin with AND, so each clause must already open a WHERE. They keep only legs
        // whose HUNTGROUPID names a user with USERTYPE 2.
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        // Kept as its own builder because whether it is empty decides if the value filters open
        // with WHERE or continue with AND.
        StringBuilder rowDetailCountFilter = new StringBuilder(unitMinMaxWhereString(request));
        // Built for the final ORDER BY. Unlike the rank order, it adds each row's own column, so
        // personnel rows inside a group are sorted as well.
        String order = setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()).toString();
        StringBuilder query = new StringBuilder();
        // A null row count falls back to 5 as @limit, so each hunt group shows at most four named
        // personnel rows plus one 'DIGER' row. Paging works on DENSERANK, which is the same for
        // every row of one group, so whole groups move together. Example: start 20 and length 10
        // select ranks 21 to 30, the 21st to 30th hunt group, however many personnel rows each
        // has.
        query.append(declareStart)
                .append(Objects.nonNull(request.getRow()) ? request.getRow() : 5).append(";")
                .append(with)
                .append(select)
                .append(innerSelectForIncoming)
                .append(clauses.getIncoming())
                .append(" AND (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = ic.HUNTGROUPID) = 2 ")
                .append(union)
                .append(innerSelectForEndInternal)
                .append(clauses.getInternalEnd())
                .append(" AND (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = inte.HUNTGROUPID) = 2 ")
                .append(closeSelect)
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
        // Logs the complete SQL, including the values copied from the request, at debug level.
        getLogger().debug("QUERY:: " + query);
        return query;
    }

    /**
     * Builds the same text as reportBuilder up to the rank filter, then wraps it in
     * selectGrandTotal. DENSERANK is bounded by 0 and Integer.MAX_VALUE, so every ranked row is
     * summed. No ORDER BY is added because the outer aggregate yields one row. The sort keys still
     * go into DENSE_RANK, but they always end with HUNTGROUP, so the highest rank equals the
     * number of groups regardless of the sort chosen.
     */
    private StringBuilder reportTotalBuilder(final CallListReportRequest request) {
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        StringBuilder rowDetailCountFilter = new StringBuilder(unitMinMaxWhereString(request));
        StringBuilder query = new StringBuilder();
        // Also defaults @limit to 5. The limit changes which rows are merged into 'DIGER', but not
        // the summed figures.
        query.append(declareStart)
                .append(Objects.nonNull(request.getRow()) ? request.getRow() : 5).append(";")
                .append(with)
                .append(select)
                .append(innerSelectForIncoming)
                .append(clauses.getIncoming())
                .append(" AND (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = ic.HUNTGROUPID) = 2 ")
                .append(union)
                .append(innerSelectForEndInternal)
                .append(clauses.getInternalEnd())
                .append(" AND (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = inte.HUNTGROUPID) = 2 ")
                .append(closeSelect)
                .append(selectGrandTotal)
                .append(selectOutput)
                .append(orderBy)
                .append(setDenseRankOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
                .append(closeDenseRank)
                .append(rowDetailCountFilter)
                .append(addFilterValuesToCount(request, rowDetailCountFilter.isEmpty() ? " WHERE " : " AND "))
                .append(closeOutput)
                .append(" WHERE DENSERANK BETWEEN ")
                .append(0)
                .append(" AND ")
                .append(Integer.MAX_VALUE)
                .append(closeGrandTotal);
        // The prefix differs from reportBuilder's, which tells the two queries apart in the log.
        getLogger().debug("COUNT QUERY:: " + query);
        return query;
    }

    private StringBuilder unitMinMaxWhereString(CallListReportRequest request) {
        StringBuilder whereClause = new StringBuilder();
        // Both bounds null returns an empty builder, which the callers test to decide that the
        // value filters must open with WHERE themselves.
        if (request.getUnitMin() == null && request.getUnitMax() == null) {
            return whereClause;
        }
        whereClause.append(" WHERE ");
        if (request.getUnitMin() != null) {
            whereClause.append(" DISTINCTCOUNT >= ").append(request.getUnitMin());
        }
        if (request.getUnitMax() != null) {
            // The AND is needed only when a lower bound has already been written after WHERE.
            if (request.getUnitMin() != null) {
                whereClause.append(" AND ");
            }
            whereClause.append(" DISTINCTCOUNT <= ").append(request.getUnitMax());
        }
        return whereClause;
    }

    /**
     * Turns the request's value filters into inclusive BETWEEN ranges on the per-group OVERALL*
     * columns, joined with AND and prefixed by whereOrAnd. Ids 1 to 18 follow the same column
     * sequence as sort indexes 1 to 18. Example: id 1 (10 to 50) and id 14 (1 to 9) with " WHERE "
     * give " WHERE  (OVERALLLEGCOUNT BETWEEN 10 AND 50) AND  (OVERALLTOTALANSWERED BETWEEN 1 AND
     * 9)".
     */
    private StringBuilder addFilterValuesToCount(final CallListReportRequest request, final String whereOrAnd) {
        StringBuilder result = new StringBuilder(whereOrAnd);
        // CollectionUtils.isEmpty treats null as empty too, so either test alone skips a missing
        // list.
        if (
                request.getValueFilters() != null &&
                        !CollectionUtils.isEmpty(request.getValueFilters())
        ) {
            for (int i = 0; i < request.getValueFilters().size(); i++) {
                // processing stops at the first filter whose id is outside 1..18
                if (request.getValueFilters().get(i).getId() <= 0 || request.getValueFilters().get(i).getId() >= 19) break;
                // The separator depends on list position. Because the loop stops at the first
                // invalid id, the written conditions always occupy indexes 0 to k without gaps,
                // and only index 0 lacks a leading AND. A repeated id adds a second range on the
                // same column, which narrows the match to the overlap of the two ranges.
                result.append(i > 0 ? " AND " : "");
                // Each id matches exactly one of these independent ifs. min and max go into the
                // SQL as given, so a min above max produces a range that no row satisfies.
                if (request.getValueFilters().get(i).getId() == 1)
                    result.append(" (OVERALLLEGCOUNT BETWEEN ")
                            .append(request.getValueFilters().get(i).getMin())
                            .append(" AND ")
                            .append(request.getValueFilters().get(i).getMax())
                            .append(")");
                if (request.getValueFilters().get(i).getId() == 2)
                    result.append(" (OVERALLANSWERED BETWEEN ")
                            .append(request.getValueFilters().get(i).getMin())
                            .append(" AND ")
                            .append(request.getValueFilters().get(i).getMax())
                            .append(")");
                if (request.getValueFilters().get(i).getId() == 3)
                    result.append(" (OVERALLSHORTDURATIONCOUNT BETWEEN ")
                            .append(request.getValueFilters().get(i).getMin())
                            .append(" AND ")
                            .append(request.getValueFilters().get(i).getMax())
                            .append(")");
                if (request.getValueFilters().get(i).getId() == 4)
                    result.append(" (OVERALLFAULTCOUNT BETWEEN ")
                            .append(request.getValueFilters().get(i).getMin())
                            .append(" AND ")
                            .append(request.getValueFilters().get(i).getMax())
                            .append(")");
                if (request.getValueFilters().get(i).getId() == 5)
                    result.append(" (OVERALLDURATION BETWEEN ")
                            .append(request.getValueFilters().get(i).getMin())
                            .append(" AND ")
                            .append(request.getValueFilters().get(i).getMax())
                            .append(")");
                if (request.getValueFilters().get(i).getId() == 6)
                    result.append(" (OVERALLAVGDURATION BETWEEN ")
                            .append(request.getValueFilters().get(i).getMin())
                            .append(" AND ")
                            .append(request.getValueFilters().get(i).getMax())
                            .append(")");
                if (request.getValueFilters().get(i).getId() == 7)
                    result.append(" (OVERALLINTERNALLEGCOUNT BETWEEN ")
                            .append(request.getValueFilters().get(i).getMin())
                            .append(" AND ")
                            .append(request.getValueFilters().get(i).getMax())
                            .append(")");
                if (request.getValueFilters().get(i).getId() == 8)
                    result.append(" (OVERALLINTERNALANSWERED BETWEEN ")
                            .append(request.getValueFilters().get(i).getMin())
                            .append(" AND ")
                            .append(request.getValueFilters().get(i).getMax())
                            .append(")");
                if (request.getValueFilters().get(i).getId() == 9)
                    result.append(" (OVERALLINTERNALSHORTDURATIONCOUNT BETWEEN ")
                            .append(request.getValueFilters().get(i).getMin())
                            .append(" AND ")
                            .append(request.getValueFilters().get(i).getMax())
                            .append(")");
                if (request.getValueFilters().get(i).getId() == 10)
                    result.append(" (OVERALLINTERNALFAULTCOUNT BETWEEN ")
                            .append(request.getValueFilters().get(i).getMin())
                            .append(" AND ")
                            .append(request.getValueFilters().get(i).getMax())
                            .append(")");
                if (request.getValueFilters().get(i).getId() == 11)
                    result.append(" (OVERALLINTERNALDURATION BETWEEN ")
                            .append(request.getValueFilters().get(i).getMin())
                            .append(" AND ")
                            .append(request.getValueFilters().get(i).getMax())
                            .append(")");
                if (request.getValueFilters().get(i).getId() == 12)
                    result.append(" (OVERALLINTERNALAVGDURATION BETWEEN ")
                            .append(request.getValueFilters().get(i).getMin())
                            .append(" AND ")
                            .append(request.getValueFilters().get(i).getMax())
                            .append(")");
                if (request.getValueFilters().get(i).getId() == 13)
                    result.append(" (OVERALLTOTALLEGCOUNT BETWEEN ")
                            .append(request.getValueFilters().get(i).getMin())
                            .append(" AND ")
                            .append(request.getValueFilters().get(i).getMax())
                            .append(")");
                if (request.getValueFilters().get(i).getId() == 14)
                    result.append(" (OVERALLTOTALANSWERED BETWEEN ")
                            .append(request.getValueFilters().get(i).getMin())
                            .append(" AND ")
                            .append(request.getValueFilters().get(i).getMax())
                            .append(")");
                if (request.getValueFilters().get(i).getId() == 15)
                    result.append(" (OVERALLTOTALSHORTDURATIONCOUNT BETWEEN ")
                            .append(request.getValueFilters().get(i).getMin())
                            .append(" AND ")
                            .append(request.getValueFilters().get(i).getMax())
                            .append(")");
                if (request.getValueFilters().get(i).getId() == 16)
                    result.append(" (OVERALLTOTALFAULTCOUNT BETWEEN ")
                            .append(request.getValueFilters().get(i).getMin())
                            .append(" AND ")
                            .append(request.getValueFilters().get(i).getMax())
                            .append(")");
                if (request.getValueFilters().get(i).getId() == 17)
                    result.append(" (OVERALLTOTALDURATION BETWEEN ")
                            .append(request.getValueFilters().get(i).getMin())
                            .append(" AND ")
                            .append(request.getValueFilters().get(i).getMax())
                            .append(")");
                if (request.getValueFilters().get(i).getId() == 18)
                    result.append(" (OVERALLTOTALAVGDURATION BETWEEN ")
                            .append(request.getValueFilters().get(i).getMin())
                            .append(" AND ")
                            .append(request.getValueFilters().get(i).getMax())
                            .append(")");
            }
        }
        // Compares the text rather than the length: equal means nothing followed the prefix, as
        // with an empty list or a first id outside 1 to 18. An empty builder is returned then, so
        // no bare WHERE or AND reaches the SQL.
        return result.toString().equals(whereOrAnd)? new StringBuilder() : result;
    }

    /**
     * Builds the final ORDER BY of the grid query. A null index, an index outside 0 to 18, or a
     * keyword other than asc or desc (any case) falls back to " HUNTGROUP ", ascending by default;
     * only a keyword that matched is copied into the SQL. For index n above 0, rows sort by the
     * group's OVERALL column, then HUNTGROUP, then the row's own column in the same direction.
     * Example: 2 with "desc" gives " OVERALLANSWERED desc, HUNTGROUP , ANSWERED desc".
     */
    private StringBuilder setOrderAndSort(Integer rowNo, String orderKeyword) {
        StringBuilder orderKey = new StringBuilder();
        // The null test comes first, so a null index never reaches the switch, where unboxing it
        // would throw.
        if (Objects.isNull(rowNo) || rowNo < 0 || rowNo > 18) {
            orderKey.append(" HUNTGROUP ");
        } else if (Objects.nonNull(orderKeyword) && (orderKeyword.equalsIgnoreCase("asc") || orderKeyword.equalsIgnoreCase("desc"))) {
            switch (rowNo) {
                // Index 0 sorts by group name alone in the requested direction, so the order of
                // personnel rows within a group is left to the database.
                case 0:
                    orderKey.append(" HUNTGROUP ").append(orderKeyword);
                    break;
                case 1:
                    // HUNTGROUP between the two keys keeps each group's rows adjacent when two
                    // groups share the same overall value.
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
                    orderKey.append(" HUNTGROUP ");
                    break;
            }
        } else {
            orderKey.append(" HUNTGROUP ");
        }
        return orderKey;
    }

    /**
     * Builds the ORDER BY inside DENSE_RANK. It uses the same index and keyword rules as
     * setOrderAndSort but leaves out the per-row column, so every row of one hunt group ties and
     * shares one rank. Example: 14 with "asc" gives " OVERALLTOTALANSWERED asc, HUNTGROUP ". Two
     * groups A and B that both total 7 then rank by name, A before B, each rank covering all of
     * its group's rows.
     */
    private StringBuilder setDenseRankOrderAndSort(Integer rowNo, String orderKeyword) {
        StringBuilder orderKey = new StringBuilder();
        // As in setOrderAndSort, the null test precedes the switch, where unboxing a null Integer
        // would throw.
        if (Objects.isNull(rowNo) || rowNo < 0 || rowNo > 18) {
            orderKey.append(" HUNTGROUP ");
        } else if (Objects.nonNull(orderKeyword) && (orderKeyword.equalsIgnoreCase("asc") || orderKeyword.equalsIgnoreCase("desc"))) {
            switch (rowNo) {
                case 0:
                    orderKey.append(" HUNTGROUP ").append(orderKeyword);
                    break;
                case 1:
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
        } else {
            orderKey.append(" HUNTGROUP ");
        }
        return orderKey;
    }

    /**
     * Spring supplies the JdbcTemplate through this constructor, the only one in the class.
     */
    public HuntCalleeSiteGroupRepository(final JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }
}
