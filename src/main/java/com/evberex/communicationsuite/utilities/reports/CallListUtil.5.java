package com.evberex.communicationsuite.utilities.reports;
import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.reports.ValueFilters;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

// Helpers that build SQL where clauses for call list and call details reports from value filters,
// plus the export style maps for those reports.
@Component
public class CallListUtil implements LoggerSupport {


    /**
     * Only attributes whose value is a key in align are changed. Other attributes keep their
     * current alignment.
     */
    public void setReportColumnAlign(ReportMetaDataEntity reportMetaDataEntity, Map<String, String> align) {
        reportMetaDataEntity.getAttributes().stream().filter(i -> align.containsKey(i.getValue())).forEach(i -> i.setAlign(align.get(i.getValue())));
    }


    /**
     * Set.add returns false when the entity is already present, so the first call for an entity
     * records it and returns false, and every later call returns true. The set is changed as a
     * side effect.
     */
    public boolean isVisited(String entity, Set<String> entities) {
        return !entities.add(entity);
    }

    /**
     * Bound text is parsed as a BigDecimal so that only numeric text is formatted into the SQL.
     * For example, " 12.50 " becomes "12.50" and "1E+3" becomes "1000". Null passes through as
     * null, and non-numeric text throws NumberFormatException.
     */
    private static String sqlNumber(String value) {
        return value == null ? null : new BigDecimal(value.trim()).toPlainString();
    }

    /**
     * Set style of columns in call list all report
     */
    public static Map<String, ExportCellFormatEnums> getCallListAllExportStyleMap(CallListReportNuxtRequest request) {
        Map<String, ExportCellFormatEnums> mapExportCell = new HashMap<>();
        mapExportCell.put("callDate", ExportCellFormatEnums.DATE_TIME_WITH_WEEKDAY);
        if (Objects.nonNull(request.getDurationType())) {
            if (request.getDurationType().equals(2)) {
                mapExportCell.put("duration", ExportCellFormatEnums.FLOAT);
            } else if (request.getDurationType().equals(3)) {
                mapExportCell.put("duration", ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS);
            } else {
                mapExportCell.put("duration", ExportCellFormatEnums.INTEGER);
            }
        } else {
            mapExportCell.put("duration", ExportCellFormatEnums.INTEGER);
        }
        mapExportCell.put("cost", ExportCellFormatEnums.FLOAT);
        return mapExportCell;
    }

    /**
     * Set style of columns in call detail all report
     */
    public static Map<String, ExportCellFormatEnums> getCallDetailAllExportStyleMap(CallListReportNuxtRequest request) {
        Map<String, ExportCellFormatEnums> mapExportCell = new HashMap<>();
        mapExportCell.put("startDate", ExportCellFormatEnums.DATE);
        mapExportCell.put("startTime", ExportCellFormatEnums.TIME);
        mapExportCell.put("endDate", ExportCellFormatEnums.DATE);
        mapExportCell.put("endTime", ExportCellFormatEnums.TIME);
        mapExportCell.put("billDate", ExportCellFormatEnums.DATE_TIME);
        if (Objects.nonNull(request.getDurationType())) {
            if (request.getDurationType().equals(2)) {
                mapExportCell.put("duration", ExportCellFormatEnums.FLOAT);
                mapExportCell.put("usageDuration", ExportCellFormatEnums.FLOAT);
                mapExportCell.put("ringDuration", ExportCellFormatEnums.FLOAT);
            } else if (request.getDurationType().equals(3)) {
                // This overrides the TIME format put above for startTime and endTime, so these
                // puts must stay after the defaults.
                mapExportCell.put("startTime", ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS);
                mapExportCell.put("endTime", ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS);
                mapExportCell.put("duration", ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS);
                mapExportCell.put("usageDuration", ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS);
                mapExportCell.put("ringDuration", ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS);
            } else {
                mapExportCell.put("duration", ExportCellFormatEnums.INTEGER);
                mapExportCell.put("usageDuration", ExportCellFormatEnums.INTEGER);
                mapExportCell.put("ringDuration", ExportCellFormatEnums.INTEGER);
            }
        } else {
            mapExportCell.put("duration", ExportCellFormatEnums.FLOAT);
            mapExportCell.put("usageDuration", ExportCellFormatEnums.FLOAT);
            mapExportCell.put("ringDuration", ExportCellFormatEnums.FLOAT);
        }
        mapExportCell.put("cost", ExportCellFormatEnums.FLOAT);
        mapExportCell.put("callCost", ExportCellFormatEnums.FLOAT);
        mapExportCell.put("flatRateCalculation", ExportCellFormatEnums.FLOAT);
        return mapExportCell;
    }

