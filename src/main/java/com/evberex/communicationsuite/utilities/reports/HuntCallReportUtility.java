/*
 * Prepares the hunt group call report: it adjusts column metadata, builds SQL fragments for
 * filtering and row detail, and formats display names per row. setAppLevelAdjustments is the
 * metadata entry point, running the width, format, align, duration-heading and filter-trigger
 * steps in order, then hiding the ratio columns, wiring the group column's drill-down and
 * translating texts from the resource bundle. Every per-column rule is keyed by the column value
 * constants, so the static maps, the export style map and the SQL column map must use the same
 * keys. The request's durationType decides export cell style, column format and header unit.
 * unitMinMaxValueFilterWhereClause and getValueFilterCondition assemble the WHERE clause, while
 * getRowDetailColumnName and rearrangeName shape rows.
 */
package com.evberex.communicationsuite.utilities.reports;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.models.entities.reports.ActionAttr;
import com.evberex.communicationsuite.models.entities.reports.Attribute;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.hunt.HuntCalleeGroupEntity;
import com.evberex.communicationsuite.models.reports.ValueFilters;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * This class is use to apply necessary modification in Hunt report
 */
@Component
public class HuntCallReportUtility implements LoggerSupport {

    /**
     * SQL keywords padded with spaces on both sides, so that fragments can be appended back to
     * back without forming merged tokens.
     */
    private static final String WHERE = " WHERE ";
    private static final String BETWEEN = " BETWEEN ";
    private static final String AND = " AND ";
    private static final String OR = " OR ";

    /**
     * Column keys matched against Attribute.getValue() and ValueFilters.getColumn(); every lookup
     * map and switch below relies on these exact strings.
     */
    public static final String HUNT_GROUP = "huntGroup";
    public static final String HUNT_INT_LEG_COUNT = "legCount";
    public static final String HUNT_ANSWERED_COUNT = "answeredCount";
    public static final String HUNT_ANSWERED_CALL_RATIO = "answeredCallRatio";
    public static final String HUNT_UNANSWERED_COUNT = "unansweredCount";
    public static final String HUNT_UNANSWERED_CALL_RATIO = "unansweredCallRatio";
    public static final String HUNT_SHORT_DURATION_COUNT = "shortDurationCount";
    public static final String HUNT_SHORT_DURATION_RATIO = "shortDurationRatio";
    public static final String HUNT_FAULT_COUNT = "faultCount";
    public static final String HUNT_FAULT_RATIO = "faultRatio";
    public static final String HUNT_DURATION = "duration";
    public static final String HUNT_AVG_DURATION = "averageDuration";
    public static final String HUNT_MEMBER_COUNT = "huntGroupMemberCount";
    public static final String HUNT_CALLEE_COUNT = "calleeCount";
    public static final String HUNT_MOST_CALLED = "mostCalled";

    /* Frontend required values */
    public static final String FORMAT_STRING_VALUE = "string";
    public static final String ALIGN_LEFT_VALUE = "left";
    public static final String VALUE_FILTER_COLUMN_VALUE = "value-filters";
    /**
     * Ratio columns that setAppLevelAdjustments hides by default. Arrays.asList gives a fixed-size
     * list, so adding to it at runtime throws.
     */
    public static final List<String> HUNT_CALL_RATIO_COLUMNS = Arrays.asList(
            HUNT_ANSWERED_CALL_RATIO,
            HUNT_UNANSWERED_CALL_RATIO,
            HUNT_SHORT_DURATION_RATIO,
            HUNT_FAULT_RATIO);

    /**
     * Only the group name and most-called columns are formatted as strings by default.
     * Map.ofEntries builds an immutable map and fails at class initialisation if a key is
     * repeated.
     */
    public static final Map<String, String> HUNT_CALL_REPORT_COLUMN_FORMAT = Map.ofEntries(
            Map.entry(HUNT_GROUP, FORMAT_STRING_VALUE),
            Map.entry(HUNT_MOST_CALLED, FORMAT_STRING_VALUE)
    );

    /**
     * Applied by setReportColumnFormat only when durationType is 3, so the duration columns are
     * plain strings in that mode alone.
     */
    public static final Map<String, String> HUNT_CALL_REPORT_DURATION_COLUMN_FORMAT = Map.ofEntries(
            Map.entry(HUNT_DURATION, FORMAT_STRING_VALUE),
            Map.entry(HUNT_AVG_DURATION, FORMAT_STRING_VALUE)
    );

