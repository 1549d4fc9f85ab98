/*
 * Builds and runs SQL Server queries that count GSM log operations of six fixed operation codes
 * per company, for a job-orders summary report. Every query comes from queryBuilderGroupByCompany,
 * which assembles a select list from the report column maps, a fixed join chain, the request's
 * filter WHERE clause, and then, depending on its flags, a GROUP BY with HAVING, ordering and
 * paging. getJobOrdersGroupByCompany maps the paged grouped rows into grid cells.
 * getJobOrdersGraphAndTotal runs the ungrouped grand-total query and, for users with graphs
 * enabled, a top-five query and a time-bucketed series from buildLineChartModel. HAVING
 * placeholders are bound into the same MapSqlParameterSource that is later passed to the query, so
 * the builder and the query call must share one map.
 */
package com.evberex.communicationsuite.repositories.joborders;

import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.MultipleActionableData;
import com.evberex.communicationsuite.models.entities.reports.grid.SummaryJobOrdersResponseCompany;
import com.evberex.communicationsuite.models.filters.reports.JobOrdersReportFilter;
import com.evberex.communicationsuite.models.reports.ValueFilters;
import com.evberex.communicationsuite.models.reports.requests.JobOrderReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.JobOrdersReportUtility;

import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.StringUtils;

/**
 * Spring repository whose only state is the two JDBC templates set by the constructor; every
 * method builds SQL per call and keeps nothing between calls.
 */
@Repository
public class SummaryCompanyJobOrderRepository implements LoggerSupport {

    /**
     * Runs every query in this class; named parameters are needed because the value-filter HAVING
     * clause refers to placeholders such as :valueFilterMin0.
     */
    private NamedParameterJdbcTemplate parameterJdbcTemplate;

    private JdbcTemplate jdbcTemplate;