    /**
     * Value filter columns that the fixed report filters handle. pivotValueFilter treats any other
     * column as a pivot column.
     */
    public static final List<String> ORG_CALL_ALL_VALUE_FILTER_COLUMNS = List.of("callCount", "legCount", "duration", "cost");
    public static final List<String> ORG_CALL_DETAIL_VALUE_FILTER_COLUMNS = List.of("callCount", "legCount", "duration", "cost",
            "answeredCallCount", "missedCallCount", "unansweredCallCount", "shortDurationCallCount", "busyCount",
            "faultCount");

    /**
     * This builds " WHERE a AND b ..." from the valid value filters, then appends the unit-count
     * range. It returns an empty builder when there are no valid filters and no unit bounds, or
     * when detail is null.
     */
    public static StringBuilder callDetailsOrgValueFilterWhereClause(CallListReportNuxtRequest request, boolean isCount) {
        StringBuilder whereClause = new StringBuilder();
        boolean isNotDetail = Objects.isNull(request.getDetail());
        // For counts, the count map is used. Otherwise a null detail selects the org map and a
        // non-null detail selects the include-detail map.
        List<ValueFilters> valueFilters = isCount ? ReportUtility.getValidValueFilters(request, CALL_DETAILS_ORG_COUNT_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP) : Objects.isNull(request.getDetail()) ? ReportUtility.getValidValueFilters(request, CALL_DETAILS_ORG_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP) : ReportUtility.getValidValueFilters(request, CALL_DETAILS_INCULUDE_DETAIL_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP);

        if (!valueFilters.isEmpty()) {
            whereClause.append(" WHERE ");
            for (int i = 0; i < valueFilters.size(); i++) {
                ValueFilters valueFilter = valueFilters.get(i);
                if (i > 0) {
                    whereClause.append(" AND ");
                }
                whereClause.append(getValueFilterConditionCallDetailsOrg(request, valueFilter, isCount, isNotDetail));
            }
        }
        String unitMin = sqlNumber(request.getUnitMin());
        String unitMax = sqlNumber(request.getUnitMax());
        // The DISTINCTCOUNT range applies only when a detail is requested and at least one unit
        // bound is given. The keyword depends on whether any filter text was already written.
        if ((unitMin != null || unitMax != null) && request.getDetail() != null) {
            whereClause.append(whereClause.length() > 0 ? " AND " : " WHERE ");
            // With notPattern the range is excluded. For example, min 2 and max 5 give "
            // DISTINCTCOUNT < 2  OR  DISTINCTCOUNT > 5 ". With one bound, only that side is
            // written.
            if (Objects.nonNull(request.getNotPattern()) && request.getNotPattern()) {
                if (unitMin != null) {
                    whereClause.append(String.format(" DISTINCTCOUNT < %s ", unitMin));
                }
                if (unitMax != null) {
                    if (unitMin != null) {
                        whereClause.append(" OR ");
                    }
                    whereClause.append(String.format(" DISTINCTCOUNT > %s ", unitMax));
                }
            } else {
                // Without notPattern, min alone gives "!= min", both bounds give an inclusive
                // range (min 2, max 5 gives ">= 2 AND <= 5"), and max alone gives "<= max".
                if (unitMax == null) {
                    whereClause.append(String.format(" DISTINCTCOUNT != %s ", unitMin));
                } else if (unitMin != null) {
                    whereClause.append(String.format(" DISTINCTCOUNT >= %s ", unitMin));
                }
                if (unitMax != null) {
                    if (unitMin != null) {
                        whereClause.append(" AND ");
                    }
                    whereClause.append(String.format(" DISTINCTCOUNT <= %s ", unitMax));
                }
            }
        }
        return whereClause;
    }

