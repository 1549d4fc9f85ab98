/*
 * Builds and runs SQL Server report queries over internal calls routed through hunt groups, giving
 * per-caller answered and unanswered counts, ratios and durations under each group. getCallList
 * and getTotal each build a query from one shared skeleton, joined from the final StringBuilder
 * fragments declared below. A DATA CTE sums call legs per caller, folds callers from the @limit
 * position onward into one row and adds group-level OVERALL columns. An outer query dense-ranks
 * the groups, applies unit and value filters, and pages by rank. getTotal wraps that same ranked
 * set in grand sums and a group count, so a list page and its totals describe the same filtered
 * groups.
 */
package com.evberex.communicationsuite.repositories.reports.grid.hunt.caller.internal.group;

import com.evberex.communicationsuite.models.entities.reports.grid.hunt.HuntCalleeEntity;
import com.evberex.communicationsuite.models.entities.reports.summary.CountsOfHuntGroupReport;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.hunt.caller.internal.group.IHuntInternalCallerPersonGroupRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Repository
public class HuntInternalCallerPersonGroupRepository implements IHuntInternalCallerPersonGroupRepository, LoggerSupport {

  /**
   * Set only by the constructor; every query in this class runs through it.
   */
  private JdbcTemplate jdbcTemplate;

  @Override
  public List<HuntCalleeEntity> getCallList(final CallListReportRequest reportInput) {
    // The SQL already folds, filters, ranks and pages the rows, so the mapper only copies columns;
    // a page holds whole hunt groups, not a fixed number of rows.
    StringBuilder query = reportBuilder(reportInput);
    // A null or empty PERSONNEL or HUNTGROUP is shown as "?". On a folded row the detail id
    // columns hold '0', so they map to 0.
    return jdbcTemplate.query(query.toString(),
        (rs, row) -> HuntCalleeEntity.builder()
            .personnel(StringUtils.isEmpty(rs.getString("PERSONNEL")) ? "?"
                : rs.getString("PERSONNEL"))
            .huntGroup(StringUtils.isEmpty(rs.getString("HUNTGROUP")) ? "?"
                : rs.getString("HUNTGROUP"))
            .huntId(rs.getLong("HUNTGROUPID"))
            .huntType(rs.getString("HUNTTYPE")).answeredCount(rs.getLong("ANSWERED"))
            .answeredRatio(rs.getDouble("ANSWEREDRATIO")).unansweredCount(rs.getLong("UNANSWERED"))
            .unansweredRatio(rs.getDouble("UNANSWEREDRATIO"))
            .internalLegCount(rs.getLong("INTERNALLEGCOUNT"))
            .internalDuration(rs.getLong("INTERNALDURATION")).averageDuration(rs.getDouble("AVGDURATION"))
            .overallAnsweredCount(rs.getLong("OVERALLANSWERED"))
            .overallUnansweredCount(rs.getLong("OVERALLUNANSWERED"))
            .overallAnsweredRatio(rs.getDouble("OVERALLANSWEREDRATIO"))
            .overallUnansweredRatio(rs.getDouble("OVERALLUNANSWEREDRATIO"))
            .overallInternalLegCount(rs.getLong("OVERALLINTERNALLEGCOUNT"))
            .overallInternalDuration(rs.getLong("OVERALLINTERNALDURATION"))
            .overallAverageDuration(rs.getDouble("OVERALLAVGDURATION"))
            .employeeRecordNumber(rs.getString("EMPLOYEERECORDNUMBER")).title(rs.getString("TITLE"))
            .departmentName(rs.getString("DEPARTMENTNAME")).siteName(rs.getString("SITENAME"))
            .companyName(rs.getString("COMPANYNAME")).departmentId(rs.getLong("DEPARTMENTID"))
            .siteId(rs.getLong("SITEID")).companyId(rs.getLong("COMPANYID"))
            .userId(rs.getLong("USERID"))
            .huntEmployeeRecordNumber(rs.getString("HUNTEMPLOYEERECORDNUMBER"))
            .huntTitle(rs.getString("HUNTTITLE"))
            .huntDepartmentName(rs.getString("HUNTDEPARTMENTNAME"))
            .huntSiteName(rs.getString("HUNTSITENAME"))
            .huntCompanyName(rs.getString("HUNTCOMPANYNAME"))
            .huntDepartmentId(rs.getLong("HUNTDEPARTMENTID")).huntSiteId(rs.getLong("HUNTSITEID"))
            .huntCompanyId(rs.getLong("HUNTCOMPANYID")).distinctCount(rs.getInt("DISTINCTCOUNT"))
            .denseRank(rs.getInt("DENSERANK")).build());
  }

