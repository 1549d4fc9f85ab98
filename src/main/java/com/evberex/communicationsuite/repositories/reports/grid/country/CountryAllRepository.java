/*
 * Builds T-SQL report queries that total incoming and/or outgoing call rows per country code and
 * runs them through JdbcTemplate. The queries count call legs, answered legs, unanswered calls,
 * duration and cost. Each public method gets filter clauses from FilterSelector.createWhereClause
 * and hands them to a delegator. The delegator joins the fragment fields below according to the
 * request direction, then adds value-range filters, ordering and paging. Last, it swaps the
 * :hidecallcount marker for 0 or 1 by plain text replacement. The fragment fields are only ever
 * appended into fresh builders and never changed, so every call starts from the same pieces.
 */
package com.evberex.communicationsuite.repositories.reports.grid.country;

import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.charts.cost.CountryCostsTotal;
import com.evberex.communicationsuite.models.reports.charts.cost.CountryCustomCost;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.country.ICountryAllRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.ArrayList;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class CountryAllRepository implements ICountryAllRepository, LoggerSupport {

  /**
   * Direction codes compared with request.getDirection(); any other value makes both delegators
   * produce an empty query string.
   */
  private static final int ALL = 0;
  private static final int OUTGOING = 1;
  private static final int INCOMING = 2;

  private JdbcTemplate jdbcTemplate;

  /**
   * Fragments carry their own leading and trailing spaces so that plain concatenation keeps SQL
   * tokens apart.
   */
  private final StringBuilder select = new StringBuilder(" SELECT ");
  private final StringBuilder union = new StringBuilder(" UNION ALL ");
  private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");
  private final StringBuilder queryEnd = new StringBuilder(") tmp ");
  private final StringBuilder queryEnd2 = new StringBuilder(") tmp2 ");

  /**
   * Outer aggregate over derived table cou: it re-sums per country name and id, so in ALL mode the
   * outgoing row and the incoming row of one country merge into a single row. Its legorder CASE
   * tests 1 = 0 and so always sums; hiding is done by the inner queries, whose legorder is already
   * 0 when hidden.
   */
  private final StringBuilder queryBegin =
      new StringBuilder(" cou.countryname AS countryname, SUM(cou.count) AS COUNT, SUM(cou.duration) AS duration, SUM(cou.cost) AS cost, CASE WHEN 1 = 0 THEN 0 ELSE SUM(cou.legorder) END AS legorder, SUM(cou.unansweredCalls) AS unansweredcalls, cou.id AS id FROM ( ");
  /**
   * LEFT JOIN keeps calls whose code has no country row, and ISNULL gives them an empty name.
   * legorder counts only rows with LEGORDER = 1, and unansweredCalls counts rows whose ANSWERCODE
   * is 20 or more. Callers append the incoming WHERE clause and then groupByIc.
   */
  private final StringBuilder incomingBaseQuery =
      new StringBuilder(" ISNULL(co.COUNTRYNAME, '') AS countryname, COUNT(*) AS COUNT, SUM(ic.DURATION) AS duration, SUM(ic.COST) AS cost, CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(CASE WHEN ic.LEGORDER = 1 THEN 1 ELSE 0 END) END AS legorder, SUM(CASE WHEN ic.ANSWERCODE >= 20 THEN 1 ELSE 0 END) AS unansweredCalls, ic.COUNTRYCODE AS id FROM Incomingcalls ic LEFT JOIN country co ON ic.COUNTRYCODE = co.COUNTRYCODE ");
  private final StringBuilder outgoingBaseQuery =
      new StringBuilder(" ISNULL(co.COUNTRYNAME,'') AS countryname,COUNT(*) AS count, SUM(oc.DURATION) AS duration, SUM(oc.COST) AS cost,CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(CASE WHEN oc.LEGORDER = 1 THEN 1 ELSE 0 END) END AS legorder, SUM(CASE WHEN oc.ANSWERCODE >= 20 THEN 1 ELSE 0 END) AS unansweredCalls,oc.COUNTRYCODE AS id FROM outgoingcalls oc LEFT JOIN country co ON oc.COUNTRYCODE = co.COUNTRYCODE ");
  private final StringBuilder baseQueryEnd =
      new StringBuilder(" ) cou GROUP BY cou.countryname, cou.id");
  /**
   * Closes the outer derived table as c, the alias that addFilterValuesToQuery filters on.
   */
  private final StringBuilder baseQueryEnd2 = new StringBuilder(" ) c");
  private final StringBuilder baseQueryEnd3 = new StringBuilder(" ORDER BY ");

  /**
   * Totals query over derived table tmp: rcount is the number of grouped per-country rows that
   * pass the value filters, giving the grid its row count for paging.
   */
  private final StringBuilder countBegin = new StringBuilder(
      "SELECT COUNT(*) AS rcount,SUM(tmp.count) AS count, SUM(tmp.duration) AS duration, SUM(tmp.cost) AS cost, CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(tmp.legorder) END AS legorder, SUM(tmp.unansweredCalls) AS unansweredcalls FROM ( ");
  /**
   * Same sums as the incoming page query but with no join to country, since totals need only the
   * code.
   */
  private final StringBuilder countIncomingBaseQuery = new StringBuilder(
      "COUNT(*) AS count, SUM(ic.DURATION) AS duration, SUM(ic.COST) AS cost,CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(CASE WHEN ic.LEGORDER = 1 THEN 1 ELSE 0 END) END AS legorder, SUM(CASE WHEN ic.ANSWERCODE >= 20 THEN 1 ELSE 0 END) AS unansweredCalls,ic.COUNTRYCODE AS id FROM Incomingcalls ic ");
  private final StringBuilder countOutgoingBaseQuery = new StringBuilder(
      "COUNT(*) AS count, SUM(oc.DURATION) AS duration, SUM(oc.COST) AS cost,CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(CASE WHEN oc.LEGORDER = 1 THEN 1 ELSE 0 END) END AS legorder, SUM(CASE WHEN oc.ANSWERCODE >= 20 THEN 1 ELSE 0 END) AS unansweredCalls,oc.COUNTRYCODE AS id FROM outgoingcalls oc ");
  /**
   * Used only for ALL: regroups the unioned rows of tmp2 by id, so a country with calls in both
   * directions is counted once in rcount.
   */
  private final StringBuilder countAllBaseQuery = new StringBuilder(
      "tmp2.id, SUM(tmp2.count) AS count, SUM(tmp2.duration) AS duration, CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(tmp2.legorder) END AS legorder, SUM(tmp2.unansweredcalls) AS unansweredcalls, SUM(tmp2.cost) AS cost FROM ( ");

  private final StringBuilder groupByIc =
      new StringBuilder("GROUP BY co.COUNTRYNAME, ic.COUNTRYCODE, co.COUNTRYNAME ");
  private final StringBuilder groupByOc =
      new StringBuilder("GROUP BY co.COUNTRYNAME, oc.COUNTRYCODE, co.COUNTRYNAME ");
  private final StringBuilder groupByTmp = new StringBuilder("GROUP BY tmp2.id ");
  /**
   * Unqualified column; each count base query reads a single table, so the name resolves to that
   * table's country code.
   */
  private final StringBuilder groupByCountryCode = new StringBuilder("GROUP BY countrycode ");

  /**
   * Runs the page query and maps each row; the count column becomes callLegCount and legorder
   * becomes callCount.
   */
  @Override
  public ArrayList<CountryCustomCost> getTopIntCountryCosts(final CallListReportRequest request) {
    final StringBuilder query = this.costsQueryDelegator(request);
    return (ArrayList<CountryCustomCost>) this.jdbcTemplate.query(query.toString(),
        (rs, rowNumber) -> CountryCustomCost.builder().name(rs.getString("countryname"))
            .callLegCount(rs.getLong("count")).callCount(rs.getLong("legorder"))
            .unansweredCallsCount(rs.getLong("unansweredcalls")).duration(rs.getLong("duration"))
            .cost(rs.getDouble("cost")).id(rs.getInt("id")).build());
  }

  @Override
  public CountryCostsTotal getTopIntCountryCostsTotal(final CallListReportRequest request) {
    final StringBuilder query = this.totalCostQueryDelegator(request);
    // queryForObject needs exactly one row; the outer aggregate in countBegin has no GROUP BY and
    // so always yields one.
    final CountryCostsTotal totalCost = this.jdbcTemplate.queryForObject(query.toString(),
        (rs, rowNum) -> CountryCostsTotal.builder().rowCount(rs.getLong("rcount"))
            .callLegCount(rs.getLong("count")).callCount(rs.getLong("legorder"))
            .unansweredCallsCount(rs.getLong("unansweredcalls")).duration(rs.getLong("duration"))
            .cost(rs.getDouble("cost")).build());

    return totalCost;
  }

  /**
   * Builds the totals SQL. For OUTGOING the result reads: with-data prefix, countBegin, SELECT,
   * countOutgoingBaseQuery, outgoing WHERE clause, GROUP BY countrycode, ") tmp ", then the
   * optional WHERE on tmp.
   */
  private StringBuilder totalCostQueryDelegator(final CallListReportRequest request) {

    final CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
    // 1 when call counts are hidden; substituted for :hidecallcount so that CASE WHEN 1 = 1 THEN 0
    // reports legorder as 0.
    int isHide = 0;
    if (clauses.getHideCallCount()) {
      isHide = 1;
    }
    StringBuilder incomingWhereClause = clauses.getIncoming();
    StringBuilder outgoingWhereClause = clauses.getOutgoing();
    StringBuilder query = new StringBuilder();

    query.append(clauses.getWithData()).append(countBegin);

    switch (request.getDirection()) {
      case OUTGOING:
        query.append(select).append(countOutgoingBaseQuery).append(outgoingWhereClause)
            .append(groupByCountryCode).append(queryEnd)
            .append(addFilterValuesToCount(request));

        break;
      case INCOMING:
        query.append(select).append(countIncomingBaseQuery).append(incomingWhereClause)
            .append(groupByCountryCode).append(queryEnd)
            .append(addFilterValuesToCount(request));
        break;
      case ALL:
        // ALL nests one more level: the outgoing and incoming per-code selects are unioned inside
        // tmp2, regrouped by id, and that result becomes tmp for countBegin.
        query.append(select).append(countAllBaseQuery).append(select)
            .append(countOutgoingBaseQuery).append(outgoingWhereClause).append(groupByCountryCode)
            .append(union).append(select).append(countIncomingBaseQuery).append(incomingWhereClause)
            .append(groupByCountryCode).append(queryEnd2).append(groupByTmp).append(queryEnd)
            .append(addFilterValuesToCount(request));
        break;
      default:
        // Unknown direction: the query becomes empty and stays empty after the replacement.
        query = new StringBuilder();
        break;
    }

    final String tempString = query.toString();
    // Plain text replacement of every :hidecallcount occurrence in the finished string, including
    // any inside text taken from the clauses object.
    final String tempString1 = tempString.replace(":hidecallcount", "" + isHide);
    query = new StringBuilder(tempString1);

    this.getLogger().debug("QUERY:: " + query.toString());
    return query;
  }

  /**
   * Builds the paged SQL: SELECT * FROM ( inner aggregate ) c, then value filters on c, ORDER BY,
   * and OFFSET/FETCH for the requested page.
   */
  private StringBuilder costsQueryDelegator(final CallListReportRequest request) {

    // Example: start 20 and length 10 give TOP 30, enough rows for the later OFFSET 20 FETCH NEXT
    // 10. T-SQL accepts ORDER BY inside a derived table only with TOP (or OFFSET), so each inner
    // ORDER BY below is added only together with TOP.
    StringBuilder topQuery =
        new StringBuilder("TOP ").append((request.getLength() + request.getStart()));

    final CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
    int isHide = 0;

    if (clauses.getHideCallCount()) {
      isHide = 1;
    }

    StringBuilder query = new StringBuilder();

    query.append(clauses.getWithData()).append(select).append("* FROM (").append(select);

    // TOP is used only without value filters, because the filters on c run after the inner selects
    // and a limit applied first would drop rows that could pass them.
    if (request.getValueFilters() == null) {
      query.append(topQuery);
    }

    query.append(queryBegin);
    switch (request.getDirection()) {

      case OUTGOING:
        query.append(select);
        if (request.getValueFilters() == null) {
          query.append(topQuery);
        }
        query.append(outgoingBaseQuery).append(clauses.getOutgoing()).append(groupByOc);
        if (request.getValueFilters() == null) {
          // Sorts the per-code grouped rows so that TOP keeps the first start + length of them in
          // the requested order.
          query.append(orderBy).append(
              this.setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()));
        }
        query.append(baseQueryEnd);

        if (request.getValueFilters() == null) {
          // Orders the cou regrouping, whose select carries TOP when there are no filters.
          query.append(orderBy).append(
              this.setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()));
        }

        query.append(baseQueryEnd2);

        // Final ordering and paging on c. Example: start 20 and length 10 give OFFSET 20 ROWS
        // FETCH NEXT 10 ROWS ONLY, that is rows 21 to 30.
        query.append(addFilterValuesToQuery(request)).append(baseQueryEnd3)
            .append(this.setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
            .append(" OFFSET ").append(request.getStart()).append(" ROWS FETCH NEXT ")
            .append(request.getLength()).append(" ROWS ONLY");
        break;

      case INCOMING:
        query.append(select);
        if (request.getValueFilters() == null) {
          query.append(topQuery);
        }
        query.append(incomingBaseQuery).append(clauses.getIncoming()).append(groupByIc);
        if (request.getValueFilters() == null) {
          query.append(orderBy).append(
              this.setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()));
        }
        query.append(baseQueryEnd);

        if (request.getValueFilters() == null) {
          query.append(orderBy).append(
              this.setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()));
        }

        query.append(baseQueryEnd2);

        query.append(addFilterValuesToQuery(request)).append(baseQueryEnd3)
            .append(this.setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
            .append(" OFFSET ").append(request.getStart()).append(" ROWS FETCH NEXT ")
            .append(request.getLength()).append(" ROWS ONLY");
        break;

      case ALL:
        // In ALL the two per-direction selects take no TOP or ORDER BY, since a country's totals
        // need the rows of both directions before any limit applies.
        query.append(select);
        query.append(outgoingBaseQuery).append(clauses.getOutgoing()).append(groupByOc);
        query.append(union).append(select);
        query.append(incomingBaseQuery).append(clauses.getIncoming()).append(groupByIc);

        query.append(baseQueryEnd);

        // Ordering after the cou GROUP BY, paired with the TOP placed on the outer select at 144.
        if (request.getValueFilters() == null) {
          query.append(orderBy).append(
              this.setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()));
        }

        query.append(baseQueryEnd2);

        query.append(addFilterValuesToQuery(request)).append(baseQueryEnd3)
            .append(this.setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
            .append(" OFFSET ").append(request.getStart()).append(" ROWS FETCH NEXT ")
            .append(request.getLength()).append(" ROWS ONLY");

        break;
      default:
        query = new StringBuilder();
        break;
    }

    final String tempString = query.toString();
    final String tempString1 = tempString.replace(":hidecallcount", "" + isHide);
    query = new StringBuilder(tempString1);

    this.getLogger().debug("QUERY::" + query.toString());
    return query;
  }

  /**
   * Maps a grid column index and sort word to an ORDER BY expression. Example: 5 with "desc" gives
   * "cost desc"; 0 orders by ordinal 1, the first selected column (countryname in the page query).
   * Only ASC or DESC, in any case, reach the SQL; a null or other word, or an index outside 0 to
   * 5, gives "1 ASC".
   */
  private StringBuilder setOrderAndSort(final Integer rowNo, final String orderKeyword) {
    final StringBuilder orderKey = new StringBuilder();

    if (!Objects.isNull(rowNo) && rowNo >= 0 && rowNo <= 5) {
      if (Objects.nonNull(orderKeyword)
          && (orderKeyword.equalsIgnoreCase("ASC") || orderKeyword.equalsIgnoreCase("DESC"))) {
        switch (rowNo) {
          case 0:
            orderKey.append("1 ").append(orderKeyword);
            break;
          case 1:
            orderKey.append("legorder ").append(orderKeyword);
            break;
          case 2:
            orderKey.append("count ").append(orderKeyword);
            break;
          case 3:
            orderKey.append("unansweredcalls ").append(orderKeyword);
            break;
          case 4:
            orderKey.append("duration ").append(orderKeyword);
            break;
          case 5:
            orderKey.append("cost ").append(orderKeyword);
            break;
          default:
            orderKey.append("1 ").append("asc");
            break;
        }

      } else {
        orderKey.append("1 ASC");
      }
    } else {
      orderKey.append("1 ASC");
    }

    return orderKey;
  }

  /**
   * Builds the WHERE on derived table tmp from the value filters. Ids 1 to 5 select legorder,
   * COUNT, unansweredcalls, duration and cost, each tested with BETWEEN min AND max. A null or
   * empty filter list returns an empty builder, so nothing is appended.
   */
  private StringBuilder addFilterValuesToCount(final CallListReportRequest request) {
    final StringBuilder result = new StringBuilder();
    if (request.getValueFilters() != null && request.getValueFilters().size() != 0) {
      result.append(" WHERE ");

      for (int i = 0; i < request.getValueFilters().size(); i++) {
        if (request.getValueFilters().get(i).getId() == 1) {
          result.append(" (tmp.legorder BETWEEN ").append(request.getValueFilters().get(i).getMin())
              .append(" AND ").append(request.getValueFilters().get(i).getMax()).append(") ");
          // AND is written after every filter except the last list element, so entries are joined
          // left to right.
          if ((request.getValueFilters().size() - 1) > i) {
            result.append(" AND ");
          }
        }

        else if (request.getValueFilters().get(i).getId() == 2) {
          result.append(" (tmp.COUNT BETWEEN ").append(request.getValueFilters().get(i).getMin())
              .append(" AND ").append(request.getValueFilters().get(i).getMax()).append(") ");
          if ((request.getValueFilters().size() - 1) > i) {
            result.append(" AND ");
          }
        }

        else if (request.getValueFilters().get(i).getId() == 3) {
          result.append(" (tmp.unansweredcalls BETWEEN ")
              .append(request.getValueFilters().get(i).getMin()).append(" AND ")
              .append(request.getValueFilters().get(i).getMax()).append(") ");
          if ((request.getValueFilters().size() - 1) > i) {
            result.append(" AND ");
          }
        }

        else if (request.getValueFilters().get(i).getId() == 4) {
          result.append(" (tmp.duration BETWEEN ")
              .append(request.getValueFilters().get(i).getMin()).append(" AND ")
              .append(request.getValueFilters().get(i).getMax()).append(") ");
          if ((request.getValueFilters().size() - 1) > i) {
            result.append(" AND ");
          }
        }

        else if (request.getValueFilters().get(i).getId() == 5) {
          result.append(" (tmp.cost BETWEEN ").append(request.getValueFilters().get(i).getMin())
              .append(" AND ").append(request.getValueFilters().get(i).getMax()).append(") ");
          if ((request.getValueFilters().size() - 1) > i) {
            result.append(" AND ");
          }
        }
      }
    }
    return result;
  }

  /**
   * Same mapping as addFilterValuesToCount, but on alias c of the page query. Example: filters {id
   * 2, min 5, max 10} and {id 5, min 0, max 100} give WHERE (c.COUNT BETWEEN 5 AND 10) AND (c.cost
   * BETWEEN 0 AND 100).
   */
  private StringBuilder addFilterValuesToQuery(final CallListReportRequest request) {
    final StringBuilder result = new StringBuilder();
    if (request.getValueFilters() != null && request.getValueFilters().size() != 0) {
      result.append(" WHERE ");

      for (int i = 0; i < request.getValueFilters().size(); i++) {
        if (request.getValueFilters().get(i).getId() == 1) {
          result.append(" (c.legorder BETWEEN ").append(request.getValueFilters().get(i).getMin())
              .append(" AND ").append(request.getValueFilters().get(i).getMax()).append(") ");
          if ((request.getValueFilters().size() - 1) > i) {
            result.append(" AND ");
          }
        }

        else if (request.getValueFilters().get(i).getId() == 2) {
          result.append(" (c.COUNT BETWEEN ").append(request.getValueFilters().get(i).getMin())
              .append(" AND ").append(request.getValueFilters().get(i).getMax()).append(") ");
          if ((request.getValueFilters().size() - 1) > i) {
            result.append(" AND ");
          }
        }

        else if (request.getValueFilters().get(i).getId() == 3) {
          result.append(" (c.unansweredcalls BETWEEN ")
              .append(request.getValueFilters().get(i).getMin()).append(" AND ")
              .append(request.getValueFilters().get(i).getMax()).append(") ");
          if ((request.getValueFilters().size() - 1) > i) {
            result.append(" AND ");
          }
        }

        else if (request.getValueFilters().get(i).getId() == 4) {
          result.append(" (c.duration BETWEEN ").append(request.getValueFilters().get(i).getMin())
              .append(" AND ").append(request.getValueFilters().get(i).getMax()).append(") ");
          if ((request.getValueFilters().size() - 1) > i) {
            result.append(" AND ");
          }
        }

        else if (request.getValueFilters().get(i).getId() == 5) {
          result.append(" (c.cost BETWEEN ").append(request.getValueFilters().get(i).getMin())
              .append(" AND ").append(request.getValueFilters().get(i).getMax()).append(") ");
          if ((request.getValueFilters().size() - 1) > i) {
            result.append(" AND ");
          }
        }
      }
    }
    return result;
  }

  /**
   * The JdbcTemplate is passed in through the constructor and used by both public methods.
   */
  public CountryAllRepository(final JdbcTemplate jdbcTemplate) {
    this.jdbcTemplate = jdbcTemplate;
  }

}