    public static final Map<String, String> HUNT_CALL_REPORT_COLUMN_ALIGN = Map.ofEntries(
            Map.entry(HUNT_GROUP, ALIGN_LEFT_VALUE),
            Map.entry(HUNT_MOST_CALLED, ALIGN_LEFT_VALUE)
    );

    /**
     * Every numeric column gets a value-filter trigger; the group name and most-called columns are
     * left without one. These keys match those in the SQL column map below.
     */
    public static final Map<String, String> HUNT_CALL_FILTER_COLUMN_VALUES = Map.ofEntries(
            Map.entry(HUNT_INT_LEG_COUNT, VALUE_FILTER_COLUMN_VALUE),
            Map.entry(HUNT_ANSWERED_COUNT, VALUE_FILTER_COLUMN_VALUE),
            Map.entry(HUNT_ANSWERED_CALL_RATIO, VALUE_FILTER_COLUMN_VALUE),
            Map.entry(HUNT_UNANSWERED_COUNT, VALUE_FILTER_COLUMN_VALUE),
            Map.entry(HUNT_UNANSWERED_CALL_RATIO, VALUE_FILTER_COLUMN_VALUE),
            Map.entry(HUNT_SHORT_DURATION_COUNT, VALUE_FILTER_COLUMN_VALUE),
            Map.entry(HUNT_SHORT_DURATION_RATIO, VALUE_FILTER_COLUMN_VALUE),
            Map.entry(HUNT_FAULT_COUNT, VALUE_FILTER_COLUMN_VALUE),
            Map.entry(HUNT_FAULT_RATIO, VALUE_FILTER_COLUMN_VALUE),
            Map.entry(HUNT_DURATION, VALUE_FILTER_COLUMN_VALUE),
            Map.entry(HUNT_AVG_DURATION, VALUE_FILTER_COLUMN_VALUE),
            Map.entry(HUNT_MEMBER_COUNT, VALUE_FILTER_COLUMN_VALUE),
            Map.entry(HUNT_CALLEE_COUNT, VALUE_FILTER_COLUMN_VALUE)
    );


    /**
     * Widths are applied only to attributes that have no width yet, so a width preset in the
     * metadata wins over these. The most-called column has no entry and keeps whatever width it
     * already has.
     */
    public static final Map<String, Integer> HUNT_CALL_COLUMN_WIDTHS = Map.ofEntries(
            Map.entry(HUNT_GROUP, 220),
            Map.entry(HUNT_INT_LEG_COUNT, 150),
            Map.entry(HUNT_ANSWERED_COUNT, 150),
            Map.entry(HUNT_ANSWERED_CALL_RATIO, 150),
            Map.entry(HUNT_UNANSWERED_COUNT, 150),
            Map.entry(HUNT_UNANSWERED_CALL_RATIO, 150),
            Map.entry(HUNT_SHORT_DURATION_COUNT, 150),
            Map.entry(HUNT_SHORT_DURATION_RATIO, 150),
            Map.entry(HUNT_FAULT_COUNT, 150),
            Map.entry(HUNT_FAULT_RATIO, 150),
            Map.entry(HUNT_DURATION, 150),
            Map.entry(HUNT_AVG_DURATION, 150),
            Map.entry(HUNT_MEMBER_COUNT, 150),
            Map.entry(HUNT_CALLEE_COUNT, 150)
    );

    /**
     * Maps a value-filter key to its SQL column name. The names are padded with spaces for direct
     * concatenation. The key set must stay in step with the switch in getValueFilterCondition,
     * which returns an empty condition for any key it does not list.
     */
    public static final Map<String, String> HUNT_CALL_VALUE_FILTER_KEY_SQL_COLUMN_NAME_MAP = Map.ofEntries(
            Map.entry(HUNT_INT_LEG_COUNT, " LEGCOUNT "),
            Map.entry(HUNT_ANSWERED_COUNT, " ANSWERED "),
            Map.entry(HUNT_ANSWERED_CALL_RATIO, " ANSWEREDRATIO "),
            Map.entry(HUNT_UNANSWERED_COUNT, " UNANSWERED "),
            Map.entry(HUNT_UNANSWERED_CALL_RATIO, " UNANSWEREDRATIO "),
            Map.entry(HUNT_SHORT_DURATION_COUNT, " SHORTDURATION "),
            Map.entry(HUNT_SHORT_DURATION_RATIO, " SHORTDURATIONRATIO "),
            Map.entry(HUNT_FAULT_COUNT, " FAULT "),
            Map.entry(HUNT_FAULT_RATIO, " FAULTRATIO "),
            Map.entry(HUNT_MEMBER_COUNT, " HUNTSUBSCRIBERCOUNT "),
            Map.entry(HUNT_CALLEE_COUNT, " CALLEECOUNT "),
            Map.entry(HUNT_DURATION, " DURATION "),
            Map.entry(HUNT_AVG_DURATION, " AVGDURATION ")
    );

