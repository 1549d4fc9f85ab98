/*
 * Builds SQL Server queries that report call counts or call durations per site, spread over up to
 * 24 hour-of-day columns, runs them through JdbcTemplate and maps each row into an
 * HourReportEntity. getHourList picks a builder from the request's display type. Each builder
 * joins the shared SQL fragment fields with per-table WHERE clauses from FilterSelector and column
 * lists from HourReportHelper, choosing the call tables by direction 0, 1 or 2. The plain builders
 * return one paged query. The direction and answer-status builders store the paged site rows in a
 * temp table, add breakdown rows for the same sites tagged by a subBranch number, and drop the
 * table at the end of the batch. The two public helpers at the end build the sort order and the
 * value-range filter.
 */
package com.evberex.communicationsuite.repositories.reports.grid.hour;

import com.evberex.communicationsuite.models.entities.reports.grid.hour.HourReportEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.hour.IHourReportSiteRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.helpers.HourReportHelper;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;

/**
 * Spring repository; the two injected collaborators do the database work and supply column
 * expressions, while the StringBuilder fields below are SQL fragments held per instance and shared
 * by every call, so the methods here only ever append them into new builders and never modify
 * them.
 */
@Repository
@AllArgsConstructor
public class HourReportSiteRepository implements IHourReportSiteRepository, LoggerSupport {

    /**
     * Executes the finished SQL text; no statement here uses bind parameters.
     */
    private JdbcTemplate jdbcTemplate;
    /**
     * Supplies the pivot column expressions and their total-column counterparts; their exact text
     * is not built in this file, but getColumnNames expects each to end in a lowercase 'as '
     * alias.
     */
    private HourReportHelper hourReportHelper;

    private final StringBuilder select = new StringBuilder(" SELECT ");
    /**
     * Appended between base queries so rows from several call tables feed one pivot; UNION ALL
     * keeps duplicates, so a call present in two parts is counted in both.
     */
    private final StringBuilder union = new StringBuilder(" UNION ALL ");
    /**
     * Followed by the body from orderByClauseForListReport, which sorts by column ordinal rather
     * than by name.
     */
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");

    /**
     * Numbers 0 to 23 for slicing a call by clock hour: the duration base queries CROSS APPLY this
     * CTE and keep n while DATEDIFF(HOUR, start, end) >= n, so a call gets one slice per hour
     * boundary it crosses plus one, capped at 24 slices. A CTE only serves the statement it opens,
     * so this text must come directly in front of the SELECT whose base queries read 'FROM numbers
     * n'.
     */
    private final StringBuilder startN = new StringBuilder("WITH numbers (n) AS ( " +
            "SELECT 0 UNION ALL SELECT 1 UNION ALL SELECT 2 UNION ALL SELECT 3 UNION ALL " +
            "SELECT 4 UNION ALL SELECT 5 UNION ALL SELECT 6 UNION ALL SELECT 7 UNION ALL " +
            "SELECT 8 UNION ALL SELECT 9 UNION ALL SELECT 10 UNION ALL SELECT 11 UNION ALL " +
            "SELECT 12 UNION ALL SELECT 13 UNION ALL SELECT 14 UNION ALL SELECT 15 UNION ALL " +
            "SELECT 16 UNION ALL SELECT 17 UNION ALL SELECT 18 UNION ALL SELECT 19 UNION ALL " +
            "SELECT 20 UNION ALL SELECT 21 UNION ALL SELECT 22 UNION ALL SELECT 23" +
            ") ");

    /**
     * Turns each slice into its hour of day and its seconds. start_from_numbers is the call start
     * truncated to the hour plus n hours; start_final is the later of that and the real start,
     * end_final the earlier of the slice end and the real end. Example: a call from 10:50:00 to
     * 11:10:00 crosses one boundary, so n is 0 and 1; slice 0 gives hour 10 with 600 seconds and
     * slice 1 gives hour 11 with 600 seconds.
     */
    private final StringBuilder queryBeginDuration = new StringBuilder(" SITENAME, SITEID,  DATEPART(HOUR, start_final) AS hour, " +
            " DATEDIFF(SECOND, start_final, end_final) Duration " +
            "FROM ( ");

    /**
     * Count variant: each base row carries its STARTDATETIME as H and DATEPART turns it into 0 to
     * 23, so a call counts once, in the hour it started, however long it lasted, and needs no
     * numbers CTE.
     */
    private final StringBuilder queryBeginCount = new StringBuilder(" SITENAME, SITEID, DATEPART(HOUR, h) H FROM ( ");

    /************************************************ DURATION *****************************************************/
    private final StringBuilder outgoingBaseQueryDuration = new StringBuilder(" SELECT SITENAME, co.SITEID, STARTDATETIME, ENDDATETIME, " +
            "CASE " +
            "WHEN oc.STARTDATETIME > n.start_from_numbers THEN oc.STARTDATETIME " +
            "ELSE n.start_from_numbers " +
            "END start_final, " +
            "CASE " +
            "WHEN oc.ENDDATETIME > n.end_from_numbers THEN n.end_from_numbers " +
            "ELSE oc.ENDDATETIME " +
            "END         end_final " +
            "FROM Outgoingcalls oc " +
            "JOIN sites co ON oc.STARTERSITEID = co.SITEID " +
            "CROSS APPLY ( " +
            "SELECT " +
            "dateadd(hour, n.n + datediff(hour, 0, oc.STARTDATETIME), 0)     start_from_numbers, " +
            "dateadd(hour, 1 + n.n + datediff(hour, 0, oc.STARTDATETIME), 0) end_from_numbers " +
            "FROM numbers n " +
            "WHERE DATEDIFF(HOUR, oc.STARTDATETIME, oc.ENDDATETIME) >= n.n " +
            ") n ");

    /************************************************ COUNT *****************************************************/
    private final StringBuilder outgoingBaseQueryCount = new StringBuilder(" SELECT co.SITENAME AS SITENAME, co.SITEID, STARTDATETIME AS H " +
            " FROM Outgoingcalls oc " +
            " JOIN sites co ON oc.STARTERSITEID = co.SITEID ");

    /************************************************ DURATION *****************************************************/
    private final StringBuilder incomingBaseQueryDuration = new StringBuilder(" SELECT SITENAME, co.SITEID, STARTDATETIME, ENDDATETIME, " +
            "CASE " +
            "WHEN ic.STARTDATETIME > n.start_from_numbers THEN ic.STARTDATETIME " +
            "ELSE n.start_from_numbers " +
            "END start_final, " +
            "CASE " +
            "WHEN ic.ENDDATETIME > n.end_from_numbers THEN n.end_from_numbers " +
            "ELSE ic.ENDDATETIME " +
            "END         end_final " +
            "FROM Incomingcalls ic " +
            "JOIN sites co ON ic.STARTERSITEID = co.SITEID " +
            "CROSS APPLY (" +
            "SELECT " +
            "dateadd(hour, n.n + datediff(hour, 0, ic.STARTDATETIME), 0)     start_from_numbers, " +
            "dateadd(hour, 1 + n.n + datediff(hour, 0, ic.STARTDATETIME), 0) end_from_numbers " +
            "FROM numbers n " +
            "WHERE DATEDIFF(HOUR, ic.STARTDATETIME, ic.ENDDATETIME) >= n.n " +
            ") n ");

    /************************************************ COUNT *****************************************************/
    private final StringBuilder incomingBaseQueryCount = new StringBuilder(" SELECT co.SITENAME AS SITENAME, co.SITEID, STARTDATETIME AS H" +
            " FROM Incomingcalls ic " +
            " JOIN sites co ON ic.STARTERSITEID = co.SITEID ");

    /************************************************ DURATION *****************************************************/
    private final StringBuilder starterInternalBaseQueryDuration = new StringBuilder(" SELECT SITENAME, co.SITEID, STARTDATETIME, ENDDATETIME, " +
            "CASE " +
            "WHEN ints.STARTDATETIME > n.start_from_numbers THEN ints.STARTDATETIME " +
            "ELSE n.start_from_numbers " +
            "END start_final, " +
            "CASE " +
            "WHEN ints.ENDDATETIME > n.end_from_numbers THEN n.end_from_numbers " +
            "ELSE ints.ENDDATETIME " +
            "END         end_final " +
            "FROM Internalcalls ints " +
            "JOIN sites co ON ints.STARTERSITEID = co.SITEID " +
            "CROSS APPLY ( " +
            "SELECT " +
            "dateadd(hour, n.n + datediff(hour, 0, ints.STARTDATETIME), 0)     start_from_numbers " +
            ", dateadd(hour, 1 + n.n + datediff(hour, 0, ints.STARTDATETIME), 0) end_from_numbers " +
            "FROM numbers n " +
            "WHERE DATEDIFF(HOUR, ints.STARTDATETIME, ints.ENDDATETIME) >= n.n " +
            ") n");

    /************************************************ COUNT *****************************************************/
    private final StringBuilder starterInternalBaseQueryCount = new StringBuilder(" SELECT co.SITENAME AS SITENAME, co.SITEID, STARTDATETIME AS H" +
            " FROM Internalcalls ints  " +
            " JOIN sites co ON ints.STARTERSITEID = co.SITEID ");

    /************************************************ DURATION *****************************************************/
    private final StringBuilder endInternalBaseQueryDuration = new StringBuilder("  SELECT SITENAME, co.SITEID, STARTDATETIME, ENDDATETIME, " +
            "CASE " +
            "WHEN inte.STARTDATETIME > n.start_from_numbers THEN inte.STARTDATETIME " +
            "ELSE n.start_from_numbers " +
            "END start_final, " +
            "CASE " +
            "WHEN inte.ENDDATETIME > n.end_from_numbers THEN n.end_from_numbers " +
            "ELSE inte.ENDDATETIME " +
            "END         end_final " +
            "FROM Internalcalls inte " +
            "JOIN sites co ON inte.ENDSITEID = co.SITEID " +
            "CROSS APPLY ( " +
            "SELECT " +
            "dateadd(hour, n.n + datediff(hour, 0, inte.STARTDATETIME), 0)     start_from_numbers, " +
            "dateadd(hour, 1 + n.n + datediff(hour, 0, inte.STARTDATETIME), 0) end_from_numbers " +
            "FROM numbers n " +
            "WHERE DATEDIFF(HOUR, inte.STARTDATETIME, inte.ENDDATETIME) >= n.n " +
            ") n ");

