/*
 * Builds the display metadata, export cell formats and SQL filter fragments for the concurrent
 * usage reports, in a per-organization variant and an all variant. The static lists and maps key
 * each report column by its attribute value. They say which columns get value filters, widths,
 * text formats, alignment, filter types, default-closed state and SQL column names.
 * setAppLevelAdjustments and setAppLevelAdjustmentsAll change a ReportMetaDataEntity's attributes
 * in place, in a fixed order that ends with a pass turning resource-bundle keys into display text.
 * unitMinMaxValueFilterWhereClause builds the SQL filter fragment, and the export style maps
 * choose cell formats from the request's duration type, matching the units formatDuration writes
 * into headers.
 */
package com.evberex.communicationsuite.utilities.reports;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.models.entities.reports.ActionAttr;
import com.evberex.communicationsuite.models.entities.reports.Attribute;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.reports.ValueFilters;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;

import org.springframework.stereotype.Component;

/**
 * The type Concurrently usage utility.
 */
@Component
public class ConcurrentlyUsageUtility implements LoggerSupport {

    /**
     * Set by the constructor; supplies the organization and favorite-report visibility overrides
     * that both adjustment methods call.
     */
    private ReportUtility reportUtility;


    public ConcurrentlyUsageUtility(final ReportUtility reportUtility) {
        this.reportUtility = reportUtility;
    }
	/**
	 * Keywords carry a space on each side, so they can be appended or formatted between column
	 * names and numbers without running tokens together.
	 */
	private static final String WHERE = " WHERE ";
    private static final String BETWEEN = " BETWEEN ";
    private static final String NOT_BETWEEN = " NOT BETWEEN ";
    private static final String AND = " AND ";


    /**
     * Attribute values of the all-report columns; they key getConcurrentlyUsageAllExportStyleMap
     * and formatDurationAll.
     */
    public static final String CU_ALL_CONCURRENCY = "concurrency";
    public static final String CU_ALL_CONCURRENT_USAGE = "concurrentUsage";
    public static final String CU_ALL_CARRIED_TRAFFIC = "carriedTraffic";
    public static final String CU_ALL_CARRIED_TRAFFIC_RATE = "carriedTrafficRate";
    public static final String CU_ALL_OVERFLOW_TRAFFIC = "overflowTraffic";
    public static final String CU_ALL_OVERFLOW_TRAFFIC_RATE = "overflowTrafficRate";

    /**
     * Attribute values of the per-organization columns. CU_CARRIED_TOTAL_USAGE and
     * CU_CARRIED_TOTAL_USAGE_RATE hold the same strings as CU_ALL_OVERFLOW_TRAFFIC and
     * CU_ALL_OVERFLOW_TRAFFIC_RATE, so any map keyed by one also matches attributes named by the
     * other.
     */
    public static final String CU_ORGANIZATION = "organization";
    public static final String CU_TOTAL_TRAFFIC = "totalTraffic";
    public static final String CU_MAX_CHANNEL_COUNT = "maxChannelCount";
    public static final String CU_USAGE_TIME = "usageTime";
    public static final String CU_CHANNEL_COUNT = "coverageChannelCount";
    public static final String CU_CARRIED_TOTAL_USAGE = "overflowTraffic";
    public static final String CU_CARRIED_TOTAL_USAGE_RATE = "overflowTrafficRate";
    public static final String CU_TRUNK_GROUP = "trunkGroup";

    /**
     * Columns whose attributes get defaultValue 0 in both adjustment methods, unless the
     * attribute's visible flag is 3.
     */
    public static final List<String> DEFAULT_CLOSED_COLUMNS = List.of(CU_CHANNEL_COUNT,CU_CARRIED_TOTAL_USAGE_RATE,CU_ALL_CARRIED_TRAFFIC_RATE);

    /**
     * Columns that setAppLevelAdjustments marks with valueFilter 1.
     */
    public static final List<String> CON_USAGES_COMPANY_VALUE_FILTER_COLUMNS = List.of(
            CU_TOTAL_TRAFFIC,
            CU_MAX_CHANNEL_COUNT,
            CU_USAGE_TIME,
            CU_CHANNEL_COUNT,
            CU_CARRIED_TOTAL_USAGE,
            CU_CARRIED_TOTAL_USAGE_RATE
    );

