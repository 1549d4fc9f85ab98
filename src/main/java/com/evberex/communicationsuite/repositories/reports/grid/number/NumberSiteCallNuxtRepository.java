/*
 * Builds and runs a single SQL Server report query that totals call legs, duration, site-first
 * counts and cost per group and site. It then maps each result row into a NumberSiteCallEntity,
 * masking numbers according to the user's permissions. reportDirectionQueryDelegator assembles the
 * SQL from the fixed fragment fields and the where clauses produced for the request, choosing
 * outgoing, incoming or both tables by direction. The two sort helpers supply the ORDER BY text
 * for the dense rank and for the final page. getCallList is the only entry point and runs the
 * query as soon as it is assembled.
 */
package com.evberex.communicationsuite.repositories.reports.grid.number;

import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.grid.number.NumberSiteCallEntity;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.number.INumberSiteCallNuxtRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.PhoneNumberFormat;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.NumberCallReportUtility;

import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Spring repository bean; the SQL fragment fields below are only read and never appended to, so
 * concurrent calls can share them.
 */
@Repository
public class NumberSiteCallNuxtRepository implements INumberSiteCallNuxtRepository, LoggerSupport {

  /**
   * Masks number-like group ids in getCallList using the two read permissions fetched for the
   * current user.
   */
  private PhoneNumberFormat phoneNumberFormat;

  private IPermissionsRepository permissionsRepository;
  /**
   * Values matched against request.getDirection(); any other value falls to the default branch,
   * which builds an empty query.
   */
  private static final int ALL = 0;
  private static final int OUTGOING = 1;
  private static final int INCOMING = 2;

  private JdbcTemplate jdbcTemplate;

  /**
   * Fixed SQL fragments are appended in a set order by reportDirectionQueryDelegator; the order
   * matters because each fragment opens or closes parentheses that a later one balances.
   */
  private final StringBuilder select = new StringBuilder(" SELECT ");
  private final StringBuilder union = new StringBuilder(" UNION ALL ");
  private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");
  private final StringBuilder groupBy = new StringBuilder(" GROUP BY ");
  /**
   * Fallback for the site cut-off when request.getRow() is null, giving "ROWNO > 4 then 5", so
   * sites ranked 5 and lower collapse into bucket 5.
   */
  private final StringBuilder rowCountDefault = new StringBuilder(" 4 then 5 ");
  /**
   * Opens the DATA CTE; DISTINCTSITECOUNT is the highest ROWNO in a group, which equals the number
   * of distinct sites for that group.
   */
  private final StringBuilder queryStart = new StringBuilder(" DATA AS ( SELECT *, MAX(ROWNO) OVER (PARTITION BY GROUPID) DISTINCTSITECOUNT FROM (SELECT *, CASE WHEN ROWNO >");
  /**
   * Ranks each group's sites by CALLEG descending (ROWNO) and adds per-group totals; the
   * :hidecallcount placeholder is replaced later by a literal 0 or 1, and when it is 1 CALLCOUNT
   * and SUMCALLCOUNT become 0.
   */
  private final StringBuilder queryStart2 = new StringBuilder(
      " ELSE ROWNO END GROUPROWNO , SUM(CALLEG) OVER (PARTITION BY GROUPID) SUMCALLEG , SUM(TOPLAMSURE) OVER (PARTITION BY GROUPID) SUMTOPLAMSURE , CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(CALLCOUNT) OVER (PARTITION BY GROUPID) END SUMCALLCOUNT , SUM(TOTALCOST) OVER (PARTITION BY GROUPID) SUMTOTALCOST FROM ( SELECT *, ROW_NUMBER() OVER (PARTITION BY GROUPID ORDER BY CALLEG DESC) ROWNO FROM ( SELECT GROUPID, SITENAME, ISUNDEFINED, COUNT(*) CALLEG, SUM(DURATION) TOPLAMSURE, CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(SITE1ST) END CALLCOUNT, SUM(COST) TOTALCOST FROM ( ");

