/*
 * Builds and runs a SQL Server query that totals cost, duration and call legs per call direction
 * type (CALLDIRTYPE), using the where text from CallListFilterSelectorNuxt. Direction types are
 * ranked by the sort column, highest first. The top five keep their own rows, and the rest fold
 * into direction -1 with rank 6. generateTableQuery writes one table's SELECT and FROM,
 * directionTable adds its where text and grouping, and getGlobalDirectionCosts wraps one or both
 * tables in the ranking layers. For any unit type except person, a first-leg count (callCount) is
 * selected and mapped as well.
 */
package com.evberex.communicationsuite.repositories.dashboards.charts;

import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.charts.cost.DirectionCost;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.services.interfaces.dashboards.charts.IDirectionReportNuxtRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.List;
import java.util.regex.Pattern;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * This Class is helpful for getting direction data.
 */

@Repository
public class DirectionReportNuxtRepository implements IDirectionReportNuxtRepository, LoggerSupport {
  //CONSTANTS
  public static final int ALL = 0;
  /**
   * Direction codes: request.getDirection() is compared with these, and the same values are passed
   * as the literals 1 and 2 to directionTable.
   */
  private static final int OUTGOING = 1;
  private static final int INCOMING = 2;

  /**
   * Unit type codes. A null or 0 unit type is treated as PERSON, which has no first-leg count
   * column.
   */
  private static final int PERSON = 1;
  private static final int DEPARTMENT = 2;
  private static final int SITE = 3;
  private static final int COMPANY = 4;

  /**
   * Accepts one bare identifier, such as "cost"; "cost DESC" or "2" are rejected before the name
   * reaches the ORDER BY.
   */
  private static final Pattern SORT_COLUMN = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

  //FIELDS
  private JdbcTemplate jdbcTemplate;

  //sql command split to small chunks
  private final StringBuilder select = new StringBuilder(" SELECT ");
  private final StringBuilder union = new StringBuilder(" UNION ALL ");
  private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");
  private final StringBuilder groupBy = new StringBuilder(" GROUP BY ");

  /**
   * Outer level of the query; the list of sums in orderType follows directly after the trailing
   * comma.
   */
  private final StringBuilder query1 = new StringBuilder("SELECT direction, rowno,");

  /**
   * Sum fragments joined into orderType. Their lower-case aliases are the names the row mappers
   * read.
   */
  private final StringBuilder count = new StringBuilder("SUM(callleg) callleg ");
  private final StringBuilder callCount = new StringBuilder("SUM(callCount) callcount ");
  private final StringBuilder duration = new StringBuilder("SUM(duration) duration ");
  private final StringBuilder cost = new StringBuilder("SUM(cost) cost ");

  /**
   * Middle level: ranks 1 to 5 keep their direction, and any later rank becomes direction -1 with
   * rank 6. It is followed by the plain column list in orderString.
   */
  private final StringBuilder query2 = new StringBuilder("FROM ( SELECT CASE WHEN ROWNO <= 5 THEN direction "
      + "ELSE -1 END direction , CASE WHEN ROWNO <= 5 THEN ROWNO ELSE 6 END rowno, ");

  /**
   * Innermost level: numbers the rows by the checked sort column, and query4 adds DESC so rank 1
   * is the largest.
   */
  private final StringBuilder query3 = new StringBuilder(" FROM ( SELECT *, ROW_NUMBER() OVER (ORDER BY ");

  private final StringBuilder query4 = new StringBuilder(" DESC) rowno  FROM ( ");

  /**
   * Closes the derived tables opened by query2, query3 and query4, then sums by direction and
   * rank. Example: with seven direction types, ranks 6 and 7 become one row with direction -1.
   */
  private final StringBuilder query5 = new StringBuilder(") A) B ) C "
      + "GROUP BY direction, rowno ORDER BY rowno");


  public DirectionReportNuxtRepository(final JdbcTemplate jdbcTemplate) {
    this.jdbcTemplate = jdbcTemplate;
  }

  /**
   * Returns the text unchanged when it matches SORT_COLUMN; otherwise it throws
   * IllegalArgumentException and nothing is queried.
   */
  private static String sortColumn(final Object sortCol) {
    final String column = String.valueOf(sortCol);
    if (!SORT_COLUMN.matcher(column).matches()) {
      throw new IllegalArgumentException("Invalid sort column");
    }
    return column;
  }

  /**
   * Returns the SELECT list and FROM clause for one direction, up to but not including the where
   * text.
   */
  private StringBuilder generateTableQuery(final String orderKey, final Integer direction,
      final CallListReportNuxtRequest request) {

    StringBuilder result = new StringBuilder();
    StringBuilder tableShortening = getTableShortening(direction);
    result.append("SELECT ")
        .append(tableShortening)
        .append("CALLDIRTYPE AS direction ");

    StringBuilder legCountStr = new StringBuilder();
    // Same resolution as in getGlobalDirectionCosts. For example, 3 gives SITE, while null or 0
    // gives PERSON.
    Integer unitType = (request.getUnitType() != null && request.getUnitType() != ALL) ? request.getUnitType() : PERSON;

    // Picks which first-leg flag is counted as callCount; PERSON leaves the text empty.
    switch (unitType) {
      case DEPARTMENT:
        legCountStr.append("SUM(CASE WHEN DEPARTMENT1ST = 1 THEN 1 ELSE 0 END)"
            + " AS callCount ");
        break;
      case SITE:
        legCountStr.append("SUM(CASE WHEN SITE1ST = 1 THEN 1 ELSE 0 END)"
            + " AS callCount ");
        break;
      case COMPANY:
        legCountStr.append("SUM(CASE WHEN COMPANY1ST = 1 THEN 1 ELSE 0 END)"
            + " AS callCount ");
        break;
      case PERSON:
      default:
        break;
    }

    // The column order is direction, cost, callleg, duration and then the optional callCount,
    // matching the sums in orderType.
    result.append(" , SUM(")
        .append(tableShortening)
        .append("COST) AS cost ");

    result.append(" , COUNT(*) AS callleg ");

    result.append(" , SUM(")
        .append(tableShortening)
        .append("DURATION) AS duration ");

    // Only non-person unit types add the callCount column, so PERSON queries have four columns at
    // this level and other unit types have five.
    if (unitType != PERSON) {
      result.append(", ")
          .append(legCountStr.append(" "));
    }

    result.append(" FROM ");

    // The table alias matches the prefix from getTableShortening, for example oc with "oc.".
    switch (direction) {
      case OUTGOING:
        result.append(" Outgoingcalls oc ");
        break;
      case INCOMING:
        result.append(" Incomingcalls ic ");
        break;
      case ALL:
      default:
        break;
    }

    result.append(" WITH (NOLOCK) ");

    return result;

  }

