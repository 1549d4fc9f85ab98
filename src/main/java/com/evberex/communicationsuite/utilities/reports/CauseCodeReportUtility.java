/*
 * Supports the cause code report. Value filters from the request become an SQL WHERE fragment:
 * valueFilterWhereClause gets the valid filters and joins the conditions built by
 * getValueFilterCondition. The static maps link front-end column keys to space-padded SQL column
 * names and export formats; the count query uses a smaller set that holds only the four total-leg
 * columns. Other methods return the request with cause code, unit and value filters cleared, check
 * form keys against an allow-list, relabel export headers, and localize column metadata. No
 * instance state is shared between calls.
 */
package com.evberex.communicationsuite.utilities.reports;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.entities.reports.ActionAttr;
import com.evberex.communicationsuite.models.entities.reports.Attribute;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.reports.ValueFilters;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.requests.CauseCodeReportRequest;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.springframework.util.MultiValueMap;

@Component
public class CauseCodeReportUtility implements LoggerSupport {

    /**
     * The padding spaces let the fragments be joined to column names and bounds without adding
     * separators.
     */
    private static final String WHERE = " WHERE ";
    private static final String BETWEEN = " BETWEEN ";
    private static final String NOT_BETWEEN = " NOT BETWEEN ";
    private static final String AND = " AND ";

    public static final String CC_WITH_FORMAT = "causeCodeWithFormat";
    public static final String CC_INCOMING_LEG = "incomingLeg";
    public static final String CC_OUTGOING_LEG = "outgoingLeg";
    public static final String CC_INTERNAL_LEG = "internalLeg";
    public static final String CC_TOTAL_LEG = "totalLeg";
    public static final String CC_INCOMING_LEG_RATIO = "incomingLegRatio";
    public static final String CC_OUTGOING_LEG_RATIO = "outgoingLegRatio";
    public static final String CC_INTERNAL_LEG_RATIO = "internalLegRatio";
    public static final String CC_TOTAL_LEG_RATIO = "totalLegRatio";

    /**
     * The full list includes the ratio columns, while the count list holds only the four total-leg
     * columns. getValueFilterCondition chooses its branch by comparing its argument with these two
     * lists.
     */
    public static final List<String> CC_VALUE_FILTER_COLUMNS = List.of(
            CC_INCOMING_LEG, CC_INCOMING_LEG_RATIO,
            CC_OUTGOING_LEG, CC_OUTGOING_LEG_RATIO,
            CC_INTERNAL_LEG, CC_INTERNAL_LEG_RATIO,
            CC_TOTAL_LEG, CC_TOTAL_LEG_RATIO
    );

    public static final List<String> CC_COUNT_VALUE_FILTER_COLUMNS = List.of(
            CC_INCOMING_LEG, CC_OUTGOING_LEG,
            CC_INTERNAL_LEG, CC_TOTAL_LEG
    );

    /**
     * Count columns export as integers and ratio columns as percentages, keyed by the attribute
     * value.
     */
    public static final Map<String, ExportCellFormatEnums> CC_EXPORT_STYLE_MAP = Map.of(
            CC_INCOMING_LEG, ExportCellFormatEnums.INTEGER,
            CC_INCOMING_LEG_RATIO, ExportCellFormatEnums.PERCENTAGE,
            CC_OUTGOING_LEG, ExportCellFormatEnums.INTEGER,
            CC_OUTGOING_LEG_RATIO, ExportCellFormatEnums.PERCENTAGE,
            CC_INTERNAL_LEG, ExportCellFormatEnums.INTEGER,
            CC_INTERNAL_LEG_RATIO, ExportCellFormatEnums.PERCENTAGE,
            CC_TOTAL_LEG, ExportCellFormatEnums.INTEGER,
            CC_TOTAL_LEG_RATIO, ExportCellFormatEnums.PERCENTAGE
    );

    /**
     * Passed to ReportUtility.getValidValueFilters for the count query instead of the full map;
     * the ratio keys are absent from it.
     */
    public static final Map<String, String> CC_COUNT_VALUE_FILTER_KEY_SQL_COLUMN_NAME_MAP = Map.ofEntries(
            Map.entry(CC_INCOMING_LEG, " INCOMINGTOTALLEGS "),
            Map.entry(CC_OUTGOING_LEG, " OUTGOINGTOTALLEGS "),
            Map.entry(CC_INTERNAL_LEG, " INTERNALTOTALLEGS "),
            Map.entry(CC_TOTAL_LEG, " TOTALLEGS ")
    );