    public static StringBuilder callDetailsGraphsValueFilterWhereClause(CallListReportNuxtRequest request) {
        return callDetailsGraphsValueFilterWhereClause(request, false);
    }


    public static StringBuilder callDetailsGraphsPersonValueFilterWhereClause(CallListReportNuxtRequest request) {
        return callDetailsGraphsValueFilterWhereClause(request, true);
    }

    /**
     * The value filter map depends on whether detail is present and on isPersonRequest. The
     * unit-count range follows the same rules as the other where clause builders.
     */
    public static StringBuilder callDetailsGraphsValueFilterWhereClause(CallListReportNuxtRequest request, boolean isPersonRequest) {
        StringBuilder whereClause = new StringBuilder();
        List<ValueFilters> valueFilters = Objects.isNull(request.getDetail()) ? ReportUtility.getValidValueFilters(request, isPersonRequest ? CALL_DETAILS_GRAPH_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP : CALL_DETAILS_GRAPH_PERSON_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP) : ReportUtility.getValidValueFilters(request, isPersonRequest ? CALL_DETAILS_GRAPH_SUBDETAIL_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP : CALL_DETAILS_GRAPH_PERSON_SUBDETAIL_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP);
        if (!valueFilters.isEmpty()) {
            whereClause.append(" WHERE ");
            for (int i = 0; i < valueFilters.size(); i++) {
                ValueFilters valueFilter = valueFilters.get(i);
                if (i > 0) {
                    whereClause.append(" AND ");
                }
                // false selects the graph form of the condition. The gauge builder passes true.
                whereClause.append(getValueFilterConditionCallDetailsGraphs(valueFilter, Objects.nonNull(request.getDetail()), false));
            }
        }
        String unitMin = sqlNumber(request.getUnitMin());
        String unitMax = sqlNumber(request.getUnitMax());
        if ((unitMin != null || unitMax != null) && request.getDetail() != null) {
            whereClause.append(whereClause.length() > 0 ? " AND " : " WHERE ");
            if (Objects.nonNull(request.getNotPattern()) && request.getNotPattern()) {
                if (unitMin != null) {
                    whereClause.append(String.format(" DISTINCTCOUNT < %s ", unitMin));
                }
                if (unitMax != null) {
                    if (unitMin != null) {
                        whereClause.append(" OR ");
                    }
                    whereClause.append(String.format(" DISTINCTCOUNT > %s ", unitMax));
                }
            } else {
                if (unitMax == null) {
                    whereClause.append(String.format(" DISTINCTCOUNT != %s ", unitMin));
                } else if (unitMin != null) {
                    whereClause.append(String.format(" DISTINCTCOUNT >= %s ", unitMin));
                }
                if (unitMax != null) {
                    if (unitMin != null) {
                        whereClause.append(" AND ");
                    }
                    whereClause.append(String.format(" DISTINCTCOUNT <= %s ", unitMax));
                }
            }
        }
        return whereClause;
    }