    /**
     * Returns one grid row per company for the requested page. When the request carries an export
     * definition, each cell holds a plain value. Otherwise the company name, waiting, cancelled,
     * sent and total cells are wrapped in ActionableData or MultipleActionableData objects built
     * from the row's company name and id. A null COMPANYID stays null rather than becoming 0.
     */
    public List<SummaryJobOrdersResponseCompany> getJobOrdersGroupByCompany(JobOrderReportRequest request, boolean isExport) {
        // Must be the same map passed to the query below, since building the HAVING clause adds
        // the value-filter bindings to it.
        MapSqlParameterSource map = new MapSqlParameterSource();
        StringBuilder sql = queryBuilderGroupByCompany(request, false, false, map);
        this.getLogger().debug("QUERY GROUP-BY-COMPANY:: " + sql);
        // Each cell is computed through a ResultSetProcessor lambda so that it can read several
        // columns of the current row and throw SQLException inside the builder chain.
        return parameterJdbcTemplate.query(sql.toString(), map, (rs, rowNum) ->
                SummaryJobOrdersResponseCompany.builder()
                        .rcount(rs.getLong("RCOUNT"))
                        .companyId(rs.getObject("COMPANYID") == null ? null : rs.getInt("COMPANYID"))
                        .companyName(
                                // Company Name
                                ((ResultSetProcessor) () -> {
                                    // The name and id read here feed the organization/company
                                    // value, which ties the name cell to its company.
                                    String name = rs.getObject("COMPANYNAME") == null ? null : rs.getString("COMPANYNAME");
                                    Long value = rs.getObject("COMPANYID") == null ? null : rs.getLong("COMPANYID");
                                    if (Objects.nonNull(request.getExportDefinition())) {
                                        return name;
                                    }
                                    return ActionableData.builder().text(name)
                                            .values(ReportUtility.buildActionableDataValue("organization", "company", name, value))
                                            .build();
                                })
                                        .process()
                        )
                        .oim(rs.getObject("OIM") == null ? null : rs.getLong("OIM"))
                        .cancelled(
                                // CANCELLED
                                ((ResultSetProcessor) () -> {
                                    // Unlike WAITING and SENT, a null CANCELLED stays null instead
                                    // of defaulting to 0; the export branch returns that null as
                                    // is.
                                    Long longVal = rs.getObject("CANCELLED") == null ? null : rs.getLong("CANCELLED");
                                    String name = rs.getObject("COMPANYNAME") == null ? null : rs.getString("COMPANYNAME");
                                    Long value = rs.getObject("COMPANYID") == null ? null : rs.getLong("COMPANYID");
                                    if (Objects.nonNull(request.getExportDefinition())) {
                                        return longVal;
                                    }
                                    // The integer passed to buildMultiActionableCompanyJobOrder
                                    // differs per column: 2 here, 1 for waiting and 3 for sent;
                                    // each cell also carries the company name and id.
                                    return MultipleActionableData.builder()
                                            .text(String.valueOf(longVal))
                                            .values(ReportUtility.buildMultiActionableCompanyJobOrder(2, name, value))
                                            .build();
                                })
                                        .process()
                        )
                        .waiting(
                                // WAITING
                                ((ResultSetProcessor) () -> {
                                    // A null WAITING becomes 0, so the text is "0" rather than
                                    // missing.
                                    Long longVal = rs.getObject("WAITING") == null ? 0 : rs.getLong("WAITING");
                                    String name = rs.getObject("COMPANYNAME") == null ? null : rs.getString("COMPANYNAME");
                                    Long value = rs.getObject("COMPANYID") == null ? null : rs.getLong("COMPANYID");
                                    if (Objects.nonNull(request.getExportDefinition())) {
                                        return longVal;
                                    }
                                    return MultipleActionableData.builder()
                                            .text(String.valueOf(longVal))
                                            .values(ReportUtility.buildMultiActionableCompanyJobOrder(1, name, value))
                                            .build();
                                })
                                        .process()
                        )
                        .sent(
                                // SENT
                                ((ResultSetProcessor) () -> {
                                    // Same pattern as WAITING, with 3 as the column selector
                                    // passed to buildMultiActionableCompanyJobOrder.
                                    Long longVal = rs.getObject("SENT") == null ? 0 : rs.getLong("SENT");
                                    String name = rs.getObject("COMPANYNAME") == null ? null : rs.getString("COMPANYNAME");
                                    Long value = rs.getObject("COMPANYID") == null ? null : rs.getLong("COMPANYID");
                                    if (Objects.nonNull(request.getExportDefinition())) {
                                        return longVal;
                                    }
                                    return MultipleActionableData.builder()
                                            .text(String.valueOf(longVal))
                                            .values(ReportUtility.buildMultiActionableCompanyJobOrder(3, name, value))
                                            .build();
                                })
                                        .process()
                        )
                        .delivered(rs.getObject("DELIVERED") == null ? 0 : rs.getLong("DELIVERED"))
                        .processEnded(rs.getObject("PROCESSENDED") == null ? 0 : rs.getLong("PROCESSENDED"))
                        .completed(rs.getObject("COMPLETED") == null ? 0 : rs.getLong("COMPLETED"))
                        .total(
                                // TOTAL
                                ((ResultSetProcessor) () -> {
                                    // The total cell carries both the count as text and the
                                    // numeric value, plus the same organization/company link used
                                    // by the name cell.
                                    Long longVal = rs.getObject("TOTAL") == null ? 0 : rs.getLong("TOTAL");
                                    Long value = rs.getObject("COMPANYID") == null ? null : rs.getLong("COMPANYID");
                                    String companyName = rs.getObject("COMPANYNAME") == null ? null : rs.getString("COMPANYNAME");
                                    if (Objects.nonNull(request.getExportDefinition())) {
                                        return longVal;
                                    }
                                    return ActionableData.builder()
                                            .text(String.valueOf(longVal))
                                            .value(longVal)
                                            .values(ReportUtility.buildActionableDataValue("organization", "company", companyName, value))
                                            .build();
                                }).process()
                        )
                        .build()
        );
    }