    /**
     * Each SQL name carries leading and trailing spaces so it can be formatted straight into a
     * condition.
     */
    public static final Map<String, String> CC_VALUE_FILTER_KEY_SQL_COLUMN_NAME_MAP = Map.ofEntries(
            Map.entry(CC_INCOMING_LEG, " INCOMINGTOTALLEGS "),
            Map.entry(CC_INCOMING_LEG_RATIO, " INCOMINGTOTALLEGSRATIO "),
            Map.entry(CC_OUTGOING_LEG, " OUTGOINGTOTALLEGS "),
            Map.entry(CC_OUTGOING_LEG_RATIO, " OUTGOINGTOTALLEGSRATIO "),
            Map.entry(CC_INTERNAL_LEG, " INTERNALTOTALLEGS "),
            Map.entry(CC_INTERNAL_LEG_RATIO, " INTERNALTOTALLEGSRATIO "),
            Map.entry(CC_TOTAL_LEG, " TOTALLEGS "),
            Map.entry(CC_TOTAL_LEG_RATIO, " TOTALLEGSRATIO ")
    );

    /**
     * Get Value Filter Where Clause
     *
     * @param request      - CauseCodeReportRequest object
     * @param isCountQuery - whether the clause is built for the count query
     */
    public static String valueFilterWhereClause(CauseCodeReportRequest request, boolean isCountQuery) {
        // Returns an empty string when there are no valid filters; otherwise it returns " WHERE "
        // followed by the conditions.
        StringBuilder whereClause = new StringBuilder();
        List<ValueFilters> valueFilters;
        if (isCountQuery) {
            valueFilters = ReportUtility.getValidValueFilters(request, CauseCodeReportUtility.CC_COUNT_VALUE_FILTER_KEY_SQL_COLUMN_NAME_MAP);
        } else {
            valueFilters = ReportUtility.getValidValueFilters(request, CauseCodeReportUtility.CC_VALUE_FILTER_KEY_SQL_COLUMN_NAME_MAP);
        }

        if (!valueFilters.isEmpty()) {
            whereClause.append(WHERE);
            // Conditions are joined with " AND ". For example, filters on incomingLeg and
            // totalLegRatio give " WHERE " + condition1 + " AND " + condition2.
            for (int i = 0; i < valueFilters.size(); i++) {
                ValueFilters valueFilter = valueFilters.get(i);
                if (i > 0) {
                    whereClause.append(AND);
                }
                // The list constant passed here decides which branch of getValueFilterCondition
                // builds the condition.
                whereClause.append(getValueFilterCondition(valueFilter, isCountQuery ? CC_COUNT_VALUE_FILTER_COLUMNS : CC_VALUE_FILTER_COLUMNS));
            }
        }
        return whereClause.toString();
    }

