/*
 * Builds and runs a SQL Server query of cost, duration and call-leg totals per call direction type
 * (CALLDIRTYPE), taking its where text from FilterSelector for a CallListReportRequest. The query
 * ranks direction types by the sort column, highest first, and keeps the first five as their own
 * rows. Every later type folds into one row with direction -1 and rank 6. generateTableQuery
 * writes a table's SELECT and FROM, directionTable appends the where text and the grouping, and
 * getGlobalDirectionCosts nests one or both tables inside the ranking layers. A first-leg count
 * (callCount) is added for every unit type except person.
 */
package com.evberex.communicationsuite.repositories.dashboards.charts;

import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.charts.cost.DirectionCost;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.charts.IDirectionReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.List;
import java.util.regex.Pattern;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * This Class is helpful for getting direction data.
 */

@Repository
public class DirectionReportRepository implements IDirectionReportRepository, LoggerSupport {
  //CONSTANTS
  public static final int ALL = 0;
  /**
   * Direction codes matched against request.getDirection(); directionTable receives them as the
   * literals 1 and 2.
   */
  private static final int OUTGOING = 1;
  private static final int INCOMING = 2;

  /**
   * Unit type codes; PERSON also stands in when the request's unit type is null or 0.
   */
  private static final int PERSON = 1;
  private static final int DEPARTMENT = 2;
  private static final int SITE = 3;
  private static final int COMPANY = 4;

  /**
   * One identifier of letters, digits and underscores that does not start with a digit. "callleg"
   * passes, while "callleg desc" fails.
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
   * Starts the outer select; the sums in orderType follow the trailing comma.
   */
  private final StringBuilder query1 = new StringBuilder("SELECT direction, rowno,");

  /**
   * Sum fragments that make up orderType. The aliases cost, duration, callleg and callcount are
   * what the row mappers read.
   */
  private final StringBuilder count = new StringBuilder("SUM(callleg) callleg ");
  private final StringBuilder callCount = new StringBuilder("SUM(callCount) callcount ");
  private final StringBuilder duration = new StringBuilder("SUM(duration) duration ");
  private final StringBuilder cost = new StringBuilder("SUM(cost) cost ");

  /**
   * Keeps ranks 1 to 5 as they are and maps every later rank to direction -1 with rank 6. The
   * plain columns from orderString follow.
   */
  private final StringBuilder query2 = new StringBuilder("FROM ( SELECT CASE WHEN ROWNO <= 5 THEN direction "
      + "ELSE -1 END direction , CASE WHEN ROWNO <= 5 THEN ROWNO ELSE 6 END rowno, ");

  /**
   * Ranks rows by the checked sort column, and query4 closes the window with DESC, so the largest
   * value gets rank 1.
   */
  private final StringBuilder query3 = new StringBuilder(" FROM ( SELECT *, ROW_NUMBER() OVER (ORDER BY ");

  private final StringBuilder query4 = new StringBuilder(" DESC) rowno  FROM ( ");

  /**
   * Closes the three derived tables and adds up rows sharing a direction and rank. This merges all
   * ranks above five into the single -1 row.
   */
  private final StringBuilder query5 = new StringBuilder(") A) B ) C "
      + "GROUP BY direction, rowno ORDER BY rowno");


  public DirectionReportRepository(final JdbcTemplate jdbcTemplate) {
    this.jdbcTemplate = jdbcTemplate;
  }

  /**
   * Returns a matching name unchanged and throws IllegalArgumentException for anything else, so
   * nothing is queried.
   */
  private static String sortColumn(final Object sortCol) {
    final String column = String.valueOf(sortCol);
    if (!SORT_COLUMN.matcher(column).matches()) {
      throw new IllegalArgumentException("Invalid sort column");
    }
    return column;
  }

  /**
   * Produces "SELECT <cols> FROM <table> WITH (NOLOCK)" for one direction; the caller appends the
   * where text.
   */
  private StringBuilder generateTableQuery(final String orderKey, final Integer direction,
      final CallListReportRequest request) {

    StringBuilder result = new StringBuilder();
    StringBuilder tableShortening = getTableShortening(direction);
    result.append("SELECT ")
        .append(tableShortening)
        .append("CALLDIRTYPE AS direction ");

    StringBuilder legCountStr = new StringBuilder();
    // Resolved the same way as in getGlobalDirectionCosts, so both agree on whether callCount
    // exists. For example, 2 gives DEPARTMENT, while null gives PERSON.
    Integer unitType = (request.getUnitType() != null && request.getUnitType() != ALL) ? request.getUnitType() : PERSON;

    // Chooses the first-leg flag summed as callCount, for example SITE1ST for SITE. PERSON adds
    // nothing.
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

    // Columns come in the order cost, callleg, duration and then callCount, matching the sums the
    // outer levels apply.
    result.append(" , SUM(")
        .append(tableShortening)
        .append("COST) AS cost ");

    result.append(" , COUNT(*) AS callleg ");

    result.append(" , SUM(")
        .append(tableShortening)
        .append("DURATION) AS duration ");

    // PERSON queries carry no callCount column; any other unit type appends the chosen sum.
    if (unitType != PERSON) {
      result.append(", ")
          .append(legCountStr.append(" "));
    }

    result.append(" FROM ");

    // The alias must match the column prefix: oc goes with "oc." and ic with "ic.".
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
   * One direction's table of the query. The CALLDIRTYPE grouping follows the where text and
   * precedes query5, which closes the derived tables.
   */
  private StringBuilder directionTable(final String orderKey, final Integer direction,
      final StringBuilder where, final CallListReportRequest request) {
    // Incoming calls, for example, give "... Incomingcalls ic WITH (NOLOCK) <where text> GROUP BY
    // ic.CALLDIRTYPE".
    return generateTableQuery(orderKey, direction, request)
        .append(where)
        .append(groupBy)
        .append(getTableShortening(direction))
        .append("CALLDIRTYPE ");
  }

  /**
   * Returns a new builder each time: "oc." for 1, "ic." for 2, and empty otherwise.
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
      final CallListReportRequest request) {

    Integer unitType = (request.getUnitType() != null && request.getUnitType() != ALL) ? request.getUnitType() : PERSON;

    // The columns handed through the middle level unchanged; a callCount column is added for
    // non-person unit types.
    StringBuilder orderString = new StringBuilder("cost, callleg, duration ");

    if (unitType != PERSON) {
      orderString.append(", callCount ");
    }
    // Without a callCount column a "callcount" sort ranks by callleg instead.
    final Object sortCol = unitType == PERSON && "callcount".equals(request.getSortCol()) ? "callleg" : request.getSortCol();

    CallReportWhereClauses stringClauses = FilterSelector.createWhereClause(request);

    final StringBuilder sql = new StringBuilder();
    final StringBuilder orderType = new StringBuilder();

    // With PERSON this becomes three sums, cost, duration and callleg; other unit types add
    // callcount.
    orderType.append(cost).append(", ");
    orderType.append(duration).append(", ");
    orderType.append(count);

    if (unitType != PERSON) {
      orderType.append(", ").append(callCount);
    }

    final StringBuilder tables = new StringBuilder();
    // A single direction reads one table. ALL unions both tables into U and regroups by direction,
    // so a direction type present in both, for example with 30 and 12 legs, yields 42 legs.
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
    // Only a recognised direction fills tables; for any other value the SQL text stays empty.
    if (tables.length() > 0) {
      // The three ranking levels wrap the tables, and query5 supplies the closing parentheses for
      // all of them.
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
    // The non-person query selects callcount, so only this mapper reads it; the PERSON mapper
    // below leaves callCount unset.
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
