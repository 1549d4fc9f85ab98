/*
 * Builds and runs SQL Server report queries that count travel records per site and split them into
 * pending, refused, planned, ongoing and ended buckets, then maps the rows into report objects.
 * Every query starts from the same fixed fragment fields: a UniqueTravels CTE that derives a
 * status value, a Counts CTE grouped per site, and a customColumns CTE that adds caller-supplied
 * formulas. After that shared prefix, each method ends the query its own way: a paged table, a
 * paged top-five bar chart, or a single grand-total row. Filter text from the injected selector,
 * statusClause and the min/max where clause is placed between the joins and the GROUP BY. The
 * fragment fields are only appended into a fresh builder on each call and are never changed.
 */
package com.evberex.communicationsuite.repositories.reports.tavels;

import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.TravelsReportResponse;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.filters.reports.TravelsReportFilterSelector;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.settings.OrganizationGsm;
import com.evberex.communicationsuite.repositories.interfaces.reports.travels.ITravelsSiteRepository;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.reports.TravelsReportUtility;

import java.time.LocalDate;
import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;
import org.springframework.util.StringUtils;

/**
 * Spring repository bean whose JdbcTemplate and filter selector are supplied through the
 * constructor at the end of the class.
 */
@Repository
public class TravelsSiteRepository implements ITravelsSiteRepository, LoggerSupport {

    /**
     * Produces the filter text placed right after the joins; all three query builders call it with
     * the request and false.
     */
    private TravelsReportFilterSelector filterSelector;

    /**
     * Runs the assembled SQL text; each call passes only the string and a row mapper, with no
     * parameter source.
     */
    private JdbcTemplate jdbcTemplate;

    private final StringBuilder selectLine = new StringBuilder(" DECLARE @reportDate DATE = GETDATE(); " +
            "WITH UniqueTravels AS ( " +
            "SELECT DISTINCT USERID,GSMNO, STARTDATE, ENDDATE, COUNTRYCODE,CREATEDATETIME, STATUS, SITEID, DEPARTMENTID, COMPANYID, NOTES, LINETYPE, " +
            "CASE " +
            "WHEN STATUS = 1 THEN 1 " + // Pending
            " WHEN STATUS = 2 THEN 2 " + // Refused
            "WHEN STATUS IN (3, 4) THEN CASE " +
            "WHEN @reportDate < STARTDATE THEN 4 " + // Planned
            "WHEN @reportDate > ENDDATE THEN 6 " + // Ended
            "WHEN @reportDate >= STARTDATE AND @reportDate <= ENDDATE THEN 5 " + // Ongoing
            "END " +
            "END AS STATUSVALUE " +
            "FROM Travels WITH (NOLOCK) ),");

    /**
     * Start of the Counts CTE, made one row per site by the sortLine grouping. A null site name,
     * or one equal to the fixed literal, is replaced by the company name plus a fixed suffix.
     * TRAVELCOUNT counts the joined travel rows of each site.
     */
    private final StringBuilder count = new StringBuilder("Counts AS (SELECT " +
            "s.SITEID, " +
            "CASE WHEN S.SITENAME IS NULL OR S.SITENAME = 'Tanımsız' THEN CONCAT(COMPANYNAME, ', ???') ELSE S.SITENAME END AS SITE," +
            "SITECODE,t.COMPANYID, " +
            "COUNT(s.SITEID) AS TRAVELCOUNT, ");

