/*
 * Builds and runs SQL Server reports that count travel records per department, split into pending,
 * refused, planned, ongoing and ended. Every query is assembled from the same SQL fragment fields
 * in a fixed order: a UniqueTravels CTE, a grouped Counts CTE, and a customColumns CTE that adds
 * caller-supplied formulas. The chain then ends in one of three ways: a paged row list, a ranked
 * top-five bar chart, or a single totals row. setOrderAndSort and statusClause supply the sort key
 * and the status filter, and the row mappers turn result columns into response objects, reading at
 * most five custom columns.
 */
package com.evberex.communicationsuite.repositories.reports.tavels;

import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.TravelsReportResponse;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.filters.reports.TravelsReportFilterSelector;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.settings.OrganizationGsm;
import com.evberex.communicationsuite.repositories.interfaces.reports.travels.ITravelsDepartmentRepository;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.reports.TravelsReportUtility;

import java.sql.SQLException;
import java.time.LocalDate;
import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;
import org.springframework.util.StringUtils;

/**
 * Apart from the injected collaborators, the only state is the SQL fragment fields; every method
 * appends them into a fresh builder per call and never modifies them, so editing one fragment
 * changes all three report queries at once.
 */
@Repository
@RequiredArgsConstructor
public class TravelsDepartmentRepository implements ITravelsDepartmentRepository, LoggerSupport {

    /**
     * Supplies the filter conditions for the request; its output is inserted right after the joins
     * and before statusClause, whose text starts with AND.
     */
    private final TravelsReportFilterSelector filterSelector;
    private final JdbcTemplate jdbcTemplate;

    /**
     * Opens the CTE chain with a deduplicated copy of Travels and a derived STATUSVALUE: statuses
     * 1 and 2 pass through, while statuses 3 and 4 become 4 before STARTDATE, 5 inside the date
     * range and 6 after ENDDATE, all measured against today's date. For example, STATUS 3 with
     * STARTDATE tomorrow gives 4. The trailing comma requires another CTE to follow.
     */
    private final StringBuilder selectLine = new StringBuilder(" DECLARE @reportDate DATE = GETDATE(); " +
            "WITH UniqueTravels AS ( " +
            "SELECT DISTINCT USERID,GSMNO, STARTDATE, ENDDATE, COUNTRYCODE," +
            "CREATEDATETIME, STATUS, SITEID, DEPARTMENTID, COMPANYID, NOTES, " +
            "  LINETYPE," +
            "CASE WHEN STATUS = 1 THEN 1 " +
            " WHEN STATUS = 2 THEN 2 " +
            "WHEN STATUS IN (3, 4) THEN CASE WHEN @reportDate < STARTDATE THEN 4 WHEN @reportDate > ENDDATE THEN 6 " +
            "WHEN @reportDate >= STARTDATE AND @reportDate <= ENDDATE THEN 5 END END AS STATUSVALUE FROM Travels WITH (NOLOCK) ),");

    /**
     * Head of the Counts CTE, completed by travelStatusForChart, joinQuery, the filters and
     * sortLine. A department whose name is NULL or equals the literal in the CASE is labelled with
     * its company name plus a fixed suffix, and TRAVELCOUNT is the number of deduplicated travel
     * rows in each group.
     */
    private final StringBuilder count = new StringBuilder("Counts AS (" +
            "SELECT " +
            "d.DEPARTMENTID, " +
            "CASE WHEN D.DEPARTMENTNAME IS NULL OR D.DEPARTMENTNAME = 'Tanımsız' THEN CONCAT(COMPANYNAME, ', ???') ELSE D.DEPARTMENTNAME END AS DEPARTMENT," +
            "DEPARTMENTCODE," +
            "t.COMPANYID, " +
            "COUNT(d.DEPARTMENTID) AS TRAVELCOUNT, ");

