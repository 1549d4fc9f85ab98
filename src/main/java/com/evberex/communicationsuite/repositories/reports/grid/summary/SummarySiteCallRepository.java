/*
 * Builds and runs the SQL for a per-site call summary grid. It produces a paged list of sites with
 * leg count, call count, duration and cost, plus one row of totals over the same filters.
 * getCallList and getTotal each assemble their text from the shared fragment fields. They pick the
 * outgoing, incoming and, when allowed, internal call tables by the request direction, then add
 * value-filter WHERE clauses. Where-clause pieces come from FilterSelector, the :hidecallcount
 * marker is replaced by 0 or 1, and the finished text passes through
 * ReportUtility.turnQueryIntoArchive before JdbcTemplate runs it.
 */
package com.evberex.communicationsuite.repositories.reports.grid.summary;

import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummarySiteCallEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.summary.ISummarySiteCallRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class SummarySiteCallRepository implements ISummarySiteCallRepository, LoggerSupport {

  /**
   * Direction codes matched against input.getDirection() in both query builders; any other value
   * leaves the query empty.
   */
  private static final int ALL = 0;
  private static final int OUTGOING = 1;
  private static final int INCOMING = 2;

  private JdbcTemplate jdbcTemplate;

  private ReportUtility utility;

  /**
   * The SQL fragments are shared by every request, since a Spring repository bean is a singleton
   * by default. They are only ever handed to append, which copies their text, so changing them in
   * place would leak into every later query.
   */
  private final StringBuilder select = new StringBuilder(" SELECT ");
  private final StringBuilder union = new StringBuilder(" UNION ALL ");
  private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");
  private final StringBuilder groupBy = new StringBuilder(" GROUP BY ");

  //counting
  private final StringBuilder countQueryBegin = new StringBuilder("SELECT COUNT(*) AS rcount, " +
          "SUM(tmp.count) AS LEGCOUNT, " +
          "SUM(tmp.duration) AS duration, " +
          "SUM(tmp.cost) AS cost, " +
          "SUM(tmp.CALLCOUNT) AS CALLCOUNT " +
          "FROM (" +
          "SELECT " +
          "tmp2.siteid, " +
          "SUM(tmp2.count) AS COUNT, " +
          "SUM(tmp2.duration) AS duration, " +
          "SUM(tmp2.cost) AS cost, " +
          "CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(tmp2.CALLCOUNT) END AS CALLCOUNT " +
          "FROM (");

  /**
   * Per-table count selects, each grouped by site in the builder. They sit inside the
   * countQueryBegin wrapper, whose tmp2 level merges rows of the same site across tables and whose
   * outer level totals the per-site rows, so rcount is the number of site rows. Internal calls are
   * counted by starter site in one select and by end site in the other.
   */
  private final StringBuilder countOutgoing = new StringBuilder("SELECT oc.STARTERSITEID AS siteid," +
          " COUNT(*) AS COUNT," +
          " SUM(oc.DURATION) AS duration," +
          " SUM(oc.COST) AS cost," +
          " CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(CAST( oc.SITE1ST AS int)) END AS CALLCOUNT" +
          " FROM Outgoingcalls oc WITH (NOLOCK)");

  private final StringBuilder countIncoming = new StringBuilder("SELECT ic.STARTERSITEID AS siteid," +
          " COUNT(*) AS COUNT," +
          " SUM(ic.DURATION) AS duration," +
          " SUM(ic.COST) AS cost," +
          " CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(CAST( ic.SITE1ST AS int)) END AS CALLCOUNT" +
          " FROM Incomingcalls ic WITH (NOLOCK)");

  /**
   * Internal legs report a CALLCOUNT of 0, so only the outgoing and incoming SITE1ST flags add to
   * the call count.
   */
  private final StringBuilder countInternalStart = new StringBuilder("SELECT ints.STARTERSITEID AS siteid," +
          " COUNT(*) AS COUNT," +
          " SUM(ints.DURATION) AS duration," +
          " SUM(ints.COST) AS cost," +
          " CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(CAST( 0 AS int)) END AS CALLCOUNT" +
          " FROM Internalcalls ints WITH (NOLOCK)");

  private final StringBuilder countInternalEnd = new StringBuilder("SELECT inte.ENDSITEID AS siteid," +
          " COUNT(*) AS COUNT," +
          " SUM(inte.DURATION) AS duration," +
          " SUM(inte.COST) AS cost," +
          " CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(CAST( 0 AS int)) END AS CALLCOUNT" +
          " FROM Internalcalls inte WITH (NOLOCK)");

  /**
   * With countQueryEnd2, closes the union as tmp2 and groups it by site into tmp; the value
   * filters from addFilterValuesToCount must follow because they name tmp columns.
   */
  private final StringBuilder countQueryEnd = new StringBuilder(") tmp2 ");
  private final StringBuilder countQueryEnd2 = new StringBuilder(" GROUP BY tmp2.siteid) tmp");
  /**
   * Groups each per-table listing select by the site name, id and code that the base queries
   * select.
   */
  private final StringBuilder groupBySitesClause = new StringBuilder(" GROUP BY si.SITENAME, si.SITEID, si.SITECODE  ");

  //listing
  private final StringBuilder queryStart =  new StringBuilder(" sit.sitename AS sitename, " +
          "SUM(sit.LEGCOUNT) AS LEGCOUNT, " +
          "SUM(sit.duration) AS duration, " +
          "SUM(sit.cost) AS cost, " +
          "sit.siteid AS siteid, " +
          "sit.sitecode AS sitecode, " +
          "CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(sit.CALLCOUNT) END AS CALLCOUNT " +
          "FROM ( ");

  /**
   * Listing fragments lack their leading SELECT, which the builder appends before each one; for
   * queryStart this lets an optional TOP go between them. LEFT JOIN keeps call rows whose site is
   * missing from sites, grouped under a null name, id and code.
   */
  private final StringBuilder outgoingBaseQuery = new StringBuilder(" si.SITENAME AS sitename," +
          " COUNT(*) AS LEGCOUNT," +
          " SUM(oc.DURATION) AS duration," +
          " SUM(oc.COST) AS cost," +
          " si.SITEID AS siteid," +
          " si.SITECODE AS sitecode," +
          " CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(CAST( oc.SITE1ST AS int)) END AS CALLCOUNT" +
          " FROM Outgoingcalls oc WITH (NOLOCK)" +
          " LEFT JOIN sites si ON oc.STARTERSITEID = si.SITEID ");

  private final StringBuilder incomingBaseQuery = new StringBuilder(" si.SITENAME AS sitename," +
          " COUNT(*) AS LEGCOUNT," +
          " SUM(ic.DURATION) AS duration," +
          " SUM(ic.COST) AS cost," +
          "si.SITEID AS siteid," +
          "si.SITECODE AS sitecode," +
          " CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(CAST( ic.SITE1ST AS int)) END AS CALLCOUNT" +
          " FROM Incomingcalls ic WITH (NOLOCK)" +
          "LEFT JOIN sites si ON ic.STARTERSITEID = si.SITEID ");

  /**
   * Internal listing selects always give CALLCOUNT 0, so they carry no :hidecallcount case.
   */
  private final StringBuilder internalStartBaseQuery = new StringBuilder(" si.SITENAME AS sitename," +
          " COUNT(*) AS LEGCOUNT," +
          " SUM(ints.DURATION) AS duration," +
          " SUM(ints.COST) AS cost," +
          " si.SITEID AS siteid," +
          " si.SITECODE AS sitecode," +
          " SUM(CAST( 0 AS int)) AS CALLCOUNT" +
          " FROM Internalcalls ints WITH (NOLOCK)" +
          " LEFT JOIN sites si ON ints.STARTERSITEID = si.SITEID ");

  private final StringBuilder internalEndBaseQuery = new StringBuilder(" si.SITENAME AS sitename," +
          " COUNT(*) AS LEGCOUNT," +
          " SUM(inte.DURATION) AS duration," +
          " SUM(inte.COST) AS cost," +
          " si.SITEID AS siteid," +
          " si.SITECODE AS sitecode," +
          " SUM(CAST( 0 AS int)) AS CALLCOUNT" +
          " FROM Internalcalls inte WITH (NOLOCK)" +
          " LEFT JOIN sites si ON inte.ENDSITEID = si.SITEID ");

  /**
   * queryEnd sums the per-table rows of one site into one sit row. queryEnd2 wraps the result as
   * sites so value filters and the final ORDER BY can name its aliases. queryEnd3 expects a key
   * from setOrderAndSort, e.g. "cost desc" gives ORDER BY sites.cost desc.
   */
  private final StringBuilder queryEnd = new StringBuilder(" ) sit GROUP BY sit.sitename, sit.siteid, sit.sitecode ");
  private final StringBuilder queryEnd2 = new StringBuilder(" ) sites ");
  private final StringBuilder queryEnd3 = new StringBuilder(" ORDER BY sites.");


  /**
   * Runs the paged listing query and maps each site row to an entity.
   */
  @Override
  public List<SummarySiteCallEntity> getCallList(CallListReportRequest reportInput) {
    StringBuilder query = reportDirectionQueryDelegator(reportInput);
    final boolean names = reportInput.getCompanyNameTrim();
    // With the trim flag set, the site name keeps only the text after its first comma, trimmed, so
    // "North, Depot 4" becomes "Depot 4". With no comma, indexOf gives -1, so the whole name is
    // just trimmed. When internal calls are shown the call count is forced to 0 whatever the query
    // returned, and cost is read as text.
    return jdbcTemplate.query(query.toString(), (rs, rowNum) -> SummarySiteCallEntity.builder()
            .name(names && rs.getString("sitename") != null ? rs.getString("sitename").substring(rs.getString("sitename").indexOf(",") + 1).trim() : rs.getString("sitename"))
            .legCount(rs.getLong("LEGCOUNT"))
            .callCount(reportInput.isShowInternalCalls() ? 0L : rs.getLong("CALLCOUNT"))
            .duration(rs.getLong("duration"))
            .cost(rs.getString("cost"))
            .siteId(rs.getInt("siteid"))
            .build());
  }

  /**
   * Runs the totals query, whose outermost select has no GROUP BY and so always yields exactly one
   * row, which suits queryForObject.
   */
  @Override
  public CountsOfReports getTotal(CallListReportRequest reportInput) {
    StringBuilder query = reportCountDirectionQueryDelegator(reportInput);
    // With no matching calls, COUNT(*) gives 0 and the SUMs give NULL, which getLong and getDouble
    // read as 0. Cost is read as a double here, while the listing reads it as a string.
    return jdbcTemplate.queryForObject(query.toString(), (rs, rowNum) -> CountsOfReports.builder()
            .callCount(reportInput.isShowInternalCalls() ? 0L : rs.getLong("CALLCOUNT"))
            .duration(rs.getLong("duration"))
            .cost(rs.getDouble("cost"))
            .rCount(rs.getLong("rcount"))
            .legCount(rs.getLong("LEGCOUNT"))
            .build());
  }

  /**
   * Assembles the totals query in order: withData text, the nested count wrapper, the per-table
   * selects for the direction joined by UNION ALL, the wrapper's closing groups, then value
   * filters on tmp.
   */
  private StringBuilder reportCountDirectionQueryDelegator(CallListReportRequest input) {
    // Internal legs are added only when the request asks for them and
    // ReportHelper.includeInternalForEntry also agrees.
    boolean internal = input.isShowInternalCalls() && ReportHelper.includeInternalForEntry(input);
    CallReportWhereClauses whereClause = FilterSelector.createWhereClause(input);
    //value substituted for :hidecallcount
    int isHide = 0;
    StringBuilder query = new StringBuilder();
    // isHide becomes the literal compared with 1 in every CASE, so a value of 1 zeroes all
    // CALLCOUNT columns.
    if (whereClause.getHideCallCount()) {
      isHide = 1;
    }
    switch (input.getDirection()) {
      case ALL:

        // Each per-table select appends its own where clause before its GROUP BY on the site
        // column, so filtering happens per table before merging.
        query.append(whereClause.getWithData())
                //OUTGOING
                .append(countQueryBegin)
                .append(countOutgoing)
                .append(whereClause.getOutgoing())
                .append(groupBy).append("oc.STARTERSITEID")
                .append(union)
                //INCOMING
                .append(countIncoming)
                .append(whereClause.getIncoming())
                .append(groupBy).append("ic.STARTERSITEID");

        // For ALL, an internal call adds a leg both to its starter site and to its end site.
        if (internal) {
          query.append(union)
                  //INTERNAL STARTER
                  .append(countInternalStart)
                  .append(whereClause.getInternalStarter())
                  .append(groupBy).append("ints.STARTERSITEID")
                  .append(union)
                  //INTERNAL END
                  .append(countInternalEnd)
                  .append(whereClause.getInternalEnd())
                  .append(groupBy).append("inte.ENDSITEID");
        }

        query.append(countQueryEnd)
                .append(countQueryEnd2)
                .append(addFilterValuesToCount(input));

        break;
      // Outgoing totals pair with the internal legs counted at their starter site.
      case OUTGOING:
        query.append(whereClause.getWithData())
                //OUTGOING
                .append(countQueryBegin)
                .append(countOutgoing)
                .append(whereClause.getOutgoing())
                .append(groupBy).append("oc.STARTERSITEID");

        if (internal) {
          query.append(union)
                  //INTERNAL STARTER
                  .append(countInternalStart)
                  .append(whereClause.getInternalStarter())
                  .append(groupBy).append("ints.STARTERSITEID");
        }

        query.append(countQueryEnd)
                .append(countQueryEnd2)
                .append(addFilterValuesToCount(input));

        break;
      // Incoming totals pair with the internal legs counted at their end site.
      case INCOMING:
        query.append(whereClause.getWithData())
                //INCOMING
                .append(countQueryBegin)
                .append(countIncoming)
                .append(whereClause.getIncoming())
                .append(groupBy).append("ic.STARTERSITEID");

        if (internal) {
          query.append(union)
                  //INTERNAL END
                  .append(countInternalEnd)
                  .append(whereClause.getInternalEnd())
                  .append(groupBy).append("inte.ENDSITEID");
        }

        query.append(countQueryEnd)
                .append(countQueryEnd2)
                .append(addFilterValuesToCount(input));

        break;
      // An unknown direction leaves an empty query, which still goes through the replacement and
      // archive steps below.
      default:
        query = new StringBuilder();
    }
    // The query is run as plain text with no parameter map, so :hidecallcount must be replaced by
    // its literal before execution. The replacement is done before the archive step.
    query = new StringBuilder(query.toString().replace(":hidecallcount", "" + (isHide)));
    // The builder returned by turnQueryIntoArchive replaces the local one, so the logged and
    // executed text is whatever that step produced.
    query = utility.turnQueryIntoArchive(query, input);
    getLogger().debug("QUERY:: " + query.toString());
    return query;
  }

  /**
   * Builds the listing query three levels deep: per-table site groups joined by UNION ALL, a sit
   * level that sums them per site, and a sites level that filters, orders and pages. For start 20
   * and length 10, the sit level keeps TOP 30 ordered rows and OFFSET 20 FETCH NEXT 10 returns
   * rows 21 to 30.
   */
  private StringBuilder reportDirectionQueryDelegator(CallListReportRequest input) {
    //row limit for the grouped select when no value filters are applied
    StringBuilder topQuery = new StringBuilder("TOP ").append((input.getLength() + input.getStart()));
    // Same internal-leg rule as the totals query, so both queries cover the same tables.
    boolean internal = input.isShowInternalCalls() && ReportHelper.includeInternalForEntry(input);
    CallReportWhereClauses whereClause = FilterSelector.createWhereClause(input);
    //value substituted for :hidecallcount
    int isHide = 0;
    StringBuilder query = new StringBuilder();
    if (whereClause.getHideCallCount()) {
      isHide = 1;
    }
    query.append(whereClause.getWithData());
    query.append(select).append("* FROM (").append(select);
    // TOP is used only when getValueFilters is null, since a filter on the sites level could drop
    // rows and leave fewer than start plus length to page through. An empty, non-null list also
    // skips TOP, though it adds no filter.
    if (input.getValueFilters() == null) {
      query.append(topQuery);
    }
    query.append(queryStart);
    switch (input.getDirection()) {
      case ALL:

        // Each per-table select is grouped by site before the union, so one site can appear once
        // per table until the sit level merges it.
        query.append(select);
        query.append(outgoingBaseQuery).append(whereClause.getOutgoing()).append(groupBySitesClause);
        query.append(union)
                .append(select);
        query.append(incomingBaseQuery)
                .append(whereClause.getIncoming())
                .append(groupBySitesClause);
        // Internal legs for ALL come from both the starter-site and the end-site selects.
        if (internal) {
          query.append(union)
                  .append(select);
          query.append(internalStartBaseQuery)
                  .append(whereClause.getInternalStarter())
                  .append(groupBySitesClause);
          query.append(union)
                  .append(select);
          query.append(internalEndBaseQuery)
                  .append(whereClause.getInternalEnd())
                  .append(groupBySitesClause);
        }

        query.append(queryEnd);
        // The inner ORDER BY is paired with TOP, since SQL Server accepts ORDER BY in a derived
        // table only with TOP or OFFSET; it decides which rows TOP keeps.
        if (input.getValueFilters() == null) {
          query.append(orderBy)
                  .append(setOrderAndSort(input.getOrderColumnIndex(), input.getOrderSortKeyword()));
        }
        // The outer ORDER BY repeats the same key prefixed with sites., and OFFSET/FETCH take
        // start and length as given.
        query.append(queryEnd2)
                .append(addFilterValuesToQuery(input))
                .append(queryEnd3)
                .append(setOrderAndSort(input.getOrderColumnIndex(), input.getOrderSortKeyword()))
                .append(" OFFSET ").append(input.getStart()).append(" ROWS FETCH NEXT ").append(input.getLength()).append(" ROWS ONLY");
        break;
      // Outgoing listing adds internal legs grouped by their starter site.
      case OUTGOING:
        query.append(select);
        query.append(outgoingBaseQuery)
                .append(whereClause.getOutgoing())
                .append(groupBySitesClause);
        if (internal) {
          query.append(union)
                  .append(select);
          query.append(internalStartBaseQuery)
                  .append(whereClause.getInternalStarter())
                  .append(groupBySitesClause);
        }

        query.append(queryEnd);
        if (input.getValueFilters() == null) {
          query.append(orderBy)
                  .append(setOrderAndSort(input.getOrderColumnIndex(), input.getOrderSortKeyword()));
        }
        query.append(queryEnd2)
                .append(addFilterValuesToQuery(input))
                .append(queryEnd3)
                .append(setOrderAndSort(input.getOrderColumnIndex(), input.getOrderSortKeyword()))
                .append(" OFFSET ").append(input.getStart()).append(" ROWS FETCH NEXT ").append(input.getLength()).append(" ROWS ONLY");
        break;
      // Incoming listing adds internal legs grouped by their end site.
      case INCOMING:
        query.append(select);
        query.append(incomingBaseQuery)
                .append(whereClause.getIncoming())
                .append(groupBySitesClause);
        if (internal) {
          query.append(union)
                  .append(select);
          query.append(internalEndBaseQuery)
                  .append(whereClause.getInternalEnd())
                  .append(groupBySitesClause);
        }

        query.append(queryEnd);
        if (input.getValueFilters() == null) {
          query.append(orderBy)
                  .append(setOrderAndSort(input.getOrderColumnIndex(), input.getOrderSortKeyword()));
        }
        query.append(queryEnd2)
                .append(addFilterValuesToQuery(input))
                .append(queryEnd3)
                .append(setOrderAndSort(input.getOrderColumnIndex(), input.getOrderSortKeyword()))
                .append(" OFFSET ").append(input.getStart()).append(" ROWS FETCH NEXT ").append(input.getLength()).append(" ROWS ONLY");
        break;
      // An unknown direction leaves an empty query, as in the totals builder.
      default:
        query = new StringBuilder();
    }
    // Same literal replacement and archive step as the totals query, in the same order.
    query = new StringBuilder(query.toString().replace(":hidecallcount", ("" + isHide)));
    query = utility.turnQueryIntoArchive(query, input);
    getLogger().debug("QUERY:: " + query.toString());
    return query;
  }

  /**
   * Turns a column index and sort word into an unprefixed ORDER BY key. Only the fixed names here
   * and a checked asc or desc reach the SQL. Indexes 0 to 4 map to sitename, CALLCOUNT, LEGCOUNT,
   * duration and cost.
   */
  private StringBuilder setOrderAndSort(Integer orderColIndexNo, String orderSortString) {
    StringBuilder keys = new StringBuilder();
    // A null or out-of-range index falls back to "sitename asc", e.g. index 7 with "desc".
    if (Objects.isNull(orderColIndexNo) || orderColIndexNo < 0 || orderColIndexNo > 4) {
      keys.append("sitename asc");
    } else {
      // The sort word keeps its given case, so index 4 with "DESC" yields "cost DESC"; any other
      // word falls back to "sitename asc".
      if (Objects.nonNull(orderSortString) && (orderSortString.equalsIgnoreCase("asc") || orderSortString.equalsIgnoreCase("desc"))) {
        switch (orderColIndexNo) {
          case 0:
            keys.append("sitename ").append(orderSortString);
            break;
          case 1:
            keys.append("CALLCOUNT ").append(orderSortString);
            break;
          case 2:
            keys.append("LEGCOUNT ").append(orderSortString);
            break;
          case 3:
            keys.append("duration ").append(orderSortString);
            break;
          case 4:
            keys.append("cost ").append(orderSortString);
            break;
          default:
            keys.append("siteid ").append("asc");
            break;
        }
      } else {
        keys.append("sitename asc");
      }
    }
    return keys;
  }

  /**
   * Builds the WHERE for the sites level of the listing. Ids 1 to 4 choose CALLCOUNT, LEGCOUNT,
   * duration and cost, and each bound passes through ReportUtility.setValueFilters with the flag
   * true.
   */
  private StringBuilder addFilterValuesToQuery(CallListReportRequest input) {
	  StringBuilder result = new StringBuilder();
			  
	  // A null or empty list yields an empty builder, leaving the query unfiltered.
	  if(input.getValueFilters()!=null && !(input.getValueFilters().size()==0)) {
		  result.append(" WHERE ");
		  
		  for(int i = 0; i < input.getValueFilters().size(); i++) {
			  if(input.getValueFilters().get(i).getId() ==1) {//for callcount
				  // A non-blank max gives a BETWEEN min AND max range; a blank max turns the
				  // filter into an inequality against min.
				  if(!StringUtils.isBlank((input.getValueFilters().get(i).getMax()))){
					  result.append(" (sites.CALLCOUNT")
					  .append(" BETWEEN ")
					  .append(ReportUtility.setValueFilters(input.getValueFilters().get(i).getMin(), "report/call/list/site", true))
					  .append(" AND ")
					  .append(ReportUtility.setValueFilters(input.getValueFilters().get(i).getMax(), "report/call/list/site", true))
					  .append(") ");
				  } else {
					  result.append(" (sites.CALLCOUNT")
					  .append(" != ")
					  .append(ReportUtility.setValueFilters(input.getValueFilters().get(i).getMin(), "report/call/list/site", true))
					  .append(") ");
				  }
				  // AND is appended after a filter unless it sits at the last index, so filters
				  // with ids 2 then 4 give "(sites.LEGCOUNT BETWEEN ...) AND (sites.cost ...)".
				  if((input.getValueFilters().size() - 1) > i) {
					  result.append(" AND ");
				  }
			  }
			  else if(input.getValueFilters().get(i).getId() ==2) {//for legcount
				  if(!StringUtils.isBlank((input.getValueFilters().get(i).getMax()))){
					  result.append(" (sites.LEGCOUNT")
					  .append(" BETWEEN ")
					  .append(ReportUtility.setValueFilters(input.getValueFilters().get(i).getMin(), "report/call/list/site", true))
					  .append(" AND ")
					  .append(ReportUtility.setValueFilters(input.getValueFilters().get(i).getMax(), "report/call/list/site", true))
					  .append(") ");
				  } else {
					  result.append(" (sites.LEGCOUNT")
					  .append(" != ")
					  .append(ReportUtility.setValueFilters(input.getValueFilters().get(i).getMin(), "report/call/list/site", true))
					  .append(") ");
				  }
				  if((input.getValueFilters().size() - 1) > i) {
					  result.append(" AND ");
				  }
			  }
			  else if(input.getValueFilters().get(i).getId() ==3) {//for duration
				  if(!StringUtils.isBlank((input.getValueFilters().get(i).getMax()))){
					  result.append(" (sites.duration")
					  .append(" BETWEEN ")
					  .append(ReportUtility.setValueFilters(input.getValueFilters().get(i).getMin(), "report/call/list/site", true))
					  .append(" AND ")
					  .append(ReportUtility.setValueFilters(input.getValueFilters().get(i).getMax(), "report/call/list/site", true))
					  .append(") ");
				  } else {
					  result.append(" (sites.duration")
					  .append(" != ")
					  .append(ReportUtility.setValueFilters(input.getValueFilters().get(i).getMin(), "report/call/list/site", true))
					  .append(") ");
				  }
				  if((input.getValueFilters().size() - 1) > i) {
					  result.append(" AND ");
				  }
			  }
			  else if(input.getValueFilters().get(i).getId() ==4) {//for cost
				  if(!StringUtils.isBlank((input.getValueFilters().get(i).getMax()))){
					  result.append(" (sites.cost")
					  .append(" BETWEEN ")
					  .append(ReportUtility.setValueFilters(input.getValueFilters().get(i).getMin(), "report/call/list/site", true))
					  .append(" AND ")
					  .append(ReportUtility.setValueFilters(input.getValueFilters().get(i).getMax(), "report/call/list/site", true))
					  .append(") ");
				  } else {
					  result.append(" (sites.cost")
					  .append(" != ")
					  .append(ReportUtility.setValueFilters(input.getValueFilters().get(i).getMin(), "report/call/list/site", true))
					  .append(") ");
				  }
				  if((input.getValueFilters().size() - 1) > i) {
					  result.append(" AND ");
				  }
			  }
		  }
	  }
	return  result;
  }
  
  /**
   * Same filter rules for the totals query, applied to the per-site tmp rows before the outer
   * level totals them, with the flag false passed to setValueFilters.
   */
  private StringBuilder addFilterValuesToCount(CallListReportRequest input) {
	  StringBuilder result = new StringBuilder();
			  
	  if(input.getValueFilters()!=null && !(input.getValueFilters().size()==0)) {
		  result.append(" WHERE ");
		  
		  for(int i = 0; i < input.getValueFilters().size(); i++) {
			  if(input.getValueFilters().get(i).getId() ==1) {//for callcount
				  if(!StringUtils.isBlank((input.getValueFilters().get(i).getMax()))){
					  result.append(" (tmp.CALLCOUNT")
					  .append(" BETWEEN ")
					  .append(ReportUtility.setValueFilters(input.getValueFilters().get(i).getMin(), "report/call/list/site", false))
					  .append(" AND ")
					  .append(ReportUtility.setValueFilters(input.getValueFilters().get(i).getMax(), "report/call/list/site", false))
					  .append(") ");
				  } else {
					  result.append(" (tmp.CALLCOUNT")
					  .append(" != ")
					  .append(ReportUtility.setValueFilters(input.getValueFilters().get(i).getMin(), "report/call/list/site", false))
					  .append(") ");
				  }
				  if((input.getValueFilters().size() - 1) > i) {
					  result.append(" AND ");
				  }
			  }
			  else if(input.getValueFilters().get(i).getId() ==2) {//for legcount
				  if(!StringUtils.isBlank((input.getValueFilters().get(i).getMax()))){
					  // tmp names its leg count COUNT rather than LEGCOUNT, so the leg filter
					  // targets that column.
					  result.append(" (tmp.COUNT")
					  .append(" BETWEEN ")
					  .append(ReportUtility.setValueFilters(input.getValueFilters().get(i).getMin(), "report/call/list/site", false))
					  .append(" AND ")
					  .append(ReportUtility.setValueFilters(input.getValueFilters().get(i).getMax(), "report/call/list/site", false))
					  .append(") ");
				  } else {
					  result.append(" (tmp.COUNT")
					  .append(" != ")
					  .append(ReportUtility.setValueFilters(input.getValueFilters().get(i).getMin(), "report/call/list/site", false))
					  .append(") ");
				  }
				  if((input.getValueFilters().size() - 1) > i) {
					  result.append(" AND ");
				  }
			  }
			  else if(input.getValueFilters().get(i).getId() ==3) {//for duration
				  if(!StringUtils.isBlank((input.getValueFilters().get(i).getMax()))){
					  result.append(" (tmp.duration")
					  .append(" BETWEEN ")
					  .append(ReportUtility.setValueFilters(input.getValueFilters().get(i).getMin(), "report/call/list/site", false))
					  .append(" AND ")
					  .append(ReportUtility.setValueFilters(input.getValueFilters().get(i).getMax(), "report/call/list/site", false))
					  .append(") ");
				  } else {
					  result.append(" (tmp.duration")
					  .append(" != ")
					  .append(ReportUtility.setValueFilters(input.getValueFilters().get(i).getMin(), "report/call/list/site", false))
					  .append(") ");
				  }
				  if((input.getValueFilters().size() - 1) > i) {
					  result.append(" AND ");
				  }
			  }
			  else if(input.getValueFilters().get(i).getId() ==4) {//for cost
				  if(!StringUtils.isBlank((input.getValueFilters().get(i).getMax()))){
					  result.append(" (tmp.cost")
					  .append(" BETWEEN ")
					  .append(ReportUtility.setValueFilters(input.getValueFilters().get(i).getMin(), "report/call/list/site", false))
					  .append(" AND ")
					  .append(ReportUtility.setValueFilters(input.getValueFilters().get(i).getMax(), "report/call/list/site", false))
					  .append(") ");
				  } else {
					  result.append(" (tmp.cost")
					  .append(" != ")
					  .append(ReportUtility.setValueFilters(input.getValueFilters().get(i).getMin(), "report/call/list/site", false))
					  .append(") ");
				  }
				  if((input.getValueFilters().size() - 1) > i) {
					  result.append(" AND ");
				  }
			  }
		  }
	  }
	return  result;
  }

  /**
   * Spring injects both collaborators through this constructor; each query builder needs the
   * utility and each query method needs the template.
   */
  public SummarySiteCallRepository(final JdbcTemplate jdbcTemplate, final ReportUtility utility) {
    this.jdbcTemplate = jdbcTemplate;
    this.utility = utility;
  }

}