    /**
     * Bucket sums for each site group; this also closes the select list and names UniqueTravels as
     * t. A STATUS 1 travel whose start date has already passed is counted as refused, not pending,
     * which statusClause mirrors. Accepted travels (STATUS 3 or 4) are split into PLANNED, ONGOING
     * and ENDED by comparing their dates with GETDATE().
     */
    private final StringBuilder travelStatusForChart = new StringBuilder("" +
            "SUM(CASE WHEN t.STATUS = 1 AND t.STARTDATE >= GETDATE() THEN 1 ELSE 0 END) AS PENDING, " +
            "SUM(CASE WHEN t.STATUS = 1 AND t.STARTDATE < GETDATE() THEN 1 ELSE 0 END + " +
            "CASE WHEN t.STATUS = 2 THEN 1 ELSE 0 END) AS REFUSED, " +
            "SUM(CASE WHEN t.STATUS IN (3, 4) AND t.STARTDATE > GETDATE() THEN 1 ELSE 0 END) AS PLANNED, " +
            "SUM(CASE WHEN t.STATUS IN (3, 4) AND t.STARTDATE <= GETDATE() AND t.ENDDATE >= GETDATE() THEN 1 ELSE 0 END) AS ONGOING, " +
            "SUM(CASE WHEN t.STATUS IN (3, 4) AND t.ENDDATE < GETDATE() THEN 1 ELSE 0 END) AS ENDED  FROM UniqueTravels t ");

    /**
     * Opens the bar chart's RankedCounts CTE. The ORDER BY key from setOrderAndSort is inserted
     * right after this fragment, so RN follows the sort the user chose.
     */
    private final StringBuilder rankedCounts = new StringBuilder(" RankedCounts AS (  SELECT *, " +
            "ROW_NUMBER() OVER (ORDER BY ");

    /**
     * Closes the window and adds RCOUNT. Window functions are computed after WHERE, so RCOUNT
     * counts only the customColumns rows that pass the min/max where clause appended next.
     */
    private final StringBuilder rankedCounts2 = new StringBuilder(" ) AS RN ," +
            "COUNT(*) OVER ()   AS RCOUNT FROM customColumns  ");

    /**
     * Collapses ranked sites into at most six bars. Rows with RN up to 5 keep their own site, and
     * when RCOUNT is exactly 6 the sixth row keeps its own bar too. Otherwise every row from RN 6
     * on is merged into 'Other', with SITEID -1 and a null SITECODE. Example: eight sites give
     * five bars plus an 'Other' bar summing the last three. The final ORDER BY keeps the ranked
     * order and puts 'Other' at position 6.
     */
    private final StringBuilder aggregated = new StringBuilder(" ), Aggregated AS ( SELECT " +
            "CASE WHEN RN <= 5 THEN SITE " +
            "WHEN RCOUNT = 6 THEN SITE " +
            "ELSE 'Other' " +
            "END AS SITE,CASE WHEN RN <= 5 THEN SITECODE WHEN RCOUNT = 6 THEN SITECODE ELSE NULL END AS SITECODE,RCOUNT,  " +
            "CASE WHEN RN <= 5 THEN SITEID " +
            " WHEN RCOUNT = 6 THEN SITEID " +
            "ELSE -1 " +
            "END AS SITEID, " +
            "SUM(TRAVELCOUNT) AS TRAVELCOUNT,SUM(PENDING) AS PENDING, SUM(REFUSED) AS REFUSED,  SUM(PLANNED) AS PLANNED,  SUM(ONGOING) AS ONGOING,  SUM(ENDED) AS ENDED " +
            "FROM RankedCounts " +
            "GROUP BY " +
            "CASE WHEN RN <= 5 THEN SITE  WHEN RCOUNT = 6 THEN SITE ELSE 'Other'  END, " +
            "CASE WHEN RN <= 5 THEN SITEID  WHEN RCOUNT = 6 THEN SITEID ELSE -1 END,RCOUNT," +
            "CASE WHEN RN <= 5 THEN SITECODE WHEN RCOUNT = 6 THEN SITECODE ELSE NULL END) " +
            "SELECT " +
            "SITE, " +
            "SITEID,SITECODE, RCOUNT, " +
            "SUM(TRAVELCOUNT) AS TRAVELCOUNT,SUM(PENDING) AS PENDING, SUM(REFUSED) AS REFUSED,  SUM(PLANNED) AS PLANNED,  SUM(ONGOING) AS ONGOING,  SUM(ENDED) AS ENDED " +
            "FROM Aggregated " +
            "GROUP BY " +
            "SITE,SITEID,RCOUNT,SITECODE  " +
            "ORDER BY " +
            "CASE WHEN SITE = 'Other' THEN 6 " +
            "ELSE (SELECT MIN(RN) FROM RankedCounts WHERE SITE = Aggregated.SITE) " +
            "END ");
    /**
     * Inner joins keep only travels whose user, site, company and department rows exist. The GSM
     * line table is left-joined, so travels without a matching line stay in the counts.
     */
    private final StringBuilder joinQuery = new StringBuilder("JOIN Users u ON t.USERID = u.USERID " +
            "JOIN Sites s ON t.SITEID = s.SITEID " +
            " JOIN Company c on t.COMPANYID = C.COMPANYID JOIN Department d ON t.DEPARTMENTID = d.DEPARTMENTID " +
            "LEFT JOIN AllGSMLines AL ON AL.GSMNO = t.GSMNO ");
    /**
     * Groups Counts to one row per site and company. Every non-aggregated column in the count
     * fragment must appear in this list.
     */
    private final StringBuilder sortLine = new StringBuilder("GROUP BY s.SITENAME, s.SITEID,t.COMPANYID,COMPANYNAME,SITECODE ");
    private final StringBuilder selectAll = new StringBuilder(" SELECT * ");
    private final StringBuilder fromCounts = new StringBuilder(" FROM Counts ");

