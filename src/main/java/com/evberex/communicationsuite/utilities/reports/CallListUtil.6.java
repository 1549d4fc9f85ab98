package com.evberex.communicationsuite.utilities.reports;
import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.models.entities.reports.Attribute;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.reports.ValueFilters;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.springframework.stereotype.Component;

/**
 * Builds SQL value-filter conditions, export cell formats and header groups for call list reports.
 * Everything is static except the header-group methods.
 */
@Component
public class CallListUtil implements LoggerSupport {
    public static final Map<List<String>, String> GROUP_TEXTS = Map.ofEntries(
            Map.entry(AVERAGES, "header_groups_header_averages"),
            Map.entry(UNANSWERED_DETAILS, "header_groups_header_unanswered_details")
    );
    public static final Map<List<String>, Integer> GROUP_IDS = Map.ofEntries(
            Map.entry(AVERAGES, 1),
            Map.entry(UNANSWERED_DETAILS, 2)
    );

    public static String getValueFilterConditionCallDetailsOrg(CallListReportNuxtRequest request, ValueFilters valueFilter, boolean isCount, boolean isNotDetail) {
        String column = valueFilter.getColumn();
        String min = toNumericLiteral(valueFilter.getMin());
        String max = toNumericLiteral(valueFilter.getMax());
        // isCount takes precedence over isNotDetail. When both are false, the shared
        // include-detail map is used. An unknown column looks up null here, but the switch below
        // then returns "1=1" without using it.
        String sqlColumnName = isCount ? CALL_DETAILS_ORG_COUNT_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP.get(column)
                : isNotDetail ? CALL_DETAILS_ORG_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP.get(column)
                : CALL_DETAILS_INCULUDE_DETAIL_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP.get(column);

        // Helper function to generate between or not between conditions
        Function<Boolean, String> buildCondition = isNotPattern -> {
            if (!isNotPattern) {
                return String.format("%s %s %s %s %s", sqlColumnName, " BETWEEN ", min, " AND ", max);
            } else {
                // A negated filter with a null or empty max excludes only the exact min value.
                // Example with min 5 and max 10: "col  NOT BETWEEN  5  AND  10". With max empty:
                // "col  !=  5". The padded separators only add spaces, which SQL ignores.
                if (max != null && !max.isEmpty()) {
                    return String.format("%s %s %s %s %s", sqlColumnName, " NOT BETWEEN ", min, " AND ", max);
                } else {
                    return String.format("%s %s %s", sqlColumnName, " != ", min);
                }
            }
        };

        // The column must be non-null, because a switch on a null String throws
        // NullPointerException. The chosen map needs an entry for every column listed here.
        switch (column) {
            case "callCount", "legCount", "answeredCallCount", "answeredCallRatioStr", "avgResponseTime", "missedCallRatioStr", "missedCallCount",
                    "unansweredCallCount", "unansweredCallRatioStr", "avgUnansweredTime", "shortDurationCount",
                    "shortDurationCallCount", "shortDurationCallRatioStr", "busyCount", "busyRatioStr", "faultCount",
                    "faultRatioStr", "duration", "avgDuration", "cost", "avgCost", "uniquePersonnelCount", "avgDurationPerPerson" -> {
                return buildCondition.apply(valueFilter.isNotPattern());
            }
            default -> {
                // Custom columns are filterable only when the request declares custom definitions.
                // Their keys start with "optional".
                if (request.isHasCustomColumnDefinitions() && column.startsWith("optional")) {
                    return buildCondition.apply(valueFilter.isNotPattern());
                }
                // "1=1" is always true, so an unsupported column adds no restriction but still
                // yields a complete condition.
                return "1=1";
            }
        }
    }