  /**
   * Outgoing call rows joined to their starter site; ISUNDEFINED is 1 when the raw GROUPID is
   * negative. The caller appends the outgoing where clause directly after this text.
   */
  private final StringBuilder outgoingQuery = new StringBuilder(
      " SELECT dbo.getUserDefinitionString(CAST(ISNULL(OC.GROUPID, '-') AS VARCHAR(100)), CALLTYPE) AS GROUPID, CASE WHEN OC.GROUPID < 0 THEN 1 ELSE 0 END AS ISUNDEFINED, OC.CALLTYPE, S.SITENAME, DURATION, CAST(SITE1ST AS tinyint) AS SITE1ST, COST FROM Outgoingcalls OC (NOLOCK) JOIN Sites S ON OC.STARTERSITEID = S.SITEID LEFT JOIN TelNumbers TN (NOLOCK) ON OC.GROUPID = TN.TELNUMBERSID AND OC.CALLTYPE IN (1, 2, 4) LEFT JOIN Users U (NOLOCK) ON OC.GROUPID = U.USERID AND OC.CALLTYPE IN (3, 5) ");

  private final StringBuilder incomingQuery = new StringBuilder(
      " SELECT dbo.getUserDefinitionString(CAST(ISNULL(ic.GROUPID, '-') AS VARCHAR(100)), CALLTYPE) AS  GROUPID, CASE WHEN ic.GROUPID < 0 THEN 1 ELSE 0 END  AS  ISUNDEFINED, ic.CALLTYPE, S.SITENAME, DURATION, CAST(SITE1ST AS tinyint) AS SITE1ST, COST FROM Incomingcalls ic (NOLOCK) JOIN Sites S ON ic.STARTERSITEID = S.SITEID LEFT JOIN TelNumbers TN (NOLOCK) ON ic.GROUPID = TN.TELNUMBERSID AND ic.CALLTYPE IN (1, 2, 4) LEFT JOIN Users U (NOLOCK) ON ic.GROUPID = U.USERID AND ic.CALLTYPE IN (3, 5)");
  /**
   * Closes the AA aggregation (grouped by GROUPID, SITENAME, ISUNDEFINED) and the A, B and C
   * derived tables; the value-filter where clause appended next therefore applies to C.
   */
  private final StringBuilder queryEnd = new StringBuilder(
      ") AA " +
          "GROUP BY GROUPID, SITENAME, ISUNDEFINED " +
          ") A" +
          " ) B" +
          " ) C  ");

  /**
   * Closes the DATA CTE and begins the outer select; RCOUNT is the highest dense rank, which is
   * the number of distinct ranked groups, and the GRANDTOTAL columns sum over every row before
   * paging.
   */
  private final StringBuilder grandTotal = new StringBuilder(
      ")  SELECT * FROM (SELECT *, MAX(DENSERANK) OVER () RCOUNT, " +
          "  SUM(CALLEG) over ()   GRANDTOTALCALLEG, " +
          "  SUM(CALLCOUNT) OVER ()        GRANDTOTALCALLCOUNT, " +
          "  SUM(TOPLAMSURE) OVER ()    GRANDTOTALDURATION, " +
          "  SUM(TOTALCOST) OVER ()     GRANDTOTALCOST ");

  /**
   * Site names whose GROUPROWNO equals the cut-off become 'DIGER', so all sites past the cut-off
   * merge into one summed row per group.
   */
  private final StringBuilder denseRankQuery = new StringBuilder(
      " FROM (SELECT GROUPID, ISUNDEFINED, CASE WHEN GROUPROWNO = ");
  private final StringBuilder queryEnd2 = new StringBuilder(
      " THEN 'DIGER' " +
          "ELSE SITENAME " +
          "END SITENAME, " +
          "SUM(CALLEG) CALLEG, SUM(TOPLAMSURE) TOPLAMSURE, SUM(CALLCOUNT) CALLCOUNT, SUMCALLCOUNT, SUM(TOTALCOST) TOTALCOST, SUMTOTALCOST, SUMCALLEG, SUMTOPLAMSURE, DISTINCTSITECOUNT, DENSE_RANK() OVER (ORDER BY  ");

  /**
   * The cut-off value appended before and after this fragment must be the same, or the CASE in the
   * select list and in GROUP BY will not match.
   */
  private final StringBuilder queryEnd3 = new StringBuilder(
      " ) DENSERANK FROM DATA GROUP BY GROUPID, CASE WHEN GROUPROWNO = ");
  private final StringBuilder queryEnd4 = new StringBuilder(
      " THEN 'DIGER' " +
          "ELSE SITENAME " +
          "END, DISTINCTSITECOUNT, GROUPROWNO, SUMCALLEG, SUMTOPLAMSURE, SUMCALLCOUNT, SUMTOTALCOST, ISUNDEFINED ) A GROUP BY GROUPID, ISUNDEFINED,SITENAME,CALLEG,TOPLAMSURE,CALLCOUNT,SUMCALLCOUNT,TOTALCOST,SUMTOTALCOST,SUMCALLEG,SUMTOPLAMSURE,DISTINCTSITECOUNT  ,DENSERANK ) B ");

