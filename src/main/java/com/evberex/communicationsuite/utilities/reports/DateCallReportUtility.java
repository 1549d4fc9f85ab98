/*
 * Shapes the date-based call report. It adjusts the report's column metadata (widths, formats,
 * alignment, filter triggers, translated headers and custom columns) and builds SQL fragments
 * (WHERE conditions, row and row-detail grouping expressions and the joins they need) from a
 * CallListReportNuxtRequest. setAppLevelAdjustments is the metadata entry point: it normalizes the
 * request's detail and hides count columns the chosen date period cannot fill. It then runs the
 * format helpers before translating every header through the ResourceBundle and appending up to
 * five custom columns. The static SQL builders share the column-key maps declared at the top, so a
 * key such as callCount must name the same column in the filter map, the formula maps and the
 * metadata attributes.
 */
package com.evberex.communicationsuite.utilities.reports;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.entities.reports.ActionAttr;
import com.evberex.communicationsuite.models.entities.reports.Attribute;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.reports.Breakdown;
import com.evberex.communicationsuite.models.reports.ValueFilters;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.services.reports.grid.summary.SummaryDateCallService;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.math.BigDecimal;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

import static java.util.Map.entry;

/**
 * Spring bean for the instance methods that edit metadata and read resource bundles; the SQL
 * builders are static and need no instance.
 */
@Component
public class DateCallReportUtility implements LoggerSupport {

    /**
     * SQL keywords are padded with spaces on both sides so fragments can be concatenated directly;
     * the doubled spaces this produces do not change the SQL.
     */
    private static final String WHERE = " WHERE ";
    private static final String BETWEEN = " BETWEEN ";
    private static final String NOT_BETWEEN = " NOT BETWEEN ";
    private static final String AND = " AND ";
    private static final String OR = " OR ";
    /**
     * Column keys shared by the request, the metadata attributes (Attribute.getValue()) and every
     * map below.
     */
    public static final String TIME_INTERVAL = "timeInterval";
    public static final String DATE_CALLCOUNT = "callCount";
    public static final String DATE_LEGCOUNT = "legCount";
    public static final String DATE_DURATION = "duration";
    public static final String DATE_COST = "cost";
    public static final String DATE_DAY_COUNT = "dayCount";
    public static final String DATE_MONTH_COUNT = "monthCount";
    public static final int LESSER1DAY = 1;
    public static final int LESSER1MONTH = 2;
    public static final int LESSER1YEAR = 3;
    public static final int GREATER1YEAR = 4;
    public static final String FORMAT_STRING_VALUE = "string";
    public static final String ALIGN_LEFT_VALUE = "left";
    public static final String VALUE_FILTER_COLUMN_VALUE = "value-filters";
    /**
     * Date-period groups. A period in SUB_DETAILS_BY_DATE_RANGES allows monthCount filters, and
     * one in SUB_DETAILS_BY_DATE_COUNT allows dayCount filters. So "days" gets dayCount but not
     * monthCount, while "hours" gets neither.
     */
    public static final List<String> SUB_DETAILS_BY_HOURS_RANGES = List.of("hours");
    public static final List<String> SUB_DETAILS_BY_DAYS_RANGES = List.of("days");
    public static final List<String> SUB_DETAILS_BY_DATE_RANGES = List.of("quarters", "months", "years");
    public static final List<String> SUB_DETAILS_BY_MONTH_RANGES = List.of("quarters", "years");
    public static final List<String> SUB_DETAILS_BY_DATE_COUNT = List.of("quarters", "months", "years", "days");
    public static final List<String> SUB_DETAILS_BY_NUMBER_RANGES = List.of("duration", "ringDuration", "totalDuration", "hours");
    /**
     * Only timeInterval is always forced to the string format; duration gets it through the next
     * map only when durationType is 3 (see setReportColumnFormat).
     */
    public static final Map<String, String> DATE_CALL_REPORT_COLUMN_FORMAT = Map.ofEntries(
            entry(TIME_INTERVAL, FORMAT_STRING_VALUE)
    );

    public static final Map<String, String> DATE_CALL_REPORT_DURATION_COLUMN_FORMAT = Map.ofEntries(
            entry(DATE_DURATION, FORMAT_STRING_VALUE)
    );

    public static final Map<String, String> DATE_CALL_REPORT_COLUMN_ALIGN = Map.ofEntries(
            entry(TIME_INTERVAL, ALIGN_LEFT_VALUE)
    );
    /**
     * Every metric column, including the two date counts, gets the value-filters trigger;
     * setColumnFilterTriggers copies it onto matching attributes regardless of date period.
     */
    public static final Map<String, String> DATE_CALL_FILTER_COLUMN_VALUES = Map.ofEntries(
            entry(DATE_CALLCOUNT, VALUE_FILTER_COLUMN_VALUE),
            entry(DATE_LEGCOUNT, VALUE_FILTER_COLUMN_VALUE),
            entry(DATE_DURATION, VALUE_FILTER_COLUMN_VALUE),
            entry(DATE_COST, VALUE_FILTER_COLUMN_VALUE),
            entry(DATE_DAY_COUNT, VALUE_FILTER_COLUMN_VALUE),
            entry(DATE_MONTH_COUNT, VALUE_FILTER_COLUMN_VALUE)
    );

    /**
     * Default widths, applied by setReportColumnWidth only to attributes whose width is still
     * null; dayCount and monthCount have no default here.
     */
    public static final Map<String, Integer> DATE_CALL_COLUMN_WIDTHS = Map.ofEntries(
            entry(TIME_INTERVAL, 180),
            entry(DATE_CALLCOUNT, 140),
            entry(DATE_DURATION, 120),
            entry(DATE_LEGCOUNT, 140),
            entry(DATE_COST, 140)
    );

    /**
     * Translates a value-filter key into the SQL column it filters. The optional1 to optional5
     * keys map to themselves and match the custom column values appended at the end of
     * setAppLevelAdjustments, which caps them at five.
     */
    public static final Map<String, String> DATE_CALL_VALUE_FILTER_KEY_SQL_COLUMN_NAME_MAP = Map.ofEntries(
            entry(DATE_CALLCOUNT, " CALLCOUNT "),
            entry(DATE_LEGCOUNT, " TOTALLEGS "),
            entry(DATE_DURATION, " TOTALDURATIONS "),
            entry(DATE_COST, " TOTALCOSTS "),
            entry(DATE_MONTH_COUNT, " MONTHCOUNT "),
            entry(DATE_DAY_COUNT, " DAYCOUNT "),
            entry("optional1", "optional1"),
            entry("optional2", "optional2"),
            entry("optional3", "optional3"),
            entry("optional4", "optional4"),
            entry("optional5", "optional5")
    );