    /**
     * Same rules as the org variant. Only the three person column maps differ.
     */
    public static String getValueFilterConditionCallDetailsPerson(CallListReportNuxtRequest request, ValueFilters valueFilter, boolean isCount, boolean isNotDetail) {
        String column = valueFilter.getColumn();
        String min = toNumericLiteral(valueFilter.getMin());
        String max = toNumericLiteral(valueFilter.getMax());
        String sqlColumnName = isCount ? CALL_DETAILS_PERSON_COUNT_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP.get(column)
                : isNotDetail ? CALL_DETAILS_PERSON_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP.get(column)
                : CALL_DETAILS_INCULUDE_DETAIL_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP.get(column);

        // Helper function to generate between or not between conditions
        Function<Boolean, String> buildCondition = isNotPattern -> {
            if (!isNotPattern) {
                return String.format("%s %s %s %s %s", sqlColumnName, " BETWEEN ", min, " AND ", max);
            } else {
                if (max != null && !max.isEmpty()) {
                    return String.format("%s %s %s %s %s", sqlColumnName, " NOT BETWEEN ", min, " AND ", max);
                } else {
                    return String.format("%s %s %s", sqlColumnName, " != ", min);
                }
            }
        };

        switch (column) {
            case "callCount", "legCount", "answeredCallCount", "answeredCallRatioStr", "avgResponseTime","missedCallRatioStr", "missedCallCount",
                    "unansweredCallCount", "unansweredCallRatioStr", "avgUnansweredTime", "shortDurationCount",
                    "shortDurationCallCount", "shortDurationCallRatioStr", "busyCount", "busyRatioStr", "faultCount",
                    "faultRatioStr", "duration", "avgDuration", "cost", "avgCost", "uniquePersonnelCount", "avgDurationPerPerson" -> {
                return buildCondition.apply(valueFilter.isNotPattern());
            }
            default -> {
                if (request.isHasCustomColumnDefinitions() && column.startsWith("optional")) {
                    return buildCondition.apply(valueFilter.isNotPattern());
                }
                return "1=1";
            }
        }
    }

    /**
     * Graph filters have no custom "optional" columns. "shortDurationCallCount" is not listed
     * here, so it yields "1=1". isGauge takes precedence over isDetail when choosing the column
     * map.
     */
    public static String getValueFilterConditionCallDetailsGraphs(ValueFilters valueFilter, boolean isDetail, boolean isGauge) {
        String column = valueFilter.getColumn();
        String min = toNumericLiteral(valueFilter.getMin());
        String max = toNumericLiteral(valueFilter.getMax());
        String sqlColumnName = isGauge ? CALL_DETAILS_GAUGE_GRAPH_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP.get(column)
                : isDetail ? CALL_DETAILS_GRAPH_SUBDETAIL_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP.get(column)
                : CALL_DETAILS_GRAPH_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP.get(column);

        switch (column) {
            case "callCount", "legCount", "answeredCallCount", "answeredCallRatioStr", "avgResponseTime", "missedCallRatioStr", "missedCallCount",
                    "unansweredCallCount", "unansweredCallRatioStr", "avgUnansweredTime", "shortDurationCount",
                    "shortDurationCallRatioStr", "busyCount", "busyRatioStr", "faultCount",
                    "faultRatioStr", "duration", "avgDuration", "cost", "avgCost", "uniquePersonnelCount", "avgDurationPerPerson" -> {
                if (!valueFilter.isNotPattern()) {
                    return String.format("%s %s %s %s %s", sqlColumnName, " BETWEEN ", min, " AND ", max);
                } else if (valueFilter.getMax().equals("")) {
                    return String.format("%s %s %s", sqlColumnName, " != ", min);

                }
                return String.format("%s %s %s %s %s", sqlColumnName, " NOT BETWEEN ", min, " AND ", max);
            }
            default -> {
                return "1=1";
            }
        }
    }

    /**
     * Only four fixed columns plus declared custom columns are filterable in the org call list.
     */
    public static String getValueFilterConditionCallListOrg(ValueFilters valueFilter, boolean isCount, CallListReportNuxtRequest request) {
        String column = valueFilter.getColumn();
        String min = toNumericLiteral(valueFilter.getMin());
        String max = toNumericLiteral(valueFilter.getMax());
        String sqlColumnName = isCount ? CALL_LIST_ORG_COUNT_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP.get(column)
                : CALL_LIST_ORG_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP.get(column);

        // Helper function to generate between or not between conditions
        Function<Boolean, String> buildCondition = isNotPattern -> {
            if (!isNotPattern) {
                return String.format("%s %s %s %s %s", sqlColumnName, " BETWEEN ", min, " AND ", max);
            } else {
                if (max != null && !max.isEmpty()) {
                    return String.format("%s %s %s %s %s", sqlColumnName, " NOT BETWEEN ", min, " AND ", max);
                } else {
                    return String.format("%s %s %s", sqlColumnName, " != ", min);
                }
            }
        };

        switch (column) {
            case "callCount", "legCount", "duration", "cost"-> {
                return buildCondition.apply(valueFilter.isNotPattern());
            }
            default -> {
                if (request.isHasCustomColumnDefinitions() && column.startsWith("optional")) {
                    return buildCondition.apply(valueFilter.isNotPattern());
                }
                return "1=1";
            }
        }
    }

