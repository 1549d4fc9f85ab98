/*
 * Builds and runs T-SQL reports of hunt-group call legs per callee department. Incoming and
 * internal legs are unioned, summed per hunt group and department, and capped at @limit rows per
 * group. Each hunt group is then numbered with DENSE_RANK, so pages are taken by whole groups.
 * getCallList and getTotal assemble the same CTE from the fragment fields in a fixed order and
 * differ only in the outer query: a page of detail rows versus one aggregate row. filterArguments
 * supplies the '?' values in the order that unitMinMaxWhereString and addFilterValuesToCount emit
 * placeholders.
 */
package com.evberex.communicationsuite.repositories.reports.grid.hunt.callee.group;

import com.evberex.communicationsuite.models.entities.reports.grid.hunt.HuntCalleeEntity;
import com.evberex.communicationsuite.models.entities.reports.summary.CountsOfHuntGroupReport;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.hunt.callee.group.IHuntCalleeDepartmentGroupRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Spring registers this class as a repository bean. Its only dependency, the JdbcTemplate, arrives
 * through the constructor at the end of the class.
 */
@Repository
public class HuntCalleeDepartmentGroupRepository
  implements IHuntCalleeDepartmentGroupRepository, LoggerSupport {
  /**
   * Runs every query built here. It is set once by the constructor.
   */
  private JdbcTemplate jdbcTemplate;
  /**
   * Joins the incoming and internal branches. UNION ALL keeps identical rows, which matters
   * because each row is one call leg counted by the sums.
   */
  private final StringBuilder union = new StringBuilder(" UNION ALL ");
  private final StringBuilder declareStart = new StringBuilder("DECLARE @limit int =  ");

  /**
   * Opens the CTE named DATA. Its closing parenthesis is the last character of closeSelect.
   */
  private final StringBuilder with = new StringBuilder(" WITH DATA AS ( ");
  /**
   * External branch with one row per Incomingcalls row. It sets the external and TOTAL counters
   * from that call and leaves the INTERNAL counters at 0, so later sums keep the two sources apart
   * while TOTAL adds them. PERSONNEL is 'name-id' of the callee's default department (a null name
   * gives ' -id'), or '0Unanswered' when HUNTGROUPID equals the callee's USERID. HUNTGROUP is the
   * FIRSTNAME of the HUNTGROUPID user when that user has USERTYPE 2. The text ends after the
   * joins, so a WHERE clause must follow it.
   */
  private final StringBuilder innerSelectForIncoming = new StringBuilder(" SELECT HUNTGROUPID, CASE WHEN HUNTGROUPID = u.USERID THEN '0Unanswered' ELSE CONCAT(CONCAT(COALESCE(DEPARTMENTNAME, ' '), '-'), d.DEPARTMENTID) END PERSONNEL,  " +
    "CASE WHEN HUNTGROUPID IS NULL OR HUNTGROUPID = 0 OR (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = ic.HUNTGROUPID) != 2 THEN 'NON-HUNT-GROUP' " +
    "ELSE  (SELECT FIRSTNAME FROM Users u2 WHERE u2.USERID = ic.HUNTGROUPID) END AS HUNTGROUP, " +
    "CASE WHEN HUNTGROUPID IS NOT NULL AND HUNTGROUPID != 0 AND (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = ic.HUNTGROUPID) = 2 THEN '2HUNT-GROUP' " +
    "ELSE '1NON-HUNT-GROUP' END                                        HUNTTYPE, " +
    "1        AS LEGCOUNT, " +
    "CASE WHEN (ANSWERCODE = 10) THEN 1 ELSE 0 END  ANSWERED, " +
    "CASE WHEN (ANSWERCODE=30) AND ISFAULT=0 THEN 1 ELSE 0 END SHORTDURATIONCOUNT, " +
    "CASE WHEN ISFAULT = 1 THEN  1  ELSE 0    END  FAULTCOUNT, " +
    "DURATION, " +
    "0        AS INTERNALLEGCOUNT, " +
    "0        AS INTERNALANSWERED, " +
    "0        AS INTERNALSHORTDURATIONCOUNT, " +
    "0        AS INTERNALFAULTCOUNT, " +
    "0        AS INTERNALDURATION, " +
    "1        AS TOTALLEGCOUNT, " +
    "CASE WHEN (ANSWERCODE = 10) THEN 1 ELSE 0 END  TOTALANSWERED, " +
    "CASE WHEN (ANSWERCODE=30) AND ISFAULT=0 THEN 1 ELSE 0 END TOTALSHORTDURATIONCOUNT, " +
    "CASE WHEN ISFAULT = 1 THEN  1  ELSE 0    END  TOTALFAULTCOUNT, " +
    "DURATION AS TOTALDURATION, " +
    "u.USERID, " +
    "EMPLOYEERECORDNUMBER, " +
    "TITLE, " +
    "DEPARTMENTNAME, " +
    "SITENAME, " +
    "COMPANYNAME, " +
    "d.DEPARTMENTID, " +
    "s.SITEID, " +
    "c.COMPANYID " +
    "FROM Incomingcalls ic " +
    "LEFT JOIN Users u ON u.USERID = ic.USERID " +
    "LEFT JOIN Department d ON d.DEPARTMENTID = u.DEFAULTDEPARTMENTID " +
    "LEFT JOIN Sites s ON s.SITEID = u.DEFAULTSITEID " +
    "LEFT JOIN Company c ON c.COMPANYID = s.COMPANYID ");

  /**
   * Internal branch over Internalcalls, joined to the callee through ENDUSERID. The external
   * counters are 0 and the INTERNAL and TOTAL counters come from the call. ANSWERED-style columns
   * count ANSWERCODE 10, and short-duration columns count ANSWERCODE 30 where ISFAULT is 0. The
   * column list must keep the same order and count as innerSelectForIncoming, because UNION ALL
   * matches columns by position.
   */
  private final StringBuilder innerSelectForEndInternal = new StringBuilder(" SELECT HUNTGROUPID, CASE WHEN HUNTGROUPID = u.USERID THEN '0Unanswered' ELSE CONCAT(CONCAT(COALESCE(DEPARTMENTNAME, ' '), '-'), d.DEPARTMENTID) END PERSONNEL,  " +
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
    "CASE WHEN ISFAULT = 1 THEN  1  ELSE 0    END  INTERNALFAULTCOUNT, " +
    "DURATION   AS INTERNALDURATION, " +
    "1          AS TOTALLEGCOUNT, " +
    "CASE WHEN (ANSWERCODE = 10) THEN 1 ELSE 0 END  TOTALANSWERED, " +
    "CASE WHEN (ANSWERCODE=30) AND ISFAULT=0 THEN 1 ELSE 0 END TOTALSHORTDURATIONCOUNT, " +
    "CASE WHEN ISFAULT = 1 THEN  1  ELSE 0    END  TOTALFAULTCOUNT, " +
    "DURATION   AS TOTALDURATION, " +
    "u.USERID, " +
    "EMPLOYEERECORDNUMBER, " +
    "TITLE, " +
    "DEPARTMENTNAME, " +
    "SITENAME, " +
    "COMPANYNAME, " +
    "d.DEPARTMENTID, " +
    "s.SITEID, " +
    "c.COMPANYID " +
    "FROM Internalcalls inte WITH (NOLOCK) " +
    "LEFT JOIN Users u ON u.USERID = inte.ENDUSERID " +
    "LEFT JOIN Department d ON d.DEPARTMENTID = u.DEFAULTDEPARTMENTID " +
    "LEFT JOIN Sites s ON s.SITEID = u.DEFAULTSITEID " +
    "LEFT JOIN Company c ON c.COMPANYID = s.COMPANYID ");
  private final StringBuilder select = new StringBuilder(" SELECT HUNTGROUPID, HUNTGROUP, HUNTTYPE, CASE WHEN ROWNOS = @limit THEN 'DIGER' ELSE PERSONNEL END PERSONNEL, " +
    "SUM(LEGCOUNT) LEGCOUNT, " +
    "SUM(ANSWERED) ANSWERED, " +
    "SUM(SHORTDURATIONCOUNT) SHORTDURATIONCOUNT, " +
    "SUM(FAULTCOUNT) FAULTCOUNT, " +
    "SUM(DURATION) DURATION, " +
    "CASE WHEN (SUM(ANSWERED)) > 0 THEN CAST(SUM(DURATION) / SUM(ANSWERED) AS DECIMAL(19, 4)) ELSE 0 END AVGDURATION, " +
    "SUM(INTERNALLEGCOUNT) INTERNALLEGCOUNT, " +
    "SUM(INTERNALANSWERED) INTERNALANSWERED, " +
    "SUM(INTERNALSHORTDURATIONCOUNT) INTERNALSHORTDURATIONCOUNT, " +
    "SUM(INTERNALFAULTCOUNT) INTERNALFAULTCOUNT, " +
    "SUM(INTERNALDURATION) INTERNALDURATION, " +
    "CASE WHEN (SUM(INTERNALANSWERED)) > 0 THEN CAST(SUM(INTERNALDURATION) / SUM(INTERNALANSWERED) AS DECIMAL(19, 4)) ELSE 0 END INTERNALAVGDURATION, " +
    "SUM(TOTALLEGCOUNT) TOTALLEGCOUNT, " +
    "SUM(TOTALANSWERED) TOTALANSWERED, " +
    "SUM(TOTALSHORTDURATIONCOUNT) TOTALSHORTDURATIONCOUNT, " +
    "SUM(TOTALFAULTCOUNT) TOTALFAULTCOUNT, " +
    "SUM(TOTALDURATION) TOTALDURATION, " +
    "CASE WHEN (SUM(TOTALANSWERED)) > 0 THEN CAST(SUM(TOTALDURATION) / SUM(TOTALANSWERED) AS DECIMAL(19, 4)) ELSE 0 END TOTALAVGDURATION, " +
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
    "CASE WHEN ROWNOS = @limit THEN '0' ELSE DEPARTMENTNAME END DEPARTMENTNAME, " +
    "CASE WHEN ROWNOS = @limit THEN '0' ELSE COMPANYNAME END COMPANYNAME, " +
    "CASE WHEN ROWNOS = @limit THEN '0' ELSE DEPARTMENTID END DEPARTMENTID, " +
    "CASE WHEN ROWNOS = @limit THEN '0' ELSE COMPANYID END COMPANYID, " +
    "DISTINCTCOUNT " +
    "FROM " +
    "( " +
    "SELECT *, " +
    "SUM(LEGCOUNT) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT)         AS OVERALLLEGCOUNT, " +
    "SUM(ANSWERED) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT)         AS OVERALLANSWERED, " +
    "SUM(SHORTDURATIONCOUNT) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT)         AS OVERALLSHORTDURATIONCOUNT, " +
    "SUM(FAULTCOUNT) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT)         AS OVERALLFAULTCOUNT, " +
    "SUM(DURATION) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT)         AS OVERALLDURATION, " +
    "CASE WHEN (SUM(ANSWERED) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT)) > 0 THEN CAST(SUM(DURATION) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT) " +
    "/ (SUM(ANSWERED) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT)) AS DECIMAL(19, 4)) " +
    "ELSE 0 END AS OVERALLAVGDURATION, " +
    "SUM(INTERNALLEGCOUNT) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT) AS OVERALLINTERNALLEGCOUNT, " +
    "SUM(INTERNALANSWERED) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT) AS OVERALLINTERNALANSWERED, " +
    "SUM(INTERNALSHORTDURATIONCOUNT) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT) AS OVERALLINTERNALSHORTDURATIONCOUNT, " +
    "SUM(INTERNALFAULTCOUNT) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT) AS OVERALLINTERNALFAULTCOUNT, " +
    "SUM(INTERNALDURATION) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT) AS OVERALLINTERNALDURATION, " +
    "CASE WHEN (SUM(INTERNALANSWERED) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT)) > 0 THEN CAST(SUM(INTERNALDURATION) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT) " +
    "/ (SUM(INTERNALANSWERED) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT)) AS DECIMAL(19, 4)) " +
    "ELSE 0 END AS OVERALLINTERNALAVGDURATION, " +
    "SUM(TOTALLEGCOUNT) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT)    AS OVERALLTOTALLEGCOUNT, " +
    "SUM(TOTALANSWERED) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT)    AS OVERALLTOTALANSWERED, " +
    "SUM(TOTALSHORTDURATIONCOUNT) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT)    AS OVERALLTOTALSHORTDURATIONCOUNT, " +
    "SUM(TOTALFAULTCOUNT) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT)    AS OVERALLTOTALFAULTCOUNT, " +
    "SUM(TOTALDURATION) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT)    AS OVERALLTOTALDURATION, " +
    "CASE WHEN (SUM(TOTALANSWERED) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT)) > 0 THEN CAST(SUM(TOTALDURATION) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT) " +
    "/ (SUM(TOTALANSWERED) OVER (PARTITION BY HUNTGROUP, DISTINCTCOUNT)) AS DECIMAL(19, 4)) " +
    "ELSE 0 END AS OVERALLTOTALAVGDURATION " +
    "FROM (SELECT *, " +
    "CASE WHEN ROWNO > @limit THEN @limit ELSE ROWNO END AS ROWNOS, " +
    "MAX(ROWNO) OVER (PARTITION BY HUNTGROUP)     AS DISTINCTCOUNT " +
    "FROM ( " +
    "SELECT *, " +
    "ROW_NUMBER() OVER (PARTITION BY HUNTGROUP ORDER BY PERSONNEL, HUNTGROUPID) AS ROWNO " +
    "FROM " +
    "(SELECT DISTINCT " +
    "PERSONNEL, " +
    "HUNTGROUPID, " +
    "HUNTGROUP, " +
    "HUNTTYPE, " +
    "SUM(LEGCOUNT) OVER (PARTITION BY HUNTGROUP, HUNTTYPE, PERSONNEL)         AS LEGCOUNT, " +
    "SUM(ANSWERED) OVER (PARTITION BY HUNTGROUP, HUNTTYPE, PERSONNEL)         AS ANSWERED, " +
    "SUM(SHORTDURATIONCOUNT) OVER (PARTITION BY HUNTGROUP, HUNTTYPE, PERSONNEL)         AS SHORTDURATIONCOUNT, " +
    "SUM(FAULTCOUNT) OVER (PARTITION BY HUNTGROUP, HUNTTYPE, PERSONNEL)         AS FAULTCOUNT, " +
    "SUM(DURATION) OVER (PARTITION BY HUNTGROUP, HUNTTYPE, PERSONNEL)         AS DURATION, " +
    "SUM(INTERNALLEGCOUNT) OVER (PARTITION BY HUNTGROUP, HUNTTYPE, PERSONNEL) AS INTERNALLEGCOUNT, " +
    "SUM(INTERNALANSWERED) OVER (PARTITION BY HUNTGROUP, HUNTTYPE, PERSONNEL) AS INTERNALANSWERED, " +
    "SUM(INTERNALSHORTDURATIONCOUNT) OVER (PARTITION BY HUNTGROUP, HUNTTYPE, PERSONNEL) AS INTERNALSHORTDURATIONCOUNT, " +
    "SUM(INTERNALFAULTCOUNT) OVER (PARTITION BY HUNTGROUP, HUNTTYPE, PERSONNEL) AS INTERNALFAULTCOUNT, " +
    "SUM(INTERNALDURATION) OVER (PARTITION BY HUNTGROUP, HUNTTYPE, PERSONNEL) AS INTERNALDURATION, " +
    "SUM(TOTALLEGCOUNT) OVER (PARTITION BY HUNTGROUP, HUNTTYPE, PERSONNEL)    AS TOTALLEGCOUNT, " +
    "SUM(TOTALANSWERED) OVER (PARTITION BY HUNTGROUP, HUNTTYPE, PERSONNEL)    AS TOTALANSWERED, " +
    "SUM(TOTALSHORTDURATIONCOUNT) OVER (PARTITION BY HUNTGROUP, HUNTTYPE, PERSONNEL)    AS TOTALSHORTDURATIONCOUNT, " +
    "SUM(TOTALFAULTCOUNT) OVER (PARTITION BY HUNTGROUP, HUNTTYPE, PERSONNEL)    AS TOTALFAULTCOUNT, " +
    "SUM(TOTALDURATION) OVER (PARTITION BY HUNTGROUP, HUNTTYPE, PERSONNEL)    AS TOTALDURATION, " +
    "DEPARTMENTNAME, " +
    "COMPANYNAME, " +
    "DEPARTMENTID, " +
    "COMPANYID " +
    "FROM ( ");
  private final StringBuilder closeSelect = new StringBuilder(" ) A " +
    ") B " +
    ") C " +
    ") D ) " +
    " E GROUP BY CASE WHEN ROWNOS = @limit THEN 'DIGER' ELSE PERSONNEL END, HUNTGROUPID, HUNTGROUP, HUNTTYPE, OVERALLLEGCOUNT, OVERALLANSWERED, OVERALLFAULTCOUNT, " +
    "OVERALLSHORTDURATIONCOUNT, OVERALLDURATION, OVERALLAVGDURATION, OVERALLINTERNALLEGCOUNT, OVERALLINTERNALANSWERED, " +
    "OVERALLINTERNALSHORTDURATIONCOUNT, OVERALLINTERNALFAULTCOUNT, OVERALLINTERNALDURATION, OVERALLINTERNALAVGDURATION, OVERALLTOTALLEGCOUNT, " +
    "OVERALLTOTALANSWERED, OVERALLTOTALSHORTDURATIONCOUNT, OVERALLTOTALFAULTCOUNT, OVERALLTOTALDURATION, OVERALLTOTALAVGDURATION, " +
    "CASE WHEN ROWNOS = @limit THEN '0' ELSE DEPARTMENTNAME END, CASE WHEN ROWNOS = @limit THEN '0' ELSE COMPANYNAME END, CASE WHEN ROWNOS = @limit THEN '0' ELSE DEPARTMENTID END, " +
    "CASE WHEN ROWNOS = @limit THEN '0' ELSE COMPANYID END, DISTINCTCOUNT) ");
  /**
   * Starts the outer query over DATA that attaches DENSERANK. The caller appends orderBy and a
   * group-level sort key between this fragment and closeDenseRank.
   */
  private final StringBuilder selectOutput = new StringBuilder(" SELECT * " +
    "FROM (SELECT *, " +
    "DENSE_RANK() OVER ( ");
  /**
   * The optional DISTINCTCOUNT and OVERALL filters are appended right after RANKEDDATA, in the
   * same SELECT as DENSE_RANK. SQL Server applies a WHERE before window functions, so the
   * surviving groups are ranked 1, 2, 3 without gaps.
   */
  private final StringBuilder closeDenseRank = new StringBuilder(" ) AS DENSERANK FROM (SELECT * FROM DATA) RANKEDDATA ");
  /**
   * Names the ranked rows so the next WHERE can test DENSERANK, which cannot be referenced in the
   * SELECT that computes it.
   */
  private final StringBuilder closeOutput = new StringBuilder(" ) DATAWRAPPER " );
  /**
   * Reduces the ranked output to one row. RCOUNT is the highest DENSERANK, which is the number of
   * hunt groups left after filtering. The GRAND columns sum every capped row, 'DIGER' rows
   * included, so they equal the sums over all remaining legs; their averages again fall back to 0
   * when nothing was answered.
   */
  private final StringBuilder selectGrandTotal = new StringBuilder( " SELECT MAX(DENSERANK) AS RCOUNT, " +
    "SUM(LEGCOUNT) AS GRANDLEGCOUNT, " +
    "SUM(ANSWERED)         AS GRANDANSWERED, " +
    "SUM(SHORTDURATIONCOUNT)         AS GRANDSHORTDURATIONCOUNT, " +
    "SUM(FAULTCOUNT)         AS GRANDFAULTCOUNT, " +
    "SUM(DURATION)         AS GRANDDURATION, " +
    "CASE " +
    "WHEN (SUM(ANSWERED)) > 0 THEN CAST(SUM(DURATION) / (SUM(ANSWERED)) AS DECIMAL(19, 4)) ELSE 0 END AS GRANDAVGDURATION, " +
    "SUM(INTERNALLEGCOUNT) AS GRANDINTERNALLEGCOUNT, " +
    "SUM(INTERNALANSWERED) AS GRANDINTERNALANSWERED, " +
    "SUM(INTERNALSHORTDURATIONCOUNT) AS GRANDINTERNALSHORTDURATIONCOUNT, " +
    "SUM(INTERNALFAULTCOUNT) AS GRANDINTERNALFAULTCOUNT, " +
    "SUM(INTERNALDURATION) AS GRANDINTERNALDURATION, " +
    "CASE " +
    "WHEN (SUM(INTERNALANSWERED)) > 0 THEN CAST(SUM(INTERNALDURATION) / (SUM(INTERNALANSWERED)) AS DECIMAL(19, 4)) ELSE 0 " +
    "END AS GRANDINTERNALAVGDURATION, " +
    "SUM(TOTALLEGCOUNT)    AS GRANDTOTALLEGCOUNT, " +
    "SUM(TOTALANSWERED)    AS GRANDTOTALANSWERED, " +
    "SUM(TOTALSHORTDURATIONCOUNT)    AS GRANDTOTALSHORTDURATIONCOUNT, " +
    "SUM(TOTALFAULTCOUNT)    AS GRANDTOTALFAULTCOUNT, " +
    "SUM(TOTALDURATION)    AS GRANDTOTALDURATION, " +
    "CASE WHEN (SUM(TOTALANSWERED)) > 0 THEN CAST(SUM(TOTALDURATION) / (SUM(TOTALANSWERED)) AS DECIMAL(19, 4)) ELSE " +
    "0 END AS GRANDTOTALAVGDURATION " +
    "FROM ( ");

  /**
   * Alias for the derived table read by selectGrandTotal; SQL Server requires one.
   */
  private final StringBuilder closeGrandTotal = new StringBuilder(" ) F ");

  /**
   * Used twice in reportBuilder: inside the DENSE_RANK OVER clause and for the final row order.
   */
  private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");




  /**
   * Runs the paged detail query and maps each row to a HuntCalleeEntity: one per personnel row or
   * 'DIGER' row of each hunt group inside the requested DENSERANK window. An empty or null
   * PERSONNEL or HUNTGROUP becomes '?'. Numeric columns that come back NULL read as 0 through
   * getLong and getDouble. DENSERANK is shared by every row of one hunt group. DISTINCTCOUNT holds
   * the group's personnel row count before the cap.
   */
  @Override
  public List<HuntCalleeEntity> getCallList(CallListReportRequest reportInput) {
    StringBuilder query = reportBuilder(reportInput);
    return jdbcTemplate.query(query.toString(), (rs, rowNum) -> HuntCalleeEntity.builder()
      .personnel(StringUtils.isEmpty(rs.getString("PERSONNEL"))? "?": rs.getString("PERSONNEL"))
        .huntId(rs.getLong("HUNTGROUPID"))
        .huntGroup(StringUtils.isEmpty(rs.getString("HUNTGROUP"))? "?": rs.getString("HUNTGROUP"))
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
        .departmentName(rs.getString("DEPARTMENTNAME"))
        .companyName(rs.getString("COMPANYNAME"))
        .departmentId(rs.getLong("DEPARTMENTID"))
        .companyId(rs.getLong("COMPANYID"))
        .distinctCount(rs.getInt("DISTINCTCOUNT"))
        .denseRank(rs.getInt("DENSERANK"))
      .build(), filterArguments(reportInput));
  }

  /**
   * Runs the same CTE with the grand-total wrapper and maps its single row. The request's start
   * and length play no part here, so the totals and RCOUNT cover every group that passes the
   * filters. The same filterArguments array binds the placeholders, because both builders emit
   * them in the same order.
   */
  @Override
  public CountsOfHuntGroupReport getTotal(CallListReportRequest reportInput) {
    StringBuilder query =  reportTotalBuilder(reportInput);
    // queryForObject fails unless exactly one row comes back. An aggregate without GROUP BY
    // returns one row even when no leg matches; its NULL sums then read as 0.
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
      .build(), filterArguments(reportInput));
  }

  /**
   * Collects bind values in placeholder order: unitMin, unitMax, then min and max of each value
   * filter. For example, unitMax 3 with filters of ids 2 and 18 gives [3, min2, max2, min18,
   * max18].
   */
  private Object[] filterArguments(final CallListReportRequest request){
    List<Object> arguments = new ArrayList<>();
    if (request.getUnitMin() != null) arguments.add(request.getUnitMin());
    if (request.getUnitMax() != null) arguments.add(request.getUnitMax());
    // The loop stops at the first filter whose id lies outside 1..18 and ignores the rest.
    // addFilterValuesToCount uses the same test and writes one pair of '?' per id in that range,
    // so the count of values added here matches its placeholders. Every filter the loop reaches
    // needs a non-null id, or intValue throws.
    if (request.getValueFilters() != null && !CollectionUtils.isEmpty(request.getValueFilters())) {
      for (int i = 0;
           i < request.getValueFilters().size() && request.getValueFilters().get(i).getId().intValue() > 0 && request.getValueFilters().get(i).getId().intValue() < 19;
           i++) {
        arguments.add(request.getValueFilters().get(i).getMin());
        arguments.add(request.getValueFilters().get(i).getMax());
      }
    }
    // An empty array, when no bounds or filters are set, suits a query with no '?' from these
    // methods.
    return arguments.toArray();
  }


  private StringBuilder reportBuilder(final CallListReportRequest request){
    CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
    // Its text goes into the query, and its emptiness decides whether the value filters start with
    // WHERE or AND.
    StringBuilder rowDetailCountFilter = new StringBuilder(unitMinMaxWhereString(request));
    // Computed before assembly. This key includes the row-level column, unlike the one passed to
    // DENSE_RANK.
    String order = setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()).toString();
    StringBuilder query = new StringBuilder();
    // A null row count caps each group at 5 rows. The window uses start + 1 because DENSERANK
    // starts at 1: start 20 and length 10 keep ranks 21 to 30. That page holds ten hunt groups
    // with all their rows, up to @limit each.
    query.append(this.declareStart)
      .append(Objects.nonNull(request.getRow())? request.getRow().intValue(): 5).append(";")
      .append(this.with).append(this.select).append(this.innerSelectForIncoming).append(clauses.getIncoming()).append(" AND (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = ic.HUNTGROUPID) = 2 ")
      .append(this.union).append(this.innerSelectForEndInternal).append(clauses.getInternalEnd()).append(" AND (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = inte.HUNTGROUPID) = 2 ")
      .append(this.closeSelect)
      .append(this.selectOutput)
      .append(this.orderBy)
      .append(setDenseRankOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
      .append(this.closeDenseRank)
      .append(rowDetailCountFilter)
      .append(addFilterValuesToCount(request,rowDetailCountFilter.isEmpty()? " WHERE ": " AND "))
      .append(this.closeOutput)
      .append(" WHERE DENSERANK BETWEEN ").append(request.getStart() + 1).append(" AND ").append(request.getStart() + request.getLength())
      .append(this.orderBy)
      .append(order);

    // Logs the full SQL text at debug level. Bind values are not part of it.
    getLogger().debug("QUERY:: " + query );
    return query;
  }

  /**
   * Same assembly as reportBuilder up to closeOutput, but wrapped by selectGrandTotal and closed
   * by closeGrandTotal. It has no trailing ORDER BY, which SQL Server rejects inside a derived
   * table without TOP or OFFSET. The DENSERANK range 0 to Integer.MAX_VALUE keeps every rank, so
   * the window excludes nothing.
   */
  private StringBuilder reportTotalBuilder(final CallListReportRequest request){
    CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
    StringBuilder rowDetailCountFilter = new StringBuilder(unitMinMaxWhereString(request));
    boolean isInternalCall = request.isShowInternalCalls();

    StringBuilder query = new StringBuilder();
    // The sort key still feeds DENSE_RANK here. It only decides which rank each group gets, not
    // the highest rank, so RCOUNT is the same for any order.
    query.append(this.declareStart)
      .append(Objects.nonNull(request.getRow())? request.getRow().intValue(): 5).append(";")
      .append(this.with).append(this.select).append(this.innerSelectForIncoming).append(clauses.getIncoming()).append(" AND (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = ic.HUNTGROUPID) = 2 ")
      .append(this.union).append(this.innerSelectForEndInternal).append(clauses.getInternalEnd()).append(" AND (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = inte.HUNTGROUPID) = 2 ")
      .append(this.closeSelect)
      .append(this.selectGrandTotal)
      .append(this.selectOutput)
      .append(this.orderBy)
      .append(setDenseRankOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
      .append(this.closeDenseRank)
      .append(rowDetailCountFilter)
      .append(addFilterValuesToCount(request,rowDetailCountFilter.isEmpty()? " WHERE ": " AND "))
      .append(this.closeOutput)
      .append(" WHERE DENSERANK BETWEEN ").append(0).append(" AND ").append(Integer.MAX_VALUE)
      .append(this.closeGrandTotal);

    getLogger().debug("COUNT QUERY:: " + query );
    return query;
  }

  private StringBuilder unitMinMaxWhereString(CallListReportRequest request){
    StringBuilder whereClause = new StringBuilder();

    if (request.getUnitMin() == null && request.getUnitMax() == null)
      return whereClause;
    else
      whereClause.append(" WHERE ");

    if (request.getUnitMin() != null){
      whereClause.append(" DISTINCTCOUNT >= ?");
    }

    if (request.getUnitMax() != null){
      if (request.getUnitMin() != null) whereClause.append(" AND ");
      whereClause.append(" DISTINCTCOUNT <= ?");
    }
    return whereClause;
  }

  /**
   * Appends one 'column BETWEEN ? AND ?' per value filter. Ids 1 to 18 map onto the OVERALL
   * columns in the same order as the sort indexes: external, then internal, then total. whereOrAnd
   * is ' WHERE ' when no unit filter precedes this text and ' AND ' otherwise. The OVERALL columns
   * are per group, so each filter keeps or drops whole hunt groups.
   */
  private StringBuilder addFilterValuesToCount(final CallListReportRequest request, final String whereOrAnd){
    StringBuilder result = new StringBuilder(whereOrAnd);
    if (request.getValueFilters() != null && !CollectionUtils.isEmpty(request.getValueFilters())) {
      for (int i = 0;
           i < request.getValueFilters().size() && request.getValueFilters().get(i).getId().intValue() > 0 && request.getValueFilters().get(i).getId().intValue() < 19;
           i++) {
        // Every term after the first is joined with AND; the first term follows whereOrAnd
        // directly.
        result.append((i > 0? " AND ": "" ));
        if(request.getValueFilters().get(i).getId().intValue() == 1) {
          result.append(" (OVERALLLEGCOUNT BETWEEN ? AND ?)");
        }
        if(request.getValueFilters().get(i).getId().intValue() == 2) {
          result.append(" (OVERALLANSWERED BETWEEN ? AND ?)");
        }
        if(request.getValueFilters().get(i).getId().intValue() == 3) {
          result.append(" (OVERALLSHORTDURATIONCOUNT BETWEEN ? AND ?)");
        }
        if(request.getValueFilters().get(i).getId().intValue() == 4) {
          result.append(" (OVERALLFAULTCOUNT BETWEEN ? AND ?)");
        }
        if(request.getValueFilters().get(i).getId().intValue() == 5) {
          result.append(" (OVERALLDURATION BETWEEN ? AND ?)");
        }
        if(request.getValueFilters().get(i).getId().intValue() == 6) {
          result.append(" (OVERALLAVGDURATION BETWEEN ? AND ?)");
        }
        if(request.getValueFilters().get(i).getId().intValue() == 7) {
          result.append(" (OVERALLINTERNALLEGCOUNT BETWEEN ? AND ?)");
        }
        if(request.getValueFilters().get(i).getId().intValue() == 8) {
          result.append(" (OVERALLINTERNALANSWERED BETWEEN ? AND ?)");
        }
        if(request.getValueFilters().get(i).getId().intValue() == 9) {
          result.append(" (OVERALLINTERNALSHORTDURATIONCOUNT BETWEEN ? AND ?)");
        }
        if(request.getValueFilters().get(i).getId().intValue() == 10) {
          result.append(" (OVERALLINTERNALFAULTCOUNT BETWEEN ? AND ?)");
        }
        if(request.getValueFilters().get(i).getId().intValue() == 11) {
          result.append(" (OVERALLINTERNALDURATION BETWEEN ? AND ?)");
        }
        if(request.getValueFilters().get(i).getId().intValue() == 12) {
          result.append(" (OVERALLINTERNALAVGDURATION BETWEEN ? AND ?)");
        }
        if(request.getValueFilters().get(i).getId().intValue() == 13) {
          result.append(" (OVERALLTOTALLEGCOUNT BETWEEN ? AND ?)");
        }
        if(request.getValueFilters().get(i).getId().intValue() == 14) {
          result.append(" (OVERALLTOTALANSWERED BETWEEN ? AND ?)");
        }
        if(request.getValueFilters().get(i).getId().intValue() == 15) {
          result.append(" (OVERALLTOTALSHORTDURATIONCOUNT BETWEEN ? AND ?)");
        }
        if(request.getValueFilters().get(i).getId().intValue() == 16) {
          result.append(" (OVERALLTOTALFAULTCOUNT BETWEEN ? AND ?)");
        }
        if(request.getValueFilters().get(i).getId().intValue() == 17) {
          result.append(" (OVERALLTOTALDURATION BETWEEN ? AND ?)");
        }
        if(request.getValueFilters().get(i).getId().intValue() == 18) {
          result.append(" (OVERALLTOTALAVGDURATION BETWEEN ? AND ?)");
        }
      }
    }
    // If no term was added, the builder still holds only whereOrAnd. An empty builder is returned
    // instead, so no dangling WHERE or AND reaches the SQL.
    return result.toString().equals(whereOrAnd)? new StringBuilder(): result;
  }


  /**
   * Builds the final ORDER BY. It sorts by the group's OVERALL column, then by HUNTGROUP so groups
   * with equal totals do not interleave, then by the row's own column. Groups follow their totals,
   * and rows inside a group follow their own values. For example, index 1 with 'desc' gives '
   * OVERALLLEGCOUNT desc, HUNTGROUP , LEGCOUNT desc'. A null index, an index outside 0..18, or any
   * other keyword falls back to ' HUNTGROUP '.
   */
  private StringBuilder setOrderAndSort(final Integer rowNo, final String orderKeyword){
    StringBuilder orderKey = new StringBuilder();

    if(Objects.isNull(rowNo) || (rowNo.intValue() < 0 || rowNo.intValue() > 18)){
      orderKey.append(" HUNTGROUP ");
      return orderKey;
    }

    // The keyword is copied into the SQL text as given. This test limits it to asc or desc in any
    // letter case.
    if ((Objects.nonNull(orderKeyword) && (orderKeyword.equalsIgnoreCase("asc") ||  orderKeyword.equalsIgnoreCase("desc")))){
      switch (rowNo){
        case 0:
          // Index 0 sorts by hunt group name alone. Rows inside a group then keep no defined
          // order.
          orderKey.append(" HUNTGROUP ").append(orderKeyword);
          break;
        case 1:
          orderKey.append(" OVERALLLEGCOUNT ").append(orderKeyword)
            .append(", HUNTGROUP ")
            .append(", LEGCOUNT ").append(orderKeyword);
          break;
        case 2:
          orderKey.append(" OVERALLANSWERED ").append(orderKeyword)
            .append(", HUNTGROUP ")
            .append(", ANSWERED ").append(orderKeyword);
          break;
        case 3:
          orderKey.append(" OVERALLSHORTDURATIONCOUNT ").append(orderKeyword)
            .append(", HUNTGROUP ")
            .append(", SHORTDURATIONCOUNT ").append(orderKeyword);
          break;
        case 4:
          orderKey.append(" OVERALLFAULTCOUNT ").append(orderKeyword)
            .append(", HUNTGROUP ")
            .append(", FAULTCOUNT ").append(orderKeyword);
          break;
        case 5:
          orderKey.append(" OVERALLDURATION ").append(orderKeyword)
            .append(", HUNTGROUP ")
            .append(", DURATION ").append(orderKeyword);
          break;
        case 6:
          orderKey.append(" OVERALLAVGDURATION ").append(orderKeyword)
            .append(", HUNTGROUP ")
            .append(", AVGDURATION ").append(orderKeyword);
          break;
        case 7:
          orderKey.append(" OVERALLINTERNALLEGCOUNT ").append(orderKeyword)
            .append(", HUNTGROUP ")
            .append(", INTERNALLEGCOUNT ").append(orderKeyword);
          break;
        case 8:
          orderKey.append(" OVERALLINTERNALANSWERED ").append(orderKeyword)
            .append(", HUNTGROUP ")
            .append(", INTERNALANSWERED ").append(orderKeyword);
          break;
        case 9:
          orderKey.append(" OVERALLINTERNALSHORTDURATIONCOUNT ").append(orderKeyword)
            .append(", HUNTGROUP ")
            .append(", INTERNALSHORTDURATIONCOUNT ").append(orderKeyword);
          break;
        case 10:
          orderKey.append(" OVERALLINTERNALFAULTCOUNT ").append(orderKeyword)
            .append(", HUNTGROUP ")
            .append(", INTERNALFAULTCOUNT ").append(orderKeyword);
          break;
        case 11:
          orderKey.append(" OVERALLINTERNALDURATION ").append(orderKeyword)
            .append(", HUNTGROUP ")
            .append(", INTERNALDURATION ").append(orderKeyword);
          break;
        case 12:
          orderKey.append(" OVERALLINTERNALAVGDURATION ").append(orderKeyword)
            .append(", HUNTGROUP ")
            .append(", INTERNALAVGDURATION ").append(orderKeyword);
          break;
        case 13:
          orderKey.append(" OVERALLTOTALLEGCOUNT ").append(orderKeyword)
            .append(", HUNTGROUP ")
            .append(", TOTALLEGCOUNT ").append(orderKeyword);
          break;
        case 14:
          orderKey.append(" OVERALLTOTALANSWERED ").append(orderKeyword)
            .append(", HUNTGROUP ")
            .append(", TOTALANSWERED ").append(orderKeyword);
          break;
        case 15:
          orderKey.append(" OVERALLTOTALSHORTDURATIONCOUNT ").append(orderKeyword)
            .append(", HUNTGROUP ")
            .append(", TOTALSHORTDURATIONCOUNT ").append(orderKeyword);
          break;
        case 16:
          orderKey.append(" OVERALLTOTALFAULTCOUNT ").append(orderKeyword)
            .append(", HUNTGROUP ")
            .append(", TOTALFAULTCOUNT ").append(orderKeyword);
          break;
        case 17:
          orderKey.append(" OVERALLTOTALDURATION ").append(orderKeyword)
            .append(", HUNTGROUP ")
            .append(", TOTALDURATION ").append(orderKeyword);
          break;
        case 18:
          orderKey.append(" OVERALLTOTALAVGDURATION ").append(orderKeyword)
            .append(", HUNTGROUP ")
            .append(", TOTALAVGDURATION ").append(orderKeyword);
          break;
        default:
          orderKey.append(" HUNTGROUP ");
      }
    }else{
      orderKey.append(" HUNTGROUP ");
    }

    return orderKey;
  }

  /**
   * Uses the same index and keyword rules as setOrderAndSort, but the key stops at group-level
   * columns. Every row of a hunt group then shares one key and one DENSERANK. Adding the row
   * column would give rows of one group different ranks and split the group across pages.
   * HUNTGROUP breaks ties, so two groups with equal totals still get separate ranks.
   */
  private StringBuilder setDenseRankOrderAndSort(final Integer rowNo, final String orderKeyword){
    StringBuilder orderKey = new StringBuilder();

    if(Objects.isNull(rowNo) || (rowNo.intValue() < 0 || rowNo.intValue() > 18)){
      orderKey.append(" HUNTGROUP ");
      return orderKey;
    }

    // An invalid keyword yields ' HUNTGROUP ' here just as in setOrderAndSort, so ranking and page
    // order stay consistent.
    if ((Objects.nonNull(orderKeyword) && (orderKeyword.equalsIgnoreCase("asc") ||  orderKeyword.equalsIgnoreCase("desc")))){
      switch (rowNo){
        case 0:
          orderKey.append(" HUNTGROUP ").append(orderKeyword);
          break;
        case 1:
          orderKey.append(" OVERALLLEGCOUNT ").append(orderKeyword)
            .append(", HUNTGROUP ");
          break;
        case 2:
          orderKey.append(" OVERALLANSWERED ").append(orderKeyword)
            .append(", HUNTGROUP ");
          break;
        case 3:
          orderKey.append(" OVERALLSHORTDURATIONCOUNT ").append(orderKeyword)
            .append(", HUNTGROUP ");
          break;
        case 4:
          orderKey.append(" OVERALLFAULTCOUNT ").append(orderKeyword)
            .append(", HUNTGROUP ");
          break;
        case 5:
          orderKey.append(" OVERALLDURATION ").append(orderKeyword)
            .append(", HUNTGROUP ");
          break;
        case 6:
          orderKey.append(" OVERALLAVGDURATION ").append(orderKeyword)
            .append(", HUNTGROUP ");
          break;
        case 7:
          orderKey.append(" OVERALLINTERNALLEGCOUNT ").append(orderKeyword)
            .append(", HUNTGROUP ");
          break;
        case 8:
          orderKey.append(" OVERALLINTERNALANSWERED ").append(orderKeyword)
            .append(", HUNTGROUP ");
          break;
        case 9:
          orderKey.append(" OVERALLINTERNALSHORTDURATIONCOUNT ").append(orderKeyword)
            .append(", HUNTGROUP ");
          break;
        case 10:
          orderKey.append(" OVERALLINTERNALFAULTCOUNT ").append(orderKeyword)
            .append(", HUNTGROUP ");
          break;
        case 11:
          orderKey.append(" OVERALLINTERNALDURATION ").append(orderKeyword)
            .append(", HUNTGROUP ");
          break;
        case 12:
          orderKey.append(" OVERALLINTERNALAVGDURATION ").append(orderKeyword)
            .append(", HUNTGROUP ");
          break;
        case 13:
          orderKey.append(" OVERALLTOTALLEGCOUNT ").append(orderKeyword)
            .append(", HUNTGROUP ");
          break;
        case 14:
          orderKey.append(" OVERALLTOTALANSWERED ").append(orderKeyword)
            .append(", HUNTGROUP ");
          break;
        case 15:
          orderKey.append(" OVERALLTOTALSHORTDURATIONCOUNT ").append(orderKeyword)
            .append(", HUNTGROUP ");
          break;
        case 16:
          orderKey.append(" OVERALLTOTALFAULTCOUNT ").append(orderKeyword)
            .append(", HUNTGROUP ");
          break;
        case 17:
          orderKey.append(" OVERALLTOTALDURATION ").append(orderKeyword)
            .append(", HUNTGROUP ");
          break;
        case 18:
          orderKey.append(" OVERALLTOTALAVGDURATION ").append(orderKeyword)
            .append(", HUNTGROUP ");
          break;
        default:
          orderKey.append(" HUNTGROUP ");
      }
    }else{
      orderKey.append(" HUNTGROUP ");
    }

    return orderKey;
  }




  /**
   * Spring supplies the JdbcTemplate through this sole constructor when it creates the bean.
   */
  public HuntCalleeDepartmentGroupRepository(final JdbcTemplate jdbcTemplate){
    this.jdbcTemplate = jdbcTemplate;
  }
}