    public static StringBuilder callDetailsGaugeValueFilterWhereClause(CallListReportNuxtRequest request) {
        StringBuilder whereClause = new StringBuilder();
        // Gauge filters always use one map, whatever the detail. Detail still controls the
        // condition form and whether the unit range is added.
        List<ValueFilters> valueFilters = ReportUtility.getValidValueFilters(request, CALL_DETAILS_GAUGE_GRAPH_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP);
        if (!valueFilters.isEmpty()) {
            whereClause.append(" WHERE ");
            for (int i = 0; i < valueFilters.size(); i++) {
                ValueFilters valueFilter = valueFilters.get(i);
                if (i > 0) {
                    whereClause.append(" AND ");
                }
                whereClause.append(getValueFilterConditionCallDetailsGraphs(valueFilter, Objects.nonNull(request.getDetail()), true));
            }
        }
        String unitMin = sqlNumber(request.getUnitMin());
        String unitMax = sqlNumber(request.getUnitMax());
        if ((unitMin != null || unitMax != null) && request.getDetail() != null) {
            whereClause.append(whereClause.length() > 0 ? " AND " : " WHERE ");
            if (Objects.nonNull(request.getNotPattern()) && request.getNotPattern()) {
                if (unitMin != null) {
                    whereClause.append(String.format(" DISTINCTCOUNT < %s ", unitMin));
                }
                if (unitMax != null) {
                    if (unitMin != null) {
                        whereClause.append(" OR ");
                    }
                    whereClause.append(String.format(" DISTINCTCOUNT > %s ", unitMax));
                }
            } else {
                if (unitMax == null) {
                    whereClause.append(String.format(" DISTINCTCOUNT != %s ", unitMin));
                } else if (unitMin != null) {
                    whereClause.append(String.format(" DISTINCTCOUNT >= %s ", unitMin));
                }
                if (unitMax != null) {
                    if (unitMin != null) {
                        whereClause.append(" AND ");
                    }
                    whereClause.append(String.format(" DISTINCTCOUNT <= %s ", unitMax));
                }
            }
        }
        return whereClause;
    }

    /**
     * Pivot column filters are appended after the regular value filters and before the unit-count
     * range, so the keyword checks downstream must see the text already written.
     */
    public static StringBuilder callListOrgValueFilterWhereClause(CallListReportNuxtRequest request, boolean isCount) {
        StringBuilder whereClause = new StringBuilder();
        List<ValueFilters> valueFilters = isCount ? ReportUtility.getValidValueFilters(request, CALL_LIST_ORG_COUNT_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP) : ReportUtility.getValidValueFilters(request, CALL_LIST_ORG_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP);
        if (!valueFilters.isEmpty()) {
            whereClause.append(" WHERE ");
            for (int i = 0; i < valueFilters.size(); i++) {
                ValueFilters valueFilter = valueFilters.get(i);
                if (i > 0) {
                    whereClause.append(" AND ");
                }
                whereClause.append(getValueFilterConditionCallListOrg(valueFilter, isCount, request));
            }
        }
        // true makes the pivot step skip the detail column list,
        // ORG_CALL_DETAIL_VALUE_FILTER_COLUMNS.
        pivotValueFilter(request, whereClause, true);

        String unitMin = sqlNumber(request.getUnitMin());
        String unitMax = sqlNumber(request.getUnitMax());
        if ((unitMin != null || unitMax != null) && request.getDetail() != null) {
            whereClause.append((!whereClause.isEmpty()) ? " AND " : " WHERE ");
            if (Objects.nonNull(request.getNotPattern()) && request.getNotPattern()) {
                if (unitMin != null) {
                    whereClause.append(String.format(" DISTINCTCOUNT < %s ", unitMin));
                }
                if (unitMax != null) {
                    if (unitMin != null) {
                        whereClause.append(" OR ");
                    }
                    whereClause.append(String.format(" DISTINCTCOUNT > %s ", unitMax));
                }
            } else {
                if (unitMax == null) {
                    whereClause.append(String.format(" DISTINCTCOUNT != %s ", unitMin));
                } else if (unitMin != null) {
                    whereClause.append(String.format(" DISTINCTCOUNT >= %s ", unitMin));
                }
                if (unitMax != null) {
                    if (unitMin != null) {
                        whereClause.append(" AND ");
                    }
                    whereClause.append(String.format(" DISTINCTCOUNT <= %s ", unitMax));
                }
            }
        }
        return whereClause;
    }

