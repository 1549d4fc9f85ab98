/*
 * Builds and runs SQL Server queries that report call activity per department across the 24 hours
 * of the day. The report shows either call counts by start hour or seconds of call time split over
 * every clock hour a call overlaps. getHourList picks one of five query builders from the
 * request's display type, runs the SQL through JdbcTemplate and maps each row into an
 * HourReportEntity, reading hour cells by position and sum cells by name. Every builder assembles
 * the same nested shape from the shared SQL fragment fields: per-source base selects with their
 * FilterSelector clauses, a PIVOT on hour, an optional value filter, and ordering with OFFSET
 * paging. The direction-duration, direction-count and answer-status builders also store the paged
 * department rows in a session temp table and append extra sub-branch rows for just those
 * departments, tagged by a subBranch number and sorted after the page rows.
 */
package com.evberex.communicationsuite.repositories.reports.grid.hour;

import com.evberex.communicationsuite.models.entities.reports.grid.hour.HourReportEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.hour.IHourReportDepartmentRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.helpers.HourReportHelper;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;

/**
 * Spring repository bean; one instance serves every request, so the StringBuilder fragment fields
 * are shared state. The methods here only read them, appending their text into new builders, and
 * never modify them.
 */
@Repository
public class HourReportDepartmentRepository implements IHourReportDepartmentRepository, LoggerSupport {
    private JdbcTemplate jdbcTemplate;
    /**
     * Supplies the hour column expressions spliced into the pivoted select list and the total
     * columns added around them.
     */
    private HourReportHelper hourReportHelper;
    private final StringBuilder select = new StringBuilder(" SELECT ");
    private final StringBuilder union = new StringBuilder(" UNION ALL ");
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");
    /**
     * Common table expression yielding the integers 0 to 23. The duration fragments cross-apply it
     * to make one row per clock hour a call overlaps, so a call is split over at most 24 hour
     * slots. A CTE is visible only to the single statement it prefixes, so it must sit directly in
     * front of the statement that uses numbers.
     */
    private final StringBuilder startN = new StringBuilder(
            "WITH numbers (n) AS ( SELECT 0 UNION ALL SELECT 1 UNION ALL SELECT 2 UNION ALL SELECT 3 UNION ALL SELECT 4 UNION ALL SELECT 5 UNION ALL SELECT 6 UNION ALL SELECT 7 UNION ALL SELECT 8 UNION ALL SELECT 9 UNION ALL SELECT 10 UNION ALL SELECT 11 UNION ALL SELECT 12 UNION ALL SELECT 13 UNION ALL SELECT 14 UNION ALL SELECT 15 UNION ALL SELECT 16 UNION ALL SELECT 17 UNION ALL SELECT 18 UNION ALL SELECT 19 UNION ALL SELECT 20 UNION ALL SELECT 21 UNION ALL SELECT 22 UNION ALL SELECT 23) ");
    /**
     * Outer projection over the hour-slot rows. The hour of each slot's clipped start becomes the
     * pivot key, and the seconds between clipped start and end become the value. It ends with an
     * open parenthesis that endQueryDuration closes as t2.
     */
    private final StringBuilder queryBeginDuration = new StringBuilder(
            " DEPARTMENTNAME, DEPARTMENTID,  DATEPART(HOUR, start_final) AS hour,  DATEDIFF(SECOND, start_final, end_final) Duration FROM ( ");
    /**
     * Count variant of the projection: each call gives one row keyed by the hour of its start
     * time, which the count fragments alias as H, so a call is counted only in the hour it began.
     */
    private final StringBuilder queryBeginCount = new StringBuilder(" DEPARTMENTNAME, DEPARTMENTID, DATEPART(HOUR, h) H FROM ( ");
    /**
     * CROSS APPLY makes one row per hour range from the hour the call starts to the hour it ends,
     * and start_final and end_final clip the call to that slot. Example: a call from 10:50 to
     * 12:10 has DATEDIFF(HOUR) 2, so n is 0, 1 and 2. That gives slots 10:00–11:00, 11:00–12:00
     * and 12:00–13:00, clipped to 10:50–11:00, 11:00–12:00 and 12:00–12:10, which become 600, 3600
     * and 600 seconds in hours 10, 11 and 12.
     */
    private final StringBuilder outgoingBaseQueryDuration = new StringBuilder(
            " SELECT DEPARTMENTNAME, co.DEPARTMENTID, STARTDATETIME, ENDDATETIME, CASE WHEN oc.STARTDATETIME > n.start_from_numbers THEN oc.STARTDATETIME ELSE n.start_from_numbers END start_final, CASE WHEN oc.ENDDATETIME > n.end_from_numbers THEN n.end_from_numbers ELSE oc.ENDDATETIME END         end_final FROM Outgoingcalls oc JOIN department co ON oc.DEPARTMENTID = co.DEPARTMENTID CROSS APPLY ( SELECT dateadd(hour, n.n + datediff(hour, 0, oc.STARTDATETIME), 0)     start_from_numbers, dateadd(hour, 1 + n.n + datediff(hour, 0, oc.STARTDATETIME), 0) end_from_numbers FROM numbers n WHERE DATEDIFF(HOUR, oc.STARTDATETIME, oc.ENDDATETIME) >= n.n ) n ");
    /**
     * Outgoing calls joined to their department, with the start time exposed as H. There is no
     * WHERE here; the outgoing clause from CallReportWhereClauses is appended directly after this
     * text.
     */
    private final StringBuilder outgoingBaseQueryCount = new StringBuilder(
            " SELECT co.DEPARTMENTNAME AS DEPARTMENTNAME, co.DEPARTMENTID, STARTDATETIME AS H  FROM Outgoingcalls oc  JOIN department co ON oc.DEPARTMENTID = co.DEPARTMENTID ");
    /**
     * Same hour-slot splitting as the outgoing duration fragment, applied to incoming calls and
     * attributed to the call's department.
     */
    private final StringBuilder incomingBaseQueryDuration = new StringBuilder(
            " SELECT DEPARTMENTNAME, co.DEPARTMENTID, STARTDATETIME, ENDDATETIME, CASE WHEN ic.STARTDATETIME > n.start_from_numbers THEN ic.STARTDATETIME ELSE n.start_from_numbers END start_final, CASE WHEN ic.ENDDATETIME > n.end_from_numbers THEN n.end_from_numbers ELSE ic.ENDDATETIME END         end_final FROM Incomingcalls ic JOIN department co ON ic.DEPARTMENTID = co.DEPARTMENTID CROSS APPLY (SELECT dateadd(hour, n.n + datediff(hour, 0, ic.STARTDATETIME), 0)     start_from_numbers, dateadd(hour, 1 + n.n + datediff(hour, 0, ic.STARTDATETIME), 0) end_from_numbers FROM numbers n WHERE DATEDIFF(HOUR, ic.STARTDATETIME, ic.ENDDATETIME) >= n.n ) n ");
    /**
     * Incoming calls joined to their department, with the start time as H for the count pivot.
     */
    private final StringBuilder incomingBaseQueryCount = new StringBuilder(
            " SELECT co.DEPARTMENTNAME AS DEPARTMENTNAME, co.DEPARTMENTID, STARTDATETIME AS H FROM Incomingcalls ic  JOIN department co ON ic.DEPARTMENTID = co.DEPARTMENTID ");
    /**
     * Internal calls attributed to the department joined on STARTERDEPTID, with the same hour-slot
     * splitting as the other duration fragments.
     */
    private final StringBuilder starterInternalBaseQueryDuration = new StringBuilder(
            " SELECT DEPARTMENTNAME, co.DEPARTMENTID, STARTDATETIME, ENDDATETIME, CASE WHEN ints.STARTDATETIME > n.start_from_numbers THEN ints.STARTDATETIME ELSE n.start_from_numbers END start_final, CASE WHEN ints.ENDDATETIME > n.end_from_numbers THEN n.end_from_numbers ELSE ints.ENDDATETIME END         end_final FROM Internalcalls ints JOIN department co ON ints.STARTERDEPTID = co.DEPARTMENTID CROSS APPLY ( SELECT dateadd(hour, n.n + datediff(hour, 0, ints.STARTDATETIME), 0)     start_from_numbers , dateadd(hour, 1 + n.n + datediff(hour, 0, ints.STARTDATETIME), 0) end_from_numbers FROM numbers n WHERE DATEDIFF(HOUR, ints.STARTDATETIME, ints.ENDDATETIME) >= n.n ) n");
    /**
     * Internal calls counted for the department joined on STARTERDEPTID, with the start time as H.
     */
    private final StringBuilder starterInternalBaseQueryCount = new StringBuilder(
            " SELECT co.DEPARTMENTNAME AS DEPARTMENTNAME, co.DEPARTMENTID, STARTDATETIME AS H FROM Internalcalls ints   JOIN department co ON ints.STARTERDEPTID = co.DEPARTMENTID ");
    /**
     * Internal calls attributed to the department joined on ENDDEPTID. When both internal
     * fragments are unioned, one internal call can feed two department rows.
     */
    private final StringBuilder endInternalBaseQueryDuration = new StringBuilder(
            "  SELECT DEPARTMENTNAME, co.DEPARTMENTID, STARTDATETIME, ENDDATETIME, CASE WHEN inte.STARTDATETIME > n.start_from_numbers THEN inte.STARTDATETIME ELSE n.start_from_numbers END start_final, CASE WHEN inte.ENDDATETIME > n.end_from_numbers THEN n.end_from_numbers ELSE inte.ENDDATETIME END         end_final FROM Internalcalls inte JOIN department co ON inte.ENDDEPTID = co.DEPARTMENTID CROSS APPLY ( SELECT dateadd(hour, n.n + datediff(hour, 0, inte.STARTDATETIME), 0)     start_from_numbers, dateadd(hour, 1 + n.n + datediff(hour, 0, inte.STARTDATETIME), 0) end_from_numbers FROM numbers n WHERE DATEDIFF(HOUR, inte.STARTDATETIME, inte.ENDDATETIME) >= n.n ) n ");
    /**
     * Internal calls counted for the department joined on ENDDEPTID, with the start time as H.
     */
    private final StringBuilder endInternalBaseQueryCount = new StringBuilder(
            "  SELECT co.DEPARTMENTNAME AS DEPARTMENTNAME, co.DEPARTMENTID, STARTDATETIME AS H FROM Internalcalls inte  JOIN department co ON inte.ENDDEPTID = co.DEPARTMENTID ");
    /**
     * Closes the derived table from queryBeginDuration (t2) and the 'from (' opened by the caller
     * (a). It then pivots hour values 0 to 23 into columns [0] to [23], summing seconds, and
     * closes the caller's 'FROM (select' as res. An hour with no slot rows pivots to NULL.
     */
    private final StringBuilder endQueryDuration = new StringBuilder(
            " ) t2 ) a PIVOT (SUM(Duration) for hour IN ([0],[1],[2],[3],[4],[5],[6],[7],[8],[9],[10],[11],[12],[13],[14],[15],[16],[17],[18],[19],[20],[21],[22],[23] )) AS p ) as res ");
    /**
     * Count counterpart of endQueryDuration, with the same parenthesis layout, but COUNT(H) per
     * hour instead of a sum of seconds.
     */
    private final StringBuilder endQueryCount = new StringBuilder(
            " ) t2 ) a PIVOT ( COUNT(H) FOR H IN ([0],[1],[2],[3],[4],[5],[6],[7],[8],[9],[10],[11],[12],[13],[14],[15],[16],[17],[18],[19],[20],[21],[22],[23]) ) PVT ) as res ");