  /**
   * Get site call list based on filter
   * 
   * @param reportInput report input model
   * @return site name and call list
   */
  @Override
  public List<NumberSiteCallEntity> getCallList(final CallListReportNuxtRequest reportInput) {
    // Building the query also writes it to the debug log.
    final var query = reportDirectionQueryDelegator(reportInput);
    return jdbcTemplate.query(query.toString(), (rs, rowNum) -> {

      String siteName = null;
      // With a company name trim requested, the part of SITENAME up to and including the first
      // comma is dropped; e.g. "Acme, Izmir" becomes "Izmir". A name without a comma is kept
      // whole, because indexOf returns -1.
      if (reportInput.getCompanyNameTrim() != null) {
        siteName = rs.getString("SITENAME")
            .substring(rs.getString("SITENAME").indexOf(",") + 1).trim();
      } else {
        siteName = rs.getString("SITENAME");
      }

      // Only digits, spaces and * # + ( ) - count as a number, so GROUPID text holding any letter
      // is tagged "description" rather than "number".
      String numberFormatRegex = "[0-9*#+() -]*";
      Pattern pattern = Pattern.compile(numberFormatRegex);
      User user = ContextManager.get().getUser();
      Matcher matcher = pattern.matcher(rs.getString("GROUPID"));
      // Both permission lookups run once per result row, so a page of N rows makes 2N repository
      // calls.
      Integer readF = permissionsRepository.findReadPermissionByUserIdAndPageId(user.getUserId(),
          "report.grid.number.site");
      Integer phoneBookPermission = permissionsRepository.findReadPermissionByUserIdAndPageId(user.getUserId(),
          "phonebook");
      // GROUPID is masked only if it parses as a number once every character other than letters,
      // digits and underscore is removed, e.g. "+90 (212) 555" becomes "90212555"; other text
      // passes through unchanged.
      String phoneNumber = NumberUtils.isParsable(rs.getObject("GROUPID").toString()
          .replaceAll("[^a-zA-Z0-9_]", "")) ? phoneNumberFormat
              .maskNumber(rs.getObject("GROUPID").toString(), readF,
                  phoneBookPermission)
              : rs.getObject("GROUPID").toString();

      // The actionable text and value use the possibly masked number, while groupId keeps the raw
      // GROUPID from the row.
      return NumberSiteCallEntity.builder()
          .number(ActionableData.builder().text(phoneNumber)
              .values(ReportUtility.buildActionableDataValue("phone-number",
                  Boolean.TRUE.equals(matcher.matches()) ? "number" : "description", phoneNumber))
              .build())
          .siteName(siteName)
          .groupId(rs.getString("GROUPID"))
          .callCount(rs.getInt("CALLCOUNT"))
          .sumCallCount(rs.getInt("SUMCALLCOUNT"))
          .duration(rs.getLong("TOPLAMSURE"))
          .sumDuration(rs.getLong("SUMTOPLAMSURE"))
          .distinctSiteCount(rs.getInt("DISTINCTSITECOUNT"))
          .callLeg(rs.getInt("CALLEG"))
          .totalCallLeg(rs.getInt("SUMCALLEG"))
          .totalCost(rs.getDouble("TOTALCOST"))
          .sumTotalCost(rs.getDouble("SUMTOTALCOST"))
          .isUndefined(rs.getBoolean("ISUNDEFINED"))
          .denseRank(rs.getLong("DENSERANK"))
          .rCount(rs.getLong("RCOUNT"))
          .grandCallCount(rs.getInt("GRANDTOTALCALLCOUNT"))
          .grandDuration(rs.getLong("GRANDTOTALDURATION"))
          .grandCost(rs.getDouble("GRANDTOTALCOST"))
          .grandCallLeg(rs.getInt("GRANDTOTALCALLEG"))
          .build();
    });

  }

  /**
   * Call list query delegator according to direction
   *
   * @param request inbound report request
   * @return report query
   */
  private StringBuilder reportDirectionQueryDelegator(final CallListReportNuxtRequest request) {
    // Supplies the optional WITH prefix, the per-direction where clauses and the hide-call-count
    // flag.
    final CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
    StringBuilder query = new StringBuilder();

    int isHide = 0;
    if (clauses.getHideCallCount()) {
      isHide = 1;
    }

    // A leading "-" means descending; tempSort holds the bare key for the switch, and the helpers
    // check request.getSort() again to pick DESC or ASC. A null sort becomes "" and reaches the
    // default ordering.
    String tempSort = Objects.toString(request.getSort(), "");
    if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
      tempSort = request.getSort().substring(1);
    }