    public List<Map<String, Object>> createHeaderGroups() {
        final User user = ContextManager.get().getUser();
        // Texts come from the "messages" bundle in the current user's locale. ContextManager must
        // hold a user.
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        final List<Map<String, Object>> headerGroups = new ArrayList<>();

        // Map.ofEntries defines no iteration order, so the order of the returned groups is not
        // fixed. Both maps must share keys: Map.of rejects a null value, so a group without an id
        // throws NullPointerException. A missing translation key throws MissingResourceException.
        GROUP_TEXTS.forEach((group, translationID) -> headerGroups.add(Map.of("text", bundle.getString(translationID), "value", GROUP_IDS.get(group))));

        return headerGroups;
    }

    public void setHeaderGroup(ReportMetaDataEntity reportMetaDataEntity) {
        // An attribute joins every group whose list contains its value, so it can belong to
        // several groups.
        reportMetaDataEntity.getAttributes().forEach(attribute -> GROUP_IDS.forEach((key, value) -> {
            if (key.contains(attribute.getValue())) {
                addHeaderGroup(attribute, value);
            }
        }));
    }

    /**
     * Creates the list on first use and stores it on the attribute. Ids already present are
     * skipped, so repeated calls leave one entry per group.
     */
    private void addHeaderGroup(Attribute attribute, int headerGroup) {
        List<Integer> headerGroups = attribute.getHeaderGroups();
        if (headerGroups == null) {
            headerGroups = new ArrayList<>();
            attribute.setHeaderGroups(headerGroups);
        }
        if (!headerGroups.contains(headerGroup)) {
            headerGroups.add(headerGroup);
        }
    }

    /**
     * Normalises a filter bound before it is spliced into SQL text. Null or blank input comes back
     * unchanged. Anything else must parse as a BigDecimal or a NumberFormatException is thrown, so
     * only a plain numeric literal reaches the condition. Example: " 1e3 " becomes "1000", and
     * "0.50" stays "0.50".
     */
    private static String toNumericLiteral(String value) {
        if (value == null || value.isBlank()) {
            return value;
        }
        return new BigDecimal(value.trim()).toPlainString();
    }


    /**
     * Flags the same four columns that getValueFilterConditionCallListOrg accepts. Attributes not
     * named keep their existing flag; nothing is reset.
     */
    public static void avtivateValueFilterListOrg(CallListReportNuxtRequest request, ReportMetaDataEntity reportMetaDataEntity) {
        reportMetaDataEntity.getAttributes().forEach(attribute -> {
            if (attribute.getValue().equals("callCount") || attribute.getValue().equals("legCount") || attribute.getValue().equals("duration") || attribute.getValue().equals("cost")) {
                attribute.setValueFilter(1);
            }
        });
    }
    /**
     * Marks attributes that accept value filters in the org details report. Only the named
     * attributes are changed.
     */
    public static void avtivateValueFilterDetailsOrg(CallListReportNuxtRequest request, ReportMetaDataEntity reportMetaDataEntity) {
        reportMetaDataEntity.getAttributes().forEach(attribute -> {
            if (attribute.getValue().equals("callCount") || attribute.getValue().equals("legCount")
                    || attribute.getValue().equals("answeredCallCount")
                    || attribute.getValue().equals("answeredCallRatioStr")
                    || attribute.getValue().equals("avgResponseTime")
                    || attribute.getValue().equals("missedCallCount")
                    || attribute.getValue().equals("missedCallRatioStr")
                    || attribute.getValue().equals("unansweredCallCount")
                    || attribute.getValue().equals("unansweredCallRatioStr")
                    || attribute.getValue().equals("shortDurationCallCount")
                    || attribute.getValue().equals("shortDurationCallRatioStr")
                    || attribute.getValue().equals("avgUnansweredTime")
                    || attribute.getValue().equals("busyCount")
                    || attribute.getValue().equals("busyRatioStr")
                    || attribute.getValue().equals("faultCount")
                    || attribute.getValue().equals("faultRatioStr")
                    || attribute.getValue().equals("duration")
                    || attribute.getValue().equals("avgDuration")
                    || attribute.getValue().equals("cost")
                    || attribute.getValue().equals("avgCost")
            ) {
                attribute.setValueFilter(1);
            }
        });
    }

