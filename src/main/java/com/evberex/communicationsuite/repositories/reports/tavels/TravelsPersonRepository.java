/*
 * Builds and runs SQL Server queries that summarize travel records per user: a paged table, a
 * one-row grand total and a top-five bar chart. Each public method joins the same query fragments
 * into one chain of common table expressions. The chain runs through distinct travels with a
 * derived status, then per-user counts filtered by the injected filter selector and the requested
 * statuses, then custom column formulas, then a final select that differs per method.
 * setOrderAndSort supplies the ORDER BY key and statusClause the status condition. The fragment
 * fields are only read, never changed, and their brackets and commas only balance when appended in
 * the order the methods use.
 */
package com.evberex.communicationsuite.repositories.reports.tavels;

import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.TravelsReportResponse;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.filters.reports.TravelsReportFilterSelector;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.settings.OrganizationGsm;
import com.evberex.communicationsuite.repositories.interfaces.reports.travels.ITravelsPersonRepository;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.reports.TravelsReportUtility;

import java.time.LocalDate;
import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;

/**
 * Spring builds this with constructor injection; the filter selector provides the WHERE text and
 * the JdbcTemplate runs the finished SQL.
 */
@Repository
public class TravelsPersonRepository implements ITravelsPersonRepository, LoggerSupport {

    private TravelsReportFilterSelector filterSelector;
    private JdbcTemplate jdbcTemplate;