    /************************************************ COUNT *****************************************************/
    private final StringBuilder endInternalBaseQueryCount = new StringBuilder("  SELECT co.SITENAME AS SITENAME, co.SITEID, STARTDATETIME AS H" +
            " FROM Internalcalls inte " +
            " JOIN sites co ON inte.ENDSITEID = co.SITEID ");


    /**
     * Closes the base-query union (t2) and the hour-tagged derived table (a), then pivots the
     * summed Duration seconds into columns [0] to [23] per site and site id; an hour with no
     * slices gives NULL. 'as res' closes the 'select * from (' the builder opened, so the builder
     * must still append ' ) X' to close the per-site wrapper that adds rCount.
     */
    private final StringBuilder endQueryDuration = new StringBuilder(" ) t2 " +
            ") a PIVOT " +
            "(SUM(Duration) " +
            "for hour IN ([0],[1],[2],[3],[4],[5],[6],[7],[8],[9],[10],[11],[12],[13],[14],[15],[16],[17],[18],[19],[20],[21],[22],[23]" +
            " )" +
            ") AS p ) as res ");

    /**
     * Count variant of the closing text: counts the start-hour values per site into columns [0] to
     * [23]; the same ' ) X' must follow to close the wrapper.
     */
    private final StringBuilder endQueryCount = new StringBuilder(" ) t2 " +
            ") a PIVOT " +
            "( " +
            "COUNT(H) FOR " +
            "H IN ([0],[1],[2],[3],[4],[5],[6],[7],[8],[9],[10],[11],[12],[13],[14],[15],[16],[17],[18],[19],[20],[21],[22],[23]) " +
            ") PVT ) as res ");


    /**
     * Builds the SQL for the request, runs it and maps each row. The mapping reads by position, so
     * every builder must put subBranch, SITENAME, SITEID and rCount first, then the hour columns,
     * then the totals, which are read by the names sum1 to sum24.
     */
    @Override
    public List<HourReportEntity> getHourList(CallListReportRequest request) {
        StringBuilder query;
        // Display types are matched case-insensitively; count and average_count share one query
        // shape. getDisplayType must not be null, since equalsIgnoreCase is called on it.
        if (request.getDisplayType().equalsIgnoreCase("count") || request.getDisplayType().equalsIgnoreCase("average_count")) {
            query = reportDirectionQueryCountDelegator(request);
        } else if (request.getDisplayType().equalsIgnoreCase("answer_status") || request.getDisplayType().equalsIgnoreCase("answer_status_ratio") || request.getDisplayType().equalsIgnoreCase("answer_status_ratio_cr")) {
            // The three answer-status types share one builder that adds six breakdown rows per
            // site.
            query = reportDirectionQueryAnswerCodeDelegator(request);
        } else if (request.getDisplayType().equalsIgnoreCase("direction_count")) {
            // Per-direction breakdown of counts.
            query = reportDirectionQueryDirectionCountBuilder(request);
        } else if (request.getDisplayType().equalsIgnoreCase("direction_duration")) {
            // Per-direction breakdown of durations.
            query = reportDirectionQueryDirectionDurationBuilder(request);
        }else {
            // Every display type not matched above, including plain duration, gets the hour-sliced
            // duration query.
            query = reportDirectionQueryDurationDelegator(request);
        }
        getLogger().debug("QUERY:: " + query);
        // Runs the SQL as built, with every value already in the text. With company-name trimming
        // on, SITENAME keeps only what follows its first comma, trimmed, so 'North, Branch A'
        // becomes 'Branch A'; without a comma indexOf gives -1 and the whole name is kept,
        // trimmed.
        return jdbcTemplate.query(query.toString(), (resultSet, rowNum) -> {
            // rType is the subBranch number. Hour column N is read from position N + 5 and only
            // when (columnCount + 1) / 2 exceeds N + 2. With four leading columns plus h hour and
            // h sum columns, h = 3 gives 10 columns and (10 + 1) / 2 = 5, so columns 0 to 2 and
            // sum1 to sum3 are read while columns 3 to 23 stay null. getDouble returns 0 for a
            // NULL pivot cell.
            return HourReportEntity.builder()
                    .rType(resultSet.getLong("subBranch"))
                    .organizationName(request.getCompanyNameTrim() ? resultSet.getString("SITENAME").substring(resultSet.getString("SITENAME").indexOf(",") + 1).trim() : resultSet.getString("SITENAME"))
                    .organizationId(resultSet.getInt("SITEID"))
                    .rCount(resultSet.getLong("rCount"))
                    .column0(((resultSet.getMetaData().getColumnCount() + 1) / 2 > 2) ? resultSet.getDouble(2 + 3) : null)
                    .sumColumn0(((resultSet.getMetaData().getColumnCount() + 1) / 2 > 2) ? resultSet.getDouble("sum1") : null)
                    .column1(((resultSet.getMetaData().getColumnCount() + 1) / 2 > 3) ? resultSet.getDouble(3 + 3) : null)
                    .sumColumn1(((resultSet.getMetaData().getColumnCount() + 1) / 2 > 3) ? resultSet.getDouble("sum2") : null)
                    .column2(((resultSet.getMetaData().getColumnCount() + 1) / 2 > 4) ? resultSet.getDouble(4 + 3) : null)
                    .sumColumn2(((resultSet.getMetaData().getColumnCount() + 1) / 2 > 4) ? resultSet.getDouble("sum3") : null)
                    .column3(((resultSet.getMetaData().getColumnCount() + 1) / 2 > 5) ? resultSet.getDouble(5 + 3) : null)
                    .sumColumn3(((resultSet.getMetaData().getColumnCount() + 1) / 2 > 5) ? resultSet.getDouble("sum4") : null)
                    .column4(((resultSet.getMetaData().getColumnCount() + 1) / 2 > 6) ? resultSet.getDouble(6 + 3) : null)
                    .sumColumn4(((resultSet.getMetaData().getColumnCount() + 1) / 2 > 6) ? resultSet.getDouble("sum5") : null)
                    .column5(((resultSet.getMetaData().getColumnCount() + 1) / 2 > 7) ? resultSet.getDouble(7 + 3) : null)
                    .sumColumn5(((resultSet.getMetaData().getColumnCount() + 1) / 2 > 7) ? resultSet.getDouble("sum6") : null)
                    .column6(((resultSet.getMetaData().getColumnCount() + 1) / 2 > 8) ? resultSet.getDouble(8 + 3) : null)
                    .sumColumn6(((resultSet.getMetaData().getColumnCount() + 1) / 2 > 8) ? resultSet.getDouble("sum7") : null)
                    .column7(((resultSet.getMetaData().getColumnCount() + 1) / 2 > 9) ? resultSet.getDouble(9 + 3) : null)
                    .sumColumn7(((resultSet.getMetaData().getColumnCount() + 1) / 2 > 9) ? resultSet.getDouble("sum8") : null)
                    .column8(((resultSet.getMetaData().getColumnCount() + 1) / 2 > 10) ? resultSet.getDouble(10 + 3) : null)
                    .sumColumn8(((resultSet.getMetaData().getColumnCount() + 1) / 2 > 10) ? resultSet.getDouble("sum9") : null)
                    .column9(((resultSet.getMetaData().getColumnCount() + 1) / 2 > 11) ? resultSet.getDouble(11 + 3) : null)
                    .sumColumn9(((resultSet.getMetaData().getColumnCount() + 1) / 2 > 11) ? resultSet.getDouble("sum10") : null)
                    .column10(((resultSet.getMetaData().getColumnCount() + 1) / 2 > 12) ? resultSet.getDouble(12 + 3) : null)
                    .sumColumn10(((resultSet.getMetaData().getColumnCount() + 1) / 2 > 12) ? resultSet.getDouble("sum11") : null)
                    .column11(((resultSet.getMetaData().getColumnCount() + 1) / 2 > 13) ? resultSet.getDouble(13 + 3) : null)
                    .sumColumn11(((resultSet.getMetaData().getColumnCount() + 1) / 2 > 13) ? resultSet.getDouble("sum12") : null)
                    .column12(((resultSet.getMetaData().getColumnCount() + 1) / 2 > 14) ? resultSet.getDouble(14 + 3) : null)
                    .sumColumn12(((resultSet.getMetaData().getColumnCount() + 1) / 2 > 14) ? resultSet.getDouble("sum13") : null)
                    .column13(((resultSet.getMetaData().getColumnCount() + 1) / 2 > 15) ? resultSet.getDouble(15 + 3) : null)
                    .sumColumn13(((resultSet.getMetaData().getColumnCount() + 1) / 2 > 15) ? resultSet.getDouble("sum14") : null)
                    .column14(((resultSet.getMetaData().getColumnCount() + 1) / 2 > 16) ? resultSet.getDouble(16 + 3) : null)
                    .sumColumn14(((resultSet.getMetaData().getColumnCount() + 1) / 2 > 16) ? resultSet.getDouble("sum15") : null)
                    .column15(((resultSet.getMetaData().getColumnCount() + 1) / 2 > 17) ? resultSet.getDouble(17 + 3) : null)
                    .sumColumn15(((resultSet.getMetaData().getColumnCount() + 1) / 2 > 17) ? resultSet.getDouble("sum16") : null)
                    .column16(((resultSet.getMetaData().getColumnCount() + 1) / 2 > 18) ? resultSet.getDouble(18 + 3) : null)
                    .sumColumn16(((resultSet.getMetaData().getColumnCount() + 1) / 2 > 18) ? resultSet.getDouble("sum17") : null)
                    .column17(((resultSet.getMetaData().getColumnCount() + 1) / 2 > 19) ? resultSet.getDouble(19 + 3) : null)
                    .sumColumn17(((resultSet.getMetaData().getColumnCount() + 1) / 2 > 19) ? resultSet.getDouble("sum18") : null)
                    .column18(((resultSet.getMetaData().getColumnCount() + 1) / 2 > 20) ? resultSet.getDouble(20 + 3) : null)
                    .sumColumn18(((resultSet.getMetaData().getColumnCount() + 1) / 2 > 20) ? resultSet.getDouble("sum19") : null)
                    .column19(((resultSet.getMetaData().getColumnCount() + 1) / 2 > 21) ? resultSet.getDouble(21 + 3) : null)
                    .sumColumn19(((resultSet.getMetaData().getColumnCount() + 1) / 2 > 21) ? resultSet.getDouble("sum20") : null)
                    .column20(((resultSet.getMetaData().getColumnCount() + 1) / 2 > 22) ? resultSet.getDouble(22 + 3) : null)
                    .sumColumn20(((resultSet.getMetaData().getColumnCount() + 1) / 2 > 22) ? resultSet.getDouble("sum21") : null)
                    .column21(((resultSet.getMetaData().getColumnCount() + 1) / 2 > 23) ? resultSet.getDouble(23 + 3) : null)
                    .sumColumn21(((resultSet.getMetaData().getColumnCount() + 1) / 2 > 23) ? resultSet.getDouble("sum22") : null)
                    .column22(((resultSet.getMetaData().getColumnCount() + 1) / 2 > 24) ? resultSet.getDouble(24 + 3) : null)
                    .sumColumn22(((resultSet.getMetaData().getColumnCount() + 1) / 2 > 24) ? resultSet.getDouble("sum23") : null)
                    .column23(((resultSet.getMetaData().getColumnCount() + 1) / 2 > 25) ? resultSet.getDouble(25 + 3) : null)
                    .sumColumn23(((resultSet.getMetaData().getColumnCount() + 1) / 2 > 25) ? resultSet.getDouble("sum24") : null)
                    .build();
        });
    }