    /**
     * Decimal casts of the aggregate columns; casting to DECIMAL(19,2) makes arithmetic between
     * these expressions decimal rather than integer.
     */
    public static final Map<String, String> DATE_CALL_ALL_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP = Map.ofEntries(
            entry(DATE_CALLCOUNT, " CAST(CALLCOUNT AS DECIMAL(19,2)) "),
            entry(DATE_LEGCOUNT, " CAST(TOTALLEGS AS DECIMAL(19,2)) "),
            entry(DATE_DURATION, " CAST(TOTALDURATIONS AS DECIMAL(19,2)) "),
            entry(DATE_COST, " CAST(TOTALCOSTS AS DECIMAL(19,2)) "),
            entry(DATE_MONTH_COUNT, " CAST(MONTHCOUNT AS DECIMAL(19,2)) "),
            entry(DATE_DAY_COUNT, " CAST(DAYCOUNT AS DECIMAL(19,2)) ")
    );

    /**
     * SUM(...) OVER() with an empty window repeats the total of all result rows on every row,
     * giving a grand total without a separate query.
     */
    public static final Map<String, String> DATE_CALL_ALL_GRAND_TOTAL_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP = Map.ofEntries(
            entry(DATE_CALLCOUNT, " SUM(CALLCOUNT) OVER() "),
            entry(DATE_LEGCOUNT, " SUM(TOTALLEGS) OVER() "),
            entry(DATE_DURATION, " SUM(TOTALDURATIONS) OVER() "),
            entry(DATE_COST, " SUM(TOTALCOSTS) OVER() "),
            entry(DATE_MONTH_COUNT, " SUM(MONTHCOUNT) OVER() "),
            entry(DATE_DAY_COUNT, " SUM(DAYCOUNT) OVER() ")
    );


    /**
     * Same casts as the map above, but over the *DETAIL columns used when rows are broken down by
     * a detail; the next map gives their grand totals.
     */
    public static final Map<String, String> DATE_CALL_ALL_ROW_DETAILS_DETIAL_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP = Map.ofEntries(
            entry(DATE_CALLCOUNT, " CAST(CALLCOUNTDETAIL AS DECIMAL(19,2)) "),
            entry(DATE_LEGCOUNT, " CAST(LEGCOUNTDETAIL AS DECIMAL(19,2)) "),
            entry(DATE_DURATION, " CAST(DURATIONDETAIL AS DECIMAL(19,2)) "),
            entry(DATE_COST, " CAST(COSTDETAIL AS DECIMAL(19,2)) "),
            entry(DATE_MONTH_COUNT, " CAST(MONTHCOUNTDETAIL AS DECIMAL(19,2)) "),
            entry(DATE_DAY_COUNT, " CAST(DAYCOUNTDETAIL AS DECIMAL(19,2)) ")
    );

    public static final Map<String, String> DATE_CALL_ALL_ROW_DETAILS_GRAND_TOTAL_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP = Map.ofEntries(
            entry(DATE_CALLCOUNT, " SUM(CALLCOUNTDETAIL) OVER() "),
            entry(DATE_LEGCOUNT, " SUM(LEGCOUNTDETAIL) OVER() "),
            entry(DATE_DURATION, " SUM(DURATIONDETAIL) OVER() "),
            entry(DATE_COST, " SUM(COSTDETAIL) OVER() "),
            entry(DATE_MONTH_COUNT, " SUM(MONTHCOUNTDETAIL) OVER() "),
            entry(DATE_DAY_COUNT, " SUM(DAYCOUNTDETAIL) OVER() ")
    );

    public static final Map<String, String> DATE_DATA_TYPE_MAP = Map.ofEntries(
            entry(DATE_DURATION, DATE_DURATION),
            entry(DATE_COST, "double")
    );


    /**
     * Builds the export cell style for each column. Duration is first set to INTEGER and then
     * overwritten by durationType: 2 selects FLOAT, 3 selects DURATION_SEC_TO_HH_MM_SS, and any
     * other value or null keeps INTEGER. monthCount is exported as FLOAT while dayCount stays
     * INTEGER.
     */
    public static Map<String, ExportCellFormatEnums> getCallDateExportStyleMap(CallListReportNuxtRequest request) {
        Map<String, ExportCellFormatEnums> mapExportCell = new HashMap<>();
        mapExportCell.put(DATE_CALLCOUNT, ExportCellFormatEnums.INTEGER);
        mapExportCell.put(DATE_LEGCOUNT, ExportCellFormatEnums.INTEGER);
        mapExportCell.put(DATE_DURATION, ExportCellFormatEnums.INTEGER);
        mapExportCell.put(DATE_COST, ExportCellFormatEnums.FLOAT);
        mapExportCell.put(DATE_DAY_COUNT, ExportCellFormatEnums.INTEGER);
        mapExportCell.put(DATE_MONTH_COUNT, ExportCellFormatEnums.FLOAT);
        if (Objects.nonNull(request.getDurationType())) {
            if (request.getDurationType().equals(2)) {
                mapExportCell.put(DATE_DURATION, ExportCellFormatEnums.FLOAT);
            } else if (request.getDurationType().equals(3)) {
                mapExportCell.put(DATE_DURATION, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS);
            } else
                mapExportCell.put(DATE_DURATION, ExportCellFormatEnums.INTEGER);
        } else
            mapExportCell.put(DATE_DURATION, ExportCellFormatEnums.INTEGER);
        return mapExportCell;
    }

    public void setReportColumnWidth(ReportMetaDataEntity reportMetaDataEntity, Map<String, Integer> customWidth) {
        // Only fills widths that are still null, so a width already present in the metadata wins
        // over the map; attributes whose value is not a map key are left alone.
        reportMetaDataEntity.getAttributes().stream()
                .filter(attribute -> Objects.isNull(attribute.getWidth()) && customWidth.containsKey(attribute.getValue()))
                .forEach(attribute -> attribute.setWidth(customWidth.get(attribute.getValue())));
    }
    
    public void setColumnFilterTriggers(ReportMetaDataEntity reportMetaDataEntity) {
        // Overwrites any existing filter on the six metric columns with value-filters; other
        // attributes keep theirs.
        reportMetaDataEntity.getAttributes().forEach(attribute -> {
            if (DATE_CALL_FILTER_COLUMN_VALUES.containsKey(attribute.getValue())) {
                attribute.setFilter(DATE_CALL_FILTER_COLUMN_VALUES.get(attribute.getValue()));
            }
        });
    }
    
