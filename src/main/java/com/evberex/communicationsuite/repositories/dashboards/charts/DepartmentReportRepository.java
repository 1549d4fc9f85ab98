/*
 * Builds and runs one SQL Server query that totals cost, call legs, duration and first-leg calls
 * per department, using the outgoing call table, the incoming one, or both, as the request's
 * direction picks. Departments are ranked by the request's sort column, highest first. The top
 * five keep their own rows, and the rest fold into one row with id -1, name 'other' and rank 6.
 * The text joins fixed StringBuilder fragments, the where text from FilterSelector and the checked
 * sort column. Each result row is mapped to a SummaryDepartmentCallEntity.
 */
package com.evberex.communicationsuite.repositories.dashboards.charts;

import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummaryDepartmentCallEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.charts.IDepartmentReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.util.List;
import java.util.regex.Pattern;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * This Class is helpful for getting department data.
 */

@Repository
public class DepartmentReportRepository implements IDepartmentReportRepository, LoggerSupport {
    //CONSTANTs
    public static final int ALL = 0;
    /**
     * Codes compared against request.getDirection() in the switch below; ALL (0) combines both
     * tables.
     */
    private static final int OUTGOING = 1;
    private static final int INCOMING = 2;

    /**
     * A single bare identifier: "cost" or "call_leg" match, while "1cost", "cost DESC" or "a,b" do
     * not. The match is checked before the name is spliced into the ORDER BY.
     */
    private static final Pattern SORT_COLUMN = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    //FIELDS


    private JdbcTemplate jdbcTemplate;

    //sql command split to small chunks
    private final StringBuilder select = new StringBuilder(" SELECT ");
    private final StringBuilder union = new StringBuilder(" UNION ALL ");
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");

    /**
     * Outer layer of three nested levels. The innermost level numbers the departments with
     * ROW_NUMBER. The middle level keeps ranks 1 to 5 and turns every later rank into id -1,
     * 'other' and rank 6. The outer level then sums by id, name and rank. Example: with eight
     * departments, ranks 6, 7 and 8 become one 'other' row whose cost is the sum of all three.
     */
    private final StringBuilder queryStart = new StringBuilder("SELECT departmentid, departmentname, rowno,"+
    " SUM(cost) cost, SUM(callleg) callleg, SUM(duration) duration, SUM(callCount) callcount "+

    "FROM ( SELECT CASE WHEN ROWNO <= 5 THEN departmentid ELSE -1 END departmentid ,"+

    " CASE WHEN ROWNO <= 5 THEN departmentname ELSE 'other' END departmentname ,"+

    " CASE WHEN ROWNO <= 5 THEN ROWNO ELSE 6 END rowno , cost , callleg , duration , callcount "+

    "FROM ( SELECT *, ROW_NUMBER() OVER (ORDER BY ");

    /**
     * DESC makes rank 1 the largest value of the sort column. The opening parenthesis starts the
     * derived table that the per-direction select fills.
     */
    private final StringBuilder queryStart2 = new StringBuilder(" DESC) rowno "+
    "FROM (");

    /**
     * Per-department totals: callleg counts every joined row, while callcount counts only rows
     * whose COMPANY1ST is 1. The text ends after the JOIN, so the where text and GROUP BY are
     * appended by the caller.
     */
    private final StringBuilder outgoingQuery = new StringBuilder("SELECT"+
    " d.DEPARTMENTID AS departmentid, d.DEPARTMENTNAME AS departmentname, SUM(oc.COST) AS cost,"+
    " COUNT(*) AS callleg, SUM(oc.DURATION) AS duration, SUM(CASE WHEN COMPANY1ST = 1 THEN 1 ELSE 0 END) AS callcount "+
    "FROM Outgoingcalls oc WITH (NOLOCK) JOIN Department d ON d.DEPARTMENTID = oc.DEPARTMENTID ");

    private final StringBuilder incomingQuery = new StringBuilder("SELECT"+
    " d.DEPARTMENTID AS departmentid, d.DEPARTMENTNAME AS departmentname, SUM(ic.COST) AS cost,"+
    " COUNT(*) AS callleg, SUM(ic.DURATION) AS duration, SUM(CASE WHEN COMPANY1ST = 1 THEN 1 ELSE 0 END) AS callcount "+
    "FROM Incomingcalls ic WITH (NOLOCK) JOIN Department d ON d.DEPARTMENTID = ic.DEPARTMENTID ");