    /**
     * The customColumns CTE repeats every Counts column and adds each caller formula, aliased by
     * its placeholder name.
     */
    private final StringBuilder customColumns = new StringBuilder(" customColumns As ( ");
    /**
     * The total CTE adds RCOUNT and applies the min/max where clause to customColumns.
     */
    private final StringBuilder total = new StringBuilder(" total As ( ");
    private final StringBuilder fromCustomColumns = new StringBuilder(" FROM customColumns ");
    private final StringBuilder fromTotal = new StringBuilder(" FROM total ");
    /**
     * RCOUNT has the same value on every row: the number of rows left after filtering, which the
     * callers use as the total row count for paging.
     */
    private final StringBuilder rCount = new StringBuilder(", COUNT(*) OVER () AS RCOUNT ");
    private final StringBuilder closingBracket = new StringBuilder(") ");
    /**
     * Closes a CTE and lets the next one follow after the comma.
     */
    private final StringBuilder closingBracketThen = new StringBuilder("), ");
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");

    /**
     * Grand-total select over the total CTE. Every row of total carries the same RCOUNT, so
     * MAX(RCOUNT) returns that shared count. Custom grand-total expressions and FROM total are
     * appended after it.
     */
    private final StringBuilder grandTotal = new StringBuilder(" SELECT " +
            "SUM(TRAVELCOUNT) AS TRAVELCOUNT," +
            " SUM(PENDING) AS PENDING," +
            " SUM(REFUSED) AS REFUSED, " +
            "SUM(PLANNED) AS PLANNED, " +
            "SUM(ONGOING) AS ONGOING, " +
            "SUM(ENDED) AS ENDED, " +
            "MAX(RCOUNT) AS RCOUNT ");

    /**
     * Returns one page of per-site rows for the table view, including up to five custom column
     * values. showDetail only decides whether organizationCode is filled.
     */
    @Override
    public List<TravelsReportResponse> getTravelsList(final OrganizationGsm request,
                                                      final Integer showDetail) {
        final LocalDate currentDate = LocalDate.now();
        final MapSqlParameterSource mapParams = new MapSqlParameterSource();

        StringBuilder query = new StringBuilder();

        // -ORGANIZATION_NAME -> ORGANIZATION_NAME
        String tempSort = request.getSort();
        // Sort keys arrive as a field name, with a leading minus for descending. The minus is
        // stripped here for matching, and setOrderAndSort reads the original value again for the
        // direction. Example: "-pending" matches "pending" and sorts DESC.
        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        }

        final StringBuilder customColumnFormulasAndNames = new StringBuilder();