    /**
     * timeInterval always gets the string format. Duration gets it only for durationType 3, the
     * same case that formatDuration leaves unlabeled and that the export map styles with
     * DURATION_SEC_TO_HH_MM_SS.
     */
    public void setReportColumnFormat(ReportMetaDataEntity reportMetaDataEntity, CallListReportNuxtRequest request){
        reportMetaDataEntity.getAttributes().stream()
                .filter(attribute -> DATE_CALL_REPORT_COLUMN_FORMAT.containsKey(attribute.getValue()))
                .forEach(attribute -> attribute.setFormat(DATE_CALL_REPORT_COLUMN_FORMAT.get(attribute.getValue())));
        if(Objects.nonNull(request.getDurationType()) && request.getDurationType().equals(3)){
            reportMetaDataEntity.getAttributes().stream()
                    .filter(attribute -> DATE_CALL_REPORT_DURATION_COLUMN_FORMAT.containsKey(attribute.getValue()))
                    .forEach(attribute -> attribute.setFormat(DATE_CALL_REPORT_DURATION_COLUMN_FORMAT.get(attribute.getValue())));
        }
    }
    
    /**
     * Applies the map's alignment to each matching attribute, replacing any alignment it already
     * had.
     */
    public void setReportColumnAlign(ReportMetaDataEntity reportMetaDataEntity, Map<String, String> customAlign) {
        reportMetaDataEntity.getAttributes().stream()
                .filter(attribute -> customAlign.containsKey(attribute.getValue()))
                .forEach(attribute -> attribute.setAlign(customAlign.get(attribute.getValue())));
    }
    
    /**
     * Appends the unit to the duration header and tooltip. durationType 2 uses the Short_minute
     * key, 3 returns at once and leaves the header as is, and any other value, including null,
     * uses Short_second. If the header resolves to "Duration" and the unit to "sec", the text
     * becomes "Duration(sec.)".
     */
    public void formatDuration(CallListReportNuxtRequest request, ResourceBundle bundle, ReportMetaDataEntity reportMetaDataEntity) {
        String durationTypeKey;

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

        // When no attribute has value duration, a new detached Attribute receives the labels, so
        // the method then has no visible effect.
        var durationAttr = reportMetaDataEntity.getAttributes().stream()
                .filter(attribute -> attribute.getValue().equals("duration"))
                .findFirst().orElse(new Attribute());

        // The tooltip is set only if the text lookup succeeded. On a missing key the exception is
        // caught, and the warning shows the attribute's current text and tooltip, not the missing
        // key. The composed text is later tried as a bundle key by the translation loop in
        // setAppLevelAdjustments.
        try {
            durationAttr.setText(bundle.getString("call_list_date_header_duration") + "("
                    + bundle.getString(durationTypeKey) + ".)");
            durationAttr.setTooltip(bundle.getString("call_list_date_tooltip_duration") + "("
                    + bundle.getString(durationTypeKey) + ".)");
        } catch (MissingResourceException ignore) {
            getLogger().warn(String.format("Either %s or %s resource missing.", durationAttr.getText(), durationAttr.getTooltip()));
        }
    }
    
    /**
     * Chooses the timeInterval header from the span of the requested range when no date period is
     * set. The range comes from dateStart/dateEnd and falls back to the first entry of dateRanges,
     * so one of the two must be present. ReportHelper.getFlag classifies the range, and each flag
     * then picks a label by comparing the year, month and day of the two ends.
     */
    public void formatTimeInterval(CallListReportNuxtRequest request, ResourceBundle bundle, ReportMetaDataEntity reportMetaDataEntity) throws ParseException {
        var timeIntervalAttr = reportMetaDataEntity.getAttributes().stream()
                .filter(attribute -> attribute.getValue().equals("timeInterval"))
                .findFirst().orElse(new Attribute());
        try {
            String startDate = Objects.isNull(request.getDateStart()) ? request.getDateRanges().get(0).getStartDate() : request.getDateStart();
            String endDate = Objects.isNull(request.getDateEnd()) ? request.getDateRanges().get(0).getEndDate() : request.getDateEnd();
            Integer flag = ReportHelper.getFlag(startDate, endDate);
            // Flag 1 gives Hour when both ends fall on the same day and Day_Hour otherwise. Flag 2
            // gives Month_Day within one year and Date across years. Flag 3 gives Month within one
            // year and Year_Month across years. Any other flag gives Year.
            switch (flag) {
                case 1:
                    if (ReportHelper.getYear(startDate).equals(ReportHelper.getYear(endDate)) && ReportHelper.getMonth(startDate).equals(ReportHelper.getMonth(endDate)) &&
                            ReportHelper.getDay(startDate).equals(ReportHelper.getDay(endDate))) {
                        timeIntervalAttr.setText(bundle.getString("Hour"));
                        timeIntervalAttr.setTooltip(bundle.getString("Hour"));
                    } else {
                        timeIntervalAttr.setText(bundle.getString("Day_Hour"));
                        timeIntervalAttr.setTooltip(bundle.getString("Day_Hour"));
                    }
                    break;
                case 2:
                    if (!ReportHelper.getYear(startDate).equals(ReportHelper.getYear(endDate))) {
                        timeIntervalAttr.setText(bundle.getString("Date"));
                        timeIntervalAttr.setTooltip(bundle.getString("Date"));
                    } else {
                        timeIntervalAttr.setText(bundle.getString("Month_Day"));
                        timeIntervalAttr.setTooltip(bundle.getString("Month_Day"));
                    }
                    break;
                case 3:
                    if (ReportHelper.getYear(startDate).equals(ReportHelper.getYear(endDate))) {
                        timeIntervalAttr.setText(bundle.getString("Month"));
                        timeIntervalAttr.setTooltip(bundle.getString("Month"));
                    } else {
                        timeIntervalAttr.setText(bundle.getString("Year_Month"));
                        timeIntervalAttr.setTooltip(bundle.getString("Year_Month"));
                    }
                    break;
                default:
                    timeIntervalAttr.setText(bundle.getString("Year"));
                    timeIntervalAttr.setTooltip(bundle.getString("Year"));
                    break;
            }
        } catch (MissingResourceException ignore) {
            // Each branch sets text and tooltip from the same key, so a missing key leaves both
            // unchanged; the warning shows their current values.
            getLogger().warn(String.format("Either %s or %s resource missing.", timeIntervalAttr.getText(), timeIntervalAttr.getTooltip()));
        }
    }
    