    /**
     * Returns a list of up to three elements. The first is always the grand-totals display row: a
     * localized label followed by the eight counts as strings, or an empty list when the query
     * returns no row. The second is the top-five graph entries plus an "Other" remainder. The
     * third is the chart model from buildLineChartModel. The second and third elements are added
     * only when the user's showGraph equals 1, the totals row exists and the top-five query
     * returns rows. The third is also left out if building it throws.
     */
    public List<Object> getJobOrdersGraphAndTotal(JobOrderReportRequest request, boolean isExport) {
        MapSqlParameterSource map = new MapSqlParameterSource();
        User user = ContextManager.get().getUser();
        // The bundle for the user's locale supplies the "Overall_total" and "Other" labels here
        // and in the chart model.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // QUERY GROUP-BY-COMPANY (Grand Totals)
        StringBuilder sql = queryBuilderGroupByCompany(request, true, false, map);
        // In grand-total mode the query has no GROUP BY, so it yields a single row aggregated over
        // all filtered logs.
        this.getLogger().debug("QUERY TOTAL-GROUP-BY-COMPANY:: " + sql);
        List<Long> rawGrandTotals = new ArrayList<>(); // [Waiting, Cancelled, Oim, Sent, Delivered, ProcessEnded, Completed, Total]
        // Only the first row is read. rawGrandTotals is filled as a side effect, because the
        // remainder calculation below needs the numeric totals and not the display strings.
        List<String> grandTotalsDisplay = parameterJdbcTemplate.query(sql.toString(), map, (ResultSetExtractor<List<String>>) rs -> {
            if (rs.next()) {
                long waiting = rs.getObject("WAITING") == null ? 0 : rs.getLong("WAITING");
                long cancelled = rs.getObject("CANCELLED") == null ? 0 : rs.getLong("CANCELLED");
                long oim = rs.getObject("OIM") == null ? 0 : rs.getLong("OIM");
                long sent = rs.getObject("SENT") == null ? 0 : rs.getLong("SENT");
                long delivered = rs.getObject("DELIVERED") == null ? 0 : rs.getLong("DELIVERED");
                long processEnded = rs.getObject("PROCESSENDED") == null ? 0 : rs.getLong("PROCESSENDED");
                long completed = rs.getObject("COMPLETED") == null ? 0 : rs.getLong("COMPLETED");
                long total = rs.getObject("TOTAL") == null ? 0L : rs.getLong("TOTAL");
                rawGrandTotals.add(waiting);
                rawGrandTotals.add(cancelled);
                rawGrandTotals.add(oim);
                rawGrandTotals.add(sent);
                rawGrandTotals.add(delivered);
                rawGrandTotals.add(processEnded);
                rawGrandTotals.add(completed);
                rawGrandTotals.add(total);
                return Arrays.asList(bundle.getString("Overall_total"), String.valueOf(waiting),
                        String.valueOf(cancelled), String.valueOf(oim),
                        String.valueOf(sent), String.valueOf(delivered),
                        String.valueOf(processEnded), String.valueOf(completed),
                        String.valueOf(total)
                );
            }
            // With no row, rawGrandTotals stays empty, which later stops the graph branch.
            return new ArrayList<>();
        });
        List<Object> finalResult = new ArrayList<>();
        finalResult.add(grandTotalsDisplay);
        Integer showGraph = user.getShowGraph();
        // Returns only the totals row when showGraph is null, is any value other than 1, or no
        // totals were read.
        if (!Objects.nonNull(showGraph) || !showGraph.equals(1) || rawGrandTotals.isEmpty()) {
            return finalResult;
        }
        // The chart query reuses the map, selects only the sort column and the identifying
        // columns, orders them descending and fetches at most five rows.
        sql = queryBuilderGroupByCompany(request, false, true, map);
        List<Map<String, Object>> top5Rows = parameterJdbcTemplate.query(sql.toString(), map, (rs, rowNum) -> {
            String name = rs.getObject("COMPANYNAME") == null ? null : rs.getString("COMPANYNAME");
            Long companyID = rs.getObject("COMPANYID") == null ? null : rs.getLong("COMPANYID");
            // Derives the sort column in the same way as queryBuilderGroupByCompany in chart mode,
            // so the column read below is one the chart query selected. For example, "-sent"
            // becomes "sent" and its mapped column, while an empty sort or "companyName" becomes
            // "total".
            String tempSort = request.getSort();
            String sortColumn = JobOrdersReportUtility.JOB_ORDERS_COMPANY_FILTER_COLUMN_VALUES.get("companyName");
            if (StringUtils.hasText(tempSort)) {
                boolean desc = tempSort.startsWith("-");
                if (desc) {
                    tempSort = tempSort.substring(1);
                }
                String dbColumn = JobOrdersReportUtility.JOB_ORDERS_COMPANY_FILTER_COLUMN_VALUES.get(tempSort);
                if (dbColumn != null) {
                    sortColumn = dbColumn;
                }
            }
            if (!StringUtils.hasText(tempSort) || Objects.equals(tempSort, "companyName")) {
                sortColumn = JobOrdersReportUtility.JOB_ORDERS_COMPANY_FILTER_COLUMN_VALUES.get("total");
                tempSort = "total";
            }
            // A null metric is counted as 0 so the sum below never meets a null.
            Long value = rs.getObject(sortColumn) == null ? 0 : rs.getLong(sortColumn);
            Map<String, Object> result = new HashMap<>();
            result.put("companyName", name);
            result.put("companyID", companyID);
            result.put("value", value);
            // Stores the request key, not the SQL column, so the switch below can pick the
            // matching grand total.
            result.put("columnName", tempSort);
            return result;
        });
        // Each graph entry is a two-element list [companyName, value]; ids are collected so the
        // chart model can split the top companies from the rest.
        List<List<Object>> graphData = new ArrayList<>();
        long sumValues = 0;
        Set<Long> top5Ids = new HashSet<>();
        for (Map<String, Object> row : top5Rows) {
            sumValues += (Long) row.get("value");
            List<Object> entry = new ArrayList<>();
            entry.add(row.get("companyName"));
            entry.add(row.get("value"));
            graphData.add(entry);
            // Rows with a null company id are graphed but not added to top5Ids, so their series
            // data lands in "Other".
            if(row.get("companyID") != null) {
                top5Ids.add((Long) row.get("companyID"));
            }
        }
        long otherCompValue = 0;
        if (!top5Rows.isEmpty()) {
            // The indexes follow the order in which rawGrandTotals was filled. For example,
            // sorting by "sent" with a SENT grand total of 100 and top-five values summing to 70
            // gives an "Other" value of 30. Any key not listed, including "total", uses the TOTAL
            // figure.
            switch ((String) top5Rows.get(0).get("columnName")) {
                case "waiting" -> otherCompValue = rawGrandTotals.get(0) - sumValues;
                case "cancelled" -> otherCompValue = rawGrandTotals.get(1) - sumValues;
                case "oim" -> otherCompValue = rawGrandTotals.get(2) - sumValues;
                case "sent" -> otherCompValue = rawGrandTotals.get(3) - sumValues;
                case "delivered" -> otherCompValue = rawGrandTotals.get(4) - sumValues;
                case "processEnded" -> otherCompValue = rawGrandTotals.get(5) - sumValues;
                case "completed" -> otherCompValue = rawGrandTotals.get(6) - sumValues;
                default -> otherCompValue = rawGrandTotals.get(7) - sumValues;
            }
            // The "Other" entry is appended even when the remainder is 0.
            graphData.add(List.of(bundle.getString("Other"), otherCompValue));
            finalResult.add(graphData);
            // A failure while building the chart, such as a date string that does not match the
            // pattern, is logged; the caller still gets the totals and the top-five data.
            try {
                Map<String,Object> lineChartModel = buildLineChartModel(request, top5Ids, bundle);
                finalResult.add(lineChartModel);
            } catch (Exception e) {
                getLogger().error("Error generating line graph", e);
            }
        }
        return finalResult;
    }

