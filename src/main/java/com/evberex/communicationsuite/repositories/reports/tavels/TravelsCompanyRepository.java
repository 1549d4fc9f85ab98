/*
 * Builds and runs SQL Server report queries that count travels per company, split by the status
 * each travel is in on the report date, with optional custom formula columns. Each public method
 * assembles one statement by appending the shared constant fragments in a fixed order: the
 * UniqueTravels CTE, the filtered and grouped per-company CTE, the custom column CTEs, then a
 * final select with paging. The filter WHERE text comes from TravelsReportFilterSelector and
 * statusClause, and the min/max filter from TravelsReportUtility. Rows are mapped straight into
 * list, total, bar and date-bound response objects through JdbcTemplate.
 */
package com.evberex.communicationsuite.repositories.reports.tavels;

import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.DateRangeBounds;
import com.evberex.communicationsuite.models.entities.reports.TravelsReportResponse;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.filters.reports.TravelsReportFilterSelector;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.settings.OrganizationGsm;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.travels.ITravelsCompanyRepository;
import com.evberex.communicationsuite.services.reports.travels.detail.TravelDetailDistributionStrategy;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.reports.TravelsReportUtility;

import java.time.LocalDate;
import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;
import org.springframework.util.StringUtils;

@Repository
@RequiredArgsConstructor
public class TravelsCompanyRepository implements ITravelsCompanyRepository, LoggerSupport {

    /**
     * Supplies the WHERE clause text built from the request. It is inserted right after the joins
     * and before statusClause, whose text starts with AND.
     */
    private final TravelsReportFilterSelector filterSelector;
    private final JdbcTemplate jdbcTemplate;
    /**
     * The rest of the statement must follow this prefix: getTravelsList appends the row limit and
     * a semicolon, so the DECLARE runs before the WITH that selectLine starts.
     */
    private final String declareLimit = " DECLARE @limit INT = ";

    /**
     * Numbers each company's detail rows from 1, largest TRAVELCOUNT first. GroupedDetails then
     * uses these numbers to choose which detail rows keep their own label.
     */
    private final String rankedDetailsStart =
            " RankedDetails AS (" +
                    " SELECT *," +
                    " ROW_NUMBER() OVER (PARTITION BY COMPANYID" +
                    " ORDER BY TRAVELCOUNT DESC) AS ROWNO" +
                    " FROM BaseReport" +
                    " ), ";

    /**
     * Starts with a comma because it follows the TYPE expression in the GroupedDetails select
     * list. It sums every status column so that rows merged into one bucket keep their totals.
     */
    private final String groupedDetailsMetrics =
            " , SUM(TRAVELCOUNT) AS TRAVELCOUNT," +
                    " SUM(PENDING) AS PENDING," +
                    " SUM(REFUSED) AS REFUSED," +
                    " SUM(PLANNED) AS PLANNED," +
                    " SUM(ONGOING) AS ONGOING," +
                    " SUM(ENDED) AS ENDED ";

    /**
     * Every query starts with this fragment, and it ends in a comma, so the next appended text
     * must be another CTE definition. STATUSVALUE maps status 1 and 2 to themselves. For status 3
     * or 4 it gives 4 before STARTDATE, 5 within the range and 6 after ENDDATE, and any other
     * status gives NULL. statusClause filters on this value.
     */
    private final StringBuilder selectLine = new StringBuilder(
            " DECLARE @reportDate DATE = GETDATE();"+
            " WITH UniqueTravels AS (" +
            " SELECT DISTINCT USERID," +
            "GSMNO, " +
            "STARTDATE, " +
            "ENDDATE, " +
            "COUNTRYCODE, " +
            "CREATEDATETIME," +
            "STATUS, " +
            "SITEID, " +
            "DEPARTMENTID, " +
            "COMPANYID, " +
            "NOTES, " +
            " LINETYPE, " +
            "CASE " +
            "WHEN STATUS = 1 THEN 1 " +
            "WHEN STATUS = 2 THEN 2 " +
            "WHEN STATUS IN (3, 4) THEN " +
            "CASE " +
            "WHEN @reportDate < STARTDATE THEN 4 " +
            "WHEN @reportDate > ENDDATE THEN 6 " +
            "WHEN @reportDate >= STARTDATE AND @reportDate <= ENDDATE THEN 5 " +
            "END " +
            "END AS STATUSVALUE " +
            "FROM Travels WITH (NOLOCK) " +
            ")," );
    /**
     * Opens the per-company Counts CTE. TRAVELCOUNT counts joined travel rows, and
     * travelStatusForChart must come straight after it to finish the select list and add the FROM.
     */
    private final StringBuilder count = new StringBuilder("Counts AS (" +
            " SELECT c.COMPANYID, c.COMPANYNAME AS COMPANY," +
            "COMPANYCODE, COUNT(s.SITEID) AS TRAVELCOUNT, ");