    /**
     * Chooses the timeInterval header from an explicit date period: hours, days, months and
     * quarters each have their own key, and every other value, including years, falls to Year. A
     * null period would throw NullPointerException from the string switch, so
     * setAppLevelAdjustments calls this only when the period is set.
     */
    public void formatTimeIntervalForDatePeriod(CallListReportNuxtRequest request, ResourceBundle bundle, ReportMetaDataEntity reportMetaDataEntity) {
        var timeIntervalAttr = reportMetaDataEntity.getAttributes().stream()
                .filter(attribute -> attribute.getValue().equals("timeInterval"))
                .findFirst().orElse(new Attribute());

        try {
            String datePeriod = request.getDatePeriod();
            switch (datePeriod) {
                case "hours" -> {
                    timeIntervalAttr.setText(bundle.getString("Hour"));
                    timeIntervalAttr.setTooltip(bundle.getString("Hour"));
                }
                case "days" -> {
                    timeIntervalAttr.setText(bundle.getString("Days_of_week"));
                    timeIntervalAttr.setTooltip(bundle.getString("Days_of_week"));
                }
                case "months" -> {
                    timeIntervalAttr.setText(bundle.getString("Month"));
                    timeIntervalAttr.setTooltip(bundle.getString("Month"));
                }
                case "quarters" -> {
                    timeIntervalAttr.setText(bundle.getString("Quearters_of_year"));
                    timeIntervalAttr.setTooltip(bundle.getString("Quearters_of_year"));
                }
                default -> {
                    timeIntervalAttr.setText(bundle.getString("Year"));
                    timeIntervalAttr.setTooltip(bundle.getString("Year"));
                }
            }
        } catch (MissingResourceException ignore) {
            getLogger().warn(String.format("Either %s or %s resource missing.", timeIntervalAttr.getText(), timeIntervalAttr.getTooltip()));
        }
    }
    
    /**
     * Builds the WHERE clause for the value filters plus the distinct-count range. The shared
     * filter map is immutable, so it is copied into a LinkedHashMap before keys are removed.
     * ReportUtility.getValidValueFilters then sees only the keys the period can use, and each
     * remaining filter becomes one condition joined by AND.
     */
    public static StringBuilder unitMinMaxValueFilterWhereClause(CallListReportNuxtRequest request) {
        StringBuilder whereClause = new StringBuilder();
        Map<String, String> valueFilterSqlMap = new LinkedHashMap<>(DATE_CALL_VALUE_FILTER_KEY_SQL_COLUMN_NAME_MAP);
        // With no period or with hours, neither monthCount nor dayCount is allowed. Otherwise
        // monthCount is kept only for quarters, months and years, and dayCount stays for every
        // other period, so days keeps dayCount only.
        if(Objects.isNull(request.getDatePeriod()) || SUB_DETAILS_BY_HOURS_RANGES.contains(request.getDatePeriod())) {
            valueFilterSqlMap.remove(DATE_MONTH_COUNT);
            valueFilterSqlMap.remove(DATE_DAY_COUNT);
        } else {
            if (!SUB_DETAILS_BY_DATE_RANGES.contains(request.getDatePeriod())) {
                valueFilterSqlMap.remove(DATE_MONTH_COUNT);
            }
        }
        List<ValueFilters> valueFilters = ReportUtility.getValidValueFilters(request, valueFilterSqlMap);

        // Filters callCount 3..8 and cost 1..5 give WHERE CALLCOUNT BETWEEN 3 AND 8 AND TOTALCOSTS
        // BETWEEN 1 AND 5 (with extra spaces); an empty list leaves the builder empty.
        if (!valueFilters.isEmpty()) {
            whereClause.append(WHERE);
            for (int i = 0; i < valueFilters.size(); i++) {
                ValueFilters valueFilter = valueFilters.get(i);
                if (i > 0) {
                    whereClause.append(AND);
                }
                whereClause.append(getValueFilterCondition(request, valueFilter));
            }
        }

        String unitMin = request.getUnitMin();
        String unitMax = request.getUnitMax();

        // The DISTINCTCOUNT range applies only when a detail is set and at least one bound is
        // given. The group is prefixed with AND and wrapped in parentheses so it combines as a
        // single condition. Bounds pass through toNumericLiteral, so non-numeric text throws
        // NumberFormatException.
        if ((unitMin != null || unitMax !=null) && request.getDetail() != null) {
            whereClause.append(AND);

            // The not-pattern case keeps the values outside the range. Min 5 and max 10 give
            // (DISTINCTCOUNT < 5 OR DISTINCTCOUNT > 10), only min 5 gives (DISTINCTCOUNT < 5), and
            // only max 10 gives (DISTINCTCOUNT > 10).
            if (Objects.nonNull(request.getNotPattern()) && request.getNotPattern()) {
                if (unitMin != null) {
                    whereClause.append(String.format(" (DISTINCTCOUNT < %s ", toNumericLiteral(unitMin)));
                    if (unitMax == null) {
                        whereClause.append(" ) ");
                    }
                }
                if (unitMax != null) {
                    if (unitMin != null) {
                        whereClause.append(OR);
                    } else {
                        whereClause.append(" ( ");
                    }
                    whereClause.append(String.format(" DISTINCTCOUNT > %s ", toNumericLiteral(unitMax)));
                    whereClause.append(" ) ");
                }
            } else {
                // The normal case keeps the values inside the range: min 5 and max 10 give
                // (DISTINCTCOUNT >= 5 AND DISTINCTCOUNT <= 10). The opening parenthesis is written
                // by whichever bound comes first and closed after the last one.
                if (unitMax == null) {
                    whereClause.append(String.format(" (DISTINCTCOUNT >= %s ", toNumericLiteral(unitMin)))
                            .append(" ) ");
                } else {
                    if (unitMin != null) {
                        whereClause.append(String.format(" (DISTINCTCOUNT >= %s ", toNumericLiteral(unitMin)));
                    }
                }
                if (unitMax != null) {
                    if (unitMin != null) {
                        whereClause.append(AND);
                    } else {
                        whereClause.append(" ( ");
                    }
                    whereClause.append(String.format(" DISTINCTCOUNT <= %s ", toNumericLiteral(unitMax)))
                            .append(" ) ");
                }
            }
        }

        return whereClause;
    }
    