    /**
     * Chooses the SQL builder by display type, ignoring case. count and average_count use the
     * plain count query, and direction_count and direction_duration use the per-direction batch
     * builders. The three answer_status types use the answer-code batch, and any other value uses
     * the plain duration query.
     */
    @Override
    public List<HourReportEntity> getHourList(CallListReportRequest request) {
        StringBuilder query;

        if (!request.getDisplayType().equalsIgnoreCase("count") && !request.getDisplayType().equalsIgnoreCase("average_count")) {
            if (request.getDisplayType().equalsIgnoreCase("direction_count")) {
                query = reportDirectionQueryDirectionCountBuilder(request);
            } else if (request.getDisplayType().equalsIgnoreCase("direction_duration")) {
                query = reportDirectionQueryDirectionDurationBuilder(request);
            } else if (request.getDisplayType().equalsIgnoreCase("answer_status") || request.getDisplayType().equalsIgnoreCase("answer_status_ratio") || request.getDisplayType().equalsIgnoreCase("answer_status_ratio_cr")) {
                query = reportDirectionQueryAnswerCodeDelegator(request);
            } else {
                query = reportDirectionQueryDurationDelegator(request);
            }
        } else {
            query = reportDirectionQueryCountDelegator(request);
        }
        // Columns come out as subBranch, DEPARTMENTNAME, DEPARTMENTID, rCount, then N hour columns
        // from position 5, then N sum columns. The count is 4 + 2N, so (count + 1) / 2 is N + 2,
        // and columnJ and sum(J+1) are read only when N > J. Example: N = 3 gives 10 columns and
        // (10 + 1) / 2 = 5, so column0–column2 and sum1–sum3 are read while column3 onward stay
        // null. getDouble turns a SQL NULL cell into 0.0. With company-name trimming on, the text
        // after the first comma is kept; with no comma, indexOf gives -1 and the whole name is
        // trimmed.
        return this.jdbcTemplate.query(query.toString(), (resultSet, rowNum) -> (HourReportEntity.builder().rType(resultSet.getLong("subBranch")).organizationName(request.getCompanyNameTrim().booleanValue() ? resultSet.getString("DEPARTMENTNAME").substring(resultSet.getString("DEPARTMENTNAME").indexOf(",") + 1).trim() : resultSet.getString("DEPARTMENTNAME")).organizationId(resultSet.getInt("DEPARTMENTID")).rCount(resultSet.getLong("rCount")).column0((resultSet.getMetaData().getColumnCount() + 1) / 2 > 2 ? Double.valueOf(resultSet.getDouble(5)) : null).sumColumn0((resultSet.getMetaData().getColumnCount() + 1) / 2 > 2 ? Double.valueOf(resultSet.getDouble("sum1")) : null).column1((resultSet.getMetaData().getColumnCount() + 1) / 2 > 3 ? Double.valueOf(resultSet.getDouble(6)) : null).sumColumn1((resultSet.getMetaData().getColumnCount() + 1) / 2 > 3 ? Double.valueOf(resultSet.getDouble("sum2")) : null).column2((resultSet.getMetaData().getColumnCount() + 1) / 2 > 4 ? Double.valueOf(resultSet.getDouble(7)) : null).sumColumn2((resultSet.getMetaData().getColumnCount() + 1) / 2 > 4 ? Double.valueOf(resultSet.getDouble("sum3")) : null).column3((resultSet.getMetaData().getColumnCount() + 1) / 2 > 5 ? Double.valueOf(resultSet.getDouble(8)) : null).sumColumn3((resultSet.getMetaData().getColumnCount() + 1) / 2 > 5 ? Double.valueOf(resultSet.getDouble("sum4")) : null).column4((resultSet.getMetaData().getColumnCount() + 1) / 2 > 6 ? Double.valueOf(resultSet.getDouble(9)) : null).sumColumn4((resultSet.getMetaData().getColumnCount() + 1) / 2 > 6 ? Double.valueOf(resultSet.getDouble("sum5")) : null).column5((resultSet.getMetaData().getColumnCount() + 1) / 2 > 7 ? Double.valueOf(resultSet.getDouble(10)) : null).sumColumn5((resultSet.getMetaData().getColumnCount() + 1) / 2 > 7 ? Double.valueOf(resultSet.getDouble("sum6")) : null).column6((resultSet.getMetaData().getColumnCount() + 1) / 2 > 8 ? Double.valueOf(resultSet.getDouble(11)) : null).sumColumn6((resultSet.getMetaData().getColumnCount() + 1) / 2 > 8 ? Double.valueOf(resultSet.getDouble("sum7")) : null).column7((resultSet.getMetaData().getColumnCount() + 1) / 2 > 9 ? Double.valueOf(resultSet.getDouble(12)) : null).sumColumn7((resultSet.getMetaData().getColumnCount() + 1) / 2 > 9 ? Double.valueOf(resultSet.getDouble("sum8")) : null).column8((resultSet.getMetaData().getColumnCount() + 1) / 2 > 10 ? Double.valueOf(resultSet.getDouble(13)) : null).sumColumn8((resultSet.getMetaData().getColumnCount() + 1) / 2 > 10 ? Double.valueOf(resultSet.getDouble("sum9")) : null).column9((resultSet.getMetaData().getColumnCount() + 1) / 2 > 11 ? Double.valueOf(resultSet.getDouble(14)) : null).sumColumn9((resultSet.getMetaData().getColumnCount() + 1) / 2 > 11 ? Double.valueOf(resultSet.getDouble("sum10")) : null).column10((resultSet.getMetaData().getColumnCount() + 1) / 2 > 12 ? Double.valueOf(resultSet.getDouble(15)) : null).sumColumn10((resultSet.getMetaData().getColumnCount() + 1) / 2 > 12 ? Double.valueOf(resultSet.getDouble("sum11")) : null).column11((resultSet.getMetaData().getColumnCount() + 1) / 2 > 13 ? Double.valueOf(resultSet.getDouble(16)) : null).sumColumn11((resultSet.getMetaData().getColumnCount() + 1) / 2 > 13 ? Double.valueOf(resultSet.getDouble("sum12")) : null).column12((resultSet.getMetaData().getColumnCount() + 1) / 2 > 14 ? Double.valueOf(resultSet.getDouble(17)) : null).sumColumn12((resultSet.getMetaData().getColumnCount() + 1) / 2 > 14 ? Double.valueOf(resultSet.getDouble("sum13")) : null).column13((resultSet.getMetaData().getColumnCount() + 1) / 2 > 15 ? Double.valueOf(resultSet.getDouble(18)) : null).sumColumn13((resultSet.getMetaData().getColumnCount() + 1) / 2 > 15 ? Double.valueOf(resultSet.getDouble("sum14")) : null).column14((resultSet.getMetaData().getColumnCount() + 1) / 2 > 16 ? Double.valueOf(resultSet.getDouble(19)) : null).sumColumn14((resultSet.getMetaData().getColumnCount() + 1) / 2 > 16 ? Double.valueOf(resultSet.getDouble("sum15")) : null).column15((resultSet.getMetaData().getColumnCount() + 1) / 2 > 17 ? Double.valueOf(resultSet.getDouble(20)) : null).sumColumn15((resultSet.getMetaData().getColumnCount() + 1) / 2 > 17 ? Double.valueOf(resultSet.getDouble("sum16")) : null).column16((resultSet.getMetaData().getColumnCount() + 1) / 2 > 18 ? Double.valueOf(resultSet.getDouble(21)) : null).sumColumn16((resultSet.getMetaData().getColumnCount() + 1) / 2 > 18 ? Double.valueOf(resultSet.getDouble("sum17")) : null).column17((resultSet.getMetaData().getColumnCount() + 1) / 2 > 19 ? Double.valueOf(resultSet.getDouble(22)) : null).sumColumn17((resultSet.getMetaData().getColumnCount() + 1) / 2 > 19 ? Double.valueOf(resultSet.getDouble("sum18")) : null).column18((resultSet.getMetaData().getColumnCount() + 1) / 2 > 20 ? Double.valueOf(resultSet.getDouble(23)) : null).sumColumn18((resultSet.getMetaData().getColumnCount() + 1) / 2 > 20 ? Double.valueOf(resultSet.getDouble("sum19")) : null).column19((resultSet.getMetaData().getColumnCount() + 1) / 2 > 21 ? Double.valueOf(resultSet.getDouble(24)) : null).sumColumn19((resultSet.getMetaData().getColumnCount() + 1) / 2 > 21 ? Double.valueOf(resultSet.getDouble("sum20")) : null).column20((resultSet.getMetaData().getColumnCount() + 1) / 2 > 22 ? Double.valueOf(resultSet.getDouble(25)) : null).sumColumn20((resultSet.getMetaData().getColumnCount() + 1) / 2 > 22 ? Double.valueOf(resultSet.getDouble("sum21")) : null).column21((resultSet.getMetaData().getColumnCount() + 1) / 2 > 23 ? Double.valueOf(resultSet.getDouble(26)) : null).sumColumn21((resultSet.getMetaData().getColumnCount() + 1) / 2 > 23 ? Double.valueOf(resultSet.getDouble("sum22")) : null).column22((resultSet.getMetaData().getColumnCount() + 1) / 2 > 24 ? Double.valueOf(resultSet.getDouble(27)) : null).sumColumn22((resultSet.getMetaData().getColumnCount() + 1) / 2 > 24 ? Double.valueOf(resultSet.getDouble("sum23")) : null).column23((resultSet.getMetaData().getColumnCount() + 1) / 2 > 25 ? Double.valueOf(resultSet.getDouble(28)) : null).sumColumn23((resultSet.getMetaData().getColumnCount() + 1) / 2 > 25 ? Double.valueOf(resultSet.getDouble("sum24")) : null).build()));
    }


