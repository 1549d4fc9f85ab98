/*
 * Builds and runs one SQL Server query that totals call cost per site and returns the five
 * costliest sites plus a single "other" row holding the rest, ordered by rank. The request's
 * direction picks which fixed SQL fragments are chained: outgoing calls, incoming calls, or both
 * joined by a union and summed again per site. Filter text from FilterSelector goes inside each
 * branch, the finished string is logged at debug level, and JdbcTemplate maps every row to a
 * SummarySiteCallEntity. The fragment fields are only read; each call assembles its query in a new
 * local builder.
 */
package com.evberex.communicationsuite.repositories.dashboards.charts.costs;

import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummarySiteCallEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.charts.costs.ISiteCostReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class SiteCostReportRepository implements ISiteCostReportRepository, LoggerSupport {

  public static final int ALL = 0;
  private static final int OUTGOING = 1;
  private static final int INCOMING = 2;

  private JdbcTemplate jdbcTemplate;

  private final StringBuilder select = new StringBuilder(" SELECT ");
  private final StringBuilder union = new StringBuilder(" UNION ALL ");
  private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");

  /**
   * Wraps per-site totals in three derived tables: A holds the totals, B numbers them by cost
   * descending, C relabels every site past the fifth as siteid -1, name 'other', rowno 6, and the
   * outer query sums cost per label. For costs 90, 80, 70, 60, 50, 40, 30 the result is the first
   * five unchanged plus an 'other' row of 70. Sites tied on cost get ROW_NUMBER values in no fixed
   * order.
   */
  private final StringBuilder queryStart = new StringBuilder("SELECT siteid, sitename, rowno, SUM(cost) cost "
      + "FROM ( SELECT CASE WHEN ROWNO <= 5 THEN siteid ELSE -1 END siteid , "
      + "CASE WHEN ROWNO <= 5 THEN sitename ELSE 'other' END sitename "
      + ", CASE WHEN ROWNO <= 5 THEN ROWNO ELSE 6 END rowno "
      + ", cost FROM ( SELECT *, ROW_NUMBER() OVER (ORDER BY cost DESC) rowno "
      + "FROM (");

  private final StringBuilder outgoingQuery =
      new StringBuilder("SELECT s.SITEID AS siteid, s.SITENAME AS sitename, SUM(oc.COST) AS cost "
          + "FROM outgoingcalls oc WITH (NOLOCK) "
          + "JOIN Sites s "
          + " ON s.SITEID = oc.STARTERSITEID ");

  private final StringBuilder incomingQuery = new StringBuilder("SELECT s.SITEID AS siteid, s.SITENAME AS sitename, SUM(ic.COST) AS cost "
      + "FROM Incomingcalls ic WITH (NOLOCK) "
      + "JOIN Sites s  ON s.SITEID = ic.STARTERSITEID ");

  /**
   * Closes the three derived tables that queryStart opens, so it must follow a GROUP BY list that
   * already ends with a comma.
   */
  private final StringBuilder innerGroupBy =
      new StringBuilder(" s.SITENAME, s.SITEID) A) B ) C ");

  /**
   * Keeping rowno in the grouping stops two top-five sites from merging even if they share a name;
   * only the rowno 6 rows collapse into one.
   */
  private final StringBuilder groupBy = new StringBuilder(" GROUP BY siteid, sitename, rowno "
      + " ORDER BY rowno ");

  @Override
  public List<SummarySiteCallEntity> getSiteCosts(final CallListReportRequest request) {
    final CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
    boolean includeInternal =
        request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);
    StringBuilder countQuery = new StringBuilder();

    // Direction 1 and 2 each read a single table; any other value, ALL included, falls to the
    // union of both.
    switch (request.getDirection()) {
      case OUTGOING:
        countQuery.append(queryStart)
            .append(outgoingQuery)
            .append(clauses.getOutgoing())
            .append(" GROUP BY oc.STARTERSITEID, ")
            .append(innerGroupBy)
            .append(groupBy);
        break;
      case INCOMING:
        countQuery.append(queryStart)
            .append(incomingQuery)
            .append(clauses.getIncoming())
            .append(" GROUP BY ic.STARTERSITEID, ")
            .append(innerGroupBy)
            .append(groupBy);
        break;
      default:
        // Each side is grouped per site first, UNION ALL keeps both sides' rows, and level U sums
        // them again so a site found in both tables yields one total, for example outgoing 10 plus
        // incoming 5 gives 15.
        countQuery.append(queryStart)
            .append(select).append("siteid, sitename, SUM(cost) AS cost FROM (")
            .append(outgoingQuery)
            .append(clauses.getOutgoing())
            .append(" GROUP BY oc.STARTERSITEID, s.SITENAME, s.SITEID")
            .append(union)
            .append(incomingQuery)
            .append(clauses.getIncoming())
            .append(" GROUP BY ic.STARTERSITEID, s.SITENAME, s.SITEID) U GROUP BY siteid, sitename) A) B ) C ")
            .append(groupBy);
        break;
    }
    getLogger().debug("QUERY:: " + countQuery.toString());

    // No bind values are passed because the filters are already inline text; an empty result gives
    // an empty list. getDouble returns 0 for a NULL cost, so such a row's cost becomes "0.0".
    return jdbcTemplate.query(
        countQuery.toString(),
        new Object[]{},
        (resultSet, rowNum) -> SummarySiteCallEntity
            .builder()
            .siteId(resultSet.getInt("siteid"))
            .name(resultSet.getString("sitename"))
            .cost(Double.toString(resultSet.getDouble("cost")))
            .build());
  }

  public SiteCostReportRepository(final JdbcTemplate jdbcTemplate) {
    this.jdbcTemplate = jdbcTemplate;
  }
}