    /**
     * This Method is used for map hunt grid column to export column formatting
     *
     * @param request request :
     * @return the hunt grid column specific Map<String,ExportCellFormatEnums>
     * formatting
     */
    public static Map<String, ExportCellFormatEnums> getHuntGroupCalleeExportStyleMap(CallListReportNuxtRequest request) {
        // A new map is built on every call, so the caller may change it freely. The duration
        // columns start as INTEGER and are set again below from the request.
        Map<String, ExportCellFormatEnums> mapExportCell = new HashMap<>();
        mapExportCell.put(HUNT_INT_LEG_COUNT, ExportCellFormatEnums.INTEGER);
        mapExportCell.put(HUNT_ANSWERED_COUNT, ExportCellFormatEnums.INTEGER);
        mapExportCell.put(HUNT_UNANSWERED_COUNT, ExportCellFormatEnums.INTEGER);
        mapExportCell.put(HUNT_ANSWERED_CALL_RATIO, ExportCellFormatEnums.PERCENTAGE);
        mapExportCell.put(HUNT_SHORT_DURATION_COUNT, ExportCellFormatEnums.INTEGER);
        mapExportCell.put(HUNT_FAULT_COUNT, ExportCellFormatEnums.INTEGER);
        mapExportCell.put(HUNT_FAULT_RATIO, ExportCellFormatEnums.PERCENTAGE);
        mapExportCell.put(HUNT_UNANSWERED_CALL_RATIO, ExportCellFormatEnums.PERCENTAGE);
        mapExportCell.put(HUNT_SHORT_DURATION_RATIO, ExportCellFormatEnums.PERCENTAGE);
        mapExportCell.put(HUNT_MEMBER_COUNT, ExportCellFormatEnums.INTEGER);
        mapExportCell.put(HUNT_CALLEE_COUNT, ExportCellFormatEnums.INTEGER);
        mapExportCell.put(HUNT_DURATION, ExportCellFormatEnums.INTEGER);
        mapExportCell.put(HUNT_AVG_DURATION, ExportCellFormatEnums.INTEGER);
        // A null durationType and any value other than 2 or 3 both leave the duration columns as
        // INTEGER.
        if (Objects.nonNull(request.getDurationType())) {
            // Integer.equals with a literal autoboxes it, so a durationType of 2 matches here.
            // Type 2 exports duration as FLOAT, while type 3 converts seconds into an HH:MM:SS
            // cell.
            if (request.getDurationType().equals(2)) {
                mapExportCell.put(HUNT_DURATION, ExportCellFormatEnums.FLOAT);
                mapExportCell.put(HUNT_AVG_DURATION, ExportCellFormatEnums.FLOAT);
            } else if (request.getDurationType().equals(3)) {
                mapExportCell.put(HUNT_DURATION, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS);
                mapExportCell.put(HUNT_AVG_DURATION, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS);
            } else {
                mapExportCell.put(HUNT_DURATION, ExportCellFormatEnums.INTEGER);
                mapExportCell.put(HUNT_AVG_DURATION, ExportCellFormatEnums.INTEGER);
            }
        } else {
            mapExportCell.put(HUNT_DURATION, ExportCellFormatEnums.INTEGER);
            mapExportCell.put(HUNT_AVG_DURATION, ExportCellFormatEnums.INTEGER);
        }
        return mapExportCell;
    }

    /**
     * Set custom width to the report columns.
     *
     * @param reportMetaDataEntity the report meta details.
     * @param customWidth          the custom width to be applied.
     */
    public void setReportColumnWidth(
            ReportMetaDataEntity reportMetaDataEntity,
            Map<String, Integer> customWidth) {
        // The null-width check keeps any width already present in the metadata. Attributes whose
        // value is not a key in customWidth are left unchanged.
        reportMetaDataEntity.getAttributes().stream().filter(attribute -> Objects.isNull(attribute.getWidth()) && customWidth.containsKey(attribute.getValue())).forEach(attribute -> attribute.setWidth(customWidth.get(attribute.getValue())));
    }