    /**
     * Builds a multi-statement batch. The paged, pivoted duration per department for the requested
     * direction goes into a temp table as subBranch 0, then one unpaged query per call source is
     * appended for those same departments. Branch numbers depend on direction: 2 gives 1 incoming
     * and 2 internal by ENDDEPTID, and 1 gives 1 outgoing and 2 internal by STARTERDEPTID.
     * Direction 0 gives 1 incoming and 2 outgoing, or with internals 1 incoming, 2 internal by
     * ENDDEPTID, 3 outgoing and 4 internal by STARTERDEPTID.
     */
    private StringBuilder reportDirectionQueryDirectionDurationBuilder(CallListReportRequest request) {
        // Internal-call fragments are added only when the request asks for them and ReportHelper
        // also allows them for this request; both conditions must hold.
        boolean includeInternal = (request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request));
        // Holds one filter clause per call source. Each clause is appended right after its base
        // fragment, because the fragments carry no WHERE of their own.
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        StringBuilder query = new StringBuilder();
        StringBuilder subQuery = new StringBuilder();
        // The pivot select uses the column list built with flag false, while the total columns are
        // derived from a second list built with flag true.
        ArrayList<String> columns = this.hourReportHelper.getTableColumns(request.getHourList(), request.isSpecialHours(), false);
        // ArrayList.toString gives '[a, b]', and stripping the first and last character leaves the
        // SQL list 'a, b'. An empty list gives an empty string.
        String column = columns.toString().substring(1, columns.toString().length() - 1);
        ArrayList<String> totalColumns = this.hourReportHelper.getTotalColumns(this.hourReportHelper.getTableColumns(request.getHourList(), request.isSpecialHours(), true));
        String totalColumn = totalColumns.toString().substring(1, totalColumns.toString().length() - 1);

        // Inline derived table with the same 0 to 23 rows as the numbers CTE, aliased n. It
        // replaces the text 'numbers n' in the sub-branch statements, because the WITH clause
        // reaches only the SELECT INTO it prefixes and later statements in the batch cannot see
        // it.
        StringBuilder numbers = new StringBuilder("");
        numbers.append("(SELECT" +
                "            0 as n" +
                "         UNION ALL" +
                "         SELECT" +
                "            1" +
                "          UNION ALL" +
                "         SELECT" +
                "            2" +
                "          UNION ALL" +
                "         SELECT" +
                "            3" +
                "          UNION ALL" +
                "         SELECT" +
                "            4" +
                "          UNION ALL" +
                "         SELECT" +
                "            5" +
                "          UNION ALL" +
                "         SELECT" +
                "            6" +
                "          UNION ALL" +
                "         SELECT" +
                "            7" +
                "          UNION ALL" +
                "         SELECT" +
                "            8" +
                "          UNION ALL" +
                "         SELECT" +
                "            9" +
                "          UNION ALL" +
                "         SELECT" +
                "            10" +
                "          UNION ALL" +
                "         SELECT" +
                "            11" +
                "          UNION ALL" +
                "         SELECT" +
                "            12" +
                "          UNION ALL" +
                "         SELECT" +
                "            13" +
                "          UNION ALL" +
                "         SELECT" +
                "            14" +
                "          UNION ALL" +
                "         SELECT" +
                "            15" +
                "          UNION ALL" +
                "         SELECT" +
                "            16" +
                "          UNION ALL" +
                "         SELECT" +
                "            17" +
                "          UNION ALL" +
                "         SELECT" +
                "            18" +
                "          UNION ALL" +
                "         SELECT" +
                "            19" +
                "          UNION ALL" +
                "         SELECT" +
                "            20" +
                "          UNION ALL" +
                "         SELECT" +
                "            21" +
                "          UNION ALL" +
                "         SELECT" +
                "            22" +
                "          UNION ALL" +
                "         SELECT" +
                "            23) n");

        // Computed once and appended after every ') X', so the same value filter limits the page
        // rows and each sub-branch. It is an empty string when no filter applies.
        String valueFilterWhereClause = getValueFilterIfExists(request, columns);

        // Each part is one call source's duration fragment followed by its own filter clause,
        // ready to place inside a sub-branch query.
        StringBuilder incomingPart = new StringBuilder("");
        incomingPart.append(incomingBaseQueryDuration).append(clauses.getIncoming());
        StringBuilder outgoingPart = new StringBuilder("");
        outgoingPart.append(outgoingBaseQueryDuration).append(clauses.getOutgoing());
        StringBuilder startInternalPart = new StringBuilder("");
        startInternalPart.append(starterInternalBaseQueryDuration).append(clauses.getInternalStarter());
        StringBuilder endInternalPart = new StringBuilder("");
        endInternalPart.append(endInternalBaseQueryDuration).append(clauses.getInternalEnd());

        // Sub-branch SELECTs. Each stays empty unless the direction below needs it, and the
        // :subBranch placeholder in them is replaced with a number only after they are wrapped.
        StringBuilder subInc = new StringBuilder("");
        StringBuilder subIncInt = new StringBuilder("");
        StringBuilder subOut = new StringBuilder("");
        StringBuilder subOutInt = new StringBuilder("");