    /**
     * Splits TRAVELCOUNT by status as of now. Status 1 counts as PENDING while its start is in the
     * future and as REFUSED once the start has passed, so a status 1 travel that began yesterday
     * adds 1 to REFUSED. Status 3 or 4 is PLANNED, ONGOING or ENDED depending on where the current
     * time falls. The fragment ends with the FROM over UniqueTravels aliased t, so joinQuery must
     * follow.
     */
    private final StringBuilder travelStatusForChart = new StringBuilder(
            "SUM(CASE WHEN t.STATUS = 1 AND t.STARTDATE >= GETDATE() THEN 1 ELSE 0 END) AS PENDING, " +
                    "SUM(CASE WHEN t.STATUS = 1 AND t.STARTDATE < GETDATE() THEN 1 ELSE 0 END + CASE WHEN t.STATUS = 2 THEN 1 ELSE 0 END) AS REFUSED, " +
                    "SUM(CASE WHEN t.STATUS IN (3, 4) AND t.STARTDATE > GETDATE() THEN 1 ELSE 0 END) AS PLANNED, " +
                    "SUM(CASE WHEN t.STATUS IN (3, 4) AND t.STARTDATE <= GETDATE() AND t.ENDDATE >= GETDATE() THEN 1 ELSE 0 END) AS ONGOING, " +
                    "SUM(CASE WHEN t.STATUS IN (3, 4) AND t.ENDDATE < GETDATE() THEN 1 ELSE 0 END) AS ENDED " +
                    " FROM UniqueTravels t "
    );

    /**
     * Split around the sort key: setOrderAndSort's output goes between this fragment and
     * rankedCounts2. The RN column then gives each company's position under the requested sort.
     */
    private final StringBuilder rankedCounts = new StringBuilder(
            " RankedCounts AS ( " +
                    " SELECT *, " +
                    "ROW_NUMBER() OVER " +
                    "(ORDER BY "
    );

    /**
     * RCOUNT repeats the total number of customColumns rows on every row. The WHERE text appended
     * right after limits the rows before both RN and RCOUNT are computed.
     */
    private final StringBuilder rankedCounts2 = new StringBuilder(
            " " +
                    ") AS RN ,COUNT(*) OVER () " +
                    "  AS RCOUNT FROM customColumns " +
                    " "
    );


    /**
     * Keeps the first five companies by RN and folds the rest into one 'Other' row, with COMPANYID
     * -1 and a NULL code. When exactly six rows exist, the sixth keeps its own name instead. So 8
     * rows give five companies plus an 'Other' that sums RN 6 to 8, and 4 rows stay as they are.
     * The final ORDER BY puts 'Other' at position 6 and the others by their RN. Paging is appended
     * after it.
     */
    private final StringBuilder aggregated = new StringBuilder( " ), Aggregated AS ( " +
            "SELECT CASE WHEN RN <= 5 THEN COMPANY " +
            "WHEN RCOUNT = 6 THEN COMPANY " +
            "ELSE 'Other' END AS COMPANY," +
            "CASE WHEN RN <= 5 THEN COMPANYCODE WHEN RCOUNT = 6 THEN COMPANYCODE ELSE NULL END AS COMPANYCODE," +
            "RCOUNT, " +
            " CASE WHEN RN <= 5 THEN COMPANYID " +
            " WHEN RCOUNT = 6 THEN COMPANYID " +
            "ELSE -1 END AS COMPANYID, " +
            "SUM(TRAVELCOUNT) AS TRAVELCOUNT," +
            "SUM(PENDING) AS PENDING, " +
            "SUM(REFUSED) AS REFUSED, " +
            " SUM(PLANNED) AS PLANNED, " +
            " SUM(ONGOING) AS ONGOING, " +
            " SUM(ENDED) AS ENDED " +
            "FROM RankedCounts " +
            "GROUP BY CASE WHEN RN <= 5 THEN COMPANY " +
            " WHEN RCOUNT = 6 THEN COMPANY ELSE 'Other' " +
            " END, " +
            "CASE WHEN RN <= 5 THEN COMPANYID " +
            " WHEN RCOUNT = 6 THEN COMPANYID ELSE -1 " +
            "END,RCOUNT,CASE WHEN RN <= 5 THEN COMPANYCODE WHEN RCOUNT = 6 THEN COMPANYCODE ELSE NULL END) " +
            "SELECT COMPANY, COMPANYID,COMPANYCODE, RCOUNT, SUM(TRAVELCOUNT) AS TRAVELCOUNT," +
            "SUM(PENDING) AS PENDING, " +
            "SUM(REFUSED) AS REFUSED, " +
            " SUM(PLANNED) AS PLANNED, " +
            " SUM(ONGOING) AS ONGOING, " +
            " SUM(ENDED) AS ENDED " +
            "FROM Aggregated " +
            "GROUP BY COMPANY,COMPANYID,RCOUNT,COMPANYCODE " +
            " ORDER BY CASE " +
            "WHEN COMPANY = 'Other' THEN 6 " +
            "ELSE (SELECT MIN(RN) FROM RankedCounts WHERE COMPANY = Aggregated.COMPANY) " +
            "END "
            );