        if (request.isHasCustomColumnDefinitions()) {

            // Each definition is appended as ", formula placeholder", so its formula becomes a
            // column aliased by the placeholder name. All definitions go into the SQL, even past
            // the five the mapper reads.
            for (final CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {

                customColumnFormulasAndNames
                        .append(", ")
                        .append(customColumnDefinition.getColumnFormula())
                        .append(" ")
                        .append(customColumnDefinition.getColumnPlaceholderName());
            }
        }
        // The order of these appends matters. The filter and status text must sit between the
        // joins and the GROUP BY. The min/max clause must follow FROM customColumns inside total,
        // so that each closing bracket ends the CTE it belongs to.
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
        // OFFSET/FETCH paging needs the ORDER BY just before it. Example: page 3 with 20 per page
        // gives OFFSET 40 ROWS FETCH NEXT 20 ROWS ONLY, and page 1 gives OFFSET 0.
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
                (resultSet, rowNum) -> {

                    // getObject is checked before getString so that a SQL NULL site name stays
                    // null.
                    String name = resultSet.getObject("SITE") == null ? null : resultSet.getString("SITE");

                    // getLong returns 0 for SQL NULL, so getObject is checked first to keep a null
                    // id distinct from 0.
                    Long value = resultSet.getObject("SITEID") == null ? null : resultSet.getLong("SITEID");

                    // When showUnitCode is true and the site code is not empty, the code is
                    // appended in brackets. Example: "Site A" with code "S1" becomes "Site A
                    // (S1)".
                    if (Objects.nonNull(request.getShowUnitCode()) && request.getShowUnitCode()) {

                        if (!StringUtils.isEmpty(resultSet.getString("SITECODE")))
                            name = name != null ? name.concat(" (").concat(resultSet.getString("SITECODE")).concat(")") : null;
                    }

                    String[] optionalValues = new String[0];

                    var numOptionalColumns = 0;
                    // Only the first five definitions are read, one for each optional field on the
                    // response.
                    if (request.isHasCustomColumnDefinitions()) {

                        // Custom column sayısı "5" üzerinde ise "5" adet custom column görüntülenebilecek şekilde limitleniyor.
                        numOptionalColumns = Math.min(request.getCustomColumnDefinitions().size(), 5);

                        optionalValues = new String[numOptionalColumns];

                        for (var j = 0; j < numOptionalColumns; j++) {

                            final var columnPlaceholderName = request.getCustomColumnDefinitions().get(j).getColumnPlaceholderName();

                            // getInt would turn SQL NULL into 0, so NULL is kept as null through
                            // the getObject check.
                            final Integer cValue = resultSet.getObject(columnPlaceholderName) == null ? null : resultSet.getInt(columnPlaceholderName);


                            // A value of -1 is shown as "-", and any other value as its decimal
                            // text. Example: 12 becomes "12".
                            optionalValues[j] = cValue == null ? null : cValue == -1 ? "-" : String.valueOf(cValue);
                        }
                    }
                    // The organization's actionable data is built from the display name (including
                    // any code suffix) and the site id. When showDetail is given, a null SITECODE
                    // is reported as an empty string.
                    return
                            TravelsReportResponse
                                    .builder()
                                    .organization(ActionableData
                                            .builder()
                                            .text(name)
                                            .values(
                                                    ReportUtility.buildActionableDataValue("organization", "site", name, value)
                                            ).build())
                                    .organizationId(value)
                                    .travelCount(resultSet.getInt("TRAVELCOUNT"))
                                    .organizationCode(Objects.nonNull(showDetail) ? resultSet.getObject("SITECODE") == null ? "" : resultSet.getString("SITECODE") : null)
                                    .pending(resultSet.getInt("PENDING"))
                                    .refused(resultSet.getInt("REFUSED"))
                                    .planned(resultSet.getInt("PLANNED"))
                                    .ongoing(resultSet.getInt("ONGOING"))
                                    .ended(resultSet.getInt("ENDED"))
                                    .rCount(resultSet.getLong("RCOUNT"))
                                    .optional1(numOptionalColumns >= 1 ? optionalValues[0] : null)
                                    .optional2(numOptionalColumns >= 2 ? optionalValues[1] : null)
                                    .optional3(numOptionalColumns >= 3 ? optionalValues[2] : null)
                                    .optional4(numOptionalColumns >= 4 ? optionalValues[3] : null)
                                    .optional5(numOptionalColumns >= 5 ? optionalValues[4] : null)
                                    .build();
                });
    }

    /**
     * Returns the grand totals for the same filtered set that getTravelsList pages through. The
     * aggregate select always yields one row, which queryForObject requires.
     */
    @Override
    public CountsOfReports getTotal(final OrganizationGsm reportInput) {
        StringBuilder query = reportCountDirectionQueryDelegator(reportInput);

        return jdbcTemplate.queryForObject(
                query.toString(),
                (rs, rowNum) -> {

                    Object[] grandTotalOptionalValues = new Object[0];
                    var numOptionalColumns = 0;

                    // Custom totals are read only when customTotals is set and not 0. A value of 1
                    // means integer totals, and any other value means floating-point totals
                    // formatted to digitsAfterFloatPoint.
                    if (reportInput.isHasCustomColumnDefinitions() && Objects.nonNull(reportInput.getCustomTotals()) && !reportInput.getCustomTotals().equals(0)) {

                        // Custom column sayısı "5" üzerinde ise "5" adet custom column görüntülenebilecek şekilde limitleniyor.
                        numOptionalColumns = Math.min(reportInput.getCustomColumnDefinitions().size(), 5);

                        grandTotalOptionalValues = new Object[numOptionalColumns];

                        for (var j = 0; j < numOptionalColumns; j++) {

                            final var columnPlaceholderName = reportInput.getCustomColumnDefinitions().get(j).getColumnPlaceholderName();

                            // The alias GRANDTOTAL plus the placeholder name matches how
                            // reportCountDirectionQueryDelegator names the grand-total columns.
                            final var rawValue = rs.getObject("GRANDTOTAL" + columnPlaceholderName);

                            if (rawValue == null) {
                                grandTotalOptionalValues[j] = null;
                            } else {

                                if (reportInput.getCustomTotals().equals(1)) {

                                    final var intValue = rs.getInt("GRANDTOTAL" + columnPlaceholderName);
                                    // An integer total of 0 is reported as null, the same as SQL
                                    // NULL.
                                    grandTotalOptionalValues[j] = intValue == 0 ? null : intValue;
                                } else {

                                    // The double is turned into text, passed through Formatter
                                    // with the configured digit count, and parsed back. A result
                                    // of 0.0 then becomes null.
                                    final var doubleValue = Double.valueOf((Formatter.formatFloatingPoint(String.valueOf(rs.getDouble("GRANDTOTAL" + columnPlaceholderName)), reportInput.getDigitsAfterFloatPoint())));

                                    grandTotalOptionalValues[j] = doubleValue.equals(0.0) ? null : doubleValue;
                                }
                            }
                        }
                    }

                    // Counts are read as long values. RCOUNT gives the number of site rows after
                    // filtering, for paging.
                    return CountsOfReports
                            .builder()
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
                }
        );
    }

    /**
     * Returns the bar chart rows: the top five sites by the chosen sort plus an 'Other' bar, as
     * built by the rankedCounts and aggregated fragments.
     */
    @Override
    public List<BarChartReportEntity> getSiteBar(final OrganizationGsm request) {
        final LocalDate currentDate = LocalDate.now();
        final MapSqlParameterSource mapParams = new MapSqlParameterSource();

        StringBuilder query = new StringBuilder();

        // -ORGANIZATION_NAME -> ORGANIZATION_NAME
        String tempSort = request.getSort();
        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        }

        final StringBuilder customColumnFormulasAndNames = new StringBuilder();

        if (request.isHasCustomColumnDefinitions()) {

            for (final CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {

                customColumnFormulasAndNames
                        .append(", ")
                        .append(customColumnDefinition.getColumnFormula())
                        .append(" ")
                        .append(customColumnDefinition.getColumnPlaceholderName());
            }
        }
        // Shares the CTE prefix with getTravelsList. After customColumns, the sort key goes inside
        // RankedCounts rather than at the end, and the min/max clause filters customColumns
        // directly.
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
        // OFFSET follows the ORDER BY at the end of the aggregated fragment. At most six rows come
        // out, so page 1 with 10 per page returns every bar.
        query.append(" OFFSET ")
                .append((request.getPage() - 1) * request.getPerPage())
                .append(" ROWS FETCH NEXT ")
                .append(request.getPerPage())
                .append(" ROWS ONLY");
        getLogger().debug("QUERYBAR:: " + query);
        mapParams.addValue("reportDate", currentDate);
        getLogger().debug(getParameterString(mapParams));
        return jdbcTemplate.query(query.toString(),
                (resultSet, rowNum) -> {

                    String name = resultSet.getObject("SITE") == null ? null : resultSet.getString("SITE");

                    if (Objects.nonNull(request.getShowUnitCode()) && request.getShowUnitCode()) {

                        if (!StringUtils.isEmpty(resultSet.getString("SITECODE")))
                            name = name != null ? name.concat(" (").concat(resultSet.getString("SITECODE")).concat(")") : null;
                    }

                    // getInt yields 0 for a NULL SITEID. The 'Other' bar carries -1.
                    return BarChartReportEntity
                            .builder()
                            .siteName(name)
                            .siteId(resultSet.getInt("SITEID"))
                            .travelCount(resultSet.getInt("TRAVELCOUNT"))
                            .pending(resultSet.getInt("PENDING"))
                            .refused(resultSet.getInt("REFUSED"))
                            .planned(resultSet.getInt("PLANNED"))
                            .ongoing(resultSet.getInt("ONGOING"))
                            .ended(resultSet.getInt("ENDED"))
                            .rCount(resultSet.getLong("RCOUNT"))
                            .build();
                });
    }

    /**
     * Builds the grand-total query. It shares the CTE chain with getTravelsList up to total, then
     * uses the grandTotal select with no ORDER BY or OFFSET, so the totals cover every filtered
     * row rather than a single page.
     */
    private StringBuilder reportCountDirectionQueryDelegator(final OrganizationGsm request) {
        StringBuilder query = new StringBuilder();

        final StringBuilder customColumnFormulasAndNames = new StringBuilder();
        final StringBuilder customGrandTotalColumnNames = new StringBuilder();

        if (request.isHasCustomColumnDefinitions()) {

            for (final CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {

                customColumnFormulasAndNames
                        .append(", ")
                        .append(customColumnDefinition.getColumnFormula())
                        .append(" ")
                        .append(customColumnDefinition.getColumnPlaceholderName());

                // Each grand-total formula is aliased GRANDTOTAL plus the placeholder name, the
                // name getTotal reads back.
                customGrandTotalColumnNames
                        .append(", ")
                        .append(customColumnDefinition.getGrandTotalColumnFormula())
                        .append(" GRANDTOTAL")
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
     * Maps a stripped sort key to ORDER BY text, taking the direction from the original request
     * sort. Example: "-travelCount" gives " TRAVELCOUNT DESC". An unknown key, a null key, or a
     * custom key with no matching definition falls back to SITE ASC.
     */
    private StringBuilder setOrderAndSort(final OrganizationGsm request, final String sort) {
        StringBuilder orderKey = new StringBuilder();
        // A switch on a null String throws NullPointerException, so a null sort is mapped to ""
        // and falls into the default branch.
        switch (sort == null ? "" : sort) {
            case "organization" -> orderKey.append(" SITE ").append((request.getSort().startsWith("-") ? "DESC" : "ASC"));
            case "organizationCode" -> orderKey.append(" SITECODE ").append((request.getSort().startsWith("-") ? "DESC" : "ASC"));
            case "travelCount" -> orderKey.append(" TRAVELCOUNT ").append((request.getSort().startsWith("-") ? "DESC" : "ASC"));
            case "pending" -> orderKey.append(" PENDING ").append((request.getSort().startsWith("-") ? "DESC" : "ASC"));
            case "refused" -> orderKey.append(" REFUSED ").append((request.getSort().startsWith("-") ? "DESC" : "ASC"));
            case "planned" -> orderKey.append(" PLANNED ").append((request.getSort().startsWith("-") ? "DESC" : "ASC"));
            case "ongoing" -> orderKey.append(" ONGOING ").append((request.getSort().startsWith("-") ? "DESC" : "ASC"));
            case "ended" -> orderKey.append(" ENDED ").append((request.getSort().startsWith("-") ? "DESC" : "ASC"));
            default -> {

                // An optionalN key is accepted only when some definition uses that placeholder, so
                // the ORDER BY names only columns that exist in customColumns.
                if (request.isHasCustomColumnDefinitions()) {

                    // "Optional" ile başlayıp diğer karakterler numerik olan nitel değer.
                    if (("optional1".equals(sort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional1")))) {
                        orderKey.append("optional1").append(request.getSort().startsWith("-") ? " DESC" : " ASC");
                    } else if (("optional2".equals(sort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional2")))) {
                        orderKey.append("optional2").append(request.getSort().startsWith("-") ? " DESC" : " ASC");
                    } else if (("optional3".equals(sort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional3")))) {
                        orderKey.append("optional3").append(request.getSort().startsWith("-") ? " DESC" : " ASC");
                    } else if (("optional4".equals(sort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional4")))) {
                        orderKey.append("optional4").append(request.getSort().startsWith("-") ? " DESC" : " ASC");
                    } else if (("optional5".equals(sort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional5")))) {
                        orderKey.append("optional5").append(request.getSort().startsWith("-") ? " DESC" : " ASC");
                    } else {
                        // Any other key, including an optionalN with no matching definition, sorts
                        // by site name ascending.
                        orderKey.append(" SITE ASC");
                    }
                } else {
                    orderKey.append(" SITE ").append("ASC");
                }
            }
        }
        return orderKey;
    }

    /**
     * Builds an OR-joined status filter on STATUSVALUE. Refused also matches pending travels whose
     * start date has passed, and pending matches only those starting now or later. Any other code
     * is compared directly. Example: [1, 5] gives " AND ( (STATUSVALUE = 1 AND t.STARTDATE >=
     * GETDATE())  OR  STATUSVALUE = 5)".
     */
    private StringBuilder statusClause(final OrganizationGsm request) {

        StringBuilder condition = new StringBuilder();

        // A null or empty status list returns an empty builder, which adds no filter.
        if (Objects.nonNull(request.getStatus()) && !request.getStatus().isEmpty()) {
            // The text starts with AND, so it depends on the preceding filter text having already
            // opened a WHERE.
            condition.append(" AND (");
            for (int i = 0; i < request.getStatus().size(); i++) {
                if (i > 0)
                    condition.append(" OR ");
                // The Short is unboxed for the == comparisons, so a null element in the list
                // throws NullPointerException.
                Short status = request.getStatus().get(i);
                // Refused
                if (status == 2) {
                    condition.append(" (STATUSVALUE = 2 OR (STATUSVALUE = 1 AND t.STARTDATE < GETDATE())) ");
                }
                // Pending
                else if (status == 1) {
                    condition.append(" (STATUSVALUE = 1 AND t.STARTDATE >= GETDATE()) ");
                }
                // Others
                else {
                    condition.append(" STATUSVALUE = ").append(status);
                }
            }
            condition.append(")");
        }

        return condition;
    }

    /**
     * Constructor injection of the two dependencies the query methods use.
     */
    public TravelsSiteRepository(final TravelsReportFilterSelector filterSelector,
                                 final JdbcTemplate jdbcTemplate) {
        this.filterSelector = filterSelector;
        this.jdbcTemplate = jdbcTemplate;
    }
}