    // count is the FETCH NEXT size taken from page size and top.
    final var count = ReportHelper.delegateSizeOfReports((long) request.getPerPage(), request.getTop());
    switch (request.getDirection()) {
      case ALL:
        // When clauses.getWithData() already opened a WITH, DATA is added as a further CTE after a
        // comma; otherwise this starts the WITH.
        query.append(clauses.getWithData()).append((clauses.getWithData().length() != 0) ? ", " : " WITH ")
            .append(queryStart);
        // Row r keeps ranks 1 to r-1 as they are and maps every higher rank to r; e.g. r = 3 gives
        // "ROWNO > 2 THEN 3", so the third and later sites share bucket 3.
        if (request.getRow() != null) {
          query.append((request.getRow() - 1) + " THEN " + request.getRow());
        } else {
          query.append(rowCountDefault);
        }
        // UNION ALL merges outgoing and incoming rows before grouping, so a group and site found
        // in both directions produce one combined row. Each appended "AND ... GROUPID != 0" has no
        // leading space, so the direction's where clause must already end with whitespace and an
        // open WHERE.
        query.append(queryStart2)
            .append(outgoingQuery).append(clauses.getOutgoing()).append("AND OC.GROUPID != 0")
            .append(union).append(incomingQuery).append(clauses.getIncoming())
            .append("AND ic.GROUPID != 0")
            .append(queryEnd)
            .append(NumberCallReportUtility.unitMinMaxValueFilterWhereClause(request,
                NumberCallReportUtility.NUMBER_CALL_ORG_VALUE_FILTER_COLUMNS))
            .append(grandTotal)
            .append(denseRankQuery)
            .append((request.getRow() == null) ? 5 : request.getRow()).append(queryEnd2)
            .append(setOrderAndSortForDenserank(request, tempSort)).append(queryEnd3)
            .append((request.getRow() == null) ? 5 : request.getRow()).append(queryEnd4)
            .append(orderBy)
            .append(setOrderAndSort(request, tempSort))
            .append(" OFFSET ")
            .append(ReportHelper.resolveOffset(request)).append(" ROWS FETCH NEXT ").append(count).append(" ROWS ONLY");
        break;
      // Same assembly as ALL, but using only the outgoing table and its clause.
      case OUTGOING:
        query.append(clauses.getWithData()).append((clauses.getWithData().length() != 0) ? ", " : " WITH ")
            .append(queryStart);
        if (request.getRow() != null) {
          query.append((request.getRow() - 1) + " THEN " + request.getRow());
        } else {
          query.append(rowCountDefault);
        }
        query.append(queryStart2).append(outgoingQuery).append(clauses.getOutgoing()).append("AND OC.GROUPID != 0")
            .append(queryEnd)
            .append(NumberCallReportUtility.unitMinMaxValueFilterWhereClause(request,
                NumberCallReportUtility.NUMBER_CALL_ORG_VALUE_FILTER_COLUMNS))
            .append(grandTotal)
            .append(denseRankQuery)
            .append((request.getRow() == null) ? 5 : request.getRow()).append(queryEnd2)
            .append(setOrderAndSortForDenserank(request, tempSort)).append(queryEnd3)
            .append((request.getRow() == null) ? 5 : request.getRow()).append(queryEnd4)
            .append(orderBy)
            .append(setOrderAndSort(request, tempSort))
            .append(" OFFSET ")
            .append(ReportHelper.resolveOffset(request)).append(" ROWS FETCH NEXT ").append(count).append(" ROWS ONLY");
        break;
      // Same assembly as ALL, but using only the incoming table and its clause.
      case INCOMING:
        query.append(clauses.getWithData()).append((clauses.getWithData().length() != 0) ? ", " : " WITH ")
            .append(queryStart);
        if (request.getRow() != null) {
          query.append((request.getRow() - 1) + " THEN " + request.getRow());
        } else {
          query.append(rowCountDefault);
        }
        query.append(queryStart2).append(incomingQuery).append(clauses.getIncoming()).append("AND ic.GROUPID != 0")
            .append(queryEnd)
            .append(NumberCallReportUtility.unitMinMaxValueFilterWhereClause(request,
                NumberCallReportUtility.NUMBER_CALL_ORG_VALUE_FILTER_COLUMNS))
            .append(grandTotal)
            .append(denseRankQuery)
            .append((request.getRow() == null) ? 5 : request.getRow()).append(queryEnd2)
            .append(setOrderAndSortForDenserank(request, tempSort)).append(queryEnd3)
            .append((request.getRow() == null) ? 5 : request.getRow()).append(queryEnd4)
            .append(orderBy)
            .append(setOrderAndSort(request, tempSort))
            .append(" OFFSET ")
            .append(ReportHelper.resolveOffset(request)).append(" ROWS FETCH NEXT ").append(count).append(" ROWS ONLY");
        break;
      // An unknown direction leaves the query empty; the placeholder replacement and logging below
      // still run on the empty text.
      default:
        query = new StringBuilder();
        break;
    }
    // The placeholder is replaced by plain text substitution rather than bound as a parameter,
    // because the query is run through JdbcTemplate without parameters; every occurrence in
    // queryStart2 is replaced.
    query = new StringBuilder(query.toString().replace(":hidecallcount", isHide + ""));
    getLogger().debug("QUERY:: " + query.toString());
    return query;
  }

  /**
   * Sets the order by section of query according to the sort value
   * 
   * @param request inbound report request
   * @param sort    order value
   * @return query part as string builder
   */
  private StringBuilder setOrderAndSort(CallListReportNuxtRequest request, String sort) {
    final StringBuilder orderKey = new StringBuilder();

    // Orders the final page by the group total, then by the row's own value in the same direction,
    // then by GROUPID, so each group's sites stay together. For example, "-sumCost" gives
    // "SUMTOTALCOST DESC, TOTALCOST DESC, GROUPID".
    switch (sort) {
      case "number":
        // request.getSort() is non-null in every named case, because tempSort only matches one of
        // them when the sort was given.
        orderKey.append(" GROUPID ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
        break;
      case "totalCallLeg":
        orderKey.append(" SUMCALLEG ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
            .append(" ,CALLEG ")
            .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
            .append(",GROUPID ");

        break;
      case "sumCallCount":
        orderKey.append(" SUMCALLCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
            .append(" ,CALLCOUNT ")
            .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
            .append(",GROUPID ");

        break;
      case "totalDuration":
        orderKey.append(" SUMTOPLAMSURE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
            .append(" ,TOPLAMSURE ")
            .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
            .append(",GROUPID ");

        break;
      case "sumCost":
        orderKey.append(" SUMTOTALCOST  ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
            .append(" ,TOTALCOST ")
            .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
            .append(",GROUPID ");

        break;

      // The default reads nothing from the request, so a null or unknown sort safely orders by
      // GROUPID ascending.
      default:
        orderKey.append(" GROUPID ").append("asc");
        break;
    }

    return orderKey;
  }

  /**
   * Builds the DENSE_RANK ordering from group-level totals plus GROUPID only, so every row of a
   * group shares one rank and RCOUNT counts groups; the keys must match setOrderAndSort's leading
   * key for ranks to follow the page order.
   */
  private StringBuilder setOrderAndSortForDenserank(CallListReportNuxtRequest request, String sort) {
    final StringBuilder orderKey = new StringBuilder();

    switch (sort) {
      case "number":
        orderKey.append(" GROUPID ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
        break;
      case "totalCallLeg":
        // GROUPID is the tie-breaker with no direction, so it sorts ascending.
        orderKey.append(" SUMCALLEG ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",GROUPID ");

        break;
      case "sumCallCount":
        orderKey.append(" SUMCALLCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",GROUPID ");

        break;
      case "totalDuration":
        orderKey.append(" SUMTOPLAMSURE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",GROUPID ");

        break;
      case "sumCost":
        orderKey.append(" SUMTOTALCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",GROUPID ");

        break;
      default:
        orderKey.append(" GROUPID ").append("asc");
        break;

    }

    return orderKey;
  }

  /**
   * Constructor injection of the number masker, the permission lookups and the JDBC template used
   * by getCallList.
   */
  public NumberSiteCallNuxtRepository(final PhoneNumberFormat phoneNumberFormat,
      final IPermissionsRepository permissionsRepository, final JdbcTemplate jdbcTemplate) {
    this.phoneNumberFormat = phoneNumberFormat;
    this.permissionsRepository = permissionsRepository;
    this.jdbcTemplate = jdbcTemplate;
  }
}