    /**
     * Turns one value filter into a SQL condition on the column mapped from its key. The four
     * fixed metrics always qualify. dayCount qualifies only for periods in
     * SUB_DETAILS_BY_DATE_COUNT, monthCount only for SUB_DETAILS_BY_DATE_RANGES, and optionalN
     * only when the request has custom column definitions. Anything else yields 1=1, which is true
     * for every row, so the caller's AND chain stays valid.
     */
    public static String getValueFilterCondition(CallListReportNuxtRequest request, ValueFilters valueFilter) {
        String column = valueFilter.getColumn();
        String min = valueFilter.getMin();
        String max = valueFilter.getMax();
        String sqlColumnName = DATE_CALL_VALUE_FILTER_KEY_SQL_COLUMN_NAME_MAP.get(column);

        // callCount 3..8 gives CALLCOUNT BETWEEN 3 AND 8, and with not-pattern CALLCOUNT NOT
        // BETWEEN 3 AND 8. A not-pattern filter whose max is null or empty becomes CALLCOUNT != 3.
        Function<Boolean, String> buildCondition = (isNotPattern) -> {
            if (!isNotPattern) {
                return String.format("%s %s %s %s %s", sqlColumnName, BETWEEN, min, AND, max);
            } else {
                if (max == null || max.isEmpty()) {
                    return String.format("%s %s %s", sqlColumnName, " != ", min);
                } else {
                    return String.format("%s %s %s %s %s", sqlColumnName, NOT_BETWEEN, min, AND, max);
                }
            }
        };

        switch (column) {
            case DATE_CALLCOUNT, DATE_COST, DATE_LEGCOUNT, DATE_DURATION -> {
                return buildCondition.apply(valueFilter.isNotPattern());
            }
            default -> {
                if (Objects.nonNull(request.getDatePeriod())) {
                    if ((SUB_DETAILS_BY_DATE_COUNT.contains(request.getDatePeriod()) && column.equals(DATE_DAY_COUNT)) ||
                            (SUB_DETAILS_BY_DATE_RANGES.contains(request.getDatePeriod()) && column.equals(DATE_MONTH_COUNT))) {
                        return buildCondition.apply(valueFilter.isNotPattern());
                    }
                }
                if (request.isHasCustomColumnDefinitions() && column.startsWith("optional")) {
                    return buildCondition.apply(valueFilter.isNotPattern());
                }
            }
        }
        return "1=1";
    }
    
    /**
     * Picks the SQL expression that labels each result row. Without a date period, rows are
     * grouped by user title, with '-' for a null or empty title. The date parts read d.Date and
     * the weekday reads STARTDATETIME, so the enclosing query must expose those names. An unknown
     * period yields a single space.
     */
    public static String getRowColumnName(CallListReportNuxtRequest request) {
        if (request.getDatePeriod() == null) {
            return " CASE WHEN u.TITLE IS NULL OR u.TITLE = '' THEN '-' ELSE u.TITLE END ";
        }

        return switch (request.getDatePeriod()) {
            case "days" ->
                    " CASE WHEN STARTDATETIME IS NULL THEN '-' ELSE DATENAME(weekday, STARTDATETIME) END ";
            case "months" -> " DATEPART(MONTH, d.Date) ";
            case "quarters" -> " DATEPART(QUARTER, d.Date) ";
            // Hours build a CASE over time-of-day bands from the request's date breakdown list.
            case "hours" -> prepareQueryStringForRowColumn(request.getDateBreakdownList());
            case "years" -> " DATEPART(YEAR, d.Date) ";
            default -> " ";
        };
    }
    