    /**
     * Values written onto attributes: the string format and left alignment for text columns, and
     * the filter types used in CONCURRENTLY_USAGE_ORG_FILTER_COLUMN_VALUES.
     */
    public static final String FORMAT_STRING_VALUE = "string";
    public static final String ALIGN_LEFT_VALUE = "left";
    public static final String ORGANIZATION_FILTER_COLUMN_VALUE = "organization";
    public static final String VALUE_FILTER_COLUMN_VALUE = "value-filters";
    public static final String VIEW_FILTER_COLUMN_VALUE = "view-filter";
    public static final String TRUNK_GROUP_FILTER_COLUMN_VALUE = "trunk-gateway-groups";

    /**
     * Filter type per column, applied by setColumnFilterTriggers: channel count gets the view
     * filter, organization and trunk group their own filters, and the numeric columns the value
     * filter. Map.ofEntries gives an immutable map and rejects duplicate keys when the class
     * loads.
     */
    public static final Map<String, String> CONCURRENTLY_USAGE_ORG_FILTER_COLUMN_VALUES = Map.ofEntries(
            Map.entry(CU_ORGANIZATION, ORGANIZATION_FILTER_COLUMN_VALUE),
            Map.entry(CU_TRUNK_GROUP, TRUNK_GROUP_FILTER_COLUMN_VALUE),
            Map.entry(CU_TOTAL_TRAFFIC, VALUE_FILTER_COLUMN_VALUE),
            Map.entry(CU_MAX_CHANNEL_COUNT, VALUE_FILTER_COLUMN_VALUE),
            Map.entry(CU_USAGE_TIME, VALUE_FILTER_COLUMN_VALUE),
            Map.entry(CU_CHANNEL_COUNT, VIEW_FILTER_COLUMN_VALUE),
            Map.entry(CU_CARRIED_TOTAL_USAGE, VALUE_FILTER_COLUMN_VALUE),
            Map.entry(CU_CARRIED_TOTAL_USAGE_RATE, VALUE_FILTER_COLUMN_VALUE)
    );

    /**
     * Fallback widths that setReportColumnWidth applies only to attributes without a width. For
     * example, a trunkGroup attribute with a null width becomes 250, while one already at 120
     * keeps 120.
     */
    public static final Map<String, Integer> CONCURRENTLY_USAGE_ORG_COLUMN_WIDTHS = Map.ofEntries(
            Map.entry(CU_ORGANIZATION, 150),
            Map.entry(CU_TRUNK_GROUP, 250),
            Map.entry(CU_TOTAL_TRAFFIC, 150),
            Map.entry(CU_ALL_CONCURRENCY, 200),
            Map.entry(CU_MAX_CHANNEL_COUNT, 180),
            Map.entry(CU_USAGE_TIME, 150),
            Map.entry(CU_CHANNEL_COUNT, 300),
            Map.entry(CU_CARRIED_TOTAL_USAGE, 150),
            Map.entry(CU_CARRIED_TOTAL_USAGE_RATE, 150)
    );

    /**
     * Text columns that setReportColumFormat gives the string format; columns not listed keep the
     * format they already have.
     */
    public static final Map<String, String> CONCURRENTLY_USAGE_REPORTS_COLUMN_FORMAT = Map.ofEntries(
            Map.entry(CU_ORGANIZATION, FORMAT_STRING_VALUE),
            Map.entry(CU_ALL_CONCURRENCY, FORMAT_STRING_VALUE),
            Map.entry(CU_TRUNK_GROUP, FORMAT_STRING_VALUE)
    );
    /**
     * Text columns that setReportColumnAlign left-aligns; all other attributes keep their
     * alignment.
     */
    public static final Map<String, String> CONCURRENTLY_USAGE_REPORTS_COLUMN_ALIGN = Map.ofEntries(
            Map.entry(CU_ORGANIZATION, ALIGN_LEFT_VALUE),
            Map.entry(CU_ALL_CONCURRENCY, ALIGN_LEFT_VALUE),
            Map.entry(CU_TRUNK_GROUP, ALIGN_LEFT_VALUE)
    );