    /**
     * Builds a time-series model. Categories are the sorted time buckets, with one series per
     * top-five company and one "Other" series for everyone else. Each series' data list is aligned
     * index by index with the categories, and buckets with no row are filled with 0.
     */
    private Map<String, Object> buildLineChartModel(JobOrderReportRequest request, Set<Long> top5Ids, ResourceBundle bundle) {
        // 1. Calculate Date Range Time Span
        String startDateStr = request.getT1DateStart();
        String endDateStr   = request.getT1DateEnd();

        // Without both dates, 744 hours is above the 720-hour threshold, so the resolution falls
        // to monthly.
        long diffHours = 31 * 24; // Default to Monthly (>30 days)
        if (StringUtils.hasText(startDateStr) && StringUtils.hasText(endDateStr)) {
            // SQL date format usually 'yyyy-MM-dd HH:mm:ss'
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            // Both strings must match the pattern exactly, or parse throws and the caller's catch
            // drops the chart.
            LocalDateTime start = LocalDateTime.parse(startDateStr, formatter);
            LocalDateTime end   = LocalDateTime.parse(endDateStr, formatter);
            diffHours = ChronoUnit.HOURS.between(start, end);
        }
        // Determine Resolution
        String dateFormatSql;
        // Picks the bucket size from the span. For example, 00:00 to 06:00 the next day is 30
        // hours, so buckets are daily; a 40-day range is 960 hours, so buckets are monthly.
        if (diffHours < 24) {
            // Hourly for < 1 day
            dateFormatSql = "FORMAT(G.DATETIME, 'yyyy-MM-dd HH:00')";
        } else if (diffHours < 720) {
            // Daily for < 30 days
            dateFormatSql = "FORMAT(G.DATETIME, 'yyyy-MM-dd')";
        } else {
            // Monthly for >= 30 days
            dateFormatSql = "FORMAT(G.DATETIME, 'yyyy-MM')";
        }
        // resolve target value column
        String sortKey = request.getSort();
        // Resolves the metric key the same way as the top-five query, so the series measure the
        // same quantity as the graph values.
        if (StringUtils.hasText(sortKey) && sortKey.startsWith("-")) {
            sortKey = sortKey.substring(1);
        }
        if (!StringUtils.hasText(sortKey) || Objects.equals(sortKey, "companyName")) {
            sortKey = "total";
        }
        // Uses the value map, which holds aggregate expressions, because this query computes its
        // own aggregate per bucket rather than reading a column alias.
        String sqlKey = JobOrdersReportUtility.JOB_ORDERS_COMPANY_VALUE_FILTER_COLUMN_VALUES.get(sortKey);
        // Reuse filters
        JobOrdersReportFilter filter = new JobOrdersReportFilter();
        // The filter's WHERE text is appended verbatim, and the query below runs with an empty
        // parameter source, so this text must not depend on bound parameters.
        String filterJobOrders = filter.getWhereClause(request).toString();
        String allowedOps = "('setOnline','cancelOnline','cancelOffline','setOffline','activate','deactivate')";
        StringBuilder tsSql = new StringBuilder();
        // Uses the same join chain and operation-code restriction as the grid query, so bucket
        // values add up from the same rows.
        tsSql.append("SELECT ")
                .append(dateFormatSql).append(" AS TIME_BUCKET, ")
                .append("COALESCE(A.COMPANYID, glh.COMPANYID) AS COMPANYID, ") // Group by COMPANYID
                .append("c.COMPANYNAME AS COMPANYNAME, ") // We still need the name for the series label
                .append(sqlKey).append(" AS METRIC_VALUE ")
                .append("FROM GSMLogs G WITH (NOLOCK) ")
                .append("LEFT JOIN AllGSMLines A WITH (NOLOCK) ON A.GSMNO = G.GSMNO ")
                .append("OUTER APPLY (SELECT TOP 1 * FROM GSMLinesHistory H WHERE H.GSMNO = G.GSMNO ORDER BY ARCHIVEDATE DESC) as glh ")
                .append("LEFT JOIN Users U WITH (NOLOCK) ON A.USERID = U.USERID ")
                .append("LEFT JOIN Users Us WITH (NOLOCK) ON G.USERID = Us.USERID ")
                .append("LEFT JOIN Company c WITH (NOLOCK) ON COALESCE(A.COMPANYID, glh.COMPANYID) = c.COMPANYID ")
                .append("LEFT JOIN Sites s WITH (NOLOCK) ON s.SITEID = U.DEFAULTSITEID ")
                .append("LEFT JOIN Department d WITH (NOLOCK) ON d.DEPARTMENTID = U.DEFAULTDEPARTMENTID ")
                .append("LEFT JOIN UserTypes UT WITH (NOLOCK) on UT.ID = U.USERTYPE ")
                .append("LEFT JOIN (SELECT GSMNO, TARIFFNAMES FROM (SELECT GSMNO, TARIFFNAMES, ROW_NUMBER() OVER (PARTITION BY GSMNO ORDER BY DATE DESC) AS RN FROM CurrentTariffs WITH (NOLOCK)) AS LatestTariffs WHERE RN = 1) AS CT ON G.GSMNO = CT.GSMNO ")
                .append("LEFT JOIN Tariffs TA ON TA.ID = TRY_CAST(G.OPERATIONDETAIL AS SMALLINT) ")
                .append(" WHERE G.OPERATIONCODE IN ").append(allowedOps).append(" ");

        // A leading AND in the filter text is stripped before " AND " is added, so the clause
        // never reads "AND AND".
        if (!filterJobOrders.trim().isEmpty()) {
            String trimmed = filterJobOrders.trim();
            if (trimmed.toUpperCase().startsWith("AND")) {
                tsSql.append(" AND ").append(trimmed.substring(3));
            } else {
                tsSql.append(" AND ").append(trimmed);
            }
        }
        // Group by Time + COMPANYID
        tsSql.append(" GROUP BY ").append(dateFormatSql)
                .append(", COALESCE(A.COMPANYID, glh.COMPANYID), c.COMPANYNAME ");
        // Order by Time Ascending for Line Chart
        tsSql.append(" ORDER BY TIME_BUCKET ASC");
        getLogger().debug("QUERY TIME-SERIES:: " + tsSql);

        // 4. Execute & Process
        List<Map<String, Object>> rows = parameterJdbcTemplate.queryForList(tsSql.toString(), new MapSqlParameterSource());
        Set<String> categoriesSet = new HashSet<>();
        Map<Long, Map<String, Long>> companyDataMap = new HashMap<>();
        Map<Long, String> companyNames = new HashMap<>();
        Map<String, Long> otherDataMap = new HashMap<>();

        for (Map<String, Object> row : rows) {
            String timeBucket = (String) row.get("TIME_BUCKET");
            // A null company id is mapped to -1, so those rows count toward "Other" unless a
            // top-five company has that id.
            Long companyId = row.get("COMPANYID") != null ? ((Number) row.get("COMPANYID")).longValue() : -1L;
            String companyName = (String) row.get("COMPANYNAME");
            Long val = row.get("METRIC_VALUE") != null ? ((Number) row.get("METRIC_VALUE")).longValue() : 0L;
            // Rows with no bucket are skipped before they can add an empty category.
            if (timeBucket == null) continue;
            categoriesSet.add(timeBucket);
            // LOGIC: Check if this ID is in our Top 5 list
            if (top5Ids.contains(companyId)) {
                // The first name seen for a company labels its series; "Unknown" stands in when
                // the name is null.
                companyNames.putIfAbsent(companyId, (companyName != null ? companyName : "Unknown"));
                // merge sums values, so several rows for the same company and bucket add together
                // instead of overwriting each other.
                companyDataMap.computeIfAbsent(companyId, k -> new HashMap<>())
                        .merge(timeBucket, val, Long::sum);
            } else {
                // All companies outside the top five collapse into one per-bucket sum.
                otherDataMap.merge(timeBucket, val, Long::sum);
            }
        }
        List<String> categories = new ArrayList<>(categoriesSet);
        // A plain string sort is chronological because every bucket format is zero-padded with the
        // year first, as in "2023-09" before "2023-10".
        Collections.sort(categories);
        // Format for display using ReportHelper
        List<String> displayCategories = ReportHelper.formatChartCategories(categories, bundle.getLocale());
        List<Map<String, Object>> seriesList = new ArrayList<>();
        // Iterates a HashMap, so series order does not follow the top-five ranking.
        for (Long compId : companyDataMap.keySet()) {
            Map<String, Object> series = new HashMap<>();
            series.put("name", companyNames.get(compId));
            List<Long> data = new ArrayList<>();
            Map<String, Long> timeValues = companyDataMap.get(compId);
            for (String cat : categories) {
                data.add(timeValues.getOrDefault(cat, 0L));
            }
            series.put("data", data);
            seriesList.add(series);
        }
        // The "Other" series is added only when at least one row fell outside the top five.
        if (!otherDataMap.isEmpty()) {
            Map<String, Object> series = new HashMap<>();
            series.put("name", bundle.getString("Other"));
            List<Long> data = new ArrayList<>();
            for (String cat : categories) {
                data.add(otherDataMap.getOrDefault(cat, 0L));
            }
            series.put("data", data);
            seriesList.add(series);
        }

        // The chart model holds two entries: "categories" with the display labels and "series"
        // with the name/data maps.
        Map<String, Object> barChart = new HashMap<>();
        barChart.put("categories", displayCategories);
        barChart.put("series", seriesList);
        return barChart;
    }

