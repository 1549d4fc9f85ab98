/*
 * Reads PBX definitions from SQL Server through named-parameter JDBC, each with a derived health
 * status, and for the list view also call-duration totals for the current control window and the
 * same window one week earlier. Every list or summary read sends one batch: first an UPDATE that
 * restamps each PBX's latest call time, then the SELECT, so the status CASE sees fresh times.
 * getPbxList wraps the aggregate query in a derived table so value filters and sorting can use
 * computed aliases, then pages it with OFFSET/FETCH. getPbxSummary reads only plain columns. The
 * static StringBuilder fragments are only read: each call appends them into its own new builder.
 */
package com.evberex.communicationsuite.repositories.settings;

import com.evberex.communicationsuite.models.filters.reports.PbxReportFilterNuxtSelector;
import com.evberex.communicationsuite.models.reports.ValueFilters;
import com.evberex.communicationsuite.models.reports.requests.PbxReportNuxtRequest;
import com.evberex.communicationsuite.models.settings.PbxDefinition;
import com.evberex.communicationsuite.repositories.interfaces.settings.ISettingsPbxDefinitionNuxtRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import lombok.AllArgsConstructor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Lombok generates a constructor taking the template, and Spring autowires it.
 */
@Repository
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class SettingsPbxDefinitionNuxtRepository implements ISettingsPbxDefinitionNuxtRepository, LoggerSupport {

    /**
     * Runs every statement here; named parameters are bound only for value filters in getPbxList.
     */
    private NamedParameterJdbcTemplate parameterJdbcTemplate;

    /**
     * Inner query of the list read, opened with "FROM (" and closed by getPbxList. Each OUTER
     * APPLY sums DURATION for this PBX over one of two windows. The first is the last
     * CONTROLINTERVAL minutes up to now. The second is that window shifted back a week, e.g.
     * interval 30 at 10:00 gives 09:30–10:00 today and 09:30–10:00 seven days ago. OUTER APPLY
     * keeps PBXs with no calls, with NULL sums. ADJUSTEDSTATUS is 1 for an active PBX whose last
     * CDR falls inside the window, 2 for STATUS 0, 3 for an active PBX whose last CDR is older,
     * and 4 otherwise, including a NULL last CDR. COUNT(*) OVER() gives every row the filtered
     * total before paging.
     */
    private static final StringBuilder PBX_SELECT = new StringBuilder(
            "SELECT *, COUNT(*) OVER() RCOUNT FROM (" +
                    "SELECT " +
                    "p.ID, " +
                    "currentIncoming.TOTALDURATION AS IncomingCallCurrentCount, " +
                    "lastWeekIncoming.TOTALDURATION AS IncomingCallLastWeekCount, " +
                    "currentOutgoing.TOTALDURATION AS OutgoingCallCurrentCount, " +
                    "lastWeekOutgoing.TOTALDURATION AS OutgoingCallLastWeekCount, " +
                    "currentInternal.TOTALDURATION AS InternalCallCurrentCount, " +
                    "lastWeekInternal.TOTALDURATION AS InternalCallLastWeekCount, " +
                    "p.STATUS, " +
                    "p.NAME, " +
                    "p.CONTROLTIMEBEGIN, " +
                    "p.CONTROLTIMEEND, " +
                    "p.CONTROLWEEKEND, " +
                    "p.CONTROLINTERVAL, " +
                    "p.LASTCDRDATETIME, " +
                    "p.TIMEOFFSET, " +
                    "CASE WHEN (p.LASTCDRDATETIME > DATEADD(MINUTE, -(p.CONTROLINTERVAL), GETDATE()) AND p.LASTCDRDATETIME < GETDATE()) " +
                    "AND p.STATUS = 1 THEN 1 " +
                    "WHEN p.STATUS = 0 THEN 2 " +
                    "WHEN (p.LASTCDRDATETIME IS NOT NULL " +
                    "AND p.LASTCDRDATETIME < DATEADD(MINUTE, -p.CONTROLINTERVAL, GETDATE())) " +
                    "AND p.STATUS = 1 THEN 3 " +
                    "WHEN (p.LASTCDRDATETIME < DATEADD(MINUTE, -(p.CONTROLINTERVAL), GETDATE())) " +
                    "AND p.STATUS = 1 THEN 4 ELSE 4 END AS ADJUSTEDSTATUS, " +
                    "dbo.CalculateCallDifference(currentIncoming.TOTALDURATION, lastWeekIncoming.TOTALDURATION) AS IncomingDifference, " +
                    "dbo.CalculateCallDifference(currentOutgoing.TOTALDURATION, lastWeekOutgoing.TOTALDURATION) AS OutgoingDifference, " +
                    "dbo.CalculateCallDifference(currentInternal.TOTALDURATION, lastWeekInternal.TOTALDURATION) AS InternalDifference, " +
                    "dbo.CalculateTotalDifference(currentIncoming.TOTALDURATION, lastWeekIncoming.TOTALDURATION, currentOutgoing.TOTALDURATION, lastWeekOutgoing.TOTALDURATION, currentInternal.TOTALDURATION, lastWeekInternal.TOTALDURATION) AS TotalDifference " +
                    "FROM Pbxs p " +
                    "OUTER APPLY (SELECT SUM(DURATION) AS TOTALDURATION FROM IncomingCalls ic WHERE ic.SOURCEID = p.ID AND ic.STARTDATETIME BETWEEN DATEADD(MINUTE, -(p.CONTROLINTERVAL), GETDATE()) AND GETDATE()) currentIncoming " +
                    "OUTER APPLY (SELECT SUM(DURATION) AS TOTALDURATION FROM IncomingCalls ic WHERE ic.SOURCEID = p.ID AND ic.STARTDATETIME BETWEEN DATEADD(WEEK, -1, DATEADD(MINUTE, -(p.CONTROLINTERVAL), GETDATE())) AND DATEADD(WEEK, -1, GETDATE())) lastWeekIncoming " +
                    "OUTER APPLY (SELECT SUM(DURATION) AS TOTALDURATION FROM OutgoingCalls oc WHERE oc.SOURCEID = p.ID AND oc.STARTDATETIME BETWEEN DATEADD(MINUTE, -(p.CONTROLINTERVAL), GETDATE()) AND GETDATE()) currentOutgoing " +
                    "OUTER APPLY (SELECT SUM(DURATION) AS TOTALDURATION FROM OutgoingCalls oc WHERE oc.SOURCEID = p.ID AND oc.STARTDATETIME BETWEEN DATEADD(WEEK, -1, DATEADD(MINUTE, -(p.CONTROLINTERVAL), GETDATE())) AND DATEADD(WEEK, -1, GETDATE())) lastWeekOutgoing " +
                    "OUTER APPLY (SELECT SUM(DURATION) AS TOTALDURATION FROM InternalCalls ic WHERE ic.SOURCEID = p.ID AND ic.STARTDATETIME BETWEEN DATEADD(MINUTE, -(p.CONTROLINTERVAL), GETDATE()) AND GETDATE()) currentInternal " +
                    "OUTER APPLY (SELECT SUM(DURATION) AS TOTALDURATION FROM InternalCalls ic WHERE ic.SOURCEID = p.ID AND ic.STARTDATETIME BETWEEN DATEADD(WEEK, -1, DATEADD(MINUTE, -(p.CONTROLINTERVAL), GETDATE())) AND DATEADD(WEEK, -1, GETDATE())) lastWeekInternal " +
                    "WHERE p.STATUS IS NOT NULL " );

    /**
     * Always followed by setOrderAndSort output, which is never empty, so the clause is always
     * complete; SQL Server also needs this ORDER BY before OFFSET/FETCH.
     */
    private static final StringBuilder ORDER_BY = new StringBuilder(" ORDER BY ");

    /**
     * Uses the same base predicate as both reads, so getPbxCount matches their row sets before
     * value filters and paging.
     */
    private static final StringBuilder COUNT_QUERY = new StringBuilder(
            "SELECT COUNT(*) FROM Pbxs as p WHERE p.STATUS IS NOT NULL ");

    // Refreshes each PBX's last CDR time from the newest call record before reading
    private static final StringBuilder LAST_CDR_TIME_UPDATE = new StringBuilder(
            "UPDATE p " +
                    "SET p.LASTCDRDATETIME = v.LASTCDR " +
                    "FROM Pbxs p " +
                    "OUTER APPLY (" +
                    "SELECT MAX(STARTDATETIME) AS LASTCDR " +
                    "FROM ( " +
                    "SELECT * FROM (SELECT TOP 1 STARTDATETIME " +
                    "FROM Incomingcalls " +
                    "WHERE SOURCEID = p.ID AND STARTDATETIME < GETDATE() " +
                    "ORDER BY STARTDATETIME DESC) ic " +
                    "UNION ALL " +
                    "SELECT * FROM (SELECT TOP 1 STARTDATETIME " +
                    "FROM Outgoingcalls " +
                    "WHERE SOURCEID = p.ID AND STARTDATETIME < GETDATE() " +
                    "ORDER BY STARTDATETIME DESC) oc " +
                    "UNION ALL " +
                    "SELECT * FROM (SELECT TOP 1 STARTDATETIME " +
                    "FROM Internalcalls " +
                    "WHERE SOURCEID = p.ID AND STARTDATETIME < GETDATE() " +
                    "ORDER BY STARTDATETIME DESC) ints " +
                    ") AS X " +
                    ") v WHERE p.STATUS IS NOT NULL;");

    /**
     * Repeats the ADJUSTEDSTATUS CASE from PBX_SELECT without the call aggregates, so a change to
     * the status rules must be made in both strings to keep list and summary statuses the same. It
     * ends on the base WHERE so the summary filter clause can follow directly.
     */
    private static final StringBuilder PBX_SUMMARY_QUERY = new StringBuilder(
            "SELECT p.ID," +
                    "CASE WHEN (LASTCDRDATETIME >  DATEADD(MINUTE, (-p.CONTROLINTERVAL), GETDATE()) AND " +
                    "LASTCDRDATETIME < GETDATE()) AND p.STATUS = 1 THEN 1 WHEN p.STATUS = 0 THEN 2 " +
                    "WHEN (LASTCDRDATETIME IS NOT NULL AND  LASTCDRDATETIME < " +
                    "DATEADD(MINUTE, -p.CONTROLINTERVAL, GETDATE())) " +
                    " AND p.STATUS = 1 THEN 3 " +
                    "WHEN (LASTCDRDATETIME  < DATEADD(MINUTE, -(p.CONTROLINTERVAL), GETDATE())) " +
                    " AND p.STATUS = 1 THEN 4 " +
                    "ELSE 4 END ADJUSTEDSTATUS, " +
                    "p.STATUS,p.NAME,p.CONTROLTIMEBEGIN, p.CONTROLTIMEEND,p.CONTROLWEEKEND," +
                    "p.CONTROLINTERVAL,p.LASTCDRDATETIME, p.TIMEOFFSET FROM Pbxs p WHERE p.STATUS IS NOT NULL"
    );

    /**
     * Counts PBXs that pass the request's filter clause. The parameter source is empty, so that
     * clause must be literal SQL with no named placeholders.
     */
    @Override
    public Integer getPbxCount(PbxReportNuxtRequest request, boolean isSummary) {

        StringBuilder query = new StringBuilder();
        query.append(COUNT_QUERY)
                .append(PbxReportFilterNuxtSelector.getClauseString(request,isSummary));

        return parameterJdbcTemplate.queryForObject(query.toString(), new MapSqlParameterSource(), Integer.class);
    }


    /**
     * Composes UPDATE, inner SELECT with the non-summary filter clause, derived-table close,
     * value-filter WHERE, ORDER BY and paging, then maps each row. OFFSET/FETCH is appended on
     * every call.
     */
    @Override
    public List<PbxDefinition> getPbxList(PbxReportNuxtRequest request, boolean isValueFiltered) {
        StringBuilder query = new StringBuilder();
        // Filled as a side effect of building the value-filter WHERE below and then passed to
        // query, so the placeholders in the SQL and their bindings come from the same object.
        MapSqlParameterSource valueFilterParams = new MapSqlParameterSource();
        String tempSort = request.getSort();

        // Strips the direction prefix, e.g. "-pbxName" becomes "pbxName"; setOrderAndSort reads
        // the direction from the original string.
        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        }

        // The UPDATE must come first in the batch so ADJUSTEDSTATUS compares against current
        // LASTCDRDATETIME values. The ")" and " list " alias close the derived table, which lets
        // the outer WHERE and ORDER BY refer to computed aliases such as IncomingDifference and
        // IncomingCallCurrentCount.
        query.append(LAST_CDR_TIME_UPDATE)
                .append(PBX_SELECT)
                .append(PbxReportFilterNuxtSelector.getClauseString(request, false))
                .append(")").append(" list ")
                .append(unitMinMaxValueFilterWhereClause(request, valueFilterParams))
                .append(ORDER_BY)
                .append(setOrderAndSort(request, tempSort));


        final long delegatedSizeOfReport = ReportHelper
                .delegateSizeOfReports(request.getPerPage().longValue(), request.getTop());

        // True only past page 1 when a top limit exists and the pages so far reach beyond it, e.g.
        // page 3, perPage 10, top 25 gives 30 > 25. getPage and getPerPage must be non-null here
        // and above.
        final boolean existsTop = !request.getPage().equals(1) && Objects.nonNull(request.getTop())
                && ((request.getPerPage() * request.getPage()) > request.getTop());


        // ReportHelper supplies the offset and row count from the request; paging applies after
        // sorting, so RCOUNT still holds the unpaged total.
        query.append(" OFFSET ").append(ReportHelper.resolveOffset(request))
                .append(" ROWS FETCH NEXT ").append(ReportHelper.resolveFetch(request))
                .append(" ROWS ONLY");

        // Value-filter values show as :valueFilterMinN placeholders in this log, not as their
        // values.
        getLogger().debug("QUERY:: " + query);

        // getLong returns 0 for an SQL NULL, so a PBX with no calls in a window gets 0 durations.
        // getBigDecimal keeps NULL as null, so its difference strings stay null.
        return parameterJdbcTemplate.query(query.toString(), valueFilterParams,
                (rs, rowNum) -> {
                    BigDecimal incomingDiff = rs.getBigDecimal("IncomingDifference");
                    BigDecimal outgoingDiff = rs.getBigDecimal("OutgoingDifference");
                    BigDecimal internalDiff = rs.getBigDecimal("InternalDifference");
                    BigDecimal totalDiff = rs.getBigDecimal("TotalDifference");

                    // Turns a ratio into a whole percentage, with "+" for positive values
                    Function<BigDecimal, String> formatPercent = val -> {
                        if (val == null) return null;
                        // Example: 0.125 becomes 12.5 and rounds to 13, giving "+13%"; -0.4 gives
                        // "-40%" with the sign from the number; -0.005 gives -0.5, which
                        // Math.round makes 0, so "0%" with no plus.
                        long rounded = Math.round(val.multiply(BigDecimal.valueOf(100)).doubleValue());
                        return (rounded > 0 ? "+" : "") + rounded + "%";
                    };
                    // status takes the computed ADJUSTEDSTATUS rather than the raw STATUS column,
                    // and NAME is trimmed only when not null.
                    return PbxDefinition.builder()
                            .rCount(rs.getLong("RCOUNT"))
                            .pbxId(rs.getLong("ID"))
                            .incomingCallCurrentCount(rs.getLong("IncomingCallCurrentCount"))
                            .incomingCallLastWeekCount(rs.getLong("IncomingCallLastWeekCount"))
                            .outgoingCallCurrentCount(rs.getLong("OutgoingCallCurrentCount"))
                            .outgoingCallLastWeekCount(rs.getLong("OutgoingCallLastWeekCount"))
                            .internalCallCurrentCount(rs.getLong("InternalCallCurrentCount"))
                            .internalCallLastWeekCount(rs.getLong("InternalCallLastWeekCount"))
                            .incomingDifference(formatPercent.apply(incomingDiff))
                            .outgoingDifference(formatPercent.apply(outgoingDiff))
                            .internalDifference(formatPercent.apply(internalDiff))
                            .totalDifference(formatPercent.apply(totalDiff))
                            .pbxName(
                                    Objects.nonNull(rs.getString("NAME"))
                                            ? rs.getString("NAME").trim()
                                            : rs.getString("NAME")
                            )
                            .controlTimeBegin(rs.getString("CONTROLTIMEBEGIN"))
                            .controlTimeEnd(rs.getString("CONTROLTIMEEND"))
                            .controlWeekend(rs.getInt("CONTROLWEEKEND"))
                            .controlInterval(rs.getInt("CONTROLINTERVAL"))
                            .lastCDRDateTime(rs.getString("LASTCDRDATETIME"))
                            .timeOffSet(rs.getInt("TIMEOFFSET"))
                            .status(rs.getInt("ADJUSTEDSTATUS"))
                            .build();
                });
    }

    /**
     * Same batch pattern as getPbxList with the summary query and summary filter clause. There is
     * no derived table, no value-filter WHERE and no bound parameters.
     */
    @Override
    public List<PbxDefinition> getPbxSummary(PbxReportNuxtRequest request, boolean isValueFiltered) {
        StringBuilder query = new StringBuilder();
        String tempSort = request.getSort();

        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        }

        query.append(LAST_CDR_TIME_UPDATE)
                .append(PBX_SUMMARY_QUERY)
                .append(PbxReportFilterNuxtSelector.getClauseString(request,true))
                .append(ORDER_BY)
                .append(setOrderAndSort(request, tempSort));


        final long delegatedSizeOfReport = ReportHelper
                .delegateSizeOfReports(request.getPerPage().longValue(), request.getTop());

        final boolean existsTop = !request.getPage().equals(1) && Objects.nonNull(request.getTop())
                && ((request.getPerPage() * request.getPage()) > request.getTop());

        // When the caller reports value filtering, no paging is applied and every filtered, sorted
        // row is returned.
        if (!isValueFiltered) {
            query.append(" OFFSET ").append(ReportHelper.resolveOffset(request))
                    .append(" ROWS FETCH NEXT ").append(ReportHelper.resolveFetch(request))
                    .append(" ROWS ONLY");
        }

        getLogger().debug("QUERY:: " + query);

        // Reads only the plain columns and status; the summary query has no RCOUNT or call totals.
        return parameterJdbcTemplate.query(query.toString(), new MapSqlParameterSource(),
                (rs, rowNum) ->{
                    return PbxDefinition.builder()
                            .pbxId(rs.getLong("ID"))
                            .pbxName(
                                    Objects.nonNull(rs.getString("NAME"))
                                            ? rs.getString("NAME").trim()
                                            : rs.getString("NAME")
                            )
                            .controlTimeBegin(rs.getString("CONTROLTIMEBEGIN"))
                            .controlTimeEnd(rs.getString("CONTROLTIMEEND"))
                            .controlWeekend(rs.getInt("CONTROLWEEKEND"))
                            .controlInterval(rs.getInt("CONTROLINTERVAL"))
                            .lastCDRDateTime(rs.getString("LASTCDRDATETIME"))
                            .timeOffSet(rs.getInt("TIMEOFFSET"))
                            .status(rs.getInt("ADJUSTEDSTATUS"))
                            .build();
                });
    }


    /**
     * Builds " WHERE c1 AND c2 ..." from the request's value filters, keeping only those
     * ReportUtility accepts for the keys below. No valid filters gives an empty builder, so
     * nothing is appended. Each condition comes from the two-argument buildValueFilterCondition,
     * which writes min and max into the SQL text.
     */
    public static StringBuilder unitMinMaxValueFilterWhereClause(PbxReportNuxtRequest request) {
        StringBuilder whereClause = new StringBuilder();
        // Keys are the request's filter names; values are the column or alias names written into
        // SQL, which must exist in the outer query the clause is appended to.
        Map<String, String> definedValueFilters = Map.ofEntries(
                Map.entry("timeOffSet", "TIMEOFFSET"),
                Map.entry("controlInterval", "CONTROLINTERVAL"),
                Map.entry("incomingDifference", "IncomingDifference"),
                Map.entry("outgoingDifference", "OutgoingDifference"),
                Map.entry("internalDifference", "InternalDifference"),
                Map.entry("totalDifference", "TotalDifference")
        );
        List<ValueFilters> valueFilters = ReportUtility.getValidValueFilters(request,definedValueFilters);

        if (!valueFilters.isEmpty()) {
            whereClause.append(" WHERE ");
            for (int i = 0; i < valueFilters.size(); i++) {
                ValueFilters valueFilter = valueFilters.get(i);
                if (i > 0) {
                    whereClause.append(" AND ");
                }
                whereClause.append(buildValueFilterCondition(valueFilter,definedValueFilters));
            }
        }

        return whereClause;
    }

    /**
     * Gives three shapes. With isNotPattern false: "col BETWEEN min AND max". With it true and an
     * empty max: "col != min". Otherwise: "col NOT BETWEEN min AND max". For example,
     * controlInterval with 5 and 15 gives "CONTROLINTERVAL  BETWEEN  5  AND  15"; the extra spaces
     * from the padded literals do not change the SQL. getMax must be non-null for the isEmpty
     * check.
     */
    public static String buildValueFilterCondition(ValueFilters valueFilter, Map<String, String> definedValueFilterMap) {
        String column = valueFilter.getColumn();
        String min = valueFilter.getMin();
        String max = valueFilter.getMax();
        String columnExpression = definedValueFilterMap.get(column);

        if (!valueFilter.isNotPattern()) {
            return String.format("%s %s %s %s %s", columnExpression, " BETWEEN ", min, " AND ", max);
        } else {
            if (valueFilter.getMax().isEmpty()) {
                return String.format("%s != %s", columnExpression, min);
            } else {
                return String.format("%s %s %s %s %s", columnExpression, " NOT BETWEEN ", min, " AND ", max);
            }
        }
    }

    /**
     * Same joining loop as the public overload, but each condition binds its values into params
     * under names suffixed with its position, so several filters never share a placeholder name.
     */
    private static StringBuilder unitMinMaxValueFilterWhereClause(PbxReportNuxtRequest request, MapSqlParameterSource params) {
        StringBuilder whereClause = new StringBuilder();
        Map<String, String> definedValueFilters = Map.ofEntries(
                Map.entry("timeOffSet", "TIMEOFFSET"),
                Map.entry("controlInterval", "CONTROLINTERVAL"),
                Map.entry("incomingDifference", "IncomingDifference"),
                Map.entry("outgoingDifference", "OutgoingDifference"),
                Map.entry("internalDifference", "InternalDifference"),
                Map.entry("totalDifference", "TotalDifference")
        );
        List<ValueFilters> valueFilters = ReportUtility.getValidValueFilters(request, definedValueFilters);

        if (!valueFilters.isEmpty()) {
            whereClause.append(" WHERE ");
            for (int i = 0; i < valueFilters.size(); i++) {
                ValueFilters valueFilter = valueFilters.get(i);
                if (i > 0) {
                    whereClause.append(" AND ");
                }
                whereClause.append(buildValueFilterCondition(valueFilter, definedValueFilters, params, i));
            }
        }

        return whereClause;
    }

    private static String buildValueFilterCondition(ValueFilters valueFilter, Map<String, String> definedValueFilterMap,
                                                    MapSqlParameterSource params, int index) {
        // Example at index 1: min becomes :valueFilterMin1 and max becomes :valueFilterMax1.
        // Values are bound as the strings the request carries.
        String columnExpression = definedValueFilterMap.get(valueFilter.getColumn());
        String minName = "valueFilterMin" + index;
        String maxName = "valueFilterMax" + index;
        // Min is used by every shape, so it is always bound; max is bound only in the branches
        // that reference it.
        params.addValue(minName, valueFilter.getMin());

        if (!valueFilter.isNotPattern()) {
            params.addValue(maxName, valueFilter.getMax());
            return String.format("%s %s :%s %s :%s", columnExpression, " BETWEEN ", minName, " AND ", maxName);
        } else {
            // An empty max turns the negated filter into an inequality on min, e.g.
            // "TotalDifference != :valueFilterMin1".
            if (valueFilter.getMax().isEmpty()) {
                return String.format("%s != :%s", columnExpression, minName);
            } else {
                params.addValue(maxName, valueFilter.getMax());
                return String.format("%s %s :%s %s :%s", columnExpression, " NOT BETWEEN ", minName, " AND ", maxName);
            }
        }
    }

    /**
     * Maps the stripped sort key to one or more columns; each gets DESC when the original sort
     * string starts with "-", otherwise ASC. request.getSort() is non-null whenever tempSort is,
     * since tempSort comes from it.
     */
    private StringBuilder setOrderAndSort(PbxReportNuxtRequest request, String tempSort) {
        StringBuilder orderKey = new StringBuilder();
        if (Objects.nonNull(tempSort)) {
            switch (tempSort) {
                case "status":
                    orderKey.append("ADJUSTEDSTATUS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                    break;

                case "pbxName":
                    orderKey.append("NAME ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                    break;

                // workTime sorts by CONTROLWEEKEND alone.
                case "workTime":
                    orderKey.append("CONTROLWEEKEND ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                    break;

                case "timeOffSet":
                    orderKey.append("TIMEOFFSET ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                    break;

                case "controlInterval":
                    orderKey.append("CONTROLINTERVAL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                    break;

                case "lastCDRDateTime":
                    orderKey.append("LASTCDRDATETIME ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                    break;

                // Difference keys sort by the raw duration columns, not the difference columns,
                // e.g. "-incomingDifference" gives "IncomingCallCurrentCount DESC,
                // IncomingCallLastWeekCount DESC".
                case "incomingDifference":
                    orderKey.append("IncomingCallCurrentCount ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                            .append(", IncomingCallLastWeekCount ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                    break;

                case "outgoingDifference":
                    orderKey.append("OutgoingCallCurrentCount ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                            .append(", OutgoingCallLastWeekCount ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                    break;

                case "internalDifference":
                    orderKey.append("InternalCallCurrentCount ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                            .append(", InternalCallLastWeekCount ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                    break;

                // Orders by all six duration columns in turn, incoming first, each in the same
                // direction.
                case "totalDifference":
                    orderKey.append("IncomingCallCurrentCount ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                            .append(", IncomingCallLastWeekCount ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                            .append(", OutgoingCallCurrentCount ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                            .append(", OutgoingCallLastWeekCount ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                            .append(", InternalCallCurrentCount ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                            .append(", InternalCallLastWeekCount ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                    break;
                // An unknown key falls back to ascending name order and ignores any "-" prefix.
                default:
                    orderKey.append("NAME ").append("asc");
                    break;
            }
        } else {
            // With no sort requested, rows come back in ascending name order, which also keeps
            // OFFSET/FETCH valid.
            orderKey.append("NAME asc");
        }
        return orderKey;
    }
}
