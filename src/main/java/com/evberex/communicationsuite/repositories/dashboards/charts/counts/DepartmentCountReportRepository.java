/*
 * Counts calls per department and returns the five busiest departments plus one "other" row for
 * all remaining ones, in rank order. Depending on the request's direction, the query reads
 * outgoing calls, incoming calls, or a union of both that is totalled again per department. Each
 * branch appends the matching filter text from FilterSelector, the finished SQL is written to the
 * debug log, and JdbcTemplate maps each row to a SummaryDepartmentCallEntity. The SQL fragments
 * live in fields that are only read, while each call assembles its query in a new local builder.
 */
package com.evberex.communicationsuite.repositories.dashboards.charts.counts;

import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummaryDepartmentCallEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.charts.counts.IDepartmentCountReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class DepartmentCountReportRepository implements IDepartmentCountReportRepository,
    LoggerSupport {

  public static final int ALL = 0;
  private static final int OUTGOING = 1;
  private static final int INCOMING = 2;

  private JdbcTemplate jdbcTemplate;

  private final StringBuilder select = new StringBuilder(" SELECT ");
  private final StringBuilder union = new StringBuilder(" UNION ALL ");
  private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");

  /**
   * Three derived tables sit over the per-department counts: A has the counts, B assigns
   * ROW_NUMBER by count descending, and C keeps ranks 1 to 5 but maps the rest to departmentid -1,
   * name 'other', rowno 6; the outer query sums per label. With counts 25, 20, 15, 12, 9, 6, 3 the
   * sixth row is 'other' with 9. Departments with equal counts are numbered in no fixed order.
   */
  private final StringBuilder queryStart = new StringBuilder("SELECT departmentid, "
      + "departmentname, rowno, SUM(callcount) callcount FROM ( SELECT CASE WHEN ROWNO <= 5 THEN "
      + "departmentid ELSE -1 END departmentid , CASE WHEN ROWNO <= 5 THEN departmentname ELSE "
      + "'other' END departmentname , CASE WHEN ROWNO <= 5 THEN ROWNO ELSE 6 END rowno , "
      + "callcount FROM ( SELECT *, ROW_NUMBER() OVER (ORDER BY callcount DESC) rowno FROM (");

  /**
   * The inner join drops calls whose DEPARTMENTID matches no Department row, so they count
   * nowhere, not even under 'other'.
   */
  private final StringBuilder outgoingQuery =
      new StringBuilder("SELECT d.DEPARTMENTID AS departmentid, d.DEPARTMENTNAME AS "
          + "departmentname, COUNT(*) AS callcount "
          + "FROM outgoingcalls oc WITH (NOLOCK) "
          + "JOIN Department d  ON d.DEPARTMENTID = oc.DEPARTMENTID ");

  private final StringBuilder incomingQuery =
      new StringBuilder("SELECT d.DEPARTMENTID AS departmentid, d.DEPARTMENTNAME AS "
          + "departmentname, COUNT(*) AS callcount FROM Incomingcalls ic WITH (NOLOCK)"
          + " JOIN Department d  ON d.DEPARTMENTID = ic.DEPARTMENTID ");

  /**
   * Supplies the rest of the inner GROUP BY and closes derived tables A, B and C, so it must
   * follow a list that ends with a comma.
   */
  private final StringBuilder innerGroupBy =
      new StringBuilder(" d.DEPARTMENTNAME, d.DEPARTMENTID) A) B ) C ");

  /**
   * rowno is grouped too, so the top five stay separate rows even with equal names; only rank 6
   * rows merge.
   */
  private final StringBuilder groupBy = new StringBuilder(" GROUP BY departmentid, "
      + "departmentname, rowno "
      + " ORDER BY rowno ");

  @Override
  public List<SummaryDepartmentCallEntity> getDepartmentCosts(final CallListReportRequest request) {
    final CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
    boolean includeInternal =
        request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);

    StringBuilder countQuery = new StringBuilder();

    // Direction 1 and 2 select one table; any other value, ALL included, runs the union branch.
    switch (request.getDirection()) {
      case OUTGOING:
        countQuery.append(queryStart)
            .append(outgoingQuery)
            .append(clauses.getOutgoing())
            .append(" GROUP BY oc.DEPARTMENTID, ")
            .append(innerGroupBy)
            .append(groupBy);
        break;
      case INCOMING:
        countQuery.append(queryStart)
            .append(incomingQuery)
            .append(clauses.getIncoming())
            .append(" GROUP BY ic.DEPARTMENTID, ")
            .append(innerGroupBy)
            .append(groupBy);
        break;
      default:
        // Each side is counted per department, UNION ALL keeps both rows, and the U level adds
        // them, so 7 outgoing and 3 incoming calls become 10.
        countQuery.append(queryStart)
            .append(select)
            .append("departmentid, departmentname, SUM(callcount) callcount FROM (")
            .append(outgoingQuery)
            .append(clauses.getOutgoing())
            .append(" GROUP BY oc.DEPARTMENTID, d.DEPARTMENTNAME, d.DEPARTMENTID")
            .append(union)
            .append(incomingQuery)
            .append(clauses.getIncoming())
            .append(" GROUP BY ic.DEPARTMENTID, d.DEPARTMENTNAME, d.DEPARTMENTID) U ")
            .append("GROUP BY departmentid, departmentname) A) B ) C ")
            .append(groupBy);
        break;
    }
    getLogger().debug("QUERY:: " + countQuery.toString());

    // The filters are already in the SQL text, so the parameter array stays empty and a query with
    // no matching calls returns an empty list. The 'other' row arrives with departmentId -1.
    return jdbcTemplate.query(countQuery.toString(),
        new Object[]{},
        (resultSet, rowNum) -> SummaryDepartmentCallEntity
            .builder()
            .departmentId(resultSet.getInt("departmentid"))
            .name(resultSet.getString("departmentname"))
            .callCount(resultSet.getLong("callcount"))
            .build());
  }

  public DepartmentCountReportRepository(final JdbcTemplate jdbcTemplate) {
    this.jdbcTemplate = jdbcTemplate;
  }
}