    /**
     * The inner joins keep only travels whose user, site, department and company rows exist. The
     * LEFT JOIN keeps travels that have no matching GSM line. Filter clauses can refer to the
     * aliases u, s, d, c and AL.
     */
    private final StringBuilder joinQuery = new StringBuilder(
            "JOIN Users u ON t.USERID = u.USERID " +
                    "JOIN Sites s ON t.SITEID = s.SITEID " +
                    "JOIN Department d ON t.DEPARTMENTID = d.DEPARTMENTID " +
                    "JOIN Company c ON t.COMPANYID = c.COMPANYID " +
                    "LEFT JOIN AllGSMLines AL ON AL.GSMNO = t.GSMNO ");

    /**
     * This is the GROUP BY for the per-company CTE. It must come after the filter and status
     * clauses, and getTravelsList adds the country column to it in detail mode.
     */
    private final StringBuilder sortLine = new StringBuilder(
            "GROUP BY c.COMPANYID, c.COMPANYNAME,c.COMPANYCODE ");

    /**
     * These builders are only ever passed to append, so their content stays fixed and every call
     * on this shared repository reuses it unchanged.
     */
    private final StringBuilder selectAll = new StringBuilder(" SELECT * ");

    private final StringBuilder fromCounts = new StringBuilder(" FROM Counts ");
    private final StringBuilder customColumns = new StringBuilder(" customColumns As ( ");
    private final StringBuilder total = new StringBuilder(" total As ( ");


    private final StringBuilder fromCustomColumns = new StringBuilder(" FROM customColumns ");

    private final StringBuilder fromTotal = new StringBuilder(" FROM total ");

    /**
     * Adds the filtered row count to the total CTE, so that grandTotal can report it through
     * MAX(RCOUNT).
     */
    private final StringBuilder rCount = new StringBuilder(", COUNT(*) OVER () AS RCOUNT ");

    private final StringBuilder closingBracket = new StringBuilder(") ");

    private final StringBuilder closingBracketThen = new StringBuilder("), ");

    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");

    /**
     * Collapses the total CTE into one row that sums every status over the filtered companies. The
     * count query appends the custom grand total formulas and then FROM total after it.
     */
    private final StringBuilder grandTotal = new StringBuilder(" SELECT SUM(TRAVELCOUNT) AS TRAVELCOUNT, " +
            "SUM(PENDING) AS PENDING, " +
            "SUM(REFUSED) AS REFUSED, " +
            "SUM(PLANNED) AS PLANNED, " +
            "SUM(ONGOING) AS ONGOING, " +
            "SUM(ENDED) AS ENDED, " +
            "MAX(RCOUNT) AS RCOUNT ");

    /**
     * Returns one page of table rows. In country detail mode a page holds whole companies, each
     * split into country rows. Otherwise a page holds one row per company, sorted by the request.
     */
    @Override
    public List<TravelsReportResponse> getTravelsList(OrganizationGsm request, Integer showDetail) {
        StringBuilder query = new StringBuilder();
        // A leading "-" only marks descending order. The bare key is used to pick the column, and
        // setOrderAndSort reads the direction from the original sort string.
        String tempSort = request.getSort();
        // Detail mode is on only when the detail value is exactly "country". Every later detail
        // branch depends on this flag.
        boolean hasDetail = Objects.nonNull(request.getDetail()) && !request.getDetail().isEmpty() && "country".equals(request.getDetail());

        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        }

        // Each definition adds ", formula placeholder", so the placeholder becomes the SQL alias.
        // The row mapper and the optional sort keys read the column back by that same name.
        StringBuilder customColumnFormulasAndNames = new StringBuilder();
        if(request.isHasCustomColumnDefinitions()) {
            for(CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndNames.append(", ").append(customColumnDefinition.getColumnFormula()).append(" ").append(customColumnDefinition.getColumnPlaceholderName());
            }
        }

        if (hasDetail) {
            // The limit is taken from the request row value, and defaults to 5 when that is null.
            query.append(declareLimit).append(Objects.nonNull(request.getRow()) ? request.getRow().intValue() : 5).append("; ");
        }