    /**
     * Maps each value-filter column key to the SQL column its condition uses.
     * getValueFilterCondition reads it, and unitMinMaxValueFilterWhereClause passes it to
     * ReportUtility.getValidValueFilters.
     */
    public static final Map<String, String> CONCURRENTLY_USAGES_VALUE_FILTER_KEY_SQL_COLUMN_NAME = Map.ofEntries(
            Map.entry(CU_TOTAL_TRAFFIC, "TOTALTRAFFIC"),
            Map.entry(CU_MAX_CHANNEL_COUNT, "MAXCHANNELCOUNT"),
            Map.entry(CU_USAGE_TIME, "USAGES"),
            Map.entry(CU_CHANNEL_COUNT, "CHANNELCOUNT"),
            Map.entry(CU_CARRIED_TOTAL_USAGE, "OVERFLOWTRAFFIC"),
            Map.entry(CU_CARRIED_TOTAL_USAGE_RATE, "OVERFLOWTRAFFICRATE")
    );

    /**
     * Gets concurrantly usage export style map.
     *
     * @param request the request
     * @return the concurrantly usage export style map
     */
    public static Map<String, ExportCellFormatEnums> getConcurrantlyUsageExportStyleMap(CallListReportNuxtRequest request) {

        // Count columns are always INTEGER and the carried-usage rate always FLOAT; only the usage
        // time and carried total usage columns depend on the duration type below.
        Map<String, ExportCellFormatEnums> mapExportCell = new HashMap<>();
        mapExportCell.put(CU_TOTAL_TRAFFIC, ExportCellFormatEnums.INTEGER);
        mapExportCell.put(CU_MAX_CHANNEL_COUNT, ExportCellFormatEnums.INTEGER);
        mapExportCell.put(CU_CHANNEL_COUNT, ExportCellFormatEnums.INTEGER);

        mapExportCell.put(CU_CARRIED_TOTAL_USAGE_RATE, ExportCellFormatEnums.FLOAT);
        // Duration type 2 gives FLOAT and 3 gives the seconds-to-HH:MM:SS format. Type 1, any
        // other value or null gives INTEGER, the same grouping formatDuration uses when it labels
        // headers in minutes, leaves them as stored, or labels them in seconds.
        if (Objects.nonNull(request.getDurationType())) {
            if (request.getDurationType().equals(2)) {
                mapExportCell.put(CU_USAGE_TIME, ExportCellFormatEnums.FLOAT);
                mapExportCell.put(CU_CARRIED_TOTAL_USAGE, ExportCellFormatEnums.FLOAT);
            } else if (request.getDurationType().equals(3)) {
                mapExportCell.put(CU_USAGE_TIME, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS);
                mapExportCell.put(CU_CARRIED_TOTAL_USAGE, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS);
            } else {
                mapExportCell.put(CU_USAGE_TIME, ExportCellFormatEnums.INTEGER);
                mapExportCell.put(CU_CARRIED_TOTAL_USAGE, ExportCellFormatEnums.INTEGER);
            }
        } else {
            mapExportCell.put(CU_USAGE_TIME, ExportCellFormatEnums.INTEGER);
            mapExportCell.put(CU_CARRIED_TOTAL_USAGE, ExportCellFormatEnums.INTEGER);
        }


        // A new HashMap is built on each call, so callers may add or change entries without
        // affecting other requests.
        return mapExportCell;
    }