    /**
     * Maps column keys to export cell formats for the org call list. Defaults go in first, then
     * the percentage overrides, then the duration type. Later puts win, so the order of the steps
     * decides the result.
     */
    public static Map<String, ExportCellFormatEnums> getCallListOrgExportStyleMap(final CallListReportNuxtRequest request, ReportMetaDataEntity reportMetaDataEntity) {
        Map<String, ExportCellFormatEnums> mapExportCell = new HashMap<>();


        mapExportCell.put("callCount" , ExportCellFormatEnums.INTEGER);
        mapExportCell.put("legCount" , ExportCellFormatEnums.INTEGER);
        mapExportCell.put("optional1" , ExportCellFormatEnums.FLOAT);
        mapExportCell.put("optional2" , ExportCellFormatEnums.FLOAT);
        mapExportCell.put("optional3" , ExportCellFormatEnums.FLOAT);
        mapExportCell.put("optional4" , ExportCellFormatEnums.FLOAT);
        mapExportCell.put("optional5" , ExportCellFormatEnums.FLOAT);

        if (!Objects.isNull(request.getCustomColumnNames())) {
            // The counter advances only for names containing '%', so the n-th percentage name maps
            // to optionalN whatever its position in the list. Example: names ["A", "B %", "C %"]
            // make optional1 and optional2 PERCENTAGE, not optional2 and optional3. limit(5)
            // matches the five optional slots set above.
            AtomicInteger index = new AtomicInteger(1);
            request.getCustomColumnNames()
                    .stream()
                    .filter(name -> name.contains("%"))
                    .limit(5)
                    .forEach(originalPlaceholder ->{
                        String targetPlaceholder = "optional" + index.getAndIncrement();
                        mapExportCell.put(targetPlaceholder, ExportCellFormatEnums.PERCENTAGE);
                    });
        }
        // durationType 2 exports duration as FLOAT and 3 as seconds shown as HH:MM:SS. Any other
        // value, or null, gives INTEGER.
        if(!Objects.isNull(request.getDurationType())){
            if (request.getDurationType().equals(2)){
                mapExportCell.put("duration" , ExportCellFormatEnums.FLOAT);
            }
            else if (request.getDurationType().equals(3)){
                mapExportCell.put("duration" , ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS);
                if(!Objects.isNull(request.getCustomDateColumn()) && request.getCustomDateColumn().equals("duration")) {
                    // computeIfAbsent leaves every key already mapped above untouched and gives
                    // every other attribute the HH:MM:SS format. "cost" is put after this block,
                    // so it always ends as FLOAT even if it was added here.
                    reportMetaDataEntity.getAttributes().forEach(attribute -> mapExportCell.computeIfAbsent(attribute.getValue(), key -> ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS));
                }
            }else{
                mapExportCell.put("duration" , ExportCellFormatEnums.INTEGER);
            }
        }else{
            mapExportCell.put("duration" , ExportCellFormatEnums.INTEGER);
        }
        mapExportCell.put("cost" , ExportCellFormatEnums.FLOAT);

        return mapExportCell;
    }