    /**
     * Turns hour breakdowns into contiguous time bands: each band starts where the previous one
     * ended, beginning at 00:00:00, and a max of 24 closes at 23:59:59. Maxes 6, 12, 24 with
     * indexes a, b, c give 00:00:00–06:00:00 → a, 06:00:00–12:00:00 → b, 12:00:00–23:59:59 → c,
     * and anything else is 'Other'. BETWEEN is inclusive and CASE takes the first match, so a time
     * exactly on a boundary goes to the earlier band.
     */
    private static String prepareQueryStringForRowColumn(List<Breakdown> breakdownList) {
        StringBuilder query = new StringBuilder(" CASE ");
        AtomicInteger previousMax = new AtomicInteger(0);

        // drop breakdowns whose upper bound is not a valid hour
        breakdownList.removeIf(b -> {
            try {
                return Integer.parseInt(b.getMax()) > 24;
            } catch (NumberFormatException e) {
                return true;
            }
        });

        // Entries were removed from the list passed in rather than from a copy, so the caller sees
        // the shorter list; every remaining max parses as an integer of at most 24.
        breakdownList.forEach(breakdown -> {
            String min = String.format("%02d:00:00", previousMax.get());
            String max = Objects.equals(breakdown.getMax(), "24") ? "23:59:59" : String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));
            query.append(" WHEN CAST(STARTDATETIME AS TIME) BETWEEN '").append(min)
                    .append("' AND '")
                    .append(max).append("'")
                    .append(" THEN '").append(escapeTextLiteral(breakdown.getIndex())).append("' ");
            // This max becomes the next band's start; a mutable holder is needed because the
            // lambda cannot reassign a captured local variable.
            previousMax.set(Integer.parseInt(breakdown.getMax()));
        });

        query.append(" ELSE 'Other' END ");
        return query.toString();
    }

    /**
     * Parses the text as a BigDecimal and prints it without an exponent, so only a plain number is
     * written into the SQL. Surrounding whitespace is trimmed, and non-numeric text throws
     * NumberFormatException. A null value becomes the text "null" and fails too.
     */
    private static String toNumericLiteral(Object value) {
        return new BigDecimal(String.valueOf(value).trim()).toPlainString();
    }

    /**
     * Doubles single quotes so the value stays inside a single-quoted SQL string literal; it's
     * becomes it''s.
     */
    private static String escapeTextLiteral(Object value) {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Returns the report title for the date period; any other value gives an empty string, and a
     * null period throws NullPointerException from the switch.
     */
    public String getDateReportMetaName(CallListReportNuxtRequest request, ResourceBundle bundle){
        return switch (request.getDatePeriod()) {
            case "hours" -> bundle.getString("Call_list_date_by_hours");
            case "days" -> bundle.getString("Call_list_date_by_days");
            case "months" -> bundle.getString("Call_list_date_by_months");
            case "quarters" -> bundle.getString("Call_list_date_by_quarters");
            case "years" -> bundle.getString("Call_list_date_by_years");
            default -> "";
        };
    }

    /**
     * Picks the SQL expression for the second grouping level. The expressions use aliases (u, UT,
     * nn, nh) that getRowDetailTableJoin adds for the same detail and direction, plus columns such
     * as COMPANYNAME or d.Date that the enclosing query must supply. A null detail falls back to
     * the title expression. Any unlisted detail, including noteHeader, gives the call note header,
     * with 'without_call_note' when the note id is null or 0.
     */
    public static String getRowDetailColumnName(CallListReportNuxtRequest request, String direction) {
        if (request.getDetail() == null) {
            return " CASE WHEN u.TITLE IS NULL OR u.TITLE = '' THEN '-' ELSE u.TITLE END ";
        }

        return switch (request.getDetail()) {
            case "title" -> " CASE WHEN u.TITLE IS NULL OR u.TITLE = '' THEN '-' ELSE u.TITLE END ";
            case "userType" -> "CASE WHEN UT.TYPENAME IS NULL OR UT.TYPENAME = '' THEN '-' ELSE UT.TYPENAME END ";
            case "duration" -> prepareBreakdownQueryStringForRowDetailColumn(request.getBreakdownList(), DATE_DURATION);
            case "ringDuration" -> prepareBreakdownQueryStringForRowDetailColumn(request.getBreakdownList(), "ringDuration");
            case "totalDuration" -> prepareBreakdownQueryStringForRowDetailColumn(request.getBreakdownList(), "totalDuration");
            case "companies" -> " COMPANYNAME ";
            case "sites" -> " SITENAME ";
            case "departments" -> " DEPARTMENTNAME ";
            case "personnel" -> " FIRSTNAME ";
            case "days" ->
                    " CASE WHEN STARTDATETIME IS NULL THEN '-' ELSE DATENAME(weekday, STARTDATETIME) END ";
            case "months" -> " DATEPART(MONTH, d.Date) ";
            case "quarters" -> " DATEPART(QUARTER, d.Date) ";
            case "hours" -> prepareBreakdownQueryStringForRowDetailColumn(request.getBreakdownList(), "hours");
            // Call type and call direction depend on which call table the direction refers to, so
            // the direction is passed on.
            case "callType" -> getCallTypeBreakdown(direction);
            case "years" -> " DATEPART(YEAR, d.Date) ";
            case "callDir" -> getCallDirectionBreakdown(request, direction);
            default ->
                    " CASE WHEN nn.NOTEID IS NULL OR nn.NOTEID = 0 THEN 'without_call_note' ELSE nh.HEADER END ";
        };
    }
    
    /**
     * Chooses the call type expression by direction: the oc or ic table's CALLTYPE cast to text,
     * or, for internal calls, one of two labels depending on whether the starter and end company
     * ids match. An unknown direction yields an empty string, and a null direction throws
     * NullPointerException.
     */
    public static String getCallTypeBreakdown(String direction) {
        return switch (direction) {
            case "OUTGOING" -> " CAST(oc.CALLTYPE AS NVARCHAR) ";
            case "INCOMING" -> " CAST(ic.CALLTYPE AS NVARCHAR) ";
            case "STARTERINTERNAL", "ENDINTERNAL" ->
                    " CASE WHEN STARTERCOMPANYID =ENDCOMPANYID THEN 'Personel' WHEN STARTERCOMPANYID !=ENDCOMPANYID THEN 'Grup Personel' END ";
            default -> "";
        };
    }
    
    /**
     * Builds the call-direction label from the direction and callDirectionDetail.
     * allCallDirections gives CALLDIRTYPE with an Outgoing/Incoming suffix for external calls and
     * a fixed '6' or '7' for internal ones. internal gives the external or internal label, and
     * noDetails gives plain Outgoing or Incoming. The internal option and both internal directions
     * produce a label only when showInternalCalls is set. Every unmatched combination ends in an
     * empty string.
     */
    public static String getCallDirectionBreakdown(CallListReportNuxtRequest request, String direction) {
        switch (direction) {
            case "OUTGOING":
                // The constant is on the left of equals, so a null callDirectionDetail fails each
                // test instead of throwing.
                if ("allCallDirections".equals(request.getCallDirectionDetail())) {
                    return "CONCAT(CAST(CALLDIRTYPE AS VARCHAR), ' Outgoing')";
                } else if ("internal".equals(request.getCallDirectionDetail()) && request.isShowInternalCalls()) {
                    return "'Outgoing_external'";
                } else if ("noDetails".equals(request.getCallDirectionDetail())) {
                    return "'Outgoing'";
                }
                break;
            case "INCOMING":
                if ("allCallDirections".equals(request.getCallDirectionDetail())) {
                    return "CONCAT(CAST(CALLDIRTYPE AS VARCHAR), ' Incoming')";
                } else if ("internal".equals(request.getCallDirectionDetail()) && request.isShowInternalCalls()) {
                    return "'Incoming_external'";
                } else if ("noDetails".equals(request.getCallDirectionDetail())) {
                    return "'Incoming'";
                }
                break;
            case "STARTERINTERNAL":
                if (request.isShowInternalCalls()) {
                    if ("allCallDirections".equals(request.getCallDirectionDetail())) {
                        return "'6'";
                    } else if ("internal".equals(request.getCallDirectionDetail())) {
                        return "'Outgoing_Internal'";
                    } else if ("noDetails".equals(request.getCallDirectionDetail())) {
                        return "'Outgoing'";
                    }
                }
                break;
            case "ENDINTERNAL":
                if (request.isShowInternalCalls()) {
                    if ("allCallDirections".equals(request.getCallDirectionDetail())) {
                        return "'7'";
                    } else if ("internal".equals(request.getCallDirectionDetail())) {
                        return "'Incoming_Internal'";
                    } else if ("noDetails".equals(request.getCallDirectionDetail())) {
                        return "'Incoming'";
                    }
                }
                break;
            default:
                return "";
        }
        return "";
    }

    /**
     * Returns the joins that the row-detail expression needs. The outer switch picks the call
     * table alias for the direction (oc outgoing, ic incoming, ints starter internal, inte end
     * internal), and the inner switch picks the tables for the detail. Internal directions have no
     * title or personnel join. Details that need no join (durations, dates, callType, callDir)
     * give an empty string, as does a null detail.
     */
    public static String getRowDetailTableJoin(String detail, String direction) {
        if (detail == null) {
            return "";
        }

        return switch (direction) {
            case "OUTGOING" -> switch (detail) {
                // nn.TITLE is cast to BIGINT so it can be compared with nh.ID.
                case "noteHeader" ->
                        " LEFT JOIN NewNotes nn ON nn.NOTEID = oc.NOTEID LEFT JOIN CallNoteHeaders nh ON nh.ID = CAST(nn.TITLE AS BIGINT) ";
                case "title" -> " LEFT JOIN Users u ON u.USERID = oc.USERID ";
                case "userType" ->
                        " LEFT JOIN Users U on U.USERID = oc.USERID LEFT JOIN UserTypes UT on UT.ID = U.USERTYPE ";
                case "companies" -> " LEFT JOIN Company c ON c.COMPANYID = oc.COMPANYID ";
                case "departments" ->
                        " LEFT JOIN Department de ON de.DEPARTMENTID = oc.DEPARTMENTID ";
                case "personnel" -> " LEFT JOIN Users u ON u.USERID = oc.USERID ";
                case"sites" -> " LEFT JOIN Sites s ON s.SITEID = oc.STARTERSITEID ";
                default -> "";
            };
            case "INCOMING" -> switch (detail) {
                case "noteHeader" ->
                        " LEFT JOIN NewNotes nn ON nn.NOTEID = ic.NOTEID LEFT JOIN CallNoteHeaders nh ON nh.ID = CAST(nn.TITLE AS BIGINT) ";
                case "title" -> " LEFT JOIN Users u ON u.USERID = ic.USERID ";
                case "userType" ->
                        " LEFT JOIN Users U on U.USERID = ic.USERID LEFT JOIN UserTypes UT on UT.ID = U.USERTYPE ";
                case "companies" -> " LEFT JOIN Company c ON c.COMPANYID = ic.COMPANYID ";
                case "departments" ->
                        " LEFT JOIN Department de ON de.DEPARTMENTID = ic.DEPARTMENTID ";
                case "personnel" -> " LEFT JOIN Users u ON u.USERID = ic.USERID ";
                case"sites" -> " LEFT JOIN Sites s ON s.SITEID = ic.STARTERSITEID ";
                default -> "";
            };
            case "STARTERINTERNAL" -> switch (detail) {
                case "noteHeader" ->
                        " LEFT JOIN NewNotes nn ON nn.NOTEID = ints.NOTEID LEFT JOIN CallNoteHeaders nh ON nh.ID = CAST(nn.TITLE AS BIGINT) ";
                case "userType" -> "LEFT JOIN UserTypes UT on UT.ID = U.USERTYPE ";
                case "companies" -> " LEFT JOIN Company c ON c.COMPANYID = ints.STARTERCOMPANYID ";
                case "departments" ->
                        " LEFT JOIN Department de ON de.DEPARTMENTID = ints.STARTERDEPTID ";
                case"sites" -> " LEFT JOIN Sites s ON s.SITEID = ints.STARTERSITEID ";
                default -> "";
            };
            case "ENDINTERNAL" -> switch (detail) {
                case "noteHeader" ->
                        " LEFT JOIN NewNotes nn ON nn.NOTEID = inte.NOTEID LEFT JOIN CallNoteHeaders nh ON nh.ID = CAST(nn.TITLE AS BIGINT) ";
                case "userType" -> "LEFT JOIN UserTypes UT on UT.ID = U.USERTYPE ";
                case "companies" -> " LEFT JOIN Company c ON c.COMPANYID = inte.ENDCOMPANYID ";
                case "departments" ->
                        " LEFT JOIN Department de ON de.DEPARTMENTID = inte.ENDDEPTID ";
                case"sites" -> " LEFT JOIN Sites s ON s.SITEID = inte.ENDSITEID ";
                default -> "";
            };
            default -> "";
        };
    }

    /**
     * Builds a CASE that sorts a measured value into the request's breakdown bands; it is called
     * only from getRowDetailColumnName with duration, ringDuration, totalDuration or hours. Each
     * band's min and max go through toNumericLiteral and its index through escapeTextLiteral.
     */
    private static String prepareBreakdownQueryStringForRowDetailColumn(List<Breakdown> breakdownList, String detail) {
        StringBuilder query = new StringBuilder(" CASE ");
        switch (detail) {
            case DATE_DURATION -> {
                // Duration bands test DURATION directly: min 0, max 30, index a gives WHEN
                // DURATION BETWEEN 0 AND 30 THEN 'a', and unmatched rows get 'DIGER'. Bands are
                // tested in list order, so a value in overlapping ranges goes to the first.
                breakdownList.forEach(breakdown -> query.append(" WHEN DURATION BETWEEN ")
                        .append(toNumericLiteral(breakdown.getMin())).append(" AND ").append(toNumericLiteral(breakdown.getMax()))
                        .append(" THEN '").append(escapeTextLiteral(breakdown.getIndex()))
                        .append("' "));
                query.append(" ELSE 'DIGER' END ");
            }
            case "ringDuration" -> {
                // Ring duration is the elapsed seconds minus DURATION: a call with 90 seconds from
                // start to end and DURATION 60 falls in a band covering 30.
                breakdownList.forEach(breakdown -> query.append(" WHEN DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME) - DURATION BETWEEN ")
                        .append(toNumericLiteral(breakdown.getMin())).append(" AND ").append(toNumericLiteral(breakdown.getMax()))
                        .append(" THEN '").append(escapeTextLiteral(breakdown.getIndex()))
                        .append("' "));
                query.append(" ELSE 'DIGER' END ");
            }
            case "totalDuration" -> {
                // Total duration uses all seconds between STARTDATETIME and ENDDATETIME, including
                // the part outside DURATION.
                breakdownList.forEach(breakdown -> query.append(" WHEN DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME) BETWEEN ")
                        .append(toNumericLiteral(breakdown.getMin())).append(" AND ").append(toNumericLiteral(breakdown.getMax()))
                        .append(" THEN '").append(escapeTextLiteral(breakdown.getIndex()))
                        .append("' "));
                query.append(" ELSE 'DIGER' END ");
            }
            // Same contiguous hour bands as prepareQueryStringForRowColumn, but the list is not
            // filtered first. A non-integer max throws NumberFormatException, and 24 is turned
            // into 23:59:59 after formatting.
            case "hours" -> {
                AtomicInteger previousMax = new AtomicInteger(0);
                breakdownList.forEach(breakdown -> {
                    String min = String.format("%02d:00:00", previousMax.get());
                    String max = String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));
                    if (max.equals("24:00:00"))
                        max = "23:59:59";
                    query.append(" WHEN CAST(STARTDATETIME AS TIME) BETWEEN '").append(min)
                            .append("' AND '")
                            .append(max).append("'")
                            .append(" THEN '").append(escapeTextLiteral(breakdown.getIndex())).append("' ");
                    previousMax.set(Integer.parseInt(breakdown.getMax()));
                });
                query.append(" ELSE 'Other' END ");
            }
        }

        return query.toString();
    }
    
    /**
     * Prepares the metadata for the date call report. Visibility and detail normalization run
     * first, followed by widths, formats, alignment, the duration and time-interval headers,
     * filter triggers and the translation loop. Custom columns come last, after translation, so
     * their names and tooltips are shown as given. The request's detail may be set to null here,
     * which makes getRowDetailColumnName fall back to the title expression and
     * getRowDetailTableJoin return no join.
     */
    public void setAppLevelAdjustments(ResourceBundle bundle, ReportMetaDataEntity reportMetaDataEntity, CallListReportNuxtRequest request, Integer flag)
            throws ParseException, UnprocessableEntityException {

        // Details the report can break down by; any other non-empty detail is cleared below.
        List<String> subDetails = List.of("title", "noteHeader", "duration", "ringDuration", "totalDuration", "userType", "companies", "departments", "personnel", "sites", "days", "months", "quarters", "hours", "years", "callType", "callDir");
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        String startDate = Objects.isNull(request.getDateStart()) ? request.getDateRanges().get(0).getStartDate() : request.getDateStart();
        String endDate = Objects.isNull(request.getDateEnd()) ? request.getDateRanges().get(0).getEndDate() : request.getDateEnd();
        // Millis are removed before parsing with a seconds-precision pattern; LocalDate.parse
        // keeps only the date part of the parsed date-time.
        LocalDate started = LocalDate.parse(ReportHelper.removeMillis(startDate), formatter);
        LocalDate ended = LocalDate.parse(ReportHelper.removeMillis(endDate), formatter);
        // The month difference ignores days. Within one year the month values are subtracted, so
        // month 3 to month 3 gives 0. Across years 12 is added to the end month, so month 11 to
        // month 2 gives 14 - 11 = 3.
        int monthDiff = started.getYear() == ended.getYear() ?
                ended.getMonthValue() - started.getMonthValue() : (ended.getMonthValue() + 12) - started.getMonthValue();

        // A missing attribute resolves to a detached new Attribute, so the visibility changes
        // below have no effect instead of failing.
        var monthAttr = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().strip().equals("monthCount"))
                .findAny().orElseGet(Attribute::new);
        var dayAttr = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().strip().equals("dayCount"))
                .findAny().orElseGet(Attribute::new);

        String datePeriod = request.getDatePeriod() != null ? request.getDatePeriod() : null;
        // No period, or a period outside quarters/months/years/days (such as hours), sets both
        // count columns' visibility to 3. Days sets only monthCount to 3, in line with the value
        // filters unitMinMaxValueFilterWhereClause allows.
        if (datePeriod == null || SUB_DETAILS_BY_DATE_COUNT.stream().noneMatch(subDetail -> subDetail.equals(datePeriod))) {
            monthAttr.setVisible(3);
            dayAttr.setVisible(3);
        } else if ("days".equals(datePeriod)) {
            monthAttr.setVisible(3);
        }

        // Detail is cleared when it is not a known breakdown, or when it is months and monthDiff
        // is 0 or less.
        if (StringUtils.hasLength(request.getDetail()) && (subDetails.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail))
                || (StringUtils.hasLength(request.getDetail()) && request.getDetail().equals("months") && monthDiff <= 0))) {
            request.setDetail(null);
        }

        if (StringUtils.hasLength(request.getDetail()) && subDetails.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
            request.setDetail(null);
        }

        setReportColumnWidth(reportMetaDataEntity, DATE_CALL_COLUMN_WIDTHS);
        setReportColumnFormat(reportMetaDataEntity, request);
        setReportColumnAlign(reportMetaDataEntity, DATE_CALL_REPORT_COLUMN_ALIGN);
        formatDuration(request, bundle, reportMetaDataEntity);
        if (Objects.nonNull(request.getDatePeriod())) {
            formatTimeIntervalForDatePeriod(request, bundle, reportMetaDataEntity);
        } else {
            formatTimeInterval(request, bundle, reportMetaDataEntity);
        }
        setColumnFilterTriggers(reportMetaDataEntity);

        // When the caller's flag is not 1 and no explicit period is set, the timeInterval column
        // gets a filter action.
        if (flag != 1 && Objects.isNull(request.getDatePeriod())) {
            var userAttr = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().strip().equals("timeInterval"))
                    .findAny().orElseGet(Attribute::new);
            userAttr.setAction(ActionAttr.builder().type("filter").build());
        }

        // Each attribute's text and tooltip are treated as bundle keys and replaced by their
        // translations. The tooltip is looked up first, so if it is missing the text stays
        // untranslated too. Headers already set by formatDuration or the time-interval methods are
        // looked up again; when that text is not a key, the exception is caught, a warning is
        // logged and the text kept.
        reportMetaDataEntity.getAttributes().forEach(attribute -> {
            try {
                attribute.setTooltip(bundle.getString(attribute.getTooltip()));
                attribute.setText(bundle.getString(attribute.getText()));
            } catch (MissingResourceException ignore) {
                getLogger().warn(String.format("Either %s or %s resource missing.", attribute.getText(), attribute.getTooltip()));
            }
        });

        // transmuteCustomColumnFilters runs for every request, whether or not custom definitions
        // exist.
        CustomColumnBuilder customColumnBuilder = new CustomColumnBuilder(request, SummaryDateCallService.class);
        customColumnBuilder.transmuteCustomColumnFilters();
        if (request.isHasCustomColumnDefinitions()) {
            List<Attribute> attributes = new ArrayList<>();
            var customColumnDefinitions = request.getCustomColumnDefinitions();
            // At most five custom columns are added, valued optional1 to optional5 to match the
            // keys in DATE_CALL_VALUE_FILTER_KEY_SQL_COLUMN_NAME_MAP; further definitions are
            // ignored.
            for (int j = 0; j < Math.min(customColumnDefinitions.size(), 5); j++) {
                Attribute attribute = new Attribute();
                // A custom column whose base columns include callCount copies the callCount
                // attribute's visibility (or a new Attribute's if there is none); otherwise its
                // visibility is 4.
                attribute.setVisible(customColumnDefinitions.get(j).getBaseColumns().contains("callCount")
                        ? reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().strip().equals("callCount"))
                        .findAny().orElseGet(Attribute::new).getVisible() :
                        4);
                attribute.setTooltip(customColumnDefinitions.get(j).getColumnTooltip());
                attribute.setText(customColumnDefinitions.get(j).getColumnName());
                attribute.setSortable(true);
                attribute.setValue("optional" + (j + 1));
                attribute.setWidth(customColumnDefinitions.get(j).getCustomColumnWidth());
                // Custom columns are sortable, value-filterable and marked excludeVisibility. They
                // skip the width, format and translation steps above, so their width, name and
                // tooltip come straight from the definition.
                attribute.setValueFilter(1);
                attribute.setExcludeVisibility(true);
                attributes.add(attribute);
            }
            reportMetaDataEntity.getAttributes().addAll(attributes);
        }
    }

}