    /***
     * @param request the request
     * @return Map<String, ExportCellFormatEnums>
     */
    public static Map<String, ExportCellFormatEnums> getConcurrentlyUsageAllExportStyleMap(CallListReportNuxtRequest request) {

        // Both rates are FLOAT whatever the duration type. The three traffic columns follow the
        // same duration-type rule as getConcurrantlyUsageExportStyleMap.
        Map<String, ExportCellFormatEnums> mapExportCell = new HashMap<>();
        mapExportCell.put(CU_ALL_CARRIED_TRAFFIC_RATE, ExportCellFormatEnums.FLOAT);
        mapExportCell.put(CU_ALL_OVERFLOW_TRAFFIC_RATE, ExportCellFormatEnums.FLOAT);
        if (Objects.nonNull(request.getDurationType())) {
            if (request.getDurationType().equals(2)) {

                mapExportCell.put(CU_ALL_CONCURRENT_USAGE, ExportCellFormatEnums.FLOAT);
                mapExportCell.put(CU_ALL_CARRIED_TRAFFIC, ExportCellFormatEnums.FLOAT);
                mapExportCell.put(CU_ALL_OVERFLOW_TRAFFIC, ExportCellFormatEnums.FLOAT);

            } else if (request.getDurationType().equals(3)) {
                mapExportCell.put(CU_ALL_CONCURRENT_USAGE, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS);
                mapExportCell.put(CU_ALL_CARRIED_TRAFFIC, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS);
                mapExportCell.put(CU_ALL_OVERFLOW_TRAFFIC, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS);
            } else {
                mapExportCell.put(CU_ALL_CONCURRENT_USAGE, ExportCellFormatEnums.INTEGER);
                mapExportCell.put(CU_ALL_CARRIED_TRAFFIC, ExportCellFormatEnums.INTEGER);
                mapExportCell.put(CU_ALL_OVERFLOW_TRAFFIC, ExportCellFormatEnums.INTEGER);
            }
        } else {
            // A null duration type is handled like type 1 and exports whole numbers.
            mapExportCell.put(CU_ALL_CONCURRENT_USAGE, ExportCellFormatEnums.INTEGER);
            mapExportCell.put(CU_ALL_CARRIED_TRAFFIC, ExportCellFormatEnums.INTEGER);
            mapExportCell.put(CU_ALL_OVERFLOW_TRAFFIC, ExportCellFormatEnums.INTEGER);
        }


        return mapExportCell;
    }


    /**
     * Builds the SQL condition for a value filter.
     *
     * @param valueFilter the value filter
     * @return the condition, or an empty string for unknown columns or non-numeric bounds
     */
    public static String getValueFilterCondition(ValueFilters valueFilter) {
        // The SQL column name comes from the key map. A column that matches no case label returns
        // an empty string, which unitMinMaxValueFilterWhereClause skips.
        String column = valueFilter.getColumn();
        // Bounds go through numericOrNull, so blank, null or non-numeric bounds become null and
        // lead to an empty condition in the branches below.
        String min = numericOrNull(valueFilter.getMin());
        String max = numericOrNull(valueFilter.getMax());
        String sqlColumnName = CONCURRENTLY_USAGES_VALUE_FILTER_KEY_SQL_COLUMN_NAME.get(column);
        switch (column) {
            case CU_TOTAL_TRAFFIC:
                case CU_MAX_CHANNEL_COUNT:
                    case CU_USAGE_TIME:
                        case CU_CHANNEL_COUNT:
                            case CU_CARRIED_TOTAL_USAGE:
                                case CU_CARRIED_TOTAL_USAGE_RATE:
                // A normal filter needs both bounds. For example, min 10 and max 20 on
                // totalTraffic give "TOTALTRAFFIC  BETWEEN  10  AND  20"; the padded keywords add
                // extra spaces that SQL ignores.
                if (!valueFilter.isNotPattern()) {
                    if (min == null || max == null) {
                        return "";
                    }
                    return String.format("%s %s %s %s %s", sqlColumnName, BETWEEN, min, AND, max);
                } else {
                    // In the negated form, an empty raw max means a single-value exclusion. For
                    // example, min 5 on usageTime gives "USAGES  !=  5".
                    if (valueFilter.getMax().equals("")) {
                        if (min == null) {
                            return "";
                        }
                        return String.format("%s %s %s", sqlColumnName, " != ", min);
                    }
                    // Otherwise the negated form needs both numeric bounds and produces a NOT
                    // BETWEEN range; a missing bound drops the whole condition.
                    if (min == null || max == null) {
                        return "";
                    }
                    return String.format("%s %s %s %s %s", sqlColumnName, NOT_BETWEEN, min, AND, max);
                }
            default:
                return "";
        }


    }