    /**
     * Get Value Filter Condition
     *
     * @param valueFilter               - Value Filter Object
     * @param definedValueFilterColumns - columns the filter may apply to
     */
    private static String getValueFilterCondition(ValueFilters valueFilter, List<String> definedValueFilterColumns) {
        String column = valueFilter.getColumn();
        // Both bounds are normalized before formatting, so a non-empty bound in the text is a
        // plain decimal literal.
        String min = toNumericLiteral(valueFilter.getMin());
        String max = toNumericLiteral(valueFilter.getMax());

        // List.equals compares element by element. The two constants differ in size, so the branch
        // depends on which one was passed, and any other list returns "".
        if (definedValueFilterColumns.equals(CauseCodeReportUtility.CC_VALUE_FILTER_COLUMNS)) {
            String sqlColumnName = CauseCodeReportUtility.CC_VALUE_FILTER_KEY_SQL_COLUMN_NAME_MAP.get(column);
            return switch (column) {
                case CauseCodeReportUtility.CC_INCOMING_LEG,
                        CauseCodeReportUtility.CC_INCOMING_LEG_RATIO,
                        CauseCodeReportUtility.CC_OUTGOING_LEG,
                        CauseCodeReportUtility.CC_OUTGOING_LEG_RATIO,
                        CauseCodeReportUtility.CC_INTERNAL_LEG,
                        CauseCodeReportUtility.CC_INTERNAL_LEG_RATIO,
                        CauseCodeReportUtility.CC_TOTAL_LEG,
                        CauseCodeReportUtility.CC_TOTAL_LEG_RATIO -> {
                    if (!valueFilter.isNotPattern()) {
                        // For example, min "5" with an empty max gives INCOMINGTOTALLEGS = 5; min
                        // "5" with max "10" gives INCOMINGTOTALLEGS BETWEEN 5 AND 10 (spacing
                        // aside).
                        yield StringUtils.isEmpty(max) ? String.format("%s %s %s", sqlColumnName, " = ", min) : String.format("%s %s %s %s %s", sqlColumnName, BETWEEN, min, AND, max);
                    } else if (valueFilter.getMax().equals("")) {
                        yield String.format("%s %s %s", sqlColumnName, " != ", min);
                    } else {
                        yield String.format("%s %s %s %s %s", sqlColumnName, NOT_BETWEEN, min, AND, max);
                    }
                }
                // A column that is not one of the listed keys yields an empty condition.
                default -> "";
            };
        } else if (definedValueFilterColumns.equals(CauseCodeReportUtility.CC_COUNT_VALUE_FILTER_COLUMNS)) {
            // This branch also reads the full map; the four total-leg keys have the same SQL names
            // there as in the count map, so the result is the same.
            String sqlColumnName = CauseCodeReportUtility.CC_VALUE_FILTER_KEY_SQL_COLUMN_NAME_MAP.get(column);
            return switch (column) {
                case CauseCodeReportUtility.CC_INCOMING_LEG,
                        CauseCodeReportUtility.CC_OUTGOING_LEG,
                        CauseCodeReportUtility.CC_INTERNAL_LEG,
                        CauseCodeReportUtility.CC_TOTAL_LEG -> {
                    if (!valueFilter.isNotPattern()) {
                        yield StringUtils.isEmpty(max) ? String.format("%s %s %s", sqlColumnName, " = ", min) : String.format("%s %s %s %s %s", sqlColumnName, BETWEEN, min, AND, max);
                    } else if (valueFilter.getMax().equals("")) {
                        yield String.format("%s %s %s", sqlColumnName, " != ", min);
                    } else {
                        yield String.format("%s %s %s %s %s", sqlColumnName, NOT_BETWEEN, min, AND, max);
                    }
                }
                default -> "";
            };
        }
        return "";
    }

    /**
     * Converts a value filter bound to a plain numeric literal; empty values are returned as they are.
     *
     * @param value - bound value of the filter
     */
    private static String toNumericLiteral(String value) {
        // null and "" are returned unchanged, so the empty-max checks later still see them.
        if (StringUtils.isEmpty(value)) {
            return value;
        }
        // For example, "2.5E+1" gives "25" and " 007 " gives "7". Non-numeric text throws
        // NumberFormatException before any condition is built.
        return new BigDecimal(value.trim()).toPlainString();
    }

    /**
     * Returns a copy of the request with cause code, unit and value filters cleared,
     * or null if none of them were set.
     *
     * @param request
     * @return request
     */
    public CauseCodeReportRequest removeSelectedFilters(CauseCodeReportRequest request) {

        // A new mapper is built on each call. Its settings stop the conversion from failing on
        // unknown properties or on beans with no properties.
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        objectMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        CauseCodeReportRequest reportRequest = objectMapper.convertValue(request, CauseCodeReportRequest.class);

        boolean anyRemoval = false;
        if (Objects.nonNull(reportRequest.getCauseCode())) {
            reportRequest.setCauseCode(null);
            anyRemoval = true;
        }
        // If either unit bound is non-empty, both bounds are cleared.
        if (!StringUtils.isEmpty(reportRequest.getUnitMax()) || !StringUtils.isEmpty(reportRequest.getUnitMin())) {
            reportRequest.setUnitMax(null);
            reportRequest.setUnitMin(null);
            anyRemoval = true;
        }

        // Any non-null list, including an empty one, counts as a removal.
        if (Objects.nonNull(reportRequest.getValueFilters())) {
            reportRequest.setValueFilters(null);
            anyRemoval = true;
        }

        // null tells the caller that the request had none of these filters.
        if (anyRemoval) return reportRequest;
        else return null;
    }

    /**
     * Returns a copy of the request with cause code, unit and value filters cleared,
     * or null if none of them were set.
     *
     * @param request
     * @return request
     */
    public CallListReportRequest removeSelectedFilters(CallListReportRequest request) {

        // Same steps as the CauseCodeReportRequest overload, applied to the call list request
        // type.
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        objectMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        CallListReportRequest reportRequest = objectMapper.convertValue(request, CallListReportRequest.class);

        boolean anyRemoval = false;
        if (Objects.nonNull(reportRequest.getCauseCode())) {
            reportRequest.setCauseCode(null);
            anyRemoval = true;
        }
        if (!StringUtils.isEmpty(reportRequest.getUnitMax()) || !StringUtils.isEmpty(reportRequest.getUnitMin())) {
            reportRequest.setUnitMax(null);
            reportRequest.setUnitMin(null);
            anyRemoval = true;
        }

        if (Objects.nonNull(reportRequest.getValueFilters())) {
            reportRequest.setValueFilters(null);
            anyRemoval = true;
        }

        if (anyRemoval) return reportRequest;
        else return null;
    }