    /**
     * Splits each group into five buckets using the current date and time. Status 1 is pending
     * while its start is still ahead and counts as refused once the start has passed. Statuses 3
     * and 4 are planned, ongoing or ended depending on where now falls against STARTDATE and
     * ENDDATE. statusClause repeats the status 1 and 2 rules so that a status filter selects the
     * same rows these columns count.
     */
    private final StringBuilder travelStatusForChart = new StringBuilder("SUM(CASE WHEN t.STATUS = 1 AND t.STARTDATE >= GETDATE() THEN 1 ELSE 0 END) AS PENDING, " +
            "SUM(CASE WHEN t.STATUS = 1 AND t.STARTDATE < GETDATE() THEN 1 ELSE 0 END + " +
            "CASE WHEN t.STATUS = 2 THEN 1 ELSE 0 END) AS REFUSED, " +
            "SUM(CASE WHEN t.STATUS IN (3, 4) AND t.STARTDATE > GETDATE() THEN 1 ELSE 0 END) AS PLANNED, " +
            "SUM(CASE WHEN t.STATUS IN (3, 4) AND t.STARTDATE <= GETDATE() AND t.ENDDATE >= GETDATE() THEN 1 ELSE 0 END) AS ONGOING, " +
            "SUM(CASE WHEN t.STATUS IN (3, 4) AND t.ENDDATE < GETDATE() THEN 1 ELSE 0 END) AS ENDED  FROM UniqueTravels t ");


    /**
     * Numbers the customColumns rows by the requested sort; setOrderAndSort output is inserted
     * between this fragment and rankedCounts2, so the ranking follows the user's sort key.
     */
    private final StringBuilder rankedCounts = new StringBuilder(" RankedCounts AS (  " +
            "SELECT *, ROW_NUMBER() OVER (ORDER BY ");

    /**
     * Closes the ROW_NUMBER window and adds RCOUNT; both window values are computed after the
     * min/max WHERE clause that follows, so RN and RCOUNT cover only the departments that pass it.
     */
    private final StringBuilder rankedCounts2 = new StringBuilder(" ) AS RN ," +
            "COUNT(*) OVER ()   AS RCOUNT FROM customColumns  ");

    /**
     * Keeps the first five ranked departments and folds the rest into one 'Other' row with
     * DEPARTMENTID -1 and no code. When exactly six remain, the sixth is shown by itself rather
     * than as an 'Other' of one. For example, eight departments give five named rows plus an Other
     * row summing ranks 6 to 8. The outer ORDER BY keeps the rank order and always places Other
     * last, at position 6.
     */
    private final StringBuilder aggregated = new StringBuilder(" ), Aggregated AS ( SELECT CASE WHEN RN <= 5 THEN DEPARTMENT WHEN RCOUNT = 6 THEN DEPARTMENT ELSE 'Other' END AS DEPARTMENT," +
            "CASE WHEN RN <= 5 THEN DEPARTMENTCODE WHEN RCOUNT = 6 THEN DEPARTMENTCODE ELSE NULL END AS DEPARTMENTCODE,RCOUNT, " +
            " CASE " +
            "WHEN RN <= 5 THEN DEPARTMENTID " +
            " WHEN RCOUNT = 6 THEN DEPARTMENTID " +
            "ELSE -1 " +
            "END AS DEPARTMENTID, " +
            "SUM(TRAVELCOUNT) AS TRAVELCOUNT," +
            "SUM(PENDING) AS PENDING, " +
            "SUM(REFUSED) AS REFUSED, " +
            " SUM(PLANNED) AS PLANNED, " +
            " SUM(ONGOING) AS ONGOING, " +
            " SUM(ENDED) AS ENDED " +
            "FROM RankedCounts " +
            "GROUP BY " +
            "CASE WHEN RN <= 5 THEN DEPARTMENT " +
            " WHEN RCOUNT = 6 THEN DEPARTMENT " +
            "ELSE 'Other' " +
            " END, " +
            "CASE WHEN RN <= 5 THEN DEPARTMENTID " +
            " WHEN RCOUNT = 6 THEN DEPARTMENTID " +
            "ELSE -1 END,RCOUNT," +
            "CASE WHEN RN <= 5 THEN DEPARTMENTCODE WHEN RCOUNT = 6 THEN DEPARTMENTCODE ELSE NULL END) " +
            "SELECT DEPARTMENT, DEPARTMENTID, DEPARTMENTCODE,RCOUNT, SUM(TRAVELCOUNT) AS TRAVELCOUNT," +
            "SUM(PENDING) AS PENDING, " +
            "SUM(REFUSED) AS REFUSED, " +
            " SUM(PLANNED) AS PLANNED, " +
            " SUM(ONGOING) AS ONGOING, " +
            " SUM(ENDED) AS ENDED FROM Aggregated GROUP BY DEPARTMENT,DEPARTMENTID,RCOUNT,DEPARTMENTCODE " +
            " ORDER BY CASE WHEN DEPARTMENT = 'Other' THEN 6 " +
            "ELSE (SELECT MIN(RN) FROM RankedCounts WHERE DEPARTMENT = Aggregated.DEPARTMENT) END ");