    /**
     * Unit min max value filter where clause string builder.
     *
     * @param request the request
     * @return the string builder
     */
    public static StringBuilder unitMinMaxValueFilterWhereClause(CallListReportNuxtRequest request) {
        // Each accepted condition is prefixed with AND, so with no unit bounds the result is
        // either empty or starts with " AND ".
        StringBuilder whereClause = new StringBuilder();
        // Filters are first selected by ReportUtility using the SQL column map; any that still
        // produce no condition are skipped in the loop.
        List<ValueFilters> valueFilters = ReportUtility.getValidValueFilters(request, CONCURRENTLY_USAGES_VALUE_FILTER_KEY_SQL_COLUMN_NAME);
        if (!valueFilters.isEmpty()) {
            for (int i = 0; i < valueFilters.size(); i++) {
                ValueFilters valueFilter = valueFilters.get(i);
                String condition = getValueFilterCondition(valueFilter);
                if (condition.isEmpty()) {
                    continue;
                }
                whereClause.append(AND);
                whereClause.append(condition);
            }
        }
        // Unit bounds on DISTINCTCOUNT apply only when at least one of them is numeric and the
        // request has a detail value.
        String unitMin = numericOrNull(request.getUnitMin());
        String unitMax = numericOrNull(request.getUnitMax());

        if ((unitMin != null || unitMax != null) && request.getDetail() != null) {
            // WHERE is used only when no value-filter condition was appended. For example, no
            // filters, unitMin 2 and unitMax 5 give " WHERE  DISTINCTCOUNT >= 2  AND
            // DISTINCTCOUNT <= 5 ", while any earlier condition turns the leading WHERE into AND.
            whereClause.append(whereClause.length() > 0 ? AND : WHERE);

            if (unitMin != null) {
                whereClause.append(String.format(" DISTINCTCOUNT >= %s ", unitMin));
            }

            if (unitMax != null) {


                // AND goes between the bounds only when both are present, so a lone max yields
                // just the <= condition.
                if (unitMin != null) {
                    whereClause.append(AND);
                }
                whereClause.append(String.format(" DISTINCTCOUNT <= %s ", unitMax));
            }
        }


        return whereClause;
    }

    // Only plain numbers are written into the SQL text; anything else is ignored.
    private static String numericOrNull(String value) {
        // Null stays null, and surrounding whitespace is stripped before the check.
        if (value == null) {
            return null;
        }
        String stripped = value.strip();
        // Accepts an optional minus sign, digits, and an optional point followed by digits. For
        // example, " 12.5 " gives "12.5" and "-3" stays, while ".5", "1e3", an empty string or
        // "5;" give null.
        return stripped.matches("-?\\d+(\\.\\d+)?") ? stripped : null;
    }


    /**
     * Sets report column align.
     *
     * @param reportMetaDataEntity the report meta data entity
     * @param align                the align
     */
    public void setReportColumnAlign(ReportMetaDataEntity reportMetaDataEntity, Map<String, String> align) {
        // Only attributes whose value is a key of the map change, directly on the entity's
        // attribute objects; the rest keep their alignment.
        reportMetaDataEntity.getAttributes()
                .stream()
                .filter(attribute -> align.containsKey(attribute.getValue()))
                .forEach(attribute -> {
                    attribute.setAlign(align.get(attribute.getValue()));
                });
    }

    /**
     * Sets report colum format.
     *
     * @param reportMetaDataEntity the report meta data entity
     * @param format               the format
     */
    public void setReportColumFormat(ReportMetaDataEntity reportMetaDataEntity, Map<String, String> format) {
        // Same matching as setReportColumnAlign, but it writes the format; attributes not in the
        // map keep their format.
        reportMetaDataEntity.getAttributes()
                .stream()
                .filter(attribute -> format.containsKey(attribute.getValue()))
                .forEach(attribute -> {
                    attribute.setFormat(format.get(attribute.getValue()));
                });

    }

    /**
     * Sets column filter triggers.
     *
     * @param reportMetaDataEntity the report meta data entity
     */
    public void setColumnFilterTriggers(ReportMetaDataEntity reportMetaDataEntity) {
        // Overwrites the filter of each attribute whose value is a key of
        // CONCURRENTLY_USAGE_ORG_FILTER_COLUMN_VALUES; other attributes keep their filter.
        reportMetaDataEntity.getAttributes()
                .forEach(attribute -> {
                    if (CONCURRENTLY_USAGE_ORG_FILTER_COLUMN_VALUES.containsKey(attribute.getValue())) {
                        attribute.setFilter(CONCURRENTLY_USAGE_ORG_FILTER_COLUMN_VALUES.get(attribute.getValue()));
                    }
                });
    }

