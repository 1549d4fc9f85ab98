/*
 * Produces a ranking of telephone numbers by call cost, legs and duration from the outgoing and
 * incoming call tables, keeping the top five and folding the rest into one "other" row.
 * getNumberCosts normalises the unit type, builds the ranking column lists, wraps the fixed
 * fragment fields around generateTableQuery's aggregate for one table or a union of both, runs the
 * text through JdbcTemplate and maps rows to CallNumberCost. Whether callCount is present follows
 * one test, unit type not equal to PERSON, which the SQL, the column lists and the mapper must all
 * share.
 */
package com.evberex.communicationsuite.repositories.dashboards.charts;

import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.charts.cost.CallNumberCost;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.charts.ICallNumberReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class CallNumberReportRepository implements ICallNumberReportRepository, LoggerSupport {

  /**
   * Direction code for both call tables; the unit type checks also read it as meaning PERSON.
   */
  public static final int ALL = 0;

  private static final int OUTGOING = 1;
  private static final int INCOMING = 2;

  /**
   * Unit type codes; generateTableQuery writes a callCount expression only for DEPARTMENT, SITE
   * and COMPANY.
   */
  private static final int PERSON = 1;
  private static final int DEPARTMENT = 2;
  private static final int SITE = 3;
  private static final int COMPANY = 4;

  private JdbcTemplate jdbcTemplate;

  /**
   * Constant SQL pieces; they are only copied into new builders and never altered, so every call
   * sees the same text.
   */
  private final StringBuilder select = new StringBuilder(" SELECT ");
  private final StringBuilder union = new StringBuilder(" UNION ALL ");
  private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");
  private final StringBuilder groupBy = new StringBuilder(" GROUP BY ");

  /**
   * The fragments nest the totals three deep: ranked by ROW_NUMBER on the sort column descending,
   * bucketed by rank, then re-summed per bucket and ordered by rowno.
   */
  private final StringBuilder query1 = new StringBuilder("SELECT rowno, calldirtype, description, labels, OWNER, TYPE, groupid,");
  private final StringBuilder count = new StringBuilder("SUM(callleg) callleg ");
  private final StringBuilder callCount = new StringBuilder("SUM(callCount) callcount ");
  private final StringBuilder duration = new StringBuilder("SUM(duration) duration ");
  private final StringBuilder cost = new StringBuilder("SUM(cost) cost ");
  /**
   * Example: ten numbers sorted by callleg keep ranks 1 to 5, while ranks 6 to 10 collapse to
   * rowno 6 with 'other' labels and -1 codes; the outer GROUP BY sums their totals, so six rows
   * come back. Four numbers give four rows.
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
   * Returns the per-number aggregate for one call table, ending at the join so the caller adds the
   * where text and a GROUP BY over every non-aggregated expression. GROUPID 0 gives
   * 'Unknown_or_private' rather than a getUserDefinitionString lookup.
   */
  private StringBuilder generateTableQuery(String orderKey, Integer direction, CallListReportRequest request) {
    StringBuilder result = new StringBuilder();
    StringBuilder tableShortening = getTableShortening(direction);
    result.append("SELECT ISNULL(tn.DESCRIPTION, '') AS description,").append(tableShortening).append("CALLDIRTYPE AS calldirtype,").append(tableShortening).append("CALLTYPE AS TYPE,")
        .append("ISNULL(tn.USERID, 0) AS OWNER, ISNULL(tn.LABELS, ' ') AS labels, case when ").append(tableShortening).append(" GROUPID=0 then 'Unknown_or_private' else [dbo].[getUserDefinitionString](").append(tableShortening).append(" GROUPID, CALLTYPE)  end AS groupid");

    // add CALL COUNT

    StringBuilder legCountStr = new StringBuilder();
    // A null or ALL unit type is treated as PERSON, which adds no callCount expression.
    Integer unitType = (request.getUnitType()!=null && request.getUnitType()!=ALL)?request.getUnitType():PERSON;

    // callCount counts legs flagged 1 in DEPARTMENT1ST, SITE1ST or COMPANY1ST; callleg counts all
    // joined rows.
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

    // Any unit type other than PERSON appends legCountStr; for DEPARTMENT, SITE and COMPANY that
    // is the SUM(CASE ...) expression filled above.
    if (!unitType.equals(PERSON)) {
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
    // NOLOCK reads without shared locks, so uncommitted rows may be counted. The LEFT JOIN keeps
    // unmatched calls, which get an empty description, owner 0 and a blank label.
    result.append(" WITH (NOLOCK) LEFT JOIN telnumbers tn ON ").append(tableShortening).append("TELNUMBERSID = tn.TELNUMBERSID ");
    return result;
  }

  /**
   * Direction 1 maps to prefix "oc.", 2 to "ic.", any other code to no prefix.
   */
  private StringBuilder getTableShortening(Integer direction) {
    if (direction == OUTGOING) {
      return new StringBuilder("oc.");
    } else if (direction == CallNumberReportRepository.INCOMING) {
      return new StringBuilder("ic.");
    }  else {
      return new StringBuilder();
    }
  }

  // The sort column is spliced into the SQL text, so only plain column lists are accepted
  private static String checkSortColumn(String sortCol) {
    // Letters, digits, underscore, dot, comma and space pass, so "duration" is accepted and text
    // with quotes or semicolons throws; null comes back as is.
    if (sortCol != null && !sortCol.matches("[\\w., ]*")) {
      throw new IllegalArgumentException("Invalid sort column");
    }
    return sortCol;
  }

  @Override
  public List<CallNumberCost> getNumberCosts(CallListReportRequest request) {
    // A null or ALL unit type is treated as PERSON, matching generateTableQuery.
    Integer unitType = (request.getUnitType() != null && request.getUnitType() != ALL) ? request.getUnitType() : PERSON;
    // Without a callCount column a "callcount" sort ranks by callleg instead.
    String sortCol = !unitType.equals(PERSON) || !"callcount".equals(request.getSortCol()) ? request.getSortCol() : "callleg";

    // orderString passes the aggregate's totals through the bucketing select; orderType re-sums
    // them for the outer select and for the ALL regrouping.
    StringBuilder orderString = new StringBuilder("cost, callleg, duration ");

    if (!unitType.equals(PERSON)) {
      orderString.append(", callCount ");
    }

    // FilterSelector gives one where text per call table, matched to the oc or ic alias.
    CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);

    StringBuilder countQuery = new StringBuilder();

    StringBuilder orderType = new StringBuilder();
    orderType.append(cost).append(", ").append(duration).append(", ").append(count);

    if (!unitType.equals(PERSON)) {
      orderType.append(", ").append(callCount);
    }

    // The OUTGOING and INCOMING branches differ only in table alias and where clause. The inner
    // GROUP BY lists every non-aggregated expression, repeating the ISNULL description.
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
      // Totals each table, stacks both with UNION ALL and regroups by the six key columns; rows
      // from the two tables merge only where all six match.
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

    // The mapper reads callcount only under the same PERSON test that selected the column.
    if (!unitType.equals(PERSON)) {
      // No arguments are bound, since every value is already in the SQL text.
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

  /**
   * Spring supplies the JdbcTemplate that getNumberCosts runs its query through.
   */
  public CallNumberReportRepository(final JdbcTemplate jdbcTemplate) {
    this.jdbcTemplate = jdbcTemplate;
  }

}