    /**
     * Set Column FilterTriggers
     */
    public void setColumnFilterTriggers(ReportMetaDataEntity reportMetaDataEntity) {
        reportMetaDataEntity.getAttributes().forEach(attribute -> {
            // Attributes not listed in the filter map keep their current filter setting, because
            // nothing clears it.
            if (HUNT_CALL_FILTER_COLUMN_VALUES.containsKey(attribute.getValue())) {
                attribute.setFilter(HUNT_CALL_FILTER_COLUMN_VALUES.get(attribute.getValue()));
            }
        });
    }

    /**
     * Set custom format to the report columns.
     *
     * @param reportMetaDataEntity the report meta details.
     */
    public void setReportColumnFormat(ReportMetaDataEntity reportMetaDataEntity, CallListReportNuxtRequest request) {
        // The general string format is applied first. The duration pass below only adds to it and
        // never undoes it.
        reportMetaDataEntity.getAttributes().stream().
                filter(attribute -> HUNT_CALL_REPORT_COLUMN_FORMAT.containsKey(attribute.getValue())).forEach(attribute -> {
                    attribute.setFormat(HUNT_CALL_REPORT_COLUMN_FORMAT.get(attribute.getValue()));
                });

        // In durationType 3 the duration columns are formatted as strings, matching the HH:MM:SS
        // export style. Other types keep the metadata's own numeric format.
        if (Objects.nonNull(request.getDurationType()) && request.getDurationType().equals(3)) {
            reportMetaDataEntity.getAttributes().stream().
                    filter(attribute -> HUNT_CALL_REPORT_DURATION_COLUMN_FORMAT.containsKey(attribute.getValue())).forEach(attribute -> {
                        attribute.setFormat(HUNT_CALL_REPORT_DURATION_COLUMN_FORMAT.get(attribute.getValue()));
                    });
        }
    }

    /**
     * Set custom align to the report columns.
     *
     * @param reportMetaDataEntity the report meta details.
     * @param customAlign          the custom align to be applied.
     */
    public void setReportColumnAlign(ReportMetaDataEntity reportMetaDataEntity, Map<String, String> customAlign) {
        // Only attributes whose value is a key in customAlign change. The rest keep their
        // alignment.
        reportMetaDataEntity.getAttributes().stream().
                filter(attribute -> customAlign.containsKey(attribute.getValue())).
                forEach(attribute -> attribute.setAlign(customAlign.get(attribute.getValue())));
    }

    /**
     * Format duration column according to request duration type.
     *
     * @param request              the model to construct the report.
     * @param reportMetaDataEntity the report meta details.
     */
    public void formatDuration(CallListReportNuxtRequest request, ResourceBundle bundle, ReportMetaDataEntity reportMetaDataEntity) {
        String durationTypeKey;
        // The switch picks the bundle key for the unit suffix. Type 2 uses "Short_minute", null
        // and every other value use "Short_second", and type 3 returns early so its headers get no
        // unit.
        if (Objects.nonNull(request.getDurationType())) {
            switch (request.getDurationType()) {
                case 2 -> durationTypeKey = "Short_minute";
                case 3 -> {
                    return;
                }
                default -> durationTypeKey = "Short_second";
            }
        } else {
            durationTypeKey = "Short_second";
        }

        // If the report has no duration column, orElse hands back a detached Attribute. The
        // setters below then change nothing visible, and no exception is thrown.
        Attribute durationAttr = reportMetaDataEntity.getAttributes()
                .stream().filter(attribute -> attribute.getValue().equals(HUNT_DURATION))
                .findFirst()
                .orElse(new Attribute());

        Attribute avgDurationAttr = reportMetaDataEntity.getAttributes()
                .stream().filter(attribute -> attribute.getValue().equals(HUNT_AVG_DURATION))
                .findFirst()
                .orElse(new Attribute());

        // Each header becomes the localized label followed by the unit in parentheses with a
        // trailing dot, for example label + "(" + unit + ".)". If any key is missing, the
        // assignments made before the failing lookup stay in place and the rest are skipped.
        try {
            durationAttr.setText(bundle.getString("hunt_callee_all_group_header_duration")
                    + "(" + bundle.getString(durationTypeKey) + ".)");
            durationAttr.setTooltip(bundle.getString("hunt_callee_all_group_tooltip_duration")
                    + "(" + bundle.getString(durationTypeKey) + ".)");

            avgDurationAttr.setText(bundle.getString("hunt_callee_all_group_header_avg_duration")
                    + "(" + bundle.getString(durationTypeKey) + ".)");
            avgDurationAttr.setTooltip(bundle.getString("hunt_callee_all_group_tooltip_avg_duration")
                    + "(" + bundle.getString(durationTypeKey) + ".)");
        } catch (MissingResourceException ignore) {
            // The log shows the duration attribute's text and tooltip as they stand at the moment
            // of failure, which may already be partly localized.
            getLogger().warn(String.format("Either %s or %s resource missing.", durationAttr.getText(), durationAttr.getTooltip()));
        }
    }