    /**
     * Pivot filters are the request value filters whose column is not in the selected fixed list.
     * An empty or null filter list yields none.
     */
    private static void pivotValueFilter(CallListReportNuxtRequest request, StringBuilder whereClause, boolean isDetailReport) {
        List<ValueFilters> pivotValueFilters = !CollectionUtils.isEmpty(request.getValueFilters()) ?
                isDetailReport ? new ArrayList<>(request.getValueFilters().stream().filter(valueFilter -> !ORG_CALL_DETAIL_VALUE_FILTER_COLUMNS.contains(valueFilter.getColumn())).toList()) :
                        new ArrayList<>(request.getValueFilters().stream().filter(valueFilter -> !ORG_CALL_ALL_VALUE_FILTER_COLUMNS.contains(valueFilter.getColumn())).toList()) :
                new ArrayList<>();
        // The pivot conditions are written all or nothing. They need a custom date column, a
        // detail, a non-empty raw column list, and every pivot column present in that list. If one
        // column is missing, no pivot condition is added.
        if (StringUtils.hasLength(request.getCustomDateColumn()) && Objects.nonNull(request.getDetail())
                && !CollectionUtils.isEmpty(request.getCustomRawDateColumnList()) && !CollectionUtils.isEmpty(pivotValueFilters) &&
                new HashSet<>(request.getCustomRawDateColumnList()).containsAll(pivotValueFilters.stream().map(ValueFilters::getColumn).toList())) {
            whereClause.append((!whereClause.isEmpty()) ? " AND " : " WHERE ");
            for (int i = 0; i < pivotValueFilters.size(); i++) {
                ValueFilters valueFilter = pivotValueFilters.get(i);
                String rawColumn = valueFilter.getColumn();
                // The column is bracket-quoted with "]" doubled, so "a]b" becomes "ISNULL([a]]b],
                // 0)". ISNULL makes empty cells compare as 0.
                String column = "ISNULL([" + String.valueOf(rawColumn).replace("]", "]]") + "], 0)";
                String min = sqlNumber(valueFilter.getMin());
                String max = sqlNumber(valueFilter.getMax());
                if (i > 0) {
                    whereClause.append(" AND ");
                }
                String clause;
                // Without notPattern, an inclusive range is written. For example, min 10 and max
                // 20 give "ISNULL([x], 0)  BETWEEN  10  AND  20".
                if (!valueFilter.isNotPattern()) {
                    clause = String.format("%s %s %s %s %s", column, " BETWEEN ", min, " AND ", max);
                } else if (Objects.isNull(valueFilter.getMax())) {
                    clause = String.format("%s %s %s", column, " != ", min);
                } else {
                    clause = String.format("%s %s %s %s %s", column, " NOT BETWEEN ", min, " AND ", max);
                }
                whereClause.append(clause);
            }
        }
    }