        query.append(selectLine);
        // In detail mode the grouped rows feed RankedDetails through BaseReport. Otherwise they
        // are the final Counts CTE.
        query.append(hasDetail ? " BaseReport AS ( " : " Counts AS ( ");
        query.append(" SELECT c.COMPANYID, c.COMPANYNAME AS COMPANY, COMPANYCODE, ");

        if (hasDetail) {
            switch (request.getDetail()) {
                case "country":
                    query.append(" CO.COUNTRYNAME AS TYPE ");
                    break;
                case "userType":
                    query.append(" UT.USERTYPENAME AS TYPE ");
                    break;
                case "title":
                    query.append(" T.TITLENAME AS TYPE ");
                    break;
                default:
                    query.append(" 'DIGER' AS TYPE ");
                    break;
            }
        } else {
            // Selecting NULL keeps a TYPE column in both modes, so the shared row mapper can
            // always read TYPE.
            query.append(" NULL AS TYPE ");
        }

        query.append(", COUNT(s.SITEID) AS TRAVELCOUNT, ")
                .append(travelStatusForChart)
                .append(joinQuery);

        // The country join and the matching GROUP BY addition must appear together. Together they
        // give one row for each company and country pair.
        if (hasDetail && "country".equals(request.getDetail())) {
            query.append(" LEFT JOIN Country CO ON t.COUNTRYCODE = CO.COUNTRYCODE ");
        }

        query.append(filterSelector.getClauseString(request, false))
                .append(statusClause(request))
                .append(sortLine);

        if (hasDetail && "country".equals(request.getDetail())) {
            query.append(", CO.COUNTRYNAME ");
        }

        // Closes the CTE and leaves a trailing comma, because customColumns or the detail CTEs
        // follow.
        query.append(closingBracketThen);

        // rank detail rows per company and fold those beyond @limit into 'DIGER'
        if (hasDetail) {
            query.append(rankedDetailsStart)
                    .append(" GroupedDetails AS ( SELECT COMPANYID, COMPANY, COMPANYCODE, ")
                    .append(" CASE WHEN MIN(ROWNO) >= @limit THEN 'DIGER' ELSE CAST(MAX(TYPE) AS NVARCHAR(MAX)) END AS TYPE ")
                    .append(groupedDetailsMetrics)
                    .append(", MAX(MAX(ROWNO)) OVER (PARTITION BY COMPANYID) AS DISTINCTCOUNT ")
                    .append(", SUM(SUM(TRAVELCOUNT)) OVER (PARTITION BY COMPANYID) AS COMPANY_TOTAL_TRAVELCOUNT ")
                    .append(", DENSE_RANK() OVER (ORDER BY COMPANY ASC, COMPANYID) AS DENSERANK FROM RankedDetails ")
                    .append(" GROUP BY COMPANYID, COMPANY, COMPANYCODE, ")
                    .append(" CASE WHEN ROWNO >= @limit THEN 'DIGER' ELSE CAST(TYPE AS NVARCHAR(MAX)) END ")
                    .append(closingBracketThen);
        }

        query.append(customColumns)
                .append(" SELECT *, ");

        // total section and pagination
        if (hasDetail) {
            query.append(" SUM(TRAVELCOUNT) OVER() AS GRANDTOTAL_TRAVELCOUNT, COUNT(*) OVER () AS RCOUNT FROM GroupedDetails ");
        } else {
            query.append(" 0 AS DISTINCTCOUNT, 0 AS DENSERANK, NULL AS COMPANY_TOTAL_TRAVELCOUNT, NULL AS GRANDTOTAL_TRAVELCOUNT, COUNT(*) OVER () AS RCOUNT FROM Counts ");
        }
        // The total CTE applies the custom formulas and the min/max filter on top of
        // customColumns. The last SELECT reads from total, so the ORDER BY can use the custom
        // aliases.
        query.append(closingBracketThen)
                .append(total)
                .append(selectAll)
                .append(customColumnFormulasAndNames)
                .append(fromCustomColumns)
                .append(TravelsReportUtility.unitMinMaxValueFilterWhereClause(request))
                .append(closingBracket)
                .append(selectAll)
                .append(fromTotal);

        if (hasDetail) {
            // Pages over companies instead of rows. Page 2 with 10 per page keeps DENSERANK 11 to
            // 20, with every detail row of those companies.
            query.append(" WHERE DENSERANK BETWEEN ")
                    .append((request.getPage() - 1) * request.getPerPage() + 1)
                    .append(" AND ")
                    .append(request.getPage() * request.getPerPage())
                    .append(" ORDER BY DENSERANK, TRAVELCOUNT DESC ");
        } else {
            // Row paging: page 2 with 10 per page becomes OFFSET 10 ROWS FETCH NEXT 10 ROWS ONLY.
            // The page number is assumed to start at 1.
            query.append(orderBy)
                    .append(setOrderAndSort(request, tempSort))
                    .append(" OFFSET ")
                    .append((request.getPage() - 1) * request.getPerPage())
                    .append(" ROWS FETCH NEXT ")
                    .append(request.getPerPage())
                    .append(" ROWS ONLY");
        }