    /**
     * Builds the where clause from the valid value filters (each as a between
     * condition) and the unit minimum/maximum distinct count range, e.g.
     * WHERE DISTINCTCOUNT >= 20 AND DISTINCTCOUNT <= 50
     *
     * @param request : recieve as an object from client side
     * @return create query for filer based on value
     */
    public static StringBuilder unitMinMaxValueFilterWhereClause(CallListReportNuxtRequest request) {
        StringBuilder whereClause = new StringBuilder();
        // Only filters that getValidValueFilters returns against the SQL column map are turned
        // into conditions here.
        List<ValueFilters> valueFilters = ReportUtility.getValidValueFilters(request, HUNT_CALL_VALUE_FILTER_KEY_SQL_COLUMN_NAME_MAP);

        // Each filter becomes a BETWEEN condition, and the conditions are joined with AND after
        // WHERE. For example, legCount from 5 to 10 gives " WHERE " followed by " LEGCOUNT
        // BETWEEN  5  AND  10".
        if (!valueFilters.isEmpty()) {
            whereClause.append(WHERE);
            for (int i = 0; i < valueFilters.size(); i++) {
                ValueFilters valueFilter = valueFilters.get(i);
                if (i > 0) {
                    whereClause.append(AND);
                }
                whereClause.append(getValueFilterCondition(valueFilter));
            }
        }

        // Both bounds are normalised through BigDecimal before they are placed into the SQL. A
        // null bound stays null and that side of the range is skipped.
        String unitMin = toNumericLiteral(request.getUnitMin());
        String unitMax = toNumericLiteral(request.getUnitMax());
        if (unitMin != null || unitMax != null) {
            // WHERE is opened only when no value filter already started the clause. Otherwise the
            // range is joined with AND.
            whereClause.append(whereClause.length() > 0 ? AND : WHERE);

            // With notPattern set, the range is inverted: counts outside it are kept. For example,
            // min 20 and max 50 give "( DISTINCTCOUNT < 20  OR  DISTINCTCOUNT > 50 )". The
            // parentheses keep the OR from binding to the earlier AND conditions.
            if (Objects.nonNull(request.getNotPattern()) && request.getNotPattern()) {
                whereClause.append(" (");
                if (unitMin != null) {
                    whereClause.append(String.format(" DISTINCTCOUNT < %s ", unitMin)); // distinct count must be less then the unit minimum
                }
                if (unitMax != null) {
                    if (unitMin != null) {
                        whereClause.append(OR);
                    }
                    whereClause.append(String.format(" DISTINCTCOUNT > %s ", unitMax)); // distinct count must be greater then the unit maximum
                }
                whereClause.append(") ");
            } else {
                // Without notPattern the range is inclusive. For example, min 20 and max 50 give "
                // DISTINCTCOUNT >= 20  AND  DISTINCTCOUNT <= 50 ". With only one bound, only that
                // side is written.
                if (unitMin != null) {
                    whereClause.append(String.format(" DISTINCTCOUNT >= %s ", unitMin)); // distinct count must be equal to or greater than the unit minimum
                }

                if (unitMax != null) {
                    if (unitMin != null) {
                        whereClause.append(AND);
                    }
                    whereClause.append(String.format(" DISTINCTCOUNT <= %s ", unitMax)); // distinct count must be equal to or less than the unit maximum
                }
            }
        }
        // If there are no valid filters and no bounds, the builder is empty, so the caller can
        // append it unconditionally.
        return whereClause;
    }