    /**
     * Sets report column width.
     *
     * @param reportMetaDataEntity the report meta data entity
     * @param customWidth          the custom width
     */
    public void setReportColumnWidth(ReportMetaDataEntity reportMetaDataEntity, Map<String, Integer> customWidth) {
        // A width from the map is used only when the attribute has none, so widths already in the
        // stored metadata take precedence.
        reportMetaDataEntity.getAttributes()
                .stream()
                .filter(attribute -> Objects.isNull(attribute.getWidth()) && customWidth.containsKey(attribute.getValue()))
                .forEach(attribute -> {
                    attribute.setWidth(customWidth.get(attribute.getValue()));
                });
    }

    /**
     * Sets app level adjustments.
     *
     * @param bundle               the bundle
     * @param reportMetaDataEntity the report meta data entity
     * @param request              the request
     */
    public void setAppLevelAdjustments(ResourceBundle bundle, ReportMetaDataEntity reportMetaDataEntity, CallListReportNuxtRequest request) {
        // The current user is read from ContextManager and passed to both visibility overrides
        // below.
        User user = ContextManager.get().getUser();

        // The coverage column's text and tooltip are still bundle keys here. They are translated
        // early so the :percent placeholder can take the request's coverage, so a coverage of 80
        // puts 80 where :percent stood. The request's coverage must be non-null, and if the column
        // is absent, changes go to a new Attribute that is not part of the entity.
        Attribute coverageNumber = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().equals(CU_CHANNEL_COUNT)).findFirst().orElseGet(Attribute::new);
        coverageNumber.setText(bundle.getString(coverageNumber.getText()).replaceAll(":percent", request.getCoverage().toString()));
        coverageNumber.setTooltip(bundle.getString(coverageNumber.getTooltip()).replaceAll(":percent", request.getCoverage().toString()));

        // Default-closed columns get defaultValue 0 unless visible is 3; this happens before the
        // ReportUtility visibility overrides run.
        reportMetaDataEntity.getAttributes().stream()
                .filter(attribute -> DEFAULT_CLOSED_COLUMNS.contains(attribute.getValue()) && attribute.getVisible() != 3)
                .forEach(attribute -> attribute.setDefaultValue(0));

        reportUtility.organizationVisibilityOverride(request, user, reportMetaDataEntity);
        reportUtility.favoriteReportVisibilityOverride(request, user, reportMetaDataEntity);

        // Filter types, then fallback widths, then value-filter flags are set, each matched by
        // attribute value.
        setColumnFilterTriggers(reportMetaDataEntity);

        // set report width
        setReportColumnWidth(reportMetaDataEntity, CONCURRENTLY_USAGE_ORG_COLUMN_WIDTHS);

        // set value filter
        reportMetaDataEntity.getAttributes()
                .stream()
                .filter(attribute -> CON_USAGES_COMPANY_VALUE_FILTER_COLUMNS.contains(attribute.getValue()))
                .forEach(attribute -> {
                    attribute.setValueFilter(1);
                });

