/*
 * Builds and runs one SQL Server query that totals call cost, call legs and duration per telephone
 * number, then returns the top five numbers plus one "other" row. getNumberCosts picks the unit
 * type and sort column and wraps the fixed fragment fields around generateTableQuery's per-table
 * aggregate, or around a UNION ALL of both tables for ALL, then maps each row to CallNumberCost.
 * hasCallCount is the single rule that decides, in the SQL columns, the ranking lists and the row
 * mapper alike, whether callCount exists. checkSortColumn screens the sort column before it is
 * spliced into the text.
 */
package com.evberex.communicationsuite.repositories.dashboards.charts;

import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.charts.cost.CallNumberCost;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.charts.ICallNumberReportNuxtRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class CallNumberReportNuxtRepository implements ICallNumberReportNuxtRepository, LoggerSupport {

  /**
   * Direction code matched in getNumberCosts; 0 combines the outgoing and incoming call tables.
   */
  public static final int ALL = 0;

  private static final int OUTGOING = 1;
  private static final int INCOMING = 2;

  /**
   * Unit type codes; only DEPARTMENT, SITE and COMPANY produce a callCount column.
   */
  private static final int PERSON = 1;
  private static final int DEPARTMENT = 2;
  private static final int SITE = 3;
  private static final int COMPANY = 4;

  private JdbcTemplate jdbcTemplate;

  /**
   * Fixed SQL fragments shared by every call; they are only appended into fresh builders and never
   * changed, so each query starts from the same text.
   */
  private final StringBuilder select = new StringBuilder(" SELECT ");
  private final StringBuilder union = new StringBuilder(" UNION ALL ");
  private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");
  private final StringBuilder groupBy = new StringBuilder(" GROUP BY ");

  /**
   * query1 to query5 nest the per-number totals: the aggregate (A) gets a ROW_NUMBER by the sort
   * column descending (B), ranks are bucketed (C), and the outer select re-sums each bucket and
   * orders by rank.
   */
  private final StringBuilder query1 = new StringBuilder("SELECT rowno, calldirtype, description, labels, OWNER, TYPE, groupid,");
  private final StringBuilder count = new StringBuilder("SUM(callleg) callleg ");
  private final StringBuilder callCount = new StringBuilder("SUM(callCount) callcount ");
  private final StringBuilder duration = new StringBuilder("SUM(duration) duration ");
  private final StringBuilder cost = new StringBuilder("SUM(cost) cost ");
  /**
   * Example: eight numbers sorted by cost keep ranks 1 to 5 as they are, while ranks 6 to 8 all
   * become rowno 6 with 'other' text fields and -1 for calldirtype, OWNER and TYPE; the outer
   * GROUP BY adds their totals into one row, giving six rows. Three numbers give three rows and no
   * 'other' row.
   */
  private final StringBuilder query2 = new StringBuilder("FROM ( SELECT CASE WHEN ROWNO <= 5 THEN calldirtype ELSE -1 END calldirtype "
      + ", CASE WHEN ROWNO <= 5 THEN ROWNO ELSE 6 END rowno "
      + ", CASE WHEN ROWNO <= 5 THEN description ELSE 'other' END description "
      + ", CASE WHEN ROWNO <= 5 THEN labels ELSE 'other' END labels "
      + ", CASE WHEN ROWNO <= 5 THEN OWNER ELSE -1 END OWNER "
      + ", CASE WHEN ROWNO <= 5 THEN TYPE ELSE -1 END TYPE"
      + ", CASE WHEN ROWNO <= 5 THEN groupid ELSE 'other' END groupid,");
  private final StringBuilder query3 = new StringBuilder(" FROM ( SELECT *, ROW_NUMBER() OVER (ORDER BY ");
  private final StringBuilder query4 = new StringBuilder(" DESC) rowno  FROM ( ");
  private final StringBuilder query5 = new StringBuilder(") A) B ) C  GROUP BY calldirtype, description, labels,   OWNER, TYPE, rowno,groupid  ORDER BY rowno");

  /**
   * Returns the aggregate for one call table, stopping after the join so the caller appends the
   * where clause and a GROUP BY naming every non-aggregated expression. A GROUPID of 0 yields
   * 'Unknown_or_private' instead of a call to the database function getUserDefinitionString.
   */
  private StringBuilder generateTableQuery(String orderKey, Integer direction, CallListReportNuxtRequest request) {
    StringBuilder result = new StringBuilder();
    StringBuilder tableShortening = getTableShortening(direction);
    result.append("SELECT ISNULL(tn.DESCRIPTION, '') AS description,").append(tableShortening).append("CALLDIRTYPE AS calldirtype,").append(tableShortening).append("CALLTYPE AS TYPE,")
        .append("ISNULL(tn.USERID, 0) AS OWNER, ISNULL(tn.LABELS, ' ') AS labels, case when ").append(tableShortening).append(" GROUPID=0 then 'Unknown_or_private' else [dbo].[getUserDefinitionString](").append(tableShortening).append(" GROUPID, CALLTYPE)  end AS groupid");

    // add CALL COUNT

    StringBuilder legCountStr = new StringBuilder();
    // A null unit type becomes 0, which matches no case below and leaves legCountStr empty.
    Integer unitType = (request.getUnitType()!=null)?request.getUnitType():0;

    // callCount counts only legs whose DEPARTMENT1ST, SITE1ST or COMPANY1ST flag is 1, whereas
    // callleg counts every joined row.
    switch (unitType) {
      case DEPARTMENT:
        legCountStr.append("SUM(CASE WHEN DEPARTMENT1ST = 1 THEN 1 ELSE 0 END) AS callCount ");
        break;
      case SITE:
        legCountStr.append("SUM(CASE WHEN SITE1ST = 1 THEN 1 ELSE 0 END) AS callCount ");
        break;
      case COMPANY:
        legCountStr.append("SUM(CASE WHEN COMPANY1ST = 1 THEN 1 ELSE 0 END) AS callCount ");
        break;
      default:
        break;
    }

    result.append(" , SUM(").append(tableShortening).append("COST) AS cost ");
    result.append(" , COUNT(*) AS callleg ");
    result.append(" , SUM(").append(tableShortening).append("DURATION) AS duration ");

    // The callCount column exists only when the unit type is DEPARTMENT, SITE or COMPANY. The
    // column lists in getNumberCosts and the row mapper follow the same rule.
    if (hasCallCount(unitType)) {
      result.append(", ").append(legCountStr.append(" "));
    }

    result.append(" FROM ");
    switch (direction) {
      case OUTGOING:
        result.append(" Outgoingcalls oc ");
        break;
      case INCOMING:
        result.append(" Incomingcalls ic ");
        break;
    }
    // NOLOCK reads the call table without shared locks, so totals can include uncommitted rows.
    // The LEFT JOIN keeps calls with no telnumbers match, which the ISNULL defaults turn into an
    // empty description, owner 0 and a blank label.
    result.append(" WITH (NOLOCK) LEFT JOIN telnumbers tn ON ").append(tableShortening).append("TELNUMBERSID = tn.TELNUMBERSID ");
    return result;
  }

  /**
   * Gives the column prefix for a direction: 1 yields "oc.", 2 yields "ic.", and any other code an
   * empty prefix.
   */
  private StringBuilder getTableShortening(Integer direction) {
    if (direction == OUTGOING) {
      return new StringBuilder("oc.");
    } else if (direction == CallNumberReportNuxtRepository.INCOMING) {
      return new StringBuilder("ic.");
    }  else {
      return new StringBuilder();
    }
  }

  // The sort column is spliced into the SQL text, so only plain column lists are accepted
  private static String checkSortColumn(String sortCol) {
    // The pattern allows letters, digits, underscore, dot, comma and space, so "cost, callleg"
    // passes while a quote, semicolon or parenthesis throws; null is returned unchanged.
    if (sortCol != null && !sortCol.matches("[\\w., ]*")) {
      throw new IllegalArgumentException("Invalid sort column");
    }
    return sortCol;
  }

  private static boolean hasCallCount(Integer unitType) {
    return unitType != null && (unitType == DEPARTMENT || unitType == SITE || unitType == COMPANY);
  }

  @Override
  public List<CallNumberCost> getNumberCosts(CallListReportNuxtRequest request) {
    // A null unit type, like ALL, selects no callCount expression here as in generateTableQuery.
    Integer unitType = request.getUnitType();
    // Without a callCount column a "callcount" sort ranks by callleg instead.
    String sortCol = hasCallCount(unitType) || !"callcount".equals(request.getSortCol()) ? request.getSortCol() : "callleg";

    // orderString carries the aggregate's total columns unchanged through the bucketing select;
    // orderType re-sums them under the same names for the outer select.
    StringBuilder orderString = new StringBuilder("cost, callleg, duration ");

    if (hasCallCount(unitType)) {
      orderString.append(", callCount ");
    }

    // The filter builder returns separate where text per call table, and each branch appends the
    // one matching its alias.
    CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);

    StringBuilder countQuery = new StringBuilder();

    StringBuilder orderType = new StringBuilder();
    orderType.append(cost).append(", ").append(duration).append(", ").append(count);

    if (hasCallCount(unitType)) {
      orderType.append(", ").append(callCount);
    }

    switch (request.getDirection()) {
      case OUTGOING:
        countQuery.append(query1).append(orderType).append(query2).append(orderString).append(query3)
            .append(checkSortColumn(sortCol)).append(query4).append(generateTableQuery(orderString.toString(), OUTGOING, request)).append(clauses.getOutgoing())
            .append(groupBy).append(getTableShortening(OUTGOING)).append("CALLTYPE, ").append(getTableShortening(OUTGOING)).append("CALLDIRTYPE, ")
            .append(getTableShortening(OUTGOING)).append("GROUPID,").append("ISNULL(tn.DESCRIPTION, ''), tn.USERID, tn.LABELS").append(query5);
        break;
      case INCOMING:
        countQuery.append(query1).append(orderType).append(query2).append(orderString).append(query3)
            .append(checkSortColumn(sortCol)).append(query4).append(generateTableQuery(orderString.toString(), INCOMING, request)).append(clauses.getIncoming())
            .append(groupBy).append(getTableShortening(INCOMING)).append("GROUPID,").append(getTableShortening(INCOMING)).append("CALLTYPE, ").append(getTableShortening(INCOMING)).append("CALLDIRTYPE, ")
            .append("ISNULL(tn.DESCRIPTION, ''), tn.USERID, tn.LABELS").append(query5);
        break;
      // ALL totals each table on its own, stacks both with UNION ALL and regroups the stack by the
      // six key columns, so outgoing and incoming totals merge only where all six match; the
      // result then passes through the same ranking and bucketing.
      case ALL:
        countQuery.append(query1).append(orderType).append(query2).append(orderString).append(query3)
            .append(checkSortColumn(sortCol)).append(query4)
            .append(select).append("description, calldirtype, TYPE, OWNER, labels, groupid, ").append(orderType).append(" FROM (")
            .append(generateTableQuery(orderString.toString(), OUTGOING, request)).append(clauses.getOutgoing())
            .append(groupBy).append(getTableShortening(OUTGOING)).append("CALLTYPE, ").append(getTableShortening(OUTGOING)).append("CALLDIRTYPE, ")
            .append(getTableShortening(OUTGOING)).append("GROUPID,").append("ISNULL(tn.DESCRIPTION, ''), tn.USERID, tn.LABELS")
            .append(union)
            .append(generateTableQuery(orderString.toString(), INCOMING, request)).append(clauses.getIncoming())
            .append(groupBy).append(getTableShortening(INCOMING)).append("GROUPID,").append(getTableShortening(INCOMING)).append("CALLTYPE, ").append(getTableShortening(INCOMING)).append("CALLDIRTYPE, ")
            .append("ISNULL(tn.DESCRIPTION, ''), tn.USERID, tn.LABELS")
            .append(") U GROUP BY description, calldirtype, TYPE, OWNER, labels, groupid").append(query5);
        break;
      default:
        countQuery = new StringBuilder();
    }

    getLogger().debug("QUERY:: " + countQuery.toString());

    // Results without a callCount expression have no callcount column, so they need a mapper that
    // does not read it.
    if (hasCallCount(unitType)) {
      // No arguments are bound; every value is already in the SQL text.
      return jdbcTemplate.query(
          countQuery.toString(), new Object[]{},
          (resultSet, rowNum) -> CallNumberCost.builder()
              .description(resultSet.getString("description"))
              .owner(resultSet.getInt("owner"))
              .type(resultSet.getInt("type"))
              .callDirectionType(resultSet.getInt("calldirtype"))
              .labels(resultSet.getString("labels"))
              .count(resultSet.getLong("callleg"))
              .callCount(resultSet.getLong("callcount"))
              .duration(resultSet.getLong("duration"))
              .cost(resultSet.getDouble("cost"))
              .groupId(resultSet.getString("groupid"))
              .build());
    } else {
      return jdbcTemplate.query(
          countQuery.toString(), new Object[]{},
          (resultSet, rowNum) -> CallNumberCost.builder()
              .description(resultSet.getString("description"))
              .owner(resultSet.getInt("owner"))
              .type(resultSet.getInt("type"))
              .callDirectionType(resultSet.getInt("calldirtype"))
              .labels(resultSet.getString("labels"))
              .count(resultSet.getLong("callleg"))
              .duration(resultSet.getLong("duration"))
              .cost(resultSet.getDouble("cost"))
              .groupId(resultSet.getString("groupid"))
              .build());
    }
  }

  public CallNumberReportNuxtRepository(final JdbcTemplate jdbcTemplate) {
    this.jdbcTemplate = jdbcTemplate;
  }

}