  @Override
  public CountsOfHuntGroupReport getTotal(final CallListReportRequest reportInput) {
    // Same filters as getCallList but no paging, so the totals cover every group that survives the
    // filters.
    StringBuilder query = reportTotalBuilder(reportInput);
    // An aggregate without GROUP BY returns exactly one row, which queryForObject needs. When
    // nothing matches, the sums and MAX are NULL, and getLong/getDouble read them as 0, so RCOUNT
    // becomes 0.
    return jdbcTemplate.queryForObject(query.toString(),
        (rs, row) -> CountsOfHuntGroupReport.builder().answeredCount(rs.getLong("GRANDANSWERED"))
            .answeredRatio(rs.getDouble("GRANDANSWEREDRATIO")).unansweredCount(rs.getLong("GRANDUNANSWERED"))
            .unansweredRatio(rs.getDouble("GRANDUNANSWEREDRATIO"))
            .internalLegCount(rs.getLong("GRANDINTERNALLEGCOUNT"))
            .internalDuration(rs.getLong("GRANDINTERNALDURATION")).averageDuration(rs.getDouble("GRANDAVGDURATION"))
            .rCount(rs.getLong("RCOUNT")).build());
  }

  private StringBuilder reportBuilder(final CallListReportRequest request) {

    CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
    StringBuilder query = new StringBuilder();
    // Built first because whether it is empty decides whether the value filters open with WHERE or
    // AND.
    StringBuilder rowDetailCountFilter = new StringBuilder(unitMinMaxWhereString(request));
    String order = setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()).toString();
    // Paging is by DENSERANK, one rank per hunt group. Worked example: start 20 and length 10 give
    // DENSERANK BETWEEN 21 AND 30, which is ten groups with all their caller rows. A null row
    // count makes @limit 5.
    query.append(declareStart).append(Objects.nonNull(request.getRow()) ? request.getRow().intValue() : 5)
        .append(";").append(with).append(select).append(innerSelectForStarterInternal)
        .append(clauses.getInternalStarter())
        .append(" AND (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = ints.HUNTGROUPID) = 2 ").append(closeSelect)
        .append(selectOutput).append(orderBy)
        .append(setDenseRankOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
        .append(closeDenseRank).append(rowDetailCountFilter)
        .append(addFilterValuesToCount(request, rowDetailCountFilter.isEmpty() ? " WHERE " : " AND "))
        .append(closeOutput).append(" WHERE DENSERANK BETWEEN ").append(request.getStart().intValue() + 1)
        .append(" AND ").append((request.getStart().intValue()) + request.getLength().intValue()).append(orderBy)
        .append("DENSERANK, ").append(order);

    // Guarded so the query text is only formatted when debug logging is on.
    if (getLogger().isDebugEnabled()) {
      getLogger().debug(String.format("QUERY:: %s", query));
    }
    return query;
  }