    private StringBuilder buildValueFiltersHavingClause(JobOrderReportRequest request) {
        // The bindings go into a throwaway source, so SQL from this overload runs only if the
        // caller binds the same placeholder names itself.
        return buildValueFiltersHavingClause(request, new MapSqlParameterSource());
    }

    /**
     * Turns each valid value filter into a condition on its aggregate expression: equality when
     * min equals max, and BETWEEN otherwise. Placeholder names carry the filter's position so
     * several filters never collide. For example, filters sent 5–5 and total 10–20 give " HAVING
     * <sent expr> = :valueFilterMin0 AND <total expr> BETWEEN :valueFilterMin1 AND
     * :valueFilterMax1". Values are bound as strings.
     */
    private StringBuilder buildValueFiltersHavingClause(JobOrderReportRequest request, MapSqlParameterSource params) {
        // Get only the valid value filters from the request.
        List<ValueFilters> validFilters = ReportUtility.getValidValueFilters(request, JobOrdersReportUtility.JOB_ORDERS_COMPANY_VALUE_FILTER_COLUMN_VALUES);
        // With no valid filters the result is an empty builder, so appending it leaves the query
        // unchanged.
        if (validFilters.isEmpty()) {
            return new StringBuilder();
        }
        List<String> conditionList = new ArrayList<>();
        for (int i = 0; i < validFilters.size(); i++) {
            ValueFilters filter = validFilters.get(i);
            String dbColumn = JobOrdersReportUtility.JOB_ORDERS_COMPANY_VALUE_FILTER_COLUMN_VALUES.get(filter.getColumn());
            String minSql = filter.getMin();
            String maxSql = filter.getMax();
            String minParam = "valueFilterMin" + i;
            String maxParam = "valueFilterMax" + i;

            // getMin is dereferenced here, so every filter reaching this point must have a
            // non-null min.
            if (minSql.equals(maxSql)) {
                params.addValue(minParam, minSql);
                conditionList.add(String.format("%s = :%s", dbColumn, minParam));
            } else {
                params.addValue(minParam, minSql);
                params.addValue(maxParam, maxSql);
                conditionList.add(String.format("%s BETWEEN :%s AND :%s", dbColumn, minParam, maxParam));
            }
        }
        String conditions = conditionList.stream()
                .collect(Collectors.joining(" AND "));

        return new StringBuilder(" HAVING ").append(conditions);
    }