    /**
     * Ends the GROUP BY list that the caller starts and closes the three derived tables A, B and C
     * opened by queryStart and queryStart2.
     */
    private final StringBuilder innerGroupBy = new StringBuilder(" d.DEPARTMENTNAME, d.DEPARTMENTID) A) B ) C ");

    /**
     * Merges all 'other' rows into one, and orders ranks 1 to 5 before 'other' at 6.
     */
    private final StringBuilder groupBy = new StringBuilder(" GROUP BY departmentid, departmentname, rowno "
        +" ORDER BY rowno ");

    public DepartmentReportRepository(final JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * Returns the text unchanged when it matches SORT_COLUMN, for example "duration". Otherwise it
     * throws IllegalArgumentException, so no query is built or run.
     */
    private static String sortColumn(final Object sortCol) {
        final String column = String.valueOf(sortCol);
        if (!SORT_COLUMN.matcher(column).matches()) {
            throw new IllegalArgumentException("Invalid sort column");
        }
        return column;
    }
    
    @Override
    public List<SummaryDepartmentCallEntity> getDepartmentCosts(
      final CallListReportRequest request) {
      // The outgoing and incoming texts are inserted as-is between the JOIN and the GROUP BY of
      // their own table.
      CallReportWhereClauses stringClauses = FilterSelector.createWhereClause(request);
      boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);
  
      final StringBuilder sql = new StringBuilder();
  
      switch (request.getDirection()) {
        case OUTGOING:
          // Only the outgoing table is read here; the GROUP BY starts with oc.DEPARTMENTID and
          // innerGroupBy adds the name and d.DEPARTMENTID.
          sql.append(queryStart)
                .append(sortColumn(request.getSortCol()))
                .append(queryStart2)
                .append(outgoingQuery)
                .append(stringClauses.getOutgoing())
                .append(" GROUP BY oc.DEPARTMENTID, ")
                .append(innerGroupBy)
                .append(groupBy); 
          break;
        case INCOMING:
          sql.append(queryStart)
                .append(sortColumn(request.getSortCol()))
                .append(queryStart2)
                .append(incomingQuery)
                .append(stringClauses.getIncoming())
                .append(" GROUP BY ic.DEPARTMENTID, ")
                .append(innerGroupBy)
                .append(groupBy); 
          break;
        // Both per-direction totals are stacked with UNION ALL into U and summed again per
        // department. A department with 10.0 outgoing cost and 4.5 incoming cost therefore ranks
        // on 14.5. The grouping text is written inline here because U and its own GROUP BY must
        // close before A.
        case ALL:
          sql.append(queryStart)
                .append(sortColumn(request.getSortCol()))
                .append(queryStart2)
                .append(select)
                .append("departmentid, departmentname, SUM(cost) AS cost, SUM(callleg) AS callleg,"
                    + " SUM(duration) AS duration, SUM(callcount) AS callcount FROM (")
                .append(outgoingQuery)
                .append(stringClauses.getOutgoing())
                .append(" GROUP BY oc.DEPARTMENTID, d.DEPARTMENTNAME, d.DEPARTMENTID ")
                .append(union)
                .append(incomingQuery)
                .append(stringClauses.getIncoming())
                .append(" GROUP BY ic.DEPARTMENTID, d.DEPARTMENTNAME, d.DEPARTMENTID) U ")
                .append(" GROUP BY departmentid, departmentname) A) B ) C ")
                .append(groupBy);
          break;
        // Any other direction value leaves the query text empty.
        default:
          sql.setLength(0);
      }
  
      getLogger().debug("QUERY:: " + sql.toString());
      // No bind parameters are used, because every value is already in the text. Cost is read as a
      // double and stored as its string form, for example 12.5 becomes "12.5". callleg maps to
      // legCount and callcount maps to callCount.
      return jdbcTemplate.query(sql.toString(),
          new Object[]{}, (resultSet, rowNum) -> SummaryDepartmentCallEntity
                .builder().departmentId(resultSet.getInt("departmentid"))
                .name(resultSet.getString("departmentname"))
                .cost(Double.toString(resultSet.getDouble("cost")))
                .callCount(resultSet.getLong("callcount"))
                .duration(resultSet.getLong("duration"))
                .legCount(resultSet.getLong("callleg")).build());
    }
}