  /**
   * One direction's table of the query. The GROUP BY on CALLDIRTYPE comes after the where text
   * and before query5 closes the derived tables.
   */
  private StringBuilder directionTable(final String orderKey, final Integer direction,
      final StringBuilder where, final CallListReportNuxtRequest request) {
    // For outgoing calls this gives "... Outgoingcalls oc WITH (NOLOCK) <where text> GROUP BY
    // oc.CALLDIRTYPE".
    return generateTableQuery(orderKey, direction, request)
        .append(where)
        .append(groupBy)
        .append(getTableShortening(direction))
        .append("CALLDIRTYPE ");
  }

  /**
   * Returns a new builder on each call: "oc." for outgoing, "ic." for incoming, and empty for
   * anything else.
   */
  private StringBuilder getTableShortening(final Integer direction) {

    if (direction == OUTGOING) {
      return new StringBuilder("oc.");
    } else if (direction == INCOMING) {
      return new StringBuilder("ic.");
    } else {
      return new StringBuilder();
    }

  }

  @Override
  public List<DirectionCost> getGlobalDirectionCosts(
      final CallListReportNuxtRequest request) {

    Integer unitType = (request.getUnitType() != null && request.getUnitType() != ALL) ? request.getUnitType() : PERSON;

    // The plain column names passed through the middle level. A callCount column is added only
    // when the unit type selects one.
    StringBuilder orderString = new StringBuilder("cost, callleg, duration ");

    if (unitType != PERSON) {
      orderString.append(", callCount ");
    }
    // Without a callCount column a "callcount" sort ranks by callleg instead.
    final Object sortCol = unitType == PERSON && "callcount".equals(request.getSortCol()) ? "callleg" : request.getSortCol();

    CallReportWhereClauses stringClauses = CallListFilterSelectorNuxt.createWhereClause(request);

    final StringBuilder sql = new StringBuilder();
    final StringBuilder orderType = new StringBuilder();

    // These sums feed the outer level and the ALL wrapper; for PERSON there are three sums,
    // otherwise four.
    orderType.append(cost).append(", ");
    orderType.append(duration).append(", ");
    orderType.append(count);

    if (unitType != PERSON) {
      orderType.append(", ").append(callCount);
    }

    final StringBuilder tables = new StringBuilder();
    // For a single direction only that table is read. For ALL, both tables are stacked in U and
    // summed again per direction type, so a type found in both becomes one row whose totals add
    // both.
    switch (request.getDirection()) {
      case OUTGOING:
        tables.append(directionTable(orderString.toString(), 1, stringClauses.getOutgoing(), request));
        break;
      case INCOMING:
        tables.append(directionTable(orderString.toString(), 2, stringClauses.getIncoming(), request));
        break;
      case ALL:
        tables.append("SELECT direction, ").append(orderType).append(" FROM (")
            .append(directionTable(orderString.toString(), 1, stringClauses.getOutgoing(), request))
            .append(union)
            .append(directionTable(orderString.toString(), 2, stringClauses.getIncoming(), request))
            .append(") U GROUP BY direction");
        break;
      default:
        break;
    }
    // Any other direction leaves tables empty, so no SQL text is assembled.
    if (tables.length() > 0) {
      // Nesting order: outer sums, middle column list, ranking by the sort column, then the
      // tables, with query5 closing all three levels.
      sql.append(query1)
          .append(orderType)
          .append(query2)
          .append(orderString.toString())
          .append(query3)
          .append(sortColumn(sortCol))
          .append(query4)
          .append(tables)
          .append(query5);
    }

    getLogger().debug("QUERY:: " + sql.toString());
    // Only this query has a callcount column to read. The PERSON mapper below leaves callCount
    // unset.
    if (unitType != PERSON) {
      return jdbcTemplate.query(sql.toString(),
          new Object[]{}, (resultSet, rowNum) -> DirectionCost.builder()
                  .directionType(resultSet.getInt("direction"))
                  .cost(resultSet.getDouble("cost"))
                  .duration(resultSet.getLong("duration"))
                  .count(resultSet.getLong("callleg"))
                  .callCount(resultSet.getLong("callcount"))
                  .build());
    }


    return jdbcTemplate.query(sql.toString(),
        new Object[]{}, (resultSet, rowNum) -> DirectionCost.builder()
                .directionType(resultSet.getInt("direction"))
                .cost(resultSet.getDouble("cost"))
                .duration(resultSet.getLong("duration"))
                .count(resultSet.getLong("callleg"))
                .build());
  }
}