  private StringBuilder reportTotalBuilder(final CallListReportRequest request) {

    CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
    StringBuilder query = new StringBuilder();
    StringBuilder rowDetailCountFilter = new StringBuilder(unitMinMaxWhereString(request));
    // Same CTE and ranking as reportBuilder, but the rank range 0 to Integer.MAX_VALUE keeps every
    // group. There is no ORDER BY because the ranked set sits inside derived table F under the
    // grand-total aggregate.
    query.append(declareStart).append(Objects.nonNull(request.getRow()) ? request.getRow().intValue() : 5)
        .append(";").append(with).append(select).append(innerSelectForStarterInternal)
        .append(clauses.getInternalStarter())
        .append(" AND (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = ints.HUNTGROUPID) = 2 ").append(closeSelect)
        .append(selectGrandTotal).append(selectOutput).append(orderBy)
        .append(setDenseRankOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
        .append(closeDenseRank).append(rowDetailCountFilter)
        .append(addFilterValuesToCount(request, rowDetailCountFilter.isEmpty() ? " WHERE " : " AND "))
        .append(closeOutput).append(" WHERE DENSERANK BETWEEN ").append(0).append(" AND ")
        .append(Integer.MAX_VALUE).append(closeGrandTotal);

    if (getLogger().isDebugEnabled()) {
      getLogger().debug(String.format("COUNT QUERY:: %s", query));
    }

    return query;

  }

  private StringBuilder unitMinMaxWhereString(final CallListReportRequest request) {
    StringBuilder whereClause = new StringBuilder();

    // With neither bound set, this returns empty, and addFilterValuesToCount then opens its own
    // WHERE.
    if (request.getUnitMin() == null && request.getUnitMax() == null) {
      return whereClause;
    }

    // Worked example: min 3 and max 10 give " WHERE  DISTINCTCOUNT >= 3 AND  DISTINCTCOUNT <= 10".
    // DISTINCTCOUNT is a group-level value, so a hunt group is kept or dropped as a whole.
    whereClause.append(" WHERE ");

    if (request.getUnitMin() != null) {
      whereClause.append(" DISTINCTCOUNT >= ").append(request.getUnitMin());
    }

    if (request.getUnitMax() != null) {

      // AND is needed only when both bounds are present; a lone max follows WHERE directly.
      if (request.getUnitMin() != null) {
        whereClause.append(" AND ");
      }

      whereClause.append(" DISTINCTCOUNT <= ").append(request.getUnitMax());
    }

    return whereClause;
  }

  private StringBuilder addFilterValuesToCount(final CallListReportRequest request, final String whereOrAnd) {

    StringBuilder result = new StringBuilder(whereOrAnd);

    // Filters are joined with AND in list order. Ids 1 to 7 each pick one OVERALL column.
    if (request.getValueFilters() != null && !CollectionUtils.isEmpty(request.getValueFilters())) {
      // The loop stops at the first filter whose id is outside 1..7, so any filters after it are
      // not applied at all.
      for (int i = 0; i < request.getValueFilters().size() && request.getValueFilters().get(i).getId() > 0
          && request.getValueFilters().get(i).getId() < 8; i++) {

        // The first clause follows the WHERE/AND prefix directly; each later one needs its own
        // AND.
        result.append(i > 0 ? " AND " : "");

        if (request.getValueFilters().get(i).getId() == 1) {
          result.append(" (OVERALLINTERNALLEGCOUNT BETWEEN ")
              .append(numericLiteral(request.getValueFilters().get(i).getMin()))
              .append(" AND ").append(numericLiteral(request.getValueFilters().get(i).getMax())).append(")");
        }

        if (request.getValueFilters().get(i).getId() == 2) {
          result.append(" (OVERALLANSWERED BETWEEN ")
              .append(numericLiteral(request.getValueFilters().get(i).getMin())).append(" AND ")
              .append(numericLiteral(request.getValueFilters().get(i).getMax())).append(")");

        }

        // Ratio bounds come in as percentages and are divided by 100. Worked example: min "50" and
        // max "100" give BETWEEN 0.5 AND 1.0. Text that cannot be parsed throws
        // NumberFormatException instead of becoming NULL.
        if (request.getValueFilters().get(i).getId() == 3) {
          result.append(" (OVERALLANSWEREDRATIO BETWEEN ")
              .append(Double.parseDouble(request.getValueFilters().get(i).getMin()) / 100).append(" AND ")
              .append(Double.parseDouble(request.getValueFilters().get(i).getMax()) / 100).append(")");
        }

        if (request.getValueFilters().get(i).getId() == 4) {
          result.append(" (OVERALLUNANSWERED BETWEEN ")
              .append(numericLiteral(request.getValueFilters().get(i).getMin())).append(" AND ")
              .append(numericLiteral(request.getValueFilters().get(i).getMax())).append(")");
        }

        if (request.getValueFilters().get(i).getId() == 5) {
          result.append(" (OVERALLUNANSWEREDRATIO BETWEEN ")
              .append(Double.parseDouble(request.getValueFilters().get(i).getMin()) / 100).append(" AND ")
              .append(Double.parseDouble(request.getValueFilters().get(i).getMax()) / 100).append(")");
        }

        if (request.getValueFilters().get(i).getId() == 6) {
          result.append(" (OVERALLINTERNALDURATION BETWEEN ")
              .append(numericLiteral(request.getValueFilters().get(i).getMin()))
              .append(" AND ").append(numericLiteral(request.getValueFilters().get(i).getMax())).append(")");
        }

        if (request.getValueFilters().get(i).getId() == 7) {
          result.append(" (OVERALLAVGDURATION BETWEEN ")
              .append(numericLiteral(request.getValueFilters().get(i).getMin())).append(" AND ")
              .append(numericLiteral(request.getValueFilters().get(i).getMax())).append(")");
        }

      }
    }
    // When no clause was added, the lone prefix is dropped, so the query never ends up with a bare
    // WHERE or AND.
    return result.toString().equals(whereOrAnd) ? new StringBuilder() : result;
  }

  // only plain numbers are written into the SQL text; anything else becomes NULL
  private String numericLiteral(final String value) {
    // "12" and "-3.5" pass, while "1e3", ".5" and "5." become NULL. A NULL bound makes BETWEEN
    // unknown, so that filter excludes every row.
    if (value != null && value.trim().matches("-?\\d+(\\.\\d+)?")) {
      return value.trim();
    }
    return "NULL";
  }

  private StringBuilder setOrderAndSort(final Integer rowNo, final String orderKeyword) {
    StringBuilder orderKey = new StringBuilder();
    // Indexes 8 and 9 pass this range check but reach the switch default, which is the same plain
    // HUNTGROUP order.
    if (Objects.isNull(rowNo) || !(rowNo >= 0 && rowNo <= 9)) {
      // default order for a missing or out-of-range column
      orderKey.append(" HUNTGROUP ");
    } else if (Objects.nonNull(orderKeyword) && (orderKeyword.equalsIgnoreCase("asc")
        || orderKeyword.equalsIgnoreCase("desc"))) {

      // Only a literal asc or desc, in any case, reaches this switch, so the keyword appended to
      // the SQL is one of those two words.
      switch (rowNo) {
        case 0:
          orderKey.append(" HUNTGROUP ").append(orderKeyword);
          break;
        case 1:
          // Worked example: index 1 with desc gives " OVERALLINTERNALLEGCOUNT desc, HUNTGROUP ,
          // INTERNALLEGCOUNT desc". The outer query sorts by DENSERANK first, and within a rank
          // the OVERALL column and HUNTGROUP are constant, so in practice the per-caller column
          // orders the rows inside a group.
          orderKey.append(" OVERALLINTERNALLEGCOUNT ").append(orderKeyword).append(", HUNTGROUP ")
              .append(", INTERNALLEGCOUNT ").append(orderKeyword);
          break;
        case 2:
          orderKey.append(" OVERALLANSWERED ").append(orderKeyword).append(", HUNTGROUP ").append(", ANSWERED ")
              .append(orderKeyword);
          break;
        case 3:
          orderKey.append(" OVERALLANSWEREDRATIO ").append(orderKeyword).append(", HUNTGROUP ")
              .append(", ANSWEREDRATIO ").append(orderKeyword);
          break;
        case 4:
          orderKey.append(" OVERALLUNANSWERED ").append(orderKeyword).append(", HUNTGROUP ").append(", UNANSWERED ")
              .append(orderKeyword);
          break;
        case 5:
          orderKey.append(" OVERALLUNANSWEREDRATIO ").append(orderKeyword).append(", HUNTGROUP ")
              .append(", UNANSWEREDRATIO ").append(orderKeyword);
          break;
        case 6:
          orderKey.append(" OVERALLINTERNALDURATION ").append(orderKeyword).append(", HUNTGROUP ")
              .append(", INTERNALDURATION ").append(orderKeyword);
          break;
        case 7:
          orderKey.append(" OVERALLAVGDURATION ").append(orderKeyword).append(", HUNTGROUP ").append(", AVGDURATION ")
              .append(orderKeyword);
          break;
        default:
          orderKey.append(" HUNTGROUP ");
          break;
      }
    } else {
      // default order when the keyword is not asc/desc
      orderKey.append(" HUNTGROUP ");
    }
    return orderKey;
  }

  /**
   * Only group-level columns plus HUNTGROUP, then HUNTGROUPID, are used here, so
   * every row of a hunt group gets the same DENSERANK and two groups of one name get two. Adding a
   * per-caller column would split a group across ranks and pages.
   */
  private StringBuilder setDenseRankOrderAndSort(final Integer rowNo, final String orderKeyword) {
    StringBuilder orderKey = new StringBuilder();
    if (Objects.isNull(rowNo) || !(rowNo >= 0 && rowNo <= 9)) {
      // default order for a missing or out-of-range column
      orderKey.append(" HUNTGROUP ");
    } else if (Objects.nonNull(orderKeyword) && (orderKeyword.equalsIgnoreCase("asc")
        || orderKeyword.equalsIgnoreCase("desc"))) {

      switch (rowNo) {
        case 0:
          orderKey.append(" HUNTGROUP ").append(orderKeyword);
          break;
        case 1:
          orderKey.append(" OVERALLINTERNALLEGCOUNT ").append(orderKeyword).append(", HUNTGROUP ");
          break;
        case 2:
          orderKey.append(" OVERALLANSWERED ").append(orderKeyword).append(", HUNTGROUP ");
          break;
        case 3:
          orderKey.append(" OVERALLANSWEREDRATIO ").append(orderKeyword).append(", HUNTGROUP ");
          break;
        case 4:
          orderKey.append(" OVERALLUNANSWERED ").append(orderKeyword).append(", HUNTGROUP ");
          break;
        case 5:
          orderKey.append(" OVERALLUNANSWEREDRATIO ").append(orderKeyword).append(", HUNTGROUP ");
          break;
        case 6:
          orderKey.append(" OVERALLINTERNALDURATION ").append(orderKeyword).append(", HUNTGROUP ");
          break;
        case 7:
          orderKey.append(" OVERALLAVGDURATION ").append(orderKeyword).append(", HUNTGROUP ");
          break;
        default:
          orderKey.append(" HUNTGROUP ");
          break;
      }
    } else {
      // default order when the keyword is not asc/desc
      orderKey.append(" HUNTGROUP ");
    }
    // Worked example: index 2 with desc gives " OVERALLANSWERED desc, HUNTGROUP , HUNTGROUPID".
    // The HUNTGROUPID tiebreak runs on every path, including the defaults.
    return orderKey.append(", HUNTGROUPID");
  }

  private final StringBuilder declareStart = new StringBuilder("DECLARE @limit int =  ");

  private final StringBuilder with = new StringBuilder(" WITH DATA AS ( ");

  /**
   * One row per call leg. ANSWERCODE 10 counts as answered and 20 or more as unanswered; any other
   * code adds only a leg and its duration. When the starter is the hunt group itself, PERSONNEL
   * becomes a '0Unanswered-' label. The internal-starter clause and the USERTYPE condition are
   * appended right after this text.
   */
  private final StringBuilder innerSelectForStarterInternal = new StringBuilder(
      " SELECT CASE WHEN HUNTGROUPID = u.USERID THEN CONCAT(CONCAT('0Unanswered', '-'), u.USERID) " +
      "ELSE CONCAT(CONCAT(COALESCE(u.FIRSTNAME, ' '), '-'), u.USERID) END PERSONNEL, (SELECT FIRSTNAME FROM Users u2 WHERE u2.USERID = ints.HUNTGROUPID) AS HUNTGROUP, ints.HUNTGROUPID, '2HUNT-GROUP'           HUNTTYPE, CASE WHEN (ANSWERCODE = 10) THEN 1 ELSE 0 END  ANSWERED, CASE WHEN (ANSWERCODE >= 20) THEN 1 ELSE 0 END UNANSWERED, 1                    AS INTERNALLEGCOUNT, DURATION             AS INTERNALDURATION, u.USERID, u.EMPLOYEERECORDNUMBER, u.TITLE, d.DEPARTMENTNAME, s.SITENAME, c.COMPANYNAME, d.DEPARTMENTID, s.SITEID, c.COMPANYID, hu.EMPLOYEERECORDNUMBER HUNTEMPLOYEERECORDNUMBER, hu.TITLE                HUNTTITLE, hd.DEPARTMENTNAME       HUNTDEPARTMENTNAME, hs.SITENAME             HUNTSITENAME, hc.COMPANYNAME          HUNTCOMPANYNAME, hd.DEPARTMENTID         HUNTDEPARTMENTID, hs.SITEID               HUNTSITEID, hc.COMPANYID            HUNTCOMPANYID FROM Internalcalls ints WITH (NOLOCK) LEFT JOIN Users u ON u.USERID = ints.STARTERUSERID LEFT JOIN Department d ON d.DEPARTMENTID = u.DEFAULTDEPARTMENTID LEFT JOIN Sites s ON s.SITEID = u.DEFAULTSITEID LEFT JOIN Company c ON c.COMPANYID = s.COMPANYID LEFT JOIN Users hu ON hu.USERID = ints.HUNTGROUPID LEFT JOIN Department hd ON hd.DEPARTMENTID = hu.DEFAULTDEPARTMENTID LEFT JOIN Sites hs ON hs.SITEID = hu.DEFAULTSITEID LEFT JOIN Company hc ON hc.COMPANYID = hs.COMPANYID ");

  private final StringBuilder select = new StringBuilder(
      " SELECT HUNTGROUP, HUNTGROUPID, HUNTTYPE, CASE WHEN ROWNOS = @limit THEN 'DIGER' ELSE PERSONNEL END        PERSONNEL, SUM(ANSWERED)     ANSWERED, SUM(UNANSWERED)   UNANSWERED, SUM(INTERNALLEGCOUNT)  INTERNALLEGCOUNT, SUM(INTERNALDURATION)  INTERNALDURATION, CASE WHEN (SUM(INTERNALLEGCOUNT) - SUM(UNANSWERED)) > 0 THEN CAST(SUM(INTERNALDURATION) / (SUM(INTERNALLEGCOUNT) - SUM(UNANSWERED)) AS DECIMAL(19, 4)) ELSE 0 END AS AVGDURATION, CASE WHEN SUM(INTERNALLEGCOUNT) = 0 THEN 0 ELSE SUM(ANSWERED) / CAST(SUM(INTERNALLEGCOUNT) AS DECIMAL(19, 4)) END ANSWEREDRATIO, CASE WHEN SUM(INTERNALLEGCOUNT) = 0 THEN 0 ELSE SUM(UNANSWERED) / CAST(SUM(INTERNALLEGCOUNT) AS DECIMAL(19, 4)) END UNANSWEREDRATIO, OVERALLAVGDURATION, OVERALLANSWERED, OVERALLUNANSWERED, OVERALLINTERNALLEGCOUNT, OVERALLINTERNALDURATION, OVERALLANSWEREDRATIO, OVERALLUNANSWEREDRATIO, CASE WHEN ROWNOS = @limit THEN '0' ELSE EMPLOYEERECORDNUMBER END EMPLOYEERECORDNUMBER, CASE WHEN ROWNOS = @limit THEN '0' ELSE TITLE END                TITLE, CASE WHEN ROWNOS = @limit THEN '0' ELSE DEPARTMENTNAME END       DEPARTMENTNAME, CASE WHEN ROWNOS = @limit THEN '0' ELSE SITENAME END             SITENAME, CASE WHEN ROWNOS = @limit THEN '0' ELSE COMPANYNAME END          COMPANYNAME, CASE WHEN ROWNOS = @limit THEN '0' ELSE USERID END               USERID, CASE WHEN ROWNOS = @limit THEN '0' ELSE DEPARTMENTID END         DEPARTMENTID, CASE WHEN ROWNOS = @limit THEN '0' ELSE SITEID END               SITEID, CASE WHEN ROWNOS = @limit THEN '0' ELSE COMPANYID END            COMPANYID, HUNTEMPLOYEERECORDNUMBER, HUNTTITLE, HUNTDEPARTMENTNAME, HUNTSITENAME, HUNTCOMPANYNAME, HUNTDEPARTMENTID, HUNTSITEID, HUNTCOMPANYID, DISTINCTCOUNT FROM (SELECT *, SUM(INTERNALLEGCOUNT) OVER (PARTITION BY HUNTGROUP, HUNTGROUPID, DISTINCTCOUNT) AS OVERALLINTERNALLEGCOUNT, SUM(INTERNALDURATION) OVER (PARTITION BY HUNTGROUP, HUNTGROUPID, DISTINCTCOUNT) AS OVERALLINTERNALDURATION, SUM(ANSWERED) OVER (PARTITION BY HUNTGROUP, HUNTGROUPID, DISTINCTCOUNT) AS OVERALLANSWERED, SUM(UNANSWERED) OVER (PARTITION BY HUNTGROUP, HUNTGROUPID, DISTINCTCOUNT) AS OVERALLUNANSWERED, CASE WHEN (SUM(INTERNALLEGCOUNT) OVER (PARTITION BY HUNTGROUP, HUNTGROUPID, DISTINCTCOUNT) - SUM(UNANSWERED) OVER (PARTITION BY HUNTGROUP, HUNTGROUPID, DISTINCTCOUNT)) > 0 THEN CAST(SUM(INTERNALDURATION) OVER (PARTITION BY HUNTGROUP, HUNTGROUPID, DISTINCTCOUNT) / (SUM(INTERNALLEGCOUNT) OVER (PARTITION BY HUNTGROUP, HUNTGROUPID, DISTINCTCOUNT) - SUM(UNANSWERED) OVER (PARTITION BY HUNTGROUP, HUNTGROUPID, DISTINCTCOUNT)) AS DECIMAL(19, 4)) ELSE 0 END AS OVERALLAVGDURATION, CASE WHEN SUM(INTERNALLEGCOUNT) OVER (PARTITION BY HUNTGROUP, HUNTGROUPID, DISTINCTCOUNT) = 0 THEN 0 ELSE SUM(ANSWERED) OVER (PARTITION BY HUNTGROUP, HUNTGROUPID, DISTINCTCOUNT) / CAST(SUM(INTERNALLEGCOUNT) OVER (PARTITION BY HUNTGROUP, HUNTGROUPID, DISTINCTCOUNT) AS DECIMAL(19, 4)) END OVERALLANSWEREDRATIO, CASE WHEN SUM(INTERNALLEGCOUNT) OVER (PARTITION BY HUNTGROUP, HUNTGROUPID, DISTINCTCOUNT) = 0 THEN 0 ELSE SUM(UNANSWERED) OVER (PARTITION BY HUNTGROUP, HUNTGROUPID, DISTINCTCOUNT) / CAST(SUM(INTERNALLEGCOUNT) OVER (PARTITION BY HUNTGROUP, HUNTGROUPID, DISTINCTCOUNT) AS DECIMAL(19, 4)) END OVERALLUNANSWEREDRATIO FROM (SELECT *, CASE WHEN ROWNO > @limit THEN @limit ELSE ROWNO END AS ROWNOS, MAX(ROWNO) OVER (PARTITION BY HUNTGROUP, HUNTGROUPID)            AS DISTINCTCOUNT FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY HUNTGROUP, HUNTGROUPID ORDER BY PERSONNEL) AS ROWNO FROM (SELECT DISTINCT PERSONNEL, HUNTGROUP, HUNTGROUPID, HUNTTYPE, SUM(ANSWERED) OVER (PARTITION BY HUNTGROUP, HUNTGROUPID, HUNTTYPE, PERSONNEL) AS ANSWERED, SUM(UNANSWERED) OVER (PARTITION BY HUNTGROUP, HUNTGROUPID, HUNTTYPE, PERSONNEL) AS UNANSWERED, SUM(INTERNALLEGCOUNT) OVER (PARTITION BY HUNTGROUP, HUNTGROUPID, HUNTTYPE, PERSONNEL)                AS INTERNALLEGCOUNT, SUM(INTERNALDURATION) OVER (PARTITION BY HUNTGROUP, HUNTGROUPID, HUNTTYPE, PERSONNEL)                AS INTERNALDURATION, EMPLOYEERECORDNUMBER, TITLE, DEPARTMENTNAME, SITENAME, COMPANYNAME, USERID, DEPARTMENTID, SITEID, COMPANYID, HUNTEMPLOYEERECORDNUMBER, HUNTTITLE, HUNTDEPARTMENTNAME, HUNTSITENAME, HUNTCOMPANYNAME, HUNTDEPARTMENTID, HUNTSITEID, HUNTCOMPANYID FROM ( ");

  /**
   * Closes derived tables A to E and then the DATA CTE. Its GROUP BY repeats the same CASE
   * expressions as the select list so that all capped rows of a group merge into one.
   */
  private final StringBuilder closeSelect = new StringBuilder(
      " ) A ) B ) C ) D )  E GROUP BY CASE WHEN ROWNOS = @limit THEN 'DIGER' ELSE PERSONNEL END, HUNTGROUP, HUNTGROUPID, HUNTTYPE, OVERALLANSWERED, OVERALLUNANSWERED, OVERALLINTERNALLEGCOUNT, OVERALLINTERNALDURATION, OVERALLAVGDURATION, OVERALLANSWEREDRATIO, OVERALLUNANSWEREDRATIO, CASE WHEN ROWNOS = @limit THEN '0' ELSE EMPLOYEERECORDNUMBER END, CASE WHEN ROWNOS = @limit THEN '0' ELSE TITLE END, CASE WHEN ROWNOS = @limit THEN '0' ELSE DEPARTMENTNAME END, CASE WHEN ROWNOS = @limit THEN '0' ELSE SITENAME END, CASE WHEN ROWNOS = @limit THEN '0' ELSE COMPANYNAME END, CASE WHEN ROWNOS = @limit THEN '0' ELSE USERID END, CASE WHEN ROWNOS = @limit THEN '0' ELSE DEPARTMENTID END, CASE WHEN ROWNOS = @limit THEN '0' ELSE SITEID END, CASE WHEN ROWNOS = @limit THEN '0' ELSE COMPANYID END, HUNTEMPLOYEERECORDNUMBER, HUNTTITLE,HUNTDEPARTMENTNAME,HUNTSITENAME,HUNTCOMPANYNAME,HUNTDEPARTMENTID,HUNTSITEID,HUNTCOMPANYID, DISTINCTCOUNT) ");

  private final StringBuilder selectOutput = new StringBuilder(" SELECT * FROM (SELECT *, DENSE_RANK() OVER ( ");

  /**
   * Value and unit filters are appended right after RANKEDDATA. WHERE is evaluated before
   * DENSE_RANK, so ranks run 1..n over the surviving groups only, and that keeps the BETWEEN
   * paging exact.
   */
  private final StringBuilder closeDenseRank = new StringBuilder(
      " ) AS DENSERANK FROM (SELECT * FROM DATA) RANKEDDATA ");

  /**
   * The alias lets the DENSERANK computed inside be filtered by the page range that follows.
   */
  private final StringBuilder closeOutput = new StringBuilder(" ) DATAWRAPPER ");

  /**
   * Sums the per-caller rows, folded ones included, which add up to the group totals.
   * MAX(DENSERANK) is the number of groups after filtering. Average duration is duration over
   * answered legs. Worked example: 10 legs, 4 unanswered and 600 seconds give 600 / 6 = 100.
   */
  private final StringBuilder selectGrandTotal = new StringBuilder(
      " SELECT MAX(DENSERANK) AS RCOUNT, SUM(ANSWERED)     GRANDANSWERED, SUM(UNANSWERED)   GRANDUNANSWERED, SUM(INTERNALLEGCOUNT) AS GRANDINTERNALLEGCOUNT, SUM(INTERNALDURATION) AS GRANDINTERNALDURATION, CASE WHEN (SUM(INTERNALLEGCOUNT) - SUM(UNANSWERED)) > 0 THEN CAST(SUM(INTERNALDURATION) / (SUM(INTERNALLEGCOUNT) - SUM(UNANSWERED)) AS DECIMAL(19, 4)) ELSE 0 END AS GRANDAVGDURATION, CASE WHEN SUM(INTERNALLEGCOUNT) = 0 THEN 0 ELSE SUM(ANSWERED) / CAST(SUM(INTERNALLEGCOUNT) AS DECIMAL(19, 4)) END GRANDANSWEREDRATIO, CASE WHEN SUM(INTERNALLEGCOUNT) = 0 THEN 0 ELSE SUM(UNANSWERED) / CAST(SUM(INTERNALLEGCOUNT) AS DECIMAL(19, 4)) END GRANDUNANSWEREDRATIO FROM ( ");

  private final StringBuilder closeGrandTotal = new StringBuilder(" ) F ");

  /**
   * Used twice in reportBuilder, inside the DENSE_RANK window and for the final sort; it is only
   * passed to append and never changed.
   */
  private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");

  public HuntInternalCallerPersonGroupRepository(final JdbcTemplate jdbcTemplate) {
    this.jdbcTemplate = jdbcTemplate;
  }

}