        getLogger().debug("QUERY:: {}", query);

        return jdbcTemplate.query(query.toString(), (resultSet, rowNum) -> {
            int numOptionalColumns = 0;
            String[] optionalValues = new String[0];

            if (request.isHasCustomColumnDefinitions()) {
                // The response only has five optional slots, so any definitions past the fifth are
                // never read back.
                numOptionalColumns = Math.min(request.getCustomColumnDefinitions().size(), 5);
                optionalValues = new String[numOptionalColumns];

                for (int j = 0; j < numOptionalColumns; j++) {
                    String col = request.getCustomColumnDefinitions().get(j).getColumnPlaceholderName();
                    Object val = resultSet.getObject(col);
                    // A custom column value of -1 is shown as "-", and SQL NULL stays null.
                    optionalValues[j] = (val == null) ? null : "-1".equals(val.toString()) ? "-" : val.toString();
                }
            }

            TravelsReportResponse resp = TravelsReportResponse.builder()
                    .organization(ActionableData.builder()
                            .text(resultSet.getString("COMPANY"))
                            .values(ReportUtility.buildActionableDataValue(
                                    "organization", "company",
                                    resultSet.getString("COMPANY"),
                                    Long.valueOf(resultSet.getLong("COMPANYID"))))
                            .build())
                    .organizationId(resultSet.getLong("COMPANYID"))
                    .organizationCode(resultSet.getString("COMPANYCODE"))
                    .travelCount(resultSet.getInt("TRAVELCOUNT"))
                    .pending(resultSet.getInt("PENDING"))
                    .refused(resultSet.getInt("REFUSED"))
                    .planned(resultSet.getInt("PLANNED"))
                    .ongoing(resultSet.getInt("ONGOING"))
                    .ended(resultSet.getInt("ENDED"))
                    .rCount(resultSet.getLong("RCOUNT"))
                    .type(resultSet.getString("TYPE"))
                    .denseRank(resultSet.getInt("DENSERANK"))
                    .distinctCount(resultSet.getInt("DISTINCTCOUNT"))
                    .companyTotalTravelCount(resultSet.getObject("COMPANY_TOTAL_TRAVELCOUNT") != null
                            ? resultSet.getLong("COMPANY_TOTAL_TRAVELCOUNT") : 0L)
                    .grandTotalTravelCount(resultSet.getObject("GRANDTOTAL_TRAVELCOUNT") != null
                            ? resultSet.getLong("GRANDTOTAL_TRAVELCOUNT") : 0L)
                    .build();

            if (numOptionalColumns >= 1) resp.setOptional1(optionalValues[0]);
            if (numOptionalColumns >= 2) resp.setOptional2(optionalValues[1]);
            if (numOptionalColumns >= 3) resp.setOptional3(optionalValues[2]);
            if (numOptionalColumns >= 4) resp.setOptional4(optionalValues[3]);
            if (numOptionalColumns >= 5) resp.setOptional5(optionalValues[4]);

            return resp;
        });
    }


    /**
     * Runs the grand total statement built by reportCountDirectionQueryDelegator. The SQL
     * aggregates without a GROUP BY, so queryForObject always gets exactly one row, even when no
     * company matches.
     */
    @Override
    public CountsOfReports getTotal(OrganizationGsm reportInput) {

        StringBuilder query = reportCountDirectionQueryDelegator(reportInput);

        return jdbcTemplate.queryForObject(query.toString(), (resultSet, rowNum) -> {

                    Object[] grandTotalOptionalValues = new Object[0];

                    int numOptionalColumns = 0;

                    // customTotals picks the form of the custom grand totals. Null or 0 skips
                    // them, 1 reads them as integers, and any other value reads them as doubles
                    // rounded to digitsAfterFloatPoint.
                    if(reportInput.isHasCustomColumnDefinitions() && Objects.nonNull(reportInput.getCustomTotals()) && !reportInput.getCustomTotals().equals(0)) {

                        numOptionalColumns = Math.min(reportInput.getCustomColumnDefinitions().size(), 5); // Limit to 5 columns


                        grandTotalOptionalValues = new Object[numOptionalColumns];

                        for(int j = 0; j < numOptionalColumns; j++) {
                            String columnPlaceholderName = reportInput.getCustomColumnDefinitions().get(j).getColumnPlaceholderName();
                            // The alias is GRANDTOTAL followed by the placeholder, for example
                            // GRANDTOTALoptional1. It must match the name the delegator gives the
                            // grand total formula.
                            Object rawValue = resultSet.getObject("GRANDTOTAL" + columnPlaceholderName);
                            if (rawValue == null) {
                                grandTotalOptionalValues[j] = null;
                            } else if (reportInput.getCustomTotals().equals(1)) {
                                // Integer
                                int intValue = resultSet.getInt("GRANDTOTAL" + columnPlaceholderName);
                                // A total of 0 is returned as null, just like a SQL NULL.
                                grandTotalOptionalValues[j] = (intValue == 0) ? null : intValue;
                            } else {
                                // Double
                                Double doubleValue = Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName)), reportInput.getDigitsAfterFloatPoint()));
                                grandTotalOptionalValues[j] = (doubleValue.equals(Double.valueOf(0))) ? null : doubleValue;
                            }

                        }
                    }

                    return CountsOfReports.builder()
                            .totalTravelCount(resultSet.getLong("TRAVELCOUNT"))
                            .pending(resultSet.getLong("PENDING"))
                            .refused(resultSet.getLong("REFUSED"))
                            .planned(resultSet.getLong("PLANNED"))
                            .ongoing(resultSet.getLong("ONGOING"))
                            .ended(resultSet.getLong("ENDED"))
                            .rCount(resultSet.getLong("RCOUNT"))
                            .grandTotalOptional1(numOptionalColumns >=1 ? grandTotalOptionalValues[0] : null)
                            .grandTotalOptional2(numOptionalColumns >=2 ? grandTotalOptionalValues[1] : null)
                            .grandTotalOptional3(numOptionalColumns >=3 ? grandTotalOptionalValues[2] : null)
                            .grandTotalOptional4(numOptionalColumns >=4 ? grandTotalOptionalValues[3] : null)
                            .grandTotalOptional5(numOptionalColumns >=5 ? grandTotalOptionalValues[4] : null)
                            .build();
                });
    }

    /**
     * Returns bar chart rows: the five leading companies under the requested sort, plus an 'Other'
     * row when more than six companies remain after filtering.
     */
    @Override
    public List<BarChartReportEntity> getCompanyBar(OrganizationGsm request) {
        User user = ContextManager.get().getUser();
        LocalDate currentDate = LocalDate.now();
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        StringBuilder query = new StringBuilder();
        String tempSort = request.getSort();
        if (Objects.nonNull(request.getSort())) {
            if (request.getSort().startsWith("-")) {
                tempSort = request.getSort().substring(1);
            }
        }

        StringBuilder customColumnFormulasAndNames = new StringBuilder();
        if(request.isHasCustomColumnDefinitions()) {
            for(CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndNames.append(", ").append(customColumnDefinition.getColumnFormula()).append(" ").append(customColumnDefinition.getColumnPlaceholderName());
            }
        }

        // The fragment order is fixed. Counts groups the filtered travels, customColumns adds the
        // formulas, and RankedCounts orders by the sort key and applies the min/max filter.
        // Aggregated then folds the companies past the fifth.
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

        // Paging comes after Aggregated's ORDER BY. Because that result has at most six rows, page
        // 1 with 10 per page, which is offset 0, returns all of them.
        query.append(" OFFSET ").append((request.getPage() - 1) * request.getPerPage())
                .append(" ROWS FETCH NEXT ").append(request.getPerPage()).append(" ROWS ONLY");

        getLogger().debug("QUERYBAR:: " + query);

        mapParams.addValue("reportDate", currentDate);

        getLogger().debug(getParameterString(mapParams));

        return jdbcTemplate.query(query.toString(),
                (resultSet, rowNum) -> {
                    // Appends the code in parentheses when the request asks for it. The 'Other'
                    // row has a NULL code and keeps its plain name.
                    String name = resultSet.getObject("COMPANY") == null ? null : resultSet.getString("COMPANY");
                    if (Objects.nonNull(request.getShowUnitCode()) && request.getShowUnitCode() && !StringUtils.isEmpty(resultSet.getString("COMPANYCODE"))) {
                        name = (name != null) ? name.concat(" (").concat(resultSet.getString("COMPANYCODE")).concat(")") : null;
                    }
                    return BarChartReportEntity.builder()
                            .companyName(name)
                            .companyId(resultSet.getInt("COMPANYID"))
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
     * Builds the grand total statement. It shares the Counts and customColumns steps with the bar
     * query, then sums the filtered total CTE into one row. Each custom definition adds its
     * formula to customColumns and its grand total formula under the alias GRANDTOTAL plus the
     * placeholder.
     */
    private StringBuilder reportCountDirectionQueryDelegator(OrganizationGsm request) {

        StringBuilder query = new StringBuilder();
        StringBuilder customColumnFormulasAndNames = new StringBuilder();
        StringBuilder customGrandTotalColumnNames = new StringBuilder();

        if(request.isHasCustomColumnDefinitions()) {
            for(CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndNames.append(", ").append(customColumnDefinition.getColumnFormula()).append(" ").append(customColumnDefinition.getColumnPlaceholderName());
                customGrandTotalColumnNames.append(", ").append(customColumnDefinition.getGrandTotalColumnFormula()).append(" GRANDTOTAL").append(customColumnDefinition.getColumnPlaceholderName());
            }
        }

                query.append(selectLine).append(count)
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
     * Maps a sort key to an ORDER BY term. The direction comes from the original request sort, so
     * "-pending" gives " PENDING DESC". A null or unknown key gives " COMPANY ASC".
     */
    private StringBuilder setOrderAndSort(OrganizationGsm request, String sort) {
        StringBuilder orderKey = new StringBuilder();

        // A null sort becomes an empty string, which falls to the default branch. No branch calls
        // request.getSort() when the sort is null.
        switch (Objects.toString(sort, "")) {
            case "organization":
                orderKey.append(" COMPANY ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "organizationCode":
                orderKey.append(" COMPANYCODE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "travelCount":
                orderKey.append(" TRAVELCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "pending":
                orderKey.append(" PENDING ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "refused":
                orderKey.append(" REFUSED ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "planned":
                orderKey.append(" PLANNED ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "ongoing":
                orderKey.append(" ONGOING ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "ended":
                orderKey.append(" ENDED ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            default:
                // An optional key is accepted only if a custom definition uses that placeholder.
                // Only then does a column with that alias exist to order by. Any other key falls
                // back to company name.
                if(request.isHasCustomColumnDefinitions()) {
                    if(("optional1".equals(sort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional1")))) {
                        orderKey.append("optional1").append(request.getSort().startsWith("-") ? " DESC" : " ASC");
                    }
                    else if (("optional2".equals(sort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional2")))) {
                        orderKey.append("optional2").append(request.getSort().startsWith("-") ? " DESC" : " ASC");
                    }
                    else if (("optional3".equals(sort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional3")))) {
                        orderKey.append("optional3").append(request.getSort().startsWith("-") ? " DESC" : " ASC");
                    }
                    else if (("optional4".equals(sort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional4")))) {
                        orderKey.append("optional4").append(request.getSort().startsWith("-") ? " DESC" : " ASC");
                    }
                    else if (("optional5".equals(sort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional5")))) {
                        orderKey.append("optional5").append(request.getSort().startsWith("-") ? " DESC" : " ASC");
                    }
                    else {
                        orderKey.append(" COMPANY ASC");
                    }
                }
                else {
                    orderKey.append(" COMPANY ").append("ASC");
                }
                break;
        }
        return orderKey;
    }

    /**
     * Returns the earliest and latest STARTDATE among travels that pass the same joins, filters
     * and status clause as the reports, plus the strategy's extra joins.
     */
    @Override
    public DateRangeBounds getDetailDistributionDateBounds(OrganizationGsm request, TravelDetailDistributionStrategy strategy) {
        StringBuilder query = new StringBuilder();

        query.append(selectLine)
                .append(" Bounds AS ( SELECT MIN(t.STARTDATE) AS MIN_DT, MAX(t.STARTDATE) AS MAX_DT FROM UniqueTravels t ")
                .append(joinQuery)
                .append(strategy.getJoinSql())
                .append(filterSelector.getClauseString(request, false))
                .append(statusClause(request))
                .append(" ) SELECT MIN_DT, MAX_DT FROM Bounds ");

        getLogger().debug("QUERY DATE BOUNDS:: {}", query);

        // MIN and MAX without a GROUP BY always return exactly one row. When no travel matches,
        // both values are NULL and become null dates.
        return jdbcTemplate.queryForObject(query.toString(),
                (resultSet, rowNum) -> {
                    var minTs = resultSet.getTimestamp("MIN_DT");
                    var maxTs = resultSet.getTimestamp("MAX_DT");
                    return DateRangeBounds.builder()
                            .min(Objects.isNull(minTs) ? null : minTs.toLocalDateTime().toLocalDate())
                            .max(Objects.isNull(maxTs) ? null : maxTs.toLocalDateTime().toLocalDate())
                            .build();
                });
    }

    /**
     * Groups matching travels into time buckets by start date for each detail value of the
     * strategy. The buckets are ordered by time.
     */
    @Override
    public List<BarChartReportEntity> getDetailDistributionBar(OrganizationGsm request, TravelDetailDistributionStrategy strategy, String granularity, User user) {
        // DAY also sets monthLevel, because a day bucket needs its year and month to be unique.
        // Any other granularity groups by year only.
        boolean monthLevel = "MONTH".equals(granularity) || "DAY".equals(granularity);
        boolean dayLevel = "DAY".equals(granularity);
        StringBuilder selectCols = new StringBuilder(" DATEPART(yy, t.STARTDATE) AS [YEAR] ");
        StringBuilder groupByCols = new StringBuilder(" DATEPART(yy, t.STARTDATE) ");
        StringBuilder orderByCols = new StringBuilder(" [YEAR] ");
        if (monthLevel) {
            selectCols.append(", DATEPART(mm, t.STARTDATE) AS [MONTH] ");
            groupByCols.append(", DATEPART(mm, t.STARTDATE) ");
            orderByCols.append(", [MONTH] ");
        }
        if (dayLevel) {
            selectCols.append(", DATEPART(dd, t.STARTDATE) AS [DAY] ");
            groupByCols.append(", DATEPART(dd, t.STARTDATE) ");
            orderByCols.append(", [DAY] ");
        }
        // The label and id expressions appear both in the select list and in the GROUP BY. So they
        // must be expressions SQL Server can group on, over the joins that getJoinSql adds.
        String labelExpression = strategy.getLabelExpression(user);
        String idExpression = strategy.getIdExpression();

        StringBuilder query = new StringBuilder();
        query.append(selectLine)
                .append(" DetailBuckets AS ( ")
                .append("SELECT ").append(selectCols)
                .append(", ").append(idExpression).append(" AS DETAIL_ID")
                .append(", ").append(labelExpression).append(" AS TYPE")
                .append(", COUNT(*) AS TRAVELCOUNT ")
                .append("FROM UniqueTravels t ")
                .append(joinQuery)
                .append(strategy.getJoinSql())
                .append(filterSelector.getClauseString(request, false))
                .append(statusClause(request))
                .append(" GROUP BY ").append(groupByCols)
                .append(", ").append(idExpression)
                .append(", ").append(labelExpression)
                .append(" ) SELECT * FROM DetailBuckets ORDER BY ").append(orderByCols);
        // DETAIL_ID is mapped into companyId and TYPE holds the detail label.
        getLogger().debug("QUERY DETAIL BAR:: {}", query);
        return jdbcTemplate.query(query.toString(),
                (resultSet, rowNum) -> {
                    BarChartReportEntity entity = BarChartReportEntity.builder()
                            .year(resultSet.getInt("YEAR"))
                            .type(resultSet.getString("TYPE"))
                            .companyId(resultSet.getInt("DETAIL_ID"))
                            .travelCount(resultSet.getInt("TRAVELCOUNT"))
                            .build();
                    // MONTH and DAY exist only when that granularity is selected, so they are read
                    // only then.
                    if (monthLevel) {
                        entity.setMonth(resultSet.getShort("MONTH"));
                    }
                    if (dayLevel) {
                        entity.setDay(resultSet.getShort("DAY"));
                    }
                    return entity;
                });
    }

    /**
     * Builds the AND clause that ORs the requested statuses against STATUSVALUE. A null or empty
     * list returns an empty builder and adds no condition. For [1, 5] the clause is " AND (
     * (STATUSVALUE = 1 AND t.STARTDATE >= GETDATE()) OR  STATUSVALUE = 5)".
     */
    private StringBuilder statusClause(OrganizationGsm request){
        var statusClause = new StringBuilder();

        if (Objects.nonNull(request.getStatus()) && !request.getStatus().isEmpty()) {
            statusClause.append(" AND (");

            for (int i = 0; i < request.getStatus().size(); i++) {
                if (i > 0) {
                    statusClause.append(" OR ");
                }

                Short status = request.getStatus().get(i);
                // Requested status 2 also matches status 1 travels whose start has passed, and
                // requested status 1 keeps only those still in the future. This matches the
                // PENDING and REFUSED split in travelStatusForChart.
                if (status == 2) {
                    statusClause.append(" (STATUSVALUE = 2 OR (STATUSVALUE = 1 AND t.STARTDATE < GETDATE())) ");
                } else if (status == 1) {
                    statusClause.append(" (STATUSVALUE = 1 AND t.STARTDATE >= GETDATE()) ");
                } else {
                    // Any other requested value is compared directly with STATUSVALUE, for example
                    // 4, 5 or 6 for planned, ongoing or ended.
                    statusClause.append(" STATUSVALUE = ").append(status);
                }
            }
            statusClause.append(")");
        }
        return statusClause;
    }
}