    /**
     * Uses the same layering as the call list map. The duration type switches all time-related
     * columns together, including missedCallCount and busyCount.
     */
    public static Map<String, ExportCellFormatEnums> getCallDetailsOrgExportStyleMap(final CallListReportNuxtRequest request, ReportMetaDataEntity reportMetaDataEntity) {
        Map<String, ExportCellFormatEnums> mapExportCell = new HashMap<>();

        mapExportCell.put("callCount" , ExportCellFormatEnums.INTEGER);
        mapExportCell.put("legCount" , ExportCellFormatEnums.INTEGER);
        mapExportCell.put("answeredCallCount" , ExportCellFormatEnums.INTEGER);
        mapExportCell.put("answeredCallRatioStr" , ExportCellFormatEnums.PERCENTAGE);
        mapExportCell.put("missedCallCount" , ExportCellFormatEnums.INTEGER);
        mapExportCell.put("missedCallRatioStr" , ExportCellFormatEnums.PERCENTAGE);
        mapExportCell.put("unansweredCallCount" , ExportCellFormatEnums.INTEGER);
        mapExportCell.put("unansweredCallRatioStr" , ExportCellFormatEnums.PERCENTAGE);
        mapExportCell.put("avgDuration" , ExportCellFormatEnums.INTEGER);
        mapExportCell.put("duration" , ExportCellFormatEnums.INTEGER);
        mapExportCell.put("shortDurationCallCount", ExportCellFormatEnums.INTEGER);
        mapExportCell.put("shortDurationCallRatioStr", ExportCellFormatEnums.PERCENTAGE);
        mapExportCell.put("busyCount" , ExportCellFormatEnums.INTEGER);
        mapExportCell.put("busyRatioStr" , ExportCellFormatEnums.PERCENTAGE);
        mapExportCell.put("faultCount" , ExportCellFormatEnums.INTEGER);
        mapExportCell.put("faultRatioStr" , ExportCellFormatEnums.PERCENTAGE);
        mapExportCell.put("uniquePersonnelCount" , ExportCellFormatEnums.INTEGER);
        mapExportCell.put("optional1" , ExportCellFormatEnums.FLOAT);
        mapExportCell.put("optional2" , ExportCellFormatEnums.FLOAT);
        mapExportCell.put("optional3" , ExportCellFormatEnums.FLOAT);
        mapExportCell.put("optional4" , ExportCellFormatEnums.FLOAT);
        mapExportCell.put("optional5" , ExportCellFormatEnums.FLOAT);

        if (!Objects.isNull(request.getCustomColumnNames())) {
            AtomicInteger index = new AtomicInteger(1);
            request.getCustomColumnNames()
                    .stream()
                    .filter(name -> name.contains("%"))
                    .limit(5)
                    .forEach(originalPlaceholder ->{
                        String targetPlaceholder = "optional" + index.getAndIncrement();
                        mapExportCell.put(targetPlaceholder, ExportCellFormatEnums.PERCENTAGE);
                    });
        }
        if(!Objects.isNull(request.getDurationType())){
            if (request.getDurationType().equals(2)){
                mapExportCell.put("missedCallCount" , ExportCellFormatEnums.FLOAT);
                mapExportCell.put("busyCount" , ExportCellFormatEnums.FLOAT);
                mapExportCell.put("avgDuration" , ExportCellFormatEnums.FLOAT);
                mapExportCell.put("duration" , ExportCellFormatEnums.FLOAT);
                mapExportCell.put("avgDurationPerPerson", ExportCellFormatEnums.FLOAT);
                mapExportCell.put("avgUnansweredTime" , ExportCellFormatEnums.FLOAT);
                mapExportCell.put("avgResponseTime" , ExportCellFormatEnums.FLOAT);
            }else if (request.getDurationType().equals(3)){
                mapExportCell.put("missedCallCount" , ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS);
                mapExportCell.put("busyCount" , ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS);
                mapExportCell.put("avgDuration" , ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS);
                mapExportCell.put("duration" , ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS);
                mapExportCell.put("avgDurationPerPerson", ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS);
                mapExportCell.put("avgUnansweredTime" , ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS);
                mapExportCell.put("avgResponseTime" , ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS);
                if(!Objects.isNull(request.getCustomDateColumn()) && request.getCustomDateColumn().equals("duration")) {
                    // Keys mapped above keep their format and all other attributes get HH:MM:SS.
                    // "cost" and "avgCost" are put afterwards, so they always end as FLOAT.
                    reportMetaDataEntity.getAttributes().forEach(attribute -> mapExportCell.computeIfAbsent(attribute.getValue(), key -> ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS));
                }
            }else{
                mapExportCell.put("missedCallCount" , ExportCellFormatEnums.INTEGER);
                mapExportCell.put("busyCount" , ExportCellFormatEnums.INTEGER);
                mapExportCell.put("avgDuration" , ExportCellFormatEnums.INTEGER);
                mapExportCell.put("duration" , ExportCellFormatEnums.INTEGER);
                mapExportCell.put("avgDurationPerPerson", ExportCellFormatEnums.INTEGER);
                mapExportCell.put("avgUnansweredTime" , ExportCellFormatEnums.INTEGER);
                mapExportCell.put("avgResponseTime" , ExportCellFormatEnums.INTEGER);
            }
        }else{
            mapExportCell.put("missedCallCount" , ExportCellFormatEnums.INTEGER);
            mapExportCell.put("busyCount" , ExportCellFormatEnums.INTEGER);
            mapExportCell.put("avgDuration" , ExportCellFormatEnums.INTEGER);
            mapExportCell.put("duration" , ExportCellFormatEnums.INTEGER);
            mapExportCell.put("avgDurationPerPerson", ExportCellFormatEnums.INTEGER);
            mapExportCell.put("avgUnansweredTime" , ExportCellFormatEnums.INTEGER);
            mapExportCell.put("avgResponseTime" , ExportCellFormatEnums.INTEGER);
        }
        mapExportCell.put("cost" , ExportCellFormatEnums.FLOAT);
        mapExportCell.put("avgCost" , ExportCellFormatEnums.FLOAT);

        return mapExportCell;
    }
}