        // Direction 2 takes incoming calls, plus internal calls by ENDDEPTID when internals are
        // included.
        if (request.getDirection().equals(2)) {
            subInc.append("SELECT ").append(" :subBranch as subBranch , *,").append(totalColumn).append(" FROM ( SELECT DEPARTMENTNAME, DEPARTMENTID,COUNT(*) over () as rCount ,").append(column).append(" FROM (select ")
                    .append(" * from ( SELECT ").append(queryBeginDuration).append(incomingPart);
            subInc.append(endQueryDuration).append(" ) X").append(valueFilterWhereClause);
            if (includeInternal) {
                subIncInt.append("SELECT ").append(" :subBranch as subBranch , *,").append(totalColumn).append(" FROM ( SELECT DEPARTMENTNAME,DEPARTMENTID,COUNT(*) over () as rDuration ,").append(column).append(" FROM (select ")
                        .append(" * from ( SELECT ").append(queryBeginDuration).append(endInternalPart);
                subIncInt.append(endQueryDuration).append(" ) X").append(valueFilterWhereClause);
            }
        } else if (request.getDirection().equals(1)) {
            // Direction 1 takes outgoing calls, plus internal calls by STARTERDEPTID when
            // internals are included.
            subOut.append("SELECT ").append(" :subBranch as subBranch , *,").append(totalColumn).append(" FROM ( SELECT DEPARTMENTNAME,DEPARTMENTID,COUNT(*) over () as rDuration ,").append(column).append(" FROM (select * from ( SELECT ").append(queryBeginDuration)
                    .append(outgoingPart);
            subOut.append(endQueryDuration).append(" ) X").append(valueFilterWhereClause);
            if (includeInternal) {
                subOutInt.append("SELECT ").append(" :subBranch as subBranch , *,").append(totalColumn).append(" FROM ( SELECT DEPARTMENTNAME,DEPARTMENTID,COUNT(*) over () as rDuration ,").append(column).append(" FROM (select ")
                        .append(" * from ( SELECT ").append(queryBeginDuration).append(startInternalPart);
                subOutInt.append(endQueryDuration).append(" ) X").append(valueFilterWhereClause);
            }
        } else if (request.getDirection().equals(0)) {
            // Direction 0 needs separate incoming and outgoing branches, plus both internal
            // branches when internals are included, so each source's share appears in its own row.
            subInc.append("SELECT ").append(" :subBranch as subBranch , *,").append(totalColumn).append(" FROM ( SELECT DEPARTMENTNAME,DEPARTMENTID,COUNT(*) over () as rDuration ,").append(column).append(" FROM (select ")
                    .append(" * from ( SELECT ").append(queryBeginDuration).append(incomingPart);
            subInc.append(endQueryDuration).append(" ) X").append(valueFilterWhereClause);
            subOut.append("SELECT ").append(" :subBranch as subBranch , *,").append(totalColumn).append(" FROM ( SELECT DEPARTMENTNAME,DEPARTMENTID,COUNT(*) over () as rDuration ,").append(column).append(" FROM (select * from ( SELECT ").append(queryBeginDuration).append(outgoingPart);
            subOut.append(endQueryDuration).append(" ) X").append(valueFilterWhereClause);
            if (includeInternal) {
                subIncInt.append("SELECT ").append(" :subBranch as subBranch , *,").append(totalColumn).append(" FROM ( SELECT DEPARTMENTNAME,DEPARTMENTID,COUNT(*) over () as rDuration ,").append(column).append(" FROM (select * from ( SELECT ")
                        .append(queryBeginDuration).append(endInternalPart);
                subIncInt.append(endQueryDuration).append(" ) X").append(valueFilterWhereClause);
                subOutInt.append("SELECT ").append(" :subBranch as subBranch , *,").append(totalColumn).append(" FROM ( SELECT DEPARTMENTNAME,DEPARTMENTID,COUNT(*) over () as rDuration ,").append(column).append(" FROM (select * from ( SELECT ")
                        .append(queryBeginDuration).append(startInternalPart);
                subOutInt.append(endQueryDuration).append(" ) X").append(valueFilterWhereClause);
            }
        }
        // Main page query, tagged subBranch 0 literally. COUNT(*) over () is evaluated inside X,
        // before the value filter and paging, so every row carries the number of department rows X
        // holds. The switch below appends the unioned sources and closes the query with ordering
        // and OFFSET/FETCH, so only one page of departments is kept.
        query.append("SELECT ").append(" 0 as subBranch, *, ").append(totalColumn).append(" FROM ( SELECT DEPARTMENTNAME,DEPARTMENTID,COUNT(*) over () as rCount ,").append(column).append(" FROM (select ")
                .append(" * from ( SELECT ").append(queryBeginDuration);

        // The sources are unioned with UNION ALL, so one department's hour-slot rows from every
        // included source are summed together by the pivot.
        switch (request.getDirection()) {
            case 0:
                query.append(incomingBaseQueryDuration).append(clauses.getIncoming()).append(union).append(outgoingBaseQueryDuration).append(clauses.getOutgoing());
                if (includeInternal) {
                    query.append(union).append(starterInternalBaseQueryDuration)
                            .append(clauses.getInternalStarter()).append(union).append(endInternalBaseQueryDuration).append(clauses.getInternalEnd());
                }
                // SQL Server requires ORDER BY before OFFSET/FETCH, which is why the ordering
                // clause always precedes it. Start and length come straight from the request.
                query.append(endQueryDuration).append(" ) X")
                        .append(valueFilterWhereClause)
                        .append(orderBy)
                        .append(orderByClauseForListReport(request))
                        .append(" OFFSET ")
                        .append(request.getStart())
                        .append(" ROWS FETCH NEXT ")
                        .append(request.getLength())
                        .append(" ROWS ONLY ");
                break;
            // Direction 1 totals outgoing calls, plus internal calls by STARTERDEPTID.
            case 1:
                query.append(outgoingBaseQueryDuration).append(clauses.getOutgoing());
                if (includeInternal) {
                    query.append(union).append(starterInternalBaseQueryDuration).append(clauses.getInternalStarter());
                }
                query.append(endQueryDuration).append(" ) X")
                        .append(valueFilterWhereClause)
                        .append(orderBy)
                        .append(orderByClauseForListReport(request))
                        .append(" OFFSET ")
                        .append(request.getStart())
                        .append(" ROWS FETCH NEXT ")
                        .append(request.getLength())
                        .append(" ROWS ONLY ");
                break;
            // Direction 2 totals incoming calls, plus internal calls by ENDDEPTID.
            case 2:
                query.append(incomingBaseQueryDuration).append(clauses.getIncoming());
                if (includeInternal) {
                    query.append(union).append(endInternalBaseQueryDuration).append(clauses.getInternalEnd());
                }
                query.append(endQueryDuration).append(" ) X")
                        .append(valueFilterWhereClause)
                        .append(orderBy)
                        .append(orderByClauseForListReport(request))
                        .append(" OFFSET ")
                        .append(request.getStart())
                        .append(" ROWS FETCH NEXT ")
                        .append(request.getLength())
                        .append(" ROWS ONLY ");
                break;
            // Any other direction leaves the main query empty. No branch or assembly condition
            // below matches either, so the returned text is empty.
            default:
                query = new StringBuilder();
                break;
        }
        // union0 holds the temp-table statements and union1 to union4 hold the wrapped
        // sub-branches; parts the direction does not use stay empty and are never appended.
        StringBuilder union0 = new StringBuilder();
        StringBuilder union1 = new StringBuilder();
        StringBuilder union2 = new StringBuilder();
        StringBuilder union3 = new StringBuilder();
        StringBuilder union4 = new StringBuilder();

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

        // Drops a leftover temp table of the same name first, so SELECT INTO does not fail on a
        // name that already exists in the session. ':uniqueid' is replaced at the end with the
        // current time in milliseconds. Temp tables prefixed with # are per session, so the name
        // only has to differ within one connection.
        union0.append(" IF OBJECT_ID(N'tempdb..#DEPARTMENTR:uniqueid') IS NOT NULL BEGIN DROP TABLE #DEPARTMENTR:uniqueid END ");
        // The semicolon ends the IF statement, which SQL Server requires before a WITH. The CTE
        // then prefixes the SELECT INTO and is in scope only for that statement.
        union0.append(" ;" + startN);
        // The paged main query is wrapped as a derived table, which SQL Server allows because it
        // has OFFSET, and its rows are copied into the temp table.
        union0.append("SELECT * INTO #DEPARTMENTR:uniqueid FROM( ");
        union0.append(query.toString());
        union0.append(")a");

        // Adds a temp-table membership test to every occurrence of 'WHERE  (' with two spaces,
        // limiting each branch to the departments on the current page. Only filter text containing
        // that exact sequence is affected; the value filter's ' WHERE (' has one space and is left
        // alone.
        union1 = new StringBuilder(union1.toString().replace("WHERE  (", "WHERE (co.DEPARTMENTID in (SELECT DEPARTMENTID FROM #DEPARTMENTR:uniqueid) AND "));
        union2 = new StringBuilder(union2.toString().replace("WHERE  (", "WHERE (co.DEPARTMENTID in (SELECT DEPARTMENTID FROM #DEPARTMENTR:uniqueid) AND "));
        union3 = new StringBuilder(union3.toString().replace("WHERE  (", "WHERE (co.DEPARTMENTID in (SELECT DEPARTMENTID FROM #DEPARTMENTR:uniqueid) AND "));
        union4 = new StringBuilder(union4.toString().replace("WHERE  (", "WHERE (co.DEPARTMENTID in (SELECT DEPARTMENTID FROM #DEPARTMENTR:uniqueid) AND "));
        // Replaces the CTE reference with the inline numbers table, because these statements run
        // after the one the CTE belongs to.
        union1 = new StringBuilder(union1.toString().replace("numbers n", numbers.toString()));
        union2 = new StringBuilder(union2.toString().replace("numbers n", numbers.toString()));
        union3 = new StringBuilder(union3.toString().replace("numbers n", numbers.toString()));
        union4 = new StringBuilder(union4.toString().replace("numbers n", numbers.toString()));

        // The placeholders become fixed numbers that getHourList reads back as rType. union0
        // already has a literal 0, so its replacement finds nothing in this method.
        union0 = new StringBuilder(union0.toString().replace(":subBranch", " 0"));
        union1 = new StringBuilder(union1.toString().replace(":subBranch", " 1"));
        union2 = new StringBuilder(union2.toString().replace(":subBranch", " 2"));
        union3 = new StringBuilder(union3.toString().replace(":subBranch", " 3"));
        union4 = new StringBuilder(union4.toString().replace(":subBranch", " 4"));