    /**
     * Strips surrounding whitespace and rewrites the number in plain notation, for example " 1e2 "
     * becomes "100". Text that is not a number makes BigDecimal throw NumberFormatException, and
     * that exception reaches the caller of unitMinMaxValueFilterWhereClause.
     */
    private static String toNumericLiteral(String value) {
        if (value == null) {
            return null;
        }
        return new BigDecimal(value.strip()).toPlainString();
    }

    public static String getValueFilterCondition(ValueFilters valueFilter) {
        String column = valueFilter.getColumn();
        String min = valueFilter.getMin();
        String max = valueFilter.getMax();
        // The SQL name comes from the same map that getValidValueFilters checked, so listed
        // columns always resolve to a padded name.
        String sqlColumnName = HUNT_CALL_VALUE_FILTER_KEY_SQL_COLUMN_NAME_MAP.get(column);

        switch (column) {
            case HUNT_INT_LEG_COUNT, HUNT_ANSWERED_COUNT, HUNT_ANSWERED_CALL_RATIO, HUNT_UNANSWERED_COUNT,
                 HUNT_UNANSWERED_CALL_RATIO, HUNT_SHORT_DURATION_COUNT, HUNT_SHORT_DURATION_RATIO,
                 HUNT_FAULT_COUNT, HUNT_FAULT_RATIO, HUNT_MEMBER_COUNT, HUNT_CALLEE_COUNT, HUNT_DURATION,
                 HUNT_AVG_DURATION -> {
                // min and max are inserted exactly as the filter holds them. The padding of the
                // constants adds extra spaces, which SQL ignores.
                return String.format("%s %s %s %s %s", sqlColumnName, BETWEEN, min, AND, max);
            }
        }
        // Reached only for columns the switch does not list. An empty result would leave a bare
        // AND in the caller's clause, so a new filter column needs a case here.
        return "";
    }

    /**
     * Builds the SQL expression of the row detail column according to the
     * requested detail.
     *
     * @param request: has all the filter applied on request
     * @return : the row detail column expression, or a blank when no detail applies
     */
    public static String getRowDetailColumnName(CallListReportNuxtRequest request) {
        // A null detail and any unknown detail both give a single blank, so the caller can always
        // splice the result into its SELECT.
        if (request.getDetail() == null) {
            return " ";
        }
        // Each expression depends on the aliases u, c, d and s and on the columns HUNTGROUPID,
        // COMPANYNAME, DEPARTMENTNAME and SITENAME existing in the caller's query. Rows where
        // HUNTGROUPID equals u.USERID are labelled '0Unanswered'. All other rows read "name-id",
        // with a blank name when it is null.
        return switch (request.getDetail()) {
            case "companies" ->
                    " CASE WHEN HUNTGROUPID = u.USERID THEN '0Unanswered' ELSE CONCAT(CONCAT(COALESCE(COMPANYNAME, ' '), '-'), c.COMPANYID) END  ";
            case "departments" ->
                    "CASE WHEN HUNTGROUPID = u.USERID THEN '0Unanswered' ELSE CONCAT(CONCAT(COALESCE(DEPARTMENTNAME, ' '), '-'), d.DEPARTMENTID) END";
            case "sites" ->
                    "CASE WHEN HUNTGROUPID = u.USERID THEN '0Unanswered' ELSE CONCAT(CONCAT(COALESCE(SITENAME, ' '), '-'), s.SITEID) END ";
            case "personnel" ->
                    " CASE WHEN HUNTGROUPID = u.USERID THEN '0Unanswered' ELSE CONCAT(CONCAT(COALESCE(u.FIRSTNAME, ' '), '-'), u.USERID) END ";
            default -> " ";
        };
    }