    /**
     * Replaces header entries at indexes 2, 4, 6, 8 and 10 with percentage labels and keeps the
     * other entries. A shorter header is handled only up to its size. The list must be modifiable,
     * and a missing bundle key throws MissingResourceException here.
     */
    public void adjustHeaderForExport(List<String> header, ResourceBundle bundle) {
        for (int i = 0; i < header.size(); i++) {
            if (i == 2) header.set(i, bundle.getString("Incoming_percentage"));
            if (i == 4) header.set(i, bundle.getString("Starter_internal_percentage"));
            if (i == 6) header.set(i, bundle.getString("Outgoing_percentage"));
            if (i == 8) header.set(i, bundle.getString("End_internal_percentage"));
            if (i == 10) header.set(i, bundle.getString("Total_percentage"));
        }
    }

    public void controlRequestParams(
            MultiValueMap<String, String> form, ResourceBundle bundle) throws BadRequestException {

        // Keys are gathered first and removed after the loop, so the map is not changed while its
        // key set is being iterated.
        Set<String> removableKeys = new HashSet<>();
        for (String key : form.keySet()) {
            // This is a substring match: "columns[0][data]", "search[value]" and "draw" are
            // dropped, and so is any other key that contains "draw".
            if (key.contains("columns[") || key.contains("search[") || key.contains("draw")) {
                removableKeys.add(key);
            }
        }
        for (String key : removableKeys) {
            form.remove(key);
        }
        // Keys must match an entry exactly. For example, "order[0][dir]" passes, while
        // "order[1][dir]" is rejected.
        List<String> whiteList = Arrays.asList("subscribers", "company[]", "site[]", "department[]",
                "user[]", "phone_prefix[]", "phone_number[]", "phone_description[]", "extension[]",
                "date_type", "time_type", "time_unit", "delta_parameter", "direction", "report_type",
                "start", "length", "time_start", "time_end", "date_start", "date_end", "date_ranges[]",
                "order[0][column]", "order[0][dir]", "cause_code", "call_source[]", "pbx_call_id",
                "cause_code_source", "communication_type[]", "port[]", "port_group[]", "unit_count",
                "row", "top", "decimal", "duration_format", "value_filters", "country[]", "city[]",
                "show_title", "show_record_no", "user2send[]", "call_status[]");
        // The first key not in the list throws BadRequestException, with the key inserted into the
        // localized message.
        for (String key : form.keySet()) {
            if (!whiteList.contains(key)) {
                throw new BadRequestException(MessageFormat.format(bundle.getString("This_filter_is_not_allowed"), key));
            }
        }
    }

    /**
     * Gives the cause code column a filter action that redirects to the call list with all three
     * directions enabled, then localizes every attribute's tooltip and text.
     */
    public void setAppLevelAdjustments(ResourceBundle bundle, ReportMetaDataEntity reportMetaDataEntity, CauseCodeReportRequest request) {

        //set action for causeCodeWithFormat attribute
        Attribute causeCodeAttr = reportMetaDataEntity.getAttributes().stream().filter(attr ->
                attr.getValue().equals(CC_WITH_FORMAT)
        ).findFirst().orElseGet(Attribute::new);
        // If no causeCodeWithFormat attribute exists, this action is set on a new Attribute
        // outside the list and has no effect.
        causeCodeAttr.setAction(ActionAttr.
                builder().
                direction(Map.of(
                        "incoming", true,
                        "outgoing", true,
                        "internal", true
                )).
                type("filter").
                scopeRedirect(false).
                redirectToDifferentReport(true).
                redirectUrl("/report/call/list/all").
                build());

        //set attributes tooltips and texts using resource bundles.
        reportMetaDataEntity.getAttributes().forEach(attribute -> {
            try {
                // The tooltip is resolved first, so a missing text key leaves the tooltip
                // translated and the text unchanged.
                attribute.setTooltip(bundle.getString(attribute.getTooltip()));
                attribute.setText(bundle.getString(attribute.getText()));

            } catch (MissingResourceException ignore) {
                getLogger().warn(String.format("Either %s or %s resource missing.", attribute.getText(), attribute.getTooltip()));
            }
        });
    }

}