    /*********************************************** DURATION **********************************************************/
    private StringBuilder reportDirectionQueryDurationDelegator(CallListReportRequest request) {
        // Internal calls are added only when the request asks for them and ReportHelper also
        // allows them for this request; both conditions must hold.
        boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);
        // Holds one WHERE clause per call table (incoming, outgoing, internal by starter site,
        // internal by end site), each appended right after its matching base query.
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);

        // Hour columns for the pivot; this query passes false for special hours whatever the
        // request says, unlike the count builders.
        ArrayList<String> columns = hourReportHelper.getTableColumns(request.getHourList(), false, false);

        // ArrayList.toString gives '[a, b, c]'; dropping the first and last character leaves 'a,
        // b, c' for the SELECT list. An empty list gives an empty string.
        String column = columns.toString().substring(1, columns.toString().length() - 1);

        // Totals here are derived from the same column list the pivot selects, while the other
        // builders derive them from a separate getTableColumns call with the third argument true.
        ArrayList<String> totalColumns = hourReportHelper.getTotalColumns(columns);
        String totalColumn = totalColumns.toString().substring(1, totalColumns.toString().length() - 1);

        // An empty string when the request has no value filters, otherwise a WHERE applied to the
        // per-site wrapper X.
        String valueFilterWhereClause = getValueFilterIfExists(request, columns);

        // Layers, outermost first: the paged select adding subBranch 0 and totals, the wrapper X
        // adding rCount, the pivot, and the hour-sliced union of base queries.
        StringBuilder query = new StringBuilder();
        // The numbers CTE must open this statement because the duration base queries CROSS APPLY
        // it.
        query.append(startN);
        // COUNT(*) over () runs inside X, before the value filter and OFFSET/FETCH, so rCount is
        // the number of pivoted site rows in the whole report: with 37 sites paged 10 at a time,
        // every page reports 37.
        query.append("SELECT ").append(" 0 as subBranch,*, ").append(totalColumn).append(" FROM ( SELECT SITENAME,SITEID,COUNT(*) over () as rCount ,")
                .append(column).append(" FROM (select ").append(" * from ( SELECT ").append(queryBeginDuration);

        // direction must not be null, since the switch unboxes it. 0 takes both directions, 1
        // outgoing plus internal calls by starter site, 2 incoming plus internal calls by end
        // site.
        switch (request.getDirection()) {
            case 0:
                // Each base query carries its own WHERE clause before the UNION ALL, so each
                // filter applies to its own table only.
                query.append(incomingBaseQueryDuration).append(clauses.getIncoming()).append(union)
                        .append(outgoingBaseQueryDuration).append(clauses.getOutgoing());
                // An internal call is added twice, once joined by its starter site and once by its
                // end site, so it counts for both sites.
                if (includeInternal) {
                    query.append(union)
                            .append(starterInternalBaseQueryDuration).append(clauses.getInternalStarter())
                            .append(union)
                            .append(endInternalBaseQueryDuration).append(clauses.getInternalEnd());
                }
                // Closes the pivot and the wrapper X, applies the value filter, then sorts and
                // pages. start and length are written into the text as they are, so a null would
                // end up in the SQL as the word null.
                query.append(endQueryDuration).append(" ) X").append(valueFilterWhereClause).append(orderBy).append(orderByClauseForListReport(request)).append(" OFFSET ").append(request.getStart()).
                        append(" ROWS FETCH NEXT ").append(request.getLength()).append(" ROWS ONLY ");
                break;
            case 1:
                // Outgoing only: internal calls count here for the site that started them.
                query.append(outgoingBaseQueryDuration).append(clauses.getOutgoing());
                if (includeInternal) {
                    query.append(union).append(starterInternalBaseQueryDuration).append(clauses.getInternalStarter());
                }
                query.append(endQueryDuration).append(" ) X").append(valueFilterWhereClause).append(orderBy).append(orderByClauseForListReport(request)).append(" OFFSET ").append(request.getStart()).
                        append(" ROWS FETCH NEXT ").append(request.getLength()).append(" ROWS ONLY ");
                break;
            case 2:
                // Incoming only: internal calls count here for the site where they ended.
                query.append(incomingBaseQueryDuration).append(clauses.getIncoming());
                if (includeInternal) {
                    query.append(union).append(endInternalBaseQueryDuration).append(clauses.getInternalEnd());
                }
                query.append(endQueryDuration).append(" ) X").append(valueFilterWhereClause).append(orderBy).append(orderByClauseForListReport(request)).append(" OFFSET ").append(request.getStart()).
                        append(" ROWS FETCH NEXT ").append(request.getLength()).append(" ROWS ONLY ");
                break;
            // Any other direction returns an empty builder, which getHourList still passes to the
            // query call.
            default:
                query = new StringBuilder();
                break;
        }
        getLogger().debug("QUERY:: " + query.toString());
        return query;
    }

    /**
     * Same layering as the duration query but with the count fragments: no numbers CTE and no hour
     * slicing, each call landing in its start hour.
     */
    private StringBuilder reportDirectionQueryCountDelegator(CallListReportRequest request) {
        // Internal calls need both the request flag and ReportHelper's approval.
        boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);

        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);

        final StringBuilder query = new StringBuilder();

        // Unlike the duration query, the request's special-hours flag is passed on here.
        ArrayList<String> columns = hourReportHelper.getTableColumns(request.getHourList(), request.isSpecialHours(), false);
        String column = columns.toString().substring(1, columns.toString().length() - 1);

        // Totals come from a second getTableColumns call with the third argument true rather than
        // from columns, so their text is built separately from the hour list.
        ArrayList<String> totalColumns = hourReportHelper.getTotalColumns(hourReportHelper.getTableColumns(request.getHourList(), request.isSpecialHours(), true));
        String totalColumn = totalColumns.toString().substring(1, totalColumns.toString().length() - 1);

        // Built from columns, whose aliases give the names the filter compares.
        String valueFilterWhereClause = getValueFilterIfExists(request, columns);

        // Starts straight with SELECT: the count base queries do not read numbers, so no CTE
        // prefix is needed.
        query.append("SELECT ").append(" 0 as subBranch , *,").append(totalColumn).append(" FROM ")
                .append("( SELECT SITENAME,SITEID,COUNT(*) over () as rCount ,")
                .append(column).append(" FROM (select ").append(" * from ( SELECT ").append(queryBeginCount);

        // direction must not be null; the cases mirror the duration query: 0 both, 1 outgoing, 2
        // incoming.
        switch (request.getDirection()) {
            case 0:
                // Incoming and outgoing rows are unioned before the pivot, so each site's hour
                // column sums both directions.
                query.append(incomingBaseQueryCount).append(clauses.getIncoming()).append(union).append(outgoingBaseQueryCount).append(clauses.getOutgoing());
                if (includeInternal) {
                    query.append(union).append(starterInternalBaseQueryCount).append(clauses.getInternalStarter()).append(union).append(endInternalBaseQueryCount).append(clauses.getInternalEnd());
                }
                // Closes pivot and wrapper, filters by value, sorts and pages with the request's
                // start and length.
                query.append(endQueryCount).append(" ) X").append(valueFilterWhereClause).append(orderBy).append(orderByClauseForListReport(request)).
                        append(" OFFSET ").append(request.getStart()).append(" ROWS FETCH NEXT ").append(request.getLength()).append(" ROWS ONLY ");
                break;
            case 1:
                // Outgoing calls plus, if enabled, internal calls by starter site.
                query.append(outgoingBaseQueryCount).append(clauses.getOutgoing());
                if (includeInternal) {
                    query.append(union).append(starterInternalBaseQueryCount).append(clauses.getInternalStarter());
                }
                query.append(endQueryCount).append(" ) X").append(valueFilterWhereClause).append(orderBy).append(orderByClauseForListReport(request)).
                        append(" OFFSET ").append(request.getStart()).append(" ROWS FETCH NEXT ").append(request.getLength()).append(" ROWS ONLY ");
                break;
            case 2:
                // Incoming calls plus, if enabled, internal calls by end site.
                query.append(incomingBaseQueryCount).append(clauses.getIncoming());
                if (includeInternal) {
                    query.append(union).append(endInternalBaseQueryCount).append(clauses.getInternalEnd());
                }
                query.append(endQueryCount).append(" ) X").append(valueFilterWhereClause).append(orderBy).append(orderByClauseForListReport(request)).
                        append(" OFFSET ").append(request.getStart()).append(" ROWS FETCH NEXT ").append(request.getLength()).append(" ROWS ONLY ");
                break;
            default:
                // query is final, so an unknown direction clears it rather than replacing it; the
                // result is an empty string.
                query.setLength(0);
                break;
        }

        getLogger().debug("QUERY:: " + query.toString());

        return query;
    }

    /**
     * Builds one multi-statement batch: the paged per-site durations (subBranch 0) go into a temp
     * table, then breakdown rows per call direction for those same sites follow as subBranch 1 to
     * 4, and one UNION ALL returns both, ordered by subBranch first and then by the requested
     * order.
     */
    private StringBuilder reportDirectionQueryDirectionDurationBuilder(CallListReportRequest request) {
        // Decides whether internal-call breakdowns and internal base queries are added.
        boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        StringBuilder query = new StringBuilder();
        StringBuilder queryH = new StringBuilder();

        // Hour columns follow the special-hours flag here, unlike
        // reportDirectionQueryDurationDelegator.
        ArrayList<String> columns = hourReportHelper.getTableColumns(request.getHourList(), request.isSpecialHours(), false);
        String column = columns.toString().substring(1, columns.toString().length() - 1);

        // Totals come from a separate getTableColumns call with the third argument true.
        ArrayList<String> totalColumns = hourReportHelper.getTotalColumns(hourReportHelper.getTableColumns(request.getHourList(), request.isSpecialHours(), true));
        String totalColumn = totalColumns.toString().substring(1, totalColumns.toString().length() - 1);

        // Inline replacement for the "numbers" CTE, which is only visible to the first statement of the batch
        StringBuilder numbers = new StringBuilder("");
        // Ends with ') n' so it keeps the alias n that the base queries use; it replaces the exact
        // text 'numbers n' found in their 'FROM numbers n'.
        numbers.append("(SELECT " +
                "           0 as n " +
                "        UNION ALL " +
                "        SELECT " +
                "           1 " +
                "         UNION ALL " +
                "        SELECT " +
                "           2 " +
                "         UNION ALL " +
                "        SELECT " +
                "           3 " +
                "         UNION ALL " +
                "        SELECT " +
                "           4 " +
                "         UNION ALL " +
                "        SELECT " +
                "           5 " +
                "         UNION ALL " +
                "        SELECT " +
                "           6 " +
                "         UNION ALL " +
                "        SELECT " +
                "           7 " +
                "         UNION ALL " +
                "        SELECT " +
                "           8 " +
                "         UNION ALL " +
                "        SELECT " +
                "           9 " +
                "         UNION ALL " +
                "        SELECT " +
                "           10 " +
                "         UNION ALL " +
                "        SELECT " +
                "           11 " +
                "         UNION ALL " +
                "        SELECT " +
                "           12 " +
                "         UNION ALL " +
                "        SELECT " +
                "           13 " +
                "         UNION ALL " +
                "        SELECT " +
                "           14 " +
                "         UNION ALL " +
                "        SELECT " +
                "           15 " +
                "         UNION ALL " +
                "        SELECT " +
                "           16 " +
                "         UNION ALL " +
                "        SELECT " +
                "           17 " +
                "         UNION ALL " +
                "        SELECT " +
                "           18 " +
                "         UNION ALL " +
                "        SELECT " +
                "           19 " +
                "         UNION ALL " +
                "        SELECT " +
                "           20 " +
                "         UNION ALL " +
                "        SELECT " +
                "           21 " +
                "         UNION ALL " +
                "        SELECT " +
                "           22 " +
                "         UNION ALL " +
                "        SELECT " +
                "           23) n");
        // Same value filter for the main query and every breakdown, so each breakdown row is
        // filtered on its own hour values.
        String valueFilterWhereClause = getValueFilterIfExists(request, columns);

        //Çağrı Yönü
        StringBuilder incomingPart = new StringBuilder("");
        // Each part is one base query plus its table's WHERE clause; these parts feed only the
        // breakdown selects.
        incomingPart.append(incomingBaseQueryDuration).append(clauses.getIncoming());

        StringBuilder outgoingPart = new StringBuilder("");
        // Outgoing calls joined by starter site.
        outgoingPart.append(outgoingBaseQueryDuration).append(clauses.getOutgoing());

        StringBuilder startInternalPart = new StringBuilder("");
        // Internal calls joined by the site that started them.
        startInternalPart.append(starterInternalBaseQueryDuration).append(clauses.getInternalStarter());

        StringBuilder endInternalPart = new StringBuilder("");
        // Internal calls joined by the site where they ended.
        endInternalPart.append(endInternalBaseQueryDuration).append(clauses.getInternalEnd());

        // Up to four breakdown selects, filled below by direction; those not needed stay empty and
        // are never used.
        StringBuilder subInc = new StringBuilder("");
        StringBuilder subIncInt = new StringBuilder("");

        StringBuilder subOut = new StringBuilder("");
        StringBuilder subOutInt = new StringBuilder("");

        // direction is compared with equals against boxed integers, so a value other than 0, 1 or
        // 2 leaves all four empty.
        if (request.getDirection().equals(2)) {//incoming
            // No ORDER BY or paging here: the rows are limited later to the temp table's sites.
            // ':subBranch' is replaced by the branch number once the select is wrapped.
            subInc.append("SELECT ").append(" :subBranch as subBranch , *,").append(totalColumn).append(" FROM ( SELECT SITENAME, SITEID,COUNT(*) over () as rCount ,")
                    .append(column).append(" FROM (select ").append(" * from ( SELECT ").append(queryBeginDuration);
            subInc.append(incomingPart);
            subInc.append(endQueryDuration).append(" ) X").append(valueFilterWhereClause);

            // Internal calls ending at the site become their own breakdown row.
            if (includeInternal) {
                // Aliased rDuration; in the final UNION ALL the column names come from the first
                // SELECT, the temp table, so the mapper still reads this value as rCount.
                subIncInt.append("SELECT ").append(" :subBranch as subBranch , *,").append(totalColumn).append(" FROM ( SELECT SITENAME,SITEID,COUNT(*) over () as rDuration ,")
                        .append(column).append(" FROM (select ").append(" * from ( SELECT ").append(queryBeginDuration);
                subIncInt.append(endInternalPart);
                subIncInt.append(endQueryDuration).append(" ) X").append(valueFilterWhereClause);
            }
        } else if (request.getDirection().equals(1)) {//Outgoing
            // Outgoing only: one breakdown for outgoing calls and, if enabled, one for internal
            // calls by starter site.
            subOut.append("SELECT ").append(" :subBranch as subBranch , *,").append(totalColumn).append(" FROM ( SELECT SITENAME,SITEID,COUNT(*) over () as rDuration ,")
                    .append(column).append(" FROM (select * from ( SELECT ").append(queryBeginDuration);
            subOut.append(outgoingPart);
            subOut.append(endQueryDuration).append(" ) X").append(valueFilterWhereClause);

            if (includeInternal) {
                subOutInt.append("SELECT ").append(" :subBranch as subBranch , *,").append(totalColumn).append(" FROM ( SELECT SITENAME,SITEID,COUNT(*) over () as rDuration ,")
                        .append(column).append(" FROM (select ").append(" * from ( SELECT ").append(queryBeginDuration);
                subOutInt.append(startInternalPart);
                subOutInt.append(endQueryDuration).append(" ) X").append(valueFilterWhereClause);
            }
        } else if (request.getDirection().equals(0)) {//Gelen arama ve giden araması seçili ise
            // Both directions: separate incoming and outgoing breakdowns, plus the two internal
            // ones when enabled.
            subInc.append("SELECT ").append(" :subBranch as subBranch , *,").append(totalColumn).append(" FROM ( SELECT SITENAME,SITEID,COUNT(*) over () as rDuration ,")
                    .append(column).append(" FROM (select ").append(" * from ( SELECT ").append(queryBeginDuration);
            subInc.append(incomingPart);
            subInc.append(endQueryDuration).append(" ) X").append(valueFilterWhereClause);

            subOut.append("SELECT ").append(" :subBranch as subBranch , *,").append(totalColumn).append(" FROM ( SELECT SITENAME,SITEID,COUNT(*) over () as rDuration ,")
                    .append(column).append(" FROM (select * from ( SELECT ").append(queryBeginDuration);
            subOut.append(outgoingPart);
            subOut.append(endQueryDuration).append(" ) X").append(valueFilterWhereClause);

            if (includeInternal) {
                subIncInt.append("SELECT ").append(" :subBranch as subBranch , *,").append(totalColumn).append(" FROM ( SELECT SITENAME,SITEID,COUNT(*) over () as rDuration ,")
                        .append(column).append(" FROM (select * from ( SELECT ").append(queryBeginDuration);
                subIncInt.append(endInternalPart);
                subIncInt.append(endQueryDuration).append(" ) X").append(valueFilterWhereClause);

                subOutInt.append("SELECT ").append(" :subBranch as subBranch , *,").append(totalColumn).append(" FROM ( SELECT SITENAME,SITEID,COUNT(*) over () as rDuration ,")
                        .append(column).append(" FROM (select * from ( SELECT ").append(queryBeginDuration);
                subOutInt.append(startInternalPart);
                subOutInt.append(endQueryDuration).append(" ) X").append(valueFilterWhereClause);
            }
        }
        // Main rows (subBranch 0), built like reportDirectionQueryDurationDelegator but without
        // the CTE prefix, which is put in front of the SELECT INTO below instead.
        query.append("SELECT ").append(" 0 as subBranch, *, ").append(totalColumn).append(" FROM ( SELECT SITENAME,SITEID,COUNT(*) over () as rCount ,")
                .append(column).append(" FROM (select ").append(" * from ( SELECT ").append(queryBeginDuration);
        // Same direction cases as the plain duration query, ending with the requested sort and
        // page.
        switch (request.getDirection()) {
            case 0:
                query.append(incomingBaseQueryDuration).append(clauses.getIncoming()).append(union).append(outgoingBaseQueryDuration).append(clauses.getOutgoing());
                if (includeInternal) {
                    query.append(union).append(starterInternalBaseQueryDuration).append(clauses.getInternalStarter()).append(union).append(endInternalBaseQueryDuration).append(clauses.getInternalEnd());
                }
                query.append(endQueryDuration).append(" ) X").append(valueFilterWhereClause).append(orderBy).append(orderByClauseForListReport(request)).append(" OFFSET ").append(request.getStart()).
                        append(" ROWS FETCH NEXT ").append(request.getLength()).append(" ROWS ONLY ");
                break;
            case 1:
                query.append(outgoingBaseQueryDuration).append(clauses.getOutgoing());
                if (includeInternal) {
                    query.append(union).append(starterInternalBaseQueryDuration).append(clauses.getInternalStarter());
                }
                query.append(endQueryDuration).append(" ) X").append(valueFilterWhereClause).append(orderBy).append(orderByClauseForListReport(request)).append(" OFFSET ").append(request.getStart()).
                        append(" ROWS FETCH NEXT ").append(request.getLength()).append(" ROWS ONLY ");
                break;
            case 2:
                query.append(incomingBaseQueryDuration).append(clauses.getIncoming());
                if (includeInternal) {
                    query.append(union).append(endInternalBaseQueryDuration).append(clauses.getInternalEnd());
                }
                query.append(endQueryDuration).append(" ) X").append(valueFilterWhereClause).append(orderBy).append(orderByClauseForListReport(request)).append(" OFFSET ").append(request.getStart()).
                        append(" ROWS FETCH NEXT ").append(request.getLength()).append(" ROWS ONLY ");
                break;
            default:
                query = new StringBuilder();
                break;
        }

        // union0 becomes the temp-table statement; union1 to union4 are the breakdowns in
        // subBranch order.
        StringBuilder union0 = new StringBuilder();
        StringBuilder union1 = new StringBuilder();
        StringBuilder union2 = new StringBuilder();
        StringBuilder union3 = new StringBuilder();
        StringBuilder union4 = new StringBuilder();

        // Incoming: branch 1 is incoming calls, branch 2 internal calls by end site.
        if (request.getDirection().equals(2)) {
            union1.append(" SELECT * FROM ( " + subInc + " )CS ");
            if (includeInternal) {
                union2.append(" SELECT * FROM ( " + subIncInt + " )CS ");
            }
        } else if (request.getDirection().equals(1)) {
            union1.append(" SELECT * FROM ( " + subOut + " )CS ");
            if (includeInternal) {
                union2.append(" SELECT * FROM ( " + subOutInt + " )CS ");
            }
        } else if (request.getDirection().equals(0)) {
            // Both directions with internal calls: 1 incoming, 2 internal by end site, 3 outgoing,
            // 4 internal by starter site. Without internal calls: 1 incoming, 2 outgoing.
            if (includeInternal) {
                union1.append(" SELECT * FROM ( " + subInc + " )CS ");
                union2.append(" SELECT * FROM ( " + subIncInt + " )CS ");
                union3.append(" SELECT * FROM ( " + subOut + " )CS ");
                union4.append(" SELECT * FROM ( " + subOutInt + " )CS ");
            } else {
                union1.append(" SELECT * FROM ( " + subInc + " )CS ");
                union2.append(" SELECT * FROM ( " + subOut + " )CS ");
            }
        }

        // The paged top-level rows go into a temp table; the sub-branches are limited to its sites
        union0.append(" IF OBJECT_ID(N'tempdb..#SITER:uniqueid') IS NOT NULL BEGIN DROP TABLE #SITER:uniqueid END ");
        // The leading semicolon ends the IF statement, as T-SQL requires before a WITH clause; the
        // CTE then serves the SELECT INTO that follows.
        union0.append(" ;" + startN);
        // Stores the already paged rows, so the temp table holds exactly the sites on the
        // requested page.
        union0.append("SELECT * INTO #SITER:uniqueid FROM( ");
        union0.append(query.toString());
        union0.append(")a");

        // Limits each breakdown to the page's sites by rewriting every occurrence of 'WHERE  ('
        // with two spaces; text without that exact form is left as it is. The value filter starts
        // ' WHERE (' with one space, so it is not rewritten.
        union1 = new StringBuilder(union1.toString().replace("WHERE  (", "WHERE (co.SITEID in (SELECT SITEID FROM #SITER:uniqueid) AND "));
        union2 = new StringBuilder(union2.toString().replace("WHERE  (", "WHERE (co.SITEID in (SELECT SITEID FROM #SITER:uniqueid) AND "));
        union3 = new StringBuilder(union3.toString().replace("WHERE  (", "WHERE (co.SITEID in (SELECT SITEID FROM #SITER:uniqueid) AND "));
        union4 = new StringBuilder(union4.toString().replace("WHERE  (", "WHERE (co.SITEID in (SELECT SITEID FROM #SITER:uniqueid) AND "));

        // Only the breakdowns get the inline table: they run in the second statement, while union0
        // keeps 'FROM numbers n' because its own statement opens with the CTE.
        union1 = new StringBuilder(union1.toString().replace("numbers n", numbers.toString()));
        union2 = new StringBuilder(union2.toString().replace("numbers n", numbers.toString()));
        union3 = new StringBuilder(union3.toString().replace("numbers n", numbers.toString()));
        union4 = new StringBuilder(union4.toString().replace("numbers n", numbers.toString()));

        // union0's query already says '0 as subBranch', so this replace finds nothing there; in
        // the breakdowns ':subBranch as subBranch' becomes ' 1 as subBranch' and so on.
        union0 = new StringBuilder(union0.toString().replace(":subBranch", (" 0")));
        union1 = new StringBuilder(union1.toString().replace(":subBranch", (" 1")));
        union2 = new StringBuilder(union2.toString().replace(":subBranch", (" 2")));
        union3 = new StringBuilder(union3.toString().replace(":subBranch", (" 3")));
        union4 = new StringBuilder(union4.toString().replace(":subBranch", (" 4")));

        StringBuilder generalQuery = new StringBuilder();
        // Directions 1 and 2 produce one or two breakdowns, direction 0 two or four; any other
        // direction leaves the result empty.
        if (request.getDirection().equals(2) || request.getDirection().equals(1)) {
            if (includeInternal) {
                generalQuery.append(union0.toString());
                // The temp table rows come first in the UNION ALL, so they give the result its
                // column names.
                generalQuery.append(" SELECT * FROM #SITER:uniqueid ").append(" UNION ALL ").append(union1.toString()).append(" UNION ALL ").append(union2.toString());
                // ORDER BY 1 sorts by subBranch, keeping the paged site rows (0) ahead of their
                // breakdowns, then applies the requested order within each group; the DROP then
                // removes the temp table at the end of the batch.
                generalQuery.append(orderBy).append(" 1 ASC, ").append(orderByClauseForListReport(request)).append(" DROP TABLE #SITER:uniqueid ");
                // Every ':uniqueid' becomes the digits of System.currentTimeMillis(), giving a
                // name such as #SITER followed by that number; the pattern has no regex
                // metacharacters, so replaceAll matches it literally. A leftover table with the
                // same name is dropped by the opening IF.
                generalQuery = new StringBuilder(generalQuery.toString().replaceAll(":uniqueid", String.valueOf(System.currentTimeMillis())));
            } else {
                generalQuery.append(union0.toString());
                generalQuery.append(" SELECT * FROM #SITER:uniqueid ").append(" UNION ALL ").append(union1.toString());
                generalQuery.append(orderBy).append(" 1 ASC, ").append(orderByClauseForListReport(request)).append(" DROP TABLE #SITER:uniqueid ");
                generalQuery = new StringBuilder(generalQuery.toString().replaceAll(":uniqueid", String.valueOf(System.currentTimeMillis())));
            }
        } else if (request.getDirection().equals(0)) {
            if (includeInternal) {
                generalQuery.append(union0.toString());
                generalQuery.append(" SELECT * FROM #SITER:uniqueid ").append(" UNION ALL ").append(union1.toString()).append(" UNION ALL ").append(union2.toString()).append(" UNION ALL ").append(union3.toString()).append(" UNION ALL ")
                        .append(union4.toString()).append(orderBy).append(" 1 ASC, ").append(orderByClauseForListReport(request)).append(" DROP TABLE #SITER:uniqueid ");
                generalQuery = new StringBuilder(generalQuery.toString().replaceAll(":uniqueid", String.valueOf(System.currentTimeMillis())));
            } else {
                generalQuery.append(union0.toString());
                generalQuery.append(" SELECT * FROM #SITER:uniqueid ").append(" UNION ALL ").append(union1.toString()).append(" UNION ALL ").append(union2.toString()).append(orderBy).append(" 1 ASC, ").append(orderByClauseForListReport(request))
                        .append(" DROP TABLE #SITER:uniqueid ");
                generalQuery = new StringBuilder(generalQuery.toString().replaceAll(":uniqueid", String.valueOf(System.currentTimeMillis())));
            }
        }
        // Logs the full batch, temp-table statements included.
        getLogger().debug("QUERYH1:: " + generalQuery.toString());

        return generalQuery;
    }

    /**
     * Count counterpart of reportDirectionQueryDirectionDurationBuilder: the same temp-table batch
     * and branch numbering, but built from the count fragments, so it needs neither the numbers
     * CTE nor the inline number table.
     */
    private StringBuilder reportDirectionQueryDirectionCountBuilder(CallListReportRequest request) {
        // Internal calls need both the request flag and ReportHelper's approval.
        boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        StringBuilder query = new StringBuilder();
        StringBuilder queryH = new StringBuilder();

        // Hour columns follow the special-hours flag.
        ArrayList<String> columns = hourReportHelper.getTableColumns(request.getHourList(), request.isSpecialHours(), false);
        String column = columns.toString().substring(1, columns.toString().length() - 1);

        // Totals are derived from a separate getTableColumns call with the third argument true.
        ArrayList<String> totalColumns = hourReportHelper.getTotalColumns(hourReportHelper.getTableColumns(request.getHourList(), request.isSpecialHours(), true));

        String totalColumn = totalColumns.toString().substring(1, totalColumns.toString().length() - 1);

        // Same filter for main and breakdown rows.
        String valueFilterWhereClause = getValueFilterIfExists(request, columns);

        // Main rows (subBranch 0) are written with a literal 0, not the placeholder.
        query.append("SELECT ").append(" 0 as subBranch , *,").append(totalColumn).append(" FROM ( SELECT SITENAME,SITEID,COUNT(*) over () as rCount ,")
                .append(column).append(" FROM (select ").append(" * from ( SELECT ").append(queryBeginCount);

        //Çağrı Yönü
        StringBuilder incomingPart = new StringBuilder("");
        // One count base query per call table, each with its own WHERE clause, used only by the
        // breakdowns.
        incomingPart.append(incomingBaseQueryCount).append(clauses.getIncoming());

        StringBuilder outgoingPart = new StringBuilder("");
        outgoingPart.append(outgoingBaseQueryCount).append(clauses.getOutgoing());

        StringBuilder startInternalPart = new StringBuilder("");
        startInternalPart.append(starterInternalBaseQueryCount).append(clauses.getInternalStarter());

        StringBuilder endInternalPart = new StringBuilder("");
        endInternalPart.append(endInternalBaseQueryCount).append(clauses.getInternalEnd());

        StringBuilder subInc = new StringBuilder("");
        StringBuilder subIncInt = new StringBuilder("");

        StringBuilder subOut = new StringBuilder("");
        StringBuilder subOutInt = new StringBuilder("");

        // Branch selects as in the duration builder; all keep the alias rCount, and none is paged,
        // since the temp table limits their sites.
        if (request.getDirection().equals(2)) {//incoming
            subInc.append("SELECT ").append(" :subBranch as subBranch , *,").append(totalColumn).append(" FROM ( SELECT SITENAME,SITEID,COUNT(*) over () as rCount ,")
                    .append(column).append(" FROM (select ").append(" * from ( SELECT ").append(queryBeginCount);
            subInc.append(incomingPart);
            subInc.append(endQueryCount).append(" ) X").append(valueFilterWhereClause);
            if (includeInternal) {
                subIncInt.append("SELECT ").append(" :subBranch as subBranch , *,").append(totalColumn).append(" FROM ( SELECT SITENAME,SITEID,COUNT(*) over () as rCount ,")
                        .append(column).append(" FROM (select ").append(" * from ( SELECT ").append(queryBeginCount);
                subIncInt.append(endInternalPart);
                subIncInt.append(endQueryCount).append(" ) X").append(valueFilterWhereClause);
            }
        } else if (request.getDirection().equals(1)) {//Outgoing
            subOut.append("SELECT ").append(" :subBranch as subBranch , *,").append(totalColumn).append(" FROM ( SELECT SITENAME,SITEID,COUNT(*) over () as rCount ,")
                    .append(column).append(" FROM (select * from ( SELECT ").append(queryBeginCount);
            subOut.append(outgoingPart);
            subOut.append(endQueryCount).append(" ) X").append(valueFilterWhereClause);
            if (includeInternal) {
                subOutInt.append("SELECT ").append(" :subBranch as subBranch , *,").append(totalColumn).append(" FROM ( SELECT SITENAME,SITEID,COUNT(*) over () as rCount ,")
                        .append(column).append(" FROM (select ").append(" * from ( SELECT ").append(queryBeginCount);
                subOutInt.append(startInternalPart);
                subOutInt.append(endQueryCount).append(" ) X").append(valueFilterWhereClause);
            }
        } else if (request.getDirection().equals(0)) {//Gelen arama ve giden araması seçili ise
            // Both directions: incoming and outgoing breakdowns, plus internal by end and by
            // starter site when enabled.
            subInc.append("SELECT ").append(" :subBranch as subBranch , *,").append(totalColumn).append(" FROM ( SELECT SITENAME,SITEID,COUNT(*) over () as rCount ,")
                    .append(column).append(" FROM (select ").append(" * from ( SELECT ").append(queryBeginCount);
            subInc.append(incomingPart);
            subInc.append(endQueryCount).append(" ) X").append(valueFilterWhereClause);

            subOut.append("SELECT ").append(" :subBranch as subBranch , *,").append(totalColumn).append(" FROM ( SELECT SITENAME,SITEID,COUNT(*) over () as rCount ,")
                    .append(column).append(" FROM (select * from ( SELECT ").append(queryBeginCount);
            subOut.append(outgoingPart);
            subOut.append(endQueryCount).append(" ) X").append(valueFilterWhereClause);
            if (includeInternal) {
                subIncInt.append("SELECT ").append(" :subBranch as subBranch , *,").append(totalColumn).append(" FROM ( SELECT SITENAME,SITEID,COUNT(*) over () as rCount ,")
                        .append(column).append(" FROM (select * from ( SELECT ").append(queryBeginCount);
                subIncInt.append(endInternalPart);
                subIncInt.append(endQueryCount).append(" ) X").append(valueFilterWhereClause);

                subOutInt.append("SELECT ").append(" :subBranch as subBranch , *,").append(totalColumn).append(" FROM ( SELECT SITENAME,SITEID,COUNT(*) over () as rCount ,")
                        .append(column).append(" FROM (select * from ( SELECT ").append(queryBeginCount);
                subOutInt.append(startInternalPart);
                subOutInt.append(endQueryCount).append(" ) X").append(valueFilterWhereClause);
            }
        }
        // direction must not be null; the main query is sorted and paged exactly like
        // reportDirectionQueryCountDelegator's.
        switch (request.getDirection()) {
            case 0:
                query.append(incomingBaseQueryCount).append(clauses.getIncoming()).append(union).append(outgoingBaseQueryCount).append(clauses.getOutgoing());
                if (includeInternal) {
                    query.append(union).append(starterInternalBaseQueryCount).append(clauses.getInternalStarter()).append(union).append(endInternalBaseQueryCount).append(clauses.getInternalEnd());
                }
                query.append(endQueryCount).append(" ) X").append(valueFilterWhereClause);
                queryH.append(query.toString());
                query.append(orderBy).append(orderByClauseForListReport(request)).append(" OFFSET ").append(request.getStart()).
                        append(" ROWS FETCH NEXT ").append(request.getLength()).append(" ROWS ONLY ");
                break;
            case 1:
                query.append(outgoingBaseQueryCount).append(clauses.getOutgoing());
                if (includeInternal) {
                    query.append(union).append(starterInternalBaseQueryCount).append(clauses.getInternalStarter());
                }
                query.append(endQueryCount).append(" ) X").append(valueFilterWhereClause);
                queryH.append(query.toString());
                query.append(orderBy).append(orderByClauseForListReport(request)).append(" OFFSET ").append(request.getStart()).
                        append(" ROWS FETCH NEXT ").append(request.getLength()).append(" ROWS ONLY ");
                break;
            case 2:
                query.append(incomingBaseQueryCount).append(clauses.getIncoming());
                if (includeInternal) {
                    query.append(union).append(endInternalBaseQueryCount).append(clauses.getInternalEnd());
                }
                query.append(endQueryCount).append(" ) X").append(valueFilterWhereClause);
                queryH.append(query.toString());
                query.append(orderBy).append(orderByClauseForListReport(request)).append(" OFFSET ").append(request.getStart()).
                        append(" ROWS FETCH NEXT ").append(request.getLength()).append(" ROWS ONLY ");
                break;
            default:
                query = new StringBuilder();
                break;
        }

        // union0 is the temp-table statement; union1 to union4 are the breakdowns in subBranch
        // order.
        StringBuilder union0 = new StringBuilder();
        StringBuilder union1 = new StringBuilder();
        StringBuilder union2 = new StringBuilder();
        StringBuilder union3 = new StringBuilder();
        StringBuilder union4 = new StringBuilder();

        // Branch numbering per direction matches the duration builder: 2 gives incoming then
        // internal by end site, 1 gives outgoing then internal by starter site.
        if (request.getDirection().equals(2)) {
            union1.append(" SELECT * FROM ( " + subInc + " )CS ");
            if (includeInternal) {
                union2.append(" SELECT * FROM ( " + subIncInt + " )CS ");
            }
        } else if (request.getDirection().equals(1)) {
            union1.append(" SELECT * FROM ( " + subOut + " )CS ");
            if (includeInternal) {
                union2.append(" SELECT * FROM ( " + subOutInt + " )CS ");
            }
        } else if (request.getDirection().equals(0)) {
            // Direction 0: 1 incoming, 2 internal by end site, 3 outgoing, 4 internal by starter
            // site; without internal calls only 1 incoming and 2 outgoing.
            if (includeInternal) {
                union1.append(" SELECT * FROM ( " + subInc + " )CS ");
                union2.append(" SELECT * FROM ( " + subIncInt + " )CS ");
                union3.append(" SELECT * FROM ( " + subOut + " )CS ");
                union4.append(" SELECT * FROM ( " + subOutInt + " )CS ");
            } else {
                union1.append(" SELECT * FROM ( " + subInc + " )CS ");
                union2.append(" SELECT * FROM ( " + subOut + " )CS ");
            }
        }

        // No CTE follows, so no semicolon is needed before SELECT INTO.
        union0.append(" IF OBJECT_ID(N'tempdb..#SITER:uniqueid') IS NOT NULL BEGIN DROP TABLE #SITER:uniqueid END ");
        // Stores only the requested page of site rows.
        union0.append("SELECT * INTO #SITER:uniqueid FROM( ");
        union0.append(query.toString());
        union0.append(")a");

        // Adds the page's sites to every 'WHERE  (' (two spaces) in each breakdown; the one-space
        // value filter is not touched.
        union1 = new StringBuilder(union1.toString().replace("WHERE  (", "WHERE (co.SITEID in (SELECT SITEID FROM #SITER:uniqueid) AND "));
        union2 = new StringBuilder(union2.toString().replace("WHERE  (", "WHERE (co.SITEID in (SELECT SITEID FROM #SITER:uniqueid) AND "));
        union3 = new StringBuilder(union3.toString().replace("WHERE  (", "WHERE (co.SITEID in (SELECT SITEID FROM #SITER:uniqueid) AND "));
        union4 = new StringBuilder(union4.toString().replace("WHERE  (", "WHERE (co.SITEID in (SELECT SITEID FROM #SITER:uniqueid) AND "));

        // union0 already has a literal 0; the breakdowns get 1 to 4.
        union0 = new StringBuilder(union0.toString().replace(":subBranch", (" 0")));
        union1 = new StringBuilder(union1.toString().replace(":subBranch", (" 1")));
        union2 = new StringBuilder(union2.toString().replace(":subBranch", (" 2")));
        union3 = new StringBuilder(union3.toString().replace(":subBranch", (" 3")));
        union4 = new StringBuilder(union4.toString().replace(":subBranch", (" 4")));

        // Same assembly as the duration builder: temp-table rows, breakdowns, ORDER BY subBranch
        // then the requested order, then DROP.
        StringBuilder generalQuery = new StringBuilder();
        if (request.getDirection().equals(2) || request.getDirection().equals(1)) {
            if (includeInternal) {
                generalQuery.append(union0.toString());
                generalQuery.append(" SELECT * FROM #SITER:uniqueid ").append(" UNION ALL ").append(union1.toString()).append(" UNION ALL ").append(union2.toString());
                generalQuery.append(orderBy).append(" 1 ASC, ").append(orderByClauseForListReport(request)).append(" DROP TABLE #SITER:uniqueid ");
                // ':uniqueid' becomes the current millisecond count, so the temp table name
                // differs between runs.
                generalQuery = new StringBuilder(generalQuery.toString().replaceAll(":uniqueid", String.valueOf(System.currentTimeMillis())));
            } else {
                generalQuery.append(union0.toString());
                generalQuery.append(" SELECT * FROM #SITER:uniqueid ").append(" UNION ALL ").append(union1.toString());
                generalQuery.append(orderBy).append(" 1 ASC, ").append(orderByClauseForListReport(request)).append(" DROP TABLE #SITER:uniqueid ");
                generalQuery = new StringBuilder(generalQuery.toString().replaceAll(":uniqueid", String.valueOf(System.currentTimeMillis())));
            }
        } else if (request.getDirection().equals(0)) {
            if (includeInternal) {
                generalQuery.append(union0.toString());
                generalQuery.append(" SELECT * FROM #SITER:uniqueid ").append(" UNION ALL ").append(union1.toString()).append(" UNION ALL ").append(union2.toString()).append(" UNION ALL ").append(union3.toString()).append(" UNION ALL ")
                        .append(union4.toString()).append(orderBy).append(" 1 ASC, ").append(orderByClauseForListReport(request)).append(" DROP TABLE #SITER:uniqueid ");
                generalQuery = new StringBuilder(generalQuery.toString().replaceAll(":uniqueid", String.valueOf(System.currentTimeMillis())));
            } else {
                generalQuery.append(union0.toString());
                generalQuery.append(" SELECT * FROM #SITER:uniqueid ").append(" UNION ALL ").append(union1.toString()).append(" UNION ALL ").append(union2.toString()).append(orderBy).append(" 1 ASC, ").append(orderByClauseForListReport(request))
                        .append(" DROP TABLE #SITER:uniqueid ");
                generalQuery = new StringBuilder(generalQuery.toString().replaceAll(":uniqueid", String.valueOf(System.currentTimeMillis())));
            }
        }
        getLogger().debug("QUERYH1:: " + generalQuery.toString());
        return generalQuery;
    }

    /*********************************************** COUNT  **********************************************************/
    private StringBuilder reportDirectionQueryAnswerCodeDelegator(CallListReportRequest request) {
        // Internal calls need both the request flag and ReportHelper's approval.
        boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);

        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);

        StringBuilder query = new StringBuilder();
        StringBuilder queryH = new StringBuilder();

        // Hour columns follow the special-hours flag.
        ArrayList<String> columns = hourReportHelper.getTableColumns(request.getHourList(), request.isSpecialHours(), false);
        String column = columns.toString().substring(1, columns.toString().length() - 1);

        // Totals are derived from a separate getTableColumns call with the third argument true.
        ArrayList<String> totalColumns = hourReportHelper.getTotalColumns(hourReportHelper.getTableColumns(request.getHourList(), request.isSpecialHours(), true));
        String totalColumn = totalColumns.toString().substring(1, totalColumns.toString().length() - 1);

        // Returns an empty string for answer_status_ratio and answer_status_ratio_cr, so only
        // answer_status can be value-filtered here.
        String valueFilterWhereClause = getValueFilterIfExists(request, columns);

        // Unlike the other builders, the main select carries the ':subBranch' placeholder, because
        // the same text is reused for all six breakdowns and numbered afterwards.
        query.append("SELECT ").append(" :subBranch as subBranch , *,").append(totalColumn).append(" FROM ( SELECT SITENAME,SITEID,COUNT(*) over () as rCount ,")
                .append(column).append(" FROM (select ").append(" * from ( SELECT ").append(queryBeginCount);

        // direction must not be null; base queries per direction as in
        // reportDirectionQueryCountDelegator.
        switch (request.getDirection()) {
            case 0:
                query.append(incomingBaseQueryCount).append(clauses.getIncoming()).append(union).append(outgoingBaseQueryCount).append(clauses.getOutgoing());
                if (includeInternal) {
                    query.append(union).append(starterInternalBaseQueryCount).append(clauses.getInternalStarter()).append(union).append(endInternalBaseQueryCount).append(clauses.getInternalEnd());
                }
                query.append(endQueryCount).append(" ) X").append(valueFilterWhereClause);
                // queryH keeps the select before ORDER BY and paging: the breakdowns are not paged
                // but limited to the temp table's sites.
                queryH.append(query.toString());
                // Only the main query, which fills the temp table, gets the sort and the page.
                query.append(orderBy).append(orderByClauseForListReport(request)).append(" OFFSET ").append(request.getStart()).
                        append(" ROWS FETCH NEXT ").append(request.getLength()).append(" ROWS ONLY ");
                break;
            case 1:
                query.append(outgoingBaseQueryCount).append(clauses.getOutgoing());
                if (includeInternal) {
                    query.append(union).append(starterInternalBaseQueryCount).append(clauses.getInternalStarter());
                }
                query.append(endQueryCount).append(" ) X").append(valueFilterWhereClause);
                queryH.append(query.toString());
                query.append(orderBy).append(orderByClauseForListReport(request)).append(" OFFSET ").append(request.getStart()).
                        append(" ROWS FETCH NEXT ").append(request.getLength()).append(" ROWS ONLY ");
                break;
            case 2:
                query.append(incomingBaseQueryCount).append(clauses.getIncoming());
                if (includeInternal) {
                    query.append(union).append(endInternalBaseQueryCount).append(clauses.getInternalEnd());
                }
                query.append(endQueryCount).append(" ) X").append(valueFilterWhereClause);
                queryH.append(query.toString());
                query.append(orderBy).append(orderByClauseForListReport(request)).append(" OFFSET ").append(request.getStart()).
                        append(" ROWS FETCH NEXT ").append(request.getLength()).append(" ROWS ONLY ");
                break;
            default:
                query = new StringBuilder();
                break;
        }

        // union1 to union6 become six copies of the unpaged query, each narrowed by a different
        // answer condition.
        StringBuilder union0 = new StringBuilder();
        StringBuilder union1 = new StringBuilder();
        StringBuilder union2 = new StringBuilder();
        StringBuilder union3 = new StringBuilder();
        StringBuilder union4 = new StringBuilder();
        StringBuilder union5 = new StringBuilder();
        StringBuilder union6 = new StringBuilder();

        // No CTE is involved in count queries, so the SELECT INTO follows the IF directly.
        union0.append(" IF OBJECT_ID(N'tempdb..#SITER:uniqueid') IS NOT NULL BEGIN DROP TABLE #SITER:uniqueid END ");
        union0.append("SELECT * INTO #SITER:uniqueid FROM( ");
        union0.append(query.toString());
        union0.append(")a");

        // Each copy is wrapped as derived table CS; with direction 0 the copy holds several base
        // queries, and the replacements below rewrite every one of their WHERE clauses.
        union1.append(" SELECT * FROM ( " + queryH.toString() + " )CS ");
        union2.append(" SELECT * FROM ( " + queryH.toString() + " )CS ");
        union3.append(" SELECT * FROM ( " + queryH.toString() + " )CS ");
        union4.append(" SELECT * FROM ( " + queryH.toString() + " )CS ");
        union5.append(" SELECT * FROM ( " + queryH.toString() + " )CS ");
        union6.append(" SELECT * FROM ( " + queryH.toString() + " )CS ");

        // Branch 1: ANSWERCODE equal to 10, on top of the page's sites and the request filters.
        union1 = new StringBuilder(union1.toString().replace("WHERE  (", "WHERE (co.SITEID in (SELECT SITEID FROM #SITER:uniqueid) AND ANSWERCODE = 10 AND "));
        // Branch 2: ANSWERCODE of 20 or more.
        union2 = new StringBuilder(union2.toString().replace("WHERE  (", "WHERE (co.SITEID in (SELECT SITEID FROM #SITER:uniqueid) AND ANSWERCODE >= 20 AND "));

        // Branch 3: ANSWERCODE from 20 to 29, CAUSECODE not in the BusyCauseCodes property list,
        // and ISFAULT not 1. The list comes from the Properties row with that PKEY: ';' becomes
        // ',' before STRING_SPLIT and each value is trimmed, so '17; 21,34' yields 17, 21 and 34.
        union3 = new StringBuilder(union3.toString().replace("WHERE  (", "WHERE (co.SITEID in (SELECT SITEID FROM #SITER:uniqueid) AND ANSWERCODE >= 20 AND ANSWERCODE < 30 AND " +
                                                                                "CAUSECODE " + " not in (SELECT RTRIM(LTRIM(value)) FROM Properties " +
                                                                                "  CROSS APPLY STRING_SPLIT(REPLACE(PVALUE,';',','), ',') x where PKEY= 'BusyCauseCodes') " + " AND ISFAULT != 1 AND "));

        // Branch 4: ANSWERCODE of 20 or more with CAUSECODE in that same list; unlike branch 3 it
        // has no upper bound and no ISFAULT condition.
        union4 = new StringBuilder(union4.toString().replace("WHERE  (", "WHERE (co.SITEID in (SELECT SITEID FROM #SITER:uniqueid) AND ANSWERCODE >= 20 AND " +
                                                                                "CAUSECODE " + " in (SELECT RTRIM(LTRIM(value)) FROM Properties " +
                                                                                "  CROSS APPLY STRING_SPLIT(REPLACE(PVALUE,';',','), ',') x where PKEY= 'BusyCauseCodes') " + "AND "));

        // Branch 5: ISFAULT equal to 1, whatever the answer code.
        union5 = new StringBuilder(union5.toString().replace("WHERE  (", "WHERE (co.SITEID in (SELECT SITEID FROM #SITER:uniqueid) AND ISFAULT = 1 AND "));
        // Branch 6: ANSWERCODE of 30 or more.
        union6 = new StringBuilder(union6.toString().replace("WHERE  (", "WHERE (co.SITEID in (SELECT SITEID FROM #SITER:uniqueid) AND ANSWERCODE >= 30 AND "));

        // The main rows get 0 and the breakdowns 1 to 6, so the mapper's rType tells them apart.
        union0 = new StringBuilder(union0.toString().replace(":subBranch", (" 0")));
        union1 = new StringBuilder(union1.toString().replace(":subBranch", (" 1")));
        union2 = new StringBuilder(union2.toString().replace(":subBranch", (" 2")));
        union3 = new StringBuilder(union3.toString().replace(":subBranch", (" 3")));
        union4 = new StringBuilder(union4.toString().replace(":subBranch", (" 4")));
        union5 = new StringBuilder(union5.toString().replace(":subBranch", (" 5")));
        union6 = new StringBuilder(union6.toString().replace(":subBranch", (" 6")));

        StringBuilder generalQuery = new StringBuilder();

        // All six breakdowns are appended, whatever the direction or display type.
        generalQuery.append(union0.toString());
        // ORDER BY 1 puts the paged site rows first, then branches 1 to 6, each in the requested
        // order; the temp table is dropped at the end.
        generalQuery.append(" SELECT * FROM #SITER:uniqueid ").append(" UNION ALL ").append(union1.toString()).append(" UNION ALL ").append(union2.toString()).append(" UNION ALL ").append(union3.toString()).append(" UNION ALL ")
                .append(union4.toString()).append(" UNION ALL ").append(union5.toString()).append(" UNION ALL ").append(union6.toString()).append(orderBy).append(" 1 ASC, ").append(orderByClauseForListReport(request)).append(" DROP TABLE #SITER:uniqueid ");
        // ':uniqueid' becomes the current millisecond count in every place it appears, including
        // the IF and the DROP.
        generalQuery = new StringBuilder(generalQuery.toString().replaceAll(":uniqueid", String.valueOf(System.currentTimeMillis())));

        getLogger().debug("QUERY:: " + generalQuery.toString());
        return generalQuery;
    }

    /**
     * Returns the ORDER BY body, without the keyword, as column ordinals of the outer select: 1
     * subBranch, 2 SITENAME, 3 SITEID, 4 rCount, 5 and on the hour columns.
     */
    public static StringBuilder orderByClauseForListReport(CallListReportRequest request) {
        StringBuilder orderByBuild = new StringBuilder();

        Integer orderColumnIndex = request.getOrderColumnIndex();
        String orderSortKeyword = request.getOrderSortKeyword();

        // With no hour list the limit is 24; otherwise it is one more than the list size, so 3
        // hours give 4.
        int hourListColumnCount = CollectionUtils.isEmpty(request.getHourList()) ? 24 : request.getHourList().size() + 1;

        // Falls back to column 2 descending when no index is given or, with a non-empty hour list,
        // when a non-zero index exceeds the limit: 3 hours and index 5 give 4 < 5, so ' 2 desc'.
        // With an empty hour list no index is rejected.
        if (Objects.isNull(orderColumnIndex)
                || (!CollectionUtils.isEmpty(request.getHourList()) && orderColumnIndex != 0 && hourListColumnCount < orderColumnIndex)) {
            orderByBuild.append(" 2 desc");
        } else {
            // Only asc or desc, in any letter case, are accepted, and the keyword is appended as
            // given.
            if (Objects.nonNull(orderSortKeyword) && (orderSortKeyword.equalsIgnoreCase("asc") || orderSortKeyword.equalsIgnoreCase("desc"))) {
                // Index 0 maps to ordinal 2, the site name.
                if (orderColumnIndex == 0) {
                    orderByBuild.append(orderColumnIndex + 2).append(" ").append(orderSortKeyword);
                } else {
                    // Index k maps to ordinal k + 4, so index 1 sorts by ordinal 5, the first hour
                    // column; with 3 hours, index 4 passes the check and sorts by ordinal 8.
                    orderByBuild.append(orderColumnIndex + 4).append(" ").append(orderSortKeyword);
                }
            } else {
                // Any other or missing keyword sorts by SITENAME descending.
                orderByBuild.append(" SITENAME desc");
            }
        }

        return orderByBuild;
    }

    /**
     * Turns the request's value filters into a WHERE on the per-site wrapper X: one 'name BETWEEN
     * min AND max' per filter, joined with AND, e.g. ' WHERE (c2 BETWEEN 10 AND 60 )  AND (c5
     * BETWEEN 0 AND 5 ) '.
     */
    public String getValueFilterIfExists(CallListReportRequest request, ArrayList<String> columns) {
        StringBuilder result = new StringBuilder(" WHERE ");
        // No filters means no WHERE at all; the result is then appended as an empty string.
        if(CollectionUtils.isEmpty(request.getValueFilters())) return "";
        else if(Objects.equals(request.getDisplayType(),"answer_status_ratio") || Objects.equals(request.getDisplayType(),"answer_status_ratio_cr")){
            // The two ratio display types never get a value filter; this comparison is exact and
            // case-sensitive, unlike the dispatch in getHourList.
            return "";
        }
        else {
            // Aliases taken from the same column list the pivot selects, so filter ids line up
            // with its hour columns.
            List<String> columnNames = getColumnNames(columns);
            // Filters after the first are joined with AND, so a row must satisfy every range.
            for(int i=0;i<request.getValueFilters().size();i++){
                if(i>0){
                    result.append(" AND ");
                }
                // Filter ids are 1-based positions in columns: id 1 picks the first alias; id 0 or
                // one past the end throws IndexOutOfBoundsException.
                int valueFilterIndex = request.getValueFilters().get(i).getId()-1;
                String filter = "";
                filter += "(";
                // Only the alias goes into the filter, so it compares the pivoted value that X
                // exposes under that name.
                filter += columnNames.get(valueFilterIndex);
                filter += " BETWEEN ";
                // Both bounds pass through numericLiteral, so only a plain number or the word null
                // goes into the SQL; BETWEEN is inclusive at both ends.
                filter += numericLiteral(request.getValueFilters().get(i).getMin());
                filter += " AND ";
                filter += numericLiteral(request.getValueFilters().get(i).getMax());
                filter += " ) ";
                result.append(filter);
            }
            // Starts with ' WHERE ' and is appended directly after ' ) X'.
            return result.toString();
        }
    }

    /**
     * Writes a bound as SQL text: the value's trimmed toString is parsed as a BigDecimal and
     * printed without exponent, so ' 2.50 ' gives 2.50 and '1E+3' gives 1000. Text that is not a
     * number throws NumberFormatException, which ends the request before any SQL is built.
     */
    private static String numericLiteral(Object value) {
        // A null bound becomes the keyword null; BETWEEN against NULL is unknown rather than true,
        // so that filter matches no rows.
        if (value == null) {
            return "null";
        }
        // toPlainString keeps large or small values in plain digits; scientific notation never
        // reaches the SQL.
        return new BigDecimal(value.toString().trim()).toPlainString();
    }

    /**
     * Extracts the alias from each column expression: the text after the first lowercase 'as ', so
     * 'expr as c3' gives 'c3'.
     */
    public List<String> getColumnNames(ArrayList<String> columns){
        List<String> result = new ArrayList<>();
        for(String column : columns){
            // Only the first occurrence counts, and the match is case-sensitive, so 'AS ' is not
            // found.
            int index = column.indexOf("as ");
            // When 'as ' is absent indexOf returns -1, and the text from index 2 onward is kept.
            result.add(column.substring(index+3));
        }
        return result;
    }

}