    /**
     * Make call list report related adjustments in metadata.
     *
     * @param request              the model to construct the report.
     * @param reportMetaDataEntity the report meta details.
     */
    public void setAppLevelAdjustments(ResourceBundle bundle,
                                       ReportMetaDataEntity reportMetaDataEntity,
                                       CallListReportNuxtRequest request) {
        // These are the same four detail values that getRowDetailColumnName recognises.
        List<String> subDetails = List.of(
                "companies",
                "sites",
                "departments",
                "personnel"
        );

        /* Clear detail if its is not in supported options. */
        if (StringUtils.hasLength(request.getDetail())
                && subDetails.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
            // Clearing the detail on the request itself means later calls with this request, such
            // as getRowDetailColumnName, return a blank expression instead of an unsupported one.
            request.setDetail(null);
        }

        // The order matters: formatDuration runs after setReportColumnFormat and sets the duration
        // headers, and the translation loop at the end runs after all of these steps.
        setReportColumnWidth(reportMetaDataEntity, HuntCallReportUtility.HUNT_CALL_COLUMN_WIDTHS);
        setReportColumnFormat(reportMetaDataEntity, request);
        setReportColumnAlign(reportMetaDataEntity, HuntCallReportUtility.HUNT_CALL_REPORT_COLUMN_ALIGN);
        formatDuration(request, bundle, reportMetaDataEntity);
        setColumnFilterTriggers(reportMetaDataEntity);

        // Ratio columns stay in the metadata but are hidden by setting visible to 0.
        reportMetaDataEntity.getAttributes().stream().filter(attribute -> HUNT_CALL_RATIO_COLUMNS.contains(attribute.getValue())).forEach(attribute -> attribute.setVisible(0));
        // Clicking the group column redirects to the all-call details report as a filter. If there
        // is no huntGroup column, the action lands on a new detached Attribute and has no effect.
        // The value is stripped before comparing, so padded values still match.
        reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().strip().equals(HUNT_GROUP)).findAny().orElseGet(Attribute::new).setAction(ActionAttr.builder().type("filter").redirectToDifferentReport(true).redirectUrl("/report/call/details/all").build());