    public TravelsPersonRepository(final TravelsReportFilterSelector filterSelector,
                                   final JdbcTemplate jdbcTemplate) {

        this.filterSelector = filterSelector;
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * Opens the chain with the UniqueTravels CTE. DISTINCT counts a travel once when all listed
     * columns repeat. STATUSVALUE keeps statuses 1 and 2 as they are and splits 3 and 4 by date: 4
     * before the start, 5 between start and end inclusive, 6 after the end. For example, status 3
     * with STARTDATE next week gives 4. Any other status gets a NULL STATUSVALUE. The CTE is left
     * open and is closed by the next fragment.
     */
    private final StringBuilder selectLine = new StringBuilder(" DECLARE @reportDate DATE = GETDATE(); WITH UniqueTravels AS ( SELECT DISTINCT USERID,GSMNO, STARTDATE, ENDDATE, COUNTRYCODE,CREATEDATETIME, STATUS, SITEID, DEPARTMENTID, COMPANYID, NOTES, LINETYPE, " +
            " CASE WHEN STATUS = 1 THEN 1 " +
            " WHEN STATUS = 2 THEN 2 " +
            "WHEN STATUS IN (3, 4) THEN " +
            "CASE WHEN @reportDate < STARTDATE THEN 4 " +
            "WHEN @reportDate > ENDDATE THEN 6 " +
            "WHEN @reportDate >= STARTDATE AND @reportDate <= ENDDATE THEN 5 " +
            "END " +
            "END AS STATUSVALUE " +
            "FROM Travels WITH (NOLOCK) ");
    /**
     * Closes UniqueTravels and opens Counts. ORGANIZATION is the company name when both site and
     * department are 0 or NULL, or when the company id is 0. Otherwise it is the site name plus
     * the department name. When the department name holds a comma, only the part two characters
     * after the first comma is used: for "A, B", CHARINDEX gives 2, so the text starts at position
     * 4, giving "Site, B".
     */
    private final StringBuilder count = new StringBuilder(
            "), Counts AS (SELECT u.USERID, u.FIRSTNAME, u.TITLE, CASE WHEN ((S.SITEID = 0 OR S.SITEID IS NULL) AND (D.DEPARTMENTID = 0 OR D.DEPARTMENTID IS NULL)) OR C.COMPANYID = 0 THEN C.COMPANYNAME " +
                    "WHEN D.DEPARTMENTNAME LIKE '%,%' THEN CONCAT(S.SITENAME, ', ', SUBSTRING(D.DEPARTMENTNAME,CHARINDEX(',', D.DEPARTMENTNAME) + 2,LEN(D.DEPARTMENTNAME))) " +
                    "ELSE CONCAT(S.SITENAME, ', ', D.DEPARTMENTNAME) " +
                    "END " +
                    " AS ORGANIZATION, COUNT(t.USERID) AS TRAVELCOUNT, ");

    /**
     * Sorts each travel into at most one bucket. A status-1 travel whose start has already passed
     * counts as REFUSED, not PENDING, matching statusClause. Because TRAVELCOUNT counts every row,
     * it exceeds the bucket sum when a status outside 1 to 4 is present.
     */
    private final StringBuilder travelStatusForChart =
            new StringBuilder("SUM(CASE WHEN t.STATUS = 1 AND t.STARTDATE >= GETDATE() THEN 1 ELSE 0 END) AS PENDING, " +
                    "SUM(CASE WHEN t.STATUS = 1 AND t.STARTDATE < GETDATE() THEN 1 ELSE 0 END + " +
                    "CASE WHEN t.STATUS = 2 THEN 1 ELSE 0 END) AS REFUSED, " +
                    "SUM(CASE WHEN t.STATUS IN (3, 4) AND t.STARTDATE > GETDATE() THEN 1 ELSE 0 END) AS PLANNED, " +
                    "SUM(CASE WHEN t.STATUS IN (3, 4) AND t.STARTDATE <= GETDATE() AND t.ENDDATE >= GETDATE() THEN 1 ELSE 0 END) AS ONGOING, " +
                    "SUM(CASE WHEN t.STATUS IN (3, 4) AND t.ENDDATE < GETDATE() THEN 1 ELSE 0 END) AS ENDED " +
                    " FROM UniqueTravels t ");
    /**
     * The inner joins drop travels whose user, site, company or department row is absent. The LEFT
     * JOIN keeps travels that have no matching GSM line.
     */
    private final StringBuilder joinQuery = new StringBuilder(
            "JOIN Users u ON t.USERID = u.USERID " +
                    "JOIN Sites s ON t.SITEID = s.SITEID  " +
                    "JOIN Company c on t.COMPANYID = C.COMPANYID " +
                    "JOIN Department d ON t.DEPARTMENTID = d.DEPARTMENTID " +
                    "LEFT JOIN AllGSMLines AL ON AL.GSMNO = t.GSMNO ");
    /**
     * Numbers the rows of customColumns in the chosen sort order. setOrderAndSort's key is placed
     * between this fragment and rankedCounts2.
     */
    private final StringBuilder rankedCounts = new StringBuilder(" RankedCounts AS ( " +
            " SELECT *, ROW_NUMBER() OVER (ORDER BY ");
    /**
     * Also puts the total row count on every row as RCOUNT. Aggregated uses it to decide whether a
     * sixth row is folded.
     */
    private final StringBuilder rankedCounts2 = new StringBuilder("" +
            " ) AS RN ," +
            "COUNT(*) OVER ()   AS RCOUNT " +
            "FROM customColumns  ");
    // Keeps the first five ranked users and folds the rest into a single 'Other' row
    private final StringBuilder aggregated = new StringBuilder(" ), Aggregated AS ( " +
            "SELECT CASE WHEN RN <= 5 THEN FIRSTNAME " +
            "WHEN RCOUNT = 6 THEN FIRSTNAME " +
            "ELSE 'Other'" +
            " END AS FIRSTNAME,RCOUNT, " +
            " CASE WHEN RN <= 5 THEN USERID " +
            " WHEN RCOUNT = 6 THEN USERID " +
            "ELSE -1" +
            " END AS USERID, SUM(TRAVELCOUNT) AS TRAVELCOUNT," +
            "SUM(PENDING) AS PENDING, SUM(REFUSED) AS REFUSED, " +
            " SUM(PLANNED) AS PLANNED, " +
            " SUM(ONGOING) AS ONGOING, " +
            " SUM(ENDED) AS ENDED " +
            "FROM RankedCounts " +
            "GROUP BY CASE WHEN RN <= 5 THEN FIRSTNAME " +
            " WHEN RCOUNT = 6 THEN FIRSTNAME " +
            "ELSE 'Other' " +
            " END, " +
            "CASE WHEN RN <= 5 THEN USERID " +
            " WHEN RCOUNT = 6 THEN USERID " +
            "ELSE -1 " +
            "END,RCOUNT) " +
            "SELECT FIRSTNAME, USERID, RCOUNT, SUM(TRAVELCOUNT) AS TRAVELCOUNT," +
            "SUM(PENDING) AS PENDING, SUM(REFUSED) AS REFUSED, " +
            " SUM(PLANNED) AS PLANNED, " +
            " SUM(ONGOING) AS ONGOING, " +
            " SUM(ENDED) AS ENDED " +
            "FROM Aggregated " +
            "GROUP BY FIRSTNAME,USERID,RCOUNT " +
            " ORDER BY CASE WHEN FIRSTNAME = 'Other' THEN 6 " +
            "ELSE (SELECT MIN(RN) FROM RankedCounts WHERE FIRSTNAME = Aggregated.FIRSTNAME) " +
            "END ");
    /**
     * Despite the name, this is the GROUP BY of Counts. Grouping by site, company and department
     * as well as user means a user whose travels span two organizations gets two rows.
     */
    private final StringBuilder sortLine = new StringBuilder(
            "GROUP BY u.USERID, u.FIRSTNAME, u.TITLE, s.SITENAME, " +
                    " S.SITEID,C.COMPANYID,D.DEPARTMENTID,C.COMPANYNAME,D.DEPARTMENTNAME ");
    /**
     * Small fragments placed between the larger ones to open and close the customColumns and total
     * CTEs and to start the final select.
     */
    private final StringBuilder selectAll = new StringBuilder(" SELECT * ");
    private final StringBuilder fromCounts = new StringBuilder(" FROM Counts ");
    private final StringBuilder customColumns = new StringBuilder(" customColumns As ( ");
    private final StringBuilder total = new StringBuilder(" total As ( ");
    private final StringBuilder fromCustomColumns = new StringBuilder(" FROM customColumns ");
    private final StringBuilder fromTotal = new StringBuilder(" FROM total ");
    /**
     * Counted after the min/max filter and repeated on every row, so each page carries the full
     * row count for paging.
     */
    private final StringBuilder rCount = new StringBuilder(", COUNT(*) OVER () AS RCOUNT ");
    private final StringBuilder closingBracket = new StringBuilder(") ");
    private final StringBuilder closingBracketThen = new StringBuilder("), ");
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");
    /**
     * MAX(RCOUNT) recovers the row count because every row of total carries the same value. On an
     * empty result every SUM is NULL, which getLong reads as 0.
     */
    private final StringBuilder grandTotal = new StringBuilder(" SELECT SUM(TRAVELCOUNT) AS TRAVELCOUNT, SUM(PENDING) AS PENDING, SUM(REFUSED) AS REFUSED, SUM(PLANNED) AS PLANNED, SUM(ONGOING) AS ONGOING, SUM(ENDED) AS ENDED, MAX(RCOUNT) AS RCOUNT ");

    @Override
    public List<TravelsReportResponse> getTravelsList(final OrganizationGsm request, Integer showDetail) {
        ContextManager.get().getUser();
        LocalDate currentDate = LocalDate.now();
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        StringBuilder query = new StringBuilder();
        // Removes the "-" so the switch in setOrderAndSort sees the bare key. The direction is
        // still read from request.getSort() inside that method.
        String tempSort = request.getSort();

        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        }

        StringBuilder customColumnFormulasAndNames = new StringBuilder();

        // Each definition adds ", formula placeholder", so the customColumns CTE evaluates the
        // formula per Counts row under the placeholder name. For example, a formula PENDING +
        // PLANNED with placeholder optional1 becomes ", PENDING + PLANNED optional1".
        if (request.isHasCustomColumnDefinitions()) {
            for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndNames.append(", ")
                        .append(customColumnDefinition.getColumnFormula()).append(" ").append(customColumnDefinition.getColumnPlaceholderName());
            }
        }