    /**
     * Inner joins drop travels whose user, site, company or department row is missing, while the
     * GSM line join is LEFT so travels without a matching line still count; the d, s and c aliases
     * are what the Counts select and sortLine refer to.
     */
    private final StringBuilder joinQuery = new StringBuilder("JOIN Users u ON t.USERID = u.USERID " +
            "JOIN Sites s ON t.SITEID = s.SITEID  " +
            "JOIN Company c on t.COMPANYID = C.COMPANYID " +
            "JOIN Department d ON t.DEPARTMENTID = d.DEPARTMENTID " +
            "LEFT JOIN AllGSMLines AL ON AL.GSMNO = t.GSMNO ");

    /**
     * Groups by site name as well as by department, so a department with travels at several sites
     * yields one Counts row per site.
     */
    private final StringBuilder sortLine = new StringBuilder("GROUP BY d.DEPARTMENTID, s.SITENAME, d.DEPARTMENTNAME," +
            "t.COMPANYID,COMPANYNAME,DEPARTMENTCODE ");

    private final StringBuilder selectAll = new StringBuilder(" SELECT * ");

    private final StringBuilder fromCounts = new StringBuilder(" FROM Counts ");

    /**
     * Wraps Counts so that caller formulas can be added as extra columns computed over the
     * per-department counts.
     */
    private final StringBuilder customColumns = new StringBuilder(" customColumns As ( ");

    /**
     * total adds RCOUNT to every row after the min/max filter, so each page of the list carries
     * the full number of matching rows for the pager.
     */
    private final StringBuilder total = new StringBuilder(" total As ( ");

    private final StringBuilder fromCustomColumns = new StringBuilder(" FROM customColumns ");
    private final StringBuilder fromTotal = new StringBuilder(" FROM total ");

    private final StringBuilder rCount = new StringBuilder(", COUNT(*) OVER () AS RCOUNT ");


    private final StringBuilder closingBracket = new StringBuilder(") ");
    /**
     * Ends a CTE and leaves the comma for the next one; closingBracket instead ends the last CTE
     * before the main SELECT.
     */
    private final StringBuilder closingBracketThen = new StringBuilder("), ");

    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");

    /**
     * Collapses total into one row of sums. Without GROUP BY it returns a single row even when no
     * department matches, in which case the sums are NULL. RCOUNT is identical on every row, so
     * MAX simply carries it through.
     */
    private final StringBuilder grandTotal = new StringBuilder(" SELECT " +
            "SUM(TRAVELCOUNT) AS TRAVELCOUNT," +
            " SUM(PENDING) AS PENDING," +
            " SUM(REFUSED) AS REFUSED," +
            " SUM(PLANNED) AS PLANNED," +
            " SUM(ONGOING) AS ONGOING," +
            " SUM(ENDED) AS ENDED, MAX(RCOUNT) AS RCOUNT ");