        // The batch runs in this order: drop if it exists, fill the temp table, one SELECT
        // returning the page rows followed by the sub-branch rows, then drop the temp table. ORDER
        // BY 1 ASC sorts on subBranch first, so all page rows precede branch 1 rows and so on,
        // each group ordered by the request's clause.
        StringBuilder generalQuery = new StringBuilder();
        if (request.getDirection().equals(2) || request.getDirection().equals(1)) {
            if (includeInternal) {
                generalQuery.append(union0.toString());
                generalQuery.append(" SELECT * FROM #DEPARTMENTR:uniqueid ");
                generalQuery.append(" UNION ALL ");
                generalQuery.append(union1.toString());
                generalQuery.append(" UNION ALL ");
                generalQuery.append(union2.toString());

                generalQuery.append(orderBy).append(" 1 ASC, ").append(orderByClauseForListReport(request));
                generalQuery.append(" DROP TABLE #DEPARTMENTR:uniqueid ");
                // replaceAll treats ':uniqueid' as a regex that matches only that literal text.
                // The timestamp is read once, so every occurrence in the batch gets the same name.
                generalQuery = new StringBuilder(generalQuery.toString().replaceAll(":uniqueid", String.valueOf(System.currentTimeMillis())));
            } else {
                generalQuery.append(union0.toString());
                generalQuery.append(" SELECT * FROM #DEPARTMENTR:uniqueid ");
                generalQuery.append(" UNION ALL ");
                generalQuery.append(union1.toString());
                generalQuery.append(orderBy).append(" 1 ASC, ").append(orderByClauseForListReport(request));
                generalQuery.append(" DROP TABLE #DEPARTMENTR:uniqueid ");
                generalQuery = new StringBuilder(generalQuery.toString().replaceAll(":uniqueid", String.valueOf(System.currentTimeMillis())));

            }
        } else if (request.getDirection().equals(0)) {
            if (includeInternal) {
                generalQuery.append(union0.toString());
                generalQuery.append(" SELECT * FROM #DEPARTMENTR:uniqueid ");
                generalQuery.append(" UNION ALL ");
                generalQuery.append(union1.toString());
                generalQuery.append(" UNION ALL ");
                generalQuery.append(union2.toString());
                generalQuery.append(" UNION ALL ");
                generalQuery.append(union3.toString());
                generalQuery.append(" UNION ALL ");
                generalQuery.append(union4.toString());
                generalQuery.append(orderBy).append(" 1 ASC, ").append(orderByClauseForListReport(request));
                generalQuery.append(" DROP TABLE #DEPARTMENTR:uniqueid ");
                generalQuery = new StringBuilder(generalQuery.toString().replaceAll(":uniqueid", String.valueOf(System.currentTimeMillis())));
            } else {
                generalQuery.append(union0.toString());
                generalQuery.append(" SELECT * FROM #DEPARTMENTR:uniqueid ");
                generalQuery.append(" UNION ALL ");
                generalQuery.append(union1.toString());
                generalQuery.append(" UNION ALL ");
                generalQuery.append(union2.toString());
                generalQuery.append(orderBy).append(" 1 ASC, ").append(orderByClauseForListReport(request));
                generalQuery.append(" DROP TABLE #DEPARTMENTR:uniqueid ");
                generalQuery = new StringBuilder(generalQuery.toString().replaceAll(":uniqueid", String.valueOf(System.currentTimeMillis())));

            }
        }
        // Logs the full assembled SQL at debug level.
        getLogger().debug("QUERYH1:: " + generalQuery.toString());
        return generalQuery;
    }

    /**
     * Count counterpart of the direction-duration builder, with the same temp-table batch and the
     * same branch numbering per direction. Each call is counted once in the hour it starts, so no
     * numbers table is needed.
     */
    private StringBuilder reportDirectionQueryDirectionCountBuilder(CallListReportRequest request) {
        boolean includeInternal = (request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request));
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        StringBuilder query = new StringBuilder();
        StringBuilder subQuery = new StringBuilder();
        ArrayList<String> columns = this.hourReportHelper.getTableColumns(request.getHourList(), request.isSpecialHours(), false);
        String column = columns.toString().substring(1, columns.toString().length() - 1);
        ArrayList<String> totalColumns = this.hourReportHelper.getTotalColumns(this.hourReportHelper.getTableColumns(request.getHourList(), request.isSpecialHours(), true));
        String totalColumn = totalColumns.toString().substring(1, totalColumns.toString().length() - 1);
        String valueFilterWhereClause = getValueFilterIfExists(request, columns);
        // Unlike the duration builder, the main query also carries the :subBranch placeholder; it
        // becomes 0 when union0 is rewritten below.
        query.append("SELECT ").append(" :subBranch as subBranch , *,").append(totalColumn).append(" FROM ( SELECT DEPARTMENTNAME,DEPARTMENTID,COUNT(*) over () as rCount ,").append(column).append(" FROM (select ").append(" * from ( SELECT ")
                .append(queryBeginCount);
        StringBuilder incomingPart = new StringBuilder("");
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

        // Branch selection mirrors the duration builder: incoming and internal by ENDDEPTID for 2,
        // outgoing and internal by STARTERDEPTID for 1, and both for 0.
        if (request.getDirection().equals(2)) {
            subInc.append("SELECT ").append(" :subBranch as subBranch , *,").append(totalColumn).append(" FROM ( SELECT DEPARTMENTNAME,DEPARTMENTID,COUNT(*) over () as rCount ,").append(column).append(" FROM (select ").append(" * from ( SELECT ").append(queryBeginCount)
                    .append(incomingPart);
            subInc.append(endQueryCount).append(" ) X").append(valueFilterWhereClause);
            if (includeInternal) {
                subIncInt.append("SELECT ").append(" :subBranch as subBranch , *,").append(totalColumn).append(" FROM ( SELECT DEPARTMENTNAME,DEPARTMENTID,COUNT(*) over () as rCount ,").append(column).append(" FROM (select ").append(" * from ( SELECT ")
                        .append(queryBeginCount).append(endInternalPart);
                subIncInt.append(endQueryCount).append(" ) X").append(valueFilterWhereClause);
            }
        } else if (request.getDirection().equals(1)) {
            subOut.append("SELECT ").append(" :subBranch as subBranch , *,").append(totalColumn).append(" FROM ( SELECT DEPARTMENTNAME,DEPARTMENTID,COUNT(*) over () as rCount ,").append(column).append(" FROM (select * from ( SELECT ").append(queryBeginCount)
                    .append(outgoingPart);
            subOut.append(endQueryCount).append(" ) X").append(valueFilterWhereClause);
            if (includeInternal) {
                subOutInt.append("SELECT ").append(" :subBranch as subBranch , *,").append(totalColumn).append(" FROM ( SELECT DEPARTMENTNAME,DEPARTMENTID,COUNT(*) over () as rCount ,").append(column).append(" FROM (select ").append(" * from ( SELECT ")
                        .append(queryBeginCount).append(startInternalPart);
                subOutInt.append(endQueryCount).append(" ) X").append(valueFilterWhereClause);
            }
        } else if (request.getDirection().equals(0)) {
            subInc.append("SELECT ").append(" :subBranch as subBranch , *,").append(totalColumn).append(" FROM ( SELECT DEPARTMENTNAME,DEPARTMENTID,COUNT(*) over () as rCount ,").append(column).append(" FROM (select ").append(" * from ( SELECT ").append(queryBeginCount)
                    .append(incomingPart);
            subInc.append(endQueryCount).append(" ) X").append(valueFilterWhereClause);
            subOut.append("SELECT ").append(" :subBranch as subBranch , *,").append(totalColumn).append(" FROM ( SELECT DEPARTMENTNAME,DEPARTMENTID,COUNT(*) over () as rCount ,").append(column).append(" FROM (select * from ( SELECT ").append(queryBeginCount)
                    .append(outgoingPart);
            subOut.append(endQueryCount).append(" ) X").append(valueFilterWhereClause);
            if (includeInternal) {
                subIncInt.append("SELECT ").append(" :subBranch as subBranch , *,").append(totalColumn).append(" FROM ( SELECT DEPARTMENTNAME,DEPARTMENTID,COUNT(*) over () as rCount ,").append(column).append(" FROM (select * from ( SELECT ")
                        .append(queryBeginCount).append(endInternalPart);
                subIncInt.append(endQueryCount).append(" ) X").append(valueFilterWhereClause);
                subOutInt.append("SELECT ").append(" :subBranch as subBranch , *,").append(totalColumn).append(" FROM ( SELECT DEPARTMENTNAME,DEPARTMENTID,COUNT(*) over () as rCount ,").append(column).append(" FROM (select * from ( SELECT ")
                        .append(queryBeginCount).append(startInternalPart);
                subOutInt.append(endQueryCount).append(" ) X").append(valueFilterWhereClause);
            }
        }
        // Same source unions as the duration builder, using the count fragments; each case ends
        // with the value filter, then ordering and OFFSET/FETCH paging.
        switch (request.getDirection()) {
            case 0:
                query.append(incomingBaseQueryCount).append(clauses.getIncoming()).append(union).append(outgoingBaseQueryCount).append(clauses.getOutgoing());
                if (includeInternal) {
                    query.append(union).append(starterInternalBaseQueryCount)
                            .append(clauses.getInternalStarter()).append(union).append(endInternalBaseQueryCount).append(clauses.getInternalEnd());
                }
                query.append(endQueryCount).append(" ) X")
                        .append(valueFilterWhereClause);
                subQuery.append(query.toString());
                query.append(orderBy)
                        .append(orderByClauseForListReport(request))
                        .append(" OFFSET ")
                        .append(request.getStart())
                        .append(" ROWS FETCH NEXT ")
                        .append(request.getLength())
                        .append(" ROWS ONLY ");
                break;
            case 1:
                query.append(outgoingBaseQueryCount).append(clauses.getOutgoing());
                if (includeInternal) {
                    query.append(union).append(starterInternalBaseQueryCount).append(clauses.getInternalStarter());
                }
                query.append(endQueryCount).append(" ) X")
                        .append(valueFilterWhereClause);
                subQuery.append(query.toString());
                query.append(orderBy)
                        .append(orderByClauseForListReport(request))
                        .append(" OFFSET ")
                        .append(request.getStart())
                        .append(" ROWS FETCH NEXT ")
                        .append(request.getLength())
                        .append(" ROWS ONLY ");
                break;
            case 2:
                query.append(incomingBaseQueryCount).append(clauses.getIncoming());
                if (includeInternal) {
                    query.append(union).append(endInternalBaseQueryCount).append(clauses.getInternalEnd());
                }
                query.append(endQueryCount).append(" ) X")
                        .append(valueFilterWhereClause);
                subQuery.append(query.toString());
                query.append(orderBy)
                        .append(orderByClauseForListReport(request))
                        .append(" OFFSET ")
                        .append(request.getStart())
                        .append(" ROWS FETCH NEXT ")
                        .append(request.getLength())
                        .append(" ROWS ONLY ");
                break;
            // Any other direction leaves the main query empty, and no assembly branch below
            // matches it.
            default:
                query = new StringBuilder();
                break;
        }
        StringBuilder union0 = new StringBuilder();
        StringBuilder union1 = new StringBuilder();
        StringBuilder union2 = new StringBuilder();
        StringBuilder union3 = new StringBuilder();
        StringBuilder union4 = new StringBuilder();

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

        // No CTE here because the count fragments never reference numbers, so the SELECT INTO can
        // follow the IF directly.
        union0.append(" IF OBJECT_ID(N'tempdb..#DEPARTMENTR:uniqueid') IS NOT NULL BEGIN DROP TABLE #DEPARTMENTR:uniqueid END SELECT * INTO #DEPARTMENTR:uniqueid FROM( ");
        union0.append(query.toString());
        union0.append(")a");

        // Same page restriction as in the duration builder, applied where the filter text contains
        // 'WHERE  (' with two spaces.
        union1 = new StringBuilder(union1.toString().replace("WHERE  (", "WHERE (co.DEPARTMENTID in (SELECT DEPARTMENTID FROM #DEPARTMENTR:uniqueid) AND "));
        union2 = new StringBuilder(union2.toString().replace("WHERE  (", "WHERE (co.DEPARTMENTID in (SELECT DEPARTMENTID FROM #DEPARTMENTR:uniqueid) AND "));
        union3 = new StringBuilder(union3.toString().replace("WHERE  (", "WHERE (co.DEPARTMENTID in (SELECT DEPARTMENTID FROM #DEPARTMENTR:uniqueid) AND "));
        union4 = new StringBuilder(union4.toString().replace("WHERE  (", "WHERE (co.DEPARTMENTID in (SELECT DEPARTMENTID FROM #DEPARTMENTR:uniqueid) AND "));

        // Here the replacement on union0 is what sets subBranch 0 in the main page query.
        union0 = new StringBuilder(union0.toString().replace(":subBranch", " 0"));
        union1 = new StringBuilder(union1.toString().replace(":subBranch", " 1"));
        union2 = new StringBuilder(union2.toString().replace(":subBranch", " 2"));
        union3 = new StringBuilder(union3.toString().replace(":subBranch", " 3"));
        union4 = new StringBuilder(union4.toString().replace(":subBranch", " 4"));

        StringBuilder generalQuery = new StringBuilder();

        // Same assembly as the duration builder: the page rows first, then one or two branches for
        // directions 1 and 2, or two or four for direction 0.
        if (request.getDirection().equals(2) || request.getDirection().equals(1)) {
            if (includeInternal) {
                generalQuery.append(union0.toString());
                generalQuery.append(" SELECT * FROM #DEPARTMENTR:uniqueid ");
                generalQuery.append(" UNION ALL ");
                generalQuery.append(union1.toString());
                generalQuery.append(" UNION ALL ");
                generalQuery.append(union2.toString());

                generalQuery.append(orderBy).append(" 1 ASC, ").append(orderByClauseForListReport(request));
                generalQuery.append(" DROP TABLE #DEPARTMENTR:uniqueid ");
                generalQuery = new StringBuilder(generalQuery.toString().replaceAll(":uniqueid", String.valueOf(System.currentTimeMillis())));
            } else {
                generalQuery.append(union0.toString());
                generalQuery.append(" SELECT * FROM #DEPARTMENTR:uniqueid ");
                generalQuery.append(" UNION ALL ");
                generalQuery.append(union1.toString());
                generalQuery.append(orderBy).append(" 1 ASC, ").append(orderByClauseForListReport(request));
                generalQuery.append(" DROP TABLE #DEPARTMENTR:uniqueid ");
                generalQuery = new StringBuilder(generalQuery.toString().replaceAll(":uniqueid", String.valueOf(System.currentTimeMillis())));
            }
        } else if (request.getDirection().equals(0)) {
            if (includeInternal) {
                generalQuery.append(union0.toString());
                generalQuery.append(" SELECT * FROM #DEPARTMENTR:uniqueid ");
                generalQuery.append(" UNION ALL ");
                generalQuery.append(union1.toString());
                generalQuery.append(" UNION ALL ");
                generalQuery.append(union2.toString());
                generalQuery.append(" UNION ALL ");
                generalQuery.append(union3.toString());
                generalQuery.append(" UNION ALL ");
                generalQuery.append(union4.toString());
                generalQuery.append(orderBy).append(" 1 ASC, ").append(orderByClauseForListReport(request));
                generalQuery.append(" DROP TABLE #DEPARTMENTR:uniqueid ");
                generalQuery = new StringBuilder(generalQuery.toString().replaceAll(":uniqueid", String.valueOf(System.currentTimeMillis())));
            } else {
                generalQuery.append(union0.toString());
                generalQuery.append(" SELECT * FROM #DEPARTMENTR:uniqueid ");
                generalQuery.append(" UNION ALL ");
                generalQuery.append(union1.toString());
                generalQuery.append(" UNION ALL ");
                generalQuery.append(union2.toString());
                generalQuery.append(orderBy).append(" 1 ASC, ").append(orderByClauseForListReport(request));
                generalQuery.append(" DROP TABLE #DEPARTMENTR:uniqueid ");
                generalQuery = new StringBuilder(generalQuery.toString().replaceAll(":uniqueid", String.valueOf(System.currentTimeMillis())));
            }
        }
        getLogger().debug("QUERYH1:: " + generalQuery.toString());
        return generalQuery;
    }

    /**
     * Single-statement duration query. The numbers CTE directly prefixes one paged SELECT, so no
     * temp table or sub-branches are involved and every row has subBranch 0.
     */
    private StringBuilder reportDirectionQueryDurationDelegator(CallListReportRequest request) {
        boolean includeInternal = (request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request));
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        // Unlike the other builders, the columns are always built with the special-hours flag
        // false, and the totals are derived from this same list.
        ArrayList<String> columns = this.hourReportHelper.getTableColumns(request.getHourList(), false, false);
        String column = columns.toString().substring(1, columns.toString().length() - 1);
        ArrayList<String> totalColumns = this.hourReportHelper.getTotalColumns(columns);
        String totalColumn = totalColumns.toString().substring(1, totalColumns.toString().length() - 1);
        String valueFilterWhereClause = getValueFilterIfExists(request, columns);
        StringBuilder query = new StringBuilder();
        // Placed first so the statement begins with WITH and numbers is in scope for every
        // cross-applied fragment in the union.
        query.append(startN);
        query.append("SELECT ").append(" 0 as subBranch,*, ")
                .append(totalColumn).append(" FROM ( SELECT DEPARTMENTNAME,DEPARTMENTID, COUNT(*) over () as rCount ,")
                .append(column).append(" FROM (select ")
                .append(" * from ( SELECT ").append(queryBeginDuration);
        // Direction 0 takes incoming and outgoing calls, plus both internal fragments when
        // internals are included; 1 takes outgoing and starter-side internal calls, and 2 takes
        // incoming and ENDDEPTID-side internal calls.
        switch (request.getDirection()) {
            case 0:
                query.append(incomingBaseQueryDuration).append(clauses.getIncoming()).append(union).append(outgoingBaseQueryDuration).append(clauses.getOutgoing());
                if (includeInternal) {
                    query.append(union).append(starterInternalBaseQueryDuration)
                            .append(clauses.getInternalStarter()).append(union).append(endInternalBaseQueryDuration).append(clauses.getInternalEnd());
                }
                query.append(endQueryDuration).append(" ) X")
                        .append(valueFilterWhereClause)
                        .append(orderBy)
                        .append(orderByClauseForListReport(request))
                        .append(" OFFSET ")
                        .append(request.getStart())
                        .append(" ROWS FETCH NEXT ")
                        .append(request.getLength())
                        .append(" ROWS ONLY ");
                break;
            case 1:
                query.append(outgoingBaseQueryDuration).append(clauses.getOutgoing());
                if (includeInternal) {
                    query.append(union).append(starterInternalBaseQueryDuration).append(clauses.getInternalStarter());
                }
                query.append(endQueryDuration).append(" ) X")
                        .append(valueFilterWhereClause)
                        .append(orderBy)
                        .append(orderByClauseForListReport(request))
                        .append(" OFFSET ")
                        .append(request.getStart())
                        .append(" ROWS FETCH NEXT ")
                        .append(request.getLength())
                        .append(" ROWS ONLY ");
                break;
            case 2:
                query.append(incomingBaseQueryDuration).append(clauses.getIncoming());
                if (includeInternal) {
                    query.append(union).append(endInternalBaseQueryDuration).append(clauses.getInternalEnd());
                }
                query.append(endQueryDuration).append(" ) X")
                        .append(valueFilterWhereClause)
                        .append(orderBy)
                        .append(orderByClauseForListReport(request))
                        .append(" OFFSET ")
                        .append(request.getStart())
                        .append(" ROWS FETCH NEXT ")
                        .append(request.getLength())
                        .append(" ROWS ONLY ");
                break;
            // Any other direction returns an empty builder.
            default:
                query = new StringBuilder();
                break;
        }


        getLogger().debug("QUERY:: " + query.toString());
        return query;
    }

    /**
     * Plain paged count query used for the count and average_count display types. It has a literal
     * subBranch 0 and no temp table.
     */
    private StringBuilder reportDirectionQueryCountDelegator(CallListReportRequest request) {
        boolean includeInternal = (request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request));
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        StringBuilder query = new StringBuilder();
        ArrayList<String> columns = this.hourReportHelper.getTableColumns(request.getHourList(), request.isSpecialHours(), false);
        String column = columns.toString().substring(1, columns.toString().length() - 1);
        String valueFilterWhereClause = getValueFilterIfExists(request, columns);
        // The total columns come from a list built with flag true, while the pivot select uses the
        // flag-false list from above.
        ArrayList<String> totalColumns = this.hourReportHelper.getTotalColumns(this.hourReportHelper.getTableColumns(request.getHourList(), request.isSpecialHours(), true));
        String totalColumn = totalColumns.toString().substring(1, totalColumns.toString().length() - 1);
        query.append("SELECT ").append(" 0 as subBranch , *, ")
                .append(totalColumn)
                .append(" FROM ( SELECT DEPARTMENTNAME,DEPARTMENTID, COUNT(*) over () as rCount , ")
                .append(column)
                .append(" FROM (select ")
                .append(" * from ( SELECT ").append(queryBeginCount);
        // Same direction-to-source mapping as the other builders, ending each case with the value
        // filter, ordering and OFFSET/FETCH.
        switch (request.getDirection()) {
            case 0:
                query.append(incomingBaseQueryCount).append(clauses.getIncoming()).append(union).append(outgoingBaseQueryCount).append(clauses.getOutgoing());
                if (includeInternal) {
                    query.append(union).append(starterInternalBaseQueryCount).append(clauses.getInternalStarter()).append(union).append(endInternalBaseQueryCount).append(clauses.getInternalEnd());
                }
                query.append(endQueryCount).append(" ) X").append(valueFilterWhereClause).append(orderBy).append(orderByClauseForListReport(request)).append(" OFFSET ").append(request.getStart()).append(" ROWS FETCH NEXT ").append(request.getLength()).append(" ROWS ONLY ");
                break;
            case 1:
                query.append(outgoingBaseQueryCount).append(clauses.getOutgoing());
                if (includeInternal) {
                    query.append(union).append(starterInternalBaseQueryCount).append(clauses.getInternalStarter());
                }
                query.append(endQueryCount).append(" ) X").append(valueFilterWhereClause).append(orderBy).append(orderByClauseForListReport(request)).append(" OFFSET ").append(request.getStart()).append(" ROWS FETCH NEXT ").append(request.getLength()).append(" ROWS ONLY ");
                break;
            case 2:
                query.append(incomingBaseQueryCount).append(clauses.getIncoming());
                if (includeInternal) {
                    query.append(union).append(endInternalBaseQueryCount).append(clauses.getInternalEnd());
                }
                query.append(endQueryCount).append(" ) X").append(valueFilterWhereClause).append(orderBy).append(orderByClauseForListReport(request)).append(" OFFSET ").append(request.getStart()).append(" ROWS FETCH NEXT ").append(request.getLength()).append(" ROWS ONLY ");
                break;
            default:
                query = new StringBuilder();
                break;
        }
        getLogger().debug("QUERY:: " + query.toString());
        return query;
    }

    /**
     * Stores the paged count query for the direction in a temp table as subBranch 0. It then
     * appends six unpaged copies of that query, each limited to the page's departments plus a
     * fixed ANSWERCODE, CAUSECODE or ISFAULT condition, tagged subBranch 1 to 6.
     */
    private StringBuilder reportDirectionQueryAnswerCodeDelegator(CallListReportRequest request) {
        boolean includeInternal = (request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request));
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        StringBuilder query = new StringBuilder();
        StringBuilder subQuery = new StringBuilder();
        ArrayList<String> columns = this.hourReportHelper.getTableColumns(request.getHourList(), request.isSpecialHours(), false);
        String column = columns.toString().substring(1, columns.toString().length() - 1);
        ArrayList<String> totalColumns = this.hourReportHelper.getTotalColumns(this.hourReportHelper.getTableColumns(request.getHourList(), request.isSpecialHours(), true));
        String totalColumn = totalColumns.toString().substring(1, totalColumns.toString().length() - 1);
        String valueFilterWhereClause = getValueFilterIfExists(request, columns);
        // The :subBranch placeholder is kept in the text captured by subQuery, so each copy can
        // receive its own number later.
        query.append("SELECT ").append(" :subBranch as subBranch , *,").append(totalColumn).append(" FROM ( SELECT DEPARTMENTNAME,DEPARTMENTID,COUNT(*) over () as rCount ,").append(column).append(" FROM (select ").append(" * from ( SELECT ").append(queryBeginCount);
        switch (request.getDirection()) {
            case 0:
                query.append(incomingBaseQueryCount).append(clauses.getIncoming()).append(union).append(outgoingBaseQueryCount).append(clauses.getOutgoing());
                if (includeInternal) {
                    query.append(union).append(starterInternalBaseQueryCount).append(clauses.getInternalStarter()).append(union).append(endInternalBaseQueryCount).append(clauses.getInternalEnd());
                }
                query.append(endQueryCount).append(" ) X").append(valueFilterWhereClause);
                // subQuery keeps the query before ORDER BY and OFFSET. SQL Server rejects ORDER BY
                // in a derived table without OFFSET or TOP, and the copies must cover the page's
                // departments without being paged.
                subQuery.append(query.toString());
                query.append(orderBy).append(orderByClauseForListReport(request)).append(" OFFSET ").append(request.getStart()).append(" ROWS FETCH NEXT ").append(request.getLength()).append(" ROWS ONLY ");
                break;
            case 1:
                query.append(outgoingBaseQueryCount).append(clauses.getOutgoing());
                if (includeInternal) {
                    query.append(union).append(starterInternalBaseQueryCount).append(clauses.getInternalStarter());
                }
                query.append(endQueryCount).append(" ) X").append(valueFilterWhereClause);
                subQuery.append(query.toString());
                query.append(orderBy).append(orderByClauseForListReport(request)).append(" OFFSET ").append(request.getStart()).append(" ROWS FETCH NEXT ").append(request.getLength()).append(" ROWS ONLY ");
                break;
            case 2:
                query.append(incomingBaseQueryCount).append(clauses.getIncoming());
                if (includeInternal) {
                    query.append(union).append(endInternalBaseQueryCount).append(clauses.getInternalEnd());
                }
                query.append(endQueryCount).append(" ) X").append(valueFilterWhereClause);
                subQuery.append(query.toString());
                query.append(orderBy).append(orderByClauseForListReport(request)).append(" OFFSET ").append(request.getStart()).append(" ROWS FETCH NEXT ").append(request.getLength()).append(" ROWS ONLY ");
                break;
            default:
                query = new StringBuilder();
                break;
        }
        // union0 is the temp-table statement and union1 to union6 are the six conditioned copies,
        // all built whatever the direction or internal flag.
        StringBuilder union0 = new StringBuilder();
        StringBuilder union1 = new StringBuilder();
        StringBuilder union2 = new StringBuilder();
        StringBuilder union3 = new StringBuilder();
        StringBuilder union4 = new StringBuilder();
        StringBuilder union5 = new StringBuilder();
        StringBuilder union6 = new StringBuilder();

        union0.append(" IF OBJECT_ID(N'tempdb..#DEPARTMENTR:uniqueid') IS NOT NULL BEGIN DROP TABLE #DEPARTMENTR:uniqueid END SELECT * INTO #DEPARTMENTR:uniqueid FROM( ");
        union0.append(query.toString());
        union0.append(")a");
        // All six copies start from the same subQuery text, which already unions every source for
        // the direction; only the condition inserted below tells them apart.
        union1.append(" SELECT * FROM ( " + subQuery.toString() + " )CS ");
        union2.append(" SELECT * FROM ( " + subQuery.toString() + " )CS ");
        union3.append(" SELECT * FROM ( " + subQuery.toString() + " )CS ");
        union4.append(" SELECT * FROM ( " + subQuery.toString() + " )CS ");
        union5.append(" SELECT * FROM ( " + subQuery.toString() + " )CS ");
        union6.append(" SELECT * FROM ( " + subQuery.toString() + " )CS ");
        // Each condition is spliced in wherever 'WHERE  (' with two spaces appears. In a
        // multi-source query every source's clause receives it, so each listed column is resolved
        // in every source table.
        union1 = new StringBuilder(union1.toString().replace("WHERE  (", "WHERE (co.DEPARTMENTID in (SELECT DEPARTMENTID FROM #DEPARTMENTR:uniqueid) AND ANSWERCODE = 10 AND "));
        // The conditions are not mutually exclusive: branch 2 takes every row with ANSWERCODE >=
        // 20, which includes every row of branches 3, 4 and 6.
        union2 = new StringBuilder(union2.toString().replace("WHERE  (", "WHERE (co.DEPARTMENTID in (SELECT DEPARTMENTID FROM #DEPARTMENTR:uniqueid) AND ANSWERCODE >= 20 AND "));
        // The cause-code list is read from the Properties value stored under PKEY
        // 'BusyCauseCodes'. Semicolons are turned into commas, the text is split on commas and
        // each item is trimmed. Branch 3 excludes those codes and also requires ISFAULT != 1,
        // while branch 4 keeps only those codes.
        union3 = new StringBuilder(union3.toString().replace("WHERE  (", "WHERE (co.DEPARTMENTID in (SELECT DEPARTMENTID FROM #DEPARTMENTR:uniqueid) AND ANSWERCODE >= 20 AND ANSWERCODE < 30 AND CAUSECODE  not in (SELECT RTRIM(LTRIM(value)) FROM Properties   CROSS APPLY STRING_SPLIT(REPLACE(PVALUE,';',','), ',') x where PKEY= 'BusyCauseCodes')  AND ISFAULT != 1 AND "));
        union4 = new StringBuilder(union4.toString().replace("WHERE  (", "WHERE (co.DEPARTMENTID in (SELECT DEPARTMENTID FROM #DEPARTMENTR:uniqueid) AND ANSWERCODE >= 20 AND CAUSECODE  in (SELECT RTRIM(LTRIM(value)) FROM Properties   CROSS APPLY STRING_SPLIT(REPLACE(PVALUE,';',','), ',') x where PKEY= 'BusyCauseCodes') AND "));
        // Branch 5 is selected only by ISFAULT = 1, with no ANSWERCODE test.
        union5 = new StringBuilder(union5.toString().replace("WHERE  (", "WHERE (co.DEPARTMENTID in (SELECT DEPARTMENTID FROM #DEPARTMENTR:uniqueid) AND ISFAULT = 1 AND "));
        union6 = new StringBuilder(union6.toString().replace("WHERE  (", "WHERE (co.DEPARTMENTID in (SELECT DEPARTMENTID FROM #DEPARTMENTR:uniqueid) AND ANSWERCODE >= 30 AND "));
        // Numbering matches the condition order above: 0 for the page and 1 to 6 for the
        // conditioned copies.
        union0 = new StringBuilder(union0.toString().replace(":subBranch", " 0"));
        union1 = new StringBuilder(union1.toString().replace(":subBranch", " 1"));
        union2 = new StringBuilder(union2.toString().replace(":subBranch", " 2"));
        union3 = new StringBuilder(union3.toString().replace(":subBranch", " 3"));
        union4 = new StringBuilder(union4.toString().replace(":subBranch", " 4"));
        union5 = new StringBuilder(union5.toString().replace(":subBranch", " 5"));
        union6 = new StringBuilder(union6.toString().replace(":subBranch", " 6"));

        // Same batch shape as the direction builders, but always with all seven parts joined by
        // UNION ALL, then ordered by subBranch and the request's clause.
        StringBuilder generalQuery = new StringBuilder();
        generalQuery.append(union0.toString());
        generalQuery.append(" SELECT * FROM #DEPARTMENTR:uniqueid ");
        generalQuery.append(" UNION ALL ");
        generalQuery.append(union1.toString());
        generalQuery.append(" UNION ALL ");
        generalQuery.append(union2.toString());
        generalQuery.append(" UNION ALL ");
        generalQuery.append(union3.toString());
        generalQuery.append(" UNION ALL ");
        generalQuery.append(union4.toString());
        generalQuery.append(" UNION ALL ");
        generalQuery.append(union5.toString());
        generalQuery.append(" UNION ALL ");
        generalQuery.append(union6.toString());
        generalQuery.append(orderBy).append(" 1 ASC, ").append(orderByClauseForListReport(request));
        generalQuery.append(" DROP TABLE #DEPARTMENTR:uniqueid ");
        // One timestamp names the temp table in the drop, create, read and final drop statements
        // alike.
        generalQuery = new StringBuilder(generalQuery.toString().replaceAll(":uniqueid", String.valueOf(System.currentTimeMillis())));
        getLogger().debug("QUERY:: " + generalQuery.toString());
        return generalQuery;
    }

    /**
     * Returns an ORDER BY body that uses result positions. Position 2 is DEPARTMENTNAME and 4 + k
     * is the k-th column after rCount, because subBranch, DEPARTMENTNAME, DEPARTMENTID and rCount
     * come first in every builder's output.
     */
    public static StringBuilder orderByClauseForListReport(CallListReportRequest request) {
        StringBuilder orderByBuild = new StringBuilder();
        Integer orderColumnIndex = request.getOrderColumnIndex();
        String orderSortKeyword = request.getOrderSortKeyword();
        // Number of selectable columns when specific hours are chosen: one name column plus one
        // per hour. With an empty list the value 24 is computed, but the check below never reads
        // it.
        int hourListColumnCount = CollectionUtils.isEmpty(request.getHourList()) ? 24 : request.getHourList().size() + 1;
        // Falls back to ' 2 desc' when no index is given, or when hours are chosen and a non-zero
        // index exceeds the column count. Example: 3 hours give 4, so index 5 falls back, while
        // index 4 passes and sorts by position 8, the first column after the three hour columns.
        if (Objects.isNull(orderColumnIndex) || !CollectionUtils.isEmpty(request.getHourList()) && orderColumnIndex.intValue() != 0 && hourListColumnCount < orderColumnIndex.intValue()) {
            orderByBuild.append(" 2 desc");
        } else if (Objects.nonNull(orderSortKeyword) && (orderSortKeyword.equalsIgnoreCase("asc") || orderSortKeyword.equalsIgnoreCase("desc"))) {
            // Only asc or desc in any case is accepted as the sort direction. Index 0 sorts by
            // position 2, DEPARTMENTNAME.
            if (orderColumnIndex.intValue() == 0) {
                orderByBuild.append(orderColumnIndex.intValue() + 2).append(" ").append(orderSortKeyword);
            } else {
                // Index k of 1 or more maps to position k + 4, so index 1 is position 5, the first
                // hour column.
                orderByBuild.append(orderColumnIndex.intValue() + 4).append(" ").append(orderSortKeyword);
            }
        } else {
            // A missing or unrecognised sort keyword sorts by DEPARTMENTNAME descending, by name
            // rather than position.
            orderByBuild.append(" DEPARTMENTNAME desc");
        }
        return orderByBuild;
    }

    /**
     * Builds a WHERE clause over the pivoted columns of X from the request's value filters, joined
     * with AND. Each filter has a 1-based column id plus a min and a max. Example: ids 1 and 3
     * with ranges 0–10 and 5–5 give ' WHERE (c1 BETWEEN 0 AND 10 )  AND (c3 BETWEEN 5 AND 5 ) ',
     * where c1 and c3 are the aliases parsed from the first and third column expressions.
     */
    public String getValueFilterIfExists(CallListReportRequest request, ArrayList<String> columns) {
        StringBuilder result = new StringBuilder(" WHERE ");
        // No filters yields an empty string, so callers append the result without checking.
        if (CollectionUtils.isEmpty(request.getValueFilters())) {
            return "";
        }

        // The two ratio display types never get a value filter. This check matches the type
        // exactly, including case.
        if (Objects.equals(request.getDisplayType(), "answer_status_ratio") || Objects.equals(request.getDisplayType(), "answer_status_ratio_cr")) {
            return "";
        } else {
            // Filter ids refer to the aliases of the same column list the pivot select uses, so
            // both must be built from the same hour list.
            List<String> columnNames = getColumnNames(columns);

            for (int i = 0; i < request.getValueFilters().size(); i++) {
                if (i > 0) {
                    result.append(" AND ");
                }
                // Ids are 1-based; an id of 0 or above the column count makes columnNames.get
                // throw IndexOutOfBoundsException.
                int valueFilterIndex = request.getValueFilters().get(i).getId() - 1;
                // Both bounds pass through toSqlNumber, so only numeric text or the word null is
                // placed between BETWEEN and AND.
                String filter = "(" + columnNames.get(valueFilterIndex) + " BETWEEN " + toSqlNumber(request.getValueFilters().get(i).getMin()) + " AND " + toSqlNumber(request.getValueFilters().get(i).getMax()) + " ) ";

                result.append(filter);
            }

            return result.toString();
        }
    }

    /**
     * Renders a bound as SQL numeric text. null becomes the SQL null, and since BETWEEN with a
     * null bound is never true, no row passes that filter. Any other value is trimmed, parsed with
     * BigDecimal and printed without an exponent, so ' 1E+3' becomes 1000. Text BigDecimal cannot
     * parse throws NumberFormatException.
     */
    private static String toSqlNumber(Object value) {
        if (value == null) {
            return "null";
        }
        return new BigDecimal(String.valueOf(value).trim()).toPlainString();
    }

    /**
     * Extracts each column's alias as the text after the first lowercase 'as '. For example, 'x as
     * h5' gives 'h5'.
     */
    public List<String> getColumnNames(ArrayList<String> columns) {
        List<String> result = new ArrayList<>();

        for (String column : columns) {
            // Without 'as ', indexOf returns -1, and the name becomes the text from the third
            // character on.
            int index = column.indexOf("as ");

            result.add(column.substring(index + 3));
        }

        return result;
    }

    /**
     * The only constructor, so Spring passes in both collaborators when it creates the bean.
     */
    public HourReportDepartmentRepository(JdbcTemplate jdbcTemplate, HourReportHelper hourReportHelper) {
        this.jdbcTemplate = jdbcTemplate;
        this.hourReportHelper = hourReportHelper;
    }
}