        // Text and tooltip are expected to hold bundle keys at this point and are replaced with
        // their translations.
        reportMetaDataEntity.getAttributes().forEach(attribute -> {
            try {
                // The tooltip is looked up first. If its key is missing, neither value changes. If
                // only the text key is missing, the tooltip has already been translated while the
                // text keeps its key.
                attribute.setTooltip(bundle.getString(attribute.getTooltip()));
                attribute.setText(bundle.getString(attribute.getText()));
            } catch (MissingResourceException ignore) {
                getLogger().warn(String.format("Either %s or %s resource missing.", attribute.getText(), attribute.getTooltip()));
            }
        });
    }

    /**
     * 1. If "Show Title" or "Show Record No." is selected, the text should be shown in
     * parenthesis() according to the checkbox selection.
     * 2. If only "Show Title" is selected, the title will be shown in parenthesis.
     * 3. If only "Show Record No." is selected, the employee record number
     * will be shown in parenthesis.
     * 4. If both "Show Title" and "Show Record No." are selected,
     * the employee record number shall be shown first - title
     * 5. For example, 'John Doe (EM1234567 - IT Supervisor)' or if parameters
     * selected are empty, the value will be shown as normal as Users name.
     *
     * @param request      the model to construct the report.
     * @param calleeEntity the hunt callee row.
     * @param isHuntGroup  true to build the hunt group name, false to build the personnel name
     * @return the name with the selected details
     */
    public String rearrangeName(CallListReportNuxtRequest request,
                                HuntCalleeGroupEntity calleeEntity,
                                boolean isHuntGroup) {
        // The hunt branch reads the hunt-specific title and record-number fields and starts from
        // the group name. The else branch uses the personnel fields.
        if (isHuntGroup) {
            // Both flags must be non-null and true for the combined format. A null flag counts as
            // false.
            if (Objects.nonNull(request.getShowTitle()) && request.getShowTitle()
                    && Objects.nonNull(request.getShowRecordNo()) && request.getShowRecordNo()) {
                // When both values are present they are shown as "Name (record - title)". When
                // only one is present, only that one is shown in parentheses.
                if (!StringUtils.isEmpty(calleeEntity.getHuntTitle())
                        && !StringUtils.isEmpty(calleeEntity.getHuntEmployeeRecordNumber())) {//title and Record No exist
                    return calleeEntity.getHuntGroupName().
                            concat(" (").
                            concat(calleeEntity.getHuntEmployeeRecordNumber())
                            .concat(" - ")
                            .concat(calleeEntity.getHuntTitle()).
                            concat(")");//Show both
                } else if (!StringUtils.isEmpty(calleeEntity.getHuntTitle())
                        && StringUtils.isEmpty(calleeEntity.getHuntEmployeeRecordNumber())) {
                    return calleeEntity.getHuntGroupName().
                            concat(" (").
                            concat(calleeEntity.getHuntTitle()).
                            concat(")");//Show Title only
                } else if (StringUtils.isEmpty(calleeEntity.getHuntTitle())
                        && !StringUtils.isEmpty(calleeEntity.getHuntEmployeeRecordNumber())) {
                    return calleeEntity.getHuntGroupName().
                            concat(" (").
                            concat(calleeEntity.getHuntEmployeeRecordNumber()).
                            concat(")");//Show Record No. only
                }
                // Both flags were set but neither value is present, so the plain name is returned.
                return calleeEntity.getHuntGroupName();//Show Only Name
            } else if (Boolean.TRUE.equals(Objects.nonNull(request.getShowRecordNo()) && request.getShowRecordNo())
                    && !StringUtils.isEmpty(calleeEntity.getHuntEmployeeRecordNumber())) {
                // With only showRecordNo in effect, the record number is checked first. If it is
                // empty, control falls through to the title check, which needs showTitle to be
                // true.
                return calleeEntity.getHuntGroupName().
                        concat(" (").
                        concat(calleeEntity.getHuntEmployeeRecordNumber()).
                        concat(")");//Show Record No.
            } else if (Boolean.TRUE.equals(Objects.nonNull(request.getShowTitle()) && request.getShowTitle()) && !StringUtils.isEmpty(calleeEntity.getHuntTitle())) {
                return calleeEntity.getHuntGroupName().
                        concat(" (").
                        concat(calleeEntity.getHuntTitle()).
                        concat(")");//Show Title
            }
            // No flag is set, or the selected values are empty, so the plain group name is
            // returned.
            return calleeEntity.getHuntGroupName();//Show Only Name
        } else {
            // The personnel value is cut before its last hyphen, for example "x-y-17" becomes
            // "x-y". Values without a hyphen are used whole, and a null value becomes an empty
            // string, so the concat calls below always have a non-null base.
            String personnel = Objects.nonNull(calleeEntity.getPersonnel())
                    && calleeEntity.getPersonnel().contains("-") ?
                    calleeEntity.getPersonnel().substring(
                            0, calleeEntity.getPersonnel()
                                    .lastIndexOf("-")) : Objects.nonNull(calleeEntity.getPersonnel()) ? calleeEntity.getPersonnel() : "";
            // This follows the same flag rules as the hunt branch, but uses the callee's own title
            // and record number.
            if (Objects.nonNull(request.getShowTitle()) && request.getShowTitle()
                    && Objects.nonNull(request.getShowRecordNo()) && request.getShowRecordNo()) {
                if (!StringUtils.isEmpty(calleeEntity.getTitle())
                        && !StringUtils.isEmpty(calleeEntity.getEmployeeRecordNumber())) {//title and Record No exist
                    return personnel.
                            concat(" (").
                            concat(calleeEntity.getEmployeeRecordNumber())
                            .concat(" - ")
                            .concat(calleeEntity.getTitle()).
                            concat(")");//Show both
                } else if (!StringUtils.isEmpty(calleeEntity.getTitle())
                        && StringUtils.isEmpty(calleeEntity.getEmployeeRecordNumber())) {
                    return personnel.
                            concat(" (").
                            concat(calleeEntity.getTitle()).
                            concat(")");//Show Title only
                } else if (StringUtils.isEmpty(calleeEntity.getTitle())
                        && !StringUtils.isEmpty(calleeEntity.getEmployeeRecordNumber())) {
                    return personnel.
                            concat(" (").
                            concat(calleeEntity.getEmployeeRecordNumber()).
                            concat(")");//Show Record No. only
                }
                // Both flags were set but the callee has neither title nor record number, so only
                // the trimmed name is returned.
                return personnel;//Show Only Name
            } else if (Boolean.TRUE.equals(Objects.nonNull(request.getShowRecordNo()) && request.getShowRecordNo())
                    && !StringUtils.isEmpty(calleeEntity.getEmployeeRecordNumber())) {
                return personnel.
                        concat(" (").
                        concat(calleeEntity.getEmployeeRecordNumber()).
                        concat(")");//Show Record No.
            } else if (Boolean.TRUE.equals(Objects.nonNull(request.getShowTitle()) && request.getShowTitle()) && !StringUtils.isEmpty(calleeEntity.getTitle())) {
                return personnel.
                        concat(" (").
                        concat(calleeEntity.getTitle()).
                        concat(")");//Show Title
            }
            // With no flag selected, or only empty values selected, the trimmed personnel name is
            // returned, and this may be an empty string.
            return personnel;//Show Only Name
        }
    }
}