    /**
     * Returns the list of travels count for each department.
     *
     * @param request       The request object
     * @param showDetail Parameter to show the department code if it is not null
     * @return List<TravelsReportResponse>
     */
    @Override
    public List<TravelsReportResponse> getTravelsList(OrganizationGsm request, Integer showDetail) {
        ContextManager.get().getUser();
        LocalDate currentDate = LocalDate.now();
        var mapParams = new MapSqlParameterSource();
        var query = new StringBuilder();

        // Strip the descending prefix to get the plain sort key
        var tempSort = request.getSort();
        // Only the column name is needed for matching in setOrderAndSort, since the direction is
        // read later from the unstripped request.getSort(); for example, "-pending" becomes
        // "pending".
        if (!Objects.isNull(request.getSort()) && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        }

        var customColumnFormulasAndNames = new StringBuilder();
        // Each definition adds ", <formula> <placeholder>" to the customColumns select, so the
        // formula is evaluated per Counts row and read back by its placeholder name. Every
        // definition is added here even though the mapper reads only the first five.
        if (request.isHasCustomColumnDefinitions()) {
            for (var customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndNames
                        .append(", ")
                        .append(customColumnDefinition.getColumnFormula())
                        .append(" ")
                        .append(customColumnDefinition.getColumnPlaceholderName());
            }
        }

        // Fragment order matters. The filter and status clauses must fall between the joins and
        // GROUP BY. The min/max WHERE must come right after FROM customColumns inside total, so
        // that RCOUNT counts only the rows that are kept.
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
                .append(selectAll).append(fromTotal);

        // OFFSET/FETCH needs an ORDER BY, which setOrderAndSort always supplies through its
        // default. Page is 1-based: page 3 with perPage 20 skips 40 rows and returns rows 41 to
        // 60.
        query.append(orderBy)
                .append(setOrderAndSort(request, tempSort))
                .append(" OFFSET ")
                .append((request.getPage()-1)*request.getPerPage())
                .append(" ROWS FETCH NEXT ")
                .append(request.getPerPage())
                .append(" ROWS ONLY");

        getLogger().debug("QUERY:: " + query);

        mapParams.addValue("reportDate", currentDate);

        getLogger().debug(this.getParameterString(mapParams));

        return jdbcTemplate.query(query.toString(), (rs, rowNum) -> {
            String name = rs.getObject("DEPARTMENT") == null ? null : rs.getString("DEPARTMENT");
            // getLong yields 0 for SQL NULL, so the explicit null check keeps a missing id null
            // instead of turning it into 0.
            Long value = rs.getObject("DEPARTMENTID") == null ? null : rs.getLong("DEPARTMENTID");

            // With showUnitCode true and a non-empty code, the label gets the code appended; for
            // example, name Sales and code S01 give "Sales (S01)". A null name stays null.
            if(!Objects.isNull(request.getShowUnitCode()) && request.getShowUnitCode()
                    && !StringUtils.isEmpty(rs.getString("DEPARTMENTCODE"))){
                name = name != null ?
                        name.concat(" (").concat(rs.getString("DEPARTMENTCODE")).concat(")") : null;
            }


            // initialization
            var optionalValues = new String[0];
            var numOptionalColumns = 0;

            if (request.isHasCustomColumnDefinitions()) {
                // The response has only five optional slots, so any further definitions are
                // computed by the query but dropped here.
                numOptionalColumns = Math.min(request.getCustomColumnDefinitions().size(), 5);
                optionalValues = new String[numOptionalColumns];
                for (var j = 0; j < numOptionalColumns; j++) {
                    var columnPlaceholderName = request.getCustomColumnDefinitions().get(j).getColumnPlaceholderName();
                    Integer cValue = rs.getObject(columnPlaceholderName) == null ? null : rs.getInt(columnPlaceholderName);
                    // A NULL result stays null and -1 is shown as "-"; any other integer is
                    // rendered as its decimal text.
                    optionalValues[j] = cValue == null ? null : cValue == -1 ? "-" : String.valueOf(cValue);
                }
            }

            return TravelsReportResponse.builder()
                    .organization(ActionableData.builder()
                            .text(name)
                            .values(ReportUtility.buildActionableDataValue("organization","department", name, value))
                            .build())
                    .organizationId(value)
                    .organizationCode(!Objects.isNull(showDetail) ? rs.getObject("DEPARTMENTCODE") == null ? "" : rs.getString("DEPARTMENTCODE") : null)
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

    /**
     * Returns the total count, rCount and grand total data including custom columns
     */
    @Override
    public CountsOfReports getTotal(OrganizationGsm reportInput) {
        // Uses the same CTE chain as getTravelsList but ends in the single-row grandTotal select,
        // which is why queryForObject can expect exactly one row.
        var query = this.reportCountDirectionQueryDelegator(reportInput);

        return jdbcTemplate.queryForObject(query.toString(), (rs, i) -> {
            Object[] grandTotalOptionalValues = new Object[0];
            int numOptionalColumns = 0;
            // customTotals selects how grand totals of custom columns are read. Null or 0 skips
            // them, 1 reads integers, and any other value reads doubles rounded to
            // getDigitsAfterFloatPoint decimals.
            if (reportInput.isHasCustomColumnDefinitions() && Objects.nonNull(reportInput.getCustomTotals())
                    && !reportInput.getCustomTotals().equals(0)) {
                numOptionalColumns = Math.min(reportInput.getCustomColumnDefinitions().size(), 5);
                grandTotalOptionalValues = new Object[numOptionalColumns];
                for (int j = 0; j < numOptionalColumns; j++) {
                    String columnPlaceholderName = reportInput.getCustomColumnDefinitions().get(j).getColumnPlaceholderName();
                    // The aliases carry the GRANDTOTAL prefix added in
                    // reportCountDirectionQueryDelegator; reading the raw object first
                    // distinguishes SQL NULL from a real zero.
                    Object rawValue = rs.getObject("GRANDTOTAL" + columnPlaceholderName);
                    if (rawValue == null) {
                        grandTotalOptionalValues[j] = null;
                    } else {
                        if (reportInput.getCustomTotals().equals(1)) {
                            int intValue = rs.getInt("GRANDTOTAL" + columnPlaceholderName);
                            // A zero total is reported as null, the same as a missing one.
                            grandTotalOptionalValues[j] = (intValue == 0) ? null : intValue;
                        } else {
                            // The double is passed through Formatter as text and parsed back, so
                            // the returned value has the configured number of decimals; a zero
                            // again becomes null.
                            Double doubleValue = Double.valueOf(Formatter.formatFloatingPoint(
                                    String.valueOf(rs.getDouble("GRANDTOTAL" + columnPlaceholderName)),
                                    reportInput.getDigitsAfterFloatPoint()
                            ));
                            grandTotalOptionalValues[j] = doubleValue.equals(0.0) ? null : doubleValue;
                        }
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
    }

    /**
     * To obtain the data of the department graph.
     * @return List<BarChartReportEntity>
     */
    @Override
    public List<BarChartReportEntity> getDepartmentBar(OrganizationGsm request) {
        ContextManager.get().getUser();
        LocalDate currentDate = LocalDate.now();
        var mapParams = new MapSqlParameterSource();
        var query = new StringBuilder();

        // Strip the descending prefix to get the plain sort key
        var tempSort = request.getSort();
        // As in getTravelsList, only the bare column name goes to setOrderAndSort, while the
        // direction comes from the original sort value.
        if (!Objects.isNull(request.getSort()) && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        }

        var customColumnFormulasAndNames = new StringBuilder();
        if (request.isHasCustomColumnDefinitions()) {
            for (var customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndNames
                        .append(", ")
                        .append(customColumnDefinition.getColumnFormula())
                        .append(" ")
                        .append(customColumnDefinition.getColumnPlaceholderName());
            }
        }

        //Created the queries.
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
                .append(rankedCounts);

        // The sort key lands inside ROW_NUMBER() OVER (ORDER BY ...). It therefore decides which
        // five departments are kept and which fall into Other, not the final row order, which the
        // aggregated fragment fixes by rank.
        query.append(setOrderAndSort(request, tempSort))
                .append(rankedCounts2)
                .append(TravelsReportUtility.unitMinMaxValueFilterWhereClause(request))
                .append(aggregated);

        // Paging applies to at most six aggregated rows, so a perPage of 6 or more returns the
        // whole chart on page 1.
        query.append(" OFFSET ").append((request.getPage()-1)*request.getPerPage()).append(" ROWS FETCH NEXT ").append(request.getPerPage()).append(" ROWS ONLY");

        getLogger().debug("QUERYBAR:: " + query);
        mapParams.addValue("reportDate", currentDate);

        getLogger().debug(this.getParameterString(mapParams));

        // Bar rows follow the same label rules as the list but carry no custom columns, and the
        // Other row maps to department id -1.
        return jdbcTemplate.query(query.toString(), (rs, rowNum) -> {
            String name = rs.getObject("DEPARTMENT") == null ? null : rs.getString("DEPARTMENT");

            if(!Objects.isNull(request.getShowUnitCode()) && request.getShowUnitCode()
                    && !StringUtils.isEmpty(rs.getString("DEPARTMENTCODE"))){
                name = name != null ?
                        name.concat(" (").concat(rs.getString("DEPARTMENTCODE")).concat(")") : null;
            }

            return BarChartReportEntity.builder()
                    .departmentName(name)
                    .departmentId(rs.getInt("DEPARTMENTID"))
                    .travelCount(rs.getInt("TRAVELCOUNT"))
                    .pending(rs.getInt("PENDING"))
                    .refused(rs.getInt("REFUSED"))
                    .planned(rs.getInt("PLANNED"))
                    .ongoing(rs.getInt("ONGOING"))
                    .ended(rs.getInt("ENDED"))
                    .rCount(rs.getLong("RCOUNT"))
                    .build();
        });
    }

    // Builds the totals query, including the grand totals of the custom columns
    private StringBuilder reportCountDirectionQueryDelegator(OrganizationGsm request) {
        var query = new StringBuilder();

        var customColumnFormulasAndNames = new StringBuilder();
        var customGrandTotalColumnNames = new StringBuilder();
        if (request.isHasCustomColumnDefinitions()) {
            for (var customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndNames
                        .append(", ")
                        .append(customColumnDefinition.getColumnFormula())
                        .append(" ")
                        .append(customColumnDefinition.getColumnPlaceholderName());
                // Each definition also contributes its grand-total formula aliased as GRANDTOTAL
                // plus the placeholder, evaluated over total; getTotal reads these aliases back,
                // so the prefix must match on both sides.
                customGrandTotalColumnNames
                        .append(", ")
                        .append(customColumnDefinition.getGrandTotalColumnFormula())
                        .append(" GRANDTOTAL")
                        .append(customColumnDefinition.getColumnPlaceholderName());
            }
        }

        // The fragments follow the getTravelsList order exactly up to closingBracket, which keeps
        // the totals in step with the rows the list pages through; only the final SELECT differs.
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
                .append(closingBracketThen).append(total).append(selectAll)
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
     * Builds the column and direction used for ordering. (Default: department ascending)
     * @param request -> Object Input with data such as 'sort', 'hasCustomColumnDefinitions', 'customColumnDefinition'
     * @param sort -> 'travelCount', 'pending' etc.
     * @return StringBuilder object holding the order key, e.g. " TRAVELCOUNT DESC"
     */
    private StringBuilder setOrderAndSort(OrganizationGsm request, String sort) {
        var orderKey = new StringBuilder();

        // A null sort falls through to the default, giving DEPARTMENT ASC. The direction always
        // comes from request.getSort(), which still carries its '-' prefix; for example,
        // "-travelCount" gives " TRAVELCOUNT DESC".
        switch (sort == null ? "" : sort) {
            case "organization" -> orderKey.append(" DEPARTMENT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            case "organizationCode" -> orderKey.append(" DEPARTMENTCODE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            case "travelCount" -> orderKey.append(" TRAVELCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            case "pending" -> orderKey.append(" PENDING ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            case "refused" -> orderKey.append(" REFUSED ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            case "planned" -> orderKey.append(" PLANNED ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            case "ongoing" -> orderKey.append(" ONGOING ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            case "ended" -> orderKey.append(" ENDED ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            default -> {
                // An optionalN key is accepted only when some definition uses that placeholder,
                // because otherwise no such column exists in customColumns; any unmatched key
                // falls back to DEPARTMENT ASC.
                if (request.isHasCustomColumnDefinitions()) {
                    if ("optional1".equals(sort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional1"))) {
                        // No leading space is needed here because both ORDER BY fragments that
                        // precede the key already end in a space.
                        orderKey.append("optional1").append(request.getSort().startsWith("-") ? " DESC" : " ASC");
                    } else if ("optional2".equals(sort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional2"))) {
                        orderKey.append("optional2").append(request.getSort().startsWith("-") ? " DESC" : " ASC");
                    } else if ("optional3".equals(sort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional3"))) {
                        orderKey.append("optional3").append(request.getSort().startsWith("-") ? " DESC" : " ASC");
                    } else if ("optional4".equals(sort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional4"))) {
                        orderKey.append("optional4").append(request.getSort().startsWith("-") ? " DESC" : " ASC");
                    } else if ("optional5".equals(sort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional5"))) {
                        orderKey.append("optional5").append(request.getSort().startsWith("-") ? " DESC" : " ASC");
                    } else {
                        orderKey.append(" DEPARTMENT ASC");
                    }
                } else {
                    orderKey.append(" DEPARTMENT ").append("ASC");
                }
            }
        }
        return orderKey;
    }

    /**
     * Builds the where clause condition for the status values in the request object.
     * <p>
     * - Status requests present => <code>" AND ( ... OR ... )"</code>, one condition per status
     * - No status request       => empty
     */
    private StringBuilder statusClause(OrganizationGsm request) {
        var condition = new StringBuilder();

        // A null or empty status list returns an empty builder, so nothing is added to the
        // conditions.
        if (!Objects.isNull(request.getStatus()) && !request.getStatus().isEmpty()) {
            // Starts with AND, so it can only follow a clause that already holds a WHERE
            // condition; the alternatives are ORed inside one pair of parentheses.
            condition.append(" AND (");

            for (var i = 0; i < request.getStatus().size(); i++) {
                if (i > 0) {
                    condition.append(" OR ");
                }
                var status = request.getStatus().get(i);
                // Status 2 also matches status-1 travels whose start has passed, mirroring
                // REFUSED, while status 1 keeps only those whose start is still ahead, as PENDING
                // does. For example, the list [1, 5] gives " AND ( (STATUSVALUE = 1 AND
                // t.STARTDATE >= GETDATE())  OR  STATUSVALUE = 5)".
                if (status == 2) {
                    condition.append(" (STATUSVALUE = 2 OR (STATUSVALUE = 1 AND t.STARTDATE < GETDATE())) ");
                } else if (status == 1) {
                    condition.append(" (STATUSVALUE = 1 AND t.STARTDATE >= GETDATE()) ");
                } else {
                    // Other values, such as 4, 5 or 6, are compared directly with the computed
                    // STATUSVALUE.
                    condition.append(" STATUSVALUE = ").append(status);
                }
            }
            condition.append(")");
        }
        return condition;
    }

    @FunctionalInterface
    interface ResultSetProcessor {
        Object process() throws SQLException;
    }

}