    /**
     * Uses a fresh parameter source, so any HAVING bindings it creates are not visible to the
     * caller.
     */
    private StringBuilder queryBuilderGroupByCompany(JobOrderReportRequest request, boolean isGrandTotals, boolean isChartGen) {
        return queryBuilderGroupByCompany(request, isGrandTotals, isChartGen, new MapSqlParameterSource());
    }

    /**
     * Has three modes. Grid mode (both flags false) selects every report column, groups by
     * company, applies the HAVING filters, orders, and pages. Grand-total mode drops the
     * identifying columns and the GROUP BY, so it yields one row. Chart mode keeps only the sort
     * column and the identifying columns, sorts descending, and takes the first five groups.
     */
    private StringBuilder queryBuilderGroupByCompany(JobOrderReportRequest request, boolean isGrandTotals, boolean isChartGen, MapSqlParameterSource params) {
        JobOrdersReportFilter filter = new JobOrdersReportFilter();
        String filterJobOrders = filter.getWhereClause(request).toString();
        String allowedOps = "('setOnline','cancelOnline','cancelOffline','setOffline','activate','deactivate')";
        StringBuilder result = new StringBuilder();
        String tempSort = request.getSort();
        // The default ordering is by the company-name column, ascending.
        String sortColumn = JobOrdersReportUtility.JOB_ORDERS_COMPANY_FILTER_COLUMN_VALUES.get("companyName");
        String sortDirection = "ASC";
        if (StringUtils.hasText(tempSort)) {
            boolean desc = tempSort.startsWith("-");
            if (desc) {
                tempSort = tempSort.substring(1);
                sortDirection = "DESC";
            }
            // An unknown sort key keeps the default column, but a leading "-" still switches the
            // direction to DESC.
            String dbColumn = JobOrdersReportUtility.JOB_ORDERS_COMPANY_FILTER_COLUMN_VALUES.get(tempSort);
            if (dbColumn != null) {
                sortColumn = dbColumn;
            }
        }
        // Chart mode always ranks largest first and replaces a name or empty sort with total,
        // since ranking companies by name would not give a top five by volume.
        if (isChartGen) {
            sortDirection = "DESC";
            if (!StringUtils.hasText(tempSort) || Objects.equals(tempSort, "companyName")) {
                sortColumn = JobOrdersReportUtility.JOB_ORDERS_COMPANY_FILTER_COLUMN_VALUES.get("total");
            }
        }
        // An effectively final copy of sortColumn so the lambda below can read it.
        String finalSortColumn = sortColumn;
        result.append("SELECT ");
        List<String> columnsToExclude = Arrays.asList("companyName", "companyId", "rCount");
        // Columns with an entry in the value map are emitted as "aggregate AS alias"; the rest are
        // emitted by their SQL name alone.
        JobOrdersReportUtility.JOB_ORDERS_COMPANY_FILTER_COLUMN_VALUES.forEach((filterName, sqlName) -> {
            if (isChartGen) {
                // In chart mode every column other than the sort column and the identifying
                // columns is skipped.
                if (!JobOrdersReportUtility.JOB_ORDERS_COMPANY_FILTER_COLUMN_VALUES.get(filterName).equals(finalSortColumn)
                        && !columnsToExclude.contains(filterName)) {
                    return;
                }
            }
            // Grand totals leave out company name, id and row count because there is no GROUP BY
            // for those columns to belong to; the non-short-circuit & has no effect here since
            // both sides are plain checks.
            if (isGrandTotals & columnsToExclude.contains(filterName)) {
                return;
            }
            if (JobOrdersReportUtility.JOB_ORDERS_COMPANY_VALUE_FILTER_COLUMN_VALUES.containsKey(filterName)) {
                result.append(JobOrdersReportUtility.JOB_ORDERS_COMPANY_VALUE_FILTER_COLUMN_VALUES.get(filterName)).append(" AS ");
            }
            result.append(sqlName).append(", ");
        });
        // Removes the trailing ", " left by the last column appended.
        result.setLength(result.length() - 2);
        result.append(" ");
        result.append("FROM GSMLogs G WITH (NOLOCK) ")
                .append("LEFT JOIN AllGSMLines A WITH (NOLOCK) ON A.GSMNO = G.GSMNO ")
                .append("OUTER APPLY (SELECT TOP 1 * FROM GSMLinesHistory H WHERE H.GSMNO = G.GSMNO ORDER BY ARCHIVEDATE DESC) as glh ")
                .append("LEFT JOIN Users U WITH (NOLOCK) ON A.USERID = U.USERID ")
                .append("LEFT JOIN Users Us WITH (NOLOCK) ON G.USERID = Us.USERID ")
                .append("LEFT JOIN Company c WITH (NOLOCK) ON COALESCE(A.COMPANYID, glh.COMPANYID) = c.COMPANYID ")
                .append("LEFT JOIN Sites s WITH (NOLOCK) ON s.SITEID = U.DEFAULTSITEID ")
                .append("LEFT JOIN Department d WITH (NOLOCK) ON d.DEPARTMENTID = U.DEFAULTDEPARTMENTID ")
                .append("LEFT JOIN UserTypes UT WITH (NOLOCK) on UT.ID = U.USERTYPE ")
                .append("LEFT JOIN (SELECT GSMNO, TARIFFNAMES FROM (SELECT GSMNO, TARIFFNAMES, ROW_NUMBER() OVER (PARTITION BY GSMNO ORDER BY DATE DESC) AS RN FROM CurrentTariffs WITH (NOLOCK)) AS LatestTariffs WHERE RN = 1) AS CT ON G.GSMNO = CT.GSMNO ")
                .append("LEFT JOIN Tariffs TA ON TA.ID = TRY_CAST(G.OPERATIONDETAIL AS SMALLINT) ");
        // Only the six listed operation codes are counted in every mode.
        result.append(" WHERE G.OPERATIONCODE IN ").append(allowedOps).append(" ");
        if (!filterJobOrders.trim().isEmpty()) {
            String trimmed = filterJobOrders.trim();
            if (trimmed.toUpperCase().startsWith("AND")) {
                result.append(" AND ").append(trimmed.substring(3));
            } else {
                result.append(" AND ").append(trimmed);
            }
        }
        // Companies are grouped by the current line's company, falling back to the most recent
        // history row for the number, so lines that have left AllGSMLines still count.
        if (!isGrandTotals) {
            result.append(" GROUP BY COALESCE(A.COMPANYID, glh.COMPANYID), c.COMPANYNAME ");
            result.append(buildValueFiltersHavingClause(request, params));
            result.append(" ORDER BY ").append(sortColumn).append(" ").append(sortDirection).append(" ");
            long totalRecords = ReportHelper.delegateSizeOfReports((long) request.getPerPage(), request.getTop());
            boolean existsTop = !request.getPage().equals(1) && Objects.nonNull(request.getTop()) && (request.getPerPage() * request.getPage()) > request.getTop();
            if (isChartGen) {
                // The chart takes only the first five groups of the descending ranking.
                result.append(" OFFSET 0 ROWS FETCH NEXT 5 ROWS ONLY");
            } else {
                // Offset and fetch size come from the request's paging values through
                // ReportHelper.
                result.append(" OFFSET ").append(ReportHelper.resolveOffset(request)).append(" ROWS FETCH NEXT ").append(ReportHelper.resolveFetch(request)).append(" ROWS ONLY");
            }
        }
        return result;
    }

    /* libraries injection */
    public SummaryCompanyJobOrderRepository(final NamedParameterJdbcTemplate parameterJdbcTemplate, final JdbcTemplate jdbcTemplate) {
        this.parameterJdbcTemplate = parameterJdbcTemplate;
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * Lets each grid cell run as a lambda that may throw SQLException. It returns Object so a cell
     * can be a raw value in export mode or a wrapper object otherwise.
     */
    @FunctionalInterface
    interface ResultSetProcessor {
        Object process() throws SQLException;
    }
}