        // Assembles UniqueTravels, then Counts with the filter and status conditions, then
        // customColumns, then total with the min/max condition. It ends with a plain select from
        // total, so the sort and paging can be appended to it.
        query.append(selectLine)
                .append(count)
                .append(travelStatusForChart)
                .append(joinQuery)
                .append(filterSelector.getClauseString(request, false))
                .append(statusClause(request))
                .append(sortLine)
                .append(closingBracketThen)
                .append(customColumns)
                .append(selectAll)
                .append(customColumnFormulasAndNames)
                .append(fromCounts)
                .append(closingBracketThen)
                .append(total)
                .append(selectAll)
                .append(rCount)
                .append(fromCustomColumns)
                .append(TravelsReportUtility.unitMinMaxValueFilterWhereClause(request))
                .append(closingBracket)
                .append(selectAll)
                .append(fromTotal);

        // OFFSET/FETCH needs an ORDER BY, and setOrderAndSort always returns a key, falling back
        // to FIRSTNAME. Page is 1-based: page 3 with perPage 20 gives OFFSET 40, rows 41 to 60.
        query.append(orderBy)
                .append(setOrderAndSort(request, tempSort))
                .append(" OFFSET ")
                .append((request.getPage() - 1) * request.getPerPage())
                .append(" ROWS FETCH NEXT ")
                .append(request.getPerPage())
                .append(" ROWS ONLY");