    /**
     * This is the person variant of the call details clause. Map selection is the same as for org:
     * the count map for counts, otherwise detail picks the person or the include-detail map.
     */
    public static StringBuilder callDetailsPersonValueFilterWhereClause(CallListReportNuxtRequest request, boolean isCount) {
        StringBuilder whereClause = new StringBuilder();
        boolean isNotDetail = Objects.isNull(request.getDetail());
        List<ValueFilters> valueFilters = isCount ? ReportUtility.getValidValueFilters(request, CALL_DETAILS_PERSON_COUNT_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP) : Objects.isNull(request.getDetail()) ? ReportUtility.getValidValueFilters(request, CALL_DETAILS_PERSON_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP) : ReportUtility.getValidValueFilters(request, CALL_DETAILS_INCULUDE_DETAIL_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP);

        if (!valueFilters.isEmpty()) {
            whereClause.append(" WHERE ");
            for (int i = 0; i < valueFilters.size(); i++) {
                ValueFilters valueFilter = valueFilters.get(i);
                if (i > 0) {
                    whereClause.append(" AND ");
                }
                whereClause.append(getValueFilterConditionCallDetailsPerson(request, valueFilter, isCount, isNotDetail));
            }
        }
        String unitMin = sqlNumber(request.getUnitMin());
        String unitMax = sqlNumber(request.getUnitMax());
        if ((unitMin != null || unitMax != null) && request.getDetail() != null) {
            whereClause.append(whereClause.length() > 0 ? " AND " : " WHERE ");
            if (Objects.nonNull(request.getNotPattern()) && request.getNotPattern()) {
                if (unitMin != null) {
                    whereClause.append(String.format(" DISTINCTCOUNT < %s ", unitMin));
                }
                if (unitMax != null) {
                    if (unitMin != null) {
                        whereClause.append(" OR ");
                    }
                    whereClause.append(String.format(" DISTINCTCOUNT > %s ", unitMax));
                }
            } else {
                if (unitMax == null) {
                    whereClause.append(String.format(" DISTINCTCOUNT != %s ", unitMin));
                } else if (unitMin != null) {
                    whereClause.append(String.format(" DISTINCTCOUNT >= %s ", unitMin));
                }
                if (unitMax != null) {
                    if (unitMin != null) {
                        whereClause.append(" AND ");
                    }
                    whereClause.append(String.format(" DISTINCTCOUNT <= %s ", unitMax));
                }
            }
        }
        return whereClause;
    }

    /**
     * Person call list filters reuse the org condition builder with the person maps. No pivot
     * conditions are added here.
     */
    public static StringBuilder callListPersonValueFilterWhereClause(CallListReportNuxtRequest request, boolean isCount) {
        StringBuilder whereClause = new StringBuilder();
        List<ValueFilters> valueFilters = isCount ? ReportUtility.getValidValueFilters(request, CALL_LIST_PERSON_COUNT_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP) : ReportUtility.getValidValueFilters(request, CALL_LIST_PERSON_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP);
        if (!valueFilters.isEmpty()) {
            whereClause.append(" WHERE ");
            for (int i = 0; i < valueFilters.size(); i++) {
                ValueFilters valueFilter = valueFilters.get(i);
                if (i > 0) {
                    whereClause.append(" AND ");
                }
                whereClause.append(getValueFilterConditionCallListOrg(valueFilter, isCount, request));
            }
        }
        String unitMin = sqlNumber(request.getUnitMin());
        String unitMax = sqlNumber(request.getUnitMax());
        if ((unitMin != null || unitMax != null) && request.getDetail() != null) {
            whereClause.append(whereClause.length() > 0 ? " AND " : " WHERE ");
            if (Objects.nonNull(request.getNotPattern()) && request.getNotPattern()) {
                if (unitMin != null) {
                    whereClause.append(String.format(" DISTINCTCOUNT < %s ", unitMin));
                }
                if (unitMax != null) {
                    if (unitMin != null) {
                        whereClause.append(" OR ");
                    }
                    whereClause.append(String.format(" DISTINCTCOUNT > %s ", unitMax));
                }
            } else {
                if (unitMax == null) {
                    whereClause.append(String.format(" DISTINCTCOUNT != %s ", unitMin));
                } else if (unitMin != null) {
                    whereClause.append(String.format(" DISTINCTCOUNT >= %s ", unitMin));
                }
                if (unitMax != null) {
                    if (unitMin != null) {
                        whereClause.append(" AND ");
                    }
                    whereClause.append(String.format(" DISTINCTCOUNT <= %s ", unitMax));
                }
            }
        }
        return whereClause;
    }

}
