/*
 * Counts calls per company and returns the five companies with the most calls plus one "other" row
 * summing the rest, ordered by rank. The request's direction chooses the fixed SQL pieces that are
 * chained: outgoing calls only, incoming calls only, or a union of both that is counted again per
 * company. Filter text from FilterSelector is spliced into each branch, the full query is logged
 * at debug level, and each result row becomes a SummaryCompanyCallEntity. The fragment fields are
 * only read, and every call builds its own local query.
 */
package com.evberex.communicationsuite.repositories.dashboards.charts.counts;

import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummaryCompanyCallEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.charts.counts.ICompanyCountReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class CompanyCountReportRepository implements ICompanyCountReportRepository,
    LoggerSupport {

  public static final int ALL = 0;
  private static final int OUTGOING = 1;
  private static final int INCOMING = 2;

  private JdbcTemplate jdbcTemplate;

  private final StringBuilder select = new StringBuilder(" SELECT ");
  private final StringBuilder union = new StringBuilder(" UNION ALL ");
  private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");

  /**
   * Layers three derived tables over the per-company counts: A holds the counts, B ranks them by
   * count descending, C turns every company past the fifth into companyid -1, name 'other', rowno
   * 6, and the outer query sums per label. Counts 40, 30, 20, 10, 8, 5, 2 give five rows unchanged
   * plus 'other' with 7. Equal counts receive ROW_NUMBER values in no fixed order.
   */
  private final StringBuilder queryStart = new StringBuilder("SELECT companyid, "
      + "companyname, rowno, SUM(callcount) callcount FROM ( SELECT CASE WHEN ROWNO <= 5 THEN "
      + "companyid ELSE -1 END companyid , CASE WHEN ROWNO <= 5 THEN companyname ELSE 'other' END"
      + " companyname , CASE WHEN ROWNO <= 5 THEN ROWNO ELSE 6 END rowno , callcount "
      + "FROM ( SELECT *, ROW_NUMBER() OVER (ORDER BY callcount DESC) rowno "
      + "FROM (");

  /**
   * COUNT(*) counts joined call rows per company, so calls whose COMPANYID has no Company row are
   * left out by the inner join.
   */
  private final StringBuilder outgoingQuery =
      new StringBuilder("SELECT c.COMPANYID AS companyid, c.COMPANYNAME AS companyname, "
          + "COUNT(*) AS callcount "
          + "FROM outgoingcalls oc WITH (NOLOCK) "
          + "JOIN Company c  ON c.COMPANYID = oc.COMPANYID ");

  private final StringBuilder incomingQuery =
      new StringBuilder("SELECT c.COMPANYID AS companyid, c.COMPANYNAME AS companyname, "
          + "COUNT(*) AS callcount FROM Incomingcalls ic WITH (NOLOCK) JOIN Company c "
          + " ON c.COMPANYID = ic.COMPANYID ");
  /**
   * Closes the derived tables A, B and C opened by queryStart; it expects to follow a GROUP BY
   * list ending in a comma.
   */
  private final StringBuilder innerGroupBy =
      new StringBuilder(" c.COMPANYNAME, c.COMPANYID) A) B ) C ");

  /**
   * Grouping on rowno as well keeps each top-five company its own row; only the rowno 6 rows fold
   * together.
   */
  private final StringBuilder groupBy = new StringBuilder(" GROUP BY companyid, companyname, rowno "
      + " ORDER BY rowno ");

  @Override
  public List<SummaryCompanyCallEntity> getCompanyCosts(final CallListReportRequest request) {
    final CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
    boolean includeInternal =
        request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);

    StringBuilder countQuery = new StringBuilder();

    // Direction 1 and 2 use one table each; every other value, ALL included, takes the combined
    // branch.
    switch (request.getDirection()) {
      case OUTGOING:
        countQuery.append(queryStart)
            .append(outgoingQuery)
            .append(clauses.getOutgoing())
            .append(" GROUP BY oc.COMPANYID, ")
            .append(innerGroupBy)
            .append(groupBy);
        break;
      case INCOMING:
        countQuery.append(queryStart)
            .append(incomingQuery)
            .append(clauses.getIncoming())
            .append(" GROUP BY ic.COMPANYID, ")
            .append(innerGroupBy)
            .append(groupBy);
        break;
      default:
        // Both sides are counted per company, UNION ALL keeps each side's row, and level U adds
        // them, so 12 outgoing plus 4 incoming calls for one company give 16.
        countQuery.append(queryStart)
            .append(select).append("companyid, companyname, SUM(callcount) AS callcount FROM (")
            .append(outgoingQuery)
            .append(clauses.getOutgoing())
            .append(" GROUP BY oc.COMPANYID, c.COMPANYNAME, c.COMPANYID")
            .append(union)
            .append(incomingQuery)
            .append(clauses.getIncoming())
            .append(" GROUP BY ic.COMPANYID, c.COMPANYNAME, c.COMPANYID) U GROUP BY companyid, companyname) A) B ) C ")
            .append(groupBy);
        break;
    }
    getLogger().debug("QUERY:: " + countQuery.toString());

    // The query carries its filters inline, so the argument array is empty; no rows yields an
    // empty list. callcount is stored as legCount, and the 'other' row maps to companyId -1.
    return jdbcTemplate.query(countQuery.toString(),
        new Object[]{},
        (resultSet, rowNum) -> SummaryCompanyCallEntity
            .builder()
            .companyId(resultSet.getInt("companyid"))
            .name(resultSet.getString("companyname"))
            .legCount(resultSet.getLong("callcount"))
            .build());
  }

  public CompanyCountReportRepository(final JdbcTemplate jdbcTemplate) {
    this.jdbcTemplate = jdbcTemplate;
  }
}