        getLogger().debug("QUERY:: " + query);
        mapParams.addValue("reportDate", currentDate);

        getLogger().debug(getParameterString(mapParams));

        return jdbcTemplate.query(query.toString(),
                (rs, rowNum) -> {

                    // getObject is checked first because getLong returns 0 for SQL NULL. The check
                    // keeps a missing user id as null rather than 0.
                    String name = rs.getObject("FIRSTNAME") == null ? null : rs.getString("FIRSTNAME");
                    Long value = rs.getObject("USERID") == null ? null : rs.getLong("USERID");
                    String[] optionalValues = new String[0];
                    int numOptionalColumns = 0;

                    if (request.isHasCustomColumnDefinitions()) {

                        // At most five custom columns are read, one per optional slot. Further
                        // definitions are still computed in SQL but never mapped.
                        numOptionalColumns = Math.min(request.getCustomColumnDefinitions().size(), 5);
                        optionalValues = new String[numOptionalColumns];

                        for (int j = 0; j < numOptionalColumns; j++) {
                            String columnPlaceholderName = request.getCustomColumnDefinitions().get(j).getColumnPlaceholderName();
                            Integer cValue = rs.getObject(columnPlaceholderName) == null ? null : rs.getInt(columnPlaceholderName);
                            // A custom value of -1 is shown as "-". NULL stays null, and any other
                            // integer becomes its decimal text.
                            optionalValues[j] = cValue == null ? null : (cValue == -1 ? "-" : String.valueOf(cValue));
                        }
                    }

                    return TravelsReportResponse.builder()
                            .firstName(ActionableData
                                    .builder()
                                    .text(name)
                                    .values(ReportUtility.buildActionableDataValue("organization", "user", name, value))
                                    .build())
                            .title(rs.getString("TITLE"))
                            .organization(rs.getString("ORGANIZATION"))
                            .travelCount(rs.getInt("TRAVELCOUNT"))
                            .pending(rs.getInt("PENDING"))
                            .refused(rs.getInt("REFUSED"))
                            .planned(rs.getInt("PLANNED"))
                            .ongoing(rs.getInt("ONGOING"))
                            .ended(rs.getInt("ENDED"))
                            .rCount(rs.getLong("RCOUNT"))
                            .optional1(numOptionalColumns >= 1 ? optionalValues[0] : null)
                            .optional2(numOptionalColumns >= 2 ? optionalValues[1] : null)
                            .optional3(numOptionalColumns >= 3 ? optionalValues[2] : null)
                            .optional4(numOptionalColumns >= 4 ? optionalValues[3] : null)
                            .optional5(numOptionalColumns >= 5 ? optionalValues[4] : null)
                            .build();
                });
    }

    @Override
    public CountsOfReports getTotal(OrganizationGsm reportInput) {
        CountsOfReports counter;
        StringBuilder query = reportCountDirectionQueryDelegator(reportInput);
        // queryForObject expects exactly one row. The final select aggregates without GROUP BY, so
        // it returns one row even when no travel matches.
        counter = jdbcTemplate.queryForObject(query.toString(),
                (rs, rowNum) -> {

                    Object[] grandTotalOptionalValues = new Object[0];
                    int numOptionalColumns = 0;

                    // Custom totals are read only when customTotals is set and not 0. A value of 1
                    // reads them as integers; any other value reads them as doubles.
                    if (reportInput.isHasCustomColumnDefinitions() && Objects.nonNull(reportInput.getCustomTotals()) && !reportInput.getCustomTotals().equals(0)) {

                        numOptionalColumns = Math.min(reportInput.getCustomColumnDefinitions().size(), 5);
                        grandTotalOptionalValues = new Object[numOptionalColumns];

                        for (int j = 0; j < numOptionalColumns; j++) {
                            String columnPlaceholderName = reportInput.getCustomColumnDefinitions().get(j).getColumnPlaceholderName();
                            // Column names carry the GRANDTOTAL prefix added by
                            // reportCountDirectionQueryDelegator, so the two methods must agree on
                            // the placeholder names.
                            Object rawValue = rs.getObject("GRANDTOTAL" + columnPlaceholderName);

                            if (rawValue == null) {
                                grandTotalOptionalValues[j] = null;
                            } else if (reportInput.getCustomTotals().equals(1)) {
                                int intValue = rs.getInt("GRANDTOTAL" + columnPlaceholderName);
                                grandTotalOptionalValues[j] = (intValue == 0) ? null : intValue;
                            } else {
                                // The double is rounded to getDigitsAfterFloatPoint digits through
                                // Formatter and parsed back. A result of 0.0 is then treated like
                                // zero.
                                Double doubleValue = Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(rs.getDouble("GRANDTOTAL" + columnPlaceholderName)), reportInput.getDigitsAfterFloatPoint()));
                                grandTotalOptionalValues[j] = doubleValue.equals(0.0) ? null : doubleValue;
                            }
                        }

                    }

                    return CountsOfReports.builder()
                            .totalTravelCount(rs.getLong("TRAVELCOUNT"))
                            .pending(rs.getLong("PENDING"))
                            .refused(rs.getLong("REFUSED"))
                            .planned(rs.getLong("PLANNED"))
                            .ongoing(rs.getLong("ONGOING"))
                            .ended(rs.getLong("ENDED"))
                            .rCount(rs.getLong("RCOUNT"))
                            .grandTotalOptional1(numOptionalColumns >= 1 ? grandTotalOptionalValues[0] : null)
                            .grandTotalOptional2(numOptionalColumns >= 2 ? grandTotalOptionalValues[1] : null)
                            .grandTotalOptional3(numOptionalColumns >= 3 ? grandTotalOptionalValues[2] : null)
                            .grandTotalOptional4(numOptionalColumns >= 4 ? grandTotalOptionalValues[3] : null)
                            .grandTotalOptional5(numOptionalColumns >= 5 ? grandTotalOptionalValues[4] : null)
                            .build();
                });
        return counter;
    }

    /**
     * Builds the same CTE chain as getTravelsList but ends with the grandTotal select over total
     * instead of a paged select. No ORDER BY or OFFSET is added, so totals cover every row that
     * passes the min/max filter.
     */
    private StringBuilder reportCountDirectionQueryDelegator(OrganizationGsm request) {

        StringBuilder query = new StringBuilder();

        StringBuilder customColumnFormulasAndNames = new StringBuilder();
        StringBuilder customGrandTotalColumnNames = new StringBuilder();

        if (request.isHasCustomColumnDefinitions()) {
            for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndNames.append(", ")
                        .append(customColumnDefinition.getColumnFormula()).append(" ").append(customColumnDefinition.getColumnPlaceholderName());
                // For each definition, adds its grand-total formula aliased as GRANDTOTAL plus the
                // placeholder, for example GRANDTOTALoptional1, evaluated over the total CTE.
                customGrandTotalColumnNames.append(", ")
                        .append(customColumnDefinition.getGrandTotalColumnFormula()).append(" GRANDTOTAL")
                        .append(customColumnDefinition.getColumnPlaceholderName());
            }
        }

        query.append(selectLine)
                .append(count)
                .append(travelStatusForChart)
                .append(joinQuery)
                .append(filterSelector.getClauseString(request, false))
                .append(statusClause(request))
                .append(sortLine)
                .append(closingBracketThen)
                .append(customColumns)
                .append(selectAll)
                .append(customColumnFormulasAndNames)
                .append(fromCounts)
                .append(closingBracketThen)
                .append(total)
                .append(selectAll)
                .append(rCount)
                .append(fromCustomColumns)
                .append(TravelsReportUtility.unitMinMaxValueFilterWhereClause(request))
                .append(closingBracket)
                .append(grandTotal)
                .append(customGrandTotalColumnNames)
                .append(fromTotal);
        getLogger().debug("QUERYCOUNT:: {}", query);

        return query;
    }


    /**
     * Maps a bare sort key to a column and direction, taking DESC when the request's raw sort
     * starts with "-". An unknown key, a missing key or an undefined custom column falls back to
     * FIRSTNAME ASC, so the caller always gets a non-empty ORDER BY key.
     */
    private StringBuilder setOrderAndSort(OrganizationGsm request, String sort) {
        StringBuilder orderKey = new StringBuilder();

        // A null sort becomes "" so the switch does not throw and goes straight to the default
        // branch.
        switch (sort == null ? "" : sort) {
            case "firstName":
                orderKey.append(" FIRSTNAME ")
                        .append(request.getSort().startsWith("-")
                                ? "DESC" : "ASC");
                break;
            case "title":
                orderKey.append(" TITLE ")
                        .append(request.getSort().startsWith("-")
                                ? "DESC" : "ASC");
                break;
            case "organization":
                orderKey.append(" ORGANIZATION ")
                        .append(request.getSort().startsWith("-")
                                ? "DESC" : "ASC");
                break;
            case "travelCount":
                orderKey.append(" TRAVELCOUNT ")
                        .append(request.getSort().startsWith("-")
                                ? "DESC" : "ASC");
                break;
            case "pending":
                orderKey.append(" PENDING ")
                        .append(request.getSort().startsWith("-")
                                ? "DESC" : "ASC");
                break;
            case "refused":
                orderKey.append(" REFUSED ")
                        .append(request.getSort().startsWith("-")
                                ? "DESC" : "ASC");
                break;
            case "planned":
                orderKey.append(" PLANNED ")
                        .append(request.getSort().startsWith("-")
                                ? "DESC" : "ASC");
                break;
            case "ongoing":
                orderKey.append(" ONGOING ")
                        .append(request.getSort().startsWith("-")
                                ? "DESC" : "ASC");
                break;
            case "ended":
                orderKey.append(" ENDED ")
                        .append(request.getSort().startsWith("-")
                                ? "DESC" : "ASC");
                break;
            default:
                if(request.isHasCustomColumnDefinitions()) {
                    // An optional key is used only when a custom column with that placeholder
                    // exists, so the ORDER BY never names a column the customColumns CTE did not
                    // create.
                    if("optional1".equals(sort) && request.getCustomColumnDefinitions()
                            .stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional1"))) {
                        orderKey.append("optional1")
                                .append(request.getSort().startsWith("-")
                                        ? " DESC" : " ASC");
                    } else if("optional2".equals(sort) && request.getCustomColumnDefinitions()
                            .stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional2"))) {
                        orderKey.append("optional2")
                                .append(request.getSort().startsWith("-")
                                        ? " DESC" : " ASC");
                    } else if("optional3".equals(sort) && request.getCustomColumnDefinitions()
                            .stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional3"))) {
                        orderKey.append("optional3")
                                .append(request.getSort().startsWith("-")
                                        ? " DESC" : " ASC");
                    } else if("optional4".equals(sort) && request.getCustomColumnDefinitions()
                            .stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional4"))) {
                        orderKey.append("optional4")
                                .append(request.getSort().startsWith("-")
                                        ? " DESC" : " ASC");
                    } else if("optional5".equals(sort) && request.getCustomColumnDefinitions()
                            .stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional5"))) {
                        orderKey.append("optional5")
                                .append(request.getSort().startsWith("-")
                                        ? " DESC" : " ASC");
                    }  else {
                        orderKey.append(" FIRSTNAME ").append("ASC");
                    }
                } else {
                    orderKey.append(" FIRSTNAME ")
                            .append("ASC");
                }

                break;
        }

        return orderKey;


    }

    /**
     * Builds an extra condition from the requested statuses, ORed together and wrapped in one AND
     * group. It starts with AND, so it has to follow the WHERE condition produced by the filter
     * selector. A null or empty list adds nothing.
     */
    private StringBuilder statusClause(OrganizationGsm request) {

        StringBuilder condition = new StringBuilder();

        if (Objects.nonNull(request.getStatus()) && !request.getStatus().isEmpty()) {
            condition.append(" AND (");

            for (int i = 0; i < request.getStatus().size(); i++) {

                // Example: statuses [1, 4] give " AND ( (STATUSVALUE = 1 AND t.STARTDATE >=
                // GETDATE()) OR  STATUSVALUE = 4)".
                if (i > 0)
                    condition.append(" OR ");

                Short status = request.getStatus().get(i);

                // Status 2 also takes status-1 travels whose start has passed, and status 1
                // excludes them. This keeps the filter consistent with the REFUSED and PENDING
                // buckets.
                if (status == 2) {
                    condition.append(" (STATUSVALUE = 2 OR (STATUSVALUE = 1 AND t.STARTDATE < GETDATE())) ");
                } else if (status == 1) {
                    condition.append(" (STATUSVALUE = 1 AND t.STARTDATE >= GETDATE()) ");
                } else {
                    // Any other value is compared directly with STATUSVALUE, so 4, 5 and 6 select
                    // planned, ongoing and ended travels.
                    condition.append(" STATUSVALUE = ").append(status);
                }
            }

            condition.append(")");
        }

        return condition;
    }

    @Override
    public List<BarChartReportEntity> getPersonBar(OrganizationGsm request) {
        ContextManager.get().getUser();
        LocalDate currentDate = LocalDate.now();
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        StringBuilder query = new StringBuilder();
        String tempSort = request.getSort();

        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        }

        StringBuilder customColumnFormulasAndNames = new StringBuilder();

        if (request.isHasCustomColumnDefinitions()) {
            for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndNames.append(", ")
                        .append(customColumnDefinition.getColumnFormula()).append(" ").append(customColumnDefinition.getColumnPlaceholderName());
            }
        }

        // Reuses the chain up to customColumns, then ranks rows in RankedCounts in place of the
        // total CTE. The sort key sets which users count as the top five.
        query.append(selectLine)
                .append(count)
                .append(travelStatusForChart)
                .append(joinQuery)
                .append(filterSelector.getClauseString(request, false))
                .append(statusClause(request))
                .append(sortLine)
                .append(closingBracketThen)
                .append(customColumns)
                .append(selectAll)
                .append(customColumnFormulasAndNames)
                .append(fromCounts)
                .append(closingBracketThen)
                .append(rankedCounts)
                .append(setOrderAndSort(request, tempSort))
                .append(rankedCounts2)
                .append(TravelsReportUtility.unitMinMaxValueFilterWhereClause(request))
                .append(aggregated);

        // Paging applies to the already aggregated rows, so with a page size of at least six one
        // page holds the whole chart.
        query.append(" OFFSET ")
                .append((request.getPage() - 1) * request.getPerPage())
                .append(" ROWS FETCH NEXT ")
                .append(request.getPerPage())
                .append(" ROWS ONLY");

        getLogger().debug("QUERYBAR:: " + query);
        mapParams.addValue("reportDate", currentDate);
        getLogger().debug(getParameterString(mapParams));

        // The 'Other' row maps to userId -1, the value Aggregated gives it.
        return jdbcTemplate.query(query.toString(),
                (rs, rowNum) -> BarChartReportEntity.builder()
                        .userName(rs.getString("FIRSTNAME"))
                        .userId(rs.getInt("USERID"))
                        .travelCount(rs.getInt("TRAVELCOUNT"))
                        .pending(rs.getInt("PENDING"))
                        .refused(rs.getInt("REFUSED"))
                        .planned(rs.getInt("PLANNED"))
                        .ongoing(rs.getInt("ONGOING"))
                        .ended(rs.getInt("ENDED"))
                        .rCount(rs.getLong("RCOUNT"))
                        .build());
    }

}