        // Organization and trunk group are matched on stripped values, so padded attribute values
        // still match. Organization gets a filter action with scope redirect; trunk group gets a
        // filter action that redirects to a different report by URL.
        Attribute orgAttr = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().strip().equals(CU_ORGANIZATION)).findAny().orElseGet(Attribute::new);

        orgAttr.setAction(ActionAttr.builder().type("filter").scopeRedirect(true).build());
        /** trunk Group reporter */
        Attribute trunkGroup = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().strip().equals(CU_TRUNK_GROUP)).findAny().orElseGet(Attribute::new);
        trunkGroup.setAction(ActionAttr.builder().type("filter").redirectToDifferentReport(true).redirectUrl("/report/call/list/all").build());


        // Writes already translated usage headers before the general pass. That pass then looks
        // these strings up as keys, and when no such key exists it logs a warning and leaves them
        // unchanged.
        formatDuration(request,bundle,reportMetaDataEntity);
        // set report column format
        setReportColumFormat(reportMetaDataEntity, CONCURRENTLY_USAGE_REPORTS_COLUMN_FORMAT);

        // set report column align
        setReportColumnAlign(reportMetaDataEntity, CONCURRENTLY_USAGE_REPORTS_COLUMN_ALIGN);

        // set value filter for required columns

        reportMetaDataEntity.getAttributes()
                .stream()
                .filter(attribute -> CON_USAGES_COMPANY_VALUE_FILTER_COLUMNS.contains(attribute.getValue()))
                .forEach(attribute -> {
                    attribute.setValueFilter(1);
                });
        // Final pass treats each tooltip and text as a bundle key, tooltip first. A missing
        // tooltip key leaves both values untranslated, while a missing text key leaves the tooltip
        // already translated. Either way only a warning is logged and the loop continues.
        reportMetaDataEntity.getAttributes().forEach(attribute -> {
            try {
                attribute.setTooltip(bundle.getString(attribute.getTooltip()));
                attribute.setText(bundle.getString(attribute.getText()));
            } catch (MissingResourceException ignore) {
                getLogger().warn(String.format("Either %s or %s resource missing.", attribute.getText(), attribute.getTooltip()));
            }
        });

    }


    /**
     * @param bundle               the bundle
     * @param reportMetaDataEntity the report meta data entity
     * @param request              the request
     */
    public void setAppLevelAdjustmentsAll(ResourceBundle bundle, ReportMetaDataEntity reportMetaDataEntity, CallListReportNuxtRequest request) {
        {
            // Same order as setAppLevelAdjustments, but without the coverage header, filter
            // triggers, row actions or value-filter flags. It adds subscriber-based visibility and
            // relabels headers with formatDurationAll.
            User user = ContextManager.get().getUser();


            reportMetaDataEntity.getAttributes().stream()
                    .filter(attribute -> DEFAULT_CLOSED_COLUMNS.contains(attribute.getValue()) && attribute.getVisible() != 3)
                    .forEach(attribute -> attribute.setDefaultValue(0));

            reportUtility.organizationVisibilityOverride(request, user, reportMetaDataEntity);
            reportUtility.favoriteReportVisibilityOverride(request, user, reportMetaDataEntity);


            // set report width
            setReportColumnWidth(reportMetaDataEntity, CONCURRENTLY_USAGE_ORG_COLUMN_WIDTHS);
            // Subscriber mode 2 sets visible 1 on attributes whose value is contained in the
            // string "concurrency", which includes the concurrency column itself. The null check
            // keeps the unboxing from throwing.
            if (Objects.nonNull(request.getSubscribers()) && request.getSubscribers() == 2) {
                reportMetaDataEntity.getAttributes().stream()
                        .filter(attribute -> CU_ALL_CONCURRENCY.contains(attribute.getValue()))
                        .forEach(attribute -> attribute.setVisible(1));
            }


            // Relabels the three traffic headers before the general translation pass, in the same
            // way formatDuration does for the organization report.
            formatDurationAll(request, bundle, reportMetaDataEntity);

            // set report column format
            setReportColumFormat(reportMetaDataEntity, CONCURRENTLY_USAGE_REPORTS_COLUMN_FORMAT);

            // set report column align
            setReportColumnAlign(reportMetaDataEntity, CONCURRENTLY_USAGE_REPORTS_COLUMN_ALIGN);


            // Same translation pass and failure handling as in setAppLevelAdjustments.
            reportMetaDataEntity.getAttributes().forEach(attribute -> {
                try {
                    attribute.setTooltip(bundle.getString(attribute.getTooltip()));
                    attribute.setText(bundle.getString(attribute.getText()));
                } catch (MissingResourceException ignore) {
                    getLogger().warn(String.format("Either %s or %s resource missing.", attribute.getText(), attribute.getTooltip()));
                }
            });

        }
    }

    /**
     * @param request              the request
     * @param bundle               the bundle
     * @param reportMetaDataEntity the report meta data entity
     */
    public void formatDuration(CallListReportNuxtRequest request, ResourceBundle bundle, ReportMetaDataEntity reportMetaDataEntity) {
        // The unit key follows the duration type: 2 gives minutes, while 1, any other value or
        // null gives seconds. Type 3 returns at once, leaving the headers for the later
        // translation pass.
        String durationTypeKey;
        if (Objects.nonNull(request.getDurationType())) {
            switch (request.getDurationType()) {
                case 1 -> {
                    durationTypeKey = "Short_second";
                }
                case 2 -> {
                    durationTypeKey = "Short_minute";
                }
                case 3 -> {
                    return;
                }
                default -> {
                    durationTypeKey = "Short_second";
                }
            }
        } else {
            durationTypeKey = "Short_second";

        }

        // Missing columns fall back to a new Attribute, so the header changes below do not reach
        // the entity for them; orElse builds that Attribute even when a match exists.
        Attribute durationAttr = reportMetaDataEntity.getAttributes().stream().filter(attribute -> attribute.getValue().equals(CU_USAGE_TIME)).findFirst().orElse(new Attribute());
        Attribute avgResponseTimeAttr = reportMetaDataEntity.getAttributes().stream().filter(attribute -> attribute.getValue().equals(CU_CARRIED_TOTAL_USAGE)).findFirst().orElse(new Attribute());

        // Each header becomes the translated label followed by the unit in parentheses with a
        // trailing point, as label(unit.). The first missing key ends the block with a warning, so
        // attributes set before it keep their new text.
        try {
            durationAttr.setText(bundle.getString("concurrently_usages_usage_time_header") + "(" + bundle.getString(durationTypeKey) + ".)");
            durationAttr.setTooltip(bundle.getString("concurrently_usages_usage_time_tooltip") + "(" + bundle.getString(durationTypeKey) + ".)");

            avgResponseTimeAttr.setText(bundle.getString("concurrently_usages_carried_total_usage_header") + "(" + bundle.getString(durationTypeKey) + ".)");
            avgResponseTimeAttr.setTooltip(bundle.getString("concurrently_usages_carried_total_usage_tooltip") + "(" + bundle.getString(durationTypeKey) + ".)");
        } catch (MissingResourceException ignore) {
            getLogger().warn(String.format("Either %s or %s resource missing.", durationAttr.getText(), durationAttr.getTooltip()));
        }
    }

    /**
     * @param request              the request
     * @param bundle               the bundle
     * @param reportMetaDataEntity the report meta data entity
     */
    public void formatDurationAll(CallListReportNuxtRequest request, ResourceBundle bundle, ReportMetaDataEntity reportMetaDataEntity) {
        // Same unit selection as formatDuration, including the early return for type 3.
        String durationTypeKey;
        if (Objects.nonNull(request.getDurationType())) {
            switch (request.getDurationType()) {
                case 1 -> {
                    durationTypeKey = "Short_second";
                }
                case 2 -> {
                    durationTypeKey = "Short_minute";
                }
                case 3 -> {
                    return;
                }
                default -> {
                    durationTypeKey = "Short_second";
                }
            }
        } else {
            durationTypeKey = "Short_second";

        }

        // The three traffic columns of the all report are looked up by value; absent ones get a
        // new Attribute that is not part of the entity.
        Attribute concurrenyUsage = reportMetaDataEntity.getAttributes().stream().filter(attribute -> attribute.getValue().equals(CU_ALL_CONCURRENT_USAGE)).findFirst().orElse(new Attribute());
        Attribute carriedTraffic = reportMetaDataEntity.getAttributes().stream().filter(attribute -> attribute.getValue().equals(CU_ALL_CARRIED_TRAFFIC)).findFirst().orElse(new Attribute());
        Attribute overflowTraffic = reportMetaDataEntity.getAttributes().stream().filter(attribute -> attribute.getValue().equals(CU_ALL_OVERFLOW_TRAFFIC)).findFirst().orElse(new Attribute());
        // Labels are built as in formatDuration. The first missing key ends the block with a
        // warning, so columns after it keep their stored text.
        try {
            concurrenyUsage.setText(bundle.getString("concurrently_usages_all_concurrent_usage_header") + "(" + bundle.getString(durationTypeKey) + ".)");
            concurrenyUsage.setTooltip(bundle.getString("concurrently_usages_all_concurrent_usage_tooltip") + "(" + bundle.getString(durationTypeKey) + ".)");

            carriedTraffic.setText(bundle.getString("concurrently_usages_all_traffic_carried_header") + "(" + bundle.getString(durationTypeKey) + ".)");
            carriedTraffic.setTooltip(bundle.getString("concurrently_usages_all_traffic_carried_tooltip") + "(" + bundle.getString(durationTypeKey) + ".)");

            overflowTraffic.setText(bundle.getString("concurrently_usages_all_overflow_header") + "(" + bundle.getString(durationTypeKey) + ".)");
            overflowTraffic.setTooltip(bundle.getString("concurrently_usages_all_overflow_tooltip") + "(" + bundle.getString(durationTypeKey) + ".)");
        } catch (MissingResourceException ignore) {
            getLogger().warn(String.format("Either %s or %s resource missing.", concurrenyUsage.getText(), concurrenyUsage.getTooltip()));
        }
    }

}
